/*
 * Builds the per-user settings dialog for one V2CTwitterUserProperty, with checkboxes for a
 * replacement name, a name highlight, an avatar and a sound, each preset from the property's
 * current values. showDialog shows it as OK/Cancel and, on OK, passes null for each unchecked item
 * to setProps, which stores and saves them. Avatar and sound rows are offered only when their
 * lists have more than one entry, and the first entry is removed from each combo box.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public class V2CTwitterUserPropertySP
{
	final V2CTwitterUserProperty vTwitterUserProperty;

	JPanel jPanel;
	JCheckBox jcbUserName;
	JTextField jtfUserName;
	JCheckBox jcbHighlightUserName;
	V2CHighlightSelectionPanel vHighlightSelectionPanel;
	JCheckBox jcbIcon;
	JComboBox jcbAvatar;
	JCheckBox jcbPlaySound;
	JComboBox jcbSound;
	JSpinner jsSoundWeight;

	public V2CTwitterUserPropertySP(final V2CTwitterUserProperty vTwitterUserProperty,
		final String sDefaultName)
	{
		this.vTwitterUserProperty = vTwitterUserProperty;

		JPanel p = new JPanel(new GridBagLayout());
		jPanel = p;
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);

		p.add(new JLabel("ユーザ名："), gbc);
		gbc.gridx++;
		p.add(new JLabel(vTwitterUserProperty.getUserName()), gbc);

		gbc.gridx = 0;
		gbc.gridy++;

		String s = vTwitterUserProperty.getReplacedName();
		jcbUserName = V2CSwingUtil.addCheckBox("名前を変更：", s != null, p, gbc, false);
		JTextField jtf = V2CSwingUtil.createTextField(20);
		jtfUserName = jtf;
		// Falls back to the given default name when no replacement is set, so the field is filled
		// either way.
		jtf.setText(s != null ? s : sDefaultName);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		p.add(jtf, gbc);
		gbc.gridwidth = 1;

		gbc.gridx = 0;
		gbc.gridy++;

		V2CGenHighlightStyle vGHS = vTwitterUserProperty.vGenHighlightStyle;
		// NORTH lines the checkbox up with the top of the taller highlight panel; WEST is restored
		// right after.
		gbc.anchor = GridBagConstraints.NORTH;
		jcbHighlightUserName = V2CSwingUtil.addCheckBox("ユーザ名をハイライト：", vGHS != null, p, gbc, false);
		gbc.anchor = GridBagConstraints.WEST;
		vHighlightSelectionPanel = new V2CHighlightSelectionPanel(vGHS != null ? vGHS.getStyle() : null, true);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		p.add(vHighlightSelectionPanel, gbc);
		gbc.gridwidth = 1;

		gbc.gridx = 0;
		gbc.gridy++;

		String[] sa = V2CLocalFileHandler.listAvatarDir();
		// True only if something is left once the first entry is removed below. Otherwise s is
		// null, so the checkbox starts unchecked.
		boolean b = sa.length > 1;
		s = b ? vTwitterUserProperty.getAvatarName() : null;
		jcbIcon = V2CSwingUtil.addCheckBox("アイコンを変更：", s != null, p, gbc, false);
		gbc.gridwidth = 0;

		if (b) {
			JComboBox jcb = V2CSwingUtil.createComboBox(sa);
			jcbAvatar = jcb;
			jcb.setFocusable(false);
			jcb.removeItemAt(0);	//先頭項目を除外
			if (jcb.getItemCount() > 0) {	//一応
				// Index 0 is selected first so a valid item is chosen before the saved name is
				// applied.
				jcb.setSelectedIndex(0);
				if (s != null) jcb.setSelectedItem(s);
			}
			p.add(jcb, gbc);
		}
		else {
			// The checkbox is disabled and unchecked, so jcbAvatar stays null and showDialog never
			// reads it.
			jcbIcon.setEnabled(false);
			JLabel jl = new JLabel("（選択可能なアイコンがありません）");
			jl.setEnabled(false);
			p.add(jl, gbc);
		}

		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy++;

		sa = V2CSoundUtil.createSoundFileListForSetting();
		b = sa.length > 1;
		s = b ? vTwitterUserProperty.getSoundName() : null;
		jcbPlaySound = V2CSwingUtil.addCheckBox("新着音：", s != null, p, gbc, false);

		if (b) {
			JComboBox jcb = V2CSwingUtil.createComboBox(sa);
			jcbSound = jcb;
			jcb.setFocusable(false);
			jcb.removeItemAt(0);	//先頭項目を除外
			if (jcb.getItemCount() > 0) {	//一応
				jcb.setSelectedIndex(0);
				if (s != null) jcb.setSelectedItem(s);
			}
			p.add(jcb, gbc);

			gbc.gridx++;
			p.add(new JLabel("　ウェイト（0≦n≦9）："), gbc);
			gbc.gridx++;

			// Limited to 0..9, the same range setProps clamps to; it exists only when there is a
			// sound list.
			JSpinner js = V2CSwingUtil.createIntSpinner(vTwitterUserProperty.getSoundWeight(), 0, 9);
			jsSoundWeight = js;
			p.add(js, gbc);
		}
		else {
			jcbPlaySound.setEnabled(false);
			JLabel jl = new JLabel("（選択可能な音がありません）");
			jl.setEnabled(false);
			p.add(jl, gbc);
		}

		gbc.gridx = 0;
		gbc.gridy++;
	}

	boolean showDialog()
	{
		if (!V2CSwingUtil.showOKCancelDialog(jPanel, "Twitterユーザ設定")) return false;

		V2CHighlightSelectionPanel vHSP = null;

		if (jcbHighlightUserName.isSelected()) {
			vHSP = vHighlightSelectionPanel;
			// The panel's states are captured only when highlighting is checked; an unchecked box
			// passes null, which clears the stored style.
			vHSP.rememberStates();
		}

		String sName = jcbUserName.isSelected() ? jtfUserName.getText() : null;
		String sAvatar = jcbIcon.isSelected() ? (String)jcbAvatar.getSelectedItem() : null;
		String sSound = jcbPlaySound.isSelected() ? (String)jcbSound.getSelectedItem() : null;
		// Without a sound list there is no spinner and the weight is 0.
		int iWeight = jsSoundWeight != null ? V2CSwingUtil.getInt(jsSoundWeight) : 0;

		vTwitterUserProperty.setProps(sName, vHSP, sAvatar, sSound, iWeight);
		return true;
	}
}
