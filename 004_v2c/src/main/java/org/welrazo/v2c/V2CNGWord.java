/*
 * A keyword list of NG words that reports one fixed reason string and its save key. It builds a
 * V2CNGWordItem for each packed property value.
 */
package org.welrazo.v2c;

public class V2CNGWord extends V2CKeyword {
   String sSaveKey;
   String sReason;
   /**
    * Reuses the object held in the property's transient values under sListKey when it is a
    * V2CNGWord; otherwise it builds a new one with the given keys and reason.
    */
   static V2CNGWord getNGWord(V2CProperty lProp, String sSaveKey, Object sListKey, String sReason) {
         Object lWord = lProp.getTransient(sListKey);
      if (lWord instanceof V2CNGWord) {
         return (V2CNGWord)lWord;
      }
      return new V2CNGWord(lProp, sSaveKey, sListKey, sReason);
   }
   public V2CNGWord(V2CProperty lProp, String sSaveKey, Object sListKey, String sReason) {
      super(lProp, sSaveKey, sListKey);
      this.sSaveKey = sSaveKey;
      this.sReason = sReason;
   }
   V2CKeywordItem createItem(V2CPackedPropValue ppv) {
      return new V2CNGWordItem(this, ppv);
   }
   String getReasonString() {
      return sReason;
   }
   String getSaveKeyString() {
      return sSaveKey;
   }
}
