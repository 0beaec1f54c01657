/*
 * Builds a panel for editing the command that launches an external browser. It has a read-only
 * label, a text field prefilled with the given command, and a button that opens a file chooser.
 * showDialog shows the panel in a dialog through V2CSwingUtil and returns the edited text, or null
 * when that call returns false. A chosen file path is inserted at the caret instead of replacing
 * the command.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

public class V2CExtBrowserSP extends JPanel implements ActionListener {
	JTextField jtfCommand;
	JButton jbBrowse;
	JFileChooser jFileChooser;

	public V2CExtBrowserSP(String cmd) {
		super(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1,1,1,1);
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridx = 0;
		gbc.gridy = 0;

		JTextArea jta = new JTextArea(
		  "外部ブラウザを起動するためのコマンドを入力してください。\n" +
		  "\"$LINK\"はリンク文字列に置き換えられます。"
		);
		jta.setEditable(false);
		jta.setOpaque(false);
		jta.setBorder(null);
		this.add(jta, gbc);

		gbc.gridy++;
		jtfCommand = new V2CTextField(cmd, 20);
		jtfCommand.setSelectionStart(0);
		// Selecting the whole initial command lets typing replace it at once; cmd must be non-null
		// because its length is read.
		jtfCommand.setSelectionEnd(cmd.length());
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add(jtfCommand, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		// The button shares the field's row in the next column, and weightx 0 leaves all extra
		// width to the field.
		gbc.gridx++;
		jbBrowse = new JButton("…");
		jbBrowse.setFocusable(false);
		jbBrowse.addActionListener(this);
		this.add(jbBrowse, gbc);
	}

	String showDialog() {
		if (!V2CSwingUtil.showDialogWithFocusRequest(this, "外部ブラウザの設定", jtfCommand)) return null;
		return jtfCommand.getText();
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() != jbBrowse) return;
		// The chooser is created on first use and then reused, so it reopens in the directory it
		// last showed.
		JFileChooser jfc = jFileChooser;
		if (jfc == null) {
			jfc = jFileChooser = new JFileChooser();
			jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}
		int ret = jfc.showOpenDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION) return;
		File file = jfc.getSelectedFile();
		String fname = file.getAbsolutePath();
		
		JTextField c = jtfCommand;
		int pos = c.getCaretPosition();
		try {
			// For example, with the caret at 0 and the path "/bin/x", the path goes before any
			// existing text and the caret then moves to 6.
			c.getDocument().insertString(pos, fname, null);
		} catch (BadLocationException ble) {
			// If the insert fails, the field and caret are left as they were.
			return;
		}
		c.setCaretPosition(pos + fname.length());
	}
}
