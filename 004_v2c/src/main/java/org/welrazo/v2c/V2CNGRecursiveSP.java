package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

/**
 * Chain (recursive hide) setting of one NG item. The depth is -1 for the common setting, 0 for
 * no chaining, and 1 to 100 for a depth of its own, as the items store it.
 */
public class V2CNGRecursiveSP extends JPanel implements ActionListener {

	JRadioButton jrbDefault;
	JRadioButton jrbNone;
	JRadioButton jrbDepth;
	JSpinner jsDepth;

	public V2CNGRecursiveSP(int nMaxRecDepth) {
		super(new GridBagLayout());

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		ButtonGroup bg = new ButtonGroup();
		jrbDefault = createRadioButton("共通設定に従う", nMaxRecDepth < 0, bg, gbc);
		jrbNone = createRadioButton("非連鎖", nMaxRecDepth == 0, bg, gbc);

		gbc.gridwidth = 1;
		jrbDepth = createRadioButton("最大深さ", nMaxRecDepth > 0, bg, gbc);
		gbc.gridy--;
		gbc.gridx++;
		// Without a depth of its own the spinner starts at the common depth.
		jsDepth = V2CSwingUtil.createIntSpinner(V2CMiscUtil.restrictRange(
			1, (nMaxRecDepth > 0) ? nMaxRecDepth : V2CNGWordMatrix.getMaxRecDepth(), 100), 1, 100);
		add(jsDepth, gbc);
		gbc.gridx++;
		add(new JLabel("(1≦n≦100)"), gbc);

		jsDepth.setEnabled(jrbDepth.isSelected());
	}

	private JRadioButton createRadioButton(String sLabel, boolean bSelected,
		ButtonGroup bg, GridBagConstraints gbc) {
		JRadioButton jrb = new JRadioButton(sLabel, bSelected);
		jrb.setFocusable(false);
		jrb.addActionListener(this);
		bg.add(jrb);
		add(jrb, gbc);
		gbc.gridy++;
		return jrb;
	}

	public void actionPerformed(ActionEvent e) {
		jsDepth.setEnabled(jrbDepth.isSelected());
	}

	boolean showDialog() {
		return V2CSwingUtil.showOKCancelDialog(this, "連鎖非表示の設定");
	}

	int getMaxRecDepth() {
		if (jrbNone.isSelected())
			return 0;
		if (jrbDepth.isSelected())
			return V2CSwingUtil.getInt(jsDepth);
		return -1;
	}
}
