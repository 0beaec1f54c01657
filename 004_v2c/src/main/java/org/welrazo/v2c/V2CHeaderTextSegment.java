/*
 * Holds one run of plain, non-HTML header text with its font list, text and decoration colors,
 * underline flag and ascent. The style colors are resolved into AWT colors whenever they are set
 * and again in userColorChanged, so cColor and cDecColor act as caches of the last resolved
 * values.
 */
package org.welrazo.v2c;

import java.awt.Color;

public class V2CHeaderTextSegment extends V2CTextSegment
{
	/**
	 * One shared instance, built in the static block with an empty string; getDummySegment returns
	 * this same object on every call, so any change made through it is seen by every caller.
	 */
	static V2CHeaderTextSegment vDummySegment;

	String sSegment;
	V2CSSFont[] flFont;
	V2CSSColor ssColor;
	Color cColor;
	boolean bImportantColor;
	V2CSSColor ssDecColor;
	Color cDecColor;
	boolean bUnderline;

	int nAscent;

	static {
		vDummySegment = new V2CHeaderTextSegment(131072);
		vDummySegment.nSubType = 13;
		vDummySegment.sSegment = "";
	}

	static V2CHeaderTextSegment getDummySegment ()
	{
		return vDummySegment;
	}

	public V2CHeaderTextSegment (int nType)
	{
		// The string is left null and no line break is set, so toString and getString return null
		// until setString is called.
		this(null, nType, false, null, null, false, null);
	}

	public V2CHeaderTextSegment (int nType, V2CSSFont[] flFont, V2CSSColor ssColor, boolean bUnderline, V2CSSColor ssDecColor)
	{
		this(null, nType, false, flFont, ssColor, bUnderline, ssDecColor);
	}

	public V2CHeaderTextSegment (String sSegment, int nType, boolean bNewLine, V2CSSFont[] flFont,
			V2CSSColor ssColor, boolean bUnderline, V2CSSColor ssDecColor)
	{
		this.sSegment = sSegment;
		this.nType = nType;
		this.bNewLine = bNewLine;

		this.flFont = flFont;
		// Goes through the setters rather than plain assignment so the cached colors and the
		// important flag are resolved at construction.
		setSSColor(ssColor);
		this.bUnderline = bUnderline;
		setSSDecColor(ssDecColor);
	}

	public V2CHeaderTextSegment (int nStart, int nEnd)
	{
		super(nStart, nEnd);
	}

	CharSequence getString ()
	{
		return sSegment;
	}

	boolean isHTMLString ()
	{
		return false;
	}

	void setString (String sSegment)
	{
		this.sSegment = sSegment;
	}

	V2CSSFont[] getFonts ()
	{
		return flFont;
	}

	void setFonts (V2CSSFont[] flFont)
	{
		this.flFont = flFont;
	}

	void setSSColor (V2CSSColor ssColor)
	{
		this.ssColor = ssColor;
		// A null source leaves cColor and bImportantColor at their previous values, which start as
		// null and false.
		if (ssColor != null) {
			cColor = ssColor.getColor();
			bImportantColor = ssColor.isImportant();
		}
	}

	V2CSSColor getSSColor ()
	{
		return ssColor;
	}

	void setSSDecColor (V2CSSColor ssDecColor)
	{
		this.ssDecColor = ssDecColor;
		if (ssDecColor != null)
			cDecColor = ssDecColor.getColor();
	}

	V2CSSColor getSSDecColor ()
	{
		return ssDecColor;
	}

	void userColorChanged ()
	{
		// Re-resolves both cached colors from their sources, so a color set through setColor is
		// replaced here whenever ssColor is non-null.
		if (ssColor != null)
			cColor = ssColor.getColor();
		if (ssDecColor != null)
			cDecColor = ssDecColor.getColor();
	}

	boolean isImportantColor ()
	{
		return bImportantColor;
	}

	/**
	 * Sets only the cache; ssColor and bImportantColor are left as they were.
	 */
	void setColor (Color cColor)
	{
		this.cColor = cColor;
	}

	Color getColor ()
	{
		return cColor;
	}

	Color getDecColor ()
	{
		return cDecColor;
	}

	boolean getUnderline ()
	{
		return bUnderline;
	}

	void setUnderline (boolean bUnderline)
	{
		this.bUnderline = bUnderline;
	}

	void setAscent (int nAscent)
	{
		this.nAscent = nAscent;
	}

	int getAscent ()
	{
		return nAscent;
	}

	public String toString ()
	{
		return sSegment;
	}
}
