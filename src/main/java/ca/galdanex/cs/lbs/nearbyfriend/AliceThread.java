/*
 * Runs the querying side of a proximity check. It sends its cipher once. Then, every 15 seconds,
 * it takes a grid cell from the last GPS fix or from the dummy coordinates, sends a session byte
 * with three encrypted values, and reads back the echoed byte, a has-location flag and, when that
 * flag is true, three ciphertexts. The first ciphertext that decrypts to zero tells how near the
 * friend is.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import android.location.Location;
import android.location.LocationManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class AliceThread extends BaseThread {
    AliceThread(NearbyFriend parent, DataOutputStream out, DataInputStream in,
		boolean useGPS, int dummyX, int dummyY) {
	super(parent, out, in, useGPS, dummyX, dummyY, true);
    }

    public void run() {
	try {
	    byte sessionID = 1;
	    long aliceX;
	    long aliceY;
	    // BobThread reads this with deserialize before its first session byte, so it must be
	    // written before any round.
	    cgs97.serialize(out);
	    out.flush();
	    while (!stop) {
		if (useGPS) {
		    boolean cont = true;

		    Location location = locationManager.
			getLastKnownLocation(LocationManager.GPS_PROVIDER);

		    // A fix older than 300000 ms, which is five minutes, counts the same as no fix.
		    if (location == null) {
			display("Not running protocol - have no location.");
			cont = false;
		    } else if (System.currentTimeMillis() -
			       location.getTime() > 300000) {
			display("Not running protocol - location is too old.");
			cont = false;
		    }

		    if (!cont) {
			// A 0 session byte makes the peer echo one byte and send nothing else, and the
			// readByte below consumes that byte.
			out.writeByte(0);
			out.flush();
			in.readByte();

			try {
			    sleep(15000);
			} catch (InterruptedException e) {
			    stop = true;
			}
			continue;
		    } else {
			StringBuffer sb = new StringBuffer();
			sb.append("\nLongitude: ");
			sb.append(location.getLongitude());
			sb.append("\n");
			sb.append("Latitude: ");
			sb.append(location.getLatitude());
			sb.append(".\n");
			display(sb.toString());

			SimpleLocation sl = new SimpleLocation(location.getLongitude(),
							       location.getLatitude());

			// Integer division groups coordinates into cells 100 units wide, so 12345 and 12399
			// both give 123.
			aliceX = sl.getX()/100;
			aliceY = sl.getY()/100;
		    }
		} else {
		    aliceX = dummyX;
		    aliceY = dummyY;
		}

		// Numbering starts at 1, and passes over 0 when the byte wraps, because 0 is reserved for
		// skipped rounds.
		if (sessionID == 0)
		    sessionID = 1;
		out.writeByte(sessionID++);

		// Both roles share the one factory object, and each locks it around its cipher work.
		synchronized (factory) {
		    // Sends x²+y², 2x and 2y in the same order that BobThread reads them.
		    long sum = aliceX*aliceX + aliceY*aliceY;
		    CGS97Ciphertext aliceSquareEnc = cgs97.encrypt(longToByte(sum));
		    aliceSquareEnc.serialize(out);
		    sum = 2*aliceX;
		    CGS97Ciphertext x2Enc = cgs97.encrypt(longToByte(sum));
		    x2Enc.serialize(out);
		    sum = 2*aliceY;
		    CGS97Ciphertext y2Enc = cgs97.encrypt(longToByte(sum));
		    y2Enc.serialize(out);
		    out.flush();
		}

		display("Sending query to friend...");

		byte rsessionID = in.readByte();
		// sessionID was already incremented, so the byte just sent is sessionID − 1 cast back to
		// byte. After sending 127, sessionID is −128, and (byte)(−129) is 127. A mismatch is only
		// reported, and the round still reads the answer.
		if (rsessionID != (byte) (sessionID - 1))
		    display("Got stale answer");

		boolean hasLoc = in.readBoolean();
		if (!hasLoc) {
		    display("Friend has no location.");
		} else {
		    boolean friendFound = false;

		    // All three ciphertexts are read even after a match, so the stream stays aligned for
		    // the next round.
		    synchronized (factory) {
			CGS97Ciphertext friendPositionEnc0 =
			    factory.createCiphertext();
			friendPositionEnc0.deserialize(in);
			if (cgs97.decryptToZero(friendPositionEnc0)) {
			    display("Friend is nearby (in same cell).\n");
			    friendFound = true;
			}

			CGS97Ciphertext friendPositionEnc1 =
			    factory.createCiphertext();
			friendPositionEnc1.deserialize(in);
			if (!friendFound
			    && cgs97.decryptToZero(friendPositionEnc1)) {
			    display("Friend is nearby (in adjunct cell).\n");
			    friendFound = true;
			}

			CGS97Ciphertext friendPositionEnc2 =
			    factory.createCiphertext();
			friendPositionEnc2.deserialize(in);
			if (!friendFound
			    && cgs97.decryptToZero(friendPositionEnc2)) {
			    display("Friend is nearby (in diagonally " +
		                                    "touching cell).\n");
			    friendFound = true;
			}
		    }

		    if (!friendFound)
			display("Friend is not nearby.\n");
		}

		try {
		    sleep(15000);
		} catch (InterruptedException e) {
		    stop = true;
		}
	    }
	} catch (IOException e) {
	    // cancel closes the streams to end a waiting read. That is a stop, not a failure.
	    if (stop)
		return;
	    // MESSAGE_ERROR tells the handler the connection is gone. The thread then ends.
	    display("Communication failed.");
	    handler.obtainMessage(NearbyFriend.MESSAGE_ERROR,
				  -1, -1).sendToTarget();
	    return;
	}
    }
}
