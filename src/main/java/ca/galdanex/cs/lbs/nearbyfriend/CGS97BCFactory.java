/*
 * Makes the concrete cipher and the empty ciphertexts that deserialize fills, so callers use only
 * the abstract types.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

public class CGS97BCFactory extends CGS97Factory {
    public CGS97Ciphertext createCiphertext() {
	return new CGS97BCCiphertext();
    }
    public CGS97 createCipher(boolean createKeyPair) {
	return new CGS97BC(createKeyPair);
    }
}
