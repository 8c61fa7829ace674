/*
 * Answers the peer's proximity queries. After reading the peer's cipher, each round echoes the
 * session byte and sends whether it has a usable location. If it does, it combines the three
 * received ciphertexts with its own grid cell into three randomised values for the peer to
 * decrypt. A 0 session byte is echoed alone and ends the round.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import android.location.Location;
import android.location.LocationManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class BobThread extends BaseThread {
    BobThread(NearbyFriend parent, DataOutputStream out, DataInputStream in,
		boolean useGPS, int dummyX, int dummyY) {
	super(parent, out, in, useGPS, dummyX, dummyY, false);
    }

    public void run() {
	try {
	    long bobX;
	    long bobY;

	    // This must read the cipher that AliceThread sends first, because all encryption and
	    // arithmetic below use it.
	    cgs97.deserialize(in);

	    while (!stop) {
		byte sessionID = in.readByte();
		// The echo comes before any other reply, because AliceThread reads this byte first.
		out.writeByte(sessionID);
		if (sessionID == 0) {
		    out.flush();
		    continue;
		}

		if (useGPS) {
		    Location location = locationManager.
			getLastKnownLocation(LocationManager.GPS_PROVIDER);

		    if (location == null) {
			// Alice's query is read unanswered, so the next round starts at the right byte.
			skipQuery();
			display("Can't answer query - have no location.");
			out.writeBoolean(false);
			out.flush();
			continue;
		    } else if (System.currentTimeMillis() -
			       location.getTime() > 300000) {
			skipQuery();
			display("Can't answer query - location is too old.");
			out.writeBoolean(false);
			out.flush();
			continue;
		    }

		    // The flag must come before the answers, because AliceThread reads it before the three
		    // ciphertexts.
		    out.writeBoolean(true);

		    StringBuffer sb = new StringBuffer();
		    sb.append("\nLongitude: ");
		    sb.append(location.getLongitude());
		    sb.append("\n");
		    sb.append("Latitude: ");
		    sb.append(location.getLatitude());
		    sb.append("\n");
		    display(sb.toString());

		    SimpleLocation sl = new SimpleLocation(location.getLongitude(),
							   location.getLatitude());

		    bobX = sl.getX()/100;
		    bobY = sl.getY()/100;
		} else {
		    out.writeBoolean(true);
		    bobX = dummyX;
		    bobY = dummyY;
		}

		synchronized (factory) {
		    CGS97Ciphertext aliceSquareEnc = factory.createCiphertext();
		    aliceSquareEnc.deserialize(in);
		    CGS97Ciphertext x2Enc = factory.createCiphertext();
		    x2Enc.deserialize(in);
		    CGS97Ciphertext y2Enc = factory.createCiphertext();
		    y2Enc.deserialize(in);

		    // With the peer at (x,y) and this side at (u,v), the steps give x²+y²+u²+v² − (2x·u +
		    // 2y·v) = (x−u)²+(y−v)². For example, (3,4) and (4,5) give 2.
		    long sum = bobX*bobX + bobY*bobY;
		    CGS97Ciphertext bobSquareEnc = cgs97.encrypt(longToByte(sum));
		    CGS97Ciphertext squaresSumEnc = cgs97.add(aliceSquareEnc,
							      bobSquareEnc);
		    CGS97Ciphertext xu2Enc = cgs97.multiply(x2Enc,
							    longToByte(bobX));
		    CGS97Ciphertext yv2Enc = cgs97.multiply(y2Enc,
							    longToByte(bobY));
		    CGS97Ciphertext otherSumEnc = cgs97.add(xu2Enc, yv2Enc);
		    CGS97Ciphertext dEnc = cgs97.subtract(squaresSumEnc, otherSumEnc);

		    // The three results come from d, d−1 and d−2 and are sent in that order, so the peer
		    // tests for 0, 1 and 2 in the order it reads them.
		    CGS97Ciphertext sameCellEnc = cgs97.multiplyWithRandom(dEnc);
		    sameCellEnc.serialize(out);

		    CGS97Ciphertext intermediateEnc = cgs97.subtractOne(dEnc);
		    CGS97Ciphertext adjunctCellEnc =
			cgs97.multiplyWithRandom(intermediateEnc);
		    adjunctCellEnc.serialize(out);

		    intermediateEnc = cgs97.subtractOne(intermediateEnc);
		    CGS97Ciphertext diagonalCellEnc =
			cgs97.multiplyWithRandom(intermediateEnc);
		    diagonalCellEnc.serialize(out);

		    out.flush();
		}

		display("Answered query from friend.\n");
	    }
	} catch (IOException e) {
	    // cancel closes the streams to end a waiting read. That is a stop, not a failure.
	    if (stop)
		return;
	    display("Communication failed.");
	    handler.obtainMessage(NearbyFriend.MESSAGE_ERROR,
				  -1, -1).sendToTarget();
	    return;
	}
    }

    /**
     * Reads Alice's three ciphertexts without answering them.
     */
    void skipQuery() throws IOException {
	// The ciphertexts are thrown away, because only the stream position matters here.
	for (int i = 0; i < 3; i++)
	    factory.createCiphertext().deserialize(in);
    }
}
