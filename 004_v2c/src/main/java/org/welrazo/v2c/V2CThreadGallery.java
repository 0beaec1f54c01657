/*
 * Lays out a thread's gallery thumbnails left to right in wrapping rows inside a rectangle. When
 * given a Graphics2D, it also paints them, with a response header above each run of entries from
 * one response. calcHeight runs the same layout without drawing to measure the height, while draw
 * repaints and rebuilds the header hit rectangles. entryExistsAt remembers the target under the
 * pointer for tryPopup and getPopupShape until clearPopupRect forgets it, and mousePressed opens a
 * thumbnail or jumps to a response. setLinks must supply a non-null array before layout, hit
 * testing or getLinks are used.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class V2CThreadGallery {
  private static final int nThumbnailSpacing = 10;
  V2CThreadPanel vThreadPanel;
  V2CGalleryEntry[] lGalleryEntry;
  V2CGalleryEntry gePopupWindow;
  ResNumRect rnrPopupWindow;
  ArrayList alResNumRects;
  /**
   * Response index to jump to, or -1 when there is none; mousePressed sets it only for the length
   * of its toNormalMode call.
   */
  int iResNumToGo = -1;

  public V2CThreadGallery(V2CThreadPanel vThreadPanel) {
    this.vThreadPanel = vThreadPanel;
  }

  void setLinks(V2CGalleryEntry[] lGalleryEntry) {
    this.lGalleryEntry = lGalleryEntry;
  }

  V2CLink[] getLinks() {
    V2CGalleryEntry[] lGalleryEntry = this.lGalleryEntry;
    int nSize = lGalleryEntry.length;
    V2CLink[] links = new V2CLink[nSize];
    for (int i=0; i<nSize; i++) {
      links[i] = lGalleryEntry[i].getLink();
    }
    return links;
  }

  /**
   * Matches by reference identity, not equals, so an equal but distinct V2CLink is not found.
   */
  boolean contains(V2CLink link) {
    V2CGalleryEntry[] lGalleryEntry = this.lGalleryEntry;
    if (lGalleryEntry==null) {
      return false;
    }
    for(V2CGalleryEntry entry : lGalleryEntry) {
      if (entry.getLink()==link) {
        return true;
      }
    }
    return false;
  }

  Shape getPopupShape() {
    V2CGalleryEntry gePopupWindow = this.gePopupWindow;
    if (gePopupWindow!=null) {
      return gePopupWindow.getRect();
    }
    ResNumRect rnrPopupWindow = this.rnrPopupWindow;
    if (rnrPopupWindow!=null) {
      return rnrPopupWindow.rRect;
    }
    return null;
  }

  /**
   * Thumbnails take priority over headers. A hit sets one popup field without clearing the other,
   * so a thumbnail stored earlier keeps precedence in tryPopup and getPopupShape until
   * clearPopupRect is called.
   */
  boolean entryExistsAt(Point p, boolean bMousePressed) {
    V2CGalleryEntry entry = getEntryAt(p);
    if (entry!=null) {
      gePopupWindow = entry;
      return true;
    }
    if (!bMousePressed) {
      // Res number rects are only looked up when the mouse is not pressed.
      ResNumRect rnr = getResNumRectAt(p);
      if (rnr!=null) {
        rnrPopupWindow = rnr;
        return true;
      }
    }
    return false;
  }

  void clearPopupRect() {
    gePopupWindow = null;
    rnrPopupWindow = null;
  }

  void tryPopup(MouseEvent mevt) {
    V2CGalleryEntry entry = gePopupWindow;
    if (entry!=null) {
      vThreadPanel.thumbnailPopup(
          null,
          mevt,
          entry.getLinkTextSegment(),
          entry.getLink(),
          entry.getRect());
      return;
    }
    ResNumRect rnr = rnrPopupWindow;
    if (rnr!=null) {
      vThreadPanel.popupResNumPopup(
          rnr.geEntry.getResItem().getResIndex(),
          mevt,
          rnr.rRect);
    }
  }

  boolean mousePressed(MouseEvent mevt) {
    Point p = mevt.getPoint();
    V2CGalleryEntry entry = getEntryAt(p);
    if (entry!=null) {
      vThreadPanel.thumbnailClicked(
          entry.createDummyActiveShape(),
          mevt,
          entry.getLinkTextSegment(),
          entry.getLink(),
          entry.getRect());
      return true;
    } else {
      ResNumRect rnr = getResNumRectAt(p);
      if (rnr!=null) {
        // The target index is held only while toNormalMode runs, where getResNumToGo returns it,
        // and is reset to -1 right after.
        iResNumToGo = rnr.geEntry.getResItem().getResIndex();
        vThreadPanel.toNormalMode();
        iResNumToGo = -1;
        return true;
      }
    }
    return false;
  }

  void setResNumToGo(int res) {
    iResNumToGo = res;
  }

  int getResNumToGo() {
    return iResNumToGo;
  }

  ResNumRect getResNumRectAt(Point p) {
    ArrayList alResNumRects = this.alResNumRects;
    if (alResNumRects==null) {
      return null;
    }
    int nResNumRects = alResNumRects.size();
    for (int i=0; i<nResNumRects; i++) {
      ResNumRect rnr = (ResNumRect)alResNumRects.get(i);
      if (rnr.rRect.contains((double)p.x, (double)p.y)) {
        return rnr;
      }
    }
    return null;
  }

  V2CGalleryEntry getEntryAt(Point p) {
    int x = p.x;
    int y = p.y;
    for(V2CGalleryEntry entry : lGalleryEntry) {
      if (entry.contains(x, y)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Repaints, without a full layout, every placed entry whose current valid thumbnail is the given
   * image set. The panel's Graphics is fetched at most once, on the first match, and disposed at
   * the end; if the panel gives none, the method returns false at once. Each entry is clipped to
   * its intersection with the real drawing rect, so an entry fully out of view is skipped, and the
   * result tells whether anything was painted.
   */
  boolean imageThumbnailUpdated(V2CImageSet vImageSet) {
    V2CThreadPanel vThreadPanel = this.vThreadPanel;
    Rectangle rClip = vThreadPanel.getRealDrawingRect();
    Graphics2D g2d = null;
    boolean bDrawn = false;
    for(V2CGalleryEntry entry : lGalleryEntry) {
      if (entry.isRectSet()) {
        V2CImageSet vIS = entry.getValidThumbnail();
        if (vIS==vImageSet) {
          if (g2d==null) {
            g2d = (Graphics2D)vThreadPanel.getGraphics();
          }
          if (g2d==null) {
            return false;
          }
          Rectangle rEntry = entry.getRect().intersection(rClip);
          if ((rEntry.width>0) && (rEntry.height>0)) {
            g2d.setClip(rEntry);
            V2CAbstractThreadPanel.drawThumbnail(g2d, rEntry.x, rEntry.y+1, vIS, entry.getLink(), 0);
            bDrawn = true;
          }
        }
      }
    }
    if (g2d!=null) {
      g2d.dispose();
    }
    return bDrawn;
  }

  /**
   * With no Graphics2D and iYMove 0, no background or header is produced and nothing stops at the
   * bottom, so the result is the y just past the last row plus one gap.
   */
  int calcHeight(Rectangle rClip) {
    return calcAndDraw(null, rClip, 0);
  }

  void draw(Graphics2D g2d, Rectangle rDraw, int iYMove) {
    calcAndDraw(g2d, rDraw, iYMove);
  }

  /**
   * Shared layout for measuring and drawing, where iYMove scrolls the content up by that many
   * pixels. Each row starts one header line of y_text = ascent+descent+4 pixels below the previous
   * row's tallest thumbnail. For example, with ascent 12, descent 3 and rDraw.y 0, the first row
   * starts at 19, a row of 80-pixel thumbnails puts the next at 19+80+19 = 118, and the result is
   * 118+80+10 = 208.
   */
  int calcAndDraw(Graphics2D g2d, Rectangle rDraw, int iYMove) {
    boolean bDraw = (g2d!=null);
    V2CThreadPanel vThreadPanel = this.vThreadPanel;
    V2CSSFont[] cssFonts = new V2CSSFont[] {
      V2CSSFont.getDefaultFont(),
    };
    V2CSSFont plainFont = cssFonts[0];
    Font headerFont;
    Color clrBase;
    ArrayList alResNumRects;
    FontRenderContext fontRenderContext;
    V2CHeaderTextSegment headerTextSegment;
    if (bDraw) {
      alResNumRects = new ArrayList();
      V2CThreadStyle.setTextAAHint(g2d);
      g2d.setColor(V2CThreadStyle.getThreadBackground());
      g2d.fill(rDraw);
      headerFont = plainFont.getAwtFont();
      g2d.setFont(headerFont);
      fontRenderContext = g2d.getFontRenderContext();
      headerTextSegment = new V2CHeaderTextSegment(32);
      clrBase = V2CThreadStyle.getDefaultColor(1);
    } else {
      alResNumRects = null;
      headerFont = null;
      fontRenderContext = null;
      headerTextSegment = null;
      clrBase = null;
    }
    // A measuring pass sets this to null, so header hit tests find nothing until the next draw.
    this.alResNumRects = alResNumRects;
    int nAscent = plainFont.getAscent()+2;
    int nDescent = plainFont.getDescent()+2;
    int x_spc = nThumbnailSpacing;
    int x_orig = rDraw.x;
    int y_height = rDraw.height;
    int xj = x_orig + rDraw.width;
    int x = x_orig + x_spc;
    int y = rDraw.y;
    int yj = y + y_height;
    int y_text = nAscent + nDescent;
    int y_now = y + y_text - iYMove;
    int y_thb = 0;
    int nCol = 0;
    boolean bFull = false;
    V2CResItem previousResItem = null;
    for(V2CGalleryEntry entry : lGalleryEntry) {
      if (bFull) {
        entry.clearRect();
      } else {
        V2CLink link = entry.getLink();
        V2CImageSet vCFLS = link.getValidThumbnail();
        if (vCFLS==null) {
          entry.clearRect();
        } else {
          int nThbWidth = vCFLS.getWidth();
          int nThbHeight = vCFLS.getHeight();
          // A new row starts only when the current row already has a column and the thumbnail plus
          // its trailing gap would pass the right edge xj. Example: with rDraw.x 0 and width 300,
          // 100-pixel thumbnails at x 10 and 120 fit, but the third at 230 needs 230+100+10 = 340
          // > 300, so it wraps to x 10. A wrap resets y_thb to this thumbnail's height; otherwise
          // y_thb grows to the row's tallest one.
          if ((nCol>0) && (x+nThbWidth+x_spc>xj)) {
            x = x_orig + x_spc;
            y_now += y_thb + y_text;
            // Only a drawing pass stops at the bottom; a measuring pass keeps going so the height
            // covers all rows.
            if (bDraw && (y_now>=yj)) {
              bFull = true;
              entry.clearRect();
              continue;
            }
            y_thb = nThbHeight;
            nCol = 0;
          } else {
            if (y_thb<nThbHeight) {
              y_thb = nThbHeight;
            }
            nCol++;
          }
          // A thumbnail whose bottom lies above the top of rDraw after scrolling still advances x
          // but gets no rectangle.
          if (y_now+nThbHeight<y) {
            // Don't bother to draw.
            entry.clearRect();
          } else {
            if (bDraw) {
              V2CResItem currentHeaderItem = entry.getResItem();
              // The header is drawn once per run of consecutive entries sharing a response item,
              // compared by identity, with its baseline nDescent above the row top.
              if (currentHeaderItem!=previousResItem) {
                previousResItem = currentHeaderItem;
                String headerText = headerTextSegment.getTextToDraw(
                    currentHeaderItem,
                    vThreadPanel.vtiThreadItem).toString();
                Rectangle2D rHeader = headerFont.getStringBounds(headerText, fontRenderContext);
                rHeader.setRect(rHeader.getX()+x, rHeader.getY()+y_now-nDescent, rHeader.getWidth(), rHeader.getHeight());
                alResNumRects.add(new ResNumRect(rHeader, entry));
                V2CHighlightStyle refHilightStyle = V2CCountHighlight.getRefHilightStyle(currentHeaderItem.getRefCount());
                V2CResLabel resLabel = currentHeaderItem.getResLabel();
                vThreadPanel.resetFontOverride();
                vThreadPanel.getHeaderFont(headerTextSegment, currentHeaderItem, false);
                g2d.setColor(clrBase);
                // Plain line drawing is used when the response has neither a reference-count
                // highlight style nor a label.
                if ((refHilightStyle==null) && (resLabel==null)) {
                  vThreadPanel.drawTextSegmentLine(
                      g2d,
                      cssFonts,
                      currentHeaderItem,
                      32,
                      headerText,
                      (int)(rHeader.getWidth()),
                      rHeader,
                      0,
                      headerText.length(),
                      x, y_now-nDescent,
                      null);
                } else {
                  vThreadPanel.simpleHighlight(
                      g2d,
                      cssFonts,
                      fontRenderContext,
                      currentHeaderItem,
                      headerTextSegment,
                      false,
                      resLabel,
                      true,
                      refHilightStyle,
                      rHeader,
                      0, headerText.length(),
                      x, y_now-nDescent, null);
                }
              }
            }
            // The returned rectangle is stored in both passes, so a measuring pass also leaves
            // entry rectangles for hit tests.
            entry.setRect(V2CAbstractThreadPanel.drawThumbnail(g2d, x, y_now, link, 0));
          }
          x += nThbWidth+x_spc;
        }
      }
    }
    return (y_now+y_thb+x_spc);
  }


  private static class ResNumRect {
    Rectangle2D rRect;
    V2CGalleryEntry geEntry;

    ResNumRect(
      Rectangle2D rRect,
      V2CGalleryEntry geEntry)
    {
      this.rRect = rRect;
      this.geEntry = geEntry;
    }
  }
}
