/*
 * Builds a panel with a label and an integer spinner, then shows it in an OK/Cancel dialog to ask
 * for one number. The constructor lays out the panel once, and showDialog can then be called to
 * read the choice.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public class V2CIntSpinnerPanel
{

	static final int nInvalidValue = Integer.MIN_VALUE;

	JPanel jPanel;
	JSpinner jsNumber;
	String sTitle;

	public V2CIntSpinnerPanel(int nMin, int nMax, int nValue, String sMsg, String sTitle)
	{
		JPanel jPanel = new JPanel(new GridBagLayout());
		this.jPanel = jPanel;
		this.sTitle = sTitle;

		GridBagConstraints gridBagConstraints = V2CSwingUtil.createGridBagConstraints();
		gridBagConstraints.insets = new Insets(1, 2, 1, 2);

		jPanel.add(new JLabel(sMsg), gridBagConstraints);

		gridBagConstraints.gridx++;


		JSpinner jsNumber = V2CSwingUtil.createIntSpinner(V2CMiscUtil.restrictRange(nMin, nValue, nMax), nMin, nMax);
		this.jsNumber = jsNumber;

		jPanel.add(jsNumber, gridBagConstraints);
	}


	int showDialog()
	{
		// Any answer other than OK, including closing the window, gives nInvalidValue. Callers
		// must compare against it before using the number, and a range that includes
		// Integer.MIN_VALUE would make the two cases look the same.
		return JOptionPane.showConfirmDialog(V2CMain.v2cMain, jPanel, sTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION ? V2CSwingUtil.getInt(jsNumber) : nInvalidValue;
	}


}
