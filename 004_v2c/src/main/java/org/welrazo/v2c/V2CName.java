/*
 * Represents a post's name field as parsed message text, with flags taken from its raw form and
 * cached keyword results. A constructor breaks the given text into lines, in one case after
 * running each replacement in order; parse then processes tags, escapes and segments in that
 * order. The name-keyword weight and the sound weight are cached on each name. The sound cache is
 * invalidated through the shared counter shKWChange, which keywordChanged advances for every
 * instance at once.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

final public class V2CName extends V2CHTMLString {
	private static final byte MASK_NEWSNONAME = 0b1;
	private static final byte MASK_NEGIMA = 0b10;
	static short shKWChange = 0;
	String sRawName;
	final int iRes;

	byte bNameFlags;
	/**
	 * -1 means not yet checked; checkNGAndAvatar fills it on the first call that has a keyword
	 * set.
	 */
	byte bWeight = -1;
	int nRepeat = 1;
	String sAvatar;
	byte bSoundWeight = -1;
	String sSound;
	short shKW;

	static void keywordChanged() {
		shKWChange++;
	}

	public V2CName(String name) {
		super(true);
		sRawName = name;
		iRes = -1;
		breakMessageLines(name, false);
	}

	public V2CName(int res, String raw, V2CReplaceStr[] rsArray) {
		super(true);
		iRes = res;
		if (rsArray != null) {
			char[] csIn = V2CJPConverter.createCharArray(raw);
			V2CCharSequence cs0, cs = new V2CCharSequence(csIn, 0, V2CJPConverter.getCharLength(csIn));
			cs0 = cs;

			int nNmChs = csIn.length;
			// Each replacement gets the previous one's output, and raw is rebuilt only if some
			// replacement returned a new sequence.
			for (int i = 0; i < rsArray.length; i++) {
				cs = rsArray[i].replace(cs, 0);
			}
			if (cs != cs0) {
				raw = cs.toString();
			}
		}
		breakMessageLines(raw, false);
	}

	String getRawName() {
		return sRawName;
	}

	void checkNewsNoName(String s, boolean v2a16) {
		if (!s.startsWith(" </b>")) return;

		boolean negima;
		// The pattern covers indices 6 to 20, so the length test requires the string to run past
		// it; a match sets only the negima bit here.
		if (s.length() > 21 && s.charAt(5) == '[' && s.regionMatches(6, "―{}@{}@{}-]<b> ", 0, 15)) {
			negima = true;
		} else {
			negima = false;
		}
		if (negima) {
			bNameFlags = MASK_NEGIMA;
		}

		if (!v2a16) return;

			// The string must end with ")<b>", and with a negima prefix " </b>" must also follow
			// it at index 21; b2end is the first '<' after the leading part, searched from 26 or
			// from 5.
			if (s.endsWith(")<b>") && (negima == false || s.regionMatches(21, " </b>", 0, 5))){
			int b2end;
			if (negima) {
				b2end = s.indexOf('<', 26);
			} else {
				b2end = s.indexOf('<', 5);
			}
			// If a second bold part follows, the next '<' must be the closing "<b>" three chars
			// from the end, and the name must not start with '◆' or end with '】'; otherwise b2end
			// itself must be that closing tag and a '(' must appear somewhere.
			if (s.regionMatches(b2end + 1, "b></b>(", 0, 7)) {
				int pat = s.indexOf('<', b2end + 8);
				if (pat != s.length() - 3) return;
				if (s.charAt(5) == '◆') return;
				if (s.charAt(b2end - 1) == '】') return;
			} else {
				if (b2end != s.length() - 3) return;
				if (s.indexOf('(') < 0) return;
			}
			// 3 sets both bits, so the negima flag is kept.
			bNameFlags = (negima ? (byte) 3 : MASK_NEWSNONAME);
		}
	}

	boolean isNewsNoName() {
		return ((bNameFlags & MASK_NEWSNONAME) != 0);
	}

	void parse() {
		processHTMLTags();
		replaceEscapes();
		processHTMLTags2();

		createNormalTextSegments(false);

		checkRedundantNewLineNext();
	}

	void setAvatarName(String v) {
		sAvatar = v;
	}
	String getAvatarName() {
		return sAvatar;
	}
	String getSoundName() {
		return sSound;
	}

	void clearStatus(boolean kwOnly) {
		if (kwOnly) {
			shKW = 0;
		} else {
			clearWeight();
		}
	}

	private void clearWeight() {
		bWeight = -1;
		sAvatar = null;
	}

	int checkNGAndAvatar(V2CNameKeywordHighlightSet nsk) {
		// A null set returns -1 without caching, so a later call with a set can still compute the
		// weight.
		if (bWeight < 0) {
			if (nsk == null) {
				return bWeight;
			}
			int weight = checkKeywordHighlightWeight(nsk.getNameKeywordHighlightItemArray(), 0);
			bWeight = (byte) weight;
			return weight;
		}
		return bWeight;
	}

	synchronized int checkSound(V2CNameKeywordHighlightItem[] kwArray, V2CNameKeywordHighlightItem[] boardKwArray) {
		// Example: with the counter at 0 and shKW at 0, it computes and stores 1; the next call
		// sees 1 > 0 and reuses the result; keywordChanged makes the counter 1, so 1 > 1 fails and
		// it recomputes. clearStatus(true) forces a recompute the same way.
		if (shKW > shKWChange || kwArray == null) return bSoundWeight;
		int weight = checkKeywordHighlight(kwArray, null, boardKwArray);
		bSoundWeight = (byte) weight;
		shKW = (short) (shKWChange + 1);
		return weight;
	}

	void postCheckKeywordHighlight(String soundName, boolean forSound) {
		if (forSound) {
		sSound = soundName;
		} else {
		setAvatarName(soundName);
		}
	}

	void resetHighlight() {
		if (bHighlightChecked) {
			resetHighlight0();
		}
	}

	void checkHighlight(V2CNameKeywordHighlightSet nsk) {
		// Runs once until resetHighlight; an empty keyword list is turned into null so later code
		// needs only a null test.
		if (bHighlightChecked) return;
		bHighlightChecked = true;
		applyKeywordHighlight(nsk.getNameKeywordHighlightItemArray());
		if (alKeywords == null) return;
		if (alKeywords.size() == 0) {
			alKeywords = null;
			return;
		}
		setContainKeyword();
	}

	boolean containsTrip() {
		final int nc = nMsgLength;
		final char[] cs = clMsg;

		// Only the first nMsgLength chars of clMsg are live text.
		for (int i = nc - 1; i >= 0; i--) {
			if (cs[i] == '◆') return true;
		}
		return false;
	}

	void inc() {
		nRepeat++;
	}

	void setRepeat(int nth) {
		nRepeat = nth;
	}

	String toStringForNumberCheck() {
		final int nSegment = nTextSegment;
		final V2CTextSegment[] segments = vlTextSegment;

		for (int i = 0; i < nSegment; i++) {
			V2CTextSegment seg = segments[i];
			// cut the text at the first segment of type 0x800000 with subtype -2
			if (seg.getType() == 8388608 && seg.getSubType() == -2) {
				return new String(clMsg, 0, seg.getSegmentStartIndex());
			}
		}
		return toString();
	}

	String toStringWONegima() {
		String sName = toString();

		if ((bNameFlags & MASK_NEGIMA) != 0) {
			// Drops the first 14 chars when the negima flag is set.
			sName = sName.substring(14);
		}
		return sName;
	}

}// end of class V2CName
