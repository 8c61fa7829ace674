/*
 * Collects written bytes into one frame that begins with a one-byte id and a two-byte big-endian
 * length. flush fills in the payload length, writes the frame to the underlying stream while
 * holding that stream's lock, and starts a new frame. Nothing reaches the underlying stream before
 * flush.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MuxOutputStream 
extends OutputStream {

	OutputStream output;
	byte id;
	boolean closed;
	ByteArrayOutputStream buffer;

	public MuxOutputStream(final OutputStream output,
			final byte id) {
		this.output = output;
		this.id = id;
		closed = false;
		buffer = new ByteArrayOutputStream(1024);
		initBuffer();
	}

	/**
	 * The id plus two zero bytes reserve the header, so the payload starts at offset 3.
	 */
	private void initBuffer() {
		buffer.reset();
		buffer.write(id);
		buffer.write(0);
		buffer.write(0);
	}

	@Override
	public void close() {
		closed = true;
	}

	/**
	 * Flushes a message.
	 */
	@Override
	public void flush()
	throws IOException {
		if(closed) {
			throw new IOException("demux output stream is " +
			"closed");
		}
		buffer.flush();
		byte[]	data = buffer.toByteArray();
		if((data.length - 3) > Short.MAX_VALUE) {
			throw new IOException("demux output stream too " +
			"long");
		}
		// Example: 5 payload bytes give an 8-byte array, header bytes 0x00 0x05, and 8 bytes
		// written; the check above keeps the length within 32767.
		short len = (short)(data.length - 3);
		data[1] = (byte)((len >> 8) & 0xff);
		data[2] = (byte)(len & 0xff);
		len += 3;
		// Locking the shared stream keeps frames from different instances whole when they flush at
		// once.
		synchronized(output) {
			output.write(data, 0, len);
		}
		initBuffer();
	}

	@Override
	public void write(final byte[] b)
	throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Takes a short length, so it overloads rather than overrides write(byte[], int, int); calls
	 * with an int length, including write(byte[]) above, reach the inherited method, which writes
	 * byte by byte through write(int).
	 */
	public void write(final byte[] b, final int off,
			final short len)
	throws IOException {
		if(closed) {
			throw new IOException("demux output stream is " +
			"closed");
		}
		if(off < 0 || len < 0 || (off + len) > b.length) {
			throw new IndexOutOfBoundsException();
		}
		buffer.write(b, off, len);
	}

	@Override
	public void write(final int oneByte)
	throws IOException {
		if(closed) {
			throw new IOException("demux output stream is " +
			"closed");
		}
		buffer.write(oneByte);
	}
}
