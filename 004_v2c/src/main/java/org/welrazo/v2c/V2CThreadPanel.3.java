package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

// This file holds one section of the V2CThreadPanel class. It covers the thread panel's
// startup, Twitter timer handling, component and popup wiring, saving of panel state,
// and the static broadcast helpers that update every open thread panel.
// Members from other sections that this code uses:
//   static V2CThreadPanel getOpenPanel(V2CThreadItem item)
//   static TPIterator getTPIterator()
//   static V2CThreadPanel[] getActivePanels()
//   void revertDisplayIndices()
//   void recalcTweetsOfUserID(long l)
//   void updateTweetFavoritedState(long l, V2CTwitterUser user, boolean z, Map map)
//   void addTwitterRetweet(long l, V2CTwitterUser user, Map map)
//   void updateTweetDeleteState(long l, boolean z, boolean z1)
//   void restoreViewPosition(int i)
//   void displayThread(boolean z)
//   void autoUpdateThread()
//   void openWritePanel()
//   void closeWritePanel(boolean z)
//   boolean isAutoReloading()
//   void stopAutoReload()
//   boolean checkWidthChange(boolean z)
//   class PanelPopupListener extends V2CAbstractThreadPanel.PopupListener
public class V2CThreadPanel extends V2CAbstractThreadPanel implements FocusListener {
	boolean bTabLocked;
	V2CRefRankingPanel vRefRankingPanel;
	V2CWritePanel vwpWritePanel;
	Timer tTwitterReloadTimer;

	final V2CProgressState psProgState = new V2CProgressState();

	boolean bPanelCreated;
	boolean bInPanelCreated;
	boolean bDisplayed;
	boolean bSaveRequest;
	boolean bNew;

	boolean bWithTab;
	boolean bAutoLoad;

	boolean bLoadOnly;
	boolean bGoForward;
	boolean bGoToLastViewPosition;
	int nResNumToGo;

	ComponentListener clComponentListener;

	static final HashMap hmOpenThread = new HashMap();
	
	private class VSBPopupListener extends V2CPopupListener {
		VSBPopupListener() {
			super(null, V2CThreadPanel.this);
		}
		JPopupMenu getPopupMenu(MouseEvent me) {
			// The scrollbar popup is offered only in mode 0 while the scrollbar is enabled.
			return nMode == 0 && jsbVertical.isEnabled() ? V2CMain.getPopupMenu("ThreadPanelSB") : null;
		}
	}

	/**
	 * Snapshot of the live panels. Entries whose reference was cleared, or holds anything other
	 * than a V2CThreadPanel, are pruned while the lock is held. The callers then walk the copy
	 * outside the lock, so a panel may open or close during a broadcast without touching the map
	 * being iterated.
	 */
	static class TPIterator {
		final Iterator itOpenPanels;

		TPIterator() {
			HashSet hsOpenPanels = new HashSet();
			synchronized (hmOpenThread) {
				Iterator itR = hmOpenThread.values().iterator();
				while (itR.hasNext()) {
					Object panel = ((Reference)itR.next()).get();
					if (panel instanceof V2CThreadPanel)
						hsOpenPanels.add(panel);
					else
						itR.remove();
				}
			}
			itOpenPanels = hsOpenPanels.iterator();
		}
		public boolean hasNext() { return itOpenPanels.hasNext(); }
		public V2CThreadPanel next() {
			return (V2CThreadPanel)itOpenPanels.next();
		}
	}

	static void favoriteRegistrationChanged(V2CThreadItem vti) {
		V2CThreadPanel panel = getOpenPanel(vti);
		if (panel != null)
			V2CMain.getDisplayPane().iconUpdated(panel);
	}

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
			// Only panels shown in a tab count.
			if (vPanel.bWithTab && vPanel.isTwitter() &&
				vPanel.cTLType == cTLType)
				return true;
		}
		return false;
	}

	static void twitterFavoritedChanged(long nTweetID,
		V2CTwitterUser vFavBy, boolean bFavorited,
		Map mThreadAndTweetID) {
		V2CThreadPanel vPanel;
		TPIterator itrTPanels = getTPIterator();
		while (itrTPanels.hasNext()) {
			vPanel = itrTPanels.next();
			// Panels still waiting for their deferred load are skipped. Each update is wrapped
			// separately, so one failing panel does not stop the others.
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
			// Display indices are reverted on loaded panels first. Then every active Twitter panel
			// is repainted; empty slots in the active array are skipped.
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
			// Search threads are excluded from the per-user recalculation.
			if (vPanel.bAutoLoad ||
				!vPanel.isTwitter() ||
				V2CTwitterBBS.isSearchThread(vPanel.
					getThreadItem()))
				continue;
			vPanel.recalcTweetsOfUserID(nUserID);
		}
	}

	/**
	 * Looks for the tweet in every loaded Twitter panel except tiExcludeThread. A match in an
	 * ordinary timeline is returned at once. Otherwise a hidden-thread match wins over a
	 * search-thread match. Only the first match of each of those two kinds is kept.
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
			// A tabbed panel that has not been displayed yet would add no URLs, so its icons would
			// be deleted. The whole cleanup is abandoned instead.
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
		// New-thread panels never expand res anchors. Twitter uses its reply-expansion default,
		// auto-reload or replay requests use the auto reloader's default, and others use the panel
		// default.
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
				// The inner layout table is allocated only when anchors are expanded.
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
			V2CThreadPanel vPreviousPanel = vThreadOpenRequest.getPreviousPanel();
			if (vPreviousPanel != null && vPreviousPanel.bOneLineMode)
				bOneLineMode = true;
		}
		vNormalThreadStyle = V2CThreadStyle.getStyle(vtiThreadItem);
		vThreadStyle = bOneLineMode ?
			V2CThreadStyle.getShortStyle() :
			vNormalThreadStyle;
		getDefaultResStyle(true);
		if (vtiThreadItem == null)
			return;
		nResNumToGo = vThreadOpenRequest != null ? vThreadOpenRequest.getResNumToGo() : -1;
		// Without a target res number, a thread that already has fetched res reopens at its last
		// view position.
		if (nResNumToGo < 0) {
			if (vtiThreadItem.getNResGet() > 0) {
				bGoToLastViewPosition = true;
				bGoForward = true;
			}
		}
		V2CProperty vProperty = vtiThreadItem.getProperty();
		int nTruncatedTweetCount;
		if (bTwitter) {
			nTruncatedTweetCount =
				vProperty.getInt("Twitter.TruncatedTweetCount:");
			// The count is removed once read, so the truncation shift is applied to this load
			// only.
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
				// Stored as (top res, top offset) pairs, at most 100 ints, so at most 50
				// positions. An odd trailing value is ignored.
				int nSize = nlFreezePos.length / 2;
				vpFreezePos =
					new V2CAbstractThreadPanel.ViewPosition[nSize];
				for (int i = 0; i < nSize; ++i) {
					int nTopRes = nlFreezePos[i * 2];
					int nTopOffs = nlFreezePos[i * 2 + 1];
					// Shifts saved freeze positions past the tweets cut from the front. With 20
					// truncated, top res 25 becomes 5. Top res 10 is gone and becomes -1 with
					// offset 0.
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
		if (bTwitter) {
			vNGTwitterUserSet = new V2CNGTwitterUserSet(vProperty);
			vNGTwitterClientSet = new V2CNGTwitterClientSet(vtiThreadItem);
			vTweetFilter = V2CTweetFilter.restoreFilter(vtiThreadItem, this);
			vThreadFilterSelector = new V2CThreadFilterSelector(this, vTweetFilter,
				nFreezeDelta, vpFreezePos);
			add(vThreadFilterSelector.getPanel());
		}
		iBookMark = vProperty.getInt("ThreadView.BookMark:", -1);
		addFocusListener(this);
		setFocusable(true);
		createComponents();
		V2CInputMap.setKeyBind(this, JComponent.WHEN_FOCUSED, "ThreadView");
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, V2CDropTargetListener.getInstance());
		dScale = 1.0;
		fBoldOffset = 1f;
		vtrThreadRes = vtiThreadItem.getBBS().
			createNewThreadRes(this);
		if (vThreadOpenRequest != null) {
			vtrThreadRes.setOriginalLink(vThreadOpenRequest.getOriginalLink());
		}
		if (bNewThread)
			openWritePanel(); //bScrollLockとかは?
		startTwitterTimer();
	}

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

	void startTwitterTimer() {
		if (!bTwitter)
			return;
		boolean bStartUserStream = updatingByTwitterUserStream();
		int nUpdateInterval = bStartUserStream ?
			0 : V2CTwitterBBS.getUpdateInterval(vtiThreadItem);
		// The interval is in seconds: 60 becomes 60000 ms. A user-stream panel gets 0, which drops
		// the timer and leaves updates to the stream.
		nUpdateInterval *= 1000;
		Timer tTimer = tTwitterReloadTimer;
		if (nUpdateInterval > 0) {
			if (tTimer != null) {
				// A running timer with the same delay is left alone so its current countdown is
				// not reset.
				if (nUpdateInterval == tTimer.getDelay()) {
					if (tTimer.isRunning())
						return; //既に同じ設定で走っていた
				} else {
					tTimer.stop();
					tTimer.setDelay(nUpdateInterval);
					// The initial delay is changed too, so the first tick after a restart waits a
					// full interval.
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
			// Only a panel in a tab polls. After detouch clears bWithTab, this call never restarts
			// the timer.
			if (bWithTab)
				tTimer.start();
		} else {
			if (tTimer != null) {
				tTimer.stop();
				tTwitterReloadTimer = null;
			}
			((V2CTwitterThreadRes)vtrThreadRes).
				checkStream(bStartUserStream);
		}
	}
	
	void checkTwitterTimer() {
		// A stopped timer is not restarted while an update is in progress.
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

	void addAllTwitterUserIcons(HashSet hsURL) {
		if (!bTwitter)
			return;
		V2CTwitterThreadRes vtrThreadRes =
			(V2CTwitterThreadRes)this.vtrThreadRes;
		V2CTweetItem tiTweet;
		// Null tweet items are skipped. Both the author's and the retweeter's profile image URLs
		// are collected.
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
	 * Produces "T:" or "Tl:" (when locked), followed by the board URL and the dat name. New
	 * threads and boards without saved history give null.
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

	public void detouch() {
		// The bClosed check makes a repeated detouch of a new-thread panel a no-op. Its entry is
		// removed from the open map and from history only once.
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
			// While quitting, the thread res is notified of the detach. Otherwise the created flag
			// is reset, unless creation is still under way.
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

	public void saveState() {
		// A panel still waiting for its deferred load was never displayed, so it has nothing to
		// save.
		if (bAutoLoad)
			return;
		synchronized(this) {
			// A save during an update is deferred by setting bSaveRequest. The flag is read and
			// written under the panel lock.
			if (bUpdating) {
				bSaveRequest = true;
				return;
			}
			bSaveRequest = false;
		}
		// A new-thread panel saves only through its write panel, which is closed if it sits in a
		// window.
		if (bNewThread) {
			if (vwpWritePanel.isInWindow())
				closeWritePanel(false);
			else
				vwpWritePanel.saveState();
			return;
		}
		saveMiscPanelConf();

		V2CThreadItem vti = vtiThreadItem;
		if (vti.getNRes() == 0 || nDisplayIndex == 0) {
			return;
		}
		// If the thread was never displayed but has unread res, the saved position becomes the
		// new-res threshold. The offset is two lines, or 20 px while lineHeight is still unknown.
		if (!bDisplayed) {
			if (vti.getUnread()) {
				vpCurrentPos.setPosition(vti.getNewThreshold(),
					2 * (lineHeight > 0 ? lineHeight : 10));
				saveViewPosition();
			}
			return;
		}
		// Load-only panels keep the previously saved position and hide cache.
		if (!bLoadOnly) {
			saveViewPosition();
			vtrThreadRes.saveResHideCache();
		}
		if (bWritePanelShown) {
			closeWritePanel(false);
		}
	}

	class ThreadPanelComponentAdapter extends ComponentAdapter {
		public void componentResized(ComponentEvent ce) {
			// The deferred load runs on the first resize or show that finds the panel actually
			// showing. bAutoLoad is cleared first, so it runs once.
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
			// Hiding the panel stops its timer and closes child popups, so they do not outlive the
			// visible view.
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
	
}
