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
   /**
    * Parses "flags:day:id", e.g. "A:14000:xyz" gives active, day 14000, ID "xyz". With no colon
    * the whole string is the ID. A missing or bad day leaves 0.
    */
   public V2CNGIDItem(V2CResHideList l, String so) {
      rhlParent = l;
      if ((so == null) || (so.length() == 0)) {
         return;
      }
      int nCol1 = so.indexOf(':');
      if (nCol1 >= 0) {
         for (int ni = 0 ; ni < nCol1 ; ni++) {
            char cFlag = so.charAt(ni);
            switch (cFlag) {
               case 'A':
               bActive = true;
               break;
            }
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
    * Writes the form the string constructor reads: "A:day:id" when active, ":day:id" otherwise.
    */
   void getSaveString(StringBuffer sb) {
      if (bActive) {
         sb.append('A');
      }
      sb.append(':').append(nDate).append(':').append(sID);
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
}
