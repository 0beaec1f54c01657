/*
 * Collects the settings for importing message text from a file: the path, its character encoding
 * and an end line, each prefilled from the user properties. The encoding choices come from a
 * static list trimmed once, at class load, to the names the running JVM supports. The browse
 * button opens a file chooser that writes the picked path into the path field, and showDialog
 * saves path and encoding only when OK is pressed with a non-empty path.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class V2CImportMessageFromFileSettingPanel extends JPanel implements ActionListener {
	static String[] slMessageFileCharsets = new String[] { "windows-31j", "EUC-JP", "Shift_JIS", "UTF-8" };
	static {
		createMessageFileCharsets();
	}
	
	/**
	 * Compacts the list in place: j counts supported names and each one moves down to index j. If
	 * only EUC-JP were unsupported, Shift_JIS moves to index 1, UTF-8 to index 2, and the array is
	 * cut to those three.
	 */
	static void createMessageFileCharsets() {
		final int n = slMessageFileCharsets.length;
		int j = 0, i = 0;
		
		for(; i < n; i++) {
			String cs = slMessageFileCharsets[i];
			if(!Charset.isSupported(cs)) continue;
			if(j < i) slMessageFileCharsets[j] = cs;
			j++;
		}
		
		if(j == n) return;
		
		String[] tmp = new String[j];
		// When no name is supported the method returns here and the array keeps its original four
		// entries.
		if(j == 0) return;
		
		System.arraycopy(slMessageFileCharsets, 0, tmp, 0, j);
		slMessageFileCharsets = tmp;
	}
	
	JTextField jtfFile;
	JButton jbBrowse;
	JComboBox jcbCharset;
	JTextField jtfEOILine;
	
	public V2CImportMessageFromFileSettingPanel() {
		super(new GridBagLayout());
		
		V2CProperty userProp = V2CMain.getUserProperty();
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.LINE_START;
		add(new JLabel("ファイル："), gbc);
		gbc.gridx++;
		
		jtfFile = new JTextField(userProp.get("WritePanel.MessageImportFile", ""), 30);
		add(jtfFile, gbc);
		gbc.gridx++;
		
		jbBrowse = new JButton("参照…");
		jbBrowse.setFocusable(false);
		jbBrowse.addActionListener(this);
		add(jbBrowse, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		
		add(new JLabel("エンコード："), gbc);
		gbc.gridx++;
		
		jcbCharset = V2CSwingUtil.createComboBox(slMessageFileCharsets);
		setCharsetSelection(userProp.get("WritePanel.MessageImportCharset"));
		jcbCharset.setFocusable(false);
		add(jcbCharset, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		
		add(new JLabel("終了行："), gbc);
		gbc.gridx++;
		
		jtfEOILine = new V2CTextField(20);
		jtfEOILine.setText(userProp.get("WritePanel.MessageImportEOILine", "EOI"));
		add(jtfEOILine, gbc);
	}
	
	/**
	 * A missing or empty name falls back by V2CApp.getSystemType(); a name absent from the trimmed
	 * list leaves the current selection as it is.
	 */
	void setCharsetSelection(String charset) {
		if(charset == null || charset.length() == 0) {
			switch(V2CApp.getSystemType()) {
				case 0:
					charset = "EUC-JP";
					break;
				case 3:
					charset = "Shift_JIS";
					break;
				default:
					charset = "windows-31j";
					break;
			}
		}
		for(int i = 0; i < slMessageFileCharsets.length; i++) {
			if(charset.equals(slMessageFileCharsets[i])) {
				jcbCharset.setSelectedIndex(i);
				break;
			}
		}
	}
	
	/**
	 * Returns false on cancel or when the path is empty, storing nothing in either case.
	 */
	boolean showDialog() {
		if(JOptionPane.showOptionDialog(V2CMain.v2cMain, this, "インポートファイルの設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) != JOptionPane.OK_OPTION) {
			return false;
		}
		
		String file = jtfFile.getText();
		if(file == null || file.length() == 0) {
			return false;
		}
		
		V2CProperty userProp = V2CMain.getUserProperty();
		userProp.put("WritePanel.MessageImportFile", file);
		userProp.put("WritePanel.MessageImportCharset", (String)jcbCharset.getSelectedItem());
		return true;
	}
	
	/**
	 * Starts the chooser at the typed path when that file exists, and changes the field only when
	 * the user approves a selection.
	 */
	public void actionPerformed(ActionEvent e) {
		JFileChooser jfc = new JFileChooser();
		
		String file = jtfFile.getText();
		if(file != null && file.length() > 0) {
			File f = new File(file);
			if(f.exists()) {
				jfc.setSelectedFile(f);
			}
		}
		
		jfc.addChoosableFileFilter(new TextFilter());
		if(jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		jtfFile.setText(jfc.getSelectedFile().getAbsolutePath());
	}
	
	/**
	 * Directories pass so the user can navigate; files need a name of at least five characters
	 * ending exactly in .txt, so a.txt passes but .txt and A.TXT do not.
	 */
	private static class TextFilter extends FileFilter {
		public boolean accept(File f) {
			if(f.isDirectory()) return true;
			String fn = f.getName();
			if(fn == null || fn.length() < 5) return false;
			if(fn.endsWith(".txt")) return true;
			return false;
		}
		public String getDescription() {
			return "Text Files (*.txt)";
		}
	}
}
