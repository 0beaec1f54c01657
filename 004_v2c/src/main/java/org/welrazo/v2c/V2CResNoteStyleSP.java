/*
 * Builds the style editor table: a header row, then one row per style with its number, a label
 * field, a background colour button, a checkbox enabling a custom foreground, and a foreground
 * colour button. The rows are held as SingleEntry objects in the same order as the style array.
 * getResult copies the widget values back into the style objects passed to the constructor, so the
 * caller must pass copies it is prepared to have changed.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CResNoteStyleSP {

    JPanel jPanel;

    V2CResNoteStyle[] vlResNoteStyle;

    SingleEntry[] lSingleEntry;

    /**
     * Holds the widgets of one table row, which getResult reads back.
     */
    private class SingleEntry {

	JTextField jtfLabel;

	V2CColorSelectButton csbBackground, csbForeground;
	JCheckBox jcbUseForeground;

	/**
	 * The shared constraints move gridx across the row, and the caller resets gridx and advances
	 * gridy after each row.
	 */
	SingleEntry(int i, V2CResNoteStyle rns, JPanel tableFrame, GridBagConstraints gc) {
	    tableFrame.add(new JLabel(String.valueOf(i)), gc);
	    gc.gridx++;
	    JTextField jtfLabel = new V2CTextField(rns.getLabel(), 20);
	    this.jtfLabel = jtfLabel;
	    tableFrame.add(jtfLabel, gc);
	    gc.gridx++;
	    V2CColorSelectButton csbBackground = new V2CColorSelectButton(rns.getBackground());
	    this.csbBackground = csbBackground;
	    tableFrame.add(csbBackground, gc);
	    gc.gridx++;
	    Color color = rns.getForeground();
	    // The checkbox starts checked only when the style has its own foreground.
	    JCheckBox jcbUseForeground = new JCheckBox("", color != null);
	    this.jcbUseForeground = jcbUseForeground;
	    jcbUseForeground.setFocusable(false);
	    // ins is the same object as gc.insets, so these edits change the constraints directly.
	    // With insets of 4 on each side, the checkbox gets left 8 and right 0, and the foreground
	    // button gets left 0 and right 8, which keeps the pair close together. The original values
	    // are restored afterwards.
	    Insets ins = gc.insets;
	    int il = ins.left;
	    int ir = ins.right;
	    ins.left += ir;
	    ins.right = 0;
	    tableFrame.add(jcbUseForeground, gc);
	    gc.gridx++;

	    // With no custom foreground, the button shows the thread default so that it has a colour
	    // if the checkbox is then ticked.
	    V2CColorSelectButton csbForeground = new V2CColorSelectButton(color != null ? color : V2CThreadStyle.getDefaultForeground());
	    this.csbForeground = csbForeground;
	    ins.left = 0;
	    ins.right = ir + il;
	    tableFrame.add(csbForeground, gc);
	    ins.left = il;
	    ins.right = ir;

	    gc.gridx++;
	}

    }

    public V2CResNoteStyleSP(V2CResNoteStyle[] vlResNoteStyle) {
	JPanel jPanel = new JPanel(new GridBagLayout());
	this.jPanel = jPanel;

	this.vlResNoteStyle = vlResNoteStyle;

	GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
	gc.anchor = GridBagConstraints.CENTER;
	gc.insets = new Insets(4, 4, 4, 4);

	JPanel tableFrame = new JPanel(new GridBagLayout());
	String[] sla = new String[] { "No.", "ラベル", "背景色" };
	for (int i = 0; i < sla.length; i++) {
	    tableFrame.add(new JLabel(sla[i]), gc);
	    gc.gridx++;
	}
	// The foreground header spans two columns, covering both the checkbox and the foreground
	// button.
	gc.gridwidth = 2;
	tableFrame.add(new JLabel("文字色"), gc);
	gc.gridwidth = 1;

	gc.gridx = 0;
	gc.gridy++;
	// A fresh Insets object is used for the rows, so the in-place edits made in SingleEntry do not
	// touch the header insets.
	gc.insets = new Insets(2, 4, 2, 4);

	int ln = vlResNoteStyle.length;
	SingleEntry[] lSingleEntry = new SingleEntry[ln];
	for (int i = 0; i < ln; i++) {
	    lSingleEntry[i] = new SingleEntry(i, vlResNoteStyle[i], tableFrame, gc);
	    gc.gridx = 0;
	    gc.gridy++;
	}
	this.lSingleEntry = lSingleEntry;

	jPanel.add(tableFrame, V2CSwingUtil.createGridBagConstraints());
    }

    JPanel getPanel() { return jPanel; }

    /**
     * Writes every row into its style object, even when nothing changed. An unticked checkbox
     * stores a null foreground. Returns the array if any row changed, otherwise null.
     */
    V2CResNoteStyle[] getResult() {
	V2CResNoteStyle[] vlResNoteStyle = this.vlResNoteStyle;
	SingleEntry[] lSingleEntry = this.lSingleEntry;
	int n = vlResNoteStyle.length;
	boolean bChanged = false;
	for (int i = 0; i < n; i++) {
	    SingleEntry se = lSingleEntry[i];
	    String sLabel = se.jtfLabel.getText();
	    Color cBackground = se.csbBackground.getColor();
	    Color cForeground = null;
	    if (se.jcbUseForeground.isSelected()) {
		cForeground = se.csbForeground.getColor();
	    }

	    if (vlResNoteStyle[i].setValues(sLabel, cBackground, cForeground))
		bChanged = true;
	}
	if (bChanged)
	    return vlResNoteStyle;
	return null;
    }

}
