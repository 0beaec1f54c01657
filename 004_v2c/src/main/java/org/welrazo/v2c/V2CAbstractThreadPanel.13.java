package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel
	extends JPanel
	implements ActionListener, AdjustmentListener,
		KeyListener, MouseWheelListener,
		V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {
	
	int charSpace;
	int lineHeight;
		static boolean bHighlightResRef;
		static boolean bHighlightIDInRes;
		static int nMinResNumColumns;
		static boolean bRNZeroPadding;
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	boolean bDrawingInnerRes;
	Color cFGOverride;
	boolean bBOverride;
	boolean bULOverride;
	boolean bBULOverride;
	boolean bSOverride;
	boolean bBSOverride;
	boolean bHTMLBoldRequest;
	boolean bHTMLItalicRequest;
	boolean bHTMLUnderlineRequest;
	boolean bHTMLStrikeRequest;
	Color cHTMLFontColorRequest;
	Color cHTMLBGColorRequest;
	boolean bHTMLFontRequestOverride;
	int nScale;
	float fBoldOffset;
	final ArrayList alShapes = new ArrayList();
	int nMaxLineLength;
	boolean bDrawingFooter;

		int nTopDrawY;
		int nBottomDrawY;
	int nTextAlign;
	int[] ilLineLength = new int[1000];
	int nLineLength;
		V2CSSTextShadow ssTextShadow;
		V2CIDHighlightItem vCurrentIDHighlightItem;
		V2CIDHighlightItem vCurrentAuxHighlightItem;
		
		boolean bIDHighlighted;
	boolean bThumbnailRect;
		
	// flag bit 0: retrieve mode, bit 1: paint, bit 2: register clickable shapes
	void drawStringLineWrap(
		Graphics2D _g2d,
		V2CSSFont[] _font,
		V2CResItem _resItem,
		V2CTextSegment _segment,
		V2CTextSegment _nextSegment,
		V2CResRect _defaultBounds,
		Point _iterator,
		int X,
		int WIDTH,
		boolean OMIT_LEADING_SPACES,
		int nLineSpacing,
		int flag) {

		V2CSSFont font = _font[0];
		
		int nType = _segment.getType();
		
		boolean bRetrieveMode = (flag & 0x01) != 0;
		if(!bRetrieveMode) {
			// In drawing mode this type is only laid out when followed by a type 256 segment and
			// not at a line start.
			if(nType == 524288)
			{
				if(_nextSegment == null || _nextSegment.getType() != 256) {
					return;
				}
				if(OMIT_LEADING_SPACES) {
					return;
				}				
			}
		}
		boolean bPaint = (flag & 0x02) != 0;
		
		CharSequence sChars = _segment.getTextToDraw(_resItem, vtiThreadItem);
		
		if(sChars == null || sChars.length() <= 0) {
			return;
		}

		boolean bFontSizeOverride = nScale == 0;
		boolean bRTL = _segment.isRTL();
		
		
		String sChars4Debug = sChars.toString();
		int x = (int)_iterator.getX();
		int y = (int)_iterator.getY();		
		FontRenderContext frc = _g2d.getFontRenderContext();
		int nEndIndex = sChars.length();
		int nBeginIndex = 0;
		int nSavedEndIndex = -1;
		if(!bRetrieveMode) {
			if(OMIT_LEADING_SPACES) {
				// Skip leading spaces at a line start. If the segment is all spaces, nothing is
				// drawn and the iterator is left unchanged.
				if(sChars.charAt(0) == ' ') {
					int i = 1;
					for(; i < nEndIndex; i++) {
						if(sChars.charAt(i) != ' ') {
							nBeginIndex = i;
							break;
						}
					}
					if(i >= nEndIndex) {
						return;
					}
				}
			}
		}
		
		// Each pass handles the part of the segment that fits on one visual line. It returns once
		// nSplitIndex reaches the end; otherwise it moves to a new line.
		while(true) {
			Rectangle2D rectBoundingBox = V2CFont.getStringBounds(_font, 0, sChars4Debug, nBeginIndex, nEndIndex, frc, bFontSizeOverride && !bRTL);
			int nCharWidth = (int)rectBoundingBox.getWidth();
			int nBackgroundWidth = 0;
			int nSplitIndex;

			if(x + nCharWidth <= WIDTH) {
				nSplitIndex = nEndIndex;
				int nMissingColumns;
				// pad short res numbers to the minimum column count
				if(!bRNZeroPadding && nType == 32 && (nMissingColumns = nMinResNumColumns - nEndIndex) > 0) {
					nBackgroundWidth = Math.min(nMissingColumns * V2CFont.getCharWidth(_font, 48, frc, bFontSizeOverride), WIDTH - nCharWidth - x);
					if(nBackgroundWidth > 0) {
						x += nBackgroundWidth;
					}
				}
			}
			else {
				// estimate the break position, then adjust it character by character
				nSplitIndex = (int)((float)((nEndIndex - nBeginIndex) * (WIDTH - x)) / nCharWidth) + nBeginIndex;
				// On a continuation line at least one character must be taken, or the loop would
				// never advance when even one character is wider than the line.
				if(OMIT_LEADING_SPACES && nSplitIndex <= nBeginIndex) {
					nSplitIndex = nBeginIndex + 1;
				}
				if(nSplitIndex > nEndIndex) {
					nSplitIndex = nEndIndex;
				}
				rectBoundingBox = V2CFont.getStringBounds(_font, 0, sChars4Debug, nBeginIndex, nSplitIndex, frc, bFontSizeOverride && !bRTL);
				int nRightPoint = x + (int)rectBoundingBox.getWidth();
				// Grow forward one character at a time while it still fits. A surrogate pair is
				// measured as one code point, so a pair is never split.
				if(nRightPoint < WIDTH) {
					while(true) {
						char c = sChars.charAt(nSplitIndex);
						int nHalfCharWidth = -1;
						if((c & 0xFC00) == 0xD800 && nSplitIndex + 1 < nEndIndex) {
							char cLowSurrogate = sChars.charAt(nSplitIndex + 1);
							if((cLowSurrogate & 0xFC00) == 0xDC00) {
								nSplitIndex++;
								nHalfCharWidth = V2CFont.getCharWidth(_font, V2CMiscUtil.toCodePoint(c, cLowSurrogate), frc, bFontSizeOverride);
							}
						}
						if(nHalfCharWidth < 0) {
							nHalfCharWidth = V2CFont.getCharWidth(_font, c, frc, bFontSizeOverride);
						}
						if(nRightPoint + nHalfCharWidth > WIDTH || nSplitIndex + 1 >= nEndIndex) {
							break;
						}
						nRightPoint += nHalfCharWidth;
						nSplitIndex++;
					}
				}
				else if(nRightPoint > WIDTH) {
					do {
						if(--nSplitIndex < nBeginIndex) {
							nSplitIndex = nBeginIndex;
							break;
						}
						char c = sChars.charAt(nSplitIndex);
						int nHalfCharWidth = -1;
						if((c & 0xFC00) == 0xDC00 && nSplitIndex - 1 >= nBeginIndex) {
							char cHighSurrogate = sChars.charAt(nSplitIndex - 1);
							if((cHighSurrogate & 0xFC00) == 0xD800) {
								nSplitIndex--;
								nHalfCharWidth = V2CFont.getCharWidth(_font, V2CMiscUtil.toCodePoint(cHighSurrogate, c), frc, bFontSizeOverride);
							}
						}
						if(nHalfCharWidth < 0) {
							nHalfCharWidth = V2CFont.getCharWidth(_font, c, frc, bFontSizeOverride);
						}
						nRightPoint -= nHalfCharWidth;
					} while(nRightPoint > WIDTH);
				}
				
				// With the size override and left-to-right text, the width summed above is used.
				// Otherwise the chosen range is measured again.
				if(bFontSizeOverride && !bRTL) {					
					nCharWidth = nRightPoint - x;
				}
				else {
					if(nSplitIndex > sChars4Debug.length()) {
						System.out.println(new StringBuffer().append(sChars4Debug).append(",").append(nBeginIndex).append(",").append(nSplitIndex).toString());
					}
					rectBoundingBox = V2CFont.getStringBounds(_font, 0, sChars4Debug, nBeginIndex, nSplitIndex, frc, false);
					nCharWidth = (int)rectBoundingBox.getWidth();
				}
				// Re-measure after forcing one character so the width matches the forced range.
				if(OMIT_LEADING_SPACES && nSplitIndex <= nBeginIndex) {
					nSplitIndex = nBeginIndex + 1;
					rectBoundingBox = V2CFont.getStringBounds(_font, 0, sChars4Debug, nBeginIndex, nSplitIndex, frc, bFontSizeOverride && !bRTL);
					nCharWidth = (int)rectBoundingBox.getWidth();
				}
			}

			// A comma, period, hyphen, ideographic comma or ideographic full stop at the break
			// stays on this line, even if it slightly overflows.
			if(nSplitIndex < nEndIndex && ",.-\u3001\u3002".indexOf(sChars.charAt(nSplitIndex)) >= 0) {
				nSplitIndex += 1;
			}
			int nDrawEndIndex = nSplitIndex;
			// Spaces and U+3000 after the break are skipped. They are kept out of nDrawEndIndex
			// but stay inside the shape's index range.
			for(; nSplitIndex < nEndIndex; nSplitIndex++) {
				char c = sChars.charAt(nSplitIndex);
				if(c != ' ' && c != '\u3000') {
					break;
				}
			}
			
			if(bPaint) {
				int width = nCharWidth;
				// When the segment ends and a newline follows, the clickable width extends by
				// charSpace.
				if(nSplitIndex == nEndIndex && _segment.newLineNext()) {
					width += charSpace;
				}
				int y0 = y + (int)rectBoundingBox.getY();
				int nLowerBound2 = Math.max(y0 + (int)rectBoundingBox.getHeight(), y + font.nDescent);

				// Shapes are registered only with flag bit 2, outside thumbnail drawing, and when
				// the box overlaps the drawing height.
				if(
					(flag & 0x04) != 0
					&& !bThumbnailRect
					&& (
						_resItem != null 
						|| bDrawingFooter
					)
					&& nLowerBound2 >= 0
					&& y0 < getDrawingHeight(false)
				) {
					rectBoundingBox.setRect(rectBoundingBox.getX() + x, y0, width, rectBoundingBox.getHeight());
					ActiveShape backgroundShape = null;
					// A background shape covers the padding gap left of the res number.
					if(nBackgroundWidth > 0) {
						// 背景
						V2CHeaderTextSegment backgroundSegment = V2CHeaderTextSegment.getDummySegment();
						backgroundShape = 
							new ActiveShape(
								backgroundSegment.getType(),
								new Rectangle(x - nBackgroundWidth, y0, nBackgroundWidth, (int)rectBoundingBox.getHeight()),
								backgroundSegment,
								_defaultBounds,
								_resItem,
								y,
								bDrawingInnerRes
							);
						alShapes.add(backgroundShape);
					}
					ActiveShape shape = new ActiveShape(nType, rectBoundingBox, _segment, _nextSegment, _defaultBounds, _resItem, y, bDrawingInnerRes);
					alShapes.add(shape);
					
					// Grow the box so its bottom reaches at least one pixel below the baseline y.
					// The highlight background drawn below uses this box.
					if(rectBoundingBox.getY() + rectBoundingBox.getHeight() < y) {
						rectBoundingBox.setRect(rectBoundingBox.getX(), rectBoundingBox.getY(), rectBoundingBox.getWidth(), y - rectBoundingBox.getY() + 1.0);
					}
					
					// Indices are set only when the segment is split or starts after skipped
					// spaces. The background shape gets an empty range.
					if(nBeginIndex > 0 || nSplitIndex < nEndIndex) {
						shape.setIndices(nBeginIndex, nSplitIndex);
						if(backgroundShape != null) {
							backgroundShape.setIndices(nBeginIndex, nBeginIndex);
						}
					}
				}
				
				// Paint only when the piece overlaps the visible band between nTopDrawY and
				// nBottomDrawY.
				if(
					nLowerBound2 >= nTopDrawY
					&& y0 < nBottomDrawY
				) {
					V2CHighlightStyle hls = null;
					if(
						nType == 8192
						|| nType == 262144
					) {
						V2CIDHighlightItem vItem = nType == 8192 ? vCurrentIDHighlightItem : vCurrentAuxHighlightItem;
						if(
							vItem != null
							&& vItem.vHighlightColor != null	
						) {

							drawTextBackground(_g2d, rectBoundingBox, vItem.vHighlightColor);
							if(nType == 8192) {
								bIDHighlighted = true;
							}
						}

					}

					// Type 128 segments belong to V2CTweetItem res items; the cast depends on
					// that.
					if(nType == 128
						&& (hls = 
							((V2CTweetItem)_resItem).getUserNameHighlight()
						) != null
					) {
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							null,
							true,
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else if(nType == 65536
						&& (
							(hls = 
							_resItem.getBeHighlightStyle()
						) != null
						|| 
						_resItem.hasBeIDColor()
						)
					) {
						if(hls != null) {
							simpleHighlight(
								_g2d,
								_font,
								frc,
								_resItem,
								_segment,
								false,
								null,
								true,
								hls,
								rectBoundingBox,
								nBeginIndex,
								nSplitIndex,
								x,
								y,
								ssTextShadow 
							);
						}
						else {
							if(ssTextShadow != null) { 
								drawTextSegmentLine(
									_g2d, _font, _resItem,
									nType, sChars, nCharWidth, rectBoundingBox, nBeginIndex, nDrawEndIndex, x, y, ssTextShadow
								);
							}
							_resItem.drawProfile(
								_g2d, nBeginIndex, nDrawEndIndex, x, y, isBold(font), isUnderline(font), isBoldUnderline(font),
								font.nULDescent, bFontSizeOverride ? 0f: fBoldOffset);										
						}
					}

					else if(nType == 32
						&& (
							(hls = 
							V2CCountHighlight.getRefHilightStyle(_resItem.getRefCount())
						) != null
						|| _resItem.getResLabel() != null
						)
					)
					{
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							_resItem.getResLabel(),
							!V2CResLabel.getFillDivBG(),
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else if(nType == 8192
						&& (
							(hls = V2CCountHighlight.getIDHilightStyle(_resItem.getIDRepNum()))
							!= null
						)
					) {
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							null,
							true,
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else if(nType == 2
						&& bHighlightResRef
						&& (
							(hls = getMaxRefCountHighlightStyle(_segment))
							!= null
						)
					) {
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							null,
							true,
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else if(nType == 4
						&& bHighlightIDInRes
						&& (
							(hls = 
							V2CCountHighlight.getIDHilightStyle(vtrThreadRes.getIDRepNum(_segment.getLinkID()))
							) != null
						)
					) {
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							null,
							true,
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else {
						if(_segment.containsKeyword()) {
							simpleHighlight(
								_g2d,
								_font,
								frc,
								_resItem,
								_segment,
								_nextSegment != null && _nextSegment.getType() == 256,
								null,
								true,
								null,
								rectBoundingBox,
								nBeginIndex,
								nSplitIndex,
								x,
								y,
								ssTextShadow 
							);
						}
						else {
							if(ssTextShadow != null) { 
								drawTextSegmentLine(
									_g2d, _font, _resItem,
									nType, sChars, nCharWidth, rectBoundingBox, nBeginIndex, nDrawEndIndex, x, y, ssTextShadow
								);
							}
							drawTextSegmentLine(
								_g2d, _font, _resItem,
								nType, sChars, nCharWidth, rectBoundingBox, nBeginIndex, nDrawEndIndex, x, y, null
							);
						}
					}
					// The ID highlight flag only lasts for the piece just drawn.
					bIDHighlighted = false;
				}
			}
			x += nCharWidth;
			if(x > nMaxLineLength) {
				nMaxLineLength = x;
			}
			
			if(nSavedEndIndex >= 0) {
				nEndIndex = sChars.length();
				nSavedEndIndex = -1; 
				nSplitIndex++;
			}
			if(nSplitIndex >= nEndIndex) {
				_iterator.setLocation(x, y);
				return;
			}
			int nTextAlign = this.nTextAlign;
			// When not painting, each wrapped line width is recorded for alignment. The paint pass
			// reads them back in the same order through addTextAlignOffset, so both passes must
			// start nLineLength at the same value. The array holds at most 1000 widths.
			if(!bPaint && nTextAlign != 0) {
				ilLineLength[nLineLength++] = x - X;
			}
			x = X;
			if(bPaint && nTextAlign != 0) {
				x = addTextAlignOffset(nTextAlign, x, WIDTH);
			}
			y = newLine2(
				y, 
				_font,
				nLineSpacing
			);
			// Continuation lines always drop leading spaces.
			OMIT_LEADING_SPACES = true;
			nBeginIndex = nSplitIndex;
		}	
	}
	
	/**
	 * Mode 2 right-aligns (minus one pixel) and mode 1 centres. Example: WIDTH 500, x 10, line 290
	 * gives 199 (x=209) right-aligned and 100 (x=110) centred. Other modes consume no recorded
	 * width.
	 */
	private int addTextAlignOffset(int nTextAlign, int x, int WIDTH) {
		if(nTextAlign == 2) {
			int nOffset = WIDTH - x - ilLineLength[nLineLength++] - 1;
			if(nOffset > 0) {
				return x + nOffset;
			}							
		}
		else if(nTextAlign == 1) {
			int nOffset = (WIDTH - x - ilLineLength[nLineLength++]) / 2;
			if(nOffset > 0) {
				return x + nOffset;
			}							
		}
		return x;
	}
	
	/**
	 * Priority order: the override colour, then the HTML font colour, then the font's own
	 * foreground.
	 */
	private void setFGColor(Graphics g, Color _HTMLFontColor, V2CSSFont[] _font) {
		g.setColor((cFGOverride != null) ? cFGOverride :
				_HTMLFontColor != null ? _HTMLFontColor :
					_font[0].getForeground());
	}
	
	/**
	 * When the font marks its weight important, the HTML and override bold flags are ignored.
	 */
	private boolean isBold(V2CSSFont font) {
		if(font.isWeightImportant()) {
			return font.getStyleValue(0);
		}
		else {
			return bHTMLBoldRequest || bBOverride || font.getStyleValue(0);
		}
	}
	
	private boolean isUnderline(V2CSSFont font) {
		return bULOverride || font.getStyleValue(2);
	}
	
	private boolean isBoldUnderline(V2CSSFont font) {
		return bBULOverride || font.getStyleValue(4);
	}	
	
	private boolean isStrike(V2CSSFont font) {
		return bSOverride || font.getStyleValue(3); 
	}
	
	private boolean isBoldStrike(V2CSSFont font) {
		return bBSOverride || font.getStyleValue(5); 
	}
	
	private void drawTextBackground(Graphics2D _g2d, Rectangle2D rectBoundingBox, Color vHighlightColor) {
		Color fgColor = _g2d.getColor();
		_g2d.setColor(vHighlightColor);
		_g2d.fill(rectBoundingBox);
		_g2d.setColor(fgColor);
	}
	
	/**
	 * Highest reply count among the linked res numbers. The scan stops at the first number at or
	 * beyond nRes and skips missing items.
	 */
	private V2CHighlightStyle getMaxRefCountHighlightStyle(V2CTextSegment _segment) {
		int interestingPair[] = _segment.getResLinkNumber();
		
		if(interestingPair == null) {
			return null;
		}
		
		V2CThreadRes trRef = vtrThreadRes;
		int nRes = trRef.getNRes();
		int nMaxRefCount = 0;
		boolean bNGFound = false;
		for(int i = 0; i < interestingPair.length; i++) {
			int j = interestingPair[i];
			if(j >= nRes) {
				break;
			}
			V2CResItem rnRef = trRef.getResItem(j);
			if(rnRef == null) {
				continue;				
			}
			if(!rnRef.isNotNG()) {
				bNGFound = true;
				continue;
			}
			int nRefCount = rnRef.getRefCount();
			if(nRefCount > nMaxRefCount) {
				nMaxRefCount = nRefCount;
			}
		}
		
		// If only NG targets were found, strike-through is switched on as a side effect.
		if(bNGFound && nMaxRefCount == 0) {
			bSOverride = true;
		}
		
		return nMaxRefCount > 0 ?
					V2CCountHighlight.getRefHilightStyle(nMaxRefCount) : null;
	}
	
	/**
	 * Draws one line piece with HTML styles. When a shadow is given, this is the shadow pass: it
	 * uses the shadow colour and offset and skips the HTML background and font colour.
	 */
	void drawTextSegmentLine(Graphics2D _g2d, V2CSSFont[] _font, V2CResItem _resItem, int nType, CharSequence sChars,
		int nCharWidth, Rectangle2D rectBoundingBox, int nBeginIndex, int nEndIndex, int x, int y, V2CSSTextShadow ssTextShadow) {
		boolean bDrawTextShadow = ssTextShadow != null;
		AffineTransform trf = null;
		V2CSSFont font = _font[0];
		Color fgClr = null;
		if(bHTMLItalicRequest) {
			trf = _g2d.getTransform();
			AffineTransform trf2 = new AffineTransform();
			// Shear by -0.3 with a translation that keeps the point lineHeight/2 above the
			// baseline in place. Example: lineHeight 20 moves the baseline 3 px left.
			trf2.setTransform(1.0, 0.0, -0.3, 1.0, 0.3 * (double)y - (((double)lineHeight * 0.3) / 2.0), 0.0);
			_g2d.transform(trf2);
		}
		if(bDrawTextShadow) {
			fgClr = _g2d.getColor();
			_g2d.setColor(ssTextShadow.cColor);
			x += ssTextShadow.nXOffset;
			y += ssTextShadow.nYOffset;
		}
		else {
			if(cHTMLBGColorRequest != null) {
				Color fgColor = _g2d.getColor();
				_g2d.setColor(cHTMLBGColorRequest);
				_g2d.fillRect(x, (int)rectBoundingBox.getY(), nCharWidth, (int)rectBoundingBox.getHeight());
				_g2d.setColor(fgColor);
			}			
			if(!bHTMLFontRequestOverride && cHTMLFontColorRequest != null) {
				_g2d.setColor(cHTMLFontColorRequest);
			}
		}
		g2DrawString(_g2d, _font, sChars, nBeginIndex, nEndIndex, x, y, false);
		// Bold is produced by drawing the text a second time in bold mode.
		if(isBold(font)) {
			g2DrawString(_g2d, _font, sChars, nBeginIndex, nEndIndex, x, y, true);
		}
		boolean bBoldStrike = isBoldStrike(font); 
		if(
			bHTMLStrikeRequest
			|| isStrike(font) 
			|| bBoldStrike
		) {
			drawStrike(_g2d, x, y, nCharWidth, font.nAscent, bBoldStrike);
		}
		
		boolean bBOL = isBoldUnderline(font);
		if(
			bHTMLUnderlineRequest
			|| isUnderline(font) 
			|| bBOL
		) {
			drawUnderLine(_g2d, x, y + font.nULDescent, nCharWidth, bBOL, bDrawTextShadow);
		}

		// Restore the transform and colour changed above, so later drawing is unaffected.
		if(bHTMLItalicRequest) {
			_g2d.setTransform(trf);
		}
		if(bDrawTextShadow) {
			_g2d.setColor(fgClr);
		}
	}

	/**
	 * Same drawing as drawTextSegmentLine, but the styles come from the arguments, with no shadow,
	 * italic or HTML colours.
	 */
	private void drawStyledString(
		Graphics2D _g2d, V2CSSFont[] _font, CharSequence sChars, int nBeginIndex, int nEndIndex, int x, int y,
		int nCharWidth, boolean bBold, boolean bStrike, boolean bUnderline, boolean bBoldUnderline) {
		g2DrawString(_g2d, _font, sChars, nBeginIndex, nEndIndex, x, y, false);
		if(bBold) {
			g2DrawString(_g2d, _font, sChars, nBeginIndex, nEndIndex, x, y, true);
		}
		if(bStrike) {
			drawStrike(_g2d, x, y, nCharWidth, _font[0].nAscent, false);
		}
		if(bUnderline || bBoldUnderline) {
			drawUnderLine(_g2d, x, y + _font[0].nULDescent, nCharWidth, bBoldUnderline, false);
		}
	}
	

}
