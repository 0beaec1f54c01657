/*
 * Provides a transparent glass pane that watches every mouse event in the application and calls
 * doExitAction when the pointer leaves its parent window's area. addToWindow must run first; it
 * installs the pane and registers the global listener. Events from outside the parent window are
 * ignored. A press and release pair suppresses exit handling while any button is held, and an exit
 * is also ignored while a popup is showing.
 */
package org.welrazo.v2c;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.welrazo.v2c.mac.V2CMacApplicationHandler;

public abstract class V2CMouseExitGlassPane extends JPanel implements AWTEventListener {
	private final Window vParentWindow;
	private boolean bMousePressed;

	public V2CMouseExitGlassPane(Window window){
		vParentWindow = window;
		setOpaque(false);
	}

	void addToWindow() {
		V2CSwingUtil.setGlassPane(vParentWindow, this);
		Toolkit.getDefaultToolkit().addAWTEventListener(this, java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	abstract void doExitAction(MouseEvent e);
	
	/**
	 * A point on the edge, such as x == 0, counts as outside. On Mac the current screen pointer
	 * position is used instead of the event's coordinates.
	 */
	private boolean isOutside(MouseEvent mouseEvent) {
		Point p;
		if (V2CApp.isMacintosh()) {
			p = V2CMacApplicationHandler.getMouseLocationOnScreen();
			SwingUtilities.convertPointFromScreen(p, this);
		} else {
			p = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(), this);
		}
		Dimension size = getSize();
		return (p.x <= 0 || p.y <= 0 || p.x >= size.width || p.y >= size.height);
	}

	public void eventDispatched(AWTEvent e) {
		if(e instanceof MouseEvent == false) {
			return;
		}
		MouseEvent mEvent = (MouseEvent)e;
		Component cmpEnone = mEvent.getComponent();
		if(cmpEnone == null) {
			return;
		}
		// The listener is registered toolkit-wide, so this filter keeps other windows from
		// changing bMousePressed or triggering an exit.
		if(SwingUtilities.isDescendingFrom(cmpEnone, vParentWindow) == false) {
			return;
		}
		switch(mEvent.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			 bMousePressed = true;
			 return;
		case MouseEvent.MOUSE_RELEASED:
			 bMousePressed = false;
			 return;
		case MouseEvent.MOUSE_EXITED:
			if (bMousePressed == false) {
				if (isOutside(mEvent) && V2CPopupListener.isShowing() == false) {
					doExitAction(mEvent);
				}
			}
		}
	}
	/**
	 * Reports no point as inside, so the pane never takes mouse events away from the components
	 * beneath it.
	 */
	public boolean contains(int x, int y) {
		return false;
	}
}
