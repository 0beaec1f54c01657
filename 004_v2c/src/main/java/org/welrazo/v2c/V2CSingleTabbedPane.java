/*
 * Hosts a group of V2CPanel views in one Swing pane. They are shown either as tabs of a
 * V2CCustomTabbedPane or, when single-tab display is off and only one panel exists, as a lone
 * component placed directly in the BorderLayout center. Lookups by index or panel go through
 * getPanelCount, getPanelAt and indexOfPanel, which hide the difference between those two modes
 * and unwrap panels held inside JScrollPanes. A TrimEdgeLayout wrapper crops or insets the tabbed
 * pane, and an optional scroll bar mirrors the selected index. Mouse, wheel and drag-and-drop
 * listeners turn tab gestures into selection, closing, locking and tab moves, within this pane or
 * between panes of the parent V2CTabbedPane. Press state recorded by PreTabListener (nSelected,
 * nAtPointer, pPressed) is shared by the later listeners and by the drop handler.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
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
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.FontUIResource;

/**
 * Listens to its own tabbed pane, so each selection change updates the selection history and the
 * scroll bar, and during a mouse press arms focus for the newly shown panel.
 */
public class V2CSingleTabbedPane extends JPanel 
						implements ChangeListener, V2CTabbedPaneConstants {
	static final String sUIManagerTabbedPaneFontKey = "TabbedPane.font";

	/**
	 * Owning container; it supplies the shared settings (tab colour indexes, add and close
	 * selection policy, default geometry) and performs moves between panes.
	 */
	final V2CTabbedPane				vParentPane;

	/**
	 * Scroll bar whose value is the selected tab index; vertical for tab positions 1 and 3,
	 * horizontal otherwise, and hidden while tabs are hidden.
	 */
	final JScrollBar				vVScrollBar;
	/**
	 * BorderLayout side where the scroll bar is currently added, or null when it is not in this
	 * panel; updateVSBParams does nothing while this is null.
	 */
	String							sVSBLayout;
	final V2CCustomTabbedPane		jTabbedPane;
	/**
	 * Wrapper panel holding only jTabbedPane under vTrimEdgeLayout; it sits in the center only
	 * while the pane is in tabbed mode.
	 */
	final JComponent				jcTabbedPanePanel;
	final TrimEdgeLayout			vTrimEdgeLayout;

	/**
	 * True while a lone panel is shown directly without a tab strip; the following fields keep the
	 * title, icon and colours it would need as a tab, so addPanel can turn it back into tab 0.
	 */
	boolean							bSingleChildSet;
	Component						cmpSingleChild;
	Icon							icSingleChild;
	String							stSingleChild;
	Color							cSingleChildBG;
	Color							cSingleChildFG;

	/**
	 * Maps a panel component to the JScrollPane wrapping it, for panels whose needsScrollPane is
	 * true; value lookups unwrap a tab component back to its panel.
	 */
	final HashMap					hmScrollPanes =
									new HashMap(); /*<V2CPanel, JScrollPane>*/

	/**
	 * Weak references to the currently and previously selected panels, so the history does not
	 * keep a closed panel reachable; removePanel uses the previous one when the close policy is
	 * zero.
	 */
	Reference						refCurrentSelectedPanel;
	Reference						refLastSelectedPanel;

	/**
	 * Width settings normalised by setGeomConf and written back by getSaveValue.
	 */
	boolean							bFitWidth;
	float							fWeight;
	int								nBaseWidth;
	int								nMinWidth;

	/**
	 * bExpand hides the tab strip by cropping it away through TrimEdgeLayout; bXS holds the value
	 * as last loaded or saved, so isHideTabChanged can report a difference.
	 */
	boolean							bExpand;
	boolean							bXS;
	/**
	 * Geometry owned by this pane, or null to fall back on the parent's geometry in
	 * getTabGeometry.
	 */
	V2CTabGeometry					vTabGeometry;

	/**
	 * Set by PreTabListener on each press it handles and cleared by showPopup, which reads it to
	 * decide whether to select the tab under a popup click.
	 */
	boolean							bPreTabListener;
	/**
	 * True from a handled press until mouseIsReleased; while it is set, stateChanged arms focus on
	 * the newly selected panel.
	 */
	boolean							bMousePressed;
	/**
	 * Set only for the duration of the bulk closes in removeAllTabs, removeLeftTabs and
	 * removeRightTabs.
	 */
	boolean							bClosingMultipleTabs;
	/**
	 * Tab to select later when the scroll tab layout is used; zero means nothing is pending.
	 */
	int								iInitialTabIndex;
	
	/**
	 * Lock overlay loaded lazily. The icon form is painted inside tab icons; the image form is
	 * drawn by paintAttributes.
	 */
	static ImageIcon				icLockOverlay;
	static Image					imgLockOverlay;

	/**
	 * Guards the scroll bar listener while setMaximum runs, so the adjustment event it may fire
	 * does not change the selection.
	 */
	private boolean					bSettingSBMax;

	/**
	 * Press state: the simple-click flag set by TabListener, then the selection before the press,
	 * the tab under the pointer and the press point, all recorded by PreTabListener.
	 */
	boolean							bSimpleClick;
	int								nSelected;
	int								nAtPointer;
	Point							pPressed;

	/**
	 * Derives a tab foreground colour from a background colour by moving each 8-bit channel toward
	 * white for a positive factor or toward black for a negative one. A zero factor returns the
	 * input unchanged, and a null input stays null. The result is built from a packed RGB int, so
	 * it is opaque.
	 */
	private Color getFGColor(Color cBase)
	{
		if (cBase == null)
			return null;

		int nFactor = vParentPane.nTabFGColorFactor;
		if (nFactor == 0)
			return cBase;

		int rgbBase = cBase.getRGB();
		// Splits the packed colour into its three 8-bit channels (bits 16-23, 8-15 and 0-7); alpha
		// is not carried over.
		int aBase = rgbBase >> 16 & 0x000000ff;
		int bBase = rgbBase >> 8 & 0x000000ff;
		int cBase_ = rgbBase & 0x000000ff;

		// Each channel becomes c + ((255 - c) * f >> 8); the 0xff00 masks take the high byte of
		// the product before it is shifted into place. Example: channel 100 with factor 128 gives
		// 100 + (155 * 128 >> 8) = 100 + 77 = 177.
		if (nFactor > 0)
			return new Color(
				(
					((((255 - aBase) * nFactor) & 0xff00) + (aBase << 8)) << 8
					|
					((255 - bBase) * nFactor & 0xff00) + (bBase << 8)
				)
				|
				((255 - cBase_) * nFactor >> 8) + cBase_
			);
		else {
			// Adding 256 turns the factor into a scale for c * f >> 8: factor -64 becomes 192, so
			// channel 200 becomes 38400 >> 8 = 150.
			nFactor += 256;

			return new Color(
				(aBase * nFactor & 0xff00) << 8
				|
				bBase * nFactor & 0xff00
				|
				cBase_ * nFactor >> 8
			);
		}
	}

	/**
	 * Reads width and geometry settings from the packed value when there is one, builds the custom
	 * tabbed pane from the effective geometry, wires drag-and-drop, keys, mouse and scroll bar
	 * handling, and registers gestures. The tab strip is not added to this panel here;
	 * addTabbedPanePanel or addPanel does that.
	 */
	public V2CSingleTabbedPane(
			V2CPackedPropValue vppv,
			String sAltActionName,
			V2CTabbedPane parent)
	{
		super(new BorderLayout());

		vParentPane = parent;

		setMinimumSize(new Dimension(100, 100));

		boolean bFit;
		float fWeight_;
		int nBase;
		int nMin;

		// The keys 'f', 'w', 'B', 'M', 'c' and 'x' mirror those written by getSaveValue; when 'f'
		// is set, the stored weight and widths are ignored.
		if (vppv != null) {
			if (vppv.getBoolean('f')) {
				bFit = true;
				fWeight_ = 0;
				nBase = 0;
				nMin = 100;
			} else {
				bFit = false;
				fWeight_ = vppv.getFloat('w');
				nBase = vppv.getInt('B');
				nMin = vppv.getInt('M');
			}
			// Only a stored 'c' flag gives this pane its own geometry; otherwise the parent's
			// geometry is used.
			if (vppv.getBoolean('c'))
				vTabGeometry = new V2CTabGeometry(vppv);

			bExpand = vppv.getBoolean('x');
			// Baseline for isHideTabChanged.
			bXS = bExpand;
		} else {
			// Without stored settings the defaults are weight 1, no base width and minimum 100.
			bFit = false;
			fWeight_ = 1;
			nBase = 0;
			nMin = 100;
		}

		// Read after vTabGeometry may have been set, so a pane-specific geometry takes effect for
		// the tabbed pane built below.
		V2CTabGeometry vtg = getTabGeometry();

		setGeomConf(bFit, fWeight_, nBase, nMin);

		int nTabPlacement = vtg.nTabPosition;
		V2CCustomTabbedPane dtp = new V2CCustomTabbedPane(this, nTabPlacement,
		                                            vtg.bFlatTab,
		                                            vtg.nFixedTabHeight,
		                                            vtg.nLimitTabWidth,
		                                            vtg.nMaxFullLengthTab,
		                                            vtg.nMaxTitleLength,
		                                            vtg.nFixedTabWidth,
		                                            vtg.nMaxFixedTabWidth);
		jTabbedPane = dtp;
		// Removing the transfer handler leaves tab drag-and-drop entirely to DnDListener, which is
		// both drag source and drop target for the tab strip.
		dtp.setTransferHandler(null);

		DnDListener dndl = new DnDListener();
		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(dtp, DnDConstants.ACTION_COPY_OR_MOVE,
                                              dndl);
		new DropTarget(dtp, dndl);

		// Each of these keystrokes is remapped to "none" only while it is still bound to the
		// standard tabbed pane action named in the check. This switches off the tabbed pane's own
		// Ctrl+PageUp, Ctrl+PageDown, Ctrl+Up and Ctrl+Down handling and leaves other bindings
		// alone.
		InputMap im = dtp.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_DOWN_MASK);

		Object o = im.get(ks);
		if (o != null && o.equals("navigatePageUp"))
			im.put(ks, "none");

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_DOWN_MASK);
		o = im.get(ks);
		if (o != null && o.equals("navigatePageDown"))
			im.put(ks, "none");

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK);
		o = im.get(ks);
		if (o != null && o.equals("requestFocus"))
			im.put(ks, "none");

		im = dtp.getInputMap(WHEN_FOCUSED);

		ks = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
		o = im.get(ks);
		if (o != null && o.equals("requestFocusForVisibleComponent"))
			im.put(ks, "none");

		// Applies the geometry's font size now; without a size, the font is left as it is because
		// the call is not forced.
		setTabFont(false);

		// The tab strip does not take keyboard focus itself; focus is moved to the selected panel
		// by PreTabListener and stateChanged.
		dtp.setFocusable(false);
		dtp.setRequestFocusEnabled(false);

		dtp.addChangeListener(this);

		TabListener tl = new TabListener();

		// The pane's existing mouse listeners are removed and re-added after PreTabListener.
		// PreTabListener therefore sees each press before the UI listener switches tabs and
		// records the old selection and the pressed tab. TabListener is added last and sees the
		// state after the switch.
		MouseListener[] mls = dtp.getMouseListeners();
		for (int i = 0; i < mls.length; i++)
			dtp.removeMouseListener(mls[i]);

		dtp.addMouseListener(new PreTabListener());
		for (int i = 0; i < mls.length; i++)
			dtp.addMouseListener(mls[i]);
		dtp.addMouseListener(tl);
		dtp.addMouseWheelListener(tl);

		// The layout policy is set only when tab layout changes are allowed globally or the tabs
		// are flat; otherwise the tabbed pane keeps its default.
		if (V2CTabbedPane.bTabLayoutChangeable || vtg.bFlatTab)
			dtp.setTabLayoutPolicy(vtg.bScrollTabLayout ?
			                         JTabbedPane.SCROLL_TAB_LAYOUT :
			                         JTabbedPane.WRAP_TAB_LAYOUT);

		vTrimEdgeLayout = new TrimEdgeLayout();

		// The tabbed pane is wrapped so TrimEdgeLayout can place it with offsets that crop or
		// inset its edges.
		JPanel jp = new JPanel(vTrimEdgeLayout);
		jp.add(dtp);
		jcTabbedPanePanel = jp;

		// Tab positions 1 and 3 map to the West and East sides in calcVSBLayout, so the bar is
		// vertical there.
		JScrollBar sb = new JScrollBar(nTabPlacement == 1 || nTabPlacement == 3 ?
		                                 JScrollBar.VERTICAL : JScrollBar.HORIZONTAL);
		vVScrollBar = sb;
		if (bExpand)
			sb.setVisible(false);
		// A visible amount of 1 and maximum equal to the panel count give a value range of 0 to
		// count - 1, one step per tab.
		sb.setVisibleAmount(1);
		sb.setUnitIncrement(1);
		sb.setBlockIncrement(10);
		sb.setMaximum(1);
		sb.addMouseListener(new V2CTabListPMListener(dtp, false));

		// While the thumb is dragged, shows the title of the panel at the thumb position and its
		// offset from the current selection as a temporary message. On release the listener
		// selects that tab. Example: with tab 1 selected and the thumb at 3, the message starts
		// with 2 followed by the title.
		sb.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent ae)
			{
				// Ignores the event caused when updateVSBParams changes the maximum.
				if (bSettingSBMax)
					return;

				int n = ae.getValue();
				String sStatus = null;

				if (ae.getValueIsAdjusting()) {
					V2CPanel vp = getPanelAt(n);
					if (vp != null)
						sStatus = vp.getTitleString();
				} else
					setSelectedIndex(n);

				if (sStatus != null)
					V2CMain.setTempMessage(
							String.valueOf(n - getSelectedIndex()) + "\uff1a " +
							sStatus,
							this);
				else
					V2CMain.endTempMessage(this);
			}
		});

		// Gestures are registered under the given action name, defaulting to TabbedPane, together
		// with getPopupMenuName, which returns null in this class.
		V2CGestureListener.registerGestureListener(
			this,
			sAltActionName != null ? sAltActionName : "TabbedPane",
			getPopupMenuName());
	}

	/**
	 * Position of this pane among the parent's panes, as the parent reports it.
	 */
	int getIndex()
	{
		return vParentPane.getSinglePaneIndex(this);
	}

	String getPopupMenuName()
	{
		return null;
	}

	/**
	 * Normalises the width settings. Fit mode forces weight 0, base 0 and minimum 100; otherwise a
	 * negative weight becomes 1, a negative base becomes 0 and a minimum under 100 becomes 100.
	 * Example: (false, -2, -5, 50) stores weight 1, base 0 and minimum 100.
	 */
	void setGeomConf(boolean bFit, float fWeight_,
	                 int nBase, int nMin)
	{
		bFitWidth = bFit;
		if (bFit) {
			fWeight = 0;
			nBaseWidth = 0;
			nMinWidth = 100;
		} else {
			fWeight = fWeight_ >= 0 ? fWeight_ : 1;
			nBaseWidth = nBase >= 0 ? nBase : 0;
			nMinWidth = nMin >= 100 ? nMin : 100;
		}
	}

	/**
	 * Builds the packed value that the constructor reads back. It starts from the geometry's own
	 * value when one is given and marks it with 'c'. Only non-default widths are written: 'B' when
	 * above 0 and 'M' when above 100.
	 */
	static V2CPackedPropValue getSaveValue(boolean bFit, float fWeight_,
                                           int nBase, int nMin,
	                                       V2CTabGeometry vtg)
	{
		V2CPackedPropValue vppv;

		if (vtg != null) {
			vppv = vtg.getSaveValue();
			vppv.setBoolean('c', true);
		} else
			vppv = new V2CPackedPropValue();

		if (bFit)
			vppv.setBoolean('f', true);
		else {
			if (fWeight_ == 1)
				vppv.setInt('w', 1); // 常に整数値として保存
			else
				vppv.setFloat('w', fWeight_);

			if (nBase > 0)
				vppv.setInt('B', nBase);
			if (nMin > 100)
				vppv.setInt('M', nMin);
		}

		return vppv;
	}

	/**
	 * Also makes the current hide-tab state the saved baseline, so isHideTabChanged returns false
	 * until the state changes again.
	 */
	V2CPackedPropValue getSaveValue()
	{
		V2CPackedPropValue vppv = getSaveValue(bFitWidth, fWeight,
		                                       nBaseWidth, nMinWidth,
											   vTabGeometry);
		bXS = bExpand;
		vppv.setBoolean('x', bExpand);
		return vppv;
	}

	V2CTabbedPane getParentPane()
	{
		return vParentPane;
	}

	/**
	 * Pane-specific geometry wins; otherwise the parent's shared geometry is returned, so panes
	 * without their own geometry follow the parent's settings.
	 */
	V2CTabGeometry getTabGeometry()
	{
		V2CTabGeometry vtg = vTabGeometry;
		if (vtg != null)
			return vtg;

		return vParentPane.vTabGeometry;
	}

	/**
	 * True when this pane has no geometry of its own and follows the parent's.
	 */
	boolean isUPTG()
	{
		return vTabGeometry == null;
	}

	/**
	 * Re-runs validation, up to four passes, while checkEdges reports new trim values. In hide-tab
	 * mode the trims are measured from the selected component's bounds after layout, so changing
	 * them needs another layout pass. The loop stops at the first pass that leaves the trims
	 * unchanged.
	 */
	protected void validateTree()
	{
		for (int i = 3; i >= 0; i--) {
			super.validateTree();
			if (!checkEdges(false))
				return;
			jTabbedPane.invalidate();
		}
	}

	/**
	 * Recomputes the trims; when they changed and bRepaint is set, the tabbed pane is laid out
	 * again and repainted. Returns whether the trims changed.
	 */
	boolean checkEdges(boolean bRepaint)
	{
		boolean b = vTrimEdgeLayout.checkEdges();

		if (bRepaint && b) {
			jTabbedPane.revalidate();
			jTabbedPane.repaint();
		}

		return b;
	}

	boolean getHideTab()
	{
		return bExpand;
	}

	void toggleHideTab()
	{
		setHideTab(!bExpand);
	}

	/**
	 * Hiding tabs also hides the scroll bar; checkEdges then recomputes the trims so the tab strip
	 * is cropped away or shown again.
	 */
	void setHideTab(boolean b)
	{
		if (b == bExpand)
			return;

		bExpand = b;

		vVScrollBar.setVisible(!b);

		checkEdges(true);
	}

	boolean isHideTabChanged()
	{
		return bXS != bExpand;
	}

	/**
	 * Applies the geometry's font size to the tab strip. A positive size derives a font from the
	 * TabbedPane.font default. Zero or less leaves the font alone unless the look and feel is
	 * Nimbus or bForcible is set.
	 */
	void setTabFont(boolean bForcible)
	{
		Font f;
		int nTabFontSize = getTabGeometry().nFontSize;

		if (nTabFontSize > 0) {
			f = UIManager.getFont(sUIManagerTabbedPaneFontKey);

			if (f != null) {
				Font f2 = f.deriveFont((float) nTabFontSize);
				// A derived FontUIResource would count as a look-and-feel value and be replaced on
				// the next UI update, so a plain Font with the same name and style is built
				// instead.
				if (f2 instanceof FontUIResource)
					f = new Font(f.getName(), f.getStyle(), nTabFontSize);
				else
					f = f2;
			}
		} else {
			if (V2CApp.isNimbus())
				f = UIManager.getFont(sUIManagerTabbedPaneFontKey);
			else if (!bForcible)
				return;
			else
				f = null;
		}

		// A null font makes the tab strip inherit its parent's font again.
		jTabbedPane.setFont(f);
	}

	/**
	 * The null checks are needed because the JPanel constructor calls updateUI before these final
	 * fields are assigned. The tab strip wrapper and the scroll bar are updated explicitly only
	 * while detached, since a tree-wide update from the window cannot reach them then.
	 * setTabFont(true) reapplies the font after the look and feel has reset it.
	 */
	public void updateUI()
	{
		super.updateUI();

		if (jcTabbedPanePanel != null) {
			if (jcTabbedPanePanel.getParent() == null)
				V2CMain.updateComponentTreeUI(jcTabbedPanePanel);
			setTabFont(true);
		}

		if (vVScrollBar != null && vVScrollBar.getParent() == null)
			V2CMain.updateComponentTreeUI(vVScrollBar);
	}

	/* package */ void setFocusedPanel(V2CPanel vp)
	{
		// Any focused panel makes this pane the parent's active pane; the panel argument itself is
		// not used.
		vParentPane.setActiveSinglePane(this);
	}

	/**
	 * In lone-child mode the lone component is the selection. A JScrollPane recorded in
	 * hmScrollPanes is unwrapped to its view, and anything that is not a V2CPanel yields null.
	 */
	public V2CPanel getSelectedPanel()
	{
		Object o;

		if (bSingleChildSet)
			o = cmpSingleChild;
		else
			o = jTabbedPane.getSelectedComponent();

		if (o == null)
			return null;

		// containsValue scans every entry, so this check costs time linear in the number of
		// wrapped panels.
		if (hmScrollPanes.containsValue(o))
			o = ((JScrollPane) o).getViewport().getView();

		return (o instanceof V2CPanel) ? (V2CPanel) o : null;
	}

	/**
	 * Shown means this pane is on screen and vp is its selected panel.
	 */
	boolean isPanelShown(V2CPanel vp)
	{
		return vp != null && isShowing() && vp == getSelectedPanel();
	}

	void repaintActivePanel()
	{
		Object o = getSelectedPanel();
		if (o instanceof JComponent)
			((JComponent) o).repaint();
	}

	/**
	 * Maps the panel to its scroll-pane wrapper when it has one, since the tabbed pane holds the
	 * wrapper. In lone-child mode only the lone component has an index, 0; anything else gives -1.
	 */
	int indexOfPanel(V2CPanel vp)
	{
		Component c = (Component) vp;

		if (hmScrollPanes.containsKey(vp))
			c = (Component) hmScrollPanes.get(c);

		if (bSingleChildSet)
			return c == cmpSingleChild ? 0 : -1;
		else
			return jTabbedPane.indexOfComponent(c);
	}

	/**
	 * Returns the first panel at or after nIndex whose class equals klass exactly; subclasses do
	 * not match.
	 */
	V2CPanel getPanelOfClass(Class klass, int nIndex)
	{
		int cnt = getPanelCount();

		for (int i = nIndex; i < cnt; i++) {
			V2CPanel vp = getPanelAt(i);

			if (vp.getClass() == klass)
				return vp;
		}
		return null;
	}

	/**
	 * Runs on each selection change of the tabbed pane. Only changes made while a mouse press is
	 * in progress arm focus for the new panel; keyboard or programmatic switches leave focus where
	 * it is.
	 */
	public void stateChanged(ChangeEvent ce)
	{
		updateHistoryAndProgress();

		if (bMousePressed) {
			Object o = getSelectedPanel();
			if (o instanceof JComponent)
				V2CSwingUtil.armRequestFocus((JComponent) o);
		}
	}

	private V2CPanel getLastSelectedPanel()
	{
		Reference r = refLastSelectedPanel;
		return r != null ? (V2CPanel) r.get() : null;
	}

	/* package */ void updateHistoryAndProgress()
	{
		// Current moves to previous only when the selection really changed, so repeated calls with
		// the same selection keep the history; a null selection leaves the history untouched.
		V2CPanel vp = getSelectedPanel();

		if (vp != null) {
			Reference r = refCurrentSelectedPanel;
			V2CPanel vpCurrent = r != null ? (V2CPanel) r.get() : null;

			if (vpCurrent != vp) {
				refLastSelectedPanel = refCurrentSelectedPanel;
				refCurrentSelectedPanel = new WeakReference(vp);
			}
		}

		// The scroll bar is resynced on every call, including when there is no selection.
		updateVSBParams();
	}

	/**
	 * Moves focus to the selected panel, or to this pane when there is no panel and
	 * bFallbackToThis is set. Returns false when the target cannot take focus. Returns true when
	 * it already has focus or a request was made. With bToFront the main window is raised first if
	 * another window is focused.
	 */
	boolean requestFocusToPanel(boolean bFallbackToThis,
								boolean bToFront)
	{
		V2CPanel vp = getSelectedPanel();

		Component cmp;
		if (vp instanceof Component)
			cmp = (Component) vp;
		else if (bFallbackToThis)
			cmp = this;
		else
			return false;

		if (!cmp.isFocusable())
			return false;

		if (cmp.isFocusOwner())
			return true;

		if (bToFront) {
			KeyboardFocusManager kfm = KeyboardFocusManager
			                          .getCurrentKeyboardFocusManager();
			Window w = kfm.getFocusedWindow();
			if (w != V2CMain.v2cMain)
				V2CMain.v2cMain.toFront();
		}

		cmp.requestFocusInWindow();

		return true;
	}

	/**
	 * Deferred so the request runs after the press has reached every mouse listener, including the
	 * one that switches tabs, and therefore targets the newly selected panel.
	 */
	void requestFocusToPanelLater()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				requestFocusToPanel(true, false);
			}
		});
	}

	/**
	 * Wraps the panel in a new JScrollPane, registers the pair in hmScrollPanes and restores the
	 * panel's saved view position; list tables also get a viewport dispatcher.
	 * unregisterScrollPane is the counterpart.
	 */
	JScrollPane createScrollPane(V2CPanel vp)
	{
		Component c = (Component) vp;

		JScrollPane jsp = new JScrollPane(c);
		if (c instanceof V2CListTable)
			V2CViewportDispatcher.addDispatcher(jsp);

		hmScrollPanes.put(c, jsp);

		Point p = vp.getViewPosition();
		if (p != null) {
			JViewport jvp = jsp.getViewport();
			jvp.setViewPosition(p);
		}

		return jsp;
	}

	/**
	 * Never returns null: a missing panel or a missing title becomes "unknown".
	 */
	static String getPanelTitle(V2CPanel vp)
	{
		String s = null;

		if (vp != null)
			s = vp.getTitleString();

		if (s == null)
			s = "unknown";

		return s;
	}

	/**
	 * Loaded on first use; while the lookup yields null, each call looks the icon up again.
	 */
	static ImageIcon getLockOverlayIcon()
	{
		ImageIcon ic = icLockOverlay;
		if (ic == null) {
			ic = V2CSwingUtil.getItemIcon("Overlay_L");
			icLockOverlay = ic;
		}
		return ic;
	}

	/**
	 * Cached only once found, so a missing image is looked up again on every call.
	 */
	static Image getLockOverlayImage()
	{
		Image img = imgLockOverlay;
		if (img == null) {
			ImageIcon ic = V2CLocalFileHandler.getSystemIcon("Overlay_L", false);
			if (ic != null) {
				img = ic.getImage();
				imgLockOverlay = img;
			}
		}
		return img;
	}

	/**
	 * No tab colour in this class; a null colour also makes getTabFGColor return null.
	 */
	Color getTabColor(V2CPanel vp, int nSep)
	{
		return null;
	}

	Color getTabFGColor(V2CPanel vp, int nSep)
	{
		return getFGColor(getTabColor(vp, nSep));
	}

	/**
	 * Sets a tab's colours. If the tabbed pane rejects the index, the same colours are applied
	 * later at whatever index vp then has, and skipped if vp has left this pane.
	 */
	void setFBColorAt(int nIndex, final V2CPanel vp, final Color cfg, final Color cbg)
	{
		final V2CCustomTabbedPane dtp = jTabbedPane;

		try {
			dtp.setBackgroundAt(nIndex, cbg);
			dtp.setForegroundAt(nIndex, cfg);
		} catch (Exception e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					int n = indexOfPanel(vp);
					if (n >= 0) {
						dtp.setBackgroundAt(n, cbg);
						dtp.setForegroundAt(n, cfg);
					}
				}
			});
		}
	}

	/**
	 * Keeps the scroll bar in step with the tabs: maximum equal to the panel count, at least 1 so
	 * an empty pane still has a valid range, and value equal to the selected index. bSettingSBMax
	 * hides only the maximum change from the listener. The value change reaches it, and its
	 * setSelectedIndex call then selects the tab that is already selected.
	 */
	private void updateVSBParams()
	{
		if (sVSBLayout == null)
			return;

		JScrollBar sb = vVScrollBar;

		int nCount = Math.max(getPanelCount(), 1);
		if (nCount != sb.getMaximum()) {
			bSettingSBMax = true;
			sb.setMaximum(nCount);
			bSettingSBMax = false;
		}

		int nSelIndex = getSelectedIndex();
		if (nSelIndex >= 0)
			sb.setValue(nSelIndex);
	}

	/**
	 * Called when the tab layout settings may have changed. Moves the scroll bar to the side
	 * calcVSBLayout now gives, updating its orientation, or removes it when the side is null.
	 * Nothing happens when the side is unchanged.
	 */
	void tabLayoutPolicyMaybeChange()
	{
		String sNewLayout = calcVSBLayout();

		if (!V2CMiscUtil.isEqual(sNewLayout, sVSBLayout)) {
			JScrollBar sb = vVScrollBar;
			if (sVSBLayout != null)
				remove(sb);

			int nTabPlacement = getTabGeometry().nTabPosition;

			sb.setOrientation(nTabPlacement == 1 || nTabPlacement == 3 ?
								JScrollBar.VERTICAL : JScrollBar.HORIZONTAL);

			sVSBLayout = sNewLayout;
			if (sNewLayout != null) {
				add(sb, sNewLayout);
				updateVSBParams();
			}

			revalidate();
		}
	}

	/**
	 * A scroll bar is used only when both bUseScrollBar and the scroll tab layout are on; its side
	 * matches the tab position.
	 */
	private String calcVSBLayout()
	{
		V2CTabGeometry vtg = getTabGeometry();

		if (!vtg.bUseScrollBar || !vtg.bScrollTabLayout)
			return null;

		// nTabPosition: 0 = top, 1 = left, 2 = bottom, 3 = right
		switch (vtg.nTabPosition) {
		case 1:
			return "West";

		case 2:
			return "South";

		case 3:
			return "East";

		default:
			return "North";
		}
	}

	/**
	 * Switches this panel to tabbed mode by adding the tab strip wrapper in the center and, when
	 * wanted, the scroll bar; removeTabbedPanePanel undoes both.
	 */
	void addTabbedPanePanel()
	{
		add(jcTabbedPanePanel, BorderLayout.CENTER);

		String s = calcVSBLayout();
		if (s != null) {
			sVSBLayout = s;
			add(vVScrollBar, s);
		}
	}

	void removeTabbedPanePanel()
	{
		remove(jcTabbedPanePanel);

		if (sVSBLayout != null) {
			sVSBLayout = null;
			remove(vVScrollBar);
		}
	}

	int addPanel(V2CPanel vp)
	{
		return addPanel(vp, -1, -1);
	}

	/**
	 * Adds vp and returns its index. With single-tab display off and no tabs yet, the panel
	 * becomes the lone child without a tab strip; when a second panel arrives, the lone child is
	 * first moved into tab 0. When nIndex is negative, nMode chooses the position: 0 appends, 3
	 * inserts first, 1 inserts after the selected tab, and other values insert at the selected
	 * tab's position. No selection gives 0, and before the UI is initialised tabs are always
	 * appended.
	 */
	int addPanel(V2CPanel vp, int nMode, int nIndex)
	{
		V2CTabGeometry vtg = getTabGeometry();
		V2CCustomTabbedPane dtp = jTabbedPane;
		Component c = (Component) vp;
		String s = getPanelTitle(vp);
		Icon ic = vtg.bShowIcon ? vp.getIcon() : null;
		Color cbg = getTabColor(vp, vParentPane.iTabBGColor);
		Color cfg = getTabFGColor(vp, vParentPane.iTabFGColor);
		// The icon is wrapped so the lock and updating overlays are drawn over it; it is null when
		// icons are hidden.
		LockIconSet lis = ic != null ? new LockIconSet(vp, ic) : null;

		// The wrapper, not the panel, becomes the tab component.
		if (vp.needsScrollPane())
			c = createScrollPane(vp);

		// Tab mode is kept or entered when single tabs are shown, a lone child already exists or
		// more than one tab is present.
		if (vtg.bShowSingleTab || bSingleChildSet || dtp.getTabCount() > 1) {
			if (bSingleChildSet) {
				bSingleChildSet = false;

				remove(cmpSingleChild);
				if (cmpSingleChild instanceof V2CWebBrowserPanel)
					((V2CWebBrowserPanel) cmpSingleChild).hideBrowser();
				dtp.addTab(stSingleChild, icSingleChild, cmpSingleChild);

				setFBColorAt(0, vp, cSingleChildFG, cSingleChildBG);

				cmpSingleChild = null;

				addTabbedPanePanel();
			}

			if (!V2CMain.isUIInitialized())
				nIndex = dtp.getTabCount();
			else if (nIndex < 0) {
				if (nMode < 0)
					nMode = vParentPane.nAddTabPosition;

				if (nMode == 0)
					nIndex = dtp.getTabCount();
				else if (nMode == 3)
					nIndex = 0;
				else {
					// Example: with nMode 1 and tab 2 selected out of 4, the new tab goes to index
					// 3; with nMode 2 it goes to index 2.
					nIndex = dtp.getSelectedIndex();
					if (nIndex >= 0) {
						if (nMode == 1)
							nIndex++;
					} else
						nIndex = 0;
				}
			}
			dtp.insertTab(s, lis, c, null, nIndex);

			setFBColorAt(nIndex, vp, cfg, cbg);

			// The tab strip may not be in this panel yet, for example for the first tab when
			// single tabs are shown.
			if (jcTabbedPanePanel.getParent() == null) {
				addTabbedPanePanel();
				revalidate();
				jTabbedPane.repaint();
			}
		} else {
			// Lone-child mode keeps the title, icon and colours so the panel can become a tab
			// later.
			nIndex = 0;

			cmpSingleChild = c;
			icSingleChild = lis;
			stSingleChild = s;
			cSingleChildBG = cbg; 
			cSingleChildFG = cfg;

			add(c, BorderLayout.CENTER);
			bSingleChildSet = true;

			c.repaint();
			revalidate();
		}

		// Each add refreshes the selection history, the scroll bar and the trims.
		updateHistoryAndProgress();

		checkEdges(true);

		return nIndex;
	}

	/**
	 * Returns false when vp is not in this pane.
	 */
	boolean removePanel(V2CPanel vp)
	{
		int iTabIndex = indexOfPanel(vp);
		return iTabIndex >= 0 ? removePanel(iTabIndex, vp) : false;
	}

	boolean removePanel(int iTabIndex)
	{
		V2CPanel vp = getPanelAt(iTabIndex);
		return vp != null ? removePanel(iTabIndex, vp) : false;
	}

	/**
	 * Removes a panel and returns whether it did; a null or locked panel is not removed.
	 * Afterwards the pane may collapse: with single tabs hidden and one tab left, that tab becomes
	 * the lone child; with single tabs shown and no tab left, the tab strip is removed.
	 */
	boolean removePanel(int iPassiveTabIndex, V2CPanel vpToDelete)
	{
		if (vpToDelete == null || vpToDelete.isLocked())
			return false;

		V2CTabGeometry vtg = getTabGeometry();

		// Captured before the removal changes the selection; used when the close policy is zero.
		V2CPanel vpSelected = getLastSelectedPanel();

		// Resolves the component actually held by the tab strip and saves the scroll position of a
		// wrapped panel.
		Component c = unregisterScrollPane(vpToDelete);

		V2CCustomTabbedPane dtp = jTabbedPane;

		if (!bSingleChildSet) {
			try {
				dtp.remove(c);
			} catch (Exception e) {
				e.printStackTrace();
				c.setVisible(false);
			}

			vpToDelete.detouch();
		} else if (c == cmpSingleChild) {
			bSingleChildSet = false;

			cmpSingleChild = null;
			icSingleChild = null;

			remove(c);

			vpToDelete.detouch();

			revalidate();
			repaint(c.getBounds());
		}

		int tc = dtp.getTabCount();
		// Collapse to lone-child mode: the remaining tab's component, icon, title and colours move
		// out of the tabbed pane into this panel.
		if (!vtg.bShowSingleTab && tc == 1) {
			Component ctmp = dtp.getComponentAt(0);

			cmpSingleChild = ctmp;
			icSingleChild = dtp.getIconAt(0);
			stSingleChild = dtp.getRealTitleAt(0);
			cSingleChildBG = dtp.getBackgroundAt(0);
			cSingleChildFG = dtp.getForegroundAt(0);

			bSingleChildSet = true;

			try {
				dtp.remove(0);
			} catch (Exception e) {
				e.printStackTrace();
				c.setVisible(false);
			}

			if (ctmp instanceof V2CWebBrowserPanel)
				((V2CWebBrowserPanel) ctmp).hideBrowser();

			removeTabbedPanePanel();

			add(ctmp, BorderLayout.CENTER);

			revalidate();
		} else if (vtg.bShowSingleTab && tc == 0) {
			removeTabbedPanePanel();
			revalidate();
			repaint();
		}

		if (tc > 1) {
			// タブを閉じた直後、選択されるタブを事前に決める。
			// 後で、ChangeListenerでも選択された画面によって処理が
			// 起動されるので、必ずいまここで選択するのではない。
			int nSel = -1;
			// A policy above zero selects the tab that took the closed one's place, or the new
			// last tab; below zero the left neighbour; zero the previously selected panel. tc is
			// the count after removal: closing index 4 of 5 leaves tc 4, which is not above 4, so
			// a positive policy selects index 3.
			int nAfterSel = vParentPane.nTabCloseSelection;

			if (nAfterSel > 0) {
				if (tc > iPassiveTabIndex) // 閉じたタブより右のタブがある
					nSel = iPassiveTabIndex;
				else // 最後か、唯一のタブを閉じた
					nSel = iPassiveTabIndex - 1;
			} else if (nAfterSel < 0) {
				if (iPassiveTabIndex > 0)
					nSel = iPassiveTabIndex - 1;
				else
					nSel = 0;
			} else if (vpSelected != null)
				nSel = indexOfPanel(vpSelected);

			if (nSel >= 0)
				dtp.setSelectedIndex(nSel);
		}

		updateHistoryAndProgress();

		checkEdges(true);

		return true;
	}

	/**
	 * Replaces the panel at nIndex with vp and returns the index used. When the current panel is
	 * locked, vp is added as a new tab instead and that tab's index is returned. In lone-child
	 * mode only index 0 can be replaced; any other index is returned without changes.
	 */
	public int setPanelAt(int nIndex, V2CPanel vp)
	{
		V2CTabGeometry vtg = getTabGeometry();
		JComponent c = (JComponent) vp;
		String s = getPanelTitle(vp);
		Icon ic = vtg.bShowIcon ? vp.getIcon() : null;
		Color cbg = getTabColor(vp, vParentPane.iTabBGColor);
		Color cfg = getTabFGColor(vp, vParentPane.iTabFGColor);
		LockIconSet lis = ic != null ? new LockIconSet(vp, ic) : null;
		V2CPanel vpCurrent = getPanelAt(nIndex);

		if (vpCurrent != null && vpCurrent.isLocked())
			return addPanel(vp);

		if (vp.needsScrollPane())
			c = createScrollPane(vp);

		if (!bSingleChildSet) {
			V2CCustomTabbedPane dtp = jTabbedPane;

			// The old panel's wrapper leaves the map and its scroll position is saved before the
			// tab content is replaced.
			unregisterScrollPane(vpCurrent);

			dtp.setComponentAt(nIndex, c);
			dtp.setTitleAt(nIndex, s);
			dtp.setIconAt(nIndex, lis);
			dtp.setBackgroundAt(nIndex, cbg);
			dtp.setForegroundAt(nIndex, cfg);

			if (vpCurrent != null)
				vpCurrent.detouch();

			c.repaint();
		} else {
			if (nIndex != 0)
				return nIndex;

			// The lone child is removed first, then vp takes its place directly.
			removePanel(vpCurrent);

			bSingleChildSet = true;

			cmpSingleChild = c;
			icSingleChild = lis;
			stSingleChild = s;
			cSingleChildBG = cbg;
			cSingleChildFG = cfg;

			add(c, BorderLayout.CENTER);
			revalidate();
		}

		updateHistoryAndProgress();

		checkEdges(true);

		return nIndex;
	}

	/**
	 * Returns the component that stands for vpCurrent in the tab strip: its scroll pane when one
	 * is registered, else the panel itself. For a wrapped panel the mapping is dropped, and the
	 * viewport's position is written in place into the Point object returned by getViewPosition.
	 */
	private Component unregisterScrollPane(V2CPanel vpCurrent)
	{
		Component cRemove = (Component) hmScrollPanes.get(vpCurrent);

		if (cRemove != null) {
			hmScrollPanes.remove(vpCurrent);

			Point p = vpCurrent.getViewPosition();
			if (p != null) {
				JViewport jvp = ((JScrollPane) cRemove).getViewport();
				Point pVP = jvp.getViewPosition();
				p.x = pVP.x;
				p.y = pVP.y;
			}
		} else
			cRemove = (Component) vpCurrent;

		return cRemove;
	}

	/**
	 * In lone-child mode (one panel at index 0 with single tabs hidden) the panel is removed at
	 * once, because TabCloser checks the tabbed pane's own count, which is zero in that mode.
	 * Otherwise the close is deferred until after the current event.
	 */
	void removeSelectedTab()
	{
		int iSelected = getSelectedIndex();
		if (iSelected < 0)
			return;

		if (getTabGeometry().bShowSingleTab || iSelected != 0 || getPanelCount() != 1)
			SwingUtilities.invokeLater(new TabCloser(iSelected, -1));
		else
			removePanel(0);
	}

	/**
	 * Counts unlocked tabs in [nFrom, nTo), skipping nIgnore, and asks for confirmation only when
	 * warnings are on and at least two would close. Example: range 0 to 5 with tab 2 ignored and
	 * tab 4 locked counts 3.
	 */
	boolean checkClosingTab(int nFrom, int nTo, int nIgnore)
	{
		if (!vParentPane.bWarnBeforeClosingTabs)
			return true;

		int cnt = 0;

		for (int i = nFrom; i < nTo; i++) {
			if (i == nIgnore || getPanelAt(i).isLocked())
				continue;
			cnt++;
		}

		if (cnt >= 2)
			return V2CSwingUtil.showOKCancelWarningDialog("" +
			                                              cnt +
			                                              " 個のタブを閉じようとしています。");

		return true;
	}

	/**
	 * Removes tabs from the last index down so the lower indexes stay valid. Locked panels stay
	 * unless bForcibly is set, which unlocks each one first and skips the confirmation. If the
	 * previously selected panel survives because it is locked, it is selected again.
	 */
	void removeAllTabs(boolean bForcibly)
	{
		int cnt = getPanelCount();
		if (cnt == 0)
			return;

		if (!bForcibly && !checkClosingTab(0, cnt, -1))
			return;

		V2CPanel vpSelected = bForcibly ? null : getSelectedPanel();

		bClosingMultipleTabs = true;

		try {
			setSelectedIndex(0);
			for (int i = cnt - 1; i >= 0; i--) {
				if (bForcibly) {
					V2CPanel vp = getPanelAt(i);
					if (vp != null)
						vp.setLocked(false);
				}
				removePanel(i);
			}

			if (vpSelected != null && vpSelected.isLocked())
				setSelectedPanel(vpSelected);
		} finally {
			bClosingMultipleTabs = false;
		}

		repaint();
	}

	final void removeLeftTabs()
	{
		removeLeftTabs(true);
	}

	/**
	 * Closes every tab left of the selection, nearest first going down, then reselects the kept
	 * panel because the removals may move the selection.
	 */
	void removeLeftTabs(boolean bCheck)
	{
		int iSelected = getSelectedIndex();
		if (iSelected < 0)
			return;

		if (bCheck && !checkClosingTab(0, iSelected, -1))
			return;

		V2CPanel vpSelected = getPanelAt(iSelected);

		bClosingMultipleTabs = true;
		try {
			for (int i = iSelected - 1; i >= 0; i--)
				removePanel(i);
			setSelectedPanel(vpSelected);
		} finally {
			bClosingMultipleTabs = false;
		}
	}

	final void removeRightTabs()
	{
		removeRightTabs(true);
	}

	/**
	 * Closes every tab right of the selection from the end down, then reselects the kept panel.
	 */
	void removeRightTabs(boolean bCheck)
	{
		int iSelected = getSelectedIndex();
		if (iSelected < 0)
			return;

		int tc = getPanelCount();

		if (bCheck && !checkClosingTab(iSelected + 1, tc, -1))
			return;

		V2CPanel vpSelected = getPanelAt(iSelected);

		bClosingMultipleTabs = true;
		try {
			for (int i = tc - 1; i > iSelected; i--)
				removePanel(i);
			setSelectedPanel(vpSelected);
		} finally {
			bClosingMultipleTabs = false;
		}
	}

	/**
	 * The confirmation covers all tabs except the selected one. Right tabs are removed before left
	 * ones, and each step reselects the kept panel.
	 */
	void removeOtherTabs()
	{
		if (!checkClosingTab(0, getPanelCount(), getSelectedIndex()))
			return;

		V2CPanel vpSelected = getSelectedPanel();

		removeRightTabs(false);
		removeLeftTabs(false);

		setSelectedPanel(vpSelected);
	}

	/**
	 * Moves across panes are handled by the parent; within a pane the selected tab moves one step.
	 */
	void movePanel(boolean bForward, boolean bCrossPane, boolean bMaintainSelected)
	{
		if (bCrossPane)
			vParentPane.movePanel(bForward, this, bMaintainSelected);
		else
			movePanel(bForward);
	}

	/**
	 * The step wraps around: with 4 tabs, moving the last forward gives (3 + 1 + 4) % 4 = 0, and
	 * moving the first back gives (0 - 1 + 4) % 4 = 3.
	 */
	void movePanel(boolean bForward)
	{
		int cnt = getPanelCount();
		if (cnt <= 1)
			return;

		int iSelected = getSelectedIndex();
		int iNewTabPosition = (iSelected + (bForward ? 1 : -1) + cnt) % cnt;

		movePanel(iSelected, iNewTabPosition);

		Object o = getPanelAt(iNewTabPosition);
		if (o instanceof JComponent)
			V2CSwingUtil.armRequestFocus((JComponent) o);
	}

	/**
	 * Moves a tab by removing it and inserting it at the new index, carrying over title, icon and
	 * colours, then selects it. Returns false for out-of-range or equal indexes. The title is
	 * taken from the panel rather than from the tab.
	 */
	boolean movePanel(int iSelected, int iNewTabPosition)
	{
		V2CCustomTabbedPane dtp = jTabbedPane;
		int tc = dtp.getTabCount();

		if (iSelected < 0 || iNewTabPosition < 0 ||
			iSelected == iNewTabPosition ||
			iSelected >= tc || iNewTabPosition >= tc)
			return false;

		Component c = dtp.getComponentAt(iSelected);
		String s = getTitleAt(iSelected);
		Icon ic = dtp.getIconAt(iSelected);
		Color cbg = dtp.getBackgroundAt(iSelected);
		Color cfg = dtp.getForegroundAt(iSelected);

		dtp.removeTabAt(iSelected);

		dtp.insertTab(s, ic, c, null, iNewTabPosition);
		dtp.setBackgroundAt(iNewTabPosition, cbg);
		dtp.setForegroundAt(iNewTabPosition, cfg);

		dtp.setSelectedIndex(iNewTabPosition);

		return true;
	}

	/**
	 * Returns null for an index out of range, for any index but 0 in lone-child mode, and for
	 * components that are not V2CPanel; wrapped panels are unwrapped.
	 */
	public V2CPanel getPanelAt(int nIndex)
	{
		Object o = null;

		if (!bSingleChildSet) {
			if (nIndex >= 0 && nIndex < jTabbedPane.getTabCount())
				o = jTabbedPane.getComponentAt(nIndex);
		} else if (nIndex == 0)
			o = cmpSingleChild;

		if (o == null)
			return null;

		if (hmScrollPanes.containsValue(o))
			o = ((JScrollPane) o).getViewport().getView();

		return o instanceof V2CPanel ? (V2CPanel) o : null;
	}

	public String getTitleAt(int nIndex)
	{
		String s = null;
		V2CPanel vp = getPanelAt(nIndex);
		if (vp != null)
			s = vp.getTitleString();
		return s != null ? s : "unknown";
	}

	/**
	 * Only the sign of nAmount counts: the selection moves one tab, wrapping at both ends, and the
	 * new index is returned. -1 means nothing changed (zero amount, fewer than two panels or no
	 * selection). Example: 3 tabs, tab 0 selected, amount -5 gives (0 - 1 + 3) % 3 = 2.
	 */
	int rotatePanel(int nAmount)
	{
		if (nAmount == 0)
			return -1;

		int cnt = getPanelCount();
		if (cnt < 2)
			return -1;

		int nNewSelIndex = getSelectedIndex();
		if (nNewSelIndex < 0)
			return -1;

		nNewSelIndex += nAmount > 0 ? 1 : -1;
		nNewSelIndex = (nNewSelIndex + cnt) % cnt;
		final int nSel = nNewSelIndex;

		setSelectedIndex(nNewSelIndex);

		// on older Mac OS X, move the focus to the newly selected panel later
		if (V2CApp.isMacintosh() && !V2CApp.isMacintosh(5))
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					V2CPanel vp = getPanelAt(nSel);
					if (vp instanceof JComponent)
						((JComponent) vp).requestFocusInWindow();
				}
			});

		return nSel;
	}

	/**
	 * Adds vp first when it is not in this pane, then selects it.
	 */
	void showPanel(V2CPanel vp)
	{
		int nIndex = indexOfPanel(vp);
		if (nIndex < 0)
			nIndex = addPanel(vp);
		setSelectedIndex(nIndex);
	}

	public int getPanelCount()
	{
		if (!bSingleChildSet)
			return jTabbedPane.getTabCount();
		else
			return 1;
	}

	/**
	 * Lone-child mode always reports 0.
	 */
	public int getSelectedIndex()
	{
		if (!bSingleChildSet)
			return jTabbedPane.getSelectedIndex();
		else
			return 0;
	}

	/**
	 * Applies and clears the pending index; 0 counts as nothing pending.
	 */
	void selectInitialTab()
	{
		if (iInitialTabIndex > 0) {
			setSelectedIndex(iInitialTabIndex);
			iInitialTabIndex = 0;
		}
	}

	/**
	 * In the scroll tab layout the first tab is selected now and nIndex is kept for
	 * selectInitialTab to apply later; other layouts select it at once.
	 */
	void setInitialSelectedIndex(int nIndex)
	{
		V2CTabGeometry vtg = getTabGeometry();

		if (vtg.bScrollTabLayout) {
			iInitialTabIndex = nIndex;
			setSelectedIndex(0);
		} else
			setSelectedIndex(nIndex);
	}

	/**
	 * Returns nIndex when it is in range, else -1. In lone-child mode index 0 is accepted without
	 * any change, since the lone child is already shown.
	 */
	int setSelectedIndex(int nIndex)
	{
		if (nIndex >= 0 && nIndex < getPanelCount()) {
			if (!bSingleChildSet)
				jTabbedPane.setSelectedIndex(nIndex);
			return nIndex;
		} else
			return -1;
	}

	/**
	 * Does nothing in lone-child mode or when vp is not a tab here; a wrapped panel is selected
	 * through its scroll pane.
	 */
	void setSelectedPanel(V2CPanel vp)
	{
		if (bSingleChildSet)
			return;

		Component c = (Component) vp;

		if (hmScrollPanes.containsKey(vp))
			c = (Component) hmScrollPanes.get(c);

		if (jTabbedPane.indexOfComponent(c) >= 0)
			jTabbedPane.setSelectedComponent(c);
	}

	/**
	 * Absolute mode jumps to the last tab when bHead is set, else to the first; relative mode
	 * moves one tab forward when bHead is set, else one back.
	 */
	int selectTab(boolean bAbsolute, boolean bHead)
	{
		if (bAbsolute)
			return setSelectedIndex(bHead ? getPanelCount() - 1 : 0);
		else
			return rotatePanel(bHead ? 1 : -1);
	}

	/**
	 * Returns the panel's own icon unwrapped from its LockIconSet; null when icons are hidden or
	 * the tab holds no wrapped icon.
	 */
	public Icon getIconAt(int nIndex)
	{
		if (!getTabGeometry().bShowIcon)
			return null;

		Icon ic = null;

		if (!bSingleChildSet)
			ic = jTabbedPane.getIconAt(nIndex);
		else if (nIndex == 0)
			ic = icSingleChild;

		return ic instanceof LockIconSet ? ((LockIconSet) ic).icOriginal : null;
	}

	void setIconAt(int nIndex, Icon ic)
	{
		if (!getTabGeometry().bShowIcon)
			return;

		V2CPanel vp = getPanelAt(nIndex);
		if (vp != null)
			setIcon(vp, nIndex, ic);
	}

	/**
	 * Skips the update when the original icon is already ic.
	 */
	void setIcon(V2CPanel vp, Icon ic)
	{
		if (!getTabGeometry().bShowIcon)
			return;

		int nIndex = indexOfPanel(vp);

		if (nIndex >= 0 && getIconAt(nIndex) != ic)
			setIcon(vp, nIndex, ic);
	}

	/**
	 * Wraps ic so the overlays keep drawing; in lone-child mode the icon is only stored for when
	 * the panel becomes a tab.
	 */
	void setIcon(V2CPanel vp, int nIndex, Icon ic)
	{
		if (!getTabGeometry().bShowIcon)
			return;

		LockIconSet lis = ic != null ? new LockIconSet(vp, ic) : null;
		if (!bSingleChildSet)
			jTabbedPane.setIconAt(nIndex, lis);
		else if (nIndex == 0)
			icSingleChild = lis;
	}

	void iconUpdated(V2CPanel vp)
	{
		if (!getTabGeometry().bShowIcon)
			return;

		int nIndex = indexOfPanel(vp);
		if (nIndex >= 0)
			setIcon(vp, nIndex, vp.getIcon());
	}

	/**
	 * Without tab icons there is no LockIconSet to show the lock. The lock image is therefore
	 * drawn on each locked tab, 2 pixels in from its left edge and aligned to its bottom edge.
	 */
	void paintAttributes(Graphics g)
	{
		if (getTabGeometry().bShowIcon)
			return;

		JTabbedPane jtp = jTabbedPane;
		int cnt = getPanelCount();

		Image img = null;
		for (int i = 0; i < cnt; i++) {
			if (getPanelAt(i).isLocked()) {
				if (img == null)
					img = getLockOverlayImage();

				if (img != null) {
					Rectangle r = jtp.getBoundsAt(i);
					if (r != null)
						g.drawImage(
							img, r.x + 2, r.y + r.height - img.getHeight(null), null);
				}
			}
		}
	}

	/**
	 * In lone-child mode only the stored colours change, ready for when the panel becomes a tab
	 * again.
	 */
	void updateTabColor(V2CPanel vp)
	{
		if (bSingleChildSet) {
			V2CPanel vp2 = getPanelAt(0);
			if (vp2 != null && vp2 == vp) {
				cSingleChildBG = getTabColor(vp, vParentPane.iTabBGColor);
				cSingleChildFG = getTabFGColor(vp, vParentPane.iTabFGColor);
			}
			return;
		}

		int nIndex = indexOfPanel(vp);

		if (nIndex >= 0) {
			try {
				jTabbedPane.setBackgroundAt(
					nIndex, getTabColor(vp, vParentPane.iTabBGColor));
				jTabbedPane.setForegroundAt(
					nIndex, getTabFGColor(vp, vParentPane.iTabFGColor));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the tabs from the end and recomputes both colours from the parent's colour indexes.
	 */
	void updateAllTabColors()
	{
		if (bSingleChildSet) {
			V2CPanel vp2 = getPanelAt(0);
			if (vp2 != null) {
				cSingleChildBG = getTabColor(vp2, vParentPane.iTabBGColor);
				cSingleChildFG = getTabFGColor(vp2, vParentPane.iTabFGColor);
			}
			return;
		}

		V2CCustomTabbedPane dtp = jTabbedPane;

		for (int i = getPanelCount() - 1; i >= 0; i--) {
			V2CPanel vp = getPanelAt(i);
			dtp.setBackgroundAt(i, getTabColor(vp, vParentPane.iTabBGColor));
			dtp.setForegroundAt(i, getTabFGColor(vp, vParentPane.iTabFGColor));
		}
	}

	/**
	 * With icons off, tab icons are cleared; in lone-child mode the default icon is stored without
	 * wrapping.
	 */
	void updateAllTabIcons()
	{
		boolean bShowIcon = getTabGeometry().bShowIcon;

		if (bSingleChildSet) {
			V2CPanel vp = getPanelAt(0);
			if (vp != null)
				icSingleChild = vp.getDefaultIcon();
			return;
		}

		V2CCustomTabbedPane dtp = jTabbedPane;

		for (int i = getPanelCount() - 1; i >= 0; i--) {
			V2CPanel vp = getPanelAt(i);

			if (bShowIcon)
				setIcon(vp, i, vp.getDefaultIcon());
			else
				dtp.setIconAt(i, null);
		}
	}

	/**
	 * Repaints only the tab's own bounds, and nothing when no tab strip is visible: zero panels
	 * with single tabs shown, or at most one otherwise.
	 */
	void repaintTab(V2CPanel vp)
	{
		boolean bShowSingleTab = getTabGeometry().bShowSingleTab;

		if (!isShowing() || getPanelCount() <= (bShowSingleTab ? 0 : 1))
			return;

		int nIndex = indexOfPanel(vp);
		if (nIndex >= 0) {
			Rectangle rcItem = jTabbedPane.getBoundsAt(nIndex);
			if (rcItem != null)
				jTabbedPane.repaint(rcItem);
		}
	}

	/**
	 * Off the event dispatch thread the title update is queued onto it; in lone-child mode the
	 * title is only stored.
	 */
	public void titleChanged(V2CPanel vp)
	{
		int nIndex = indexOfPanel(vp);
		if (nIndex < 0)
			return;

		final int row = nIndex;
		final String title = getPanelTitle(vp);

		if (!bSingleChildSet) {
			if (SwingUtilities.isEventDispatchThread())
				jTabbedPane.setTitleAt(row, title);
			else
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						jTabbedPane.setTitleAt(row, title);
					}
				});
		} else if (row == 0)
			stSingleChild = title;
	}

	/**
	 * Does nothing here; mouseIsReleased calls it when a release counts as a click on a tab.
	 */
	void clickedOnTab(boolean bConfirmedForDouble, int nClickCount)
	{
	}

	/**
	 * Called for each click on the tab strip; returns false in this class.
	 */
	boolean paneClicked(MouseEvent ev)
	{
		return false;
	}

	/**
	 * Returns the tab under p for a simple click whose press point still lies on the pressed tab,
	 * else -1.
	 */
	int getTabDragTarget(Point p)
	{
		if (!bSimpleClick)
			return -1;

		if (nAtPointer < 0)
			return -1;

		if (pPressed == null)
			return -1;

		if (jTabbedPane.indexAtLocation(pPressed.x, pPressed.y) !=
			nAtPointer)
			return -1;

		return jTabbedPane.indexAtLocation(p.x, p.y);
	}

	/**
	 * Decides whether a release ends a click on a tab rather than a drag to another tab. A click
	 * needs either no drag target or the pressed tab as the target. If the press point still maps
	 * to the pressed tab, the release must fall on that same tab. If the tabs have shifted since,
	 * a box 20 pixels wide and 10 high on each side of the press point is used instead: a press at
	 * (100, 5) and a release at (115, 8) count as a click.
	 */
	void mouseIsReleased(Point p, boolean bConfirmedForDouble, int nClickCount)
	{
		if (p == null)
			p = V2CSwingUtil.getMouseLocation(jTabbedPane);

		int nTarget = getTabDragTarget(p);

		int iPressedDownIndex = nAtPointer;

		if (nTarget < 0 || nTarget == iPressedDownIndex) {
			Point pTemp = pPressed;
			if (iPressedDownIndex >= 0 && pTemp != null) {
				int x = p.x;
				int y = p.y;
				boolean bNotDragged;

				int iCurrIndex = jTabbedPane.indexAtLocation(x, y);
				if (jTabbedPane.indexAtLocation(pTemp.x, pTemp.y) ==
					iPressedDownIndex)
					bNotDragged = iCurrIndex == iPressedDownIndex;
				else
					bNotDragged =
						x >= pTemp.x - 20 && x <= pTemp.x + 20 &&
						y >= pTemp.y - 10 && y <= pTemp.y + 10;

				if (bNotDragged)
					clickedOnTab(bConfirmedForDouble, nClickCount);
			}
		}

		// Reset on every release, including drags.
		bMousePressed = false;
	}

	/**
	 * True when a tab was pressed and the press point still lies on that tab; the drop handler
	 * uses it to tell a tab drag from other drags.
	 */
	boolean checkPressedCond()
	{
		if (nAtPointer < 0)
			return false;

		Point p = pPressed;

		if (p == null)
			return false;

		return jTabbedPane.indexAtLocation(p.x, p.y) == nAtPointer;
	}

	// accessors

	void setScrollTabLayout(boolean v)
	{
	}

	/**
	 * Changes only panels that can lock and differ from v, going from the end; repaints only when
	 * something changed and a tab strip is visible.
	 */
	void setAllTabLock(boolean v)
	{
		int cnt = getPanelCount();
		boolean bSetForAny = false;

		for (int i = cnt - 1; i >= 0; i--) {
			V2CPanel vp = getPanelAt(i);
			if (vp == null || !vp.canLock() || vp.isLocked() == v)
				continue;

			bSetForAny = true;
			vp.setLocked(v);
		}

		if (bSetForAny && cnt > (getTabGeometry().bShowSingleTab ? 0 : 1))
			repaint();
	}

	/**
	 * In tab mode only that tab's area is repainted so its overlay updates.
	 */
	private void setTabLock(V2CPanel vp, int nIndex, boolean v)
	{
		if (vp != null && vp.canLock()) {
			vp.setLocked(v);

			if (!bSingleChildSet) {
				Rectangle rcItem = jTabbedPane.getBoundsAt(nIndex);
				if (rcItem != null)
					jTabbedPane.repaint(rcItem);
			}
		}
	}

	void toggleTabLock()
	{
		int nIndex = getSelectedIndex();
		if (nIndex < 0)
			return;

		V2CPanel vp = getPanelAt(nIndex);
		if (vp != null)
			setTabLock(vp, nIndex, !vp.isLocked());
	}

	/**
	 * Targets the tab under the pointer at the last press, or the tab selected before it when the
	 * press missed every tab.
	 */
	void setTabLock(boolean v)
	{
		int nIndex = nAtPointer;
		if (nIndex < 0)
			nIndex = nSelected;

		if (nIndex >= 0)
			setTabLock(getPanelAt(nIndex), nIndex, v);
	}

	void setTabLock(V2CPanel vp, boolean v)
	{
		int nIndex = indexOfPanel(vp);
		if (nIndex >= 0)
			setTabLock(vp, nIndex, v);
	}

	// actions

	void closeChildPopups()
	{
		// Acts only while shown, forwarding to the selected panel.
		if (!isShowing())
			return;

		V2CPanel vp = getSelectedPanel();
		if (vp != null)
			vp.closeChildPopups();
	}

	// classes

	private class TabCloser implements Runnable {
		/**
		 * Index of the tab to remove when the task runs.
		 */
		int				nToDelete;

		TabCloser(int nPassiveTabIndex, int nBack)
		{
			nToDelete = nPassiveTabIndex;
		}

		/**
		 * Re-checks at run time, since the tabs may have changed after the task was queued. Does
		 * nothing when fewer tabs exist than the close minimum (1 with single tabs shown, 2
		 * otherwise) or when the index is out of range.
		 */
		public void run()
		{
			int tc = jTabbedPane.getTabCount();
			if (tc < (getTabGeometry().bShowSingleTab ? 1 : 2))
				return;

			if (nToDelete < 0 || nToDelete >= tc)
				return;

			removePanel(nToDelete);
		}
	}

	/**
	 * Added after the pane's original mouse listeners, so it sees each press after the selection
	 * has switched to the pressed tab.
	 */
	private class TabListener extends MouseInputAdapter
							  	implements MouseWheelListener {
		public void mouseClicked(MouseEvent ev)
		{
			paneClicked(ev);
		}

		/**
		 * A middle-button close runs on press, except on Mac, where it runs on release; a popup
		 * trigger shows the menu and skips the close.
		 */
		public void mousePressed(MouseEvent ev)
		{
			if (!V2CPopupListener.isDefined(ev))
			  return;

			bSimpleClick = V2CSwingUtil.isSimpleClick(ev);

			if (ev.isPopupTrigger()) {
				showPopup(ev);
				return;
			}

			if (!V2CApp.isMacintosh())
				tryTabClose(ev);
		}

		public void mouseReleased(MouseEvent ev)
		{
			if (!V2CPopupListener.isDefined(ev))
			  return;

			if (ev.isPopupTrigger()) {
				showPopup(ev);
				return;
			}

			if (V2CApp.isMacintosh())
				tryTabClose(ev);

			mouseIsReleased(ev.getPoint(), V2CSwingUtil.isSimpleClick(ev),
				            ev.getClickCount());
		}

		/**
		 * The selection from before the press is restored first, because the pane's UI listener
		 * has already switched to the pressed tab; the pressed tab is then closed after the
		 * current event.
		 */
		void tryTabClose(MouseEvent ev)
		{
			if (ev.getButton() != MouseEvent.BUTTON2)
				return;

			int tc = jTabbedPane.getTabCount();
			if (tc < (getTabGeometry().bShowSingleTab ? 1 : 2))
				return;

			if (nAtPointer < 0 || nAtPointer >= tc)
				return;

			if (nSelected >= 0 && nSelected < tc)
				jTabbedPane.setSelectedIndex(nSelected);

			SwingUtilities.invokeLater(new TabCloser(nAtPointer, nSelected));
		}

		/**
		 * Rotates tabs only when the option is on, no modifier keys are held and the pointer is on
		 * the tab side of the selected component: left of it for left tabs, right for right, below
		 * for bottom, above for top. Each event moves one tab, in the direction given by the
		 * scroll's sign.
		 */
		public void mouseWheelMoved(MouseWheelEvent ev)
		{
			if (!vParentPane.bWheelRotateTab || ev.getModifiers() != 0)
				return;

			Component c = jTabbedPane.getSelectedComponent();
			if (c != null) {
				Rectangle r = c.getBounds();
				int n = jTabbedPane.getTabPlacement();

				if (n == JTabbedPane.LEFT) {
					if (ev.getX() > r.x)
						return;
				} else if (n == JTabbedPane.RIGHT) {
					if (ev.getX() < r.x + r.width)
						return;
				} else if (n == JTabbedPane.BOTTOM) {
					if (ev.getY() < r.y + r.height)
						return;
				} else {
					if (ev.getY() > r.y)
						return;
				}
			}

			switch (ev.getScrollType()) {
			case MouseWheelEvent.WHEEL_UNIT_SCROLL:
				rotatePanel(ev.getUnitsToScroll());
				break;

			case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
				rotatePanel(ev.getWheelRotation());
			}
		}

		/**
		 * Sets the menu's action states for the tab under the pointer, or else the tab selected
		 * before the press, and shows the parent's popup for that panel.
		 */
		void showPopup(MouseEvent ev)
		{
			ev.consume();

			boolean bPreTabListener = V2CSingleTabbedPane.this.bPreTabListener;
			V2CSingleTabbedPane.this.bPreTabListener = false;

			// A restore setting that is not boolean shows as checked and disabled.
			int n = vParentPane.getRestoreOpenTabs();
			boolean bRestoreOpenTabsBool = V2CMiscUtil.isBool(n);
			V2CAction.setSelected("ToggleRestoreOpenTabs",
			                      bRestoreOpenTabsBool ?
								    V2CMiscUtil.int2Bool(n) :
			                        true);
			V2CAction.setEnabled("ToggleRestoreOpenTabs", bRestoreOpenTabsBool);

			V2CAction.setSelected("ToggleUpdateSelectedTab",
			                      V2CThreadPanel.bUpdateSelectedTab);

			V2CPanel vp = null;
			boolean bCanLock = false;
			boolean bLocked = false;

			int nIndex = nAtPointer;
			if (nIndex < 0)
				nIndex = nSelected;

			if (nIndex >= 0) {
				vp = getPanelAt(nIndex);
				bCanLock = vp.canLock();
				bLocked = bCanLock ? vp.isLocked() : false;
			}

			String sPopupName = vParentPane.getPopupName(vp);
			JPopupMenu jpm = V2CMain.getPopupMenu(sPopupName);

			if (jpm == null)
				return;

			V2CAction.setEnabled("ToggleTabLockM", bCanLock);
			V2CAction.setSelected("ToggleTabLockM", bLocked);

			Point pTmp = SwingUtilities.convertPoint(
				jTabbedPane,
				ev.getPoint(),
				V2CSingleTabbedPane.this);
			V2CPopupListener.showPopup(
				jpm, ev, V2CSingleTabbedPane.this,
				(int) pTmp.getX(), (int) pTmp.getY());

			// When PreTabListener has not set the flag since the last popup and there are several
			// tabs, the tab under the pointer is selected after the menu is shown.
			if (!bPreTabListener && getPanelCount() > 1) {
				final int iap =
					jTabbedPane.indexAtLocation(ev.getX(), ev.getY());
				if (iap >= 0 && iap != jTabbedPane.getSelectedIndex())
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							jTabbedPane.setSelectedIndex(iap);
						}
					});
			}
		}
	}

	/**
	 * Runs before the pane's original listeners, so nSelected holds the selection from before the
	 * press and nAtPointer the pressed tab, or -1 when none. pPressed and the parent's
	 * pressed-pane reference are read later by release and drop handling.
	 */
	private class PreTabListener extends MouseAdapter {
		public void mousePressed(MouseEvent ev)
		{
			if (!V2CPopupListener.isDefined(ev))
			  return;

			bPreTabListener = true;

			bMousePressed = true;

			pPressed = ev.getPoint();

			vParentPane.vPressedSingleTabbedPane = V2CSingleTabbedPane.this;

			nSelected = jTabbedPane.getSelectedIndex();
			nAtPointer = jTabbedPane.indexAtLocation(ev.getX(), ev.getY());

			if (V2CSwingUtil.isSimpleClick(ev))
				requestFocusToPanelLater();
		}
	}

	/**
	 * Paints the panel's icon with overlays on top: an updating mark for list tables that are
	 * updating, and the lock mark for locked panels. Its size is that of the original icon. State
	 * is read at paint time, so a repaint reflects changes.
	 */
	private static class LockIconSet implements Icon {
		/**
		 * Loaded on first need; while it is null, each paint looks it up again.
		 */
		static Icon				icUpdatingOverlay;

		V2CPanel				vPanel;
		Icon					icOriginal;

		LockIconSet(V2CPanel vp, Icon icOriginal_)
		{
			vPanel = vp;
			icOriginal = icOriginal_;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			icOriginal.paintIcon(c, g, x, y);

			if (vPanel instanceof V2CListTable &&
				((V2CListTable) vPanel).isUpdating()) {
				if (icUpdatingOverlay == null)
					icUpdatingOverlay = V2CSwingUtil.getItemIcon("Overlay_U");
				if (icUpdatingOverlay != null)
					icUpdatingOverlay.paintIcon(c, g, x, y);
			}

			if (vPanel.isLocked()) {
				Icon ic = getLockOverlayIcon();
				if (ic != null)
					ic.paintIcon(c, g, x, y);
			}
		}

		public int getIconWidth()
		{
			return icOriginal.getIconWidth();
		}

		public int getIconHeight()
		{
			return icOriginal.getIconHeight();
		}
	}

	/*  TabbedPane
	 *  +------------------------------------------------------+
	 *  |   (topTrim)                                          |
	 *  |  +--------------------------------------------------+|
	 *  |  |                                                  ||
	 *  |  |                                                  ||
	 *  |  | (leftTrim)          ...panel...    (rightTrim)   ||
	 *  |  |                                                  ||
	 *  |  |                                                  ||
	 *  |  +--------------------------------------------------+|
	 *  |   (bottomTrim)                                       |
	 *  +------------------------------------------------------+
	 */
	private class TrimEdgeLayout implements LayoutManager2 {
		/**
		 * Positive trims push the tabbed pane's edges outside this panel, where they are clipped;
		 * negative trims inset it. checkEdges recomputes them.
		 */
		int nTopTrim;
		int nLeftTrim;
		int nBottomTrim;
		int nRightTrim;

		TrimEdgeLayout()
		{
		}

		TrimEdgeLayout(int t, int l, int b, int r)
		{
			nTopTrim = t;
			nLeftTrim = l;
			nBottomTrim = b;
			nRightTrim = r;
		}

		/**
		 * In hide-tab mode the trims are the distances from the tabbed pane's edges to the
		 * selected component, so the tab strip and content border fall outside the visible area.
		 * Example: a 400x300 pane with content at (2, 30) sized 396x266 gives top 30, left 2,
		 * bottom 4 and right 2. Otherwise, with trim edges on and non-flat tabs, negative trims
		 * inset the pane by the shared insets; in any other case all trims are 0.
		 */
		boolean checkEdges()
		{
			int nTop = 0;
			int nLeft = 0;
			int nBottom = 0;
			int nRight = 0;

			if (bExpand) {
				// calc edge size

				if (!bSingleChildSet && getPanelCount() > 0) {
					JTabbedPane jtp = jTabbedPane;
					Component c = jtp.getSelectedComponent();

					if (c != null) {
						Container p = c.getParent();
						if (p != null) {
							Dimension d = jtp.getSize();
							Rectangle r = c.getBounds();

							Point p2 = SwingUtilities.convertPoint(p,
							                                       r.x, r.y, jtp);
							nTop = p2.y;
							nLeft = p2.x;
							nBottom = d.height - nTop - r.height;
							nRight = d.width - nLeft - r.width;
						}
					}
				}
			} else if (V2CTabbedPane.bTrimEdge && !getTabGeometry().bFlatTab) {
				Insets in = V2CTabbedPane.insTrimEdge;

				nTop = -in.top;
				nLeft = -in.left;
				nBottom = -in.bottom;
				nRight = -in.right;
			}

			return setEdges(nTop, nLeft, nBottom, nRight);
		}

		/**
		 * Returns true when any trim changed; validateTree uses this to decide on another layout
		 * pass.
		 */
		boolean setEdges(int t, int l, int b, int r)
		{
			boolean bChanged = false;

			if (t != nTopTrim) {
				bChanged = true;
				nTopTrim = t;
			}
			if (l != nLeftTrim) {
				bChanged = true;
				nLeftTrim = l;
			}
			if (b != nBottomTrim) {
				bChanged = true;
				nBottomTrim = b;
			}
			if (r != nRightTrim) {
				bChanged = true;
				nRightTrim = r;
			}

			return bChanged;
		}

		public void addLayoutComponent(String name, Component comp)
		{
		}

		public void removeLayoutComponent(Component comp)
		{
		}

		/**
		 * Preferred and minimum sizes are the child's sizes reduced by the trims and floored at 0,
		 * so only the visible part is reported.
		 */
		public Dimension preferredLayoutSize(Container parent)
		{
			synchronized (parent.getTreeLock()) {
				Component c = parent.getComponent(0);

				int nWidth = 0;
				int nHeight = 0;

				if (c != null) {
					Dimension d = c.getPreferredSize();
					nWidth = d.width;
					nHeight = d.height;
				}

				return getTrimmedSize(nWidth, nHeight);
			}
		}

		public Dimension minimumLayoutSize(Container parent)
		{
			synchronized (parent.getTreeLock()) {
				Component c = parent.getComponent(0);

				int nWidth = 0;
				int nHeight = 0;

				if (c != null) {
					Dimension d = c.getMinimumSize();
					nWidth = d.width;
					nHeight = d.height;
				}

				return getTrimmedSize(nWidth, nHeight);
			}
		}

		/**
		 * Example: a 400x300 child with trims 30, 2, 4, 2 reports 396x266; negative trims enlarge
		 * the size.
		 */
		private Dimension getTrimmedSize(int nWidth, int nHeight)
		{
			nWidth -= nLeftTrim + nRightTrim;
			nHeight -= nTopTrim + nBottomTrim;

			if (nWidth < 0)
				nWidth = 0;

			if (nHeight < 0)
				nHeight = 0;

			return new Dimension(nWidth, nHeight);
		}

		/**
		 * The inverse of getTrimmedSize: the child is enlarged by the trims and offset by the top
		 * and left trims, so a 396x266 parent with trims 30, 2, 4, 2 places it at (-2, -30) sized
		 * 400x300.
		 */
		public void layoutContainer(Container parent)
		{
			synchronized (parent.getTreeLock()) {
				Component c = parent.getComponent(0);
				if (c != null) {
					int nWidth =
					    parent.getWidth() + nLeftTrim + nRightTrim;

					int nHeight =
					    parent.getHeight() + nTopTrim + nBottomTrim;

					c.setBounds(-nLeftTrim, -nTopTrim, nWidth, nHeight);
				}
			}
		}

		public void addLayoutComponent(Component comp, Object constraints)
		{
		}

		public Dimension maximumLayoutSize(Container target)
		{
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		public float getLayoutAlignmentX(Container target)
		{
			return 0.5f;
		}

		public float getLayoutAlignmentY(Container target)
		{
			return 0.5f;
		}

		public void invalidateLayout(Container target)
		{
		}
	}

	/**
	 * Acts as gesture and drag source listener on this pane's tab strip and as its drop target
	 * listener. The parent's vDraggedPanel and vPressedSingleTabbedPane, together with the static
	 * vDnDSourcePane, link a drag started in one pane to a drop in another.
	 */
	private class DnDListener implements DragGestureListener, DropTargetListener,
									      DragSourceListener {
		// DragSourceListener

		public void dragGestureRecognized(DragGestureEvent dge)
		{
			// Starts a drag only when the origin is on a tab holding a panel and the action is
			// copy or move; the dragged panel is recorded in the parent even when no drag starts.
			Point pOrigin = dge.getDragOrigin();

			int iAtPointerIndex =
			    jTabbedPane.indexAtLocation(pOrigin.x, pOrigin.y);

			if (iAtPointerIndex < 0)
				return;

			V2CPanel vp = getPanelAt(iAtPointerIndex);
			vParentPane.vDraggedPanel = vp;

			if (vp == null)
				return;

			Transferable tr = createTransferable(vp);
			if (tr == null)
				return;

			Cursor cursor = null;

			switch (dge.getDragAction()) {
			case DnDConstants.ACTION_COPY:
				cursor = DragSource.DefaultMoveNoDrop;
				break;

			case DnDConstants.ACTION_MOVE:
				cursor = DragSource.DefaultCopyNoDrop;
				break;

			default:
				return;
			}

			V2CTabbedPane.vDnDSourcePane = vParentPane;
			dge.getDragSource().startDrag(dge, cursor, tr, this);

			// The press that began the drag switched to the pressed tab, so the selection from
			// before the press is restored afterwards.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					int nSel = nSelected;
					if (nSel >= 0 && nSel != jTabbedPane.getSelectedIndex())
						jTabbedPane.setSelectedIndex(nSel);
				}
			});
		}

		public void dragEnter(DragSourceDragEvent dsde)
		{
			V2CDnDUtil.checkSourceDrag(dsde);
		}

		public void dragOver(DragSourceDragEvent dsde)
		{
			V2CDnDUtil.checkSourceDrag(dsde);
		}

		public void dropActionChanged(DragSourceDragEvent dsde)
		{
			V2CDnDUtil.checkSourceDrag(dsde);
		}

		public void dragExit(DragSourceEvent dse)
		{
			dse.getDragSourceContext()
			   .setCursor(DragSource.DefaultMoveNoDrop);
		}

		/**
		 * Clears the shared drag state and the drop indicator, then treats the drag end as a
		 * release at the drop point in tab-strip coordinates, so a drag that ends on the pressed
		 * tab still counts as a click.
		 */
		public void dragDropEnd(DragSourceDropEvent dsde)
		{
			V2CTabbedPane.vDnDSourcePane = null;
			vParentPane.vDraggedPanel = null;

			jTabbedPane.setDragTargetIndex(-1);

			Point p = dsde.getLocation();

			if (p != null)
				SwingUtilities.convertPointFromScreen(p, jTabbedPane);

			mouseIsReleased(p, true, 1);
		}

		// DropTargetListener

		int getTabDragTarget(Point ptScr)
		{
			// Works only while the pane where the press happened still has its press point on the
			// pressed tab. Outside any tab the target is the end: the tab count for a drop from
			// another pane, or count - 1 within this pane because the dragged tab is removed
			// before reinsertion; 5 tabs here give 4.
			V2CSingleTabbedPane vPSTP = vParentPane.vPressedSingleTabbedPane;
			if (vPSTP == null || !vPSTP.checkPressedCond())
				return -1;

			int nTarget = jTabbedPane.indexAtLocation(ptScr.x, ptScr.y);
			if (nTarget < 0) {
				nTarget = jTabbedPane.getTabCount();
				if (vPSTP == V2CSingleTabbedPane.this)
					nTarget--;
			}

			return nTarget;
		}

		/**
		 * Accepts a move only for copy or move drags that carry the panel flavour over a valid
		 * target. On Java 5 or later the carried panel must also be the one recorded as dragged
		 * and must differ from the target tab's panel.
		 */
		int checkTargetTab(DropTargetDragEvent dtde)
		{
			if ((dtde.getSourceActions() & (DnDConstants.ACTION_COPY |
			                                DnDConstants.ACTION_MOVE)) == 0)
				return -1;

			if (!dtde.isDataFlavorSupported(
				V2CPanelTransferable.dfPanelFlavor))
				return -1;

			Point ptScr = dtde.getLocation();

			int nTarget = getTabDragTarget(ptScr);
			if (nTarget < 0)
				return -1;

			Object vpTarget = getPanelAt(nTarget);

			if (V2CApp.javaVersionEqualOrGreaterThan(1, 5)) {
				Object vpDragging;

				try {
					Transferable tr = V2CJ2SE5Util.getTransferable(dtde);
					vpDragging =
					    tr.getTransferData(
					        V2CPanelTransferable.dfPanelFlavor);
				} catch (Exception e) {
					System.out.println(e.getMessage());
					return -1;
				}

				if (vpDragging != vParentPane.vDraggedPanel)
					return -1;

				if (vpDragging == vpTarget)
					return -1;
			}

			dtde.acceptDrag(DnDConstants.ACTION_MOVE);

			return nTarget;
		}

		/**
		 * The target index goes to the tabbed pane for its drop indicator; it is -1 when the drag
		 * is rejected.
		 */
		void checkDrag(DropTargetDragEvent dtde)
		{
			int nTarget = checkTargetTab(dtde);

			if (nTarget < 0)
				dtde.rejectDrag();

			jTabbedPane.setDragTargetIndex(nTarget);
		}

		public void dragEnter(DropTargetDragEvent dtde)
		{
			checkDrag(dtde);
		}

		public void dragOver(DropTargetDragEvent dtde)
		{
			checkDrag(dtde);

			if (vParentPane.vDraggedPanel == null) { // 外部ファイルドロップ時
				// 小技：お気に入りタブの上にファイルを持ってきたら切り替える。

				Point p = dtde.getLocation();
				int nIndex = jTabbedPane.indexAtLocation(p.x, p.y);
				if (nIndex >= 0 && nIndex != getSelectedIndex()) {
					V2CPanel vp = getPanelAt(nIndex);
					if (vp instanceof V2CFavoritePanel)
						setSelectedIndex(nIndex);
				}
			}
		}

		public void dropActionChanged(DropTargetDragEvent dtde)
		{
			checkDrag(dtde);
		}

		public void dragExit(DropTargetEvent dte)
		{
			jTabbedPane.setDragTargetIndex(-1);
		}

		/**
		 * Completes only local move drops that began on a tab; pure copies are rejected. Within
		 * this pane the tab moves to the target index; from another pane the parent moves the
		 * panel from that pane's pressed index to the target here. dropComplete reports the move's
		 * result.
		 */
		public void drop(DropTargetDropEvent dtde)
		{
			jTabbedPane.setDragTargetIndex(-1);

			if (!dtde.isLocalTransfer()) {
				dtde.rejectDrop();
				return;
			}

			V2CSingleTabbedPane vPSTP = vParentPane.vPressedSingleTabbedPane;
			if (vPSTP == null) {
				dtde.rejectDrop();
				return;
			}

			int actions = dtde.getSourceActions() & dtde.getDropAction();
			if ((actions & (DnDConstants.ACTION_COPY |
			                DnDConstants.ACTION_MOVE)) == 0) {
				dtde.rejectDrop();
				return;
			}

			boolean bCopy = actions == DnDConstants.ACTION_COPY;
			if (bCopy) {
				dtde.rejectDrop();
				return;
			}

			int nTarget = getTabDragTarget(dtde.getLocation());
			if (nTarget < 0) {
				dtde.rejectDrop();
				return;
			}

			Object vpTarget = getPanelAt(nTarget);

			dtde.acceptDrop(actions);

			Object vpDragging;

			try {
				Transferable tr = dtde.getTransferable();
				vpDragging =
				    tr.getTransferData(
				        V2CPanelTransferable.dfPanelFlavor);
			} catch (Exception e) {
				dtde.dropComplete(false);
				return;
			}

			if (vpDragging != vParentPane.vDraggedPanel) {
				dtde.dropComplete(false);
				return;
			}
			if (vpDragging == vpTarget) {
				dtde.dropComplete(false);
				return;
			}

			boolean bSuccess;

			if (vPSTP == V2CSingleTabbedPane.this)
				bSuccess =
				    movePanel(nAtPointer, nTarget);
			else
				bSuccess =
				    vParentPane.movePanel(
				        vPSTP, vPSTP.nAtPointer, V2CSingleTabbedPane.this,
				        nTarget);

			dtde.dropComplete(bSuccess);
		}

		Transferable createTransferable(V2CPanel vp)
		{
			return new V2CPanelTransferable(vp);
		}
	}
}
