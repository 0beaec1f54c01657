/*
 * Lays out the child panes of a tabbed pane side by side. Spare width is split among them by
 * weight. When their minimum widths exceed the panel width, they are placed at those widths and
 * shifted by a horizontal scroll bar. layoutContainer sets child bounds directly, stores the
 * scroll bar and button box settings in fields, and queues this object so run applies them later
 * on the event dispatch thread. When the width changes while scrolled, the column at the scroll
 * position is recorded so run can scroll back to it.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.Box;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public class V2CTabbedPaneLayout implements LayoutManager, Runnable {
    /**
     * Panel from the last layout; run reads its child panes to turn a column request into a scroll
     * value.
     */
    V2CTabbedPaneCenterPanel vTabbedPaneCenterPanel;
    JScrollBar jHScrollBar;
    Box vButtonBox;
    /**
     * Scroll bar maximum, the sum of all child minimum widths.
     */
    int nSBMaximum;
    /**
     * Panel width, used by run as both visible amount and block increment.
     */
    int nSBWidth;
    Rectangle rSBBounds;
    Rectangle rBPBounds;
    /**
     * A change from this width triggers recording of the scrolled-to column.
     */
    int nLastLayoutWidth;
    /**
     * Column to keep in view after a resize, or -1 when none is pending; run consumes it and
     * resets it to -1.
     */
    int iColumnRequest = -1;
    /**
     * Pixels into that column where the view starts.
     */
    int iColumnOffsetRequest;

    public void addLayoutComponent (String name, Component comp) {
    }

    public void removeLayoutComponent (Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return minimumLayoutSize(parent);
    }

    /**
     * Sums child minimum widths and takes the tallest minimum height, then floors each at 100;
     * children 80x50 and 60x120 give 140x120.
     */
    public Dimension minimumLayoutSize(Container parent) {
        int minWidth = 0;
        int minHeight = 0;
        if (parent instanceof V2CTabbedPane) {
            V2CSingleTabbedPane[] children =
                    ((V2CTabbedPane) parent).getChildPanes();
            if (children != null) {
                int nChildren = children.length;
                if (nChildren > 0) {
                    for (int i = 0; i < nChildren; i++) {
                        Dimension minimumSize = children[i].getMinimumSize();
                        minWidth += minimumSize.width;
                        if(minimumSize.height > minHeight) {
                            minHeight = minimumSize.height;
                        }
                    }
                }
            }
        }
        return new Dimension(
                Math.max(minWidth, 100), Math.max(minHeight, 100));
    }

    public void layoutContainer(Container parent) {
        // Only a center panel is laid out; any other parent is left untouched.
        if (!(parent instanceof V2CTabbedPaneCenterPanel)) {
            return;
        }
        V2CTabbedPaneCenterPanel target = (V2CTabbedPaneCenterPanel) parent;
        vTabbedPaneCenterPanel = target;
        synchronized (parent.getTreeLock()) {
            V2CSingleTabbedPane[] children =
                    target.getParentTabbedPane().getChildPanes();
            final int nChildren = children.length;
            if (nChildren == 0) {
                return;
            }
            JScrollBar jScrollBar = target.vHScrollBar;
            Box vButtonBox = target.vButtonBox;
            final int nWidth0 = parent.getWidth();
            final int nHeight0 = parent.getHeight();
            // A single child fills the whole panel, so neither the scroll bar nor the button box
            // is needed.
            if (nChildren == 1) {
                children[0].setBounds(0, 0, nWidth0, nHeight0);
                jScrollBar.setVisible(false);
                vButtonBox.setVisible(false);
                return;
            }
            int nHeight = nHeight0;
            // Reserves a 2-pixel top margin matching the y of 2 used for children; heights of 2 or
            // less leave children 0 high.
            if (nHeight0 > 2) {
                nHeight -= 2;
            }
            else {
                nHeight = 0;
            }
            float fWeightTotal = 0;
            int nMinTotal = 0;
            float[] afWeight = new float[nChildren];
            int[] anMin = new int[nChildren];
            for (int i = 0; i < nChildren; i++) {
                V2CSingleTabbedPane child = children[i];
                float fWeight;
                int nMin;
                // A fit-width child needs the full panel width and takes no share of spare width.
                if (child.bFitWidth) {
                    fWeight = 0;
                    nMin = nWidth0;
                }
                else {
                    fWeight = child.fWeight;
                    nMin = child.nMinWidth;
                }
                fWeightTotal += fWeight;
                afWeight[i] = fWeight;
                nMinTotal += nMin;
                anMin[i] = nMin;
            }
            final int nSBHeight = jScrollBar.getPreferredSize().height;
            int nCHeight = nHeight;
            int nSBTop = nHeight0;
            final int nWidth = nWidth0
                    - nMinTotal;
            // Negative spare width means the minimums overflow the panel and must scroll; exactly
            // zero needs neither scrolling nor distribution.
            final boolean bShowSB = nWidth < 0;
            if (nWidth > 0) {
                int nMin = 0;
                float fWeight = 0;
                for (int i = 0; i < nChildren; i++) {
                    fWeight += afWeight[i];
                    // Each extra width comes from a cumulative right edge, so rounding never
                    // accumulates; 10 spare pixels over weights 1,1,1 give edges 3,6,10 and extras
                    // 3,3,4.
                    int nRight = (int) (nWidth * fWeight / fWeightTotal);
                    anMin[i] += nRight - nMin;
                    nMin = nRight;
                }
            }
            else if (bShowSB && nSBHeight < nHeight) {
                // The scroll bar takes its height from the bottom only when it fits inside the
                // children's height.
                nCHeight -= nSBHeight;
                nSBTop -= nSBHeight;
            }
            int nValue = jScrollBar.getValue();
            if (nWidth0 != nLastLayoutWidth) {
                nLastLayoutWidth = nWidth0;
                if (nValue > 0) {
                    int iColumn = 0;
                    int nEnd = nValue;
                    int nOffset = 0;
                    // Walks the widths from the previous layout, as children are not yet resized;
                    // widths 200 and 300 with value 350 give column 1, offset 150.
                    for (int i = 0; i < nChildren; i++) {
                        int nWidth1 = children[i].getWidth();
                        iColumn = i;
                        nOffset = nEnd;
                        if (nEnd < nWidth1) {
                            break;
                        }
                        else {
                            nEnd -= nWidth1;
                        }
                    }
                    // An earlier request that run has not yet applied is kept rather than
                    // overwritten.
                    if (iColumnRequest < 0) {
                        iColumnRequest = iColumn;
                        iColumnOffsetRequest = nOffset;
                    }
                }
            }
            // Children shift left by the scroll value only while the scroll bar is shown.
            int x = bShowSB ? -nValue : 0;
            for (int i = 0; i < nChildren; i++) {
                V2CSingleTabbedPane child = children[i];
                int nWidth2 = anMin[i];
                children[i].setBounds(
                        x, 2, nWidth2, nCHeight);
                x += nWidth2;
            }
            jScrollBar.setVisible(bShowSB);
            vButtonBox.setVisible(bShowSB);
            if (bShowSB) {
                jHScrollBar = jScrollBar;
                this.vButtonBox = vButtonBox;
                nSBMaximum = nMinTotal;
                nSBWidth = nWidth0;
                final int nPPWidth = vButtonBox.getPreferredSize().width;
                // Right-aligns the button box at its preferred width, but never starts it left of
                // mid-panel; width 600 with preferred 120 puts it at 480, and the scroll bar fills
                // 0 to 480.
                final int nPPLeft = Math.max(
                        nWidth0 - nPPWidth, nWidth0 / 2);
                rBPBounds = new Rectangle(nPPLeft, nSBTop,
                        nPPWidth, nSBHeight);
                rSBBounds = new Rectangle(0, nSBTop,
                        nPPLeft, nSBHeight);
                // Scroll bar state changes are deferred to run instead of being made during this
                // layout pass.
                SwingUtilities.invokeLater(this);
            }
            return;
        }
    }

    /*
     * applies the scroll bar settings and bounds computed
     * in layoutContainer(), later on the event dispatch thread
     */
    public void run() {
        JScrollBar jScrollBar = jHScrollBar;
        boolean bInvalidateChild = false;
        int nMaximum0 = jScrollBar.getMaximum();
        // Each setting is written only when it differs, and any difference triggers the
        // revalidation at the end.
        if (nSBMaximum != nMaximum0) {
            bInvalidateChild = true;
            jScrollBar.setMaximum(nSBMaximum);
        }
        int nWidth = nSBWidth;
        int nWidth0 = jScrollBar.getVisibleAmount();
        if (nWidth != nWidth0) {
            bInvalidateChild = true;
            jScrollBar.setVisibleAmount(nWidth);
        }
        nWidth0 = jScrollBar.getBlockIncrement();
        if (nWidth != nWidth0) {
            bInvalidateChild = true;
            jScrollBar.setBlockIncrement(nWidth);
        }
        jScrollBar.setUnitIncrement(50);
        jScrollBar.setBounds(rSBBounds);
        Box vButtonBox = this.vButtonBox;
        vButtonBox.setBounds(rBPBounds);
        int iColumnRequest = this.iColumnRequest;
        if (iColumnRequest >= 0) {
            this.iColumnRequest = -1;
            int nValue = 0;
            V2CSingleTabbedPane[] children = vTabbedPaneCenterPanel
                    .getParentTabbedPane().getChildPanes();
            // Converts the request with the new widths; widths 250 and 300 with column 1 and
            // offset 150 give value 400.
            for (int i = 0; i < iColumnRequest; i++) {
                nValue += children[i].getWidth();
            }
            jScrollBar.setValue(nValue + iColumnOffsetRequest);
        }
        if (bInvalidateChild) {
            jScrollBar.revalidate();
            vButtonBox.revalidate();
        }
    }
}
