/*
 * Background thread that shows the entry list, sets the progress state's thread and requests
 * focus, then refreshes the memory gauge.
 */
package org.welrazo.v2c;

class V2CRSSEntryList$1 extends Thread {
	private final boolean bUpdate;
	private final V2CRSSEntryList entryList;

	V2CRSSEntryList$1(V2CRSSEntryList list, boolean bUpdate) {
		this.entryList = list;
		this.bUpdate = bUpdate;
	}

	public void run() {
		entryList.psProgState.setThread();
		try {
			entryList.displayList(bUpdate);
			V2CSwingUtil.armRequestFocus(entryList);
		} finally {
			// Runs in finally, so the updating flag is cleared even if displaying the list or
			// requesting focus throws.
			entryList.setUpdating(false);
		}

		V2CMemoryGauge.update();
	}
}
