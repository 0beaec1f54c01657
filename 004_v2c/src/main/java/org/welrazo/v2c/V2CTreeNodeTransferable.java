/*
 * Wraps a tree node for drag and drop, with the node flavor, plus an item flavor when
 * V2CToolBarButtonPanel.checkItem accepts its user object.
 */
package org.welrazo.v2c;

import java.awt.datatransfer.DataFlavor;

import javax.swing.tree.DefaultMutableTreeNode;

public class V2CTreeNodeTransferable extends V2CTransferable {
  static DataFlavor dfTreeNodeFlavor =
    getFlavor("javax.swing.tree.DefaultMutableTreeNode");

  public V2CTreeNodeTransferable(DefaultMutableTreeNode dmtn) {
    super(dmtn);
    Object oo = dmtn.getUserObject();
    if ( V2CToolBarButtonPanel.checkItem(oo) ) { addItemFlavor(oo); }
  }

  DataFlavor getTransferDataFlavor() { return dfTreeNodeFlavor; }
}
