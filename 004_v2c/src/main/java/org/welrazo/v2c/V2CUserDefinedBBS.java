/*
 * A forum whose boards are defined by the user: posting always returns false, model updates are
 * off, and the board tree is built only when bCreateTab is set.
 */
package org.welrazo.v2c;

public class V2CUserDefinedBBS extends V2CBBS
{
  public V2CUserDefinedBBS(String sBBS, String settingURL)
  {
    super(sBBS, settingURL);
    bUpdateModelSupported = false;
  }

  boolean postMessage(V2CNameAndMail nm, String message,
                      V2CThreadItem threadItem) { return false; }

  void createTreeModel()
  {
    vTreeModel = new V2CUserDefinedTreeModel(this);
  }

  void createBoardTree()
  {
    if (!bCreateTab)
      return;
    vBoardTree = new V2CUserDefinedBoardTree(this);
    V2CMain.registerBBS(vBoardTree);
  }
}
