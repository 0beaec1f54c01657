/*
 * Abstract Swing tree used as one tab's panel, with settings shared by all trees (font size, the
 * popup for clipped labels, closing sibling folders) read from user properties in the static
 * initializer and pushed to each open V2CTree via V2CMain.getTrees(). Instances search node titles
 * over a preorder snapshot of the model, toggle folders (optionally collapsing siblings and
 * scrolling the children into view), forward unused wheel events to the parent, place the context
 * popup, and decide legal drag-and-drop destinations. A nested mouse listener shows a popup label
 * for rows clipped by the viewport; its rectangle and label are static, so one popup serves every
 * tree. Subclasses supply showPopup(MouseEvent, Point).
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.UIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/* あるタブの JTree
 */
abstract class V2CTree extends V2CDnDTree implements MouseWheelListener,
    FocusListener, V2CPanel, V2CKeyPopupMenu
{
    static final String sUIManagerTreeFontKey = "Tree.font";
    static final String sKeyPrefix = "Tree.";
    static final String sFontSizeKey = sKeyPrefix + "FontSize";
    static final String sPopupObscuredLabelKey = sKeyPrefix
	+ "PopupObscuredLabel";
    static final String sConfKey = sKeyPrefix + "Conf";

    static Icon icNativeFolder;
    static Icon icNativeDocument;
    static Font fTreeFont;
    static boolean bPopupHiddenLabel;
    static boolean bCloseOtherFolder;

    V2CGestureMap vGestureMap;

    DefaultTreeModel dTreeModel;
    /**
     * Written only through setUpdating, which uses it as a busy flag.
     */
    volatile boolean bUpdating;

    /**
     * getViewPosition hands out this same Point rather than a copy, so callers share and may
     * change it.
     */
    final Point pViewPosition = new Point(0, 0);

    /**
     * Bounds of the row the shared popup now shows, or null when none is shown; static, so it and
     * vPopupLabel are shared by every tree.
     */
    static Rectangle rLabelRect;
    static V2CPopupLabel vPopupLabel;
    static final int nPopupLabelMargin = 3;

    static  {
	resetFont();

	V2CProperty prop = V2CApp.getUserProperty();
	bPopupHiddenLabel = prop.getBoolean(sPopupObscuredLabelKey, true);
	// In the packed Conf value, flag 'O' means sibling folders stay open, so bCloseOtherFolder is
	// its negation; with no value stored, siblings are closed by default.
	V2CPackedPropValue pv = prop.getPackedValue(sConfKey);
	if (pv != null)
	    bCloseOtherFolder = !pv.getBoolean('O');
	else
	    bCloseOtherFolder = true;
    }

    /**
     * Rebuilds fTreeFont from the stored size and reports whether it changed; a size of zero or
     * less yields null, meaning the default font.
     */
    static boolean resetFont() {
	Font f = fTreeFont;
	int nFontSize = V2CApp.getUserProperty().getInt(sFontSizeKey);
	if (nFontSize > 0) {
	    fTreeFont =   UIManager.getFont(sUIManagerTreeFontKey)
		.deriveFont((float) nFontSize);
	    if (V2CApp.isMacintosh() && fTreeFont instanceof UIResource) {
		/* Mac では UIResource でないフォントに作り直す */
		fTreeFont =
		    new Font(fTreeFont.getName(), fTreeFont.getStyle(),
			     fTreeFont.getSize());
	    }
	} else
	    fTreeFont = null;

	// Example: old 12pt and new 12pt gives false; old null and new null gives false; old 12pt and
	// new null gives true.
	if (f != null)
	    return fTreeFont == null || !fTreeFont.equals(f);
	return (fTreeFont != null);
    }

    /**
     * Applies the current default background and text colors to each open V2CTree; other kinds of
     * tree in the list are skipped.
     */
    static void updateDefaultColor() {
	Object trees[] = V2CMain.getTrees();
	for (int i = 0; i < trees.length; ++i) {
	    if (trees[i] instanceof V2CTree) {
		V2CTree tree = (V2CTree) trees[i];
		tree.setBackground(V2CThreadStyle.getDefaultBackground());
		tree.setTextColors();
	    }
	}
    }

    static boolean find(boolean bForward) {
	V2CTree tree = getActivePanel();
	if (tree == null)
	    return false;
	return tree.searchTitle(bForward);
    }

    static boolean findNext(V2CAbstractMiniSearch f, boolean bForward) {
	V2CTree tree = getActivePanel();
	if (tree == null)
	    return false;
	return tree.searchTitle(f, bForward);
    }

    /**
     * Returns the selected panel of the "Board" pane only when it is a V2CTree; otherwise null,
     * which makes find and findNext return false.
     */
    static V2CTree getActivePanel() {
	V2CTabbedPane pane = V2CMain.getDefaultPane("Board");
	if (pane == null)
	    return null;
	V2CPanel panel = pane.getSelectedPanel();
	if (panel instanceof V2CTree)
	    return (V2CTree) panel;
	return null;
    }

    static int getFontSize() {
	return V2CApp.getUserProperty().getInt(sFontSizeKey);
    }

    /**
     * A negative size or the size already stored does nothing; zero removes the key so the default
     * font returns; any change rebuilds the renderers and calls updateUI on every tree.
     */
    static void setFontSize(int nFontSize) {
	V2CProperty prop = V2CApp.getUserProperty();
	int n = prop.getInt(sFontSizeKey);
	if (nFontSize < 0 || nFontSize == n)
	    return;
	if (nFontSize > 0)
	    prop.putInt(sFontSizeKey, nFontSize);
	else
	    prop.remove(sFontSizeKey);
	fontChanged(true);
    }

    static void fontChanged(boolean refresh) {
	// On Mac the trees are updated even when resetFont reports no change.
	if (!resetFont() && !V2CApp.isMacintosh()) {
	    return;
	}
	Object trees[] = V2CMain.getTrees();
	for (int i = 0; i < trees.length; ++i)
	    if (trees[i] instanceof V2CTree)
		((V2CTree) trees[i]).setRendererFont(refresh);
    }

    static void clearObscuredTitlePopup() {
	hideObscuredTitlePopup();
	rLabelRect = null;
	vPopupLabel = null;
    }

    /**
     * Clearing rLabelRect lets the next mouseMoved over the same row show the popup again; the
     * label is hidden only when a tree owns it and is kept for reuse, unlike
     * clearObscuredTitlePopup, which drops it.
     */
    static void hideObscuredTitlePopup() {
	Component owner;
	if (vPopupLabel == null || rLabelRect == null)
	    return;
	rLabelRect = null;
	if ((owner = V2CPopupLabel.getOwner()) instanceof V2CTree)
	{
	    vPopupLabel.setVisible(owner, false);
	}
    }

    static void setPopupObscuredLabel(boolean b) {
	if (V2CApp.setBooleanUserProperty(sPopupObscuredLabelKey,
					  bPopupHiddenLabel, b, true))
	{
	    // The field follows the new value only when setBooleanUserProperty returns true.
	    bPopupHiddenLabel = b;
	}
    }

    /**
     * The default (true) is stored as the absence of the Conf key and false as "O", the form the
     * static initializer reads back.
     */
    static void setCloseOtherFolder(boolean b) {
	if (b == bCloseOtherFolder)
	    return;
	bCloseOtherFolder = b;
	V2CProperty prop = V2CApp.getUserProperty();
	if (b)
	    prop.remove(sConfKey);
	else
	    prop.put(sConfKey, "O");
    }

    /* 文字色と背景色を反映
     */
    void setTextColors() {
	TreeCellRenderer r;
	if (!((r = getCellRenderer()) instanceof DefaultTreeCellRenderer))
	    return;
	((DefaultTreeCellRenderer) r)
	    .setTextNonSelectionColor(V2CThreadStyle.getDefaultForeground());
	((DefaultTreeCellRenderer) r)
	    .setBackgroundNonSelectionColor(V2CThreadStyle
					    .getDefaultBackground());
    }

    /* フォントの大きさを反映
     */
    void setRendererFont(boolean ui) {
	// Renderers that are not DefaultTreeCellRenderer are left alone; the tree and the renderer
	// both get fTreeFont, and ui true also calls updateUI, which reapplies the key map changes
	// made there.
	TreeCellRenderer r;
	if (!((r = getCellRenderer()) instanceof DefaultTreeCellRenderer))
	    return;

	setFont(fTreeFont);
	((DefaultTreeCellRenderer) r).setFont(fTreeFont);
	dTreeModel.nodeChanged((TreeNode) dTreeModel.getRoot());

	if (ui)
	    updateUI();
    }

    public boolean needsScrollPane() {
	return true;
    }

    public Point getViewPosition() {
	return pViewPosition;
    }

    public Icon getIcon() {
	return null;
    }

    public void saveState() {
    }

    public String getSaveTabString() {
	return null;
    }

    public void detouch() {
    }

    public boolean close() {
	return true;
    }

    public V2CProgressState getProgressState() {
	return null;
    }

    public Icon getDefaultIcon() {
	return null;
    }

    public boolean canLock() {
	return false;
    }

    public boolean isLocked() {
	return false;
    }

    public void setLocked(boolean bLock) {
    }

    public void closeChildPopups() {
    }

    /**
     * Acts as a try-lock: asking for true while already updating returns false and changes
     * nothing; otherwise the value is stored and returned, so setUpdating(false) also returns
     * false.
     */
    synchronized boolean setUpdating(boolean value) {
	if (value && bUpdating)
	    return false;
	bUpdating = value;
	return bUpdating;
    }

    public V2CTree(DefaultTreeModel model, boolean dndOn,
		   boolean panelListener)
    {
	super(model, dndOn, panelListener);

	enableInputMethods(false);

	dTreeModel = model;
	// With asksAllowsChildren on, a node is shown as a leaf only when getAllowsChildren is false,
	// so an empty folder still looks like a folder.
	model.setAsksAllowsChildren(true);

	/* 3回クリックで展開 */
	setToggleClickCount(3);

	setBackground(V2CThreadStyle.getDefaultBackground());

	addFocusListener(this);
	addMouseWheelListener(this);
    }

    /**
     * super.updateUI reinstalls the look and feel's input map, so these edits are redone on every
     * call; a key is remapped only while it is still bound to the expected action.
     */
    public void updateUI() {
	super.updateUI();

	InputMap im;
	KeyStroke ks;
	Object obj;

	/* F2 キーでの編集開始は使わない */
	im = getInputMap(WHEN_FOCUSED);
	ks = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
	obj = im.get(ks);
	if (obj != null && obj.equals("startEditing"))
	    im.put(ks, "none");

	/* Shift + 上下キーでの選択拡張は使わない */
	ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK);
	obj = im.get(ks);
	if (obj != null && obj.equals("selectPreviousExtendSelection"))
	    im.put(ks, "none");
	ks = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK);
	obj = im.get(ks);
	if (obj != null && obj.equals("selectNextExtendSelection"))
	    im.put(ks, "none");
    }

    /**
     * Matches by identity (==) rather than equals and returns the first hit in preorder, root
     * included; null input and no match both give null.
     */
    DefaultMutableTreeNode findNodeWithObject(Object obj) {
	if (obj == null)
	    return null;
	DefaultMutableTreeNode node;
	Enumeration e;

	node = (DefaultMutableTreeNode) dTreeModel.getRoot();

	ArrayList<DefaultMutableTreeNode> nodeVector =
	    new ArrayList<DefaultMutableTreeNode>();
	int i = 0, current = -1;

	for (e = node.preorderEnumeration(); e.hasMoreElements(); ) {
	    node = (DefaultMutableTreeNode) e.nextElement();
	    if (obj == node.getUserObject()) {
		return node;
	    }
	}
	return null;
    }

    void find() {
	V2CFindPanel.showFindDialog(this);
    }

    /**
     * Reuses the last find dialog settings: a compiled pattern in regex mode, otherwise the plain
     * string V2CFindPanel already prepared.
     */
    boolean searchTitle(boolean bForward) {
	if (!V2CFindPanel.isDefined())
	    return false;
	boolean bRegExp = V2CFindPanel.bRegExp;
	boolean bCaseSensitive = V2CFindPanel.bCaseSens;
	Pattern pFind = null;
	String sFindC = null;

	if (bRegExp)
	    pFind = V2CFindPanel.pFind;
	else
	    sFindC = V2CFindPanel.sFindC;
	return searchTitle(bForward, bRegExp, bCaseSensitive, pFind, sFindC);
    }

    /**
     * An empty or null query returns false; a bad regex shows an error and returns false. For
     * case-insensitive plain text the query is normalized here and the titles are normalized the
     * same way in the worker.
     */
    boolean searchTitle(V2CAbstractMiniSearch pmf, boolean bForward) {
	String sFind0 = pmf.getString();
	if (sFind0 == null || sFind0.length() == 0)
	    return false;

	/* 正規表現か? */
	boolean bRegExp = pmf.isRegExp();

	/* 大文字小文字を区別するか? */
	boolean bCaseSensitive = pmf.isCaseSensitive();

	Pattern pFind = null;
	String sFindC = null;

	if (bRegExp) {
	    try {
		if (bCaseSensitive)
		    pFind = Pattern.compile(sFind0);
		else
		    pFind = Pattern.compile(sFind0, Pattern.CASE_INSENSITIVE);
	    } catch (PatternSyntaxException e) {
		V2CSwingUtil.showErrorMessage("正規表現文法エラー");
		return false;
	    }
	} else {
	    sFindC = sFind0;
	    if (!bCaseSensitive)
		sFindC = V2CMiscUtil.normalizeCase(sFindC);
	}
	return searchTitle(bForward, bRegExp, bCaseSensitive, pFind, sFindC);
    }

    /**
     * Takes a preorder snapshot of every node, root included, finds the selection's index, and
     * checks only the nodes after it (forward) or before it (backward), with no wrap-around.
     */
    boolean searchTitle(boolean bForward,
			boolean bRegExp, boolean bCaseSensitive,
			Pattern pFind, String sFindC)
    {
	DefaultMutableTreeNode selectedNode =
	    (DefaultMutableTreeNode) getLastSelectedPathComponent();
	DefaultMutableTreeNode root;
	Enumeration e;
	Object obj;
	Object obj0;
	DefaultMutableTreeNode findNode = null;
	TreePath path;
	String sTitle;
	Matcher m = null;

	root = (DefaultMutableTreeNode) dTreeModel.getRoot();

	ArrayList<Object> nodeVector = new ArrayList<Object>();
	int i = 0, current = -1;

	for (e = root.preorderEnumeration(); e.hasMoreElements(); ) {
	    obj = e.nextElement();
	    nodeVector.add(obj);
	    if (obj == selectedNode)
		current = i;
	    ++i;
	}
	int size = nodeVector.size();
	if (size == 0)
	    return false;
	// Example with 5 nodes: selection at index 2 checks 3,4 forward or 1,0 backward; with no
	// selection, forward starts at 0 and checks 1..4, and backward starts at 4 and checks 3..0.
	if (current < 0)
	    current = bForward ? 0 : size - 1;

	DefaultMutableTreeNode tree[] = null;

	int total;
	if (bForward) {
	    total = size - (current + 1);
	    if (total <= 0)
		return false;
	    tree = new DefaultMutableTreeNode[total];
	    for (i = 0; i < total; ++i)
		tree[i] = (DefaultMutableTreeNode) nodeVector.get(i
							    + current + 1);
	} else {
	    total = current;
	    if (total <= 0)
		return false;
	    tree = new DefaultMutableTreeNode[total];
	    for (i = 0; i < total; ++i)
		tree[i] = (DefaultMutableTreeNode) nodeVector.get(total - i
							    - 1);
	}
	// Titles come only from the user object types listed; nodes holding other types are skipped,
	// and one Matcher is reused through reset.
	for (i = 0; i < total; ++i) {
	    sTitle = null;
	    if ((obj0 = tree[i].getUserObject()) instanceof String)
		sTitle = (String) obj0;
	    else if (obj0 instanceof V2CBoardCategoryItem)
		sTitle = ((V2CBoardCategoryItem) obj0).getName();
	    else if (obj0 instanceof V2CFavoriteFolder)
		sTitle = ((V2CFavoriteFolder) obj0).getName();
	    else if (obj0 instanceof V2CBoardItem)
		sTitle = ((V2CBoardItem) obj0).getName();
	    else if (obj0 instanceof V2CThreadItem)
		sTitle = ((V2CThreadItem) obj0).getTitle();
	    else if (obj0 instanceof V2CRSSItem)
		sTitle = ((V2CRSSItem) obj0).getName();
	    if (sTitle != null) {
		// Case folding applies only to plain-text search; in regex mode case is handled by the
		// pattern's own flags.
		if (!bRegExp && !bCaseSensitive)
		    sTitle = V2CMiscUtil.normalizeCase(sTitle);
		if (bRegExp) {
		    if (m == null)
			m = pFind.matcher(sTitle);
		    else
			m.reset(sTitle);
		    if (m.find()) {
			findNode = tree[i];
			break;
		    }
		} else if (sTitle.indexOf(sFindC) >= 0) {
		    findNode = tree[i];
		    break;
		}
	    }
	}
	if (findNode == null)
	    return false;
	path = new TreePath(findNode.getPath());
	setSelectionPath(path);
	scrollPathToVisible(path);

	return true;
    }
    
    /**
     * Toggles the folder at idx. When opening with bCloseOtherFolder set, it first collapses every
     * expanded path under the same parent at the same depth, that is, the open siblings.
     */
    void expandTreeFolder(TreePath idx, TreeNode node) {
	boolean b = !isExpanded(idx);
	if (b && bCloseOtherFolder) {
	    int count = idx.getPathCount();
	    Enumeration e = getExpandedDescendants(idx.getParentPath());
	    if (e != null) {
		while (e.hasMoreElements()) {
		    TreePath _idx = (TreePath) e.nextElement();
		    if (_idx.getPathCount() == count)
			setExpandedState(_idx, false);
		}
	    }
	}
	setExpandedState(idx, b);
	if (!b)
	    return;

	int row;
	Rectangle rcBound;
	if ((row = getRowForPath(idx)) < 0
	    || (rcBound = getRowBounds(row)) == null)
	    return;
	int cChild = node.getChildCount();
	if (cChild <= 0)
	    return;
	// Children follow their folder's row, so with collapsed children row + cChild is the last
	// child: a folder at row 4 with 3 children spans rows 5..7.
	Rectangle rcLast = getRowBounds(row + cChild);
	Rectangle rcView = getVisibleRect();
	rcView.y = rcBound.y;
	// The target rectangle keeps the view's x and width and runs from the folder's top to the last
	// child's bottom, at least 1 pixel; if that row has no bounds the height is 1.
	rcView.height = Math.max((rcLast != null
				  ? rcLast.y + rcLast.height : 0)
				 - rcBound.y, 1);
	scrollRectToVisible(rcView);
    }

    /**
     * The gesture map gets the first chance; otherwise the event is rebuilt in parent coordinates
     * and sent to the parent so the enclosing scroll pane scrolls. vGestureMap is not assigned in
     * this class and must be set before any wheel event.
     */
    public void mouseWheelMoved(MouseWheelEvent ev) {
	if (vGestureMap.mouseWheelMoved(ev))
	    return;
	Component p = getParent();
	if (p == null)
	    return;
	Point p0 = SwingUtilities.convertPoint(this, ev.getPoint(), p);
	p.dispatchEvent(new MouseWheelEvent
			(p, ev.getID(), ev.getWhen(), ev.getModifiersEx(),
			 (int) p0.getX(), (int) p0.getY(),
			 ev.getClickCount(), ev.isPopupTrigger(),
			 ev.getScrollType(), ev.getScrollAmount(),
			 ev.getWheelRotation()));
    }

    /**
     * Records the component that had focus before, along with marking this panel as focused.
     */
    public void focusGained(FocusEvent ev) {
	V2CTabbedPane.setFocusedPanel(this);
	V2CMain.setFocusedComponentBeforeTree(ev.getOppositeComponent());
    }

    public void focusLost(FocusEvent ev) {
    }

    /**
     * With a mouse event, clicks off any row do nothing, and a row already in the selection is
     * kept so a multi-selection survives. From the keyboard (null event) the selection is used, or
     * row 0 is selected, and the popup is anchored 1 pixel inside the row's bottom-left corner, or
     * at (1,1).
     */
    final void showPopup(MouseEvent ev) {
	Point pt;
	TreePath path;

	if (ev != null) {
	    pt = ev.getPoint();
	    if ((path = getPathForLocation((int) pt.getX(),
					   (int) pt.getY())) == null)
	    {
		return;
	    }
	    if (!isPathSelected(path))
		setSelectionPath(path);
	} else {
	    if ((path = getSelectionPath()) == null) {
		setSelectionRow(0);
		path = getSelectionPath();
	    }
	    Rectangle rc = getPathBounds(path);
	    if (rc != null)
		pt = new Point(rc.x + 1, rc.y + rc.height - 1);
	    else
		pt = new Point(1, 1);
	}
	showPopup(ev, pt);
    }

    abstract void showPopup(MouseEvent ev, Point pt);

    public final void showPopupMenuByKB(ActionEvent ev) {
	showPopup(null);
    }

    boolean isFavoritePanel() {
	return false;
    }

    /**
     * The favorite panel defers to the superclass. Here mode 0 never moves and mode 2 means into
     * entry; folders may sit only directly under the root and never go into entry, while other
     * nodes may not land directly under the root.
     */
    boolean checkMoveDestination(TreeNode node, TreeNode entry, int mode) {
	if (isFavoritePanel())
	    return super.checkMoveDestination(node, entry, mode);
	TreeNode p, pp, r;

	if (mode == 0 || node == entry)
	    return false;
	r = (TreeNode) getModel().getRoot();
	if (entry == r)
	    return false;
	/* コンテナでないノードの内部には入れない */
	if (!((DefaultMutableTreeNode) entry).getAllowsChildren()
	    && mode == 2)
	{
	    return false;
	}
	if ((pp = entry.getParent()) == null)
	    return false;
	p = node.getParent();
	/* 既にそのコンテナの中にあれば移動しない */
	if (mode == 2 && p == entry)
	    return false;
	if (((DefaultMutableTreeNode) node).getAllowsChildren()) {
	    /* コンテナはルート直下にしか移動できない */
	    if (pp != r || mode == 2)
		return false;
	} else {
	    /* コンテナでないノードはルート直下に移動できない */
	    if (pp == r && mode != 2)
		return false;
	}
	// Within one parent, modes 1 and 3 are tested against index n-1 and n+1 of entry, and a move
	// that lands where node already is gets rejected: entry at 4, mode 1, node at 3 is refused.
	if (p == pp) {
	    int n = p.getIndex(entry);
	    if (mode == 1)
		--n;
	    else if (mode == 3)
		++n;
	    if (n == p.getIndex(node))
		return false;
	}
	return true;
    }

    /**
     * When cLabelColor is set, it paints that color first: across the full width when unselected,
     * and over only the icon area when selected so the selection highlight of the text still
     * shows. Neither field is set in this class.
     */
    static class ItemRenderer extends DefaultTreeCellRenderer {
	Color cLabelColor;
	boolean bSelected;

	public void paintComponent(Graphics g) {
	    Color c;
	    if ((c = cLabelColor) != null) {
		Icon ic;
		int n = 0;
		if (bSelected) {
		    if ((ic = getIcon()) != null)
			n = ic.getIconWidth() + getIconTextGap() - 1;
		} else
		    n = getWidth();
		if (n > 0) {
		    g.setColor(c);
		    g.fillRect(0, 0, n, getHeight());
		}
	    }
	    super.paintComponent(g);
	}
    }

    protected class LabelPopupListener extends MouseInputAdapter {
	static final int ONMASK_OPEN =
	    InputEvent.BUTTON1_DOWN_MASK;
	static final int OFFMASK_OPEN =
	    InputEvent.SHIFT_DOWN_MASK
	    | InputEvent.CTRL_DOWN_MASK
	    | InputEvent.META_DOWN_MASK
	    | InputEvent.ALT_DOWN_MASK
	    | InputEvent.ALT_GRAPH_DOWN_MASK;
	static final int ONMASK_OPENNT =
	    InputEvent.BUTTON1_DOWN_MASK
	    | InputEvent.SHIFT_DOWN_MASK;
	static final int OFFMASK_OPENNT =
	    InputEvent.CTRL_DOWN_MASK
	    | InputEvent.META_DOWN_MASK
	    | InputEvent.ALT_DOWN_MASK
	    | InputEvent.ALT_GRAPH_DOWN_MASK;
	static final int ONMASK_MIDDLE =
	    InputEvent.BUTTON2_DOWN_MASK;
	static final int OFFMASK_MIDDLE =
	    InputEvent.SHIFT_DOWN_MASK
	    | InputEvent.CTRL_DOWN_MASK
	    | InputEvent.META_DOWN_MASK
	    | InputEvent.ALT_GRAPH_DOWN_MASK;

	int nModifiersEx;

	/**
	 * True when every onMask bit is set and no offMask bit is: button1+shift passes
	 * ONMASK_OPENNT/OFFMASK_OPENNT, and adding ctrl fails. nModifiersEx must be set before
	 * calling.
	 */
	boolean checkMask(int onMask, int offMask) {
	    return (((nModifiersEx) & (onMask | offMask)) == (onMask));
	}

	/**
	 * Shows the shared popup when the text of the row under the pointer reaches outside the
	 * viewport, and hides it when the pointer leaves all rows, rests on the icon, or the row is
	 * fully visible.
	 */
	public void mouseMoved(MouseEvent ev) {
	    if (!bPopupHiddenLabel)
		return;
	    Container parent = V2CTree.this.getParent();
	    if (!(parent instanceof JViewport))
		return;
	    final Point pt = ev.getPoint();
	    TreePath path = getPathForLocation((int) pt.getX(),
					       (int) pt.getY());
	    if (path == null) {
		rLabelRect = null;
		if (vPopupLabel != null)
		    vPopupLabel.setVisible(V2CTree.this, false);
		return;
	    }
	    final Rectangle rc = getPathBounds(path);
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)
		path.getLastPathComponent();
	    TreeCellRenderer cellRenderer = V2CTree.this.getCellRenderer();
	    // Called only to set the renderer's icon for this node (as unselected, row 0), so its
	    // width can be taken off the row bounds.
	    cellRenderer.getTreeCellRendererComponent
		(V2CTree.this, node, false, false, node.isLeaf(), 0, false);

	    if (cellRenderer instanceof JLabel) {
		/* アイコンがある場合は、アイコンの上だけ例外 */
		JLabel label = (JLabel) cellRenderer;
		Icon icon = label.getIcon();
		if (icon != null) {
		    final int nIndent = icon.getIconWidth()
			+ label.getIconTextGap();
		    rc.width -= nIndent;
		    rc.x += nIndent;
		    if (pt.x < rc.x) {
			rLabelRect = null;
			if (vPopupLabel != null)
			    vPopupLabel.setVisible(V2CTree.this, false);
			return;
		    }
		}
	    }

	    // The 3-pixel margin widens the view: (0,0,200x300) becomes (-3,-3,206x306), so a row
	    // overhanging by up to 3 pixels counts as visible.
	    Rectangle view = ((JViewport) parent).getViewRect();
	    view.x -= nPopupLabelMargin;
	    view.width += 2 * nPopupLabelMargin;
	    view.y -= nPopupLabelMargin;
	    view.height += 2 * nPopupLabelMargin;

	    if (view.contains(rc)) {
		rLabelRect = null;
		if (vPopupLabel != null)
		    vPopupLabel.setVisible(V2CTree.this, false);
		return;
	    }
	    /* 同じ rect で繰り返しポップアップしない
	       (既に表示済みなので描画しないための処理) */
	    if (rLabelRect != null && rLabelRect.equals(rc))
		return;

	    rLabelRect = rc;
	    if (vPopupLabel == null)
		vPopupLabel = V2CPopupLabel.getInstance();
	    // Passes the renderer just configured for this node, so the popup can draw the same label.
	    vPopupLabel.setParameters(V2CTree.this, rc, cellRenderer);
	    vPopupLabel.setVisible(V2CTree.this, true);
	}

	public void mouseEntered(MouseEvent ev) {
	    /* ツリー以外が持つポップアップラベルは隠す */
	    if (!(V2CPopupLabel.getOwner() instanceof V2CTree))
		V2CPopupLabel.hideAll();
	}
    }
}
