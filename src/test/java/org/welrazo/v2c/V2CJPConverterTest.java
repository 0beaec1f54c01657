package org.welrazo.v2c;

import static org.junit.Assert.*;

import org.junit.Test;

public class V2CJPConverterTest
{
	private static String hex(byte[] bl){
		StringBuilder sb = new StringBuilder();
		for (byte b : bl)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	// Text typed elsewhere (WAVE DASH, MINUS SIGN, DOUBLE VERTICAL LINE) gets the MS932 forms the
	// boards take: 0x8160, 0x817C, 0x8161. A UTF-8 board keeps the text.
	@Test
	public void waveDashBecomesMS932Form(){
		String s = V2CJPConverter.replaceWaveDash("\u301C\u2212\u2016", "MS932");
		assertEquals("\uFF5E\uFF0D\u2225", s);
		assertEquals("8160817C8161", hex(V2CJPConverter.getBytes(s, "MS932")));
		assertEquals("\u301C", V2CJPConverter.replaceWaveDash("\u301C", "UTF-8"));
		assertEquals("%82%A0+%81%60", V2CJPConverter.urlEncode(
			V2CJPConverter.replaceWaveDash("\u3042 \u301C", "MS932"), "MS932"));
	}

	// What survives the board charset, after the wave dash rule.
	@Test
	public void charsetCheck(){
		assertTrue(V2CJPConverter.checkCharsetConversion("\u301C", "MS932"));
		assertFalse(V2CJPConverter.checkCharsetConversion("\uD55C", "MS932"));
		assertTrue(V2CJPConverter.checkCharsetConversion("\uD55C", "UTF-8"));
	}

	// EUC-JP is the MS variant: ～ is 0xA1C1, ① (NEC row 13) and 髙 (IBM extension, sent as its
	// NEC-selected code) keep their form.
	@Test
	public void eucJPIsMSVariant(){
		assertEquals("A1C1", hex(V2CJPConverter.getBytes("\uFF5E", "EUC-JP")));
		String s = "\u2460\u9AD9\uFF71a";
		String iso = V2CJPConverter.convertCP51232ToISO88591(s);
		assertEquals(s, V2CJPConverter.convertISO88591ToCP51232(iso));
		assertEquals(s, V2CJPConverter.createString(V2CJPConverter.getBytes(s, "EUC-JP"), "EUC-JP"));
	}
}
