/*
 * Holds the streams, handler, shared cipher factory and settings that both protocol roles use. It
 * also has helpers that encode a long, post text to the UI and stop the thread.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import android.location.LocationManager;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Shared state for both roles. The stop flag is checked at the top of each round, and when a read
 * or write fails.
 */
class BaseThread extends Thread {
    Socket socket;
    String hostname;
    int port;
    DataInputStream in;
    DataOutputStream out;
    Handler handler;
    CGS97Factory factory;
    LocationManager locationManager;
    CGS97 cgs97;
    boolean useGPS;
    int dummyX;
    int dummyY;
    boolean stop;

    BaseThread(NearbyFriend parent, DataOutputStream out, DataInputStream in,
	       boolean useGPS, int dummyX, int dummyY,
	       boolean createKeyPair) {
	this.in = in;
	this.out = out;
	this.handler = parent.mHandler;
	this.factory = NearbyFriend.factory;
	this.locationManager = parent.locationManager;
	// AliceThread passes true and BobThread passes false, and BobThread then fills its cipher from
	// the stream.
	this.cgs97 = factory.createCipher(createKeyPair);
	this.useGPS = useGPS;
	this.dummyX = dummyX;
	this.dummyY = dummyY;
	this.stop = false;
    }

    /**
     * Big-endian order puts the most significant byte first, so 258 becomes 0,0,0,0,0,0,1,2 and −1
     * becomes eight 0xFF bytes.
     */
    byte[] longToByte(long value) {
	byte[] result = new byte[8];
	result[7] = (byte) (value & 0xFF);
	result[6] = (byte) ((value>>8) & 0xFF);
	result[5] = (byte) ((value>>16) & 0xFF);
	result[4] = (byte) ((value>>24) & 0xFF);
	result[3] = (byte) ((value>>32) & 0xFF);
	result[2] = (byte) ((value>>40) & 0xFF);
	result[1] = (byte) ((value>>48) & 0xFF);
	result[0] = (byte) ((value>>56) & 0xFF);
	return result;
    }

    /**
     * MESSAGE_DISPLAY asks the handler to show the text.
     */
    void display(String s) {
	handler.obtainMessage(NearbyFriend.MESSAGE_DISPLAY,
			      -1, -1, s).sendToTarget();
    }

    /**
     * Setting stop before closing lets run tell this shutdown apart from a failed connection. Any
     * error from close is ignored.
     */
    synchronized void cancel() {
	stop = true;
	try {
	    if (in != null)
		in.close();
	    if (out != null)
		out.close();
	} catch (IOException e) {}
    }
}
