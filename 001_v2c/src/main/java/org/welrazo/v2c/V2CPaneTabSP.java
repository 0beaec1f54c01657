/*
 * Builds a tabbed settings panel whose first three tabs come from the tree, table and display
 * panes, followed by a thread-state color tab and, except on Macintosh, a misc tab. showDialog
 * shows the panel in an OK/Cancel dialog; only on OK does applyChanges push each tab's edits
 * through postConfig and store the selected tab in a static field, so the next instance opens on
 * that tab.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CPaneTabSP
	extends JPanel
{
	public V2CPaneTabSP()
	{
		super(new GridBagLayout());

		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();

		JTabbedPane jtp = new JTabbedPane();
		jTabbedPane = jtp;
		jtp.setFocusable(false);

		spTreePane = V2CMain.getTreePane().createPaneTabSP();
		jtp.addTab(spTreePane.getTabName(), spTreePane.getPanel());
		spTablePane = V2CMain.getTablePane().createPaneTabSP();
		jtp.addTab(spTablePane.getTabName(), spTablePane.getPanel());
		spDisplayPane = V2CMain.getDisplayPane().createPaneTabSP();
		jtp.addTab(spDisplayPane.getTabName(), spDisplayPane.getPanel());

		vThreadStateColorSP = V2CThreadItem.createThreadStateColorSP();
		jtp.addTab("スレッド状態色", vThreadStateColorSP.getPanel());

		if (!V2CApp.isMacintosh()) {
			vMiscTabSP = new V2CMiscTabSP();
			jtp.addTab("その他", vMiscTabSP.getPanel());
		}

		// The static index starts at 2, so the first dialog opens on the display pane tab, the
		// third one added.
		jtp.setSelectedIndex(nLastSelectedIndex);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = c.weighty = 1.0;
		add(jtp, c);
	}

//////////////////////////////////////////////////////////////////////

	void showDialog()
	{
		if (!V2CSwingUtil.showOKCancelDialog(this, "タブの設定"))
			return;

		applyChanges();
	}

	void applyChanges()
	{
		spTreePane.postConfig();
		spTablePane.postConfig();
		spDisplayPane.postConfig();

		V2CThreadItem.postConfigStateColor(vThreadStateColorSP);

		// The misc tab is never built on Macintosh, so this field stays null there.
		if (null != vMiscTabSP)
			vMiscTabSP.postConfig();

		// This is reached only through OK, so Cancel keeps the earlier tab index.
		nLastSelectedIndex = jTabbedPane.getSelectedIndex();
	}

//////////////////////////////////////////////////////////////////////

	static int nLastSelectedIndex = 2;
	JTabbedPane jTabbedPane;
	V2CSinglePaneTabSP spTreePane;
	V2CSinglePaneTabSP spTablePane;
	V2CSinglePaneTabSP spDisplayPane;
	V2CThreadStateColorSP vThreadStateColorSP;
	V2CMiscTabSP vMiscTabSP;

//////////////////////////////////////////////////////////////////////
}
