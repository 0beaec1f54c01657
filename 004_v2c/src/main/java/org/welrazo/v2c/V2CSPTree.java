/*
 * Tree with single selection whose nodes hold folders, image-save entries, phrase items or
 * commands. It shows tool tips for some node kinds and deep-copies subtrees. After a drop, it
 * warns when siblings of the dropped node share a shortcut character.
 */
package org.welrazo.v2c;

import java.awt.Point;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class V2CSPTree extends V2CDnDTree
{
  /**
   * Deferred with invokeLater so the check runs on the event thread after the current event, such
   * as a drop, has finished.
   */
  static void checkDuplicatedMnemonic(final DefaultMutableTreeNode vCurrNode)
  {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { checkDuplicatedMnemonic0(vCurrNode); }
    });
  }

  /**
   * Checks all siblings of the node, including the node itself. Only character codes from 1 to 89
   * are tracked, so 'A' (65) and digits are checked but 'a' (97) is skipped. Only the first
   * duplicate is reported.
   */
  private static void checkDuplicatedMnemonic0(DefaultMutableTreeNode vCurrNode)
  {
    final DefaultMutableTreeNode vParent =
      (DefaultMutableTreeNode)vCurrNode.getParent();
    if (vParent == null) return;

    final int nCnt = vParent.getChildCount();
    if (nCnt <= 1) return;
    final boolean[] blExist = new boolean[90];
    char cMnemonic;
    DefaultMutableTreeNode vChildNode;
    Object vObject;

    for (int n = 0; n < nCnt; n++) {
      vChildNode = (DefaultMutableTreeNode)vParent.getChildAt(n);
      vObject = vChildNode.getUserObject();
      cMnemonic = 0;
      if (vObject instanceof V2CTreeFolder) {
        cMnemonic = ((V2CTreeFolder)vObject).getMnemonic();
      } else if (vObject instanceof V2CQuickImageSaveEntry) {
        cMnemonic = ((V2CQuickImageSaveEntry)vObject).getMnemonic();
      } else if (vObject instanceof V2CShortPhraseItem) {
        cMnemonic = ((V2CShortPhraseItem)vObject).getMnemonic();
      }
      if (cMnemonic > 0 && cMnemonic < blExist.length) {
        if (blExist[cMnemonic]) {
          V2CSwingUtil.showWarningMessage(
              "ショートカット（" + cMnemonic + "）が重複しています。");
          break;
        }
        blExist[cMnemonic] = true;
      }
    }
  }

  public V2CSPTree(TreeModel vModel)
  {
    super(vModel, true, true);

    final DefaultTreeSelectionModel vSelectionModel = new DefaultTreeSelectionModel();
    vSelectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    setSelectionModel(vSelectionModel);
  }

  public String getToolTipText(MouseEvent e)
  {
    final Point vPoint = e.getPoint();
    final TreePath vTreePath = getPathForLocation(vPoint.x, vPoint.y);

    // A path of one component is the root, which gets no tip.
    if (vTreePath == null || vTreePath.getPathCount() <= 1) {
      return null;
    }

    final DefaultMutableTreeNode vNode =
      (DefaultMutableTreeNode)vTreePath.getLastPathComponent();
    final Object vUserObject = vNode.getUserObject();

    if (vUserObject instanceof V2CQuickImageSaveEntry) {
      return ((V2CQuickImageSaveEntry)vUserObject).getToolTipText();
    }
    else if (vUserObject instanceof V2CExtCommand) {
      return ((V2CExtCommand)vUserObject).getToolTipText();
    }

    return null;
  }

  /**
   * Enumerates from the root in preorder, so the root comes first.
   */
  Enumeration getNodeEnumeration()
  {
    return ((DefaultMutableTreeNode)getModel().getRoot())
      .preorderEnumeration();
  }

  public void drop(DropTargetDropEvent vEvent)
  {
    super.drop(vEvent);
    // mtnDraggedNode comes from the superclass; its siblings after the drop are checked.
    checkDuplicatedMnemonic(mtnDraggedNode);
  }

  /**
   * Recursively copies the subtree. Folder, image-save and phrase objects are rebuilt with their
   * copy constructors, and any other user object is shared with the new node. Only folders get a
   * node that allows children, and children are copied only when the source node allows them.
   */
  DefaultMutableTreeNode copyNode(DefaultMutableTreeNode vNode)
  {
    final Object vObject = vNode.getUserObject();
    boolean bAllowsChilds = false;
    Object vNewObject = vObject;
    if (vObject instanceof V2CTreeFolder) {
      vNewObject = new V2CTreeFolder((V2CTreeFolder)vObject);
      bAllowsChilds = true;
    }
    else if (vObject instanceof V2CQuickImageSaveEntry) {
      vNewObject = new V2CQuickImageSaveEntry((V2CQuickImageSaveEntry)vObject);
    }
    else if (vObject instanceof V2CShortPhraseItem) {
      vNewObject = new V2CShortPhraseItem((V2CShortPhraseItem)vObject);
    }

    final DefaultMutableTreeNode vNewNode =
      new DefaultMutableTreeNode(vNewObject, bAllowsChilds);

    if (vNode.getAllowsChildren()) {
      final int nCnt = vNode.getChildCount();
      for (int n = 0; n < nCnt; n++) {
        vNewNode.add(copyNode(
              (DefaultMutableTreeNode)vNode.getChildAt(n)));
      }
    }

    return vNewNode;
  }
}
