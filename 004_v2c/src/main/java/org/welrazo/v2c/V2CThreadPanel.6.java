package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import javax.swing.SwingUtilities;

public class V2CThreadPanel extends V2CAbstractThreadPanel implements FocusListener
{
	boolean bDisplayed;
	boolean bFiltered;
	boolean bAutoLoad;
	int nThreadResState;
	boolean bGoToLastViewPosition;
	boolean bGoToLastViewPosition2;
	boolean bGoForward;
	boolean bReallyJumpToNewResTop;
	boolean bGoToBottomRequest;
	boolean bTwitterDAFG;
	int nResNumToGo;
	Color cTabBGColorWithReply;
	V2CIDHighlightItem[] vIDHighlightTabImages;
	V2CResLabel[] vResLabelTabImages;
	V2CNameKeywordHighlightItem[] vNameKWTabImages;
	V2CKeywordHighlightItem[] vMsgKWTabImages;
	boolean bPanelCreated;
	boolean bInPanelCreated;
	int nLastContentWidth = -1;
	private final CCHInfo cchInfo = new CCHInfo();
	V2CAutoReloadController vAutoReloadController;
	boolean bAutoReloadControllerShown;
	V2CReplayController vReplayController;
	boolean bReplayControllerShown;

	private void loadRecentImages0()
	{
		long lRecentTime = V2CLink.getAutoDownoadImage();
		int nImageNumLimit = V2CLink.getMaxAutoDLImageNum();
		// The script sees the recent-time window in whole days: 172,800,000 ms becomes 2. The
		// result is widened back to long milliseconds.
		int[] nLimits = { (int)(lRecentTime/(24*3600*1000)), nImageNumLimit };
		if (V2CImageCacheScript.getLimits(this, nLimits)) {
			lRecentTime = ((long)nLimits[0])*(24*3600*1000L);
			nImageNumLimit = nLimits[1];
		}
		boolean bAll = bAutoDownloadBeIcon;
		boolean bIcon = bTwitter && V2CTwitterBBS.getAutoDownloadIcon(vtiThreadItem);
		boolean bAllRecent = (lRecentTime > 0);
		if (!bAll && !bAllRecent && !bIcon)
			return;
		long lRecentDate = System.currentTimeMillis() - lRecentTime;

		ArrayList<Object> vImages = new ArrayList<Object>();
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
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
			boolean bRecent = (bAllRecent && item.getTime() >= lRecentDate);
			if (!bRecent && !bAll)
				continue;
			V2CTextSegment[] segments = item.getMessages();
			// The segment count is read inside the lock so it matches the array being walked.
			synchronized(segments) {
				int nSegments = item.getMessageCount();
				for (int j = 0; j < nSegments; ++j) {
					V2CTextSegment segment = segments[j];
					switch (segment.getType()) {
					case 8:	// link
						// Image links are taken only from res inside the recent window, SSSP icons
						// only when bAll is set.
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

		// A limit of zero or less means no limit.
		if (nImageNumLimit <= 0)
			nImageNumLimit = vImages.size();

		ArrayList<V2CLink.ImageLoadEntry> vEntries = new ArrayList<V2CLink.ImageLoadEntry>();
		// Walks backwards so the newest res fill the limit first; profile icons are stored as
		// Strings and never count toward it.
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
			V2CLink.ImageLoadEntry imgInfo = V2CLink.createImageLoadEntry(sURL, false, new V2CThreadAndRes(vtrThreadRes, nResNo), true);
			if (imgInfo == null)
				continue;
		  // A repeated entry is moved to the end rather than added twice; a repeated link still
		  // counts toward the limit.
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
		// Records what was set before clearing, so the tab is repainted only when something
		// changed and the history is notified only for a reply colour.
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
		// Null-safe change test; nothing is repainted or notified when the colour is unchanged.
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
		// An array holding only nulls is stored as null so that hasTabImage reports only images
		// that can be drawn.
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
		// Returns early only when no ID highlights are given, because a freshly built array is
		// never identical to the stored one.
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
						// Right-aligned images measure the offset from the right edge: a tab width
						// of 100, an offset of 4 and an image width of 16 give 80.
						if (im.getTabImageRight())
							nOffset = tab.width-nOffset-nWidth;
						nOffset += tab.x;
						int nTop = tab.y+((tab.height-nHeight)/2);
						si.draw(g, nOffset, nTop);
					}
				}
			}
		} finally {
			// Restores the caller's clip even when drawing throws.
			g.setClip(oldClip);
		}
	}

	void contentChanged(int nMinCalc)
	{
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		nThreadResState = vtrThreadRes.getState();
		if (vThreadStyle.getRecalcOnUpdate())
			nMinCalc = 0;
		else if (vThreadStyle.isNewResStyleDefined()) {
			int newmarkpos = vtrThreadRes.getNewMarkPos();
			// With a new-res style, recalculation must start no later than the new mark, capped at
			// nLastNResLocal.
			if (newmarkpos != nLastNResLocal) {
				if (newmarkpos > nLastNResLocal)
					newmarkpos = nLastNResLocal;
				if (newmarkpos < nMinCalc)
					nMinCalc = newmarkpos;
			}
		}
		if (nMinCalc < nMaxCalculatedRes)
			nMaxCalculatedRes = nMinCalc;
		// The display index is rebuilt while loading is unfinished or when some res are not yet
		// calculated.
		boolean bResetDisplay = (vtrThreadRes.getState() < 4) || (nMaxCalculatedRes < vtrThreadRes.getNRes());
		if (bResetDisplay)
			fillDisplayIndex();
		contentHeightChanged(true,bNewThread,nMinCalc);
		if (bResetDisplay) {
			// Filtered or non-default modes need a full display reset, deferred until later.
			if (bFiltered || nMode != 0)
				resetDisplayLater();
		}
	}

	boolean contentHeightChangedIfWidthChanged()
	{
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
		if (!bForce && !bDrawWritePreview)
			return false;
		bImageChanged = true;
		return contentHeightChanged(false,true,nMaxCalculatedRes);
	}

	boolean contentHeightCompletelyChanged()
	{
		return contentHeightChanged(true,true,true,0);
	}

	boolean contentHeightChanged()
	{
		return contentHeightChanged(true,false,false,0);
	}

	boolean checkContentHeight()
	{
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

		// A panel one pixel high or less is calculated but not drawn.
		if (nThreadDisplayHeight <= 1)
			return true;

		if (bHasContent) {
			// Update screen
			if (SwingUtilities.isEventDispatchThread())
				drawGraphicsAfterContentChange(nContentHeight);
			else {
				// Off the event dispatch thread the height is captured now and drawn later on that
				// thread.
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
		// A width change invalidates all line layout, so the whole thread and the write preview
		// are recalculated from res 0.
		if (nWidth != nLastContentWidth) {
			clearLayoutInfo();
			bContentChanged = bWritePreviewChanged = true;
			nMinCalc = 0;
		}
		nLastContentWidth = nWidth;

		CCHInfo cchInfo = this.cchInfo;
		// setCondition returns true when another thread is already calculating; the request is
		// merged into its pending conditions and picked up by that thread's loop.
		if (cchInfo.setCondition(bContentChanged,bWritePreviewChanged,bResetAll,nMinCalc)) {
			// Another process is working for me
			return false;
		}
		try {
			Graphics2D g = getBufferGraphics();
			if (null == g)
				g = (Graphics2D)getGraphics(); // getBufferGraphics() may fail
			// Keeps recalculating while requests merged in by other threads are pending; each pass
			// takes a snapshot and then resets it under the lock.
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
				// The layout width never falls below nDefMinWidth, even when no drawing area is
				// known.
				int nThreadDisplayWidth = (rDrawingArea != null && rDrawingArea.width >= nDefMinWidth)
					? rDrawingArea.width : nDefMinWidth;
				int nLeft = (rDrawingArea != null) ? rDrawingArea.x : 0;

				if (bContentChanged2 || bNewThread) {
					calcSize(g, nLeft, nThreadDisplayWidth, nMinCalculationRequest2);
				}

				if (bWritePreviewChanged2) {
					if (!bPopup && bDrawWritePreview) {
						nBoxRightEdge = 0;
						int nHH0 = vThreadStyle.getPreviewMarkStyle();
						int nH = calcRectSize(g, nHH0, nContentHeight0, nLeft, nThreadDisplayWidth, 4);
						int nRes = vtiThreadItem.getNRes();
						V2CResItem vtiWriteItem = getResItemForWritePreview(nRes);
						if (null != vtiWriteItem) {
							nH = calcSize(g, nRes, vtiWriteItem, nH, nLeft, nThreadDisplayWidth, true);
							ilPreviewLayoutInfo = nllLayoutInfo[nRes];
						}
						nWritePreviewHeight = nH - nContentHeight0;
						// The write preview's height is stored in the slot just past the last res.
						nlNLines[nRes] = nWritePreviewHeight;
					} else {
						nWritePreviewHeight = 0;
					}
				}
				nContentHeight = nContentHeight0 + nWritePreviewHeight;
				if (null != g)
					g.dispose();
				// The height counts as calculated only once a real width is known.
				if (nLastContentWidth > 0)
					bContentHeightCalculated = true;
			}
		} finally {
			// Runs in finally so that an exception during layout does not leave later requests
			// being merged into a calculation that no longer runs.
			cchInfo.calcFinished();
		}
		return true;
	}

	void checkThumbnail(int nMinCalcResNum)
	{
		int nCalcTime = this.nCalcTime;
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		boolean bFromNewest = getShowFromNewest();
		int[] nlDisplayIndex = this.nlDisplayIndex;
		int nDisplayIndex = this.nDisplayIndex;
		boolean bAnythingHappen = false;
		for (int i = 0; i < nDisplayIndex; ++i) {
			int nRes = nlDisplayIndex[i];
			// The display index is ordered in display direction, so scanning stops at the first
			// res beyond nMinCalcResNum.
			if (bFromNewest ? nRes < nMinCalcResNum : nRes > nMinCalcResNum)
				break;
			V2CResItem vtiResItem = vtrThreadRes.getResItem(nRes);
			if (vtiResItem == null)
				continue;
			if (vtiResItem.checkThumbnail(nCalcTime)) {
				// -1 marks the res for height recalculation.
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
		int nNewThreadResState = vtrThreadRes.getState();
		final int nNewMark = vtrThreadRes.getNewMarkPos();
		final int nNRes = vtrThreadRes.getNRes();
		int nNewResNum = vpCurrentPos.iRes;
		// Keeps child popups open while the scroll position changes; the finally block always
		// clears the flag.
		bSuppressCloseChildPopups = true;
		try {
			setVerticalScrollBar();
			setHorizontalScrollBar();
			// The local copy keeps the value from before the field is cleared below, so the
			// Twitter jump further down is skipped whenever this call restores a remembered
			// position.
			boolean bGoToLastViewPosition = this.bGoToLastViewPosition;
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
					// Jumps only once per panel, and only after the whole timeline has been
					// loaded.
					bTwitterDAFG = true;
					bReallyJumpToNewResTop = false;
					if (getShowFromNewest())
						goToPageTop(true);
					else
						goToPageBottom(true);
				}
				if (bReallyJumpToNewResTop) {
					bReallyJumpToNewResTop = false;
					if (nNewMark > 0 && nNewMark < nNRes) {
						resetDisplay();
						if (getShowFromNewest()) {
							goToResNumber(nNRes - 1,0);
						} else {
							// Leaves at least three lines, or the new-mark height if larger,
							// visible above the first new res.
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
			// Repaints when first shown, when anything moved, when a new mark is drawn, when the
			// content ends within the visible area, or in states 2 or 4.
			forceRepaint();
		}
	}

	/**
	 *  Schedule memorizing view position, to be used for the next time of contentHeightChanged().
	 */
	void reserveViewPosition()
	{
		// Blocks until the event dispatch thread has run the task; SwingUtilities.invokeAndWait
		// throws an Error when called on that thread itself. Interruption and task exceptions are
		// ignored.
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
		if (bClosed)
			return;
		int nNewDisplayWidth = getWidth();
		int nNewDisplayHeight = getHeight();
		nThreadDisplayHeight = nNewDisplayHeight;
		rDrawingArea = null;
		// Loading is deferred until the panel is actually showing, and happens once.
		if (bAutoLoad && isShowing()) {
			bAutoLoad = false;
			displayThread(false);
		}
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
		// Calculates the first height for a panel that has not been displayed and is not updating.
		if (!bDisplayed && !bUpdating && !bContentHeightCalculated)
			contentHeightChanged();
		if (bGoToBottomRequest) {
			bGoToBottomRequest = false;
			goToPageBottom(true);
		}
		// The script hook runs once per panel; a failure is only printed so that layout can still
		// finish.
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
		// A null board applies to every panel; panels still waiting to load skip this.
		if (bAutoLoad || (bi != null && bi != vtiThreadItem.getBoardItem()))
			return;
		rememberViewPosition();
		bStyleChanged = true;
	}

	void resetKeywordHighlight()
	{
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
		rememberViewPosition();
		vtrThreadRes.ngWordCleared();
		bGoToLastViewPosition = true;
		contentHeightChanged();
		resetStatusString();
	}

	void applyNGKWord(boolean bApplyNGWord, boolean bAllowUselessNG, boolean bAllowException)
	{
		closeChildPopups(true);
		// The view position is remembered before the NG state changes so it can be restored after
		// the heights are recalculated.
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
}
