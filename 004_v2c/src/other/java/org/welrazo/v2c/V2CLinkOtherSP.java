/*
 * Wraps a link-expiration panel as a centered tab page and passes postConfig on to it.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class V2CLinkOtherSP extends JPanel {

    V2CLinkExpirationSP vLinkExpirationSP;

    public V2CLinkOtherSP(V2CLinkExpirationSP v) {
        super(new GridBagLayout());
        vLinkExpirationSP = v;

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1;
        add(v, gbc);
    }

    void postConfig() {
        vLinkExpirationSP.postConfig();
    }
}
