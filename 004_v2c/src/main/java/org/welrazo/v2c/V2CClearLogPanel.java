/*
 * Builds the confirmation panel for deleting a board's threads that are not in favorites. It
 * explains that threads open in the response view are excluded, adds a note when favorites hold
 * any board, and offers a checkbox to include active threads; showDialog returns true only for OK.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/*
 * V2CClearLogPanel.java
 */

public class V2CClearLogPanel extends JPanel {

	JCheckBox jcbDeleteActive;

	public V2CClearLogPanel(String sBoardName) {
		super(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.LINE_START;

		add(new JLabel("お気に入りに登録されていない「" + sBoardName +
												"」のスレッドを削除します。"), gbc);

		gbc.gridy++;
		add(new JLabel("（レス表示欄で開いているスレッドは除外します。）"), gbc);

		gbc.gridy++;
		// The extra line appears only when favorites contain at least one board, so the checkbox
		// row moves down only in that case.
		if (V2CFavoritePanel.containAnyBoard()) {
			add(new JLabel("（板がお気に入りに登録されている場合でも動作は変わりません。）"), gbc);
			gbc.gridy++;
		}

		jcbDeleteActive = new JCheckBox("アクティブなスレッドも削除する");
		jcbDeleteActive.setFocusable(false);
		gbc.insets = new Insets(5, 10, 5, 10);
		add(jcbDeleteActive, gbc);
	}

	boolean showDialog() {
		return JOptionPane.showOptionDialog(V2CMain.v2cMain,
			this, "ログの整理",
			JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE,
							null, null, null) == JOptionPane.OK_OPTION;
	}

	boolean getDeleteActive() {
		return jcbDeleteActive.isSelected();
	}
}
