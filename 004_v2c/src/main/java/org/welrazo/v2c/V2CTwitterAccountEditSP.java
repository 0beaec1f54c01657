/*
 * Edits the per-account options of one Twitter user. The constructor copies the user's current
 * settings into checkboxes and colour buttons. showDialog writes them back on OK.
 * isFilterStreamChanged compares the final checkbox state with the value captured at construction.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class V2CTwitterAccountEditSP {
	final V2CTwitterUser vTwitterUser;

	JPanel jPanel;

	JCheckBox jcbDontUseDM;
	JCheckBox jcbUserStream;
	JCheckBox jcbFilterStream;
	JCheckBox jcbMentionBGColor;
	V2CColorSelectButton csbMentionBGColor;
	JCheckBox jcbWPBGColor;
	V2CColorSelectButton csbWPBGColor;

	boolean bUseFilterStream;

	public V2CTwitterAccountEditSP(V2CTwitterUser pTwitterUser) {
		GridBagConstraints gbc;
		vTwitterUser = pTwitterUser;
		JPanel panel;
		panel = jPanel = new JPanel(new GridBagLayout());

		gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		jcbDontUseDM = V2CSwingUtil.addCheckBox("ダイレクトメッセージ機能を無効にする",
			!pTwitterUser.getUseDM(), panel, gbc, true);

		jcbUserStream = V2CSwingUtil.addCheckBox("UserStreamを使用する",
			pTwitterUser.getUseUserStream(), panel, gbc, true);

		// This initial value is kept so isFilterStreamChanged can tell whether the user toggled
		// the box.
		bUseFilterStream = pTwitterUser.getUseFilterStream();
		jcbFilterStream = V2CSwingUtil.addCheckBox("リストの更新にFilterStreamを使用する",
			bUseFilterStream, panel, gbc, true);

		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.CENTER;

		Color planeBG = pTwitterUser.getMentionBG();
		// A null colour means the option is off, so the box starts checked only when a colour is
		// stored. The button still gets a fallback colour to show if the box is checked later.
		jcbMentionBGColor = new JCheckBox("リプライの背景色：", planeBG != null);
		jcbMentionBGColor.setFocusable(false);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(jcbMentionBGColor, gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx ++;
		csbMentionBGColor = new V2CColorSelectButton(
			(planeBG != null) ? planeBG : new Color(0xff9933));
		panel.add(csbMentionBGColor, gbc);

		gbc.gridx = 0;
		gbc.gridy ++;
		Color planeWP = pTwitterUser.getWritePanelBG();
		jcbWPBGColor = new JCheckBox("投稿欄の背景色：", planeWP != null);
		jcbWPBGColor.setFocusable(false);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(jcbWPBGColor, gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx ++;
		csbWPBGColor = new V2CColorSelectButton(
			(planeWP != null) ? planeWP : new Color(0xe0ffff));
		panel.add(csbWPBGColor, gbc);
		gbc.gridx = 0;
		gbc.gridy ++;
	}

	boolean showDialog() {
		if (!V2CSwingUtil.showOKCancelDialog(
			jPanel, vTwitterUser.getUserName() + "の設定")) {

			return false;
		}
		// An unchecked colour box passes null, which clears that colour instead of saving the
		// button's value.
		vTwitterUser.setWritePanelBG(
			jcbDontUseDM.isSelected(),
			jcbUserStream.isSelected(),
			jcbFilterStream.isSelected(),
			(jcbMentionBGColor.isSelected() ? csbMentionBGColor.getColor() : null),
			(jcbWPBGColor.isSelected() ? csbWPBGColor.getColor() : null));

		// The default colours are refreshed after every OK, even when no colour changed.
		V2CThreadPanel.defaultColorChanged();
		return true;
	}

	/**
	 * Meaningful after showDialog. It compares against the value read at construction, so it
	 * reports a toggle whether or not OK was pressed.
	 */
	boolean isFilterStreamChanged() {
		return (jcbFilterStream.isSelected() != bUseFilterStream);
	}
}
