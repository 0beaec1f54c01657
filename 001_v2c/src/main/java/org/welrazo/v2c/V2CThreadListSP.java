/*
 * Builds the thread-list settings panel as a tabbed pane whose pages are sub-panels obtained from
 * the classes that own each setting. The sort pages are nested in a second tabbed pane. showDialog
 * shows the panel in a dialog and then calls postConfig, which hands each sub-panel back to its
 * owner and records the selected tabs in static fields. The next panel therefore reopens on the
 * same tabs.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CThreadListSP extends JPanel{
	
	/**
	 * Returns the panel without showing a dialog; its settings are applied only when postConfig is
	 * called on it.
	 */
	static public JPanel getConfPanel(){
		V2CThreadListSP confPanel = new V2CThreadListSP();
		return confPanel;
	}
	
	/**
	 * Builds a new panel and shows it; the settings are applied after the dialog returns.
	 */
	static void setThreadList(){
		V2CThreadListSP setupPanel = new V2CThreadListSP();
		setupPanel.showDialog();
	}
	
	public V2CThreadListSP(){
		super(new GridBagLayout());
		
		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();

		JTabbedPane jTabbedPane = new JTabbedPane();
		jTabbedPane.setFocusable(false);
		this.jTabbedPane = jTabbedPane;
		
		// Holds the default sort page and the per-column sort page, and is added to the main pane
		// as the sort tab below.
		JTabbedPane jSortTabbedPane = new JTabbedPane();
		jSortTabbedPane.setFocusable(false);
		this.jSortTabbedPane = jSortTabbedPane;
		
		V2CThreadListColumnSP vThreadListColumnSP = V2CThreadList.createColumnSP();
		this.vThreadListColumnSP = vThreadListColumnSP;
		jTabbedPane.addTab("カラム", vThreadListColumnSP);
		
		V2CThreadListDefaultSortSP vThreadListDefaultSortSP = V2CThreadList.createThreadListDefaultSortSP();
		this.vThreadListDefaultSortSP = vThreadListDefaultSortSP;
		jSortTabbedPane.addTab("デフォルト", vThreadListDefaultSortSP.getPanel());
		
		V2CThreadListColumnSortSP vThreadListColumnSortSP = V2CThreadListTableModel.createColumnSortSP();
		this.vThreadListColumnSortSP = vThreadListColumnSortSP;
		jSortTabbedPane.addTab("カラム設定", vThreadListColumnSortSP.getPanel());
		
		jTabbedPane.addTab("ソート", jSortTabbedPane);
		
		V2CThreadLabelSP vThreadLabelSP = V2CThreadLabel.createThreadLabelSP();
		this.vThreadLabelSP = vThreadLabelSP;
		jTabbedPane.addTab("スレッドラベル", vThreadLabelSP.getPanel());
		
		V2CCountHighlightSP vThreadSpeedHighlightSP = V2CCountHighlight.createThreadSpeedHighlightSP();
		this.vThreadSpeedHighlightSP = vThreadSpeedHighlightSP;
		jTabbedPane.addTab("スレ速度", vThreadSpeedHighlightSP);
		
		V2CMailSP vMailSP = V2CSMTPUtil.createMailSP();
		this.vMailSP = vMailSP;
		jTabbedPane.addTab("メール", vMailSP);
		
		V2CHistorySP vHistorySP = V2CThreadListHistory.createHistorySP();
		this.vHistorySP = vHistorySP;
		jTabbedPane.addTab("履歴", vHistorySP);
		
		V2CThreadListMiscSP vThreadListMiscSP = new V2CThreadListMiscSP();
		this.vThreadListMiscSP = vThreadListMiscSP;
		jTabbedPane.addTab("その他", vThreadListMiscSP);
		
		// Restores the tabs that were selected when the last panel was applied. Both indices start
		// at 0, the first tab.
		jTabbedPane.setSelectedIndex(nLastSelectedIndex);
		jSortTabbedPane.setSelectedIndex(nLastSortSelectedIndex);
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		add(jTabbedPane, c);
	}
	
	void showDialog(){
		V2CSwingUtil.showDialogWithClose(this, null, "スレ一覧設定");
		// Runs after the dialog returns, without checking how it was closed.
		postConfig();
	}
	
	/**
	 * Each owner reads its own sub-panel; the misc panel is passed to both the list table and the
	 * column step. The tab indices are stored last, so reopening returns to the same pages.
	 */
	void postConfig(){
		V2CListTable.postConfig(vThreadListMiscSP);
		V2CThreadList.postConfigColumn(vThreadListColumnSP, vThreadListMiscSP);
		vThreadListColumnSortSP.postConfig();
		vThreadListDefaultSortSP.postConfig();
		V2CThreadLabel.postConfig(vThreadLabelSP);
		V2CCountHighlight.postConfig(vThreadSpeedHighlightSP, true);
		V2CSMTPUtil.postConfigMail(vMailSP);
		V2CThreadListHistory.postConfigHistory(vHistorySP);

		nLastSelectedIndex = jTabbedPane.getSelectedIndex();
		nLastSortSelectedIndex = jSortTabbedPane.getSelectedIndex();
	}
	
	/**
	 * Shared by all instances and written only by postConfig.
	 */
	static int nLastSelectedIndex;
	static int nLastSortSelectedIndex;
	
	JTabbedPane jTabbedPane;
	V2CThreadListColumnSP vThreadListColumnSP;
	
	JTabbedPane jSortTabbedPane;
	V2CThreadListDefaultSortSP vThreadListDefaultSortSP;
	V2CThreadListColumnSortSP vThreadListColumnSortSP;
	
	V2CThreadLabelSP vThreadLabelSP;
	V2CThreadListMiscSP vThreadListMiscSP;
	V2CCountHighlightSP vThreadSpeedHighlightSP;
	V2CHistorySP vHistorySP;
	V2CMailSP vMailSP;
}
