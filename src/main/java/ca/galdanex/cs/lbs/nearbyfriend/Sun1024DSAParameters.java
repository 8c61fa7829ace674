/*
 * Parses three fixed hexadecimal strings into BigIntegers when an instance is created and returns
 * them through the DSAParams getters, so every instance reports the same p, q and g.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/**
 * Fixed 1024-bit DSA domain parameters (p, q, g).
 */
class Sun1024DSAParameters 
implements DSAParams {

	static String p_s = "fd7f53811d75122952df4a9c2eece4e" +
	"7f611b7523cef4400c31e3f80b6512669455d402251fb593d" +
	"8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b7" +
	"6b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57" +
	"e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675" +
	"f3ae2b61d72aeff22203199dd14801c7";
	static String q_s = "9760508f15230bccb292b982a2eb840bf0581cf5";
	static String g_s = "f7e1a085d69b3ddecbbcab5c36b857b9" +
	"7994afbbfa3aea82f9574c0b3d078267" +
	"5159578ebad4594fe67107108180b449" +
	"167123e84c281613b7cf09328cc8a6e1" +
	"3c167a8b547c8d28e0a3ae1e2bb3a675" +
	"916ea37f0bfa213562f1fb627a01243b" +
	"cca4f1bea8519089a883dfe15ae59f06" +
	"928b665e807b552564014c3bfecf492a";

	/**
	 * Radix 16; each instance parses its own copies of the three values.
	 */
	BigInteger p = new BigInteger(p_s, 16);
	BigInteger q = new BigInteger(q_s, 16);
	BigInteger g = new BigInteger(g_s, 16);

	/**
	 * The getters return the stored objects without copying; BigInteger is immutable, so callers
	 * cannot change them.
	 */
	@Override
	public BigInteger getG() {
		return g;
	}
	@Override
	public BigInteger getP() {
		return p;
	}
	@Override
	public BigInteger getQ() {
		return q;
	}
}
