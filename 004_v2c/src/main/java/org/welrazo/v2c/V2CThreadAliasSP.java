/*
 * Builds the panel for a dialog that sets a thread's alias title. The alias field starts from the
 * current title or alias, and the reset button puts the original title back. Non-Twitter threads
 * also get a numbering section whose checkbox, format and number come from the packed property
 * Thread.TitleAliasConf: (keys 'n' and 'W'), or else default to 1 and a part%n template. The apply
 * button writes the formatted title into the alias field. Callers run showDialog and then read the
 * getters; this class stores nothing.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public class V2CThreadAliasSP implements ActionListener {

	JPanel jPanel;
	String sOriginalTitle;
	JTextField jtfTitle;
	JButton jbReset;
	/**
	 * The checkbox, format field, spinner and apply button stay null for Twitter threads, and
	 * getUseFormat then returns false.
	 */
	JCheckBox jcbUseFormat;
	JTextField jtfFormat;
	JSpinner jsSeqNum;
	JButton jbApply;

	public V2CThreadAliasSP(V2CThreadItem vti) {
		final String sTitle = vti.getTitle();
		final String sTitleOrAlias = vti.getTitleOrAlias();
		GridBagConstraints gbc;
		JPanel jp = new JPanel(new GridBagLayout());
		jPanel = jp;
		// One constraints object is reused for every cell, so any property changed for one
		// component must be reset before the next component is added.
		gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(2, 10, 5, 0);
		sOriginalTitle = sTitle;
		gbc.anchor = GridBagConstraints.EAST;
		jp.add(new JLabel("スレタイ： "), gbc);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(0, 5, 0, 3);
		jp.add(new JLabel(sTitle), gbc);
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 10, 2, 0);
		jp.add(new JLabel("別名： "), gbc);
		gbc.gridx++;
		V2CTextField jtf = new V2CTextField(sTitleOrAlias, 30);
		jtfTitle = jtf;
		gbc.weightx = 2.0d;
		gbc.insets = new Insets(0, 0, 0, 3);
		gbc.gridwidth = 2;
		jp.add(jtf, gbc);
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx += 2;
		JButton jb = new JButton("リセット");
		jbReset = jb;
		jb.setFocusable(false);
		jb.addActionListener(this);
		gbc.insets = new Insets(0, 0, 0, 10);
		jp.add(jb, gbc);
		if (vti.isTwitter() == false) {
			gbc.gridy++;
			gbc.gridx = 0;
			gbc.insets = new Insets(10, 20, 5, 20);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			jp.add(new JSeparator(), gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridy++;
			gbc.insets = new Insets(0, 0, 0, 3);

			V2CPackedPropValue tci = vti.getProperty().getPackedValue("Thread.TitleAliasConf:");
			// A stored configuration means numbering was in use, so it pre-checks the checkbox.
			final boolean bTCI = tci != null;
			final int n;
			final String sTCI;
			if (bTCI) {
				n = tci.getInt('n');
				sTCI = tci.getString('W');
			} else {
				n = 1;
				sTCI = "タイトル part%n";
			}

			{
				gbc.gridx = 1;
				jcbUseFormat = V2CSwingUtil.addCheckBox("通し番号を付ける", bTCI, jp,
						gbc, false);
			}
			{
				jtf = new V2CTextField(sTCI, 15);
				jtfFormat = jtf;
				gbc.weightx = 1f;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(0, 3, 0, 10);
				jp.add(jtf, gbc);
				gbc.weightx = 0;
				gbc.fill = GridBagConstraints.NONE;
			}
			gbc.gridy++;
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets = new Insets(0, 0, 0, 3);
			jp.add(new JLabel("番号： "), gbc);
			gbc.gridx++;
			// Accepts numbers from -1000000000 to 1000000000.
			jsSeqNum = V2CSwingUtil.createIntSpinner(n, -1000000000, 1000000000);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 3, 0, 10);
			jp.add(jsSeqNum, gbc);
			gbc.gridx++;
			jb = new JButton("適用");
			jbApply = jb;
			jb.setFocusable(false);
			jb.addActionListener(this);
			gbc.insets = new Insets(0, 0, 0, 10);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			jp.add(jb, gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridy++;
			gbc.gridx = 1;
			gbc.gridwidth = 2;
			gbc.anchor = GridBagConstraints.CENTER;
			jp.add(new JLabel("（%nは番号に、%%は%に置換されます）"), gbc);
		}
	}

	boolean showDialog() {
		return V2CSwingUtil.showOKCancelDialog(jPanel, "別名の設定");
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		final Object source = ae.getSource();
		// Reset restores the original title and turns numbering off when that section exists.
		if (source == jbReset) {
			jtfTitle.setText(sOriginalTitle);
			if (jcbUseFormat != null) {
				jcbUseFormat.setSelected(false);
			}
		} else if (source == jbApply) {
			String s = jtfFormat.getText();
			int n = getSeqNum();
			s = V2CThreadItem.replaceTabTitleString(s, n);
			jtfTitle.setText(s);
			jcbUseFormat.setSelected(true);
		}
	}

	String getTitleText() {
		return jtfTitle.getText();
	}

	boolean getUseFormat() {
		return jcbUseFormat != null ? jcbUseFormat.isSelected() : false;
	}

	String getFormatText() {
		return jtfFormat.getText();
	}

	int getSeqNum() {
		return V2CSwingUtil.getInt(jsSeqNum);
	}

}
