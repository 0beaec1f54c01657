/*
 * Shows the saved RSS feeds as a single-selection tree with a root, category folders under it and
 * feed leaves under each category, backed by a V2CRSSTreeModel. createRSSPanel builds the one
 * shared instance in vRSSPanel and registers it with V2CMain, and saveTreeStates stores its tree
 * state under sTreeStateKey. Popup and mouse actions work on the last selected node, change the
 * model inside a block synchronized on dTreeModel, then call classStateSaver.requestSave. The
 * saver later writes the file through the model's saveRSSTree, which locks the same model object.
 * PopupListener sends mouse events to the gesture map, the popup menu or openSelectedItem.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/*---------------------------------------------------------------------
 * RSSツリーペイン
 *-------------------------------------------------------------------*/
public class V2CRSSPanel extends V2CTree {
	/**
	 * The constructor restores from this key and saveTreeStates saves under it, so both always use
	 * the same key.
	 */
	static final String sTreeStateKey = "RSS.TreeState";
	/**
	 * Stays null until createRSSPanel runs, which is why saveTreeStates checks it.
	 */
	static V2CRSSPanel vRSSPanel;
	static Icon icRSS;

	/**
	 * Edits never write the file directly; each one calls requestSave on this saver, which is
	 * built with an interval of 60 and ends up in doSaveState.
	 */
	final ClassStateSaver classStateSaver = new ClassStateSaver(60);

	static
	{
		// Loaded once when the class is initialised and shared by getIcon, getDefaultIcon and the
		// renderer's root node.
		icRSS = V2CSwingUtil.getItemIcon("RSS");
	}

/*---------------------------------------------------------------------
 *
 *-------------------------------------------------------------------*/
	static void createRSSPanel()
	{
		// Building the panel also builds its model, which reads the RSS tree file, so the tree is
		// already filled when it is registered.
		vRSSPanel = new V2CRSSPanel();
		V2CMain.registerRSS(vRSSPanel);
		V2CMain.addBoardTreeSeparator(false);
	}

/*---------------------------------------------------------------------
 *
 *-------------------------------------------------------------------*/
	static void saveTreeStates()
	{
		// Called before createRSSPanel there is nothing to save, so it returns quietly.
		if (vRSSPanel == null)
			return;
		V2CSwingUtil.saveTreeStates(vRSSPanel, sTreeStateKey);
	}

/*---------------------------------------------------------------------
 *
 *-------------------------------------------------------------------*/
	public V2CRSSPanel()
	{
		super(new V2CRSSTreeModel(), true, false);
	    // Every action below reads only getLastSelectedPathComponent, so only one node may be
	    // selected at a time.
	    getSelectionModel().
		setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		MyRenderer renderer = new MyRenderer();
		// The inherited tree font may be null, in which case the renderer keeps its default font.
		if (fTreeFont != null)
			renderer.setFont(fTreeFont);
		setCellRenderer(renderer);

		setTextColors();

		// PopupListener uses this map to decide between a gesture, a popup and a plain click.
		vGestureMap = V2CGestureMap.getGestureMap("Other");

		// ラベルに対するマウスリスナ
		PopupListener listener = new PopupListener();
		addMouseListener(listener);
		// The motion listener is needed as well, so that drags reach the gesture map.
		addMouseMotionListener(listener);

		// Runs after super() has built the model from the file, so the nodes the saved state
		// refers to already exist.
		V2CSwingUtil.restoreTreeStates(this, sTreeStateKey);

		V2CInputMap.setKeyBind(this, 0, "BoardTree");
	}

/*---------------------------------------------------------------------
 *
 *-------------------------------------------------------------------*/
	public String getTitleString()
	{
		return "RSS";
	}

/*---------------------------------------------------------------------
 *
 *-------------------------------------------------------------------*/
	public Icon getIcon()
	{
		return icRSS;
	}

/*---------------------------------------------------------------------
 *
 *-------------------------------------------------------------------*/
	public Icon getDefaultIcon()
	{
		return icRSS;
	}

/*---------------------------------------------------------------------
 * RSSを開く
 *-------------------------------------------------------------------*/
	void openSelectedItem(String menuCode)
	{
		// "ON" sets only inBrowser and "BN" sets both flags. Any other code, null included, leaves
		// both false and opens the item the default way.
		boolean inBrowser, inBackground;
		inBrowser = inBackground = false;

		if (menuCode != null) {
			if (menuCode.equals("ON")) {
				inBrowser = true;
			} else if (menuCode.equals("BN")) {
				inBrowser = true;
				inBackground = true;
			}
		}

		openSelectedItem(inBrowser, inBackground, false);
	}

/*---------------------------------------------------------------------
 * RSSを開く
 *-------------------------------------------------------------------*/
	void openSelectedItem(boolean inBrowser, boolean inBackground)
	{
		// Passes false as the tab-pane flag and forwards inBackground as the last argument.
		openSelectedItem(inBrowser, false, inBackground);
	}

/*---------------------------------------------------------------------
 * RSSを開く（実装部）
 *-------------------------------------------------------------------*/
	private void openSelectedItem(boolean inBrowser,
							boolean inTabPane, boolean inBackground)
	{
		// Expects a node to be selected. The single-click path in mouseReleased selects the row
		// under the pointer before this is reached.
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		Object userObject =  tn.getUserObject();

		// A feed leaf hides the tree pane frame first and then opens the item with the given
		// flags.
		if (userObject instanceof V2CRSSItem) {
			V2CMain.hideTreePaneFrame(false);
			V2CRSSItem item = (V2CRSSItem) userObject;
			item.open(true, inBrowser, inTabPane, inBackground);
			return;
		}
		// A category is only expanded, and the root, whose user object is a String, does nothing.
		if (userObject instanceof V2CRSSCategoryItem) {
			TreePath path = getSelectionPath();
			if (path != null)
				expandTreeFolder(path, tn);
			return;
		}
	}

/*---------------------------------------------------------------------
 * 選択中のRSSをコピー
 *-------------------------------------------------------------------*/
	void copySelectedRSSItem()
	{
		// Returns null for categories and the root, so only feeds are ever copied.
		V2CRSSItem item = getSelectedRSSItem();
		if (item == null)
			return;
		// pasteItem later reads this back through V2CFavoritePanel.getCopiedObject.
		V2CFavoritePanel.copyRSSItem(item);
	}

/*---------------------------------------------------------------------
 * 選択中のRSSを取得
 *-------------------------------------------------------------------*/
	V2CRSSItem getSelectedRSSItem()
	{
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		Object userObject = tn.getUserObject();
		if (userObject instanceof V2CRSSItem)
			return (V2CRSSItem) userObject;
		return null;
	}

/*---------------------------------------------------------------------
 * DnDでの変更を保存
 *-------------------------------------------------------------------*/
	void requestSaveAfterDnD()
	{
		// bChanged is inherited from V2CTree. Clearing it before the request means repeated calls
		// after one drop save only once.
		if (!bChanged)
			return;
		bChanged = false;
		classStateSaver.requestSave();
	}

/*---------------------------------------------------------------------
 * カテゴリー作成
 *-------------------------------------------------------------------*/
	void createNewCategory()
	{
		// If the root is selected, idx is its child count, so the new category goes last. If a
		// category is selected, idx is that category's index, so the new one lands just above it.
		// For example, with A, B, C and B selected, idx is 1 and the order becomes A, new, B, C.
		int idx;
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (tn == null)
			return;

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) dTreeModel.getRoot();
		boolean	bRoot = (tn == root);

		Object userObject = tn.getUserObject();
		if (!bRoot && !(userObject instanceof V2CRSSCategoryItem))
			return;

		// 挿入する位置を決める
		if (bRoot)
			idx = root.getChildCount();
		else if ((idx = root.getIndex(tn)) < 0)
			return;

		// A cancelled or empty name aborts before the tree changes.
		String str = V2CSwingUtil.showInputDialog("新しいカテゴリーの名前：");
		if (str == null || str.length() == 0)
			return;

		V2CRSSCategoryItem newItem = new V2CRSSCategoryItem(str);

		DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(newItem);

		// The model's synchronized methods lock the same object, so a save in progress never sees
		// a half-made insert.
		synchronized (dTreeModel) {
			dTreeModel.insertNodeInto(itemNode, root, idx);
		}

		classStateSaver.requestSave();

		TreePath path = new TreePath(itemNode.getPath());
		scrollPathToVisible(path);
	}

/*---------------------------------------------------------------------
 * カテゴリー改名
 *-------------------------------------------------------------------*/
	void renameCategory()
	{
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (tn == null)
			return;

		Object userObject = tn.getUserObject();
		if (!(userObject instanceof V2CRSSCategoryItem))
			return;

		V2CRSSCategoryItem item = (V2CRSSCategoryItem) userObject;
		// The current name is offered as the dialog's starting text.
		String str = item.getName();

		str = V2CSwingUtil.showInputDialog(V2CMain.v2cMain,
											"新しいカテゴリーの名前：", str);
		if (str == null || str.length() == 0)
			return;

		item.setName(str);

		classStateSaver.requestSave();
		// nodeChanged makes the tree measure and repaint the new label.
		dTreeModel.nodeChanged(tn);
	}

/*---------------------------------------------------------------------
 * カテゴリー削除
 *-------------------------------------------------------------------*/
	void deleteCategory()
	{
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (tn == null)
			return;

		Object userObject = tn.getUserObject();
		if (!(userObject instanceof V2CRSSCategoryItem))
			return;

		// Only a non-empty category asks for confirmation. When it is removed, its feeds go with
		// it.
		if (tn.getChildCount() > 0) {
			if (!V2CSwingUtil.showOKCancelDialog(
			"カテゴリーが空ではありません。\n中のアイテムも削除しますか？",
			"カテゴリーの削除", 2))
				return;
		}
		synchronized (dTreeModel) {
			dTreeModel.removeNodeFromParent(tn);
		}
		classStateSaver.requestSave();
	}

/*---------------------------------------------------------------------
 * 新しいRSSの登録
 *-------------------------------------------------------------------*/
	void createNewUserDefinedFeed()
	{
		V2CNewUserDefinedItemPanel panel =
						V2CNewUserDefinedItemPanel.createPanelForRSS();
		// Cancelling the dialog leaves everything unchanged.
		if (!panel.showDialog())
			return;

		String urlText = panel.getNewURLString();
		String nameText = panel.getNewName();

		// A URL string that is already known as a feed is refused with an error message.
		if (V2CRSSItem.getRSSItem(urlText) != null) {
			V2CSwingUtil.showErrorMessage("同一のRSSが存在します。");
			return;
		}
		V2CRSSItem newItem = new V2CRSSItem(nameText, urlText);
		if (newItem == null)
			return;
		// The feed goes next to the current selection, and nothing is added if no node is
		// selected.
		insertRSS(newItem);
	}

/*---------------------------------------------------------------------
 * RSS改名
 *-------------------------------------------------------------------*/
	void renameRSS()
	{
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (tn == null)
			return;

		Object userObject = tn.getUserObject();
		if (!(userObject instanceof V2CRSSItem))
			return;

		V2CRSSItem item = (V2CRSSItem) userObject;
		String str = item.getName();

		str = V2CSwingUtil.showInputDialog(V2CMain.v2cMain,
											"新しいRSSの名前：", str);
		if (str == null || str.length() == 0)
			return;

		item.setName(str);

		classStateSaver.requestSave();
		dTreeModel.nodeChanged(tn);
	}

/*---------------------------------------------------------------------
 * RSS削除
 *-------------------------------------------------------------------*/
	void deleteUserDefinedRSS()
	{
		DefaultMutableTreeNode tn = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (tn == null)
			return;

		Object userObject = tn.getUserObject();
		if (!(userObject instanceof V2CRSSItem))
			return;

		// The confirmation text quotes the feed's name.
		StringBuffer sb = new StringBuffer("RSS\n\n「");
		sb.append(((V2CRSSItem) userObject).getName());
		sb.append("」\n\nを削除しますか？");
		if (!V2CSwingUtil.showOKCancelDialog(sb.toString(),
					"RSSの削除", 2))
			return;

		synchronized (dTreeModel) {
			dTreeModel.removeNodeFromParent(tn);
		}
		// Once the node is out of the tree and a save is requested, any open entry list for the
		// feed is unlocked and then removed from the table pane. After that the item is dropped
		// from V2CRSSItem's own records.
		classStateSaver.requestSave();

		V2CRSSItem item = (V2CRSSItem) userObject;
		V2CRSSEntryList fl = V2CRSSEntryList.getRSSEntryList(item);
		if (fl != null) {
			fl.setLocked(false);
			V2CMain.getTablePane().removePanel(fl);
		}
		V2CRSSItem.removeItem(item);
	}

/*---------------------------------------------------------------------
 * RSSの挿入（選択位置へ）
 *-------------------------------------------------------------------*/
	void insertRSS(V2CRSSItem item)
	{
		if (item == null)
			return;
		DefaultMutableTreeNode tn =
			(DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (tn == null)
			return;

		// The leaf is created with allowsChildren false, so a feed can never hold children.
		DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(item, false);
		insertRSS(itemNode, tn, false);
	}

/*---------------------------------------------------------------------
 * RSSの挿入
 *-------------------------------------------------------------------*/
	void insertRSS(DefaultMutableTreeNode itemNode,
			DefaultMutableTreeNode tn, boolean isFavorite)
	{
		// If the target is a category, the node is appended as its last child. If the target is a
		// feed, the node goes into that feed's parent at the feed's index, just above it. When
		// isFavorite is true, the node is already in the tree and is detached first. The index is
		// read after that removal: with X, Y, Z, moving X onto Z gives Z index 1 and the order Y,
		// X, Z.
		Object userObject = tn.getUserObject();

		synchronized (dTreeModel) {
			if (userObject instanceof V2CRSSCategoryItem) {	// カテゴリーなら末尾
				if (isFavorite)
					dTreeModel.removeNodeFromParent(itemNode);
				dTreeModel.insertNodeInto(itemNode, tn, tn.getChildCount());
			} else if (userObject instanceof V2CRSSItem) {
				DefaultMutableTreeNode parent =
					(DefaultMutableTreeNode) tn.getParent();
				if (isFavorite)
					dTreeModel.removeNodeFromParent(itemNode);
				int idx = parent.getIndex(tn);
				dTreeModel.insertNodeInto(itemNode, parent, idx);
			} else {
				// The root and any other object are not handled, so nothing is inserted or saved.
				System.out.println("???");
				return;
			}
		}

		classStateSaver.requestSave();
		TreePath path = new TreePath(itemNode.getPath());
		scrollPathToVisible(path);
	}

/*---------------------------------------------------------------------
 * カテゴリー移動
 *-------------------------------------------------------------------*/
	void moveCategory(DefaultMutableTreeNode moveElem,
									DefaultMutableTreeNode target)
	{
		// Only the root or a category directly under the root can be a target. The root appends
		// moveElem last; a category puts it just above itself. The index is read after the
		// removal: with A, B, C, moving A onto C gives index 1 and the order B, A, C.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) dTreeModel.getRoot();

		boolean bRoot = (target == root);
		int idx;

		Object userObject = target.getUserObject();
		if (!bRoot && (!(userObject instanceof V2CRSSCategoryItem) ||
			root.getIndex(target) < 0))
			return;

		synchronized (dTreeModel) {
			dTreeModel.removeNodeFromParent(moveElem);
			if (bRoot)
				idx = root.getChildCount();
			else
				idx = root.getIndex(target);
			dTreeModel.insertNodeInto(moveElem, root, idx);
		}
		classStateSaver.requestSave();
		TreePath path = new TreePath(moveElem.getPath());
		scrollPathToVisible(path);
	}

/*---------------------------------------------------------------------
 * RSS移動（貼付）
 *-------------------------------------------------------------------*/
	void pasteItem()
	{
		// The copied object is searched for by identity in this model, so an object that is not in
		// this tree does nothing.
		Object srcObj = V2CFavoritePanel.getCopiedObject();
		if (srcObj == null)
			return;
		DefaultMutableTreeNode moveElem, tn;
		moveElem = ((V2CRSSTreeModel) dTreeModel).getNode(srcObj);
		if (moveElem == null)
			return;

		tn = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		// Pasting a node onto itself is ignored.
		if (tn == null || moveElem == tn)
			return;

		// The lock is reentrant, so insertRSS can take it again. Only feeds are moved; a copied
		// category is found but left where it is.
		synchronized (dTreeModel) {
			if (srcObj instanceof V2CRSSItem) {
				insertRSS(moveElem, tn, true);
			}
		}
	}

/*---------------------------------------------------------------------
 * popupリスナ
 *-------------------------------------------------------------------*/
	private class PopupListener extends V2CTree.LabelPopupListener {
		private PopupListener() { super(); }

		public void mouseDragged(MouseEvent e) {

			// Drags the gesture map claims are consumed, so the tree does not also act on them.
			if (vGestureMap.mouseDragged(e)) {
				e.consume();
				return;
			}
		}

		public void mousePressed(MouseEvent e){

			// Events that V2CPopupListener does not define are ignored completely.
			if (!V2CPopupListener.isDefined(e))
				return;

			// The modifiers are kept in the inherited field nModifiersEx.
			nModifiersEx = e.getModifiersEx();

			// A true result means the popup belongs to the press itself.
			if (vGestureMap.mousePressed(e, true))
				showPopup(e);
			if (V2CGestureMap.isInGesture())
				e.consume();
		}

		public void mouseReleased(MouseEvent e){

			if (!V2CPopupListener.isDefined(e))
				return;

			// Read before mouseReleased updates the gesture state, so it tells whether a gesture
			// was running up to this release.
			boolean bPrevGesture = V2CGestureMap.isInGesture();

			// ポップアップ出すのがジェスチャ判定よりも前
			if (vGestureMap.mouseReleased(e)) {
				showPopup(e);
				return;
			}

			// ジェスチャ認識したなら以下処理しない
			if (V2CApp.isMacintosh()) {
				if (bPrevGesture && V2CGestureMap.hasPointerMoved())
					return;
			} else if (bPrevGesture)
				return;

			// A single click selects the row under the pointer, and a click off every row stops
			// here. Later clicks keep the existing selection.
			if (e.getClickCount() == 1) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path == null)
					return;
				setSelectionPath(path);
			}

			String menuCode;
			// The "G" click action gives a menu code, or null for no action.
			if ((menuCode =
				V2CMouseClickManager.checkClickAction("G", e)) != null)
					openSelectedItem(menuCode);
		}
	}

/*---------------------------------------------------------------------
 *
 *-------------------------------------------------------------------*/
	private static class MyRenderer extends DefaultTreeCellRenderer {

		MyRenderer() {
			// Feeds use the RSS item icon, and categories switch between closed and open folder
			// icons.
			setLeafIcon(V2CRSSItem.getIcon());

			setClosedIcon(V2CSwingUtil.getItemIcon("Category"));
			setOpenIcon(V2CSwingUtil.getItemIcon("CategoryOpen"));
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			// ルートノードにはRSSアイコン
			if (((DefaultMutableTreeNode) value).getUserObject() instanceof String)
				setIcon(icRSS);

			return this;
		}

	}

/*---------------------------------------------------------------------
 * RSSツリー状態保存用クラス
 *-------------------------------------------------------------------*/
	private class ClassStateSaver extends V2CClassStateSaver {
		ClassStateSaver(int interval) {
			super(interval);
		}
		/**
		 * Writes the whole tree through saveRSSTree, which locks the model against edits made at
		 * the same time.
		 */
		public void doSaveState() {
			((V2CRSSTreeModel) dTreeModel).saveRSSTree();
		}
	}

	/**
	 * The popup is chosen by what the selected node holds: a feed, a category or the root. It
	 * expects a selection, and a node of any other kind shows nothing.
	 */
	void showPopup(MouseEvent e, Point point) {

		DefaultMutableTreeNode tn = (DefaultMutableTreeNode)
											getLastSelectedPathComponent();
		Object userObject =  tn.getUserObject();
		String popName;
		if (userObject instanceof V2CRSSItem) {
			popName = "RSS";
		} else if (userObject instanceof V2CRSSCategoryItem) {
			popName = "RSSCategory";
		} else if (userObject instanceof String) {
			popName = "RSSRoot";
		} else {
			return;
		}

		JPopupMenu popup = V2CMain.getPopupMenu(popName);
		if (popup == null)
			return;

		// Opening inside is enabled only when V2CWebBrowserUtil.checkJDIC returns true.
		V2CAction.setEnabled("OpenRSSInside", V2CWebBrowserUtil.checkJDIC());

		// The send-to menu is given the selected object and the click point before the popup
		// opens.
		V2CSendToMenu.setItemAndPoint(userObject, point);

		V2CPopupListener.showPopup(popup, e, this, point.x, point.y);
	}
}
