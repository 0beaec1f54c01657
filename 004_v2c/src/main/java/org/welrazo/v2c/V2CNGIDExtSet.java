/*
 * Holds, per thread, which last ID characters hide a response, rebuilt from the thread's stored
 * value. A static change time is shared by all sets: updateChangeTime raises it after the dialog
 * or the NG settings save. checkTime then reloads any set whose own time is not newer. Lookups map
 * a character to an array slot and return its item, or null when nothing is set.
 */
package org.welrazo.v2c;

public class V2CNGIDExtSet {
   static final String sSaveKey = "ResHide.IDExt";
   /**
    * Slots count from '@', so 'A' maps to 1 and 'z' to 58, giving 59 slots; for example, 'O' is 15
    * and 'o' is 47.
    */
   private static final char cFirst = 'A'-1;
   private static final int nExtChars = 'z'-cFirst+1;
   static long lChangeTime;
   static void setNGIDExt(V2CThreadItem v) {
      if (!isNGIDExtSupported(v)) {
         V2CSwingUtil.showErrorMessage("ID末尾による非表示が使えるのは2chだけです。");
         return;
      }
      V2CNGIDExtSP ngSP = new V2CNGIDExtSP(v);
      boolean bChanged = ngSP.showDialog();
      if (bChanged) {
         updateChangeTime();
      }
   }
   static void updateChangeTime() {
      lChangeTime = System.currentTimeMillis();
   }
   /**
    * The ID-ending page of the NG settings, for the thread of the active panel.
    */
   static V2CNGIDExtSP createNGIDExtSP() {
      return new V2CNGIDExtSP(V2CThreadPanel.getActivePanel().getThreadItem());
   }
   /**
    * After the NG settings changed the ID endings: every set reloads, and the open threads are
    * filtered again.
    */
   static void postConfigNGIDExt() {
      updateChangeTime();
      V2CThreadPanel.applyNGKWordToPanels();
   }
   static boolean isNGIDExtSupported(V2CThreadItem v) {
      return (!(v instanceof V2CNewThreadItem) && v.getBBS().is2ch());
   }
   V2CThreadItem vThreadItem;
   long lTime;
   V2CNGIDExtItem[] lNGIDExtItems;
   public V2CNGIDExtSet(V2CThreadItem v) {
      vThreadItem = v;
      checkTime();
   }
   synchronized void checkTime() {
      // The test is strict, so a set loaded in the same millisecond as the change still reloads.
      if (lTime > lChangeTime) {
         return;
      }
      lTime = System.currentTimeMillis();
      V2CNGIDExtItem[] llNGIDExtItems = null;
      if (isNGIDExtSupported(vThreadItem)) {
         String sExts = vThreadItem.getProperty().get(sSaveKey);
         // A missing or empty value leaves the array null, so ngIDExtExists reports false;
         // characters outside '@' to 'z', such as '0', are skipped.
         if ((sExts != null) && (sExts.length() > 0)) {
            llNGIDExtItems = new V2CNGIDExtItem[nExtChars];
            for (int ni = 0 ; ni < sExts.length() ; ni++) {
               char cChar = sExts.charAt(ni);
               int nExt = cChar-cFirst;
               if ((nExt < 0) || (nExt >= nExtChars)) {
                  continue;
               }
               V2CNGIDExtItem vNGIDExtOne = new V2CNGIDExtItem(cChar, false);
               llNGIDExtItems[nExt] = vNGIDExtOne;
            }
         }
      }
      lNGIDExtItems = llNGIDExtItems;
   }
   boolean ngIDExtExists() {
      return (lNGIDExtItems != null);
   }
   /**
    * Takes the last character of a 1- or 9-character ID, or of a 4-character one starting with
    * '?'; any other length gives null.
    */
   V2CNGIDExtItem checkIDExt(String sID) {
      if ((lNGIDExtItems == null) || (sID == null)) {
         return null;
      }
      char cExt;
      int nLen = sID.length();
      if (nLen == 1) {
         cExt = sID.charAt(0);
      } else if (nLen == 4) {
         if (sID.charAt(0) != '?') {
            return null;
         }
         cExt = sID.charAt(3);
      } else if (nLen == 9) {
         cExt = sID.charAt(8);
      } else {
         return null;
      }
      return checkIDExt(cExt);
   }
   V2CNGIDExtItem checkIDExt(int nCExt) {
      if (lNGIDExtItems == null) {
         return null;
      }
      int nExt = nCExt-cFirst;
      // Slot 0, the '@' character, never matches, even when it was loaded.
      if ((nExt <= 0) || (nExt >= lNGIDExtItems.length)) {
         return null;
      }
      return lNGIDExtItems[nExt];
   }
}
