/*
 * Builds the mouse-click settings page: a grid of rows, one per clickable target, each choosing an
 * action for each of four click kinds, followed by a separate double-click checkbox. Every row
 * goes through the inherited createEntry with the same column labels, panel and shared
 * constraints, and the two sub-panels are then stacked inside the inherited jPanel. saveState
 * writes the checkbox value only after the superclass save reports success.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class V2CMouseClickSP extends V2CMouseOperationSP {
	JCheckBox jcbDoubleClick;

	public V2CMouseClickSP(String name) {
		super(name);
		
		// Column labels for the four click kinds (left, shift+left, middle, shift+middle), passed
		// unchanged to every createEntry call.
		String[] shorts = {"左クリック：", "シフト＋左クリック：", "中（ホイール）クリック：", "シフト＋中クリック："};
		
		// Has four entries, the same count as shorts, and is set before any createEntry call runs.
		clMouseClick = new char[] {'A', 'B', 'a', 'b'};
		
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		JPanel jpMouseOperation = new JPanel(new GridBagLayout());
		jpMouseOperation.setBorder(new TitledBorder("動作割り当て"));
		// Each row passes a title, a short key code and an array of option codes that starts with
		// null. Every call shares jpMouseOperation and gbc, so the rows land in one grid in call
		// order.
		createEntry("板一覧ペインのアイテム、スレ一覧のスレ、ツールバーボタン", null, "G", new String[] {null, "OC","ON","BN"}, shorts, false, jpMouseOperation, gbc);
		createEntry("RSSアイテム（スレ一覧ペイン）", null, "E", new String[] {null, "EX","WC","WN"}, shorts, false, jpMouseOperation, gbc);
		createEntry("スレ一覧更新ボタン", null, "LR", new String[] {null, "lU", "lR", "lA", "lT",}, shorts, false, jpMouseOperation, gbc);
		createEntry("スレッド更新ボタン", null, "TU", new String[] {null, "tU", "tC", "tR", "tA", "tN", "tS",}, shorts, false, jpMouseOperation, gbc);
		createEntry("板一覧検索アイコン（Mac以外）", null, "TF", new String[] {null, "fN", "fP", "fC"}, shorts, false, jpMouseOperation, gbc);
		createEntry("スレ一覧検索アイコン（Mac以外）", null, "LF", new String[] {null, "fF", "fD", "fN", "fP", "fC"}, shorts, false, jpMouseOperation, gbc);
		createEntry("レス表示検索アイコン（Mac以外）", null, "DF", new String[] {null, "fF", "fD", "fN", "fP", "fC"}, shorts, false, jpMouseOperation, gbc);
		createEntry("名前欄", null, "NM", new String[] {null, "NP", "JR"},shorts, false, jpMouseOperation, gbc);
		createEntry("アイコン（Twitter）", null, "SI", new String[] {null, "XU", "RF", "DP", "TF", "RT", "RS", "RA", "UP", "TP", "RP", "CP", "MP", "XT", "SU", "UT"}, shorts, false, jpMouseOperation, gbc);
		createEntry("ユーザ名（Twitter）", null, "SU", new String[] {null, "XU", "UP", "TP", "RP", "CP", "MP", "SU", "UT"}, shorts, false, jpMouseOperation, gbc);
		createEntry("名前（Twitter）", null, "SN", new String[] {null, "XU", "UP", "TP", "RP", "CP", "MP", "SU", "UT"}, shorts, false, jpMouseOperation, gbc);
		createEntry("リツイート元（Twitter）", null, "SR", new String[] {null, "XU", "UP", "TP", "SU", "UT"}, shorts, false, jpMouseOperation, gbc);
		createEntry("ID", null, "ID", new String[] {null, "IP", "AP", "IH", "IT"}, shorts, false, jpMouseOperation, gbc);
		createEntry("レス中の板へのリンク", null, "LB", new String[] {null, "OC","ON","BN"}, shorts, false, jpMouseOperation, gbc);
		createEntry("レス中のスレッドへのリンク", null, "LT", new String[] {null, "OC","ON","BN"}, shorts, false, jpMouseOperation, gbc);
		createEntry("レス中のキャッシュ無し画像リンク", null, "LN", new String[] {null, "DI", "EX", "DA", "DM"}, shorts, false, jpMouseOperation, gbc);
		createEntry("レス中のキャッシュ有画像リンク", null, "LC", new String[] {null,
				"PR" , "PO" , "PS" , "PZ" , "PA" ,
				"VR" , "VO" , "VS" , "VZ" , "VA" ,
				"CT" , "EX" , "RL" , "FL"}, shorts, false, jpMouseOperation, gbc);
		createEntry("レス中のサムネイル画像", null, "LG", new String[] {null,
				"PO" , "PS" , "PZ" , "PA" ,
				"VR" , "VO" , "VS" , "VZ" , "VA" , "SI" ,
				"SS" , "RL" , "PF" , "FL"}, shorts, false, jpMouseOperation, gbc);
		createEntry("レス中の動画リンク", null, "LM", new String[] {null, "PM", "EX", "WC", "WN", "DI", "FL"}, shorts, false, jpMouseOperation, gbc);
		createEntry("レス中のリンク（スレッド・画像・動画以外）", null, "LO", new String[] {null, "EX", "WC", "WN", "DI"}, shorts, false, jpMouseOperation, gbc);

		// The second box uses its own constraints object, so its layout does not depend on the
		// positions left in gbc by the entry rows.
		JPanel jpOther = new JPanel(new GridBagLayout());
		jpOther.setBorder(new TitledBorder("その他"));
		GridBagConstraints gbcOther = V2CSwingUtil.createGridBagConstraints();
		gbcOther.insets = new Insets(0, 2, 2, 2);
		gbcOther.anchor = GridBagConstraints.CENTER;
		// The initial state comes from the stored default. The page itself listens for changes, as
		// it does for the entry rows.
		jcbDoubleClick = V2CSwingUtil.addCheckBox("シフト無し左クリックはダブルクリックで動作する", V2CMouseClickManager.getDoubleClickDefault(), jpOther, gbcOther, true);
		jcbDoubleClick.addActionListener(this);
		gbcOther.gridy ++;
		jpOther.add(new JLabel("（板一覧ペインとスレ一覧ペインのみ）"), gbcOther);

		// New constraints for the outer stack: horizontal fill with weightx 1.0 makes both boxes
		// stretch to jPanel's width, and incrementing gridy places jpOther below the assignments
		// box.
		gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(0, 10, 0, 10);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		jPanel.add(jpMouseOperation, gbc);
		gbc.gridy ++;
		jPanel.add(jpOther, gbc);
	}

	/**
	 * The double-click flag is stored only when the inherited save returns true, and that same
	 * result is passed back to the caller.
	 */
	boolean saveState() {
		boolean b = super.saveState();
		if (b) {
			V2CMouseClickManager.setDoubleClickDefault(jcbDoubleClick.isSelected());
		}
		return b;
	}
}
