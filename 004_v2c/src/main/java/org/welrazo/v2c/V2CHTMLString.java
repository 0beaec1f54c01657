/*
 * Turns a name or message body holding HTML tags and character references into a char array with
 * '\n' line breaks, cuts it into text segments for drawing, and finds keyword highlight regions in
 * it. breakMessageLines sets the text and clears all derived state. processHTMLTags keeps
 * formatting tags in alTags as zero-length segments at clMsg positions; replaceEscapes shifts
 * those positions and processHTMLTags2 closes open tags at the end. createNormalTextSegments lays
 * plain segments around link segments and the tags, then clears alTags. As a CharSequence the text
 * is searched directly by highlight regexes.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// HTMLタグと文字参照を含む文字列(名前・本文)を、改行を'\n'にした文字配列とテキストセグメントの列にする
class V2CHTMLString implements CharSequence
{
	// 名前として扱う(<br>を改行にしない)
	final boolean bName;

	char[] clMsg = new char[0];                  // 表示する文字(改行は'\n')
	/**
	 * Count of valid chars in clMsg; the array is allocated with spare room and never trimmed, so
	 * length() and toString() use this count and not clMsg.length.
	 */
	int nMsgLength;
	/**
	 * Only the first nTextSegment entries are in use; breakMessageLines sets the count to zero
	 * without clearing the old entries.
	 */
	V2CTextSegment[] vlTextSegment = new V2CTextSegment[4];
	int nTextSegment;
	final Object oTSLockObject = new byte[0];    // vlTextSegment/nTextSegmentの更新用
	int[] ilDrawOrder;                           // 右から左の文字を含むときの描画順(なければnull)

	// 解析中のHTMLタグ(長さ0のV2CFontTextSegment、位置はclMsg上)
	private ArrayList alTags;

	// キーワードハイライト
	boolean bHighlightChecked;
	/**
	 * Null when no highlight applies; breakMessageLines and replaceSegmentString drop it because
	 * its positions refer to the old text.
	 */
	ArrayList alKeywords;                        // V2CHighlightRegionの列(開始位置順)

	/**
	 * Matches "font" followed by whitespace, so the attribute text after the first four chars goes
	 * to the segment; a bare <font> does not match.
	 */
	private static final Pattern pFontAttr = Pattern.compile("^font\\s", Pattern.CASE_INSENSITIVE);

	V2CHTMLString(boolean bName)
	{
		this.bName = bName;
	}

	//////////////////////////////////////////////////////////////////////
	// 文字配列の準備
	//

	void breakMessageLines(String s, boolean bLF)
	{
		// A null text is handled as an empty one.
		if (s == null) {
			s = "";
		}
		breakMessageLines(s.toCharArray(), s.length(), bLF);
	}

	//
	// 文字配列を設定する(bLF: '\n'が改行、falseなら<br>が改行で' <br> 'の前後の空白も取る)
	//
	void breakMessageLines(char[] cl, int n, boolean bLF)
	{
		char[] out = new char[n + 2];
		int j = 0;
		for (int i = 0; i < n; i++) {
			char c = cl[i];
			if (c == '\r') {
				continue;
			}
			// Only for dat-style text (bLF false) and never for names; e.g. "a <br> b" becomes
			// "a\nb": the space before is removed by stepping j back, the space after by skipping
			// it.
			if (!bLF && !bName && c == '<' && isBRTag(cl, i, n)) {
				// datの" <br> "は前後の空白ごと改行にする
				if (j > 0 && out[j - 1] == ' ') {
					j--;
				}
				out[j++] = '\n';
				// i now points at '>', and the loop's i++ moves past it.
				i += 3;
				if (i + 1 < n && cl[i + 1] == ' ') {
					i++;
				}
				continue;
			}
			// In dat-style text a raw newline is not a break, so it turns into a space.
			if (!bLF && c == '\n') {
				c = ' ';
			}
			out[j++] = c;
		}
		// The new text is published under the lock, and segments and draw order are dropped
		// because their positions refer to the old array.
		synchronized (oTSLockObject) {
			clMsg = out;
			nMsgLength = j;
			nTextSegment = 0;
			ilDrawOrder = null;
		}
		alTags = new ArrayList();
		alKeywords = null;
		bHighlightChecked = false;
	}

	/**
	 * True only for exactly "<br>" in any letter case, with no space or attributes; "<br/>" and
	 * "<br >" are left to processHTMLTags.
	 */
	private static boolean isBRTag(char[] cl, int i, int n)
	{
		return i + 3 < n && (cl[i + 1] == 'b' || cl[i + 1] == 'B') && (cl[i + 2] == 'r' || cl[i + 2] == 'R')
			&& cl[i + 3] == '>';
	}

	//
	// HTMLタグを取り除き、書式タグは位置を記録する(<a>は外すだけ、<br>は改行)
	//
	void processHTMLTags()
	{
		char[] cl = clMsg;
		int n = nMsgLength;
		char[] out = new char[n + 2];
		int j = 0;
		ArrayList tags = alTags != null ? alTags : new ArrayList();
		for (int i = 0; i < n; i++) {
			char c = cl[i];
			if (c != '<') {
				out[j++] = c;
				continue;
			}
			// コメント
			if (i + 3 < n && cl[i + 1] == '!' && cl[i + 2] == '-' && cl[i + 3] == '-') {
				int e = indexOf(cl, n, "-->", i + 4);
				if (e < 0) {
					break;
				}
				i = e + 2;
				continue;
			}
			// A '<' with no later '>' is kept as a plain char.
			int e = indexOf(cl, n, ">", i + 1);
			if (e < 0) {
				// 閉じていない'<'は文字として残す
				out[j++] = c;
				continue;
			}
			// Tag text between '<' and '>'; the element name is the lower-cased text up to the
			// first space, with a trailing '/' removed, so "<br/>" and "<BR />" both count as br.
			String sTag = new String(cl, i + 1, e - i - 1).trim();
			i = e;
			boolean bClose = sTag.startsWith("/");
			if (bClose) {
				sTag = sTag.substring(1).trim();
			}
			String sNameLower = sTag.toLowerCase();
			int sp = sNameLower.indexOf(' ');
			String sElem = sp >= 0 ? sNameLower.substring(0, sp) : sNameLower;
			if (sElem.endsWith("/")) {
				sElem = sElem.substring(0, sElem.length() - 1);
			}
			if (sElem.equals("br")) {
				out[j++] = '\n';
				continue;
			}
			short tag = toTagType(sElem);
			// Elements toTagType does not know, such as <a>, are removed and leave no segment.
			if (tag == 0) {
				continue;
			}
			// Precedence groups this as hr (open or close) or an opening p; a newline is added
			// unless the output is empty or already ends with one.
			if (tag == V2CTextSegment.TAG_HR || tag == V2CTextSegment.TAG_P && !bClose) {
				// 段落・罫線は改行を伴う
				if (j > 0 && out[j - 1] != '\n') {
					out[j++] = '\n';
				}
			}
			// The tag becomes a zero-length segment at output position j; a closing tag carries
			// only its type, and a font tag with attributes also carries the text after "font".
			V2CFontTextSegment seg;
			if (bClose) {
				seg = new V2CFontTextSegment(j, tag);
			} else if (tag == V2CTextSegment.TAG_FONT && pFontAttr.matcher(sTag).find()) {
				seg = new V2CFontTextSegment(j, tag, sTag.substring(4));
			} else {
				seg = new V2CFontTextSegment(j, tag, (java.awt.Color)null);
			}
			tags.add(seg);
		}
		synchronized (oTSLockObject) {
			clMsg = out;
			nMsgLength = j;
		}
		alTags = tags;
	}

	private static short toTagType(String s)
	{
		if (s.equals("b") || s.equals("strong")) {
			return V2CTextSegment.TAG_BOLD;
		}
		if (s.equals("i") || s.equals("em")) {
			return V2CTextSegment.TAG_ITALIC;
		}
		if (s.equals("u")) {
			return V2CTextSegment.TAG_UNDERLINE;
		}
		if (s.equals("s") || s.equals("strike") || s.equals("del")) {
			return V2CTextSegment.TAG_STRIKE;
		}
		if (s.equals("font")) {
			return V2CTextSegment.TAG_FONT;
		}
		if (s.equals("ul") || s.equals("ol")) {
			return V2CTextSegment.TAG_UNORDEREDLIST;
		}
		if (s.equals("hr")) {
			return V2CTextSegment.TAG_HR;
		}
		if (s.equals("p")) {
			return V2CTextSegment.TAG_P;
		}
		if (s.equals("blockquote")) {
			return V2CTextSegment.TAG_BLOCKQUOTE;
		}
		return 0;
	}

	/**
	 * Plain search for s in cl from 'from' up to n; -1 when s does not fit or is not found.
	 */
	private static int indexOf(char[] cl, int n, String s, int from)
	{
		int m = s.length();
		for (int i = from; i + m <= n; i++) {
			int k = 0;
			while (k < m && cl[i + k] == s.charAt(k)) {
				k++;
			}
			if (k == m) {
				return i;
			}
		}
		return -1;
	}

	//
	// 文字参照を文字にする(タグの位置もずらす)
	//
	void replaceEscapes()
	{
		char[] cl = clMsg;
		int n = nMsgLength;
		// With no '&' there is nothing to decode, so the arrays and tag positions stay as they
		// are.
		if (indexOf(cl, n, "&", 0) < 0) {
			return;
		}
		char[] out = new char[n + 2];
		// ilMap sends every char of a decoded reference to where its result starts, and ilMap[n]
		// is the new length. E.g. "a&amp;b" gives 0,1,1,1,1,1,2 and ilMap[7] = 3.
		int[] ilMap = new int[n + 1];     // 元の位置 -> 新しい位置
		int j = 0;
		int[] ilLen = new int[1];
		for (int i = 0; i < n; i++) {
			ilMap[i] = j;
			char c = cl[i];
			if (c == '&') {
				int v = decodeEntity(cl, i, n, ilLen);
				if (v >= 0) {
					for (int k = 1; k < ilLen[0]; k++) {
						ilMap[i + k] = j;
					}
					if (v > 0xffff) {
						out = ensure(out, j + 2);
						out[j++] = Character.highSurrogate(v);
						out[j++] = Character.lowSurrogate(v);
					} else {
						out[j++] = (char)v;
					}
					// Skips the rest of the reference; the loop's i++ moves past its ';'.
					i += ilLen[0] - 1;
					continue;
				}
			}
			out[j++] = c;
		}
		ilMap[n] = j;
		ArrayList tags = alTags;
		if (tags != null) {
			for (int i = tags.size() - 1; i >= 0; i--) {
				V2CTextSegment t = (V2CTextSegment)tags.get(i);
				// Tag positions are clMsg indices from processHTMLTags; Math.min maps any position
				// past n to the end.
				t.setSegmentStartIndex(ilMap[Math.min(t.getSegmentStartIndex(), n)]);
			}
		}
		synchronized (oTSLockObject) {
			clMsg = out;
			nMsgLength = j;
		}
	}

	/**
	 * Returns cl unchanged if it holds n chars plus two spare; otherwise returns a copy with room
	 * for n + 16.
	 */
	private static char[] ensure(char[] cl, int n)
	{
		if (cl.length >= n + 2) {
			return cl;
		}
		char[] cl2 = new char[n + 16];
		System.arraycopy(cl, 0, cl2, 0, cl.length);
		return cl2;
	}

	//
	// &name; &#NNN; &#xHH; を解読する(解読できなければ-1、ilLen[0]に長さ)
	//
	private static int decodeEntity(char[] cl, int i, int n, int[] ilLen)
	{
		int e = -1;
		// Looks for ';' within the 11 chars after '&' and stops at anything other than a letter,
		// digit or '#', so "&amp b" or an overlong name stays as text.
		for (int k = i + 1; k < n && k < i + 12; k++) {
			char c = cl[k];
			if (c == ';') {
				e = k;
				break;
			}
			if (!(Character.isLetterOrDigit(c) || c == '#')) {
				break;
			}
		}
		if (e < 0) {
			return -1;
		}
		String s = new String(cl, i + 1, e - i - 1);
		int v = decodeEntity(s);
		if (v >= 0) {
			// Counts from '&' through ';', e.g. 5 for "&amp;".
			ilLen[0] = e - i + 1;
		}
		return v;
	}

	private static int decodeEntity(String s)
	{
		if (s.length() == 0) {
			return -1;
		}
		if (s.charAt(0) == '#') {
			try {
				int v;
				if (s.length() > 1 && (s.charAt(1) == 'x' || s.charAt(1) == 'X')) {
					v = Integer.parseInt(s.substring(2), 16);
				} else {
					v = Integer.parseInt(s.substring(1));
				}
				// Only code points 1 through 0x10FFFF are accepted; zero, larger values and bad
				// digits give -1, which leaves the text as it is. E.g. "#x41" gives 65.
				return (v > 0 && v <= 0x10ffff) ? v : -1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		if (s.equals("gt")) {
			return '>';
		}
		if (s.equals("lt")) {
			return '<';
		}
		if (s.equals("amp")) {
			return '&';
		}
		if (s.equals("quot")) {
			return '"';
		}
		if (s.equals("apos")) {
			return '\'';
		}
		if (s.equals("nbsp")) {
			return ' ';
		}
		if (s.equals("copy")) {
			return 0xa9;
		}
		if (s.equals("reg")) {
			return 0xae;
		}
		if (s.equals("hearts")) {
			return 0x2665;
		}
		if (s.equals("diams")) {
			return 0x2666;
		}
		if (s.equals("clubs")) {
			return 0x2663;
		}
		if (s.equals("spades")) {
			return 0x2660;
		}
		return -1;
	}

	//
	// 閉じられていない書式タグを末尾で閉じる
	//
	void processHTMLTags2()
	{
		ArrayList tags = alTags;
		if (tags == null || tags.isEmpty()) {
			return;
		}
		// Counts open tags per type: positive subtypes open, negative ones close. Only types 1 to
		// 15 count, a close with no open is ignored, and hr needs no close.
		int[] ilOpen = new int[16];
		for (int i = 0; i < tags.size(); i++) {
			int t = ((V2CTextSegment)tags.get(i)).getSubType();
			if (t > 0 && t < 16 && t != V2CTextSegment.TAG_HR) {
				ilOpen[t]++;
			} else if (t < 0 && -t < 16 && ilOpen[-t] > 0) {
				ilOpen[-t]--;
			}
		}
		int n = nMsgLength;
		// One segment is added at the text end for each still-open tag, in descending type order;
		// e.g. "<b><i>x" gets two of them, at position 1.
		for (short t = 15; t > 0; t--) {
			for (int k = ilOpen[t]; k > 0; k--) {
				tags.add(new V2CFontTextSegment(n, t));
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// セグメント
	//

	//
	// セグメントを末尾に加える(oTSLockObjectを取って呼ぶ)
	//
	void addTextSegment(V2CTextSegment seg)
	{
		V2CTextSegment[] vl = vlTextSegment;
		int n = nTextSegment;
		// Capacity grows to twice plus four, e.g. 4, then 12, then 28.
		if (n >= vl.length) {
			V2CTextSegment[] vl2 = new V2CTextSegment[vl.length * 2 + 4];
			System.arraycopy(vl, 0, vl2, 0, n);
			vl = vl2;
			vlTextSegment = vl;
		}
		vl[n] = seg;
		nTextSegment = n + 1;
	}

	//
	// セグメントをi番目に挿入する(oTSLockObjectを取って呼ぶ)
	//
	void insertTextSegment(int i, V2CTextSegment seg)
	{
		// Appending first makes room; then entries from i onward shift up one and seg goes to i. i
		// must lie between 0 and the old count.
		addTextSegment(seg);
		V2CTextSegment[] vl = vlTextSegment;
		System.arraycopy(vl, i, vl, i + 1, nTextSegment - 1 - i);
		vl[i] = seg;
	}

	void removeTextSegment(int i)
	{
		V2CTextSegment[] vl = vlTextSegment;
		int n = nTextSegment - 1;
		// Later entries shift down one and the freed last slot is nulled; i must be below
		// nTextSegment.
		System.arraycopy(vl, i + 1, vl, i, n - i);
		vl[n] = null;
		nTextSegment = n;
	}

	//
	// i番目のセグメントの文字をsに置き換える(後ろのセグメントの位置をずらす)
	//
	void replaceSegmentString(int i, V2CTextSegment seg, String s)
	{
		synchronized (oTSLockObject) {
			int start = seg.getSegmentStartIndex();
			int end = seg.getSegmentEndIndex();
			// d is the change in length. E.g. a 5-char segment replaced by 3 chars gives d = -2,
			// and every later segment starting at or after its old end moves back by 2.
			int d = s.length() - (end - start);
			char[] cl = new char[nMsgLength + d + 2];
			System.arraycopy(clMsg, 0, cl, 0, start);
			s.getChars(0, s.length(), cl, start);
			System.arraycopy(clMsg, end, cl, end + d, nMsgLength - end);
			clMsg = cl;
			nMsgLength += d;
			for (int k = 0; k < nTextSegment; k++) {
				V2CTextSegment t = vlTextSegment[k];
				// Segments that point at a char array are switched to the new one, because clMsg
				// has been replaced.
				if (t.clMsg != null) {
					t.setCharArray(cl);
				}
				if (k > i && t.getSegmentStartIndex() >= end) {
					t.setSegmentStartIndex(t.getSegmentStartIndex() + d);
				}
			}
			seg.forceSetLength(s.length());
			ArrayList al = alKeywords;
			// Highlight regions refer to the old positions, so they are dropped; bHighlightChecked
			// is reset only when there were some.
			alKeywords = null;
			if (al != null) {
				bHighlightChecked = false;
			}
		}
	}

	private static final Comparator cmpSegment = new Comparator() {
		public int compare(Object o1, Object o2)
		{
			return ((V2CTextSegment)o1).getSegmentStartIndex() - ((V2CTextSegment)o2).getSegmentStartIndex();
		}
	};

	//
	// 既にあるリンク等のセグメント・書式タグの間を通常の文字のセグメントで埋め、
	// 改行の位置でセグメントを分ける(bLinks: リンク等のセグメントを残す)
	//
	void createNormalTextSegments(boolean bLinks)
	{
		synchronized (oTSLockObject) {
			char[] cl = clMsg;
			int n = nMsgLength;
			V2CTextSegment[] old = vlTextSegment;
			// Without bLinks the existing segments are ignored, and everything is rebuilt from the
			// text and the tags.
			int nOld = bLinks ? nTextSegment : 0;
			// リンク等(重なったものは後から加えたほうを捨てる)
			V2CTextSegment[] links = new V2CTextSegment[nOld];
			System.arraycopy(old, 0, links, 0, nOld);
			// Sorted by start. A link that starts before the end of the link taken last is skipped
			// by the end < pos check.
			Arrays.sort(links, cmpSegment);
			ArrayList tags = alTags != null ? alTags : new ArrayList();
			vlTextSegment = new V2CTextSegment[nOld * 2 + tags.size() + 8];
			nTextSegment = 0;
			int pos = 0;
			int iTag = 0;
			// k runs one past the last link; the null link then fills from pos to the text end,
			// with bLast set so that tags at the very end are placed.
			for (int k = 0; k <= links.length; k++) {
				V2CTextSegment link = k < links.length ? links[k] : null;
				int end = link != null ? link.getSegmentStartIndex() : n;
				if (link != null && end < pos) {
					continue;
				}
				iTag = addPlain(cl, pos, end, tags, iTag, link == null);
				if (link == null) {
					break;
				}
				// リンクの途中の改行はリンクを分けずに次に回す
				int le = link.getSegmentEndIndex();
				addTextSegment(link);
				pos = le;
				// A '\n' right after a link becomes the link's newLineNext flag and belongs to no
				// segment.
				if (pos < n && cl[pos] == '\n') {
					link.setNewLineNext(true);
					pos++;
				}
			}
			// The tags now live in vlTextSegment; with alTags null, processHTMLTags2 returns at
			// once and a later call here places no tags.
			alTags = null;
			ilDrawOrder = null;
		}
	}

	//
	// [from, to)を改行で分けた通常のセグメントにし、その間の書式タグも入れる
	//
	private int addPlain(char[] cl, int from, int to, ArrayList tags, int iTag, boolean bLast)
	{
		int nTags = tags.size();
		int start = from;
		// i runs up to and including 'to' so that tags at 'to' can be placed; those go in only
		// when bLast, and otherwise wait for the link that starts there.
		for (int i = from; i <= to; i++) {
			// この位置のタグ
			while (iTag < nTags && ((V2CTextSegment)tags.get(iTag)).getSegmentStartIndex() <= i
				   && (i < to || bLast)) {
				if (i > start) {
					addTextSegment(new V2CTextSegment(cl, start, i, V2CTextSegment.MASK_NORMAL));
					start = i;
				}
				V2CTextSegment t = (V2CTextSegment)tags.get(iTag++);
				// A tag whose position fell inside the preceding link (before 'from') is moved to
				// i.
				t.setSegmentStartIndex(i);
				t.setCharArray(cl);
				addTextSegment(t);
			}
			if (i == to) {
				break;
			}
			// Each '\n' ends a plain segment with newLineNext set and belongs to no segment. E.g.
			// "ab\ncd" gives [0,2) with newLineNext, then [3,5).
			if (cl[i] == '\n') {
				V2CTextSegment seg = new V2CTextSegment(cl, start, i, V2CTextSegment.MASK_NORMAL);
				seg.setNewLineNext(true);
				addTextSegment(seg);
				start = i + 1;
			}
		}
		if (to > start) {
			addTextSegment(new V2CTextSegment(cl, start, to, V2CTextSegment.MASK_NORMAL));
		}
		return iTag;
	}

	//
	// 末尾の改行と空のセグメントを取り除く
	//
	void checkRedundantNewLineNext()
	{
		synchronized (oTSLockObject) {
			// Walking back from the last segment, it removes empty plain segments (except at index
			// 0), clears newLineNext flags, passes over HTML tag segments, and stops at the first
			// other segment. E.g. "a\n\n" gives [0,1) and [2,2), both with the flag; the empty one
			// is removed and [0,1) loses its flag.
			for (int i = nTextSegment - 1; i >= 0; i--) {
				V2CTextSegment seg = vlTextSegment[i];
				if (seg.getType() == V2CTextSegment.MASK_NORMAL && seg.length() == 0 && i > 0) {
					removeTextSegment(i);
					continue;
				}
				if (seg.newLineNext()) {
					seg.setNewLineNext(false);
					continue;
				}
				if (seg.getType() == V2CTextSegment.MASK_HTMLTAG) {
					continue;
				}
				break;
			}
		}
	}

	V2CTextSegment[] getTextSegments()
	{
		return vlTextSegment;
	}

	int getSegmentCount()
	{
		return nTextSegment;
	}

	int[] getDrawOrder()
	{
		return ilDrawOrder;
	}

	//////////////////////////////////////////////////////////////////////
	// キーワード
	//

	//
	// 一致した項目の中で最も大きい音声の重みを返す(一致した項目はmatchedの同じ位置に入れる)
	//
	int checkKeywordHighlight(V2CKeywordHighlightItem[] items, String[] saSound, V2CKeywordHighlightItem[] matched)
	{
		// nBest stays -1 when no matching item names a sound; on equal weights the earlier item is
		// kept, since only a larger weight replaces it.
		int nBest = -1;
		String sSound = null;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				V2CKeywordHighlightItem item = items[i];
				if (item == null || !item.find(this)) {
					continue;
				}
				if (matched != null && i < matched.length) {
					matched[i] = item;
				}
				String s = item.getSoundName();
				if (s != null && item.getWeight() > nBest) {
					nBest = item.getWeight();
					sSound = s;
				}
			}
		}
		// With saSound the sound name goes to the caller; otherwise it goes to
		// postCheckKeywordHighlight, which is empty in this class.
		if (saSound != null) {
			saSound[0] = sSound;
		} else {
			postCheckKeywordHighlight(sSound, true);
		}
		return nBest;
	}

	//
	// 一致した項目の重みのうちnWeightより大きいものを返す(名前ではアバタも決める)
	//
	int checkKeywordHighlightWeight(V2CKeywordHighlightItem[] items, int nWeight)
	{
		if (items == null) {
			return nWeight;
		}
		String sAvatar = null;
		int nAvatarWeight = Integer.MIN_VALUE;
		for (int i = 0; i < items.length; i++) {
			V2CKeywordHighlightItem item = items[i];
			if (item == null || !item.find(this)) {
				continue;
			}
			// The result is the largest of nWeight and the weight of each matching item, and each
			// matching item is marked applied.
			int w = item.getWeight();
			if (w > nWeight) {
				nWeight = w;
			}
			if (item instanceof V2CNameKeywordHighlightItem) {
				String s = ((V2CNameKeywordHighlightItem)item).getAvatarName();
				if (s != null && w > nAvatarWeight) {
					nAvatarWeight = w;
					sAvatar = s;
				}
			}
			item.setApplied();
		}
		// nAvatarWeight changes only for a name item with an avatar name, so
		// postCheckKeywordHighlight is called only when one was found.
		if (nAvatarWeight != Integer.MIN_VALUE) {
			postCheckKeywordHighlight(sAvatar, false);
		}
		return nWeight;
	}

	//
	// キーワード判定の結果を受け取る(音声名/アバタ名、名前で使う)
	//
	void postCheckKeywordHighlight(String sName, boolean bForSound)
	{
	}

	//
	// ハイライトの範囲を求める
	//
	void applyKeywordHighlight(V2CKeywordHighlightItem[] items)
	{
		if (items == null) {
			return;
		}
		// New regions are added to any already in alKeywords, then the whole list is sorted and
		// its overlaps trimmed again.
		ArrayList al = alKeywords;
		for (int i = 0; i < items.length; i++) {
			V2CKeywordHighlightItem item = items[i];
			if (item == null || !item.isActive() || !item.isHighlightDefined()) {
				continue;
			}
			if (al == null) {
				al = new ArrayList();
			}
			findRegions(item, al);
		}
		if (al != null) {
			alKeywords = normalizeRegions(al);
		}
	}

	//
	// 項目が一致する範囲を全て加える
	//
	void findRegions(V2CKeywordHighlightItem item, ArrayList al)
	{
		if (item.isRegEx()) {
			Pattern p = item.getPattern();
			if (p == null) {
				return;
			}
			Matcher m = p.matcher(this);
			while (m.find()) {
				// Empty matches make no region.
				if (m.end() > m.start()) {
					al.add(new V2CHighlightRegion(item, m.start(), m.end()));
				}
			}
			return;
		}
		String w = item.getWord();
		if (w == null || w.length() == 0) {
			return;
		}
		// Only the text goes through normalizeCase; the word is searched as getWord returns it.
		String s = toString();
		if (!item.isCaseSensitive()) {
			s = V2CMiscUtil.normalizeCase(s);
		}
		// The search resumes after each hit, so hits never overlap: "aa" in "aaa" gives only
		// [0,2).
		for (int i = s.indexOf(w); i >= 0; i = s.indexOf(w, i + w.length())) {
			al.add(new V2CHighlightRegion(item, i, i + w.length()));
		}
	}

	//
	// 開始位置順に並べ、重なりは先のものを優先して削る
	//
	static ArrayList normalizeRegions(ArrayList al)
	{
		V2CHighlightRegion[] rl = (V2CHighlightRegion[])al.toArray(new V2CHighlightRegion[al.size()]);
		Arrays.sort(rl, new Comparator() {
			public int compare(Object o1, Object o2)
			{
				return ((V2CHighlightRegion)o1).iBegin - ((V2CHighlightRegion)o2).iBegin;
			}
		});
		ArrayList out = new ArrayList();
		// last is the end of the latest kept region. A region ending at or before it is dropped,
		// and one starting inside it is cut to start there, changing iBegin in place. E.g. [0,5),
		// [3,8), [4,5) gives [0,5), [5,8).
		int last = 0;
		for (int i = 0; i < rl.length; i++) {
			V2CHighlightRegion r = rl[i];
			if (r.iEnd <= last) {
				continue;
			}
			if (r.iBegin < last) {
				r.iBegin = last;
			}
			out.add(r);
			last = r.iEnd;
		}
		return out;
	}

	//
	// ハイライト範囲にかかるセグメントに印をつける
	//
	void setContainKeyword()
	{
		ArrayList al = alKeywords;
		synchronized (oTSLockObject) {
			for (int i = 0; i < nTextSegment; i++) {
				V2CTextSegment seg = vlTextSegment[i];
				boolean b = false;
				// Only segments sharing the current clMsg are checked; a segment is marked when
				// any region overlaps its half-open range, e.g. segment [3,6) and region [5,9).
				if (al != null && seg.clMsg == clMsg) {
					int s = seg.getSegmentStartIndex(), e = seg.getSegmentEndIndex();
					for (int k = 0; k < al.size() && !b; k++) {
						V2CHighlightRegion r = (V2CHighlightRegion)al.get(k);
						b = r.iBegin < e && s < r.iEnd;
					}
				}
				seg.setContainKeyword(b);
			}
		}
	}

	//
	// ハイライトを解除する
	//
	void resetHighlight0()
	{
		// Drops all regions and unmarks every segment.
		alKeywords = null;
		bHighlightChecked = false;
		setContainKeyword();
	}

	ArrayList getKeywordRange()
	{
		return alKeywords;
	}

	//////////////////////////////////////////////////////////////////////
	// CharSequence
	//

	public int length()
	{
		return nMsgLength;
	}

	public char charAt(int i)
	{
		return clMsg[i];
	}

	public CharSequence subSequence(int start, int end)
	{
		return new V2CCharSequence(clMsg, start, end);
	}

	String getSubstring(int start, int end)
	{
		return new String(clMsg, start, end - start);
	}

	public String toString()
	{
		return new String(clMsg, 0, nMsgLength);
	}
}
