/*
 * Wraps a shared link-expiration panel as a centered, horizontally stretched tab page and forwards
 * postConfig to it, so the caller applies that panel's changes.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class V2CLinkOtherSP extends JPanel {
    V2CLinkExpirationSP vLinkExpirationSP;

    public V2CLinkOtherSP(V2CLinkExpirationSP vLinkExpirationSP) {
        super(new GridBagLayout());
        this.vLinkExpirationSP = vLinkExpirationSP;

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1;
        add(vLinkExpirationSP, gbc);
    }

    void postConfig() {
        vLinkExpirationSP.postConfig();
    }
}
