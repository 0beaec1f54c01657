/*
 * Routes mouse drag, press, release and wheel events on a component to a named gesture map,
 * showing a named popup menu when the map reports that a press or release should open one. A wheel
 * event the map does not handle is re-created in the coordinates of the parent viewport and
 * dispatched there, so wheeling over the component scrolls its viewport.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class V2CGestureListener extends MouseInputAdapter implements MouseWheelListener
{
	/**
	 * One listener is added for mouse, motion and wheel events, so all three go through the same
	 * gesture map instance.
	 */
	static void registerGestureListener(JComponent jc, String sGestureMapName, String sPopupName)
	{
		V2CGestureListener gl = new V2CGestureListener(sGestureMapName, sPopupName);

		jc.addMouseListener(gl);
		jc.addMouseMotionListener(gl);
		jc.addMouseWheelListener(gl);
	}

	final V2CGestureMap vGestureMap;
	final String        sPopupName;

	private V2CGestureListener(String sGestureMapName, String sPopupName)
	{
		vGestureMap = V2CGestureMap.getGestureMap(sGestureMapName);
		this.sPopupName = sPopupName;
	}

	public void
	mouseDragged(MouseEvent event)
	{
		if (vGestureMap.mouseDragged(event)) event.consume();
	}

	public void
	mousePressed(MouseEvent event)
	{
		if (!V2CPopupListener.isDefined(event)) return;

		// A true result from the map opens the popup; otherwise a plain click on a thread view
		// pane moves keyboard focus to its key panel.
		if (vGestureMap.mousePressed(event, true)) {
			showPopup(event);
		} else if (V2CSwingUtil.isSimpleClick(event)) {
			Component c = event.getComponent();
			if (c instanceof V2CSingleThreadViewPane) {
				((V2CSingleThreadViewPane)c).jpKeyPanel.requestFocusInWindow();
			}
		}
	}

	public void
	mouseReleased(MouseEvent event)
	{
		if (!V2CPopupListener.isDefined(event)) return;

		if (vGestureMap.mouseReleased(event)) showPopup(event);
	}

	public void
	mouseWheelMoved(MouseWheelEvent event)
	{
		if (vGestureMap.mouseWheelMoved(event)) return;

		Component c = event.getComponent();
		if (!c.isShowing()) return;

		c = c.getParent();
		// Forwarding happens only when the parent is a viewport, and the original event is marked
		// consumed before the copy is dispatched.
		if (c == null || (!(c instanceof JViewport))) return;

		event.consume();

		Point p = SwingUtilities.convertPoint(
				  (Component)event.getSource(), event.getPoint(), c);

		c.dispatchEvent(
				new MouseWheelEvent(
						c, event.getID(), event.getWhen(), event.getModifiersEx(),
						(int)p.getX(), (int)p.getY(), event.getClickCount(),
						event.isPopupTrigger(), event.getScrollType(),
						event.getScrollAmount(), event.getWheelRotation()));
	}

	private void
	showPopup(MouseEvent me)
	{
		String s = sPopupName;
		if (s == null) return;

		JPopupMenu pop = V2CMain.getPopupMenu(s);
		// No popup is shown, and the event is left unconsumed, when no popup name was given or the
		// menu is missing or has no items.
		if (pop == null || pop.getComponentCount() == 0) return;

		me.consume();
		Point p = me.getPoint();

		V2CPopupListener.showPopup(
				pop, me, me.getComponent(), (int)p.getX(), (int)p.getY());
	}
}
