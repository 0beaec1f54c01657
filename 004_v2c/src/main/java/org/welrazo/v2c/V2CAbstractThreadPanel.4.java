package org.welrazo.v2c;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements
    ActionListener,
    AdjustmentListener,
    KeyListener,
    MouseWheelListener,
    V2CPanel,
    PopupMenuListener,
    V2CImagePopupParent,
    V2CKeyPopupMenu {
    static BufferedImage biBarBuf;
    static boolean bDrawDirect;
    static ImageIcon icAutoScroll;
    private static Graphics2D vLinkStateBufferGraphics;
    final boolean bPopup;
    V2CPopupPanel vppChild;
    int iInsLeft;
    int iInsTop;
    /**
     * This empty array serves only as a monitor to serialize drawing.
     */
    final Object oDrawLock = new byte[0];
    boolean bImageChanged;
    boolean bDrawWritePreview;
    V2CThreadStyle vThreadStyle;
    int nScale;
    double dScale;
    JScrollBar jsbVertical;
    JScrollBar jsbHorizontal;
    boolean bVSBShown;
    boolean bHSBShown;
    Rectangle rDrawingArea;
    int nThreadDisplayHeight;
    int nTopBarHeight0;
    int nTopBarMarginOffset;
    int nBottomBarHeight0;
    boolean bDrawTopBar;
    boolean bDrawBottomBar;
    int[] ilTopBarLayoutInfo;
    int[] ilBottomBarLayoutInfo;
    boolean bAutoScrolling;
    boolean bFixASSpeed;
    int nXScrollOrigin;
    int nYScrollOrigin;
    boolean bSelectionActive;
    boolean bSelDragged;
    V2CResItem vResItemOfSelWritePreview;

    void createDrawingArea() {
        Insets oInsets;

        oInsets = this.getInsets();

        int iW = this.getWidth() - oInsets.left;
        int iH = this.nThreadDisplayHeight - oInsets.top;

        int iDAW, iDAH;

        // A visible scrollbar takes the place of the right or bottom inset. The height starts from
        // nThreadDisplayHeight, not the panel height.
        if (this.bVSBShown)
            iDAW = iW - this.jsbVertical.getWidth();
        else
            iDAW = iW - oInsets.right;

        if (this.bHSBShown)
            iDAH = iH - this.jsbHorizontal.getHeight();
        else
            iDAH = iH - oInsets.bottom;

        this.rDrawingArea = new Rectangle(oInsets.left, oInsets.top, iDAW, iDAH);
    }

    abstract int getDrawingWidth();

    abstract int getMinContentWidth();

    int getDrawingHeight(boolean bNoScale) {
        // This gives the height in unscaled content units. With nThreadDisplayHeight=500 and
        // dScale=0.8, it returns ceil(625.0)=625.
        return (!bNoScale && this.nScale != 0) ? (int) Math.ceil(nThreadDisplayHeight / dScale) : nThreadDisplayHeight;
    }

    void forceRepaintChildren() {
        this.forceRepaint();
        // This repaints the whole chain of nested popups.
        if (this.vppChild instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel) this.vppChild).forceRepaintChildren();
    }

    void repaintDrawingArea() {
        repaintDrawingArea(!bDrawDirect);
    }

    void forceRepaint() {
        repaintDrawingArea(true);
    }

    /**
     * When bIC is false, the cached image is kept and only the area is repainted.
     */
    private void repaintDrawingArea(boolean bIC) {
        if (bIC) {
            this.bImageChanged = true;
        }

        this.repaint(this.getRealDrawingRect());
    }

    int getTopMargin() {
        final V2CResRect oRes;

        oRes = V2CAbstractThreadPanel.this.vThreadStyle.getRootRect(bPopup);
        return oRes.nMarginTop + oRes.nPadTop + nTopBarMarginOffset;
    }

    AffineTransform transformScale(Graphics2D g) {
        if (this.nScale != 0) {
            final AffineTransform atOld;
            final double dS;

            atOld = g.getTransform();
            dS = this.dScale;

            // The scale is anchored at (iInsLeft, iInsTop), so that corner stays fixed. With
            // dS=0.5 and iInsLeft=10, x=10 maps to 10 and x=30 maps to 20.
            g.transform(new AffineTransform(dS, 0.0, 0.0, dS, (1.0 - dS) * this.iInsLeft, (1.0 - dS) * this.iInsTop));

            return atOld;
        } else {
            return null;
        }
    }

    /**
     * Direct drawing is also forced whenever the style has a fixed element.
     */
    boolean reallyDrawDirect() {
        boolean b;

        b = false;

        if (V2CAbstractThreadPanel.bDrawDirect)
            b = true;
        else if (vThreadStyle.fixedElementExists())
            b = true;

        return b;
    }

    BufferedImage getBarBuf(int iW, int iH) {
        BufferedImage bi;

        bi = V2CAbstractThreadPanel.biBarBuf;
        if (bi == null || bi.getWidth() < iW || bi.getHeight() < iH) {
            bi = V2CMain.v2cMain.getGraphicsConfiguration().createCompatibleImage(iW, iH, Transparency.TRANSLUCENT);

            V2CAbstractThreadPanel.biBarBuf = bi;
        }

        return bi;
    }

    void drawAutoScrollIcon(Graphics2D g) {
        if (this.bAutoScrolling) {
            // A negative nYScrollOrigin means no origin is set. Only x is clamped to the drawing
            // area; y is not.
            if (!this.bFixASSpeed && this.nYScrollOrigin >= 0) {
                ImageIcon ii;

                ii = V2CAbstractThreadPanel.icAutoScroll;

                // The icon is cached for all panels. If creation returns null, it is tried again
                // on the next draw.
                if (ii == null) {
                    ii = this.createASIcon();
                    V2CAbstractThreadPanel.icAutoScroll = ii;
                }

                if (ii != null) {
                    int nX, nY;

                    nX = this.nXScrollOrigin - ii.getIconWidth() / 2;

                    Rectangle r = this.getRealDrawingRect();
                    if (nX < r.x)
                        nX = r.x;
                    if (nX > r.x + r.width - ii.getIconWidth())
                        nX = r.x + r.width - ii.getIconWidth();

                    nY = this.nYScrollOrigin - ii.getIconHeight() / 2;

                    ii.paintIcon(this, g, nX, nY);
                }
            }
        }
    }

    void draw(Graphics2D g) {
        Rectangle r;
        AffineTransform at;

        synchronized (this.oDrawLock) {
            // Panels one pixel wide or high, or smaller, are not drawn.
            if (this.getWidth() <= 1 || this.getHeight() <= 1)
                return;

            this.doBLTOperation(g);

            V2CResItem.clearCurrentTime();

            V2CThreadStyle.setTextAAHint(g);

            r = null;

            at = this.transformScale(g);
            // The transform is restored in finally, so the following overlays still get an
            // unscaled graphics context if draw0 throws. The variable at is null when nScale is 0,
            // which is why the restore checks nScale.
            try {
                r = this.draw0(g);
            } finally {
                if (nScale != 0) {
                    g.setTransform(at);

                    this.rescaleTextRectangles();
                }
            }

            V2CResItem.clearCurrentTime();

            // The auto-scroll icon, filter and selection inversion are drawn after the scale is
            // undone, so they use device coordinates.
            this.drawAutoScrollIcon(g);

            this.invertFilterString(g);

            if (this.bSelectionActive) {
                if (this.bDrawWritePreview && this.vResItemOfSelWritePreview != null) {
                    // A selection made in the write preview is dropped once the preview shows a
                    // different item.
                    if (this.getResItemForWritePreview(-1) != this.vResItemOfSelWritePreview) {
                        this.clearSelectionInfo(false);
                    }
                }
            }

            if (this.bSelectionActive || this.bSelDragged)
                this.invertSelectedText(g);

            V2CResStyle oTBarStyle, oBBarStyle;
            final boolean bConforPop;

            bConforPop = this.bPopup;
            oTBarStyle = vThreadStyle.getTopBarStyle(bConforPop);
            oBBarStyle = vThreadStyle.getBottomBarStyle(bConforPop);

            if (r != null) {
                if (oTBarStyle != null || oBBarStyle != null) {

                    at = this.transformScale(g);
                    try {
                        this.draw1(g, r, oTBarStyle, oBBarStyle);
                    } finally {
                        if (this.nScale != 0)
                            g.setTransform(at);
                    }
                }
            }
        }
        // This runs once per draw, after the lock is released. The static field is cleared before
        // dispose so the same graphics object is never disposed twice.
        Graphics2D g2AdjLPC;

        g2AdjLPC = V2CAbstractThreadPanel.vLinkStateBufferGraphics;

        if (g2AdjLPC != null) {
            V2CAbstractThreadPanel.vLinkStateBufferGraphics = null;
            g2AdjLPC.dispose();
        }
    }

    /* Translucent bars are first drawn into a cleared shared buffer, then blended onto g. */
    private void draw1(Graphics2D g, Rectangle r, V2CResStyle oTBarStyle, V2CResStyle oBBarStyle) {
        int nTBH, nBBH, nY;

        nTBH = nTopBarHeight0;
        nBBH = nBottomBarHeight0;

        nY = r.y;

        if (oTBarStyle != null) {
            // Hover-only bars are drawn only while bDrawTopBar is set.
            if (nTBH > 0 && (!oTBarStyle.isHover() || bDrawTopBar)) {
                oTBarStyle.calcAscent();

                final float fO;

                fO = oTBarStyle.getOpacity();

                // Opacity 1 or above draws directly, 0 or below draws nothing, and anything in
                // between goes through the translucent buffer.
                if (fO >= 1.0f) {
                    drawResRect(g, oTBarStyle, nY, r, ilTopBarLayoutInfo);
                } else if (fO > 0.0f) {
                    final BufferedImage bi;
                    final Graphics2D g2;
                    Composite ac;
                    final boolean bO;
                    bO = (oTBarStyle.isOverflow());

                    // The bar buffer is shared by every panel and only grows. It must reach from
                    // the origin to the bottom-right of the region used at (r.x, nY), so the width
                    // is r.x + r.width rather than just r.width.
                    bi = this.getBarBuf(r.x + r.width, nY + ((bO) ? r.height : nTBH));
                    if (bi != null) {
                        g2 = bi.createGraphics();
                        V2CThreadStyle.setTextAAHint(g2);
                        ac = g2.getComposite();
                        // Because the buffer is shared, it still holds pixels from earlier bars or
                        // panels. Clearing only the region about to be used keeps stale content
                        // out of the blend.
                        g2.setComposite(AlphaComposite.Clear);
                        g2.fillRect(r.x, nY, r.width, (bO) ? r.height : nTBH);
                        g2.setComposite(ac);
                        drawResRect(g2, oTBarStyle, nY, r, ilTopBarLayoutInfo);
                        g2.dispose();

                        ac = g.getComposite();
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fO));
                        if (bO) {
                            g.drawImage(bi, r.x, nY, r.x + r.width, nY + r.height, r.x, nY, r.x + r.width, nY + r.height, null);
                        } else {
                            g.drawImage(bi, r.x, nY, r.x + r.width, nY + nTBH, r.x, nY, r.x + r.width, nY + nTBH, null);
                        }
                        g.setComposite(ac);
                    }
                }
            }
        }
        if (oBBarStyle != null) {
            if (nBBH > 0 && (!oBBarStyle.isHover() || bDrawBottomBar)) {
                oBBarStyle.calcAscent();

                final float fO;

                fO = oBBarStyle.getOpacity();

                if (fO >= 1.0f) {
                    drawResRect(g, oBBarStyle, r.y + r.height - nBBH, r, ilBottomBarLayoutInfo);
                } else if(fO > 0.0f) {
                    final BufferedImage bi;
                    final Graphics2D g2;
                    Composite ac;
                    final boolean bO;

                    bO = (oBBarStyle.isOverflow());

                    bi = this.getBarBuf(r.x + r.width, nY + ((bO) ? r.height : nBBH));
                    if (bi != null) {
                        g2 = bi.createGraphics();
                        V2CThreadStyle.setTextAAHint(g2);
                        ac = g2.getComposite();
                        g2.setComposite(AlphaComposite.Clear);
                        g2.fillRect(r.x, nY, r.width, (bO) ? r.height : nBBH);
                        g2.setComposite(ac);
                        // An overflowing bottom bar is drawn at its real position within a
                        // full-height region. Otherwise it is drawn at the top of the buffer
                        // region (nY) and moved down when blended.
                        drawResRect(g2, oBBarStyle, (bO) ? nY + r.height - nBBH : nY, r, ilBottomBarLayoutInfo);
                        g2.dispose();

                        ac = g.getComposite();
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fO));
                        if (bO) {
                            g.drawImage(bi, r.x, nY, r.x + r.width, nY + r.height, r.x, nY, r.x+r.width, nY + r.height, null);
                        } else {
                            // This copies source rows nY..nY+nBBH to the bottom of the drawing
                            // area. For example, with r.y=0, r.height=400 and nBBH=30, source rows
                            // 0..30 land on rows 370..400.
                            g.drawImage(bi, r.x, r.y + r.height - nBBH, r.x + r.width, r.y + r.height, r.x, nY, r.x + r.width, nY + nBBH, null);
                        }
                        g.setComposite(ac);
                    }
                }
            }
        }
    }
}
