/*
 * Panel with a message label and a right-aligned integer field holding a default value; showDialog
 * shows it in an OK/Cancel dialog, and getNumber reads the field afterwards, which only matters
 * when showDialog returned true.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CNumberInputPanel extends JPanel {
    JFormattedTextField jftfNumber;
    String sTitle;

    public V2CNumberInputPanel(String sMessage, int nNumberDefault,  String sTitle) {
	super(new GridBagLayout());
	this.sTitle = sTitle;
	GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
	gbc.insets = new Insets(5, 0, 5, 0);
	add(new JLabel(sMessage), gbc);
	gbc.gridy++;
	NumberFormat nf = NumberFormat.getIntegerInstance();
	// Without grouping, a value such as 12345 is shown and parsed as "12345" rather than "12,345".
	nf.setGroupingUsed(false);
	JFormattedTextField jftf = new JFormattedTextField(nf);
	jftfNumber = jftf;
	jftf.setHorizontalAlignment(JTextField.RIGHT);
	jftf.setValue(new Integer(nNumberDefault));
        jftf.setColumns(10);
	gbc.insets = new Insets(5, 30, 5, 30);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	add(jftf, gbc);
    }

    boolean showDialog() {
	// Uses the main window as the parent.
	return showDialog(V2CMain.v2cMain);
    }
    boolean showDialog(Component comp) {
	// True only for OK; Cancel or closing the dialog gives false.
	return JOptionPane.showConfirmDialog(comp, this, sTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
    }
    int getNumber() {
	return V2CSwingUtil.getInt(jftfNumber);
    }
}
