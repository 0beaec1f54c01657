package org.welrazo.v2c;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One hidden ID, with its day number and active flag.
 */
public class V2CNGIDItem implements V2CNGItem {
   static final SimpleDateFormat dFormat = new SimpleDateFormat("yyyy/MM/dd");
   V2CResHideList rhlParent;
   boolean bActive;
   int nDate;
   long lDate;
   String sDate;
   String sID;
   boolean bTransparent;
   int nWeight;
   int nMaxRecDepth = -1;
   String sLabel;
   /**
    * Parses "flags:day:id", e.g. "A:14000:xyz" gives active, day 14000, ID "xyz". With no colon
    * the whole string is the ID. A missing or bad day leaves 0. Further flags: 'T' transparent,
    * 'W' weight and 'D' recursion depth each followed by its number; a label follows a tab.
    */
   public V2CNGIDItem(V2CResHideList l, String so) {
      rhlParent = l;
      if ((so == null) || (so.length() == 0)) {
         return;
      }
      int nTab = so.indexOf('\t');
      if (nTab >= 0) {
         setLabel0(so.substring(nTab+1));
         so = so.substring(0, nTab);
      }
      int nCol1 = so.indexOf(':');
      if (nCol1 >= 0) {
         for (int ni = 0 ; ni < nCol1 ; ni++) {
            char cFlag = so.charAt(ni);
            switch (cFlag) {
               case 'A':
               bActive = true;
               break;
               case 'T':
               bTransparent = true;
               break;
               case 'W':
               case 'D':
               int nj = ni+1;
               while ((nj < nCol1) && (so.charAt(nj) == '-' || Character.isDigit(so.charAt(nj)))) {
                  nj++;
               }
               try {
                  int n = Integer.parseInt(so.substring(ni+1, nj));
                  if (cFlag == 'W') {
                     nWeight = n;
                  } else {
                     nMaxRecDepth = n;
                  }
               } catch (NumberFormatException e) {
               }
               ni = nj-1;
               break;
            }
         }
         if (nMaxRecDepth > 0) {
            V2CNGWordMatrix.setRecursiveUsed();
         }
         int nCol2 = so.indexOf(':', nCol1+1);
         if (nCol2 >= 0) {
            try {
               nDate = Integer.parseInt(so.substring(nCol1+1, nCol2));
            } catch (NumberFormatException e) {
            }
            so = so.substring(nCol2+1);
         } else {
            so = so.substring(nCol1+1);
         }
      }
      // nDate counts days: 1 gives 86,400,000 ms plus ltTimeOffset.
      lDate = (long)nDate*(24*60*60*1000)+V2CResItem.ltTimeOffset;
      sDate = dFormat.format(new Date(lDate));
      sID = so;
   }
   /**
    * lDate keeps the exact time, but sDate comes from the day number.
    */
   public V2CNGIDItem(V2CResHideList l, long lTime, String sID) {
      rhlParent = l;
      lDate = lTime;
      nDate = V2CMiscUtil.calcNDate(lTime);
      sDate = dFormat.format(new Date((long)nDate*(24*60*60*1000)+V2CResItem.ltTimeOffset));
      this.sID = sID;
      bActive = true;
   }
   /**
    * A new entry from the ID popup or a script; sLabel may be null.
    */
   public V2CNGIDItem(V2CResHideList l, long lTime, String sID, boolean bTransparent, int nWeight, String sLabel) {
      this(l, lTime, sID);
      this.bTransparent = bTransparent;
      this.nWeight = nWeight;
      setLabel0(sLabel);
   }
   /**
    * Writes the form the string constructor reads: "A:day:id" when active, ":day:id" otherwise,
    * e.g. "ATW-3D2:day:id<tab>label" with the other flags set.
    */
   void getSaveString(StringBuffer sb) {
      if (bActive) {
         sb.append('A');
      }
      if (bTransparent) {
         sb.append('T');
      }
      if (nWeight != 0) {
         sb.append('W').append(nWeight);
      }
      // -1 (no depth) is not written, so reloading gives -1 again.
      if (nMaxRecDepth >= 0) {
         sb.append('D').append(nMaxRecDepth);
      }
      sb.append(':').append(nDate).append(':').append(sID);
      if (sLabel != null) {
         sb.append('\t').append(V2CMiscUtil.escapeComma(sLabel));
      }
   }
   public String getReasonString() {
      if (rhlParent == null) {
         return null;
      }
      return rhlParent.getReasonString(this);
   }
   /**
    * Saves only on a real change; needs a parent list.
    */
   void setActive(boolean bWantActive) {
      if (bActive == bWantActive) {
         return;
      }
      bActive = bWantActive;
      rhlParent.requestSave();
   }
   boolean isActive() {
      return bActive;
   }
   public boolean isTransparent() {
      return bTransparent;
   }
   void setTransparent(boolean b) {
      if (bTransparent == b) {
         return;
      }
      bTransparent = b;
      rhlParent.requestSave();
   }
   // sets the flag without requesting a save
   void setTransparent0(boolean b) {
      bTransparent = b;
   }
   public int getWeight() {
      return nWeight;
   }
   void setWeight(String sWeight) {
      int n = V2CKeywordUtil.toWeight(sWeight);
      if (nWeight == n) {
         return;
      }
      nWeight = n;
      rhlParent.requestSave();
   }
   // sets the weight without requesting a save
   void setWeight0(int n) {
      nWeight = n;
   }
   public int getMaxRecDepth() {
      return nMaxRecDepth;
   }
   void setMaxRecDepth(int n) {
      if (nMaxRecDepth == n) {
         return;
      }
      nMaxRecDepth = n;
      rhlParent.requestSave();
      if (n > 0) {
         V2CNGWordMatrix.setRecursiveUsed();
      }
   }
   String getLabel() {
      return sLabel;
   }
   /**
    * Tabs become spaces and an empty label is null. Returns true only when the label changed.
    */
   boolean setLabel(String s) {
      String sOld = sLabel;
      setLabel0(s);
      if (sLabel == null ? sOld == null : sLabel.equals(sOld)) {
         return false;
      }
      rhlParent.requestSave();
      return true;
   }
   private void setLabel0(String s) {
      sLabel = (s == null || s.length() == 0) ? null : V2CMiscUtil.replaceTab2SP(s);
   }
   int getDate() {
      return nDate;
   }
   long getLongDate() {
      return lDate;
   }
   String getDateString() {
      return sDate;
   }
   String getNGID() {
      return sID;
   }
   // the ID as registered, shown in the NG list
   String getOriginalNGID() {
      return sID;
   }
}
