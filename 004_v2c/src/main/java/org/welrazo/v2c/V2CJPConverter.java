package org.welrazo.v2c;

// Charset work of the program: MS932 / EUC-JP (MS variant, CP51932) / UTF-8 conversions.

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;

public class V2CJPConverter
{
	private static final Charset csMS932 = Charset.forName("MS932");
	private static final Charset csEUCJP = Charset.forName("EUC-JP");

	/**
	 * Characters that MS932 cannot encode, with the MS932 character shown for the same JIS code.
	 * For example WAVE DASH U+301C (Mac and Unicode-standard text) becomes FULLWIDTH TILDE U+FF5E,
	 * which MS932 encodes as 0x8160.
	 */
	private static final char[][] clWaveDash = {
		{ '\u301C', '\uFF5E' },	// 〜 WAVE DASH
		{ '\u2016', '\u2225' },	// ‖ DOUBLE VERTICAL LINE
		{ '\u2212', '\uFF0D' },	// − MINUS SIGN
		{ '\u2014', '\u2015' },	// — EM DASH
		{ '\u00A2', '\uFFE0' },	// ¢
		{ '\u00A3', '\uFFE1' },	// £
		{ '\u00AC', '\uFFE2' },	// ¬
		{ '\u00A6', '\uFFE4' },	// ¦
	};

	/**
	 * IBM extension codes of MS932 (0xFA40-0xFC4B) mapped to the NEC-selected codes (0xED40-0xEEFC)
	 * of the same character. Only the latter have an EUC-JP form (rows 89-92).
	 */
	private static HashMap hmIBMToNEC;

	/*---------------------------------------------------------------------------*/

	static boolean isMS932(String sCharset)
	{
		return sCharset != null && (sCharset.equalsIgnoreCase("MS932")
			|| sCharset.equalsIgnoreCase("Shift_JIS") || sCharset.equalsIgnoreCase("SJIS")
			|| sCharset.equalsIgnoreCase("windows-31j") || sCharset.equalsIgnoreCase("x-sjis"));
	}

	static boolean isEUCJP(String sCharset)
	{
		return sCharset != null && (sCharset.equalsIgnoreCase("EUC-JP")
			|| sCharset.equalsIgnoreCase("EUC_JP") || sCharset.equalsIgnoreCase("x-euc-jp"));
	}

	private static Charset getCharset(String sCharset)
	{
		try {
			return Charset.forName(sCharset);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null for null text or an unknown charset. Characters the charset lacks become '?'.
	 */
	static byte[] getBytes(String s, String sCharset)
	{
		if (s == null)
			return null;
		if (isMS932(sCharset))
			return s.getBytes(csMS932);
		if (isEUCJP(sCharset))
			return encodeCP51932(s);
		Charset cs = getCharset(sCharset);
		return (cs != null) ? s.getBytes(cs) : null;
	}

	/**
	 * Null for null bytes or an unknown charset. Bytes that do not decode become U+FFFD.
	 */
	static String createString(byte[] bl, String sCharset)
	{
		if (bl == null)
			return null;
		if (isMS932(sCharset))
			return new String(bl, csMS932);
		if (isEUCJP(sCharset))
			return decodeCP51932(bl, 0, bl.length);
		Charset cs = getCharset(sCharset);
		return (cs != null) ? new String(bl, cs) : null;
	}

	/**
	 * The text followed by two spare slots, the layout the res parsers use.
	 */
	static char[] createCharArray(String s)
	{
		int n = s.length();
		char[] cl = new char[n + 2];
		s.getChars(0, n, cl, 0);
		return cl;
	}

	/**
	 * Length of the text in an array made by createCharArray.
	 */
	static int getCharLength(char[] cl)
	{
		return cl.length - 2;
	}

	/**
	 * Form encoding of the text in the given charset: "A-Za-z0-9.-*_" stay, a space becomes '+',
	 * every other byte becomes %XX. Null text gives "", an unknown charset null.
	 */
	static String urlEncode(String s, String sCharset)
	{
		if (s == null)
			return "";
		byte[] bl = getBytes(s, sCharset);
		if (bl == null)
			return null;
		StringBuffer sb = new StringBuffer(bl.length * 3);
		for (int i = 0; i < bl.length; i++) {
			int b = bl[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
				|| b == '.' || b == '-' || b == '*' || b == '_') {
				sb.append((char) b);
			} else if (b == ' ') {
				sb.append('+');
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
					.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
			}
		}
		return sb.toString();
	}

	/**
	 * Reverse of urlEncode. A '%' not followed by two hex digits is kept as it is.
	 */
	static String urlDecode(String s, String sCharset)
	{
		if (s == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(s.length());
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c == '+') {
				bos.write(' ');
			} else if (c == '%' && i + 2 < n && Character.digit(s.charAt(i + 1), 16) >= 0
				&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				bos.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
				i += 2;
			} else if (c < 0x80) {
				bos.write(c);
			} else {
				byte[] bl = getBytes(String.valueOf(c), sCharset);
				if (bl != null)
					bos.write(bl, 0, bl.length);
			}
		}
		return createString(bos.toByteArray(), sCharset);
	}

	/**
	 * For MS932 and EUC-JP, replaces the characters of clWaveDash with their MS932 forms, so text
	 * typed on other systems can be posted. Other charsets keep the text.
	 */
	static String replaceWaveDash(String s, String sCharset)
	{
		if (s == null || !(isMS932(sCharset) || isEUCJP(sCharset)))
			return s;
		char[] cl = null;
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			for (int j = 0; j < clWaveDash.length; j++) {
				if (c == clWaveDash[j][0]) {
					if (cl == null)
						cl = s.toCharArray();
					cl[i] = clWaveDash[j][1];
					break;
				}
			}
		}
		return (cl != null) ? new String(cl) : s;
	}

	/**
	 * For text written in MS932 (logs, multipart posts).
	 */
	static String replaceWaveDash(String s)
	{
		return replaceWaveDash(s, "MS932");
	}

	/**
	 * Whether the text survives the trip through the charset once replaceWaveDash has run.
	 */
	static boolean checkCharsetConversion(String s, String sCharset)
	{
		if (s == null || s.length() == 0)
			return true;
		s = replaceWaveDash(s, sCharset);
		return s.equals(createString(getBytes(s, sCharset), sCharset));
	}

	/**
	 * EUC-JP file text read as ISO-8859-1 (one char per byte) decoded as CP51932.
	 */
	static String convertISO88591ToCP51232(String s)
	{
		if (s == null)
			return null;
		byte[] bl = s.getBytes(Charset.forName("ISO-8859-1"));
		return decodeCP51932(bl, 0, bl.length);
	}

	/**
	 * Text encoded as CP51932 and returned one char per byte, to be written as ISO-8859-1.
	 */
	static String convertCP51232ToISO88591(String s)
	{
		if (s == null)
			return null;
		return new String(encodeCP51932(s), Charset.forName("ISO-8859-1"));
	}

	/*---------------------------------------------------------------------------*/

	/**
	 * CP51932 is EUC-JP with the MS932 character set: each two-byte code is turned into its
	 * Shift_JIS code and decoded by MS932. 0x8E gives half-width katakana, and the three-byte JIS X
	 * 0212 codes, which MS932 lacks, are decoded by EUC-JP.
	 */
	private static String decodeCP51932(byte[] bl, int nStart, int nEnd)
	{
		StringBuilder sb = new StringBuilder(nEnd - nStart);
		CharsetDecoder dec = csMS932.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
		byte[] blSJIS = new byte[nEnd - nStart];
		int n = 0;
		for (int i = nStart; i < nEnd; i++) {
			int b1 = bl[i] & 0xFF;
			if (b1 < 0x80) {
				blSJIS[n++] = (byte) b1;
			} else if (b1 == 0x8E && i + 1 < nEnd) {
				blSJIS[n++] = bl[++i];
			} else if (b1 >= 0xA1 && b1 <= 0xFE && i + 1 < nEnd
				&& (bl[i + 1] & 0xFF) >= 0xA1 && (bl[i + 1] & 0xFF) <= 0xFE) {
				int j1 = b1 - 0x80, j2 = (bl[++i] & 0xFF) - 0x80;
				int s1 = ((j1 + 1) >> 1) + (j1 <= 0x5E ? 0x70 : 0xB0);
				int s2 = ((j1 & 1) != 0) ? j2 + (j2 >= 0x60 ? 0x20 : 0x1F) : j2 + 0x7E;
				blSJIS[n++] = (byte) s1;
				blSJIS[n++] = (byte) s2;
			} else if (b1 == 0x8F && i + 2 < nEnd) {
				sb.append(decodeSJIS(dec, blSJIS, n));
				n = 0;
				sb.append(new String(bl, i, 3, csEUCJP));
				i += 2;
			} else {
				sb.append(decodeSJIS(dec, blSJIS, n));
				n = 0;
				sb.append('\uFFFD');
			}
		}
		sb.append(decodeSJIS(dec, blSJIS, n));
		return sb.toString();
	}

	private static String decodeSJIS(CharsetDecoder dec, byte[] bl, int n)
	{
		if (n == 0)
			return "";
		try {
			return dec.reset().decode(java.nio.ByteBuffer.wrap(bl, 0, n)).toString();
		} catch (java.nio.charset.CharacterCodingException e) {
			return new String(bl, 0, n, csMS932);
		}
	}

	/**
	 * MS932 bytes turned into EUC-JP codes. The user-defined area (0xF0-0xF9) and IBM extensions
	 * without a NEC-selected twin have no EUC-JP code and become '?'.
	 */
	private static byte[] encodeCP51932(String s)
	{
		byte[] bl = s.getBytes(csMS932);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(bl.length + 16);
		for (int i = 0; i < bl.length; i++) {
			int s1 = bl[i] & 0xFF;
			if (s1 < 0x80) {
				bos.write(s1);
			} else if (s1 >= 0xA1 && s1 <= 0xDF) {
				bos.write(0x8E);
				bos.write(s1);
			} else if (i + 1 < bl.length) {
				int s2 = bl[++i] & 0xFF;
				if (s1 >= 0xFA && s1 <= 0xFC) {
					Integer nec = (Integer) getIBMToNECMap().get(Integer.valueOf((s1 << 8) | s2));
					if (nec == null) {
						bos.write('?');
						continue;
					}
					s1 = nec.intValue() >> 8;
					s2 = nec.intValue() & 0xFF;
				}
				if (s1 >= 0xF0) {
					bos.write('?');
					continue;
				}
				int j1 = (s1 - (s1 <= 0x9F ? 0x70 : 0xB0)) * 2 - 1;
				int j2;
				if (s2 >= 0x9F) {
					j1++;
					j2 = s2 - 0x7E;
				} else {
					j2 = s2 - (s2 >= 0x80 ? 0x20 : 0x1F);
				}
				bos.write(j1 + 0x80);
				bos.write(j2 + 0x80);
			} else {
				bos.write('?');
			}
		}
		return bos.toByteArray();
	}

	private static synchronized HashMap getIBMToNECMap()
	{
		if (hmIBMToNEC == null) {
			HashMap hmChars = new HashMap();
			for (int s1 = 0xED; s1 <= 0xEE; s1++) {
				for (int s2 = 0x40; s2 <= 0xFC; s2++) {
					if (s2 == 0x7F)
						continue;
					String c = new String(new byte[] { (byte) s1, (byte) s2 }, csMS932);
					if (c.length() == 1 && c.charAt(0) != '\uFFFD')
						hmChars.put(c, Integer.valueOf((s1 << 8) | s2));
				}
			}
			HashMap hm = new HashMap();
			for (int s1 = 0xFA; s1 <= 0xFC; s1++) {
				for (int s2 = 0x40; s2 <= 0xFC; s2++) {
					String c = new String(new byte[] { (byte) s1, (byte) s2 }, csMS932);
					Object nec = hmChars.get(c);
					if (nec != null)
						hm.put(Integer.valueOf((s1 << 8) | s2), nec);
				}
			}
			hmIBMToNEC = hm;
		}
		return hmIBMToNEC;
	}
}
