/*
 * A single-selection list of saved window layouts, used as the body of its own dialog. A double
 * click closes the dialog as if OK were pressed. The current layout is preselected, or the first
 * entry if there is none, and showDialog returns the chosen layout or null on cancel.
 */
package org.welrazo.v2c;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

public class V2CRestoreWindowConfPanel extends JList {

    JDialog jDialog;

    public V2CRestoreWindowConfPanel(V2CWindowConfig[] configs, V2CWindowConfig currentSelection) {
	super(configs);
	setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	addMouseListener(
	    new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    // Double-click closes the dialog with the OK result, so showDialog then returns the
		    // clicked entry.
		    if (e.getClickCount() == 2)
			V2CSwingUtil.hideDialogWithSelection(V2CRestoreWindowConfPanel.this, JOptionPane.OK_OPTION);
		}
	    }
	);

	// If the given value is not in the list, setSelectedValue leaves nothing selected.
	if (currentSelection != null)
	    setSelectedValue(currentSelection, false);
	else
	    setSelectedIndex(0);
    }

    V2CWindowConfig showDialog() {
	if (!V2CSwingUtil.showDialogWithFocusRequest(this, "ウィンドウ配置の復元", this))
	    return null;
	return (V2CWindowConfig)getSelectedValue();
    }

}
