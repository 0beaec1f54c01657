package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

	/**
	 * 掲示板のタブ項目を返します。
	 *
	 * @param event アクション・イベント・オブジェクト
	 * @param checkCond true - Write Panel を検索するときは親の Thread Panelを優先する
	 */

	static V2CTabbedPane getSourcePane(ActionEvent event, boolean checkCond) {

		V2CTabbedPane pane = getSourcePane(event);

		// Reached only when the default-pane fallback also yields null.
		if (pane == null)
			pane = V2CTabbedPane.getFocusedPane();

		// A write panel sits inside another tabbed pane, so the nearest enclosing one is returned
		// instead; this can be null if no such ancestor exists.
		if (checkCond && (pane instanceof V2CWritePanel))
			pane = (V2CTabbedPane)SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, pane);

		return pane;
	}

	/**
	 * 掲示板のタブ項目を返します。
	 *
	 * @param event アクション・イベント・オブジェクト
	 */

	static V2CTabbedPane getSourcePane(ActionEvent event) {

		return getSourcePane(event, (String)null);
	}

	/**
	 * 掲示板のタブ項目を返します。
	 *
	 * @param event アクション・イベント・オブジェクト
	 */

	static V2CTabbedPane getSourcePane(ActionEvent event, String opt) {

		Object source = null;

		source = event.getSource();

		// ポップアップ・メニューの項目なら、その呼び出し元を調べる
		if (source instanceof JMenuItem) {
			Container cont = ((JMenuItem)source).getParent();
			// A popup menu item's parent is the menu itself, so the component that opened the menu
			// decides the pane.
			if (cont instanceof JPopupMenu)
				source = ((JPopupMenu)cont).getInvoker();
		}

		V2CTabbedPane pane = null;

		// これ以上階層を上がらない
		if (source instanceof V2CTabbedPane) {
			pane = (V2CTabbedPane)source;

		} else if (source instanceof V2CAbstractThreadPanel) {
			// Thread panels are not walked up; they always map to the display pane.
			pane = V2CMain.getDisplayPane();

		} else if (source instanceof Component) {
			pane = (V2CTabbedPane)SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, (Component)source); 
		}

		if (pane == null)
			pane = V2CMain.getDefaultPane(opt);

		return pane;
	}

	/**
	 * 掲示板のアイテムを返します。
	 *
	 * @param event アクション・イベント・オブジェクト
	 */

	private static V2CBoardItem getBoardItem(ActionEvent event) {

		Component invoker = getInvoker(event);
		V2CBoardItem item = null;

		/*** 優先順位
			Hierarchical Tree
			Property Panel
			Favorite List
			Thread List
			Single Thread List -> Board List
		 ***/

		// Hierarchical Tree が focus でなくても尊重する
		if (invoker instanceof V2CBoardTree) {
			item = ((V2CBoardTree)invoker).getSelectedBoardItem();

		} else if (invoker instanceof V2CBoardPropertyPanel) {
			item = ((V2CBoardPropertyPanel)invoker).getBoardItem();

		} else if (invoker instanceof V2CFavoritePanel) {
			item = ((V2CFavoritePanel)invoker).getSelectedBoardItem();

		} else if (invoker instanceof V2CThreadList) {
			item = ((V2CThreadList)invoker).getSelectedBoard();

		} else if (invoker instanceof V2CSingleThreadListPane) {
			V2CPanel comp = ((V2CSingleThreadListPane)invoker).getSelectedPanel();
			// Only a selected board list yields an item here.
			if (comp instanceof V2CBoardList)
				item = ((V2CBoardList)comp).getBoardItem();
		}

		// Null when the invoker matches none of the listed types.
		return item;
	}
}
