/*
 * Builds a panel for entering one line of text and shows it as a modal prompt through
 * V2CSwingUtil. The constructor stacks optional top text, an optional prefix label beside a
 * stretching text field, and an optional caption below, advancing gridy for each row. The
 * showDialog variants pass the field so it gets the focus, and its text is read back afterwards.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CInputDialog extends JPanel {
	
	JTextField jtfInputText;
	String sTitle;
	
	public V2CInputDialog(String sTopText, String sInitialText, int iColumns, String sTitle) {
		this(sTopText, null, null, sInitialText, iColumns, sTitle);
	}
	
	public V2CInputDialog(
		String sTopText,
		String sPrefix,
		String sInputTextTitle,
		String sInitialText,
		int iColumns,
		String sTitle) {
		super(new GridBagLayout());
		this.sTitle = sTitle;
		
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(1, 2, 6, 2);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		if (sTopText != null) {
			this.add(V2CSwingUtil.wrapStringIntoComponent(sTopText), gbc);
			gbc.gridy++;
		}
		
		JTextField jtf = new V2CTextField(iColumns);
		jtfInputText = jtf;
		// preselect the initial text
		if (sInitialText != null && sInitialText.length() > 0) {
			jtf.setText(sInitialText);
			// Putting the caret at 0 and then moving it to the end selects all of the initial
			// text, so typing replaces it.
			jtf.setCaretPosition(0);
			jtf.moveCaretPosition(sInitialText.length());
		}

		// With a prefix, the label takes column 0 and the field column 1, and the small inner
		// insets keep the two together.
		if (sPrefix != null) {
			gbc.insets = new Insets(2, 10, 2, 1);
			gbc.gridwidth = 1;
			this.add(new JLabel(sPrefix), gbc);
			gbc.gridx++;
			gbc.insets = new Insets(2, 1, 2, 10);
		} else {
			gbc.insets = new Insets(2, 10, 2, 10);
		}
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		this.add(jtf, gbc);
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridx = 0;
		gbc.gridy++;
		if (sInputTextTitle != null) {
			gbc.insets = new Insets(6, 2, 1, 2);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			this.add(V2CSwingUtil.wrapStringIntoComponent(sInputTextTitle), gbc);
			gbc.gridy++;
		}
	}
	
	/**
	 * Returns the text when the helper reports confirmation, otherwise null.
	 */
	String showDialog() {
		if (V2CSwingUtil.showDialogWithFocusRequest(this, sTitle, jtfInputText)) {
			return jtfInputText.getText();
		}
		return null;
	}

	int showDialog(String[] sllButtonLabels, int iDefaultButton) {
		return V2CSwingUtil.showDialogWithFocusRequest(
			this,
			sTitle,
			jtfInputText,
			sllButtonLabels,
			iDefaultButton);
	}

	String getInputString() {
		return jtfInputText.getText();
	}

}
