/*
 * Parses CSS length strings into a number plus a unit code, where a bit mask of MASK_ flags
 * decides what is accepted beyond plain lengths: a leading minus, percentages, font-size keywords,
 * position names, "auto" or bare numbers. parse returns null for any input it does not accept. The
 * constructor stores percentages divided by 100, so "50%" holds 0.5. nDirection holds the DIR_
 * value for position names and the FS_ keyword index for UNIT_FONTSIZE.
 */
package org.welrazo.v2c;

public class V2CSSDistance {
    /**
     * Bits combined into the nFlags argument of parse. Each set bit widens what parse accepts,
     * except MASK_NOABSUNIT, which rejects every unit code from UNIT_EM through UNIT_ICONHEIGHT.
     */
    static final int MASK_NOABSUNIT	= 0x01,
		     MASK_FONTSIZE	= 0x04,
		     MASK_NAME		= 0x08,
		     MASK_AUTO		= 0x10,
		     MASK_PERCENT	= 0x20,
		     MASK_NEGATIVE	= 0x40,
		     MASK_NOUNIT	= 0x80;

    static final int UNIT_EM		= 0,
		     UNIT_EX		= 1,
		     UNIT_PX		= 2,
		     UNIT_CM		= 3,
		     UNIT_MM		= 4,
		     UNIT_IN		= 5,
		     UNIT_PT		= 6,
		     UNIT_PC		= 7,
		     UNIT_ICONWIDTH	= 8,
		     UNIT_ICONHEIGHT	= 9;
    /**
     * Highest unit code that the MASK_NOABSUNIT check rejects, so codes 0 to 9 count as absolute
     * here.
     */
    private static final int MAX_ABSUNIT	= 9;

    static final int UNIT_PERCENT	= 10,
		     UNIT_FONTSIZE	= 11,
		     UNIT_AUTO		= 12,
		     UNIT_NONE		= 13;

    //!!!
    //!!! Please synchronize all constant values
    //!!! between V2CSSDistance and V2CSSFont
    //!!!
    static final int FS_XXSMALL		= 0,
		     FS_XSMALL		= 1,
		     FS_SMALL		= 2,
		     FS_MEDIUM		= 3,
		     FS_LARGE		= 4,
		     FS_XLARGE		= 5,
		     FS_XXLARGE		= 6,
		     FS_SMALLER		= 7,
		     FS_LARGER		= 8;

    static final int DIR_ANY		= 0,
		     DIR_H		= 1,
		     DIR_V		= 2;

    float fValue;
    int nUnit;
    /**
     * Holds a DIR_ value for position names, or an FS_ index when nUnit is UNIT_FONTSIZE (see
     * getFontSize).
     */
    int nDirection;

    /**
     * Default flags accept only unit lengths with an optional leading minus.
     */
    static V2CSSDistance parse(String s) {
	return parse(s, MASK_NEGATIVE);
    }

    static V2CSSDistance parse(String s, int nFlags) {
	boolean bNoAbsUnit = (nFlags & MASK_NOABSUNIT) != 0,
		bFontSize = (nFlags & MASK_FONTSIZE) != 0,
		bName = (nFlags & MASK_NAME) != 0,
		bAuto = (nFlags & MASK_AUTO) != 0,
		bPercent = (nFlags & MASK_PERCENT) != 0,
		bNegative = (nFlags & MASK_NEGATIVE) != 0,
		bNoUnit = (nFlags & MASK_NOUNIT) != 0;
	if (s == null) return null;
	int length = s.length();
	if (length == 0) return null;
	char c = s.charAt(0);
	// The minus is stripped only when allowed. bNegative then means "a minus was present", so the
	// sign is applied at the end and keywords after a minus are rejected. A lone "-" returns null.
	if (bNegative) {
	    if (c == '-') {
		s = s.substring(1);
		if (--length == 0) return null;
		c = s.charAt(0);
	    } else
		bNegative = false;
	}
	// A single character is a unitless digit under MASK_NOUNIT ("5" gives 5), otherwise only "0",
	// stored as 0 em.
	if (length == 1) {
	    if (bNoUnit)
		return (c >= '0' && c <= '9')
			? (new V2CSSDistance(c - '0', UNIT_NONE)) : null;
	    else
		return (c == '0') ? (new V2CSSDistance(0, UNIT_EM)) : null;
	}
	if ((c >= '0' && c <= '9') || c == '.') {
	    char u;
	    // The unit comes from the last two characters. For "12px", c='p' and u='x' give UNIT_PX,
	    // and the number part is the first length-2 = 2 characters.
	    c = s.charAt(length - 2);
	    u = s.charAt(length - 1);
	    int nUnit;
	    // A trailing digit or dot means there is no unit suffix, which is allowed only with
	    // MASK_NOUNIT.
	    if ((u >= '0' && u <= '9') || u == '.') {
		if (bNoUnit)
		    nUnit = UNIT_NONE;
		else
		    return null;
	    } else if (u == '%') {
		if (bPercent)
		    nUnit = UNIT_PERCENT;
		else
		    return null;
	    } else
		if (c == 'p') {
		    if (u == 'x') nUnit = UNIT_PX;
		    else if (u == 't') nUnit = UNIT_PT;
		    else if (u == 'c') nUnit = UNIT_PC;
		    else nUnit = -1;
		} else if (c == 'e') {
		    if (u == 'm') nUnit = UNIT_EM;
		    else if (u == 'x') nUnit = UNIT_EX;
		    else nUnit = -1;
		} else if (c == 'c' && u == 'm') nUnit = UNIT_CM;
		else if (c == 'm' && u == 'm') nUnit = UNIT_MM;
		else if (c == 'i' && u == 'n') nUnit = UNIT_IN;
		else if (c == 'Z') {
		    if (u == 'H') nUnit = UNIT_ICONHEIGHT;
		    else if (u == 'W') nUnit = UNIT_ICONWIDTH;
		    else nUnit = -1;
		} else nUnit = -1;
	    if (nUnit < 0 || bNoAbsUnit && nUnit <= MAX_ABSUNIT) return null;

	    int nl;
	    float f;
	    if (nUnit == UNIT_NONE)
		nl = length;
	    else if (nUnit == UNIT_PERCENT)
		nl = length - 1;
	    else
		nl = length - 2;
	    // Without a dot, the number part is parsed as an integer, and the Integer.MIN_VALUE passed
	    // as the fallback marks failure.
	    if (s.indexOf('.') < 0) {
		int n = V2CMiscUtil.parseInt(s, 0, nl, Integer.MIN_VALUE);
		if (n == Integer.MIN_VALUE)
		    return null;
		else
		    f = (float)n;
	    } else {
		try {
		    // With a dot, Float.parseFloat reads the number part, e.g. "1.5em" gives 1.5. A
		    // malformed number returns null.
		    f = Float.parseFloat(s.substring(0, nl));
		} catch (NumberFormatException e) {
		    return null;
		}
	    }
	    return new V2CSSDistance(bNegative ? -f : f, nUnit);
	} else if (bNegative)
	    return null;
	else if (bFontSize) {
	    // Only reached for non-numeric input without a minus. An unknown keyword falls through to
	    // the name and auto checks.
	    int i = -1;
	    if (s.equals("xx-small")) i = FS_XXSMALL;
	    else if (s.equals("x-small")) i = FS_XSMALL;
	    else if (s.equals("small")) i = FS_SMALL;
	    else if (s.equals("medium")) i = FS_MEDIUM;
	    else if (s.equals("large")) i = FS_LARGE;
	    else if (s.equals("x-large")) i = FS_XLARGE;
	    else if (s.equals("xx-large")) i = FS_XXLARGE;
	    else if (s.equals("smaller")) i = FS_SMALLER;
	    else if (s.equals("larger")) i = FS_LARGER;
	    if (i >= 0)
		return new V2CSSDistance(0, UNIT_FONTSIZE, i);
	}
	// Position names become percentages with a direction: "right" gives 100%, stored as 1.0 with
	// DIR_H. "center" gives 0.5 with DIR_ANY.
	if (bName) {
	    if (s.equals("left"))
		return new V2CSSDistance(0, UNIT_PERCENT, DIR_H);
	    else if (s.equals("top"))
		return new V2CSSDistance(0, UNIT_PERCENT, DIR_V);
	    else if (s.equals("right"))
		return new V2CSSDistance(100, UNIT_PERCENT, DIR_H);
	    else if (s.equals("bottom"))
		return new V2CSSDistance(100, UNIT_PERCENT, DIR_V);
	    else if (s.equals("center"))
		return new V2CSSDistance(50);
	}
	if (bAuto && s.equals("auto"))
	    return new V2CSSDistance(0, UNIT_AUTO);

	return null;
    }

    public V2CSSDistance(float n) {
	this(n, UNIT_PERCENT, DIR_ANY);
    }

    public V2CSSDistance(float n, int u) {
	this(n, u, DIR_ANY);
    }

    public V2CSSDistance(float n, int u, int d) {
	// Callers pass percent numbers, and the value is scaled here, so 50 becomes 0.5.
	if (u == UNIT_PERCENT) n /= 100;
	fValue = n;
	nUnit = u;
	nDirection = d;
    }

    float getValue() {
	return fValue;
    }

    boolean isNegative() {
	return fValue < 0;
    }

    int getUnit() {
	return nUnit;
    }

    boolean isPercent() {
	return nUnit == UNIT_PERCENT;
    }

    boolean isFontKeyword() {
	return nUnit == UNIT_FONTSIZE;
    }

    /**
     * Returns nDirection, which holds the FS_ index when the value is a font-size keyword.
     */
    int getFontSize() {
	return nDirection;
    }

    int getDirection() {
	return nDirection;
    }
}
