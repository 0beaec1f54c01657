/*
 * Lets the user view and edit three line-based files, those named by
 * V2CCookieMonaTicket.CookieMonaTicket, V2CCookieMonaTicketUA.MonaTicketUA and
 * V2CCookieMonaTicketTime.MonaTicketTime, and rewrites only the ones that changed. The constructor
 * first calls getServer, which loads each file into sServer and keeps a copy in sServerBK. It then
 * shows each text in a scrollable JTextArea held in config. saveChanges compares each area with
 * its copy and rewrites a file only when they differ, skipping empty lines. All three arrays are
 * static, so saveChanges acts on the most recently constructed panel and needs one to exist.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class V2CAPISettings8 extends JPanel {
	JPanel jPanel;

	/**
	 * Index 0, 1 and 2 match the cookie, UA and time files in sServer, sServerBK and config alike.
	 */
	static String[] sServer = new String[3];
	static String[] sServerBK = new String[3];
	static JTextArea[] config = new JTextArea[3];

	public V2CAPISettings8() {
		getServer();
		jPanel = new JPanel(new GridBagLayout());

		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();

		JPanel sServerConfigPane;
		sServerConfigPane = new JPanel(new GridBagLayout());
		sServerConfigPane.setBorder(new TitledBorder("MonaTicket対応　追加設定"));
		c.insets = new Insets(1, 7, 1, 7);
		c.gridx = 0;
		c.gridy = 0;
		JLabel l = new JLabel("ここでは参照と行削除だけにとどめ、行追加や修正は行わないでください");
		c.gridy = 0;
		c.gridwidth = 300;
		sServerConfigPane.add(l, c);

		JPanel sServerConfigPane0 = new JPanel(new GridBagLayout());
		sServerConfigPane0.setBorder(new TitledBorder("Server別 Cookie"));
		c.insets = new Insets(2, 7, 2, 7);
		c.gridx = 0;
		c.gridy = 0;

		config[0] = new JTextArea(7, 60);
		config[0].setEditable(true);
		config[0].setText(sServer[0]);
		// Moves the caret to the start so the area opens on the first line rather than at the end
		// of the loaded text.
		config[0].setCaretPosition(0);
		JScrollPane jscrollpane0 = new JScrollPane(config[0]);
		sServerConfigPane0.add(jscrollpane0, c);

		JPanel sServerConfigPane1 = new JPanel(new GridBagLayout());
		sServerConfigPane1.setBorder(new TitledBorder("Server別 UA"));
		c.insets = new Insets(2, 7, 2, 7);
		c.gridx = 0;
		c.gridy = 0;

		config[1] = new JTextArea(7, 60);
		config[1].setEditable(true);
		config[1].setText(sServer[1]);
		config[1].setCaretPosition(0);
		JScrollPane jscrollpane1 = new JScrollPane(config[1]);
		sServerConfigPane1.add(jscrollpane1, c);

		JPanel sServerConfigPane2 = new JPanel(new GridBagLayout());
		sServerConfigPane2.setBorder(new TitledBorder("板別 投稿時刻戻し時間"));
		c.insets = new Insets(2, 7, 2, 7);
		c.gridx = 0;
		c.gridy = 0;

		config[2] = new JTextArea(5, 60);
		config[2].setEditable(true);
		config[2].setText(sServer[2]);
		config[2].setCaretPosition(0);
		JScrollPane jscrollpane2 = new JScrollPane(config[2]);
		sServerConfigPane2.add(jscrollpane2, c);

		// Layout
		c = V2CSwingUtil.createGridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		jPanel.add(sServerConfigPane, c);
		c.gridy++;
		jPanel.add(sServerConfigPane0, c);
		c.gridy++;
		jPanel.add(sServerConfigPane1, c);
		c.gridy++;
		jPanel.add(sServerConfigPane2, c);
	}

	JPanel getPanel() {
		return jPanel;
	}

	/**
	 * Both arrays are set to "" first, so when readLines returns null the area and its copy stay
	 * empty. Lines are joined with a trailing "\n" each, so lines "a" and "b" give "a\nb\n".
	 */
	private static void getServer() {
		sServer[0] = "";
		sServerBK[0] = "";
		sServer[1] = "";
		sServerBK[1] = "";
		sServer[2] = "";
		sServerBK[2] = "";

		// Server別 Cookie
		String[] mts0 = V2CLocalFileHandler.readLines(V2CCookieMonaTicket.CookieMonaTicket, "UTF-8");
		if (mts0 != null) {
			for (int i = 0; i < mts0.length; i++) {
				sServer[0] += mts0[i] + "\n";
			}
			sServerBK[0] = sServer[0];
		}

		// Server別 UA
		String[] mts1 = V2CLocalFileHandler.readLines(V2CCookieMonaTicketUA.MonaTicketUA, "UTF-8");
		if (mts1 != null) {
			for (int i = 0; i < mts1.length; i++) {
				sServer[1] += mts1[i] + "\n";
			}
			sServerBK[1] = sServer[1];
		}

		// 板別 投稿時刻戻し時間
		String[] mts2 = V2CLocalFileHandler.readLines(V2CCookieMonaTicketTime.MonaTicketTime, "UTF-8");
		// Returning early here has the same effect as the nested checks above, since this is the
		// last file.
		if (mts2 == null)
			return;
		for (int i = 0; i < mts2.length; i++) {
			sServer[2] += mts2[i] + "\n";
		}
		sServerBK[2] = sServer[2];
	}

	public static void saveChanges() {
		BufferedWriter w;

		// 変更があったら保存する。
		if (((config[0].getText().length() == 0) && (sServerBK[0].length() != 0)) || (!(config[0].getText().equals((sServerBK[0]))))) {
			w = V2CLocalFileHandler.getBufferedWriter(V2CCookieMonaTicket.CookieMonaTicket, "UTF-8");
			if (w != null) {
				try {
					// Carriage returns are removed before splitting, and empty lines are skipped,
					// so "a\r\n\nb" writes the lines "a" and "b"; clearing the area leaves an
					// empty file.
					String[] lines = config[0].getText().replaceAll("\r", "").split("\n");
					for (int i = 0; i < lines.length; i++) {
						if (!lines[i].isEmpty()) {
							w.write(lines[i]);
							w.newLine();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					V2CLocalFileHandler.closeWriter(w);
				}
			}
		}

		// 変更があったら保存する。
		if (((config[1].getText().length() == 0) && (sServerBK[1].length() != 0)) || (!(config[1].getText().equals((sServerBK[1]))))) {
			// Same change test and rewrite as the cookie block, for the UA file.
			w = V2CLocalFileHandler.getBufferedWriter(V2CCookieMonaTicketUA.MonaTicketUA, "UTF-8");
			if (w != null) {
				try {
					String[] lines = config[1].getText().replaceAll("\r", "").split("\n");
					for (int i = 0; i < lines.length; i++) {
						if (!lines[i].isEmpty()) {
							w.write(lines[i]);
							w.newLine();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					V2CLocalFileHandler.closeWriter(w);
				}
			}
		}

		// 変更があったら保存する。
		if (((config[2].getText().length() == 0) && (sServerBK[2].length() != 0)) || (!(config[2].getText().equals((sServerBK[2]))))) {
			// Same change test and rewrite, for the time file.
			w = V2CLocalFileHandler.getBufferedWriter(V2CCookieMonaTicketTime.MonaTicketTime, "UTF-8");
			if (w != null) {
				try {
					String[] lines = config[2].getText().replaceAll("\r", "").split("\n");
					for (int i = 0; i < lines.length; i++) {
						if (!lines[i].isEmpty()) {
							w.write(lines[i]);
							w.newLine();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					V2CLocalFileHandler.closeWriter(w);
				}
			}
		}

	}
}
