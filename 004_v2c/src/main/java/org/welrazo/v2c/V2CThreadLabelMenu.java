/*
 * A Swing submenu of radio items that puts one thread label, or no label, on a set of selected
 * threads. setSelectedThread searches a popup menu, including its submenus, for this menu and
 * passes it the threads. setSelectedLabel rebuilds the items whenever the shared change counter
 * has moved on, selects the label that all the threads share, and enables the label items.
 * Clicking an item applies its label to every stored thread and repaints the window when any of
 * them changed. add and remove keep the ButtonGroup in step with the menu's items, so only one
 * radio item is selected at a time.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class V2CThreadLabelMenu extends JMenu {

	V2CThreadItem[] vlThreadItem;

	ButtonGroup buttonGroup = new ButtonGroup();

	static boolean setSelectedThread(V2CThreadItem[] vlThreadItem, JPopupMenu jPopupMenu) {
	  // Scans the components from last to first and recurses into submenus. It stops at the first
	  // V2CThreadLabelMenu it finds, so at most one menu is updated per call.
	  for (int i = jPopupMenu.getComponentCount() - 1; i >= 0; --i) {
	    Component comp = jPopupMenu.getComponent(i);
	    if (comp instanceof V2CThreadLabelMenu) {
	      ((V2CThreadLabelMenu)comp).setSelectedLabel(vlThreadItem);
	      return true;
	    } else if (comp instanceof JMenu)
	      if (setSelectedThread(vlThreadItem, ((JMenu)comp).getPopupMenu()))
		return true;
	  }
	  return false;
	}
	
	/**
	 * The counter starts at 1 while each instance's nLastChangeCounter starts at 0, so the first
	 * checkChange on any menu always builds its items.
	 */
	static int nChangeCounter = 1;

	static void setLabelChanged() {
	  // One increment makes every menu instance stale at once; each one rebuilds on its next
	  // checkChange.
	  ++nChangeCounter;
	}

	int nLastChangeCounter;

	public V2CThreadLabelMenu() {
	  super("ラベル（スレッド）");
	}

	void checkChange() {
	  if (nLastChangeCounter >= nChangeCounter)
	    return;
	  nLastChangeCounter = nChangeCounter;
	  removeAll();
	  // Index 0 is always this text-only item, whose vThreadLabel is null. Choosing it passes null
	  // to setThreadLabel, and setSelectedLabel falls back to it.
	  add(new LabelMenuItem("（なし）"));
	  V2CThreadLabel[] vlThreadLabel = V2CThreadLabel.getLabels();
	  int i;
	  if (vlThreadLabel != null)
	    for (i = 0; i < vlThreadLabel.length; ++i)
	      add(new LabelMenuItem(vlThreadLabel[i]));
	  V2CAbstractAction action = V2CAction.getAction("MiscAction");
	  if (action != null) {
	    addSeparator();
	    JMenuItem jMenuItem = new JMenuItem(action);
	    jMenuItem.setText("ラベルの設定…");
	    // The settings entry is added only when the "MiscAction" action exists. The action command
	    // set here routes it to the label configuration.
	    jMenuItem.setActionCommand("Config$ThreadLabel");
	    add(jMenuItem);
	  }
	}

	void setSelectedLabel(V2CThreadItem[] vlThreadItem) {
	  this.vlThreadItem = vlThreadItem;
	  checkChange();
	  if (getItemCount() == 0)
	    return;
	  V2CThreadLabel label = null;
	  boolean isAllVisited = false;
	  // Example: threads labelled A, unlabelled and A give A; threads labelled A and B give null
	  // and end the loop. Unlabelled threads never change the result.
	  for (int i = vlThreadItem.length - 1; i >= 0; --i) {
	    V2CThreadItem m_threadItem = vlThreadItem[i];
	    // isAllVisited becomes true as soon as any one thread has getNResGet() above zero and is
	    // not a V2CNewThreadItem.
	    if (!isAllVisited && m_threadItem.getNResGet() > 0 && !(m_threadItem instanceof V2CNewThreadItem))
	      isAllVisited = true;
	    V2CThreadLabel label2 = m_threadItem.getThreadLabel();
	    if (label2 != null)
	      if (label == null)
		label = label2;
	      else if (label2 != label) {
		label = null;
		break;
	      }
	  }
	  LabelMenuItem item = null;
	  if (label != null) {
	    // The loop stops at index 1 because item 0 never holds a label.
	    for (int i = getItemCount() - 1; i > 0; --i) {
	      JMenuItem jMenuItem = getItem(i);
	      if (jMenuItem instanceof LabelMenuItem) {
		LabelMenuItem labelMenuItem = (LabelMenuItem)jMenuItem;
		if (label == labelMenuItem.vThreadLabel) {
		  item = labelMenuItem;
		  break;
		}
	      }
	    }
	  } else
	    item = (LabelMenuItem)this.getItem(0);
	  if (item != null)
	    item.setSelected(true);
	  // Only label items after index 0 are disabled. The no-label item stays enabled, and the
	  // settings item is not a LabelMenuItem, so it is left alone.
	  for (int i = getItemCount() - 1; i > 0; --i) {
	    JMenuItem jMenuItem = getItem(i);
	    if (jMenuItem instanceof LabelMenuItem)
	      jMenuItem.setEnabled(isAllVisited);
	  }
	}

	public JMenuItem add(JMenuItem jMenuItem) {
	  super.add(jMenuItem);
	  buttonGroup.add(jMenuItem);
	  return jMenuItem;
	}

	public void remove(int i) {
	  // The item leaves the group before super.remove, while getItem(i) still returns it.
	  buttonGroup.remove(getItem(i));
	  super.remove(i);
	}

	private class LabelMenuItem extends JRadioButtonMenuItem implements ActionListener {

	  private final int ICONSIZE = 10;

	  V2CThreadLabel vThreadLabel;

	  LabelMenuItem(String text) {
	    super(text);
	    addActionListener(this);
	  }

	  LabelMenuItem(V2CThreadLabel m_label) {
	    super(m_label.getLabel());
	    this.vThreadLabel = m_label;
	    // An icon is set even when the color is null; the ARGB image then stays transparent, so
	    // every label item gets a 10×10 icon.
	    BufferedImage bufferedImage = new BufferedImage(ICONSIZE, ICONSIZE, BufferedImage.TYPE_INT_ARGB);
	    Color color = m_label.getColor();
	    if (color != null) {
	      Graphics graphics = bufferedImage.getGraphics();
	      graphics.setColor(color);
	      graphics.fillRect(0, 0, ICONSIZE, ICONSIZE);
	      graphics.dispose();
	    }
	    setIcon(new ImageIcon(bufferedImage));
	    addActionListener(this);
	  }

	  public void actionPerformed(ActionEvent event) {
	    V2CThreadItem[] vlThreadItem = V2CThreadLabelMenu.this.vlThreadItem;
	    boolean modified = false;
	    // modified is true if any setThreadLabel call returns true, and only then are the tab
	    // colors updated and the main window repainted.
	    if (vlThreadItem != null)
	      for (int i = 0; i < vlThreadItem.length; ++i)
		if (vlThreadItem[i].setThreadLabel(vThreadLabel, false))
		  modified = true;
	    if (modified) {
	      V2CMain.getDisplayPane().updateAllTabColors();
	      V2CMain.v2cMain.repaint();
	    }
	  }
	}
}
