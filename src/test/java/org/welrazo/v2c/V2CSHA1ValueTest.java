/*
 * Checks the SHA-1 of "abc" against its hex digest, and checks that the hex and base-32 names
 * parse back to equal values.
 */
package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class V2CSHA1ValueTest
{
	@Test
	public void digestAndNamesRoundTrip(){
		V2CSHA1Value v = V2CSHA1Value.createInstance();
		byte[] b = "abc".getBytes(StandardCharsets.US_ASCII);
		v.update(b, 0, b.length);
		v.digest();
		String hex = v.toString();
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex);
		V2CSHA1Value p = new V2CSHA1Value();
		// A hex name followed by a file extension still parses.
		assertTrue(p.parse(hex + ".jpg"));
		assertEquals(v, p);
		assertEquals(0, v.compareTo(p));
		String b32 = V2CSHA1Value.toB32HString(v.iHV, v.lMV, v.lLV);
		// 160 bits at 5 bits per character fill exactly 32 characters.
		assertTrue(b32.matches("[0-9A-V]{32}"));
		V2CSHA1Value q = new V2CSHA1Value();
		assertTrue(q.parseB32H(b32));
		assertEquals(v, q);
		assertFalse(q.parse("zz993e364706816aba3e25717850c26c9cd0d89d"));
	}
}
