package org.welrazo.v2c;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Area;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

	static boolean bDrawBGColor;
	static boolean bDrawBGImage;
	static boolean bDrawBorder;

	int nScale;
	Rectangle rDrawingRect;
	
	/**
	 * A shared scratch rectangle that each call overwrites with the clip or the given bounds. No
	 * value is kept between calls.
	 */
	static final Rectangle rClipBounds;
	
	////////////////
	// background //
	////////////////

	/**
	 * Fills the background colour of a rectangle.
	 * @param g a Graphics2D object in which to draw
	 * @param rect the rectangle to fill the background in
	 * @param x the X coordinate of the rectangle
	 * @param width the width of the rectangle
	 * @param y the Y coordinate of the rectangle
	 * @param height the height of the rectangle
	 * @param bounds the bounds used in place of the clip bounds when no clip is set
	 * @param isNew true if drawing a newly displayed content; false otherwise
	 * @return false if drawing is disabled or there is no background colour to draw; true otherwise
	 */
	boolean fillBackground(Graphics2D g, V2CResRect rect, int x, int width, int y, int height, Rectangle bounds, boolean isNew) {
		if (!bDrawBGColor) return false;
		int[] nlBorderRadius = rect.nlBorderRadius;
		// At the default scale the own round-rectangle routines are used.
		boolean bFixDrawRoundRect = nScale == 0;
		final boolean bRadius;
		final int nTLBRadius, nBRBRadius;
		if (nlBorderRadius == null) {
			bRadius = false;
			nTLBRadius = nBRBRadius = 0;
		} else {
			// Equal radii are capped at half the width, e.g. width 30 with radius 20 gives 15.
			// When they differ, a positive top radius wins: it is capped at the width and the
			// bottom radius is dropped. So at most one radius is positive and only one end gets
			// rounded. A zero or negative radius means no rounding.
			int nTLB = nlBorderRadius[0];
			int nBRB = nlBorderRadius[1];
			if (nTLB == nBRB) {
				if (nTLB > width/2) {
					nTLB = width/2;
					nBRB = nTLB;
				}
			} else if (nTLB > 0) {
				if (nTLB > width) nTLB = width;
				if (nBRB > 0) nBRB = 0;
			} else if ((nBRB > 0) && (nBRB > width)) {
				nBRB = width;
			}
			nTLBRadius = nTLB;
			nBRBRadius = nBRB;
			bRadius = (nTLB > 0) || (nBRB > 0);
		}
		if (bRadius) {
			// Equal radii round all corners; otherwise only the top or only the bottom corners are rounded.
			final int nTLBDiameter = nTLBRadius*2;
			final int nBRBDiameter = nBRBRadius*2;
			if (nTLBRadius == nBRBRadius) {
				Color cBG = rect.getBGColor();
				final boolean bBasicMessageBG = (cBG == null);
				// Without its own colour the rectangle falls back to the header background and
				// frame. It returns false only if that header colour is null too.
				if (bBasicMessageBG) {
					cBG = isNew ? V2CRectBG.cHeaderBGNew : V2CRectBG.cHeaderBG;
					if (cBG == null) return false;
				}
				g.setColor(cBG);
				if (bFixDrawRoundRect) {
					fillRoundRect(g, x, y, width, height, nTLBRadius, nTLBRadius);
				} else {
					g.fillRoundRect(x, y, width, height, nTLBDiameter, nTLBDiameter);
				}
				if (bBasicMessageBG) {
					Color cBorder = isNew ? V2CRectBG.cFrameNew : V2CRectBG.cFrame;
					if (cBorder.getAlpha() > 0) {
						g.setColor(cBorder);
						if (bFixDrawRoundRect) {
							drawRoundRect(g, x, y, width, height, nTLBRadius, nTLBRadius);
						} else {
							g.drawRoundRect(x, y, width, height, nTLBDiameter, nTLBDiameter);
						}
					}
				}
			} else if (bFixDrawRoundRect) {
				Color cBorder = isNew ? V2CRectBG.cFrameNew : V2CRectBG.cFrame;
				if (nTLBRadius > 0) {
					Color cTLBBG = isNew ? V2CRectBG.cHeaderBGNew : V2CRectBG.cHeaderBG;
					if (cTLBBG.getAlpha() > 0) {
						g.setColor(cTLBBG);
						fillRoundRect(g, x, y, width, height, nTLBRadius, 0);
					}
					if (cBorder.getAlpha() > 0) {
						g.setColor(cBorder);
						drawRoundRect(g, x, y, width, height, nTLBRadius, 0);
					}
				}
				if (nBRBRadius > 0) {
					Color cBRBBG = isNew ? V2CRectBG.cMessageBGNew : V2CRectBG.cMessageBG;
					if (cBRBBG.getAlpha() > 0) {
						g.setColor(cBRBBG);
						fillRoundRect(g, x, y, width, height, 0, nBRBRadius);
					}
					if (cBorder.getAlpha() > 0) {
						g.setColor(cBorder);
						drawRoundRect(g, x, y, width, height, 0, nBRBRadius);
					}
				}
			} else { // (!bFixDrawRoundRect)
				Shape savedClip = g.getClip();
				final boolean bCliped = (savedClip != null);
				Rectangle cr = rClipBounds;
				if (bCliped) g.getClipBounds(cr); else cr.setBounds(bounds);
				try {
					if (nTLBRadius > 0) {
						Color cTLBBG = isNew ? V2CRectBG.cHeaderBGNew : V2CRectBG.cHeaderBG;
						// Skips the layer when the clip does not overlap the rectangle vertically.
						if (cTLBBG.getAlpha() > 0 && (cr.y < y + height && cr.y + cr.height > y)) {
							// Clip to the rectangle so that only its rounded top part is drawn.
							SwingUtilities.computeIntersection(x, y, width+1, height, cr);
							if (cr.width > 0 && cr.height > 0) {
								g.setClip(cr);
								g.setColor(cTLBBG);
								// The shape reaches nTLBRadius below the rectangle, so its lower
								// corners fall outside the clip and only the top corners show as
								// rounded.
								g.fillRoundRect(x, y, width, height + nTLBRadius, nTLBDiameter, nTLBDiameter);
							}
							Color cBorder = isNew ? V2CRectBG.cFrameNew : V2CRectBG.cFrame;
							if (cBorder.getAlpha() > 0) {
								g.setColor(cBorder);
								g.drawRoundRect(x, y, width, height + nTLBRadius, nTLBDiameter, nTLBDiameter);
							}
						}
					} else if (nBRBRadius > 0) {
						Color cBRBBG = isNew ? V2CRectBG.cMessageBGNew : V2CRectBG.cMessageBG;
						if (cBRBBG.getAlpha() > 0 && (cr.y < y + height && cr.y + cr.height > y)) {
							// Clip to the rectangle so that only its rounded bottom part is drawn.
							SwingUtilities.computeIntersection(x, y, width+1, height+1, cr);
							if (cr.width > 0 && cr.height > 0) {
								g.setClip(cr);
								g.setColor(cBRBBG);
								g.fillRoundRect(x, y - nBRBRadius, width, height + nBRBRadius, nBRBDiameter, nBRBDiameter);
							}
							Color cBorder = isNew ? V2CRectBG.cFrameNew : V2CRectBG.cFrame;
							if (cBorder.getAlpha() > 0) {
								g.setColor(cBorder);
								g.drawRoundRect(x, y - nBRBRadius, width, height + nBRBRadius, nBRBDiameter, nBRBDiameter);
								// top edge of the rectangle
								if (y >= cr.y && y <= cr.y + cr.height) g.drawLine(x, y, x + width, y);
							}
							
						}
					}
				} finally {
					// Restores the caller's clip even when drawing throws. If no clip was set,
					// null removes the clip again.
					g.setClip(savedClip);
				}
			}
		} else { // (!bRadius)
			Color cBG = rect.getBGColor();
			if (cBG == null) return false;
			g.setColor(cBG);
			g.fillRect(x, y, width, height);
		}
		return true;
	}
	
	void fillBGGradation(Graphics2D g, V2CResRect rect, int x, int w, int y, int h) {
		if (!bDrawBGColor) return;
		V2CSSColorGradation cgGradation = rect.cgBGGradation;
		if (cgGradation == null) return;
		
		boolean bLeft = cgGradation.isLeft();
		GradientPaint[] cgPaints = cgGradation.getPaints(bLeft ? x : y, bLeft ? w : h);
		if (cgPaints == null) return;
		
		int nEnd = bLeft ? (x + w) : (y + h);
		for (int i = 0; i < cgPaints.length; ++i) {
			GradientPaint cgPaint = cgPaints[i];
			if (cgPaint == null) continue;
			g.setPaint(cgPaint);
			int nOrigin, nCornerX;
			if (bLeft) {
				nOrigin = (int)cgPaint.getPoint1().getX();
				nCornerX = (int)cgPaint.getPoint2().getX();
			} else {
				nOrigin = (int)cgPaint.getPoint1().getY();
				nCornerX = (int)cgPaint.getPoint2().getY();
			}
			// Paints are taken to be ordered along the axis. Each one fills from point1 to point2,
			// clipped to the area's end.
			if (nOrigin >= nEnd) break;
			if (nCornerX > nEnd) nCornerX = nEnd;
			if (bLeft) g.fillRect(nOrigin, y, nCornerX - nOrigin, h);
			else g.fillRect(x, nOrigin, w, nCornerX - nOrigin);
		}
		g.setPaint(null);
	}
	
	boolean drawBGImage(final Graphics2D g, final V2CResItem item, final V2CResRect rect, final int x, final int xe, final int w, final int y, final int h, final int tLayoutY, final int tLayoutH, final boolean bNew) {
		V2CVariableImage[] vilBGImage = rect.vilBGImage;
		if (vilBGImage == null) return false;
		// Returns true when images exist even though drawing is off, and false only when there are
		// none.
		if (!bDrawBGImage) return true;
		int n = vilBGImage.length;
		int[] ilBGAttachment = rect.ilBGAttachment;
		boolean[] blBGOverflow = rect.blBGOverflow;
		int[] ilBGRepeat = rect.ilBGRepeat;
		// the last layer is drawn first
		for (int i = n - 1; i >= 0; --i) {
			V2CVariableImage vi = vilBGImage[i];
			if (vi == null) continue;
			BufferedImage imgBG = vi.getImage(item, bNew);
			if (imgBG == null) continue;
			boolean bFixedX, bFixedY;
			if (ilBGAttachment != null) {
				// Bit 1 fixes the layer horizontally and bit 2 vertically. A fixed axis is
				// positioned within rDrawingRect, and a fixed y also takes the layout span as the
				// area.
				final int nFlags = ilBGAttachment[i];
				bFixedX = ((nFlags & 1) != 0);
				bFixedY = ((nFlags & 2) != 0);
			} else {
				bFixedX = bFixedY = false;
			}
			final boolean bOverflow = (blBGOverflow != null && blBGOverflow[i]);
			final int acy, ach; // area corner y, area corner height
			if (bFixedY) {
				acy = tLayoutY;
				ach = tLayoutH;
			} else {
				acy = y;
				ach = h;
			}
			final int acxe = acy + ach;
			final int iw = imgBG.getWidth();
			final int ih = imgBG.getHeight();
			final int ipx;
			if (bFixedX) { // positioned relative to the drawing rectangle
				final Rectangle rDrawingRect = this.rDrawingRect;
				ipx = rDrawingRect.x + rect.getBGPosition(i, iw, rDrawingRect.width, false);
			} else {
				ipx = x + rect.getBGPosition(i, iw, w, false);
			}
			final int ipy;
			if (bFixedY) {
				final Rectangle rDrawingRect = this.rDrawingRect;
				ipy = rDrawingRect.y + rect.getBGPosition(i, ih, rDrawingRect.height, true);
			} else {
				ipy = acy + rect.getBGPosition(i, ih, ach, true);
			}
			final boolean bRepeatX, bRepeatY;
			if (ilBGRepeat != null) {
				final int nFlags = ilBGRepeat[i];
				bRepeatX = ((nFlags & 1) != 0);
				bRepeatY = ((nFlags & 2) != 0);
			} else {
				// Without repeat flags every layer tiles in both directions.
				bRepeatX = bRepeatY = true;
			}
			if (bRepeatX) {
				if (bRepeatY) { // repeat in both directions over the whole area
					Rectangle acr = new Rectangle(ipx, ipy, iw, ih);
					// Anchoring the texture at the image position makes the tiles line up with the
					// positioned image.
					g.setPaint(new TexturePaint(imgBG, acr));
					g.fill(new Rectangle(x, acy, w, ach));
					g.setPaint(null);
					
				} else { // repeat horizontally in a band of the image height
					Rectangle acr = new Rectangle(ipx, ipy, iw, ih);
					g.setPaint(new TexturePaint(imgBG, acr));
					int acry = ipy; // area corner rectangle y
					int acrh = ih; // area corner rectangle height
					// The band is cut to the area's top, e.g. ipy 5, acy 10 and ih 20 give y 10
					// and height 15.
					if (acry < acy) {
						acrh -= (acy - acry);
						acry = acy;
					}
					if (acrh > ach) acrh = ach;
					g.fill(new Rectangle(x, acry, w, acrh));
					g.setPaint(null);
					
				}
			} else if (bRepeatY) { // repeat vertically in a band of the image width
				Rectangle acr = new Rectangle(ipx, ipy, iw, ih);
				g.setPaint(new TexturePaint(imgBG, acr));
				int acrx = ipx; // area corner rectangle x
				int acrw = iw; // area corner rectangle width
				if (acrx < x) {
					acrw -= (x - acrx);
					acrx = x;
				}
				if (acrw > w) acrw = w;
				g.fill(new Rectangle(acrx, acy, acrw, ach));
				g.setPaint(null);
			} else { // no repeat
				if (bOverflow) {
					
					g.drawImage(imgBG, ipx, ipy, null);
					
				} else {
					
					// Without overflow the image is limited to x..xe and acy..acxe, the area's
					// bottom edge.
					drawImageInRectangle(g, imgBG, ipx, ipx + iw, ipy, ipy + ih, x, xe, acy, acxe);
					
				}
			}
		}
		return true;
	}
	

	////////////
	// border //
	////////////
	
	/**
	 * Takes the round radius from a rectangle, or returns 0 if no value is taken. The returned value is used by {@link #drawBorder(Graphics2D, V2CResRect, int, int, int, int, int, int)} to decide whether to draw a round rectangle or not.
	 * @param rect the rectangle to get the round radius from
	 * @param width the width of the rectangle
	 * @param height the height of the rectangle
	 * @return the round radius for drawing a round rectangle instead; 0 if the rectangle has no background colour or no single positive round radius
	 */
	private int getBorderRadiusForBorder(V2CResRect rect, int width, int height) {
		if (rect.getBGColor() == null) return 0;
		int[] nlBorderRadius = rect.nlBorderRadius;
		if (nlBorderRadius == null) return 0;
		int r = nlBorderRadius[0];
		if (r <= 0 || r != nlBorderRadius[1]) return 0;
		// Capped at half the smaller side, e.g. w 40, h 20 and r 15 give 10.
		if (r > width/2) r = width/2;
		if (r > height/2) r = height/2;
		return r;
	}

	void drawBorder(Graphics2D g, V2CResRect rect, int x, int xe, int w, int y, int ye, int h) {
		if (!bDrawBorder) return;
		int[] nlBorderWidth = rect.nlBorderWidth;
		int[] nlBorderStyle = rect.nlBorderStyle;
		if (nlBorderStyle == null) return;
		Color[] clBorderColor = rect.clBorderColor;
		if (clBorderColor == null) return;
		int nTBW, nLBW, nBBW, nRBW; // top/left/bottom/right border width
		// The arrays are indexed top, left, bottom, right. Left and right widths count only for
		// style 4 because they inset the top and bottom edges. Without widths, each style 4 side
		// is 1 pixel.
		if (nlBorderWidth != null) {
			nTBW = nlBorderWidth[0];
			nLBW = (nlBorderStyle[1] == 4) ? nlBorderWidth[1] : 0;
			nBBW = nlBorderWidth[2];
			nRBW = (nlBorderStyle[3] == 4) ? nlBorderWidth[3] : 0;
		} else {
			nTBW = ((nlBorderStyle[0] == 4) ? 1 : 0);
			nLBW = ((nlBorderStyle[1] == 4) ? 1 : 0);
			nBBW = ((nlBorderStyle[2] == 4) ? 1 : 0);
			nRBW = ((nlBorderStyle[3] == 4) ? 1 : 0);
		}
		final int nRR;
		if ((nRR = getBorderRadiusForBorder(rect, w, h)) > 0) {
			// A round border is drawn with the top border colour and width only.
			g.setColor(clBorderColor[0]);
			// The hint is restored in finally so later drawing keeps the caller's setting.
			Object oSavedAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			try {
				if (nTBW > 1) {
					int nBWx2 = (nTBW*2);
					int nHalfBW = nTBW/2;
					boolean bHole = (w > nBWx2 && h > nBWx2);
					final Shape oriClip;
					// Filling the round rectangle with the inner area cut out of the clip leaves a
					// ring nTBW wide. Without a hole the shape is filled solid.
					if (bHole) {
						// clip out the inner area so that only the border ring is filled
						oriClip = g.getClip();
						// With no clip set, the clip area starts from the border box itself.
						Area ma = new Area((oriClip != null) ? oriClip : new Rectangle(x, y, w, h));
						// The inner arc shrinks by the border width on each side, e.g. nRR 10 and
						// nTBW 3 give 14. At zero or below, the inner edge is square.
						int di = nRR*2 - nBWx2;
						final RectangularShape ia;
						if (di > 0) ia = new RoundRectangle2D.Float(
							x + nTBW,
							y + nTBW,
							w - nBWx2,
							h - nBWx2,
							di,
							di);
						else ia = new Rectangle(x + nTBW, y + nTBW, w - nBWx2, h - nBWx2);
						Area sm = new Area(ia);
						ma.subtract(sm);
						g.setClip(ma);
					} else { // either w <= nBWx2, or h <= nBWx2
						oriClip = null;
					}
					
					g.fillRoundRect(x, y, w, h, nRR*2, nRR*2);
					if (bHole) g.setClip(oriClip);
				} else {
					// drawRoundRect covers width + 1 pixels, so w - 1 keeps the 1-pixel outline
					// inside w.
					g.drawRoundRect(x, y, w - 1, h - 1, nRR*2, nRR*2);
				}
			} finally {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oSavedAA);
			}
		} else {
			// Only borders of style 4 are drawn, each side on its own.
			int nTSS = nlBorderStyle[0];
			Color cTSC = clBorderColor[0];
			if (w > 0 && nTSS == 4 && nTBW > 0 && cTSC != null && cTSC.getAlpha() > 0) {
				// Top and bottom edges run between the side borders, while the sides take the full
				// height and so own the corners.
				int sw = w - nLBW - nRBW;
				if (sw > 0) {
					g.setColor(cTSC);
					if (nTBW == 1) g.drawLine(x + nLBW, y, xe - nRBW - 1, y);
					else g.fillRect(x + nLBW, y, sw, nTBW);
				}
			}
			int nLSS = nlBorderStyle[1];
			Color cLSC = clBorderColor[1];
			if (h > 0 && nLSS == 4 && nLBW > 0 && cLSC != null && cLSC.getAlpha() > 0) {
				g.setColor(cLSC);
				if (nLBW == 1) g.drawLine(x, y, x, ye - 1);
				else g.fillRect(x, y, nLBW, h);
			}
			int nBSS = nlBorderStyle[2];
			Color cBSC = clBorderColor[2];
			if (w > 0 && nBSS == 4 && nBBW > 0 && cBSC != null && cBSC.getAlpha() > 0) {
				int sw = w - nLBW - nRBW;
				if (sw > 0) {
					g.setColor(cBSC);
					if (nBBW == 1) g.drawLine(x + nLBW, ye - 1, xe - nRBW - 1, ye - 1);
					else g.fillRect(x + nLBW, ye - nBBW, sw, nBBW);
				}
			}
			int nRSS = nlBorderStyle[3];
			Color cRSC = clBorderColor[3];
			if (h > 0 && nRSS == 4 && nRBW > 0 && cRSC != null && cRSC.getAlpha() > 0) {
				g.setColor(cRSC);
				if (nRBW == 1) g.drawLine(xe - 1, y, xe - 1, ye - 1);
				else g.fillRect(xe - nRBW, y, nRBW, h);
			}
		}
	}


}
