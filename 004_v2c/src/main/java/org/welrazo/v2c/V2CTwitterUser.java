/*
 * Keeps the authorized Twitter accounts and, for each account, its OAuth tokens, display
 * preferences, cached profile and settings, sorted ID lists and rate-limit state. On first use the
 * static side restores all accounts from packed property values of the Twitter board into one
 * shared list. Most access to that list synchronizes on the list itself, and changes are written
 * back through saveUsers; index 0 is the default account. Each instance fills its profile and
 * settings either from fresh JSON responses, which are also written to per-user files, or lazily
 * from those files when a getter is first called. Friend, follower, no-retweet and block IDs are
 * held as sorted long arrays in memory and as files of 8-byte values, so membership checks can use
 * a binary search. HTTP responses feed rate-limit headers into a per-account map and arm a
 * one-shot Swing timer that triggers the periodic info refresh.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.Timer;

public class V2CTwitterUser implements V2CTwitterConstants {

	/**
	 * Per-user cache file names, resolved under the account's ID by getUserFile; these .json files
	 * hold raw response bytes.
	 */
	private static final String sVerifyCredFileName = "verify_credentials.json";
	private static final String sSettingsFileName = "settings.json";

	/**
	 * Binary ID files, one per idType 0 to 3 as mapped in getIDsFileName; each holds sorted 8-byte
	 * longs.
	 */
	private static final String sFriendsFileName = "friends.bin";
	private static final String sFollowersFileName = "followers.bin";
	private static final String sNoRetweetFileName = "noretweet.bin";
	private static final String sBlockingFileName = "blocking.bin";

	/**
	 * Property key under which the packed values of all accounts are stored as one array.
	 */
	private static final String sUserKey = "Twitter.User:";

	/**
	 * Shared account list, where index 0 is the default account; code that reads or changes it
	 * mostly synchronizes on the list itself.
	 */
	private static final ArrayList alTwitterUsers = new ArrayList();

	/**
	 * Set by the first restoreUsers call, so later calls return at once.
	 */
	private static boolean bUsersRestored = false;
	/**
	 * Set during restore when any stored value carries a 'P' entry; restoreUsers then re-saves,
	 * and because getSaveValue never writes 'P' the re-saved values drop it.
	 */
	private static boolean bPasswordSet = false;

	/**
	 * Cache of accounts that have a mention background colour; saveUsers resets it to null so the
	 * next getMentionBGUsers call rebuilds it.
	 */
	private static V2CTwitterUser[] vMentionBGUsers = null;

	/**
	 * Returns a snapshot array copied under the lock, so callers can iterate over it while the
	 * list changes.
	 */
	static V2CTwitterUser[] getUsers() {
		restoreUsers();
		ArrayList list = alTwitterUsers;
		synchronized (list) {
			return (V2CTwitterUser[]) list.toArray(
					new V2CTwitterUser[list.size()]);
		}
	}

	/**
	 * Keeps list order, so the default account comes first when it has a colour.
	 */
	static V2CTwitterUser[] getMentionBGUsers() {
		restoreUsers();
		if (vMentionBGUsers != null) {
			return vMentionBGUsers;
		}
		ArrayList list = alTwitterUsers;
		ArrayList uList = new ArrayList();
		synchronized (list) {
			for (int i = 0, imax = list.size(); i < imax; i++) {
				V2CTwitterUser user = (V2CTwitterUser) list.get(i);
				if (user.getMentionBG() != null) {
					uList.add(user);
				}
			}
		}
		V2CTwitterUser[] users = (V2CTwitterUser[]) uList.toArray(
				new V2CTwitterUser[uList.size()]);
		vMentionBGUsers = users;
		return users;
	}

	static int getUsersCount() {
		restoreUsers();
		return alTwitterUsers.size();
	}

	/**
	 * Takes the first account's cached utc_offset, which is in seconds, and scales it to
	 * milliseconds to match TimeZone.getRawOffset; for example 32400 becomes 32400000. With no
	 * accounts it falls back to the default time zone, or to V2CBBS.tzWritePreview when that is
	 * null.
	 */
	static int guessUTCOffset() {
		restoreUsers();
		ArrayList list = alTwitterUsers;
		synchronized (list) {
			if (list.size() > 0) {
				V2CTwitterUser user = (V2CTwitterUser) list.get(0);
				user.loadInfoCache();
				return user.nUTCOffset * 1000;
			}
		}
		TimeZone tz = TimeZone.getDefault();
		if (tz == null) {
			tz = V2CBBS.tzWritePreview;
		}
		return tz.getRawOffset();
	}

	/**
	 * Loads at most once. Values that do not give an isOK account (valid name, both tokens,
	 * positive ID) are dropped, and the re-save runs outside the lock.
	 */
	private static void restoreUsers() {
		ArrayList list = alTwitterUsers;
		synchronized (list) {
			if (bUsersRestored) {
				return;
			}
			bUsersRestored = true;
			V2CPackedPropValue[] vpv = V2CBBS.getTwitterBBS().getProperty()
					.getPackedValueArray(sUserKey);
			if (vpv != null) {
				for (int i = 0; i < vpv.length; i++) {
					V2CTwitterUser user = new V2CTwitterUser(vpv[i]);
					if (user.isOK()) {
						list.add(user);
					}
				}
			}
		}
		// The early return above means only the call that did the loading reaches here, so this
		// rewrite happens at most once.
		if (bPasswordSet) {
			saveUsers();
		}
	}

	/**
	 * Rebuilds the whole stored array from the in-memory list; accounts for which getSaveValue
	 * returns null are left out of storage.
	 */
	static void saveUsers() {
		vMentionBGUsers = null;
		ArrayList avList = new ArrayList();
		ArrayList list = alTwitterUsers;
		synchronized (list) {
			for (int i = 0, imax = list.size(); i < imax; i++) {
				V2CTwitterUser user = (V2CTwitterUser) list.get(i);
				V2CPackedPropValue pv = user.getSaveValue();
				if (pv != null) {
					avList.add(pv);
				}
			}
		}
		V2CBBS.getTwitterBBS().getProperty().putPackedValueArray(sUserKey, 
				(V2CPackedPropValue[]) avList.toArray(
					new V2CPackedPropValue[avList.size()]));
	}

	/**
	 * Moves the account to the front, making it the default; an index of 0 or an absent account
	 * (-1) leaves the list unchanged and skips saving.
	 */
	static void setDefaultUser(V2CTwitterUser user) {
		ArrayList list = alTwitterUsers;
		synchronized(list) {
			int idx = list.indexOf(user);
			if (idx > 0) {
				list.remove(user);
				list.add(0, user);
				saveUsers();
			}
		}
	}

	static void deleteUser(V2CTwitterUser user) {
		if (user == null) {
			return;
		}
		ArrayList list = alTwitterUsers;
		synchronized(list) {
			list.remove(user);
			saveUsers();
		}
	}

	/**
	 * Invalid accounts are ignored. Any stored account that matches by screen name or by ID is
	 * replaced, and the loop runs backwards so removals do not shift entries not yet visited. The
	 * new account goes to the end, so it becomes the default only when the list was empty.
	 */
	static void addUser(V2CTwitterUser user) {
		if (!user.isOK()) {
			return;
		}
		String uname = user.getUserName();
		long uid = user.getID();
		restoreUsers(); // ２重呼び出しには對応

		ArrayList newUsers = new ArrayList();
		ArrayList list = alTwitterUsers;
		synchronized(list) {
			for (int i = list.size() - 1; i >= 0; i--) {
				V2CTwitterUser u0 = (V2CTwitterUser) list.get(i);
				if (uname.equals(u0.getUserName()) || uid == u0.getID()) {
					list.remove(i);
				}
			}
			list.add(user);
			saveUsers();
		}
	}

	/**
	 * Position of the account with this ID in the list; non-positive or unknown IDs get the
	 * constant below, which exceeds any real index.
	 */
	static int getUserIndex(long id) {
		if (id <= 0) {
			return 1073741823;
		}
		restoreUsers();
		ArrayList list = alTwitterUsers;
		synchronized (list) {
			for (int i = 0, imax = list.size(); i < imax; i++) {
				if (id == ((V2CTwitterUser) list.get(i)).getID()) {
					return i;
				}
			}
			return 1073741823;
		}
	}

	static V2CTwitterUser getUser(long id) {
		return getUser(id, null);
	}

	static V2CTwitterUser getUser(String uname) {
		return getUser(0, uname);
	}

	/**
	 * A non-positive ID or a null name acts as a wildcard for that field; when both are wildcards
	 * the method returns null without searching. The first match in list order wins.
	 */
	static V2CTwitterUser getUser(long id, String uname) {
		if (id <= 0 && uname == null) {
			return null;
		}
		restoreUsers();
		ArrayList list = alTwitterUsers;
		synchronized (list) {
			for (int i = 0, imax = list.size(); i < imax; i++) {
				V2CTwitterUser user = (V2CTwitterUser) list.get(i);
				if (((id <= 0) || (id == user.getID())) 
						&& ((uname == null) || uname.equals(user.getUserName())))
				{
					return user;
				}
			}
			return null;
		}
	}

	/**
	 * Asks the user only when more than one account exists: with none it returns null, and with
	 * one it returns that account directly.
	 */
	static V2CTwitterUser getSingleUser(V2CTwitterUser user) {
		V2CTwitterUser[] vusers = V2CTwitterUser.getUsers();
		if (vusers.length == 0) {
			return null;
		}
		if (vusers.length == 1) {
			return vusers[0];
		}
		return (V2CTwitterUser) V2CSwingUtil.showComboBoxDialog(
				vusers, user,
				"ユーザを選択してください。", "Twitterユーザ選択");
	}

	static V2CTwitterUser getDefaultUser() {
		restoreUsers();
		ArrayList list = alTwitterUsers;
		synchronized (list) {
			if (list.size() > 0) {
				return (V2CTwitterUser) list.get(0);
			}
			return null;
		}
	}

	/**
	 * Scans from the end down to index 1, so the first account in the list is not consulted;
	 * returns the last-positioned valid account whose friend IDs contain the given ID.
	 */
	static V2CTwitterUser getUserFollowing(long id) {
		restoreUsers();
		ArrayList list = alTwitterUsers;
		synchronized (list) {
			for (int i = list.size() - 1; i > 0; i--) {
				V2CTwitterUser user = (V2CTwitterUser) list.get(i);
				if (user.isOK() && user.isFollowing(id)) {
					return user;
				}
			}
			return null;
		}
	}

	/**
	 * Works on a copy so the dialog runs without holding the lock. A "none" label string is put at
	 * index 0, which is why the search loop stops above 0: every later entry is an account, so the
	 * cast is sound. The returned object can be that label string rather than an account, so
	 * callers must check its type.
	 */
	static Object getAuthUser(long id) {
		if (V2CTwitterUser.getUsersCount() <= 0) {
			return null;
		}
		ArrayList list = alTwitterUsers;
		synchronized (list) {
			list = new ArrayList(list);
		}
		list.add(0, "（なし）");
		V2CTwitterUser user = null;
		for (int i = list.size() - 1; i > 0; i--) {
			V2CTwitterUser u = (V2CTwitterUser) list.get(i);
			if (u.getID() == id) {
				user = u;
				break;
			}
		}
		return V2CSwingUtil.showComboBoxDialog(
				list.toArray(), user,
				"UserTimeLine取得時に使用するアカウント",
				"Twitterアカウント選択");
	}

	/**
	 * Accepts one or more word characters (letters, digits, underscore); an empty or null value
	 * fails.
	 */
	static final boolean checkID(String id) {
		if (id == null) {
			return false;
		}
		String test = "\\w+";
		return Pattern.matches(test, id);
	}

	/**
	 * Only a minimum length of four characters is enforced.
	 */
	static final boolean checkPW(String pw) {
		if (pw == null) {
			return false;
		}
		return pw.length() >= 4;
	}

	/*---------------------------------------------------------*/

	private long nID;

	private String sUserName;
	private String sFullName;
	private String sURL;
	private String sLocation;
	private String sDescription;

	private String sOAuthAccessToken;
	private String sOAuthAccessTokenSecret;
	private String sOAAccessLevel;
	private boolean bValid;

	private String sProfileImageURL;
	private boolean bInfoCacheLoaded;
	private boolean bSettingsLoaded;

	private Color cMentionBG;
	private Color cWritePanelBG;
	private boolean bDontUseDM;
	private boolean bUserStream;
	private boolean bFilterStream;

	private int nUTCOffset;
	private boolean bProtected;

	private boolean bAlwaysUseHTTPS;

	/**
	 * Cached sorted ID arrays indexed by idType: 0 friends, 1 followers, 2 no-retweet, 3 blocking;
	 * null means the file has not been read yet.
	 */
	private final long[][] nlIDs = new long[4][];

	/**
	 * Non-null while an info-update timer is pending; setConnectionInfo will not arm another until
	 * performInfoUpdate clears it.
	 */
	private Timer vUpdateUserInfoTimer;

	/**
	 * An invalid name stores null and false. Since no ID is set, isOK is false either way until
	 * setOAuthAccessTokens supplies one.
	 */
	public V2CTwitterUser(String uname) {
		boolean valid = V2CTwitterUser.checkID(uname);
		sUserName = valid ? uname : null;
		bValid = valid;
	}

	public V2CTwitterUser(long id) {
		nID = id;
	}

	/**
	 * Restores a stored account from packed entries keyed by single characters, the inverse of
	 * getSaveValue. The 'P' entry is only noted through bPasswordSet and is not kept. bValid needs
	 * a valid name and both tokens, and a null vpv yields an invalid account.
	 */
	private V2CTwitterUser(V2CPackedPropValue vpv) {
		if (vpv != null) {
			nID = vpv.getLong('I');
			sUserName = V2CMiscUtil.getBase64String(vpv, 'U');
			if (vpv.getString('P') != null) {
				bPasswordSet = true;
			}
			sOAuthAccessToken = V2CMiscUtil.getBase64String(vpv, 'T');
			sOAuthAccessTokenSecret = V2CMiscUtil.getBase64String(vpv, 'S');
			sOAAccessLevel = vpv.getString('L');
			V2CHttpUtil.addSecretKeySpec(sOAuthAccessTokenSecret);
			cMentionBG = vpv.getColor('R');
			cWritePanelBG = vpv.getColor('B');
			bDontUseDM = vpv.getBoolean('D');
			bUserStream = vpv.getBoolean('M');
			bFilterStream = vpv.getBoolean('F');
		}
		bValid = checkID(sUserName) && sOAuthAccessToken != null 
			&& sOAuthAccessTokenSecret != null;
	}

	/**
	 * A non-positive ID or any null name or token gives false and changes nothing. The level
	 * argument is not stored here; sOAAccessLevel is updated from response headers in
	 * setConnectionInfo. After this call bValid depends only on the name check.
	 */
	boolean setOAuthAccessTokens(long id, String uname,
			String oaToken, String oaTokenSec, String oaLevel) {

		if (id <= 0 || uname == null || oaToken == null || oaTokenSec == null)
		{
			return false;
		}
		nID = id;
		sUserName = uname;
		sOAuthAccessToken = oaToken;
		sOAuthAccessTokenSecret = oaTokenSec;
		V2CHttpUtil.addSecretKeySpec(oaTokenSec);
		bValid = checkID(uname);
		return true;
	}

	String getOAuthAccessToken() {
		return sOAuthAccessToken;
	}

	String getOAuthAccessTokenSecret() {
		return sOAuthAccessTokenSecret;
	}

	/**
	 * Applies a user JSON object. A parse failure or a non-map returns false with no change, while
	 * a map marks the profile as loaded even when screen_name is missing. A changed screen name is
	 * saved at once, and on success the raw bytes are cached for loadInfoCache.
	 */
	boolean setUserInfo(byte[] bytes) {
		Object json;
		try {
			json = V2CJSONUtil.parse(bytes);
		}
		catch (IllegalArgumentException e) {
			return false;
		}
		if (!(json instanceof Map)) {
			return false;
		}
		bInfoCacheLoaded = true;
		Map mapUser = (Map) json;
		Object uname = mapUser.get("screen_name");
		if (!(uname instanceof String)) {
			return false;
		}
		if (!uname.equals(sUserName)) {
			sUserName = (String) uname;
			saveUsers();
		}
		Object uid = mapUser.get("id");
		if (uid instanceof Number) {
			nID = ((Number)uid).longValue();
		}
		getUserInfo((Map) json);
		// nID was updated above, so the file is placed under the ID from this response.
		File file = getUserFile(sVerifyCredFileName);
		if (file != null) {
			V2CLocalFileHandler.saveToFile(file, bytes);
		}
		return true;
	}

	/**
	 * Map.get gives null both for a JSON null and for an absent key, so description, url and
	 * location are cleared in either case. Name and image URL change only when a string is
	 * present, and values of other types leave the fields unchanged.
	 */
	private void getUserInfo(Map mapUser) {
		Object name = mapUser.get("name");
		if (name instanceof String) {
			sFullName = (String) name;
		}
		Object desc = mapUser.get("description");
		if (desc == null || (desc instanceof String)) {
			sDescription = (String) desc;
		}
		Object url = mapUser.get("url");
		if (url == null || (url instanceof String)) {
			sURL = (String) url;
		}
		Object loc = mapUser.get("location");
		if (loc == null || (loc instanceof String)) {
			sLocation = (String) loc;
		}
		Object pic = mapUser.get("profile_image_url");
		if (pic instanceof String) {
			sProfileImageURL = (String) pic;
		}
		Object off = mapUser.get("utc_offset");
		if (off instanceof Number) {
			nUTCOffset = ((Number) off).intValue(); // 秒単位
		}
		Object aprot = mapUser.get("protected");
		if (aprot instanceof Boolean) {
			bProtected = ((Boolean) aprot).booleanValue();
		}
	}

	/**
	 * The flag is set before reading, so a missing or unparsable file is not retried on every
	 * getter call; a later setUserInfo still overwrites the fields.
	 */
	void loadInfoCache() {
		if (bInfoCacheLoaded) {
			return;
		}
		bInfoCacheLoaded = true;
		File file = getUserFile(sVerifyCredFileName);
		if (file == null) {
			return;
		}
		byte[] bytes = V2CLocalFileHandler.restoreBytesFromFile(file);
		Object json;
		try {
			json = V2CJSONUtil.parse(bytes);
		}
		catch (IllegalArgumentException e) {
			return;
		}
		if (!(json instanceof Map)) {
			return;
		}
		getUserInfo((Map) json);
	}

	/**
	 * Follows the same pattern as setUserInfo for account settings: only always_use_https is read,
	 * and the raw bytes are cached for loadSettingsCache.
	 */
	boolean setUserSetting(byte[] bytes) {
		Object json;
		try {
			json = V2CJSONUtil.parse(bytes);
		}
		catch (IllegalArgumentException e) {
			return false;
		}
		if (!(json instanceof Map)) {
			return false;
		}
		bSettingsLoaded = true;
		Map map = (Map) json;

		Object use = map.get("always_use_https");
		if (use instanceof Boolean) {
			bAlwaysUseHTTPS = ((Boolean) use).booleanValue();
		}
		File file = getUserFile(sSettingsFileName);
		if (file != null) {
			V2CLocalFileHandler.saveToFile(file, bytes);
		}
		return true;
	}

	/**
	 * Read-once fallback for getAlwaysUseHTTPS when no fresh settings have been applied; if the
	 * read fails the value stays false.
	 */
	void loadSettingsCache() {
		if (bSettingsLoaded) {
			return;
		}
		bSettingsLoaded = true;
		File file = getUserFile(sSettingsFileName);
		if (file == null) {
			return;
		}
		byte[] bytes = V2CLocalFileHandler.restoreBytesFromFile(file);
		Object json;
		try {
			json = V2CJSONUtil.parse(bytes);
		}
		catch (IllegalArgumentException e) {
			return;
		}
		if (!(json instanceof Map)) {
			return;
		}
		Map map = (Map) json;

		Object use = map.get("always_use_https");
		if (use instanceof Boolean) {
			bAlwaysUseHTTPS = ((Boolean) use).booleanValue();
		}
	}

	File getUserFile(String filename) {
		return V2CTwitterBBS.getUserFile(nID, filename);
	}

	/**
	 * Fallback reader for the separate files of owned and subscribed lists, each an object with a
	 * "lists" array. Items go into alList in reverse file order, and getLists sorts them
	 * afterwards.
	 */
	private void restoreLists(ArrayList alList, boolean owner) {
		File file = getUserFile(owner ? "lists.json" : "lists_subscriptions.json");
		if (file == null) {
			return;
		}
		byte[] bytes = V2CLocalFileHandler.restoreBytesFromFile(file);
		if (bytes == null) {
			return;
		}
		Object json = null;
		try {
			json = V2CJSONUtil.parse(bytes);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		}
		if (!(json instanceof Map)) {
			return;
		}
		Object lists = ((Map) json).get("lists");
		if (!(lists instanceof List)) {
			return;
		}
		List vList = (List) lists;
		for (int i = vList.size() - 1; i >= 0; i--) {
			Object a = vList.get(i);
			if (a instanceof Map) {
				V2CTwitterListItem item = V2CTwitterListItem.createItem((Map) a, owner);
				if (item != null) {
					alList.add(item);
				}
			}
		}
		return;
	}

	/**
	 * Reads the combined list file, a top-level array of list objects. Ownership comes from
	 * comparing each list's user id with this account's ID, and entries without a positive owner
	 * ID are skipped. With the flag false only owned lists are kept. Returns null when the file is
	 * absent or unreadable, which makes getLists fall back.
	 */
	private ArrayList restoreLists(boolean allowSubscriptionsOnly) {
		File file = getUserFile("lists_list.json");
		if (file == null) {
			return null;
		}
		byte[] bytes = V2CLocalFileHandler.restoreBytesFromFile(file);
		if (bytes == null) {
			return null;
		}
		Object json = null;
		try {
			json = V2CJSONUtil.parse(bytes);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
		if (!(json instanceof List)) {
			return null;
		}
		List jlist = (List) json;
		ArrayList list = new ArrayList();
		for (int i = jlist.size() - 1; i >= 0; i--) {
			Object a = jlist.get(i);
			if (a instanceof Map) {
				Map map = (Map) a;
				Object user = map.get("user");
				if (user instanceof Map) {
					long ownerID = V2CTwitterThreadRes.getLongFromMap(user, "id");
					if (ownerID > 0) {
						boolean owner = (ownerID == nID);
						if (allowSubscriptionsOnly || owner) {
							V2CTwitterListItem item = V2CTwitterListItem.createItem(map, owner);
							if (item != null) {
								list.add(item);
							}
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Never returns null; the result is sorted by the natural ordering of the items.
	 */
	ArrayList getLists(boolean allowSubscriptionsOnly) {
		ArrayList list = restoreLists(allowSubscriptionsOnly);
		if (list == null) {
			list = new ArrayList();
			restoreLists(list, true);
			if (allowSubscriptionsOnly) {
				restoreLists(list, false);
			}
		}
		if (list.size() > 1) {
			Collections.sort(list);
		}
		return list;
	}

	/**
	 * Linear search over a freshly read and sorted list, so each call rereads the cache files.
	 */
	V2CTwitterListItem getList(long listID) {
		if (listID <= 0) {
			return null;
		}
		ArrayList list = getLists(true);
		if (list == null) {
			return null;
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			V2CTwitterListItem item = (V2CTwitterListItem) list.get(i);
			if (listID == item.getID()) {
				return item;
			}
		}
		return null;
	}

	boolean hasValidNameAndPassword() {
		return bValid;
	}

	/**
	 * Unlike hasValidNameAndPassword, this also requires a positive ID, which the name-only
	 * constructor never sets.
	 */
	boolean isOK() {
		return bValid && nID > 0;
	}

	long getID() {
		return nID;
	}

	void setID(int id) {
		nID = id;
	}

	String getUserName() {
		return sUserName;
	}

	String getFullName() {
		this.loadInfoCache();
		return sFullName;
	}

	String getProfileImageURL() {
		this.loadInfoCache();
		return sProfileImageURL;
	}

	boolean isProtected() {
		this.loadInfoCache();
		return bProtected;
	}

	String getLocation() {
		this.loadInfoCache();
		return sLocation;
	}

	String getURL() {
		this.loadInfoCache();
		return sURL;
	}

	String getDescription() {
		this.loadInfoCache();
		return sDescription;
	}

	boolean getAlwaysUseHTTPS() {
		this.loadSettingsCache();
		return bAlwaysUseHTTPS;
	}

	Color getMentionBG() {
		return cMentionBG;
	}

	Color getWritePanelBG() {
		return cWritePanelBG;
	}

	/**
	 * Besides the two colours, this stores every per-account preference and saves them, and saving
	 * also resets the mention-colour cache. The user stream is switched only when its flag
	 * actually changed.
	 */
	void setWritePanelBG(boolean noDM, boolean userStream, boolean filterStream, Color mentionBG, Color writePanelBG) {
		bDontUseDM = noDM;
		boolean oldUserStream = bUserStream;
		bUserStream = userStream;
		bFilterStream = filterStream;
		cMentionBG = mentionBG;
		cWritePanelBG = writePanelBG;
		V2CTwitterUser.saveUsers();
		if (bUserStream != oldUserStream) {
			V2CTwitterUserStream.changeUserStream(this, bUserStream);
		}
	}

	boolean getUseDM() {
		return !bDontUseDM;
	}

	boolean getUseUserStream() {
		return bUserStream;
	}

	boolean getUseFilterStream() {
		return bFilterStream;
	}

	/**
	 * Lazily reads one ID file at 8 bytes per ID, so an 80-byte file gives 10 IDs and trailing
	 * bytes short of 8 are ignored. A missing, empty or unreadable file is cached as an empty
	 * array so it is not read again.
	 */
	private long[] restoreIDs(int idType) {
		long[] ids = nlIDs[idType];
		if (ids != null) {
			return ids;
		}
		File file = getUserFile(getIDsFileName(idType));
		if (file != null) {
			int count = (int) (file.length() / 8);
			if (count > 0) {
				ids = new long[count];
				DataInputStream din = V2CLocalFileHandler.getDataInputStream(file);
				if (din != null) {
					try {
						for (int i = 0; i < count; i++) {
							ids[i] = din.readLong();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						ids = null;
					}
					finally {
						V2CLocalFileHandler.closeInputStream(din);
					}
				}
			}
		}

		if (ids == null) {
			ids = new long[0];
		}
		nlIDs[idType] = ids;
		return ids;
	}

	/**
	 * Binary search over the sorted array. The ends are checked first, so the loop runs only for
	 * IDs strictly between the smallest and largest. Example with {3, 7, 9, 15} and 8: ix=1 gives
	 * 7, so i0=1; ix=2 gives 9, so imax=2; ix=1 again equals i0, so the result is false.
	 */
	private boolean containedInIDs(long id, int idType) {
		long[] ids = restoreIDs(idType);
		int imax = ids.length - 1;
		if (imax < 0) {
			return false;
		}
		int i0 = 0;
		long l0 = ids[0];
		if (id <= l0) {
			return (id == l0);
		}
		long lmax = ids[imax];
		if (id >= lmax) {
			return (id == lmax);
		}

		while (i0 < imax) {
			int ix = (i0 + imax) / 2;
			long li = ids[ix];
			if (id == li) {
				return true;
			}
			else if (id < li) {
				if (imax == ix) {
					return false;
				}
				imax = ix;
			}
			else {
				if (i0 == ix) {
					return false;
				}
				i0 = ix;
			}
		}
		return false;
	}

	boolean isFollowing(long id) {
		return containedInIDs(id, 0);
	}

	/**
	 * Bit 1 is set when this account follows the ID and bit 2 when the ID follows this account, so
	 * both together give 3.
	 */
	int getFollowState(long id) {
		return (containedInIDs(id, 0) ? 1 : 0)
			| (containedInIDs(id, 1) ? 2 : 0);
	}

	boolean isNoRetweet(long id) {
		return containedInIDs(id, 2);
	}

	boolean isBlocking(long id) {
		return containedInIDs(id, 3);
	}

	/**
	 * Any other idType gives null.
	 */
	private String getIDsFileName(int idType) {
		switch(idType) {
			case 0:
				return sFriendsFileName;
			case 1:
				return sFollowersFileName;
			case 2:
				return sNoRetweetFileName;
			case 3:
				return sBlockingFileName;
		}
		return null;
	}

	/**
	 * Works only on an already loaded array; if the IDs were never read, this returns without
	 * touching the file. Example: removing 7 from {3, 7, 9} copies {3} and then {9}, giving {3,
	 * 9}, which setIDs stores and writes.
	 */
	void removeFromIDs(long id, int idType) {
		if (id <= 0) {
			return;
		}
		long[] ids = nlIDs[idType];
		if (ids == null) {
			return;
		}
		int imax = ids.length;
		if (imax == 0) {
			return;
		}
		int idx = -1;
		for (int i = imax - 1; i >= 0; i--) {
			if (ids[i] == id) {
				idx = i;
				break;
			}
		}
		if (idx < 0) {
			return;
		}
		long[] newIDs = new long[imax - 1];
		if (imax > 1) {
			if (idx > 0) {
				System.arraycopy(ids, 0, newIDs, 0, idx);
			}
			if (idx < imax - 1) {
				System.arraycopy(ids, idx + 1, newIDs, idx, imax - idx - 1);
			}
		}
		setIDs(newIDs, idType);
	}

	/**
	 * Appends the ID if it is absent; the sort in setIDs restores the order and also rewrites the
	 * file.
	 */
	void addToIDs(long id, int idType) {
		if (id <= 0) {
			return;
		}
		long[] ids = nlIDs[idType];
		if (ids == null) {
			ids = new long[] { id };
		}
		else {
			int imax = ids.length;
			if (imax > 0) {
				for (int i = imax - 1; i >= 0; i--) {
					if (ids[i] == id) {
						return;
					}
				}
				long newIDs[] = new long[imax + 1];
				System.arraycopy(ids, 0, newIDs, 0, imax);
				newIDs[imax] = id;
				ids = newIDs;
			}
			else {
				ids = new long[] { id };
			}
		}
		setIDs(ids, idType);
	}

	/**
	 * Converts the list to a sorted array and stores it only when it differs from the cached
	 * friends, returning true only in that case. Any non-numeric entry aborts with false and no
	 * change. An unloaded cache always counts as changed.
	 */
	boolean updateFriends(List fList) {
		if (fList == null) {
			return false;
		}
		int imax = fList.size();
		long[] friends = new long[imax];
		for (int i = 0; i < imax; i++) {
			Object f = fList.get(i);
			if (!(f instanceof Number)) {
				return false;
			}
			friends[i] = ((Number) f).longValue();
		}
		Arrays.sort(friends);

		long[] oldFriends = nlIDs[0];
		if (oldFriends != null && friends.length == oldFriends.length) {
			boolean equal = true;
			for (int i = 0; i < imax; i++) {
				if (friends[i] != oldFriends[i]) {
					equal = false;
					break;
				}
			}
			if (equal) {
				return false;
			}
		}

		setIDs(friends, 0);
		return true;
	}

	/**
	 * Sorts the given array in place, so the caller's array is reordered, then makes it the cache
	 * before writing; containedInIDs relies on this order. Each ID is written as 8 big-endian
	 * bytes to match restoreIDs, and a write error is printed while the cache stays updated.
	 */
	void setIDs(long[] ids, int idType) {
		if (ids == null) {
			return;
		}
		Arrays.sort(ids);
		nlIDs[idType] = ids;
		File file = getUserFile(getIDsFileName(idType));
		if (file == null) {
			return;
		}
		DataOutputStream dout = V2CLocalFileHandler.getDataOutputStream(file);
		if (dout == null) {
			return;
		}
		try {
			for (int i = 0, imax = ids.length; i < imax; i++) {
				dout.writeLong(ids[i]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			V2CLocalFileHandler.closeOutputStream(dout);
		}
	}

	/**
	 * Rate limits per resource path, each stored as {remaining, reset, limit} by
	 * setConnectionInfo.
	 */
	private final HashMap vRateLimitMap = new HashMap();

	/**
	 * Unknown resources get a fresh all-zero array of three; for known ones the stored array
	 * itself is returned.
	 */
	long[] getRateLimits(String resource) {
		long[] jLimits = null;
		HashMap map = vRateLimitMap;
		synchronized (map) {
			jLimits = (long[]) map.get(resource);
		}
		return jLimits != null ? jLimits : new long[3];
	}

	/**
	 * Last server time seen in a response Date header, in seconds.
	 */
	long ltServerDate;
	boolean bInfoUpdated; // 初回のみ 60sec-delay あり

	/**
	 * Only responses whose reset time is later than the server time update the access level and
	 * limits, though the Date header alone still updates ltServerDate. Missing remaining or limit
	 * headers are stored as -1. The key drops any query string, so "a/b.json?x=1" is stored as
	 * "a/b.json", but a '?' at index 0 is kept.
	 */
	void setConnectionInfo(HttpURLConnection con, String resource) {
		if (!isOK() || con == null) {
			return;
		}
		long jReset = V2CMiscUtil.parseLong(con.getHeaderField("X-Rate-Limit-Reset"), -1);
		long dateStr = con.getDate();

		long sDate = dateStr / 1000; // サーバの時刻の推定値
		if (sDate > 0) {
			ltServerDate = sDate;
		}
		if (!(sDate > 0 && jReset > 0 && jReset > sDate)) {
			return;
		}

		String accessLevel = con.getHeaderField("X-Access-Level");
		if (accessLevel != null) {
			String oldACL = sOAAccessLevel;
			sOAAccessLevel = accessLevel;
			if (!accessLevel.equals(oldACL)) {
				saveUsers();
			}
		}

		int jRemain = V2CMiscUtil.parseInt(con.getHeaderField("X-Rate-Limit-Remaining"), -1);
		int jLimit = V2CMiscUtil.parseInt(con.getHeaderField("X-Rate-Limit-Limit"), -1);

		if (resource != null) {
			int q = resource.indexOf('?');
			if (q > 0) {
				resource = resource.substring(0, q);
			}
		}

		HashMap map = vRateLimitMap;
		synchronized (map) {
			map.put(resource, new long[] {jRemain, jReset, jLimit});
		}

		if (vUpdateUserInfoTimer != null) {
			return;
		}
		// The first scheduling for an account waits 60 seconds and later ones wait an hour. The
		// timer fires once, and performInfoUpdate clears the field so the next response can arm it
		// again.
		int delaySecond = 3600;
		if (!bInfoUpdated) {
			bInfoUpdated = true;
			delaySecond = 60;
		}

		this.vUpdateUserInfoTimer = new Timer(delaySecond * 1000,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						performInfoUpdate();
					}
				});
		this.vUpdateUserInfoTimer.setRepeats(false);
		this.vUpdateUserInfoTimer.start();
	}

	private long ltLastInfoUpdate;
	private int iUserInfoUpdateCount;

	/**
	 * When triggered by the timer, this runs on the Swing event thread. It skips if the last run
	 * was under ten minutes ago. Otherwise it calls the board's update step up to eight times,
	 * passing along the counter each call returns, and stops as soon as the counter comes back
	 * equal to its starting value. Both paths clear the timer field.
	 */
	void performInfoUpdate() {
		if (!isOK()) {
			return;
		}
		long lastTime = ltLastInfoUpdate;
		long nowTime = System.currentTimeMillis();
		if (nowTime < lastTime + 10 * 60 * 1000) {
			vUpdateUserInfoTimer = null;
			return;
		}
		ltLastInfoUpdate = nowTime;

		int maxI = 8;
		int cnt = iUserInfoUpdateCount;
		int oldCnt = cnt;
		for (int i = 0; i < maxI; i++) {
			cnt = V2CTwitterBBS.performInfoUpdate(this, cnt);
			if (cnt == oldCnt) {
				break;
			}
		}
		iUserInfoUpdateCount = cnt;
		vUpdateUserInfoTimer = null;
	}

	private boolean bDMForbiddenWarned;

	/**
	 * Returns true when DM access counts as blocked: always if the user turned DMs off, and never
	 * if the access level is unknown or names directmessages. Otherwise it looks for an error with
	 * code 93 in the response's error JSON. The warning dialog is shown at most once per account
	 * object.
	 */
	boolean accessToDMForbidden(V2CHttpUtil.CAndC con) {
		if (bDontUseDM) {
			return true;
		}
		String accessLevel = sOAAccessLevel;
		if (accessLevel == null || accessLevel.matches(".*\\bdirectmessages\\b.*")) {
			return false;
		}
		Object json = con.getErrorJSONObject();
		List vList = V2CTwitterThreadRes.getArrayFromMap(json, "errors");
		if (vList == null) {
			return false;
		}
		boolean forbidden = false;
		for (int i = vList.size() - 1; i >= 0; i--) {
			Object o = vList.get(i);
			long code = V2CTwitterThreadRes.getLongFromMap(o, "code");
			if (code == 93) {
				forbidden = true;
				break;
			}
		}
		if (!forbidden) {
			return false;
		}
		if (!bDMForbiddenWarned) {
			bDMForbiddenWarned = true;
			V2CSwingUtil.showMessageLater(
					"このアカウント（" + sUserName + "）では現在ダイレクトメッセージの取得・削除ができません。\n"
					+ "ダイレクトメッセージの取得・削除をするためには\nOAuthでアカウントの再認証をする必要があります。",
					"Twitter DM警告", JOptionPane.WARNING_MESSAGE);
		}
		return true;
	}

	/**
	 * Returns null for accounts that are not isOK, which saveUsers then omits. Tokens are written
	 * only as a pair, and colours only when set.
	 */
	V2CPackedPropValue getSaveValue() {
		if (!isOK()) {
			return null;
		}
		V2CPackedPropValue vpv = new V2CPackedPropValue();
		vpv.setLong('I', nID);
		V2CMiscUtil.setBase64String(sUserName, vpv, 'U');
		String oauthAccessToken = sOAuthAccessToken;
		String oauthAccessTokenSecret = sOAuthAccessTokenSecret;
		if (oauthAccessToken != null && oauthAccessTokenSecret != null) {
			V2CMiscUtil.setBase64String(oauthAccessToken, vpv, 'T');
			V2CMiscUtil.setBase64String(oauthAccessTokenSecret, vpv, 'S');
		}
		vpv.setString('L', sOAAccessLevel);
		if (cMentionBG != null) {
			vpv.setColor('R', cMentionBG);
		}
		if (cWritePanelBG != null) {
			vpv.setColor('B', cWritePanelBG);
		}
		vpv.setBoolean('D', bDontUseDM);
		vpv.setBoolean('M', bUserStream);
		vpv.setBoolean('F', bFilterStream);
		return vpv;
	}

	/**
	 * Marks accounts whose known access level lacks the directmessages word; a null level shows
	 * the bare name.
	 */
	public String toString() {
		String s = sUserName;
		String level = sOAAccessLevel;
		if (level != null && !level.matches(".*\\bdirectmessages\\b.*")) {
			return s + "(DM不可)";
		}
		else {
			return s;
		}
	}
}
