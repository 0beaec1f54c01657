/*
 * Keeps one shared, ordered list of past search conditions (a word plus migemo, regexp, case,
 * and/or flags and a mark). It loads the list from user properties and saves it back there. It
 * turns each entry into a popup menu item that refills the search field that opened the menu.
 * Marked items always sit at the front and unmarked ones follow, newest first in each group; add
 * keeps this order and calls checkHistoryNum to drop unmarked entries beyond nMaxEntry. The static
 * initializer reads the limits and restores the history once, before any other static member is
 * used.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public class V2CSearchHistoryItem {

  /**
   * sHistKey stores the array of saved items; sConfKey stores the two packed limits.
   */
  private static final String
    sHistKey = "Search.History", sConfKey = "Search.Conf";

  /**
   * Mutating methods lock on this list; marked items form a prefix of it, which checkHistoryNum
   * and saveHistory rely on.
   */
  private static final ArrayList
    alHistoryItems = new ArrayList();

  private static final int nDefMaxEntry = 20;

  /**
   * nMaxEntry caps unmarked items kept in memory and nMaxSaveEntry caps unmarked items written by
   * saveHistory; both lie in 0..100 and marked items count against neither.
   */
  static int nMaxEntry, nMaxSaveEntry;

  static {

    // With no stored config both limits are 20; with a config, each missing key falls back to 20
    // on its own.
    V2CPackedPropValue vConf = V2CMain.getUserProperty().getPackedValue(sConfKey);

    if (vConf != null) {
      nMaxEntry = vConf.getIntInRange('n', nDefMaxEntry, 0, 100);
      nMaxSaveEntry = vConf.getIntInRange('s', nDefMaxEntry, 0, 100);
    } else
      nMaxEntry = nMaxSaveEntry = nDefMaxEntry;

    // Runs after the limits are set because each restored add trims to nMaxEntry.
    restoreHistory();
  }

  static void setHistoryNum(V2CToolBarSP vSearchHistoryPopup) {

    // Clamps both values, so 150 becomes 100 and -3 becomes 0.
    int nVal = V2CMiscUtil.restrictRange(0, vSearchHistoryPopup.getHistoryNum(), 100), nSaveVal = V2CMiscUtil.restrictRange(0, vSearchHistoryPopup.getHistorySaveNum(), 100);

    if (nVal == nMaxEntry && nSaveVal == nMaxSaveEntry)
      return;

    int nOldVal = nMaxEntry; nMaxEntry = nVal; nMaxSaveEntry = nSaveVal;

    V2CProperty vSearchProperty = V2CMain.getUserProperty();

    // Only values that differ from 20 are stored, and the key is dropped when both are default;
    // for example n=30 and s=20 stores only 'n'.
    if (nVal == nDefMaxEntry && nSaveVal == nDefMaxEntry)
      vSearchProperty.remove(sConfKey);
    else {
      V2CPackedPropValue vConf = new V2CPackedPropValue();

      if (nVal != nDefMaxEntry)
        vConf.setInt('n', nVal);
      if (nSaveVal != nDefMaxEntry)
        vConf.setInt('s', nSaveVal);

      vSearchProperty.putPackedValue(sConfKey, vConf);
    }

    // Only a lower in-memory limit can drop items, so only then does it trim and clear menus;
    // raising it or changing the save limit leaves the list alone.
    if (nVal < nOldVal) {
      checkHistoryNum(); V2CMain.clearMenus();
    }
  }

  static void checkHistoryNum() {

    int nNormalItemCount = 0;

    ArrayList aList = alHistoryItems;

    synchronized (aList) {

      for (int i = 0, n = aList.size(); i < n; ++i) {

        // Marked items are skipped and never counted.
        if (!((V2CSearchHistoryItem)aList.get(i)).bMark)

          if (nNormalItemCount >= nMaxEntry) {

            // Deletes from the end so lower indices stay valid; because marked items come first,
            // the tail holds only unmarked ones. Example: nMaxEntry 2 and [M, a, b, c] counts a
            // and b, then removes c.
            for (int j = n - 1; j >= i; --j)
              aList.remove(j);

            return;
          } else ++nNormalItemCount;
      }
    }
  }

  static void restoreHistory() {

    // Each array element holds one saved item, keyed by single letters.
    V2CPackedPropValue[] vPropValues = V2CApp.getUserProperty().getPackedValueArray(sHistKey, 'W');

    if (vPropValues == null)
      return;

    /* 追加は先頭側に行われるため、保存順を保つよう逆順に */
    for (int i = vPropValues.length - 1; i >= 0; --i) {

      V2CPackedPropValue vPackedProp = vPropValues[i];

      String sSearchString = vPackedProp.getString('W');

      // Items with no word are skipped.
      if (sSearchString == null || sSearchString.length() == 0)
        continue;

      V2CSearchHistoryItem vSearchHistoryItem =
        new V2CSearchHistoryItem(sSearchString,
                                 vPackedProp.getBoolean('J'), /* migemo */
                                 vPackedProp.getBoolean('R'), /* regexp */
                                 vPackedProp.getBoolean('C'), /* casesensitive */
                                 vPackedProp.getBoolean('a'), /* and */
                                 vPackedProp.getBoolean('o'), /* or */
                                 vPackedProp.getBoolean('m')  /* mark */);
      // Passing false avoids clearing menus during load; each add trims by nMaxEntry, so the
      // in-memory limit, not the save limit, bounds the restored list.
      add(vSearchHistoryItem, false);
    }
  }

  /**
   * Walks the list without taking its lock and skips empty words. The first unmarked item past
   * nMaxSaveEntry ends the walk. List order is kept, so restoreHistory's reverse pass rebuilds the
   * same order.
   */
  static void saveHistory() {

    int nNormalItemCount = 0;

    ArrayList aList = alHistoryItems, aPropList = new ArrayList();

    for (int i = 0, n = aList.size() ; i < n; ++i) {

      V2CSearchHistoryItem vSearchHistoryItem = (V2CSearchHistoryItem)aList.get(i);

      if (vSearchHistoryItem.sSearchWord.length() == 0)
        continue;

      if (!vSearchHistoryItem.bMark)
        if (nNormalItemCount >= nMaxSaveEntry)
          break;
        else ++nNormalItemCount;

      V2CPackedPropValue vPackedProp = new V2CPackedPropValue();

      // These letters match the keys restoreHistory reads.
      vPackedProp.setBoolean('J', vSearchHistoryItem.bMigemo);
      vPackedProp.setBoolean('R', vSearchHistoryItem.bRegExp);
      vPackedProp.setBoolean('C', vSearchHistoryItem.bCaseSensitive);
      vPackedProp.setBoolean('a', vSearchHistoryItem.bAnd);
      vPackedProp.setBoolean('o', vSearchHistoryItem.bOr);
      vPackedProp.setBoolean('m', vSearchHistoryItem.bMark);
      vPackedProp.setString ('W', vSearchHistoryItem.sSearchWord);

      aPropList.add(vPackedProp);
    }

    // Writing the array replaces the whole previously stored history.
    V2CApp.getUserProperty().putPackedValueArray(sHistKey, (V2CPackedPropValue[])aPropList.toArray(new V2CPackedPropValue[aPropList.size()]));
  }

  static void add(V2CAbstractMiniSearch vSearch) {

    add(vSearch.getStringForSave(), vSearch.isMigemo(), vSearch.isRegExp(), 
        vSearch.isCaseSensitive(), vSearch.isAnd(), vSearch.isOr());
  }

  static void add(String sSearchWord, boolean bMigemo, boolean bRegExp, boolean bCaseSensitive, boolean bAnd, boolean bOr) {

    add(new V2CSearchHistoryItem(sSearchWord, bMigemo, bRegExp, bCaseSensitive, bAnd, bOr), true);
  }

  /**
   * equals ignores the mark and migemo flags, so a matching entry is moved instead of duplicated;
   * only a new entry triggers trimming.
   */
  private static void add(V2CSearchHistoryItem vSHItem, boolean bClearMenus) {

    synchronized (alHistoryItems) {

      boolean bMark = vSHItem.bMark;

      // Becomes the index of the first unmarked item, where a new unmarked item is inserted.
      int nLastNormalItem = -1;

      int n = alHistoryItems.size();

      for (int i = 0; i < n; ++i) {

        V2CSearchHistoryItem vItem = (V2CSearchHistoryItem)alHistoryItems.get(i);

        boolean bSearchWordOfItem = vItem.bMark;

        if (nLastNormalItem < 0 && !bSearchWordOfItem)
          nLastNormalItem = i;

        if (!vSHItem.equals(vItem))
          continue;

        // An incoming marked item replaces the match so the mark takes effect.
        if (bMark) vItem = vSHItem;

        /* 現在の位置と移動先の位置を求める */
        int nOldPos = i, nNewPos = vItem.bMark ? 0 : Math.max(nLastNormalItem, 0);

        /* 各アイテムの位置の関係から、移動するかどうかを決める */
        if (nOldPos > nNewPos || (bMark && !bSearchWordOfItem && nOldPos == 0)) {

          // Entries only move forward: marked ones to 0, unmarked ones to the first unmarked slot;
          // an unmarked match at index 0 is swapped for the marked one. Example: [M, a, b] plus
          // unmarked b gives old 2 and new 1, so the list becomes [M, b, a].
          alHistoryItems.remove(nOldPos);
          alHistoryItems.add(nNewPos, vItem);
        }

        if (bClearMenus)
          V2CMain.clearMenus();

        return;
      }

      // No unmarked item was found, so the new one goes at the end, after all marked items.
      if (nLastNormalItem < 0)
        nLastNormalItem = n;

      alHistoryItems.add(bMark ? 0 : nLastNormalItem, vSHItem);

      checkHistoryNum();
    }

    if (bClearMenus)
      V2CMain.clearMenus();
  }

  /**
   * Removes only the first equal entry, marked or not, and clears menus only when one was found.
   */
  static void remove(V2CSearchHistoryItem vSHItem) {

    synchronized (alHistoryItems) {

      for (int i = 0, n = alHistoryItems.size(); i < n; ++i) {

        V2CSearchHistoryItem vItem = (V2CSearchHistoryItem)alHistoryItems.get(i);

        if (vSHItem.equals(vItem)) {

          alHistoryItems.remove(i);

          V2CMain.clearMenus();

          return;
        }
      }
    }
  }

  /**
   * Scans backwards so removals don't shift indices still to be visited.
   */
  static void removeNormalItems() {

    boolean bModified = false;

    synchronized (alHistoryItems) {

      for (int i = alHistoryItems.size() - 1; i >= 0; --i)

        if (!((V2CSearchHistoryItem)alHistoryItems.get(i)).bMark) {

          alHistoryItems.remove(i);

          bModified = true;
        }
    }

    if (bModified)
      V2CMain.clearMenus();
  }

  /**
   * Builds a marked item from a mini search, or from a text field whose parent is a V2CFindPanel;
   * any other component is ignored.
   */
  static void addSearchHistoryWithMark(Component vComp) {

    V2CSearchHistoryItem vSHItem = null;

    if (vComp instanceof V2CAbstractMiniSearch) {

      V2CAbstractMiniSearch vSearch = (V2CAbstractMiniSearch)vComp;

      vSHItem = new V2CSearchHistoryItem(vSearch.getStringForSave(), vSearch.isMigemo(),
                                         vSearch.isRegExp(), vSearch.isCaseSensitive(), vSearch.isAnd(), vSearch.isOr(), true);
    } else if (vComp instanceof JTextField) {

      Container vParent = ((JTextField)vComp).getParent();

      if (vParent instanceof V2CFindPanel)
        vSHItem = ((V2CFindPanel)vParent).getCondition(true);
    }

    if (vSHItem != null)
      add(vSHItem, true);
  }

  /**
   * The item built here is unmarked, but because equals ignores the mark a matching marked entry
   * is removed too.
   */
  static void deleteSearchHistory(Component vComp) {

    V2CSearchHistoryItem vSHItem = null;

    if (vComp instanceof V2CAbstractMiniSearch) {

      V2CAbstractMiniSearch vSearch = (V2CAbstractMiniSearch)vComp;

      vSHItem = new V2CSearchHistoryItem(vSearch.getStringForSave(), vSearch.isMigemo(),
                                         vSearch.isRegExp(), vSearch.isCaseSensitive(), vSearch.isAnd(), vSearch.isOr());
    } else if (vComp instanceof JTextField) {

      Container vParent = ((JTextField)vComp).getParent();

      if (vParent instanceof V2CFindPanel)
        vSHItem = ((V2CFindPanel)vParent).getCondition(false);
    }

    if (vSHItem != null)
      remove(vSHItem);
  }

  static void deleteNormalSearchHistory() {

    removeNormalItems();
  }

  /**
   * Adds one menu item per entry in list order, marked first, without locking the list.
   */
  static void addHistoryItems(JPopupMenu vMenu) {

    for (int i = 0, n = alHistoryItems.size(); i < n; ++i)
      vMenu.add(new SHMenuItem((V2CSearchHistoryItem)alHistoryItems.get(i)));
  }

  public V2CSearchHistoryItem(String sSearchWord, boolean bMigemo, boolean bRegExp, boolean bCaseSensitive, boolean bAnd, boolean bOr) {

    this(sSearchWord, bMigemo, bRegExp, bCaseSensitive, bAnd, bOr, false);
  }

  public V2CSearchHistoryItem(String sSearchWord, boolean bMigemo, boolean bRegExp, boolean bCaseSensitive, boolean bAnd, boolean bOr, boolean bMark) {

    // A null word becomes "", so hashCode, equals and saveHistory can call methods on it.
    this.sSearchWord = sSearchWord != null ? sSearchWord : "";
    this.bMigemo = bMigemo;
    this.bRegExp = bRegExp;
    this.bCaseSensitive = bCaseSensitive;
    this.bAnd = bAnd;
    // And wins over or: bAnd=true with bOr=true stores bOr=false.
    this.bOr = bAnd ? false : bOr;
    this.bMark = bMark;
  }

  public int hashCode() {

    // Hashing the word alone agrees with equals, since equal items share a word.
    return sSearchWord.hashCode();
  }

  public boolean equals(Object obj) {

    if (obj == this)
      return true;

    if (!(obj instanceof V2CSearchHistoryItem))
      return false;

    V2CSearchHistoryItem vSearchHistoryItem = (V2CSearchHistoryItem)obj;

    return sSearchWord.equals(vSearchHistoryItem.sSearchWord)
      && bRegExp == vSearchHistoryItem.bRegExp
      && bCaseSensitive == vSearchHistoryItem.bCaseSensitive
      && bAnd == vSearchHistoryItem.bAnd
      && bOr == vSearchHistoryItem.bOr;
  }

  public String toString() {

    StringBuffer sBuf = new StringBuffer();

    if (bMark)
      sBuf.append("* ");

    // Words over 20 characters show their first 19 plus "...", so a 26-character word displays as
    // 22 characters.
    String sSearchWord = this.sSearchWord;

    if (sSearchWord == null)
      sSearchWord = "(None)";
    else if (sSearchWord.length() > MAX_DISPCHARS)
      sSearchWord = sSearchWord.substring(0, MAX_DISPCHARS - 1) + "...";

    sBuf.append(sSearchWord);
    sBuf.append(" [");

    boolean bMigemo = this.bMigemo;

    // A migemo item shows only M, matching actionPerformed, which skips the other flags for such
    // items; an unmigemo marked regexp case-sensitive "foo" reads "* foo [RC]".
    if (bMigemo)
      sBuf.append('M');

    if (!bMigemo) {

      if (bRegExp)
        sBuf.append('R');
      if (bCaseSensitive)
        sBuf.append('C');
      if (bAnd)
        sBuf.append('A');
      if (bOr)
        sBuf.append('O');
    }

    sBuf.append("]");

    return sBuf.toString();
  }

  final String sSearchWord;
  final boolean bMigemo;
  final boolean bRegExp;
  final boolean bCaseSensitive;
  final boolean bAnd;
  final boolean bOr;
  final boolean bMark;

  private final static int MAX_DISPCHARS = 20;

  private static class SHMenuItem extends JMenuItem implements ActionListener {

    boolean isNormal() {

      return !vSearchHistoryItem.bMark;
    }

    /**
     * Resets the label only when the mark flag differs from the current item's.
     */
    void setSearchHistoryItem(V2CSearchHistoryItem vSearchHistoryItem) {

      if (this.vSearchHistoryItem.bMark != vSearchHistoryItem.bMark)
        setText(vSearchHistoryItem.toString());

      this.vSearchHistoryItem = vSearchHistoryItem;
    }

    SHMenuItem(V2CSearchHistoryItem vSearchHistoryItem) {

      this.vSearchHistoryItem = vSearchHistoryItem;
      setText(vSearchHistoryItem.toString());
      addActionListener(this);
    }

    /**
     * Applies the entry to the component that opened the popup; other invokers are ignored.
     */
    public void actionPerformed(ActionEvent evt) {

      Component vInvoker = V2CAction.getInvoker(evt);

      if (vInvoker instanceof V2CAbstractMiniSearch) {

        V2CAbstractMiniSearch vSearch = (V2CAbstractMiniSearch)vInvoker;

        boolean bMigemo = vSearchHistoryItem.bMigemo;

        vSearch.setMigemo(bMigemo);

        // In migemo mode the regexp, case and and/or settings of the field stay as they are.
        if (!bMigemo) {
          vSearch.setRegExp(vSearchHistoryItem.bRegExp);
          vSearch.setCaseSensitive(vSearchHistoryItem.bCaseSensitive);
          vSearch.setAnd(vSearchHistoryItem.bAnd);
          vSearch.setOr(vSearchHistoryItem.bOr);
        }

        vSearch.setString(vSearchHistoryItem.sSearchWord, false);
      } else
        if (vInvoker instanceof JTextField) {

          Container vParent = ((JTextField)vInvoker).getParent();

          // A find panel takes the whole condition; a plain text field gets only the word.
          if (vParent instanceof V2CFindPanel)
            ((V2CFindPanel)vParent).fillCondition(vSearchHistoryItem);
          else
            ((JTextField)vInvoker).setText(vSearchHistoryItem.sSearchWord);
        }
    }

    V2CSearchHistoryItem vSearchHistoryItem;
  }
}
