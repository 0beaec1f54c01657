/*
 * Panel for new-thread items. open refuses boards whose BBS cannot create threads; otherwise it
 * opens the item in a new tab.
 */
package org.welrazo.v2c;

public class V2CNewThreadPanel extends V2CThreadPanel {

  static void open(V2CNewThreadItem vnti)
  {
    if(!vnti.getBBS().isCreateThreadSupported(vnti.getBoardItem())) {
      V2CSwingUtil.showErrorMessage("この板でのスレ立ては実装されていません。");
      return;
    }
    openWithNewTab(vnti, false);
  }

  public V2CNewThreadPanel(V2CNewThreadItem vti)
  { super(vti); }
}
