/*
 * Builds a panel that pairs a highlight-selection panel with an integer threshold field and shows
 * it in an OK/Cancel dialog to collect both. The constructor places the selection panel across the
 * top row, with a label and a right-aligned number field beneath it. The field starts at the
 * item's threshold, raised to at least the minimum. showDialog returns the entered threshold or
 * -1, and the style getters delegate to the same selection panel.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CCountHighlightItemSP extends JPanel
{
    V2CHighlightSelectionPanel vHighlightSelectionPanel;
    JFormattedTextField jftfThreshold;
    int nMinimumValue;

    public V2CCountHighlightItemSP(int nMinimumValue)
    {
        this(null, nMinimumValue);
    }
    /**
     * countHighlightItem may be null, as the one-argument constructor passes; the field then
     * starts at nMinimumValue.
     */
    public V2CCountHighlightItemSP(V2CCountHighlightItem countHighlightItem, int nMinimumValue)
    {
	super(new GridBagLayout());
	this.nMinimumValue = nMinimumValue;
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
	final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
	// Turning grouping off makes the field show and parse plain digits, such as 1000 with no
	// separators.
	numberFormat.setGroupingUsed(false);
	vHighlightSelectionPanel = new V2CHighlightSelectionPanel(countHighlightItem, true);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	add(vHighlightSelectionPanel, gridBagConstraints);
	gridBagConstraints.fill = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridy++;
	// Saved so it can be restored after the 5-pixel top gap used only for the threshold row.
	Insets saveInsets = gridBagConstraints.insets;
	gridBagConstraints.insets = new Insets(5, 0, 0, 0);
	add(new JLabel("しきい値： "), gridBagConstraints);
        gridBagConstraints.gridx++;
	jftfThreshold = new JFormattedTextField(numberFormat);
	jftfThreshold.setHorizontalAlignment(JFormattedTextField.RIGHT);
	// Example: a stored threshold of 2 with a minimum of 5 shows 5.
	final int nValue = (countHighlightItem != null)
	    ? Math.max(countHighlightItem.getThreshold(), nMinimumValue)
	    : nMinimumValue;
	jftfThreshold.setValue(new Integer(nValue));
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        add(jftfThreshold, gridBagConstraints);
	gridBagConstraints.fill = 0;
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy++;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gridBagConstraints.insets = saveInsets;
	gridBagConstraints.anchor = GridBagConstraints.CENTER;
    }
    int showDialog()
    {
	// Cancelling or closing the dialog returns -1 without reading the field.
	if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, this, "しきい値・ハイライトの設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
	    return -1;
	}
	vHighlightSelectionPanel.rememberStates();
	final int nValue = V2CSwingUtil.getInt(jftfThreshold);
	// A value below the minimum shows an error, resets the field to the minimum and returns -1. So
	// -1 stands for both cancel and rejected input, though the highlight states were already
	// remembered by then.
	if (nValue < nMinimumValue) {
	    V2CSwingUtil.showErrorMessage(nMinimumValue + "以上の値を入力してください。");
	    jftfThreshold.setValue(new Integer(nMinimumValue));
	    return -1;
	}
	return nValue;
    }
    boolean getUseStyle()
    {
	return vHighlightSelectionPanel.getUseStyle();
    }
    V2CHighlightStyle getHighlightStyle()
    {
	return vHighlightSelectionPanel.getHighlightStyle();
    }
    V2CHighlightSelectionPanel getHighlightSelectionPanel()
    {
	return vHighlightSelectionPanel;
    }
}
