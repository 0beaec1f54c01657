/*
 * Holds one post of a thread and turns its raw dat fields into display state. A dat line is split
 * into name, mail, date field and body; doParse then resolves the name through a shared name table
 * and applies the replacement rules. It also splits the date field into time, ID, BE and stock
 * labels, and breaks the body into text segments for URLs, reply anchors, ID references, the
 * avatar and the BE icon. The segment array inherited from V2CHTMLString is read and changed only
 * while holding oTSLockObject. findNGWords rebuilds the hide state from scratch, and
 * setRecursiveNG and setResNumHide layer chained and number-based hiding over that result.
 */
package org.welrazo.v2c;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// スレッドの1レス(名前・メール・日付とID・本文)。本文はV2CHTMLStringとして解析し、NG・参照・リンクの状態を持つ
class V2CResItem extends V2CHTMLString
{
	//////////////////////////////////////////////////////////////////////
	// static
	//

	// URLに使える文字(0以外)
	static final byte[] blHTTP = new byte[128];
	// Twitterのユーザ名・ハッシュタグに使える文字(英数字と'_')
	static final byte[] blTwitterRefChar = new byte[128];
	static {
		// Letters and digits are marked in both tables. The tables are indexed by char, so every
		// lookup must first check that the char is below 128, as toIDForDupCheck2 and checkSSSP
		// do.
		String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < s.length(); i++) {
			blHTTP[s.charAt(i)] = 1;
			blTwitterRefChar[s.charAt(i)] = 1;
		}
		// Only the Twitter table takes '_', and only the URL table takes the symbols added next.
		blTwitterRefChar['_'] = 1;
		String t = "-._~:/?#[]@!$&'()*+,;=%";
		for (int i = 0; i < t.length(); i++) {
			blHTTP[t.charAt(i)] = 1;
		}
	}

	// IDの日付の区切り(日本時間の0時)を協定世界時の0時からのずれで表す
	static final long ltTimeOffset = -9L * 60 * 60 * 1000;

	/**
	 * One day in milliseconds; getDayOfWeek divides by it after shifting the time into Japan's
	 * day.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	// 表示中の現在時刻(経過時間の表示に使う、0なら未取得)
	private static long ltCurrentTime;

	// 日付欄の日付と時刻
	private static final Pattern pDate = Pattern.compile(
		"(\\d{2,4})/(\\d{1,2})/(\\d{1,2})[^ 0-9]*\\s*(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?");
	// 日付欄のID等(ラベルと値)
	private static final Pattern pIDField = Pattern.compile(
		"(\\s*(?:ID|HOST|発信元)[:：])(\\S+)");
	/**
	 * Group 1 is the numeric BE number and group 2 is everything after the dash up to the next
	 * space. For example, "BE:123-2BP(1)" gives "123" and "2BP(1)".
	 */
	private static final Pattern pBeField = Pattern.compile("\\s*BE[:：](\\d+)-(\\S+)");
	private static final Pattern pStockField = Pattern.compile("\\s*株価【(\\w+)】");
	private static final Pattern pYutaiField = Pattern.compile("\\s*(株主優待\\S*)");
	// 本文のレスアンカー
	private static final Pattern pResAnchor = Pattern.compile(
		"(?:>>|≫|＞＞|>|＞)\\s*([0-9０-９]+(?:\\s*[-－ー,，、=]\\s*[0-9０-９]+)*)");
	// 本文のURL
	private static final Pattern pURL = Pattern.compile(
		"(?:h?ttps?|ftp)://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+|ttps?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+|www\\.[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+|sssp://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+");
	// 本文中のID
	private static final Pattern pIDRef = Pattern.compile("ID:[0-9A-Za-z+/.]{8,10}");
	// ローカルスレッドに引用したレスの出典
	private static final Pattern pAnnotation = Pattern.compile("<!--V2CANOT\\s+src=\"([^\"]+)\"\\s*-->");

	// 表示状態
	static final byte DISP_NORMAL = 0;       // 表示
	/**
	 * Only DISP_NORMAL counts as shown. The other values record whether setRecursiveNG,
	 * setResNumHide or setNG hid the post, and getNGReasonString turns that into text.
	 */
	static final byte DISP_RECURSIVE = 1;    // 参照先が非表示なので非表示
	static final byte DISP_RESNUMHIDE = 2;   // レス番で非表示
	static final byte DISP_NG = 3;           // NG/非表示ワード等で非表示

	//
	// 文字参照を文字にする(<br>は改行、他のタグは取り除く)
	//
	static String replaceEscapes(String s)
	{
		// Without '&' or '<' there is nothing to unescape, so the string is returned as is and no
		// parser is built.
		if (s == null || s.indexOf('&') < 0 && s.indexOf('<') < 0) {
			return s;
		}
		// A throwaway parser runs the same line-breaking, tag and escape steps as the body, and
		// its text is returned.
		V2CHTMLString h = new V2CHTMLString(false);
		h.breakMessageLines(s, false);
		h.processHTMLTags();
		h.replaceEscapes();
		return h.toString();
	}

	//
	// 重複判定用のID(2chの9文字のIDは末尾の端末記号を除いた8文字)
	//
	static String toIDForDupCheck2(String sID)
	{
		if (sID == null) {
			return null;
		}
		// Only nine-character IDs lose their last char, e.g. "abcdefgh0" becomes "abcdefgh". IDs
		// starting with "???" are kept whole.
		if (sID.length() == 9 && !sID.startsWith("???")) {
			char c = sID.charAt(8);
			// The char < 128 test keeps the table lookup in range; a non-ASCII ninth char leaves
			// the ID unchanged.
			if (c < 128 && blHTTP[c] != 0) {
				return sID.substring(0, 8);
			}
		}
		return sID;
	}

	//
	// 非表示IDとして登録するID(使えないIDならnull)
	//
	static String toIDForNGID(String sID)
	{
		if (sID == null) {
			return null;
		}
		// Example: " ID:abcdefgh0 " is trimmed, loses its "ID:" prefix and then its device char,
		// giving "abcdefgh".
		sID = sID.trim();
		if (sID.startsWith("ID:")) {
			sID = sID.substring(3);
		}
		// IDs of one or two chars, or masked ones starting with "???", cannot be registered and
		// give null.
		if (sID.length() <= 2 || sID.startsWith("???")) {
			return null;
		}
		return toIDForDupCheck2(sID);
	}

	//
	// 文字列中のレス番(1から)を0からの番号の配列にする。nLimit未満、最大nMaxCount個。
	// bStrict: 文字列全体がレス番の指定でなければnull
	// 例: "1-3,5" -> {0, 1, 2, 4}
	//
	static int[] getNumberInString(String s, int nLimit, int nMaxCount, boolean bStrict)
	{
		if (s == null) {
			return null;
		}
		int n = s.length();
		int i = 0;
		// 先頭の">"や空白は読み飛ばす
		while (i < n && (isGT(s.charAt(i)) || s.charAt(i) == ' ' || s.charAt(i) == '\u3000')) {
			i++;
		}
		// The buffer is capped at 1024 entries; a zero or negative nMaxCount gives an empty
		// buffer, so nothing is added and null is returned.
		int[] buf = new int[Math.max(0, Math.min(nMaxCount, 1024))];
		int count = 0;
		int nFrom = -1;
		boolean bRange = false;
		int v = -1;
		// The loop runs one step past the end with the sentinel '\0', so a number or range still
		// pending at the end is flushed.
		for (; i <= n; i++) {
			char c = i < n ? toHalfWidth(s.charAt(i)) : '\0';
			if (c >= '0' && c <= '9') {
				v = (v < 0 ? 0 : v * 10) + (c - '0');
				// Numbers above 100000000 make the whole string invalid instead of overflowing
				// int.
				if (v > 100000000) {
					return null;
				}
				continue;
			}
			if (c == '-') {
				// A range with no start begins at 1: "-3" gives {0, 1, 2}.
				nFrom = v < 0 ? 1 : v;
				bRange = true;
				v = -1;
				continue;
			}
			// 数・範囲を確定する
			if (bRange) {
				// A range with no end runs to nLimit: with nLimit 10, "5-" gives 4 through 9.
				int to = v < 0 ? nLimit : v;
				count = addRange(buf, count, nFrom, to, nLimit);
				bRange = false;
			} else if (v >= 0) {
				count = addRange(buf, count, v, v, nLimit);
			}
			v = -1;
			// These separators only end the current number; any other char ends parsing or, under
			// bStrict, fails it.
			if (c == ',' || c == '=' || c == '、' || c == ' ') {
				continue;
			}
			if (c == '\0') {
				break;
			}
			if (bStrict) {
				return null;
			}
			// 末尾の"n"(>>1を除く)などで終わり
			break;
		}
		// If no number survives the limits, the result is null rather than an empty array.
		if (count == 0) {
			return null;
		}
		int[] out = new int[count];
		System.arraycopy(buf, 0, out, 0, count);
		return out;
	}

	private static int addRange(int[] buf, int count, int from, int to, int nLimit)
	{
		// Reversed ranges are swapped, so "3-1" yields the same {0, 1, 2} as "1-3".
		if (from > to) {
			int t = from;
			from = to;
			to = t;
		}
		// Number 0 is skipped because k starts at 1. Output stops at the first index at or past
		// nLimit, or when the buffer is full.
		for (int k = Math.max(from, 1); k <= to && count < buf.length; k++) {
			if (k - 1 >= nLimit) {
				break;
			}
			buf[count++] = k - 1;
		}
		return count;
	}

	private static boolean isGT(char c)
	{
		return c == '>' || c == '＞' || c == '≫';
	}

	private static char toHalfWidth(char c)
	{
		// Full-width digits become ASCII, so "１２" is read as 12.
		if (c >= '０' && c <= '９') {
			return (char)(c - '０' + '0');
		}
		// These dash-like chars, the long vowel mark included, all act as the range dash.
		if (c == '－' || c == 'ー' || c == '―' || c == '‐') {
			return '-';
		}
		if (c == '，') {
			return ',';
		}
		return c;
	}

	//
	// 日本時間の曜日(0:日曜〜6:土曜)
	//
	static int getDayOfWeek(long lt)
	{
		// The time is shifted nine hours later before counting whole days. Day 0, 1 January 1970,
		// was a Thursday, hence the +4: lt = 0 gives floorDiv(32400000, DAY) = 0, then (0 + 4) mod
		// 7 = 4.
		long day = Math.floorDiv(lt - ltTimeOffset, DAY);
		return (int)Math.floorMod(day + 4, 7L);
	}

	//
	// 経過時間の表示に使う現在時刻を捨てる(描画の前に呼ぶ)
	//
	static void clearCurrentTime()
	{
		ltCurrentTime = 0;
	}

	private static long getCurrentTime()
	{
		long lt = ltCurrentTime;
		// The first call after clearCurrentTime fixes "now", so all relative times drawn in one
		// pass agree.
		if (lt == 0) {
			lt = System.currentTimeMillis();
			ltCurrentTime = lt;
		}
		return lt;
	}

	//
	// 既に重みnCurrentWeight(透明ならbTP)が適用されているとき、重みnItemWeight(bTPItem)の項目を調べなくてよいか
	// (重みの大きいものが優先、同じ重みなら透明にするものだけ調べる)
	//
	static boolean skipNG(int nCurrentWeight, int nItemWeight, boolean bTP, boolean bTPItem)
	{
		// Example: with weight 3 applied, an item of weight 2 is skipped and one of weight 5 is
		// checked. At equal weight, only a transparent item is checked, and only while the applied
		// state is opaque.
		if (nItemWeight != nCurrentWeight) {
			return nItemWeight < nCurrentWeight;
		}
		return bTP || !bTPItem;
	}

	//
	// 協定世界時としての年月日時分秒をミリ秒にする
	//
	static long calcTimeInMillis(int y, int mo, int d, int h, int mi, int s)
	{
		// 3月始まりの年で日数を数える
		int yy = mo <= 2 ? y - 1 : y;
		// Worked example: 1970-01-01 gives yy 1969, era 4, yoe 369, mp 10, doy 306, doe 135080,
		// and days 584388 + 135080 - 719468 = 0. Months are counted from March so the leap day
		// falls at the end of the counted year.
		int era = Math.floorDiv(yy, 400);
		int yoe = yy - era * 400;
		int mp = (mo + 9) % 12;
		int doy = (153 * mp + 2) / 5 + d - 1;
		int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		long days = (long)era * 146097 + doe - 719468;
		// Seconds are added here but not milliseconds; parseDateAndID adds those itself.
		return ((days * 24 + h) * 60 + mi) * 60000L + s * 1000L;
	}

	//////////////////////////////////////////////////////////////////////
	// メンバ
	//

	int iRes;                       // レス番(0から)
	String sName;                   // 名前欄(datのまま)
	String sMail;                   // メール欄(datのまま)
	String sDateField;              // 日付欄(datのまま、IDなどを含む)
	String sRawMessage;             // 本文(datのまま)
	/**
	 * An empty aux string is stored as null, so callers only need a null check.
	 */
	String sAux;                    // 補助情報(ホスト名など)
	V2CName vName;
	String sMailText;               // 表示するメール
	String sTime;                   // 表示する日付
	/**
	 * Zero means the date field had no usable date; the NG-ID lookup and isSpecialTimeID rely on
	 * this.
	 */
	long lTime;                     // 日時(ミリ秒、不明なら0)
	byte bTimeFlags;                // 1:秒あり 2:秒未満あり
	String sID;
	String sIDLabel;
	char cPostDevice;
	int iBeID0;
	String sBeNumber;
	String sBePoint;
	String sStock;
	String sYutai;
	V2CThreadRes vThreadRes;

	/**
	 * Counts only URL links that parsed, not reply anchors or ID references.
	 */
	int nLinks;                     // リンクのセグメント数
	int nResRefs;                   // レスアンカーのセグメント数
	int nRefCount;                  // このレスを参照しているレスの数
	/**
	 * Together with nRefCount, this lets isRefCountUpdated report a change since the last
	 * updateLastRefCount; nLastIDNum does the same for the ID count.
	 */
	int nLastRefCount;
	int nIDIndex;                   // 同じIDの中で何番目か(1から、0なら不明)
	int nLastIDNum;
	int nAuxRepNum;

	// NG
	byte nDispState;
	/**
	 * Weight of the item that decided the display state; a positive value also makes isNGApplied
	 * true, so lower-weight items are skipped.
	 */
	byte iNGWeight;
	/**
	 * Whether the current hiding is transparent; setRecursiveNG copies it from the cause.
	 */
	boolean bTPNG;
	/**
	 * The item last passed to setNG; it is null while no item has been applied.
	 */
	V2CNGItem vNGItem;
	V2CResItem vNGCause;            // 再帰的非表示の原因のレス
	byte nNanasi;                   // スクリプトによる名無し判定(1:名無し -1:名無しでない 0:未設定)

	V2CResItem()
	{
		super(false);
	}

	/**
	 * Null fields become empty strings, so the parsers never need null checks on the raw fields.
	 */
	V2CResItem(int iRes, String sName, String sMail, String sDateField, String sMessage, String sAux, V2CThreadRes vRes)
	{
		super(false);
		this.iRes = iRes;
		this.sName = sName != null ? sName : "";
		this.sMail = sMail != null ? sMail : "";
		this.sDateField = sDateField != null ? sDateField : "";
		this.sRawMessage = sMessage != null ? sMessage : "";
		this.sAux = sAux != null && sAux.length() > 0 ? sAux : null;
		vThreadRes = vRes;
	}

	//
	// "名前<>メール<>日付 ID<>本文<>タイトル"を"<>"で分ける
	//
	static String[] splitDatLine(String line)
	{
		ArrayList al = new ArrayList();
		int i = 0;
		// Each "<>" ends a field and the remainder is the last one. For example, "a<>b<>" gives
		// {"a", "b", ""}.
		for (int j; (j = line.indexOf("<>", i)) >= 0; i = j + 2) {
			al.add(line.substring(i, j));
		}
		al.add(line.substring(i));
		return (String[])al.toArray(new String[al.size()]);
	}

	//
	// datの1行からレスを作る(解析はdoParseで)。したらばのrawmode(bJBBS)は先頭にレス番、末尾にIDがある。
	// 欄の足りない壊れた行は、その行を本文にする。
	//
	static V2CResItem createFromDatLine(int iRes, String line, boolean bJBBS, V2CThreadRes vRes)
	{
		String[] f = splitDatLine(line);
		// In this layout f[0] is the post number, f[1] to f[4] are name, mail, date and body, and
		// f[6] is the ID. The ID is added to the date text as " ID:" so parseDateAndID finds it
		// like a normal ID field.
		if (bJBBS && f.length >= 7) {
			String date = f[6].length() > 0 ? f[3] + " ID:" + f[6] : f[3];
			return new V2CResItem(iRes, f[1], f[2], date, f[4], null, vRes);
		}
		if (f.length >= 4) {
			return new V2CResItem(iRes, f[0], f[1], f[2], f[3], null, vRes);
		}
		// A line with fewer than four fields keeps the whole line as its body, with empty name,
		// mail and date.
		return new V2CResItem(iRes, "", "", "", line, null, vRes);
	}

	//////////////////////////////////////////////////////////////////////
	// 解析
	//

	//
	// 名前・日付・本文を解析する(何度呼んでもよい)。hmNameは名前の出現回数を数える表(なければnull)
	//
	void doParse(V2CThreadRes vRes, HashMap hmName)
	{
		// Storing vRes here lets later calls such as getIDRepNum and getResLabel reach the thread
		// without it being passed in.
		vThreadRes = vRes;
		V2CReplaceStr[] rs = vRes != null ? vRes.vlReplaceStr : null;
		// 名前(同じ名前のレスは同じV2CNameを使い、その出現回数を数える)
		if (sName != null) {
			V2CName vExist = null;
			// A given hmName takes priority; otherwise the thread's own name table is consulted,
			// but only to read from.
			HashMap hm = hmName != null ? hmName : (vRes != null ? vRes.hmName : null);
			if (hm != null) {
				synchronized (hm) {
					vExist = (V2CName)hm.get(sName);
				}
			}
			// A name reused from the given table is counted once more and shared between posts
			// with the same raw name.
			if (hmName != null && vExist != null) {
				vExist.inc();
				vName = vExist;
			} else {
				// Name replacement rules are passed only when the thread enables name replacement.
				V2CName name = new V2CName(iRes, sName, vRes != null && vRes.bReplaceNameStr ? rs : null);
				name.sRawName = sName;
				name.parse();
				// This happens only when the name came from the thread's table and no hmName was
				// given; the new name copies its repeat count instead of raising it.
				if (vExist != null) {
					name.setRepeat(vExist.nRepeat);
				}
				if (hmName != null) {
					synchronized (hmName) {
						hmName.put(sName, name);
					}
				}
				vName = name;
			}
		}
		// The name's NG and avatar check is run during parsing as well, before findNGWords runs it
		// again.
		if (vName != null && vRes != null) {
			vName.checkNGAndAvatar(vRes.vNameKWHighlightSet);
		}
		// メール
		if (sMail != null) {
			String mail = sMail;
			if (vRes != null && vRes.bReplaceMailStr && rs != null) {
				mail = replace(mail, rs, V2CReplaceStr.TARGET_MAIL);
			}
			sMailText = replaceEscapes(mail);
		}
		parseDateAndID(vRes);
		// 本文
		if (sRawMessage != null) {
			String msg = sRawMessage;
			if (vRes != null && vRes.bReplaceMessageStr && rs != null) {
				msg = replace(msg, rs, V2CReplaceStr.TARGET_MESSAGE);
			}
			// datの本文は前後に空白が1つずつ入っている
			int s = msg.startsWith(" ") ? 1 : 0;
			// The length test stops a body made of a single space from being cut twice. For " ", s
			// is 1 and e stays 1, so the body becomes "".
			int e = msg.length() > s && msg.endsWith(" ") ? msg.length() - 1 : msg.length();
			breakMessageLines(msg.substring(s, e), false);
		}
		parseMessage(vRes);
	}

	//
	// 本文の文字配列ができてから呼ぶ(ツイートの作成直後など)
	//
	void doParseX(V2CThreadRes vRes)
	{
		vThreadRes = vRes;
		if (vName == null && sName != null) {
			vName = new V2CName(sName);
			vName.parse();
		}
		parseMessage(vRes);
	}

	private void parseMessage(V2CThreadRes vRes)
	{
		// Tags and escapes are resolved before any pattern runs, so the patterns see the text as
		// displayed.
		processHTMLTags();
		replaceEscapes();
		processHTMLTags2();
		// Segments are cleared under the lock so reparsing never leaves stale segments beside new
		// ones.
		synchronized (oTSLockObject) {
			vlTextSegment = new V2CTextSegment[8];
			nTextSegment = 0;
		}
		nLinks = 0;
		nResRefs = 0;
		// URLs are found first, so anchors and ID references that overlap a link are dropped by
		// overlaps.
		findNormalLinks(vRes);
		findResRefs();
		findIDRefs(vRes);
		createNormalTextSegments(true);
		addAvatar();
		checkSSSP();
		checkRedundantNewLineNext();
	}

	private static String replace(String s, V2CReplaceStr[] rs, int target)
	{
		char[] cl = s.toCharArray();
		V2CCharSequence cs0 = new V2CCharSequence(cl, 0, cl.length), cs = cs0;
		for (int i = 0; i < rs.length; i++) {
			cs = rs[i].replace(cs, target);
		}
		// The identity check returns the original string when no rule produced a new sequence.
		return cs != cs0 ? cs.toString() : s;
	}

	//
	// 日付欄を日付・ID・BE等に分ける
	//
	void parseDateAndID(V2CThreadRes vRes)
	{
		String s = sDateField;
		if (s == null) {
			return;
		}
		s = replaceEscapes(s);
		// Every derived field is cleared first, so a reparse never keeps a value from an earlier
		// date field.
		sID = null;
		sIDLabel = null;
		cPostDevice = 0;
		iBeID0 = 0;
		sBeNumber = null;
		sBePoint = null;
		sStock = null;
		sYutai = null;
		bTimeFlags = 0;
		// Each match is deleted from the buffer, so later patterns and the date text only see what
		// is left. BE goes first, then stock, benefit and ID.
		StringBuffer sb = new StringBuffer(s);
		Matcher m = pBeField.matcher(sb);
		if (m.find()) {
			sBeNumber = m.group(1);
			sBePoint = m.group(2);
			try {
				iBeID0 = Integer.parseInt(sBeNumber);
			} catch (NumberFormatException e) {
				iBeID0 = 0;
			}
			sb.delete(m.start(), m.end());
		}
		m = pStockField.matcher(sb);
		if (m.find()) {
			sStock = m.group(1);
			sb.delete(m.start(), m.end());
		}
		m = pYutaiField.matcher(sb);
		if (m.find()) {
			sYutai = m.group(1);
			sb.delete(m.start(), m.end());
		}
		m = pIDField.matcher(sb);
		if (m.find()) {
			sIDLabel = m.group(1);
			sID = m.group(2);
			// Only nine-char IDs that are not masked carry a device char. For example, "abcdefgh0"
			// sets cPostDevice to '0'.
			if (sID.length() == 9 && !sID.startsWith("???")) {
				cPostDevice = sID.charAt(8);
			}
			sb.delete(m.start(), m.end());
		}
		// Whatever remains after the deletions becomes the shown date, even when no date pattern
		// matches it.
		String sDate = sb.toString().trim();
		sTime = sDate;
		lTime = 0;
		m = pDate.matcher(sDate);
		if (m.find()) {
			int y = Integer.parseInt(m.group(1));
			// Two-digit years are taken as 2000s: "10/01/02" becomes 2010.
			if (y < 100) {
				y += 2000;
			}
			int mo = Integer.parseInt(m.group(2));
			int d = Integer.parseInt(m.group(3));
			int h = Integer.parseInt(m.group(4));
			int mi = Integer.parseInt(m.group(5));
			int sec = 0, ms = 0;
			if (m.group(6) != null) {
				sec = Integer.parseInt(m.group(6));
				bTimeFlags |= 1;
				if (m.group(7) != null) {
					// The fraction is padded and cut to milliseconds: ".67" gives "6700", then
					// "670", so 670 ms.
					String f = (m.group(7) + "00").substring(0, 3);
					ms = Integer.parseInt(f);
					bTimeFlags |= 2;
				}
			}
			// Out-of-range month or day leaves lTime at 0 rather than producing a wrong instant;
			// hours and minutes are not checked.
			if (mo >= 1 && mo <= 12 && d >= 1 && d <= 31) {
				// The date is read as Japan time, so the fixed nine hours are subtracted to get
				// UTC milliseconds.
				lTime = calcTimeInMillis(y, mo, d, h, mi, sec) + ms + ltTimeOffset;
			}
		}
	}

	//
	// 本文中のURLをリンクにする
	//
	void findNormalLinks(V2CThreadRes vRes)
	{
		Matcher m = pURL.matcher(this);
		char[] cl = clMsg;
		while (m.find()) {
			int s = m.start(), e = m.end();
			// 末尾の句読点・括弧はURLに含めない
			while (e > s && ".,)]".indexOf(cl[e - 1]) >= 0) {
				e--;
			}
			if (cl[s] == 's' && e - s > 7 && new String(cl, s, 7).equals("sssp://")) {
				continue;
			}
			V2CLinkTextSegment lts = new V2CLinkTextSegment(iRes, cl, s, e);
			// Only matches that parseURL accepts become segments and are counted in nLinks.
			if (lts.parseURL()) {
				synchronized (oTSLockObject) {
					addTextSegment(lts);
				}
				nLinks++;
			}
		}
	}

	//
	// レスアンカーをリンクにする
	//
	void findResRefs()
	{
		Matcher m = pResAnchor.matcher(this);
		char[] cl = clMsg;
		while (m.find()) {
			int s = m.start(), e = m.end();
			// Anchors inside an existing link segment are ignored.
			if (overlaps(s, e)) {
				continue;
			}
			// Anchors name posts below 100000 and at most 1000 numbers; non-strict parsing accepts
			// text after the numbers.
			int[] nums = getNumberInString(m.group(1), 100000, 1000, false);
			if (nums == null) {
				continue;
			}
			V2CResTextSegment seg = new V2CResTextSegment(iRes, cl, s, e, V2CTextSegment.MASK_RESLINK);
			seg.setResLinkNumber(nums);
			synchronized (oTSLockObject) {
				addTextSegment(seg);
			}
			nResRefs++;
		}
	}

	//
	// 本文中の"ID:xxxxxxxx"をIDのリンクにする
	//
	void findIDRefs(V2CThreadRes vRes)
	{
		Matcher m = pIDRef.matcher(this);
		while (m.find()) {
			int s = m.start(), e = m.end();
			if (overlaps(s, e)) {
				continue;
			}
			V2CResTextSegment seg = new V2CResTextSegment(iRes, clMsg, s, e, V2CTextSegment.MASK_IDLINK);
			synchronized (oTSLockObject) {
				addTextSegment(seg);
			}
		}
	}

	private boolean overlaps(int s, int e)
	{
		synchronized (oTSLockObject) {
			for (int i = 0; i < nTextSegment; i++) {
				V2CTextSegment seg = vlTextSegment[i];
				// Segments are half-open ranges and overlap when each starts before the other
				// ends.
				if (seg.getSegmentStartIndex() < e && s < seg.getSegmentEndIndex()) {
					return true;
				}
			}
		}
		return false;
	}

	//
	// 名前に対応するアバタを本文の先頭に置く
	//
	void addAvatar()
	{
		V2CName name = vName;
		if (name == null) {
			return;
		}
		// The avatar segment is inserted at index 0 so it is drawn before the body text.
		V2CAvatarTextSegment seg = V2CAvatarTextSegment.createTextSegment(name.getAvatarName());
		if (seg != null) {
			synchronized (oTSLockObject) {
				insertTextSegment(0, seg);
			}
		}
	}

	//
	// 本文先頭のBEアイコン(sssp://)を画像にする
	//
	void checkSSSP()
	{
		char[] cl = clMsg;
		int n = nMsgLength;
		if (n < 8 || !new String(cl, 0, 7).equals("sssp://")) {
			return;
		}
		int e = 7;
		// The icon URL ends at a newline, a space, a non-ASCII char or any char not marked in
		// blHTTP.
		while (e < n && cl[e] != '\n' && cl[e] != ' ' && cl[e] < 128 && blHTTP[cl[e]] != 0) {
			e++;
		}
		String sURL = "http://" + new String(cl, 7, e - 7);
		synchronized (oTSLockObject) {
			// アイコンのURLの文字を表示しない
			for (int i = 0; i < nTextSegment; i++) {
				V2CTextSegment seg = vlTextSegment[i];
				// Segments are kept in start order, so the first one at or after the URL's end
				// stops the scan.
				if (seg.getSegmentStartIndex() >= e) {
					break;
				}
				if (seg.getType() == V2CTextSegment.MASK_NORMAL) {
					seg.setHidden(true);
					// A plain segment that runs past the URL's end is split, and only the part
					// after the URL stays visible.
					if (seg.getSegmentEndIndex() > e) {
						V2CTextSegment rest = seg.splitMessageSegment(e);
						if (rest != null) {
							rest.setHidden(false);
							insertTextSegment(i + 1, rest);
						}
					}
				}
			}
			// The icon goes first and ends its line, so the text that follows starts below it.
			V2CSSSPTextSegment sssp = new V2CSSSPTextSegment(iRes, cl, sURL);
			sssp.setNewLineNext(true);
			insertTextSegment(0, sssp);
		}
	}

	//
	// 元の文字列から作り直す必要があるか
	//
	boolean mayBeChangedFromOriginal(V2CThreadRes vRes)
	{
		// Any replacement setting makes shown text differ from the dat, so the post has to be
		// rebuilt from the raw fields.
		return vRes != null && (vRes.bReplaceNameStr || vRes.bReplaceMailStr || vRes.bReplaceMessageStr);
	}

	//
	// 書式タグを挿入する(bStart: 同じ位置のセグメントの前に置く)
	//
	void insertHTMLTag(V2CFontTextSegment tag, boolean bStart)
	{
		int pos = tag.getSegmentStartIndex();
		tag.setCharArray(clMsg);
		synchronized (oTSLockObject) {
			int n = nTextSegment;
			for (int i = 0; i < n; i++) {
				V2CTextSegment seg = vlTextSegment[i];
				int s = seg.getSegmentStartIndex(), e = seg.getSegmentEndIndex();
				// With bStart a tag at a segment's start goes before it; otherwise it goes after
				// the segment that contains or ends at pos.
				if (pos < s || pos == s && bStart) {
					insertTextSegment(i, tag);
					return;
				}
				if (pos < e) {
					V2CTextSegment rest = seg.splitMessageSegment(pos);
					// A null split is handled like a tag at the segment start: the tag goes in
					// front.
					if (rest == null) {
						insertTextSegment(i, tag);
						return;
					}
					insertTextSegment(i + 1, tag);
					insertTextSegment(i + 2, rest);
					return;
				}
			}
			// A tag past every segment is appended at the end.
			addTextSegment(tag);
		}
	}

	//
	// 連続する改行をnMax個までにする(それを超える行は隠す)
	//
	void checkConsecutiveNewLines(int nMax)
	{
		synchronized (oTSLockObject) {
			int nEmpty = 0;
			for (int i = 0; i < nTextSegment; i++) {
				V2CTextSegment seg = vlTextSegment[i];
				int t = seg.getType();
				// Tag segments are skipped so they neither count as empty lines nor break a run.
				if (t == V2CTextSegment.MASK_HTMLTAG) {
					continue;
				}
				if (t == V2CTextSegment.MASK_NORMAL && seg.length() == 0 && seg.newLineNext()) {
					nEmpty++;
					// With nMax 2, the third and later empty lines in a run are hidden; a negative
					// nMax unhides them all.
					seg.setHidden(nMax >= 0 && nEmpty > nMax);
				} else {
					nEmpty = 0;
				}
			}
		}
	}

	//
	// 右から左に書く文字を含むセグメントを印し、行ごとに描画順を作る(変わったらtrue)
	//
	boolean checkRTLChars()
	{
		// The draw order is computed once; a later call leaves it unchanged and returns false.
		if (ilDrawOrder != null) {
			return false;
		}
		synchronized (oTSLockObject) {
			int n = nTextSegment;
			boolean bAny = false;
			for (int i = 0; i < n; i++) {
				V2CTextSegment seg = vlTextSegment[i];
				boolean b = isRTL(seg);
				seg.setRTL(b);
				bAny |= b;
			}
			if (!bAny) {
				return false;
			}
			// 行の中で連続する右から左のセグメントを逆順にする
			int[] order = new int[n];
			// Each run of RTL segments on one line is reversed in place. For LTR, RTL, RTL, RTL
			// the order becomes {0, 3, 2, 1}.
			int i = 0;
			while (i < n) {
				if (!vlTextSegment[i].isRTL()) {
					order[i] = i;
					i++;
					continue;
				}
				int j = i;
				// A segment that ends its line closes the run, so reversal never crosses lines.
				while (j + 1 < n && vlTextSegment[j + 1].isRTL() && !vlTextSegment[j].newLineNext()) {
					j++;
				}
				for (int k = i; k <= j; k++) {
					order[k] = i + j - k;
				}
				i = j + 1;
			}
			ilDrawOrder = order;
			return true;
		}
	}

	private static boolean isRTL(V2CTextSegment seg)
	{
		if (seg.clMsg == null) {
			return false;
		}
		for (int i = seg.getSegmentStartIndex(), e = seg.getSegmentEndIndex(); i < e; i++) {
			// Both Hebrew-type and Arabic-type right-to-left classes count, and one such char
			// marks the whole segment.
			byte d = Character.getDirectionality(seg.clMsg[i]);
			if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
				return true;
			}
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////
	// サムネイル
	//

	//
	// 画像のサムネイルができたリンクの後ろにサムネイルを入れる(入れたらtrue)
	//
	boolean checkThumbnail(int nCheckTime)
	{
		// Without URL links there is nothing to attach a thumbnail to.
		if (nLinks == 0) {
			return false;
		}
		boolean bChanged = false;
		synchronized (oTSLockObject) {
			for (int i = 0; i < nTextSegment; i++) {
				V2CTextSegment seg = vlTextSegment[i];
				if (!(seg instanceof V2CLinkTextSegment)) {
					continue;
				}
				V2CLinkTextSegment lts = (V2CLinkTextSegment)seg;
				V2CLink link = lts.getLink(nCheckTime);
				// Only the segment right after the link is checked, so repeated calls add at most
				// one thumbnail per link.
				boolean bHas = i + 1 < nTextSegment && vlTextSegment[i + 1] instanceof V2CThumbnailImageTextSegment;
				if (!bHas && link != null && link.getThumbnail() != null) {
					// The inserted thumbnail is visited next and skipped, being no link segment.
					insertTextSegment(i + 1, new V2CThumbnailImageTextSegment(lts));
					bChanged = true;
				}
			}
		}
		return bChanged;
	}

	boolean createThumbNail(V2CLinkTextSegment lts)
	{
		synchronized (oTSLockObject) {
			for (int i = 0; i < nTextSegment; i++) {
				if (vlTextSegment[i] != lts) {
					continue;
				}
				// Returns false when the link already has a thumbnail right after it.
				if (i + 1 < nTextSegment && vlTextSegment[i + 1] instanceof V2CThumbnailImageTextSegment) {
					return false;
				}
				insertTextSegment(i + 1, new V2CThumbnailImageTextSegment(lts));
				return true;
			}
		}
		return false;
	}

	boolean deleteThumbNail(V2CLinkTextSegment lts)
	{
		synchronized (oTSLockObject) {
			for (int i = 0; i < nTextSegment; i++) {
				V2CTextSegment seg = vlTextSegment[i];
				// The thumbnail is found through the link it belongs to, not by position.
				if (seg instanceof V2CThumbnailImageTextSegment
					&& ((V2CThumbnailImageTextSegment)seg).getLinkTextSegment() == lts) {
					removeTextSegment(i);
					return true;
				}
			}
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////
	// ハイライト
	//

	//
	// 名前と本文のキーワードハイライトを求める(済んでいれば何もしない)
	//
	void checkHighlight(V2CNameKeywordHighlightSet nsk, V2CKeywordHighlightSet ksk, V2CSpecialKeywordHighlight skh, V2CTextMarker tm)
	{
		V2CName name = vName;
		// Name highlighting is checked on every call; only the body part is done once.
		if (name != null && nsk != null) {
			name.checkHighlight(nsk);
		}
		// The flag makes body highlighting run once until it is cleared.
		if (bHighlightChecked) {
			return;
		}
		bHighlightChecked = true;
		alKeywords = null;
		// The special highlighter inserts its format tags before its highlights are applied, so
		// the highlights can use the new segments.
		if (skh != null) {
			skh.insertHTMLTags(this);
			applyKeywordHighlight(skh.getHighlights(this));
		}
		if (ksk != null) {
			applyKeywordHighlight(ksk.getKeywordHighlightItemArray());
		}
		setContainKeyword();
	}

	void resetHighlight()
	{
		V2CName name = vName;
		if (name != null) {
			name.resetHighlight();
		}
		resetHighlight0();
	}

	boolean hasKeywords()
	{
		ArrayList al = alKeywords;
		return al != null && al.size() > 0;
	}

	//////////////////////////////////////////////////////////////////////
	// NG
	//

	//
	// 名前・メール・ID・BE・本文のNG/非表示を調べる(非表示になったらtrue)
	//
	boolean findNGWords(V2CThreadRes vRes)
	{
		// The state is reset first, so each call judges the post afresh.
		resetDisplayState();
		V2CKeywordHighlightSet vHL = vRes.vKeywordHighlightSet;
		int nWeight = 0;
		if (vHL != null) {
			// Keyword highlight weights and the name's weight set the starting weight; the larger
			// one wins.
			nWeight = checkKeywordHighlightWeight(vHL.getKeywordHighlightItemArray(), nWeight);
		}
		V2CName name = vName;
		if (name != null) {
			int w = name.checkNGAndAvatar(vRes.vNameKWHighlightSet);
			if (w > nWeight) {
				nWeight = w;
			}
		}
		// A positive start weight makes isNGApplied true, so NG items of lower weight are skipped
		// below.
		if (nWeight > 0) {
			iNGWeight = (byte)nWeight;
		}
		// Name, mail, ID, BE, body and extended rules are checked in this order. A later item
		// replaces an earlier result only when skipNG lets it.
		V2CNGWordMatrix vNG = vRes.vNGWordMatrix;
		if (vNG != null) {
			if (name != null) {
				findNGWords(vNG.getNGName(), name.toString());
			}
			findNGWords(vNG.getNGMail(), sMailText != null ? sMailText : "");
			findNGID(vRes);
			findNGBe();
			findNGWords(vNG.getNGMessage(), this);
			findNGEx(vNG.getNGEx());
		}
		return nDispState != DISP_NORMAL;
	}

	//
	// NGワードのセットを文字列に適用する
	//
	void findNGWords(V2CNGWordSet set, CharSequence cs)
	{
		// A missing set or text adds no result.
		if (set == null || cs == null) {
			return;
		}
		V2CNGWordItem[] items = set.getNGWordItemArray();
		if (items == null) {
			return;
		}
		String sLower = null;
		for (int i = 0; i < items.length; i++) {
			V2CNGWordItem item = items[i];
			if (item == null || !item.isActive()) {
				continue;
			}
			int w = item.getWeight();
			boolean bTP = item.isTransparent();
			// Before anything is applied every item is checked; afterwards skipNG filters by
			// weight and transparency.
			if (isNGApplied() && skipNG(iNGWeight, w, bTPNG, bTP)) {
				continue;
			}
			boolean bFound;
			if (item.isRegEx()) {
				Pattern p = item.getPattern();
				if (p == null) {
					continue;
				}
				bFound = p.matcher(cs).find();
			} else {
				String word = item.getWord();
				if (word == null || word.length() == 0) {
					continue;
				}
				String s;
				if (item.isCaseSensitive()) {
					s = cs.toString();
				} else {
					// The lowered text is built once, at the first case-insensitive word, and
					// reused for the rest.
					if (sLower == null) {
						sLower = V2CMiscUtil.normalizeCase(cs.toString());
					}
					s = sLower;
				}
				// A match-type item needs the whole text to equal the word; others match a
				// substring.
				bFound = item.isMatch() ? s.equals(word) : s.indexOf(word) >= 0;
			}
			// isNot inverts the test, so such an item applies when the word is absent.
			if (bFound != item.isNot()) {
				setNG(item, w, bTP);
			}
		}
	}

	private void findNGID(V2CThreadRes vRes)
	{
		String id = toIDForNGID(sID);
		// IDs are looked up with the post time, so posts without a parsed time are never checked
		// against the ID list.
		if (id == null || lTime <= 0) {
			return;
		}
		V2CIDHideList list = vRes.getThreadItem().getBoardItem().getIDHideList();
		if (list == null) {
			return;
		}
		V2CNGIDItem item = list.getItem(lTime, id);
		// ID items apply with weight 0 and no transparency, which hides the post.
		if (item != null && item.isActive() && !(isNGApplied() && skipNG(iNGWeight, 0, bTPNG, false))) {
			setNG(item, 0, false);
		}
	}

	private void findNGBe()
	{
		if (iBeID0 <= 0) {
			return;
		}
		V2CBeIDItem item = V2CBeIDItem.get(Integer.valueOf(iBeID0));
		if (item == null || !item.isNG()) {
			return;
		}
		int w = item.getWeight();
		boolean bTP = item.isTransparent();
		if (!(isNGApplied() && skipNG(iNGWeight, w, bTPNG, bTP))) {
			setNG(item, w, bTP);
		}
	}

	private void findNGEx(V2CNGEx vNGEx)
	{
		if (vNGEx == null) {
			return;
		}
		V2CNGExItem[] items = vNGEx.getItems();
		if (items == null) {
			return;
		}
		String sNameStr = getNameString();
		for (int i = 0; i < items.length; i++) {
			V2CNGExItem item = items[i];
			if (item == null || !item.isActive()) {
				continue;
			}
			int w = item.getWeight();
			boolean bTP = item.isTransparent();
			if (isNGApplied() && skipNG(iNGWeight, w, bTPNG, bTP)) {
				continue;
			}
			// Every condition the item has must pass; the first one that fails skips the item.
			if (item.vNGExName != null && !item.vNGExName.checkString(sNameStr, new String[2])
				|| item.vNGExMail != null && !item.vNGExMail.checkString(sMailText, new String[2])
				|| item.vNGExID != null && !item.vNGExID.checkString(sID, new String[2])
				|| item.vNGExIDExt != null && !item.vNGExIDExt.checkIDExt(cPostDevice)
				|| item.vNGExBe != null && !item.vNGExBe.checkBe(iBeID0)
				|| item.vNGExAux != null && !item.vNGExAux.checkString(sAux, new String[2])
				|| item.vNGExMessage != null && !item.vNGExMessage.checkString(this, new String[2])) {
				continue;
			}
			// An item with no conditions at all would pass everything, so it is skipped.
			if (item.vNGExName == null && item.vNGExMail == null && item.vNGExID == null
				&& item.vNGExIDExt == null && item.vNGExBe == null && item.vNGExAux == null
				&& item.vNGExMessage == null) {
				continue;
			}
			setNG(item, w, bTP);
		}
	}

	private boolean isNGApplied()
	{
		// True once an item or a positive starting weight has been applied.
		return vNGItem != null || iNGWeight > 0;
	}

	//
	// 項目による判定を記録する(重みが正なら表示、0以下なら非表示)
	//
	void setNG(V2CNGItem item, int nWeight, boolean bTP)
	{
		vNGItem = item;
		iNGWeight = (byte)nWeight;
		bTPNG = bTP;
		vNGCause = null;
		// A positive weight keeps the post shown; zero or less hides it as NG.
		nDispState = nWeight > 0 ? DISP_NORMAL : DISP_NG;
		if (item instanceof V2CKeywordItem) {
			((V2CKeywordItem)item).setApplied();
		}
	}

	//
	// 参照先のレスが非表示なので非表示にする
	//
	void setRecursiveNG(V2CResItem cause)
	{
		// Chained hiding only applies to a shown post, so an NG or number-hidden post keeps its
		// own reason.
		if (nDispState != DISP_NORMAL) {
			return;
		}
		nDispState = DISP_RECURSIVE;
		vNGCause = cause;
		// Transparency is inherited from the post that caused the chain.
		bTPNG = cause.bTPNG;
	}

	//
	// レス番で非表示にする/戻す
	//
	void setResNumHide(boolean bHide, boolean bTP)
	{
		// Unhiding only clears a number-based hide; NG or chained states are left as they are.
		if (bHide) {
			nDispState = DISP_RESNUMHIDE;
			bTPNG = bTP;
			vNGCause = null;
		} else if (nDispState == DISP_RESNUMHIDE) {
			nDispState = DISP_NORMAL;
			bTPNG = false;
		}
	}

	void resetDisplayState()
	{
		nDispState = DISP_NORMAL;
		vNGItem = null;
		vNGCause = null;
		iNGWeight = 0;
		bTPNG = false;
	}

	byte getDisplayState()
	{
		return nDispState;
	}

	boolean isNotNG()
	{
		return nDispState == DISP_NORMAL;
	}

	boolean isTransparentNG()
	{
		return nDispState != DISP_NORMAL && bTPNG;
	}

	int getNGWeight()
	{
		return iNGWeight;
	}

	V2CNGItem getNGItem()
	{
		return vNGItem;
	}

	V2CResItem getNGCause()
	{
		return vNGCause;
	}

	//
	// 再帰的非表示の元になったレス(元をたどる)
	//
	V2CResItem getRecCauseResItem()
	{
		V2CResItem r = vNGCause;
		// The chain is followed to its first cause, for at most 1000 steps, so a cycle cannot loop
		// forever.
		for (int i = 0; r != null && r.vNGCause != null && i < 1000; i++) {
			r = r.vNGCause;
		}
		return r;
	}

	String getNGReasonString()
	{
		switch (nDispState) {
		case DISP_RECURSIVE:
			// Post numbers are shown from 1: a cause with iRes 4 gives "連鎖(>>5)".
			return vNGCause != null ? "連鎖(>>" + (vNGCause.iRes + 1) + ")" : "連鎖";
		case DISP_RESNUMHIDE:
			return "レス番";
		case DISP_NG:
			return vNGItem != null ? vNGItem.getReasonString() : "NG";
		default:
			return null;
		}
	}

	String getNGExplanation()
	{
		String s = getNGReasonString();
		if (s == null) {
			return null;
		}
		return "非表示の理由: " + s;
	}

	//
	// このレスのIDを非表示IDに加える
	//
	void addToNGID(boolean bTP, int nWeight, String sInfo, V2CIDHideList list)
	{
		String id = toIDForNGID(sID);
		if (id == null || list == null) {
			return;
		}
		// Without a parsed time the current time is used as the entry's time.
		long lt = lTime > 0 ? lTime : System.currentTimeMillis();
		list.addNGID(lt, id, bTP, nWeight, sInfo);
	}

	//////////////////////////////////////////////////////////////////////
	// 参照
	//

	//
	// このレスが参照しているレス(ilResRef[0]に数、1以降に番号)を求める(あればtrue)
	//
	boolean getAllResRef(int[] ilResRef, V2CThreadRes vThreadRes)
	{
		int n = 0;
		// Slot 0 holds the count, so at most length - 1 numbers fit.
		int nMax = ilResRef.length - 1;
		int nLimit = vThreadRes != null ? vThreadRes.getNRes() : Integer.MAX_VALUE;
		synchronized (oTSLockObject) {
			for (int i = 0; i < nTextSegment && n < nMax; i++) {
				V2CTextSegment seg = vlTextSegment[i];
				if (seg.getType() != V2CTextSegment.MASK_RESLINK) {
					continue;
				}
				int[] nums = seg.getResLinkNumber();
				for (int k = 0; nums != null && k < nums.length && n < nMax; k++) {
					int r = nums[k];
					// References to this post itself or past the thread's post count are dropped.
					if (r == iRes || r >= nLimit) {
						continue;
					}
					boolean bDup = false;
					// Linear scan for duplicates. In iRes 2, anchors ">>3" and ">>1-3" give {2, 0,
					// 1}.
					for (int j = 1; j <= n && !bDup; j++) {
						bDup = ilResRef[j] == r;
					}
					if (!bDup) {
						ilResRef[++n] = r;
					}
				}
			}
		}
		ilResRef[0] = n;
		return n > 0;
	}

	int[] getAllResRef(V2CThreadRes vThreadRes)
	{
		// Collects up to 1000 references, then copies them out without the count slot.
		int[] buf = new int[1001];
		if (!getAllResRef(buf, vThreadRes)) {
			return null;
		}
		int[] out = new int[buf[0]];
		System.arraycopy(buf, 1, out, 0, out.length);
		return out;
	}

	//
	// 名前に含まれるレス番(このレスより前のもの)
	//
	int[] getNumberInName(String s)
	{
		if (s == null) {
			return null;
		}
		int[] buf = new int[100];
		int n = 0;
		int len = s.length();
		// Each digit run in the name is read as a 1-based post number.
		for (int i = 0; i < len && n < buf.length; i++) {
			char c = toHalfWidth(s.charAt(i));
			if (c < '0' || c > '9') {
				continue;
			}
			int v = 0;
			while (i < len && (c = toHalfWidth(s.charAt(i))) >= '0' && c <= '9' && v < 100000) {
				v = v * 10 + (c - '0');
				i++;
			}
			// Only posts before this one count: in iRes 10, "5" gives 4 and "12" is dropped.
			if (v >= 1 && v - 1 < iRes) {
				buf[n++] = v - 1;
			}
		}
		if (n == 0) {
			return null;
		}
		int[] out = new int[n];
		System.arraycopy(buf, 0, out, 0, n);
		return out;
	}

	int getRefCount()
	{
		return nRefCount;
	}

	void setRefCount(int n)
	{
		nRefCount = n;
	}

	String getRefCountString()
	{
		int n = nRefCount;
		return n > 0 ? String.valueOf(n) : null;
	}

	boolean isRefCountUpdated()
	{
		// True when the count changed since the last updateLastRefCount.
		return nRefCount != nLastRefCount;
	}

	void updateLastRefCount()
	{
		nLastRefCount = nRefCount;
	}

	//////////////////////////////////////////////////////////////////////
	// リンク
	//

	int getNLinks()
	{
		return nLinks;
	}

	boolean isNormalLink(V2CTextSegment seg)
	{
		// Link segments whose URL string is null do not count as normal links.
		return seg instanceof V2CLinkTextSegment && ((V2CLinkTextSegment)seg).getURLString() != null;
	}

	int getNNormalLinks()
	{
		if (nLinks == 0) {
			return 0;
		}
		int n = 0;
		synchronized (oTSLockObject) {
			for (int i = 0; i < nTextSegment; i++) {
				if (isNormalLink(vlTextSegment[i])) {
					n++;
				}
			}
		}
		return n;
	}

	V2CLinkTextSegment[] getLinkTextSegments()
	{
		ArrayList al = new ArrayList();
		synchronized (oTSLockObject) {
			for (int i = 0; i < nTextSegment; i++) {
				if (vlTextSegment[i] instanceof V2CLinkTextSegment) {
					al.add(vlTextSegment[i]);
				}
			}
		}
		return (V2CLinkTextSegment[])al.toArray(new V2CLinkTextSegment[al.size()]);
	}

	//
	// 短縮URLを展開済みのリンク(展開できたものだけ)
	//
	V2CLinkTextSegment[] getUnshortenedLinkTextSegments()
	{
		V2CLinkTextSegment[] all = getLinkTextSegments();
		ArrayList al = new ArrayList();
		for (int i = 0; i < all.length; i++) {
			String s = all[i].getURLString();
			String x = V2CShortURLUtil.expandTCo(s);
			// Kept only when expandTCo gives a different URL.
			if (x != null && !x.equals(s)) {
				al.add(all[i]);
			}
		}
		return (V2CLinkTextSegment[])al.toArray(new V2CLinkTextSegment[al.size()]);
	}

	//
	// 本文にリンクが含まれるか(元のURLか展開後のURLが一致)
	//
	boolean containsLink(String sBase, String sExpanded)
	{
		V2CLinkTextSegment[] all = getLinkTextSegments();
		for (int i = 0; i < all.length; i++) {
			String s = all[i].getURLString();
			if (s == null) {
				continue;
			}
			// Matches when a link equals sBase, equals sExpanded, or expands to sExpanded.
			if (s.equals(sBase) || sExpanded != null && (s.equals(sExpanded) || sExpanded.equals(V2CShortURLUtil.expandTCo(s)))) {
				return true;
			}
		}
		return false;
	}

	//
	// ローカルスレッドに引用したレスの出典
	//
	V2CParseLinkResult getAnnotationSrc()
	{
		String s = sRawMessage;
		if (s == null || s.indexOf("V2CANOT") < 0) {
			return null;
		}
		Matcher m = pAnnotation.matcher(s);
		if (!m.find()) {
			return null;
		}
		// "ホスト/板:スレッドキー:レス番"
		String src = m.group(1);
		// The source has the form host/board:key:number. The last two colons split the key and the
		// number, so fewer than two colons gives null.
		int c2 = src.lastIndexOf(':');
		int c1 = c2 > 0 ? src.lastIndexOf(':', c2 - 1) : -1;
		if (c1 <= 0) {
			return null;
		}
		String hostBoard = src.substring(0, c1);
		int slash = hostBoard.indexOf('/');
		if (slash <= 0) {
			return null;
		}
		String sURL = "http://" + hostBoard.substring(0, slash) + "/test/read.cgi" + hostBoard.substring(slash)
			+ "/" + src.substring(c1 + 1, c2) + "/" + src.substring(c2 + 1);
		V2CParseLinkResult r = new V2CParseLinkResult(sURL);
		return r.parse(true) ? r : null;
	}

	String getURLString(V2CThreadItem thi)
	{
		String s = thi.getFormalURLString();
		if (thi.getBBS().isResURLSupported()) {
			// The 1-based post number is appended only when the board supports post URLs.
			s = s + (iRes + 1);
		}
		return s;
	}

	//////////////////////////////////////////////////////////////////////
	// 情報の取得
	//

	int getResIndex()
	{
		return iRes;
	}

	void setResIndex(int i)
	{
		iRes = i;
	}

	String getResNumToDraw()
	{
		return String.valueOf(iRes + 1);
	}

	V2CName getName()
	{
		return vName;
	}

	String getNameString()
	{
		V2CName name = vName;
		// Without a parsed name, the raw name is shown with its escapes replaced.
		return name != null ? name.toString() : (sName != null ? replaceEscapes(sName) : null);
	}

	CharSequence getNameToDraw()
	{
		return getNameString();
	}

	byte getNanasi()
	{
		return nNanasi;
	}

	void setNanasi(byte b)
	{
		nNanasi = b;
	}

	String getMail()
	{
		return sMailText;
	}

	String getMailToDraw()
	{
		String s = sMailText;
		return s != null && s.length() > 0 ? s : null;
	}

	//
	// 0:メールなし 1:age 2:sage 3:その他
	//
	int getAgeSage()
	{
		String s = sMailText;
		if (s == null || s.length() == 0) {
			return 0;
		}
		String l = s.toLowerCase();
		// "sage" anywhere wins over an "age" prefix: "agesage" gives 2, "Age" gives 1, "abc" gives
		// 3.
		if (l.indexOf("sage") >= 0) {
			return 2;
		}
		if (l.startsWith("age")) {
			return 1;
		}
		return 3;
	}

	long getTime()
	{
		return lTime;
	}

	String getTimeString()
	{
		return sTime;
	}

	//
	// 0なら日付欄の表記、それ以外は現在からの経過時間
	//
	String getTimeString(short nSubType)
	{
		if (nSubType == 0 || lTime <= 0) {
			return sTime;
		}
		// Future times count as 0 seconds. For example, 90 s gives "1分前" and 7200 s gives "2時間前".
		long d = (getCurrentTime() - lTime) / 1000;
		if (d < 0) {
			d = 0;
		}
		if (d < 60) {
			return d + "秒前";
		}
		if (d < 3600) {
			return d / 60 + "分前";
		}
		if (d < 86400) {
			return d / 3600 + "時間前";
		}
		return d / 86400 + "日前";
	}

	boolean hasSecond()
	{
		return (bTimeFlags & 1) != 0;
	}

	boolean hasSubSecond()
	{
		return (bTimeFlags & 2) != 0;
	}

	//
	// 日付欄が日時でない(「Over 1000 Thread」、あぼーん等)
	//
	boolean isSpecialTimeID()
	{
		// A date field with text but no parsed time holds a special label instead of a date.
		return lTime <= 0 && sTime != null && sTime.length() > 0;
	}

	String getID()
	{
		return sID;
	}

	String getIDLabel()
	{
		return sIDLabel;
	}

	String getIDForDupCheck()
	{
		return sID;
	}

	String getIDForDupCheck2()
	{
		return toIDForDupCheck2(sID);
	}

	int getIDRepNum()
	{
		String id = sID;
		if (id == null || vThreadRes == null) {
			return 0;
		}
		// Repeats are counted on the eight-char form, so IDs that differ only in the device char
		// count together.
		return vThreadRes.getIDRepNum(getIDForDupCheck2());
	}

	void setIDIndex(int n)
	{
		nIDIndex = n;
	}

	boolean hasIDNum()
	{
		return nIDIndex > 0 && sID != null;
	}

	//
	// "(何番目/全部)"
	//
	String getIDNum()
	{
		if (!hasIDNum()) {
			return null;
		}
		// Example: the second of five posts with the same ID gives "(2/5)".
		return "(" + nIDIndex + "/" + getIDRepNum() + ")";
	}

	boolean isIDNumUpdated()
	{
		return hasIDNum() && getIDRepNum() != nLastIDNum;
	}

	void updateLastIDNum()
	{
		nLastIDNum = getIDRepNum();
	}

	char getPostDevice()
	{
		return cPostDevice;
	}

	//
	// IDの末尾の記号の意味
	//
	String getPostDeviceName(char c)
	{
		switch (c) {
		case '0':
			return "PC";
		case 'O':
			return "携帯";
		case 'o':
			return "公衆無線LAN";
		case 'P':
			return "p2";
		case 'Q':
			return "フルブラウザ";
		case 'i':
			return "iPhone";
		case 'I':
			return "iPhone(公衆無線LAN)";
		case 'T':
			return "公式p2";
		default:
			return null;
		}
	}

	String getPostDeviceToDraw()
	{
		char c = cPostDevice;
		// Zero means the ID had no device char.
		if (c == 0) {
			return null;
		}
		return getPostDeviceName(c);
	}

	String getAuxString()
	{
		return sAux;
	}

	int getAuxRepNum()
	{
		return nAuxRepNum;
	}

	void setAuxRepNum(int n)
	{
		nAuxRepNum = n;
	}

	Integer getBeID()
	{
		return iBeID0 > 0 ? Integer.valueOf(iBeID0) : null;
	}

	int getBeID0()
	{
		return iBeID0;
	}

	String getBeNumber()
	{
		return sBeNumber;
	}

	String getBePoint()
	{
		return sBePoint;
	}

	//
	// BEの表示(ラベルを付けたBEならそのラベル)
	//
	String getBePointToDraw()
	{
		if (sBePoint == null) {
			return null;
		}
		V2CBeIDItem item = iBeID0 > 0 ? V2CBeIDItem.get(Integer.valueOf(iBeID0)) : null;
		// A stored non-empty label replaces the BE point text.
		if (item != null && item.getLabel() != null && item.getLabel().length() > 0) {
			return item.getLabel();
		}
		return sBePoint;
	}

	V2CHighlightStyle getBeHighlightStyle()
	{
		V2CBeIDItem item = iBeID0 > 0 ? V2CBeIDItem.get(Integer.valueOf(iBeID0)) : null;
		return item != null ? item.getHighlightStyle() : null;
	}

	boolean hasBeIDColor()
	{
		return iBeID0 > 0 && V2CBeIDItem.get(Integer.valueOf(iBeID0)) != null;
	}

	//
	// BEの表示を描く(現在の色で、太字は少しずらして重ね書き)
	//
	void drawProfile(Graphics2D g, int nBegin, int nEnd, int x, int y, boolean bBold, boolean bUnderline,
					 boolean bBoldUnderline, int nULDescent, float fBoldOffset)
	{
		String s = getBePointToDraw();
		if (s == null || nBegin >= nEnd || nEnd > s.length()) {
			return;
		}
		String t = s.substring(nBegin, nEnd);
		g.drawString(t, x, y);
		if (bBold) {
			// Bold is drawn by drawing the text again, fBoldOffset to the right.
			g.drawString(t, x + fBoldOffset, y);
		}
		if (bUnderline || bBoldUnderline) {
			// The underline spans the drawn substring's width, nULDescent below the baseline.
			int w = g.getFontMetrics().stringWidth(t);
			float yl = y + nULDescent;
			g.draw(new Line2D.Float(x, yl, x + w, yl));
			if (bBoldUnderline) {
				// A bold underline adds a second line one pixel lower.
				g.draw(new Line2D.Float(x, yl + 1, x + w, yl + 1));
			}
		}
	}

	String getStockString()
	{
		return sStock;
	}

	String getStockURLString()
	{
		String s = sStock;
		return s != null ? "http://stocks.finance.yahoo.co.jp/stocks/detail/?code=" + s : null;
	}

	String getYutai()
	{
		return sYutai;
	}

	V2CResLabel getResLabel()
	{
		V2CThreadRes vRes = vThreadRes;
		return vRes != null ? vRes.getResLabel(iRes) : null;
	}

	V2CTextSegment[] getMessages()
	{
		return vlTextSegment;
	}

	int getMessageCount()
	{
		return nTextSegment;
	}

	CharSequence getMessage()
	{
		return this;
	}

	String getRawMessage()
	{
		return sRawMessage;
	}

	// Twitter用(2chのレスにはない)
	String getUserName()
	{
		// This post type has none of these fields, so each getter below returns null.
		return null;
	}

	String getSource()
	{
		return null;
	}

	String getPlaceName()
	{
		return null;
	}

	String getInReplyToName()
	{
		return null;
	}

	String getRetweetName()
	{
		return null;
	}

	String getRetweetUserName()
	{
		return null;
	}

	String getContributorName()
	{
		return null;
	}
}
