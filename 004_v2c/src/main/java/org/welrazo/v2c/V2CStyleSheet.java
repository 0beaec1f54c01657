package org.welrazo.v2c;

import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules of the STYLE part of a style file ("selector, selector { name: value; ... }") and the
 * pixel values of their lengths. A selector is a tag, a class (.name) or both (TAG.name.name2);
 * later rules override earlier ones.
 */
public class V2CStyleSheet {

	private static final Pattern pComment = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
	private static final Pattern pURL =
		Pattern.compile("url\\(\\s*(?:\"([^\"]*)\"|'([^']*)'|([^)\\s]*))\\s*\\)");

	// border-style keywords; only 4 (solid) is drawn
	private static final String[] slBorderStyles =
		{ "none", "hidden", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset" };

	/** Auto margin as V2CResRect.setBox takes it. */
	static final int MARGIN_AUTO = -2147483647;

	final V2CThreadStyle vStyle;
	final ArrayList alSelectors = new ArrayList();
	final ArrayList alDeclarations = new ArrayList();

	/** Fonts that em and ex refer to: the element's, the root's and the parent's. */
	V2CSSFont[] flFont, flRootFont, flParentFont;

	V2CStyleSheet(V2CThreadStyle vStyle) {
		this.vStyle = vStyle;
	}

	/** A rule without '{' or an empty declaration is skipped. */
	void addRules(String sText) {
		String s = pComment.matcher(sText).replaceAll(" ");
		int nPos = 0;
		for (int nEnd; (nEnd = s.indexOf('}', nPos)) >= 0; nPos = nEnd + 1) {
			String sRule = s.substring(nPos, nEnd);
			int i = sRule.indexOf('{');
			if (i < 0) continue;
			LinkedHashMap hm = new LinkedHashMap();
			String[] sl = sRule.substring(i + 1).split(";");
			for (int j = 0; j < sl.length; j++) {
				int k = sl[j].indexOf(':');
				if (k <= 0) continue;
				String sName = sl[j].substring(0, k).trim().toLowerCase();
				String sValue = sl[j].substring(k + 1).trim();
				if (sName.length() > 0 && sValue.length() > 0) hm.put(sName, sValue);
			}
			String[] slSel = sRule.substring(0, i).split(",");
			for (int j = 0; j < slSel.length; j++) {
				String sSel = slSel[j].trim();
				if (sSel.length() == 0) continue;
				String[] slPart = sSel.split("\\.", -1);
				slPart[0] = slPart[0].toUpperCase();
				alSelectors.add(slPart);
				alDeclarations.add(hm);
			}
		}
	}

	/**
	 * The merged declarations of every rule whose selector fits the tag and classes. A shorthand
	 * (margin, padding, border) drops the longhands declared before it.
	 */
	HashMap getDeclarations(String sTag, String[] slClass) {
		HashMap hmResult = new HashMap();
		int n = alSelectors.size();
		for (int i = 0; i < n; i++) {
			String[] slPart = (String[])alSelectors.get(i);
			if (!matches(slPart, sTag, slClass)) continue;
			HashMap hm = (HashMap)alDeclarations.get(i);
			for (Iterator it = hm.keySet().iterator(); it.hasNext();) {
				String sName = (String)it.next();
				if (sName.equals("margin") || sName.equals("padding") || sName.equals("border")) {
					for (Iterator it2 = hmResult.keySet().iterator(); it2.hasNext();)
						if (((String)it2.next()).startsWith(sName + "-")) it2.remove();
				}
				hmResult.put(sName, hm.get(sName));
			}
		}
		return hmResult;
	}

	private static boolean matches(String[] slPart, String sTag, String[] slClass) {
		String sSelTag = slPart[0];
		if (sSelTag.length() > 0 && !sSelTag.equals("*") && !sSelTag.equals(sTag)) return false;
		// A bare "*" or tag has no class to test; ".a.b" needs both classes.
		for (int i = 1; i < slPart.length; i++) {
			boolean b = false;
			for (int j = 0; slClass != null && j < slClass.length; j++) {
				if (slPart[i].equals(slClass[j])) {
					b = true;
					break;
				}
			}
			if (!b) return false;
		}
		return true;
	}

	//// lengths

	float getValue(V2CSSDistance d) {
		return getValue(d, 0);
	}

	/**
	 * Pixels of a length, with 72 pixels to the inch as Java2D draws fonts. nBase chooses the font
	 * of em and ex: 0 the element's, 1 the root's, 2 the parent's (font-size is measured against
	 * it). Percent and unitless values are returned as they are.
	 */
	float getValue(V2CSSDistance d, int nBase) {
		float f = d.getValue();
		switch (d.getUnit()) {
		case V2CSSDistance.UNIT_EM:
			return f * getFontSize(nBase);
		case V2CSSDistance.UNIT_EX:
			return f * getFontSize(nBase) / 2;
		case V2CSSDistance.UNIT_CM:
			return f * 72 / 2.54f;
		case V2CSSDistance.UNIT_MM:
			return f * 72 / 25.4f;
		case V2CSSDistance.UNIT_IN:
			return f * 72;
		case V2CSSDistance.UNIT_PC:
			return f * 12;
		case V2CSSDistance.UNIT_ICONWIDTH:
		case V2CSSDistance.UNIT_ICONHEIGHT:
			return f * V2CAbstractThreadPanel.nSNSAvatarSize;
		case V2CSSDistance.UNIT_FONTSIZE:
		case V2CSSDistance.UNIT_AUTO:
			return 0;
		default: // px, pt, percent, none
			return f;
		}
	}

	private float getFontSize(int nBase) {
		V2CSSFont[] fl = (nBase == 2) ? flParentFont : (nBase == 1) ? flRootFont : flFont;
		V2CSSFont f = (fl != null) ? fl[0] : V2CSSFont.getDefaultFont();
		return f.getSize();
	}

	/** A length in pixels, or nDefault when s is not one. */
	int getLength(String s, int nDefault) {
		V2CSSDistance d = V2CSSDistance.parse(s, V2CSSDistance.MASK_NEGATIVE);
		return (d != null) ? Math.round(getValue(d)) : nDefault;
	}

	//// values

	/** Splits at whitespace, or at commas with bComma, but not inside parentheses or quotes. */
	static String[] split(String s, boolean bComma) {
		ArrayList al = new ArrayList();
		StringBuffer sb = new StringBuffer();
		int nDepth = 0;
		char cQuote = 0;
		for (int i = 0, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			if (cQuote != 0) {
				if (c == cQuote) cQuote = 0;
			} else if (c == '"' || c == '\'') {
				cQuote = c;
			} else if (c == '(') {
				nDepth++;
			} else if (c == ')') {
				nDepth--;
			} else if (nDepth <= 0 && (bComma ? c == ',' : Character.isWhitespace(c))) {
				String t = sb.toString().trim();
				if (t.length() > 0 || bComma) al.add(t);
				sb.setLength(0);
				continue;
			}
			sb.append(c);
		}
		String t = sb.toString().trim();
		if (t.length() > 0 || (bComma && al.size() > 0)) al.add(t);
		return (String[])al.toArray(new String[al.size()]);
	}

	private static String stripImportant(String s) {
		int i = s.indexOf("!important");
		return (i >= 0) ? s.substring(0, i).trim() : s;
	}

	/**
	 * CSS gives 1 to 4 values as top, right, bottom, left; the result is in the order of
	 * V2CResRect.SIDE_*: top, left, bottom, right.
	 */
	static String[] expandSides(String[] sl) {
		if (sl.length == 0) return null;
		String t = sl[0];
		String r = sl.length > 1 ? sl[1] : t;
		String b = sl.length > 2 ? sl[2] : t;
		String l = sl.length > 3 ? sl[3] : r;
		return new String[] { t, l, b, r };
	}

	V2CSSColor getColor(HashMap hm, String sName) {
		String s = (String)hm.get(sName);
		return (s != null) ? V2CSSColor.parseColor(s) : null;
	}

	/**
	 * The fonts of an element: family, size and weight over those of the parent. Without any of
	 * them the parent's fonts are kept.
	 */
	V2CSSFont[] createFonts(HashMap hm, V2CSSFont[] flParent) {
		String sFamily = (String)hm.get("font-family");
		String sSize = (String)hm.get("font-size");
		String sWeight = (String)hm.get("font-weight");
		if (sFamily == null && sSize == null && sWeight == null) return flParent;
		String[] slFamily = null;
		if (sFamily != null) {
			slFamily = split(sFamily, true);
			for (int i = 0; i < slFamily.length; i++) {
				String s = slFamily[i];
				if (s.length() >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\''))
					s = s.substring(1, s.length() - 1);
				slFamily[i] = s;
			}
		}
		V2CSSDistance dSize = (sSize != null)
			? V2CSSDistance.parse(stripImportant(sSize), V2CSSDistance.MASK_FONTSIZE | V2CSSDistance.MASK_PERCENT)
			: null;
		V2CSSFontWeight fw = (sWeight != null) ? parseFontWeight(sWeight) : null;
		flParentFont = flParent;
		return V2CSSFont.createSSFont(slFamily, dSize, fw, flParent[0], V2CSSFont.getDefaultFont(), this);
	}

	/** bold, normal or 100 to 900; "!important" marks it. An unknown value gives null. */
	static V2CSSFontWeight parseFontWeight(String s) {
		String t = stripImportant(s);
		Float f;
		if (t.equals("bold") || t.equals("bolder")) f = TextAttribute.WEIGHT_BOLD;
		else if (t.equals("normal") || t.equals("lighter")) f = TextAttribute.WEIGHT_REGULAR;
		else {
			int n;
			try {
				n = Integer.parseInt(t);
			} catch (NumberFormatException e) {
				return null;
			}
			f = (n <= 300) ? TextAttribute.WEIGHT_LIGHT
			    : (n <= 400) ? TextAttribute.WEIGHT_REGULAR
			    : (n <= 500) ? TextAttribute.WEIGHT_MEDIUM
			    : (n <= 600) ? TextAttribute.WEIGHT_SEMIBOLD : TextAttribute.WEIGHT_BOLD;
		}
		V2CSSFontWeight fw = new V2CSSFontWeight(f);
		if (t.length() < s.length()) fw.setImportant();
		return fw;
	}

	//// boxes

	/**
	 * Sets box, background, border and text properties of r. flFont must hold the element's
	 * fonts, and scColor is its text color (the default border color).
	 */
	void setRectProperties(V2CResRect r, HashMap hm, V2CSSColor scColor) {
		setBox(r, hm);
		setBackground(r, hm);
		setBorder(r, hm, scColor);
		String s = (String)hm.get("line-height");
		Float fLineHeight = null;
		if (s != null) {
			if (s.equals("normal")) {
				fLineHeight = 0f;
			} else {
				V2CSSDistance d = V2CSSDistance.parse(s, V2CSSDistance.MASK_PERCENT | V2CSSDistance.MASK_NOUNIT);
				if (d != null) fLineHeight = d.getValue();
			}
		}
		int nAlign = -1;
		s = (String)hm.get("text-align");
		if (s != null) {
			nAlign = s.equals("center") ? 1 : s.equals("right") ? 2 : 0;
		}
		V2CSSTextShadow ts = null;
		s = (String)hm.get("text-shadow");
		if (s != null) {
			ts = V2CSSTextShadow.parse(s);
			// The offsets are taken in this element's font.
			if (ts != null) ts = ts.duplicate(this);
		}
		// Without any of them the box inherits all three.
		if (fLineHeight != null || nAlign >= 0 || ts != null) r.setTextProperties(fLineHeight, nAlign, ts);
	}

	private void setBox(V2CResRect r, HashMap hm) {
		int[] nlMargin = getSides(hm, "margin", true);
		int[] nlPadding = getSides(hm, "padding", false);
		int nWidth = 0;
		String s = (String)hm.get("width");
		if (s != null) {
			V2CSSDistance d = V2CSSDistance.parse(s, V2CSSDistance.MASK_PERCENT | V2CSSDistance.MASK_AUTO);
			if (d != null) {
				// A percent width is kept negative in hundredths of a percent: 50% gives -5000.
				if (d.isPercent()) nWidth = -Math.max(Math.round(d.getValue() * 10000), 1);
				else nWidth = Math.max(Math.round(getValue(d)), 0);
			}
		}
		int nMinWidth = getLength((String)hm.get("min-width"), 0);
		int nMaxWidth = getLength((String)hm.get("max-width"), 0);
		int nMinHeight = 0;
		boolean bFill = false;
		s = (String)hm.get("min-height");
		if (s != null) {
			// 100% fills the height the parent box has.
			if (s.equals("100%")) bFill = true;
			else nMinHeight = getLength(s, 0);
		}
		Float fOpacity = null;
		s = (String)hm.get("opacity");
		if (s != null) {
			try {
				fOpacity = Math.max(0f, Math.min(Float.parseFloat(s), 1f));
			} catch (NumberFormatException e) {}
		}
		s = (String)hm.get("box-shadow");
		V2CSSBoxShadow bs = (s != null && !s.equals("none")) ? V2CSSBoxShadow.parse(s) : null;
		r.setBox(nlMargin, nlPadding, nWidth, nMinWidth, nMaxWidth, nMinHeight, bFill, fOpacity, bs);
	}

	/** margin or padding with its -top ... -left forms; null when none is given. */
	private int[] getSides(HashMap hm, String sName, boolean bAuto) {
		String[] slSide = { "-top", "-left", "-bottom", "-right" };
		String s = (String)hm.get(sName);
		String[] sl = (s != null) ? expandSides(split(s, false)) : new String[4];
		boolean b = (s != null);
		for (int i = 0; i < 4; i++) {
			String t = (String)hm.get(sName + slSide[i]);
			if (t != null) {
				sl[i] = t;
				b = true;
			}
		}
		if (!b) return null;
		int[] nl = new int[4];
		for (int i = 0; i < 4; i++) {
			if (sl[i] == null) continue;
			// Only the left and right margins can be auto.
			if (bAuto && (i & 1) != 0 && sl[i].equals("auto")) nl[i] = MARGIN_AUTO;
			else nl[i] = getLength(sl[i], 0);
		}
		return nl;
	}

	private void setBackground(V2CResRect r, HashMap hm) {
		V2CSSColor scBG = getColor(hm, "background-color");
		V2CSSColorGradation cg = null;
		String s = (String)hm.get("background-gradation");
		if (s != null) {
			cg = V2CSSColorGradation.parse(s);
			if (cg != null) cg.calcFixedDistance(this);
		}
		V2CVariableImage[] vil = null;
		s = (String)hm.get("background-image");
		if (s != null) {
			String[] sl = split(s, true);
			vil = new V2CVariableImage[sl.length];
			for (int i = 0; i < sl.length; i++) {
				Matcher m = pURL.matcher(sl[i]);
				if (!m.find()) continue;
				String sFile = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
				vil[i] = V2CVariableImage.readImage(vStyle, sFile);
			}
		}
		V2CSSDistance[][] ll = null;
		s = (String)hm.get("background-position");
		if (s != null) {
			String[] sl = split(s, true);
			ll = new V2CSSDistance[sl.length][];
			for (int i = 0; i < sl.length; i++) ll[i] = parsePosition(sl[i]);
		}
		int[] ilRepeat = null;
		s = (String)hm.get("background-repeat");
		if (s != null) {
			String[] sl = split(s, true);
			ilRepeat = new int[sl.length];
			// bit 1 repeats along x, bit 2 along y
			for (int i = 0; i < sl.length; i++) {
				String t = sl[i];
				ilRepeat[i] = t.equals("repeat-x") ? 1 : t.equals("repeat-y") ? 2 : t.equals("no-repeat") ? 0 : 3;
			}
		}
		int[] ilAttachment = null;
		s = (String)hm.get("background-attachment");
		if (s != null) {
			String[] sl = split(s, true);
			ilAttachment = new int[sl.length];
			for (int i = 0; i < sl.length; i++) {
				if (sl[i].equals("fixed")) {
					ilAttachment[i] = 3;
					vStyle.bFixedElement = true;
				}
			}
		}
		boolean[] blOverflow = null;
		s = (String)hm.get("background-overflow");
		if (s != null) {
			String[] sl = split(s, true);
			blOverflow = new boolean[sl.length];
			for (int i = 0; i < sl.length; i++) blOverflow[i] = sl[i].equals("visible");
		}
		if (scBG == null && cg == null && vil == null) return;
		r.setBackground(scBG, cg, vil, ll, ilRepeat, ilAttachment, blOverflow, false, this);
	}

	/** "x y" of names, percents or lengths; one value centers the other axis. */
	private static V2CSSDistance[] parsePosition(String s) {
		String[] sl = split(s, false);
		int nFlags = V2CSSDistance.MASK_NAME | V2CSSDistance.MASK_PERCENT | V2CSSDistance.MASK_NEGATIVE;
		V2CSSDistance dx = sl.length > 0 ? V2CSSDistance.parse(sl[0], nFlags) : null;
		V2CSSDistance dy = sl.length > 1 ? V2CSSDistance.parse(sl[1], nFlags) : new V2CSSDistance(50);
		// "top left" names the y axis first.
		if (dx != null && (dx.getDirection() == V2CSSDistance.DIR_V
		                   || dy != null && dy.getDirection() == V2CSSDistance.DIR_H)) {
			V2CSSDistance d = dx;
			dx = dy;
			dy = d;
		}
		return new V2CSSDistance[] { dx, dy };
	}

	private void setBorder(V2CResRect r, HashMap hm, V2CSSColor scColor) {
		String[] slSide = { "-top", "-left", "-bottom", "-right" };
		int[] nlWidth = { 1, 1, 1, 1 };
		int[] nlStyle = new int[4];
		V2CSSColor[] scl = { scColor, scColor, scColor, scColor };
		boolean bBorder = false;
		String s = (String)hm.get("border");
		if (s != null) bBorder |= setBorderSide(split(s, false), -1, nlWidth, nlStyle, scl);
		for (int i = 0; i < 4; i++) {
			s = (String)hm.get("border" + slSide[i]);
			if (s != null) bBorder |= setBorderSide(split(s, false), i, nlWidth, nlStyle, scl);
		}
		s = (String)hm.get("border-width");
		if (s != null) {
			String[] sl = expandSides(split(s, false));
			for (int i = 0; sl != null && i < 4; i++) nlWidth[i] = Math.max(getLength(sl[i], 1), 0);
		}
		s = (String)hm.get("border-style");
		if (s != null) {
			String[] sl = expandSides(split(s, false));
			for (int i = 0; sl != null && i < 4; i++) nlStyle[i] = getBorderStyle(sl[i]);
			bBorder = true;
		}
		s = (String)hm.get("border-color");
		if (s != null) {
			String[] sl = expandSides(split(s, false));
			for (int i = 0; sl != null && i < 4; i++) {
				V2CSSColor sc = V2CSSColor.parseColor(sl[i]);
				if (sc != null) scl[i] = sc;
			}
		}
		int[] nlRadius = null;
		s = (String)hm.get("border-radius");
		if (s != null) {
			// The first value rounds the top corners, the second the bottom ones.
			String[] sl = split(s, false);
			if (sl.length > 0) {
				int n = Math.max(getLength(sl[0], 0), 0);
				nlRadius = new int[] { n, sl.length > 1 ? Math.max(getLength(sl[1], 0), 0) : n };
			}
		}
		if (!bBorder && nlRadius == null) return;
		if (bBorder) r.setBorder(nlWidth, nlStyle, scl, nlRadius, null);
		else r.setBorder(null, null, null, nlRadius, null);
	}

	/** "1px solid red" in any order, for one side or all (-1). */
	private boolean setBorderSide(String[] sl, int iSide, int[] nlWidth, int[] nlStyle, V2CSSColor[] scl) {
		boolean b = false;
		for (int j = 0; j < sl.length; j++) {
			String t = sl[j];
			int nStyle = getBorderStyle(t);
			int nWidth = getLength(t, -1);
			V2CSSColor sc = (nStyle < 0 && nWidth < 0) ? V2CSSColor.parseColor(t) : null;
			for (int i = 0; i < 4; i++) {
				if (iSide >= 0 && i != iSide) continue;
				if (nStyle >= 0) nlStyle[i] = nStyle;
				else if (nWidth >= 0) nlWidth[i] = nWidth;
				else if (sc != null) scl[i] = sc;
			}
			b |= nStyle >= 0;
		}
		return b;
	}

	private static int getBorderStyle(String s) {
		for (int i = 0; i < slBorderStyles.length; i++)
			if (slBorderStyles[i].equals(s)) return i;
		return -1;
	}
}
