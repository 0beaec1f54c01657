package org.welrazo.v2c;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.Timer;

public class V2CThreadPanel extends V2CAbstractThreadPanel
implements FocusListener {
  static boolean bScaleDisplayed;
  V2CWritePanel vwpWritePanel;
  boolean bAutoLoad;
  boolean bGoToLastViewPosition;
  boolean bGoToLastViewPosition2;
  volatile V2CAutoReloader vAutoReloader;
  boolean bPageBottomDisplayed;
  V2CAutoReloadController vAutoReloadController;
  boolean bAutoReloadControllerShown;
  /**
   * Replay timing, speed and list are static and shared by every panel; only the array origin is
   * per panel.
   */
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
  V2CReplayController vReplayController;
  boolean bReplayControllerShown;

  private class UpdateBoardThread extends Thread {
    final V2CProgressPanel vProgressPanel;
    UpdateBoardThread(V2CProgressPanel vProgressPanel) {
      this.vProgressPanel = vProgressPanel;
    }
    public void run() {
      try {
        vtiThreadItem.getBoardItem().getAndParseSubjectTxt(false);
      } finally {
        // The progress panel is hidden even if fetching the list throws.
        vProgressPanel.hidePanel();
      }
    }
  }

  void openWritePanelAndInsertText(String text, int opt,
   int iRes, boolean bAppend) {
    closeChildPopups(false);
    openWritePanel();
    // If the write panel could not be opened, the text is dropped.
    if (!bWritePanelShown)
      return;
    if (bAppend)
      vwpWritePanel.insertText(text, opt, iRes);
    else
      vwpWritePanel.setText(text);
  }

  void setHideThisRes(int []xiRes, boolean bHide, boolean bDoIt) {
    // The position is captured before hiding so the view can return to it after the content height
    // changes.
    rememberViewPosition();
    if (setHideThisRes0(xiRes, bHide, bDoIt)) {
      bGoToLastViewPosition = true;
      contentHeightChanged();
      resetStatusString();
    }
  }

  void changeScale(int opt) {
    // opt 0 resets, positive enlarges and negative shrinks. At a limit, or with no change, it
    // returns before any message or relayout.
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
    // nScale stays within -5..5, so the scale ranges from 1.2^-5 ≈ 0.40 to 1.2^5 ≈ 2.49.
    dScale = Math.pow(1.2, nScale);
    fBoldOffset = (float)(1.0/dScale);
    if (nScale != 0)
      fBoldOffset += 0.001f;
    bImageChanged = true;
    // The view position is captured before the layout is cleared so it can be restored once the
    // new height is known.
    rememberViewPosition();
    clearLayoutInfo();
    bGoToLastViewPosition = true;
    contentHeightChanged();
  }

  boolean checkMousePressInOtherMode(MouseEvent mouseEvent, boolean bRightMouse) {
    // Right clicks are never consumed here. Graph mode always consumes the press, and gallery mode
    // lets the gallery decide.
    if (bRightMouse)
      return false;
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
    // A single click leaves graph mode; a double click pops up the res under the pointer.
    if (V2CSwingUtil.isSimpleClick(mouseEvent)) {
      V2CAction.setSelected("ToggleGraphMode", false);
      setGraphMode(false, true);
      requestFocusInWindow();
    } else if (V2CSwingUtil.isSimpleClick(mouseEvent, 2)) {
      popupResNumPopup(vtgThreadGraph.getResNumToPopup(mouseEvent.getPoint()),
       mouseEvent, null);
    }
  }

  void showAutoReloadController(boolean bStart) {
    // Only one controller is visible at a time, so the replay controller is hidden first.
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
    // Auto reload starts automatically only when requested and when the start-immediately
    // preference is set.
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
    if (ctrl == null)
      return;
    // Controllers are shown only in mode 0; in other modes they are hidden and not laid out.
    boolean bVisible = bControllerShown && nMode == 0;
    ctrl.setVisible(bVisible);
    if (!bVisible)
      return;
    Dimension preferredSize = ctrl.getPreferredSize();
    int x = getWidth();
    int width = preferredSize.width;
    Insets insets;
    insets = getInsets();

    // The controller shrinks to fit only when a size reset is requested. If no width is left, it
    // keeps its preferred width.
    if (bResetSize && width > x-insets.left-nScrollBarWidth) {
      width = x - insets.left - nScrollBarWidth;
      if (width <= 0)
        width = preferredSize.width;
    }

    // The controller is right-aligned against the vertical scrollbar at the top inset.
    ctrl.setBounds(x-width-nScrollBarWidth, insets.top,
     width, preferredSize.height);
    ctrl.validate();
  }

  void searchNextThreadAndStartAR() {
    if (vAutoReloadController == null ||
     !vAutoReloadController.getNextThread())
      return;
    // The next-thread search runs only once the current thread is finished, and it is deferred to
    // a later event.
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
    // In the progress path the board list is fetched while a progress panel blocks. Otherwise it
    // is fetched in the background and the search resumes on the event thread.
    if (bShowProgress) {
      V2CProgressPanel vProgressPanel = new V2CProgressPanel(
       "スレ一覧取得中...", "スレ一覧取得");
      Thread t = new UpdateBoardThread(vProgressPanel);
      t.start();
      suppressPopupWithoutFocus(true);
      // A false result from showPanel interrupts the fetch, lifts popup suppression and abandons
      // the search.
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
    // The reloader field is cleared by autoReloadStopped, so a non-null field means reload is
    // running.
    return vAutoReloader != null;
  }

  void updateReloadCount() {
    if (vAutoReloadController != null)
      vAutoReloadController.updateCount();
  }

  void startAutoReload(boolean bPhase) {
    // Auto reload is refused in these states and also while the replay controller is shown.
    if (bTwitter || bNewThread || nMode != 0 ||
     bReplaying || bReplayControllerShown)
      return;
    // Passing false here keeps showAutoReloadController from calling back into this method.
    if (vAutoReloadController == null)
      showAutoReloadController(false);

    // If reload is already running, only the count is reset (when bPhase is set) and the display
    // is refreshed.
    if (isAutoReloading()) {
      if (bPhase)
        vAutoReloader.resetReloadCount();
      if (vAutoReloadController != null)
        vAutoReloadController.updateCount();
      return;
    }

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

  void toggleARMode(String params) {
    if (nMode != 0 || params == null)
      return;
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
    // The result is -1 for a finished thread, 0 at or past the bottom, and otherwise the distance
    // in lines. For example, max 1000, visible 400, value 500 and line height 20 give 5.0.
    if (vtiThreadItem.isFinished())
      return -1;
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
    // Setting the same mode again does nothing, so the view position is not disturbed.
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
    // The replay arrays depend on the layout, so they are rebuilt after the style change.
    if (bReplayControllerShown || bReplaying) {
      // レイアウトが変わったので再計算。
      createReplayArrays();
    }
    if (isAutoReloading())
      vAutoReloader.setOneLineMode(bOneLineMode, this);
  }

  // 行単位でスクロールし、ピクセル未満の端数を返す。
  float verticalScrollByLine(float dy, float dyOffset) {
    // The sub-pixel remainder is returned so callers can carry it. For example, line height 18, dy
    // 0.5 and offset 0.3 scroll 9 px and return 0.3.
    float y2 = lineHeight*dy + dyOffset;
    int dy2 = (int)y2;
    verticalScrollByPixel(dy2);
    return y2 - dy2;
  }

  boolean isReplaying() {
    return bReplaying;
  }

  private static void restoreReplayCond() {
    // A positive factor means the settings are already loaded; they are static and shared by all
    // panels.
    if (dReplayFactor > 0)
      return;
    double factor;
    boolean bBottomOrigin;
    V2CPackedPropValue pProp = V2CApp.getUserProperty().getPackedValue("ThreadView.ReplayConf");
    if (pProp != null) {
      // The factor is stored as an int scaled by 100,000 and clamped to 0.5–2. For example, 150000
      // gives 1.5, and a missing value gives 1.0.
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
    // The dialog's factor is held to the same 0.5–2 range used when loading.
    float f = Math.max(0.5f, Math.min(vReplayPanel.getReplayFactor(), 2.0f));
    boolean bOrigin = vReplayPanel.getReplayBottomOrigin();
    if (f == f0 && bOrigin == bReplayBottomOrigin)
      return;

    dReplayFactor = f;
    // Only the origin changes the precomputed arrays; the factor is applied at scroll time.
    if (bOrigin != bReplayBottomOrigin) {
      bReplayBottomOrigin = bOrigin;
      createReplayArrays();
    }

    // The small addend stops a product that falls just below a whole number from being truncated
    // one step lower.
    int intFactor = (int)((f+1e-6f)*100000.0f);
    V2CProperty vProperty = V2CApp.getUserProperty();
    // The default settings (factor 1.0, top origin) are not stored at all. The factor key is
    // omitted when it is 1.0 because reading falls back to 100000.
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
    // Removed threads leave the map, and re-sorting rebuilds the array and the chain.
    for (int i = 0; i < n; i++)
      hmReplayThreads.remove(vArrayList.get(i));
    sortReplayList();
  }

  // リストを空にする。
  static void clearReplayList() {
    if (hmReplayThreads != null)
      hmReplayThreads.clear();
    // A null array stands for an empty list.
    tilReplayThreads = null;
  }

  // リストに追加。
  static void addToReplayList(V2CThreadItem []items) {
    if (items == null || items.length == 0)
      return;
    HashMap hmReplayThreads = V2CThreadPanel.hmReplayThreads;
    if (hmReplayThreads == null) {
      hmReplayThreads = new HashMap();
      V2CThreadPanel.hmReplayThreads = hmReplayThreads;
    }
    int oldSize = hmReplayThreads.size();
    for (int i = 0; i < items.length; i++) {
      V2CThreadItem tiItem = items[i];
      // Only threads with NResGet above zero are added. Re-adding a thread replaces its entry.
      if (tiItem.getNResGet() > 0)
        hmReplayThreads.put(tiItem, new ReplayEntry(tiItem));
    }

    // The list is re-sorted only when new keys were added.
    if (hmReplayThreads.size() > oldSize)
      sortReplayList();
  }

  // 時刻順にソートし、次スレの連鎖を作る。
  static void sortReplayList() {
    HashMap hmReplayThreads = V2CThreadPanel.hmReplayThreads;
    if (hmReplayThreads == null)
      return;
    int n = hmReplayThreads.size();
    if (n == 0) {
      tilReplayThreads = null;
      return;
    }
    ReplayEntry[] buffer = new ReplayEntry[n];
    ReplayEntry[] neArray = (ReplayEntry[])
     hmReplayThreads.values().toArray(buffer);
    // Entries sort by ascending ltMeanTime. Comparing instead of subtracting avoids long overflow.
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
    // Each entry is linked to the thread of the next later entry. With two or more entries, the
    // last one links to null.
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
    long t = System.currentTimeMillis();
    // Replay time runs dReplayFactor times faster than wall time from the start point. For
    // example, factor 1.5 and 10,000 ms elapsed give ltReplayTimeOrigin + 15,000 ms.
    long targetTime = (long)(dReplayFactor*(t - ltReplayStartTime) +
     ltReplayTimeOrigin);
    // A negative position leaves the scroll unchanged, but the timer keeps running.
    int k = replayTimeToPosition(targetTime - ltReplayArrayOrigin);
    boolean bTimerStart = true;
    if (k >= 0) {
      JScrollBar jsb = jsbVertical;
      int nVisibleAmount = jsb.getVisibleAmount();
      int n = jsb.getMaximum()-nVisibleAmount;
      // With bottom origin, the replay position marks the bottom edge of the view, so the view's
      // top is one visible height above it.
      if (bReplayBottomOrigin)
        k -= nVisibleAmount;
      // Passing the scroll limit ends replay here. The method returns false so the timer is not
      // restarted, and the next thread in the replay chain is opened with replay requested.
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
    if (bTimerStart)
      vReplayController.setTime(targetTime);
    return bTimerStart;
  }

  // 再生コントローラを表示。
  void showReplayController(boolean bStartNow) {
    // Replay is unavailable while auto reload runs.
    if (bTwitter || bNewThread || isAutoReloading())
      return;
    restoreReplayCond();
    hideAutoReloadController(false);
    // The controller is not shown if the replay arrays cannot be built.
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
      timer = new Timer(20, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The timer is stopped before each tick's work and restarted only when scrollForReplay
          // returns true, so ticks never pile up and replay ends as soon as that method returns
          // false.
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
      // Only one panel owns the shared replay timer; a different previous owner has its replay
      // stopped before ownership passes to the new panel.
      if (owner != vtpReplayTimerOwner && vtpReplayTimerOwner != null)
        vtpReplayTimerOwner.stopReplay(false);
    }
    vtpReplayTimerOwner = owner;
    timer.start();
  }

}
