/*
 * Holds one ciphertext as the pair c1, c2. It writes and reads the pair as two length-prefixed
 * big-endian byte arrays and checks each length before allocating.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigInteger;

public class CGS97BCCiphertext implements CGS97Ciphertext {
    /**
     * toByteArray needs at most p.bitLength()/8 + 1 bytes, sign byte included, for any value below
     * p.
     */
    private static final int MAX_LENGTH =
	new Sun1024DSAParameters().getP().bitLength() / 8 + 1;

    BigInteger c1, c2;
    public CGS97BCCiphertext(BigInteger c1, BigInteger c2) {
	this.c1 = c1;
	this.c2 = c2;
    }

    /**
     * This constructor gives an empty instance for deserialize to fill; c1 and c2 stay null until
     * then.
     */
    public CGS97BCCiphertext() {}

    public int serialize(DataOutput os) throws IOException {
	byte[] c1_b = c1.toByteArray();
	byte[] c2_b = c2.toByteArray();

	os.writeInt(c1_b.length);
	os.write(c1_b);
	os.writeInt(c2_b.length);
	os.write(c2_b);

	// The returned count is both arrays plus two 4-byte lengths.
	return c1_b.length + c2_b.length + 8;
    }

    public void deserialize(DataInput is) throws IOException {
	int len = readLength(is);
	byte[] c1_b = new byte[len];
	is.readFully(c1_b);
	len = readLength(is);
	byte[] c2_b = new byte[len];
	is.readFully(c2_b);

	c1 = new BigInteger(c1_b);
	c2 = new BigInteger(c2_b);
    }

    private static int readLength(DataInput is) throws IOException {
	int len = is.readInt();
	if (len < 0 || len > MAX_LENGTH)
	    throw new IOException("Invalid ciphertext length: " + len);
	return len;
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("c1 = ");
	sb.append(c1.toString(16)); // spit out a hex string
	sb.append(" / c2 = ");
	sb.append(c2.toString(16));
	return sb.toString();
    }
}
