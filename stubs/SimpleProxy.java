/*
 * Stand-in for the simple proxy that NearbyFriend connects to; the real one is not part of this
 * project. It pairs connections two by two in the order they arrive and copies each one's bytes
 * to its partner unchanged, both ways. When one side ends, it closes the other.
 *
 * Run: java stubs/SimpleProxy.java PORT
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SimpleProxy {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Proxy listening on port " + server.getLocalPort());
            for (;;) {
                Socket first = server.accept();
                Socket second = server.accept();
                relay(first, second);
                relay(second, first);
            }
        }
    }

    /**
     * Copies from's bytes to to on a thread of its own; at from's end or a failure, closes both.
     */
    static void relay(Socket from, Socket to) {
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (from; to) {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // the partner's relay sees its socket closed and ends as well
            }
        }).start();
    }
}
