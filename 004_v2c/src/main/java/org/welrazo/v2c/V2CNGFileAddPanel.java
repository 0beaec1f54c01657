/*
 * Builds a Swing panel that asks for a label in an editable combo box preloaded with the given
 * choices. showDialog returns the entered text, or null on cancel. showDialogWithDelete adds a
 * delete button and records whether it was pressed, and getDelete reads that flag back afterwards.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class V2CNGFileAddPanel extends JPanel {

	JComboBox jcbComment;
	boolean bDelete;

	public V2CNGFileAddPanel(String[] asComments)
	{
		this(asComments, null);
	}

	public V2CNGFileAddPanel(String[] asComments, String sInitial)
	{
		super(new GridBagLayout());

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(5,5,5,5);

		// label
		add(new JLabel("NGにするファイルのラベルを入力してください。"), gbc);
		gbc.gridy++;

		// comboBox
		JComboBox cb = new JComboBox(asComments);
		jcbComment = cb;
		cb.setEditable(true);
		if (sInitial != null) {
			cb.setSelectedItem(sInitial);
		}
		gbc.insets = new Insets(5,10,5,10);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(cb, gbc);
	}

	String showDialog()
	{
		if (!V2CSwingUtil.showDialogWithFocusRequest(this, "NGファイルの設定", jcbComment)) {
			// cancel
			return null;
		}
		Object o = jcbComment.getSelectedItem();
		// A selection that is not a String gives null.
		return o instanceof String ? (String)o : null;
	}

	private static final String[] BTN_TEXTS = { "設定", "削除", "キャンセル" };

	String showDialogWithDelete()
	{
		// Button indexes follow BTN_TEXTS: 0 set, 1 delete, 2 cancel. bDelete is reset on each
		// call.
		int btn = V2CSwingUtil.showDialogWithFocusRequest(this, "NGファイルの設定", jcbComment, BTN_TEXTS, 0);
		bDelete = btn == 1;
		if (btn != 0) {
			// cancel or delete
			return null;
		}
		Object o = jcbComment.getSelectedItem();
		return o instanceof String ? (String)o : null;
	}

	boolean getDelete()
	{
		return bDelete;
	}
}
