/*
 * Keyword list whose items style messages. Only one instance per property is intended to exist:
 * getKeywordHighlight returns the instance already registered in the property's transient store,
 * and only constructs a new one when none is there. checkTime tells every item that its style has
 * changed.
 */
package org.welrazo.v2c;

/**
 * メッセージのスタイル設定を行うキーワードの保持クラス。
 */
public class V2CKeywordHighlight extends V2CKeyword {

  static final String sKeywordHighlightKey = "ThreadView.KeywordHighlight:";

  long lLastCheckTime = System.currentTimeMillis();

  static V2CKeywordHighlight getKeywordHighlight(V2CProperty vp) {
    Object o = vp.getTransient(V2CKeywordHighlight.class);
    if (o instanceof V2CKeywordHighlight) return (V2CKeywordHighlight) o;
    // The V2CKeyword constructor registers the new instance under this class, so later calls find
    // that same instance.
    return new V2CKeywordHighlight(vp);
  }

  public V2CKeywordHighlight(V2CProperty vpOwner) {
    super(vpOwner);
  }

  V2CKeywordItem createItem(V2CPackedPropValue vpv) {
    return new V2CKeywordHighlightItem(this, vpv);
  }

  /**
   * 指定時刻が前回確認時刻以降であれば、各アイテムにスタイルの変更を通知する。
   */
  void checkTime(long nowTime) {
    // Times earlier than the last check are ignored. After notifying the items, the check time is
    // set to the current clock, not to nowTime.
    if (nowTime < lLastCheckTime) return;
    synchronized(alItems) {
      for(int i = 0; i < alItems.size(); ++i) {
        ((V2CKeywordHighlightItem) alItems.get(i)).styleChanged();
      }
    }
    lLastCheckTime = System.currentTimeMillis();
  }

  String getSaveKeyString() {
    return sKeywordHighlightKey;
  }
}
