/*
 * Checks the framing between MuxOutputStream and Demux: each flush writes one frame of an id byte,
 * a two-byte big-endian length and the payload, and Demux splits a byte stream into Alice's and
 * Bob's input streams by id. Demux runs on the test thread until its input ends, and reports that
 * end or a bad length as MESSAGE_ERROR on the main-looper handler.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuxDemuxTest {
    Handler handler = new Handler(Looper.getMainLooper());

    Demux demux(byte[] bytes) {
	Demux demux = new Demux(new DataInputStream(new ByteArrayInputStream(bytes)),
				NearbyFriend.ALICE_ID, NearbyFriend.BOB_ID, handler);
	demux.run();
	return demux;
    }

    @Test
    public void eachFlushSendsOneFrameWithIdAndLength() throws IOException {
	ByteArrayOutputStream wire = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(new MuxOutputStream(wire, (byte) 1));
	out.write(new byte[300]);
	out.flush();
	out.writeByte(7);
	out.flush();
	byte[] bytes = wire.toByteArray();
	// 300 payload bytes plus 1 more, plus two 3-byte headers, give 307; 0x012C is 300, and the
	// second header carries length 1.
	assertEquals(303 + 4, bytes.length);
	assertArrayEquals(new byte[] {1, 0x01, 0x2C}, Arrays.copyOf(bytes, 3));
	assertArrayEquals(new byte[] {1, 0, 1, 7}, Arrays.copyOfRange(bytes, 303, 307));
    }

    @Test
    public void frameOverShortMaxIsRefused() throws IOException {
	MuxOutputStream out = new MuxOutputStream(new ByteArrayOutputStream(), (byte) 0);
	// 32768 bytes do not fit the signed short length, so flush refuses them.
	out.write(new byte[Short.MAX_VALUE + 1]);
	try {
	    out.flush();
	    fail();
	} catch (IOException e) {
	    assertEquals("demux output stream too long", e.getMessage());
	}
    }

    @Test
    public void framesGoToTheirRoleAndAReadStopsAtAFrame() throws IOException {
	ByteArrayOutputStream wire = new ByteArrayOutputStream();
	// Each frame carries id+10 and id+20; id 9 belongs to neither role, and Alice's id gets two
	// frames.
	for (byte id : new byte[] {NearbyFriend.BOB_ID, 9, NearbyFriend.ALICE_ID, NearbyFriend.ALICE_ID}) {
	    MuxOutputStream out = new MuxOutputStream(wire, id);
	    out.write(id + 10);
	    out.write(id + 20);
	    out.flush();
	}
	Demux demux = demux(wire.toByteArray());
	// The stream's end stops demux like a lost connection.
	assertTrue(handler.hasMessages(NearbyFriend.MESSAGE_ERROR));

	DataInputStream bob = new DataInputStream(demux.getBobInputStream());
	assertEquals(11, bob.readByte());
	assertEquals(21, bob.readByte());
	// Bob's stream ends after his own two bytes, so nothing from the frame with id 9 reached it.
	assertEquals(0, bob.available());
	DataInputStream alice = new DataInputStream(demux.getAliceInputStream());
	try {
	    alice.readFully(new byte[3]);
	    fail();
	} catch (IOException e) {
	    assertEquals("cannot read across boundaries", e.getMessage());
	}
    }

    @Test
    public void negativeFrameLengthEndsDemux() {
	// Length 0xFFFF reads as -1, and Demux stops there, so nothing after it is queued in Alice's
	// stream.
	Demux demux = demux(new byte[] {0, (byte) 0xFF, (byte) 0xFF, 0, 0, 1, 42});
	assertTrue(handler.hasMessages(NearbyFriend.MESSAGE_ERROR));
	assertEquals(0, demux.getAliceInputStream().vector.size());
    }
}
