/*
 * Builds a grid-bag form for editing an external command's label, working folder, command line,
 * icon and open action, and shows it in an OK/Cancel dialog. The constructor fills each field from
 * the given command when there is one. The two "…" buttons both go to actionPerformed, which opens
 * file choosers that either set the folder or insert a path into the command text. showDialog
 * writes the values back into that command, while getExtCommand builds a new command from the same
 * getters.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

/*
 * V2CCMDPropSP.java
 */

public class V2CCMDPropSP implements ActionListener {

	/**
	 * Null when built through the one-argument constructor; then every field starts at its default
	 * and showDialog stores nothing, so the caller reads getExtCommand instead.
	 */
	final V2CExtCommand vExtCommand;

	final JPanel jPanel;

	JTextField jtfLabel;
	JTextField jtfWorkingDirectory;

	JTextField jtfCommand;
	JButton jbBrowseID;
	JButton jbBrowse;

	/**
	 * Stays null unless the constructor got bUseShowIcon true, and getShowIcon reports false in
	 * that case.
	 */
	JCheckBox jcbShowIcon;
	JComboBox jcbIcon;

	JComboBox jcbOpenAction;

	public V2CCMDPropSP(boolean bUseShowIcon) {
		this(null, null, bUseShowIcon);
	}

	public V2CCMDPropSP(V2CExtCommand vExtCommand, boolean bUseShowIcon) {
		this(vExtCommand, null, bUseShowIcon);
	}

	/**
	 * Rows are placed by moving one shared GridBagConstraints: addInput advances gridx past the
	 * columns it spans, and createButton ends the row itself. The label field spans 3 columns,
	 * while the folder and command fields span 2 plus a "…" button.
	 */
	public V2CCMDPropSP(V2CExtCommand vExtCommand,
						V2CToolBarItemButton vItemButton, boolean bUseShowIcon) {
		this.vExtCommand = vExtCommand;

		JPanel jPanel = new JPanel(new GridBagLayout());
		this.jPanel = jPanel;

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		Insets insets = new Insets(2, 2, 2, 2);
		gbc.insets = insets;

		jPanel.add(new JLabel("ラベル："), gbc);
		gbc.gridx++;
		V2CTextField jtfLabel = new V2CTextField(30);
		this.jtfLabel = jtfLabel;
		if (vExtCommand != null)
			jtfLabel.setText(vExtCommand.getLabel());
		addInput(jtfLabel, gbc, 3, 1.0f, jPanel);

		gbc.gridx = 0;
		gbc.gridy++;
		jPanel.add(new JLabel("作業フォルダ："), gbc);
		gbc.gridx++;
		JTextField jtfWorkingDirectory = new JTextField();
		this.jtfWorkingDirectory = jtfWorkingDirectory;
		// The folder field cannot be typed into or focused; it only changes through the browse
		// button's change or delete path.
		jtfWorkingDirectory.setFocusable(false);
		jtfWorkingDirectory.setEditable(false);
		if (vExtCommand != null)
			jtfWorkingDirectory.setText(vExtCommand.getWorkingDirectory());
		addInput(jtfWorkingDirectory, gbc, 2, 1.0f, jPanel);
		// createButton already moved gbc to column 0 of the next row, so the command row below
		// needs no gridy or gridx reset of its own.
		jbBrowseID = createButton("…", jPanel, gbc);

		jPanel.add(new JLabel("コマンド:"), gbc);
		gbc.gridx++;
		JTextField jtfCommand = new V2CTextField();
		this.jtfCommand = jtfCommand;
		if (vExtCommand != null)
			jtfCommand.setText(vExtCommand.getCommand());
		addInput(jtfCommand, gbc, 2, 1.0f, jPanel);
		jbBrowse = createButton("…", jPanel, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		jPanel.add(new JLabel("アイコン："), gbc);
		gbc.gridx = 1;

		// The checkbox starts checked when no toolbar button is given, otherwise it copies that
		// button's setting; the combo after it gets a 10-pixel left inset to separate the two.
		if (bUseShowIcon) {
			JCheckBox jcbShowIcon = new JCheckBox("アイコンを表示する",
				vItemButton == null || vItemButton.getShowIcon());
			this.jcbShowIcon = jcbShowIcon;
			jcbShowIcon.setFocusable(false);
			jPanel.add(jcbShowIcon, gbc);
			gbc.gridx++;
			gbc.insets = new Insets(2, 10, 2, 0);
		}

		JComboBox jcbIcon = V2CSwingUtil.createComboBox(
							V2CLocalFileHandler.listCMDImgDir());
		this.jcbIcon = jcbIcon;
		jcbIcon.setFocusable(false);
		// Index 0 is the "no icon" entry (getIconName maps it to null), so it is the default
		// unless the command names a non-empty icon.
		jcbIcon.setSelectedIndex(0);
		if (vExtCommand != null) {
			String sIconName = vExtCommand.getIconName();
			if (sIconName != null && sIconName.length() > 0)
				jcbIcon.setSelectedItem(sIconName);
		}
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		jPanel.add(jcbIcon, gbc);
		// Restores the shared 2-pixel insets after the icon combo used the wider left inset.
		if (bUseShowIcon)
			gbc.insets = insets;

		gbc.gridwidth = 1;
		gbc.gridy++;
		gbc.gridx = 0;
		jPanel.add(new JLabel("アクション："), gbc);
		gbc.gridx++;
		String[] items = { "コマンドを実行する", "スレ一覧で開く" , };
		JComboBox jcbOpenAction = V2CSwingUtil.createComboBox(items);
		this.jcbOpenAction = jcbOpenAction;
		jcbOpenAction.setFocusable(false);
		int nOpenAction = vExtCommand == null ?
						0 : vExtCommand.getOpenAction();
		// 範囲外の値は先頭の項目にする
		if (nOpenAction >= items.length)
			nOpenAction = 0;
		jcbOpenAction.setSelectedIndex(nOpenAction);
		jPanel.add(jcbOpenAction, gbc);
	}

	/**
	 * Stretches the component horizontally over nWidth columns with weight fWeight, then resets
	 * fill, span and weight so later cells are unaffected. For example, gridx 1 with width 2
	 * leaves gridx at 3, the cell where the "…" button goes.
	 */
	private void addInput(JComponent jcOpe, GridBagConstraints gbc,
										int nWidth, float fWeight, JPanel jPanel) {
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = nWidth;
		gbc.weightx = fWeight;
		jPanel.add(jcOpe, gbc);
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx += nWidth;
	}

	/**
	 * Registers this object as listener so actionPerformed can tell the buttons apart by source,
	 * then ends the row by moving to column 0 of the next one.
	 */
	private JButton createButton(final String sLabel, final JPanel jPanel,
											final GridBagConstraints gbc) {

		JButton jbButton = new JButton(sLabel);
		jbButton.setFocusable(false);
		jbButton.addActionListener(this);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		jPanel.add(jbButton, gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy++;
		gbc.gridx = 0;
		return jbButton;
	}

	/**
	 * The same panel is shown again on each pass, so entries survive a rejected OK. The loop
	 * returns false on Cancel or closing, and only accepts OK once the command text is non-empty
	 * after replaceTab2SP.
	 */
	boolean showDialog() {
		for (;;) {
			int nApproved = JOptionPane.showOptionDialog(V2CMain.v2cMain,
				jPanel, "コマンドのプロパティ", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, null, null);
			if (nApproved != JOptionPane.OK_OPTION)
				return false;
			if (V2CMiscUtil.replaceTab2SP(getCommand()).length() > 0)
				break;
		}
		if (vExtCommand != null) {
			vExtCommand.set(getLabel(), null,
				getWorkingDirectory(), getCommand(), '\0',
				getIconName(), getOpenAction());
			vExtCommand.addCMDButton();
		}
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent aEvent) {

		Object objSource = aEvent.getSource();

		if (objSource == jbBrowseID) {

			// With a folder already set, the user picks 変更 (0, continue to the chooser), 削除 (1,
			// clear and stop) or 中止 (2); closing the dialog gives -1, which also returns with the
			// folder unchanged.
			if (jtfWorkingDirectory.getText().length() > 0) {
				Object[] items = V2CSwingUtil.createJButtonForOptionPane(new String[] { "変更", "削除", "中止" });
				int nBtn = JOptionPane.showOptionDialog(V2CMain.v2cMain,
					V2CSwingUtil.wrapString(
						"作業フォルダの設定を変更します。"),
					"作業フォルダ設定", JOptionPane.DEFAULT_OPTION,
					JOptionPane.PLAIN_MESSAGE,
					null, items, items[0]);
				if (nBtn == 1) {	// 「削除」ボタン
					jtfWorkingDirectory.setText("");
				}
				if (nBtn != 0) {	// 「変更」ボタン以外
					return;
				}
			}

			JFileChooser jfcLocalFile = V2CSwingUtil.createFileChooser();
			jfcLocalFile.setFileSelectionMode(
				JFileChooser.DIRECTORIES_ONLY);
			if (jfcLocalFile.showOpenDialog(jPanel) !=
										JFileChooser.APPROVE_OPTION)
				return;
			jtfWorkingDirectory.setText(
				jfcLocalFile.getSelectedFile().getAbsolutePath());

		} else if (objSource == jbBrowse) {

			JFileChooser jfcLocalFile = V2CSwingUtil.createFileChooser();
			jfcLocalFile.setFileSelectionMode(
				JFileChooser.FILES_AND_DIRECTORIES);
			if (jfcLocalFile.showOpenDialog(jPanel) !=
										JFileChooser.APPROVE_OPTION)
				return;

			// A negative position means insert at the current caret.
			insertCommandString(
				jfcLocalFile.getSelectedFile().getAbsolutePath(), -1);
		}
	}

	/**
	 * Inserts through the document rather than replacing the text, then moves the caret past the
	 * insertion. For example, caret 4 and a 10-character path leave the caret at 14. On
	 * BadLocationException both text and caret stay as they were.
	 */
	private void insertCommandString(String sStr, int nPos) {

		if (nPos < 0)
			nPos = jtfCommand.getCaretPosition();

		try {
			jtfCommand.getDocument().insertString(
								nPos, sStr, null);

		} catch (BadLocationException e) { return; }

		jtfCommand.setCaretPosition(nPos + sStr.length());
	}

	private String getLabel() {
		return V2CMiscUtil.replaceTab2SP(jtfLabel.getText());
	}

	private String getWorkingDirectory() {
		return jtfWorkingDirectory.getText();
	}

	private String getCommand() {
		return jtfCommand.getText();
	}

	/**
	 * The first entry means no icon and yields null; any other selection is returned as its
	 * string.
	 */
	private String getIconName() {
		return jcbIcon.getSelectedIndex() > 0 ?
							(String)jcbIcon.getSelectedItem() : null;
	}

	private int getOpenAction() {
		return jcbOpenAction.getSelectedIndex();
	}

	/**
	 * Builds a new command from the current form values without touching vExtCommand.
	 */
	V2CExtCommand getExtCommand() {
		return V2CExtCommand.createItem(getLabel(), getWorkingDirectory(),
						getCommand(), getIconName(), getOpenAction());
	}

	boolean getShowIcon() {
		return jcbShowIcon != null && jcbShowIcon.isSelected();
	}
}
