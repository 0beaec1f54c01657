/*
 * Holds one dat-format thread in memory as res items built from its local log, and keeps that log
 * in step with the server. parseLocalDat splits the file at newline bytes, records each line's
 * byte offset in llResOffset, and turns each line into a res through createResItemFromBytes and
 * registerResItem; getDatLine later reads one line back from disk by that offset. doUpdate drives
 * doUpdateThread, which requests the bytes past the local length; appendToDatFile writes each
 * complete received line to the append stream before it becomes a res, so lDatSize grows with the
 * file. Hidden, AA and separator states by res number live in the thread's properties and are
 * reloaded by restoreResStates before any res is built, because applyNG reads them; labels are
 * saved through V2CResLabel and checks stay in memory. The whole-file edits and the log deletion
 * take vFileOpLock and close the append stream first.
 */
package org.welrazo.v2c;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// 掲示板(dat形式)のスレッドの内容: ローカルのdatの読み込み、差分取得、レスのNG・非表示・チェック・AA・ラベル
class V2CBBSThreadRes extends V2CThreadRes
{
	// レス番による非表示・AA設定・区切りのスレッドプロパティのキー
	static final String sResNumHideKey = V2CNGWordMatrix.sKeyPrefix + "ResNums:";
	/**
	 * Value is a comma list such as "3,7N" as written by createResNumsString with bHide false: a
	 * bare number forces AA and a trailing N forces non-AA.
	 */
	static final String sAAResKey = "ThreadView.AARes:";
	/**
	 * Value is tab-separated "index:text" entries; getSeparators parses it and saveSeparators
	 * writes it with the keys sorted.
	 */
	static final String sResSeparatorsKey = "ThreadView.ResSeparators";

	// 更新の状態(2ch等のサブクラスが使う)
	boolean bExplicitUpdate;           // 明示的な更新要求
	boolean bKakoDatTried;             // 過去ログを試した
	boolean bCheckFirstLine;           // 受信した最初の行を調べる
	boolean bFileEndMatch;             // 差分の先頭がローカルの末尾と一致した
	/**
	 * Result of the last doUpdateThread call in doUpdate; hasUpdateSucceeded also requires
	 * nRetCode to be RETCODE_OK.
	 */
	boolean bUpdateSucceeded;
	/**
	 * Set at the end of doUpdate from the two NOTACTIVE return codes and read back through
	 * wasNotActive.
	 */
	boolean bNotActive;

	// 受信中の行の組み立て
	byte[] cBufUpd = new byte[8192];
	/**
	 * Count of bytes at the front of cBufUpd that are held over from the previous chunk because no
	 * newline ended them yet.
	 */
	int ipcBufUpd;
	/**
	 * Opened lazily by getDatOutputStream in append mode. closeDatOutputStream closes it at the
	 * end of each doUpdate and before the file is deleted or rewritten.
	 */
	private OutputStream osDat;
	/**
	 * Used only as a monitor around reading, deleting and rewriting the local dat.
	 */
	private final Object vFileOpLock = new byte[0];

	// 各レスのdat中の位置(バイト)とdatの大きさ
	private long[] llResOffset = new long[1010];
	/**
	 * Byte length of the dat as parsed or appended so far; each appended line advances it by its
	 * length including the newline.
	 */
	private long lDatSize;

	// レスごとの状態
	private byte[] blResNumHide = new byte[0];
	/**
	 * Explicit AA choice by res number (AA_SET or AA_UNSET); an index past the end reads as
	 * AA_AUTO.
	 */
	private byte[] blAARes = new byte[0];
	private byte[] blAAAuto = new byte[0];       // 0:未判定 1:AA 2:AAでない
	/**
	 * In-memory check marks by res number; nothing here saves them.
	 */
	private boolean[] blResChecked = new boolean[0];
	/**
	 * Labels by res number, restored from and saved through V2CResLabel; left null while searching
	 * logs.
	 */
	private V2CResLabel[] vlResLabels;
	/**
	 * Lazily built cache of separator texts; null means getSeparators reparses the property on the
	 * next call.
	 */
	private HashMap hmSeparators;
	/**
	 * When set, getAddressBarString shows this link instead of the one the BBS builds.
	 */
	private String sOriginalLink;
	/**
	 * Created by beginCheckThreadScript and released by endCheckThreadScript; each new res is
	 * passed to its script.
	 */
	private V2CScriptThread vCheckScriptThread;

	V2CBBSThreadRes(V2CThreadPanel p)
	{
		// With a panel, the replace strings are loaded and the NG matrix and both highlight sets
		// are shared with the panel.
		super(p);
		loadReplaceStrTxt();
		vNGWordMatrix = p.getNGWordMatrix();
		vKeywordHighlightSet = p.getKeywordHighlightSet();
		vNameKWHighlightSet = p.getNameKWHighlightSet();
	}

	V2CBBSThreadRes(V2CThreadItem t)
	{
		// Built from the thread item alone; this constructor sets neither the NG matrix nor the
		// highlight sets.
		super(t);
	}

	//////////////////////////////////////////////////////////////////////
	// ローカルのdat
	//

	File getLocalDatFile()
	{
		// May be null, so every caller here checks it before use.
		return vtiThreadItem.getLocalFile();
	}

	//
	// 追記用の出力(更新の終わりに閉じる)
	//
	OutputStream getDatOutputStream()
	{
		if (osDat == null) {
			File f = getLocalDatFile();
			if (f != null) {
				// If the stream can't be opened osDat stays null and appendLine reports failure.
				osDat = V2CLocalFileHandler.getOutputStream(f, true);
			}
		}
		return osDat;
	}

	private void closeDatOutputStream()
	{
		OutputStream os = osDat;
		// Cleared before closing so the next getDatOutputStream call opens a fresh stream.
		osDat = null;
		if (os != null) {
			V2CLocalFileHandler.closeOutputStream(os);
		}
	}

	//
	// ローカルのdatを読んでレスを作る
	//
	boolean parseLocalDat(boolean numIsValid, boolean remote)
	{
		V2CThreadItem thi = vtiThreadItem;
		int nRes;
		// For a remote reload the current res count becomes the new threshold, so every res
		// already shown counts as old.
		if (remote) {
			nRes = getNRes();
			resetState(!bForLogSearch);
			nNewResTh0 = nRes;
		} else {
			// For a first load the saved res count and new-res threshold come from the thread
			// item.
			nRes = thi.getNResGet();
			resetState(false);
			nNewResTh0 = thi.getNewThreshold();
		}
		// Must run before any res is built, because applyNG reads blResNumHide for each res as it
		// is registered.
		restoreResStates();
		beginCheckThreadScript();
		// Offsets and size restart at zero because every line is rebuilt from the start of the
		// file.
		lDatSize = 0;
		synchronized (vFileOpLock) {
			File f = getLocalDatFile();
			BufferedInputStream bis = f != null && f.isFile() ? V2CLocalFileHandler.getBufferedInputStream(f) : null;
			if (bis != null) {
				try {
					byte[] buf = new byte[8192];
					int nFilled = 0;
					long lPos = 0;
					int nRead;
					// Each newline ends a line whose start is lPos + start; lPos counts the bytes
					// already moved out of the buffer.
					while ((nRead = bis.read(buf, nFilled, buf.length - nFilled)) >= 0) {
						nFilled += nRead;
						int start = 0;
						for (int i = 0; i < nFilled; i++) {
							if (buf[i] == '\n') {
								setResOffset(nRes0, lPos + start);
								createResItemFromBytes(buf, start, i - start, false);
								start = i + 1;
							}
						}
						// The partial line after the last newline moves to the buffer front and
						// the next read appends to it.
						lPos += start;
						System.arraycopy(buf, start, buf, 0, nFilled - start);
						nFilled -= start;
						// A line longer than the buffer would leave no room to read; for example,
						// a 10000-byte line in the 8192-byte buffer fills it with no newline, so
						// it doubles to 16384 before the next read.
						if (nFilled == buf.length) {
							buf = Arrays.copyOf(buf, buf.length * 2);
						}
					}
					// 改行のない最後の行
					if (nFilled > 0) {
						setResOffset(nRes0, lPos);
						createResItemFromBytes(buf, 0, nFilled, false);
					}
					// Counts the final unterminated line as well, so lDatSize equals the bytes
					// read.
					lDatSize = lPos + nFilled;
				} catch (IOException e) {
					System.out.println(e.getMessage());
					// On a read error the method returns before the recursive hide and the state
					// update.
					return false;
				} finally {
					V2CLocalFileHandler.closeInputStream(bis);
				}
			}
		}
		applyRecursiveHide(0);
		// Marks where the local res end, so later steps know which res the update adds.
		nResLocal0 = nRes0;
		if (!remote && nRes0 < nRes) {
			// When the file holds fewer res than the item recorded, the threshold shifts by the
			// shortfall; for example, 100 recorded, threshold 90 and 95 in the file give threshold
			// 85.
			nNewResTh0 -= nRes - nRes0;
		}
		// A remote reload stops at LOCALREADY while a plain local load is already complete.
		updateState(remote ? LOCALREADY : ALLREADY, true);
		return true;
	}

	void reReadLocalFile()
	{
		// Treated as a remote reload, so all res now in the file count as old.
		parseLocalDat(true, true);
	}

	private void setResOffset(int n, long lPos)
	{
		if (n >= llResOffset.length) {
			// Grows to at least n + 1 and at least double; for example, a 1010-entry array and n =
			// 1010 becomes 2020 entries.
			llResOffset = Arrays.copyOf(llResOffset, Math.max(n + 1, llResOffset.length * 2));
		}
		llResOffset[n] = lPos;
	}

	//
	// datの1行からレスを作って加える(bNew: 取得したばかりのレス)
	//
	V2CResItem createResItemFromBytes(byte[] bl, int nLen, boolean bNew)
	{
		// For a freshly received line the offset is the current end of the dat, and nLen includes
		// the newline, so lDatSize keeps matching the file length.
		if (bNew) {
			setResOffset(nRes0, lDatSize);
			lDatSize += nLen;
		}
		return createResItemFromBytes(bl, 0, nLen, bNew);
	}

	private V2CResItem createResItemFromBytes(byte[] bl, int nOfs, int nLen, boolean bNew)
	{
		// Line breaks are trimmed from the text only; the stored offsets and sizes still include
		// them.
		while (nLen > 0 && (bl[nOfs + nLen - 1] == '\n' || bl[nOfs + nLen - 1] == '\r')) {
			nLen--;
		}
		String line;
		try {
			line = new String(bl, nOfs, nLen, sCharset);
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform charset when the board's charset name is not supported.
			line = new String(bl, nOfs, nLen);
		}
		if (bCheckFirstLine && bNew) {
			// A rejected first line returns null before nRes0 moves, so no res is added for it.
			if (!checkFirstLine(line)) {
				return null;
			}
		}
		// The title comes from the fifth field of the first res, and only while no title is set.
		if (nRes0 == 0 && sThreadTitle == null) {
			String t = getTitleField(line);
			if (t != null && t.length() > 0) {
				setThreadTitle(V2CResItem.replaceEscapes(t));
			}
		}
		// The res is added before it is registered, and nRes0 advances last, so the res carries
		// index nRes0 while its ID, references and NG are counted.
		V2CResItem item = createResItem(nRes0, line);
		addResItem(item);
		registerResItem(item);
		nRes0++;
		addProgressValue(1);
		return item;
	}

	//
	// 受信した最初の行を調べる(2ch等で上書き、使えない行ならfalse)
	//
	boolean checkFirstLine(String sFirstLine)
	{
		// The flag is cleared so only the first received line is checked; the base class accepts
		// any line.
		bCheckFirstLine = false;
		return true;
	}

	private static String getTitleField(String line)
	{
		String[] f = V2CResItem.splitDatLine(line);
		// A line with fewer than five fields has no title field.
		return f.length > 4 ? f[4] : null;
	}

	//
	// datの行からレスを作る
	//
	V2CResItem createResItem(int iRes, String line)
	{
		// The Shitaraba flag lets the line be split in that board's field layout; doParse then
		// parses the res with the shared name table.
		V2CResItem item = V2CResItem.createFromDatLine(iRes, line, vBBS.isJBBSShitarabaBBS(), this);
		item.doParse(this, hmName);
		return item;
	}

	V2CResItem createNewResItem(String resSource)
	{
		// Builds a res numbered 0 from a source line without adding or registering it, so thread
		// counts stay unchanged.
		if (resSource == null) {
			return null;
		}
		V2CResItem item = createResItem(0, resSource);
		return item;
	}

	//
	// 加えたレスのID・補助情報・参照数・NGを数える
	//
	private void registerResItem(V2CResItem item)
	{
		String id = item.getIDForDupCheck2();
		// IDs of one character or starting with "?" are not counted; each counted res gets its
		// running occurrence number, so the third res with one ID gets index 3.
		if (id != null && id.length() > 1 && !id.startsWith("?")) {
			// Locked because getIDRepNum reads the same map under this lock.
			synchronized (hmID) {
				int[] c = (int[])hmID.get(id);
				if (c == null) {
					c = new int[1];
					hmID.put(id, c);
				}
				item.setIDIndex(++c[0]);
			}
		}
		String aux = item.getAuxString();
		// Same running count as the ID, kept per auxiliary string.
		if (aux != null) {
			synchronized (hmAux) {
				int[] c = (int[])hmAux.get(aux);
				if (c == null) {
					c = new int[1];
					hmAux.put(aux, c);
				}
				item.setAuxRepNum(++c[0]);
			}
		}
		// 参照されているレスの参照数
		int[] refs = item.getAllResRef(null);
		if (refs != null) {
			for (int k = 0; k < refs.length; k++) {
				// Only res already loaded gain a reference; a reference to a later or missing
				// number finds null and is skipped.
				V2CResItem r = getResItem(refs[k]);
				if (r != null) {
					r.setRefCount(r.getRefCount() + 1);
				}
			}
		}
		// Log search builds res only for matching, so NG words and the check script are not
		// applied.
		if (!bForLogSearch) {
			applyNG(item);
			checkResWithScript(item);
		}
	}

	//
	// NGとレス番の非表示を一つのレスに適用する
	//
	private void applyNG(V2CResItem item)
	{
		int n = item.getResIndex();
		// The first res is spared NG words unless the apply-to-1 setting is on.
		if (n == 0 && !V2CNGWordMatrix.getApplyTo1()) {
			item.resetDisplayState();
		} else {
			item.findNGWords(this);
		}
		// The per-number hide setting is applied after the NG words, so a forced show (RESNUMSHOW)
		// clears whatever the NG words set.
		int h = n < blResNumHide.length ? blResNumHide[n] : NORESNUMHIDE;
		if (h == RESNUMHIDE || h == RESNUMHIDETP) {
			item.setResNumHide(true, h == RESNUMHIDETP);
		} else if (h == RESNUMSHOW) {
			item.resetDisplayState();
		}
	}

	//
	// 非表示のレスを参照するレスを非表示にする(from以降)
	//
	private void applyRecursiveHide(int from)
	{
		// Runs only when the recursive NG setting is on.
		if (bForLogSearch || !V2CNGWordMatrix.getRecursive()) {
			return;
		}
		int nMax = V2CNGWordMatrix.getMaxRecDepth();
		// depth[i] holds how many reference steps res i is from a directly hidden res.
		int[] depth = new int[nResItem];
		// getAllResRef fills buf with the count in buf[0] and the referenced numbers after it.
		int[] buf = new int[101];
		for (int i = Math.max(from, 0); i < nResItem; i++) {
			V2CResItem item = vlResItem[i];
			// Res already hidden or forced visible are left alone.
			if (item == null || !item.isNotNG() || getResNumHide(i) == RESNUMSHOW) {
				continue;
			}
			if (!item.getAllResRef(buf, this)) {
				continue;
			}
			for (int k = 1; k <= buf[0]; k++) {
				int r = buf[k];
				// Only earlier res count, so one pass in order sees every referenced res in its
				// final state.
				V2CResItem ref = r < i ? vlResItem[r] : null;
				if (ref == null || ref.isNotNG()) {
					continue;
				}
				// With a maximum depth of 2: res 5 hidden by NG, res 7 citing 5 gets depth 1, res
				// 9 citing 7 gets depth 2, and res 11 citing 9 would need 3 and stays visible.
				int d = (ref.getNGCause() != null ? depth[r] : 0) + 1;
				if (d > nMax) {
					continue;
				}
				// A hidden first res spreads no hiding unless apply-to-1 is on.
				if (r == 0 && !V2CNGWordMatrix.getApplyTo1()) {
					continue;
				}
				item.setRecursiveNG(ref);
				depth[i] = d;
				// One hidden reference is enough, so the rest are not checked.
				break;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// 取得
	//

	void getThread()
	{
		bExplicitUpdate = true;
		// Builds the res from the local log first if it has not been read yet.
		if (nState < LOCALREADY) {
			parseLocalDat(true);
		}
		doUpdate(true);
	}

	void updateThread(Thread localThread, boolean updateThreadList)
	{
		// With no loading thread the local log is parsed here and the new-res counters are taken
		// from the current state; otherwise the method waits on that thread and gives up when
		// joinLocalThread returns false.
		thLocalThread = localThread;
		bExplicitUpdate = updateThreadList;
		if (localThread == null) {
			if (nState < LOCALREADY) {
				parseLocalDat(true);
			}
			nNewResBeforeUpdate = nRes - nNewResTh;
			nResLocal0 = nRes0;
			nNewResTh0 = nNewResTh;
			nResLastUpdated = nRes0;
		} else if (!joinLocalThread()) {
			return;
		}
		doUpdate(updateThreadList);
	}

	private void doUpdate(boolean bExplicit)
	{
		V2CThreadItem thi = vtiThreadItem;
		// Results of any earlier update are cleared so the getters report only this run.
		nRetCode = RETCODE_UNKNOWN;
		nHTTPResponseCode = -1;
		sErrorMessage = null;
		bUpdateSucceeded = false;
		bNotActive = false;
		bDeleteLogRequest = false;
		boolean bInterrupted = false;
		beginCheckThreadScript();
		try {
			// At most eight rounds; the base checkBeforeUpdate allows only round 0 and the base
			// checkRetCode stops after the first, so subclasses decide on retries.
			for (int nTry = 0; nTry < 8; nTry++) {
				if (!checkBeforeUpdate(nTry)) {
					break;
				}
				bUpdateSucceeded = doUpdateThread(true);
				if (Thread.currentThread().isInterrupted()) {
					bInterrupted = true;
					nRetCode = RETCODE_INTERRUPTED;
					break;
				}
				if (checkRetCode()) {
					break;
				}
				// A delete request clears the local log so the next round fetches the thread from
				// its start.
				if (bDeleteLogRequest) {
					// ローカルのログが合わないので消して最初から取り直す
					clearLocalLog();
					bDeleteLogRequest = false;
				}
			}
		} finally {
			// The append stream closes and the item's updating flag clears even when an exception
			// escapes the loop.
			closeDatOutputStream();
			thi.setInterrupted(bInterrupted || nRetCode == RETCODE_HTTPERROR);
			thi.setUpdating(false);
		}
		bNotActive = nRetCode == RETCODE_NOTACTIVE || nRetCode == RETCODE_NOTACTIVE0;
		// Recursive hiding is applied from the first fetched res onward, since the local res were
		// handled when the log was parsed.
		applyRecursiveHide(nResLocal0);
		updateState(ALLREADY, false);
		updateThreadInfo(true);
	}

	//
	// 取得の前の確認(2ch等で上書き、続けるならtrue)
	//
	boolean checkBeforeUpdate(int nTryCount)
	{
		return nTryCount == 0;
	}

	//
	// 取得の結果の確認(2ch等で上書き、終えるならtrue)
	//
	boolean checkRetCode()
	{
		return true;
	}

	//
	// datの差分を取得して追記する
	//
	boolean doUpdateThread(boolean bCheck)
	{
		V2CThreadItem thi = vtiThreadItem;
		File f = getLocalDatFile();
		long lLocal = f != null && f.isFile() ? f.length() : 0;
		// With no res loaded the file length is ignored and the whole thread is requested.
		if (nRes0 == 0) {
			lLocal = 0;
		}
		URL url = vBBS.getRealThreadURL(thi, thi.getState(), nRes0, (int)lLocal);
		if (url == null) {
			nRetCode = RETCODE_OTHERERROR;
			return false;
		}
		HashMap headers = new HashMap();
		// 末尾の改行から取り直して、ローカルの末尾と一致するか確かめる
		boolean bEndCheck = bCheck && lLocal > 0 && vBBS.shouldCheckFileEnd();
		if (lLocal > 0 && vBBS.useRangeRequestHeader()) {
			headers.put("Range", "bytes=" + (bEndCheck ? lLocal - 1 : lLocal) + "-");
			long lm = thi.getTLastModifiedForUpdate();
			// The header date is formatted as RFC 1123 in UTC, as HTTP expects.
			if (lm > 0) {
				headers.put("If-Modified-Since", DateTimeFormatter.RFC_1123_DATE_TIME.format(
					Instant.ofEpochMilli(lm).atZone(ZoneOffset.UTC)));
			}
		} else {
			// Without a range request there is no overlap byte to compare.
			bEndCheck = false;
		}
		V2CHttpUtil.CAndC cc = V2CHttpUtil.getRawHTTPFile(url.toString(), 0, headers);
		if (Thread.currentThread().isInterrupted()) {
			nRetCode = RETCODE_INTERRUPTED;
			return false;
		}
		if (cc == null) {
			nRetCode = RETCODE_NETWORKERROR;
			return false;
		}
		int code = cc.getResponseCode();
		nHTTPResponseCode = code;
		HttpURLConnection conn = cc.getConnection();
		switch (code) {
		// A full body replaces the log: the local file is deleted and rebuilt from the data
		// received.
		case 200:
		case 203:
			// 全体が来たらローカルのログを作り直す
			if (f != null && f.length() > 0) {
				clearLocalLog();
			}
			bEndCheck = false;
			break;
		case 206:
			break;
		// 304 means nothing changed, which counts as success with no new res.
		case 304:
			nRetCode = RETCODE_OK;
			return true;
		case 302:
			nRetCode = RETCODE_302;
			return false;
		// 416 means the range starts past the remote end, so the local log is treated as not
		// matching.
		case 416:
			nRetCode = RETCODE_FILEENDMISMATCH;
			return false;
		default:
			nRetCode = RETCODE_HTTPERROR;
			return false;
		}
		byte[] bl = cc.getRawContents();
		if (bl == null) {
			nRetCode = RETCODE_IOERROR;
			return false;
		}
		int nStart = 0;
		bFileEndMatch = !bEndCheck;
		if (bEndCheck) {
			// If the overlap byte is not a newline, the local and remote files differ and nothing
			// is written.
			if (bl.length == 0 || bl[0] != '\n') {
				nRetCode = RETCODE_FILEENDMISMATCH;
				return false;
			}
			bFileEndMatch = true;
			// The overlap byte is already in the local file, so writing starts after it.
			nStart = 1;
		}
		if (conn != null) {
			thi.setHeaderFields(conn);
		}
		// Bytes held over from an earlier response are dropped so this response starts clean.
		ipcBufUpd = 0;
		byte[] blData = nStart == 0 ? bl : Arrays.copyOfRange(bl, nStart, bl.length);
		if (blData.length > 0 && !appendToDatFile(blData, blData.length)) {
			nRetCode = RETCODE_IOERROR;
			return false;
		}
		// 改行で終わっていない残りは書かずに捨て、次の取得で取り直す
		ipcBufUpd = 0;
		thi.setTLastGet();
		nRetCode = RETCODE_OK;
		return true;
	}

	//
	// 受信したデータを行に分けてdatに書き、レスにする
	//
	boolean appendToDatFile(byte[] bl, int nBytes)
	{
		// The buffer grows to hold the held-over bytes plus the new chunk, and at least doubles.
		int nTotal = ipcBufUpd + nBytes;
		if (cBufUpd.length < nTotal) {
			cBufUpd = Arrays.copyOf(cBufUpd, Math.max(nTotal, cBufUpd.length * 2));
		}
		System.arraycopy(bl, 0, cBufUpd, ipcBufUpd, nBytes);
		int start = 0;
		// Scanning starts at the new bytes, since held-over bytes are known to hold no newline.
		for (int i = ipcBufUpd; i < nTotal; i++) {
			if (cBufUpd[i] == '\n') {
				// Each line is passed with its newline; the first failed write stops the rest.
				if (!appendLine(Arrays.copyOfRange(cBufUpd, start, i + 1), i + 1 - start)) {
					return false;
				}
				start = i + 1;
			}
		}
		// For example, 3 held-over bytes plus 10 new with a newline at index 7 give one 8-byte
		// line and leave 5 bytes held over.
		ipcBufUpd = nTotal - start;
		System.arraycopy(cBufUpd, start, cBufUpd, 0, ipcBufUpd);
		return true;
	}

	private boolean appendLine(byte[] bl, int n)
	{
		OutputStream os = getDatOutputStream();
		if (os == null) {
			return false;
		}
		try {
			// Adds a newline if the caller passed none, so offsets and sizes always count one.
			if (bl[n - 1] != '\n') {
				bl = Arrays.copyOf(bl, n + 1);
				bl[n++] = '\n';
			}
			os.write(bl, 0, n);
			// Flushed per line so the file on disk grows with each res that is created.
			os.flush();
		} catch (IOException e) {
			return false;
		}
		// n includes the newline, so lDatSize advances by exactly the bytes written.
		createResItemFromBytes(bl, n, true);
		return true;
	}

	private void clearLocalLog()
	{
		// Closes the append stream before deleting so no write goes to the removed file.
		synchronized (vFileOpLock) {
			closeDatOutputStream();
			File f = getLocalDatFile();
			if (f != null && f.exists()) {
				f.delete();
			}
		}
		// The per-number states are reloaded and the size restarts at zero for the rebuild.
		resetState(!bForLogSearch);
		restoreResStates();
		lDatSize = 0;
	}

	boolean hasUpdateSucceeded()
	{
		return bUpdateSucceeded && nRetCode == RETCODE_OK;
	}

	boolean wasNotActive()
	{
		return bNotActive;
	}

	void threadPanelDetouched()
	{
		Thread th = thLocalThread;
		// Interrupts any thread still loading the local log; the loops here stop when they see the
		// interrupt flag.
		if (th != null) {
			th.interrupt();
		}
		closeDatOutputStream();
	}

	//
	// 書き込んだレスが取得できたか(書き込み時刻以降のレスに印をつける)
	//
	void checkReply(boolean remote)
	{
		V2CResLabel label = vtiThreadItem.getAutoPostResLabel();
		long lWrite = vtiThreadItem.getTLastWrite();
		// Only after a remote update, with an auto-post label set and a recorded write time.
		if (!remote || label == null || lWrite <= 0) {
			return;
		}
		for (int i = nResLocal; i < nRes; i++) {
			V2CResItem item = getResItem(i);
			// Labels the first fetched res whose time is from 60000 before to 600000 after the
			// write time, in getTime's units; read as milliseconds that is one minute before to
			// ten minutes after.
			if (item != null && item.getTime() >= lWrite - 60000 && item.getTime() <= lWrite + 600000) {
				setResLabel(item, label);
				break;
			}
		}
	}

	String getCompSound(boolean connected, boolean[] strangeContentDetected)
	{
		if (nRetCode != RETCODE_OK) {
			// Any failed update plays the 'x' sound.
			return V2CSoundUtil.getSoundName('x');
		}
		if (nRes > nResLocal) {
			V2CKeywordHighlightSet hs = vKeywordHighlightSet;
			V2CKeywordHighlightItem[] items = hs != null ? hs.getKeywordHighlightItemArray() : null;
			V2CKeywordHighlightItem[] matched = items != null ? new V2CKeywordHighlightItem[items.length] : null;
			String[] sa = new String[1];
			String sSound = null;
			int nBest = -1;
			boolean bValid = false;
			// Among new visible res, the highlight match with the highest value that names a sound
			// picks the sound; matched collects the matches for the tab images.
			for (int i = nResLocal; i < nRes; i++) {
				V2CResItem item = getResItem(i);
				if (item == null || !item.isNotNG()) {
					continue;
				}
				bValid = true;
				int v = item.checkKeywordHighlight(items, sa, matched);
				if (v > nBest && sa[0] != null) {
					nBest = v;
					sSound = sa[0];
				}
			}
			if (vtpThreadPanel != null) {
				vtpThreadPanel.setTabImages(null, matched, null);
			}
			if (sSound != null) {
				return sSound;
			}
			// With no keyword sound, 'w' plays if any new res is visible and 'o' if all new res
			// are hidden.
			return V2CSoundUtil.getSoundName(bValid ? 'w' : 'o');
		}
		// No new res: a connected update plays nothing, otherwise 'o'.
		if (connected) {
			return null;
		}
		return V2CSoundUtil.getSoundName('o');
	}

	void setOverResLimit(int nMaxResNumLocal)
	{
		vtiThreadItem.setOverResLimit(nMaxResNumLocal);
	}

	//
	// スレッドの情報(取得レス数、ログの大きさ、タイトル)を更新する
	//
	void updateThreadInfo(boolean complete)
	{
		if (bForLogSearch) {
			return;
		}
		V2CThreadItem thi = vtiThreadItem;
		File f = getLocalDatFile();
		// Nothing is written back once the thread log has been deleted.
		if (bThreadLogDeleted) {
			return;
		}
		thi.setNResGet(nRes0, true);
		// The log size is stored as an int, taken from the file length.
		thi.setLogSize(f != null ? (int)f.length() : 0);
		String t = sThreadTitle;
		// The parsed title fills in only an empty item title; an existing one is kept.
		if (t != null && (thi.getTitle() == null || thi.getTitle().length() == 0)) {
			thi.setTitle(t);
		}
		if (nRes0 > 0) {
			V2CResItem last = getLastResItem();
			// A last res with a special time or ID marks the thread stopped.
			if (last != null && last.isSpecialTimeID()) {
				thi.setStopped(true);
			}
		}
		if (complete) {
			setStatusString();
		}
	}

	//
	// レスチェックスクリプトの確認を始める(スクリプトがなければ何もしない)
	//
	private void beginCheckThreadScript()
	{
		// The script thread is created only for a thread shown in a panel and only once until it
		// is ended.
		if (vtpThreadPanel != null && vCheckScriptThread == null) {
			vCheckScriptThread = V2CScriptThread.createCheckScriptThread(vtiThreadItem, this);
		}
	}

	void endCheckThreadScript()
	{
		V2CScriptThread st = vCheckScriptThread;
		// Cleared first so checkResWithScript stops using the script at once.
		vCheckScriptThread = null;
		if (st == null) {
			return;
		}
		V2CResCheckScript rcs = st.getResCheckScript();
		st.releaseRCCAndSS();
		if (rcs != null) {
			try {
				rcs.endCheckThread(st);
			} catch (InterruptedException e) {
				// The interrupt is restored so callers up the stack still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	//
	// レスチェックスクリプトでレスを調べ、NG・名無し・AAの判定を受け取る
	//
	private void checkResWithScript(V2CResItem item)
	{
		V2CScriptThread st = vCheckScriptThread;
		V2CResCheckScript rcs = st != null ? st.getResCheckScript() : null;
		// Without a check script the res keeps the judgments made so far.
		if (rcs == null) {
			return;
		}
		V2CScriptRes sr = V2CScriptRes.createScriptRes(item, st);
		try {
			rcs.checkResAfterParse(sr, true);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the script's results are not applied.
			Thread.currentThread().interrupt();
			return;
		}
		V2CScriptNGItem ng = sr.getNGItem();
		if (ng != null) {
			// A script NG sets the hiding with its weight and transparency.
			item.setNG(ng, ng.getWeight(), ng.isTransparent());
		}
		if (sr.isNanasi() != 0) {
			item.setNanasi(sr.isNanasi());
		}
		int n = item.getResIndex();
		if (sr.isAA() && n >= 0) {
			if (n >= blAAAuto.length) {
				// The script marks the res as AA in the automatic cache, grown to at least the
				// current res count.
				blAAAuto = Arrays.copyOf(blAAAuto, Math.max(n + 1, nResItem));
			}
			blAAAuto[n] = 1;
		}
	}

	void setOriginalLink(String link)
	{
		sOriginalLink = link;
	}

	//
	// 置換・ハイライトの表示変換をやめて元に戻す
	//
	void clearDisplayConversion()
	{
		// Only the highlight state is reset; NG and hiding stay.
		for (int i = 0; i < nResItem; i++) {
			V2CResItem item = vlResItem[i];
			if (item != null) {
				item.resetHighlight();
			}
		}
	}

	String getStatusFormat()
	{
		// Local boards leave out the part in parentheses.
		return vtiThreadItem.getBoardItem().isLocalBoard() ? "%L レス" : "%L レス (%S)";
	}

	String getAddressBarString()
	{
		String s = sOriginalLink;
		// A link set by setOriginalLink wins over the one the BBS builds.
		return s != null ? s : vBBS.getAddressBarString(vtiThreadItem);
	}

	//////////////////////////////////////////////////////////////////////
	// datの行
	//

	String getResSource(int nResNumReq)
	{
		return getDatLine(nResNumReq);
	}

	//
	// このスレッドのn番目のレスのdatの行
	//
	String getDatLine(int n)
	{
		// Only res read into this object have an offset; other numbers give null.
		if (n < 0 || n >= nResItem || n >= llResOffset.length) {
			return null;
		}
		File f = getLocalDatFile();
		if (f == null) {
			return null;
		}
		synchronized (vFileOpLock) {
			// Under the lock so a rewrite or deletion can't happen during the read.
			return readLine(f, llResOffset[n], sCharset);
		}
	}

	//
	// スレッドのローカルのdatのn番目の行(bRaw: 保存されたまま、falseなら名前<>メール<>日付<>本文<>タイトルの形)
	//
	static String getDatLine(V2CThreadItem thi, int n, boolean bRaw)
	{
		File f = thi.getLocalFile();
		// Reads from the file itself and needs no parsed thread.
		if (f == null || !f.isFile() || n < 0) {
			return null;
		}
		String cs = thi.getBoardItem().getCharsetString();
		BufferedInputStream bis = V2CLocalFileHandler.getBufferedInputStream(f);
		if (bis == null) {
			return null;
		}
		long lPos = 0;
		try {
			int line = 0;
			int c;
			// Counts newline bytes one at a time to find where line n starts; lPos ends at that
			// start.
			while (line < n && (c = bis.read()) >= 0) {
				lPos++;
				if (c == '\n') {
					line++;
				}
			}
			// Fewer than n lines in the file gives null.
			if (line < n) {
				return null;
			}
		} catch (IOException e) {
			return null;
		} finally {
			V2CLocalFileHandler.closeInputStream(bis);
		}
		String s = readLine(f, lPos, cs);
		if (s == null || bRaw) {
			return s;
		}
		String[] fl = V2CResItem.splitDatLine(s);
		// Shitaraba lines of seven or more fields become five: fields [n, name, mail, date, body,
		// title, id] give "name<>mail<>date ID:id<>body<>title", with no ID part when the ID field
		// is empty.
		if (thi.getBBS().isJBBSShitarabaBBS() && fl.length >= 7) {
			return fl[1] + "<>" + fl[2] + "<>" + (fl[6].length() > 0 ? fl[3] + " ID:" + fl[6] : fl[3])
				+ "<>" + fl[4] + "<>" + fl[5];
		}
		return s;
	}

	private static String readLine(File f, long lPos, String cs)
	{
		BufferedInputStream bis = V2CLocalFileHandler.getBufferedInputStream(f);
		if (bis == null) {
			return null;
		}
		try {
			long skip = lPos;
			// skip may skip fewer bytes than asked, so it repeats; a zero skip before the offset
			// is reached gives null.
			while (skip > 0) {
				long k = bis.skip(skip);
				if (k <= 0) {
					return null;
				}
				skip -= k;
			}
			java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
			int c;
			while ((c = bis.read()) >= 0 && c != '\n') {
				bo.write(c);
			}
			byte[] b = bo.toByteArray();
			int n = b.length;
			// A CR before the newline is dropped, matching createResItemFromBytes.
			if (n > 0 && b[n - 1] == '\r') {
				n--;
			}
			// An offset at the end of the file gives null, while an empty line ended by a newline
			// gives "".
			if (n == 0 && c < 0) {
				return null;
			}
			return new String(b, 0, n, cs);
		} catch (IOException e) {
			return null;
		} finally {
			V2CLocalFileHandler.closeInputStream(bis);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// ローカルスレッドの編集
	//

	//
	// スレッドのタイトル(1番目のレスのタイトル欄)を変える
	//
	void changeTitle(String sNewTitle) throws IOException
	{
		// The whole file is read, changed in memory and written back.
		String[] lines = readAllLines();
		if (lines == null || lines.length == 0) {
			return;
		}
		String[] f = V2CResItem.splitDatLine(lines[0]);
		StringBuffer sb = new StringBuffer();
		// The new first line keeps the first four fields, fills missing ones with "", and drops
		// any field past the title.
		for (int i = 0; i < 4; i++) {
			sb.append(i < f.length ? f[i] : "").append("<>");
		}
		// The title is passed through repWDgenR with the board charset before it is stored.
		sb.append(V2CLocalThreadUtil.repWDgenR(sNewTitle, sCharset));
		lines[0] = sb.toString();
		writeAllLines(lines);
		setThreadTitle(sNewTitle);
	}

	//
	// レスを削除する(番号は昇順)
	//
	boolean deleteRes(int[] nlDelete, String sTitle)
	{
		String[] lines = readAllLines();
		if (lines == null) {
			return false;
		}
		// Marks are set in an array, so the numbers may come in any order or repeat; out-of-range
		// numbers are ignored.
		boolean[] del = new boolean[lines.length];
		for (int i = 0; i < nlDelete.length; i++) {
			if (nlDelete[i] >= 0 && nlDelete[i] < lines.length) {
				del[nlDelete[i]] = true;
			}
		}
		ArrayList al = new ArrayList();
		for (int i = 0; i < lines.length; i++) {
			if (!del[i]) {
				al.add(lines[i]);
			}
		}
		// Deleting every line is refused and the file is left as it was.
		if (al.isEmpty()) {
			return false;
		}
		// 先頭のレスが消えたらタイトルを次の先頭に移す
		if (del[0] && sTitle != null) {
			// The next line that becomes first takes sTitle as its fifth field; its fields past
			// the fourth are replaced.
			String[] f = V2CResItem.splitDatLine((String)al.get(0));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 4; i++) {
				sb.append(i < f.length ? f[i] : "").append("<>");
			}
			sb.append(sTitle);
			al.set(0, sb.toString());
		}
		return writeAllLines((String[])al.toArray(new String[al.size()]));
	}

	//
	// 最後のレスをnResDestの前に移す
	//
	boolean moveLastRes(int nResDest)
	{
		String[] lines = readAllLines();
		// The destination must lie from 1 to two before the end, so neither the first line nor the
		// last line itself can be the target.
		if (lines == null || nResDest <= 0 || nResDest >= lines.length - 1) {
			return false;
		}
		String last = lines[lines.length - 1];
		System.arraycopy(lines, nResDest, lines, nResDest + 1, lines.length - 1 - nResDest);
		lines[nResDest] = last;
		return writeAllLines(lines);
	}

	//
	// レスの本文を置き換える
	//
	boolean replaceMessage(int n, String sContents)
	{
		String[] lines = readAllLines();
		if (lines == null || n < 0 || n >= lines.length) {
			return false;
		}
		String[] f = V2CResItem.splitDatLine(lines[n]);
		// A line with fewer than four fields has no body field and is left unchanged.
		if (f.length < 4) {
			return false;
		}
		f[3] = sContents;
		StringBuffer sb = new StringBuffer();
		// All other fields are kept as they were, joined again with "<>".
		for (int i = 0; i < f.length; i++) {
			if (i > 0) {
				sb.append("<>");
			}
			sb.append(f[i]);
		}
		lines[n] = sb.toString();
		return writeAllLines(lines);
	}

	private String[] readAllLines()
	{
		File f = getLocalDatFile();
		if (f == null || !f.isFile()) {
			return null;
		}
		byte[] b = V2CLocalFileHandler.restoreBytesFromFile(f);
		if (b == null) {
			return null;
		}
		String s;
		try {
			s = new String(b, sCharset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// One trailing newline is removed so the split does not give an extra empty line; the
		// limit -1 keeps empty lines inside the file.
		if (s.endsWith("\n")) {
			s = s.substring(0, s.length() - 1);
		}
		return s.length() == 0 ? new String[0] : s.split("\n", -1);
	}

	private boolean writeAllLines(String[] lines)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// Every line is written with a newline, including the last.
			sb.append(lines[i]).append('\n');
		}
		synchronized (vFileOpLock) {
			// The append stream is closed first so it can't write into the rewritten file.
			closeDatOutputStream();
			File f = getLocalDatFile();
			if (f == null || !V2CLocalFileHandler.saveToFile(f, sb.toString(), sCharset)) {
				return false;
			}
			// The item's log size follows the rewritten file.
			vtiThreadItem.setLogSize((int)f.length());
		}
		return true;
	}

	//
	// レスを削除したのでレス番ごとの設定を詰める
	//
	void resDeleted(int iDeleted, V2CProperty prop)
	{
		// Reloads the saved states so the shift starts from what is stored, not from edits in
		// memory.
		restoreResStates();
		blResNumHide = removeAt(blResNumHide, iDeleted);
		blAARes = removeAt(blAARes, iDeleted);
		if (vlResLabels != null && iDeleted < vlResLabels.length) {
			// Labels after the deleted number move down one and are saved at once.
			V2CResLabel[] l = new V2CResLabel[vlResLabels.length - 1];
			System.arraycopy(vlResLabels, 0, l, 0, iDeleted);
			System.arraycopy(vlResLabels, iDeleted + 1, l, iDeleted, l.length - iDeleted);
			vlResLabels = l;
			V2CResLabel.saveLabels(vtiThreadItem, l);
		}
		HashMap hm = getSeparators();
		HashMap hm2 = new HashMap();
		for (java.util.Iterator it = hm.keySet().iterator(); it.hasNext(); ) {
			Integer k = (Integer)it.next();
			int i = k.intValue();
			// The deleted number's separator is dropped and higher ones move down; separators at 3
			// and 7 with res 5 deleted become 3 and 6.
			if (i != iDeleted) {
				hm2.put(Integer.valueOf(i > iDeleted ? i - 1 : i), hm.get(k));
			}
		}
		saveSeparators(hm2, prop);
		saveResStates(prop);
	}

	//
	// 最後のレスをnResDestに移したのでレス番ごとの設定を移す
	//
	void resMoved(int nResDest, int nRes, V2CProperty prop)
	{
		restoreResStates();
		blResNumHide = moveLast(blResNumHide, nResDest, nRes);
		blAARes = moveLast(blAARes, nResDest, nRes);
		if (vlResLabels != null) {
			// The label array is extended to nRes so the last res's slot exists before the move.
			V2CResLabel[] l = Arrays.copyOf(vlResLabels, Math.max(nRes, vlResLabels.length));
			V2CResLabel last = l[nRes - 1];
			System.arraycopy(l, nResDest, l, nResDest + 1, nRes - 1 - nResDest);
			l[nResDest] = last;
			vlResLabels = l;
			V2CResLabel.saveLabels(vtiThreadItem, l);
		}
		HashMap hm = getSeparators();
		HashMap hm2 = new HashMap();
		for (java.util.Iterator it = hm.keySet().iterator(); it.hasNext(); ) {
			Integer k = (Integer)it.next();
			int i = k.intValue();
			// The last res's separator goes to the destination and the others at or after it move
			// up one; with nRes 10 and destination 4, key 9 becomes 4, key 4 becomes 5 and key 2
			// stays.
			int j = i == nRes - 1 ? nResDest : (i >= nResDest ? i + 1 : i);
			hm2.put(Integer.valueOf(j), hm.get(k));
		}
		saveSeparators(hm2, prop);
		saveResStates(prop);
	}

	private static byte[] removeAt(byte[] b, int i)
	{
		// An index past the end had only the default state, so the array is returned unchanged.
		if (i >= b.length) {
			return b;
		}
		byte[] b2 = new byte[b.length - 1];
		System.arraycopy(b, 0, b2, 0, i);
		System.arraycopy(b, i + 1, b2, i, b2.length - i);
		return b2;
	}

	private static byte[] moveLast(byte[] b, int dest, int n)
	{
		// Grown to n first so the last slot exists; [a, b, c, d, e] with dest 1 and n 5 becomes
		// [a, e, b, c, d].
		byte[] b2 = Arrays.copyOf(b, Math.max(n, b.length));
		byte last = b2[n - 1];
		System.arraycopy(b2, dest, b2, dest + 1, n - 1 - dest);
		b2[dest] = last;
		return b2;
	}

	//
	// 新しく立てたスレッドの1番目のレスにラベルをつける(labelId: ラベルの番号、負ならつけない)
	//
	void appendToLocalThreadAndSetResLabel(V2CResItem item, int labelId)
	{
		// A negative label number means no label is set.
		if (item == null || labelId < 0) {
			return;
		}
		V2CResLabel[] labels = V2CResLabel.getLabels();
		// A number past the defined labels is ignored.
		if (labelId < labels.length) {
			setResLabel(item, labels[labelId]);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// 区切り
	//

	String getSeparatorText(int iRes)
	{
		// Returns null when the res has no separator.
		return (String)getSeparators().get(Integer.valueOf(iRes));
	}

	private HashMap getSeparators()
	{
		HashMap hm = hmSeparators;
		if (hm != null) {
			return hm;
		}
		hm = new HashMap();
		String s = vtiThreadItem.getProperty().get(sResSeparatorsKey);
		if (s != null) {
			String[] a = s.split("\t");
			for (int i = 0; i < a.length; i++) {
				int c = a[i].indexOf(':');
				// Entries with no colon or with the colon first are skipped; text after the first
				// colon is kept whole, so "3:abc\t10:x:y" gives 3 to "abc" and 10 to "x:y".
				if (c <= 0) {
					continue;
				}
				try {
					hm.put(Integer.valueOf(Integer.parseInt(a[i].substring(0, c))), a[i].substring(c + 1));
				} catch (NumberFormatException e) {
				}
			}
		}
		hmSeparators = hm;
		return hm;
	}

	private void saveSeparators(HashMap hm, V2CProperty prop)
	{
		// The given map becomes the cache, so later reads see it without reparsing.
		hmSeparators = hm;
		Integer[] keys = (Integer[])hm.keySet().toArray(new Integer[hm.size()]);
		Arrays.sort(keys);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.length; i++) {
			if (sb.length() > 0) {
				sb.append('\t');
			}
			sb.append(keys[i]).append(':').append(hm.get(keys[i]));
		}
		// An empty map removes the property instead of storing an empty value.
		if (sb.length() > 0) {
			prop.put(sResSeparatorsKey, sb.toString());
		} else {
			prop.remove(sResSeparatorsKey);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// レス番ごとの状態の保存
	//

	private void restoreResStates()
	{
		// Uses the property only if it exists, so a thread with no saved settings starts with
		// empty arrays.
		V2CProperty prop = vtiThreadItem.getPropertyIfExists();
		blResNumHide = prop != null ? restoreResNums(prop.get(sResNumHideKey), true) : new byte[0];
		blAARes = prop != null ? restoreResNums(prop.get(sAAResKey), false) : new byte[0];
		// The automatic AA cache and the separator cache are cleared so both are rebuilt on next
		// use.
		blAAAuto = new byte[0];
		hmSeparators = null;
		vlResLabels = bForLogSearch ? null : V2CResLabel.restoreLabels(vtiThreadItem);
	}

	//
	// "n,nT,..."(0からの番号、Tは透明)を状態の配列にする。bHideでないときはA(AA)/N(AAでない)
	//
	private static byte[] restoreResNums(String s, boolean bHide)
	{
		if (s == null || s.length() == 0) {
			return new byte[0];
		}
		String[] a = s.split(",");
		byte[] b = new byte[0];
		for (int i = 0; i < a.length; i++) {
			String t = a[i].trim();
			if (t.length() == 0) {
				continue;
			}
			char c = t.charAt(t.length() - 1);
			byte v;
			if (bHide) {
				// For hiding, T means transparent, S means forced show and a bare number means
				// hidden; for AA, N means forced non-AA and anything else forced AA.
				v = c == 'T' ? RESNUMHIDETP : c == 'S' ? RESNUMSHOW : RESNUMHIDE;
			} else {
				v = c == 'N' ? AA_UNSET : AA_SET;
			}
			// Any last character above '9' is a flag letter and is removed before the number is
			// parsed; "12T" gives res 12 and "5" gives res 5.
			if (c > '9') {
				t = t.substring(0, t.length() - 1);
			}
			int n;
			try {
				n = Integer.parseInt(t);
			} catch (NumberFormatException e) {
				continue;
			}
			// Numbers outside 0 to 100000 are ignored, so one bad entry can't make a huge array.
			if (n < 0 || n > 100000) {
				continue;
			}
			if (n >= b.length) {
				b = Arrays.copyOf(b, n + 1);
			}
			b[n] = v;
		}
		return b;
	}

	private static String createResNumsString(byte[] b, boolean bHide)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			byte v = b[i];
			// Zero entries, the value left by array growth, write nothing.
			if (v == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(i);
			// Any nonzero value other than the T and S states is written as the bare number, and
			// for AA any value other than AA_UNSET is bare.
			if (bHide) {
				if (v == RESNUMHIDETP) {
					sb.append('T');
				} else if (v == RESNUMSHOW) {
					sb.append('S');
				}
			} else if (v == AA_UNSET) {
				sb.append('N');
			}
		}
		return sb.toString();
	}

	private void saveResStates(V2CProperty prop)
	{
		putOrRemove(prop, sResNumHideKey, createResNumsString(blResNumHide, true));
		putOrRemove(prop, sAAResKey, createResNumsString(blAARes, false));
	}

	private static void putOrRemove(V2CProperty prop, String key, String s)
	{
		// An empty list removes the key so no empty entries stay in the properties.
		if (s.length() > 0) {
			prop.put(key, s);
		} else {
			prop.remove(key);
		}
	}

	//
	// 他のブラウザのあぼーん情報(レスごとに1バイト、0以外なら非表示、2なら透明)をレス番の非表示として保存する
	//
	static void saveHideResNums(byte[] abnBytes, V2CProperty prop)
	{
		byte[] b = new byte[abnBytes.length];
		for (int i = 0; i < abnBytes.length; i++) {
			int v = abnBytes[i];
			// Both raw byte values and ASCII digits are accepted: 0 or '0' is kept visible, 2 or
			// '2' is transparent, and any other value is hidden.
			if (v == '0' || v == 0) {
				continue;
			}
			b[i] = v == 2 || v == '2' ? RESNUMHIDETP : RESNUMHIDE;
		}
		putOrRemove(prop, sResNumHideKey, createResNumsString(b, true));
	}

	//////////////////////////////////////////////////////////////////////
	// NG・非表示
	//

	void ngWordCleared()
	{
		// Every res goes back to its plain display state; nothing is reapplied here.
		for (int i = 0; i < nResItem; i++) {
			V2CResItem item = vlResItem[i];
			if (item != null) {
				item.resetDisplayState();
			}
		}
	}

	void ngWordChanged()
	{
		if (vNGWordMatrix != null) {
			vNGWordMatrix.itemChanged();
		}
		if (vKeywordHighlightSet != null) {
			vKeywordHighlightSet.itemChanged();
		}
		if (vNameKWHighlightSet != null) {
			vNameKWHighlightSet.itemChanged();
		}
		// Expiration is checked before NG is reapplied and applied times are checked after, both
		// only when the NG matrix and keyword set exist.
		if (vNGWordMatrix != null && vKeywordHighlightSet != null) {
			vNGWordMatrix.checkExpiration(vNameKWHighlightSet, vKeywordHighlightSet, null, null);
		}
		reapplyNG(0);
		if (vNGWordMatrix != null && vKeywordHighlightSet != null) {
			vNGWordMatrix.checkAppliedTimeChange(vNameKWHighlightSet, vKeywordHighlightSet, null, null);
		}
	}

	private void reapplyNG(int from)
	{
		// The name status is cleared before applyNG so the results of the previous NG pass do not
		// remain.
		for (int i = Math.max(from, 0); i < nResItem; i++) {
			V2CResItem item = vlResItem[i];
			if (item != null) {
				item.getName().clearStatus(false);
				applyNG(item);
			}
		}
		// Recursive hiding always runs over the whole thread, whatever the start index.
		applyRecursiveHide(0);
	}

	void recursiveHideChanged()
	{
		reapplyNG(0);
	}

	int getResNumHide(int resNum)
	{
		byte[] b = blResNumHide;
		return resNum >= 0 && resNum < b.length ? b[resNum] : NORESNUMHIDE;
	}

	//
	// bHideなら非表示(cascadeModeなら透明)、そうでなければcascadeModeで強制表示、falseで解除
	//
	void setResNumHide(int resNum, boolean newHide, boolean cascadeMode)
	{
		if (resNum < 0) {
			return;
		}
		// newHide with cascadeMode gives transparent hiding, newHide alone plain hiding,
		// cascadeMode alone a forced show, and neither clears the setting.
		byte v = newHide ? (cascadeMode ? RESNUMHIDETP : RESNUMHIDE) : (cascadeMode ? RESNUMSHOW : NORESNUMHIDE);
		byte[] b = blResNumHide;
		if (resNum >= b.length) {
			// Clearing a number past the end needs no growth, since it already reads as not
			// hidden.
			if (v == NORESNUMHIDE) {
				return;
			}
			b = Arrays.copyOf(b, resNum + 1);
			blResNumHide = b;
		}
		// Only memory changes here; resNumHideChanged saves the states and reapplies NG.
		b[resNum] = v;
	}

	void resNumHideChanged(int keyMode)
	{
		// keyMode is passed to reapplyNG as its first res index.
		saveResStates(vtiThreadItem.getProperty());
		reapplyNG(keyMode);
	}

	void saveResHideCache()
	{
		// Saves only after the local log is loaded, so states that were never read are not written
		// back empty.
		if (!bForLogSearch && nState >= LOCALREADY) {
			saveResStates(vtiThreadItem.getProperty());
		}
	}

	//////////////////////////////////////////////////////////////////////
	// 検索
	//

	boolean checkResOfName(V2CResItem label)
	{
		V2CName name = label.getName();
		// True when the name has been counted more than once.
		return name != null && name.nRepeat > 1;
	}

	String extractTrip(String name)
	{
		if (name == null) {
			return null;
		}
		// The trip runs from the ◆ mark to the first half-width or full-width space or the end;
		// "name ◆abcd efg" gives "◆abcd", and a bare mark gives null.
		int i = name.indexOf('◆');
		if (i < 0) {
			return null;
		}
		int e = i + 1;
		while (e < name.length() && name.charAt(e) != ' ' && name.charAt(e) != '\u3000') {
			e++;
		}
		return e > i + 1 ? name.substring(i, e) : null;
	}

	private static String stripIDLabel(String s)
	{
		if (s == null) {
			return null;
		}
		// Trims and removes a leading "ID:" so a displayed ID and a stored one compare alike.
		s = s.trim();
		return s.startsWith("ID:") ? s.substring(3) : s;
	}

	int[] getResOfID(int resNum, String strID)
	{
		// IDs are compared after the same normalization used for counting; no match gives null
		// through toArray.
		String id = V2CResItem.toIDForDupCheck2(stripIDLabel(strID));
		if (id == null || id.length() == 0) {
			return null;
		}
		ArrayList al = new ArrayList();
		for (int i = 0; i < nRes; i++) {
			V2CResItem item = getResItem(i);
			if (item != null && id.equals(item.getIDForDupCheck2())) {
				al.add(Integer.valueOf(i));
			}
		}
		return toArray(al);
	}

	int[] getResOfIDAlias(int resNum, String strID)
	{
		V2CBoardItem bi = vtiThreadItem.getBoardItem();
		String id = V2CResItem.toIDForDupCheck2(stripIDLabel(strID));
		String alias = id != null ? bi.getIDAlias(id, true) : null;
		// With no alias known for the ID the plain ID search is used.
		if (alias == null) {
			return getResOfID(resNum, strID);
		}
		ArrayList al = new ArrayList();
		for (int i = 0; i < nRes; i++) {
			V2CResItem item = getResItem(i);
			String id2 = item != null ? item.getIDForDupCheck2() : null;
			// A res matches when its ID equals the given one or maps to the same alias.
			if (id2 != null && (id2.equals(id) || alias.equals(bi.getIDAlias(id2, true)))) {
				al.add(Integer.valueOf(i));
			}
		}
		return toArray(al);
	}

	int[] getResOfAux(int resNum, String aux)
	{
		if (aux == null) {
			return null;
		}
		ArrayList al = new ArrayList();
		for (int i = 0; i < nRes; i++) {
			V2CResItem item = getResItem(i);
			if (item != null && aux.equals(item.getAuxString())) {
				al.add(Integer.valueOf(i));
			}
		}
		return toArray(al);
	}

	int[] getResOfBeID(int beID)
	{
		// Zero or negative Be IDs match nothing.
		if (beID <= 0) {
			return null;
		}
		ArrayList al = new ArrayList();
		for (int i = 0; i < nRes; i++) {
			V2CResItem item = getResItem(i);
			if (item != null && item.getBeID0() == beID) {
				al.add(Integer.valueOf(i));
			}
		}
		return toArray(al);
	}

	//
	// resNumを参照しているレス(rawR: 非表示のレスも含める)
	//
	int[] getReferenceNumber(int resNum, boolean rawR)
	{
		ArrayList al = new ArrayList();
		int[] buf = new int[101];
		// Only later res are scanned; rawR false skips hidden res.
		for (int i = resNum + 1; i < nRes; i++) {
			V2CResItem item = getResItem(i);
			if (item == null || !rawR && !item.isNotNG()) {
				continue;
			}
			if (!item.getAllResRef(buf, this)) {
				continue;
			}
			for (int k = 1; k <= buf[0]; k++) {
				if (buf[k] == resNum) {
					al.add(Integer.valueOf(i));
					break;
				}
			}
		}
		return toArray(al);
	}

	int[] filterResWithRanking(V2CNameRankingPanel panel)
	{
		String sName = panel.getSelectedName();
		String sCap = panel.getSelectedCap();
		String sTrip = panel.getSelectedTrip();
		String sID = panel.getSelectedID();
		char cDev = panel.getSelectedPostDevice();
		int nBe = panel.getSelectedBE();
		String sAux = panel.getSelectedAux();
		ArrayList al = new ArrayList();
		for (int i = 0; i < nRes; i++) {
			V2CResItem item = getResItem(i);
			if (item == null) {
				continue;
			}
			String n = item.getNameString();
			// Every criterion that is set must match: the name exactly, the cap and trip as parts
			// of the name, the ID exactly, and the device, Be ID and aux when given.
			if (sName != null && !sName.equals(n)
				|| sCap != null && (n == null || n.indexOf(sCap) < 0)
				|| sTrip != null && (n == null || n.indexOf(sTrip) < 0)
				|| sID != null && !sID.equals(item.getID())
				|| cDev > 0 && cDev != item.getPostDevice()
				|| nBe > 0 && nBe != item.getBeID0()
				|| sAux != null && !sAux.equals(item.getAuxString())) {
				continue;
			}
			al.add(Integer.valueOf(i));
		}
		return toArray(al);
	}

	int[] createRefCountArray()
	{
		int n = getNRes();
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			V2CResItem item = getResItem(i);
			// Res that are missing count zero references.
			a[i] = item != null ? item.getRefCount() : 0;
		}
		return a;
	}

	int getIDRepNum(String strID)
	{
		if (strID == null) {
			return 0;
		}
		synchronized (hmID) {
			// Returns how many res with this ID have been registered so far.
			int[] c = (int[])hmID.get(V2CResItem.toIDForDupCheck2(stripIDLabel(strID)));
			return c != null ? c[0] : 0;
		}
	}

	private static int[] toArray(ArrayList al)
	{
		int n = al.size();
		// An empty list gives null rather than an empty array, so callers must check for null.
		if (n == 0) {
			return null;
		}
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = ((Integer)al.get(i)).intValue();
		}
		return a;
	}

	//////////////////////////////////////////////////////////////////////
	// ラベル
	//

	V2CResLabel getResLabel(int resNum)
	{
		V2CResLabel[] l = vlResLabels;
		// Numbers outside the label array have no label.
		return l != null && resNum >= 0 && resNum < l.length ? l[resNum] : null;
	}

	V2CResLabel[] getResLabels()
	{
		return vlResLabels;
	}

	void setResLabel(V2CResItem item, V2CResLabel label)
	{
		// The label array is updated and saved in one step each time.
		vlResLabels = V2CResLabel.setResLabel(item.getResIndex(), label, vlResLabels, vtiThreadItem, false);
		V2CResLabel.saveLabels(vtiThreadItem, vlResLabels);
	}

	//////////////////////////////////////////////////////////////////////
	// チェック
	//

	boolean isResChecked(int resNum)
	{
		boolean[] b = blResChecked;
		return resNum >= 0 && resNum < b.length && b[resNum];
	}

	boolean isAnyResChecked()
	{
		boolean[] b = blResChecked;
		for (int i = 0; i < b.length; i++) {
			if (b[i]) {
				return true;
			}
		}
		return false;
	}

	int[] getCheckedResNums()
	{
		ArrayList al = new ArrayList();
		boolean[] b = blResChecked;
		for (int i = 0; i < b.length; i++) {
			if (b[i]) {
				al.add(Integer.valueOf(i));
			}
		}
		return toArray(al);
	}

	//
	// refSetの先頭resNum個のレスのチェックを反転する
	//
	void invertResCheck(int[] refSet, int resNum)
	{
		// Only the first resNum entries of refSet are toggled, and never past its end.
		for (int i = 0; i < resNum && i < refSet.length; i++) {
			checkRes(refSet[i], !isResChecked(refSet[i]));
		}
	}

	void clearAllResCheck()
	{
		blResChecked = new boolean[0];
	}

	//
	// refListの先頭nRef個のうち、番号がrule以上のレスのチェックをaddNGにする
	//
	void checkResFrom(int rule, boolean addNG, int[] refList, int rRuleRef)
	{
		// Only entries among the first rRuleRef whose number is at least rule are set.
		for (int i = 0; i < rRuleRef && i < refList.length; i++) {
			if (refList[i] >= rule) {
				checkRes(refList[i], addNG);
			}
		}
	}

	void checkRes(int rule, boolean addNG)
	{
		if (rule < 0) {
			return;
		}
		boolean[] b = blResChecked;
		// Unchecking a number past the array is a no-op; checking grows it to at least the current
		// res count.
		if (rule >= b.length) {
			if (!addNG) {
				return;
			}
			b = Arrays.copyOf(b, Math.max(rule + 1, nRes));
			blResChecked = b;
		}
		b[rule] = addNG;
	}

	//////////////////////////////////////////////////////////////////////
	// AA
	//

	void checkAA()
	{
		// Clears only the automatic AA cache, so each res is judged again on its next display.
		blAAAuto = new byte[0];
	}

	//
	// AAとして表示するか(明示の設定が優先、なければaaのとき自動判定)
	//
	boolean isAARes(V2CResItem resItem, boolean aa)
	{
		int n = resItem.getResIndex();
		int v = getAARes(n);
		// An explicit AA setting wins over automatic detection.
		if (v != AA_AUTO) {
			return v == AA_SET;
		}
		if (!aa) {
			return false;
		}
		byte[] b = blAAAuto;
		if (n < 0) {
			// A res with no index is judged each time without caching.
			return isAA(resItem);
		}
		if (n >= b.length) {
			b = Arrays.copyOf(b, Math.max(n + 1, nResItem));
			blAAAuto = b;
		}
		// The cache holds 0 for not judged, 1 for AA and 2 for not AA, so each res is judged once
		// until checkAA clears it.
		if (b[n] == 0) {
			b[n] = (byte)(isAA(resItem) ? 1 : 2);
		}
		return b[n] == 1;
	}

	//
	// AAらしい本文か(AAによく使う文字や全角空白の続く行が2行以上)
	//
	static boolean isAA(CharSequence cs)
	{
		int nAALines = 0;
		int nScore = 0;
		int nSpaces = 0;
		int n = cs.length();
		// The loop runs one step past the end with a newline so the last line is scored too.
		for (int i = 0; i <= n; i++) {
			char c = i < n ? cs.charAt(i) : '\n';
			if (c == '\n') {
				if (nScore >= 3) {
					nAALines++;
				}
				nScore = 0;
				nSpaces = 0;
				continue;
			}
			if (c == '\u3000') {
				// Full-width spaces score from the second in a run, so four in a row add 3.
				if (++nSpaces >= 2) {
					nScore++;
				}
				continue;
			}
			nSpaces = 0;
			// Each listed character or box-drawing character (U+2500 to U+257F) adds 1; a line
			// scoring 3 or more counts, and two such lines make the text AA.
			if ("´｀∀ДﾟΦ∩⊂⊃从川ヽノ〃／＼|￣＿¨ω∪ｲｿﾉﾊﾒﾘ".indexOf(c) >= 0 || c >= '\u2500' && c <= '\u257f') {
				nScore++;
			}
		}
		return nAALines >= 2;
	}

	int getAARes(int nResNum)
	{
		byte[] b = blAARes;
		return nResNum >= 0 && nResNum < b.length ? b[nResNum] : AA_AUTO;
	}

	//
	// aaResならaaCacheでAAとする/しないを決め、falseなら自動判定に戻す
	//
	void setAARes(V2CResItem resItem, boolean aaCache, boolean aaRes)
	{
		int n = resItem.getResIndex();
		if (n < 0) {
			return;
		}
		// aaRes with aaCache forces AA, aaRes alone forces non-AA, and otherwise the res returns
		// to automatic detection.
		byte v = aaRes ? (aaCache ? AA_SET : AA_UNSET) : AA_AUTO;
		byte[] b = blAARes;
		if (n >= b.length) {
			// Returning to automatic past the array's end needs no growth.
			if (v == AA_AUTO) {
				return;
			}
			b = Arrays.copyOf(b, n + 1);
			blAARes = b;
		}
		b[n] = v;
		// Unlike setResNumHide, the change is saved to the properties at once.
		saveResStates(vtiThreadItem.getProperty());
	}
}
