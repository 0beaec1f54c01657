/*
 * Builds a settings form holding a directory panel and an optional launcher memory cap in
 * megabytes, then on OK passes the chosen directory and cap to the launcher. The constructor fills
 * the form from the given cap, and showDialog reads it back, sending 0 when the box is unchecked.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CLauncherSettingPanel extends JPanel {

	V2CDirectorySettingPanel vDirectorySettingPanel;
	JCheckBox jcbMaxMemory;
	JFormattedTextField jftfMaxMemory;

	public V2CLauncherSettingPanel(int nMaxMemory) {
		super(new GridBagLayout());

		JPanel jpMemory;
		JLabel jlLabel;
		GridBagConstraints vConstraints = new GridBagConstraints();
		NumberFormat vNumberFormat = NumberFormat.getIntegerInstance();
		// Grouping is off so values like 1024 show and parse without separators.
		vNumberFormat.setGroupingUsed(false);

		// V2CDirectorySettingPanel
		vDirectorySettingPanel = new V2CDirectorySettingPanel(false);

		// option "Launcher Max Memory"
		jpMemory = new JPanel();
		// A negative cap is treated as 0, meaning no cap; the checkbox starts ticked only for a
		// positive value.
		if (nMaxMemory < 0) { nMaxMemory = 0; }
		jcbMaxMemory = new JCheckBox("メモリ使用量の上限[MB]:", nMaxMemory > 0);
		jcbMaxMemory.setFocusable(false);
		jpMemory.add(jcbMaxMemory);
		// With no cap, the field is prefilled with the JVM's current maximum heap in MB, for
		// example 536870912 bytes gives 512.
		if (nMaxMemory == 0) {
			long lMaxMemory   = Runtime.getRuntime().maxMemory();
			if (V2CApp.isMacintosh() && V2CApp.javaVersionEqualTo(1, 4)) {
				// leave 80MB out of the reported maximum on Mac with Java 1.4
				lMaxMemory -= 80*1024*1024;
			}
			nMaxMemory = Math.round(lMaxMemory/(1024.0f*1024.0f));
		}
		jftfMaxMemory = new JFormattedTextField(vNumberFormat);
		jftfMaxMemory.setHorizontalAlignment(JTextField.RIGHT);
		jftfMaxMemory.setValue(new Integer(nMaxMemory));
		jftfMaxMemory.setColumns(6);
		jpMemory.add(jftfMaxMemory);

		vConstraints.gridx = 0; vConstraints.gridy = 0;
		vConstraints.anchor = GridBagConstraints.WEST;
		add(vDirectorySettingPanel, vConstraints);
		vConstraints.gridy++; add(jpMemory, vConstraints);
		// The restart notice is centered, and the anchor is reset to WEST afterwards.
		vConstraints.gridy++; vConstraints.anchor = GridBagConstraints.CENTER;
		jlLabel = new JLabel("＊＊ 以上の変更はV2Cの再起動後に有効 ＊＊");
		add(jlLabel, vConstraints); vConstraints.anchor = GridBagConstraints.WEST;
		vConstraints.gridy++;
	}

	void showDialog() {
		int nOption = JOptionPane.showOptionDialog(
			V2CMain.v2cMain, this, "Launcher Setting",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
			null, null, null);
		// Any result other than OK, including closing the window, discards the changes.
		if (nOption != 0) { // != OK
			return;
		}
		String sV2CDirectory = vDirectorySettingPanel.getDirectory();
		// A null directory aborts without saving anything.
		if (sV2CDirectory == null) {
			return;
		}
		int nMaxMemory;
		if (jcbMaxMemory.isSelected()) {
			nMaxMemory = V2CSwingUtil.getInt(jftfMaxMemory);
		} else {
			nMaxMemory = 0;
		}
		V2CLauncher.setV2CArgs(sV2CDirectory, nMaxMemory, true);
	}
}
