/*
 * Mouse listener that forwards events from the component it is attached to onto the deepest
 * visible child of jcParent under the pointer that has listeners. It also calls doExitAction when
 * the pointer leaves with no button held. cmpTarget is chosen again on press and on move, but kept
 * through a drag, so drag and release go to the component that got the press. If jcParent is null,
 * nothing is forwarded.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

import org.welrazo.v2c.mac.V2CMacApplicationHandler;

public abstract class V2CMouseExitListener implements MouseInputListener, MouseWheelListener {
	JComponent jcParent;
	/**
	 * bButtonDown blocks exit handling between press and release. bDragged is reset on each press
	 * and set by each drag.
	 */
	boolean bDragged, bButtonDown;
	Component cmpTarget;

	public V2CMouseExitListener() {
		this(null);
	}
	
	public V2CMouseExitListener(JComponent parent) {
		this.jcParent = parent;
	}
	
	void addListeners(JComponent jc) {
		jc.addMouseListener(this);
		jc.addMouseMotionListener(this);
		jc.addMouseWheelListener(this);
	}
	
	void setParent(JComponent parent) {
		this.jcParent = parent;
	}
	
	abstract void doExitAction(MouseEvent e);
	
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Same edge rule as the glass pane: a zero or full-size coordinate counts as outside. On Mac
	 * the screen pointer is converted into the event component's space.
	 */
	boolean isOutside(MouseEvent mouseEvent) {
		Point p;
		if (V2CApp.isMacintosh()){
			p = V2CMacApplicationHandler.getMouseLocationOnScreen();
			SwingUtilities.convertPointFromScreen(p, mouseEvent.getComponent());
		} else {
			p = mouseEvent.getPoint();
		}
		Dimension size = mouseEvent.getComponent().getSize();
		return (p.x <= 0 || p.y <= 0 || p.x >= size.width || p.y >= size.height);
	}

	public void mouseExited(MouseEvent e) {
		if (bButtonDown == false) {
			if (isOutside(e)) {
				doExitAction(e);
			}
		}
	}
	public void mousePressed(MouseEvent e) {
		bButtonDown = true;
		bDragged = false;
		redispatchMouseEvent(e, true, false);
	}
	public void mouseReleased(MouseEvent e) {
		bButtonDown = false;
		redispatchMouseEvent(e, false, false);
		// Cleared after the release is forwarded, so the mouseClicked that follows resolves its
		// target afresh using the non-motion listener check.
		cmpTarget = null;
	}
	public void mouseDragged(MouseEvent e) {
		bDragged = true;
		redispatchMouseEvent(e, false, true);
	}
	public void mouseMoved(MouseEvent e) {
		redispatchMouseEvent(e, true, true);
	}
	public void mouseClicked(MouseEvent e) {
		redispatchMouseEvent(e, false, false);
	}

    /**
     * The event point is treated as being in jcParent's coordinates and converted into the
     * target's. A new event is built on the target with the same ID, time, modifiers, click count
     * and button.
     */
    private void redispatchMouseEvent(MouseEvent e, boolean reset, boolean isMotion) {
    	if (jcParent == null) return;
        Point pParent = e.getPoint();
        if (reset || cmpTarget == null) {
        	cmpTarget = getDeepestComponentAt(jcParent, (int) pParent.getX(), (int) pParent.getY(), isMotion);
        }
        if (cmpTarget == null){ // 座標がjcParent内になければnullが返る
        	return;
        }
        Point pTarget = SwingUtilities.convertPoint(jcParent, pParent, cmpTarget);
        // Dispatch the event.
        cmpTarget.dispatchEvent(new MouseEvent(
                cmpTarget, e.getID(), e.getWhen(), e.getModifiersEx(),
                (int) pTarget.getX(), (int) pTarget.getY(), e.getClickCount(),
                e.isPopupTrigger(), e.getButton()));
    }

    /**
     * Scans children from index 0 and returns the first visible hit that has listeners of the
     * requested kind; if none matches, it returns parent itself. Example: for a point (50,20) and
     * a child at (40,10), the child is probed at (10,10).
     */
    static Component getDeepestComponentAt(Component parent, int x, int y, boolean isMotion) {
    	if (parent.contains(x, y) == false) return null;

    	if (parent instanceof Container) {
    		Component[] children = ((Container)parent).getComponents();
    		for (int i = 0; i < children.length; i++) {
    			Component cmpChild = children[i];
    			if (cmpChild == null) continue;
    			if (cmpChild.isVisible() == false) continue;
    			Point p = cmpChild.getLocation();
    			Component component;
    			if (cmpChild instanceof Container) {
    				component = getDeepestComponentAt(cmpChild, x - p.x, y - p.y, isMotion);
    			} else {
    				// A leaf child returns itself when it contains the point, otherwise null.
    				component = cmpChild.getComponentAt(x - p.x, y - p.y);
    			}
	    		if (component != null && component.isVisible()) {
	    			// MouseListenerを持っていないコンポーネントは飛ばす。
	    			Object[] listeners = isMotion ? component.getMouseMotionListeners() : component.getMouseListeners();
	    			if (listeners.length > 0) return component;
	    		}
    		}
    	}
    	return parent;
    }
    
    /**
     * Uses Swing's own deepest-component lookup without the listener filter. The local cmpTarget
     * hides the field, so wheel events never change the drag target.
     */
    public void mouseWheelMoved(MouseWheelEvent mwe) {
    	if (jcParent == null) return;
        Point pParent = mwe.getPoint();
        Component cmpTarget = SwingUtilities.getDeepestComponentAt(jcParent, (int) pParent.getX(), (int) pParent.getY());
        if(cmpTarget == null){ 
        	return;
        }
        Point pTarget = SwingUtilities.convertPoint(jcParent, pParent, cmpTarget);
        // Dispatch the event.
        cmpTarget.dispatchEvent(new MouseWheelEvent(
                cmpTarget, mwe.getID(), mwe.getWhen(), mwe.getModifiersEx(),
                (int) pTarget.getX(), (int) pTarget.getY(), mwe.getClickCount(),
                mwe.isPopupTrigger(), mwe.getScrollType(), mwe.getScrollAmount(),
                mwe.getWheelRotation()));
    }
}
