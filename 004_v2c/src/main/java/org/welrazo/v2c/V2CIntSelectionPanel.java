package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CIntSelectionPanel extends JPanel
{

	/**
	 * Returned by showDialog when the dialog is not confirmed; callers must treat it as "no
	 * choice". It can only clash with a real entry when nFirst is Integer.MIN_VALUE. Subclasses
	 * may set another value.
	 */
	int nInvalidValue = Integer.MIN_VALUE;

	JComboBox jcbNumbers;
	int nFirst;
	String sTitle;

	public V2CIntSelectionPanel(int nFirst, int nLast, int nSelected, String sMsg, String sTitle)
	{
		super(new GridBagLayout());
		this.nFirst = nFirst;
		this.sTitle = sTitle;

		GridBagConstraints gridBagConstraints = V2CSwingUtil.createGridBagConstraints();
		gridBagConstraints.insets = new Insets(1, 2, 1, 2);

		add(new JLabel(sMsg), gridBagConstraints);

		gridBagConstraints.gridx++;

		// One entry per value in nFirst..nLast inclusive, e.g. 3..7 gives 5 entries "3".."7". If
		// nLast is below nFirst - 1, the array size is negative and construction throws.
		int nLength = nLast - nFirst + 1;
		String[] asNumbers = new String[nLength];

		for (int nLoop = 0; nLoop < nLength; ++nLoop)
			asNumbers[nLoop] = String.valueOf(nFirst + nLoop);

		JComboBox jcb = V2CSwingUtil.createComboBox(asNumbers);
		jcbNumbers = jcb;

		jcb.setFocusable(false);
		// An nSelected outside the range leaves the combo box's default selection.
		if(nSelected>=nFirst && nSelected<=nLast) jcb.setSelectedIndex(nSelected - nFirst);

		add(jcb, gridBagConstraints);

	}

	int showDialog()
	{
		// Index i maps back to nFirst + i, e.g. index 2 with nFirst 3 gives 5.
		return JOptionPane.showConfirmDialog(V2CMain.v2cMain, this, sTitle, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION ? (jcbNumbers.getSelectedIndex() + nFirst) : nInvalidValue;
	}


}
