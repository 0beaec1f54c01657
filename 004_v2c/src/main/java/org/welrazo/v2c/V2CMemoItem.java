/*
 * Keeps a fixed set of numbered memo pads whose text is loaded from and saved to local files. The
 * count is read from the user property when the class loads, so setMemoCount only writes the
 * setting while nMemoCount keeps its load-time value. restore builds the shared array once, and
 * every caller gets that same array. Each item reads its text and builds its Document and
 * UndoManager on the first setDocument call, and saveText writes back only when the document
 * differs from the last loaded or saved text. getNext steps through the memos in a ring where
 * position 0, returned as null, is the per-thread slot.
 */
package org.welrazo.v2c;

import javax.swing.JTextArea;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

/**
 * テキストエリアに表示されるメモ（メモ置き場）のドキュメント・判別
 *
 */
public class V2CMemoItem {
	
	/** メモ個数設定のキー */
	private static final String sMemoConfKey = "WritePanel.MemoConf";
	
	/** デフォルトのメモ個数 */
	private static final int DEFMEMOCOUNT = 6;
	
	/** メモ個数 */
	private static int nMemoCount;
	
	/** メモ個数を設定から初期化する */
	static {
		
		// メモ個数の取得
		V2CProperty vCur = V2CApp.getUserProperty();
		V2CPackedPropValue ppv = vCur.getPackedValue(sMemoConfKey);
		if (ppv != null) {
			int n = ppv.getInt('N');
			// A missing or non-positive N gives the default, and anything else is clamped: N=0
			// gives 6, N=250 gives 100.
			nMemoCount = (n <= 0 ? DEFMEMOCOUNT : V2CMiscUtil.restrictRange(1, n, 100));
		} else {
			nMemoCount = DEFMEMOCOUNT;
		}
	}
	
	/** メモの配列 */
	static V2CMemoItem[] vlMemoItems;
	
	/**
	 * メモの配列を取得する
	 * @return メモの配列
	 */
	static V2CMemoItem[] restore() {
		V2CMemoItem[] vMemos = vlMemoItems;
		if (vMemos == null) {
			// Items are numbered from 1, so that position 0 in the rotation and in the selector's
			// combo box stays free for the per-thread slot.
			vlMemoItems = vMemos = new V2CMemoItem[nMemoCount];
			for (int i = 0; i < vMemos.length; i++) {
				vMemos[i] = new V2CMemoItem(i + 1);
			}
		}
		return vMemos;
	}
	
	/**
	 * すべてのメモを保存する
	 */
	static void save() {
		V2CMemoItem[] vMemos = vlMemoItems;
		if (vMemos != null) {
			for (int i = 0; i < vMemos.length; i++) {
				// Items whose document was never built return from saveText without writing.
				vMemos[i].saveText();
			}
		}
	}
	
	/**
	 * メモ個数を取得する
	 * @return メモ個数
	 */
	static int getMemoCount() {
		return nMemoCount;
	}
	
	/**
	 * メモ個数の設定
	 * @param nCount 新しいメモ個数(1-100)
	 */
	static void setMemoCount(int nCount) {
		nCount = V2CMiscUtil.restrictRange(1, nCount, 100);
		V2CProperty vCur = V2CApp.getUserProperty();
		if (nCount != DEFMEMOCOUNT) {
			// The count is stored as a packed value such as ":N10", which is the same 'N' field
			// the static initializer reads.
			String sValue = ":N" + nCount;
			vCur.put(sMemoConfKey, sValue);
		} else {
			// The key is removed for the default count, and the static initializer falls back to 6
			// when the key is absent.
			vCur.remove(sMemoConfKey);
		}
	}
	
	/**
	 * 指定のメモの次(または前)のメモを取得する
	 * @param vMemoItem 指定のメモ。nullの場合は「スレ毎」
	 * @param bForward trueの場合は次、falseの場合は前を取得する
	 * @return 次(または前)のメモ。nullは「スレ毎」を意味する
	 */
	static V2CMemoItem getNext(V2CMemoItem vMemoItem, boolean bForward) {
		int nCount = getMemoCount();
		if (nCount <= 0) return null;
		nCount++; // 「スレ毎」を先頭にくわえてrotationするため
		int nIndex = (vMemoItem != null ? vMemoItem.getIndex() : 0);
		// Adding nCount-1 instead of subtracting 1 keeps the result non-negative. With 6 memos
		// nCount is 7: forward from memo 6 gives (6+1)%7=0, which is null, and backward from null
		// gives (0+6)%7=6, which is memo 6.
		nIndex = (nIndex + (bForward ? 1 : nCount - 1)) % nCount;
		return nIndex > 0 ? restore()[nIndex - 1] : null;
	}
	
	/** メモの識別用インデックス */
	final int iIndex;
	
	/** メモの識別用文字列 */
	final String sTitle;
	
	/** ファイルから読み込んだメモ本文 */
	String sText;
	
	/** メモのドキュメント */
	Document vDocument;
	
	/** メモのアンドゥ・リドゥマネージャ */
	UndoManager vUndoManager;
	
	/**
	 * メモ
	 * @param iIndex メモの識別用インデックス
	 */
	private V2CMemoItem(int iIndex) {
		super();
		this.iIndex = iIndex;
		this.sTitle = "メモ " + iIndex;
	}
	
	/**
	 * 識別用インデックスの取得
	 * @return 識別用インデックス
	 */
	int getIndex() {
		return iIndex;
	}
	
	/**
	 * 必要に応じてドキュメントの復元を行い、textareaのドキュメントとして設定する
	 * @param vTextArea ドキュメントを設定するテキストエリア
	 */
	void setDocument(JTextArea vTextArea) {
		Document vDocument = this.vDocument;
		if (vDocument == null) {
			// A missing file gives an empty memo. sText is set here, and saveText uses it as the
			// baseline for its comparison.
			String text = V2CLocalFileHandler.getMemoText(iIndex);
			if (text == null) text = "";
			this.sText = text;
			// The temporary JTextArea is used only to get a document already filled with the text,
			// and the document outlives it.
			this.vDocument = vDocument = new JTextArea(text).getDocument();
			// This replaces any manager that getUndoManager created before the document existed.
			this.vUndoManager = new UndoManager();
			vDocument.addUndoableEditListener(new UndoableEditListener() {
				public void undoableEditHappened(UndoableEditEvent e) {
					// Only edits from this item's own document are recorded, and the write panel's
					// undo/redo state is refreshed after each one.
					if (e.getSource() == V2CMemoItem.this.vDocument) {
						vUndoManager.addEdit(e.getEdit());
						V2CWriteMessagePanel.updateUndoRedoState(vUndoManager);
					}
				}
			});
		}
		vTextArea.setDocument(vDocument);
	}
	
	/**
	 * アンドゥ・リドゥマネージャの取得
	 * @return アンドゥ・リドゥマネージャ
	 */
	UndoManager getUndoManager() {
		UndoManager vUndoManager = this.vUndoManager;
		if (vUndoManager == null) {
			this.vUndoManager = vUndoManager = new UndoManager();
		}
		return vUndoManager;
	}
	
	/**
	 * ドキュメントのテキストが読み込み時から変更されていたら保存する
	 */
	void saveText() {
		String sText = this.sText;
		Document vDocument = this.vDocument;
		// A null sText or document means setDocument never ran for this memo.
		if (sText != null && vDocument != null) {
			
			// メモ内容をファイルに保存する
			String current;
			try {
				current = vDocument.getText(0, vDocument.getLength());
			} catch (BadLocationException e) {
				// If the text cannot be read, nothing is saved.
				return;
			}
			if (!sText.equals(current)) {
				// The baseline is updated first, so a repeated save with unchanged text writes
				// nothing.
				this.sText = current;
				V2CLocalFileHandler.saveMemoText(iIndex, current);
			}
		}
	}
	
	/**
	 * ドキュメントが設定されていたらドキュメントリスナを外す
	 * @param vWritePanel 外すリスナ
	 */
	void removeDocumentListener(V2CWritePanel vWritePanel) {
		Document doc = vDocument;
		if (doc != null) {
			doc.removeDocumentListener(vWritePanel);
		}
	}
	
	/**
	 * The combo box shows this title, for example "メモ 3".
	 */
	public String toString() {
		return sTitle;
	}
}
