/*
 * Lets the user pick a backup of the global and board settings to restore on the next start, or
 * choose not to restore. selectBackup checks that backups exist and opens the dialog. The
 * constructor builds a combo box whose entry 0 means no restore and whose later entries are the
 * backup names, formatted as dates. showDialog stores the choice through V2CApp.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class V2CRestoreBackupSP {

    static void selectBackup() {
	String[] slBackupNames = V2CLocalFileHandler.getBackupNames();
	// A null list means there are no backups, and the dialog is not shown.
	if (slBackupNames == null) {
	    V2CSwingUtil.showErrorMessage("復元するバックアップが存在しません。");
	    return;
	}
	new V2CRestoreBackupSP(slBackupNames).showDialog();
    }

    final String[] slBackupNames;

    JPanel jPanel;
    JComboBox jcbBackupNames;

    public V2CRestoreBackupSP(String[] slBackupNames) {
	this.slBackupNames = slBackupNames;

	String sCurrentSelection = V2CApp.getBackupToRestore();

	int n = slBackupNames.length;
	int iCurrentSelection = 0;
	// The list has one more entry than there are backups, because index 0 is the no-restore
	// choice. Backup i is therefore shown at index i + 1.
	String[] sl = new String[n+1];
	sl[0] = "復元しない";

	StringBuffer sb = new StringBuffer();
	for (int i = 1; i <= n; i++) {
	    String s = slBackupNames[i-1];
	    // The pending backup, if any, is preselected. Otherwise index 0 stays selected.
	    if (s.equals(sCurrentSelection)) iCurrentSelection = i;
	    // yyyyMMddHHmmss -> yyyy/MM/dd HH:mm:ss
	    sb.setLength(0);
	    sb.append(s);
	    // Inserting from the highest offset down keeps each lower offset pointing at the original
	    // digits. A 14-digit stamp becomes 19 characters in the form shown above.
	    sb.insert(12, ':');
	    sb.insert(10, ':');
	    sb.insert(8, ' ');
	    sb.insert(6, '/');
	    sb.insert(4, '/');
	    sl[i] = sb.toString();
	}

	JPanel jPanel = new JPanel(new GridBagLayout());
	this.jPanel = jPanel;
	GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
	gc.insets = new Insets(5, 5, 0, 5);
	jPanel.add(new JLabel("■次回V2C起動時に「全体」・「BBS」の設定・状態を復元します。"), gc);
	gc.gridy++;

	gc.insets = new Insets(3, 5, 0, 5);
	jPanel.add(new JLabel("　（「板」・「スレ」毎の設定は復元されません。）"), gc);
	gc.gridy++;

	JComboBox jcbBackupNames = V2CSwingUtil.createComboBox(sl);
	this.jcbBackupNames = jcbBackupNames;
	jcbBackupNames.setFocusable(false);
	jcbBackupNames.setSelectedIndex(iCurrentSelection);
	gc.anchor = GridBagConstraints.CENTER;
	gc.insets = new Insets(10, 5, 10, 5);
	jPanel.add(jcbBackupNames, gc);
	gc.gridy++;

	gc.insets = new Insets(5, 5, 0, 5);
	addWarningLabel( "★ 注意 ★", jPanel, gc);
	gc.insets = new Insets(0, 5, 0, 5);
	addWarningLabel("「状態の復元」は他の方法では復旧が困難な時の", jPanel, gc);
	gc.insets = new Insets(0, 5, 5, 5);
	addWarningLabel("「最後の手段」と考えてください。", jPanel, gc);
    }

    private void addWarningLabel(String s, JPanel jPanel, GridBagConstraints gc) {
	JLabel jLabel = new JLabel(s);
	jLabel.setForeground(Color.RED);
	jPanel.add(jLabel, gc);
	gc.gridy++;
    }

    void showDialog() {
	if (!V2CSwingUtil.showOKCancelDialog(jPanel, "状態の復元"))
	    return;
	int x = jcbBackupNames.getSelectedIndex();
	// A negative index means nothing is selected, and the stored choice is left as it was.
	if (x < 0) return;
	// Index 0 clears the pending restore. Any other index maps back to slBackupNames[x - 1].
	V2CApp.setBackupToRestore(x > 0 ? slBackupNames[x-1] : null);
    }

}
