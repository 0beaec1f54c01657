/*
 * Holds the options for one request to open or refresh a thread panel. Setters fill it in and
 * getters read it back. Most values are flags that default to false. The tab index, the pane
 * indexes and the response numbers to jump to or mark default to -1, and loading defaults to on. A
 * few accessors do more than store: setting the previous panel also copies its write-panel flag,
 * the replay flag can be read and cleared in one call, and duplicate makes a shallow copy that can
 * then be changed apart from the original.
 */
package org.welrazo.v2c;

import java.util.Map;

public class V2CThreadOpenRequest implements Cloneable {
	boolean bOpenLater;

	void setOpenLater(boolean bOpenLater) {
		this.bOpenLater = bOpenLater;
	}

	boolean getOpenLater() {
		return this.bOpenLater;
	}

	V2CNextThreadPanel vNextThreadPanel;

	void setNextThreadPanel(V2CNextThreadPanel vNextThreadPanel) {
		this.vNextThreadPanel = vNextThreadPanel;
	}

	V2CNextThreadPanel getNextThreadPanel() {
		return this.vNextThreadPanel;
	}

	V2CThreadPanel vNewThreadPanel;

	void setNewThreadPanel(V2CThreadPanel vNewThreadPanel) {
		this.vNewThreadPanel = vNewThreadPanel;
	}

	V2CThreadPanel getNewThreadPanel() {
		return this.vNewThreadPanel;
	}

	V2CThreadPanel vtpPrevious;

	boolean bWritePanelShown;

	/**
	 * The write-panel flag is copied only from a non-null panel. Passing null clears the panel
	 * reference but keeps whatever flag was copied earlier.
	 */
	void setPreviousPanel(V2CThreadPanel vtpPreviousParam) {
		this.vtpPrevious = vtpPreviousParam;
		if (vtpPreviousParam != null) {
			this.bWritePanelShown = vtpPreviousParam.bWritePanelShown;
		}
	}

	boolean isWritePanelShown() {
		return this.bWritePanelShown;
	}

	V2CThreadPanel getPreviousPanel() {
		return this.vtpPrevious;
	}

	String sOriginalLink;

	void setOriginalLink(String sOriginalLinkParam) {
		this.sOriginalLink = sOriginalLinkParam;
	}

	String getOriginalLink() {
		return this.sOriginalLink;
	}

	/**
	 * Starts at -1 until setTabIndex gives a value.
	 */
	int iTabIndex = -1;

	void setTabIndex(int iTabIndexParam) {
		this.iTabIndex = iTabIndexParam;
	}

	int getTabIndex() {
		return this.iTabIndex;
	}

	/**
	 * The two pane indexes are kept apart, and each starts at -1 until its own setter is called.
	 */
	int iPaneIndex = -1;
	int iPaneIndex2 = -1;

	void setPaneIndex(int iPaneIndexParam) {
		this.iPaneIndex = iPaneIndexParam;
	}

	int getPaneIndex() {
		return this.iPaneIndex;
	}

	void setPaneIndex2(int iPaneIndexParam) {
		this.iPaneIndex2 = iPaneIndexParam;
	}

	int getPaneIndex2() {
		return this.iPaneIndex2;
	}

	/**
	 * Both response numbers start at -1 until setResNumToGo or setResNumToMark gives a value.
	 */
	int nGoToResNum = -1;
	int nMarkResNum = -1;

	Object objWait;

	void setWaitObject(Object objWaitParam) {
		this.objWait = objWaitParam;
	}

	void setResNumToGo(int nGoToResNumParam) {
		this.nGoToResNum = nGoToResNumParam;
	}

	void setResNumToMark(int nMarkResNumParam) {
		this.nMarkResNum = nMarkResNumParam;
	}

	/**
	 * The array is stored by reference, so later changes the caller makes to it show through
	 * getResNumsToDisplay.
	 */
	int[] ilDisplayResNums;
	V2CLogSearcher vLogSearcher;

	void setResNumsToDisplay(int[] ilDisplayResNumsParam) {
		this.ilDisplayResNums = ilDisplayResNumsParam;
	}

	void setLogSearcher(V2CLogSearcher vLogSearcherParam) {
		this.vLogSearcher = vLogSearcherParam;
	}

	Object getWaitObject() {
		return this.objWait;
	}

	/**
	 * True as soon as any wait object is set; with no wait object, or a null one, it is false.
	 */
	boolean isRounding() {
		return this.objWait != null;
	}

	int getResNumToGo() {
		return this.nGoToResNum;
	}

	int getResNumToMark() {
		return this.nMarkResNum;
	}

	int[] getResNumsToDisplay() {
		return this.ilDisplayResNums;
	}

	V2CLogSearcher getLogSearcher() {
		return this.vLogSearcher;
	}

	/**
	 * Loading stays on unless setLoad(false) is called.
	 */
	boolean bLoad = true;

	void setLoad(boolean bLoadParam) {
		this.bLoad = bLoadParam;
	}

	boolean getLoad() {
		return this.bLoad;
	}

	boolean bBoardNameOnStatusBar;

	void setBoardNameOnStatusBar(boolean bBoardNameOnStatusBar) {
		this.bBoardNameOnStatusBar = bBoardNameOnStatusBar;
	}

	boolean getBoardNameOnStatusBar0() {
		return this.bBoardNameOnStatusBar;
	}

	boolean bUpdateAll;

	void setUpdateAll(boolean bUpdateAll) {
		this.bUpdateAll = bUpdateAll;
	}

	boolean getUpdateAll() {
		return this.bUpdateAll;
	}

	boolean bForceUpdate;

	void setForceUpdate(boolean bForceUpdate) {
		this.bForceUpdate = bForceUpdate;
	}

	boolean getForceUpdate() {
		return this.bForceUpdate;
	}

	boolean bOpenBackground;

	void setOpenBackground(boolean bOpenBackground) {
		this.bOpenBackground = bOpenBackground;
	}

	boolean getOpenBackground() {
		return this.bOpenBackground;
	}

	boolean bNotForceDisplayPane;

	void setNotForceDisplayPane(boolean bNotForceDisplayPane) {
		this.bNotForceDisplayPane = bNotForceDisplayPane;
	}

	boolean getNotForceDisplayPane() {
		return this.bNotForceDisplayPane;
	}

	boolean bStartAutoReload;

	void setStartAutoReload(boolean bStartAutoReload) {
		this.bStartAutoReload = bStartAutoReload;
	}

	boolean getStartAutoReload() {
		return this.bStartAutoReload;
	}

	/**
	 * Written by setStartReplay and read, optionally cleared, by getStartReplay.
	 */
	boolean bStartReplay;

	boolean bOpenAutoReloadPanel;

	void setOpenAutoReloadPanel(boolean bOpenAutoReloadPanelParam) {
		this.bOpenAutoReloadPanel = bOpenAutoReloadPanelParam;
	}

	boolean getOpenAutoReloadPanel() {
		return this.bOpenAutoReloadPanel;
	}

	boolean bSetLastTWrite;

	void setSetLastTWrite(boolean bSetLastTWriteParam) {
		this.bSetLastTWrite = bSetLastTWriteParam;
	}

	boolean getSetLastTWrite() {
		return this.bSetLastTWrite;
	}

	boolean bTabLock;

	void setTabLock(boolean bTabLockParam) {
		this.bTabLock = bTabLockParam;
	}

	boolean getTabLock() {
		return this.bTabLock;
	}

	boolean bSetUpdFailed;

	void setSetUpdFailed(boolean bSetUpdFailedParam) {
		this.bSetUpdFailed = bSetUpdFailedParam;
	}

	/**
	 * The field records failure while this getter reports success, so the default false reads as
	 * success. It returns true until setSetUpdFailed(true) is called.
	 */
	boolean getSetUpdSucc() {
		return this.bSetUpdFailed == false;
	}

	boolean bWasUpdating;

	void setWasUpdating(boolean bWasUpdating) {
		this.bWasUpdating = bWasUpdating;
	}

	boolean getWasUpdating() {
		return this.bWasUpdating;
	}

	void setStartReplay(boolean bStartReplayParam) {
		this.bStartReplay = bStartReplayParam;
	}

	/**
	 * Returns the flag as it was before the call. With bReset true, a set flag is also cleared, so
	 * a second call with bReset true returns false. With bReset false, the flag is left unchanged.
	 */
	boolean getStartReplay(boolean bReset) {
		boolean bValue;
		bValue = this.bStartReplay;
		if (bReset && bValue) {
			this.bStartReplay = false;
		}

		return bValue;
	}

	V2CTwitterUserStream vTwitterUserStream;
	Map vNewTweetMap;
	boolean bNewDirectMessage;

	void setTwitterUserStream(V2CTwitterUserStream vTwitterUserStreamParam) {
		this.vTwitterUserStream = vTwitterUserStreamParam;
	}

	V2CTwitterUserStream getTwitterUserStream() {
		return this.vTwitterUserStream;
	}

	/**
	 * The tweet map and the direct-message flag are always replaced together.
	 */
	void setNewTweet(Map vNewTweetMapParam, boolean bNewDirectMessageParam) {
		this.bNewDirectMessage = bNewDirectMessageParam;
		this.vNewTweetMap = vNewTweetMapParam;
	}

	boolean isNewDirectMessage() {
		return this.bNewDirectMessage;
	}

	Map getNewTweetMap() {
		return this.vNewTweetMap;
	}

	/**
	 * Object.clone copies primitive fields but shares the panels, wait object, array, searcher,
	 * stream and tweet map with the original. If cloning throws, the stack trace is printed and
	 * this same instance is returned, so the caller then holds the original.
	 */
	V2CThreadOpenRequest duplicate() {
		try {
			return (V2CThreadOpenRequest) this.clone();
		} catch (CloneNotSupportedException vcnsuException) {
			vcnsuException.printStackTrace();
			return this;
		}
	}
}
