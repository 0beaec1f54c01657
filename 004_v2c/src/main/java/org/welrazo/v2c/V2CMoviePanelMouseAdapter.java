/*
 * Disposes the owning panel's dialog on any mouse click, using the panel passed in at
 * construction.
 */
package org.welrazo.v2c;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class V2CMoviePanelMouseAdapter extends MouseAdapter {
    private final V2CMoviePanel owner;

    V2CMoviePanelMouseAdapter(V2CMoviePanel owner) {
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {
        owner.jDialog.dispose();
    }
}
