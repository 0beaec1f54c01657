/*
 * Models one thread of a board, keyed by its dat file name, and holds its cached-log counters,
 * fetch state, unread marker, NG state and a per-thread V2CProperty file. It also imports dat
 * files. importDatFile picks files, reads each one to infer the board and thread key, and hands
 * them to copyDatFile. copyDatFile converts getMachiBBS and getJBBSShitarabaBBS formats to a temp
 * file, copies the bytes while counting lines, and then updates, registers or opens the item.
 * State is saved as a comma-separated record written by getSaveString and read back by the
 * favorite-string constructor, using the field order from getSaveFieldOrderString and
 * parseSaveFieldOrder. Status changes go to the board hash map and to the list, favorite, history,
 * panel and toolbar views.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class V2CThreadItem implements V2CPropertyOwner
{
	/**
	 * Key prefixes in the per-thread V2CProperty file; each key ends in a colon and is used with
	 * put/get/remove on that property.
	 */
	static final String  sKeyPrefix = "Thread.";
	static final String  sTitleKey = "Thread.Title:";
	static final String  sTLastGetKey = "Thread.TLastGet:";
	static final String  sTLastModifiedKey = "Thread.TLastModified:";
	static final String  sETagKey = "Thread.ETag:";
	static final String  sTLastWriteKey = "Thread.TLastWrite:";
	static final String  sInterruptedKey = "Thread.Interrupted:";
	static final String  sKakoDirKey = "Thread.KakoDir:";
	static final String  sGetStateKey = "Thread.GetState:";
	static final String  sTabTitleKey = "Thread.TabTitle:";
	static final String  sTabTitleConfKey = "Thread.TabTitleConf:";
	static final String  sTitleAliasKey = "Thread.TitleAlias:";
	static final String  sTitleAliasConfKey = "Thread.TitleAliasConf:";
	static final String  sLabelKey = "Thread.Label:";
	/**
	 * Special values of nNum. STATE_INACTIVE marks a thread that is not listed on the board.
	 * resetNumberForBoardUpdate uses -2, the value of STATE_CHECKING, as a temporary mark during a
	 * board refresh.
	 */
	static final int  STATE_INACTIVE = -1;
	static final int  STATE_CHECKING = -2;
	/**
	 * Values of nGetState; 0 means not yet loaded from the property. Code compares them by order:
	 * values at or above GETSTATE_DATOCHI, or at or above GETSTATE_LOWPRIORITY for local boards,
	 * count as inactive.
	 */
	static final int  GETSTATE_UNKNOWN = 1;
	static final int  GETSTATE_LOWPRIORITY = 2;
	static final int  GETSTATE_DATOCHI = 3;
	static final int  GETSTATE_KAKO = 4;
	/**
	 * Threads posted to since their last update check; getTLastModifiedForUpdate removes an entry
	 * when it finds one. Access is synchronized on the set itself.
	 */
	private static final HashSet  hsPostThreads = new HashSet();
	/**
	 * Values of iNGState. getThreadVisibility sets NG_OK, NG_THREAD or NG_NGWORD through its check
	 * callbacks.
	 */
	static final int  NG_NOTCHECKED = 0;
	static final int  NG_OK = 1;
	static final int  NG_THREAD = 2;
	static final int  NG_NGWORD = 3;
	/**
	 * Scope letters compared by containedInLevel. LEVELCHAR_ALL, or any letter not listed, matches
	 * every thread.
	 */
	static final char  LEVELCHAR_ALL = 'A';
	static final char  LEVELCHAR_BBS = 'B';
	static final char  LEVELCHAR_BOARD = 'I';
	static final char  LEVELCHAR_THREAD = 'T';
	/**
	 * Sentinel for iNewThreshold meaning no unread position is recorded. It is saved as an empty
	 * field.
	 */
	private static final int  NOUNREAD = Integer.MIN_VALUE;
	/**
	 * Names of the fields in a saved record. A name's index here is the case number used by the
	 * favorite-string constructor's switch; for example INEWRES is 15 and TITLEALIAS is 17.
	 */
	static final String[]  slSaveFields = {
		"BOARDURL", "DATNAME", "NUMBER", "STATE", "NRESGET", "TLASTGET", "TLASTWRITE",
		"NRES", "NRESOFST", "NLASTNRES", "TFIRST", "TLAST",
		"NLOGSIZE", "DATE", "TITLE", "INEWRES", "LABEL", "TITLEALIAS"
	};
	static Pattern  pBBS = Pattern.compile("/([^/]+)/$");
	static ImageIcon  iDefIcon = V2CSwingUtil.getItemIcon("Thread");
	static ImageIcon  iNewResIcon = V2CSwingUtil.getItemIcon("Thread", 'N');
	static ImageIcon  iFinishedNewResIcon = V2CSwingUtil.getItemIcon("ThreadE_N");
	static ImageIcon  iFinishedIcon = V2CSwingUtil.getItemIcon("ThreadE");
	static ImageIcon  iInactiveIcon = V2CSwingUtil.getItemIcon("ThreadX");
	static ImageIcon  iUpdatingIcon = V2CSwingUtil.getItemIcon("Thread", 'U');
	static ImageIcon  iUnreadIcon = V2CSwingUtil.getItemIcon("Thread_R");
	/**
	 * Favorite variants of each icon. getIcon returns them when the thread is registered as a
	 * favorite.
	 */
	static ImageIcon  iDefIconF = V2CSwingUtil.createFavoriteIcon(iDefIcon);
	static ImageIcon  iNewResIconF = V2CSwingUtil.createFavoriteIcon(iNewResIcon);
	static ImageIcon  iFinishedNewResIconF = V2CSwingUtil.createFavoriteIcon(iFinishedNewResIcon);
	static ImageIcon  iFinishedIconF = V2CSwingUtil.createFavoriteIcon(iFinishedIcon);
	static ImageIcon  iInactiveIconF = V2CSwingUtil.createFavoriteIcon(iInactiveIcon);
	static ImageIcon  iUpdatingIconF = V2CSwingUtil.createFavoriteIcon(iUpdatingIcon);
	static ImageIcon  iUnreadIconF = V2CSwingUtil.createFavoriteIcon(iUnreadIcon);
	/**
	 * Bits of bLastState and of the saved STATE field. OVER and STOP are kept as they are. Exactly
	 * one of DATOCHI, KAKO and LOWPRIORITY is derived from nGetState when saving.
	 */
	private static final int  STATEMASK_OVER = 1;
	private static final int  STATEMASK_DATOCHI = 2;
	private static final int  STATEMASK_KAKO = 4;
	private static final int  STATEMASK_LOWPRIORITY = 8;
	private static final int  STATEMASK_STOP = 16;
	static Icon  getDefaultIcon() { return iDefIcon; }
	static Icon  getNewResIcon() { return iNewResIcon; }
	static Icon  getInactiveIcon() { return iInactiveIcon; }
	V2CBoardItem  vBoardItem;
	Reference  refProperty;
	String  sTitle;
	String  sBoardURL;
	String  sDatName;
	/**
	 * Cached map key; when null, getMapKey builds the key from the board's map key plus sDatName.
	 */
	String  sMapKey;
	int  nNum; // number for subject
	int  nRes; // number of ress.
	/**
	 * Added to nRes to get the number of responses the server actually holds. setNRes and
	 * setNResGet keep it at or above -2 on getMachiBBS boards.
	 */
	short  nResOffset; // nResGet - nRes (need for machi bbs)
	int  nLastNRes;
	long  tFirst, tLast; // time of 1st res and last res in the cached log (ms since 1970)
	int  nResGet; // last resgot
	long  tBirthday; // birthday of the thread (ms since 1970)
	long  tLastGet;
	long  tDate; // last date of access/update
	private float  fSpeed;
	int  nLogSize; // size of the log file
	/**
	 * 0 means not yet resolved. getState then reads the "L", "F" or "K" letter from the property
	 * and caches the result here.
	 */
	byte  nGetState;
	byte  bLastState; // (only reflects the state for the time being)
	boolean  bStateUnknown;
	volatile boolean  bUpdating;
	/**
	 * Encodes unread state: NOUNREAD means none. A value t >= 0 means responses after t are unread
	 * and not yet shown. A negative value -t-1 means the same position has already been shown; for
	 * example checkNewThreshold turns 30 into -31.
	 */
	int  iNewThreshold = NOUNREAD;
	boolean  bFavoriteRegistered;
	/**
	 * One of the NG_ constants. NG_NOTCHECKED makes getThreadVisibility run the NG checks again.
	 */
	byte  iNGState;
	/**
	 * Holder notified by setNumber, setNRes and setTitle. setNResGet drops it when a log is first
	 * created.
	 */
	V2CThreadRefHolder  vtRefHolder;
	/**
	 * Label index plus one, so 0 means no label; getThreadLabel subtracts one again.
	 */
	byte  bLabelIndex;
	/**
	 * Created lazily for rarely used data: last write time, title alias and the matching NG word
	 * item.
	 */
	OptInfoHolder  vOptInfoHolder;
	/**
	 * Remember the last imported file or directory, so the next chooser starts there.
	 */
	static File  fImportDir;
	static File  fImportFile;
	/**
	 * Upper limit on how many threads one call of the static open opens.
	 */
	static final int  nMaxOpenThreads = 100;
	/**
	 * Keyword lists fetched by getKeywordArray, keyed by thread item and kept with their
	 * Last-Modified time for conditional requests.
	 */
	static HashMap  hm2chKeywords = new HashMap();
	private static final String  sStateColorKey = "Thread.StateColor";
	static Color  cUpdatingStateColor;
	/**
	 * Sixteen colors indexed by the four state bits from getStateColor0; a null entry means no
	 * color for that combination.
	 */
	static Color[]  clStateColors;
	static V2CThreadItem getThreadItem(String sBoardURL, String sDatName)
	{
		V2CBoardItem vBoardItem = V2CBoardItem.getBoardItem(sBoardURL);

		return vBoardItem != null ? vBoardItem.getThreadItem(sDatName) : null;
	}

	/**
	 * Sets the chooser's start folder: the parent of the last imported file (which is also
	 * preselected), else the last imported directory itself, else the parent of the last import
	 * directory, else the program directory.
	 */
	static void importDatFile()
	{
		File fStart = null;
		File fSelect = null;
		if (fImportFile != null)
		{
			if (fImportFile.isFile())
			{
				fSelect = fImportFile;
				fStart = fSelect.getParentFile();
			}
			else if (fImportFile.isDirectory())
				fStart = fImportFile;
		}
		else if (fImportDir != null && fImportDir.isDirectory())
			fStart = fImportDir.getParentFile();
		if (fStart == null)
			fStart = V2CLocalFileHandler.getV2CDir();
		JFileChooser  fc = V2CSwingUtil.createFileChooser(fStart);
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (fSelect != null)
			fc.setSelectedFile(fSelect);
		DatFilter  filter = new DatFilter();
    	fc.addChoosableFileFilter(filter);
   		fc.setFileFilter(filter);
   		// Turns off file hiding on UNIX, so dat files in hidden directories can be selected.
   		if (V2CApp.isUNIX())
   			fc.setFileHidingEnabled(false);
  		if (fc.showOpenDialog(V2CMain.v2cMain) != JFileChooser.APPROVE_OPTION)
			return;
		if ((fSelect = fc.getSelectedFile()) == null)
			return;
		File []  fl;
		boolean  bFile;
		// A single file is imported on its own. For a directory, every regular file with a 13 or
		// 14 character name ending in .dat or .DAT is taken; "1234567890.dat" has 14 characters.
		if (fSelect.isFile())
		{   		
	 		fl = new File [] { fSelect };
			bFile = true;
			fImportFile = fSelect;
			fImportDir = fSelect.getParentFile();
		}
		else if (fSelect.isDirectory())
		{
			bFile = false;
			fImportFile = null;
			fImportDir = fSelect;
			fl = fSelect.listFiles(new FileFilter()
			{
				public boolean accept(File f)
				{
					if (!f.isFile())
						return false;
					String  sName = f.getName();
					if (sName == null || sName.length() != 13 && sName.length() != 14)
						return false;
					return sName.endsWith(".dat") || sName.endsWith(".DAT");
				}
			});
			if (fl == null || fl.length == 0)
			{
				V2CSwingUtil.showErrorMessage("ディレクトリ内にdatファイルが存在しません。");
				return;
			}
		}
		else
			return;
		
		// Captures the board directory with its slashes (for example "/abc/") and a 9 or 10 digit
		// thread key from a read.cgi anchor. The board and key are inferred from the first line
		// holding such a link.
		Pattern  p = Pattern.compile("<a href=\"../test/read.cgi(/\\w+/)(\\d{9,10})/[^>]+>&gt;&gt;");
		V2CBoardItem  vBoardItemFound = null;
		String  sBoardDirName = null;
		String  sKeyTime;
		HashMap  hm = new HashMap();
		// Each file gets the key from its first matching line. All files must belong to the same
		// board as the first match, or the import stops with an error. Files without a match are
		// left out of hm.
		for (int i = 0; i < fl.length; ++i)
		{
			fSelect = fl[i];
			sKeyTime = null;
			BufferedReader  pr = null;
			try
			{
				pr = new BufferedReader(new InputStreamReader(new FileInputStream(fSelect), "MS932"));
				String  sLine;
				Matcher  matcher;
				while ((sLine = pr.readLine()) != null)
				{
					// A dat line must have exactly four "<>" separators, that is five fields. The
					// first line that does not stops reading this file.
					int  nField = 0;
					for (int pos = 0; (pos = sLine.indexOf("<>", pos)) >= 0; pos += 2)
						++nField;
					if (nField != 4)
					{
						V2CSwingUtil.showErrorMessage(fSelect + "\nはdatファイルではありません。");
						break;
					}
					matcher = p.matcher(sLine);
					if (!matcher.find())
						continue;
					V2CBoardItem  vBoardItem = V2CBBS.get2chBBS().findBoardByDirName(matcher.group(1));
					if (vBoardItemFound != null && sBoardDirName != null)
					{
						if (!sBoardDirName.equals(vBoardItem.getBoardDir()))
						{
							V2CSwingUtil.showErrorMessage("違う板のスレッドが存在します。");
							return;
						}
					}
					else
					{
						vBoardItemFound = vBoardItem;
						sBoardDirName = vBoardItem.getBoardDir();
					}
					sKeyTime = matcher.group(2);
					hm.put(fSelect, sKeyTime);
					break;
				}
			} 
			catch (IOException e)
			{
				System.out.println(V2CMiscUtil.getMessage(e));
			}
			finally
			{
				V2CLocalFileHandler.closeReader(pr);
			}
			// A file picked on its own must yield both a board and a key. In directory mode, files
			// that yield nothing are skipped.
			if (bFile && (vBoardItemFound == null || sKeyTime == null))
			{
				V2CSwingUtil.showErrorMessage("板を推定できませんでした。");
				return;
			}
		}
		// The error text depends on bFile. It is only reached when no file produced a key.
		if (hm.size() == 0)
			V2CSwingUtil.showErrorMessage(bFile ? "ファイルがインポートできません。" : "インポートするファイルがありません。");
		else if (vBoardItemFound != null)
			importDatFile(vBoardItemFound, hm);
		else
			V2CSwingUtil.showErrorMessage("板を推定できませんでした。");
	}
	
	/**
	 * Asks for confirmation, then copies. With one file it copies on the calling thread and opens
	 * the thread. With several it runs copyDatFiles on a worker thread behind a progress panel,
	 * then registers the collected items and notifies the board once at the end.
	 */
	private static void importDatFile(V2CBoardItem  vBoardItem, HashMap  hm)
	{
		final V2CBoardItem  boardItem = vBoardItem;
		final HashMap  datFiles = hm;
		final int  nFileNum = hm.size();
		if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, (nFileNum > 1 ? nFileNum + "個のファイルを" : "")
				+ boardItem.getBBS().getName(boardItem) + "の「" + boardItem.getName() + "」にコピーし"
				+ (nFileNum > 1 ? "" : "て開き") + "ます。",
				"Copy & Open File", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
				return;
		if (nFileNum > 1)
		{
			final ArrayList  importedList = new ArrayList();
			final V2CProgressPanel  progress = new V2CProgressPanel("copying files...", nFileNum);
			final Thread  worker = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						copyDatFiles(datFiles, boardItem, importedList, progress);
					}
					finally
					{
						progress.hidePanel();
					}
				}
			});
			worker.start();
			// When showPanel returns false, the worker is interrupted and joined. Reading
			// importedList below then happens only after the worker has stopped. copyDatFiles
			// checks the interrupt after each file.
			if (!progress.showPanel())
			{
				worker.interrupt();
				try
				{
					worker.join();
				}
				catch (InterruptedException e) {}
			}
			V2CThreadItem  threadItem;
			for (int i = 0; i < importedList.size(); ++i)
			{
				threadItem = (V2CThreadItem) importedList.get(i);
				threadItem.registerLocalThreadStatus();
			}
			boardItem.threadStatusChanged();
			V2CSwingUtil.showInformationMessage(importedList.size() + "個のファイルをコピーしました。");
		}
		else
			copyDatFiles(datFiles, boardItem, null, null);
	}

	/**
	 * Iterates the file-to-key map. The thread is opened only when the map has exactly one entry.
	 * Progress is set to the number of files done, and the loop stops early if the current thread
	 * is interrupted.
	 */
	private static void copyDatFiles(HashMap hm, V2CBoardItem vBoardItem, ArrayList listOfImportedThreads, V2CProgressPanel progress)
	{
		final boolean  bOpenThread = hm.size() == 1;
		int  nRunCount = 0;
		File  fSelect;
		String  sKeyTime;
		Iterator  iter = hm.keySet().iterator();
		while (iter.hasNext())
		{
			++nRunCount;
			fSelect = (File) iter.next();
			sKeyTime = (String) hm.get(fSelect);
			// Uses the 6-argument overload, which passes the key both as the display name and as
			// the key. The null here becomes sTitleAlt, so the title has to come from the dat
			// itself.
			copyDatFile(fSelect, sKeyTime, null, vBoardItem, listOfImportedThreads, bOpenThread);
			if (Thread.currentThread().isInterrupted())
				return;
			if (progress != null)
				progress.setValue(nRunCount);
		}
	}
	
	/**
	 * Builds the dat name from the key plus the BBS's dat extension. It reuses the board's
	 * existing item for that name, if there is one, so imports update rather than duplicate.
	 */
	static V2CThreadItem createThreadItemOfName(String sKeyTime, V2CBoardItem vBoardItem, String sBoardURL)
	{
		String  sDatName = sKeyTime + vBoardItem.getBBS().getDatExt();
		V2CThreadItem  threadItem = vBoardItem.getThreadItem(sDatName);
		if (threadItem == null)
			threadItem = new V2CThreadItem(sDatName, vBoardItem, sBoardURL);

		return threadItem;
	}
	
	/**
	 * Imports one file dropped onto a board. It reads the first link line to find the file's own
	 * board and key. If that board differs from this one and is known, the user chooses between it
	 * (Yes), this board (No), or aborting (Cancel).
	 */
	static void importUnknownFile(File f, V2CBoardItem vBoardItem)
	{
		String  sFileName = f.getName();
		String  sBoardURL = "/" + vBoardItem.getBoardDir() + "/";
		String  sBoardDirName = null;
		String  sKeyTime = null;
  		BufferedReader  pr = null;
		try
		{
			Pattern  p = Pattern.compile("<a href=\"../test/read.cgi(/\\w+/)(\\d{9,10})/[^>]+>&gt;&gt;");
			pr = new BufferedReader(new InputStreamReader(new FileInputStream(f), "MS932"));
			String  sLine;
			while ((sLine = pr.readLine()) != null)
			{
				int  nField = 0;
				for (int pos = 0; (pos = sLine.indexOf("<>", pos)) >= 0; pos += 2)
					++nField;
				if (nField != 4)
				{
					V2CSwingUtil.showErrorMessage(f + "\nはdatファイルではありません。");
					return;
				}
				Matcher  matcher = p.matcher(sLine);
				if (matcher.find())
				{
					sBoardDirName = matcher.group(1);
					sKeyTime = matcher.group(2);
					break;
				}
			}
		}
		catch (IOException e)
		{
			System.out.println(V2CMiscUtil.getMessage(e));
		}
		finally
		{
  			V2CLocalFileHandler.closeReader(pr);
		}
		
		// sBoardDirName keeps its slashes, so it is compared with sBoardURL built as "/dir/".
		if (sBoardDirName != null && !sBoardDirName.equals(sBoardURL))
		{
			V2CBoardItem  vBoardItemToImport = V2CBBS.get2chBBS().findBoardByDirName(sBoardDirName);
			if (vBoardItemToImport != null)
			{
				int  nID = JOptionPane.showConfirmDialog(V2CMain.v2cMain,
						V2CSwingUtil.wrapString(sFileName + " を2chの「" + vBoardItemToImport.getName() + "」板にインポートします。"),
						"datファイルのインポート", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (nID == JOptionPane.YES_OPTION)
					vBoardItem = vBoardItemToImport;
				else if (nID != JOptionPane.NO_OPTION)
					return;
			}
		}
		
		Matcher m;
		// A file named like "123456789.dat" or "1234567890.DAT" supplies the key and overrides the
		// key read from its content.
		if ((m = Pattern.compile("(\\d{9,10})\\.dat",Pattern.CASE_INSENSITIVE).matcher(sFileName)).matches())
			sKeyTime = m.group(1);

		copyDatFile(f, sKeyTime, null, vBoardItem, null, true);
	}
	
	/**
	 * Passes sName as both the display name and the key. The sKeyTime argument is then used as the
	 * fallback title.
	 */
	static V2CThreadItem copyDatFile(File fSrc, String sName, String sKeyTime, V2CBoardItem vBoardItem, ArrayList listOfImportedThreads, boolean bOpenThread)
	{
		return copyDatFile(null, fSrc, sName, sName, sKeyTime, vBoardItem, listOfImportedThreads, bOpenThread);
	}

	static V2CThreadItem copyDatFile(File fSrc, String sName, String sKeyTime, String sTitleAlt, V2CBoardItem vBoardItem, ArrayList listOfImportedThreads, boolean bOpenThread)
	{
		return copyDatFile(null, fSrc, sName, sKeyTime, sTitleAlt, vBoardItem, listOfImportedThreads, bOpenThread);
	}
	
	/**
	 * Copies fSrc into the board's dat file for sKeyTime. It returns the updated item only when
	 * the thread is not opened. It returns null when opening it, and also on every failure: same
	 * file, conversion failed, target not shorter, no title, or nothing copied.
	 */
	static V2CThreadItem copyDatFile(V2CThreadItem threadItem, File fSrc, String sName, String sKeyTime, String sTitleAlt, V2CBoardItem vBoardItem, ArrayList listOfImportedThreads, boolean bOpenThread)
	{
		V2CBBS  bbs = vBoardItem.getBBS();
		File fDest = vBoardItem.getLocalFile(sKeyTime + bbs.getDatExt());
		if (fSrc.equals(fDest))
			return null;
		
		File  fTemp = null;
		// These two BBS types are first rewritten into a temp file. The finally block deletes it
		// whatever the outcome.
		if (bbs == V2CBBS.getMachiBBS())
		{
			if ((fTemp = convertMachiDatFile(fSrc, sTitleAlt)) == null)
				return null;
			fSrc = fTemp;
		}
		else if (bbs == V2CBBS.getJBBSShitarabaBBS())
		{
			if ((fTemp = convertJBBSDatFile(fSrc, sTitleAlt)) == null)
				return null;
			fSrc = fTemp;
		}
		try
		{
			// An existing target is kept, and the import is skipped, unless it is a regular file
			// shorter than the source. For example, a 5000-byte log is replaced by a 6000-byte
			// source but not by a 4000-byte one.
			if (fDest.exists() && (!fDest.isFile() || fDest.length() >= fSrc.length()))
			{
				V2CMain.setMessage(sName + "： 既にファイルが存在します。");
				return null;
			}
			String  sTitle = getTitleFromDat(fSrc, vBoardItem);
			if (sTitle == null)
			{
				if (sTitleAlt != null && sTitleAlt.length() > 0)
					sTitle = sTitleAlt;
				else
				{
					V2CMain.setMessage(sName + "： スレタイを取得できませんでした。");
					return null;
				}
			}
			// The line count becomes the number of responses fetched; 0 means the copy failed or
			// the file was empty.
			int  nResGet = copyFileCountingLines(fSrc, fDest);
			if (nResGet <= 0)
			{
				V2CMain.setMessage(sName + "： コピーに失敗しました。");
				return null;
			}
			if (threadItem == null)
				threadItem = createThreadItemOfName(sKeyTime, vBoardItem, vBoardItem.getURLString());
			// The item now has a real log, so its state is no longer unknown.
			threadItem.setOK();
			if (bOpenThread)
			{
				if (sTitle.length() > 0)
					threadItem.setTitle(sTitle);
				// nRes is only raised, never lowered. A listed count above the imported line count
				// is kept, so the difference stays as responses to get.
				if (threadItem.getNRes() < nResGet)
					threadItem.setNRes(nResGet);
				threadItem.setNResGet(nResGet, false);
				threadItem.setLogSize((int) fDest.length());
				threadItem.registerLocalThreadStatus();
				vBoardItem.threadStatusChanged();
				// A thread already shown reloads the new local dat; otherwise it is opened without
				// updating from the server.
				V2CThreadPanel  panel = V2CThreadPanel.getOpenPanel(threadItem);
				if (panel != null)
					panel.reloadLocalDat();
				else
					threadItem.open(false, true);
			}
			else
			{
				if (sTitle.length() > 0)
					threadItem.setTitle(sTitle);
				if (threadItem.getNRes() < nResGet)
					threadItem.setNRes(nResGet);
				threadItem.setNResGet(nResGet, false);
				threadItem.setLogSize((int) fDest.length());
				// In batch mode the item is collected, and the caller registers all of them and
				// notifies the board once; otherwise it is registered here.
				if (listOfImportedThreads != null)
					listOfImportedThreads.add(threadItem);
				else
				{
					threadItem.registerLocalThreadStatus();
					vBoardItem.threadStatusChanged();
				}
				return threadItem;
			}
		}
		finally
		{
			if (fTemp != null)
				fTemp.delete();
		}
		return null;
	}
	
	/**
	 * Reads only the first line, in the board's charset, and counts its "<>" separators. After the
	 * loop, pos is the start of the last field and pos2 the start of the field before it. The
	 * title is the last field of a 5-field line, or the second-to-last field of a 7-field line on
	 * the two converted BBS types.
	 */
	private static String getTitleFromDat(File fDat, V2CBoardItem vBoardItem)
	{
		String  sTitle = null;
		BufferedReader  reader = V2CLocalFileHandler.getBufferedReader(fDat, vBoardItem.getCharsetString());
		if (reader == null)
			return null;
		try
		{
			sTitle = reader.readLine();
		} 
		catch (IOException e)
		{
			System.out.println(V2CMiscUtil.getMessage(e));
		}
		finally
		{
			V2CLocalFileHandler.closeReader(reader);
		}
		if (sTitle == null)
			return null;
		V2CBBS  bbs = vBoardItem.getBBS();
		int  pos = 0, pos2 = 0, nField = 0, nFound;
		while ((nFound = sTitle.indexOf("<>", pos)) >= 0)
		{
			++nField;
			pos2 = pos;
			pos = nFound + 2;
		}
		// For 2ch boards, a first line without "<>" is split on commas instead. "a,b,c,d,Title"
		// has four commas and yields "Title".
		if (nField == 0 && bbs.is2ch()) // some dat is different
		{
			while ((nFound = sTitle.indexOf(',', pos)) >= 0)
			{
				++nField;
				pos = nFound + 1;
			}
		}
		if (bbs == V2CBBS.getMachiBBS() || bbs == V2CBBS.getJBBSShitarabaBBS())
		{
			if (nField != 6)
				return null;
			// For example "1<>n<>m<>d<>b<>Title<>x" has six separators. pos2 points at "Title" and
			// pos - 2 ends just before its separator.
			sTitle = sTitle.substring(pos2, pos - 2);
		}
		else
		{
			if (nField != 4)
				return null;
			sTitle = sTitle.substring(pos);
		}

		// Escape sequences in the title are resolved by V2CResItem.replaceEscapes before the title
		// is returned.
		return V2CResItem.replaceEscapes(sTitle);
	}
	
	/**
	 * Rewrites an MS932 dat line by line into a temp file. Each output line starts with its
	 * running response number and "<>". Lines starting with the fixed triple placeholder are
	 * dropped but still advance the number. Any exception deletes the temp file and returns null.
	 */
	private static File convertMachiDatFile(File fOld, String sTitle)
	{
		BufferedReader  reader = V2CLocalFileHandler.getBufferedReader(fOld, "MS932");
		if (reader == null)
			return null;
		File  fTemp = V2CLocalFileHandler.getTempFile(fOld.getName());
		BufferedOutputStream  writer = V2CLocalFileHandler.getBufferedOutputStream(fTemp);
		if (writer == null)
			return null;
		boolean  bSuccess = false;
		try
		{
			String  sLine;
			byte  []  bsTab = new byte [] { '<', '>' };
			int  nPos1, nPos2;
			int  nPos;
			int  nPos3, nPos4;
			String  sName2, sSeito;
			int  nRes = 0;
			while ((sLine = reader.readLine()) != null)
			{
				++nRes;
				if (sLine.startsWith("あぼーん<>あぼーん<>あぼーん<>"))
					continue;
				sName2 = null;
				nPos = sLine.indexOf("<>");
				nPos3 = nPos4 = 0;
				// Looks for the last '[' before the third separator. The bracketed text is taken
				// from two characters after '[' to two characters before that separator. The line
				// is then rebuilt without it, and the text is appended as an extra final field.
				if (nPos >= 0)
				{
					nPos1 = sLine.indexOf("<>", nPos + 2);
					if (nPos1 > 0)
					{
						nPos2 = sLine.indexOf("<>", nPos1 + 2);
						if (nPos2 > 0)
						{
							sSeito = sLine.substring(0, nPos2);
							nPos3 = sSeito.lastIndexOf('[');
							if (nPos3 >= 0)
							{
								nPos4 = nPos2;
								nPos3 -= 1;
								sName2 = sLine.substring(nPos3 + 3, nPos4 - 2);
							}
						}
					}
				}
				writer.write(String.valueOf(nRes).getBytes("MS932"));
				writer.write(bsTab);
				if (sName2 != null)
				{
					// Writes the line up to the character just before '[', then the part from the
					// third separator onward minus its last three characters. The first response
					// also carries the supplied title in the slot between the two added
					// separators.
					writer.write(sLine.substring(0, nPos3).getBytes("MS932"));
					writer.write(sLine.substring(nPos4, sLine.length() - 3).getBytes("MS932"));
					writer.write(bsTab);
					if (nRes == 1 && sTitle != null)
						writer.write(sTitle.getBytes("MS932"));
					writer.write(bsTab);
					writer.write(sName2.getBytes("MS932"));
				}
				else
				{
					// A line without that bracket gets only a trailing empty field.
					writer.write(sLine.getBytes("MS932"));
					writer.write(bsTab);
				}
				writer.write('\n');
			}
			bSuccess = true;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
			}
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
			}
			if (!bSuccess && fTemp.exists())
				fTemp.delete();
		}
		return fTemp;
	}
	
	/**
	 * Same rebuild as convertMachiDatFile, with different rules. It reads MS932 and writes EUC-JP
	 * through V2CJPConverter. It searches for the last "ID:" before the third separator and takes
	 * the text after it up to that separator. No lines are skipped.
	 */
	private static File convertJBBSDatFile(File fOld, String sTitle)
	{
		BufferedReader  reader = V2CLocalFileHandler.getBufferedReader(fOld, "MS932");
		if (reader == null)
			return null;
		File  fTemp = V2CLocalFileHandler.getTempFile(fOld.getName());
		BufferedOutputStream  writer = V2CLocalFileHandler.getBufferedOutputStream(fTemp);
		if (writer == null)
			return null;
		boolean  bSuccess = false;
		try
		{
			String  sLine;
			byte  []  bsTab = new byte [] { '<', '>' };
			int  nPos1, nPos2;
			int  nPos;
			int  nPos3, nPos4;
			String  sName2, sSeito;
			int  nRes = 0;
			while ((sLine = reader.readLine()) != null)
			{
				++nRes;
				sName2 = null;
				nPos = sLine.indexOf("<>");
				nPos3 = nPos4 = 0;
				if (nPos >= 0)
				{
					nPos1 = sLine.indexOf("<>", nPos + 2);
					if (nPos1 > 0)
					{
						nPos2 = sLine.indexOf("<>", nPos1 + 2);
						if (nPos2 > 0)
						{
							sSeito = sLine.substring(0, nPos2);
							nPos3 = sSeito.lastIndexOf("ID:");
							if (nPos3 >= 0)
							{
								nPos4 = nPos2;
								nPos3 -= 1;
								sName2 = sLine.substring(nPos3 + 4, nPos4);
							}
						}
					}
				}
				writer.write(V2CJPConverter.getBytes(String.valueOf(nRes), "EUC-JP"));
				writer.write(bsTab);
				if (sName2 != null)
				{
					// The prefix ends one character before "ID:". The remainder from the separator
					// is written in full. The title is only appended to the first line when that
					// line ends with an empty field.
					writer.write(V2CJPConverter.getBytes(sLine.substring(0, nPos3), "EUC-JP"));
					String  sLine2 = sLine.substring(nPos4);
					writer.write(V2CJPConverter.getBytes(sLine2, "EUC-JP"));
					if (nRes == 1 && sLine2.endsWith("<>") && sTitle != null)
						writer.write(V2CJPConverter.getBytes(sTitle, "EUC-JP"));
					writer.write(bsTab);
					writer.write(V2CJPConverter.getBytes(sName2, "EUC-JP"));
				}
				else
				{
					writer.write(V2CJPConverter.getBytes(sLine, "EUC-JP"));
					writer.write(bsTab);
				}
				writer.write('\n');
			}
			bSuccess = true;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{
			}
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
			}
			if (!bSuccess && fTemp.exists())
				fTemp.delete();
		}
		return fTemp;
	}
	
	/**
	 * Copies bytes in 1 KiB chunks and counts '\n' bytes. "a\nb\n" gives 2, while "a\nb" gives 1
	 * because a last line without a newline is not counted. On an I/O error it returns 0. After a
	 * copy the source's modification time is copied to the target.
	 */
	private static int copyFileCountingLines(File fSrc, File fDest)
	{
		BufferedInputStream  reader = V2CLocalFileHandler.getBufferedInputStream(fSrc);
		if (reader == null)
			return 0;
 		BufferedOutputStream  writer = V2CLocalFileHandler.getBufferedOutputStream(fDest);
   		if (writer == null)
			return 0;
   		int  lineCount = 0;
	    try 
	    {
	    	byte [] buffer = new byte [1024];
	    	int  nRead;
	    	while ((nRead = reader.read(buffer)) >= 0)
		    {
	    		if (nRead == 0)
	    			continue;
	    		writer.write(buffer, 0, nRead);
	    		for (int i = 0; i < nRead; ++i)
	    			if (buffer[i] == '\n')
	    				++lineCount;
		    }
	    }
	    catch (IOException e)
	    {
	        System.out.println(e.getMessage());
	        return 0;
	    }
	    finally 
	    {
			V2CLocalFileHandler.closeInputStream(reader);
			V2CLocalFileHandler.closeOutputStream(writer);
	    }
	    long  tLastModified = fSrc.lastModified();
	    if (tLastModified > 0)
	    	fDest.setLastModified(tLastModified);
	    return lineCount;
	}

	public V2CThreadItem() {}
	
	/**
	 * nRes is first set to -1 and then parsed from the string by setNRes.
	 */
	public V2CThreadItem(String sTitle, String sNRes, String sDatName, int nNum, V2CBoardItem vBoardItem)
	{
		this(sTitle, -1, sDatName, nNum, vBoardItem);
		setNRes(sNRes);
	}
	
	/**
	 * A title is cut at its first tab, so "Title\tmeta" becomes "Title"; a null title becomes "".
	 * calcBirthday needs sDatName, so it runs last.
	 */
	public V2CThreadItem(String sTitle, int nRes, String sDatName, int nNum, V2CBoardItem vBoardItem)
	{
		this.sBoardURL = vBoardItem.getURLString();
		if (sTitle == null)
			this.sTitle = "";
		else {
			int i;
			if ((i = sTitle.indexOf('\t')) < 0)
				this.sTitle = sTitle;
			else
				this.sTitle = sTitle.substring(0, i);
		}
		this.nNum = nNum;
		this.nRes = nRes;
		this.sDatName = sDatName;
		this.vBoardItem = vBoardItem;
		calcBirthday();
	}
	
	/**
	 * Used for threads not yet seen in a board listing: number -1 and state unknown until a log is
	 * imported or fetched.
	 */
	public V2CThreadItem(String sDatName, V2CBoardItem vBoardItem, String sBoardURL)
	{
		this.sDatName = sDatName;
		this.vBoardItem = vBoardItem;
		this.sBoardURL = sBoardURL;
		nNum = -1;
		calcBirthday();
		bStateUnknown = true;
	}

	/**
	 * Parses one saved record. naFavType[i] is the slSaveFields index of field i, and -1 matches
	 * no case, so that field is skipped. Every field but the last must end in an unescaped comma,
	 * and the last must have none. A mismatch throws ParseException with the offending record
	 * printed.
	 */
	public V2CThreadItem(String sFavorite, int [] naFavType, V2CBoardItem vBoardItem) throws ParseException
	{
		HashMap  hmBoardURLCache = new HashMap();
		String  sPrevBoardURL = null;
		OptInfoHolder  oi = vOptInfoHolder;
		int  nFavNum = naFavType.length;
		int  nNext, nPrev;
		nPrev = 0;
		for (int nIndex = 0; nIndex < nFavNum; ++nIndex)
		{
			nNext = findNextComma(sFavorite, nPrev);
			String  sField;
			if (nIndex < nFavNum - 1)
			{
				if (nNext < 0)
				{
					System.out.println(sFavorite);
					throw new ParseException("Field number < " + nFavNum, 0);
				}
				sField = nNext > nPrev ? sFavorite.substring(nPrev, nNext) : "";
			}
			else
			{
				if (nNext > 0)
				{
					System.out.println(sFavorite);
					throw new ParseException("Field number > " + nFavNum, 0);
				}
				sField = sFavorite.substring(nPrev);
			}
			switch (naFavType[nIndex])
			{
				// Repeated board URLs reuse the first String instance seen in this record. This
				// case also sets vBoardItem, which NUMBER needs later, so BOARDURL must come
				// before NUMBER in the order.
				case 0:
					if (sField.equals(sPrevBoardURL))
						sBoardURL = sPrevBoardURL;
					else
					{
						String  sBoardURL0 = (String) hmBoardURLCache.get(sField);
						if (sBoardURL0 != null)
							sBoardURL = sBoardURL0;
						else
						{
							sBoardURL = sField;
							hmBoardURLCache.put(sField, sField);
						}
						sPrevBoardURL = sField;
					}
					this.vBoardItem = vBoardItem;
					break;
				case 1:
					sDatName = sField;
					calcBirthday();
					break;
				// A saved negative number is kept only if the board has never been checked or the
				// thread was born after the last check; otherwise it becomes -1. tBirthday comes
				// from DATNAME, so DATNAME must come before NUMBER. Both orders from
				// getSaveFieldOrderString satisfy this.
				case 2:
					if (sField.length() > 0)
					{
						int  nNum = V2CMiscUtil.parseInt(sField);
						long  tLastTime = this.vBoardItem.getRealLastCheckTime(false /*2chthreadshtml*/);
						if (nNum >= 0 || tLastTime <= 0 || tBirthday > tLastTime)
							this.nNum = nNum;
						else
							this.nNum = -1;
					}
					else
						nNum = -1;
					break;
				// All bits go into bLastState, while mask 14 (2|4|8) picks the get state. Stored 5
				// (OVER|KAKO) gives 4, so GETSTATE_KAKO. Stored 6 sets two bits and matches no
				// single mask, so it falls back to UNKNOWN.
				case 3:
					if (sField.length() > 0)
					{
						int  nState = V2CMiscUtil.parseInt(sField);
						bLastState = (byte) nState;
						nState &= 14;
						if (nState == STATEMASK_DATOCHI)
							nGetState = GETSTATE_DATOCHI;
						else if (nState == STATEMASK_KAKO)
							nGetState = GETSTATE_KAKO;
						else if (nState == STATEMASK_LOWPRIORITY)
							nGetState = GETSTATE_LOWPRIORITY;
						else
							nGetState = GETSTATE_UNKNOWN;
					}
					else
						nGetState = GETSTATE_UNKNOWN;
					break;
				case 4:
					nResGet = V2CMiscUtil.parseInt(sField);
					break;
				case 5:
					tLastGet = V2CMiscUtil.parseLong(sField);
					break;
				case 6:
					if (sField.length() > 0)
					{
						if (oi == null)
						{
							oi = new OptInfoHolder();
							vOptInfoHolder = oi;
						}
						oi.tLastWrite = V2CMiscUtil.parseLong(sField);
					}
					break;
				case 7:
					nRes = V2CMiscUtil.parseInt(sField);
					break;
				case 8:
					if (sField.length() > 0)
						nResOffset = (short) V2CMiscUtil.parseInt(sField);
					break;
				case 9:
					nLastNRes = V2CMiscUtil.parseInt(sField);
					break;
				case 10:
					tFirst = V2CMiscUtil.parseLong(sField);
					break;
				case 11:
					tLast = V2CMiscUtil.parseLong(sField);
					break;
				case 12:
					nLogSize = V2CMiscUtil.parseInt(sField);
					break;
				case 13:
					tDate = V2CMiscUtil. parseLong(sField);
					break;
				case 14:
					sTitle = restoreComma(sField);
					break;
				case 15:
					// An empty field restores the NOUNREAD sentinel rather than 0, which would
					// mean everything is unread.
					iNewThreshold = sField.length() > 0 ? V2CMiscUtil.parseInt(sField) : NOUNREAD;
					break;
				case 16:
					if (sField.length() > 0)
						bLabelIndex = (byte) V2CMiscUtil.parseInt(sField);
					break;
				case 17:
					if (sField.length() > 0)
					{
						if (oi == null)
						{
							oi = new OptInfoHolder();
							vOptInfoHolder = oi;
						}
						oi.sAlias = restoreComma(sField);
					}
					break;
			}
			// nNext is -1 after the last field, so nPrev becomes 0, but the loop has already ended
			// by then.
			nPrev = nNext + 1;
		}
	}
	
	String getMapKey()
	{
		String  sRet = sMapKey;
		if (sRet == null)
			sRet = vBoardItem.getMapKey() + sDatName;
		return sRet;
	}
	
	/**
	 * Returns the first comma at or after nStart that is not escaped. A comma is escaped when an
	 * odd number of backslashes, counted back no further than nStart, comes right before it. For
	 * "a\,b,c" it skips index 2 and returns 4; with no comma it returns -1.
	 */
	static int findNextComma(String sFav, int nStart)
	{
		int  nPrev, nNext;
		nPrev = nStart;
		while (true)
		{
			nNext = sFav.indexOf(',', nPrev);
			if (nNext < 0)
				break;
			int  nCount = 0;
			for (int nCur = nNext - 1; nCur >= nStart && sFav.charAt(nCur) == '\\'; --nCur)
				++nCount;
			if (nCount % 2 == 0)
				break;
			nPrev = nNext + 1;
		}
		return nNext; 
	}
	
	/**
	 * Inserts a backslash before each ',' and '\'. Scanning from the end keeps the earlier indices
	 * valid. "a,b\c" becomes "a\,b\\c"; null and "" are returned as they are.
	 */
	static String escapeComma(String sOrg)
	{
		StringBuffer  sb = null;
		int  nLen;
		if (sOrg == null || (nLen = sOrg.length()) == 0)
			return sOrg;
		for (int i = nLen - 1; i >= 0; --i)
		{
			char  c = sOrg.charAt(i);
			if (c == ',' || c == '\\')
			{
				if (sb == null)
					sb = new StringBuffer(sOrg);
				sb.insert(i, '\\');
			}
		}
		return sb == null ? sOrg : sb.toString();
	}

	/**
	 * Removes each backslash and keeps the character after it; nDeleted maps the index in sEsc to
	 * the shrinking buffer. "a\,b\\c" becomes "a,b\c", the reverse of escapeComma.
	 */
	static String restoreComma(String sEsc)
	{
		StringBuffer  sb = null;
		int  nLen;
		if (sEsc == null || (nLen = sEsc.length()) == 0)
			return sEsc;
		int  nDeleted = 0;
		for (int i = 0; i < nLen; ++i)
		{
			if (sEsc.charAt(i) == '\\')
			{
				if (sb == null)
					sb = new StringBuffer(sEsc);
				sb.deleteCharAt(i - nDeleted);
				++nDeleted;
				++i;
			}
		}
		return sb == null ? sEsc : sb.toString();
	}
	
	/**
	 * Maps a comma-separated list of field names to their slSaveFields indices, with -1 for
	 * unknown names. "BOARDURL,INEWRES,FOO" gives [0, 15, -1].
	 */
	static int[] parseSaveFieldOrder(String sFieldOrder)
	{
		int  i, j;
		String  []  saFields = sFieldOrder.split(",");
		int  []  naFieldOrder = new int [saFields.length];
		for (i = 0; i < naFieldOrder.length; ++i)
		{
			boolean  bFound = false;
			for (j = 0; j < slSaveFields.length; ++j)
			{
				if (saFields[i].equals(slSaveFields[j]))
				{
					naFieldOrder[i] = j;
					bFound = true;
					break;
				}
			}
			if (!bFound)
				naFieldOrder[i] = -1;
		}
		return naFieldOrder;
	}
	
	/**
	 * The getMachiBBS order alone includes NRESOFST, matching the extra field that getSaveString
	 * writes for that BBS.
	 */
	static String getSaveFieldOrderString(V2CBoardItem vBoardItem)
	{
		if (vBoardItem.getBBS().isMachiBBS())
			return "BOARDURL,DATNAME,NUMBER,STATE,NRESGET,INEWRES,TLASTGET,TLASTWRITE,NRES,NRESOFST,NLASTNRES,TFIRST,TLAST,NLOGSIZE,DATE,LABEL,TITLE,TITLEALIAS";
		else
			return "BOARDURL,DATNAME,NUMBER,STATE,NRESGET,INEWRES,TLASTGET,TLASTWRITE,NRES,NLASTNRES,TFIRST,TLAST,NLOGSIZE,DATE,LABEL,TITLE,TITLEALIAS";
	}
		
	/**
	 * Builds the record in the exact order returned by getSaveFieldOrderString for this board.
	 * Optional values (number, state, unread position, last write, offset, label, alias) are
	 * written as empty fields when absent. The title and alias are comma-escaped for
	 * findNextComma.
	 */
	void getSaveString(StringBuffer buf)
	{
		buf.setLength(0);
		buf.append(sBoardURL);
		buf.append(',');
		buf.append(sDatName);
		buf.append(',');
		if (nNum >= 0) buf.append(nNum); 
		buf.append(',');
		// Keeps the OVER and STOP bits and adds the one bit for the get state. A stopped past-log
		// thread is saved as 16|4 = 20.
		int  nState = bLastState & (STATEMASK_OVER | STATEMASK_STOP);
		if (nGetState == GETSTATE_DATOCHI)
			nState |= STATEMASK_DATOCHI;
		else if (nGetState == GETSTATE_KAKO)
			nState |= STATEMASK_KAKO;
		else if (nGetState == GETSTATE_LOWPRIORITY)
			nState |= STATEMASK_LOWPRIORITY;
		if (nState > 0) buf.append(nState);
		buf.append(',');
		buf.append(nResGet);
		buf.append(',');
		if (iNewThreshold != NOUNREAD) buf.append(iNewThreshold);
		buf.append(',');
		buf.append(tLastGet);
		buf.append(',');
		if (vOptInfoHolder != null)
		{
			long  lTmp;
			if ((lTmp = vOptInfoHolder.tLastWrite) > 0) buf.append(lTmp);
		}
		buf.append(',');
		buf.append(nRes);
		buf.append(',');
		if (getBBS().isMachiBBS())
		{
			if (nResOffset != 0) buf.append(nResOffset);
			buf.append(',');
		}
		buf.append(nLastNRes);
		buf.append(',');
		buf.append(tFirst);
		buf.append(',');
		buf.append(tLast);
		buf.append(',');
		buf.append(nLogSize);
		buf.append(',');
		buf.append(tDate);
		buf.append(',');
		// The label is only saved for threads that have a log.
		if (nResGet > 0 && bLabelIndex > 0) buf.append(bLabelIndex);
		buf.append(',');
		buf.append(escapeComma(sTitle));
		buf.append(',');
		if (vOptInfoHolder != null && vOptInfoHolder.sAlias != null)
		{
			String  sAlias = vOptInfoHolder.sAlias;
			// An alias equal to the title is left out, so reloading does not create a redundant
			// alias.
			if (!sAlias.equals(sTitle))
				buf.append(escapeComma(sAlias));
		}
	}
	
	String getFavoriteSaveString()
	{
		return sBoardURL + "," + sDatName + ",";
	}
	
	/**
	 * Header line: the board's popup text, the birthday in V2CBBS.tzWritePreview as "yyyy/MM/dd
	 * HH:mm", and the listed response count. Below it, a known thread shows its title (or its NG
	 * text when hidden) and the fetched count. An unknown thread gets a guess based on its
	 * birthday and the board's last check time.
	 */
	String getPopupString()
	{
		StringBuffer  sb = new StringBuffer(vBoardItem.getPopupString());
		sb.append("  [");
		SimpleDateFormat  sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		sdf.setTimeZone(V2CBBS.tzWritePreview);
		sb.append(sdf.format(new Date(tBirthday)));
		sb.append(" (").append(Integer.toString(nRes)).append(")");
		sb.append("]\n");
		if (!bStateUnknown)
		{
			if (getThreadVisibility())
				sb.append(sTitle);
			else
				sb.append(getNGDisplayString());
			sb.append('\n');
			if (nResGet > 0)
			{
				sb.append("既得");
				sb.append(" (").append(Integer.toString(nResGet)).append(")");
			}
			else
				sb.append("未取得");
		}
		else
		{
			long  tLastCheck = vBoardItem.getLastCheckTime();
			if (tLastCheck == 0)
				sb.append("情報なし");
			else if (tBirthday > tLastCheck)
				sb.append("？新スレッド？");
			else
				sb.append("？DAT落ちまたは過去スレッド？");
		}
		return sb.toString();
	}
	
	/**
	 * Reads the key before the first '.' as seconds and converts it to milliseconds. A positive
	 * value below 500000000000 ms has 1000000000000 added, so key "123456789" gives 1123456789000.
	 * A name without '.' leaves tBirthday unchanged.
	 */
	void calcBirthday()
	{
		int  nPeriod = sDatName.indexOf('.');
		if (nPeriod < 0)
			return;
		tBirthday = V2CMiscUtil.parseLong(sDatName.substring(0, nPeriod)) * 1000L;
		if (tBirthday > 0 && tBirthday < 500000000000L)
			tBirthday += 1000000000000L;
	}
 	
	String getBBSKeyTime()
	{
		String  sBoardStr = getBoardString(); 
		String  sThreadKey = getThreadKey();
		long  tPostTime = getTimeForPost();
		return getBBS().getBBSKeyTime(sBoardStr, sThreadKey, tPostTime);
	}
	
	String getBoardString()
	{
		return vBoardItem.getBoardDir();
	}

	/**
	 * Returns the dat name without its extension, so "1234567890.dat" gives "1234567890".
	 */
	String getThreadKey()
	{
		if (sDatName != null)
		{
			int  pos = sDatName.indexOf('.');
			return pos >= 0 ? sDatName.substring(0, pos) : sDatName;
		}
		else
			return null;
	}
	
	/**
	 * Uses the last response Date header for a known dat; otherwise the board's last real check
	 * time.
	 */
	long getTimeForPost()
	{
		return sDatName != null ? tDate : vBoardItem.getRealLastCheckTime(false /*2chthreadshtml*/);
	}
	
	static void open(V2CThreadItem[] tia, boolean bUpdate, boolean bGo)
	{
		open(tia, bUpdate, bGo, (V2CThreadOpenRequest) null);
	}
	
	static void open(V2CThreadItem[] tia, boolean bUpdate, boolean bGo, boolean bBackgroundUpdateAll)
	{
		V2CThreadOpenRequest  cRequest = bBackgroundUpdateAll ? new V2CThreadOpenRequest() : null;
		if (cRequest != null)
			cRequest.setOpenBackground(true);
		open(tia, bUpdate, bGo, cRequest);
	}
	
	/**
	 * Packs the non-null entries to the front of tia, changing the caller's array, and caps them
	 * at nMaxOpenThreads. The first thread opens right away with cRequest as given, possibly null.
	 * The rest open later on the event queue in the background.
	 */
	static void open(V2CThreadItem[] tia, boolean bUpdate, boolean bGo, V2CThreadOpenRequest cRequest)
	{
		if (tia == null || tia.length == 0)
			return;
		V2CThreadItem  threadItem;
		int  count = 0;
		int  i;
		for (i = 0; i < tia.length; ++i)
		{
			if ((threadItem = tia[i]) != null)
			{
				if (count < i)
					tia[count] = threadItem;
				++count;
			}
		}
		if (count == 0)
			return;
		if (count > nMaxOpenThreads)
			count = nMaxOpenThreads;
		V2CThreadOpenRequest  cRequest2 = cRequest != null ? cRequest : new V2CThreadOpenRequest();
		final V2CThreadOpenRequest  tor = cRequest2;
		final boolean  bux = tor.getForceUpdate();
		final V2CThreadItem [] til = tia;
		final int  nt = count;
		tia[0].open(bUpdate, bGo, cRequest);
		if (count > 1)
		{
			final boolean  bua = tor.getUpdateAll();
			tor.setOpenBackground(true);
			EventQueue.invokeLater(new Runnable() {
				public void run()
				{
					V2CThreadOpenRequest  request;
					// With update-all, each remaining thread is opened with update. When the
					// request forces updates, each gets its own duplicated request with force set.
					if (bua)
					{
						for (int i = 1; i < nt; ++i)
						{
							if (bux)
							{
								request = tor.duplicate();
								request.setForceUpdate(true);
							}
							else
								request = tor;
							til[i].open(true /*bUpdate*/, true /*bGo*/, request);
						}
					}
					else
					{
						// Without update-all, panels are opened with loading off, and one
						// requestLoadThread call at the end loads them.
						tor.setLoad(false);
						for (int i = 1; i < nt; ++i)
							til[i].open(false /*bUpdate*/, true /*bGo*/, tor);
						V2CThreadPanel.requestLoadThread();
					}
				}
			});
		}
	}

	public void open(boolean bUpdate)
	{
		open(bUpdate, false);
	}
	
	public void open(boolean bUpdate, boolean bGo)
	{
		open(bUpdate, bGo, (V2CThreadOpenRequest) null);
	}
	
	public void open(boolean bUpdate, String sMode)
	{
		if (sMode == null)
			return;
		V2CThreadOpenRequest  cRequest = null;
		boolean  bGo;
		// "ON" opens and goes to the thread. "BN" does the same in the background. Any other mode
		// opens without going to it.
		if (sMode.equals("ON"))
			bGo = true;
		else if (sMode.equals("BN"))
		{
			bGo = true;
			cRequest = new V2CThreadOpenRequest();
			cRequest.setOpenBackground(true);
		}
		else
			bGo = false;
		open(bUpdate, bGo, cRequest);
	}
	
	public void open(boolean bUpdate, boolean bGo, int nResNumToGo)
	{
		open(bUpdate, bGo, false /*bBackground*/, nResNumToGo);
	}
	
	public void open(boolean bUpdate, boolean bGo, boolean bBackground)
	{
		open(bUpdate, bGo, bBackground, -1 /*nResNumToGo*/);
	}
	
	/**
	 * A request object is only passed on when a target response or background opening is given;
	 * otherwise null.
	 */
	public void open(boolean bUpdate, boolean bGo, boolean bBackground, int nResNumToGo)
	{
		V2CThreadOpenRequest  cRequest = new V2CThreadOpenRequest();
		boolean  bSet = false;
		if (nResNumToGo >= 0)
		{
			bSet = true;
			cRequest.setResNumToGo(nResNumToGo);
		}
		if (bBackground)
		{
			bSet = true;
			cRequest.setOpenBackground(true);
		}
		open(bUpdate, bGo, bSet ? cRequest : null);
	}
	
	public void open(boolean bUpdate, boolean bGo, V2CThreadOpenRequest cRequest)
	{
		// Drops an update request when nothing is left to fetch and the thread still has unread
		// responses. A request with force update set always updates.
		if (bUpdate && (cRequest == null || !cRequest.getForceUpdate()) && getNResNotCached(false /*bModelSync*/) <= 0 && getUnread())
			bUpdate = false;
		V2CThreadPanel.open(this, bUpdate, bGo, cRequest);
	}
	
	/**
	 * Asks for confirmation in turn for a locked panel, a local thread, a protected label, and
	 * (for non-Twitter boards) markers, notes and favorite registrations. Any refusal aborts
	 * before anything is deleted. Favorite entries are removed only after deleteLog runs.
	 */
	void tryDeleteLog(boolean bConfirmFavoriteRegistered)
	{
		final boolean  twitter = isTwitter();
		V2CThreadPanel  panel = V2CThreadPanel.getOpenPanel(this, true);
		if (panel != null && panel.isLocked())
		{
			if (!V2CSwingUtil.showOKCancelDialog("レス表示欄でロックされたスレッド " + getTitle() + " を削除しようとしています。\n"
						+ "ログを削除してもいいですか？", "ログの削除", JOptionPane.OK_CANCEL_OPTION))
				return;
		}
		if (isLocalThread())
		{
			if (!V2CSwingUtil.showOKCancelDialog("ローカルスレッド " + getTitle() + " を削除しようとしています。\n"
							+ "ログを削除してもいいですか？", "ログの削除", JOptionPane.OK_CANCEL_OPTION))
							return;
		}
		V2CThreadLabel  label = getThreadLabel();
		if (label != null && label.isProtected())
		{
			if (JOptionPane.showConfirmDialog(V2CMain.v2cMain,
					V2CSwingUtil.wrapString("スレッド「" + getTitle() + "」には保護されたラベルが設定されています。\n"
							+ "ログを削除してもいいですか？"),
					"ログの削除", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}
		final int  nFavorites;
		if (!twitter)
		{
			if (new V2CTextMarker(this).getMarkerCount() > 0)
				if (JOptionPane.showConfirmDialog(V2CMain.v2cMain,
						V2CSwingUtil.wrapString("スレッド「" + getTitle() + "」にはマーカーが引かれています。\n"
								+ "ログを削除してもいいですか？"),
						"ログの削除", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
					return;
			if (new V2CResNote(this).getNoteCount() > 0)
				if (JOptionPane.showConfirmDialog(V2CMain.v2cMain,
						V2CSwingUtil.wrapString("スレッド「" + getTitle() + "」には付箋が貼られています。\n"
								+ "ログを削除してもいいですか？"),
						"ログの削除", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
					return;
			if ((nFavorites = V2CFavoritePanel.numFavoriteRegister(this)) > 0)
				if (JOptionPane.showConfirmDialog(V2CMain.v2cMain,
						V2CSwingUtil.wrapString(V2CJStr.getDeleteLogInFavoriteConfirmMessage(this)),
						"ログの削除", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
					return;
		}
		else
			nFavorites = 0;
		deleteLog(bConfirmFavoriteRegistered);
		if (!twitter && nFavorites > 0)
			V2CFavoritePanel.removeThreadItem(this);
	}
	
	/**
	 * Tells open panels first. It then resets the log counters, unread position, label and state
	 * bits, and deletes the log file, or the Twitter log. Then it updates the board map and every
	 * view. Threads on non-local boards are recorded in V2CDeletedThread; threads on local boards
	 * are removed from the map and the board's subject file is rebuilt.
	 */
	void deleteLog(boolean bConfirmFavoriteRegistered)
	{
		final boolean  twitter = isTwitter();
		V2CThreadPanel.threadLogWillBeDeleted(this);
		tLastGet = tLast = tFirst = nResGet = 0;
		// 0 means not loaded, so the next getState reads the state from the property again.
		nGetState = 0;
		if (vOptInfoHolder != null)
			vOptInfoHolder.tLastWrite = 0;
		if (twitter)
			nRes = 0;
		nLogSize = 0;
		bLastState = 0;
		bLabelIndex = 0;
		iNewThreshold = NOUNREAD;
		boolean  bLocalThread;
		if (twitter)
			V2CTwitterBBS.deleteLocalLog(this);
		else
		{
			File  f = getLocalFile();
			if (f != null)
				f.delete();
		}
		if (!(bLocalThread = isLocalThread()))
			V2CDeletedThread.add(this);
		// bUpdate false: lists are told the thread changed, but favorites, history, panels and
		// toolbar are not refreshed here.
		registerLocalThreadStatus(true /*bRegister*/, false /*bUpdate*/, true /*bCorrect*/);
		if (bLocalThread)
		{
			removeFromBoardHashMap();
			vBoardItem.createLocalSubjectFile();
		}
		vBoardItem.threadStatusChanged();
		V2CThreadPanel.threadLogDeleted(this, bConfirmFavoriteRegistered);
		V2CThreadViewHistory.deleteFromHistory(this);
		V2CTextMarker.threadLogDeleted(this);
		V2CLink.cancelAutoDownloadImage(this);
		if (!twitter)
			deletePropertyFile();
		if (bLocalThread)
		{
			V2CBoardList  list = V2CBoardList.getBoardList(vBoardItem);
			if (list != null)
				list.displayList(false /*bSort*/);
		}
	}
	
	/**
	 * Removal is synchronized on the board map, as are the puts in registerLocalThreadStatus.
	 */
	private void removeFromBoardHashMap()
	{
		String  sDatName;
		if ((sDatName = this.sDatName) != null)
		{
			V2CThreadHashMap  map = vBoardItem.getBoardHashMap();
			synchronized (map)
			{
				map.remove(sDatName);
			}
		}
	}
	
	/**
	 * Deletes through the cached property when it is still referenced, and drops the reference;
	 * otherwise it deletes the file directly.
	 */
	private void deletePropertyFile()
	{
		V2CProperty  property = getPropertyIfExists();
		if (property != null)
		{
			property.delete();
			refProperty = null;
		}
		else
		{
			File  f = getPropertyFile();
			if (f != null)
				f.delete();
		}
	}
	
	void importThreadPropertyFrom(V2CThreadItem vImportFrom)
	{
		importThreadPropertyFrom(vImportFrom,
				V2CPropertyImportPanel.bNGWord, V2CPropertyImportPanel.bKeyword,
				V2CPropertyImportPanel.bWrite, V2CPropertyImportPanel.bBGImage,
				V2CPropertyImportPanel.bImageSaveDir,
				V2CPropertyImportPanel.bThreadLabel,
				V2CPropertyImportPanel.bTabTitle,
				V2CPropertyImportPanel.bThreadAlias);
	}
	
	/**
	 * Copies the selected groups of keys from the other thread's property to this one. NG keys
	 * share the "ThreadView.NG" prefix and write-panel keys the "WritePanel." prefix. The label is
	 * forced even without a log. Returns at once if no group is selected.
	 */
	void importThreadPropertyFrom(V2CThreadItem vImportFrom, boolean bNGWord, boolean bKeyword, boolean bWrite, boolean bBGImage, boolean bImageSaveDir, boolean bLabel, boolean bTabTitle, boolean bPrintAlias)
	{
		if (!bNGWord && !bKeyword && !bWrite && !bBGImage && !bImageSaveDir && !bLabel && !bTabTitle && !bPrintAlias)
			return;
		V2CProperty  propertyTo = getProperty();
		V2CProperty  propertyFrom = vImportFrom.getProperty();
		String  []  saKeys = propertyFrom.keys();
		String  sKey;
		for (int i = 0; i < saKeys.length; ++i)
		{
			sKey = saKeys[i];
			if (bNGWord   && sKey.startsWith("ThreadView.NG")
			||	bKeyword  && (sKey.equals("ThreadView.KeywordHighlight:") || sKey.equals("ThreadView.NameKeyword:"))
			||	bWrite    && sKey.startsWith("WritePanel.")
			||	bBGImage  && (sKey.startsWith("ThreadView.BackgroundImage") || sKey.equals("ThreadView.Style"))
			||	bImageSaveDir  && sKey.equals("Link.ImageSaveDir"))
				propertyTo.put(sKey, propertyFrom.get(sKey));
		}
		if (bLabel)
		{
			V2CThreadLabel  label = vImportFrom.getThreadLabel();
			if (label != null)
				setThreadLabel(label, true /*bForce*/);
		}
		if (bTabTitle)
		{
			String  s = null;
			// A source with a saved format has its sequence number raised by one and stored in
			// this thread. For "Part %n" with n=3 this thread gets "Part 4"; otherwise the literal
			// tab title is copied.
			V2CPackedPropValue  values = propertyFrom.getPackedValue(sTabTitleConfKey);
			if (values != null)
			{
				int  nSeq = values.getInt('n') + 1;
				values.setInt('n', nSeq);
				propertyTo.putPackedValue(sTabTitleConfKey, values);
				s = replaceTabTitleString(values.getString('W'), nSeq);
			}
			else
				s = propertyFrom.get(sTabTitleKey);
			if (s != null)
			{
				propertyTo.put(sTabTitleKey, s);
				V2CThreadPanel  panel = V2CThreadPanel.getOpenPanel(this);
				if (panel != null)
					V2CMain.getDisplayPane().titleChanged(panel);
			}
		}
		if (bPrintAlias)
		{
			String sAlias = null;
			V2CPackedPropValue values = propertyFrom.getPackedValue(sTitleAliasConfKey);
			if (values != null)
			{
				int nSeq = values.getInt('n') + 1;
				values.setInt('n', nSeq);
				propertyTo.putPackedValue(sTitleAliasConfKey, values);
				sAlias = replaceTabTitleString(values.getString('W'), nSeq);
			}
			else
				sAlias = propertyFrom.get(sTitleAliasKey);
			if (sAlias != null && sAlias.length() > 0)
				setTitleAlias(sAlias, propertyTo);
		}
	}
	
	void setInactive()
	{
		nNum = -1;
	}

	void setNumber(int nNum)
	{
		this.nNum = nNum;
		if (vtRefHolder != null)
			vtRefHolder.setNumber(nNum);
	}
	
	/**
	 * On getMachiBBS boards with a log, raises nResOffset to at least nResGet - nRes, which is
	 * never below -2. nResGet 50 and nRes 48 give a limit of 2, so an offset of 0 becomes 2.
	 */
	void setNRes(int nRes)
	{
		this.nRes = nRes;
		if (vtRefHolder != null)
			vtRefHolder.setNRes(nRes);
		if (getBBS().isMachiBBS() && nResGet > 0)
		{
			int  nLimit = nResGet - nRes;
			if (nLimit < -2)
				nLimit = -2;
			if (nResOffset < nLimit)
				nResOffset = (short) nLimit;
		}
	}
	
	/**
	 * Going from no log to a log drops the ref holder and tells the board map a new log exists. On
	 * getMachiBBS boards the offset is lowered to at most nResGet - nRes, never below -2. nResGet
	 * 45 and nRes 50 give -5, clamped to -2. bAdjustRes then sets nRes = nResGet - nResOffset.
	 */
	void setNResGet(int nResGet, boolean bAdjustRes)
	{
		int  nResGetOld = this.nResGet;
		this.nResGet = nResGet;
		if (nResGetOld == 0 && nResGet > 0)
		{
			vtRefHolder = null;
			vBoardItem.getBoardHashMap().newLogCreated(this);
		}
		if (getBBS().isMachiBBS() && nRes > 0)
		{
			int  nLimit = nResGet - nRes;
			if (nLimit < -2)
				nLimit = -2;
			if (nResOffset > nLimit)
				nResOffset = (short) nLimit;
		}
		if (bAdjustRes)
			this.nRes = nResGet - nResOffset;
	}
	
	/**
	 * Only for Twitter boards with an existing log. When the log shrinks, the unread position
	 * moves back by the number removed. From 100 to 80 with threshold 30 gives 10, and 10 is
	 * clamped to 0. A shown threshold -31 becomes -11, and it is kept at -1 or below.
	 */
	void setNResGet(int nResGet)
	{
		int  nResGetOld = this.nResGet;
		if (nResGetOld == 0 || !isTwitter())
			return;
		this.nResGet = nResGet;
		this.nRes = nResGet;
		int  nIncomingOffset;
		if (nResGet < nResGetOld && iNewThreshold != NOUNREAD)
		{
			int  nIncoming = nResGetOld - nResGet;
			if (iNewThreshold >= 0)
			{
				nIncomingOffset = iNewThreshold - nIncoming;
				if (nIncomingOffset < 0)
					nIncomingOffset = 0;
			}
			else
			{
				nIncomingOffset = iNewThreshold + nIncoming;
				if (nIncomingOffset >= 0)
					nIncomingOffset = -1;
			}
			iNewThreshold = nIncomingOffset;
		}
	}

	void setTitle(String sTitle)
	{
		if (sTitle == null)
			sTitle = "";
		this.sTitle = sTitle;
		if (vtRefHolder != null)
			vtRefHolder.setTitle(sTitle);
	}

	/**
	 * Only local or Twitter threads can be renamed. A null, empty or unchanged title is ignored. A
	 * new title is registered, the tab title refreshed and the board's local subject file rebuilt.
	 */
	void changeTitle(String sNewTitle)
	{
		boolean  twitter, localThread;
		if ((localThread = isLocalThread() || (twitter = isTwitter())))
		{
			String  sOldTitle = getTitle();
			if (sNewTitle != null && sNewTitle.length() != 0 && !sNewTitle.equals(sOldTitle))
			{
				setTitle(sNewTitle);
				registerLocalThreadStatus();
				vBoardItem.threadStatusChanged();
				V2CThreadPanel  panel = V2CThreadPanel.getOpenPanel(this, true);
				if (panel != null)
					V2CMain.getDisplayPane().titleChanged(panel);
				getBoardItem().createLocalSubjectFile();
			}
		}
	}
	
	void setNRes(String sNRes)
	{
		setNRes(V2CMiscUtil.parseInt(sNRes));
	}
	
	void setLastNRes(int nLastNRes)
	{
		this.nLastNRes = nLastNRes;
	}
	
	/**
	 * Changing either end of the cached time span recomputes the speed.
	 */
	public void setTFirst(long tTime)
	{
		tFirst = tTime;
		calcSpeed();
	}
	
	public void setTLast(long tTime)
	{
		tLast = tTime;
		calcSpeed();
	}
	
	/**
	 * Uses the time of the last response's Date header as the last fetch time and saves it in the
	 * property.
	 */
	void setTLastGet()
	{
		tLastGet = tDate;
		getProperty().putLong(sTLastGetKey, tLastGet);
	}
	
	void setTLastGet(long tTime)
	{
		tDate = tLastGet = tTime;
		getProperty().putLong(sTLastGetKey, tTime);
	}
	
	/**
	 * The holder is only created for a positive time; with no holder, clearing to 0 needs no
	 * allocation.
	 */
	private void setTLastWriteVar(long tTime)
	{
		if (vOptInfoHolder != null)
			vOptInfoHolder.tLastWrite = tTime;
		else if (tTime > 0)
		{
			vOptInfoHolder = new OptInfoHolder();
			vOptInfoHolder.tLastWrite = tTime;
		}
	}
	
	void setTLastWrite(long tTime)
	{
		setTLastWriteVar(tTime);
		V2CProperty  property = getProperty();
		if (tTime > 0)
			property.putLong(sTLastWriteKey, tTime);
		else
			property.remove(sTLastWriteKey);
	}
	
	void setPostTime(boolean bKakoLogTime)
	{
		setPostTime(bKakoLogTime ? tBirthday : tDate);
	}
	
	/**
	 * Besides saving the write time, marks the thread in hsPostThreads, so the next update check
	 * skips the conditional request once.
	 */
	void setPostTime(long tTime)
	{
		setTLastWrite(tTime);
		synchronized (hsPostThreads)
		{
			hsPostThreads.add(this);
		}
	}
	
	/**
	 * Only positive saved times overwrite the fields, so missing keys (getLong giving 0 or less)
	 * leave them unchanged.
	 */
	void restoreFromProperty()
	{
		V2CProperty  property = getProperty();
		long  tTime;
		if ((tTime = property.getLong(sTLastGetKey)) > 0)
			tDate = tLastGet = tTime;
		if ((tTime = property.getLong(sTLastWriteKey)) > 0)
			setTLastWriteVar(tTime);
	}

	/**
	 * Before a board refresh, listed threads and threads born after the last check are marked -2.
	 * restoreNumberForBoardUpdate turns any still marked afterwards into -1, inactive. isActive
	 * treats -2 as active in the meantime.
	 */
	void resetNumberForBoardUpdate()
	{
		long  tLastCheck = vBoardItem.getRealLastCheckTime(false /*2chthreadshtml*/);
		if (nNum >= 0 || tBirthday > tLastCheck)
			nNum = -2;
	}

	void restoreNumberForBoardUpdate()
	{
		if (nNum == -2)
			nNum = -1;
	}
	
	void setFavoriteRegistered(boolean b)
	{
		bFavoriteRegistered = b;
	}
	
	/**
	 * Saves the Last-Modified and a non-empty ETag for later conditional requests; tDate comes
	 * from the Date header.
	 */
	void setHeaderFields(HttpURLConnection connection)
	{
		tDate = connection.getDate();
		V2CProperty  property = getProperty();
		long  lTime;
		if ((lTime = connection.getLastModified()) > 0)
			property.putLong(sTLastModifiedKey, lTime);
		String  sETag;
		if ((sETag = connection.getHeaderField("ETag")) != null && sETag.length() > 0)
			property.put(sETagKey, sETag);
	}
	
	/**
	 * Returns 0, so no Last-Modified is sent, when the last fetch was interrupted, when a post was
	 * made since the last check (this also clears the mark), or when the listing shows more
	 * responses than the log has. Otherwise it returns the saved time, or 0 if none.
	 */
	long getTLastModifiedForUpdate()
	{
		V2CProperty  property = getProperty();
		if (property.getBoolean(sInterruptedKey))
			return 0;
		synchronized (hsPostThreads)
		{
			if (hsPostThreads.contains(this))
			{
				hsPostThreads.remove(this);
				return 0;
			}
		}
		if (nRes > nResGet)
			return 0;
		long  lTime;
		return (lTime = property.getLong(sTLastModifiedKey)) > 0 ? lTime : 0;
	}
	
	String getETag()
	{
		return getProperty().get(sETagKey);
	}

	void registerKakoDir(String sKakoDir)
	{
		getProperty().put(sKakoDirKey, sKakoDir);
	}
	
	void setInterrupted(boolean b)
	{
		V2CProperty  property = getProperty();
		if (b)
			property.putBoolean(sInterruptedKey, true);
		else
			property.remove(sInterruptedKey);
	}
	
	/**
	 * Runs the full register-and-update on the event queue and blocks until it finishes.
	 * Interrupts and exceptions from the task are swallowed.
	 */
	void registerLocalThreadStatusAndWait()
	{
		try
		{
			EventQueue.invokeAndWait(new Runnable()
			{
				public void run()
				{
					registerLocalThreadStatus(true /*bRegister*/, true /*bUpdate*/, true /*bCorrect*/);
				}
			});
		}
		catch (InvocationTargetException e) {}
		catch (InterruptedException e) {}
	}
	
	void registerLocalThreadStatus()
	{
		registerLocalThreadStatus(true /*bRegister*/, true /*bUpdate*/, true /*bCorrect*/);
	}
	
	/**
	 * Puts this item into the board map under its dat name unless it is already there. bCorrect
	 * controls whether the views are notified. bRegister and bUpdate go on as
	 * updateLocalThreadStatus's two flags.
	 */
	void registerLocalThreadStatus(boolean bRegister, boolean bUpdate, boolean bCorrect)
	{
		V2CThreadHashMap  hashMap = vBoardItem.getBoardHashMap();
		String  sMapKey = sDatName;
		synchronized (hashMap)
		{
			if (hashMap.get(sMapKey) != this)
				hashMap.put(sMapKey, this);
		}
		if (bCorrect)
			updateLocalThreadStatus(bRegister, bUpdate);
	}
	
	void updateLocalThreadStatusLater()
	{
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				updateLocalThreadStatus(true /*bLocalThread*/, true /*bUpdateVisual*/);
			}
		});
	}
	
	/**
	 * The thread list is always notified; favorites, history, panels and toolbar only when
	 * bUpdateVisual is true.
	 */
	void updateLocalThreadStatus(boolean bLocalThread, boolean bUpdateVisual)
	{
		V2CThreadList.notifyUpdateThread(this, bLocalThread);
		if (bUpdateVisual)
		{
			V2CFavoritePanel.notifyUpdateThread(this);
			V2CThreadViewHistory.notifyUpdateThread(this);
			V2CThreadPanel.notifyUpdateThread(this);
			V2CToolBarButtonPanel.notifyUpdateThread(this);
		}
	}
	
	void threadStatusChanged()
	{
		vBoardItem.threadStatusChanged();
	}
	
	/**
	 * Only Twitter threads are removed here: from the board map, favorites, toolbar, panels,
	 * history and image downloads, and their property file is deleted.
	 */
	void removeLocalThreadStatus()
	{
		if (!isTwitter())
			return;
		removeFromBoardHashMap();
		V2CFavoritePanel.removeThreadItem(this);
		V2CToolBarButtonPanel.deleteThreadButton(this);
		V2CThreadPanel.threadLogDeleted(this, true /*bConfirmFavoriteRegistered*/);
		V2CThreadViewHistory.deleteFromHistory(this);
		V2CLink.cancelAutoDownloadImage(this);
		deletePropertyFile();
	}
	
	void setLogSize(int nLogSize)
	{
		this.nLogSize = nLogSize;
	}
	
	public void setBoardURL(String url)
	{
		sBoardURL = url;
	}
	
	void setRefHolder(V2CThreadRefHolder vtRefHolder)
	{
		this.vtRefHolder = vtRefHolder;
	}
	
	public int getNumber()
	{
		return nNum;
	}
	
	public int getNRes()
	{
		return nRes;
	}
	
	public int getLastNRes()
	{
		return nLastNRes;
	}
   
	public int getNResGet()
	{
		return nResGet;
	}
	
	/**
	 * Like getNResGetP's field nResGet, but a low-priority thread counts as having no log.
	 */
	public int getNResGetP()
	{
		return nResGet > 0 && !isLowPriority() ? nResGet : 0;
	}
   
	public String getTitle()
	{
		return sTitle;
	}
	
	/**
	 * A non-empty tab title saved in the property wins; otherwise the thread title.
	 */
	String getTabTitle()
	{
		String  sTabTitle = getProperty().get(sTabTitleKey);
		return sTabTitle != null && sTabTitle.length() > 0 ? sTabTitle : sTitle;
	}
	
	// "%%" -> "%", "%n" -> nSeq, any other "%x" drops the '%'
	static String replaceTabTitleString(String sSource, int nSeq)
	{
		// Example: "Part %n" with nSeq 12 gives "Part 12", and "100%%" gives "100%".
		if (sSource == null)
			return null;
		boolean  bMacroMode = false;
		for (int i = 0; i < sSource.length(); ++i)
		{
			char  c = sSource.charAt(i);
			if (bMacroMode)
			{
				bMacroMode = false;
				if (c == '%')
				{
					sSource = sSource.substring(0, i) + sSource.substring(i + 1);
					--i;
				}
				else if (c == 'n')
					sSource = sSource.substring(0, i - 1) + nSeq + sSource.substring(i + 1);
				else
				{
					sSource = sSource.substring(0, i - 1) + sSource.substring(i);
					--i;
				}
			}
			else
			{
				if (c == '%')
					bMacroMode = true;
			}
		}
		return sSource;
	}

	/**
	 * In format mode the text comes from the format and sequence, and both are saved in the
	 * property so imports can continue the sequence. Otherwise any saved format is removed. An
	 * empty result shows an error and returns false with nothing saved.
	 */
	boolean setTabTitle(V2CTabTitleSP dialog)
	{
		V2CProperty  property = getProperty();
		boolean  bUseFormat = dialog.getUseFormat();
		String  sTab;
		String  sTabFmt = null;
		int  nSeq = 0;
		if (bUseFormat) 
		{
			sTabFmt = dialog.getFormatText();
			nSeq = dialog.getSeqNum();
			sTab = replaceTabTitleString(sTabFmt, nSeq);
		}
		else
			sTab = dialog.getTabText();
		if (sTab.length() == 0)
		{
			V2CSwingUtil.showErrorMessage("空の文字列は設定できません。");
			return false;
		}
		else if (bUseFormat)
		{
	    	V2CPackedPropValue  values = new V2CPackedPropValue();
			values.setInt('n', nSeq);
			values.setString('W', sTabFmt);
			property.putPackedValue(sTabTitleConfKey, values);
		}
		else 
			property.remove(sTabTitleConfKey);
		setTabTitle(sTab);
		return true;
	}
	
	/**
	 * A tab title equal to the thread title is removed rather than stored, so getTabTitle falls
	 * back to the title.
	 */
	private void setTabTitle(String sTabTitle)
	{
		if (sTabTitle == null || sTabTitle.length() == 0)
			return;
		V2CProperty  property = getProperty();
		if (!sTabTitle.equals(sTitle))
			property.put(sTabTitleKey, sTabTitle);
		else
			property.remove(sTabTitleKey);
	}
	
	void checkTitleProperty()
	{
		String  sTitleTemp;
		if ((sTitleTemp = sTitle) == null)
			return;
		getProperty().put(sTitleKey, sTitleTemp);
	}

	String getTitleAlias()
	{
		return vOptInfoHolder != null ? vOptInfoHolder.sAlias : null;
	}
	
	String getTitleOrAlias()
	{
		String  sAlias = getTitleAlias();
		return sAlias != null && sAlias.length() > 0 ? sAlias : sTitle;
	}

	/**
	 * Works like setTabTitle(dialog), with the alias keys. It also tells the board the status
	 * changed, since the alias can be shown in lists.
	 */
	boolean setTitleAlias(V2CThreadAliasSP dialog)
	{
		V2CProperty  property = getProperty();
		boolean  bUseFormat = dialog.getUseFormat();
		String  sAlias;
		String  sAliasFmt = null;
		int  nSeq = 0;
		if (bUseFormat)
		{
			sAliasFmt = dialog.getFormatText();
			nSeq = dialog.getSeqNum();
			sAlias = replaceTabTitleString(sAliasFmt, nSeq);
		}
		else
			sAlias = dialog.getTitleText();
		if (sAlias.length() == 0)
		{
			V2CSwingUtil.showErrorMessage("空の文字列は設定できません。");
			return false;
		}
		if (bUseFormat)
		{
	    	V2CPackedPropValue  values = new V2CPackedPropValue();
			values.setInt('n', nSeq);
			values.setString('W', sAliasFmt);
			property.putPackedValue(sTitleAliasConfKey, values);
		}
		else 
			property.remove(sTitleAliasConfKey);
		setTitleAlias(sAlias, property);
		vBoardItem.threadStatusChanged();
		return true;
	}
	
	/**
	 * An empty alias, or one equal to the title, clears the alias in memory and in the property.
	 */
	private void setTitleAlias(String sAlias, V2CProperty property)
	{
		if (sAlias != null && (sAlias.length() == 0 || sAlias.equals(sTitle)))
			sAlias = null;
		if (vOptInfoHolder != null)
			vOptInfoHolder.sAlias = sAlias;
		else if (sAlias != null)
		{
			vOptInfoHolder = new OptInfoHolder();
			vOptInfoHolder.sAlias = sAlias;
		}
		if (sAlias != null)
			property.put(sTitleAliasKey, sAlias);
		else
			property.remove(sTitleAliasKey);
	}

	public long getTLastGet()
	{
		return tLastGet;
	}
	
	long getTLastWrite()
	{
		return vOptInfoHolder != null ? vOptInfoHolder.tLastWrite : 0;
	}
	
	long getBirthday()
	{
		return tBirthday;
	}
	
	/**
	 * nYYYYM is tBirthday divided by 10^9. The result is true for birthdays from 9240000000000 to
	 * 9249999999999 ms, or from 924000000000 to 924999999999 ms when nRes is at most 2.
	 */
	boolean isThread924()
	{
		int  nYYYYM = (int) (tBirthday / 1000000000);
		return nYYYYM/10 == 924 || nYYYYM == 924 && nRes <= 2;
	}
	
	long getTFirst()
	{
		return tFirst;
	}
	
	public long getTLast()
	{
		return tLast;
	}

	public String getDatName()
	{
		return sDatName;
	}
	
	/**
	 * Gives a fixed ten-zero placeholder name when the dat name is missing.
	 */
	String getDatNameAnyway()
	{
		return sDatName != null ? sDatName : "0000000000";
	}
	
	long getDate()
	{
		return tDate;
	}

	public String getBoardName()
	{
		return vBoardItem.getName();
	}
	
	public V2CBoardItem getBoardItem()
	{
		return vBoardItem;
	}
	
	public String getBoardURLString()
	{
		return sBoardURL;
	}
	
	V2CThreadLabel getThreadLabel()
	{
		return V2CThreadLabel.getLabel(bLabelIndex - 1);
	}
		
	/**
	 * Without bForce, only threads with a log can have a label. Returns false when the stored
	 * index would not change. Otherwise it saves the index plus one, or removes the key for no
	 * label, and notifies the board.
	 */
	boolean setThreadLabel(V2CThreadLabel label, boolean bForce)
	{
		if (!bForce && nResGet <= 0)
			return false;
		int  index = label != null ? label.getIndex() + 1 : 0;
		if (index == bLabelIndex)
			return false;
		bLabelIndex = (byte) index;
		V2CProperty  property = getProperty();
		if (index > 0)
			property.putInt(sLabelKey, index);
		else
			property.remove(sLabelKey);
		vBoardItem.threadStatusChanged();
		return true;
	}
	
	void showThreadProperty()
	{
		V2CThreadPropertyPanel.showThreadPropertyPanel(this);
	}
	
	boolean is2ch()
	{
		return getBBS().is2ch();
	}
	
	boolean isLocalThread()
	{
		return vBoardItem.isLocalBoard();
	}
	
	boolean isTwitter()
	{
		return getBBS().isTwitter();
	}
	
	void show2chKeyword(boolean bForceFetch)
	{
		if (!is2ch())
			return;
		String []  saKeywords = getKeywordArray(bForceFetch);
		if (saKeywords == null || saKeywords.length == 0)
		{
			V2CSwingUtil.showErrorMessage("キーワードの取得に失敗しました。");
			return;
		}
		V2CWebThreadSearchPanel.showPanel(saKeywords, this);
	}
	
	/**
	 * Returns cached keywords unless a fetch is forced. Otherwise it makes a conditional request
	 * using the cached Last-Modified time. 304 returns the cached list and any other non-200
	 * response returns null. A parsed list replaces the cache entry. An empty parse leaves the
	 * cache as it was.
	 */
	private String [] getKeywordArray(boolean bForceFetch)
	{
		String  sHost = null;
		try
		{
			sHost = new URL(getURLString()).getHost();
		}
		catch (MalformedURLException e) {}
		if (sHost == null)
			return null;
		// The query contains the URL's host, the board directory and the birthday in seconds.
		String  sQueryMainPart = "+" + vBoardItem.getBoardDir() + "+" + String.valueOf(tBirthday / 1000);
		String  sURLKAZLOG = "http://p2.2ch.io/getf.cgi?" + sHost + sQueryMainPart;
		String []  saKeywords = null;
		long  tLastModified = 0;
		// cached keywords are reused unless a fetch is forced
		Keyword2chHolder  keyword2chHolder = (Keyword2chHolder) hm2chKeywords.get(this);
		String  sContentType = "application/x-javascript";
		if (keyword2chHolder != null)
		{
			saKeywords = keyword2chHolder.sKeywords;
			if (!bForceFetch && saKeywords != null)
				return saKeywords;
			tLastModified = keyword2chHolder.ltLastModified;
		}
		V2CHttpUtil.CAndC  cac = V2CHttpUtil.getHTTPFileBG("キーワード取得中…", sURLKAZLOG, vBoardItem.getCharsetString(), sContentType, tLastModified);
		if (cac == null)
			return null;
		int  nResponseCode = cac.getResponseCode();
		if (nResponseCode == 304)
			return saKeywords;
		if (nResponseCode != 200)
			return null;
		tLastModified = cac.getConnection().getLastModified();
		saKeywords = parseKeyword2ch(cac.getContents());
		if (saKeywords != null)
		{
			if (keyword2chHolder != null)
			{
				keyword2chHolder.ltLastModified = tLastModified;
				keyword2chHolder.sKeywords = saKeywords;
			}
			else
			{
				keyword2chHolder = new Keyword2chHolder(saKeywords, tLastModified);
				hm2chKeywords.put(this, keyword2chHolder);
			}
		}
		return saKeywords;
	}
	
	private class Keyword2chHolder
	{
		String []  sKeywords;
		long  ltLastModified;
		
		Keyword2chHolder(String []  sKeywords, long ltLastModified)
		{
			this.sKeywords = sKeywords;
			this.ltLastModified = ltLastModified;
		}
	}
	
	/**
	 * Finds the "var keywords = {...}" object and collects the key of each "key":"value" pair.
	 * {"a":"1","b":"2"} gives ["a", "b"]; no pairs give null.
	 */
	private String [] parseKeyword2ch(String sJS)
	{
		if (sJS == null)
			return null;
		Matcher m = Pattern.compile("var\\s+keywords\\s*=\\s*\\{([^}]+)\\}", Pattern.DOTALL).matcher(sJS);
		if (!m.find())
			return null;
		m = Pattern.compile("\\s*\"([^\"]+)\"\\s*:\\s*\"([^\"]+)\"").matcher(m.group(1));
		ArrayList  listKeyword = new ArrayList();
		int  nOffset = 0;
		while (m.find(nOffset))
		{
			listKeyword.add(m.group(1));
			nOffset = m.end();
		}
		return listKeyword.size() > 0 ? (String []) listKeyword.toArray(new String [listKeyword.size()]) : null;
	}

	void setUpdating(boolean b)
	{
		bUpdating = b;
	}
	
	boolean getAutoNewThreshold()
	{
		return true;
	}
	
	void setNewThreshold(int iNewThreshold)
	{
		this.iNewThreshold = iNewThreshold;
	}
	
	/**
	 * Returns the unread position, or -1 when there is none. A shown threshold -t-1 gives t,
	 * unless unread marks are reset when shown, in which case it gives -1. For example -31 gives
	 * 30.
	 */
	int getNewThreshold()
	{	
		int  iNewThreshold = this.iNewThreshold;
		if (iNewThreshold == NOUNREAD)
			return -1;		
		return iNewThreshold >= 0 ? iNewThreshold : V2CAbstractThreadPanel.bResetUnreadWhenShown ? -1 : -iNewThreshold - 1;
	}
		
	boolean getUnread()
	{
		return getNewThreshold() >= 0;
	}
	
	/**
	 * Marks the unread position as shown by turning t into -t-1. Returns true only if it was not
	 * yet shown.
	 */
	boolean checkNewThreshold()
	{
		if (iNewThreshold >= 0)
		{
			iNewThreshold = -iNewThreshold - 1;
			return true;
		}
		return false;
	}

	/**
	 * The board is only notified when an unread position existed.
	 */
	void resetNewThreshold()
	{
		if (iNewThreshold != NOUNREAD)
		{
			vBoardItem.threadStatusChanged();
			iNewThreshold = NOUNREAD;
		}
	}
	
	boolean notDisplayedAll()
	{
		return iNewThreshold != NOUNREAD;
	}

	boolean getUnreadAndUndisplayed()
	{
		return iNewThreshold >= 0;
	}
		
	private static class OptInfoHolder
	{
		long  tLastWrite;
		String  sAlias; // title alias
		V2CKeywordItem  vNGWordItem;
	}

	static V2CThreadStateColorSP createThreadStateColorSP()
	{
		return new V2CThreadStateColorSP(cUpdatingStateColor, clStateColors);
	}

	static void setStateColor()
	{
		V2CThreadStateColorSP  dialog = V2CThreadItem.createThreadStateColorSP();
		if (!dialog.showDialog())
			return;
		postConfigStateColor(dialog);
	}

	/**
	 * Takes the updating color from the dialog, saves it with clStateColors into the user
	 * property, and repaints.
	 */
	static void postConfigStateColor(V2CThreadStateColorSP dialog)
	{
		Color  updatingColor = dialog.postConfig();
		cUpdatingStateColor = updatingColor;
		V2CApp.getUserProperty().putPackedValue(sStateColorKey, V2CThreadStateColorSP.getSaveValue(cUpdatingStateColor, clStateColors));
		V2CMain.getDisplayPane().repaint();
	}
	
	Color getStateColor()
	{
		return bUpdating ? cUpdatingStateColor : getStateColor0();
	}
	
	/**
	 * Bit 1 is inactive or dropped, bit 2 finished, bit 4 unread, and bit 8 new responses to get.
	 * With the default table, an unread thread with new responses (4|8 = 12) is blue, and a
	 * finished thread with new responses (2|8 = 10) is magenta.
	 */
	Color getStateColor0()
	{
		int  nStateIndex = 0;
		if (!isActive() || nGetState >= (isLocalThread() ? GETSTATE_LOWPRIORITY : GETSTATE_DATOCHI))
			nStateIndex |= 1;
		if (isFinished())
			nStateIndex |= 2;
		if (getUnread())
			nStateIndex |= 4;
		if (nResGet > 0 && getNResToGet() > 0)
			nStateIndex |= 8;
		return clStateColors[nStateIndex];
	}
	
	// state colors: one entry for each combination of the four state bits, each an index into the color list
	static
	{
		// Reads the updating color, the color list and the 16-entry index table from the user
		// property. Without a saved table, the default five colors and index table are used.
		// Yellow is used when no updating color is saved.
		Color  cUpdatingColor = null;
		Color []  clColorValues = null;
		int []  naTypeValues = null;
		V2CPackedPropValue  ppv = V2CApp.getUserProperty().getPackedValue(sStateColorKey);
		if (ppv != null)
		{
			cUpdatingColor = ppv.getColor('u');
			clColorValues = ppv.getColorArray('C');
			naTypeValues = ppv.getIntArray('I', 16);
		}
		if (cUpdatingColor == null)
			cUpdatingColor = Color.YELLOW;
		cUpdatingStateColor = cUpdatingColor;
		if (naTypeValues == null)
		{
			clColorValues = new Color [] { Color.BLUE, Color.GRAY, Color.MAGENTA, Color.RED, Color.BLACK };
			naTypeValues = new int [] { -1, 1, 4, 1, 0, 0, 0, 0, 3, 1, 2, 1, 0, 0, 0, 0 };
		}
		if (clColorValues == null)
			clColorValues = new Color [0];
		int  nCustomColorCount = clColorValues.length;
		Color []  clColors = new Color [16];
		for (int i = clColors.length - 1; i >= 0; --i)
		{
			int  nColorIndex = naTypeValues[i];
			// An index of -1, or one past the color list, leaves that state without a color.
			clColors[i] = nColorIndex >= 0 && nColorIndex < nCustomColorCount ? clColorValues[nColorIndex] : null;
		}
		clStateColors = clColors;
	}

	/**
	 * Directories are accepted so the chooser can open them. Files follow the same 13 or 14
	 * character .dat rule as the directory scan.
	 */
	private static class DatFilter extends javax.swing.filechooser.FileFilter
	{
		public boolean accept(File f)
		{
			if (f.isDirectory())
				return true;
			String  sName = f.getName();
			if (sName == null || sName.length() != 13 && sName.length() != 14)
				return false;
			if (sName.endsWith(".dat") || sName.endsWith(".DAT"))
				return true;
			else
				return false;
		}
		
		public String getDescription()
		{
			return "Dat Files (*.dat)";
		}
	}
	
	Icon getIconForFP()
	{
		return getIcon(false /*bFavoriteRegistered*/);
	}
	
 	Icon getIcon()
	{
		return getIcon(bFavoriteRegistered);
	}
	
 	/**
 	 * Priority order: updating, unread, inactive or dropped, new responses to get (finished or
 	 * not), then finished, then default. Each has a favorite variant.
 	 */
 	private Icon getIcon(boolean bInFavorite)
	{
		if (bUpdating)
			return bInFavorite ? iUpdatingIconF : iUpdatingIcon;
		if (getUnread())
			return bInFavorite ? iUnreadIconF : iUnreadIcon;
		if (!isActive() || nGetState >= (isLocalThread() ? GETSTATE_LOWPRIORITY : GETSTATE_DATOCHI))
			return bInFavorite ? iInactiveIconF : iInactiveIcon;
		boolean  bFinished = isFinished();
		if (nResGet > 0 && getNResToGet() > 0)
		{
			if (bFinished)
				return bInFavorite ? iFinishedNewResIconF : iFinishedNewResIcon;
			else
				return bInFavorite ? iNewResIconF : iNewResIcon;
		}
		else
		{
			if (bFinished)
				return bInFavorite ? iFinishedIconF : iFinishedIcon;
			else
				return bInFavorite ? iDefIconF : iDefIcon;
		}
	}
		
	/**
	 * Responses per second over the cached span. 100 fetched responses with tLast - tFirst = 50000
	 * ms give 2.0. Fewer than two responses, or a missing or reversed span, give 0.
	 */
	void calcSpeed()
	{
		if (nResGet < 2 || tFirst == 0 || tLast == 0 || tLast <= tFirst)
			fSpeed = 0.0f;
		else
			fSpeed = nResGet / (float) (tLast - tFirst) * 1000.0f;
	}
	
	/**
	 * A listed thread uses nRes over the time from its birthday to the later of the subject time
	 * and tLast, counted as at least 1000 ms. 120 responses over 60000 ms give 2.0. Other threads
	 * use the cached speed, which is computed lazily.
	 */
	float getSpeed()
	{
		if (nNum >= 0)
			return nRes / (float) Math.max(Math.max(vBoardItem.getSubjectTime(), tLast) - tBirthday, 1000L) * 1000.0f;
		if (fSpeed == 0.0f && nResGet >= 2)
			calcSpeed();
		return fSpeed;
	}
	
	int getLogSize()
	{
		return nLogSize;
	}

 	BufferedInputStream getLocalInputStream()
 	{
 		File  fSrc;
 		if ((fSrc = getLocalFile()) != null)
 			return V2CLocalFileHandler.getBufferedInputStream(fSrc);
 		return null;
 	}
 	
 	/**
 	 * Does nothing when the stop bit already has the requested value; otherwise it flips the bit
 	 * and notifies the board.
 	 */
 	void setStopped(boolean b)
	{
		if (b == isStopped())
			return;
		if (b)
			bLastState |= STATEMASK_STOP;
		else
			bLastState &= ~STATEMASK_STOP;
		vBoardItem.threadStatusChanged();
	}
	
	/**
	 * Sets the over bit once and notifies the board; later calls return early.
	 */
	void setOverResLimit(int nLimit)
	{
		if (isOverNThread())
			return;
		bLastState |= STATEMASK_OVER;
		vBoardItem.threadStatusChanged();
	}

	boolean isOverOrStopped()
	{
		return (bLastState & (STATEMASK_OVER | STATEMASK_STOP)) != 0;
	}
	
	boolean isStopped()
	{
		return (bLastState & STATEMASK_STOP) != 0;
	}
	
	boolean isOverNThread()
	{
		return (bLastState & STATEMASK_OVER) != 0;
	}
	
	boolean isFinished()
	{
		return getBBS().isFinished(this);
	}
	
	/**
	 * Only dropped and past-log states are reset to unknown; low priority stays.
	 */
	void clearGetState()
	{
		if (nGetState >= GETSTATE_DATOCHI)
			setGetState(GETSTATE_UNKNOWN);
	}

	/**
	 * Marking applies only to fetched threads in unknown state and sets low priority. Unmarking
	 * only undoes low priority. Returns whether the state changed.
	 */
	boolean setDatOchi(boolean b)
	{
		if (b)
		{
			if (nResGet > 0 && getState() == GETSTATE_UNKNOWN)
				return setGetState(GETSTATE_LOWPRIORITY);
		}
		else
		{
			if (isLowPriority())
				return setGetState(GETSTATE_UNKNOWN);
		}
		return false;
	}
	
	/**
	 * Saves low priority, dropped and past log as "L", "F" and "K"; any other state removes the
	 * key. Returns true when the value differs from the previous one.
	 */
	boolean setGetState(int nStateByView)
	{
		int  nGetStateOld = nGetState;
		nGetState = (byte) nStateByView;
		V2CProperty  property = getProperty();
		String  sState = null;
		if (nStateByView == GETSTATE_LOWPRIORITY)
			sState = "L";
		else if (nStateByView == GETSTATE_DATOCHI)
			sState = "F";
		else if (nStateByView == GETSTATE_KAKO)
			sState = "K";
		if (sState != null)
			property.put(sGetStateKey, sState);
		else
			property.remove(sGetStateKey);
		return nStateByView != nGetStateOld;
	}
	
	/**
	 * Resolves a 0 state lazily from the saved letter, with UNKNOWN for a missing or other value,
	 * and caches it in nGetState.
	 */
	int getState()
	{
		int  nState = nGetState;
		if (nState == 0)
		{
			String  sState = getProperty().get(sGetStateKey);
			char  c;
			if (sState != null && sState.length() == 1)
			{
				if ((c = sState.charAt(0)) == 'L')
					nState = GETSTATE_LOWPRIORITY;
				else if (c == 'F')
					nState = GETSTATE_DATOCHI;
				else if (c == 'K')
					nState = GETSTATE_KAKO;
			}
			if (nState == 0)
				nState = GETSTATE_UNKNOWN;
			nGetState = (byte) nState;
		}
		return nState;
	}
	
	boolean isKakoLog()
	{
		return getState() == GETSTATE_KAKO;
	}
	
	boolean isDatOchi()
	{
		return getState() == GETSTATE_DATOCHI;
	}
	
	boolean isLowPriority()
	{
		return getState() == GETSTATE_LOWPRIORITY;
	}
	
	/**
	 * True for low priority, dropped and past log, since these are the states at or above
	 * GETSTATE_LOWPRIORITY.
	 */
	boolean isLocalDatOchi()
	{
		return getState() >= GETSTATE_LOWPRIORITY;
	}
	
	boolean isStateUnknown()
	{
		return bStateUnknown;
	}
	
	void setOK()
	{
		if (bStateUnknown)
			bStateUnknown = false;
	}
	
	boolean isActiveScr()
	{
		return isActive() && nGetState < (isLocalThread() ? GETSTATE_LOWPRIORITY : GETSTATE_DATOCHI);
	}
	
	/**
	 * Active means listed on the board (nNum other than -1, including the temporary -2). A thread
	 * that is neither dropped nor past-log and was born after the board's last real check also
	 * counts.
	 */
	boolean isActive()
	{
		return (nNum != STATE_INACTIVE) 
			|| (nGetState < GETSTATE_DATOCHI && tBirthday > vBoardItem.getRealLastCheckTime(false /*2chthreadshtml*/));
	}
	
	boolean maybeActive()
	{
		return isActive() || tBirthday > vBoardItem.getRealLastCheckTime(false /*2chthreadshtml*/);
	}
	
	boolean mayBeNotDatOchi()
	{
		return getState() < GETSTATE_DATOCHI;
	}
	
	/**
	 * Returns the number of responses left to fetch for an active thread, or 0. With bModelSync,
	 * threads without a log also return 0.
	 */
	int getNResNotCached(boolean bModelSync)
	{
		if ((isActive()) && (!bModelSync || nResGet > 0))
		{
			int  nResToGet = getNResToGet();
			if (nResToGet > 0)
				return nResToGet;
		}
		return 0;
	}
	
	/**
	 * Example: nRes 100, offset 0 and nResGet 90 give 10 still to fetch.
	 */
	int getNResToGet()
	{
		return nRes + nResOffset - nResGet;
	}
	
	boolean newResToGetExists()
	{
		return isActive() && nResGet > 0 && nRes + nResOffset > nResGet;
	}
	
	boolean resToGetExists()
	{
		return getBBS().resToGetExists(this);
	}

	boolean isWritable()
	{
		return getBBS().isWritable(this);
	}
	
	V2CBBS getBBS()
	{
		return vBoardItem.getBBS();
	}
	
	URL getURL()
	{
		return getBBS().getThreadURL(this);
	}
		
	String createURLString()
	{
		URL  url = getURL();
		return url != null ? url.toString() : null;
	}
		
	public String getURLString()
	{
		return createURLString();
	}
	
	public String getFormalURLString()
	{
		return getBBS().getFormalThreadURLString(this);
	}
	
	String getMobileURLString(boolean bShowAll)
	{
		return getBBS().getMobileThreadURLString(this, bShowAll);
	}
	
	public URL getRealURL()
	{
		return getRealURL(0, 0, 0);
	}
		
	public URL getRealURL(int nStart)
	{
		return getRealURL(nStart, 0, 0);
	}
		
	public URL getRealURL(int nStart, int nEnd)
	{
		return getRealURL(nStart, 0, nEnd);
	}
		
	public URL getRealURL(int nStart, int nStartBy, int nEnd)
	{
		return getBBS().getRealThreadURL(this, nStart, nStartBy, nEnd);
	}
	
	String getAddressBarString()
	{
		return getBBS().getAddressBarString(this);
	}
	
	/**
	 * Adds one to the last number in the title and drops anything after it. "Talk Part 12 [x]"
	 * gives "Talk Part 13". A title without digits gives null.
	 */
	static String guessNextThreadTitle(String sTitle)
	{
		if (sTitle == null)
			return null;
		Matcher  m = Pattern.compile("(\\d+)[^\\d]*$").matcher(sTitle);
		if (!m.find())
			return null;
		int  nNumber = V2CMiscUtil.parseInt(m.group(1));
		return sTitle.substring(0, m.start(1)) + (nNumber + 1);
	}
	
	V2CThreadItem getNextThread()
	{
		String  sNextThreadTitle = guessNextThreadTitle(sTitle);
		if (sNextThreadTitle == null)
			return null;
		V2CBoardItem  vBoardItem = getBoardItem();
		return vBoardItem.getThreadOfTitle(sNextThreadTitle, true /*bSkipNG*/);
	}
	
	String getReferer()
	{
		return vBoardItem.getReferer();
	}
	
	public File getLocalFile()
	{
		return vBoardItem.getLocalFile(sDatName);
	}
	
 	/**
 	 * Collects titles and/or formal URLs one per line, skipping null entries, and copies them
 	 * without the final newline.
 	 */
 	static void copyTitleAndURL(V2CThreadItem [] tia, boolean bTitle, boolean bURL)
 	{
 		if (tia == null)
 			return;
 		StringBuffer  sb = new StringBuffer();
 		V2CThreadItem  threadItem;
 		for (int i = 0; i < tia.length; ++i)
 		{
 			if ((threadItem = tia[i]) == null)
 				continue;
 			if (bTitle)
 			{
  	 			sb.append(threadItem.getTitle());
  	 			sb.append('\n');
 			}
 			if (bURL)
 			{
  	 			sb.append(threadItem.getFormalURLString());
  	 			sb.append('\n');
 			}
 		}
 		if (sb.length() > 0)
 			V2CMain.copyString(sb.substring(0, sb.length() - 1));
 	}

 	/**
 	 * Only logs with non-zero length, so missing files are skipped, go into the newline-separated
 	 * list of paths.
 	 */
 	static void copyLocalDatPath(V2CThreadItem [] tia)
 	{
 		if (tia == null)
 			return;
 		StringBuffer  sb = new StringBuffer();
 		for (int i = 0; i < tia.length; ++i)
 		{
 			File  f = tia[i].getLocalFile();
 			if (f.length() != 0)
 	 			sb.append(f.getAbsolutePath()).append('\n');
 		}
 		int  nLen;
 		if ((nLen = sb.length()) > 0)
 			V2CMain.copyString(sb.substring(0, nLen - 1));
 	}

 	static void copyLocalDatFile(V2CThreadItem [] tia)
 	{
 		if (tia == null)
 			return;
 		if (!V2CApp.isWinType())
 		{
 			V2CSwingUtil.showErrorMessage("現在Windows以外ではログファイルをコピーすることはできません。");
 			return;
 		}
 		ArrayList  list = new ArrayList();
 		for (int i = 0; i < tia.length; ++i)
 		{
 			File  f = tia[i].getLocalFile();
 			if (f.length() != 0)
 				list.add(f);
 		}
 		if (list.size() > 0)
 			V2CMain.copyFile(list);
 	}

	/**
	 * New means a non-Twitter thread born after the board's second-to-last check, excluding the
	 * birthday ranges tested by isThread924.
	 */
	boolean isNewThread()
	{
		return !isTwitter() && tBirthday > vBoardItem.getSecondLastCheckTime() && !isThread924();
	}
	
	boolean isInCreation()
	{
		return false;
	}
	
	/**
	 * Runs the NG checks once: threads on the board's NG thread list get NG_THREAD, others go
	 * through the thread NG word set. Threads with a log count as checked and are always visible.
	 */
	boolean getThreadVisibility()
	{
		if (!isNGChecked())
		{
        	if (vBoardItem.getNGThreads().containsKey(getDatName()))
        		setNGThread();
        	else
        		vBoardItem.getThreadNGWordSet().check(this, 0);
		}
		return isNotNG();
	}
		
	/**
	 * The same check against given sets. The title keyword check runs first and its result is
	 * passed to the NG word check.
	 */
	boolean getThreadVisibility(HashMap hmNGThreads, V2CThreadNGWordSet vThreadNGWordSet, V2CThreadTitleKeywordSet vTitleKeywordSet)
	{
		if (!isNGChecked())
		{
        	if (hmNGThreads.containsKey(getDatName()))
        		setNGThread();
        	else
			{
				int  nHLMoves = vTitleKeywordSet.check(this);
        		vThreadNGWordSet.check(this, nHLMoves);
			}
		}
		return isNotNG();
	}
	
	boolean isNGChecked()
	{
		return nResGet > 0 || iNGState != NG_NOTCHECKED;
	}
	
	void clearNGState()
	{
		iNGState = NG_NOTCHECKED;
		if (vOptInfoHolder != null)
			vOptInfoHolder.vNGWordItem = null;
	}
	
	void setNGChecked()
	{
		iNGState = NG_OK;
		if (vOptInfoHolder != null)
			vOptInfoHolder.vNGWordItem = null;
	}
	
	void setNGThread()
	{
		iNGState = NG_THREAD;
	}
	
	void setNGWordItem(V2CKeywordItem item)
	{
		iNGState = NG_NGWORD;
		OptInfoHolder  oi;
		if ((oi = vOptInfoHolder) == null)
		{
			oi = new OptInfoHolder();
			vOptInfoHolder = oi;
		}
		oi.vNGWordItem = item;
	}
	
	boolean isNotNG()
	{
		return nResGet > 0 || iNGState == NG_OK;
	}
	
	/**
	 * For an NG word, returns the word item's label when it is a V2CNGWordItem, or a generic word;
	 * for a listed NG thread, returns the text stored in the board's NG thread map.
	 */
	private String getNGReasonString()
	{
		if (iNGState == NG_NGWORD)
		{
			String  sNGWordLabel = null;
			OptInfoHolder  oi;
			V2CKeywordItem  item = (oi = vOptInfoHolder) != null ? oi.vNGWordItem : null;
			if (item instanceof V2CNGWordItem)
				sNGWordLabel = ((V2CNGWordItem) item).getLabel();
			return sNGWordLabel != null ? sNGWordLabel : "NGワード";
		}
		else if (iNGState == NG_THREAD)
			return (String) vBoardItem.getNGThreads().get(getDatName());
		else
			return null;
	}
	
	String getNGDisplayString()
	{
		String  sNGReason = getNGReasonString();
		return sNGReason != null ? "非表示 [" + sNGReason + "]" : "非表示";
	}
	
	/**
	 * A null thread matches every scope. 'T' needs the same item, 'I' the same board and 'B' the
	 * same BBS; other letters match all.
	 */
	boolean containedInLevel(char cLevel, V2CThreadItem vThreadItem)
	{
		if (vThreadItem == null)
			return true;
		if (cLevel == LEVELCHAR_THREAD)
			return vThreadItem == this;
		else if (cLevel == LEVELCHAR_BOARD)
			return vBoardItem == vThreadItem.getBoardItem();
		else if (cLevel == LEVELCHAR_BBS)
			return getBBS() == vThreadItem.getBBS();
		else
			return true;
	}
	
	// view pos
	void setViewPos(int nStart, int nPixel)
	{
		// Saved as "start,pixel". Position 0 with offset 0 removes the key, and a negative start
		// is ignored.
		if (nStart < 0)
			return;
		V2CProperty  property = getProperty();
		if (nStart <= 0 && nPixel == 0)
			property.remove("ThreadView.ViewPosition:");
		else
			property.put("ThreadView.ViewPosition:", nStart + "," + nPixel);
	}
	
	/**
	 * Returns null when nothing is saved or the value has no comma. Parts that are not numbers
	 * become -1 for the start and 0 for the pixel offset.
	 */
	int [] getViewPos()
	{
		String  s = getProperty().get("ThreadView.ViewPosition:");
		if (s == null || s.length() == 0)
			return null;
		int  nIndex;
		if ((nIndex = s.indexOf(",")) < 0)
			return null;
		return new int [] {
			V2CMiscUtil.parseInt(s, 0, nIndex, -1 /*ifNotANumber*/),
			V2CMiscUtil.parseInt(s, nIndex + 1, s.length(), 0 /*ifNotANumber*/),
		};
	}

	V2CResLabel getAutoPostResLabel()
	{
		String  sLabel = getProperty().get("ThreadView.AutoPostLabel");
		return sLabel != null ? V2CResLabel.get(sLabel) : null;
	}
	
	V2CProperty getPropertyIfExists()
	{
		return refProperty != null ? (V2CProperty) refProperty.get() : null;
	}
	
	/**
	 * Returns the cached property while the SoftReference still holds it; otherwise it builds a
	 * new one from the file. It is only cached when there is a file, so a thread whose dat name
	 * has no '.' gets a new uncached property on each call.
	 */
	public V2CProperty getProperty() // implements V2CPropertyOwner
	{
		V2CProperty  property;
		if (refProperty != null)
		{
			if ((property = (V2CProperty) refProperty.get()) != null)
				return property;
			refProperty = null;
		}
		File  f = getPropertyFile();
		property = new V2CProperty(f, this, vBoardItem);
		if (f != null)
			refProperty = new SoftReference(property);
		return property;
	}
	
	/**
	 * The property file sits next to the log, as the key plus ".txt". "1234567890.dat" gives
	 * "1234567890.txt".
	 */
	File getPropertyFile()
	{
		int  nIndex;
		return sDatName != null && (nIndex = sDatName.indexOf('.')) >= 0 ? vBoardItem.getLocalFile(sDatName.substring(0, nIndex) + ".txt") : null;
	}

	public String getLevelString(boolean bVerbose)
	{
		if (isTwitter())
			return bVerbose ? "TL [ " + sTitle + " ]" : "TimeLine";
		else
			return bVerbose ? "スレ [ " + sTitle + " ]" : "スレッド";
	}

	public String getPropertyClassString()
	{
		return "Thread";
	}
	
	/**
	 * Shows the count to fetch in full-width brackets for active threads. Otherwise it shows the
	 * unread count, nResGet minus the unread position, in full-width parentheses: 120 fetched with
	 * position 100 gives 20. Returns null if there is neither.
	 */
	String getResNumToGetForLabel()
	{
		int  nResToGet = getNResToGet();
		if (nResToGet > 0 && isActive())
			return "［" + String.valueOf(nResToGet) + "］";
		int  nUnreadThreshold;
		if ((nUnreadThreshold = getNewThreshold()) >= 0)
		{
			int  nResUnread = getNResGet() - nUnreadThreshold;
			if (nResUnread > 0)
				return "（" + String.valueOf(nResUnread) + "）";
		}
		return null;
	}
	
	public String toString()
	{
		return sTitle;
	}
}
