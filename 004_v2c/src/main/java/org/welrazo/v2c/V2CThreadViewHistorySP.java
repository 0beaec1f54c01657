/*
 * Builds a form with two right-aligned integer fields for history save limits and shows it in an
 * OK/Cancel dialog; on OK, both values are read back, negatives are raised to zero, and the pair
 * goes to V2CThreadViewHistory in one call.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CThreadViewHistorySP extends JPanel {

	JFormattedTextField jftfMaxSave;
	JFormattedTextField jftfWriteSave;

	public V2CThreadViewHistorySP(int maxSave, int writeSave) {
		super(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;

		NumberFormat nfInt = NumberFormat.getIntegerInstance();
		// Grouping is off so a value such as 1000 shows and parses without separators.
		nfInt.setGroupingUsed(false);

		jftfMaxSave = createFormattedTextField("履歴保存数：",nfInt,maxSave,gbc);
		jftfWriteSave = createFormattedTextField("書き込み履歴保存数：",nfInt,writeSave,gbc);
	}

	private JFormattedTextField createFormattedTextField(String label, NumberFormat nf, int value, GridBagConstraints gbc) {

		add(new JLabel(label),gbc);
		// The shared gbc puts each label in column 0 and its field in column 1, then moves to the
		// next row, so call order sets row order.
		gbc.gridx++;

		JFormattedTextField jftf = new JFormattedTextField(nf);
		jftf.setHorizontalAlignment(JTextField.RIGHT);
		jftf.setValue(new Integer(value));
		jftf.setColumns(6);
		add(jftf,gbc);

		gbc.gridx = 0; gbc.gridy++;

		return jftf;
	}

	void showDialog() {
		int ret = JOptionPane.showConfirmDialog(V2CMain.v2cMain,this,"履歴保存数の設定",JOptionPane.OK_CANCEL_OPTION);
		// Cancel or closing the dialog leaves the stored limits unchanged.
		if (ret == JOptionPane.OK_OPTION)
			V2CThreadViewHistory.setHistoryMaxSaveNumber(
					Math.max(V2CSwingUtil.getInt(jftfMaxSave),0),
					Math.max(V2CSwingUtil.getInt(jftfWriteSave),0)
				);
	}
}
