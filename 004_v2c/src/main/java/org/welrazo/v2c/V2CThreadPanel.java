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
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.lang.reflect.InvocationTargetException;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.regex.PatternSyntaxException;
import org.welrazo.migemo.Migemo;
import java.awt.Cursor;
import java.util.regex.Matcher;
import javax.swing.BorderFactory;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.image.VolatileImage;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Comparator;
import javax.swing.JScrollBar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import javax.swing.event.MouseInputAdapter;

/**
 * The panel listens to its own focus events so that focusGained can refresh the progress bar,
 * address bar and status line whenever this thread becomes the focused one.
 */
public class V2CThreadPanel
       extends V2CAbstractThreadPanel
       implements	FocusListener
{
	/**
	 * Posted by threadPanelResized when a panel was resized while not showing. Each run checks the
	 * display pane's thread panels one by one, starting at iLastIndex and wrapping modulo the
	 * panel count. On the first panel whose width change altered its height, it posts itself again
	 * and returns, so at most one recalculation runs per event-queue pass. Example: 3 panels and
	 * iLastIndex 1 visit indices 1, 2, 0.
	 */
	private static class RecalcByResize implements Runnable
	{
		int iLastIndex;

		RecalcByResize(V2CThreadPanel tpp) {
			// indexOfPanel gives a negative value when the panel is not in the pane, so the scan
			// then starts at the first panel.
			int i = V2CMain.getDisplayPane().indexOfPanel(tpp);
			iLastIndex = i < 0 ? 0 : i;
		}

		public void run() {
			V2CThreadViewPane dp = V2CMain.getDisplayPane();
			int nTotal = dp.getPanelCount();

			if (nTotal > 0) {
				for (int i = 0; i < nTotal; i++) {
					V2CPanel pnl = dp.getPanelAt((iLastIndex + i) % nTotal);
					// checkWidthChange(false) recalculates synchronously and returns true only
					// when the content height was really recomputed.
					if (pnl instanceof V2CThreadPanel && ((V2CThreadPanel)pnl).checkWidthChange(false)) {
						iLastIndex = i + 1;
						SwingUtilities.invokeLater(this);
						return;
					}
				}
			}
			// Clearing the static marker lets the next threadPanelResized call schedule a new
			// pass; while it is set, further resize notices are dropped.
			vRecalcByResize = null;
		}
	}

	/**
	 * Loads panels that were armed for auto-load, one per run on the event thread. The constructor
	 * takes a snapshot array, so panels armed later are not included. run does not post itself
	 * again: localLogLoaded posts the stored instance after each load finishes, so loads form a
	 * chain rather than a burst.
	 */
	private static class LoadUnloadedThreads implements Runnable
	{
		final V2CThreadPanel[] vlThreadPanel;
		/**
		 * Index in the snapshot where the next run resumes searching.
		 */
		int iIndex;

		LoadUnloadedThreads(ArrayList vlpnl) {
			vlThreadPanel = (V2CThreadPanel[]) vlpnl.toArray(new V2CThreadPanel[vlpnl.size()]);
		}

		public void run() {
			V2CThreadPanel[] vlThreadPanel = this.vlThreadPanel;
			int nTotal = vlThreadPanel.length;
			V2CThreadPanel tpp = null;
			int i = iIndex;

			// Finds the next panel that still has a tab and is still armed; panels detached or
			// loaded in the meantime are skipped.
			while (true) {
				if (i >= nTotal) {
					tpp = null;
					// Clearing the static field ends the chain, because localLogLoaded only posts
					// a non-null loader.
					iLoadUnloadedThreads = null;
					break;
				} else {
					tpp = vlThreadPanel[i];
					if (tpp.bWithTab && tpp.bAutoLoad) {
						iIndex = i + 1;
						break;
					}
					i++;
				}
			}
			if (tpp != null) {
				// The flag is cleared before displayThread so that component events fired during
				// loading do not start a second load of the same panel.
				tpp.bAutoLoad = false;
				tpp.displayThread(false);
			}
		}
	}


	/**
	 * Bit flags for requestChange. Only the highest set bit is acted on, since that method checks
	 * them in an else-if chain from RELOADSTYLE down to REPAINTACTIVE.
	 */
	static final int REPAINTACTIVE = 1;
	static final int THREADICONCHANGED = 2;
	static final int APPLYNGWORD = 4;
	static final int STYLECHANGED = 8;
	static final int RELOADSTYLE = 16;
	/**
	 * Weak reference to the panel that painted most recently; checkImageOwner compares against it
	 * and forces a full redraw when another panel painted in between.
	 */
	static Reference refImgOwner;
	/**
	 * Loaded from the user property in the static initializer with a default of true; changed
	 * through setJumpToNewRes.
	 */
	static boolean bJumpToNewResAutomatically;
	static final String sJumpToNewResKey = "ThreadView.JumpToNewRes";
	static final String sAutoPostLabelKey = "ThreadView.AutoPostLabel";
	static final String sAutoCreateThreadLabelKey = "ThreadView.AutoCreateThreadLabel";
	static final String sUseWriteWindowKey = "ThreadView.UseWriteWindow";
	private static final String sUpdateSelectedTabKey = "ThreadView.UpdateSelectedTab";
	/**
	 * Persisted by writing the value n under sUpdateSelectedTabKey when true and removing the key
	 * when false; the static initializer reads it back the same way.
	 */
	static boolean bUpdateSelectedTab;
	static boolean bScaleDisplayed;
	static final int nDefaultMaxThreadCache = 10;
	/**
	 * Set by setMaxThreadCache without any range check; restoreDefaultMaxThreadCache writes the
	 * literal 10, which equals nDefaultMaxThreadCache.
	 */
	static int nMaxThreadCache = nDefaultMaxThreadCache;
	/**
	 * Registry from thread item to a WeakReference of its panel, for panels with and without a
	 * tab. All access synchronizes on the map itself. Entries whose panel was collected are
	 * removed lazily by getOpenPanel and by the TPIterator constructor.
	 */
	static final HashMap hmOpenThread = new HashMap();
	/**
	 * Divider height in pixels; openWritePanel uses the same value as the literal 6 when placing
	 * the divider and the embedded write panel.
	 */
	static final int nDividerWidth = 6;
	static final int REPLYMARK_WIDTH = 8;
	static final int REPLYMARK_HINSET = 2;
	V2CWritePanel vwpWritePanel;
	JPanel jpDivider;
	/**
	 * Progress state shown in the progress bar while this panel's worker threads run.
	 */
	final V2CProgressState psProgState = new V2CProgressState();
	/**
	 * Set at the end of the first successful paintComponent; saveState uses it to tell a panel
	 * that was never drawn.
	 */
	boolean bDisplayed;
	boolean bFiltered;
	/**
	 * Set by saveState when it is called during an update; setUpdatingS performs the deferred save
	 * when the update ends.
	 */
	boolean bSaveRequest;
	/**
	 * Set when an online update was asked for while another update was running; when the running
	 * update ends with online status, the thread is reopened in the background to perform it.
	 */
	boolean bUpdateRequest;
	boolean bUpdatingOnline;
	boolean bNew;
	boolean bWithTab;
	boolean bAutoLoad;
	boolean bLoadOnly;
	/**
	 * Volatile because open() may set it off the event thread; paintComponent consumes it and
	 * recalculates the full content height.
	 */
	volatile boolean bRequestCalcHeight;
	/**
	 * Thread-result state captured by contentChanged; contentHeightChangedIfWidthChanged acts only
	 * from state 2 upward.
	 */
	int nThreadResState;
	boolean bTitleUnknown;
	/**
	 * When set, the next drawGraphicsAfterContentChange scrolls back to vpCurrentPos once enough
	 * content is present; most layout changes set it after rememberViewPosition.
	 */
	boolean bGoToLastViewPosition;
	boolean bGoToLastViewPosition2;
	boolean bGoForward;
	/**
	 * Requests a jump to the first new res once the update has finished; computed by UpdateThread,
	 * ParseLocalThread and addTweet, consumed by drawGraphicsAfterContentChange or paintComponent.
	 */
	boolean bReallyJumpToNewResTop;
	boolean bGoToBottomRequest;
	boolean bFocusRequestAfterUpdate;
	/**
	 * Ensures the automatic scroll to the newest end of a fully loaded Twitter timeline happens
	 * only once per panel.
	 */
	boolean bTwitterDAFG;
	/**
	 * Copy of the filtered display list made by rememberFilteredState, replayed by
	 * restoreFilteredState.
	 */
	int[] ilFilterdState;
	boolean bFilterRestored;
	/**
	 * View position of the filtered display, saved so that setFilteredState with bGoToLast can
	 * return to it.
	 */
	final ViewPosition vpCurrentPosF = new ViewPosition();
	/**
	 * Res index to show once it has been loaded; -1 means none.
	 */
	int nResNumToGo;
	ComponentListener clComponentListener;
	/**
	 * Height recorded by paneModeChanged; -1 means no pending correction. paintComponent adds the
	 * height difference to the display offset and resets it.
	 */
	int nHeightBeforePaneModeChange = -1;
	/**
	 * Monitor for setUpdating; notifyAll on it when an update ends wakes threads that wait for the
	 * panel to become idle.
	 */
	private final Object vUpdLockObj = new Object();
	/**
	 * Non-null exactly while auto reload runs, which is what isAutoReloading tests;
	 * autoReloadStopped clears it.
	 */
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
	/**
	 * Shared request state for calcContentHeight, which merges height requests that arrive while a
	 * calculation is in progress.
	 */
	private final CCHInfo cchInfo = new CCHInfo();
	/**
	 * Starts at -1 so the first height calculation sees a width change and clears all layout
	 * information.
	 */
	int nLastContentWidth = -1;

	boolean bDirectMessage;
	V2CTweetItem vInReplyToTweetItem;
	boolean bReplyCiting;
	boolean bTwitterAutoUpdateRequest;
	V2CTwitterUserStream vTwitterUserStream;
	/**
	 * Tweets from a filter stream that arrived while the panel was updating or not yet loaded;
	 * addTweet flushes them in arrival order.
	 */
	ArrayList vFilterStreamBuffer;
	/**
	 * Threshold of the reference-count filter, moved one step up or down by changeRCFThreshold.
	 */
	int  nRCFThreshold = nDefRCFThreshold;
	boolean bAutoNextThread;
	/**
	 * Tells doLayoutWorks whether the panelCreated script hook has run since the panel was last
	 * shown; detouch clears it.
	 */
	boolean bPanelCreated;
	/**
	 * True while the panelCreated hook runs, so that a detouch triggered from inside the hook does
	 * not reset bPanelCreated.
	 */
	boolean bInPanelCreated;
	/**
	 * Tabless panel for the hidden Twitter thread, created once by getTwitterHiddenThreadPanel.
	 */
	static V2CThreadPanel vTwitterHiddenPanel;
	/**
	 * Floating thread popups; null whenever no popup floats, so the notify loops can skip the
	 * lock.
	 */
	static ArrayList alFloatingPanels;

	boolean bISearchFocusRequest;
	V2CAbstractMiniSearch vMiniISearch;
	boolean bISearchForeward;
	boolean bMigemo;
	/**
	 * Position where the incremental search began; an edited search string that matches nothing
	 * earlier returns here, and endISearch restores it.
	 */
	ViewPosition vpISearchStartPoint;
	/**
	 * Matches of the current incremental search in the order found, used to step back when the
	 * search string is shortened.
	 */
	ArrayList alISearchHistory;
	String sLastISearchText;
	Pattern pLastMigemoPattern;
	V2CAutoReloadController vAutoReloadController;
	boolean bAutoReloadControllerShown;

	static final String sReplayConfKey = "ThreadView.ReplayConf";
	/**
	 * One replay timer for the whole application; vtpReplayTimerOwner names the panel it currently
	 * scrolls.
	 */
	static Timer tReplayTimer;
	static V2CThreadPanel vtpReplayTimerOwner;
	static HashMap hmReplayThreads;
	static V2CThreadItem[] tilReplayThreads;
	/**
	 * Replay speed factor, 0.5 to 2; a value of 0 or less means restoreReplayCond has not loaded
	 * it yet.
	 */
	static double dReplayFactor;
	/**
	 * Wall-clock millis when replay (re)started, paired with ltReplayTimeOrigin, the thread time
	 * shown at that moment.
	 */
	static long ltReplayStartTime;
	static long ltReplayTimeOrigin;
	static boolean bReplayBottomOrigin;
	/**
	 * Time of res 0 in millis, truncated to whole seconds; the replay arrays store times relative
	 * to it.
	 */
	long ltReplayArrayOrigin;
	boolean bReplaying;
	boolean bReplayPaused;
	/**
	 * Index of the last usable replay entry; the arrays hold nReplayEntry + 1 entries.
	 */
	int nReplayEntry;
	int[] ilReplayTimes;
	int[] ilReplayPosition;
	float[] flReplaySpeed;
	V2CReplayController vReplayController;
	boolean bReplayControllerShown;
	/**
	 * True after a temporary focus loss such as a popup, so focusGained then skips the status
	 * refresh.
	 */
	boolean bTemporaryFocusLost;


	static {
		// Reads the stored view settings and attaches click listeners to the toolbar buttons of
		// the UpdateThread and OpenWritePanel actions, when those actions exist.
		V2CProperty prop = V2CMain.getUserProperty();

		bJumpToNewResAutomatically =
			prop.getBoolean(sJumpToNewResKey, true);
		String s = prop.get(sUpdateSelectedTabKey);
		// Only the exact value n turns the option on; a missing or other value leaves it off.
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
		// Returns the stored label id if it lies in 0..9, otherwise -1, which means no label.
		return V2CApp.getUserProperty().getIntInRangeIfExists(sAutoCreateThreadLabelKey, -1, 0, 9);
	}


	static void setAutoCreateThreadLabel(int id) {
		// Ids of 10 or more are treated as -1; any negative id removes the property instead of
		// storing it.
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
		// The helper is given the old and the new value; the static field is updated only when it
		// reports success.
		if (V2CApp.setBooleanUserProperty(sJumpToNewResKey,
			bJumpToNewResAutomatically, bv, true))
		{
			bJumpToNewResAutomatically = bv;
		}
	}


	static void setUpdateSelectedTab(boolean bv)
	{
		// Returns when nothing changes, so no property write happens.
		if (bv == bUpdateSelectedTab) return;
		bUpdateSelectedTab = bv;
		V2CProperty prop = V2CApp.getUserProperty();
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


	/**
	 * Looks up the panel for a thread item under the registry lock. With bWithTabOnly, a tabless
	 * panel is reported as null but its entry stays.
	 */
	static V2CThreadPanel getOpenPanel(V2CThreadItem ti, boolean bWithTabOnly)
	{
		synchronized(hmOpenThread) {
			Reference ref = (Reference) hmOpenThread.get(ti);
			if (ref == null) return null;
			V2CThreadPanel tpp = (V2CThreadPanel) ref.get();
			// The weak reference was cleared, so the stale entry is removed and null returned.
			if (tpp == null) {
				hmOpenThread.remove(ti);
			}
			if (bWithTabOnly && tpp != null && !tpp.bWithTab) {
				tpp = null;
			}
			return tpp;
		}
	}


	/**
	 * Only panels currently in the display pane are returned, walked from the last index down, so
	 * the array is in reverse tab order.
	 */
	static V2CThreadPanel[] getOpenThreadPanels()
	{
		V2CThreadViewPane dp = V2CMain.getDisplayPane();
		ArrayList pnls = new ArrayList();

		for (int i = dp.getPanelCount() - 1; i >= 0; i--) {
			V2CPanel pnl = dp.getPanelAt(i);
			if (pnl instanceof V2CThreadPanel) {
				pnls.add(pnl);
			}
		}
		return (V2CThreadPanel[])
			pnls.toArray(new V2CThreadPanel[pnls.size()]);
	}


	/**
	 * Collects the thread items of tabbed panels. The outer lock is the same monitor TPIterator
	 * takes, and Java monitors are reentrant.
	 */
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


	/**
	 * Replaces any earlier entry for the same item, which is how open() drops a discarded panel
	 * from the registry.
	 */
	static void putOpenPanel(V2CThreadItem ti, V2CThreadPanel tpp)
	{
		synchronized(hmOpenThread) {
			hmOpenThread.put(ti, new WeakReference(tpp));
		}
	}


	/**
	 * Each call takes a fresh snapshot; see TPIterator.
	 */
	static TPIterator getTPIterator() {
		return new TPIterator();
	}


	static void openWithoutLoading(V2CThreadItem ti) {
		openWithoutLoading(ti, true, null);
	}

	/**
	 * Forces the request's load option off, so open() places the panel but only arms auto-load for
	 * a new panel.
	 */
	static void openWithoutLoading(V2CThreadItem ti, boolean bDisplay, V2CThreadOpenRequest vThreadOpenRequest) {
		if (vThreadOpenRequest == null) {
			vThreadOpenRequest = new V2CThreadOpenRequest();
		}
		vThreadOpenRequest.setLoad(false);
		open(ti, false, bDisplay, vThreadOpenRequest);
	}


	static void open(V2CThreadItem ti, boolean bLoadNow) {
		open(ti, bLoadNow, false, null);
	}


	static void openWithNewTab(V2CThreadItem ti, boolean bLoadNow) {
		open(ti, bLoadNow, true, null);
	}


	/**
	 * Finds or creates the panel for a thread and shows it. Steps: look up or build the panel
	 * under the registry lock, apply a requested res number, stop when the title is unknown
	 * offline, place the panel in a tab, then either load it or arm auto-load, and finally apply
	 * tab lock and replay options. bForceOpen asks for a new tab instead of reusing the selected
	 * one.
	 */
	static void open(V2CThreadItem ti, final boolean bLoadNow, boolean bForceOpen, V2CThreadOpenRequest vThreadOpenRequest)
	{
		// A null item opens nothing; a hidden Twitter dataset never gets a visible tab.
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

		// A default request is created so that later code can read request options without a null
		// check.
		if (vThreadOpenRequest == null) {
			 vThreadOpenRequest = new V2CThreadOpenRequest();
		}
		// openRounded decides whether the panel gets a tab: a rounding request follows the thread
		// list's open-round setting, every other request opens with a tab.
		final boolean openRounded;
		if (vThreadOpenRequest != null && vThreadOpenRequest.isRounding()) {
			openRounded = V2CThreadList.getOpenRoundThread();
		} else {
			openRounded = true;
		}
		// Lookup and creation happen under one lock so two callers cannot register two panels for
		// the same thread.
		synchronized(hmOpenThread) {
			tpp = getOpenPanel(ti);
			if (tpp != null) {
				// A panel that was only parsed in the background or never measured is reused and
				// told to recalculate its height at the next paint.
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
					// The requested res number is consumed once by resetting it to -1. If a load
					// follows, the number is stored and applied after loading; otherwise the panel
					// jumps at once.
					int resNumToGo = vThreadOpenRequest.getResNumToGo();
					if (resNumToGo >= 0) {
						vThreadOpenRequest.setResNumToGo(-1);
						if (bLoadNow && V2CMain.isOnlineMode()) {
							tpp.nResNumToGo = resNumToGo;
						} else {
							tpp.goToResNumber(resNumToGo);
						}
					}
				}
				tpp.vThreadOpenRequest = vThreadOpenRequest;
				// A reused panel may have been detached, so its Twitter timer is started again.
				tpp.startTwitterTimer();
			}
		}
		dp = V2CMain.getDisplayPane();
		String title = ti.getTitle();
		// The title counts as unknown when no res has been fetched and the title is null or empty.
		tpp.bTitleUnknown = ti.getNResGet() <= 0 && (title == null || title.length() == 0);
		if (tpp.bTitleUnknown) {
			// Offline such a thread cannot be shown, so only the waiting thread is woken and no
			// tab is created.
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
		// The request may name a new-thread panel: if it is not in the pane, a new tab is forced;
		// if it is, that tab is selected and remembered so the selected-tab replacement below does
		// not apply.
		if (vThreadOpenRequest != null) {
			V2CThreadPanel newThreadPanel = vThreadOpenRequest.getNewThreadPanel();
			if (newThreadPanel != null) {
				int i = dp.indexOfPanel(newThreadPanel);
				bForceOpen = i < 0;
				bNewThreadPanelShown = !bForceOpen;
				if (i > 0) {
					dp.setSelectedIndex(i);
				}
			}
		}
		// An explicit pane index adds the panel to that pane, and the tab placement block below is
		// then skipped.
		int pi1 = vThreadOpenRequest.getPaneIndex();
		if (pi1 >= 0) {
			dp.addPanelP(tpp, pi1);
		}
		int pi2 = vThreadOpenRequest.getPaneIndex2();
		V2CSingleTabbedPane sp;
		// A second pane index targets a child pane; otherwise the active single pane is used.
		boolean bInChildPane = pi2 >= 0;
		if (bInChildPane) {
			sp = dp.getChildPane(pi2);
		} else {
			sp = dp.getActiveSinglePane();
		}
		if (openRounded && pi1 < 0) {
			V2CThreadPanel activePanel;
			// Reopening the thread that is already active stops its timer and closes its popups
			// before the tab is reselected.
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
			// Tab choice, in order: the panel's existing index; a valid tab index from the
			// request, whose tab is replaced; otherwise a new tab or replacement of the selected
			// tab.
			if (dpi >= 0) {
				n = dpi;
			} else if ((tableIndex = vThreadOpenRequest.getTabIndex()) >= 0 && tableIndex < dp.getPanelCount()) {
				dp.setPanelAt(tableIndex, tpp);
				n = tableIndex;
			} else {
				// add a new tab, or else replace the selected one
				boolean bAddNewPanel;
				// A new tab is added when forced or when the pane is empty. With no selection the
				// tab at index 0 is replaced. Otherwise a new tab is added only when the selected
				// panel is a new-thread panel not handled above, so a panel being composed is not
				// replaced; any other selected tab is reused.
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
					bAddNewPanel = !bNewThreadPanelShown && pnl instanceof V2CThreadPanel && ((V2CThreadPanel)pnl).bNewThread;
				}
				if (bAddNewPanel) {
					// For a next-thread open, the new tab is placed beside the panel of the
					// original thread.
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
			// A panel that is not in the chosen pane, opened with start-auto-reload and without
			// next-thread information, is marked for automatic next-thread handling.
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
			// A background open leaves the selection alone; getNotForceDisplayPane keeps the
			// display pane from being brought forward.
			if (!bNotSelect) {
				dp.setSelectedIndex(n);
				dp.checkColumnPosition(tpp);
				if (!bNoDP) {
					V2CMain.showDisplayPane(false);
				}
			}
		}
		// With loading requested the panel is displayed now. Otherwise only a newly created panel
		// is armed; it then loads when it is shown or laid out, or through loadUnloadedThreads.
		if (vThreadOpenRequest == null || vThreadOpenRequest.getLoad()) {
			tpp.displayThread(bLoadNow);
		} else {
			if (bNewPanel) {
				tpp.armAutoLoad();
			}
		}
		// The tab-lock option is consumed once and applied to the panel.
		if (vThreadOpenRequest != null && vThreadOpenRequest.getTabLock()) {
			vThreadOpenRequest.setTabLock(false);
			tpp.setLocked(true);
		}
		// A reused panel starts replay here, inheriting one-line mode from the calling panel. A
		// new panel does this in processAutoReloadAndReplayRequest after parsing; both pass true
		// to getStartReplay, while the constructor passes false.
		if (!bNewPanel && vThreadOpenRequest != null && vThreadOpenRequest.getStartReplay(true)) {
			V2CThreadPanel caller;
			if ((caller = vThreadOpenRequest.getPreviousPanel()) != null) {
				vThreadOpenRequest.setPreviousPanel(null);
				tpp.setOneLineMode(caller.bOneLineMode);
			}
			tpp.startReplayLater(caller);
		}
	}


	/**
	 * Synchronized on the class, like the other loader methods. While the display pane is visible
	 * the load waits until threadPanelPainted runs after the next paint; otherwise it starts now.
	 */
	static synchronized void requestLoadThread() {
		if (V2CMain.getDisplayPane().isShowing()) {
			bLoadThreadRequest = true;
		} else {
			loadUnloadedThreads();
		}
	}


	/**
	 * Called whenever one panel has finished loading its log; posting the stored loader again lets
	 * it load the next armed panel.
	 */
	static synchronized void localLogLoaded() {
		LoadUnloadedThreads lut = iLoadUnloadedThreads;
		if (lut != null) {
			SwingUtilities.invokeLater(lut);
		}
	}


	private static boolean bLoadThreadRequest;
	private static LoadUnloadedThreads iLoadUnloadedThreads;
	/**
	 * Called at the end of every paintComponent, so a deferred load request starts only after a
	 * panel has painted.
	 */
	static synchronized void threadPanelPainted()
	{
		if (bLoadThreadRequest) {
			bLoadThreadRequest = false;
			loadUnloadedThreads();
		}
	}


	/**
	 * Collects every registered panel still armed for auto-load and posts a new loader, replacing
	 * any earlier one in the static field.
	 */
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
			iLoadUnloadedThreads = new LoadUnloadedThreads(tpps);
			SwingUtilities.invokeLater(iLoadUnloadedThreads);
		}
	}


	private static RecalcByResize vRecalcByResize;
	/**
	 * Coalesces resize handling: while a pass is pending, further calls return at once.
	 */
	private static void threadPanelResized(V2CThreadPanel tpp)
	{
		if (vRecalcByResize != null) return;
		vRecalcByResize = new RecalcByResize(tpp);
		SwingUtilities.invokeLater(vRecalcByResize);
	}


	/**
	 * Gets the parsed panel of a thread, creating it without a tab when needed. Off the event
	 * thread the work runs through invokeAndWait and the caller blocks; any exception is dropped
	 * and null returned.
	 */
	static V2CThreadPanel loadThreadIfNotLoaded(final V2CThreadItem ti)
	{
		if (SwingUtilities.isEventDispatchThread()) {
			return loadThreadIfNotLoaded0(ti);
		} else {
			final V2CThreadPanel[] til = new V2CThreadPanel[1];
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						til[0] = loadThreadIfNotLoaded0(ti);
					}
				});
			} catch (Exception ex) {}
			return til[0];
		}
	}


	/**
	 * Snapshot iterator over live registered panels. The constructor copies the panels into a
	 * HashSet under the registry lock and removes entries whose reference was cleared, so the
	 * order is unspecified and iteration holds no lock; callbacks may open or close panels
	 * meanwhile.
	 */
	static class TPIterator {

		final Iterator itOpenPanels;

		TPIterator() {
			Iterator localItOpenPanels;
			Object obj;
			HashSet tpps = new HashSet();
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
			// Panels registered after construction are not visited by this iterator.
			itOpenPanels = tpps.iterator();
		}

		public boolean hasNext() {
			return itOpenPanels.hasNext();
		}
		public V2CThreadPanel next() {
			return (V2CThreadPanel) itOpenPanels.next();
		}
	}

    /**
     * An existing panel armed for auto-load is displayed now. A missing panel is created only for
     * items with at least one fetched res; it is registered without a tab and parsed synchronously
     * by loadThread. Returns null when the item has no res.
     */
    private static V2CThreadPanel loadThreadIfNotLoaded0(V2CThreadItem v2cTI)
    {
        V2CThreadPanel threadPanel;

        synchronized (hmOpenThread)
        {
            if ((threadPanel = getOpenPanel(v2cTI)) != null)
            {
                if (threadPanel.bAutoLoad)
                {
                    threadPanel.bAutoLoad = false;
                    threadPanel.displayThread(false);
                }
            }
            else
            {
                if (v2cTI.getNResGet() > 0)
                {
                    threadPanel = new V2CThreadPanel(v2cTI, false);
                    putOpenPanel(v2cTI, threadPanel);
                    threadPanel.loadThread();
                }
            }
        }
        return threadPanel;
    }

    // 'S': selected panel only; 'L': panels of active threads; 'A': all loaded panels
    static void reloadLocalDat(String sType)
    {
        // Only one-letter codes are handled; null or longer strings do nothing, and unknown
        // letters only repaint.
        boolean     bAllPanels = false;
        TPIterator tpIterator;
        V2CThreadPanel threadPanel;

        if (sType == null || sType.length() != 1)
            return;

        switch (sType.charAt(0))
        {
        default:
            break;

        case 'S':
            if (null != (threadPanel = getActivePanel()))
            {
                threadPanel.reReadLocalDat();
            }
            break;

        case 'A':
            bAllPanels = true;
            // fall through
        case 'L':
            tpIterator = getTPIterator();
            while (tpIterator.hasNext())
            {
                threadPanel = tpIterator.next();
                // Panels still waiting to auto-load have nothing parsed yet, so they are skipped.
                if (! threadPanel.bAutoLoad)
                {
                    if (bAllPanels || threadPanel.getThreadItem().isActive())
                        threadPanel.reReadLocalDat();
                }
            }
        }

        repaintActivePanels();
    }

    /**
     * Creates the panel for the hidden Twitter thread on first use, registers it without a tab and
     * keeps it in a static field for later calls.
     */
    static V2CThreadPanel getTwitterHiddenThreadPanel()
    {
        if (vTwitterHiddenPanel != null)
            return vTwitterHiddenPanel;
        V2CThreadItem v2cTITmp = V2CTwitterBBS.getHiddenThread();
        V2CThreadPanel threadPanel = new V2CThreadPanel(v2cTITmp,false);
        vTwitterHiddenPanel = threadPanel;
        putOpenPanel(v2cTITmp,threadPanel);
        return threadPanel;
    }

    /**
     * Keeps the list of floating popups. The list is created only when a popup starts floating and
     * is set to null again when its last entry goes. Removal compares by identity and searches
     * from the end.
     */
    static void floatingStateChanged(V2CThreadPopup floatingPanel)
    {
        ArrayList alFloatingPanels0;
        int i;

        if ((alFloatingPanels0 = alFloatingPanels) == null)
        {
            if (! floatingPanel.bFloating)
                return;
            // The lock is taken on the list object read into the local, so the null check and
            // creation are not covered by that lock.
            alFloatingPanels0 = new ArrayList(); // No synchronized here
            alFloatingPanels = alFloatingPanels0;
        }
        synchronized (alFloatingPanels0)
        {
            if (floatingPanel.bFloating)
            {
                alFloatingPanels0.add(floatingPanel);
            }
            else
            {
                for (i = alFloatingPanels0.size() - 1; i >= 0; --i)
                {
                    if (alFloatingPanels0.get(i) == floatingPanel)
                    {
                        alFloatingPanels0.remove(i);
                        if (alFloatingPanels0.size() == 0)
                            alFloatingPanels = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends a link-state change to every floating popup, newest first: bImage true reports a
     * created thumbnail, false asks for a redraw of the link state.
     */
    static void notifyLinkStateChangeForFloatingPopup(V2CLink v2cL, boolean bImage)
    {
        ArrayList alFloatingPanels0;
        int         i;
        V2CThreadPopup floatingPanel;

        if ((alFloatingPanels0 = alFloatingPanels) != null)
            synchronized (alFloatingPanels0)
            {
                for (i = alFloatingPanels0.size() - 1; i >= 0; --i)
                {
                    floatingPanel = (V2CThreadPopup) alFloatingPanels0.get(i);
                    if (bImage)
                        floatingPanel.imageThumbnailCreated(v2cL);
                    else
                        floatingPanel.redrawLinkState(v2cL);
                }
            }
    }

    /**
     * Removes the registry entry under the lock and the tab afterwards, so the panel can no longer
     * be found while it is being removed.
     */
    static void deleteTab(V2CThreadItem v2cTI)
    {
        V2CThreadPanel threadPanel;

        synchronized (hmOpenThread)
        {
            if ((threadPanel = (V2CThreadPanel) getOpenPanel(v2cTI)) == null)
                return;
            hmOpenThread.remove(v2cTI);
        }
        V2CMain.getDisplayPane().removePanel(threadPanel);
    }

    static void threadLogWillBeDeleted(V2CThreadItem v2cTI)
    {
        V2CThreadPanel threadPanel;

        if ((threadPanel = getOpenPanel(v2cTI)) != null)
            threadPanel.threadLogWillBeDeleted();
    }

    /**
     * Unlocks the panel first so that closing its tab is not blocked, drops its registry entry,
     * then goes back in tab history or closes the tab; bAutoNotify true closes it directly.
     * Floating popups of the same thread are closed as well.
     */
    static void threadLogDeleted(V2CThreadItem v2cTI, boolean     bAutoNotify)
    {
        V2CThreadPanel threadPanel;
        V2CThreadPopup floatingPanel;
        ArrayList alFloatingPanels0;
        int         i;

        synchronized (hmOpenThread)
        {
            if ((threadPanel = (V2CThreadPanel) getOpenPanel(v2cTI)) == null)
                return;

            threadPanel.setLocked(false);
            hmOpenThread.remove(v2cTI);
        }
        threadPanel.goBackHistoryOrCloseTab(bAutoNotify);

        if ((alFloatingPanels0 = alFloatingPanels) != null)
            synchronized (alFloatingPanels0)
            {
                for (i = alFloatingPanels0.size() - 1; i >= 0; --i)
                {
                    floatingPanel = (V2CThreadPopup) alFloatingPanels0.get(i);
                    if (floatingPanel.getThreadItem() == v2cTI)
                    {
                        alFloatingPanels0.remove(i);
                        floatingPanel.bFloating = false;
                        floatingPanel.closePopupWindow();
                    }
                }
                if (alFloatingPanels0.size() == 0)
                    alFloatingPanels = null;
            }
    }

    static void setMaxThreadCache(int maxThreadCache)
    {
        nMaxThreadCache = maxThreadCache;
    }

    static void restoreDefaultMaxThreadCache()
    {
        nMaxThreadCache = 10;
    }

    /**
     * Handles one request from the bit flags: RELOADSTYLE reloads every style and recalculates
     * layouts, STYLECHANGED marks styles changed, APPLYNGWORD reapplies NG rules,
     * THREADICONCHANGED refreshes tab icons, REPAINTACTIVE repaints. Example: 3, which is
     * THREADICONCHANGED plus REPAINTACTIVE, runs only the icon branch, which repaints the main
     * window anyway.
     */
    static void requestChange(int nRequest)
    {
        if ((nRequest & 0x10) != 0)
        {
            V2CThreadStyle.reloadAll();
            recalcLayoutAll();
        }
        else if ((nRequest & 0x08) != 0)
        {
            styleChanged();
        }
        else if ((nRequest & 0x04) != 0)
        {
            applyNGKWordToPanels();
        }
        else if ((nRequest & 0x02) != 0)
        {
            V2CMain.getDisplayPane().checkThreadIcon();
            V2CMain.v2cMain.repaint();
        }
        else if ((nRequest & 0x01) != 0)
        {
            repaintActivePanels();
        }
    }

    /**
     * Collects the selected panels of all panes that show threads, walking the selected array from
     * the end.
     */
    static V2CThreadPanel[] getActivePanels()
    {
        V2CPanel[] activePanels = V2CMain.getDisplayPane().getSelectedPanels();
        V2CPanel     activePanel;
        ArrayList  alNew = new ArrayList();
        int          i;

        for (i = activePanels.length - 1; i >= 0; --i)
        {
            activePanel = activePanels[i];
            if (activePanel instanceof V2CThreadPanel)
                alNew.add(activePanel);
        }
        return (V2CThreadPanel[]) alNew.toArray(new V2CThreadPanel[alNew.size()]);
    }

    static V2CThreadPanel getActivePanel()
    {
        V2CPanel activePanel;

        if ((activePanel = V2CMain.getDisplayPane().getSelectedPanel()) instanceof V2CThreadPanel)
            return (V2CThreadPanel) activePanel;
        return null;
    }

    /**
     * bInvalidate true calls forceRepaint; false only repaints the drawing area.
     */
    static void repaintActivePanel(boolean bInvalidate)
    {
        V2CThreadPanel activePanel;

        if ((activePanel = getActivePanel()) != null)
            if (bInvalidate)
                activePanel.forceRepaint();
            else
                activePanel.repaintDrawingArea();
    }

    static void repaintActivePanel()
    {
        repaintActivePanel(false);
    }

    static void repaintActivePanels(boolean bInvalidate)
    {
        V2CThreadPanel[] activePanels = getActivePanels();
        V2CThreadPanel     activePanel;
        int              i;

        for (i = activePanels.length - 1; i >= 0; --i)
        {
            activePanel = activePanels[i];
            if (bInvalidate)
                activePanel.forceRepaint();
            else
                activePanel.repaintDrawingArea();
        }
    }

    static void repaintActivePanels()
    {
        repaintActivePanels(false);
    }

    /**
     * Copies the selection of the top thread popup of the active panel. Returns true only when a
     * copy was made, so the caller can fall back to its normal copy.
     */
    static boolean copyTopThreadPopupSelText()
    {
        V2CPopupPanel      floatingPanel;
        V2CThreadPopup threadPopup;
        V2CThreadPanel       threadPanel;

        if ((threadPanel = getActivePanel()) != null
         && (floatingPanel = threadPanel.getTopPopup()) instanceof V2CThreadPopup
         && (threadPopup = (V2CThreadPopup) floatingPanel).isSelectionActive())
        {
            threadPopup.copySelText();
            return true;
        }
        return false;
    }

    static void clearImgOwner()
    {
        refImgOwner = null;
    }

    /**
     * Every registered panel, loaded or not, gets its background image refreshed and a full redraw
     * flag; only active panels repaint now.
     */
    static void imageChanged()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            threadPanel.getBGISetting().imageChanged();
            threadPanel.bImageChanged = true;
        }
        repaintActivePanels();
    }

    /**
     * For each loaded panel the position is remembered before the height is invalidated, and
     * bGoToLastViewPosition makes the recalculation scroll back there.
     */
    static void recalcLayoutAll()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.getDefaultResStyle(true);
                threadPanel.rememberViewPosition();
                threadPanel.bGoToLastViewPosition = true;
                threadPanel.contentHeightCompletelyChanged();
            }
        }
        repaintActivePanels();
    }

    /**
     * Two passes: first every loaded panel remembers its position and clears drawing parameters,
     * then every loaded panel is recalculated, so no position is taken after another panel's
     * recalculation has begun.
     */
    static void styleCompletelyChanged()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.rememberViewPosition();
                threadPanel.clearDrawingParameters();
            }
        }
        tpIterator = getTPIterator();
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.bGoToLastViewPosition = true;
                threadPanel.contentHeightCompletelyChanged();
            }
        }
    }

    /**
     * Clamps the avatar size to 12..48 and positive font sizes to 5..50; a size of 0 or less means
     * the default. Example: avatar 60 and font 0 become 48 and 0. It returns when nothing changed;
     * otherwise it stores only non-default values under keys I, F and M, or removes the property
     * when all are defaults, then reloads Twitter styles for loaded Twitter panels.
     */
    static void setTwitterDisplayConstants(int nAvatarSize, int nFontSize, int nMessageFontSize)
    {
        nAvatarSize = V2CMiscUtil.restrictRange(12, nAvatarSize, 48);
        if (nFontSize > 0)
            nFontSize = V2CMiscUtil.restrictRange(5, nFontSize, 50);
        if (nMessageFontSize > 0)
            nMessageFontSize = V2CMiscUtil.restrictRange(5, nMessageFontSize, 50);

        if (nAvatarSize == nSNSAvatarSize
         && nFontSize == TWITTER_FONTSIZE
         && nMessageFontSize == TWITTER_MESSAGEFONTSIZE)
            return;
        nSNSAvatarSize = nAvatarSize;
        TWITTER_FONTSIZE = nFontSize;
        TWITTER_MESSAGEFONTSIZE = nMessageFontSize;

        V2CProperty prop = V2CBBS.getTwitterBBS().getProperty();
        if (nAvatarSize == 48 && nFontSize <= 0 && nMessageFontSize <= 0)
        {
            prop.remove("ThreadView.SNSDisplayConf:");
        }
        else
        {
            V2CPackedPropValue pgpSettings = new V2CPackedPropValue();
            if (nAvatarSize != 48)
                pgpSettings.setInt('I', nAvatarSize);
            if (nFontSize > 0)
                pgpSettings.setInt('F', nFontSize);
            if (nMessageFontSize > 0)
                pgpSettings.setInt('M', nMessageFontSize);
            prop.putPackedValue("ThreadView.SNSDisplayConf:", pgpSettings);
        }

        V2CThreadStyle.reloadTwitterStyles();
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad && threadPanel.bTwitter)
                threadPanel.checkThreadStyleChange(null);
        }
        repaintActivePanels();
    }

    /**
     * Reloads the style of the active panel's thread; if a new style results, each panel compares
     * it against its own style.
     */
    static void reloadThreadStyle()
    {
        V2CThreadPanel activePanel;
        V2CThreadStyle        newStyle;
        TPIterator           tpIterator;

        if ((activePanel = getActivePanel()) == null)
            return;
        if ((newStyle = V2CThreadStyle.reload(activePanel.getThreadItem(), activePanel.vNormalThreadStyle)) == null)
            return;

        // Passing the new style lets panels that use it refresh even when their own lookup returns
        // the same object.
        for (tpIterator = getTPIterator(); tpIterator.hasNext();)
            tpIterator.next().checkThreadStyleChange(newStyle);
        repaintActivePanels();
    }

    static void threadStyleSelectionChanged()
    {
        TPIterator tpIterator = getTPIterator();

        while (tpIterator.hasNext())
            tpIterator.next().checkThreadStyleChange(null);
        repaintActivePanels();
    }

    static void styleChanged()
    {
        styleChanged(null);
    }

    /**
     * A null board marks every panel; otherwise only panels of that board are marked.
     */
    static void styleChanged(V2CBoardItem v2cBI)
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().setStyleChanged(v2cBI);
        repaintActivePanels();
    }

    /**
     * Order: panels first mark their fonts changed, then the shared font caches are cleared and
     * styles reloaded, then each panel fetches its default res style and refreshes its write
     * panel, so no panel measures with stale metrics.
     */
    static void notifyDefaultFontChanged()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
            tpIterator.next().defaultFontChanged();
        V2CSSFont.defaultFontChanged();

        V2CThreadStyle.clearFontMetrics();
        V2CThreadStyle.reloadAll();
        for (tpIterator = getTPIterator(); tpIterator.hasNext();)
        {
            threadPanel = tpIterator.next();
            threadPanel.getDefaultResStyle(true);
            if (threadPanel.vwpWritePanel != null)
                threadPanel.vwpWritePanel.defaultFontChanged();
        }
        repaintActivePanels();
    }

    static void notifyUseDefaultFontChanged()
    {
        new HashSet();

        for (TPIterator tpIterator = getTPIterator(); tpIterator.hasNext();)
        {
            V2CThreadPanel threadPanel = (V2CThreadPanel) tpIterator.next();
            if (! threadPanel.bAutoLoad && threadPanel.vwpWritePanel != null)
                threadPanel.vwpWritePanel.defaultFontChanged();
        }
    }

    /**
     * With automatic AA detection off, a plain style change is enough; with it on, each loaded
     * panel rechecks AA res before redrawing.
     */
    static void autoAAChanged()
    {
        V2CThreadPanel threadPanel;

        if (! bAutoAA)
        {
            styleChanged();
            return;
        }
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.rememberViewPosition();
                threadPanel.checkAA();
                threadPanel.bStyleChanged = true;
            }
        }
        repaintActivePanels();
    }

    static void altFontChanged()
    {
        V2CThreadPanel threadPanel;

        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
            {
                threadPanel.rememberViewPosition();
                // AA rechecking is needed after an alternative-font change only when automatic AA
                // detection is on.
                if (bAutoAA)
                    threadPanel.checkAA();
                threadPanel.bStyleChanged = true;
            }
        }
        repaintActivePanels();
    }

    static void keywordChanged()
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().resetKeywordHighlight();
        repaintActivePanels();
    }

    static void useTwitpic()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CWritePanel vwpTmp;

        while (tpIterator.hasNext())
        {
            if ((vwpTmp = tpIterator.next().vwpWritePanel) != null)
                vwpTmp.resetNameAndMail();
        }
    }

    static void updateWritePanels()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            if ((threadPanel = tpIterator.next()).vwpWritePanel != null)
                threadPanel.vwpWritePanel.updateWritePanelStatus();
        }
    }

    static void notifyNGWordChanged()
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().ngWordChanged();
    }

    static void applyNGKWordToPanels()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.applyNGKWord(true, true, true);
        }
    }

    /**
     * A panel reapplies NG words only when its thread is contained at the given level in the
     * changed thread, as decided by containedInLevel.
     */
    static void applyNGWordToPanels(char cType, V2CThreadItem v2cTIExcepted)
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.applyNGWord(cType, v2cTIExcepted);
        }
    }

    static void clearNGWordOfPanels()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.ngWordCleared();
        }
    }

    static void notifyNGWordCleared()
    {
        V2CThreadPanel activePanel;

        if ((activePanel = getActivePanel()) == null)
            return;
        activePanel.ngWordCleared();
    }

    /**
     * Reapplies NG words in loaded panels of the board whose permanent ID setting changed.
     */
    static void permanentIDChanged(V2CBoardItem v2cBI)
    {
        V2CThreadItem v2cTI;
        V2CThreadPanel    threadPanel;
        TPIterator        tpIterator = getTPIterator();

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad
             && (v2cTI = threadPanel.getThreadItem()).getBoardItem() == v2cBI)
                threadPanel.applyNGWord();
        }
    }

    /**
     * A thread item affects only its tabbed panel; a board item affects every registered panel of
     * that board, including panels still armed for auto-load.
     */
    static void checkNG(Object objNewNG)
    {
        V2CThreadPanel    threadPanel;

        if (objNewNG instanceof V2CThreadItem)
        {
            if ((threadPanel = getAttachedPanel((V2CThreadItem) objNewNG)) != null)
                threadPanel.applyNGKWord(true, true, true);
        }
        else if (objNewNG instanceof V2CBoardItem)
        {
            TPIterator tpIterator = getTPIterator();
            while (tpIterator.hasNext())
                if (objNewNG == (threadPanel = tpIterator.next()).getThreadItem().getBoardItem())
                    threadPanel.applyNGKWord(true, true, true);
        }
    }

    static void replaceStrTxtReloaded(boolean bTwitter)
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (bTwitter == threadPanel.isTwitter())
                threadPanel.reloadReplaceStrTxt();
        }
    }

    static void resetLinkTypeCheckAll()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.resetLinkTypeCheck();
        }
        repaintActivePanels();
    }

    static void setRecursiveOrTransparentHideAll(boolean bRecursive)
    {
        V2CThreadPanel[] activePanels = getActivePanels();
        V2CThreadPanel     threadPanel;
        int              i;
        TPIterator        tpIterator;

        // Popups of active panels are closed first, because they show res whose hidden state is
        // about to change.
        for (i = activePanels.length - 1; i >= 0; --i)
            if ((threadPanel = activePanels[i]) != null)
                threadPanel.closeChildPopups(true);

        for (tpIterator = getTPIterator(); tpIterator.hasNext();)
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bAutoLoad)
                threadPanel.setRecursiveOrTransparentHide(bRecursive);
        }
    }

    static void defaultColorChanged()
    {
        TPIterator     tpIterator = getTPIterator();
        V2CThreadPanel threadPanel;

        while (tpIterator.hasNext())
            if ((threadPanel = tpIterator.next()).vwpWritePanel != null)
                threadPanel.vwpWritePanel.defaultColorChanged();
    }

    static void saveStates()
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().saveState();
    }

    static void notifyUseCurrentStyleForInnerResChanged()
    {
        TPIterator tpIterator = getTPIterator();
        while (tpIterator.hasNext())
            tpIterator.next().useCurrentStyleForInnerResChanged();
    }

    /**
     * Only tabbed panels are refreshed. A null board refreshes every status line without touching
     * icons; a given board also refreshes tab icons, and subjectTxtChanged ignores panels of other
     * boards.
     */
    static void notifyUpdateThread(V2CBoardItem v2cBITarget)
    {
        V2CThreadPanel    threadPanel;
        V2CThreadViewPane displayPane;
        TPIterator         tpIterator;

        displayPane = V2CMain.getDisplayPane();
        tpIterator = getTPIterator();
        while (tpIterator.hasNext())
        {
            threadPanel = tpIterator.next();
            if (! threadPanel.bWithTab)
                continue;
            if (v2cBITarget != null)
                displayPane.setIcon(threadPanel, threadPanel.vtiThreadItem.getIcon());
            threadPanel.subjectTxtChanged(v2cBITarget);
        }
        V2CMain.getDisplayPane().updateAllTabColors();
    }

    static void notifyUpdateThread(V2CThreadItem v2cTITarget)
    {
        V2CThreadViewPane displayPane;
        V2CThreadPanel      threadPanel;

        // Nothing is updated for a thread without a tabbed panel.
        if ((threadPanel = getOpenPanel(v2cTITarget)) == null || ! threadPanel.bWithTab)
            return;
        displayPane = V2CMain.getDisplayPane();
        displayPane.setIcon(threadPanel, v2cTITarget.getIcon());
        displayPane.updateTabColor(threadPanel);
    }

    static boolean find(boolean bReverse)
    {
        V2CThreadPanel activePanel;

        if ((activePanel = getActivePanel()) != null)
            return activePanel.searchRes(bReverse);
        return false;
    }

    /**
     * Tabbed panels whose new res contain no usable image link are collected first and removed
     * afterwards.
     */
    static void closeThreadWithNoNewLink()
    {
        V2CThreadViewPane displayPane;
        V2CThreadPanel panel;
        TPIterator     tpIterator;
        ArrayList list = new ArrayList();
        int        i;

        for (tpIterator = getTPIterator(); tpIterator.hasNext();)
        {
            panel = tpIterator.next();
            if (! panel.bWithTab)
                continue;
            if (! panel.hasLinkInNewRes())
                list.add(panel);
        }
        displayPane = V2CMain.getDisplayPane();
        for (i = 0; i < list.size(); ++i)
            displayPane.removePanel((V2CThreadPanel)list.get(i));
    }


    static void checkAllThumbnailKey()
    {
        TPIterator     tpIterator = getTPIterator();

        while (tpIterator.hasNext())
            tpIterator.next().checkThumbnailKey();
    }
	
	/**
	 * Offers the scroll-bar popup menu only in normal mode while the vertical scroll bar is
	 * enabled.
	 */
	private class VSBPopupListener extends V2CPopupListener {
		VSBPopupListener() {
			super(null, V2CThreadPanel.this);
		}
		JPopupMenu getPopupMenu(MouseEvent me) {
			return nMode == 0 && jsbVertical.isEnabled() ? V2CMain.getPopupMenu("ThreadPanelSB") : null;
		}
	}

	static void favoriteRegistrationChanged(V2CThreadItem vti) {
		V2CThreadPanel panel = getOpenPanel(vti);
		if (panel != null)
			V2CMain.getDisplayPane().iconUpdated(panel);
	}

	/**
	 * bChanged restarts the Twitter timers, bCacheLoadPosChanged recomputes the cache load
	 * position; both apply to every registered panel.
	 */
	static void twitterUpdateIntervalChanged(boolean bChanged,
		boolean bCacheLoadPosChanged) {
		V2CThreadPanel vPanel;
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			if (bChanged)
				vPanel.startTwitterTimer();
			if (bCacheLoadPosChanged)
				vPanel.updateCacheLoadPos();
		}
	}

	static boolean twitterPanelOfTypeExists(char cTLType) {
		V2CThreadPanel vPanel;
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			if (vPanel.bWithTab && vPanel.isTwitter() &&
				vPanel.cTLType == cTLType)
				return true;
		}
		return false;
	}

	/**
	 * Each loaded panel is updated on its own; an exception in one is printed and the loop goes
	 * on.
	 */
	static void twitterFavoritedChanged(long nTweetID,
		V2CTwitterUser vFavBy, boolean bFavorited,
		Map mThreadAndTweetID) {
		V2CThreadPanel vPanel;
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			if (vPanel.bAutoLoad)
				continue;
			try {
				vPanel.
					updateTweetFavoritedState(nTweetID, vFavBy,
					bFavorited, mThreadAndTweetID);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	static void twitterRetweetAdded(long nTweetID,
		V2CTwitterUser vRTBy, Map mThreadAndTweetID) {
		V2CThreadPanel vPanel;
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			if (vPanel.bAutoLoad)
				continue;
			try {
				vPanel.
					addTwitterRetweet(nTweetID, vRTBy,
						mThreadAndTweetID);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	static void tweetDeleted(long nTweetID, boolean bAlienThread) {
		V2CThreadPanel vPanel;
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			if (vPanel.bAutoLoad)
				continue;
			try {
				vPanel.updateTweetDeleteState(nTweetID,
					bAlienThread, false);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	static void showFromNewestChanged() {
		V2CThreadPanel vPanel;
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			if (!vPanel.bAutoLoad)
				vPanel.revertDisplayIndices();
		}
		V2CThreadPanel[] panels = getActivePanels();
		for (int i = panels.length - 1; i >= 0; --i) {
			vPanel = panels[i];
			if (vPanel != null && vPanel.bTwitter)
				vPanel.forceRepaint();
		}
	}

	static void recalcAllTweetsOfUserID(long nUserID) {
		V2CThreadPanel vPanel;
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			if (vPanel.bAutoLoad ||
				!vPanel.isTwitter() ||
				V2CTwitterBBS.isSearchThread(vPanel.
					getThreadItem()))
				continue;
			vPanel.recalcTweetsOfUserID(nUserID);
		}
	}

	/**
	 * Finds an open timeline that contains the tweet. A normal timeline is returned at once;
	 * otherwise the first hit in a hidden thread is preferred over the first hit in a search
	 * thread. Panels not loaded, not Twitter or showing the excluded thread are skipped.
	 */
	static V2CThreadAndRes searchTweetOfID(long nTweetID,
		V2CThreadItem tiExcludeThread) {
		V2CThreadPanel vPanel;
		V2CTweetItem tiTweet;
		V2CThreadAndRes vSearchTr = null;
		V2CThreadAndRes vHiddenTr = null;
		V2CThreadAndRes vTr;
		V2CThreadItem tiThread;
		boolean bSearchThread;
		boolean bHiddenThread;
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			if (vPanel.bAutoLoad || !vPanel.isTwitter())
				continue;
			tiThread = vPanel.getThreadItem();
			if (tiThread == tiExcludeThread) //これはないか?
				continue;
			bSearchThread = V2CTwitterBBS.
				isSearchThread(tiThread);
			// After a hit of a kind has been kept, further panels of that kind are not searched.
			if (bSearchThread && vSearchTr != null)
				continue;
			bHiddenThread = V2CTwitterBBS.
				isHiddenThread(tiThread);
			if (bHiddenThread && vHiddenTr != null)
				continue;
			vTr = null;
			tiTweet = ((V2CTwitterThreadRes)vPanel.
				getThreadRes()).
				getResOfTweetID(nTweetID);
			if (tiTweet != null)
				vTr = new V2CThreadAndRes(vPanel.
					getThreadRes(),
					tiTweet.getResIndex());
			else
				continue;
			if (bSearchThread)
				vSearchTr = vTr;
			else if (bHiddenThread)
				vHiddenTr = vTr;
			else
				return vTr;
		}
		return vHiddenTr != null ? vHiddenTr : vSearchTr;
	}
	
	/**
	 * After confirmation, collects the icon URLs of every tabbed timeline and deletes cached icons
	 * not in that set.
	 */
	static void deleteUnusedTwitterUserIcons() {
		if (!V2CSwingUtil.
			showOKCancelDialog(
			"現在Tweet表示欄に開かれているTimeLineに\n" +
			"含まれないTwitterアイコンを削除します。",
			"Twitterアイコンの整理", -1)) {
			return;
		}
		V2CThreadPanel vPanel;
		HashSet hsURL = new HashSet();
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			if (!vPanel.bWithTab)
				continue;
			// A tabbed panel not loaded yet has no icons collected, so the whole operation returns
			// without deleting anything.
			if (vPanel.bAutoLoad)
				return;
			vPanel.addAllTwitterUserIcons(hsURL);
		}
		V2CLink.deleteUnusedTwitterUserIcons(hsURL);
	}

	public V2CThreadPanel(V2CThreadItem vtiThreadItem) {
		this(vtiThreadItem, true, null);
	}
	public V2CThreadPanel(V2CThreadItem vtiThreadItem,
		boolean bWithTab) {
		this(vtiThreadItem, bWithTab, null);
	}
	public V2CThreadPanel(V2CThreadItem vtiThreadItem,
		V2CThreadOpenRequest vThreadOpenRequest) {
		this(vtiThreadItem, true, vThreadOpenRequest);
	}

	/**
	 * Builds a thread panel. Layout arrays start with 1010 slots. The res-anchor expansion default
	 * is chosen by thread kind: Twitter uses its own default, a request for auto reload or replay
	 * uses the auto reloader's default, all others use the panel default; the inner layout array
	 * is allocated only when expanding.
	 */
	public V2CThreadPanel(V2CThreadItem vtiThreadItem, boolean bWithTab,
		V2CThreadOpenRequest vThreadOpenRequest) {
		super(false, vtiThreadItem instanceof V2CNewThreadItem, vtiThreadItem.isTwitter());
		this.vtiThreadItem = vtiThreadItem;
		nMode = 0;
		bLineWrap = true;
		nlDisplayIndex = new int[1010];
		nlNLines = new int[1010];
		nlWidths = new int[1010];
		nllLayoutInfo = new int[1010][];
		boolean bExpandResAnchor = false;
		if (!bNewThread) {
			if (bTwitter) {
				bExpandResAnchor =
					V2CTwitterBBS.bDefExpandIRT;
			} else if (vThreadOpenRequest != null &&
				(vThreadOpenRequest.getStartAutoReload() ||
				 vThreadOpenRequest.getOpenAutoReloadPanel() ||
				 vThreadOpenRequest.getStartReplay(false))) {
				bExpandResAnchor =
					V2CAutoReloader.bDefExpandResAnchor;
			} else {
				bExpandResAnchor =
					bDefExpandResAnchor;
			}
			if (bExpandResAnchor) {
				this.bExpandResAnchor = true;
				nllInnerLayoutInfo =
					new int[1010][];
			}
		}
		this.vThreadOpenRequest = vThreadOpenRequest;
		bNew = true;
		this.bWithTab = bWithTab;
		bDisplayAll = true;
		if (vThreadOpenRequest != null) {
			// A panel opened from another panel inherits that panel's one-line mode.
			V2CThreadPanel vPreviousPanel = vThreadOpenRequest.getPreviousPanel();
			if (vPreviousPanel != null && vPreviousPanel.bOneLineMode)
				bOneLineMode = true;
		}
		// In one-line mode the short style is shown, while the thread's normal style is kept for
		// switching back.
		vNormalThreadStyle = V2CThreadStyle.getStyle(vtiThreadItem);
		vThreadStyle = bOneLineMode ?
			V2CThreadStyle.getShortStyle() :
			vNormalThreadStyle;
		getDefaultResStyle(true);
		if (vtiThreadItem == null)
			return;
		// With no requested res number and some res already fetched, the first calculation goes
		// forward to the last saved view position.
		nResNumToGo = vThreadOpenRequest != null ? vThreadOpenRequest.getResNumToGo() : -1;
		if (nResNumToGo < 0) {
			if (vtiThreadItem.getNResGet() > 0) {
				bGoToLastViewPosition = true;
				bGoForward = true;
			}
		}
		V2CProperty vProperty = vtiThreadItem.getProperty();
		int nTruncatedTweetCount;
		if (bTwitter) {
			// The truncated-tweet count is read once and removed, so the shift of saved positions
			// below is applied only at the first open after truncation.
			nTruncatedTweetCount =
				vProperty.getInt("Twitter.TruncatedTweetCount:");
			if (nTruncatedTweetCount > 0) {
				vProperty.remove("Twitter.TruncatedTweetCount:");
			}
			cTLType = V2CTwitterBBS.getThreadType(vtiThreadItem);
			lTLOwnerID = V2CTwitterBBS.getUserIDForStateIcon(vtiThreadItem);
			vTLOwner = V2CTwitterBBS.getUser(vtiThreadItem);
		} else {
			nTruncatedTweetCount = 0;
		}
		restoreViewPosition(nTruncatedTweetCount);
		
		vbisBGImage =
			new V2CBackgroundImageSetting(vProperty, this);
		vNGWordMatrix = new V2CNGWordMatrix(vtiThreadItem);
		vNameKWHighlightSet = new V2CNameKeywordHighlightSet(vtiThreadItem);
		vKeywordHighlightSet = new V2CKeywordHighlightSet(vtiThreadItem);
		vSpecialKeywordHighlight =
			V2CSpecialKeywordHighlight.
				getHighlight(vtiThreadItem);
		vTextMarker = new V2CTextMarker(vtiThreadItem);
		vResNote = new V2CResNote(vtiThreadItem);
		// Misc configuration holds the filter-selector visibility (f), a freeze delta (F) and
		// freeze positions (P) as pairs of res index and offset, read up to 100 ints. Example with
		// 20 truncated tweets: P = [10,5,30,0] gives (-1,0), since res 10 was dropped, and (10,0).
		V2CPackedPropValue ppvMiscPanelConf =
			vProperty.getPackedValue("ThreadView.MiscPanelConf:");
		V2CAbstractThreadPanel.ViewPosition vpFreezePos[] = null;
		int nFreezeDelta = 0;
		if (ppvMiscPanelConf != null) {
			bThreadFilterSelectorShown = ppvMiscPanelConf.
				getBoolean('f');
			nFreezeDelta = ppvMiscPanelConf.getInt('F');
			int[] nlFreezePos = ppvMiscPanelConf.
				getIntArrayUpTo('P', 100);
			if (nlFreezePos != null) {
				int nSize = nlFreezePos.length / 2;
				vpFreezePos =
					new V2CAbstractThreadPanel.ViewPosition[nSize];
				for (int i = 0; i < nSize; ++i) {
					int nTopRes = nlFreezePos[i * 2];
					int nTopOffs = nlFreezePos[i * 2 + 1];
					if (nTruncatedTweetCount > 0) {
						if (nTopRes >= nTruncatedTweetCount)
							nTopRes -= nTruncatedTweetCount;
						else {
							nTopRes = -1;
							nTopOffs = 0;
						}
					}
					vpFreezePos[i] =
						new V2CAbstractThreadPanel.ViewPosition(nTopRes, nTopOffs);
				}
			}
		}
		// Only Twitter panels get NG user and client sets, a tweet filter and the filter selector
		// component.
		if (bTwitter) {
			vNGTwitterUserSet = new V2CNGTwitterUserSet(vProperty);
			vNGTwitterClientSet = new V2CNGTwitterClientSet(vtiThreadItem);
			vTweetFilter = V2CTweetFilter.restoreFilter(vtiThreadItem, this);
			vThreadFilterSelector = new V2CThreadFilterSelector(this, vTweetFilter,
				nFreezeDelta, vpFreezePos);
			add(vThreadFilterSelector.getPanel());
		}
		// Bookmark res index, -1 when none is stored.
		iBookMark = vProperty.getInt("ThreadView.BookMark:", -1);
		addFocusListener(this);
		setFocusable(true);
		createComponents();
		// Key bindings for thread view apply when the panel has focus; the drop target accepts
		// copy or move drops.
		V2CInputMap.setKeyBind(this, JComponent.WHEN_FOCUSED, "ThreadView");
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, V2CDropTargetListener.getInstance());
		dScale = 1.0;
		fBoldOffset = 1f;
		// The thread result object is created by the thread's board type and drives parsing,
		// updating and res access.
		vtrThreadRes = vtiThreadItem.getBBS().
			createNewThreadRes(this);
		if (vThreadOpenRequest != null) {
			vtrThreadRes.setOriginalLink(vThreadOpenRequest.getOriginalLink());
		}
		// A new-thread panel opens its write panel at once.
		if (bNewThread)
			openWritePanel(); //bScrollLockとかは?
		startTwitterTimer();
	}

	/**
	 * Only timeline (T), direct-message (D) and mention (M) threads can be fed by the user stream,
	 * and only when the account has the stream enabled.
	 */
	boolean updatingByTwitterUserStream() {
		if (!bTwitter)
			return false;
		// only timeline, direct-message and mention threads use the user stream
		switch(cTLType) {
		default:
			return false;
		case 'T':
		case 'D':
		case 'M':
			break;
		}
		V2CTwitterUser vUser = V2CTwitterBBS.getUser(vtiThreadItem);
		return (vUser != null) && vUser.getUseUserStream();
	}

	/**
	 * Sets up periodic Twitter reloading. With the user stream the interval is 0; otherwise the
	 * configured seconds become millis. An existing timer with the same delay that is running is
	 * kept; a different delay stops it and resets both delays. A new timer is created when
	 * missing, and timers start only for tabbed panels.
	 */
	void startTwitterTimer() {
		if (!bTwitter)
			return;
		boolean bStartUserStream = updatingByTwitterUserStream();
		int nUpdateInterval = bStartUserStream ?
			0 : V2CTwitterBBS.getUpdateInterval(vtiThreadItem);
		nUpdateInterval *= 1000;
		Timer tTimer = tTwitterReloadTimer;
		if (nUpdateInterval > 0) {
			if (tTimer != null) {
				if (nUpdateInterval == tTimer.getDelay()) {
					if (tTimer.isRunning())
						return; //既に同じ設定で走っていた
				} else {
					tTimer.stop();
					tTimer.setDelay(nUpdateInterval);
					tTimer.setInitialDelay(nUpdateInterval);
				}
			} else {
				tTimer =
					new Timer(nUpdateInterval,
					new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							autoUpdateThread();
						}
					});
				tTwitterReloadTimer = tTimer;
			}
			if (bWithTab)
				tTimer.start();
		} else {
			// With no interval the timer is dropped, and the thread result checks whether the user
			// stream should run.
			if (tTimer != null) {
				tTimer.stop();
				tTwitterReloadTimer = null;
			}
			((V2CTwitterThreadRes)vtrThreadRes).
				checkStream(bStartUserStream);
		}
	}
	
	/**
	 * Restarts a stopped reload timer unless an update is in progress; setUpdatingS restarts the
	 * timer itself when an update ends.
	 */
	void checkTwitterTimer() {
		if (bUpdating)
			return;
		Timer tTimer = tTwitterReloadTimer;
		if (tTimer != null && !tTimer.isRunning())
			tTimer.start();
	}
	
	void stopTwitterUserStream() {
		if (!bTwitter)
			return;
		((V2CTwitterThreadRes)vtrThreadRes).stopUserStream(true);
	}

	/**
	 * Adds the profile and retweet-profile image URLs of every tweet to the set; non-Twitter
	 * panels add nothing.
	 */
	void addAllTwitterUserIcons(HashSet hsURL) {
		if (!bTwitter)
			return;
		V2CTwitterThreadRes vtrThreadRes =
			(V2CTwitterThreadRes)this.vtrThreadRes;
		V2CTweetItem tiTweet;
		for (int i = vtrThreadRes.getNRes() - 1; i >= 0; --i) {
			tiTweet = vtrThreadRes.getTweetItem(i);
			if (tiTweet == null)
				continue;
			String purl;
			purl = tiTweet.getProfileImageURLString();
			if (purl != null)
				hsURL.add(purl);
			purl = tiTweet.getRetweetProfileImageURLString();
			if (purl != null)
				hsURL.add(purl);
		}
	}

	void threadLogWillBeDeleted() {
		vtrThreadRes.setThreadLogDeleted();
		psProgState.stop();
	}

	void stopUpdate() {
		psProgState.stop();
	}

	void updateCacheLoadPos() {
		if (!bTwitter)
			return;
		V2CTwitterThreadRes vtrThreadRes =
			(V2CTwitterThreadRes)this.vtrThreadRes;
		vtrThreadRes.updateCacheLoadPos(vtrThreadRes.getNRes(),
		 	vtiThreadItem.getProperty());
	}

	/**
	 * The popup listener handles clicks in the drawing area; the component listener drives
	 * auto-load and resize handling. The insets are cached for drawing offsets.
	 */
	void createComponents() {
		createComponents(new PanelPopupListener());
		jsbVertical.addMouseListener(new VSBPopupListener());
		clComponentListener = new ThreadPanelComponentAdapter();
		addComponentListener(clComponentListener);
		setBackground(Color.white);
		setBorder(new BevelBorder(BevelBorder.LOWERED));
		Insets ins= getInsets();
		iInsLeft = ins.left;
		iInsTop = ins.top;
	}

	public V2CProgressState getProgressState() {
		return psProgState;
	}

	/**
	 * Builds the string that stores this tab: T, then l when locked, a colon, the board URL and
	 * the dat name. New threads and boards that do not save history give null, so no tab is
	 * stored.
	 */
	public String getSaveTabString() {
		if (bNewThread)
			return null;
		if (!vtiThreadItem.getBoardItem().getSaveHistory())
			return null;
		StringBuffer sb = new StringBuffer(50);
		sb.append('T');
		if (bTabLocked)
			sb.append('l');
		sb.append(':');
		sb.append(vtiThreadItem.getBoardURLString());
		sb.append(vtiThreadItem.getDatName());
		return sb.toString();
	}

	/**
	 * Called when the panel leaves its tab. A new-thread panel is unregistered and removed from
	 * history, only once. Any other panel stops timers, auto reload and popups and loses bWithTab
	 * but stays registered as a cached tabless panel. In both cases keyword times are checked and
	 * state saved.
	 */
	public void detouch() {
		if (bNewThread) {
			if (bClosed)
				return;
			synchronized (hmOpenThread) {
				hmOpenThread.remove(vtiThreadItem);
			}
			V2CThreadViewHistory.deleteFromHistory(vtiThreadItem);
			bClosed = true;
		} else {
			stopTimer(true);
			if (isAutoReloading()) {
				stopAutoReload();
			}
			closeChildPopups(false);
			// bPanelCreated is reset so the panelCreated hook runs again when the panel is shown,
			// unless the detach happens inside that hook.
			bWithTab = false;
			V2CThreadRes vtrThreadRes = this.vtrThreadRes;
			if (bTwitter) {
				Timer tTimer = tTwitterReloadTimer;
				if (tTimer != null) {
					tTimer.stop();
				}
			} else {
				if (bAlwaysShowResCheckBox) {
					vtrThreadRes.clearAllResCheck();
				}
			}
			// When the application is quitting, the thread result is told the panel was detached.
			if (V2CApp.isQuitting()) {
				vtrThreadRes.threadPanelDetouched();
			} else {
				if (!bInPanelCreated)
					bPanelCreated = false;
			}
		}
		vKeywordHighlightSet.checkAppliedTimeChange();
		saveState();

		if (vRefRankingPanel != null)
			vRefRankingPanel.closeDialog();
	}

	public boolean canLock() {
		return !bNewThread;
	}

	public boolean isLocked() {
		return bTabLocked;
	}

	public void setLocked(boolean bLock) {
		if (!bNewThread)
			bTabLocked = bLock;
	}

	public boolean close() {
		return true;
	}

	boolean isAttached()
	{
		return bWithTab;
	}

	boolean isPosting()
	{
		return vwpWritePanel != null && vwpWritePanel.isUpdating();
	}

	/**
	 * Saves view and panel state. A panel never loaded is skipped. During an update the save is
	 * deferred through bSaveRequest, which setUpdatingS honours when the update ends.
	 */
	public void saveState() {
		if (bAutoLoad)
			return;
		synchronized(this) {
			if (bUpdating) {
				bSaveRequest = true;
				return;
			}
			bSaveRequest = false;
		}
		// A new-thread panel only closes its write window, or saves the embedded write panel's
		// state.
		if (bNewThread) {
			if (vwpWritePanel.isInWindow())
				closeWritePanel(false);
			else
				vwpWritePanel.saveState();
			return;
		}
		saveMiscPanelConf();

		V2CThreadItem vti = vtiThreadItem;
		// Nothing more is saved for a thread with no res or an empty display.
		if (vti.getNRes() == 0 || nDisplayIndex == 0) {
			return;
		}
		// A panel never drawn has no real view position. For an unread thread the position is set
		// to the new threshold with an offset of two lines, 20 pixels when the line height is
		// still 0.
		if (!bDisplayed) {
			if (vti.getUnread()) {
				vpCurrentPos.setPosition(vti.getNewThreshold(),
					2 * (lineHeight > 0 ? lineHeight : 10));
				saveViewPosition();
			}
			return;
		}
		// Res hide state and view position are saved only after a full parse, not after a
		// background-only load.
		if (!bLoadOnly) {
			saveViewPosition();
			vtrThreadRes.saveResHideCache();
		}
		if (bWritePanelShown) {
			closeWritePanel(false);
		}
	}

	/**
	 * A resize or show of a panel armed for auto-load loads it now; other resizes check whether
	 * the width change requires a new height. Hiding stops the timer and closes popups.
	 */
	class ThreadPanelComponentAdapter extends ComponentAdapter {
		public void componentResized(ComponentEvent ce) {
			if (bAutoLoad && isShowing()) {
				bAutoLoad = false;
				displayThread(false);
			} else {
				checkWidthChange(true);
			}
		}
		public void componentShown(ComponentEvent ce) {
			if (bAutoLoad && isShowing()) {
				bAutoLoad = false;
				displayThread(false);
			}
			requestFocusInWindow();
		}
		public void componentHidden(ComponentEvent ce) {
			stopTimer(false);
			closeChildPopups(false);
		}
	}

	V2CNameKeywordHighlightSet getNameKWHighlightSet() {
		return vNameKWHighlightSet;
	}
	V2CKeywordHighlightSet getKeywordHighlightSet() {
		return vKeywordHighlightSet;
	}
	V2CNGWordMatrix getNGWordMatrix() {
		return vNGWordMatrix;
	}
	
	//--------------------
	//-- アクセッサ
	//--------------------
	V2CNGTwitterUserSet getNGTwitterUserSet() { return vNGTwitterUserSet; }
	V2CNGTwitterClientSet getNGTwitterClientSet() { return vNGTwitterClientSet; }
	
	//テキストマーカー・レスメモ
	V2CTextMarker getTextMarker() { return vTextMarker; }
	V2CResNote getResNote() { return vResNote; }
	
	//スレフィルタ
	V2CThreadFilterSelector getThreadFilterSelector() { return vThreadFilterSelector; }
	
	//--------------------
	//-- フローティング
	//--------------------
	
	//フローティング切替
	void toggleFloating() {
		
		//フローティングパネルなら
		if (vppChild instanceof V2CThreadPopup)
			((V2CThreadPopup)vppChild).toggleFloating(true);	//フローティング切替
	}
	
	//--------------------
	//-- 表示順処理
	//--------------------
	
	//表示順を反転する
	void revertDisplayIndices() {
		
		//Twitterでなければ中止
		if (!bTwitter)
			return;
		
		//表示順序反転
		V2CMiscUtil.revertIntArray(nlDisplayIndex, nDisplayIndex);
	}
	
	//--------------------
	//-- ツイートの反映
	//--------------------
	
	//ユーザーのツイート再計算
	void recalcTweetsOfUserID(long lUserID) {
		// A negative line count marks a res for re-measurement while keeping its old value; only
		// res already measured (positive count) are flipped, and the height is checked once when
		// any was.
		boolean bFound = false;
		
		V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
		int[] nlNLines = this.nlNLines;	//高速化
		for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
			V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
			if (vtiTweetItem != null &&
					lUserID == vtiTweetItem.getUserID()) {
				int nNLines = nlNLines[i];
				if (nNLines > 0) {
					bFound = true;
					nlNLines[i] = -nNLines;
				}
			}
		}
		
		if (bFound)
			checkContentHeight();
	}
	
	//--------------------
	//-- ファボ更新
	//--------------------
	
	//ツイートのファボ更新
	void updateTweetFavoritedState(long lTweetID, V2CTwitterUser vtuFavoriter
			, boolean bFavorited, Map mapNewTweet) {
		
		//ファボすべきでなければ無視
		if (!V2CTwitterBBS.shouldChangeFavoritedState(vtiThreadItem, vtuFavoriter))
			return;
		
		V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
		
		// In a favorites timeline a new favorite is inserted in tweet-ID order. The loop walks
		// from the end and stops at the first smaller ID; vtiBefore is then the smallest larger
		// one. Example: IDs 5, 8, 12 and new 10: 12 becomes vtiBefore, 8 stops the loop. An equal
		// ID means it is already present. During an update the insert is not made.
		if (V2CTwitterBBS.isFavoriteThread(vtiThreadItem)) {	//ファボ履歴スレなら
			if (bFavorited) {									//ファボなら
				//ツイートがなければ終了
				if (mapNewTweet == null)
					return;
				
				//最後からnResだけ遡る
				V2CTweetItem vtiBefore = null;
				for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
					V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
					if (vtiTweetItem != null) {
						long lListTweetID = vtiTweetItem.getTweetID();
						if (lListTweetID == lTweetID)			//既に挿入済みなら
							return;
						else if (lListTweetID < lTweetID)		//挿入位置なら
							break;
						else
							vtiBefore = vtiTweetItem;
					}
				}
				
				//更新中でなければ
				if (!bUpdating) {
					//ツイート挿入
					vtrThreadRes.insertTweetFrom(vtiBefore, mapNewTweet);
				}
			} else											//アンファボなら
				updateTweetDeleteState(lTweetID, false, true);	//ツイート削除状態更新
			
			//終了
			return;
		}
		
		//最後からnResだけ遡る
		for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
			// In other timelines only the newest tweet whose original ID matches is marked.
			V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
			if (vtiTweetItem != null &&
					vtiTweetItem.getOriginalTweetID() == lTweetID) {
				//現在のファボ状態を更新
				vtiTweetItem.setFavorited(bFavorited);
				//ファボ通知マークを付ける
				vtrThreadRes.markFavorited(vtiTweetItem);
				break;
			}
		}
		
		//全体再描画
		forceRepaintChildren();
	}
	
	//--------------------
	//-- RTの反映
	//--------------------
	
	//ツイート追加
	void addTwitterRetweet(long lTweetID, V2CTwitterUser vtuRetweeter, Map mapNewTweet) {
		//ツイートがなければ終了
		if (mapNewTweet == null)
			return;
		
		//追加すべきでなければ無視
		if (!V2CTwitterBBS.shouldAddTwitterRetweet(vtiThreadItem, vtuRetweeter))
			return;
		
		// Same ordered-insert search as for favorites: equal ID returns, the first smaller ID
		// stops, and the insert is skipped while updating.
		V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
		
		//最後からnResだけ遡る
		V2CTweetItem vtiBefore = null;
		for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
			V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
			if (vtiTweetItem != null) {
				long lListTweetID = vtiTweetItem.getTweetID();
				if (lListTweetID == lTweetID)			//既に挿入済みなら
					return;
				else if (lListTweetID < lTweetID)		//挿入位置なら
					break;
				else
					vtiBefore = vtiTweetItem;
			}
		}
		
		//更新中でなければ
		if (!bUpdating) {
			//ツイート挿入
			vtrThreadRes.insertTweetFrom(vtiBefore, mapNewTweet);
		}
	}
	
	//--------------------
	//-- 削除更新
	//--------------------
	
	//ツイート削除更新
	void updateTweetDeleteState(long lTweetID,
			boolean bDeleteKey, boolean bUnfavorited) {
		
		//コンフィグ参照
		if (!V2CTwitterBBS.shouldUpdateDeleteState(vtiThreadItem, bDeleteKey))
			return;
		
		// The newest tweet with the ID is handled. In a hidden thread it is deleted through the
		// hidden-thread path; otherwise the position is remembered, and only when removeTweet
		// succeeds are its measurements zeroed, the display reset and the deletion marked.
		V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
		
		//最後からnResだけ遡る
		for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
			V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
			
			if (vtiTweetItem != null && vtiTweetItem.getTweetID() == lTweetID) {	//発見したら
				//スレが隠しスレなら
				if (V2CTwitterBBS.hasHiddenDatName(vtiThreadItem))
					vtrThreadRes.deleteTweetFromHiddenThread(vtiTweetItem);	//隠しスレからツイート削除
				else {
					//表示位置記録
					rememberViewPosition();
					//ツイート削除
					if (vtrThreadRes.removeTweet(vtiTweetItem)) {
						nlNLines[i] = 0;	//高さ再計算
						nlWidths[i] = 0;	//幅再計算
						//再フィルタ
						forceResetDisplay();
						//削除マーク設定
						vtrThreadRes.markDeleted(vtiTweetItem);
					}
				}
				
				//終了
				break;
			}
		}
	}
	
	//--------------------
	//-- 表示位置処理
	//--------------------
	
	//表示位置を復元する
	void restoreViewPosition(int n) {
		//表示位置がなければ無視
		int[] nlIDs = vtiThreadItem.getViewPos();
		// Views saved for threads never shown have no position and are left unchanged.
		if (nlIDs == null)
			return;
		
		//表示位置取得
		int nPos = nlIDs[0], nIndent = nlIDs[1];
		// Saved positions count truncated tweets, so n is subtracted. Example: n = 20 turns
		// position 30 into 10, and position 15 into -1 with offset 0.
		if (n > 0) {		//補正が必要なら
			//nだけマイナス
			if (nPos >= n)
				nPos -= n;
			else {
				nPos = -1;
				nIndent = 0;
			}
		}
		
		//表示位置を反映
		ViewPosition vpCurrentPos = this.vpCurrentPos;	//高速化
		// Current, mark and display positions start from the same restored value.
		vpCurrentPos.setPosition(nPos, nIndent);
		vpMarkPos.setPosition(vpCurrentPos);
		vpDispPos.setPosition(vpCurrentPos);
	}
	
	//--------------------
	//-- スレッド処理
	//--------------------
	
	//スレッドのスタイルを再チェック
	void checkThreadStyleChange(V2CThreadStyle vsPrevStyle) {
		// Refreshes the panel's style. It returns only when the style object did not change and
		// the caller passed some other style; a null argument always refreshes. In one-line mode
		// only the normal style is updated, because the short style stays shown.
		V2CThreadStyle vsOldStyle = vNormalThreadStyle;
		V2CThreadStyle vsNewStyle = V2CThreadStyle.getStyle(vtiThreadItem);
		
		if (vsOldStyle == vsNewStyle &&					//変化がない上、
				vsPrevStyle != null && vsNewStyle != vsPrevStyle)	//指定スタイルとも異なるなら
			return;										//変化なし
		
		//スタイル設定
		vNormalThreadStyle = vsNewStyle;
		//1行表示モードでなければ
		if (!bOneLineMode) {
			//本スタイル設定
			vThreadStyle = vsNewStyle;
			
			//デフォルトフォントスタイル変更
			defaultFontChanged();
			// A panel armed for auto-load has no layout yet, so recalculation waits for its load.
			getDefaultResStyle(true);
			
			//自動ロード待ちなら中止
			if (bAutoLoad)
				return;
			
			//表示位置記録
			rememberViewPosition();
			//再描画パラメータクリア
			clearDrawingParameters();
			//次ロード時最終表示位置に
			bGoToLastViewPosition = true;
			//コンテントの高さを変更
			contentHeightCompletelyChanged();
		}
	}
	
	//--------------------
	//-- 更新動作
	//--------------------
	
	//更新ロックオブジェクト取得
	Object getUpdLockObj() { return vUpdLockObj; }
	
	//現在更新中かどうかを判定
	boolean isUpdating() { return bUpdating; }
	
	//更新動作のオンオフ
	boolean setUpdating(boolean bUpdating) {
		// Every overload ends in setUpdatingS under vUpdLockObj. The result is the new state: true
		// means the caller now owns the update, false after an end or a refused start.
		return setUpdating(bUpdating, false, false);
	}
	
	//更新動作のオンオフ
	boolean setUpdating(boolean bUpdating, boolean bUpdatingOnline, boolean bUserForced) {
		return setUpdating(bUpdating, bUpdatingOnline, bUserForced, null);
	}
	
	//更新動作のオンオフ
	boolean setUpdating(boolean bUpdating, boolean bUpdatingOnline, boolean bUserForced
			, V2CThreadOpenRequest vtorThreadOpenRequest) {
		synchronized (vUpdLockObj) {
			return setUpdatingS(bUpdating, bUpdatingOnline, bUserForced, vtorThreadOpenRequest);
		}
	}
	
	//更新動作のオンオフ (内部使用メソッド)
	private boolean setUpdatingS(boolean bUpdating, boolean bUpdatingOnline, boolean bUserForced
			, V2CThreadOpenRequest vtorThreadOpenRequest) {
		//更新中なら
		if (bUpdating && this.bUpdating) {
			//オンライン更新の要求なら次の更新を予約
			if (bUpdatingOnline && !bUserForced)
				bUpdateRequest = true;		//更新リクエスト
			
			if (vtorThreadOpenRequest != null) {
				vtorThreadOpenRequest.setSetUpdFailed(true);
				vtorThreadOpenRequest.setWasUpdating(this.bUpdatingOnline);
			}
			
			return false;
		}
		
		//更新動作設定
		this.bUpdating = bUpdating;
		
		//スレッドアイテム ローカル参照
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;	//高速化
		
		//更新開始なら
		if (bUpdating) {
			// Starting an update records whether it is online and removes expired NG and highlight
			// entries.
			this.bUpdatingOnline = bUpdatingOnline;	//本オンライン判定
			//NGワード等の期限切れチェック
			vNGWordMatrix.checkExpiration(vNameKWHighlightSet, vKeywordHighlightSet
					, vNGTwitterUserSet, vNGTwitterClientSet);
		}
		//更新終了なら
		else {
			// Waking waiters first lets threads blocked on the lock continue once the flag has
			// been cleared.
			vUpdLockObj.notifyAll();		//待機スレッドを起こす
			
			// Each end-of-update step is wrapped so that a failure cannot prevent the reopen and
			// Twitter handling below.
			try {	//最大に保険
				//スレッドスクリプト終了処理
				vtrThreadRes.endCheckThreadScript();
				
				//レス数が変わっていればスレ情報更新
				if (!bNewThread) {
					// A differing res count means the thread list's entry must be updated.
					if (vtiThreadItem.getNResGet() != vtrThreadRes.getNRes())
						vtrThreadRes.updateThreadInfo(false);
				}
				
				//セーブリクエストがある場合、行う
				if (bSaveRequest)
					saveState();
				
				//NGワードチェック状態更新 (最終適用時刻が変更されたものがあれば更新を行う)
				vNGWordMatrix.checkAppliedTimeChange(vNameKWHighlightSet, vKeywordHighlightSet
						, vNGTwitterUserSet, vNGTwitterClientSet);
			} catch (Exception ex) {		//例外発生時
				ex.printStackTrace();
			}
			
			//スレッドを開き直すか
			boolean bCreateTwitterUserStream = bUpdatingOnline && bUpdateRequest;
			
			V2CTwitterUserStream vTwitterUserStream = this.vTwitterUserStream;
			
			//Twitterなら
			if (bTwitter) {
				//ユーザーストリームがあれば開き直す
				if (vTwitterUserStream != null)
					bCreateTwitterUserStream = true;
				
				Timer tTwitterReloadTimer = this.tTwitterReloadTimer;
				//未だチェックしていないなら
				if (!bTwitterFirstUpdateChecked) {
					bTwitterFirstUpdateChecked = true;
					//定期実行タイマがあれば開き直す
					if (tTwitterReloadTimer != null)
						bCreateTwitterUserStream = true;
				}
				
				//定期実行タイマがある場合
				if (tTwitterReloadTimer != null)
					tTwitterReloadTimer.restart();		//再開
				
				//未読NGチェック
				addTweet(null, null);
			} else {	//5chスレなら
				//停止判定
				V2CResItem vriItem = vtrThreadRes.getLastResItem();
				// A thread counts as stopped when its last res has a special time ID whose time
				// string equals a fixed marker.
				if (vriItem != null)
					vtiThreadItem.setStopped(vriItem.isSpecialTimeID()
							&& V2CMiscUtil.isEqual(vriItem.getTimeString(), "停止"));
			}
			
			if (bCreateTwitterUserStream) {
				this.bUpdateRequest = false;
				
				//スレッド開きリクエスト設定 (バックグラウンドで開き直す)
				V2CThreadOpenRequest vtorOr = new V2CThreadOpenRequest();
				// The reopen runs in the background with the stored user stream, and
				// bUpdateRequest is cleared so it happens once.
				vtorOr.setOpenBackground(true);
				vtorOr.setTwitterUserStream(vTwitterUserStream);
				
				//スレッド開きリクエスト通知
				V2CSwingUtil.openThreadLater(vtiThreadItem, true, true, vtorOr);
			}
		}
		
		//更新動作を返す
		return bUpdating;
	}
	
	//--------------------
	//-- 表示処理
	//--------------------
	
	//自動ロード動作を有効にする
	void armAutoLoad() { bAutoLoad = true; }
	
	//スレッドをロードする (表示処理は行わない)
	void loadThread() {
		//ロード動作
		bLoadOnly = true;		//ロードのみフラグをオンに
		// Background parse only: bLoadOnly tells open() and saveState that the panel has never
		// been fully displayed.
		bNew = false;			//新規フラグをクリア
		vtrThreadRes.parseLocalDat(false);	//スレッド解析実行
	}
	
	//スレッドを表示する
	void displayThread(boolean bUpdateThread) {
		//自動ロードモードをオフに
		if (bAutoLoad) {
			bAutoLoad = false;
		}
		
		//更新するなら初回更新チェック済みとする
		if (bUpdateThread)
			bTwitterFirstUpdateChecked = true;
		
		V2CThreadItem vtiThreadItem = this.vtiThreadItem;
		
		//隠しスレなら
		if (V2CTwitterBBS.hasHiddenDatName(vtiThreadItem))
			return;
		
		// Items of the open request are taken once: the wait object and the user stream are
		// cleared from the request so that a later display does not reuse them. A waiting request
		// is passed as user-forced to setUpdating, so a refusal then does not schedule a later
		// update.
		Object oWaitObject = null;
		V2CTwitterUserStream vTwitterUserStream = null;
		Map mapNewTweet = null;
		boolean bNewDirectMessage = false;
		
		//参照適用
		V2CThreadOpenRequest vThreadOpenRequest = this.vThreadOpenRequest;
		if (vThreadOpenRequest != null) {
			oWaitObject = vThreadOpenRequest.getWaitObject();
			if (oWaitObject != null)
				vThreadOpenRequest.setWaitObject(null);
			
			vTwitterUserStream = vThreadOpenRequest.getTwitterUserStream();
			if (vTwitterUserStream != null)
				vThreadOpenRequest.setTwitterUserStream(null);
			
			mapNewTweet = vThreadOpenRequest.getNewTweetMap();
			bNewDirectMessage = vThreadOpenRequest.isNewDirectMessage();
		}
		
		//待ち合わせスレッドがあるか
		boolean bWaiting = oWaitObject != null;
		//オンラインで更新するか
		boolean bOnline = bUpdateThread && V2CMain.isOnlineMode() && !vtiThreadItem.isLocalThread();
		//解析スレッドを開始したか
		boolean bParseStarted = false;
		
		//更新動作
		if (setUpdating(true, bOnline, bWaiting, vThreadOpenRequest)) {
			//新着しきい値リセット
			if (bOnline && vtiThreadItem.getAutoNewThreshold() && !vtiThreadItem.getUnread()) {
				// An online update of a thread with automatic new threshold that is already read
				// moves the threshold, so the coming res count as new.
				vtiThreadItem.resetNewThreshold();		//新着しきい値リセット
				vtiThreadItem.updateLocalThreadStatusLater();	//スレ状態保存リクエスト
			}
			
			//スレッド解析スレッド
			Thread updateThread = null;
			
			// The first display parses the log on a worker thread that ends the update itself when
			// offline. A later display only reapplies the initial filter and the pending tweet.
			boolean bNew = this.bNew;
			if (bNew) {
				this.bNew = false;				//新規フラグをクリア
				//スレッド解析スレッド実行
				updateThread = new Thread(new ParseLocalThread(
						bOnline, oWaitObject, vTwitterUserStream, mapNewTweet, bNewDirectMessage));
				updateThread.start();			//スレッド解析スレッド開始
				bParseStarted = true;
			} else {							//新規フラグがない場合
				//初期フィルタ適用
				applyInitialFilter();
				
				//ツイート追加
				addTweet(mapNewTweet, bNewDirectMessage);
			}
			
			// Online, the parse thread is handed to updateThread with updating already set, so the
			// download can wait for the parse.
			if (bOnline) {
				//オンラインモードでスレ取得
				updateThread(updateThread, true, false, false, oWaitObject, vTwitterUserStream);
			} else if (!bNew) {
				//更新終了
				setUpdating(false);
				// An offline display of a loaded panel ends the update at once and wakes any
				// waiting thread.
				notifyWaitingThread(oWaitObject, vTwitterUserStream);
				autoFavoriteRegister();
			}
			
			//自動リロード・リプレイ処理
			if (!bNew)
				processAutoReloadAndReplayRequest();
		} else {		//既に更新中の場合
			//待機スレッドを刺激
			notifyWaitingThread(oWaitObject, null);
			
			//ユーザーストリーム参照保持
			if (vTwitterUserStream != null)
				this.vTwitterUserStream = vTwitterUserStream;
			
			//お気に入り登録するなら
			autoFavoriteRegister();
			
			//自動リロード・リプレイ処理
			processAutoReloadAndReplayRequest();
		}
		
		//解析スレッドを開始していなければ読み込み完了
		if (!bParseStarted)
			localLogLoaded();
	}
	
	//スレッド更新を待つウェイトスレッドを刺激する
	void notifyWaitingThread(Object oWaitObject, V2CTwitterUserStream vTwitterUserStream) {
		//待機スレッドを刺激する
		if (oWaitObject != null) {
			// Threads waiting for this open are woken by notifyAll on the shared wait object.
			synchronized (oWaitObject) {
				oWaitObject.notifyAll();
			}
		}
		
		try {
			//Twitterなら
			if (bTwitter) {
				//ユーザーストリームがあれば
				if (vTwitterUserStream != null)
					vTwitterUserStream.setRESTTried(cTLType);	//API試行済み設定
			} else {
				//参照があるなら
				V2CThreadOpenRequest vtorOr = vThreadOpenRequest;
				// For a bulletin-board panel opened with a new-thread panel, that reference is
				// consumed, and res 0 is checked against the post data; when it looks like the
				// thread just created, it is added to the local thread list with the automatic
				// label.
				if (vtorOr != null && vtorOr.getNewThreadPanel() != null) {
					vtorOr.setNewThreadPanel(null);		//新スレパネル参照をnull化
					
					//0番レスを取得
					V2CBBSThreadRes vtrThreadRes = (V2CBBSThreadRes) this.vtrThreadRes;
					V2CResItem vriItem = vtrThreadRes.getResItem(0);
					int nIndex = 0;
					
					boolean bIsNewThread = V2CPostDataHolder.guessNewThread(vtiThreadItem.getBoardItem()
							,vriItem, vtrThreadRes.getDatLine(nIndex));
					
					//新スレなら
					if (bIsNewThread) {
						//マイスレに加え、マークをつける
						vtrThreadRes.appendToLocalThreadAndSetResLabel(vriItem
								, getAutoCreateThreadLabel());
					}
				}
			}
		} catch (Exception ex) {		//例外発生時
			ex.printStackTrace();
		}
	}
	
	//お気に入り登録する
	void autoFavoriteRegister() {
		//スレッド開きリクエストがなければ終了
		V2CThreadOpenRequest vThreadOpenRequest = this.vThreadOpenRequest;
		// Handles next-thread information once: the request's reference is cleared, and the work
		// runs later on the event thread.
		if (vThreadOpenRequest == null)
			return;
		//次スレ情報がなければ終了
		V2CNextThreadPanel vNextThreadPanel = vThreadOpenRequest.getNextThreadPanel();
		if (vNextThreadPanel == null)
			return;
		
		//参照除去
		vThreadOpenRequest.setNextThreadPanel(null);
		
		//挿入動作スレッド実行
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				//スレッドアイテム取得
				V2CThreadItem vtiOriginalThread = vNextThreadPanel.getOriginalThread();
				V2CThreadItem vtiNextThread = vNextThreadPanel.getNextThread();
				
				//スレッドアイテムがnullなら終了
				if (vtiOriginalThread == null || vtiNextThread == null)
					return;
				
				//ログ削除するか
				boolean bDeleteLog = vNextThreadPanel.getDeletePreviousLog();
				
				//お気に入りに追加するなら
				if (vNextThreadPanel.getAddToFavorite()) {
					// Inserting into favorites keeps the old log unless the original thread is
					// removed from favorites; without the favorites option, the log deletion
					// setting applies as given.
					boolean bAfter = vNextThreadPanel.isAfter();
					boolean bRemoveOriginal = vNextThreadPanel.getRemoveOriginal();
					
					//お気に入り内で挿入
					V2CFavoritePanel.insertThreadAfter(
							vtiNextThread, vtiOriginalThread, bAfter, bRemoveOriginal);
					
					//元スレ除去しないならログ削除しない
					if (bDeleteLog && !bRemoveOriginal)
						bDeleteLog = false;
				}
				
				//このスレが次スレなら
				if (vtiNextThread == vtiThreadItem) {
					//プロパティ引き継ぎ
					importThreadProperty(vtiOriginalThread, vNextThreadPanel.getPropertyImportPanel());
				}
				
				//ログ削除するか
				if (bDeleteLog)
					vtiOriginalThread.tryDeleteLog(false);
				
				//開き直すなら
				if (vNextThreadPanel.getOpenAgain())
					filterNextThread(true);
			}
		});
	}
	
	//ロード済みサムネイルを表示する
	void displayCachedThumbnails(boolean bNewResOnly) {
		//自動表示しないなら終了
		if (!V2CLink.getAutoDisplayCachedThumbnail())
			return;
		
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;	//高速化
		// The start index is read now, before the worker runs, so later updates do not move it.
		int nrl = vtrThreadRes.getRemoteResThreshold();		//更新レス番号しきい値取得
		
		//サムネイル読み込みスレッド
		Thread vtViewThread = new Thread(new Runnable() {
			public void run() {
				//開始・終了インデックス決定
				int nStartIndex;
				int nEndIndex;
				if (bNewResOnly) {				//新着のみなら
					//新たなレス以降
					nStartIndex = nrl;
					nEndIndex = vtrThreadRes.getNRes();
				} else {						//そうでなければ
					//全部のレス
					nStartIndex = 0;
					nEndIndex = vtrThreadRes.getNRes();
				}
				
				ArrayList liList = new ArrayList();
				// For each non-NG res the link segments are collected while holding the message
				// array's lock, and cached thumbnails are loaded after the lock is released.
				for (int i = nStartIndex; i < nEndIndex; ++i) {
					//レスを取得
					V2CResItem vriItem = vtrThreadRes.getResItem(i);
					//レスがNGレスでなければ
					if (vriItem != null && vriItem.isNotNG()) {
						//リンクリストをクリア
						liList.clear();
						//メッセージ参照取得
						V2CTextSegment[] vtsMessages = vriItem.getMessages();
						//メッセージをロックしてリンクを集める
						synchronized (vtsMessages) {
							int nMessageCount = vriItem.getMessageCount();
							for (int k = 0; k < nMessageCount; ++k) {
								V2CTextSegment vtsItem = vtsMessages[k];
								if (vtsItem.getType() == 8) {	//リンク
									V2CLink vlLink = ((V2CLinkTextSegment)vtsItem).getLink(false);
									if (vlLink != null)
										liList.add(vlLink);
								}
							}
						}
						//キャッシュ済みサムネイル読み込み
						for (int k = 0; k < liList.size(); ++k)
							((V2CLink) liList.get(k)).loadCachedThumbnail(false);
					}
				}
			}
		});
		// The worker runs at the application's image priority.
		vtViewThread.setPriority(V2CApp.getImagePriority());
		vtViewThread.start();		//リンクキャッシュ確認スレッド開始
	}
	
	//スレッド再読み込み
	void reloadLocalDat() {
		//更新動作
		if (setUpdating(true)) {
			// Runs only if the update could start; the finally ends it even when parsing throws.
			try {
				//ローカルdat再解析
				vtrThreadRes.parseLocalDat(false, true);
			} finally {
				setUpdating(false);	//更新終了
			}
		}
	}
	
	//スレッドローカル読み込み
	void reReadLocalFile(boolean bJumpToNewResAfterRead) {
		//新着へ自動ジャンプしないなら表示位置記録
		boolean bJumpToNewResAutomatically = V2CThreadPanel.bJumpToNewResAutomatically;
		// The position is remembered only when there will be no jump to the new res, because the
		// jump replaces it.
		if (bJumpToNewResAfterRead && !bJumpToNewResAutomatically)
			rememberViewPosition();		//表示位置記録
		
		//ローカルスレッド再読み込み・フィルタ処理
		vtrThreadRes.reReadLocalFile();
		//まだ更新中でなければ
		synchronized (this) {
			// Ends the thread-script check only when no update is running, since a running update
			// ends it itself.
			if (!bUpdating) {
				//ログ読み込み終了処理
				vtrThreadRes.endCheckThreadScript();
			}
		}
		
		//移動処理
		if (bJumpToNewResAfterRead && bJumpToNewResAutomatically) {
			//新着レスへ移動
			goToResNumber(vtrThreadRes.getNewMarkPos()
					, -lineHeight * 3);
		} else {
			//表示位置をリセット
			goToPosition(vpCurrentPos);
		}
	}
	
	//スレッドもう一度読み込み
	void reReadLocalDat() {
		//表示位置記録
		rememberViewPosition();
		//ローカルスレッド再読み込み・フィルタ処理
		vtrThreadRes.reReadLocalFile();
		//まだ更新中でなければ
		synchronized (this) {
			if (!bUpdating) {
				//ログ読み込み終了処理
				vtrThreadRes.endCheckThreadScript();
			}
		}
		
		//表示位置をリセット
		goToPosition(vpCurrentPos);
	}
	
	//新着レスへ自動ジャンプするか
	boolean jumpToNewResAutomatically() {
		// Twitter panels follow the Twitter setting, other panels the thread-view setting.
		return bTwitter
				? V2CTwitterBBS.bJumpToNewResAutomatically : bJumpToNewResAutomatically;
	}
	
	/**
	 * Applies auto reload and replay options from the open request once parsing or updating is
	 * done. Auto reload wins over replay. The previous panel's write state is saved and its
	 * reference cleared so it is used once.
	 */
	void processAutoReloadAndReplayRequest() {
		//スレッド開きリクエストがあれば
		V2CThreadOpenRequest vThreadOpenRequest = this.vThreadOpenRequest;	//高速化
		if (vThreadOpenRequest != null) {
			boolean bStartAutoReload = vThreadOpenRequest.getStartAutoReload();
			boolean bOpenAutoReloadPanel = vThreadOpenRequest.getOpenAutoReloadPanel();
			boolean bAutoReloadProcess = bStartAutoReload || bOpenAutoReloadPanel;	//処理判定
			
			boolean bStartReplay = vThreadOpenRequest.getStartReplay(true);
			V2CThreadPanel vtpPrevious = vThreadOpenRequest.getPreviousPanel();
			// The write panel is reopened only if the previous panel had it shown.
			boolean bPreviousPanel = vtpPrevious != null && vThreadOpenRequest.isWritePanelShown();
			
			//前パネルがあり、
			if (vtpPrevious != null) {
				//参照除去
				vThreadOpenRequest.setPreviousPanel(null);
				
				//書き込みパネル表示中なら
				if (vtpPrevious.bWritePanelShown) {
					//書き込みパネル情報を保存
					vtpPrevious.vwpWritePanel.saveState();
				}
			}
			
			//自動リロード処理
			if (bAutoReloadProcess) {
				//前パネルがあり、
				if (vtpPrevious != null) {
					//スレッドのプロパティを引き継ぐ
					vtiThreadItem.importThreadPropertyFrom(
							vtpPrevious.getThreadItem(), false, false, true, false, false, false, false, false);
					
					//前パネルで書き込みパネルを表示していたなら
					if (bPreviousPanel)
						openWritePanelIfPossible();		//書き込みパネルを表示
				}
				
				//自動リロード開始
				if (bStartAutoReload) {
					//自動リロード
					vThreadOpenRequest.setStartAutoReload(false);
					//自動リロードを開始する
					startAutoReloadLater(true, vtpPrevious);
				} else if (bOpenAutoReloadPanel) {
					//自動リロードパネルを開く
					vThreadOpenRequest.setOpenAutoReloadPanel(false);
					//自動リロードパネルを開く
					startAutoReloadLater(false, vtpPrevious);
					
				}
			} else if (bStartReplay) {
				//リプレイ開始
				
				//前パネルがあるなら、
				if (vtpPrevious != null) {
					//前パネルと同じ1行表示モードにする
					setOneLineMode(vtpPrevious.bOneLineMode);
				}
				//リプレイを開始する
				startReplayLater(vtpPrevious);
			}
			
			//前パネルで書き込みパネルを表示していて、まだ開いていなければ開くリクエスト
			if (!bWritePanelShown && bPreviousPanel) {
				// If the write panel could not be opened yet, a request flag remains for it.
				bOpenWritePanelRequest = true;
			}
		}
	}
	
	/**
	 * Clears any word filter and, when the request lists res numbers, for example search hits,
	 * shows only those and adopts the searcher's word condition for highlighting.
	 */
	void applyInitialFilter() {
		sFilterString = null;
		mFilterMatcher = null;
		
		//開きリクエストを取得し、
		V2CThreadOpenRequest vtorRequest = this.vThreadOpenRequest;
		if (vtorRequest != null) {
			//表示するレス番号があれば
			int[] nlBigResNums = vtorRequest.getResNumsToDisplay();
			if (nlBigResNums != null) {
				V2CLogSearcher vs = vtorRequest.getLogSearcher();
				setLogSearcherCond(vs);
				filterRes(nlBigResNums, false, false);
			}
		}
	}
	
	//明示的なスレッド更新
	void updateThreadExplicit() {
		if (V2CMain.isOnlineMode()) {
			updateThread(null, false, true, false, null, null);
		}
	}
	
	//スレッド更新
	void updateThread() {
		if (V2CMain.isOnlineMode()) {
			updateThread(null, false, false, false, null, null);
		}
	}
	
	//ユーザーストリーム付きスレッド更新 (オフラインならtrue)
	boolean updateThread(V2CTwitterUserStream vTwitterUserStream) {
		// Returns true when offline, meaning no update was started.
		if (V2CMain.isOnlineMode()) {
			updateThread(null, false, false, false, null, vTwitterUserStream);
			return false;
		}
		return true;
	}

	/** 自動更新を行う。タブに組み込まれていてオンライン状態の場合のみ実行される */
	void autoUpdateThread()
	{
		// Timed updates run only for tabbed panels while online.
		if( !bWithTab || !V2CMain.isOnlineMode() ) return;

		if( bTwitter ){
			boolean bF = false;
			// List (L, K) and user (U) timelines fed by a filter stream need no polling, so only
			// the timer is restarted.
			if( cTLType=='L' || cTLType=='K' ){
				bF = V2CTwitterBBS.getUseFilterStream( vtiThreadItem, vTLOwner );
			}else if( cTLType=='U' ){
				bF = V2CTwitterBBS.getUseFilterStream( vtiThreadItem );
			}
			if( bF ){
				if( tTwitterReloadTimer != null )
					tTwitterReloadTimer.restart();
				return;
			}
			// With conditional auto update, a panel in another mode or filtered defers the update;
			// resetDisplay, setMode and tweetFilterSelectionChanged run it later.
			if( V2CTwitterBBS.bConditionalAutoUpdate && (!isNormalMode()||bFiltered) ){
				bTwitterAutoUpdateRequest = true;
				return;
			}
			bTwitterAutoUpdateRequest = false;
		}
		// A timed update keeps the current display instead of resetting filters.
		updateThread( null, false, false, true, null, null );
	}

	/**
	 * スレの更新を行う。
	 * @param updatingSet setUpdating(true)が済んでいれば true。
	 * @param bPause UserStreamを一時停止しなければならない場合に true。
	 * @param keepDisplay 表示設定をキープするかの指定。
	 * @param oPendingUpdateObject 更新を待っているオブジェクト。
	 * @param vPendingUpdateSwitch UserStreamの接続スイッチ。
	 */
	private void updateThread( Thread tDefaultThread, boolean updatingSet, boolean bPause,
							   boolean keepDisplay, Object oPendingUpdateObject,
							   V2CTwitterUserStream vPendingUpdateSwitch )
	{
		V2CThreadItem vti = vtiThreadItem;
		// A local thread is not downloaded: its log is reread, counts and the local subject file
		// are updated, and the view returns to the remembered position.
		if( vti.isLocalThread() ){ // ローカルスレの場合
			rememberViewPosition();
			reloadLocalDat(); // ログを再読み込み
			vti.setNResGet( vtrThreadRes.getNRes(), true );
			vti.registerLocalThreadStatus( false, true, true );
			vti.getBoardItem().createLocalSubjectFile();
			bGoToLastViewPosition = true;
			contentHeightChanged(); return;
		}

		if( bNewThread ) return; // 新規スレッド

		if( bTwitter ){
			// Timelines of type C are never updated here.
			if( cTLType == 'C' ) return;
			boolean bUnable = false;
			// A hidden thread, or a user-stream timeline without a pause switch, cannot be polled;
			// with bPause the stream is asked to pause, which gives the switch.
			if( V2CTwitterBBS.hasHiddenDatName( vti ) )  bUnable = true;
			else if( updatingByTwitterUserStream() ){
				if( vPendingUpdateSwitch == null ){ bUnable = true;
					if( bPause ){
						vPendingUpdateSwitch =
								((V2CTwitterThreadRes)vtrThreadRes).
								requestPauseUserStream( true );
						if( vPendingUpdateSwitch != null ) bUnable = false;
					}
				}
			}
			// When the update cannot run, an update state the caller had already set is released.
			if( bUnable ){
				if( updatingSet ) setUpdating( false ); return;
			}
		}
		// If another update holds the panel, the waiters are still woken and next-thread handling
		// still runs.
		if( !updatingSet && !setUpdating(true) ){
			notifyWaitingThread( oPendingUpdateObject, vPendingUpdateSwitch );
			autoFavoriteRegister(); return;
		}
		// During auto reload with normal interval kept, the new threshold moves so each reload
		// marks only its own res as new.
		if( isAutoReloading() && V2CAutoReloader.bKeepNormalInterval &&
			vti.getAutoNewThreshold() && jumpToNewResAutomatically() ){
			vti.resetNewThreshold();
			vti.updateLocalThreadStatusLater();
		}
		if( !keepDisplay ) resetDisplay();

		V2CThreadOpenRequest vtor;
		if( (vtor=this.vThreadOpenRequest) != null &&
			vtor.getForceUpdate() ){
			// A forced update from the open request is treated like the bPause case, and the
			// option is consumed. The bPause value is passed to UpdateThread as its bExplicit
			// argument.
			bPause = true; // 強制更新の要求
			vtor.setForceUpdate( false );
		}

		// スレッドの動作開始
		new Thread( new UpdateThread( tDefaultThread, bPause,
						oPendingUpdateObject, vPendingUpdateSwitch ) ).start();
	}

	/**
	 * 新着Tweetのフィルタ状態を調べてフィルタボタンの色を設定する。
	 */
	void checkNewTweets()
	{
		if( !bTwitter ) return;
		V2CThreadFilterSelector vtfs =
			vThreadFilterSelector; if( vtfs==null ) return;
		V2CTwitterThreadRes vttr = (V2CTwitterThreadRes) vtrThreadRes;
		// Checks tweets from the remote threshold to the end; NG or missing tweets are skipped.
		int il = vttr.getRemoteResThreshold();
		int ir = vttr.getNRes(); int t; V2CTweetItem vti; int s=0x00;
		boolean bAnyMatch = false, bAnyRes = false;
		for( ; il<ir; il++ ){
			if( (vti=vttr.getTweetItem(il)) == null || !vti.isNotNG() )
				continue;
			bAnyRes = true;
			t = vti.getFilteredState();
			// The states are ORed for the button color; bAnyMatch records a tweet whose filter
			// state is 0. Example: states 0, 2 and 4 give 6 with bAnyMatch true.
			s |= t; if( !bAnyMatch && t==0 ) bAnyMatch = true;
		}
		vtfs.setButtonColor( s, bAnyMatch, bAnyRes );
	}

	/* ツイート過去分を取得するアクション */
	void getPastTweet()
	{
		if( !bTwitter ) return;
		// Favorites and retweet timelines cannot fetch older tweets, so an error message is shown.
		if( V2CTwitterBBS.isFavoriteThread( vtiThreadItem ) ||
			V2CTwitterBBS.isRetweetThread( vtiThreadItem ) ){
			V2CSwingUtil.showErrorMessage(
					"\u3053\u306e\u30bf\u30d6\u3067\u904e\u53bbTweet\u3092\u53d6\u5f97\u3059\u308b\u3053\u3068\u306f\u3067\u304d\u307e\u305b\u3093\u3002" );
			return;
		}
		if( !V2CMain.isOnlineMode() ){
			V2CMain.setMessage(
					"\u30aa\u30f3\u30e9\u30a4\u30f3\u72b6\u614b\u3067\u306f\u306a\u3044\u306e\u3067\u5b9f\u884c\u3055\u308c\u307e\u305b\u3093\u3067\u3057\u305f" ); return;
		}
		// The update is claimed before the page dialog opens, so no other update starts while the
		// user chooses; cancelling releases it.
		if( !setUpdating(true) ) return;
		// The dialog offers 1 to 20 pages; 0 or less means cancelled.
		int np = (new V2CIntSelectionPanel( 1, 20, 1,
						"\u53d6\u5f97\u3059\u308b\u30da\u30fc\u30b8\u6570\uff1a ", "Twitter \u904e\u53bbTweet\u53d6\u5f97" )).showDialog();
		if( np <= 0 ){ setUpdating( false ); return; }
		// An unfiltered view remembers its position so it returns there after the download.
		if( !bFiltered ){
			rememberViewPosition();
			bGoToLastViewPosition = true;
		}
		resetDisplay();
		new Thread( new GetPastTweet( np ) ).start();
	}

	/* 「再取得」を行うアクション */
	void getThread()
	{
		if( bNewThread || vtiThreadItem.isLocalThread() ) return;

		// User-stream and hidden timelines cannot be refetched this way.
		if( bTwitter && (updatingByTwitterUserStream() ||
			V2CTwitterBBS.hasHiddenDatName( vtiThreadItem ))){
			return;
		}
		if( !V2CMain.isOnlineMode() ){
			V2CMain.setMessage(
					"\u30aa\u30f3\u30e9\u30a4\u30f3\u72b6\u614b\u3067\u306f\u306a\u3044\u306e\u3067\u5b9f\u884c\u3055\u308c\u307e\u305b\u3093\u3067\u3057\u305f" ); return;
		}
		// For Twitter the user must confirm that the log will be deleted and fetched anew.
		if( bTwitter ){
			String msg = "\u4eee\u60f3\u30b9\u30ec\u30c3\u30c9\u306e\u30ed\u30b0\u3092\u524a\u9664\u3057\u3066\u65b0\u898f\u306b\u53d6\u5f97\u3057\u307e\u3059\u3002";
			if( !V2CSwingUtil.showOKCancelWarningDialog(msg) ) return;
		}
		if( !setUpdating(true) ) return;
		if( !bFiltered ){
			rememberViewPosition();
			bGoToLastViewPosition = true;
		}
		closeChildPopups();
		resetDisplay();
		new Thread( new GetThread() ).start();
	}

	/* 「ここから再取得」を行うアクション */
	void getThreadFrom( V2CTweetItem from )
	{
		// bNewThreadの場合は実行されない
		if( bNewThread ) return;

		if( !bTwitter || from==null ) return;
		// Timelines of type S, F, R and C refuse refetching from a tweet.
		if( cTLType =='S' || cTLType =='F'            ||
			cTLType =='R' || cTLType =='C' ){
			V2CSwingUtil.showErrorMessage( "\u3053\u306e\u30bf\u30d6\u3067\u306f\u300c\u3053\u3053\u304b\u3089\u518d\u53d6\u5f97\u300d\u306f\u5b9f\u884c\u3067\u304d\u307e\u305b\u3093\u3002" ); return;
		}
		if( !V2CMain.isOnlineMode() ){
			V2CMain.setMessage(
					"\u30aa\u30f3\u30e9\u30a4\u30f3\u72b6\u614b\u3067\u306f\u306a\u3044\u306e\u3067\u5b9f\u884c\u3055\u308c\u307e\u305b\u3093\u3067\u3057\u305f" ); return;
		}

		// bRestore records that the user stream was paused here; every exit after that point
		// resumes the stream.
		boolean bRestore = false, bUnacquired = false;
		if( V2CTwitterBBS.hasHiddenDatName( vtiThreadItem ) )
			bUnacquired = true;
		else if( updatingByTwitterUserStream() ){
			bUnacquired =
			((V2CTwitterThreadRes)vtrThreadRes).requestPauseUserStream( true ) == null;
			bRestore = !bUnacquired;
		}
		if( bUnacquired ){ // UserStream一時停止が許可されない場合はリターン
			if( bRestore )((V2CTwitterThreadRes)vtrThreadRes).requestPauseUserStream( false );
			return;
		}

		if( !setUpdating(true) ){
			if( bRestore )((V2CTwitterThreadRes)vtrThreadRes).requestPauseUserStream( false );
			return;
		}
		int nMaxPage = (new V2CIntSelectionPanel( 1, 20, 1,
						"\u53d6\u5f97\u3059\u308b\u6700\u5927\u30da\u30fc\u30b8\u6570\uff1a ", "Twitter Tweet\u518d\u53d6\u5f97" )).showDialog();
		if( nMaxPage <= 0 ){
			setUpdating( false );
			if( bRestore )((V2CTwitterThreadRes)vtrThreadRes).requestPauseUserStream( false );
			return;
		}
		if( !bFiltered ){
			rememberViewPosition();
			bGoToLastViewPosition = true;
		}
		closeChildPopups();
		resetDisplay();
		new Thread( new GetThreadFrom( from, nMaxPage, bRestore ) ).start();
	}

	/* 新規Tweetを追加表示する */
	boolean addTweet( Map ht, boolean bNoDuplication )
	{
		// Each added tweet is checked against retweets already present.
		return addTweet( ht, null, bNoDuplication );
	}
	// バッファに溜まったTweetを先に追加してから新規Tweetを追加する
	boolean addTweet( Map ht, V2CTweetItem iot )
	{
		// Tweets buffered during an update are flushed first, in arrival order, and only while no
		// update runs and the thread result state is 2 or higher.
		ArrayList vfb = this.vFilterStreamBuffer;
		while( vfb != null && vfb.size() > 0 && !bUpdating &&
			   vtrThreadRes.getState() >= 2 )
		{
			Object[] array;
			synchronized( vfb ){
				array = (Object[]) vfb.remove( 0 );
			}
			addTweet( (Map)array[0], (V2CTweetItem)array[1], false );
		}
		return addTweet( ht, iot, false );
	}
	private boolean addTweet( Map ht, V2CTweetItem iot, boolean bNoDupCheck )
	{
		// Adds one tweet from a JSON map. Returns false for non-Twitter panels and null maps, for
		// duplicates or rejected filter-stream tweets; true when added or buffered.
		if( !bTwitter || ht == null ) return false;
		V2CTwitterThreadRes vtr = (V2CTwitterThreadRes) vtrThreadRes;
		V2CThreadItem vti = vtiThreadItem;
		if( !bNoDupCheck ){
			// A retweet whose original ID is already present anywhere in the timeline is dropped.
			Map rt = V2CTwitterThreadRes.getMapFromMap( ht, "retweeted_status" );
			if( rt != null ){ // リツイートの場合に重複チェック
				long oid = V2CTwitterThreadRes.getIDFromMap(rt);
				V2CTweetItem iotn; for( int i=vtr.getNRes()-1; i >= 0; i-- ){
					if( (iotn=vtr.getTweetItem(i)) != null && oid == iotn.getOriginalTweetID() ){
						return false;
					}
				}
			}
		}
		// Filter-stream tweets must match the timeline. A user timeline accepts only tweets of its
		// configured user ID.
		if( iot != null && V2CTwitterUtil.isFilterStreamType(cTLType) ){
			long ouid = iot.getOwnerUserID();
			if( cTLType=='U' ){
				if( !V2CTwitterBBS.getUseFilterStream( vti ) ) return false;
				long id = V2CTwitterBBS.getThreadConfLong( vtiThreadItem, 'I' );
				if( id <= 0L || id != ouid ) return false;
			}else{
			if( !V2CTwitterBBS.getUseFilterStream( vti,vTLOwner ) ) return false;
			boolean rt = iot.isRetweet();
			// A list timeline drops tweets of blocked users, and retweets whose retweeted user is
			// blocked.
			if( vTLOwner.isBlocking(ouid) ||
				(rt && vTLOwner.isBlocking(iot.getUserID())) ){
				return false;
			}
			long listid = V2CTwitterBBS.getThreadConfLong( vtiThreadItem, 'K' );
			if( listid <= 0L ) return false;
			long[] mbr = V2CTwitterListItem.getMemberArray( listid );
			if( mbr == null ) return false;
			// The owner must be a list member, and a reply to another user is kept only if that
			// user is a member too. Example: members 1 and 2: user 1 replying to 3 is dropped,
			// replying to 2 or not replying is kept.
			boolean b = false; for( int i=mbr.length-1; i >= 0; i-- ){
				if( mbr[i] == ouid ){ long ireu;
					if( (ireu=iot.getInReplyToUserID()) > 0L &&
						ireu != ouid ){
						b = false; for( int j=mbr.length-1;j>=0;j-- ){
							if( mbr[j] == ireu ){ b = true; break; }
						}
					}else b = true; break;
				}
			} if( !b ) return false;
			}
			// While updating or not yet loaded, the tweet is buffered and true returned; addTweet
			// flushes it later.
			if( bUpdating || vtr.getState() < 2 ){
				ArrayList vfb = this.vFilterStreamBuffer;
				if( vfb == null ) vfb = this.vFilterStreamBuffer = new ArrayList();
				synchronized( vfb ){
					vfb.add( new Object[]{ ht, iot } );
				}
				return true;
			}
		}
		// Whether to jump to the new res is decided before adding, from whether the view is at the
		// page end, with a tolerance of twice the maximum thumbnail height at the bottom.
		bReallyJumpToNewResTop =
			jumpToNewResAutomatically() &&
			isAtPageBottom( 5, 2 * V2CLink.getMaxThumbnailHeight() );
		bSelectionActive = false;
		vtr.getNRes();
		if( !vtr.addTweet( ht, bNoDupCheck ) ) return false;

		// With new res present, the new threshold follows the new mark for threads that are read
		// and have automatic threshold.
		if( vtr.getNumResAfterNewMark() > 0 ){
			int nm = vtr.getNewMarkPos();
			if( vti.getAutoNewThreshold() && !vti.getUnread() ){
				vti.setNewThreshold( nm );
				if( V2CMain.getDisplayPane().isPanelShown(this) )
					repaintDrawingArea();
			}
		}
		vti.registerLocalThreadStatus();
		vti.threadStatusChanged();
		bPageBottomDisplayed = false;
		// After adding, the same follow-up as UpdateThread runs: thumbnails, reply and
		// notification checks, filter button color and image auto-download.
		displayCachedThumbnails( true );
		vtr.checkReply( !vtr.bLogDeleted );
		vtr.displayNotification();
		vtr.checkAfterUpdate( false );
		checkNewTweets();
		loadRecentImages();
		return true;
	}
	boolean setTabText()
	{
		// Returns true at once when the title was already known. Otherwise it checks whether the
		// title is known now and schedules the tab title change on the event thread; false means
		// still unknown or no tabbed-pane ancestor.
		if( !bTitleUnknown ) return true;
		Container vtp = SwingUtilities.getAncestorOfClass( V2CTabbedPane.class, this );
		if( vtp == null ) return false;
		V2CTabbedPane vTabbedPane = (V2CTabbedPane) vtp;

		V2CThreadItem vti = vtiThreadItem;
		String title = vti.getTitle();
		boolean bK = vti.getNResGet() > 0 ||
			( title != null && title.length() > 0 );
		SwingUtilities.invokeLater( new TabTextSetter( vTabbedPane, bK ));
		return bK;
	}
	/**
	 * Although it extends Thread, it is only posted with invokeLater and runs as a Runnable on the
	 * event thread.
	 */
	private class TabTextSetter extends Thread
	{
		V2CTabbedPane vTabbedPane;
		boolean bTitleKnown;

		TabTextSetter( V2CTabbedPane p, boolean b )
		{
			vTabbedPane = p;
			bTitleKnown = b;
		}
		public void run()
		{
			if( bTitleKnown ){
				bTitleUnknown = false;
				vTabbedPane.titleChanged( V2CThreadPanel.this );
				V2CMain.setNameOnTitleBar( vtiThreadItem );
			}
		}
	}

	void goBackHistoryOrCloseTab( boolean bCouldClose )
	{
		// Only a tabbed panel touches the pane; bCouldClose closes the tab directly, otherwise the
		// tab goes back in history and closes only if that fails.
		if( bWithTab ){
			V2CThreadViewPane vtvp = V2CMain.getDisplayPane();
			if( bCouldClose || !vtvp.goBackHistory( V2CThreadPanel.this ) )
				vtvp.removePanel( V2CThreadPanel.this );
		}
		close();
	}

	private void checkResWithNGFile()
	{
		// Only for bulletin-board panels with the NG-ID-from-NG-file option on.
		if( bTwitter || !V2CNGFileItem.getAddToNGID() ) return;

		int now = V2CApp.getCurrentIntTime();
		V2CThreadRes vt = vtrThreadRes;
		// Checks new res from the remote threshold to the end; link segments, type 8, whose link
		// is an NG file are reported with their thread and res.
		for( int rrm=vt.getRemoteResThreshold(); rrm<vt.getNRes(); rrm++ ){
			V2CResItem ri;
			if( (ri = vt.getResItem( rrm )) != null ){
				V2CTextSegment[] vl = ri.getMessages();
				synchronized( vl ){
					V2CTextSegment vts; V2CLink lnk;
					for( int is=0,it=ri.getMessageCount()-1;is<=it;is++ ){
						if( (vts = vl[is]).getType() != 8 ) continue;
						if( (lnk = ((V2CLinkTextSegment)vts).
							getLink(now) ) != null &&
							lnk.isNGFile() ){
							V2CNGFileItem.hasNGFile( lnk,
							 new V2CThreadAndRes(vt,rrm) );
						}
					}
				}
			}
		}
	}
	private void loadRecentImages()
	{
		loadRecentImages0();

		// Favorites and retweet timelines reset the new mark after loading and recalculate
		// heights.
		if( V2CTwitterBBS.isFavoriteThread( vtiThreadItem ) ||
			V2CTwitterBBS.isRetweetThread( vtiThreadItem ) ){
			V2CThreadRes vt = vtrThreadRes;
			int m = vt.getNRes();
			if( vt.getNewMarkPos() < m ){
				vt.resetNewMarkPos();
				checkContentHeight();
			}
		}
	}

	private void loadRecentImages0()
	{
		long lRecentTime = V2CLink.getAutoDownoadImage();
		int nImageNumLimit = V2CLink.getMaxAutoDLImageNum();
		// The image limits are a number of days and a count; the day limit is derived from millis
		// by integer division. Example: 172800000 ms gives 2 days. A cache script may override
		// both, and an override is converted back to millis in whole days.
		int[] nLimits = { (int)(lRecentTime/(24*3600*1000)), nImageNumLimit };
		if (V2CImageCacheScript.getLimits(this, nLimits)) {
			lRecentTime = ((long)nLimits[0])*(24*3600*1000L);
			nImageNumLimit = nLimits[1];
		}
		// bAll covers every res; bIcon covers tweet profile icons; bAllRecent covers links of
		// recent res. With none of them there is nothing to download.
		boolean bAll = bAutoDownloadBeIcon;
		boolean bIcon = bTwitter && V2CTwitterBBS.getAutoDownloadIcon(vtiThreadItem);
		boolean bAllRecent = (lRecentTime > 0);
		if (!bAll && !bAllRecent && !bIcon)
			return;
		long lRecentDate = System.currentTimeMillis() - lRecentTime;

		ArrayList<Object> vImages = new ArrayList<Object>();
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		// Only new res from the remote threshold are scanned; NG res are skipped.
		for (int i = vtrThreadRes.getRemoteResThreshold(); i < vtrThreadRes.getNRes(); ++i) {
			V2CResItem item = vtrThreadRes.getResItem(i);
			if (item == null || !item.isNotNG())
				continue;
			if (bIcon && item instanceof V2CTweetItem) {
				V2CTweetItem tweet = (V2CTweetItem)item;
				vImages.add(tweet.getProfileImageURLString());
				String rti = tweet.getRetweetProfileImageURLString();
				if (rti != null)
					vImages.add(rti);
			}
			// Link segments are queued only for recent res; SSSP icons only with bAll.
			boolean bRecent = (bAllRecent && item.getTime() >= lRecentDate);
			if (!bRecent && !bAll)
				continue;
			V2CTextSegment[] segments = item.getMessages();
			synchronized(segments) {
				int nSegments = item.getMessageCount();
				for (int j = 0; j < nSegments; ++j) {
					V2CTextSegment segment = segments[j];
					switch (segment.getType()) {
					case 8:	// link
						if (!bRecent)
							continue;
						V2CLinkTextSegment link = (V2CLinkTextSegment)segment;
						if (link.getSuppressAutoDL())
							continue;
						if (!link.isImageLink())
							continue;
						if (link.isNGURL())
							continue;
						vImages.add(link);
						continue;
					case 536870912:	// SSSP icon
						if (!bAll)
							continue;
						vImages.add(segment);
						continue;
					}
				}
			}
		}

		if (vImages.size() == 0)
			return;

		// A limit of 0 or less means no limit.
		if (nImageNumLimit <= 0)
			nImageNumLimit = vImages.size();

		ArrayList<V2CLink.ImageLoadEntry> vEntries = new ArrayList<V2CLink.ImageLoadEntry>();
		// Walking from the newest entry, only link and SSSP entries count against the limit, icon
		// URLs never do. A duplicate entry is removed from its old place and appended again.
		// Example: limit 2 and three recent image links queue the two newest.
		for (int nImageNum = 0, i = vImages.size()-1; i >= 0; --i) {
			Object obj = vImages.get(i);
			String sURL;
			boolean bCount;
			int nResNo;
			if (obj instanceof V2CResTextSegment) {
				if (nImageNum >= nImageNumLimit)
					continue;
				bCount = true;
				V2CResTextSegment segment = (V2CResTextSegment)obj;
				switch (segment.getType()) {
				default:
					continue;
				case 8:
					sURL = ((V2CLinkTextSegment)segment).getURLString();
					break;
				case 536870912:
					sURL = ((V2CSSSPTextSegment)segment).getURLString();
					break;
				}
				nResNo = segment.getResIndex();
			} else if (obj instanceof String) {
				sURL = (String)obj;
				bCount = false;
				nResNo = -1;
			} else
				continue;
			// Entries that cannot become an image load entry are skipped.
			V2CLink.ImageLoadEntry imgInfo = V2CLink.createImageLoadEntry(sURL, false, new V2CThreadAndRes(vtrThreadRes, nResNo), true);
			if (imgInfo == null)
				continue;
		  find_dup:
			for (int j = vEntries.size()-1; j >= 0; --j) {
				V2CLink.ImageLoadEntry oldImgInfo = vEntries.get(j);
				if (imgInfo.equals(oldImgInfo)) {
					vEntries.remove(j);
					break find_dup;
				}
			}
			vEntries.add(imgInfo);
			if (bCount)
				++nImageNum;
		}

		V2CLink.addImageLinks(vEntries);
	}

	void clearNewResInfo()
	{
		// Clears the reply color and all tab marks; the tab repaints only if something was set,
		// and history is told only when a reply color was cleared.
		boolean bReply = (cTabBGColorWithReply != null);
		boolean bChanged = (bReply || vIDHighlightTabImages != null || vResLabelTabImages != null
				  || vNameKWTabImages != null || vMsgKWTabImages != null);
		cTabBGColorWithReply = null;
		vIDHighlightTabImages = null;
		vResLabelTabImages = null;
		vNameKWTabImages = null;
		vMsgKWTabImages = null;
		if (bChanged) {
			V2CMain.getDisplayPane().repaintTab(this);
			if (bReply)
				V2CThreadViewHistory.notifyUpdateThread(vtiThreadItem);
		}
	}

	void setReplyInNewRes(Color c)
	{
		// Null-safe comparison: the tab and history update only when the color really changes.
		if ((c != null) ? !c.equals(cTabBGColorWithReply) : (cTabBGColorWithReply != null)) {
			cTabBGColorWithReply = c;
			V2CMain.getDisplayPane().repaintTab(this);
			V2CThreadViewHistory.notifyUpdateThread(vtiThreadItem);
		}
	}

	Color getTabBGColorWithReply()
	{
		return cTabBGColorWithReply;
	}

	void setTabImages(V2CResLabel[] viv)
	{
		if (viv == vResLabelTabImages)
			return;
		vResLabelTabImages = viv;
		V2CMain.getDisplayPane().repaintTab(this);
	}

	void setTabImages(V2CNameKeywordHighlightItem[] vVKI, V2CKeywordHighlightItem[] vKI, ArrayList vIDss)
	{
		// Arrays holding only null entries are treated as null, so hasTabImage stays false for
		// them.
		if (vVKI != null) {
			boolean bOK = false;
			for (int i = vVKI.length-1; i >= 0; --i) {
				if (vVKI[i] != null) {
					bOK = true;
					break;
				}
			}
			if (!bOK)
				vVKI = null;
		}
		if (vKI != null) {
			boolean bOK = false;
			for (int i = vKI.length-1; i >= 0; --i) {
				if (vKI[i] != null) {
					bOK = true;
					break;
				}
			}
			if (!bOK)
				vKI = null;
		}
		V2CIDHighlightItem[] viv;
		if (vIDss != null && vIDss.size() > 0)
			viv = (V2CIDHighlightItem[])vIDss.toArray(new V2CIDHighlightItem[vIDss.size()]);
		else
			viv = null;
		// Returns early only when both keyword arrays are unchanged and there is no ID highlight
		// list.
		if (vVKI == vNameKWTabImages && vKI == vMsgKWTabImages && null == viv)
			return;
		vNameKWTabImages = vVKI;
		vMsgKWTabImages = vKI;
		vIDHighlightTabImages = viv;
		V2CMain.getDisplayPane().repaintTab(this);
	}

	boolean hasTabImage()
	{
		return (vIDHighlightTabImages != null || vResLabelTabImages != null
				|| vNameKWTabImages != null || vMsgKWTabImages != null);
	}

	void paintTabImage(Graphics2D g, Rectangle tab)
	{
		paintTabImage(g, tab, vIDHighlightTabImages);
		paintTabImage(g, tab, vResLabelTabImages);
		paintTabImage(g, tab, vNameKWTabImages);
		paintTabImage(g, tab, vMsgKWTabImages);
	}

	private void paintTabImage(Graphics2D g, Rectangle tab, V2CTabImageHolder[] images)
	{
		if (images == null)
			return;
		// Each image is drawn inside the tab clip. A right-aligned image is measured from the
		// tab's right edge and the image is centered vertically. Example: tab at x 100, width 80,
		// image width 16, offset 4: right-aligned it is drawn at x 160.
		Shape oldClip = g.getClip();
		try {
			g.clipRect(tab.x,tab.y,tab.width,tab.height);
			for (int i = images.length-1; i >= 0; --i) {
				V2CTabImageHolder im = images[i];
				if (im != null) {
					V2CImageSet si = im.getTabImage();
					if (si != null) {
						int nWidth = si.getWidth();
						int nHeight = si.getHeight();
						int nOffset = im.getTabImageHOffset();
						if (im.getTabImageRight())
							nOffset = tab.width-nOffset-nWidth;
						nOffset += tab.x;
						int nTop = tab.y+((tab.height-nHeight)/2);
						si.draw(g, nOffset, nTop);
					}
				}
			}
		} finally {
			g.setClip(oldClip);
		}
	}

	void contentChanged(int nMinCalc)
	{
		// Decides from which res heights must be recalculated after new content.
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		nThreadResState = vtrThreadRes.getState();
		// A style that recalculates on each update restarts from res 0.
		if (vThreadStyle.getRecalcOnUpdate())
			nMinCalc = 0;
		else if (vThreadStyle.isNewResStyleDefined()) {
			// With a style for new res, the recalculation starts at the lower of the new mark and
			// the last local res count, so res whose new status changed are re-measured. Example:
			// nMinCalc 100, last local 90, new mark 95 gives 90.
			int newmarkpos = vtrThreadRes.getNewMarkPos();
			if (newmarkpos != nLastNResLocal) {
				if (newmarkpos > nLastNResLocal)
					newmarkpos = nLastNResLocal;
				if (newmarkpos < nMinCalc)
					nMinCalc = newmarkpos;
			}
		}
		if (nMinCalc < nMaxCalculatedRes)
			nMaxCalculatedRes = nMinCalc;
		// The display list is refilled while loading (state below 4) or when not all res are
		// measured; a filtered view or another mode is reset later.
		boolean bResetDisplay = (vtrThreadRes.getState() < 4) || (nMaxCalculatedRes < vtrThreadRes.getNRes());
		if (bResetDisplay)
			fillDisplayIndex();
		contentHeightChanged(true,bNewThread,nMinCalc);
		if (bResetDisplay) {
			if (bFiltered || nMode != 0)
				resetDisplayLater();
		}
	}

	boolean contentHeightChangedIfWidthChanged()
	{
		// Only after loading has reached state 2 and the width is real and changed are layouts
		// cleared and heights recalculated.
		int nNewContentWidth = getWidth();
		if (nThreadResState >= 2 && nNewContentWidth > 1
		    && nNewContentWidth != nLastContentWidth) {
			if (!bUpdating) {
				rememberViewPosition();
				bGoToLastViewPosition = true;
			}
			clearLayoutInfo();
			return contentHeightChanged(true,true,0);
		}
		return false;
	}

	boolean writePreviewChanged()
	{
		return writePreviewChanged(false);
	}

	boolean writePreviewChanged(boolean bForce)
	{
		// Without force, only a visible write preview triggers recalculation.
		if (!bForce && !bDrawWritePreview)
			return false;
		bImageChanged = true;
		return contentHeightChanged(false,true,nMaxCalculatedRes);
	}

	boolean contentHeightCompletelyChanged()
	{
		// Wrapper meanings: bContentChanged remeasures res, bWritePreviewChanged the preview,
		// bResetAll restarts from res 0, nMinCalc is the first res to recalculate.
		return contentHeightChanged(true,true,true,0);
	}

	boolean contentHeightChanged()
	{
		return contentHeightChanged(true,false,false,0);
	}

	boolean checkContentHeight()
	{
		// Starting at the res count recalculates nothing but the changed entries marked with
		// non-positive line counts.
		return contentHeightChanged(true,true,false,vtrThreadRes.getNRes());
	}

	boolean contentHeightChanged(int nMinCalc)
	{
		return contentHeightChanged(true,false,false,nMinCalc);
	}

	/**
	 *  Calculate content height.
	 */
	boolean contentHeightChanged(boolean bContentChanged, boolean bWritePreviewChanged, int nMinCalc)
	{
		return contentHeightChanged(bContentChanged, bWritePreviewChanged, false, nMinCalc);
	}

	boolean contentHeightChanged(boolean bContentChanged, boolean bWritePreviewChanged, boolean bResetAll, int nMinCalc)
	{
		if (!calcContentHeight(bContentChanged,bWritePreviewChanged,bResetAll,nMinCalc))
			return false;

		// A display height of 1 or less means the panel is not laid out yet, so only the
		// calculation is kept.
		if (nThreadDisplayHeight <= 1)
			return true;

		if (bHasContent) {
			// Update screen
			if (SwingUtilities.isEventDispatchThread())
				drawGraphicsAfterContentChange(nContentHeight);
			else {
				// The height is captured for the event-thread task, since the field may change
				// before the task runs.
				final int nFinalContentHeight = nContentHeight;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						drawGraphicsAfterContentChange(nFinalContentHeight);
					}
				});
			}
		}

		return true;
	}

	/**
	 *  Calculate content height.
	 *  This method may decide not to calculate if call was not actually needed.
	 *  (e.g. Multiple calling in a short period of time)
	 */
	boolean calcContentHeight(boolean bContentChanged, boolean bWritePreviewChanged, boolean bResetAll, int nMinCalc)
	{
		// If a calculation is already running, the request is merged into it
		// and this method returns false.

		int nWidth = getWidth();
		// A width change clears all layouts and forces a full recalculation from res 0.
		if (nWidth != nLastContentWidth) {
			clearLayoutInfo();
			bContentChanged = bWritePreviewChanged = true;
			nMinCalc = 0;
		}
		nLastContentWidth = nWidth;

		CCHInfo cchInfo = this.cchInfo;
		// setCondition merges this request; when a calculation is already running, that caller's
		// loop will pick it up, and false is returned here.
		if (cchInfo.setCondition(bContentChanged,bWritePreviewChanged,bResetAll,nMinCalc)) {
			// Another process is working for me
			return false;
		}
		try {
			// Uses the buffer graphics when available, else the component graphics.
			Graphics2D g = getBufferGraphics();
			if (null == g)
				g = (Graphics2D)getGraphics(); // getBufferGraphics() may fail
			// Loops while new requests arrive during a pass; each pass takes the merged conditions
			// and resets them under the lock.
			while (cchInfo.bNewRequest) {
				boolean bContentChanged2;
				boolean bWritePreviewChanged2;
				int nMinCalculationRequest2;

				synchronized(cchInfo) {
					bContentChanged2 = cchInfo.bContentChanged;
					bWritePreviewChanged2 = cchInfo.bWritePreviewChanged;
					nMinCalculationRequest2 = cchInfo.nMinCalculationRequest;
					cchInfo.resetCond();
				}
				Rectangle rDrawingArea = getDrawingRect();
				// The drawing width is never below nDefMinWidth.
				int nThreadDisplayWidth = (rDrawingArea != null && rDrawingArea.width >= nDefMinWidth)
					? rDrawingArea.width : nDefMinWidth;
				int nLeft = (rDrawingArea != null) ? rDrawingArea.x : 0;

				if (bContentChanged2 || bNewThread) {
					calcSize(g, nLeft, nThreadDisplayWidth, nMinCalculationRequest2);
				}

				// The preview height is a preview mark box plus the preview res measured at index
				// nRes; it is stored in nlNLines at that index.
				if (bWritePreviewChanged2) {
					if (!bPopup && bDrawWritePreview) {
						nBoxRightEdge = 0;
						V2CResStyle nHH0 = vThreadStyle.getPreviewMarkStyle();
						int nH = calcRectSize(g, nHH0, nContentHeight0, nLeft, nThreadDisplayWidth, 4);
						int nRes = vtiThreadItem.getNRes();
						V2CResItem vtiWriteItem = getResItemForWritePreview(nRes);
						if (null != vtiWriteItem) {
							nH = calcSize(g, nRes, vtiWriteItem, nH, nLeft, nThreadDisplayWidth, true);
							ilPreviewLayoutInfo = nllLayoutInfo[nRes];
						}
						nWritePreviewHeight = nH - nContentHeight0;
						nlNLines[nRes] = nWritePreviewHeight;
					} else {
						nWritePreviewHeight = 0;
					}
				}
				nContentHeight = nContentHeight0 + nWritePreviewHeight;
				if (null != g)
					g.dispose();
				// The height counts as calculated only once a real width was seen.
				if (nLastContentWidth > 0)
					bContentHeightCalculated = true;
			}
		} finally {
			// calcFinished in finally frees the next request even when measuring throws.
			cchInfo.calcFinished();
		}
		return true;
	}

	void checkThumbnail(int nMinCalcResNum)
	{
		// Walks the display order until it passes the given res, whose direction depends on
		// newest-first display, and marks res whose thumbnail state changed with -1 for
		// re-measurement.
		int nCalcTime = this.nCalcTime;
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		boolean bFromNewest = getShowFromNewest();
		int[] nlDisplayIndex = this.nlDisplayIndex;
		int nDisplayIndex = this.nDisplayIndex;
		boolean bAnythingHappen = false;
		for (int i = 0; i < nDisplayIndex; ++i) {
			int nRes = nlDisplayIndex[i];
			if (bFromNewest ? nRes < nMinCalcResNum : nRes > nMinCalcResNum)
				break;
			V2CResItem vtiResItem = vtrThreadRes.getResItem(nRes);
			if (vtiResItem == null)
				continue;
			if (vtiResItem.checkThumbnail(nCalcTime)) {
				nlNLines[nRes] = -1;
				bAnythingHappen = true;
			}
		}
		if (bAnythingHappen) {
			checkContentHeight();
		}
	}

	void drawGraphicsAfterContentChange(int nNewContentHeight)
	{
		// After new height: updates scroll bars, restores pending positions, performs pending
		// jumps, and repaints when needed. Popups stay open meanwhile through
		// bSuppressCloseChildPopups.
		int nNewThreadResState = vtrThreadRes.getState();
		final int nNewMark = vtrThreadRes.getNewMarkPos();
		final int nNRes = vtrThreadRes.getNRes();
		int nNewResNum = vpCurrentPos.iRes;
		bSuppressCloseChildPopups = true;
		try {
			setVerticalScrollBar();
			setHorizontalScrollBar();
			boolean bGoToLastViewPosition = this.bGoToLastViewPosition;
			// The saved position is restored only from state 2, with a new mark or finished load,
			// and when the target res exists or loading is done.
			if (bGoToLastViewPosition && nNewThreadResState >= 2
			    && (nNewMark > 0 || nNewThreadResState == 4)
			    && (nNewThreadResState == 4 || nNewResNum <= nNRes)) {
				this.bGoToLastViewPosition = false;
				if (bGoForward) {
					goForwardToPosition(vpCurrentPos);
				} else {
					goToPosition(vpCurrentPos);
				}
				bGoForward = false;
				bImageChanged = true;
			}
			if (bGoToLastViewPosition2 && nNewThreadResState >= 2
			    && (nNewMark > 0 || nNewThreadResState == 4)
			    && (nNewThreadResState == 4 || nNewResNum <= nNRes)) {
				bGoToLastViewPosition2 = false;
				restoreViewPosition2();
				bImageChanged = true;
			}
			if (nNewThreadResState == 4) {
				// Once a Twitter timeline has been fully loaded, scroll to its newest end.
				if (!bGoToLastViewPosition && !bTwitterDAFG && bTwitter
				    && 0 >= vtrThreadRes.getRemoteResThreshold()) {
					// A fully loaded timeline with no remote threshold is scrolled once to its
					// newest end: the top when newest first, else the bottom.
					bTwitterDAFG = true;
					bReallyJumpToNewResTop = false;
					if (getShowFromNewest())
						goToPageTop(true);
					else
						goToPageBottom(true);
				}
				if (bReallyJumpToNewResTop) {
					bReallyJumpToNewResTop = false;
					// The jump to new res needs a new mark inside the res range. Newest first goes
					// to the last res; otherwise it goes forward to the mark with the larger of
					// the new-mark height and three lines as space above.
					if (nNewMark > 0 && nNewMark < nNRes) {
						resetDisplay();
						if (getShowFromNewest()) {
							goToResNumber(nNRes - 1,0);
						} else {
							goForwardToResNumber(nNewMark,-Math.max(nNewMarkHeight,lineHeight*3));
						}
						selectResAfter(nNewMark);
						bImageChanged = true;
					}
				}
			}
			if (nResNumToGo >= 0) {
				// Go to the requested res once it exists or loading has finished.
				if (vtrThreadRes.getNRes() >= nResNumToGo || nNewThreadResState == 4) {
					// The requested res is shown once it exists or loading has finished, and then
					// cleared.
					goToResNumber(nResNumToGo);
					nResNumToGo = -1;
					bImageChanged = true;
				}
			}
		} finally {
			bSuppressCloseChildPopups = false;
		}
		// Repaint at the last.
		if (!bDisplayed
		    || bImageChanged
		    || nYNewMark >= 0
		    || nNewContentHeight - lastVerticalScrollBarValue < nThreadDisplayHeight
		    || nNewThreadResState == 2
		    || nNewThreadResState == 4
		    ) {
			// Repaints when never displayed, when the image changed, a new mark is on screen, the
			// content end is visible, or the state is 2 or 4.
			forceRepaint();
		}
	}

	/**
	 *  Schedule memorizing view position, to be used for the next time of contentHeightChanged().
	 */
	void reserveViewPosition()
	{
		// Blocks the caller until the event thread has remembered the position. invokeAndWait must
		// not be called on the event thread; interrupts and exceptions are ignored.
		try {
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {
				V2CThreadPanel.this.bGoToLastViewPosition = true;
				V2CThreadPanel.this.rememberViewPosition();
			}});
		} catch (InvocationTargetException e) {
		} catch (InterruptedException e) {
		}
	}

	void doLayoutWorks()
	{
		// A closed panel does no layout work.
		if (bClosed)
			return;
		int nNewDisplayWidth = getWidth();
		int nNewDisplayHeight = getHeight();
		nThreadDisplayHeight = nNewDisplayHeight;
		rDrawingArea = null;
		// Showing a panel armed for auto-load loads it here as well.
		if (bAutoLoad && isShowing()) {
			bAutoLoad = false;
			displayThread(false);
		}
		// Children are placed only once the panel has a real size; Twitter panels place the filter
		// selector, others the auto reload and replay controllers.
		if (nNewDisplayWidth > 1 && nNewDisplayHeight > 1) {
			if (bWritePanelShown)
				resizeWritePanel();
			resizeScrollBar();
			if (vTweetFilter != null) {
				layoutController(vThreadFilterSelector.getPanel(), bThreadFilterSelectorShown, true);
			} else {
				layoutController(vAutoReloadController, bAutoReloadControllerShown, false);
				layoutController(vReplayController, bReplayControllerShown, false);
			}
		}
		// A panel never displayed and never measured starts its height calculation.
		if (!bDisplayed && !bUpdating && !bContentHeightCalculated)
			contentHeightChanged();
		if (bGoToBottomRequest) {
			bGoToBottomRequest = false;
			goToPageBottom(true);
		}
		// The panelCreated script hook runs once per showing; exceptions are printed so layout
		// continues.
		if (!bPanelCreated) {
			bPanelCreated = true;
			bInPanelCreated = true;
			try {
				V2CThreadUpdateScript.panelCreated(this);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				bInPanelCreated = false;
			}
		}
	}

	void setStyleChanged(V2CBoardItem bi)
	{
		// Panels not yet loaded, or of another board when a board is given, are skipped.
		if (bAutoLoad || (bi != null && bi != vtiThreadItem.getBoardItem()))
			return;
		rememberViewPosition();
		bStyleChanged = true;
	}

	void resetKeywordHighlight()
	{
		// Keyword highlight is rebuilt only for loaded panels.
		if (bAutoLoad)
			return;
		vNameKWHighlightSet.itemChanged();
		vKeywordHighlightSet.itemChanged();
		vSpecialKeywordHighlight = V2CSpecialKeywordHighlight.getHighlight(vtiThreadItem);
		clearKeywordHighlight();
	}

	void ngWordChanged()
	{
		if (bAutoLoad)
			return;
		vNGWordMatrix.itemChanged();
		if (vNGTwitterUserSet != null)
			vNGTwitterUserSet.itemChanged();
		if (vNGTwitterClientSet != null)
			vNGTwitterClientSet.itemChanged();
		resetStatusString();
	}

	void ngWordCleared()
	{
		// Position is remembered before NG results change heights, then restored after
		// recalculation.
		rememberViewPosition();
		vtrThreadRes.ngWordCleared();
		bGoToLastViewPosition = true;
		contentHeightChanged();
		resetStatusString();
	}

	void applyNGKWord(boolean bApplyNGWord, boolean bAllowUselessNG, boolean bAllowException)
	{
		// The three flags are not used in the body; every call applies NG words and highlights the
		// same way.
		closeChildPopups(true);
		rememberViewPosition();
		vtrThreadRes.ngWordChanged();
		clearKeywordHighlight();
		bGoToLastViewPosition = true;
		contentHeightChanged();
		resetStatusString();
	}

	void applyNGWord()
	{
		applyNGKWord(true,false,false);
	}

	private void applyNGWord(char c, V2CThreadItem vti)
	{
		if (vtiThreadItem.containedInLevel(c,vti))
			applyNGWord();
	}

	/**
	 * One incremental-search match: its click position, match length, search text and Migemo
	 * pattern. restore puts them back into the panel's search state.
	 */
	private class SearchHistEntry {

		V2CAbstractThreadPanel.ClickPosition cpMatch;
		int ncMatch;
		String sSearchString;
		Pattern pMigemoPattern;

		SearchHistEntry(V2CAbstractThreadPanel.ClickPosition cpMatch, int ncMatch, String sSearchString, Pattern pMigemoPattern){
			this.cpMatch = cpMatch;
			this.ncMatch = ncMatch;
			this.sSearchString = sSearchString;
			this.pMigemoPattern = pMigemoPattern;
		}

		void restore(boolean bCenter){
			cpSearch = cpMatch;
			ncSearch = ncMatch;
			sLastISearchText = sSearchString;
			pLastMigemoPattern = pMigemoPattern;
			if (bCenter) centerFoundString();
		}

	}

	private void reloadReplaceStrTxt() {
		vtrThreadRes.loadReplaceStrTxt();
	}

	/**
	 * Only the recursive mode asks the thread result to recompute hidden res; both modes
	 * recalculate heights.
	 */
	void setRecursiveOrTransparentHide(boolean bRecursiveHide) {
		// 再帰的非表示状態を変更する
		rememberViewPosition();
		if (bRecursiveHide) vtrThreadRes.recursiveHideChanged();
		bGoToLastViewPosition = true;
		contentHeightChanged();
	}

	void checkAA() {
		vtrThreadRes.checkAA();
	}

	/**
	 * Changes the AA flag of the popup's res, marks only that res for re-measurement and checks
	 * the height.
	 */
	void setAARes(boolean bAAOn, boolean bAAFlag) {
		if (bTwitter || bNewThread) return;
		V2CResItem resItem = getResItemOfPopup();
		if (resItem == null) return;
		vtrThreadRes.setAARes(resItem, bAAOn, bAAFlag);
		nlNLines[resItem.getResIndex()] = -1;
		checkContentHeight();
	}

	void filterRes(V2CAbstractMiniSearch miniSearch, boolean bResetOnRealTime, boolean bSkipHistory) {
		// レスのフィルタリング
		if (bNewThread || bUpdating || isInISearch()) return;
		// Real-time searches and empty strings reset the display first; empty with full reset.
		String sSearchString = miniSearch.getString();
		boolean bRealTime = miniSearch.isRealTime();
		boolean bSearchStringIsNull = sSearchString == null || sSearchString.length() == 0;
		if (bResetOnRealTime && bRealTime || bSearchStringIsNull) {
			resetDisplay(bSearchStringIsNull);
		}
		if (!bSkipHistory) V2CSearchHistoryItem.add(miniSearch);
		int[] nlMatch = createFilteredResArray(sSearchString, miniSearch.isRegExp(), miniSearch.isCaseSensitive(),
			miniSearch.isAnd(), miniSearch.isOr(), miniSearch.isMessageBodyOnly(), false);
		// A null match array leaves the display unchanged; matches replace the start of the
		// display list.
		if (nlMatch == null) return;
		int nMatch = nlMatch.length;
		if (nMatch > 0) System.arraycopy(nlMatch, 0, nlDisplayIndex, 0, nMatch);
		setFilteredState(nMatch, false, false);
	}

	void filterID(String sIDRaw) {
		// IDでのフィルタリング
		if (sIDRaw == null || sIDRaw.length() <= 4) return;
		// IDs of four characters or fewer are ignored; with no match the display is not changed.
		int[] nlIDMatch = vtrThreadRes.getResOfID(-1, sIDRaw);
		int nIDMatch;
		if (nlIDMatch != null && (nIDMatch = nlIDMatch.length) > 0) {
			System.arraycopy(nlIDMatch, 0, nlDisplayIndex, 0, nIDMatch);
			setFilteredState(nIDMatch, false);
		}
	}

	void filterTwitterUser(long[] nlUID) {
		// Twitter ユーザーのフィルタリング
		if (!bTwitter) return;
		// Tweets of the given users are limited by the current tweet filter mask; none found gives
		// an empty filtered view.
		int[] nlUserRes = ((V2CTwitterThreadRes)vtrThreadRes).
			getTweetsOfUsers(nlUID, nTweetFilterMask);
		int nFiltered;
		if (nlUserRes != null) {
			nFiltered = nlUserRes.length;
			System.arraycopy(nlUserRes, 0, nlDisplayIndex, 0, nFiltered);
		} else {
			nFiltered = 0;
		}
		setFilteredState(nFiltered, false);
	}

	void changeLocalThreadTitle() {

		// ローカルスレタイトル変更
		if (bTwitter || bNewThread) return;
		V2CThreadItem vtiThreadItem = this.vtiThreadItem;
		// Only threads on a local board can be renamed.
		if (!vtiThreadItem.getBoardItem().isLocalBoard()) {
			V2CSwingUtil.showErrorMessage("ローカル板以外でスレタイを変更することはできません。");
			return;
		}
		String sOldTitle = vtiThreadItem.getTitle();
		V2CInputDialog inputDlg = new V2CInputDialog("スレッドタイトル：", sOldTitle, 30, "ローカルスレッド スレタイ設定");
		String sNewTitle = inputDlg.showDialog();
		if (sNewTitle == null || sNewTitle.equals(sOldTitle)) return;
		try {
			((V2CBBSThreadRes)vtrThreadRes).changeTitle(sNewTitle);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		vtiThreadItem.setTitle(sNewTitle);
		vtiThreadItem.registerLocalThreadStatus();
		vtiThreadItem.threadStatusChanged();
		V2CThreadPanel tp;
		// The tab title is refreshed only if the thread has a tabbed panel.
		if ((tp = V2CThreadPanel.getOpenPanel(vtiThreadItem, true)) != null) {
			tp.setTabText();
		}
		vtiThreadItem.getBoardItem().createLocalSubjectFile();
	}

	void deleteLocalRes(Point point) {
		V2CResItem resItem = getResItemAt(point.y);
		deleteLocalRes(resItem);
	}

	void deleteLocalRes() {
		deleteLocalRes(getResItemOfPopup());
	}

	private void deleteLocalRes(V2CResItem resItem) {
		if (resItem == null) return;
		deleteLocalRes(new int[] { resItem.getResIndex() });
	}

	void deleteLocalRes(int[] nlDeleteRes) {
		// ローカルスレのレス削除
		if (bTwitter || bNewThread) return;
		// Deletes res from a local thread after confirmation. The single-res warning shows the
		// index number and, when different, the drawn res number in parentheses.
		if (nlDeleteRes == null || nlDeleteRes.length == 0) return;
		V2CThreadItem vtiThreadItem = this.vtiThreadItem;
		V2CBoardItem  vboardItem = vtiThreadItem.getBoardItem();
		if (!vboardItem.isLocalBoard()) {
			V2CSwingUtil.showErrorMessage("ローカル板以外でレスを削除することはできません。");
			return;
		}
		V2CBBSThreadRes vbbslocalThreadRes = (V2CBBSThreadRes)vtrThreadRes;
		String sWarnMessage;
		int nDeleteRes = nlDeleteRes.length;
		if (nDeleteRes > 1)
			sWarnMessage = nDeleteRes + " 個のレスを削除します。";
		else {
			int nDeleteFirst = nlDeleteRes[0];
			String sResNum = String.valueOf(nDeleteFirst + 1);
			V2CResItem resItemDelete = vbbslocalThreadRes.getResItem(nDeleteFirst);
			if (resItemDelete == null) return;
			String sResNumToDraw = String.valueOf(resItemDelete.getResNumToDraw());
			if (!sResNum.equals(sResNumToDraw))
				sResNum = new StringBuffer().append(sResNum).
					append('(').append(sResNumToDraw).append(')').toString();
			sWarnMessage = new StringBuffer().append("レス番号 ").append(sResNum).append(" のレスを削除します。").toString();
		}
		if (!V2CSwingUtil.showOKCancelWarningDialog(sWarnMessage)) return;
		// Deleting every res in order 0..n-1 deletes the whole log instead.
		if (nDeleteRes == vbbslocalThreadRes.getNRes()) {
			boolean bDeleteAll = true;
			for (int i = 0; i < nDeleteRes; ++i) {
				if (nlDeleteRes[i] != i) {
					bDeleteAll = false;
					break;
				}
			}
			if (bDeleteAll) {
				vtiThreadItem.tryDeleteLog(false);
				return;
			}
		}
		rememberViewPosition();
		int iResCurrentPos = vpCurrentPos.iRes;
		int nCurrentResDeleted = 0;
		// The current position moves up by the number of deleted res at or before it. Example:
		// position 10 and deletions 3, 10, 15 give 8.
		for (int j = nDeleteRes - 1; j >= 0; --j) {
			if (nlDeleteRes[j] <= iResCurrentPos) ++nCurrentResDeleted;
		}
		if (nCurrentResDeleted > 0) vpCurrentPos.iRes = iResCurrentPos - nCurrentResDeleted;
		if (!vbbslocalThreadRes.deleteRes(nlDeleteRes, vtiThreadItem.getTitle())) return;
		try {
			V2CProperty prop = this.vtiThreadItem.getProperty();
			// Walking from the last deleted index down, the bookmark drops by one for each
			// deletion at or below it, and is removed when it falls below 0. Example: bookmark 12
			// and deletions 3, 10 give 10.
			for (int i = nDeleteRes - 1; i >= 0; --i) {
				int iDeleteFirst = nlDeleteRes[i];
				int iBookMark = this.iBookMark;
				if (iBookMark >= iDeleteFirst) {
					if (--iBookMark >= 0)
						prop.putInt("ThreadView.BookMark:", iBookMark);
					else
						prop.remove("ThreadView.BookMark:");
					this.iBookMark = iBookMark;
				}
				vbbslocalThreadRes.resDeleted(iDeleteFirst, prop);
				vResNote.resDeleted(iDeleteFirst);
				// The text marker receives the length of the res before the deleted one, 0 when
				// there is none.
				V2CResItem resItem = vbbslocalThreadRes.getResItem(iDeleteFirst - 1);
				vTextMarker.resDeleted(iDeleteFirst, resItem != null ? resItem.length() : 0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// After the file change the log is reread without a jump, and the counts and local subject
		// file are updated.
		reReadLocalFile(false);
		vtiThreadItem.setNResGet(vbbslocalThreadRes.getNRes(), true);
		vboardItem.createLocalSubjectFile();
		vtiThreadItem.registerLocalThreadStatus();
		vtiThreadItem.threadStatusChanged();
	}

	void moveLastRes() {
		V2CResItem resItem = getResItemOfPopup();
		if (resItem == null) return;
		if (bTwitter || bNewThread) return;
		if (!vtiThreadItem.getBoardItem().isLocalBoard()) {
			V2CSwingUtil.showErrorMessage("ローカル板以外でレスを移動することはできません。");
			return;
		}
		// Moves the last res in front of the chosen res. Index 0 and the last res cannot be
		// targets.
		int nResDest = resItem.getResIndex();
		if (nResDest == 0) {
			V2CSwingUtil.showErrorMessage("最初のレスの前にレスを移動することはできません。");
			return;
		}
		V2CBBSThreadRes vbbslocalThreadRes = (V2CBBSThreadRes)vtrThreadRes;
		int nRes = vbbslocalThreadRes.getNRes();
		if (nResDest >= nRes - 1) {
			V2CSwingUtil.showErrorMessage("最後のレスを移動することはできません。");
			return;
		}
		if (!V2CSwingUtil.showOKCancelWarningDialog(
			new StringBuffer().append("最後のレスをレス番号 ").append(nResDest + 1).
			append(" のレスの前に移動します。").toString())) return;
		if (!vbbslocalThreadRes.moveLastRes(nResDest)) return;
		try {
			V2CProperty prop = vtiThreadItem.getProperty();
			int iBookMark = this.iBookMark;
			if (iBookMark >= nResDest) {
				// A bookmark at or after the target moves down by one; the bookmark on the last
				// res, which reaches nRes, moves to the target. Example: 50 res, target 10:
				// bookmark 49 becomes 10, bookmark 20 becomes 21.
				if (++iBookMark >= nRes) iBookMark = nResDest;
				if (iBookMark >= 0)
					prop.putInt("ThreadView.BookMark:", iBookMark);
				else
					prop.remove("ThreadView.BookMark:");
				this.iBookMark = iBookMark;
			}
			vResNote.resMoved(nResDest, nRes);
			vbbslocalThreadRes.resMoved(nResDest, nRes, prop);
			vTextMarker.resMoved(nResDest);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		reReadLocalDat();
	}

	void replaceMessage() {
		V2CResItem resItemDest = getResItemOfPopup();
		if (resItemDest == null) return;
		if (bTwitter || bNewThread) return;
		if (!vtiThreadItem.getBoardItem().isLocalBoard()) {
			V2CSwingUtil.showErrorMessage("ローカル板以外でレスを変更することはできません。");
			return;
		}
		if (vwpWritePanel == null || !bWritePanelShown) {
			V2CSwingUtil.showErrorMessage("書き込み欄が開いていません。");
			return;
		}
		String sContents = vwpWritePanel.getMessage();
		if (sContents == null) sContents = "";
		// The write panel text is converted with the MS932 setting of repWDgenR and padded with
		// one space on each side before replacing the res body.
		sContents = V2CLocalThreadUtil.repWDgenR(sContents, "MS932");
		sContents = new StringBuffer().append(' ').append(sContents).append(' ').toString();
		int nResDest = resItemDest.getResIndex();
		if (!V2CSwingUtil.showOKCancelWarningDialog(
			new StringBuffer().append("レス番号 ").append(nResDest + 1).
			append(" のレスの本文を書き込み欄の内容で置き換えます。").toString())) return;
		V2CBBSThreadRes vbbslocalThreadRes = (V2CBBSThreadRes)vtrThreadRes;
		if (!vbbslocalThreadRes.replaceMessage(nResDest, sContents)) {
			V2CSwingUtil.showErrorMessage("レス本文の置き換に失敗しました。");
			return;
		}
		reReadLocalDat();
	}

	void filterRes(int[] nlSelectedFilter, boolean bKeepPosition) {
		filterRes(nlSelectedFilter, -1, bKeepPosition, true);
	}

	void filterRes(int[] nlSelectedFilter, boolean bKeepPosition, boolean bRedraw) {
		filterRes(nlSelectedFilter, -1, bKeepPosition, bRedraw);
	}

	void filterRes(int[] nlSelectedFilter, int nSelectedFilter, boolean bKeepPosition) {
		filterRes(nlSelectedFilter, nSelectedFilter, bKeepPosition, true);
	}

	void filterRes(int[] nlSelectedFilter, int nSelectedFilter, boolean bKeepPosition, boolean bRedraw) {
		// レスのフィルタリング(他所から)
		if (nlSelectedFilter == null) return;
		// A negative count means the whole array; the count is capped at the display list's
		// length.
		if (nSelectedFilter < 0) nSelectedFilter = nlSelectedFilter.length;
		nSelectedFilter = Math.min(nSelectedFilter, nlDisplayIndex.length);
		System.arraycopy(nlSelectedFilter, 0, nlDisplayIndex, 0, nSelectedFilter);
		setFilteredState(nSelectedFilter, bKeepPosition, bRedraw);
	}

	/**
	 * Searches the next or previous matching res from the mini search bar. A bad regular
	 * expression shows an error; non-regex case-insensitive text is normalized once here.
	 */
	void searchRes(V2CAbstractMiniSearch miniSearch, boolean bForwardSearch) {
		// レスの検索
		bInWheelSearch = false;
		if (bNewThread || nMode != 0 || isInISearch()) return;
		String sSearchString = miniSearch.getString();
		if (sSearchString == null || sSearchString.length() == 0) return;
		boolean bRegexp = miniSearch.isRegExp();
		boolean bCaseSensitive = miniSearch.isCaseSensitive();
		boolean bSearchBodyOnly = miniSearch.isMessageBodyOnly();
		Pattern pattRegexp = null;
		if (bRegexp) {
			try {
				pattRegexp = bCaseSensitive ?
					Pattern.compile(sSearchString) : Pattern.compile(sSearchString, Pattern.CASE_INSENSITIVE);
			}
			catch (PatternSyntaxException e) {
				V2CSwingUtil.showErrorMessage("正規表現文法エラー");
				return;
			}
		} else if (!bCaseSensitive) sSearchString = V2CMiscUtil.normalizeCase(sSearchString);
		// After a search, the mouse wheel steps through further matches until focus or a click
		// ends it.
		bInWheelSearch = true;
		searchRes(bForwardSearch, false, bRegexp, bCaseSensitive, bSearchBodyOnly, pattRegexp, sSearchString, false, true);
	}

	boolean isInISearch() {
		return vMiniISearch != null;
	}

	/**
	 * Moves focus to the incremental-search field after the key that started the search is
	 * released, and ends the temporary scale message.
	 */
	public void keyReleased(KeyEvent ke) {
		if (bISearchFocusRequest) {
			bISearchFocusRequest = false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					V2CAbstractMiniSearch vMiniISearch = V2CThreadPanel.this.vMiniISearch;
					if (vMiniISearch != null) vMiniISearch.requestFocusToTextField();
				}
			});
		}
		if (bScaleDisplayed) {
			bScaleDisplayed = false;
			V2CMain.endTempMessage(this);
		}
	}

	void startISearch(boolean bISearchForeward, boolean bMigemo) {
		// インクリメンタル検索の開始
		if (bNewThread || nMode != 0) return;
		bInWheelSearch = false;
		if (vMiniISearch == null) {
			// Incremental search needs the mini search bar to exist and be showing.
			V2CAbstractMiniSearch vMiniISearch = V2CAbstractMiniSearch.getInstance(2, false);
			if (vMiniISearch == null || !vMiniISearch.isShowing()) return;
			this.bISearchForeward = bISearchForeward;
			this.bMigemo = bMigemo;
			sLastISearchText = "";
			rememberViewPosition();
			// The start position is copied so an edited search string that no longer matches can
			// return to it.
			vpISearchStartPoint = new ViewPosition(vpCurrentPos);
			alISearchHistory = new ArrayList();
			this.vMiniISearch = vMiniISearch;
			vMiniISearch.startISearch(this, bMigemo);
			bISearchFocusRequest = true;
		}
	}

	void iSearchNext(boolean bISearchForeward) {
		// 次のレスをインクリメンタル検索でハイライト表示
		if (!isInISearch()) return;
		// An empty search text has nothing to repeat; successful matches are appended to the
		// history.
		if (sLastISearchText.length() == 0) return;
		this.bISearchForeward = bISearchForeward;
		String sNormalized = bMigemo ? null : V2CMiscUtil.normalizeCase(sLastISearchText);
		if (searchRes(bISearchForeward, false, bMigemo, false, false, pLastMigemoPattern, sNormalized, true, true))
			alISearchHistory.add(new SearchHistEntry(cpSearch, ncSearch, sLastISearchText, pLastMigemoPattern));
	}

	/**
	 * Reacts to an edited search string. A string that extends the previous one searches on from
	 * the current match. A shorter string walks the history back to an entry it equals or extends.
	 * Example: after a, ab, abc, going back to ab drops abc and restores ab. Otherwise the search
	 * restarts from the start position.
	 */
	void iSearchStringChanged(String sSearchString)  {
		// 検索文字列が変化した
		String sLastISearchText = this.sLastISearchText;
		if (sSearchString.equals(sLastISearchText)) return;
		this.sLastISearchText = sSearchString;
		boolean bRollback = false;
		if (!sSearchString.startsWith(sLastISearchText)) {
			ArrayList alISearchHistory = this.alISearchHistory;
			if (sLastISearchText.startsWith(sSearchString)) {
				int nLenSearchStringNow = sSearchString.length();
				for (int i = alISearchHistory.size() - 1; i >= 0; --i) {
					SearchHistEntry she = (SearchHistEntry)alISearchHistory.get(i);
					String sHET = she.sSearchString;
					int nLen = sHET.length();
					// The first shorter entry decides: if the new string extends it, the search
					// resumes from that match; if not, the history is cleared.
					if (nLen < nLenSearchStringNow) {
						if (sSearchString.startsWith(sHET)) {
							bRollback = true;
							she.restore(false);
							break;
						}
						alISearchHistory.clear();
						break;
					} else if (sHET.equals(sSearchString)) {
						she.restore(true);
						return;
					}
					alISearchHistory.remove(i);
				}
			} else alISearchHistory.clear();
			// Without rollback the match is cleared and the view returns to the start; an empty
			// string only repaints.
			if (!bRollback) {
				cpSearch = null;
				ncSearch = 0;
				goToPosition(vpISearchStartPoint);
				if (sSearchString.length() == 0) {
					repaintDrawingArea();
					return;
				}
			}
		}
		Pattern pattern = null;
		String sNormalized = null;
		boolean bMigemo = this.bMigemo;
		if (bMigemo) {
			// Migemo turns the input into a case-insensitive regular expression, kept for repeated
			// searches.
			pattern = Pattern.compile(Migemo.lookup(sSearchString), Pattern.CASE_INSENSITIVE);
			pLastMigemoPattern = pattern;
		} else sNormalized = V2CMiscUtil.normalizeCase(sSearchString);
		if (searchRes(bISearchForeward, false, bMigemo, false, false, pattern, sNormalized, true, false))
			alISearchHistory.add(new SearchHistEntry(cpSearch, ncSearch, sSearchString, pattern));
		else if (bRollback) centerFoundString();
	}

	void endISearch(boolean bNotifyMini) {
		if (!isInISearch()) return;
		if (bNotifyMini) vMiniISearch.endISearch(this);
		vMiniISearch = null;
		alISearchHistory = null;
		// Ending the search stores the start point as the previous position.
		vpCurrentPos0.setPosition(vpISearchStartPoint);
		vpISearchStartPoint = null;
		sLastISearchText = null;
	}

	/**
	 * Returns true at the first image link in the new res whose link object is missing or enabled.
	 */
	boolean hasLinkInNewRes(){
		// 新着レスに、有効な画像リンクを含むかどうか
		int nCurrentTime = V2CApp.getCurrentIntTime();
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		for (int i = vtrThreadRes.getNewMarkPos(), nRes = vtrThreadRes.getNRes(); i < nRes; ++i) {
			V2CResItem resItem = vtrThreadRes.getResItem(i);
			if (resItem == null) continue;
			V2CTextSegment seg[] = resItem.getMessages();
			for (int j = 0, nSeg = resItem.getMessageCount(); j < nSeg; ++j) {
				V2CTextSegment s = seg[j];
				if (s instanceof V2CLinkTextSegment) {
					V2CLinkTextSegment ls = (V2CLinkTextSegment)s;
					if (ls.isImageLink()) {
						V2CLink link = ls.getLink(nCurrentTime);
						if (link == null || link.isEnabled()) return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Clears the link-type check of every link segment in every res.
	 */
	void resetLinkTypeCheck() {
		// レス毎のLinkTypeCheckをリセットする
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		for (int i = vtrThreadRes.getNRes() - 1; i >= 0; --i) {
			V2CResItem resItem = vtrThreadRes.getResItem(i);
			if (resItem == null) continue;
			V2CTextSegment seg[] = resItem.getMessages();
			for (int j = resItem.getMessageCount() - 1; j >= 0; --j) {
				V2CTextSegment s = seg[j];
				if (s instanceof V2CLinkTextSegment)
					((V2CLinkTextSegment)s).resetLinkTypeCheck();
			}
		}
	}

    /**
     * Filters the current display list in place, keeping order: each kept res is written to the
     * next free slot, which never passes the read index.
     */
    void filterCheckedRes() {
        V2CThreadRes vtrRes = vtrThreadRes;
        int nRes = nDisplayIndex;
        int[] il = nlDisplayIndex;
        int nLen = 0;
        for (int i = 0; i < nRes; ++i) {
            int n = il[i];
            if (vtrRes.isResChecked(n))
                il[nLen++] = n;
        }
        setFilteredState(nLen, false);
    }
    /**
     * Keeps res that are referenced by others or contain a segment of type 2.
     */
    void filterRefRes() {
        int[] il = nlDisplayIndex;
        int nLen = nDisplayIndex;
        int nLen2 = 0;
L:      for (int i = 0; i < nLen; ++i) {
            int n = il[i];
            V2CResItem rs = vtrThreadRes.getResItem(n);
            if (rs == null) continue;
            if (rs.getRefCount() > 0) {
                il[nLen2++] = n;
                continue;
            }
            V2CTextSegment[] tsl = rs.getMessages();
            for (int j = rs.getMessageCount() - 1; j >= 0; --j) {
                V2CTextSegment ts = tsl[j];
                if (ts.getType() == 2) {
                    il[nLen2++] = n;
                    continue L;
                }
            }
        }
        setFilteredState(nLen2, false);
    }

    void filterResWithLabel() {
        if (nMode != 0) return;
        int nLen = 0;
        for (int i = 0; i < nDisplayIndex; ++i) {
            int n = nlDisplayIndex[i];
            V2CResItem rs = vtrThreadRes.getResItem(n);
            V2CResLabel rl;
            // Keeps only res whose label is a parent label.
            if (rs == null || (rl = rs.getResLabel()) == null || !rl.isParent())
                continue;
            nlDisplayIndex[nLen++] = n;
        }
        setFilteredState(nLen, false);
    }
    /**
     * Merge walk over the display list and the res-note indices, both ascending; nStart never
     * moves back. Example: display 1, 3, 5, 7 and notes 3, 7 give 3, 7.
     */
    void filterResWithResNote() {
        if (bTwitter) return;
        if (nMode != 0) return;
        int nLen = 0;
        int[] il = vResNote.getResIndicesWithResNote();
        if (il != null) {
            int nLen2 = il.length;
            int nStart = 0;
L:          for (int i = 0; i < nDisplayIndex; ++i) {
                int n = nlDisplayIndex[i];
                if (vtrThreadRes.getResItem(n) == null)
                    continue;
                for (int j = nStart; j < nLen2; ++j) {
                    int m = il[j];
                    if (m == n) {
                        nlDisplayIndex[nLen++] = n;
                        nStart = j + 1;
                        if (nStart >= nLen2)
                            break L;
                    } else if (m > n)
                        break;
                }
            }
        }
        setFilteredState(nLen, false);
    }

    void refCountFilter() {
        refCountFilter(nDefRCFThreshold);
    }
    void changeRCFThreshold(boolean bIncrease) {
        refCountFilter(nRCFThreshold + (bIncrease ? 1 : -1));
    }
    /**
     * The threshold is clamped at 0; 0 resets the display, a positive value filters. Example:
     * stepping down from 1 gives 0 and a full view.
     */
    void refCountFilter(int nThreshold) {
        if (nThreshold < 0)
            nThreshold = 0;
        nRCFThreshold = nThreshold;
        if (nThreshold > 0) {
            filterResOfRefCountGE(nThreshold);
            V2CMain.setTempMessage("被参照数閾値： "+ nThreshold +"　抽出レス数： "
                                                + nDisplayIndex, this);
        } else
            resetDisplay();
    }
    void showFilterDialog() {
        V2CLogSearcher searcher = V2CLogSearchPanel.showFilteringDialog(this);
        if (searcher == null)
            return;
        // A null result means nothing to filter; the searcher's single-word condition becomes the
        // highlight.
        int[] nl = searcher.filter(this);
        if (nl == null)
            return;
        int nLen = nl.length;
        if (nLen > 0)
            System.arraycopy(nl, 0, nlDisplayIndex, 0, nLen);
        setLogSearcherCond(searcher);
        setFilteredState(nLen, false, false);
    }
    /**
     * Only a message condition with exactly one word or one matcher becomes the display filter;
     * anything else clears it.
     */
    void setLogSearcherCond(V2CLogSearcher vls) {
        if (vls == null)
            return;
        boolean bSetWordFilter = false;
        V2CLogSearcher.SearchCond cond;
        if ((cond = vls.scMessage) != null) {
            String[] sl = cond.slSearchWord;
            Matcher[] ml = cond.mlMatcher;
            boolean bRegEx = cond.bRegExp;
            if (bRegEx ? (ml != null && ml.length == 1) :
                         (sl != null && sl.length == 1)) {
                if (bRegEx) {
                    sFilterString = null;
                    mFilterMatcher = ml[0];
                } else {
                    sFilterString = sl[0];
                    mFilterMatcher = null;
                }
                bFilterRegEx = bRegEx;
                bFilterCaseSens = cond.bCaseSens;
                bFilterMsgBody = true;
                bSetWordFilter = true;
            }
        }
        if (!bSetWordFilter) {
            sFilterString = null;
            mFilterMatcher = null;
        }
    }
    void filterResWithMarker() {
        if (bTwitter || bNewThread || nMode != 0) return;
        // The marker set writes the res with markers into the display list and returns their
        // count.
        int nLen = vTextMarker.getResNumsWithMarker(nlDisplayIndex, nDisplayIndex,
                                                    vtrThreadRes.getNRes());
        setFilteredState(nLen, false);
    }
    void filterResWithKW() {
        if (bNewThread || nMode != 0) return;
        int nLen = 0;
        int nRes = nDisplayIndex;
        int[] il = nlDisplayIndex;
        for (int i = 0; i < nRes; ++i) {
            int n = il[i];
            V2CResItem rs = vtrThreadRes.getResItem(n);
            if (rs == null) continue;
            // Highlights are checked before filtering so that hasKeywords is current.
            rs.checkHighlight(vNameKWHighlightSet, vKeywordHighlightSet,
                              vSpecialKeywordHighlight, vTextMarker);
            if (rs.hasKeywords())
                il[nLen++] = n;
        }
        setFilteredState(nLen, false);
    }
    void filterResWithLink() {
        if (bNewThread || nMode != 0) return;
        V2CKeywordHighlightSet vkhs;
        V2CKeywordHighlightItem[] ghl;
        boolean bLINK = false;
        {
            // Highlights are rechecked only if some keyword item has a link target, since only
            // those add links.
            vkhs = vKeywordHighlightSet;
            ghl = vkhs.getKeywordHighlightItemArray();
            for (int i = ghl.length - 1; i >= 0; --i) {
                if (ghl[i].getHREF() != null) {
                    bLINK = true;
                    break;
                }
            }
        }

        int nLen = 0;
        for (int i = 0; i < nDisplayIndex; ++i) {
            int n = nlDisplayIndex[i];
            V2CResItem rs = vtrThreadRes.getResItem(n);
            if (rs == null) continue;
            if (bLINK)
                rs.checkHighlight(vNameKWHighlightSet, vkhs,
                                  vSpecialKeywordHighlight, vTextMarker);
            if (rs.getNNormalLinks() != 0)
                nlDisplayIndex[nLen++] = n;
        }
        setFilteredState(nLen, false);
    }

    void showRefCountRanking() {
        vRefRankingPanel = V2CRefRankingPanel.showPanel(this);
    }
    /**
     * Keeps res referenced at least nThreshold times, reusing the count array for the indices;
     * slot nCount is never ahead of index i.
     */
    void filterResOfRefCountGE(int nThreshold) {
        if (nThreshold <= 0)
            return;
        int[] nl = vtrThreadRes.createRefCountArray();
        int nLen = nl.length;

        int nCount = 0;
        for (int i = 0; i < nLen; ++i) {
            int n = nl[i];
            if (n >= nThreshold)
                nl[nCount++] = i;
        }

        filterRes(nl, nCount, false);
    }

    void refRankingPanelClosed() {
        vRefRankingPanel = null;
    }
    /**
     * The command's first letter presets the ranking: N name, I ID, B BE ID, A aux string, all
     * from the popup res. A bulletin-board no-name poster is not preset.
     */
    void showRanking(String sCmd) {
        V2CNameRankingPanel vrp = new V2CNameRankingPanel(vtrThreadRes, null);
        if (sCmd != null) {
            V2CResItem rs = getResItemOfPopup();
            if (rs != null) {
                if (sCmd.charAt(0) == 'N') {
                    String sRName = bTwitter ? rs.getUserName() :
                                               rs.getNameString();
                    if (bTwitter || !isNoName(rs))
                        vrp.setSelectedName(sRName, true);
                } else if (sCmd.charAt(0) == 'I') {
                    vrp.setSelectedID(rs.getID());
                } else if (sCmd.charAt(0) == 'B') {
                    vrp.setSelectedBE(rs.getBeID0());
                } else if (sCmd.charAt(0) == 'A') {
                    vrp.setSelectedAux(rs.getAuxString());
                }
            }
        }

        if (vrp.showDialog())
            filterRes(vtrThreadRes.filterResWithRanking(vrp), false);
    }

    private void setFilteredState(int nLimit, boolean bGoToLast) {
        setFilteredState(nLimit, bGoToLast, true);
    }
    /**
     * Shared end of every filter. A restored filter saves its position first; leaving an
     * unfiltered view saves the view and enables the reset button. nLimit becomes the display
     * count.
     */
    void setFilteredState(int nLimit, boolean bGoToLast, boolean bResetDFS) {  //絞込共通
        if (bFilterRestored) {
            bFilterRestored = false;
            rememberFilteredPosition();
        }
        closeChildPopups(false);
        if (!bFiltered) {
            rememberViewPosition();
            V2CThreadViewPane.setResetDisplayButton(true);
        }
        nDisplayIndex = nLimit;

        // bGoToLast returns to the saved filtered position; otherwise the view starts at the top.
        if (bGoToLast) {
            vpCurrentPos.setPosition(vpCurrentPosF);
            bGoToLastViewPosition = true;
        } else
            lastVerticalScrollBarValue = 0;
        // bResetDFS clears the word filter used for highlighting, unless the caller has just set
        // it.
        if (bResetDFS) {
            sFilterString = null;
            mFilterMatcher = null;
        }
        bFiltered = true;
        bDisplayAll = false;
        bImageChanged = true;
        V2CMain.setTempMessage("抽出レス数： "+ nLimit, this);
        contentHeightChanged();
        endISearch(true);
        bInWheelSearch = false;
    }

    void setTweetFilterMask(int nMask) {
        nTweetFilterMask = nMask;
    }
    /**
     * Applies a new tweet filter mask and rebuilds the display. Returns the display position from
     * before the change, or null for non-Twitter panels and panels without a thread result.
     */
    ViewPosition tweetFilterSelectionChanged(int nMask, ViewPosition vpMaybeValid) {
        if (!bTwitter) return null;

        if (vtrThreadRes == null) {
            nTweetFilterMask = nMask;
            return null;
        }

        ViewPosition vpBackup = new ViewPosition(vpDispPos);
        toNormalMode();
        bSelectionActive = false;
        nTweetFilterMask = nMask;
        fillDisplayIndex();
        V2CThreadViewPane.setResetDisplayButton(false);
        bFiltered = false;
        sFilterString = null;
        mFilterMatcher = null;

        // The caller may pass a position believed valid in the new filtering.
        if (vpMaybeValid != null)
            vpCurrentPos.setPosition(vpMaybeValid);
        bGoToLastViewPosition = true;
        bImageChanged = true;
        V2CMain.endTempMessage(this);
        contentHeightChanged();
        endISearch(true);
        bInWheelSearch = false;
        if (bTwitter && bTwitterAutoUpdateRequest)
            autoUpdateThread();

        return vpBackup;
    }
    /**
     * Marks the view as filtered so resetDisplay does not return early and really rebuilds the
     * list.
     */
    void forceResetDisplay() {
        bFiltered = true;
        resetDisplay();
    }
    void resetDisplayLater() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                resetDisplay();
            }
        });
    }
    void resetDisplay() {
        resetDisplay(true);
    }
    /**
     * Returns to the unfiltered view in normal mode. With bReset false the list is refilled but
     * the view stays marked filtered, so the caller can filter again.
     */
    void resetDisplay(boolean bReset) {
        if (bNewThread)
            return;
        toNormalMode();
        if (!bFiltered)
            return;

        if (bFilterRestored) {
            bFilterRestored = false;
            rememberFilteredPosition();
        }
        bSelectionActive = false;
        fillDisplayIndex();
        if (!bReset) return;

        V2CThreadViewPane.setResetDisplayButton(false);
        bFiltered = false;
        sFilterString = null;
        mFilterMatcher = null;

        bGoToLastViewPosition = true;
        bImageChanged = true;
        V2CMain.endTempMessage(this);
        contentHeightChanged();
        endISearch(true);
        bInWheelSearch = false;
        // A deferred conditional auto update runs once the view is unfiltered.
        if (bTwitter && bTwitterAutoUpdateRequest)
            autoUpdateThread();
    }

    void rememberFilteredState() {
        if (!bFiltered) return;
        bFilterRestored = true;
        // Copies the filtered list and marks it as restorable; an unfiltered view saves nothing.
        ilFilterdState = new int[nDisplayIndex];
        if (nDisplayIndex > 0)
            System.arraycopy(nlDisplayIndex, 0, ilFilterdState, 0, nDisplayIndex);
    }
    /**
     * Replays the stored list in normal mode, keeping the position, and marks the filter as
     * restored.
     */
    void restoreFilteredState() {
        if (nMode == 0) {
            filterRes(ilFilterdState, true);
            bFilterRestored = true;
        }
    }
    private void rememberFilteredPosition() {
        rememberViewPosition(vpCurrentPosF);
    }

    void resNumClicked(int nNum) {
        resNumClicked(nNum, false);
    }
    /**
     * With bGoToRes the panel jumps: graph and gallery modes first switch back to the text view
     * with the res as target. Without it a filtered view remembers the res and resets, so the res
     * is shown in context.
     */
    void resNumClicked(int nNum, boolean bGoToRes) {
        if (bGoToRes) {
            if (nMode == 1) {
                vtgThreadGraph.setResNumToGo(nNum);
                setGraphMode(false, false);
            } else if (nMode == 2) {
                V2CThreadGallery vtg = vThreadGallery;
                if (vtg != null) {
                    vtg.setResNumToGo(nNum);
                    toNormalMode();
                    vtg.setResNumToGo(-1);
                }
            } else
                goToResNumber(nNum);
            requestFocus();
        } else {
            if (bFiltered) {
                rememberResPosition(nNum);
                resetDisplay();
            }
        }
    }
    void resLinkClicked(int nNum) {
        resLinkClicked(nNum, false);
    }
    void resLinkClicked(int nNum, boolean bGoToRes) {
        if (bGoToRes && nMode == 1) {
            vtgThreadGraph.setResNumToGo(nNum);
            setGraphMode(false, false);
        } else
            jumpToResNumber(nNum);
    }
    /**
     * Linear scan of the display list.
     */
    boolean isResNumShown(int nNum) {
        for (int i = 0; i < nDisplayIndex; ++i) {
            if (nlDisplayIndex[i] == nNum)
                return true;
        }
        return false;
    }
    void showResNumber(int nNum) {
        if (!isResNumShown(nNum))
            resetDisplay(true);
        goToResNumber(nNum);
    }

    void markViewPosition() {
        // A forwarded key goes to the popup; a filtered view does not mark.
        if (checkKeyForwarding())
            ((V2CThreadPopup) vppChild).markViewPosition();
        else if (!bFiltered)
            super.markViewPosition();
    }

    void imageInserted(int nIndex, boolean bContentHeightChanged) {
        int nLines = nlNLines[nIndex];
        // Negating a positive line count marks the res for re-measurement; the height is checked
        // only when asked.
        if (nLines > 0) {
            nlNLines[nIndex] = -nLines;
            if (bContentHeightChanged)
                checkContentHeight();
        }
    }
    /**
     * Twitter panels keep their write settings in the Twitter properties, others in the user
     * properties.
     */
    V2CProperty getPropertyEx() {
        if (bTwitter)
            return V2CBBS.getTwitterBBS().getProperty();
        return V2CApp.getUserProperty();
    }
    boolean getUseWriteWindow() {
        return getPropertyEx().getBoolean("ThreadView.UseWriteWindow");
    }
    void openWritePanel() {
        openWritePanel(getUseWriteWindow(), true, true);
    }
    void openWritePanelIfPossible() {
        openWritePanel(getUseWriteWindow(), false, false);
    }
    /**
     * Opens the write panel as a window or embedded. If already shown in the wanted form it only
     * takes focus; otherwise it is closed and reopened, keeping the preview state.
     */
    void openWritePanel(boolean bTopLevel, boolean bAllowWarning, boolean bShowMessage) {
        boolean bSetDWP = false;
        if (bWritePanelShown) {
            if (vwpWritePanel != null &&
                bTopLevel == vwpWritePanel.isInWindow()) {
                vwpWritePanel.armRequestFocus(bTopLevel);
                return;
            }
            bSetDWP = bDrawWritePreview;
            closeWritePanel(true);
        }

        V2CThreadItem vti = vtiThreadItem;
        {
            // The do-while(false) block is left by break when posting is fine; otherwise a warning
            // text is built. Without bAllowWarning the open is refused; with bShowMessage the user
            // may still confirm.
            if (vti.getBoardItem().isKosEnq()) {
                if (bShowMessage)
                    V2CSwingUtil.showErrorMessage("現在コッソリアンケートへの書き込みはできません。");
                return;
            }
            if (!(vti instanceof V2CNewThreadItem))
                do {
                String s;
                if (!vti.getBBS().isPostSupported(vti)) {
                    if (vti.isTwitter()) {
                        if (bShowMessage)
                            V2CSwingUtil.showErrorMessage(
                                      "Twitterへの投稿にはアカウントの登録が必要です。");
                        return;
                    }
                    s = V2CJStr.getPostNotSupportedMessage(vti.getBBS());
                } else if (!vti.mayBeNotDatOchi())
                    s = "このスレッドはアクティブではありません。";
                else if (!vti.isWritable())
                    s = "このスレッドにはもう書き込めません。";
                else if (!isTwitter()) {  //スレの停止
                    V2CResItem rs = vtrThreadRes.getLastResItem();
                    if (rs != null && "停止".equals(rs.getTimeString()))
                        s = "スレッドが停止しています。";
                    else
                        break;
                } else
                    break;
                if (!bAllowWarning || (bShowMessage &&
                    !V2CSwingUtil.showOKCancelWarningDialog(s +"\n書き込み欄を開きますか？")))
                    return;
            } while(false);
        }

        // A write panel of the other form is dropped and a new one built.
        if (vwpWritePanel != null && bTopLevel != vwpWritePanel.isInWindow())
            vwpWritePanel = null;
        if (bTopLevel) {
            if (vwpWritePanel == null)
                vwpWritePanel = new V2CWriteWindow(this);
            else
                vwpWritePanel.resetEIMWO();
            vwpWritePanel.setPanelVisible(true);
            bWritePanelShown = true;
        } else {
            if (vwpWritePanel == null) {
                vwpWritePanel = new V2CWritePanel(this);
                add(vwpWritePanel);
                if (V2CApp.needsToolBarUITweak())
                    V2CToolBar.updateAllUI(vwpWritePanel);
                vti.getBoardItem().checkSettingTxt(true);
            } else {
                vwpWritePanel.resetEIMWO();
                vwpWritePanel.setPanelVisible(true);
            }

            if (jpDivider == null) {
                jpDivider = new JPanel();
                if (V2CApp.isMacintosh() &&
                    V2CMacQuaquaSupport.needsGeometryTweak()) {
                    V2CMacQuaquaSupport.resetVisualMargin(jpDivider);
                    jpDivider.setOpaque(true);
                }
                jpDivider.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
                jpDivider.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                DividerMouseMotionListener dmml = new DividerMouseMotionListener();
                jpDivider.addMouseListener(dmml);
                jpDivider.addMouseMotionListener(dmml);
                add(jpDivider);
            } else
                jpDivider.setVisible(true);
            bWritePanelShown = true;
            int nWidth  = getWidth();
            int nHeight = getHeight();
            Insets ins = getInsets();
            int nInitialHeight = vwpWritePanel.getInitialHeight();
            // Embedded, the write panel sits below a 6-pixel divider. Example: height 600 and
            // initial write height 150 give a display height of 444, the divider at 444 minus the
            // bottom inset and the panel 6 pixels lower.
            int nY = nHeight - nInitialHeight - 6;
            nThreadDisplayHeight = nY;
            jpDivider.setBounds(ins.left, nY - ins.bottom,
                                nWidth - ins.left - ins.right, 6);
            vwpWritePanel.setBounds(ins.left, nY - ins.bottom + 6,
                                    nWidth - ins.left - ins.right, nInitialHeight);

            rDrawingArea = null;
            revalidate();
        }

        // A new-thread panel always shows the preview.
        bSetDWP |= bNewThread;
        vwpWritePanel.setPreviewButtonState(bSetDWP);
        bDrawWritePreview = bSetDWP;

        vwpWritePanel.armRequestFocus(false);

        V2CAction.setSelected("OpenWritePanel", true);
        getPropertyEx().putBoolean("ThreadView.UseWriteWindow", bTopLevel);

        // An embedded panel that was at the page end returns there after layout, through
        // bGoToBottomRequest.
        if (!bTopLevel && !getShowFromNewest() && isAtPageBottom()) {
            bGoToBottomRequest = true;
        }
        forceRepaint();

        // With the preview not already on, automatic preview turns it on.
        if (!bSetDWP) {
            if (V2CWritePanel.bAutoPreview)
                drawWritePreview(true);
        }
    }

	
/**
 * 書き込みパネルを閉じる。
 */
	void closeWritePanel( boolean isSwitchWritePanelPosition )
	{
		// Closing without a position switch also hides the write preview. When
		// setPanelVisible(false) returns false the write panel and divider are released.
		V2CWritePanel writePanel =  vwpWritePanel;

		if ( ! bWritePanelShown || writePanel == null ) {
			return;
		}

		final boolean closeDiscarded;

		bWritePanelShown = false;
		closeDiscarded = writePanel.setPanelVisible( false );
	
		if ( ! bClosed ) {
			if ( ! writePanel.isInWindow() ) {
				jpDivider.setVisible( false );
				bImageChanged = true;
				revalidate();
			
				requestFocusInWindow();
			}

			if ( ! isSwitchWritePanelPosition && bDrawWritePreview ) {
				bDrawWritePreview = false;
				writePreviewChanged( true );
			}
		}

		writePanel.resetNameAndMail();

		if ( bTwitter ) {
			clearTweetInfo();
			
			if ( closeDiscarded ) {
				writePanel.updateMiscState( false );
			}
		}
		
		writePanel.saveState();
		V2CAction.setSelected( "OpenWritePanel", false );

		if ( ! closeDiscarded ) {
			vwpWritePanel = null;
			jpDivider = null;
		}

		if ( ! bClosed) {
			repaintDrawingArea();
		}
	}

	
/**
 * 書き込みパネルの表示を切り替える。
 */
	void toggleWritePanel()
	{
		toggleWritePanel( getUseWriteWindow(), false );
	}

/**
 * 書き込みパネルの表示を切り替える。
 * 
 * すでに表示されている場合も移動をおこなう。
 */
	void toggleWritePanel( boolean openInFrame )
	{
		toggleWritePanel( openInFrame, true );
	}

/**
 * 書き込みパネルの表示を切り替える。
 */
	private void toggleWritePanel(
		boolean	openInFrame,
		boolean	doAllowMove
		)
	{
		// If shown in the other form, the panel moves; otherwise it closes, except on a new-thread
		// panel, which keeps it.
		if ( bWritePanelShown ) {
			if ( doAllowMove
				&& vwpWritePanel != null
				&& openInFrame != vwpWritePanel.isInWindow() )
			{
				openWritePanel( openInFrame, true, true );
			}
			else if ( ! bNewThread ) {
				closeWritePanel( false );
			}
		}
		else {
			openWritePanel( openInFrame, true, true );
		}
	}
	

/**
 * 書き込みパネルの表示領域を更新する。
 */
	void resizeWritePanel()
	{
		// A write panel in its own window needs no layout.
		if ( vwpWritePanel.isInWindow() ) {
			return;
		}
	
	/* スレッド表示領域とパネルの仕切り */
		int nDividerBottomOffset;
		int nDividerY;
	
		final Insets insets = getInsets();
		final int nPanelHeight = getHeight();
		final int nPanelWidth = getWidth() - insets.left - insets.right;

		final Rectangle writePanelBounds = vwpWritePanel.getBounds();
		final Rectangle dividerBounds = jpDivider.getBounds();
	
		// Keeps the write panel's distance from the bottom: the divider moves by the change in
		// space below the write panel. Example: the panel grew 50 pixels, so the divider moves
		// down 50.
		nDividerBottomOffset = nPanelHeight - writePanelBounds.y
			- writePanelBounds.height;
	
		/* 変更後の境界の位置を算出 */
		nDividerY = dividerBounds.y + nDividerBottomOffset;
		
		// The divider stays at least one line, or 10 pixels before a line height exists, from the
		// top and no lower than the panel height.
		if ( lineHeight > 0 ) {
			if ( nDividerY < lineHeight ) {
				nDividerY = lineHeight;
			}
		}
		else if ( nDividerY < 10 ) {
			nDividerY = 10;
		}
	
		if ( nPanelHeight < nDividerY ) {
			nDividerY = nPanelHeight;
		}
		
	/* 変更後の境界の位置を設定 */
		nThreadDisplayHeight = nDividerY;
		
		dividerBounds.x = insets.left;
		dividerBounds.y = nDividerY - insets.bottom;
		dividerBounds.width = nPanelWidth;
		jpDivider.setBounds( dividerBounds );
	
		writePanelBounds.x = insets.left;
		writePanelBounds.y = dividerBounds.y + dividerBounds.height;
		writePanelBounds.width = dividerBounds.width;
		// The write panel keeps at least 1 pixel of height.
		writePanelBounds.height =
			Math.max( 1, nPanelHeight - writePanelBounds.y - insets.bottom );
	
		vwpWritePanel.setBounds( writePanelBounds );
		rDrawingArea = null;
	}

	
	V2CResItem getResItemForWritePreview( int resNum )
	{
		return vwpWritePanel != null
			? vwpWritePanel.getResItemForWritePreview( resNum )
			: null
			;
	}


	String getNewThreadTitle()
	{
		return vwpWritePanel != null ? vwpWritePanel.getTitle() : null;
	}


	/**
	 * Turns a visible preview off and recalculates.
	 */
	void stopWritePreview()
	{
		if ( ! bDrawWritePreview ) {
			return;
		}
		
		bDrawWritePreview = false;
		writePreviewChanged( true );
	}


	void defaultFontChanged()
	{
		rememberViewPosition();
		// A zero line height makes the next layout measure the font again.
		lineHeight = 0;
		clearLayoutInfo();
		bStyleChanged = true;
	}
	

	void drawWritePreview( boolean show )
	{
		if ( show != bDrawWritePreview ) {
			toggleWritePreview();
		}
	}


/**
 * メッセージの書き込みプレビューの有無を切り替える。
 */
	boolean toggleWritePreview()
	{
		final V2CBBS bbs = vtiThreadItem.getBBS();

		// Boards without preview support show a warning and nothing changes.
		if ( ! bbs.isWritePreviewSupported() ) {
			V2CSwingUtil.showWarningMessage(
				V2CJStr.getWritePreviewNotSupportedMessage( bbs )
				);
			return false;
		}
	
		final boolean show = ! bDrawWritePreview;
		bDrawWritePreview = show;
	
		vwpWritePanel.setPreviewButtonState( show );
	
		if ( show ) {
			vwpWritePanel.updateMessageStatus( true );
		}
		
		writePreviewChanged( true );

		// The view scrolls to where the preview is drawn: the top in newest-first display,
		// otherwise the bottom.
		if ( show ) {
			if ( getShowFromNewest() ) {
				goToPageTop( true );
			}
			else {
				goToPageBottom( true );
			}
		}

		return show;
	}


	void showGraphController()
	{
		if ( nMode == 1 ) {
			vtgThreadGraph.showController();
		}
	}


	void saveGraph()
	{
		if ( nMode == 1 ) {
			vtgThreadGraph.saveGraph();
		}
	}


	void setGraphMode( boolean graphMode, boolean graphModePos )
	{
		setMode( graphMode ? 1 : 0, graphModePos );
	}


	void toggleGalleryMode()
	{
		setMode( nMode == 2 ? 0 : 2, false );
	}


	void setGalleryMode( boolean isGallery )
	{
		setMode( isGallery ? 2 : 0, false );
	}


	void toNormalMode()
	{
		setMode( 0, false );
	}


	/**
	 * Switches between modes 0 normal, 1 graph, 2 gallery. Leaving the text view saves the
	 * position and clears the selection. Returning uses the res chosen in graph or gallery, else
	 * the saved position.
	 */
	void setMode( int nNewMode, boolean graphModePos )
	{
		if ( nMode == nNewMode ) {
			return;
		}
		
		final int nOldMode = nMode;

		stopTimer( false );
		closeChildPopups( true );

		V2CThreadGraph vtgOldThreadGraph = null;
		V2CThreadGallery vtgOldThreadGallery = null;
		
		if ( nOldMode == 0 ) {
			bInWheelSearch = false;

			rememberViewPosition();
		/* 文字選択をクリア */
			bSelectionActive = false;
			alSelRects = null;
			alShapes.clear();
			asPopupWindow = null;
		}
		else if ( nOldMode == 1 ) {
			vtgOldThreadGraph = vtgThreadGraph;
			vtgThreadGraph = null;
		}
		else if ( nOldMode == 2 ) {
			vtgOldThreadGallery = vThreadGallery;
			vThreadGallery = null;
		}

		// Incremental search is ended when the previous mode was graph or gallery.
		if ( nOldMode != 0 ) {
			endISearch( true );
		}
			
		nMode = nNewMode;
		V2CMain.getDisplayPane().setModeButtons( this );
		
		bImageChanged = true;

		if ( nNewMode == 0 ) {
			resizeScrollBar();
			
			if ( nOldMode == 1 ) {
			/* フレッキャの中身から元の位置を移動。 */
				if ( vtgOldThreadGraph != null ) {
					int nToResNum =
						vtgOldThreadGraph.getResNumToGo( graphModePos );
					
					if ( nToResNum >= 0 ) {
						goToResNumber( nToResNum, false );
					}
					else {
						goToPosition( vpCurrentPos );
					}
				}
			}
			else if ( nOldMode == 2 ) {
			/* ギャラリーの中身から元の位置へ */
				int nToResNum = vtgOldThreadGallery != null
					? vtgOldThreadGallery.getResNumToGo()
					: -1;
			
				if ( nToResNum >= 0 ) {
					// Thumbnails up to the gallery's res are checked first so heights are right
					// before the jump.
					checkThumbnail( nToResNum );
					goToResNumber( nToResNum );
				}
				else {
					goToPosition( vpCurrentPos );
				}
			}
		}
		else if ( nNewMode == 1 ) {
			hideScrollBar();
			vtgThreadGraph = new V2CThreadGraph( this );
		}
		else if ( nNewMode == 2 ) {
			vThreadGallery = new V2CThreadGallery( this );
			setLinksToGallery();
			checkGalleryHeight( true );
		}

		revalidate();
		repaint();
	
		// A deferred conditional auto update runs once the normal view is back.
		if ( bTwitter ) {
			if ( nNewMode == 0 && bTwitterAutoUpdateRequest ) {
				autoUpdateThread();
			}
		}
	}


	void setModeButtons()
	{
		V2CThreadViewPane.setModeButtons(
			! bNewThread, true,
			nMode, bWritePanelShown, bFiltered
			);
		
		// Only an embedded write panel updates the preview action.
		if ( bWritePanelShown
			&& vwpWritePanel != null && ! vwpWritePanel.isInWindow() )
		{
			V2CAbstractAction	action;
			
			action = vwpWritePanel.getToggleWritePreviewAction();
			
			if ( action == null ) {
				action = V2CAction.getAction( "ToggleWritePreview" );
			}
			
			if ( action != null ) {
				action.setEnabled( ! bNewThread );
				action.setSelected( bDrawWritePreview );
			}
		}
	}


	void openSlideShowWindow()
	{
		if ( V2CSlideShowPanel.checkExistingPanel( this) ) {
			return;
		}
		
		final V2CLink ltsCurrTS =
			ltsImagePopup != null ? ltsImagePopup.getLink( false ) : null;

		V2CSlideShowPanel.show(
			this, createGalleryEntries(), ltsCurrTS
			);
	}


	Image getImageBuffer()
	{
		return imgBuf;
	}

	
	/**
	 * Replaces the volatile buffer with one of the panel's size, resets drawing parameters and
	 * forces a full redraw.
	 */
	void createDBImage()
	{
		if ( imgBuf != null ) {
			imgBuf.flush();
		}
		imgBuf = createVolatileImage( getWidth(), getHeight() );
		setDrawingParameters();
		bImageChanged = true;
	}


	void renderOffscreen()
	{
		final Graphics2D g2d = getBufferGraphics();
		renderOffscreen( g2d );
		g2d.dispose();
	}


	void renderOffscreen( Graphics2D g2d )
	{
		// Redraws only when the image changed, using the drawer of the current mode.
		if ( ! bImageChanged ) {
			return;
		}

		if ( nMode == 0 ) {
			draw( g2d );
		}
		else if ( nMode == 1 ) {
			vtgThreadGraph.drawGraph( g2d, getRealDrawingRect(), false );
		}
		else if ( nMode == 2 ) {
			vThreadGallery.draw(
				g2d, getRealDrawingRect(),
				jsbVertical.getValue()
				);
		}
	}


	void copyBuffer( Graphics2D g2d )
	{
		final int nWidth = getWidth();
		// Only the thread display height is copied, so the area of an embedded write panel is left
		// alone.
		final int nHeight = nThreadDisplayHeight;

		g2d.drawImage(
			imgBuf,
			0, 0, nWidth, nHeight,
			0, 0, nWidth, nHeight,
			null
			);
	}
	
		
/**
 * ペインモード変更前の高さを記録する。
 */
	void paneModeChanged()
	{
		nHeightBeforePaneModeChange = getHeight();
	}

/**
 * 画像バッファを最後に使用したパネルを記録する。
 * 
 * 所有者が変わった場合に true を返す。
 */
	boolean checkImageOwner()
	{
		synchronized ( V2CThreadPanel.class ) {
			if ( refImgOwner != null
				&& refImgOwner.get() == this )
			{
				return false;
			}

			refImgOwner = new WeakReference( this );

			return true;
		}
	}


/**
 * スレッド表示画面の表示内容
 */
	public void paintComponent( Graphics g )
	{
		// A closed panel paints nothing.
		if ( bClosed ) {
			return;
		}
		
		bWaitingRepaint = false;
	
		// After a pane mode change the height difference is added to the display offset. Example:
		// 400 to 500 pixels shifts by 100.
		if ( nHeightBeforePaneModeChange >= 0 ) {
			int nNewHeight = getHeight();
			if ( nHeightBeforePaneModeChange != nNewHeight ) {
				bImageChanged = true;
				vpDispPos.iResOffset +=
					nNewHeight - nHeightBeforePaneModeChange;
				 
				nHeightBeforePaneModeChange = -1;
			}
		}

		// Before heights exist, only a calculation is scheduled and painting is skipped.
		if ( ! bUpdating && ! bContentHeightCalculated ) {
			EventQueue.invokeLater( new Runnable() {
				@Override
				public void run()
				{
					if ( bNewThread ) {
						writePreviewChanged( true );
					}
					else {
						contentHeightChanged();
					}
				}
			} );
		
			return;
		}

		final int nState = vtrThreadRes.getState();

		// Painting is where a passed new threshold gets saved.
		if ( nState > 0 && vtiThreadItem.checkNewThreshold() ) {
			vtiThreadItem.updateLocalThreadStatusLater();
		}

		final Graphics2D g2d = (Graphics2D) g.create();
	
		// The buffer is recreated when smaller than the width or the thread display height;
		// without a buffer nothing is painted.
		if ( imgBuf == null
			|| imgBuf.getWidth( null ) < getWidth()
			|| imgBuf.getHeight( null ) < nThreadDisplayHeight )
		{
			createDBImage();
		}

		if ( imgBuf == null ) {
			return;
		}

		if ( checkImageOwner() ) {
			bImageChanged = true;
		}


		final boolean doRequestFocus;
		
		// After an explicit update the panel takes focus only if focus is not already inside the
		// display pane.
		if ( bFocusRequestAfterUpdate ) {
			bFocusRequestAfterUpdate = false;
			
			final Component compOwner =
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.getFocusOwner();

			doRequestFocus = compOwner == null
				|| ! SwingUtilities.isDescendingFrom(
					compOwner, V2CMain.getDisplayPane()
					);
		}
		else {
			doRequestFocus = false;
		}

		// Mode buttons are refreshed when another panel was painted last.
		if ( ! V2CThreadViewPane.isLastPainted( this ) ) {
			V2CMain.getDisplayPane().setModeButtons( this );
		}
		
		V2CThreadViewPane.setLastPainted( this );

		if ( doRequestFocus ) {
			requestFocusInWindow();
		}

		boolean bImageCleared = false;

		// A style change or height request clears cached names, resets drawing parameters and
		// recalculates; if a calculation was already running, painting waits for a later event.
		if ( bStyleChanged ) {
			bStyleChanged = false;

			bImageCleared = true;
		}
		
		if ( bRequestCalcHeight ) {
			bRequestCalcHeight = false;
	
			bImageCleared = true;
		}
		
		if ( bImageCleared ) {
			slNoName = null;
		
			bImageChanged = true;
	
			setDrawingParameters();
	
			if ( ! calcContentHeight( true, true, true, 0 ) ) {
				EventQueue.invokeLater( new Runnable() {
					@Override
					public void run()
					{
						if ( bNewThread ) {
							writePreviewChanged( true );
						}
						else {
							contentHeightChanged();
						}
					}
				} );

				return;
			}
	
			setVerticalScrollBar();
		}

		// A jump to the new res still pending after loading is done here.
		if ( bReallyJumpToNewResTop && ! bUpdating
			&& nState == 4 )
		{
			bReallyJumpToNewResTop = false;
			final int nrl = vtrThreadRes.getNewMarkPos();

			if ( nrl > 0 && nrl < vtrThreadRes.getNRes() ) {
				EventQueue.invokeLater( new Runnable() {
					@Override
					public void run()
					{
						goForwardToResNumber( nrl, - lineHeight * 3 );
					}
				} );
			}
		}

		// A pending block-transfer request forces a full redraw when the image has not changed.
		if ( bImageChanged ) {
			if ( bBLTRequest ) {
				bBLTRequest = false;
			}
		}
		else {
			if ( bBLTRequest ) {
				bImageChanged = true;
			}
		}

		// Direct drawing is used when possible, except in graph mode; otherwise the volatile
		// buffer is validated, rendered and copied until its contents are not lost.
		if ( reallyDrawDirect() && nMode != 1 ) {
			if ( nMode == 0 ) {
				draw( g2d );
			}
			else if ( nMode == 2 ) {
				vThreadGallery.draw(
					g2d, getRealDrawingRect(),
					jsbVertical.getValue()
					);

					drawAutoScrollIcon( g2d );
			}
		}
		else {
			do {
				int nVIStatus = ( (VolatileImage) imgBuf ).validate(
					getGraphicsConfiguration()
					);
				
				if ( nVIStatus == VolatileImage.IMAGE_RESTORED ) {
					bImageChanged = true;
				}
				else if ( nVIStatus == VolatileImage.IMAGE_INCOMPATIBLE ) {
					createDBImage();
				}
	
				renderOffscreen();
				copyBuffer( g2d );
			} while ( ( (VolatileImage) imgBuf ).contentsLost() );
		}

		// The find highlight stays one extra paint after a selection change, then is turned off.
		if ( bHighlightFindText ) {
			if ( bRepaintRequestAfterSelResChange ) {
				bRepaintRequestAfterSelResChange = false;
			}
			else {
				bHighlightFindText = false;
			}
		
			invertFindText( g2d );
		}

		g2d.dispose();

		bDisplayed = true;

		// At the page end the new threshold is reset, so the thread counts as read.
		if ( bLocalCalcReady && nMode == 0 ) {
			final V2CThreadItem vtiThreadItem = this.vtiThreadItem;

			if ( nState > 0
				&& vtiThreadItem.notDisplayedAll()
				&& isAtPageBottom() )
			{
				if ( vtiThreadItem.getAutoNewThreshold() ) {
					vtiThreadItem.resetNewThreshold();
					vtiThreadItem.updateLocalThreadStatusLater();
				}
			}
		}

		// Deferred loading of other panels may start now that this one has painted.
		threadPanelPainted();
	}


/**
 * メッセージエリアの最小幅を返す。
 */
	int getMinContentWidth()
	{
		return nDefMinWidth;
	}


/**
 * 描画領域の幅を返す。
 */
	int getDrawingWidth()
	{
		// The drawing width excludes the left inset and scroll bar and is divided by the scale.
		// Example: width 800, inset 2, bar 16 gives 782; at scale step 1, 782 / 1.2 rounded up is
		// 652.
		final int width = getWidth();
		
		if ( width <= 1 ) {
			return width;
		}
		
		final int iwidth = width - ( getInsets().left + jsbVertical.getWidth() );
		return nScale != 0 ? (int) Math.ceil( iwidth / dScale ) : iwidth;
	}


	void find()
	{
		closeChildPopups( false );
		V2CFindPanel.showFindDialog( this );
	}


/**
 * フォント種別を切り替える。
 */
	void toggleAltFont()
	{
		// With a thread popup open, the popup's font is switched instead.
		if ( vppChild instanceof V2CThreadPopup ) {
			( (V2CThreadPopup) vppChild ).toggleAltFont();

			return;
		}

		bAltMode = ! bAltMode;
		rememberViewPosition();
		bGoToLastViewPosition = true;

		contentHeightCompletelyChanged();
	}


	void toggleExpandResAnchor()
	{
		setExpandResAnchor( ! bExpandResAnchor );
	}


	/**
	 * No change for new-thread panels or while a thread popup is shown; turning expansion on
	 * allocates the inner layout array once.
	 */
	void setExpandResAnchor( boolean doExpand )
	{
		if ( bNewThread ) {
			return;
		}

		if ( doExpand == bExpandResAnchor ) {
			return;
		}
	/* スレッドポップアップ表示中は行われない */
		if ( vppChild instanceof V2CThreadPopup ) {
			return;
		}

		bExpandResAnchor = doExpand;

		if ( bExpandResAnchor && nllInnerLayoutInfo == null ) {
			nllInnerLayoutInfo = new int[ nllLayoutInfo.length][];
		}

		rememberViewPosition();
		bGoToLastViewPosition = true;

		contentHeightCompletelyChanged();

		// Heights change, so replay arrays are rebuilt while replay is shown or running.
		if ( bReplayControllerShown || bReplaying ) {
			createReplayArrays();
		}
	}


	void toggleTempShowNGRes()
	{
		if ( vppChild instanceof V2CThreadPopup ) {
			( (V2CThreadPopup) vppChild ).toggleTempShowNGRes();

			return;
		}

		bShowNGRes = ! bShowNGRes;
		rememberViewPosition();
		bGoToLastViewPosition = true;

		contentHeightCompletelyChanged();
	}


	void deleteLog( boolean includesCachedFile )
	{
		vtiThreadItem.tryDeleteLog( includesCachedFile );
	}

	/**
	 * @twitter
	 * ダイレクトメッセージ用の添付情報を保持しているかを返す
	 */
	boolean isDirectMessage()
	{
		return bDirectMessage;
	}

	/**
	 * @twitter
	 * リプライ用の添付情報を保持しているかを返す
	 */
	boolean isInReplyTo()
	{
		return bReplyCiting;
	}


	void clearTweetInfo()
	{
		bDirectMessage = false;
		vInReplyToTweetItem = null;
	}

	/**
	 * @twitter
	 * リプライ用の情報を返す
	 * @return リプライ用の情報。該当がない場合は null
	 */
	V2CTweetItem getInReplyToTweetItem()
	{
		return vInReplyToTweetItem;
	}


/**
 * @twitter
 */
	void replyTo( 
		V2CTweetItem tweetItem, String pageType, char linkType, boolean inReplyTo
		)
	{
		// Builds reply text for a tweet. D makes a direct message, U allows a reply with mentions,
		// T, TC and C make a reply or quote.
		if ( tweetItem == null ) {
			return;
		}

		final V2CThreadItem vtiThreadItem = this.vtiThreadItem;

		if ( ! vtiThreadItem.getBBS().isPostSupported( vtiThreadItem ) ) {
			V2CSwingUtil.showErrorMessage( "このタブからの書き込みはできません。" );
			return;
		}


		final int nPos2 = 0;
		final int nPos1 = 0;

		final boolean bDirectMessage = pageType.equals( "D" );

		final StringBuffer sb = new StringBuffer();

		if ( ! bDirectMessage ) {
			// Only the U page keeps the mention list; in it the text starts with a period before
			// the first mention.
			inReplyTo &= pageType.equals( "U" );

			final String userName =
				V2CTwitterBBS.getUserName( tweetItem, linkType );

			if ( userName != null ) {
				final HashSet<String> userSet = new HashSet<String>();
				userSet.add( userName );

				if ( inReplyTo ) {
					sb.append( '.' );
				}

				sb.append( '@' );
				sb.append( userName );
				sb.append( ' ' );

				if ( inReplyTo ) {
					final V2CTwitterUser user =
						V2CTwitterBBS.getUser( vtiThreadItem );

					if ( user != null ) {
						final String userName1 = user.getUserName();

						if ( userName1 != null ) {
							userSet.add( userName1 );
						}
					}

					// Further mentioned users are appended once each; the set also holds the
					// account's own name, so it is never mentioned.
					final String[] userNames = tweetItem.getMentionedUsers();

					if ( userNames != null ) {
						for ( int i = 0; i < userNames.length; i++ ) {
							final String userName1 = userNames[ i ];

							if ( ! userSet.contains( userName1 ) ) {
								userSet.add( userName1 );

								sb.append( '@' );
								sb.append( userName1 );
								sb.append( ' ' );
							}
						}
					}
				}
			}
		}

		boolean reset = false;
		boolean inReplyTo_ = false;
		
		if ( bDirectMessage ) {
			reset = true;

			this.vInReplyToTweetItem = tweetItem;
			this.bDirectMessage = true;
		}
		else if ( pageType.equals( "T" )
			|| pageType.equals( "TC" ) || pageType.equals( "C" ) )
		{
			reset = true;
			// T and TC are replies to the tweet; C is a quote without reply link.
			inReplyTo_ = ! pageType.equals( "C" );

			this.vInReplyToTweetItem = tweetItem;
			this.bDirectMessage = false;

			// TC and C quote the tweet: the trailing space is dropped, the text becomes RT, the
			// mentions, a colon and the tweet text, and a final newline is cut. Example: user abc
			// with C gives RT @abc: followed by the text.
			if ( pageType.equals( "C" ) || pageType.equals( "TC" ) ) {
				final int nLen = sb.length();

				if ( nLen > 0 && sb.charAt( nLen - 1 ) == ' ' ) {
					sb.setLength( nLen - 1 );
				}

				sb.insert( 0, "RT " );
				sb.append( ": " );
				sb.append( vtrThreadRes.createNewResItem( tweetItem ) );

				if ( sb.charAt( sb.length() - 1 ) == '\n' ) {
					sb.setLength( sb.length() - 1 );
				}
			}
		}
		else if ( inReplyTo ) {
			inReplyTo_ = true;

			this.vInReplyToTweetItem = tweetItem;
			this.bDirectMessage = false;
		}
		
		// Records whether the post is a reply; the write panel's state is updated afterwards,
		// fully reset for DM, T, TC and C.
		this.bReplyCiting = inReplyTo_;

		openWritePanelAndInsertText(
			sb.toString(), nPos1, nPos2, true
			);

		if ( vwpWritePanel != null ) {
			vwpWritePanel.updateMiscState( reset );
		}
	}


	void resToThisRes( int[] nResNumbers, boolean withAnchor )
	{
		// Twitter accepts only a single tweet and turns it into a reply; bulletin boards get an
		// anchor line, and with withAnchor and one res the quoted text.
		if ( bNewThread || nResNumbers == null || nResNumbers.length == 0 ) {
			return;
		}

		final StringBuffer sb =
			new StringBuffer();


		if ( bTwitter ) {
			if ( nResNumbers.length > 1 ) {
				return;
			}

			final V2CTweetItem tweetItem =
				( (V2CTwitterThreadRes) vtrThreadRes ).getTweetItem(
					nResNumbers[ 0 ]
					);

			if ( tweetItem != null ) {
				replyTo( tweetItem, "T", '\0', false );
			}

			return;
		}

		final String sNames = V2CMiscUtil.intArrayToString( nResNumbers, true );

		if ( sNames != null ) {
			sb.append( ">>" );
			sb.append( sNames );
			sb.append( '\n' );
		}
		
		if ( withAnchor && nResNumbers.length == 1 ) {
			V2CResItem vrItem = vtrThreadRes.getResItem( nResNumbers[0] );
			if ( vrItem != null ) {
				sb.append( addReferenceMark( vtrThreadRes.createNewResItem( vrItem ) ) );
			}
		}
		
		openWritePanelAndInsertText( sb.toString(), true );
	}

	void openWritePanelAndInsertText( String text, boolean requestFocus )
	{
		openWritePanelAndInsertText( text, 0, 0, requestFocus );
	}

  /**
   * Refreshes the board's subject list and hides the progress panel even when that fails.
   */
  private class UpdateBoardThread extends Thread {
    final V2CProgressPanel vProgressPanel;
    UpdateBoardThread(V2CProgressPanel vProgressPanel) {
      this.vProgressPanel = vProgressPanel;
    }
    public void run() {
      try {
        vtiThreadItem.getBoardItem().getAndParseSubjectTxt(false);
      } finally {
        vProgressPanel.hidePanel();
      }
    }
  }

  void openWritePanelAndInsertText(String text, int opt,
   int iRes, boolean bAppend) {
    // Returns quietly when the write panel could not open; bAppend inserts at the given place,
    // otherwise the text is replaced.
    closeChildPopups(false);
    openWritePanel();
    if (!bWritePanelShown)
      return;
    if (bAppend)
      vwpWritePanel.insertText(text, opt, iRes);
    else
      vwpWritePanel.setText(text);
  }

  void setHideThisRes(int []xiRes, boolean bHide, boolean bDoIt) {
    rememberViewPosition();
    // Heights are recalculated only when the hide state really changed.
    if (setHideThisRes0(xiRes, bHide, bDoIt)) {
      bGoToLastViewPosition = true;
      contentHeightChanged();
      resetStatusString();
    }
  }

  /**
   * Scale steps run from -5 to 5, 0 resets; the factor is 1.2 to the step. Example: step 2 gives
   * 1.44 and a bold offset of about 0.695 including the 0.001 added for nonzero steps.
   */
  void changeScale(int opt) {
    if (opt == 0) {
      if (nScale == 0)
        return;
      else
        nScale = 0;
    } else if (opt > 0)
      if (nScale >= 5)
        return;
      else
        nScale++;
    else
      if (nScale <= -5)
        return;
      else
        nScale--;
    bScaleDisplayed = true;
    V2CMain.setTempMessage("スケール変更： "+
     (nScale > 0 ? "+" : "")+nScale, this);
    closeChildPopups(true);
    dScale = Math.pow(1.2, nScale);
    fBoldOffset = (float)(1.0/dScale);
    if (nScale != 0)
      fBoldOffset += 0.001f;
    bImageChanged = true;
    rememberViewPosition();
    clearLayoutInfo();
    bGoToLastViewPosition = true;
    contentHeightChanged();
  }

  boolean checkMousePressInOtherMode(MouseEvent mouseEvent, boolean bRightMouse) {
    if (bRightMouse)
      return false;
    // Returns true when the click was used by graph or gallery mode; right clicks and normal mode
    // are not handled here.
    if (nMode == 0)
      return false;
    else if (nMode == 1) {
      maybeJumpToResOnGraph(mouseEvent);
      return true;
    } else if (nMode == 2)
      return vThreadGallery.mousePressed(mouseEvent);
    return false;
  }

  // グラフモードでのクリック：シングルでグラフモード終了、ダブルでレスをポップアップ。
  void maybeJumpToResOnGraph(MouseEvent mouseEvent) {
    if (nMode != 1)
      return;
    // A single click leaves graph mode at the clicked res; a double click opens a popup of the res
    // under the mouse.
    if (V2CSwingUtil.isSimpleClick(mouseEvent)) {
      V2CAction.setSelected("ToggleGraphMode", false);
      setGraphMode(false, true);
      requestFocusInWindow();
    } else if (V2CSwingUtil.isSimpleClick(mouseEvent, 2)) {
      popupResNumPopup(vtgThreadGraph.getResNumToPopup(mouseEvent.getPoint()),
       mouseEvent, null);
    }
  }

  /**
   * Auto reload and replay controllers exclude each other, so the replay controller is hidden
   * first. With bStart and the start-immediately setting, reloading begins.
   */
  void showAutoReloadController(boolean bStart) {
    if (bTwitter || bNewThread || nMode != 0 || bReplaying)
      return;
    hideReplayController(false);
    V2CAutoReloadController controller = vAutoReloadController;
    if (controller == null) {
      controller =
       new V2CAutoReloadController(this);
      vAutoReloadController = controller;
      add(controller);
    }
    bAutoReloadControllerShown = true;
    layoutController(controller, true, false);
    if (bStart && V2CAutoReloader.getStartImmediately())
      startAutoReload(true);
  }

  void hideAutoReloadController(boolean bRepaint) {
    bAutoReloadControllerShown = false;
    if (vAutoReloadController != null)
      vAutoReloadController.setVisible(false);
    if (bRepaint)
      repaint();
  }

  // ビューの右上でのコントローラの位置を設定。
  void layoutController(JComponent ctrl, boolean bControllerShown,
   boolean bResetSize) {
    // A controller is visible only in normal mode, at the top right, left of the scroll bar.
    // Example: panel width 300, inset 2, bar 16, preferred width 400 and bResetSize give width 282
    // at x 2.
    if (ctrl == null)
      return;
    boolean bVisible = bControllerShown && nMode == 0;
    ctrl.setVisible(bVisible);
    if (!bVisible)
      return;
    Dimension preferredSize = ctrl.getPreferredSize();
    int x = getWidth();
    int width = preferredSize.width;
    Insets insets;
    insets = getInsets();

    if (bResetSize && width > x-insets.left-nScrollBarWidth) {
      width = x - insets.left - nScrollBarWidth;
      if (width <= 0)
        width = preferredSize.width;
    }

    ctrl.setBounds(x-width-nScrollBarWidth, insets.top,
     width, preferredSize.height);
    ctrl.validate();
  }

  void searchNextThreadAndStartAR() {
    if (vAutoReloadController == null ||
     !vAutoReloadController.getNextThread())
      return;
    // Runs only when the next-thread option is on and the thread is finished; the search is
    // deferred to the event thread.
    if (vtiThreadItem.isFinished()) {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          searchNextThreadAndStartAR2();
        }
      });
    }
  }

  void searchNextThreadAndStartAR2() {
    stopAutoReload();
    if (vwpWritePanel != null)
      vwpWritePanel.saveState();
    // 次スレの検出に必要な情報を取得しておく。
    boolean bShowProgress =
     !V2CAutoReloader.getNextThreadIfAny() ||
     V2CSwingUtil.getFocusOwner() != null;
    // With a progress panel the board list is fetched on a worker while the dialog is modal;
    // cancelling interrupts it.
    if (bShowProgress) {
      V2CProgressPanel vProgressPanel = new V2CProgressPanel(
       "スレ一覧取得中...", "スレ一覧取得");
      Thread t = new UpdateBoardThread(vProgressPanel);
      t.start();
      suppressPopupWithoutFocus(true);
      if (!vProgressPanel.showPanel()) {
        t.interrupt();
        suppressPopupWithoutFocus(false);
        return;
      }
      searchNextThreadAndStartAR3(true);
    } else {
      Thread t = new Thread(new Runnable() {
        public void run() {
          vtiThreadItem.getBoardItem().getAndParseSubjectTxt(false);
          EventQueue.invokeLater(new Runnable() {
            public void run() {
              searchNextThreadAndStartAR3(false);
            }
          });
        }
      });
      t.start();
    }
  }

  private void searchNextThreadAndStartAR3(boolean bProgressShown) {
    // A known next thread is opened with auto reload, the previous panel and this tab's index;
    // otherwise a dialog lets the user pick.
    V2CThreadItem nextItem = vtiThreadItem.getNextThread();
    V2CThreadOpenRequest otr = new V2CThreadOpenRequest();
    otr.setStartAutoReload(true);
    otr.setPreviousPanel(this);
    otr.setTabIndex(V2CMain.getDisplayPane().indexOfPanel(this));
    V2CNextThreadPanel nextThreadPanel =
     new V2CNextThreadPanel(vtrThreadRes,
      otr, false, false);
    if (nextItem != null) {
      if (bProgressShown)
        suppressPopupWithoutFocus(false);
      nextThreadPanel.setNextThread(nextItem);
      otr.setNextThreadPanel(nextThreadPanel);
      nextItem.open(false, false, otr);
    } else
      nextThreadPanel.showDialog(V2CAutoReloader.getNextThreadIfAny() ?
       2 : 1);
  }

  boolean isAutoReloading() {
    return vAutoReloader != null;
  }

  void updateReloadCount() {
    if (vAutoReloadController != null)
      vAutoReloadController.updateCount();
  }

  void startAutoReload(boolean bPhase) {
    // Auto reload is refused for Twitter, new threads, other modes and replay. When already
    // running, bPhase resets the reload count.
    if (bTwitter || bNewThread || nMode != 0 ||
     bReplaying || bReplayControllerShown)
      return;
    if (vAutoReloadController == null)
      showAutoReloadController(false);

    if (isAutoReloading()) {
      if (bPhase)
        vAutoReloader.resetReloadCount();
      if (vAutoReloadController != null)
        vAutoReloadController.updateCount();
      return;
    }

    // The view scrolls to the bottom once auto reload starts.
    if (V2CAutoReloader.bDefExpandResAnchor)
      setExpandResAnchor(true);
    vAutoReloader = V2CAutoReloader.getInstance(this);
    vAutoReloader.start(bPhase, vAutoReloadController != null &&
     vAutoReloadController.isPageMode());
    if (vAutoReloadController != null)
      vAutoReloadController.started();
    goToPageBottom(true);
  }

  void startAutoReloadLater(final boolean bNextThreadMode,
   final V2CThreadPanel tpp) {
    // Runs after the current event so the controller exists; it inherits the previous panel's
    // controller settings.
    EventQueue.invokeLater(new Runnable() {
     public void run() {
      showAutoReloadController(false);
      if (tpp != null)
        vAutoReloadController.setMode(tpp.vAutoReloadController);
      if (bNextThreadMode) {
        vAutoReloadController.setNextThread(true);
        startAutoReload(false);
        bPageBottomDisplayed = true;
      }
     }
    });
  }

  void filterNextThread(boolean bDontGoToPageBottom) {
    filterNextThread(bAutoReloadControllerShown, false, bDontGoToPageBottom);
  }

  // 次スレを立てる(このスレを前スレ、>>1をテンプレートにする)
  void createNextThread() {
    vtiThreadItem.getBoardItem().createNewThread(vtiThreadItem, vtrThreadRes.getResItem(0));
  }

  void toggleARMode(String params) {
    if (nMode != 0 || params == null)
      return;
    // Commands: P pauses auto reload or replay, PS switches page scrolling, SH switches one-line
    // mode, AN switches next-thread mode.
    if (params.equals("P")) {
      if (isAutoReloading())
        vAutoReloader.togglePause(this);
      else if (bReplaying)
        togglePauseReplay();
    } else if (params.equals("PS")) {
      if (vAutoReloadController != null) {
        vAutoReloadController.togglePageMode();
        setScrollMode(vAutoReloadController.isPageMode());
      }
    } else if (params.equals("SH")) {
      boolean bOneLineMode = !isOneLineMode();
      setOneLineMode(bOneLineMode);
      if (vAutoReloadController != null)
        vAutoReloadController.setOneLineMode(bOneLineMode);
      if (vReplayController != null)
        vReplayController.setOneLineMode(bOneLineMode);
    } else if (params.equals("AN")) {
      if (vAutoReloadController != null)
        vAutoReloadController.toggleNextThread();
    }
  }

  void togglePauseAutoReload() {
    if (isAutoReloading())
      vAutoReloader.togglePause(this);
  }

  void autoReloadPauseChanged() {
    if (vAutoReloadController != null)
      vAutoReloadController.updateCount();
  }

  void stopAutoReloadOrReplay() {
    if (isAutoReloading())
      stopAutoReload();
    else if (bReplaying)
      stopReplay(true);
  }

  void stopAutoReload() {
    if (isAutoReloading())
      vAutoReloader.stop(this);
  }

  void autoReloadStopped() {
    vAutoReloader = null;
    if (vAutoReloadController != null)
      vAutoReloadController.stopped();
  }

  float getLinesToPageBottom() {
    if (vtiThreadItem.isFinished())
      return -1;
    // Returns the lines left to the end, -1 for a finished thread and 0 at the end. Example:
    // maximum 1000, visible 300, value 500 and line height 20 give 10.
    int nLines =
     jsbVertical.getMaximum()-jsbVertical.getVisibleAmount()-
     jsbVertical.getValue();
    if (nLines <= 0)
      return 0;
    return (float)nLines / lineHeight;
  }

  void setScrollMode(boolean bPageMode) {
    if (isAutoReloading())
      vAutoReloader.setScrollMode(bPageMode, this);
  }

  boolean isOneLineMode() {
    return bOneLineMode;
  }

  void useCurrentStyleForInnerResChanged() {
    // Only for expanded res anchors outside one-line mode; panels not loaded only refresh the
    // style.
    if (bNewThread || !bExpandResAnchor || bOneLineMode)
      return;
    if (!bAutoLoad) {
      rememberViewPosition();
      bGoToLastViewPosition = true;
    }
    getDefaultResStyle(true);
    if (!bAutoLoad) {
      clearSelectionInfo(false);
      clearLayoutInfo();
      contentHeightCompletelyChanged();
    }
  }

  // 一行表示モードの切り替え。
  void setOneLineMode(boolean bOneLineMode) {
    // Switching one-line mode saves the position with the second mechanism, swaps styles and
    // recalculates everything.
    if (bOneLineMode == this.bOneLineMode)
      return;
    this.bOneLineMode = bOneLineMode;
    rememberViewPosition2(true);
    bGoToLastViewPosition2 = true;
    if (bOneLineMode)
      vThreadStyle = V2CThreadStyle.getShortStyle();
    else
      vThreadStyle = vNormalThreadStyle;

    getDefaultResStyle(true);
    clearSelectionInfo(false);
    clearLayoutInfo();
    contentHeightCompletelyChanged();
    if (bReplayControllerShown || bReplaying) {
      // レイアウトが変わったので再計算。
      createReplayArrays();
    }
    if (isAutoReloading())
      vAutoReloader.setOneLineMode(bOneLineMode, this);
  }

  // 行単位でスクロールし、ピクセル未満の端数を返す。
  float verticalScrollByLine(float dy, float dyOffset) {
    // Scrolls whole pixels and returns the rest for the next call. Example: line height 18, 1.5
    // lines and offset 0.3 give 27.3, so 27 pixels and a rest of about 0.3.
    float y2 = lineHeight*dy + dyOffset;
    int dy2 = (int)y2;
    verticalScrollByPixel(dy2);
    return y2 - dy2;
  }

  boolean isReplaying() {
    return bReplaying;
  }

  private static void restoreReplayCond() {
    // Loads replay settings once. The factor is stored times 100000 and clamped to 0.5..2; the
    // default is 1.0 with top origin.
    if (dReplayFactor > 0)
      return;
    double factor;
    boolean bBottomOrigin;
    V2CPackedPropValue pProp = V2CApp.getUserProperty().getPackedValue("ThreadView.ReplayConf");
    if (pProp != null) {
      factor = Math.max(0.5, Math.min(pProp.getInt('f', 100000)/1e5, 2));
      bBottomOrigin = pProp.getBoolean('B');
    } else {
      factor = 1.0f;
      bBottomOrigin = false;
    }
    dReplayFactor = factor;
    bReplayBottomOrigin = bBottomOrigin;
  }

  // 倍率指定ダイアログ表示。
  void setReplay() {
    float f0 = (float)dReplayFactor;
    V2CReplaySP vReplayPanel = new V2CReplaySP(f0);
    if (!vReplayPanel.showDialog())
      return;
    // The chosen factor is clamped to 0.5..2; unchanged settings are not saved. A changed origin
    // rebuilds the arrays.
    float f = Math.max(0.5f, Math.min(vReplayPanel.getReplayFactor(), 2.0f));
    boolean bOrigin = vReplayPanel.getReplayBottomOrigin();
    if (f == f0 && bOrigin == bReplayBottomOrigin)
      return;

    dReplayFactor = f;
    if (bOrigin != bReplayBottomOrigin) {
      bReplayBottomOrigin = bOrigin;
      createReplayArrays();
    }

    // The factor is stored times 100000, a tiny amount added before truncation. Example: 1.5
    // stores 150000; defaults remove the property.
    int intFactor = (int)((f+1e-6f)*100000.0f);
    V2CProperty vProperty = V2CApp.getUserProperty();
    if (intFactor == 100000 && !bOrigin)
      vProperty.remove("ThreadView.ReplayConf");
    else {
      V2CPackedPropValue pProp =
       new V2CPackedPropValue();
      if (intFactor != 100000)
        pProp.setInt('f',intFactor);
      pProp.setBoolean('B',bOrigin);
      vProperty.putPackedValue("ThreadView.ReplayConf", pProp);
    }
  }

  // 最速スレッドリストを取得。
  static void getMiniLiveThread() {
    // After confirmation the list is fetched on the event thread.
    String miniLiveMessage = "一部の実況板監視所\n"+
     " （http://live-monitor.example/list.html）\n"+
     "から最速スレッドのリストを取得します。";
    if (!V2CSwingUtil.showOKCancelDialog(miniLiveMessage,
     "最速スレッドリストの取得", -1))
      return;
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        V2CSaboMiniLiveSP.getMiniLiveThread();
      }
    });
  }

  static void showReplayList() {
    // Shows the replay list; threads removed in the dialog leave the map and the chain is rebuilt.
    V2CThreadItem []tilReplayThreads = V2CThreadPanel.tilReplayThreads;
    if (tilReplayThreads == null || tilReplayThreads.length == 0) {
      V2CSwingUtil.showWarningMessage("同期再生リストの内容が空です。");
      return;
    }
    V2CReplayList vReplayList =
     new V2CReplayList(tilReplayThreads);
    if (!vReplayList.showDialog())
      return;

    ArrayList vArrayList = vReplayList.getRemovedThreads();
    int n = vArrayList.size();
    if (n == 0)
      return;
    for (int i = 0; i < n; i++)
      hmReplayThreads.remove(vArrayList.get(i));
    sortReplayList();
  }

  // リストを空にする。
  static void clearReplayList() {
    if (hmReplayThreads != null)
      hmReplayThreads.clear();
    tilReplayThreads = null;
  }

  // リストに追加。
  static void addToReplayList(V2CThreadItem []items) {
    if (items == null || items.length == 0)
      return;
    // The map is created on first use. Only threads with fetched res are added; each entry loads
    // its thread to compute a mean time, and the list is sorted only when it grew.
    HashMap hmReplayThreads = V2CThreadPanel.hmReplayThreads;
    if (hmReplayThreads == null) {
      hmReplayThreads = new HashMap();
      V2CThreadPanel.hmReplayThreads = hmReplayThreads;
    }
    int oldSize = hmReplayThreads.size();
    for (int i = 0; i < items.length; i++) {
      V2CThreadItem tiItem = items[i];
      if (tiItem.getNResGet() > 0)
        hmReplayThreads.put(tiItem, new ReplayEntry(tiItem));
    }

    if (hmReplayThreads.size() > oldSize)
      sortReplayList();
  }

  // 時刻順にソートし、次スレの連鎖を作る。
  static void sortReplayList() {
    HashMap hmReplayThreads = V2CThreadPanel.hmReplayThreads;
    if (hmReplayThreads == null)
      return;
    // Sorts entries by mean time and links each to the next as its follow-up thread; the last has
    // none.
    int n = hmReplayThreads.size();
    if (n == 0) {
      tilReplayThreads = null;
      return;
    }
    ReplayEntry[] buffer = new ReplayEntry[n];
    ReplayEntry[] neArray = (ReplayEntry[])
     hmReplayThreads.values().toArray(buffer);
    Arrays.sort(neArray, new Comparator() {
      public int compare(Object obj1, Object obj2) {
        ReplayEntry r1 = (ReplayEntry)obj1;
        ReplayEntry r2 = (ReplayEntry)obj2;
        return r1.ltMeanTime < r2.ltMeanTime ? -1 :
         (r1.ltMeanTime > r2.ltMeanTime ? 1 : 0);
      }
    });
    // 連鎖を作成。
    ReplayEntry recent2 = null;
    ReplayEntry recent = neArray[0];
    for (int i = 1; i < n; i++) {
      recent2 = neArray[i];
      recent.vNextReplayThread = recent2.vReplayThread;
      recent = recent2;
    }
    if (recent2 != null)
      recent2.vNextReplayThread = null;
    // リストを作成。
    V2CThreadItem []checkedItems =
     new V2CThreadItem[n];
    for (int i = 0; i < n; i++)
      checkedItems[i] = neArray[i].vReplayThread;
    tilReplayThreads = checkedItems;
  }

  // タイマーでスクロール。
  boolean scrollForReplay() {
    if (!bReplaying || bReplayPaused)
      return false;
    // Thread time shown = factor × elapsed wall time + origin. Example: factor 2 after 10 s shows
    // origin plus 20000 ms.
    long t = System.currentTimeMillis();
    long targetTime = (long)(dReplayFactor*(t - ltReplayStartTime) +
     ltReplayTimeOrigin);
    int k = replayTimeToPosition(targetTime - ltReplayArrayOrigin);
    boolean bTimerStart = true;
    if (k >= 0) {
      JScrollBar jsb = jsbVertical;
      int nVisibleAmount = jsb.getVisibleAmount();
      int n = jsb.getMaximum()-nVisibleAmount;
      // With bottom origin the position marks the bottom edge, so the visible height is
      // subtracted.
      if (bReplayBottomOrigin)
        k -= nVisibleAmount;
      // Past the end, replay stops and the next thread in the chain opens with replay.
      if (k > n) {
        k = n;
        bTimerStart = false;
        bReplaying = false;
        bReplayPaused = false;
        if (vReplayController != null)
          vReplayController.stopped();
        // 次スレを開く。
        if (hmReplayThreads != null) {
          ReplayEntry neEntry =
           (ReplayEntry)hmReplayThreads.get(vtiThreadItem);
          if (neEntry != null) {
            V2CThreadItem nextItem =
             neEntry.vNextReplayThread;
            if (nextItem != null) {
              V2CThreadOpenRequest otr = new V2CThreadOpenRequest();
              otr.setStartReplay(true);
              otr.setPreviousPanel(this);
              nextItem.open(false, false, otr);
            }
          }
        }
      }
      jsb.setValue(k);
    }
    // While running, the controller shows the thread time; true tells the timer to continue.
    if (bTimerStart)
      vReplayController.setTime(targetTime);
    return bTimerStart;
  }

  // 再生コントローラを表示。
  void showReplayController(boolean bStartNow) {
    // Replay is refused for Twitter, new threads and auto reload; without replay arrays no
    // controller is shown.
    if (bTwitter || bNewThread || isAutoReloading())
      return;
    restoreReplayCond();
    hideAutoReloadController(false);
    if (!createReplayArrays())
      return;
    V2CReplayController vReplayController =
     this.vReplayController;
    if (vReplayController == null) {
      vReplayController = new V2CReplayController(
       this, replayCurrentTime()+ltReplayArrayOrigin);
      this.vReplayController = vReplayController;
      add(vReplayController);
    }
    bReplayControllerShown = true;
    layoutController(vReplayController, true, false);
    if (bStartNow)
      startReplay(true);
  }

  void hideReplayController(boolean bRepaint) {
    bReplayControllerShown = false;
    if (vReplayController != null)
      vReplayController.setVisible(false);
    if (bRepaint)
      repaint();
  }

  static void startReplayTimer(V2CThreadPanel owner) {
    Timer timer = tReplayTimer;
    if (timer == null) {
      // One 20 ms timer for all panels. Each tick stops it and restarts only while scrollForReplay
      // returns true, so ticks never pile up. Switching owner stops the previous owner's replay.
      timer = new Timer(20, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          tReplayTimer.stop();
          if (vtpReplayTimerOwner != null &&
           vtpReplayTimerOwner.scrollForReplay())
            tReplayTimer.start();
        }
      });
      tReplayTimer = timer;
    } else {
      if (timer.isRunning())
        timer.stop();
      if (owner != vtpReplayTimerOwner && vtpReplayTimerOwner != null)
        vtpReplayTimerOwner.stopReplay(false);
    }
    vtpReplayTimerOwner = owner;
    timer.start();
  }
	
	/**
	 * @param bEndOfReplay タイマーの所有者を解除するなら true にします。
	 */
	static void stopReplayTimer(V2CThreadPanel panel, boolean bEndOfReplay) {
		Timer tReplayTimer = V2CThreadPanel.tReplayTimer;
		if (tReplayTimer != null) {
			// タイマーの所有者のときだけ停止する。
			if (panel == vtpReplayTimerOwner) {
				if (tReplayTimer.isRunning())
					tReplayTimer.stop();
				if (bEndOfReplay)
					vtpReplayTimerOwner = null;
			}
		}
	}

	/** このスレッドのリプレイを開始します。 */
	void startReplay(boolean bInit) {
		// With bInit the start time comes from the controller, or from the scroll position; a
		// negative result means the thread cannot be replayed.
		if (bNewThread || isAutoReloading() || bAutoReloadControllerShown) {
			return;
		}
		restoreReplayCond();
		if (!bReplaying && V2CAutoReloader.bDefExpandResAnchor)
			setExpandResAnchor(true);
		if (vReplayController == null) {
			showReplayController(false);
		}
		if (!bReplaying) {
			if (bInit) {
				long ltTime = vReplayController.getTime();
				if (ltTime <= 0) {
					// コントローラに時刻が無ければ現在のスクロール位置から求める。
					ltTime = replayCurrentTime();
					if (ltTime < 0) {
						// つまりこのスレッドがリプレイ不可能というわけ。
						return;
					}
					ltTime += ltReplayArrayOrigin;
				}
				ltReplayTimeOrigin = ltTime;
				ltReplayStartTime = System.currentTimeMillis();
			}
			// When already replaying, only a paused replay resumes; a running one is left alone.
			bReplayPaused = false;
			bReplaying = true;
		} else if (!bReplayPaused)
			return;
		else
			// 一時停止中に再開。
			bReplayPaused = false;
		vReplayController.started();
		startReplayTimer(this);
	}

	void startReplayLater(V2CThreadPanel tpp) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Runs after the current event so the controller exists; it copies the previous
				// panel's settings.
				showReplayController(false);
				if (tpp != null)
					vReplayController.setMode(tpp.vReplayController);
				startReplay(false);
			}
		});
	}

	void stopReplay(boolean bEndOfController) {
		if (bNewThread || !bReplaying) {
			return;
		}
		bReplaying = false;
		bReplayPaused = false;
		if (vReplayController != null) {
			vReplayController.stopped();
		}
		// Replay stops; the shared timer stops only with bEndOfController.
		if (bEndOfController) {
			stopReplayTimer(this, false);
		}
	}

	void togglePauseReplay() {
		if (bNewThread || !bReplaying) {
			return;
		}
		// 一時停止を切り替える。
		boolean bPaused = !bReplayPaused;
		bReplayPaused = bPaused;
		if (bPaused) {
			// 一時停止した場合。
			if (vReplayController != null)
				vReplayController.paused();
		} else {
			// 一時停止から再開。
			if (vReplayController != null)
				vReplayController.started();
			startReplayTimer(this);
		}
	}

	/** リプレイ用の配列を作成します。 */
	boolean createReplayArrays() {
		// Builds the replay mapping: one entry per distinct second, holding the pixel position and
		// the speed in pixels per second up to the next entry. The top margin, title line, header
		// and bookmark height are included. Returns false for a thread without res.
		int nlen = vtrThreadRes.getNRes();
		if (nlen <= 0)
			return false;
		int nTopMargin = getTopMargin();
		boolean bNewestInTop = bReplayBottomOrigin;
		int nNRes = nDisplayIndex;
		int[] ilDisplayNum = nlDisplayIndex;
		int[] ilRowNum = nlNLines;
		final int nBook = iBookMark;
		// しおりが無いか、しおりの高さを加算済みなら true。
		boolean bMarkDrawn = !(nBookMarkHeight > 0 && nBook >= 0);
		if (shouldDrawTitle()) {
			nTopMargin += lineHeight;
		}
		nTopMargin += nHeaderHeight;
		// 基準となる時刻 (sec) を取得。
		long lb = vtrThreadRes.getResItem(0).getTime() / 1000;
		int[] ilTimes = new int[nlen];
		int[] ilPos = new int[nlen];
		float[] flSpeed = new float[nlen];
		int nTime = -1;
		int nEntry = 0;
		int oldPos = nTopMargin;
		int nPos = nTopMargin;
		for (int i = 0; i < nNRes; i++) {
			int num = ilDisplayNum[i];
			V2CResItem rhTemp = vtrThreadRes.getResItem(num);
			if (rhTemp != null) {
				// bReplayBottomOrigin ならレスの下端、そうでなければ上端の位置を記録する。
				if (bNewestInTop)
					nPos += ilRowNum[num];
				// Res in the same second as the last entry add only height; a time going backwards
				// is also skipped.
				int nt1sec = (int)((rhTemp.getTime() / 1000) - lb);
				if (nt1sec > nTime) {
					ilTimes[nEntry] = nt1sec;
					ilPos[nEntry] = nPos;
					if (nEntry > 0) {
						flSpeed[nEntry - 1] = (float)(nPos - oldPos) / (nt1sec - nTime);
					}
					oldPos = nPos;
					nTime = nt1sec;
					nEntry++;
				}
				// With bottom origin the height is added before recording, so the entry marks the
				// res's bottom; otherwise its top.
				if (!bNewestInTop) {
					nPos += ilRowNum[num];
				}
			}
			// しおりの高さを加える。
			if (!bMarkDrawn && num >= nBook) {
				bMarkDrawn = true;
				nPos += nBookMarkHeight;
			}
		}
		// The last entry is excluded from searches because it has no speed of its own.
		nReplayEntry = nEntry - 1;
		ilReplayTimes = ilTimes;
		ilReplayPosition = ilPos;
		flReplaySpeed = flSpeed;
		ltReplayArrayOrigin = lb * 1000;
		return true;
	}

	/** 最古のレスを 0 とするミリ秒単位の時刻から、スクロールビュー内の位置を取得します。 */
	int replayTimeToPosition(long ltTime) {
		final int nEntry = nReplayEntry;
		// At least two entries are needed; otherwise -1.
		if (nEntry <= 0)
			return -1;
		int sec = (int)(ltTime / 1000);
		int msec = (int)(ltTime % 1000);
		final int[] ilTimes = ilReplayTimes;
		final int[] ilPositions = ilReplayPosition;
		final float[] flSpeed = flReplaySpeed;
		if (ilTimes[0] > sec) {
			// 最初のエントリより前なら先頭の位置。
			return ilPositions[0];
		}
		// sec を超えない最後のエントリを探す。
		int i;
		// Finds the last entry not later than the time and interpolates. Example: 5500 ms with
		// entry 0 s at 20 and speed 8 gives 64.
		for (i = 1; i < nEntry; i++) {
			if (ilTimes[i] > sec)
				break;
		}
		i--;
		return (int)(flSpeed[i] * (sec - ilTimes[i] + msec / 1000.0f)) + ilPositions[i];
	}

	/**
	 * 現在のスクロール位置から、最古のレスを 0 とした時刻 (ミリ秒) を逆算します。
	 */
	long replayCurrentTime() {
		// Inverse of replayTimeToPosition. Example: position 60 with entries at 20 and 100 and
		// speed 8 gives 5000 ms; a position before the first entry gives 0.
		JScrollBar jsbV = jsbVertical;
		int nCurPos = jsbV.getValue();
		if (bReplayBottomOrigin)
			nCurPos += jsbV.getVisibleAmount();
		final int nEntry = nReplayEntry;
		final int[] ilTimes = ilReplayTimes;
		final int[] ilPositions = ilReplayPosition;
		final float[] flSpeed = flReplaySpeed;
		for (int i = 0; i < nEntry; i++) {
			if (ilPositions[i] >= nCurPos) {
				// 直前のエントリとの間を線形補間する。
				if (i > 0) {
					nCurPos -= ilPositions[i - 1];
					i--;
					return (long)((nCurPos / flSpeed[i]) + ilTimes[i]) * 1000;
				} else
					return 0;
			}
		}
		// エントリが無ければ -1 を返す。
		if (nEntry > 0)
			return ilTimes[nEntry - 1] * 1000L;
		else
			return -1;
	}

	boolean isAtPageBottom() {
		return isAtPageBottom(5, 5);
	}

	private boolean isAtPageBottom(final int nTop, final int nBot) {
		JScrollBar jsb = jsbVertical;
		// Outside normal mode or without a scroll bar the view counts as at the end.
		if (!(isNormalMode() && bVSBShown))
			return true;
		if (getShowFromNewest())
			return jsb.getValue() <= nTop;
		else {
			// Newest first, the end is the top; otherwise a pending repaint counts as not at the
			// end. Example: maximum 1000, visible 300, tolerance 5: values from 695 count.
			if (bWaitingRepaint) {
				return false;
			} else {
				return jsb.getVisibleAmount() > 0 && jsb.getValue() >=
					(jsb.getMaximum() - jsb.getVisibleAmount() - nBot);
			}
		}
	}

	boolean hasPageBottomDisplayed() {
		// Once true it stays true until an update clears it.
		if (!bPageBottomDisplayed)
			bPageBottomDisplayed = isAtPageBottom();
		return bPageBottomDisplayed;
	}

	boolean isNormalMode() {
		return nMode == 0;
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		super.adjustmentValueChanged(e);
		// While not replaying, the controller's time follows manual scrolling.
		if (!bReplaying && vReplayController != null) {
			vReplayController.setTime(replayCurrentTime() + ltReplayArrayOrigin);
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		int i = e.getWheelRotation();
		// During wheel search, rotation away from the user finds the next match.
		if (bInWheelSearch && isNormalMode()) {
			V2CAbstractMiniSearch findPanel = V2CAbstractMiniSearch.getInstance(2, true);
			if (findPanel != null) {
				searchRes(findPanel, i > 0);
				return;
			}
		}
		super.mouseWheelMoved(e);
		// Ctrl, or Meta on macOS, with the wheel changes scale: rotating up enlarges.
		if (!bDisableCtrlWheel && !e.isShiftDown()) {
			boolean bWheelScale = V2CApp.isMacintosh() ?
				e.isMetaDown() : e.isControlDown();
			if (bWheelScale) {
				changeScale(i < 0 ? 1 : -1);
			}
		}
	}

	void createStatusString() {
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		if (vtrThreadRes == null)
			return;
		// Builds the status line from a format: %T title, %M message, %C new res, %A total res, %R
		// speed, %% percent, other letters skin tags. %< splits left and right; a second %< ends
		// parsing. Example: %C<%A puts the new count on the left and the total on the right.
		String str = vtrThreadRes.getStatusFormat();
		if (str == null)
			str = "%T： %M";
		StringBuffer sb = new StringBuffer();
		String sL = null;
		String sTag = null;
		V2CThreadItem vtiThreadItem = this.vtiThreadItem;
		final int len = str.length();
		char ch;
		int i = 0;
		boolean bEscape = false;
		boolean bHasLeft = false;
		while (i < len) {
			ch = str.charAt(i++);
			if (!bEscape) {
				if (ch == '%')
					bEscape = true;
				else
					sb.append(ch);
				continue;
			}
			bEscape = false;
			sTag = null;
			if (ch == '%')
				sTag = "%";
			else if (ch == 'T') {
				sTag = getSkinTagString(3);
				if (sTag == null)
					sTag = vtiThreadItem.getFormalURLString();
			} else if (ch == 'M') {
				sTag = vtrThreadRes.getStatusMessage();
			} else if (ch == 'C') {
				sTag = V2CMiscUtil.stringValueOf(vtrThreadRes.getNumNewRes());
			} else if (ch == 'N') {
				sTag = getSkinTagString(6);
			} else if (ch == 'O') {
				sTag = getSkinTagString(7);
			} else if (ch == 'U') {
				sTag = getSkinTagString(1);
			} else if (ch == 'B') {
				sTag = getSkinTagString(2);
			} else if (ch == 'A') {
				sTag = V2CMiscUtil.stringValueOf(vtiThreadItem.getNRes());
			} else if (ch == 'L') {
				sTag = getSkinTagString(4);
			} else if (ch == 'G') {
				sTag = getSkinTagString(5);
			} else if (ch == 'S') {
				sTag = getSkinTagString(8);
			} else if (ch == 'K') {
				sTag = getSkinTagString(9);
			} else if (ch == 'R') {
				sTag = V2CThreadList.speedString(vtiThreadItem);
			} else if (ch == '<') {
				// ここまでを左側、以降を右側にする。
				if (bHasLeft) {
					// 二個目の < があれば打ち切る。
					break;
				} else {
					bHasLeft = true;
					sL = sb.toString();
					sb.setLength(0);
				}
			}
			if (sTag != null)
				sb.append(sTag);
		}
		if (bHasLeft) {
			sStatusStringL = sL;
			sStatusStringR = sb.toString();
		} else {
			sStatusStringL = sb.toString();
		}
	}

	void createAndShowStatusString() {
		createStatusString();
		V2CMain.setDoubleMessage(sStatusStringL, sStatusStringR, this);
	}

	void resetStatusString() {
		// A panel not owning the message field only clears its strings, which are rebuilt when
		// next needed.
		if (V2CMessageField.isMessageOwner(this)) {
			createAndShowStatusString();
		} else {
			sStatusStringL = null;
			sStatusStringR = null;
		}
	}

	void subjectTxtChanged(V2CBoardItem b) {
		if (b != null && b != vtiThreadItem.getBoardItem()) {
			return;
		}
		resetStatusString();
	}

	void showStatusIfNotShown() {
		if (V2CMessageField.isMessageOwner(this))
			return;
		if (sStatusStringL == null)
			createStatusString();
		V2CMain.setDoubleMessage(sStatusStringL, sStatusStringR, this);
	}

	public void focusGained(FocusEvent e) {
		V2CTabbedPane.setFocusedPanel(this);
		// After a temporary focus loss the status is still current, so it is not refreshed.
		if (!bTemporaryFocusLost) {
			V2CProgressBar.setState(this, psProgState);
			V2CThreadItem vtiThreadItem = this.vtiThreadItem;
			if (vtrThreadRes != null) {
				V2CAddressBar.setAddressText(vtrThreadRes.getAddressBarString());
			}
			if (sStatusStringL == null)
				createStatusString();
			V2CMain.setDoubleMessage(sStatusStringL, sStatusStringR, this);
		}
	}

	public void focusLost(FocusEvent e) {
		bInWheelSearch = false;
		bTemporaryFocusLost = e.isTemporary();
	}

	boolean checkWidthChange(boolean bAsync) {
		// A panel not loaded has no layout. A hidden one defers to RecalcByResize; returns whether
		// the height changed.
		if (bAutoLoad)
			return false;
		if (bAsync && !isShowing()) {
			threadPanelResized(this);
			return false;
		}
		boolean bChanged = contentHeightChangedIfWidthChanged();
		// New heights need new replay arrays while replay is shown or running.
		if (bChanged && (bReplayControllerShown || bReplaying)) {
			// 高さが変わったのでリプレイ用の配列を作り直す。
			createReplayArrays();
		}
		return bChanged;
	}

	class PanelPopupListener extends V2CAbstractThreadPanel.PopupListener {
		PanelPopupListener() {
			super();
		}

		/**
		 * During auto reload, a single click limits reloads to the page end and the reloader sees
		 * every press and release; a click also ends wheel search.
		 */
		public void mousePressed(MouseEvent e) {
			if (isAutoReloading()) {
				if (V2CSwingUtil.isSimpleClick(e)) {
					vAutoReloader.setReloadOnlyAtBottom();
				}
				vAutoReloader.mousePressed(V2CThreadPanel.this);
			}
			super.mousePressed(e);
			if (bInWheelSearch) {
				bInWheelSearch = false;
				repaintDrawingArea();
			}
		}

		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			if (isAutoReloading()) {
				vAutoReloader.mouseReleased(V2CThreadPanel.this);
			}
		}
	}

	/**
	 * Replay list entry: thread, its follow-up in the chain, and the mean res time in seconds.
	 */
	private static class ReplayEntry {
		ReplayEntry(V2CThreadItem ti) {
			vReplayThread = ti;
			calcMeanTime();
		}

		/**
		 * Averages the times of res with positive time, in seconds; without any, the thread's
		 * creation time is used.
		 */
		void calcMeanTime() {
			long ltMeanTime = 0;
			V2CThreadPanel tp = V2CThreadPanel.loadThreadIfNotLoaded(vReplayThread);
			if (tp != null) {
				V2CThreadRes vtrThreadRes = tp.vtrThreadRes;
				int nNRes = vtrThreadRes.getNRes();
				V2CResItem rhTemp;
				long ltTime;
				int nMaxRes = 0;
				long lTimeAll = 0;
				for (int i = 0; i < nNRes; i++) {
					rhTemp = vtrThreadRes.getResItem(i);
					if (rhTemp != null && (ltTime = rhTemp.getTime()) > 0) {
						lTimeAll += ltTime / 1000;// 秒に直して加算する。
						nMaxRes++;
					}
				}
				if (nMaxRes > 0)
					ltMeanTime = lTimeAll / nMaxRes;
			}
			if (ltMeanTime == 0) {
				// 求められなければスレッドの作成時刻を使う。
				ltMeanTime = vReplayThread.getBirthday() / 1000;
			}
			this.ltMeanTime = ltMeanTime;
		}

		V2CThreadItem vReplayThread, vNextReplayThread;
		long ltMeanTime;
	}

	private class DividerMouseMotionListener extends MouseInputAdapter {
		/**
		 * A drag starts only with the left button and none of shift, control, meta, alt or
		 * alt-graph.
		 */
		static final int ONMASK = InputEvent.BUTTON1_DOWN_MASK;
		static final int OFFMASK = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK |
			InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;

		/**
		 * The first drag event adds a transparent marker on the glass pane; from the second event
		 * it turns black. The marker follows the divider, kept inside the panel height.
		 */
		public void mouseDragged(MouseEvent e) {
			Component p = V2CMain.v2cMain.getRootPane().getGlassPane();
			JPanel jpd = jpDivider;
			Rectangle bounds = jpd.getBounds();
			if (!bDragging) {//一回目だけ
				bDragging = true;
				JPanel jp = new JPanel();
				jp.setBackground(new Color(0, true));
				jpMarker = jp;
				Container cp = (Container)p;
				cp.add(jp);
				p.setVisible(true);
			}
			int nViewWY = V2CThreadPanel.this.getHeight();
			bounds.y = Math.min(Math.max(bounds.y + (e.getY() - nYStart), 0), nViewWY - 1);
			JPanel jp = jpMarker;
			Rectangle rc = SwingUtilities.convertRectangle(V2CThreadPanel.this, bounds, p);
			jpMarker.setBounds(rc);
			// 二回目のドラッグからマーカーを表示する。
			nDragCount++;
			if (nDragCount == 2)
				jp.setBackground(Color.BLACK);
		}

		public void mousePressed(MouseEvent e) {
			int nModifiers = e.getModifiersEx();
			// 左ボタンのみで、修飾キーが押されていない場合。
			if ((nModifiers & (ONMASK | OFFMASK)) == ONMASK) {
				bStartDrag = true;
				bDragging = false;
				nDragCount = 0;
				nYStart = e.getY();
				nYMarker = -1;
			}
		}

		/**
		 * On release the divider and write panel move by the total drag, and the write panel's
		 * height shrinks by the same amount. Example: a drag up of 40 raises both by 40 and makes
		 * the write panel 40 taller. The marker is removed in any case.
		 */
		public void mouseReleased(MouseEvent e) {
			if (bStartDrag && bDragging) {
				Point pt = jpDivider.getLocation();
				if (pt != null) {
					int nDY = e.getY() - nYStart;
					pt.y += nDY;
					jpDivider.setLocation(pt);
					// 書き込みパネルを仕切りの移動分だけ動かす。
					V2CWritePanel wp = vwpWritePanel;
					Rectangle bounds = wp.getBounds();
					bounds.y += nDY;
					bounds.height -= nDY;
					wp.setBounds(bounds);
					jpDivider.revalidate();
				}
				bStartDrag = false;
				bDragging = false;
			}
			if (jpMarker != null) {
				Component p = V2CMain.v2cMain.getRootPane().getGlassPane(), c;
				Container cp = (Container)p;
				c = jpMarker;
				cp.remove(c);
				p.setVisible(false);
				jpMarker = null;
			}
		}

		int nYMarker, nYStart;
		JPanel jpMarker;
		boolean bStartDrag, bDragging;
		int nDragCount;

		int nc;
	}

    /**
     * Merges height requests. The first caller sets bCalculating and runs the loop; later callers
     * only add their conditions and see true.
     */
    private static class CCHInfo
    {
	volatile boolean bCalculating;
	volatile boolean bNewRequest;
	volatile boolean bContentChanged;
	volatile boolean bWritePreviewChanged;
	volatile int nMinCalculationRequest = -1;

	void resetCond()
	{
	    bNewRequest = false;
	    bContentChanged = false;
	    bWritePreviewChanged = false;
	    nMinCalculationRequest = -1;
	}

	synchronized void calcFinished()
	{
	    bCalculating = false;
	}

	synchronized boolean setCondition(boolean bPickChangedCondition,
					  boolean bPickWritePreviewChangedCondition,
					  boolean bCleanup, int nInfo)
	{
	    // A cleanup request forces both changes from res 0; otherwise the smallest requested start
	    // wins. Example: pending 50 and new 20 give 20.
	    if (bCleanup) {
		bContentChanged = true;
		bWritePreviewChanged = true;
		nMinCalculationRequest = 0;
	    } else {
		if (bPickChangedCondition) {
		    bContentChanged = true;
		}
		if (bPickWritePreviewChangedCondition) {
		    bWritePreviewChanged = true;
		}
		if (nMinCalculationRequest < 0
		    || nInfo < nMinCalculationRequest) {
		    nMinCalculationRequest = nInfo;
		}
	    }

	    bNewRequest = true;

	    boolean bVal = bCalculating;
	    if (!bVal) {
		bCalculating = true;
	    }
	    return bVal;
	}
    }

    /**
     * Worker for refetching from a tweet: it shows progress, fetches up to the page count and
     * updates thread status. The finally ends the update and resumes the user stream if it was
     * paused.
     */
    private class GetThreadFrom implements Runnable
    {
	final V2CTweetItem vTweetItem;
	final int nPagesToGet;
	final boolean bTUSPaused;

	GetThreadFrom(V2CTweetItem vItem, int nPages, boolean bPaused) {
	    vTweetItem = vItem;
	    nPagesToGet = nPages;
	    bTUSPaused = bPaused;
	}

	public void run()
	{
	    V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) V2CThreadPanel.this.vtrThreadRes;

	    try {
		psProgState.setThread();
		psProgState.setInProgress(true);

		V2CProgressBar.setState(V2CThreadPanel.this, psProgState);

		clearNewResInfo();
		vtrThreadRes.getThreadFrom(vTweetItem, nPagesToGet);

		psProgState.clearThread();
		vtiThreadItem.registerLocalThreadStatus();
		vtiThreadItem.threadStatusChanged();

		psProgState.setInProgress(false);

	    } finally {
		bUpdateRequest = false;
		setUpdating(false);

		if (bTUSPaused) {
		    ((V2CTwitterThreadRes) V2CThreadPanel.this.vtrThreadRes).requestPauseUserStream(false);
		}
	    }
	}
    }

    /**
     * Worker that refetches the whole thread; it ends the update, checks NG files and the result
     * in finally, and updates the tab title when it was unknown.
     */
    private class GetThread implements Runnable
    {
	public void run()
	{
	    V2CThreadRes vtrThreadRes = V2CThreadPanel.this.vtrThreadRes;

	    try {
		psProgState.setThread();
		psProgState.setInProgress(true);

		V2CProgressBar.setState(V2CThreadPanel.this, psProgState);

		clearNewResInfo();
		vtrThreadRes.getThread();

		psProgState.clearThread();
		vtiThreadItem.registerLocalThreadStatus();
		vtiThreadItem.threadStatusChanged();
		
		psProgState.setInProgress(false);

		vtrThreadRes.checkReply(false);

		vtrThreadRes.displayNotification();

	    } finally {
		bUpdateRequest = false;

		setUpdating(false);
		checkResWithNGFile();
		vtrThreadRes.checkAfterUpdate(false);
	    }

	    if (bTitleUnknown) {
		setTabText();
	    }

	    vtiThreadItem.getBoardItem().checkNGIDAdded();
	}
    }

    /**
     * Worker that fetches older tweets for the requested pages, ending the update in finally.
     */
    private class GetPastTweet implements Runnable
    {
	final int nPages;

	GetPastTweet(int nCount) {
	    nPages = nCount;
	}

	public void run()
	{
	    V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) V2CThreadPanel.this.vtrThreadRes;

	    try {
		psProgState.setThread();
		psProgState.setInProgress(true);

		V2CProgressBar.setState(V2CThreadPanel.this, psProgState);

		vtrThreadRes.getPreviousTweets(nPages);

		psProgState.clearThread();
		vtiThreadItem.registerLocalThreadStatus();
		vtiThreadItem.threadStatusChanged();
		
		psProgState.setInProgress(false);

		vtrThreadRes.displayNotification();

	    } finally {
		bUpdateRequest = false;

		setUpdating(false);
		checkResWithNGFile();
		vtrThreadRes.checkAfterUpdate(false);
	    }
	}
    }

    /**
     * Worker for an online update. It decides whether to jump to new res, downloads through the
     * thread result, updates the threshold and status, then ends the update, wakes waiters and
     * drives auto reload.
     */
    private class UpdateThread implements Runnable
    {
	final Thread thLocalThread;
	final boolean bExplicit;
	final Object objWait;
	final V2CTwitterUserStream cbTwitterUserStream;

	UpdateThread(Thread thLocalThread, boolean bExplicit, Object objWait,
		     V2CTwitterUserStream cbTwitterUserStream) {
	    this.thLocalThread = thLocalThread;
	    this.bExplicit = bExplicit;
	    this.objWait = objWait;
	    this.cbTwitterUserStream = cbTwitterUserStream;
	}

	public void run()
	{
	    V2CThreadItem vtiThreadItem = V2CThreadPanel.this.vtiThreadItem;
	    V2CThreadRes vtrThreadRes = V2CThreadPanel.this.vtrThreadRes;

	    try {
		psProgState.setThread();
		psProgState.setInProgress(true);

		// A waiting opener shows its own progress, so the bar is set only without one.
		if (objWait == null) {
		    V2CProgressBar.setState(V2CThreadPanel.this, psProgState);
		}

		// During auto reload the jump follows the reloader's setting or active scrolling;
		// otherwise the jump needs no pending res number and the jump setting.
		bReallyJumpToNewResTop =
		    (isAutoReloading()?
			((V2CAutoReloader.getJumpToNewRes())
			 || (vAutoReloader.isAutoScrolling() &&
			     !vAutoReloader.isPaused()))
		     :
		     ((nResNumToGo < 0)
		      && jumpToNewResAutomatically()));

		bSelectionActive = false;

		clearNewResInfo();
		// Explicit updates request focus at the next paint.
		if (bExplicit) {
		    bFocusRequestAfterUpdate = true;
		}

		vtrThreadRes.updateThread(thLocalThread, bExplicit);
		if (vtrThreadRes.getNumResAfterNewMark() > 0) {
		    int nNewMarkPos = vtrThreadRes.getNewMarkPos();

		    if (vtiThreadItem.getAutoNewThreshold()
			&& (!vtiThreadItem.getUnread())) {
			vtiThreadItem.setNewThreshold(nNewMarkPos);
			if (V2CMain.getDisplayPane().isPanelShown(V2CThreadPanel.this)) {
			    repaintDrawingArea();
			}
		    }
		}

		psProgState.clearThread();
		vtiThreadItem.registerLocalThreadStatusAndWait();
		vtiThreadItem.threadStatusChanged();

		psProgState.setInProgress(false);

		bPageBottomDisplayed = false;
		displayCachedThumbnails(true);

		vtrThreadRes.checkReply(!vtrThreadRes.bLogDeleted);

		vtrThreadRes.displayNotification();

	    } finally {
		bUpdateRequest = false;
		// A user stream stored on the panel during the update wins over the one passed in, and is
		// cleared.
		V2CTwitterUserStream _cbTwitterUserStream =
		    vTwitterUserStream;
		if (_cbTwitterUserStream != null) {
		    vTwitterUserStream = null;
		} else {
		    _cbTwitterUserStream = cbTwitterUserStream;
		}
		setUpdating(false);
		notifyWaitingThread(objWait, _cbTwitterUserStream);
		autoFavoriteRegister();

		checkResWithNGFile();
		vtrThreadRes.checkAfterUpdate(objWait != null);
	    }

	    checkNewTweets();

	    // After success, or when errors may continue, the next reload is scheduled with the new
	    // res count and the visible lines; otherwise reloading stops, and an inactive thread
	    // starts the next-thread search.
	    if (isAutoReloading()) {
		if ((vtrThreadRes.hasUpdateSucceeded())
		    || vAutoReloader.continueAfterError()) {
		    vAutoReloader.requestNextReload(V2CThreadPanel.this,
						    vtrThreadRes.getNRes()
						    - vtrThreadRes.getNewMarkPos(),
						    (getDrawingHeight(false) / lineHeight));
		} else {
		    vAutoReloader.stop(V2CThreadPanel.this);

		    if ((vtrThreadRes.wasNotActive())
			&& (vAutoReloadController != null)) {
			vAutoReloadController.setNextThread(true);
			searchNextThreadAndStartAR();
		    }
		}
	    }

	    // Images are loaded only once the tab title is known.
	    boolean bTitleAdded = true;
	    if (bTitleUnknown) {
		bTitleAdded = setTabText();
	    }

	    if (bTitleAdded) {
		loadRecentImages();
	    }

	    vtiThreadItem.getBoardItem().checkNGIDAdded();

	    // When V2CHttpUtil.isPolipoUsed() reports true, a warning is shown on the event thread.
	    if (V2CHttpUtil.isPolipoUsed()) {
		SwingUtilities.invokeLater
		    (new Runnable() {
			    public void run() {
				V2CSwingUtil.showWarningMessage
				    ("ネットワークプロキシとしてpolipo(dolipo)が使われている可能性があります。\n"
				     + "polipoを通してV2Cを使用することは動作速度の点からお勧めできません。");
			    }
			});
	    }
	}
    }

    private class ParseLocalThread implements Runnable
    {
	final boolean bRemote;
	final Object objWait;
	final Map vNewTweetMap;
	final boolean bNewDirectMessage;
	final V2CTwitterUserStream cbTwitterUserStream;

	ParseLocalThread(boolean bRemote, Object objWait,
			 V2CTwitterUserStream cbTwitterUserStream,
			 Map vNewTweetMap, boolean bNewDirectMessage) {
	    this.bRemote = bRemote;
	    this.objWait = objWait;
	    this.cbTwitterUserStream = cbTwitterUserStream;
	    this.vNewTweetMap = vNewTweetMap;
	    this.bNewDirectMessage = bNewDirectMessage;
	}

	public void run()
	{
	    V2CThreadItem vtiThreadItem = V2CThreadPanel.this.vtiThreadItem;
	    V2CThreadRes vtrThreadRes = V2CThreadPanel.this.vtrThreadRes;

	    try {
		// A local-only parse decides the new-res jump here; a remote one leaves that to
		// UpdateThread.
		if (!bRemote) {
		    bReallyJumpToNewResTop =
			((nResNumToGo < 0)
			 && jumpToNewResAutomatically()
			 && V2CThreadPanel.this.vtiThreadItem.getUnreadAndUndisplayed());
		}

		// With bRemote the update stays claimed, since UpdateThread receives this thread and
		// continues after it.
		vtrThreadRes.parseLocalDat(bRemote);

		applyInitialFilter();
		displayCachedThumbnails(false);

		if (vtrThreadRes.getNRes() != vtiThreadItem.getNResGet()) {
		    vtiThreadItem.threadStatusChanged();
		    if (bTitleUnknown) {
			setTabText();
		    }
		    vtiThreadItem.updateLocalThreadStatusLater();
		}

	    } finally {
		// A local-only parse ends the update with online status, so a pending update request
		// reopens the thread, and the remaining follow-up steps run.
		if (!bRemote) {
		    setUpdating(false, true, false);
		    notifyWaitingThread(objWait, cbTwitterUserStream);
		    vtrThreadRes.checkReply(false);
		    autoFavoriteRegister();
		    subjectTxtChanged(null);
		    checkNewTweets();
		}

		// Continues the chain of armed panels waiting to load.
		V2CThreadPanel.localLogLoaded();
	    }

	    // The pending tweet is added only after parsing, so it is not buffered against an unloaded
	    // timeline.
	    addTweet(vNewTweetMap, bNewDirectMessage);

	    vtiThreadItem.getBoardItem().checkNGIDAdded();

	    processAutoReloadAndReplayRequest();
	}
    }

    private static class UpdateButtonListener extends V2CPopupListener
    {
	UpdateButtonListener() {
	    super("UpdateThread");
	}

	/**
	 * Enables the Moritapo refetch only for a 2ch thread panel while logged in.
	 */
	void setupAction(MouseEvent me) {
	    boolean bMoritapoEnabled = false;
	    V2CThreadPanel vActivePanel = V2CThreadPanel.getActivePanel();
	    if (vActivePanel != null) {
		if (!vActivePanel.isNewThread()) {
		    V2CThreadItem vtiItem = vActivePanel.getThreadItem();
		    if (vtiItem.is2ch()) {
			bMoritapoEnabled = V2C2chBBS.isMoritapoLoggedIn();
		    }
		}
	    }
	    V2CAction.setEnabled("GetThreadWithMoritapo", bMoritapoEnabled);
	}

	public void mouseReleased(MouseEvent me) {
	    super.mouseReleased(me);

	    Dimension vDim = me.getComponent().getSize();
	    int x = me.getX();
	    int y = me.getY();
	    // Releases outside the button are ignored.
	    if ((x < 0) || (x >= vDim.width)
		|| (y < 0) || (y >= vDim.height)) {
		return;
	    }

	    String sActionName = V2CMouseClickManager.checkClickAction("TU", me);
	    if (sActionName == null) {
		return;
	    }

	    // tC, tR and tA open the tab list in different ways; tU updates the active panel or opens
	    // the top history item when no tabs exist; tN looks for the next thread; tS starts auto
	    // reload.
	    if (sActionName.equals("tC")) {
		V2CThreadTabList.openThreadTabList(true, true, false);
	    } else if (sActionName.equals("tR")) {
		V2CThreadTabList.openThreadTabList(false, true, true);
	    } else if (sActionName.equals("tA")) {
		V2CThreadTabList.openThreadTabList(true, true, true);
	    }

	    V2CThreadPanel vActivePanel = V2CThreadPanel.getActivePanel();
	    if (sActionName.equals("tU")) {
		if (vActivePanel !=  null) {
		    vActivePanel.updateThreadExplicit();
		} else if (V2CMain.getDisplayPane().getPanelCount() == 0) {
		    V2CThreadViewHistory.openTopItem();
		}
	    } else if (sActionName.equals("tN")) {
		if (vActivePanel != null) {
		    vActivePanel.filterNextThread(false);
		}
	    } else if (sActionName.equals("tS")) {
		if (vActivePanel != null) {
		    vActivePanel.startAutoReload(true);
		}
	    }
	}
    }
}
