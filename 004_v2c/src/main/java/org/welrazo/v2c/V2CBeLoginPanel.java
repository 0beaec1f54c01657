/*
 * Builds the body of the Be login or logout dialog. When V2C2chBBS.vlBEIDListItems is non-null,
 * two red warning labels come first. Below them is either a logout message or a V2CLoginPanel for
 * mail address and password. showDialog shows the panel with OK and Cancel; getID and getPassword
 * then read the login fields.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CBeLoginPanel {

	JPanel				jPanel;
	V2CLoginPanel		vLoginPanel;
	final boolean		bLoggedIn;
	
	
	public V2CBeLoginPanel(boolean bLoggedIn, String sMailAddress, String sPassword) {
		this.bLoggedIn	= bLoggedIn;
		JPanel	jPanel;
		jPanel = this.jPanel = new JPanel(new GridBagLayout());
		GridBagConstraints	gbc = V2CSwingUtil.createGridBagConstraints();
		if (V2C2chBBS.vlBEIDListItems != null ) {
			JLabel	jl;
			jl = new JLabel("有効な BEIDList.txt が存在している場合");
			jl.setForeground(Color.RED);
			gbc.insets = new Insets(5, 5, 0, 5);
			jPanel.add(jl, gbc);
			gbc.gridy++;
			jl = new JLabel("このダイアログのアカウント設定は無視されます。");
			jl.setForeground(Color.RED);
			gbc.insets = new Insets(0, 5, 5, 5);
			jPanel.add(jl, gbc);
			gbc.gridy++;
		}
		if (bLoggedIn) {
			gbc.insets = new Insets(5, 5, 5, 5);
			jPanel.add(new JLabel("Beからログアウトします。"), gbc);
			gbc.gridy++;
		} else {
			vLoginPanel = new V2CLoginPanel(sMailAddress, sPassword,
											"メールアドレス：", "パスワード：",
											null, 35, true);
			gbc.insets = new Insets(5, 5, 5, 5);
			jPanel.add(vLoginPanel.getPanel(), gbc);
			gbc.gridy++;
		}
	}

	/**
	 * showOptionDialog returns the index of the pressed button. OK is index 0, which equals
	 * OK_OPTION; Cancel (1) and closing the window both map to CLOSED_OPTION.
	 */
	int showDialog() {
		String[]	sButtons = { "OK", "Cancel" };
		return	JOptionPane.showOptionDialog(V2CMain.v2cMain, jPanel,
										   "Be ログイン",
										   JOptionPane.DEFAULT_OPTION,
										   JOptionPane.PLAIN_MESSAGE,
										   null,
										   sButtons,
										   sButtons[0]) == JOptionPane.OK_OPTION ? JOptionPane.OK_OPTION : JOptionPane.CLOSED_OPTION;
	}

	/**
	 * vLoginPanel exists only when the panel was built with bLoggedIn false, so these two getters
	 * are valid only in that case.
	 */
	String getID() {
		return vLoginPanel.getID();
	}

	String getPassword() {
		return vLoginPanel.getPasswordString();
	}

}
