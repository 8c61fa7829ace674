/*
 * Checks the verdict doCrypto gives for two cells: the same cell, one step along an axis, one
 * diagonal step, and two steps apart, whose text ends in a newline.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoCryptoTest {
    @Test
    public void givesEachVerdict() {
	CryptoTest crypto = new CryptoTest();
	assertEquals("friend is in same cell", crypto.doCrypto(3, 4, 3, 4));
	assertEquals("friend is in adjunct cell", crypto.doCrypto(3, 4, 4, 4));
	assertEquals("friend is in diagonally touching cell", crypto.doCrypto(0, 0, 1, 1));
	assertEquals("friend is not nearby\n", crypto.doCrypto(0, 0, 2, 0));
    }
}
