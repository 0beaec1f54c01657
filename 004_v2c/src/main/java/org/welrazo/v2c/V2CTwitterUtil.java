/*
 * Static helpers for the Twitter side of the program: they find open list threads that use the
 * filter stream, refresh list member data, fetch signed API requests as bytes or parsed JSON (with
 * cursor paging), build a profile panel in HTML, collect user IDs from retweets, follow or
 * unfollow users or list members, delete a list, and poll the timers of open Twitter thread
 * panels. Network reads go through getBytes, then getJSON, then getJSONWithCursor, and each layer
 * returns null on failure, so callers must test for null. The one shared state is
 * ltListMemberTime, which getListMembers sets in mode 0 and reads in mode 3.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ScrollPaneConstants;

public class V2CTwitterUtil implements V2CTwitterConstants {
	static boolean isFilterStreamType(V2CThreadItem threadItem) {
		return isFilterStreamType(V2CTwitterBBS.getThreadType(threadItem));
	}

	/**
	 * Exactly three type codes count as filter-stream threads; any other char gives false.
	 */
	static boolean isFilterStreamType(char threadType) {
		return threadType == 'L'
				|| threadType == 'K'
				|| threadType == 'U';
	}

	/**
	 * Scans every open thread panel and keeps those that are list threads whose user has the
	 * filter stream enabled. The list ID comes from thread config key 'K', and IDs of zero or
	 * below are dropped. The set merges duplicates when two panels show the same list.
	 */
	static HashSet<Long> getFilterStreamListIDs() {
		HashSet<Long> hs = new HashSet<Long>();
		V2CThreadPanel[] tps = V2CThreadPanel.getOpenThreadPanels();
		for(int i = tps.length - 1; i >= 0; i--) {
			V2CThreadItem ti = tps[i].getThreadItem();
			if(!V2CTwitterBBS.isListThread(ti, true))
				continue;
			V2CTwitterUser tu = V2CTwitterBBS.getUser(ti);
			if(!V2CTwitterBBS.getUseFilterStream(ti, tu))
				continue;
			long lid = V2CTwitterBBS.getThreadConfLong(ti
				, 'K');
			if(lid > 0)
				hs.add(new Long(lid));
		}
		return(hs);
	}

	/**
	 * Time of the last mode-0 call. It stays zero until mode 0 runs, so a mode-3 call before then
	 * reloads nothing, because a date must be both above zero and at most zero.
	 */
	private static long ltListMemberTime;

	// mode: 0 = init, 1 = lists without member file, 2 = auto reload, 3 = reload
	static boolean getListMembers(int mode) {
		// An unknown mode returns false and does nothing.
		if(mode < 0
			|| mode > 3)
			return(false);
		HashSet<Long> idSet = null;
		// Counts lists skipped in mode 2 because their member file is still fresh; the method
		// returns true only when that count is above zero.
		int ttlAutoReload = 0;
		if(mode == 0)
			idSet = getFilterStreamListIDs();
		long expiryTime = 0;
		// In mode 2 the cutoff is 900000 ms (15 minutes) before now: with now = 1,000,000 the
		// cutoff is 100,000, and files dated later count as fresh.
		if(mode == 0)
			ltListMemberTime = System.currentTimeMillis();
		else if(mode == 2)
			expiryTime = System.currentTimeMillis()
				- 900000L;
		else if(mode == 3)
			expiryTime = ltListMemberTime;
		V2CTwitterUser[] users = V2CTwitterUser.getUsers();
		for(int j = 0; j < users.length; j++) {
			V2CTwitterUser tu = users[j];
			ArrayList ls = tu.getLists(true);
			for(int m = 0, am = ls.size(); m < am; m++) {
				V2CTwitterListItem li = (V2CTwitterListItem)ls.get(m);
				long lid = li.getID();
				if(mode == 0) {
					// Removing the ID from the set means a list that appears under two users is
					// fetched only once.
					if(!idSet.remove(new Long(lid)))
						continue;
				} else {
					long memFileDate = li.getMemberFileDate();
					// Mode 1 fetches only lists whose member file date is negative. Modes 2 and 3
					// fetch only lists whose date is positive and not later than expiryTime.
					if(mode == 1) {
						if(memFileDate >= 0)
							continue;
					} else if(mode == 2) {
						if(memFileDate <= 0)
							continue;
						else if(memFileDate > expiryTime) {
							ttlAutoReload++;
							continue;
						}
					} else {
						if(memFileDate <= 0
							|| memFileDate > expiryTime)
							continue;
					}
				}
				V2CTwitterBBS.getListMembers(li, tu);
			}
		}
		return(ttlAutoReload > 0);
	}

	/**
	 * The OAuth header is signed over the base URL plus params, and the query string is appended
	 * afterwards. Returns null when the request fails or yields no content.
	 */
	static byte[] getBytes(String urlStr, V2CTwitterUser tu
			, boolean isMyInfo, HashMap params) {
		HashMap headers = new HashMap();
		headers.put("Authorization"
			, V2CHttpUtil.createOAuthHeader(tu, false
				, urlStr, params));
		String query = V2CHttpUtil.constructQuery(params);
		String reqURL = urlStr;
		if(query != null)
			reqURL += '?' + query;
		V2CHttpUtil.CAndC cac = V2CHttpUtil.getRawHTTPFile(reqURL, 1, headers);
		if(cac == null) {
			System.out.println("cac==null");
			return(null);
		}
		// Connection info is recorded with the base URL, without the query, even when the content
		// turns out to be null.
		tu.setConnectionInfo(cac.getConnection(), urlStr);
		byte[] bl = cac.getRawContents();
		if(bl == null)
			System.out.println("bl==null: " + tu + " " + reqURL);
		return(bl);
	}

	/**
	 * Returns {parsed root, raw bytes}. Returns null if the fetch failed, if parsing threw (the
	 * stack trace is printed) or if parsing gave null.
	 */
	static Object[] getJSON(String urlStr, V2CTwitterUser tu
			, boolean isMyInfo, HashMap params) {
		byte[] bl = getBytes(urlStr, tu, isMyInfo, params);
		if(bl == null)
			return(null);
		Object root = null;
		try {
			root = V2CJSONUtil.parse(bl);
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(root == null)
			return(null);
		return(new Object[] { root, bl });
	}

	/**
	 * Pages through a cursor endpoint, starting at cursor -1 and following next_cursor until it is
	 * zero or below; for example, next_cursor 123 and then 0 gives two pages. A failed page or a
	 * root that is not a map discards all pages and returns null. The caller's params map gets a
	 * "cursor" key written into it.
	 */
	static ArrayList getJSONWithCursor(String urlStr, V2CTwitterUser tu
			, boolean isMyInfo, HashMap params) {
		if(params == null)
			params = new HashMap();
		ArrayList v = new ArrayList();
		long cursorID = -1L;
		for(;;) {
			params.put("cursor", String.valueOf(cursorID));
			Object[] oba = getJSON(urlStr, tu, isMyInfo, params);
			if(oba == null) {
				return(null);
			}
			Object root = oba[0];
			if(!(root instanceof Map)) {
				return(null);
			}
			Map m = (Map)root;
			v.add(m);
			cursorID = V2CTwitterThreadRes.getLongFromMap(m
				, "next_cursor");
			if(cursorID <= 0)
				break;
		}
		return(v);
	}

	static Matcher getUserURLMatcher(String s) {
		return(Pattern
			.compile("https?://(?:jp\\.)?twitter\\.com/" + "(?:(?:#|%23)(?:!|%21)/)?(\\w+)/?")
				.matcher(s));
	}

	/**
	 * Returns null unless root is a map. Each table row is opened by appendLabel and closed by
	 * endTableRow or appendEntry; the pairs must stay balanced.
	 */
	static JComponent createProfileHTML(Object root) {
		if(!(root instanceof Map))
			return(null);
		Map m = (Map)root;
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<body").append(">\n");
		sb.append("<table cellpadding=\"4\">");
		// The screen name is escaped once and reused both as a cell value and inside the count
		// link URLs below.
		String sn = escapeHTML(
			V2CTwitterThreadRes.getStringFromMap(m, "screen_name"));
		appendEntry("ユーザ名", sn, sb, false);
		appendSimpleEntry("名前", "name", m, sb, false);
		appendSimpleEntry("現在地", "location", m, sb, false);
		appendLink("Web"
			, V2CTwitterThreadRes.getStringFromMap(m, "url")
			, sb);
		appendSimpleEntry("自己紹介", "description", m, sb, false);
		int frnlst = (int)V2CTwitterThreadRes.getLongFromMap(m
			, "friends_count");
		appendLabel("フォローしている", sb, false);
		sb.append("<a href=\"http://twitter.com/")
			.append(sn).append("/following\">")
			.append(frnlst).append("</a>");
		endTableRow(sb);
		int flwlst = (int)V2CTwitterThreadRes.getLongFromMap(m
			, "followers_count");
		appendLabel("フォローされている", sb, false);
		sb.append("<a href=\"http://twitter.com/")
			.append(sn).append("/followers\">")
			.append(flwlst).append("</a>");
		endTableRow(sb);
		int lsted = (int)V2CTwitterThreadRes.getLongFromMap(m
			, "listed_count");
		appendLabel("リスト", sb, false);
		sb.append("<a href=\"http://twitter.com/")
			.append(sn).append("/lists/memberships\">")
			.append(lsted).append("</a>");
		endTableRow(sb);
		int tw = (int)V2CTwitterThreadRes.getLongFromMap(m
			, "statuses_count");
		appendLabel("ツイート", sb, false);
 		sb.append("<a href=\"http://twitter.com/")
			.append(sn).append("\">")
			.append(tw).append("</a>");
		endTableRow(sb);
		appendLongEntry("お気に入り", "favourites_count", m, sb);
		appendLongEntry("ID", "id", m, sb);
		appendLabel("アカウント作成", sb, true);
		// The English Twitter date is reformatted with the Japanese locale. If parsing fails, the
		// cell is left empty instead of showing the raw text.
		String s = V2CTwitterThreadRes.getStringFromMap(m, "created_at");
		if(s != null) {
			boolean bOK = false;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE MMM dd HH:mm:ss ZZZZZ yyyy"
					, Locale.ENGLISH);
				Date d = sdf.parse(s);
				sdf = new SimpleDateFormat(
					"yyyy/MM/dd(E) HH:mm:ss", Locale.JAPANESE);
				s = sdf.format(d);
				bOK = true;
			} catch(ParseException pe) {
			}
			if(bOK)
				sb.append("<small>").append(s).append("</small>");
		}
		endTableRow(sb);
		appendSimpleEntry("言語", "lang", m, sb, true);
		appendSimpleEntry("タイムゾーン", "time_zone", m, sb, true);
		appendLabel("その他", sb, false);
		boolean bProtected = V2CTwitterThreadRes.getBooleanFromMap(m
			, "protected");
		boolean bVerified = V2CTwitterThreadRes.getBooleanFromMap(m
			, "verified");
		if(bProtected)
			sb.append("非公開 ");
		if(bVerified)
			sb.append("認証済み");
		endTableRow(sb);
		sb.append("</table>\n").append("</body></html>");
		V2CHTMLPane htmlPane = new V2CHTMLPane(sb.toString());
		htmlPane.listenToHyperlinkEvent(true);
		htmlPane.setAntiAliasing(true);
		JScrollPane scrollPane = new JScrollPane(htmlPane);
		scrollPane.setHorizontalScrollBarPolicy(
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		Insets insets = scrollPane.getInsets();
		Dimension mainDim = V2CMain.v2cMain.getSize();
		// The caps are 70% of the main window's width (at least 500) and 80% of its height (at
		// least 400). A 600x400 main window gives caps of 500x400.
		int maxWidth = Math.max(
			(int)((double)mainDim.width * 0.7), 500);
		int maxHeight = Math.max(
			(int)((double)mainDim.height * 0.8), 400);
		Dimension paneDim = htmlPane.getPreferredSize();
		// Width is the HTML's preferred width plus the scroll pane insets plus a 20-pixel margin.
		int paneWidth = paneDim.width + insets.left
			+ insets.right + 20;
		// When the width is clamped, the HTML rewraps and grows taller, so packing it in a hidden
		// window at the capped width yields the real wrapped height.
		if(paneWidth > maxWidth) {
			// lay out in a temporary window to get the wrapped height
			JWindow tmpWin = new JWindow(V2CMain.v2cMain);
			Container c = tmpWin.getContentPane();
			c.add(scrollPane, BorderLayout.CENTER);
			paneWidth = maxWidth;
			paneDim.width = maxWidth;
			scrollPane.setPreferredSize(new Dimension(paneWidth
				, maxHeight - insets.top - insets.bottom));
			tmpWin.pack();
			paneDim = htmlPane.getPreferredScrollableViewportSize();
			// The scroll pane is removed from the temporary window so that the caller can place it
			// elsewhere.
			c.remove(scrollPane);
		}
		// Height is clamped to maxHeight; the vertical scroll bar handles the overflow.
		int paneHeight = Math.min(paneDim.height
			+ insets.top + insets.bottom, maxHeight);
		scrollPane.setPreferredSize(new Dimension(paneWidth
			, paneHeight));
		return(scrollPane);
	}

	/**
	 * A null URL omits the row entirely. The escaped URL serves as both the href and the visible
	 * text.
	 */
	private static void appendLink(String label, String url
			, StringBuffer sb) {
		if(url == null)
			return;
		url = escapeHTML(url);
		String s = (url != null) ? new StringBuffer().append("<a href=\"")
				.append(url).append("\">").append(url)
				.append("</a>").toString() : null;
		appendEntry(label, s, sb, false);
	}

	/**
	 * The value is always numeric text, so it is not escaped; label and value are shown small.
	 */
	private static void appendLongEntry(String label, String entry
			, Map m, StringBuffer sb) {
		appendEntry(label
			, String.valueOf(V2CTwitterThreadRes.getLongFromMap(m
				, entry)), sb, true);
	}

	/**
	 * The value is escaped. A missing field still produces the row, with an empty value cell.
	 */
	private static void appendSimpleEntry(String label, String entry
			, Map m, StringBuffer sb, boolean bIsLabelSmall) {
		appendEntry(label
			, escapeHTML(V2CTwitterThreadRes.getStringFromMap(m
				, entry)), sb, bIsLabelSmall);
	}

	/**
	 * Replaces the five HTML-sensitive characters with entities, so a<b becomes a&lt;b. Null gives
	 * null.
	 */
	private static String escapeHTML(String s) {
		if(s == null)
			return(null);
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return(sb.toString());
	}

	/**
	 * Writes the label cell, then the value (skipped if null) and closes the row. bIsLabelSmall
	 * wraps both label and value in small tags.
	 */
	private static void appendEntry(String label, String value
			, StringBuffer sb, boolean bIsLabelSmall) {
		appendLabel(label, sb, bIsLabelSmall);
		if(value != null) {
			if(bIsLabelSmall)
				sb.append("<small>");
			sb.append(value);
			if(bIsLabelSmall)
				sb.append("</small>");
		}
		sb.append("</td>").append("</tr>\n");
	}

	/**
	 * Opens a row and leaves the value cell open; the caller must close it with endTableRow or
	 * appendEntry.
	 */
	private static void appendLabel(String label, StringBuffer sb
			, boolean bIsLabelSmall) {
		sb.append("<tr>")
			.append("<td nowrap align=\"right\"><b>")
			;
		if(label != null) {
			if(bIsLabelSmall)
				sb.append("<small>");
			sb.append(label);
			if(bIsLabelSmall)
				sb.append("</small>");
		}
		sb.append("</b></td>").append("<td>");
	}

	private static void endTableRow(StringBuffer sb) {
		sb.append("</td>").append("</tr>\n");
	}

	/**
	 * Builds a deduplicated, sorted array from the first rtTweetNums entries of tweetNums, so
	 * rtTweetNums must not exceed its length. Tweets that are missing, lack a correct UID or give
	 * no RT instance are skipped. The sort uses the natural order of V2CTwitterUserID.
	 */
	static V2CTwitterUserID[] createUIDArray(
			V2CTwitterThreadRes twRes
			, int[] tweetNums, int rtTweetNums) {
		HashMap<Long, V2CTwitterUserID> tm
			= new HashMap<Long, V2CTwitterUserID>();
		// Because the loop runs backward, the kept entry for an ID is the one at the highest
		// index, unless an earlier tweet supplies a name it lacks.
		for(int i = rtTweetNums - 1; i >= 0; i--) {
			V2CTweetItem ti = twRes.getTweetItem(tweetNums[i]);
			if(ti == null || !ti.hasCorrectUID())
				continue;
			V2CTwitterUserID uid
				= V2CTwitterUserID.createInstanceRT(ti);
			if(uid == null)
				continue;
			V2CTwitterUserID uidOld
				= tm.get(uid.getID());
			if((uidOld == null)
				|| (!uidOld.hasName() && uid.hasName()))
				// ユーザーID/ユーザー名が異なる場合は
				// 最後のものを残す
				tm.put(uid.getID(), uid);
		}
		V2CTwitterUserID[] ret
			= new V2CTwitterUserID[tm.size()];
		ret = (V2CTwitterUserID[])tm.values().toArray(ret);
		Arrays.sort(ret);
		return(ret);
	}

	/**
	 * Returns the matching item from the user's own lists rather than li1, which was built from
	 * the thread. Returns null when the thread is not a list thread, no user can be found, no item
	 * can be built or nothing matches.
	 */
	static V2CTwitterListItem getListItemOf(V2CThreadItem ti
			, V2CTwitterUser tu) {
		// List スレッドかどうかをチェック
		if(!V2CTwitterBBS.isListThread(ti, false))
			return(null);
		// List スレッドの場合は関連するユーザを取得
		if(tu == null) {
			tu = V2CTwitterBBS.getUser(ti);
			if(tu == null)
				return(null);
		}
		ArrayList ls = tu.getLists(false);
		V2CTwitterListItem li1 = V2CTwitterListItem.createItem(ti);
		if(li1 != null) {
			for(int i = ls.size() - 1; i >= 0; i--) {
				V2CTwitterListItem li2
					= (V2CTwitterListItem)ls.get(i);
				if(li2.isSameAs(li1))
					return(li2);
			}
		}
		return(null);
	}

	/**
	 * Asks for a target (home timeline or one of the user's lists), confirms, then sends one
	 * request per user for home or batches of up to 100 for a list. Returns false on any cancel or
	 * stopping error.
	 */
	static boolean followUsers(V2CTwitterUserID[] uids
			, boolean bToFollow, V2CThreadItem ti) {
		if(ti == null)
			return(false);
		V2CTwitterUser tu = V2CTwitterUser.getSingleUser(
			V2CTwitterBBS.getUser(ti));
		if(tu == null || !tu.isOK())
			return(false);
		String actS = bToFollow ? "フォロー" : "アンフォロー";
		String actN = bToFollow ? "追加" : "削除";
		V2CTwitterListItem li = null;
		String sHome = "Home TimeLine";
		Object selectedItem = null;
		ArrayList ls = tu.getLists(false);
		if(ls != null && ls.size() > 0) {
			// The home string goes at index 0 and is the default selection; lists follow it.
			// Without lists the dialog is skipped and the home timeline is used.
			ls.add(0, sHome);
			selectedItem = sHome;
			char thrType = V2CTwitterBBS.getThreadType(ti);
			// When unfollowing from a list thread, that thread's list is preselected. The loop
			// stops at i > 0 because index 0 holds the home string, not a list item.
			if(!bToFollow && thrType == 'L') {
				V2CProperty prop = ti.getProperty();
				if(prop != null) {
					V2CTwitterListItem li0
						= V2CTwitterListItem
							.createItem(prop.getPackedValue(
								"Thread.TwitterConf:"));
					if(li0 != null) {
						for(int i = ls.size() - 1; i > 0; i--) {
							V2CTwitterListItem li2
								= (V2CTwitterListItem)ls.get(i);
							if(li0.isSameAs(li2)) {
								selectedItem = ls.get(i);
								break;
							}
						}
					}
				}
			}
			Object selected = V2CSwingUtil.showComboBoxDialog(
				ls.toArray(), selectedItem
				, "対象を選択してください。"
				, new StringBuffer().append("Twitter ")
					.append(actS).toString());
			if(selected == null)
				return(false);
			// Compared by identity with the sHome instance placed in the array. For a list, sHome
			// then holds the list name for the confirm message.
			if(selected != sHome) {
				li = (V2CTwitterListItem)selected;
				sHome = li.sListName;
			}
		}
		boolean bToHome = (li == null);
		int max = uids.length;
		if(max == 0) {
			V2CSwingUtil.showErrorMessage(
				"操作対象のユーザが存在しません。");
			return(false);
		}
		String uName = (max > 1)
			? new StringBuffer().append(max).append("人のユーザ")
				.toString() : uids[0].getUserName();
		if(!V2CSwingUtil.showOKCancelQuestionDialog(
				uName + " を "
				+ (bToHome ? "" : (sHome + " で"))
				+ actS + "しますか？"
				, new StringBuffer().append("Twitter ")
					.append(actS).toString()))
			return(false);
		String method = bToFollow ? "create" : "destroy";
		// Home uses friendships/create or destroy for a single user; a list uses
		// lists/members/create_all or destroy_all with comma-joined IDs.
		String path = bToHome
			? "friendships/" + method
				: "lists/members/" + method + "_all";
		String api = V2CTwitterBBS.getAPIPrefix() + path + ".json";
		for(int i = 0; i < max; i++) {
			HashMap params = new HashMap();
			if(!bToHome)
				params.put("list_id", String.valueOf(li.nListID));
			long uid;
			String uidStr;
			if(bToHome) {
				uid = uids[i].getID().longValue();
				uidStr = String.valueOf(uid);
				// In home mode uName becomes each user's name for progress and error text; in list
				// mode it keeps the summary built above.
				uName = uids[i].getUserName();
			} else {
				// up to 100 users per request
				uid = 0;
				StringBuffer sb = new StringBuffer();
				int nUID = 0;
				// This inner loop advances the outer i. On the 100th ID it breaks with i at that
				// last ID, and the outer i++ starts the next batch. For 250 users the batches are
				// 100, 100 and 50. The final substring drops the trailing comma.
				for(; i < max; i++) {
					sb.append(uids[i].getID().toString()).append(',');
					if(++nUID >= 100)
						break;
				}
				uidStr = sb.substring(0, sb.length() - 1);
			}
			params.put("user_id", V2CHttpUtil
				.oauthURLEncode(uidStr));
			V2CTwitterBBS.APIAction act = new V2CTwitterBBS.APIAction(
				16
				, tu, api, uName + " を" + actN + "中…"
				, "Twitter " + actS, params, false);
			if(!act.start())
				return(false);
			V2CHttpUtil.CAndC cac = (V2CHttpUtil.CAndC)act.getResult();
			Object root = null;
			String errorStr = null;
			boolean bShowError = true;
			// The error text comes from the JSON "error" field if present. Otherwise a 403 while
			// following is reported as "already added", with no error heading; otherwise the
			// connection's error message is used.
			if(cac == null || (root = cac.getContents()) == null) {
				if(cac != null) {
					Object root2 = cac.getErrorJSONObject();
					if(root2 instanceof Map)
						errorStr = V2CTwitterThreadRes
							.getStringFromMap(root2, "error");
					if(errorStr == null) {
						int rc = cac.getResponseCode();
						if(bToFollow && rc == 403) {
							errorStr = new StringBuffer()
								.append(uName)
								.append(" は既に追加されています。")
								.toString();
							bShowError = false;
						} else
							errorStr = cac.getErrorMessage();
					}
				}
				if(errorStr == null)
					errorStr = "unknown reason";
				if(bShowError)
					errorStr = new StringBuffer()
						.append(actS).append(" エラー")
						.append("\n").append('(')
						.append(errorStr).append(')')
						.toString();
				int ikioi = 0;
				// If users remain after this request, the user may continue or cancel; a cancel,
				// or an error on the last request, returns false. In list mode i already points at
				// the batch's last ID.
				if(i + 1 < max) {
					boolean bRet = V2CSwingUtil
						.showOKCancelWarningDialog(
							new StringBuffer()
								.append(errorStr)
								.append("\n\n処理を続行しますか？")
								.toString());
					if(!bRet)
						ikioi = 1;
				} else {
					ikioi = 1;
					V2CSwingUtil.showErrorMessage(errorStr);
				}
				if(ikioi == 1)
					return(false);
			} else {
				// Only home mode updates the user's cached ID set in slot 0; list membership
				// changes are not mirrored locally.
				if(bToHome) {
					if(bToFollow)
						tu.addToIDs(uid, 0);
					else
						tu.removeFromIDs(uid, 0);
				}
			}
		}
		return(true);
	}

	/**
	 * Sends lists/destroy for the list's ID. Any failure shows an error and returns false. On
	 * success the response must parse to a JSON map, after which a second APIAction with code 4
	 * runs for the same user, and its failure also returns false.
	 */
	static boolean deleteList(V2CTwitterListItem li, V2CTwitterUser tu) {
		if(li == null || tu == null || !tu.isOK())
			return(false);
		HashMap params = new HashMap();
		params.put("list_id", String.valueOf(li.getID()));
		String api = V2CTwitterBBS.getAPIPrefix()
			+ "lists/destroy.json";
		V2CTwitterBBS.APIAction act = new V2CTwitterBBS.APIAction(
			16
			, tu, api
			, "リスト削除中…", "Twitter リスト削除"
			, params, false);
		if(!act.start())
			return(false);
		V2CHttpUtil.CAndC cac = (V2CHttpUtil.CAndC)act.getResult();
		Object root = null;
		String errorStr = null;
		if(cac == null || (root = cac.getContents()) == null) {
			if(cac != null) {
				Object root2 = cac.getErrorJSONObject();
				if(root2 instanceof Map) {
					errorStr = V2CTwitterThreadRes
						.getStringFromMap(root2, "error");
				}
				if(errorStr == null)
					errorStr = cac.getErrorMessage();
			}
			if(errorStr == null)
				errorStr = "unknown reason";
			errorStr = "リスト削除エラー\n(" + errorStr + ")";
			V2CSwingUtil.showErrorMessage(errorStr);
			return(false);
		} else {
			Object jobj = null;
			try {
				// A parse failure leaves jobj null, which the check below reports as unparsable.
				jobj = V2CJSONUtil.parse((String)root);
			} catch(IllegalArgumentException iae) {
			}
			if(!(jobj instanceof Map)) {
				V2CSwingUtil.showErrorMessage(
					"結果を解析できませんでした。"
					, "Twitterリスト削除エラー");
				return(false);
			}
			act = new V2CTwitterBBS.APIAction(
				4
				, tu, false);
			if(!act.start())
				return(false);
		}
		return(true);
	}

	/**
	 * Does nothing when offline; otherwise each open panel showing a Twitter thread checks its own
	 * timer.
	 */
	static void checkTwitterTimers() {
		if(!V2CMain.isOnlineMode())
			return;
		V2CThreadPanel[] tps = V2CThreadPanel.getOpenThreadPanels();
		for(int i = tps.length - 1; i >= 0; i--) {
			V2CThreadPanel tp = tps[i];
			V2CThreadItem ti = tp.getThreadItem();
			if(!ti.isTwitter())
				continue;
			tp.checkTwitterTimer();
		}
	}
}
