package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Area;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {
	static BufferedImage	imgFavoritedMark	= null;

	final boolean				bPopup;
	V2CAbstractThreadPanel	vtpThreadParent;

	V2CBackgroundImageSetting	vbisBGImage;
	V2CThreadStyle					vThreadStyle;
	int								lastVerticalScrollBarValue			= 0;
	int								lastHorizontalScrollBarValue			= 0;
	int[][]							nllLayoutInfo							= null;
	int[]								ilBookMarkLayoutInfo					= null;
	int[]								ilNewMarkLayoutInfo					= null;
	int[]								ilPreviewMarkLayoutInfo				= null;
	int[]								ilSeparatorLayoutInfo				= null;
	int[]								ilPreviewLayoutInfo					= null;
	boolean							bAutoScrolling							= false;
	boolean							bSmoothScrolling						= false;
	boolean							bBLTRequest								= false;
	int								nLastDrawX								= 0;
	int								nLastDrawY								= 0;
	int								nTopDrawY								= 0;
	int								nBottomDrawY							= 0;
	int								nBoxRightEdge							= 0;
	boolean							bHasResNote								= false;
	int								nBookMarkHeight;
	int								nNewMarkHeight;
	int								nPreviewMarkHeight;
	private boolean				bInlineImageChanged;

	/**
	 * Built once and shared by all panels. Translating by r centres the star shape in the 16x16
	 * image.
	 */
	private BufferedImage getFavoritedMark() {
		BufferedImage	img = V2CAbstractThreadPanel.imgFavoritedMark;

		if (img != null) {
			return img;
		}

		int	r = 8;

		img = new BufferedImage(r * 2, r * 2, BufferedImage.TYPE_INT_ARGB);

		Graphics2D	g = img.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.translate(r, r);
		g.setColor(new Color(0xFFDD33));
		g.fill(V2CThreadGraph.gpStar);
		g.setStroke(V2CThreadGraph.bsCapStar);
		g.setColor(new Color(0xEEBB22));
		g.draw(V2CThreadGraph.gpStar);
		g.dispose();
		V2CAbstractThreadPanel.imgFavoritedMark = img;
		return img;
	}

	private ImageIcon createASIcon() {
		BufferedImage	img = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D		g = img.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color	c = V2CThreadStyle.getDefaultForeground();
		g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 128));
		g.drawOval(1, 1, 28, 28);
		g.fillOval(12, 12, 6, 6);
		V2CAbstractThreadPanel.fillArrow(g);
		g.dispose();
		return new ImageIcon(img);
	}

	final boolean		bNewThread;
	int					nScale;
	V2CThreadItem		vtiThreadItem;
	int					lineHeight;
	V2CAbstractThreadPanel	vtpParent;

	/*
	 *************************************************************
	 * thumbnail
	 *************************************************************
	 */

	static Image		imgThmbIcon								= null;
	static Image		imgThmbNewIcon							= null;

	/**
	 * Also sets the static thumbnail icon size to 11 the first time either icon is built.
	 */
	Image getThumbnailIcon(boolean newMark) {
		Image	icon = newMark ? V2CAbstractThreadPanel.imgThmbNewIcon : V2CAbstractThreadPanel.imgThmbIcon;

		if (icon == null) {
			int	size = 11;
			
			icon = new BufferedImage(V2CAbstractThreadPanel.nThumbnailIconWidth = size, V2CAbstractThreadPanel.nThumbnailIconHeight = size, BufferedImage.TYPE_INT_ARGB);

			Graphics2D	g = ((BufferedImage) icon).createGraphics();

			g.setColor(V2CThreadStyle.getDefaultColor(newMark ? 11 : 10));
			g.fillPolygon(new int[] { 0, 0, size - 1 }, new int[] { 0, size - 1, 0  }, 3);
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, size - 1, size - 1);
			g.drawLine(0, size - 1, size - 1, 0);
			g.dispose();
			if (newMark) {
				V2CAbstractThreadPanel.imgThmbNewIcon = icon;
			} else {
				V2CAbstractThreadPanel.imgThmbIcon = icon;
			}
		}
		return icon;
	}

	static int										nThumbnailIconWidth					= 0;
	static int										nThumbnailIconHeight					= 0;
 	static final BufferedImage[]	bilThumbnailStatusIcon			= new BufferedImage[4];
	static boolean									bGroupThumbnail						= false;

	static void clearThumbnailStatusIcon() {
		Arrays.fill(bilThumbnailStatusIcon, null);
	}

	/**
	 * Returns null when neither mark applies. The cache is keyed only by the two flags, while the
	 * size depends on bGroupThumbnail, so clearThumbnailStatusIcon must run whenever that flag
	 * changes.
	 */
	static BufferedImage getThumbnailStatusIcon(boolean newMark, boolean bGroup) {
		if (!newMark && !bGroup) {
			return null;
		}

		int					nIndex = newMark ? (bGroup ? 0 : 1) : (bGroup ? 2 : 3);
		BufferedImage	bil = bilThumbnailStatusIcon[nIndex];

		if (bil == null) {
			int	size = V2CAbstractThreadPanel.bGroupThumbnail ? 10 : 12;

			bil = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);

			Graphics2D	g = bil.createGraphics();

			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(V2CThreadStyle.getDefaultColor(11));
			if (newMark) {
				g.fillPolygon(new int[] { 2, 2, size - 1 }, new int[] { 1, size - 1 - 1, size / 2  }, 3);
			}
			if (bGroup) {
				g.drawRect(0, 0, size - 1, size - 1);
			}
			g.dispose();
			bilThumbnailStatusIcon[nIndex] = bil;
		}
		return bil;
	}
	
	void doBLTOperation(Graphics2D g) {
		Rectangle	r = getDrawingRect();
		// A failed copy drops the request and widens the draw range to the whole rectangle. The
		// last scroll positions are stored either way, so the next delta is measured from what was
		// really drawn.
		boolean		bLastBLTRequest = bBLTRequest;
		boolean		bBLTDone = bLastBLTRequest ? doBLTOperation(g, r) : false;

		if (bLastBLTRequest && !bBLTDone) {
			bBLTRequest = false;
		}

		if (!bLastBLTRequest || !bBLTDone) {
			V2CAbstractThreadPanel.this.nTopDrawY = r.y;
			V2CAbstractThreadPanel.this.nBottomDrawY = r.y + r.height;
		}
		nLastDrawX = lastHorizontalScrollBarValue;
		nLastDrawY = lastVerticalScrollBarValue;
	}

	/**
	 * Scrolls by copying pixels already on screen, then clips to the newly exposed strip so only
	 * that strip is repainted. Returns false whenever a copy would be wrong: with scaling, auto or
	 * smooth scrolling, a background image, fixed elements, or a horizontal move, the old pixels
	 * do not simply shift. The delta must also leave at least three lines to reuse. Example: h=600
	 * and lineHeight=20 allow deltas from -540 to 540, except 0.
	 */
	private boolean doBLTOperation(Graphics2D g, Rectangle r) {
		if (nScale != 0) {
			return false;
		}

		int		dy = lastVerticalScrollBarValue - nLastDrawY;
		int		h = r.height;

		if (!bAutoScrolling
			&& !bSmoothScrolling
			&& (vbisBGImage == null || !vbisBGImage.isImageSet())
			&& !vThreadStyle.fixedElementExists()
			&& nLastDrawX == lastHorizontalScrollBarValue
			&& dy != 0
			&& dy >= -h + lineHeight * 3	// delta_y が小さい時は、Render したほうが早い.要調整
			&& dy <= h - lineHeight * 3
		) {
			int	x = r.x;
			int	y = r.y;
			int	y2 = y + h;
			int	w = r.width;
	
			// After negation, positive dy means the view moved up. Example: dy=40 copies the top
			// 560 rows down by 40, then redraws rows y to y+40. Negative dy copies upward and
			// redraws the bottom strip.
			dy = -dy;
			if (dy > 0) {
				g.copyArea(x, y, w, h - dy, 0, dy);
				g.setClip(x, y, w, dy);
				nTopDrawY = y;
				nBottomDrawY = y + dy;
			} else {
				g.copyArea(x, y - dy, w, h + dy, 0, dy);
				g.setClip(x, y2 + dy, w, -dy);
				nTopDrawY = y2 + dy;
				nBottomDrawY = y2;
			}
			return true;
		} else {
			return false;
		}
	}

	boolean shouldDrawTitle() {
		return bNewThread || (bPopup && vtpThreadParent != vtpParent);
	}

	private void drawResSeparator(Graphics2D g, int rs, int re, int vy) {
		g.setColor(V2CThreadStyle.getDefaultForeground());
		g.drawLine(rs, vy, re, vy);
	}

	/**
	 * Always advances by the mark height, but paints only when the mark overlaps the current draw
	 * range.
	 */
	private int drawBookMark(Graphics2D g, int vy, Rectangle r) {
		if (vy + nBookMarkHeight >= nTopDrawY && vy < nBottomDrawY) {
			V2CResStyle	vStyle = vThreadStyle.getBookMarkStyle();
	
			/*
			 * for ascent
			 */
			vStyle.calcAscent();
			drawResRect(g, vStyle, vy, r, ilBookMarkLayoutInfo);
			return vy + nBookMarkHeight;
		} else {
			return vy + nBookMarkHeight;
		}
	}

	private int drawNewMark(Graphics2D g, int vy, Rectangle r) {
		if (vy + nNewMarkHeight >= nTopDrawY && vy < nBottomDrawY) {
			// nYNewMark is -1 whenever the new mark lies outside the draw range.
			nYNewMark = vy;
			V2CResStyle	vStyle = vThreadStyle.getNewMarkStyle();
	
			/*
			 * for ascent
			 */
			vStyle.calcAscent();
			drawResRect(g, vStyle, vy, r, ilNewMarkLayoutInfo);
			return vy + nNewMarkHeight;
		} else {
			nYNewMark = -1;
			return vy + nNewMarkHeight;
		}
	}

	int				nYNewMark;

	/**
	 * With newest-first order the preview post comes before its mark, otherwise after it. The
	 * preview is stored at index nRes of nllLayoutInfo, which must therefore hold nRes+1 entries.
	 * nPreviewMarkHeight is measured from the drawn mark.
	 */
	private int drawWritePreview(Graphics2D g, int vy, Rectangle r) {
		if (vy >= nBottomDrawY) {
			return vy;
		}
		
		if (getShowFromNewest()) {
			int	nRes = vtiThreadItem.getNRes();
			V2CResItem	ri = getResItemForWritePreview(nRes);

			if (ri == null) {
				System.out.println("ri==null");
				return vy;
			}
			nllLayoutInfo[nRes] = ilPreviewLayoutInfo;
			vy = drawRes(g, nRes, ri, vy, r, true);
			if (vy >= nBottomDrawY) {
				return vy;
			}

			V2CResStyle	vStyle2 = vThreadStyle.getPreviewMarkStyle();

			/*
			 * for ascent
			 */
			vStyle2.calcAscent();
			{
				int	vy2 = vy;

				vy =  drawResRect(g, vStyle2, vy, r, ilPreviewMarkLayoutInfo);
				nPreviewMarkHeight = vy - vy2;
			}
		} else {
			V2CResStyle	vStyle = vThreadStyle.getPreviewMarkStyle();

			/*
			 * for ascent
			 */
			vStyle.calcAscent();
			{
				int	vy2 = vy;

				vy = drawResRect(g, vStyle, vy, r, ilPreviewMarkLayoutInfo);
				nPreviewMarkHeight = vy - vy2;
			}
			if (vy >= nBottomDrawY) {
				return vy;
			}
			{
				int	nRes = vtiThreadItem.getNRes();
				V2CResItem	ri = getResItemForWritePreview(nRes);

				if (ri == null) {
					System.out.println("ri==null");
					return vy;
				} else if (ilPreviewLayoutInfo != null) {
					nllLayoutInfo[nRes] = ilPreviewLayoutInfo;
					return drawRes(g, nRes, ri, vy, r, true);
				} else {
					bInlineImageChanged = true;
				}
			}
		}
		return vy;
	}

	private int drawSeparator(Graphics2D g, int vy, Rectangle r) {
		V2CResStyle	vStyle = vThreadStyle.getSeparatorStyle();

		/*
		 * for ascent
		 */
		vStyle.calcAscent();
		return drawResRect(g, vStyle, vy, r, ilSeparatorLayoutInfo);
	}

	private int drawResRect(Graphics2D g, V2CResStyle vStyle, int vy, Rectangle r, int[] ilLayoutInfo) {
		if (vStyle == null || ilLayoutInfo == null) {
			return vy;
		}

		int[]			ilWidthInfo = getRectWidths(vStyle, r.width);
		V2CResRect	rr = vStyle.getRoot();

		// With zero or unknown effective width, the box is laid out once with auto margins set to
		// 0 to measure its right edge. That width is written back into ilWidthInfo so later calls
		// reuse it.
		if (rr.isAutoMargin()) {
			int	nEffectiveWidth = ilWidthInfo[vStyle.getAutoMarginIndex()];

			if (nEffectiveWidth <= 0) {
				if (rr.bMarginLeftAuto) {
					rr.nMarginLeft = 0;
				}
				if (rr.bMarginRightAuto) {
					rr.nMarginRight = 0;
				}
				nBoxRightEdge = 0;
				calcRectSize(g, -1, null, vStyle.getRoot(), vy, r.x, r.width, ilWidthInfo, ilLayoutInfo, false, false);
				vStyle.calcMinHeightFill(ilLayoutInfo);
				nEffectiveWidth = rr.isWidthLimited() ? r.x + ilWidthInfo[0] : nBoxRightEdge;
				ilWidthInfo[vStyle.getAutoMarginIndex()] = nEffectiveWidth;
			}
			int	margin = (r.x + r.width) - nEffectiveWidth;

			// When both margins are auto, the box is centred and the odd pixel goes right.
			// Example: margin 7 gives left 3, right 4. A negative margin never shrinks the box;
			// the auto margins just become 0.
			if (margin > 0) {
				if (rr.bMarginLeftAuto) {
					if (rr.bMarginRightAuto) {
						rr.nMarginLeft = margin / 2;
						rr.nMarginRight = margin - rr.nMarginLeft;
					} else {
						rr.nMarginLeft = margin;
					}
				} else {
					rr.nMarginRight = margin;
				}
			} else {
				if (rr.bMarginLeftAuto) {
					rr.nMarginLeft = 0;
				}
				if (rr.bMarginRightAuto) {
					rr.nMarginRight = 0;
				}
			}
		}
		// Cleared per box so note state does not carry over from the previous box.
		bHasResNote = false;
		return drawResRect(g, -1, null, rr, vy, r, ilWidthInfo, ilLayoutInfo, false);
	}

	static boolean	bDrawBoxShadow;

	void drawBoxShadow(Graphics2D g, V2CResRect rr, int vy, Rectangle r, int h) {
		if (!V2CAbstractThreadPanel.bDrawBoxShadow) {
			return;
		}

		V2CSSBoxShadow	ssBoxShadow = rr.ssBoxShadow;

		if (ssBoxShadow == null ) {
			return;
		}

		int			hoffset = ssBoxShadow.getHOffset();
		int			voffset = ssBoxShadow.getVOffset();
		int			blur_radius = Math.max(ssBoxShadow.getRadius(), 0);
		// A positive value shrinks the shadow rectangle on every side; a negative value (spread
		// larger than inset) grows it.
		int			inset = ssBoxShadow.getInset() - ssBoxShadow.getSpread();
		int			x = r.x + rr.nMarginLeft - V2CAbstractThreadPanel.this.lastHorizontalScrollBarValue;
		int			xx = x + inset;
		int			w = Math.max(r.width - rr.nMarginLeft - rr.nMarginRight, 0);
		int			ww = Math.max(w - inset * 2, 0);
		int			y = vy + rr.nMarginTop;
		int			yy = y + inset;
		int			h2 = Math.max(h - rr.nMarginTop - rr.nMarginBottom, 0);
		int			hh = Math.max(h2 - inset * 2, 0);
		int[]		nlBorderRadius = rr.nlBorderRadius;
		int			border_radius = nlBorderRadius != null ? nlBorderRadius[0] : 0;

		// Rounded shadows are used only when the first two corner radii match. The radius is
		// doubled because the arc arguments are diameters.
		if (border_radius > 0 && border_radius != nlBorderRadius[1]) {
			border_radius = 0;
		}
		border_radius <<= 1;


		/*
		 * box shadow は bg color (alpha=255)の下にも描かれる。
		 */
		Color			bgColor = rr.getBGColor();
		// Only an opaque background hides the shadow under the box. Otherwise the box interior is
		// cut from the clip so the shadow does not show through, and the clip is restored
		// afterwards.
		boolean		bDraw = bgColor == null || bgColor.getAlpha() < 0xFF;
		Shape			clip = null;

		if (bDraw) {
			clip = g.getClip();
			Area	area = new Area(clip == null ? r : clip);
			RectangularShape	rect;

			if (border_radius > 0) {
				rect = new RoundRectangle2D.Float(x, y, w, h2, border_radius, border_radius);
			} else {
				rect = new Rectangle(x, y, w, h2);
			}
			area.subtract(new Area(rect));
			g.setClip(area);
		}
		if (blur_radius <= 0) {
			if (ww > 0 && hh > 0) {
				g.setColor(ssBoxShadow.sscColor.getColor());
				if (border_radius > 0) {
					g.fillRoundRect(xx + hoffset, yy + voffset, ww, hh, border_radius, border_radius);
				} else {
					g.fillRect(xx + hoffset, yy + voffset, ww, hh);
				}
			}
		} else {
			drawBorderImage(g, rr, xx + hoffset, xx + ww + hoffset, ww, yy + voffset, yy + hh + voffset, hh, ssBoxShadow);
		}
		if (bDraw) {
			g.setClip(clip);
		}
	}

	private void drawImageInRectangle(Graphics2D g, Image img, int x1, int x2, int y1, int y2, int cx1, int cx2, int cy1, int cy2) {
		drawImageInRectangle(g, img, 0, 0, x1, x2, y1, y2, cx1, cx2, cy1, cy2);
	}

	/**
	 * Crops, never scales. Each edge moved inward to the clip box moves the source edge by the
	 * same amount. Example: x1=10, x2=50, cx1=20 draws destination 20..50 from source 10..40, each
	 * offset by sx1.
	 */
	private void drawImageInRectangle(Graphics2D g, Image img, int sx1, int sy1, int x1, int x2, int y1, int y2, int cx1, int cx2, int cy1, int cy2) {
		if (x1 < cx1 || x2 > cx2 || y1 < cy1 || y2 > cy2) {
			int	w = x2 - x1;
			int	h = y2 - y1;
			int	dx1 = cx1 - x1;
			int	dx2 = x2 - cx2;
			int	dy1 = cy1 - y1;
			int	dy2 = y2 - cy2;
	
			g.drawImage(img,
				dx1 > 0 ? cx1 : x1, dy1 > 0 ? cy1 : y1, dx2 > 0 ? cx2 : x2, dy2 > 0 ? cy2 : y2, 
				(dx1 > 0 ? dx1 : 0) + sx1, (dy1 > 0 ? dy1 : 0) + sy1, (dx2 > 0 ? w - dx2 : w) + sx1, (dy2 > 0 ? h - dy2 : h) + sy1, null
			);
		} else {
			g.drawImage(img, x1, y1, x2, y2, sx1, sy1, x2 - x1 + sx1, y2 - y1 + sy1, null);
		}
	}

	/**
	 * arcWidth is the radius of the top corners and arcHeight the radius of the bottom corners,
	 * not width and height. Only the arcs are antialiased; the hint is restored in finally. The
	 * middle band spans height minus both radii, e.g. height 20 with 4 and 6 gives 10.
	 */
	private void fillRoundRect(Graphics2D g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		int	arc_width = 2 * arcWidth;
		int	arc_height = 2 * arcHeight;
		Object			av = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		try {
			int	os = V2CApp.isMacintosh() && V2CApp.getOSXVersion() < 5 ? 1 : 0;

			if (arcWidth > 0) {
				g.fillArc(x, y, arc_width, arc_width, -180, -90);
				g.fillArc(x + width - arc_width - os, y, arc_width, arc_width, 0, 90);
			}
			if (arcHeight > 0) {
				g.fillArc(x, y + height - arc_height - os, arc_height, arc_height, 180, 90);
				g.fillArc(x + width - arc_height - os, y + height - arc_height - os, arc_height, arc_height, 0, -90);
			}
		} finally {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, av);
		}
		if (arcWidth > 0 && width > arc_width) {
			g.fillRect(x + arcWidth, y, width - arc_width, arcWidth);
		}
		if (height > arcWidth + arcHeight) {
			g.fillRect(x, y + arcWidth, width, height - arcWidth - arcHeight);
		}
		if (arcHeight > 0 && width > arc_height) {
			g.fillRect(x + arcHeight, y + height - arcHeight, width - arc_height, arcHeight);
		}
	}

	/**
	 * Same corner rule as fillRoundRect. The -1 keeps right and bottom strokes inside width by
	 * height.
	 */
	private void drawRoundRect(Graphics2D g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		int	arc_width = 2 * arcWidth;
		int	arc_height = 2 * arcHeight;
		Object			av = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		try {
			if (arcWidth > 0) {
				g.drawArc(x, y, arc_width, arc_width, -180, -90);
				g.drawArc(x + width - arc_width - 1, y, arc_width, arc_width, 0, 90);
			}
			if (arcHeight > 0) {
				g.drawArc(x, y + height - arc_height - 1, arc_height, arc_height, 180, 90);
				g.drawArc(x + width - arc_height - 1, y + height - arc_height - 1, arc_height, arc_height, 0, -90);
			}
		} finally {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, av);
		}
		if (width > arc_width) {
			g.drawLine(x + arcWidth, y, x + width - arcWidth - 1, y);
		}
		if (arcHeight > 0 && width > arc_height) {
			g.drawLine(x + arcHeight, y + height - 1, x + width - arcHeight - 1, y + height - 1);
		}
		if (height > arcWidth + arcHeight) {
			g.drawLine(x, y + arcWidth, x, y + height - arcHeight - 1);
			g.drawLine(x + width - 1, y + arcWidth, x + width - 1, y + height - arcHeight - 1);
		}
	}
}
