/*
 * Forwards clicks, presses, releases and drags that land on a viewport to the view inside it,
 * converting the coordinates. Wheel events on the scroll pane are forwarded to the view only while
 * a gesture is in progress. A single shared dispatcher serves every pane, so the last-forwarded
 * wheel timestamp is shared among them.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class V2CViewportDispatcher extends MouseInputAdapter implements MouseWheelListener
{
	static V2CViewportDispatcher elViewportDispatcher;
	long ltLastTime;

	static void addDispatcher(JScrollPane pane)
	{
		JViewport vp = pane.getViewport();
		V2CViewportDispatcher dispatcher = elViewportDispatcher;
		if (dispatcher == null)
		{
			dispatcher = new V2CViewportDispatcher();
			elViewportDispatcher = dispatcher;
		}
		vp.addMouseListener(dispatcher);
		vp.addMouseMotionListener(dispatcher);
		/* dispatcher を既存の MouseWheelListener より先に登録する */
		MouseWheelListener wl[] = pane.getMouseWheelListeners();
		int i;
		for (i = 0; i < wl.length; i++) pane.removeMouseWheelListener(wl[i]);
		pane.addMouseWheelListener(dispatcher);
		for (i = 0; i < wl.length; i++) pane.addMouseWheelListener(wl[i]);
	}

	public void mouseClicked(MouseEvent me)
	{
		redispatchMouseEvent(me, false);
	}
	public void mousePressed(MouseEvent me)
	{
		redispatchMouseEvent(me, false);
	}
	public void mouseReleased(MouseEvent me)
	{
		redispatchMouseEvent(me, false);
	}
	public void mouseDragged(MouseEvent me)
	{
		redispatchMouseEvent(me, true);
	}

	/**
	 * Drags are ignored once the viewport is not showing. The new event keeps the original ID,
	 * time, modifiers, click count and button, and only its source and position change.
	 */
	private void redispatchMouseEvent(MouseEvent me, boolean drag)
	{
		Component c = me.getComponent();
		if (!(c instanceof JViewport)
			|| (drag && !c.isShowing())) return;
		JViewport vp = (JViewport)c;
		Component view = vp.getView();
		if (view == null) return;
		me.consume();
		Point pt = SwingUtilities.convertPoint(vp, me.getPoint(), view);
		view.dispatchEvent(new MouseEvent(view, me.getID(), me.getWhen(), me.getModifiersEx(), (int)pt.getX(), (int)pt.getY(), me.getClickCount(), me.isPopupTrigger(), me.getButton()));
	}

	public void mouseWheelMoved(MouseWheelEvent mw)
	{
		// A forwarded wheel event carries the original timestamp. If it comes back to the pane,
		// the matching time identifies it and it is dropped rather than forwarded again.
		if (mw.getWhen() == ltLastTime)
		{	/* 転送済みのイベントは捨てる */
			mw.consume();
			return;
		}
		// Outside a gesture, the event is left to the pane's normal wheel scrolling.
		if (!V2CGestureMap.isInGesture()) return;
		Component cScrollPane = mw.getComponent();
		if (!(cScrollPane instanceof JScrollPane)
			|| !cScrollPane.isShowing()) return;
		JScrollPane pane = (JScrollPane)cScrollPane;
		Component view = pane.getViewport().getView();
		if (view == null) return;
		mw.consume();
		ltLastTime = mw.getWhen();
		Point pt = SwingUtilities.convertPoint(pane, mw.getPoint(), view);
		view.dispatchEvent(new MouseWheelEvent(view, mw.getID(), mw.getWhen(), mw.getModifiersEx(), (int)pt.getX(), (int)pt.getY(), mw.getClickCount(), mw.isPopupTrigger(), mw.getScrollType(), mw.getScrollAmount(), mw.getWheelRotation()));
	}
}
