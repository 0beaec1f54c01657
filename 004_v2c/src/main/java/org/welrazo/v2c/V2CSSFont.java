/*
 * Builds and caches sized, weighted fonts for CSS-styled thread rendering. getBaseFontFromFamily
 * resolves family names, mapping CSS generic names to Java logical fonts, and caches them in
 * hmBaseFontMap. createSSFont turns a CSS size and weight into a pixel size and returns one shared
 * V2CSSFont per face, size and weight from hmSSFontMap. The default and alternate fonts are built
 * lazily and reset by defaultFontChanged and altFontChanged. calcFontMetrics must run against a
 * Graphics2D before the ascent, descent and line height are set.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class V2CSSFont extends V2CFont {

    static final String sDefaultFontSizeKey = "ThreadView.DefaultFontSize";

    static HashMap hmBaseFontMap = new HashMap();
    static HashMap hmSSFontMap = new HashMap();

    static boolean bDefaultFontChecked;
    static V2CSSFont ssDefaultFont;
    static boolean bAltFontChecked;
    /**
     * getAltFont returns this array itself. Its single slot stays null until the alternate font is
     * built, or when no base font is found.
     */
    static final V2CSSFont[] flAltFont = { null };

    /**
     * Read from user properties, with 16 when unset.
     */
    static int nDefaultFontSize
	= V2CApp.getUserProperty().getInt(sDefaultFontSizeKey, 16);

    static int getDefaultSize() {
	return nDefaultFontSize;
    }

    static void setDefaultSize(int i) {
	nDefaultFontSize = i;
	V2CApp.getUserProperty().putInt(sDefaultFontSizeKey, i);
    }

    static void defaultFontChanged() {
	ssDefaultFont = null;
	bDefaultFontChecked = false;
	// The alternate font takes its size from the default font unless the alternate size is fixed,
	// so it is reset too.
	if (!V2CThreadStyle.isAltSizeFixed()) altFontChanged();
    }

    static V2CSSFont getDefaultFont() {
	return getDefaultFont(null);
    }

    static V2CSSFont getDefaultFont(Graphics2D g) {
	// The flag makes the build run once until defaultFontChanged clears it. Metrics are computed
	// only when a Graphics2D is supplied.
	if (!bDefaultFontChecked) {
	    bDefaultFontChecked = true;
	    V2CBaseFont bf = V2CBaseFont.getBaseFont("ThreadDefault");
	    if (bf == null) bf = V2CBaseFont.getBaseFont("Default");
	    V2CSSFont ssf = createSSFont(bf, nDefaultFontSize);
	    if (g != null) ssf.calcFontMetrics(g, false);
	    ssDefaultFont = ssf;
	}
	return ssDefaultFont;
    }

    static void altFontChanged() {
	flAltFont[0] = null;
	bAltFontChecked = false;
	V2CThreadPanel.altFontChanged();
    }

    static V2CSSFont[] getAltFont(Graphics2D g) {
	if (!bAltFontChecked) {
	    bAltFontChecked = true;
	    V2CBaseFont bf = V2CBaseFont.getBaseFont("ThreadAlt");
	    if (bf == null) bf = V2CBaseFont.getBaseFont("ThreadDefault");
	    if (bf != null) {
		int i = V2CThreadStyle.getAltFontSize();
		// A non-positive configured alternate size falls back to the default font's size, or to
		// 16.
		if (i <= 0) {
		    V2CSSFont f = getDefaultFont();
		    i = (f != null) ? (int)f.getSize() : 16;
		}
		V2CSSFont ssf = createSSFont(bf, i);
		ssf.calcFontMetrics(g, false);
		flAltFont[0] = ssf;
	    }
	}
	return flAltFont;
    }

    static boolean calcAllFontMetrics(Graphics2D g, boolean bForce) {
	boolean bAllCalculated = true;
	HashMap hm = hmSSFontMap;
	if (hm.size() > 0) {
	    // Font values are copied while holding the map lock, and metrics are computed outside it.
	    // The result is false if any font needed estimated metrics.
	    ArrayList v = new ArrayList();
	    synchronized (hm) {
		Iterator it = hm.keySet().iterator();
		while (it.hasNext()) v.add(hm.get(it.next()));
	    }
	    int n = v.size() - 1;
	    for (int i = n; i >= 0; --i)
		if (!((V2CSSFont)v.get(i)).calcFontMetrics(g, bForce))
		    bAllCalculated = false;
	}
	return bAllCalculated;
    }

    static V2CBaseFont getBaseFontFromFamily(String sFamily) {
	if (sFamily == null || sFamily.length() == 0) return null;
	String sRealFace = null;
	// CSS generic families map to Java logical font names. fantasy and cursive return null.
	if (sFamily.equals("sans-serif")) sFamily = "SansSerif";
	else if (sFamily.equals("serif")) sFamily = "Serif";
	else if (sFamily.equals("monospace")) sFamily = "Monospaced";
	else if (sFamily.equals("fantasy") || sFamily.equals("cursive"))
	    return null;

	// Each map value is a V2CBaseFont for a resolved name, a String face name that redirects to
	// another entry, or "" for a family already found missing.
	HashMap hm = hmBaseFontMap;
	Object obj = hm.get(sFamily);
	V2CBaseFont bf;
	if (obj instanceof V2CBaseFont) {
	    bf = (V2CBaseFont)obj;
	    return bf;
	}
	if (obj instanceof String) {
	    sRealFace = (String)obj;
	    if (sRealFace.length() == 0) return null;
	    obj = hm.get(sRealFace);
	    if (obj instanceof V2CBaseFont) return (V2CBaseFont)obj;
	}
	bf = new V2CBaseFont(new Font(sFamily, Font.PLAIN, 1));
	String sFaceName = bf.getFaceName();
	// A requested non-Dialog family that resolves to Dialog is treated as unavailable and cached
	// as "".
	if (!sFamily.equalsIgnoreCase("Dialog")
	    && bf.getFamily().equalsIgnoreCase("Dialog")) {
	    hm.put(sFamily, "");
	    return null;
	}
	// When the face name differs from the family, the family entry points to the face name and the
	// face name holds the font, so aliases share one V2CBaseFont.
	if (sFaceName.equals(sFamily))
	    hm.put(sFamily, bf);
	else {
	    hm.put(sFamily, sFaceName);
	    hm.put(sFaceName, bf);
	}
	return bf;
    }

    static V2CSSFont[] createSSFont
	(String[] family, V2CSSDistance size, V2CSSFontWeight weight,
	 V2CFont fBase, V2CFont fPrevBase, V2CStyleSheet ssh) {

	int nRealSize;
	if (size != null) {
	    float f;
	    // Keywords scale a base size: the absolute ones use fPrevBase, while smaller and larger
	    // use fBase. With fPrevBase at 16, "large" gives 19.2, which rounds to 19.
	    if (size.isFontKeyword()) {
		int k = size.getFontSize();
		switch (k) {
		case V2CSSDistance.FS_XXSMALL: f = 3 / 5.0f; break;
		case V2CSSDistance.FS_XSMALL: f = 3 / 4.0f; break;
		case V2CSSDistance.FS_SMALL: f = 0.888f; break;
		case V2CSSDistance.FS_MEDIUM: f = 1.0f; break;
		case V2CSSDistance.FS_LARGE: f = 6 / 5.0f; break;
		case V2CSSDistance.FS_XLARGE: f = 3 / 2.0f; break;
		case V2CSSDistance.FS_XXLARGE: f = 2.0f; break;
		case V2CSSDistance.FS_SMALLER: f = 5 / 6.0f; break;
		case V2CSSDistance.FS_LARGER: f = 6 / 5.0f; break;
		default: f = 1.0f;
		}
		f *= (k != V2CSSDistance.FS_SMALLER && k != V2CSSDistance.FS_LARGER
		      ? fPrevBase : fBase).getSize();
	    } else if (size.isPercent())
		f = size.getValue() * fBase.getSize();
	    else
		f = ssh.getValue(size, 2);
	    nRealSize = Math.round(f);
	} else
	    nRealSize = Math.round(fBase.getSize());

	// A missing weight is inherited from fBase if it is a V2CSSFont, else from fPrevBase, else it
	// is regular.
	if (weight == null) {
	    Float f;
	    if (fBase instanceof V2CSSFont)
		f = ((V2CSSFont)fBase).fWeight;
	    else if (fPrevBase instanceof V2CSSFont)
		f = ((V2CSSFont)fPrevBase).fWeight;
	    else
		f = TextAttribute.WEIGHT_REGULAR;
	    weight = new V2CSSFontWeight(f);
	}

	ArrayList v = new ArrayList();
	if (family != null)
	    for (int i = 0; i < family.length; ++i) {
		V2CBaseFont bf = getBaseFontFromFamily(family[i]);
		if (bf != null) v.add(bf);
	    }
	// With no resolvable family, the base font of fBase is used.
	if (v.size() == 0)
	    v.add(fBase.getBaseFont());

	// The default thread font's base is appended as the last fallback unless it is already listed,
	// compared by identity.
	V2CBaseFont bfDefault = getDefaultFont().getBaseFont();
	boolean b = false;
	for (int i = v.size() - 1; i >= 0; --i)
	    if (v.get(i) == bfDefault) { b = true; break; }
	if (!b) v.add(bfDefault);

	int n = v.size();
	// Each base font is replaced by its cached V2CSSFont at the resolved size and weight, keeping
	// the preference order.
	for (int i = 0; i < n; ++i)
	    v.set(i, createSSFont((V2CBaseFont)v.get(i), nRealSize, weight));
	return (V2CSSFont[])v.toArray(new V2CSSFont[n]);
    }

    private static class SSFontKey {
	final String sFamilyName;
	final int nSize;
	final int nWeight;
	final int nHashCode;

	SSFontKey(String sFamily, int nSize, V2CSSFontWeight weight) {
	    this.sFamilyName = sFamily;
	    this.nSize = nSize;
	    // The weight is scaled by 100 and shifted left, and the low bit carries the important
	    // flag. For example, weight 2.0 marked important gives 200<<1|1 = 401.
	    int i = ((int)(weight.getWeight() * 100)) << 1;
	    if (weight.isImportant()) i |= 1;
	    nWeight = i;
	    nHashCode = sFamily.hashCode() ^ (nSize << 8 | nWeight);
	}

	public int hashCode() {
	    return nHashCode;
	}

	public boolean equals(Object o) {
	    if (this == o) return true;
	    if (!(o instanceof SSFontKey)) return false;
	    SSFontKey k = (SSFontKey)o;
	    return (sFamilyName.equals(k.sFamilyName)
		    && nSize == k.nSize && nWeight == k.nWeight);
	}
    }

    static V2CSSFont createSSFont(V2CBaseFont base, int size){
	return createSSFont(base, size, new V2CSSFontWeight(TextAttribute.WEIGHT_REGULAR));
    }

    static V2CSSFont createSSFont
	(V2CBaseFont base, int size, V2CSSFontWeight weight) {
	String sFamily = base.getFaceName();
	SSFontKey key = new SSFontKey(sFamily, size, weight);
	V2CSSFont ssf;
	HashMap hm = hmSSFontMap;
	// Keyed by face name, size and packed weight, so equal requests share one instance.
	synchronized (hm) {
	    ssf = (V2CSSFont)hm.get(key);
	}
	if (ssf != null) return ssf;
	ssf = new V2CSSFont(base, size, weight);
	hm.put(key, ssf);
	return ssf;
    }

    private V2CSSFont(V2CBaseFont base, int size) {
	this(base, size, new V2CSSFontWeight(TextAttribute.WEIGHT_REGULAR));
    }

    private V2CSSFont(V2CBaseFont base, int size,
		      V2CSSFontWeight weight) {
	bTemporary = true;
	fWeight = weight.getWeight();
	bWeightImportant = weight.isImportant();
	if (fWeight == TextAttribute.WEIGHT_BOLD)
	    setStyle(Font.BOLD);
	setBaseFont(base);
	setSize(size);
	createWidthCache();
    }

    boolean isWeightImportant() {
	return bWeightImportant;
    }

    /**
     * For n>0, n is a fraction of the height in 1/256 units: n=64 with height 20 gives 5.
     * Integer.MIN_VALUE gives the font's own leading. Any other non-positive n gives -n pixels.
     */
    int getLeading(int n) {
	if (n > 0) {
	    return nHeight * n >> 8;
	} else if (n == Integer.MIN_VALUE)
	    return nLeading;
	else {
	    return -n;
	}
    }

    Rectangle2D getNewLineRect(int x, int y) {
	return new Rectangle2D.Float(x, y - nAscent, nSPWidth, nHeight);
    }

    boolean calcFontMetrics(Graphics2D g, boolean bForce) {
	// Already computed (nLineHeight > 0) unless forced.
	if (!bForce && nLineHeight > 0) return true;
	g.setFont(getAwtFont());
	FontMetrics fm = g.getFontMetrics();
	nAscent = fm.getAscent();
	nDescent = fm.getDescent();
	nLeading = fm.getLeading();

	boolean bResult = true;
	// An ascent of 1 or less is treated as unusable, so metrics are estimated from the size and
	// false is returned. Size 20 gives ascent 20, descent 4 and leading 4.
	if (nAscent <= 1) {
	    bResult = false;
	    nAscent = (int)getSize();
	    nLeading = nDescent = (int)(nAscent / 5f);
	}
	// The leading is at least 14% of the ascent, and at least 1: ascent 20 gives 2.
	if (nLeading < 1) nLeading = Math.max((int)(nAscent * 0.14f), 1);
	// Underline descent halves descents of 3 or more, rounding up: 5 gives 3.
	nULDescent = (nDescent >= 3) ? (nDescent + 1) / 2 : nDescent;
	nHeight = nAscent + nDescent;
	nLineHeight = nHeight + nLeading;
	// Half the text height, used as the width of the rectangle from getNewLineRect.
	nSPWidth = nHeight / 2;
	return bResult;
    }

    int getAscent() {
	return nAscent;
    }

    int getDescent() {
	return nDescent;
    }

    int getLineHeight() {
	return nLineHeight;
    }

    Float fWeight; //TextAttribute.WEIGHT_BOLD or else: SemiBold etc.
    boolean bWeightImportant;
    int nULDescent;
}
