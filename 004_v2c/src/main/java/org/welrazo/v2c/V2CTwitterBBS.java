/*
 * Runs the Twitter side of the program as a virtual board whose threads are timelines, lists,
 * searches, user timelines and a hidden holder for single tweets. Global settings live in static
 * fields: restoreConf loads them at construction and the set* methods validate, store and announce
 * them through saveConf. Each thread keeps its type and parameters as a packed value under
 * sConfKey, keyed by single letters such as T (type), I (account ID), Q (query) and H (fetching
 * account). API calls run through APIAction, with a progress dialog when started on the event
 * thread. Most board operations need createTwitterBoard to have set vTwitterBoard first.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.JComponent;

/**
 * Twitter の仮想板。タイムライン・リスト・検索などを仮想スレッドとして持ち、API の呼び出しは
 * V2CHttpUtil の OAuth 署名付き通信で行う。設定は BBS/Twitter の bbsprops に保存する。
 */
public class V2CTwitterBBS extends V2CBBS implements V2CTwitterConstants {

	// 仮想スレッドの設定キー
	static final String sConfKey = "Thread.TwitterConf:";
	// 隠しスレッド（単独取得したツイートの置き場）の dat 名
	static final String sHiddenDatName = "0.dat";
	// 仮想板の URL（ローカルの保存場所を決めるだけで、取得には使わない）
	static final String sBoardURL = "http://twitter.com/";

	// 設定キー
	private static final String sAPIPrefixKey = "Twitter.APIPrefix:";
	/**
	 * Packed value with K (consumer key) and S (secret), read by restoreOAuthConsumerStrings;
	 * getAccessSecret's error message names this key so the user knows where to enter it.
	 */
	private static final String sConsumerKey = "Twitter.OAuthConsumer:";
	/**
	 * The three packed keys below are written in full by saveConf and read back by restoreConf,
	 * each holding single-letter subkeys.
	 */
	private static final String sUpdateConfKey = "Twitter.UpdateConf:";
	private static final String sActionConfKey = "Twitter.ActionConf:";
	private static final String sDisplayConfKey = "Twitter.DisplayConf:";
	/**
	 * Read on every call to addSearchFooter rather than cached, so edits to the property take
	 * effect on the next search.
	 */
	private static final String sSearchFooterKey = "Twitter.SearchFooter:";
	/**
	 * Holds a long place ID for showLocalTrends; when absent, nDefTrendWOEID is sent.
	 */
	private static final String sTrendWOEIDKey = "Twitter.TrendWOEID:";
	/**
	 * Packed value with K (API key, required) and U (upload URL, optional), read by
	 * postImageToTwitpic.
	 */
	private static final String sTwitpicKey = "Twitter.Twitpic:";
	/**
	 * Name of the cached help/configuration response inside the board directory, used when the
	 * network fetch fails or the program is offline.
	 */
	private static final String sConfigurationFile = "configuration.json";

	/**
	 * getOAuthPrefix swaps the last path step of this for oauth/, so a custom prefix should keep
	 * the same shape.
	 */
	static final String sDefAPIPrefix = "https://api.twitter.com/1.1/";
	/**
	 * isDateFormatCustomed compares sDateFormat against this string, so a saved format equal to it
	 * counts as not customised.
	 */
	static final String sDefDateFormat = "yyyy/MM/dd(E) HH:mm:ss";
	/**
	 * Used only when the U subkey of sTwitpicKey is missing or empty.
	 */
	private static final String sDefTwitpicURL = "https://api.twitpic.com/2/upload.json";
	private static final long nDefTrendWOEID = 23424856L; // 日本

	// help/configuration で更新される値
	static int SHORT_URL_LENGTH = 22;
	/**
	 * These limits start at built-in values and are replaced by readTwitterConfiguration only with
	 * positive numbers from the response or cache.
	 */
	static int SHORT_URL_LENGTH_HTTPS = 23;
	static int CHARACTERS_RESERVED_PER_MEDIA = 23;
	static int MAX_MEDIA_PER_UPLOAD = 1;
	static int PHOTO_SIZE_LIMIT = 3145728;

	// OAuth コンシューマキー（V2CHttpUtil の署名が読む）
	static String sOAuthConsumerKey;
	/**
	 * Both are null unless the stored key and secret are both non-empty; V2CHttpUtil reads them
	 * when it signs a request.
	 */
	static String sOAuthConsumerSecret;
	/**
	 * getAccessSecret refuses to start authorisation while this is false.
	 */
	static boolean bExtOAuthKey;

	// 更新間隔（秒、0 は自動更新なし）
	static int nDefHomeUpdateInterval = 180;
	/**
	 * Seconds between automatic updates per thread type; getUpdateInterval falls back to these
	 * when a thread has no P value, and checkUpdateInterval keeps them at 0 or within 30/60 s to
	 * 10 days.
	 */
	static int nDefListUpdateInterval = 300;
	static int nDefReplyUpdateInterval = 300;
	static int nDefDMUpdateInterval = 600;
	static int nDefSearchUpdateInterval = 300;
	static int nDefUTLUpdateInterval = 600;
	// 取得ページ数
	static int nDefInitialPageGetCount = 2;
	/**
	 * Page counts are held to 1..20 and the cached tweet count to 0..100000, both on restore and
	 * in setUpdateInterval.
	 */
	static int nDefInitialSearchPageGetCount = 1;
	static int nDefUpdatePageGetCount = 1;
	static int nDefFavoritePageGetCount = 1;
	static int nDefRetweetPageGetCount = 1;
	static int nDefLoadCachedTweetCount = 1000;
	/**
	 * Default filter-stream choice for UserTimeLine threads without their own F value;
	 * setUpdateInterval restarts the filter stream when it changes.
	 */
	static boolean bUseFSForUTL;

	// 動作
	private static boolean bShowFromNewest;
	/**
	 * The flags below take their initial values only when no sActionConfKey value is stored; once
	 * one exists, restoreConf replaces every flag with the saved value.
	 */
	static boolean bDefExpandIRT;
	static boolean bPopupToolPalette = true;
	static boolean bRetainNewLine = true;
	static boolean bConditionalAutoUpdate;
	static boolean bJumpToNewResAutomatically;
	static boolean bAutoDownloadSearchIcon;
	static String sDefSearchLang;
	static boolean bShowTrayIcon;
	static boolean bNotifyWhenActive;
	static boolean bUseMensionAssist = true;
	static boolean bUpdateAfterWrite = true;
	static boolean bTwitPic;

	// 表示
	static int nDefaultUTCOffset = Integer.MIN_VALUE; // 分
	/**
	 * Four slots, some null; restoreConf always rebuilds a length-4 array, while setDisplayConf
	 * stores whatever array it is given.
	 */
	static Color[] clUserStateColor = { new Color(0xDE4942), null, null, null };
	static String sDateFormat = sDefDateFormat;

	/**
	 * Both roots are set by the constructor but created on disk only by checkListFolder.
	 */
	static File fLocalSearchRoot;
	static File fLocalListMembersRoot;
	/**
	 * Guards checkListFolder so its directory work happens at most once per run.
	 */
	private static boolean bListFolderChecked;

	/**
	 * Set by createTwitterBoard and may be null if the board item could not be made; several
	 * methods check for null, while others such as threadCreated and getHiddenThread assume it is
	 * set.
	 */
	static V2CBoardItem vTwitterBoard;
	/**
	 * Cache filled on the first call to getHiddenThread.
	 */
	private static V2CThreadItem vHiddenThread;

	/**
	 * The constructor points the two static roots at this instance's directory and restores
	 * settings; restoreConf works on getProperty() directly because the static accessor is not
	 * ready yet.
	 */
	public V2CTwitterBBS(String sID, String sName) {
		super(sID, sName);
		bCreateTab = false;
		sCharset = "UTF-8";
		sDatExt = ".dat";
		// "1234567890.dat<>Title (12)" の形
		pSubject = Pattern.compile("([0-9]{1,10}\\.dat)<>(.+?) ?\\(([0-9]+)\\)");
		bPostSupported = true;
		bWritePreviewSupported = true;
		fLocalSearchRoot = V2CLocalFileHandler.getFileInBBSDir(this, "search");
		fLocalListMembersRoot = V2CLocalFileHandler.getFileInBBSDir(this, "listmembers");
		restoreConf();
	}

	boolean isTwitter() { return true; }

	V2CThreadRes createNewThreadRes(V2CThreadPanel vParent) { return new V2CTwitterThreadRes(vParent); }
	V2CThreadRes createNewThreadRes(V2CThreadItem vThreadItem) { return new V2CTwitterThreadRes(vThreadItem); }

	V2CNameAndMail createNameAndMail(V2CWritePanel vParent) { return new V2CTwitterName(vParent); }

	/**
	 * 隠しスレッドには書き込めない。アカウントが一つもなければ書き込めない。
	 */
	boolean isPostSupported(V2CThreadItem vThreadItem) {
		// False for the hidden thread, and for every thread while no account is registered, so the
		// write panel cannot post without an account.
		return !hasHiddenDatName(vThreadItem) && V2CTwitterUser.getUsersCount() > 0;
	}

	/*- 設定 -------------------------------------------------------------*/

	private static V2CProperty getConfProperty() {
		// Depends on getTwitterBBS() returning this board; code run during construction must use
		// the instance's property instead.
		return getTwitterBBS().getProperty();
	}

	private void restoreConf() {
		// Each of the three groups is optional; a missing group leaves its fields at their initial
		// values rather than resetting them.
		V2CProperty vp = getProperty();
		V2CPackedPropValue ppv = vp.getPackedValue(sUpdateConfKey);
		if (ppv != null) {
			nDefHomeUpdateInterval = ppv.getInt('H', nDefHomeUpdateInterval);
			nDefListUpdateInterval = ppv.getInt('L', nDefListUpdateInterval);
			nDefReplyUpdateInterval = ppv.getInt('R', nDefReplyUpdateInterval);
			nDefDMUpdateInterval = ppv.getInt('D', nDefDMUpdateInterval);
			nDefSearchUpdateInterval = ppv.getInt('S', nDefSearchUpdateInterval);
			nDefUTLUpdateInterval = ppv.getInt('U', nDefUTLUpdateInterval);
			// getIntInRange clamps the saved number, so a hand-edited value of 50 pages comes back
			// as 20.
			nDefInitialPageGetCount = ppv.getIntInRange('I', nDefInitialPageGetCount, 1, 20);
			nDefInitialSearchPageGetCount = ppv.getIntInRange('J', nDefInitialSearchPageGetCount, 1, 20);
			nDefUpdatePageGetCount = ppv.getIntInRange('P', nDefUpdatePageGetCount, 1, 20);
			nDefFavoritePageGetCount = ppv.getIntInRange('F', nDefFavoritePageGetCount, 1, 20);
			nDefRetweetPageGetCount = ppv.getIntInRange('T', nDefRetweetPageGetCount, 1, 20);
			nDefLoadCachedTweetCount = ppv.getIntInRange('C', nDefLoadCachedTweetCount, 0, 100000);
			// Lower-case f is a separate key from F (favorite pages) in the same packed value.
			bUseFSForUTL = ppv.getBoolean('f');
		}
		// 保存時は全ての値を書くので、値があれば既定値ではなく保存値を使う
		ppv = vp.getPackedValue(sActionConfKey);
		if (ppv != null) {
			bShowFromNewest = ppv.getBoolean('N');
			bDefExpandIRT = ppv.getBoolean('E');
			bPopupToolPalette = ppv.getBoolean('P');
			bRetainNewLine = ppv.getBoolean('R');
			bConditionalAutoUpdate = ppv.getBoolean('C');
			bJumpToNewResAutomatically = ppv.getBoolean('J');
			bAutoDownloadSearchIcon = ppv.getBoolean('A');
			sDefSearchLang = ppv.getString('G');
			bShowTrayIcon = ppv.getBoolean('T');
			bNotifyWhenActive = ppv.getBoolean('W');
			bUseMensionAssist = ppv.getBoolean('M');
			bUpdateAfterWrite = ppv.getBoolean('U');
			bTwitPic = ppv.getBoolean('X');
		}
		ppv = vp.getPackedValue(sDisplayConfKey);
		if (ppv != null) {
			// A missing O yields Integer.MIN_VALUE, the marker for no default offset, matching
			// saveConf which omits O in that case.
			nDefaultUTCOffset = ppv.getInt('O', Integer.MIN_VALUE);
			Color[] cls = ppv.getColorArray('C');
			if (cls != null) {
				Color[] clNew = new Color[4];
				// Copies up to four saved colors into a fresh length-4 array: two saved colors
				// give [c0, c1, null, null], six give only the first four.
				System.arraycopy(cls, 0, clNew, 0, Math.min(cls.length, 4));
				clUserStateColor = clNew;
			}
			String s = ppv.getString('F');
			// An empty saved format is ignored so sDateFormat never becomes an empty pattern.
			if (s != null && s.length() > 0) sDateFormat = s;
		}
		// The consumer strings are reloaded last, from the same property object, because the
		// static accessor is unavailable during construction.
		restoreOAuthConsumerStrings(vp);
	}

	static void saveConf() {
		// Always rewrites all three groups from the current static values, so each save replaces
		// the whole stored configuration.
		V2CProperty vp = getConfProperty();

		V2CPackedPropValue ppv = new V2CPackedPropValue();
		ppv.setInt('H', nDefHomeUpdateInterval);
		ppv.setInt('L', nDefListUpdateInterval);
		ppv.setInt('R', nDefReplyUpdateInterval);
		ppv.setInt('D', nDefDMUpdateInterval);
		ppv.setInt('S', nDefSearchUpdateInterval);
		ppv.setInt('U', nDefUTLUpdateInterval);
		ppv.setInt('I', nDefInitialPageGetCount);
		ppv.setInt('J', nDefInitialSearchPageGetCount);
		ppv.setInt('P', nDefUpdatePageGetCount);
		ppv.setInt('F', nDefFavoritePageGetCount);
		ppv.setInt('T', nDefRetweetPageGetCount);
		ppv.setInt('C', nDefLoadCachedTweetCount);
		ppv.setBoolean('f', bUseFSForUTL);
		vp.putPackedValue(sUpdateConfKey, ppv);

		ppv = new V2CPackedPropValue();
		ppv.setBoolean('N', bShowFromNewest);
		ppv.setBoolean('E', bDefExpandIRT);
		ppv.setBoolean('P', bPopupToolPalette);
		ppv.setBoolean('R', bRetainNewLine);
		ppv.setBoolean('C', bConditionalAutoUpdate);
		ppv.setBoolean('J', bJumpToNewResAutomatically);
		ppv.setBoolean('A', bAutoDownloadSearchIcon);
		ppv.setString('G', sDefSearchLang);
		ppv.setBoolean('T', bShowTrayIcon);
		ppv.setBoolean('W', bNotifyWhenActive);
		ppv.setBoolean('M', bUseMensionAssist);
		ppv.setBoolean('U', bUpdateAfterWrite);
		ppv.setBoolean('X', bTwitPic);
		vp.putPackedValue(sActionConfKey, ppv);

		ppv = new V2CPackedPropValue();
		// Leaving O out when unset lets restoreConf read Integer.MIN_VALUE back instead of a
		// stored number.
		if (nDefaultUTCOffset != Integer.MIN_VALUE) ppv.setInt('O', nDefaultUTCOffset);
		ppv.setColorArray('C', clUserStateColor);
		ppv.setString('F', sDateFormat);
		vp.putPackedValue(sDisplayConfKey, ppv);
	}

	/**
	 * コンシューマキーとシークレットの組を設定から読み直す。両方揃ったときだけ使う。
	 */
	static void restoreOAuthConsumerStrings() {
		// Called before the settings dialog opens so the dialog sees what is currently stored in
		// bbsprops.
		restoreOAuthConsumerStrings(getConfProperty());
	}

	// 構築中は getTwitterBBS() がまだ null なので、プロパティを渡す
	private static void restoreOAuthConsumerStrings(V2CProperty vp) {
		V2CPackedPropValue ppv = vp.getPackedValue(sConsumerKey);
		String sKey = null, sSecret = null;
		if (ppv != null) {
			sKey = ppv.getString('K');
			sSecret = ppv.getString('S');
		}
		// Both strings must be non-empty; if only one is set, both fields are cleared and
		// bExtOAuthKey becomes false.
		boolean b = sKey != null && sKey.length() > 0 && sSecret != null && sSecret.length() > 0;
		sOAuthConsumerKey = b ? sKey : null;
		sOAuthConsumerSecret = b ? sSecret : null;
		bExtOAuthKey = b;
	}

	/**
	 * 末尾は必ず '/'。
	 */
	static String getAPIPrefix() {
		// An empty or missing property falls back to sDefAPIPrefix.
		String s = getConfProperty().get(sAPIPrefixKey);
		if (s == null || s.length() == 0) return sDefAPIPrefix;
		return s.endsWith("/") ? s : s + '/';
	}

	/**
	 * API の接頭辞の最後の段を oauth/ に替えたもの。"https://api.twitter.com/1.1/" なら
	 * "https://api.twitter.com/oauth/"。
	 */
	private static String getOAuthPrefix(String sAPIPrefix) {
		int n = sAPIPrefix.lastIndexOf('/', sAPIPrefix.length() - 2);
		// "scheme://host/" より短くはしない
		if (n < sAPIPrefix.indexOf("//") + 2) n = sAPIPrefix.length() - 1;
		return sAPIPrefix.substring(0, n + 1) + "oauth/";
	}

	static boolean getShowFromNewest() { return bShowFromNewest; }

	static boolean isDateFormatCustomed() { return !sDefDateFormat.equals(sDateFormat); }

	static boolean useSystemTray() {
		// The tray icon is shown only while at least one account is registered, even when the
		// option is on.
		return bShowTrayIcon && V2CTwitterUser.getUsersCount() > 0;
	}

	/**
	 * 0 は自動更新なし。それ以外は下限（検索 30 秒、他は 60 秒）から 10 日までに収める。
	 */
	static int checkUpdateInterval(int nInterval, boolean bSearch) {
		// Non-positive input means no automatic update. Otherwise the value is clamped: 10 gives
		// 60 for a normal thread, 45 stays 45 for a search, and 900000 becomes 864000 (ten days).
		if (nInterval <= 0) return 0;
		return V2CMiscUtil.restrictRange(bSearch ? 30 : 60, nInterval, 86400 * 10);
	}

	static void setUpdateInterval(int nHome, int nList, int nReply, int nDM, int nSearch, int nUTL,
			int nInitialPages, int nInitialSearchPages, int nUpdatePages, int nFavoritePages,
			int nRetweetPages, int nCachedTweets, boolean bFSForUTL) {
		// Intervals are normalised before the comparison below, so passing 10 when 60 is already
		// stored counts as no change.
		nHome = checkUpdateInterval(nHome, false);
		nList = checkUpdateInterval(nList, false);
		nReply = checkUpdateInterval(nReply, false);
		nDM = checkUpdateInterval(nDM, false);
		nSearch = checkUpdateInterval(nSearch, true);
		nUTL = checkUpdateInterval(nUTL, false);
		// The change flags must be computed before the assignments overwrite the old values, or
		// every comparison would be equal.
		boolean bIntervalChanged = nHome != nDefHomeUpdateInterval
			|| nList != nDefListUpdateInterval || nReply != nDefReplyUpdateInterval
			|| nDM != nDefDMUpdateInterval || nSearch != nDefSearchUpdateInterval
			|| nUTL != nDefUTLUpdateInterval;
		boolean bCacheChanged = nCachedTweets != nDefLoadCachedTweetCount;
		boolean bFSChanged = bFSForUTL != bUseFSForUTL;
		nDefHomeUpdateInterval = nHome;
		nDefListUpdateInterval = nList;
		nDefReplyUpdateInterval = nReply;
		nDefDMUpdateInterval = nDM;
		nDefSearchUpdateInterval = nSearch;
		nDefUTLUpdateInterval = nUTL;
		nDefInitialPageGetCount = V2CMiscUtil.restrictRange(1, nInitialPages, 20);
		nDefInitialSearchPageGetCount = V2CMiscUtil.restrictRange(1, nInitialSearchPages, 20);
		nDefUpdatePageGetCount = V2CMiscUtil.restrictRange(1, nUpdatePages, 20);
		nDefFavoritePageGetCount = V2CMiscUtil.restrictRange(1, nFavoritePages, 20);
		nDefRetweetPageGetCount = V2CMiscUtil.restrictRange(1, nRetweetPages, 20);
		nDefLoadCachedTweetCount = V2CMiscUtil.restrictRange(0, nCachedTweets, 100000);
		bUseFSForUTL = bFSForUTL;
		// Settings are saved before listeners are told, and panels are notified only when
		// intervals or the cache count changed; a filter-stream change restarts the stream
		// separately.
		saveConf();
		if (bIntervalChanged || bCacheChanged)
			V2CThreadPanel.twitterUpdateIntervalChanged(bIntervalChanged, bCacheChanged);
		if (bFSChanged)
			V2CTwitterUserStream.restartFilterLater();
	}

	static void setActionConf(boolean bNewTweetTop, boolean bExpandIRT, boolean bToolPalette,
			boolean bKeepNewLine, boolean bConditionalUpdate, boolean bJumpToNewRes,
			boolean bAutoDLSearchIcon, String sSearchLang, boolean bTrayIcon,
			boolean bNotifyActive, boolean bMensionAssist, boolean bUpdateAfterPost,
			boolean bUseTwitPic) {
		// The change flags are taken before the fields are overwritten; only these three changes
		// trigger extra work after saving.
		boolean bNewestChanged = bNewTweetTop != bShowFromNewest;
		boolean bTwitPicChanged = bUseTwitPic != bTwitPic;
		boolean bTrayChanged = bTrayIcon != bShowTrayIcon;
		bShowFromNewest = bNewTweetTop;
		bDefExpandIRT = bExpandIRT;
		bPopupToolPalette = bToolPalette;
		bRetainNewLine = bKeepNewLine;
		bConditionalAutoUpdate = bConditionalUpdate;
		bJumpToNewResAutomatically = bJumpToNewRes;
		bAutoDownloadSearchIcon = bAutoDLSearchIcon;
		sDefSearchLang = sSearchLang;
		bShowTrayIcon = bTrayIcon;
		bNotifyWhenActive = bNotifyActive;
		bUseMensionAssist = bMensionAssist;
		bUpdateAfterWrite = bUpdateAfterPost;
		bTwitPic = bUseTwitPic;
		saveConf();
		if (bNewestChanged) V2CThreadPanel.showFromNewestChanged();
		if (bTwitPicChanged) V2CThreadPanel.useTwitpic();
		// When the option is turned off while the main window sits minimised in the tray, the icon
		// stays so the window can still be restored.
		if (bTrayChanged) {
			// 最小化でトレイに入っている間はアイコンを残す
			if (useSystemTray()) V2CMain.setTrayIconVisible(true);
			else if (!V2CMain.v2cMain.isInTray()) V2CMain.setTrayIconVisible(false);
		}
	}

	static void setDisplayConf(int nUTCOffset, Color[] cls, String sFormat) {
		// The offset is stored as given; Integer.MIN_VALUE means no default offset, and saveConf
		// will omit it.
		nDefaultUTCOffset = nUTCOffset;
		clUserStateColor = cls;
		// An empty or null format keeps the current one, matching restoreConf.
		if (sFormat != null && sFormat.length() > 0) sDateFormat = sFormat;
		saveConf();
		// 時差と日付書式、状態アイコンは次の使用時に作り直される
		V2CTweetItem.nDefaultUTCOffset = Integer.MIN_VALUE;
		V2CTweetItem.initDateFormat();
		V2CUserStateIcon.bImageCreated = false;
		V2CThreadPanel.repaintActivePanels();
	}

	/**
	 * 検索語の後ろに設定の検索フッタを付ける。既に付いていればそのまま。
	 */
	static String addSearchFooter(String sQuery) {
		// Example: stored footer " #tag " is trimmed to "#tag"; "hello" becomes "hello #tag",
		// while "hello #tag" is returned unchanged so the footer is not doubled.
		String sFooter = getConfProperty().get(sSearchFooterKey);
		if (sQuery == null || sFooter == null) return sQuery;
		sFooter = sFooter.trim();
		if (sFooter.length() == 0 || sQuery.endsWith(sFooter)) return sQuery;
		return sQuery + ' ' + sFooter;
	}

	/*- ファイル ---------------------------------------------------------*/

	/**
	 * ユーザ ID ごとのフォルダ BBS/Twitter/(ID) のファイル。ID が 0 以下なら null。
	 */
	static File getUserFile(long nID, String sFileName) {
		// IDs of 0 or less, such as the placeholder preview user, get no folder.
		if (nID <= 0) return null;
		return new File(V2CLocalFileHandler.getFileInBBSDir(getTwitterBBS(), String.valueOf(nID)), sFileName);
	}

	static synchronized void checkListFolder() {
		// synchronized plus the flag makes the directory work happen once; later calls return at
		// once even if mkdirs failed.
		if (bListFolderChecked) return;
		bListFolderChecked = true;
		if (!fLocalSearchRoot.isDirectory()) fLocalSearchRoot.mkdirs();
		if (!fLocalListMembersRoot.isDirectory()) fLocalListMembersRoot.mkdirs();
	}

	static File getLocalFile(V2CThreadItem vThreadItem) {
		// Builds a thread-res object only to read the JSON log path it computes for this thread.
		return new V2CTwitterThreadRes(vThreadItem).fLocalJSON;
	}

	static void deleteLocalLog(V2CThreadItem vThreadItem) {
		new V2CTwitterThreadRes(vThreadItem).deleteLog();
	}

	/*- 仮想板・仮想スレッド ---------------------------------------------*/

	/**
	 * 起動時に仮想板を作り、subject からスレッドを登録する。登録済みアカウントの既定の
	 * スレッドが無ければ作る。
	 */
	static void createTwitterBoard() {
		// Startup order matters: the board is stored before checkListFolder and subject parsing,
		// user properties are restored before default threads are checked, and the subject file is
		// rewritten only if a thread was added.
		V2CBoardItem vBoard = V2CBoardItem.getBoardItem("Twitter", sBoardURL, null, getTwitterBBS(),
			V2CBoardItem.STATE_ACTIVE);
		vTwitterBoard = vBoard;
		if (vBoard == null) return;
		checkListFolder();
		vBoard.parseLocalSubjectTxt(true);
		V2CTwitterUserProperty.restore();
		V2CTwitterUser[] users = V2CTwitterUser.getUsers();
		boolean bCreated = false;
		for (int i = 0; i < users.length; i++) {
			// bLists is false here, so startup creates only the fixed thread types and does not
			// touch list threads.
			if (createDefaultThreads(users[i], false)) bCreated = true;
		}
		if (bCreated) vBoard.createLocalSubjectFile();
	}

	private static V2CThreadItem[] getThreads() {
		V2CBoardItem vBoard = vTwitterBoard;
		// Never returns null; a missing board or thread list becomes an empty array so loops need
		// no null check.
		if (vBoard == null) return new V2CThreadItem[0];
		V2CThreadItem[] til = vBoard.getBoardHashMap().getThreads(true);
		return til != null ? til : new V2CThreadItem[0];
	}

	/**
	 * 新しい仮想スレッドを板に登録する。dat 名は作成時刻の秒で、使用中なら 1 秒ずつ進める。
	 */
	private static V2CThreadItem createThread(String sTitle, V2CPackedPropValue ppvConf) {
		V2CBoardItem vBoard = vTwitterBoard;
		if (vBoard == null) return null;
		V2CThreadHashMap hm = vBoard.getBoardHashMap();
		V2CThreadItem ti;
		// Choosing the dat name and registering the thread inside one lock on the map keeps two
		// concurrent creations from taking the same name.
		synchronized (hm) {
			// Names come from the current time in seconds: if "1000.dat" is taken, "1001.dat" is
			// tried next, and so on until free.
			long t = System.currentTimeMillis() / 1000;
			String sDat = t + ".dat";
			while (hm.contains(sDat)) sDat = (++t) + ".dat";
			ti = new V2CThreadItem(sTitle, 0, sDat, hm.size(), vBoard);
			ti.getProperty().putPackedValue(sConfKey, ppvConf);
			// The thread is only registered here; callers that show it at once call threadCreated,
			// while createDefaultThreads' callers rewrite the subject file themselves.
			ti.registerLocalThreadStatus(false, false, false);
		}
		return ti;
	}

	private static void threadCreated(V2CThreadItem ti) {
		// Writes the subject file, tells the board list, then registers and announces the thread;
		// it requires vTwitterBoard to be set.
		vTwitterBoard.createLocalSubjectFile();
		V2CBoardList.subjectTxtUpdated(vTwitterBoard);
		ti.registerLocalThreadStatus();
		ti.threadStatusChanged();
	}

	private static String getDefaultTitle(char cType, String sUserName) {
		// A null name gives just "@"; type 'M' with name "x" gives "@x Mentions", and T or any
		// unknown type gives "@x".
		String s = '@' + (sUserName != null ? sUserName : "");
		switch (cType) {
			case 'M': return s + " Mentions";
			case 'D': return s + " DM";
			case 'F': return s + " Favorites";
			case 'R': return s + " Retweets";
			default: return s;
		}
	}

	/**
	 * T, M, D（DM を使う場合）, F, R の無いものを作る。bLists ならリストのスレッドも作り、
	 * 名前の変わったリストのスレッド名を直す。作ったものがあれば true。
	 */
	private static boolean createDefaultThreads(V2CTwitterUser user, boolean bLists) {
		// Returns false without changes for a null or unusable account.
		if (user == null || !user.isOK()) return false;
		boolean bCreated = false;
		String sTypes = "TMDFR";
		for (int i = 0; i < sTypes.length(); i++) {
			char c = sTypes.charAt(i);
			// The DM thread is skipped for accounts that do not use DMs; every other type is made
			// only if the account has none yet.
			if (c == 'D' && !user.getUseDM()) continue;
			if (getThreadOfType(user, c) != null) continue;
			V2CPackedPropValue ppv = new V2CPackedPropValue();
			ppv.setString('T', String.valueOf(c));
			ppv.setLong('I', user.getID());
			if (createThread(getDefaultTitle(c, user.getUserName()), ppv) != null) bCreated = true;
		}
		if (!bLists) return bCreated;
		// Each list is matched against existing L or K threads of the same account through
		// isSameAs rather than by title, so a renamed list finds its old thread.
		ArrayList lists = user.getLists(true);
		V2CThreadItem[] til = getThreads();
		for (int i = 0; i < lists.size(); i++) {
			V2CTwitterListItem li = (V2CTwitterListItem)lists.get(i);
			String sTitle = li.createThreadTitle(user.getUserName());
			V2CThreadItem tiFound = null;
			for (int j = 0; j < til.length; j++) {
				V2CThreadItem ti = til[j];
				if (ti == null || !isListThread(ti, true) || getThreadConfLong(ti, 'I') != user.getID()) continue;
				V2CTwitterListItem li2 = V2CTwitterListItem.createItem(ti);
				if (li2 != null && li2.isSameAs(li)) {
					tiFound = ti;
					break;
				}
			}
			if (tiFound == null) {
				V2CPackedPropValue ppv = li.createPackedValue();
				// Own lists get type L, followed lists K, so isListThread(ti, false) selects only
				// own lists.
				ppv.setString('T', li.bOwnList ? "L" : "K");
				ppv.setLong('I', user.getID());
				if (createThread(sTitle, ppv) != null) bCreated = true;
			} else if (!sTitle.equals(tiFound.getTitle())) {
				V2CPackedPropValue ppv = getConf(tiFound);
				// The list's new values are written into the thread's existing packed value
				// instead of a fresh one, and the renamed title is applied after the conf is
				// stored.
				li.setValue(ppv);
				tiFound.getProperty().putPackedValue(sConfKey, ppv);
				tiFound.changeTitle(sTitle);
			}
		}
		return bCreated;
	}

	static boolean hasHiddenDatName(V2CThreadItem vThreadItem) {
		// The hidden thread is recognised by its fixed dat name alone, whatever its conf says.
		return vThreadItem != null && vThreadItem.isTwitter()
			&& sHiddenDatName.equals(vThreadItem.getDatName());
	}

	/**
	 * 単独で取得したツイートを置く隠しスレッド。subject には載らない。
	 */
	static synchronized V2CThreadItem getHiddenThread() {
		// Reuses an item already in the board map or makes one with index -1; the conf is set to
		// the hidden type on the first call only, then the item is cached.
		V2CThreadItem ti = vHiddenThread;
		if (ti != null) return ti;
		V2CBoardItem vBoard = vTwitterBoard;
		// Unlike most methods here, this does not check vTwitterBoard, so it must run after
		// createTwitterBoard.
		V2CThreadHashMap hm = vBoard.getBoardHashMap();
		ti = hm.get(sHiddenDatName);
		if (ti == null) {
			ti = new V2CThreadItem("Hidden", 0, sHiddenDatName, -1, vBoard);
			ti.registerLocalThreadStatus(false, false, false);
		}
		V2CPackedPropValue ppv = new V2CPackedPropValue();
		ppv.setString('T', TYPE_HIDDEN);
		ti.getProperty().putPackedValue(sConfKey, ppv);
		vHiddenThread = ti;
		return ti;
	}

	private static V2CPackedPropValue getConf(V2CThreadItem vThreadItem) {
		// Non-Twitter threads and null give null, so all the getters below return their empty
		// values for them.
		if (vThreadItem == null || !vThreadItem.isTwitter()) return null;
		return vThreadItem.getProperty().getPackedValue(sConfKey);
	}

	static String getThreadConfValue(V2CThreadItem vThreadItem, char cKey) {
		V2CPackedPropValue ppv = getConf(vThreadItem);
		return ppv != null ? ppv.getString(cKey) : null;
	}

	static long getThreadConfLong(V2CThreadItem vThreadItem, char cKey) {
		V2CPackedPropValue ppv = getConf(vThreadItem);
		// A missing conf or key gives 0, which no real account ID matches.
		return ppv != null ? ppv.getLong(cKey) : 0;
	}

	/**
	 * null の値はキーを消す。
	 */
	static void setThreadConfValue(V2CThreadItem vThreadItem, char cKey, String sValue) {
		if (vThreadItem == null || !vThreadItem.isTwitter()) return;
		V2CPackedPropValue ppv = getConf(vThreadItem);
		// A thread without a conf gets a new one; the whole packed value is then written back
		// under sConfKey.
		if (ppv == null) ppv = new V2CPackedPropValue();
		ppv.setString(cKey, sValue);
		vThreadItem.getProperty().putPackedValue(sConfKey, ppv);
	}

	/**
	 * 設定が無いか 1 文字でなければ 0。
	 */
	static char getThreadType(V2CThreadItem vThreadItem) {
		// "S" gives 'S'; a missing value, "" or "SS" gives 0, which matches none of the is*Thread
		// checks.
		String s = getThreadConfValue(vThreadItem, 'T');
		if (s == null || s.length() != 1) return 0;
		return s.charAt(0);
	}

	static boolean isFavoriteThread(V2CThreadItem ti) { return getThreadType(ti) == 'F'; }
	static boolean isRetweetThread(V2CThreadItem ti) { return getThreadType(ti) == 'R'; }
	static boolean isSearchThread(V2CThreadItem ti) { return getThreadType(ti) == 'S'; }
	static boolean isHiddenThread(V2CThreadItem ti) { return getThreadType(ti) == 'H'; }
	static boolean isDirectMessageThread(V2CThreadItem ti) { return getThreadType(ti) == 'D'; }
	static boolean isUserTLThread(V2CThreadItem ti) { return getThreadType(ti) == 'U'; }

	/**
	 * 自分のリスト（L）。bFollowed ならフォローしているリスト（K）も含める。
	 */
	static boolean isListThread(V2CThreadItem ti, boolean bFollowed) {
		char c = getThreadType(ti);
		// Example: a followed list (K) counts only when bFollowed is true.
		return c == 'L' || (bFollowed && c == 'K');
	}

	/**
	 * スレッドのアカウント。UserTimeLine は対象が自分のアカウントでなければ取得用アカウント
	 * （H）。検索と隠しスレッドは null。
	 */
	static V2CTwitterUser getUser(V2CThreadItem vThreadItem) {
		V2CPackedPropValue ppv = getConf(vThreadItem);
		if (ppv == null) return null;
		V2CTwitterUser user = V2CTwitterUser.getUser(ppv.getLong('I'));
		if (user == null && getThreadType(vThreadItem) == 'U')
			user = V2CTwitterUser.getUser(ppv.getLong('H'));
		return user;
	}

	static long getUserID(V2CThreadItem vThreadItem) {
		return getThreadConfLong(vThreadItem, 'I');
	}

	/**
	 * フォロー状態のアイコンの基準になるアカウントの ID。UserTimeLine は取得用アカウント、
	 * 対象をフォローしているアカウント、既定のアカウントの順。検索などは既定のアカウント。
	 */
	static long getUserIDForStateIcon(V2CThreadItem vThreadItem) {
		// For UserTimeLine threads the order is H (if registered), then I (if the target is an
		// account), then an account following the target; if none applies, the default account is
		// used.
		char c = getThreadType(vThreadItem);
		if (c == 'U') {
			long nH = getThreadConfLong(vThreadItem, 'H');
			if (nH > 0 && V2CTwitterUser.getUser(nH) != null) return nH;
			long nID = getThreadConfLong(vThreadItem, 'I');
			if (V2CTwitterUser.getUser(nID) != null) return nID;
			V2CTwitterUser user = V2CTwitterUser.getUserFollowing(nID);
			if (user != null) return user.getID();
		} else if (c != 'S' && c != 'H' && c != 0) {
			// Account-bound types use their own I; search, hidden and untyped threads fall through
			// to the default account.
			return getThreadConfLong(vThreadItem, 'I');
		}
		V2CTwitterUser user = V2CTwitterUser.getDefaultUser();
		return user != null ? user.getID() : 0;
	}

	/**
	 * ツイートの作者に対する基準アカウントのフォロー状態（1 = フォローしている、2 = されている）。
	 * 自分自身と不明なアカウントは 0。
	 */
	static int getFollowState(V2CTweetItem tweet, char cThreadType, long nOwnerID) {
		V2CTwitterUser owner = V2CTwitterUser.getUser(nOwnerID);
		if (owner == null || tweet == null) return 0;
		long nUserID = tweet.getUserID();
		// Tweets with an unknown author ID, or written by the reference account itself, get state
		// 0.
		if (nUserID <= 0 || nUserID == nOwnerID) return 0;
		return owner.getFollowState(nUserID);
	}

	static V2CThreadItem getThreadOfType(V2CTwitterUser user, char cType) {
		if (user == null) return null;
		long nID = user.getID();
		V2CThreadItem[] til = getThreads();
		// Returns the first thread of that type and account in board order; createDefaultThreads
		// relies on this to avoid duplicates.
		for (int i = 0; i < til.length; i++) {
			V2CThreadItem ti = til[i];
			if (ti != null && getThreadType(ti) == cType && getThreadConfLong(ti, 'I') == nID) return ti;
		}
		return null;
	}

	static V2CThreadPanel getThreadPanelOfType(V2CTwitterUser user, char cType) {
		V2CThreadItem ti = getThreadOfType(user, cType);
		return ti != null ? V2CThreadPanel.getOpenPanel(ti) : null;
	}

	/**
	 * 設定（P）があればその値、無ければ種類ごとの既定値（秒）。お気に入りとリツイートは 0。
	 */
	static int getUpdateInterval(V2CThreadItem vThreadItem) {
		// A stored P of 0 or more wins, so P=0 turns off updates for one thread; missing P reads
		// as -1 and falls back to the type default.
		V2CPackedPropValue ppv = getConf(vThreadItem);
		if (ppv != null) {
			int n = ppv.getInt('P', -1);
			if (n >= 0) return n;
		}
		switch (getThreadType(vThreadItem)) {
			case 'T': return nDefHomeUpdateInterval;
			case 'L': case 'K': return nDefListUpdateInterval;
			case 'M': return nDefReplyUpdateInterval;
			case 'D': return nDefDMUpdateInterval;
			case 'S': return nDefSearchUpdateInterval;
			case 'U': return nDefUTLUpdateInterval;
			default: return 0;
		}
	}

	static boolean getUseFilterStream(V2CThreadItem vThreadItem) {
		// Only list threads pass their account, because only lists fall back to the account's own
		// filter-stream setting.
		return getUseFilterStream(vThreadItem, isListThread(vThreadItem, true) ? getUser(vThreadItem) : null);
	}

	/**
	 * F が空でなければその先頭が 's' かどうか。無ければリストはアカウントの設定、
	 * UserTimeLine は bUseFSForUTL。それ以外の種類は false。
	 */
	static boolean getUseFilterStream(V2CThreadItem vThreadItem, V2CTwitterUser user) {
		char c = getThreadType(vThreadItem);
		// Types that isFilterStreamType rejects always return false, even with an F value.
		if (!V2CTwitterUtil.isFilterStreamType(c)) return false;
		String s = getThreadConfValue(vThreadItem, 'F');
		// A non-empty F decides on its first character: "s..." means use the filter stream,
		// anything else means do not.
		if (s != null && s.length() > 0) return s.charAt(0) == 's';
		if (c == 'U') return bUseFSForUTL;
		return user != null && user.getUseFilterStream();
	}

	static String getNewTweetSoundName(V2CThreadItem vThreadItem) {
		return getThreadConfValue(vThreadItem, 'M');
	}

	/**
	 * 検索タブは設定に従う。他のタブは常に取得する。
	 */
	static boolean getAutoDownloadIcon(V2CThreadItem vThreadItem) {
		// Only search tabs may skip icon downloads; all other tabs always fetch icons.
		return isSearchThread(vThreadItem) ? bAutoDownloadSearchIcon : true;
	}

	static boolean getReloadAfterWrite(V2CThreadItem vThreadItem) {
		// Search tabs are never reloaded after posting, even with bUpdateAfterWrite on.
		return bUpdateAfterWrite && !isSearchThread(vThreadItem);
	}

	static boolean shouldChangeFavoritedState(V2CThreadItem vThreadItem, V2CTwitterUser vFavoriter) {
		// True only when the favoriting account is the same one the thread uses for state icons.
		return vFavoriter != null && getUserIDForStateIcon(vThreadItem) == vFavoriter.getID();
	}

	static boolean shouldAddTwitterRetweet(V2CThreadItem vThreadItem, V2CTwitterUser vRetweeter) {
		// A retweet is added only to the Retweets tab of the account that made it.
		return vRetweeter != null && isRetweetThread(vThreadItem)
			&& getUserID(vThreadItem) == vRetweeter.getID();
	}

	/**
	 * DM の削除は DM のタブだけ、ツイートの削除は DM 以外のタブだけが反映する。
	 */
	static boolean shouldUpdateDeleteState(V2CThreadItem vThreadItem, boolean bDM) {
		// A DM deletion (bDM true) affects DM tabs only, and a tweet deletion affects all other
		// tabs.
		return isDirectMessageThread(vThreadItem) == bDM;
	}

	/**
	 * 登録されていないアカウントのスレッドを消す。
	 */
	static void deleteIdleThreads() {
		// Only account-bound types (TMDFRLK) are checked; search, UserTimeLine and hidden threads
		// are kept even without a matching account, and type 0 is skipped too.
		V2CThreadItem[] til = getThreads();
		boolean bDeleted = false;
		for (int i = 0; i < til.length; i++) {
			V2CThreadItem ti = til[i];
			if (ti == null || hasHiddenDatName(ti)) continue;
			char c = getThreadType(ti);
			if ("TMDFRLK".indexOf(c) < 0) continue;
			if (V2CTwitterUser.getUser(getUserID(ti)) != null) continue;
			removeThread(ti);
			bDeleted = true;
		}
		// The subject file is rewritten once after the loop and only if something was removed.
		if (bDeleted) {
			vTwitterBoard.createLocalSubjectFile();
			vTwitterBoard.threadStatusChanged();
		}
	}

	static void deleteThread(V2CThreadItem vThreadItem) {
		// The hidden thread and non-Twitter items are never deleted here.
		if (vThreadItem == null || !vThreadItem.isTwitter() || hasHiddenDatName(vThreadItem)) return;
		removeThread(vThreadItem);
		vTwitterBoard.createLocalSubjectFile();
		vTwitterBoard.threadStatusChanged();
	}

	private static void removeThread(V2CThreadItem ti) {
		// The tab is closed before the log is deleted and the status removed, so no open panel
		// still reads the deleted log.
		V2CThreadPanel.deleteTab(ti);
		deleteLocalLog(ti);
		ti.removeLocalThreadStatus();
	}

	/**
	 * アカウントのタブのうち開いていないものを選んで開く。UserTimeLine と検索のタブも選べる。
	 */
	static void openNewTab() {
		// A null result stops here; the error is shown only when there is no account at all.
		V2CTwitterUser user = V2CTwitterUser.getSingleUser(V2CTwitterUser.getDefaultUser());
		if (user == null) {
			if (V2CTwitterUser.getUsersCount() == 0)
				V2CSwingUtil.showErrorMessage("Twitterアカウントが登録されていません。");
			return;
		}
		ArrayList al = new ArrayList();
		V2CThreadItem[] til = getThreads();
		for (int i = 0; i < til.length; i++) {
			V2CThreadItem ti = til[i];
			if (ti == null || hasHiddenDatName(ti)) continue;
			char c = getThreadType(ti);
			// Offers every UserTimeLine and search tab regardless of account, plus all other typed
			// tabs of the chosen account except the hidden one.
			if (c == 'U' || c == 'S' || (c != 0 && c != 'H' && getUserID(ti) == user.getID())) al.add(ti);
		}
		V2COpenTwitterTabPanel.showDialog(al, user, false, true);
	}

	/**
	 * "Config" 設定、"NewTab" タブを開く、"Trends" トレンド、"Board" スレッド一覧。
	 */
	static void performAction(String sAction, V2CPanel vSourcePanel) {
		// Unknown and null actions do nothing.
		if (sAction == null) return;
		if (sAction.equals("Config")) {
			// The consumer strings are reloaded first so the settings dialog sees the values now
			// in bbsprops.
			restoreOAuthConsumerStrings();
			V2CAbstractThreadPanel.checkTwitterDisplayConf();
			new V2CTwitterSP().showDialog();
		} else if (sAction.equals("NewTab")) {
			openNewTab();
		} else if (sAction.equals("Trends")) {
			showLocalTrends();
		} else if (sAction.equals("Board")) {
			if (vTwitterBoard != null) vTwitterBoard.open(true, true);
		}
	}

	/*- スレッドを開く -----------------------------------------------------*/

	private static boolean checkUsers() {
		if (V2CTwitterUser.getUsersCount() > 0) return true;
		V2CSwingUtil.showErrorMessage("Twitterアカウントを登録する必要があります。");
		return false;
	}

	static boolean createSearchThread(String sQuery, boolean bActive) {
		// The public overloads differ in naming: the boolean called bActive here reaches the
		// private method as bNewTab, and only the three-boolean form can open in the background.
		return createSearchThread(sQuery, null, sDefSearchLang, bActive, false);
	}

	static boolean createSearchThread(String sQuery, String sTitle, boolean bActive) {
		return createSearchThread(sQuery, sTitle, sDefSearchLang, bActive, false);
	}

	static boolean createSearchThread(String sQuery, boolean bNewTab, boolean bBackground) {
		return createSearchThread(sQuery, null, sDefSearchLang, bNewTab, bBackground);
	}

	static boolean createSearchThread(String sQuery, String sTitle, String sLang, boolean bActive) {
		return createSearchThread(sQuery, sTitle, sLang, bActive, false);
	}

	/**
	 * 同じ検索語と言語の検索タブがあればそれを、無ければ新しく作って開く。題名が無ければ
	 * 検索語を使う。
	 */
	private static boolean createSearchThread(String sQuery, String sTitle, String sLang,
			boolean bNewTab, boolean bBackground) {
		if (sQuery == null) return false;
		// The query is trimmed, so "  abc " and "abc" find the same tab; a blank query returns
		// false.
		sQuery = sQuery.trim();
		if (sQuery.length() == 0 || vTwitterBoard == null) return false;
		if (!checkUsers()) return false;
		// An empty language becomes null so it matches tabs saved without G.
		if (sLang != null && sLang.length() == 0) sLang = null;
		V2CThreadItem tiFound = null;
		V2CThreadItem[] til = getThreads();
		for (int i = 0; i < til.length; i++) {
			V2CThreadItem ti = til[i];
			if (ti == null || !isSearchThread(ti)) continue;
			// A tab is reused only when both the query text and the language match; otherwise a
			// new tab is made with the query as title when none is given.
			if (sQuery.equals(getThreadConfValue(ti, 'Q'))
					&& V2CMiscUtil.isEqual(sLang, getThreadConfValue(ti, 'G'))) {
				tiFound = ti;
				break;
			}
		}
		if (tiFound == null) {
			V2CPackedPropValue ppv = new V2CPackedPropValue();
			ppv.setString('T', TYPE_SEARCH);
			ppv.setString('Q', sQuery);
			ppv.setString('G', sLang);
			tiFound = createThread(sTitle != null && sTitle.length() > 0 ? sTitle : sQuery, ppv);
			if (tiFound == null) return false;
			threadCreated(tiFound);
		}
		V2CThreadOpenRequest rmap = null;
		// A background open is passed as a request object; otherwise rmap stays null.
		if (bBackground) {
			rmap = new V2CThreadOpenRequest();
			rmap.setOpenBackground(true);
		}
		tiFound.open(true, bNewTab, rmap);
		return true;
	}

	private static V2CThreadItem findUserTLThread(long nID, String sName) {
		V2CThreadItem[] til = getThreads();
		for (int i = 0; i < til.length; i++) {
			V2CThreadItem ti = til[i];
			if (ti == null || !isUserTLThread(ti)) continue;
			// Matching is by ID when one is known and otherwise by U, ignoring case, so "Name"
			// finds a tab saved for "name".
			if (nID > 0 ? getThreadConfLong(ti, 'I') == nID
					: (sName != null && sName.equalsIgnoreCase(getThreadConfValue(ti, 'U'))))
				return ti;
		}
		return null;
	}

	/**
	 * sModifier が空でなければ V2CThreadItem.open(boolean, String) の指定（ON/BN/他）で開く。
	 */
	private static void openThread(V2CThreadItem ti, boolean bActive, String sModifier) {
		// A non-empty modifier takes priority over bActive.
		if (sModifier != null && sModifier.length() > 0) ti.open(true, sModifier);
		else ti.open(true, bActive);
	}

	static void openUserTimeline(String sUserName, boolean bActive) {
		openUserTimeline(0, sUserName, null, bActive, null);
	}

	static void openUserTimeline(V2CTweetItem tweet, char cLinkType, boolean bActive,
			V2CThreadItem vThreadItem, String sModifier) {
		UserRef ur = resolveUser(tweet, cLinkType, vThreadItem);
		if (ur == null) return;
		openUserTimeline(ur.nID, ur.sName, getUser(vThreadItem), bActive, sModifier);
	}

	/**
	 * ID が分からなければ名前でユーザ情報を取って ID を得る。vAuthUser は新しいタブの
	 * 取得用アカウント（H）。
	 */
	private static void openUserTimeline(long nID, String sName, V2CTwitterUser vAuthUser,
			boolean bActive, String sModifier) {
		// Needs either a positive ID or a name, and an existing board.
		if ((nID <= 0 && sName == null) || vTwitterBoard == null) return;
		V2CThreadItem ti = findUserTLThread(nID, sName);
		// With only a name and no tab found, the user is looked up by name; the returned
		// screen_name replaces the typed name, and the search runs again by ID because a tab may
		// exist under that ID.
		if (ti == null && nID <= 0) {
			if (!checkUsers()) return;
			Map m = showUser(getActionUser(vAuthUser), 0, sName);
			if (m == null) return;
			nID = V2CTwitterThreadRes.getIDFromMap(m);
			String s = V2CTwitterThreadRes.getStringFromMap(m, "screen_name");
			if (s != null) sName = s;
			if (nID <= 0) return;
			ti = findUserTLThread(nID, sName);
		}
		if (ti == null) {
			V2CPackedPropValue ppv = new V2CPackedPropValue();
			ppv.setString('T', TYPE_USERTIMELINE);
			ppv.setLong('I', nID);
			ppv.setString('U', sName);
			// H is set only when a fetching account is known, so tabs opened by name alone have
			// none.
			if (vAuthUser != null) ppv.setLong('H', vAuthUser.getID());
			// The title is "@" plus the name, or plus the ID when no name is known.
			ti = createThread('@' + (sName != null ? sName : String.valueOf(nID)), ppv);
			if (ti == null) return;
			threadCreated(ti);
		}
		openThread(ti, bActive, sModifier);
	}

	static void openUserExt(V2CTweetItem tweet, char cLinkType) {
		String s = getUserName(tweet, cLinkType);
		// Nothing opens when no name can be found for the link.
		if (s != null) V2CMiscUtil.openLinkOutside("https://twitter.com/" + s);
	}

	/**
	 * UserTimeLine の取得に使うアカウント（H）を選ぶ。「なし」は設定を消す。
	 */
	static void setUTLAuthUser(V2CThreadItem vThreadItem) {
		// Only UserTimeLine tabs can have a fetching account.
		if (!isUserTLThread(vThreadItem)) {
			V2CSwingUtil.showErrorMessage("UserTimeLineのタブではありません。");
			return;
		}
		// A null result means the choice was cancelled and nothing changes; an account sets H, and
		// any other object clears H.
		Object o = V2CTwitterUser.getAuthUser(getThreadConfLong(vThreadItem, 'H'));
		if (o == null) return;
		V2CPackedPropValue ppv = getConf(vThreadItem);
		if (o instanceof V2CTwitterUser) ppv.setLong('H', ((V2CTwitterUser)o).getID());
		else ppv.setString('H', null);
		vThreadItem.getProperty().putPackedValue(sConfKey, ppv);
	}

	/*- ツイートのユーザ ---------------------------------------------------*/

	private static class UserRef {
		final long nID;
		final String sName;
		UserRef(long nID, String sName) {
			this.nID = nID;
			this.sName = sName;
		}
	}

	/**
	 * cLinkType: 0 作者、'r' リツイートした人、'c' 投稿者（contributor）、'i' 返信先、
	 * 'u' タブのユーザ（UserTimeLine なら対象、他はアカウント）、256 以上は本文中の
	 * (cLinkType - 256) から始まる @ユーザ（ID は分からない）。
	 */
	private static UserRef resolveUser(V2CTweetItem tweet, char cLinkType, V2CThreadItem vThreadItem) {
		// The 'u' link uses the thread rather than the tweet, so it works even when tweet is null.
		if (cLinkType == 'u' && vThreadItem != null) {
			if (isUserTLThread(vThreadItem))
				return new UserRef(getThreadConfLong(vThreadItem, 'I'), getThreadConfValue(vThreadItem, 'U'));
			V2CTwitterUser user = getUser(vThreadItem);
			if (user != null) return new UserRef(user.getID(), user.getUserName());
		}
		if (tweet == null) return null;
		// Values of 256 or more carry a text offset: cLinkType = 256 + 12 finds the link segment
		// starting at index 12 and returns its user name with ID 0.
		if (cLinkType >= 256) {
			int nStart = cLinkType - 256;
			V2CTextSegment[] vlSeg = tweet.vlTextSegment;
			// Segments are searched from last to first; no link at that offset gives null.
			for (int i = tweet.nTextSegment - 1; i >= 0; i--) {
				V2CTextSegment ts = vlSeg[i];
				if (ts instanceof V2CLinkTextSegment && ts.getSegmentStartIndex() == nStart) {
					String s = tweet.getUserName((V2CLinkTextSegment)ts);
					return s != null ? new UserRef(0, s) : null;
				}
			}
			return null;
		}
		switch (cLinkType) {
			case 'r':
				return new UserRef(tweet.getOwnerUserID(), tweet.getOwnerUserName());
			case 'c': {
				V2CTweetContributors cnt = tweet.getContributors();
				return cnt != null ? new UserRef(cnt.getID(), cnt.getUserName()) : null;
			}
			case 'i':
				return new UserRef(tweet.getInReplyToUserID(), tweet.getInReplyToName());
			default:
				return new UserRef(tweet.getUserID(), tweet.getUserName());
		}
	}

	static String getUserName(V2CTweetItem tweet, char cLinkType) {
		UserRef ur = resolveUser(tweet, cLinkType, null);
		return ur != null ? ur.sName : null;
	}

	static long getUserID(V2CTweetItem tweet, char cLinkType) {
		UserRef ur = resolveUser(tweet, cLinkType, null);
		return ur != null ? ur.nID : 0;
	}

	static void setUserSetting(V2CTweetItem tweet, char cLinkType, V2CThreadItem vThreadItem) {
		UserRef ur = resolveUser(tweet, cLinkType, vThreadItem);
		if (ur == null) return;
		// For the author link the tweet's display name is offered as the default; other links
		// offer the screen name.
		String sDefaultName = (tweet != null && cLinkType == 0) ? tweet.getNameString() : ur.sName;
		V2CTwitterUserProperty.configProperty(ur.nID, ur.sName, sDefaultName);
	}

	/*- API 呼び出し -------------------------------------------------------*/

	/**
	 * 利用者が常時 HTTPS を選んでいれば http:// の URL を https:// に直してから署名する。
	 * saURL[0] はクエリ無しの URL、saURL[1] は実際に使う URL。
	 */
	static String createAuthorizationHeader(V2CTwitterUser user, boolean bPost, String[] saURL,
			HashMap hmParams) {
		if (user.getAlwaysUseHTTPS()) {
			for (int i = 0; i < saURL.length; i++) {
				if (saURL[i] != null && saURL[i].startsWith("http://"))
					saURL[i] = "https://" + saURL[i].substring(7);
			}
		}
		// Only saURL[0] is signed, together with hmParams.
		return V2CHttpUtil.createOAuthHeader(user, bPost, saURL[0], hmParams);
	}

	/**
	 * 署名付きで POST する。パラメータの値は oauthURLEncode 済み。
	 */
	private static V2CHttpUtil.CAndC postAPI(V2CTwitterUser user, String sURL, HashMap hmParams) {
		// A null map becomes empty so the signature and the body are built from the same
		// parameters.
		if (hmParams == null) hmParams = new HashMap();
		String[] saURL = { sURL };
		HashMap hmHeaders = new HashMap();
		hmHeaders.put("Authorization", createAuthorizationHeader(user, true, saURL, hmParams));
		String sData = V2CHttpUtil.constructQuery(hmParams);
		V2CHttpUtil.CAndC cac = V2CHttpUtil.postMessage(saURL[0], hmHeaders, sData != null ? sData : "");
		// Connection info is recorded against the URL as passed in, even if it was changed to
		// https above.
		if (cac != null) user.setConnectionInfo(cac.getConnection(), sURL);
		return cac;
	}

	private static String getErrorString(V2CHttpUtil.CAndC cac) {
		// Looks first for a top-level "error" string, then the message of the first entry in
		// "errors", then the connection's own message, and finally "unknown reason".
		String s = null;
		if (cac != null) {
			Object o = cac.getErrorJSONObject();
			s = V2CTwitterThreadRes.getStringFromMap(o, "error");
			if (s == null) {
				List l = V2CTwitterThreadRes.getArrayFromMap(o, "errors");
				if (l != null && l.size() > 0) s = V2CTwitterThreadRes.getStringFromMap(l.get(0), "message");
			}
			if (s == null) s = cac.getErrorMessage();
		}
		return s != null ? s : "unknown reason";
	}

	private static Object parseJSON(String s) {
		// Null input and parse errors both give null, so callers need only an instanceof check.
		if (s == null) return null;
		try {
			return V2CJSONUtil.parse(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Object parseJSONBytes(byte[] bl) {
		if (bl == null) return null;
		try {
			return V2CJSONUtil.parse(bl);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * イベントスレッドからなら進行表示を出して別スレッドで走らせ、中止されれば false。
	 * それ以外のスレッドからはそのまま走らせる。
	 */
	private static boolean runWithProgress(final Runnable r, String sMessage, String sTitle) {
		// Off the event thread the work runs inline, and the result reports whether the thread was
		// interrupted meanwhile.
		if (!EventQueue.isDispatchThread()) {
			r.run();
			return !Thread.currentThread().isInterrupted();
		}
		// On the event thread the work runs on a new thread, and the panel is hidden in finally so
		// it closes even if the work throws.
		final V2CProgressPanel vpp = new V2CProgressPanel(sMessage, sTitle);
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					vpp.hidePanel();
				}
			}
		});
		// The panel starts the thread once it is shown, so the end of the work always finds it.
		if (!vpp.showPanel(th)) {
			// A cancelled panel interrupts the worker and reports false; code in the worker checks
			// the interrupt flag to stop early.
			th.interrupt();
			return false;
		}
		return true;
	}

	/**
	 * API の呼び出し一つ分。nType は TYPE_GET / TYPE_POST（URL とパラメータを使う）か、
	 * INFO_* の組み合わせ（アカウントの情報を更新する）。bBackground なら進行表示を出さない。
	 */
	static class APIAction implements Runnable {
		/**
		 * run treats nType as a request only when it equals TYPE_GET or TYPE_POST exactly; any
		 * other value is read as a set of INFO_ bits.
		 */
		static final int INFO_VERIFY = 1;
		static final int INFO_SETTINGS = 2;
		static final int INFO_LISTS = 4;
		static final int TYPE_GET = 8;
		static final int TYPE_POST = 16;
		static final int INFO_FRIENDS = 32;
		static final int INFO_FOLLOWERS = 64;
		static final int INFO_NORETWEETS = 128;
		static final int INFO_BLOCKING = 256;
		/**
		 * INFO_ALL combines the seven INFO_ bits (1+2+4+32+64+128+256 = 487) and leaves out both
		 * TYPE_ bits.
		 */
		static final int INFO_ALL = INFO_VERIFY | INFO_SETTINGS | INFO_LISTS | INFO_FRIENDS
			| INFO_FOLLOWERS | INFO_NORETWEETS | INFO_BLOCKING;

		final int nType;
		final V2CTwitterUser vUser;
		final String sURL;
		final String sMessage;
		final String sTitle;
		final HashMap hmParams;
		final boolean bBackground;
		/**
		 * Written by run, possibly on the worker thread, and read by callers after start returns.
		 */
		Object oResult;
		boolean bSucceeded;

		APIAction(int nType, V2CTwitterUser vUser, String sURL, String sMessage, String sTitle,
				HashMap hmParams, boolean bBackground) {
			this.nType = nType;
			this.vUser = vUser;
			this.sURL = sURL;
			this.sMessage = sMessage;
			this.sTitle = sTitle;
			this.hmParams = hmParams != null ? hmParams : new HashMap();
			this.bBackground = bBackground;
		}

		APIAction(int nType, V2CTwitterUser vUser, boolean bBackground) {
			// The progress message names the account being refreshed.
			this(nType, vUser, null, vUser.getUserName() + " の情報を更新中…", "Twitter", null, bBackground);
		}

		/**
		 * 中止されれば false。情報の更新はどれかが失敗しても false。GET / POST の結果は
		 * getResult で見る。
		 */
		boolean start() {
			boolean bDone;
			// Background actions skip the dialog and always count as done.
			if (bBackground) {
				run();
				bDone = true;
			} else {
				bDone = runWithProgress(this, sMessage, sTitle);
			}
			if (!bDone) return false;
			// GET and POST report true once finished even on failure, so callers must check
			// getResult; info updates report bSucceeded.
			return (nType & (TYPE_GET | TYPE_POST)) != 0 || bSucceeded;
		}

		/**
		 * TYPE_POST は V2CHttpUtil.CAndC、TYPE_GET は V2CTwitterUtil.getJSON の結果
		 * （{ 解析結果, バイト列 }）。
		 */
		Object getResult() {
			return oResult;
		}

		public void run() {
			if (nType == TYPE_POST) {
				oResult = postAPI(vUser, sURL, hmParams);
				bSucceeded = oResult != null;
				return;
			}
			if (nType == TYPE_GET) {
				oResult = V2CTwitterUtil.getJSON(sURL, vUser, false, hmParams);
				bSucceeded = oResult != null;
				return;
			}
			boolean b = true;
			// Updates run in this fixed order, not in bit order, so account details come before
			// lists.
			int[] il = { INFO_VERIFY, INFO_SETTINGS, INFO_FRIENDS, INFO_FOLLOWERS, INFO_NORETWEETS,
				INFO_BLOCKING, INFO_LISTS };
			for (int i = 0; i < il.length; i++) {
				if ((nType & il[i]) == 0) continue;
				// An interrupt stops the loop before the next request and leaves bSucceeded false.
				if (Thread.currentThread().isInterrupted()) return;
				if (!updateInfo(vUser, il[i])) b = false;
			}
			bSucceeded = b;
		}
	}

	/**
	 * アカウントの情報を一つ取り直して V2CTwitterUser に入れる。
	 */
	private static boolean updateInfo(V2CTwitterUser user, int nInfo) {
		// Each case fetches one resource and reports whether the account's data was updated.
		if (user == null || !user.isOK()) return false;
		String sPrefix = getAPIPrefix();
		HashMap params = new HashMap();
		switch (nInfo) {
			case APIAction.INFO_VERIFY: {
				byte[] bl = V2CTwitterUtil.getBytes(sPrefix + "account/verify_credentials.json", user, true, params);
				return bl != null && user.setUserInfo(bl);
			}
			case APIAction.INFO_SETTINGS: {
				byte[] bl = V2CTwitterUtil.getBytes(sPrefix + "account/settings.json", user, true, params);
				return bl != null && user.setUserSetting(bl);
			}
			case APIAction.INFO_LISTS: {
				params.put("user_id", String.valueOf(user.getID()));
				byte[] bl = V2CTwitterUtil.getBytes(sPrefix + "lists/list.json", user, true, params);
				// The list file is written only when the body parses as a JSON array, so an error
				// reply never replaces the saved lists.
				if (!(parseJSONBytes(bl) instanceof List)) return false;
				File f = user.getUserFile("lists_list.json");
				return f != null && V2CLocalFileHandler.saveToFile(f, bl);
			}
			case APIAction.INFO_NORETWEETS: {
				Object[] oa = V2CTwitterUtil.getJSON(sPrefix + "friendships/no_retweets/ids.json", user, true, params);
				// The result must be a JSON array made only of numbers before the no-retweet set
				// is replaced.
				if (oa == null || !(oa[0] instanceof List)) return false;
				long[] ids = toIDArray((List)oa[0]);
				if (ids == null) return false;
				user.setIDs(ids, IDS_NORETWEET);
				return true;
			}
			default: {
				String sPath;
				if (nInfo == APIAction.INFO_FRIENDS) sPath = "friends/ids.json";
				else if (nInfo == APIAction.INFO_FOLLOWERS) sPath = "followers/ids.json";
				else if (nInfo == APIAction.INFO_BLOCKING) sPath = "blocks/ids.json";
				else return false;
				// The blocks endpoint takes no user_id; the friends and followers lookups name
				// this account.
				if (nInfo != APIAction.INFO_BLOCKING) params.put("user_id", String.valueOf(user.getID()));
				// Pages of up to 5000 IDs are fetched by cursor, and the "ids" of every page are
				// merged in order.
				params.put("count", "5000");
				ArrayList pages = V2CTwitterUtil.getJSONWithCursor(sPrefix + sPath, user, true, params);
				if (pages == null) return false;
				ArrayList alIDs = new ArrayList();
				for (int i = 0; i < pages.size(); i++) {
					List l = V2CTwitterThreadRes.getArrayFromMap(pages.get(i), "ids");
					if (l != null) alIDs.addAll(l);
				}
				// Friends are passed as the raw list; the other sets go through toIDArray and fail
				// if any element is not a number.
				if (nInfo == APIAction.INFO_FRIENDS) {
					user.updateFriends(alIDs);
					return true;
				}
				long[] ids = toIDArray(alIDs);
				if (ids == null) return false;
				user.setIDs(ids, nInfo == APIAction.INFO_FOLLOWERS ? IDS_FOLLOWERS : IDS_BLOCKING);
				return true;
			}
		}
	}

	private static long[] toIDArray(List l) {
		// An empty list gives an empty array; one non-number element makes the whole result null.
		long[] ids = new long[l.size()];
		for (int i = 0; i < ids.length; i++) {
			Object o = l.get(i);
			if (!(o instanceof Number)) return null;
			ids[i] = ((Number)o).longValue();
		}
		return ids;
	}

	/**
	 * 定期的な情報の更新。nCount 番目（7 種類の循環）を行い、次の番号を返す。
	 */
	static int performInfoUpdate(V2CTwitterUser user, int nCount) {
		int[] il = { APIAction.INFO_VERIFY, APIAction.INFO_SETTINGS, APIAction.INFO_FRIENDS,
			APIAction.INFO_FOLLOWERS, APIAction.INFO_NORETWEETS, APIAction.INFO_BLOCKING,
			APIAction.INFO_LISTS };
		// The index wraps safely for any count: nCount = 9 gives 2 (friends) and returns 3; nCount
		// = -1 gives 6 (lists) and returns 0.
		int i = ((nCount % il.length) + il.length) % il.length;
		// Runs in the background with no dialog; its result is ignored, and the next call moves to
		// the next kind.
		new APIAction(il[i], user, true).start();
		return (i + 1) % il.length;
	}

	/**
	 * 操作に使うアカウント。無ければ既定のアカウントを選ばせる。
	 */
	private static V2CTwitterUser getActionUser(V2CTwitterUser user) {
		if (user != null && user.isOK()) return user;
		// Off the event thread no chooser can be shown, so the default account is used directly.
		if (!EventQueue.isDispatchThread()) return V2CTwitterUser.getDefaultUser();
		return V2CTwitterUser.getSingleUser(V2CTwitterUser.getDefaultUser());
	}

	/**
	 * POST して結果の JSON を返す。中止と失敗は null（失敗はメッセージを出す）。結果が
	 * オブジェクトでなければ空の Map。
	 */
	private static Map postAction(V2CTwitterUser user, String sPath, HashMap params, String sMessage,
			String sTitle) {
		if (user == null) return null;
		// Callers on worker threads run the request inline without a dialog.
		APIAction act = new APIAction(APIAction.TYPE_POST, user, getAPIPrefix() + sPath, sMessage, sTitle,
			params, !EventQueue.isDispatchThread());
		// For a POST, start is false only after cancellation, so that case returns null without a
		// message.
		if (!act.start()) return null;
		V2CHttpUtil.CAndC cac = (V2CHttpUtil.CAndC)act.getResult();
		String s;
		if (cac == null || (s = cac.getContents()) == null) {
			V2CSwingUtil.showMessageLater(sTitle + " エラー\n(" + getErrorString(cac) + ")", sTitle,
				javax.swing.JOptionPane.ERROR_MESSAGE);
			return null;
		}
		Object o = parseJSON(s);
		// A reply that is not a JSON object still counts as success and gives an empty map.
		return o instanceof Map ? (Map)o : new HashMap();
	}

	/**
	 * GET して解析結果を返す。中止と失敗は null（失敗はメッセージを出す）。
	 */
	private static Object getAction(V2CTwitterUser user, String sPath, HashMap params, String sMessage,
			String sTitle) {
		if (user == null) return null;
		APIAction act = new APIAction(APIAction.TYPE_GET, user, getAPIPrefix() + sPath, sMessage, sTitle,
			params, !EventQueue.isDispatchThread());
		if (!act.start()) return null;
		Object[] oa = (Object[])act.getResult();
		// A failed fetch shows a message; cancellation above returns null silently.
		if (oa == null) {
			V2CSwingUtil.showMessageLater(sTitle + " エラー\n(取得に失敗しました)", sTitle,
				javax.swing.JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return oa[0];
	}

	private static Map showUser(V2CTwitterUser user, long nID, String sName) {
		HashMap params = new HashMap();
		// A positive ID is used in preference to the name; the name is OAuth-encoded as the other
		// callers expect.
		if (nID > 0) params.put("user_id", String.valueOf(nID));
		else params.put("screen_name", V2CHttpUtil.oauthURLEncode(sName));
		Object o = getAction(user, "users/show.json", params, "ユーザ情報を取得中…", "Twitterユーザ情報");
		return o instanceof Map ? (Map)o : null;
	}

	/*- ツイートの操作 -----------------------------------------------------*/

	static void toggleFavorited(V2CTweetItem tweet, V2CThreadItem vThreadItem) {
		if (tweet == null) return;
		// The new state is the reverse of the tweet's current one.
		favoriteAction(tweet, !tweet.isFavorited(), vThreadItem);
	}

	static void favoriteAction(V2CTweetItem tweet, boolean bAdd, V2CThreadItem vThreadItem) {
		if (tweet == null) return;
		V2CTwitterUser user = getActionUser(getUser(vThreadItem));
		if (user == null) return;
		// The original tweet's ID is used, so favoriting a retweet marks the source tweet.
		long nID = tweet.getOriginalTweetID();
		HashMap params = new HashMap();
		params.put("id", String.valueOf(nID));
		Map m = postAction(user, bAdd ? "favorites/create.json" : "favorites/destroy.json", params,
			bAdd ? "お気に入りに追加中…" : "お気に入りを解除中…", "Twitter お気に入り");
		if (m == null) return;
		V2CTwitterThreadRes.removeUnnecessaryElements(m);
		// The tweet and the open panels are updated only after the request succeeds.
		tweet.setFavorited(bAdd);
		V2CThreadPanel.twitterFavoritedChanged(nID, user, bAdd, m);
	}

	/**
	 * bNoConfirm でなければ確認する。非公開アカウントのツイートはリツイートしない。
	 */
	static void retweet(V2CTweetItem tweet, boolean bNoConfirm, V2CThreadItem vThreadItem) {
		// Tweets from protected accounts are silently ignored.
		if (tweet == null || tweet.isProtectedUser()) return;
		V2CTwitterUser user = getActionUser(getUser(vThreadItem));
		if (user == null) return;
		if (!bNoConfirm && !V2CSwingUtil.showOKCancelQuestionDialog(
				"@" + tweet.getUserName() + " のツイートを " + user.getUserName() + " でリツイートしますか？",
				"Twitter リツイート"))
			return;
		Map m = postAction(user, "statuses/retweet/" + tweet.getOriginalTweetID() + ".json", null,
			"リツイート中…", "Twitter リツイート");
		if (m == null) return;
		long nNewID = V2CTwitterThreadRes.getIDFromMap(m);
		// Without a valid new ID in the reply, nothing is added to the panels.
		if (nNewID <= 0) return;
		V2CTwitterThreadRes.removeUnnecessaryElements(m);
		V2CThreadPanel.twitterRetweetAdded(nNewID, user, m);
	}

	/**
	 * 自分のツイート（自分のリツイートを含む）か DM を消す。
	 */
	static void deleteTweet(V2CTweetItem tweet, V2CThreadItem vThreadItem) {
		if (tweet == null) return;
		boolean bDM = isDirectMessageThread(vThreadItem);
		// DMs are deleted with the thread's account; tweets with the account whose ID matches the
		// tweet's owner, which covers that account's own retweets.
		V2CTwitterUser user = bDM ? getUser(vThreadItem) : V2CTwitterUser.getUser(tweet.getOwnerUserID());
		if (user == null || !user.isOK()) {
			V2CSwingUtil.showErrorMessage(bDM ? "アカウントが見つかりません。" : "自分のツイートではありません。");
			return;
		}
		if (!V2CSwingUtil.showOKCancelWarningDialog((bDM ? "このメッセージ" : "このツイート") + "を削除しますか？"))
			return;
		// The tweet's own ID is used, not the original, so deleting a retweet removes the retweet
		// itself.
		long nID = tweet.getTweetID();
		HashMap params = new HashMap();
		String sPath;
		if (bDM) {
			params.put("id", String.valueOf(nID));
			sPath = "direct_messages/destroy.json";
		} else {
			sPath = "statuses/destroy/" + nID + ".json";
		}
		if (postAction(user, sPath, params, "削除中…", "Twitter 削除") == null) return;
		V2CThreadPanel.tweetDeleted(nID, bDM);
	}

	static void followUser(V2CTweetItem tweet, boolean bFollow, V2CThreadItem vThreadItem, char cLinkType) {
		UserRef ur = resolveUser(tweet, cLinkType, vThreadItem);
		if (ur == null) return;
		long nID = ur.nID;
		String sName = ur.sName;
		// With only a name, the user is looked up first to get the ID the follow call needs.
		if (nID <= 0) {
			if (sName == null) return;
			Map m = showUser(getActionUser(getUser(vThreadItem)), 0, sName);
			if (m == null) return;
			nID = V2CTwitterThreadRes.getIDFromMap(m);
			if (nID <= 0) return;
		}
		V2CTwitterUtil.followUsers(new V2CTwitterUserID[] { new V2CTwitterUserID(nID, sName, false) },
			bFollow, vThreadItem);
	}

	/**
	 * "BK" ブロック、"UBK" 解除、"SPM" スパム報告（ブロックもされる）、"NR" リツイートを
	 * 表示しない、"UNR" 表示する。
	 */
	static void blockOrReportSPAM(V2CTweetItem tweet, String sItem, V2CThreadItem vThreadItem, char cLinkType) {
		UserRef ur = resolveUser(tweet, cLinkType, vThreadItem);
		if (ur == null || sItem == null) return;
		V2CTwitterUser user = getActionUser(getUser(vThreadItem));
		if (user == null) return;
		String sLabel, sPath;
		HashMap params = new HashMap();
		if (sItem.equals("BK")) {
			sLabel = "ブロック";
			sPath = "blocks/create.json";
		} else if (sItem.equals("UBK")) {
			sLabel = "ブロック解除";
			sPath = "blocks/destroy.json";
		} else if (sItem.equals("SPM")) {
			sLabel = "スパム報告";
			sPath = "users/report_spam.json";
		} else if (sItem.equals("NR") || sItem.equals("UNR")) {
			boolean bNR = sItem.equals("NR");
			sLabel = bNR ? "リツイート非表示" : "リツイート表示";
			sPath = "friendships/update.json";
			params.put("retweets", bNR ? "false" : "true");
		} else {
			return;
		}
		// The confirmation names the user by screen name, or by ID when no name is known.
		String sName = ur.sName != null ? ur.sName : String.valueOf(ur.nID);
		if (!V2CSwingUtil.showOKCancelWarningDialog(sName + " を" + sLabel + "しますか？", "Twitter " + sLabel))
			return;
		// The user is sent by ID when known, otherwise by name; with neither, nothing is sent.
		if (ur.nID > 0) params.put("user_id", String.valueOf(ur.nID));
		else if (ur.sName != null) params.put("screen_name", V2CHttpUtil.oauthURLEncode(ur.sName));
		else return;
		Map m = postAction(user, sPath, params, sLabel + "中…", "Twitter " + sLabel);
		if (m == null) return;
		// When only a name was known, the ID comes from the reply so the local sets can be
		// updated.
		long nID = ur.nID > 0 ? ur.nID : V2CTwitterThreadRes.getIDFromMap(m);
		// Blocking and spam reports add the user to the blocking set and drop them from friends,
		// matching what the service does.
		if (sItem.equals("BK") || sItem.equals("SPM")) {
			user.addToIDs(nID, IDS_BLOCKING);
			user.removeFromIDs(nID, IDS_FRIENDS);
		} else if (sItem.equals("UBK")) {
			user.removeFromIDs(nID, IDS_BLOCKING);
		} else if (sItem.equals("NR")) {
			user.addToIDs(nID, IDS_NORETWEET);
		} else {
			user.removeFromIDs(nID, IDS_NORETWEET);
		}
		V2CThreadPanel.repaintActivePanels();
	}

	/**
	 * sLevel は V2CNGTwitterUserSet.add の形（"0"、"2"、"07T" など）。
	 */
	static void addToNGUser(V2CTweetItem tweet, V2CNGTwitterUserSet vNGUserSet, V2CThreadItem vThreadItem,
			String sLevel) {
		if (tweet == null || vNGUserSet == null || sLevel == null) return;
		// The level string is passed through unchanged.
		vNGUserSet.add(tweet.getUserID(), tweet.getUserName(), tweet.getNameString(), sLevel);
	}

	static void addToNGClient(V2CTweetItem tweet, V2CNGTwitterClientSet vNGClientSet, String sLevel) {
		if (tweet == null || vNGClientSet == null || sLevel == null) return;
		String sSource = tweet.getSource();
		// Tweets without a source string cannot be filtered by client.
		if (sSource == null || sSource.length() == 0) return;
		vNGClientSet.add(sSource, sLevel);
		// "0" はスレッド、"2" は Twitter 全体のレベル。開いているパネルに今すぐ反映する
		V2CThreadPanel.applyNGWordToPanels(sLevel.startsWith("0") ? 'T' : 'B', vNGClientSet.vThreadItem);
	}

	/**
	 * プロフィール画像の原寸（"_normal" を除いた URL）を画像ビューアで開く。
	 */
	static void getOriginalUserIcon(V2CTweetItem tweet) {
		if (tweet == null) return;
		String sURL = tweet.getProfileImageURLString();
		if (sURL == null) return;
		sURL = sURL.replaceFirst("_normal(\\.\\w+)?$", "$1");
		V2CLink vl = V2CLink.getLinkOrCreate(sURL, false);
		if (vl != null) vl.createLinkImage(true, true, new V2CThreadAndRes());
	}

	/**
	 * ID のツイートを取って隠しスレッドに入れる。既にあれば取らない。
	 */
	static boolean getTweetOfID(String sID, V2CThreadPanel vHiddenPanel) {
		// A non-numeric or non-positive ID, or no hidden panel, gives false.
		long nID = V2CMiscUtil.parseLong(sID, 0);
		if (nID <= 0 || vHiddenPanel == null) return false;
		V2CTwitterThreadRes res = (V2CTwitterThreadRes)vHiddenPanel.getThreadRes();
		// A tweet already in the hidden thread counts as success with no network request.
		for (int i = res.getNRes() - 1; i >= 0; i--) {
			V2CTweetItem ti = res.getTweetItem(i);
			if (ti != null && ti.getTweetID() == nID) return true;
		}
		// Offline mode gives false instead of fetching.
		if (!V2CMain.isOnlineMode()) return false;
		V2CTwitterUser user = V2CTwitterUser.getDefaultUser();
		if (user == null) return false;
		HashMap params = new HashMap();
		params.put("id", String.valueOf(nID));
		params.put("include_entities", "true");
		Object o = getAction(user, "statuses/show.json", params, "ツイートを取得中…", "Twitter");
		if (!(o instanceof Map)) return false;
		V2CTwitterThreadRes.removeUnnecessaryElements((Map)o);
		return res.insertTweetToHiddenThread(o);
	}

	/*- ユーザ情報 ---------------------------------------------------------*/

	static void showUserInfo(V2CTweetItem tweet, char cLinkType, V2CThreadItem vThreadItem) {
		UserRef ur = resolveUser(tweet, cLinkType, vThreadItem);
		// Needs an ID or a name, and at least one registered account.
		if (ur == null || (ur.nID <= 0 && ur.sName == null) || !checkUsers()) return;
		Map m = showUser(getActionUser(getUser(vThreadItem)), ur.nID, ur.sName);
		if (m == null) return;
		JComponent jc = V2CTwitterUtil.createProfileHTML(m);
		if (jc == null) return;
		String sName = V2CTwitterThreadRes.getStringFromMap(m, "screen_name");
		V2CSwingUtil.showDialogWithClose(jc, null, "Twitterユーザ情報 " + (sName != null ? "@" + sName : ""));
	}

	static void showUserList(V2CTwitterUserID[] uids, V2CThreadItem vThreadItem) {
		if (uids == null || uids.length == 0) {
			V2CSwingUtil.showErrorMessage("表示されているユーザがいません。");
			return;
		}
		new V2CTwitterUserListSP(uids, vThreadItem).showDialog();
	}

	/**
	 * 投稿者（contributor）の名前を引く。結果は V2CTweetContributors に渡す。
	 */
	static void lookupUserInfo(V2CThreadItem vThreadItem, final HashMap params) {
		V2CTwitterUser user = getUser(vThreadItem);
		if (user == null) user = V2CTwitterUser.getDefaultUser();
		// Offline, or with no usable account, nothing is looked up and no result is delivered.
		if (user == null || !V2CMain.isOnlineMode()) return;
		final V2CTwitterUser vUser = user;
		new Thread(new Runnable() {
			public void run() {
				byte[] bl = V2CTwitterUtil.getBytes(getAPIPrefix() + "users/lookup.json", vUser, false, params);
				String s = null;
				if (bl != null) {
					try {
						s = new String(bl, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
				// The callback runs even when the request failed, with null in place of the body.
				V2CTweetContributors.lookupResultReturned(s);
			}
		}).start();
	}

	static void updateFollowersIds(V2CThreadItem vThreadItem) {
		V2CTwitterUser user = getActionUser(getUser(vThreadItem));
		if (user == null) return;
		// Friends and followers are fetched together with a progress dialog; any failure or
		// cancellation shows one error.
		if (!new APIAction(APIAction.INFO_FRIENDS | APIAction.INFO_FOLLOWERS, user, false).start()) {
			V2CSwingUtil.showErrorMessage("フォロー情報の取得に失敗しました。");
			return;
		}
		V2CThreadPanel.repaintActivePanels();
	}

	/**
	 * 情報とリストを取り直し、無いスレッドを作る。
	 */
	static void updateDefaultThreadInfo(V2CTwitterUser user) {
		if (user == null || !user.isOK()) return;
		// A partial failure only warns; thread creation still goes ahead with whatever information
		// arrived.
		if (!new APIAction(APIAction.INFO_ALL, user, !EventQueue.isDispatchThread()).start())
			V2CSwingUtil.showMessageLater(user.getUserName() + " の情報の一部を取得できませんでした。",
				"Twitter", javax.swing.JOptionPane.WARNING_MESSAGE);
		// Lists are included here, so new lists gain tabs and renamed ones are retitled.
		createDefaultThreads(user, true);
		vTwitterBoard.createLocalSubjectFile();
		vTwitterBoard.threadStatusChanged();
		V2CBoardList.subjectTxtUpdated(vTwitterBoard);
	}

	static void updateUserProfile(V2CTwitterUser user) {
		if (user == null || !user.isOK()) return;
		V2CTwitterUserProfileSP sp = new V2CTwitterUserProfileSP(user);
		if (!sp.showDialog()) return;
		HashMap hm = sp.getPostData();
		// Text fields are sent first and the image second, each only if the dialog supplied it.
		if (hm != null) {
			Map m = postAction(user, "account/update_profile.json", hm, "プロフィールを更新中…",
				"Twitterプロフィール設定");
			if (m != null) {
				try {
					// The reply map is turned back into JSON bytes for setUserInfo; a failure
					// there is ignored.
					user.setUserInfo(V2CJSONUtil.generate(m));
				} catch (Exception e) {
				}
			}
		}
		File f = sp.getProfileImageFile();
		if (f != null) {
			final V2CHttpUtil.CAndC[] cac = new V2CHttpUtil.CAndC[1];
			final File fImage = f;
			final V2CTwitterUser vUser = user;
			if (!runWithProgress(new Runnable() {
				public void run() {
					// The image goes as a multipart part named "image" with no other fields.
					cac[0] = postMultiPart(vUser, getAPIPrefix() + "account/update_profile_image.json", null,
						"image", new File[] { fImage });
				}
			}, "プロフィール画像を更新中…", "Twitterプロフィール設定")) return;
			String s = cac[0] != null ? cac[0].getContents() : null;
			if (s == null) {
				V2CSwingUtil.showErrorMessage("プロフィール画像の更新に失敗しました。\n(" + getErrorString(cac[0]) + ")");
				return;
			}
			// The reply body replaces the stored user information.
			user.setUserInfo(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	/*- リスト -------------------------------------------------------------*/

	static boolean getListMembers(V2CThreadItem vThreadItem) {
		// Works for own and followed lists alike.
		if (!isListThread(vThreadItem, true)) return false;
		final V2CTwitterUser user = getUser(vThreadItem);
		final V2CTwitterListItem li = V2CTwitterListItem.createItem(vThreadItem);
		if (user == null || !user.isOK() || li == null) {
			V2CSwingUtil.showErrorMessage("リストのアカウントが見つかりません。");
			return false;
		}
		// The array carries the result out of the runnable, which may run on another thread.
		final boolean[] b = new boolean[1];
		if (!runWithProgress(new Runnable() {
			public void run() {
				b[0] = getListMembers(li, user);
			}
		}, "リストのメンバーを取得中…", "Twitterリスト")) return false;
		if (!b[0]) V2CSwingUtil.showErrorMessage("リストのメンバーを取得できませんでした。");
		return b[0];
	}

	/**
	 * メンバーを全ページ取って V2CTwitterListItem のメンバーファイルに書く。
	 */
	static boolean getListMembers(V2CTwitterListItem li, V2CTwitterUser user) {
		// A list without a positive ID cannot be fetched.
		if (li == null || user == null || li.getID() <= 0) return false;
		HashMap params = new HashMap();
		params.put("list_id", String.valueOf(li.getID()));
		params.put("count", "5000");
		params.put("skip_status", "true");
		ArrayList pages = V2CTwitterUtil.getJSONWithCursor(getAPIPrefix() + "lists/members.json", user, false, params);
		return pages != null && li.setMembers(pages);
	}

	/**
	 * bNew ならリストを作ってそのタブを開く。そうでなければタブの自分のリストを変更する。
	 */
	static void configList(V2CThreadItem vThreadItem, boolean bNew) {
		// A new list may use the chooser; editing uses only the tab's own account.
		V2CTwitterUser user = bNew ? getActionUser(getUser(vThreadItem)) : getUser(vThreadItem);
		if (user == null || !user.isOK()) {
			if (!bNew) V2CSwingUtil.showErrorMessage("アカウントが見つかりません。");
			return;
		}
		V2CTwitterListItem li = null;
		if (!bNew) {
			if (!isListThread(vThreadItem, false)) {
				V2CSwingUtil.showErrorMessage("自分のリストのタブではありません。");
				return;
			}
			// The account's current list item is preferred, with the tab's conf as the fallback.
			li = V2CTwitterUtil.getListItemOf(vThreadItem, user);
			if (li == null) li = V2CTwitterListItem.createItem(vThreadItem);
			if (li == null) return;
		}
		V2CTwitterListSP sp = new V2CTwitterListSP(li, user);
		if (!sp.showDialog()) return;
		HashMap hm = sp.getPostData();
		if (hm == null) return;
		Map m = postAction(user, bNew ? "lists/create.json" : "lists/update.json", hm,
			bNew ? "リストを作成中…" : "リストを変更中…", "Twitterリスト");
		if (m == null) return;
		// Lists are fetched again so the saved list file matches the change.
		new APIAction(APIAction.INFO_LISTS, user, !EventQueue.isDispatchThread()).start();
		V2CTwitterListItem liNew = V2CTwitterListItem.createItem(m, true);
		if (liNew == null) return;
		String sTitle = liNew.createThreadTitle(user.getUserName());
		if (bNew) {
			// The new tab is registered and opened at once, while an edited list updates its
			// existing tab's conf and title.
			V2CPackedPropValue ppv = liNew.createPackedValue();
			ppv.setString('T', TYPE_LIST);
			ppv.setLong('I', user.getID());
			V2CThreadItem ti = createThread(sTitle, ppv);
			if (ti == null) return;
			threadCreated(ti);
			ti.open(true, true);
		} else {
			V2CPackedPropValue ppv = getConf(vThreadItem);
			liNew.setValue(ppv);
			vThreadItem.getProperty().putPackedValue(sConfKey, ppv);
			vThreadItem.changeTitle(sTitle);
		}
	}

	/*- トレンド -----------------------------------------------------------*/

	static void showLocalTrends() {
		if (!checkUsers()) return;
		HashMap params = new HashMap();
		// The place ID comes from bbsprops, with nDefTrendWOEID as the default.
		params.put("id", String.valueOf(getConfProperty().getLong(sTrendWOEIDKey, nDefTrendWOEID)));
		Object o = getAction(getActionUser(null), "trends/place.json", params, "トレンドを取得中…", "Twitterトレンド");
		if (!(o instanceof List) || ((List)o).size() == 0) return;
		// Only the first place in the reply is used.
		Object oPlace = ((List)o).get(0);
		List lTrends = V2CTwitterThreadRes.getArrayFromMap(oPlace, "trends");
		long t = 0;
		String sCreated = V2CTwitterThreadRes.getStringFromMap(oPlace, "created_at");
		if (sCreated != null) {
			// created_at is read as a UTC timestamp; if it is missing or cannot be parsed, the
			// time stays 0.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				t = df.parse(sCreated).getTime();
			} catch (ParseException e) {
			}
		}
		ArrayList al = new ArrayList();
		if (lTrends != null) {
			for (int i = 0; i < lTrends.size(); i++) {
				Object oTrend = lTrends.get(i);
				// Entries that are not JSON objects are skipped.
				if (oTrend instanceof Map) al.add(new V2CTwitterTrendEntry((Map)oTrend, t));
			}
		}
		if (al.size() == 0) {
			V2CSwingUtil.showErrorMessage("トレンドがありません。");
			return;
		}
		V2CTwitterTrendPanel p = new V2CTwitterTrendPanel(
			(V2CTwitterTrendEntry[])al.toArray(new V2CTwitterTrendEntry[al.size()]));
		// The dialog is modeless, so the trend list can stay open while tabs are used.
		V2CSwingUtil.showDialogWithClose(V2CMain.v2cMain, p.getPanel(), null, "Twitterトレンド",
			new String[] { "MODELESS" }, null);
	}

	/*- help/configuration ------------------------------------------------*/

	/**
	 * 短縮 URL の長さ、画像の上限などを取る。取れなければ前回保存したものを使う。
	 */
	static void readTwitterConfiguration() {
		File f = V2CLocalFileHandler.getFileInBBSDir(getTwitterBBS(), sConfigurationFile);
		V2CTwitterUser user = V2CTwitterUser.getDefaultUser();
		byte[] bl = null;
		// A fresh copy is fetched only with a usable default account in online mode, and saved
		// only when it parses as a JSON object.
		if (user != null && user.isOK() && V2CMain.isOnlineMode()) {
			bl = V2CTwitterUtil.getBytes(getAPIPrefix() + "help/configuration.json", user, false, new HashMap());
			if (parseJSONBytes(bl) instanceof Map) V2CLocalFileHandler.saveToFile(f, bl);
			else bl = null;
		}
		// When no fresh copy arrived, the copy saved last time is used.
		if (bl == null && f.isFile()) bl = V2CLocalFileHandler.restoreBytesFromFile(f);
		Object o = parseJSONBytes(bl);
		// With no usable data, the limits keep their current values.
		if (!(o instanceof Map)) return;
		SHORT_URL_LENGTH = getIntFromMap(o, "short_url_length", SHORT_URL_LENGTH);
		SHORT_URL_LENGTH_HTTPS = getIntFromMap(o, "short_url_length_https", SHORT_URL_LENGTH_HTTPS);
		CHARACTERS_RESERVED_PER_MEDIA = getIntFromMap(o, "characters_reserved_per_media", CHARACTERS_RESERVED_PER_MEDIA);
		MAX_MEDIA_PER_UPLOAD = getIntFromMap(o, "max_media_per_upload", MAX_MEDIA_PER_UPLOAD);
		PHOTO_SIZE_LIMIT = getIntFromMap(o, "photo_size_limit", PHOTO_SIZE_LIMIT);
	}

	private static int getIntFromMap(Object o, String sKey, int nDefault) {
		long n = V2CTwitterThreadRes.getLongFromMap(o, sKey);
		// A missing, zero or negative value keeps the default.
		return n > 0 ? (int)n : nDefault;
	}

	/*- アカウント ---------------------------------------------------------*/

	/**
	 * 新しいアカウントを OAuth で認証して登録し、既定のスレッドを作る。
	 */
	static boolean addID(String sUserName) {
		// The name must pass checkID and not already be registered before authorisation starts.
		if (!V2CTwitterUser.checkID(sUserName)) {
			V2CSwingUtil.showErrorMessage("ユーザ名が正しくありません。");
			return false;
		}
		if (V2CTwitterUser.getUser(sUserName) != null) {
			V2CSwingUtil.showErrorMessage(sUserName + " は既に登録されています。");
			return false;
		}
		V2CTwitterUser user = new V2CTwitterUser(sUserName);
		if (!getAccessSecret(user)) return false;
		// After a successful authorisation, account information and default tabs are fetched.
		updateDefaultThreadInfo(user);
		return true;
	}

	/**
	 * PIN 方式の OAuth 認証。リクエストトークンを取り、ブラウザで認証ページを開き、入力された
	 * PIN でアクセストークンを取ってアカウントに入れて保存する。
	 */
	static boolean getAccessSecret(V2CTwitterUser user) {
		if (user == null) return false;
		// Authorisation needs a consumer key pair from bbsprops.
		if (!bExtOAuthKey) {
			V2CSwingUtil.showErrorMessage("OAuthのコンシューマキーが設定されていません。\n"
				+ "BBS/Twitter/bbsprops.txt の " + sConsumerKey + " に設定してください。");
			return false;
		}
		final String sOAuthPrefix = getOAuthPrefix(getAPIPrefix());
		final HashMap params = new HashMap();
		// "oob" requests the PIN flow, where the user copies a code from the browser.
		params.put("oauth_callback", "oob");
		final V2CHttpUtil.CAndC[] cac = new V2CHttpUtil.CAndC[1];
		if (!runWithProgress(new Runnable() {
			public void run() {
				cac[0] = postOAuth(null, null, sOAuthPrefix + "request_token", params);
			}
		}, "認証の準備中…", "Twitter OAuth認証")) return false;
		// parseQuery returns an empty map for null, so a failed request ends up in the token check
		// below.
		Map mReq = parseQuery(cac[0] != null ? cac[0].getContents() : null);
		final String sReqToken = (String)mReq.get("oauth_token");
		final String sReqSecret = (String)mReq.get("oauth_token_secret");
		if (sReqToken == null || sReqSecret == null) {
			V2CSwingUtil.showErrorMessage("リクエストトークンを取得できませんでした。\n(" + getErrorString(cac[0]) + ")");
			return false;
		}
		StringBuffer sb = new StringBuffer(sOAuthPrefix).append("authorize?oauth_token=")
			.append(V2CHttpUtil.oauthURLEncode(sReqToken));
		String sName = user.getUserName();
		// With a known name, login is forced for that screen name so the right account is
		// authorised.
		if (sName != null) sb.append("&force_login=true&screen_name=").append(V2CHttpUtil.oauthURLEncode(sName));
		String sAuthURL = sb.toString();
		V2CMiscUtil.openLinkOutside(sAuthURL);
		String sPIN = new V2CPINInputPanel("Twitter", sAuthURL).showDialog();
		if (sPIN == null || sPIN.length() == 0) return false;
		final HashMap params2 = new HashMap();
		// The PIN is sent as the verifier, signed together with the request token and secret.
		params2.put("oauth_verifier", V2CHttpUtil.oauthURLEncode(sPIN));
		if (!runWithProgress(new Runnable() {
			public void run() {
				cac[0] = postOAuth(sReqToken, sReqSecret, sOAuthPrefix + "access_token", params2);
			}
		}, "認証中…", "Twitter OAuth認証")) return false;
		Map mAcc = parseQuery(cac[0] != null ? cac[0].getContents() : null);
		String sToken = (String)mAcc.get("oauth_token");
		String sSecret = (String)mAcc.get("oauth_token_secret");
		String sScreenName = (String)mAcc.get("screen_name");
		long nID = V2CMiscUtil.parseLong((String)mAcc.get("user_id"), 0);
		// All four values must arrive and the ID must be positive.
		if (sToken == null || sSecret == null || sScreenName == null || nID <= 0) {
			V2CSwingUtil.showErrorMessage("アクセストークンを取得できませんでした。\n(" + getErrorString(cac[0]) + ")");
			return false;
		}
		// The name comparison ignores case; authorising a different account is rejected and
		// nothing is saved.
		if (sName != null && !sName.equalsIgnoreCase(sScreenName)) {
			V2CSwingUtil.showErrorMessage(sScreenName + " で認証されました。\n" + sName + " で認証してください。");
			return false;
		}
		// The access level comes from a response header when the connection is available.
		String sLevel = cac[0].getConnection() != null ? cac[0].getConnection().getHeaderField("X-Access-Level") : null;
		// 登録済みのアカウント（再認証）は並び順を変えずに保存する
		boolean bRegistered = V2CTwitterUser.getUser(nID) == user;
		if (!user.setOAuthAccessTokens(nID, sScreenName, sToken, sSecret, sLevel)) return false;
		if (bRegistered) V2CTwitterUser.saveUsers();
		else V2CTwitterUser.addUser(user);
		return true;
	}

	/**
	 * OAuth のトークン取得用の POST。sToken が null ならトークン無しで署名する。
	 */
	private static V2CHttpUtil.CAndC postOAuth(String sToken, String sTokenSecret, String sURL, HashMap params) {
		HashMap hmHeaders = new HashMap();
		// Signs with the given token, or with none when sToken is null, as in the request-token
		// step.
		hmHeaders.put("Authorization", V2CHttpUtil.createOAuthHeader(sToken, sTokenSecret, true, sURL, params));
		String sData = V2CHttpUtil.constructQuery(params);
		return V2CHttpUtil.postMessage(sURL, hmHeaders, sData != null ? sData : "");
	}

	/**
	 * "a=1&b=2" を Map にする。値は URL デコードする。
	 */
	private static Map parseQuery(String s) {
		HashMap hm = new HashMap();
		if (s == null) return hm;
		// "oauth_token=ab&oauth_token_secret=cd&x" gives {oauth_token=ab, oauth_token_secret=cd};
		// "x" has no '=' and "=v" has an empty name, so both are skipped, as are values that fail
		// to decode.
		String[] sa = s.trim().split("&");
		for (int i = 0; i < sa.length; i++) {
			int n = sa[i].indexOf('=');
			if (n <= 0) continue;
			try {
				hm.put(sa[i].substring(0, n), java.net.URLDecoder.decode(sa[i].substring(n + 1), "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			}
		}
		return hm;
	}

	/*- 投稿 ---------------------------------------------------------------*/

	/**
	 * multipart/form-data で POST する。OAuth の署名には本文のパラメータを含めない。
	 */
	private static V2CHttpUtil.CAndC postMultiPart(V2CTwitterUser user, String sURL, String[][] slFields,
			String sFileField, File[] files) {
		HashMap hmHeaders = new HashMap();
		String[] saURL = { sURL };
		// The URL array may be changed to https by createAuthorizationHeader, and that URL is the
		// one sent.
		hmHeaders.put("Authorization", createAuthorizationHeader(user, true, saURL, new HashMap()));
		return postMultiPart(saURL[0], hmHeaders, slFields, sFileField, files);
	}

	private static V2CHttpUtil.CAndC postMultiPart(String sURL, HashMap hmHeaders, String[][] slFields,
			String sFileField, File[] files) {
		// A null field list becomes empty.
		if (slFields == null) slFields = new String[0][];
		// Every file is read before anything is sent; an unreadable file returns null with no
		// network request.
		byte[][] bll = new byte[files.length][];
		int nTotal = 0;
		for (int i = 0; i < files.length; i++) {
			bll[i] = V2CLocalFileHandler.restoreBytesFromFile(files[i]);
			if (bll[i] == null) return null;
			nTotal += bll[i].length;
		}
		// The joined file bytes are used only to choose a boundary that appears in neither the
		// field values nor the files.
		byte[] blAll = new byte[nTotal];
		int nPos = 0;
		for (int i = 0; i < bll.length; i++) {
			System.arraycopy(bll[i], 0, blAll, nPos, bll[i].length);
			nPos += bll[i].length;
		}
		String[] slValues = new String[slFields.length];
		for (int i = 0; i < slFields.length; i++) slValues[i] = slFields[i][1];
		String sBoundary = V2CHttpUtil.getMultiPartBoundary(slValues, blAll);
		if (sBoundary == null) return null;
		byte[] blContent = createMultiPart(sBoundary, slFields, sFileField, files, bll);
		return V2CHttpUtil.postMultiPartMessage(sURL, hmHeaders, sBoundary, blContent);
	}

	/**
	 * 各部分は "--境界" で始まり、最後は "--境界--"。文字は UTF-8。
	 */
	private static byte[] createMultiPart(String sBoundary, String[][] slFields, String sFileField, File[] files,
			byte[][] bll) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			for (int i = 0; i < slFields.length; i++) {
				// Fields with a null value are left out, such as in_reply_to_status_id when the
				// post is not a reply.
				if (slFields[i][1] == null) continue;
				bos.write(("--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"" + slFields[i][0]
					+ "\"\r\n\r\n").getBytes("UTF-8"));
				bos.write(slFields[i][1].getBytes("UTF-8"));
				bos.write("\r\n".getBytes("UTF-8"));
			}
			for (int i = 0; i < files.length; i++) {
				// Double quotes in the file name become '_' so the quoted filename stays well
				// formed.
				bos.write(("--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"" + sFileField
					+ "\"; filename=\"" + files[i].getName().replace('"', '_')
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				bos.write(bll[i]);
				bos.write("\r\n".getBytes("UTF-8"));
			}
			bos.write(("--" + sBoundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			return null;
		}
		return bos.toByteArray();
	}

	/**
	 * ツイート（画像付きは update_with_media）か DM を投稿する。フッタはここで付ける。
	 */
	boolean postMessage(V2CNameAndMail vNameAndMail, String sMessage, V2CThreadItem vThreadItem) {
		if (!(vNameAndMail instanceof V2CTwitterName)) return false;
		V2CTwitterName twn = (V2CTwitterName)vNameAndMail;
		// Posting stops with an error when the write panel has no usable account.
		V2CTwitterUser user = twn.getSelectedUser(true);
		if (user == null || !user.isOK()) {
			V2CSwingUtil.showErrorMessage("投稿するTwitterアカウントがありません。");
			return false;
		}
		// The footer is added before choosing between DM and tweet, so it goes into both.
		String sText = twn.appendFooter(sMessage);
		String sPrefix = getAPIPrefix();
		V2CTweetItem vDM = twn.getDirectMessageTweetItem(true);
		V2CHttpUtil.CAndC cac;
		if (vDM != null) {
			// 自分が送った DM なら宛先（返信先の欄）に送る
			long nTo = vDM.getUserID() == user.getID() ? vDM.getInReplyToUserID() : vDM.getUserID();
			HashMap params = new HashMap();
			params.put("user_id", String.valueOf(nTo));
			params.put("text", V2CHttpUtil.oauthURLEncode(sText));
			cac = postAPI(user, sPrefix + "direct_messages/new.json", params);
		} else {
			V2CTweetItem vIRT = twn.getInReplyToTweetItem();
			File[] files = twn.getImageFiles();
			if (files != null) {
				// Multipart fields are sent as raw text, unlike the form parameters, which are
				// OAuth-encoded.
				String[][] slFields = {
					{ "status", sText },
					{ "in_reply_to_status_id", vIRT != null ? String.valueOf(vIRT.getTweetID()) : null },
				};
				cac = postMultiPart(user, sPrefix + "statuses/update_with_media.json", slFields, "media[]", files);
			} else {
				HashMap params = new HashMap();
				params.put("status", V2CHttpUtil.oauthURLEncode(sText));
				if (vIRT != null) params.put("in_reply_to_status_id", String.valueOf(vIRT.getTweetID()));
				cac = postAPI(user, sPrefix + "statuses/update.json", params);
			}
		}
		// An interrupted post returns false without showing an error.
		if (Thread.currentThread().isInterrupted()) return false;
		if (cac == null || cac.getContents() == null) {
			V2CSwingUtil.showErrorMessage("Twitter 投稿エラー\n(" + getErrorString(cac) + ")");
			return false;
		}
		return true;
	}

	/**
	 * 書き込み欄のプレビュー用のツイート。アカウントが無ければ空のユーザで作る。
	 */
	static V2CTweetItem createTweetItemForPreview(V2CTwitterThreadRes vRes, V2CThreadItem vThreadItem,
			V2CTwitterName twn, String sMessage) {
		V2CTwitterUser user = twn.getSelectedUser(false);
		if (user == null) user = getUser(vThreadItem);
		// A placeholder user with ID 0 is used so the preview works without any account.
		if (user == null) user = new V2CTwitterUser(0L);
		return new V2CTweetItem(vRes, user, sMessage, twn.getInReplyToTweetItem(),
			twn.getDirectMessageTweetItem(false));
	}

	/**
	 * 投稿後、ホーム（DM なら DM）のタブが開いていれば更新する。
	 */
	static void updateThreadAfterPost(V2CTwitterUser user, boolean bDM) {
		if (user == null) return;
		// Posts refresh the Home tab, DMs the DM tab, and only if that tab is open.
		V2CThreadPanel tp = getThreadPanelOfType(user, bDM ? 'D' : 'T');
		if (tp != null) tp.updateThreadExplicit();
	}

	/**
	 * OAuth Echo で Twitpic に画像を上げ、画像の URL を返す。API キーとアップロード先は
	 * 設定の Twitter.Twitpic:（K、U）。
	 */
	static String postImageToTwitpic(File fImage, String sMessage, V2CTwitterUser user) {
		if (fImage == null || user == null || !user.isOK()) return null;
		// The Twitpic API key is required; the upload URL is optional.
		V2CPackedPropValue ppv = getConfProperty().getPackedValue(sTwitpicKey);
		final String sKey = ppv != null ? ppv.getString('K') : null;
		if (sKey == null || sKey.length() == 0) {
			V2CSwingUtil.showErrorMessage("TwitpicのAPIキーが設定されていません。\n"
				+ "BBS/Twitter/bbsprops.txt の " + sTwitpicKey + " に設定してください。");
			return null;
		}
		String s = ppv.getString('U');
		final String sUploadURL = (s != null && s.length() > 0) ? s : sDefTwitpicURL;
		// Uses OAuth Echo: the service is told to verify the user by calling verify_credentials
		// with a header signed for a GET to that URL.
		String sProvider = getAPIPrefix() + "account/verify_credentials.json";
		final HashMap hmHeaders = new HashMap();
		hmHeaders.put("X-Auth-Service-Provider", sProvider);
		hmHeaders.put("X-Verify-Credentials-Authorization",
			V2CHttpUtil.createOAuthHeader(user, false, sProvider, new HashMap()));
		final String[][] slFields = { { "key", sKey }, { "message", sMessage } };
		final File[] files = { fImage };
		final V2CHttpUtil.CAndC[] cac = new V2CHttpUtil.CAndC[1];
		if (!runWithProgress(new Runnable() {
			public void run() {
				cac[0] = postMultiPart(sUploadURL, hmHeaders, slFields, "media", files);
			}
		}, "Twitpicに投稿中…", "Twitpic 画像投稿")) return null;
		// The image URL is taken from the reply's "url" field; without it the upload counts as
		// failed and null is returned.
		Object o = parseJSON(cac[0] != null ? cac[0].getContents() : null);
		String sURL = V2CTwitterThreadRes.getStringFromMap(o, "url");
		if (sURL == null)
			V2CSwingUtil.showErrorMessage("Twitpicへの投稿に失敗しました。\n(" + getErrorString(cac[0]) + ")");
		return sURL;
	}
}
