/*
 * Abstract Swing panel that shows one cached image inside a scroll pane, with several scaling
 * modes, free zoom, quarter-turn rotation, mirroring, mosaic and drag-to-zoom on a selected
 * region. The static fields hold user settings that every panel shares; they are read from the
 * user property when the class loads, and saveProperties and setMaxSizes write them back. Each
 * instance holds its link and image set, and reset or resetImage refill the image size through
 * setWidthAndHeight. The first paint with a known size only queues a PanelResizer, so
 * resizePanel(Dimension) sets the view and scroll pane sizes before anything is drawn. An inner
 * mouse listener class, the wheel handler and subclass hooks turn user input into scrolling,
 * zooming and popup menus.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;

public abstract class V2CAbstractImagePanel
    extends JPanel implements V2CImageConstants, MouseWheelListener, V2CPanel
{
    /**
     * Every settings key below is built from this prefix.
     */
    static final String sKeyPrefix = "ImagePopup.";
    static final String sMaxWidthKey = sKeyPrefix + "MaxWidth";
    static final String sMaxHeightKey = sKeyPrefix + "MaxHeight";
    static final String sSmallMaxWidthKey = sKeyPrefix + "SmallMaxWidth";
    static final String sSmallMaxHeightKey = sKeyPrefix + "SmallMaxHeight";
    static final String sHighRenderingQualityKey =
        sKeyPrefix + "HighRenderingQuality";
    static final String sRenderingQualityConfKey =
        sKeyPrefix + "RenderingQualityConf";
    static final String sAlwaysCenterKey = sKeyPrefix + "AlwaysCenter";
    static final String sScaleWOShiftKey = sKeyPrefix + "ScaleWOShift";

    /**
     * Limits for the large display; a stored 0 means 90% of the screen, see
     * restoreGeometrySettings.
     */
    static int nMaxWidth, nMaxHeight;
    static int nInitialSize;
    /**
     * bHRQTh is kept in the property as the string "t" instead of a boolean, so any other value or
     * a missing key reads as false.
     */
    static boolean bHighRenderingQuality, bHRQTh, bAlwaysCenter;
    static boolean bScaleWOShift;
    /**
     * Bounds for scaling mode 0; they default to 200 by 100 when no value is stored.
     */
    static int nSmallMaxWidth, nSmallMaxHeight;

    /**
     * Every mouse and wheel handler asks this map first, and when it claims the event the panel's
     * own handling is skipped.
     */
    static final V2CGestureMap vGestureMap =
        V2CGestureMap.getGestureMap("ImagePopup");
    static Icon icDefault, icStop;

    static {
        icDefault = V2CSwingUtil.getItemIcon("ImageCache");
        icStop = V2CSwingUtil.getItemIcon("Stop");

        restoreGeometrySettings();
        V2CProperty prop = V2CMain.getUserProperty();

        bHighRenderingQuality = prop.getBoolean(sHighRenderingQualityKey);
        String s = prop.get(sRenderingQualityConfKey);
        bHRQTh = s != null && s.equals("t");
        bAlwaysCenter = prop.getBoolean(sAlwaysCenterKey);

        bScaleWOShift = prop.getBoolean(sScaleWOShiftKey);

        V2CMain.imagePopupLoaded();
    }


    static int getMaxWidth()
    {
        return nMaxWidth;
    }


    static int getMaxHeight()
    {
        return nMaxHeight;
    }


    /**
     * Either limit stored as 0 is replaced separately; on a 1920 by 1080 screen both zeros give
     * (int)(1728.0) = 1728 and (int)(972.0) = 972.
     */
    static void restoreGeometrySettings()
    {
        V2CProperty prop = V2CMain.getUserProperty();
        nMaxWidth = prop.getInt(sMaxWidthKey);
        nMaxHeight = prop.getInt(sMaxHeightKey);
        if (nMaxWidth == 0 || nMaxHeight == 0) {
            // default to 90% of the screen size
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension d = tk.getScreenSize();
            if (nMaxWidth == 0)
                nMaxWidth = (int)(d.getWidth() * 0.9);
            if (nMaxHeight == 0)
                nMaxHeight = (int)(d.getHeight() * 0.9);
        }
        nSmallMaxWidth = prop.getInt(sSmallMaxWidthKey, 200);
        nSmallMaxHeight = prop.getInt(sSmallMaxHeightKey, 100);
    }


    static boolean isHighRenderingQuality()
    {
        return bHighRenderingQuality;
    }


    /**
     * Changes only the in-memory flags that all panels share; nothing is written until
     * saveProperties runs.
     */
    static void setQualityAndCenter(boolean bHRQuality,
                                    boolean bHRQTh,
                                    boolean bCenter)
    {
        if (bHRQuality != V2CAbstractImagePanel.bHighRenderingQuality) {
            V2CAbstractImagePanel.bHighRenderingQuality = bHRQuality;
        }
        if (bHRQTh != V2CAbstractImagePanel.bHRQTh) {
            V2CAbstractImagePanel.bHRQTh = bHRQTh;
        }
        if (bCenter != V2CAbstractImagePanel.bAlwaysCenter) {
            V2CAbstractImagePanel.bAlwaysCenter = bCenter;
        }
    }


    static void setScaleByThumbnailClick(boolean bNoShift)
    {
        bScaleWOShift = bNoShift;
    }


    /**
     * A false flag removes its key instead of storing false, so a false setting leaves no entry
     * behind.
     */
    static void saveProperties()
    {
        V2CProperty prop = V2CMain.getUserProperty();
        if (bHighRenderingQuality)
            prop.putBoolean(sHighRenderingQualityKey, true);
        else
            prop.remove(sHighRenderingQualityKey);
        if (bHRQTh)
            prop.put(sRenderingQualityConfKey, "t");
        else
            prop.remove(sRenderingQualityConfKey);
        if (bAlwaysCenter)
            prop.putBoolean(sAlwaysCenterKey, true);
        else
            prop.remove(sAlwaysCenterKey);

        if (bScaleWOShift)
            prop.putBoolean(sScaleWOShiftKey, true);
        else
            prop.remove(sScaleWOShiftKey);
    }


    /**
     * All four sizes must be positive or nothing changes; otherwise the fields and the property
     * are updated together.
     */
    static void setMaxSizes(int nSW, int nSH, int nW, int nH)
    {
        if (nSW <= 0 || nSH <= 0 || nW <= 0 || nH <= 0)
            return;

        V2CProperty prop = V2CMain.getUserProperty();

        V2CAbstractImagePanel.nSmallMaxWidth = nSW;
        prop.putInt(sSmallMaxWidthKey, nSW);
        V2CAbstractImagePanel.nSmallMaxHeight = nSH;
        prop.putInt(sSmallMaxHeightKey, nSH);

        V2CAbstractImagePanel.nMaxWidth = nW;
        prop.putInt(sMaxWidthKey, nW);
        V2CAbstractImagePanel.nMaxHeight = nH;
        prop.putInt(sMaxHeightKey, nH);
    }


    /**
     * Returns a value for nSize: with bScaleWOShift false, Shift gives 1 (shrink to fit) and no
     * Shift gives 2; with it true the two swap. Mode 2 has no case in resizePanel(Dimension), so
     * it keeps the factor 1.0 and shows the original size.
     */
    static int getScaleFromShiftState(boolean bShift)
    {
        return bShift ^ bScaleWOShift ? 1 : 2;
    }


    V2CLink vLink;
    /**
     * Hard reference to the image; when grabImageMemory is false it is dropped by
     * releaseImageReference and refImageSet keeps only a soft one.
     */
    V2CImageSet vImageSet;
    Reference refImageSet;
    boolean bPopup;
    /**
     * Both are -1 when no image is held, which makes imageLoaded false.
     */
    volatile int nWidth, nHeight; // width and height of the displayed image
    // display width and height: different from nWidth/nHeight when rotated
    int nDispWidth, nDispHeight;
    int nViewWidth, nViewHeight; // view size
    /**
     * Mode 0 fits within nSmallMaxWidth by nSmallMaxHeight, 1 shrinks to fit, 3 enlarges to fit, 4
     * fits both ways, 10 uses dScale; any other value keeps the factor 1.0.
     */
    int nSize; // current scaling mode

    /**
     * After each resize it holds the factor actually applied in any mode, so a zoom started from a
     * fit mode continues from the scale shown.
     */
    double dScale; // scaling factor; used directly in zoom mode (10)
    boolean bSmall;
    /**
     * While bResizing is true paintComponent draws nothing; bFocusRequested limits the automatic
     * focus request to the first paint, and bFocusRequest makes a mouse release request focus.
     */
    boolean bNeedsUpdate, bResizing, bFocusRequested, bFocusRequest;

    int nRotation; // number of quarter turns (0-3)
    boolean bMirror; // whether the image is mirrored

    long ltLastUpdate;
    Dimension dLastPanelSize; // JScrollPane size when the panel was resized
    /**
     * False until the first resize has been queued or done; setWidthAndHeight clears it so a new
     * image is sized again.
     */
    volatile boolean bResized;
    /**
     * When true, popup menus are not shown and painting falls back to the plain background.
     */
    boolean bCleared;

    // rectangles for resizing to selected region
    Rectangle rSelRect, rZoomRect;
    /**
     * Factor computed by calcZoomRect; zoomRegion multiplies dScale by it.
     */
    double dZoomScale;

    // last viewport whose scroll increments were set
    Component cmpParent;

    // presses counted since the last drag
    int nB1Count;

    // inner class for mouse actions on the image pane
    class ImageMouseListener extends MouseInputAdapter
    {
        /**
         * Press point in panel coordinates; it anchors the region selection.
         */
        int iX0, iY0;
        int nLastX, nLastY; // last point of screen coordinates
        boolean bCursorSet, bDragged;
        // the name of the popup menu when right-clicked
        String sPopupMenuName;
        /**
         * Fixed at press time and read by both the drag and the release handlers.
         */
        boolean bRegionSelect;


        ImageMouseListener(String sPopupMenuName)
        {
            this.sPopupMenuName = sPopupMenuName;
        }


        // scroll nDeltaX pixels horizontally and nDeltaY vertically
        void dragAction(MouseEvent event, int nDeltaX, int nDeltaY)
        {
            Rectangle vRect = getVisibleRect();
            int nVX = vRect.x - nDeltaX;
            int nVY = vRect.y - nDeltaY;

            // adjust view region to be scrolled
            if (nDeltaX != 0) {
                int nWidthLimit = nViewWidth - vRect.width;
                if (nVX > nWidthLimit)
                    nVX = nWidthLimit;
                else if (nVX < 0)
                    nVX = 0;
            }
            if (nDeltaY != 0) {
                int nHeightLimit = nViewHeight - vRect.height;
                if (nVY > nHeightLimit)
                    nVY = nHeightLimit;
                else if (nVY < 0)
                    nVY = 0;
            }
            // Already at the edge in the dragged direction, so there is nothing to scroll.
            if (nVX == vRect.x && nVY == vRect.y)
                return;

            vRect.x = nVX;
            vRect.y = nVY;
            // Asks the enclosing viewport to scroll so the shifted rectangle becomes visible.
            scrollRectToVisible(vRect);
        }


        public void mouseDragged(MouseEvent event)
        {
            bDragged = true;
            nB1Count = 0;
            if (vGestureMap.mouseDragged(event))
                return;

            // drag deltas are taken from screen coordinates
            Point vPoint = V2CSwingUtil.getMouseLocationOnScreen(event);
            int nDeltaX = vPoint.x - nLastX;
            int nDeltaY = vPoint.y - nLastY;
            nLastX = vPoint.x;
            nLastY = vPoint.y;

            if (bRegionSelect) {
                // In XOR mode, drawing the same outline twice erases it, so the first call removes
                // the old rectangles and the second draws the recomputed ones without a repaint.
                Graphics2D g = (Graphics2D)getGraphics();
                g.setColor(Color.BLACK);
                g.setXORMode(Color.WHITE);
                drawSelRects(g);
                calcZoomRect(event, iX0, iY0);
                drawSelRects(g);
                g.dispose();
            } else {
                dragAction(event, nDeltaX, nDeltaY);
                if (!bCursorSet) {
                    bCursorSet = true;
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
        }


        public void mousePressed(MouseEvent event)
        {
            // A new press drops any selection left from an earlier drag.
            rSelRect = rZoomRect = null;
            bDragged = false;
            nB1Count++;

            Point point = event.getPoint();
            iX0 = point.x;
            iY0 = point.y;
            // this method will modify the given point
            SwingUtilities.convertPointToScreen(point, V2CAbstractImagePanel.this);
            nLastX = point.x;
            nLastY = point.y;

            boolean bShift = event.isShiftDown();
            // On Macintosh the Meta key takes the role of Control.
            boolean bCtrl = V2CApp.isMacintosh() ?
                event.isMetaDown() : event.isControlDown();
            // region selection is decided by the modifiers at press time
            bRegionSelect = !bShift && bCtrl;

            // When the gesture map claims the press, the popup menu is shown and the press is
            // handled no further.
            if (vGestureMap.mousePressed(event, true)) {
                showPopup(event);
                return;
            }
        }


        public void mouseReleased(MouseEvent event)
        {
            if (bFocusRequest)
                requestFocusInWindow();

            // The hand cursor is restored before the gesture check, so a popup shown on release
            // doesn't leave it set.
            if (bCursorSet) {
                bCursorSet = false;
                setCursor(Cursor.getDefaultCursor());
            }

            if (vGestureMap.mouseReleased(event)) {
                showPopup(event);
                return;
            }

            // A region drag ends in a zoom; zoomRegion does nothing if calcZoomRect left no zoom
            // rectangle.
            if (bRegionSelect) {
                zoomRegion();
            }
            rSelRect = rZoomRect = null;

            // Both click hooks are empty here and are meant for subclasses.
            if (V2CSwingUtil.isSimpleClick(event))
                doDoubleClickAction(event);
            else if (V2CSwingUtil.isSimpleClick(event, 2))
                doMiddleClickAction(event);
        }


        /**
         * Picks the menu by state: the listener's own menu when an image is held
         * (getImageSet(true) may load it from the link), "DownloadingImage" while the link is
         * being checked, otherwise "ViewerNoCache".
         */
        private void showPopup(MouseEvent event)
        {
            if (bCleared)
                return;

            JPopupMenu p;
            String sPopupID;
            if (getImageSet(true) != null)
                sPopupID = sPopupMenuName;
            else if (vLink.isChecking())
                sPopupID = "DownloadingImage";
            else
                sPopupID = "ViewerNoCache";

            event.consume();
            p = V2CMain.getPopupMenu(sPopupID);
            if (p != null) {
                // The link's actions are prepared before the menu appears so its items act on this
                // link.
                vLink.setupLinkActions();
                V2CPopupListener.showPopup(p, event, event.getComponent(),
                                           event.getX(), event.getY());
            }
        }
    }


    // inner class as the runnable used for swing invokeLater()
    class PanelResizer implements Runnable {
        public void run()
        {
            resizePanel();
        }
    }


    public V2CAbstractImagePanel(V2CLink vLink, int nSize)
    {
        // There is no layout manager because resizePanel(Dimension) sets this panel's size itself.
        super(null, false); // no layout manager, not double buffered

        // Runs with bRepaint false, before the wheel listener and key bindings are attached.
        reset(vLink, nSize, false);
        addMouseWheelListener(this);
        setFocusable(true);
        enableInputMethods(false);
        V2CInputMap.setKeyBind(this, 0, "ImagePopup");
    }


    /**
     * True keeps a hard reference to the image at all times; a subclass returning false makes
     * getImageSet, reset and releaseImageReference hold it through a soft reference instead.
     */
    boolean grabImageMemory()
    {
        return true;
    }


    /**
     * With bMount false it only returns the hard reference. With bMount true and soft mode it
     * tries the soft reference, then loads from the link and resets the size; setWidthAndHeight
     * calls it with false, so this never recurses.
     */
    V2CImageSet getImageSet(boolean bMount)
    {
        V2CImageSet vSet = vImageSet;
        // load only when asked to and the panel doesn't hold the image itself
        if (!bMount || grabImageMemory() || vSet != null)
            return vSet;

        // try taking image data out of the soft reference
        Reference r = refImageSet;
        if (r != null) {
            vSet =  (V2CImageSet)r.get();
            if (vSet != null)
                return vSet;
            else
                refImageSet = null;
        }
        // no image held, so load it from the link
        vSet = vLink.getLocalImage();
        vImageSet = vSet;
        if (vSet != null)
            refImageSet = new SoftReference(vSet);
        setWidthAndHeight();
        return vSet;
    }


    /**
     * Copies the rotation and mirroring from the image set; an odd number of quarter turns swaps
     * the display size, so 800 by 600 with rotation 1 shows as 600 by 800.
     */
    void setInitialRotation()
    {
        V2CImageSet vSet = vImageSet;
        if (vSet == null)
            return;

        nRotation = vSet.nRotation;
        bMirror = vSet.bMirror;
        if (nRotation % 2 == 0) {
            nDispWidth = nWidth;
            nDispHeight = nHeight;
        } else {
            nDispWidth = nHeight;
            nDispHeight = nWidth;
        }
    }


    void releaseImageReference()
    {
        if (!grabImageMemory()) {
            // drop the hard reference; the soft one is kept
            vImageSet = null;
        }
    }


    /**
     * In soft mode both references are cleared, so the next getImageSet(true) loads the new link's
     * image instead of the old one.
     */
    void reset(V2CLink link, int nImageSize, boolean bRepaint)
    {
        bCleared = false;
        vLink = link;
        nSize = nImageSize;
        if (grabImageMemory()) {
            vImageSet = link.getLocalImage();
        } else {
            vImageSet = null;
            refImageSet = null;
        }
        setWidthAndHeight();

        if (bRepaint)
            repaint();
    }


    void resetImage(boolean bRepaint)
    {
        vImageSet = null;
        refImageSet = null;
        setWidthAndHeight();
        if (bRepaint)
            repaint();
    }


    /**
     * Clearing bResized makes the next paint queue a fresh resize for the new image.
     */
    final void setWidthAndHeight()
    {
        bResizing = false;
        bResized = false;
        V2CImageSet vSet = getImageSet(false);
        if (vSet != null) {
            nWidth = vSet.getWidth();
            nHeight = vSet.getHeight();
            setInitialRotation();
            vLink.createThumbnailBG(false);
        } else {
            // -1 marks that no image is held; imageLoaded and resizePanel(Dimension) test for it.
            nWidth = nHeight = nDispWidth = nDispHeight = -1;
        }
    }


    V2CLink getLink()
    {
        return vLink;
    }


    void openLinkOutside()
    {
        if (vLink != null)
            vLink.openLinkOutside();
    }


    void copyLinkLocation()
    {
        if (vLink != null)
            vLink.copyLinkLocation();
    }


    public String getTitleString()
    {
        return "\u753b\u50cf\u30ad\u30e3\u30c3\u30b7\u30e5";
    }


    public Icon getIcon()
    {
        return icDefault;
    }


    /**
     * This member and the ones up to closeChildPopups give fixed answers: no state or tab string
     * to save, no view position or progress state, no locking, and close succeeds.
     */
    public void saveState() {}


    public Point getViewPosition()
    {
        return null;
    }


    public String getSaveTabString()
    {
        return null;
    }


    public void detouch() {}


    public boolean close()
    {
        return true;
    }


    public V2CProgressState getProgressState()
    {
        return null;
    }


    public Icon getDefaultIcon()
    {
        return icDefault;
    }


    public boolean canLock()
    {
        return false;
    }


    public boolean isLocked()
    {
        return false;
    }


    public void setLocked(boolean bLock) {}


    public void closeChildPopups() {}


    /**
     * Used by PanelResizer, setImageScale, zoomImage and rotateImage; it passes false for the
     * repaint flag.
     */
    void resizePanel()
    {
        resizePanel(false);
    }


    abstract void resizePanel(boolean bRepaint);


    boolean imageLoaded()
    {
        return nWidth >= 0 && nHeight >= 0;
    }


    /**
     * Does nothing before an image is loaded or when the mode is unchanged.
     */
    void setImageScale(int nImageSize)
    {
        if (!imageLoaded())
            return;

        if (nSize == nImageSize)
            return;  // no need to resize

        nSize = nImageSize;
        resizePanel();
        repaint();
    }


    // scale *= dFactor at each calling
    void zoomImage(double dFactor)
    {
        if (!imageLoaded())
            return;

        nSize = 10;
        dScale *= dFactor;
        resizePanel();
        repaint();
    }


    // rotate the image a quarter turn; bClockwise picks the direction,
    // which is flipped while the image is mirrored
    void rotateImage(boolean bClockwise)
    {
        // paintComponent applies the mirror after the rotation, and mirroring reverses a turn's
        // direction, so the direction is flipped to keep the on-screen turn as asked.
        if (bMirror)
            bClockwise = !bClockwise;
        // Adding 4 keeps the sum non-negative before the modulo: rotation 0 turned
        // counter-clockwise gives (0 + 4 - 1) % 4 = 3.
        nRotation = (nRotation + 4 + (bClockwise ? 1 : -1)) % 4;
        if (nRotation % 2 == 0) {
            nDispWidth = nWidth;
            nDispHeight = nHeight;
        } else {
            nDispWidth = nHeight;
            nDispHeight = nWidth;
        }
        resizePanel();
    }


    /**
     * Mirroring keeps the display size, so a repaint is enough and no resize is needed.
     */
    void mirrorImage()
    {
        bMirror = !bMirror;
        repaint();
    }


    /**
     * Scrolls so the middle of the display size is in view; a display 1000 wide in a visible width
     * of 400 gives x = 300.
     */
    void centerImage()
    {
        if (!imageLoaded())
            return;

        Rectangle rVis = getVisibleRect();
        int nX = 0, nY = 0;
        if (nDispWidth > rVis.width)
            nX = (nDispWidth - rVis.width) / 2;
        if (nDispHeight > rVis.height)
            nY = (nDispHeight - rVis.height) / 2;
        if (nX > 0 || nY > 0) {
            scrollRectToVisible(new Rectangle(nX, nY,
                                              rVis.width, rVis.height));
        }
    }


    abstract void saveImage(File vOutput, boolean bConfirm);


    void saveImage(Component cmpParent, File vOutput,
                   V2CThreadItem vItem, boolean bConfirm)
    {
        if (!imageLoaded())
            return;

        vLink.saveImage(cmpParent, vOutput, vItem, bConfirm);
    }


    /**
     * The flag is set on the link and, if the image can be loaded, on the image set too, so both
     * agree.
     */
    void setMosaic(boolean bMosaic)
    {
        vLink.setMosaic(bMosaic);
        V2CImageSet vSet = getImageSet(true);
        if (vSet != null)
            vSet.setMosaic(bMosaic);
        repaint();
    }


    /**
     * The link returns its new state, which is then pushed to the image set.
     */
    void toggleMosaic()
    {
        boolean bMosaic = vLink.toggleMosaic();
        V2CImageSet vSet = getImageSet(true);
        if (vSet != null)
            vSet.setMosaic(bMosaic);
        repaint();
    }


    void increaseMosaicTileSize(boolean bIncrease)
    {
        V2CImageSet vSet = getImageSet(true);
        if (vSet != null) {
            boolean bUpdated = vSet.changeBlockSize(bIncrease);
            if (bUpdated)
                vLink.toggleMosaic();
        }
        repaint();
    }


    void toggleProtectCache()
    {
        vLink.toggleProtectCache();
        V2CThreadPanel.repaintActivePanel(true);
    }


    void setProtectCache(boolean bProtect)
    {
        vLink.setProtectCache(bProtect);
        V2CThreadPanel.repaintActivePanel(true);
    }


    /**
     * The image info opens over the enclosing dialog, or with a null parent when there is none,
     * and reports the unrotated image size.
     */
    void showImageProperty()
    {
        if (!imageLoaded())
            return;
        File vFile = vLink.getImageFile();
        if (vFile == null)
            return;

        Container cmpTop = SwingUtilities.getAncestorOfClass
            (JDialog.class, this);
        V2CImageInfo.showPanel(cmpTop, vFile, nWidth, nHeight);
    }


    void stopDownloadingLink()
    {
        if (vLink.isChecking())
            vLink.stopDownloading();
    }


    abstract void showNextImage(boolean bNext);


    abstract void disableLink();


    abstract void deleteLinkCache();


    void addToNGFile(boolean bAll, ActionEvent event) {}


    // resize the inner panel and scroll pane
    // - if resize is unavailable, return false
    boolean resizePanel(Dimension vSize)
    {
        // loaded ?
        if (nWidth <= 1 || nHeight <= 1)
            return false;
        JScrollPane vPane = V2CSwingUtil.getParentScrollPane(this);
        if (vPane == null)
            return false;

        bResized = true;
        bResizing = true;
        Insets vInsets = vPane.getInsets();
        if (vSize == null) {
            vSize = vPane.getSize();
            dLastPanelSize = vSize; // remember this size
        }
        int nVW = vSize.width - vInsets.left - vInsets.right;
        int nVH = vSize.height - vInsets.top - vInsets.bottom;
        if (nVW <= 0 || nVH <= 0)
            return false;

        double dFactor = 1.0;
        // These locals shadow the fields with the display size, so a rotated image is fitted by
        // its on-screen shape.
        int nWidth = nDispWidth, nHeight = nDispHeight;
        switch (nSize) {
        case 0:
            // Example: an 800 by 600 image with limits 200 by 100 gives min(0.25, 0.1667) =
            // 0.1667, about 133 by 100; the second min stops small images from being enlarged.
            dFactor = Math.min(nSmallMaxWidth / (double)nWidth,
                               nSmallMaxHeight / (double)nHeight);
            dFactor = Math.min(dFactor, 1.0);
            break;
        case 1:
            if (nVW < nWidth || nVH < nHeight)  // not all the image displayable
                dFactor = Math.min(nVW / (double)nWidth,
                                   nVH / (double)nHeight);
            break;
        case 3:
            if (nVW > nWidth && nVH > nHeight)  // enlarge only
                dFactor = Math.min(nVW / (double)nWidth,
                                   nVH / (double)nHeight);
            break;
        case 4:
            dFactor = Math.min(nVW / (double)nWidth,
                               nVH / (double)nHeight);
            break;
        case 10:
            dFactor = dScale;
            break;
        }

        // treat values within rounding error as 1.0
        if (Math.abs(dFactor - 1.0) < 1e-4)
            dFactor = 1.0;

        // Truncated, so a view can be up to a pixel smaller than the exact product.
        int nVNewW = (int)(nWidth * dFactor),
            nVNewH = (int)(nHeight * dFactor);
        nViewWidth = nVNewW;
        nViewHeight = nVNewH;
        dScale = dFactor;
        setPreferredSize(new Dimension(nViewWidth, nViewHeight));
        setSize(nViewWidth, nViewHeight);

        // A direction that scrolls makes the other bar appear, so its width is added; the result
        // is then clamped so the pane never asks for more than the space measured.
        int nSBW = UIManager.getInt("ScrollBar.width");
        boolean bHScrollNeeded =  nVW < nVNewW;
        boolean bVScrollNeeded = nVH < nVNewH;
        if (bVScrollNeeded)
            nVNewW += nSBW;
        if (nVW < nVNewW)
            nVNewW = nVW;
        if (bHScrollNeeded)
            nVNewH += nSBW;
        if (nVH < nVNewH)
            nVNewH = nVH;

        vPane.setPreferredSize(new Dimension(nVNewW + vInsets.left + vInsets.right,
                                             nVNewH + vInsets.top + vInsets.bottom));
        vPane.setHorizontalScrollBarPolicy
            (JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        vPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Cleared only after all sizes are set, because paintComponent draws nothing while it is
        // true.
        bResizing = false;

        return true;
    }


    /**
     * May load the image from the link first, as getImageSet(true) does.
     */
    void showAnimeController()
    {
        V2CImageSet vSet = getImageSet(true);
        if (vSet != null)
            vSet.showAnimeController(this, null);
    }


    public void paintComponent(Graphics g)
    {
        // A resize is under way and the sizes are not settled, so nothing is drawn.
        if (bResizing)
            return;

        // keep a hard reference while painting when the panel doesn't
        // grab image memory itself
        V2CImageSet vSet = getImageSet(true);
        if (!grabImageMemory() && vSet != null)
            vImageSet = vSet;

        // resize before first interaction
        if (!bResized && nWidth > 0 && nHeight > 0) {
            // resize later on the event queue and skip this paint
            bResized = true;
            // bResized is set before queueing so that later paints don't queue more resizers.
            SwingUtilities.invokeLater(new PanelResizer());
            return;
        }

        // Only modes 1, 3 and 4 depend on the pane size, so only they resize when the pane size
        // differs from the one last used.
        if (nSize == 1 || nSize == 3 || nSize == 4) {
            Dimension dSize = dLastPanelSize;
            if (dSize != null) {
                JScrollPane pane = V2CSwingUtil.getParentScrollPane(this);
                if (pane != null) {
                    if (!pane.getSize().equals(dSize)) {
                        dLastPanelSize = pane.getSize();
                        SwingUtilities.invokeLater(new PanelResizer());
                    }
                }
            }
        }

        // Focus is requested once, on the first paint.
        if (!bFocusRequested) {
            bFocusRequested = true;
            requestFocusInWindow();
        }

        // Without a usable image, before the first resize or after clearing, only the plain
        // background is drawn.
        if (vSet == null || !vSet.isOK() || !bResized || bCleared) {
            super.paintComponent(g);
            return;
        }

        Graphics2D g2 = (Graphics2D)g;
        try {
            // paint the background only when the image doesn't cover it
            if (vSet.needPaintBG() || nViewWidth + 1 < getWidth() || nViewHeight + 1 < getHeight()) {
                super.paintComponent(g);
            }

            int nRot = nRotation;
            if (bMirror) { // mirror the image
                // Flips x around the scaled display width: width 800 at scale 0.5 gives x' = 400 -
                // x, mapping 0..400 onto 400..0.
                int nMCorr = nRot == 0 || nRot == 2 ? nWidth : nHeight;
                if (dScale != 1.0)
                    nMCorr *= dScale;
                g2.transform(new AffineTransform(-1, 0, 0, 1, nMCorr, 0));
            }
            if (nRot != 0) { // rotate the image
                // The compound assignments truncate the scaled sizes to int.
                int nRW = nWidth, nRH = nHeight;
                if (dScale != 1.0) {
                    nRW *= dScale;
                    nRH *= dScale;
                }
                switch (nRot) {
                // Each translation moves the rotated image back into the positive quadrant; for
                // case 1 a point (x, y) lands at (y, nRW - x), so the width nRW becomes the
                // height.
                case 1:
                    g2.translate(0, nRW);
                    g2.rotate(-Math.PI / 2);
                    break;
                case 2:
                    g2.translate(nRW, nRH);
                    g2.rotate(Math.PI);
                    break;
                case 3:
                    g2.translate(nRH, 0);
                    g2.rotate(Math.PI / 2);
                    break;
                }
            }

            // When scaled, high quality rendering is used only if enabled
            // and the image isn't shown in the small size.
            if (dScale == 1.0) {
                vSet.draw(g2);
            } else {
                // store/restore original rendering hints
                Object oStored =
                    g2.getRenderingHint(RenderingHints.KEY_RENDERING);
                boolean bRQ = bHighRenderingQuality && nSize != 0;
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                        bRQ ? RenderingHints.VALUE_RENDER_QUALITY :
                                RenderingHints.VALUE_RENDER_SPEED);
                // Draws the image scaled by dScale from the origin, inside the transforms set
                // above.
                vSet.draw(g2, 0, 0, dScale);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, oStored);
            }

            // Drawn after the image so any selection outline lies on top of it.
            drawSelRects(g2);
        } catch (NullPointerException e) {
            // ignored; the frame is simply not drawn
        }
    }


    /**
     * The outlines are drawn in XOR mode, where a pixel drawn twice disappears. When both
     * rectangles exist, edges of the selection that coincide with edges of the zoom rectangle are
     * skipped, and the side lines stop one pixel short of each corner, so no pixel is drawn twice.
     */
    void drawSelRects(Graphics2D g)
    {
        Rectangle rS = rSelRect, rZ = rZoomRect;
        boolean bS = rS != null;
        boolean bZ = rZ != null;

        if (bS || bZ) {
            g.setColor(Color.BLACK);
            g.setXORMode(Color.WHITE);
        } else {
            return;
        }
        if (bZ)
            g.draw(rZ);
        if (bS) {
            if (bZ) {
                int x = rS.x, y = rS.y, w = rS.width, h = rS.height;
                // A side shorter than 3 pixels has no pixels between its corners to draw.
                if (h > 2) {
                    if (x != rZ.x)
                        g.drawLine(x, y + 1, x, y + h - 1);
                    x += w;
                    if (x != rZ.x + rZ.width)
                        g.drawLine(x, y + 1, x, y + h - 1);
                }
                if (w > 2) {
                    if (y != rZ.y)
                        g.drawLine(rS.x + 1, y, rS.x + w - 1, y);
                    y += h;
                    if (y != rZ.y + rZ.height)
                        g.drawLine(rS.x + 1, y, rS.x + w - 1, y);
                }
            } else {
                g.draw(rS);
            }
        }
    }


    // calculate the dragged region and the region to be zoomed so that it
    // fills the scroll pane's extent excluding the scroll bars
    void calcZoomRect(MouseEvent event, int nX0, int nY0)
    {
        rSelRect = rZoomRect = null;
        Container vPanel = getParent();
        if (!(vPanel instanceof JViewport))
            return;
        Container vViewport = vPanel.getParent();
        if (!(vViewport instanceof JScrollPane))
            return;
        JScrollPane pane = (JScrollPane)vViewport;
        Insets vInsets = pane.getInsets();
        int nSBWW = pane.getVerticalScrollBar().getPreferredSize().width;
        int nSBWH = pane.getHorizontalScrollBar().getPreferredSize().height;
        int nAreaW = pane.getWidth() - vInsets.left - vInsets.right - nSBWW;
        int nAreaH = pane.getHeight() - vInsets.top - vInsets.bottom - nSBWH;
        if (nAreaW <= 0 || nAreaH <= 0)
            return;

        int nX1 = event.getX();
        int nS1 = nX1 - nX0;
        int nX, nY, nW, nH;
        if (nS1 > 0) {
            nX = nX0;
        } else {
            // A zero-length drag counts as 1 pixel so the factor below never divides by zero; a
            // backward drag uses the release point as origin and the absolute length.
            if (nS1 == 0)
                nS1 = 1;
            else
                nS1 = -nS1;
            nX = nX1;
        }
        int nY1 = event.getY();
        int nS2 = nY1 - nY0;
        if (nS2 > 0) {
            nY = nY0;
        } else {
            if (nS2 == 0)
                nS2 = 1;
            else
                nS2 = -nS2;
            nY = nY1;
        }
        nW = nS1;
        nH = nS2;
        rSelRect = new Rectangle(nX, nY, nW, nH);
        double dFactor = Math.min(nAreaW / (double)nS1, nAreaH / (double)nS2);
        dZoomScale = dFactor;
        // The selection already fills the area, so no zoom rectangle is made and zoomRegion does
        // nothing.
        if (dFactor <= 1.0)
            return;
        nW = (int)(nAreaW / dFactor);
        nH = (int)(nAreaH / dFactor);
        nX -= (nW - nS1) / 2;
        nY -= (nH - nS2) / 2;
        rZoomRect = new Rectangle(nX, nY, nW, nH);
    }


    // zoom into rZoomRect by dZoomScale and scroll to it
    void zoomRegion()
    {
        Rectangle rZ = rZoomRect;
        if (rZ == null)
            return;
        double dFactor = dZoomScale;
        nSize = 10;
        dScale *= dFactor;
        resizePanel(true);
        scrollRectToVisible(new Rectangle((int)(rZ.x * dFactor),
                                          (int)(rZ.y * dFactor),
                                          (int)(rZ.width * dFactor),
                                          (int)(rZ.height * dFactor)));
        repaint();
    }


    void doDoubleClickAction(MouseEvent event) {}


    void doMiddleClickAction(MouseEvent event) {}


    /**
     * Control (Meta on Macintosh) without Shift zooms by 1.2 per notch: wheel up up to 1000, wheel
     * down down to one pixel on the longer side, such as 0.002 for a 500-pixel image. Alt without
     * Shift changes the mosaic tile size, and anything else scrolls.
     */
    public void mouseWheelMoved(MouseWheelEvent event)
    {
        if (vGestureMap.mouseWheelMoved(event))
            return;

        boolean bShift = event.isShiftDown();
        boolean bCtrl = V2CApp.isMacintosh() ?
            event.isMetaDown() : event.isControlDown();
        if (!bShift && bCtrl) {
            // zoom; change the scale factor and repaint
            double dT;
            nSize = 10;
            dT = dScale;
            if (event.getWheelRotation() < 0) {
                if (dT >= 1000.0)
                    return;
                dScale = Math.min(dScale * 1.2, 1000.0);
            } else {
                int nWH = Math.max(nWidth, nHeight);
                // A notch is ignored when the image is already no more than about one pixel on its
                // longer side.
                if (nWH <= 1 || nWH * dT <= 1.0)
                    return;
                dScale = Math.max(dScale / 1.2,  1.0 / nWH);
            }
            resizePanel(event.isShiftDown());
            repaint();
        } else if (!bShift && event.isAltDown()) {
            increaseMosaicTileSize(event.getWheelRotation() < 0);
        } else {
            doSimpleWheelRotateAction(event);
        }
    }


    // pass the wheel event on to the viewport for scrolling
    void doSimpleWheelRotateAction(MouseWheelEvent event)
    {
        Component cmpTarget = getParent();

        if (cmpTarget instanceof JViewport) { // scrolling
            if (cmpTarget != cmpParent) {
                cmpParent = cmpTarget;
                Container vParent = cmpTarget.getParent();
                if (vParent instanceof JScrollPane) {
                    JScrollPane vPane = (JScrollPane)vParent;

                    vPane.getVerticalScrollBar().setUnitIncrement(20);
                    vPane.getHorizontalScrollBar().setUnitIncrement(20);
                }
            }
            Point vPoint = SwingUtilities.convertPoint
                (this, event.getPoint(), cmpTarget);
            cmpTarget.dispatchEvent(new MouseWheelEvent
                                    (cmpTarget, event.getID(), event.getWhen(),
                                     event.getModifiersEx(),
                                     (int)vPoint.getX(), (int)vPoint.getY(),
                                     event.getClickCount(), event.isPopupTrigger(),
                                     event.getScrollType(), event.getScrollAmount(),
                                     event.getWheelRotation()));
        }
    }
}
