/*
 * Records a position as a thread plus either a res index or, for Twitter threads, a tweet ID, with
 * -1 meaning none. The constructors normalise their input: new-thread items are dropped, and a res
 * index on a Twitter res is resolved to its tweet's ID. open acts only on non-Twitter positions.
 */
package org.welrazo.v2c;

public class V2CThreadAndRes {

	final boolean bTwitter;
	final V2CThreadItem vThreadItem;
	final int iRes;
	final long iTweetIndex;

	public V2CThreadAndRes() {
		this((V2CThreadRes) null, -1);
	}

	public V2CThreadAndRes(V2CThreadRes vres, int i) {
		V2CThreadItem vti = vres != null ? vres.getThreadItem() : null;
		// A new-thread item is dropped, leaving the position undefined.
		if (vti instanceof V2CNewThreadItem) {
			vti = null;
			i = -1;
		}
		vThreadItem = vti;
		bTwitter = vti != null && vti.isTwitter();
		iRes = i;
		long lTID = -1;
		if (vres != null && vres.isTwitter() && i >= 0) {
			V2CTweetItem vtwi = ((V2CTwitterThreadRes) vres).getTweetItem(i);
			if (vtwi != null) {
				lTID = vtwi.getTweetID();
			}
		}
		iTweetIndex = lTID;
	}

	public V2CThreadAndRes(V2CThreadItem vti, long l) {
		vThreadItem = vti;
		boolean bTW;
		if (vti != null) {
			bTW = vti.isTwitter();
		} else {
			bTW = false;
		}
		bTwitter = bTW;
		if (bTW) {
			iRes = -1;
			iTweetIndex = l;
		} else {
			// For non-Twitter threads l is a res index, narrowed to int.
			iRes = (int) l;
			iTweetIndex = -1;
		}
	}

	void open() {
		if (bTwitter) {
			return;
		}
		final V2CThreadItem _vThreadItem = vThreadItem;
		if (_vThreadItem != null && _vThreadItem.getNResGet() > 0) {
			V2CThreadOpenRequest vtor = new V2CThreadOpenRequest();
			vtor.setResNumToGo(V2CMiscUtil.restrictRange(0, iRes, _vThreadItem.getNResGet() - 1));
			_vThreadItem.open(false, true, vtor);
		}
	}

	V2CThreadItem getThreadItem() {
		return vThreadItem;
	}

	int getResIndex() {
		return iRes;
	}

	long getTweetIndex() {
		return iTweetIndex;
	}

	long getIndex() {
		return bTwitter ? iTweetIndex : iRes;
	}

	boolean isDefined() {
		// Only the res index counts, so Twitter positions built from a thread and a tweet ID
		// report false.
		return iRes >= 0 && vThreadItem != null;
	}

}
