/*
 * Builds the general-settings panel of checkboxes from passed-in values and stored user
 * properties, shows it in an OK/Cancel dialog, and on OK writes the backup, crash-warning and
 * command-line settings back to the user properties. The startup-panel, title-bar, icon and
 * system-tray choices are not saved here; the caller reads them through the getters after
 * showDialog returns. Some boxes are hidden or disabled depending on platform or Java version.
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

public class V2CGeneralSP extends JPanel implements ActionListener
{
	JCheckBox
		jcbAssumeBoardURL, jcbShowStartupPanel,
		jcbShowTitleBar, jcbShowNameOnTitleBar,
		jcbUseV2CIcon, jcbUseSystemTray, jcbSkipCrashWarning,
		jcbBackupLinkHist, jcbSkipWinCrashInfo;

	public V2CGeneralSP(boolean bShowStartupPanel, boolean bShowNameOnTitleBar, boolean bUseDefaultJavaIcon)
	{
		super(new GridBagLayout());

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		Insets   insets = gbc.insets;

		// On Macintosh this box is never created, so jcbAssumeBoardURL stays null and showDialog
		// skips it under the same test.
		if (!V2CApp.isMacintosh()) {
			jcbAssumeBoardURL = V2CSwingUtil.addCheckBox(
					"未知のコマンドライン引数を板のURLと仮定する", V2CApp.assumeBoardURL(), this, gbc, true);

		}
		jcbShowStartupPanel = V2CSwingUtil.addCheckBox(
				"起動ダイアログを表示する", bShowStartupPanel, this, gbc, true);

		jcbShowTitleBar = V2CSwingUtil.addCheckBox(
				"タイトルバーを表示する", !V2CMain.bHideTitleBar, this, gbc, true);

		jcbShowNameOnTitleBar = V2CSwingUtil.addCheckBox(
				"板名・スレタイをタイトルバーに表示する", bShowNameOnTitleBar, this, gbc, true);

		// Built directly rather than through addCheckBox so that on Macintosh it exists but is
		// disabled and not added, and getUseDefaultJavaIcon then returns its initial value.
		JCheckBox bt = new JCheckBox("タイトルバーにV2Cのアイコンを使用する", !bUseDefaultJavaIcon);
		(jcbUseV2CIcon = bt).setFocusable(false);
		if (V2CApp.isMacintosh()) {
			bt.setEnabled(false);
		} else {
			add(bt, gbc);
			gbc.gridy++;
		}

		jcbUseSystemTray = V2CSwingUtil.addCheckBox(
				"最小化時タスクトレイにしまう", V2CMain.getUseSystemTray(), this, gbc, true);

		if (V2CApp.javaVersionLessThan(1, 6)) {
			jcbUseSystemTray.setVisible(false);
		}

		V2CProperty userProperty = V2CApp.getUserProperty();
		V2CPackedPropValue packedValue = userProperty.getPackedValue("Backup.Conf");

		jcbBackupLinkHist = V2CSwingUtil.addCheckBox(
				"設定・状態のバックアップにリンク履歴も含める",
				packedValue != null ?
						packedValue.getBoolean('l') : false, this, gbc, true);

		// The separator row uses wider insets and horizontal fill; both are restored before moving
		// to the next row.
		gbc.insets = new Insets(5, 20, 5, 20);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(new JSeparator(), gbc);

		gbc.fill  = GridBagConstraints.NONE;
		gbc.insets = insets;
		gbc.gridy++;

		// With no stored CrashWarningConf both flags default to false, so both crash-related boxes
		// start checked.
		boolean bSkipCrashWarning, bWinCrashInfo;
		packedValue = userProperty.getPackedValue("CrashWarningConf");
		if (packedValue != null) {
			bSkipCrashWarning = packedValue.getBoolean('c');
			bWinCrashInfo     = packedValue.getBoolean('w');
		} else {
			bSkipCrashWarning = bWinCrashInfo = false;
		}

		jcbSkipCrashWarning = V2CSwingUtil.addCheckBox(
				"前回の異常終了を警告する", !bSkipCrashWarning, this, gbc, true);
		if (V2CApp.isWinType()) {
			jcbSkipCrashWarning.addActionListener(this);
		}

		(jcbSkipWinCrashInfo = bt = new JCheckBox(
				"V2C起動中のWindows終了に関する情報を表示する", !bWinCrashInfo))
				.setFocusable(false);

		// The Windows info box appears only on Windows when not started through the invocation
		// API, and starts disabled if crash warnings are off; elsewhere it exists but stays
		// disabled.
		if (V2CApp.isWinType() && !V2CLauncher.getStartedByInvocationAPI()) {
			if (bSkipCrashWarning) {
				bt.setEnabled(false);
			}
			add(bt, gbc);
			gbc.gridy++;
		} else {
			bt.setEnabled(false);
		}
	}

	boolean
	showDialog()
	{
		boolean ret = V2CSwingUtil.showOKCancelDialog(this, "一般設定");

		if (ret) {
			boolean bSkipCrashWarning = !jcbSkipCrashWarning.isSelected();
			boolean bSkipWinCrashInfo = !jcbSkipWinCrashInfo.isSelected();
			V2CProperty userProperty = V2CApp.getUserProperty();

			String sPackedValueName = "Backup.Conf";
			if (jcbBackupLinkHist.isSelected()) {
				userProperty.put(sPackedValueName, "l");
			} else {
				userProperty.remove(sPackedValueName);
			}

			sPackedValueName = "CrashWarningConf";
			// Both warnings on matches the default when the property is absent, so it is removed;
			// otherwise both flags are packed, e.g. unchecking the crash warning stores c as true.
			if (!bSkipCrashWarning && !bSkipWinCrashInfo) {
				userProperty.remove(sPackedValueName);
			} else {
				V2CPackedPropValue packedValue = new V2CPackedPropValue();
				packedValue.setBoolean('c', bSkipCrashWarning);
				packedValue.setBoolean('w', bSkipWinCrashInfo);
				userProperty.putPackedValue(sPackedValueName, packedValue);
			}

			if (!V2CApp.isMacintosh()) {
				sPackedValueName = "Main.CmdLineArgConf";
				if (jcbAssumeBoardURL.isSelected()) {
					userProperty.put(sPackedValueName, "b");
				} else {
					userProperty.remove(sPackedValueName);
				}
			}
		}
		return ret;
	}

	/**
	 * Wired only on Windows: unchecking the crash warning disables the Windows info box, matching
	 * the state the constructor sets up.
	 */
	public void
	actionPerformed(ActionEvent event)
	{
		jcbSkipWinCrashInfo.setEnabled(jcbSkipCrashWarning.isSelected());
	}

	boolean getShowStartupPanel()
	{
		return jcbShowStartupPanel.isSelected();
	}

	boolean getShowTitleBar()
	{
		return jcbShowTitleBar.isSelected();
	}

	boolean getShowNameOnTitleBar()
	{
		return jcbShowNameOnTitleBar.isSelected();
	}

	boolean getUseDefaultJavaIcon()
	{
		return !jcbUseV2CIcon.isSelected();
	}

	boolean getUseSystemTray()
	{
		return jcbUseSystemTray.isSelected();
	}
}
