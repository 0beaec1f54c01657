/*
 * Both constructors forward unchanged to the superclass: one with an explicit word and case and
 * negation flags, one with a packed property value.
 */
package org.welrazo.v2c;

public class V2CThreadTitleKeywordItem extends V2CKeywordHighlightItem
{
  public V2CThreadTitleKeywordItem(V2CKeyword vKeyword, String sWord, boolean bCaseSensitive, boolean bNot)
  {
    super(vKeyword, sWord, bCaseSensitive, bNot);
  }

  public V2CThreadTitleKeywordItem(V2CThreadTitleKeyword vKeyword, V2CPackedPropValue ppv)
  {
    super(vKeyword, ppv);
  }
}
