/*
 * Splits one input stream into two by frame. Each frame is an id byte, a signed 16-bit length and
 * that many bytes, and it is handed to Alice's or Bob's stream by its id.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Demux extends Thread {
    DataInputStream input;
    DemuxInputStream aliceInput = new DemuxInputStream();
    DemuxInputStream bobInput = new DemuxInputStream();
    byte aliceID;
    byte bobID;
    Handler handler;
    boolean stop;

    public Demux(DataInputStream input, byte aliceID, byte bobID,
		  Handler handler) {
	this.input = input;
	this.aliceID = aliceID;
	this.bobID = bobID;
	this.handler = handler;
	this.stop = false;
    }

    public DemuxInputStream getAliceInputStream() {
	return aliceInput;
    }

    public DemuxInputStream getBobInputStream() {
	return bobInput;
    }

    public void run() {
	try {
	    for (;;) {
		if (stop)
		    break;

		byte id = input.readByte();
		short len = input.readShort();
		// A negative length ends the loop with an error, and the largest frame is 32767 bytes.
		// Frames with any other id are read and dropped.
		if (len < 0)
		    throw new IOException("Invalid frame length: " + len);
		byte[] data = new byte[len];
		input.readFully(data);
		ByteArrayInputStream byteInput =
		    new ByteArrayInputStream(data, 0, len);
		if (id == aliceID)
		    aliceInput.addInput(byteInput);
		else if (id == bobID)
		    bobInput.addInput(byteInput);
	    }
	} catch (IOException e) {
	    handler.obtainMessage(NearbyFriend.MESSAGE_ERROR,
				  -1, -1).sendToTarget();
	}
    }

    /**
     * The loop checks stop only between frames, so this does not end a read that is already
     * waiting on input.
     */
    synchronized void cancel() {
	stop = true;
	if (aliceInput != null)
	    aliceInput.close();
	if (bobInput != null)
	    bobInput.close();
    }
}
