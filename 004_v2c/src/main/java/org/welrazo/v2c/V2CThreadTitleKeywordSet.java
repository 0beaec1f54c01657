/*
 * Holds the levels of thread-title keywords and rates a thread title against them. The constructor
 * fills lKeyword with per-property levels only when the property has exactly getLevelCount()
 * children, which is three. Otherwise lKeyword keeps whatever the superclass constructor set.
 * check returns the highest weight among active items that match the title, or 0 for an empty
 * title or when nothing matches.
 */
package org.welrazo.v2c;

import java.util.regex.Pattern;

/**
  * スレタイキーワードセット。
  *
  */
public class V2CThreadTitleKeywordSet extends V2CKeywordHighlightSet {
  static final int[] ilColumns = { 0, 1, 2, 3, 7, 10, 11, 17 };

  public V2CThreadTitleKeywordSet(V2CProperty p) {
    super(p, 1);
    V2CProperty[] pl = p.getProperties();
    int i;
    // i is assigned inside the condition, and only when pl is not null, so that same count sizes
    // the array.
    if (pl != null && pl.length == (i = getLevelCount())) {
      lKeyword = new V2CThreadTitleKeyword[i];
      for (i = 0; i < lKeyword.length; ++i)
        lKeyword[i] = V2CThreadTitleKeyword.getOrCreateTTKeyword(pl[i]);
    }
  }

  V2CKeywordItem createItem(V2CKeyword k, String s, boolean rx, boolean active) {
    return new V2CThreadTitleKeywordItem(k, s, rx, active);
  }

  V2CKeywordItem[] createKeywordItemArray(int n) {
    return new V2CThreadTitleKeywordItem[n];
  }

  V2CThreadTitleKeywordItem getThreadTitleKeywordItem(int i) {
    return (V2CThreadTitleKeywordItem)getItem(i);
  }

  V2CThreadTitleKeywordItem[] getThreadTitleKeywordItemArray() {
    return (V2CThreadTitleKeywordItem[])getItemArray();
  }

  V2CThreadTitleKeyword getThreadTitleKeyword(int i) {
    return (V2CThreadTitleKeyword)get(i);
  }

  int getLevelCount() {
    return 3;
  }

  String getPopupMenuName() {
    return "KeywordEntry";
  }

  int[] getKeywordColumns() {
    return ilColumns;
  }

  int check(V2CThreadItem ti) {
    String s = ti.getTitle();
    if (s == null || s.length() == 0)
      return 0;
    V2CThreadTitleKeywordItem ttki[] = getThreadTitleKeywordItemArray();
    if (ttki == null)
      return 0;
    // The folded title is computed at most once, and only if some item is not case sensitive.
    String normtitle = null; // normalizeCase した s をキャッシュする。
    int lv = 0;
    for (int j = 0; j < ttki.length; ++j) {
      V2CThreadTitleKeywordItem tti = ttki[j];
      if (tti == null || !tti.isActive())
        continue;

      int l = tti.getWeight();
      // Items no heavier than the best match so far are skipped before any matching. Example: once
      // an item of weight 3 matches, items of weight 2 or 3 are never tested.
      if (l <= lv)
        continue;

      if (tti.isRegEx()) {
        // 正規表現でマッチング
        Pattern p = tti.getPattern();
        // find accepts a match anywhere in the title; the whole title does not have to match.
        if (p != null && p.matcher(s).find())
          lv = l;
      }
      else {
        // 文字列でマッチング
        String word = tti.getWord();
        if (word == null || word.length() == 0)
          continue;

        String targetstring = null;

        if (tti.isCaseSensitive()) {
          targetstring = s;
        }
        else {
          if (normtitle == null)
            normtitle = V2CMiscUtil.normalizeCase(s);
          targetstring = normtitle;
        }
        // The folded title is searched for the word as stored; the word itself is not folded here.
        if (targetstring.indexOf(word) >= 0) {
          lv = l;
        }
      }
    }
    return lv;
  }
}
