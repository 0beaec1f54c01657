/*
 * Shows read-only text, plain or HTML, in a borderless JWindow that sizes and places itself to fit
 * its content and the screen. The constructors build the text component and a scroll pane that
 * fills the panel. showPopup then creates the window, registers the optional popup ID in the
 * shared static list and runs resizeWindow; componentResized may run it once more after layout. A
 * simple click closes the popup, a press near the left edge drags it instead, and leaving the
 * window can also close it.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class V2CTextPopup2
	extends JPanel
	implements V2CPopupPanel, ComponentListener
{
	JWindow jwPopupWindow;
	final JTextComponent jTextComponent;
	final JScrollPane jScrollPane;

	final boolean bCloseOnLinkClick;
	final boolean bCloseOnExit;
	/**
	 * When non-null, showPopup records this ID with its window so containsID can report that a
	 * popup with this ID is still on screen.
	 */
	final String sPopupID;

	/**
	 * Width cap in pixels applied in resizeWindow; zero or a negative value leaves only the screen
	 * and getMaxPopupSize as limits.
	 */
	int nMaxPopupWidth;
	boolean bPacked;
	/**
	 * Countdown that lets resizeWindow run at most twice after each reset to 1: the calls see 1
	 * and then 0 and pass, and the third sees -1 and returns.
	 */
	int nResizeCount;	
	/**
	 * Text component size after the last completed resize; an equal size makes resizeWindow return
	 * early, and setText clears it to force a new pass.
	 */
	Dimension dLastSize;

	final V2CPopupPos vPopupPos;

	V2CLink vLink;
	Object vKeyObject;

	/**
	 * Extra width added to the popup beside the text; the constructors that take an owner set it
	 * to zero.
	 */
	int nSBWidth = 20; // Scroll bar width
	JFrame vOwnerFrame;

	static private class IDAndWindow
	{
		final String sID;
		final Reference refWin;
		IDAndWindow(String sID, JWindow win) {
			this.sID = sID;
			// The weak reference lets a disposed window be garbage collected while still listed;
			// getWindow then returns null and the entry is pruned.
			refWin = new WeakReference(win);
		}
		JWindow getWindow() { return (JWindow)refWin.get(); }
		boolean isWindowVisible() { 
			final JWindow win = getWindow();
			return win != null && win.isVisible();
		}
	}

	/**
	 * Shared by all popups and guarded by synchronizing on the list itself; holds IDAndWindow
	 * entries.
	 */
	static final ArrayList vPopupIDs = new ArrayList();

	static boolean containsID(final String sID)
	{
		if (sID == null) return false;
		final ArrayList vPopupIDs = V2CTextPopup2.vPopupIDs;
		synchronized (vPopupIDs) {
			// Walks backwards so removing an entry does not shift the indices still to be visited;
			// entries whose window is gone or hidden are dropped as a side effect.
			for (int i = vPopupIDs.size() - 1; i >= 0; i--) {
				final IDAndWindow idw = (IDAndWindow)vPopupIDs.get(i);
				if (!idw.isWindowVisible()) {
					vPopupIDs.remove(i);
				} else if (sID.equals(idw.sID)) {
					return true;
				}
			}
		}
		return false;
	}

	public V2CTextPopup2(
		final String sText,
		final Point vPopupPoint,
		final Component owner
	)
	{
		this(sText, new V2CPopupPos(vPopupPoint), owner);
	}

	public V2CTextPopup2(
		final String sText,
		final V2CPopupPos vPopupPos,
		final Component owner
	)
	{
		this(sText, vPopupPos);
		// Popups built with an owner reserve no scroll bar width, unlike the default of 20.
		this.nSBWidth = 0;
		JFrame vOwnerFrame = null;
		if (owner != null) {
			// Only the owner of the window that contains the component is taken, and only if it is
			// a JFrame; otherwise the main frame is used.
			final Window vOwner = SwingUtilities.getWindowAncestor(owner);
			if (vOwner != null) {
				final Window ownerOwner = vOwner.getOwner();
				if (ownerOwner instanceof JFrame) {
					vOwnerFrame = (JFrame)ownerOwner;
				}
			}
		}
		if (vOwnerFrame == null) vOwnerFrame = V2CMain.v2cMain;
		this.vOwnerFrame = vOwnerFrame;
	}

	public V2CTextPopup2(
		final String sText,
		final Point vPopupPoint
	)
	{
		this(sText, false, new V2CPopupPos(vPopupPoint), null, 0, false, false, null);
	}

	public V2CTextPopup2(
		final String sText,
		final V2CPopupPos vPopupPos
	)
	{
		this(sText, false, vPopupPos, null, 0, false, false, null);
	}

	public V2CTextPopup2(
		final String sText,
		final boolean bHTML,
		final Point vPopupPoint,
		final V2CEvalScript vEvalScriptOutput,
		final int nMaxPopupWidth,
		final boolean bCloseOnExit,
		final boolean bTextFocusable,
		final String sPopupID
	)
	{
		this(
			sText,
			bHTML,
			new V2CPopupPos(vPopupPoint),
			vEvalScriptOutput,
			nMaxPopupWidth,
			bCloseOnExit,
			bTextFocusable,
			sPopupID
		);
	}

	public V2CTextPopup2(
		final String sText,
		final boolean bHTML,
		final V2CPopupPos vPopupPos,
		final V2CEvalScript vEvalScriptOutput,
		final int nMaxPopupWidth,
		final boolean bCloseOnExit,
		final boolean bTextFocusable,
		final String sPopupID
	)
	{
		super(new GridBagLayout());
		this.vPopupPos = vPopupPos;
		// Without script output, clicking a link always closes the popup.
		this.bCloseOnLinkClick = 
			vEvalScriptOutput == null || vEvalScriptOutput.getCloseOnLinkClick();
		this.bCloseOnExit = bCloseOnExit;
		this.nMaxPopupWidth = nMaxPopupWidth;
		this.sPopupID = sPopupID;
		
		final JTextComponent jTextComponent;
				
		if (bHTML) {
			final V2CHTMLPane jTextPane = new V2CHTMLPane(sText, vEvalScriptOutput);
			jTextComponent = jTextPane;
			jTextPane.listenToHyperlinkEvent(true);
			jTextPane.setBorder(BorderFactory.createEmptyBorder());
		} else {
			final JTextArea jTextArea = new JTextArea(sText);
			jTextComponent = jTextArea;
			jTextArea.addMouseListener(new V2CTCPopupListener(jTextArea));
			jTextArea.setMargin(new Insets(2, 4, 2, 4));
		}
		this.jTextComponent = jTextComponent;
		jTextComponent.setEditable(false);
		// Focusability is only ever turned off here; a true flag keeps the component's default.
		if (!bTextFocusable) jTextComponent.setFocusable(bTextFocusable);
		jTextComponent.setDragEnabled(true);
		jTextComponent.setFont(V2CSSFont.getDefaultFont().getAwtFont());
		jTextComponent.setBackground(V2CThreadPopup.cPopupBG); 
		jTextComponent.setForeground(V2CThreadStyle.getDefaultForeground());
		
		final ClickListener clickListener = new ClickListener();
		jTextComponent.addMouseListener(clickListener);
		jTextComponent.addMouseMotionListener(clickListener);
		jTextComponent.addComponentListener(this);
		
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
		final JScrollPane jScrollPane = new JScrollPane(jTextComponent);
		this.jScrollPane = jScrollPane;
		jScrollPane.setBorder(BorderFactory.createEmptyBorder());
		// With no horizontal scroll bar, text wider than the limit is fitted by line wrapping in
		// resizeWindow.
		jScrollPane.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
		);
		final GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
		// Fill and weights of 1.0 make the scroll pane take the panel's whole area, so the panel's
		// size follows the scroll pane's preferred size.
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;
		add(jScrollPane, c);
	}

	void setTextFocusable(final boolean bFocusable)
	{
		jTextComponent.setFocusable(bFocusable);
	}

	void setTextMargin(final Insets mi)
	{
		jTextComponent.setMargin(mi);
	}

	/**
	 * Returns true for every instance, whatever bCloseOnExit holds.
	 */
	public boolean isCloseOnExit() { return true; }

	void showPopup()
	{
		final JWindow jwPopupWindow = new JWindow(
			vOwnerFrame != null ? vOwnerFrame : V2CMain.v2cMain
		);
		this.jwPopupWindow = jwPopupWindow;
		final String sPopupID = this.sPopupID;
		if (sPopupID != null) {
			synchronized (vPopupIDs) {
				// Registered before the window is shown so containsID can match it once it becomes
				// visible.
				vPopupIDs.add(new IDAndWindow(sPopupID, jwPopupWindow));	
			}
			jwPopupWindow.addWindowListener(new WindowAdapter() {
				public void windowClosed(final WindowEvent evt) {
					final ArrayList vPopupIDs = V2CTextPopup2.vPopupIDs;
					synchronized (vPopupIDs) {
						for (int i = vPopupIDs.size() - 1; i >= 0; i--) {
							final IDAndWindow idw = (IDAndWindow)vPopupIDs.get(i);
							final JWindow win = idw.getWindow();
							// Stops at this window's own entry; entries with collected windows met
							// before it are removed along the way.
							if (win == jwPopupWindow) {
								vPopupIDs.remove(i);
								break;
							} else if (win == null) {
								vPopupIDs.remove(i);	
							}
						}
					}
				}
			});
		}
		
		jwPopupWindow.setContentPane(this);
		if (bCloseOnExit) new MouseExitGlassPane(jwPopupWindow).addToWindow();

		// Arms two resize passes: this call, and one more when the text component's first layout
		// fires componentResized.
		nResizeCount = 1;
		resizeWindow();
		jwPopupWindow.setVisible(true);
	}

	private void resizeWindow()
	{
		// The decrement happens before the size check below, so a pass that returns early still
		// uses up its turn.
		if (nResizeCount-- < 0) return;
		
		final JWindow jwPopupWindow = this.jwPopupWindow;
		if (jwPopupWindow == null) return;
		
		final V2CPopupPos vPopupPos = this.vPopupPos;	
		Point vPopupPoint = null;
		if (vPopupPos != null) vPopupPoint = vPopupPos.vNormalPopupPoint;
		// Without a preferred popup point the window's current location is used as the anchor.
		if (vPopupPoint == null) vPopupPoint = jwPopupWindow.getLocation();

		final JTextComponent jTextComponent = this.jTextComponent;	
		final Dimension ds = jTextComponent.getSize();
		final Dimension dLastSize = this.dLastSize;
		if (dLastSize != null && dLastSize.equals(ds)) return;
		
		final JScrollPane jScrollPane = this.jScrollPane;
		final Rectangle sr = V2CSwingUtil.getScreenBoundsAt(vPopupPoint);
		final Dimension dMaxPopupSize = V2CThreadPopup.getMaxPopupSize();
		final Insets pi = getInsets();
		final Insets si = jScrollPane.getInsets();
		
		int nTextWidthMax = 
			Math.min(dMaxPopupSize.width, sr.width - 2);
		if (nMaxPopupWidth > 0) {
			if (nTextWidthMax > nMaxPopupWidth) nTextWidthMax = nMaxPopupWidth;
		}
		int nTextHeightMax = Math.min(dMaxPopupSize.height, sr.height - 2);
		Dimension dTextSize = jTextComponent.getPreferredSize();

		// Example: preferred text width 300, no scroll pane insets, a 1-pixel line border and
		// nSBWidth 20 give 300 + 2 + 20 = 322.
		int popupWidth = 
			dTextSize.width + si.left + si.right + pi.left + pi.right + nSBWidth;
		
		// Example: text width 600 gives 622, above a 400 limit, so a JTextArea wraps, the width
		// becomes 400 and the pack reflows the text at that width before its height is read back.
		if (popupWidth > nTextWidthMax) {
			if (jTextComponent instanceof JTextArea) {
				((JTextArea)jTextComponent).setLineWrap(true);
			}
			popupWidth = nTextWidthMax;
			dTextSize.width = nTextWidthMax;
			jScrollPane.setPreferredSize(new Dimension(
				popupWidth, nTextHeightMax - si.top - si.bottom
			));
			
			jwPopupWindow.pack();
			dTextSize = jTextComponent.getPreferredScrollableViewportSize();
		}
		
		// Height is the text height plus insets, capped at the limit; taller text scrolls
		// vertically.
		int popupHeight =
			Math.min(
				dTextSize.height + si.top + si.bottom + pi.top + pi.bottom,
				nTextHeightMax
			);
		jScrollPane.setPreferredSize(new Dimension(popupWidth, popupHeight));
		
		int popupLeft = (int)vPopupPoint.getX();
		int popupTop = (int)vPopupPoint.getY();

		boolean bOutside = false;
		// Example: on a 0..1920 screen, left 1800 and width 400 give 2202 > 1920, so the left edge
		// becomes 1920 - 400 - 1 = 1519.
		if (popupLeft + popupWidth + 2 > sr.x + sr.width) {
			bOutside = true;
			popupLeft = sr.x + sr.width - popupWidth - 1;
			if (vPopupPos != null) {
				final Point vPopupMouse = vPopupPos.vMousePoint;
				final Rectangle vPopupRect = vPopupPos.vPopupRegion;
				if (	vPopupMouse != null &&
					vPopupRect != null &&
					popupLeft <= vPopupMouse.x	) 
				{
					popupTop = vPopupMouse.y + 3;
					if (popupTop >= vPopupRect.y + vPopupRect.height) {
						popupTop = vPopupRect.y + vPopupRect.height - 1;
					}
				}
			}
		}
		
		// A bottom overflow lifts the popup so it ends 1 pixel above the screen's lower edge.
		if (popupTop + popupHeight + 2 > sr.y + sr.height) {
			bOutside = true;
			popupTop = sr.y + sr.height - popupHeight - 1;
		}
		
		if (bOutside) jwPopupWindow.setLocation(popupLeft, popupTop);
		
		jwPopupWindow.setLocation(popupLeft, popupTop);
		jwPopupWindow.pack();
		bPacked = true;	
		// Stores the size the text component has at this point, so a later componentResized with
		// the same size does nothing.
		this.dLastSize = jTextComponent.getSize();
	}

	public void closePopupWindow()
	{
		// Disposal is deferred to a later event-queue pass, so mouse handlers that call this
		// finish first; disposing fires windowClosed, which unregisters the popup ID.
		EventQueue.invokeLater(new Runnable() {
			public void run() { jwPopupWindow.dispose(); }
		});
	}

	/**
	 * Valid only after showPopup, which sets jwPopupWindow.
	 */
	Point getWindowLocation() { return jwPopupWindow.getLocation(); }

	public void setText(final String sText)
	{
		jTextComponent.setText(sText);
		// Before the first resizeWindow has finished, showPopup will size the window, so only an
		// already packed popup is resized here.
		if (bPacked) {
			this.dLastSize = null;
			this.nResizeCount = 1;
			resizeWindow();
		}
	}

	String getText()
	{
		return jTextComponent.getText();
	}

	void copyText()
	{
		final JTextComponent jTextComponent = this.jTextComponent;
		if (jTextComponent instanceof V2CHTMLPane) {
			((V2CHTMLPane)jTextComponent).copyText();
		} else {
			// With nothing selected the whole text is copied.
			String sText = jTextComponent.getSelectedText();
			if (sText == null) sText = jTextComponent.getText();
			V2CMain.copyString(sText);
		}
	}

	void setLink(V2CLink l)
	{
		vLink = l;
	}

	V2CLink getLink()
	{
		return vLink;
	}

	void setKeyObject(final Object o)
	{
		vKeyObject = o;
	}

	boolean checkKeyObject(final Object o)
	{
		// Matches by identity only; a null argument never matches.
		return (o != null && o == vKeyObject);
	}

	boolean checkKeyObjectEq(final Object o)
	{
		// Matches by equals, unlike checkKeyObject; a null argument never matches.
		return (o != null && o.equals(vKeyObject));
	}

	public void componentResized(final ComponentEvent e)
	{
		// Every text resize leads here, but nResizeCount and dLastSize stop repeated passes.
		resizeWindow();
	}

	public void componentMoved(final ComponentEvent e) {}
	public void componentShown(final ComponentEvent e) {}
	public void componentHidden(final ComponentEvent e) {}

	private class MouseExitGlassPane extends V2CMouseExitGlassPane
	{
		MouseExitGlassPane(final JWindow win) { super(win); }
		/**
		 * Installed only when bCloseOnExit is true, so leaving the window closes the popup.
		 */
		void doExitAction(final MouseEvent me) {
			closePopupWindow();
		}
	}

	private class ClickListener extends MouseAdapter implements MouseMotionListener
	{
		boolean bDragWindow;
		boolean bCursorSet;
		int nLastX, nLastY;
		Rectangle rScreenBounds;
		
		public void mouseClicked(final MouseEvent e)
		{ 
			// When links should not close the popup, a click on a link is ignored.
			if (	!bCloseOnLinkClick &&
				jTextComponent instanceof V2CHTMLPane &&
				((V2CHTMLPane)jTextComponent).isLinkEntered()	) return;
			
			if (V2CSwingUtil.isSimpleClick(e)) closePopupWindow();
		}

		public void mouseMoved(final MouseEvent e)
		{
		}

		public void mouseDragged(final MouseEvent e)
		{
			// Only a press that started a drag moves the window; the event is then consumed.
			if (!bDragWindow) return;
			e.consume();
			Rectangle rScreenBounds = this.rScreenBounds;
			// Screen bounds are looked up once per drag, at the point where it started, and reused
			// for each move.
			if (rScreenBounds == null) {
				rScreenBounds = V2CSwingUtil.getScreenBoundsAt(new Point(nLastX, nLastY));
				this.rScreenBounds = rScreenBounds;
			}
			final Point vCursorPoint = V2CSwingUtil.getMouseLocationOnScreen(e);
			int dx = vCursorPoint.x - nLastX;
			int dy = vCursorPoint.y - nLastY;
			// The last point follows the mouse even when clamping stops the window, so the window
			// moves by the mouse's own delta.
			nLastX = vCursorPoint.x;
			nLastY = vCursorPoint.y;
			final Rectangle wb = jwPopupWindow.getBounds();
			int tx = wb.x + dx;
			int ty = wb.y + dy;
			if (rScreenBounds == null) return;
			// Keeps the window at least 1 pixel inside each screen edge; example: bounds x 0,
			// width 1920, window width 400 and tx 1600 gives tx = 1920 - 400 - 1 = 1519.
			if (tx < rScreenBounds.x + 1) {
				tx = rScreenBounds.x + 1;
			} else if (tx + wb.width > rScreenBounds.x + rScreenBounds.width - 1) {
				tx = rScreenBounds.x + rScreenBounds.width - wb.width - 1;
			}
			if (ty < rScreenBounds.y + 1) {
				ty = rScreenBounds.y + 1;
			} else if (ty + wb.height > rScreenBounds.y + rScreenBounds.height - 1) {
				ty = rScreenBounds.y + rScreenBounds.height - wb.height - 1;
			}

			if (tx == wb.x && ty == wb.y) return;
			
			jwPopupWindow.setLocation(tx, ty);
			// The move cursor is set only once the window has actually moved.
			if (!bCursorSet) {
				bCursorSet = true;
				jTextComponent.setCursor(
					Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
				);	
			}
		}

		public void mousePressed(final MouseEvent evt)
		{
			rScreenBounds = null;
			// A drag starts only from a simple press within 20 pixels of the text component's left
			// edge.
			bDragWindow = V2CSwingUtil.isSimpleClick(evt) && evt.getPoint().x < 20;
			if (bDragWindow) {
				Point vPoint = evt.getPoint();
				// Screen coordinates are needed because the window moves under the mouse, which
				// changes component-relative points.
				SwingUtilities.convertPointToScreen(
					vPoint, evt.getComponent()
				);
				nLastX = vPoint.x;
				nLastY = vPoint.y;
			}
		}

		public void mouseReleased(final MouseEvent evt)
		{
			if (!bDragWindow) return;
			if (bCursorSet) {
				bCursorSet = false;
				jTextComponent.setCursor(Cursor.getDefaultCursor());
			}
		}

		public void mouseExited(final MouseEvent e)
		{
			// A popup whose text cannot take focus closes when the mouse leaves while the
			// application has no focus.
			if (!jTextComponent.isFocusable() && !V2CMain.hasFocusInApplication()) {
				closePopupWindow();
			}
		}
	}
}
