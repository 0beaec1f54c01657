package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

	int charSpace;

	int lineHeight;

	static boolean bShowSelRes;

	static boolean bShowRectFrame;

	static boolean bDrawMarginFrame;

	static boolean bDrawBorderFrame;

	static boolean bDrawPaddingFrame;

	static boolean bDrawThreadBG;

	final boolean bPopup;

	final boolean bTwitter;

	V2CThreadItem vtiThreadItem;

	V2CThreadRes vtrThreadRes;

	V2CCheckBoxRenderer vCheckBoxRenderer;

	int nMode;

	boolean bOneLineMode;

	volatile boolean bContentHeightCalculated;

	boolean bNoResDisplayed;

	boolean bShowNGRes;

	int iBookMark = -1;

	int nBookMarkHeight;

	int nYNewMark;

	int nNewMarkHeight;

	V2CBackgroundImageSetting vbisBGImage;

	boolean bImageChanged;

	boolean bWaitingRepaint;

	boolean bDrawWritePreview;

	private boolean bInlineImageChanged;

	int nDrawTime;

	V2CThreadStyle vThreadStyle;

	JScrollBar jsbVertical;

	int lastVerticalScrollBarValue;

	int lastHorizontalScrollBarValue;

	final ArrayList alShapes = new ArrayList<>();

	ArrayList alResCheckBoxes;

	ArrayList alResNotes;

	int nHeaderExHeight;

	int nHeaderHeight;

	int nTopBarHeight;

	int nTopBarMarginOffset;

	int nBottomBarHeight;

	int nContentHeight;

	int nMaxLineLength;

	volatile int[] nlDisplayIndex;

	volatile int[] nlNLines;

	int[] ilHeaderExLayoutInfo;

	int[] ilHeaderLayoutInfo;

	int[] ilFooterLayoutInfo;

	boolean bDrawingFooter;

	int nDisplayIndex;

	volatile int nMaxCalculatedRes;

	boolean bDisplayAll;

	Timer vRelTimeUpdateTimer;

	String[] slNoName;

	boolean bBLTRequest;

	int nLastDrawY;

	int nTopDrawY;

	int nBottomDrawY;

	int iSelectedResIndex = -1;

	boolean bRepaintRequestAfterSelResChange;

	int iSelResTop;

	int iSelResBottom;

	ArrayList alDrawnRes = new ArrayList<>();

	final ViewPosition vpDispPos = new ViewPosition();

	final ViewPosition vpDispPos2 = new ViewPosition();

	static class ResCheckBox {

		final int iRes;

		final Rectangle rBox;

		final boolean bExplicitTag;

		ResCheckBox(int iRes, int x, int y, boolean bExplicitTag) {
			this.iRes = iRes;
			this.rBox = new Rectangle(x, y, 0, 0);
			this.bExplicitTag = bExplicitTag;
		}

	}

	Rectangle rDrawingRect;

	String sSeparatorText;

	/**
	 * Paints the thread in up to two passes. If the first pass finds the anchor response moved,
	 * checkDispPos shifts lastVerticalScrollBarValue and the second pass repaints with the
	 * corrected offset. Returns the drawing rectangle, or null when nothing could be laid out yet.
	 */
	private Rectangle draw0(final Graphics2D g) {
		final ArrayList alDrawnRes = this.alDrawnRes;
		alDrawnRes.clear();
		final boolean bPopup = this.bPopup;
		final boolean bLocalThread = vtiThreadItem.isLocalThread();
		final V2CThreadStyle resStyle = vThreadStyle;
		final V2CResRect rStyle = resStyle.getRootRect(bPopup);
		final int nLeftMU = rStyle.nMarginLeft + rStyle.nPadLeft;
		final int nRightMU = rStyle.nMarginRight + rStyle.nPadRight;
		Rectangle rDrawing = new Rectangle(getDrawingRect());
		final int nY0 = rDrawing.y;
		rDrawingRect = rDrawing;
		final int nX0 = rDrawing.x;
		final int nMinContentWidth = getMinContentWidth();
		// Only the painted area widens to the minimum width; rDrawingRect keeps the real size.
		if (nMinContentWidth > 0 && rDrawing.width < nMinContentWidth) {
			rDrawing = new Rectangle(rDrawing.x, rDrawing.y, nMinContentWidth, rDrawing.height);
		}
		drawRootBackground(g, rDrawing);
		// Margins and padding are taken out for the content pass. Lines 377-378 put them back
		// before the rectangle is returned.
		rDrawing.x += nLeftMU;
		rDrawing.width -= nLeftMU + nRightMU;
		if (vtrThreadRes.getState() == 0) {
			bBLTRequest = false;
			return null;
		}
		if (slNoName == null)
			updateNoName();
		// The line height is measured lazily. If it is still zero, a repaint is queued and drawing
		// stops.
		if (lineHeight == 0) {
			setDrawingParameters(g);
		}
		if (lineHeight == 0) {
			repaintDrawingArea();
			return null;
		}
		bInlineImageChanged = false;
		final int nDisplayCount = bDisplayAll ? nMaxCalculatedRes : nDisplayIndex;
		final int nBottomEdge = getDrawingHeight(false);
		final boolean bShowFromNewest = getShowFromNewest();
		nDrawTime = V2CApp.getCurrentIntTime();
		final long lCurrentTime = System.currentTimeMillis();
		// The age starts at one day in seconds (86400). Only tweets younger than that lower it and
		// arm the timer at line 408.
		int nMinAge = 3600 * 24;
		synchronized (alShapes) {
			// the second pass redraws after the scroll position has been corrected
			for (int j = 0; j < 2; j++) {
				// nY starts at the content top minus the scroll offset, so it is negative for
				// scrolled-out content.
				int nY = nY0 + rStyle.nMarginTop + rStyle.nPadTop + nTopBarMarginOffset - lastVerticalScrollBarValue;
				if (j > 0) {
					nLastDrawY = lastVerticalScrollBarValue;
					if (bBLTRequest) {
						bBLTRequest = false;
						nTopDrawY = nY0;
						nBottomDrawY = nY0 + rDrawing.height;
						g.setClip(null);
					}
					rDrawing.x -= nLeftMU;
					rDrawing.width += nLeftMU + nRightMU;
					drawRootBackground(g, rDrawing);
					rDrawing.x += nLeftMU;
					rDrawing.width -= nLeftMU + nRightMU;
				}
				nYNewMark = -1;
				nMaxLineLength = -lastHorizontalScrollBarValue;
				alShapes.clear();
				if (alResCheckBoxes != null)
					alResCheckBoxes.clear();
				if (alResNotes != null)
					alResNotes.clear();
				V2CResStyle style;
				final int nHeaderExHeight = this.nHeaderExHeight;
				if (nHeaderExHeight > 0) {
					if (nY + nHeaderExHeight > 0 && (style = resStyle.getHeaderExStyle(bPopup)) != null) {
						style.calcAscent();
						drawResRect(g, style, nY, rDrawing, ilHeaderExLayoutInfo);
					}
					nY += nHeaderExHeight;
				}
				if (nY + nHeaderHeight > 0 && (style = resStyle.getHeaderStyle(bPopup)) != null) {
					style.calcAscent();
					drawResRect(g, style, nY, rDrawing, ilHeaderLayoutInfo);
				}
				nY += nHeaderHeight;
				final int nTopBarHeight = this.nTopBarHeight;
				final int nBottomBarHeight = this.nBottomBarHeight;
				boolean bTopBarDrawn = false;
				boolean bNegativeP = false;
				int nTopRes = 0, nTopResPos = 0;
				int nBottomRes = -1, nBottomResPos = 0;
				int nLastRes = -1, nLastResY = nY;
				// The write preview sits above the responses when the newest is shown first.
				// Otherwise it is drawn below them at line 348.
				if (bShowFromNewest && !bPopup) {
					if (bDrawWritePreview)
						nY = drawWritePreview(g, nY, rDrawing);
				}
				if (bPopup && bNoResDisplayed) {
					nY += lineHeight;
					final V2CSSFont[] ssStyle = resStyle.getDefaultSSFont();
					g.setColor(ssStyle[0].getForeground());
					g2DrawString(g, ssStyle, "表示するレスがありません。", charSpace, nY);
				} else {
					final V2CThreadRes vtr = vtrThreadRes;
					final int[] nlDisplayIndex = this.nlDisplayIndex;
					final int[] nlNLines = this.nlNLines;
					final int nNewMarkPos = vtr.getNewMarkPos();
					final boolean bNewMarkEnabled = this.nNewMarkHeight > 0;
					final int nBookMark = this.iBookMark;
					final boolean bBookMarkEnabled = this.nBookMarkHeight > 0 && nBookMark >= 0;
					final boolean bNG = bShowNGRes;
					boolean bBookMarkDrawn = !bBookMarkEnabled;
					boolean bNewMarkDrawn = !bNewMarkEnabled;
					int iResIndex;
					for (int i = 0; i < nDisplayCount; i++) {
						iResIndex = nlDisplayIndex[i];
						// The bookmark goes before the first response past iBookMark. If none
						// follows, it is drawn after the loop at line 335.
						if (!bBookMarkDrawn && iResIndex > nBookMark) {
							bBookMarkDrawn = true;
							nY = drawBookMark(g, nY, rDrawing);
						}
						// The new-mark boundary depends on order. Newest first, it precedes the
						// first older response; otherwise it precedes the first response at or
						// after nNewMarkPos.
						if (!bNewMarkDrawn && (bShowFromNewest ? (iResIndex < nNewMarkPos) : (iResIndex >= nNewMarkPos))) {
							bNewMarkDrawn = true;
							nY = drawNewMark(g, nY, rDrawing);
						}
						final V2CResItem resItem = vtr.getResItem(iResIndex);
						// With NG shown, only missing items are skipped; otherwise transparent NG
						// items are. calcResPos skips the same ones so positions agree.
						if (bNG ? (resItem != null) : !V2CNGWordMatrix.isTransparent(resItem, bPopup)) {
							// Popups index line counts by display slot, the main panel by response
							// index. calcResPos must use the same rule.
							int nLines = nlNLines[bPopup ? i : iResIndex];
							// A negative count is used by its magnitude, but it flags the pass so
							// the correction step is skipped.
							if (nLines < 0) {
								bNegativeP = true;
								nLines = nLines * -1;
							}
							nLastRes = iResIndex;
							nLastResY = nY;
							// Responses wholly above the top edge only advance nY and are not
							// drawn.
							if (nY + nLines <= nY0) {
								nY += nLines;
							} else {
								// The top anchor is the first response whose top is at or below
								// the top bar. checkDispPos uses it to keep the view steady.
								if (!bTopBarDrawn && nY >= nY0 + nTopBarHeight) {
									bTopBarDrawn = true;
									nTopRes = iResIndex;
									nTopResPos = nY;
								}
								if (nY < nBottomEdge - nBottomBarHeight) {
									nBottomRes = iResIndex;
									nBottomResPos = nY;
								}
								int nRY = nY;
								if (!bPopup && bLocalThread) {
									final String sTemp = ((V2CBBSThreadRes) vtr).getSeparatorText(iResIndex);
									if (sTemp != null) {
										sSeparatorText = sTemp;
										calcRectSize(g, resStyle.getSeparatorStyle(), nY, rDrawing.x, rDrawing.width, 5);
										nY = drawSeparator(g, nY, rDrawing);
									}
								}
								final boolean bCheckBoxP = iResIndex >= vtr.getNewMarkPos();
								nY = drawRes(g, i, resItem, nY, rDrawing, bCheckBoxP);
								if (bTwitter) {
									if (((V2CTweetItem) resItem).isFavorited()) {
										g.drawImage(getFavoritedMark(), 2, nRY, null);
									}
									if (!bPopup) {
										final int nResAge = (int) ((lCurrentTime - resItem.getTime()) / 1000);
										if (nResAge < nMinAge) {
											nMinAge = nResAge;
										}
									}
								}
							}
						}
						// Nothing below the visible bottom is painted.
						if (nY >= nBottomEdge)
							break;
					}
					if (nY < nBottomEdge && !bBookMarkDrawn) {
						nY = drawBookMark(g, nY, rDrawing);
					}
					if (nY < nBottomEdge && !bNewMarkDrawn) {
						nY = drawNewMark(g, nY, rDrawing);
					}
				}
				// If no response started below the top bar, the last counted response becomes the
				// anchor.
				if (!bTopBarDrawn && nLastRes >= 0) {
					bTopBarDrawn = true;
					nTopRes = nLastRes;
					nTopResPos = nLastResY;
				}
				if (!bShowFromNewest && !bPopup) {
					if (bDrawWritePreview && nY < nBottomEdge) {
						nY = drawWritePreview(g, nY, rDrawing);
					}
				}
				resetFontOverride();
				if (nY < nBottomEdge && (style = resStyle.getFooterStyle(bPopup)) != null) {
					style.calcAscent();
					bDrawingFooter = true;
					try {
						drawResRect(g, style, nY, rDrawing, ilFooterLayoutInfo);
					} finally {
						bDrawingFooter = false;
					}
				}
				if (alResCheckBoxes != null) {
					V2CCheckBoxRenderer vcbr;
					if ((vcbr = vCheckBoxRenderer) == null)
						vCheckBoxRenderer = vcbr = new V2CCheckBoxRenderer();
					final V2CThreadRes vtr = vtrThreadRes;
					// Checkboxes are painted after all content so they lie on top.
					for (int k = alResCheckBoxes.size() - 1; k >= 0; k--) {
						final ResCheckBox rcb = (ResCheckBox) alResCheckBoxes.get(k);
						vcbr.paintComponent(g, vtr.isResChecked(rcb.iRes), this, rcb, bOneLineMode);
					}
				}
				// The bottom position is stored relative to the viewport bottom, less the top bar.
				vpDispPos2.setPosition(nBottomRes, nBottomResPos - nTopBarHeight - (nBottomEdge - nY0));
				// An inline image changed size, or a negative line count was seen. Heights are not
				// final, so no scroll correction is tried; the repaint logic after the loop takes
				// over.
				if (bInlineImageChanged || bNegativeP) {
					break;
				}
				// The loop ends when the anchor is unchanged, when content height is not yet known
				// (checkDispPos returns true), or after the second pass. The j >= 1 test caps it
				// at two passes.
				if (!bTopBarDrawn || checkDispPos(nTopRes, -nTopResPos + nTopBarHeight + nY0) || j >= 1) {
					rDrawing.x -= nLeftMU;
					rDrawing.width += nLeftMU + nRightMU;
					break;
				}
			}
		}
		if (bTwitter) {
			final ImageIcon icon = V2CSwingUtil.getSystemIcon("bird_blue_16");
			if (icon != null) {
				final Image img = icon.getImage();
				if (img instanceof BufferedImage) {
					final BufferedImage bi = (BufferedImage) img;
					final int nIconWidth = bi.getWidth();
					final int nIconHeight = bi.getHeight();
					// The box is 1.5 times the icon. A 16x16 icon gets a 24x24 box, inset 4 px on
					// each side.
					final int nBoxWidth = 3 * nIconWidth / 2;
					final int nBoxHeight = 3 * nIconHeight / 2;
					final int nBoxX = rDrawing.x + rDrawing.width - nBoxWidth;
					final int nBoxY = rDrawing.y + rDrawing.height - nBoxHeight;
					g.setColor(bPopup ? getBackground() : V2CThreadStyle.getThreadBackground());
					g.fillRect(nBoxX, nBoxY, nBoxWidth, nBoxHeight);
					g.drawImage(bi, nBoxX + (nBoxWidth - nIconWidth) / 2, nBoxY + (nBoxHeight - nIconHeight) / 2, null);
				}
			}
		}
		if (bBLTRequest) {
			bBLTRequest = false;
		}
		// nMaxLineLength began at the negative horizontal offset. This turns it into a content
		// width from nX0 including the right margin.
		nMaxLineLength += nRightMU + lastHorizontalScrollBarValue - nX0;
		if (jsbVertical.getValue() != lastVerticalScrollBarValue) {
			jsbVertical.setValue(lastVerticalScrollBarValue);
		}
		// The refresh interval follows the youngest tweet: under 1 min gives 10 s, under 10 min
		// gives 1 min, under 1 h gives 10 min, otherwise 1 h. The one-shot timer is reused: stop,
		// new delay, restart.
		if (bTwitter && nMinAge < 86400) {
			int nWaitTime;
			if (nMinAge < 60) {
				nWaitTime = 1000 * 10;
			} else if (nMinAge < 60 * 10) {
				nWaitTime = 1000 * 60;
			} else if (nMinAge < 60 * 60) {
				nWaitTime = 1000 * 60 * 10;
			} else {
				nWaitTime = 1000 * 60 * 60;
			}
			final Timer t = vRelTimeUpdateTimer;
			if (t != null) {
				t.stop();
				t.setInitialDelay(nWaitTime);
			} else {
				vRelTimeUpdateTimer = new Timer(nWaitTime, new ActionListener() {

					public void actionPerformed(final ActionEvent e) {
						forceRepaint();
					}
				});
				vRelTimeUpdateTimer.setRepeats(false);
			}
			vRelTimeUpdateTimer.start();
		}
		// A changed inline image alters heights, so the content height is recomputed and another
		// paint requested.
		bWaitingRepaint = bInlineImageChanged;
		if (bInlineImageChanged) {
			if (bPopup) {
				imageInserted(-1, true);
			} else {
				checkContentHeight();
				repaintDrawingArea();
			}
		} else {
			bImageChanged = false;
		}
		bRepaintRequestAfterSelResChange = false;
		if (alDrawnRes.size() > 0) {
			final int iSelectedResIndex = this.iSelectedResIndex;
			int nFirstRenderedRes = -1, nLastRenderedRes = -1, nSelResTop = 0, nSelResBottom = 0;
			// Entries are {res, top, bottom}, scanned from last drawn to first. If the selected
			// response is found, it stays selected with its extent.
			for (int i = alDrawnRes.size() - 1; i >= 0; i--) {
				final int[] ii = (int[]) alDrawnRes.get(i);
				nLastRenderedRes = ii[0];
				nSelResTop = ii[1];
				nSelResBottom = ii[2];
				if (nFirstRenderedRes < 0)
					nFirstRenderedRes = nLastRenderedRes;
				if (nLastRenderedRes == iSelectedResIndex) {
					nLastRenderedRes = -1;
					break;
				}
			}
			iSelResTop = nSelResTop;
			iSelResBottom = nSelResBottom;
			// The selection was not drawn, so it moves onto a drawn response. That is the last
			// drawn one if the selected index exceeds that one's index, otherwise the first drawn
			// one.
			if (nLastRenderedRes >= 0) {
				if (nFirstRenderedRes >= 0 && iSelectedResIndex > nFirstRenderedRes) {
					nLastRenderedRes = nFirstRenderedRes;
				}
				this.iSelectedResIndex = nLastRenderedRes;
				if (bShowSelRes) {
					bRepaintRequestAfterSelResChange = true;
					forceRepaint();
				}
			}
		} else {
			iSelectedResIndex = -1;
		}
		return rDrawing;
	}

	/**
	 * Returns true when the anchor keeps its position. Otherwise the scroll value moves by the
	 * difference and false makes draw0 repaint. Both sides are clamped first, so two anchors that
	 * both clamp to 0 count as equal.
	 */
	boolean checkDispPos(final int iRes, int nOffset) {
		if (!bContentHeightCalculated)
			return true;
		boolean ret = false;
		final int iRes1 = vpDispPos.iRes;
		final int nOffset1 = -vpDispPos.iResOffset;
		if (iRes == iRes1 && nOffset == nOffset1) {
			ret = true;
		} else {
			final int nPos1 = calcDispPos(iRes, nOffset);
			final int nPos0 = calcDispPos(iRes1, nOffset1);
			if (ret = nPos1 == nPos0) {
				vpDispPos.setPosition(iRes, -nOffset);
			} else {
				lastVerticalScrollBarValue += nPos0 - nPos1;
			}
		}
		return ret;
	}

	int calcDispPos(final int iRes, final int nOffset) {
		return iRes >= 0 ? checkVSBRange(calcResPos(iRes) + nOffset) : 0;
	}

	/**
	 * Mirrors draw0's stacking. It sums the top margin minus the top bar, the headers, every
	 * counted response before iRes in display order, and the bookmark and new-mark heights when
	 * they precede iRes.
	 */
	int calcResPos(final int iRes) {
		int nY = getTopMargin() - nTopBarHeight;
		final V2CThreadRes vtr = vtrThreadRes;
		final boolean bPopup = this.bPopup;
		final boolean bShowFromNewest = getShowFromNewest();
		final int nDisplayIndex = this.nDisplayIndex;
		final int[] nlDisplayIndex = this.nlDisplayIndex;
		final int[] nlNLines = this.nlNLines;
		final boolean bNG = bShowNGRes;
		nY += nHeaderExHeight + nHeaderHeight;
		for (int i = 0; i < nDisplayIndex; i++) {
			final int iIndex = nlDisplayIndex[i];
			if (bShowFromNewest ? (iIndex <= iRes) : (iIndex >= iRes))
				break;
			final V2CResItem resItem = vtr.getResItem(iIndex);
			if (bNG ? (resItem == null) : (V2CNGWordMatrix.isTransparent(resItem, bPopup))) {
				continue;
			}
			int nLines = nlNLines[bPopup ? i : iIndex];
			nLines = nLines >= 0 ? nLines : -nLines;
			nY += nLines;
		}
		if (nBookMarkHeight > 0 && iBookMark >= 0 && iRes > iBookMark) {
			nY += nBookMarkHeight;
		}
		final int nNewMarkPos = vtrThreadRes.getNewMarkPos();
		if (nNewMarkHeight > 0 && (bShowFromNewest ? (iRes < nNewMarkPos) : (iRes >= nNewMarkPos))) {
			nY += nNewMarkHeight;
		}
		return nY;
	}

	/**
	 * Clamps to [0, maximum - visible]. With maximum 1000 and visible 300, 850 becomes 700.
	 */
	int checkVSBRange(final int nY) {
		if (nY <= 0) {
			return 0;
		}
		final JScrollBar vsb = jsbVertical;
		final int nFullScroll = vsb.getMaximum() - vsb.getVisibleAmount();
		return nY <= nFullScroll ? nY : nFullScroll;
	}

	boolean isNormalMode() {
		return nMode == 0;
	}

	void drawRootBackground(final Graphics2D g, final Rectangle r) {
		final boolean bPopup = this.bPopup;
		final boolean bNormalModeP = bPopup || nMode == 0;
		final V2CThreadStyle resStyle = vThreadStyle;
		final V2CResRect rStyle = resStyle.getRootRect(bPopup);
		// A plain fill is used outside normal mode, or when the style fill draws nothing.
		if (!bNormalModeP || !fillBackground(g, rStyle, r.x, r.width, r.y, r.height, r, false)) {
			g.setColor(bPopup ? getBackground() : V2CThreadStyle.getThreadBackground());
			g.fill(r);
		}
		// Debug frames: blue is the margin box, green the border box, red the padding box.
		if (bShowRectFrame) {
			final int x = r.x - lastHorizontalScrollBarValue, width = r.width;
			final int y = r.y - lastVerticalScrollBarValue, height = nContentHeight;
			if (bDrawMarginFrame) {
				g.setColor(Color.BLUE);
				g.drawRect(x, y, width, height);
			}
			final int lx = x + rStyle.nMarginLeft, lw = width - (rStyle.nMarginLeft + rStyle.nMarginRight);
			final int ly = y + rStyle.nMarginTop, lh = height - (rStyle.nMarginTop + rStyle.nMarginBottom);
			if (bDrawBorderFrame) {
				g.setColor(Color.GREEN);
				g.drawRect(lx, ly, lw, lh);
			}
			if (bDrawPaddingFrame) {
				final int px = lx + rStyle.nPadLeft, pw = lw - (rStyle.nPadLeft + rStyle.nPadRight);
				final int py = ly + rStyle.nPadTop, ph = lh - (rStyle.nPadTop + rStyle.nPadBottom);
				g.setColor(Color.RED);
				g.drawRect(px, py, pw, ph);
			}
		}
		// Background images and borders are drawn only for popups or normal mode.
		if (!bNormalModeP)
			return;
		final int rx = r.x - lastHorizontalScrollBarValue, width = r.width;
		final int rr = rx + width;
		if (!bPopup && bDrawThreadBG && !rStyle.bIgnoreThreadBG) {
			vbisBGImage.drawBackground(g, (V2CThreadPanel) this);
		}
		drawBGImage(g, null, rStyle, rx, rr, width, r.y - lastVerticalScrollBarValue, nContentHeight, r.y, r.height, false);
		final int lx = rx + rStyle.nMarginLeft, lw = width - (rStyle.nMarginLeft + rStyle.nMarginRight);
		final int lr = lx + lw;
		final int ly = rStyle.nMarginTop + r.y - lastVerticalScrollBarValue, lh = nContentHeight - (rStyle.nMarginTop + rStyle.nMarginBottom);
		final int lb = ly + lh;
		drawBorder(g, rStyle, lx, lr, lw, ly, lb, lh);
		drawBDImg(g, rStyle, lx, lr, lw, ly, lb, lh);
		drawBorderImage(g, rStyle, lx, lr, lw, ly, lb, lh, null);
	}

	/**
	 * Two triangles over x 15, 9, 21. The first has its apex at y 3 and its base at y 9; the
	 * second has its apex at y 27 and its base at y 21.
	 */
	private static void fillArrow(final Graphics2D g2) {
		final int[] x = { 7 * 2 + 1, 3 * 3, 7 * 3, };
		final int[] y = { 3 * 1, 3 * 1 + 3 * 2, 3 * 1 + 3 * 2, };
		g2.fillPolygon(x, y, 3);
		y[0] = 9 * 3;
		y[1] = y[2] = y[0] - 3 * 2;
		g2.fillPolygon(x, y, 3);
	}
}
