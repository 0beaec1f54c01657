/*
 * Sets up the inherited integer selection panel with bounds 1 and 9, the current value and a
 * reload-time label, and marks -1 as its invalid value.
 */
package org.welrazo.v2c;

public class V2CReloadAfterWriteTimeSettingPanel
        extends V2CIntSelectionPanel {

    public V2CReloadAfterWriteTimeSettingPanel(int nCurValue) {
        super(1, 9, nCurValue,
                "書き込み後更新までの時間（秒）", "Reload Time");
        nInvalidValue = -1;
    }

}
