/*
 * Builds one level of thread-title keywords. It reuses the instance cached as a transient on its
 * property, makes V2CThreadTitleKeywordItem entries, and saves them under the
 * "ThreadList.KeywordHighlight:" prefix.
 */
package org.welrazo.v2c;

/**
  * スレタイキーワード関係のひな型クラス。
  *
  */
public class V2CThreadTitleKeyword extends V2CKeywordHighlight {
  static V2CThreadTitleKeyword getOrCreateTTKeyword(V2CProperty p) {
    Object o;
    // If the transient is missing or of another type, a new keyword is built.
    if ((o = p.getTransient(V2CThreadTitleKeyword.class)) instanceof V2CThreadTitleKeyword) {
      return (V2CThreadTitleKeyword)o;
    }
    return new V2CThreadTitleKeyword(p);
  }

  public V2CThreadTitleKeyword(V2CProperty p) {
    super(p);
  }

  V2CKeywordItem createItem(V2CPackedPropValue ppv) {
    return new V2CThreadTitleKeywordItem(this, ppv);
  }

  String getSaveKeyString() {
    return "ThreadList.KeywordHighlight:";
  }
}
