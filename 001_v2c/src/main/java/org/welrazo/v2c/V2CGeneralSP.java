/*
 * Builds a panel of check boxes for general options and seeds each box from the constructor
 * arguments, the user property store or static state in V2CMain and V2CApp. The constructor lays
 * out one row per component in a GridBagLayout. showDialog shows the panel in an OK/Cancel dialog
 * and calls applyChanges only when OK is pressed. applyChanges writes some choices straight to the
 * user properties, while the startup panel, title bar, icon and tray boxes are only exposed
 * through getters for the caller. Platform checks decide which boxes are created or added, and
 * applyChanges repeats the Macintosh check so it reads the board URL box only when that box
 * exists.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class V2CGeneralSP extends JPanel implements ActionListener {
	private JCheckBox jcbUseNeoConfig;

	private JCheckBox jcbUseHttpsPost;

	private JCheckBox _showAdWithRounin;

	public V2CGeneralSP(boolean showStartupPanel, boolean showNameOnTitleBar,
			boolean useDefaultJavaIcon) {

		super(new GridBagLayout());
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

		Insets defaultInsets = gbc.insets;

		// On Macintosh this box is never created and stays null, so every read of it must be
		// behind the same check.
		if (!V2CApp.isMacintosh()) {
			jcbAssumeBoardURL = V2CSwingUtil.addCheckBox(
					"未知のコマンドライン引数を板のURLと仮定する", V2CApp
							.assumeBoardURL(), this, gbc, true);
		}

		jcbShowStartupPanel = V2CSwingUtil.addCheckBox("起動ダイアログを表示する",
				showStartupPanel, this, gbc, true);
		jcbShowTitleBar = V2CSwingUtil.addCheckBox("タイトルバーを表示する",
				!V2CMain.bHideTitleBar, this, gbc, true);

		jcbShowNameOnTitleBar = V2CSwingUtil.addCheckBox("板名・スレタイをタイトルバーに表示する",
				showNameOnTitleBar, this, gbc, true);

		JCheckBox jcb;
		// Created on every platform so getUseDefaultJavaIcon always has a box to read; on
		// Macintosh it is disabled and never added to the panel.
		jcb = new JCheckBox("タイトルバーにV2Cのアイコンを使用する", !useDefaultJavaIcon);
		(jcbUseV2CIcon = jcb).setFocusable(false);
		if (V2CApp.isMacintosh()) {
			jcb.setEnabled(false);
		} else {
			add(jcb, gbc);
			gbc.gridy++;
		}
		jcbUseSystemTray = V2CSwingUtil.addCheckBox("最小化時タスクトレイにしまう",
				V2CMain.getUseSystemTray(), this, gbc, true);
		if (V2CApp.javaVersionLessThan(1, 6)) {
			jcbUseSystemTray.setVisible(false);
		}

		V2CProperty userProp = V2CApp.getUserProperty();

		{
			boolean bBackupHist;

			V2CPackedPropValue packedVal = userProp
					.getPackedValue("Backup.Conf");

			// A missing Backup.Conf entry means link history is not backed up.
			bBackupHist = (packedVal == null) ? false : packedVal
					.getBoolean('l');
			jcbBackupLinkHist = V2CSwingUtil.addCheckBox(
					"設定・状態のバックアップにリンク履歴も含める", bBackupHist, this, gbc,
					true);
		}

		jcbUseNeoConfig = V2CSwingUtil.addCheckBox("各設定メニュー選択時にリスト付き設定を使用する",
				userProp.getBoolean("UseNeoConfig", true), this, gbc,
				true);
		jcbUseNeoConfig.setFocusable(false);

		jcbUseHttpsPost = V2CSwingUtil.addCheckBox("2ch.netの書き込みにHTTPS通信を利用する",
				userProp.getBoolean("UseHttpsPost", false),
				this, gbc, true);
		jcbUseHttpsPost.setFocusable(false);

		_showAdWithRounin = V2CSwingUtil.addCheckBox("浪人利用時も広告を表示する",
				userProp.getBoolean("ShowAdWithRounin", false),
				this, gbc, true);
		_showAdWithRounin.setFocusable(false);

		// The wider insets and horizontal fill apply only to the separator and are restored right
		// after, so later rows keep the default layout.
		gbc.insets = new Insets(5, 20, 5, 20);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(new JSeparator(), gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = defaultInsets;
		gbc.gridy++;

		{
			boolean bSkipCrash = false;
			boolean bSkipWinCrash = false;
			V2CPackedPropValue packedVal = userProp
					.getPackedValue("CrashWarningConf");

			// The stored flags mean "skip", so the boxes start inverted; with no entry, both boxes
			// start checked.
			if (packedVal != null) {
				bSkipCrash = packedVal.getBoolean('c');
				bSkipWinCrash = packedVal.getBoolean('w');
			}

			jcbSkipCrashWarning = V2CSwingUtil.addCheckBox(
					"前回の異常終了を警告する", !bSkipCrash, this, gbc, true);

			if (V2CApp.isWinType()) {
				jcbSkipCrashWarning.addActionListener(this);
			}

			(jcbSkipWinCrashInfo = new JCheckBox(
					"V2C起動中のWindows終了に関する情報を表示する", !bSkipWinCrash))
					.setFocusable(false);

			// The box is always created so applyChanges and actionPerformed can read it, but it is
			// shown only on Windows when not started by the invocation API.
			if (!V2CApp.isWinType()
					|| V2CLauncher.getStartedByInvocationAPI()) {
				jcbSkipWinCrashInfo.setEnabled(false);
			} else {
				if (bSkipCrash) {
					jcbSkipWinCrashInfo.setEnabled(false);
				}
				add(jcbSkipWinCrashInfo, gbc);
				gbc.gridy++;
			}
		}
	}

	/**
	 * Returns the OK/Cancel result so the caller knows whether to read the getter-only settings.
	 */
	boolean showDialog() {
		boolean bRet = V2CSwingUtil.showOKCancelDialog(this, "一般設定");
		if (bRet) {
			applyChanges();
		}
		return bRet;
	}

	void applyChanges() {
		// Despite their names, these hold the inverse of the boxes, so they are the skip flags
		// stored under 'c' and 'w', matching how the constructor reads them.
		boolean bCrashWarn = !jcbSkipCrashWarning.isSelected();
		boolean bWinCrashInfo = !jcbSkipWinCrashInfo.isSelected();

		V2CProperty uprop = V2CApp.getUserProperty();
		String key;

		key = "Backup.Conf";
		if (jcbBackupLinkHist.isSelected()) {
			uprop.put(key, "l");
		} else {
			uprop.remove(key);
		}

		key = "CrashWarningConf";
		// The entry is removed only when both boxes are checked, e.g. warning on and info on gives
		// false and false; the constructor then treats the missing entry as both checked.
		if (bCrashWarn || bWinCrashInfo) {

			V2CPackedPropValue packedVal = new V2CPackedPropValue();
			packedVal.setBoolean('c', bCrashWarn);
			packedVal.setBoolean('w', bWinCrashInfo);
			uprop.putPackedValue(key, packedVal);

		} else {
			uprop.remove(key);
		}

		// Must match the constructor's Macintosh check, or jcbAssumeBoardURL would be null here.
		if (!V2CApp.isMacintosh()) {
			key = "Main.CmdLineArgConf";
			if (jcbAssumeBoardURL.isSelected()) {
				uprop.put(key, "b");
			} else {
				uprop.remove(key);
			}
		}

		key = "UseNeoConfig";
		if (jcbUseNeoConfig.isSelected()) {
			uprop.remove(key);
		} else {
			uprop.putBoolean(key, false);
		}

		// Stored only when true, because an absent key reads as false in the constructor.
		key = "UseHttpsPost";
		if (jcbUseHttpsPost.isSelected()) {
			uprop.putBoolean(key, true);
		} else {
			uprop.remove(key);
		}

		key = "ShowAdWithRounin";
		// Besides storing the choice, this pushes it to V2CMain at once.
		if (_showAdWithRounin.isSelected()) {
			uprop.putBoolean(key, true);
			V2CMain.setAdVisibleWithRounin(true);
		} else {
			uprop.remove(key);
			V2CMain.setAdVisibleWithRounin(false);
		}
	}

	// implements ActionListener --------------------------------------

	// The Windows shutdown info option is only meaningful while crash warnings are on.
	@Override
	public void actionPerformed(ActionEvent ev) {
		jcbSkipWinCrashInfo.setEnabled(jcbSkipCrashWarning.isSelected());
	}

	boolean getShowStartupPanel() {
		return jcbShowStartupPanel.isSelected();
	}

	boolean getShowTitleBar() {
		return jcbShowTitleBar.isSelected();
	}

	boolean getShowNameOnTitleBar() {
		return jcbShowNameOnTitleBar.isSelected();
	}

	boolean getUseDefaultJavaIcon() {
		return !jcbUseV2CIcon.isSelected();
	}

	boolean getUseSystemTray() {
		return jcbUseSystemTray.isSelected();
	}

	JCheckBox jcbAssumeBoardURL;

	JCheckBox jcbShowStartupPanel;

	JCheckBox jcbShowTitleBar;

	JCheckBox jcbShowNameOnTitleBar;

	JCheckBox jcbUseV2CIcon;

	JCheckBox jcbUseSystemTray;

	JCheckBox jcbSkipCrashWarning;

	JCheckBox jcbBackupLinkHist;

	JCheckBox jcbSkipWinCrashInfo;
}

// end of V2CGeneralSP.java
