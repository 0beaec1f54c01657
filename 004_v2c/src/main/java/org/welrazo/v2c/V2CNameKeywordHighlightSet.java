/*
 * Keyword highlight set for a thread item's property: the base class is built with the value 7,
 * the keyword list for each level comes from the property's sub-properties, and the factory
 * overrides make the base class create name keyword items and arrays.
 */
package org.welrazo.v2c;

public class V2CNameKeywordHighlightSet extends V2CKeywordHighlightSet {

  static final int[] ilColumns = {
    0, 1, 2, 3, 7, 10, 11, 12, 14, 20, 17,
  };

  public V2CNameKeywordHighlightSet(V2CThreadItem vti)
  {
    super(vti.getProperty(), 7);

    vThreadItem = vti;

    V2CProperty[] vpa = vti.getProperty().getProperties();
    int count = getLevelCount();
    // Unless there is exactly one sub-property per level, lKeyword stays as the base constructor
    // left it.
    if(vpa == null || vpa.length != count) return;

    lKeyword = new V2CKeywordHighlight[count];
    for(int i = 0; i < count; i++) {
      lKeyword[i] = V2CNameKeywordHighlight.getOrCreateNameKeyword(vpa[i]);
    }
  }

  V2CKeywordItem createItem(V2CKeyword vk, String sKey,
	boolean bColorize, boolean bMarkAsNG)
  {
    return
      new V2CNameKeywordHighlightItem(vk, sKey, bColorize, bMarkAsNG);
  }

  V2CKeywordItem[] createKeywordItemArray(int count)
  {
    return new V2CNameKeywordHighlightItem[count];
  }

  V2CNameKeywordHighlightItem[] getNameKeywordHighlightItemArray()
  {
    return (V2CNameKeywordHighlightItem[])getItemArrayA();
  }

  String getPopupMenuName()
  {
    return "KeywordEntry";
  }

  int[] getKeywordColumns()
  {
    return ilColumns;
  }
}
