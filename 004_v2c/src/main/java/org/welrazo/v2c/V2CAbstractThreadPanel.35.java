package org.welrazo.v2c;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu
{
   // 変数定義 //
   int lineHeight;
   static boolean bJumpByNumKey;
   static boolean bPopupWhenInactive;
   static boolean bNoFocusWhenPopup;
   static int nSmoothScrollStep;
   static Timer tPopupTimer;
   static Timer tClosePopupTimer;
   static Timer tAutoScrollTimer;
   final boolean bPopup;
   V2CThreadRes vtrThreadRes;
   V2CAbstractThreadPanel vtpParent;
   V2CPopupPanel vppChild;
   boolean bFloating;
   int nMode;
   V2CThreadGallery vThreadGallery;
   boolean bClosed;
   boolean bPointerInside;
   boolean bPointerInsidePopupShape;
   ActiveShape asPopupWindow;
   MouseEvent meLastMouseEvent;
   boolean bSuppressCloseChildPopups;

   // Swingコンポーネント関連
   JScrollBar jsbVertical;

   int nThreadDisplayHeight;
   boolean bDrawTopBar;
   boolean bDrawBottomBar;
   Timer vRelTimeUpdateTimer;
   Timer tDragAutoScrollTimer;
   boolean bDragAutoScrollDirection;
   boolean bAutoScrolling;
   boolean bFixASSpeed;
   boolean bASPausing;
   int nYScrollOrigin;
   int nYScroll;
   int nYSpeedOffset;
   boolean bSmoothScrolling;
   final ViewPosition vpDispPos = new ViewPosition();
   V2CLinkTextSegment ltsImagePopup;
   long lLastAutoScrollTime;
   float fAutoScrollRemainder;
   int nSmoothScrollCounter;
   int nSmoothScrollTarget;
   static Timer tNumKeyPopupTimer;
   static int iNumKeyPopupResIndex;
   static boolean bNumKeyStartByZero;


   void stopTimer(boolean bFinal)
   {
      stopPopupTimer(bFinal);
      stopClosePopupTimer(bFinal);
      stopAutoScroll(bFinal);
      stopSmoothScroll(bFinal);
      // Only a final stop also halts the relative-time update timer.
      if (bFinal)
      {
         Timer t = vRelTimeUpdateTimer;
         if (t != null)
            t.stop();
      }
   }


   void stopPopupTimer(boolean bFinal)
   {
      stopPopupTimer(this, bFinal);
   }



   boolean ssspPopup(ActiveShape as, MouseEvent me)
   {
      Shape shape = as.getShape();
      Point pt = me.getPoint();
      Component comp = me.getComponent();
      if (shape != null && shape.contains(pt))
      {
         V2CTextSegment ts = as.getTextSegment();
         int nSubType = ts.getSubType();
         // Only subtype 0 is handled; other subtypes report no popup.
         if (nSubType != 0)
            return false;
         V2CSSSPTextSegment ssspts = (V2CSSSPTextSegment) ts;
         V2CLink vlink = ssspts.getLink();
         String sPopup = ssspts.getURLString();
         if (vlink != null)
            sPopup = sPopup + '\n' + vlink.getPopupMessage();
         Rectangle rect = shape.getBounds();
         textPopup(sPopup, new Point(rect.x + rect.width - 10, rect.y), shape, comp);
         asPopupWindow = as;
         bPointerInsidePopupShape = true;
         return true;
      }
      return false;
   }

   boolean thumbnailPopup(ActiveShape as, MouseEvent me)
   {
      Shape shape = as.getShape();
      Point pt = me.getPoint();
      if (shape != null && shape.contains(pt))
      {
         V2CThumbnailImageTextSegment sspsts = (V2CThumbnailImageTextSegment) as.getTextSegment();
         if (shape instanceof Rectangle2D)
         {
            Rectangle2D rect = (Rectangle2D) shape;
            int nX = (int) rect.getMinX();
            int nWidth = (int) rect.getWidth();
            // The anchor sits on the bottom edge, at most 20 px in and always inside the shape.
            // Example: an 8 px wide shape gives offset 7.
            pt = new Point(nX + Math.min(nWidth - 1, 20), (int) rect.getMaxY());
         }
         else
            pt.x += 5;
         Point ptScreen = convertPointToScreenX(pt, me.getComponent());
         String sAction = V2CMouseClickManager.checkOverAction("lg", me);
         if (sAction != null)
            popupImage(sspsts.getLinkTextSegment(), sspsts.getLink(), ptScreen, as, sAction, true);
         // Marked as inside even when no over-action is configured, so no image is shown.
         bPointerInsidePopupShape = true;
         return true;
      }
      return false;
   }

   void thumbnailPopup(ActiveShape as, MouseEvent me, V2CLinkTextSegment ts, V2CLink link, Rectangle rect)
   {
      String sAction = V2CMouseClickManager.checkOverAction("lg", me);
      if (sAction != null)
         popupImage(ts, link, convertPointToScreenX(new Point(rect.x + Math.min(rect.width - 1, 20), rect.y + rect.height), me.getComponent()), as, sAction, true);
   }

   public void imageError(String s)
   {
      if (!(vppChild instanceof V2CImagePopup))
         return;
      V2CImagePopup vip = (V2CImagePopup) vppChild;
      // The hovered shape is restored after the child is swapped for the error popup, whatever
      // showErrorText does to it.
      ActiveShape asOld = asPopupWindow;
      vppChild = vip.showErrorText(s);
      asPopupWindow = asOld;
   }

   public void imagePopupDetouched(V2CImagePopup vip)
   {
      if (vppChild != vip)
         return;
      vppChild = null;
   }

   public void popupNextImage(boolean bBackward)
   {
      popupNextImage(bBackward, null);
   }

   void popupNextImage(boolean bBackward, Point pt)
   {
      // Only a null point is acted on.
      if (pt != null)
         return;
      final V2CLinkTextSegment ts = getNextLinkTextSegment(bBackward);
      if (ts == null)
         return;
      V2CLink l = ts.getLink(false);
      if (l == null)
         l = ts.getLink(true);
      final V2CLink link = l;
      // Deferred to the event queue. A link that is being checked or already cached gets an image
      // popup; otherwise a text popup is shown and the image load is started.
      EventQueue.invokeLater(new Runnable()
      {
         public void run()
         {
            int iResIndex = ts.getResIndex();
            if (iResIndex >= 0)
               goToResNumber(iResIndex);
            closeChildPopups(true);
            Point pt = new Point(0, 0);
            pt = convertPointToScreenX(pt, V2CAbstractThreadPanel.this);
            if (link != null && (link.isChecking() || link.hasImageCache()))
               vppChild = V2CImagePopup.popupImage(V2CAbstractThreadPanel.this, link, pt, V2CLink.nNextImageInitialSize);
            else
            {
               String sPopup;
               if (link != null)
               {
                  sPopup = link.getPopupMessage();
                  String sURL = ts.getURLString();
                  sURL = V2CMiscUtil.maybeGetURLDecodedString(sURL);
                  if (sURL != null)
                  {
                     if (sPopup != null)
                        sPopup = sURL + '\n' + sPopup;
                     else
                        sPopup = sURL;
                  }
                  if (sPopup == null)
                     sPopup = "? No information ?";
               }
               else
                  sPopup = "情報なし";
               V2CTextPopup2 vtp = new V2CTextPopup2(sPopup, pt, V2CAbstractThreadPanel.this);
               vppChild = vtp;
               vtp.showPopup();
               V2CLink linkCreated = ts.getLinkOrCreate(true);
               if (linkCreated != null)
               {
                  vtp.setLink(linkCreated);
                  linkCreated.createLinkImage(true, false, new V2CThreadAndRes(vtrThreadRes, iResIndex));
               }
            }
            ltsImagePopup = ts;
         }
      });
   }

   public void mouseMoved(V2CImagePopup vip, Point pt)
   {
      if (vip != vppChild)
         return;
      Rectangle rect;
      if (nMode == 0)
      {
         if (asPopupWindow == null)
            return;
         rect = asPopupWindow.getShape().getBounds();
      }
      else if (nMode == 2)
      {
         V2CGalleryEntry ge = vThreadGallery.gePopupWindow;
         if (ge == null)
            return;
         rect = ge.getRect();
      }
      else
         return;
      // Converts the caller's point in place. The popup closes once the pointer is more than 10 px
      // outside the hovered shape's bounds.
      SwingUtilities.convertPointFromScreen(pt, this);
      if (pt.x < rect.x - 10 || pt.x > rect.x + rect.width + 10 || pt.y < rect.y - 10 || pt.y > rect.y + rect.height + 10)
         closeChildPopups(true);
   }

   boolean hasChild()
   {
      return vppChild != null;
   }

   void closeImagePopup()
   {
      V2CImagePopup.closeVolatilePopup();
      if (vppChild == null)
         return;
      if (!vppChild.isCloseOnExit())
         closeChildPopups(true);
      else if (vppChild instanceof V2CThreadPopup)
         ((V2CThreadPopup) vppChild).closeImagePopup();
   }

   public boolean requestClosePopup(V2CPopupPanel child)
   {
      if (vppChild == null || vppChild != child)
         return false;
      closeChildPopups(true);
      return true;
   }

   public void closeChildPopups()
   {
      closeChildPopups(false);
   }

   void closeChildPopups(boolean bCalledDeeply)
   {
      if (bSuppressCloseChildPopups)
         return;
      boolean bFocusOwner = false;
      V2CPopupPanel child = vppChild;
      boolean bChild = (child != null);
      JFrame f = null;
      if (bChild)
      {
         // Focus state and the owner frame are read before closing, while the child is still in
         // its window.
         final Component comp = (Component) child;
         Window w = SwingUtilities.getWindowAncestor(comp);
         if (w != null)
         {
            w = w.getOwner();
            if (w instanceof JFrame)
               f = (JFrame) w;
         }

         if (comp.isFocusOwner())
            bFocusOwner = true;

         child.closePopupWindow();
         vppChild = null;

         setSelTextIM(isSelectionActive());
      }
      asPopupWindow = null;
      V2CShortURLUtil.clearExpandResult();
      // Focus is only restored when the popup belonged to the main frame, on deep calls, and when
      // popups are not meant to leave focus alone.
      if (f != V2CMain.v2cMain)
         return;
      if (bFloating)
      {
         if (!bCalledDeeply || bNoFocusWhenPopup)
            return;
      }
      else
      {
         if (!bCalledDeeply || bNoFocusWhenPopup || (bPopup && !V2CApp.isWinType()))
            return;
      }
      if (!bChild && V2CApp.isMacintosh() && !V2CMain.hasFocusInApplication())
         return;
      KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      Component compFocusOwner = kfm.getFocusOwner();
      V2CAbstractThreadPanel rootPanel = getRootPanel();
      if (rootPanel == null)
         rootPanel = this;
      if (compFocusOwner == null || (compFocusOwner != rootPanel && !SwingUtilities.isDescendingFrom(compFocusOwner, V2CMain.getDisplayPane())))
      {
         // If the closed child held focus, a full requestFocus is used; otherwise focus moves only
         // within the current window.
         if (bFocusOwner)
            rootPanel.requestFocus();
         else
            rootPanel.requestFocusInWindow();
      }
   }

   void closeOnePopup()
   {
      if (vppChild != null)
      {
         // Thread popups close their own deepest child first. With no child, the parent closes
         // this panel.
         if (vppChild instanceof V2CThreadPopup)
            ((V2CThreadPopup) vppChild).closeOnePopup();
         else
         {
            vppChild.closePopupWindow();
            vppChild = null;
         }
      }
      else if (vtpParent != null)
         vtpParent.closeChildPopups(false);
   }

   void closeAllPopups()
   {
      // Climbs to the root so the whole popup tree closes.
      if (vtpParent != null)
         vtpParent.closeAllPopups();
      else
         closeChildPopups(true);
   }

   V2CAbstractThreadPanel getRootPanel()
   {
      if (vtpParent == null)
         return this;
      return vtpParent.getRootPanel();
   }

   V2CPopupPanel getTopPopup()
   {
      // Follows the child chain to the innermost popup.
      if (vppChild instanceof V2CAbstractThreadPanel)
         return ((V2CAbstractThreadPanel) vppChild).getTopPopup();
      if (vppChild instanceof V2CPopupPanel)
         return vppChild;
      if (this instanceof V2CPopupPanel)
         return (V2CPopupPanel) this;
      return null;
   }

   void startPopupTimer()
   {
      // No popup while auto scroll is actually moving; a pause allows one.
      if (bAutoScrolling && !bASPausing)
         return;
      startPopupTimer(this);
   }


   void stopClosePopupTimer(boolean bFinal)
   {
      stopClosePopupTimer(this, bFinal);
   }

   void tryPopup()
   {
      MouseEvent me = meLastMouseEvent;
      if (me == null || hasChild() || !bPointerInside)
         return;
      // For non-popup panels: if the application is inactive and inactive popups are enabled, the
      // popup must not take focus.
      if (!bPopup)
         bNoFocusWhenPopup = (bPopupWhenInactive && !V2CMain.hasFocusInApplication());
      if (nMode == 0)
      {
         ActiveShape as = asPopupWindow;
         if (as == null)
            return;
         int iType2 = as.getType2();
         // Types are single bit values; 128 and 256 share the name popup, and unknown types show
         // nothing.
         switch (iType2)
         {
            case 2:
               resLinkPopup(as, me);
               break;

            case 4:
               idLinkPopup(as, me);
               break;

            case 8:
               linkPopup(as, me);
               break;

            case 16:
               thumbnailPopup(as, me);
               break;

            case 32:
               resNumPopup(as, me);
               break;

            case 128:
            case 256:
               namePopup(as, me);
               break;

            case 512:
               mailPopup(as, me);
               break;

            case 8192:
               idPopup(as, me);
               break;

            case 65536:
               profilePopup(as, me);
               break;

            case 131072:
               miscPopup(as, me);
               break;

            case 262144:
               auxPopup(as, me);
               break;

            case 1048576:
               ngReasonPopup(as, me);
               break;

            case 16777216:
               snsAvatarPopup(as, me);
               break;

            case 536870912:
               ssspPopup(as, me);
               break;
         }
      }
      else if (nMode == 2)
         vThreadGallery.tryPopup(me);
   }


   void startDragAutoScrollTimer()
   {
      if (tDragAutoScrollTimer == null)
         tDragAutoScrollTimer = V2CSwingUtil.startDragAutoScrollTimer(this);
   }

   void stopDragAutoScrollTimer()
   {
      if (tDragAutoScrollTimer != null)
      {
         // The field is cleared before stopping, so a second call does nothing.
         tDragAutoScrollTimer = null;
         V2CSwingUtil.stopDragAutoScrollTimer(this, false);
      }
   }

   void startAutoScroll()
   {
      stopPopupTimer(false);
      stopSmoothScroll(false);
      if (bAutoScrolling)
         return;
      if (bPopup && !jsbVertical.isVisible())
         return;
      bAutoScrolling = true;
      bFixASSpeed = false;
      bASPausing = false;
      // -1 marks the origin as unset. Auto scroll and smooth scroll each stop the other. A popup
      // without a visible scroll bar never scrolls.
      nYScrollOrigin = -1;
      bDrawTopBar = false;
      bDrawBottomBar = false;
      startAutoScrollTimer(this);
   }

   void stopAutoScroll(boolean bFinal)
   {
      if (!bAutoScrolling)
         return;
      bAutoScrolling = false;
      stopAutoScrollTimer(this, false);
      forceRepaint();
   }

   void startSmoothScroll()
   {
      stopPopupTimer(false);
      stopAutoScroll(false);
      if (bSmoothScrolling)
         return;
      if (bPopup && !jsbVertical.isVisible())
         return;
      bSmoothScrolling = true;
      startAutoScrollTimer(this);
   }

   void stopSmoothScroll(boolean bFinal)
   {
      if (!bSmoothScrolling)
         return;
      bSmoothScrolling = false;
      stopAutoScrollTimer(this, false);
      forceRepaint();
   }


   public void actionPerformed(ActionEvent ae)
   {
      Object obj = ae.getSource();
      // The shared timers are stopped on every tick and restarted only while scrolling continues,
      // so each tick re-arms them. A closed panel leaves them stopped.
      if (obj == tAutoScrollTimer)
      {
         stopAutoScrollTimer(this, false);
         if (bClosed)
            return;
         if (bAutoScrolling)
         {
            autoScroll();
            // On UNIX the toolkit is synced each tick so the scrolled drawing is flushed at once.
            if (V2CApp.isUNIX())
               Toolkit.getDefaultToolkit().sync();
            startAutoScrollTimer(this);
         }
         else if (bSmoothScrolling)
         {
            if (stepSmoothScroll())
               startAutoScrollTimer(this);
            else
               bSmoothScrolling = false;
         }
      }
      else if (obj == tPopupTimer)
      {
         // Stopped first so one hover triggers one popup attempt.
         stopPopupTimer(false);
         tryPopup();
      }
      else if (obj == tClosePopupTimer)
      {
         stopClosePopupTimer(false);
         checkPopupTree(V2CSwingUtil.getMouseLocationOnScreen(null));
      }
      else if (obj == tNumKeyPopupTimer)
      {
         stopNumKeyPopupTimer(this, false);
         // The typed number is 1-based and the pending value is reset to -1 before use. The index
         // is checked against the current response count.
         int i = iNumKeyPopupResIndex - 1;
         iNumKeyPopupResIndex = -1;
         if (isShowing() && i >= 0 && i < vtrThreadRes.getNRes())
         {
            // XOR
            if (bJumpByNumKey ^ bNumKeyStartByZero)
               goToResNumber(i);
            else
            {
               closeChildPopups();
               int ai[] = vtrThreadRes.getReferenceNumber(i, true);
               if (checkContainsVisibleRes(ai))
               {
                  Point pt = V2CSwingUtil.getMouseLocationOnScreen(null);
                  // The popup's origin is placed 3 px up and left of the pointer.
                  pt.x -= 3;
                  pt.y -= 3;
                  V2CThreadPopup vtp = new V2CThreadPopup(this, 121, new V2CPopupPos(pt), ai, i);
                  vppChild = vtp;
               }
            }
         }
      }
      else if (obj == tDragAutoScrollTimer)
      {
         final Timer t = tDragAutoScrollTimer;
         t.stop();
         Point pt = V2CSwingUtil.getMouseLocation(this);
         if (pt != null)
            normalTextClicked(new MouseEvent(this, 506, ae.getWhen(), 0, pt.x, pt.y, 0, false));
         if (bDragAutoScrollDirection)
            unitDown(true);
         else
            unitUp(true);
         // Painted synchronously so the moved text shows before the next tick.
         paintImmediately(0, 0, getWidth(), nThreadDisplayHeight);
         t.start();
      }
   }

   void autoScroll()
   {
      // A negative origin means none has been set since startAutoScroll, so nothing scrolls yet.
      if (nYScrollOrigin < 0)
         return;
      int nPos = 0;
      if (bFixASSpeed)
         nPos = nYScroll + lineHeight * nYSpeedOffset;
      else
      {
         Point pt = V2CSwingUtil.getMouseLocation(this);
         nPos = pt != null ? pt.y : nYScroll;
      }
      int unitHeight = lineHeight;
      int nDiff = nPos - nYScrollOrigin;
      // Dead zone: within half a line height of the origin (±10 px when lineHeight is 20),
      // scrolling pauses and bASPausing lets hover popups start again.
      if (nDiff < 0 ? nDiff >= -unitHeight / 2 : nDiff <= unitHeight / 2)
      {
         bASPausing = true;
         return;
      }
      bASPausing = false;
      long lCurrentTime = System.currentTimeMillis();
      // The timestamp is updated before the checks, so a backwards clock step skips one tick. A
      // gap over one second counts as one second, so a stalled timer cannot cause a huge jump.
      int nDiffMilliSec = (int) (lCurrentTime - lLastAutoScrollTime);
      lLastAutoScrollTime = lCurrentTime;
      if (nDiffMilliSec < 0)
         return;
      if (nDiffMilliSec > 1000)
         nDiffMilliSec = 1000;

      // 原点からの距離の3乗と経過時間に比例した量だけスクロール
      float fImaginaryDiff = nDiff;
      // Scroll amount grows with the cube of the distance from the origin and with elapsed time.
      // Example: 100 px below the origin after 16 ms gives 5e-7 * 100^3 * 16 = 8 px; 50 px gives 1
      // px. The result is clamped to half the int range, which drops any carried fraction.
      float fTmpScroll = 5.0E-7f * fImaginaryDiff * fImaginaryDiff * fImaginaryDiff * nDiffMilliSec;
      int nTmpScroll;
      if (fTmpScroll > Integer.MAX_VALUE / (float) 2)
      {
         nTmpScroll = Integer.MAX_VALUE / 2;
         fAutoScrollRemainder = 0.0f;
      }
      else if (fTmpScroll < Integer.MIN_VALUE / (float) 2)
      {
         nTmpScroll = Integer.MIN_VALUE / 2;
         fAutoScrollRemainder = 0.0f;
      }
      else
      {
         // The fractional part is carried to the next tick, so slow speeds still move a pixel once
         // enough ticks add up.
         fAutoScrollRemainder += fTmpScroll;
         nTmpScroll = (int) fAutoScrollRemainder;
         fAutoScrollRemainder -= (float) nTmpScroll;
      }

      verticalScrollByPixel(nTmpScroll);
   }

   boolean stepSmoothScroll()
   {
      int nTarget = nSmoothScrollTarget;
      if (nTarget == 0)
         return false;
      int nCount = Math.max(nSmoothScrollCounter, 1);
      nSmoothScrollCounter = nCount - 1;
      // Each step is the remaining target split over the remaining count, and at least one pixel
      // in its direction. Example: target 100 with counter 4 gives steps of 25, 25, 25, 25. When
      // the counter reaches 0, the whole rest goes in one step.
      int nStep = nTarget / nCount;
      if (nTarget > 0)
         nStep = Math.max(nStep, 1);
      else
         nStep = Math.min(nStep, -1);
      JScrollBar sb = jsbVertical;
      int nValue = sb.getValue();
      if (nStep > 0)
      {
         int nMax = sb.getMaximum() - sb.getVisibleAmount();
         // At either end of the scroll bar the pending target is dropped. Near an end, the step is
         // cut to the distance left.
         if (nValue >= nMax)
         {
            nSmoothScrollTarget = 0;
            return false;
         }
         if (nValue + nStep > nMax)
            nTarget = nStep = nMax - nValue;
      }
      else
      {
         if (nValue <= 0)
         {
            nSmoothScrollTarget = 0;
            return false;
         }
         if (nValue + nStep < 0)
            nTarget = nStep = -nValue;
      }
      int nRest = nTarget - nStep;
      nSmoothScrollTarget = nRest;
      // The view offset moves opposite to the scroll bar value so both describe the same position.
      vpDispPos.iResOffset -= nStep;
      setLastVerticalScrollBarValue(jsbVertical.getValue() + nStep);
      return nRest != 0;
   }

   void requestSmoothScroll(int nDelta)
   {
      final int nStep = nSmoothScrollStep;
      // A non-positive step setting disables smooth scrolling entirely.
      if (nStep <= 0)
         return;
      nSmoothScrollTarget += nDelta;
      if (nSmoothScrollTarget == 0)
      {
         stopSmoothScroll(false);
         return;
      }
      // Deltas accumulate, so repeated wheel events merge into one scroll. The step count is kept
      // within nStep..2*nStep. Example: nStep 5 with target 30 gives 6; target 100 gives 20,
      // clamped to 10.
      nSmoothScrollCounter = V2CMiscUtil.restrictRange(nStep, nStep * Math.abs(nSmoothScrollTarget) / 25, 2 * nStep);
      if (stepSmoothScroll())
         startSmoothScroll();
   }
}
