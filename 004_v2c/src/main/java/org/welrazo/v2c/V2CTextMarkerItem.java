/*
 * Holds one marked text range, running from a start position (response number and character
 * offset) to an end position, together with either a named highlight style or an anonymous one, a
 * comment and a time value. An item is built from a settings panel or read back from a packed
 * property value, and getSaveValue writes the same keys the packed-value constructor reads.
 * checkRange lets a caller classify the item against a selection. getBeginIndex and getEndIndex
 * give the character span to paint inside one response.
 */
package org.welrazo.v2c;

public class V2CTextMarkerItem implements V2CHighlightItem {

	/**
	 * Return values of checkRange.
	 */
	final static int RANGE_OUTSIDE  = 0;
	final static int RANGE_OVERLAP  = 1;
	final static int RANGE_INCLUDED = 2;

	/**
	 * 一応Invalidate可能とする
	 */
	boolean bValid = true;

	/**
	 * The panel constructor puts the start at or before the end. The packed-value constructor
	 * keeps the stored order as is.
	 */
	int iResStart;
	int iResEnd;
	int iCharStart;
	int iCharEnd;

	/**
	 * When true, vAnonStyle is the active style; otherwise sStyleName and vStyle are.
	 */
	boolean bSimple;
	String sStyleName;
	V2CHighlightStyle vStyle;
	V2CAnonHighlightStyle vAnonStyle;
	String sComment;
	long ltTime;

	public V2CTextMarkerItem(int iResStart, int iCharStart, int iResEnd, int iCharEnd, long ltTime, V2CTextMarkerSP sp) {
		// 開始と終点の位置関係が逆の場合は入れ替える

		if (iResStart > iResEnd) {
			int tmp = iResStart;
			iResStart = iResEnd;
			iResEnd = tmp;

			tmp = iCharStart;
			iCharStart = iCharEnd;
			iCharEnd = tmp;
		} else if (iResStart == iResEnd && iCharStart > iCharEnd) {
			int tmp = iCharStart;
			iCharStart = iCharEnd;
			iCharEnd = tmp;
		}

		this.iResStart = iResStart;
		this.iCharStart = iCharStart;
		this.iResEnd = iResEnd;
		this.iCharEnd = iCharEnd;

		this.ltTime = ltTime;

		setHighlight(sp);

		sComment = sp.getComment();
	}

	public V2CTextMarkerItem(V2CPackedPropValue prop) {
		int aiRange[] = prop.getIntArray('R', 4);
		// With no 'R' entry the item stays invalid and its other fields stay unset, so
		// getSaveValue returns null for it.
		if (aiRange == null) {
			bValid = false;
			return;
		}
	
		iResStart  = aiRange[0];
		iCharStart = aiRange[1];
		iResEnd    = aiRange[2];
		iCharEnd   = aiRange[3];

		bSimple = prop.getBoolean('d');
		if (bSimple) {
			vAnonStyle = new V2CAnonHighlightStyle(prop);
		} else {
			sStyleName = prop.getString('N');
			vStyle = V2CHighlightStyle.get(sStyleName);
		}

		sComment = prop.getString('C');

		ltTime = prop.getLong('T');
	}

	void invalidate() {
		bValid = false;
	}

	boolean isValid() {
		return bValid;
	}

	void setHighlight(V2CTextMarkerSP sp) {
		// Turning off "use style" makes an anonymous style from the selection panel's current
		// settings.
		bSimple = !sp.getUseStyle();
		if (bSimple) {
			vAnonStyle = new V2CAnonHighlightStyle(sp.getHighlightSelectionPanel());
		} else {
			vStyle = sp.getHighlightStyle();

			if (vStyle == null) {
				// Falling back to the default style gives sStyleName a name to save.
				vStyle = V2CHighlightStyle.getDefault();
			}

			sStyleName = vStyle.getName();
		}

		sComment = sp.getComment();
	}

	V2CPackedPropValue getSaveValue() {
		if (!bValid) {
			return null;
		}

		V2CPackedPropValue prop;

		if (bSimple) {
			// The anonymous style's own saved properties form the base, and 'd' marks them so the
			// packed-value constructor rebuilds an anonymous style.
			prop = vAnonStyle.getSaveValue();

			prop.setBoolean('d', true);
		} else {
			prop = new V2CPackedPropValue();

			prop.setString('N', sStyleName);
		}

		prop.setIntArray('R', new int[] {iResStart, iCharStart, iResEnd, iCharEnd});

		// An empty comment and a time of zero or less are not written.
		if (sComment != null && sComment.length() > 0) {
			prop.setString('C', sComment);
		}

		if (ltTime > 0) {
			prop.setLong('T', ltTime);
		}

		return prop;
	}

	public V2CHighlightStyle getStyle() {
		return bSimple ? vAnonStyle : vStyle;
	}

	String getComment() {
		return sComment != null ? sComment : "";
	}

	long getTime() {
		return ltTime;
	}

	boolean rangeMatches(int iResStart, int iCharStart, int iResEnd, int iCharEnd) {
		return iResStart == this.iResStart && iCharStart == this.iCharStart
		    && iResEnd == this.iResEnd && iCharEnd == this.iCharEnd;
	}

	private int comparePosition(int iRes1, int iChar1, int iRes2, int iChar2) {
		// Orders positions by response first, then by character: (3,10) against (5,0) gives -2,
		// and (4,2) against (4,7) gives -5.
		return iRes1 == iRes2 ? iChar1 - iChar2 : iRes1 - iRes2;
	}

	/*
	 * 次に示す2範囲の位置関係を判定する。
	 *
	 *     この範囲 : iResStart, iCharStart, iResEnd, iCharEnd
	 *     指定範囲 : iStartRes, iStartChar, iEndRes, iEndChar
	 *
	 *     範囲外：範囲外の場合。
	 *     範囲全体：指定範囲全体に範囲が含まれる場合。
	 *     範囲一部：範囲の一部が指定範囲に含まれる場合。
	 */
	int checkRange(int iStartRes, int iStartChar, int iEndRes, int iEndChar) {
		// Ranges that only touch at an endpoint count as outside. For this item (2,0)-(2,5), the
		// range (2,5)-(3,0) starts exactly at its end, so the result is RANGE_OUTSIDE.
		if (comparePosition(iEndRes, iEndChar, iResStart, iCharStart) <= 0
		 || comparePosition(iStartRes, iStartChar, iResEnd, iCharEnd) >= 0) {
			return RANGE_OUTSIDE;
		}

		// RANGE_INCLUDED means the given range covers this whole item. Any other intersection is
		// RANGE_OVERLAP.
		if (comparePosition(iStartRes, iStartChar, iResStart, iCharStart) <= 0
		 && comparePosition(iEndRes, iEndChar, iResEnd, iCharEnd) >= 0) {
			return RANGE_INCLUDED;
		}

		return RANGE_OVERLAP;
	}

	boolean matchRange(V2CTextMarkerItem item) {
		return item.iResStart == iResStart && item.iCharStart == iCharStart
		    && item.iResEnd == iResEnd && item.iCharEnd == iCharEnd;
	}

	boolean includesResNum(int iResNum) {
		return iResNum >= iResStart && iResNum <= iResEnd;
	}

	int getBeginIndex(int iResNum) {
		// For item (2,4)-(4,7), response 2 paints from 4, response 3 from 0 to the caller's
		// default end, and response 4 from 0 to 7.
		return iResNum != iResStart ? 0 : iCharStart;
	}

	int getEndIndex(int iResNum, int iDefaultEndIndex) {
		return iResNum != iResEnd ? iDefaultEndIndex : iCharEnd;
	}

	void copyFrom(V2CTextMarkerItem src) {
		// Style objects are shared by reference with src, not duplicated.
		bValid     = src.bValid;
		iResStart  = src.iResStart;
		iResEnd    = src.iResEnd;
		iCharStart = src.iCharStart;
		iCharEnd   = src.iCharEnd;
		bSimple    = src.bSimple;
		sStyleName = src.sStyleName;
		vStyle     = src.vStyle;
		vAnonStyle = src.vAnonStyle;
		sComment   = src.sComment;
		ltTime     = src.ltTime;
	}
}
