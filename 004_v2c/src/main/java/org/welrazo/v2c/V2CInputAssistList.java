/*
 * Pops up an undecorated modal list of candidate words near the caret and narrows it as the user
 * types, copying each accepted keystroke into the write panel. Candidates are lowercased and
 * sorted, and hmCaseMap keeps their original casing. Letters, digits and underscore extend the
 * typed prefix, Backspace or Delete shortens it, Enter or a click accepts, and Escape cancels.
 * After the dialog closes, showList replaces the typed characters with the chosen word in its
 * original case.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/*
 * 入力補助リストクラス。
 */
public class V2CInputAssistList implements KeyListener {

	//リストの高さ
	private static final int LISTHEIGHT = 100;

	final V2CWriteMessagePanel vWriteMessagePanel;
	final JList jList;

	//元の語のlowercaseと元の語の対応表
	HashMap hmCaseMap;

	//符号値順にソートされたlowercase名前リスト
	final String[] slOriginalNames;	//変更不可
	/**
	 * The current matches; each typed character filters this narrowed list, not the full one.
	 */
	String[] slMatchedNames;		//sInputによるfilter

	JScrollPane jScrollPane;
	JDialog jDialog;

	//押されていくキー
	String sInput = "";
	/**
	 * Its length is the number of characters already inserted into the write panel, which becomes
	 * the deletion count on accept.
	 */
	StringBuffer vInputBuffer = new StringBuffer();

	//選択状態
	boolean bSelected;

	static void showList(V2CWriteMessagePanel vmp,
		String[] asIncubator,
		Point ptKeyPoint,
		Point ptLineStart
	) {
		new V2CInputAssistList(vmp, asIncubator).showList(ptKeyPoint, ptLineStart);
	}

	private V2CInputAssistList(V2CWriteMessagePanel vwmp, String[] aslIncubator) {
		//slOriginalNames作成
		this.vWriteMessagePanel = vwmp;
		HashMap hm = new HashMap();
		this.hmCaseMap = hm;
		// Lowercases the caller's array in place, and that sorted array becomes slOriginalNames.
		// Only words whose case changes get a map entry: "Foo" maps "foo" to "Foo", while "bar"
		// gets none.
		for (int i = aslIncubator.length - 1; i >= 0; i--) {
			String sContent = aslIncubator[i];
			String sLowerCase = sContent.toLowerCase();
			aslIncubator[i] = sLowerCase;
			if (!sLowerCase.equals(sContent)) {
				hm.put(sLowerCase, sContent);
			}
		}
		Arrays.sort(aslIncubator);
		this.slMatchedNames = aslIncubator;
		this.slOriginalNames = aslIncubator;

		DefaultListModel dlm = new DefaultListModel();
		for (int i = 0; i < aslIncubator.length; i++) {
			dlm.addElement(aslIncubator[i]);
		}
		JList jl = new JList(dlm);
		this.jList = jl;
		jl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselects the first item so that Enter works at once.
		jl.setSelectedIndex(0);

		jl.addKeyListener(this);
		jl.addMouseListener(new PopupListener());

		JScrollPane jsp = new JScrollPane(jl);
		this.jScrollPane = jsp;
		jsp.setPreferredSize(new Dimension(150, LISTHEIGHT));
	}

	String showList(Point ptKeyPoint, Point pt) {
		//モーダルダイアログ
		JDialog jd = new JDialog(V2CMain.v2cMain, true);
		this.jDialog = jd;

		jd.setUndecorated(true);
		jd.getContentPane().add(this.jScrollPane, BorderLayout.CENTER);
		jd.pack();

		//表示座標調整-スクリーンに収まるように移動
		Rectangle rect = V2CSwingUtil.getScreenBoundsAt(ptKeyPoint);
		int x = pt.x, y = pt.y;
		int w = jd.getWidth(), h = jd.getHeight();
		// Keeps the list on the screen at the key point. Example: right edge 1920, x 1850, width
		// 152 gives x = 1920 - 152 - 1 = 1767. If the list would pass the bottom edge, it is
		// placed LISTHEIGHT above the key point.
		if (x + w + 2 > rect.x + rect.width) {
			x = (rect.x + rect.width - w) - 1;
		}
		if (y + h > rect.y + rect.height) {
			y = ptKeyPoint.y - LISTHEIGHT;
		}
		jd.setLocation(x, y);
		//モーダルダイアログ（閉じるまで戻らない）
		jd.setVisible(true);

		//選択されているなら置換行程
		if (this.bSelected) {
			// Deletes as many characters as were typed during the popup, then inserts the chosen
			// word, so a typed "fo" becomes "Foo".
			int nDeleteLength = this.vInputBuffer.length();
			String s = (String)this.jList.getSelectedValue();
			String t = (String)this.hmCaseMap.get(s);
			if (t != null) {
				s = t;
			}
			this.vWriteMessagePanel.removeAndInsertText(nDeleteLength, s);
		}
		return null;
	}

	void hideList(boolean bRet) {
		this.bSelected = bRet;
		// dispose ends the modal setVisible call in showList.
		this.jDialog.dispose();
	}

	/**
	 * Walks the names from the end and collects those that start with sInput. In sorted input the
	 * matches form one run, so the loop stops at the first miss after a match. An empty result
	 * leaves the list empty, with no selection.
	 */
	private void filterNames(String[] asIncubator) {
		String sInput = this.sInput;

		//sInput分のfilter
		ArrayList al = new ArrayList();
		boolean bMatched = false;
		for (int i = asIncubator.length - 1; i >= 0; i--) {
			String sName = asIncubator[i];
			if (sName.startsWith(sInput)) {
				al.add(sName);
				bMatched = true;
			} else if (bMatched) {
				//startsWithでないものはもはやない
				break;
			}
		}
		int nSize = al.size();
		this.slMatchedNames = (String[])al.toArray(new String[nSize]);
		DefaultListModel dlm = new DefaultListModel();
		//逆順に詰め直す
		for (int i = nSize - 1; i >= 0; i--) {
			dlm.addElement(al.get(i));
		}
		this.jList.setModel(dlm);
		if (nSize > 0) {
			this.jList.setSelectedIndex(0);
			this.jList.ensureIndexIsVisible(0);	//先頭restore
		}
	}

	public void keyTyped(KeyEvent kev) {
		char cTyped = 0;
		char c = kev.getKeyChar();
		if ((c >= '0' && c <= '9') ||
			(c >= 'a' && c <= 'z') ||
			(c == '_')
		) {
			cTyped = c;
		} else if (c >= 'A' && c <= 'Z') {
			// Uppercase is folded to lowercase to match the candidates: 'A' - 'a' is -32, so
			// subtracting it adds 32.
			cTyped = (char)(c - ('A' - 'a'));
		}
		// Any other character, such as a space or punctuation, is ignored here.
		if (cTyped <= 0) {
			return;
		}

		this.vInputBuffer.append(cTyped);
		this.sInput = this.vInputBuffer.toString();
		this.filterNames(this.slMatchedNames);
		this.jList.repaint();
		// Inserts the lowercased character, so the panel text matches the prefix that is later
		// deleted.
		this.vWriteMessagePanel.insertText(new String(new char[] { cTyped }));
	}

	public void keyPressed(KeyEvent kev) {
		switch (kev.getKeyCode()) {
			case KeyEvent.VK_BACK_SPACE:
			case KeyEvent.VK_DELETE:
				// An empty prefix does nothing. Otherwise the last character is dropped, the list
				// is refiltered from the full list because a shorter prefix can match names
				// removed earlier, and one character is deleted from the panel.
				int nLength = this.vInputBuffer.length() - 1;
				if (nLength >= 0) {
					this.vInputBuffer.setLength(nLength);
					this.sInput = this.vInputBuffer.toString();
					this.filterNames(this.slOriginalNames);
					this.jList.repaint();
					this.vWriteMessagePanel.removeAndInsertText(1, null);
				}
				break;
			case KeyEvent.VK_ENTER:
				this.hideList(true);
				break;
			case KeyEvent.VK_ESCAPE:
				this.hideList(false);
				break;
		}
	}

	public void keyReleased(KeyEvent kev) {
	}

	/**
	 * A click with any button accepts the current selection.
	 */
	private class PopupListener extends MouseAdapter {

		public void mouseClicked(MouseEvent ev) {
			V2CInputAssistList.this.hideList(true);
		}
	}
}
