/*
 * Holds a 160-bit SHA-1 value as a 32-bit high part and two 64-bit parts, and converts it to and
 * from 40-digit hex text and 32-digit base-32 text. An instance from createInstance wraps a
 * MessageDigest: reset, update and digest feed it and then store the result in the three fields.
 * The other constructors set no digest, so only parsing, formatting and comparison work on them.
 */
package org.welrazo.v2c;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// 画像キャッシュ・NGファイル用のSHA-1値(160bitを上位32bit・中位64bit・下位64bitで保持)
final class V2CSHA1Value implements Comparable
{
	private static final char[] clHex = "0123456789abcdef".toCharArray();
	private static final char[] clB32H = "0123456789ABCDEFGHIJKLMNOPQRSTUV".toCharArray();

	int iHV;
	long lMV;
	long lLV;
	private final MessageDigest mdSHA1;

	//
	// 計算用のインスタンスを作る(SHA-1が使えなければnull)
	//
	static V2CSHA1Value createInstance()
	{
		try {
			return new V2CSHA1Value(MessageDigest.getInstance("SHA-1"));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	private V2CSHA1Value(MessageDigest md)
	{
		mdSHA1 = md;
	}

	V2CSHA1Value()
	{
		mdSHA1 = null;
	}

	V2CSHA1Value(V2CSHA1Value v)
	{
		this(v.iHV, v.lMV, v.lLV);
	}

	V2CSHA1Value(int h, long m, long l)
	{
		mdSHA1 = null;
		iHV = h;
		lMV = m;
		lLV = l;
	}

	void reset()
	{
		mdSHA1.reset();
	}

	void update(byte[] bl, int nOfs, int nLen)
	{
		mdSHA1.update(bl, nOfs, nLen);
	}

	//
	// 計算を終えて値を設定する(次の計算のためにリセットされる)
	//
	void digest()
	{
		byte[] bl = mdSHA1.digest();
		// Bytes 0-3 go to iHV, 4-11 to lMV and 12-19 to lLV, big-endian, so the parts line up with
		// hex digits 0-7, 8-23 and 24-39 in toString.
		iHV = (int)toLong(bl, 0, 4);
		lMV = toLong(bl, 4, 8);
		lLV = toLong(bl, 12, 8);
	}

	private static long toLong(byte[] bl, int nOfs, int nLen)
	{
		long v = 0;
		for (int i = 0; i < nLen; i++) {
			v = (v << 8) | (bl[nOfs + i] & 0xff);
		}
		return v;
	}

	//
	// 先頭40文字の16進表記を読む(大文字・小文字とも可)
	//
	boolean parse(String s)
	{
		// Characters after the first 40 are ignored.
		if (s == null || s.length() < 40) {
			return false;
		}
		long h = 0, m = 0, l = 0;
		for (int i = 0; i < 40; i++) {
			int d = Character.digit(s.charAt(i), 16);
			if (d < 0) {
				return false;
			}
			if (i < 8) {
				h = (h << 4) | d;
			} else if (i < 24) {
				m = (m << 4) | d;
			} else {
				l = (l << 4) | d;
			}
		}
		iHV = (int)h;
		lMV = m;
		lLV = l;
		return true;
	}

	//
	// 先頭32文字の32進(0-9A-V)表記を読む
	//
	boolean parseB32H(String s)
	{
		if (s == null || s.length() < 32) {
			return false;
		}
		int h = 0;
		long m = 0, l = 0;
		for (int i = 0; i < 32; i++) {
			char c = s.charAt(i);
			int d;
			if (c >= '0' && c <= '9') {
				d = c - '0';
			} else if (c >= 'A' && c <= 'V') {
				d = c - 'A' + 10;
			} else {
				return false;
			}
			// 160bitを上から5bitずつ
			h = (h << 5) | (int)(m >>> 59);
			m = (m << 5) | (l >>> 59);
			l = (l << 5) | d;
		}
		iHV = h;
		lMV = m;
		lLV = l;
		return true;
	}

	static String toString(int h, long m, long l)
	{
		char[] cl = new char[40];
		for (int i = 7; i >= 0; i--) {
			cl[i] = clHex[h & 0xf];
			h >>>= 4;
		}
		for (int i = 23; i >= 8; i--) {
			cl[i] = clHex[(int)m & 0xf];
			m >>>= 4;
		}
		for (int i = 39; i >= 24; i--) {
			cl[i] = clHex[(int)l & 0xf];
			l >>>= 4;
		}
		return new String(cl);
	}

	static String toB32HString(int h, long m, long l)
	{
		char[] cl = new char[32];
		for (int i = 31; i >= 0; i--) {
			cl[i] = clB32H[(int)l & 0x1f];
			// Shifts the 160 bits right by 5, pulling the low 5 bits of m into l and of h into m,
			// so the last digit holds the lowest 5 bits.
			l = (l >>> 5) | (m << 59);
			m = (m >>> 5) | ((long)h << 59);
			h >>>= 5;
		}
		return new String(cl);
	}

	public String toString()
	{
		return toString(iHV, lMV, lLV);
	}

	public int compareTo(Object o)
	{
		V2CSHA1Value v = (V2CSHA1Value)o;
		// Each part is compared as a signed number, high part first.
		if (iHV != v.iHV) {
			return iHV > v.iHV ? 1 : -1;
		}
		if (lMV != v.lMV) {
			return lMV > v.lMV ? 1 : -1;
		}
		if (lLV != v.lLV) {
			return lLV > v.lLV ? 1 : -1;
		}
		return 0;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof V2CSHA1Value)) {
			return false;
		}
		V2CSHA1Value v = (V2CSHA1Value)o;
		return iHV == v.iHV && lMV == v.lMV && lLV == v.lLV;
	}

	public int hashCode()
	{
		// Folds all three parts into 32 bits by XOR, so values that equals accepts hash alike.
		return iHV ^ (int)lMV ^ (int)(lMV >>> 32) ^ (int)lLV ^ (int)(lLV >>> 32);
	}
}
