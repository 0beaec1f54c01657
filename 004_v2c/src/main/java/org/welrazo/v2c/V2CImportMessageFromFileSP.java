/*
 * Sub-panel for choosing a text file to import messages from, its character encoding and an end
 * line. The fields start from the user properties WritePanel.MessageImportFile,
 * MessageImportCharset and MessageImportEOILine. The "…" button opens a file chooser filtered to
 * .txt files and writes the chosen absolute path into a read-only field. showDialog shows the
 * panel in an OK/Cancel dialog, after which postConfig saves the path and charset, returning false
 * without saving when no file is set. The charset list is trimmed once, when the class loads, to
 * the names the running JVM supports.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/*
 * ファイルからの書き込みインポート設定サブパネルクラス。
 */
public class V2CImportMessageFromFileSP extends JPanel implements ActionListener {

	/**
	 * Combo box indexes equal array indexes, which setCharsetSelection relies on when it selects
	 * by name.
	 */
	static String[] slMessageFileCharsets = {
		"windows-31j",
		"EUC-JP",
		"Shift_JIS",
		"UTF-8",
	};

	JTextField jtfFile;
	JButton jbBrowse;
	JComboBox jcbCharset;
	JTextField jtfEOILine;

	static {

		/*
		 * 未対応の文字コードは省く
		 */
		createMessageFileCharsets();
	}

	/**
	 * Moves supported names to the front in place, keeping their order, then copies them to a
	 * shorter array. Example: if EUC-JP were unsupported, the result would be windows-31j,
	 * Shift_JIS, UTF-8.
	 */
	static void createMessageFileCharsets() {

		int nCountOriginal = slMessageFileCharsets.length;

		int nCountValid = 0;
		for (int i = 0; i < nCountOriginal; i++) {
			String s = slMessageFileCharsets[i];
			if (Charset.isSupported(s)) {
				// While no unsupported name has been skipped, each name is already in place and is
				// not rewritten.
				if (nCountValid < i) {
					slMessageFileCharsets[nCountValid] = s;
				}
				nCountValid++;
			}
		}
		if (nCountValid == nCountOriginal) {
			//shrinkが必要ない
			return;
		}

		String[] sl = new String[nCountValid];
		// With no valid name, nothing was moved, so the original list is still intact.
		if (nCountValid == 0) {
			//有効な文字コードがなければ元の配列のまま
			return;
		}

		//shrink
		System.arraycopy(slMessageFileCharsets, 0, sl, 0, nCountValid);
		slMessageFileCharsets = sl;
	}

	public V2CImportMessageFromFileSP(boolean bNoBorder) {
		super(new GridBagLayout());

		if (!bNoBorder) {
			this.setBorder(new TitledBorder("ファイルのインポート"));
		}

		V2CProperty up = V2CMain.getUserProperty();

		GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
		gc.insets = new Insets(1, 10, 1, 0);
		this.add(new JLabel("ファイル："), gc);
		gc.gridx++;

		JTextField jtf = new JTextField(
			up.get("WritePanel.MessageImportFile", ""),
		30);
		this.jtfFile = jtf;
		// Read-only, so the path comes only from the chooser or the saved property.
		jtf.setEditable(false);
		this.add(jtf, gc);
		gc.gridx++;

		JButton jb = new JButton("…");
		this.jbBrowse = jb;
		jb.setFocusable(false);

		jb.addActionListener(this);
		gc.insets = new Insets(0, 10, 0, 10);
		this.add(jb, gc);
		gc.gridx = 0;
		gc.gridy++;

		gc.insets = new Insets(1, 10, 1, 0);
		this.add(new JLabel("エンコード："), gc);
		gc.gridx++;

		JComboBox jcb = V2CSwingUtil.createComboBox(slMessageFileCharsets);
		this.jcbCharset = jcb;
		String s = up.get("WritePanel.MessageImportCharset");
		// Must run after jcbCharset is assigned, because it selects within that box.
		this.setCharsetSelection(s);	//UI初期化
		jcb.setFocusable(false);
		this.add(jcb, gc);
		gc.gridx = 0;
		gc.gridy++;

		this.add(new JLabel("終了行："), gc);
		gc.gridx++;

		JTextField jte = new V2CTextField(20);
		this.jtfEOILine = jte;
		jte.setText(up.get("WritePanel.MessageImportEOILine", "EOI"));
		this.add(jte, gc);
	}

	void setCharsetSelection(String s) {
		// A missing or empty saved value picks a default by system type: 0 gives EUC-JP, 3 gives
		// Shift_JIS, and any other gives windows-31j.
		if (s == null || s.length() == 0) {
			switch (V2CApp.getSystemType()) {
				case 0:
					s = "EUC-JP"; break;
				case 3:
					s = "Shift_JIS"; break;
				default:
					s = "windows-31j";
			}
		}
		// A name not in the list, for example one trimmed as unsupported, leaves the box's initial
		// selection unchanged.
		for (int i = 0; i < slMessageFileCharsets.length; i++) {
			if (s.equals(slMessageFileCharsets[i])) {
				this.jcbCharset.setSelectedIndex(i);
				break;
			}
		}
	}

	boolean showDialog() {
		return V2CSwingUtil.showOKCancelDialog(this, "インポートファイルの設定");
	}

	boolean postConfig() {
		String file = this.jtfFile.getText();
		// An empty path saves nothing and reports failure.
		if (file == null || file.length() == 0) {
			return false;
		}
		V2CProperty up = V2CMain.getUserProperty();
		up.put("WritePanel.MessageImportFile", file);
		up.put("WritePanel.MessageImportCharset", (String)this.jcbCharset.getSelectedItem());
		return true;
	}

	public void actionPerformed(ActionEvent ev) {
		JFileChooser jfc = V2CSwingUtil.createFileChooser();
		String file = this.jtfFile.getText();
		if (file != null && file.length() > 0) {
			File f = new File(file);
			// Preselects the current path only if that file still exists.
			if (f.exists()) {
				jfc.setSelectedFile(f);
			}
		}
		TextFilter tf = new TextFilter();
		jfc.addChoosableFileFilter(tf);
		jfc.setFileFilter(tf);
		if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		this.jtfFile.setText(jfc.getSelectedFile().getAbsolutePath());
	}

	/*
	 * テキストファイル用フィルタ。
	 */
	private static class TextFilter extends FileFilter {

		@Override
		public boolean accept(File aFile) {
			if (aFile.isDirectory()) {
				return true;
			}
			String sName = aFile.getName();
			// Requires at least one character before ".txt", so a file named just ".txt" is
			// rejected; only an all-lowercase or all-uppercase extension matches, so ".Txt" does
			// not.
			if (sName == null || sName.length() < (/*1文字+".txt"*/1 + 4)) {
				return false;
			}
			return sName.endsWith(".txt") || sName.endsWith(".TXT");
		}

		@Override
		public String getDescription() {
			return "Text Files (*.txt)";	//$NON-NLS-1$
		}
	}
}
