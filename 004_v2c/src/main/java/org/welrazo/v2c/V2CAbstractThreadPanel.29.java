package org.welrazo.v2c;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

	static boolean bGroupThumbnail;
	static boolean bGroupThumbnailBeforeMessage;

	final boolean bPopup;
	
	final boolean bNewThread;
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	
	int iBookMark = -1;
	
	int nBookMarkHeight; // 0 既読無視
	int nNewMarkHeight;  // 0 新着無視
	boolean bDrawWritePreview;
	
	V2CThreadStyle vThreadStyle;
	int nScale;
	double dScale;

	int lastVerticalScrollBarValue;
	int lastHorizontalScrollBarValue;
	
	final ArrayList alShapes = new ArrayList();
		
	int nHeaderExHeight;
	int nHeaderHeight;
	int nTopBarMarginOffset;
	int nPreviewMarkHeight;
	
	volatile int[] nlDisplayIndex;
	volatile int[] nlNLines;
	int[][] nllLayoutInfo;
	int[] ilPreviewLayoutInfo;
	int nDisplayIndex;
	
	// selection info

	boolean bSelectionActive;
	ClickPosition cpSelAnchor;
	ClickPosition cpSelStart;
	ClickPosition cpSelEnd;
	boolean bSelAnchorAtEnd;
	boolean bSelDragged;
	String sSelText;
	String sTmpSelText;

	ClickPosition cpSearch;
	int ncSearch;

	boolean bPressedOnChar;

	/**
	 * Maps a mouse event to a ClickPosition. It tries a direct hit on a shape first. Otherwise it
	 * walks the painted flow to find the nearest shape. It returns null when there are no shapes,
	 * when bRequireShape is set and nothing is hit, or when no position can be resolved.
	 */
	ClickPosition calcClickPosition(MouseEvent e, boolean bRequireShape, boolean bWordSelect, boolean bShiftFilter) {

		ArrayList alShapes = this.alShapes;
		int nAlShapes = alShapes.size();
		if (nAlShapes == 0) return null;

		int nClick = e.getClickCount();
		int x = e.getX();
		int y = e.getY();
		boolean bOnRight = false;
		
		ActiveShape as = null;
		boolean bIsPointOnText = false;
		boolean bFooterThread = false; // 本文部分でない部分
		boolean bHasInnerRes = false;
		
		for (int i = 0; i < nAlShapes; i++)
		{
			ActiveShape as2 = (ActiveShape)alShapes.get(i);
			// Inner-res shapes are never hit-tested here. They are only remembered for the last
			// fallback below.
			if (as2.isInnerRes()) {
				bHasInnerRes = true;
				continue;
			}
			Shape s = as2.getShape();
			if (s != null && s.contains(x, y)) {
				as = as2;
				bIsPointOnText = true;
				if (!as2.isMessage()) {
					V2CResItem ri = getResItem(as2);
					boolean bProper;
					if (ri == null) {
						bProper = false;
					} else {
						int nRes = vtrThreadRes.getNRes();
						int riResIndex = ri.getResIndex();
						// A res counts only if it is below getNRes(). The write preview is the one
						// exception, because its index equals getNRes().
						bProper = (riResIndex < nRes);
						if (bDrawWritePreview) {
							bProper = bProper || (riResIndex == nRes);
						}
					}
					if (!bProper) {
						if (isFooterShape(as2)) {
							bFooterThread = true;
						} else {
							bIsPointOnText = false;
							as = null;
						}
					}
				}
				break;
			}
		}

		if (bRequireShape && as == null) return null;

		boolean bAfter = false;
		if (!bIsPointOnText) // 流れ上でいちばん近いもの
		{
			V2CResRect rootRR = vThreadStyle.getRootRect(bPopup);
			int offset = rootRR.nMarginTop + rootRR.nPadTop;
			// This is the top of the first res in component coordinates. Every height added below
			// must follow the same order as painting, or clicks land on the wrong res.
			int iCurrentDrawingHeight = offset + nTopBarMarginOffset - lastVerticalScrollBarValue + nHeaderExHeight + nHeaderHeight;
			
			// Above the first res, the first normal shape is chosen with bAfter false, so the
			// position becomes character 0.
			if (y <= iCurrentDrawingHeight) {
				for (int i = 0; i < nAlShapes; i++)
				{
					ActiveShape as2 = (ActiveShape)alShapes.get(i);
					if (as2.isInnerRes()) {
						continue;
					}
					as = as2;
					break;
				}
			} else {
				boolean bOrder = getShowFromNewest();
				
				int nRes = nDisplayIndex;
				int[] nlDisplayIndex = this.nlDisplayIndex;
				int[] nlNLines = this.nlNLines;
				
				int newIndex = vtrThreadRes.getNewMarkPos();
				boolean alreadyDrawnNewest = nNewMarkHeight > 0;
				int bookMarkIndex = iBookMark;
				boolean alreadyDrawnBookmark = nBookMarkHeight > 0 && bookMarkIndex >= 0;
				// A mark with zero height starts as already drawn, so it never adds height.
				boolean newLineDrawn = !alreadyDrawnNewest;
				boolean bookMarkDrawn = !alreadyDrawnBookmark;

				// The extra pass at i == nRes is the write preview.
				for (int i = 0; i <= nRes; i++) {
					boolean bPreview = i == nRes;

					int resIndex;
					V2CResItem resItem;
					if (!bPreview) {
						resIndex = nlDisplayIndex[i];
						resItem = vtrThreadRes.getResItem(resIndex);
					} else {
						if (bDrawWritePreview) {
							resIndex = vtrThreadRes.getNRes();
							resItem = getResItemForWritePreview(resIndex);
							if (resItem == null) break;
							iCurrentDrawingHeight += nPreviewMarkHeight;
						} else {
							break;
						}
					}
			
					if (!newLineDrawn) {
						// In oldest-first order the new mark goes before the first res at or after
						// newIndex. In newest-first order it goes before the first res below
						// newIndex.
						if (!bOrder ? resIndex >= newIndex : resIndex < newIndex) {
							iCurrentDrawingHeight += nNewMarkHeight;
							newLineDrawn = true;
						}
					}

					int iRealHeight = iCurrentDrawingHeight;
					// Popups index line heights by position, other panels by res index. A negative
					// count still stands for its absolute height.
					int nLine = nlNLines[bPopup ? i : resIndex];
					if (nLine < 0) nLine = -nLine;
					iCurrentDrawingHeight += nLine;
					if (y <= iCurrentDrawingHeight) {
						V2CResStyle ris = getResStyle(resItem);
						int[] widths = getRectWidths(ris);
						int[] llli = !bPreview ? nllLayoutInfo[bPopup ? i : resIndex] : ilPreviewLayoutInfo;
						if (widths == null || llli == null) return null;
						ActiveShape asPrev = null;
						// Converts to coordinates relative to this res: x drops the left margin
						// and padding and adds the horizontal scroll, and y becomes relative to
						// the res top.
						V2CResRect rr = ris.getRectAt(x - rootRR.nMarginLeft - rootRR.nPadLeft + lastHorizontalScrollBarValue, y - iRealHeight, widths, llli); // テキストの座標に変換
						if (rr == null) return null;

						int nSeqNum = rr.getSeqNum();
						segmentLoop:
						for (int j = 0; j < nAlShapes; j++) {
							ActiveShape as2 = (ActiveShape)alShapes.get(j);
							if (as2.isInnerRes()) {
								continue;
							}
							if (asPrev == null) asPrev = as2;

							int resIndex2 = as2.getResIndex();
							if (resIndex2 < 0) {
								continue;
							}
							if (resIndex2 > resIndex) {
								as = asPrev;
								bAfter = true;
								break;
							} else if (resIndex2 == resIndex) {
								int nSN = as2.getResRect().getSeqNum();
								if (nSN > nSeqNum) {
									as = asPrev;
									bAfter = true;
									break;
								} else if (nSN == nSeqNum) {
									// With grouping on, a thumbnail is either skipped or treated
									// as lying past the target, depending on
									// bGroupThumbnailBeforeMessage.
									if (bGroupThumbnail && as2.getTextSegment() instanceof V2CThumbnailImageTextSegment) {
										if (bGroupThumbnailBeforeMessage) {
											continue segmentLoop;
										} else {
											as = asPrev;
											bAfter = true;
											break segmentLoop;
										}										
									}

									Shape s = as2.getShape();
									Rectangle b = s.getBounds(); // 実質整数
									int bX = b.x;
									int bY = b.y;
									if (y <= bY + b.height) {
										// Left of or above the segment: x snaps to its left edge,
										// which gives character 0 of that segment.
										if (x <= bX || y < bY) {
											x = bX;
											as = as2;
											break segmentLoop;
										}
										if (x < bX + b.width) {
											bIsPointOnText = true;
											as = as2;
											break segmentLoop;
										}
										V2CTextSegment ts = as2.getTextSegment();
										// Right of a segment that ends its line sets bOnRight.
										if (ts != null && ts.newLineNext()) {
											bOnRight = true;
										}
									}
								}
							}
							asPrev = as2;
						}
						break;
					}
					// Checked after the y test, so the bookmark gap counts below the res at or
					// after bookMarkIndex.
					if (!bookMarkDrawn && resIndex >= bookMarkIndex) {
						iCurrentDrawingHeight += nBookMarkHeight;
						bookMarkDrawn = true;
					}
				}
			}
			if (as == null) {
				bAfter = true;
				// Last resort: take the last shape of the res under y. With no drawable res it
				// becomes a footer position. Below the drawing area, the res before it also
				// matches.
				int[] resInfo = getResInfoAt(y);
				int nSearchRes;
				boolean bDrawable = resInfo != null && resInfo.length >= 2 && (resInfo[1] > 0);
				if (bDrawable) {
					nSearchRes =  resInfo[0];
				} else {
					nSearchRes = -1;
				}
				boolean bEndPoint = y >= getRealDrawingRect().height;
				for (int i = nAlShapes - 1; i >= 0; i--) {
					ActiveShape as2 = (ActiveShape)alShapes.get(i);
					if (as2.isInnerRes()) {
						continue;
					}
					int nRes = as2.getResIndex();
					if (nSearchRes < 0 || nRes == nSearchRes || (bEndPoint && (nRes == nSearchRes - 1))) {
						as = as2;
						if (nSearchRes < 0) bFooterThread = true;
						break;
					}
				}
			}
			if (as == null) {
				if (bHasInnerRes) {
					V2CResItem ri = getResItemAt(y);
					if (ri != null) {
						// Only inner-res shapes were left, so the position comes from the message
						// character index.
						int idx = getResStyle(ri).getMessageCharIndex(ri, vtiThreadItem);
						if (idx >= 0) {
							return new ClickPosition(ri.getResIndex(), idx);
						}
					}
					return null;
				} else {
					return null;
				}
			}
		}
		V2CResItem ri;
		if (bFooterThread) {
			ri = null;
		} else {
			ri = as.getResItem();
			if (ri == null) return null;
		}
		V2CTextSegment ts = as.getTextSegment();
		if (ts == null) return null;
		V2CTextSegment tsp = as.getParentElement();
		
		if (bShiftFilter && e.isShiftDown()) {
			if ((ts.getType() & 0x10018) != 0) {
				return null;
			}
		}

		Rectangle b = as.getShape().getBounds();
		// Off text, x is set one pixel past the right edge or one before the left edge. This makes
		// the count come out as nLen or 0.
		if (!bIsPointOnText) {
			if (bAfter) {
				x = b.x + b.width + 1;
			} else {
				x = b.x - 1;
			}
		}
		int bXOffset = x - b.x;

		boolean bMessage = as.isMessage();
		boolean bNewString = as.isHTMLString() || (bMessage && ts instanceof V2CFontTextSegment);
		boolean bExatPos = e.isShiftDown();

		CharSequence sText;
		if (!bNewString && ri != null) {
			sText = ts.getTextToDraw(ri, vtiThreadItem);
		} else {
			sText = ts.getString();
		}
		if (sText == null) {
			// A null text is accepted only for this one type and subtype, and is then treated as
			// empty.
			if (ts.getType() != 8388608 || ts.getSubType() != -6) {
				return null;
			}
			sText = "";
		}
		int nOffsetStart = ts.getSegmentStartIndex();
		int nStart = as.getStartIndex();
		boolean bCharsFollow = ts.newLineNext();
		if (nStart >= 0) {
			int nEnd = as.getEndIndex();
			nOffsetStart += nStart;
			// The shape shows only chars [nStart, nEnd) of the segment. nOffsetStart is shifted by
			// the same amount.
			sText = sText.subSequence(nStart, nEnd);
			if (bCharsFollow && nEnd < ts.length()) {
				bCharsFollow = false;
			}
		} else {
			if (!bNewString) {
				nStart = 0;
			}
		}
		// The trailing space lets a click past the line end land after the last real char. The
		// check after the loop then turns it into bOnRight.
		if (bCharsFollow) {
			sText = sText.toString() + ' ';
		}
		int nCharCount;
		int nLen = sText.length();
		
		if (bIsPointOnText) {
			Graphics2D g2d = (Graphics2D)getGraphics();
			V2CThreadStyle.setTextAAHint(g2d);
			String sTmp = null;
			// sTmp is set only here. The RTL path and the scaled path below read it, and both run
			// only under this condition.
			if (nScale != 0 || ts.isRTL()) {
				sTmp = sText.toString();
				transformScale(g2d);
			}
			V2CSSFont[] font = getTextFont(g2d, ts, tsp, ri, bMessage);
			FontRenderContext frc = g2d.getFontRenderContext();
			// true: a character counts only once its full width is passed, otherwise past its half
			boolean bFullWidth = (nClick == 2 && !bExatPos && bMessage) || bWordSelect;
			int tempStringOffset = 0;
			if (ts.isRTL()) {
				// Walks from the end. Each char width is the difference of two prefix widths, for
				// example 30 - 22 = 8.
				int nDefStrWidth = (int)V2CFont.getStringBounds(font, 0, sTmp, 0, sTmp.length(), frc, false).getWidth();
				for (nCharCount = nLen - 1; nCharCount >= 0; nCharCount--) {
					sText.charAt(nCharCount);
					Rectangle2D r = V2CFont.getStringBounds(font, 0, sTmp, 0, nCharCount, frc, false);
					int mid = nDefStrWidth - (int)r.getWidth();
					nDefStrWidth = (int)r.getWidth();
					int nTempOffset;
					if (bFullWidth) {
						nTempOffset = tempStringOffset + mid;
					} else {
						nTempOffset = tempStringOffset + mid / 2;
					}
					// Widths are unscaled, so they are scaled by dScale before being compared with
					// the pixel offset.
					if ((int)((nTempOffset) * dScale) > bXOffset) {
						break;
					}
					tempStringOffset += mid;
				}
				// With no break the loop ends at -1, which gives 0. A break at k gives k + 1.
				nCharCount++;
			} else {
				int tempSTWidth = 0;
				for (nCharCount = 0; nCharCount < nLen; nCharCount++) {
					int nTempOffset;
					int nCharWidth;
					
					int nOCodePoint = sText.charAt(nCharCount);
					// A surrogate pair is measured as one code point, and the count then steps
					// over both chars.
					boolean bSupPlane = (nOCodePoint & 0xfc00) == 0xd800 && (nCharCount + 1) < nLen;
					boolean bLowShift = false;
					if (bSupPlane) {
						char nLowSurr = sText.charAt(nCharCount + 1); 
						bSupPlane = (nLowSurr & 0xfc00) == 0xdc00;
						if (bSupPlane) {
							nOCodePoint = V2CMiscUtil.toCodePoint(nOCodePoint, nLowSurr);
							bLowShift = true;
						}
					}
					
					if (nScale == 0) {
						nCharWidth = V2CFont.getCharWidth(font, nOCodePoint, frc, true);
					} else {
						// Scaled widths come from prefix differences, so rounding does not add up
						// char by char.
						int nWidth = (int)V2CFont.getStringBounds(font, 0, sTmp, 0, nCharCount + 1, frc, false).getWidth();
						nCharWidth = nWidth - tempSTWidth;
						tempSTWidth = nWidth;
					}
					if (bFullWidth) {
						nTempOffset = tempStringOffset + nCharWidth;
					} else {
						// Half-width test: with offset 40 and width 10, a click at 44 stays before
						// the char and a click at 46 goes past it.
						nTempOffset = tempStringOffset + nCharWidth / 2;
					}
					if ((int)((nTempOffset) * dScale) > bXOffset) {
						break;
					}
					if (bLowShift) nCharCount += 1;
					tempStringOffset += nCharWidth;
				}
			}
			// getGraphics() returned a new context, so it is released here.
			g2d.dispose();
			
			if (bCharsFollow && nCharCount == nLen) {
				if (sText.charAt(nLen - 1) == ' ') {
					bOnRight = true;
				}
			}

		} else {
			if (bXOffset > 0) {
				nCharCount = nLen;
			} else {
				nCharCount = 0;
			}
		}
		int nResIndex;
		if (bFooterThread) {
			// Footer positions have no res item and get the fixed index 2^30 - 1.
			nResIndex = 1073741823;
		} else {
			nResIndex = ri.getResIndex();
		}
		if (bNewString) {
			nCharCount += nOffsetStart;
		} else {
			// Old-style segments count chars within ts itself, so ts becomes the parent.
			tsp = ts;
			nCharCount += nStart;
		}
		
		return new ClickPosition(as.getResRect(), tsp, nResIndex, nCharCount, bOnRight);
	}

	/**
	 * Returns true when the event was used as a selection action.
	 */
	boolean normalTextClicked(MouseEvent e) {
		if (bNewThread) return false;
		
		int nEventID = e.getID();
		
		int nClick = e.getClickCount();
		boolean bShift = e.isShiftDown();
		
		int nCommand = 0;
		if (nEventID == MouseEvent.MOUSE_PRESSED)
		{
			nCommand = nClick;
			if (nClick == 1) {
				bPressedOnChar = false;
			} else if (bShift) {
				return false;
			} else if (!bPressedOnChar){
				nCommand += 2;
			}
			if (nCommand > 6) return false;
			if ((nClick == 1) && bShift) {
				nCommand = 8;
			}
		}
		else if (nEventID == MouseEvent.MOUSE_RELEASED) {
			// A release acts only to end a drag.
			if (bSelDragged) {
				nCommand = 8;
			} else {
				return false;
			}
		} else if (nEventID == MouseEvent.MOUSE_DRAGGED) {
			nCommand = 7;
		}

		ClickPosition cp = calcClickPosition(e, false, nCommand == 2, true);
		
		if (cp == null) {
			// A drag ending off text still finishes the drag. If the anchor was at the end, the
			// old end becomes the start.
			if (bSelDragged) {
				bSelDragged = false;
				if (bSelAnchorAtEnd) {
					cpSelStart = cpSelEnd;
				}
				forceRepaint();
			}
			return false;
		}
		
		int iRes = cp.iRes;
		if (iRes < 0) return false;
		
		boolean bUpdate = true;
		if (nCommand == 1) { // single click
			cpSelStart = cp;
			bSelAnchorAtEnd = false;
			try {
				// Copies keep the anchor and the search start apart from later changes to
				// cpSelStart.
				cpSelAnchor = (ClickPosition)cp.clone();
				cpSearch = (ClickPosition)cp.clone();
			} catch (CloneNotSupportedException e2) {
				
			}
			ncSearch = 0;
			// A second pass with bRequireShape tells whether the press hit a real shape.
			ClickPosition cpt = calcClickPosition(e, true, false, true);
			bPressedOnChar = cpt != null;
		} else if (nCommand == 2) { // double click
			int nChar = cp.iChar;
			int[] r = V2CMiscUtil.wordSelection(getString(iRes), nChar);
			if (r == null) {
				cpSelStart = cp;
				return false;
			}
			cpSelStart = new ClickPosition(iRes, r[0]);
			cpSelEnd = new ClickPosition(iRes, r[1]);
			if (!setSelectionEnd(false)) return false;
			forceRepaint();
		} else if (nCommand == 3) { // triple click
			int nChar = cp.iChar;
			String sSel = getString(iRes);
			if (sSel == null) return false;
			int nLen = sSel.length();
			if (nLen <= nChar) return false;
			int nStart = 0, nEnd = nLen;
			
			// The line is [nStart, nEnd) without its newline. For "ab\ncd" and nChar 4 this gives
			// 3 to 5.
			for (int i = nChar - 1; i >= 0; i--) {
				int nChar2 = sSel.charAt(i);
				if (nChar2 == '\n') {
					nStart = i + 1;
					break;
				}
			}
			
			for (int i = nChar; i < nLen; i++) {
				int nChar2 = sSel.charAt(i);
				if (nChar2 == '\n') {
					nEnd = i;
					break;
				}
			}
			cpSelStart = new ClickPosition(iRes, nStart);
			cpSelEnd = new ClickPosition(iRes, nEnd);
			setSelectionEnd(false);
			forceRepaint();
		} else if (nCommand == 4) { // 名前行選択
			V2CResRect rr = cp.rrParent;
			if (rr == null) return false;
			V2CHeaderTextSegment[] elts = rr.getResElements();
			if (elts == null || elts.length == 0) return false;
			V2CResItem ri = getGenResItem(iRes);
			int nStart = rr.getRoot().getCharIndex(ri, elts[0], vtiThreadItem);
			int nEnd = nStart + rr.getStringLength(ri, vtiThreadItem);
			cpSelStart = new ClickPosition(iRes, nStart);
			cpSelEnd = new ClickPosition(iRes, nEnd);
			setSelectionEnd(false);
			forceRepaint();
		} else if (nCommand == 5) { // Res content selection
			cpSelStart = new ClickPosition(iRes);
			cpSelEnd = new ClickPosition(iRes, -1);
			setSelectionEnd(false);
			forceRepaint();
		} else if (nCommand == 6) { // all selection
			selectAllRes(false);
		} else if (nCommand == 7) { // drag
			boolean bOldDragged = bSelDragged;
			ClickPosition cpst = cpSelStart;
			ClickPosition cpend = cpSelEnd;
			try {
				// Each drag move restarts from the anchor.
				cpSelStart = (ClickPosition)cpSelAnchor.clone();				
			} catch (CloneNotSupportedException e2) {
				
			}
			cpSelEnd = cp;
			boolean bDragged = setSelectionEnd(true);
			ClickPosition cpIntEnd = cpSelEnd;
			// An end to the right of a line would include the newline, so it steps back one char.
			// bSelAnchorAtEnd is kept across the second call.
			if (cpIntEnd.bRight && sTmpSelText != null && cpIntEnd.iChar > 0
					&& sTmpSelText.length() > 0 && sTmpSelText.charAt(sTmpSelText.length() - 1) == '\n') {
				cpIntEnd.iChar--;
				boolean bInfo = bSelAnchorAtEnd;
				bDragged = setSelectionEnd(true);
				bSelAnchorAtEnd = bInfo;
			}
			bSelDragged = bDragged;
			if (bDragged) {
				ClickPosition cpNewStart = cpSelStart;
				ClickPosition cpNewEnd = cpSelEnd;
				// Repaints only when the drag state or an endpoint changed.
				if ((bOldDragged != bDragged) 
						|| (cpst != null && cpNewStart != null && cpst.compareTo(cpNewStart) != 0)
						|| (cpend != null && cpNewEnd   != null && cpend.compareTo(cpNewEnd  ) != 0)) {
					forceRepaint();
				}
			}
		} else if (nCommand == 8) { // release after drag, or shift-click
			if (bSelDragged) {
				bSelDragged = false;
				if (bSelAnchorAtEnd) {
					cpSelStart = cpSelEnd;
				}
			} else {
				if (bShift && bSelAnchorAtEnd) {
					cpSelStart = cpSelEnd;					
				}
			}
			cpSelEnd = cp;
			bUpdate = setSelectionEnd(false);
			if (!bUpdate) return false;
			ClickPosition cpEnd = cpSelEnd;
			if (bSelectionActive) {
				if (cpEnd.bRight && cpEnd.iChar > 0) {
					String text = sSelText;
					if (text != null && text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
						cpEnd.iChar--;
						boolean bInfo2 = bSelAnchorAtEnd;
						bUpdate = setSelectionEnd(false);
						if (!bUpdate) return false;
						bSelAnchorAtEnd = bInfo2;
					}
				}
			}
			forceRepaint();
		} else {
			return false;
		}
		
		return true;		
	}

}
