/*
 * Shows the updater's status line and comment text, plus a checkbox for using the downloaded
 * version at next start when a download applies. showDialog picks the dialog form. On Windows-type
 * systems and Macintosh it shows a three-button dialog with a restart or updater button. Other
 * platforms get OK/Cancel, and a plain message is shown when no download applies. actionPerformed
 * keeps the restart button's enabled state in step with the checkbox.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class V2CNewVersionInfoPanel
	implements ActionListener
{
//////////////////////////////////////////////////////////////////////

	public V2CNewVersionInfoPanel()
	{
		JPanel jp = new JPanel(new GridBagLayout());

		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
		c.insets = new Insets(3,5,3,5);

		jp.add(new JLabel(V2CUpdater.getStatusString()), c);
		c.gridy++;

		jtaComment = new JTextArea(V2CUpdater.getComment());
		jtaComment.setEditable(false);
		jtaComment.setMargin(new Insets(10,10,10,10));
		JScrollPane jsp = V2CSwingUtil.createBoundedScrollPane(jtaComment, 0.7, 0.7);
		jp.add(jsp, c);
		c.gridy++;

		if (V2CLauncher.shouldDownloadNewVersion()) {
			JCheckBox jcb = new JCheckBox("次回起動から新バージョンを使用する", V2CLauncher.getUseDLVerNext());
			jcbUseDLVerNext = jcb;
			jcb.setFocusable(false);
			jcb.addActionListener(this);
			jp.add(jcb, c);
			if (V2CApp.isMacintosh()) {
				// On Macintosh the checkbox is hidden and forced on, so confirming stores true.
				jcb.setVisible(false);
				jcb.setSelected(true);
			}
			c.gridy++;
		}

		jPanel = jp;
	}

//////////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent ae)
	{
		JButton jbtn;
		// jbRestart stays null until showDialog builds the buttons, so checkbox clicks before then
		// change nothing.
		if (bCanRestart && (null != (jbtn = jbRestart))) // assignment
			jbtn.setEnabled(jcbUseDLVerNext.isSelected());
	}

	/**
	 * Evaluated once, when the class is loaded.
	 */
	private static final boolean bCanRestart = V2CApp.canRestartV2C();

//////////////////////////////////////////////////////////////////////

	void showDialog()
	{
		ImageIcon icon = V2CMain.getV2CIcon(false);

		if (V2CLauncher.shouldDownloadNewVersion()) {
			if (V2CApp.isWinType() || V2CApp.isMacintosh()) {
				JButton[] jbtns = (JButton[]) V2CSwingUtil.createJButtonForOptionPane(new String[] {
					"OK",
					V2CApp.isMacintosh() ? "更新ツール起動" : "再起動", "Cancel"}, true);
				jbRestart = jbtns[1];
				// On Windows-type systems the restart button starts disabled unless restart is
				// possible and the checkbox is ticked. On Macintosh the button is always enabled.
				if (!V2CApp.isMacintosh() && !(bCanRestart && jcbUseDLVerNext.isSelected()))
					jbRestart.setEnabled(false);
				int result = JOptionPane.showOptionDialog(V2CMain.v2cMain,
						jPanel, "V2C 新バージョン", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
							icon, jbtns, jbtns[0]);
				// The result is the index into jbtns: 0 is OK, 1 is restart or updater, 2 is
				// Cancel. Closing the window gives -1, so nothing is saved.
				if (result == 0 || result == 1) {
					V2CLauncher.setUseDLVerNext(jcbUseDLVerNext.isSelected());
					if (result == 1 && V2CApp.isWinType())
						V2CApp.restartV2C();
					// On Macintosh, both OK and the updater button open the updater and quit the
					// window.
					if (V2CApp.isMacintosh()) {
						V2CLauncher.openMacUpdater();
						V2CMain.v2cMain.quitWindowForMacintoshUpdate();
					}
				}
			} else {
				int result = JOptionPane.showConfirmDialog(V2CMain.v2cMain,
						jPanel, "V2C 新バージョン", JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.PLAIN_MESSAGE, icon);
				if (result == JOptionPane.OK_OPTION)
					V2CLauncher.setUseDLVerNext(jcbUseDLVerNext.isSelected());
			}
		} else {
			// There is no checkbox in this case, so no setting is written.
			JOptionPane.showMessageDialog(V2CMain.v2cMain,
							jPanel, "V2C 新バージョン",
								JOptionPane.PLAIN_MESSAGE, icon);
		}
	}

//////////////////////////////////////////////////////////////////////

	final JPanel jPanel;
	JTextArea jtaComment;
	JCheckBox jcbUseDLVerNext;
	JButton jbRestart;

//////////////////////////////////////////////////////////////////////
}
