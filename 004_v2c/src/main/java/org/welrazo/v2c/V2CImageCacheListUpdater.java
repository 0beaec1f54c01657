/*
 * Refreshes an image cache list on a worker thread, registering the thread with psProgState while
 * displayList runs and clearing that registration and the updating flag afterward.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

class V2CImageCacheListUpdater extends Thread {

	private final V2CImageCacheList imageCacheList;
	private final boolean bu;
	private final ArrayList al;

	V2CImageCacheListUpdater(
		V2CImageCacheList imageCacheList, boolean bu, ArrayList al) {
		this.imageCacheList	= imageCacheList;
		this.bu				= bu;
		this.al				= al;
	}

	public void run() {
		imageCacheList.psProgState.setThread();
		try {
			imageCacheList.displayList(bu, al);
			V2CSwingUtil.armRequestFocus(imageCacheList);
		} finally {
			// This sits in finally so a failing displayList still ends the update;
			// V2CMemoryGauge.update below is skipped in that case.
			imageCacheList.setUpdating(false);
			imageCacheList.psProgState.clearThread();
		}
		V2CMemoryGauge.update();
	}
}
