package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.Point;

import org.junit.Test;

public class V2CMiscUtilTest
{
	// A list of packed values is saved ','-separated with "\," and "\\" escapes; values with both
	// come back as they were.
	@Test
	public void packedValueListKeepsCommasAndBackslashes(){
		V2CPackedPropValue v1 = new V2CPackedPropValue(), v2 = new V2CPackedPropValue();
		v1.setString('N', "a,b\\");
		v2.setString('N', "C:\\x,");
		String s = V2CPackedPropValue.createArraySaveString(new V2CPackedPropValue[] { v1, v2 });
		assertEquals(":Na\\,b\\\\,:NC:\\\\x\\,", s);
		V2CPackedPropValue[] vl = V2CPackedPropValue.createPackedValueArray(s);
		assertEquals(2, vl.length);
		assertEquals("a,b\\", vl[0].getString('N'));
		assertEquals("C:\\x,", vl[1].getString('N'));
	}

	// Saved rows keep their empty fields (a link row ends in ','), while the char split can drop
	// them.
	@Test
	public void splitKeepsOrSkipsEmptyFields(){
		assertArrayEquals(new String[] { "u", "", "8", "" }, V2CMiscUtil.split("u,,8,"));
		assertArrayEquals(new String[] { "a", "", "b" }, V2CMiscUtil.split("a;;b", ';', false));
		assertArrayEquals(new String[] { "a", "b" }, V2CMiscUtil.split(" a  b ", ' ', true));
		assertNull(V2CMiscUtil.split(null));
	}

	// A multi-line value fits one settings line and comes back, a typed "\n" included.
	@Test
	public void multiLineValueRoundTrip(){
		V2CPackedPropValue v = new V2CPackedPropValue();
		v.setMultiLineString('M', "1\n2\r\\n");
		assertEquals("1\\n2\\r\\\\n", v.getString('M'));
		assertEquals("1\n2\r\\n", new V2CPackedPropValue(v.getSaveString()).getMultiLineString('M'));
	}

	// Numbers of settings values: a bad value gives the default, a ';' list must be all numbers.
	@Test
	public void numbersOfSettingsValues(){
		assertEquals(-1, V2CMiscUtil.parseInt("12x", -1));
		assertEquals(0, V2CMiscUtil.parseInt(null));
		assertEquals(12, V2CMiscUtil.parseInt("12;3", 0, 2, -1));
		assertEquals(-1L, V2CMiscUtil.parseLong("9;", 1, 2, -1L));
		V2CPackedPropValue v = new V2CPackedPropValue();
		v.setPoint('O', new Point(3, -4));
		assertEquals(new Point(3, -4), v.getPoint('O'));
		v.setString('O', "3;x");
		assertNull(v.getPoint('O'));
	}

	// IDs and tokens are kept Base64 in packed values: Japanese text survives, no line break is
	// written, and a pair splits at its '\0'.
	@Test
	public void base64InPackedValues(){
		V2CPackedPropValue v = new V2CPackedPropValue();
		String sLong = "\u3042\u3044\u3046abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz";
		V2CMiscUtil.setBase64String(sLong, v, 'U');
		assertEquals(-1, v.getString('U').indexOf('\n'));
		assertEquals(sLong, V2CMiscUtil.getBase64String(new V2CPackedPropValue(v.getSaveString()), 'U'));
		V2CMiscUtil.setBase64String(null, v, 'U');
		assertNull(v.getString('U'));

		assertArrayEquals(new String[] { "id@x", "p\u00e4ss" },
			V2CMiscUtil.decodeNullSeparatedBase64Pair(V2CMiscUtil.encodeBase64("id@x\0p\u00e4ss")));
		assertNull(V2CMiscUtil.decodeNullSeparatedBase64Pair(V2CMiscUtil.encodeBase64("nopair")));
		assertNull(V2CMiscUtil.decodeBase64("*bad*"));
	}

	// Proxy IDs are kept as hex of their UTF-8 bytes; broken hex reads as null.
	@Test
	public void hexRoundTrip(){
		assertEquals("41e38182", V2CMiscUtil.hexEncode("A\u3042"));
		assertEquals("A\u3042", V2CMiscUtil.hexDecode("41E38182"));
		assertNull(V2CMiscUtil.hexDecode("414"));
		assertNull(V2CMiscUtil.hexDecode("4g"));
	}

	// Settings are clamped into their range; the 4-argument form lets its "not set" value pass.
	@Test
	public void ranges(){
		assertEquals(5, V2CMiscUtil.restrictRange(5, 2, 30));
		assertEquals(30, V2CMiscUtil.restrictRange(5, 99, 30));
		assertEquals(0, V2CMiscUtil.restrictRange(5, 0, 30, 0));
		assertEquals(5, V2CMiscUtil.restrictRange(5, 1, 30, 0));
		V2CPackedPropValue v = new V2CPackedPropValue();
		assertEquals(0, v.getIntInRangeIfExists('w', -9, 9));
		v.setInt('w', 20);
		assertEquals(9, v.getIntInRangeIfExists('w', -9, 9));
	}

	// ID dates change at midnight in Japan (15:00 UTC).
	@Test
	public void dayNumberChangesAtJapaneseMidnight(){
		long t = 1797433200000L; // 2026-12-16T15:00:00Z
		assertEquals(1, V2CMiscUtil.calcNDate(t) - V2CMiscUtil.calcNDate(t - 1));
		assertEquals(V2CMiscUtil.calcNDate(t), V2CMiscUtil.calcNDate(t + 24L * 60 * 60 * 1000 - 1));
	}

	// Image extensions come from the ImageIO readers; the query and a later path part count as
	// in a URL.
	@Test
	public void imageExtension(){
		assertTrue(V2CMiscUtil.checkImageExtension("http://h/a.JPG?x=1"));
		assertTrue(V2CMiscUtil.checkImageExtension("b.png"));
		assertFalse(V2CMiscUtil.checkImageExtension("http://h/a.jpg/b"));
		assertFalse(V2CMiscUtil.checkImageExtension("http://h/a.html"));
	}

	// Characters MS932 lacks become references, decimal for 2ch; a name's trip part stays.
	@Test
	public void characterReferences(){
		assertEquals("a&#54620;\u301C", V2CMiscUtil.generateReference("a\uD55C\u301C", "MS932", false, true));
		assertEquals("&#x1f600;", V2CMiscUtil.generateReference("\uD83D\uDE00", "MS932", true, true));
		assertEquals("&#x1f600;#\uD55C", V2CMiscUtil.generateReference("\uD83D\uDE00#\uD55C", "MS932", true, false));
		assertEquals("\uD55C", V2CMiscUtil.generateReference("\uD55C", "UTF-8", true, true));
	}
}
