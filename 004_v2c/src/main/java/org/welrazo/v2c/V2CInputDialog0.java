/*
 * Shows a modal single-line text prompt in one call. showInputDialog builds a panel with optional
 * top text and a text field whose initial text is preselected. It then returns the field's text if
 * the helper reports confirmation, or null otherwise.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CInputDialog0 extends JPanel {
	
	JTextField jtfInputText;
	String sTitle;
	
	/**
	 * Uses a default field width of 25 columns.
	 */
	static String showInputDialog(String sTopText, String sInitialText, String sTitle) {
		return showInputDialog(sTopText, sInitialText, 25, sTitle);
	}
	
	static String showInputDialog(String sTopText, String sInitialText, int iColumns, String sTitle) {
		return new V2CInputDialog0(sTopText, sInitialText, iColumns, sTitle).showDialog();
	}
	
	/**
	 * Private, so the panel is only built and shown through showInputDialog.
	 */
	private V2CInputDialog0(String sTopText, String sInitialText, int iColumns, String sTitle) {
		super(new GridBagLayout());
		this.sTitle = sTitle;
		
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(1, 2, 1, 2);
		if (sTopText != null) {
			this.add(V2CSwingUtil.wrapStringIntoComponent(sTopText), gbc);
			gbc.gridy++;
		}
		
		JTextField jtf = new V2CTextField(iColumns);
		jtfInputText = jtf;
		// preselect the initial text
		if (sInitialText != null && sInitialText.length() > 0) {
			jtf.setText(sInitialText);
			jtf.setCaretPosition(0);
			jtf.moveCaretPosition(sInitialText.length());
		}

		// The field spans the next row with side insets of 10 and stretches horizontally.
		gbc.insets = new Insets(2, 10, 2, 10);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add(jtf, gbc);
	}
	
	String showDialog() {
		if (V2CSwingUtil.showDialogWithFocusRequest(this, sTitle, jtfInputText)) {
			return jtfInputText.getText();
		}
		return null;
	}

}
