/*
 * Builds the marker settings form: a highlight selection panel across the top, a labelled comment
 * field below it, and a centred note saying that comments are used for searching the marker list.
 * Callers open it with showDialog and, once that returns true, read the chosen style and comment
 * through the getters.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CTextMarkerSP extends JPanel {

	V2CHighlightSelectionPanel
	vHighlightSelectionPanel;

	JTextField
	jtfComment;

	public
	V2CTextMarkerSP() {
		this(null);
	}

	/**
	 * A null item leaves the comment field empty; the item is passed to the highlight panel either
	 * way, null included.
	 */
	public
	V2CTextMarkerSP(V2CTextMarkerItem vTextMarkerItem) {
		GridBagLayout vGBLayout = new GridBagLayout();
		setLayout(vGBLayout);
		GridBagConstraints vGBConstraints =
			new GridBagConstraints();

		vGBConstraints.gridx = vGBConstraints.gridy = 0;
		vGBConstraints.anchor = GridBagConstraints.WEST;

		/* decorations */
		vHighlightSelectionPanel =
			new V2CHighlightSelectionPanel
				(vTextMarkerItem, true);

		vGBConstraints.gridwidth = GridBagConstraints.REMAINDER;
		vGBConstraints.fill = GridBagConstraints.HORIZONTAL;
		vGBLayout.setConstraints(vHighlightSelectionPanel, vGBConstraints);
		add(vHighlightSelectionPanel);

		/* comment */
		vGBConstraints.fill = GridBagConstraints.NONE;
		vGBConstraints.gridwidth = 1;
		vGBConstraints.gridy += 1;
		// Saves the default insets so the last row can restore them after the comment row's
		// 5-pixel top gap.
		Insets insets = vGBConstraints.insets;
		vGBConstraints.insets = new Insets(5, 0, 0, 0);
		JLabel jLabel = new JLabel("コメント： ");
		vGBLayout.setConstraints(jLabel, vGBConstraints);
		add(jLabel);

		vGBConstraints.gridx += 1;
		jtfComment = new V2CTextField();
		if(vTextMarkerItem != null) {
			jtfComment.setText(vTextMarkerItem.getComment());
		}
		vGBConstraints.fill = GridBagConstraints.HORIZONTAL;
		vGBConstraints.weightx = 1.0;
		vGBLayout.setConstraints(jtfComment, vGBConstraints);
		add(jtfComment);

		vGBConstraints.fill = GridBagConstraints.NONE;
		vGBConstraints.gridx = 0;
		vGBConstraints.gridy += 1;
		vGBConstraints.gridwidth = GridBagConstraints.REMAINDER;
		vGBConstraints.insets = insets;
		vGBConstraints.anchor = GridBagConstraints.CENTER;
		jLabel = new JLabel("（コメントはマーカー一覧での検索に使用されます）");
		vGBLayout.setConstraints(jLabel, vGBConstraints);
		add(jLabel);
	}

	boolean
	showDialog() {

		// Cancelling or closing the dialog returns false without copying any UI state; only OK
		// calls rememberStates.
		if(JOptionPane.showConfirmDialog
		   (V2CMain.v2cMain, this, "マーカーの設定",
		    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
		   != JOptionPane.OK_OPTION)
			return false;

		/* set UI states to objects */
		vHighlightSelectionPanel.rememberStates();

		/* always OK */
		return true;
	}

	boolean getUseStyle() { return vHighlightSelectionPanel.getUseStyle(); }

	V2CHighlightStyle getHighlightStyle() { return vHighlightSelectionPanel.getHighlightStyle(); }

	String
	getComment() {
		// The field text goes through V2CMiscUtil.replaceTab2SP before it is returned.
		return V2CMiscUtil.replaceTab2SP(jtfComment.getText());
	}

	V2CHighlightSelectionPanel getHighlightSelectionPanel() { return vHighlightSelectionPanel; }
}
