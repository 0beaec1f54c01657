package org.welrazo.v2c;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel
extends JPanel
implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

  V2CThreadRes vtrThreadRes;

  boolean bOneLineMode;
  boolean bShowNGRes;
  V2CResNote vResNote;

  int nCalcTime;

  V2CThreadStyle vThreadStyle;

  boolean bExpandResAnchor;
  boolean bDrawingInnerRes;
  int[] ilResRefBuffer;

  int nInnerResMsgLines;

  boolean bAltMode;

  boolean bHTMLIndentRequest;

  int nExtraHangOver;

  int nMaxLineLength;

  boolean bHasThumbnail;

  int nTextAlign;

  int nThumbnailCount;

  int nLineLength;
  int[] ilLineLength = new int[1000];

  int nResNoteHeight;

  V2CIDHighlightItem vCurrentIDHighlightItem;
  V2CIDHighlightItem vCurrentAuxHighlightItem;

  /**
   * One Point is shared by all panels. It carries the start position into drawStringLineWrap and
   * is read back right after each call.
   */
  static final Point pTempPoint = new Point();

  ArrayList alThumbnailSegments = new ArrayList<>();

  int charSpace;
  int lineHeight;

  static boolean bHideBeIcon;
  static boolean bAutoAA;

  static boolean bGroupThumbnail;

  static boolean bExpandResAnchorBeforeMessage;

  static boolean bNoThumbnailInInnerRes;

  static int nMaxInnerResMsgLines;

  static int nMinInnerResIndex;

  static int[] ilInnerResDrawn;

  static int nSNSAvatarSize;

  final boolean bPopup;
  final boolean bTwitter;

  // Lays out the elements of a response line by line: text, notes, images and expanded
  // inner responses. Returns the y position after the last line.
  int calcElementSize(Graphics2D g, int nResNo, V2CResItem rItem, V2CResRect rres, int y, int left, int right, boolean bForceNewLineCheck) {
    V2CHeaderTextSegment[] vSegments = rres.getResElements();
    boolean bCalcWidth = (nTextAlign != 0);
    int nLeadingFactor = rres.nLineLeadingFactor;
    int nLeading;
    // A negative factor is passed to newLine as Integer.MIN_VALUE rather than as its own value.
    if (nLeadingFactor >= 0) {
      nLeading = nLeadingFactor;
    } else {
      nLeading = Integer.MIN_VALUE;
    }
    int nTextLeft = left;
    int nTextRight = right;
    int nIndentLevel = 0;
    // true once the ascent of the current line has been added
    boolean bNeedAscentCalc = false;
    // false when a new line has to be started before the next output
    boolean bNeedNewLine = true;
    int nTextX = left;
    boolean bWrapLine = true;
    boolean bDoNotWrap = (bOneLineMode || bDrawingInnerRes);
    Point pt = pTempPoint;
    nExtraHangOver = 0;
    V2CSSFont[] fonts = null;
    V2CSSFont font = null;
    boolean bInlineElement;
    boolean bTag;
    boolean bSeparation;
    boolean bNote;
    boolean bName;
    boolean bMsg;
    int nType;
    int nLastType = 0;
    int nPopupSegment;
    // In a popup, segments are drawn with popup flag 1. Notes always use 1.
    int nPopupResRes = bPopup ? 1 : 0;
    for (int nElements = vSegments.length, i = 0; i < nElements; i++) {
      nPopupSegment = nPopupResRes;
      V2CHeaderTextSegment segment = vSegments[i];
      nType = segment.getType();
      int nSubType = segment.getSubType();
      bName = (! bTwitter && nType == 256);
      bMsg = (nType == 1073741824);
      bNote = (nType == 134217728);
      bTag = (nType == 268435456);
      bInlineElement = ((nType == 4194304) || (nType == 16777216) || ((nType == 131072) && ((nSubType == 4) || (nSubType == 2) || (nSubType == 11) || (nSubType == 12))));
      bSeparation = (bTag || bNote || ((nLastType == 1073741824) && (nType == 67108864)));
      nLastType = nType;
      // Any element that is not a tag, a note or a thumbnail group right after the message starts
      // on a new line if the previous line is still open.
      if ((! bSeparation) && (! bNeedNewLine) && (fonts != null)) {
        bNeedNewLine = true;
        y = newLine(y, fonts, nLeading, true);
        bWrapLine = true;
      }
      // Segments of type 33554432 keep the fonts already in use. The first segment with fonts sets
      // them.
      if ((fonts == null) || (nType != 33554432)) {
        V2CSSFont[] segmentFonts = segment.getFonts();
        if (segmentFonts != null) {
          fonts = segmentFonts;
          font = fonts[0];
        }
      }
      // The line's ascent is added once. Separating elements share the line of what comes before
      // them.
      if ((! bSeparation) && (! bNeedAscentCalc)) {
        if (bMsg) {
          y += font.nAscent;
          bNeedAscentCalc = true;
        } else {
          y += segment.getAscent();
          bNeedAscentCalc = true;
        }
      }
      if (bNote || bName || bMsg) {
        // The note's width is measured from 0 and then merged with the saved maximum after the
        // loop.
        int nLineLengthBackup = nMaxLineLength;
        boolean bNoteMainBody = false;
        V2CTextSegment[] segments;
        int[] drawOrder;
        int segNos;
        int nLMargin = 0;
        if (bNote) {
          if (bDrawingInnerRes) {
            continue;
          }
          V2CResNoteItem rnitem = vResNote.getItem(nResNo);
          if (rnitem == null) {
            continue;
          }
          nPopupSegment = 1;
          segments = rnitem.getNoteSegments();
          drawOrder = null;
          segNos = segments.length;
          // The note is inset by half a line height on both sides. Example: a lineHeight of 20
          // turns 0..500 into 10..490; the inset is undone after the loop.
          nLMargin = lineHeight / 2;
          left += nLMargin;
          right -= nLMargin;
          nMaxLineLength = 0;
        } else {
          if (bName) {
            V2CName name = rItem.getName();
            if (name == null) {
              continue;
            }
            segments = name.getTextSegments();
            drawOrder = name.getDrawOrder();
            segNos = name.getSegmentCount();
          } else {
            segments = rItem.getMessages();
            drawOrder = rItem.getDrawOrder();
            segNos = rItem.getMessageCount();
            if (bDrawingInnerRes) {
              nInnerResMsgLines = 0;
            }
          }
        }
        // A non-negative global leading is passed negated, for example 3 becomes -3. A negative
        // one falls back to this response's leading.
        int nSegmentLeading = V2CThreadStyle.getLeading();
        if (nSegmentLeading >= 0) {
          nSegmentLeading = -nSegmentLeading;
        } else {
          nSegmentLeading = nLeading;
        }
        if (bMsg && (bAltMode || vtrThreadRes.isAARes(rItem, bAutoAA))) {
          V2CSSFont[] altFonts = V2CSSFont.getAltFont(g);
          if (altFonts != null) {
            fonts = altFonts;
            font = fonts[0];
          }
          // AA text always uses leading -1, whatever the global setting.
          nSegmentLeading = -1;
        }
        bHTMLIndentRequest = false;
        if ((! bName) && bCalcWidth) {
          // Records the width of the open line, because the body restarts at the left edge.
          ilLineLength[nLineLength++] = nTextX - left;
        }
        boolean bNeedCallSegmentNewLine = true;
        if (! bName) {
          nTextX = left;
          bWrapLine = true;
        }
        int nNameY = y;
        int nFinalY = y;
        boolean bForceNewLine = false;
        for (int j = 0; j < segNos; j++) {
          V2CTextSegment segment3;
          if (drawOrder != null) {
            segment3 = segments[drawOrder[j]];
          } else {
            segment3 = segments[j];
          }
          if (segment3.isHidden()) {
            continue;
          }
          int nSegmentType = segment3.getType();
          boolean newLineNext = segment3.newLineNext();
          if (bDoNotWrap) {
            // In no-wrap mode, an empty plain segment right after a line break suppresses the
            // break at the end of the loop. The extra line is then taken back below.
            bForceNewLine = (bNeedCallSegmentNewLine && (nSegmentType == 1) && (segment3.length() == 0));
            // Inner-response messages are cut off after nMaxInnerResMsgLines lines. The break
            // leaves bForceNewLine false, so nothing is taken back.
            if (newLineNext && bMsg && bDrawingInnerRes && (nInnerResMsgLines >= nMaxInnerResMsgLines)) {
              bForceNewLine = false;
              break;
            }
          }
          if ((! bNeedNewLine) && (fonts != null)) {
            bNeedNewLine = true;
            y = newLine(y, fonts, nSegmentLeading, true);
          }
          if (bNote && (! bNoteMainBody)) {
            bNoteMainBody = true;
            // nResNoteHeight holds the note's top y here and becomes its height after the loop.
            // Example: y 100 with margin 10 puts the top at 110 and starts the body at 120.
            nResNoteHeight = y + nLMargin;
            y = nResNoteHeight + nLMargin;
          }
          if ((! bNeedAscentCalc) && (fonts != null)) {
            y += font.nAscent;
            bNeedAscentCalc = true;
          }
          if (nSegmentType == 8388608) {
            int nTagType = segment3.getSubType();
            if (nTagType == 7) {
              bHTMLIndentRequest = true;
            } else if (nTagType == -7) {
              bHTMLIndentRequest = false;
            } else if (nTagType == 10) {
              nIndentLevel++;
              int nIndent = calcBQIndent(nIndentLevel, nTextLeft, nTextRight);
              left = nTextLeft + nIndent;
              right = nTextRight - nIndent;
              if (! bName) {
                nTextX = left;
              }
            } else if ((nTagType == -10) && (nIndentLevel > 0)) {
              nIndentLevel--;
              int nIndent = calcBQIndent(nIndentLevel, nTextLeft, nTextRight);
              left = nTextLeft + nIndent;
              right = nTextRight - nIndent;
              if (! bName) {
                nTextX = left;
              }
            }
          } else if (nSegmentType != 1) {
            if (nSegmentType == 536870912) {
              V2CImageSet image = null;
              int nTagType = segment3.getSubType();
              if (nTagType == 0) {
                if (! bHideBeIcon) {
                  image = ((V2CSSSPTextSegment) segment3).getImage(nCalcTime);
                }
              } else if (nTagType == 1) {
                image = ((V2CAvatarTextSegment) segment3).getImage();
              }
              if (image != null) {
                int iwidth = image.getWidth();
                int ix = iwidth + 10;
                int ilength = image.getHeight();
                // An image wraps only when it is not at the line start and would pass the right
                // edge. A too-wide image at the line start stays on that line.
                bWrapLine = (iwidth > 0) && ((nTextX > left) && ((nTextX + iwidth) > right));
                if (bWrapLine) {
                  if (bCalcWidth) {
                    ilLineLength[nLineLength++] = nTextX - left;
                  }
                  if (nTextX > nMaxLineLength) {
                    nMaxLineLength = nTextX;
                  }
                  nTextX = left + ix;
                  if (fonts != null) {
                    y = newLine(y, fonts, nSegmentLeading, true) + font.nAscent;
                  }
                  bNeedNewLine = true;
                  bNeedAscentCalc = true;
                } else {
                  nTextX += ix;
                }
                if ((iwidth > 0) && (ilength > 0)) {
                  // Hang-over is the image height below the ascent plus 2. Example: a 30 px image
                  // with ascent 12 hangs 20.
                  nExtraHangOver = Math.max(ilength - font.nAscent + 2, nExtraHangOver);
                }
              }
            } else if ((bPopup || (! bDrawingInnerRes) || (! bNoThumbnailInInnerRes)) && (nSegmentType == 16)) {
              V2CThumbnailImageTextSegment thumbnailImage = (V2CThumbnailImageTextSegment) segment3;
              // With grouping, thumbnails are only collected, and only while nThumbnailCount is 0.
              // They are laid out at the type 67108864 element.
              if (bGroupThumbnail) {
                if (nThumbnailCount == 0) {
                  alThumbnailSegments.add(thumbnailImage);
                }
              } else {
                int iWidth = thumbnailImage.getWidth();
                int iHeight = thumbnailImage.getHeight();
                // With non-zero text alignment, thumbnails never wrap.
                bWrapLine = (! bCalcWidth) && (iWidth > 0) && ((nTextX > left) && ((nTextX + iWidth) > right));
                if (bWrapLine) {
                  if (bCalcWidth) {
                    ilLineLength[nLineLength++] = nTextX - left;
                  }
                  if (nTextX > nMaxLineLength) {
                    nMaxLineLength = nTextX;
                  }
                  nTextX = left + iWidth + 3;
                  if (fonts != null) {
                    y = newLine(y, fonts, nSegmentLeading, true) + font.nAscent;
                  }
                  bNeedNewLine = true;
                  bNeedAscentCalc = true;
                } else {
                  nTextX += iWidth + 3;
                }
                if ((iWidth > 0) && (iHeight > 0)) {
                  nExtraHangOver = Math.max(iHeight - font.nAscent + 2, nExtraHangOver);
                }
              }
            } else if (nSegmentType == 4194304) {
              V2CImageSet image = ((V2CInlineMsgImgTextSegment) segment3).getImageSet();
              if (image != null) {
                int width = image.getWidth();
                int height = image.getHeight();
                bWrapLine = (! bCalcWidth) && (width > 0) && ((nTextX > left) && ((nTextX + width) > right));
                if (bWrapLine) {
                  if (bCalcWidth) {
                    ilLineLength[nLineLength++] = nTextX - left;
                  }
                  if (nTextX > nMaxLineLength) {
                    nMaxLineLength = nTextX;
                  }
                  nTextX = left + width;
                  if (fonts != null) {
                    y = newLine(y, fonts, nSegmentLeading, true) + font.nAscent;
                  }
                  bNeedNewLine = true;
                  bNeedAscentCalc = true;
                } else {
                  nTextX += width;
                }
                if ((width > 0) && (height > 0)) {
                  nExtraHangOver = Math.max(height - font.nAscent, nExtraHangOver);
                }
              }
            }
          }
          if (segment3.length() > 0) {
            pt.setLocation(nTextX, y);
            drawStringLineWrap(g, fonts, rItem, segment3, segment, rres, pt, left, right, bWrapLine, nSegmentLeading, nPopupSegment);
            // Once the segment has been placed on the line, the next segment does not count as a
            // line start.
            if (bWrapLine && (pt.x != nTextX)) {
              bWrapLine = false;
            }
            nTextX = pt.x;
            y = pt.y;
          }
          // nFinalY keeps the previous line's y for the rollback above.
          if (y > nNameY) {
            nFinalY = nNameY;
            nNameY = y;
          }
          // a run of image tags stays on one line; the line ends after its last image
          if ((! newLineNext) && (nSegmentType == 536870912) && (j + 1) < segNos) {
            V2CTextSegment segment2;
            if (drawOrder != null) {
              segment2 = segments[drawOrder[j + 1]];
            } else {
              segment2 = segments[j + 1];
            }
            if (segment2.getType() != 536870912) {
              newLineNext = true;
            }
          }
          if (newLineNext && (! bForceNewLine)) {
            if (bCalcWidth) {
              ilLineLength[nLineLength++] = nTextX - left;
            }
            if (nTextX > nMaxLineLength) {
              nMaxLineLength = nTextX;
            }
            nTextX = left;
            if (bHTMLIndentRequest) {
              nTextX += 3 * charSpace;
            }
            bWrapLine = true;
            bNeedNewLine = false;
            bNeedAscentCalc = false;
            if (bMsg && bDrawingInnerRes) {
              nInnerResMsgLines++;
            }
          }
          bNeedCallSegmentNewLine = newLineNext;
        }
        if (bForceNewLine) {
          if (fonts != null) {
            // Takes back the pending ascent and one line step, so an empty trailing line adds no
            // height.
            y = y - font.nAscent - (newLine(y, fonts, 0, false) - y);
          } else {
            // Without fonts, y returns to where it was before the last line advance.
            y = nFinalY;
          }
        }
        if (bNote) {
          left -= nLMargin;
          right += nLMargin;
          y += nLMargin;
          nResNoteHeight = (y - nResNoteHeight);
          nMaxLineLength += nLMargin;
          nMaxLineLength = Math.max(nMaxLineLength, nLineLengthBackup);
        }
      } else if (bTag) {
        // Anchors are expanded only for a top-level response outside a popup whose index is below
        // the response count. Expanded responses never expand their own anchors, because
        // bDrawingInnerRes is set while they are laid out.
        if (bExpandResAnchor && (! bDrawingInnerRes) && (! bPopup) && (nResNo < vtrThreadRes.getNRes())) {
          boolean bNoAnchoredMargin = vThreadStyle.getNoAnchoredMargin();
          boolean bExpandBeforeMessage = bExpandResAnchorBeforeMessage;
          int[] refs = ilResRefBuffer;
          // The buffer is created once with 100 entries and reused. getAllResRef puts the count in
          // refs[0] and the referenced indexes in refs[1] onward.
          if (refs == null) {
            refs = new int[100];
            ilResRefBuffer = refs;
          }
          if (rItem.getAllResRef(refs, vtrThreadRes)) {
            int nResRef = refs[0];
            int nInitialY = y;
            if (fonts != null) {
              if (! bNoAnchoredMargin) {
                int nPrevY = y;
                int nNextY = newLine(y, fonts, nLeading, true) + font.nAscent;
                // The gap above the expanded responses is part of one line step. Example: with a
                // step of 18, y moves down 6 when expanding before the message and 12 otherwise.
                y = nNextY - (bExpandBeforeMessage ? 2 * (nNextY - nPrevY) / 3 : (nNextY - nPrevY) / 3);
              } else {
                if (! bNeedNewLine) {
                  bNeedNewLine = true;
                  y = newLine(y, fonts, nLeading, true);
                }
              }
            }
            int nInitialY2 = y;
            int nLM = 0;
            if (! bNoAnchoredMargin) {
              nLM = 10;
            }
            int[] ilInnerRes = ilInnerResDrawn;
            int nInnerResCount = 0;
            bDrawingInnerRes = true;
            preInnerRes();
            for (int j = 1; j <= nResRef; j++) {
              int nRef = refs[j];
              if (nRef >= nMinInnerResIndex) {
                V2CResItem rres2 = vtrThreadRes.getResItem(nRef);
                if (bShowNGRes ? (rres2 != null):(! V2CNGWordMatrix.isTransparent(rres2, false))) {
                  boolean bInnerResAdded = false;
                  for (int k = 0; k < nInnerResCount; k++) {
                    if (ilInnerRes[k] == nRef) {
                      bInnerResAdded = true;
                      break;
                    }
                  }
                  if (! bInnerResAdded) {
                    int nYDiff = y;
                    // The fourth argument is the available width, right minus the indented left,
                    // not a right edge. The last argument marks references at or after the
                    // new-mark position.
                    y = calcInnerSize(g, -1, rres2, y, left + nLM, right - (left + nLM), nRef >= vtrThreadRes.getNewMarkPos());
                    // A reference counts as drawn only if it took vertical space. The shared
                    // ilInnerResDrawn array keeps the same response from being expanded twice.
                    if (y > nYDiff) {
                      ilInnerRes[nInnerResCount++] = nRef;
                      // Expansion stops once the shared array is full, so later references are
                      // dropped.
                      if (nInnerResCount >= ilInnerRes.length) {
                        break;
                      }
                    }
                  }
                }
              }
            }
            // If no inner response took space, the margin added above is taken back as well.
            if ((! bNoAnchoredMargin) && (y == nInitialY2)) {
              y = nInitialY;
            }
            postInnerRes();
            bDrawingInnerRes = false;
            if (fonts != null) {
              if (! bNoAnchoredMargin) {
                if (bExpandBeforeMessage) {
                  int nPrevY = y;
                  y = newLine(y, fonts, nLeading, true);
                  y += font.nAscent;
                  int nDiff = (y - nPrevY) / 2;
                  y -= nDiff;
                }
              } else {
                if (! bExpandBeforeMessage) {
                  y -= (newLine(y, fonts, 0, false) - y);
                }
              }
            }
          }
        }
      } else if (nType == 33554432) {
        // A header segment that passes checkDraw closes the current line.
        if (((V2CMessageHeaderNormalTextSegment) segment).checkDraw(rItem)) {
          if (bCalcWidth) {
            ilLineLength[nLineLength++] = nTextX - left;
          }
          if (nTextX > nMaxLineLength) {
            nMaxLineLength = nTextX;
          }
          nTextX = left;
          bWrapLine = true;
          bNeedNewLine = false;
          bNeedAscentCalc = false;
        }
      } else if (bInlineElement) {
        int nWidth = 0;
        if (nType == 131072) {
          if (nSubType == 2) {
            nWidth = V2CCheckBoxRenderer.getBoxWidth();
          } else if (nSubType == 4) {
            // This inline element has a fixed width of 14.
            nWidth = 14;
          } else if ((nSubType == 11) || (nSubType == 12)) {
            V2CIDHighlightItem item = nSubType == 11 ? vCurrentIDHighlightItem:vCurrentAuxHighlightItem;
            if (item != null) {
              V2CImageSet image = item.getImage();
              if (image != null) {
                nWidth = image.getWidth();
                int nHeight = image.getHeight();
                if ((nWidth > 0) && (nHeight > 0)) {
                  nExtraHangOver = Math.max(nHeight - font.nAscent, nExtraHangOver);
                }
              }
            }
          }
        } else if (nType == 4194304) {
          V2CImageTextSegment inlineImage = (V2CImageTextSegment) segment;
          if (inlineImage.checkDraw(rItem) && inlineImage.checkID(rItem)) {
            nWidth = inlineImage.getWidth();
          }
        } else if (nType == 16777216) {
          nWidth = nSNSAvatarSize;
        }
        if (nWidth > 0) {
          // Inline elements wrap only when they are not at the line start and would pass the right
          // edge.
          bWrapLine = (nTextX > left) && ((nTextX + nWidth) > right);
          if (bWrapLine) {
            if (bCalcWidth) {
              ilLineLength[nLineLength++] = nTextX - left;
            }
            if (nTextX > nMaxLineLength) {
              nMaxLineLength = nTextX;
            }
            nTextX = left + nWidth;
            if (fonts != null) {
              y = newLine(y, fonts, nLeading, true) + font.nAscent;
            }
            bNeedNewLine = true;
            bNeedAscentCalc = true;
          } else {
            nTextX += nWidth;
            if (nTextX > nMaxLineLength) {
              nMaxLineLength = nTextX;
            }
          }
        }
      } else if (nType == 67108864) {
        if (bGroupThumbnail && ((! bDrawingInnerRes) || (! bNoThumbnailInInnerRes))) {
          ArrayList list = alThumbnailSegments;
          int size = list.size();
          if (size > 0) {
            if ((! bHasThumbnail) && (fonts != null)) {
              // Without bHasThumbnail, the group gets two line steps above it and one below.
              y = newLine(newLine(y, fonts, nLeading, true) + font.nAscent, fonts, nLeading, true) + font.nAscent;
            }
            for (int k = 0; k < size; k++) {
              V2CThumbnailImageTextSegment thumbnailImage = (V2CThumbnailImageTextSegment) list.get(k);
              int iWidth = thumbnailImage.getWidth();
              int ix = iWidth + 10;
              int iHeight = thumbnailImage.getHeight();
              // Unlike single images, the wrap test here includes the 10 px gap.
              bWrapLine = (iWidth > 0) && ((nTextX > left) && ((nTextX + ix) > right));
              if (bWrapLine) {
                if (bCalcWidth) {
                  ilLineLength[nLineLength++] = nTextX - left;
                }
                if (nTextX > nMaxLineLength) {
                  nMaxLineLength = nTextX;
                }
                nTextX = left + ix;
                if (fonts != null) {
                  y = newLine(y, fonts, nLeading, true) + font.nAscent;
                }
                bNeedNewLine = true;
                bNeedAscentCalc = true;
              } else {
                nTextX += ix;
              }
              if ((iWidth > 0) && (iHeight > 0)) {
                nExtraHangOver = Math.max(iHeight - font.nAscent + 2, nExtraHangOver);
              }
            }
            if (nTextX > nMaxLineLength) {
              nMaxLineLength = nTextX;
            }
            if ((! bHasThumbnail) && (fonts != null)) {
              y = newLine(y, fonts, nLeading, true) + font.nAscent;
            }
          }
        }
      } else {
        if (nType == 2097152) {
          setSkinTagString(segment);
        }
        V2CSSFont[] fontList = segment.getFonts();
        pt.setLocation(nTextX, y);
        drawStringLineWrap(g, fontList, rItem, segment, null, rres, pt, left, right, bWrapLine, nLeading, nPopupResRes);
        if (bWrapLine && (pt.x != nTextX)) {
          bWrapLine = false;
        }
        nTextX = pt.x;
        y = pt.y;
      }
    }
    // The last open line is recorded too. ilLineLength holds 1000 entries in all, so more recorded
    // lines go past its end.
    if (bCalcWidth) {
      ilLineLength[nLineLength++] = nTextX - left;
    }
    if (fonts != null) {
      // The final step uses leading 0 and false, unlike the line breaks inside the loop.
      y = newLine(y, fonts, 0, false);
    }
    return y;
  }

  /**
   * Replaces the segment's text with the skin string for its subtype before it is laid out.
   */
  void setSkinTagString(V2CHeaderTextSegment segment) {
    segment.setString(getSkinTagString(segment.getSubType()));
  }

}
