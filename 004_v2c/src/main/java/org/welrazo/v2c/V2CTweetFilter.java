/*
 * Keeps the ordered list of filter items for one Twitter thread, loaded from the thread's
 * properties under a fixed key and written back as a whole after every change. applyFilter tests a
 * tweet against every item and records which ones caught it as a bitmask. Each editing method
 * changes the list under the list's lock, saves, tells the panel's filter selector what changed,
 * reapplies all filters to the thread's responses, and then redraws the panel. restoreFilter
 * builds a filter only for threads that report themselves as Twitter threads.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.HashMap;

public class V2CTweetFilter {
	static final String sFilterConfKey = "Thread.TwitterFilter:";

	public V2CTweetFilter(V2CThreadItem vti,V2CThreadPanel vtp) {

		// The panel is stored before the early return, so a thread with no saved filters still
		// gets a usable, empty filter.
		vThreadPanel = vtp;
		V2CPackedPropValue[] vappv = vti.getProperty().getPackedValueArray(sFilterConfKey);
		if(vappv == null) return;
		ArrayList lFilters = alFilterItems;
		{for(int i=0; i<vappv.length; i++)
			lFilters.add(new V2CTweetFilterItem(vappv[i]));
		}
	}
	static V2CTweetFilter restoreFilter(V2CThreadItem vti,V2CThreadPanel vtp) {
		if(vti == null || !vti.isTwitter()) return null;
		return new V2CTweetFilter(vti,vtp);
	}

	/**
	 * Builds one packed value per item, in list order, and replaces the whole stored array, so
	 * list positions survive a reload.
	 */
	synchronized void save() {
		ArrayList lFilters = alFilterItems;
		ArrayList lAsList = new ArrayList();
		int n = lFilters.size();
		{for(int i=0; i<n; i++) lAsList.add(((V2CTweetFilterItem)lFilters.get(i)).getSaveValue());}
		vThreadPanel.getThreadItem().getProperty().putPackedValueArray(
				sFilterConfKey,(V2CPackedPropValue[])(lAsList.toArray(new V2CPackedPropValue[n]))
			);
	}

	int getNumFilter() {return alFilterItems.size();}
	V2CTweetFilterItem getFilterItem(int index) {return (V2CTweetFilterItem)(alFilterItems.get(index));}

	void applyFilter(V2CTweetItem vti) {
		ArrayList lFilters = alFilterItems;
		int sBitmap = 0;
		// Walking from the last filter down and shifting before each test puts filter i's result
		// in bit i; for example, if only filters 0 and 2 of three match, the mask is binary 101,
		// which is 5.
		for(int i=lFilters.size()-1; i>=0; i--) {
			sBitmap <<= 1;
			V2CTweetFilterItem vtfi = (V2CTweetFilterItem)(lFilters.get(i));
			if(vtfi != null && vtfi.check(vti,vThreadPanel)) sBitmap |= 1; // flag(i) = 1 means vti was caught by filter(i).
		}
		vti.setFilteredState(sBitmap);
	}

	void deleteFilter(int index) {
		if(index < 0 || index >= getNumFilter()) return;
		V2CTweetFilterItem vfi = getFilterItem(index);
		// Cancelling the confirmation leaves the list and the stored settings untouched.
		if(!V2CSwingUtil.showOKCancelWarningDialog("抽出条件「"+(vfi.getLabel())+"」を削除します。")) return;
		ArrayList lFilters = alFilterItems;
		synchronized(lFilters) {lFilters.remove(index);}
		save();

		V2CThreadPanel vtp = vThreadPanel;
		vtp.getThreadFilterSelector().filterDeleted(index);
		((V2CTwitterThreadRes)(vtp.getThreadRes())).applyFilter();
		vtp.forceResetDisplay(); vtp.revalidate();
	}

	void moveFilter(int index,boolean up) {
		int n = getNumFilter();
		// Moves that would go past either end are ignored; with three filters, index 0 cannot move
		// up and index 2 cannot move down.
		if(!(up? (index>0&&index<n):(index>=0&&index<n-1))) return;
		int nindex = index+(up? -1:1);
		ArrayList lFilters = alFilterItems;
		// Removing and then reinserting at the neighbouring index swaps two adjacent items; moving
		// index 1 up turns [A,B,C] into [B,A,C].
		synchronized(lFilters) {lFilters.add(nindex,lFilters.remove(index));}
		save();

		V2CThreadPanel vtp = vThreadPanel;
		vtp.getThreadFilterSelector().filterMoved(index,nindex,up);
		((V2CTwitterThreadRes)(vtp.getThreadRes())).applyFilter();
		vtp.forceResetDisplay(); vtp.revalidate();
	}

	void duplicateFilter(int index) {
		if(index < 0 || index >= getNumFilter()) return;
		// The copy is inserted at the original's index, so it appears just before the original,
		// which shifts to index+1.
		V2CTweetFilterItem vfi = new V2CTweetFilterItem(getFilterItem(index));
		int pos = index;
		ArrayList lFilters = alFilterItems;
		synchronized(lFilters) {lFilters.add(pos,vfi);}
		save();

		V2CThreadPanel vtp = vThreadPanel;
		vtp.getThreadFilterSelector().filterInserted(pos,vfi);
		((V2CTwitterThreadRes)(vtp.getThreadRes())).applyFilter();
		vtp.forceResetDisplay(); vtp.revalidate();
	}

	void configFilter(int index,boolean insertAction) {
		V2CTweetFilterItem vfi;
		if(insertAction) {
			vfi = new V2CTweetFilterItem();
		} else {
			if(index < 0 || index >= getNumFilter()) return;
			vfi = getFilterItem(index); 
		}

		V2CThreadPanel vtp = vThreadPanel;
		V2CTwitterThreadRes vthr = (V2CTwitterThreadRes)(vtp.getThreadRes());
		// users appearing in this thread, keyed by user ID
		HashMap mUsers = new HashMap();
		// Scanning from the last response to the first means that, when an ID appears more than
		// once, the instance from the earliest response is the one kept in the map.
		for(int i=vthr.getNRes()-1; i>=0; i--) {
			V2CTwitterUserID vuid = V2CTwitterUserID.createInstance((V2CTweetItem)(vthr.getResItem(i)));
			if(vuid != null) mUsers.put(vuid.getID(),vuid);
		}
		V2CTweetFilterSP vtfsp = new V2CTweetFilterSP(vfi,mUsers);
		// On cancel a new item is dropped without being added or saved.
		if(!vtfsp.showDialog()) return;
		V2CThreadFilterSelector vtfs = vtp.getThreadFilterSelector();
		if(insertAction) {
			ArrayList lFilters = alFilterItems;
			synchronized(lFilters) {
				// An out-of-range index, such as -1, appends the item, and index is reassigned so
				// the selector is told the real position.
				if(index >= 0 && index < getNumFilter()) lFilters.add(index,vfi);
				else lFilters.add(index = lFilters.size(),vfi);
			}
			vtfs.filterInserted(index,vfi);
		} else vtfs.updateLabel(index,vfi.getLabel());

		save();
		vthr.applyFilter();
		vtp.forceResetDisplay(); vtp.revalidate();
	}

	private V2CThreadPanel vThreadPanel;
	private final ArrayList alFilterItems = new ArrayList();

	void addUser(V2CTweetItem vti,boolean add) {
		if(vti == null) return;
		V2CTwitterUserID vuid = V2CTwitterUserID.createInstance(vti);
		if(vuid == null) return;
		long l = vuid.getID();
		// Choose available filter items
		ArrayList lFilters = alFilterItems;
		ArrayList lChooseSources = new ArrayList();
		{for(int i=0,n=lFilters.size(); i<n; i++) {
			V2CTweetFilterItem vtfi = (V2CTweetFilterItem)(lFilters.get(i));
			// Only items whose state would change are offered: when adding, items that lack the
			// user; when removing, items that already hold the user.
			if(add ^ vtfi.contains(l)) lChooseSources.add(vtfi);
		}}
		String sact = add? "追加":"除外"; // action name
		String suser = vuid.getUserName(); // user name
		if(lChooseSources.size() == 0) {
			V2CSwingUtil.showErrorMessage("\""+suser+"\"を"+sact+"する振り分けボタンはありません。");
			return;
		}
		Object vtfi = V2CSwingUtil.showComboBoxDialog(lChooseSources.toArray(),null,
				"\""+suser+"\"を"+sact+"します。","振り分けボタン設定");
		// A cancelled dialog, or any result that is not a filter item, ends the action without
		// saving.
		if(!(vtfi instanceof V2CTweetFilterItem)) return;
		((V2CTweetFilterItem)vtfi).toggleUser(vuid,add);
		save();
		V2CThreadPanel vtp = vThreadPanel;
		((V2CTwitterThreadRes)(vtp.getThreadRes())).applyFilter();
		vtp.forceResetDisplay(); vtp.revalidate();
	}	
}
