/*
 * Presents a range of a char array as a CharSequence without copying it; every index is taken
 * relative to nStart, and the array stays shared with the caller and with any subsequences.
 */
package org.welrazo.v2c;

import java.awt.Graphics2D;

/*
 * V2CCharSequence.java
 */

public class V2CCharSequence implements CharSequence {

	int nStart;
	int nLength;
	char[] clCharArray;

	public V2CCharSequence(char[] clCharArray, int nStart, int nEnd) {

		this.clCharArray = clCharArray;
		this.nStart = nStart;

		nLength = nEnd - nStart;
	}

	/**
	 * nFontStart and nFontEnd are relative to this view. This overload passes the whole array with
	 * nStart as offset, while the float overload copies just the slice into a String. For example,
	 * with nStart 10 and range 2..5, both cover array chars 10+2 through 10+4.
	 */
	void drawString(Graphics2D gGraphics, V2CSSFont[] sfFonts, int nFontStart, int nFontEnd, int x, int y) {
		V2CFont.drawString(gGraphics, sfFonts, 0, clCharArray,
			nFontStart, nFontEnd, nStart, x, y);
	}

	void drawString(Graphics2D gGraphics, V2CSSFont[] sfFonts, int nFontStart, int nFontEnd, float x, int y) {
		V2CFont.drawString(gGraphics, sfFonts, 0, new String(clCharArray,
			nFontStart + nStart, nFontEnd - nFontStart), 0, nFontEnd - nFontStart, x, y);
	}

	char[] getCharArray() {
		return clCharArray;
	}

	@Override
	public int length() {
		return nLength;
	}

	@Override
	public char charAt(int nIdx) {
		return clCharArray[nIdx + nStart];
	}

	/**
	 * Shares the array and shifts the bounds, so subSequence(2, 5) of a view starting at 10 covers
	 * array positions 12 to 14.
	 */
	@Override
	public CharSequence subSequence(int nStart, int nEnd) {
		return new V2CCharSequence(clCharArray,
			nStart + this.nStart, nEnd + this.nStart);
	}

	@Override
	public String toString() {
		return new String(clCharArray, nStart, nLength);
	}
}
