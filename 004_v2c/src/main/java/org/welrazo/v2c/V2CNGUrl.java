/*
 * Holds the NG URL rules, each made of an enabled flag, a compiled regular expression and an
 * optional comment. The list is loaded from xurl.txt on the first getEntries call and then kept in
 * memory. setEntries replaces the list, raises the change count and writes the file. getEntry
 * returns the first active entry whose pattern is found in a URL. isNG packs that result with the
 * change count into a short that isValid later checks against the current count.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
NGURL情報 V2CNGUrl
*/

public class V2CNGUrl {
	
	private V2CNGUrl(boolean bActive, Pattern pURL, String sComment) {
		this.bActive = bActive;
		this.pURL = pURL;
		this.sComment = sComment;
	}

	/**
	 * The copy shares the compiled Pattern, which is immutable.
	 */
	private V2CNGUrl(V2CNGUrl org) {
		this.bActive = org.bActive;
		this.pURL = org.pURL;
		this.sComment = org.sComment;
	}

	boolean matches(String sURL) {
		var m = this.pURL.matcher(sURL);
		// find, not matches, so a pattern hits any part of the URL; "ads" matches "a/ads/b".
		return m.find();
	}
	
// NG URL
	
	static ArrayList duplicateEntries() {
		var alOrig = V2CNGUrl.getEntries();
		var als = new ArrayList();
		var iEnd = alOrig.size();
		if (iEnd > 0) {
			for (var i = 0; i < iEnd; i++) {
				var org = (V2CNGUrl)alOrig.get(i);
				// Each entry is copied, so setActive or setPatternString on the returned list
				// leaves the live entries unchanged until setEntries installs it.
				als.add(new V2CNGUrl(org));
			}
		}
		return als;
	}
	
	static void setEntries(ArrayList als) {
		// The given list becomes the live list itself and is saved at once.
		V2CNGUrl.alNGURL = als; 
		// isValid compares the low 15 bits with the full count, so old values fail after this;
		// they can match only while the count stays at or below 0x7FFF.
		++V2CNGUrl.nChangeCount;
		V2CNGUrl.saveEntries();
	}

	static ArrayList alNGURL; // NGURLのリスト
	
	static ArrayList getEntries() {
		var als = V2CNGUrl.alNGURL;
		if (als != null) {
			return als; // すでに読み込み済み
		}
		// The empty list is installed before reading. A missing file or a read error still leaves
		// a loaded list, and the file is not read again.
		V2CNGUrl.alNGURL = als = new ArrayList();
		BufferedReader br = V2CLocalFileHandler.getUserSaveFileReader(V2CNGUrl.sSaveFileName);
		if (br != null) {
			try {
				for (String s; (s = br.readLine()) != null;) {
					var ppv = new V2CPackedPropValue(s, 'C');
					var bActive = ppv.getBoolean('A');
					var sURL = ppv.getString('W');
					if (sURL == null || sURL.length() == 0) {
						// Lines without a pattern are skipped.
						continue;
					}
					// 正規表現でない場合には例外が発生するので、例外が発生
					// したものは、無視（何も表示しない）。
					Pattern pURL = null;
					try {
						pURL = Pattern.compile(sURL);
					} catch (Exception ex) {
						// nop
					}
					if (pURL == null) {
						continue;
					}
					var sComment = ppv.getString('C');
					als.add(new V2CNGUrl(bActive, pURL, sComment));
				}
			} catch (IOException ex) {
				// An I/O error stops reading, but entries read so far are kept.
				System.out.println(ex.getMessage());
			} finally {
				V2CLocalFileHandler.closeReader(br);
			}
		}
		return als;
	}
	
	static boolean add(String sURL, String sComment, ArrayList als) {
		Pattern pURL = null;
		try {
			pURL = Pattern.compile(sURL);
		} catch (Exception ex) {
			return false;
		}
		// New entries start active; an invalid pattern adds nothing and returns false.
		als.add(new V2CNGUrl(true, pURL, sComment));
		return true;
	}

	private static final String sSaveFileName = "xurl.txt";
	
	static void saveEntries() {
		var als = V2CNGUrl.getEntries();
		var iEnd = als.size();
		// With no entries, the file is deleted rather than written empty.
		if (iEnd == 0) {
			File sf = V2CLocalFileHandler.getUserConfigFile(V2CNGUrl.sSaveFileName);
			if (sf.exists()) {
				sf.delete(); // エントリがないので保存ファイルを削除
			}
			return;
		}
		var sf = new V2CSaveFile(V2CNGUrl.sSaveFileName);
		BufferedWriter bw = sf.getWriter();
		if (bw == null) {
			return;
		}
		try {
			for (var i = 0; i < iEnd; i++) {
				var ng = (V2CNGUrl)als.get(i);
				var ppv = new V2CPackedPropValue('C');
				// Inactive entries carry no 'A' key.
				if (ng.isActive()) ppv.setBoolean('A', true);
				ppv.setString('W', ng.getPatternString());
				// getComment turns a null comment into "NGURL", so after reloading, such an
				// entry's raw comment is "NGURL".
				ppv.setString('C', ng.getComment());
				bw.write(ppv.getSaveString());
				bw.newLine();
			}
			// setOK is reached only when every line was written without an IOException.
			sf.setOK();
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		} finally {
			V2CLocalFileHandler.closeWriter(bw);
		}
		sf.replaceTmpFile();
	}
	
// NG URLの内容設定・取得

	Pattern pURL; // NGURL用パターン
	String sComment;
	boolean bActive;

	void setActive(boolean bActive) {
		this.bActive = bActive;
	}

	boolean isActive() {
		return this.bActive;
	}

	boolean setPatternString(String sPattern) {
		Pattern pURL = null;
		try {
			pURL = Pattern.compile(sPattern);
		} catch (Exception ex) {
			return false;
		}
		this.pURL = pURL;
		return true;
	}

	String getPatternString() {
		return this.pURL.pattern();
	}

	void setComment(String sComment) {
		// Null or empty comments are ignored, so a comment cannot be cleared here.
		if (sComment != null && sComment.length() > 0) {
			this.sComment = sComment;
		}
	}

	String getRawComment() {
		return this.sComment;
	}

	String getComment() {
		return this.sComment != null ? this.sComment : "NGURL";
	}

	Color cBG; // NG用背景色
	
// NGURL制御用
	
	static int nChangeCount = 1; // NGURLの変更回数
	
	static boolean isValid(short shTest) {
		return (shTest & 0x7FFF) == V2CNGUrl.nChangeCount;		
	}
	
	// 下位ビットに変更回数、0x8000 にNGフラグを持つ値を返す
	static short isNG(String sURL) {
		// With a count of 5, a matching URL gives 0x8005 (negative as a short), and no match gives
		// 0x0005.
		var sh = (int)V2CNGUrl.nChangeCount;
		var ngURL = V2CNGUrl.getEntry(sURL);
		if (ngURL != null) {
			sh |= 0x8000;
		}
		return (short)sh;
	}

	static V2CNGUrl getEntry(String sURL) {
		// A null URL never matches.
		if (sURL == null) return null;
		var als = V2CNGUrl.getEntries();
		var iEnd = als.size();
		for (var i = 0; i < iEnd; i++) {
			var ng = (V2CNGUrl)als.get(i);
			if (ng.isActive() && ng.matches(sURL)) {
				return ng;
			}
		}
		return null;
	}
	
}
