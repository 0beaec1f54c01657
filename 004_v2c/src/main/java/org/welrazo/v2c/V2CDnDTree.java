/*
 * Lets a JTree move or copy its own nodes by drag and drop, drawing a small marker bar above,
 * inside or below the row under the pointer. A drag starts in dragGestureRecognized, which records
 * the dragged node. While the pointer moves, checkDrag picks a target path and marker state and
 * asks checkTransferData whether that placement is legal. drop then calls doDropAction, which uses
 * the marker state left by the last checkDrag to reinsert the node through the DefaultTreeModel,
 * and dragDropEnd clears the drag state. Package-private hooks for flavour and data checks,
 * copying, transferable creation and saving can be overridden, and autoscroll nudges the enclosing
 * viewport near its edges.
 */
package org.welrazo.v2c;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class V2CDnDTree extends JTree
implements
	DragGestureListener, DragSourceListener,
	DropTargetListener, Autoscroll {

	/**
	 * Marker states kept in nMarkerState, telling where a dropped node goes relative to the target
	 * row; MARKER_NONE means no valid placement and nothing is painted.
	 */
	final int
	MARKER_NONE = 0,
	MARKER_ABOVE = 1,
	MARKER_IN = 2,
	MARKER_BELOW = 3;

	/**
	 * Size in pixels of the marker bar, drawn at the left edge of the target row.
	 */
	private final int
	nMarkerWidth = 3,
	nMarkerLength = 20;

	/**
	 * bAllowDrop decides whether a DropTarget is installed and whether gestures may offer moves;
	 * with bAllowSelfCopy off, checkDrag turns a copy of this tree's own node into a move.
	 */
	final boolean
	bAllowDrop,
	bAllowSelfCopy;

	/**
	 * When set, a drag over empty space targets the selected row, or row 0 if nothing is selected,
	 * and dragExit clears the marker.
	 */
	boolean
	bAllowBGDrop;

	/**
	 * mtnDraggedNode is set when a drag starts and cleared in dragDropEnd; checkTreeNodeData
	 * accepts only data that is this same object.
	 */
	DefaultMutableTreeNode
	mtnDraggedNode,
	mtnTargetNode;

	V2CPopupLabel vDragSourceLabel;

	/**
	 * Written by checkDrag and read by paintComponent and doDropAction; rLastMarker is the last
	 * painted marker area, kept so it can be repainted away.
	 */
	TreePath tpTargetPath;
	int nMarkerState;
	Rectangle rLastMarker;

	boolean
	bChanged,
	bDragging;

	/**
	 * Autoscroll state: vASInsets caches the last computed insets, and pLastASPoint with
	 * nScDx/nScDy remembers the last point and step so a pointer held still keeps scrolling.
	 */
	private static final int nASInset = 14;
	Point pLastASPoint;
	Insets vASInsets;
	boolean bAutoScrollCalled;
	int nScDx, nScDy;

	/**
	 * Clearing the transfer handler stops Swing's default tree drag support from running alongside
	 * these listeners. Row height 0 lets each row take its renderer's preferred height.
	 */
	public V2CDnDTree(TreeModel vModel, boolean bAllowDrop, boolean bAllowSelfCopy) {
		super(vModel);

		this.bAllowDrop = bAllowDrop;
		this.bAllowSelfCopy = bAllowSelfCopy;

		this.setTransferHandler(null);

		DragSource.getDefaultDragSource().
			createDefaultDragGestureRecognizer(this,
				bAllowDrop? DnDConstants.ACTION_COPY_OR_MOVE: DnDConstants.ACTION_COPY,
				this);

		if (bAllowDrop)
			new DropTarget(this, this);

		this.setRowHeight(0);
	}

	boolean isDropAllowed() { return bAllowDrop; }
	boolean isChanged() { return bChanged; }
	boolean isDragging() { return bDragging; }

	/**
	 * Paints the marker after the tree so it lies on top; rLastMarker is reset first so it always
	 * matches what this paint drew. For a row 18 high, IN draws red at y + 7 and BELOW draws black
	 * at y + 15.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		rLastMarker = null;

		int nMarkerState = this.nMarkerState;

		if (tpTargetPath != null && nMarkerState != MARKER_NONE) {
			Rectangle bounds = getPathBounds(tpTargetPath);
			if (bounds == null)
				return;

			g.setColor((nMarkerState == MARKER_IN)? Color.RED: Color.BLACK);

			Rectangle r = new Rectangle(bounds.x, bounds.y,
				nMarkerLength, nMarkerWidth);

			if (nMarkerState == MARKER_IN)
				r.y += (bounds.height - nMarkerWidth) / 2;
			else
			if (nMarkerState == MARKER_BELOW)
				r.y += bounds.height - nMarkerWidth;

			rLastMarker = r;
			g.fillRect(r.x, r.y, r.width, r.height);
		}

	}

	/**
	 * Puts the autoscroll band nASInset pixels inside the visible rectangle rather than the whole
	 * tree: with view y 200, height 300 and tree height 1000, top is 214 and bottom 514. Right
	 * after an autoscroll call the cached insets are reused and the flag cleared. A copy is
	 * returned so callers cannot alter the cache.
	 */
	public final Insets getAutoscrollInsets() {
		Insets insets = vASInsets;
		if (bAutoScrollCalled && insets != null)
			{ bAutoScrollCalled = false; return new Insets(insets.top, insets.left, insets.bottom, insets.right); }

		JViewport vp = (JViewport)SwingUtilities.getAncestorOfClass(JViewport.class, this);

		insets = new Insets(nASInset, nASInset, nASInset, nASInset);

		if (vp == null)
			return insets;

		Rectangle r = vp.getViewRect();

		insets.top += r.y;
		insets.left += r.x;
		insets.bottom += getHeight() - (r.y + r.height);
		insets.right += getWidth() - (r.x + r.width);

		vASInsets = insets;

		bAutoScrollCalled = false;
		return new Insets(insets.top, insets.left, insets.bottom, insets.right);
	}

	/**
	 * Steps one unit increment toward any edge the point lies within nASInset of, then clamps the
	 * new origin to 0..xM and 0..yM. Does nothing unless the parent is a viewport.
	 */
	public final void autoscroll(Point ptAS) {
		bAutoScrollCalled = true;

		if (!(this.getParent() instanceof JViewport)) return;

		int nScrollDX, nScrollDY;
		Rectangle r = getVisibleRect();

		int
		x = r.x, y = r.y,
		w = r.width, h = r.height,
		xM = getWidth() - w,
		yM = getHeight() - h,
		x2, y2,
		nDX, nDY;

		if (ptAS.equals(pLastASPoint))
		{
			nDX = nScDx; nDY = nScDy;
		} else {

			nDX = nDY = 0;
			x2 = ptAS.x; y2 = ptAS.y;

			if (x > 0 && x2 <= x + nASInset)
				nDX = -(getScrollableUnitIncrement(r, SwingConstants.HORIZONTAL, -1));
			else
				if (x < xM && x2 >= x + w - nASInset)
					nDX = getScrollableUnitIncrement(r, SwingConstants.HORIZONTAL, 1);

			if (y > 0 && y2 <= y + nASInset)
				nDY = -(getScrollableUnitIncrement(r, SwingConstants.VERTICAL, -1));
			else
				if (y < yM && y2 >= y + h - nASInset)
					nDY = getScrollableUnitIncrement(r, SwingConstants.VERTICAL, 1);

			pLastASPoint = ptAS;
		}

		// The stored step is the clamped one, so at the scroll limit it becomes 0 and a repeated
		// point stops scrolling.
		if ((nScrollDX = x + nDX) < 0) nScrollDX = 0; else if (nScrollDX > xM) nScrollDX = xM;
		nScDx = (nDX = nScrollDX - x);

		if ((nScrollDY = y + nDY) < 0) nScrollDY = 0; if (nScrollDY > yM) nScrollDY = yM;
		nScDy = (nDY = nScrollDY - y);

		if (nScrollDX != x || nScrollDY != y) {
			r.x = nScrollDX; r.y = nScrollDY;
			scrollRectToVisible(r);
			return;
		}
	}

	/**
	 * A drag can start on this tree or on another component whose point is converted into tree
	 * coordinates; a V2CPopupLabel source is remembered so dragDropEnd can notify it. A gesture
	 * during a running drag only notifies such a label. The root cannot be dragged, a null
	 * transferable cancels, and only copy or move gestures start a drag.
	 */
	public void dragGestureRecognized(DragGestureEvent event) {
		Point ptDragOrigin = event.getDragOrigin();

		Component comOrigin = event.getComponent();
		if (bDragging) {
			if (comOrigin instanceof V2CPopupLabel)
				((V2CPopupLabel)comOrigin).dragDropEnd();
			return;
		} else
		if (comOrigin == this)
			vDragSourceLabel = null;
		else {
			ptDragOrigin = SwingUtilities.convertPoint(comOrigin, ptDragOrigin, this);
			vDragSourceLabel = (comOrigin instanceof V2CPopupLabel)? (V2CPopupLabel)comOrigin: null;
		}

		final TreePath vPath = getPathForLocation(ptDragOrigin.x, ptDragOrigin.y);
		if (vPath == null)
			return;

		final DefaultMutableTreeNode mtn = (DefaultMutableTreeNode)vPath.getLastPathComponent();
		if (mtn == this.getModel().getRoot())
			return;

		mtnDraggedNode = mtn;

		Transferable transferable = createTransferable(mtn);
		if (transferable == null)
			return;

		bDragging = true;

		final Cursor cursor;
		final int nAction = event.getDragAction();

		switch (nAction) {
			default:
				return;
			case DnDConstants.ACTION_COPY:
				cursor = DragSource.DefaultCopyNoDrop;
				break;
			case DnDConstants.ACTION_MOVE:
				cursor = DragSource.DefaultMoveNoDrop;
				break;
		}

		Image draggedImage = null;

		Point ptDragOff = null;

		// Renders the row's cell at 0.7 alpha into a translucent image of the row's size;
		// ptDragOff keeps the image at the row's offset from the drag origin. The renderer's
		// opaque flag is cleared while painting so no background is filled, then restored.
		if (DragSource.isDragImageSupported()) {
			Rectangle r = getPathBounds(vPath);
			if (r != null && r.width > 0 && r.height > 0) {
				ptDragOff = new Point(r.x - ptDragOrigin.x, r.y - ptDragOrigin.y);
				r.x = r.y = 0;

				draggedImage = V2CMain.v2cMain.getGraphicsConfiguration()
					.createCompatibleImage(r.width, r.height, Transparency.TRANSLUCENT);
				Graphics2D g = (Graphics2D)draggedImage.getGraphics();

				CellRendererPane crp = new CellRendererPane();
				JComponent lbl = (JComponent)this.getCellRenderer().getTreeCellRendererComponent(
					this,
					mtn,
					false,
					false,
					!mtn.getAllowsChildren(),
					this.getRowForPath(vPath),
					false);

				// paint the row semi-transparent as the drag image
				boolean bOpaque = lbl.isOpaque();
				if (bOpaque)
					lbl.setOpaque(false);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.7f));
				crp.paintComponent(g, lbl, null, r);
				if (bOpaque)
					lbl.setOpaque(true);
				g.dispose();
			}
		}

		event.getDragSource().startDrag(event, cursor, draggedImage, ptDragOff, transferable, this);
	}

	/**
	 * The source cursor follows the drop target's answer.
	 */
	public void dragEnter(DragSourceDragEvent event)
		{ V2CDnDUtil.checkSourceDrag(event); }

	public void dragOver(DragSourceDragEvent event)
		{ V2CDnDUtil.checkSourceDrag(event); }

	public void dropActionChanged(DragSourceDragEvent event)
		{ V2CDnDUtil.checkSourceDrag(event); }

	/**
	 * Leaving a drop target shows the move no-drop cursor, whatever the action.
	 */
	public void dragExit(DragSourceEvent event)
		{ event.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop); }

	/**
	 * Runs on every drag end, successful or not, and hands the end to the label that started the
	 * drag.
	 */
	public void dragDropEnd(DragSourceDropEvent event) {
		mtnDraggedNode = null;
		bDragging = false;

		V2CPopupLabel vLabel = vDragSourceLabel;
		if (vLabel != null) {
			vDragSourceLabel = null;
			vLabel.dragDropEnd();
		}
	}

	/**
	 * checkDataFlavor is the overridable hook that checkDrag and drop call; null means reject.
	 */
	DataFlavor checkTreeNodeFlavor(DropTargetEvent event) {
		DataFlavor flavor = V2CTreeNodeTransferable.dfTreeNodeFlavor;
		return V2CDnDUtil.isDataFlavorSupported(event, flavor)?
			flavor: null;
	}

	DataFlavor checkDataFlavor(DropTargetEvent event)
		{ return checkTreeNodeFlavor(event); }

	/**
	 * Data from any other drag source fails the identity test, and the placement must pass
	 * checkMoveDestination.
	 */
	boolean checkTreeNodeData(Object xferData,
		DefaultMutableTreeNode mtnTarget, int nMarkerState)
	{
		if (!(xferData instanceof DefaultMutableTreeNode)) return false;

		if (xferData != mtnDraggedNode) return false;
		if (! checkMoveDestination(mtnDraggedNode, mtnTarget, nMarkerState))
			return false;

		return true;
	}

	boolean checkTransferData(Object xferData,
		DefaultMutableTreeNode mtnTarget, int nMarkerState)
	{ return checkTreeNodeData(xferData, mtnTarget, nMarkerState); }

	/**
	 * Rejects placements that change nothing or break the tree: no marker, onto itself, beside the
	 * root, inside a node allowing no children, into its current parent, or into the slot it
	 * already holds. Among siblings, ABOVE a target at index 3 means slot 2, so a node already at
	 * index 2 is rejected.
	 */
	boolean checkMoveDestination(TreeNode mtMove, TreeNode mtTarget, int nMarkerState) {
		if (nMarkerState == MARKER_NONE || mtMove == mtTarget)
			return false;

		TreeNode root = (TreeNode)this.getModel().getRoot();
		if (mtTarget == root && nMarkerState != MARKER_IN)
			return false;
		if (!((DefaultMutableTreeNode)mtTarget).getAllowsChildren() && nMarkerState == MARKER_IN)
			return false;

		TreeNode mt = mtMove.getParent();
		if (mt == null) return false;
		if (nMarkerState == MARKER_IN) {
			if (mt == mtTarget)
				return false;
		} else
		if (mt == mtTarget.getParent()) {
			int i = mt.getIndex(mtTarget);
			if (nMarkerState == MARKER_ABOVE)
				--i;
			else
			if (nMarkerState == MARKER_BELOW)
				++i;
			if (i == mt.getIndex(mtMove))
				return false;
		}

		if (mtTarget == root)
			return true;
		// the target must not lie inside the moved node's subtree
		mt = mtTarget;
		// The walk is capped at 100 levels; deeper targets are rejected.
		int nLoop = 0;
		while (nLoop < 100) {
			mt = mt.getParent();
			if (mt == null || mt == mtMove) return false;
			if (mt == root) return true;
			++nLoop;
		}

		return false;
	}

	/**
	 * Runs on each enter, move and action change: clears the old marker, rejects unless copy or
	 * move is offered and the flavour fits, then picks the row under the pointer. A background
	 * target is placed ABOVE, the root always IN. The marker is painted only once the drag is
	 * accepted.
	 */
	void checkDrag(DropTargetDragEvent event) {
		if (!bAllowDrop) { event.rejectDrag(); return; }

		nMarkerState = MARKER_NONE;
		tpTargetPath = null;

		if (rLastMarker != null)
			repaint(rLastMarker);

		int
		nSrc = event.getSourceActions(),
		nAction = nSrc & DnDConstants.ACTION_COPY_OR_MOVE;

		if (nAction == 0)
			{ event.rejectDrag(); return; }

		DataFlavor dfSupported = checkDataFlavor(event);

		if (dfSupported == null)
			{ event.rejectDrag(); return; }

		Point ptDrop = event.getLocation();
		int nDropY = ptDrop.y;

		TreePath vDropPath = getPathForLocation(ptDrop.x, nDropY);

		boolean bBG = false;

		if (vDropPath == null) {
			if (bAllowBGDrop)
				if ((vDropPath = getSelectionPath()) == null)
					vDropPath = getPathForRow(0);
			if (vDropPath == null)
				{ event.rejectDrag(); return; }

			bBG = true;
		}

		DefaultMutableTreeNode mtnDrop = (DefaultMutableTreeNode)vDropPath.getLastPathComponent();

		tpTargetPath = vDropPath;

		int nState = MARKER_NONE;
		Rectangle rDrop = getPathBounds(vDropPath);

		if (mtnDrop == this.getModel().getRoot()) {
			nState = MARKER_IN;
		} else {
			if (bBG)
				nState = MARKER_ABOVE;
			else
			if (rDrop != null) {
				// folders split the row in thirds (above / in / below), leaves in halves
				int nRow_y = rDrop.y;
				int nRowHeight = rDrop.height;
				// For a folder row at y 40, height 18, pointer y 45 gives ABOVE (up to 46), 50
				// gives IN (up to 52), 55 gives BELOW; a leaf row splits at 49.
				if (mtnDrop.getAllowsChildren()) {
					if (nDropY <= nRow_y + nRowHeight / 3)
						nState = MARKER_ABOVE;
					else if (nDropY <= nRow_y + 2 * nRowHeight / 3)
						nState = MARKER_IN;
					else nState = MARKER_BELOW;
				} else {
					if (nDropY <= nRow_y + nRowHeight / 2)
						nState = MARKER_ABOVE;
					else nState = MARKER_BELOW;
				}
			}
		}

		if (nState == MARKER_NONE)
			{ event.rejectDrag(); return; }

		// On Java 5 or later the data is read during the drag so invalid placements are refused
		// before the drop.
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 5)) {
			Object xferData;
			try {
				xferData = V2CJ2SE5Util.getTransferable(event).getTransferData(dfSupported);
			} catch(Exception ex) {
				event.rejectDrag(); return;
			}
			if (!checkTransferData(xferData, mtnDrop, nState))
				{ event.rejectDrag(); return; }
		}

		// Without self copy, copying a node dragged from this tree is accepted as a move.
		int nDropAction = event.getDropAction();
		if (!bAllowSelfCopy && nDropAction == DnDConstants.ACTION_COPY && mtnDraggedNode != null)
			nDropAction = DnDConstants.ACTION_MOVE;

		event.acceptDrag(nDropAction);
		nMarkerState = nState;
		repaint(rDrop);
	}

	public void dragEnter(DropTargetDragEvent event)
		{ checkDrag(event); }

	public void dragOver(DropTargetDragEvent event)
		{ checkDrag(event); }

	public void dropActionChanged(DropTargetDragEvent event)
		{ checkDrag(event); }

	/**
	 * The marker is cleared on exit only when background drops are enabled.
	 */
	public void dragExit(DropTargetEvent event) {
		if (bAllowBGDrop) {
			tpTargetPath = null;
			nMarkerState = MARKER_NONE;
			repaint();
		}
	}

	/**
	 * Handles local transfers only, finds the target as checkDrag does, and leaves the work to
	 * doDropAction with the last marker state. A non-zero result accepts the drop and calls
	 * requestSaveAfterDnD; otherwise the drop completes as failed.
	 */
	public void drop(DropTargetDropEvent event) {
		if (!bAllowDrop) { event.rejectDrop(); return; }

		tpTargetPath = null;

		if (rLastMarker != null)
			repaint(rLastMarker);

		if (!event.isLocalTransfer())
			{ event.rejectDrop(); return; }

		DataFlavor dfSupported = checkDataFlavor(event);

		if (dfSupported == null)
			{ event.rejectDrop(); return; }

		Point ptDrop = event.getLocation();
		TreePath vDropPath = getPathForLocation(ptDrop.x, ptDrop.y);
		if (vDropPath == null && bAllowBGDrop) {
			if ((vDropPath = getSelectionPath()) == null)
				vDropPath = getPathForRow(0);
		}

		DefaultMutableTreeNode mtnDrop = (vDropPath != null)?
			(DefaultMutableTreeNode)vDropPath.getLastPathComponent(): null;

		int
		nSrc = event.getSourceActions(),
		nDA = event.getDropAction(),
		nAction = nSrc & nDA;
		if ((nAction & DnDConstants.ACTION_COPY_OR_MOVE) == 0)
			{ event.rejectDrop(); return; }

		Object xferData;

		try {
			xferData = event.getTransferable().getTransferData(dfSupported);
		} catch(Exception ex) {
			event.rejectDrop(); return;
		}

		if ((nAction = doDropAction(xferData, mtnDrop, nAction)) != 0)
			{ event.acceptDrop(nAction); event.dropComplete(true); requestSaveAfterDnD(); return; }

		event.dropComplete(false);
	}

	/**
	 * Empty hook called after each successful drop.
	 */
	void requestSaveAfterDnD() {}

	/**
	 * Rechecks the placement, then removes the dragged node or copies it through copyNode,
	 * inserting through the model so listeners see each change. IN appends as last child; ABOVE
	 * and BELOW use the target's index or one after it, read after the removal so it stays right
	 * when both share a parent. Returns the action, or 0 on failure.
	 */
	int doDropAction(Object xferData,
		DefaultMutableTreeNode mtnTarget, int nAction)
	{
		if (!(xferData instanceof DefaultMutableTreeNode))
			return 0;

		if (mtnTarget == null)
			return 0;

		boolean bCopy = (nAction == DnDConstants.ACTION_COPY);

		int nMarkerState = this.nMarkerState;

		if (!checkTransferData(xferData, mtnTarget, nMarkerState))
			return 0;

		DefaultTreeModel vModel = (DefaultTreeModel)this.getModel();

		DefaultMutableTreeNode mtnMove_TreeNode = this.mtnDraggedNode;

		if (bCopy) {
			mtnMove_TreeNode = copyNode(mtnMove_TreeNode);
		} else {
			vModel.removeNodeFromParent(mtnMove_TreeNode);
		}

		if (nMarkerState == MARKER_IN &&
			mtnTarget.getAllowsChildren()) {

			vModel.insertNodeInto(mtnMove_TreeNode, mtnTarget, mtnTarget.getChildCount());

		} else {

			DefaultMutableTreeNode mt = (DefaultMutableTreeNode)mtnTarget.getParent();
			int i = mt.getIndex(mtnTarget);
			vModel.insertNodeInto(mtnMove_TreeNode, mt, (nMarkerState == MARKER_ABOVE)? i: i+1);
		}

		bChanged = true;

		return nAction;
	}

	/**
	 * Copy hook; returns null here.
	 */
	DefaultMutableTreeNode copyNode(DefaultMutableTreeNode mtnLeaf)
		{ return null; }

	/**
	 * Wraps the node under the tree-node flavour.
	 */
	Transferable createTransferable(DefaultMutableTreeNode mtn)
		{ return new V2CTreeNodeTransferable(mtn); }

}
