/*
 * Builds the tab settings panel. Its tabs are the tree, table and display pane settings supplied
 * by those panes, thread state colours, and a miscellaneous tab except on Macintosh. showDialog
 * shows it with OK and Cancel. Only on OK is each tab's postConfig applied and the selected tab
 * index remembered for the next instance.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CPaneTabSP extends JPanel {

	// タブの選択インデックス
	static int nLastSelectedIndex = 2;

	JTabbedPane jTabbedPane;
	V2CSinglePaneTabSP spTreePane;
	V2CSinglePaneTabSP spTablePane;
	V2CSinglePaneTabSP spDisplayPane;
	V2CThreadStateColorSP vThreadStateColorSP;
	V2CMiscTabSP vMiscTabSP;

	// コンストラクタ
	public V2CPaneTabSP() {
		super(new GridBagLayout());
		final GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();

		// タブ
		jTabbedPane = new JTabbedPane();
		final JTabbedPane jt = jTabbedPane;
		jt.setFocusable(false);

		// ツリーペイン
		spTreePane = V2CMain.getTreePane().createPaneTabSP();
		jt.addTab(spTreePane.getTabName(), spTreePane.getPanel());

		// テーブルペイン
		spTablePane = V2CMain.getTablePane().createPaneTabSP();
		jt.addTab(spTablePane.getTabName(), spTablePane.getPanel());

		// 表示ペイン
		spDisplayPane = V2CMain.getDisplayPane().createPaneTabSP();
		jt.addTab(spDisplayPane.getTabName(), spDisplayPane.getPanel());

		// スレッド状態色
		vThreadStateColorSP = V2CThreadItem.createThreadStateColorSP();
		jt.addTab("スレッド状態色", vThreadStateColorSP.getPanel());

		// その他（Macintosh以外）
		if (! V2CApp.isMacintosh()) {
			vMiscTabSP = new V2CMiscTabSP();
			jt.addTab("その他", vMiscTabSP.getPanel());
		}

		// 選択タブをオープン
		jt.setSelectedIndex(nLastSelectedIndex);

		// タブ
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		add(jt, c);
	}

	// ダイアログ表示
	void showDialog() {
		// Cancel returns here, so no tab's changes are applied and the remembered tab index is
		// left unchanged.
		if (! V2CSwingUtil.showOKCancelDialog(this, "タブの設定")) return;
		spTreePane.postConfig();
		spTablePane.postConfig();
		spDisplayPane.postConfig();
		V2CThreadItem.postConfigStateColor(vThreadStateColorSP);
		// vMiscTabSP stays null on Macintosh, where its tab is never created.
		if (null != vMiscTabSP)
			vMiscTabSP.postConfig();

		// 選択タブを保存
		nLastSelectedIndex = jTabbedPane.getSelectedIndex();
	}

}
