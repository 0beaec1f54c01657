/*
 * Configures a board family that uses the 2ch-style protocol (MS932 text, numbered .dat threads, a
 * subject list parsed by pSubject, posts to /test/bbs.cgi) and supplies its URL handling and
 * posting. Links go through parseURLString, which tries the /test/read.cgi/ form in checkURLExact
 * first and then the archive .html form in checkKakoLog. Both resolve a known board or register a
 * new hidden one, then fill a V2CParseLinkResult. Posting runs through postMessage, createThread
 * or postMultiPartMessage, which send the form, record the write time when a reply arrives and
 * classify the reply. Samba waits are kept per board URL in a cache backed by a property store,
 * and some board names are fetched on a background thread.
 */
package org.welrazo.v2c;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 2chEq-BBSクラス
 */
public class V2C2chEqBBS extends V2CBBS {
	 /** 板URL判定用Pattern */
	static final Pattern p2chEqBoard =
		Pattern.compile("https?://[0-9A-Za-z.-]+/(?:~?[\\w-]+/){1,3}");

	/**
	 * コンストラクタ
	 */
	public V2C2chEqBBS(String name, String dirName) {
		// The flags and strings below override inherited defaults; the input names (FROM, mail,
		// MESSAGE, bbs, key, time, subject) are the same field names the multipart body writes by
		// hand.
		super(name, dirName);
		bSetting = true;
		bHead = true;
		sCharset = "MS932";
		sDatContentType = "text/plain";
		sDatExt = ".dat";
		nDatFieldOffset = 0;
		// The groups are dat name, title and count: "1234567890.dat<>Title (12)" yields
		// "1234567890.dat", "Title" and "12". The space before "(" and a trailing "<>" are
		// optional.
		pSubject = Pattern.compile("([0-9]{1,10}\\.dat)<>(.+?) ?\\(([0-9]+)\\)(?:<>)?");
		bCanChangeBBSMenuURL = true;
		bUseRangeRequestHeader = true;
		bResURLSupported = true;
		bFileEndCheck = true;
		bPostSupported = true;
		bWritePreviewSupported = true;
		bCreateThreadSupported = true;
		bUpdateModelSupported = true;
		sDefaultBBSMenuURL = "http://bbsmenu.example/2chboard/bbsmenu.html";
		sSubmitInputValue = "書き込む";
		sCreateThreadSubmitInputValue = "新規スレッド作成";
		sBBSCGI = "/test/bbs.cgi";
		sTitleInputName = "subject";
		sNameInputName = "FROM";
		sMailInputName = "mail";
		sMessageInputName = "MESSAGE";
		sBBSInputName = "bbs";
		sKeyInputName = "key";
		sTimeInputName = "time";
	}

	@Override
	boolean is2chEq() {
		// Returning true lets getBoardIfPossible accept boards created under this family.
		return true;
	}

	@Override
	String getName(V2CBoardItem boardItem) {
		// A null board item, or one that is not local, gets the family name; local boards get the
		// fixed local label.
		return boardItem == null || !boardItem.isLocalBoard() ? sName : "ローカル板";
	}

	@Override
	String getCharsetString(V2CBoardItem boardItem) {
		// Boards whose URL starts with the one prefix checked here are read as UTF-8; all others
		// use sCharset, which the constructor sets to MS932.
		String urlStr = boardItem.getURLString();
		if (urlStr != null && urlStr.startsWith("http://tw.bbs.nicovideo.jp/"))
			return "UTF-8";
		return sCharset;
	}

	@Override
	void createTreeModel() {
		vTreeModel = new V2C2chEqTreeModel(this);
	}

	/**
	 * A thread over its limit (isOverNThread) has nothing more to fetch, cannot be written to and
	 * counts as finished; the three overrides keep these answers consistent.
	 */
	@Override
	boolean resToGetExists(V2CThreadItem threadItem) {
		return !threadItem.isOverNThread();
	}

	@Override
	boolean isWritable(V2CThreadItem threadItem) {
		return !threadItem.isOverNThread();
	}

	@Override
	boolean isFinished(V2CThreadItem threadItem) {
		return threadItem.isOverNThread();
	}

	V2CBoardItem createUserDefinedBoard(String name, String url) {
		// Passes this BBS and the fixed type argument 2. Callers below still check getBBS() on the
		// result, because the returned item is not assumed to belong to this instance.
		return V2CBoardItem.getBoardItem(name, url, this, 2);
	}

	@Override
	URL getRealThreadURL(V2CThreadItem threadItem, int type, int start, int end) {
		// Types 2 and 3 map to the archive location; every other type, 0 included, maps to the
		// live thread URL.
		switch (type) {
		case 0:
			return getThreadURL(threadItem);
		case 2:
		case 3:
			return getKakoThreadURL(threadItem);
		default:
			return getThreadURL(threadItem);
		}
	}

	URL getKakoThreadURL(V2CThreadItem threadItem) {
		String datName = threadItem.getDatName();
		String urlStr = new StringBuffer(threadItem.getBoardURLString()).append("kako/")
			.append(datName.charAt(0) != '9' ?
				new StringBuffer(datName.substring(0, 4)).append('/').
					append(datName.substring(0, 5)).append('/').append(datName).append(".gz").toString() :
				new StringBuffer(datName.substring(0, 3)).append('/').
					append(datName).append(".gz").toString())
			.toString();
		URL url = null;
		try {
			// On a malformed URL the exception is printed and null is returned, so callers must
			// handle null.
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			V2CMiscUtil.printMalformedURLException(e);
		}
		return url;
	}

	String getFormalThreadURLString(V2CThreadItem threadItem) {
		String urlStr = threadItem.getBoardItem().getURLString();
		// Starting one character before the board URL's trailing slash and walking back finds the
		// slash in front of the board directory; with no such slash the method returns an empty
		// string.
		int index = urlStr.length() - 2;
		while (index >= 0 && urlStr.charAt(index) != '/')
			 index--;
		if (index < 0) return "";
		String ds = threadItem.getDatNameAnyway();
		int i = ds.indexOf('.');
		if (i > 0) ds = ds.substring(0, i);
		// For a name shorter than 9 characters, such as "00123", the last '0' is at index 1, so
		// the thread number becomes "123".
		if (ds.length() < 9 && V2CBoardItem.isAtChs(urlStr)) {
			// @ちゃんねるの短いdat名は最後の'0'より後をスレ番号とする
			int j = ds.lastIndexOf('0');
			if (j >= 0)
				ds = ds.substring(j + 1);
		}
		return new StringBuffer(urlStr.substring(0, index)).append("/test/read.cgi/").
			append(urlStr.substring(index + 1)).append(ds).append("/").toString();
	}

	URL getPostURL(V2CThreadItem threadItem) {
		// A reply posts to sBBSCGI, the same path getCreateThreadURL builds when newThread is
		// false.
		return getCreateThreadURL(threadItem, false);
	}

	URL getCreateThreadURL(V2CThreadItem threadItem, boolean newThread) {
		String urlStr = threadItem.getBoardURLString();
		int index = urlStr.length() - 2;
		while (index >= 0 && urlStr.charAt(index) != '/')
			 index--;
		if (index < 0) return super.getPostURL(threadItem);
		URL url = null;
		try {
			url = new URL(new StringBuffer(urlStr.substring(0, index)).
				append(newThread ? sSubBBSCGI : sBBSCGI).toString());
		} catch (MalformedURLException e) {
			V2CMiscUtil.printMalformedURLException(e);
		}
		return url;
	}

	static String extractBoardURL(String strURL) {
		if ((strURL = trimForBoardURL(strURL)) == null)
			return null;
		Matcher m = Pattern.compile("(https?://[0-9A-Za-z.-]+(?::\\d+)?/(?:~?[\\w-]+/)*?)" +
			"(?:test/read\\.cgi/)?([\\w%-]+/)(?:\\d{9,10}/)?").matcher(strURL);
		return m.matches() ? new StringBuffer(m.group(1)).append(m.group(2)).toString() : null;
	}

	void parseURLString(String urlString, V2CParseLinkResult result, boolean needNumber) {
		// The read.cgi form is tried first; the archive form is checked only when it does not
		// match.
		if (checkURLExact(urlString, result, needNumber)) return;
		checkKakoLog(urlString, result);
	}

	V2CBoardItem getBoardIfPossible(String urlStr) {
		return getBoardIfPossible(urlStr, null);
	}

	V2CBoardItem getBoardIfPossible(String urlStr, String boardName) {
		return getBoardIfPossible(urlStr, boardName, false);
	}

	V2CBoardItem getBoardIfPossible(String urlStr, boolean maybeNot) {
		return getBoardIfPossible(urlStr, null, maybeNot);
	}

	V2CBoardItem getBoardIfPossible(String urlStr, String boardName, boolean maybeNot) {
		if (urlStr == null) return null;
		// "http://XXXX.XX/aaaaa/" = 21
		if (urlStr.length() < 20)
			return null;
		Matcher m;
		if (urlStr.charAt(7) == 'y' && urlStr.charAt(8) == 'y') {
			m = Pattern.compile("(http://yy\\d{2,3}\\.(?:60\\.kg|kakiko\\.com)/)" +
			"(?:test/read\\.cgi/)?([0-9a-z]{4,16}/)(?:\\d{9,10}/)?").matcher(urlStr);
			if (!m.matches())
				return null;
			urlStr = new StringBuffer(m.group(1)).append(m.group(2)).toString();
		} else if (V2CBoardItem.isAtChs(urlStr)) {
			m = Pattern.compile("(http://www\\d\\.atchs\\.jp/)(?:test/read\\.cgi/)?" +
				"([0-9a-z]+/)(?:\\d{1,10}/)?").matcher(urlStr);
			if (!m.matches())
				return null;
			urlStr = new StringBuffer(m.group(1)).append(m.group(2)).toString();
		} else {
			if (!maybeNot || !V2CMiscUtil.isURLString(urlStr))
				return null;
		}
		// An existing board wins. Otherwise a user-defined board is made under boardName (or "" if
		// null) and is kept, registered as hidden, only when its BBS reports is2chEq.
		V2CBoardItem boardItem = V2CBoardItem.getBoardItem(urlStr);
		if (boardItem != null) return boardItem;
		boardItem = createUserDefinedBoard(boardName != null ? boardName : "", urlStr);
		if (boardItem != null && boardItem.getBBS().is2chEq()) {
			addHiddenBoard(boardItem);
			return boardItem;
		}
		return null;
	}

	V2CBoardItem forceCreateHiddenBoard(String urlStr) {
		// Empty URLs, query strings, read.cgi links, known URLs and anything not matching
		// p2chEqBoard are refused. That pattern requires scheme, host, then one to three directory
		// segments, each optionally starting with '~' and each ending in '/'.
		if (urlStr == null || urlStr.length() == 0 || urlStr.indexOf('?') >= 0)
			return null;
		if (urlStr.indexOf("/test/read.cgi/") >= 0 || V2CBoardItem.getBoardItem(urlStr) != null)
			return null;
		if (!p2chEqBoard.matcher(urlStr).matches())
			return null;
		V2CBoardItem boardItem = createUserDefinedBoard("", urlStr);
		// The new board goes into the user-defined tree's unknown boards only when it belongs to
		// this instance; otherwise null is returned.
		if (boardItem != null && boardItem.getBBS() == this) {
			((V2CUserDefinedTreeModel)vUserDefinedBBS.vTreeModel).addUnknownBoard(boardItem);
			return boardItem;
		}
		return null;
	}

	boolean checkURLExact(String urlStr, V2CParseLinkResult result, boolean needNumber) {
		if (urlStr == null || urlStr.length() == 0)
			return false;
		String sURL = "/test/read.cgi/";
		V2CBoardItem boardItem;
		// Searching from index 10 skips the scheme and the start of the host. index1 is where the
		// board directory starts, index2 (after the increment) is where the thread number starts,
		// and index3 ends the run of digits.
		int index0 = urlStr.indexOf(sURL, 10);
		if (index0 < 0) return false;
		int length = urlStr.length();
		int index1 = index0 + sURL.length();
		int index2 = urlStr.indexOf("/", index1);
		if (index2 < 0) return false;
		index2++;
		int index3 = index2;
		while (index3 < length) {
			char c = urlStr.charAt(index3);
			if (c < '0' || '9' < c)
				break;
			index3++;
		}
		boolean b = false;
		// Keys must have 9 or 10 digits. A shorter non-empty run is accepted only for isAtChs
		// URLs, and b marks it for padding.
		if (index3 - index2 < 9) {
			// @ちゃんねるは9桁未満のスレ番号を許す
			if (index3 > index2 && V2CBoardItem.isAtChs(urlStr))
				b = true;
			else
				return false;
		} else if (index3 - index2 > 10)
			return false;
		String boardURLStr = new StringBuffer(urlStr.substring(0, index0 + 1)).
			append(urlStr.substring(index1, index2)).toString();
		String datName = new StringBuffer(urlStr.substring(index2, index3)).append(".dat").toString();
		// Padding keeps the last 13 characters of eight zeros plus the name: "123.dat" becomes
		// "00000000123.dat", which is cut at index 2 to "000000123.dat".
		if (b) {
			// 9桁に0埋めする
			datName = new StringBuffer("00000000").append(datName).toString().
				substring(datName.length() - 5);
		}
		boolean newCreate = false;
		// An unknown board URL is validated as in forceCreateHiddenBoard and registered as hidden;
		// a known board that belongs to another BBS rejects the link.
		if ((boardItem = V2CBoardItem.getBoardItem(boardURLStr)) == null) {
			if (boardURLStr.indexOf('?') >= 0)
				return false;
			if (!p2chEqBoard.matcher(boardURLStr).matches())
				return false;
			boardItem = createUserDefinedBoard("", boardURLStr);
			if (boardItem == null || boardItem.getBBS() != this)
				return false;
			addHiddenBoard(boardItem);
			newCreate = true;
		} else if (boardItem.getBBS() != this) {
			return false;
		}
		// The key from checkSubjectTxtLoaded is held only across the thread lookup and released
		// right after it.
		Object key = boardItem.checkSubjectTxtLoaded();
		result.setBoardItem(boardItem);
		V2CThreadItem threadItem = boardItem.getThreadItem(datName);
		boardItem.releaseSubjectHoldKey(key);
		if (threadItem == null) {
			/* 不明スレ */
			threadItem  = new V2CThreadItem(datName, boardItem, boardURLStr);
		}
		result.setThreadItem(threadItem);
		// Res numbers are parsed only when requested and at least one character follows the one
		// after the digits, so "…/1234567890/5" passes "5".
		if (needNumber && index3 < length - 1) {
			int[] temp = V2CResItem.getNumberInString(urlStr.substring(index3 + 1), 5003, 1000, false);
			if (temp != null)
				result.setResNumbers(temp);
		}
		// Level 1 marks a link resolved to a newly created board or to a thread whose state is
		// unknown; 0 means both were already known.
		result.setMatchLevel(newCreate || threadItem.isStateUnknown() ? 1 : 0);
		return true;
	}

	/**
	 * Returns the index of "kako/" (the board URL's length including its slash) for archive links,
	 * or 0 when the shape does not fit. s starts 31 characters from the end, the length of
	 * "kako/XXXX/XXXXX/" plus a ten-digit key and ".html".
	 */
	static int checkKakoLogURL(String kakoURLStr) {
		int s = kakoURLStr.length() - 31;
		if (s > 10 && kakoURLStr.endsWith(".html")) {
			if (kakoURLStr.charAt(s - 1) == '/') {
				if (kakoURLStr.regionMatches(s, "kako/", 0, 5)) {
					s += 5;
					int s1 = s;
					int s2 = s + 5;
					int s3 = s2 + 6;
					if (kakoURLStr.charAt(s2 - 1) == '/' && kakoURLStr.charAt(s1 - 1) == '/') {
						for (int i = 0; i < 10; i++) {
							char c = kakoURLStr.charAt(s3 + i);
							if (i != 0) {
								if (c < '0' || '9' < c)
									return 0;
							} else {
								if (c != '1')
									return 0;
							}
							if (i < 5) {
								if (kakoURLStr.charAt(s2 + i) != c)
									return 0;
								if (i < 4) {
									if (kakoURLStr.charAt(s1 + i) != c)
										return 0;
								}
							}
						}
						// s was advanced by 5, so this returns the start of "kako/".
						return s - 5;
					}
				}
			} else {
				// 9桁のスレ番号の過去ログ
				s += 8;
				if (kakoURLStr.charAt(s - 1) == '/' && kakoURLStr.regionMatches(s, "kako/", 0, 5)) {
					int s1 = s + 5;
					int s2 = s1 + 4;
					if (kakoURLStr.charAt(s2 - 1) == '/') {
						for (int i = 0; i < 9; i++) {
							char c = kakoURLStr.charAt(s2 + i);
							if (i != 0) {
								if (c < '0' || '9' < c)
									return 0;
							} else {
								if (c != '9')
									return 0;
							}
							if (i < 3) {
								if (kakoURLStr.charAt(s1 + i) != c)
									return 0;
							}
						}
						return s;
					}
				}
			}
		}
		return 0;
	}

	boolean checkKakoLog(String kakoURLStr, V2CParseLinkResult result) {
		int s = checkKakoLogURL(kakoURLStr);
		if (s > 0) {
			int length = kakoURLStr.length();
			String datName;
			// A slash 16 characters from the end means a ten-digit key before ".html"; otherwise
			// the last nine digits are taken. In either case ".dat" is appended.
			if (kakoURLStr.charAt(length - 16) == '/')
				datName = new StringBuffer(kakoURLStr.substring(length - 15, length - 5)).
					append(".dat").toString();
			else
				datName = new StringBuffer(kakoURLStr.substring(length - 14, length - 5)).
					append(".dat").toString();
			// This path sets only the thread item and match level on the result, with no board
			// item and no res numbers.
			String boardURLStr = kakoURLStr.substring(0, s);
			V2CBoardItem boardItem;
			boolean newCreate = false;
			if ((boardItem = V2CBoardItem.getBoardItem(boardURLStr)) == null) {
				if (boardURLStr.indexOf('?') >= 0)
					return false;
				if (!p2chEqBoard.matcher(boardURLStr).matches())
					return false;
				boardItem = createUserDefinedBoard("", boardURLStr);
				if (boardItem == null || boardItem.getBBS() != this)
					return false;
				addHiddenBoard(boardItem);
				newCreate = true;
			} else if (boardItem.getBBS() != this) {
				return false;
			}
			Object key = boardItem.checkSubjectTxtLoaded();
			V2CThreadItem threadItem = boardItem.getThreadItem(datName);
			boardItem.releaseSubjectHoldKey(key);
			if (threadItem == null) {
				/* 不明スレ */
				threadItem  = new V2CThreadItem(datName, boardItem, boardURLStr);
			}
			result.setThreadItem(threadItem);
			result.setMatchLevel(newCreate || threadItem.isStateUnknown() ? 1 : 0);
			return true;
		}
		return false;
	}

	V2CResItem createResItemForPreview(V2CThreadRes threadRes, V2CThreadItem threadItem,
			String xName, String xMail, String trailDate, String message, V2CResItem beforeRes, String date) {
		V2CBoardItem boardItem = threadItem.getBoardItem();
		boolean isCapped = false;
		// Caps対応
		if (xMail != null) {
			int index = xMail.indexOf('#');
			if (index >= 0) {
				isCapped = true;
				xMail = xMail.substring(0, index);
				if (V2CMiscUtil.isEqual(boardItem.getSettingNoName(), xName))
					xName = null;
			}
		}
		if (xName != null) {
			// Trip対応
			xName = checkTrip(xName, threadItem.getBoardItem());
			// "fusianasan" in the name is replaced by the host name from getHostName(false),
			// framed by "</b>" and "<b>". For example, "abcfusianasandef" becomes "abc</b>" + host
			// + "<b>def"; 10 is that word's length.
			int index = xName.indexOf("fusianasan");
			if (index >= 0)
				xName = new StringBuffer((index != 0 ? xName.substring(0, index) : "")).
					append("</b>").append(V2CMiscUtil.getHostName(false)).append("<b>").
					append(index + 10 < xName.length() ? xName.substring(index + 10) : "").toString();
		}
		if (isCapped) {
			if (xName != null)
				xName = new StringBuffer(xName).append("＠キャップ ★").toString();
			else
				xName = "キャップ ★";
		}
		// dfForWritePreview is used when the previous res has seconds; dfForWritePreviewM is used
		// otherwise, including when there is no previous res. trailDate is appended when it is
		// non-empty.
		String dateSt = (beforeRes == null ||
			!beforeRes.hasSecond()) ? dfForWritePreviewM.format(new Date()) :
				dfForWritePreview.format(new Date());
		if (trailDate != null && trailDate.length() > 0)
			dateSt = new StringBuffer(dateSt).append(trailDate).toString();
		// The preview res gets number 0.
		return new V2CResItem(0, xName, xMail, dateSt, message, null, threadRes);
	}

	boolean createThreadByMultiPart(V2CNameAndMail nameAndMail,
			String title, String message,
			V2CFileUploadParameters param, V2CThreadItem threadItem) {
		return postMultiPartMessage(nameAndMail, title, message, param, threadItem);
	}

	boolean postMessageByMultiPart(V2CNameAndMail nameAndMail,
			String message, V2CFileUploadParameters param, V2CThreadItem threadItem) {
		return postMultiPartMessage(nameAndMail, null, message, param, threadItem);
	}

	private boolean postMultiPartMessage(V2CNameAndMail nameAndMail,
			String title, String message,
			V2CFileUploadParameters param, V2CThreadItem threadItem) {
		byte[] fileContent = null;
		String fileExtension = null;
		String mimeTypeString = null;
		boolean bFileRead = false;
		V2CBoardItem boardItem = threadItem.getBoardItem();
		// A V2CNewThreadItem selects the creation submit label and the subject part, and leaves
		// out the key part.
		boolean isNew = threadItem instanceof V2CNewThreadItem;
		String fileName = param.sFileName;
		String delpass = param.sDelPass;
		int mediaType = param.iMediaType;
		// Media types 0 and 100 add a file part. Type 0 needs a MIME type guessed by the board's
		// image properties, and no guess aborts. Type 100 is sent as application/octet-stream.
		// Other values send no file part.
		boolean bHaveFile = mediaType == 0 || mediaType == 100;
		// With a file media type but no file name, bFileRead stays false and an empty file part is
		// sent instead.
		if (fileName != null && fileName.length() > 0 && bHaveFile) {
			File file = new File(fileName);
			if (mediaType == 0) {
				mimeTypeString = boardItem.getImageBBSProps().guessMimeType(file);
				if (mimeTypeString == null)
					return false;
			} else
				mimeTypeString = "application/octet-stream";
			fileContent = V2CLocalFileHandler.restoreBytesFromFile(file);
			if (fileContent == null) {
				V2CSwingUtil.showErrorMessage("ファイル読み込みエラー");
				return false;
			}
			bFileRead = true;
			fileExtension = V2CLocalFileHandler.getFileExtension(file);
		}
		String title1 = isNew ? "新規スレッド作成" : "書き込む";
		String name = nameAndMail.getPostName();
		if (name != null)
			name = V2CJPConverter.replaceWaveDash(name);
		String mail = nameAndMail.getPostMail();
		if (mail != null)
			mail = V2CJPConverter.replaceWaveDash(mail);
		if (message != null)
			message = V2CJPConverter.replaceWaveDash(message);
		String bbsName = threadItem.getBoardString();
		String datName = isNew ? null : threadItem.getThreadKey();
		long writeTime = threadItem.getTimeForPost();
		if (writeTime <= 0) writeTime = System.currentTimeMillis();
		// The time field is the post time in seconds minus 100; a time of 250000 ms gives "150".
		// Without a stored time the current clock is used.
		String timeString = String.valueOf(writeTime / 1000 - 100);
		// The boundary is chosen from every text field and the file bytes; a null result aborts
		// before anything is sent.
		String boundaryStr = V2CHttpUtil.getMultiPartBoundary(new String[] {
			title1, name, mail, message, bbsName,
			datName, timeString	}, fileContent);
		if (boundaryStr == null) {
			V2CSwingUtil.showErrorMessage("multipart/form-data; boundary error!");
			return false;
		}
		// Each boundaryItem ends the previous field's value and opens the next part, so every
		// field is its Content-Disposition line, a blank line and then its value.
		String boundaryItem = new StringBuffer("\r\n--").append(boundaryStr).append("\r\n").toString();
		// header
		StringBuffer header = new StringBuffer(1024);
		// Parts before the file bytes are submit, FROM, mail, subject (new threads only), MESSAGE,
		// and then the file part headers.
		header.append("--").append(boundaryStr).append("\r\n");
		if (title1 != null) {
			header.append("Content-Disposition: form-data; name=\"").append("submit").append("\"\r\n\r\n").
					append(title1).append(boundaryItem);
		}
		header.append("Content-Disposition: form-data; name=\"").append("FROM").append("\"\r\n\r\n");
		if (name != null)
			header.append(name);
		header.append(boundaryItem);
		header.append("Content-Disposition: form-data; name=\"").append("mail").append("\"\r\n\r\n");
		if (mail != null)
			header.append(mail);
		if (isNew) {
			header.append(boundaryItem);
			header.append("Content-Disposition: form-data; name=\"").append("subject").append("\"\r\n\r\n");
			if (title != null)
				header.append(V2CJPConverter.replaceWaveDash(title));
		}
		header.append(boundaryItem);
		header.append("Content-Disposition: form-data; name=\"").append("MESSAGE").append("\"\r\n\r\n");
		if (message != null)
			header.append(message);
		header.append(boundaryItem);
		if (bHaveFile) {
			if (bFileRead) {
				header.append("Content-Disposition: form-data; name=\"");
				header.append("file\"; filename=\"filename");
				if (fileExtension != null)
					header.append('.').append(fileExtension);
				header.append("\"\r\n");
				header.append("Content-Type: ").append(mimeTypeString).append("\r\n\r\n");
			} else {
				header.append("Content-Disposition: form-data; name=\"");
				header.append("file\"; filename=\"\"\r\n");
				header.append("Content-Type: application/octet-stream\r\n\r\n");
			}
		}
		// end footer
		StringBuffer ending = new StringBuffer(1024);
		// The ending closes the file part, then adds pass if a delete password was given (even an
		// empty one), bbs, key (existing threads only), time and the closing boundary with "--".
		if (bHaveFile)
			ending.append(boundaryItem);
		if (delpass != null) {
			ending.append("Content-Disposition: form-data; name=\"").append("pass").append("\"\r\n\r\n");
			if (delpass.length() > 0)
				ending.append(delpass);
			ending.append(boundaryItem);
		}
		ending.append("Content-Disposition: form-data; name=\"").append("bbs").append("\"\r\n\r\n");
		if (bbsName != null)
			ending.append(bbsName);
		if (!isNew) {
			ending.append(boundaryItem);
			ending.append("Content-Disposition: form-data; name=\"").append("key").append("\"\r\n\r\n");
			if (datName != null)
				ending.append(datName);
		}
		ending.append(boundaryItem);
		ending.append("Content-Disposition: form-data; name=\"").append("time").append("\"\r\n\r\n");
		ending.append(timeString).append("\r\n--").append(boundaryStr).append("--\r\n");
		byte[] headerBytes;
		byte[] endingBytes;
		try {
			// Both text segments are encoded as MS932, while the file bytes are copied unchanged
			// between them.
			headerBytes = header.toString().getBytes("MS932");
			endingBytes = ending.toString().getBytes("MS932");
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		// contentBytes holds the header bytes, then the file bytes when a file was read, then the
		// ending bytes.
		int arraySize = headerBytes.length + endingBytes.length;
		if (bFileRead)
			arraySize += fileContent.length;
		byte[] contentBytes = new byte[arraySize];
		System.arraycopy(headerBytes, 0, contentBytes, 0, headerBytes.length);
		int tempLength = headerBytes.length;
		if (bFileRead) {
			System.arraycopy(fileContent, 0, contentBytes, tempLength, fileContent.length);
			tempLength += fileContent.length;
		}
		System.arraycopy(endingBytes, 0, contentBytes, tempLength, endingBytes.length);
		V2CProxyItem proxyItem = nameAndMail.getWriteProxy();
		boolean result = false;
		// Every path inside this loop ends in break, so one request is sent.
		for (int i = 0; i < 5; i++) {
			long start = System.currentTimeMillis();
			V2CHttpUtil.CAndC cac = V2CHttpUtil.postMultiPartMessage(
				getPostURL(threadItem),
				threadItem.getReferer(), boundaryStr, contentBytes, proxyItem, "MS932");
			String code = null;
			if (cac == null || (code = cac.getContents()) == null) {
				String errorMessage = "unknown reason";
				if (cac != null)
					errorMessage = cac.getErrorMessage();
				if (errorMessage == null)
					errorMessage = "unknown reason";
				V2CSwingUtil.showErrorMessage(new StringBuffer().append("write error\n(").
					append(errorMessage).append(")").toString());
				break;
			}
			// The write time goes to the board for a new thread and to the thread otherwise.
			V2CBoardItem.setWriteTime(isNew ? boardItem : threadItem, start, cac);
			// Because the test is > 0, a marker at position 0 is not counted. Without either
			// marker, a 302 reply is a success, and any other reply shows a warning but still
			// returns true.
			if (code.indexOf("書きこみました") > 0) {
				result = true;
			} else if (code.indexOf("ＥＲＲＯＲ") > 0) {
				showWriteErrorMessage(code);
				result = false;
			} else {
				if (cac.getResponseCode() == 302) {
					result = true;
				} else {
					showWriteWarningMessage(code);
					result = true;
				}
			}
			break;
		}
		return result;
	}

	boolean createThread(String title, V2CNameAndMail nameAndMail,
		String message, V2CThreadItem threadItem) {
		V2CBoardItem boardItem = threadItem.getBoardItem();
		// Local boards skip the network and succeed when the local thread is created.
		if (boardItem.isLocalBoard())
			return V2CLocalThreadUtil.createLocalThread(title, nameAndMail, message, boardItem) != null;
		String encodingName = boardItem.getCharsetString();
		// Wave dashes are replaced according to the board's charset before the form is built with
		// the creation submit label and the value from getBBSKeyTime.
		title = V2CJPConverter.replaceWaveDash(title, encodingName);
		String name = V2CJPConverter.replaceWaveDash(nameAndMail.getPostName(), encodingName);
		String mail = V2CJPConverter.replaceWaveDash(nameAndMail.getPostMail(), encodingName);
		message = V2CJPConverter.replaceWaveDash(message, encodingName);
		String msg = createCreateThreadMessage(sCreateThreadSubmitInputValue, title,
			name, mail, message, threadItem.getBBSKeyTime(), encodingName);
		V2CProxyItem proxyItem = nameAndMail.getWriteProxy();
		boolean result = false;
		// The loop continues only on a samba error whose wait the user accepts in
		// V2CSambaMessagePanel, and it then resends the same form, up to five requests in all.
		// Every other outcome breaks out.
		for (int i = 0; i < 5; i++) {
			long start = System.currentTimeMillis();
			V2CHttpUtil.CAndC cac = V2CHttpUtil.postMessage(
				getCreateThreadURL(threadItem, false), threadItem.getReferer(),
				msg, proxyItem, encodingName, true);
			String code = null;
			if (cac == null || (code = cac.getContents()) == null) {
				String errorMessage = "unknown reason";
				if (cac != null)
					errorMessage = cac.getErrorMessage();
				if (errorMessage == null)
					errorMessage = "unknown reason";
				V2CSwingUtil.showErrorMessage(new StringBuffer().append("write error\n(").
					append(errorMessage).append(")").toString());
				break;
			}
			V2CBoardItem.setWriteTime(boardItem, start, cac);
			// A status tag decides the result. true succeeds; false and check warn but succeed.
			// error with a positive samba wait stores that wait for the board, and error without
			// one fails. cookie, or a declined samba wait, leaves result false.
			Matcher m = pPostStatusTag.matcher(code);
			if (m.find()) {
				String matched = m.group(1);
				if (matched.equals("true")) {
					result = true;
				} else if (matched.equals("false")) {
					showWriteWarningMessage(code);
					result = true;
				} else if (matched.equals("error")) {
					int sec;
					if ((sec = checkSamba24(code, threadItem, false)) > 0) {
						setSamba24Time(sec, threadItem.getBoardItem());
						if (V2CSambaMessagePanel.showMessage(code, sec, threadItem)) {
							continue;
						}
					} else {
						showWriteErrorMessage(code);
						result = false;
					}
				} else if (matched.equals("check")) {
					showWriteWarningMessage(code);
					result = true;
				} else if (matched.equals("cookie")) {
				}
				break;
			}
			// Without a status tag, the reply text is searched for the success and error markers
			// as in postMultiPartMessage.
			if (code.indexOf("書きこみました") > 0) {
				result = true;
			} else if (code.indexOf("ＥＲＲＯＲ") > 0) {
				showWriteErrorMessage(code);
				result = false;
			} else {
				if (cac.getResponseCode() == 302) {
					result = true;
				} else {
					showWriteWarningMessage(code);
					result = true;
				}
			}
			break;
		}
		return result;
	}

	boolean postMessage(V2CNameAndMail nameAndMail, String message, V2CThreadItem threadItem) {
		V2CBoardItem boardItem = threadItem.getBoardItem();
		if (boardItem.isLocalBoard())
			return V2CLocalThreadUtil.postLocalMessage(nameAndMail, message, threadItem);
		String encodingName = boardItem.getCharsetString();
		String name = V2CJPConverter.replaceWaveDash(nameAndMail.getPostName(), encodingName);
		String mail = V2CJPConverter.replaceWaveDash(nameAndMail.getPostMail(), encodingName);
		message = V2CJPConverter.replaceWaveDash(message, encodingName);
		String msg = createPostMessage(name, mail, message, threadItem.getBBSKeyTime(), encodingName);
		// 2ch2に投稿する場合のみcheckitはfalse
		V2CProxyItem proxyItem = nameAndMail.getWriteProxy();
		boolean bCheckIt = true;
		// For boards under the one URL prefix checked here the post is sent with checkIt false;
		// all others send true.
		if (boardItem.getURLString().startsWith("http://bbs.2ch2.net/"))
			bCheckIt = false;
		boolean result = false;
		for (int i = 0; i < 5; i++) {
			long start = System.currentTimeMillis();
			V2CHttpUtil.CAndC cac = V2CHttpUtil.postMessage(
				getPostURL(threadItem), threadItem.getReferer(),
				msg, proxyItem, encodingName, bCheckIt);
			// An interrupt during the request returns false before the reply is read or the write
			// time is recorded.
			if (Thread.currentThread().isInterrupted())
				return false;
			String code = null;
			if (cac == null || (code = cac.getContents()) == null) {
				String errorMessage = "unknown reason";
				if (cac != null)
					errorMessage = cac.getErrorMessage();
				if (errorMessage == null)
					errorMessage = "unknown reason";
				V2CSwingUtil.showErrorMessage(new StringBuffer().append("write error\n(").
					append(errorMessage).append(")").toString());
				break;
			}
			V2CBoardItem.setWriteTime(threadItem, start, cac);
			Matcher m = pPostStatusTag.matcher(code);
			if (m.find()) {
				String matched = m.group(1);
				if (matched.equals("true")) {
					result = true;
				} else if (matched.equals("false")) {
					showWriteWarningMessage(code);
					result = true;
				} else if (matched.equals("error")) {
					int sec;
					if ((sec = checkSamba24(code, threadItem, false)) > 0) {
						setSamba24Time(sec, threadItem.getBoardItem());
						if (V2CSambaMessagePanel.showMessage(code, sec, threadItem)) {
							continue;
						}
					} else {
						showWriteErrorMessage(code);
						result = false;
					}
				} else if (matched.equals("check")) {
					showWriteWarningMessage(code);
					result = true;
				} else if (matched.equals("cookie")) {
				}
				break;
			}
			if (code.indexOf("書きこみました") > 0) {
				result = true;
			} else if (code.indexOf("ＥＲＲＯＲ") > 0) {
				showWriteErrorMessage(code);
				result = false;
			} else {
				if (cac.getResponseCode() == 302) {
					result = true;
				} else {
					showWriteWarningMessage(code);
					// Unlike createThread, an unmarked reply counts as success here only with
					// response code 200; 302 is handled just above.
					result = cac.getResponseCode() == 200;
				}
			}
			break;
		}
		return result;
	}

	int getSamba24Time(V2CBoardItem boardItem) {
		// Lookup order is the in-memory cache, then the property stored under the board URL,
		// caching what was found; a board with neither gets 0.
		int sec = getSamba24TimeCache(boardItem);
		if (sec >= 0)
			return sec;
		sec = getSamba24Property().getInt(boardItem.getURLString(), -1);
		if (sec >= 0) {
			cacheSamba24Time(sec, boardItem);
			return sec;
		}
		return 0;
	}

	void setSamba24Time(int sec, V2CBoardItem boardItem) {
		// Negative values and values equal to the current one are ignored. The whole cache is
		// cleared before the property changes: a positive wait is stored, zero removes the entry,
		// and the new value is then cached.
		if (sec < 0 || sec == getSamba24Time(boardItem))
			return;
		clearSamba24Cache();
		V2CProperty prop = getSamba24Property();
		String boardURLStr = boardItem.getURLString();
		if (sec > 0)
			prop.putInt(boardURLStr, sec);
		else
			prop.remove(boardURLStr);
		cacheSamba24Time(sec, boardItem);
	}

	String getSamba24SPMessage(V2CBoardItem boardItem) {
		return "板のSamba時間の設定[秒]：";
	}

	void checkName(V2CBoardItem boardItem) {
		// For URLs matching the first pattern, the name is the second path segment, URL-decoded as
		// UTF-8. Other non-isAtChs boards call getSettingProperty and return, and isAtChs boards
		// fetch the title from the board page.
		if (!shouldCheckName(boardItem)) return;
		String boardURLStr = boardItem.getURLString();
		Matcher m = Pattern.compile("(http://[\\w-]+\\.ula\\.cc/)([^/]+)/").matcher(boardURLStr);
		if (m.matches()) {
			boardItem.forceSetName(V2CJPConverter.urlDecode(m.group(2), "UTF-8"));
			return;
		} else if (!V2CBoardItem.isAtChs(boardURLStr)) {
			boardItem.getSettingProperty();
			return;
		}
		getNameFromHTML(boardItem, boardURLStr);
	}

	static void getNameFromHTML(final V2CBoardItem boardItem, final String urlString) {
		// Runs on a new thread, so the name is set asynchronously after checkName returns. The
		// first <title> of the page read as MS932 is used, falling back to the board directory and
		// then to a fixed unknown-name label.
		new Thread(new Runnable() {
			public void run() {
				String htmlFile = V2CHttpUtil.getHTMLFile(urlString, "MS932");
				String title = null;
				if (htmlFile != null) {
					Matcher m = Pattern.compile("<title>([^<]+)</title>").matcher(htmlFile);
					if (m.find())
						title = m.group(1);
				}
				if (title == null)
					title = boardItem.getBoardDir();
				boardItem.forceSetName(title != null ? title : "板名不明");
			}
		}).start();
	}
}
