/*
 * Represents one bulletin board. A process-wide registry maps board URLs and map keys to single
 * V2CBoardItem instances. Each instance owns a soft-cached V2CProperty of persisted settings and a
 * V2CThreadHashMap of its threads, which it shares with other items that have the same map key.
 * Board files (subject.txt, SETTING.TXT, head.txt and the title picture) are downloaded by
 * BoardFileUpdater threads using conditional HTTP requests whose validators are stored in the
 * board property, then saved under the local board folder and parsed on demand. Parsing
 * subject.txt updates or creates thread items, renumbers them, records check times and notifies
 * the UI on the event thread. Static maps keyed by board or host hold cross-board state such as
 * last write times, self IDs, NG caches and per-board subject locks, and callers that need parsed
 * threads must keep the key returned by checkSubjectTxtLoaded reachable.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class V2CBoardItem implements V2CPropertyOwner 
{
	/**
	 * File names appended to the board URL to form both download URLs and local paths through
	 * getLocalFile; sTitlePicture is only a local name, because the title picture's download path
	 * comes from the BBS.
	 */
	private static final String sSubjectTxt = "subject.txt";
	private static final String sSettingTxt = "SETTING.TXT";
	private static final String sHeadTxt = "head.txt";
	private static final String sTitlePicture = "titlepic";	
	/**
	 * Property key for a per-board response limit, written by parseSubjectTxt and getSettingTxt
	 * and read by getMaxRes.
	 */
	private static final String sMaxResKey = "Board.MaxRes:";
	
	/**
	 * Selectors for the file a BoardFileUpdater fetches; any other value gives a run that does
	 * nothing and a "???" progress label.
	 */
	static final int SUBJECT_TXT = 1;
	static final int SETTING_TXT = 2;
	static final int HEAD_TXT = 3;
	static final int TITLE_PICTURE = 4;

	/**
	 * Values of nState; checkNewDefinedBoardActivity promotes STATE_UNKNOWN to STATE_ACTIVE.
	 */
	static final int STATE_UNKNOWN = 0;
	static final int STATE_ACTIVE = 2;
	
	/**
	 * Cached results for isLocalBoard and isNinjaChecked; the fields start at 0, which means not
	 * yet computed.
	 */
	private static final byte LOCAL_NORMAL = 1;
	private static final byte LOCAL_LOCAL = 2;
	
	private static final byte NINJA_NONE = 1;
	private static final byte NINJA_CHECKED = 2; 
	
	/**
	 * Keys into the board's V2CProperty; putBBSAndName also fills in the BBS and name keys
	 * whenever a non-empty property file is loaded.
	 */
	static final String sKeyPrefix = "Board.";
	static final String sBBSKey = "Board.BBS:";
	static final String sNameKey = "Board.Name:";
	static final String sAnonymousNameKey = "Board.AnonymousName";
	static final String sRealLastCheckTimeKey = "Board.RealLastCheckTime:";
	static final String sLastCheckTimeKey = "Board.LastCheckTime:";
	static final String sSecondLastCheckTimeKey = "Board.SecondLastCheckTime:";
	static final String sSubjectTimeKey = "Board.SubjectTime:";
	static final String sSettingTxtCondKey = "Board.SettingTxtCond:";
	static final String sHeadTxtCondKey = "Board.HeadTxtCond:";
	static final String sTitlePictureCondKey = "Board.TitlePictureCond:";
	static final String sSaveHistoryKey = "Board.SaveHistory:";
	static final String sTabTitleKey = "Board.TabTitle:";
	static final String sColorKey = "Board.Color:";
	static final String sThreadHideByDatNameKey = "ThreadHide.DatName:"; 
	static final String sIDConfKey = "Board.IDConf:";
	static final String sHLIDKey = "Board.HighlightID:";
	static final String sHLAuxKey = "Board.HighlightAux:";
	
	/**
	 * Registry of live boards. Each board is stored under its URL and, when one was given, also
	 * under its map key, so a lookup by either returns the same instance; doMoveServer adds the
	 * new URL without removing the old one.
	 */
	static final Hashtable htBoardItems = new Hashtable();
	/**
	 * Maps a map key to its V2CThreadHashMap, so every board item with the same map key uses one
	 * thread map (see getBoardHashMap).
	 */
	static final HashMap hmThreadStatus = new HashMap();
	/**
	 * hmTLastWrite0 holds one-shot write timing triples that getWriteTime consumes; hmTLastWrite
	 * holds last write times keyed by getTLastWriteKey.
	 */
	static final HashMap hmTLastWrite0 = new HashMap();
	static final HashMap hmTLastWrite = new HashMap();	
	/**
	 * Per-board pending new-thread title, set before posting and consumed once by
	 * mayOpenNewThread.
	 */
	static final HashMap hmNewThreadTitle = new HashMap();
	static final HashMap hmSelfID = new HashMap();
	/**
	 * Weakly referenced caches keyed by board, rebuilt from the board property after the value has
	 * been collected.
	 */
	static final HashMap hmThreadNGWordSet = new HashMap();
	static final HashMap hmNGThreads = new HashMap();
	/**
	 * Credentials parsed from user:pass@ board URLs; getPWAuth scans this list newest first.
	 */
	static final ArrayList alAuthInfo = new ArrayList();
	/**
	 * Boards that have created a title keyword set, so that threadTitleKeywordChanged can notify
	 * each of them.
	 */
	static final ArrayList alTTKeywordHolder = new ArrayList(); 

	static Pattern pWindowLocationHref =
		Pattern.compile("window\\.location\\.href=\"(http://[\\w.+-]+/[\\w.+-]+/)\"");
	static Pattern pNewBookmark =
		Pattern.compile("<[Aa] (?:HREF|href)=\"(http://[\\w.+-]+/[\\w.+-]+/)\">GO");
	static Icon iBoardIcon = V2CSwingUtil.getItemIcon("Board");

	/**
	 * Per-board lock objects, created on demand by getSubjectLockObject, that guard subject
	 * parsing and bSubjectTxtParsed.
	 */
	private static final HashMap hmSubjectLockObject = new HashMap();
	
	V2CBBS vBBS;
	AuthInfo authInfo;
	/**
	 * Soft caches of the board property and the parsed SETTING.TXT; both are rebuilt from disk
	 * after collection.
	 */
	Reference refProperty;
	Reference refSettingProperty;
	String sName;
	String sURL;
	/**
	 * Registry key; it equals sURL unless the constructor received a separate map key, in which
	 * case sHostDir is also derived from that key.
	 */
	String sMapKey;
	/**
	 * Thread map fetched from hmThreadStatus on first use and kept here.
	 */
	V2CThreadHashMap vThreadHashMap;
	String sHostDir;
	String sCharset;
	/**
	 * -1 means not yet loaded from the property; 0 means loaded but unset.
	 */
	long tRealLastCheck = -1L;
	long tLastCheck = -1L;
	long tSecondLastCheck = -1L;
	/**
	 * Server Date of the last subject.txt fetch, 0 until known; ltLastModified is the
	 * Last-Modified value sent back on the next request.
	 */
	long tSubject;
	long ltLastModified;
	int nState;
	/**
	 * Whether subject.txt has been parsed since the last release; guarded by the subject lock
	 * object.
	 */
	boolean bSubjectTxtParsed;
	/**
	 * Soft reference to the current subject hold key; see getSubjectHoldKey and
	 * releaseMissingThreads.
	 */
	Reference refSubjectTxtParsed;
	boolean bLastNResLoaded;
	/**
	 * Set while a fetch is running, so overlapping requests return at once.
	 */
	volatile boolean bGettingSubjectTxt;
	volatile boolean bGettingSettingTxt;
	V2CIDHideList idHideList;
	boolean bNGIDAdded;
	boolean bUserDefined;
	V2CImageBBSProps vImageBBSProps;
	HashMap hmIDHighlight;
	HashMap hmAuxHighlight;
	V2CThreadTitleKeywordSet vThreadTitleKeywordSet;
	/**
	 * Response limit cached by getSettingTxt or parseSubjectTxt; a value of 0 or less sends
	 * getMaxRes to the property.
	 */
	short nMaxRes;
	/**
	 * 0 means unknown, 1 means permanent IDs and -1 means not; cached by isPermanentID and
	 * setPermanentID.
	 */
	byte bIDKind;
	/**
	 * COLOR_UNKNOWN means the property has not been read yet; null after reading means no board
	 * colour is set.
	 */
	Color cBoardColor = V2CBBS.COLOR_UNKNOWN;
	byte bLocalBoard;
	byte bNinja;
	/**
	 * Whether both highlight maps have been loaded from the property.
	 */
	boolean bHLIDRestored;

	/**
	 * Board URL that openV2CBoard looks up in the registry.
	 */
	static final String sV2CBoardURL = "http://board.example/bbs/";
	
	/**
	 * Soft reference to a subject hold key, queued on the application reference queue. release
	 * forwards to the board, which can then drop threads that are no longer listed once no caller
	 * holds the key.
	 */
	private static class SubjectKeyReference extends SoftReference implements V2CReference
	{
		final V2CBoardItem vBoardItem;
		
		SubjectKeyReference(Object keyObject, V2CBoardItem boardItem)
		{
			super(keyObject, V2CApp.getRefQueue());
			vBoardItem = boardItem;
		}
		
		public void release()
		{
			vBoardItem.releaseMissingThreads(this);
		}
	}
	
	
	/**
	 * Pending new-thread title together with the panel that posted it.
	 */
	private static class NewThreadHolder 
	{
		String sTitle;
		V2CThreadPanel vThreadPanel;
		
		NewThreadHolder(String sTitle, V2CThreadPanel vThreadPanel)
		{
			this.sTitle = sTitle;
			this.vThreadPanel = vThreadPanel;
		}
	}
	

	/**
	 * Self ID of a board with its day number, kept in two slots selected by a boolean; getSelfID
	 * returns a slot only when its day number matches the requested time.
	 */
	private static class SelfID
	{
		String sID;
		String sP2ID;
		int nDate;
		int nP2Date;
		
		SelfID(String sID, long t, boolean bP2)
		{
			set(sID, t, bP2);
		}
	
		void set(String sID, long t, boolean bP2)
		{
			// Day number of t as computed by V2CMiscUtil.calcNDate; getSelfID compares against
			// this value.
			int nDate = V2CMiscUtil.calcNDate(t);
			
			if (bP2) {
				sP2ID = sID;
				nP2Date = nDate;
			}
			else {
				this.sID = sID;
				this.nDate = nDate;
			}		
		}
	
		String getID(boolean bP2)
		{
			return (bP2) ? sP2ID : sID; 
		}
	
		int getNDate(boolean bP2)
		{
			return (bP2) ? nP2Date : nDate; 
		}
	
		void clear(boolean bP2)
		{
			if (bP2) {
				sP2ID = null;
				nP2Date = 0;	
			}
			else {
				sID = null;
				nDate = 0;	
			}
		}
		
		boolean hasID()
		{
			if (sID == null && sP2ID == null) return false;
			return true;
		}
	}

	/**
	 * Background thread that fetches one board file; the constructor builds a progress panel only
	 * when the update is to be shown.
	 */
	private class BoardFileUpdater extends Thread
	{
		int nFile;
		boolean bForce;
		V2CProgressPanel vProgressPanel;
	
		BoardFileUpdater(int nFile, boolean bForce, boolean bVisible)
		{
			this.nFile = nFile;
			this.bForce = bForce;
	
			if (bVisible) {
				String sLabel;
	
				switch (nFile) {
					case SUBJECT_TXT:
						sLabel = "板のスレ一覧";
						break;
					case SETTING_TXT:
						sLabel = "SETTING.TXT";
						break;
					case HEAD_TXT:
						sLabel = "ローカルルール";
						break;
					case TITLE_PICTURE:
						sLabel = "板の看板";
						break;
					default:
						sLabel = "???";
						break;
				}
	
				vProgressPanel = new V2CProgressPanel(sLabel + "を更新中…", sLabel + "の更新");
			}
		}	
	
		/**
		 * Starts the thread. With no panel it returns true at once; otherwise it returns what
		 * showPanel reports, interrupting the thread when that is false.
		 */
		public boolean startUpdate()
		{
			start();			
			if (vProgressPanel == null) return true;
			boolean bOK = vProgressPanel.showPanel();
			if (!bOK) interrupt();
			return bOK;
		}	
	
		/**
		 * Dispatches on nFile; the finally block hides the panel on every exit path, including
		 * exceptions and the early break for a bad title picture URL.
		 */
		public void run()
		{
			try {
				switch (nFile) {
					case SUBJECT_TXT:
						getAndParseSubjectTxt(false);
						break;
					case SETTING_TXT:
						getSettingTxt(bForce);
						break;
					case HEAD_TXT:
						getBoardFile(sHeadTxt, sHeadTxtCondKey, bForce);
						break;
					case TITLE_PICTURE:
						// The title picture path may be relative, so it is resolved against the
						// board URL; a malformed result skips the download.
						String sPath = vBBS.getTitlePictureURLString(V2CBoardItem.this);
						
						if (sPath != null) {
							try {
								sPath = new URL(getURL(), sPath).toExternalForm();
							}
							catch (MalformedURLException e) {
								break;
							}
							getBoardFile(sPath, sTitlePicture, sTitlePictureCondKey, bForce);
						}
	
						break;
				}
			}
			finally {
				if (vProgressPanel != null) vProgressPanel.hidePanel();
			}
		}
	}
	

	/**
	 * Clears the logs of several boards on a worker thread, reporting progress and stopping
	 * between boards once interrupted.
	 */
	private static class LogClearer implements Runnable
	{
		V2CBoardItem[] blBoardItem;
		boolean bDeleteActive;
		V2CProgressPanel vProgressPanel;
		HashSet hsOpenThreadItems;
		
		
		LogClearer(V2CBoardItem[] blBoardItem, boolean bDeleteActive, V2CProgressPanel vProgressPanel)
		{
			this.blBoardItem = blBoardItem;
			this.bDeleteActive = bDeleteActive;
			this.vProgressPanel = vProgressPanel;
			
			// Open threads are captured once, when the clearer is created, and clearLog never
			// deletes them.
			hsOpenThreadItems = V2CThreadPanel.getOpenThreadItemSet();		
		}
		
		public void run()
		{		
			try {
				Thread thread = Thread.currentThread();
				
				for (int i = 0; i < blBoardItem.length; i++) {
					final V2CBoardItem boardItem = blBoardItem[i];				
					vProgressPanel.setMessage("clearing " + boardItem.getName());
					boardItem.clearLog(bDeleteActive, hsOpenThreadItems);
					if (thread.isInterrupted()) break;
				}			
			}
			finally {
				// The panel is hidden even when a board throws.
				vProgressPanel.hidePanel();
			}
		}
	}
	

	/**
	 * If the board at sV2CBoardURL is not registered, the user may update the external board list;
	 * the lookup is then retried once, and an error is shown if it still fails.
	 */
	static void openV2CBoard()
	{
		V2CBoardItem v2cBoard = getBoardItem(sV2CBoardURL);
		
		if (v2cBoard == null) {
			if (V2CSwingUtil.showOKCancelDialog(
				"V2C掲示板が板一覧に存在しません。\n外部板一覧を更新しますか？", 
				"V2C掲示板", JOptionPane.PLAIN_MESSAGE)
			) V2CBBS.get2chEqBBS().updateModel(false);
			else return;
		}		
				
		v2cBoard = getBoardItem(sV2CBoardURL);
		
		if (v2cBoard == null) {
			V2CSwingUtil.showErrorMessage("V2C掲示板が板一覧に存在しません。");
			return;
		}
		
		v2cBoard.open(true, true);		
	}
	
	
	static Icon getIcon()
	{
		return iBoardIcon;
	}

	/**
	 * Returns the credentials of the newest AuthInfo whose board URL or board-root test/ URL is a
	 * prefix of url; returns null when url is null or nothing matches.
	 */
	static PasswordAuthentication getPWAuth(URL url)
	{
		if (url == null) return null;

		String sURL = url.toExternalForm();

		ArrayList al = alAuthInfo;

		for (int i = al.size() - 1; i >= 0; i--) {
			AuthInfo ai = (AuthInfo) al.get(i);
			String sBRoot = ai.vBoardItem.sURL;

			if (sBRoot != null && sURL.startsWith(sBRoot)) return ai.pwAuth;

			sBRoot = ai.sTestURL;

			if (sBRoot != null && sURL.startsWith(sBRoot)) return ai.pwAuth;
		}

		return null;
	}
	
	static AuthInfo parseAuthInfo(String sURL)
	{
		if (sURL == null || sURL.indexOf('@') < 0) return null;
		
		Pattern p = pAuthInfo;

		// The pattern is compiled on first use and cached in pAuthInfo.
		if (p == null) {
			p = Pattern.compile(
				"[a-zA-Z0-9.+-]{2,6}://([\\w.*+$!?&=%-]*):([\\w.*+$!?&=%-]*)@[\\w.-]+(?::\\d+)?/");
			pAuthInfo = p;
		}

		Matcher m = p.matcher(sURL);
		
		if (!m.lookingAt()) return null;

		String sBURL = sURL.substring(0, m.start(1)) + sURL.substring(m.end(2) + 1);
		
		return new AuthInfo(m.group(1), m.group(2), sBURL);
	}

	static Pattern pAuthInfo;
	
	
	/**
	 * Board directory characters are ASCII letters, digits, '_', '-' and '.'; isHostChar allows
	 * letters, digits and '-', plus '.' only when bDot is true.
	 */
	static boolean isBoardDirChar(char c)
	{
		if (c >= 'a' && c <= 'z'
			|| c >= '0' && c <= '9'
			|| c >= 'A' && c <= 'Z'
			|| c == '_' || c == '-' || c == '.') return true;

		return false;
	}	

	static boolean isHostChar(char c, boolean bDot)
	{
		if (c >= 'a' && c <= 'z'
			|| c >= '0' && c <= '9'
			|| c >= 'A' && c <= 'Z'
			|| c == '-'
			|| bDot && c == '.') return true;

		return false;
	}	

	/**
	 * Only local boards are removed, and only their URL entry in the registry.
	 */
	static void removeBoardItem(V2CBoardItem v2cBoard)
	{
		if (v2cBoard == null || !v2cBoard.isLocalBoard()) return;

		htBoardItems.remove(v2cBoard.getURLString());
	}

	/**
	 * On a registry miss, asks V2CBBS.get2chBBS() to convert the URL to an active board and caches
	 * any result under its map key.
	 */
	static V2CBoardItem getBoardItem(String sURL)
	{
		V2CBoardItem v2cBoard = (V2CBoardItem) htBoardItems.get(sURL);

		if (v2cBoard == null) {
			v2cBoard = V2CBBS.get2chBBS().convertToActiveBoard(sURL);
			if (v2cBoard != null) htBoardItems.put(v2cBoard.getMapKey(), v2cBoard);
		}		
		
		return v2cBoard;
	}	
	
	static V2CBoardItem getBoardItem(String sName, String sURL, V2CBBS vBBS, int nState)
	{
		return getBoardItem(sName, sURL, null, vBBS, nState);
	}
	
	/**
	 * Strips any user:pass@ part before the lookup, so a URL with credentials and the plain URL
	 * find the same board. A new board is returned only if its constructor settled on a BBS;
	 * otherwise the result is null.
	 */
	static V2CBoardItem getBoardItem(String sName, String sURL, String sMapKey, V2CBBS vBBS, int nState)
	{
		AuthInfo authInfoParsed = parseAuthInfo(sURL);
		// getParsedURL clears its copy, so only this call receives the stripped URL.
		if (authInfoParsed != null) sURL = authInfoParsed.getParsedURL(); 
		
		Object object = htBoardItems.get((sMapKey != null) ? sMapKey : sURL);
		
		if (object != null) {
			return (V2CBoardItem) object;
		}
		else {
			V2CBoardItem v2cBoard = new V2CBoardItem(sName, sURL, sMapKey, authInfoParsed, vBBS, nState);
			// The constructor never registers a board that has no BBS, so a later call retries
			// creation.
			return (v2cBoard.vBBS != null) ? v2cBoard : null;
		}
	}

	/**
	 * Tries the BBS kinds in a fixed order and returns the first board created; a URL without ':'
	 * only prints a stack trace and yields null.
	 */
	static V2CBoardItem createUserDefinedBoard(String sName, String sURL)
	{
		if (sURL != null && sURL.indexOf(':') >= 0) {
			V2CBoardItem v2cBoard = V2CBBS.get2chBBS().createUserDefinedBoard(sName, sURL);
			if (v2cBoard != null) return v2cBoard;
			
			v2cBoard = V2CBBS.getJBBSShitarabaBBS().createUserDefinedBoard(sName, sURL);
			if (v2cBoard != null) return v2cBoard;			

			v2cBoard = V2CBBS.getMachiBBS().createUserDefinedBoard(sName, sURL);
			if (v2cBoard != null) return v2cBoard;			

			v2cBoard = V2CBBS.get2chEqBBS().createUserDefinedBoard(sName, sURL);
			if (v2cBoard != null) return v2cBoard;			
		}
		else {
			new IllegalArgumentException("Bad URL for Board: " + sURL).printStackTrace();
		}

		return null;
	}
	
	/**
	 * Linear scan of the registry that returns the first board whose name equals sBoardName;
	 * Hashtable enumeration order is not defined, so with duplicate names any of them may be
	 * returned.
	 */
	static V2CBoardItem getBoardItemFromName(String sBoardName)
	{
		if (sBoardName == null || sBoardName.length() == 0) return null;

		Enumeration e = htBoardItems.elements();

		while (e.hasMoreElements()) {
			V2CBoardItem v2cBoard = (V2CBoardItem) e.nextElement();
			if (sBoardName.equals(v2cBoard.sName)) return v2cBoard;
		}
		
		return null;		
	}

	/**
	 * Collects local boards that are not hidden; returns null rather than an empty array when
	 * there are none.
	 */
	static V2CBoardItem[] getLocalBoards()
	{
		ArrayList al = new ArrayList();
		Enumeration e = htBoardItems.elements();

		while (e.hasMoreElements()) {
			V2CBoardItem v2cBoard = (V2CBoardItem) e.nextElement();
			if (!v2cBoard.isLocalBoard() || V2CBBS.isHiddenBoard(v2cBoard)) continue;
			al.add(v2cBoard);
		}

		int nBoard = al.size();
		return (nBoard > 0) ? (V2CBoardItem[]) al.toArray(new V2CBoardItem[nBoard]) : null;
	}
	
	
	static void threadTitleKeywordChanged()
	{
		for (int i = 0; i < alTTKeywordHolder.size(); i++) {
			V2CBoardItem boardItem = (V2CBoardItem) alTTKeywordHolder.get(i);
			boardItem.vThreadTitleKeywordSet.itemChanged();			
		}
	}
	
	/**
	 * Runs a LogClearer on a new thread handed to a progress panel. When showPanel reports false
	 * the thread is interrupted, and LogClearer and clearLog check for the interrupt between
	 * threads and between boards.
	 */
	static void clearLogs(V2CBoardItem[] blBoardItem, boolean bDeleteActive)
	{
		V2CProgressPanel vProgressPanel =
			new V2CProgressPanel("ログの整理中...", "ログの整理");
		
		Thread thread = new Thread(new LogClearer(blBoardItem, bDeleteActive, vProgressPanel));
		boolean bOK = vProgressPanel.showPanel(thread);
		
		if (!bOK) thread.interrupt();
	}
	
	
	/**
	 * Without a BBS, the URL decides it through guessBBS (the app exits when there is none), and a
	 * BBS ID stored in the board property then overrides the guess. If no BBS results, the board
	 * keeps only a default charset and is not registered, which getBoardItem treats as failure.
	 */
	private V2CBoardItem(String sName, String sURL, String sMapKey, AuthInfo authInfo, V2CBBS vBBS, int nState)
	{
		this.sName = (sName != null) ? sName : sURL;
		this.sURL = sURL;
		this.authInfo = authInfo;
		
		if (vBBS != null) {
			this.nState = nState;
		}
		else {
			vBBS = V2CBBS.guessBBS(sURL);
			if (vBBS == null) V2CApp.immediateExit(1);
			
			// getProperty runs here before the vBBS field is assigned, so putBBSAndName adds no
			// BBS key on this load.
			V2CProperty prop = getProperty();
			String sBBSID = prop.get(sBBSKey); 
			if (sBBSID != null) vBBS = V2CBBS.get(sBBSID);
			this.nState = STATE_UNKNOWN;
		}

		if (vBBS == null) {
			sCharset = "MS932";
			return;
		}
		
		this.vBBS = vBBS;
		sCharset = vBBS.getCharsetString(this);
		
		// Credentials are kept only for boards of get2chEqBBS; for other boards the parsed
		// AuthInfo serves only to strip the URL.
		if (authInfo != null && vBBS == V2CBBS.get2chEqBBS()) {
			authInfo.setBoardItem(this);			
			alAuthInfo.add(authInfo);
		}
				
		if (sMapKey != null) {
			this.sMapKey = sMapKey;
			sHostDir = vBBS.getHostDir(sMapKey);
			htBoardItems.put(sMapKey, this);
		}
		else {
			this.sMapKey = sURL;
		}

		// Registered under the URL in every case, so a board with a map key appears twice in
		// htBoardItems.
		htBoardItems.put(sURL, this);
	}

	/**
	 * Turns a thread key into its dat name by appending the BBS dat extension.
	 */
	V2CThreadItem getThreadItemK(String sKey)
	{
		return getThreadItem(sKey + vBBS.getDatExt());
	}
	
	V2CThreadItem getThreadItem(String sDat)
	{
		return getBoardHashMap().get(sDat);	
	}
	
	String getHost()
	{
		return getURL().getHost();
	}
	
	String createThreadURLStringK(String sKey)
	{
		return "http://" + getHost() + "/test/read.cgi/" + getBoardDir() + '/' + sKey + '/';
	}
	

	/**
	 * Locks the board and then hmThreadStatus, so items with the same map key receive the same map
	 * and the map is created only once.
	 */
	synchronized V2CThreadHashMap getBoardHashMap()
	{
		V2CThreadHashMap hmThreadItem = vThreadHashMap;

		if (hmThreadItem == null) {
			String sBMapKey = getMapKey();

			synchronized (hmThreadStatus) {
				Object object = hmThreadStatus.get(sBMapKey); 

				if (object != null) {
					hmThreadItem = (V2CThreadHashMap) object;
				}
				else {
					hmThreadItem = new V2CThreadHashMap(this);
					hmThreadStatus.put(sBMapKey, hmThreadItem);
				}
			}

			vThreadHashMap = hmThreadItem;
		}

		return hmThreadItem;
	}
	

	void threadStatusChanged()
	{
		getBoardHashMap().threadStatusChanged();	
	}	
	
	String getCharsetString()
	{
		return sCharset;
	}
	
	String getPopupString()
	{
		String sName = this.sName;
		return (sName != null && sName.length() > 0) ? sName : "板名不明";
	}
	
	/**
	 * A null title cancels the pending request; otherwise wave dashes are adjusted for the board
	 * charset before the title is stored.
	 */
	void setNewThreadTitle(String sTitle, V2CThreadPanel vThreadPanel)
	{
		synchronized (hmNewThreadTitle) {
			if (sTitle != null) {
				sTitle = V2CJPConverter.replaceWaveDash(sTitle, sCharset);
				hmNewThreadTitle.put(this, new NewThreadHolder(sTitle, vThreadPanel));
			}
			else {
				hmNewThreadTitle.remove(this);
			}
		}
	}
	
	/**
	 * Consumes the pending title, at most once, and searches the given list for a new thread whose
	 * trimmed title equals it, also allowing fixed prefix and suffix decorations. Among the
	 * matches, the one whose birthday is nearest to the posting thread's date wins; birthdays 3 s
	 * and 40 s away pick the first. A match is opened on the event thread, and no match shows an
	 * error later.
	 */
	void mayOpenNewThread(final ArrayList alThreadList)
	{
		String sTitle;
		final V2CThreadPanel vThreadPanel;
		
		synchronized (hmNewThreadTitle) {
			Object object = hmNewThreadTitle.get(this);
			if (object == null) return;
			hmNewThreadTitle.remove(this);
			NewThreadHolder th = (NewThreadHolder) object;		
			sTitle = th.sTitle;
			vThreadPanel = th.vThreadPanel;
		}

		if (sTitle == null || vThreadPanel == null) return;		
		long tPost = vThreadPanel.getThreadItem().getDate();		
		int nOffsetTime, nOffsetTimeMin = Integer.MAX_VALUE;
		V2CThreadItem vThreadItem0 = null;
		String sPostTitle = sTitle.trim();
		
		for (int i = alThreadList.size() - 1; i >= 0; i--) {
			V2CThreadItem vThreadItem = (V2CThreadItem) alThreadList.get(i);
			String sTitleGet = vThreadItem.getTitle();
			
			if (sTitleGet == null) continue;			
			// A trailing tab is removed before trimming so that it does not defeat the equality
			// tests.
			if (sTitleGet.endsWith("\t")) sTitleGet = sTitleGet.substring(0, sTitleGet.length() - 1);			
			sTitleGet = sTitleGet.trim();
			boolean bSame = sPostTitle.equals(sTitleGet);

			if (!bSame && (sPostTitle + "©2ch.net").equals(sTitleGet)) bSame = true;
			if (!bSame && (sPostTitle + "©bbspink.com").equals(sTitleGet)) bSame = true; 
			if (!bSame && ("[転載禁止] " + sPostTitle + "©2ch.net").equals(sTitleGet)) bSame = true; 
			if (!bSame && ("[転載禁止] " + sPostTitle + "©bbspink.com").equals(sTitleGet)) bSame = true;
			if (!bSame && (sPostTitle + " [転載禁止]©2ch.net").equals(sTitleGet)) bSame = true;
			if (!bSame && (sPostTitle + " [転載禁止]©bbspink.com").equals(sTitleGet)) bSame = true;
			if (!bSame && ("[無断転載禁止] " + sPostTitle + "©2ch.net").equals(sTitleGet)) bSame = true; 
			if (!bSame && ("[無断転載禁止] " + sPostTitle + "©bbspink.com").equals(sTitleGet)) bSame = true;
			if (!bSame && (sPostTitle + " [無断転載禁止]©2ch.net").equals(sTitleGet)) bSame = true;
			if (!bSame && (sPostTitle + " [無断転載禁止]©bbspink.com").equals(sTitleGet)) bSame = true;
			
			if (vThreadItem.isNewThread() && bSame) {
				// Distance in milliseconds, narrowed to int; the strict less-than keeps the first
				// scanned thread, the one with the highest index, on ties.
				nOffsetTime = (int) Math.abs(vThreadItem.getBirthday() - tPost);				
				
				if (nOffsetTime < nOffsetTimeMin) {
					nOffsetTimeMin = nOffsetTime;
					vThreadItem0 = vThreadItem;
				}
			}
		}

		if (vThreadItem0 != null) {
			final V2CThreadItem vThreadItem = vThreadItem0;
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					if (V2CWritePanel.getRememberWriteTime()) vThreadItem.setPostTime(true);
					V2CThreadOpenRequest threadRequest = new V2CThreadOpenRequest();
					threadRequest.setNewThreadPanel(vThreadPanel);
					vThreadItem.open(true, false, threadRequest);
				}
			});
		}
		else {
			String sMes = "新規スレッドでタイトルが\n\n「" + sTitle + "」\n\nのものは見つかりませんでした。";
			
			if (is2ch()) {
				sMes += "\n（Rock54規制によりスレッドが立てられなかった可能性があります。）";
			}
			
			V2CSwingUtil.showMessageLater(sMes, "error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	V2CNewThreadItem createNewThread()
	{
		return createNewThread(null, null);
	}

	/**
	 * No new thread is created for isTwitter or isKosEnq boards; otherwise the board is opened and
	 * selected before the new-thread item opens.
	 */
	V2CNewThreadItem createNewThread(V2CThreadItem vThreadItem, V2CResItem resItem)
	{
		if (isTwitter() || isKosEnq()) return null;
		V2CNewThreadItem vNewThreadItem = new V2CNewThreadItem(this, vThreadItem, resItem);
		open(true, true);
		vNewThreadItem.open();
		return vNewThreadItem;
	}

	/**
	 * "ON" opens the board selected and "BN" opens it selected with bTabAll; any other non-null
	 * option opens it unselected, and null does nothing.
	 */
	void open(boolean bTab, String sOption)
	{
		if (sOption == null) return;
		boolean bSelected = false;
		boolean bTabAll = false;

		if (sOption.equals("ON")) {
			bSelected = true;
		}
		else if (sOption.equals("BN")) {
			bSelected = true;
			bTabAll = true;
		}

		open(bTab, bSelected, bTabAll);
	}

	void open(boolean bTab, boolean bSelected)
	{
		open(bTab, bSelected, false);
	}

	void open(boolean bTab, boolean bSelected, boolean bTabAll)
	{
		V2CBoardList.openBoard(this, bTab, bSelected, bTabAll);
	}
	
	public String getName()
	{
		return sName;
	}

	public void setName(String sName)
	{
		this.sName = sName;
	}	
	
	String getTabTitle()
	{
		V2CProperty prop = getProperty();
		String sTTitle = prop.get(sTabTitleKey);
		return (sTTitle != null && sTTitle.length() > 0) ? sTTitle : sName;
	}

	/**
	 * Empty titles are ignored; a title equal to the board name removes the override, so
	 * getTabTitle falls back to the name.
	 */
	void setTabTitle(String sTabTitle)
	{
		if (sTabTitle == null || sTabTitle.length() == 0) return;
		
		V2CProperty prop = getProperty();

		if (!sTabTitle.equals(sName)) {
			prop.put(sTabTitleKey, sTabTitle);
		}
		else {
			prop.remove(sTabTitleKey);
		}		
	}	
	
	/**
	 * Unlike setName, this persists the name and notifies the user-defined board tree.
	 */
	void forceSetName(String sName)
	{
		this.sName = sName;
		V2CProperty prop = getProperty();
		prop.put(sNameKey, sName);
		V2CBBS.getUserDefinedBoardTree().boardNameChanged(this);
	}
	
	
	/**
	 * Computed from the URL once and cached in bLocalBoard.
	 */
	boolean isLocalBoard()
	{
		byte bLocal = bLocalBoard;
		
		if (bLocal == 0) {
			bLocal = (V2CHttpUtil.isLocalURL(sURL)) ? LOCAL_LOCAL : LOCAL_NORMAL; 
			bLocalBoard = bLocal;
		}
		
		return (bLocal == LOCAL_LOCAL);		
	}
	

	/**
	 * Builds a new URL on each call; a malformed sURL is reported and null is returned.
	 */
	URL getURL()
	{
		URL url = null;

		try {
			url = new URL(sURL);
		}
		catch (MalformedURLException e) {
			V2CMiscUtil.printMalformedURLException(e);
		}

		return url;
	}
	
	public String getURLString()
	{
		return sURL;
	}

	public String getURLStringForSave()
	{
		String sURL = this.sURL;

		if (authInfo != null) {
			PasswordAuthentication pwAuth = authInfo.pwAuth;

			if (pwAuth != null) {
				String sUser = pwAuth.getUserName();
				char[] pwChar = pwAuth.getPassword();

				if (sUser.length() > 0 || pwChar.length > 0) {
					int nColon = sURL.indexOf("://");

					if (nColon > 0) {
						try {
							nColon += 3;
							StringBuffer stringbuffer = new StringBuffer();
							stringbuffer.append(sURL.substring(0, nColon));
						
							if (sUser.length() > 0) {
								stringbuffer.append(URLEncoder.encode(sUser, "UTF-8"));
							}

							stringbuffer.append(':');
		
							if (pwChar.length > 0) {
								stringbuffer.append(URLEncoder.encode(new String(pwChar), "UTF-8"));
							}

							stringbuffer.append('@');
							stringbuffer.append(sURL.substring(nColon));
							sURL = stringbuffer.toString();
						}
						catch (UnsupportedEncodingException e) {
						}
					}
				}
			}
		}

		return sURL;
	}	
	
	String getAddressBarString()
	{
		if (isTwitter()) return sName;		
		String sURL = getURLString();
		if (vBBS.isJBBSShitarabaBBS()) sURL = V2CJBBSShitarabaBBS.unnormalizeURL(sURL);
		return sURL;
	}

	String getMapKey()
	{
		return sMapKey;
	}

	boolean isNEWS()
	{
		return (vBBS.is2ch() && sURL.endsWith(".2ch.net/news/"));
	}

	boolean isNEWS4VIP()
	{
		return (vBBS.is2ch() && sURL.endsWith(".2ch.net/news4vip/"));
	}

	/**
	 * Only boards that are neither is2ch nor isMachiBBS can be switched to permanent IDs.
	 */
	boolean maybePermanentID()
	{
		return (!vBBS.is2ch() && !vBBS.isMachiBBS());
	}

	/**
	 * Acts only when the value changes: it stores "p" under sIDConfKey (or removes it for false),
	 * updates the cache and notifies open panels.
	 */
	void setPermanentID(boolean b)
	{
		if (!maybePermanentID()) return;

		if (b != isPermanentID()) {
			bIDKind = (byte) ((b) ? 1 : -1);
			V2CProperty prop = getProperty();

			if (b) {
				prop.put(sIDConfKey, "p");
			}
			else {
				prop.remove(sIDConfKey);
			}
			
			V2CThreadPanel.permanentIDChanged(this);
		}		
	}

	/**
	 * For is2ch boards, a fixed set of directory names starting with 's' has permanent IDs; other
	 * non-Machi boards use the stored "p" flag, and Machi boards never have them. The answer is
	 * cached in bIDKind.
	 */
	boolean isPermanentID()
	{
		byte nIDKind = bIDKind;

		if (nIDKind != 0) {
			return (nIDKind > 0);
		}

		boolean b = false;
		V2CBBS vBBS = this.vBBS;

		if (vBBS.is2ch()) {
			String sBoardDir = getBoardDir();

			if (sBoardDir != null && sBoardDir.length() > 0 && sBoardDir.charAt(0) == 's'
				&& (
					sBoardDir.equals("saku2ch")
						|| sBoardDir.equals("saku")
						|| sBoardDir.equals("sakud")
						|| sBoardDir.equals("siberia")
						|| sBoardDir.equals("sakhalin"))) b = true;
		}
		else if (!vBBS.isMachiBBS()) {
			V2CProperty prop = getProperty();
			String s = prop.get(sIDConfKey);
			if (s != null && s.equals("p")) b = true;
		}

		bIDKind = (byte) ((b) ? 1 : -1);
		return b;
	}

	String getBoardDir()
	{
		return getBoardDir(sURL);
	}
	
	static String getBoardDir(String sBURL)
	{
		int nBDirIndex = getBoardDirIndex(sBURL);
		return (nBDirIndex > 0) ? sBURL.substring(nBDirIndex, sBURL.length() - 1) : null;		
	}
	
	String getBoardRootURL()
	{
		int nBDirIndex = getBoardDirIndex(sURL);
		return (nBDirIndex > 0) ? sURL.substring(0, nBDirIndex) : null;		
	}
	
	private static int getBoardDirIndex(String sBURL)
	{
		byte[] blBoardDirChars = V2CBoardItem.blBoardDirChars;
		int lURL = sBURL.length();
		if (sBURL.charAt(lURL - 1) != '/') return -1;
		
		for (int i = lURL - 3; i > 0; i--) {
			int c = sBURL.charAt(i);
		
			if (c == '/') {
				return i + 1;
			}
			else if (c >= blBoardDirChars.length || blBoardDirChars[c] == 0) {
				break;
			}
		}

		return -1;
	}
	

	// characters allowed in the board directory part of a URL
	private static final byte[] blBoardDirChars = new byte[128];

	static {
		// Every entry not set here stays 0, and getBoardDirIndex also treats characters of 128 or
		// above as outside the set.
		blBoardDirChars['%'] = 1;
		blBoardDirChars['+'] = 1;
		blBoardDirChars['-'] = 1;
		blBoardDirChars['.'] = 1;
		blBoardDirChars['0'] = 1;
		blBoardDirChars['1'] = 1;
		blBoardDirChars['2'] = 1;
		blBoardDirChars['3'] = 1;
		blBoardDirChars['4'] = 1;
		blBoardDirChars['5'] = 1;
		blBoardDirChars['6'] = 1;
		blBoardDirChars['7'] = 1;
		blBoardDirChars['8'] = 1;
		blBoardDirChars['9'] = 1;
		blBoardDirChars['A'] = 1;
		blBoardDirChars['B'] = 1;
		blBoardDirChars['C'] = 1;
		blBoardDirChars['D'] = 1;
		blBoardDirChars['E'] = 1;
		blBoardDirChars['F'] = 1;
		blBoardDirChars['G'] = 1;
		blBoardDirChars['H'] = 1;
		blBoardDirChars['I'] = 1;
		blBoardDirChars['J'] = 1;
		blBoardDirChars['K'] = 1;
		blBoardDirChars['L'] = 1;
		blBoardDirChars['M'] = 1;
		blBoardDirChars['N'] = 1;
		blBoardDirChars['O'] = 1;
		blBoardDirChars['P'] = 1;
		blBoardDirChars['Q'] = 1;
		blBoardDirChars['R'] = 1;
		blBoardDirChars['S'] = 1;
		blBoardDirChars['T'] = 1;
		blBoardDirChars['U'] = 1;
		blBoardDirChars['V'] = 1;
		blBoardDirChars['W'] = 1;
		blBoardDirChars['X'] = 1;
		blBoardDirChars['Y'] = 1;
		blBoardDirChars['Z'] = 1;
		blBoardDirChars['_'] = 1;
		blBoardDirChars['a'] = 1;
		blBoardDirChars['b'] = 1;
		blBoardDirChars['c'] = 1;
		blBoardDirChars['d'] = 1;
		blBoardDirChars['e'] = 1;
		blBoardDirChars['f'] = 1;
		blBoardDirChars['g'] = 1;
		blBoardDirChars['h'] = 1;
		blBoardDirChars['i'] = 1;
		blBoardDirChars['j'] = 1;
		blBoardDirChars['k'] = 1;
		blBoardDirChars['l'] = 1;
		blBoardDirChars['m'] = 1;
		blBoardDirChars['n'] = 1;
		blBoardDirChars['o'] = 1;
		blBoardDirChars['p'] = 1;
		blBoardDirChars['q'] = 1;
		blBoardDirChars['r'] = 1;
		blBoardDirChars['s'] = 1;
		blBoardDirChars['t'] = 1;
		blBoardDirChars['u'] = 1;
		blBoardDirChars['v'] = 1;
		blBoardDirChars['w'] = 1;
		blBoardDirChars['x'] = 1;
		blBoardDirChars['y'] = 1;
		blBoardDirChars['z'] = 1;
	}
	

	V2CImageBBSProps getImageBBSProps()
	{
		if (vImageBBSProps == null) {
			vImageBBSProps = new V2CImageBBSProps(this);
		}

		return vImageBBSProps;
	}


	/**
	 * "URL" and "NameAndURL" copy the unnormalized URL; "Item" hands the board to the favorite
	 * panel instead of copying text, and unknown types do nothing.
	 */
	void copy(String sType)
	{
		if (sType == null) return;

		String sString = null;

		if (sType.equals("Name")) {
			sString = sName;
		}
		else if (sType.equals("URL")) {
			sString = V2CJBBSShitarabaBBS.unnormalizeURL(sURL);
		}
		else if (sType.equals("NameAndURL")) {
			sString = sName + '\n' + V2CJBBSShitarabaBBS.unnormalizeURL(sURL);
		}
		else if (sType.equals("LocalFolder")) {
			File file = getLocalBoardFile();
			if (file != null) sString = file.getAbsolutePath();
		}
		else if (sType.equals("Item")) {
			V2CFavoritePanel.copyBoardItem(this);
		}

		if (sString != null) V2CMain.copyString(sString);
	}


	/**
	 * A positive cached nMaxRes wins; otherwise the stored property value is used, or nDefaultMax
	 * when there is none.
	 */
	int getMaxRes(int nDefaultMax)
	{
		int nMax = nMaxRes;

		if (nMax <= 0) {
			V2CProperty prop = getProperty();
			nMax = prop.getInt(sMaxResKey, nDefaultMax);
		}

		return nMax;
	}


	File getLocalBoardFile()
	{
		return V2CLocalFileHandler.getLocalFileFromURL(sURL, sHostDir);
	}

	File getLocalBoardFile(File baseDir)
	{
		return V2CLocalFileHandler.getLocalFileFromURL(sURL, sHostDir, baseDir);
	}

	/**
	 * Local file for the board URL plus sName, or for the board URL itself when sName is null.
	 */
	File getLocalFile(String sName)
	{
		return V2CLocalFileHandler.getLocalFileFromURL((sName != null) ? (sURL + sName) : sURL, sHostDir);
	}

	boolean isUserDefined()
	{
		return bUserDefined;
	}

	/**
	 * For is2ch boards the key is the URL host, with ":p2" appended when bOnline is set, so all
	 * boards on one host share a last-write time; host h gives "h" or "h:p2". Other boards, and
	 * URLs the pattern does not match, are keyed by the item itself.
	 */
	private Object getTLastWriteKey(boolean bOnline)
	{
		V2CBBS vBBS = this.vBBS;

		if (vBBS.is2ch()) {
			Pattern p = Pattern.compile("http://([^/]+)/");
			Matcher m = p.matcher(sURL);

			if (m.lookingAt()) {
				String sKey = m.group(1);
				return (bOnline) ? sKey + ":p2" : sKey;
			}
		}

		return this;
	}

	/**
	 * Records {t, local time now, server Date header} for object; nothing is recorded when there
	 * is no connection.
	 */
	static void setWriteTime(Object object, long t, V2CHttpUtil.CAndC cAndC)
	{
		if (cAndC == null) return;
		HttpURLConnection conn = cAndC.getConnection();
		if (conn == null) return;

		synchronized (hmTLastWrite0) {
			hmTLastWrite0.put(
				object,
				new long[] { t, System.currentTimeMillis(), conn.getDate()});
		}
	}
	
	void setTLastWrite(boolean bOnline)
	{
		synchronized (hmTLastWrite) {
			hmTLastWrite.put(getTLastWriteKey(bOnline), new Long(System.currentTimeMillis()));
		}
	}

	/**
	 * Whole seconds since the last recorded write; with no record, getTLastWrite yields 0, so the
	 * result is the current time in seconds.
	 */
	int getTimeAfterWrite(boolean bOnline)
	{
		return (int) ((System.currentTimeMillis() - getTLastWrite(bOnline)) / 1000);
	}	
	
	/**
	 * Reads and removes the entry, so each recorded triple is returned at most once.
	 */
	static long[] getWriteTime(Object object)
	{
		synchronized (hmTLastWrite0) {
			Object result = hmTLastWrite0.get(object);
			hmTLastWrite0.remove(object);
			return (long[]) result;
		}
	}

	long getTLastWrite(boolean bOnline)
	{
		Object object;
		
		synchronized (hmTLastWrite) {
			object = hmTLastWrite.get(getTLastWriteKey(bOnline));
		}

		return (object instanceof Long) ? ((Long) object).longValue() : 0L;			
	}

	/**
	 * When bIgnore is set, a positive value is padded by 10 (60 becomes 70); 0 and negative values
	 * pass through unchanged.
	 */
	int getSamba24Time(boolean bIgnore)
	{
		int nSamba = vBBS.getSamba24Time(this);
		return (bIgnore && nSamba > 0) ? nSamba + 10 : nSamba;
	}
	
	void setSamba24Time()
	{
		vBBS.setSamba24Time(this);		
	}

	/**
	 * Updates only the slot chosen by bOnline and keeps the other slot's ID.
	 */
	void setSelfID(String sID, long t, boolean bOnline)
	{
		HashMap hm = hmSelfID;

		synchronized (hm) {
			SelfID selfID = (SelfID) hm.get(this);
	
			if (selfID != null) {
				selfID.set(sID, t, bOnline);
			}
			else {
				hm.put(this, new SelfID(sID, t, bOnline));
			}
		}
	}
	
	/**
	 * Returns the stored ID only when t falls on the same day number as when it was set. Otherwise
	 * that slot is cleared, and the entry is removed once both slots are empty.
	 */
	String getSelfID(long t, boolean bOnline)
	{
		HashMap hm = hmSelfID;
		SelfID selfID;
		
		synchronized (hm) {
			selfID = (SelfID) hm.get(this);
		}		
		
		if (selfID == null) return null;

		int nDate = V2CMiscUtil.calcNDate(t);

		if (nDate == selfID.getNDate(bOnline)) {
			return selfID.getID(bOnline);			
		}

		selfID.clear(bOnline);

		if (!selfID.hasID()) {
			synchronized (hm) {
				hm.remove(this);
			}
		}		

		return null;
	}

	void showBoardProperty()
	{
		V2CBoardPropertyPanel.showBoardPropertyPanel(this);
	}

	boolean getSaveHistory()
	{
		V2CProperty prop = getProperty();
		return prop.getBoolean(sSaveHistoryKey, true);
	}
	
	String getReferer()
	{
		return sURL;
	}

	String getBoardCategoryName()
	{
		return null;
	}	
	
	/**
	 * Builds the anonymous-name list: user-defined names first, then (on is2ch boards only) a
	 * fixed name, then the SETTING.TXT name and that name with a fixed suffix. With two user
	 * names, an is2ch board gets 5 slots (0-1 user, 2 fixed, 3 setting, 4 suffixed) and another
	 * board gets 4 (0-1 user, 2 setting, 3 suffixed). A user name equal to the setting name leaves
	 * its slot null.
	 */
	String[] getNoName()
	{
		V2CProperty prop = getProperty();
		String sAnonymous = prop.get(sAnonymousNameKey);
		String[] blNoName0 = null;

		if (sAnonymous != null) {
			blNoName0 = V2CMiscUtil.split(sAnonymous);
		}

		boolean b2ch = is2ch();
		int nNoName = (blNoName0 != null) ? blNoName0.length + 2 : 2;
		if (!b2ch) nNoName--;		
		nNoName++;
		String[] blNoName = new String[nNoName];
		String sSettingNoName = V2CResItem.replaceEscapes(getSettingNoName());
		blNoName[nNoName - 1] = sSettingNoName + "＠転載は禁止";
		blNoName[nNoName - 2] = sSettingNoName;

		if (b2ch) {
			blNoName[nNoName - 3] = "名無しさん＠そうだ選挙に行こう";
		}

		if (sSettingNoName == null) sSettingNoName = "";

		if (blNoName0 != null) {
			for (int i = blNoName0.length - 1; i >= 0; i--) {
				String sTemp = blNoName0[i];
				if (!sSettingNoName.equals(sTemp)) blNoName[i] = sTemp;
			}

			return blNoName;
		}

		return blNoName;
	}
	
	String[] getUDNoName()
	{
		V2CProperty prop = getProperty();
		String sAnonymous = prop.get(sAnonymousNameKey);
		return V2CMiscUtil.split(sAnonymous);
	}	

	/**
	 * Looks up the default name under three SETTING.TXT keys in turn and returns the first one
	 * present, or null.
	 */
	String getSettingNoName()
	{
		V2CProperty prop = getSettingProperty();
		String sNoName = prop.get("BBS_NONAME_NAME");
		
		if (sNoName == null) {
			sNoName = prop.get("NANASHI_NAME");
		}

		if (sNoName == null) {
			sNoName = prop.get("NANASI_NAME");
		}
		
		return sNoName;
	}

	/**
	 * Only is2ch boards can be checked; the result stays cached in bNinja until getSettingTxt
	 * resets it after a new download.
	 */
	boolean isNinjaChecked()
	{
		byte bNinjaChecked = bNinja;
		
		if (bNinjaChecked == 0) {
			bNinjaChecked = NINJA_NONE;
			
			if (is2ch()) {
				if (isSettingPropertyChecked("BBS_NINJA")) bNinjaChecked = NINJA_CHECKED;
			}
			
			bNinja = bNinjaChecked;
		}
		
		return (bNinjaChecked == NINJA_CHECKED);
	}	

	boolean is2ch()
	{
		return vBBS.is2ch();
	}

	boolean isTwitter()
	{
		return vBBS.isTwitter();
	}

	V2CBBS getBBS()
	{
		return vBBS;
	}
	
	/**
	 * Converts a seconds string, ignoring anything from a '.' on, to milliseconds;
	 * "1234567890.dat" gives 1234567890000. Results below 500000000000 get 1000000000000 added, so
	 * "123456789" becomes 1123456789000. Empty, unparsable or zero input gives 0.
	 */
	private long timeStringToLong(String s)
	{
		if (s == null || s.length() == 0) return 0;
		int n = s.indexOf('.');
		if (n > 0) s = s.substring(0, n);		
		long t = 0;
		
		try {
			t = Long.parseLong(s) * 1000;
		}
		catch (NumberFormatException e) { }

		if (t == 0) return 0;

		if (t >= 500000000000L) {
			return t;
		}
		else {
			return t + 1000000000000L;
		}
	}
	
	/**
	 * Zero results are ignored, so a bad string never clears the stored time.
	 */
	void setRealLastCheckTime(String sTime)
	{
		long t = timeStringToLong(sTime);

		if (t > 0) {
			setRealLastCheckTime(t);
		}
	}

	private void setRealLastCheckTime(long tRealLastCheck)
	{
		this.tRealLastCheck = tRealLastCheck;
		V2CProperty prop = getProperty();
		prop.putLong(sRealLastCheckTimeKey, tRealLastCheck);
	}

	/**
	 * Loads the value lazily. With bThread, it also checks that a thread whose dat name is the
	 * time in seconds plus the dat extension is still in the board map; if not, it stores and
	 * returns 0.
	 */
	long getRealLastCheckTime(boolean bThread)
	{
		long tRealLastCheck = this.tRealLastCheck;

		if (tRealLastCheck < 0) {
			V2CProperty prop = getProperty();
			tRealLastCheck = prop.getLong(sRealLastCheckTimeKey);
			this.tRealLastCheck = tRealLastCheck;
		}

		if (bThread && tRealLastCheck > 0) {
			// Parsing first ensures the map holds the listed threads before the lookup.
			checkSubjectTxtLoaded();
			V2CThreadHashMap hmThreadItem = getBoardHashMap();

			V2CThreadItem threadItem = hmThreadItem.get((tRealLastCheck / 1000) + vBBS.getDatExt());

			if (threadItem == null) {
				tRealLastCheck = 0;
				setRealLastCheckTime(tRealLastCheck);
			}
		}

		return tRealLastCheck;
	}
	
	void setLastCheckTime(String sTime)
	{
		long t = timeStringToLong(sTime);

		if (t > 0) {
			setLastCheckTime(t);
		}
	}	

	/**
	 * Moves the previous last check time into the second-last slot, both in memory and in the
	 * property.
	 */
	void setLastCheckTime(long tAfter)
	{
		V2CProperty prop = getProperty();
		long tBefore = getLastCheckTime();		
		tLastCheck = tAfter;
		tSecondLastCheck = tBefore;
		prop.putLong(sLastCheckTimeKey, tAfter);
		prop.putLong(sSecondLastCheckTimeKey, tBefore);
	}

	long getLastCheckTime()
	{
		V2CProperty prop;

		if (tLastCheck < 0) {
			prop = getProperty();
			tLastCheck = prop.getLong(sLastCheckTimeKey);
		}

		return tLastCheck;
	}

	long getSecondLastCheckTime()
	{
		if (tSecondLastCheck < 0) {
			V2CProperty prop = getProperty();
			tSecondLastCheck = prop.getLong(sSecondLastCheckTimeKey);
		}

		return tSecondLastCheck;
	}


	/**
	 * Returns the first thread, in getThreads order, whose title starts with sTitle; with bLog
	 * only active threads count. Returns null when nothing matches or the map is empty.
	 */
	V2CThreadItem getThreadOfTitle(String sTitle, boolean bLog)
	{
		checkSubjectTxtLoaded();
		
		V2CThreadHashMap hmThreadItem = getBoardHashMap();
		V2CThreadItem[] tlThreadItem = hmThreadItem.getThreads(true);

		if (tlThreadItem == null) return null;
		V2CThreadItem threadItem = null;
		
		for (int i = 0; i < tlThreadItem.length; i++) {
			V2CThreadItem threadItem0 = tlThreadItem[i];
												
			if (threadItem0 != null) { 
				if (bLog && !threadItem0.isActive()) continue;
				String sTitleGet = threadItem0.getTitle();
	
				if (sTitleGet != null && sTitleGet.startsWith(sTitle)) {
					threadItem = threadItem0;
					break;
				}
			}
		}
		
		return threadItem;
	}

	/**
	 * Deletes thread logs of a non-local board, except open threads, favorites and (unless
	 * bActive) active threads. Candidates are collected first, then each delete runs on the event
	 * thread through invokeAndWait; an exception or an interrupt stops the loop.
	 */
	void clearLog(boolean bActive, HashSet hsOpenThreadItems)
	{
		if (isLocalBoard()) return;
		V2CThreadHashMap hmThreadItem = getBoardHashMap();
		V2CThreadItem[] tlThreadItem = hmThreadItem.getThreads(false);

		if (tlThreadItem == null) return;
		ArrayList al = new ArrayList();
		
		for (int i = 0; i < tlThreadItem.length; i++) {
			V2CThreadItem threadItem = tlThreadItem[i];
			
			if (threadItem != null
				&& !hsOpenThreadItems.contains(threadItem)
				&& V2CFavoritePanel.numFavoriteRegister(threadItem) == 0
				&& (bActive || !threadItem.isActive())) {
				al.add(threadItem);
			}
		}
		
		int nThread = al.size();

		if (nThread == 0) return;
		Thread thread = Thread.currentThread();

		for (int i = 0; i < nThread; i++) {
			final V2CThreadItem threadItem = (V2CThreadItem) al.get(i);

			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run()
					{
						threadItem.deleteLog(true);	
					}	
				});
			}
			catch (Exception e) {
				e.printStackTrace();
				break;
			}

			if (thread.isInterrupted()) break;
		}
		
		al.clear();	
	}

	void setState(int nState)
	{
		this.nState = nState;
	}
	
	/**
	 * Always true here, so the activity checks in getSubjectTxt, checkSettingTxt and
	 * getSettingProperty pass.
	 */
	boolean isActive()
	{
		return true;
	}
	
	void checkNewDefinedBoardActivity()
	{
		int nState = this.nState;
		if (nState == STATE_UNKNOWN) this.nState = STATE_ACTIVE; 
	}

	/**
	 * Returns the cached set while it is still reachable; otherwise builds one from the board
	 * property and caches it weakly.
	 */
	V2CThreadNGWordSet getThreadNGWordSet()
	{
		HashMap hm = hmThreadNGWordSet;
		
		synchronized (hm) {
			Reference ref = (Reference) hm.get(this);
			
			if (ref != null) {
				V2CThreadNGWordSet threadNGWordSet = (V2CThreadNGWordSet) ref.get();
				if (threadNGWordSet != null) return threadNGWordSet;
			}
			
			V2CThreadNGWordSet newThreadNGWordSet = new V2CThreadNGWordSet(getProperty());
			hm.put(this, new WeakReference(newThreadNGWordSet));
			return newThreadNGWordSet;
		}
	}
	
	
	/**
	 * Decodes the hidden-thread property on demand: comma-separated entries of the form dat or
	 * dat<TAB>title become keys and values, with a null title when there is no tab.
	 */
	HashMap getNGThreads()
	{
		HashMap hm = hmNGThreads;
		
		synchronized (hm) {
			Reference ref = (Reference) hm.get(this);
						
			if (ref != null) {
				HashMap hmNGThread = (HashMap) ref.get();
				if (hmNGThread != null) return hmNGThread;
			} 
			
			HashMap hmNGThread = new HashMap();
			V2CProperty prop = getProperty();
			String sNGThreadDat = prop.get(sThreadHideByDatNameKey);
	
			if (sNGThreadDat != null && sNGThreadDat.length() > 0) {
				String[] blDatName = V2CMiscUtil.split(sNGThreadDat);
	
				for (int i = 0; i < blDatName.length; i++) {
					String sDatName = blDatName[i];
					String sTitle = null;
							
					int nTab = sDatName.indexOf('\t');
					if (nTab >= 0) sTitle = sDatName.substring(nTab + 1, sDatName.length());
					if (nTab >= 0) sDatName = sDatName.substring(0, nTab);					
					hmNGThread.put(sDatName, sTitle);
				}
			}

			hm.put(this, new WeakReference(hmNGThread));
			return hmNGThread;
		}
	}

	/**
	 * Writes back only the entries whose dat name is still in the board's thread map, so hidden
	 * entries for vanished threads are dropped. Titles are comma-escaped and the trailing comma is
	 * removed; an empty result removes the key.
	 */
	void saveNGThreads()
	{
		HashMap hmNGThread = getNGThreads();

		V2CProperty prop = getProperty();

		if (hmNGThread.size() == 0) {
			prop.remove(sThreadHideByDatNameKey);
		}
		else {
			StringBuffer stringbuffer = new StringBuffer();
			V2CThreadHashMap hmThreadItem = getBoardHashMap();
			V2CThreadItem[] threadItems = hmThreadItem.getThreads(true);

			if (threadItems != null) {
				for (int i = 0; i < threadItems.length; i++) {
					V2CThreadItem threadItem = threadItems[i];

					if (threadItem != null) {
						String sDatName = threadItem.getDatName();
						
						if (hmNGThread.containsKey(sDatName)) {
							stringbuffer.append(sDatName);
							Object object = hmNGThread.get(sDatName);
							
							if (object instanceof String) {
								stringbuffer.append('\t');
								stringbuffer.append(V2CMiscUtil.escapeComma((String) object));
							}
							
							stringbuffer.append(',');
						}
					}
				}
			}

			if (stringbuffer.length() > 0) {
				stringbuffer.setLength(stringbuffer.length() - 1);
				prop.put(sThreadHideByDatNameKey, stringbuffer.toString());
			}
			else {
				prop.remove(sThreadHideByDatNameKey);
			}			
		}
	}
	
	
	/**
	 * Iterating from the end means that, for repeated IDs, the earliest array entry wins. Items
	 * that restoreItem rejects or that are undefined are skipped, and an empty result removes the
	 * key and returns null.
	 */
	private HashMap restoreHighlightIDs(String sKey)
	{
		V2CProperty prop = getProperty();
		V2CPackedPropValue[] blPPV = prop.getPackedValueArray(sKey);
		if (blPPV == null) return null;

		HashMap hm = new HashMap();		
		long tNow = System.currentTimeMillis() / 1000;

		for (int i = blPPV.length - 1; i >= 0; i--) {
			V2CIDHighlightItem hlItem = V2CIDHighlightItem.restoreItem(blPPV[i], tNow);
			
			if (hlItem != null && hlItem.isDefined()) {
				hm.put(hlItem.getID(), hlItem);
			}
		}

		if (hm.size() == 0) {
			prop.remove(sKey);
			hm = null;
		}

		return hm;		
	}
	
	/**
	 * Adds or removes one entry (removal when hlItem is null or undefined), then rewrites the
	 * whole map to the property; a map that becomes empty is set to null and its key removed.
	 */
	void setIDHighlight(String sKey, boolean bID, V2CIDHighlightItem hlItem)
	{
		HashMap hm = getIDHighlightColorMap(bID);
		String sPropKey;

		if (bID) {
			sPropKey = sHLIDKey;
			if (hm == null) hmIDHighlight = hm = new HashMap();
		}
		else {
			sPropKey = sHLAuxKey;
			if (hm == null) hmAuxHighlight = hm = new HashMap();
		}

		if (hlItem != null && hlItem.isDefined()) {
			hm.put(sKey, hlItem);
		}
		else {
			hm.remove(sKey);
		}
		
		V2CProperty prop = getProperty();

		if (hm.size() > 0) {
			ArrayList al = new ArrayList();
			Iterator i = hm.keySet().iterator();

			while (i.hasNext()) {
				String sKey0 = (String) i.next();
				hlItem = (V2CIDHighlightItem) hm.get(sKey0);
				al.add(hlItem.getSaveValue());
			}
			
			V2CPackedPropValue[] blPPV = 
				(V2CPackedPropValue[]) al.toArray(new V2CPackedPropValue[al.size()]);
			
			prop.putPackedValueArray(sPropKey, blPPV);
		}
		else {
			if (bID) {
				hmIDHighlight = null;
			}
			else {
				hmAuxHighlight = null;
			}

			prop.remove(sPropKey);
		}		
	}	

	/**
	 * Both maps are loaded together on the first call; before that the fields hold nothing
	 * meaningful.
	 */
	private HashMap getIDHighlightColorMap(boolean bID)
	{
		if (!bHLIDRestored) {
			hmIDHighlight = restoreHighlightIDs(sHLIDKey);
			hmAuxHighlight = restoreHighlightIDs(sHLAuxKey);			
			bHLIDRestored = true;
		}
		
		return (bID) ? hmIDHighlight : hmAuxHighlight;
	}	 

	V2CIDHighlightItem getIDHighlightColorItem(String sID, boolean bID)
	{
		HashMap hm = getIDHighlightColorMap(bID);
		if (hm == null) return null;
		return (V2CIDHighlightItem) hm.get(sID);
	}

	boolean hasIDHLEntry(boolean bID)
	{
		HashMap hm = getIDHighlightColorMap(bID);
		if (hm != null && hm.size() > 0) return true;
		return false;
	}
	
	Color getIDHighlightColor(String sID, boolean bID)
	{
		V2CIDHighlightItem hlItem = getIDHighlightColorItem(sID, bID);
		return (hlItem != null) ? hlItem.vHighlightColor : null; 		
	}

	String getIDAlias(String sID, boolean bID)
	{
		V2CIDHighlightItem hlItem = getIDHighlightColorItem(sID, bID);
		return (hlItem != null) ? hlItem.vIDAlias : null;		
	}
	
	String getIDAvatarName(String sID, boolean bID)
	{
		V2CIDHighlightItem hlItem = getIDHighlightColorItem(sID, bID);
		return (hlItem != null) ? hlItem.sAvatar : null;		
	}	
	
	/**
	 * The board colour is stored or removed only when the dialog value differs from the current
	 * one, the BBS colour is applied separately, and tab colours repaint if either changed.
	 */
	void setColor()
	{
		V2CBoardColorSP boardColorSP = new V2CBoardColorSP(this);

		if (!boardColorSP.showDialog()) return;		
		boolean bChanged = false;
		Color cVal = getColor(false);
		Color cVal0 = boardColorSP.getBoardColor();
		boolean bSame1 = (cVal != null) ? cVal.equals(cVal0) : (cVal0 == null);
		
		if (!bSame1) {
			bChanged = true;
			V2CProperty prop = getProperty();
			
			if (cVal0 != null) { 
				prop.putColor(sColorKey, cVal0);					
			}
			else {
				prop.remove(sColorKey);
			}

			cBoardColor = cVal0;
		}
		
		if (vBBS.setColor(boardColorSP.getBBSColor())) bChanged = true;
		
		if (bChanged) {
			V2CMain.getTablePane().updateAllTabColors();
			V2CMain.getDisplayPane().updateAllTabColors();
			V2CMain.v2cMain.repaint();
		}		
	}
	

	/**
	 * Reads the property once, replacing the COLOR_UNKNOWN sentinel; with bDefaultToBBSColor, a
	 * missing board colour falls back to the BBS colour.
	 */
	Color getColor(boolean bDefaultToBBSColor)
	{
		Color cVal = cBoardColor;

		if (cVal == V2CBBS.COLOR_UNKNOWN) {
			V2CProperty prop = getProperty();
			cVal = prop.getColor(sColorKey, null);
			cBoardColor = cVal;
		}

		return (bDefaultToBBSColor && cVal == null) ? vBBS.getColor() : cVal; 
	}
	
	
	/**
	 * The first creation registers the board in alTTKeywordHolder, so later keyword changes reach
	 * it.
	 */
	V2CThreadTitleKeywordSet getThreadTitleKeywordSet()
	{
		if (vThreadTitleKeywordSet == null) {
			vThreadTitleKeywordSet = new V2CThreadTitleKeywordSet(getProperty());
			alTTKeywordHolder.add(this);
		}
		
		return vThreadTitleKeywordSet;
	}	

	void checkHighlightAppliedTimeChange()
	{
		if (vThreadTitleKeywordSet != null) vThreadTitleKeywordSet.checkAppliedTimeChange();
	}
	
	boolean manualServerMove()
	{
		Pattern p = Pattern.compile("http://([\\w-]+)(\\.2ch\\.net|\\.bbspink\\.com)(/[\\w-]+/)");
		Matcher m = p.matcher(sURL);
		String sServer = null;
		String sDomain = null;
		String sDirAndSubDir = null;

		if (m.matches()) {
			sServer = m.group(1);
			sDomain = m.group(2);
			sDirAndSubDir = m.group(3);
		}

		if (!vBBS.is2ch() || sServer == null) {
			V2CSwingUtil.showErrorMessage("2ch以外の板で手動サーバ移動はできません。");
			return false;
		}

		String sTarget = "「" + sName + "」の移転先サーバ：\n"
			+ "（現在" + sServer + "[" + sDomain + "]、\n　\"" + sServer + "\"に相当する部分のみ入力）";

		sTarget =
			V2CInputDialog0.showInputDialog(sTarget, sServer, "手動サーバ移動");
			
		if (sTarget == null) return false;
		sTarget = sTarget.trim();

		if (sTarget.equals(sServer) || !sTarget.matches("[\\w-]+")) {
			V2CSwingUtil.showErrorMessage(sTarget + "は不正な入力です。");
			return false;
		}
		
		String sURLNew = "http://" + sTarget + sDomain + sDirAndSubDir;
		
		if (!V2CSwingUtil.showOKCancelDialog(
			"新しいURLは " + sURLNew + " です。\n処理を続行しますか？", "手動サーバ移動確認", 
			JOptionPane.QUESTION_MESSAGE)) return false;
	
		return moveServerInBBS(sURLNew);
	}
	
	
	boolean isSeverMoveSupported()
	{
		if (!vBBS.is2ch() && !vBBS.isMachiBBS()) return false;
		return true;
	}
	
	/**
	 * If threads are loaded and the new URL itself points to another address, the move is refused;
	 * after a move, a loaded board refetches subject.txt with bForce.
	 */
	boolean moveServerInBBS(String sURLNew)
	{
		if (!isSeverMoveSupported()) return false;
		boolean bLoadedNow = (getBoardHashMap().size() > 0);
		if (bLoadedNow && getNewURLString(sURLNew) != null) return false;
		if (!doMoveServer(sURLNew)) return false;
		if (bLoadedNow) getAndParseSubjectTxt(true, true);
		return true;
	}
	
	/**
	 * Looks for a redirect page at the current URL; when one is found and the move succeeds, the
	 * BBS trees that contain the board are saved.
	 */
	private boolean checkServerMoved()
	{
		if (!isSeverMoveSupported()) return false;
		String sURLNew = getNewURLString(sURL);
		if (sURLNew == null) return false;		
		if (!doMoveServer(sURLNew)) return false;		
		V2CUserDefinedBBS bbsU = V2CBBS.getUserDefinedBBS();
		if (bbsU.has(this)) bbsU.saveBBSTree();		
		vBBS.saveBBSTree();
		return true;
	}
	
	/**
	 * Downloads the page at sURL and returns group 1 of the first redirect pattern found; returns
	 * null on an empty page, an interrupt or no match.
	 */
	private String getNewURLString(String sURL)
	{
		String sHTML = V2CHttpUtil.getHTMLFile(sURL, sCharset);
		if (sHTML == null || sHTML.length() == 0) return null;
		if (Thread.currentThread().isInterrupted()) return null;
		Matcher m = pWindowLocationHref.matcher(sHTML);
		if (!m.find()) {
			m = pNewBookmark.matcher(sHTML);
			if (!m.find()) return null;
		}
				
		return m.group(1);		
	}
	
	/**
	 * The new URL must produce the same board key as the current map key, so only the host part
	 * may change. The board is then also registered under the new URL, and dependent lists are
	 * asked to save.
	 */
	private boolean doMoveServer(String sURLNew)
	{
		String sKeyNew;
		
		if (vBBS.is2ch()) {
			sKeyNew = V2C2chBBS.createBoardKey(sURLNew);
		}		
		else if (vBBS == V2CBBS.getMachiBBS()) {
			sKeyNew = V2CMachiBBS.createBoardKey(sURLNew);
		}
		else {
			return false;
		}
		
		if (sKeyNew == null || !sKeyNew.equals(sMapKey)) return false;
		sURL = sURLNew;
		htBoardItems.put(sURLNew, this);
		V2CFavoritePanel.requestSave();
		V2CThreadListHistory.requestSave();
		V2CThreadViewHistory.requestSave();
		V2CToolBarButtonPanel.requestSave();
		return true;
	}
	
	private boolean getBoardFile(String sName, String sKey, boolean bForce)
	{
		return getBoardFile(sURL + sName, sName, sKey, bForce);
	}

	private boolean getBoardFile(String sPath, String sName, String sKey, boolean bForce)
	{
		return getBoardFile(sPath, false, sName, sKey, bForce);
	}

	/**
	 * Conditional GET whose state lives in a packed property: 'E' ETag, 'L' Last-Modified, 'T'
	 * time of the last attempt and 'C' time of the last 200 with content. bForce sends no
	 * validators. Returns true only when a 200 body differs from the local file, which is then
	 * overwritten.
	 */
	private boolean getBoardFile(
		String sPath, boolean bCheckText, String sName, String sKey, boolean bForce)
	{
		if (isLocalBoard()) return false;
		String sETag = null;
		long tLastModified = 0;
		V2CProperty prop = getProperty();
		V2CPackedPropValue ppValue = prop.getPackedValue(sKey);

		if (ppValue != null) {
			if (!bForce) {
				sETag = ppValue.getString('E');
				tLastModified = ppValue.getLong('L');
			}
		}
		else {
			ppValue = new V2CPackedPropValue();
		}

		File file = getLocalFile(sName);
		
		// For get2chBBS, the validators are dropped when V2CLocalFileHandler.checkETag rejects the
		// local file against the stored ETag, so the request carries none.
		if (vBBS == V2CBBS.get2chBBS() && !V2CLocalFileHandler.checkETag(file, sETag)) {
			sETag = null;
			tLastModified = 0;
		}

		boolean bUpdated = false;
		V2CHttpUtil.CAndC cAndC = V2CHttpUtil.getRawHTTPFile(sPath, (String) null, tLastModified, sETag, 1);

		if (cAndC != null) {
			// With bCheckText, a reply whose type is not text/plain returns false before anything
			// is recorded.
			if (bCheckText) {
				HttpURLConnection conn = cAndC.getConnection();
				if (conn != null) {
					String sCType = conn.getContentType();
					if (sCType != null && !sCType.startsWith("text/plain")) return false;
				}
			}

			long t = System.currentTimeMillis();
			ppValue.setLong('T', t);
			int nCode = cAndC.getResponseCode();

			if (nCode == HttpURLConnection.HTTP_OK) {
				byte[] blContent = cAndC.getRawContents();

				if (blContent != null) {
					if (!V2CLocalFileHandler.contentsEquals(file, blContent)) {
						bUpdated = true;
						V2CLocalFileHandler.saveToFile(file, blContent);
					}

					HttpURLConnection conn = cAndC.getConnection();
					ppValue.setLong('C', t);

					if (conn != null) {
						long tModifiedGet = conn.getLastModified();
						if (tModifiedGet > 0) ppValue.setLong('L', tModifiedGet);
						String sETagGet = conn.getHeaderField("ETag");
						if (sETagGet != null) ppValue.setString('E', sETagGet);
					}
				}
			}

			// Saved for every response, so even a 304 updates 'T'.
			prop.putPackedValue(sKey, ppValue);
		}

		return bUpdated;
	}

	/**
	 * Starts a background fetch only when no local subject.txt exists.
	 */
	void checkSubjectTxt()
	{
		File fSubject = getLocalFile(sSubjectTxt);
		if (!fSubject.exists()) getSubjectTxtBG(true);
	}
	
	void getSubjectTxtBG(boolean bForce)
	{
		getSubjectTxtBG(bForce, false);
	}
	
	boolean getSubjectTxtBG(boolean bForce, boolean bVisible)
	{
		BoardFileUpdater bfu = new BoardFileUpdater(SUBJECT_TXT, bForce, bVisible);
		return bfu.startUpdate();
	}
	
	String getSubjectHREF()
	{
		return sURL + sSubjectTxt;
	}
	
	String getLastNResHREF()
	{
		return sURL + "lastnres.txt";
	}
	
	File getPropertyFile()
	{
		return getLocalFile("brdprops.txt");
	}
	
	/**
	 * Ignores stale references. For the current one, it marks the subject as unparsed and has the
	 * thread map release its missing-thread references, under the subject lock.
	 */
	private void releaseMissingThreads(SubjectKeyReference subjectKeyReference)
	{
		synchronized (this) {
			if (subjectKeyReference != refSubjectTxtParsed) return;			
			refSubjectTxtParsed = null;
		}
		
		synchronized (getSubjectLockObject()) {
			bSubjectTxtParsed = false;
			V2CThreadHashMap hmThreadItem = getBoardHashMap();
			hmThreadItem.releaseMissingThreadRefs();
		}
	}
	
	/**
	 * Returns the current hold key, creating a new key and its SubjectKeyReference when the old
	 * one was collected; callers keep the key strongly reachable to put off releaseMissingThreads.
	 */
	Object getSubjectHoldKey()
	{
		synchronized (this) {
			Object object = null;
						
			if (refSubjectTxtParsed != null) object = refSubjectTxtParsed.get();
				
			if (object == null) {
				object = new Object();
				refSubjectTxtParsed = new SubjectKeyReference(object, this);
			}		
			
			return object;
		}
	}
	
	void releaseSubjectHoldKey(Object objectKey)
	{
	}
	
	private Object getSubjectLockObject()
	{
		HashMap hm = hmSubjectLockObject;
		
		synchronized (hm) {
			Object object = hm.get(this);
			
			if (object == null) {
				object = new Object();
				hm.put(this, object);
			}
			
			return object;
		}
	}
	
	/**
	 * The hold key is taken before parsing, so the parsed state cannot be released before the
	 * caller stores the key.
	 */
	Object checkSubjectTxtLoaded()
	{
		Object object = getSubjectHoldKey();
		
		synchronized (getSubjectLockObject()) {		
			if (!bSubjectTxtParsed) parseLocalSubjectTxt(false);
		}
		
		return object;
	}
	
	/**
	 * Works only for local or isTwitter boards. It compacts the thread array in place, dropping
	 * nulls, threads for which isLocalDatOchi is true (made inactive) and hidden ones, then sorts
	 * it, writes dat<>title (n) lines in the board charset and renumbers threads by position. If
	 * no thread remains, the file is deleted.
	 */
	void createLocalSubjectFile()
	{
		boolean bLocal = isLocalBoard();
		boolean bTwitter = isTwitter();
		if (!bLocal && !bTwitter) return;

		File fSubject = getLocalSubjectFile();
		V2CThreadHashMap hmThreadItem = getBoardHashMap();
		V2CThreadItem[] threadItems = hmThreadItem.getThreads(true);
		if (threadItems == null || threadItems.length == 0) {
			fSubject.delete();
			return;
		}

		int nThread = threadItems.length;
		int nValidIndex = 0;

		for (int i = 0; i < nThread; i++) {
			V2CThreadItem threadItem = threadItems[i];

			if (threadItem != null) {
				if (bLocal) {
					if (threadItem.isLocalDatOchi()) {
						threadItem.setInactive();
						continue;
					}
				}
				else if (bTwitter) {
					if (V2CTwitterBBS.hasHiddenDatName(threadItem)) continue;
				}

				// nValidIndex never exceeds i, so copying forward never overwrites an element not
				// yet read.
				if (nValidIndex < i) threadItems[nValidIndex] = threadItem;
				nValidIndex++;
			}
		}

		if (nValidIndex <= 0) {
			fSubject.delete();
			return;
		}

		if (nValidIndex < nThread) {
			V2CThreadItem[] threadItemTemp = new V2CThreadItem[nValidIndex];
			System.arraycopy(threadItems, 0, threadItemTemp, 0, nValidIndex);
			threadItems = threadItemTemp;
			nThread = nValidIndex;
		}

		if (nThread <= 0) {
			fSubject.delete();
			return;
		}

		if (nThread > 1) {
			if (bLocal) {
				// Local boards list the newest birthday first.
				Arrays.sort(threadItems, new Comparator() {
					public int compare(Object o1, Object o2)
					{
						long t1 = ((V2CThreadItem) o1).getBirthday();
						long t2 = ((V2CThreadItem) o2).getBirthday();
						return (t1 < t2) ? 1 : ((t1 > t2) ? -1 : 0);
					}
				});
			}
			else if (bTwitter) {
				// Grouped by user index, then by thread type, then by birthday, oldest first.
				Arrays.sort(threadItems, new Comparator() {
					public int compare(Object o1, Object o2)
					{
						V2CThreadItem threadItem1 = (V2CThreadItem) o1;
						V2CThreadItem threadItem2 = (V2CThreadItem) o2;
						int nUser1 = V2CTwitterUser.getUserIndex(V2CTwitterBBS.getUserID(threadItem1));
						int nUser2 = V2CTwitterUser.getUserIndex(V2CTwitterBBS.getUserID(threadItem2));

						if (nUser1 != nUser2) return nUser1 - nUser2;
						int nType1 = V2COpenTwitterTabPanel.thread2Int(threadItem1);
						int nType2 = V2COpenTwitterTabPanel.thread2Int(threadItem2);

						if (nType1 != nType2) return nType1 - nType2;
						long t1 = threadItem1.getBirthday();
						long t2 = threadItem2.getBirthday();

						return (t1 < t2) ? -1 : ((t1 > t2) ? 1 : 0);
					}
				});
			}
		}

		StringBuffer stringbuffer = new StringBuffer();

		for (int i = 0; i < nThread; i++) {
			V2CThreadItem threadItem = threadItems[i];
			stringbuffer.append(threadItem.getDatName());
			stringbuffer.append("<>");
			stringbuffer.append(
				V2CMiscUtil.encodeToHTML(threadItem.getTitle(), ""));
			stringbuffer.append(" (");
			stringbuffer.append(threadItem.getNRes());
			stringbuffer.append(")\n");

			if (threadItem.getNumber() != i) threadItem.setNumber(i);
		}

		V2CLocalFileHandler.saveToFile(fSubject, stringbuffer.toString(), sCharset);
	}
	
	File getLocalSubjectFile()
	{
		return V2CLocalFileHandler.getLocalFileFromURL(getSubjectHREF(), sHostDir);
	}
	
	private String getLocalSubjectTxt()
	{
		return V2CLocalFileHandler.restoreFromFile(getLocalSubjectFile(), sCharset);
	}
	
	/**
	 * bSubjectTxtParsed is set even when the file is missing or empty, so checkSubjectTxtLoaded
	 * does not retry.
	 */
	ArrayList parseLocalSubjectTxt(boolean bRegister)
	{
		ArrayList alThread = null;

		synchronized (getSubjectLockObject()) {
			alThread = parseLocalSubjectTxt0(bRegister);
		}
		
		return alThread;
	}
	
	private ArrayList parseLocalSubjectTxt0(boolean bRegister)
	{
		bSubjectTxtParsed = true;

		if (sURL.length() == 0) return null;
		String sSubjectTxt = getLocalSubjectTxt();
		if (sSubjectTxt == null || sSubjectTxt.length() == 0) return null;
		return parseSubjectTxt(sSubjectTxt, bRegister, false);		
	}
	
	ArrayList getAndParseSubjectTxt(boolean bRegister)
	{
		return getAndParseSubjectTxt(bRegister, false);
	}
	
	/**
	 * Fetches subject.txt, saves it locally, then parses it under the subject lock with
	 * bSubjectTxt true and shows the thread count. Testing and setting bGettingSubjectTxt under
	 * the class lock allows one fetch per board at a time; a second caller gets null.
	 */
	ArrayList getAndParseSubjectTxt(boolean bRegister, boolean bForce)
	{
		if (isTwitter()) return null;
		
		ArrayList alThread = null;
		
		synchronized (V2CBoardItem.class) {
			if (bGettingSubjectTxt) return null;
			bGettingSubjectTxt = true;
		}

		try {
			String sSubjectTxt = getSubjectTxt(bForce);

			if (Thread.currentThread().isInterrupted()) return null;
			if (sSubjectTxt == null || sSubjectTxt.length() == 0) return null;
			File fSubject = getLocalSubjectFile();
			V2CLocalFileHandler.saveToFile(fSubject, sSubjectTxt, sCharset);

			synchronized (getSubjectLockObject()) {
				bSubjectTxtParsed = true;
				alThread = parseSubjectTxt(sSubjectTxt, bRegister, true);	
			}		
			
			if (alThread != null && alThread.size() > 0) showStatus(String.valueOf(alThread.size()));
		}
		finally {
			// Cleared on every exit from the try block, including interrupts.
			bGettingSubjectTxt = false;
		}
		
		return alThread;
	}
	
	/**
	 * True when every newline-terminated line starts with "924" or ends with "<> (0)"; text after
	 * the last newline is not examined, and null or empty input counts as true.
	 */
	private static boolean hasNoNormalThread(String sSubjectTxt)
	{
		if (sSubjectTxt == null || sSubjectTxt.length() == 0) return true;
		int nFrom = 0;
		int nLF = 0;
		String sText;

		while ((nLF = sSubjectTxt.indexOf('\n', nFrom)) >= 0) {
			sText = sSubjectTxt.substring(nFrom, nLF);
			if (!sText.startsWith("924") && !sText.endsWith("<> (0)")) return false;
			nFrom = nLF + 1;
		}		

		return true;
	}
	
	/**
	 * Conditional GET using ltLastModified. When the body has no normal thread and bForce is
	 * false, a 304 returns the local copy, while a 200, 302 or 404 tries a server move and
	 * refetches with bForce true, so the recursion is one level deep. Types other than text/plain
	 * are rejected, except application/zip on one fixed URL.
	 */
	private String getSubjectTxt(boolean bForce)
	{
		if (isLocalBoard()) return null;		

		if (!isActive()) {
			V2CMain.setErrorMessage("「" + sName + "」板はアクティブではありません。");
			return null;
		}
		
		V2CHttpUtil.CAndC cAndC = V2CHttpUtil.getRawHTTPFile(getSubjectHREF(), (String) null, ltLastModified);
				
		if (Thread.currentThread().isInterrupted()) return null;
		if (cAndC == null) return null;
		if (cAndC.isError()) {
			showStatus(cAndC.getErrorMessage());
			return null;
		}

		String sSubjectTxt = V2CJPConverter.createString(cAndC.getRawContents(), sCharset);
		HttpURLConnection conn = cAndC.getConnection();		
		String sCType = conn.getContentType();
		int nStatus = 0;

		try {
			nStatus = conn.getResponseCode();
		}
		catch (IOException e) {
			return null;
		}

		if (!bForce && hasNoNormalThread(sSubjectTxt)) {
			if (nStatus == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return getLocalSubjectTxt();
			}

			if (nStatus == HttpURLConnection.HTTP_OK
				|| nStatus == HttpURLConnection.HTTP_MOVED_TEMP
				|| nStatus == HttpURLConnection.HTTP_NOT_FOUND) {
				if (!checkServerMoved()) return null;

				return getSubjectTxt(true);
			}
			else {
				return null;
			}
		}

		if (sSubjectTxt == null || sCType == null) return null;

		if (!V2CMiscUtil.contentTypeStartsWith(sCType, "text/plain", true)) {
			boolean bInexact = false;

			if (sURL.equals("http://imagebbs.example/board/")
				&& sCType.equalsIgnoreCase("application/zip")) {
				bInexact = true;
			}

			if (!bInexact) {
				V2CMain.setErrorMessage(
					this.sURL
						+ "： subject.txtのContent-Typeが text/plain ではなく "
						+ sCType
						+ " です");

				return null;
			}
		}

		// Stored only after the content has passed the checks, so a rejected reply does not
		// suppress the next full download.
		ltLastModified = conn.getLastModified();
		tSubject = conn.getDate();

		if (tSubject > 0) {
			V2CProperty prop = getProperty();
			prop.putLong(sSubjectTimeKey, tSubject);
		}		
		
		// The script runs on its own thread, which this thread joins; an interrupt while waiting
		// interrupts the script thread and returns null.
		if (V2CSubjectScript.checkSubjectDefined()) {
			final String[] sSubjectTxtTemp = { sSubjectTxt };

			Thread thread = new Thread(new Runnable() {
				public void run()
				{
					sSubjectTxtTemp[0] =
						V2CSubjectScript.checkSubject(sSubjectTxtTemp[0], V2CBoardItem.this);
				}
			});
			
			thread.start();

			try {
				thread.join();
			}
			catch (InterruptedException e) {
				thread.interrupt();
				V2CHttpUtil.threadInterrupted(thread);
				return null;
			}

			sSubjectTxt = sSubjectTxtTemp[0];
		}

		return sSubjectTxt;
	}

	void showStatus(String sMes)
	{
		V2CMain.setMessage(sName + ": " + sMes);
	}

	/**
	 * Falls back to the stored time and then to the current time, so the result is never 0 after
	 * this call.
	 */
	long getSubjectTime()
	{
		if (tSubject == 0) {
			V2CProperty prop = getProperty();
			tSubject = prop.getLong(sSubjectTimeKey);
			if (tSubject == 0) tSubject = System.currentTimeMillis();
		}
		
		return tSubject;
	}

	void clearLoadLastNResFlag()
	{
		bLastNResLoaded = false;
	}

	/**
	 * Reads dat,count lines from lastnres.txt into setLastNRes for known threads, only once until
	 * the flag is cleared; malformed counts are skipped.
	 */
	void loadLastNRes()
	{
		if (bLastNResLoaded) return;
		bLastNResLoaded = true;
		if (sURL.length() == 0) return;		
		File file = V2CLocalFileHandler.getLocalFileFromURL(getLastNResHREF(), sHostDir);
		BufferedReader reader = V2CLocalFileHandler.getSaveFileReader(file);
		if (reader == null) return;
		V2CThreadHashMap hmThreadItem = getBoardHashMap();

		try {
			String sLine;
			
			while ((sLine = reader.readLine()) != null) {
				int nSep = sLine.indexOf(',');

				if (nSep >= 0) {
					V2CThreadItem threadItem = hmThreadItem.get(sLine.substring(0, nSep));

					if (threadItem != null) {
						try {
							int nRes = Integer.parseInt(sLine.substring(nSep + 1));
							threadItem.setLastNRes(nRes);						
						}			
						catch (NumberFormatException e) { }
					}
				}		
			}			
		}
		catch (IOException e) {
			System.out.println(e.getMessage());
		}
		finally {
			try {
				reader.close();
			}
			catch (IOException e) { }
		}		
	}

	/**
	 * Writes dat,count lines through a temporary file that replaces the real one only after every
	 * line was written; clearing bLastNResLoaded makes the next loadLastNRes reread the file.
	 */
	void saveLastNRes(ArrayList alThread)
	{
		if (alThread == null || alThread.size() == 0) return;

		File file = V2CLocalFileHandler.getLocalFileFromURL(getLastNResHREF(), sHostDir);
		V2CSaveFile tmpfile = new V2CSaveFile(file);
		BufferedWriter writer = tmpfile.getWriter();
		if (writer == null) return;

		try {
			for (int i = 0; i < alThread.size(); i++) {
				V2CThreadItem threadItem = (V2CThreadItem) alThread.get(i);
				String sDat = threadItem.getDatName();
				writer.write(sDat, 0, sDat.length());				
				writer.write(',');
				String sRes = String.valueOf(threadItem.getNRes());
				writer.write(sRes, 0, sRes.length());
				writer.newLine();
			}

			tmpfile.setOK();
		}
		catch (IOException e) {
			System.out.println(e.getMessage());
			return;
		}
		finally {
			if (writer != null) V2CLocalFileHandler.closeWriter(writer);
		}

		tmpfile.replaceTmpFile();
		bLastNResLoaded = false;
	}

	static boolean isYY(String sURL)
	{
		Pattern p = Pattern.compile("http://yy\\d{2,3}\\.(?:60\\.kg|kakiko\\.com)/");
		Matcher m = p.matcher(sURL);
		return m.lookingAt();
	}

	/**
	 * Compares the 10 characters starting at index 11 with ".atchs.jp/".
	 */
	static boolean isAtChs(String sURL)
	{
		return sURL.regionMatches(11, ".atchs.jp/", 0, 10); 
	}
	
	boolean isKosEnq()
	{
		return sURL.startsWith("http://find.2ch.net/enq/");
	}
	

	
	/**
	 * Parses the text line by line with the BBS pattern (group 1 dat, 2 title, 3 count), updating
	 * or creating thread items in list order, with thread numbers reset before the loop and
	 * restored in the finally block. With bSubjectTxt it also tracks the latest dat name and the
	 * highest count, notifies the UI on the event thread, stores check times and adjusts the Machi
	 * response limit. Returns threads only when bRegister is true.
	 */
	ArrayList parseSubjectTxt(String sSubjectTxt, boolean bRegister, boolean bSubjectTxt)
	{
		boolean bAtChs = vBBS.is2chEq() && isAtChs(sURL); 
		BufferedReader reader = new BufferedReader(new StringReader(sSubjectTxt));
		Pattern pattern = vBBS.getSubjectPattern(this);
		String sLatestDat = null;
		int nLatestDatLen = 0;
		ArrayList alThread = null;		

		if (bRegister) {
			alThread = new ArrayList();
		}

		int nMaxRes0 = 0;
		int nMaxRes0Same = 0;

		String sDat0 = null;
		
		resetNumber(true);

		try {
			String sThreadLine;
			int nLine = 0;
			
			while ((sThreadLine = reader.readLine()) != null) {
				Matcher m = pattern.matcher(sThreadLine);
				
				if (m.matches()) {
					String sDatName = m.group(1);
					
					// Short names are zero-padded; a 10-character name becomes 13 characters with
					// three leading zeros.
					if (bAtChs && sDatName.length() < 13) {
						sDatName = ("00000000" + sDatName).substring(sDatName.length() - 5);
					}
					
					// A later line that repeats the first line's dat name is skipped.
					if (nLine == 0) {
						sDat0 = sDatName;
					}
					else if (sDat0 != null && sDat0.equals(sDatName)) {
						continue;
					}

					V2CThreadItem threadItem = 
						getAndUpdateThread(nLine, m.group(3), 
							V2CResItem.replaceEscapes(m.group(2)), sDatName, bSubjectTxt);
					
					if (bSubjectTxt) {
						threadItem.setBoardURL(sURL);
						int nLatestDatLenGet = sDatName.length();

						// Latest dat name: a longer name wins, and names of equal length compare
						// as strings; only names shorter than 10 characters or starting below '3'
						// are taken.
						if (
							sLatestDat == null
								|| nLatestDatLenGet > nLatestDatLen
								|| (
									nLatestDatLenGet == nLatestDatLen
										&& sDatName.compareTo(sLatestDat) > 0))
						{
							if (nLatestDatLenGet < 10 || sDatName.charAt(0) < '3') {
								sLatestDat = sDatName;
								nLatestDatLen = nLatestDatLenGet;
							}
						}
						
						int nResGet = threadItem.getNRes(); 
						
						if (nResGet > nMaxRes0) {
							nMaxRes0Same = 0;
							nMaxRes0 = nResGet; 
						}
						else if (nResGet == nMaxRes0){
							nMaxRes0Same++;
						}
					}
					
					if (bRegister) alThread.add(threadItem);
					nLine++;
				}
			}

			reader.close();
		}
		catch (IOException e) {
		}
		finally {
			resetNumber(false);
		}			

		// lastnres.txt is read after parsing so that its counts apply to the thread items just
		// created.
		loadLastNRes();

		if (bSubjectTxt) {
			threadStatusChanged();
			
			if (SwingUtilities.isEventDispatchThread()) {
				notifyUpdateSubjectTxt(bRegister);
			}
			else {
				final boolean bRegisterTemp = bRegister;
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						notifyUpdateSubjectTxt(bRegisterTemp);
					}
				});
			}

			if (bRegister) {
				// sLatestDat goes through timeStringToLong, so "1234567890.dat" stores
				// 1234567890000; a null leaves both times unchanged.
				setLastCheckTime(sLatestDat);
				saveLastNRes(alThread);
			}

			setRealLastCheckTime(sLatestDat);

			// On Machi boards, a top count above 290 sets the limit: 291 to 300 gives 300
			// (stored), and anything higher gives 1000 (property removed).
			if (vBBS.isMachiBBS() && nMaxRes0 > 290) {
				V2CProperty prop = getProperty();
				
				if (nMaxRes0 <= 300) {
					nMaxRes = 300;
					prop.putInt(sMaxResKey, 300);
				}
				else {
					nMaxRes = 1000;
					prop.remove(sMaxResKey);
				}			
			}
		}
		
		return alThread;
	}

	/**
	 * The board list is notified only when the parse did not register threads.
	 */
	private void notifyUpdateSubjectTxt(boolean bRegister)
	{
		V2CFavoritePanel.notifyUpdateThread(this);
		V2CThreadViewHistory.notifyUpdate(null);
		V2CThreadPanel.notifyUpdateThread(this);
		V2CToolBarButtonPanel.notifyUpdateThread();
		V2CThreadList.subjectTxtUpdated(this);		
		if (!bRegister) V2CBoardList.subjectTxtUpdated(this);		
	}

	/**
	 * Existing items have their get state reset on a fresh download, and their title and count
	 * replaced when the data is from a download or their state was unknown; number and board URL
	 * are always updated. Missing items are created, and either way the status is registered.
	 */
	V2CThreadItem getAndUpdateThread(int nIndex, String sCount, String sTitle, String sDat, boolean bSubjectTxt)
	{
		V2CThreadItem threadItem;
		threadItem = V2CThreadItem.getThreadItem(sURL, sDat);

		if (threadItem != null) {
			boolean bUnknown = threadItem.isStateUnknown();
			
			if (bSubjectTxt) {
				threadItem.clearGetState();
				if (bUnknown) threadItem.setOK();
			}
							
			if (bSubjectTxt || bUnknown) {
				threadItem.setTitle(sTitle);	
				threadItem.setNRes(sCount);
			}
			
			threadItem.setNumber(nIndex);		
			threadItem.setBoardURL(sURL);			
		}
		else {
			threadItem = new V2CThreadItem(sTitle, sCount, sDat, nIndex, this);
		}
		
		threadItem.registerLocalThreadStatus(false, false, false);
		return threadItem;
	}

	/**
	 * Calls resetNumberForBoardUpdate (bCreate true) or restoreNumberForBoardUpdate (false) on
	 * every thread in the map; parseSubjectTxt brackets each parse with the two calls.
	 */
	synchronized void resetNumber(boolean bCreate)
	{
		V2CThreadHashMap hmThreadItem = getBoardHashMap();
		V2CThreadItem[] threadItems = hmThreadItem.getThreads(true);
		if (threadItems == null) return;

		for (int i = 0; i < threadItems.length; i++) {
			V2CThreadItem threadItem = threadItems[i];

			if (threadItem != null) {
				if (bCreate) {
					threadItem.resetNumberForBoardUpdate();
				}
				else {
					threadItem.restoreNumberForBoardUpdate(); 					
				}
			}
		}
	}

	void clearNGStates()
	{
		V2CThreadHashMap hmThreadItem = getBoardHashMap();
		V2CThreadItem[] threadItems = hmThreadItem.getThreads(true);
		if (threadItems == null) return;

		for (int i = 0; i < threadItems.length; i++) {
			V2CThreadItem threadItem = threadItems[i];

			if (threadItem != null) {
				threadItem.clearNGState();
			}
		}
	}

	/**
	 * True only when the BBS uses SETTING.TXT and a non-empty local copy exists.
	 */
	boolean isSettingTxtAvailable()
	{
		if (vBBS.getSetting() && getSettingTxtFile().length() > 0) return true;
		return false;
	}
	
	private File getSettingTxtFile()
	{
		return getLocalFile(sSettingTxt);
	}

	private String getSettingHREF()
	{
		return sURL + sSettingTxt;
	}

	/**
	 * Refetches in the background when the last attempt ('T') is older than a threshold: on the
	 * first check, the earlier of app start and one hour ago; otherwise one day ago. Does nothing
	 * offline or for inactive boards.
	 */
	void checkSettingTxt(boolean bFirst)
	{
		if (!isActive() || !V2CMain.isOnlineMode()) return;

		V2CProperty prop = getProperty();
		V2CPackedPropValue ppValue = prop.getPackedValue(sSettingTxtCondKey);
		long t = (ppValue != null) ? ppValue.getLong('T') : 0;
		long tOld;

		if (bFirst) {
			tOld = Math.min(V2CApp.getStartTime(), System.currentTimeMillis() - 3600000);
		}
		else {
			tOld = System.currentTimeMillis() - 86400000;
		}

		if (t < tOld) getSettingTxtBG(false);
	}
	
	String getLocalSettingTxt()
	{
		String s = null;

		if (vBBS.getSetting()) s = V2CLocalFileHandler.restoreFromFile(getSettingTxtFile(), sCharset);

		return s;
	}
	
	/**
	 * Returns at once while a SETTING.TXT update is being started.
	 */
	void getSettingTxtBG(boolean bForce)
	{
		if (bGettingSettingTxt) return;
		getSettingTxtBG(bForce, false);		
	}
	
	boolean getSettingTxtBG(boolean bForce, boolean bVisible)
	{
		if (!vBBS.getSetting()) return false;
		// The flag is cleared as soon as startUpdate returns, which without a panel is right after
		// the thread starts.
		bGettingSettingTxt = true;
		
		try {		
			BoardFileUpdater bfu = new BoardFileUpdater(SETTING_TXT, bForce, bVisible);
			return bfu.startUpdate();
		}
		finally {
			bGettingSettingTxt = false;			
		}
	}
	

	private void getSettingTxt(boolean bForce)
	{
		String sPath = null;
		boolean bJBBS = vBBS.isJBBSShitarabaBBS(); 

		if (bJBBS) {
			URL url;

			try {
				url = new URL(sURL);
			}
			catch (MalformedURLException e) {
				return;
			}

			sPath = "http://" + url.getHost() + "/bbs/api/setting.cgi" + url.getPath();
		}
		else {
			sPath = getSettingHREF();
		}

		if (!getBoardFile(sPath, true, sSettingTxt, sSettingTxtCondKey, bForce)) {
			if (isYY(sPath) && V2CBBS.isHiddenBoard(this)
				&& (sName == null || sName.length() == 0)) {
				V2C2chEqBBS.getNameFromHTML(this, sURL);
			}

			return;
		}
				
		V2CProperty prop = V2CProperty.createSettingTxtProperty(getSettingTxtFile(), this, sCharset);
		prop.setReadOnly(true);
		bNinja = 0;

		// Hidden or nameless boards take BBS_TITLE, or the board directory when there is neither a
		// title nor a name.
		if (V2CBBS.isHiddenBoard(this) || sName == null || sName.length() == 0) {
			String sBoardName = prop.get("BBS_TITLE");

			if ((sBoardName == null || sBoardName.length() == 0)
				&& (sName == null || sName.length() == 0)) {
				sBoardName = getBoardDir();
			}

			if (sBoardName != null && sBoardName.length() > 0) {
				sName = sBoardName;
				V2CProperty prop0 = getProperty();
				prop0.put(sNameKey, sBoardName);
				V2CBBS.getUserDefinedBoardTree().boardNameChanged(this);				
			}		
		}
		
		refSettingProperty = new SoftReference(prop);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				V2CThreadPanel.styleChanged(V2CBoardItem.this);
			}
		});

		// BBS_THREAD_STOP becomes nMaxRes; it is stored only when positive and not 1000, otherwise
		// the property key is removed.
		if (bJBBS) {
			int nThreadStop = prop.getInt("BBS_THREAD_STOP");
			nMaxRes = (short) nThreadStop;			
			V2CProperty prop0 = getProperty();			
			if (nThreadStop > 0 && nThreadStop != 1000) {
				prop0.putInt(sMaxResKey, nThreadStop);				
			}
			else {
				prop0.remove(sMaxResKey);
			}
		}		
	}
	
	boolean isSettingPropertyDefined(String sKey)
	{
		String sValue = getSettingProperty(sKey);

		if (sValue != null && sValue.length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * True only for the exact value "checked".
	 */
	boolean isSettingPropertyChecked(String sKey)
	{
		String sValue = getSettingProperty(sKey);

		if (sValue != null && sValue.equals("checked")) {
			return true;
		}

		return false;
	}

	String getSettingProperty(String sKey)
	{
		return getSettingProperty().get(sKey);		
	}
	
	/**
	 * Returns the soft-cached setting property or rebuilds it in one of three ways. With a local
	 * file it loads the file and schedules a staleness check; with no file it uses an empty
	 * property and forces a background fetch. For BBSes without SETTING.TXT it uses an empty
	 * property. Rebuilding for a BBS with SETTING.TXT also triggers fetches of missing subject.txt
	 * and head.txt.
	 */
	V2CProperty getSettingProperty()
	{
		if (refSettingProperty != null) {
			Object object = refSettingProperty.get();

			if (object != null) {
				return (V2CProperty) object;
			}
			else {
				refSettingProperty = null;
			}
		}
		
		V2CProperty prop;
		
		if (vBBS.getSetting()) {
			File fSetting = getSettingTxtFile();

			if (fSetting.exists()) {
				prop = V2CProperty.createSettingTxtProperty(fSetting, this, sCharset);
				prop.setReadOnly(true);
				checkSettingTxt(false);
			}
			else {
				prop = new V2CProperty(true);

				if (isActive() && V2CMain.isOnlineMode()) getSettingTxtBG(true);
			}

			checkSubjectTxt();
			checkHeadTxt();
		}
		else {
			prop = new V2CProperty(true);
			vBBS.checkName(this);
		}
		
		refSettingProperty = new SoftReference(prop); 
		return prop;
	}	

	String getLocalHeadTxt()
	{
		String s = null;

		// isJBBSShitarabaBBS head files are read as MS932 regardless of the board charset.
		if (vBBS.getHeadTxt()) {
			File file = getLocalFile(sHeadTxt);

			s =
				V2CLocalFileHandler.restoreFromFile(
					file,
					(vBBS.isJBBSShitarabaBBS()) ? "MS932" : sCharset);
		}

		return s;	
	}

	void checkHeadTxt()
	{
		File fSetting = getLocalFile(sHeadTxt);
		if (!fSetting.exists()) getHeadTxtBG(true);
	}
	
	void getHeadTxtBG(boolean bForce)
	{
		getHeadTxtBG(bForce, false);		
	}
	
	boolean getHeadTxtBG(boolean bForce, boolean bVisible)
	{
		if (!vBBS.getHeadTxt()) return false;

		BoardFileUpdater bfu = new BoardFileUpdater(HEAD_TXT, bForce, bVisible);
		return bfu.startUpdate();
	}
	
	boolean titlePictureExists()
	{
		File file = getLocalFile(sTitlePicture);
		if (file.length() > 0) return true;
		
		return false;
	}
	
	boolean titlePictureAvailable()
	{
		return vBBS.titlePictureAvailable(this);
	}
	
	/**
	 * Returns an image only when the local file passes the GIF/JPEG/PNG check.
	 */
	Image getLocalTitlePicture()
	{
		File file = getLocalFile(sTitlePicture);
		
		if (V2CLink.checkImageGIFJPGPNG(file)) {
			return Toolkit.getDefaultToolkit().createImage(file.toString());
		}
		
		return null;
	}
	
	/**
	 * When the title URL names a .js file, the downloaded file is returned as MS932 text.
	 */
	String getLocalTitleScript()
	{
		String sPath = vBBS.getTitlePictureURLString(this);

		if (sPath != null && sPath.endsWith(".js")) {
			File file = getLocalFile(sTitlePicture);
			if (file.length() > 0) return V2CLocalFileHandler.restoreFromFile(file, "MS932");
		}
		
		return null;
	}
	
	boolean getTitlePictureBG(boolean bForce, boolean bVisible)
	{
		BoardFileUpdater bfu = new BoardFileUpdater(TITLE_PICTURE, bForce, bVisible);
		return bfu.startUpdate();
	}
	
	/**
	 * Synchronized soft cache of the board property file; a collected property is reloaded from
	 * disk.
	 */
	public synchronized V2CProperty getProperty()
	{
		if (refProperty != null) {
			Object object = refProperty.get();

			if (object != null) {
				return (V2CProperty) object;
			}
			else {
				refProperty = null;
			}
		}

		V2CProperty prop = new V2CProperty(getPropertyFile(), this, vBBS);		
		putBBSAndName(prop);
		refProperty = new SoftReference(prop);
		return prop;
	}

	/**
	 * Only a non-empty property gets a missing BBS ID and name filled in, so an absent file gains
	 * no entries here.
	 */
	private void putBBSAndName(V2CProperty prop)
	{
		if (prop.size() > 0) {
			String sBBSID = prop.get(sBBSKey);

			if (sBBSID == null && vBBS != null) {
				prop.put(sBBSKey, vBBS.getID());
			}
				
			String sName = prop.get(sNameKey);

			if (sName == null && this.sName != null && this.sName.length() > 0) {
				prop.put(sNameKey, this.sName);
			}
		}
	}
	
	/**
	 * Always true for is2ch and is2chEq boards; other boards need BBS_UNICODE equal to "change".
	 */
	boolean checkBBSUNICODE()
	{
		String sValue = getSettingProperty().get("BBS_UNICODE");
		return (is2ch() || vBBS.is2chEq()) ? true : (sValue != null) ? sValue.equals("change") : false;
	}
	
	
	V2CIDHideList getIDHideList()
	{
 		if (idHideList == null) {
 			idHideList = new V2CIDHideList(this, getProperty()); 	
 		}
 		
		return idHideList;
	}

	void setNGIDAdded()
	{
		bNGIDAdded = true;		
	}

	/**
	 * Consumes the flag, so the NG ID refresh runs once per batch of additions.
	 */
	void checkNGIDAdded()
	{
		if (bNGIDAdded) {
			bNGIDAdded = false;
			V2CThreadPanel.applyNGWordToPanels('I', null);
		}
	}
	
	public String getLevelString(boolean bVerbose)
	{
		if (isTwitter()) {
			return (bVerbose) ? "（板 [ " + sName + " ]）" : "（板）";		
		}
		
		return (bVerbose) ? "板 [ " + sName + " ]" : "板";
	}

	public String getPropertyClassString()
	{
		return "Board";
	}

	public String toString()
	{
		return sName;		
	}	

	/**
	 * Credentials parsed from a board URL, together with their board and that board's root test/
	 * URL, both of which getPWAuth matches against.
	 */
	private static class AuthInfo
	{
		V2CBoardItem vBoardItem;
		String sTestURL;
		String sBoardURL;
		PasswordAuthentication pwAuth;

		AuthInfo(String sName, String sPass, String sBURL)
		{	
			if (sName != null) {
				try {
					// Undoes %xx escapes; if the charset is unsupported, the text is kept as it
					// is.
					sName = URLDecoder.decode(sName, "ASCII");
				}
				catch (UnsupportedEncodingException e) { }
			}
			
			if (sPass != null) {
				try {
					sPass = URLDecoder.decode(sPass, "ASCII");
				}
				catch (UnsupportedEncodingException e) { }
			}
			
			pwAuth = new PasswordAuthentication(sName, sPass.toCharArray());
			sBoardURL = sBURL;	
		}
		
		void setBoardItem(V2CBoardItem vBoardItem)
		{
			this.vBoardItem = vBoardItem;
			sTestURL = vBoardItem.getBoardRootURL() + "test/";			
		}
		
		/**
		 * Returns the stripped URL once and then forgets it.
		 */
		String getParsedURL()
		{
			String sURL = sBoardURL;
			sBoardURL = null;
			return sURL;
		}
	}	
}
