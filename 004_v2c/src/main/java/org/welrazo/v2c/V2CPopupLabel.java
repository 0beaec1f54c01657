/*
 * Shows one shared popup label over a component, either as a lightweight child of the owner
 * window's popup layer or inside its own JWindow when it would stick out of that layer or overlap
 * the main window's selected display panel after JDIC use. setParameters must run before
 * showLabel, since it records the owner, bounds and text. Presses, drags and releases on the label
 * are forwarded to the owner, wheel events go to the component beneath the pointer, and a
 * ten-second timer hides the label once the pointer is outside it.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class V2CPopupLabel
	extends JLabel implements ActionListener, MouseWheelListener
{
	/**
	 * Single shared instance, created lazily by getInstance; the static owner and exit listener
	 * belong to it.
	 */
	private static V2CPopupLabel vPopupLabel;
	/**
	 * Component the label currently belongs to; showLabel and hideLabel act only for this
	 * component, and every hide resets it to null.
	 */
	static Component cmpOwner;
	static MouseInputListener milExitListener;

	/**
	 * Weak reference to the heavyweight window, so getWindow(false, ...) may return null once
	 * nothing else holds the window.
	 */
	Reference refWindow;
	Color cBorderColor = V2CThreadStyle.getDefaultForeground();

	boolean bHeavyweight;
	/**
	 * Set by a queued hide; a show that runs first clears it, so the queued hide then does
	 * nothing.
	 */
	boolean bHideRequest;
	/**
	 * Bounds from setParameters: layered-pane coordinates in lightweight mode, screen coordinates
	 * in heavyweight mode.
	 */
	Rectangle rBounds;
	/**
	 * True while a button pressed on the label is down; setLabelVisible drops every request until
	 * release or dragDropEnd clears it.
	 */
	boolean bPressed;
	/**
	 * Set when a press shrank the label to 0x0; showLabel restores the preferred size.
	 */
	boolean bShrinked;

	final Timer tHideTimer;
	DragGestureRecognizer dgRecognizer;
	V2CDnDTree vDnDTree;

	//////////////////////////////////////////////////////////////////////

	static V2CPopupLabel getInstance() {
		return getInstance(true);
	}

	static V2CPopupLabel getInstance(boolean bCreate) {
		if (bCreate && vPopupLabel == null)
			vPopupLabel = new V2CPopupLabel();
		return vPopupLabel;
	}

	static void hideAll() {
		V2CPopupLabel vPopupLabel = getInstance(false);
		if (vPopupLabel != null)
			vPopupLabel.setLabelVisible(false);
	}

	static Component getOwner() {
		return cmpOwner;		
	}

	/**
	 * Moves the exit listener onto the instance, creating it if needed, for both mouse and motion
	 * events; null only removes the old one.
	 */
	static void setExitListener(MouseInputListener milNew) {
		V2CPopupLabel vPopupLabel = getInstance(true);
		MouseInputListener milOld = milExitListener;
		if (milOld != null) {
			vPopupLabel.removeMouseListener(milOld);
			vPopupLabel.removeMouseMotionListener(milOld);
		}
		if ((milExitListener = milNew) != null) {
			vPopupLabel.addMouseListener(milNew);
			vPopupLabel.addMouseMotionListener(milNew);
		}
	}

	//////////////////////////////////////////////////////////////////////

	public V2CPopupLabel() {
		super();
		this.setBorder(BorderFactory.createLineBorder(cBorderColor, 1));
		this.setOpaque(true);
		this.setBackground(new Color(255, 255, 200));
		TempMouseListener vTempMouseListener = new TempMouseListener();
		this.addMouseListener(vTempMouseListener);
		this.addMouseMotionListener(vTempMouseListener);
		this.addMouseWheelListener(this);

		// Fires once, ten seconds after each show; actionPerformed then hides the label unless the
		// pointer is on it or a button is down.
		tHideTimer = new Timer(10 * 1000, this);
		tHideTimer.setRepeats(false);
	}

	JWindow getWindow() {
		return getWindow(false, null);
	}

	JWindow getWindow(Window owner) {
		return getWindow(true, owner);		
	}

	/**
	 * A JWindow's owner is fixed when it is constructed, so a cached window with a different owner
	 * is disposed and replaced.
	 */
	JWindow getWindow(boolean bCreate, Window owner) {
		JWindow vWindow = (refWindow == null) ? null : (JWindow)refWindow.get();
		if (bCreate) {
			if (vWindow != null && vWindow.getOwner() != owner) {
				vWindow.dispose();
				vWindow = null;
			}
			if (vWindow == null)
				refWindow = new WeakReference(vWindow = new JWindow(owner));
		}
		return vWindow;
	}

	private void setVisible0(boolean bShow) {
		final JWindow vWindow = getWindow();
		// The heavyweight hide runs in a later event, so a show arriving first clears bHideRequest
		// and the window stays up.
		if (bHeavyweight) {
			if (vWindow != null) {
				if (bShow) {
					bHideRequest = false;
					vWindow.setVisible(true);
				} else {
					bHideRequest = true;
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							if (bHideRequest) {
								bHideRequest = false;
								vWindow.setVisible(false);
							}
						}
					});
				}
			}
		} else {
			// In lightweight mode a still-visible heavyweight window is hidden at once, so the two
			// never show together.
			if (bShow && vWindow != null && vWindow.isVisible()) {
				bHideRequest = false;
				vWindow.setVisible(false);
			}
			setVisible(bShow);
		}
	}

	/**
	 * Returns null for any other window type, and for a null window.
	 */
	static JLayeredPane getLayeredPane(Window w) {
		if (w instanceof JFrame)
			return ((JFrame)w).getLayeredPane();
		if (w instanceof JWindow)
			return ((JWindow)w).getLayeredPane();
		if (w instanceof JDialog)
			return ((JDialog)w).getLayeredPane();
		return null;
	}

	//////////////////////////////////////////////////////////////////////

	void dragDropEnd() {
		bPressed = false;
		setLabelVisible(false);
	}

	private void setLabelVisible(boolean bShow) {
		if (bPressed)
			return;

		if (tHideTimer.isRunning())
			tHideTimer.stop();

		if (bShow) {
			// The label's drag gesture recognizer follows the owner when it is a V2CDnDTree, so a
			// drag started on the label goes to that tree; the listener is swapped only when the
			// tree changes.
			V2CDnDTree vTree = (cmpOwner instanceof V2CDnDTree) ? (V2CDnDTree)cmpOwner : null;
			V2CDnDTree vDnDTree = this.vDnDTree;
			if (vTree != vDnDTree) {
				if ((this.vDnDTree = vTree) != null) {
					if (dgRecognizer == null) {
						dgRecognizer = DragSource.getDefaultDragSource() .createDefaultDragGestureRecognizer(
							this, DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, vTree
						);
					} else {
						if (vDnDTree != null)
							dgRecognizer.removeDragGestureListener(vDnDTree);
						// The recognizer takes a single listener; an exception from adding one is
						// swallowed.
						try {
							dgRecognizer.addDragGestureListener(vTree);
						} catch (Exception e) {}
					}
				} else {
					// The owner is no longer a tree, so drag gestures stop going to the old tree.
					dgRecognizer.removeDragGestureListener(vDnDTree);
				}
			}

			Container cParent = this.getParent();
			Window wCurrentOwner = SwingUtilities.getWindowAncestor(cmpOwner);
			Window wOldOwner = SwingUtilities.getWindowAncestor(this);

			if (bHeavyweight) {
				JWindow vWindow = getWindow(wCurrentOwner);
				// True when the label is not yet inside this window, for example on first show or
				// after getWindow replaced the window for a new owner.
				boolean bChanged = (wOldOwner != vWindow);

				// 子ウィンドウの上に移動する
				if (bChanged) {
					boolean bVisible = this.isVisible();
					// The label leaves its old parent, and the area it covered is repainted if it
					// was showing, so no stale image remains.
					if (cParent != null) {
						Rectangle rBounds = this.getBounds();
						cParent.remove(this);
						if (bVisible && wOldOwner instanceof Window)
							cParent.repaint(rBounds.x, rBounds.y, rBounds.width, rBounds.height);
					}
					// A lightweight hide left the label itself invisible, so it is made visible
					// before it moves into the window.
					if (!bVisible)
						this.setVisible(true);
					vWindow.getContentPane().add(this, BorderLayout.CENTER);
				}

				vWindow.pack();
				// Keeps the window horizontally on its screen: on a screen spanning x 0 to 1920, a
				// 300-wide label at x 1800 moves to 1620. The rBounds field is changed in place.
				if (rBounds != null) {
					Rectangle rScreenBounds = V2CSwingUtil.getScreenBoundsAt(rBounds.x, rBounds.y);
					if (rBounds.x < rScreenBounds.x)
						rBounds.x = rScreenBounds.x;
					if (rBounds.x + rBounds.width > rScreenBounds.x + rScreenBounds.width)
						rBounds.x = rScreenBounds.x + rScreenBounds.width - rBounds.width;
					vWindow.setBounds(rBounds);
				}
			} else {
				// 親ウィンドウ上に
				boolean bChanged = wCurrentOwner != wOldOwner;

				if (bChanged && cParent != null) {
					Rectangle rBounds = this.getBounds();
					cParent.remove(this);
					if (this.isVisible() && wOldOwner instanceof Window)
						cParent.repaint(rBounds.x, rBounds.y, rBounds.width, rBounds.height);
				}

				// Here rBounds is the field in layered-pane coordinates; the local copy above only
				// marks the area to repaint.
				if (rBounds != null)
					this.setBounds(rBounds);

				if (bChanged) {
					JLayeredPane vLayeredPane = getLayeredPane(wCurrentOwner);
					if (vLayeredPane != null)
						vLayeredPane.add(this, JLayeredPane.POPUP_LAYER);
				}
			}
		}

		setVisible0(bShow);

		// Each show restarts the timer; each hide forgets the owner, so showLabel is ignored until
		// setParameters names an owner again.
		if (bShow)
			tHideTimer.start();
		else
			cmpOwner = null;
	}

	/**
	 * Undoes the 0x0 shrink from an earlier press, then shows only for the component last given to
	 * setParameters.
	 */
	void showLabel(Component c) {
		if (bShrinked) {
			bShrinked = false;
			setSize(getPreferredSize());
		}
		if (c == cmpOwner)
			setLabelVisible(true);
	}

	void hideLabel(Component c) {
		if (c == cmpOwner)
			setLabelVisible(false);
	}

	void setVisible(Component c, boolean bShow) {
		if (bShow)
			showLabel(c);
		else
			hideLabel(c);
	}

	/**
	 * Changes the caller's rectangle: it is converted to layered-pane coordinates and grown by one
	 * pixel on each side, so (10,20,100,16) on an owner at (5,5) becomes (14,24,102,18). The owner
	 * must sit in a JFrame, JWindow or JDialog, because the layered pane is used without a null
	 * check.
	 */
	void setParameters(Component vOwner, Rectangle rBounds, Object oText) {
		cmpOwner = vOwner;
		Window wOwner = SwingUtilities.getWindowAncestor(vOwner);

		JLayeredPane vLayeredPane = getLayeredPane(wOwner);

		Point point = SwingUtilities.convertPoint(vOwner, rBounds.x, rBounds.y, vLayeredPane);
		rBounds.x = point.x - 1;
		rBounds.y = point.y - 1;
		rBounds.width += 2;
		rBounds.height += 2;

		// Only the horizontal extent is checked: the label goes heavyweight if it passes the left
		// or right edge of the layered pane.
		boolean bHeavyweight = rBounds.x < 0 || rBounds.x + rBounds.width > vLayeredPane.getWidth();
		if (!bHeavyweight && wOwner == V2CMain.v2cMain && V2CWebBrowserUtil.hasJDICBeenUsed()) {
			// メインウィンドウ内の JDIC ブラウザとの干渉を避ける
			V2CTabbedPane vDisplayPane = V2CMain.getDisplayPane();
			if (vDisplayPane.isShowing()) {
				V2CPanel vPanel = vDisplayPane.getSelectedPanel();
				if (vPanel instanceof Component) {
					Component cPanel = (Component)vPanel;
					Container cParent = cPanel.getParent();
					if (cParent != null) {
						Rectangle rPanelBounds = SwingUtilities.convertRectangle(
							cParent, cPanel.getBounds(), vLayeredPane
						);
						bHeavyweight = rBounds.intersects(rPanelBounds);
					}
				}
			}
		}

		this.bHeavyweight = bHeavyweight;

		this.setPreferredSize(new Dimension(rBounds.width, rBounds.height));
		// The window is placed in screen coordinates, so only heavyweight mode converts the
		// origin.
		if (bHeavyweight) {
			Point pt = new Point(rBounds.x, rBounds.y);
			SwingUtilities.convertPointToScreen(pt, vLayeredPane);
			rBounds.x = pt.x;
			rBounds.y = pt.y;
		}
		this.rBounds = rBounds;

		// Only a JLabel supplies text and font, with colors taken from the thread style; any other
		// value keeps the previous text. The border is rebuilt only when the foreground color
		// changed.
		if (oText instanceof JLabel) {
			JLabel vLabel = (JLabel)oText;
			this.setText(vLabel.getText());
			this.setFont(vLabel.getFont());
			Color cFG = V2CThreadStyle.getDefaultForeground();
			this.setForeground(cFG);
			this.setBackground(V2CThreadStyle.getDefaultBackground());
			if (!cBorderColor.equals(cFG))
				setBorder(BorderFactory.createLineBorder(cBorderColor = cFG, 1));
		}
	}

	//////////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent ae) {
		// Hides only if the pointer location is known and lies outside the label; otherwise the
		// label stays up with the timer stopped until the next show or hide.
		if (isVisible() && !bPressed) {
			Point point = V2CSwingUtil.getMouseLocation(V2CPopupLabel.this);
			if (point != null && !this.contains(point))
				setLabelVisible(false);
		}
	}

	/**
	 * The wheel event is re-sent to the deepest component under the pointer in the owner's window,
	 * then the label hides, so scrolling over the label reaches what lies beneath it.
	 */
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		if (cmpOwner == null)
			return;
		Window w = SwingUtilities.getWindowAncestor(cmpOwner);
		if (w == null)
			return;
		Point point = mwe.getPoint();
		Container vContentPane = V2CSwingUtil.getContentPane(w);
		point = SwingUtilities.convertPoint(mwe.getComponent(), point, vContentPane);
		Component c = SwingUtilities.getDeepestComponentAt(
			vContentPane, (int)point.getX(), (int)point.getY()
		);

		if (c != null) {
			c.dispatchEvent(new MouseWheelEvent(c,
				mwe.getID(), mwe.getWhen(), mwe.getModifiersEx(),
				(int)point.getX(), (int)point.getY(), mwe.getClickCount(),
				mwe.isPopupTrigger(), mwe.getScrollType(), mwe.getScrollAmount(), mwe.getWheelRotation()));
		}
		setLabelVisible(false);
	}

	//////////////////////////////////////////////////////////////////////

	private class TempMouseListener extends MouseInputAdapter {
		/**
		 * Decided on each press and reused for the drags and the release that follow.
		 */
		boolean bIgnore;

		public void mouseDragged(MouseEvent me) {
			redispatchMouseEvent(me, false);
		}

		/**
		 * Forwards the press first, then shrinks the label, or its window in heavyweight mode, to
		 * 0x0 so it no longer covers the owner.
		 */
		public void mousePressed(MouseEvent me) {
			bPressed = true;
			redispatchMouseEvent(me, true);
			bShrinked = true;
			if (bHeavyweight) {
				JWindow w = getWindow();
				if (w != null)
					w.setSize(0, 0);
			} else {
				setSize(0, 0);
			}
		}

		/**
		 * Clears bPressed before hiding, or setLabelVisible would drop the hide.
		 */
		public void mouseReleased(MouseEvent me) {
			bPressed = false;
			redispatchMouseEvent(me, false);
			setLabelVisible(false);
		}

		public void mouseExited(MouseEvent me) {
			if (!bPressed)
				setLabelVisible(false);
		}

		private void redispatchMouseEvent(MouseEvent me, boolean bIsPress) {
			if (cmpOwner == null)
				return;
			// A press is forwarded, with its drags and release, only if its point lies in the
			// owner's viewport view rectangle; an owner whose parent is not a JViewport gets no
			// forwarded events.
			if (bIsPress) {
				Point point = me.getPoint();
				Component c = me.getComponent();
				point = SwingUtilities.convertPoint(c, point, cmpOwner);
				c = cmpOwner.getParent();
				if (c instanceof JViewport) {
					bIgnore = !((JViewport)c).getViewRect().contains(point);
				} else {
					bIgnore = true;
				}
			}
			if (bIgnore)
				return;

			Point point = me.getPoint();
			Component c = me.getComponent();
			point = SwingUtilities.convertPoint(c, point, cmpOwner);
			int nClick = me.getClickCount();
			// Before Java 1.5, a release with a click count of 0 is forwarded with a count of 1.
			if (V2CApp.javaVersionLessThan(1, 5)) {
				if (nClick == 0 && me.getID() == MouseEvent.MOUSE_RELEASED)
					nClick = 1;
			}

			// The copy targets the owner, with the pointer position converted into the owner's
			// coordinates.
			MouseEvent me1 = new MouseEvent(
				cmpOwner, me.getID(), me.getWhen(), me.getModifiersEx(),
				(int)point.getX(), (int)point.getY(), nClick,
				me.isPopupTrigger(), me.getButton()
			);
			cmpOwner.dispatchEvent(me1);
		}
	}
}
