/*
 * Builds the Twitter settings dialog as four tabs of sub-panels and applies every tab's settings
 * when the user confirms. The chosen tab is kept in a static field, so the next dialog opens on
 * it.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CTwitterSP {
	/**
	 * Shared by all instances; it is written in applyChanges and read in the constructor.
	 */
	static int nLastSelectedIndex = 0;
	
	JPanel jPanel;
	JTabbedPane jTabbedPane;
	final V2CTwitterAccountSP vTwitterAccountSP;
	final V2CTwitterGeneralSP vTwitterGeneralSP;
	final V2CTwitterActionSP vTwitterActionSP;
	final V2CTwitterDisplaySP vTwitterDisplaySP;
	
	public V2CTwitterSP(){
		jPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = V2CSwingUtil.createGridBagConstraints();
		JTabbedPane jTabPane = new JTabbedPane();
		jTabbedPane = jTabPane; 
		jTabPane.setFocusable(false);
		
		vTwitterAccountSP = new V2CTwitterAccountSP();
		jTabPane.addTab("アカウント", vTwitterAccountSP.getPanel());
		vTwitterGeneralSP = new V2CTwitterGeneralSP();
		jTabPane.addTab("一般", vTwitterGeneralSP.getPanel());
		vTwitterActionSP = new V2CTwitterActionSP();
		jTabPane.addTab("動作", vTwitterActionSP.getPanel());
		vTwitterDisplaySP = new V2CTwitterDisplaySP();
		jTabPane.addTab("表示", vTwitterDisplaySP.getPanel());
		
		jTabPane.setSelectedIndex(nLastSelectedIndex);
		
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0d;
		gridBagConstraints.weighty = 1.0d;
		jPanel.add(jTabPane, gridBagConstraints);
	}
	
	void showDialog(){
		// Cancel returns without applying anything, so edits in the tabs are discarded.
		if(!V2CSwingUtil.showOKCancelDialog(jPanel, "Twitter設定")) return;
		
		applyChanges();
	}
	
	void applyChanges(){
		nLastSelectedIndex = jTabbedPane.getSelectedIndex();

		vTwitterAccountSP.postConfig();
		vTwitterGeneralSP.postConfig();
		// The action tab receives the display tab along with its own settings.
		vTwitterActionSP.postConfig(vTwitterDisplaySP);
		vTwitterDisplaySP.postConfig();
	}
}
