/*
 * Handles closing of a V2CNVPanel window: the panel is always unregistered, then its web browser
 * is either detached for reuse or the panel is disposed later.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class V2CNVPanelWindowListener extends WindowAdapter {
	private final V2CNVPanel owner;

	V2CNVPanelWindowListener(V2CNVPanel owner) {
		this.owner = owner;
	}

	public void windowClosing(WindowEvent e) {
		owner.unregisterPanel();

		// Dispose or reuse the web browser?
		if (V2CMoviePanel.bRetainBrowser && owner.vWebBrowser != null) {	// Reuse the web browser
			// bClosed makes the detach step run only once, even if closing events repeat.
			if (!owner.bClosed) {
				owner.bClosed = true;
				Component browser = (Component)owner.vWebBrowser;
				Container parent = browser.getParent();
				if (parent != null)
					parent.remove(browser);
				if (owner.jPanel != null)
					owner.remove(owner.jPanel);
			}
		}
		else {
			// Dispose later:
			owner.disposeLater();
		}
	}
}
