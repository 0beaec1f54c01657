/*
 * Builds a panel of three rows, each a check box, an integer field and a day-unit label, one row
 * per expiration period, and shows it in an OK/Cancel dialog. The constructor takes the current
 * periods, where a negative value turns a period off, and lays out the rows with one shared
 * GridBagConstraints that each setCheckFields call moves to the next row. On OK, showDialog reads
 * each row back and passes the three periods to V2CLink.setExipration.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class V2CLinkSettingPanel extends JPanel {

	JCheckBox jcbImageExpiration;
	JFormattedTextField jftfImageExpiration;
	JCheckBox jcbDisabledExpiration;
	JFormattedTextField jftfDisabledExpiration;
	JCheckBox jcbOtherExpiration;
	JFormattedTextField jftfOtherExpiration;

	public V2CLinkSettingPanel(int iImage, int iDisabled, int iOther) {
		super(new GridBagLayout());
		setBorder(new TitledBorder("リンク履歴の有効期間"));

		// Grouping is off so a value such as 1000 shows as 1000, with no separator.
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(1, 2, 1, 2);
		gbc.anchor = GridBagConstraints.WEST;
		jcbImageExpiration = new JCheckBox("画像キャッシュ有：");
		jftfImageExpiration = new JFormattedTextField(nf);
		setCheckFields(jcbImageExpiration, jftfImageExpiration, iImage, gbc);
		jcbDisabledExpiration = new JCheckBox("無効リンク：");
		jftfDisabledExpiration = new JFormattedTextField(nf);
		setCheckFields(jcbDisabledExpiration, jftfDisabledExpiration, iDisabled, gbc);
		jcbOtherExpiration = new JCheckBox("その他：");
		jftfOtherExpiration = new JFormattedTextField(nf);
		setCheckFields(jcbOtherExpiration, jftfOtherExpiration, iOther, gbc);
		// The last setCheckFields call leaves gridx at 0 on a fresh row, so the note sits alone on
		// the final row and spans every column.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(new JLabel("（０日で全ての履歴が消去されます。）"), gbc);

		restoreInitialValue();
	}

	// A negative value means the expiration is disabled; the field then shows 90 days.
	private void setCheckFields(JCheckBox jcb, JFormattedTextField jftf, int iVal, GridBagConstraints gbc) {
		boolean bChecked = iVal >= 0;
		jcb.setFocusable(false);
		jcb.setSelected(bChecked);
		add(jcb, gbc);
		gbc.gridx++;
		jftf.setHorizontalAlignment(SwingConstants.RIGHT);
		jftf.setColumns(4);
		jftf.setValue(new Integer(bChecked ? iVal : 90));
		add(jftf, gbc);
		gbc.gridx++;
		// Only the trailing label takes extra width, which keeps the check box and field at their
		// preferred sizes on the left.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		add(new JLabel(" 日"), gbc);
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		// Resetting fill, weightx and gridx means the next row's check box is placed unstretched
		// in column 0.
		gbc.gridx = 0;
		gbc.gridy++;
	}

	private void restoreInitialValue() {
	}

	void showDialog() {
		// Cancel or closing the dialog returns here without changing any period.
		if (JOptionPane.showOptionDialog(V2CMain.v2cMain, this, "Link Setting",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
				null, null, null) != JOptionPane.OK_OPTION)
			return;

		// An unchecked row sends -1. For example, image checked at 30 with the others unchecked
		// calls setExipration(30, -1, -1).
		int iImage = -1;
		if (jcbImageExpiration.isSelected()) {
			iImage = V2CSwingUtil.getInt(jftfImageExpiration);
		}
		int iDisabled = -1;
		if (jcbDisabledExpiration.isSelected()) {
			iDisabled = V2CSwingUtil.getInt(jftfDisabledExpiration);
		}
		int iOther = -1;
		if (jcbOtherExpiration.isSelected()) {
			iOther = V2CSwingUtil.getInt(jftfOtherExpiration);
		}
		V2CLink.setExipration(iImage, iDisabled, iOther);
	}		
}
