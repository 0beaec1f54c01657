/*
 * Draws small monochrome toolbar icons with Java2D and caches the toolbar-sized versions.
 * createIcon builds a cache key from the type and the selected flag, then on a cache miss calls
 * createImage, which picks a drawing routine by the type string. Most routines draw a
 * semi-transparent shadow first, usually the same shape shifted one pixel down, then the body
 * colour over it, so the shadow shows only below the body. Selected icons swap to a light body, a
 * dark shadow and a darker background.
 */
package org.welrazo.v2c;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

// V2CMonochromeIconFactory - モノクロアイコン作成 -
public class V2CMonochromeIconFactory {
	/**
	 * Canvas size used by createImage(String), the variant without the toolbar padding.
	 */
	private static final int nWidth = 10;
	private static final int nHeight = 12;
	/**
	 * Toolbar canvas is 6 pixels wider and 1 taller, and nXOffset = 3 shifts the 10-pixel-wide
	 * drawing so it sits centred across the 16-pixel width.
	 */
	private static final int nWidth2 = 16;
	private static final int nHeight2 = 13;
	private static final int nXOffset = 3;
	private static final int nYOffset = 0;
	
	private static final Color cBody = new Color(0x1f1f1f);
	private static final Color cBodyS = new Color(0xdfdfdf);
	private static final Color cBG = new Color(0x9f9f9f);
	private static final Color cBGS = new Color(0x5f5f5f);
	/**
	 * Translucent white with alpha 0x60, drawn under the body; the selected variant below is
	 * translucent black.
	 */
	private static final Color cLowerShadow = new Color(0x60FFFFFF, true);
	private static final Color cLowerShadowS = new Color(0x60000000, true);
	
	/**
	 * Maps the type string, with "_S" appended when selected, to its built ImageIcon.
	 */
	private static final HashMap hmIcons = new HashMap();
	/**
	 * Returns a cached icon when one exists. A null image from an unknown or null type is not
	 * stored, so such a lookup rebuilds and fails again on every call.
	 */
	static ImageIcon createIcon(String sType, boolean bSelected) {
		String sTypeReal = bSelected ? sType + "_S" : sType;
		ImageIcon ii = (ImageIcon)hmIcons.get(sTypeReal);
		if(ii != null)
			return(ii);
		
		BufferedImage bi = createImage(sType, true, bSelected);
		if(bi == null)
			return(null);
		
		ii = new ImageIcon(bi);
		hmIcons.put(sTypeReal, ii);
		return(ii);
	}
	/**
	 * Builds an unselected image on the smaller 10x12 canvas with no offset and no caching.
	 */
	static BufferedImage createImage(String sType) {
		return(createImage(sType, false, false));
	}
	private static BufferedImage createImage(String sType, boolean isGUI, boolean bSelected) {
		if(sType == null)
			return(null);
		
		// isGUI picks 16x13 or 10x12. In both sizes the drawings fit inside the 10-pixel-wide area
		// once the offset is applied.
		BufferedImage bi = new BufferedImage(isGUI ? nWidth2 : nWidth, isGUI ? nHeight2 : nHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if(isGUI)
			g.translate(nXOffset, nYOffset);
		
		// An unmatched type sets bi to null, but the Graphics is still disposed below. Strokes and
		// translations set by the routines apply only to this Graphics, which is discarded
		// afterwards.
		if(sType.equals("Online"))
			createOnline(g, bSelected);
		else if(sType.equals("treepane"))
			createToggleTreePane(g);
		else if(sType.equals("swchpnmd"))
			createSwichPaneMode(g);
		else if(sType.equals("brdthrd"))
			createSwitchRightPane(g);
		else if(sType.equals("gotoaddr"))
			createGoTo(g);
		else if(sType.equals("newfav"))
			createAdd(g);
		else if(sType.equals("close"))
			createClose(g);
		else if(sType.equals("dustbin"))
			createDelete(g);
		else if(sType.equals("delclose"))
			createCloseDeletingLog(g);
		else if(sType.equals("get"))
			createUpdate(g, true);
		else if(sType.equals("update"))
			createUpdate(g, false);
		else if(sType.equals("histback"))
			createHistoryMove(g, false);
		else if(sType.equals("histfwd"))
			createHistoryMove(g, true);
		else if(sType.equals("resetdsp"))
			createResetDisp(g, false);
		else if(sType.equals("resetdspa"))
			createResetDisp(g, true);
		else if(sType.equals("graph"))
			createGraph(g, bSelected);
		else if(sType.equals("gallery"))
			createThumbnail(g, bSelected);
		else if(sType.equals("writepnl"))
			createWrite(g, bSelected);
		else if(sType.equals("postmsg"))
			createPostMessage(g);
		else if(sType.equals("writeprv"))
			createWritePreview(g, bSelected);
		else if(sType.equals("impfile"))
			createImportFile(g);
		else bi = null;
		
		g.dispose();
		
		return(bi);
	}
	static Color getLowerShadowColor(boolean bSelected) {
		return(bSelected ? cLowerShadowS : cLowerShadow);
	}
	static Color getBodyColor(boolean bSelected) {
		return(bSelected ? cBodyS : cBody);
	}
	static Color getBGColor(boolean bSelected) {
		return(bSelected ? cBGS : cBG);
	}
	static void createOnline(Graphics2D g, boolean bSelected) {
		int[] xpoints = {0, 3, 6, 9, 6, 3};
		int[] ypoints = {6, 2, 7, 6, 10, 5};

		g.setColor(getLowerShadowColor(bSelected));
		// The shadow pass is shifted one pixel down. The translate back must run before the body
		// pass, or the body would be drawn offset too.
		g.translate(0, 1);
		g.fillPolygon(xpoints, ypoints, 6);
		g.setColor(getBodyColor(bSelected));
		g.translate(0, -1);
		g.fillPolygon(xpoints, ypoints, 6);
	}
	
	private static void createToggleTreePane(Graphics2D g) {
		g.setColor(cLowerShadow);
		g.drawLine(4, 5, 9, 5);
		g.drawLine(0, 11, 9, 11);
		
		g.setColor(cBody);
		g.drawRect(0, 1, 9, 9);
		g.fillRect(3, 1, 2, 9);
		g.drawLine(4, 4, 9, 4);
	}
	private static void createSwichPaneMode(Graphics2D g) {
		g.setColor(cLowerShadow);
		g.drawLine(4, 6, 9, 6);
		g.drawLine(0, 11, 9, 11);
		
		g.setColor(cBody);
		g.drawRect(0, 1, 9, 9);
		g.drawLine(3, 1, 3, 9);
		g.fillRect(4, 4, 5, 2);
	}
	private static void createSwitchRightPane(Graphics2D g) {
		int[] xp1 = new int[] {3, 7, 5};
		int[] yp1 = new int[] {5, 5, 1};
		int[] xp2 = new int[] {3, 5, 7};
		int[] yp2 = new int[] {7, 11, 7};
		
		g.setColor(cLowerShadow);
		g.drawLine(0, 12, 9, 12);
		
		g.setColor(cBody);
		g.drawRect(0, 0, 9, 11);
		g.fillPolygon(xp1, yp1, 3);
		g.fillPolygon(xp2, yp2, 3);
		g.fillRect(4, 5, 2, 2);
	}
	/**
	 * With x=4, y=5 and nLen=3 this gives nLen2=8, sx=1 and sy=2, so the bars fill 8x2 at (1,5)
	 * and 2x8 at (4,2). The shadow row at y+2=7 sits just under the horizontal bar.
	 */
	static void createAdd(Graphics2D g) {
		int x = 4;
		int y = 5;
		int nLen = 3;
		int nLen2 = nLen * 2 + 2;
		int sx = x - nLen;
		int ex = x + nLen + 1;
		int sy = y - nLen;
		int ey = y + nLen + 1;
		
		g.setColor(cLowerShadow);
		g.drawLine(x, ey, x + 1, ey);
		g.drawLine(sx, y + 2, ex, y + 2);
		
		g.setColor(cBody);
		g.fillRect(sx, y, nLen2, 2);
		g.fillRect(x, sy, 2, nLen2);
	}
	/**
	 * s=1 and e=9 give xp1={1,2,9,9,8,1}, and sx=2, ex=10 give xp2={2,2,9,10,10,3}. The first
	 * polygon (x=xp1, y=xp2) runs from (1,2) to (9,10), and the second (x=yp1, y=xp2) runs from
	 * (9,2) to (1,10), so the two diagonal bands cross as an X.
	 */
	static void createClose(Graphics2D g) {
		int x = 6;
		int nLen = 4;
		int s = 1;
		int e = 9;

		int sx = x - nLen;
		int ex = x + nLen;
		int[] xp1 = new int[] {s, s + 1, e, e, e - 1, s};
		int[] yp1 = new int[] {e, e - 1, s, s, s + 1, e};
		int[] xp2 = new int[] {sx, sx, ex - 1, ex, ex, sx + 1};

		fillTriplePolygon(g, xp1, xp2, yp1, xp2);
	}
	/**
	 * x=5, y=6 and nLen=5 give a 9x9 oval at (0,1) and a diagonal from (2,3) to (7,8) across it.
	 */
	static void createDelete(Graphics2D g) {
		int x = 5;
		int y = 6;
		int nLen = 5;
		
		int nLen2 = nLen * 2 - 1;
		int nLen3 = 2;
		int sx = x - nLen;
		int ex = x - nLen3 - 1;
		int mx = x + nLen3;
		int sy = y - nLen;
		int ey = y - nLen3 - 1;
		int my = y + nLen3;
		
		g.setStroke(new BasicStroke(1.8f));
		g.setColor(cLowerShadow);
		g.translate(0, 1);
		g.drawOval(sx, sy, nLen2, nLen2);
		g.drawLine(ex, ey, mx, my);
		
		g.setColor(cBody);
		g.translate(0, -1);
		g.drawOval(sx, sy, nLen2, nLen2);
		g.drawLine(ex, ey, mx, my);
	}
	/**
	 * Uses the same circle and diagonal as createDelete, plus the opposite diagonal from (7,3) to
	 * (2,8), so the two strokes form an X inside the circle.
	 */
	static void createCloseDeletingLog(Graphics2D g) {
		int x = 5;
		int y = 6;
		int nLen = 5;
		
		int nLen2 = nLen * 2 - 1;
		int nLen3 = 2;
		int sx = x - nLen;
		int ex = x - nLen3 - 1;
		int mx = x + nLen3;
		int sy = y - nLen;
		int ey = y - nLen3 - 1;
		int my = y + nLen3;
		
		g.setStroke(new BasicStroke(1.8f));
		g.setColor(cLowerShadow);
		g.translate(0, 1);
		g.drawOval(sx, sy, nLen2, nLen2);
		g.drawLine(ex, ey, mx, my);
		g.drawLine(mx, ey, ex, my);
		
		g.setColor(cBody);
		g.translate(0, -1);
		g.drawOval(sx, sy, nLen2, nLen2);
		g.drawLine(ex, ey, mx, my);
		g.drawLine(mx, ey, ex, my);
	}
	/**
	 * x=5, y=8 and nLen=5 give an 8x8 arc box at (1,3). The arrowhead is (4,0), (4,7), (9,4),
	 * pointing right at the top of the arc. Both passes go through drawUpdate, with the shadow
	 * shifted down one pixel.
	 */
	private static void createUpdate(Graphics2D g, boolean 全部読み込み) {
		int x = 5;
		int y = 8;
		int nLen = 5;
		
		int nLen2 = nLen * 2 - 2;
		int nLen3 = 3;
		int sx = x - nLen + 1;
		int mx = x - 1;
		int ex = x + nLen3 + 1;
		int sy = y - nLen;
		int[] xp1 = new int[] {mx, mx, ex};
		int[] yp1 = new int[] {sy - nLen3, sy + 1 + nLen3, sy + 1};
		
		Stroke s1 = g.getStroke();
		Stroke s2 = new BasicStroke(1.8f);
		g.setColor(cLowerShadow);
		g.translate(0, 1);
		drawUpdate(g, s1, s2, sx, sy, nLen2, xp1, yp1, 全部読み込み);
		g.setColor(cBody);
		g.translate(0, -1);
		drawUpdate(g, s1, s2, sx, sy, nLen2, xp1, yp1, 全部読み込み);
	}
	/**
	 * The arc starts at 90 degrees, the top, and runs 250 degrees for "get" and 220 for "update".
	 * s1 is the caller's original stroke and is restored before the fill, so each call ends with
	 * the stroke it started with.
	 */
	private static void drawUpdate(Graphics2D g, Stroke s1, Stroke s2, int sx, int sy, int nLen2, int[] xp1, int[] yp1, boolean 全部読み込み) {
		g.setStroke(s2);
		g.drawArc(sx, sy, nLen2, nLen2, 90, 全部読み込み ? 250 : 220);
		g.setStroke(s1);
		g.fillPolygon(xp1, yp1, 3);
	}
	/**
	 * Forward gives the points (10,6), (2,2), (2,10), a triangle pointing right. Back gives (0,6),
	 * (8,2), (8,10), pointing left. No second polygon is passed.
	 */
	static void createHistoryMove(Graphics2D g, boolean 進む) {
		int y = 6;
		int nLen = 4;
		int rx = 進む ? 10 : 8;
		int sx = 進む ? 2 : 0;
		
		fillTriplePolygon(g, 進む ? new int[] {rx, sx, sx} : new int[] {sx, rx, rx}, new int[] {y, y - nLen, y + nLen}, null, null);
	}
	/**
	 * Fills the xp1/yp1 polygon and, when xp2 is non-null and non-empty, the xp2/yp2 one, first as
	 * the shadow one pixel lower and then as the body. yp2 is not checked, so a caller passing xp2
	 * must pass a matching yp2.
	 */
	private static void fillTriplePolygon(Graphics2D g, int[] xp1, int[] yp1, int[] xp2, int[] yp2) {
		int nLen1 = xp1.length;
		int nLen2 = xp2 != null ? xp2.length : 0;
		
		g.setColor(cLowerShadow);
		g.translate(0, 1);
		g.fillPolygon(xp1, yp1, nLen1);
		if(nLen2 > 0)
			g.fillPolygon(xp2, yp2, nLen2);
		g.setColor(cBody);
		g.translate(0, -1);
		g.fillPolygon(xp1, yp1, nLen1);
		if(nLen2 > 0)
			g.fillPolygon(xp2, yp2, nLen2);
	}
	private static void createGoTo(Graphics2D g) {
		int sx = 4;
		int ex = 9;
		int sy = 1;
		int ey = 11;
		int[] xp1 = new int[] {sx, sx, ex};
		// The tip's y is sy + (ey - sy) / 2 = 1 + 10 / 2 = 6, halfway down the 1..11 edge.
		int[] yp1 = new int[] {sy, ey, sy + (ey - sy) / 2};

		g.setColor(cLowerShadow);
		g.drawLine(1, 8, 4, 8);
		g.drawLine(5, 11, 9, 7);
		g.setColor(cBody);
		g.fillPolygon(xp1, yp1, 3);
		g.fillRect(1, 4, 3, 4);
	}
	private static void createResetDisp(Graphics2D g, boolean アクティブリソースのみ) {
		int[] xp1 = new int[] {2, 8, 5};
		int[] yp1 = new int[] {6, 6, 1};
		
		g.setColor(cLowerShadow);
		g.drawLine(2, 7, 8, 7);
		g.drawLine(4, 11, 5, 11);
		
		g.setColor(cBody);
		g.fillPolygon(xp1, yp1, 3);
		g.fillRect(4, 5, 2, 6);
		
	}
	/**
	 * nWidth doubles as a coordinate here: the vertical axis is 2x9 at (0,1), the horizontal axis
	 * is 10x2 at (0,9), and the shadow row is at y=11.
	 */
	private static void createGraph(Graphics2D g, boolean bSelected) {
		g.setColor(getLowerShadowColor(bSelected));
		g.drawLine(0, nWidth + 1, nWidth - 2, nWidth + 1);
		
		g.setColor(getBodyColor(bSelected));
		g.fillRect(0, 1, 2, nWidth - 1);
		g.fillRect(0, nWidth - 1, nWidth, 2);
		
		// A 2-pixel stroke is set only for the polyline. It stays on g until createImage disposes
		// it.
		g.setStroke(new BasicStroke(2.0f));
		g.drawPolyline(new int[] {2, 6, 9}, new int[] {8, 6, 2}, 3);
	}
	/**
	 * Draws a 2x2 grid of 3x3 outlined squares at x 0 and 6 and y 1 and 7, each with a shadow line
	 * one row below its bottom edge.
	 */
	private static void createThumbnail(Graphics2D g, boolean bSelected) {
		for(int i = 0; i < 2; i++) {
			int x = i * 6;
			for(int j = 0; j < 2; j++) {
				int y = j * 6 + 1;
				g.setColor(getLowerShadowColor(bSelected));
				g.drawLine(x, y + 3 + 1, x + 3, y + 3 + 1);
				
				g.setColor(getBodyColor(bSelected));
				g.drawRect(x, y, 3, 3);
			}
		}
	}
	private static void createWrite(Graphics2D g, boolean bSelected) {
		int[] xp1 = new int[] {2, 2, 4, 9, 9};
		int[] yp1 = new int[] {8, 10, 10, 5, 2};
		
		g.setColor(getLowerShadowColor(bSelected));
		g.drawLine(2, 11, 4, 11);
		g.drawLine(4, 11, 9, 6);
		g.setColor(getBodyColor(bSelected));
		g.drawRect(0, 0, 9, 11);
		g.fillPolygon(xp1, yp1, 5);
	}
	private static void createPostMessage(Graphics2D g) {
		int[] xp1 = new int[] {0, 5, 5};
		int[] yp1 = new int[] {6, 1, 11};
		int[] xp2 = new int[] {5, 8, 10, 10, 7, 5};
		int[] yp2 = new int[] {9, 9, 11, 7, 4, 4};

		g.setColor(cLowerShadow);
		g.drawLine(0, 7, 5, 12);
		g.drawLine(5, 10, 8, 10);
		g.drawLine(8, 10, 10, 12);
		
		g.setColor(cBody);
		g.fillPolygon(xp1, yp1, 3);
		g.fillPolygon(xp2, yp2, 6);
	}
	private static void createWritePreview(Graphics2D g, boolean bSelected) {
		// The incoming clip is saved because the three oval passes each narrow it. It must be
		// restored before the centre dot is drawn.
		Shape s = g.getClip();
		g.setColor(getLowerShadowColor(bSelected));
		// The clip splits at y=6. Above it, the body comes from the oval placed at y=2, and below
		// it, from the oval placed at y=-6. The shadow uses the -5 oval, one pixel below the
		// body's lower part.
		g.setClip(-4, 6, 16, 12);
		g.fillOval(-3, -5, 16, 16);
		g.setColor(getBodyColor(bSelected));
		g.setClip(-4, 0, 16, 6);
		g.fillOval(-3, 2, 16, 16);
		g.setClip(-4, 6, 16, 12);
		g.fillOval(-3, -6, 16, 16);
		
		g.setClip(s);
		// A background-coloured 4x4 disc with a 2x2 body-coloured dot centred in it.
		g.setColor(getBGColor(bSelected));
		g.fillOval(3, 4, 4, 4);
		g.setColor(getBodyColor(bSelected));
		g.fillOval(4, 5, 2, 2);
	}
	private static void createImportFile(Graphics2D g) {
		int[] xp1 = new int[] {2, 5, 8};
		int[] yp1 = new int[] {7, 12, 7};
		
		g.setColor(cLowerShadow);
		g.drawLine(2, 8, 5, 13);
		g.drawLine(5, 13, 8, 8);
		
		g.setColor(cBody);
		g.fillPolygon(xp1, yp1, 3);
		g.fillRect(4, 1, 2, 6);
	}
}
