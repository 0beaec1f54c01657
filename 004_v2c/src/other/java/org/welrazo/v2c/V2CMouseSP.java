/*
 * Mouse settings dialog content, holding one tab per panel returned by
 * V2CMouseOperationSP.createSPs plus a final gesture-map tab. The static nLastSelectedIndex
 * reopens the dialog on the tab last used. showDialog brackets the modal dialog with the gesture
 * panel's pre and post hooks, then saves every operation panel and records the current tab.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CMouseSP extends JPanel {

	JTabbedPane jTabbedPane;

	final V2CGestureMapSP vGestureMapSP;


	/**
	 * Shared by all instances; it is read in the constructor and written after each dialog closes.
	 */
	static int nLastSelectedIndex;


	public V2CMouseSP(V2CGestureMap[] gmArray, int nMouseGestureButtonIndex) {
		super(new GridBagLayout());

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

		JTabbedPane jt = jTabbedPane = new JTabbedPane();
		jt.setFocusable(false);

		V2CMouseOperationSP[] sps = V2CMouseOperationSP.createSPs();
		for (int i = 0; i < sps.length; i++) {
			V2CMouseOperationSP sp = sps[i];
			jt.addTab(sp.getTabText(), sp.getPanel());
		}

		vGestureMapSP = new V2CGestureMapSP(gmArray, nMouseGestureButtonIndex);
		jt.addTab("マウスジェスチャ", vGestureMapSP);

		jt.setSelectedIndex(nLastSelectedIndex);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = gbc.weighty = 1.0;
		add(jt, gbc);
	}

	void showDialog() {
		vGestureMapSP.preShowDialog();
		V2CSwingUtil.showDialogWithClose(this, null, "マウスの設定");
		vGestureMapSP.postShowDialog();

		V2CMouseOperationSP.saveStates();
		nLastSelectedIndex = jTabbedPane.getSelectedIndex();
	}

	V2CGestureMapSP getGestureMapSP() {
		return vGestureMapSP;
	}

}
