/*
 * Builds the titled "hide" settings panel from the current V2CNGWordMatrix flags: check boxes for
 * reference and ID chain hiding, transparency options and the hide cache, plus a chain-depth
 * spinner. postConfig writes every control back in a single setNGFlags call.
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

public class V2CResHideFlagsSP {
	// 全体
	JPanel jPanel;
	// 連鎖非表示［参照］
	JCheckBox jcbRecursiveHide;
	JSpinner jsMaxRecDepth;
	// 連鎖非表示［ID］
	JCheckBox jcbIDRecursiveHide;
	// 透明非表示
	JCheckBox jcbTransparentHide;
	JCheckBox jcbIgnoreItemTP;
	JCheckBox jcbPopupTPHide;
	// 前回非表示のレスを非表示
	JCheckBox jcbUseResHideCache;

	public V2CResHideFlagsSP() {
		JPanel jpFlags = new JPanel(new GridBagLayout());
		jPanel = jpFlags;
		jpFlags.setBorder(new TitledBorder("非表示"));

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		Insets insetsOriginal = gbc.insets;
		Insets insetsLeftAndRight = new Insets(0, 10, 0, 10);
		gbc.insets = insetsLeftAndRight;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		jcbRecursiveHide = V2CSwingUtil.addCheckBox("連鎖非表示［参照］",
			V2CNGWordMatrix.getRecursive(), jpFlags, gbc, false);

		Insets insetsWithRightPadding = new Insets(0, 0, 0, 3);
		gbc.insets = insetsWithRightPadding;
		jpFlags.add(new JLabel("最大深さ"), gbc);
		gbc.gridx += 1;
		// Keeps the stored depth within the spinner's bounds of 1 to 100 before it is shown.
		JSpinner spinnerTest = V2CSwingUtil.createIntSpinner(V2CMiscUtil.restrictRange(
			1, V2CNGWordMatrix.getMaxRecDepth(), 100), 1, 100);
		jsMaxRecDepth = spinnerTest;
		// NONE keeps the spinner at its preferred width. HORIZONTAL is restored so the following
		// label still stretches.
		gbc.fill = GridBagConstraints.NONE;
		jpFlags.add(spinnerTest, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx += 1;
		// Only the range label takes extra width, so leftover space goes to the row's end. The
		// weight is reset so later cells do not also claim it.
		gbc.weightx = 1.0;
		jpFlags.add(new JLabel("(1≦n≦100)"), gbc);
		gbc.weightx = 0;

		// Returns to column 0 of the next row with the side insets used by the check boxes.
		gbc.insets = insetsLeftAndRight;
		gbc.gridx = 0;
		gbc.gridy += 1;
		jcbIDRecursiveHide = V2CSwingUtil.addCheckBox("連鎖非表示［ID］",
			V2CNGWordMatrix.getIDRecursive(), jpFlags, gbc, true);

		jcbTransparentHide = V2CSwingUtil.addCheckBox("透明非表示",
			V2CNGWordMatrix.bTransparent, jpFlags, gbc, false);
		// REMAINDER makes this check box the last cell of the transparency row.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		jcbIgnoreItemTP = V2CSwingUtil.addCheckBox("個別の透明設定を無視",
			V2CNGWordMatrix.bIgnoreItemTP, jpFlags, gbc, true);

		gbc.gridx = 0;
		gbc.weightx = 1.0;
		jcbPopupTPHide = V2CSwingUtil.addCheckBox("ポップアップで透明レスを表示",
			V2CNGWordMatrix.bIgnoreTPonPopup, jpFlags, gbc, true);

		jcbUseResHideCache = V2CSwingUtil.addCheckBox("前回非表示のレスを非表示",
			V2CNGWordMatrix.getUseCache(), jpFlags, gbc, true);
	}

	JPanel getPanel() {
		return jPanel;
	}

	/**
	 * The arguments follow setNGFlags' parameter order, so a new control must be inserted at the
	 * matching position.
	 */
	void postConfig() {
		V2CNGWordMatrix.setNGFlags(
			jcbRecursiveHide.isSelected(),
			V2CSwingUtil.getInt(jsMaxRecDepth),
			jcbIDRecursiveHide.isSelected(),
			jcbTransparentHide.isSelected(),
			jcbIgnoreItemTP.isSelected(),
			jcbPopupTPHide.isSelected(),
			jcbUseResHideCache.isSelected());
	}
}
