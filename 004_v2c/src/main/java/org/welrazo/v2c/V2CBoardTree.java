/*
 * Shows one BBS's board list as a Swing tree of categories and boards, built from that BBS's tree
 * model, and runs the actions a user invokes on it. Display and update settings are static: they
 * are read from user properties when the class loads and changed through setConf, which redraws
 * every open board tree. Most actions act on the last selected node and branch on its user object:
 * a String stands for the whole BBS, then category items, then board items. updateTreeModel
 * rebuilds the model on a worker thread and records which categories were expanded, so it can
 * expand them again afterwards on the event thread.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class V2CBoardTree extends V2CTree {
	private static final String sKeyPrefix = "BoardTree.";

	private static final String sShowIconKey = sKeyPrefix + "ShowIcon";
	private static final String sConfKey = sKeyPrefix + "Conf";

	static final String sTreeStateKeyPrefix = "BBS.TreeState_";

    static boolean bAutoUpdate2chBoardTree;
    static boolean bAutoAdd;
    static boolean bShowIcon;
    static {
	    // Icon display defaults to on when the property has never been stored.
	    bShowIcon = V2CMain.getUserProperty().getBoolean(sShowIconKey, true);
	    V2CProperty _uprop = V2CApp.getUserProperty();
	    V2CPackedPropValue packedValue = _uprop.getPackedValue(sConfKey);
	    // With no packed value stored, both flags keep their default of false; setConf removes the
	    // key when both are off, so a missing key means both are off.
	    if (packedValue != null) {
		    bAutoUpdate2chBoardTree = packedValue.getBoolean('u');
		    bAutoAdd = packedValue.getBoolean('a');
	    }
    }

	/**
	 * The icon flag is stored on its own, and the two update flags share one packed value under
	 * sConfKey, which is rewritten only when one of them changed.
	 */
	static void setConf(boolean showIcon, boolean autoUpdate, boolean autoAdd) {
		if (V2CApp.setBooleanUserProperty(sShowIconKey, bShowIcon, showIcon, true)) {
			bShowIcon = showIcon;
			// updateUI on each open board tree makes its renderer pick up the new bShowIcon value.
			Object[] trees = V2CMain.getTrees();
			for (int i = 0; i < trees.length; i++) {
				Object tree = trees[i];
				if (tree instanceof V2CBoardTree) {
					((V2CBoardTree) tree).updateUI();
				}
			}
		}
		boolean doSetStoredConf = false;
		if (autoUpdate != bAutoUpdate2chBoardTree) {
			doSetStoredConf = true;
			bAutoUpdate2chBoardTree = autoUpdate;
		}
		if (autoAdd != bAutoAdd) {
			bAutoAdd = autoAdd;
			doSetStoredConf = true;
		}
		if (doSetStoredConf) {
			V2CProperty _uprop = V2CApp.getUserProperty();
			// For example, autoUpdate true and autoAdd false stores a packed value with u=true and
			// a=false, while both false removes the key entirely.
			if (autoUpdate || autoAdd) {
				V2CPackedPropValue packedValue = new V2CPackedPropValue();
				packedValue.setBoolean('u', autoUpdate);
				packedValue.setBoolean('a', autoAdd);
				_uprop.putPackedValue(sConfKey, packedValue);
			} else {
				_uprop.remove(sConfKey);
			}
		}
	}

	static Icon icBoard;
	static Icon iCategoryIcon;
	static Icon iCategoryOpenIcon;
	static Icon icFolder;
	V2CBBS vBBS;
	Icon icBBS;
	boolean bUserDefined;

	static {
		// Native platform icons are used when present, otherwise the application's own item icons.
		icFolder= icNativeFolder != null ? icNativeFolder : V2CSwingUtil.getItemIcon("Category");		
		icBoard = V2CBoardItem.getIcon();
		iCategoryIcon = icFolder;
		iCategoryOpenIcon = icNativeDocument != null ? icNativeDocument : V2CSwingUtil.getItemIcon("CategoryOpen");		
	}

	static Icon getFolderIcon() { return icFolder; }

	public V2CBoardTree(V2CBBS bbs) { this(bbs, false); }
	public V2CBoardTree(V2CBBS bbs, boolean horizontal) {
		super(bbs.getTreeModel(), horizontal, false);

		vBBS = bbs;
		icBBS = bbs.getIcon();

		// The model gets a reference back to this tree.
		if (dTreeModel != null) ((V2CTreeModel) dTreeModel).setTree(this);

		TreeSelectionModel selModel = getSelectionModel();
		if (selModel == null) {
			selModel = new DefaultTreeSelectionModel();
			setSelectionModel(selModel);
		}
		// Single selection keeps every action's target unambiguous, because each action reads
		// getLastSelectedPathComponent.
		selModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		MyRenderer r = new MyRenderer();
		if (fTreeFont != null) r.setFont(fTreeFont);
		setCellRenderer(r);
		setTextColors();

		vGestureMap = V2CGestureMap.getGestureMap("BoardTree");

		PopupListener popup = new PopupListener();
		addMouseListener(popup);
		addMouseMotionListener(popup);

		// Expansion state is keyed by BBS ID, so each BBS's tree restores on its own;
		// saveTreeStates writes under the same key.
		V2CSwingUtil.restoreTreeStates(this, sTreeStateKeyPrefix + bbs.getID());

		V2CInputMap.setKeyBind(this, JComponent.WHEN_FOCUSED, "BoardTree");
	}

	public Icon getIcon() { return icBBS; }
	public Icon getDefaultIcon() { return icBBS; }
	public String getTitleString() { return vBBS.getLabel(); }
	public V2CProgressState getProgressState() { return null; }

	void saveTreeStates() { V2CSwingUtil.saveTreeStates(this, sTreeStateKeyPrefix + vBBS.getID()); }

	void manualServerMove() {
		V2CBoardItem item = getSelectedBoardItem();
		// The BBS tree is saved only when the board reports that a server move took place.
		if (item != null && item.manualServerMove()) {
			((V2CTreeModel) dTreeModel).saveBBSTree();
		}
	}

	/**
	 * auto marks an automatic call, which quietly does nothing unless auto-update is enabled. An
	 * unsupported BBS shows an error even for automatic calls. Offline mode returns silently.
	 * setUpdating(true) returning false blocks a second update while one is running, and the
	 * worker's finally block clears the flag.
	 */
	void updateTreeModel(boolean auto) {
		if (auto && !bAutoUpdate2chBoardTree) return;
		if (!vBBS.isUpdateModelSupported()) {
			V2CSwingUtil.showErrorMessage("現在V2Cは " + vBBS.getName() + " の板一覧の\n自動更新に対応していません。", "板一覧エラー");
			return;
		}
		if (!V2CMain.isOnlineMode()) return;
		if (!setUpdating(true)) {
			System.out.println("already updating !");
			return;
		}

		// Automatic updates start the thread directly with no progress panel. Manual updates hand
		// the thread to showPanel, and a false return is treated as cancellation, so the thread is
		// interrupted.
		V2CProgressPanel progress = auto ? null : new V2CProgressPanel("板一覧を取得中...", "板一覧更新");
		Thread thread = new UpdateModelThread(progress);
		if (auto) thread.start();
		else {
			boolean interrupted = !progress.showPanel(thread);
			if (interrupted) {
				thread.interrupt();
				return;
			}
		}
	}

	class UpdateModelThread extends Thread {
		final V2CProgressPanel vProgressPanel;
		final V2CBoardTree boardTree = V2CBoardTree.this;
		UpdateModelThread(V2CProgressPanel vProgressPanel) {
			this.vProgressPanel = vProgressPanel;
		}
		public void run() {
			try {
				// Open categories are recorded by name before the model is rebuilt, so they can be
				// matched against the rebuilt nodes afterwards.
				final java.util.HashSet openCategories = createOpenCategorySet();
				StringBuffer messages = new StringBuffer();
				((V2CTreeModel) dTreeModel).updateModel(vProgressPanel, messages);
				// Re-expanding the categories and showing the dialog touch Swing components, so
				// they are posted to the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						restoreOpenCategorySet(openCategories);
						if (messages.length() > 0) {
							JTextArea area = new JTextArea(messages.toString());
							area.setEditable(false);
							area.setMargin(new java.awt.Insets(5, 10, 5, 10));

							JScrollPane scroll = V2CSwingUtil.createBoundedScrollPane(area, .8, .8);
							V2CSwingUtil.showDialogWithClose(scroll, null, "板一覧更新情報");
						}
					}
				});
			} finally {
				// Runs even when updateModel throws, so the updating flag is always released and
				// the panel is always hidden.
				setUpdating(false);
				if (vProgressPanel != null) vProgressPanel.hidePanel();
			}
		}
	}

	/**
	 * Only direct children of the root are examined, so nested categories are not recorded. For
	 * example, a root with expanded category A and collapsed category B yields {"A"}; an empty or
	 * null root yields an empty set.
	 */
	java.util.HashSet createOpenCategorySet() {
		java.util.HashSet openCategories = new java.util.HashSet();
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) dTreeModel.getRoot();
		if (rootNode == null) return openCategories;
		for (int i = 0, n = rootNode.getChildCount(); i < n; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) rootNode.getChildAt(i);
			Object obj = child.getUserObject();
			if ((obj instanceof V2CBoardCategoryItem) && isExpanded(new TreePath(child.getPath()))) {
				openCategories.add(((V2CBoardCategoryItem) obj).getName());
			}
		}
		return openCategories;
	}
	/**
	 * Categories are matched by name, so a category whose name changed during the update stays
	 * collapsed.
	 */
	void restoreOpenCategorySet(java.util.HashSet openCategories) {
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) dTreeModel.getRoot();
		if (rootNode == null) return;
		for (int i = 0, n = rootNode.getChildCount(); i < n; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) rootNode.getChildAt(i);
			Object obj = child.getUserObject();
			if ((obj instanceof V2CBoardCategoryItem) && openCategories.contains(((V2CBoardCategoryItem) obj).getName())) {
				expandPath(new TreePath(child.getPath()));
			}
		}
	}

	void openSelectedBoard(boolean inactive) { openSelectedItem(inactive, false, true); }
	/**
	 * "ON" opens inactive, "BN" opens inactive in a new window, and any other string does a plain
	 * open; null does nothing.
	 */
	void openSelectedItem(String commandString) {
		if (commandString == null) return;
		boolean inactive = false;
		boolean newWindow = false;
		if (commandString.equals("ON")) {
			inactive = true;
		} else if (commandString.equals("BN")) {
			inactive = newWindow = true;
		}
		openSelectedItem(inactive, newWindow, false);
	}

	/**
	 * A selection must exist, because node is dereferenced without a check. Boards open and the
	 * tree pane frame is hidden. Categories other than the root are expanded unless
	 * onlyBoardActive is set.
	 */
	void openSelectedItem(boolean inactive, boolean newWindow, boolean onlyBoardActive) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		Object obj = node.getUserObject();
		if (obj instanceof V2CBoardItem) {
			V2CMain.hideTreePaneFrame(false);
			((V2CBoardItem) obj).open(true, inactive, newWindow);
		} else if (!onlyBoardActive && obj instanceof V2CBoardCategoryItem) {
			if (node == (TreeNode) dTreeModel.getRoot()) return;
			TreePath selPath = getSelectionPath();
			if (selPath != null) {
				expandTreeFolder(selPath, node);
			}
		}
	}

	/**
	 * Walks the whole tree in preorder and matches by URL suffix, so the first matching board wins
	 * when several URLs share the ending; returns null when none matches.
	 */
	V2CBoardItem findBoardByDirName(String dirName) {
		Enumeration e = ((DefaultMutableTreeNode) dTreeModel.getRoot()).preorderEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			Object obj = node.getUserObject();
			if (!(obj instanceof V2CBoardItem)) continue;
			V2CBoardItem item = (V2CBoardItem) obj;
			if (item.getURLString().endsWith(dirName)) return item;
		}
		return null;
	}

	void logSearchInSelectedItem(ActionEvent a) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (node == null) { // no selection: use the node under the gesture's start point
			if (!(a instanceof V2CGestureActionEvent)) return;
			V2CGestureActionEvent ga = (V2CGestureActionEvent) a;
			if (ga.getComponent() != this) return;
			
			Point startPoint = ga.getStartPoint();
			TreePath selPath = getPathForLocation(startPoint.x, startPoint.y);
			if (selPath == null) return;
			// Selecting the node under the gesture start makes it the target here and for later
			// actions.
			setSelectionPath(selPath);
			node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
			if (node == null) return;
		}

		Object obj = node.getUserObject();

		V2CBoardItem[] boards = null;
		String name = null;
		// The root's String user object stands for the whole BBS, so every board of the BBS is
		// searched.
		if (obj instanceof String) {
			boards = vBBS.createBoardList();
			name = vBBS.getName();
		} else if (obj instanceof V2CBoardCategoryItem) {
			V2CBoardCategoryItem category = (V2CBoardCategoryItem) obj;
			boards = category.createBoardList();
			name = category.getName();
		} else if (obj instanceof V2CBoardItem) {
			boards = new V2CBoardItem[1];
			V2CBoardItem item = (V2CBoardItem) obj;
			boards[0] = item;
			name = item.getName();
		}
		// Nodes with any other user object are ignored.
		if (boards == null) return;

		V2CLogSearchPanel.showPanel(boards, name, false);
	}

	void checkConsistencyInSelectedItem() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		Object obj = node.getUserObject();
		if (obj instanceof V2CBoardItem) {
			V2CConsistencyChecker.check((V2CBoardItem) obj);
		}
	}

	/**
	 * The display name is resolved first for the confirmation dialog, and the board list is built
	 * only after the user confirms; a cancelled dialog returns without clearing anything.
	 */
	void showClearLogPanel() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		Object obj = node.getUserObject();

		String name = null;
		if (obj instanceof String) {
			name = vBBS.getName();
		} else if (obj instanceof V2CBoardCategoryItem) {
			V2CBoardCategoryItem category = (V2CBoardCategoryItem) obj;
			name = category.getName();
		} else if (obj instanceof V2CBoardItem) {
			V2CBoardItem item = (V2CBoardItem) obj;
			name = item.getName();
		} else return;

		V2CClearLogPanel panel = new V2CClearLogPanel(name);
		if (!panel.showDialog()) return;

		V2CBoardItem[] boards = null;
		if (obj instanceof String) {
			boards = vBBS.createBoardList();
		} else if (obj instanceof V2CBoardCategoryItem) {
			V2CBoardCategoryItem category = (V2CBoardCategoryItem) obj;
			boards = category.createBoardList();
		} else if (obj instanceof V2CBoardItem) {
			boards = new V2CBoardItem[1];
			V2CBoardItem item = (V2CBoardItem) obj;
			boards[0] = item;
		}
		// An empty board list skips clearLogs.
		if (boards == null || boards.length == 0) return;
		V2CBoardItem.clearLogs(boards, panel.getDeleteActive());
	}

	void copySelectedBoardCategory() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		Object obj = node.getUserObject();
		if (!(obj instanceof V2CBoardCategoryItem)) return;
		V2CFavoritePanel.copyBoardCategoryItem((V2CBoardCategoryItem) obj);
	}

	void copySelectedBoard() {
		V2CBoardItem item = getSelectedBoardItem();
		if (item == null) return;
		V2CFavoritePanel.copyBoardItem(item);
	}

	void openSelectedBoardOutside() {
		V2CBoardItem item = getSelectedBoardItem();
		if (item == null) return;
		V2CMiscUtil.openLinkOutside(item.getURLString());
	}

	/**
	 * Returns null when nothing is selected or the selection is not a board.
	 */
	V2CBoardItem getSelectedBoardItem() {
		Object obj;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (node != null && ((obj = node.getUserObject()) instanceof V2CBoardItem)) {
			return (V2CBoardItem) obj;
		}
		return null;
	}

	V2CBBS getBBS() { return vBBS; }

	void createNewThread() {
		V2CBoardItem item = getSelectedBoardItem();
		if (item == null) return;
		V2CMain.hideTreePaneFrame(false);
		item.createNewThread();
	}

	/**
	 * Picks the popup by node type: "Board", "BoardCategory" or "BBS", with "UD" appended when
	 * bUserDefined is set, so a category in a user-defined tree uses "BoardCategoryUD". Only
	 * boards and categories become send-to targets.
	 */
	void showPopup(MouseEvent e, Point p) {
		Object obj = ((DefaultMutableTreeNode) getLastSelectedPathComponent()).getUserObject();

		String sitem;
		boolean setSendToTarget = false;
		if (obj instanceof V2CBoardItem) {
			sitem = "Board";
			setSendToTarget = true;
		} else if (obj instanceof V2CBoardCategoryItem) {
			sitem = "BoardCategory";
			setSendToTarget = true;
		} else if (!(obj instanceof String)) return;
		else sitem = "BBS";
		if (bUserDefined) sitem += "UD";

		JPopupMenu popup = V2CMain.getPopupMenu(sitem);
		if (popup == null) return;
		if (setSendToTarget) V2CSendToMenu.setItemAndPoint(obj, p);
		V2CPopupListener.showPopup(popup, e, this, p.x, p.y);
	}

	/**
	 * Mouse gestures take precedence over clicks and popups.
	 */
	class PopupListener extends LabelPopupListener {
		public void mouseDragged(MouseEvent e) {
			if (vGestureMap.mouseDragged(e)) {
				e.consume();
				return;
			}
		}
		public void mousePressed(MouseEvent e) {
			if (!V2CPopupListener.isDefined(e)) return;
			// The modifier state is recorded at press time for the later popup and click handling.
			nModifiersEx = e.getModifiersEx();
			if (vGestureMap.mousePressed(e, true)) showPopup(e);
			if (V2CGestureMap.isInGesture()) {
				e.consume();
			}
		}
		public void mouseReleased(MouseEvent e) {
			if (!V2CPopupListener.isDefined(e)) return;
			// Captured before mouseReleased, which can end the gesture state.
			boolean bWasInGesture = V2CGestureMap.isInGesture();
			if (vGestureMap.mouseReleased(e)) {
				showPopup(e);
				return;
			}
			// On Macintosh a gesture that never moved the pointer still counts as a click; on
			// other platforms any gesture suppresses the click.
			if (V2CApp.isMacintosh()) {
				if (bWasInGesture && V2CGestureMap.hasPointerMoved()) return;
			} else if (bWasInGesture) return;

			// A single click selects the node under the pointer, and a click on empty space does
			// nothing. Multi-clicks act on the existing selection.
			if (e.getClickCount() == 1) {
                                TreePath path = getPathForLocation(e.getX(), e.getY());
                                if (path == null) return;
				setSelectionPath(path);
			}

			// The configured click action for "G" yields a command string, which
			// openSelectedItem(String) maps to its open flags.
			openSelectedItem(V2CMouseClickManager.checkClickAction(
				 "G", e));
		}
	}

	private class MyRenderer extends ItemRenderer {
		MyRenderer() {
			setClosedIcon(iCategoryIcon);
			setOpenIcon(iCategoryOpenIcon);
		}
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object obj = node.getUserObject();

			// Category icons come from the open and closed icons set in the constructor; boards
			// and the root get explicit icons, and hiding icons clears every node's icon.
			if (bShowIcon) {
				if (obj instanceof V2CBoardItem) setIcon(icBoard);
				else if (obj instanceof String) setIcon(icBBS);
			} else {
				setIcon(null);
			}

			Color color = null;
			if (obj instanceof V2CBoardItem) {
				color = ((V2CBoardItem) obj).getColor(false);
			}
			// The renderer is reused for every row, so non-board rows set null to drop the
			// previous row's color.
			cLabelColor = color;

			bSelected = sel;
			return this;
		}
	}
}
