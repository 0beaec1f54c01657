/*
 * Builds a two-column grid of caption and value labels describing one thread, and shows it in an
 * information dialog over the main window. The constructor fills the whole panel at once, one
 * addLine call per row. showThreadPropertyPanel builds a panel and shows it in one step.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CThreadPropertyPanel {
	static void showThreadPropertyPanel(V2CThreadItem vThreadItem) {
		V2CThreadPropertyPanel v2ctpp = new V2CThreadPropertyPanel(
				vThreadItem);
		v2ctpp.showMessage();
	}

	private final JPanel jPanel;

	private final V2CThreadItem vThreadItem;

	public V2CThreadPropertyPanel(V2CThreadItem vThreadItemParam) {
		final GridBagConstraints gbc = V2CSwingUtil
				.createGridBagConstraints();
		final JPanel jPanelParam = new JPanel(new GridBagLayout());
		this.jPanel = jPanelParam;
		this.vThreadItem = vThreadItemParam;

		final boolean bThreadItemIsTwitter = vThreadItemParam.isTwitter();

		// Each cell gets a 2-pixel margin on every side.
		gbc.insets = new Insets(2, 2, 2, 2);

		addLine("タイトル：", vThreadItemParam.getTitle(), jPanelParam, gbc);
		String s = vThreadItemParam.getTitleAlias();
		// The alias row appears only when the thread has an alias.
		if (s != null) {
			addLine("別名：", s, jPanelParam, gbc);
		}
		addLine("URL：", vThreadItemParam.getFormalURLString(), jPanelParam, gbc);
		V2CBoardItem vboard = vThreadItemParam.getBoardItem();
		addLine("板名：", vThreadItemParam.getBoardName() + " [" + vboard.getBBS().getName(vboard)
				+ ']', jPanelParam, gbc);
		long ts = vThreadItemParam.getBirthday();

		s = null;
		// Only a positive timestamp is formatted. Otherwise s stays null and the row shows its
		// caption alone.
		if (ts > 0l) {
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy/MM/dd(E) HH:mm:ss", Locale.JAPANESE);
			// The time is shown in the zone held by V2CBBS.tzWritePreview rather than the JVM
			// default.
			sdf.setTimeZone(V2CBBS.tzWritePreview);
			s = sdf.format(new Date(ts));
		}
		addLine("スレ立：", s, jPanelParam, gbc);

		File flLocalFile;
		if (bThreadItemIsTwitter) {
			flLocalFile = V2CTwitterBBS.getLocalFile(vThreadItemParam);
		} else {
			flLocalFile = vThreadItemParam.getLocalFile();
		}

		// File.length gives 0 for a file that does not exist, so the Log and size rows then show
		// their captions with no value.
		int nBytesRecorded = (int) flLocalFile.length();

		addLine("Log：", nBytesRecorded > 0 ? flLocalFile.getAbsolutePath() : null, jPanelParam, gbc);

		addLine("サイズ：", nBytesRecorded > 0 ? nBytesRecorded + " bytes" : null, jPanelParam, gbc);

		final int nResGet = vThreadItemParam.getNResGet();
		// The fetched-responses row is left out entirely when the count is zero.
		if (nResGet > 0) {
			s = String.valueOf(nResGet);
			addLine("既得レス数：", s, jPanelParam, gbc);
		}

		s = V2CThreadList.speedString(vThreadItemParam);
		addLine(V2CThreadList.slColumnLabel[13][0] + "：", s, jPanelParam, gbc);
	}

	/**
	 * Places the caption right-aligned at the current cell. If a value is given, it goes
	 * left-aligned in the next column, and gridx is set back to 0. gridy always advances. For
	 * example, from gridx 0 and gridy 3, a call with a value fills cells (0,3) and (1,3) and
	 * leaves gridx at 0 and gridy at 4.
	 */
	private void addLine(String s1, String s2, final JPanel jPanel,
			final GridBagConstraints gbc) {
		gbc.anchor = GridBagConstraints.EAST;
		jPanel.add(new JLabel(s1), gbc);
		if (s2 != null) {
			++gbc.gridx;
			gbc.anchor = GridBagConstraints.WEST;
			jPanel.add(new JLabel(s2), gbc);
			gbc.gridx = 0;
		}
		++gbc.gridy;
	}

	/**
	 * showMessageDialog is modal, so this call returns only after the user closes the dialog.
	 */
	void showMessage() {
		JOptionPane.showMessageDialog(V2CMain.v2cMain, jPanel, "スレッドのプロパティ",
				JOptionPane.INFORMATION_MESSAGE);
	}
}
