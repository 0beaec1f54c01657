/*
 * Converts the numbered image cache (files such as img00042 in the folders image and image1 to
 * image9) into files named by their SHA-1 hash, and rewrites link.txt into linkhist.txt so each
 * history line points at the hash. convert checks its preconditions, asks the user to confirm,
 * shows a status panel and runs calcSHA1, which reports failure by returning a message and success
 * by returning null. calcSHA1 works in phases over one list indexed by image number. Each entry
 * moves from null to Boolean.TRUE (referenced in the history), then to the matching File, then to
 * a SHA1Holder once hashed. Files are then renamed into imgnew, the folder is renamed to image,
 * and the history is rewritten.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * V2Cの連番ファイル名の画像キャッシュを、SHA-1値ベースのファイル名へ変換するクラス
 *
 */
public class V2CImageCacheConverter {

	/**
	 * Only the new file is located by this name; the old history file comes in as convert's
	 * argument, and sOldFileName is used in messages and for its temp copy.
	 */
	static final String sOldFileName = "link.txt";
	static final String sNewFileName = "linkhist.txt";

	/**
	 * The extension codes index slImageExt and are also appended, as a decimal, after the hash in
	 * each rewritten history line.
	 */
	static final int IMAGE_NOCACHE = 0;
	static final int IMAGEEXT_NONE = 1;
	static final int IMAGEEXT_GIF = 2;
	static final int IMAGEEXT_JPEG = 3;
	static final int IMAGEEXT_PNG = 4;
	static final int IMAGEEXT_TIFF = 5;
	static final int IMAGEEXT_BMP = 6;

	/**
	 * Codes 0 and 1 map to null, so such files get the bare hash as their name.
	 */
	static final String[] slImageExt = {
		null, null, ".gif", ".jpg", ".png", ".tiff", ".bmp"
	};

	/**
	 * Needs at least four bytes in imgHeader. It compares as many leading bytes as each signature
	 * has: three for GIF, two for JPEG and BMP, and all four for PNG and both TIFF byte orders.
	 */
	private static int checkFileExt(byte[] imgHeader) {
		// Masking each byte with 0xFF stops sign extension, so the PNG header 0x89 'P' 'N' 'G'
		// packs to 0x89504E47 rather than a value with its high bits smeared.
		int value = (((imgHeader[0] & 0xFF) << 24) | ((imgHeader[1] & 0xFF) << 16) |
									((imgHeader[2] & 0xFF) << 8) | (imgHeader[3] & 0xFF));

		if ((value & 0xFFFFFF00) == (('G' << 24) | ('I' << 16) | ('F' << 8))) {
			return IMAGEEXT_GIF;
		}
		// The mask keeps only the top two bytes, so any JPEG marker that follows 0xFF 0xD8 is
		// accepted.
		if ((value & 0xFFFF0000) == ((((int)0xFF) << 24) | (0xD8 << 16))) {
			//先頭に 0xFF が 2つ続くことは有り得ないと信じる。
			return IMAGEEXT_JPEG;
		}
		if (value == ((((int)0x89) << 24) | ('P' << 16) | ('N' << 8) | 'G')) {
			return IMAGEEXT_PNG;
		}
		if (value == ((((int)'I') << 24) | ('I' << 16) | (42 << 8) | 0x00) ||
				value == ((((int)'M') << 24) | ('M' << 16) | (0x00 << 8) | 42)) {
			return IMAGEEXT_TIFF;
		}
		if ((value & 0xFFFF0000) == (('B' << 24) | 'M' << 16)) {
			return IMAGEEXT_BMP;
		}
		return IMAGEEXT_NONE;
	} //checkFileExt

	/**
	 * Returns true when there is nothing to convert, or when conversion succeeded and the old
	 * history file is gone; every other path shows a dialog and returns false.
	 */
	static boolean convert(final File oldLinkFile) {
		File baseDir = V2CLocalFileHandler.getV2CDir();

		// Without an image folder there is no cache to convert, so startup continues.
		if (!(new File(baseDir, "image").isDirectory())) {
			return true;
		}

		final File newLinkFile = new File(baseDir, sNewFileName);

		// Refuses to run when linkhist.txt already exists, because the rewrite would overwrite it.
		if (newLinkFile.exists()) {
			showMessage("V2C保存用フォルダに古い形式のリンク履歴ファイル " + sOldFileName +
									" と\n新しい形式のリンク履歴ファイル " + sNewFileName + " の両方が存在します。\n" +
									"もし一旦変換に成功している場合には " + sOldFileName + " を削除してから\nV2Cを起動してください。", true);

			return false;
		}

		final V2CSHA1Value sha1Value = V2CSHA1Value.createInstance();

		if (sha1Value == null) {
			showMessage("SHA-1が使用できません。", true);

			return false;
		}

		Font safeFont = V2CInitialUIUtil.getSafeFont();
		V2CImgCacheConvSP sp = new V2CImgCacheConvSP(safeFont);

		// The user declined the confirmation dialog.
		if (!sp.showDialog()) {
			return false;
		}

		final V2CImgCacheConvStatusPanel statusPanel = new V2CImgCacheConvStatusPanel(safeFont);

		// The panel is shown on the event thread, while calcSHA1 runs on the calling thread and
		// feeds it progress.
		EventQueue.invokeLater(new Runnable() { //ここでEDT

			public void run() {
				statusPanel.showStartupPanel();
			}
		});

		String msg = null;

		try {
			msg = calcSHA1(sha1Value, baseDir, oldLinkFile, newLinkFile, statusPanel);
		} catch (Exception e) {
			msg = e.getMessage();

			if ((msg == null) || (msg.length() == 0)) {
				msg = "原因不明のエラー";
			}
			msg += " により\n変換が中断されました。";
		} finally {
			// The panel is hidden on both the success and the exception path.
			statusPanel.hideStartupPanel();
		}

		if (msg != null) {
			showMessage(msg, true);

			return false;
		}

		// calcSHA1 renames or deletes link.txt on success. It also returns null for an empty
		// link.txt without touching it, in which case this branch asks the user to delete the
		// file.
		if (oldLinkFile.exists()) {
			showMessage(oldLinkFile +
									"\nを削除できませんでした。\nこのファイルを削除してからV2Cを起動してください。", false);

			return false;
		}

		return true;
	} //convert

	static String calcSHA1(V2CSHA1Value sha1Value, File dir, File oldLinkFile,
			File newLinkFile, V2CImgCacheConvStatusPanel statusPanel) {

		//link.txt読み込み
		statusPanel.setStatus("リンク履歴を読み込み中…");

		// TRUE marks an image number that the history references but for which no file has been
		// matched yet.
		final Boolean BOOL_TRUE = Boolean.TRUE;

		// The index is the image number. Entries hold null, Boolean.TRUE, a File or a SHA1Holder,
		// depending on the phase.
		ArrayList imageNumberList = new ArrayList();
		BufferedReader oldLogReader = null;
		int logImageCount = 0;

		try {
			oldLogReader = new BufferedReader(new InputStreamReader(new FileInputStream(oldLinkFile), "UTF-8"));

			String logLine = oldLogReader.readLine();

			if (logLine == null) {
				return null;
			}

			// The header line must end with ",IMAGECACHE"; any other header aborts before any file
			// is touched.
			if (!logLine.endsWith(",IMAGECACHE")) {
				return "link.txt フォーマットエラー";
			}

			while ((logLine = oldLogReader.readLine()) != null) {
				// A last column of -1 means the link has no cached image.
				if (logLine.endsWith(",-1")) {
					continue;
				}

				int commaIdx = logLine.lastIndexOf(',');

				if (commaIdx <= 0) { //念の為。有り得ないが。
					continue;
				}

				int imageNumber = -1;

				try {
					imageNumber = Integer.parseInt(logLine.substring(commaIdx + 1));
				} catch (NumberFormatException e) {} //どうせ never happen

				if (imageNumber < 0) { //どうせ never happen
					continue;
				}

				int imageNumberListSize = imageNumberList.size();

				// Pads with nulls so that set() can reach the index. For example, a size of 3 and
				// image number 5 adds indexes 3, 4 and 5.
				if (imageNumberListSize <= imageNumber) {
					for (int i = imageNumberListSize; i <= imageNumber; i ++) {
						imageNumberList.add(null); //初期化
					}
				}

				// An image number that appears on several lines is counted once.
				if (imageNumberList.get(imageNumber) == null) {
					logImageCount ++;
					imageNumberList.set(imageNumber, BOOL_TRUE);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();

			return "link.txt 読み込みエラー";

		} finally {
			if (oldLogReader != null) {
				try {
					oldLogReader.close();
				} catch (IOException e) {}
			}
		}

		// Fixed here, so any cache file numbered at or above this size was never referenced.
		final int imageNumberListSize = imageNumberList.size();

		statusPanel.addMessage("リンク履歴読み込み完了\n　履歴中の画像キャッシュ総数： " + logImageCount + "\n");

		int fileCount = 0;

		statusPanel.setMaximum(logImageCount);

		//画像キャッシュのリスト作成
		File[] imgCacheDir = new File[10];
		Matcher[] imgCacheMatcher = new Matcher[10];

		for (int i = 0; i < imgCacheDir.length; i ++) {
			String sDir = "image";
			String sImg = "img";

			if (i > 0) {
				String sNum = String.valueOf(i);

				sDir = sDir + sNum;
				sImg = sImg + sNum;
			}

			File dirFile = new File(dir, sDir);

			if (dirFile.isDirectory()) {
				imgCacheDir[i] = dirFile;
				// Each matcher is created with empty input and later reused through reset().
				imgCacheMatcher[i] = Pattern.compile(sImg + "\\d{5}").matcher("");
			}
		} //for

		statusPanel.setStatus("画像キャッシュのリストを作成中…");

		ArrayList removeFileList = new ArrayList();
		int realCount = 0;
		int imgCacheDirLength = imgCacheDir.length;

		for (int i = 0; i < imgCacheDirLength; i ++) {
			File currentImageDir = imgCacheDir[i];

			if (currentImageDir == null) {
				continue;
			}

			Matcher currentMatcher = imgCacheMatcher[i];
			File[] fileArray = currentImageDir.listFiles();

			if (fileArray == null) {
				continue;
			}

			for (int j = 0; j < fileArray.length; j ++) {
				File pFile = fileArray[j];

				// Non-files are reported but neither counted nor deleted.
				if (!pFile.isFile()) {
					statusPanel.addMessage(pFile + " はファイルではありません。\n");

					continue;
				}

				// fileCount includes files with bad names, so the "missing" count below covers
				// every file that was not matched to a referenced number.
				statusPanel.setValue(fileCount ++);

				String pFileName = pFile.getName();

				currentMatcher.reset(pFileName);
				// Names outside the folder's pattern are queued for deletion; .DS_Store is deleted
				// at once and not reported.
				if (!currentMatcher.matches()) {
					if (pFileName.equals(".DS_Store")) {
						pFile.delete(); //とりあえず
					} else {
						statusPanel.addMessage("ファイル名不正： " + pFile + "\n");
						removeFileList.add(pFile);
					}

					continue;
				}

				final long fileLength = pFile.length();

				// checkFileExt reads four header bytes, so shorter files are deleted immediately.
				if (fileLength < 4L) {
					pFile.delete();

					continue;
				}

				int imageNumber = -1;

				try {
					// Cuts off "img" and keeps the folder digit. img312345 in image3 gives 312345,
					// while img00042 in image gives 42.
					imageNumber = Integer.parseInt(pFileName.substring(3));
				} catch (NumberFormatException e) {} //どうせ never happen

				if (imageNumber < 0) { //どうせ never happen
					continue;
				}

				if (imageNumber >= imageNumberListSize) {
					removeFileList.add(pFile);

					continue;
				}

				// A referenced number now points at its file; a file whose number is unreferenced
				// is queued for removal.
				if (imageNumberList.get(imageNumber) != null) {
					imageNumberList.set(imageNumber, pFile);
					realCount ++;
				} else {
					//もう要らない
					removeFileList.add(pFile);
				}
			} //for j
		} //for i

		String msg = "\n画像キャッシュのリスト作成完了\n";

		if (realCount < fileCount) {
			msg += "　画像キャッシュファイルのうち " + (fileCount - realCount) + " 個が行方不明\n";
		}
		statusPanel.addMessage(msg + "\n");

		//SHA-1作成
		statusPanel.setMaximum(realCount);

		int calcCount = 0;

		statusPanel.setStatus("画像キャッシュファイルのSHA-1値を計算中…");

		// One 256 KiB buffer is reused for every file.
		byte[] buf = new byte[256 * 1024];
		HashMap sha1Map = new HashMap();

		// Only File entries are hashed. Numbers that are referenced but have no file stay TRUE.
		for (int i = 0; i < imageNumberListSize; i ++) {
			Object calcTarget = imageNumberList.get(i);

			if (!(calcTarget instanceof File)) {
				continue;
			}

			statusPanel.setValue(calcCount ++);

			File imgFile = (File)calcTarget;
			int imgExt = IMAGEEXT_NONE; //handle as none
			boolean firstRead = true;
			FileInputStream fReader = null;
			boolean sha1Succeess = false;

			try {
				fReader = new FileInputStream(imgFile);
				sha1Value.reset();

				int bufReadPos = 0;
				int totalRead = 0;
				int byteRead = 0;

				// bufReadPos grows until four bytes are in, so the header always lands in
				// buf[0..3]. For example, reads of 2 and then 3 bytes give totalRead 2 and
				// bufReadPos 2, then totalRead 5, and the header is checked with bufReadPos reset
				// to 0. Later reads overwrite from 0 and only feed the hash.
				while((byteRead = fReader.read(buf, bufReadPos, buf.length - bufReadPos)) >= 0) {
					if (byteRead > 0) {
						sha1Value.update(buf, bufReadPos, byteRead);
						totalRead += byteRead;

						if (totalRead < 4) {
							bufReadPos = totalRead;
							continue;
						}

						//拡張子判別
						bufReadPos = 0;

						if (firstRead) {
							imgExt = checkFileExt(buf);
							firstRead = false;
						}
					} //if.
				} //while

				sha1Succeess = true;

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fReader != null) {
					try {
						fReader.close();
					} catch (IOException e) {}
				}
			}

			// On a read error the file is queued for removal and the entry goes back to TRUE, so
			// its history line is written with an empty last column.
			if (!sha1Succeess) {
				removeFileList.add(imgFile);
				imageNumberList.set(i, BOOL_TRUE);
				statusPanel.addMessage(imgFile + " のSHA-1値計算に失敗\n");

				continue;
			}

			sha1Value.digest();

			// After digest(), sha1Value itself is the lookup key for content already seen.
			SHA1Holder sha1Holder = (SHA1Holder)sha1Map.get(sha1Value);

			// Identical content keeps only the first file. This number points at that file's
			// holder, so both history lines get the same hash.
			if (sha1Holder != null) { //SHA-1値重複
				//ファイルを無視
				removeFileList.add(imgFile);
				imageNumberList.set(i, sha1Holder);

				continue;
			}

			//新規SHA-1値
			V2CSHA1Value newSHA1Value = new V2CSHA1Value(sha1Value);
			// The same holder goes into sha1Map for the rename phase and into imageNumberList for
			// the history rewrite.
			SHA1Holder newSHA1Holder = new SHA1Holder(i, imgFile, newSHA1Value, imgExt);

			sha1Map.put(sha1Value, newSHA1Holder);
			imageNumberList.set(i, newSHA1Holder);

		} //for

		statusPanel.addMessage("\n画像キャッシュファイルのSHA-1値計算完了\n");

		int fixCount = 0;

		statusPanel.setValue(fixCount);
		statusPanel.setMaximum(sha1Map.size());

		//ファイル名変更
		statusPanel.setStatus("画像キャッシュファイルの名前を変更中…");

		// New names are staged in imgnew; a plain file of that name is deleted so the folder can
		// be created.
		File imgNewDir = new File(dir, "imgnew");

		if (imgNewDir.isFile()) {
			imgNewDir.delete();
		}

		if (!imgNewDir.isDirectory() && !imgNewDir.mkdir()) {
			return imgNewDir + " フォルダ\n\nが作成できませんでした。\n\n";
		}

		// Each file goes into the subfolder named by the first character of its hash string. A PNG
		// whose hash starts with 3 becomes imgnew/3/<hash>.png.
		String[] hashDirStr = {
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"
		};

		for (int i = 0; i < hashDirStr.length; i ++) {
			(new File(imgNewDir, hashDirStr[i])).mkdirs();
		}

		Iterator imgIt = sha1Map.values().iterator();

		while (imgIt.hasNext()) {
			SHA1Holder sHolder = (SHA1Holder)imgIt.next();
			final String shaString = sHolder.vSHA1Value.toString();
			final String imgExt = slImageExt[sHolder.iImageExt];
			String newFileName = shaString;

			if (imgExt != null) {
				newFileName += imgExt;
			}

			File newFile = new File(new File(imgNewDir, shaString.substring(0, 1)), newFileName);

			// A failed rename is only logged; the count still advances.
			if (!sHolder.fOriginalFile.renameTo(newFile)) {
				statusPanel.addMessage(sHolder.fOriginalFile + " の名前変更に失敗\n");
			}

			fixCount ++;
			statusPanel.setValue(fixCount);
		} //for

		statusPanel.addMessage("\n画像キャッシュファイルの名前変更完了\n");

		//不要なファイルを削除
		statusPanel.setStatus("不要なファイルを削除中…");

		final int removeFileListSize = removeFileList.size();

		fixCount = 0;
		statusPanel.setValue(fixCount);
		statusPanel.setMaximum(removeFileListSize);

		// Deletes queued files (bad names, unreferenced numbers, duplicates, unreadable files)
		// without checking the result.
		for (int i = 0; i < removeFileListSize; i ++) {
			File removeFile = (File)removeFileList.get(i);

			removeFile.delete();
			fixCount ++;
			statusPanel.setValue(fixCount);
		}

		removeFileList.clear();

		statusPanel.addMessage("\n不要なファイルの削除完了\n");

		//古いimageフォルダがあれば削除
		for (int i = 0; i < imgCacheDir.length; i ++) {
			File pDir = imgCacheDir[i];

			if (pDir == null) { continue; }

			// Folder deletion succeeds only when the folder is empty. A non-empty image folder is
			// renamed to obsimage so that imgnew can take the name image below.
			if (!pDir.delete()) {
				if (i == 0) {
					final File obsImgDir = new File(dir, "obsimage");

					pDir.renameTo(obsImgDir);
				}
			}
		}

		if (!imgNewDir.renameTo(new File(dir, "image"))) {
			statusPanel.addMessage("imgnew -> image の変更に失敗\n");
		}

		//link.txt -> linkhist.txt 変更
		statusPanel.setStatus("リンク履歴を変換中…");
		// A maximum of zero leaves this phase without a progress range.
		statusPanel.setMaximum(0);

		BufferedReader oldLogReader_2 = null;
		BufferedWriter newLogWriter_2 = null;
		String logLine_2;

		try {
			oldLogReader_2 = new BufferedReader(new InputStreamReader(new FileInputStream(oldLinkFile), "UTF-8"));
			newLogWriter_2 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newLinkFile), "UTF-8"));

			logLine_2 = oldLogReader_2.readLine();

			// The header line is copied unchanged.
			newLogWriter_2.write(logLine_2);
			newLogWriter_2.newLine();

			while ((logLine_2 = oldLogReader_2.readLine()) != null) {
				int commaIdx_2 = logLine_2.lastIndexOf(',');

				// Lines without a comma are dropped from the new history.
				if (commaIdx_2 < 0) {
					continue;
				}

				String lastColStr = logLine_2.substring(commaIdx_2 + 1);
				// Starts from the line up to and including its last comma. A -1 line, or any line
				// without a holder, therefore ends in a bare comma.
				String newLogLine = logLine_2.substring(0, commaIdx_2 + 1);

				if (!lastColStr.equals("-1")) {
					int goalImageNumber = -1;

					try {
						goalImageNumber = Integer.parseInt(lastColStr);
					} catch (NumberFormatException e) {}

					if ((goalImageNumber >= 0) && (goalImageNumber < imageNumberListSize)) {
						Object pRecord = imageNumberList.get(goalImageNumber);

						if (pRecord instanceof SHA1Holder) {
							SHA1Holder pHolder = (SHA1Holder)pRecord;

							// The last column becomes the hash followed by the extension code. For
							// example, "...,123" for a PNG becomes "...,<hash>4".
							newLogLine = newLogLine + pHolder.vSHA1Value.toString() +
													 String.valueOf(pHolder.iImageExt);
						}
					}
				} //if

				newLogWriter_2.write(newLogLine);
				newLogWriter_2.newLine();
			} //while

		} catch (IOException e1) {
			e1.printStackTrace();

			return "リンク履歴更新エラー";
		} finally {
			// The writer is closed first so that linkhist.txt is flushed.
			if (newLogWriter_2 != null) {
				try {
					newLogWriter_2.close();
				} catch (IOException e1) {}
			}

			if (oldLogReader_2 != null) {
				try {
					oldLogReader_2.close();
				} catch (IOException e1) {}
			}
		}

		//テンポラリに link.txt 移動試行
		final File tmpLinkFile = V2CLocalFileHandler.getTempFile(sOldFileName);

		if (tmpLinkFile.exists()) {
			tmpLinkFile.delete();
		}

		if (!oldLinkFile.renameTo(tmpLinkFile)) {
			statusPanel.addMessage(sOldFileName + " -> tmp/" +
					sOldFileName + " の変更に失敗\n");

			oldLinkFile.delete();
		} //if.

		return null;
	} //calcSHA1

	/**
	 * Newlines become <br> in an HTML pane; errorFlag chooses the title and the dialog's message
	 * type.
	 */
	static void showMessage(String msg, boolean errorFlag) {
		V2CHTMLPane vHTMLPane = new V2CHTMLPane("<html><body>" + msg.replaceAll("\n", "<br>") +
										 "</body></html>");
		vHTMLPane.setAntiAliasing(true);
		JOptionPane.showMessageDialog((Component)null, vHTMLPane, (errorFlag) ? "エラー" : "警告",
																	(errorFlag) ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE, (Icon)null);
	} //showMessage

	/**
	 * One record per distinct hash: the image number it came from, its source file, a V2CSHA1Value
	 * of its own, and the extension code.
	 */
	private static class SHA1Holder {
		final int iImageNumber;
		final File fOriginalFile;
		final V2CSHA1Value vSHA1Value;
		final int iImageExt;

		SHA1Holder(int imgNum, File oriFile, V2CSHA1Value sha1Value, int ext) {
			iImageNumber = imgNum;
			fOriginalFile = oriFile;
			vSHA1Value = sha1Value;
			iImageExt = ext;
		}
	} //SHA1Holder
} //V2CImageCacheConverter
