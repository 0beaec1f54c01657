/*
 * Builds and shows the login dialog for the Moritapo service and exposes the values the user
 * entered. The constructor stacks the login fields, a remember-login checkbox, a periodic-check
 * checkbox, a notify-sound selector and a menu-bar notify checkbox in one GridBag column, each
 * placed by bumping gridy. After showDialog returns, the getters read the widgets' current state.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

// V2CMoriLoginPanel - もりたぽログインパネル -
public class V2CMoriLoginPanel {
	JPanel jPanel;
	V2CLoginPanel vLoginPanel;
	JCheckBox jcbSaveCookie, jcbKosoEnqCheck;
	V2CSingleSoundSP sspNotifySound;
	JCheckBox jcbKosoEnqMenuNotify;
	
	public V2CMoriLoginPanel(String sID, String sPass, boolean bSaveCookie, boolean bKosoEnqCheck, String sKosoEnqNotifySound, boolean bKosoEnqMenuNotify) {
		jPanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		
		vLoginPanel = new V2CLoginPanel(sID, sPass, "メールアドレス：", "パスワード：", null, null, 20, true);
		gbc.insets = new Insets(5, 5, 5, 5);
		jPanel.add(vLoginPanel.getPanel(), gbc);
		gbc.gridy++;
		jcbSaveCookie = new JCheckBox("ログインをおぼえておく", bSaveCookie);
		jcbSaveCookie.setFocusable(false);
		gbc.insets = new Insets(5, 10, 1, 10);
		jPanel.add(jcbSaveCookie, gbc);
		gbc.gridy++;
		
		jcbKosoEnqCheck = new JCheckBox("コッソリアンケートを定期的にチェックする", bKosoEnqCheck);
		jcbKosoEnqCheck.setFocusable(false);
		gbc.insets = new Insets(1, 10, 1, 10);
		jPanel.add(jcbKosoEnqCheck, gbc);
		gbc.gridy++;
		
		
		sspNotifySound = new V2CSingleSoundSP("通知音： ");
		sspNotifySound.setSoundName(sKosoEnqNotifySound);
		// The larger left inset indents the sound selector under the periodic-check option. The
		// menu-bar checkbox reuses these same insets.
		gbc.insets = new Insets(1, 30, 5, 10);
		jPanel.add(sspNotifySound.getPanel(), gbc);
		gbc.gridy++;
		
		jcbKosoEnqMenuNotify = new JCheckBox("メニューバーで通知する", bKosoEnqMenuNotify);
		jcbKosoEnqMenuNotify.setFocusable(false);
		jPanel.add(jcbKosoEnqMenuNotify, gbc);
		gbc.gridy++;
	}
	
	boolean showDialog() {
		boolean bLoggedIn = V2C2chBBS.isMoritapoLoggedIn();
		String[] sButtons = bLoggedIn ? new String[] {"OK", "Logout", "Cancel"} : new String[] {"OK", "Cancel"};
		
		// The button labels are the options, so nChoice is a button index, or CLOSED_OPTION (-1)
		// when the window is closed.
		int nChoice = JOptionPane.showOptionDialog(V2CMain.v2cMain, jPanel, "モリタポ ログイン", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, sButtons, sButtons[0]);
		
		// Index 1 is Logout only in the three-button layout. It logs out and returns false, so the
		// caller does not treat it as an accepted login.
		if(bLoggedIn && nChoice == 1) {
			V2CBBS.get2chBBS();
			V2C2chBBS.moritapoLogout();
			return(false);
		}
		else
			return(nChoice == JOptionPane.OK_OPTION);
	}
	
	String getID() {
		return(vLoginPanel.getID());
	}
	
	String getPassword() {
		return(vLoginPanel.getPasswordString());
	}
	
	boolean getRemeberLogin() {
		return(jcbSaveCookie.isSelected());
	}
	boolean getKosoEnqCheck() {
		return(jcbKosoEnqCheck.isSelected());
	}
	
	String getKosoEnqNotifySound() {
		return(sspNotifySound.getSoundName());
	}
	boolean getKosoEnqMenuNotify() {
		return(jcbKosoEnqMenuNotify.isSelected());
	}
}
