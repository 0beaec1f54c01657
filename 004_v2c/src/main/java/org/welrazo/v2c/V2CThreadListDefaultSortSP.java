/*
 * Builds a settings panel where a combo box picks one thread list and a card layout below it shows
 * that list's own sort sub-panel. The constructor makes one V2CSingleTLDefaultSortSP per entry and
 * registers its panel under the entry's toString() as the card name. actionPerformed shows the
 * card whose name matches the selected item. postConfig forwards to every sub-panel and keeps the
 * combo selection in a static field, so the next instance reopens on the same list.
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

public class V2CThreadListDefaultSortSP implements ActionListener {

	/**
	 * Shared by all instances: it is read at the end of the constructor and written by postConfig,
	 * so it has to be a valid index into the next array passed in.
	 */
	private static int	iSelectedIndex = 0;

	JPanel	jPanel;

	JComboBox	jcbThreadList;

	CardLayout	vTargetPanelLayout;
	JPanel		jTargetPanel;

	V2CSingleTLDefaultSortSP[]	vSingleTLDefaultSortSPListSPs;

	public V2CThreadListDefaultSortSP( V2CThreadListDefaultSort[] slThreadList )
	{
		JPanel jPanel = new JPanel(new GridBagLayout());
		this.jPanel = jPanel;

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

		JComboBox jcbThreadList =
				V2CSwingUtil.createComboBox(slThreadList);
		jcbThreadList.setFocusable(false);
		jcbThreadList.addActionListener( this );
		gbc.insets = new Insets(5,5,5,5);
		jPanel.add( jcbThreadList, gbc );
		this.jcbThreadList = jcbThreadList;
		gbc.gridy++;

		CardLayout vTargetPanelLayout = new CardLayout();
		this.vTargetPanelLayout = vTargetPanelLayout;

		JPanel jTPP = new JPanel( vTargetPanelLayout );
		jTargetPanel = jTPP;

		V2CSingleTLDefaultSortSP[] vSingleTLDefaultSortSPListSPs =
				new V2CSingleTLDefaultSortSP
						[slThreadList.length];
		this.vSingleTLDefaultSortSPListSPs = vSingleTLDefaultSortSPListSPs;
		for (int i = 0; i < slThreadList.length; i++) {
			V2CThreadListDefaultSort vThreadList = slThreadList[i];
			V2CSingleTLDefaultSortSP s =
					new V2CSingleTLDefaultSortSP(vThreadList);
			vSingleTLDefaultSortSPListSPs[i] = s;
			jTPP.add(s.getPanel(), vThreadList.toString());
		}

		gbc.insets = new Insets(5,5,5,5);
		jPanel.add( jTPP, gbc );

		// The card panel is already filled and added at this point, so a selection event can find
		// its card by name.
		jcbThreadList.setSelectedIndex(iSelectedIndex);
	}

	public void actionPerformed( ActionEvent e )
	{
		// The card lookup only works while toString() returns the same name that was used when the
		// card was added in the constructor.
		Object o = jcbThreadList.getSelectedItem();
		if ( o instanceof V2CThreadListDefaultSort )
			vTargetPanelLayout.show
				(
				 jTargetPanel,
				 ((V2CThreadListDefaultSort) o).toString() );
	}

	JPanel getPanel()
	{
		return jPanel;
	}

	void postConfig()
	{
		for (V2CSingleTLDefaultSortSP s : vSingleTLDefaultSortSPListSPs)
			s.postConfig();

		// Saved after the sub-panels have committed their values, for the next dialog's
		// constructor.
		iSelectedIndex = jcbThreadList.getSelectedIndex();
	}
}
