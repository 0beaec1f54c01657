/*
 * Builds and shows a modal dialog for update settings, with labels for the updater's status and
 * last check time and two checkboxes seeded from V2CUpdater's flags. showPanel publishes the panel
 * in a static volatile field only while its dialog is open, so updateStatus can refresh the labels
 * during that window. OK and the check-now button both save the flags, and check-now also starts a
 * check if online mode allows.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CUpdateSettingPanel extends JPanel {
	static volatile V2CUpdateSettingPanel vUpdateSettingPanel;

	JLabel jlUpdatingLabel;
	JLabel jlLastCheckTime;
	JCheckBox jcbAutoCheck;
	JCheckBox jcbCheckTestVersion;

	// アップデート設定のダイアログを表示する
	static void showPanel() {
		try {
			vUpdateSettingPanel = new V2CUpdateSettingPanel();
			vUpdateSettingPanel.showDialog();
		} finally {
			// The finally clears the field even if the dialog throws, so updateStatus never
			// touches a closed panel.
			vUpdateSettingPanel = null;
		}
	}

	static void updateStatus() {
		// Reading the volatile field once into a local keeps the null check and the call on the
		// same reference if showPanel clears it meanwhile.
		final V2CUpdateSettingPanel up = vUpdateSettingPanel;
		if (up != null)
			up.updateState();
	}

	// コンストラクタ
	public V2CUpdateSettingPanel() {
		super(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;

		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.WEST;
		jlUpdatingLabel = new JLabel("");
		jlUpdatingLabel.setForeground(Color.RED);
		add(jlUpdatingLabel, gbc);

		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		jlLastCheckTime = new JLabel("");
		add(jlLastCheckTime, gbc);

		gbc.gridy++;
		jcbAutoCheck =
			new JCheckBox("自動で1日1回更新をチェックする",
				V2CUpdater.getAutoCheck());
		jcbAutoCheck.setFocusable(false);
		gbc.insets = new Insets(1, 10, 1, 2);
		add(jcbAutoCheck, gbc);

		gbc.gridy++;
		jcbCheckTestVersion =
			new JCheckBox("人柱版もチェックする",
				V2CUpdater.getCheckTestVersion());
		jcbCheckTestVersion.setFocusable(false);
		gbc.insets = new Insets(1, 10, 1, 2);
		add(jcbCheckTestVersion, gbc);
	}

	void showDialog() {
		updateState();
		final Object as[] = V2CSwingUtil.createJButtonForOptionPane(new String[] {
			"OK",
			"今すぐチェック",
			"キャンセル"
		});
		final int ret = JOptionPane.showOptionDialog(
			V2CMain.v2cMain,
			this,
			"V2Cの更新チェック",
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			null,
			as,
			as[0]);

		// Index 0 is OK, 1 is check-now and 2 is cancel, while closing the window gives -1, so
		// both cancel and close save nothing.
		switch (ret) {
		case 0:
		case 1:
			V2CUpdater.setCond
				(jcbAutoCheck.isSelected(),
				jcbCheckTestVersion.isSelected());
			if (ret == 1 && V2CApp.checkOnlineMode())
				V2CUpdater.startCheck(true);
			break;
		default:
			// 何もしない。
			break;
		}
	}

	void updateState() {
		jlUpdatingLabel.setText(V2CUpdater.getStatusString());
		{
			final SimpleDateFormat sdf =
				new SimpleDateFormat("yyyy/MM/dd HH:mm");
			String ts = "  最終チェック時刻： ";
			final long t = V2CUpdater.getLastCheckTime();
			// A time of zero or less counts as never checked, so only the label prefix is shown.
			if (t > 0)
				ts = new StringBuffer().append(ts)
					.append(sdf.format(new Date(t))).toString();
			jlLastCheckTime.setText(ts);
		}
	}
}
