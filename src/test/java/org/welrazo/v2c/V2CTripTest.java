package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.nio.charset.Charset;

import org.junit.Test;

public class V2CTripTest
{
	private static String trip(String key){
		return V2CTrip.calc(key.getBytes(Charset.forName("MS932")));
	}

	// The classic crypt(3) vector (crypt("test", "aa"), as Python's and Perl's crypt give it).
	@Test
	public void cryptMatchesDefinition(){
		assertEquals("aaqPiZY5xR5l.", V2CTrip.crypt("test".getBytes(), "aa".getBytes()));
	}

	// Vectors computed with Perl's crypt(3) and the 2ch salt rule (substr(key."H.",1,2),
	// [^.-z] -> '.', :;<=>?@[\]^_` -> A-Ga-f).
	@Test
	public void shortKeyUsesCryptWithSaltFromKey(){
		assertEquals("/WG5qp963c", trip("istrip"));
		assertEquals("ZnBI2EKkq.", trip("a"));        // salt padded with "H."
		assertEquals("rlVGJG1EdE", trip("a:[z"));     // ':' and '[' mapped
		assertEquals("SQ2Wyjdi7M", trip("テスト"));    // Shift_JIS bytes, salt becomes ".."
	}

	// 12 bytes and more: the first 12 chars of base64(SHA-1), '+' as '.'.
	@Test
	public void longKeyUsesSHA1(){
		assertEquals("CNfebL9sP6Ci", trip("1234567890123"));
	}

	// "#" + 16 hex digits (+ salt) is a raw DES key; other "#"/"$" keys are reserved.
	@Test
	public void rawAndReservedKeys(){
		assertEquals("lZhrkvHyLU", trip("#0123456789ABCDEFzz"));
		assertEquals("???", trip("$abcdefghijkl"));
		assertNull(V2CTrip.calc(new byte[0]));
	}
}
