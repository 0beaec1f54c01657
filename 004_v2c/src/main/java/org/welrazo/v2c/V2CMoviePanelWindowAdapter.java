/*
 * Handles the panel window closing: interrupts the key thread if it is still running, unregisters
 * the panel, then either detaches a retained browser or schedules full disposal.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class V2CMoviePanelWindowAdapter extends WindowAdapter {
    private final V2CMoviePanel owner;

    V2CMoviePanelWindowAdapter(V2CMoviePanel owner) {
        this.owner = owner;
    }

    public void windowClosing(WindowEvent e) {
        if( owner.thGetKey.isAlive()) {
            owner.thGetKey.interrupt();
        }
        owner.unregisterPanel();
        if(V2CMoviePanel.bRetainBrowser && owner.vWebBrowser != null) {
            // keep the browser alive; only detach it from the panel
            if( !owner.bClosed ) {
                // Setting the flag before detaching makes any later closing event skip the
                // removal, so the browser is taken out only once.
                owner.bClosed = true;
                if(owner.jPanel != null) {
                    owner.jPanel.remove((Component)owner.vWebBrowser);
                    owner.remove(owner.jPanel);
                }
            }
        } else {
            owner.disposeLater();
        }
    }
}
