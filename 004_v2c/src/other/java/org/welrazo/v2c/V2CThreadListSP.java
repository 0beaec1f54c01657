/*
 * Builds the thread-list settings dialog as nested tabs, with each sub-panel made by a factory on
 * the class that owns that setting; a second tabbed pane for sorting is nested as one tab of the
 * outer pane. showDialog shows it through V2CSwingUtil, and after that call returns it has each
 * owner apply its sub-panel's values. It then stores both selected tab indexes in static fields so
 * the next dialog opens on the same tabs. setThreadList builds a fresh dialog on each call.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CThreadListSP extends JPanel
{
	/**
	 * Kept across dialogs; it only points to the same tab while the tab count and order built by
	 * the constructor stay the same.
	 */
	static int	nLastSelectedIndex = 0;
	static int	nLastSortSelectedIndex = 0;

	JTabbedPane	jTabbedPane;
	V2CThreadListColumnSP	vThreadListColumnSP;
	JTabbedPane	jSortTabbedPane;
	V2CThreadListDefaultSortSP	vThreadListDefaultSortSP;
	V2CThreadListColumnSortSP	vThreadListColumnSortSP;
	V2CThreadLabelSP	vThreadLabelSP;
	V2CThreadListMiscSP	vThreadListMiscSP;
	V2CCountHighlightSP	vThreadSpeedHighlightSP;
	V2CHistorySP	vHistorySP;
	V2CMailSP	vMailSP;

	static void setThreadList()
	{
		new V2CThreadListSP().showDialog();
	}

	public V2CThreadListSP()
	{
		super(new GridBagLayout());

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

		JTabbedPane jTabbedPane = new JTabbedPane();
		this.jTabbedPane = jTabbedPane;
		jTabbedPane.setFocusable(false);

		JTabbedPane jSortTabbedPane = new JTabbedPane();
		this.jSortTabbedPane = jSortTabbedPane;
		jSortTabbedPane.setFocusable(false);

		V2CThreadListColumnSP vThreadListColumnSP =
				V2CThreadList.createColumnSP();
		this.vThreadListColumnSP = vThreadListColumnSP;
		// The order in which tabs are added fixes the indexes saved in nLastSelectedIndex, so
		// inserting or moving a tab changes which tab is restored.
		jTabbedPane.addTab("\u30ab\u30e9\u30e0",
				vThreadListColumnSP);

		V2CThreadListDefaultSortSP vThreadListDefaultSortSP =
				V2CThreadList.createThreadListDefaultSortSP();
		this.vThreadListDefaultSortSP = vThreadListDefaultSortSP;
		jSortTabbedPane.addTab(
				"\u30c7\u30d5\u30a9\u30eb\u30c8",
				vThreadListDefaultSortSP.getPanel());

		V2CThreadListColumnSortSP vThreadListColumnSortSP =
				V2CThreadListTableModel.createColumnSortSP();
		this.vThreadListColumnSortSP = vThreadListColumnSortSP;
		jSortTabbedPane.addTab(
				"\u30ab\u30e9\u30e0\u8a2d\u5b9a",
				vThreadListColumnSortSP.getPanel());

		jTabbedPane.addTab(
				"\u30bd\u30fc\u30c8",
				jSortTabbedPane);

		V2CThreadLabelSP vThreadLabelSP =
				V2CThreadLabel.createThreadLabelSP();
		this.vThreadLabelSP = vThreadLabelSP;
		jTabbedPane.addTab(
				"\u30b9\u30ec\u30c3\u30c9\u30e9\u30d9\u30eb",
				vThreadLabelSP.getPanel());

		V2CCountHighlightSP vThreadSpeedHighlightSP =
				V2CCountHighlight.createThreadSpeedHighlightSP();
		this.vThreadSpeedHighlightSP =
				vThreadSpeedHighlightSP;
		jTabbedPane.addTab(
				"\u30b9\u30ec\u901f\u5ea6",
				vThreadSpeedHighlightSP);

		V2CMailSP vMailSP = V2CSMTPUtil.createMailSP();
		this.vMailSP = vMailSP;
		jTabbedPane.addTab("\u30e1\u30fc\u30eb", vMailSP);

		V2CHistorySP vHistorySP =
				V2CThreadListHistory.createHistorySP();
		this.vHistorySP = vHistorySP;
		jTabbedPane.addTab("\u5c65\u6b74", vHistorySP);

		V2CThreadListMiscSP vThreadListMiscSP =
				new V2CThreadListMiscSP();
		this.vThreadListMiscSP = vThreadListMiscSP;
		jTabbedPane.addTab("\u305d\u306e\u4ed6", vThreadListMiscSP);

		// Reopens the tabs that were selected when the previous dialog closed; both indexes start
		// at 0.
		jTabbedPane.setSelectedIndex(nLastSelectedIndex);
		jSortTabbedPane.setSelectedIndex(nLastSortSelectedIndex);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;

		add(jTabbedPane, gbc);
	}

	void showDialog()
	{
		V2CSwingUtil.showDialogWithClose( this, null,
				"\u30b9\u30ec\u4e00\u89a7\u8a2d\u5b9a" );

		// vThreadListMiscSP is passed to both V2CListTable and V2CThreadList, so more than one
		// owner reads its getters.
		V2CListTable.postConfig(
				vThreadListMiscSP );

		V2CThreadList.postConfigColumn(
				vThreadListColumnSP,
				vThreadListMiscSP );

		vThreadListColumnSortSP.postConfig();

		// Besides committing its sub-panels, this call also saves the combo selection that the
		// next default-sort panel starts on.
		vThreadListDefaultSortSP.postConfig();

		V2CThreadLabel.postConfig(
				vThreadLabelSP );

		V2CCountHighlight.postConfig(
				vThreadSpeedHighlightSP, true );

		V2CSMTPUtil.postConfigMail(vMailSP);

		V2CThreadListHistory.postConfigHistory(vHistorySP);

		nLastSelectedIndex =
				jTabbedPane.getSelectedIndex();
		nLastSortSelectedIndex =
				jSortTabbedPane.getSelectedIndex();
	}
}
