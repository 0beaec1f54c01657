/*
 * Keeps one board's list of hidden IDs, kept ascending by date and persisted under the
 * "ResHide.ID:" property key. The constructor loads the stored entries, drops expired ones and IDs
 * of two characters or fewer, and requests a save when anything was dropped. addItem inserts by
 * date and merges a same-date duplicate into the existing entry. getItem and removeNGID scan from
 * the newest end, looking only at dates within one day of the given time. All list access happens
 * under the instance lock.
 */
package org.welrazo.v2c;

public class V2CIDHideList extends V2CResHideList {

  final V2CBoardItem vBoardItem;

  V2CIDHideList(V2CBoardItem vBoardItem, V2CProperty vProperty) {
    super("ResHide.ID:", "ID", vProperty);
    this.vBoardItem = vBoardItem;
    String s = vProperty.get(sKey);
    if (s == null || s.length() == 0)
      return;
    // Entries dated before this threshold are treated as expired and not loaded.
    int nNGIDExpires = V2CNGWordMatrix.getNGIDExpires();
    boolean b = false;
    String a[] = V2CMiscUtil.split(s);
    for (int i = 0; i < a.length; i++) {
      V2CNGIDItem vItem = new V2CNGIDItem(this, a[i]);
      String sID = vItem.getNGID();
      if (vItem.getDate() < nNGIDExpires ||
          sID == null || sID.length() <= 2)
        b = true;
      else
        super.add(vItem, false);
    }
    // Saving rewrites the property without the discarded entries.
    if (b)
      requestSave();
  }

  V2CNGIDItem addNGID(long t, String sNGID, boolean bThrough, int nWeight) {
    return addNGID(t, sNGID, bThrough, nWeight, null);
  }

  V2CNGIDItem addNGID(long t, String sNGID, boolean bThrough, int nWeight, String sInfo) {
    return addItem(new V2CNGIDItem(this, t, sNGID, bThrough, nWeight, sInfo), true);
  }

  public boolean add(final Object o) {
    return add((V2CNGIDItem)o, true);
  }

  boolean add(final V2CNGIDItem vItem, final boolean bSave) {
    return addItem(vItem, bSave) != null;
  }

  /**
   * Returns the item that was inserted or reactivated. It returns null while quitting, for an
   * empty ID, or when an active same-date duplicate already exists. A save is requested unless
   * such an active duplicate was left unchanged.
   */
  V2CNGIDItem addItem(V2CNGIDItem vItem, final boolean bSave) {
    if (V2CApp.isQuitting())
      return null;
    V2CNGIDItem vAdded = null;
    boolean bChanged = true;
    synchronized (this) {
      final int nDate = vItem.getDate();
      final String sID = vItem.getNGID();
      if (sID != null && sID.length() > 0) {
        for (int i = 0, n = size(); i < n; i++) {
          V2CNGIDItem vItem0 = (V2CNGIDItem)get(i);
          int nDate0 = vItem0.getDate();
          if (nDate == nDate0) {
            if (sID.equals(vItem0.getNGID())) {
              if (vItem0.isActive())
                bChanged = false;
              else {
                vItem0.setActive(true);
                vAdded = vItem0;
              }
              boolean bThrough = vItem.isTransparent();
              int nWeight = vItem.getWeight();
              int nWeight0 = vItem0.getWeight();
              // A stronger weight replaces the old one, e.g. old 2, new -3 gives |-3| > 2, so it
              // is replaced. Equal size with a negative sign, old 2 and new -2, also replaces.
              if (nWeight != 0 && Math.abs(nWeight) > Math.abs(nWeight0) ||
                  nWeight < 0 && nWeight == -nWeight0) {
                vItem0.setTransparent0(bThrough);
                vItem0.setWeight0(nWeight);
                bChanged = true;
              } else if (bThrough && (nWeight <= 0) &&
                  nWeight == nWeight0 && !vItem0.isTransparent()) {
                vItem0.setTransparent0(true);
                bChanged = true;
              }
              vItem = null;
              break;
            }
          } else if (nDate < nDate0) {
            add(i, vItem); // insert vItem
            vAdded = vItem;
            vItem = null;
            break;
          }
        }
        // No later-dated entry was found, so the item goes at the end.
        if (vItem != null && super.add(vItem))
          vAdded = vItem;
      }
    }
    if (bChanged && bSave)
      requestSave();
    return vAdded;
  }

  /**
   * Removes every matching entry dated within one day of t, e.g. day 100 checks 99..101. The scan
   * stops once dates fall below the window, since the list is ascending. Returns true only if an
   * active entry was removed, and requests a save if any entry was removed.
   */
  boolean removeNGID(long t, String id) {
    if (id == null || id.length() == 0 || t <= 0L)
      return false;

    boolean removed = false;
    boolean result = false;

    final int i = V2CMiscUtil.calcNDate(t);
    synchronized (this) {
      for (int idx = size() - 1; idx >= 0; idx--) {
        V2CNGIDItem item = (V2CNGIDItem)get(idx);
        int c = item.getDate();
        if (c > i + 1)
          continue;
        if (c < i - 1)
          break;
        if (id.equals(item.getNGID())) {
          removed = true;
          if (item.isActive())
            result = true;
          super.remove(idx, false);
        }
      }
    }
    if (removed) {
      requestSave();
    }
    return result;
  }

  boolean contains(long time, String ID) {
    return getItem(time, ID) != null;
  }

  /**
   * Uses the same ±1 day window as removeNGID and returns the highest-index, i.e. latest-dated,
   * match.
   */
  V2CNGIDItem getItem(long time, String ID) {
    if (ID == null || ID.length() == 0 || time <= 0L)
      return null;

    final int i = V2CMiscUtil.calcNDate(time);
    synchronized (this) {
      for (int idx = size() - 1; idx >= 0; idx--) {
        V2CNGIDItem item = (V2CNGIDItem)get(idx);
        int c = item.getDate();
        if (c > i + 1)
          continue;
        if (c < i - 1)
          break;
        if (ID.equals(item.getNGID()))
          return item;
      }
    }

    return null;
  }

  V2CBoardItem getBoardItem() {
    return vBoardItem;
  }
}
