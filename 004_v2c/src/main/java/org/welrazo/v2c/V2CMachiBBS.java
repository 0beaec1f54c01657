/*
 * Adapts the generic V2CBBS to machi boards. The constructor fills the inherited settings:
 * charset, subject-line pattern, form field names and feature flags. The methods build board keys,
 * turn thread items into fetch or link URLs, and parse two link shapes into a V2CParseLinkResult.
 * They also post replies or new threads, counting only an HTTP 302 as success, and scrape a title
 * picture from the board's top page. Two conventions tie them together. Board keys start with 'M',
 * which getHostDir relies on. Dat names are a 9- or 10-digit key plus ".cgi", and the URL builders
 * strip them back to the digits.
 */
package org.welrazo.v2c;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CMachiBBS extends V2CBBS {
	// MachiBBS.com を使うかどうかの設定キー
	private static final String sUseMachiBBSComKey = "Machi.UseMachiBBSCom:";
	static Pattern pMachiBoard = Pattern.compile("http://\\w[\\w.]+\\.machi\\.to/\\w+/");
	static final String sBBSReadCGI = "/bbs/read.cgi/";
	// http://(host)/bbs/read.(pl|cgi)?BBS=(dir)&KEY=(key)(&(他))*
	static Pattern pMachiOfficialURL = Pattern.compile("http://([\\w-]+)\\.machi\\.to/bbs/read\\.(?:pl|cgi)\\?BBS=([\\w-]+)&KEY=([1-9][0-9]{8,9})");

	// BBS constructor
	public V2CMachiBBS(final String sNameGiven, final String sURL) {
		super(sNameGiven, sURL);
		bSetting = false;
		bHead = false;
		sCharset = "MS932";
		sDatContentType = "text/html";
		nDatFieldOffset = -1;
		sDatExt = ".cgi";
		// Matches subject lines such as "123456789.cgi,Title(42)". Group 1 is the dat file name,
		// group 2 the title and group 3 the count in parentheses.
		pSubject = Pattern.compile("([0-9]{9,10}\\.cgi),(.+)\\(([0-9]+)\\)");
		bUpdateModelSupported = true;
		bPostSupported = true;
		bWritePreviewSupported = true;
		// ファイル終端のチェックはしない
		bFileEndCheck = false;
		// Range 指定は対応していない
		bUseRangeRequestHeader = false;
		// ローカルの Res 番号が必要
		bUseLocalResNum = true;
		// スレッド作成が対応されている
		bCreateThreadSupported = true;
		// ResURL (= ThreadURL) が対応されている
		bResURLSupported = true;
		// bbs menu location
		sDefaultBBSMenuURL = "http://www.machi.to/";
		// bulletin board cgi path for posting
		sBBSCGI = "/bbs/write.cgi";
		// form parameters
		sSubmitInputValue = "書き込む";
		sCreateThreadSubmitInputValue = "新規書き込み";
		sTitleInputName = "SUBJECT";
		sNameInputName = "NAME";
		sMailInputName = "MAIL";
		sMessageInputName = "MESSAGE";
		sBBSInputName = "BBS";
		sKeyInputName = "KEY";
		sTimeInputName = "TIME";
	}
	// まちBBS なので true
	boolean isMachiBBS() {
		return true;
	}
	// ID に付加される文字
	char getIDPlusDot() {
		return '.';
	}
	// tree model のインスタンス作成
	void createTreeModel() {
		vTreeModel = new V2CMachiTreeModel(this);
	}
	// 書き込み可能なスレか否かの判定
	boolean isWritable(final V2CThreadItem threadItem) {
		// 終了していなければ書き込み可能
		return !isFinished(threadItem);
	}
	// 終了しているスレか否かの判定
	boolean isFinished(final V2CThreadItem threadItem) {
		// A thread counts as finished once its response count reaches the limit its board returns
		// from getMaxRes(1000). isWritable is simply the negation of this.
		return threadItem.getNRes() >= threadItem.getBoardItem().getMaxRes(1000);
	}
	// host directory 名を MachiBBS の場合 machi_ にする．
	String getHostDir(final String sHost) {
		// Only hosts whose first character is 'M' get "machi_", matching the 'M' prefix that
		// createBoardKey puts on board keys. Every other host, including null or empty, gives
		// null.
		if (sHost == null || sHost.length() <= 0 || sHost.charAt(0) !='M')
			return null;
		return "machi_";
	}
	// MachiBBS の URL から board key を作る．「Mdir/」の様な形．
	static String createBoardKey(final String sURL) {
		// header
		if (!sURL.startsWith("http://")) return null;
		int nSlash2 = sURL.indexOf('/', 7);
		if (nSlash2 <= 16) return null;
		nSlash2++;
		int nBoard = sURL.length() - 1;
		if (sURL.charAt(nBoard) != '/')
			return null;
		// domain
		if (!sURL.regionMatches(nSlash2 - 10, ".machi.to", 0, 9)) return null;
		// host
		int nLast = nSlash2 - 10;
		for (int i = 7; i < nLast; i++)
			if (!V2CBoardItem.isHostChar(sURL.charAt(i), false))
				return null;
		// dir.
		for (int i = nSlash2; i < nBoard; i++)
			if (!V2CBoardItem.isBoardDirChar(sURL.charAt(i)))
				return null;
		// ok.
		char[] cs = new char[nBoard - nSlash2 + 2];
		cs[0] = 'M';
		sURL.getChars(nSlash2, nBoard + 1, cs, 1);
		return new String(cs);
	}
	// *** ユーザ定義板登録 ***
	// ユーザが定義した名前と URL から board の instance を作成する．
	V2CBoardItem createUserDefinedBoard(final String sName, final String sURL) {
		if (sURL == null)
			return null;
		String sBoardKey = createBoardKey(sURL);
		if (sBoardKey == null)
			return null;
		// Returns null when the URL is null or is not a machi board URL, so the board is never
		// registered.
		return V2CBoardItem.getBoardItem(sName, sURL, sBoardKey, this, 2);
	}
	// *** ViewResPanel ***
	// writing preview 用の ResItem を作成する．
	V2CResItem createResItemForPreview(
	final V2CThreadRes threadRes,
	final V2CThreadItem threadItem,
	String sName,
	final String sMail,
	final String sHandle,
	final String sMessage,
	final V2CResItem resItemPrevious,
	final String sAnchor) {
		// offer trip if possible.
		if (sName != null)
			sName = checkTrip(sName, threadItem.getBoardItem());
		// BBS 固有の時刻書式を作成する
		String sTime = dfForWritePreview.format(new Date());
		// A non-empty handle is appended straight after the formatted time, with no separator.
		if (sHandle != null && sHandle.length() > 0)
			sTime = sTime + sHandle;
		String sHostName = null;
		// 前のレスに補助情報があれば hostname を表示する
		if (resItemPrevious != null && resItemPrevious.getAuxString() != null)
			sHostName = V2CMiscUtil.getHostName(false);
		return new V2CResItem(0, sName, sMail, sTime, sMessage, sHostName, threadRes);
	}
	// *** 板内スレッド ***
	// スレッド取得 URL を返す．
	URL getRealThreadURL(
	final V2CThreadItem threadItem,
	final int nSize,
	final int from,					// 0~
	final int nUnused) {
		String sBBSURL = threadItem.getBoardURLString();
		if (sBBSURL == null)
			return null;
		// 板ディレクトリの直前の '/' を探す．
		int nFrom = sBBSURL.length() - 2;
		while (nFrom >= 0 && sBBSURL.charAt(nFrom) != '/')
			nFrom--;
		if (nFrom <= 0)
			return null;
		StringBuffer sbURL = new StringBuffer(sBBSURL);
		// bbs/read.cgi/dir/ の形にする.
		sbURL.insert(nFrom + 1, "bbs/read.cgi/");
		// thread number.
		String sThread = threadItem.getDatName();
		int nDot = sThread.indexOf('.');
		if (nDot < 0) return null;
		sbURL.append(sThread.substring(0, nDot));
		sbURL.append('/');
		// from+1 から 2000 まで
		if (from > 0) {
			sbURL.append(from + 1);
			sbURL.append("-2000");
		}
		URL fullURL = null;
		try {
			fullURL = new URL(sbURL.toString());
		} catch (MalformedURLException e) {
			V2CMiscUtil.printMalformedURLException(e);
		}
		return fullURL;
	}
	// 正式な threadURL を取得する．
	String getFormalThreadURLString(final V2CThreadItem threadItem) {
		String boardURLString = threadItem.getBoardItem().getURLString();
		int nFrom = boardURLString.length() - 2;
		while (nFrom >= 0 && boardURLString.charAt(nFrom) != '/')
			nFrom--;
		if (nFrom < 0)
			return "";
		String datName = threadItem.getDatNameAnyway();
		// 拡張子を除く
		int nDot = datName.indexOf('.');
		if (nDot > 0)
			datName = datName.substring(0, nDot);
		// substring(0, nFrom) drops the slash in front of the directory, and sBBSReadCGI brings it
		// back. The result has the same shape as getRealThreadURL but without a range, and gives
		// "" instead of null when no slash is found.
		return boardURLString.substring(0, nFrom) + sBBSReadCGI
			+ boardURLString.substring(nFrom + 1) + datName + "/";
	}
	// *** スレ作成・スレ閲覧共通 ***
	V2CThreadRes createNewThreadRes(final V2CThreadItem threadItem) {
		return new V2CMachiThreadRes(threadItem);
	}
	V2CThreadRes createNewThreadRes(final V2CThreadPanel threadPanel) {
		return new V2CMachiThreadRes(threadPanel);
	}
	// URL 文字列から板(名)，スレ (key)，レス番号を取得
	void parseURLString(
	final String sURL,
	final V2CParseLinkResult result,
	final boolean bParseResNumber) {
		// Links without ".machi." are ignored. Otherwise the path form is tried first, then the
		// query form, and the result is left untouched if neither matches.
		if (sURL.indexOf(".machi.") < 0) return;
		if (checkURLExact(sURL, result, bParseResNumber)) return;
		if (checkURLExact2(sURL, result, bParseResNumber)) return;
	}
	/**
	 * /bbs/read.cgi/ 形式のスレッド URL をチェックする
	 */
	boolean checkURLExact(
	final String sURL,
	final V2CParseLinkResult result,
	final boolean bParseResNumber) {
		// base
		int p = sURL.indexOf(sBBSReadCGI);
		if (p < 0) return false;
		// dir
		int q = p + sBBSReadCGI.length();
		int r = sURL.indexOf("/", q);
		if (r < 0) return false;
		// thread no.
		int n = r + 1;
		for (; n < sURL.length(); n++) {
			char c = sURL.charAt(n);
			if (c < '0' || c > '9') {
				break;
			}
		}
		// スレ番号は 9～10 桁
		if (n - r - 1 < 9 || n - r - 1 > 10) return false;
		// retrieve a boardURL...
		String sBoardURLString = sURL.substring(0, p + 1) + sURL.substring(q, r + 1);
		// append a dat file name
		String sFileName = sURL.substring(r + 1, n) + ".cgi";
		// has the boardURL
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(sBoardURLString);
		if (boardItem == null
		|| boardItem.getBBS() != this)
			return false;
		// has the datfile
		Object subjecttxtFQ = boardItem.checkSubjectTxtLoaded();
		result.setBoardItem(boardItem);
		V2CThreadItem threadItem = boardItem.getThreadItem(sFileName);
		boardItem.releaseSubjectHoldKey(subjecttxtFQ);
		if (threadItem == null) {
			// あえて登録しない．
			threadItem = new V2CThreadItem(sFileName, boardItem, sBoardURLString);
		}
		result.setThreadItem(threadItem);
		if (bParseResNumber) {
			// Numbers are parsed only when at least two characters follow the digits. The
			// character at n, usually '/', is skipped.
			if (n < sURL.length() - 1) {
				int[] nResNumbers = V2CResItem.getNumberInString(
					sURL.substring(n + 1),
					1003,
					1000,
					false);
				if (nResNumbers != null)
					result.setResNumbers(nResNumbers);
			}
		}
		result.setMatchLevel(threadItem.isStateUnknown() ? 1 : 0);
		return true;
	}
	// 公式のスレッド URL ＝＞ matchlevel 1 or 0
	// http://(machi_host)/bbs/read.pl?BBS=(dir)&KEY=(key)&(options)
	boolean checkURLExact2(
	final String sURL,
	final V2CParseLinkResult result,
	final boolean bParseResNumber) {
		if (sURL.indexOf('?') <= 0) return false;
		Matcher m = pMachiOfficialURL.matcher(sURL);
		// lookingAt anchors the match at the start. Group 1 is the host label, group 2 the board
		// directory, and group 3 a 9- or 10-digit key that cannot start with 0.
		if (!m.lookingAt()) return false;
		String sBoardURLString = "http://" + m.group(1) + ".machi.to/" + m.group(2) + '/';
		String sFileName = m.group(3) + ".cgi";
		// has the boardURL
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(sBoardURLString);
		if (boardItem == null
		|| boardItem.getBBS() != this)
			return false;
		// has the datfile
		Object subjecttxtFQ = boardItem.checkSubjectTxtLoaded();
		result.setBoardItem(boardItem);
		V2CThreadItem threadItem = boardItem.getThreadItem(sFileName);
		boardItem.releaseSubjectHoldKey(subjecttxtFQ);
		if (threadItem == null) {
			// あえて登録しない．
			threadItem = new V2CThreadItem(sFileName, boardItem, sBoardURLString);
		}
		result.setThreadItem(threadItem);
		if (sURL.length() > m.end()) {
			// read.pl?... の &(name)=(digits) を取得する．
			Matcher m2 = Pattern.compile("&(\\w+)=(\\d+)(?=(?:&|$))").matcher(sURL);
			int nStart = -1;
			int nEnd = -1;
			// Each search starts where the previous match ended, beginning after the matched
			// prefix. A later START or END overrides an earlier one.
			for (int p = m.end(); m2.find(p); p = m2.end()) {
				String sGroup = m2.group(1);
				if (sGroup.equals("START"))
					nStart = V2CMiscUtil.parseInt(m2.group(2)) - 1;
				else if (sGroup.equals("END"))
					nEnd = V2CMiscUtil.parseInt(m2.group(2)) - 1;
			}
			// START～END の範囲が妥当な場合．
			if (nStart >= 0 && nEnd >= nStart && nEnd < nStart + 1001) {
				int[] nResNumbers = new int[nEnd - nStart + 1];
				for (int i = 0; i < nResNumbers.length; i++)
					nResNumbers[i] = i + nStart;
				result.setResNumbers(nResNumbers);
			}
		}
		result.setMatchLevel(threadItem.isStateUnknown() ? 1 : 0);
		return true;
	}
	// *** createThread/postMessage ***
	// スレッドを作成します．
	boolean createThread(
	final String sSubject,
	final V2CNameAndMail nameAndMail,
	final String sMessage,
	final V2CThreadItem threadItem) {
		V2CBoardItem boardItem = threadItem.getBoardItem();
		String sBBSCharset = boardItem.getCharsetString();
		// Every user-supplied field is passed through replaceWaveDash with the board's charset
		// before the form body is built.
		String sData = createCreateThreadMessage(
			sCreateThreadSubmitInputValue,
			V2CJPConverter.replaceWaveDash(sSubject, sBBSCharset),
			V2CJPConverter.replaceWaveDash(nameAndMail.getPostName(), sBBSCharset),
			V2CJPConverter.replaceWaveDash(nameAndMail.getPostMail(), sBBSCharset),
			V2CJPConverter.replaceWaveDash(sMessage, sBBSCharset),
			threadItem.getBBSKeyTime(),
			sBBSCharset);
		// 書き込み用 proxy を取得する
		V2CProxyItem proxyItemWrite = nameAndMail.getWriteProxy();
		// The time is taken before the request is sent and is passed to setWriteTime together with
		// the response.
		long tempoTime = System.currentTimeMillis();
		V2CHttpUtil.CAndC cc = V2CHttpUtil.postMessage(
			getPostURL(threadItem),
			threadItem.getReferer(),
			sData,
			proxyItemWrite,
			sBBSCharset,
			true
		);
		// If the thread was interrupted during the post, it returns false without showing any
		// dialog.
		if (Thread.currentThread().isInterrupted())
			return false;
		String sContents = null;
		if (cc != null && (sContents = cc.getContents()) != null) {
			V2CBoardItem.setWriteTime(boardItem, tempoTime, cc);
			int nResponseCode = 0;
			HttpURLConnection httpurl = cc.getConnection();
			try {
				nResponseCode = httpurl.getResponseCode();
			} catch (IOException exIO) {
				V2CSwingUtil.showErrorMessage("write error\n(getResponseCode())");
				return false;
			}
			// 302 なら書き込み成功
			if (nResponseCode == 302)
				return true;
			showWriteWarningMessage(sContents);
			return false;
		}
		else {
			// Without a response or a body, the dialog shows the connection's error message, or
			// "unknown reason" when none is available.
			String sError = null;
			if (cc != null)
				sError = cc.getErrorMessage();
			V2CSwingUtil.showErrorMessage("write error\n(" +
				((sError != null) ? sError : "unknown reason") + ")");
			return false;
		}
	}
	// スレにメッセージを post する．
	boolean postMessage(
	final V2CNameAndMail nameAndMail,
	final String sMessage,
	final V2CThreadItem threadItem) {
		String sBBSCharset = threadItem.getBoardItem().getCharsetString();
		String sData = createPostMessage(
			V2CJPConverter.replaceWaveDash(nameAndMail.getPostName(), sBBSCharset),
			V2CJPConverter.replaceWaveDash(nameAndMail.getPostMail(), sBBSCharset),
			V2CJPConverter.replaceWaveDash(sMessage, sBBSCharset),
			threadItem.getBBSKeyTime(),
			sBBSCharset);
		// 書き込み用 proxy を取得する
		V2CProxyItem proxyItemWrite = nameAndMail.getWriteProxy();
		long tempoTime = System.currentTimeMillis();
		V2CHttpUtil.CAndC cc = V2CHttpUtil.postMessage(getPostURL(threadItem), threadItem.getReferer(), sData, proxyItemWrite, sBBSCharset, true);
		if (Thread.currentThread().isInterrupted())
			return false;
		String sContents = null;
		if (cc != null && (sContents = cc.getContents()) != null) {
			// Unlike createThread, the write time is recorded on the thread item rather than the
			// board item.
			V2CBoardItem.setWriteTime(threadItem, tempoTime, cc);
			int nResponseCode = 0;
			HttpURLConnection httpurl = cc.getConnection();
			try {
				nResponseCode = httpurl.getResponseCode();
			} catch (IOException exIO) {
				V2CSwingUtil.showErrorMessage("write error\n(getResponseCode())");
				return false;
			}
			// 302 なら書き込み成功
			if (nResponseCode == 302)
				return true;
			showWriteWarningMessage(sContents);
			return false;
		}
		else {
			String sError = null;
			if (cc != null)
				sError = cc.getErrorMessage();
			V2CSwingUtil.showErrorMessage("write error\n(" +
				((sError != null) ? sError : "unknown reason") + ")");
			return false;
		}
	}
	// Titlepicture URL の検索
	String getTitlePictureURLString(V2CBoardItem boardItem) {
		String sTopHTML = V2CHttpUtil.getHTMLFile(boardItem.getURLString());
		if (sTopHTML == null || sTopHTML.length() == 0)
			return null;
		// Only image tags after the first case-insensitive "</head>" are considered. The first
		// double-quoted src is returned exactly as written in the page.
		Matcher m = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE)
			.matcher(sTopHTML);
		if (!m.find())
			return null;
		Matcher mImg = Pattern.compile("<img\\s[^>]*src=\"(.+?)\"", Pattern.CASE_INSENSITIVE)
			.matcher(sTopHTML);
		if (!mImg.find(m.end()))
			return null;
		return mImg.group(1);
	}
}
