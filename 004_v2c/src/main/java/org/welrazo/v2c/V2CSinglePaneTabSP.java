/*
 * Builds the settings panel for one tabbed pane and reads the edited values back. The constructor
 * fills each control from the V2CTabGeometry and the pane's own fields. It places the tab style
 * sample on the left and, on the right, an optional tab-colour group above a group of other
 * options. Some controls exist only when the pane supports them: the thread-view boxes,
 * wheel-click restore, selected-tab update and tab colours. When one is absent, its getter falls
 * back to false, -1 or null. postConfig passes this object to the pane's postConfigureTab, where
 * the getters can be read.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class V2CSinglePaneTabSP {
	final JPanel jPanel;
	final V2CTabbedPane vTabbedPane;
	final String sName;
	V2CTabStyleSP vTabStyleSP;
	JCheckBox jcbShowIcon, jcbShowResToGet, jcbSetFontSize, jcbShowSingleTab, jcbWarnBeforeClosingTabs;
	JSpinner jsFontSize;
	JComboBox jcbNewTabPosition, jcbTabCloseSelLR;
	JCheckBox jcbNewTabPositionC, jcbTabCloseSel;
	JCheckBox jcbWheelRotateTab;
	JCheckBox jcbRestoreTabWithWheelClick;
	JCheckBox jcbRestoreOpenTabs;
	JCheckBox jcbUpdateSelectedTab;
	JComboBox[] jcbTabColors;
	JFormattedTextField jftfFGColorFactor;
	public V2CSinglePaneTabSP(String sName, V2CTabGeometry vGeomSrc, boolean bWarnBeforeClosingTabs,
			boolean bWheelRotateTab, boolean bRestoreTabWithWheelClick, int iAddTabPosition, boolean bAddTabPositionC, int iTabCloseSelection, boolean[][][][] bbaboaTabSelectionBehavior, V2CTabbedPane vTabbedPane) {
		final JPanel jp = jPanel = new JPanel(new GridBagLayout());
		this.sName = sName;
		this.vTabbedPane = vTabbedPane;
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(false);
		/* タブサンプル設定 =============================================================== */
		final V2CTabStyleSP vTabStyleSP = this.vTabStyleSP = new V2CTabStyleSP(vGeomSrc);
		gbc.gridx = 0; gbc.gridy = 0;
		/* その他 ======================================================================== */
		final JPanel jpOther = new JPanel(new GridBagLayout());
		jpOther.setBorder(new TitledBorder("その他"));
		// A font size of zero or less means no explicit size, so the box starts unchecked and the
		// spinner shows 12, held within 5 to 30.
		int n = vGeomSrc.nFontSize;
		jcbSetFontSize = V2CSwingUtil.addCheckBox("フォントサイズ指定： ", n > 0, jpOther, gbc, false);
		jsFontSize = V2CSwingUtil.createIntSpinner(n > 0 ? n : 12, 5, 30);
		jpOther.add(jsFontSize, gbc);
		gbc.gridx = 0; gbc.gridy++;
		jcbShowSingleTab = V2CSwingUtil.addCheckBox("タブを常に表示する", vGeomSrc.bShowSingleTab, jpOther, gbc, false);
		jcbShowIcon = V2CSwingUtil.addCheckBox("アイコンを表示する", vGeomSrc.bShowIcon, jpOther, gbc, true);
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		// Only thread-view panes get the unread/unfetched count box and the same-board placement
		// box; b also picks the wording of the colour labels further down.
		boolean b = vTabbedPane instanceof V2CThreadViewPane;
		if (b) // スレタブのみ
			jcbShowResToGet = V2CSwingUtil.addCheckBox("未取得・未読レス数を表示する", vTabbedPane.bShowResToGet, jpOther, gbc, true);
		jcbWarnBeforeClosingTabs = V2CSwingUtil.addCheckBox("複数のタブを閉じる時に確認する", bWarnBeforeClosingTabs, jpOther, gbc, true);
		gbc.gridwidth = 1;
		// Indenting the label by a check box's preferred width lines it up with the text of the
		// check boxes above; the inset is undone right after so later rows are not shifted.
		n = new JCheckBox().getPreferredSize().width;
		gbc.insets.left += n;
		jpOther.add(new JLabel("新しいタブの位置："), gbc);
		gbc.insets.left -= n;
		gbc.gridx++;
		JComboBox jcb = jcbNewTabPosition = V2CSwingUtil.createComboBox(new String[]{
				"先頭", "選択タブの前", "選択タブの後", "最後"});
		jcb.setFocusable(false);
		// Stored positions 0 to 3 map to the entries in reverse, so position 3 selects the first
		// entry and 0 the last; getAddTabPosition applies the same 3 - index to map back.
		jcb.setSelectedIndex(3 - iAddTabPosition);
		jpOther.add(jcb, gbc);
		gbc.gridx = 0; gbc.gridy++;
		if (b) { // スレタブのみ
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets.left += 30;
			jcbNewTabPositionC = V2CSwingUtil.addCheckBox("同じ板のスレッドの後に追加", bAddTabPositionC, jpOther, gbc, true);
			gbc.insets.left -= 30;
			gbc.gridwidth = 1;
		}
		// The sign of iTabCloseSelection carries both settings: 0 leaves the box unchecked, a
		// negative value selects the first entry, a positive one the second. getTabCloseSelection
		// rebuilds only -1, 0 or 1, so a stored -5 comes back as -1.
		JCheckBox jcbTmp = jcbTabCloseSel = new JCheckBox("タブを閉じた時：", iTabCloseSelection != 0);
		jcbTmp.setFocusable(false);
		jpOther.add(jcbTmp, gbc);
		gbc.gridx++;
		jcb = jcbTabCloseSelLR = V2CSwingUtil.createComboBox(new String[]{
				"前を選択", "後を選択"});
		jcb.setFocusable(false);
		jcb.setSelectedIndex(iTabCloseSelection > 0 ? 1 : 0);
		jpOther.add(jcb, gbc);
		gbc.gridx = 0; gbc.gridy++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		jcbWheelRotateTab = V2CSwingUtil.addCheckBox("マウスホイール回転でタブ選択", bWheelRotateTab, jpOther, gbc, true);


		n = vTabbedPane.getRestoreOpenTabs();

		JCheckBox roCkboxT = new JCheckBox("次回起動時タブ状態を復元");
		jcbRestoreOpenTabs = roCkboxT;
		// When the pane's value fails V2CMiscUtil.isBool, the box is shown checked but disabled,
		// and getRestoreOpenTabs reports -1 for it instead of a boolean code.
		if(V2CMiscUtil.isBool(n))
			roCkboxT.setSelected(V2CMiscUtil.int2Bool(n));
		else{
			roCkboxT.setEnabled(false);
			roCkboxT.setSelected(true);
		}
		roCkboxT.setFocusable(false);
		jpOther.add(roCkboxT, gbc);


		gbc.gridy++;

		String s = vTabbedPane.getRestoreTabByWheelClickName();
		int ust = vTabbedPane.getUpdateSelectedTab();
		// A null name means the pane has no wheel-click restore: the separator and both boxes
		// below are skipped, and their getters return false or -1. The update box also needs a
		// valid boolean code from the pane.
		if (s != null) {
			gbc.fill = GridBagConstraints.HORIZONTAL;
			jpOther.add(new JSeparator(), gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridy++;
			if(V2CMiscUtil.isBool(ust)) {
				jcbUpdateSelectedTab = V2CSwingUtil.addCheckBox("未取得レス有タブの選択で更新", V2CMiscUtil.int2Bool(ust), jpOther, gbc, true);
			}
			jcbRestoreTabWithWheelClick = V2CSwingUtil.addCheckBox("ホイールクリックで最後に閉じた" + s + "を復元", bRestoreTabWithWheelClick, jpOther, gbc, true);
		}
		gbc.gridwidth = 1;
		/* タブの色 ====================================================================== */
		JPanel jpColor = null;
		int[] ia = vTabbedPane.getTabColorTypes();
		// A null array of colour types skips the whole colour group, leaving jcbTabColors null so
		// that getTabColors returns null.
		if (ia != null) {
			V2CIndexedLabel[] ila = V2CIndexedLabel.createLabelArray(ia, new String[]{
					"無し", (b ? "板・BBSの色" : "板・BBS・お気に入りの色"),
					"ラベルの色", "ラベル・板・BBSの色",
					(b ? "スレッド" : "スレ一覧") + "状態",
					"レスラベルの参照（新着レス）"});
			gbc.gridx = gbc.gridy = 0;
			jpColor = new JPanel(new GridBagLayout());
			jpColor.setBorder(new TitledBorder("タブの色"));
			// The slot order is background, text, left flag, right flag, underline, overline.
			// getTabColors returns values in the same order, so the two must change together.
			JComboBox[] jcba = jcbTabColors = new JComboBox[6];
			jcba[0] = createColorComboBox("背景色：", vTabbedPane.iTabBGColor, ila, jpColor, gbc);
			jcba[1] = createColorComboBox("文字色：", vTabbedPane.iTabFGColor, ila, jpColor, gbc);
			gbc.gridx = 0;
			jpColor.add(new JLabel("　文字色補正："), gbc);
			gbc.gridx++;
			JFormattedTextField jtf = jftfFGColorFactor = new JFormattedTextField(nf);
			jtf.setHorizontalAlignment(SwingConstants.RIGHT);
			jtf.setValue(new Integer(vTabbedPane.nTabFGColorFactor));
			jtf.setColumns(5);
			jpColor.add(jtf, gbc);
			gbc.gridx++;
			jpColor.add(new JLabel("（[黒]-256≦n≦256[白]）"), gbc);
			gbc.gridx = 0; gbc.gridy++;
			jcba[2] = createColorComboBox("左側フラグ色：", vTabbedPane.iTabLeftFlagColor, ila, jpColor, gbc);
			jcba[3] = createColorComboBox("右側フラグ色：", vTabbedPane.iTabRightFlagColor, ila, jpColor, gbc);
			jcba[4] = createColorComboBox("下線色：", vTabbedPane.iTabUnderlineColor, ila, jpColor, gbc);
			jcba[5] = createColorComboBox("上線色：", vTabbedPane.iTabOverlineColor, ila, jpColor, gbc);
		}
		/* ============================================================================== */
		GridBagConstraints gbc0 = V2CSwingUtil.createGridBagConstraints();
		gbc0.fill = GridBagConstraints.HORIZONTAL;
		gbc0.weightx = 1;
		JPanel jpSub = new JPanel(new GridBagLayout());
		// With a colour group, it takes the first row with full horizontal weight and the
		// other-options group goes below it; weightx is then cleared so later cells do not
		// stretch.
		if (jpColor != null) {
			jpSub.add(jpColor, gbc0);
			gbc0.gridy++;
			gbc0.weightx = 0;
		}
		jpSub.add(jpOther, gbc0); gbc0.weightx = 0;
		gbc0.gridy = 0; gbc0.anchor = GridBagConstraints.NORTH;
		jp.add(vTabStyleSP.getPanel(), gbc0);
		gbc0.gridx++;
		jp.add(jpSub, gbc0);
	}
	/**
	 * Adds one labelled row and preselects the entry whose index code equals iCodeCurrent, falling
	 * back to the first entry when none matches. The combo spans the rest of the row, and
	 * gbc.gridy is advanced so that consecutive calls stack rows.
	 */
	private static JComboBox createColorComboBox(String sLabel, int iCodeCurrent, V2CIndexedLabel[] ila, JPanel jpColor, GridBagConstraints gbc) {
		gbc.gridx = 0;
		jpColor.add(new JLabel(sLabel), gbc);
		gbc.gridx++;
 		JComboBox jcb = V2CSwingUtil.createComboBox(ila);
		jcb.setFocusable(false);
		int i, j;
		for (j = i = 0; i < ila.length; i++)
			if (iCodeCurrent == ila[i].getIndex()) {
				j = i; break;
			}
		jcb.setSelectedIndex(j);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		jpColor.add(jcb, gbc);
		gbc.gridwidth = 1; gbc.gridy++;
		return jcb;
	}
	JPanel getPanel() { return jPanel; }
	V2CTabStyleSP getTabStyleSP() { return vTabStyleSP; }
	boolean isShowSingleTab() { return jcbShowSingleTab.isSelected(); }
	/**
	 * Zero stands for no explicit size, matching the n > 0 test the constructor applies to the
	 * stored size.
	 */
	int getFontSize() { return jcbSetFontSize.isSelected() ? V2CSwingUtil.getInt(jsFontSize) : 0; }
	boolean getShowIcon() { return jcbShowIcon.isSelected(); }
	boolean getShowResToGet() { return jcbShowResToGet != null ? jcbShowResToGet.isSelected() : false; }
	boolean getWarnBeforeClosingTabs() { return jcbWarnBeforeClosingTabs.isSelected(); }
	boolean getWheelRotateTab() { return jcbWheelRotateTab.isSelected(); }
	int getAddTabPosition() { return 3 - jcbNewTabPosition.getSelectedIndex(); }
	boolean getAddTabPositionC() { return jcbNewTabPositionC != null ? jcbNewTabPositionC.isSelected() : false; }
	int getTabCloseSelection() { return jcbTabCloseSel.isSelected() ? (jcbTabCloseSelLR.getSelectedIndex() == 0 ? -1 : 1) : 0; }
	
	int getRestoreOpenTabs() { 
		if(jcbRestoreOpenTabs.isEnabled())
			return V2CMiscUtil.bool2Int(jcbRestoreOpenTabs.isSelected()); 
		else
			return -1;
	}
	
	int getUpdateSelectedTab() { return jcbUpdateSelectedTab != null ? V2CMiscUtil.bool2Int(jcbUpdateSelectedTab.isSelected()) : -1; }
	boolean getRestoreTabWithWheelClick() {	return jcbRestoreTabWithWheelClick != null ? jcbRestoreTabWithWheelClick.isSelected() : false; }
	
	/**
	 * Returns seven values: the six selected colour codes in slot order, then the text-colour
	 * correction factor from the formatted field at index 6.
	 */
	int[] getTabColors() {
		JComboBox[] a = jcbTabColors;
		if (a == null) return null;
		int i, cc = 6;
		int[] ia = new int[cc + 1];
		for (i = 0; i < cc; i++)
			ia[i] = ((V2CIndexedLabel)a[i].getSelectedItem()).getIndex();
		ia[cc] = V2CSwingUtil.getInt(jftfFGColorFactor);
		return ia;
	}
	boolean showDialog() {
		return V2CSwingUtil.showOKCancelDialog(jPanel, sName + "タブの設定");
	}
	String getTabName() { return sName; }
	void postConfig() { vTabbedPane.postConfigureTab(this); }
}
