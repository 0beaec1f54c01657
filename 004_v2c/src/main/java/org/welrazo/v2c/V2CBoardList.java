/*
 * Shows one board's threads as a tab. It loads the board's subject list, either by downloading it
 * on a worker thread or by reading the local copy, turns each thread item into a table row, and
 * applies the hidden-thread, with-log and past-thread filters. The static methods find or create
 * the list for a board in the shared hmThreadList map, holding its lock. They also pass NG
 * changes, hide requests and visibility changes on to every open board list. Instances share the
 * board's NG map and word sets, so hiding a thread here changes the board's own data and saves it.
 */
package org.welrazo.v2c;

import java.awt.Container;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class V2CBoardList extends V2CThreadList {
  /* プロパティキー */
  static final String sThreadHideTransparentKey = "ThreadHide.Transparent";
  /* 板のスレ一覧のデフォルトソート */
  static final V2CThreadListDefaultSort vThreadListDefaultSort =
    new V2CThreadListDefaultSort("BoardList.", "板のスレ一覧");

  /* 非表示スレッドを一覧から取り除く */
  static boolean bThreadHideTransparent = V2CMain.getUserProperty().getBoolean(sThreadHideTransparentKey);

  /* 板 */
  V2CBoardItem vBoardItem;
  /* ログを持つスレッドだけ表示 */
  boolean bThreadWithLogFiltered;

  /* 非表示スレッド */
  final HashMap hmNGThreads;

  /* 非表示スレッドのNG-WORDとタイトルキーワード */
  final V2CThreadNGWordSet vThreadNGWordSet;
  final V2CThreadTitleKeywordSet vThreadTitleKeywordSet;

  /* subject.txt の保持キー */
  final Object oSubjectHoldKey;

  /* 過去スレ検索の元スレッド */
  V2CThreadItem tiOriginalThread;

  /* 対応する板リストを取得 */
  static V2CBoardList getBoardList(V2CBoardItem bi) {
    // Returns null both when no list exists for the board and when the list there is another
    // subclass.
    final V2CThreadList tl = getThreadList(bi);
    return (tl instanceof V2CBoardList) ? (V2CBoardList)tl : null;
  }

  /* 板の subject.txtの取得・更新を通知 */
  static void subjectTxtUpdated(V2CBoardItem bi) {
    final V2CBoardList bl = getBoardList(bi);
    if (bl == null) return;
    // Reloads without forcing a download, so displayList reads the local subject.txt.
    bl.displayList(false);
  }
  
  /* 全ての板のスレッド一覧に NGの設定変更を通知 */
  static void notifyNGWordChanged() {
    // Iterates under the hmThreadList lock, the same lock openBoard takes, so no list is added
    // while the loop runs.
    synchronized (hmThreadList) {
      V2CThreadList.TLIterator i = getTLIterator();
      while (i.hasNext()) {
        final V2CThreadList tl = i.next();
        if (tl instanceof V2CBoardList)
          ((V2CBoardList)tl).threadNGWordChanged();
      }
    }
  } //notifyNGWordChanged()

  /**
   * Every board list receives the request, but hideThread ignores threads of other boards, so only
   * the owning board's list acts.
   */
  static void notifyThreadHide(V2CThreadItem ti, String reason) {
    synchronized (hmThreadList) {
      V2CThreadList.TLIterator i = getTLIterator();
      while (i.hasNext()) {
        final V2CThreadList tl = i.next();
        if (tl instanceof V2CBoardList)
          ((V2CBoardList)tl).hideThread(ti, reason);
      }
    }
  } //notifyThreadHide()

  /* 全板に、可視性の変更を通知 */
  static void setThreadHideTransparent(boolean value) {
    // If the property helper returns false, the static flag is left unchanged and no list is
    // notified.
    if (!V2CApp.setBooleanUserProperty(sThreadHideTransparentKey,
      bThreadHideTransparent, value, false)) return;

    bThreadHideTransparent = value;

    synchronized (hmThreadList) {
      V2CThreadList.TLIterator i = getTLIterator();
      while (i.hasNext()) {
        final V2CThreadList tl = i.next();
        if (tl instanceof V2CBoardList)
          ((V2CBoardList)tl).transparentHideChanged();
      }
    } //synchronized
  } //setThreadHideTransparent()

  /* 指定されたスレッドの板を開く */
  static V2CBoardList openBoard(V2CThreadItem ti) {
    // Opens the thread's own board and passes the thread on as the original for the past-thread
    // search.
    return openBoard(ti.getBoardItem(), false, true, false, false, ti);
  } //openBoard()

  /* 板を開く */
  static V2CBoardList openBoard(V2CBoardItem bi, boolean activate, boolean makeVisible) {
    return openBoard(bi, activate, makeVisible, false, false, null);
  } //openBoard()

  static V2CBoardList openBoard(V2CBoardItem bi, boolean activate, boolean makeVisible,
                                boolean updateTab) {
    return openBoard(bi, activate, makeVisible, updateTab, false, null);
  } //openBoard()

  static V2CBoardList openBoard(V2CBoardItem bi, boolean activate, boolean makeVisible,
                                boolean updateTab, boolean locked) {
    return openBoard(bi, activate, makeVisible, updateTab, locked, null);
  } //openBoard()

  /**
   * Looks up or creates the list under the lock, then sets its fields outside the lock before
   * opening the tab.
   */
  static V2CBoardList openBoard(V2CBoardItem bi, boolean activate, boolean makeVisible,
                   boolean updateTab, boolean locked, V2CThreadItem ti) {
    final V2CBoardList bl;
    synchronized (hmThreadList) {
      final V2CThreadList tl = getThreadList(bi);
      if (tl instanceof V2CBoardList) {
        bl = (V2CBoardList)tl;
      } else {
        bl = new V2CBoardList(bi);
        putThreadList(bi, bl);
      }
    } //synchronized
    // Must be set before openThreadList so that the next setThreadList shows past-thread
    // candidates; a null thread clears any earlier request.
    bl.tiOriginalThread = ti;
    bl.setShowDatOchi();
    // Only ever sets the lock; passing false leaves an existing lock as it is.
    if (locked) bl.setLocked(true);

    bl.openThreadList(bi.getName(), V2CBoardItem.getIcon(), activate, makeVisible, updateTab);

    return bl;
  } //openBoard()

  /* タブの名前を更新 */
  static void setTabText(V2CBoardItem bi) {
    final V2CThreadList tl = getThreadList(bi);
    if (tl == null) return;

    // Returns null when the list is not inside a V2CTabbedPane, and then the tab title is not
    // updated.
    final Container cont = SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, tl);
    if (cont == null) return;

    ((V2CTabbedPane)cont).titleChanged(tl);
  } //setTabText()

  public V2CBoardList(V2CBoardItem bi) {
    this(bi, new V2CThreadListTableModel(true), false);
  }

  public V2CBoardList(V2CBoardItem bi, V2CThreadListTableModel stm, boolean isDialog) {
    super(stm, isDialog);
    vBoardItem = bi;

    // Clears the board's load-last-N flag each time a list is built for it.
    bi.clearLoadLastNResFlag();

    // These are shared references taken from the board item, not copies.
    hmNGThreads = bi.getNGThreads(); //非表示スレッド
    vThreadNGWordSet = bi.getThreadNGWordSet();
    vThreadTitleKeywordSet = bi.getThreadTitleKeywordSet();

    oSubjectHoldKey = bi.getSubjectHoldKey(); //subject.txt の保持キー

    final V2CBBS bbs = bi.getBBS();
    // File drop is enabled only for 2ch and 2ch-equivalent boards; dropped files are imported into
    // this board.
    if (bbs.is2ch() || bbs.is2chEq())
      new DropTarget(this, new DatFileDropListener());
  } //(V2CBoardItem)

  public String getSaveTabString() {
    // The tab is tagged 'B', and the URL is included only when the board keeps history; otherwise
    // null is saved.
    return createSaveTabString('B',
      (vBoardItem.getSaveHistory()? vBoardItem.getURLString() : null));
  } //getSaveTabString()

  public void detouch() {
    super.detouch();

    vThreadNGWordSet.checkAppliedTimeChange();
  } //detouch()

  public String getTitleString() {return vBoardItem.getTabTitle();}
  public Icon getIcon() {return V2CBoardItem.getIcon();}
  public Icon getDefaultIcon() {return V2CBoardItem.getIcon();}
  public boolean canLock() {return true;}

  /* 開く対象 */
  Object getItem() {return vBoardItem;}
  V2CBoardItem getBoardItem() {return vBoardItem;}
  /* 第1キーの種類・方向の、表示オブジェクト別デフォルト値 */
  V2CThreadListDefaultSort getDefaultSort() {
    return vThreadListDefaultSort;
  }
  /* アドレスバーの表示文字列を取得 */
  String getPanelURLString() {return vBoardItem.getAddressBarString();}

  /* ---- 表示対象を設定 ---- */
  boolean displayList(boolean forceGet) {
    /* subject.txt を取得（またはローカルから読み込み）し、 */
    /* スレッドリストにセットする */

    final boolean bDisplayAll = checkDisplayAll(forceGet, bDefShowDatOchi);

    final V2CBoardItem bi = vBoardItem;
    final boolean isTwitter = bi.isTwitter();

    // A download happens only when it is forced, the app is online, and the board is neither
    // Twitter nor local.
    boolean onlineMode = (forceGet && V2CMain.isOnlineMode() && !isTwitter && !bi.isLocalBoard());

    final boolean bRounding = this.bRounding;
    ArrayList al = null;
    // During rounding, and in every offline case, the local subject.txt is read instead.
    if (bRounding || !onlineMode) {
      al = bi.parseLocalSubjectTxt(true);
      final boolean temporaryIta = bi.isLocalBoard();
      // Local and Twitter boards get an empty list rather than null, so they still show an empty
      // table instead of failing.
      if ((temporaryIta || isTwitter) && al == null) al = new ArrayList();
      if (temporaryIta) bi.mayOpenNewThread(al);

    } else {
      final ArrayList rowArrays = new ArrayList();
      // The download runs on its own thread and the caller waits on join; the worker fills
      // rowArrays, which is read only after join returns.
      final Thread t = new Thread(new Runnable() {public void run() {
        final ArrayList newSubject = bi.getAndParseSubjectTxt(true);
        if (newSubject != null) {
          for (int i = 0, end = newSubject.size(); i < end; i++)
            rowArrays.add(newSubject.get(i));

          //BBS名を確認
          final V2CBBS bbs = bi.getBBS();
          bbs.checkName(bi);

          //隠し板なら未知の板から外す
          if (V2CBBS.isHiddenBoard(bi))
            V2CBBS.removeUnknownBoard(bi);
        }
      }});

      t.start();
      try {
        t.join();
      } catch (InterruptedException e) {
        // If interrupted while waiting, the worker is interrupted too and the method reports
        // failure without touching the table.
        t.interrupt();
        V2CHttpUtil.threadInterrupted(t);
        return false;
      }

      // A failed or empty download leaves al null, so the method returns false later unless
      // display-all adds threads.
      if (rowArrays.size() > 0) {
        al = rowArrays;
        bi.mayOpenNewThread(al);
      }

      /* 新スレや新着通知の音を鳴らす */
      playCompSound(al, false);
    } //if-else

    /* 全表示なら、dat落ちでログのあるスレッドも加える */
    if (bDisplayAll) {
      // Dropped threads are those with number < 0 (no longer in the list) and NResGet > 0 (a log
      // exists); for example, a thread with number -1 and 50 fetched posts is added.
      if (al == null) al = new ArrayList();

      V2CThreadItem[] vThreads = vBoardItem.getBoardHashMap().getThreads(true);
      if (vThreads != null) {
        for (int i = 0; i < vThreads.length; i++) {
          V2CThreadItem t = vThreads[i];
          if (t != null
            && (t.getNumber() < 0) //一覧にない
            && t.getNResGet() > 0) //ログがある
            al.add(t);
        } //for
      } //if
    } //if
    
    // When nothing was loaded and display-all is off, returns false and the current table is kept.
    if (al == null) return false;
    
    final ArrayList rowArrays = new ArrayList(al.size());
    
    for (int i = 0; i < al.size(); i++) {
      rowArrays.add(createThreadListRowArray((V2CThreadItem)al.get(i)));
    } //for
    setNewThreadList(rowArrays, bDisplayAll, true);
    
    // Rounding runs only after the new list is set, and only in online mode.
    if (bRounding && onlineMode) doRound();

    return true;
  } //displayList()

  void openListCleanUp() {
    tiOriginalThread = null;
  } //openListCleanUp()

  /* 新スレや新着通知の音を鳴らす */
  void playCompSound(ArrayList al, boolean isRoundSound) {
    // Plays exactly one sound. 'E' means the list is empty, 'N' means there are neither new
    // threads nor new posts, 'R' means new posts, and 'T' means a new thread.
    if (!V2CSoundUtil.isCompSoundEnabled()) return;

    final boolean ok2sRes = V2CSoundUtil.isSoundDefined('R'),
      ok2sThread = V2CSoundUtil.isSoundDefined('T');

    char soundKind = 'E'; //一覧が空

    if (al != null && al.size() > 0) {
      final int end = al.size();
      boolean playedRes = false, playedThread = false;

      soundKind = 'N'; //新スレも 新着もない とき
      for (int i = 0; i < end; i++) {
        final V2CThreadItem ti = (V2CThreadItem)al.get(i);

        // When the posts sound is defined, the first thread with new posts ends the loop, so 'R'
        // wins. When only the thread sound is defined, the loop continues and a visible new thread
        // sets 'T' and ends it.
        if (!playedRes && ti.newResToGetExists()) { //新着
          playedRes = true;
          soundKind = 'R';

          //新着音がある、または、新スレ音が無い なら終了
          if (ok2sRes || !ok2sThread) break;
        }

        // New threads hidden in this tab do not trigger the new-thread sound.
        if (ok2sThread && !playedThread &&  //新スレ
          ti.isNewThread() && getThreadVisibility(ti)) { //このタブに表示されるかどうか
          playedThread = true;
          soundKind = 'T';

          //新着音が無いなら終了
          if (!ok2sRes) break;
        }
      } //for
    } //if

    V2CSoundUtil.playSound(soundKind);
  } //playCompSound()

  void setThreadList(List newList, boolean bDisplayAll, boolean isSubjectTxt) {
    final V2CThreadListTableModel stm = vtlTableModel;
    stm.setNewList(newList);

    // When transparent mode is on, hidden threads are dropped right after the new rows are set.
    if (bThreadHideTransparent) stm.filterNGThreadOut(this);
    
    final V2CThreadItem ti = tiOriginalThread;
    if (ti != null) {
      /* 元スレッドがあるなら、その過去スレ候補を表示 */
      tiOriginalThread = null;

      // Without display-all, dropped threads that have logs are added so that they can be
      // past-thread candidates.
      if (!bDisplayAll) {
        V2CThreadItem[] vThreads = vBoardItem.getBoardHashMap().getThreads(true);
        if (vThreads != null) {
          ArrayList al = new ArrayList(vThreads.length);
          for (int i = 0; i < vThreads.length; i++) {
            V2CThreadItem t = vThreads[i];
            if (t != null
              && (t.getNumber() < 0) //一覧にない
              && t.getNResGet() > 0) //ログがある
              al.add(createThreadListRowArray(t));
          }
          if (al.size() > 0) stm.addThreadList(al);
        } //if
      } //if

      stm.filterThreadWithLog(); //ログを持っているスレのみ表示。

      V2CThreadItem[] vThreads = null;
      ArrayList al = stm.getThreadItems(false);
      if (al != null && al.size() > 0) {
        // The filter is built from the original thread; if it or the item list is missing,
        // setFilterdThreads receives null.
        V2CSimilarThreadFilter filter = V2CSimilarThreadFilter.createInstance(ti);
        if (filter != null) {
          vThreads = filter.filterPastThread((V2CThreadItem[])al.toArray(new V2CThreadItem[al.size()]));
        }
      }
      stm.setFilterdThreads(vThreads);

      /* 立った日時順に並べる */
      stm.sortByBirthday();
    }
    else {
      /* デフォルト以外のソート設定なら並べ直す */
      final V2CThreadListDefaultSort sort = vThreadListDefaultSort;
      // Re-sorts only outside dialogs, and only when the default sort is not a single key on
      // column 1 ascending.
      if (!bInDialog
        && ((sort.getNumColumns() > 1)
          || (sort.getColumn() != 1)
          || !sort.isAscending()))
        stm.initialSort(vThreadListDefaultSort);

      // A with-log filter set earlier stays in force across reloads until resetDisplay clears the
      // flag.
      if (bThreadWithLogFiltered) filterThreadWithLog();
    }

    scrollToRow(0);
  } //setThreadList()

  void filterTitle(V2CAbstractMiniSearch ams, boolean x, boolean isElapsed) {
    super.filterTitle(ams, x, isElapsed);

    // Hidden threads are removed again after the title filter whenever transparent mode is on.
    if (bThreadHideTransparent) vtlTableModel.filterNGThreadOut(this);
  } //filterTitle()

  void filterThreadWithLog() {
    vtlTableModel.filterThreadWithLog();
    // These flags make later reloads reapply the filter and enable the reset button.
    bThreadWithLogFiltered = true;
    bFiltered = true;
    V2CThreadListPane.setResetDisplayButton(true);
  } //filterThreadWithLog()

  /* ---- 表示フィルタ設定 ---- */
  void hideDatOchi() {listThreads(false);}
  void listAllThread() {listThreads(true);}

  void listThreads(boolean bShowAllThreads) {
    this.bShowAllThreads = bShowAllThreads; //項目をメンバとして保存

    final V2CThreadListTableModel stm = vtlTableModel;

    /* 非アクティブなスレッドを除く */
    stm.removeInactiveThread();

    // Show-all adds dropped threads that have logs, using the same number < 0 and NResGet > 0 test
    // as displayList.
    if (bShowAllThreads) {
      /* 全て表示 */
      V2CThreadItem[] vThreads = vBoardItem.getBoardHashMap().getThreads(true);
      if (vThreads == null) return;
      ArrayList rowArrays = new ArrayList(vThreads.length);
      for (int i = 0; i < vThreads.length; i++) {
        V2CThreadItem t = vThreads[i];
        if (t != null
          && (t.getNumber() < 0) //一覧にない
          && t.getNResGet() > 0) //ログがある
          rowArrays.add(createThreadListRowArray(t));
      } //for
      
      if (rowArrays.size() > 0) stm.addThreadList(rowArrays);
    } //if (bShowAllThreads)

    if (bThreadHideTransparent) stm.filterNGThreadOut(this);

    stm.initialSort(getDefaultSort());
    stm.fireTableDataChanged();
  } //listThreads()

  int defaultOrderedColumn() {return 1;}
  boolean defaultAscending() {return true;}

  void resetDisplay() {
    super.resetDisplay();

    bThreadWithLogFiltered = false;

    if (bThreadHideTransparent)
      vtlTableModel.filterNGThreadOut(this);

    final V2CThreadListDefaultSort sort = vThreadListDefaultSort;
    // Re-sorts only when the default column is not 1 or the default order is not ascending.
    if (sort.getColumn() != 1
      || !sort.isAscending())
      vtlTableModel.initialSort(vThreadListDefaultSort);
  } //resetDisplay()

  /* 選択されたスレッドを表示 or 非表示スレッド登録 */
  void setSelectedThreadVisible(boolean b) {
    final V2CThreadItem[] vThreads = getSelectedThreads();
    if (vThreads == null) return;

    boolean changed = false;
    for (int i = 0; i < vThreads.length; i++) {
      final V2CThreadItem ti = vThreads[i];
      if (ti == null) continue;

      final String datFileName = ti.getDatName();
      if (datFileName == null || datFileName.length() == 0) continue;

      // Showing a thread removes it from the NG map and clears its NG state.
      if (b) {
        hmNGThreads.remove(datFileName);
        ti.clearNGState();
        changed = true;

      } else { //非表示
        /* スレッドのログを持っているなら、ログも削除 */
        if (ti.getNResGet() > 0) {
          // A thread with a log is hidden only if the user agrees to delete the log and the
          // deletion leaves no posts; otherwise it is skipped.
          if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, "スレッド\n\n「"
            +ti.getTitle()+"」\n\nのログを削除しますか？",
            "ログ削除", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {

            ti.tryDeleteLog(false);

            if (ti.getNResGet() > 0) continue;
          } else continue;
        } //if

        // A manual hide stores a null reason.
        hmNGThreads.put(datFileName, null);
        ti.setNGThread(); //不可視スレッド
        changed = true;
      }
    } //for

    // The NG list is saved once after the loop, and only if some thread changed.
    if (changed) {
      vBoardItem.saveNGThreads();

      if (bThreadHideTransparent) vtlTableModel.filterNGThreadOut(this);
      else repaint(); //再描画だけ
    }
  } //setSelectedThreadVisible()
  
  private class DatFileDropListener extends V2CFileDropListener {
    boolean fileDropped(List fileList) {
      // Returns false only for an empty or null drop; directories and unreadable files are
      // skipped, but the result is still true.
      if (fileList == null || fileList.size() == 0)
        return false;

      for (int i = 0, size = fileList.size(); i < size; i++) {
        Object o = fileList.get(i);
        if (o instanceof File) {
          File f = (File)o;
          if (f.isFile() && f.canRead())
            V2CThreadItem.importUnknownFile(f, vBoardItem);
        }
      }
      
      return true;
    } //fileDropped()
    
  } //inner class DatFileDropListener

  private void hideThread(V2CThreadItem ti, String reason) {
    // Acts only for a thread of this board that has no log and is in the table; automatic hides
    // never touch threads with logs.
    if ((ti == null)
      || ti.getBoardItem() != vBoardItem
      || ti.getNResGet() > 0
      || !vtlTableModel.getThreadItems(true).contains(ti))
      return;

    final String datFileName = ti.getDatName();
    if (datFileName == null || datFileName.length() == 0) return;

    // Unlike a manual hide, the given reason is stored.
    hmNGThreads.put(datFileName, reason);
    ti.setNGThread(); //不可視スレッド
    vBoardItem.saveNGThreads();
    repaint(); //再描画だけ
  } //hideThread()

  /* スレッド別の可視性を判断 */
  boolean getThreadVisibility(V2CThreadItem ti) {return ti.getThreadVisibility(hmNGThreads, vThreadNGWordSet, vThreadTitleKeywordSet);}

  /* NGワードの変更が通知された */
  void threadNGWordChanged() {
    // Cached NG states are cleared so that each thread's visibility is computed again.
    vThreadNGWordSet.itemChanged();
    vBoardItem.clearNGStates();

    // In transparent mode the display is rebuilt so that rows can appear or disappear; otherwise a
    // repaint suffices, and only when the list is showing.
    if (bThreadHideTransparent) {
      resetDisplay();
    } else if (isShowing()) {
      repaint();
    }
  } //threadNGWordChanged()

  /* 非表示スレッドの扱いが変更された */
  void transparentHideChanged() {
    // Turning transparency on filters hidden rows out, while turning it off runs resetDisplay to
    // bring them back.
    if (bThreadHideTransparent) vtlTableModel.filterNGThreadOut(this);
    else resetDisplay();
  } //transparentHideChanged()

  void createNewThread() {vBoardItem.createNewThread();}
  int getRoundInterval() {return 100;}

  boolean isAutoUpdateCheckEnabled() {
    return true;
  }

  boolean isNewThread(V2CThreadItem ti) {return ti.isNewThread();}
  
  String getBaseIconName() {return "Board";}
  
} //V2CBoardList
