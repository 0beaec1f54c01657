/*
 * Menu item standing for one open movie panel, labelled "id (site)" with the movie title as its
 * tooltip; choosing it brings that panel's window to the front.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.Timer;

public class V2CMovieMenuItem extends JMenuItem implements ActionListener {

	final V2CMoviePanel vMoviePanel;

	public V2CMovieMenuItem(V2CMoviePanel vpBrowser, String sID, String sSiteID, String sTitle) {
		super(sID + " (" + sSiteID + ")");
		
		vMoviePanel = vpBrowser;
		if (sTitle != null)
			setToolTipText(sTitle);

		addActionListener(this);
	}

	void setMovieTitle(String title) {
		setToolTipText(title);
	}

	public void actionPerformed(ActionEvent ae) {
		// On macOS the raise runs from a single-shot 100 ms Swing timer; elsewhere it happens at
		// once.
		if (V2CApp.isMacintosh()) {
			// 少し遅らせてから前面に出す
			Timer t = new Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					vMoviePanel.moveToFront();
				}
			});
			t.setRepeats(false);
			t.start();
		} else {
			vMoviePanel.moveToFront();
		}
	}

	V2CMoviePanel getMoviePanel() {
		return vMoviePanel;
	}

}
