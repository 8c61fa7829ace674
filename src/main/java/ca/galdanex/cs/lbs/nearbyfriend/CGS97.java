/*
 * Declares the cipher operations that both roles use: encrypting a value, adding, subtracting and
 * scaling values while they stay encrypted, testing a ciphertext for zero, and sending or reading
 * the public key. The boolean constructor argument is ignored here, so each subclass gives it its
 * own meaning.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class CGS97 {
    public CGS97() {}

    public CGS97(boolean createKeyPair) {}

    public abstract CGS97Ciphertext encrypt(byte[] m);

    public abstract CGS97Ciphertext add(CGS97Ciphertext cipher1,
					CGS97Ciphertext cipher2);
    public abstract CGS97Ciphertext subtract(CGS97Ciphertext cipher1,
					CGS97Ciphertext cipher2);
    public abstract CGS97Ciphertext subtractOne(CGS97Ciphertext cipher);

    public abstract CGS97Ciphertext multiply(CGS97Ciphertext cipher, byte[] k);
    public abstract CGS97Ciphertext multiplyWithRandom(CGS97Ciphertext cipher);
    public abstract boolean decryptToZero(CGS97Ciphertext c);

    public abstract int serialize(DataOutputStream os) throws IOException;
    public abstract void deserialize(DataInputStream is) throws IOException;
}
