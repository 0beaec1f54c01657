/*
 * A script-made NG marker carrying a reason, a transparency flag and a weight. The weight is
 * passed through V2CMiscUtil.restrictRange with bounds -9 and 9 at construction. Every instance
 * reports a recursion depth of -1.
 */
package org.welrazo.v2c;

public final class V2CScriptNGItem implements V2CNGItem {

    private final String sReason;
    private final boolean bTransparent;
    private final int iWeight;


    // implements V2CNGItem

    public String getReasonString () { return sReason; }

    public int getWeight () { return iWeight; }

    public int getMaxRecDepth () { return -1; }

    public boolean isTransparent () { return bTransparent; }


    V2CScriptNGItem (String sReason, boolean bTransparent, int iWeight) {
        this.sReason = sReason;
        this.bTransparent = bTransparent;
        // The bounds -9 and 9 are passed as the first and last arguments around the given weight.
        this.iWeight = V2CMiscUtil.restrictRange(-9, iWeight, 9);
    }
}
