/*
 * Builds the settings page that assigns mouse-over actions to each kind of element in a post view
 * and holds two extra popup options. The constructor fills one titled panel with a row per element
 * type through the inherited createEntry. Each row gets the same three modifier labels, and a
 * second panel gets a popup-delay spinner and a close-on-click checkbox. Both panels are stacked
 * into the inherited jPanel. saveState lets the superclass save the assignment rows first, then
 * pushes the spinner and checkbox values into V2CAbstractThreadPanel and V2CLink.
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

public class V2CMouseOverSP extends V2CMouseOperationSP {

	JSpinner jsPopupDelay;

	JCheckBox jcbClickToCloseImagePopupFromLink;

	public V2CMouseOverSP(String title) {
		super(title);

		// Three row labels, one per modifier state; the third names the Command key on macOS and
		// the Control key elsewhere.
		String[] smOperationLabels = {
			"（修飾キー無し）：",
			"シフト：",
			V2CApp.isMacintosh() ? "コマンド：" : "コントロール：",
		};

		// Three operation characters, the same count as the modifier labels above;
		// getOperationArray hands back this same array.
		clMouseClick = new char[] { 'A', 'B', 'C' };

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		JPanel jpCommands = new JPanel(new GridBagLayout());
		jpCommands.setBorder(new TitledBorder("動作割り当て"));

		// Each entry gets a short key and an option-code array that always starts with null; all
		// of them share smOperationLabels, false, jpCommands and gbc, so the rows stack in the one
		// panel.
		createEntry("名前欄", null, "nm", new String[] { null, "NP" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("アイコン（Twitter）", null, "si", new String[] {
				null, "UP", "TP", "RP", "CP", "MP", "UI" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("ユーザ名（Twitter）", null, "su", new String[] {
				null, "UP", "TP", "RP", "CP", "MP", "UI" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("名前（Twitter）", null, "sn", new String[] {
				null, "UP", "TP", "RP", "CP", "MP", "UI" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("リツイート元（Twitter）", null, "sr", new String[] {
				null, "UP", "TP", "UI" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("ID", null, "id", new String[] { null, "IP", "AP" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("Be", null, "be", new String[] { null, "BP", "BI", "BA", "BF" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("レス中のスレッドへのリンク", null, "lt", new String[] { null, "PT", "PI" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("レス中のキャッシュ無し画像リンク", null, "ln", new String[] {
				null, "PI", "DI" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("レス中のキャッシュ有画像リンク", null, "lc", new String[] { null, "PH", "PX", "PR", "PO",
				"PS", "PZ", "PA", "CT" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("レス中のサムネイル画像", null, "lg", new String[] { null, "PH", "PX", "PR", "PO",
				"PS", "PZ", "PA" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("本文中の@user（Twitter）", null, "lu", new String[] { null, "VP", "PP" },
				smOperationLabels, false, jpCommands, gbc);
		createEntry("本文中の#hash（Twitter）", null, "lh", new String[] { null, "HP" },
				smOperationLabels, false, jpCommands, gbc);

		JPanel jpSubCommands = new JPanel(new GridBagLayout());
		jpSubCommands.setBorder(new TitledBorder("その他"));
		GridBagConstraints gbc2 = V2CSwingUtil.createGridBagConstraints();
		gbc2.insets = new Insets(5, 40, 5, 5);
		jpSubCommands.add(new JLabel("ポップアップ遅延時間："), gbc2);
		gbc2.gridx++;
		// The stored delay is clamped into the spinner's 10..10000 range before use, e.g. 5
		// becomes 10 and 20000 becomes 10000, so the initial value is always one the spinner
		// accepts.
		jsPopupDelay = V2CSwingUtil.createIntSpinner(
				Math.min(Math.max(V2CAbstractThreadPanel.nPopupDelay, 10), 10000), 10, 10000);
		// The spinner sits flush against its label; only the label on the left keeps the 40-pixel
		// indent.
		gbc2.insets.left = gbc2.insets.right = 0;
		jpSubCommands.add(jsPopupDelay, gbc2);
		gbc2.gridx++;
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gbc2.anchor = GridBagConstraints.WEST;
		gbc2.weightx = 1.0;
		gbc2.insets = new Insets(5, 5, 5, 20);
		jpSubCommands.add(new JLabel("ミリ秒 (10≦n≦10000)"), gbc2);
		gbc2.anchor = GridBagConstraints.CENTER;
		gbc2.weightx = 0.0;
		gbc2.gridx = 0;
		gbc2.gridy++;
		gbc2.fill = GridBagConstraints.HORIZONTAL;
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gbc2.insets = new Insets(0, 40, 2, 40);
		// Starts a new full-width row below the delay row, seeded from the current V2CLink
		// setting.
		jcbClickToCloseImagePopupFromLink = V2CSwingUtil.addCheckBox(
				"レス表示欄のリンクからの画像ポップアップはマウスクリックで閉じる",
				V2CLink.bClickToCloseImagePopupFromLink, jpSubCommands, gbc2, true);

		GridBagConstraints gbc3 = V2CSwingUtil.createGridBagConstraints();
		gbc3.insets = new Insets(0, 10, 0, 10);
		gbc3.fill = GridBagConstraints.HORIZONTAL;
		gbc3.weightx = 1.0;
		// Both panels share one constraint object and differ only in gridy, so they fill the
		// page's width and stack vertically.
		jPanel.add(jpCommands, gbc3);
		gbc3.gridy++;
		jPanel.add(jpSubCommands, gbc3);
	}

	/**
	 * Returns the field itself rather than a copy, so a caller sees and shares the 'A', 'B', 'C'
	 * array set in the constructor.
	 */
	char[] getOperationArray() {
		return clMouseClick;
	}

	@Override
	boolean saveState() {
		boolean b = super.saveState();

		V2CLink.setClickToCloseImagePopupFromLink(jcbClickToCloseImagePopupFromLink.isSelected());
		V2CAbstractThreadPanel.setPopupDelay(V2CSwingUtil.getInt(jsPopupDelay));

		return b;
	}

}
