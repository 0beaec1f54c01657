/*
 * Shows one content component filling the panel, with two transparent strips over its left and
 * right edges. Hovering or dragging over a strip starts a one-shot timer that asks V2CMain to pop
 * up the tree pane on that side, and leaving the strip stops it. V2CCenterLayout calls
 * doLayoutWorks to stretch the content and place the strips at widths taken from V2CMain. The
 * timer is static and shared across panels, created lazily on first use.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/*
 * V2CCenterPanel.java
 */

public class V2CCenterPanel extends JPanel implements ActionListener {

	/**
	 * Null until the first startPopupTimer call and again after popupDelayChanged discards it.
	 */
	static Timer tTimer;

	static void popupDelayChanged() {
		if (tTimer != null) {
			if (tTimer.isRunning())
				tTimer.stop();
			tTimer = null;
		}
	}

	JComponent jcContent;

	/**
	 * Built in a field initializer, before the constructor runs. The strips are added before any
	 * content so they sit above it in Swing's z-order and receive the mouse first.
	 */
	JPanel jpLeft = createJPanel(true);
	JPanel jpRight;

	boolean bMouseOnLeft;

	public V2CCenterPanel() {
		super(new V2CCenterLayout());
		add(jpLeft);
		jpRight = createJPanel(false);
		add(jpRight);
	}

	private JPanel createJPanel(boolean bLeft) {

		JPanel jpPopup = new JPanel();
		jpPopup.setOpaque(false);
		jpPopup.setVisible(false);
		(melListener = new MouseExitListener(bLeft)).addListeners(jpPopup);

		// Every drag is rejected; the drop target serves only to notice a drag over the strip and
		// start the popup timer.
		new DropTarget(jpPopup, new DnDListener(bLeft));

		return jpPopup;
	}

	/**
	 * Re-lays out right away so a strip that just became visible gets its bounds without waiting
	 * for the next layout pass.
	 */
	void setPopupEnabled() {
		jpLeft.setVisible(V2CMain.canPopupTreePane(true));
		jpRight.setVisible(V2CMain.canPopupTreePane(false));
		layoutPanes();
	}

	void addContent(JComponent jcContent) {
		this.jcContent = jcContent;
		add(jcContent);
		melListener.setParent(jcContent);
	}

	/**
	 * The component is removed even when it is not the current content; the field is cleared only
	 * when it matches.
	 */
	void removeContent(JComponent jcContent) {
		if (jcContent == this.jcContent)
			this.jcContent = null;
		remove(jcContent);
	}

	static Class writePanelClass;

	MouseExitListener melListener;

	@Override
	public void actionPerformed(ActionEvent aEvent) {
		V2CMain.popupTreePane(bMouseOnLeft);
	}

	/**
	 * Reuses the shared timer and only updates its initial delay if V2CMain.nPopupTreePaneDelay
	 * changed. A timer already running is neither restarted nor switched to the other side.
	 */
	void startPopupTimer(boolean bOnLeft) {
		Timer tTimer = V2CCenterPanel.tTimer;
		if (tTimer != null) {
			if (tTimer.getInitialDelay() != V2CMain.nPopupTreePaneDelay)
				tTimer.setInitialDelay(V2CMain.nPopupTreePaneDelay);
		} else {
			tTimer = new Timer(V2CMain.nPopupTreePaneDelay, this);
			tTimer.setRepeats(false);
			V2CCenterPanel.tTimer = tTimer;
		}
		if (!tTimer.isRunning()) {
			bMouseOnLeft = bOnLeft;
			tTimer.start();
		}
	}

	void stopPopupTimer() {
		Timer tTimer = V2CCenterPanel.tTimer;
		if (tTimer != null && tTimer.isRunning())
			tTimer.stop();
	}

	void doLayoutWorks() {
		if (jcContent != null)
			jcContent.setBounds(0, 0, getWidth(), getHeight());
		layoutPanes();
	}

	/**
	 * Hidden strips keep whatever bounds they had. For example, a width of 800 and a right width
	 * of 20 put the right strip at x 780, spanning the full height.
	 */
	private void layoutPanes() {

		int nHeight = getHeight();

		if (jpLeft.isVisible()) {
			jpLeft.setBounds(0, 0,
					 V2CMain.nPopupTreePaneLWidth, nHeight);
		}
		if (jpRight.isVisible()) {
			int nRWidth = V2CMain.nPopupTreePaneRWidth;
			jpRight.setBounds(getWidth() - nRWidth, 0,
								  nRWidth, nHeight);
		}
	}

	public Dimension preferredLayoutSize() {
		return jcContent != null ? jcContent.getPreferredSize() : new Dimension(100, 100);
	}

	public Dimension minimumLayoutSize() {
		return jcContent != null ? jcContent.getMinimumSize() : new Dimension(100, 100);
	}

	private class MouseExitListener extends V2CMouseExitListener {

		final boolean bLeft;

		MouseExitListener(boolean bLeft) { this.bLeft = bLeft; }

		@Override
		void doExitAction(MouseEvent mEvent) {
			stopPopupTimer();
		}

		@Override
		public void mouseEntered(MouseEvent mEvent) {

			// Reacts only when no mouse button or modifier key is held and the main window is
			// focused or active. It does nothing when the pointer is over a part of the content
			// inside V2CWritePanel, whose class is loaded by name once and cached.
			if (mEvent.getModifiersEx() == 0 &&
						(V2CMain.v2cMain.isFocused() ||
								V2CMain.v2cMain.isActive())) {

				if ((jcContent != null)) {

					Point ptPoint = SwingUtilities.convertPoint(
						mEvent.getComponent(), mEvent.getPoint(),
															jcContent);
					Component win = SwingUtilities.getDeepestComponentAt(
															jcContent, ptPoint.x, ptPoint.y);
					if ((win != null) && SwingUtilities.getAncestorOfClass(
											writePanelClass == null ?
												writePanelClass = loadClass("org.welrazo.v2c.V2CWritePanel") :
													writePanelClass, win) != null)
						return;
				}
				startPopupTimer(bLeft);
			}
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying it
	 * as cause, so the caller needs no catch.
	 */
	static Class loadClass(String sClass) {
		try {
			return Class.forName(sClass);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	private class DnDListener implements DropTargetListener {

		final boolean bLeft;

		DnDListener(boolean bLeft) { this.bLeft = bLeft; }

		@Override
		public void dragEnter(DropTargetDragEvent dtDragEvent) {
			dtDragEvent.rejectDrag();
			startPopupTimer(bLeft);
		}

		@Override
		public void dragOver(DropTargetDragEvent dtDragEvent) {
			dtDragEvent.rejectDrag();
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent dtDragEvent) {
			dtDragEvent.rejectDrag();
		}

		@Override
		public void dragExit(DropTargetEvent dtDragEvent) {
			stopPopupTimer();
		}

		@Override
		public void drop(DropTargetDropEvent dtDropEvent) {
			dtDropEvent.rejectDrop();
		}
	}
}
