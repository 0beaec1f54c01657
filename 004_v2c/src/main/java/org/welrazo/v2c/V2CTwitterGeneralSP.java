/*
 * Builds a Swing settings panel for general Twitter options and writes the edited values back to
 * V2CTwitterBBS. The constructor fills four titled sub-panels (refresh intervals, page-fetch
 * counts, cached tweet count, streaming) and stacks them vertically in one GridBagLayout panel,
 * with every control starting from the current static value on V2CTwitterBBS. createSpinner adds
 * one label, spinner and suffix row per call and moves the shared constraints to the next row.
 * getPanel hands out the finished panel, and postConfig reads every control back and passes all
 * values to V2CTwitterBBS.setUpdateInterval in a single call.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;

public class V2CTwitterGeneralSP {
	/**
	 * Outer panel built in the constructor and returned by getPanel.
	 */
	JPanel jPanel;
	/**
	 * Spinner fields are kept only so postConfig can read them back; the six interval spinners
	 * take seconds, and the page-count spinners take 1 to 20.
	 */
	JSpinner jsDefHomeUpdateInterval;
	JSpinner jsDefListUpdateInterval;
	JSpinner jsDefReplyUpdateInterval;
	JSpinner jsDefDMUpdateInterval;
	JSpinner jsDefSearchUpdateInterval;
	JSpinner jsDefUTLUpdateInterval;
	JSpinner jsInitialPageGetCount;
	JSpinner jsInitialSearchPageGetCount;
	JSpinner jsUpdatePageGetCount;
	JSpinner jsFavoritePageGetCount;
	JSpinner jsRetweetPageGetCount;
	JSpinner jsLoadCachedTweetCount;
	JCheckBox jcbFSForUTL;
	
	
	public V2CTwitterGeneralSP() {
		JPanel jPanelMain=new JPanel(new GridBagLayout());
		jPanel=jPanelMain;
		GridBagConstraints gbc;
		gbc=V2CSwingUtil.createGridBagConstraints();
		JPanel jpanelInterval=new JPanel(new GridBagLayout());
		jpanelInterval.setBorder(new TitledBorder("更新間隔"));
		gbc.insets = new Insets(1, 10, 1, 1);
		// Intervals allow 0 up to 86400*10 = 864000 seconds, which is ten days; the note row added
		// below says that 0 turns automatic refresh off.
		jsDefHomeUpdateInterval = createSpinner("ホーム更新間隔： ", V2CTwitterBBS.nDefHomeUpdateInterval, 0, 86400*10, true, jpanelInterval, gbc);
		jsDefListUpdateInterval = createSpinner("リスト更新間隔： ", V2CTwitterBBS.nDefListUpdateInterval, 0, 86400*10, true, jpanelInterval, gbc);
		jsDefReplyUpdateInterval = createSpinner("リプライ更新間隔： ", V2CTwitterBBS.nDefReplyUpdateInterval, 0, 86400*10, true, jpanelInterval, gbc);
		jsDefDMUpdateInterval = createSpinner("DM更新間隔： ", V2CTwitterBBS.nDefDMUpdateInterval, 0, 86400*10, true, jpanelInterval, gbc);
		jsDefSearchUpdateInterval = createSpinner("検索更新間隔： ", V2CTwitterBBS.nDefSearchUpdateInterval, 0, 86400*10, true, jpanelInterval, gbc);
		jsDefUTLUpdateInterval = createSpinner("UserTimeLine更新間隔： ", V2CTwitterBBS.nDefUTLUpdateInterval, 0, 86400*10, true, jpanelInterval, gbc);
		// The note spans the rest of its row and lands under the six interval rows, because each
		// createSpinner call left gridx at 0 and gridy one row lower.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(3, 3, 3, 3);
		jpanelInterval.add(new JLabel("（0秒で自動更新無し、タブ毎の設定も可能）"), gbc);

		// Each sub-panel gets new constraints so its rows start again at its own top instead of
		// continuing the previous panel's gridy.
		gbc=V2CSwingUtil.createGridBagConstraints();
		JPanel jpanelPage=new JPanel(new GridBagLayout());
		jpanelPage.setBorder(new TitledBorder("最大取得ページ数"));
		// Page counts pass isSec false, so the third column gets an empty label that still takes
		// up the stretching cell.
		jsInitialPageGetCount = createSpinner("初期取得ページ数： ", V2CTwitterBBS.nDefInitialPageGetCount, 1, 20, false, jpanelPage, gbc);
		jsInitialSearchPageGetCount = createSpinner("初期取得ページ数（検索・UserTimeLine）： ", V2CTwitterBBS.nDefInitialSearchPageGetCount, 1, 20, false, jpanelPage, gbc);
		jsUpdatePageGetCount = createSpinner("更新時取得ページ数： ", V2CTwitterBBS.nDefUpdatePageGetCount,	1, 20, false, jpanelPage, gbc);
		jsFavoritePageGetCount = createSpinner("お気に入り取得ページ数（200件/ページ）： ", V2CTwitterBBS.nDefFavoritePageGetCount, 1, 20, false, jpanelPage, gbc);
		jsRetweetPageGetCount = createSpinner("リツイート取得ページ数（100件/ページ）： ", V2CTwitterBBS.nDefRetweetPageGetCount, 1, 20, false, jpanelPage, gbc);
		
		gbc=V2CSwingUtil.createGridBagConstraints();
		JPanel jpanelCache=new JPanel(new GridBagLayout());
		jpanelCache.setBorder(new TitledBorder("キャッシュ読み込み"));
		// The cached tweet count may be 0 and goes up to 100000.
		jsLoadCachedTweetCount = createSpinner("キャッシュ読み込み件数： ", V2CTwitterBBS.nDefLoadCachedTweetCount, 0, 100000, false, jpanelCache, gbc);
		
		gbc=V2CSwingUtil.createGridBagConstraints();
		JPanel jpanelStreaming=new JPanel(new GridBagLayout());
		jpanelStreaming.setBorder(new TitledBorder("Streaming"));
		gbc.insets=new Insets(2, 10, 2, 10);
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.weightx=1.0;
		jcbFSForUTL = V2CSwingUtil.addCheckBox("UserTimeLineの更新にFilterStreamを使用する", V2CTwitterBBS.bUseFSForUTL, jpanelStreaming, gbc, true);

		// The sub-panels go one per row in the main panel, and horizontal fill with weight 1.0
		// stretches them all to the same width.
		gbc=V2CSwingUtil.createGridBagConstraints();
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.weightx=1.0;
		gbc.insets = new Insets(2, 5, 2, 5);
		jPanelMain.add(jpanelInterval, gbc);
		gbc.gridy++;
		jPanelMain.add(jpanelPage, gbc);
		gbc.gridy++;
		jPanelMain.add(jpanelCache, gbc);
		gbc.gridy++;
		jPanelMain.add(jpanelStreaming, gbc);
	}
	/**
	 * Places label, spinner and suffix in three columns of the current row, starting at the
	 * caller's gridx. The suffix label has weightx 1.0 and absorbs any extra width, which keeps
	 * the label and spinner to the left. The method changes the caller's constraints, resetting
	 * fill and weight and moving to gridx 0 on the next gridy, so repeated calls stack rows. For
	 * example, a call on row 2 fills columns 0 to 2 and leaves the constraints at row 3.
	 */
	private JSpinner createSpinner(String label, int value, int i_min, int i_max, boolean isSec, JPanel jpanel, GridBagConstraints gbc) {
		gbc.insets = new Insets(1, 10, 1, 1);
		jpanel.add(new JLabel(label), gbc);	
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.gridx++;
		JSpinner jspin = V2CSwingUtil.createIntSpinner(value, i_min, i_max);
		jpanel.add(jspin, gbc);
		gbc.gridx++;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		jpanel.add(new JLabel((isSec) ? " 秒" : ""), gbc);
		// Resetting fill and weight here keeps the next row's label and spinner from stretching.
		gbc.weightx = 0.0;
		gbc.fill=GridBagConstraints.NONE;
		gbc.gridx=0;
		gbc.gridy++;
		return jspin;
	}
	JPanel getPanel() {
		return jPanel;
	}
	void postConfig() {
		// The argument order is what ties each control to its setting, so it has to follow the
		// order of setUpdateInterval's parameters.
		V2CTwitterBBS.setUpdateInterval(
			V2CSwingUtil.getInt(jsDefHomeUpdateInterval),
			V2CSwingUtil.getInt(jsDefListUpdateInterval),
			V2CSwingUtil.getInt(jsDefReplyUpdateInterval),
			V2CSwingUtil.getInt(jsDefDMUpdateInterval),
			V2CSwingUtil.getInt(jsDefSearchUpdateInterval),
			V2CSwingUtil.getInt(jsDefUTLUpdateInterval),
			V2CSwingUtil.getInt(jsInitialPageGetCount),
			V2CSwingUtil.getInt(jsInitialSearchPageGetCount),
			V2CSwingUtil.getInt(jsUpdatePageGetCount),
			V2CSwingUtil.getInt(jsFavoritePageGetCount),
			V2CSwingUtil.getInt(jsRetweetPageGetCount),
			V2CSwingUtil.getInt(jsLoadCachedTweetCount),
			jcbFSForUTL.isSelected()
		);
	}
	
}
