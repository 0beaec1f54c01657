/*
 * Runs a text marker list rebuild or redisplay on its own thread. It registers with the list's
 * progress state and asks for focus after displaying. The finally block clears the list's updating
 * flag even if the display throws, and the memory gauge is refreshed only on normal completion.
 */
package org.welrazo.v2c;

class V2CTextMarkerListThread extends Thread {

	private final V2CTextMarkerList list;

	private final boolean bRebuild;

	V2CTextMarkerListThread(V2CTextMarkerList list, boolean bRebuild) {
		super();

		this.list = list;
		this.bRebuild = bRebuild;
	}

	public void run() {
		list.psProgState.setThread();

		try {
			list.displayList(bRebuild);

			V2CSwingUtil.armRequestFocus(list);
		} finally {
			list.setUpdating(false);
		}

		V2CMemoryGauge.update();
	}
}
