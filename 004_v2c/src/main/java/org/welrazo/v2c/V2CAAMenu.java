/*
 * Provides a popup menu whose items insert text into a V2CWriteMessagePanel when chosen and show a
 * floating preview window beside whichever item is armed. Arming an item, reported through
 * stateChanged, fills and positions the preview; disarming starts a 100 ms one-shot timer whose
 * expiry hides it. A mouse move that mouseMovedAction accepts, or the menu closing, hides the
 * preview at once. The preview window, its text area and the close timer are created together on
 * the first preview and reused afterwards.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Acts as the ActionListener for both its items and its own close timer, so actionPerformed tells
 * them apart by source before passing anything else to the superclass.
 */
abstract class V2CAAMenu extends V2CScrollablePopupMenu 
    implements ActionListener, ChangeListener, PopupMenuListener {
    private static final boolean bUseChangeEvent = true;

    V2CWriteMessagePanel vWriteMessagePanel;
    JTextArea jtaAA;
    /**
     * Last base font applied, compared by identity so the 16-point derived font is rebuilt only
     * when the base font object changes.
     */
    Font fAAFont;

    Timer tCloseTimer;
    private JWindow jWindow;

    V2CAAMenu() {
        addPopupMenuListener(this);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        // Item choice wins over everything else: the item's insert string goes to the panel.
        if (src instanceof AAMenuItem) {
            vWriteMessagePanel.generateReferenceAndInsertText(
                                ((AAMenuItem) src).getInsertString());
        }
        else if (src == tCloseTimer) {
            jWindow.setVisible(false);
        }
        else {
            super.actionPerformed(e);
        }
    }

    /**
     * Shows the item's popup string in the preview window; a null popup string leaves any current
     * preview as it is.
     */
    void popupAAPreview(AAMenuItem aaMI) {
        String sAAText = aaMI.getPopupString();
        if (sAAText == null) return;

        JWindow jWindow;
        JTextArea jtaAA;

        jWindow = this.jWindow;
        jtaAA   = this.jtaAA;
        // First call builds the window, text area and a non-repeating 100 ms timer that reports
        // back to actionPerformed; later calls reuse them.
        if (jWindow == null) {
            jWindow = new JWindow(V2CMain.v2cMain);
            this.jWindow = jWindow;
            jtaAA = new JTextArea();
            jtaAA.setFocusable(false);
            jtaAA.setEditable(false);
            jtaAA.setMargin(new Insets(5,5,5,5));
            jtaAA.setBackground(new Color(1f, 1f, 0.9f));
            jWindow.setContentPane(jtaAA);

            this.jtaAA = jtaAA;

            tCloseTimer = new Timer(100, this);
            tCloseTimer.setRepeats(false);
        }

        if (V2CSwingUtil.isAlwaysOnTopSupported()) {
            V2CJ2SE5Util.setAlwaysOnTop(jWindow, true);
        }

        V2CBaseFont bFont = V2CBaseFont.getBaseFont("ThreadAlt");
        // Falls back to the default thread font when no alternate is configured.
        if (bFont == null)
            bFont = V2CBaseFont.getBaseFont("ThreadDefault");
        Font font = bFont.getFont();
        if (font != fAAFont) {
            fAAFont = font;
            jtaAA.setFont(font.deriveFont(16f));
        }

        // Cancels a pending close so the preview for the newly armed item is not hidden moments
        // after it appears.
        if (tCloseTimer.isRunning()) tCloseTimer.stop();
        jtaAA.setText(V2CResItem.replaceEscapes(sAAText));


        Point poi = new Point(0, 0);
        SwingUtilities.convertPointToScreen(poi, aaMI);
        Rectangle srect = V2CSwingUtil.getScreenBoundsAt(poi);

        Insets ints = jWindow.getInsets();
        Dimension sz_windim = jtaAA.getPreferredSize();
        Rectangle rect = aaMI.getBounds();
        int offset = 5;
        // Room left on the right of the item: with screen x 0 and width 1920, item at x 1500 and
        // 300 wide, zero insets and a 200-wide preview, 1920 - (1500+300+5+200) = -85, so it does
        // not fit on the right.
        int x_offset = 
            srect.x+srect.width - (poi.x+rect.width+offset+ints.left+sz_windim.width+ints.right);

        // Prefer the right side; otherwise the left side; if neither fits, the side with more room
        boolean bRight;
        if (x_offset >= 0) {
            bRight = true;
        }
        else {
            // Same example on the left: 1500 - 5 - 200 = 1295, which is not negative, so the
            // preview goes left at x 1295.
            int left_offset = poi.x - offset - (ints.left+sz_windim.width+ints.right);
            if (left_offset >= 0) {
                bRight = false;
            }
            else {
                // Both sides overflow; the side with the smaller overflow is chosen.
                bRight = x_offset >= left_offset;
            }
        }
        int x, y;
        if (bRight) {
            x = poi.x+rect.width+offset;
        }
        else {
            x = poi.x - offset - (ints.left+sz_windim.width+ints.right);
        }
        // Top-aligns with the item unless that would cross the screen bottom; otherwise the window
        // is raised so its bottom meets the screen bottom.
        if (poi.y+ints.top+sz_windim.height+ints.bottom < srect.y+srect.height) {
            y = poi.y;
        }
        else {
            y = srect.y+srect.height-(ints.bottom+sz_windim.height+ints.top);
        }

        jWindow.setLocation(x, y);
        // pack sizes the window to the text area's preferred size, which the placement above
        // already assumed.
        jWindow.pack();
        jWindow.setVisible(true);
    }

    /**
     * Restarts the close delay, giving the pointer time to arm another item, which cancels the
     * close, before the preview disappears.
     */
    void startEndPopupTimer() {
        JWindow jWindow = this.jWindow;
        if (jWindow == null || !jWindow.isVisible()) return;

        Timer tCloseTimer = this.tCloseTimer;
        if (tCloseTimer == null) return;

        if (tCloseTimer.isRunning()) tCloseTimer.stop();
        tCloseTimer.start();
    }

// Listener methods
    
    public void stateChanged(ChangeEvent evt) {
        Object src = evt.getSource();
        if (!(src instanceof AAMenuItem)) return;
        // Changes while the menu scrolls are ignored, so scrolling never opens or closes previews.
        if (isScrolling()) return;

        AAMenuItem aaMI = (AAMenuItem) src;
        if (aaMI.isArmed()) {
            popupAAPreview(aaMI);
        }
        else {
            startEndPopupTimer();
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        // Only when mouseMovedAction returns true is the preview dropped immediately, without
        // waiting for the timer.
        if (!mouseMovedAction(e)) return;

        Timer tCloseTimer = this.tCloseTimer;
        if (tCloseTimer != null && tCloseTimer.isRunning()) {
            tCloseTimer.stop();
        }

        JWindow jWindow = this.jWindow;
        if (jWindow != null && jWindow.isVisible()) {
            this.jWindow.setVisible(false);
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        JWindow jWindow = this.jWindow;
        if (jWindow == null) return;
        if (jWindow.isVisible()) {
            // The timer is created together with the window, so it is non-null here whenever the
            // window exists.
            if (tCloseTimer.isRunning()) tCloseTimer.stop();
            jWindow.setVisible(false);
        }
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

// inner class

    abstract static class AAMenuItem extends JMenuItem {
        AAMenuItem(String name) {
            super(name);
        }

        abstract String getPopupString();
        abstract String getInsertString();
    }
}
