/*
 * Weakly references a thread item while keeping copies of its board, title, dat name, number and
 * response count, so getThreadItem can rebuild an equivalent item once the original is collected.
 */
package org.welrazo.v2c;

import java.lang.ref.WeakReference;

public class V2CThreadRefHolder
{
  WeakReference wrThread;
  V2CBoardItem vBoardItem;
  String sTitle;
  String sDatName;
  int iNum;
  int nRes;

  public V2CThreadRefHolder(V2CThreadItem vTI)
  {
    wrThread = new WeakReference(vTI);
    vBoardItem = vTI.getBoardItem();
    sTitle = vTI.getTitle();
    sDatName = vTI.getDatName();
    updateState(vTI);
    // Registers this holder on the item it tracks.
    vTI.setRefHolder(this);
  }

  void updateState(V2CThreadItem vTI)
  {
    iNum = vTI.getNumber();
    nRes = vTI.getNRes();
  }

  void setBoardItem(V2CBoardItem val) {vBoardItem = val;}
  void setTitle(String val) {sTitle = val;}
  void setNumber(int n) {iNum = n;}
  void setNRes(int n) {nRes = n;}

  boolean isCleared() {return null == wrThread.get();}

  V2CThreadItem getThreadItem()
  {
    V2CThreadItem result = (V2CThreadItem) wrThread.get();
    // A cleared reference yields a fresh item from the saved fields, which then becomes the
    // tracked one.
    if (result == null) {
      result = new V2CThreadItem(sTitle, nRes, sDatName, iNum, vBoardItem);
      wrThread = new WeakReference(result);
    }
    return result;
  }
}
