/*
 * Keeps one shared tabbed pane of downloaded images, shown in a non-modal dialog owned by the main
 * window. Callers on any thread use the static addImage methods, which filter out unusable links
 * and hand the work to the event thread. There the single instance is created if needed and the
 * image is added as a tab, placed in order of its serial number. hmLinks maps each shown link to
 * its panel and is read under its own lock. Activating the main window shrinks the dialog to one
 * tab row, and activating the dialog expands it again. Its geometry is saved to the
 * "ImageViewer.Conf" user property when the window closes.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Acts as its own listener: ActionListener for the repaint and resize timers, MouseWheelListener
 * for switching tabs, WindowListener for both the dialog and the main window, and ChangeListener
 * for tab selection.
 */
public class V2CImageViewer extends JTabbedPane implements ActionListener,
                                       MouseWheelListener,
                                       WindowListener,
                                       ChangeListener {
    /**
     * Direction values for closeUnselectedTabs, which closes tab i when (i - selected) * direction
     * >= 0. With 0 the product is always 0, so every other tab closes. With selected 2 and
     * CLOSE_LEFT, tab 0 gives (0-2)*-1 = 2 and closes, while tab 3 gives -1 and stays.
     */
    static final int CLOSE_OTHER = 0;
    static final int CLOSE_LEFT = -1;
    static final int CLOSE_RIGHT = +1;

    /**
     * Null until the first image is added; windowClosed sets it back to null so the next addImage
     * builds a fresh viewer.
     */
    static V2CImageViewer vImageViewer;
    /**
     * Raw map from V2CLink to its V2CImageViewerPanel; every access synchronizes on the map
     * because contains may run off the event thread. Entries are removed in closeTab and the map
     * is cleared in windowClosed.
     */
    static final HashMap hmLinks = new HashMap();
    /**
     * Set in showFrame from V2CLink.bNotShrinkViewer; when false, the viewer only ever expands and
     * never shrinks.
     */
    static boolean bShrinkable;
    /**
     * When true, clearRefs(false) returns at once and no panel images are released.
     */
    static boolean bGrabImageMemory;
    /**
     * The first number handed out is 1, because getSerialNumber pre-increments.
     */
    static int iSerialNumber;   // for image ordering in JTabbedPane

    /**
     * Recreated by every showFrame call; any older dialog is disposed first.
     */
    JDialog jDialog;
    /**
     * Captured after the dialog is shown, so saveWindowGeometry can turn a stored content height
     * back into an outer window height.
     */
    Insets insDialog;
    /**
     * These two flags make setShrink, right after the dialog is first shown or reshown, just mark
     * the state and activate the main window instead of resizing.
     */
    boolean bDialogShown;
    boolean bDialogRestored;
    /**
     * These four fields limit tab repaints to about one every 200 ms; see requestRepaintTab.
     */
    Timer tRepaintTimer;
    volatile boolean bRepaintTimerRunning;
    volatile long ltLastRepaint;
    Rectangle2D rTabBounds;
    /**
     * After an expand, the resize timer re-packs the dialog up to nResizeCount times while its
     * size still equals dShrinked.
     */
    Timer tResizeTimer;
    int nResizeCount;
    Dimension dShrinked;
    /**
     * Full, unshrunk dialog bounds, saved as rectangle 'B'; rNormalBounds holds the bounds before
     * maximizing and is saved as 'N'.
     */
    Rectangle rDialogBounds;
    /**
     * Non-null exactly while the viewer is shrunk; holds the content size to restore on expand.
     */
    Dimension dFullSize;
    Dimension dRestoredSize;
    Rectangle rNormalBounds;
    boolean bDialogMaximized;
    /**
     * Last selected panel; stateChanged releases its image reference when the selection moves
     * away.
     */
    V2CImageViewerPanel vCurrentPanel;
    V2CCheckBoxRenderer vCheckBoxRenderer;
    /**
     * True while at least one tab is checked. isInCheckBox ignores clicks when it is false.
     */
    boolean bDrawCheckBox;

    //----- Static ----------------------------------------

    static V2CImageViewer getInstance() {
        return vImageViewer;
    }

    /**
     * Synchronized on the class, so callers on different threads always get distinct, increasing
     * numbers.
     */
    static synchronized int getSerialNumber() {
        return ++iSerialNumber;
    }

    /**
     * Reads the instance once into a local, so the null check and the call see the same object.
     * Passing false keeps the selected tab's image and respects bGrabImageMemory.
     */
    static void clearRefs() {
        V2CImageViewer v = vImageViewer;
        if (v != null)
            v.clearRefs(false);
    }

    /**
     * Safe to call from any thread because it reads the map under its lock.
     */
    static boolean contains(V2CLink vl) {
        synchronized (hmLinks) {
            return hmLinks.containsKey(vl);
        }
    }

    static void notifyLinkStateChange(V2CLink vl) {
        V2CImageViewer v = vImageViewer;
        if (v != null)
            v.linkStateChanged(vl);
    }

    /**
     * With no viewer open, shows an error dialog instead of creating an empty window.
     */
    static void showWindow() {
        V2CImageViewer v = vImageViewer;
        if (v == null) {
            V2CSwingUtil.showErrorMessage("画像ビューアで開かれている画像がありません。",
                                          "画像ビューア");
            return;
        }
        v.activateWindow();
    }

    /**
     * Uses the caller's serial number and the default viewer image size, and never selects the new
     * tab.
     */
    static void addImage(V2CLink vl, V2CThreadAndRes vThreadAndRes,
                         int iSerialNumber) {
        addImage(vl, V2CLink.nViewerImageSize, vThreadAndRes, false,
                 iSerialNumber);
    }

    /**
     * Passes -1 so a fresh serial number is drawn for this image.
     */
    static void addImage(V2CLink vl, int iImageSize, V2CThreadAndRes vi,
                         boolean bSelect) {
        addImage(vl, iImageSize, vi, bSelect, -1);
    }

    private static void addImage(final V2CLink vl, final int iImageSize,
                         final V2CThreadAndRes vi, final boolean bSelect,
                         int iSerialNumber) {
        // Ignores null, disabled and NG-listed links, and links that are neither still downloading
        // nor cached.
        if (vl == null)
            return;
        if (! vl.isEnabled())
            return;
        if (vl.isNGFile())
            return;
        if (! (vl.isChecking() || vl.hasImageCache()))
            return;
        // The serial number is drawn on the calling thread before the hand-off, so tab order
        // follows call order.
        final int iSN = iSerialNumber >= 0 ? iSerialNumber : getSerialNumber();
        if (SwingUtilities.isEventDispatchThread()) {
            addImage0(vl, iImageSize, vi, bSelect, iSN);
        } else {
            // invokeAndWait blocks the caller until the tab exists; an interruption or an
            // exception thrown by addImage0 is swallowed.
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        addImage0(vl, iImageSize, vi, bSelect, iSN);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs only on the event thread, which is why the singleton can be created here without a
     * lock.
     */
    private static void addImage0(V2CLink vl, int iImageSize,
                                  V2CThreadAndRes vi, boolean bSelect,
                                  int iSerialNumber) {
        V2CImageViewer v = vImageViewer;
        if (v == null) {
            v = new V2CImageViewer();
            vImageViewer = v;
        }
        v.add(vl, iImageSize, vi, bSelect, iSerialNumber);
    }              

    //----- Instance --------------------------------------

    private V2CImageViewer() {
        // Copied once at construction, so a later change of V2CLink.bGrabViewerImageMemory affects
        // only the next viewer.
        bGrabImageMemory = V2CLink.bGrabViewerImageMemory;
        // Scroll layout keeps the tabs in a single row, which matches the one-tab-high preferred
        // size used when shrinking.
        setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
        setFocusable(false);
        addMouseListener(new PopupListener());
        addMouseWheelListener(this);
        addChangeListener(this);
        // On Windows-type platforms: once the resize timer has recorded dRestoredSize, the next
        // resize event packs again if the dialog is still at the shrunk size. It then clears the
        // marker, so the retry happens only once.
        if (V2CApp.isWinType()) {
            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    Dimension dRestored = dRestoredSize;
                    JDialog jd = jDialog;
                    if (dRestored != null && jd != null) {
                        if (jd.getSize().equals(dShrinked))
                            jd.pack();
                        dRestoredSize = null;
                    }
                }
            });
        }
    }

    /**
     * Acts only when the pointer is above the selected tab's content, that is, over the tab strip.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
        Component c = getSelectedComponent();
        if (c != null) {
            final Rectangle rBounds = c.getBounds();
            if (e.getY() >= rBounds.y)
                return;
        }
        int iAmount;
        switch (e.getScrollType()) {
        // Unit scrolls use getUnitsToScroll (rotation times scroll amount), and block scrolls use
        // the raw rotation. A positive value moves forward and other scroll types are ignored.
        case MouseWheelEvent.WHEEL_UNIT_SCROLL:
            iAmount = e.getUnitsToScroll();
            break;
        case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
            iAmount = e.getWheelRotation();
            break;
        default:
            return;
        }
        if (iAmount != 0)
            selectTab(false, iAmount > 0, e);
    }

    /**
     * The hot area is the bottom-left 4/5 of the checkbox size inside the tab bounds. For a 15x15
     * box and a tab at (100,0,80,40), the area is 12x12: x from 100 to 112 and y from 28 to 40,
     * edges included.
     */
    private boolean isInCheckBox(MouseEvent e) {
        if (! bDrawCheckBox)
            return false;
        final int x = e.getX();
        final int y = e.getY();
        final int iIndex = indexAtLocation(x, y);
        if (iIndex < 0)
            return false;
        final int iHotBoxW = 4 * V2CCheckBoxRenderer.getBoxWidth() / 5;
        final int iHotBoxH = 4 * V2CCheckBoxRenderer.getBoxHeight() / 5;
        Rectangle r = getBoundsAt(iIndex);
        if (r == null)
            return false;
        if (x < r.x || x > r.x + iHotBoxW ||
            y < r.y + r.height - iHotBoxH || y > r.y + r.height)
            return false;
        return true;
    }

    /**
     * JTabbedPane calls updateUI on construction and on look-and-feel changes, so ViewerUI is
     * reinstalled each time.
     */
    public void updateUI() {
        setUI(new ViewerUI());
    }

    /**
     * Either reshows an existing tab or builds a new panel and inserts it in serial-number order,
     * then refreshes the dialog title.
     */
    private void add(final V2CLink vl, final int iImageSize,
                     final V2CThreadAndRes vThreadAndRes,
                     final boolean bSelect, int iSerialNumber) {
        JDialog jd = jDialog;
        final boolean bCreating = (jd == null);
        final boolean bIconified = V2CMain.isIconified();
        synchronized (hmLinks) {
            // A link that is already shown is not added twice. The dialog is shown again if
            // hidden, and the tab is selected if requested.
            if (hmLinks.containsKey(vl)) {
                if (! bCreating && ! jd.isVisible()) {
                    // Marks the dialog as reshown without a requested selection, so the next
                    // setShrink only hands focus back to the main window.
                    if (! bSelect || V2CLink.bStartViewerShrinked)
                        bDialogRestored = true;
                    // While the main window is iconified, the dialog is left hidden.
                    if (! bIconified)
                        jd.setVisible(true);
                }
                if (bSelect) {
                    final int iIndex = getIndexOfLink(vl);
                    if (iIndex >= 0) {
                        setSelectedIndex(iIndex);
                        // Focus is taken only when not starting shrunk and the application already
                        // has focus, so adding from the background does not steal focus.
                        if (! bIconified && ! V2CLink.bStartViewerShrinked &&
                            V2CMain.hasFocusInApplication()) {
                            V2CImageViewerPanel vip = getPanelAt(iIndex);
                            vip.requestFocus();
                        }
                    }
                }
                return;
            }
        }
        // Icon sizes are refreshed only when a new dialog is about to be built.
        if (bCreating)
            V2CImageIcon.updateIconSizes();
        V2CImageIcon vi = V2CImageIcon.createIcon(vl, iSerialNumber);
        V2CImageViewerPanel v =
            new V2CImageViewerPanel(vl, iImageSize, vThreadAndRes, this);
        synchronized (hmLinks) {
            hmLinks.put(vl, v);
        }
        JScrollPane jspScrollable = new JScrollPane(v);
        // Scans from the last tab backwards and inserts after the first tab with a smaller serial,
        // or at index 0 if none. With serials [1,3,7], serial 5 skips 7, finds 3 at index 1 and
        // goes to index 2, giving [1,3,5,7].
        for (int i = getTabCount() - 1; i >= 0; i--) {
            int iSN = ((V2CImageIcon) getIconAt(i)).getSerialNumber();
            if (iSerialNumber > iSN) {
                insertTab(null, vi, jspScrollable, null, i + 1);
                vi = null;
                break;
            }
        }
        if (vi != null)
            insertTab(null, vi, jspScrollable, null, 0);
        // The first image builds the dialog. vCurrentPanel is seeded so stateChanged has a
        // previous panel to compare against.
        if (bCreating) {
            vCurrentPanel = v;
            showFrame(bSelect);
        } else {
            if (! jd.isVisible()) {
                if (! bSelect || V2CLink.bStartViewerShrinked)
                    bDialogRestored = true;
                if (! bIconified)
                    jd.setVisible(true);
            }
            if (bSelect) {
                setSelectedIndex(getTabCount() - 1);
                if (! bIconified && ! V2CLink.bStartViewerShrinked &&
                    V2CMain.hasFocusInApplication()) {
                    v.requestFocus();
                }
            }
        }
        setDialogTitle();
    }

    V2CImageViewerPanel getSelectedPanel() {
        return getPanelAt(getSelectedIndex());
    }

    /**
     * Each tab's component is a JScrollPane whose view is the panel; an index out of range gives
     * null.
     */
    V2CImageViewerPanel getPanelAt(int iIndex) {
        if (iIndex < 0 || iIndex >= getTabCount())
            return null;
        JScrollPane jsp = (JScrollPane) getComponentAt(iIndex);
        return (V2CImageViewerPanel) jsp.getViewport().getView();
    }

    /**
     * Compares links by identity, searching from the last tab; returns -1 when the link has no
     * tab.
     */
    int getIndexOfLink(V2CLink vl) {
        for (int i = getTabCount() - 1; i >= 0; i--) {
            V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
            if (vi.getLink() == vl)
                return i;
        }
        return -1;
    }

    /**
     * Ignores links without a tab. The tab is repainted only when its icon reports a change, and
     * the title is updated when this is the selected tab. Exceptions are swallowed.
     */
    void downloadStateChanged(V2CLink vl) {
        V2CImageViewerPanel v;
        synchronized (hmLinks) {
            v = (V2CImageViewerPanel) hmLinks.get(vl);
        }
        if (v == null)
            return;
        try {
            int iIndex = getIndexOfLink(vl);
            if (iIndex >= 0) {
                V2CImageIcon vi = (V2CImageIcon) getIconAt(iIndex);
                if (vi.downloadStateChanged(vl)) {
                    Rectangle r = getBoundsAt(iIndex);
                    if (r != null)
                        requestRepaintTab(r);
                }
            }
            if (iIndex == getSelectedIndex())
                setDialogTitle();
        } catch (Exception e) {}
    }

    /**
     * Repaints at once when more than 200 ms have passed since the last repaint. Otherwise it
     * stores the area and starts a one-shot 200 ms timer, whose actionPerformed branch repaints
     * it. Requests arriving while that timer is pending return at once. For example, a repaint at
     * 1000 ms and a request at 1100 ms cause a deferred repaint around 1300 ms.
     */
    private synchronized void requestRepaintTab(Rectangle r) {
        if (bRepaintTimerRunning)
            return;
        final long ct = System.currentTimeMillis();
        if (ct > ltLastRepaint + 200) {
            ltLastRepaint = ct;
            repaint(r);
            return;
        }
        bRepaintTimerRunning = true;
        if (rTabBounds != null)
            rTabBounds = rTabBounds.createUnion(r);
        else
            rTabBounds = r;
        Timer t = tRepaintTimer;
        if (t == null) {
            t = new Timer(200, this);
            t.setRepeats(false);
            tRepaintTimer = t;
        }
        if (! t.isRunning())
            t.start();
    }

    /**
     * A link that is disabled, NG-listed or no longer in history loses its tab. Otherwise its
     * panel is told whether it is selected, and every tab whose thumbnail changed is repainted.
     */
    void linkStateChanged(V2CLink vl) {
        V2CImageViewerPanel v;
        synchronized (hmLinks) {
            v = (V2CImageViewerPanel) hmLinks.get(vl);
        }
        if (v == null)
            return;
        try {
            if (! vl.isEnabled() || vl.isNGFile() ||
                ! vl.containedInHistory()) {
                int iIndex = getIndexOfLink(vl);
                if (iIndex >= 0)
                    closeTab(iIndex);
                return;
            }
            boolean bSelected = v == getSelectedPanel();
            v.linkStateChanged(bSelected);
            if (bSelected)
                setDialogTitle();
            for (int i = getTabCount() - 1; i >= 0; i--) {
                V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
                if (vi.thumbnailImageUpdated(vl)) {
                    Rectangle r = getBoundsAt(i);
                    repaint(r);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Compares image sets by identity: the selected panel repaints when it shows this set, and so
     * does every tab whose icon uses it.
     */
    void imageUpdated(V2CImageSet vi) {
        V2CImageViewerPanel v = getSelectedPanel();
        if (v != null && vi == v.getImageSet(true))
            v.repaint();
        for (int i = getTabCount() - 1; i >= 0; i--) {
            V2CImageIcon vii = (V2CImageIcon) getIconAt(i);
            if (vi == vii.getImageSet()) {
                Rectangle r = getBoundsAt(i);
                repaint(r);
            }
        }
    }

    void performAction(String strActionCommand) {
        if (strActionCommand == null)
            return;
        if (strActionCommand.equals("CloseOldTab")) {
            closeOldTabs();
        } else if (strActionCommand.equals("RemoveAllLinkHistory")) {
            removeAllLinkHistory();
        } else if (strActionCommand.equals("CheckToHere")) {
            int idx = getSelectedIndex();
            if (idx < 0)
                return;
            for (int i = idx; i >= 0; i--) {
                V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
                vi.setChecked(true);
            }
            bDrawCheckBox = true;
            repaint();
        } else if (strActionCommand.equals("CheckFromHere")) {
            int idx = getSelectedIndex();
            if (idx < 0)
                return;
            for (int i = getTabCount() - 1; i >= idx; i--) {
                V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
                vi.setChecked(true);
            }
            bDrawCheckBox = true;
            repaint();
        } else if (strActionCommand.equals("ClearCheckFromHere")) {
            int idx = getSelectedIndex();
            if (idx < 0)
                return;
            for (int i = getTabCount() - 1; i >= idx; i--) {
                V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
                vi.setChecked(false);
            }
            // After clearing from the selected tab rightwards, the checkbox flag stays on only if
            // some tab to the left is still checked.
            boolean b = false;
            for (int i = idx - 1; i >= 0; i--) {
                V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
                if (vi.isChecked()) {
                    b = true;
                    break;
                }
            }
            bDrawCheckBox = b;
            repaint();
        } else if (strActionCommand.equals("InvertAllCheck")) {
            // Each tab's check is flipped, and the flag is on if any tab ends up checked.
            boolean b = false;
            for (int i = getTabCount() - 1; i >= 0; i--) {
                V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
                boolean bChecked = ! vi.isChecked();
                if (bChecked)
                    b = true;
                vi.setChecked(bChecked);
            }
            bDrawCheckBox = b;
            repaint();
        } else if (strActionCommand.equals("ClearAllCheck")) {
            bDrawCheckBox = false;
            for (int i = getTabCount() - 1; i >= 0; i--) {
                V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
                vi.setChecked(false);
            }
            repaint();
        } else if (strActionCommand.equals("CloseTabWithoutCheck")) {
            // Closes from the end so each removal leaves lower, unvisited indices unchanged.
            // Closing the last remaining tab disposes the whole window.
            for (int i = getTabCount() - 1; i >= 0; i--) {
                V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
                if (! vi.isChecked())
                    closeTab(i);
            }
        }
    }

    void toggleCheckSelectedTab() {
        int iIndex = getSelectedIndex();
        if (iIndex < 0)
            return;
        V2CImageIcon vi = (V2CImageIcon) getIconAt(iIndex);
        vi.setChecked(! vi.isChecked());
        checkDrawCheckBox();
        repaint();
    }

    /**
     * Stops at the first checked tab; the flag is false when there are no tabs.
     */
    void checkDrawCheckBox() {
        boolean b = false;
        for (int i = getTabCount() - 1; i >= 0; i--) {
            V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
            if (vi.isChecked()) {
                b = true;
                break;
            }
        }
        bDrawCheckBox = b;
    }

    boolean getDrawCheckBox() {
        return bDrawCheckBox;
    }

    /**
     * With bCloseWindowHoldingTab the dialog is only hidden and keeps its tabs; otherwise it is
     * disposed.
     */
    void closeWindow() {
        if (V2CLink.bCloseWindowHoldingTab) {
            JDialog jd = jDialog;
            if (jd != null)
                jd.setVisible(false);
        } else {
            closeAllTabs();
        }
    }

    /**
     * Closes tabs whose link is neither downloading nor cached. It keeps response code 3 when
     * bNETimeOut is set and 503 when bNE503 is set.
     */
    void closeErrorTabs() {
        final boolean bNETimeOut = V2CLink.bNETimeOut;
        final boolean bNE503 = V2CLink.bNE503;
        for (int i = getTabCount() - 1; i >= 0; i--) {
            V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
            V2CLink vl = vi.getLink();
            if (vl.isChecking() || vl.hasImageCache())
                continue;
            if (bNETimeOut || bNE503) {
                int iResponseCode = vl.getResponseCode();
                if ((bNETimeOut && iResponseCode == 3) ||
                    (bNE503 && iResponseCode == 503))
                    continue;
            }
            closeTab(i);
        }
    }

    /**
     * Closes only finished, cached links that are not marked new; downloading and uncached tabs
     * stay.
     */
    void closeOldTabs() {
        for (int i = getTabCount() - 1; i >= 0; i--) {
            V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
            V2CLink vl = vi.getLink();
            if (vl.isChecking() || ! vl.hasImageCache() ||
                vl.isNewImage())
                continue;
            closeTab(i);
        }
    }

    void removeAllLinkHistory() {
        // Links are collected before the window is closed, and their history entries are deleted
        // afterwards.
        ArrayList vList = new ArrayList();
        for (int i = getTabCount() - 1; i >= 0; i--) {
            V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
            vList.add(vi.getLink());
        }
        V2CLink.setImageViewerShown(false);
        closeAllTabs();
        for (int i = vList.size() - 1; i >= 0; i--) {
            V2CLink vl = (V2CLink) vList.get(i);
            vl.deleteHistory();
        }
    }

    /**
     * bForce true releases every panel's image, as windowClosed does. False skips the selected tab
     * and does nothing while bGrabImageMemory is set.
     */
    void clearRefs(boolean bForce) {
        if (! bForce && bGrabImageMemory)
            return;
        final int iSelectedIndex = bForce ? -1 : getSelectedIndex();
        for (int i = getTabCount() - 1; i >= 0; i--) {
            if (i == iSelectedIndex)
                continue;
            V2CImageViewerPanel v = getPanelAt(i);
            v.resetImage(false);
        }
    }

    /**
     * Tabs are not removed one by one. Disposing the dialog leads to windowClosed, which clears
     * the map and the singleton.
     */
    void closeAllTabs() {
        disposeWindow();
    }

    void closeSelectedTab() {
        int i = getSelectedIndex();
        if (i >= 0)
            closeTab(i);
    }

    void closeUnselectedTabs(int iDirection) {
        int iSelectedIndex = getSelectedIndex();
        if (iSelectedIndex < 0)
            return;
        for (int i = getTabCount() - 1; i >= 0; i--) {
            if (i == iSelectedIndex)
                continue;
            if ((i - iSelectedIndex) * iDirection >= 0)
                closeTab(i);
        }
    }

    void closeTab(V2CLink vl) {
        int i = getIndexOfLink(vl);
        if (i >= 0)
            closeTab(i);
    }

    /**
     * Closing the only remaining tab disposes the window instead of leaving an empty dialog. The
     * checkbox flag is recomputed only if the removed tab was checked.
     */
    void closeTab(int i) {
        int iTabs = getTabCount();
        if (iTabs <= 1) {
            closeAllTabs();
        } else {
            V2CImageViewerPanel v = getPanelAt(i);
            V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
            remove(i);
            if (v != null) {
                synchronized (hmLinks) {
                    hmLinks.remove(v.getLink());
                }
            }
            if (bDrawCheckBox && vi != null && vi.isChecked())
                checkDrawCheckBox();
            setDialogTitle();
        }
    }

    /**
     * bEdge jumps to the first or last tab. Otherwise the selection steps one tab with
     * wrap-around, and fewer than two tabs means nothing happens.
     */
    void selectTab(boolean bEdge, boolean bForward, MouseWheelEvent e) {
        int n = getTabCount();
        if (n < 2)
            return;
        if (bEdge) {
            setSelectedIndex(bForward ? n - 1 : 0);
            return;
        }
        int i = getSelectedIndex();
        if (i < 0)
            return;
        if (bForward)
            i++;
        else
            i--;
        // With n = 4, forward from 3 gives i = 4 and iNext = 0, and backward from 0 gives i = -1
        // and iNext = 3; both count as a wrap. Wrapping is refused only for a wheel event without
        // Shift when bDontWrapTabSelection is set.
        int iNext = (i + n) % n;
        boolean bRet = bForward ? iNext == 0 : i < 0;
        if (! bRet || ! V2CLink.bDontWrapTabSelection || e == null ||
            e.isShiftDown())
            setSelectedIndex(iNext);
        // Beeps on a wrap when warnings are on, but not for wheel events while wrapping is
        // disabled.
        if (V2CLink.bWarnWrapTabSelection && bRet &&
            (! V2CLink.bDontWrapTabSelection || e == null))
            Toolkit.getDefaultToolkit().beep();
    }

    V2CCheckBoxRenderer getCheckBoxRenderer() {
        V2CCheckBoxRenderer r = vCheckBoxRenderer;
        if (r == null) {
            r = new V2CCheckBoxRenderer();
            vCheckBoxRenderer = r;
        }
        return r;
    }

    /**
     * Returns checked links in tab order, left to right, or null rather than an empty array;
     * callers test for null.
     */
    private V2CLink[] getCheckedLinks() {
        ArrayList vArrayList = new ArrayList();
        for (int i = 0; i < getTabCount(); i++) {
            V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
            if (vi.isChecked()) {
                V2CLink vl = vi.getLink();
                if (vl != null)
                    vArrayList.add(vl);
            }
        }
        return vArrayList.size() > 0 ?
            (V2CLink[]) vArrayList.toArray(new V2CLink[vArrayList.size()]) :
            null;
    }

    /**
     * Only the "VC" scope (checked tabs) is handled. URLs are joined with newlines and the
     * trailing one is dropped, so two links give "a\nb".
     */
    void copyLinkLocation(String strTargetScope) {
        if (strTargetScope == null)
            return;
        if (strTargetScope.equals("VC")) {
            V2CLink[] vls = getCheckedLinks();
            if (vls == null)
                return;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < vls.length; i++) {
                sb.append(vls[i].getURLString());
                sb.append('\n');
            }
            if (sb.length() > 0) {
                String s = sb.substring(0, sb.length() - 1);
                V2CMain.copyString(s);
            }
        }
    }

    void disableLink(String strTargetScope) {
        if (strTargetScope == null)
            return;
        if (strTargetScope.equals("VC")) {
            V2CLink[] vls = getCheckedLinks();
            if (vls == null)
                return;
            for (int i = vls.length - 1; i >= 0; i--)
                vls[i].disable();
        }
    }

    /**
     * bInstantly uses an empty comment; otherwise the user is asked, and a null reply cancels the
     * whole action.
     */
    void addToNGFile(String strTargetScope, boolean bInstantly) {
        if (strTargetScope == null)
            return;
        if (strTargetScope.equals("VC")) {
            V2CLink[] vls = getCheckedLinks();
            if (vls == null)
                return;
            String strComment;
            if (bInstantly) {
                strComment = "";
            } else {
                strComment = V2CNGFileItem.getInputComment();
                if (strComment == null)
                    return;
            }
            for (int i = vls.length - 1; i >= 0; i--)
                vls[i].addToNGFile(strComment);
        }
    }

    void deleteLinkCache(String strTargetScope) {
        if (strTargetScope == null)
            return;
        if (strTargetScope.equals("VC")) {
            V2CLink[] vls = getCheckedLinks();
            if (vls == null)
                return;
            for (int i = vls.length - 1; i >= 0; i--)
                vls[i].deleteHistory();
        }
    }

    /**
     * Acts on the checked tabs whatever the scope. It repaints both this viewer and the active
     * thread panel so protection marks update.
     */
    void setProtectCache(boolean b) {
            V2CLink[] vls = getCheckedLinks();
            if (vls == null)
                return;
            for (int i = vls.length - 1; i >= 0; i--)
                vls[i].setProtectCache(b);
            repaint();
            V2CThreadPanel.repaintActivePanel(true);
    }

    /**
     * "VC" saves checked tabs and "VA" saves all tabs. Tabs missing a link or thread item are
     * skipped, which keeps the two arrays aligned index by index.
     */
    void saveImage(String strTargetScope, File vDir, boolean bInstantly) {
        if (strTargetScope == null)
            return;
        boolean bAllItems;
        if (strTargetScope.equals("VC"))
            bAllItems = false;
        else if (strTargetScope.equals("VA"))
            bAllItems = true;
        else
            return;
        ArrayList vLinkArray = new ArrayList();
        ArrayList vThreadItemArray = new ArrayList();
        for (int i = 0; i < getTabCount(); i++) {
            V2CImageIcon vi = (V2CImageIcon) getIconAt(i);
            if (! bAllItems && ! vi.isChecked())
                continue;
            V2CLink vl = vi.getLink();
            V2CImageViewerPanel v = getPanelAt(i);
            V2CThreadItem vTreadItem = v.getThreadItem();
            if (vl != null && vTreadItem != null) {
                vLinkArray.add(vl);
                vThreadItemArray.add(vTreadItem);
            }
        }
        Window wInvoker = (jDialog != null ? jDialog : V2CMain.v2cMain);
        int iSize = vLinkArray.size();
        if (iSize == 0)
            return;
        V2CLink.saveImages((V2CLink[]) vLinkArray.toArray(new V2CLink[iSize]),
                           wInvoker, vDir,
                           (V2CThreadItem[])
                           vThreadItemArray.toArray(new V2CThreadItem[iSize]),
                           bInstantly);
    }

    /**
     * Reads the saved base 'B' and normal 'N' rectangles and picks the screen under the center of
     * the saved or main-window rectangle. Without saved bounds it uses 80% of that screen with a
     * 10% margin: on 1920x1080 the bounds are (192,108,1536,864).
     */
    void showFrame(boolean bSelect) {
        V2CPackedPropValue vPPV = V2CApp.getUserProperty().
            getPackedValue("ImageViewer.Conf");
        Rectangle rBase = null;
        Rectangle rBaseNormal = null;
        if (vPPV != null) {
            rBase = vPPV.getRectangle('B');
            rBaseNormal = vPPV.getRectangle('N');
        }
        bShrinkable = ! V2CLink.bNotShrinkViewer;
        JDialog jd = jDialog;
        if (jd != null)
            jd.dispose();
        // Registers as listener on the dialog and the main window, so activating either one drives
        // shrinking and expanding.
        jd = new JDialog(V2CMain.v2cMain, false);
        jDialog = jd;
        jd.getRootPane().enableInputMethods(false);
        jd.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        final Container c = jd.getContentPane();
        c.add(this);
        Rectangle rParent = V2CMain.v2cMain.getBounds();
        Rectangle rCheck = rBase != null ? rBase : rParent;
        Rectangle rScreen =
            V2CSwingUtil.getScreenBoundsAt(rCheck.x + rCheck.width / 2,
                                           rCheck.y + rCheck.height / 2);
        if (rBase != null) {
            checkDialogBounds(rBase, rScreen);
        } else {
            final int iW = rScreen.width;
            final int iH = rScreen.height;
            rBase = new Rectangle((int) (0.1 * iW), (int) (0.1 * iH),
                                  (int) (0.8 * iW), (int) (0.8 * iH));
        }
        if (rBaseNormal != null) {
            checkDialogBounds(rBaseNormal, rScreen);
        } else {
            rBaseNormal = rBase;
        }
        if (c instanceof JComponent)
            V2CInputMap.setKeyBind((JComponent) c,
                                   JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "Global");
        rDialogBounds = rBase;
        rNormalBounds = rBaseNormal;
        jd.addWindowListener(this);
        V2CMain.v2cMain.addWindowListener(this);
        setDialogTitle();
        // The first pack makes the dialog displayable so getInsets returns its real frame insets.
        // The second pack uses the width minus those insets, and dFullSize stores the content size
        // to restore on expand.
        if (bShrinkable && (! bSelect || V2CLink.bStartViewerShrinked)) {
            jd.setLocation(rBase.x, rBase.y);
            int iWidth = rBase.width;
            setPreferredSize(new Dimension(iWidth, V2CImageIcon.getTabHeight()));
            jd.pack();
            Insets ins = jd.getInsets();
            iWidth -= (ins.left + ins.right);
            dFullSize = new Dimension(iWidth, rBase.height - ins.top - ins.bottom);
            setPreferredSize(new Dimension(iWidth, V2CImageIcon.getTabHeight()));
            jd.pack();
        } else {
            // A non-shrunk start counts as already shown unless the settings ask for a shrunk
            // start.
            bDialogShown = ! V2CLink.bStartViewerShrinked;
            jd.setBounds(rBase);
        }
        if (! V2CMain.isIconified())
            jd.setVisible(true);
        insDialog = jd.getInsets();
        V2CLink.setImageViewerShown(true);
    }

    /**
     * Modifies r in place: it first limits the size to the screen, then moves it inside. On screen
     * (0,0,1920,1080), r = (1800,100,400,300) gets x = 1920-400 = 1520.
     */
    void checkDialogBounds(Rectangle r, Rectangle rScreen) {
        if (r == null || rScreen == null)
            return;
        final int iWidth = rScreen.width;
        final int iHeight = rScreen.height;
        if (r.width > iWidth)
            r.width = iWidth;
        if (r.height > iHeight)
            r.height = iHeight;
        if (r.x < rScreen.x)
            r.x = rScreen.x;
        else if (r.x + r.width > rScreen.x + rScreen.width)
            r.x = rScreen.x + rScreen.width - r.width;
        if (r.y < rScreen.y)
            r.y = rScreen.y;
        else if (r.y + r.height > rScreen.y + rScreen.height)
            r.y = rScreen.y + rScreen.height - r.height;
    }

    /**
     * Does nothing while the main window is iconified. A visible dialog gets focus back on its
     * last focus owner; a hidden one is shown.
     */
    void activateWindow() {
        if (V2CMain.isIconified())
            return;
        JDialog jd = jDialog;
        if (jd == null)
            return;
        if (jd.isVisible()) {
            Component c = jd.getMostRecentFocusOwner();
            if (c != null)
                c.requestFocus();
        } else {
            jd.setVisible(true);
        }
    }

    /**
     * Builds "(index/count) state: status"; the third of five tabs starts with "(3/5) ".
     */
    void setDialogTitle() {
        final int iIndex = getSelectedIndex();
        if (iIndex < 0)
            return;
        V2CImageIcon vi = (V2CImageIcon) getIconAt(iIndex);
        if (vi == null)
            return;
        V2CImageViewerPanel v = getPanelAt(iIndex);
        if (v == null)
            return;
        JDialog jd = jDialog;
        if (jd == null)
            return;
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append(iIndex + 1);
        sb.append("/");
        sb.append(getTabCount());
        sb.append(") ");
        sb.append(vi.getStateString());
        sb.append(": ");
        v.appendStatusString(sb);
        jd.setTitle(sb.toString());
    }

    //----- ActionListner implementation ------------------

    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        // Resize retry: stops if the viewer was shrunk again. Once the dialog leaves the shrunk
        // size, that size is stored for the component listener and retries stop. Otherwise it
        // re-packs and reschedules, at most 30 times at 100 ms, about 3 seconds.
        if (o == tResizeTimer) {
            if (dFullSize != null)
                return;
            JDialog jd = jDialog;
            Dimension dShrinked = this.dShrinked;
            if (jd == null || nResizeCount <= 0 || dShrinked == null)
                return;
            Dimension dSize = jd.getSize();
            if (! dSize.equals(dShrinked)) {
                dRestoredSize = dSize;
                return;
            }
            nResizeCount--;
            jd.pack();
            tResizeTimer.start();
        } else if (o == tRepaintTimer) {
            // Locks the same monitor as requestRepaintTab, so the flag, timestamp and stored area
            // change together.
            synchronized (this) {
                bRepaintTimerRunning = false;
                ltLastRepaint = System.currentTimeMillis();
                Rectangle2D r = rTabBounds;
                if (r != null) {
                    rTabBounds = null;
                    repaint(r.getBounds());
                }
            }
        }
    }

    /**
     * Toggles maximize. When shrunk, the test uses the full size, and a window within 2 px of the
     * screen counts as maximized and returns to its normal bounds. Otherwise the current bounds
     * are remembered and the dialog fills the screen.
     */
    void maximizeWindow() {
        JDialog jd = jDialog;
        if (jd == null)
            return;
        Rectangle r = jd.getBounds();
        Rectangle rScreen =
            V2CSwingUtil.getScreenBoundsAt(r.x + r.width / 2,
                                           r.y + r.height / 2);
        if (rScreen == null)
            return;
        Dimension d = dFullSize;
        if (d != null)
            r.setSize(d);
        if (r.width >= rScreen.width - 2 &&
            r.height >= rScreen.height - 2) {
            if (rNormalBounds != null)
                jd.setBounds(rNormalBounds);
            else if (d != null)
                jd.setSize(d);
        } else {
            rNormalBounds = r;
            bDialogMaximized = true;
            jd.setBounds(rScreen);
        }
    }

    boolean isShrinked() {
        return dFullSize != null;
    }

    /**
     * Shrinking is refused when not shrinkable. The first call after the dialog is shown or
     * reshown only marks it shown and activates the main window, and the work runs later on the
     * event queue.
     */
    void setShrink(boolean bShrink) {
        if (bShrink && ! bShrinkable)
            return;
        final boolean bCurrentDialogShown = bDialogShown && ! bDialogRestored;
        if (! bCurrentDialogShown) {
            bDialogShown = true;
            bDialogRestored = false;
        }
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    if (bCurrentDialogShown)
                        setShrink0(bShrink);
                    else
                        V2CMain.v2cMain.activateWindow();
                }
            });
    }

    /**
     * When shrinkable, it acts only when the requested state differs from the current one; when
     * not shrinkable, it only expands.
     */
    private void setShrink0(boolean bShrink) {
        Dimension d = dFullSize;
        boolean b = d != null;
        boolean bDoShrink =
            bShrinkable ? (bShrink != b) : (! bShrink && b);
        if (! bDoShrink)
            return;
        JDialog jd = jDialog;
        if (jd == null)
            return;
        boolean bShrinking = bShrink;
        jd.getContentPane();
        // Shrinking remembers the dialog bounds and content size, then packs to one tab row.
        if (bShrinking) {
            dShrinked = null;
            rDialogBounds = jd.getBounds();
            Rectangle r = getBounds();
            dFullSize = new Dimension(r.width, r.height);
            setPreferredSize(new Dimension(r.width, V2CImageIcon.getTabHeight()));
            invalidate();
            jd.pack();
        } else {
            // The restored height is at least 50 px more than the tab strip. With a 30 px strip
            // and a stored height of 40, it becomes 80.
            Dimension dShrinked = jd.getSize();
            int iHeight = getHeight();
            if (d.height < iHeight + 50)
                d.height = iHeight + 50;
            setPreferredSize(d);
            invalidate();
            jd.pack();
            this.dShrinked = dShrinked;
            dFullSize = null;
            nResizeCount = 30;
            Timer t = tResizeTimer;
            if (t == null) {
                t = new Timer(100, this);
                t.setRepeats(false);
                tResizeTimer = t;
            }
            t.start();
        }
    }

    /**
     * Prefers rDialogBounds. Otherwise it uses the current bounds and, when shrunk, rebuilds the
     * outer height from the stored content height plus the insets.
     */
    private void saveWindowGeometry(JDialog jd) {
        V2CProperty p = V2CMain.getUserProperty();
        V2CPackedPropValue vPPV =
            p.getPackedValue("ImageViewer.Conf");
        if (vPPV == null)
            vPPV = new V2CPackedPropValue();
        Rectangle rBase = rDialogBounds;
        if (rBase == null) {
            Dimension d = dFullSize;
            rBase = jd.getBounds();
            if (d != null && insDialog != null)
                rBase.height = d.height + insDialog.top + insDialog.bottom;
        }
        vPPV.setRectangle('B', rBase);
        Rectangle rBaseNormal = rNormalBounds;
        if (rBaseNormal != null)
            vPPV.setRectangle('N', rBaseNormal);
        p.putPackedValue("ImageViewer.Conf", vPPV);
    }

    void disposeWindow() {
        JDialog jd = jDialog;
        if (jd == null)
            return;
        // Bounds are recorded only when not shrunk, so the saved height is never the tab-strip
        // height.
        if (dFullSize == null)
            rDialogBounds = jd.getBounds();
        jd.dispose();
    }

    //----- WindowListener implementation -----------------

    public void windowOpened(WindowEvent e) {}

    /**
     * Runs when either window is closing, since the listener is on both. With tab holding, only
     * geometry is saved and HIDE_ON_CLOSE hides the dialog; otherwise the dialog is disposed.
     */
    public void windowClosing(WindowEvent e) {
        JDialog jd = jDialog;
        if (jd == null)
            return;
        if (dFullSize == null)
            rDialogBounds = jd.getBounds();
        if (V2CLink.bCloseWindowHoldingTab)
            saveWindowGeometry(jd);
        else
            jd.dispose();
    }

    /**
     * Tears down the singleton and the map, detaches from both windows, saves geometry and
     * releases every panel image.
     */
    public void windowClosed(WindowEvent e) {
        vImageViewer = null;
        V2CLink.setImageViewerShown(false);
        V2CMain.v2cMain.removeWindowListener(this);
        synchronized (hmLinks) {
            hmLinks.clear();
        }
        JDialog jd = jDialog;
        if (jd == null)
            return;
        jd.removeWindowListener(this);
        jd.getContentPane().remove(this);
        saveWindowGeometry(jd);
        clearRefs(true);
    }

    public void windowIconified(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {}

    /**
     * Only dialog and main-window activations count. Activating the main window shrinks the viewer
     * and activating the dialog expands it. A non-shrinkable viewer only expands, and its first
     * activation just marks it shown and returns focus to the main window.
     */
    public void windowActivated(WindowEvent e) {
        final Component c = e.getComponent();
        boolean bMain;
        if (c == jDialog) {
            bMain = false;
        } else if (c == V2CMain.v2cMain) {
            bMain = true;
        } else {
            return;
        }
        if (V2CApp.isWinType() && ! V2CApp.getUseJavaLAF())
            UIManager.put("PopupMenu.consumeEventOnClose", Boolean.valueOf(bMain));
        if (! bShrinkable && ! bDialogShown && dFullSize == null) {
            bDialogShown = true;
            V2CMain.v2cMain.activateWindow();
            return;
        }
        dRestoredSize = null;
        boolean bShrinked = dFullSize != null;
        boolean bDoShrink =
            bShrinkable ? (bShrinked != bMain) : (bShrinked && ! bMain);
        if (bDoShrink)
            setShrink(bMain);
    }

    public void windowDeactivated(WindowEvent e) {}

    //----- ChangeListener implementation -----------------

    public void stateChanged(ChangeEvent e) {
        V2CImageViewerPanel last = vCurrentPanel;
        V2CImageViewerPanel v = getSelectedPanel();
        if (v != null && last != null) {
            if (v != last) {
                last.releaseImageReference();
                vCurrentPanel = v;
            }
        }
        setDialogTitle();
    }

    //--------------- Popup menu ---------------------------

    private class PopupListener extends V2CPopupListener {
        /**
         * Single click inside a tab's checkbox toggles the selected tab's check, and a double
         * click closes the clicked tab. Shift with button 1 turns on mosaic for the panel under
         * the pointer. The superclass still handles every press.
         */
        public void mousePressed(MouseEvent e) {
            if (isDefined(e)) {
                if (V2CSwingUtil.isSimpleClick(e)) {
                    if (isInCheckBox(e))
                        toggleCheckSelectedTab();
                } else if (V2CSwingUtil.isSimpleClick(e, 2)) {
                    final int iIndex = indexAtLocation(e.getX(), e.getY());
                    if (iIndex >= 0)
                        closeTab(iIndex);
                } else if (e.getButton() == MouseEvent.BUTTON1 &&
                           e.isShiftDown()) {
                    final int iIndex = indexAtLocation(e.getX(), e.getY());
                    V2CImageViewerPanel v = getPanelAt(iIndex);
                    if (v != null)
                        v.setMosaic(true);
                }
            }
            super.mousePressed(e);
        }

        /**
         * Syncs the check-toggle action with the tab under the pointer. The menu is chosen by
         * where the click landed: checkbox area, tab, or empty strip.
         */
        JPopupMenu getPopupMenu(MouseEvent e) {
            String strMenu;
            final int iIndex = indexAtLocation(e.getX(), e.getY());
            if (iIndex >= 0) {
                boolean bIsChecked =
                    ((V2CImageIcon) getIconAt(iIndex)).isChecked();
                V2CAction.setSelected("ToggleCheckViewerTab", bIsChecked);
            }
            if (iIndex >= 0) {
                if (isInCheckBox(e)) {
                    strMenu = "ImageTabCheck";
                    V2CAction.setEnabled("DisableLinkM", true);
                    V2CAction.setEnabled("AddToNGFile", true);
                } else {
                    strMenu = "ImageViewerTab";
                }
            } else {
                strMenu = "ImageViewerNoTab";
            }
            return V2CMain.getPopupMenu(strMenu);
        }
    }

    //--------------- Tab UI -------------------------------

    private static final Insets insZero = new Insets(0, 0, 0, 0);

    /**
     * Zero tab insets let the icon fill the whole tab. paintIcon tells each V2CImageIcon whether
     * its tab is selected before it is painted.
     */
    private static class ViewerUI extends BasicTabbedPaneUI {
        protected Insets getTabInsets(int tabPlacement, int tabIndex) {
            return insZero;
        }

        protected void paintIcon(Graphics g, int tabPlacement, int tabIndex,
                                 Icon icon, Rectangle iconRect, boolean isSelected) {
            if (icon instanceof V2CImageIcon) {
                V2CImageIcon vi = (V2CImageIcon) icon;
                vi.setSelected(isSelected);
            }
            super.paintIcon(g, tabPlacement, tabIndex, icon, iconRect,
                            isSelected);
        }
    }
}
