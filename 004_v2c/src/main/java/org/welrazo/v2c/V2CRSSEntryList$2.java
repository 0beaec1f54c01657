/*
 * Background thread that fetches and parses the entry list's vRSSItem, then appends every result
 * to the list the caller supplied.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

class V2CRSSEntryList$2 extends Thread {
	private final ArrayList altmp;
	private final V2CRSSEntryList entryList;

	V2CRSSEntryList$2(V2CRSSEntryList list, ArrayList altmp) {
		this.entryList = list;
		this.altmp = altmp;
	}

	public void run() {
		ArrayList alTmp = entryList.vRSSItem.getAndParse();
		// A null result adds nothing, so the caller's list stays unchanged.
		if (alTmp != null) {
			int iSize = alTmp.size();
			for (int i = 0; i < iSize; i++) {
				altmp.add(alTmp.get(i));
			}
		}
	}
}
