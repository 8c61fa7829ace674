/*
 * Implements the cipher on fixed group parameters p, q and g, sending a value m as (g^r, y^(r+m))
 * mod p. Multiplying two ciphertexts adds their values, and raising one to a power scales its
 * value. Decryption only checks a guessed value against the private key x, and decryptToZero is
 * the case m = 0. Only an instance built with a key pair holds x; the other side gets y through
 * deserialize and can encrypt and combine ciphertexts but not decrypt them.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class CGS97BC extends CGS97 {
    BigInteger p;
    BigInteger q;
    BigInteger g;
    SecureRandom random;
    BigInteger x;
    BigInteger y;

    public CGS97BC(boolean createKeyPair) {
	Sun1024DSAParameters params = new Sun1024DSAParameters();
	p = params.getP();
	q = params.getQ();
	g = params.getG();
	random = new SecureRandom();
	if (createKeyPair) {
	    // x lies in [2, q-1], and y = g^x mod p.
	    x = getRandom(q);
	    y = g.modPow(x, p); // private and public key
	} else {
	    x = null;
	    y = null;
	}
    }

    public int serialize(DataOutputStream os) throws IOException {
	byte[] y_b = y.toByteArray();

	os.writeInt(y_b.length);
	os.write(y_b);

	// The returned count is the 4-byte length prefix plus the key bytes.
	return y_b.length + 4;
    }

    public void deserialize(DataInputStream is) throws IOException {
	int len = is.readInt();
	// Lengths that are negative, or longer than any value below p needs, are refused before the
	// buffer is allocated.
	if (len < 0 || len > p.bitLength() / 8 + 1)
	    throw new IOException("Invalid key length: " + len);
	byte[] b = new byte[len];
	is.readFully(b);
	y = new BigInteger(b);
    }

    /**
     * Draws numbers of max's bit length until one lies strictly between 1 and max, giving a result
     * in [2, max-1]; e.g. for max = 10 each draw is 0 to 15, and 0, 1 and 10 to 15 are drawn
     * again.
     */
    BigInteger getRandom(BigInteger max) {
	int bitLen = max.bitLength();
	BigInteger result = null;

	do {
	    result = new BigInteger(bitLen, random);
	} while (result.compareTo(max) >= 0
		 || result.compareTo(BigInteger.ONE) <= 0);

	return result;
    }

    public CGS97Ciphertext encrypt(byte[] b) {
	BigInteger m = new BigInteger(b);

	// Values at or above q are refused with null.
	if (m.compareTo(q) >= 0)
	    return null;

	BigInteger r = getRandom(q);
	BigInteger c1 = g.modPow(r, p);
	BigInteger rm = r.add(m);
	BigInteger c2 = y.modPow(rm, p);

	CGS97BCCiphertext result = new CGS97BCCiphertext(c1, c2);
	return result;
    }

    /**
     * Returns true when c holds m: c1^x = g^(rx) = y^r, and y^m times that is y^(r+m) = c2.
     */
    public boolean decrypt(CGS97Ciphertext c, BigInteger m) {
	CGS97BCCiphertext tmp = (CGS97BCCiphertext) c;

	BigInteger ym = y.modPow(m, p);
	BigInteger c1x = tmp.c1.modPow(x, p);
	BigInteger ymc1x = ym.multiply(c1x).mod(p);

	return ymc1x.equals(tmp.c2);
    }

    public boolean decryptToZero(CGS97Ciphertext c) {
	CGS97BCCiphertext tmp = (CGS97BCCiphertext) c;
	BigInteger c1x = tmp.c1.modPow(x, p);
	// With m = 0, c2 = y^r = c1^x.
	return c1x.equals(tmp.c2);
    }

    public CGS97Ciphertext add(CGS97Ciphertext cipher1,
				CGS97Ciphertext cipher2) {
	CGS97BCCiphertext tmp1 = (CGS97BCCiphertext) cipher1;
	CGS97BCCiphertext tmp2 = (CGS97BCCiphertext) cipher2;

	// The componentwise product is (g^(r1+r2), y^(r1+r2+m1+m2)), an encryption of m1+m2.
	BigInteger c1new = tmp1.c1.multiply(tmp2.c1).mod(p);
	BigInteger c2new = tmp1.c2.multiply(tmp2.c2).mod(p);
	CGS97BCCiphertext result = new CGS97BCCiphertext(c1new, c2new);
	return result;
    }

    public CGS97Ciphertext subtract(CGS97Ciphertext cipher1,
				     CGS97Ciphertext cipher2) {
	CGS97BCCiphertext tmp1 = (CGS97BCCiphertext) cipher1;
	CGS97BCCiphertext tmp2 = (CGS97BCCiphertext) cipher2;

	BigInteger c1inv = tmp2.c1.modInverse(p);
	BigInteger c2inv = tmp2.c2.modInverse(p);

	// subtracting cipher2 means multiplying with its inverse
	BigInteger c1new = tmp1.c1.multiply(c1inv).mod(p); 
	BigInteger c2new = tmp1.c2.multiply(c2inv).mod(p);
	CGS97BCCiphertext result = new CGS97BCCiphertext(c1new, c2new);
	return result;
    }

    public CGS97Ciphertext subtractOne(CGS97Ciphertext cipher1) {
	CGS97BCCiphertext tmp1 = (CGS97BCCiphertext) cipher1;
	// (1, y) encrypts 1 with r = 0, because g^0 = 1 and y^(0+1) = y.
	CGS97BCCiphertext cipher2 = new CGS97BCCiphertext(BigInteger.ONE, y);

	BigInteger c1inv = cipher2.c1.modInverse(p);
	BigInteger c2inv = cipher2.c2.modInverse(p);

	// subtracting cipher2 means multiplying with its inverse
	BigInteger c1new = tmp1.c1.multiply(c1inv).mod(p); 
	BigInteger c2new = tmp1.c2.multiply(c2inv).mod(p);
	CGS97BCCiphertext result = new CGS97BCCiphertext(c1new, c2new);
	return result;
    }

    public CGS97Ciphertext multiply(CGS97Ciphertext cipher, byte[] k) {
	CGS97BCCiphertext tmp = (CGS97BCCiphertext) cipher;
	BigInteger kBigInt = new BigInteger(k);
	// Raising both parts to k gives (g^(rk), y^(k(r+m))), an encryption of k·m.
	BigInteger c1new = tmp.c1.modPow(kBigInt, p);
	BigInteger c2new = tmp.c2.modPow(kBigInt, p);
	CGS97BCCiphertext result = new CGS97BCCiphertext(c1new, c2new);
	return result;
    }

    public CGS97Ciphertext multiplyWithRandom(CGS97Ciphertext cipher) {
	CGS97BCCiphertext tmp = (CGS97BCCiphertext) cipher;
	// The exponent is drawn below p, and a zero plaintext stays zero.
	BigInteger r = getRandom(p);
	BigInteger c1new = tmp.c1.modPow(r, p);
	BigInteger c2new = tmp.c2.modPow(r, p);
	CGS97BCCiphertext result = new CGS97BCCiphertext(c1new, c2new);
	return result;
    }
}
