package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener,
  KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

  boolean bLocalCalcReady;

    //  手抜きのハイライト処理
  void simpleHighlight(final Graphics2D g, final V2CSSFont[] fonts, final FontRenderContext frc, V2CResItem rsItem,
                       final V2CTextSegment textSegment, boolean boolIDHighlight, final V2CResLabel label,
                       boolean bgOverride, final V2CHighlightStyle explicitStyle, final Rectangle2D rc,
                       final int nFrom, final int nTo, int nStartX, int nStartY,
                       final V2CSSTextShadow shadow) {
    boolean shadowFlag = (shadow != null);
    boolean labelHighlight = (label != null);
    int labelFlag = labelHighlight ? 1 : 0;
    boolean explicitStyleHighlight = (explicitStyle != null);
    int explicitStyleFlag = explicitStyleHighlight ? 1 : 0;
    boolean keywordHighlight = !labelHighlight && !explicitStyleHighlight;

    ArrayList<V2CHighlightRegion> highlightList = null;
    int highlightCount;
    CharSequence highlightSource = null;
    if (keywordHighlight) {
      // When boolIDHighlight is false, rsItem itself must be a V2CHTMLString.
      V2CHTMLString name = boolIDHighlight ? rsItem.getName() : (V2CHTMLString) rsItem;
      highlightSource = name;
      highlightList = name.getKeywordRange();
      // With no keyword ranges nothing is drawn, not even the plain text.
      if (highlightList == null) return;
      highlightCount = highlightList.size();
    } else {
      // In label and explicit-style modes there is one region covering the whole source.
      highlightCount = 1;
      switch (textSegment.getType()) {
        case 2:
        case 4:
          highlightSource = rsItem;
          break;
        default:
          highlightSource = textSegment.getTextToDraw(rsItem, vtiThreadItem);
          break;
      }
    }

    V2CSSFont baseFont = fonts[0];
    boolean globalItalic = bHTMLItalicRequest;
    boolean globalBold = isBold(baseFont);
    boolean globalStrike = bHTMLStrikeRequest || isStrike(baseFont);
    boolean globalSecondBold = isBoldUnderline(baseFont);
    boolean globalUnderline = bHTMLUnderlineRequest || isUnderline(baseFont) || globalSecondBold;
    // The HTML font colour is applied unless bHTMLFontRequestOverride masks it.
    if (!bHTMLFontRequestOverride && (cHTMLFontColorRequest != null)) g.setColor(cHTMLFontColorRequest);

    final boolean hasLocalItalic = globalItalic;
    AffineTransform atAffineOrg = null;
    AffineTransform atAffineItalic = null;
    if (hasLocalItalic) {
      atAffineOrg = g.getTransform();
      // The shear maps x to x - 0.3*y + 0.3*nStartY - 0.15*lineHeight, so it pivots half a line
      // above the baseline. For lineHeight 20 and nStartY 100, a point at y 90 stays put and the
      // baseline shifts 3 px left.
      atAffineItalic = new AffineTransform(1.0D, 0.0D, -0.3D, 1.0D,
                                           0.3D * nStartY - lineHeight * 0.3D / 2.0D,
                                           0.0D);
      g.transform(atAffineItalic);
    }

    final Color fgOrg = g.getColor();
    final Color htmlBGColor = cHTMLBGColorRequest;
    int nLastX = nStartX;
    // nFrom and nTo are relative to the segment, but highlight ranges index the whole source, so
    // both are shifted by the segment start.
    int nWorkFrom = nFrom + textSegment.getSegmentStartIndex();
    int nWorkTo = nTo + textSegment.getSegmentStartIndex();
    for (int i = 0; i < highlightCount; i++) {
      int nHighlightStart;
      int nHighlightEnd;
      boolean highlightBack;
      V2CHighlightStyle style;
      if (keywordHighlight) {
        V2CHighlightRegion hke = highlightList.get(i);
        style = hke.getStyle();
        nHighlightStart = hke.iBegin;
        nHighlightEnd = hke.iEnd;
        highlightBack = false;
      } else {
        style = labelFlag != 0 ? label.getStyle() : null;
        if (style != null) {
          highlightBack = bgOverride ? false : style.cBackground != null;
        } else {
          style = explicitStyle;
          // The explicit style becomes the primary style here, so its flag is cleared to stop it
          // being merged in again as a fallback below.
          explicitStyleFlag = 0;
          highlightBack = false;
        }
        nHighlightStart = 0;
        nHighlightEnd = highlightSource.length();
      }
      // Keyword ranges are expected in ascending order. Ranges ending at or before the cursor are
      // skipped, and the loop stops at the first range that starts at or after the end of the
      // window.
      if ((style == null) || (nHighlightEnd <= nWorkFrom)) continue;
      if (nWorkTo <= nHighlightStart) break;
      // Text before the range is drawn with the run-wide attributes and the HTML background.
      if (nWorkFrom < nHighlightStart) {
          //  普通の色は必ず塗る
        CharSequence text_sequence = highlightSource.subSequence(nWorkFrom, nHighlightStart);
        Rectangle2D r2d = V2CFont.getStringBounds(fonts, 0, text_sequence.toString(), 0,
                                                  nHighlightStart - nWorkFrom, frc, nScale == 0 && !textSegment.isRTL());
        int nStringWidth = (int) r2d.getWidth();
        if (htmlBGColor != null) {
          g.setColor(htmlBGColor);
          g.fillRect(nLastX, (int) rc.getY(), nStringWidth, (int) rc.getHeight());
        }
        if (shadowFlag) {
          g.setColor(shadow.cColor);
          drawStyledString(g, fonts, highlightSource, nWorkFrom, nHighlightStart,
                           nLastX + shadow.nXOffset, nStartY + shadow.nYOffset,
                           nStringWidth, globalBold, globalStrike, globalUnderline, globalSecondBold);
        }
        g.setColor(fgOrg);
        drawStyledString(g, fonts, highlightSource, nWorkFrom, nHighlightStart,
                         nLastX, nStartY, nStringWidth, globalBold, globalStrike, globalUnderline, globalSecondBold);
        nLastX += nStringWidth;
      }
      // Per-range italics apply only when the whole run is not already sheared, so the text is
      // never sheared twice.
      boolean italic = ((!hasLocalItalic) && style.bItalic);
      boolean strike = globalStrike || style.bStrike;
      boolean bold = globalBold || style.bBold;
      // This holds the underline state. It goes in the slot where the plain runs pass
      // globalUnderline, and the last flag is always false for highlighted ranges.
      boolean secondBold = globalUnderline || style.bUnderline;
      if (explicitStyleFlag != 0) {
        if (!italic) italic = ((!hasLocalItalic) && explicitStyle.bItalic);
        if (!strike) strike = explicitStyle.bStrike;
        if (!bold) bold = explicitStyle.bBold;
        if (!secondBold) secondBold = explicitStyle.bUnderline;
      }

      int nHighlightWorkStart = Math.max(nWorkFrom, nHighlightStart);
      int nHighlightWorkEnd = Math.min(nWorkTo, nHighlightEnd);
      CharSequence highlight =  highlightSource.subSequence(nHighlightWorkStart, nHighlightWorkEnd);
      Rectangle2D r2d = V2CFont.getStringBounds(fonts, 0, highlight.toString(), 0,
                                                nHighlightWorkEnd - nHighlightWorkStart, frc, nScale == 0
                                                && !textSegment.isRTL());
      // The shear is applied only around this range and is undone after drawing it. The original
      // transform is captured lazily.
      if (italic) {
        if (atAffineOrg == null) atAffineOrg = g.getTransform();
        if (atAffineItalic == null) {
          atAffineItalic = new AffineTransform(1.0D, 0.0D, -0.3D, 1.0D,
                                               0.3D * nStartY - lineHeight * 0.3D / 2.0D,
                                               0.0D);
        }
        g.transform(atAffineItalic);
      }
      // Backgrounds are not painted at all while an ID highlight is active.
      if (!bIDHighlighted) {
        // A label background is painted here only when bgOverride is set. Otherwise the fallback
        // goes to the explicit style, then to the HTML background.
        Color bgColor = highlightBack ? null : style.cBackground;
        if ((bgColor == null) && explicitStyleFlag != 0) bgColor = explicitStyle.cBackground;
        if ((bgColor == null) && (cHTMLBGColorRequest != null)) bgColor = cHTMLBGColorRequest;
        if (bgColor != null) {
          g.setColor(bgColor);
          g.fillRect(nLastX, (int) rc.getY(), (int) r2d.getWidth(), (int) rc.getHeight());
        }
      }
      int nStringWidth = (int) r2d.getWidth();
      // The shadow is drawn first so the text lands on top of it.
      if (shadowFlag) {
        g.setColor(shadow.cColor);
        drawStyledString(g, fonts, highlightSource, nHighlightWorkStart, nHighlightWorkEnd,
                         nLastX + shadow.nXOffset, nStartY + shadow.nYOffset,
                         nStringWidth, bold, strike, secondBold, false);
      }
      Color fg = style.cForeground;
      if ((fg == null) && explicitStyleFlag != 0) fg = explicitStyle.cForeground;
      if (fg != null) {
        g.setColor(fg);
      } else {
        g.setColor(fgOrg);
      }
      drawStyledString(g, fonts, highlightSource, nHighlightWorkStart, nHighlightWorkEnd,
                       nLastX, nStartY, nStringWidth, bold, strike, secondBold, false);
      if (italic) g.setTransform(atAffineOrg);
      // The cursor jumps to the range end, which may pass nWorkTo. The tail block then draws
      // nothing.
      nWorkFrom = nHighlightEnd;
      nLastX += nStringWidth;
    }
    // Text after the last range is drawn with the run-wide attributes.
    if (nWorkFrom < nWorkTo) {
      CharSequence text_sequence = highlightSource.subSequence(nWorkFrom, nWorkTo);
      Rectangle2D r2d = V2CFont.getStringBounds(fonts, 0, text_sequence.toString(), 0, nWorkTo - nWorkFrom, frc,
                                                nScale == 0 && !textSegment.isRTL());
      int nStringWidth = (int) r2d.getWidth();
      if (htmlBGColor != null) {
        g.setColor(htmlBGColor);
        g.fillRect(nLastX, (int) rc.getY(), nStringWidth, (int) rc.getHeight());
      }
      if (shadowFlag) {
        g.setColor(shadow.cColor);
        drawStyledString(g, fonts, highlightSource, nWorkFrom, nWorkTo, nLastX + shadow.nXOffset, nStartY + shadow.nYOffset,
                         nStringWidth, globalBold, globalStrike, globalUnderline, globalSecondBold);
      }
      g.setColor(fgOrg);
      drawStyledString(g, fonts, highlightSource, nWorkFrom, nWorkTo, nLastX, nStartY, nStringWidth, globalBold,
                       globalStrike, globalUnderline, globalSecondBold);
    }
    // The colour, and the transform if it was sheared, are restored for the caller.
    g.setColor(fgOrg);
    if (hasLocalItalic) g.setTransform(atAffineOrg);
  }

  int newLine(int nX, V2CSSFont[] fonts, int nBoldOffset, boolean underline) {
    V2CSSFont baseFont = fonts[0];
    int nBaseline = baseFont.nDescent;
    // A pending hang-over replaces the descent when it is larger, and it is consumed here. With
    // descent 4 and hang-over 7, the line advances 7.
    if (nExtraHangOver > 0) {
      nBaseline = Math.max(nExtraHangOver, baseFont.nDescent);
      nExtraHangOver = 0;
    }
    if (underline) {
      nBaseline += baseFont.getLeading(nBoldOffset);
    }
    return nX + nBaseline;
  }

  int newLine2(int nX, V2CSSFont[] fonts, int nBoldOffset) {
    V2CSSFont baseFont = fonts[0];
    int nBaseline = baseFont.nHeight + baseFont.getLeading(nBoldOffset);
    if (nExtraHangOver >= baseFont.nDescent) {
      int nLine = nExtraHangOver - baseFont.nDescent;
      // Hang-over is rounded up to whole line pitches plus two. With height 16 and leading 2 the
      // pitch is 18; a hang-over of 40 with descent 4 gives (36/18 + 2) * 18 = 72.
      nBaseline = ((nLine / nBaseline) + 2) * nBaseline;
    }
    nExtraHangOver = 0;
    return nX + nBaseline;
  } 

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // 下線、取り消し線、ＨＴＭＬカスタムの色プロパティ

    // 下線、色上書きフラグ
  boolean bULOverride;
  Color cULColor;

    // 下線、太字色上書きフラグ
  boolean bBULOverride;

    // 取り消し線、ＨＴＭＬカスタム色上書きフラグ
  boolean bSOverride;
  boolean bBSOverride;

  boolean bHTMLItalicRequest;
  boolean bHTMLUnderlineRequest;
  boolean bHTMLStrikeRequest;
  Color cHTMLFontColorRequest;
  Color cHTMLBGColorRequest;
    // 文字色リクエストマスク
  boolean bHTMLFontRequestOverride;

  int nExtraHangOver;

Color getUnderlineColor() {
  // When either override flag is set this returns null, and the underline keeps the current
  // colour.
  return (bULOverride || bBULOverride) ? null : cULColor;
}

void drawUnderLine(Graphics2D g, int nX, int nY, int nUnderLineWidth, boolean doubleLine, boolean isSNG) {
  Color org = g.getColor();
  // isSNG always keeps the current colour.
  Color underlineColor = isSNG ? null : getUnderlineColor();
  boolean reset_color = underlineColor != null;
  if (reset_color) g.setColor(underlineColor);
  g.drawLine(nX, nY, nX + nUnderLineWidth, nY);
  if (doubleLine) {
    // The second line sits 1 px lower when unscaled and fBoldOffset lower when scaled.
    if (nScale == 0) {
      g.drawLine(nX, nY + 1, nX + nUnderLineWidth, nY + 1);
    } else {
      g.draw(new Line2D.Float(nX, nY + fBoldOffset, nX + nUnderLineWidth, nY + fBoldOffset));
    }
  }
  if (reset_color) g.setColor(org);
}

void drawStrike(Graphics2D g, int nX, int nY, int nStrikeWidth, int nFontHeight,boolean doubleLine) {
  // The strike sits 2/5 of the font height above nY. A height of 15 places it 6 px up.
  int nStrikeLocalY = nY - (2 * nFontHeight) / 5;
  g.drawLine(nX, nStrikeLocalY, nX + nStrikeWidth, nStrikeLocalY);
  if (doubleLine) {
    if (nScale == 0) {
      g.drawLine(nX, nStrikeLocalY + 1, nX + nStrikeWidth, nStrikeLocalY + 1);
    } else {
      g.draw(new Line2D.Float(nX, nStrikeLocalY + fBoldOffset, nX + nStrikeWidth, nStrikeLocalY + fBoldOffset));
    }
  }
}

void g2DrawString(Graphics2D g, V2CSSFont[] fonts, CharSequence text, int nX, int nY, boolean secondBold) {
  // Bold is faked by drawing a second time, shifted right.
  g2DrawString(g, fonts, text, 0, text.length(), nX, nY, false);
  if (secondBold) g2DrawString(g, fonts, text, 0, text.length(), nX, nY, true);
}

void g2DrawString(Graphics2D g, V2CSSFont[] fonts, CharSequence text, int nX, int nY) {
  g2DrawString(g, fonts, text, 0, text.length(), nX, nY, false);
}

void g2DrawString(Graphics2D g, V2CSSFont[] fonts, CharSequence text, int nFrom, int nTo, int nX, int nY, boolean secondBold) {
  boolean doubleStrike = secondBold;
    // 拡大時は太字のずらし幅を fBoldOffset にする
  boolean scaledStrike = doubleStrike && (nScale != 0);
  String s;
  if (text instanceof String) {
    s = (String) text;
    // The substring is taken only when the range is not the whole string.
    if ((nFrom > 0) || (nTo < s.length())) s = s.substring(nFrom, nTo);
  } else if (text instanceof V2CTextSegment) {
    // Segments draw themselves, shifted fBoldOffset when scaled or 1 px otherwise for the bold
    // pass.
    if (scaledStrike) {
      ((V2CTextSegment)text).drawString(g, fonts, nFrom, nTo, nX + fBoldOffset, nY);
    } else {
      ((V2CTextSegment)text).drawString(g, fonts, nFrom, nTo, doubleStrike ? nX + 1 : nX, nY);
    }
    return;
  } else if (text instanceof V2CCharSequence) {
    if (scaledStrike) {
      ((V2CCharSequence)text).drawString(g, fonts, nFrom, nTo, nX + fBoldOffset, nY);
    } else {
      ((V2CCharSequence)text).drawString(g, fonts, nFrom, nTo, doubleStrike ? nX + 1 : nX, nY);
    }
    return;
  } else {
    s = text.subSequence(nFrom, nTo).toString();
  }
  int nLen;
  // Empty text draws nothing.
  if ((s != null) && (nLen = s.length()) > 0) {
    if (nScale == 0) {
      V2CFont.drawString(g, fonts, 0, s.toCharArray(), 0, nLen, 0, doubleStrike ? nX + 1 : nX, nY);
    } else {
      V2CFont.drawString(g, fonts, 0, s, 0, s.length(),
                         doubleStrike ? nX + fBoldOffset : nX, nY);
    }
  }
}

/**
 * This sets cFGOverride, one of the underline override flags, and bSOverride for NG URLs. It
 * returns a response code only for links that are not an image, a movie or an NG file, and 0
 * otherwise.
 */
int setLinkFontStyle(V2CLinkTextSegment debugSegment) {
  String org_url = debugSegment.getURLString();
  // A null URL returns before any state is touched.
  if (org_url == null) return 0;
  int nStyleIndex = -1;
  int nResponseCode = 0;
  boolean secondBold = false;
  V2CLink link = debugSegment.getLink(nDrawTime);
  if (link != null) {
    if (!link.isEnabled()) {
      nStyleIndex = 17;
    } else if (link.isChecking()) {
      nStyleIndex = 13;
      secondBold = link.isDisplayableImage();
    } else if (debugSegment.isMovieLink()) {
      nStyleIndex = 12;
      secondBold = link.isDisplayableImage() && link.hasImageCache();
    } else if (link.isDisplayableImage()) {
      nStyleIndex = 11;
      secondBold = link.hasImageCache();
    } else if (link.isNGFile()) {
      nStyleIndex = 17;
      bBSOverride = true;
    } else {
      nStyleIndex = 18;
      nResponseCode = link.getResponseCode();
    }
  } else {
    if (debugSegment.isMovieLink()) {
      nStyleIndex = 12;
    } else if (debugSegment.isImageLink()) {
      nStyleIndex = 11;
    } else {
      org_url = V2CShortURLUtil.expandIfCacheExists(org_url);
      V2CParseLinkResult r = new V2CParseLinkResult(org_url);
      V2CThreadItem threadItem = null;
      // Only results with a match level below 2 count as thread links.
      if (r.parse(true) && (r.getMatchLevel() < 2)) {
        threadItem = r.getThreadItem();
      }
      if (threadItem != null) {
        if (isTwitter() ||
            threadItem.getBoardItem() != vtiThreadItem.getBoardItem()) {
          V2CBBS bbs = threadItem.getBBS();
          if (bbs == (isTwitter() ? V2CBBS.get2chBBS()
                      : vtiThreadItem.getBBS())) {
            nStyleIndex = 15;
          } else {
            nStyleIndex = 16;
          }
        } else {
          nStyleIndex = 14;
        }
        secondBold = ((threadItem != null) && threadItem.getNResGet() > 0);
      } else {
        nStyleIndex = 10;
      }
    }
  }
  if (nStyleIndex >= 0) {
    cFGOverride = V2CThreadStyle.getDefaultColor(nStyleIndex);
  }
  if (secondBold) {
    bBULOverride = true;
  } else {
    bULOverride = true;
  }
  if (debugSegment.isNGURL()) bSOverride = true;
  return nResponseCode;
}

Dimension calcSize(final Graphics2D g, final int nWidth, final int nHeight, final int nBoldOffset) {
  Dimension ret;
  // The drawing lock is held while the size is computed. The current time is cleared before and
  // after the calculation.
  synchronized (oDrawLock) {
    nCalcTime = V2CApp.getCurrentIntTime();
    V2CResItem.clearCurrentTime();
    ret = calcSize0(g, nWidth, nHeight, nBoldOffset);
    V2CResItem.clearCurrentTime();
    // The ready flag is only ever set here, never cleared.
    if (vtrThreadRes.getState() >= 2) bLocalCalcReady = true;
  }
  return ret;
}

int lineHeight;
V2CThreadItem vtiThreadItem;
V2CThreadRes vtrThreadRes;
final Object oDrawLock = new byte[0];
int nCalcTime;
int nDrawTime;
Color cFGOverride;
float fBoldOffset;
int nScale;
boolean bIDHighlighted;
}
