/*
 * Swing label that reports a fixed width to layout managers: preferred width is always that width,
 * and minimum width never exceeds it.
 */
package org.welrazo.v2c;

import java.awt.Dimension;

import javax.swing.JLabel;

public class V2CFixedWidthLabel extends JLabel {
    int nWidth;

    public V2CFixedWidthLabel(String sLabel, int nWid) {
        super(sLabel);
        this.nWidth = nWid;
    }

    public Dimension getMinimumSize() {
        Dimension dSuper = super.getMinimumSize();
        if (dSuper.width <= nWidth) {
            return dSuper;
        } else {
            return new Dimension(nWidth, dSuper.height);
        }
    }

    public Dimension getPreferredSize() {
        Dimension dSuper = super.getPreferredSize();
        // Height still follows the text and font; only the width is replaced, even when the text
        // is wider.
        return new Dimension(nWidth, dSuper.height);
    }
}
