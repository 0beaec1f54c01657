/*
 * Turns board and thread URLs on the jbbs hosts into board keys, thread items, fetch URLs and post
 * requests, and posts messages or new threads. Every board URL is stored in the .com form via
 * normalizeURL. Referers and the formal thread URL are turned back into the .net form via
 * unnormalizeURL, and fetch URLs are built on the .net host directly. A post or new thread goes
 * through getBBSKeyTime for the BBS/KEY/DIR/TIME fields, then createPostMessage, then tryPost,
 * which retries only after a wait-time error. A static minimum post interval and per-board wait
 * times are kept in properties and caches.
 */
package org.welrazo.v2c;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//---------------------------------------------------------------
//
// したらば掲示板BBS
//
//---------------------------------------------------------------

public class V2CJBBSShitarabaBBS extends V2CBBS{

	// WritePanel.DefaultMinInterval:実際の板の設定
	private static final String sDefaultMinPostIntervalKey = "WritePanel.DefaultMinInterval:";

	/**
	 * Static, so shared by every instance. 0 means not yet loaded: getDefaultMinPostInterval then
	 * reads the property, with 30 as the default.
	 */
	private static int nDefaultMinPostInterval;			//実際の板の設定(Key付けなし)

	// /key/dir/
	static Pattern pBBS = Pattern.compile("/([^/]+)/([^/]+)/$");
	

	// したらば板URL
	static Pattern pJBBSShitarabaBoard = Pattern.compile("http://jbbs\\.(?:shitaraba|livedoor)\\.(?:net|com|jp)/[\\w.-]+/\\d+/");
	/**
	 * Used with matches(), so the whole host string must be one of the listed names, with no port
	 * or path.
	 */
	static Pattern pJBBSShitarabaHost = Pattern.compile("jbbs\\.(?:shitaraba|livedoor)\\.(?:net|com|jp)");

	static final String sCurrentHost = "jbbs.shitaraba.net";

	// ホスト名
	static final String sShitarabaURL = "http://jbbs.shitaraba.com/";
	static final String sShitarabaNetURL = "http://jbbs.shitaraba.net/";
	static final String sLivedoorJpURL = "http://jbbs.livedoor.jp/";
	static final String sLivedoorComURL = "http://jbbs.livedoor.com/";

	static final String sCurrentURL = sShitarabaNetURL;

	/**
	 * Groups are directory, board number and thread key. The trailing (?:/|$) lets lookingAt stop
	 * before a res suffix, so for ".../read.cgi/game/123/456/5-10" the part "5-10" is left after
	 * m.end().
	 */
	static Pattern pJBBSOfficialURL = Pattern.compile("http://jbbs\\.(?:shitaraba|livedoor)\\.(?:net|com|jp)/bbs/read\\.cgi/(\\w+)/(\\d+)/(\\d+)(?:/|$)");
	/**
	 * Storage page URL. Its groups are in the same order as the read.cgi pattern, so checkURLExact
	 * reads both the same way.
	 */
	static Pattern pJBBSKakoURL = Pattern.compile("http://jbbs\\.(?:shitaraba|livedoor)\\.(?:net|com|jp)/(\\w+)/(\\d+)/storage/(\\d+)\\.html");

	/**
	 * A null host gives false instead of throwing.
	 */
	static boolean isShitarabaHost(String host){
		if(host != null){
			Matcher m = pJBBSShitarabaHost.matcher(host);
			return m.matches();
		}
		return false;
	}

	static String normalizeURL(String urlstr){
		if(!urlstr.regionMatches(7, "jbbs.", 0, 5)) return urlstr;
		if(urlstr.startsWith(sLivedoorJpURL)){
			return sShitarabaURL + urlstr.substring(sLivedoorJpURL.length());
		}else if(urlstr.startsWith(sLivedoorComURL)){
			return sShitarabaURL + urlstr.substring(sLivedoorComURL.length());
		}else if(urlstr.startsWith(sShitarabaNetURL)){
			return sShitarabaURL + urlstr.substring(sShitarabaNetURL.length());
		}
		return urlstr;
	}

	/**
	 * Inverse of normalizeURL, but toward the .net prefix used on the network. Null is passed
	 * through as null.
	 */
	static String unnormalizeURL(String urlstr){
		if(urlstr == null) return urlstr;
		if(!urlstr.regionMatches(7, "jbbs.", 0, 5)) return urlstr;
		if(urlstr.startsWith(sShitarabaURL)){
			return sShitarabaNetURL + urlstr.substring(sShitarabaURL.length());
		}else if(urlstr.startsWith(sLivedoorComURL)){
			return sShitarabaNetURL + urlstr.substring(sLivedoorComURL.length());
		}else if(urlstr.startsWith(sLivedoorJpURL)){
			return sShitarabaNetURL + urlstr.substring(sLivedoorJpURL.length());
		}
		return urlstr;
	}

//-------------------------------------------------------------
//
// コンストラクタ・初期化メソッド
//
//-------------------------------------------------------------

	public V2CJBBSShitarabaBBS(String name, String url){
		super(name, url);

		// 独自設定基本フラグ
		bCreateTab          = false;
		bSetting            = true;


		// スレッド取得・更新基本フラグ
		bHead            = true;
		sCharset         = "EUC-JP";
		sDatContentType  = "text/plain";
		nDatFieldOffset  = -1;
		sDatExt          = ".cgi";
		// Captures the 9–10 digit key with ".cgi", the title and the res count. The greedy title
		// group makes the count come from the last "(n)" on the line.
		pSubject = Pattern.compile("([0-9]{9,10}\\.cgi),(.+)\\(([0-9]+)\\)");

		// スレッド取得・更新詳細フラグ
		bUpdateModelSupported   = false;


		// 書き込み基本フラグ
		bPostSupported        = true;
		bWritePreviewSupported= true;
		bFileEndCheck         = false;
		bUseRangeRequestHeader = false;
		bUseLocalResNum       = true;
		bCreateThreadSupported = true;
		bResURLSupported      = true;

		// 書き込み設定
		sBBSCGI              = "/bbs/write.cgi";
		sSubmitInputValue    = "書き込む";
		sCreateThreadSubmitInputValue = "新規書き込み";
		sTitleInputName      = "SUBJECT";
		sNameInputName       = "NAME";
		sMailInputName       = "MAIL";
		sMessageInputName    = "MESSAGE";
		sBBSInputName        = "BBS";
		sKeyInputName        = "KEY";
		// sBBSInputName, sKeyInputName and sTimeInputName become the field names that
		// getBBSKeyTime writes into the post body.
		sTimeInputName       = "TIME";

	}


	boolean isJBBSShitarabaBBS() { return true; }
	char getIDPlusDot(){ return '.'; }

	boolean isWritable(V2CThreadItem item){ return !isFinished(item); }
	/**
	 * A thread counts as finished once its res count reaches the board's maximum, which falls back
	 * to 1000 in getMaxRes. isWritable is simply the negation.
	 */
	boolean isFinished(V2CThreadItem item){
		int nRes = item.getNRes();
		return nRes >= getMaxRes(item);
	}

	/**
	 * Keys from createBoardKey start with 'J', so only those map to the "jbbs_" directory. Null,
	 * empty or other keys give null.
	 */
	String getHostDir(String host){ return host != null && host.length() > 0 && host.charAt(0) == 'J' ? "jbbs_" : null; }

	private int getMaxRes(V2CThreadItem threaditem) {
		V2CBoardItem boarditem = threaditem.getBoardItem();
		return boarditem.getMaxRes(1000);
	}

	static String createBoardKey(String url){
		if(!url.startsWith("http://jbbs.")) return null;
		int boardDirPos = url.indexOf('/', 12);
		// 23 is where the slash falls after the shortest accepted host, "livedoor.jp" (12+11).
		if(boardDirPos < 23) return null;
		++boardDirPos;
		int boardKeyPos = url.indexOf('/', boardDirPos);
		if(boardKeyPos <= boardDirPos) return null;
		// The host suffix must end exactly at the slash before the board directory, so each offset
		// is boardDirPos minus the suffix length minus one.
		if(!(
			url.regionMatches(boardDirPos - 14, "shitaraba.net", 0, 13) ||
			url.regionMatches(boardDirPos - 12, "livedoor.jp", 0, 11) ||
			url.regionMatches(boardDirPos - 13, "livedoor.com", 0, 12) ||
			url.regionMatches(boardDirPos - 14, "shitaraba.com", 0, 13)
			)){
			return null;
		}

		for(int i = boardDirPos; i < boardKeyPos; ++i){
			if(!V2CBoardItem.isBoardDirChar(url.charAt(i))) return null;
		}

		boardKeyPos += 1;
		int last = url.length() - 1;
		if(url.charAt(last) != '/') return null;
		for(int i = boardKeyPos; i < last; ++i){
			char c = url.charAt(i);
			if(c < '0' || c > '9') return null;
		}

		// 'J' + 板ディレクトリ以降
		int newlength = last - boardDirPos + 2;
		char[] newbuf = new char[newlength];
		newbuf[0] = 'J';
		url.getChars(boardDirPos, last + 1, newbuf, 1);

		return new String(newbuf);
	}

	V2CBoardItem createUserDefinedBoard(String title, String urlstr){
		if(urlstr == null) return null;
		String key = createBoardKey(urlstr);
		if(key == null) return null;

		return V2CBoardItem.getBoardItem(title, urlstr, key, this, 2);
	}



	//プレビュー用レスアイテム作成
	V2CResItem createResItemForPreview(V2CThreadRes threadRes, V2CThreadItem threadItem, String name, String mail, String tripkey, String message, V2CResItem tempResItem, String msgface){
		// The trip is resolved against the thread's board settings before display.
		if(name != null){
			name = checkTrip(name, threadItem.getBoardItem());
		}
		String date = dfForWritePreview.format(new Date());
		String id = null;
		// A placeholder ID is shown only when the temporary item carries an aux string. Otherwise
		// the preview has no ID.
		if(tempResItem != null && tempResItem.getAuxString() != null){
			id = "XXXXXXXX";
		}
		return new V2CResItem(0, name, mail, date, message, id, threadRes);
	}


	URL getRealThreadURL(V2CThreadItem threadItem, int type, int nRes, int last){
		String boardURL = threadItem.getBoardItem().getURLString();
		int dirpos = boardURL.indexOf('/', 7);
		if(dirpos < 0) return null;
		String threadURLString = null;

		String datName = threadItem.getDatName();
		int dotpos = datName.indexOf('.');
		// A dat name without a dot has no key part, so no URL is built.
		if(dotpos < 0) return null;

		if(type == 0){
			threadURLString = "http://jbbs.shitaraba.net/bbs/rawmode.cgi" + boardURL.substring(dirpos) + datName.substring(0, dotpos) + '/';
			if(nRes > 0) threadURLString = threadURLString + (nRes + 1) + "-";
		}else{
			threadURLString = "http://jbbs.shitaraba.net" + boardURL.substring(dirpos) + "storage/" + datName.substring(0, dotpos) + ".html";
		}
		URL threadURL = null;
		try{
			threadURL = new URL(threadURLString);
		}catch(MalformedURLException e){
			V2CMiscUtil.printMalformedURLException(e);
		}
		return threadURL;
	}

	String getFormalThreadURLString(V2CThreadItem threadItem){
		String threadURLString = unnormalizeURL(threadItem.getBoardItem().getURLString());
		int num = 0;
		int i;
		for(i = threadURLString.length() - 2; i >= 0; --i){
			if(threadURLString.charAt(i) == '/'){
				num += 1;
				if(num >= 2) break;
			}
		}
		if(i < 0) return "";
		String datName = threadItem.getDatNameAnyway();
		int dotpos = datName.indexOf('.');
		if(dotpos > 0) datName = datName.substring(0, dotpos);
		String threadURL = threadURLString.substring(0, i) + "/bbs/read.cgi/" + threadURLString.substring(i + 1) + datName + "/";
		return threadURL;
	}

	static String extractBoardURL(String urlstr){
		if(urlstr == null) return null;
		// matches() requires the whole string: a board URL, or a read.cgi URL with an optional key
		// and slash. Anything after that, such as res numbers, makes it fail.
		// ".../bbs/read.cgi/game/12345/1234567890/" reduces to the .com board URL
		// ".../game/12345/".
		Pattern p = Pattern.compile("(http://jbbs\\.(?:shitaraba|livedoor)\\.(?:net|com|jp)/)(?:bbs/read\\.cgi/)?(\\w+/\\d+/)(?:\\d+/)?");
		Matcher m = p.matcher(urlstr);
		if(!m.matches()) return null;
		String url = m.group(1) + m.group(2);
		return normalizeURL(url);
	}


	void parseURLString(String urlstr, V2CParseLinkResult parseResult, boolean urlMode){
		// Only the four known prefixes are parsed. Results are written into parseResult by
		// checkURLExact.
		if(
			!(
				urlstr.startsWith(sShitarabaURL) ||
				urlstr.startsWith(sShitarabaNetURL) ||
				urlstr.startsWith(sLivedoorComURL) ||
				urlstr.startsWith(sLivedoorJpURL)
			)
		) return;

		if(checkURLExact(urlstr, parseResult, urlMode)) return;
	}


	V2CBoardItem getBoardIfPossible(String urlstr){ return getBoardIfPossible(urlstr, null); }
	/**
	 * An existing board is reused. Otherwise a hidden board is created, but only if it ends up
	 * owned by a jbbs-type BBS.
	 */
	V2CBoardItem getBoardIfPossible(String urlstr, String title){
		urlstr = trimForBoardURL(urlstr);
		if(urlstr == null) return null;
		String boardurlstr = extractBoardURL(urlstr);
		if(boardurlstr == null) return null;
		V2CBoardItem board = V2CBoardItem.getBoardItem(boardurlstr);
		if(board != null){ return board; }
		if(title == null){ title = ""; }
		board = createUserDefinedBoard(title, boardurlstr);
		if(board == null || !board.getBBS().isJBBSShitarabaBBS()){
			return null;
		}
		addHiddenBoard(board);
		return board;
	}

	boolean checkURLExact(String urlstr, V2CParseLinkResult parseResult, boolean urlMode){
		Matcher m;
		// A trailing 'l' means a ".html" storage URL. Everything else is tried as a read.cgi URL.
		if(urlstr.charAt(urlstr.length() - 1) == 'l'){
			m = pJBBSKakoURL.matcher(urlstr);
		}else{
			m = pJBBSOfficialURL.matcher(urlstr);
		}
		if(!m.lookingAt()) return false;
		// Rebuilt in the .com stored form, so the lookup finds boards registered through any of
		// the hosts.
		String boardURLString = sShitarabaURL + m.group(1) + "/" + m.group(2) + "/";
		String datName = m.group(3) + ".cgi";

		V2CBoardItem board = V2CBoardItem.getBoardItem(boardURLString);
		if(board == null){
			if(boardURLString.indexOf('?') >= 0 || boardURLString.indexOf('#') >= 0) return false;
			board = createUserDefinedBoard("", boardURLString);
			// A board created or found here must belong to this instance; otherwise the URL is not
			// claimed.
			if(board == null || board.getBBS() != this) return false;
			addHiddenBoard(board);
		}else if(board.getBBS() != this)
		{
			return false;
		}
		// The thread lookup sits between checkSubjectTxtLoaded and releaseSubjectHoldKey, and the
		// key from the first is handed to the second.
		Object holdKey = board.checkSubjectTxtLoaded();
		parseResult.setBoardItem(board);
		V2CThreadItem thread = board.getThreadItem(datName);
		board.releaseSubjectHoldKey(holdKey);
		if(thread == null){
			// An unknown key still gets a thread item, so the link can be opened before the
			// board's list holds it.
			thread = new V2CThreadItem(datName, board, boardURLString);
		}
		parseResult.setThreadItem(thread);
		// Res numbers are read only in urlMode and only from the text after the matched prefix.
		if(urlMode && m.end() < urlstr.length()){
			int[] resNum = V2CResItem.getNumberInString(urlstr.substring(m.end()), 10003, 1000, false);
			if(resNum != null){
				parseResult.setResNumbers(resNum);
			}
		}
		// Threads in an unknown state get match level 1, and known ones get 0.
		parseResult.setMatchLevel(thread.isStateUnknown() ? 1 : 0);
		return true;
	}

	URL getCreateThreadURL(V2CThreadItem threaditem){
		URL url = null;
		String boardURLString = threaditem.getBoardItem().getURLString();
		int p = boardURLString.indexOf(".com/");
		if(p < 0) return null;
		p += 4;
		try{
			url = new URL(boardURLString.substring(0, p) + "/bbs/write.cgi" + boardURLString.substring(p) + "new/");
		}catch(MalformedURLException e){/*ignore*/}
		return url;
	}

	/**
	 * Derived from the type-0 fetch URL by swapping "/bbs/rawmode" for "/bbs/write". If the result
	 * is malformed, the fetch URL itself is returned.
	 */
	URL getPostURL(V2CThreadItem threaditem){
		URL url = threaditem.getRealURL(0);
		String urlstr = url.toString();
		try{
			urlstr = V2CMiscUtil.replaceFirst(urlstr, "/bbs/rawmode", "/bbs/write");
			url = new URL(urlstr);
		}catch(MalformedURLException e){/*ignore*/}
		return url;
	}

	String createPostMessage(String name, String mail, String message, String tbgif, String bbsKeyTime, String sEncoding){
		// The TB field and the BBS/KEY/DIR/TIME string from getBBSKeyTime (which starts with '&')
		// are packed into one extra parameter for the base builder.
		String keyTimeGif = "&TB=" + tbgif + bbsKeyTime;
		return super.createPostMessage(name, mail, message, keyTimeGif, sEncoding);
	}

//-------------------------------------------------------------
//
// 書き込み
//
//-------------------------------------------------------------

	String getBBSKeyTime(V2CThreadItem threaditem){
		// /key/dir/
		String boardURLString = threaditem.getBoardURLString();
		// For a board URL ending "/game/12345/", group 1 is "game" (DIR) and group 2 is "12345"
		// (BBS). The result is like "&BBS=12345&KEY=1234567890&DIR=game&TIME=…".
		Matcher bbsMatcher = pBBS.matcher(boardURLString);
		if(!bbsMatcher.find()){
			return null;
		}
		String key = threaditem.getDatName();

		if(key != null){
			// .cgiを取り除く
			int index = key.indexOf('.');
			if(index >= 0){
				key = key.substring(0, index);
			}
		}
		StringBuffer buf = new StringBuffer();
		buf.append('&');
		buf.append(sBBSInputName);
		buf.append('=');
		buf.append(boardURLString.substring(bbsMatcher.start(2), bbsMatcher.end(2)));
		buf.append('&');
		if(key != null){
			buf.append(sKeyInputName);
			buf.append('=');
			buf.append(key);
			buf.append('&');
		}
		buf.append("DIR=");
		buf.append(boardURLString.substring(bbsMatcher.start(1), bbsMatcher.end(1)));
		buf.append('&');
		buf.append(sTimeInputName);
		buf.append('=');
		long datem = threaditem.getDate();
		// A thread with no date, such as a new one, uses the current time. TIME is seconds minus
		// 100, e.g. 5,000,000 ms gives 4900.
		if(datem <= 0){ datem = System.currentTimeMillis(); }
		long keytime = (datem/1000) - 100;
		buf.append(keytime);
		return buf.toString();
	}


	boolean createThread(String title, V2CNameAndMail nameandmail, String message, V2CThreadItem threaditem){

		// ボードアイテムを取得
		V2CBoardItem boarditem = threaditem.getBoardItem();
		// したらばのエンコーディングを取得
		String sEncoding = boarditem.getCharsetString();

		// create post message
		String postMessage = createCreateThreadMessage(sCreateThreadSubmitInputValue,
													   V2CJPConverter.replaceWaveDash(title, sEncoding),
													   V2CJPConverter.replaceWaveDash(nameandmail.getPostName(), sEncoding),
													   V2CJPConverter.replaceWaveDash(nameandmail.getPostMail(), sEncoding),
													   V2CJPConverter.replaceWaveDash(message, sEncoding),
													   getBBSKeyTime(threaditem), sEncoding);
		// The referer is sent in .net form. newThread=true makes tryPost record the write time on
		// the board rather than the thread.
		V2CProxyItem proxyitem = nameandmail.getWriteProxy();
		String referer = unnormalizeURL(threaditem.getReferer());

		return tryPost(getCreateThreadURL(threaditem), referer, postMessage, proxyitem, sEncoding, threaditem, true);
	}

    // スレッドに書き込む
	boolean postMessage(V2CNameAndMail nameandmail, String message, V2CThreadItem threaditem){
		return postMessage(nameandmail, message, "", threaditem);
	}

	boolean postMessage(V2CNameAndMail nameandmail, String message, String msgface, V2CThreadItem threaditem){

		// ボードアイテムを取得
		V2CBoardItem boarditem = threaditem.getBoardItem();
		// したらばのエンコーディングを取得
		String sEncoding = boarditem.getCharsetString();

		// create post message
		String postMessage = createPostMessage(V2CJPConverter.replaceWaveDash(nameandmail.getPostName(), sEncoding),
											   V2CJPConverter.replaceWaveDash(nameandmail.getPostMail(), sEncoding),
											   V2CJPConverter.replaceWaveDash(message, sEncoding),
											   msgface,
											   getBBSKeyTime(threaditem),
											   sEncoding);

		V2CProxyItem proxyitem = nameandmail.getWriteProxy();
		String referer = unnormalizeURL(threaditem.getReferer());

		// msgface goes into the TB field through createPostMessage.
		return tryPost(getPostURL(threaditem), referer, postMessage, proxyitem, sEncoding, threaditem, false);
	}

    // 投稿する（スレ立てのときは書き込み時刻を板に記録する）
	boolean tryPost(URL post_url_i, String referer, String post_msg_i, V2CProxyItem proxyitem, String sEncoding, V2CThreadItem threaditem, boolean newThread){
		// Of the up to five passes, only a wait-time error the user accepts starts another. Every
		// other outcome returns or breaks, and breaking returns false.
		String resp = null;
		HttpURLConnection con = null;

		// Samba規制で再送するときだけ回数を数える
		for(int retry_count = 0; retry_count < 5; ++retry_count){
			// Taken before sending, so the recorded write time is when the request started.
			long time = System.currentTimeMillis();
			V2CHttpUtil.CAndC url_c_i = V2CHttpUtil.postMessage(post_url_i, referer, post_msg_i, proxyitem, sEncoding, true);
			if(Thread.currentThread().isInterrupted()) {
				return false;
			}
			// A missing connection or body is reported with the util's message, or "unknown
			// reason", and fails.
			if(url_c_i == null || (resp = url_c_i.getContents()) == null){
				String error_message = null;
				if(url_c_i != null){ error_message = url_c_i.getErrorMessage(); }
				if(error_message == null){ error_message = "unknown reason"; }
				V2CSwingUtil.showErrorMessage("write error\n(" + error_message + ")");
				return false;
			}
			con = url_c_i.getConnection();
			if(newThread){
				V2CBoardItem.setWriteTime(threaditem.getBoardItem(), time, url_c_i);
			}else{
				V2CBoardItem.setWriteTime(threaditem, time, url_c_i);
			}


			// check
			Matcher m = pPostStatusTag.matcher(resp);
		
			// ok
			if(m.find()){
				// The value in the status tag decides the outcome. "true" succeeds, while "false"
				// and "check" show a warning but still count as success.
				String postStatus = m.group(1);
				if(postStatus.equals("true")){
					return true;
				}else if(postStatus.equals("false")){
					showWriteWarningMessage(resp);
					return true;
				}else if(postStatus.equals("error")){
					// Samba規制の待ち時間
					int wait_secs = checkJBBSSamba(resp);
					// Only a positive wait from checkJBBSSamba can retry, and only when the panel
					// returns true. A declined panel falls to the break and fails.
					if(wait_secs > 0){
						if(V2CSambaMessagePanel.showMessage(resp, wait_secs, threaditem)){
							continue;
						}
					}else {
						showWriteErrorMessage(resp);
					}
				}else if(postStatus.equals("check")){
					showWriteWarningMessage(resp);
					return true;
				}else if(postStatus.equals("cookie")){
					// Cookie ファイルの作成をしています
				}

				// Once a status tag was found, "cookie", an unknown value or a declined wait skips
				// the HTTP-code check and fails.
				break;
			}

			// Without a status tag, the result comes from the HTTP code and the page text.
			int response = 0;
			try{
				response = con.getResponseCode();
			}catch(IOException e_post){
				V2CSwingUtil.showErrorMessage("write error\n(getResponseCode())");
				return false;
			}

			// ok
			if(response == HttpURLConnection.HTTP_OK){
				// indexOf > 0 requires the phrase after the first character. A 200 page without
				// either phrase is shown as a warning and fails.
				if(resp.indexOf("書きこみました") > 0 ||
				   resp.indexOf("書きこみが終りました") > 0){
					return true;
				}else{
					showWriteWarningMessage(resp);
				}
			}else if(response == HttpURLConnection.HTTP_MOVED_TEMP){ //転送された場合
				// リダイレクトされたら、
				return true;
			}else {
				showWriteWarningMessage(resp);
			}
			break;
		}
		return false;
	}

	static int checkJBBSSamba(String resp){
		// [1-9]\d* never matches "0", so 0 always means no wait-time message was found.
		Matcher m = Pattern.compile("あと *([1-9]\\d*)秒お待ちください").matcher(resp);
		if(m.find()){
			int secs = V2CMiscUtil.parseInt(m.group(1));
			return secs;
		}
		return 0;
	}

	/**
	 * Strips the leading 'J' and the trailing slash from the board key: "Jgame/12345/" becomes
	 * "game/12345". Keys of four characters or fewer are rejected.
	 */
	private String getSambaKey(V2CBoardItem board_item_i){	// したらば鯖規制用キー取得
		String key = createBoardKey(board_item_i.getURLString());
		if((key == null) || (key.length() <= 4)){ return null; }
		return key.substring(1, key.length() -1);
	}

	void setDefaultMinPostInterval(int value){
		if(value == nDefaultMinPostInterval) return;
		nDefaultMinPostInterval = value;
		V2CProperty prop = getProperty();
		// The default 30 is stored by removing the key, so the property holds only non-default
		// values. The per-board cache is cleared because boards without their own value fall back
		// to this.
		if(value == 30){
			prop.remove(sDefaultMinPostIntervalKey);
		}else{
			prop.putInt(sDefaultMinPostIntervalKey, value);
		}
		this.clearSamba24Cache();
	}

	int getDefaultMinPostInterval(){
		int value = nDefaultMinPostInterval;
		// Zero or negative re-reads the property on every call.
		if(value <= 0){
			value = getProperty().getInt(sDefaultMinPostIntervalKey, 30);
			nDefaultMinPostInterval = value;
		}
		return value;
	}

	/**
	 * Lookup order is the per-board cache, then the stored value under the board's key, then the
	 * default interval. Only stored values are cached.
	 */
	int getSamba24Time(V2CBoardItem boarditem){
		// ボードの記憶値を探す
		int t = getSamba24TimeCache(boarditem);
		if(t >= 0) return t;

		int defaultValue = getDefaultMinPostInterval();
		String key = getSambaKey(boarditem);
		if(key == null){
			return defaultValue;
		}
		t = getSamba24Property().getInt(key, -1);
		if(t >= 0){
			cacheSamba24Time(t, boarditem);
			return t;
		}

		return defaultValue;
	}

	void setSamba24Time(int t, V2CBoardItem boarditem){
		// Negative or unchanged values are ignored. Positive values are stored and zero removes
		// the stored value, but 0 is still cached for this board until the cache is next cleared.
		if(t < 0 || t == getSamba24Time(boarditem)) return;
		String key = getSambaKey(boarditem);
		if(key == null) return;
		clearSamba24Cache();
		V2CProperty prop = getSamba24Property();
		if(t > 0){ prop.putInt(key, t); }else{ prop.remove(key); }
		cacheSamba24Time(t, boarditem);
	}

    String getSamba24SPMessage(V2CBoardItem boarditem){
		return "板のSamba時間の設定[秒]：";
	}


	//----------------------------------------------------------------------------
	//	タイトル部分の画像URL取得
    //
    //	入力	: 板
    //	出力	: </head>の後の</table>より後にある最初の<img>のURL / 取得失敗のときはnull
    //----------------------------------------------------------------------------
	String getTitlePictureURLString(V2CBoardItem boarditem) {
		String contents = null;
		String urlstr = boarditem.getURLString();

		// 板ページを読み込む
		contents = V2CHttpUtil.getHTMLFile(urlstr);
		// A failed or empty fetch gives null.
		if(contents == null || contents.length() == 0) return null;

		// </head>を探す
		Matcher headMatcher = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE).matcher(contents);
		if(!headMatcher.find()){
			return null;
		}

		// </head>の後の</table>を探す
		Matcher tableMatcher = Pattern.compile("</table>", Pattern.CASE_INSENSITIVE).matcher(contents);
		// find(int) searches from the given index, which enforces the </head>, then </table>, then
		// <img> order.
		if(!tableMatcher.find(headMatcher.end())){
			return null;
		}

		// </table>の後の<img>を探す
		Matcher imgMatcher = Pattern.compile("<img\\s[^>]*src=\"(.+?)\"", Pattern.CASE_INSENSITIVE).matcher(contents);
		if(!imgMatcher.find(tableMatcher.end())){
			return null;
		}

		// 結果をreturnする
		return imgMatcher.group(1);
	}

	void checkName(V2CBoardItem boarditem){
		if(shouldCheckName(boarditem)){
			// Called only for its effect; the returned settings are discarded.
			boarditem.getSettingProperty();
		}
	}

}
