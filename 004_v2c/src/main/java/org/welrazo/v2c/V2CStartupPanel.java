/*
 * Builds the startup dialog panel: checkboxes for restoring tabs and for showing the title bar and
 * menu bar, plus a status label updated while startup runs. The constructor seeds each box from
 * the current settings and keeps those initial values in boolean fields. showStartupPanel blocks
 * in a modal option dialog until hideStartupPanel hides it or the user presses Exit. putResults
 * then writes back only the settings that changed, and it does so at most once.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/*
 * 起動時のスプラッシュウィンドウ（風パネル）
 */
public class V2CStartupPanel extends JPanel {
	/**
	 * This holds a value only while the dialog is shown and is cleared after it closes;
	 * hideStartupPanel dereferences it, so that method must be called inside that window.
	 */
	volatile JDialog jdStartupDialog;
	JCheckBox jcbRestoreOpenTableTabs;
	JCheckBox jcbRestoreOpenDisplayTabs;
	JCheckBox jcbShowTitleBar;
	JCheckBox jcbShowMenuBar;
	JLabel jlStatus;
	/**
	 * Initial checkbox values; putResults compares the live selections against these so that
	 * unchanged settings are not rewritten.
	 */
	boolean bRestoreOpenTableTabs;
	boolean bRestoreOpenDisplayTabs;
	boolean bShowTitleBar;
	boolean bShowMenuBar;
	boolean bResultsAlreadyPut;

	/*
	 * コンストラクタ
	 */
	public V2CStartupPanel() {
		super(new GridBagLayout());
		GridBagConstraints gbc;
		final int x = 0;
		final int y = 0;
		gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 2, 2, 2);
		final JLabel jlRestoreTab = new JLabel("前回終了時のタブを復元する　　　　　");
		// REMAINDER makes the heading span the whole row, and the checkboxes below reset gridwidth
		// to 1 so that two fit side by side.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jlRestoreTab, gbc);
		V2CProperty vp;
		gbc.gridy++;
		vp = V2CApp.getUserProperty();
		boolean bRestoreOpenTableTabsInit = vp.getBoolean("TablePane.RestoreOpenTabs", true);
		jcbRestoreOpenTableTabs = new JCheckBox("スレ一覧", this.bRestoreOpenTableTabs = bRestoreOpenTableTabsInit);
		jcbRestoreOpenTableTabs.setFocusable(false);
		gbc.gridwidth = 1;
		// The 20-pixel left inset indents the first checkbox of each row under its heading, and
		// the inset is reset to 2 for the second box.
		gbc.insets = new Insets(2, 20, 2, 2);
		add(jcbRestoreOpenTableTabs, gbc);
		gbc.gridx++;
		gbc.insets = new Insets(2, 2, 2, 2);
		boolean bRestoreOpenDisplayTabsInit = vp.getBoolean("Main.RestoreOpenTabs", true);
		jcbRestoreOpenDisplayTabs = new JCheckBox("レス表示", this.bRestoreOpenDisplayTabs = bRestoreOpenDisplayTabsInit);
		jcbRestoreOpenDisplayTabs.setFocusable(false);
		add(jcbRestoreOpenDisplayTabs, gbc);
		gbc.gridx = x;
		gbc.gridy++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		final JLabel jlUIComp = new JLabel("UIコンポーネントの表示　　　　　");
		add(jlUIComp, gbc);
		gbc.gridy++;
		boolean bShowTitleBarInit = !V2CMain.bHideTitleBar;
		jcbShowTitleBar = new JCheckBox("タイトルバー", this.bShowTitleBar = bShowTitleBarInit);
		jcbShowTitleBar.setFocusable(false);
		gbc.gridwidth = 1;
		gbc.insets = new Insets(2, 20, 2, 2);
		add(jcbShowTitleBar, gbc);
		gbc.gridx++;
		gbc.insets = new Insets(2, 2, 2, 2);
		boolean bIsMacintosh = V2CApp.isMacintosh();
		// On Macintosh the menu-bar box is never created, so jcbShowMenuBar stays null and
		// putResults skips it under the same platform check.
		if (!bIsMacintosh) {
			boolean bShowMenuBarInit = V2CMain.getShowMenuBar();
			jcbShowMenuBar = new JCheckBox("メニューバー", this.bShowMenuBar = bShowMenuBarInit);
			jcbShowMenuBar.setFocusable(false);
			add(jcbShowMenuBar, gbc);
		}
		gbc.gridx = x;
		gbc.gridy++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		jlStatus = new JLabel("starting ...");
		add(jlStatus, gbc);
		gbc.gridy++;
		if (bIsMacintosh && V2CMacQuaquaSupport.isQuaquaInstalled()) {
			final String o_sQuaquaVersion;
			String sQuaquaVersion = V2CMacQuaquaSupport.getVersion();
			if (sQuaquaVersion != null) {
				o_sQuaquaVersion = "[ Quaqua " + sQuaquaVersion + " installed ]";
			} else {
				o_sQuaquaVersion = "[ Quaqua installed ]";
			}
			final JLabel jlQuaqua = new JLabel(o_sQuaquaVersion);
			final Font font = jlQuaqua.getFont();
			if (font != null) {
				// The note is drawn at 70% of the label font size, so a 12-point font becomes 8.4
				// points.
				jlQuaqua.setFont(font.deriveFont(font.getSize() * 0.7f));
			}
			gbc.insets = new Insets(2, 40, 2, 2);
			add(jlQuaqua, gbc);
		}
	}

	void showStartupPanel() {
		Object[] ao = { "Exit" };
		final JOptionPane jop = new JOptionPane(this, JOptionPane.QUESTION_MESSAGE,
			JOptionPane.DEFAULT_OPTION, V2CMain.getV2CIcon(true), ao, null);
		jdStartupDialog = jop.createDialog(null, "V2C " + V2CReleaseInfo.getVersionOrName());
		// A dialog from JOptionPane.createDialog is modal, so this call blocks until the user
		// presses Exit or hideStartupPanel hides the dialog.
		jdStartupDialog.setVisible(true);
		jdStartupDialog.dispose();
		jdStartupDialog = null;
		Object o = jop.getValue();
		// The value equals the Exit option only when that button was pressed; hiding or closing
		// the dialog leaves some other value, so startup continues.
		if (o != null && o == ao[0]) {
			V2CApp.immediateExit(0, true);
		}
		// If hideStartupPanel already saved the results, the guard in putResults makes this call a
		// no-op.
		putResults();
	}

	void hideStartupPanel() {
		// Results are saved before the dialog is hidden, while the checkboxes still reflect the
		// user's choice.
		putResults();
		jdStartupDialog.setVisible(false);
	}

	void setStatus(String s) {
		jlStatus.setText(s);
	}

	boolean getRestoreOpenTableTabs() {
		return jcbRestoreOpenTableTabs.isSelected();
	}

	boolean getRestoreOpenDisplayTabs() {
		return jcbRestoreOpenDisplayTabs.isSelected();
	}

	void putResults() {
		if (bResultsAlreadyPut) {
			return;
		}
		/* 2度呼ばれてもいい様にしておく */
		bResultsAlreadyPut = true;
		/* タブを開いた状態で終了させるかどうかの結果を保存 */
		V2CProperty vp = V2CApp.getUserProperty();
		// A true selection removes the key, which relies on the default of true used when the key
		// is absent; only false is stored explicitly.
		final boolean bOpenTablePane = jcbRestoreOpenTableTabs.isSelected();
		if (bOpenTablePane != bRestoreOpenTableTabs) {
			if (bOpenTablePane) {
				vp.remove("TablePane.RestoreOpenTabs");
			} else {
				vp.putBoolean("TablePane.RestoreOpenTabs", false);
			}
		}
		final boolean bOpenDisplayPane = jcbRestoreOpenDisplayTabs.isSelected();
		if (bOpenDisplayPane != bRestoreOpenDisplayTabs) {
			if (bOpenDisplayPane) {
				vp.remove("Main.RestoreOpenTabs");
			} else {
				vp.putBoolean("Main.RestoreOpenTabs", false);
			}
		}
		/* タイトルバー、メニューバーの表示設定の変更 */
		boolean bShowTitleBar = jcbShowTitleBar.isSelected();
		if (bShowTitleBar != this.bShowTitleBar) {
			// The title-bar preference is stored inverted, as a hide flag.
			V2CMain.bHideTitleBar = !bShowTitleBar;
			V2CMain.saveTitleBarConf();
		}
		if (!V2CApp.isMacintosh()) {
			boolean bShowMenuBar = jcbShowMenuBar.isSelected();
			if (bShowMenuBar != this.bShowMenuBar) {
				V2CMain.setShowMenuBar(bShowMenuBar);
			}
		}
	}
}
