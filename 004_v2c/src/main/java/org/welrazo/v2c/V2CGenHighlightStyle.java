/*
 * Wraps one highlight setting that is either a named shared style or an inline anonymous style,
 * with bSimple choosing between them. It can be built from the selection panel or read back from a
 * packed property value, and getSaveValue writes the same form. In that form 'h' marks a stored
 * highlight, 'd' marks the inline kind and 'N' holds the style name.
 */
package org.welrazo.v2c;

public class V2CGenHighlightStyle {
    boolean bSimple;
    String sStyleName;
    V2CHighlightStyle vStyle; //bSimple == false
    V2CAnonHighlightStyle vAnonStyle; //bSimple == true

    static V2CGenHighlightStyle getGenHighlightStyle(V2CPackedPropValue ppv) {
        // Returns null for a null value or one without the 'h' flag, so callers can treat a
        // missing highlight as none.
        return ppv != null && ppv.getBoolean('h') ? new V2CGenHighlightStyle(ppv) : null;
    }

    static V2CGenHighlightStyle getGenHighlightStyle(V2CHighlightSelectionPanel hsp, boolean bNullIfNoEffectiveStyle) {
        if (hsp == null) {
            return null;
        }

        V2CGenHighlightStyle ghs = new V2CGenHighlightStyle(hsp);
        // With bNullIfNoEffectiveStyle set, a style that defines nothing is reported as null.
        if (bNullIfNoEffectiveStyle && !ghs.isDefined()) {
            ghs = null;
        }

        return ghs;
    }

    public V2CGenHighlightStyle(V2CHighlightSelectionPanel hsp) {
        setHighlight(hsp);
    }

    public V2CGenHighlightStyle(V2CPackedPropValue ppv) {
        bSimple = ppv.getBoolean('d');
        if (bSimple) {
            vAnonStyle = new V2CAnonHighlightStyle(ppv);
        } else {
            sStyleName = ppv.getString('N');
            // A named style is looked up by its saved name.
            vStyle = V2CHighlightStyle.get(sStyleName);
        }
    }

    boolean isDefined() {
        // Delegates to whichever style bSimple selects. The other field is not consulted.
        return bSimple ? vAnonStyle.isDefined() : vStyle.isDefined();
    }

    void setHighlight(V2CHighlightSelectionPanel hsp) {
        bSimple = !hsp.getUseStyle();
        if (bSimple) {
            vAnonStyle = new V2CAnonHighlightStyle(hsp);
        } else {
            vStyle = hsp.getHighlightStyle();
            if (vStyle == null) {
                // When the panel supplies no style, the default style is used, so vStyle and
                // sStyleName are always set in this branch.
                vStyle = V2CHighlightStyle.getDefault();
            }
            sStyleName = vStyle.getName();
        }
    }

    V2CPackedPropValue getSaveValue() {
        V2CPackedPropValue ppv;
        if (bSimple) {
            ppv = vAnonStyle.getSaveValue();
            ppv.setBoolean('d', true);
        } else {
            ppv = new V2CPackedPropValue();
            ppv.setString('N', sStyleName);
        }

        // The 'h' flag is always written so that getGenHighlightStyle(V2CPackedPropValue)
        // recognises the saved value.
        ppv.setBoolean('h', true);
        return ppv;
    }

    V2CHighlightStyle getStyle() {
        // The anonymous style is returned through the V2CHighlightStyle type, so callers handle
        // both kinds the same way.
        return bSimple ? vAnonStyle : vStyle;
    }
}
