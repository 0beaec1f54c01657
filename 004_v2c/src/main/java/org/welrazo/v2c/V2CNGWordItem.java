/*
 * Extends the keyword item with NG-word options: a maximum recursion depth, match, not and
 * transparent flags, and an optional label. These options are read from and written to a
 * V2CPackedPropValue under the keys D, M, !, T and L. Each setter does nothing when the value is
 * unchanged and otherwise asks the parent to save. getReasonString caches the parent's reason
 * combined with the label until setLabel clears the cache.
 */
package org.welrazo.v2c;

public class V2CNGWordItem extends V2CKeywordItem implements V2CNGItem {
    /**
     * -1 means no depth is set; a negative value is left out when saving.
     */
    int nMaxRecDepth;
    boolean bMatch;

    boolean bNot;

    boolean bTransparent;

    String sLabel;

    String sReason;

    public V2CNGWordItem(V2CKeyword kw, String sPatternString) {
        this(kw, sPatternString, null, false, false);
    }

    public V2CNGWordItem(V2CKeyword kw, String sPatternString, boolean bInactive, boolean bNonPattern) {
        this(kw, sPatternString, null, bInactive, bNonPattern);
    }

    public V2CNGWordItem(V2CKeyword kw, String sPatternString, String sLabel, boolean bInactive, boolean bNonPattern) {
        super(kw, sPatternString, bInactive, bNonPattern);

        // label
        if (sLabel != null && sLabel.length() > 0) {
            // Tabs become spaces, and a label is stored only when it is non-empty.
            String sTmp = V2CMiscUtil.replaceChar(sLabel, '\t', ' ');
            if (sTmp.length() > 0) this.sLabel = sTmp;
        }

        nMaxRecDepth = -1;
    }

    public V2CNGWordItem(V2CKeyword kw, V2CPackedPropValue ppv) {
        super(kw, ppv);

        if (ppv != null) {
            nMaxRecDepth = ppv.getIntInRangeIfExists('D', -1, 0, 100);
            // Any positive depth, whether loaded or set later, marks recursive matching as used in
            // V2CNGWordMatrix.
            if (nMaxRecDepth > 0) V2CNGWordMatrix.setRecursiveUsed();

            bMatch  = ppv.getBoolean('M');
            bNot    = ppv.getBoolean('!');

            bTransparent = ppv.getBoolean('T');

            // label
            sLabel          = ppv.getString('L');
        }
    }

    V2CPackedPropValue getSaveValue() {
        V2CPackedPropValue ppv = super.getSaveValue();
        // A null value from the base class means nothing is saved, and the NG options are skipped
        // as well.
        if (ppv == null) return(null);

        if (nMaxRecDepth >= 0) ppv.setInt('D', nMaxRecDepth);

        ppv.setBoolean('M', bMatch);

        ppv.setBoolean('!', bNot);

        ppv.setBoolean('T', bTransparent);

        ppv.setString('L', sLabel);

        return(ppv);
    }

    public int getMaxRecDepth() {
        return(nMaxRecDepth);
    }

    void setMaxRecDepth(int n) {
        if (nMaxRecDepth == n) return;

        nMaxRecDepth = n;
        vParent.requestSave();

        if (n > 0) V2CNGWordMatrix.setRecursiveUsed();
    }

    void setMatch(boolean b) {
        if (bMatch == b) return;

        bMatch = b;
        vParent.requestSave();
    }

    void setNot(boolean b) {
        if (bNot == b) return;

        bNot = b;
        vParent.requestSave();
    }

    // sets the flag without requesting a save
    void setTransparent() {
        bTransparent = true;
    }

    void setTransparent(boolean b) {
        if (bTransparent == b) return;

        bTransparent = b;
        vParent.requestSave();
    }

    void setLabel(String sLabel_) {
        // Drops the cached reason on every call, even when the label is unchanged, so the next
        // getReasonString rebuilds it.
        sReason = null;

        if (sLabel_ != null) {
            if (sLabel_.indexOf('\t') >= 0) sLabel_ = V2CMiscUtil.replaceTab2SP(sLabel_);
            // Compares after the tab replacement, so a label that differs only by tabs versus
            // spaces counts as unchanged.
            if (sLabel_.equals(sLabel)) return;
        }
        else if (sLabel == null) return;

        sLabel = sLabel_;
        vParent.requestSave();
    }

    boolean isMatch() {
        return(bMatch);
    }

    boolean isNot() {
        return(bNot);
    }

    String getLabel() {
        return(sLabel);
    }

    public boolean isTransparent() {
        return(bTransparent);
    }

    public String getReasonString() {
        if (sReason != null) return(sReason);

        if (vParent instanceof V2CNGWord) {
            sReason = ((V2CNGWord)vParent).getReasonString();
            // The label is appended in brackets; a parent reason "X" with label "a" gives "X[a]".
            // Without an NG-word parent, the label alone or an empty string is used.
            if (sLabel != null) sReason += '[' + sLabel + ']';
        }
        else if (sLabel != null)
            sReason = sLabel;
        else
            sReason = "";

        return(sReason);
    }
}
