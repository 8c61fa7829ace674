/*
 * Creates ciphers and blank ciphertexts of one implementation, so the threads don't depend on it.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

public abstract class CGS97Factory {
    public abstract CGS97Ciphertext createCiphertext();
    public abstract CGS97 createCipher(boolean createKeyPair);
}
