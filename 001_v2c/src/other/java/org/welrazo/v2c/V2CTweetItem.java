/*
 * Turns timeline, search and direct-message JSON maps, already parsed into Map, List, Number,
 * String and Boolean values, into a displayable tweet item built on V2CResItem; a public
 * constructor also builds items for locally composed messages. The private constructor reads IDs,
 * author, retweet, reply, source, place and text from the map, interns repeated strings in shared
 * static caches, and formats the creation time with a hand-written parser. The factories then run
 * the inherited parse and swap short links for their entity expansions. findNormalLinks later adds
 * hashtag and mention links between existing links, and the NG methods apply user, client and word
 * filters. Static date formatters and caches are shared by every instance and used inside
 * synchronized blocks.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Items order by tweet ID through compareTo; the raw Comparable cast means an item may only be
 * compared with another V2CTweetItem.
 */
public class V2CTweetItem extends V2CResItem implements Comparable {

	/**
	 * Type codes given to the factory: TYPE_DIRECTMESSAGE reads sender and recipient instead of
	 * user, and TYPE_SEARCH switches to the flat search field names only when the map also has
	 * from_user_id.
	 */
	static final int TYPE_NORMAL        = 0;
	static final int TYPE_DIRECTMESSAGE = 2;
	static final int TYPE_SEARCH        = 3;

	/**
	 * Independent bit flags kept in bUserState.
	 */
	private static final int MASK_PROTECTED  = 0x02;
	private static final int MASK_OLDUID     = 0x04;


	/**
	 * These typed readers return the value at key only when it has the expected type, and
	 * otherwise 0, null or false, so a missing or mistyped JSON field never raises a
	 * ClassCastException.
	 */
	private static long getLong(Map m, String key) {
		Object o = m.get(key);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		} else {
			return 0;
		}
	}

	private static String getString(Map m, String key) {
		Object o = m.get(key);
		if (o instanceof String) {
			return (String) o;
		} else {
			return null;
		}
	}

	private static boolean getBoolean(Map m, String key) {
		Object o = m.get(key);
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		} else {
			return false;
		}
	}

	private static Map getMap(Map m, String key) {
		Object o = m.get(key);
		if (o instanceof Map) {
			return (Map) o;
		} else {
			return null;
		}
	}

	private static List getList(Map m, String key) {
		Object o = m.get(key);
		if (o instanceof List) {
			return (List) o;
		} else {
			return null;
		}
	}

	 //
	 //  Static methods and fields
	 //

	 // Names
	private static final HashMap hmUserNames = new HashMap();
	/**
	 * Maps a raw profile image URL to its encoded form, so each distinct URL is encoded once and
	 * every item shares the same encoded String.
	 */
	private static final HashMap hmProfileImageURLs = new HashMap();
	/**
	 * Maps a raw source value to the display text extracted from it.
	 */
	private static final HashMap hmSources = new HashMap();
	/**
	 * Interning table like hmUserNames: a place name maps to itself, so equal names share one
	 * String instance.
	 */
	private static final HashMap hmPlaces = new HashMap();

	 // Icon cache
	private static final HashMap hmLocalIconImages = new HashMap();

	 // Date/time parser
	static int nDefaultUTCOffset = Integer.MIN_VALUE;

	/**
	 * Rebuilds the shared display formatter from the configured pattern, with Japanese locale and
	 * the preview time zone, and records whether that pattern is custom; parseCreatedAt uses the
	 * flag to choose between this formatter and its own fixed layout.
	 */
	static void initDateFormat() {
		bCustomDateFormat = V2CTwitterBBS.isDateFormatCustomed();
		dfConvertedDateFormat = new SimpleDateFormat(V2CTwitterBBS.sDateFormat, Locale.JAPANESE);
		dfConvertedDateFormat.setTimeZone(V2CBBS.tzWritePreview);
	}

	/**
	 * Returns the display offset in milliseconds, computed once and cached in nDefaultUTCOffset,
	 * where Integer.MIN_VALUE means not yet computed. A configured value is in minutes, so 60
	 * becomes 3,600,000 ms; with no configured value the offset is guessed from the user data.
	 */
	static int getUTCOffset() {
		if (nDefaultUTCOffset != Integer.MIN_VALUE) {
			return  nDefaultUTCOffset;
		}

		int offset = V2CTwitterBBS.nDefaultUTCOffset;
		if (offset != Integer.MIN_VALUE) {
			offset *= 60000;
		} else {
			offset = V2CTwitterUser.guessUTCOffset();
		}
		nDefaultUTCOffset = offset;
		return offset;
	}

	 //
	 //  Factory methods
	 //

	static V2CTweetItem createTweetItem(int res, Map m, V2CTwitterThreadRes rootRes, int type, int index, boolean checkFavorited, HashMap imgMap) {

		// When the map carries full_text, a copy is made with text overwritten by it, so the
		// caller's map stays unchanged.
		if (m.containsKey("full_text")) {
			HashMap nm = new HashMap(m);
			nm.put("text", (String) nm.get("full_text"));
			m = nm;
		}

		V2CTweetItem ti = new V2CTweetItem(res, m, rootRes, type, index, checkFavorited);
		// Without an image map the item is returned unparsed. With one, the inherited parse runs
		// first so link segments exist before replaceEntities matches them against the original
		// map, which still holds retweeted_status.
		if (imgMap != null) {
			ti.doParse(rootRes, imgMap);
			ti.replaceEntities(m);
		}
		return ti;
	}

	/**
	 * rootRes is withheld from the constructor, so no replacement strings apply to the text; the
	 * index is 0 and favorited is read. Parsing is done by doParseX with rootRes.
	 */
	static V2CTweetItem createTweetItem(int res, Map m, V2CTwitterThreadRes rootRes, boolean isDM) {
		V2CTweetItem ti = new V2CTweetItem(res, m, null, isDM ? TYPE_DIRECTMESSAGE : TYPE_NORMAL, 0, true);
		ti.doParseX(rootRes);
		return ti;
	}

	/**
	 * Builds an item for a message composed by user and timestamped now. If source is given it
	 * supplies the in-reply-to user; otherwise the client label is chosen by whether an external
	 * OAuth key is in use.
	 */
	public V2CTweetItem(V2CTwitterThreadRes root, V2CTwitterUser user, String msg, V2CTweetItem replied, V2CTweetItem source) {

		// -1 makes getUserProperty always return null for this item, and iRes 0 makes getAllResRef
		// report no reference.
		nLastUsrPropAddCount = -1;
		iRes = 0;

		user.loadInfoCache();
		iUserID = user.getID();

		sProfileImageURL = encodeProfileImageURL(user.getProfileImageURL());
		sUserName = user.getUserName();

		 // Name
		String name = user.getFullName();
		// A name already seen in the thread passes on its repeat count before the new name is
		// parsed and checked for NG words and avatars.
		if (name != null) {
			V2CName vname = new V2CName(name);
			vName = vname;
			V2CName oldname;
			synchronized (root.hmName) {
				oldname = (V2CName) root.hmName.get(name);
			}
			if (oldname != null) {
				vname.setRepeat(oldname.nRepeat);
			}
			vname.parse();
			vname.checkNGAndAvatar(root.vNameKWHighlightSet);
		}

		 // Created at
		Date date = new Date();
		lTime = date.getTime();
		// The shared formatter is not thread safe, so each use of it in this class locks on it.
		synchronized (dfConvertedDateFormat) {
			sTime = dfConvertedDateFormat.format(date);
		}

		 // IRT/DM
		String rtUser = null;
		long rtUID = 0;
		long rtTID = 0;

		if (source != null) {
			rtUser = source.getUserName();
			rtUID  = source.getUserID();
		} else {
			sSource = V2CTwitterBBS.bExtOAuthKey ? "API" : "V2C";
		}

		// The replied tweet counts only when its author appears in msg as @name with no word
		// character on either side, and then its IDs override those from source. Example: replying
		// to abc with text "@abcd hi" does not match, because d follows the name.
		if (replied != null) {
			String mbm = replied.getUserName();
			Matcher mtchr = Pattern.compile("(?<!\\w)@" + mbm + "(?!\\w)").matcher(msg);
			if (mtchr.find()) {
				rtUser = mbm;
				rtUID  = replied.getUserID();
				rtTID  = replied.getTweetID();
			}
		}

		// In-reply-to info exists only when a user ID was found, so a reply with neither source
		// nor a matching mention gets none.
		if (rtUID > 0) {
			vIRTInfo = V2CIRTInfo.createInstance(rtTID, rtUID, rtUser);
		}

		 // Body
		int len = msg.length();
		// The buffer is two chars longer than the text. Unless newlines are kept, each one becomes
		// a space before the text goes to breakMessageLines.
		char[] ca = new char[len + 2];
		msg.getChars(0, len, ca, 0);
		if (!V2CTwitterBBS.bRetainNewLine) {
			for (int i = len - 1; i >= 0; i--) {
				if (ca[i] == '\n') {
					ca[i] = ' ';
				}
			}
		}
		breakMessageLines(ca, len, true);
	}

	/**
	 * Reads one tweet map. Search results use the flat from_user fields, direct messages use
	 * sender and recipient, and other tweets use the nested user map. A retweet is unwrapped
	 * first, so the later fields describe the original tweet.
	 */
	private V2CTweetItem(int res, Map m, V2CTwitterThreadRes rootRes, int type, int index, boolean checkFavorited) {

		// A search map without from_user_id is read like a timeline tweet. Search items get -1, so
		// their user property is never looked up.
		boolean isSearch = (type == TYPE_SEARCH) && (m.get("from_user_id") != null);
		boolean bProtected = false;

		iRes = res;
		iIndexInFile = index;
		if (isSearch) {
			nLastUsrPropAddCount = -1;
		}

		 //  ID
		Object obj = m.get("id");
		if (obj instanceof Number) {
			iTweetID = ((Number) obj).longValue();
		}

		 //  Retweet
		V2CRetweetInfo rtInfo = null;
		String rtUserImageURL = null;
		// For a retweet, the outer map's user is the retweeter and its id, already stored in
		// iTweetID, is the retweet's own ID.
		Object retweeted = m.get("retweeted_status");
		if (retweeted instanceof Map) {
			rtInfo = new V2CRetweetInfo(isSearch);
			vRetweetInfo = rtInfo;
			obj = m.get("user");
			if (obj instanceof Map) {
				Map ru = (Map) obj;
				obj = ru.get("id");
				if (obj instanceof Number) {
					rtInfo.iRetweetUserID = ((Number) obj).longValue();
				}
				obj = ru.get("screen_name");
				if (obj instanceof String) {
					rtInfo.sRetweetUserName = (String) obj;
				}
				obj = ru.get("name");
				if (obj instanceof String) {
					rtInfo.sRetweetName = (String) obj;
				}
				obj = ru.get("profile_image_url");
				if (obj instanceof String) {
					rtUserImageURL = (String) obj;
				}
			}
			// From here on m is the original tweet, so author, time, source and text below come
			// from it.
			m = (Map) retweeted;
			obj = m.get("id");
			if (obj instanceof Number) {
				rtInfo.iRetweetedID = ((Number) obj).longValue();
			}
		}

		 //  Author
		String user_image = null;
		String user  = null;
		String fname = null;
		if (isSearch) {
			obj = m.get("from_user_id");
			if (obj instanceof Number) {
				iUserID = ((Number) obj).longValue();
			}
			obj = m.get("from_user");
			if (obj instanceof String) {
				user = (String) obj;
			}
			obj = m.get("from_user_name");
			if (obj instanceof String) {
				fname = (String) obj;
			}
			obj = m.get("profile_image_url");
			if (obj instanceof String) {
				user_image = (String) obj;
			}
		} else if (type == TYPE_DIRECTMESSAGE) {
			obj = m.get("sender");
			if (obj instanceof Map) {
				Map a = (Map) obj;
				obj = a.get("id");
				if (obj instanceof Number) {
					iUserID = ((Number) obj).longValue();
				}
				obj = a.get("screen_name");
				if (obj instanceof String) {
					user = (String) obj;
				}
				obj = a.get("name");
				if (obj instanceof String) {
					fname = (String) obj;
				}
				obj = a.get("profile_image_url");
				if (obj instanceof String) {
					user_image = (String) obj;
				}
			}
			// The recipient becomes in-reply-to info with tweet ID 0; getAllResRef ignores such
			// info because it needs a positive tweet ID.
			obj = m.get("recipient");
			if (obj instanceof Map) {
				Map r = (Map) obj;
				String user2 = null;
				long uid2 = 0;

				obj = r.get("id");
				if (obj instanceof Number) {
					uid2 = ((Number) obj).longValue();
				}
				obj = r.get("screen_name");
				if (obj instanceof String) {
					user2 = (String) obj;
				}
				if (uid2 > 0) {
					vIRTInfo = V2CIRTInfo.createInstance(0, uid2, user2);
				}
			}
		} else {
			// favorited is read only for these tweets and only when checkFavorited is set;
			// otherwise bFavorited keeps its default false.
			if (checkFavorited) {
				obj = m.get("favorited");
				if (obj instanceof Boolean) {
					if (((Boolean) obj).booleanValue()) {
						bFavorited = true;
					}
				}
			}
			obj = m.get("user");
			if (obj instanceof Map) {
				Map a = (Map) obj;
				obj = a.get("id");
				if (obj instanceof Number) {
					iUserID = ((Number) obj).longValue();
				}
				obj = a.get("screen_name");
				if (obj instanceof String) {
					user = (String) obj;
				}
				obj = a.get("name");
				if (obj instanceof String) {
					fname = (String) obj;
				}
				obj = a.get("profile_image_url");
				if (obj instanceof String) {
					user_image = (String) obj;
				}
				bProtected = getBoolean(a, "protected");
			}
		}
		// Only the nested user map of a normal tweet can set the protected flag.
		if (bProtected) {
			bUserState |= MASK_PROTECTED;
		}

		 // profile image
		if (user_image != null) {
			// Encoding is cached per raw URL under the cache lock, so the same raw URL always
			// yields the same encoded instance.
			synchronized (hmProfileImageURLs) {
				obj = hmProfileImageURLs.get(user_image);
				if (obj != null) {
					user_image = (String) obj;
				} else {
					String s = user_image;
					user_image = encodeProfileImageURL(s);
					hmProfileImageURLs.put(s, user_image);
				}
			}
			sProfileImageURL = user_image;
		}
		// The retweeter's image URL is encoded for each item without going through the cache.
		if (rtUserImageURL != null) {
			rtInfo.sRetweetProfileImageURL = encodeProfileImageURL(rtUserImageURL);
		}

		 // user
		if (user != null) {
			// Interns screen names: the first String seen for a name is kept and reused by later
			// items.
			synchronized (hmUserNames) {
				obj = hmUserNames.get(user);
				if (obj != null) {
					user = (String) obj;
				} else {
					hmUserNames.put(user, user);
				}
			}
		}
		sUserName = user;
		sName = fname;

		 // Created at
		obj = m.get("created_at");
		// The fixed-position parser is tried first, and SimpleDateFormat is only a fallback for
		// strings it rejects. The fallback sets sTime but not lTime, which leaves lTime for
		// parseDateAndID; a failed parse sets neither.
		if (obj instanceof String) {
			if (!parseCreatedAt((String) obj, isSearch)) {
				SimpleDateFormat fmt = isSearch ? vSearchCreatedAtFormat : vCreatedAtFormat;
				Date date = null;
				try {
					synchronized (fmt) {
						date = fmt.parse((String) obj);
					}
				} catch (ParseException pe) {
				}
				if (date != null) {
					synchronized (dfConvertedDateFormat) {
						sTime = dfConvertedDateFormat.format(date);
					}
				}
			}
		}

		 // Source
		obj = m.get("source");
		// Results are cached by raw source, and search sources are unescaped first. When the value
		// ends with </a>, the text between the last > before that tag and the tag itself is kept,
		// so an anchor wrapping Client yields Client; the result is unescaped once more.
		if (obj instanceof String) {
			String src = (String) obj;
			String s;
			synchronized (hmSources) {
				s = (String) hmSources.get(obj);
				if (s == null) {
					if (isSearch) {
						src = replaceEscapes(src);
					}
					s = src;
					if (s.endsWith("</a>")) {
						int len = s.length();
						int indA = s.lastIndexOf('>', len - 5);
						if (indA > 0) {
							s = s.substring(indA + 1, len - 4);
						}
					}
					s = replaceEscapes(s);
					hmSources.put(src, s);
				}
			}
			sSource = s;
		}

		 // Replied to
		obj = m.get("in_reply_to_status_id");
		// This replaces any reply info taken from a DM recipient. Search items read the reply user
		// from to_user_id and to_user.
		if (obj instanceof Number)
		{
			vIRTInfo = V2CIRTInfo.createInstance(
				((Number) obj).longValue(),
				getLong(m, isSearch ? "to_user_id" : "in_reply_to_user_id"),
				getString(m, isSearch ? "to_user" : "in_reply_to_screen_name"));
		}

		 // Contributors
		obj = m.get("contributors");
		// Only the first contributor is used, given either as a map with a positive id or as a
		// bare number.
		if (obj != null && obj instanceof List) {
			List list = (List) obj;
			if (list.size() > 0) {
				obj = list.get(0);
				if (obj instanceof Map) {
					Map a = (Map) obj;
					long uid = getLong(a, "id");
					if (uid > 0) {
						vTweetContributors = V2CTweetContributors.getInstance(uid);
					}
				} else if (obj instanceof Number) {
					vTweetContributors = V2CTweetContributors.getInstance(((Number) obj).longValue());
				}
			}
		}

		 // Place
		obj = m.get("place");
		// The place's full name is interned through hmPlaces before it is stored.
		if (obj instanceof Map) {
			obj = ((Map) obj).get("full_name");
			if (obj instanceof String) {
				synchronized (hmPlaces) {
					String s = (String) obj;
					Object o = hmPlaces.get(s);
					if (o != null) {
						s = (String) o;
					} else {
						hmPlaces.put(s, s);
					}
					sPlace = s;
				}
			}
		}

		 // Text
		obj = m.get("text");
		// full_text wins over text, and a missing text leaves the message empty. Photos in
		// extended_entities after the first are appended as space-separated media URLs; entries
		// that are not photos or that lack a URL are skipped.
		Object full = m.get("full_text");
		if (full instanceof String) {
			obj = full;
		}
		String msg = "";
		if (obj instanceof String) {
			msg = (String) obj;
			Map extEntities = getMap(m, "extended_entities");
			if (extEntities != null) {
				List listMedia = getList(extEntities, "media");
				if (listMedia != null) {
					int media_size = listMedia.size();
					 // The first photo is already linked in the text
					for (int i = 1; i < listMedia.size(); i++) {
						obj = listMedia.get(i);
						if (obj instanceof Map) {
							Map media = (Map) obj;
							if (V2CMiscUtil.isEqual(getString(media, "type"), "photo")) {
								String s = getString(media, "media_url");
								if (s != null && s.length() > 0) {
									msg += " " + s;
								}
							}
						}
					}
				}
			}
		}

		int len = msg.length();
		char[] ca = new char[len + 2];
		msg.getChars(0, len, ca, 0);
		if (!V2CTwitterBBS.bRetainNewLine) {
			for (int i = len - 1; i >= 0; i--) {
				if (ca[i] == '\n') {
					ca[i] = ' ';
				}
			}
		}
		// The root response's replacement strings are applied in order, each to the previous
		// result, with argument 3. The buffer is swapped only when some replacement returned a new
		// sequence, and then its array and length are taken.
		if (rootRes != null && rootRes.bReplaceMessageStr) {
			V2CReplaceStr[] replaceStrings = rootRes.vlReplaceStr;
			if (replaceStrings != null) {
				V2CCharSequence cs1 = new V2CCharSequence(ca, 0, len);
				V2CCharSequence cs2 = cs1;
				int len2 = ca.length;
				for (int i = 0; i < replaceStrings.length; i++) {
					cs2 = replaceStrings[i].replace(cs2, 3);
				}
				if (cs2 != cs1) {
					ca = cs2.getCharArray();
					len = cs2.length();
				}
			}
		}
		breakMessageLines(ca, len, true);
	}

	/**
	 * Reads two fixed UTC layouts. When hasWeekday is false it expects 30 chars shaped "Www Mmm dd
	 * hh:mm:ss +0000 yyyy"; when true it expects 31 chars shaped "Www, dd Mmm yyyy hh:mm:ss
	 * +0000". Only the separators and the +0000 zone are checked, and then the digits are read at
	 * fixed offsets. Any mismatch returns false, so the caller can fall back to SimpleDateFormat.
	 */
	private boolean parseCreatedAt(String s, boolean hasWeekday) {
		int size = s.length();
		if (size != (hasWeekday ? 31 : 30)) {
			return false;
		}

		int ip1, ip2, ip3, ip4;
		if (hasWeekday) {
			if (s.charAt(3) != ',' || s.charAt(4) != ' ') {
				return false;
			}
			if (s.charAt(7) != ' ' || s.charAt(11) != ' ' || s.charAt(16) != ' ' || s.charAt(19) != ':' || s.charAt(22) != ':') {
				return false;
			}
			if (!s.regionMatches(25, " +0000", 0, 6)) {
				return false;
			}
			// ip4, ip3, ip2 and ip1 are the start offsets of the year, the month name, the day and
			// the hour in the chosen layout.
			ip4 = 12;
			ip3 = 8;
			ip2 = 5;
			ip1 = 17;
		} else {
			if (s.charAt(3) != ' ' || s.charAt(7) != ' ' || s.charAt(10) != ' ') {
				return false;
			}
			if (s.charAt(13) != ':' || s.charAt(16) != ':') {
				return false;
			}
			if (!s.regionMatches(19, " +0000 ", 0, 7)) {
				return false;
			}
			ip4 = 26;
			ip3 = 4;
			ip2 = 8;
			ip1 = 11;
		}

		// Each digit is its char minus '0' (0x30); only the separators above are checked, not the
		// digits.
		int year = (s.charAt(ip4  ) - 0x30) * 1000
				 + (s.charAt(ip4 + 1) - 0x30) *  100
				 + (s.charAt(ip4 + 2) - 0x30) *   10
				 + (s.charAt(ip4 + 3) - 0x30);

		int mon = 0;
		char ch = s.charAt(ip3);
		// ilMonth0, indexed from 'D' (68), resolves months whose first letter is unique: Dec, Feb,
		// Nov, Oct and Sep. Other letters give 0 and fall through to checks on later letters; for
		// example, "Jun" has 'u' second and 'n' third, so it gives 6.
		if (ch >= 'D' && ch <= 'S') {
			mon = ilMonth0[ch - 68];
		}
		if (mon <= 0) {
			if (ch == 'J') {
				if (s.charAt(ip3 + 1) == 'a') {
					mon = 1;
				} else if (s.charAt(ip3 + 2) == 'n') {
					mon = 6;
				} else {
					mon = 7;
				}
			} else if (ch == 'A') {
				if (s.charAt(ip3 + 1) == 'p') {
					mon = 4;
				} else {
					mon = 8;
				}
			} else if (ch == 'M') {
				if (s.charAt(ip3 + 2) == 'r') {
					mon = 3;
				} else {
					mon = 5;
				}
			}
		}
		if (mon <= 0) {
			return false;
		}

		int day = (s.charAt(ip2) - 0x30) * 10 + s.charAt(ip2 + 1) - 0x30;
		int hour = (s.charAt(ip1) - 0x30) * 10 + s.charAt(ip1 + 1) - 0x30;
		int min = (s.charAt(ip1 + 3) - 0x30) * 10 + s.charAt(ip1 + 4) - 0x30;
		int sec = (s.charAt(ip1 + 6) - 0x30) * 10 + s.charAt(ip1 + 7) - 0x30;

		// lTime is UTC epoch milliseconds; the display offset is added only for the text below.
		long ms = calcTimeInMillis(year, mon, day, hour, min, sec);
		lTime = ms;

		// A custom pattern renders through the shared formatter. Otherwise the 22-char default
		// layout "yyyy/MM/dd(W) HH:mm:ss" is built by hand.
		if (bCustomDateFormat) {
			synchronized (dfConvertedDateFormat) {
				sTime = dfConvertedDateFormat.format(new Date(ms));
			}
			return true;
		}

		char[] fmt = new char[22];
		// After the offset, ms is local seconds. d counts days from the start of 1972, which is
		// 730 days after the epoch and a leap year that opens each 1461-day four-year cycle; t is
		// the seconds into the day.
		ms += getUTCOffset();
		ms /= 1000;
		int d = (int) (ms / 86400) - 730;
		int t = (int) (ms % 86400);

		fmt[4] = '/';
		fmt[7] = '/';
		fmt[10] = '(';
		// The weekday char comes from clDayOfWeek at index (d + 6) % 7.
		fmt[11] = V2CJStr.clDayOfWeek[(d + 6) % 7];
		fmt[12] = ')';
		fmt[13] = ' ';

		 // Year
		int yy1 = (d << 2) / 1461;
		// Scaling d by 4 splits a 1461-day cycle into four 365.25-day years: yy1 is years since
		// 1972, and the remainder shifted right by 2 is the 0-based day of the year. Example: d =
		// 366 gives 1464 / 1461 = 1, so 1973, and (1464 % 1461) >>> 2 = 0, its first day; d = 365
		// stays in 1972 as day 365.
		d = ((d << 2) % 1461) >>> 2;
		setIntChars(yy1 + 1972, false, fmt, 3);

		 // Month and day
		int mm1, dd1;
		// leap holds for the first year of each cycle. After February a leap year steps back one
		// day, so the common-year month starts 59, 90, 120 and so on apply. Example: leap d = 60
		// gives dd1 = 59, which is March with day 0, printed as 1.
		boolean leap = ((yy1 % 4) == 0);
		if (d < 31) {
			mm1 = 1;
			dd1 = d;
		} else if (d < (leap ? 60 : 59)) {
			mm1 = 2;
			dd1 = d - 31;
		} else {
			dd1 = leap ? d - 1 : d;
			if (dd1 < 90) {
				mm1 = 3;
				dd1 -= 59;
			} else if (dd1 < 120) {
				mm1 = 4;
				dd1 -= 90;
			} else if (dd1 < 151) {
				mm1 = 5;
				dd1 -= 120;
			} else if (dd1 < 181) {
				mm1 = 6;
				dd1 -= 151;
			} else if (dd1 < 212) {
				mm1 = 7;
				dd1 -= 181;
			} else if (dd1 < 243) {
				mm1 = 8;
				dd1 -= 212;
			} else if (dd1 < 273) {
				mm1 = 9;
				dd1 -= 243;
			} else if (dd1 < 304) {
				mm1 = 10;
				dd1 -= 273;
			} else if (dd1 < 334) {
				mm1 = 11;
				dd1 -= 304;
			} else {
				mm1 = 12;
				dd1 -= 334;
			}
		}
		// The month ends at index 6 and the day at index 9; dd1 is 0-based, hence the + 1.
		setIntChars(mm1, true, fmt, 6);
		setIntChars(dd1 + 1, true, fmt, 9);

		 // Hour, minute and second
		fmt[16] = ':';
		fmt[19] = ':';
		// Seconds, minutes and hours are peeled off t and written right to left into indexes
		// 20-21, 17-18 and 14-15.
		setIntChars(t % 60, true, fmt, 21);
		t /= 60;
		setIntChars(t % 60, true, fmt, 18);
		t /= 60;
		setIntChars(t, true, fmt, 15);

		sTime = new String(fmt);

		return true;
	}

	/**
	 * Writes the low decimal digits of n backwards, so the last digit lands at offset: two digits
	 * when fill2 is set and four otherwise, zero-padded, with higher digits dropped. Example: n =
	 * 7 with fill2 and offset 6 writes '0' at 5 and '7' at 6.
	 */
	static void setIntChars(int n, boolean fill2, char[] ca, int offset) {
		ca[offset--] = (char) ((n % 10) + 0x30);
		n /= 10;
		ca[offset--] = (char) ((n % 10) + 0x30);
		if (fill2) return;
		n /= 10;
		ca[offset--] = (char) ((n % 10) + 0x30);
		n /= 10;
		ca[offset--] = (char) ((n % 10) + 0x30);
	}

	/**
	 * The inherited date and ID parse runs only when the constructor did not already set lTime
	 * from created_at.
	 */
	void parseDateAndID(V2CThreadRes rootRes) {
		if (lTime <= 0) {
			super.parseDateAndID(rootRes);
		}
	}

	/**
	 * For a retweet, the entities of the retweeted status are used, which matches the text the
	 * constructor took. Nothing happens when the map has no entities or lists neither urls nor
	 * media.
	 */
	void replaceEntities(Map m) {
		if (isRetweet()) {
			m = getMap(m, "retweeted_status");
			if (m == null) return;
		}

		m = getMap(m, "entities");
		if (m == null) return;

		List urls = getList(m, "urls");
		List media = getList(m, "media");
		int count_urls = 0;

		// URL entities come first and media after them, so an index below count_urls marks a URL
		// entity. The combined list is a new ArrayList, so the map's own lists are not changed.
		if (urls != null) {
			count_urls = urls.size();
			if (media != null) {
				ArrayList u2 = new ArrayList(urls);
				u2.addAll(media);
				urls = u2;
			}
		} else if (media != null) {
			urls = media;
		} else {
			return;
		}

		V2CTextSegment[] segments = vlTextSegment;
		int n_segments = nTextSegment;
		// For each link segment the entity list is searched from the end, and the first entity
		// whose url equals the link is used. Its expansion (media_url for photo media,
		// expanded_url otherwise) is registered as a fixed short-URL mapping, and a non-empty
		// display_url replaces the segment text.
		for (int i = 0; i < n_segments; i++) {
			V2CTextSegment s = segments[i];
			if (s instanceof V2CLinkTextSegment) {
				String link = ((V2CLinkTextSegment) s).getURLString();
				if (link != null) {
					for (int j = urls.size() - 1; j >= 0; j--) {
						Object o = urls.get(j);
						if (o instanceof Map) {
							Map t = (Map) o;
							if (V2CMiscUtil.isEqual(link, t.get("url"))) {
								String key;
								if (j < count_urls) {
									key = "expanded_url";
								} else {
									if (V2CMiscUtil.isEqual(getString(t, "type"), "photo")) {
										key = "media_url";
									} else {
										key = "expanded_url";
									}
								}
								String expanded = getString(t, key);
								if (expanded != null && expanded.length() > 0) {
									V2CShortURLUtil.addFixedMapping(link, expanded);
								}
								String display = getString(t, "display_url");
								if (display != null && display.length() > 0) {
									replaceSegmentString(i, s, display);
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds to the inherited check: a tweet holding a t.co short link on plain http may show text
	 * that differs from what was received.
	 */
	boolean mayBeChangedFromOriginal(V2CThreadRes rootRes) {
		if (super.mayBeChangedFromOriginal(rootRes)) {
			return true;
		}

		if (nLinks <= 0) {
			return false;
		}
		V2CTextSegment[] segments = vlTextSegment;
		for (int i = nTextSegment - 1; i >= 0; i--) {
			V2CTextSegment s = segments[i];
			if (s instanceof V2CLinkTextSegment) {
				String link = ((V2CLinkTextSegment) s).getURLString();
				if (link != null && link.startsWith("http://t.co/")) {
					return true;
				}
			}
		}
		return false;
	}

	String getURLString() {
		return getURLString(false);
	}

	/**
	 * With the flag set, this gives the status page of the tweet being replied to, or null without
	 * reply info. Otherwise it gives the status page of the original tweet, whose author sUserName
	 * already is for a retweet.
	 */
	String getURLString(boolean linkToIN_REPLY_TO) {
		if (linkToIN_REPLY_TO) {
			V2CIRTInfo rt = vIRTInfo;
			if (rt == null) return null;
			return "https://twitter.com/" + rt.sUserName + "/status/" + rt.iTweetID;
		} else {
			return "https://twitter.com/" + getUserName() + "/status/" + getOriginalTweetID();
		}
	}

	/**
	 * Uses explicit comparisons, because casting the difference of two longs to int could overflow
	 * and flip the sign.
	 */
	public int compareTo(Object other) {
		long a = iTweetID;
		long b = ((V2CTweetItem) other).iTweetID;
		return a > b ? 1 : a < b ? -1 : 0;
	}

	 //
	 //  Getter
	 //

	 // IDs
	long getTweetID() {
		return iTweetID;
	}
	long getOriginalTweetID() {
		return vRetweetInfo == null ? iTweetID : vRetweetInfo.iRetweetedID;
	}
	long getUserID() {
		return iUserID;
	}
	/**
	 * For a retweet this is the retweeter, not the author stored in iUserID.
	 */
	long getOwnerUserID() {
		return vRetweetInfo == null ? iUserID : vRetweetInfo.iRetweetUserID;
	}

	 // Name
	CharSequence getNameToDraw() {
		// A replaced name from the user property takes precedence over the inherited name.
		V2CTwitterUserProperty prop = getUserProperty();
		if (prop != null) {
			String name = prop.getReplacedName();
			if (name != null) {
				return name;
			}
		}
		return super.getNameToDraw();
	}
	V2CHighlightStyle getUserNameHighlight() {
		V2CTwitterUserProperty prop = getUserProperty();
		return prop == null ? null : prop.getHighlightStyle();
	}

	/**
	 * A found property is cached for good. Otherwise a lookup by user ID runs only when
	 * V2CTwitterUserProperty.nAddCount differs from the count seen at the last lookup, so repeated
	 * calls between additions cost one comparison. -1 turns lookups off for the item.
	 */
	V2CTwitterUserProperty getUserProperty() {
		V2CTwitterUserProperty p = vTwitterUserProperty;
		if (p != null) {
			return p;
		}

		int i = nLastUsrPropAddCount;
		if (i == V2CTwitterUserProperty.nAddCount) {
			return null;
		}

		if (i == -1) {
			return null;
		}

		nLastUsrPropAddCount = V2CTwitterUserProperty.nAddCount;
		p = V2CTwitterUserProperty.get(iUserID);
		if (p != null) {
			vTwitterUserProperty = p;
		}
		return p;
	}

	 // Search
	void setOldSearchUID() {
		// Marks the user ID as unreliable; checkNGUser then matches NG users by name instead of
		// ID.
		bUserState |= MASK_OLDUID;
	}
	boolean hasCorrectUID() {
		return ((bUserState & MASK_OLDUID) == 0);
	}

	 // URL
	String getURLString(V2CThreadItem rootItem) {
		return getURLString();
	}

	 // User
	boolean isProtectedUser() {
		return ((bUserState & MASK_PROTECTED) != 0);
	}
	String getUserName() {
		return sUserName;
	}
	String getOwnerUserName() {
		return vRetweetInfo == null ? sUserName : vRetweetInfo.sRetweetUserName;
	}

	 // Favorites
	void setFavorited(boolean fav) {
		bFavorited = fav;
	}
	boolean isFavorited() {
		return bFavorited;
	}

	 // Profile image
	String getProfileImageURLString() {
		return sProfileImageURL;
	}

	V2CLink getLink() {
		return vProfileImageLink;
	}
	/**
	 * Re-reads the link from history only when V2CLink reports a change since the last check, and
	 * then stores count as the new check time.
	 */
	V2CLink getLink(int count) {
		if (V2CLink.changedSince(nLastProfileImageLinkCheckTime)) {
			vProfileImageLink = V2CLink.getFromHistory(sProfileImageURL);
			nLastProfileImageLinkCheckTime = count;
		}
		return vProfileImageLink;
	}
	/**
	 * With check set, this always re-reads from history, regardless of the change time.
	 */
	public V2CLink getLink(boolean check) {
		if (check) {
			vProfileImageLink = V2CLink.getFromHistory(sProfileImageURL);
		}
		return vProfileImageLink;
	}
	/**
	 * Creates a link only when none is cached and a profile image URL exists.
	 */
	V2CLink getLinkOrCreate(boolean reload) {
		if (vProfileImageLink == null && sProfileImageURL != null) {
			vProfileImageLink = V2CLink.getLinkOrCreate(sProfileImageURL, reload);
		}
		return vProfileImageLink;
	}
	V2CImageSet getImage() {
		return getImage(vProfileImageLink, getUserProperty());
	}
	V2CImageSet getImage(int count) {
		return getImage(getLink(count), getUserProperty());
	}
	/**
	 * A local avatar named by the user property wins and is cached by name. The lookup and the
	 * store use separate locks, so two threads may both load the same avatar. Without an avatar,
	 * the link's local image is used, or visEmptyProfileImage when there is no link or no image.
	 */
	static V2CImageSet getImage(V2CLink link, V2CTwitterUserProperty prop) {
		if (prop != null) {
			String name = prop.getAvatarName();
			if (name != null) {
				V2CImageSet imgs;
				synchronized (hmLocalIconImages) {
					imgs = (V2CImageSet) hmLocalIconImages.get(name);
				}
				if (imgs != null) {
					return imgs;
				} else {
					imgs = V2CLocalFileHandler.getAvatarImage(name);
					if (imgs != null) {
						synchronized (hmLocalIconImages) {
							hmLocalIconImages.put(name, imgs);
						}
						return imgs;
					}
				}
			}
		}
		if (link == null) {
			return visEmptyProfileImage;
		}
		V2CImageSet imgs = link.getLocalImage();
		return imgs == null ? visEmptyProfileImage : imgs;
	}

	String getRetweetProfileImageURLString() {
		return vRetweetInfo == null ? null : vRetweetInfo.sRetweetProfileImageURL;
	}

	V2CLink getRetweetLink() {
		return vRetweetInfo == null ? null : vRetweetInfo.vRetweetProfileImageLink;
	}
	V2CLink getRetweetLink(int count) {
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetLink(count);
	}
	public V2CLink getRetweetLink(boolean check) {
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetLink(check);
	}
	V2CLink getRetweetLinkOrCreate(boolean reload) {
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetLinkOrCreate(reload);
	}
	V2CImageSet getRetweetImage() {
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetImage();
	}
	V2CImageSet getRetweetImage(int count) {
		return vRetweetInfo == null ? null : vRetweetInfo.getRetweetImage(count);
	}

	boolean isRetweet() {
		return vRetweetInfo == null ? false : true;
	}
	long getRetweetedID() {
		return vRetweetInfo == null ? 0 : vRetweetInfo.iRetweetedID;
	}
	long getRetweetUserID() {
		return vRetweetInfo == null ? 0 : vRetweetInfo.iRetweetUserID;
	}
	String getRetweetUserName() {
		return vRetweetInfo == null ? null : vRetweetInfo.sRetweetUserName;
	}
	String getRetweetName() {
		return vRetweetInfo == null ? null : vRetweetInfo.sRetweetName;
	}

	String getSource() {
		return sSource;
	}
	String getPlaceName() {
		return sPlace;
	}

	String getInReplyToName() {
		V2CIRTInfo rt = vIRTInfo;
		return rt == null ? null : rt.sUserName;
	}
	long getInReplyToTweetID() {
		V2CIRTInfo rt = vIRTInfo;
		return rt == null ? 0 : rt.iTweetID;
	}
	long getInReplyToUserID() {
		V2CIRTInfo rt = vIRTInfo;
		return rt == null ? 0 : rt.iUserID;
	}

	 // Contributors
	V2CTweetContributors getContributors() {
		return vTweetContributors;
	}
	String getContributorName() {
		V2CTweetContributors c = vTweetContributors;
		return c == null ? null : c.getUserName();
	}

	 // Filter
	void setFilteredState(int st) {
		iFilteredState = st;
	}
	int getFilteredState() {
		return iFilteredState;
	}
	int getIndexInFile() {
		return iIndexInFile;
	}

	/**
	 * Moves the index back by the number of removed entries, with a floor of 0. Example: index 10
	 * and size 4 give 6, and size 12 gives 0.
	 */
	void logFileTruncated(int size) {
		iIndexInFile = size < iIndexInFile ? iIndexInFile - size : 0;
	}
	/**
	 * Entries inserted ahead of this one push its index forward.
	 */
	void tweetInserted(int count) {
		iIndexInFile += count;
	}

	 //
	 //  Implementation
	 //

	boolean getAllResRef(int[] refs, V2CThreadRes rootRes) {
		// Reports at most one reference: the tweet this one replies to, with refs[0] set to the
		// count 1 and refs[1] to its response index. Locally built items (iRes 0), tweets without
		// a positive reply ID, and replies that getTweetOfID cannot find all give false.
		if (iRes <= 0) return false;
		V2CIRTInfo rt = vIRTInfo;
		if (rt == null) return false;
		long tid = rt.iTweetID;
		if (tid <= 0) return false;
		V2CTweetItem t = ((V2CTwitterThreadRes) rootRes).getTweetOfID(tid, iRes);
		if (t == null) return false;
		refs[0] = 1;
		refs[1] = t.getResIndex();
		return true;
	}

	/**
	 * The inherited reference, avatar and SSSP scans are turned off for tweets by these empty
	 * overrides.
	 */
	void findResRefs() {}
	void findIDRefs(V2CThreadRes rootRes) {}

	void addAvatar() {}
	void checkSSSP() {}

	/**
	 * Gives the user name, a colon and a space, then the item's toString text.
	 */
	String getNotificationMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append(getUserName()).append(": ").append(toString());
		return sb.toString();
	}

	/**
	 * A segment starting with '@' yields the name after it, but only when V2CTwitterUser.checkID
	 * accepts that name.
	 */
	String getUserName(V2CLinkTextSegment s) {
		if (s == null) return null;
		int i = s.getSegmentStartIndex();
		if (i < 0 || clMsg[i] != '@') return null;
		String name = new String(clMsg, i + 1, s.length() - 1);
		return V2CTwitterUser.checkID(name) ? name : null;
	}

	private static final int TCO_SHORTEN_URL_LENGTH = 3;
	/**
	 * Sums, over link segments longer than TCO_SHORTEN_URL_LENGTH, how far each link's length
	 * exceeds the shortened length for its scheme. Links with another scheme add nothing, and a
	 * link shorter than the shortened form lowers the sum.
	 */
	int calcMessageLengthOffsetByTCO() {
		int off = 0;
		V2CTextSegment[] segments = vlTextSegment;
		for (int i = nTextSegment - 1; i >= 0; i--) {
			V2CTextSegment s = segments[i];
			if (s instanceof V2CLinkTextSegment) {
				V2CLinkTextSegment l = (V2CLinkTextSegment) s;
				int len = l.length();
				if (len > TCO_SHORTEN_URL_LENGTH) {
					String url = l.toString();
					if (url.startsWith("http://")) {
						off += len - V2CTwitterBBS.SHORT_URL_LENGTH;
					} else if (url.startsWith("https://")) {
						off += len - V2CTwitterBBS.SHORT_URL_LENGTH_HTTPS;
					}
				}
			}
		}
		return off;
	}

	 // Characters allowed in user names and hash tags
	static final byte[] blTwitterRefChar;
	static {
		// Indexed by ASCII code, a 1 marks a letter, digit or underscore, which are the chars that
		// continue a mention or hashtag. Callers check c < 128 before indexing.
		blTwitterRefChar = new byte[128];
		byte[] ba = blTwitterRefChar;
		for (char c = 'A'; c <= 'Z'; c++) ba[c] = 1;
		for (char c = 'a'; c <= 'z'; c++) ba[c] = 1;
		for (char c = '0'; c <= '9'; c++) ba[c] = 1;
		ba['_'] = 1;
	}

	/**
	 * True only when the segment is '@' followed solely by ASCII letters, digits and underscores.
	 */
	boolean isUserLink(V2CLinkTextSegment s) {
		byte[] ba = blTwitterRefChar;
		char[] ca = clMsg;
		int i = s.getSegmentStartIndex();
		if (i < 0 || ca[i] != '@') return false;
		int end = s.getSegmentEndIndex();
		for (i++; i < end; i++) {
			char c = ca[i];
			if (c < 128) {
				if (ba[c] == 0) return false;
			} else {
				return false;
			}
		}
		return true;
	}

	boolean isHashLink(V2CLinkTextSegment s) {
		char c;
		return (s == null) ? false : (((c = s.charAt(0)) == '#' || c == '\uFF03'));
	}

	boolean isNormalLink(V2CTextSegment s) {
		if (!super.isNormalLink(s)) {
			return false;
		}
		char c = s.charAt(0);
		if (c == '#' || c == '\uFF03') {
			return false;
		}
		byte[] ba = blTwitterRefChar;
		char[] ca = clMsg;
		int i = s.getSegmentStartIndex();
		if (i < 0 || ca[i] != '@') return true;
		int end = s.getSegmentEndIndex();
		for (i++; i < end; i++) {
			c = ca[i];
			if (c < 128) {
				if (ba[c] == 0) return true;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the segments that isNormalLink accepts, skipping the scan when there are no links.
	 */
	int getNNormalLinks() {
		if (nLinks == 0) {
			return 0;
		}

		int normal = 0;
		V2CTextSegment[] segments = vlTextSegment;
		int n = nTextSegment;
		for (int i = 0; i < n; i++) {
			if (isNormalLink(segments[i])) {
				normal++;
			}
		}
		return normal;
	}

	/**
	 * Scans @ segments of type 8 for a name equal, ignoring case, to one of the users with a
	 * mention background, checking users from last to first. In tabs 'M' and 'D' the current user
	 * tu is skipped. It returns null when nothing matches.
	 */
	Color getMentionBG(char tabSrc, V2CTwitterUser tu) {
		V2CTwitterUser[] tua = V2CTwitterUser.getMentionBGUsers();
		int n = tua.length;
		if (n == 0) return null;

		char[] ca = clMsg;
		V2CTextSegment[] segments = vlTextSegment;
		int n_segments = nTextSegment;
		for (int i = 0; i < n_segments; i++) {
			V2CTextSegment s = segments[i];
			if (s.getType() != 8) continue;
			int off = s.getSegmentStartIndex();
			if (off < 0) continue;
			if (ca[off] != '@') continue;
			off++;
			int len = s.getSegmentEndIndex() - off;
			for (int j = n - 1; j >= 0; j--) {
				V2CTwitterUser t = tua[j];
				if (t == tu && (tabSrc == 'M' || tabSrc == 'D')) {
					continue;
				}
				String tun = t.getUserName();
				if (tun == null || tun.length() != len) continue;
				 // Case-insensitive comparison of the mentioned name
				for (int k = len - 1; k >= 0; k--) {
					// Adding 32 to chars up to 'Z' folds ASCII capitals to lower case on both
					// sides before comparing.
					char a = tun.charAt(k);
					if (a <= 'Z') {
						a += 32;
					}
					char b = ca[off + k];
					if (b <= 'Z') {
						b += 32;
					}
					if (a != b) break;
					// The match is complete once position 0 also agrees, and the first matching
					// user wins.
					if (k == 0) return t.getMentionBG();
				}
			}
		}
		return null;
	}

	/**
	 * Gives the text of the i-th hashtag entity, or null when i is past the end, the entry is not
	 * a map, or the text has fewer than 2 chars.
	 */
	private String getHashTag(List l, int i) {
		if (i >= l.size()) return null;
		Object obj = l.get(i);
		if (!(obj instanceof Map)) return null;
		String s = getString((Map) obj, "text");
		return (s != null && s.length() >= 2) ? s : null;
	}

	/**
	 * Classifies c by its 4096-char block (c >>> 12) and then by ranges within that block.
	 * findNormalLinks lets chars accepted here continue a hashtag beyond ASCII.
	 */
	private static boolean isJHC(char c) {
		switch (c >>> 12) {
		case 0x01:
			if (c >= '\u1100' && c <= '\u11FF') return true;
			return false;
		case 0x00:
			if (c >= '\u00C0' && (
					c <= '\u00D6' ||
					(c >= '\u00D8' && c <= '\u00F6') ||
					(c >= '\u00F8' && c <= '\u00FF') ||
					(c >= '\u0400' && c <= '\u0527')
			)) return true;
			return false;
		case 0x02:
		case 0x0E:
			return false;
		case 0x0F:
			if ((c >= '\uF900' && c <= '\uFAFF') ||
				(c >= '\uFF10' && c <= '\uFF19') ||
				(c >= '\uFF21' && c <= '\uFF3A') ||
				(c >= '\uFF41' && c <= '\uFF5A') ||
				(c >= '\uFF66' && c <= '\uFF9F') ||
				(c >= '\uFFA1' && c <= '\uFFDC')) {
				return true;
			}
			return false;
		case 0x03:
			if (c == '\u3005' ||
				(c >= '\u3041' && c <= '\u309A') ||
				(c >= '\u30A1' && c <= '\u30FC') ||
				(c >= '\u3130' && c <= '\u318E') ||
				 '\u3400' <= c) {
				return true;
			}
			return false;
		case 0x04:
			return (c <= '\u4DBF' || '\u4E00' <= c);
		case 0x0A:
			if ((c >= '\uA960' && c <= '\uA97F') ||
				 '\uAC00' <= c) {
				return true;
			}
			return false;
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
		case 0x09:
		case 0x0C:
		case 0x0B:
			return true;
		case 0x0D:
			return (c <= '\uD7AF' || (c >= '\uD7B0' && c <= '\uD7FF'));
		default:
			return false;
		}
	}

	/**
	 * CHARS_JHCSEP lists the chars that may stand before a '#' whose tag goes on into isJHC chars.
	 * CHARS_JHCTERM lists the chars that end such a tag cleanly. Both sets are tested together
	 * with the control whitespace '\t' to '\r' and the range U+2000 to U+200B.
	 */
	private static final String CHARS_JHCSEP = " \u3000\u00a0\ufeff[]\uff3b\uff3d\uff08\uff09{}\uff5b\uff5d\u2018\u2019\u201c\u201d\u300c\u300d\uff62\uff63\u300e\u300f<>\u3010\u3011\u3002\u3001.,\uff01!?\uff1f:\uff1a\u30fc\u2500";
	private static final String CHARS_JHCTERM = " \u3000\u00a0\ufeff[]\uff3b\uff3d()\uff08\uff09{}\uff5b\uff5d\u2018\u2019\u201c\u201d\"'\u300c\u300d\uff62\uff63\u300e\u300f<>\u3010\u3011\u3002\u3001\u3003\u309d\u309e\u30fe\u30fd\uff64.,~\uff01!?\uff1f:\uff1a/\uff0f&\uff06\u2500-\u2606\uff65\u30fb\uff5e";

	private static boolean isJHCSep(char c) {
		return (
			(c >= '\t' && c <= '\r') ||
			(c >= '\u2000' && c <= '\u200B') ||
			CHARS_JHCSEP.indexOf(c) >= 0
		);
	}

	/**
	 * The terminator set also takes in the range U+2160 to U+217F.
	 */
	private static boolean isJHCTerm(char c) {
		return (
			(c >= '\t' && c <= '\r') ||
			(c >= '\u2000' && c <= '\u200B') ||
			(c >= '\u2160' && c <= '\u217F') ||
			CHARS_JHCTERM.indexOf(c) >= 0
		);
	}

	 // Find hash tags and user mentions outside of existing links
	void findNormalLinks(V2CThreadRes rootRes) {

		// The inherited scan runs first, so URL links already exist and the gaps between them are
		// what this method searches.
		super.findNormalLinks(rootRes);

		 // Hash tags
		String tag_curr = null;
		List tags = null;
		int tag_index = -1;

		 // Word links
		byte[] chars = blTwitterRefChar;
		char[] ca = clMsg;
		int n = nMsgLength;
		V2CTextSegment[] segments = vlTextSegment;
		int n_segments = nTextSegment;
		int i0 = 0;

		// m0 runs one past the last segment. Each existing link ends a gap at its start, and the
		// final pass, with s null, scans from the last link's end to the end of the message.
		for (int m0 = 0; m0 <= n_segments; m0++) {

			V2CTextSegment s;
			int mlim;

			if (m0 < n_segments) {
				s = segments[m0];
				if (!(s instanceof V2CLinkTextSegment)) {
					continue;
				}
				mlim = s.getSegmentStartIndex();
			} else {
				s = null;
				mlim = n;
			}

			if (mlim > i0) {
				// brctrl means inside a candidate, and bat means it began with '@'. balpha records
				// a non-digit ASCII char seen before any isJHC char, mjhc is the position of the
				// first isJHC char, bjhc records that such chars were accepted, and cprev is the
				// char before the '#' or '@'.
				boolean brctrl = false;
				boolean bat = false;
				boolean balpha = false;
				int mstrt = 0;
				int mjhc = -1;
				boolean bjhc = false;
				char curr = 0;
				char cprev = 0;

				for (int m = i0; m < mlim; m++) {
					char prev = curr;
					curr = ca[m];
					if (!brctrl) {
						 // Looking for the start of a tag or a mention
						if (curr != '#' && curr != '\uFF03') {
							if (curr != '@') {
								continue;
							}
							// '@' starts a candidate after any char; only the char before it is
							// remembered.
							cprev = prev;
						} else {
							// This runs only while tag_curr holds an expected hashtag text. When
							// that text follows the '#' here, the whole tag is taken and the next
							// expected tag is fetched.
							if (tag_curr != null && m + tag_curr.length() <= mlim) {
								boolean equal = true;
								for (int t = tag_curr.length() - 1; t >= 0; t--) {
									if (ca[m + t + 1] != tag_curr.charAt(t)) {
										equal = false;
										break;
									}
								}
								if (equal) {
									mstrt = m;
									m += tag_curr.length();
									tag_index++;
									tag_curr = getHashTag(tags, tag_index);
									brctrl = true;
									bat = false;
									balpha = true;
									bjhc = false;
									continue;
								}
							}
							 // part of a word
							if (prev != 0 && prev < 128 && chars[prev] != 0) {
								continue;
							}
							cprev = prev;
							mjhc = -1;
						}
						brctrl = true;
						bat = curr == '@';
						balpha = false;
						bjhc = false;
						mstrt = m;
					} else {
						 // Inside a tag or a mention
						if (bat) {
							if (curr < 128 && chars[curr] != 0) {
								continue;
							}
						} else {
							if (curr < 128 && chars[curr] != 0) {
								// A hashtag needs a non-digit ASCII char before any isJHC char, so
								// "#123" on its own is not linked.
								if (!balpha && mjhc < 0 && (curr < '0' || curr > '9')) {
									balpha = true;
								}
								continue;
							}
							// isJHC chars may join a hashtag only when the char before '#' was the
							// start of the gap or a separator; otherwise the candidate is dropped.
							if (isJHC(curr)) {
								if (mjhc < 0) {
									mjhc = m;
								}
								if (bjhc) {
									continue;
								}
								if (cprev != 0 && !isJHCSep(cprev)) {
									brctrl = false;
									continue;
								}
								bjhc = true;
								continue;
							}
						}
						brctrl = false;
						if (bat) {
							if ((curr == '.' || curr == '-') && m + 2 < mlim
									&& V2CMiscUtil.isAlnum(cprev) && V2CMiscUtil.isAlnum(ca[m + 1])) {
								continue;
							}
						} else if (bjhc) {
							if (!isJHCTerm(curr)) {
								if (!balpha || mjhc < 0) {
									continue;
								}
								m = mjhc;
							}
						} else if (!balpha) {
							continue;
						}
						 // A user link is at most 32 characters including '@'
						if (m > mstrt + 1 && (!bat || m <= mstrt + 32)) {
							// The span [mstrt, m) becomes a link only if it parses to a URL longer
							// than 7 chars. It is added under oTSLockObject and counted in nLinks.
							V2CLinkTextSegment s1 = new V2CLinkTextSegment(iRes, ca, mstrt, m);
							if (s1.parseURL()) {
								String url = s1.getURLString();
								if (url != null && url.length() > 7) {
									nLinks++;
									synchronized (oTSLockObject) {
										addTextSegment(s1);
									}
								}
							}
						}
					}
				}
				// After the tail pass there is no following segment, so the scan ends.
				if (s == null) {
					return;
				}
				i0 = s.getSegmentEndIndex();
			}
		}
	}

	 //
	 //  Static
	 //

	static String encodeProfileImageURL(String s) {
		// Returns s as it is when every char is below the blHTTP table's length and marked in it;
		// the first other char sends the whole string to percent-encoding.
		int m = -1;
		if (s == null) return null;
		byte[] bt = blHTTP;
		m = bt.length;
		char c;
		for (int n = s.length() - 1; n >= 0; n--) {
			c = s.charAt(n);
			if (c >= m || bt[c] == 0) {
				return encodeProfileImageURL2(s);
			}
		}
		return s;
	}

	/**
	 * Encodes the UTF-8 bytes: bytes marked in blHTTP are kept, and the others become % followed
	 * by two uppercase hex digits, so byte 0xE3 gives %E3. The method returns null if UTF-8 were
	 * unsupported.
	 */
	private static String encodeProfileImageURL2(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		byte[] bt = blHTTP;
		int m = bt.length;
		int n = bytes.length;
		StringBuffer sb = new StringBuffer(n * 2);
		for (int i = 0; i < n; i++) {
			int j = bytes[i] & 0xFF;
			if (j < m && bt[j] != 0) {
				sb.append((char) j);
			} else {
				sb.append('%');
				sb.append(toHexDigit(j >> 4));
				sb.append(toHexDigit(j & 0x0F));
			}
		}
		return sb.toString();
	}

	private static char toHexDigit(int i) {
		return (i > 9) ? (char) (i - 10 + 'A') : (char) (i + '0');
	}

	 // NG filtering

	boolean findNGWords(V2CNGWordMatrix vnwl, V2CKeywordHighlightSet vkhs, V2CNGTwitterUserSet vntus, V2CNGTwitterClientSet vntcs, V2CTwitterUser tu) {
		// The order is keyword highlight weight, then NG users, which may override that weight,
		// then NG clients on the source, then NG words in the message. The method always returns
		// false.
		int weight = 0;

		 //  Highlight
		weight = checkKeywordHighlightWeight(vkhs.getKeywordHighlightItemArray(), weight);

		 //  NG User
		weight = checkNGUser(vntus, weight, tu);
		if (weight > 0) {
			iNGWeight = (byte) weight;
		}

		 //  NG Client
		String src = sSource;
		if (src != null) {
			findNGWords(vntcs, src);
		}

		 //  NG Words
		findNGWords(vnwl.getNGMessage(), this);
		return false;
	}

	/**
	 * Two modes: items marked by setOldSearchUID match NG entries by screen name, and all others
	 * match by user ID.
	 */
	private int checkNGUser(V2CNGTwitterUserSet vntus, int weight, V2CTwitterUser tu) {

		if (vntus == null) return weight;

		if ((bUserState & MASK_OLDUID) != 0) {
			 // Old search UID: match by user name
			String name = sUserName;
			if (name == null) return weight;

			// Once a weight exists, skipNG decides whether a later entry may override it. Each
			// match updates the weight, display state, applied item and transparency, so the last
			// entry not skipped is the one kept.
			boolean bHiq = (weight > 0);
			boolean bTnt = bTPNG;

			V2CNGTwitterUserItem[] items = vntus.getNGTwitterUserItemArray();
			for (int i = 0; i < items.length; i++) {

				boolean bTn;
				int wt;

				V2CNGTwitterUserItem item = items[i];
				if (item == null || !item.isActive()) continue;
				wt = item.getWeight();
				bTn = item.isTransparent();
				if (bHiq && skipNG(weight, wt, bTnt, bTn)) continue;
				if (V2CMiscUtil.isEqual(item.getRawWord(), name)) {
					// An entry with show-mention set is ignored when this tweet mentions the
					// current user.
					if (item.getShowMention() && tu != null && containsMentionToUser(tu.getUserName())) {
						continue;
					}
					bHiq = true;
					bTnt = bTn;
					weight = wt;
					nDispState = (byte) (wt > 0 ? 0 : 3);
					vNGItem = item;
					iNGWeight = (byte) wt;
					bTPNG = bTn;
					item.setApplied();
				}
			}
			return weight;
		}

		V2CRetweetInfo ri = vRetweetInfo;
		long uid = iUserID;
		long rtuid = ri == null ? 0L : ri.iRetweetUserID;
		boolean bHiq = (weight > 0);
		boolean bTnt = bTPNG;

		V2CNGTwitterUserItem[] items = vntus.getNGTwitterUserItemArray();
		for (int i = 0; i < items.length; i++) {

			boolean bTn;
			int wt;

			V2CNGTwitterUserItem item = items[i];
			if (item == null || !item.isActive()) continue;
			wt = item.getWeight();
			bTn = item.isTransparent();
			if (bHiq && skipNG(weight, wt, bTnt, bTn)) continue;
			long id = item.getID();
			// In ID mode an entry matches the author or, for a retweet, the retweeter.
			if (id != uid && (rtuid <= 0L || id != rtuid)) {
				continue;
			}
			if (item.getShowMention() && tu != null && containsMentionToUser(tu.getUserName())) {
				continue;
			}
			bHiq = true;
			bTnt = bTn;
			weight = wt;
			nDispState = (byte) (wt > 0 ? 0 : 3);
			vNGItem = item;
			iNGWeight = (byte) wt;
			bTPNG = bTn;
			item.setApplied();
		}

		return weight;
	}

	/**
	 * Mention links are held as profile URLs. The name is compared, ignoring case, as a prefix of
	 * the path after the fixed site prefix.
	 */
	boolean containsMentionToUser(String name) {
		if (name == null) return false;
		V2CTextSegment[] segments = vlTextSegment;
		for (int i = 0, n = nTextSegment; i < n; i++) {
			V2CTextSegment s = segments[i];
			if (!(s instanceof V2CLinkTextSegment)) continue;
			String a = ((V2CLinkTextSegment) s).getURLString();
			 // NOTE: Name in the URL does not have '@' prefix.
			if (a.startsWith("http://twitter.com/") && a.regionMatches(true, "http://twitter.com/".length(), name, 0, name.length())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the path name from each link whose whole URL is the profile URL followed by word
	 * chars. It returns null rather than an empty array when there are none.
	 */
	String[] getMentionedUsers() {
		Matcher re = Pattern.compile("http://twitter.com/(\\w+)").matcher("");
		ArrayList l = null;
		V2CTextSegment[] segments = vlTextSegment;
		for (int i = 0, n = nTextSegment; i < n; i++) {
			V2CTextSegment s = segments[i];
			if (!(s instanceof V2CLinkTextSegment)) continue;
			String a = ((V2CLinkTextSegment) s).getURLString();
			if (a == null) continue;
			re.reset(a);
			if (!re.matches()) continue;
			if (l == null) {
				l = new ArrayList();
			}
			l.add(re.group(1));
		}
		return l == null ? null : (String[]) l.toArray(new String[l.size()]);
	}

	 //
	 //  Fields
	 //

	long iTweetID;
	/**
	 * The author's ID; for a retweet this is the original author, and the retweeter is kept in
	 * vRetweetInfo.
	 */
	long iUserID;

	String sUserName;
	/**
	 * Already percent-encoded by encodeProfileImageURL.
	 */
	String sProfileImageURL;
	V2CLink vProfileImageLink;
	/**
	 * The last count passed to getLink(int), compared through V2CLink.changedSince.
	 */
	int nLastProfileImageLinkCheckTime;

	 // Retweet
	V2CRetweetInfo vRetweetInfo;

	 // Source and location
	String sSource;
	String sPlace;

	 // In-reply-to
	V2CIRTInfo vIRTInfo;

	 // Tweet contributors
	V2CTweetContributors vTweetContributors;

	 // Twitter user property
	V2CTwitterUserProperty vTwitterUserProperty;
	/**
	 * The nAddCount seen at the last property lookup; -1 turns lookups off.
	 */
	short nLastUsrPropAddCount;

	 // State
	int iFilteredState;
	/**
	 * Position in the log file, shifted by tweetInserted and logFileTruncated.
	 */
	int iIndexInFile;
	boolean bFavorited;
	/**
	 * Holds the MASK_PROTECTED and MASK_OLDUID bits.
	 */
	byte bUserState;

	/**
	 * Null, so getImage returns null when no image is available.
	 */
	static final V2CImageSet visEmptyProfileImage = null;

	 // Month lookup by first letter, offset from 'D'
	private static int[] ilMonth0 = new int[16];
	static {
		ilMonth0[0x00] = 12;
		ilMonth0[0x02] =  2;
		ilMonth0[0x0A] = 11;
		ilMonth0[0x0B] = 10;
		ilMonth0[0x0F] =  9;
	}
	/**
	 * Fallback parsers for the timeline and search created_at layouts; each use of them locks on
	 * the formatter.
	 */
	private static final SimpleDateFormat vCreatedAtFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy");
	private static final SimpleDateFormat vSearchCreatedAtFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ");
	/**
	 * Set by initDateFormat; true selects the configured formatter over the hand-built layout.
	 */
	private static boolean bCustomDateFormat;
	private static SimpleDateFormat dfConvertedDateFormat;

	static {
		// This block sits after the formatter declarations, so both fallback parsers and the
		// display formatter are ready before any item is built.
		initDateFormat();
		TimeZone tz = V2CBBS.tzWritePreview;
		vCreatedAtFormat.setTimeZone(tz);
		vSearchCreatedAtFormat.setTimeZone(tz);
	}

}
