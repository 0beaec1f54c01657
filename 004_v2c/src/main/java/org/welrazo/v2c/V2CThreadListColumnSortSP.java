/*
 * Lets the user pick one of several thread lists from a combo box and shows that list's
 * default-sort editor in a card layout. One V2CSingleTLDefaultSortSP is built per
 * V2CThreadListDefaultSort, keyed by the target's toString text. postConfig gathers each editor's
 * result string and hands the array to V2CThreadListTableModel.postConfigColumnSort. It also
 * remembers the chosen list in a static field, so the next panel opens on it.
 */
package org.welrazo.v2c;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class V2CThreadListColumnSortSP implements ActionListener {
	/**
	 * Shared by all instances and set only in postConfig; it starts at 0, the first list.
	 */
	private static int iSelectedIndex;
	
	JPanel jPanel;
	JComboBox jcbThreadList;
	CardLayout vTargetPanelLayout;
	JPanel jTargetPanel;
	V2CSingleTLDefaultSortSP[] vSingleTLDefaultSortSPListSPs;

	public V2CThreadListColumnSortSP(V2CThreadListDefaultSort[] targetList) {
		jPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc;
		gbc = V2CSwingUtil.createGridBagConstraints();
		jcbThreadList = V2CSwingUtil.createComboBox(targetList);
		jcbThreadList.setFocusable(false);
		jcbThreadList.addActionListener(this);
		gbc.insets = new Insets(5, 5, 5, 5);
		jPanel.add(jcbThreadList, gbc);
		gbc.gridy++;
		vTargetPanelLayout = new CardLayout();
		jTargetPanel = new JPanel(vTargetPanelLayout);
		int size;
		vSingleTLDefaultSortSPListSPs =
		new V2CSingleTLDefaultSortSP[size = targetList.length];
		for(int i = 0; i < size; i++) {
			V2CThreadListDefaultSort target = targetList[i];
			V2CSingleTLDefaultSortSP sortSelectPanel =
			vSingleTLDefaultSortSPListSPs[i] = new V2CSingleTLDefaultSortSP(target);
			// Cards are named by the target's label, so the labels must differ for each card to be
			// reachable from the combo box.
			jTargetPanel.add(sortSelectPanel.getPanel(), target.toString());
		}
		gbc.insets = new Insets(5, 5, 5, 5);
		jPanel.add(jTargetPanel, gbc);
		// Runs after all cards exist; the selection change fires actionPerformed, which shows the
		// matching card.
		jcbThreadList.setSelectedIndex(iSelectedIndex);
	}

	public void actionPerformed(ActionEvent ae) {
		Object o = jcbThreadList.getSelectedItem();
		if(o instanceof V2CThreadListDefaultSort) {
			vTargetPanelLayout.show(jTargetPanel, ((V2CThreadListDefaultSort) o).toString());
		}
	}

	JPanel getPanel() {
		return jPanel;
	}
	
	void postConfig() {
		V2CSingleTLDefaultSortSP[] p = vSingleTLDefaultSortSPListSPs;
		String[] sa = new String[p.length];
		for(int i = 0; i < p.length; i++) {
			sa[i] = p[i].postConfig();
		}
		V2CThreadListTableModel.postConfigColumnSort(sa);
		iSelectedIndex = jcbThreadList.getSelectedIndex();
	}
}
