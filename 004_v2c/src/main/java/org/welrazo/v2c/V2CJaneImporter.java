/*
 * Imports thread logs, an image cache and open tabs from another program's data directory into
 * this application. importFromJane shows an options dialog and, if any import is chosen, queues an
 * instance on the Swing event thread. run asks for the directory and runs the chosen imports in a
 * fixed order: logs, then link cache, then tabs. The log import reads a board list into
 * CategoryHolder maps and parses a favorites XML file. It then copies dat files and index metadata
 * on a worker thread behind a progress panel, registers the results, builds a favorites panel and
 * copies a few config files. The cache import reads each cache file's key=value header to decide
 * which images to copy, and the tab import reopens boards and threads listed in a session file.
 */
package org.welrazo.v2c;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements Runnable so that importFromJane can hand an instance to invokeLater; the four flags
 * are fixed at construction.
 */
public class V2CJaneImporter implements Runnable {

	boolean bImportLog;
	boolean bImportLinkCache;
	boolean bRestoreTab;
	/**
	 * Read only after the log copy finishes; when true, the boards that received at least one
	 * thread are added to the user-defined board tree.
	 */
	boolean bAddBoard;

	/**
	 * Accepts only strings of 9 or 10 characters that are all ASCII digits: "1234567890" passes,
	 * while "12345678" (too short) and "12345678a" fail; used for dat names and for second-based
	 * timestamps in index files.
	 */
	static boolean checkTimeString(String sDat) {
		final int len = sDat.length();
		if (len < 9 || len > 10) {
			return false;
		}
		for (int i = len - 1; i >= 0; i--) {
			final char c = sDat.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	static void importFromJane() {
		V2CJaneFromJaneSP dialog = new V2CJaneFromJaneSP();
		// Cancelling the dialog, or choosing only the add-board option without any of the three
		// imports, does nothing.
		if (!dialog.showDialog()) {
			return;
		}

		boolean bImportLog = dialog.importLog();
		boolean bImportLinkCache = dialog.importImage();
		boolean bRestoreTab = dialog.restoreTab();

		if (bImportLog || bImportLinkCache || bRestoreTab) {
			// Deferring run places the file chooser it opens on the event dispatch thread.
			SwingUtilities.invokeLater(
					new V2CJaneImporter(
							bImportLog,
							bImportLinkCache,
							bRestoreTab,
							dialog.addBoard())
					);
		}
	}

	public V2CJaneImporter(
			boolean bImportLog,
			boolean bImportLinkCache,
			boolean bRestoreTab,
			boolean bAddBoard) {
		this.bImportLog = bImportLog;
		this.bImportLinkCache = bImportLinkCache;
		this.bRestoreTab = bRestoreTab;
		this.bAddBoard = bAddBoard;
	}

	public void run() {
		JFileChooser fc = V2CSwingUtil.createFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Any result other than approval, such as cancel or error, ends the import before anything
		// is read.
		if (fc.showOpenDialog(V2CMain.v2cMain) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File fJaneDir = fc.getSelectedFile();

		if (fJaneDir == null) {
			return;
		}

		// The selected imports run one after another on this thread, and each reads from the same
		// chosen directory.
		if (bImportLog) {
			importLog(fJaneDir);
		}
		if (bImportLinkCache) {
			importLinkCache(fJaneDir);
		}
		if (bRestoreTab) {
			restoreTab(fJaneDir);
		}
	}

	/**
	 * Each session line that contains a tab is treated as a thread link made of the text before
	 * the first tab; any other line is looked up as a board. Lines that fail to parse or match are
	 * skipped, and a missing or empty file does nothing.
	 */
	void restoreTab(File fJaneDir) {
		final File fSession = new File(fJaneDir, "session.dat");
		final String[] saSession = V2CLocalFileHandler.readLines(fSession, "MS932");
		if (saSession == null || saSession.length == 0) {
			return;
		}
		for (int i = 0; i < saSession.length; i++) {
			final String sLine = saSession[i];
			final int index = sLine.indexOf('\t');
			if (index >= 0) {
				final V2CParseLinkResult plr = new V2CParseLinkResult(sLine.substring(0, index));
				if (plr.parse(false)) {
					V2CAbstractThreadPanel.openParseLinkResult(plr);
				}
			} else {
				final V2CBoardItem boardItem = V2CBoardItem.getBoardItem(sLine);
				if (boardItem != null) {
					V2CBoardList.openBoard(boardItem, false, true, true);
				}
			}
		}
	}

	void importLinkCache(final File fJaneDir) {
		final File fViewCacheDir = getViewCacheDir(fJaneDir);
		if (!fViewCacheDir.exists()) {
			V2CSwingUtil.showInformationMessage("\"VwCache\"が存在しません。");
			return;
		}
		final File[] faVCHs = fViewCacheDir.listFiles();
		final int vchsSize = faVCHs.length;
		// With more than 10 entries, copying runs on a worker behind a progress panel; with 10 or
		// fewer, it runs here without a panel.
		if (vchsSize > 10) {
			final V2CProgressPanel vpp = new V2CProgressPanel(
					"画像キャッシュインポート中…",
					vchsSize, "Janeからのインポート");
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						copyVWCFiles(faVCHs, vpp);
					} finally {
						// hidePanel sits in finally so the panel closes even if copying throws.
						vpp.hidePanel();
					}
				}
			});
			t.start();
			// When showPanel returns false, the worker is interrupted and joined, so this method
			// returns only after copying has stopped.
			if (!vpp.showPanel()) {
				t.interrupt();
				try {
					t.join();
				} catch (InterruptedException ie) {}
			}
		} else {
			copyVWCFiles(faVCHs, null);
		}
	}

	/**
	 * The interrupt flag is checked once per file, so a cancel takes effect between files. File
	 * layout: two little-endian bytes give the header length nbh, two more bytes follow, then nbh
	 * bytes of header text, then the body. For example, bytes 0x2C 0x01 give nbh = 300, the file
	 * must be longer than 304 bytes, and the body is copied from offset 304.
	 */
	void copyVWCFiles(File[] faVCHs, V2CProgressPanel vpp) {
		Thread t = Thread.currentThread();
		// The header buffer is reused across files and grows to the largest header seen; hPath is
		// cleared before each file's header is parsed.
		byte[] baHeader = new byte[1024];
		HashMap hPath = new HashMap();
		for (int i = 0; i < faVCHs.length; i++) {
			if (t.isInterrupted()) {
				return;
			}
			if (vpp != null) {
				vpp.setValue(i + 1);
			}
			final File f = faVCHs[i];
			if (!f.isFile() || !f.canRead()) {
				continue;
			}
			String sName = f.getName();
			// Only files whose names are exactly 26 characters long and end in ".vch" are read.
			if (sName.length() != 26 || !sName.endsWith(".vch")) {
				continue;
			}
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(f));

				int nr = bis.read(baHeader, 0, 4);
				if (nr != 4) {
					System.out.println("nr!=4: skipping...");
					continue;
				}
				// 先頭2バイトがヘッダ長(リトルエンディアン)
				final int nbh = (baHeader[0] & 0xFF) | ((baHeader[1] & 0xFF) << 8);
				// Files no longer than header plus the 4 leading bytes have no body and are
				// skipped.
				if ((int)f.length() <= nbh + 4) {
					continue;
				}
				if (nbh > baHeader.length) {
					baHeader = new byte[nbh];
				}
				// A short read skips the file rather than retrying; each continue inside the try
				// still runs the finally that closes the stream.
				nr = bis.read(baHeader, 0, nbh);
				if (nr != nbh) {
					System.out.println("nr!=nbh: skipping...");
					continue;
				}
				hPath.clear();
				if (!createKeywordMap(baHeader, nbh, hPath)) {
					continue;
				}
				String sCT = (String)hPath.get("ContentType");
				// Only entries with an image content type and a URL are copied.
				if (sCT == null || !sCT.startsWith("image/")) {
					continue;
				}
				String sURL = (String)hPath.get("URL");
				if (sURL == null) {
					continue;
				}
				// The unescaped URL is used both to build the URL object and for the history
				// lookup; a malformed result skips the file.
				sURL = V2CMiscUtil.replaceURLEscapes(sURL);
				URL url = null;
				try {
					url = new URL(sURL);
				} catch (MalformedURLException hoe) {
					continue;
				}
				final String sError = (String)hPath.get("ERROR");
				if (sError != null) {
					// An ERROR value greater than zero marks a failed download, which is skipped.
					if (V2CMiscUtil.parseInt(sError) > 0) {
						continue;
					}
				}
				String sLastModified = (String)hPath.get("LastModified");
				// A missing LastModified is passed as -1.
				final long timeLastModFromServer =
					(sLastModified == null ? -1L : V2CCookie.parseHttpDate(sLastModified));
				// A link already in history is reused; otherwise one is created from the URL.
				V2CLink link = V2CLink.getFromHistory(sURL);
				if (link == null) {
					link = V2CLink.getLinkOrCreate(url, false);
				}
				link.copyVCHFile(f, nbh + 4, sCT, timeLastModFromServer);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				V2CLocalFileHandler.closeInputStream(bis);
			}
		}
	}

	/**
	 * Decodes the bytes as ISO-8859-1 so each byte maps to exactly one character. Each line is
	 * split at its first '=', so "URL=a=b" stores key "URL" with value "a=b". Lines with no '=' or
	 * with '=' in first position are ignored, and a repeated key overwrites the earlier value.
	 * Returns false only on an IOException.
	 */
	private static boolean createKeywordMap(byte[] ba, int length, HashMap hPath) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(ba, 0, length), "ISO-8859-1"));
			for (int nr = 0; ; nr++) {
				String sLine = br.readLine();
				if (sLine == null) {
					break;
				}
				final int index = sLine.indexOf('=');
				if (index > 0) {
					hPath.put(sLine.substring(0, index), sLine.substring(index + 1));
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
		return true;
	}

	/**
	 * Looks for a LogBasePath line inside the [PATH] section and returns that directory. It falls
	 * back to the chosen directory when the ini file is missing, the key is absent before the next
	 * section header, the value is empty or not a directory, or reading fails.
	 */
	private File getLogDir(File fJaneDir) {
		final File fIni = new File(fJaneDir, "Jane2ch.ini");
		if (!fIni.isFile()) {
			return fJaneDir;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(fIni), "MS932"));
			boolean bPathSec = false;
			while (true) {
				final String sLine = br.readLine();
				if (sLine == null) {
					return fJaneDir;
				}
				if (bPathSec) {
					if (sLine.startsWith("LogBasePath=")) {
						// 12 is the length of "LogBasePath=", so only the value remains.
						final String sLogBasePath = sLine.substring(12);
						if (sLogBasePath.length() == 0) {
							return fJaneDir;
						}
						final File ret = new File(sLogBasePath);
						return (ret.isDirectory() ? ret : fJaneDir);
					} else if (sLine.startsWith("[")) {
						return fJaneDir;
					}
				} else if (sLine.equals("[PATH]")) {
					bPathSec = true;
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return fJaneDir;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Same scan as getLogDir, but for CachePath in the [Cache] section, with the VwCache
	 * subdirectory as the fallback.
	 */
	private File getViewCacheDir(File fJaneDir) {
		final File fDefault = new File(fJaneDir, "VwCache");
		final File fIni = new File(fJaneDir, "ImageView.ini");
		if (!fIni.isFile()) {
			return fDefault;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(fIni), "MS932"));
			boolean bCacheSec = false;
			while (true) {
				final String sLine = br.readLine();
				if (sLine == null) {
					return fDefault;
				}
				if (bCacheSec) {
					if (sLine.startsWith("CachePath=")) {
						// 10 is the length of "CachePath=".
						final String sCachePath = sLine.substring(10);
						if (sCachePath.length() == 0) {
							return fDefault;
						}
						final File ret = new File(sCachePath);
						return (ret.isDirectory() ? ret : fDefault);
					} else if (sLine.startsWith("[")) {
						return fDefault;
					}
				} else if (sLine.equals("[Cache]")) {
					bCacheSec = true;
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return fDefault;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Holds one category's boards, keyed by display name, so that copyFiles can look up a board
	 * directory by its name and get the board URL.
	 */
	static class CategoryHolder {
		final HashMap hmBoard = new HashMap();
		final String sName;

		CategoryHolder(String sName) {
			this.sName = sName;
		}

		void add(String[] sa) {
			final String sBoardName = V2CMiscUtil.replaceAll(
						V2CMiscUtil.replaceAll(
						V2CMiscUtil.replaceAll(
						V2CMiscUtil.replaceAll(
						V2CMiscUtil.trimSP(
						sa[3]), "/", "$Slash"), "<", "LT"), ">", "GT"), "\"", "Quote");
			final String sURL = "http://"+sa[1]+'/'+sa[2]+'/';
			hmBoard.put(sBoardName, sURL);
		}

		String get(String sBoardName) {
			return (String)hmBoard.get(sBoardName);
		}
	}

	/**
	 * jane2ch.brdは1行目を読み飛ばし、先頭列が空でない行をカテゴリ名、
	 * タブ区切りで4列(空,ホスト,板名,表示名)の行をそのカテゴリの板として読む。
	 */
	void importLog(File fJaneDir) {
		// The board list and the Logs tree come from the log directory, while favorites and the
		// extra config files are read from the chosen directory itself.
		final File fLogDir = getLogDir(fJaneDir);
		final File fBRD = new File(fLogDir, "jane2ch.brd");
		if (!fBRD.exists()) {
			V2CSwingUtil.showErrorMessage("\"jane2ch.brd\"が存在しません。");
			return;
		}
		String[] sa = V2CLocalFileHandler.readLines(fBRD, "MS932");
		if (sa == null || sa.length == 0) {
			V2CSwingUtil.showErrorMessage("\"jane2ch.brd\"の読み込みに失敗しました。");
			return;
		}
		final HashMap hmCat = new HashMap();
		CategoryHolder ch = null;
		for (int i = 1; i < sa.length; i++) {
			final String sLine = sa[i];
			if (sLine.length() == 0) {
				continue;
			}
			// Board rows with a column count other than 4 are ignored, and a repeated category
			// name replaces the earlier holder in hmCat.
			final String[] sa1 = V2CMiscUtil.split(sLine, '\t', false);
			final String sName = sa1[0];
			if (sName.length() > 0) {
				ch = new CategoryHolder(sName);
				hmCat.put(sName, ch);
			} else if (sa1.length == 4) {
				if (ch == null) {
					V2CSwingUtil.showErrorMessage("\"jane2ch.brd\"の解析に失敗しました。");
					return;
				}
				ch.add(sa1);
			}
		}

		// Favorites are parsed before copying, so a missing or unparseable favorites file stops
		// the import before any dat is copied.
		final Document document = readFavorite(fJaneDir);
		if (document == null) {
			return;
		}

		final File fLogsDir = new File(fLogDir, "Logs");
		final File f2ChDir = new File(fLogsDir, "2ch");
		if (!f2ChDir.isDirectory()) {
			V2CSwingUtil.showErrorMessage("\"Logs\\2ch\"はフォルダではありません。");
			return;
		}
		final File[] faCats = f2ChDir.listFiles();
		if (faCats == null || faCats.length == 0) {
			V2CSwingUtil.showErrorMessage("カテゴリが存在しません。");
			return;
		}
		// The worker fills these lists; they are read below, after the progress panel has closed.
		final ArrayList aBoards = new ArrayList();
		final ArrayList aThreads = new ArrayList();
		final V2CProgressPanel vpp = new V2CProgressPanel(
					"dat・お気に入りインポート中…",
					faCats.length, "Janeからのインポート");
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					copyFiles(hmCat, faCats, aBoards, aThreads, vpp);
				} finally {
					vpp.hidePanel();
				}
			}
		});
		t.start();
		// After a cancel, whatever was already copied is still registered below.
		if (!vpp.showPanel()) {
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException ie) {}
		}
		// Each copied thread registers its local status first; then each board that received a
		// thread is notified of the change.
		final int tsize = aThreads.size();
		for (int i = 0; i < tsize; i++) {
			V2CThreadItem ti = (V2CThreadItem)aThreads.get(i);
			ti.registerLocalThreadStatus();
		}
		final int bsize = aBoards.size();
		for (int i = 0; i < bsize; i++) {
			V2CBoardItem bi = (V2CBoardItem)aBoards.get(i);
			bi.threadStatusChanged();
		}
		if (bAddBoard) {
			V2CBBS.getUserDefinedBoardTree().addJaneBoard(
					(V2CBoardItem[])aBoards.toArray(new V2CBoardItem[bsize]));
		}
		// The boolean result of createFavorite is not used here.
		createFavorite(document);

		// Each of these files is copied into the user config location only if no file of that name
		// exists there yet.
		copyFileIfNotExists(fJaneDir, "AAList.txt");
		copyFileIfNotExists(fJaneDir, "ImageViewURLReplace.dat");
		copyFileIfNotExists(fJaneDir, "NGFiles.txt");
		copyFileIfNotExists(fJaneDir, "BEIDList.txt");
		copyFileIfNotExists(fJaneDir, "Proxy.txt");
	}

	/**
	 * Walks category directories, then board directories, then .dat files. A category name must be
	 * a key of hmCat and a board name a key of its holder, or the entry is logged and skipped. A
	 * board URL not yet known is created as a user-defined board and added as hidden. The
	 * interrupt flag is checked per board and per file.
	 */
	private void copyFiles(HashMap hmCat, File[] faCats,
			ArrayList aBoards, ArrayList aThreads,
			V2CProgressPanel vpp) {
		final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		Thread t = Thread.currentThread();
		for (int i = 0; i < faCats.length; i++) {
			File fCat = faCats[i];
			if (!fCat.isDirectory()) {
				continue;
			}
			String sCatName = fCat.getName();
			CategoryHolder ch = (CategoryHolder)hmCat.get(sCatName);
			if (ch == null) {
				System.out.println("Couldn't find Categry: "+sCatName);
				continue;
			}
			File[] faBoards = fCat.listFiles();
			if (faBoards == null || faBoards.length == 0) {
				continue;
			}

			for (int j = 0; j < faBoards.length; j++) {
				if (t.isInterrupted()) {
					return;
				}
				File fBoard = faBoards[j];
				if (!fBoard.isDirectory()) {
					continue;
				}
				String sBoardName = fBoard.getName();

				String sURL = ch.get(sBoardName);
				if (sURL == null) {
					System.out.println("Couldn't find Board Name: "+sBoardName);
					continue;
				}
				sURL = V2CJBBSShitarabaBBS.normalizeURL(sURL);
				V2CBoardItem bi = V2CBoardItem.getBoardItem(sURL);
				if (bi == null) {
					bi = V2CBoardItem.createUserDefinedBoard(sBoardName, sURL);
					if (bi == null) {
						System.out.println("Couldn't find Board: "+sURL);
						continue;
					} else {
						V2CBBS.addHiddenBoard(bi);
					}
				}

				// Decides whether short dat names are zero-padded below.
				boolean bAtChs = V2CBoardItem.isAtChs(bi.getURLString());

				V2CBBS bbs = bi.getBBS();
				boolean bThreadAdded = false;

				// The progress message shows the board being read.
				vpp.setMessage(sBoardName);

				File[] faLogs = fBoard.listFiles();

				if (faLogs != null) {
					for (int k = 0; k < faLogs.length; k++) {
						if (t.isInterrupted()) {
							return;
						}
						File fLog = faLogs[k];
						if (!fLog.isFile() || !fLog.canRead()) {
							continue;
						}
						String sLogName = fLog.getName();
						if (!sLogName.endsWith(".dat")) {
							continue;
						}
						String sDatName = sLogName.substring(0, sLogName.length() - 4);
						String sDat = sDatName;
						if (sDat.length() < 9) {
							if (bAtChs) {
								// Pads to exactly 9 characters: for "12345" the padded string
								// "0000000012345" is cut at index 4, giving "000012345". Only sDat
								// changes; sDatName keeps the on-disk name used for the idx and
								// abn files.
								sDat = ("00000000"+sDat).substring(sDat.length() - 1);
							}
						}
						if (!checkTimeString(sDat)) {
							continue;
						}

						File fIdx = new File(fBoard, sDatName+".idx");
						String[] idx = null;
						if (fIdx.isFile() && fIdx.canRead()) {
							idx = V2CLocalFileHandler.readLines(fIdx, "MS932");
						}
						String sIndex = null;
						// The first index line is passed to copyDatFile; the remaining lines are
						// applied only after the copy succeeds.
						if (idx != null && idx.length > 0) {
							sIndex = idx[0];
						}

						V2CThreadItem ti = V2CThreadItem.copyDatFile(
								fLog, sDatName, sDat, sIndex,
								bi, aThreads, false);
						// A null result skips the metadata; any copied thread marks the board for
						// the board list.
						if (ti != null) {
							bThreadAdded = true;
						} else {
							continue;
						}

						// Requiring 13 lines keeps every access up to idx[12] in range.
						if (idx != null && idx.length >= 13) {
							final int nResGet = ti.getNResGet();
							V2CProperty prop = ti.getProperty();

							// 2番目。Last-Modified
							String sLM = idx[1];
							if (sLM.length() > 0) {
								Date date = null;
								try {
									date = sdf.parse(sLM);
								} catch (ParseException pe) {
									System.out.println(sDatName+": "+sLM);
								}
								if (date != null) {
									prop.putLong("Thread.TLastModified:", date.getTime());
								}
							}

							// 4番目。最後に表示したレス番
							String sViewedNumber = idx[3];
							if (sViewedNumber.length() > 0) {
								// The stored number is 1-based and is kept only when the 0-based
								// value is positive: "15" is stored as "14,0", while "1" is not
								// stored.
								final int pos = V2CMiscUtil.parseInt(sViewedNumber) - 1;
								if (pos > 0) {
									prop.put("ThreadView.ViewPosition:", ""+pos+","+ 0);
								}
							}

							// 6番目。板のURL
							String sBoardURL = idx[5];
							if (sBoardURL.length() > 0) {
								// A trailing slash is added before normalizing; if the result is
								// not a valid URL, the thread keeps its current board URL.
								if (sBoardURL.charAt(sBoardURL.length() - 1) != '/') {
									sBoardURL = sBoardURL + '/';
								}
								String sUploaderBoardURL =
								V2CJBBSShitarabaBBS.normalizeURL(sBoardURL);
								boolean bUBBValid = true;
								try {
									new URL(sUploaderBoardURL);
								} catch(MalformedURLException e) {
									bUBBValid = false;
								}
								if (bUBBValid) {
									ti.setBoardURL(sUploaderBoardURL);
								}
							}

							// 9番目。名前
							String sAName = idx[8];
							if (sAName.length() > 0) {
								prop.put("WritePanel.Name", sAName);
							}

							// 10番目。メール
							String sAMail = idx[9];
							if (sAMail.length() > 0) {
								prop.put("WritePanel.Mail", sAMail);
							}

							//11番目。最終書き込み日時
							String aLastWrote = idx[10];
							if (checkTimeString(aLastWrote)) {
								// Seconds are converted to milliseconds: "1200000000" becomes
								// 1200000000000.
								final long lastWriteTime = V2CMiscUtil.parseLong(aLastWrote) * 1000L;
								ti.setTLastWrite(lastWriteTime);
							}

							//12番目。最終取得日時
							String aFinalRead = idx[11];
							if (checkTimeString(aFinalRead)) {
								final long finalReadTime = V2CMiscUtil.parseLong(aFinalRead) * 1000L;
								ti.setTLastGet(finalReadTime);
							}

							//13番目。しおり位置
							//  1 ～ 、または 0 で未設定
							String aBookMark = idx[12];
							if (aBookMark.length() > 0) {
								// Converted to 0-based and kept only when it falls within the
								// fetched responses: "5" with 3 fetched responses gives 4, which
								// is rejected, and "0" gives -1, which is rejected as unset.
								int bookMarkPos = V2CMiscUtil.parseInt(aBookMark) - 1;
								if (bookMarkPos >= 0 && bookMarkPos < nResGet) {
									prop.putInt("ThreadView.BookMark:", bookMarkPos);
								}
							}
							
							// The abn file is read only inside the 13-line block, so a thread with
							// a shorter index file gets no hidden-response data.
							File fAbn = new File(fBoard, sDatName+".abn");
							byte[] abnBytes = null;
							if (fAbn.isFile() && fAbn.canRead()) {
								abnBytes = V2CLocalFileHandler.restoreBytesFromFile(fAbn);
							}
							if (abnBytes != null && abnBytes.length > 0) {
								V2CBBSThreadRes.saveHideResNums(abnBytes, prop);
							}
						}
					}
				}

				if (bThreadAdded) {
					aBoards.add(bi);

					File fSubjectTxt = new File(fBoard, "subject.txt");
					if (fSubjectTxt.isFile() && fSubjectTxt.canRead()) {
						File fBoardSubject = bi.getLocalSubjectFile();
						// For one BBS type, the subject file is decoded as MS932 and rewritten as
						// EUC-JP; for all others, it is copied byte for byte.
						if (bbs != V2CBBS.getJBBSShitarabaBBS()) {
							V2CLocalFileHandler.copyFile(fSubjectTxt, fBoardSubject, false);
						} else {
							String sSubj = V2CLocalFileHandler.restoreFromFile(fSubjectTxt, "MS932");
							if (sSubj != null) {
								V2CLocalFileHandler.saveToFile(fBoardSubject, sSubj, "EUC-JP");
							}
						}
					}
				}
			}
			// Progress advances only for categories that reach the board loop; skipped categories
			// leave the bar where it is.
			vpp.setValue(i + 1);
		}
	}

	/**
	 * Returns null when the file is unreadable or empty, when parsing fails, or when the root
	 * element is not "favorite". The MS932 text is escaped and then encoded as UTF-8 before
	 * parsing.
	 */
	Document readFavorite(File fJaneDir) {
		final File fFavDat = new File(fJaneDir, "favorites.dat");
		if (!fFavDat.isFile() || !fFavDat.canRead()) {
			return null;
		}
		String sRd = V2CLocalFileHandler.restoreFromFile(fFavDat, "MS932");
		if (sRd == null || sRd.length() == 0) {
			return null;
		}
		// 引用符で囲まれた属性値の中の<と>をエスケープする
		StringBuffer sb = new StringBuffer(sRd);
		boolean bQuote = false;
		// The scan runs from the end because each replacement lengthens the buffer only at and
		// after index i, so the characters still to be visited keep their positions. Quote state
		// flips at each '"', so a="x<y" becomes a="x&lt;y".
		int i = sb.length() - 1;
		while (i >= 0) {
			final char c = sb.charAt(i);
			if (bQuote) {
				if (c == '"') {
					bQuote = false;
				} else if (c == '<') {
					sb.replace(i, i + 1, "&lt;");
				} else if (c == '>') {
					sb.replace(i, i + 1, "&gt;");
				}
			} else {
				if (c == '"') {
					bQuote = true;
				}
			}
			i--;
		}
		// The buffer is longer only if some replacement happened.
		if (sb.length() > sRd.length()) {
			sRd = sb.toString();
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 外部エンティティ・外部DTDを読み込まない
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException pce) {}
		Document ret = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(sRd.getBytes("UTF-8"));
			ret = db.parse(is);
		} catch(Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		Element rootElement = ret.getDocumentElement();
		if (rootElement.getTagName().equals("favorite")) {
			return ret;
		}
		return null;
	}

	/**
	 * Creates a new favorites panel, selects its root as the insertion point and fills it from the
	 * XML tree; returns false if the panel cannot be created.
	 */
	boolean createFavorite(Document document) {
		final Element rootElement = document.getDocumentElement();
		final V2CFavoritePanel fp =
			V2CFavoritePanel.createNewFavoritePanel("Jane");
		if (fp == null) {
			return false;
		}
		fp.selectRoot();
		return createFolder(rootElement, fp, null);
	}

	/**
	 * Insertion depends on the panel's current selection. A new folder is selected before
	 * recursing into it, and afterwards the selection returns to the parent or the root, so that
	 * later siblings land in the right place. If createNewFolder returns null, the children go
	 * into whatever is currently selected. A child's false result stops the whole walk.
	 */
	boolean createFolder(Element rootElement,
			final V2CFavoritePanel fp, V2CFavoriteFolder parentFolder) {
		final NodeList nl = rootElement.getChildNodes();
		final int len = nl.getLength();
		for (int i = 0; i < len; i++) {
			final Node n = nl.item(i);
			if (n instanceof Element) {
				final Element e = (Element)n;
				final String tagName = e.getTagName();
				if (tagName.equals("folder")) {
					String name = e.getAttribute("name");
					if (name == null || name.length() == 0) {
						name = "folder";
					}
					final V2CFavoriteFolder fo = fp.createNewFolder(name);
					if (fo != null) {
						fp.selectItem(fo);
					}
					if (!createFolder(e, fp, fo)) {
						return false;
					}
					if (parentFolder != null) {
						fp.selectItem(parentFolder);
					} else {
						fp.selectRoot();
					}
				} else if (tagName.equals("item")) {
					final String host = e.getAttribute("host");
					final String bbsName = e.getAttribute("bbs");
					if (host != null && host.length() > 0 &&
						bbsName != null && bbsName.length() > 0) {
						final StringBuffer boardURLSB = new StringBuffer();
						boardURLSB.append("http://")
						          .append(host)
						          .append('/')
						          .append(bbsName)
						          .append('/');
						// The board URL is built from the host and bbs attributes the same way as
						// in CategoryHolder and normalized the same way, so it can match boards
						// registered during the copy.
						String boardURLString = V2CJBBSShitarabaBBS.normalizeURL(boardURLSB.toString());
						final V2CBoardItem boardItem = V2CBoardItem.getBoardItem(boardURLString);
						if (boardItem != null) {
							final V2CBBS bbs = boardItem.getBBS();
							final String key = e.getAttribute("datname");
							if (key != null && key.length() > 0) {
								final StringBuffer sb = new StringBuffer();
								// The dat extension of the board's BBS is appended to the datname
								// key to form the thread lookup name.
								sb.append(key).append(bbs.getDatExt());
								final V2CThreadItem threadItem = boardItem.getThreadItem(sb.toString());
								// A thread is added only if it has at least one fetched response,
								// so favorites whose dat was not copied are dropped.
								if (threadItem != null && threadItem.getNResGet() > 0) {
									fp.insertItem(threadItem);
								}
							} else {
								fp.insertItem(boardItem);
							}
						}
					}
				} else {
					System.out.println("unknown node: "+tagName);
				}
			}
		}
		return true;
	}

	/**
	 * An existing user config file is never replaced, and a missing or unreadable source file is
	 * ignored.
	 */
	void copyFileIfNotExists(File fJaneDir, String sName) {
		File fEx = new File(fJaneDir, sName);
		if (!fEx.isFile() || !fEx.canRead()) {
			return;
		}
		File fWriteTarget = V2CLocalFileHandler.getUserConfigFile(sName);
		if (fWriteTarget.exists()) {
			return;
		}
		V2CLocalFileHandler.copyFile(fEx, fWriteTarget, false);
	}
}
