/*
 * Runs both roles of the nearby check in one process with a single key pair. It computes the same
 * values the threads send and reports the ring that the second cell lies in.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

public class CryptoTest {
    static CGS97Factory factory = new CGS97BCFactory();

    CGS97 cgs97;

    public CryptoTest() {
	cgs97 = factory.createCipher(true);
    }

    /**
     * Example: Alice (3,4) and Bob (5,5) give d = 4+1 = 5, so none of d, d-1 and d-2 is zero and
     * the result is not nearby; with Bob at (4,5), d = 2 and only the third test is true.
     */
    public String doCrypto(long aliceX, long aliceY, long bobX, long bobY) {
	long sum = aliceX*aliceX + aliceY*aliceY;
	CGS97Ciphertext aliceSquareEnc = cgs97.encrypt(longToByte(sum));
	sum = 2*aliceX;
	CGS97Ciphertext x2Enc = cgs97.encrypt(longToByte(sum));
	sum = 2*aliceY;
	CGS97Ciphertext y2Enc = cgs97.encrypt(longToByte(sum));

	// ===> send aliceSquareEnc/x2Enc/y2Enc to Bob

	sum = bobX*bobX + bobY*bobY;
	CGS97Ciphertext bobSquareEnc = cgs97.encrypt(longToByte(sum));
	CGS97Ciphertext squaresSumEnc = cgs97.add(aliceSquareEnc, bobSquareEnc);
	CGS97Ciphertext xu2Enc = cgs97.multiply(x2Enc, longToByte(bobX));
	CGS97Ciphertext yv2Enc = cgs97.multiply(y2Enc, longToByte(bobY));
	CGS97Ciphertext otherSumEnc = cgs97.add(xu2Enc, yv2Enc);
	CGS97Ciphertext dEnc = cgs97.subtract(squaresSumEnc, otherSumEnc);
	CGS97Ciphertext sameCellEnc = cgs97.multiplyWithRandom(dEnc);
	CGS97Ciphertext intermediateEnc = cgs97.subtractOne(dEnc);
	CGS97Ciphertext adjunctCellEnc =
	    cgs97.multiplyWithRandom(intermediateEnc);
	intermediateEnc = cgs97.subtractOne(intermediateEnc);
	CGS97Ciphertext diagonalCellEnc =
	    cgs97.multiplyWithRandom(intermediateEnc);

	// ===> send sameCellEnc/adjunctCellEnc/diagonalCellEnc to Alice

	if (cgs97.decryptToZero(sameCellEnc))
	    return "friend is in same cell";
	else if (cgs97.decryptToZero(adjunctCellEnc))
	    return "friend is in adjunct cell";
	else if (cgs97.decryptToZero(diagonalCellEnc))
	    return "friend is in diagonally touching cell";
	else
	    return "friend is not nearby\n";
    }

    /**
     * This uses the same big-endian 8-byte encoding as BaseThread.longToByte.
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
}
