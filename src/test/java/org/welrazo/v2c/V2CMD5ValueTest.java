/*
 * Checks that an MD5 value becomes a 26-character name over 0-9 and A-V, and that the name parses
 * back to an equal value.
 */
package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class V2CMD5ValueTest
{
	private static V2CMD5Value md5Of(String s){
		V2CMD5Value v = V2CMD5Value.createInstance();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		v.update(b, 0, b.length);
		v.digest();
		return v;
	}

	@Test
	public void cacheNameRoundTrips(){
		V2CMD5Value v = md5Of("http://example.test/image.jpg");
		String s = v.toString();
		// 128 bits at 5 bits per character need 26 characters.
		assertEquals(26, s.length());
		assertTrue(s.matches("[0-9A-V]{26}"));
		V2CMD5Value p = new V2CMD5Value();
		assertTrue(p.parse(s));
		assertEquals(v, p);
		assertNotEquals(v, md5Of("http://example.test/other.jpg"));
	}

	@Test
	public void parseRejectsBadNames(){
		V2CMD5Value p = new V2CMD5Value();
		// The first name is one character short; the second has the right length, but W lies
		// outside 0-V.
		assertFalse(p.parse("0123456789ABCDEFGHIJKLMNO"));
		assertFalse(p.parse("0123456789ABCDEFGHIJKLMNOW"));
	}
}
