/*
 * Shows the threads open in one thread view pane as a thread-list tab, keeping at most one such
 * list per pane. openThreadTabList finds or registers the list for the current display pane while
 * holding the hmThreadList lock, then opens it. displayList builds rows from the pane's thread
 * items through createTabList. When the user asks for it and the app is online, displayList either
 * starts a round or checks for updates and rebuilds the rows. The title, icon and default sort are
 * static, so every instance returns the same values.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

import javax.swing.Icon;

/**
  * スレタブ一覧タブ。
  * 
  */
public class V2CThreadTabList extends V2CThreadList {
  private static final String sTitleString = "タブのスレ一覧";

  // スレ一覧タブの、一覧表でのデフォルトのソート順。
  static final V2CThreadListDefaultSort vThreadListDefaultSort = new V2CThreadListDefaultSort("ThreadTabList.", sTitleString);

  final static Icon icDefault = V2CSwingUtil.getItemIcon("Tab");

  V2CThreadViewPane vThreadViewPane;

  /**
    * スレ一覧タブを開く。
    */
  static void openThreadTabList() {
    // Opens the list with only the second flag set and without locking it.
    openThreadTabList(false, true, false);
  }

  /**
    * スレ一覧タブを開く。
    */
  static void openThreadTabList(boolean ustrcon, boolean dstr, boolean dhis) {
    openThreadTabList(ustrcon, dstr, dhis, false);
  }

  /**
    * スレ一覧タブを開く。
    */
  static void openThreadTabList(boolean ustrcon, boolean dstr, boolean dhis, boolean lock) {
    V2CThreadViewPane vtvp = V2CMain.getDisplayPane();
    V2CThreadTabList vttl;

    // The lookup and the registration happen under one lock, so two callers for the same pane
    // cannot each create a list. If the pane has no tab list yet, a new one is created and
    // registered.
    synchronized (hmThreadList) {
      V2CThreadList vtl = getThreadList(vtvp);
      if (vtl instanceof V2CThreadTabList) {
        vttl = (V2CThreadTabList)vtl;
      }
      else {
        vttl = new V2CThreadTabList(vtvp);
        putThreadList(vtvp, vttl);
      }
    }

    vttl.setShowDatOchi();
    // The lock is only ever set here, never cleared, so reopening an already locked list with lock
    // false leaves it locked.
    if (lock)
      vttl.setLocked(true);
    // The last argument is true when either ustrcon or dhis is set.
    vttl.openThreadList(sTitleString, icDefault, ustrcon, dstr, dhis, ustrcon || dhis);
  }

  /**
    * このクラスのインスタンスのスレ一覧タブのタイトルを把握するためのメソッド。
    */
  static String getStaticTitleString() {
    return sTitleString;
  }

  /**
    * このクラスのインスタンスのスレ一覧タブの標準アイコンを把握するためのメソッド。
    */
  static Icon getStaticDefaultIcon() {
    return icDefault;
  }

  /**
    * コンストラクタ。
    */
  public V2CThreadTabList(V2CThreadViewPane vtvp) {
    // The pane supplies the rows in createTabList and is also the key that getItem returns.
    vThreadViewPane = vtvp;
  }

  public String getSaveTabString() {
    // The list is saved with the type letter 'T' and no extra data.
    return createSaveTabString('T', "");
  }

  public String getTitleString() {
    return sTitleString;
  }

  public Icon getIcon() {
    return icDefault;
  }

  public Icon getDefaultIcon() {
    return icDefault;
  }

  public boolean canLock() {
    return true;
  }

  V2CThreadListDefaultSort getDefaultSort() {
    return vThreadListDefaultSort;
  }

  Object getItem() {
    return vThreadViewPane;
  }

  boolean isThreadTabList() {
    return true;
  }

  boolean displayList(boolean inv) {
    return displayList(inv, bDefShowDatOchi);
  }

  boolean displayList(boolean inv, boolean dstr) {
    // checkDisplayAll turns the request flags into dhis, which decides whether inactive threads
    // stay in the rows.
    boolean dhis = checkDisplayAll(inv, dstr);

    // The rows are shown at once from the items already held; the online step below may replace
    // them.
    setThreadList(createTabList(dhis), dhis, true);

    // Updating happens only when inv is set and the app is online. In rounding mode it is left to
    // doRound; otherwise checkUpdate runs and the rows are rebuilt so the checked state is shown.
    if (inv && V2CMain.isOnlineMode()) {
      if (bRounding)
        doRound();
      else {
        checkUpdate();
        setThreadList(createTabList(dhis), dhis, false);
      }
    }

    return true;
  }

  /**
   * Walks the pane's item list from the end, so removing index ii does not shift entries not yet
   * visited. Each kept item is replaced in place by its row array, and the same list is returned.
   * Example: [A active, B inactive] with dhis false gives ii=1, which removes B, then ii=0, which
   * turns A into a row, leaving one row.
   */
  ArrayList createTabList(boolean dhis) {
    ArrayList tl = vThreadViewPane.getThreadItems();
    for (int ii = tl.size() - 1; ii >= 0; --ii) {
      V2CThreadItem iti = (V2CThreadItem)tl.get(ii);
      if (!dhis && !iti.isActive()) {
        tl.remove(ii);
        continue;
      }
      tl.set(ii, createThreadListRowArray(iti));
    }
    return tl;
  }

  void hideDatOchi() {
    // Shows only active threads, without the online update step.
    displayList(false, false);
  }

  void listAllThread() {
    // Shows all threads, including inactive ones, without the online update step.
    displayList(false, true);
  }

  int getRoundInterval() {
    return 10000;
  }

  boolean isAutoUpdateCheckEnabled() {
    return true;
  }

  boolean isPREnabled() {
    return true;
  }

  String getBaseIconName() {
    return "Tab";
  }
}
