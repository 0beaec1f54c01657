/*
 * Opens a tab-switching menu over a V2CCustomTabbedPane when the user clicks the control it
 * listens on. With bMacScrollTabButton a simple click opens it; otherwise the platform popup
 * trigger does, on press or release. popupTabMenu builds a JComboBox listing each tab's V2CPanel
 * and hides it inside a zero-sized panel on the frame's layered pane at the click point. It then
 * opens only the combo's popup list. TabMenuListener switches to the chosen tab and removes that
 * temporary panel when the popup closes.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class V2CTabListPMListener extends MouseAdapter
{
	final V2CCustomTabbedPane	vCustomTabbedPane;
	final boolean			bMacScrollTabButton;

	public V2CTabListPMListener(V2CCustomTabbedPane vCustomTabbedPane, boolean bMacScrollTabButton) {
		this.vCustomTabbedPane = vCustomTabbedPane;
		this.bMacScrollTabButton = bMacScrollTabButton;
	}

	public void mousePressed(MouseEvent e) {
		// Popup triggers are checked on both press and release because platforms differ in which
		// event reports them.
		if (! bMacScrollTabButton) {
			if (e.isPopupTrigger()) popupTabMenu(e);
		}
	}
	public void mouseReleased(MouseEvent e) {
		if (! bMacScrollTabButton) {
			if (e.isPopupTrigger()) popupTabMenu(e);
		}
	}
	public void mouseClicked(MouseEvent e) {
		if (bMacScrollTabButton) {
			if (V2CSwingUtil.isSimpleClick(e)) popupTabMenu(e);
		}
	}

	void popupTabMenu(MouseEvent e)
	{
		V2CCustomTabbedPane	vCustomTabbedPane = this.vCustomTabbedPane;
		Window			vWindow = SwingUtilities.getWindowAncestor(vCustomTabbedPane);

		// The menu needs a JFrame's layered pane to host the temporary panel, so inside any other
		// window, or with no window, nothing opens.
		if (! (vWindow instanceof JFrame)) return;

		JLayeredPane	jLayeredPane = ((JFrame)vWindow).getLayeredPane();
		int		iTabCount = vCustomTabbedPane.getTabCount();

		// With no tabs there is nothing to list; an empty combo would show an empty popup.
		if (iTabCount <= 0) return;

		V2CPanel[]	vPanelSet = new V2CPanel[iTabCount];
		for (int i = 0; i < iTabCount; i ++) {
			vPanelSet[i] = vCustomTabbedPane.getPanelAt(i);
		}

		JComboBox	jComboBox = new JComboBox(vPanelSet);
			jComboBox.setLightWeightPopupEnabled(false);

			jComboBox.setRenderer(new TabMenuRenderer());

			int	iSelect = vCustomTabbedPane.getSelectedIndex();
				// This selection is made before the listeners are added, so it does not fire
				// actionPerformed or re-select the tab.
				if (iSelect >= 0) jComboBox.setSelectedIndex(iSelect);

			jComboBox.setMaximumRowCount(20);

		JPanel	jPanel = new JPanel(null);
		TabMenuListener vTabMenuListener = new TabMenuListener(jComboBox, jPanel, jLayeredPane);

		jComboBox.addPopupMenuListener(vTabMenuListener);
		jComboBox.addActionListener(vTabMenuListener);

		{
			Dimension	vDim = jComboBox.getPreferredSize();
			// Caps the width at 400 px; e.g. a preferred width of 550 becomes 400.
			int		iWidth = Math.min(vDim.width, 400);

			// 大きさ0のパネルに対し、コンボボックスはその左上に置く
			jComboBox.setBounds(-iWidth, -vDim.height, iWidth, vDim.height);
			jPanel.add(jComboBox);
		}

		{
			// The event may come from a child component, so the click is converted into
			// layered-pane coordinates before positioning the panel.
			Point	vPoint = SwingUtilities.convertPoint(
					e.getComponent(), e.getPoint(),
					jLayeredPane
				);

			jPanel.setBounds(vPoint.x, vPoint.y, 0, 0);
		}

		// PALETTE_LAYER sits above the default layer, so the panel is placed above the frame's
		// normal content.
		jLayeredPane.add(jPanel, JLayeredPane.PALETTE_LAYER);
		jComboBox.showPopup();
	}

	static private class TabMenuRenderer extends DefaultListCellRenderer
	{
		static final ImageIcon	icBlank =
				V2CSwingUtil.getSystemIcon("Blank");

		public TabMenuRenderer() {
		}

		/**
		 * Rows whose value is not a V2CPanel, or whose panel has no title or icon, fall back to
		 * "名称未設定" and a blank icon.
		 */
		public Component getListCellRendererComponent(
			JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus
		) {
			super.getListCellRendererComponent(
				list, value, index, isSelected, cellHasFocus
			);

			String		sLabel = null;
			Icon	vIcon = null;

			if (value instanceof V2CPanel) {
				V2CPanel	vPanel = (V2CPanel)value;

				sLabel = vPanel.getTitleString();
				vIcon = vPanel.getIcon();
			}

			setText((sLabel != null) ? sLabel : "名称未設定");
			setIcon((vIcon != null) ? vIcon : icBlank);

			return this;
		}
	}
	/* end of class TabMenuRenderer */

	private class TabMenuListener implements ActionListener, PopupMenuListener
	{
		JComboBox	jComboBox;
		JPanel		jPanel;
		JLayeredPane	jLayeredPane;

		TabMenuListener(JComboBox jComboBox, JPanel jPanel, JLayeredPane jLayeredPane) {
			this.jComboBox = jComboBox;
			this.jPanel = jPanel;
			this.jLayeredPane = jLayeredPane;
		}

		/**
		 * Combo indexes match tab indexes because the items were filled in tab order; -1 (no
		 * selection) is ignored.
		 */
		public void actionPerformed(ActionEvent e) {
			int	iSelect = jComboBox.getSelectedIndex();

			if (iSelect >= 0) vCustomTabbedPane.setSelectedIndex(iSelect);
		}
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}
		/**
		 * Removing the panel each time the popup hides keeps repeated menus from piling up panels
		 * on the layered pane.
		 */
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			jLayeredPane.remove(jPanel);
		}
		public void popupMenuCanceled(PopupMenuEvent e) {
		}
	}
	/* end of class TabMenuListener */
}
/* end of class V2CTabListPMListener */
