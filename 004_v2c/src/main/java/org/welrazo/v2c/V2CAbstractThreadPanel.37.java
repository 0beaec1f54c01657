package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener,
    KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

  static boolean bPopupWhenInactive;
  static boolean bSuppressPopupWithoutFocus;

  final boolean bPopup;
  final boolean bTwitter;

  V2CAbstractThreadPanel vtpParent = null;
  V2CPopupPanel vppChild = null;

  int      nMode;
  V2CThreadGraph vtgThreadGraph;
  V2CThreadGallery vThreadGallery;

  boolean bPointerInside = false;
  boolean bPointerInsidePopupShape = false; // true if pointer is inside a popup shape
  boolean bPointerOutOfPopupShape; // to detect popup-shape-out-of-pointer state

  ActiveShape asPopupWindow = null;
  MouseEvent meLastMouseEvent = null;

  boolean         bPopupMenuShowing = false;

  int  iInsLeft;
  int  iInsTop;

  int nScale;
  double dScale;

  final ArrayList alShapes = new ArrayList();

  private class HighlightSegment {
    float iRX, iRY, nRWidth, nRHeight, iBY;
    V2CTextSegment vTS;
    V2CTextSegment vTSP;
    V2CResItem vRI;
    boolean bMES;
    String sTXT;
    boolean bSCH;
    boolean bFLT;

    HighlightSegment(float iX, float iY, float nWidth, float nHeight, int iYBase,
                     V2CTextSegment vts, V2CTextSegment vtsp, V2CResItem vri, boolean bmes,
                     String sTxt, boolean bSch, boolean bFlt) {
      // Geometry is kept in unscaled coordinates. When scaling is on, offsets from the insets are
      // divided by dScale. For example, with dScale 2 and iInsLeft 10, iX 50 is stored as
      // (50-10)/2+10 = 30.
      if (nScale == 0) {
        iRX = iX;
        iRY = iY;
        nRWidth = nWidth;
        nRHeight = nHeight;
        iBY = iYBase;
      } else {
        float ss = (float) dScale;
        iRX = (iX - iInsLeft)/ss + iInsLeft;
        iRY = (iY - iInsTop)/ss + iInsTop;
        nRWidth = nWidth/ss;
        nRHeight = nHeight/ss;
        // The baseline is truncated to an int here, while the rectangle values stay float.
        iBY = (int) ((iYBase - iInsTop)/ss + iInsTop);
      }
      vTS = vts;
      vTSP = vtsp;
      vRI = vri;
      bMES = bmes;
      sTXT = sTxt;
      bSCH = bSch;
      bFLT = bFlt;
    }

    void draw(Graphics2D d) {
      boolean isImage;

      isImage = vTS instanceof V2CThumbnailImageTextSegment
          || vTS instanceof V2CImageTextSegment
          || vTS instanceof V2CInlineMsgImgTextSegment;

      Color c;
      // Filter highlights are never drawn over images. Otherwise the colour priority is image,
      // then search, then plain selection.
      if (bFLT) {
        if (isImage) return;
        c = cFilterColor;
      } else if (isImage) {
        c = cSelectedImageColor;
      } else if (bSCH) {
        c = cSearchColor;
      } else {
        c = cSelectionColor;
      }

      d.setColor(c);
      // The float geometry is truncated, so one pixel is added to keep the far edge covered.
      d.fillRect((int) iRX, (int) iRY, (int) nRWidth + 1, (int) nRHeight + 1);
      if (sTXT != null && sTXT.length() > 0) {
        d.setColor(cSelectedTextColor);
        V2CSSFont f[] = getTextFont(d, vTS, vTSP, vRI, bMES);
        // The unscaled path draws from a char array at integer positions. The scaled path keeps
        // float positions.
        if (nScale == 0) {
          V2CFont.drawString(d, f, 0, sTXT.toCharArray(), 0, sTXT.length(), 0, (int) iRX, (int) iBY);
        } else {
          V2CFont.drawString(d, f, 0, sTXT, 0, sTXT.length(), iRX, iBY);
        }
      }
    }

    boolean contains(Point pt) {
      if (pt == null) return false;

      int px = pt.x;
      int py = pt.y;
      // The point is in panel pixels, so the stored rectangle is multiplied back by dScale before
      // comparing.
      float ss = (float) dScale;
      return (px >= (int) (iRX*ss) && px < (int) ((iRX + nRWidth)*ss) && py >= (int) (iRY*ss) && py < (int) ((iRY + nRHeight)*ss));
    }
  }

  int nTopBarHeight, nTopBarHeight0;
  int nBottomBarHeight, nBottomBarHeight0;
  boolean bDrawTopBar = false;
  boolean bDrawBottomBar = false;
  boolean bAutoScrolling = false;
  boolean bFixASSpeed = false; // fix auto scroll speed to nYScroll
  boolean bASPausing = false;
  int nXScrollOrigin;
  int nYScrollOrigin;
  int nYScroll; // pointer position in Y

  boolean bDragScrolling = false;

  boolean bSelectionActive = false;

  ArrayList alSelRects;

  static Color cSelectionColor;
  static Color cSelectedTextColor;
  static Color cSelectedImageColor;
  static Color cSearchColor;
  static Color cFilterColor;

  long lLastAutoScrollTime;
  float fAutoScrollRemainder;

  class PopupListener extends MouseInputAdapter {

    boolean bDragged = false;
    boolean bPressedOnText = false;
    boolean bPressedOnSelText = false; // pressed on selected text
    boolean bAutoScrollStopped = false;
    boolean bTryRequestFocus = false;
    boolean bShiftInHover = false;

    public void mouseReleased(MouseEvent e) {
      if (!V2CPopupListener.isDefined(e)) return;

      // Drag auto-scroll and drag-scroll cursor state are reset first, so they end even when a
      // later step returns early.
      stopDragAutoScrollTimer();
      if (bDragScrolling) {
        bDragScrolling = false;
        setCursor(null);
      }

      boolean bTextSelection = V2CGestureMap.isInGesture();

      if (!bTextSelection && !bTryRequestFocus && !bPopup &&
              (V2CApp.isMacintosh() || !isFocusOwner())) {
        requestFocus();
      }

      if (bPressedOnText) {

        bPressedOnText = false;
        if (!bAutoScrollStopped && !bTextSelection && !bPressedOnSelText) {
          normalTextClicked(e);
        }
      }

      // The gesture map always sees the release, even when a popup menu or a stopped auto-scroll
      // makes this method return next.
      boolean bGestureDone = getGestureMap().mouseReleased(e);

      // A release that closed a popup menu or stopped auto-scroll is consumed and triggers no
      // click action.
      if (bPopupMenuShowing || bAutoScrollStopped) return;

      if (bGestureDone) {
        showPopup(e);
        return;
      }

      if (bTextSelection) {
          // gesture
        return;
      }

      if (checkMousePressInOtherMode(e, bDragged)) return;

      if (bDragged || (e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) {
        return;
      }

      int iButton = e.getButton();

      Point pt = e.getPoint();
      if (iButton == MouseEvent.BUTTON1) {

        if (bPressedOnSelText && selectedTextPopup(e)) return;

        for (int i=0; i<alShapes.size(); i++) {
          ActiveShape as = (ActiveShape) alShapes.get(i);
          int iType = as.getType2();
          // only shape types that react to a click
          if ((iType & 0x210b2dbb) == 0) continue;
          // Time shapes are clickable only in the Twitter view.
          if (iType == 1024 && !bTwitter) continue;

          Shape shp = as.getShape();
          if (shp == null || !shp.contains(pt)) continue;

          switch (iType) {
            case 128:
            case 256:
              nameClicked(as, e);
              break;
            case 32:
              resNumClicked(as, e, iButton);
              break;
            case 2:
              resLinkClicked(as);
              break;
            case 8:
              linkClicked(as, e, iButton);
              break;
            case 16:
              thumbnailClicked(as, e);
              break;
            case 2048:
              stockClicked(as, e);
              break;
            case 8192:
              idClicked(as, e);
              break;
            case 1024:
              timeClicked(as, e);
              break;
            case 65536:
              profileClicked(as, e);
              break;
            case 131072:
              miscClicked(as, e, iButton);
              break;
            case 536870912:
              avatarClicked(as, e);
              break;
            case 16777216:
              snsProfileImageClicked(as, e);
              break;
            default:
              break;
          }
          // Only the first shape containing the point is handled, even when its type has no case.
          return;
        }

      } else if (iButton == MouseEvent.BUTTON2) {

        for (int i=0; i<alShapes.size(); i++) {
          ActiveShape as = (ActiveShape) alShapes.get(i);
          int iType = as.getType2();

          Shape shp = as.getShape();
          if (shp == null || !shp.contains(pt)) continue;

          switch (iType) {
            case 32:
              resNumClicked(as, e, iButton);
              return;
            case 16777216:
              snsProfileImageClicked(as, e);
              return;
            case 128:
            case 256:
              // For these types a false result lets the search go on to later shapes, and then to
              // auto-scroll.
              if (nameClicked(as, e)) return;
              break;
            case 8192:
              if (idClicked(as, e)) return;
              break;
            case 131072:
              if (miscClicked(as, e, iButton)) return;
              break;
            case 8:
              linkClicked(as, e, iButton);
              return;
            case 16:
              thumbnailClicked(as, e);
              return;
          }
        }

        // If no shape consumed the middle click, it starts auto-scroll at the pointer.
        if (bAutoScrollStopped) return;

        startAutoScroll();
        setAutoScrollParameters(e);
      }
    }

    void setAutoScrollParameters(MouseEvent e) {
      // With a fixed speed, nYScroll keeps its earlier value and only the origin is taken from
      // this event.
      if (!bFixASSpeed) nYScroll = e.getY();
      // A negative origin means none is set yet. It is set only once per auto-scroll, and the
      // timing and fractional remainder are reset with it.
      if (nYScrollOrigin < 0) {
        nXScrollOrigin = e.getX();
        nYScrollOrigin = nYScroll;
        lLastAutoScrollTime = System.currentTimeMillis();
        fAutoScrollRemainder = 0;
        forceRepaint();
      }
    }

    public void mouseMoved(MouseEvent e) {
      ActiveShape as;

      Point pt = e.getPoint();

      // graph mode
      if (nMode == 1) {
        // Graph mode handles only its own cursor; shapes, popups and bars are skipped.
        if (checkImageOwner()) forceRepaint();
        if (!bPopupMenuShowing) {
          vtgThreadGraph.updateGraphCursor(pt);
        }
        return;
      }

      ArrayList alShapes0 = alShapes;

      // A close-on-exit child popup is closed once the pointer leaves the shape it was opened
      // from. The Twitter palette is closed on any move.
      if (hasChild() && vppChild.isCloseOnExit()) {

        if (vppChild instanceof V2CTwitterNaviPalette) {
          closeChildPopups(true);
        } else {

          Shape shape = null;

          if (nMode == 0) {
            if (asPopupWindow != null) {
              shape = asPopupWindow.getShape();
            }
          } else if (nMode == 2) {
            shape = vThreadGallery.getPopupShape();
          }

          if (shape != null) {
            bPointerInsidePopupShape = shape.contains(pt);
            if (!bPointerInsidePopupShape) {
              V2CPopupPanel vppTop = getTopPopup();
              if (vppTop == null || vppTop.isCloseOnExit()) {
                closeChildPopups(true);
              }
            }
          }
        }
      }

      if (bAutoScrolling) {
        setAutoScrollParameters(e);
        // During auto-scroll, hover handling continues only while scrolling is paused.
        if (!bASPausing) return;
      }

      if (bPopupMenuShowing) {
        stopPopupTimer(false);
        return;
      }

      // In an unfocused window, hover popups are suppressed unless they are allowed when inactive
      // and not suppressed without focus.
      if (!bPopup && (!bPopupWhenInactive || bSuppressPopupWithoutFocus)) {
        Container c = getTopLevelAncestor();
        if (c instanceof Window && !((Window) c).isFocused()) {
          stopPopupTimer(false);
          return;
        }
      }

      if (popupTwitterPalette(e, pt)) return;

      if (!hasChild()) {

        if (nMode == 0) {

          if (asPopupWindow != null) {

            // While the pointer stays in the shape that armed the popup, only the latest event is
            // recorded for it.
            if (asPopupWindow.getShape().contains(pt)) {

              meLastMouseEvent = e;
              return;
            } else {
              stopPopupTimer(false);
              asPopupWindow = null;

            }
          }

          if (!bAutoScrolling) {

            Rectangle rl = getDrawingRect();

            int iY = pt.y;
            // The bar zones are in unscaled coordinates, so the pointer Y is divided by the scale.
            if (nScale != 0) iY = (int) (iY/dScale);

            // Shift pressed inside a bar zone keeps the auto-shown bars hidden until the pointer
            // leaves both zones.
            if (bShiftInHover) {
              if ((nTopBarHeight0 > 0 && nTopBarHeight == 0 && iY <= rl.y + nTopBarHeight0) ||
                  (nBottomBarHeight0 > 0 && nBottomBarHeight == 0 && iY >= rl.y + rl.height - nBottomBarHeight0)) {

              } else bShiftInHover = false;

            } else if (e.isShiftDown()) {
              if ((nTopBarHeight0 > 0 && nTopBarHeight == 0 && iY <= rl.y + nTopBarHeight0) ||
                  (nBottomBarHeight0 > 0 && nBottomBarHeight == 0 && iY >= rl.y + rl.height - nBottomBarHeight0)) {
                bShiftInHover = true;
              }
            }

            // A bar with a configured height but no current height is shown only while the pointer
            // is within that height of the edge.
            if (nTopBarHeight0 > 0 && nTopBarHeight == 0) {
              boolean b = iY <= rl.y + nTopBarHeight0;

              if (bDrawTopBar) {
                if (!b || bShiftInHover) {
                  bDrawTopBar = false;
                  forceRepaint();
                }
              } else if (b && !bShiftInHover) {
                bDrawTopBar = true;
                forceRepaint();
              }
            }

            if (nBottomBarHeight0 > 0 && nBottomBarHeight == 0) {
              boolean b = iY >= rl.y + rl.height - nBottomBarHeight0;
              if (bDrawBottomBar) {
                if (!b || bShiftInHover) {
                  bDrawBottomBar = false;
                  forceRepaint();
                }
              } else if (b && !bShiftInHover) {
                bDrawBottomBar = true;
                forceRepaint();
              }
            }
          }

          meLastMouseEvent = null;

          // Hovering over selected text suppresses shape popups.
          if (bSelectionActive && alSelRects != null) {

            for (int i=0; i<alSelRects.size(); i++) {
              HighlightSegment hl = (HighlightSegment) alSelRects.get(i);
              if (hl.contains(pt)) {
                return;
              }
            }
          }

          for (int i=0; i<alShapes0.size(); i++) {

            as = (ActiveShape) alShapes0.get(i);

            Shape shp = as.getShape();
            if (shp.contains(pt)) {

              // The popup timer is armed only when bPointerOutOfPopupShape is set. It is set
              // whenever the pointer is over no shape.
              if (bPointerOutOfPopupShape) {

                asPopupWindow = as;
                meLastMouseEvent = e;

                int type = as.getType2();

                // While Shift is held, only the listed shape types start the popup timer.
                if (!e.isShiftDown() || type == 16 || type == 8
                     || type == 65536 || type == 128
                     || type == 256 || type == 8192
                     || type == 131072
                     || type == 16777216) {
                  startPopupTimer();
                }
              }

              return;
            }
          }

          bPointerOutOfPopupShape = true;

        } else if (nMode == 2) {

          Shape shape = vThreadGallery.getPopupShape();
          if (shape != null) {
            if (shape.contains(pt.x, pt.y)) {

              meLastMouseEvent = e;
              return;
            } else {
              stopPopupTimer(false);

              vThreadGallery.clearPopupRect();
            }
          }

          if (vThreadGallery.entryExistsAt(pt, e.isShiftDown())) {
            meLastMouseEvent = e;
            startPopupTimer();
          }
        }
      }
    }

    public void mouseEntered(MouseEvent e) {
      bPointerInside = true;
      V2CPopupLabel.hideAll();
    }

    public void mouseExited(MouseEvent e) {
      bPointerInside = false;

      if (nMode == 1) {
        // Leaving the graph moves its cursor to the origin.
        Point pt = new Point(0, 0);
        vtgThreadGraph.updateGraphCursor(pt);
        return;
      }

      if (hasChild()) {

      } else {

        if (vtpParent != null) {
          Point pt = e.getPoint();
          // The parent compares screen coordinates to decide which popups in the tree stay open.
          pt = convertPointToScreenX(pt, e.getComponent());
          vtpParent.checkPopupTree(pt);
        }
      }

      stopPopupTimer(false);

      // Auto-shown bars are hidden when the pointer leaves the panel.
      if (bDrawTopBar) {
        bDrawTopBar = false;
        forceRepaint();
      }
      if (bDrawBottomBar) {
        bDrawBottomBar = false;
        forceRepaint();
      }

      bShiftInHover = false;
    }
  }

}
