/*
 * Holds the outcome of matching one URL string against the known BBS types; each
 * V2CBBS.parseURLString call fills in the match level, board item, thread item and response
 * numbers on this shared object. parse tries the 2ch handler first and then the others, and
 * openThread turns a matched thread item into an open request that jumps to the first response
 * number.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.net.URL;

public class V2CParseLinkResult {
	String sURL;
	/**
	 * Starts at MATCH_NOTMATCH, so parse reports failure unless a parser lowers it; a lower value
	 * is a stronger match.
	 */
	int nMatchLevel = MATCH_NOTMATCH;
	V2CBoardItem vBoardItem;
	V2CThreadItem vThreadItem;

	int[] nlResNumber;

	static final int MATCH_EXACT = 0;
	static final int MATCH_MAYBE = 1;
	static final int MATCH_NOTMATCH = 2;

	static V2CThreadItem parseAndGetThreadItem(String str) {
		V2CParseLinkResult vParseLinkResult = new V2CParseLinkResult(str);
		return vParseLinkResult.parse(false) ? vParseLinkResult.getThreadItem() : null;
	}

	public V2CParseLinkResult() {}

	public V2CParseLinkResult(URL url) {
		this.sURL = url.toString();
	}

	public V2CParseLinkResult(String url) {
		sURL = url;
	}

	public boolean parse(boolean bPartialName) {
		String sURL = this.sURL;
		if (sURL == null || sURL.length() == 0)
			return false;

		V2C2chBBS v2c2ch = V2CBBS.get2chBBS();
		v2c2ch.parseURLString(sURL, this, bPartialName);
		// A 2ch result of exact or maybe ends the search, so level 1 from 2ch returns true without
		// asking any other BBS type.
		if (nMatchLevel <= MATCH_MAYBE)
			return (nMatchLevel < MATCH_NOTMATCH);

		V2CBBS[] vBBS = V2CBBS.getBBSArray();
		// Each other BBS parses in array order until one reports an exact match; the result is
		// whatever level and items the parsers have left on this object by then.
		for (int i = 0; i < vBBS.length; i++) {
			V2CBBS vBBS1 = vBBS[i];
			if (vBBS1 != v2c2ch) {
				vBBS1.parseURLString(sURL, this, bPartialName);
				if (nMatchLevel == MATCH_EXACT)
					break;
			}
		}
		return nMatchLevel < MATCH_NOTMATCH;
	}

	//////////////////////////////////////////////////////////////////////

	String getURLString() {
		return sURL;
	}

	void setMatchLevel(int nMatchLevel) {
		this.nMatchLevel = nMatchLevel;
	}

	int getMatchLevel() {
		return nMatchLevel;
	}

	void setBoardItem(V2CBoardItem vBoardItem) {
		this.vBoardItem = vBoardItem;
	}

	V2CBoardItem getBoardItem() {
		return vBoardItem;
	}

	void setThreadItem(V2CThreadItem vThreadItem) {
		this.vThreadItem = vThreadItem;
	}

	V2CThreadItem getThreadItem() {
		return vThreadItem;
	}

	//////////////////////////////////////////////////////////////////////

	public void openThreadLater(
		final boolean bNewWindow,
		final boolean bNewDisplayPane,
		final boolean bOpenInBackground)
	{
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				openThread(bNewWindow, bNewDisplayPane, bOpenInBackground);		
			}
		});
	}

	public boolean openThread(
		boolean bNewWindow,
		boolean bNewDisplayPane,
		boolean bOpenInBackground)
	{
		if (vThreadItem == null)
			return false;

		// Only the first response number is used as the jump target; without one the request opens
		// the thread with no target.
		int[] nlResNumber = getResNumbers();
		V2CThreadOpenRequest vOpenRequest = new V2CThreadOpenRequest();
		vOpenRequest.setBoardNameOnStatusBar(true);
		vOpenRequest.setOriginalLink(getURLString());
		if (nlResNumber != null && nlResNumber.length > 0)
			vOpenRequest.setResNumToGo(nlResNumber[0]);
		if (bOpenInBackground)
			vOpenRequest.setOpenBackground(true);
		vThreadItem.open(bNewWindow, bNewDisplayPane, vOpenRequest);
		return true;
	}

	int getResNumToGo() {
		int[] nlResNumber = getResNumbers();
		// -1 means no response number was parsed, whether the array is null or empty.
		return (nlResNumber == null || nlResNumber.length <= 0) ?
			-1 : nlResNumber[0];
	}

	void setResNumbers(int[] nlResNumber) {
		this.nlResNumber = nlResNumber;
	}

	int[] getResNumbers() {
		return nlResNumber;
	}

	//////////////////////////////////////////////////////////////////////

}
