/*
 * Lays a transparent panel over a combo box and forwards the mouse events it catches to whatever
 * part of the combo box lies beneath. The outer panel is its own layout manager, sizing itself
 * from the combo box and stretching both children over its area. Mouse handlers route through
 * redispatchMouseEvent, which picks a target inside the combo box, calls the optional popup
 * listener for popup triggers, and re-sends other non-right-button events to the target. The
 * combo's popup-hide time is recorded so a press arriving just after is dropped.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class V2CCoveredComboBox
	extends JPanel
	implements
			LayoutManager,
			LayoutManager2,
			MouseInputListener,
			PopupMenuListener
{

	JComboBox jComboBox;
	JPanel jGlassPanel;
	/**
	 * Time in milliseconds when the combo's popup last began to hide; mousePressed compares
	 * against it.
	 */
	long ltLastInvisible;
	/**
	 * Component that receives forwarded events; kept from a press through drags and clicks, and
	 * cleared on release.
	 */
	Component cmpTarget;
	V2CPopupListener vPopupListener;

	public V2CCoveredComboBox(JComboBox jComboBox) {
		this(jComboBox, null);
	}

	public V2CCoveredComboBox(JComboBox jComboBox, V2CPopupListener vPopupListener) {
		super(null);
		this.jComboBox = jComboBox;
		this.vPopupListener = vPopupListener;
		jGlassPanel = new JPanel();
		jGlassPanel.addMouseListener(this);
		jGlassPanel.addMouseMotionListener(this);
		jGlassPanel.setOpaque(false);
		// The glass panel is added before the combo box, so it is above it and gets mouse events
		// first.
		add(jGlassPanel);
		jComboBox.addPopupMenuListener(this);
		add(jComboBox);
		setLayout(this);
	}

	/**
	 * Shrinks the glass panel to the combo's arrow button so only that area is covered;
	 * layoutContainer stretches it back to full size, so this has to run after layout. Button
	 * bounds are relative to the combo box, which sits at 0,0 here, so they apply unchanged.
	 */
	void layoutComboBoxDone() {
		int nCount = jComboBox.getComponentCount();
		for(int i = 0; i < nCount; ++i) {
			Component c = jComboBox.getComponent(i);
			if((c instanceof JButton)) {
				Rectangle rc = c.getBounds();
				if(rc.width > 0 && rc.height > 0) {
					jGlassPanel.setBounds(rc);
					return;
				}
			}
		}

		// ボタンが見つからない場合は右端の正方形を覆う
		int width = getWidth(), height = getHeight();
		// For a 200 by 24 panel this covers x 176 to 200, the full height.
		jGlassPanel.setBounds(width - height, 0, height, height);
	}

	// implements LayoutManager
	public void addLayoutComponent(String name, Component c) {
	}

	public void removeLayoutComponent(Component c) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return jComboBox.getPreferredSize();
	}

	public Dimension minimumLayoutSize(Container parent) {
		return jComboBox.getMinimumSize();
	}

	public void layoutContainer(Container parent) {
		synchronized(parent.getTreeLock()) {
			int width = getWidth(), height = getHeight();
			jComboBox.setBounds(0, 0, width, height);
			jGlassPanel.setBounds(0, 0, width, height);
		}
	}

	// implements LayoutManager2
	public void addLayoutComponent(Component comp, Object constraints) {
	}

	public Dimension maximumLayoutSize(Container target) {
		return jComboBox.getMaximumSize();
	}

	public float getLayoutAlignmentX(Container target) {
		return jComboBox.getAlignmentX();
	}

	public float getLayoutAlignmentY(Container target) {
		return jComboBox.getAlignmentY();
	}

	public void invalidateLayout(Container target) {
	}

	// implements MouseInputListener
	public void mouseEntered(MouseEvent e) {
		redispatchMouseEvent(e, true);
	}

	public void mouseExited(MouseEvent e) {
		redispatchMouseEvent(e, true);
	}

	public void mousePressed(MouseEvent e) {
		// Presses within 10 ms after the popup hid are dropped: hidden at t=1000, a press at
		// t=1008 is ignored and one at t=1011 is forwarded.
		if(System.currentTimeMillis() > ltLastInvisible + 10) { // 10ms. hard coded
			redispatchMouseEvent(e, true);
		}
	}

	public void mouseReleased(MouseEvent e) {
		redispatchMouseEvent(e, false);
		cmpTarget = null;
	}

	public void mouseDragged(MouseEvent e) {
		redispatchMouseEvent(e, false);
	}

	public void mouseMoved(MouseEvent e) {
		redispatchMouseEvent(e, true);
	}

	public void mouseClicked(MouseEvent e) {
		redispatchMouseEvent(e, false);
	}

	/**
	 * The point is converted into combo-box coordinates. Enter, exit, move and press recompute the
	 * target; drag, release and click reuse the press target so a drag keeps reaching the
	 * component where it started.
	 */
	private void redispatchMouseEvent(MouseEvent evt, boolean bRecalcTarget) {
		Point pt = SwingUtilities.convertPoint(evt.getComponent(), evt.getPoint(), jComboBox);
		if(bRecalcTarget || cmpTarget == null) {
			cmpTarget = SwingUtilities.getDeepestComponentAt(jComboBox, (int) pt.getX(), (int) pt.getY());
		}
		if(cmpTarget == null) {
			return;
		}
		if(evt.isPopupTrigger() && vPopupListener != null) {
			vPopupListener.showPopup(evt);
		}
		// Right-button events are never forwarded to the combo box; move, enter and exit events
		// report no button and pass.
		if(evt.getButton() != MouseEvent.BUTTON3) {
			Point cmppt = SwingUtilities.convertPoint(jComboBox, pt, cmpTarget);
			MouseEvent evtp = new MouseEvent(cmpTarget,
											 evt.getID(),
											 evt.getWhen(),
											 evt.getModifiersEx(),
											 cmppt.x,
											 cmppt.y,
											 evt.getClickCount(),
											 evt.isPopupTrigger(),
											 evt.getButton());
			cmpTarget.dispatchEvent(evtp);
		}

	}




	// implements PopupMenuListener
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		ltLastInvisible = System.currentTimeMillis();
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
	}




}
