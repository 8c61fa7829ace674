/*
 * Presents a queue of byte-array chunks as one InputStream: addInput appends a chunk and wakes a
 * waiting reader, while the read methods drain the current chunk and then take the next one from
 * the head of the queue. The vector is both the queue and the monitor shared by addInput, close
 * and replenishData. close sets the flag and wakes every waiter, so a blocked reader ends with an
 * IOException. A bulk read must fit inside a single chunk.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class DemuxInputStream 
extends InputStream {

	/**
	 * Pending chunks in arrival order; its lock guards the queue and the closed flag during waits.
	 */
	Vector<ByteArrayInputStream> vector = new Vector<ByteArrayInputStream>(5);
	boolean closed = false;
	/**
	 * Chunk being read; null until the first chunk is taken, then replaced only once it is
	 * drained.
	 */
	ByteArrayInputStream current = null;

	public void addInput(final ByteArrayInputStream input) {
		synchronized(vector) {
			vector.addElement(input);
			vector.notify();
		}
	}

	@Override
	public int available() throws IOException {
		if(closed) {
			throw new IOException("demux input stream is closed");
		}
		if(current == null ||
				current.available() == 0) {
			// Non-blocking: with nothing queued, current stays as is, so the result can be 0.
			replenishData(false);
		}
		return current == null ? 0 :
			current.available();
	}

	@Override
	public void close() {
		synchronized(vector) {
			closed = true;
			vector.notifyAll();
		}
	}

	/**
	 * With block false and nothing queued, returns and leaves current unchanged. Otherwise waits
	 * for addInput or close; an interrupt is ignored and the wait goes on.
	 */
	private void replenishData(final boolean block)
	throws IOException {
		synchronized(vector) {
			if(!block && vector.isEmpty()) {
				return;
			}
			while(vector.isEmpty()) {
				if(closed) {
					throw new IOException("demux input stream is closed");
				}
				try {
					vector.wait();
				} catch(InterruptedException ignore) {}
			}
			// Head of the queue first, so chunks are read in the order addInput received them.
			current = vector.firstElement();
			vector.removeElementAt(0);
		}
	}

	@Override
	public int read() throws IOException {
		if(closed) {
			throw new IOException("demux input stream is closed");
		}
		if(current == null ||
				current.available() == 0) {
			// Blocks until a chunk arrives or close is called, so current is non-null below.
			replenishData(true);
		}
		return current.read();
	}

	@Override
	public int read(final byte[] b)
	throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(final byte[] b, final int off,
			final int len)
	throws IOException {
		if(closed) {
			throw new IOException("demux input stream is closed");
		}
		if(off < 0 || len < 0 || (off + len) > b.length) {
			throw new IndexOutOfBoundsException();
		}
		if(current == null ||
				current.available() == 0) {
			replenishData(true);
		}
		// A bulk read never spans two chunks: with 10 bytes left in current and len 16 it throws
		// rather than returning 10.
		if(current.available() < len) {
			throw new IOException("cannot read across " +
					"boundaries");
		}
		return current.read(b, off, len);
	}
}
