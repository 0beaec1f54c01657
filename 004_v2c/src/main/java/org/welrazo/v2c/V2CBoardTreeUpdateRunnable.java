/*
 * Restores the board tree's expanded categories from the saved set, then shows the change log in a
 * scrollable text dialog if the log is non-empty.
 */
package org.welrazo.v2c;

import java.awt.Insets;
import java.util.HashSet;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class V2CBoardTreeUpdateRunnable implements Runnable {
	/**
	 * Keeps the update thread, the set of expanded categories and the log buffer; the set and
	 * buffer are only read later, when run executes.
	 */
	V2CBoardTreeUpdateRunnable(V2CBoardTree.UpdateModelThread um, HashSet hs, StringBuffer sb) { 
		thread = um; this.hs = hs; this.sb = sb; 
	}

	public void run() {
		// 展開ノードを復帰させる
		thread.boardTree.restoreOpenCategorySet(hs);
		
		// 変更ログを表示させる
		if(sb.length() > 0) {
			JTextArea text = new JTextArea(sb.toString());
			text.setMargin(new Insets(5, 10, 5, 10));
			JScrollPane scroll = V2CSwingUtil.createBoundedScrollPane(
				text, 0.8, 0.8);
			
			V2CSwingUtil.showDialogWithClose(scroll,
				null, "板一覧更新情報");
		}
	}
	private final HashSet hs;
	private final StringBuffer sb;
	private final V2CBoardTree.UpdateModelThread thread;
}
