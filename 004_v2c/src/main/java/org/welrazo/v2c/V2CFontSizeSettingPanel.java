/*
 * Integer selection panel built with 5, 30 and the caption "Font Size", which then sets the
 * inherited invalid value to -1.
 */
package org.welrazo.v2c;

public class V2CFontSizeSettingPanel extends V2CIntSelectionPanel {
    public V2CFontSizeSettingPanel(int nValue, String sTitle) {
        super(5, 30, nValue,
              sTitle, "Font Size");
        nInvalidValue = -1;
    }
}
