/*
 * Builds the settings dialog for posting through p2.2ch.net. It stacks a login sub-panel for mail
 * address and password, an IP-check checkbox, a master "post via p2" checkbox with three mode
 * checkboxes indented under it, and notice labels. The caller builds it with the current settings,
 * calls showDialog, and reads the accessors when it returns true. The panel listens to its own
 * checkboxes. The master box enables or disables the three modes, and selecting any mode clears
 * the other two.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CP2Panel implements ActionListener {

	// メンバ
	JPanel jPanel;
	V2CLoginPanel vLoginPanel;
	/**
	 * Shows the inverse of the stored setting: it is ticked when blP2IgnoreCIP is false, and
	 * getP2IgnoreCIP negates it back.
	 */
	JCheckBox jcbP2CheckCIP;
	JCheckBox jcbPostViaP2;
	JCheckBox jcbP2Hanazono;
	JCheckBox jcbP2OnOff;
	JCheckBox jcbP2ByBoard;

	// コンストラクタ
	public V2CP2Panel(final String sID, final String sPwd, final boolean blP2IgnoreCIP,
	  final boolean blPostViaP2, final boolean blP2Hanazono, final boolean blP2OnOff, final boolean blP2ByBoard) {
		jPanel = new JPanel(new GridBagLayout());
		final GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
		c.anchor = GridBagConstraints.CENTER;

		// ログイン情報
		vLoginPanel = new V2CLoginPanel(sID, sPwd, "メールアドレス：", "パスワード：",
		  null, null, 20, true);
		c.insets = new Insets(5, 5, 10, 5);
		jPanel.add(vLoginPanel.getPanel(), c);

		// The single constraints object c is shared by every add, so gridy must advance before
		// each new row goes below the login panel.
		c.gridy ++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 20, 0, 20);

		// Cookie認証時に IP をチェック
		jcbP2CheckCIP = V2CSwingUtil.addCheckBox("Cookie認証時にIPの同一性をチェックする",
		  ! blP2IgnoreCIP, jPanel, c, true);

		// p2.2ch.net経由で書き込む
		jcbPostViaP2 = V2CSwingUtil.addCheckBox("p2.2ch.net経由で書き込む",
		  blPostViaP2, jPanel, c, true);
		jcbPostViaP2.addActionListener(this);

		// The wider left inset (40 against 20) indents the three mode checkboxes under the master
		// checkbox they depend on.
		c.insets = new Insets(0, 40, 0, 20);

		// 　花園で有効化
		jcbP2Hanazono = V2CSwingUtil.addCheckBox("花園で有効化", blP2Hanazono,
		  jPanel, c, true);
		jcbP2Hanazono.addActionListener(this);

		// 　ツールバーボタンで有効化
		jcbP2OnOff = V2CSwingUtil.addCheckBox("ツールバーボタンで有効化", blP2OnOff,
		  jPanel, c, true);
		jcbP2OnOff.addActionListener(this);

		// 　板毎に有効化
		jcbP2ByBoard = V2CSwingUtil.addCheckBox("板毎に有効化", blP2ByBoard,
		  jPanel, c, true);
		jcbP2ByBoard.addActionListener(this);

		// actionPerformed only updates enabled state on a click, so the initial state must be made
		// to match the master checkbox here.
		if (! blPostViaP2) {
			jcbP2Hanazono.setEnabled(false);
			jcbP2OnOff.setEnabled(false);
			jcbP2ByBoard.setEnabled(false);
		}

		c.insets = new Insets(10, 2, 3, 2);

		// 注意
		addLabel("注意：", jPanel, c);
		c.insets = new Insets(0, 2, 0, 2);
		addLabel("　・アカウントはモリタポログインと共通です。", jPanel, c);
		addLabel("　・予めp2.2ch.netで書き込みを有効にしておいてください。", jPanel, c);
		addLabel("　　（●で書き込む場合はアカウントの設定も。）", jPanel, c);
		addLabel("　・Webブラウザで再現できない問題の報告は",
		  Color.RED, jPanel, c);
		addLabel("　　p2.2ch.netのスレではなくV2Cのスレにお願いします。", 
		  Color.RED, jPanel, c);
	}

	// ラベル追加
	void addLabel(final String s, final JPanel jPanel, final GridBagConstraints c) {
		addLabel(s, null, jPanel, c);
	}

	/**
	 * Advances c.gridy after each add so successive labels stack one per row; a null colour keeps
	 * the default foreground.
	 */
	void addLabel(final String s, final Color foreColor, final JPanel jPanel,
	  final GridBagConstraints c) {
		final JLabel jLabel = new JLabel(s);
		if (null != foreColor) {
			jLabel.setForeground(foreColor);
		}
		jPanel.add(jLabel, c);
		c.gridy ++;
	}

	// 設定ダイアログを表示
	boolean showDialog() {
		final int rc = JOptionPane.showConfirmDialog(V2CMain.v2cMain, jPanel,
		  "p2.2ch.net設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// True only for OK; Cancel or closing the window gives false, and the caller then ignores
		// the checkbox values.
		return (JOptionPane.OK_OPTION == rc);
	}

	// アクション処理
	public void actionPerformed(final ActionEvent e) {
		final Object source = e.getSource();
		if (source == jcbPostViaP2) {
			final boolean f = jcbPostViaP2.isSelected();
			jcbP2Hanazono.setEnabled(f);
			jcbP2OnOff.setEnabled(f);
			jcbP2ByBoard.setEnabled(f);
		} else if (source == jcbP2Hanazono) {
			if (jcbP2Hanazono.isSelected()) {
				jcbP2OnOff.setSelected(false);
				jcbP2ByBoard.setSelected(false);
			}
		} else if (source == jcbP2OnOff) {
			if (jcbP2OnOff.isSelected()) {
				jcbP2Hanazono.setSelected(false);
				jcbP2ByBoard.setSelected(false);
			}
		} else if (source == jcbP2ByBoard) {
			if (jcbP2ByBoard.isSelected()) {
				jcbP2Hanazono.setSelected(false);
				jcbP2OnOff.setSelected(false);
			}
		}
	}

	// アクセサ
	String getID() {
		return vLoginPanel.getID();
	}

	String getPassword() {
		return vLoginPanel.getPasswordString();
	}

	boolean getP2IgnoreCIP() {
		// Undoes the inversion made in the constructor.
		return ! jcbP2CheckCIP.isSelected();
	}

	boolean getPostViaP2() {
		return jcbPostViaP2.isSelected();
	}

	boolean getP2Hanazono() {
		return jcbP2Hanazono.isSelected();
	}

	boolean getP2OnOff() {
		return jcbP2OnOff.isSelected();
	}

	boolean getP2ByBoard() {
		return jcbP2ByBoard.isSelected();
	}

}
