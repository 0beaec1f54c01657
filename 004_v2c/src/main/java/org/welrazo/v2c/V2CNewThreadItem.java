/*
 * Thread item for a thread still being created on a board. It keeps the previous thread and a
 * template post, and titles itself "新規スレッド [board:bbs name]". It opens in the new-thread panel,
 * and it has no log to delete.
 */
package org.welrazo.v2c;

public class V2CNewThreadItem extends V2CThreadItem {
  V2CThreadItem vtiPreviousThread;
  V2CResItem vOriginalResItem;

  public V2CNewThreadItem(V2CBoardItem vboardItem)
  { this(vboardItem, null, null); }

  public V2CNewThreadItem(V2CBoardItem vboardItem, V2CThreadItem previous)
  { this(vboardItem, previous, null); }

  public V2CNewThreadItem(V2CBoardItem vboardItem, V2CThreadItem previous,
			  V2CResItem origin) {
    // The inherited board fields are filled here directly, after the implicit no-argument super
    // call.
    vBoardItem = vboardItem;
    vtiPreviousThread = previous;
    vOriginalResItem = origin;
    StringBuffer sb = new StringBuffer();
    sb.append("新規スレッド [");
    sb.append(vboardItem.getName()).append(':');
    sb.append(vboardItem.getBBS().getName(vboardItem)).append(']');
    sTitle = sb.toString();
    sBoardURL = vboardItem.getURLString();
  }

  V2CThreadItem getPreviousThread() { return vtiPreviousThread;}

  V2CResItem getTemplateResItem() { return vOriginalResItem;}

  void open() { V2CNewThreadPanel.open(this); }

  void tryDeleteLog(boolean confirmation) {} // do nothing

  boolean isActive() { return true; }

  boolean isInCreation() { return true; }
}
