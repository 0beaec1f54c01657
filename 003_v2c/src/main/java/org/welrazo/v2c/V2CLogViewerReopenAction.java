/*
 * Menu action that rebuilds a log viewer from the current filter text and shows it, with the
 * static packnrepaint flag raised only while showDialog runs.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class V2CLogViewerReopenAction implements ActionListener {

	final V2CLogViewer logViewer;

	V2CLogViewerReopenAction(V2CLogViewer l2cv){
		logViewer = l2cv;
	}

	public void actionPerformed(ActionEvent e){

		V2CLogViewer lv = new V2CLogViewer(V2CLogViewer.inputUrl.getText());
		V2CLogViewer.packnrepaint = true;
		lv.showDialog();
		V2CLogViewer.packnrepaint = false;
	}
}
