package org.welrazo.v2c;
import java.awt.Point;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.swing.SwingUtilities;

import org.welrazo.migemo.Migemo;

public class V2CThreadPanel extends V2CAbstractThreadPanel implements FocusListener {

	static boolean bScaleDisplayed;

	V2CWritePanel     vwpWritePanel;

	boolean bGoToLastViewPosition;

	boolean bInWheelSearch;
	boolean bISearchFocusRequest;
	V2CAbstractMiniSearch vMiniISearch;
	boolean bISearchForeward;
	boolean bMigemo;
	V2CAbstractThreadPanel.ViewPosition vpISearchStartPoint;
	ArrayList alISearchHistory;
	String  sLastISearchText;
	Pattern pLastMigemoPattern;

	/**
	 * One step of the incremental search: the match and the text or pattern that produced it.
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

	void setAARes(boolean bAAOn, boolean bAAFlag) {
		if (bTwitter || bNewThread) return;
		V2CResItem resItem = getResItemOfPopup();
		if (resItem == null) return;
		vtrThreadRes.setAARes(resItem, bAAOn, bAAFlag);
		// -1 forces this res's line count to be recomputed before the height check.
		nlNLines[resItem.getResIndex()] = -1;
		checkContentHeight();
	}

	void filterRes(V2CAbstractMiniSearch miniSearch, boolean bResetOnRealTime, boolean bSkipHistory) {
		// レスのフィルタリング
		if (bNewThread || bUpdating || isInISearch()) return;
		String sSearchString = miniSearch.getString();
		boolean bRealTime = miniSearch.isRealTime();
		boolean bSearchStringIsNull = sSearchString == null || sSearchString.length() == 0;
		// An empty search string always restores the full display. A real-time search also resets
		// it when the caller asks.
		if (bResetOnRealTime && bRealTime || bSearchStringIsNull) {
			resetDisplay(bSearchStringIsNull);
		}
		if (!bSkipHistory) V2CSearchHistoryItem.add(miniSearch);
		int[] nlMatch = createFilteredResArray(sSearchString, miniSearch.isRegExp(), miniSearch.isCaseSensitive(),
			miniSearch.isAnd(), miniSearch.isOr(), miniSearch.isMessageBodyOnly(), false);
		// A null result leaves the display as it was.
		if (nlMatch == null) return;
		int nMatch = nlMatch.length;
		if (nMatch > 0) System.arraycopy(nlMatch, 0, nlDisplayIndex, 0, nMatch);
		setFilteredState(nMatch, false, false);
	}

	void filterID(String sIDRaw) {
		// IDでのフィルタリング
		if (sIDRaw == null || sIDRaw.length() <= 4) return;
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
		int[] nlUserRes = ((V2CTwitterThreadRes)vtrThreadRes).
			getTweetsOfUsers(nlUID, nTweetFilterMask);
		int nFiltered;
		// Unlike the ID filter, no result here applies an empty filter.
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
		// The title and status are updated even when rewriting the thread file throws.
		vtiThreadItem.setTitle(sNewTitle);
		vtiThreadItem.registerLocalThreadStatus();
		vtiThreadItem.threadStatusChanged();
		V2CThreadPanel tp;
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
		// Deleting every res in order 0..n-1 deletes the whole log instead of rewriting the file.
		// This test relies on the indices being ascending.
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
		// The saved view shifts up by one for each deleted res at or before it. For example,
		// viewing res 5 and deleting [2, 7] leaves the view on res 4.
		for (int j = nDeleteRes - 1; j >= 0; --j) {
			if (nlDeleteRes[j] <= iResCurrentPos) ++nCurrentResDeleted;
		}
		if (nCurrentResDeleted > 0) vpCurrentPos.iRes = iResCurrentPos - nCurrentResDeleted;
		if (!vbbslocalThreadRes.deleteRes(nlDeleteRes, vtiThreadItem.getTitle())) return;
		try {
			V2CProperty prop = this.vtiThreadItem.getProperty();
			// The list is walked from the end so that each shift applies to indices not yet
			// changed. With the bookmark at 5 and [2, 7] deleted, 7 leaves it alone and 2 moves it
			// to 4. A bookmark that falls below 0 is removed from the properties.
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
				V2CResItem resItem = vbbslocalThreadRes.getResItem(iDeleteFirst - 1);
				// The text marker is given the length of the res just before the deleted one, or 0
				// when there is none.
				vTextMarker.resDeleted(iDeleteFirst, resItem != null ? resItem.length() : 0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Property updates run even if one of them throws, so the file is still reread and the
		// subject list rebuilt.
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
		int nResDest = resItem.getResIndex();
		// The first res cannot be a destination, and neither can the last or the one before it.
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
			// A bookmark at or after the destination shifts down one place. A bookmark on the last
			// res follows that res to the destination. With nRes 10 and destination 3, bookmark 5
			// becomes 6 and bookmark 9 becomes 3.
			if (iBookMark >= nResDest) {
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
		sContents = V2CLocalThreadUtil.repWDgenR(sContents, "MS932");
		// The body is padded with one space on each side before it replaces the stored message.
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
		// A negative count means the whole array. The count is capped at the display index size so
		// the copy cannot overflow.
		if (nSelectedFilter < 0) nSelectedFilter = nlSelectedFilter.length;
		nSelectedFilter = Math.min(nSelectedFilter, nlDisplayIndex.length);
		System.arraycopy(nlSelectedFilter, 0, nlDisplayIndex, 0, nSelectedFilter);
		setFilteredState(nSelectedFilter, bKeepPosition, bRedraw);
	}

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
		// Wheel search is re-armed only after the query has passed validation.
		bInWheelSearch = true;
		searchRes(bForwardSearch, false, bRegexp, bCaseSensitive, bSearchBodyOnly, pattRegexp, sSearchString, false, true);
	}

	boolean isInISearch() {
		return vMiniISearch != null;
	}

	public void keyReleased(KeyEvent ke) {
		if (bISearchFocusRequest) {
			bISearchFocusRequest = false;
			// Focus moves to the search field only after the key event finishes. The field is read
			// again because the search may have ended in the meantime.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					V2CAbstractMiniSearch vMiniISearch = V2CThreadPanel.this.vMiniISearch;
					if (vMiniISearch != null) vMiniISearch.requestFocusToTextField();
				}
			});
		}
		// This flag is static, so one temporary message is shared by every panel.
		if (bScaleDisplayed) {
			bScaleDisplayed = false;
			V2CMain.endTempMessage(this);
		}
	}

	void startISearch(boolean bISearchForeward, boolean bMigemo) {
		// インクリメンタル検索の開始
		if (bNewThread || nMode != 0) return;
		bInWheelSearch = false;
		// A search already running is left as is. A new one starts only if the mini search is
		// showing, and it saves the current position as the point that clearing or ending the
		// search returns to.
		if (vMiniISearch == null) {
			V2CAbstractMiniSearch vMiniISearch = V2CAbstractMiniSearch.getInstance(2, false);
			if (vMiniISearch == null || !vMiniISearch.isShowing()) return;
			this.bISearchForeward = bISearchForeward;
			this.bMigemo = bMigemo;
			sLastISearchText = "";
			rememberViewPosition();
			vpISearchStartPoint = new ViewPosition(vpCurrentPos);
			alISearchHistory = new ArrayList();
			this.vMiniISearch = vMiniISearch;
			vMiniISearch.startISearch(this, bMigemo);
			// keyReleased consumes this flag to move focus into the search field.
			bISearchFocusRequest = true;
		}
	}

	void iSearchNext(boolean bISearchForeward) {
		// 次のレスをインクリメンタル検索でハイライト表示
		if (!isInISearch()) return;
		if (sLastISearchText.length() == 0) return;
		this.bISearchForeward = bISearchForeward;
		String sNormalized = bMigemo ? null : V2CMiscUtil.normalizeCase(sLastISearchText);
		// Each successful step is recorded so that shortening the text can return to it.
		if (searchRes(bISearchForeward, false, bMigemo, false, false, pLastMigemoPattern, sNormalized, true, true))
			alISearchHistory.add(new SearchHistEntry(cpSearch, ncSearch, sLastISearchText, pLastMigemoPattern));
	}

	/**
	 * A shorter string that is a prefix of the last one, as after a backspace, walks the history
	 * from newest to oldest. Entries longer than the new text are dropped. An entry equal to it
	 * restores that match and centers it. A shorter entry that is still a prefix restores its
	 * match, and searching resumes from there. A shorter entry that is not a prefix empties the
	 * history. Any other edit clears the history and restarts from the position saved when the
	 * search began.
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
			// With nothing restored, the match is cleared and the view returns to the start point;
			// an emptied field stops there after a repaint.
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
			// Migemo matching uses a compiled case-insensitive pattern. Otherwise a
			// case-normalized string is used.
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
		// The saved position is reset to where the search began. The last text becomes null, so
		// callers must check isInISearch first.
		vpCurrentPos0.setPosition(vpISearchStartPoint);
		vpISearchStartPoint = null;
		sLastISearchText = null;
	}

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
						// A link that cannot be resolved counts as a usable image link.
						if (link == null || link.isEnabled()) return true;
					}
				}
			}
		}
		return false;
	}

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

}
