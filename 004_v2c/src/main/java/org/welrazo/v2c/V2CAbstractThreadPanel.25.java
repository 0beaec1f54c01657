package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

/**
 * This is the base for thread display panels. It holds the selection, popup position and marker
 * state. When bTwitter or bNewThread is set, the thread-specific actions return without doing
 * anything.
 */
public abstract class V2CAbstractThreadPanel
	extends JPanel
	implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener,
			   V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

	// 新規作成パネルかどうかを示すフラグ。
	final boolean bNewThread;

	// Twitterのパネルかどうかを示すフラグ。
	final boolean bTwitter;

	// 対象スレのインデックス情報。
	V2CThreadItem vtiThreadItem;

	// スレのコンテント。
	V2CThreadRes vtrThreadRes;

	/**
	 *  表示更新中かどうかを示すフラグ。
	 */
	volatile boolean bUpdating;

	/**
	 *  ポップアップメニューを表示時のスレ中の座標。
	 *  null の場合は非表示中。
	 */
	Point pPopupMenu;

	/**
	 *  スレ内のマーカーの管理。
	 */
	V2CTextMarker vTextMarker;

	/**
	 *  表示中のレスのインデックス一覧。
	 */
	volatile int[] nlDisplayIndex;

	/**
	 *  nlDisplayIndex の内容数。
	 */
	int nDisplayIndex;

	/**
	 *  選択開始位置。
	 */
	ClickPosition cpSelStart;

	/**
	 *  選択終了位置。
	 */
	ClickPosition cpSelEnd;

	/**
	 *  選択テキストのキャッシュ。
	 */
	String sSelText;

	/**
	 *  現在ポップアップメニューを表示しているメッセージの
 	 *  スレ内の位置。
	 */
	ClickPosition cpPopupPosition;

	/**
	 *  スレをHTMLとしてセーブするメニュー項目の処理。
	 *  単にテキストをラップするだけでなく、スレ内リンクURLや
	 *  <img> 展開部分を適切な形式に変換する。
	 */
	void convertToHTML() {

		// Twitter and new-thread panels have no thread file to save.
		if (bTwitter) {
			return;
		}
		if (bNewThread) {
			return;
		}
		File fDir = null;
		String sTemp = V2CMain.getUserProperty().get("HTMLSaveDir");
		if (sTemp != null) {
			fDir = new File(sTemp);
		}
		// The default directory is used when no save directory is stored or the stored one no
		// longer exists.
		if (fDir == null || !fDir.exists()) {
			fDir = V2CLocalFileHandler.getV2CDir();
		}
		
		JFileChooser jfc = V2CSwingUtil.createFileChooser(fDir);
		String sFileName = vtiThreadItem.getDatName();
		// Without a dat name nothing can be proposed, so no dialog is shown.
		if (sFileName == null || sFileName.length() == 0) {
			return;
		}
		int iIndex = sFileName.lastIndexOf('.');
		// The dot is kept and only the extension is replaced. For example, "1234567890.dat"
		// becomes "1234567890.htm" on Windows and "1234567890.html" elsewhere.
		if (iIndex >= 0) {
			sFileName = sFileName.substring(0, iIndex+1);
		}
		sFileName += V2CApp.isWinType() ? "htm" : "html";
		jfc.setSelectedFile(new File(fDir, sFileName));
		
		if (jfc.showSaveDialog(V2CMain.v2cMain) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File fSaved = jfc.getSelectedFile();
		fDir = fSaved.getParentFile();
		if (fDir != null) {
			// The chosen directory is stored before the overwrite prompt, so it is remembered even
			// if the user cancels there.
			V2CMain.getUserProperty().put("HTMLSaveDir", fDir.getPath());
		}
		if (fSaved.exists()) {
			if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString(V2CJStr.getFileExistsMessage(fSaved)),
											  "Warning", JOptionPane.OK_CANCEL_OPTION,
											  JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}
		}
		// MS932 matches the Shift_JIS meta tag in the header and the charset passed to
		// generateReference.
		BufferedWriter bw = V2CLocalFileHandler.getBufferedWriter(fSaved, false, "MS932");
		if (bw == null) {
			return;
		}
		try {
			// ヘッダー。
			bw.write("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">\n");
			bw.write("<title>"); bw.write(encodeToHTML(vtiThreadItem.getTitle(), false)); bw.write("</title>\n");
			bw.write("</head>\n<body bgcolor=#efefef text=black link=blue alink=red vlink=#660099>\n<font size=+1 color=red>");
			bw.write(encodeToHTML(vtiThreadItem.getTitle(), false)); bw.write("</font><br>\n<a href=\"");
			String sURL = vtiThreadItem.getFormalURLString();
			bw.write(encodeToHTMLAttribute(sURL)); bw.write("\">"); bw.write(encodeToHTML(sURL, false)); bw.write("</a>\n<dl>\n");
			
			// ヘッダー処理終わり。 本文処理。
			for (int i=0; i<nDisplayIndex; ++i) {
				int iIndex2 = nlDisplayIndex[i];
				String sResNumber = String.valueOf(iIndex2+1);
				V2CResItem viItem = vtrThreadRes.getResItem(iIndex2);
				// Missing res and res that fail isNotNG() are left out of the file.
				if (viItem == null || !viItem.isNotNG()) {
					continue;
				}
				bw.write("<dt><a name=\"R"); bw.write(sResNumber); bw.write("\">");
				bw.write(sResNumber); bw.write("</a> 名前：");
				sTemp = viItem.getMail();
				boolean bMailTo = (sTemp != null && sTemp.length() > 0);
				if (bMailTo) {
					bw.write("<a href=\"mailto:");
					bw.write(encodeToHTMLAttribute(sTemp));
					bw.write("\">");
				}
				else {
					bw.write("<font color=green>");
				}
				bw.write("<b>");
				V2CName n = viItem.getName();
				if (n != null) {
					writeHTMLString(n, bw);
				}
				bw.write("</b>");
				if (bMailTo) {
					bw.write("</a>");
				}
				else {
					bw.write("</font>");
				}
				bw.write(' ');
				bw.write("：");
				sTemp = viItem.getTimeString();
				if (sTemp != null) {
					bw.write(encodeToHTML(sTemp, false));
				}
				sTemp = viItem.getID();
				if (sTemp != null && sTemp.length() > 0) {
					bw.write(' ');
					String sTemp2 = viItem.getIDLabel();
					// IDLabel may start with two spaces. One space was already written just above,
					// so one is dropped: "  ID:" becomes " ID:".
					if (sTemp2 != null && sTemp2.length() >= 2 && sTemp2.charAt(0) == ' ' && sTemp2.charAt(1) == ' ') {
						sTemp2 = sTemp2.substring(1);
					}
					bw.write(encodeToHTML(sTemp2, false));
					bw.write(encodeToHTML(sTemp, false));
				}
				sTemp = viItem.getStockString();
				if (sTemp != null && sTemp.length() > 0) {
					bw.write(" <a href=\"");
					bw.write(encodeToHTMLAttribute(viItem.getStockURLString()));
					bw.write("\">");
					bw.write(encodeToHTML(sTemp, false));
					bw.write("</a>");
				}
				String sBePoint = viItem.getBePoint();
				if (sBePoint != null && sBePoint.length() > 0) {
					String sProfURL = createBeProfileURLString(viItem);
					if (sProfURL != null) {
						bw.write(" <a href=\"");
						bw.write(encodeToHTMLAttribute(sProfURL));
						bw.write("\">");
						bw.write(encodeToHTML(sBePoint, false));
						bw.write("</a>");
					}
					else {
						bw.write(' ');
						bw.write(encodeToHTML(sBePoint, false));
					}
				}
				sTemp = viItem.getYutai();
				if (sTemp != null && sTemp.length() > 0) {
					bw.write(' ');
					bw.write(encodeToHTML(sTemp, false));
				}
				sTemp = viItem.getAuxString();
				if (sTemp != null && sTemp.length() > 0) {
					bw.write(" <font size=-1>[");
					bw.write(encodeToHTML(sTemp, false));
					bw.write("]</font>");
				}
				bw.write("<dd>");
				writeHTMLString(viItem, bw);
				bw.write("<br>\n");
			}
			bw.write("</dl>\n</body>\n</html>\n");
		}
		catch (IOException ignore) { }
		finally {
			try {
				// bw is non-null here because of the check above. Write and close errors are
				// ignored, and the method ends without notice.
				bw.close();
			}
			catch (IOException ignore) { }
		}
	}

	/**
	 *  HTML特有のエスケープを行う。
	 */
	private String encodeToHTML(String sMessage, boolean bNLtoBR) {

		// '&' is escaped first so that the '&' of the entities added for '<' and '>' is not
		// escaped again. Swapping this order would turn "<" into "&amp;lt;".
		if (sMessage.indexOf('&') >= 0) {
			sMessage = sMessage.replaceAll("&", "&amp;");
		}
		if (sMessage.indexOf('<') >= 0) {
			sMessage = sMessage.replaceAll("<", "&lt;");
		}
		if (sMessage.indexOf('>') >= 0) {
			sMessage = sMessage.replaceAll(">", "&gt;");
		}
		if (bNLtoBR && sMessage.indexOf('\n') >= 0) {
			sMessage = sMessage.replaceAll("\n", "<br>");
		}
		// 文字コードは "MS932" 固定。
		return V2CMiscUtil.generateReference(sMessage, "MS932", true, true);
	}

	/**
	 *  HTMLの属性値として出力するためのエスケープを行う。
	 */
	private String encodeToHTMLAttribute(String sValue) {

		String sEncoded = encodeToHTML(sValue, false);
		// The quote is replaced after encodeToHTML, so the '&' of "&quot;" is never doubled. Every
		// attribute written here is wrapped in double quotes, so a bare '"' would end the value
		// early.
		if (sEncoded.indexOf('"') >= 0) {
			sEncoded = sEncoded.replace("\"", "&quot;");
		}
		return sEncoded;
	}

	/**
	 *  V2CHTMLStringの各部分をHTMLで適切な形式で出力する。
	 */
	void writeHTMLString(V2CHTMLString viMessageParts, BufferedWriter bw)
		throws IOException {

		V2CTextSegment[] viaList = viMessageParts.getTextSegments();
		// Only the first getSegmentCount() entries are iterated, not the whole array.
		int nCount = viMessageParts.getSegmentCount();
		String sTemp;
		for (int i=0; i<nCount; ++i) {
			boolean bNewLineSuppress = false;
			V2CTextSegment viPart = viaList[i];
			int iType = viPart.getType();
			String sHRef = null;
			if (iType == 536870912) {
				// 画像
				if (viPart.getSubType() == 0) {
					bw.write("<img src=\"");
					bw.write(encodeToHTMLAttribute(((V2CSSSPTextSegment) viPart).getURLString()));
					bw.write("\"><br>");
				}
			}
			else if (iType == 8) {
				// URLリンク
				sHRef = ((V2CLinkTextSegment) viPart).getURLString();
			}
			else if (iType == 2) {
				// レスアンカー：表示中の最初のレスへのリンクにする。
				int[] iaNumber = viPart.getResLinkNumber(vtrThreadRes.getNRes());
				// The link goes to the first anchor number whose res is in nlDisplayIndex. Only
				// displayed res get a name="R…" target in the saved file. With no such res, the
				// segment is written as plain text.
				if (iaNumber != null && iaNumber.length > 0) {
					for (int k=0; k<iaNumber.length; ++k) {
						int iAnchor = iaNumber[k];
						boolean ok = false;
						for (int j=0; j<nDisplayIndex; ++j) {
							if (iAnchor == nlDisplayIndex[j]) {
								ok = true;
								break;
							}
						}
						if (ok) {
							// The index is zero-based and the name is one-based, matching the
							// name="R" + (index+1) written in convertToHTML. For example, index 4
							// links to "#R5".
							sHRef = "#R" + (iAnchor+1);
							break;
						}
					}
				}
			}
			else if (iType == 8388608) {
				// 書式指定：正の値が開始タグ、負の値が終了タグ。
				int i2 = viPart.getSubType();
				if (i2 == 2) {
					bw.write("<b>");
				}
				else if (i2 == -2) {
					bw.write("</b>");
				}
				else if (i2 == 3) {
					bw.write("<i>");
				}
				else if (i2 == -3) {
					bw.write("</i>");
				}
				else if (i2 == 5) {
					bw.write("<s>");
				}
				else if (i2 == -5) {
					bw.write("</s>");
				}
				else if (i2 == 6) {
					Color c = ((V2CFontTextSegment) viPart).getColor();
					if (c != null) {
						bw.write("<font color=\"");
						bw.write(V2CSwingUtil.colorToString(c));
						bw.write("\">");
					}
					else {
						bw.write("<font>");
					}
				}
				else if (i2 == -6) {
					bw.write("</font>");
				}
				else if (i2 == 7) {
					// List tags already break the line, so the segment's own trailing <br> is
					// skipped.
					bNewLineSuppress = true;
					bw.write("<ul>");
				}
				else if (i2 == -7) {
					bNewLineSuppress = true;
					bw.write("</ul>");
				}
				else if (i2 == 9) {
					bw.write("<p>");
				}
				else if (i2 == -9) {
					bw.write("</p>");
				}
				else if (i2 == 10) {
					bw.write("<blockquote>");
				}
				else if (i2 == -10) {
					bw.write("</blockquote>");
				}
			}
			boolean bURL = (sHRef != null);
			if (bURL) {
				bw.write("<a href=\"");
				bw.write(encodeToHTMLAttribute(sHRef));
				bw.write("\">");
			}
			CharSequence sPart = viPart.getString();
			if (sPart != null && sPart.length() > 0) {
				sTemp = encodeToHTML(sPart.toString(), false);
				bw.write(sTemp);
			}
			if (bURL) {
				bw.write("</a>");
			}
			if (!bNewLineSuppress && viPart.newLineNext()) {
				bw.write("<br>");
			}
		}
	}

	/**
	 *  レス番号をフォーマットした文字列を取得する。
	 *  @param bSel true なら選択範囲のレス番号。false ならポップアップメニューの位置のレス番号。
 	 */
	String getResNumberString(boolean bSel) {

		int iTemp;
		if (bSel) {			// 範囲
			if (!isSelectionActive()) {
				return null;
			}
			int iSelStart = cpSelStart.iRes;
			int iSelEnd = cpSelEnd.iRes;
			// A selection inside one res gives a single number. Otherwise appendNumberArray lists
			// the displayed res between the two ends.
			if (iSelStart == iSelEnd) {
				iTemp = iSelStart+1;
				return String.valueOf(iTemp);
			}
			else {
				StringBuffer sb = new StringBuffer();
				V2CMiscUtil.appendNumberArray(nlDisplayIndex, iSelStart, iSelEnd, nDisplayIndex, sb);
				return sb.toString();
			}
		}
		V2CResItem viItem = null;
		// pPopupMenu is read once, so the null check and the use see the same value.
		Point pPopup = pPopupMenu;
		if (pPopup != null) {
			viItem = getResItemAt(pPopup.y);
		}
		return viItem != null ? String.valueOf(viItem.getResIndex() + 1) : null;
	}
	
	/**
	 *  選択中のテキストを引用して書き込みパネルの本文に挿入する。
	 */
	void resToSelText() {
		
		if (bTwitter) {
			return;
		}
		
		// 同じスレを表示しているスレパネルに対してのみ行う。
		V2CAbstractThreadPanel atpParent = getRootPanel();
		// Quoting only applies when the root panel is a V2CThreadPanel for an existing thread and
		// holds this same thread item object.
		if ((atpParent instanceof V2CThreadPanel) &&
			!atpParent.bNewThread &&
			(atpParent.vtiThreadItem == vtiThreadItem)) {

			if (!isSelectionActive()) {
				return;
			}
			String sSelText = V2CMain.getSelectedString();
			if (sSelText == null || sSelText.length() == 0) {
				return;
			}
			// Extra capacity is reserved for the ">>" header and the quote marks added per line.
			StringBuffer sb = new StringBuffer((int) (sSelText.length() * 1.2));
			sb.append(">>");
			int iSelStart = cpSelStart.iRes;
			int iSelEnd = cpSelEnd.iRes;

			if (iSelStart == iSelEnd) {
				int iTemp = iSelStart+1;
				sb.append(String.valueOf(iTemp));
			}
			else {
				V2CMiscUtil.appendNumberArray(nlDisplayIndex, iSelStart, iSelEnd, nDisplayIndex, sb);
			}
			sb.append('\n');
			String sNewText = addReferenceMark(sSelText);
			sb.append(sNewText);
			int iLength = sNewText.length();

			// 改行で終わっていなければ改行を追加する。
			if (sNewText.charAt(iLength-1) != '\n') {
				sb.append('\n');
			}
			((V2CThreadPanel) atpParent).openWritePanelAndInsertText(sb.toString(), true);
		}
	}

	/**
	 *  選択範囲のレス番号をスレタイトル、URLと合わせてコピーする。
	 */
	void copyWithTitleAndURL() {

		if (bTwitter) {
			return;
		}
		if (!isSelectionActive()) {
			return;
		}
		int iSelStart = cpSelStart.iRes;
		int iSelEnd = cpSelEnd.iRes;

		// 選択終了位置がレスの先頭なら、そのレスは含めない。
		if (iSelStart < iSelEnd && cpSelEnd.iChar == 0) {
			--iSelEnd;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(vtiThreadItem.getTitle());
		sb.append('\n');
		sb.append(vtiThreadItem.getFormalURLString());
		// If the board supports res URLs, the numbers are appended straight after the URL.
		// Otherwise they go in parentheses, for example "URL (4-5)".
		boolean bNoResURL = !vtiThreadItem.getBBS().isResURLSupported();
		if (bNoResURL) {
			sb.append(" (");
		}
		sb.append(iSelStart+1);
		if (iSelStart < iSelEnd) {
			sb.append('-');
			sb.append(iSelEnd+1);
		}
		if (bNoResURL) {
			sb.append(')');
		}
		sb.append('\n');
		V2CMain.copyWithTitleAndURL(sb.toString());
	}

	/**
	 *  選択中の文字列をキーワードとして定義する。
	 */
	void addSelTextToKeyword() {

		String sText = sSelText;
		if (sText == null) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		
		// 前後の改行を取り除く。
		if (sText.startsWith("\n")) {
			sText = sText.substring(1);
		}
		if (sText.endsWith("\n")) {
			sText = sText.substring(0, sText.length()-1);
		}
		if (sText.length() == 0 || sText.indexOf('\n') >= 0) {
			V2CMain.setErrorMessage("改行を含むキーワードは設定できません。");
			return;
		}
		V2CKeywordHighlightSet.setKeyword(vtiThreadItem, sText);
	}
	
	/**
	 *  選択中のテキストを短縮文字列として登録する。
	 */
	void addSelTextToShortPhrase() {
		V2CSwingUtil.addToShortPhrase(sSelText);
	}

	/**
	 *  選択範囲にマーカーを描く。
	 */
	void selTextDrawMarker() {

		if (bTwitter) {
			return;
		}
		if (!isSelectionActive()) {
			return;
		}
		
		// 開始点、終了点ともに文字位置が取れる場合のみ描く。
		int iResT = cpSelStart.iRes;
		int iResB = cpSelEnd.iRes;
		int iPtS = cpSelStart.getMessageCharIndex();
		int iPtE = cpSelEnd.getMessageCharIndex();
		// A negative character index means that end of the selection is not on message text, so no
		// marker is drawn.
		if (iPtS < 0 || iPtE < 0) {
			return;
		}
		if (iResT == iResB && iPtS == iPtE) {
			// 範囲が１文字も無ければ、描かない。
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		if (vTextMarker.checkMatch(iResT, iPtS, iResB, iPtE)) {
			// 既存のマーカーと一致する場合は描かない。
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		V2CTextMarkerSP vti = new V2CTextMarkerSP();
		if (!vti.showDialog()) {
			return;
		}
		// The marker takes its time from the first res at or after iResT with a positive time. If
		// there is none, it searches backwards from iResT-1. If still none, the time stays 0.
		long lTime = 0;
		int nRes = vtrThreadRes.getNRes();
		for (int i=iResT; i<nRes; ++i) {
			V2CResItem vri = vtrThreadRes.getResItem(i);
			if (vri == null) {
				continue;
			}
			long lTime2 = vri.getTime();
			if (lTime2 > 0) {
				lTime = lTime2;
				break;
			}
		}
		if (lTime == 0) {
			for (int i=iResT-1; i>=0; --i) {
				V2CResItem vri = vtrThreadRes.getResItem(i);
				if (vri == null) {
					continue;
				}
				long lTime2 = vri.getTime();
				if (lTime2 > 0) {
					lTime = lTime2;
					break;
				}
			}
		}
		vTextMarker.addItem(iResT, iPtS, iResB, iPtE, lTime, vti);
		
		// 範囲内のキーワード強調を消去する。
		clearKeywordHighlight(iResT, iResB+1);
		
		repaintDrawingArea();
	}

	/** 
	 *  ポップアップ位置のマーカーを変更する。
	 */
	void changeMarker() {

		if (bTwitter) {
			return;
		}
		if (cpPopupPosition == null) {
			return;
		}
		int iChar = cpPopupPosition.getMessageCharIndex();
		if (iChar < 0) {
			return;
		}
		if (vTextMarker.changeMarker(cpPopupPosition.iRes, iChar, this)) {
			repaintDrawingArea();
		}
	}

	/**
	 *  マーカーを削除する。
	 */
	void deleteMarker(boolean bSel) {

		if (bTwitter) {
			return;
		}
		boolean bDone = false;
		if (bSel) {
			if (!isSelectionActive()) {
				return;
			}
			int iResT = cpSelStart.iRes;
			int iResB = cpSelEnd.iRes;
			int iPtS = cpSelStart.getMessageCharIndex();
			int iPtE = cpSelEnd.getMessageCharIndex();
			if (iPtS >= 0 && iPtE >= 0 && vTextMarker.deleteRange(iResT, iPtS, iResB, iPtE, this)) {
				bDone = true;
			}
		}
		else if (cpPopupPosition != null) {
			int iChar = cpPopupPosition.getMessageCharIndex();
			if (iChar >= 0 && vTextMarker.deleteAt(cpPopupPosition.iRes, iChar, this)) {
				bDone = true;
			}
		}
		if (bDone) {
			repaintDrawingArea();
		}
	}
	
	String createBeProfileURLString(V2CResItem viItem) {
		
		String sBENumber = viItem.getBeNumber();
		// An empty BE number, or one starting with '0', gets no profile link. The caller then
		// writes the point as plain text.
		if (sBENumber == null || sBENumber.length() == 0 || sBENumber.charAt(0) == '0') {
			return null;
		}
		String sProfURL = "http://be.2ch.net/test/p.php?i=" + sBENumber +
						  "&u=d:" + vtiThreadItem.getFormalURLString();
		String sBePoint = viItem.getBePoint();
		// A BE point starting with 'L' adds the one-based res number right after the thread URL in
		// the "u=d:" parameter.
		if (sBePoint != null && sBePoint.length() > 0 && sBePoint.charAt(0) == 'L') {
			sProfURL += (viItem.getResIndex() + 1);
		}
		return sProfURL;
	}

    /**
     * モリタポからスレ取得のためのダイアログを開き、実際に行う。
     */
    static void getThreadWithMoritapo() {
		
		if (!V2C2chBBS.isMoritapoLoggedIn()) {
			V2CSwingUtil.showErrorMessage("「ファイル」メニューの「モリタポログイン…」で\nログインしてください。");
			return;
		}
		V2CParseLinkResult vlr = null;
		V2CInputDialog aid = new V2CInputDialog("取得するスレッドのURL： ", null, null, null, 40, "モリタポでスレを取得");

		String sNetPath = aid.showDialog();
		if (sNetPath == null) {
			return;
		}
		sNetPath = sNetPath.trim();
		vlr = new V2CParseLinkResult(sNetPath);

		if (vlr.parse(true)) {
			V2CThreadPanel.getThreadWithMoritapo(vlr.getThreadItem());
		}
	}

	/**
	 *  モリタポからスレ取得する。
	 */
	void getThreadWithMoritapo(boolean bPopup) {

		if (!V2C2chBBS.isMoritapoLoggedIn()) {
			V2CSwingUtil.showErrorMessage("「ファイル」メニューの「モリタポログイン…」で\nログインしてください。");
			return;
		}
		V2CThreadItem vti = null;
		if (bPopup) {
			vti = getThreadItemOfPopupLink();
		}
		else {
			// Nothing is fetched while the display is updating or for a new-thread panel.
			if (bUpdating || isNewThread()) {
				return;
			}
			vti = vtiThreadItem;
		}
		getThreadWithMoritapo(vti);
	}
}
