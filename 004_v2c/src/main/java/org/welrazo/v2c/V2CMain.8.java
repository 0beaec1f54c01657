package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.welrazo.v2c.mac.V2CMacApplicationHandler;

/**
 * ２ちゃんねるブラウザ
 */

public class V2CMain extends JFrame
								implements ClipboardOwner, Runnable, ComponentListener, PropertyChangeListener
{
	static JMenu jmBoardTree;

	static V2CBoardTreePane vtpTreePane;
	static Window wTreePane;

	//--------------------------------------------------
	private static class BoardTreeMenuItem extends JMenuItem implements ActionListener
	{
		static Hashtable htKeys = new Hashtable();

		//--------------------------------------------------
		static Object[] getTrees()
		{
			// Walks the table by both its size and the enumeration, so the array never overruns.
			// Order follows the hash table, not the menu.
			int nLen = htKeys.size();
			Object[] oTrees = new Object[nLen];
			Enumeration eItems = htKeys.elements();

			for (int i = 0; i < nLen && eItems.hasMoreElements(); i++)
			{
				BoardTreeMenuItem item
					= (BoardTreeMenuItem)eItems.nextElement();
				oTrees[i] = item.vPanel;
			}
			return oTrees;
		}

		//--------------------------------------------------
		static void showPanel(String key)
		{
			BoardTreeMenuItem item = (BoardTreeMenuItem)htKeys.get(key);
			if (item == null) return;
			item.showPanel();
		}

		//--------------------------------------------------
		static void removeFavorite(int pos)
		{
			// Favorite keys run "F:0" upward with no gaps. Each later entry moves down one key and
			// the last key is dropped. Example: pos 1 with count 4 gives F:2→F:1, F:3→F:2, then
			// F:3 is removed.
			String keyN = ("F:" + pos);
			BoardTreeMenuItem itemRemoved
				= (BoardTreeMenuItem)htKeys.get(keyN);

			String keyNextN;
			int nLen = V2CFavoritePanel.getFavoriteCount();

			for (int i = pos + 1; i < nLen; i++)
			{
				keyNextN = ("F:" + i);
				htKeys.put(keyN, htKeys.get(keyNextN));
				keyN = keyNextN;
			}
			htKeys.remove(keyN);

			// The removed item was read before the shift, so its panel is still reachable here.
			if (itemRemoved == null) return;
			itemRemoved.removePanel();
		}

		//--------------------------------------------------
		static void favoritePanelMoved(int nFrom, int nTo)
		{
			JMenu menu = jmBoardTree;
			if (menu == null) return;

			// Both items are read before any key is rewritten, because the shift overwrites them.
			String key0 = ("F:" + nFrom);
			String keyN = ("F:" + nTo);
			BoardTreeMenuItem itemFrom
				= (BoardTreeMenuItem)htKeys.get(key0);
			BoardTreeMenuItem itemTo
				= (BoardTreeMenuItem)htKeys.get(keyN);

			String keyNext0;
			// Entries between the two positions move one key toward nFrom, then the moved item
			// takes nTo. Example: nFrom 1, nTo 3 gives F:1←F:2, F:2←F:3, F:3←moved item.
			if (nTo < nFrom)
			{
				for (int i = nFrom - 1; i >= nTo; i--)
				{
					keyNext0 = ("F:" + i);
					htKeys.put(key0, htKeys.get(keyNext0));
					key0 = keyNext0;
				}
			}
			else
			{
				for (int i = nFrom + 1; i <= nTo; i++)
				{
					keyNext0 = ("F:" + i);
					htKeys.put(key0, htKeys.get(keyNext0));
					key0 = keyNext0;
				}
			}
			htKeys.put(keyN, itemFrom);

			// The moved item takes the menu index held by the old occupant of nTo, searched from
			// the end.
			Component[] components = menu.getMenuComponents();
			for (int i = components.length - 1; i >= 0; i--)
			{
				if (components[i] == itemTo)
				{
					menu.remove(itemFrom);
					menu.add(itemFrom, i);
					break;
				}
			}
		}

		//--------------------------------------------------
		static void renameFavorite(int pos, String sName)
		{
			String key = ("F:" + pos);
			BoardTreeMenuItem mi
				= (BoardTreeMenuItem)htKeys.get(key);
			if (mi == null) return;
			// Updates both the visible label and the stored name.
			mi.setText(sName);
			mi.sName = sName;
		}

		//--------------------------------------------------
		V2CPanel vPanel;
		String sName;
		Icon iIcon;

		BoardTreeMenuItem(
				V2CPanel vPanel,
				String sName, Icon iIcon, String key)
		{
			super(sName);
			this.setIcon(iIcon);
			this.addActionListener(this);
			this.vPanel = vPanel;
			this.sName = sName;
			this.iIcon = iIcon;
			// Registers itself under the key, replacing any earlier item with the same key.
			htKeys.put(key, this);
		}

		//--------------------------------------------------
		void showPanel()
		{
			vtpTreePane.showPanel(vPanel);
		}

		//--------------------------------------------------
		void removePanel()
		{
			// Without the board tree menu, the panel is left in the tree pane as well.
			if (jmBoardTree == null) return;

			jmBoardTree.remove(this);
			vtpTreePane.removePanel(vPanel);
		}

		//--------------------------------------------------
		public void actionPerformed(ActionEvent e)
		{
			showPanel();
		}
	}

	//--------------------------------------------------
	private class HidableMenuBar extends JMenuBar
	{

		boolean bHidden;

		void setShowMenuBar(boolean bShow)
		{
			bHidden = !bShow;
		}

		void toggleHidden()
		{
			bHidden = !bHidden;
		}

		/**
		 * When hidden, the bar stays in place but reports zero height, so it takes no vertical
		 * space.
		 */
		public Dimension getPreferredSize()
		{
			Dimension dim = super.getPreferredSize();
			if (bHidden) dim.height = 0;
			return dim;
		}

		public Dimension getMinimumSize()
		{
			Dimension dim = super.getMinimumSize();
			if (bHidden) dim.height = 0;
			return dim;
		}
	}

	//--------------------------------------------------
	/**
	 * ポップアップメニューとサブメニューの保持
	 */
	private static class PMHolder
	{

		boolean bPopupMenu;

		String[] slParam;
		ArrayList alItems;
		/**
		 * Soft reference: the built menu can be reclaimed under memory pressure, and is rebuilt on
		 * the next request. clear() forces a rebuild.
		 */
		Reference refMenu;

		PMHolder(final String[] slParam, boolean bPopupMenu)
		{
			this.slParam = slParam;
			this.bPopupMenu = bPopupMenu;
			alItems = new ArrayList();
		}

		void clear()
		{
			refMenu = null;
		}

		void add(String sItem)
		{
			alItems.add(sItem);
		}

		JPopupMenu getPopupMenu()
		{
			if (!bPopupMenu) return null;

			if (refMenu != null)
			{
				Object oKeep = refMenu.get();
				if (oKeep instanceof JPopupMenu)
				{
					return (JPopupMenu)oKeep;
				}
			}

			// slParam[1] is the command name. It picks the popup class and drives the checks
			// below.
			String sCommand = slParam[1];
			JPopupMenu pmPopup;

			if ((sCommand.equals("SelText")
			||   sCommand.endsWith("MiniSearch")
			||   sCommand.equals("ThreadPanel")
			||   sCommand.equals("Link")))
			{
				pmPopup = new V2CScrollablePopupMenu();
			}
			else
			{
				pmPopup = new JPopupMenu();
				V2CScrollablePopupMenu.addMWListener(pmPopup);
			}

			boolean bExtCommand;
			bExtCommand = createMenu(null, pmPopup);

			V2CAbstractThreadPanel.mayExpandGetDelPMItems(pmPopup, sCommand);

			// Mnemonics are checked only when external command items were added.
			if (bExtCommand)
			{
				V2CExtCommand.checkDuplicatedMnemonic(pmPopup);
			}

			// Trailing separators go before the NG files insert, so index - 1 is the last real
			// item.
			removeTrailingSeparator(pmPopup);

			if ((sCommand.equals("SelText")
			&&   V2CJaneNGFileItem.isJaneNGFileUsed()))
			{
				int index = pmPopup.getComponentCount();
				JMenu mNGFiles = V2CMain.getSubMenu("NGFilesTxt");
				if (mNGFiles != null
				&&  pmPopup.getComponent(index - 1) != mNGFiles)
				{
					// Inserts the NG files submenu just before the last item, unless it is already
					// last.
					pmPopup.insert(mNGFiles, index - 1);
				}
			}
			V2CMenuScript.checkPopupMenu(pmPopup, sCommand);

			refMenu = new SoftReference(pmPopup);

			return pmPopup;
		}

		JMenu getSubMenu()
		{
			if (bPopupMenu) return null;

			if (refMenu != null)
			{
				Object oKeep = refMenu.get();
				if (oKeep instanceof JMenu)
				{
					return (JMenu)oKeep;
				}
			}

			JMenu mMenu = new JMenu();
			if (slParam.length >= 3) mMenu.setText(slParam[2]);
			createMenu(mMenu, null);

			removeTrailingSeparator(mMenu.getPopupMenu());
			refMenu = new SoftReference(mMenu);
			return mMenu;
		}

		private void removeTrailingSeparator(JPopupMenu pMenu)
		{
			int index;

			// Removes every trailing separator, not just one. An empty menu is left unchanged.
			for (index = pMenu.getComponentCount() - 1; index >= 0; index--)
			{
				if (pMenu.getComponent(index) instanceof JSeparator)
				{
					pMenu.remove(index);
				}
				else break;
			}
		}

		private boolean createMenu(JMenu mMenu, JPopupMenu pMenu)
		{
			String[] sParam;
			boolean bExtCommand = false;
			// In a scrollable popup each item also registers the popup as its mouse and motion
			// listener.
			final boolean bScrollable = (pMenu instanceof V2CScrollablePopupMenu);

			ArrayList alList = alItems;
			JMenuItem mItem;
			for (int i = 0; i < alList.size(); i++)
			{
				sParam = V2CMiscUtil.split((String)alList.get(i));
				String sKey = sParam[0];

				// Items go to whichever target is non-null. Board history, web search and search
				// history appear only in popups. Quick image save prefers the popup.
				if (sKey.equals("MenuItem"))
				{
					mItem = V2CMain.createJMenuItem(sParam);
					if (mItem != null)
					{
						if (mMenu != null)
						{
							mMenu.add(mItem);
						}
						else if (pMenu != null)
						{
							if (bScrollable)
							{
								mItem.addMouseListener((V2CScrollablePopupMenu)pMenu);
								mItem.addMouseMotionListener((V2CScrollablePopupMenu)pMenu);
							}
							pMenu.add(mItem);
						}
					}
				}
				else if (sKey.equals("SubMenuItem"))
				{
					JMenu mSubMenu = V2CMain.getSubMenuItem(sParam, false);
					V2CScrollablePopupMenu.addMWListener(mSubMenu);
					addSPMenu(mMenu, pMenu, mSubMenu);
				}
				else if (sKey.equals("SendToMenuItem"))
				{
					addSPMenu(mMenu, pMenu, new V2CSendToMenu("送る"));
				}
				else if (sKey.equals("BoardHistoryMenu"))
				{
					if (pMenu != null)
					{
						pMenu.add(new V2CBoardHistoryMenu());
					}
				}
				else if (sKey.equals("QuickImageSaveMenu"))
				{
					mItem = new V2CQuickImageSaveMenu((sParam.length > 1) ? sParam[1] : null);
					if (pMenu != null)
					{
						pMenu.add(mItem);
					}
					else if (mMenu != null)
					{
						mMenu.add(mItem);
					}
				}
				else if (sKey.equals("WebSearchMenu"))
				{
					mItem = new V2CWebSearchMenu();
					if (pMenu != null)
					{
						pMenu.add(mItem);
					}
				}
				else if (sKey.equals("ExtCommand"))
				{
					bExtCommand = true;
					if (pMenu != null)
					{
						V2CExtCommand.addCmdItems(pMenu, sParam[1]);
					}
					else if (mMenu != null)
					{
						V2CExtCommand.addCmdItems(mMenu.getPopupMenu(), sParam[1]);
					}
				}
				else if (sKey.equals("SearchHistory"))
				{
					if (pMenu != null)
					{
						V2CSearchHistoryItem.addHistoryItems(pMenu);
					}
				}
				else if (sKey.equals("ResLabelMenuItem"))
				{
					addSPMenu(mMenu, pMenu, V2CResLabelMenu.getInstance("ラベル"));
				}
				else if (sKey.equals("ThreadLabelMenuItem"))
				{
					addSPMenu(mMenu, pMenu, new V2CThreadLabelMenu());
				}
				else if (sKey.equals("Separator"))
				{
					if (mMenu != null)
					{
						mMenu.addSeparator();
					}
					else if (pMenu != null)
					{
						pMenu.addSeparator();
					}
				}
			}
			// True if any line was an ExtCommand entry.
			return bExtCommand;
		}

		private void addSPMenu(JMenu mMenu, JPopupMenu pMenu, JMenu mItem)
		{
			if (mItem != null)
			{
				if (mMenu != null)
				{
					mMenu.add(mItem);
				}
				if (pMenu != null)
				{
					pMenu.add(mItem);
				}
			}
		}
	}

	//--------------------------------------------------
	private static class MouseExitGlassPane extends V2CMouseExitGlassPane
	{
		MouseExitGlassPane(Window wWindow)
		{
			super(wWindow);
		}

		void doExitAction(MouseEvent e)
		{
			closeTreePanePopup();
		}
	}

	//--------------------------------------------------
	private static class PopupLabelListener extends MouseInputAdapter
	{
		public void mouseMoved(MouseEvent me)
		{
			Window wBoardTree = wTreePane;
			if (wBoardTree == null) return;

			Point ptPoint;
			// On Macintosh the pointer position comes from the application handler, not from the
			// event.
			if (V2CApp.isMacintosh())
			{
				ptPoint = V2CMacApplicationHandler.getMouseLocationOnScreen();
			}
			else
			{
				ptPoint = me.getPoint();
				SwingUtilities.convertPointToScreen(ptPoint, me.getComponent());
			}
			Rectangle rcBounds = wBoardTree.getBounds();
			// Closes the tree pane popup as soon as the pointer leaves the window's bounds.
			if (!rcBounds.contains(ptPoint))
			{
				closeTreePanePopup();
			}
		}

		public void mouseExited(MouseEvent me)
		{
			mouseMoved(me);
		}
	}

	//--------------------------------------------------
	private static class TreePaneWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			// The hide is deferred until the current window event has been dispatched.
			EventQueue.invokeLater
			(
				new Runnable()
				{
					public void run()
					{
						hideTreePaneFrame(true);
					}
				}
			);
		}
	}

	//--------------------------------------------------
	private class WinActivator implements Runnable
	{

		int nStage;

		/**
		 * Each stage queues the next one, so they run on separate event dispatch passes.
		 * Always-on-top is switched on and then off before toFront(). nStage is never reset, so an
		 * instance raises the window only once.
		 */
		public void run()
		{
			if (nStage == 0)
			{
				V2CJ2SE5Util.setAlwaysOnTop(V2CMain.this, true);
				nStage = 1;
				EventQueue.invokeLater(this);
			}
			else if (nStage == 1)
			{
				V2CJ2SE5Util.setAlwaysOnTop(V2CMain.this, false);
				nStage = 2;
				EventQueue.invokeLater(this);
			}
			else if (nStage == 2)
			{
				V2CMain.this.toFront();
			}
		}
	}
}
