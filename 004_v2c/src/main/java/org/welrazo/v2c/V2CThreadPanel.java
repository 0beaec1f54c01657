package org.welrazo.v2c;

import java.awt.Color;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class V2CThreadPanel
       extends V2CAbstractThreadPanel
       implements	FocusListener
{
	private static class RecalcByResize implements Runnable
	{
		int iLastIndex;

		RecalcByResize(V2CThreadPanel tpp) {
			// A panel not in the display pane gives a negative index, so the scan starts at 0.
			int i = V2CMain.getDisplayPane().indexOfPanel(tpp);
			iLastIndex = i < 0 ? 0 : i;
		}

		public void run() {
			V2CThreadViewPane dp = V2CMain.getDisplayPane();
			int nTotal = dp.getPanelCount();

			if (nTotal > 0) {
				for (int i = 0; i < nTotal; i++) {
					V2CPanel pnl = dp.getPanelAt((iLastIndex + i) % nTotal);
					if (pnl instanceof V2CThreadPanel && ((V2CThreadPanel)pnl).checkWidthChange(false)) {
						// Exactly one changed panel is handled per event. The runnable then
						// requeues itself so the event queue is not blocked.
						iLastIndex = i + 1;
						SwingUtilities.invokeLater(this);
						return;
					}
				}
			}
			// Clearing the field lets the next resize schedule a new pass; while it is set,
			// further resizes are ignored.
			vRecalcByResize = null;
		}
	}

	private static class LoadUnloadedThreads implements Runnable
	{
		final V2CThreadPanel[] vlThreadPanel;
		int iIndex;

		LoadUnloadedThreads(ArrayList vlpnl) {
			vlThreadPanel = (V2CThreadPanel[]) vlpnl.toArray(new V2CThreadPanel[vlpnl.size()]);
		}

		public void run() {
			V2CThreadPanel[] vlThreadPanel = this.vlThreadPanel;
			int nTotal = vlThreadPanel.length;
			V2CThreadPanel tpp = null;
			int i = iIndex;

			while (true) {
				if (i >= nTotal) {
					tpp = null;
					// When the list is exhausted, the pending loader is cleared and localLogLoaded
					// stops re-posting it.
					iLoadUnloadedThreads = null;
					break;
				} else {
					tpp = vlThreadPanel[i];
					if (tpp.bWithTab && tpp.bAutoLoad) {
						// The index moves past this panel before loading. localLogLoaded can then
						// re-post this runnable to continue with the next panel.
						iIndex = i + 1;
						break;
					}
					i++;
				}
			}
			if (tpp != null) {
				// The flag is cleared first so the panel is never auto-loaded twice.
				tpp.bAutoLoad = false;
				tpp.displayThread(false);
			}
		}
	}


	/**
	 * Bit flags, combined with bitwise OR.
	 */
	static final int REPAINTACTIVE = 1;
	static final int THREADICONCHANGED = 2;
	static final int APPLYNGWORD = 4;
	static final int STYLECHANGED = 8;
	static final int RELOADSTYLE = 16;
	static Reference refImgOwner;
	static boolean bJumpToNewResAutomatically;
	static final String sJumpToNewResKey = "ThreadView.JumpToNewRes";
	static final String sAutoPostLabelKey = "ThreadView.AutoPostLabel";
	static final String sAutoCreateThreadLabelKey = "ThreadView.AutoCreateThreadLabel";
	static final String sUseWriteWindowKey = "ThreadView.UseWriteWindow";
	private static final String sUpdateSelectedTabKey = "ThreadView.UpdateSelectedTab";
	static boolean bUpdateSelectedTab;
	static boolean bScaleDisplayed;
	static final int nDefaultMaxThreadCache = 10;
	static int nMaxThreadCache = nDefaultMaxThreadCache;
	static final HashMap hmOpenThread = new HashMap();
	static final int nDividerWidth = 6;
	static final int REPLYMARK_WIDTH = 8;
	static final int REPLYMARK_HINSET = 2;
	V2CWritePanel vwpWritePanel;
	JPanel jpDivider;
	final V2CProgressState psProgState = new V2CProgressState();
	boolean bDisplayed;
	boolean bFiltered;
	boolean bSaveRequest;
	boolean bUpdateRequest;
	boolean bUpdatingOnline;
	boolean bNew;
	boolean bWithTab;
	boolean bAutoLoad;
	boolean bLoadOnly;
	volatile boolean bRequestCalcHeight;
	int nThreadResState;
	boolean bTitleUnknown;
	boolean bGoToLastViewPosition;
	boolean bGoToLastViewPosition2;
	boolean bGoForward;
	boolean bReallyJumpToNewResTop;
	boolean bGoToBottomRequest;
	boolean bFocusRequestAfterUpdate;
	boolean bTwitterDAFG;
	int[] ilFilterdState;
	boolean bFilterRestored;
	final ViewPosition vpCurrentPosF = new ViewPosition();
	int nResNumToGo;
	ComponentListener clComponentListener;
	int nHeightBeforePaneModeChange = -1;
	private final Object vUpdLockObj = new Object();
	volatile V2CAutoReloader vAutoReloader;
	boolean bPageBottomDisplayed;
	boolean bTabLocked;
	String sStatusStringL;
	String sStatusStringR;
	boolean bInWheelSearch;
	Color cTabBGColorWithReply;
	V2CIDHighlightItem[] vIDHighlightTabImages;
	V2CResLabel[] vResLabelTabImages;
	V2CNameKeywordHighlightItem[] vNameKWTabImages;
	V2CKeywordHighlightItem[] vMsgKWTabImages;
	V2CRefRankingPanel vRefRankingPanel;
	Timer tTwitterReloadTimer;
	boolean bTwitterFirstUpdateChecked;
	private final CCHInfo cchInfo = new CCHInfo();
	int nLastContentWidth = -1;

	boolean bDirectMessage;
	V2CTweetItem vInReplyToTweetItem;
	boolean bReplyCiting;
	boolean bTwitterAutoUpdateRequest;
	V2CTwitterUserStream vTwitterUserStream;
	ArrayList vFilterStreamBuffer;
	int  nRCFThreshold = nDefRCFThreshold;
	boolean bAutoNextThread;
	boolean bPanelCreated;
	boolean bInPanelCreated;
	static V2CThreadPanel vTwitterHiddenPanel;
	static ArrayList alFloatingPanels;

	boolean bISearchFocusRequest;
	V2CAbstractMiniSearch vMiniISearch;
	boolean bISearchForeward;
	boolean bMigemo;
	ViewPosition vpISearchStartPoint;
	ArrayList alISearchHistory;
	String sLastISearchText;
	Pattern pLastMigemoPattern;
	V2CAutoReloadController vAutoReloadController;
	boolean bAutoReloadControllerShown;

	static final String sReplayConfKey = "ThreadView.ReplayConf";
	static Timer tReplayTimer;
	static V2CThreadPanel vtpReplayTimerOwner;
	static HashMap hmReplayThreads;
	static V2CThreadItem[] tilReplayThreads;
	static double dReplayFactor;
	static long ltReplayStartTime;
	static long ltReplayTimeOrigin;
	static boolean bReplayBottomOrigin;
	long ltReplayArrayOrigin;
	boolean bReplaying;
	boolean bReplayPaused;
	int nReplayEntry;
	int[] ilReplayTimes;
	int[] ilReplayPosition;
	float[] flReplaySpeed;
	V2CReplayController vReplayController;
	boolean bReplayControllerShown;
	boolean bTemporaryFocusLost;


	static {
		V2CProperty prop = V2CMain.getUserProperty();

		bJumpToNewResAutomatically =
			prop.getBoolean(sJumpToNewResKey, true);
		String s = prop.get(sUpdateSelectedTabKey);
		// The setting is on only when the stored value is exactly "n".
		bUpdateSelectedTab = s != null && s.equals("n");
		V2CAbstractAction action = V2CAction.getAction("UpdateThread");
		if (action != null) {
			action.addMouseListenerToButton(new UpdateButtonListener());
		}
		action = V2CAction.getAction("OpenWritePanel");
		if (action != null) {
			action.addMouseListenerToButton(new V2CPopupListener("OpenWritePanel"));
		}
	}


	static int getAutoCreateThreadLabel()
	{
		return V2CApp.getUserProperty().getIntInRangeIfExists(sAutoCreateThreadLabelKey, -1, 0, 9);
	}


	static void setAutoCreateThreadLabel(int id) {
		// Ids from 10 up, and negative ids, remove the key; only 0 to 9 are stored.
		if (id >= 10) id = -1;
		V2CProperty prop = V2CApp.getUserProperty();
		if (id >= 0) prop.putInt(sAutoCreateThreadLabelKey, id);
		else prop.remove(sAutoCreateThreadLabelKey);
	}


	static void toggleJumpToNewRes() {
		setJumpToNewRes(!bJumpToNewResAutomatically);
	}


	static void setJumpToNewRes(boolean bv)
	{
		// The field changes only when the property call returns true.
		if (V2CApp.setBooleanUserProperty(sJumpToNewResKey,
			bJumpToNewResAutomatically, bv, true))
		{
			bJumpToNewResAutomatically = bv;
		}
	}


	static void setUpdateSelectedTab(boolean bv)
	{
		if (bv == bUpdateSelectedTab) return;
		bUpdateSelectedTab = bv;
		V2CProperty prop = V2CApp.getUserProperty();
		// Only the "on" state is stored; "off" is kept by removing the key.
		if (bv) prop.put(sUpdateSelectedTabKey, "n");
		else prop.remove(sUpdateSelectedTabKey);
	}


	static V2CThreadPanel getOpenPanel(V2CThreadItem ti)
	{
		return getOpenPanel(ti, false);
	}


	static V2CThreadPanel getAttachedPanel(V2CThreadItem ti)
	{
		return getOpenPanel(ti, true);
	}


	static V2CThreadPanel getOpenPanel(V2CThreadItem ti, boolean bWithTabOnly)
	{
		synchronized(hmOpenThread) {
			// Entries are weak references. Entries whose panel was collected are pruned here, on
			// lookup.
			Reference ref = (Reference) hmOpenThread.get(ti);
			if (ref == null) return null;
			V2CThreadPanel tpp = (V2CThreadPanel) ref.get();
			if (tpp == null) {
				hmOpenThread.remove(ti);
			}
			// A tabless panel is hidden from the caller but stays in the map.
			if (bWithTabOnly && tpp != null && !tpp.bWithTab) {
				tpp = null;
			}
			return tpp;
		}
	}


	static V2CThreadPanel[] getOpenThreadPanels()
	{
		V2CThreadViewPane dp = V2CMain.getDisplayPane();
		ArrayList pnls = new ArrayList();

		// Walks from the last tab, so the array is in reverse tab order.
		for (int i = dp.getPanelCount() - 1; i >= 0; i--) {
			V2CPanel pnl = dp.getPanelAt(i);
			if (pnl instanceof V2CThreadPanel) {
				pnls.add(pnl);
			}
		}
		return (V2CThreadPanel[])
			pnls.toArray(new V2CThreadPanel[pnls.size()]);
	}


	static HashSet getOpenThreadItemSet()
	{
		HashSet tis = new HashSet();
		synchronized(hmOpenThread) {
			TPIterator tpi = getTPIterator();
			while (tpi.hasNext()) {
				V2CThreadPanel tpp = tpi.next();
				if (tpp.bWithTab) tis.add(tpp.getThreadItem());
			}
		}
		return tis;
	}


	static void putOpenPanel(V2CThreadItem ti, V2CThreadPanel tpp)
	{
		synchronized(hmOpenThread) {
			// A weak reference keeps the map from holding closed panels alive. An existing entry
			// for the same item is replaced.
			hmOpenThread.put(ti, new WeakReference(tpp));
		}
	}


	static TPIterator getTPIterator() {
		return new TPIterator();
	}


	static void openWithoutLoading(V2CThreadItem ti) {
		openWithoutLoading(ti, true, null);
	}

	static void openWithoutLoading(V2CThreadItem ti, boolean bDisplay, V2CThreadOpenRequest vThreadOpenRequest) {
		if (vThreadOpenRequest == null) {
			vThreadOpenRequest = new V2CThreadOpenRequest();
		}
		// The caller's request is changed so it never loads.
		vThreadOpenRequest.setLoad(false);
		open(ti, false, bDisplay, vThreadOpenRequest);
	}


	static void open(V2CThreadItem ti, boolean bLoadNow) {
		open(ti, bLoadNow, false, null);
	}


	static void openWithNewTab(V2CThreadItem ti, boolean bLoadNow) {
		open(ti, bLoadNow, true, null);
	}


	static void open(V2CThreadItem ti, final boolean bLoadNow, boolean bForceOpen, V2CThreadOpenRequest vThreadOpenRequest)
	{
		if (ti == null) return;
		ti.getState();
		if (V2CTwitterBBS.hasHiddenDatName(ti)) {
			return;
		}
		V2CThreadPanel tpp; 
		boolean bNewPanel = false;
		// set when the requested new-thread panel is already in a tab
		boolean bNewThreadPanelShown = false;
		V2CThreadViewPane dp;
		int tableIndex = 0;

		// From here on the request is never null, so it can be read without further checks.
		if (vThreadOpenRequest == null) {
			 vThreadOpenRequest = new V2CThreadOpenRequest();
		}
		final boolean openRounded;
		// A rounding request gets a tab only when the thread list's open-round-thread setting is
		// on. Every other request counts as rounded, so it always goes to a tab.
		if (vThreadOpenRequest != null && vThreadOpenRequest.isRounding()) {
			openRounded = V2CThreadList.getOpenRoundThread();
		} else {
			openRounded = true;
		}
		synchronized(hmOpenThread) {
			tpp = getOpenPanel(ti);
			if (tpp != null) {
				if (tpp.bLoadOnly || !tpp.bContentHeightCalculated) {
					tpp.bLoadOnly = false;
					tpp.bRequestCalcHeight = true;
				} else if (bLoadNow && !tpp.bWithTab && V2CMain.isOnlineMode() && !tpp.bUpdating) {
					tpp = null;
				}
			}
			if ((bNewPanel = (tpp == null))) {
				tpp = new V2CThreadPanel(ti, openRounded, vThreadOpenRequest);
				putOpenPanel(ti, tpp);
			} else {
				if (openRounded) {
					tpp.bWithTab = true;
				}
				if (vThreadOpenRequest != null) {
					int resNumToGo = vThreadOpenRequest.getResNumToGo();
					if (resNumToGo >= 0) {
						// The jump target is consumed so it applies once. When loading online, the
						// jump waits for the update; otherwise it happens now.
						vThreadOpenRequest.setResNumToGo(-1);
						if (bLoadNow && V2CMain.isOnlineMode()) {
							tpp.nResNumToGo = resNumToGo;
						} else {
							tpp.goToResNumber(resNumToGo);
						}
					}
				}
				tpp.vThreadOpenRequest = vThreadOpenRequest;
				tpp.startTwitterTimer();
			}
		}
		dp = V2CMain.getDisplayPane();
		String title = ti.getTitle();
		// A thread with no responses and no title counts as unknown. Offline it cannot be fetched,
		// so any waiter is woken and no tab is shown.
		tpp.bTitleUnknown = ti.getNResGet() <= 0 && (title == null || title.length() == 0);
		if (tpp.bTitleUnknown) {
			if (V2CMain.isOnlineMode()) {
				title = "unknown";
			} else {
				if (vThreadOpenRequest != null) {
				 	Object waitObject = vThreadOpenRequest.getWaitObject();
				 	if (waitObject != null) {
						vThreadOpenRequest.setWaitObject(null);
						tpp.notifyWaitingThread(waitObject, vThreadOpenRequest.getTwitterUserStream());
					}
				}
				return;
			}
		}
		if (vThreadOpenRequest != null) {
			V2CThreadPanel newThreadPanel = vThreadOpenRequest.getNewThreadPanel();
			if (newThreadPanel != null) {
				int i = dp.indexOfPanel(newThreadPanel);
				// If the request's new-thread panel is not in a tab, a new tab is forced. If it
				// is, the selected tab may be replaced instead.
				bForceOpen = i < 0;
				bNewThreadPanelShown = !bForceOpen;
				if (i > 0) {
					dp.setSelectedIndex(i);
				}
			}
		}
		int pi1 = vThreadOpenRequest.getPaneIndex();
		if (pi1 >= 0) {
			dp.addPanelP(tpp, pi1);
		}
		int pi2 = vThreadOpenRequest.getPaneIndex2();
		V2CSingleTabbedPane sp;
		boolean bInChildPane = pi2 >= 0;
		if (bInChildPane) {
			sp = dp.getChildPane(pi2);
		} else {
			sp = dp.getActiveSinglePane();
		}
		if (openRounded && pi1 < 0) {
			V2CThreadPanel activePanel;
			if ((activePanel = getActivePanel()) != null && ti == activePanel.vtiThreadItem) {
				activePanel.stopTimer(false);
				activePanel.closeChildPopups(false);
			} 
			int nSelectedPanel;
			int dpi = dp.indexOfPanel(tpp);
			if (bInChildPane) {
				nSelectedPanel = sp.getSelectedIndex();
			} else {
				nSelectedPanel = dp.getSelectedIndex();
			}
			int n;
			// Tab choice order: the panel's own tab, then a requested tab index within range, then
			// a new tab or the selected one.
			if (dpi >= 0) {
				n = dpi;
			} else if ((tableIndex = vThreadOpenRequest.getTabIndex()) >= 0 && tableIndex < dp.getPanelCount()) {
				dp.setPanelAt(tableIndex, tpp);
				n = tableIndex;
			} else {
				// add a new tab, or else replace the selected one
				boolean bAddNewPanel;
				// A new tab is added when forced or when the pane is empty. With no selection, the
				// tab at index 0 is replaced.
				if ((bAddNewPanel = bForceOpen || sp.getPanelCount() == 0)) {
					;
				} else if (nSelectedPanel < 0) {
					bAddNewPanel = false;
				} else {
					V2CPanel pnl;
					if (bInChildPane) {
						pnl = sp.getPanelAt(nSelectedPanel);
					} else {
						pnl = dp.getPanelAt(nSelectedPanel);
					}
					// A selected new-thread panel is kept by adding a new tab, except when it is
					// the panel from this request.
					bAddNewPanel = !bNewThreadPanelShown && pnl instanceof V2CThreadPanel && ((V2CThreadPanel)pnl).bNewThread;
				}
				if (bAddNewPanel) {
					// A next-thread panel is placed beside the tab of the thread it continues.
					V2CNextThreadPanel nextThreadPanel = vThreadOpenRequest.getNextThreadPanel();
					if (nextThreadPanel != null) {
						V2CThreadItem ti2 = nextThreadPanel.getOriginalThread();
						V2CThreadPanel tpp2 = getOpenPanel(ti2);
						n = dp.addPanelNextTo(tpp, tpp2);
					} else if (bInChildPane) {
						sp.addPanel(tpp);
						n = dp.indexOfPanel(tpp);
					} else {
						n = dp.addPanel(tpp);
					}
				} else if (bInChildPane) {
					n = dp.setPanelAt(Math.max(nSelectedPanel, 0), tpp);
					n = dp.indexOfPanel(tpp);
				} else {
					n = dp.setPanelAt(Math.max(nSelectedPanel, 0), tpp);
				}
			}
			if (vThreadOpenRequest != null && sp != null && sp.indexOfPanel(tpp) < 0 && vThreadOpenRequest.getStartAutoReload() && vThreadOpenRequest.getNextThreadPanel() == null) {
				tpp.bAutoNextThread = true;
			}
			boolean bNoDP, bNotSelect;
			if (vThreadOpenRequest != null) {
				bNoDP = vThreadOpenRequest.getNotForceDisplayPane();
				bNotSelect = vThreadOpenRequest.getOpenBackground();
			} else {
				bNoDP = bNotSelect = false;
			}
			if (!bNotSelect) {
				dp.setSelectedIndex(n);
				dp.checkColumnPosition(tpp);
				if (!bNoDP) {
					V2CMain.showDisplayPane(false);
				}
			}
		}
		if (vThreadOpenRequest == null || vThreadOpenRequest.getLoad()) {
			tpp.displayThread(bLoadNow);
		} else {
			// Only a newly created panel is armed for later loading; a reused one keeps its state.
			if (bNewPanel) {
				tpp.armAutoLoad();
			}
		}
		if (vThreadOpenRequest != null && vThreadOpenRequest.getTabLock()) {
			// The lock flag is consumed so a reused request does not lock the tab again.
			vThreadOpenRequest.setTabLock(false);
			tpp.setLocked(true);
		}
		if (!bNewPanel && vThreadOpenRequest != null && vThreadOpenRequest.getStartReplay(true)) {
			V2CThreadPanel caller;
			if ((caller = vThreadOpenRequest.getPreviousPanel()) != null) {
				vThreadOpenRequest.setPreviousPanel(null);
				// The replay panel takes the one-line mode of the panel it was opened from.
				tpp.setOneLineMode(caller.bOneLineMode);
			}
			tpp.startReplayLater(caller);
		}
	}


	static synchronized void requestLoadThread() {
		// While the pane is showing, loading waits until a thread panel has been painted.
		if (V2CMain.getDisplayPane().isShowing()) {
			bLoadThreadRequest = true;
		} else {
			loadUnloadedThreads();
		}
	}


	static synchronized void localLogLoaded() {
		LoadUnloadedThreads lut = iLoadUnloadedThreads;
		if (lut != null) {
			SwingUtilities.invokeLater(lut);
		}
	}


	private static boolean bLoadThreadRequest;
	private static LoadUnloadedThreads iLoadUnloadedThreads;
	static synchronized void threadPanelPainted()
	{
		if (bLoadThreadRequest) {
			bLoadThreadRequest = false;
			loadUnloadedThreads();
		}
	}


	private static void loadUnloadedThreads()
	{
		ArrayList tpps = new ArrayList();
		V2CThreadPanel tpp;
		TPIterator tpi = getTPIterator();
		while (tpi.hasNext()) {
			tpp = tpi.next();
			if (tpp.bAutoLoad) {
				tpps.add(tpp);
			}
		}
		if (tpps.size() > 0) {
			// Replaces any earlier loader. Panels without a tab are collected here but skipped
			// when run.
			iLoadUnloadedThreads = new LoadUnloadedThreads(tpps);
			SwingUtilities.invokeLater(iLoadUnloadedThreads);
		}
	}


	private static RecalcByResize vRecalcByResize;
	private static void threadPanelResized(V2CThreadPanel tpp)
	{
		// Resizes are coalesced into one pending pass.
		if (vRecalcByResize != null) return;
		vRecalcByResize = new RecalcByResize(tpp);
		SwingUtilities.invokeLater(vRecalcByResize);
	}


	static V2CThreadPanel loadThreadIfNotLoaded(final V2CThreadItem ti)
	{
		if (SwingUtilities.isEventDispatchThread()) {
			return loadThreadIfNotLoaded0(ti);
		} else {
			final V2CThreadPanel[] til = new V2CThreadPanel[1];
			try {
				// Blocks until the event thread finishes. If invokeAndWait throws, null is
				// returned.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						til[0] = loadThreadIfNotLoaded0(ti);
					}
				});
			} catch (Exception ex) {}
			return til[0];
		}
	}


	static class TPIterator {

		final Iterator itOpenPanels;

		TPIterator() {
			Iterator localItOpenPanels;
			Object obj;
			HashSet tpps = new HashSet();
			// A snapshot is taken under the lock, so iteration needs no lock. Cleared references
			// are removed while copying. Order is unspecified.
			synchronized (hmOpenThread) {
				localItOpenPanels = hmOpenThread.values().iterator();
				while (localItOpenPanels.hasNext()) {
					obj = ((Reference) localItOpenPanels.next()).get();
					if (obj instanceof V2CThreadPanel) {
						tpps.add(obj);
					} else {
						localItOpenPanels.remove();
					}
				}
			}
			itOpenPanels = tpps.iterator();
		}

		public boolean hasNext() {
			return itOpenPanels.hasNext();
		}
		public V2CThreadPanel next() {
			return (V2CThreadPanel) itOpenPanels.next();
		}
	}
}
