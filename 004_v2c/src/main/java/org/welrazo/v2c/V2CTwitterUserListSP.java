/*
 * Shows a modeless two-column table of Twitter users (check flag and user) with buttons that act
 * on it. The table model reads and writes the check flag directly on the V2CTwitterUserID objects
 * in the given array, so check state lives in those objects. Follow and unfollow act on checked
 * users; the filter button acts on rows selected in the table and applies to the active thread
 * panel. The check buttons set, clear or invert flags for all rows or only selected ones. Every
 * handler treats table row i as array element i.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class V2CTwitterUserListSP implements ActionListener {

    /**
     * Column indexes used by the model and column setup; slColNames must list the headers in the
     * same order, with no header for the checkbox column.
     */
    private static final int SELECT = 0;
    private static final int USERNAME = 1;

    private static final String[] slColNames =
    {null, "\u30e6\u30fc\u30b6\u540d"};

    final V2CThreadItem vThreadItem;
    /**
     * Elements of this array are changed in place through setCheck by the table and the check
     * buttons.
     */
    final V2CTwitterUserID[] vUserList;

    JPanel jPanel; 

    JTable jTable; 
    UserListTableModel vTableModel; 

    JButton	jbFollow, jbUnFollow;
    JButton	jbFilter;
    JButton	jbSelectAll, jbClearAll, jbInvertAll;
    JButton	jbSelect, jbClear, jbInvert;

    JCheckBox jcbRenderer;
    /**
     * Preferred width of a plain checkbox, used to size the checkbox column with 10 pixels of
     * padding.
     */
    int nCheckBoxWidth;

    public V2CTwitterUserListSP(V2CTwitterUserID[] vUserList, 
				V2CThreadItem vThreadItem) {

	this.vThreadItem = vThreadItem;
	this.vUserList = vUserList;

	jPanel = new JPanel(new GridBagLayout());

	GridBagConstraints vConst = V2CSwingUtil.createGridBagConstraints();

	jcbRenderer = new JCheckBox();
	nCheckBoxWidth = jcbRenderer.getPreferredSize().width;

	vTableModel = new UserListTableModel();
	jTable = new JTable(vTableModel);

	TableColumnModel vTableColumnModel = jTable.getColumnModel();

	vTableColumnModel.getColumn(SELECT).setPreferredWidth(nCheckBoxWidth+10);
	vTableColumnModel.getColumn(USERNAME).setPreferredWidth(200);

	JScrollPane jsp = V2CSwingUtil.createScrollPaneForTable(jTable, 200);

	vConst.insets = new Insets(2, 2, 2, 2);
	// The scroll pane spans every row on the left and takes all extra space; the buttons stack in
	// the next column, anchored to the top.
	vConst.gridheight = GridBagConstraints.REMAINDER;
	vConst.fill = GridBagConstraints.BOTH;
	vConst.weighty = 1;
	vConst.weightx = 1;
	jPanel.add(jsp, vConst);
	vConst.fill = GridBagConstraints.NONE;
	vConst.weighty = 0;
	vConst.weightx = 0;

	vConst.gridx++;
	vConst.gridheight = 1;
	vConst.anchor = GridBagConstraints.NORTH;
	vConst.fill = GridBagConstraints.HORIZONTAL;
	Insets vInsets = new Insets(2, 2, 0, 2);
	vConst.insets = vInsets;

	jbFollow = V2CSwingUtil.addButton
	    ("\u30d5\u30a9\u30ed\u30fc\u2026", this, jPanel, vConst, true);
	
	jbUnFollow = V2CSwingUtil.addButton
	    ("\u30a2\u30f3\u30d5\u30a9\u30ed\u30fc\u2026", this, jPanel, vConst, true);

	Insets vInsets2 = new Insets(4, 10, 2, 10);
	vConst.insets = vInsets2;
	// The separator is added with wider insets, the button insets are restored, and gridy is
	// advanced by hand after it.
	jPanel.add(new JSeparator(), vConst); vConst.insets = vInsets;
	vConst.gridy++;

	jbFilter = V2CSwingUtil.addButton
	    ("\u9078\u629e\u7bc4\u56f2\u3092\u62bd\u51fa", this, jPanel, vConst, true);

	vConst.insets = vInsets2;
	jPanel.add(new JSeparator(), vConst); vConst.insets = vInsets;
	vConst.gridy++;

	jbSelect = V2CSwingUtil.addButton
	    ("\u9078\u629e\u7bc4\u56f2\u3092\u30c1\u30a7\u30c3\u30af", this, jPanel, vConst, true);

	jbClear = V2CSwingUtil.addButton
	    ("\u9078\u629e\u7bc4\u56f2\u3092\u30af\u30ea\u30a2", this, jPanel, vConst, true);

	jbInvert = V2CSwingUtil.addButton
	    ("\u9078\u629e\u7bc4\u56f2\u3092\u53cd\u8ee2", this, jPanel, vConst, true);

	jbSelectAll = V2CSwingUtil.addButton
	    ("\u5168\u3066\u30c1\u30a7\u30c3\u30af", this, jPanel, vConst, true);

	jbClearAll = V2CSwingUtil.addButton
	    ("\u5168\u3066\u30af\u30ea\u30a2", this, jPanel, vConst, true);

	jbInvertAll = V2CSwingUtil.addButton
	    ("\u5168\u3066\u53cd\u8ee2", this, jPanel, vConst, true);
    }

    /**
     * Modeless, so the user list stays usable while other windows are in use.
     */
    void showDialog() {
	V2CSwingUtil.showDialogWithClose(V2CMain.v2cMain, jPanel, null, "Twitter\u8868\u793a\u30e6\u30fc\u30b6\u4e00\u89a7", 
					 new String[]{"MODELESS"}, null);
    }

    public void actionPerformed(ActionEvent ev) {

	Object src = ev.getSource();
	
	if (src == jbFollow || src == jbUnFollow) {

	    V2CTwitterUserID[] vUserList = getCheckedUsers();
	    
	    // With no checked users an error is shown and nothing is sent.
	    if (vUserList.length == 0) {
		V2CSwingUtil.showErrorMessage("\u5bfe\u8c61\u306e\u30e6\u30fc\u30b6\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
		return;
	    }

	    V2CTwitterUtil.followUsers(vUserList, src == jbFollow, vThreadItem);

	} else if (src == jbFilter) {

	    // The filter applies to whichever panel is active when the button is pressed, which need
	    // not be vThreadItem's; with no active Twitter panel it does nothing.
	    V2CThreadPanel vThreadPanel = V2CThreadPanel.getActivePanel();

	    if (vThreadPanel == null || !vThreadPanel.isTwitter()) { return; }

	    ArrayList vSelectedUserList = new ArrayList();
	    V2CTwitterUserID[] vUserList = this.vUserList;

	    // Walking backwards collects selected users in descending row order, and the next loop
	    // keeps that order; e.g. rows 1 and 3 selected give IDs [id3, id1].
	    for (int i = vUserList.length-1; i>=0; i--) {
		if (jTable.isRowSelected(i)) {
		    vSelectedUserList.add(vUserList[i]);
		}
	    }

	    int nLength = vSelectedUserList.size();
	    long[] nUserIDs = new long[nLength];

	    for (int i = nLength-1; i>=0; i--) {
		Long vID = ((V2CTwitterUserID)vSelectedUserList.get(i)).getID();
		// A null ID would leave 0 in that slot; the constructor always sets one.
		if (vID != null) { nUserIDs[i] = vID.longValue(); }
	    }

	    vThreadPanel.filterTwitterUser(nUserIDs);
	    
	} else if (src == jbSelectAll || src == jbClearAll || src == jbInvertAll ||
		   src == jbSelect || src == jbClear || src == jbInvert) {

	    // The three selection-only buttons skip rows that are not selected in the table; the "All"
	    // buttons touch every row.
	    boolean bOnlySelected = src == jbSelect || src == jbClear || src == jbInvert;

	    V2CTwitterUserID[] vUserList = this.vUserList;

	    for (int i = vUserList.length-1; i>=0; i--) {

		if (bOnlySelected && !jTable.isRowSelected(i)) { continue; }

		V2CTwitterUserID vUser = vUserList[i];

		boolean bChecked = vUser.isChecked();

		if (src == jbSelectAll || src == jbSelect) {
		    bChecked = true;
		} else if (src == jbClearAll || src == jbClear) {
		    bChecked = false;
		} else if (src == jbInvertAll || src == jbInvert) {
		    bChecked = !bChecked;
		} else {
		    continue;
		}
		vUserList[i].setCheck(bChecked);
	    }
	    
	    // Flags were changed outside the model without firing table events, so a repaint is needed
	    // to redraw the checkboxes.
	    jTable.repaint();
	}
    }

    /**
     * Returns the checked users in list order, or an empty array when none are checked.
     */
    private V2CTwitterUserID[] getCheckedUsers() {
	V2CTwitterUserID[] vUserList = this.vUserList;
	int nLength = vUserList.length;
	ArrayList vList = new ArrayList(nLength);

	for (int i = 0; i < nLength; i++) {
	    V2CTwitterUserID vUser = vUserList[i];
	    if (vUser.isChecked()) { vList.add(vUser); }
	}

	return (V2CTwitterUserID[])vList.toArray(new V2CTwitterUserID[vList.size()]);
    }

    private class UserListTableModel extends AbstractTableModel {

    	/**
    	 * Row count always follows the shared array's length.
    	 */
    	public int getRowCount() { return vUserList.length; }   
	public int getColumnCount() { return slColNames.length; }
	public String getColumnName(int i) { return slColNames[i]; }

	public Class getColumnClass(int i) {
	    return i == SELECT ? Boolean.class : String.class;
	}

	/**
	 * Only the checkbox column is editable; the user column shows the object's toString text,
	 * screen name plus display name when known.
	 */
	public boolean isCellEditable(int nRow, int nCol) { return nCol == SELECT; }

	public void setValueAt(Object vValue,  int nRow, int nCol) {

	    V2CTwitterUserID vUser = vUserList[nRow];

	    // Values that are not Boolean, or edits to other columns, are ignored.
	    if (nCol == SELECT && vValue instanceof Boolean) {
		vUser.setCheck(((Boolean)vValue).booleanValue());
    	    }
	}

	public Object getValueAt(int nRow, int nCol) {

	    V2CTwitterUserID vUser = vUserList[nRow];

	    switch (nCol) {
	    case SELECT:  return new Boolean(vUser.isChecked());
	    case USERNAME: return vUser;
	    default: return null;
	    }
	}
    }
}
