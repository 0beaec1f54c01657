/*
 * A panel with a caption naming the BeID and a text field holding its label, shown as the body of
 * an option dialog. Call showDialog first; if it returns true, getLabel gives the edited text, or
 * null when the user chose deletion, which is offered only when bCanDelete is set.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CBeIDSP extends JPanel {
	JTextField jtfLabel;
	boolean bCanDelete;
	boolean bDelete;

	public V2CBeIDSP(final int nID, final String sLabel, final boolean bCanDelete) {
		super(new GridBagLayout());
		this.bCanDelete = bCanDelete;
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(1, 5, 1, 5);
		add(new JLabel("BeID: " + nID + " のラベル： "), gbc);
		gbc.gridx++;

		add(jtfLabel = new V2CTextField(sLabel, 15), gbc);
		gbc.gridx = 0;
		gbc.gridy++;
	}

	boolean showDialog() {
		Object ops[];
		if (bCanDelete)
			ops = V2CSwingUtil.createJButtonForOptionPane(new String[] {"OK", "ラベル削除", "キャンセル"});
		else
			ops = V2CSwingUtil.createJButtonForOptionPane(new String[] {"OK", "キャンセル"});
		final int n = JOptionPane.showOptionDialog(V2CMain.v2cMain, this, "Beラベルの設定", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, ops, ops[0]);
		// Button index follows the array order: 0 is OK (YES_OPTION) and 1 is the delete button
		// (NO_OPTION), but only when bCanDelete is set. Without it, index 1 is Cancel, so that
		// case is tested explicitly. Closing the dialog gives -1 and counts as cancel.
		if (n == JOptionPane.YES_OPTION) {
			return true;
		} else if (bCanDelete && n == JOptionPane.NO_OPTION) {
			this.bDelete = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null result means the label should be removed, not set to an empty string.
	 */
	String getLabel() { return this.bDelete ? null : this.jtfLabel.getText(); }
}
