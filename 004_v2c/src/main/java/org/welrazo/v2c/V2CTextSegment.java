/*
 * Represents one run of text as a window onto a shared char array, given by a start offset and a
 * length, and tagged with a type that decides what is drawn for it. getTextToDraw matches the type
 * against the MASK_ values and returns either data pulled from the res and thread or the segment's
 * own characters. The CharSequence methods, drawing and toString all add iSegmentStart to the
 * caller's indexes. Segments can therefore be split, trimmed or shortened by changing only their
 * start, length and newline flag, while the array stays shared.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Graphics2D;

public class V2CTextSegment implements CharSequence, Cloneable {

	// type
	private static final int NORMAL = 0;
	private static final int RESLINK = 1;
	private static final int IDLINK = 2;
	private static final int LINK = 3;
	private static final int THUMBNAILIMAGE = 4;
	private static final int RESNUM = 5;
	private static final int REFCOUNT = 6;
	private static final int USERNAME = 7;
	private static final int NAME = 8;
	private static final int MAIL = 9;
	private static final int TIME = 10;
	private static final int STOCK = 11;
	private static final int IDLABEL = 12;
	private static final int ID = 13;
	private static final int IDNUM = 14;
	private static final int POSTDEVICE = 15;
	private static final int PROFILE = 16;
	private static final int MISC = 17;
	private static final int AUX = 18;
	private static final int SPACE = 19;
	private static final int NGREASON = 20;
	private static final int SKINTAG = 21;
	private static final int IMAGE = 22;
	private static final int HTMLTAG = 23;
	private static final int SNSAVATAR = 24;
	private static final int BR = 25;
	private static final int THUMBNAIL = 26;
	private static final int RESNOTE = 27;
	private static final int INNERRES = 28;
	private static final int AVATAR = 29;
	private static final int MESSAGE = 30;

	// mask
	static final int MASK_NORMAL = 1 << NORMAL; // 1
	/**
	 * Each mask is 1 shifted left by its type index, so every mask is a distinct bit and masks can
	 * be OR-ed into sets; the largest shift, 30, still gives a positive int.
	 */
	static final int MASK_RESLINK = 1 << RESLINK; // 2
	static final int MASK_IDLINK = 1 << IDLINK; // 4
	static final int MASK_LINK = 1 << LINK; // 8
	static final int MASK_THUMBNAILIMAGE = 1 << THUMBNAILIMAGE; // 16
	static final int MASK_RESNUM = 1 << RESNUM; // 32
	static final int MASK_REFCOUNT = 1 << REFCOUNT; // 64
	static final int MASK_USERNAME = 1 << USERNAME; // 128
	static final int MASK_NAME = 1 << NAME; // 256
	static final int MASK_MAIL = 1 << MAIL; // 512
	static final int MASK_TIME = 1 << TIME; // 1024
	static final int MASK_STOCK = 1 << STOCK; // 2048
	static final int MASK_IDLABEL = 1 << IDLABEL; // 4096
	static final int MASK_ID = 1 << ID; // 8192
	static final int MASK_IDNUM = 1 << IDNUM; // 16384
	static final int MASK_POSTDEVICE = 1 << POSTDEVICE; // 32768
	static final int MASK_PROFILE = 1 << PROFILE; // 65536
	static final int MASK_MISC = 1 << MISC; // 131072
	static final int MASK_AUX = 1 << AUX; // 262144
	static final int MASK_SPACE = 1 << SPACE; // 524288
	static final int MASK_NGREASON = 1 << NGREASON; // 1048576
	static final int MASK_SKINTAG = 1 << SKINTAG; // 2097152
	static final int MASK_IMAGE = 1 << IMAGE; // 4194304
	static final int MASK_HTMLTAG = 1 << HTMLTAG; // 8388608
	static final int MASK_SNSAVATAR = 1 << SNSAVATAR; // 16777216
	static final int MASK_BR = 1 << BR; // 33554432
	static final int MASK_THUMBNAIL = 1 << THUMBNAIL; // 67108864
	static final int MASK_RESNOTE = 1 << RESNOTE; // 134217728
	static final int MASK_INNERRES = 1 << INNERRES; // 268435456
	static final int MASK_AVATAR = 1 << AVATAR; // 536870912
	static final int MASK_MESSAGE = 1 << MESSAGE; // 1073741824

	// misc
	static final short MISC_RESCHECKBOX = 2;
	static final short MISC_YUTAI = 3;
	static final short MISC_PROTECTED = 4;
	// Twitter ETC
	static final short MISC_SOURCE = 6;
	static final short MISC_PLACE = 7;
	static final short MISC_INREPLYTO = 8;
	static final short MISC_RETWEETEDBY = 9;
	static final short MISC_CONTRIBUTORS = 10;
	// SNS ETC
	static final short MISC_IDAVATAR = 11;
	static final short MISC_AUXAVATAR = 12;
	static final short MISC_DUMMY = 13;

	// skintag
	static final short SKINTAG_BBSNAME = 1;
	static final short SKINTAG_BOARDNAME = 2;
	static final short SKINTAG_THREADNAME = 3;
	static final short SKINTAG_ALLRESCOUNT = 4;
	static final short SKINTAG_GETRESCOUNT = 5;
	static final short SKINTAG_NEWRESCOUNT = 6;
	static final short SKINTAG_NEWDISPRESCOUNT = 7;
	static final short SKINTAG_SIZE = 8;
	static final short SKINTAG_SIZEKB = 9;
	static final short SKINTAG_SEPARATORTEXT = 10;

	// tag
	static final short TAG_COMMENT = 1;
	static final short TAG_BOLD = 2;
	static final short TAG_ITALIC = 3;
	static final short TAG_UNDERLINE = 4;
	static final short TAG_STRIKE = 5;
	static final short TAG_FONT = 6;
	static final short TAG_UNORDEREDLIST = 7;
	static final short TAG_HR = 8;
	static final short TAG_P = 9;
	static final short TAG_BLOCKQUOTE = 10;
	static final short TAG_VIRTUAL = 1024;
	static final short TAG_FONT0 = 1025;
	static final short TAG_BG = 1026;

	// avatar
	static final short AVATAR_SSSP = 0;
	static final short AVATAR_NAME = 1;

	/**
	 * Union of the normal and space bits: 1 | 524288 = 524289.
	 */
	static final int MASK_NORMALSPACE = MASK_NORMAL | MASK_SPACE;

	/**
	 * Backing array shared by every segment cut from it; the clone made in splitMessageSegment
	 * copies the reference, not the characters.
	 */
	char[] clMsg;
	/**
	 * Absolute index of the first character in clMsg; all CharSequence indexes are relative to it.
	 */
	int iSegmentStart;
	/**
	 * Number of characters covered; the exclusive end is iSegmentStart + nLength.
	 */
	int nLength;
	/**
	 * getTextToDraw compares this against the MASK_ values.
	 */
	int nType;
	/**
	 * Passed to getTimeString for TIME, and selects the MISC_ accessor for MISC.
	 */
	short nSubType;
	/**
	 * True when a line break follows this segment; splitting and shortening move or clear it so
	 * only the final piece keeps it.
	 */
	boolean bNewLine;
	private int[] nlResLinkNum;
	boolean bRTL;
	boolean bHidden;
	boolean bContainKeyword;

	protected V2CTextSegment() {
	}

	/**
	 * Creates an empty marker: this(null, i, i, j) gives start i, length i - i = 0 and type j, so
	 * (5, MASK_BR) is a zero-length break at index 5 with no array, whose toString is empty.
	 */
	public V2CTextSegment(int i, int j) {
		this(null, i, i, j);
	}

	/**
	 * j is an exclusive absolute end, so (c, 4, 10, t) covers c[4] to c[9] with length 6.
	 */
	public V2CTextSegment(char[] c, int i, int j, int l) {
		clMsg = c;
		iSegmentStart = i;
		nLength = j - i;
		nType = l;
	}

	/**
	 * Base defaults: reports HTML text and supplies no fonts or color of its own.
	 */
	boolean isHTMLString() {
		return true;
	}

	V2CSSFont[] getFonts() {
		return null;
	}

	Color getColor() {
		return null;
	}

	/**
	 * Splits at absolute index i: this keeps [start, i) and a clone takes [i, end). For example,
	 * start 10, length 8 and i 14 leave this at 10 to 13 (length 4) and the clone at 14 to 17 (8 -
	 * 4 = 4). Returns null with no change when i is at or before the start, past the end, or
	 * exactly at the end with no pending newline. A split at the end with bNewLine set yields an
	 * empty clone that carries the break.
	 */
	V2CTextSegment splitMessageSegment(int i) {
		final int iOriginalSegmentStart = this.iSegmentStart;
		if (i <= iOriginalSegmentStart) {
			return null;
		}
		final int iOriginalSegmentEnd = iOriginalSegmentStart + nLength;
		final int iSegment2Length = iOriginalSegmentEnd - i;
		if (iSegment2Length < 0 || iSegment2Length == 0 && bNewLine == false) {
			return null;
		}

		V2CTextSegment segment2;
		try {
			segment2 = (V2CTextSegment) clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}

		nLength = i - iOriginalSegmentStart;

		segment2.iSegmentStart = i;
		// Original length minus the new head length, the same as iOriginalSegmentEnd - i; this
		// relies on nLength having been cut on the line above.
		segment2.nLength -= nLength;
		// The break follows the tail, so only the clone keeps it.
		bNewLine = false;

		return segment2;
	}

	int getType() {
		return nType;
	}

	int getSubType() {
		return nSubType;
	}

	void setSubType(short s) {
		this.nSubType = s;
	}

	void setResLinkNumber(int[] a) {
		nlResLinkNum = a;
	}

	int[] getResLinkNumber() {
		return nlResLinkNum;
	}

	/**
	 * Removes, in place, every stored number not below limit while keeping order, then shrinks the
	 * array to fit, or sets it to null if nothing is left. For example, [3, 12, 5] with limit 10
	 * becomes [3, 5]. The old array is overwritten during compaction, so anyone still holding it
	 * sees shifted values.
	 */
	int[] getResLinkNumber(int limit) {
		if (nlResLinkNum == null) {
			return null;
		}
		int sub = 0;
		for (int i = 0; i < nlResLinkNum.length; i++) {
			if (nlResLinkNum[i] < limit) {
				// Copy only after an entry has been skipped; until then sub equals i.
				if (sub < i) {
					nlResLinkNum[sub] = nlResLinkNum[i];
				}
				sub++;
			}
		}
		if (sub == 0) {
			nlResLinkNum = null;
		} else if (sub < nlResLinkNum.length) {
			int[] nlResLinkNumCur = new int[sub];
			System.arraycopy(nlResLinkNum, 0, nlResLinkNumCur, 0, sub);
			nlResLinkNum = nlResLinkNumCur;
		}
		return nlResLinkNum;
	}

	/**
	 * Returns the segment text without its first three characters, only for the THUMBNAILIMAGE
	 * value, otherwise null.
	 */
	String getLinkID() {
		if (nType != THUMBNAILIMAGE) {
			return null;
		}
		return new String(clMsg, iSegmentStart + 3, nLength - 3);
	}

	/**
	 * Picks what to draw from the type. Header fields come from vres, while ID and aux text may be
	 * swapped for a board alias through vthr. Plain types fall back to the segment itself. A null
	 * vthr skips alias lookup.
	 */
	CharSequence getTextToDraw(V2CResItem vres, V2CThreadItem vthr) {
		switch (nType) {
			case MASK_MESSAGE:
				// The message type draws the whole res, passed as the CharSequence.
				return vres;
			case MASK_RESNUM:
				String rns = vres.getResNumToDraw();
				// Pads the number with at most four zeros up to nMinResNumColumns: with 4 columns,
				// "7" gives a difference of 3 and so "0007". Differences of 0, below 0 or above 4
				// leave the number unchanged.
				if (V2CAbstractThreadPanel.bRNZeroPadding && V2CAbstractThreadPanel.nMinResNumColumns > 1) {
					switch (V2CAbstractThreadPanel.nMinResNumColumns - rns.length()) {
						case 1:
							rns = new StringBuffer().append('0').append(rns).toString();
							break;
						case 2:
							rns = new StringBuffer().append("00").append(rns).toString();
							break;
						case 3:
							rns = new StringBuffer().append("000").append(rns).toString();
							break;
						case 4:
							rns = new StringBuffer().append("0000").append(rns).toString();
							break;
					}
				}
				return rns;
			case MASK_REFCOUNT:
				return vres.getRefCountString();
			case MASK_USERNAME:
				String s2 = vres.getUserName();
				if (s2 == null) {
					return null;
				}
				s2 = new StringBuffer().append('@').append(s2).toString();
				return s2;
			case MASK_NAME:
				CharSequence s = vres.getNameToDraw();
				return s;
			case MASK_MAIL:
				return vres.getMailToDraw();
			case MASK_TIME:
				return vres.getTimeString(nSubType);
			case MASK_STOCK:
				return vres.getStockString();
			case MASK_IDLABEL:
				return vres.getIDLabel();
			case MASK_ID:
				if (vthr != null) {
					V2CBoardItem vbi = vthr.getBoardItem();
					// Aliases are looked up only when the board has ID highlight entries and the
					// duplicate-check ID is longer than one character; any miss falls back to
					// getID().
					if (vbi.hasIDHLEntry(true) == true) {
						String idac = vres.getIDForDupCheck2();
						if (idac != null && idac.length() > 1) {
							String id2 = vbi.getIDAlias(idac, true);
							if (id2 != null) {
								return id2;
							}
						}
					}
				}
				return vres.getID();
			case MASK_IDNUM:
				return vres.getIDNum();
			case MASK_POSTDEVICE:
				return vres.getPostDeviceToDraw();
			case MASK_PROFILE:
				return vres.getBePointToDraw();
			case MASK_MISC:
				switch (nSubType) {
					case MISC_YUTAI:
						return vres.getYutai();
					case MISC_SOURCE:
						return vres.getSource();
					case MISC_PLACE:
						return vres.getPlaceName();
					case MISC_INREPLYTO:
						return vres.getInReplyToName();
					case MISC_RETWEETEDBY:
						return vres.getRetweetName();
					case MISC_CONTRIBUTORS:
						return vres.getContributorName();
					// Other MISC subtypes, such as MISC_RESCHECKBOX, show the segment's own
					// characters.
					default:
						return getString();
				}
			case MASK_AUX:
				String sAux = vres.getAuxString();
				// Same alias lookup as for IDs, but with false as the second argument and no
				// highlight-entry check.
				if (sAux != null && sAux.length() > 1 && vthr != null) {
					V2CBoardItem vbi = vthr.getBoardItem();
					String sAux2 = vbi.getIDAlias(sAux, false);
					if (sAux2 != null) {
						return sAux2;
					}
				}
				return sAux;
			case MASK_NGREASON:
				return vres.getNGReasonString();
			case MASK_BR:
				return "";
			default:
				return getString();
		}
	}

	/**
	 * The segment serves as its own CharSequence over clMsg.
	 */
	CharSequence getString() {
		return this;
	}

	void setCharArray(char[] cl) {
		this.clMsg = cl;
	}

	void setSegmentStartIndex(int i) {
		iSegmentStart = i;
	}

	int getSegmentStartIndex() {
		return iSegmentStart;
	}

	int getSegmentEndIndex() {
		return iSegmentStart + nLength;
	}

	/**
	 * Drops the first i characters only while at least one remains: with length 5, trimHead(4)
	 * leaves 1 and returns true, while trimHead(5) changes nothing and returns false.
	 */
	boolean trimHead(int i) {
		if (i >= nLength) {
			return false;
		}
		nLength -= i;
		iSegmentStart += i;
		return true;
	}

	/**
	 * Sets the length without a range check and leaves bNewLine as it is.
	 */
	void forceSetLength(int ll) {
		nLength = ll;
	}

	/**
	 * Only shortens, to between 1 and nLength - 1, and clears bNewLine because the break belonged
	 * to the cut-off tail; otherwise returns false unchanged.
	 */
	boolean setLength(int ll) {
		if (ll <= 0 || ll >= nLength) {
			return false;
		}
		nLength = ll;
		bNewLine = false;
		return true;
	}

	void setNewLineNext(boolean flag) {
		this.bNewLine = flag;
	}

	boolean newLineNext() {
		return bNewLine;
	}

	void setHidden(boolean flag) {
		this.bHidden = flag;
	}

	boolean isHidden() {
		return bHidden;
	}

	void setContainKeyword(boolean flag) {
		this.bContainKeyword = flag;
	}

	boolean containsKeyword() {
		return bContainKeyword;
	}

	void setRTL(boolean flag) {
		this.bRTL = flag;
	}

	boolean isRTL() {
		return bRTL;
	}

	void drawString(Graphics2D g2d, V2CSSFont[] ff, int i, int j, int x, int y) {
		V2CFont.drawString(g2d, ff, 0, clMsg, i, j, iSegmentStart, x, y);
	}

	/**
	 * i and j are relative to the segment start: copies j - i characters from clMsg[iSegmentStart
	 * + i] into a new String and draws it from index 0 at a fractional x.
	 */
	void drawString(Graphics2D g2d, V2CSSFont[] ff, int i, int j, float fx, int y) {
		V2CFont.drawString(g2d, ff, 0, new String(clMsg, i + iSegmentStart, j - i), 0, j - i, fx, y);
	}

	@Override
	public int length() {
		return nLength;
	}

	@Override
	public char charAt(int i) {
		// Index is relative to the start; only the array bounds limit it, not nLength.
		return clMsg[i + iSegmentStart];
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return new V2CCharSequence(clMsg, start + iSegmentStart, end + iSegmentStart);
	}

	@Override
	public String toString() {
		// A segment with no array, as made by the (int, int) constructor, prints as empty.
		return clMsg != null ? new String(clMsg, iSegmentStart, nLength) : "";
	}

}
