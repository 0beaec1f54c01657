/*
 * Builds a menu of the web search entries, rebuilt lazily when its popup is about to show and the
 * entries' config time is newer than the menu's last build. Choosing an item reads the text from
 * the invoking mini search component, builds a search item from it and opens that item in the web
 * search list.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class V2CWebSearchMenu extends JMenu implements ActionListener,
		PopupMenuListener
{
	static class WebSearchMenuItem extends JMenuItem
	{

		WebSearchMenuItem(V2CWebSearchEntry v2cwebsearchentry)
		{
			super(v2cwebsearchentry.toString());
			vWebSearchEntry = v2cwebsearchentry;
		}

		V2CWebSearchEntry vWebSearchEntry;
	}

	static void updateConfigTime()
	{
		ltConfigTime = System.currentTimeMillis();
	}

	public V2CWebSearchMenu()
	{
		super("Webスレッド検索");
		// updateUI already ran inside the superclass constructor, and -1 here overrides its 0; -1
		// stays below the initial config time of 0, which forces the first build.
		ltCreationTime = -1L;
	}

	public void updateUI()
	{
		super.updateUI();
		// Resetting to 0 causes a rebuild on the next popup once the config time has ever been
		// stamped.
		ltCreationTime = 0L;
		JPopupMenu jpopupmenu = getPopupMenu();
		PopupMenuListener apopupmenulistener[] = jpopupmenu.getPopupMenuListeners();
		// updateUI can run more than once on the same popup, so this check keeps the listener from
		// being registered twice.
		if (apopupmenulistener != null)
		{
			for (int i = 0; i < apopupmenulistener.length; i++)
				if (apopupmenulistener[i] == this)
					return;

		}
		jpopupmenu.addPopupMenuListener(this);
	}

	void createMenu()
	{
		// Skips the rebuild when nothing has changed since the last build, so repeated popups
		// reuse the existing items.
		if (ltCreationTime >= ltConfigTime)
			return;
		ltCreationTime = ltConfigTime;
		removeAll();
		ArrayList arraylist = V2CWebSearchEntry.getEntries();
		int i = arraylist.size();
		for (int j = 0; j < i; j++)
		{
			V2CWebSearchEntry v2cwebsearchentry = (V2CWebSearchEntry) arraylist
					.get(j);
			JMenuItem jmenuitem = new WebSearchMenuItem(v2cwebsearchentry);
			jmenuitem.addActionListener(this);
			add(jmenuitem);
		}

		// An empty entry list shows one disabled placeholder item instead of an empty menu.
		if (getItemCount() == 0)
		{
			JMenuItem jmenuitem1 = new JMenuItem("（なし）");
			jmenuitem1.setEnabled(false);
			add(jmenuitem1);
		}
	}

	public void actionPerformed(ActionEvent actionevent)
	{
		Object obj = actionevent.getSource();
		if (obj instanceof WebSearchMenuItem)
		{
			V2CWebSearchEntry v2cwebsearchentry = ((WebSearchMenuItem) obj).vWebSearchEntry;
			Component component = V2CAction.getInvoker(actionevent);
			// Only a mini search invoker supplies search text; any other invoker makes the choice
			// do nothing.
			if (component instanceof V2CAbstractMiniSearch)
			{
				String s = ((V2CAbstractMiniSearch) component).getString();
				V2CWebSearchItem v2cwebsearchitem = V2CWebSearchItem
						.createItem(v2cwebsearchentry, s);
				// createItem returns null when the entry needs text but the field is empty, so
				// nothing opens.
				if (v2cwebsearchitem != null)
					V2CWebSearchList.openWebSearchList(v2cwebsearchitem, true);
			}
		}
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent popupmenuevent)
	{
		createMenu();
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent popupmenuevent)
	{
	}

	public void popupMenuCanceled(PopupMenuEvent popupmenuevent)
	{
	}

	long ltCreationTime;
	/**
	 * Shared by every menu instance; each compares it against its own ltCreationTime.
	 */
	static long ltConfigTime;
}
