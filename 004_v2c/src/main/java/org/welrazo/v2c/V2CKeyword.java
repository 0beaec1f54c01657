/*
 * Holds an ordered list of keyword items that is restored from and saved to the owning V2CProperty
 * as a packed value array. The constructor registers the instance in the owner's transient store
 * and then restores items, dropping any that are invalid or expired. Every change (add, remove,
 * move, time checks) ends in requestSave, which rebuilds the whole array from the current items.
 * Access to the list is guarded by locking alItems.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

/**
 * 各種キーワードリストの管理に使用するクラスの基本部分を定義
 * 内部にキーワードの設定値を保持する ArrayList を内包する。
 */
public abstract class V2CKeyword {
  V2CProperty vpOwner;
  final ArrayList alItems = new ArrayList();
  String sKey;

  public V2CKeyword(V2CProperty vpOwner) {
    this(vpOwner, null, null);
  }

  public V2CKeyword(V2CProperty vpOwner, String sKey, Object oKey) {
    // With no owner, nothing is registered or restored, and requestSave does nothing.
    if (vpOwner == null) return;
    this.vpOwner = vpOwner;

    // The default registration key is the runtime subclass, which is what a lookup like
    // V2CKeywordHighlight.getKeywordHighlight queries.
    if (oKey == null) oKey = getClass();
    vpOwner.putTransient(oKey, this);

    if (sKey == null) sKey = getSaveKeyString();
    this.sKey = sKey;
    restore();
  }

  abstract V2CKeywordItem createItem(V2CPackedPropValue vpv);

  abstract String getSaveKeyString();

  private void restore() {
    if (vpOwner == null || sKey == null) return;
    V2CPackedPropValue[] vpva = vpOwner.getPackedValueArray(sKey, 'W');
    if (vpva == null) return;
    // Minutes since the epoch. For example, 120000 ms gives 2.
    int iMinutes = (int) (System.currentTimeMillis() / (60 * 1000));
    for (int i = 0; i < vpva.length; ++i) {
      V2CKeywordItem item = createItem(vpva[i]);
      if (item.isValid() && !item.isExpired(iMinutes, -1)) alItems.add(item);
    }
  }

  /**
   * 各エントリの適用時刻の変化を確認し、変化があれば保存を要求する
   */
  synchronized void checkAppliedTimeChanged(int minutes) {
    ArrayList al = alItems;
    // The method already holds the lock on this and then takes alItems. requestSave locks alItems
    // again, which is fine because Java locks are reentrant.
    synchronized(al) {
      int iDim = al.size();
      if (iDim == 0) return;
      boolean bRequestSave = false;
      for (int i = 0; i < iDim; ++i) {
        if (get(i).checkAppliedTimeChange(minutes)) bRequestSave = true;
      }
      // A single save covers every item that reported a change.
      if (bRequestSave) requestSave();
    }
  }

  /**
   * 各エントリの有効期限を確認し、変化があれば保存を要求する
   * @param defEx デフォルトの残存期限（分換算）
   */
  synchronized void checkExpiration(int minutes, int defEx) {
    ArrayList al = alItems;
    synchronized(al) {
      int iDim = al.size();
      if (iDim == 0) return;
      boolean bRequestSave = false;
      for (int i = 0; i < iDim; ++i) {
        if (get(i).checkExpiration(minutes, defEx)) bRequestSave = true;
      }
      if (bRequestSave) requestSave();
    }
  }

  /**
   * オブジェクトの保存予定を立てる。
   */
  void requestSave() {
    if(vpOwner == null) return;
    ArrayList al = alItems;
    ArrayList vpval = new ArrayList();
    synchronized(al) {
      for (int i = 0; i < al.size(); ++i) {
        V2CPackedPropValue saveVal = ((V2CKeywordItem)get(i)).getSaveValue();
        if (saveVal != null) vpval.add(saveVal);
      }
    }
    // Items whose save value is null are left out. The value is stored under getSaveKeyString(),
    // not under sKey.
    vpOwner.putPackedValueArray(getSaveKeyString(), (V2CPackedPropValue[]) vpval.toArray(new V2CPackedPropValue[vpval.size()]));
  }

  V2CKeywordItem get(int i) {
    synchronized(alItems) {
      return (V2CKeywordItem) alItems.get(i);
    }
  }

  void reset() {
    synchronized(alItems) {
      alItems.clear();
      // Reloads the items from the owner's stored value, which throws away any changes that were
      // never saved.
      restore();
    }
  }

  int size(){ synchronized(alItems) {return alItems.size();}}

  boolean add(Object obj){ boolean rv; synchronized(alItems) {rv = alItems.add(obj);} requestSave(); return rv;}

  Object remove(int i){ Object obj; synchronized(alItems) {obj = alItems.remove(i);} requestSave(); return obj;}

  boolean move(int iPos, boolean isMoveUp) {
    ArrayList al = alItems;
    synchronized(al) {
      // Moving the first item up or the last item down returns false and requests no save.
      if (isMoveUp && iPos <= 0 || !isMoveUp && iPos >= al.size() - 1) return false;
      // The item is swapped with its neighbour. For example, iPos 2 moving up swaps it with index
      // 1.
      int iNewPos = isMoveUp ? iPos - 1 : iPos + 1;
      Object obj = al.get(iPos);
      al.set(iPos, al.get(iNewPos));
      al.set(iNewPos, obj);
    }
    requestSave();
    return true;
  }
}
