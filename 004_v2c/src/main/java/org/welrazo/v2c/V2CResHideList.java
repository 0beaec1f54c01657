/*
 * A list of hide items that schedules a delayed save whenever items are added or removed through
 * its methods. doSaveState writes each item's save string, joined by commas, into the property
 * under sKey, or removes the key when the list is empty.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

// list of hide items, saved to the property as a comma-separated string
abstract class V2CResHideList extends ArrayList implements V2CPersistentState {
	/**
	 * The delay in milliseconds (100 seconds) that requestSave adds to the current time.
	 */
	final static long lSaveOffsetTime = 100000;

	V2CProperty vProperty;
	String sKey;
	String sReason;
	long lSaveRequestTime;

	V2CResHideList(String sKey, String sReason, V2CProperty vProperty) {
		this.sKey = sKey;
		// The trailing " [" lets getReasonString append a 1-based index: an item at index 2 gives
		// "[3]", and an item not in the list gives "[?]".
		this.sReason = sReason + " [";
		this.vProperty = vProperty;
	}

	public boolean add(Object o) {
		return add(o, true);
	}

	/**
	 * Only the list change is locked. requestSave runs after the lock is released.
	 */
	boolean add(Object o, boolean bRequestSave) {
		boolean bReturn;
		synchronized (this) {
			bReturn = super.add(o);
		}
		if (bRequestSave)
			requestSave();
		return bReturn;
	}

	public Object remove(int index) {
		return remove(index, true);
	}

	Object remove(int index, boolean bRequestSave) {
		Object o;
		synchronized (this) {
			o = super.remove(index);
		}
		if (bRequestSave)
			requestSave();
		return o;
	}

	String getReasonString(V2CNGItem vItem) {
		int nIndex = indexOf(vItem) + 1;
		return sReason + ((nIndex > 0) ? String.valueOf(nIndex) : "?") + "]";
	}

	void requestSave() {
		lSaveRequestTime = System.currentTimeMillis() + lSaveOffsetTime;
		V2CApp.registerStateSave(this);
	}

	public synchronized void doSaveState() {
		StringBuffer sbValue = new StringBuffer();
		// Items that are not V2CNGIDItem still leave an empty field, so three items with a plain
		// middle one save as "a,,c". The trailing comma is then cut off.
		for (int i = 0, nSize = size(); i < nSize; i++) {
			Object o = get(i);
			if (o instanceof V2CNGIDItem) {
				((V2CNGIDItem)o).getSaveString(sbValue);
			}
			sbValue.append(',');
		}
		if (sbValue.length() > 0) {
			sbValue.setLength(sbValue.length() - 1);
			vProperty.put(sKey, sbValue.toString());
		}
		else {
			vProperty.remove(sKey);
		}
	}

	public long getSaveRequestTime() {
		return lSaveRequestTime;
	}
}
