/*
 * Saves either the display-pane tabs or the table-pane tabs, chosen once by the constructor flag;
 * doSaveState queues this object on the event thread, and run checks V2CApp.isQuitting again
 * because quitting may begin before the queued task runs.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;

public class V2CPaneTabStateSaver extends V2CClassStateSaver implements Runnable {

	final boolean bDisplayPane;

	public V2CPaneTabStateSaver(boolean bDisplayPane) {
		super(600);
		this.bDisplayPane = bDisplayPane;
	}

	public void doSaveState() {
		if (!V2CApp.isQuitting()) {
			EventQueue.invokeLater(this);
		}
	}

	public void run() {
		if (!V2CApp.isQuitting()) {
			if (bDisplayPane) {
				V2CMain.saveDisplayTabs();
			} else {
				V2CMain.saveTableTabs();
			}
		}
	}

	void requestSave() {
		requestSave(false);
	}

	//////////////////////////////////////////////////////////////////////
}
