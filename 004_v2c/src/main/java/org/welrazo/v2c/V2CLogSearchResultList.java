/*
 * Shows the threads that match a V2CLogSearcher as a thread list and opens chosen ones at their
 * matching posts. openResultList reuses the list registered for the same searcher under the
 * hmThreadList lock, or makes and registers a new one, and then opens it. displayList runs the
 * search once, over each board's threads or over a fixed thread array, and adds each matching
 * thread to the table on the event thread while updating progress.
 */
package org.welrazo.v2c;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class V2CLogSearchResultList
	extends V2CThreadList
{
	//{{{ +static final classconst
	private static final
	int DATE_EQUAL = 0;
	private static final
	int DATE_BEFORE = -1;
	private static final
	int DATE_AFTER = 1;
	private static final
	int DATE_NODATE = -2;
	//}}}
	//{{{ +classvar
	final V2CLogSearcher vLogSearcher;
	boolean bIsOK;
	
	Vector vResults = new Vector();
	
    	/**
    	 * Volatile so a later displayList call sees that the search has already run and returns at
    	 * once.
    	 */
    	volatile boolean bFinished;
	//}}}
	
	//{{{ +static openResultList
	/**
	 * @param ls an initialized instance of logsearcher
	 */
	static
	void openResultList(V2CLogSearcher ls, boolean isQuery) {
		V2CLogSearchResultList rl;
		
		// Lookup and registration happen under one lock, so two requests for the same searcher
		// share one list; opening the list happens after the lock is released.
		synchronized (hmThreadList) {
			Object o = getThreadList(ls);
			if (o instanceof V2CLogSearchResultList) {
				rl = (V2CLogSearchResultList)o;
			} else {
				rl = new V2CLogSearchResultList(ls);
				if (rl.bIsOK == false)
					return;
				
				putThreadList(ls, rl);
			}
		}
		
		rl.openThreadList(ls.getTitleString(),
				  V2CLogSearcher.getIcon(),
				  false,
				  isQuery);
	}
	//}}}
	//{{{ constructor
	public
	V2CLogSearchResultList(V2CLogSearcher ls) {
		vLogSearcher = ls;
		bIsOK = true;
	}
	//}}}
	//{{{ +getTitleString
	public String getTitleString() {
		return vLogSearcher.getTitleString();
	}
	//}}}
	//{{{ +getIcon
	public Icon getIcon() {
		return V2CLogSearcher.getIcon();
	}
	//}}}
	//{{{ +getDefaultIcon
	public Icon getDefaultIcon() {
		return V2CLogSearcher.getIcon();
	}
	//}}}
	//{{{ +getItem
	Object getItem() {
		return vLogSearcher;
	}
	//}}}
	
	//{{{ +displayList
	boolean displayList(boolean isUpdate) {
		// A search runs at most once per list: bFinished is set even when it stops early, so later
		// calls return true without searching again.
		if (bFinished)
			return true;
		
	    	V2CLogSearcher ls = vLogSearcher;
		if (ls.getSearchInBoard()) {
			V2CBoardItem[] bitems = ls.getBoardList();
			for (int i = 0; i < bitems.length; i++) {
				// The first board that stops, because of an interrupt or a detached list, ends the
				// whole search and returns false.
				if (searchInBoard(bitems[i]) == false) {
					bFinished = true;
					return false;
				}
			}
		} else {
		    	V2CThreadItem[] titems = ls.getThreadList();
			searchInThreadArray(titems);
		}
		bFinished = true;
		
		return true;
	}
	//}}}
	
	//{{{ +openSelectedThreads
	void openSelectedThreads(boolean isPassive, boolean isNewTab, boolean isBkop) {
		// Opening is deferred to the event thread. Each thread is searched again with true to get
		// the post numbers to show, and a request is built only when there are hits or when the
		// thread opens in the background.
		final V2CThreadItem[] threads = getSelectedThreads();
		if (threads == null)
			return;
		
		SwingUtilities.invokeLater(
		    new Runnable() {
			public
			void run() {
				V2CThreadOpenRequest req;
				boolean isNotFirst = false;
				
				for (int i = 0; i < threads.length; i++) {
					V2CThreadItem item = threads[i];
					if (item == null) continue;
					
					int[] nums = vLogSearcher.search(item, true);
					
					req = null;
					if (nums != null && nums.length > 0) {
						req = new V2CThreadOpenRequest();
						req.setResNumsToDisplay(nums);
						req.setLogSearcher(vLogSearcher);
					}
					
					if (isBkop) {
						if (req == null) {
							req = new V2CThreadOpenRequest();
						}
						req.setOpenBackground(true);
					}
					
					// every thread after the first goes to a new tab
					item.open(
					 false,
					 isNotFirst
					 || isNewTab,
					 req
					);
					isNotFirst = true;
				}
			} // end of run()
		    }
		);
	}
	//}}}
	
	//{{{
	/////////////////////////////////////////////////////////////////
	//}}}
	//{{{ +listAllThread
	void listAllThread() {
	}
	//}}}
	
	//{{{ -searchInBoard
	boolean searchInBoard(V2CBoardItem bitem) {
		// Returning true when a board has no threads lets displayList go on to the next board.
		V2CThreadItem[] threads = bitem.getBoardHashMap().getThreads(false);
		if (threads == null)
			return true;
		
		return searchInThreadArray(threads);
	}
	//}}}
	//{{{ -searchInThreadArray
	boolean searchInThreadArray(V2CThreadItem[] threads) {
		// Progress runs from 0 to the thread count and advances once per thread.
		psProgState.setBounds(0, threads.length);
		
		for (int i = 0; i < threads.length; i++) {
			// Each thread first checks for an interrupt. A detached list interrupts its own
			// thread, so callers above it also see the interrupt.
			if (Thread.currentThread().isInterrupted()) {
				return false;
			} else if (bDetouched) {
				Thread.currentThread().interrupt();
				return false;
			}
			
			psProgState.setValue(i);
			V2CThreadItem item = threads[i];
			int[] nums = vLogSearcher.search(item, false);
			
			// Any non-null result counts as a match, including an empty array.
			if (nums != null) {
    				final Object[] row = createThreadListRowArray(item);
				
				vResults.add(item);
				
				try {
				    // The row is built off the event thread, but it is added to the table model on
				    // it; invokeAndWait makes the scan wait, so rows arrive in scan order. An
				    // interrupt while waiting stops the search, and other exceptions are ignored
				    // so the scan continues.
				    SwingUtilities.invokeAndWait(
					new Runnable() {
					    public
					    void run() {
						vtlTableModel.addThread(row);
					    }
					}
				    );
				} catch (InterruptedException e) {
					return false;
				} catch (Exception e) {
				}
				
			}
		}
		
		return true;
	}
	//}}}
}
