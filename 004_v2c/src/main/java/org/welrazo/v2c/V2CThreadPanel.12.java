package org.welrazo.v2c;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class V2CThreadPanel extends V2CAbstractThreadPanel implements FocusListener
{
    static final HashMap hmOpenThread = new HashMap();

    private static class CCHInfo
    {
	volatile boolean bCalculating;
	volatile boolean bNewRequest;
	volatile boolean bContentChanged;
	volatile boolean bWritePreviewChanged;
	volatile int nMinCalculationRequest = -1;

	/**
	 * Clears the pending request so that only requests arriving after this point are seen as new.
	 * -1 again means no minimum is pending.
	 */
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

	/**
	 * Returns whether a calculation was already running. A false return means this caller has just
	 * claimed the calculation and must call calcFinished when done; a true return means the
	 * running calculation will see bNewRequest.
	 */
	synchronized boolean setCondition(boolean bPickChangedCondition,
					  boolean bPickWritePreviewChangedCondition,
					  boolean bCleanup, int nInfo)
	{
	    // A cleanup request marks everything changed and restarts from index 0, ignoring the
	    // caller's flags and nInfo.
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
		// Keeps the smallest requested index, with -1 meaning none is pending. Requests 12 then 5
		// give 5, and a later 9 leaves it at 5.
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

    final V2CProgressState psProgState = new V2CProgressState();
    boolean bUpdateRequest;
    boolean bWithTab;
    boolean bAutoLoad;
    boolean bTitleUnknown;
    boolean bReallyJumpToNewResTop;
    boolean bFocusRequestAfterUpdate;

    int nResNumToGo;

    volatile V2CAutoReloader vAutoReloader;

    boolean bPageBottomDisplayed;

    V2CTwitterUserStream vTwitterUserStream;

    private class TabTextSetter extends Thread {
	V2CTabbedPane vTabbedPane;
	boolean bTitleKnown;
	TabTextSetter(V2CTabbedPane vPane, boolean bResult) {
	    vTabbedPane = vPane;
	    bTitleKnown = bResult;
	}

	public void run() {
	    // Does nothing when the title is still unknown, leaving bTitleUnknown set.
	    if (bTitleKnown) {
		bTitleUnknown = false;
		vTabbedPane.titleChanged(V2CThreadPanel.this);
		V2CMain.setNameOnTitleBar(vtiThreadItem);
	    }
	}
    }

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

		// Resumes the user stream only if the caller paused it for this fetch, and does so even
		// when the fetch fails.
		if (bTUSPaused) {
		    ((V2CTwitterThreadRes) V2CThreadPanel.this.vtrThreadRes).requestPauseUserStream(false);
		}
	    }
	}
    }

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

		// A null objWait means no caller is waiting on this update, and only then is the progress
		// bar shown.
		if (objWait == null) {
		    V2CProgressBar.setState(V2CThreadPanel.this, psProgState);
		}

		// While auto reloading, jump if configured to, or if auto scrolling is running and not
		// paused. Otherwise jump only when no specific res was requested (nResNumToGo < 0) and
		// automatic jumping is on.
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
		if (bExplicit) {
		    bFocusRequestAfterUpdate = true;
		}

		vtrThreadRes.updateThread(thLocalThread, bExplicit);
		if (vtrThreadRes.getNumResAfterNewMark() > 0) {
		    int nNewMarkPos = vtrThreadRes.getNewMarkPos();

		    // The new-res threshold moves to the new mark only with auto threshold enabled and the
		    // item not marked unread.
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
		// A user stream stored in the field while updating takes precedence over the
		// constructor's. The field is cleared so that stream is handed to notifyWaitingThread once
		// only.
		V2CTwitterUserStream _cbTwitterUserStream =
		    vTwitterUserStream;
		if (_cbTwitterUserStream != null) {
		    vTwitterUserStream = null;
		} else {
		    _cbTwitterUserStream = cbTwitterUserStream;
		}
		// The updating flag is cleared before the waiting thread is notified, so a woken waiter
		// does not see the panel still updating.
		setUpdating(false);
		notifyWaitingThread(objWait, _cbTwitterUserStream);
		autoFavoriteRegister();

		checkResWithNGFile();
		vtrThreadRes.checkAfterUpdate(objWait != null);
	    }

	    checkNewTweets();

	    if (isAutoReloading()) {
		if ((vtrThreadRes.hasUpdateSucceeded())
		    || vAutoReloader.continueAfterError()) {
		    // Passes the count of res from the new mark to the end and the number of visible
		    // lines. For example, 600 px of drawing height with a lineHeight of 20 gives 30.
		    vAutoReloader.requestNextReload(V2CThreadPanel.this,
						    vtrThreadRes.getNRes()
						    - vtrThreadRes.getNewMarkPos(),
						    (getDrawingHeight(false) / lineHeight));
		} else {
		    // Auto reload stops when the update failed and the reloader does not continue after
		    // errors. It moves on to the next thread only if the thread was reported not active
		    // and a controller is attached.
		    vAutoReloader.stop(V2CThreadPanel.this);

		    if ((vtrThreadRes.wasNotActive())
			&& (vAutoReloadController != null)) {
			vAutoReloadController.setNextThread(true);
			searchNextThreadAndStartAR();
		    }
		}
	    }

	    boolean bTitleAdded = true;
	    if (bTitleUnknown) {
		bTitleAdded = setTabText();
	    }

	    if (bTitleAdded) {
		loadRecentImages();
	    }

	    vtiThreadItem.getBoardItem().checkNGIDAdded();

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
		// Only a local load decides the jump here. The completion work in the finally block is
		// also skipped for remote parsing.
		if (!bRemote) {
		    bReallyJumpToNewResTop =
			((nResNumToGo < 0)
			 && jumpToNewResAutomatically()
			 && V2CThreadPanel.this.vtiThreadItem.getUnreadAndUndisplayed());
		}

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
		if (!bRemote) {
		    setUpdating(false, true, false);
		    notifyWaitingThread(objWait, cbTwitterUserStream);
		    vtrThreadRes.checkReply(false);
		    autoFavoriteRegister();
		    subjectTxtChanged(null);
		    checkNewTweets();
		}

		// Runs for both local and remote parsing, even if parsing threw.
		V2CThreadPanel.localLogLoaded();
	    }

	    addTweet(vNewTweetMap, bNewDirectMessage);

	    vtiThreadItem.getBoardItem().checkNGIDAdded();

	    processAutoReloadAndReplayRequest();
	}
    }

    private static class LoadUnloadedThreads implements Runnable
    {
	final V2CThreadPanel[] vlThreadPanel;

	int iIndex;

	LoadUnloadedThreads(ArrayList vThreadPanels) {
	    vlThreadPanel =
		(V2CThreadPanel[]) vThreadPanels.toArray(new V2CThreadPanel[vThreadPanels.size()]);
	}

	public void run() {
	    V2CThreadPanel[] vlPanel = vlThreadPanel;
	    final int nLength = vlPanel.length;

	    // Each run loads at most one panel with a tab that is still marked for auto load, and it
	    // records where the next run resumes. Clearing bAutoLoad keeps a panel from being loaded
	    // twice.
	    for (int i = iIndex; i < nLength; ++i) {
		V2CThreadPanel vPanel = vlPanel[i];

		if (vPanel.bWithTab && vPanel.bAutoLoad) {
		    iIndex = i + 1;

		    vPanel.bAutoLoad = false;
		    vPanel.displayThread(false);

		    return;
		}
	    }

	    // Reached when no panel is left to load, which releases the shared loader.
	    V2CThreadPanel.iLoadUnloadedThreads = null;
	}
    }

    private static LoadUnloadedThreads iLoadUnloadedThreads;

    private static class RecalcByResize implements Runnable
    {
	int iLastIndex;

	RecalcByResize(V2CThreadPanel vPanel) {
	    int n = V2CMain.getDisplayPane().indexOfPanel(vPanel);
	    // Scanning starts from this panel's index, or 0 if it is not shown.
	    iLastIndex = ((n >= 0)? n : 0);
	}

	public void run() {
	    V2CThreadViewPane vPane = V2CMain.getDisplayPane();
	    final int nCount = vPane.getPanelCount();

	    if (nCount > 0) {
		for (int i = 0; i < nCount; ++i) {
		    // Wraps around the panel list. With 5 panels and a start of 3, the order is 3, 4, 0,
		    // 1, 2.
		    V2CPanel vPanel = vPane.getPanelAt((i + iLastIndex) % nCount);

		    if (vPanel instanceof V2CThreadPanel) {
			boolean bChanged =
			    ((V2CThreadPanel) vPanel).checkWidthChange(false);

			if (bChanged) {
			    iLastIndex = i + 1;

			    // Only one changed panel is handled per run, and the rest are left to a later
			    // event so the event thread is not held for all panels.
			    SwingUtilities.invokeLater(this);
			    return;
			}
		    }
		}
	    }

	    vRecalcByResize = null;
	}
    }
    private static RecalcByResize vRecalcByResize;

    static class TPIterator
    {
	final Iterator itOpenPanels;

	TPIterator() {
	    HashSet hsOpenPanels = new HashSet();

	    // Takes a snapshot under the map's lock and removes entries whose referent is no longer a
	    // panel. Later iteration uses the copy, so changes to the map do not affect it.
	    synchronized (hmOpenThread) {
		Iterator itAllPanels = hmOpenThread.values().iterator();
		while (itAllPanels.hasNext()) {
		    Reference ref = (Reference) itAllPanels.next();
		    Object obj = ref.get();
		    if (obj instanceof V2CThreadPanel) {
			hsOpenPanels.add(obj);
		    } else {
			itAllPanels.remove();
		    }
		}
	    }

	    itOpenPanels = hsOpenPanels.iterator();
	}

	public boolean hasNext() {
	    return itOpenPanels.hasNext();
	}

	public V2CThreadPanel next() {
	    return (V2CThreadPanel) itOpenPanels.next();
	}
    }

    V2CAutoReloadController vAutoReloadController;

    private class VSBPopupListener extends V2CPopupListener
    {
	VSBPopupListener() {
	    super(null, V2CThreadPanel.this);
	}

	JPopupMenu getPopupMenu(MouseEvent e) {
	    // The scrollbar popup menu is offered only in mode 0 with the vertical scrollbar enabled.
	    if ((nMode == 0) && jsbVertical.isEnabled()) {
		return V2CMain.getPopupMenu("ThreadPanelSB");
	    }

	    return null;
	}
    }

    private static class UpdateButtonListener extends V2CPopupListener
    {
	UpdateButtonListener() {
	    super("UpdateThread");
	}

	void setupAction(MouseEvent me) {
	    // Enabled only for an active, non-new 2ch thread while logged in.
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
	    // A release outside the button's bounds, for example after dragging off it, triggers no
	    // action.
	    if ((x < 0) || (x >= vDim.width)
		|| (y < 0) || (y >= vDim.height)) {
		return;
	    }

	    String sActionName = V2CMouseClickManager.checkClickAction("TU", me);
	    if (sActionName == null) {
		return;
	    }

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
