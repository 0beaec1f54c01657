/*
 * Shows named Swing popup menus for popup-trigger mouse events or at a text component's caret, and
 * tracks whether a menu is open. Instance handlers filter the event and look up the menu through
 * getPopupMenu. If a fixed invoker was given, they map the point into it, then call the static
 * showPopup. That method stores the invoker and location in static fields shared by every
 * listener. It attaches the shared visibility listener to each menu at most once, applies platform
 * adjustments, and shows the menu.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

public class V2CPopupListener extends MouseAdapter
  implements MouseMotionListener
{
  /**
   * Last invoker and location passed to the five-argument showPopup, shared by all instances; they
   * are stored before the press shift and the UNIX adjustment change the local copies.
   */
  static int iX, iY;
  static Component cInvoker;
  static boolean bShowing;

  // Tracks popup visibility and re-enables actions when the popup closes.
  private static final PopupMenuListener vActionEnabler = new PopupMenuListener() {
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      bShowing = true;
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      bShowing = false;
      V2CAction.setEnabled("AddToNGFile", true);
    }

    public void popupMenuCanceled(PopupMenuEvent e) {}
  };

  String sPopupName;
  Component cmpInvoker;
  boolean bRequestFocus;
  String[] slEnableActions;

  static boolean isShowing() {
    return bShowing;
  }

  static void showPopup(JPopupMenu popup, MouseEvent e, Component invoker) {
    // Re-shows a menu only for the component that got the last popup, at its recorded coordinates.
    if (invoker != cInvoker) return;
    showPopup(popup, e, invoker, iX, iY);
  }

  static void showPopup(JPopupMenu popup, MouseEvent e, Component invoker, int iX, int iY) {
    cInvoker = invoker;
    V2CPopupListener.iX = iX;
    V2CPopupListener.iY = iY;
    if (e != null) {
      // On Macintosh a right-button click first brings the owning JFrame to the front.
      if (V2CApp.isMacintosh() && (e.getButton() == MouseEvent.BUTTON3)) {
        Component cmp = e.getComponent();
        if (cmp != null) {
          Window w = SwingUtilities.getWindowAncestor(cmp);
          if (w instanceof JFrame) {
            w.toFront();
          }
        }
      }
      // shift the menu slightly away from the pointer on press
      if (e.getID() == MouseEvent.MOUSE_PRESSED) {
        // Only the parameter changes here; the static iX keeps the unshifted value.
        iX += 3;
      }
    }

    PopupMenuListener cmpListener = vActionEnabler;

    // Listeners are compared by identity so the shared vActionEnabler is attached to each menu at
    // most once, however often it is shown.
    boolean bFound = false;
    PopupMenuListener[] listeners = popup.getPopupMenuListeners();
    if (listeners != null) {
      for (int i = listeners.length - 1; i >= 0; i--) {
        if (listeners[i] == cmpListener) {
          bFound = true;
          break;
        }
      }
    }

    if (!bFound) {
      popup.addPopupMenuListener(cmpListener);
    }

    if (V2CApp.isUNIX()) {
      if ((cInvoker instanceof V2CThreadPopup) || (cInvoker instanceof V2CImagePopup)) {
        Point point = V2CSwingUtil.tweakMouseLocationOnScreen(new Point(iX, iY), cInvoker);
        iX = point.x;
        iY = point.y;
      }
    }
    popup.show(invoker, iX, iY);
  }

  /**
   * Events with neither legacy nor extended modifier bits set are ignored, so such an event never
   * opens a menu even if it is a popup trigger.
   */
  static boolean isDefined(MouseEvent e) {
    if (e == null) return false;
    return ((e.getModifiers() != 0) ||
            (e.getModifiersEx() != 0));
  }

  public V2CPopupListener() {}

  public V2CPopupListener(String sPopupName) {
    this(sPopupName, null);
  }

  public V2CPopupListener(String sPopupName, Component cmpInvoker) {
    this.sPopupName = sPopupName;
    this.cmpInvoker = cmpInvoker;
  }

  public void mouseDragged(MouseEvent e) {}

  public void mouseMoved(MouseEvent e) {}

  /**
   * Both press and release are checked because isPopupTrigger is true on press on some platforms
   * and on release on others.
   */
  public void mousePressed(MouseEvent e) {
    if (isDefined(e) && e.isPopupTrigger()) showPopup(e);
  }

  public void mouseReleased(MouseEvent e) {
    if (isDefined(e) && e.isPopupTrigger()) showPopup(e);
  }

  /**
   * Places the menu at the caret's magic position, or at (0,0) when none is set; for a single-line
   * field y moves to the inner bottom edge, so the menu opens just below the text.
   */
  void showPopup(JTextComponent textc) {
    if (textc == null) return;

    Caret caret = textc.getCaret();
    Point point;

    point = caret.getMagicCaretPosition();
    if (point == null) point = new Point();
    if (textc instanceof JTextField) {
      point.y = textc.getHeight() - textc.getInsets().bottom;
    }
    showPopup(textc, point);
  }

  void showPopup(MouseEvent e) {
    showPopup(e, e.getComponent(), e.getPoint());
  }

  void showPopup(Component cmp, Point point) {
    if (point == null) point = new Point();
    showPopup(null, cmp, point);
  }

  private void showPopup(MouseEvent e, Component cmp, Point point) {
    JPopupMenu popup = getPopupMenu(e);
    // Nothing is shown when no menu is found or the menu has no items.
    if ((popup == null) || (popup.getComponentCount() == 0)) return;

    setupAction(e);

    // With a fixed invoker, the point is converted from the event's component into that invoker's
    // coordinates and the menu is anchored there.
    if (cmpInvoker != null) {
      if (cmp != cmpInvoker) {
        point = SwingUtilities.convertPoint(cmp, point, cmpInvoker);
      }
      cmp = cmpInvoker;
    }

    if (e != null) e.consume();

    if (bRequestFocus) cmp.requestFocusInWindow();

    showPopup(popup, e, cmp, (int)point.getX(), (int)point.getY());
  }

  /**
   * Empty hook run before each menu is shown; getPopupMenu looks the menu up by sPopupName through
   * V2CMain.
   */
  void setupAction(MouseEvent e) {}
  JPopupMenu getPopupMenu(MouseEvent e) { return V2CMain.getPopupMenu(sPopupName); }
  void setRequestFocus(boolean b) { bRequestFocus = b; }
}
