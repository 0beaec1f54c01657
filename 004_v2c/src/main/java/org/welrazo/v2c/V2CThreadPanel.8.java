package org.welrazo.v2c;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.util.regex.Matcher;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class V2CThreadPanel extends V2CAbstractThreadPanel implements FocusListener {
    V2CWritePanel vwpWritePanel;
    JPanel jpDivider;
    boolean bFiltered;
    boolean bGoToLastViewPosition;
    boolean bGoToBottomRequest;
    int nRCFThreshold = nDefRCFThreshold;

    boolean bFilterRestored;
    final ViewPosition vpCurrentPosF = new ViewPosition();
    int[] ilFilterdState;
    boolean bInWheelSearch;
    boolean bTwitterAutoUpdateRequest;

    V2CRefRankingPanel vRefRankingPanel;

    /**
     * Keeps only checked posts. The list is compacted in place, which works because the write
     * index never passes the read index, so display order is kept.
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
    void filterRefRes() {
        int[] il = nlDisplayIndex;
        int nLen = nDisplayIndex;
        int nLen2 = 0;
// Keeps a post if it has references, or if any of its message segments is of type 2. The labelled
// loop moves to the next post after the first match.
L:      for (int i = 0; i < nLen; ++i) {
            int n = il[i];
            V2CResItem rs = vtrThreadRes.getResItem(n);
            if (rs == null) continue;
            if (rs.getRefCount() > 0) {
                il[nLen2++] = n;
                continue;
            }
            V2CTextSegment[] tsl = rs.getMessages();
            // Scanning from the end finds the same answer as scanning from the start; the order
            // only affects how soon the loop stops.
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
            // Only posts whose label reports isParent are kept. Posts with no item or no label are
            // dropped.
            if (rs == null || (rl = rs.getResLabel()) == null || !rl.isParent())
                continue;
            nlDisplayIndex[nLen++] = n;
        }
        setFilteredState(nLen, false);
    }
    void filterResWithResNote() {
        if (bTwitter) return;
        if (nMode != 0) return;
        int nLen = 0;
        int[] il = vResNote.getResIndicesWithResNote();
        if (il != null) {
            int nLen2 = il.length;
            int nStart = 0;
// This is a merge walk that assumes nlDisplayIndex and the note indices are both ascending. nStart
// never moves back, and the inner loop stops as soon as a note index passes the current post.
L:          for (int i = 0; i < nDisplayIndex; ++i) {
                int n = nlDisplayIndex[i];
                if (vtrThreadRes.getResItem(n) == null)
                    continue;
                for (int j = nStart; j < nLen2; ++j) {
                    int m = il[j];
                    if (m == n) {
                        nlDisplayIndex[nLen++] = n;
                        nStart = j + 1;
                        // Once every note index has been matched, no later post can match, so the
                        // whole scan ends.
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
    void refCountFilter(int nThreshold) {
        // A negative threshold is clamped to 0, and 0 means "no filter". Lowering the threshold
        // from 1 therefore resets the display instead of filtering.
        if (nThreshold < 0)
            nThreshold = 0;
        nRCFThreshold = nThreshold;
        if (nThreshold > 0) {
            filterResOfRefCountGE(nThreshold);
            // The message shows the threshold and the number of posts it left visible.
            V2CMain.setTempMessage("被参照数閾値： "+ nThreshold +"　抽出レス数： "
                                                + nDisplayIndex, this);
        } else
            resetDisplay();
    }
    void showFilterDialog() {
        V2CLogSearcher searcher = V2CLogSearchPanel.showFilteringDialog(this);
        if (searcher == null)
            return;
        // A null result leaves the display untouched. An empty array still applies the filter and
        // shows no posts.
        int[] nl = searcher.filter(this);
        if (nl == null)
            return;
        int nLen = nl.length;
        if (nLen > 0)
            System.arraycopy(nl, 0, nlDisplayIndex, 0, nLen);
        setLogSearcherCond(searcher);
        // bResetDFS is false so that the word filter just set from the searcher is not cleared
        // again.
        setFilteredState(nLen, false, false);
    }
    void setLogSearcherCond(V2CLogSearcher vls) {
        if (vls == null)
            return;
        boolean bSetWordFilter = false;
        V2CLogSearcher.SearchCond cond;
        if ((cond = vls.scMessage) != null) {
            String[] sl = cond.slSearchWord;
            Matcher[] ml = cond.mlMatcher;
            boolean bRegEx = cond.bRegExp;
            // Only a single search word, or a single regex, becomes the display word filter. Any
            // other condition clears it.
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
    void filterResOfRefCountGE(int nThreshold) {
        if (nThreshold <= 0)
            return;
        // The count array is reused to hold the post indices that pass. This is safe because
        // nCount never exceeds i. For example, counts {0,3,1,5} with threshold 2 leave {1,3} in
        // the first two slots and nCount = 2.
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
    void showRanking(String sCmd) {
        V2CNameRankingPanel vrp = new V2CNameRankingPanel(vtrThreadRes, null);
        if (sCmd != null) {
            V2CResItem rs = getResItemOfPopup();
            if (rs != null) {
                // Only the first character of the command selects the ranking key. An unnamed post
                // does not preselect a name, except on Twitter.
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
    void setFilteredState(int nLimit, boolean bGoToLast, boolean bResetDFS) {  //絞込共通
        // A filter restored earlier has its position saved into vpCurrentPosF before the new
        // filter changes the display.
        if (bFilterRestored) {
            bFilterRestored = false;
            rememberFilteredPosition();
        }
        closeChildPopups(false);
        // The unfiltered view position is saved only on the first filter. Chained filters then
        // still return to the original place on reset.
        if (!bFiltered) {
            rememberViewPosition();
            V2CThreadViewPane.setResetDisplayButton(true);
        }
        nDisplayIndex = nLimit;

        // bGoToLast goes back to the position saved for the filtered view. Otherwise the new
        // result is shown from the top.
        if (bGoToLast) {
            vpCurrentPos.setPosition(vpCurrentPosF);
            bGoToLastViewPosition = true;
        } else
            lastVerticalScrollBarValue = 0;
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
     * Returns the view position from before the mask change, or null when the panel is not
     * Twitter. With no posts loaded yet, the mask is only stored.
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
    void forceResetDisplay() {
        // bFiltered is forced to true so that resetDisplay does not return early when no filter is
        // active.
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
     * With bReset false, only the display index is refilled. The panel stays marked as filtered,
     * and the word filter and messages are left as they are.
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
        if (bTwitter && bTwitterAutoUpdateRequest)
            autoUpdateThread();
    }

    void rememberFilteredState() {
        if (!bFiltered) return;
        bFilterRestored = true;
        // The snapshot is a separate copy, so later in-place filtering of nlDisplayIndex cannot
        // change it.
        ilFilterdState = new int[nDisplayIndex];
        if (nDisplayIndex > 0)
            System.arraycopy(nlDisplayIndex, 0, ilFilterdState, 0, nDisplayIndex);
    }
    void restoreFilteredState() {
        if (nMode == 0) {
            filterRes(ilFilterdState, true);
            // The flag is set after filterRes so that it holds after the restore. The next filter
            // or reset then saves this filtered position first.
            bFilterRestored = true;
        }
    }
    private void rememberFilteredPosition() {
        rememberViewPosition(vpCurrentPosF);
    }

    void resNumClicked(int nNum) {
        resNumClicked(nNum, false);
    }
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
                    // The target is cleared after switching to normal mode, so it is not applied
                    // again later.
                    vtg.setResNumToGo(-1);
                }
            } else
                goToResNumber(nNum);
            requestFocus();
        } else {
            // Without bGoToRes, a click only leaves a filtered view, keeping the clicked post's
            // position. In an unfiltered view it does nothing.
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
    boolean isResNumShown(int nNum) {
        for (int i = 0; i < nDisplayIndex; ++i) {
            if (nlDisplayIndex[i] == nNum)
                return true;
        }
        return false;
    }
    void showResNumber(int nNum) {
        // If the post is hidden by a filter, the full display is restored first so the jump has a
        // target.
        if (!isResNumShown(nNum))
            resetDisplay(true);
        goToResNumber(nNum);
    }

    void markViewPosition() {
        if (checkKeyForwarding())
            ((V2CThreadPopup) vppChild).markViewPosition();
        else if (!bFiltered)
            super.markViewPosition();
    }

    void imageInserted(int nIndex, boolean bContentHeightChanged) {
        int nLines = nlNLines[nIndex];
        // A negative line count marks the entry as changed by an image. Only positive counts are
        // flipped, so repeated calls have no further effect.
        if (nLines > 0) {
            nlNLines[nIndex] = -nLines;
            if (bContentHeightChanged)
                checkContentHeight();
        }
    }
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
    void openWritePanel(boolean bTopLevel, boolean bAllowWarning, boolean bShowMessage) {
        boolean bSetDWP = false;
        // If the panel is already shown in the requested form, it only takes focus. Otherwise it
        // is closed and reopened, keeping the preview state.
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
                        // A Twitter thread without an account always returns, even when warnings
                        // are allowed.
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
                // When warnings are not allowed, any warning cancels opening. When warnings are
                // allowed but messages are off, the panel opens without asking.
                if (!bAllowWarning || (bShowMessage &&
                    !V2CSwingUtil.showOKCancelWarningDialog(s +"\n書き込み欄を開きますか？")))
                    return;
            } while(false);
        }

        // An existing panel of the other kind, window versus embedded, is dropped and replaced.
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
            // The divider is 6 pixels high and sits just above the write panel. For example,
            // height 600 and initial height 200 give nY = 394, with the divider at 394 and the
            // panel at 400, each minus the bottom inset.
            int nY = nHeight - nInitialHeight - 6;
            nThreadDisplayHeight = nY;
            jpDivider.setBounds(ins.left, nY - ins.bottom,
                                nWidth - ins.left - ins.right, 6);
            vwpWritePanel.setBounds(ins.left, nY - ins.bottom + 6,
                                    nWidth - ins.left - ins.right, nInitialHeight);

            rDrawingArea = null;
            revalidate();
        }

        // A new thread always starts with the preview on.
        bSetDWP |= bNewThread;
        vwpWritePanel.setPreviewButtonState(bSetDWP);
        bDrawWritePreview = bSetDWP;

        vwpWritePanel.armRequestFocus(false);

        V2CAction.setSelected("OpenWritePanel", true);
        // The chosen form is saved, so the next plain open uses the same form.
        getPropertyEx().putBoolean("ThreadView.UseWriteWindow", bTopLevel);

        // The embedded panel reduces the thread area. A view that was at the bottom asks to stay
        // at the bottom.
        if (!bTopLevel && !getShowFromNewest() && isAtPageBottom()) {
            bGoToBottomRequest = true;
        }
        forceRepaint();

        // Auto preview is drawn only when the preview is not already on.
        if (!bSetDWP) {
            if (V2CWritePanel.bAutoPreview)
                drawWritePreview(true);
        }
    }
}
