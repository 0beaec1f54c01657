/*
 * Brings a popup menu that runs past the top or bottom of the screen into view, either when the
 * mouse rests at that screen edge or when the mouse wheel turns. Both ways move the popup's own
 * window with setBounds. mouseMovedAction starts a one-shot 50 ms timer when the mouse is within 5
 * pixels of an edge the popup overhangs. actionPerformed then shifts the window 20 pixels per tick
 * and restarts the timer until a stop condition clears tScrollTimer. A single shared MWListener
 * shifts the window by 10 pixels per wheel unit.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class V2CScrollablePopupMenu extends JPopupMenu
    implements ActionListener, MouseListener, MouseMotionListener {

/**
 * One listener is shared by every menu it is added to and is created on first request.
 */
private static MWListener vMWListener;
static MWListener getMouseWheelListnerInstance() {
  MWListener vTempInstance = vMWListener;
  if (vMWListener == null) {
    vTempInstance = new MWListener();
    vMWListener = vTempInstance;
  }
  return vTempInstance;
}
static void addMWListener(JMenu vMenu) {
  if (vMenu != null) addMWListener(vMenu.getPopupMenu());
}
static void addMWListener(JPopupMenu vPopupMenu) {
  if (vPopupMenu != null)
    vPopupMenu.addMouseWheelListener(getMouseWheelListnerInstance());
}

private Timer tScrollTimer;
private boolean bOnTop;
private Window wPopupWindow;

public V2CScrollablePopupMenu() {
  // Forces a heavyweight popup with its own Window; a lightweight one would resolve to the JFrame,
  // which both scrolling paths reject.
  setLightWeightPopupEnabled(false);
  addMouseWheelListener(getMouseWheelListnerInstance());
}

boolean isScrolling() {
  return tScrollTimer != null;
}

public void actionPerformed(ActionEvent aeEvent) {
  final Object vEventSource = aeEvent.getSource();
  if (vEventSource instanceof Timer) {
    Timer tTimer = (Timer) vEventSource;
    // A tick from any timer other than the current one ends scrolling.
    if (tTimer != tScrollTimer) {
      tScrollTimer = null;
      return;
    }
    Window wPopupWindow = this.wPopupWindow;
    if (wPopupWindow == null) {
      tScrollTimer = null;
      return;
    }
    Point pMouseLocation = V2CSwingUtil.getMouseLocationOnScreen(null);
    Rectangle vScreenBounds = V2CSwingUtil.getScreenBoundsAt(pMouseLocation);
    Rectangle vPopupBounds = wPopupWindow.getBounds();
    int x = pMouseLocation.x;
    int y = pMouseLocation.y;
    // Stops once the mouse leaves the popup's horizontal span or leaves the 5-pixel edge zone that
    // started the scroll.
    if (x <= vPopupBounds.x || x >= vPopupBounds.x + vPopupBounds.width
        || (bOnTop ? y >= vScreenBounds.y + 5
        : y <= vScreenBounds.y + vScreenBounds.height - 5)) {
      tScrollTimer = null;
      return;
    }
    // Example: with the screen top at 0, a popup at y -50 moves to -30, then -10, then 0, and the
    // next tick finds nothing hidden and stops; the bottom case mirrors this with Math.max.
    if (bOnTop) {
      if (vPopupBounds.y < vScreenBounds.y) {
        vPopupBounds.y = Math.min(vScreenBounds.y, vPopupBounds.y + 20);
      } else {
        tScrollTimer = null;
        return;
      }
    } else {
      if (vPopupBounds.y + vPopupBounds.height > vScreenBounds.y
          + vScreenBounds.height) {
        vPopupBounds.y = Math.max(vScreenBounds.y + vScreenBounds.height
            - vPopupBounds.height, vPopupBounds.y - 20);
      } else {
        tScrollTimer = null;
        return;
      }
    }
    wPopupWindow.setBounds(vPopupBounds);
    // The timer does not repeat, so another tick comes only after this one has moved the window.
    tTimer.start();
  }
}

public void mouseClicked(MouseEvent mouseevent) {
}

public void mousePressed(MouseEvent mouseevent) {
}

public void mouseReleased(MouseEvent mouseevent) {
}

public void mouseEntered(MouseEvent mouseevent) {
}

public void mouseExited(MouseEvent mouseevent) {
}

public void mouseDragged(MouseEvent mouseevent) {
}

public void mouseMoved(MouseEvent mouseevent) {
  mouseMovedAction(mouseevent);
}

boolean mouseMovedAction(MouseEvent mouseevent) {
  // Returns false and starts nothing on Java before 1.5 unless on Mac, or while a scroll is
  // already running.
  if ((V2CApp.javaVersionLessThan(1, 5) && !V2CApp.isMacintosh())
      || tScrollTimer != null) return false;
  Component vEventComponent = mouseevent.getComponent();
  Window wPopupWindow = SwingUtilities.getWindowAncestor(vEventComponent);
  if (wPopupWindow == null || wPopupWindow instanceof JFrame) return false;
  this.wPopupWindow = wPopupWindow;
  Rectangle vScreenBounds = V2CSwingUtil.getScreenBoundsAt(mouseevent.getPoint());
  int y = V2CSwingUtil.getMouseLocationOnScreen(mouseevent).y;
  boolean bOnTop = y < vScreenBounds.y + 5;
  // Only positions within 5 pixels of the top or bottom screen edge go on.
  if (!bOnTop && y <= vScreenBounds.y + vScreenBounds.height - 5) return false;
  this.bOnTop = bOnTop;
  Rectangle vPopupBounds = wPopupWindow.getBounds();
  // No scroll starts unless the popup actually overhangs the edge the mouse is at.
  if (bOnTop) {
    if (vPopupBounds.y >= vScreenBounds.y) return false;
  } else {
    if (vPopupBounds.y + vPopupBounds.height <= vScreenBounds.y
        + vScreenBounds.height) return false;
  }
  Timer vScrollTimer = new Timer(50, this);
  this.tScrollTimer = vScrollTimer;
  vScrollTimer.setRepeats(false);
  vScrollTimer.start();
  return true;
}

static class MWListener implements MouseWheelListener {

public void mouseWheelMoved(MouseWheelEvent mousewheelevent) {
  Component vEventComponent = mousewheelevent.getComponent();
  Container cParent = vEventComponent.getParent();
  // Ignore components nested inside more than one root pane.
  int iJRootPane = 0;
  while (cParent != null) {
    cParent = cParent.getParent();
    if (cParent instanceof JRootPane && ++iJRootPane > 1) return;
  }
  Window wPopupWindow = SwingUtilities.getWindowAncestor(vEventComponent);
  if (wPopupWindow == null || wPopupWindow instanceof JFrame) return;
  // The event is consumed before the boundary checks, so a wheel turn over a popup window is kept
  // here even when nothing moves.
  mousewheelevent.consume();
  int iUnitsToScroll = mousewheelevent.getUnitsToScroll();
  // On Mac the step is divided by 3 but kept at least one unit in its direction, so 7 becomes 2
  // and 2 becomes 1.
  if (V2CApp.isMacintosh()) {
    if (iUnitsToScroll > 0) iUnitsToScroll = Math.max(iUnitsToScroll / 3, 1);
    else if (iUnitsToScroll < 0) iUnitsToScroll = Math.min(iUnitsToScroll / 3, -1);
  }
  Point pMouseLocation = V2CSwingUtil.getMouseLocationOnScreen(mousewheelevent);
  Rectangle vPopupBounds = wPopupWindow.getBounds();
  int y = pMouseLocation.y;
  // Example: a popup at y 100 with height 500 gives a boundary of 590. With the mouse at 560 and 3
  // units, it moves up 30 pixels; with the mouse at 580, only 10, so the boundary never passes the
  // pointer. Zero units fall to the else branch and move by 0.
  if (iUnitsToScroll > 0) {
    int iBoundary = vPopupBounds.y + vPopupBounds.height - 10;
    if (iBoundary <= y) return;
    vPopupBounds.y += Math.max(-10 * iUnitsToScroll, y - iBoundary);
  } else {
    int iBoundary = vPopupBounds.y + 10;
    if (iBoundary >= y) return;
    vPopupBounds.y += Math.min(-10 * iUnitsToScroll, y - iBoundary);
  }
  wPopupWindow.setBounds(vPopupBounds);
}

}

}
