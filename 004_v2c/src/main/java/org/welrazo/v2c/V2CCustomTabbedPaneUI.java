/*
 * A Swing tabbed-pane look that can give every tab one shared width sized to the pane, keeps tab
 * runs in a fixed order, and on a Mac paints its own translucent tab strip, tab outlines and
 * scroll buttons. installDefaults picks colours and insets from the current look-and-feel ID and
 * from any global colours on V2CTabbedPane. Painting flows through paintTabArea, which on a Mac
 * first paints the strip and records which tabs start or end a run; macPaintTabBorder reads those
 * fields later in the same pass. layoutLabel and paintText share the clipped title through
 * sTmpTitle, so a label must be laid out before its text is drawn. calculateTabWidth(int, int,
 * boolean), tabLayoutPolicyChanged, resetTabVisibilityChecked and adjustScrollTabButtonSize are
 * package-level hooks that this class never calls itself.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * calculateTabHeight casts tabPane on every layout, so this UI must be installed on a
 * V2CCustomTabbedPane or a subclass of it.
 */
public class V2CCustomTabbedPaneUI extends BasicTabbedPaneUI {
	/**
	 * Bit flags stored per tab in ilIsOnEdge: LEFT_EDGE marks the first tab of a run and
	 * RIGHT_EDGE the last, so a tab alone in its run carries both.
	 */
	private static final int LEFT_EDGE = 0x01;
	private static final int RIGHT_EDGE = 0x02;

	/**
	 * Translucent black laid over the unselected parts of the Mac strip; the pane is non-opaque on
	 * a Mac, so its parent shows through darkened.
	 */
	private static final Color cMacUnselectedArea = new Color(0, 0, 0, 0x3f);
	/**
	 * The darker border is used for outer edges and separators, the lighter one for the content
	 * side of the strip.
	 */
	private static final Color cMacTabBorder = new Color(0x7f, 0x7f, 0x7f);
	private static final Color cMacTabLightBorder = new Color(0x9f, 0x9f, 0x9f);

	/**
	 * Selects the two-tone top borders and the tab shadow variants used throughout the Mac
	 * painting; the value comes from V2CApp.isMacintosh(5).
	 */
	private static final boolean bLeopard = V2CApp.isMacintosh(5);
	static final Color cLeopardTabBorder = new Color(0, 0, 0, 103);
	static final Color cLeopardTabCorner = new Color(0, 0, 0, 87);
	static final Color cLeopardLightBorder = new Color(255, 255, 255, 40);
	static final Color cLeopardDarkBorder = new Color(0, 0, 0, 127);

	/**
	 * Static and final, so the Mac paths are fixed once the class loads; bMacScrollTabButton
	 * simply mirrors it.
	 */
	private static final boolean bMac = V2CApp.isMacintosh();
	private static final boolean bMacScrollTabButton = bMac;
	/**
	 * Loaded lazily by the first createScrollButton call and then shared by every instance.
	 */
	private static ImageIcon imgMacRightArrow;
	private static ImageIcon imgMacDownArrow;

	/**
	 * With bFixTabWidth set, every tab reports nFixedTabWidth as its width and layoutLabel lays
	 * the label out left-aligned and clipped.
	 */
	final boolean bFixTabWidth;
	final int nFixedTabWidth0; // min
	final int nMaxFixedTabWidth;

	/**
	 * Current shared width; starts at the minimum and is recomputed by calculateTabWidth(int, int,
	 * boolean).
	 */
	int nFixedTabWidth;
	/**
	 * Colours for the selected tab; null means the basic look paints it. Set in installDefaults
	 * and cleared in uninstallDefaults.
	 */
	Color cSelectedBG;
	Color cSelectedFG;
	/**
	 * Clipped title from the last layoutLabel call, drawn by the next paintText in place of the
	 * full title.
	 */
	String sTmpTitle;
	/**
	 * Captured by macPaintTabAreaBackground for macPaintTabBorder, which runs later in the same
	 * paint pass.
	 */
	int iSelectedIndex;
	int[] ilIsOnEdge;
	/**
	 * False until the first tab-area paint after install, a policy change or
	 * resetTabVisibilityChecked; it limits paintTabArea's overflow check to once per cycle.
	 */
	boolean bTabVisibilityChecked;
	/**
	 * The maximum is raised to at least the minimum, so a maximum of 60 with a minimum of 80
	 * becomes 80 and the clamping in calculateTabWidth(int, int, boolean) never sees max below
	 * min.
	 */
	public V2CCustomTabbedPaneUI(boolean bFixTabWidth, int nFixedTabWidth, int nMaxFixedTabWidth) {
		super();
		this.bFixTabWidth = bFixTabWidth;
		this.nFixedTabWidth0 = nFixedTabWidth;
		this.nFixedTabWidth = nFixedTabWidth;
		this.nMaxFixedTabWidth = Math.max(nFixedTabWidth, nMaxFixedTabWidth);
	}
	protected LayoutManager createLayoutManager() {
		// The scrolling layout keeps the basic layout; the wrapping layout uses CustomLayout,
		// which swaps run rows and turns off rotation and padding.
		return tabPane.getTabLayoutPolicy() == JTabbedPane.SCROLL_TAB_LAYOUT ? super.createLayoutManager() : new CustomLayout();
	}
	/**
	 * On a Mac, returns the image-based TabScrollButton for the four compass directions and throws
	 * for any other value; elsewhere the basic arrow button is used.
	 */
	protected JButton createScrollButton(int direction) {
		if (!bMacScrollTabButton) return super.createScrollButton(direction);
		if (imgMacRightArrow == null) imgMacRightArrow = V2CSwingUtil.getSystemImage("mactabra");
		if (imgMacDownArrow == null) imgMacDownArrow = V2CSwingUtil.getSystemImage("mactabda");
		if (direction == EAST || direction == NORTH || direction == WEST || direction == SOUTH) return new TabScrollButton(direction);
		throw new IllegalArgumentException("Direction must be one of: SOUTH, NORTH, EAST or WEST");
	}
	/**
	 * Rearms the one-time visibility check so the first paint with this UI re-examines the
	 * selected tab, then hooks the scroll buttons that super.installUI added.
	 */
	public void installUI(JComponent c) {
		super.installUI(c);
		bTabVisibilityChecked = false;
		installButtonPopupListener(tabPane.getTabLayoutPolicy());
	}
	// called after changing tabLayoutPolicy
	void tabLayoutPolicyChanged(int newTabLayoutPolicy) {
		// Rearms the overflow check and hooks whatever scroll buttons are present under the new
		// policy.
		bTabVisibilityChecked = false;
		installButtonPopupListener(newTabLayoutPolicy);
	}
	void resetTabVisibilityChecked() {
		// Forces the next paintTabArea to repeat the overflow check on the selected tab.
		bTabVisibilityChecked = false;
	}
	// called after installing ui and after tabLayoutPolicyChanged(int)
	void installButtonPopupListener(int tabLayoutPolicy) {
		// Only the scrolling layout has scroll buttons, so other policies return at once.
		if (tabLayoutPolicy != JTabbedPane.SCROLL_TAB_LAYOUT) return;
		int nComponents = tabPane.getComponentCount();
		for (int i = 0; i < nComponents; i++) {
			Component comp = tabPane.getComponent(i);
			// Each UIResource scroll button, a TabScrollButton or a basic arrow, gets a
			// V2CTabListPMListener mouse listener; on a Mac its action listeners are removed
			// first, so pressing it no longer fires the actions registered on it.
			if ((comp instanceof UIResource) && ((comp instanceof TabScrollButton) || (comp instanceof BasicArrowButton))) {
				JButton b = (JButton)comp;
				if (bMacScrollTabButton) {
					ActionListener[] listeners = b.getActionListeners();
					for (int j = 0; j < listeners.length; j++) {
						b.removeActionListener(listeners[j]);
					}
				}
				b.addMouseListener(new V2CTabListPMListener(
					(V2CCustomTabbedPane)tabPane,
					bMacScrollTabButton
				));
			}
		}
	}
	protected void installDefaults() {
		super.installDefaults();
		// Metal keeps the basic colours and, on Java 1.5 or later, takes
		// TabbedPane.unselectedBackground; Nimbus uses its own UIManager keys with a fixed grey
		// for lightHighlight and darkShadow. Any other look, or none, leaves skin at 0 and takes
		// the system-colour branch.
		int skin = 0;
		LookAndFeel laf = UIManager.getLookAndFeel();
		String lafID = laf != null ? laf.getID() : null;
		if (lafID != null) {
			if (lafID.equals("Metal")) {
				skin = 1;
				if (V2CApp.javaVersionEqualOrGreaterThan(1, 5)) {
					Color c = UIManager.getColor("TabbedPane.unselectedBackground");
					if (c != null) tabPane.setBackground(c);
				}
			} else if (lafID.equals("Nimbus")) {
				skin = 1;
				highlight = UIManager.getColor("controlHighlight");
				lightHighlight = new Color(0x606060);
				shadow = UIManager.getColor("controlShadow");
				darkShadow = lightHighlight;
				focus = UIManager.getColor("nimbusFocus");
				tabPane.setForeground(UIManager.getColor("controlText"));
				Color c = UIManager.getColor("background");
				tabPane.setBackground(c);
				// A fixed selected background for Nimbus, which V2CTabbedPane.cSelectedBG can
				// still override below.
				cSelectedBG = new ColorUIResource(191, 206, 219);
			}
		}
		if (skin == 0) {
			highlight = SystemColor.controlHighlight;
			lightHighlight = SystemColor.controlLtHighlight;
			shadow = SystemColor.controlShadow;
			darkShadow = SystemColor.controlDkShadow;
			focus = new Color(0x66, 0x66, 0x99);
			Color c = SystemColor.control;
			float R = c.getRed() / 255.0f;
			float G = c.getGreen() / 255.0f;
			float B = c.getBlue() / 255.0f;
			// Root-mean-square brightness of the control colour; above 0.84 each channel is scaled
			// so the result is exactly 0.84. For (238, 238, 238), f is about 0.933, the factor
			// 0.84 / 0.933 is 0.9, and the background becomes (214, 214, 214); the selected
			// background is its brighter() shade.
			float f = (float)Math.sqrt((R * R + G * G + B * B) / 3.0f);
			if (f > 0.84f) {
				f = 0.84f / f;
				c = new Color(R * f, G * f, B * f);
			}
			tabPane.setForeground(new ColorUIResource(SystemColor.controlText));
			tabPane.setBackground(new ColorUIResource(c));
			cSelectedBG = c.brighter();
		}
		// Global colours on V2CTabbedPane override whatever the look chose, including the Nimbus
		// and system selected backgrounds.
		if (V2CTabbedPane.cSelectedFG != null) {
			cSelectedFG = V2CTabbedPane.cSelectedFG;
		}
		if (V2CTabbedPane.cSelectedBG != null) {
			cSelectedBG = V2CTabbedPane.cSelectedBG;
		}
		// Mac insets give no content border and wider horizontal padding; tabRunOverlay is 0 on
		// both branches, so runs sit edge to edge.
		if (bMac) {
			textIconGap = 4;
			tabInsets = new Insets(2, 5, 2, 5);
			tabAreaInsets = new Insets(2, 8, 1, 8);
			tabRunOverlay = 0;
			contentBorderInsets = new Insets(0, 0, 0, 0);
		} else {
			textIconGap = 2;
			tabInsets = new Insets(1, 4, 3, 4);
			tabAreaInsets = new Insets(2, 2, 1, 2);
			tabRunOverlay = 0;
			contentBorderInsets = new Insets(2, 2, 3, 3);
		}
		// Non-opaque on a Mac so the translucent strip painted by macPaintTabAreaBackground shows
		// the parent behind it.
		tabPane.setOpaque(!bMac);
	}
	protected void uninstallDefaults() {
		super.uninstallDefaults();
		// Clearing the colours means a later installDefaults under Metal, which never sets
		// cSelectedBG, falls back to the basic background painting.
		cSelectedFG = null;
		cSelectedBG = null;
	}
	/**
	 * Invalidates each UIResource viewport child whose view is shorter, along the strip's axis,
	 * than the far edge of lastTabRect. The pane is validated once at the end, and only if some
	 * viewport was invalidated.
	 */
	void checkViewport(int tabPlacement, Rectangle lastTabRect) {
		boolean bViewportChanged = false;
		for (int i = tabPane.getComponentCount() - 1; i >= 0; i--) {
			Component comp = tabPane.getComponent(i);
			if ((comp instanceof JViewport) && (comp instanceof UIResource)) {
				JViewport jv = (JViewport)comp;
				Dimension d = jv.getView().getSize();
				boolean bInvalidate = false;
				if (tabPlacement == TOP || tabPlacement == BOTTOM) { 
					if (d.width < lastTabRect.x + lastTabRect.width) bInvalidate = true;
				} else {
					if (d.height < lastTabRect.y + lastTabRect.height) bInvalidate = true;
				}
				if (bInvalidate) {
					bViewportChanged = true;
					jv.invalidate();
				}
			}
		}
		if (bViewportChanged) tabPane.validate();
	}
	protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
		// On a Mac the strip, the edge flags and the selected index are prepared before super
		// paints the tabs, because macPaintTabBorder reads them.
		if (bMac) macPaintTabAreaBackground(g, tabPlacement, selectedIndex);
		super.paintTabArea(g, tabPlacement, selectedIndex);
		if (!bTabVisibilityChecked) {
			// Set before the check, so nested or later paints skip it until the flag is reset.
			bTabVisibilityChecked = true;
			// In the scrolling layout, a selected tab reaching past the pane's width or height
			// triggers checkViewport and a sendChangeEventToOthers call on the owning pane.
			if (tabPane.getTabLayoutPolicy() == JTabbedPane.SCROLL_TAB_LAYOUT && selectedIndex >= 0) {
				Rectangle lastTabRect = rects[selectedIndex];
				boolean bInvalidate = false;
				if (tabPlacement == TOP || tabPlacement == BOTTOM) {
					if (lastTabRect.x + lastTabRect.width > tabPane.getWidth()) bInvalidate = true;
				} else {
					if (lastTabRect.y + lastTabRect.height > tabPane.getHeight()) bInvalidate = true;
				}
				if (bInvalidate) {
					checkViewport(tabPlacement, lastTabRect);
					((V2CCustomTabbedPane)tabPane).sendChangeEventToOthers();
				}
			}
		}
	}
	protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
		// On a Mac with Java older than 1.6 the tab is painted here step by step (border, label
		// layout, text, icon, focus) with no background step; otherwise the basic routine runs,
		// which on a Mac reaches the empty paintTabBackground anyway.
		if (bMac && !V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			Rectangle tabRect = rects[tabIndex];
			int selectedIndex = tabPane.getSelectedIndex();
			boolean isSelected = selectedIndex == tabIndex;
			paintTabBorder(g, tabPlacement, tabIndex, tabRect.x, tabRect.y, tabRect.width, tabRect.height, isSelected);
			String title = tabPane.getTitleAt(tabIndex);
			Font font = tabPane.getFont();
			FontMetrics metrics = tabPane.getFontMetrics(font);
			Icon icon = getIconForTab(tabIndex);
			// Must precede paintText: with fixed widths it stores the clipped title that paintText
			// draws.
			layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, isSelected);
			paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
			paintIcon(g, tabPlacement, tabIndex, icon, iconRect, isSelected);
			paintFocusIndicator(g, tabPlacement, rects, tabIndex, iconRect, textRect, isSelected);
		} else {
			super.paintTab(g, tabPlacement, this.rects, tabIndex, iconRect, textRect);
		}
	}
	/**
	 * Paints the Mac strip: a translucent fill everywhere except the selected tab, edge lines
	 * beside it, run separators and a light line on the content side. It also rebuilds ilIsOnEdge
	 * and iSelectedIndex for the borders drawn afterwards; with no tabs nothing is painted and
	 * both are left as they were.
	 */
	private void macPaintTabAreaBackground(Graphics g, int tabPlacement, int selectedIndex) {
		int tabCount = tabPane.getTabCount();
		if (tabCount <= 0) return;
		boolean bScrollTab = tabPane.getTabLayoutPolicy() == JTabbedPane.SCROLL_TAB_LAYOUT;
		iSelectedIndex = tabPane.getSelectedIndex();
		ilIsOnEdge = new int[tabCount];
		if (tabCount > 0) {
			int i = tabCount;
			// tabRuns holds the first tab index of each run. Walking back from the last run, k is
			// the start of the following run (tabCount at first), so k - 1 ends run j. With 7 tabs
			// and tabRuns {0, 4}, tabs 4 and 0 get LEFT_EDGE and tabs 6 and 3 get RIGHT_EDGE.
			for (int j = runCount - 1; j >= 0; j--) {
				int k = i;
				i = tabRuns[j];
				ilIsOnEdge[i] |= LEFT_EDGE;
				ilIsOnEdge[k - 1] |= RIGHT_EDGE;
			}
		}
		Insets insets = tabPane.getInsets();
		Dimension size = tabPane.getSize();

		// The scrolling layout measures from 0 and ignores the left and top insets; the wrapping
		// layout starts inside them.
		int x = bScrollTab ? 0 : insets.left;
		int y = bScrollTab ? 0 : insets.top;
		int w = size.width - insets.right - x;
		int h = size.height - insets.bottom - y;

		// In the scrolling layout the strip is stretched to at least the far edge of the last tab,
		// so the fill also covers tabs beyond the pane's size.
		if (bScrollTab) {
			Rectangle lastTabRect = rects[tabCount - 1];
			if (tabPlacement == TOP || tabPlacement == BOTTOM) {
				w = Math.max(w, lastTabRect.x + lastTabRect.width - x);
			} else {
				h = Math.max(h, lastTabRect.y + lastTabRect.height - y);
			}
		}
		int tabAreaWidth = 0;
		int tabAreaHeight = 0;
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		// Picks the strip rectangle x1..x2 by y1..y2. In the scrolling layout RIGHT and BOTTOM
		// fall through to the LEFT and TOP cases, putting the strip at the origin rather than
		// against the far edge.
		switch (tabPlacement) {
			case RIGHT:
				if (!bScrollTab) {
					tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
					tabAreaHeight = h;
					x2 = x + w;
					x1 = x2 - tabAreaWidth;
					y1 = y;
					y2 = y1 + tabAreaHeight;
					break;
				}
				// fall through
			case LEFT:
				tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
				tabAreaHeight = h;
				x1 = x;
				x2 = x1 + tabAreaWidth;
				y1 = y;
				y2 = y1 + tabAreaHeight;
				break;
			case BOTTOM:
				if (!bScrollTab) {
					tabAreaWidth = w;
					tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
					x1 = x;
					x2 = x1 + tabAreaWidth;
					y2 = y + h;
					y1 = y2 - tabAreaHeight;
					break;
				}
				// fall through
			case TOP:
			default:
				tabAreaWidth = w;
				tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
				x1 = x;
				x2 = x1 + tabAreaWidth;
				y1 = y;
				y2 = y1 + tabAreaHeight;
				break;
		}
		g.setColor(cMacUnselectedArea);
		boolean bFilled = false;
		if (selectedIndex >= 0) {
			Rectangle divider = rects[selectedIndex];
			int cropMinX = divider.x;
			int cropMaxX = cropMinX + divider.width;
			int cropMinY = divider.y;
			int cropMaxY = cropMinY + divider.height;
			int dividerW = divider.width;
			int dividerH = divider.height;

			// A tab is in the first run when there is a single run or its index is below
			// tabRuns[1], the start of the second run. When the selected tab is in the first run,
			// the outer edge line is drawn only on either side of it and bFilled records that the
			// full edge line must be skipped.
			boolean bFirstRun = runCount > 1 && selectedIndex >= tabRuns[1] ? false : true;
			
			if (tabPlacement != LEFT && tabPlacement != RIGHT) {
				if (tabPlacement == BOTTOM) {
					int tabHeight;
					// In the first run the side fills stretch from the tab's top to the strip's
					// bottom edge, y2 - cropMinY; in later runs they span only the tab's height
					// and the band below its run is filled separately.
					if (bFirstRun) {
						// fill both sides of the first run
						tabHeight = y2 - cropMinY;
						// draw bottom border
						g.setColor(cMacTabBorder);
						g.drawLine(x1, y2 - 1, cropMinX, y2 - 1); // draw bottom border for selected tab
						g.drawLine(cropMaxX, y2 - 1, x2, y2 - 1); // draw bottom border for selected tab
						// fill tab background
						g.setColor(cMacUnselectedArea);
						bFilled = true;
					} else {
						tabHeight = divider.height;
						if (cropMaxY < y2) { // fill the remaining area
							g.fillRect(x1, cropMaxY, tabAreaWidth, y2 - cropMaxY);
						}
					}
					if (x1 < cropMinX) { // left area
						g.fillRect(x1, cropMinY, cropMinX - x1, tabHeight);
					}
					if (cropMaxX < x1 + tabAreaWidth) { // right area
						g.fillRect(cropMaxX, cropMinY, tabAreaWidth - (cropMaxX - x1), tabHeight);
					}
					if (y1 < cropMinY) { // upper area
						g.fillRect(x1, y1, tabAreaWidth, cropMinY - y1);
					}
				} else {
					int tabHeight;
					int cropY;
					// In the first run the side fills start at the strip's top edge and end at the
					// tab's bottom; in later runs they cover only the tab's height and the band
					// above it is filled separately.
					if (bFirstRun) {
						// fill both sides of the first run
						cropY = y1;
						tabHeight = cropMaxY - y1;
						if (bLeopard) {
							g.setColor(cLeopardDarkBorder);
							g.drawLine(x1, y1 + 1, cropMinX, y1 + 1);
							g.drawLine(cropMaxX, y1 + 1, x2, y1 + 1);
							g.setColor(cLeopardLightBorder);
							g.drawLine(x1, y1, cropMinX, y1);
							g.drawLine(cropMaxX, y1, x2, y1);
						} else {
							g.setColor(cMacTabBorder);
							g.drawLine(x1, y1, cropMinX, y1); // draw top border for selected tab
							g.drawLine(cropMaxX, y1, x2, y1); // draw top border for selected tab
						}
						// fill tab background
						g.setColor(cMacUnselectedArea);
						bFilled = true;
					} else {
						cropY = cropMinY;
						tabHeight = dividerH;
						if (y1 < cropMinY) { // fill the area above the selected tab
							g.fillRect(x1, y1, tabAreaWidth, cropMinY - y1);
						}
					}
					// Leopard first-run fills start one pixel lower, leaving row y1 to the light
					// line. With y1 = 0 and a tab bottom at 22, they cover rows 1 to 21 instead of
					// 0 to 21.
					if (bFirstRun && bLeopard && tabPlacement == TOP) {
						cropY++;
						tabHeight--;
					}
					if (x1 < cropMinX) { // left area
						g.fillRect(x1, cropY, cropMinX - x1, tabHeight);
					}
					if (cropMaxX < x2) { // right area
						g.fillRect(cropMaxX, cropY, x2 - cropMaxX, tabHeight);
					}
					if (cropMaxY < y2) { // lower area
						g.fillRect(x1, cropMaxY, tabAreaWidth, y2 - cropMaxY);
					}
				}
			} else if (tabPlacement == RIGHT) {
				// Mirror of the BOTTOM case along the x axis: first-run fills run from the tab's
				// left edge to the strip's right edge.
				int tabWidth;
				if (bFirstRun) {
					// fill both sides of the first run
					tabWidth = x2 - cropMinX;
					// draw right border
					g.setColor(cMacTabBorder);
					g.drawLine(x2 - 1, y1, x2 - 1, cropMinY); // draw right border for selected tab
					g.drawLine(x2 - 1, cropMaxY, x2 - 1, y2); // draw right border for selected tab
					// fill tab background
					g.setColor(cMacUnselectedArea);
					bFilled = true;
				} else {
					tabWidth = divider.width;
					if (cropMaxX < x2) { // fill the right area of the selected tab
						g.fillRect(cropMaxX, y1, x2 - cropMaxX, tabAreaHeight);
					}
				}
				if (y1 < cropMinY) { // upper area
					g.fillRect(cropMinX, y1, tabWidth, cropMinY - y1);
				}
				if (cropMaxY < y2) { // lower area
					g.fillRect(cropMinX, cropMaxY, tabWidth, y2 - cropMaxY);
				}
				if (x1 < cropMinX) { // left area
					g.fillRect(x1, y1, cropMinX - x1, tabAreaHeight);
				}
			} else {
				// Mirror of the TOP case along the x axis, without a Leopard variant.
				int tabWidth;
				int cropX;
				if (bFirstRun) {
					// fill both sides of the first run
					cropX = x1;
					tabWidth = cropMaxX - x1;
					// draw left border
					g.setColor(cMacTabBorder);
					g.drawLine(x1, y1, x1, cropMinY); // draw left border for selected tab
					g.drawLine(x1, cropMaxY, x1, y2); // draw left border for selected tab
					// fill tab background
					g.setColor(cMacUnselectedArea);
					bFilled = true;
				} else {
					cropX = cropMinX;
					tabWidth = dividerW;
					if (x1 < cropMinX) { // fill the left area of the selected tab
						g.fillRect(x1, y1, cropMinX - x1, tabAreaHeight);
					}
				}
				if (y1 < cropMinY) { // upper area
					g.fillRect(cropX, y1, tabWidth, cropMinY - y1);
				}
				if (cropMaxY < y2) { // lower area
					g.fillRect(cropX, cropMaxY, tabWidth, y2 - cropMaxY);
				}
				if (cropMaxX < x2) { // right area
					g.fillRect(cropMaxX, y1, x2 - cropMaxX, tabAreaHeight);
				}
			}
			// The tabKado points are the four corners of the selected tab, with the pair on the
			// placement side pushed one pixel outward; each gets a single pixel in the translucent
			// fill colour still current from the branches above.
			int tabKadoX = divider.x;
			int tabKadoX2 = divider.x + divider.width - 1;
			int tabKadoY = divider.y;
			int tabKadoY2 = divider.y + divider.height - 1;
			if (tabPlacement == LEFT) {
				tabKadoX--;
			} else if (tabPlacement == RIGHT) {
				tabKadoX2++;
			} else if (tabPlacement == BOTTOM) {
				tabKadoY2++;
			} else {
				tabKadoY--;
			}
			// draw corners
			g.drawLine(tabKadoX, tabKadoY, tabKadoX, tabKadoY);
			g.drawLine(tabKadoX, tabKadoY2, tabKadoX, tabKadoY2);
			g.drawLine(tabKadoX2, tabKadoY, tabKadoX2, tabKadoY);
			g.drawLine(tabKadoX2, tabKadoY2, tabKadoX2, tabKadoY2);
		} else {
			// No selection: the whole strip is filled and bFilled stays false, so the full outer
			// edge line is drawn below.
			g.fillRect(x1, y1, tabAreaWidth, tabAreaHeight);
		}
		if (tabPlacement != LEFT && tabPlacement != RIGHT) {
			int y0;
			int y3;
			int lineY;
			// y0 is the outer edge line and y3 the content-side line; their roles swap between TOP
			// and BOTTOM.
			if (tabPlacement == BOTTOM) {
				y0 = y2 - 1;
				y3 = y1;
				lineY = 0;
			} else {
				y0 = y1;
				y3 = y2 - 1;
				lineY = 1;
			}
			g.setColor(cMacTabBorder);
			if (!bFilled) {
				g.drawLine(x1, y0, x2, y0);
			}
			// separators between the runs
			lineY = y1 + getTabAreaInsets(tabPlacement).top + tabRunOverlay - lineY;
			// Separators start at the strip top plus the tab-area inset and overlay, one pixel
			// higher for TOP, and step by maxTabHeight - tabRunOverlay. With y1 = 0, a top inset
			// of 2, overlay 0, a tab height of 20 and 3 runs, TOP draws separators at y = 41 and
			// 21; run 0 gets none.
			for (int i = runCount - 1; i > 0; i--) {
				int tempY = lineY + i * (maxTabHeight - tabRunOverlay);
				g.drawLine(x1, tempY, x2, tempY);
			}
			g.setColor(cMacTabLightBorder);
			g.drawLine(x1, y3, x2, y3);
		} else {
			int x0;
			int x3;
			int lineX;
			if (tabPlacement == RIGHT) {
				x0 = x2 - 1;
				x3 = x1;
				lineX = 0;
			} else {
				x0 = x1;
				x3 = x2 - 1;
				lineX = 1;
			}
			g.setColor(cMacTabBorder);
			if (!bFilled) {
				g.drawLine(x0, y1, x0, y2);
			}
			// separators between the runs
			lineX = x1 + getTabAreaInsets(tabPlacement).left + tabRunOverlay - lineX;
			// Same spacing for side strips, using the left inset and maxTabWidth instead.
			for (int i = runCount - 1; i > 0; i--) {
				int tempX = lineX + i * (maxTabWidth - tabRunOverlay);
				g.drawLine(tempX, y1, tempX, y2);
			}
			g.setColor(cMacTabLightBorder);
			g.drawLine(x3, y1, x3, y2);
		}
	}
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int width, int height, boolean isSelected) {
		// Off the Mac this draws a three-tone bevel of lightHighlight, shadow and darkShadow whose
		// layout depends on the placement; x1..x4 and y1..y4 are one and two pixels in from each
		// edge.
		if (bMac) {
			macPaintTabBorder(g, tabPlacement, tabIndex, x, y, width, height, isSelected);
			return;
		}
		g.setColor(lightHighlight);
		int x1 = x + 1;
		int x2 = x + 2;
		int x3 = x + width - 1;
		int x4 = x3 - 1;
		int y1 = y + 1;
		int y2 = y + 2;
		int y3 = y + height - 1;
		int y4 = y3 - 1;
		switch (tabPlacement) {
			case LEFT:
				g.drawLine(x1, y4, x1, y4);
				g.drawLine(x, y2, x, y4 - 1);
				g.drawLine(x1, y1, x1, y1);
				g.drawLine(x2, y, x3, y);
				g.setColor(shadow);
				g.drawLine(x2, y4, x3, y4);
				g.drawLine(x4, y1, x4, y4);
				g.setColor(darkShadow);
				g.drawLine(x2, y3, x3, y3);
				g.drawLine(x3, y1, x3, y4);
				break;
			case BOTTOM:
				g.drawLine(x, y, x, y4 - 1);
				g.drawLine(x1, y4, x1, y4);
				g.drawLine(x2, y, x4 - 1, y);
				g.setColor(shadow);
				g.drawLine(x2, y4, x4 - 1, y4);
				g.drawLine(x4, y, x4, y4 - 1);
				g.setColor(darkShadow);
				g.drawLine(x2, y3, x4 - 1, y3);
				g.drawLine(x4, y4, x4, y4);
				g.drawLine(x3, y, x3, y4 - 1);
				break;
			case RIGHT:
				g.drawLine(x, y, x4 - 1, y);
				g.drawLine(x, y2, x, y4 - 1);
				g.setColor(shadow);
				g.drawLine(x, y4, x4 - 1, y4);
				g.drawLine(x4, y2, x4, y4 - 1);
				g.setColor(darkShadow);
				g.drawLine(x4, y1, x4, y1);
				g.drawLine(x4, y4, x4, y4);
				g.drawLine(x3, y2, x3, y4 - 1);
				g.drawLine(x, y3, x4 - 1, y3);
				break;
			case TOP:
			default:
				g.drawLine(x, y2, x, y3);
				g.drawLine(x1, y1, x1, y1);
				g.drawLine(x2, y, x4 - 1, y);
				g.setColor(shadow);
				g.drawLine(x4, y2, x4, y3);
				g.drawLine(x1, y4, x3, y4);
				g.setColor(darkShadow);
				g.drawLine(x3, y2, x3, y3);
				g.drawLine(x4, y1, x4, y1);
				g.drawLine(x1, y3, x3, y3);
				break;
		} 
	}
	/**
	 * Unselected tabs get only a separator on their trailing side; a selected tab in a later run
	 * gets a closed outline; a selected tab in the first run gets sides that reach the strip's
	 * outer edge plus a closing line toward the content. Reads ilIsOnEdge and iSelectedIndex, so
	 * macPaintTabAreaBackground must have run earlier in the same paint.
	 */
	protected void macPaintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int width, int height, boolean isSelected) {
		final boolean bLeopard = V2CCustomTabbedPaneUI.bLeopard;
		g.setColor(cMacTabBorder);
		int x1 = x + 1;
		int x3 = x + width - 1;
		int x4 = x3 - 1;
		int y1 = y + 1;
		int y3 = y + height - 1;
		int y4 = y3 - 1;
		boolean bFirstRun = runCount > 1 && tabIndex >= tabRuns[1] ? false : true;

		// lines of the first run reach the edge of the tab area
		int lineX = 0;
		int lineY = 0;
		// lineX or lineY is the strip's outer edge for the first run (0, or the pane's inner right
		// or bottom edge) and the tab's own edge otherwise.
		if (tabPlacement == LEFT) {
			lineX = bFirstRun ? 0 : x1;
		} else if (tabPlacement == RIGHT) {
			lineX = bFirstRun ? tabPane.getWidth() - tabPane.getInsets().right : x3;
		} else if (tabPlacement == BOTTOM) {
			lineY = bFirstRun ? tabPane.getHeight() - (tabPane.getInsets().bottom) : y3;
		} else {
			lineY = bFirstRun ? 0 : y;
		}
		if (! isSelected) {
			// separator after the tab, unless the next tab is the selected one
			if ((ilIsOnEdge[tabIndex] & RIGHT_EDGE) != 0 || (tabIndex + 1) != iSelectedIndex) {
				if (tabPlacement == LEFT) {
					g.drawLine(lineX, y3, x3, y3);
				} else if (tabPlacement == RIGHT) {
					g.drawLine(x, y3, lineX, y3);
				} else if (tabPlacement == BOTTOM) {
					g.drawLine(x3, y, x3, lineY);
				} else if (bLeopard) {
					g.setColor(cLeopardDarkBorder);
					g.drawLine(x3, lineY + 1, x3, y3);
					g.setColor(cLeopardLightBorder);
					g.drawLine(x3 - 1, lineY + 2, x3 - 1, y3);
					g.drawLine(x3 + 1, lineY + 2, x3 + 1, y3);
				} else {
					g.drawLine(x3, lineY, x3, y3);
				}
			}
			return;
		}
		// now isSelected == true

		if (!bFirstRun) { // draw tab border for the remaining runs
			// Edges are shifted one pixel toward the placement side and drawn as straight sides
			// with single-pixel corner dots, leaving out the side named by tabPlacement.
			if (tabPlacement == LEFT) {
				x--;
				x1--;
			} else if (tabPlacement == RIGHT) {
				x3++;
				x4++;
			} else if (tabPlacement == BOTTOM) {
				y3++;
				y4++;
			} else {
				y--;
				y1--;
			}
			g.drawLine(x4, y1, x4, y1);
			if (tabPlacement != TOP) g.drawLine(x1, y, x4, y);
			g.drawLine(x1, y1, x1, y1);
			if (tabPlacement != LEFT) g.drawLine(x, y1, x, y4);
			g.drawLine(x1, y4, x1, y4);
			if (tabPlacement != BOTTOM) g.drawLine(x1, y3, x4, y3);
			g.drawLine(x4, y4, x4, y4);
			if (tabPlacement != RIGHT) g.drawLine(x3, y1, x3, y4);
			return;
		}
		// draw tab border for the first line(run)
		if (tabPlacement == LEFT) {
			// Two sides run from lineX or lineY to the tab's content edge, joined by a closing
			// line along that edge with single-pixel corners; the placement side stays open to
			// meet the strip's outer edge.
			g.drawLine(lineX, y, x4, y);
			g.drawLine(x4, y1, x4, y1);
			g.drawLine(x3, y1, x3, y4);
			g.drawLine(x4, y4, x4, y4);
			g.drawLine(lineX, y3, x4, y3);
		} else if (tabPlacement == RIGHT) {
			g.drawLine(lineX, y, x1, y);
			g.drawLine(x1, y1, x1, y1);
			g.drawLine(x, y1, x, y4);
			g.drawLine(x1, y4, x1, y4);
			g.drawLine(x1, y3, lineX, y3);
		} else if (tabPlacement == BOTTOM) {
			g.drawLine(x, lineY, x, y1);
			g.drawLine(x1, y1, x1, y1);
			g.drawLine(x1, y, x4, y);
			g.drawLine(x4, y1, x4, y1);
			g.drawLine(x3, y1, x3, lineY);
		} else if (bLeopard) {
			// draw shadow
			g.setColor(cLeopardTabBorder);
			// Leopard top tabs get translucent dark sides and bottom starting one pixel below the
			// edge, softer corner pixels, and a light line just inside the bottom.
			g.drawLine(x, lineY + 1, x, y4 - 1);
			g.drawLine(x1 + 1, y3, x4 - 1, y3);
			g.drawLine(x3, lineY + 1, x3, y4 - 1);
			g.setColor(cLeopardTabCorner);
			g.drawLine(x1, y4, x1, y4);
			g.drawLine(x1 - 1, y4, x1 - 1, y4);
			g.drawLine(x1, y4 + 1, x1, y4 + 1);
			g.drawLine(x4, y4, x4, y4);
			g.drawLine(x4 + 1, y4, x4 + 1, y4);
			g.drawLine(x4, y4 + 1, x4, y4 + 1);
			g.setColor(cLeopardLightBorder);
			g.drawLine(x1, y3 - 1, x4, y3 - 1);
		} else {
			g.drawLine(x, lineY, x, y4);
			g.drawLine(x1, y4, x1, y4);
			g.drawLine(x1, y3, x4, y3);
			g.drawLine(x4, y4, x4, y4);
			g.drawLine(x3, lineY, x3, y4);
		}
	}
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		// On a Mac tab backgrounds are left to the strip painting; elsewhere the tab is filled
		// with cSelectedBG when selected or its own background, inset to sit inside the bevel
		// lines.
		if (bMac) return;
		if (cSelectedBG == null) {
			super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
			return;
		}
		g.setColor(isSelected ? cSelectedBG : tabPane.getBackgroundAt(tabIndex));
		switch (tabPlacement) {
		case RIGHT:
			g.fillRect(x, y + 1, w - 2, h - 3);
			break;
		case LEFT:
			g.fillRect(x + 1, y + 1, w - 2, h - 3);
			break;
		case BOTTOM:
			g.fillRect(x + 1, y, w - 3, h - 1);
			break;
		case TOP:
		default:
			g.fillRect(x + 1, y + 1, w - 3, h - 1);
		}
	}
	protected void layoutLabel(int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon, Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
		// With fixed widths the label is laid out inside the tab minus its horizontal insets,
		// left-aligned and vertically centred with the text after the icon; layoutCompoundLabel
		// returns the title clipped to fit, kept in sTmpTitle. The usual selected-tab shift is
		// then added to both rectangles.
		if (!bFixTabWidth) {
			super.layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, isSelected);
			return;
		}

		// Zeroes the origins before layoutCompoundLabel fills them.
		textRect.x = textRect.y = iconRect.x = iconRect.y = 0;

		getTextViewForTab(tabIndex);

		Rectangle viewRect = new Rectangle(tabRect);

		viewRect.x += tabInsets.left;
		viewRect.width -= tabInsets.left + tabInsets.right;

		// layout the label left-aligned; the clipped title is kept for paintText
		sTmpTitle = SwingUtilities.layoutCompoundLabel(
			(JComponent) tabPane,
			metrics,
			title,
			icon,
			SwingUtilities.CENTER,
			SwingUtilities.LEFT,
			SwingUtilities.CENTER,
			SwingUtilities.TRAILING,
			viewRect,
			iconRect,
			textRect,
			textIconGap
		);

		int tabLabelShiftX = getTabLabelShiftX(tabPlacement, tabIndex, isSelected);
		int tabLabelShiftY = getTabLabelShiftY(tabPlacement, tabIndex, isSelected);

		iconRect.x += tabLabelShiftX;
		iconRect.y += tabLabelShiftY;

		textRect.x += tabLabelShiftX;
		textRect.y += tabLabelShiftY;
	}
	protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean isSelected) {
		// Fixed widths swap in the clipped title. On a Mac a shadow copy is drawn one pixel lower
		// first: opaque black text uses V2CSwingUtil.cMacTextShadow; any other colour raises the
		// largest of three components taken from its ARGB value to 255, lifts the others by the
		// same v, at alpha 0x5f. Components 100, 50 and 20 give v = 155 and a shadow of (255, 205,
		// 175).
		if (bFixTabWidth) title = sTmpTitle;
		if (bMac) {
			g.setFont(font);
			int argb = tabPane.getForegroundAt(tabIndex).getRGB();
			Color c;
			if (argb == 0xff000000) {
				c = V2CSwingUtil.cMacTextShadow;
			} else {
				int r, g2, b, v;
				r = (argb >> 17) & 0xff;
				g2 = (argb >> 9) & 0xff;
				b = (argb >> 1) & 0xff;
				v = 255 - Math.max(Math.max(r, g2), b);
				c = new Color(r + v, g2 + v, b + v, 0x5f);
			}
			g.setColor(c);
			g.drawString(title, textRect.x, textRect.y + metrics.getAscent() + 1);
		}
		// The selected tab with a custom foreground is drawn directly with desktop font hints;
		// every other tab uses the basic painting.
		if (isSelected && cSelectedFG != null) {
			g.setFont(font);
			V2CMain.addFontDesktopHints((Graphics2D)g);
			g.setColor(cSelectedFG);
			g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
		} else {
			super.paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
		}
	}
	protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
		// Fixed mode ignores title and icon entirely; every tab gets nFixedTabWidth.
		if (bFixTabWidth) return nFixedTabWidth;
		return super.calculateTabWidth(tabPlacement, tabIndex, metrics);
	}
	// paint the content border edges as if no tab were selected
	protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
		// Passing -1 as the selected index leaves no gap in the content border for the selected
		// tab.
		super.paintContentBorderTopEdge(g, tabPlacement, -1, x, y, w, h);
	}
	protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
		super.paintContentBorderLeftEdge(g, tabPlacement, -1, x, y, w, h);
	}
	protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
		super.paintContentBorderBottomEdge(g, tabPlacement, -1, x, y, w, h);
	}
	protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
		super.paintContentBorderRightEdge(g, tabPlacement, -1, x, y, w, h);
	}
	// disable RUN rotation
	protected boolean shouldRotateTabRuns(int tabPlacement, int selectedRun) {
		// With runs never rotated, tabRuns stays in index order, which the run-end logic in
		// CustomLayout and the edge flags in macPaintTabAreaBackground assume.
		return false;
	}
	/**
	 * Splits the width left after the pane and tab-area insets among the tabs, capped at the
	 * maximum. Below the minimum, bForce packs as many minimum-width tabs as fit and widens them
	 * to share the space; otherwise the minimum is used. With 600 pixels, minimum 80 and maximum
	 * 150: 5 tabs get 120, 3 get 150, 10 get 600 / 7 = 85 when forced and 80 otherwise.
	 */
	void calculateTabWidth(int tabPlacement, int tabCount, boolean bForce) {
		// No tabs, fixed widths off, or a side placement: the width goes back to the minimum.
		if (tabCount <= 0 || !bFixTabWidth ||
			(tabPlacement != TOP && tabPlacement != BOTTOM)) {
			nFixedTabWidth = nFixedTabWidth0 > 0 ? nFixedTabWidth0 : nFixedTabWidth0;
			return;
		}
		int rcWidth = 0;
		Dimension size = tabPane.getSize();
		Insets insets = tabPane.getInsets();
		Insets contentInsets = getTabAreaInsets(tabPlacement);
		int availableTabAreaWidth = size.width - (insets.left + insets.right + contentInsets.left + contentInsets.right);
		if (availableTabAreaWidth > 0) {
			int iFixedTabWidth = availableTabAreaWidth / tabCount;
			if (iFixedTabWidth > nMaxFixedTabWidth) {
				iFixedTabWidth = nMaxFixedTabWidth;
			} else if (iFixedTabWidth < nFixedTabWidth0) {
				if (bForce) {
					int numTabsInMinWidth = availableTabAreaWidth / nFixedTabWidth0;
					if (numTabsInMinWidth > 0) {
						iFixedTabWidth = availableTabAreaWidth / numTabsInMinWidth;
					} else {
						iFixedTabWidth = 0;
					}
				} else {
					iFixedTabWidth = 0;
				}
			}
			if (iFixedTabWidth > 0) rcWidth = iFixedTabWidth;
		}
		nFixedTabWidth = rcWidth > 0 ? rcWidth : nFixedTabWidth0 > 0 ? nFixedTabWidth0 : nFixedTabWidth0;
	}
	/**
	 * On a Mac, stretches each TabScrollButton to the pane edge on the placement side: for LEFT
	 * and TOP it is pulled back to x or y = 0 and grown by the gap, for RIGHT and BOTTOM it is
	 * grown to the pane's inner right or bottom edge. A button already touching that edge keeps
	 * its bounds.
	 */
	void adjustScrollTabButtonSize(int iTabPlacement) {
		if (!bMacScrollTabButton) return;
		Insets insets = tabPane.getInsets();
		int max = 0;
		int max2 = 0;
		if (iTabPlacement == RIGHT) {
			max = tabPane.getWidth() - insets.right;
		} else if (iTabPlacement == BOTTOM) {
			max2 = tabPane.getHeight() - insets.bottom;
		}
		int nComponents = tabPane.getComponentCount();
		for (int i = 0; i < nComponents; i++) {
			Component comp = tabPane.getComponent(i);
			if (comp instanceof TabScrollButton) {
				TabScrollButton b = (TabScrollButton)comp;
				int dir = b.iDirection;
				Rectangle rect = b.getBounds();
				if (iTabPlacement == LEFT) {
					int delta = rect.x - max;
					if (delta > 0) {
						rect.x = max;
						rect.width += delta;
					}
				} else if (iTabPlacement == RIGHT) {
					int mostRight = rect.x + rect.width;
					int delta = max - mostRight;
					if (delta > 0) {
						rect.width += delta;
					}
				} else if (iTabPlacement == TOP) {
					int delta = rect.y - max2;
					if (delta > 0) {
						rect.y = max2;
						rect.height += delta;
					}
				} else {
					int mostBottom = rect.y + rect.height;
					int delta = max2 - mostBottom;
					if (delta > 0) {
						rect.height += delta;
					}
				}
				b.setBounds(rect);
			}
			// This sits inside the loop, so on Java 1.6 or later the reflective reset runs once
			// per child; failures are printed and otherwise ignored.
			if (V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
				try {
					disableCroppedEdge();
				} catch (Exception ex) {
					System.out.println(ex.getClass().getName() + ": " + ex.getMessage());
				}
			}
		}
	}
	/**
	 * Reads the basic UI's private tabScroller field, then a public croppedEdge field on it, and
	 * calls its public no-argument resetParams. A missing member or denied access surfaces as an
	 * exception to the caller.
	 */
	private void disableCroppedEdge() throws Exception {
		Field f1 = getClass().getSuperclass().getDeclaredField("tabScroller");
		f1.setAccessible(true);
		Object tabScroller = f1.get(this);
		Field f = tabScroller.getClass().getField("croppedEdge");
		f.setAccessible(true);
		Object croppedEdge = f.get(tabScroller);
		Method m = croppedEdge.getClass().getMethod("resetParams", (Class[])null);
		m.setAccessible(true);
		m.invoke(croppedEdge, (Object[])null);
	}
	protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
		// A positive fixed height from the owning pane overrides the font-based height for every
		// tab.
		int v = ((V2CCustomTabbedPane)tabPane).getFixedTabHeight();
		return v > 0 ? v : super.calculateTabHeight(tabPlacement, tabIndex, fontHeight);
	}
	/**
	 * Layout for the wrapping policy: tabs keep their basic positions within a run but whole runs
	 * trade rows, and rotation, padding and normalising are no-ops, so each tab keeps the width
	 * calculateTabWidth gave it.
	 */
	public class CustomLayout extends TabbedPaneLayout {
		public CustomLayout() {
			super();
		}
		protected void calculateTabRects(int tabPlacement, int tabCount) {
			// place the runs in reverse order of BasicTabbedPaneUI.calculateTabRects()
			super.calculateTabRects(tabPlacement, tabCount);
			// Records each run's row coordinate in reverse run order, then moves every tab of run
			// i to the row of run nRuns - 1 - i. With 10 tabs and tabRuns {0, 4, 8}, tabs 0-3 take
			// the row of tab 8, tabs 4-7 keep theirs, tabs 8-9 take the row of tab 0. A single run
			// needs no change.
			int nRuns = runCount;
			if (nRuns <= 1) return;
			Rectangle[] rcRects = rects;
			int[] irTabRuns = tabRuns;
			// Side placements stack runs along x, top and bottom along y.
			boolean b = tabPlacement == LEFT || tabPlacement == RIGHT;
			int[] init = new int[nRuns];
			for (int runIndx = 0; runIndx < nRuns; runIndx++) {
				Rectangle rect = rcRects[irTabRuns[nRuns - runIndx - 1]];
				init[runIndx] = b ? rect.x : rect.y;
			}
			// shift
			for (int runIndx = 0; runIndx < nRuns; runIndx++) {
				int runStartTabIndx = irTabRuns[runIndx];
				// The following run's start minus one ends this run; when that start is 0, as for
				// the last run, the run ends at tabCount - 1.
				int runEndTabIndx = irTabRuns[(runIndx == nRuns - 1) ? 0 : runIndx + 1];
				if (runEndTabIndx != 0) runEndTabIndx--;
				else runEndTabIndx = tabCount - 1;
				int val = init[runIndx];
				if (b) {
					for (int tabNo = runStartTabIndx; tabNo <= runEndTabIndx; tabNo++) {
						rcRects[tabNo].x = val;
					}
				} else {
					for (int tabNo = runStartTabIndx; tabNo <= runEndTabIndx; tabNo++) {
						rcRects[tabNo].y = val;
					}
				}
			}
		}
		protected void rotateTabRuns(int tabPlacement, int selectedRun) {
			// do nothing
		}
		protected void padSelectedTab(int tabPlacement, int selectedIndex) {
			// do nothing
		}
		protected void padTabRun(int tabPlacement, int run, int runCount, int maxTabHeight) {
			// do nothing
		}
		protected void normalizeTabRuns(int tabPlacement, int tabCount, int start, int max) {
			// do nothing
		}
	}
	/**
	 * Borderless, non-focusable Mac scroll button that paints the strip's translucent fill, an
	 * arrow image and the same edge lines as the strip for the current placement.
	 */
	private class TabScrollButton extends JButton implements UIResource {
		final int iDirection;
		/**
		 * Length along the strip; the other side of the preferred size is fixed at 8.
		 */
		int nHeight = 14;
		public TabScrollButton(int iDirection) {
			setFocusable(false);
			setBorderPainted(false);
			setFocusPainted(false);
			setContentAreaFilled(false);
			setRolloverEnabled(false);
			this.iDirection = iDirection;
		}
		public Dimension getPreferredSize() {
			return iDirection == WEST || iDirection == EAST ? new Dimension(8, nHeight) : new Dimension(nHeight, 8);
		}
		protected void paintComponent(Graphics g) {
			int theTabPlacement = tabPane.getTabPlacement();
			int w = getWidth();
			int h = getHeight();			
			g.setColor(cMacUnselectedArea);
			// Leopard top strips leave the first row unfilled, matching the one-pixel shift of the
			// first-run fills in macPaintTabAreaBackground.
			if (bLeopard && theTabPlacement == TOP) {
				g.fillRect(0, 1, w, h - 1);
			} else {
				g.fillRect(0, 0, w, h);
			}
			int x = 0;
			int y = 0;
			ImageIcon img = null;
			// WEST and EAST share the right-arrow image and NORTH and SOUTH the down-arrow image,
			// placed at w - 6, -6, h - 6 or -6 along the button and at half the size minus 4
			// across it; any other direction paints only the fill.
			if (iDirection == WEST) {
				x = w - 6;
				y = h / 2 - 4;
				img = imgMacRightArrow;
			} else if (iDirection == EAST) {
				x = -6;
				y = h / 2 - 4;
				img = imgMacRightArrow;
			} else if (iDirection == NORTH) {
				x = w / 2 - 4;
				y = h - 6;
				img = imgMacDownArrow;
			} else if (iDirection == SOUTH) {
				x = w / 2 - 4;
				y = -6;
				img = imgMacDownArrow;
			} else return;
			img.paintIcon(this, g, x, y);
			// The darker line goes on the outer side named by the placement and the lighter one on
			// the content side, matching the strip's edges.
			if (theTabPlacement == LEFT) {
				g.setColor(cMacTabBorder);
				g.drawLine(0, 0, 0, h);
				g.setColor(cMacTabLightBorder);
				g.drawLine(w - 1, 0, w - 1, h);
			} else if (theTabPlacement == RIGHT) {
				g.setColor(cMacTabLightBorder);
				g.drawLine(0, 0, 0, h);
				g.setColor(cMacTabBorder);
				g.drawLine(w - 1, 0, w - 1, h);
			} else if (theTabPlacement == BOTTOM) {
				g.setColor(cMacTabLightBorder);
				g.drawLine(0, 0, w, 0);
				g.setColor(cMacTabBorder);
				g.drawLine(0, h - 1, w, h - 1);
			} else {
				if (bLeopard) {
					g.setColor(cLeopardLightBorder);
					g.drawLine(0, 0, w, 0);
					g.setColor(cLeopardDarkBorder);
					g.drawLine(0, 1, w, 1);
				} else {
					g.setColor(cMacTabBorder);
					g.drawLine(0, 0, w, 0);
				}
				g.setColor(cMacTabLightBorder);
				g.drawLine(0, h - 1, w, h - 1);
			}
		}
	}
}
