/*
 * Keeps one ninja level for 2ch boards and one for BBSPINK boards, and derives posting limits from
 * it. The settings are read lazily from a packed property on the 2ch BBS the first time any getter
 * runs, and written back by saveNinjaConf after every change. Levels are updated from the config
 * dialog, from the "!ninja" tag in the user's own posts, and from server error pages. Each
 * NinjaState also keeps a five-minute byte history, so checkBeforePost can reject a post before
 * sending and checkAfterPost can record it after a successful write.
 */
package org.welrazo.v2c;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CNinjaUtil {
    private static final String sNinjaConfKey = "2ch.NinjaConf:";
    static final String sErrorTrain = "<b>ＥＲＲＯＲ：修行が足りません", sNinpoChoSakusei = "<b>ようこそ：貴方の忍法帖を作成します。",
	sYararetadeGozaru = "<b>やられたでござる：";
    /**
     * Upper bound for a stored level; setNinjaLevel, checkMyPost and checkErrorMessage drop values
     * outside 0..40, and restore reads stored levels with getIntInRangeIfExists and this range.
     */
    static final int MAX_NINJALEVEL = 40;
    /**
     * bNinjaConfRestored makes restoreNinjaConf run at most once per process; the other two flags
     * hold user settings that share its lazy load.
     */
    private static boolean bNinjaConfRestored, bUseNinjaLevel, bNinjaHost;
    /**
     * The first state is for boards that are not BBSPINK, the second for BBSPINK; the
     * getNinjaState overloads choose between them.
     */
    private final static NinjaState v2chNinjaState = new NinjaState(), vBPNinjaState = new NinjaState();

    /**
     * The flag is set before reading, so a later save never triggers a second restore that would
     * overwrite levels changed in memory.
     */
    static void restoreNinjaConf() {
	if (bNinjaConfRestored) return;
	bNinjaConfRestored = true;
	V2CPackedPropValue packedValue = V2CBBS.get2chBBS().getProperty().getPackedValue(sNinjaConfKey);
	if (packedValue != null) {
	    // 'U' is stored inverted: a stored true means the level is not used, so a missing flag
	    // leaves it in use.
	    bUseNinjaLevel = !packedValue.getBoolean('U');
	    v2chNinjaState.nNinjaLevel = packedValue.getIntInRangeIfExists('L', 0, MAX_NINJALEVEL);
	    vBPNinjaState.nNinjaLevel = packedValue.getIntInRangeIfExists('M', 0, MAX_NINJALEVEL);
	    bNinjaHost = packedValue.getBoolean('H');
	} else {
	    // With no stored settings, each site starts at the maximum level if a HAP cookie exists
	    // for it, otherwise at 0.
	    bUseNinjaLevel = true;
	    v2chNinjaState.nNinjaLevel = V2CCookie.hasHAP(false) ? MAX_NINJALEVEL : 0;
	    vBPNinjaState.nNinjaLevel = V2CCookie.hasHAP(true) ? MAX_NINJALEVEL : 0;
	}
    }

    static void saveNinjaConf() {
	int nNinjaLevel = v2chNinjaState.nNinjaLevel, nBPNinjaLevel = vBPNinjaState.nNinjaLevel;
	V2CProperty property = V2CBBS.get2chBBS().getProperty();
	// When every value is at its default, the key is dropped so the next restore falls back to the
	// cookie-based defaults; levels of 0 are likewise omitted from the packed value.
	if (nNinjaLevel <= 0 && nBPNinjaLevel <= 0 && !bNinjaHost && bUseNinjaLevel) property.remove(sNinjaConfKey);
	else {
	    V2CPackedPropValue value = new V2CPackedPropValue();
	    if (nNinjaLevel > 0) value.setInt('L', nNinjaLevel);
	    if (nBPNinjaLevel > 0) value.setInt('M', nBPNinjaLevel);
	    value.setBoolean('H', bNinjaHost);
	    value.setBoolean('U', !bUseNinjaLevel);
	    property.putPackedValue(sNinjaConfKey, value);
	}
	// Write panels are refreshed because the interval and length limits they show depend on these
	// settings.
	V2CThreadPanel.updateWritePanels();
    }

    static void config() {
	V2CNinjaSP sp = new V2CNinjaSP(false);
	// Cancelling the dialog leaves every setting untouched.
	if (!sp.showDialog()) return;
	sp.postConfig();
    }

    static void postConfig(boolean bUseNinjaLevel, int nNinjaLevel, int nBPNinjaLevel, boolean bNinjaHost) {
	// Returns early when nothing changed, which avoids a property write and a refresh of the write
	// panels.
	if (bUseNinjaLevel == V2CNinjaUtil.bUseNinjaLevel &&
	    nNinjaLevel == v2chNinjaState.nNinjaLevel && nBPNinjaLevel == vBPNinjaState.nNinjaLevel && bNinjaHost == V2CNinjaUtil.bNinjaHost) return;
	V2CNinjaUtil.bUseNinjaLevel = bUseNinjaLevel;
	v2chNinjaState.nNinjaLevel = nNinjaLevel;
	vBPNinjaState.nNinjaLevel = nBPNinjaLevel;
	V2CNinjaUtil.bNinjaHost = bNinjaHost;
	saveNinjaConf();
    }
    static void discardNinpoCho(boolean bBBSPink) {
	if (!V2CSwingUtil.showOKCancelWarningDialog((bBBSPink ? "BBSPINK" : "2ch") + "の忍法帖を破棄します。")) return;
	// After confirmation, the site's HAP cookie is dropped and its level reset to 0, matching what
	// restore would derive without a cookie.
	V2CCookie.discardHAP(bBBSPink);
	getNinjaState(bBBSPink).nNinjaLevel = 0;
	saveNinjaConf();
    }
    static boolean getUseNinjaLevel() {
	restoreNinjaConf();
	return bUseNinjaLevel;
    }
    private static NinjaState getNinjaState(V2CBoardItem boardItem) {
	return V2C2chBBS.isBBSPink(boardItem) ? vBPNinjaState : v2chNinjaState;
    }
    private static NinjaState getNinjaState(boolean bBBSPink) {
	return bBBSPink ? vBPNinjaState : v2chNinjaState;
    }
    static int getNinjaLevel(V2CBoardItem boardItem, String text, boolean bPost, boolean bPseudo) {
	// Returns -1 when the ninja rules do not apply, which callers treat as an unknown level.
	return isNinjaApplicable(boardItem, text, bPost, bPseudo) ? getNinjaLevel(boardItem) : -1;
    }
    static int getNinjaLevel(V2CBoardItem boardItem) {
	// Boards that are null or not 2ch have no level, so -1 is returned.
	if (boardItem == null || !boardItem.is2ch()) return -1;
	return getNinjaLevel(V2C2chBBS.isBBSPink(boardItem));
    }
    static int getNinjaLevel(boolean bBBSPink) {
	restoreNinjaConf();
	return getNinjaState(bBBSPink).nNinjaLevel;
    }
    private static void setNinjaLevel(int nNinjaLevel, V2CBoardItem boardItem, boolean bPseudo) {
	// Pseudo posts and boards that are not 2ch never change the stored level, and out-of-range
	// values are ignored after restore.
	if (bPseudo || boardItem == null || !boardItem.is2ch()) return;
	restoreNinjaConf();
	if (nNinjaLevel < 0 || nNinjaLevel > MAX_NINJALEVEL) return;
	getNinjaState(boardItem).nNinjaLevel = nNinjaLevel;
	saveNinjaConf();
    }
    static boolean isNinjaHost() {
	restoreNinjaConf();
	return bNinjaHost;
    }
    static void checkMyPost(String sLowered, String postContent, V2CBoardItem boardItem, boolean bPseudo) {
	if (bPseudo || boardItem == null || !boardItem.is2ch() || sLowered == null || postContent == null) return;
	// A level is only parsed when the user asked for it by putting "!ninja" in the post.
	if (postContent.indexOf("!ninja") < 0) return;
	int nSep = sLowered.indexOf("<>");
	// Only the name field before the first "<>" is searched; a missing or empty field ends the
	// check.
	if (nSep <= 0) return;
	Matcher m = Pattern.compile("</b>忍法帖【Lv=(\\d{1,2}),\\p{Alpha}{4,10}】", Pattern.CASE_INSENSITIVE).matcher(sLowered.substring(0, nSep));
	if (!m.find()) return;
	// For example, a name field containing "</b>忍法帖【Lv=12,abcdef】" gives level 12.
	int nNinjaLevel = V2CMiscUtil.parseInt(m.group(1), -1);
	if (nNinjaLevel < 0 || nNinjaLevel > MAX_NINJALEVEL) return;
	setNinjaLevel(nNinjaLevel, boardItem, bPseudo);
    }
    static void checkErrorMessage(String sLowered, V2CBoardItem boardItem, boolean bPseudo) {
	// The ninpocho-creation message means a new record was started, so the level becomes 0.
	if (sLowered.indexOf(sNinpoChoSakusei) >= 0) {
	    setNinjaLevel(0, boardItem, bPseudo);
	    return;
	}
	Matcher m;
	int nNinjaLevelNew = -1;
	// Takes the first bold text that follows the body tag and any leading tags; a positive samba
	// value found in it is passed to the BBS for this board.
	m = Pattern.compile("<body[^>]*>(?:\\s*<(?:!|\\p{Alpha}{2,})[^>]*>)*\\s*<b>([^\\n]+?)</b>",
			    Pattern.CASE_INSENSITIVE).matcher(sLowered);
	if (m.find()) {
	    m = Pattern.compile("この板のsambaは samba=(\\d+) sec").matcher(m.group(1));
	    if (m.find()) {
		int nSamba = V2CMiscUtil.parseInt(m.group(1));
		if (nSamba > 0) boardItem.getBBS().setSamba24Time(nSamba, boardItem);
	    }
	}
	m = Pattern.compile("<body[^>]*>(?:\\s*<(?:!|\\p{Alpha}{2,})[^>]*>)*\\s*<b>([^<]+)<", Pattern.CASE_INSENSITIVE).matcher(sLowered);
	if (m.find()) {
	    String title = m.group(1);
	    // An "(Lv=n)" tag sets the level directly; otherwise "(-Lvn)" lowers the current level,
	    // e.g. level 10 and "(-Lv3)" give 7.
	    Matcher mLv = Pattern.compile("\\(Lv=(\\d{1,2})\\)").matcher(title), mLvDown = Pattern.compile("\\(-Lv(\\d{1,2})\\)").matcher(title);
	    if (mLv.find()) {
		nNinjaLevelNew = V2CMiscUtil.parseInt(mLv.group(1), -1);
	    } else if (mLvDown.find()) {
		int nLvDown = V2CMiscUtil.parseInt(mLvDown.group(1), -1);
		if (nLvDown > 0) nNinjaLevelNew = getNinjaLevel(boardItem) - nLvDown;
	    }
	}
	// A decrease larger than the current level, or a decrease from an unknown level (-1), gives a
	// negative value and is ignored here.
	if (nNinjaLevelNew < 0 || nNinjaLevelNew > MAX_NINJALEVEL) return;
	setNinjaLevel(nNinjaLevelNew, boardItem, bPseudo);
    }
    static V2CIntString checkBeforePost(V2CBoardItem boardItem, String postContent, int nCharCount, boolean bPost, boolean bPseudo) {
	if (!isNinjaApplicable(boardItem, postContent, bPost, bPseudo)) return null;
	// Delegates to the state of the board's site, which applies the five-minute byte rules.
	return getNinjaState(boardItem).checkBeforePost(nCharCount, boardItem);
    }
    static void checkAfterPost(V2CBoardItem boardItem, int nCharCount) {
	// Records the post whether or not the ninja rules apply, so the byte history stays complete.
	getNinjaState(boardItem).checkAfterPost(nCharCount);
    }
    private static boolean isNinjaApplied(V2CBoardItem boardItem, String postContent, boolean bPost, boolean bPseudo) {
	return isNinjaApplicable(false, boardItem, postContent, bPost, bPseudo);
    }
    private static boolean isNinjaApplicable(V2CBoardItem boardItem, String postContent, boolean bPost, boolean bPseudo) {
	return isNinjaApplicable(true, boardItem, postContent, bPost, bPseudo);
    }
    /**
     * Order of checks: pseudo posts and boards that are not 2ch never apply; the use-level setting
     * is checked only when requested; "!ninja" in the post or a board already marked ninja-checked
     * applies; a missing board directory or URL does not.
     */
    private static boolean isNinjaApplicable(boolean bCheckUseNinjaLevel, V2CBoardItem boardItem, String postContent, boolean bPost, boolean bPseudo) {
	if (bPseudo || boardItem == null || !boardItem.is2ch()) return false;
	restoreNinjaConf();
	if (bCheckUseNinjaLevel && !bUseNinjaLevel) return false;
	if (postContent != null && postContent.indexOf("!ninja") >= 0) return true;
	if (boardItem.isNinjaChecked()) return true;
	boolean bBBSPink = V2C2chBBS.isBBSPink(boardItem);
	String sBoardDir = boardItem.getBoardDir();
	URL url = boardItem.getURL();
	if (sBoardDir == null || url == null) return false;
	url.getHost();
	if (bBBSPink) {
	    // Posting applies on every BBSPINK board, and on every 2ch board except the one whose
	    // directory is exactly "saku2ch".
	    if (bPost) return true;
	} else {
	    if (bPost && !sBoardDir.matches("saku2ch")) return true;
	}
	// In all remaining cases, the user's ninja host setting decides.
	return bNinjaHost;
    }
    static int getMinPostInterval(V2CBoardItem boardItem, String postContent, boolean bPost, boolean bPseudo) {
	if (!isNinjaApplicable(boardItem, postContent, bPost, bPseudo)) return 0;
	int nNinjaLevel = getNinjaLevel(boardItem);
	// Not applicable or unknown level gives 0, meaning no interval; e.g. level 4 gives 45, level
	// 25 gives 5, and level 35 or higher gives 1.
	if (nNinjaLevel < 0) return 0;
	if (nNinjaLevel <= 1) return 120;
	if (nNinjaLevel <= 2) return 120;
	if (nNinjaLevel <= 3) return 60;
	if (nNinjaLevel <= 5) return 45;
	if (nNinjaLevel <= 7) return 30;
	if (nNinjaLevel <= 19) return 15;
	if (nNinjaLevel <= 29) return 5;
	if (nNinjaLevel <= 34) return 2;
	return 1;
    }
    static float getMaxPostCharFactor(V2CBoardItem boardItem, String postContent, boolean bNoCharLimit, boolean bPost, boolean bPseudo) {
	if (!isNinjaApplicable(boardItem, postContent, bPost, bPseudo)) return 0f;
	// 0 means no factor is applied: the rules don't apply, no character limit is set, or the level
	// is unknown; e.g. level 7 gives 0.7.
	if (bNoCharLimit) return 0f;
	int nNinjaLevel = getNinjaLevel(boardItem);
	if (nNinjaLevel < 0) return 0f;
	if (nNinjaLevel <= 2) return 0.3f;
	if (nNinjaLevel <= 5) return 0.5f;
	if (nNinjaLevel <= 9) return 0.7f;
	return 1.0f;
    }

    private static class NinjaState {
	/**
	 * Times are in milliseconds from System.currentTimeMillis; tStartTotal opens the 300000 ms
	 * window in which nTotalBytes is summed.
	 */
	long tLastWrite;
	int nNinjaLevel;
	long tStartTotal;
	int nTotalBytes;
	/**
	 * Sizes of the most recent posts, nBytes0 being the newest.
	 */
	int nBytes0, nBytes1, nBytes2;

	synchronized V2CIntString checkBeforePost(int nCharCount, V2CBoardItem boardItem) {
	    // A board whose BBS_NINJA setting is "nashi" skips both byte rules.
	    if (V2CMiscUtil.isEqual(boardItem.getSettingProperty("BBS_NINJA"), "nashi")) return null;
	    long currentTime = System.currentTimeMillis();
	    String errorCause = null;
	    // Rules apply only inside the five-minute window; e.g. a total of 20000 plus 500 gives
	    // 20500, over 20480, and is rejected.
	    if (tStartTotal > 0 && currentTime >= tStartTotal && currentTime <= tStartTotal + 300000) {
		int nTotalBytesNew = nTotalBytes + nCharCount;
		if (nTotalBytesNew > 20480) errorCause = "忍法帖（本文総量規制）";
		// The same-size rule is checked second, so its message replaces the total-size one when
		// both match; it needs more than 384 characters, equal to each of the last two posts, and
		// a total over 6144.
		if (nTotalBytesNew > 6144 && nCharCount > 384 && nCharCount == nBytes0 && nCharCount == nBytes1) errorCause = "忍法帖（本文同一サイズ規制）";
	    }
	    // The result carries 300 and the seconds elapsed since the window opened, e.g. 120 after
	    // two minutes.
	    if (errorCause != null) return new V2CIntString(300, (int)((currentTime - tStartTotal) / 1000), errorCause);
	    else return null;
	}
	synchronized void checkAfterPost(int nCharCount) {
	    long now = System.currentTimeMillis();
	    tLastWrite = now;

	    // A new window opens when none exists, when the clock has moved back before its start, or
	    // when it has expired; this post then becomes the whole history.
	    if (tStartTotal <= 0 || now < tStartTotal || now > tStartTotal + 300000) {
		tStartTotal = now;
		nBytes2 = nBytes1 = 0;
		nBytes0 = nTotalBytes = nCharCount;
	    } else {
		nTotalBytes += nCharCount;
		// Going over 20480 moves the window start to now without clearing the total, so the total
		// rule keeps rejecting posts for another five minutes.
		if (nTotalBytes > 20480) {
		    tStartTotal = now;
		}
		nBytes2 = nBytes1;
		nBytes1 = nBytes0;
		nBytes0 = nCharCount;
		if (nTotalBytes > 6144 && nCharCount > 384 && nCharCount == nBytes1 && nCharCount == nBytes2) {
		}
	    }
	}
    }
}
