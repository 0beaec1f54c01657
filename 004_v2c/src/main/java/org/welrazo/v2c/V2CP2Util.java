/*
 * Talks to a remote posting front end, over plain HTTP, on the host held in sRedirectedHost. It
 * fetches HTML pages, scrapes the first form with regexes, fills in that form's fields and POSTs
 * them back. When the returned form is a login form, it signs in first. There are two entry paths:
 * clearing a board's cookie by following two links from a thread page, and posting a reply or a
 * new thread. extractForm and parseTagParameters do the parsing, appendParameter builds the MS932
 * url-encoded body, and p2Login may replace the shared static host from a redirect, which then
 * applies to every later URL built here.
 */
package org.welrazo.v2c;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;

public class V2CP2Util {
    /**
     * Serves as the dialog title, as the starting host, and as the suffix that a redirect host
     * must end with before p2Login adopts it.
     */
    private static final String sDialogTitle = "p2.2ch.net";
    private static String sRedirectedHost = sDialogTitle;

    private static final String sParseFormFailed = "投稿フォームの解析に失敗しました。";

    /**
     * The work runs on a new thread, so the caller returns at once; a null result means success or
     * interruption, so only a non-null text is shown as an error.
     */
    static void clearBBSCookie(final V2CThreadItem threadItem,
			       final String userId, final String password) {

	new Thread(new Runnable() {
		public void run() {
		    String msg = clearBBSCookie0(threadItem, userId, password);
		    if (msg != null) {
			V2CSwingUtil.showMessageLater(msg, sDialogTitle, JOptionPane.ERROR_MESSAGE);
		    }
		}
	    }).start();
    }

    /**
     * Returns null on success, on interruption, or when p2Login fails (it shows its own dialog);
     * otherwise it returns error text for the caller. Flow: thread page, then the info link, then
     * the cookie-delete link, then a check that the link is gone.
     */
    private static String clearBBSCookie0(V2CThreadItem threadItem,
					  String userId, String password) {
					 
	String url = "http://" + sRedirectedHost + "/p2/read.php?url=" +
			V2CJPConverter.urlEncode(threadItem.getFormalURLString(), "MS932") +
			"&btnG=%95%5C%8E%A6";
	V2CHttpUtil.CAndC iPage = V2CHttpUtil.getHTTPFileBG
	    ("スレッドページ取得中…", sDialogTitle,
	     url, "MS932", "text/html", 0);
	// Checking interruption after each blocking fetch makes a cancel end quietly, without an error
	// dialog.
	if (Thread.currentThread().isInterrupted())
	    return null;
	if (iPage == null || iPage.getContents() == null)
	    return "スレッドページ取得に失敗";
	Matcher matcher0 = Pattern.compile("<a href=\"([^\">]+)\"[^>]*>情報</a>",
					   Pattern.CASE_INSENSITIVE).matcher(iPage.getContents());
	// A page without the info link is expected to be the login form (id "login"); after login, the
	// same pattern is searched for again in the page that the login returned.
	if (!matcher0.find()) {
	    String id = null;
	    HashMap attributes = new HashMap();
	    String content = extractForm(iPage.getContents(), attributes);
	    if (content == null)
		return sParseFormFailed + "\n（extractForm）";
	    id = ((String) attributes.get("id"));
	    if (id == null)
		return sParseFormFailed + "\n（no id）";
	    if (!id.equals("login"))
		return sParseFormFailed + "\n（id=" + id + "）";
	    content = p2Login(content, userId, password, url, attributes);
	    if (content == null)
		return null;
	    url = "http://" + sRedirectedHost + "/p2/read.php?url=" +
		    V2CJPConverter.urlEncode(threadItem.getFormalURLString(), "MS932") +
		    "&btnG=%95%5C%8E%A6";
	    matcher0.reset(content);
	    if (!matcher0.find())
		return "スレッドページ解析に失敗";
	}
	// The captured href is relative to /p2/, and HTML-escaped ampersands are turned back into '&'
	// so the query string is sent intact.
	iPage = V2CHttpUtil.getHTTPFileBG
		    ("情報ページ取得中…", sDialogTitle,
		     "http://" + sRedirectedHost + "/p2/" + matcher0.group(1).replaceAll("&amp;", "&"),
		     "MS932", "text/html", 0);
	if (Thread.currentThread().isInterrupted())
	    return null;
	if (iPage == null || iPage.getContents() == null)
	    return "情報ページ取得に失敗";
	Matcher matcher1 = Pattern.compile("<a href=\"([^\">]+)\"[^>]*>掲示板Cookieを削除</a>",
					   Pattern.CASE_INSENSITIVE).matcher(iPage.getContents());
	if (!matcher1.find())
	    return "[掲示板Cookieを削除]リンクが存在しません";
	iPage = V2CHttpUtil.getHTTPFileBG
		    ("掲示板Cookieを削除中…", sDialogTitle,
		     "http://" + sRedirectedHost + "/p2/" + matcher1.group(1).replaceAll("&amp;", "&"),
		     "MS932", "text/html", 0);
	if (Thread.currentThread().isInterrupted())
	    return null;
	if (iPage == null || iPage.getContents() == null)
	    return "掲示板Cookieの削除に失敗";
	// Deletion counts as done only if the page returned no longer contains the delete link.
	matcher1.reset(iPage.getContents());
	if (matcher1.find())
	    return "掲示板Cookieの削除に失敗";
	V2CSwingUtil.showMessageLater(threadItem.getBoardItem().getName() + " 板の掲示板Cookieを削除しました", sDialogTitle, JOptionPane.INFORMATION_MESSAGE);
	return null;
    }

    /**
     * A non-null subject is what marks a new thread to the private postMessage, so null is
     * rejected here; unlike replies, this path gets no login retry.
     */
    static boolean createThread(String subject, V2C2chNameAndMail nameAndMail,
				String message, V2CThreadItem parentPage, V2CBeIDListItem beID,
				V2CProxyItem proxy,
				String userId, String password,
				V2C2chBBS bbs) {

	if (subject == null)
	    return false;
	return postMessage(subject, nameAndMail, message, parentPage,
			   beID, proxy, userId, password, bbs, null);
    }

    /**
     * A reply gets one extra attempt. The first call passes a one-element array that is set to
     * true when the response was a login form; the second call passes null, so it cannot ask for a
     * retry again.
     */
    static boolean postMessage(V2C2chNameAndMail nameAndMail,
				String message, V2CThreadItem parentPage, V2CBeIDListItem beID,
				V2CProxyItem proxy,
				String userId, String password,
				V2C2chBBS bbs) {
	
	final boolean[] login = new boolean[1];
	boolean result = postMessage(null, nameAndMail,
		message, parentPage, beID, proxy, userId, password, bbs, login);
	if (result == true)
	    return true;
	if (login[0] == false)
	    return false;
	return postMessage(null, nameAndMail,
	    message, parentPage, beID, proxy, userId, password, bbs, null);
    }

    /**
     * Returns true when the post went through, including the "false" and "check" statuses, which
     * are shown as warnings. It loops at most 8 times, resending after waits, a Be re-login or a
     * cookie confirmation.
     */
    private static boolean postMessage(String subject,
	    V2C2chNameAndMail nameAndMail, String message, V2CThreadItem parentThread,
	    V2CBeIDListItem beID, V2CProxyItem proxy,
	    String userId, String password,
	    V2C2chBBS bbs, boolean[] login) {

	String charset = parentThread.getBoardItem().getCharsetString();
	boolean newThread = (subject != null);
	// Wave dashes in all user text are adjusted for the board's charset before the text is encoded
	// as MS932.
	if (newThread)
	    subject = V2CJPConverter.replaceWaveDash(subject, charset);
	String nickName = V2CJPConverter.replaceWaveDash
	    (nameAndMail.getPostName(), charset);
	String mailAddress =
	    V2CJPConverter.replaceWaveDash
		(nameAndMail.getPostMail(), charset);
	message = V2CJPConverter.replaceWaveDash(message, charset);
	boolean checkMaruKakiko = nameAndMail.useSessionID();
	V2CBoardItem boardItem = parentThread.getBoardItem();
	URL boardURL = boardItem.getURL();
	if (boardURL == null)
	    return false;
	// Example: host H, board dir D and thread key K give "/p2/post_form.php?host=H&bbs=D&key=K"; a
	// new thread uses "&newthread=1" instead of the key.
	String url = "/p2/post_form.php?host=" + boardURL.getHost() +
			"&bbs=" + boardItem.getBoardDir();
	if (newThread) {
	    url += "&newthread=1";
	} else {
	    url += "&key=" + parentThread.getThreadKey();
	}
	// originUrl serves both as the referer and as the base for resolving the form's action.
	String originUrl = "http://" + sRedirectedHost + url;
	V2CHttpUtil.CAndC iPage =
		V2CHttpUtil.getHTTPFile
		    (originUrl, null, "MS932", "text/html", 0, 0, true);
	if (Thread.currentThread().isInterrupted())
	    return false;
	if (iPage == null || iPage.getContents() == null) {
	    showErrorMessage("投稿フォームを取得できませんでした。");
	    return false;
	}
	String formContent = iPage.getContents();
	HashMap attributes = new HashMap();
	formContent = extractForm(formContent, attributes);
	if (formContent == null) {
	    showErrorMessage(sParseFormFailed + "\n（extractForm）");
	    return false;
	}
	String id = (String) attributes.get("id");
	if (id == null) {
	    showErrorMessage(sParseFormFailed + "\n（no id）");
	    return false;
	}
	// "resform" means the posting form was reached; "login" means the code must sign in and then
	// extract the form again from the page the login returned.
	if (!id.equals("resform")) {
	    if (!id.equals("login")) {
		showErrorMessage(sParseFormFailed + "\n（id=" + id + "）");
		return false;
	    }
	    String content = p2Login(formContent, userId, password, originUrl, attributes);
	    if (content == null)
		return false;
	    // Rebuilt because p2Login may have changed sRedirectedHost after a redirect.
	    originUrl = "http://" + sRedirectedHost + url;
	    formContent = extractForm(content, attributes);
	    if (formContent == null) {
		showErrorMessage(sParseFormFailed + "\n（extractForm）");
		return false;
	    }
	    id = (String) attributes.get("id");
	    if (id == null) {
		showErrorMessage(sParseFormFailed + "\n（no id）");
		return false;
	    }
	    if (!id.equals("resform")) {
		showErrorMessage("ログインできませんでした。");
		return false;
	    }
	}
	// mboloTried allows only one Be re-login. confirmCookie relaxes field-type checks while a
	// confirmation form is parsed, and cookieConfirmed allows only one confirmation.
	boolean mboloTried = false;
	String postContent = null;
	URL originURL = null;
	boolean confirmCookie = false, cookieConfirmed = false;
	// A non-null formContent means a new body must be built from it; null means the previous
	// postContent is resent unchanged, for example after a wait.
	for (int nRetries = 0; nRetries < 8; ++nRetries) {
	    if (formContent != null) {
		String method = (String) attributes.get("method");
		if (method == null || !method.equals("POST")) {
		    showErrorMessage(sParseFormFailed + "\n（method="+ method + "）");
		    return false;
		}
		String action = (String) attributes.get("action");
		if (action == null) {
		    showErrorMessage(sParseFormFailed + "\n（no action）");
		    return false;
		}
		// method and action were read before this loop because parseTagParameters clears the
		// shared attributes map for every tag.
		Matcher matcher = Pattern.compile("<(input|textarea) ([^>]+)>",
						  Pattern.CASE_INSENSITIVE).matcher(formContent);
		StringBuffer sb = new StringBuffer();
		// These flags track, in order: subject, maru_kakiko checkbox, name, mail, message and
		// submit button.
		boolean found0 = false, found1 = false,
			found2 = false, found3 = false,
			found4 = false, found5 = false;
		StringBuffer debugMsg = new StringBuffer();
		while (matcher.find()) {
		    String c0 = matcher.group(2);
		    parseTagParameters(c0, attributes);
		    String type = (String) attributes.get("type");
		    // A tag with no type attribute is used only if it is a textarea.
		    if (type == null) {
			if (!matcher.group(1).equalsIgnoreCase("textarea"))
			    continue;
			type = "textarea";
		    }
		    type = type.toLowerCase();
		    String name = (String) attributes.get("name");
		    if (name == null || name.length() == 0)
			continue;
		    String value = (String) attributes.get("value");
		    // Only a submit button whose label matches the expected action (new thread or reply),
		    // or the accept-all label, is sent; any other labels are gathered in debugMsg for the
		    // error dialog.
		    if (type.equals("submit")) {
			if (value != null &&
			    ((newThread && value.equals("新規スレッド作成")) ||
			     (!newThread && value.equals("書き込む")) ||
			     value.equals("上記全てを承諾して書き込む"))) {
			    found5 = true;
			    appendParameter(name, value, sb);
			    continue;
			}
			debugMsg.append('[');
			debugMsg.append(value);
			debugMsg.append("],");
			continue;
		    }
		    if (name.equals("subject")) {
			// On the normal form only the expected input type counts; on a confirmation form any
			// type is accepted, such as hidden copies of the fields.
			if (!confirmCookie && !type.equals("text"))
			    continue;
			found0 = true;
			// For a reply, the form's own subject value is sent back unchanged.
			if (newThread)
			    value = subject;
			appendParameter(name, value, sb);
			continue;
		    }
		    if (name.equals("maru_kakiko")) {
			if (!confirmCookie && !type.equals("checkbox"))
			    continue;
			found1 = true;
			// The checkbox is sent only when the user enabled it, because an unchecked box is
			// simply left out of a form post.
			if (checkMaruKakiko)
			    appendParameter(name, value, sb);
			continue;
		    }
		    if (name.equals("FROM")) {
			if (!confirmCookie && !type.equals("text"))
			    continue;
			found2 = true;
			appendParameter(name, nickName, sb);
			continue;
		    }
		    if (name.equals("mail")) {
			if (!confirmCookie && !type.equals("text"))
			    continue;
			found3 = true;
			appendParameter(name, mailAddress, sb);
			continue;
		    }
		    if (name.equals("MESSAGE")) {
			if (!confirmCookie && !type.equals("textarea"))
			    continue;
			found4 = true;
			appendParameter(name, message, sb);
			continue;
		    }
		    if (name.equals("time")) {
			// Example: value "1000" is sent as "900"; when the parsed value is not positive, the
			// original string is sent.
			long time = V2CMiscUtil.parseLong(value);
			if (time > 0)
			    value = String.valueOf(time - 100);
			appendParameter(name, value, sb);
			continue;
		    }
		    // Hidden inputs not handled above are copied as they are; other visible fields are
		    // dropped.
		    if (type.equals("hidden")) {
			appendParameter(name, value, sb);
		    }
		}
		// Every required field must be present; subject is required only for a new thread, and the
		// checkbox only when it is enabled.
		if ((newThread && !found0) ||
		    (checkMaruKakiko && !found1) || !found2 || !found3 || !found4 || !found5) {
		    StringBuffer buf = new StringBuffer(sParseFormFailed);
		    buf.append("\n\nHost: ");
		    buf.append(sRedirectedHost);
		    buf.append('\n');
		    buf.append("●: ");
		    buf.append(checkMaruKakiko ? "on" : "off");
		    buf.append(", BE: ");
		    buf.append((beID != null) ? "on" : "off");
		    buf.append("\n\n");
		    if (newThread && !found0)
			buf.append("・スレタイ入力欄が存在しません。\n");
		    if (checkMaruKakiko && !found1)
			buf.append("・●書き込みのチェックボックスが存在しません。\n");
		    if (!found2)
			buf.append("・名前入力欄が存在しません。\n");
		    if (!found3)
			buf.append("・メール入力欄が存在しません。\n");
		    if (!found4)
			buf.append("・本文入力欄が存在しません。\n");
		    if (!found5) {
			buf.append("・投稿ボタンが存在しません。\n");
			// Button labels were seen but none matched, so the tag-stripped form is printed to
			// stdout to help diagnose the failure.
			if (debugMsg.length() > 0) {
			    buf.append("　　ボタン： ");
			    buf.append(debugMsg.substring(0, debugMsg.length() - 1));
			    buf.append('\n');
			    String str = formContent.replaceAll("\n", " ").replaceAll("(?i)<br>", "\n").replaceAll("<[^>]+?>", "").replaceAll(" {2,}", " ");
			    System.out.println("BEGIN ------ 解析に失敗した投稿フォーム ------");
			    System.out.println(str);
			    System.out.println("END -----------------------------------------");
			}
		    }
		    showErrorMessage(buf.toString());
		    return false;
		}
		// Be values are appended without url-encoding, so they must already be safe for a form
		// body.
		if (beID != null) {
		    appendRawParameter("DMDM", beID.sDMDM, sb);
		    appendRawParameter("MDMD", beID.sMDMD, sb);
		}
		// Drops the trailing '&'; the buffer is never empty here, since found5 means at least one
		// parameter was appended.
		postContent = sb.substring(0, sb.length() - 1);
		try {
		    // The action is resolved against originUrl, so a relative action such as "post.php"
		    // goes to the same directory.
		    originURL = new URL(new URL(originUrl), action);
		} catch (MalformedURLException e) {
		    showErrorMessage("投稿URLが構成できませんでした。");
		    return false;
		}
		// Cleared so the next pass resends this body unless a new form is extracted.
		formContent = null;
		confirmCookie = false;
	    }
	    long beforeWriteTime = System.currentTimeMillis();
	    iPage = V2CHttpUtil.postMessage(originURL, originUrl, postContent, "MS932");
	    if (Thread.currentThread().isInterrupted())
		return false;
	    String message1 = null;
	    if (iPage != null && (message1 = iPage.getContents()) != null) {
		// The write time is recorded on the board for a new thread, or on the thread for a reply.
		V2CBoardItem.setWriteTime(newThread ? boardItem : parentThread, beforeWriteTime, iPage);
	    } else {
		String msg = null;
		if (iPage != null)
		    msg = iPage.getErrorMessage();
		if (msg == null)
		    msg = "原因不明";
		V2CSwingUtil.showErrorMessage
		    ("書き込みエラー\n(" + msg + ")");
		return false;
	    }
	    Matcher matcher = V2C2chBBS.pPostStatusTag.matcher(message1);
	    if (matcher.find()) {
		String s = matcher.group(1);
		// These two messages mean posting is blocked for a time. The welcome text uses a fixed 120
		// s; otherwise the seconds come from the second group of the pattern. Zero seconds, or the
		// user cancelling the panel, ends the attempt; otherwise the same body is resent.
		if ((s.equals("error") || s.equals("cookie")) &&
		    (message1.indexOf("<b>ＥＲＲＯＲ：修行が足りません") >= 0 ||
		     message1.indexOf("<b>ようこそ：貴方の忍法帖を作成します。") >= 0)) {
		    int time = 0;
		    if (message1.indexOf("<b>ようこそ：貴方の忍法帖を作成します。") >= 0) {
			time = 120;
		    } else {
			Matcher matcher0 = Pattern.compile("修行が足りません\\([^(=]+=(\\d+)\\)。しばらくたってから投稿してください。\\((\\d+) *sec\\)").matcher(message1);
			if (matcher0.find())
			    time = V2CMiscUtil.parseInt(matcher0.group(2));
		    }
		    if (time <= 0)
			return false;
		    if (!V2CSambaMessagePanel.showNinpoChoMessage(message1, time, parentThread))
			return false;
		    continue;
		}
		if (s.equals("true")) {
		    return true;
		}
		if (s.equals("false")) {
		    V2CBBS.showWriteWarningMessage(message1);
		    return true;
		}
		if (s.equals("error")) {
		    // On a Be user-information error, the code logs in again once and resends; a second
		    // such error is final.
		    if (beID != null &&
			message1.indexOf("Beユーザー情報エラー") >= 0) {
			if (mboloTried == true) {
			    V2CBBS.showWriteErrorMessage(message1);
			    return false;
			}
			mboloTried = true;
			if (V2C2chBBS.retryBeLogin(beID, null) == true)
			    continue;
			V2CBBS.showWriteErrorMessage(message1);
			return false;
		    }
		    // Any other error is resent only if checkSamba24 returns a positive wait and the user
		    // lets the waiting panel finish.
		    int time = V2CBBS.checkSamba24(message1, parentThread, true);
		    if (time <= 0) {
			V2CBBS.showWriteErrorMessage(message1);
			return false;
		    }
		    if (!V2CSambaMessagePanel.showMessage
			    (message1, time, parentThread))
			return false;
		    continue;
		}
		if (s.equals("check")) {
		    V2CBBS.showWriteWarningMessage(message1);
		    return true;
		}
		// After the user accepts, the confirmation form in the response becomes the next form to
		// submit, with the post URL as its base; this is allowed only once per call.
		if (s.equals("cookie")) {
		    if (cookieConfirmed == true)
			return false;
		    if (V2C2chBBS.checkWriteConfirm(message1, charset, parentThread.getDate()) == false)
			return false;
		    formContent = extractForm(message1, attributes);
		    if (formContent == null) {
			showErrorMessage("投稿規約確認フォームの解析に失敗しました。");
			return false;
		    }
		    originUrl = originURL.toString();
		    confirmCookie = true;
		    cookieConfirmed = true;
		    continue;
		}
		// Any other status value is treated as failure.
		return false;
	    }
	    // No status tag was found, so the result is judged from the page text instead.
	    if (message1.indexOf("書きこみました") > 0)
		return true;
	    if (message1.indexOf("ＥＲＲＯＲ") > 0) {
		V2CBBS.showWriteErrorMessage(message1);
		return false;
	    }
	    // The front end's own rate-limit page uses the board's stored wait time rather than the
	    // seconds shown on the page.
	    if (message1.indexOf("<title>p2 - レス書き込み</title>") > 0) {
		Matcher matcher0 =
		    Pattern.compile("p2 samba規制: 連続投稿はできません。（(\\d+)秒）").matcher(message1);
		if (matcher0.find()) {
		    int time = parentThread.getBoardItem().getSamba24Time(true);
		    if (time > 0) {
			if (!V2CSambaMessagePanel.showMessage(message1, time, parentThread))
			    return false;
			continue;
		    }
		}
	    }
	    // A login form in the response means the session has lapsed; the flag tells the public
	    // postMessage to try once more.
	    if (login != null) {
		HashMap map = new HashMap();
		formContent = extractForm(message1, map);
		if (formContent != null) {
		    id = (String) map.get("id");
		    if (id != null && id.equals("login")) {
			login[0] = true;
			return false;
		    }
		}
	    }
	    V2CBBS.showWriteWarningMessage(message1);
	    return false;
	}
	// Reached only after all 8 passes ended in a resend.
	return false;
    }

    /**
     * Puts the attributes of the first form tag into map, replacing its contents, and returns the
     * text between that tag and the first closing tag. Only all-lowercase or all-uppercase closing
     * tags are recognised; null is returned when either tag is missing.
     */
    private static String extractForm(String content, HashMap map) {
	Matcher matcher = Pattern.compile("<form ([^>]+)>", Pattern.CASE_INSENSITIVE).matcher(content);
	if (!matcher.find())
	    return null;
	parseTagParameters(matcher.group(1), map);
	int index0 = matcher.end(), index1 = content.indexOf("</form>", index0);
	if (index1 < 0)
	    index1 = content.indexOf("</FORM>", index0);
	if (index1 < 0)
	    return null;
	return content.substring(index0, index1);
    }

    /**
     * Posts the credentials and returns the response body, following one 302 redirect. Returns
     * null for missing credentials, an unusable form, a bad URL or a failed post, and shows a
     * dialog in each case except the bad URL.
     */
    private static String p2Login(String formContent, String userId, String password, String url, HashMap attributes) {
	if (userId == null || userId.length() == 0 ||
	    password == null || password.length() == 0) {
	    showErrorMessage("ログイン情報が設定されていません。");
	    return null;
	}
	String method = ((String) attributes.get("method"));
	String action = ((String) attributes.get("action"));
	// method and action must be read before this call, because parseLoginForm clears and refills
	// attributes for each input.
	String content = parseLoginForm(formContent, userId, password, attributes);
	if (method == null || !method.equals("POST") ||
	    action == null || content == null) {
	    showErrorMessage("ログインフォームの解析に失敗しました。\n（method=" + method + ", action=" + action + "）");
	    return null;
	}
	URL postURL = null;
	try {
	    postURL = new URL(new URL(url), action);
	} catch (MalformedURLException e) {
	    return null;
	}
	V2CHttpUtil.CAndC iPage = V2CHttpUtil.postMessage(postURL, url, content, "MS932");
	if (iPage != null && (content = iPage.getContents()) != null) {
	    // The host from Location is adopted only if it ends with sDialogTitle, such as "x."
	    // followed by that name; the redirect is still followed if the host is not adopted.
	    if (iPage.getResponseCode() == 302 /*Found*/) {
		String err = iPage.getConnection().getHeaderField("Location");
		if (err != null) {
		    String host = null;
		    try {
			host = new URL(err).getHost();
			if (!host.endsWith(sDialogTitle) /*"p2.2ch.net"*/)
			    host = null;
		    } catch (Exception e) {
		    }
		    if (host != null)
			sRedirectedHost = host;
		    iPage = V2CHttpUtil.getHTTPFile
				(err, postURL.toString(), "MS932", "text/html", 0, 3, true);
		    if (Thread.currentThread().isInterrupted())
			return null;
		    if (iPage == null || (content = iPage.getContents()) == null) {
			String msg = null;
			if (iPage != null)
			    msg = iPage.getErrorMessage();
			if (msg == null)
			    msg = "原因不明";
			showErrorMessage("ログインエラー\n(" + msg + ")");
		    } 
		}
	    }
	} else {
	    String msg = null;
	    if (iPage != null)
		msg = iPage.getErrorMessage();
	    if (msg == null)
		msg = "原因不明";
	    showErrorMessage("ログインエラー\n(" + msg + ")");
	    return null;
	}
	return content;
    }

    /**
     * Builds the login body: hidden and submit values are copied, the id and password are filled
     * in, the cookie checkbox is always sent, and either ignore_cip or check_cip is chosen by
     * setting. Returns null unless both credential fields were found; type values are matched
     * case-sensitively.
     */
    private static String parseLoginForm(String formContent, String userId, String password, HashMap attributes) {
	Matcher matcher = Pattern.compile
	    ("<input ([^>]+)>", Pattern.CASE_INSENSITIVE).matcher(formContent);
	StringBuffer sb = new StringBuffer();
	boolean found0 = false, found1 = false;
	while (matcher.find()) {
	    parseTagParameters(matcher.group(1), attributes);
	    String type = (String) attributes.get("type");
	    if (type == null)
		continue;
	    String name = (String) attributes.get("name");
	    if (name == null || name.length() == 0)
		continue;
	    String value = (String) attributes.get("value");
	    if (type.equals("hidden")) {
		appendParameter(name, value, sb);
		continue;
	    }
	    if (type.equals("text")) {
		if (name.equals("form_login_id")) {
		    found0 = true;
		    appendParameter(name, userId, sb);
		}
		continue;
	    }
	    if (type.equals("password")) {
		if (name.equals("form_login_pass")) {
		    found1 = true;
		    appendParameter(name, password, sb);
		}
		continue;
	    }
	    if (type.equals("checkbox")) {
		if (name.equals("register_cookie") ||
		    name.equals("regist_cookie")) {
		    appendParameter(name, value, sb);
		} else if (name.equals("ignore_cip")) {
		    if (V2C2chBBS.getP2IgnoreCIP())
			appendParameter(name, value, sb);
		} else if (name.equals("check_cip")) {
		    if (!V2C2chBBS.getP2IgnoreCIP())
			appendParameter(name, value, sb);
		}
		continue;
	    }
	    if (type.equals("submit")) {
		appendParameter(name, value, sb);
		continue;
	    }
	}
	if (found0 == false || found1 == false)
	    return null;
	return sb.substring(0, sb.length() - 1);
    }

    /**
     * Writes the value exactly as given, unlike appendParameter, and leaves a trailing '&' for the
     * caller to strip.
     */
    private static void appendRawParameter(String key, String value, StringBuffer sb) {
	sb.append(key);
	sb.append('=');
	sb.append(value);
	sb.append('&');
    }

    /**
     * Encodes the value as MS932; each call leaves a trailing '&', which callers remove with
     * substring.
     */
    private static void appendParameter(String key, String value,
	    			       StringBuffer sb) {
	sb.append(key);
	sb.append('=');
	sb.append(V2CJPConverter.urlEncode(value, "MS932"));
	sb.append('&');
    }

    /**
     * Clears map, then reads name=value pairs. Values can be single-quoted, double-quoted or run
     * up to the next space. Keys are lower-cased, entities in values are replaced, and a later
     * duplicate overwrites an earlier one. Example: `name=FROM value='a b'` gives name→FROM and
     * value→a b.
     */
    private static void parseTagParameters(String c0, HashMap map) {
	map.clear();
	int index = 0, loc = c0.length();
	Pattern pattern = Pattern.compile("\\s*(\\w+)=");
	Matcher matcher = pattern.matcher(c0);
	while (matcher.find(index)) {
	    String key = matcher.group(1), value;
	    index = matcher.end();
	    // A key followed by '=' at the very end has no value, so parsing stops there.
	    if (index >= loc)
		break;
	    if (c0.charAt(index) == '\'') {
		int index0 = c0.indexOf('\'', index + 1);
		// An unclosed quote stops parsing, and the key before it is dropped.
		if (index0 < 0)
		    break;
		value = c0.substring(index + 1, index0);
		index = index0 + 1;
	    } else if (c0.charAt(index) == '\"') {
		int index0 = c0.indexOf('\"', index + 1);
		if (index0 < 0)
		    break;
		value = c0.substring(index + 1, index0);
		index = index0 + 1;
	    } else {
		int index0 = c0.indexOf(' ', index);
		// No space follows, since indexOf returned -1, so this unquoted value takes the rest of
		// the text and ends the loop.
		if (index0 < index) {
		    value = c0.substring(index);
		    index = -1;
		} else {
		    value = c0.substring(index, index0);
		    index = index0 + 1;
		}
	    }
	    key = key.toLowerCase();
	    value = V2CResItem.replaceEscapes(value);
	    map.put(key, value);
	    if (index < 0)
		break;
	}
    }

    /**
     * Every dialog from this code uses sDialogTitle as its title.
     */
    private static void showErrorMessage(String msg) {
	V2CSwingUtil.showErrorMessage(msg, sDialogTitle);
    }

}
