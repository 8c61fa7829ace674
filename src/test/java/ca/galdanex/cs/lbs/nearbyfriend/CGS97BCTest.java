/*
 * Exercises the CGS97BC encryption: values go in as two's-complement bytes, are combined while
 * encrypted, and are checked through decrypt, which confirms a guessed plaintext instead of
 * returning one. The instance built with true does all the decrypting, and the one built with
 * false gets its key only by reading what the first serialized. Key and ciphertext streams are
 * checked for their byte counts and for refused lengths.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.junit.Test;

public class CGS97BCTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh key.
     */
    CGS97BC alice = new CGS97BC(true);

    /**
     * BigInteger.toByteArray gives the shortest big-endian two's-complement form, so 7 becomes
     * {0x07} and -3 becomes {0xFD}.
     */
    CGS97Ciphertext enc(long m) {
	return alice.encrypt(BigInteger.valueOf(m).toByteArray());
    }

    boolean holds(CGS97Ciphertext c, long m) {
	return alice.decrypt(c, BigInteger.valueOf(m));
    }

    static DataInputStream input(ByteArrayOutputStream bytes) {
	return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void operationsCombineHiddenPlaintexts() {
	CGS97Ciphertext seven = enc(7);
	CGS97Ciphertext three = enc(3);
	assertTrue(holds(alice.add(seven, three), 10));
	assertTrue(holds(alice.subtract(three, seven), -4));
	assertTrue(holds(alice.subtractOne(seven), 6));
	// The factor goes in as plain bytes, not as a ciphertext: 7 times -3 is -21.
	assertTrue(holds(alice.multiply(seven, BigInteger.valueOf(-3).toByteArray()), -21));
	assertFalse(holds(alice.add(seven, three), 11));
    }

    @Test
    public void onlyZeroDecryptsToZeroEvenAfterRandomScaling() {
	assertTrue(alice.decryptToZero(enc(0)));
	assertFalse(alice.decryptToZero(enc(1)));
	// Random scaling keeps zero at zero, and the next line checks that it leaves 2 nonzero.
	assertTrue(alice.decryptToZero(alice.multiplyWithRandom(enc(0))));
	assertFalse(alice.decryptToZero(alice.multiplyWithRandom(enc(2))));
    }

    @Test
    public void encryptRefusesMessagesFromQUp() {
	BigInteger q = new Sun1024DSAParameters().getQ();
	// Messages must be below q: q itself yields null, while q minus one is accepted.
	assertNull(alice.encrypt(q.toByteArray()));
	assertNotNull(alice.encrypt(q.subtract(BigInteger.ONE).toByteArray()));
    }

    @Test
    public void keyTravelsSoBobEncryptsForAlice() throws IOException {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	int written = alice.serialize(new DataOutputStream(bytes));
	assertEquals(bytes.size(), written);
	CGS97BC bob = new CGS97BC(false);
	bob.deserialize(input(bytes));
	// Alice's decryptToZero tells apart Bob's encryptions of 0 and 1 made under the received key.
	assertTrue(alice.decryptToZero(bob.encrypt(new byte[] {0})));
	assertFalse(alice.decryptToZero(bob.encrypt(new byte[] {1})));
    }

    @Test
    public void keyLengthOutsideZeroTo129IsRefused() {
	for (int len : new int[] {-1, 130}) {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    try {
		new DataOutputStream(bytes).writeInt(len);
		// The 130 bytes after the length ensure the refusal comes from the length check, not from
		// running out of data.
		bytes.write(new byte[130]);
		new CGS97BC(false).deserialize(input(bytes));
		fail("length " + len);
	    } catch (IOException e) {
		assertEquals("Invalid key length: " + len, e.getMessage());
	    }
	}
    }

    @Test
    public void ciphertextTravelsWhole() throws IOException {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	int written = enc(5).serialize(new DataOutputStream(bytes));
	assertEquals(bytes.size(), written);
	CGS97Ciphertext copy = new CGS97BCFactory().createCiphertext();
	copy.deserialize(input(bytes));
	assertTrue(holds(copy, 5));
    }

    @Test
    public void ciphertextLengthOutsideZeroTo129IsRefused() throws IOException {
	for (int len : new int[] {-1, 130}) {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    // A first field of length 1 holding one byte comes before the length under test, so the
	    // error must name the ciphertext length.
	    out.writeInt(1);
	    out.write(1);
	    out.writeInt(len);
	    out.write(new byte[130]);
	    try {
		new CGS97BCCiphertext().deserialize(input(bytes));
		fail("length " + len);
	    } catch (IOException e) {
		assertEquals("Invalid ciphertext length: " + len, e.getMessage());
	    }
	}
    }
}
