/*
 * Popup menu for picking where an item goes: a favorites folder, reached by drilling from panels
 * into subfolders, or a toolbar button panel. Index 0 is the "register here" item and index 1 a
 * separator. Folder items start at index 2. A fixed tail follows: a separator, the back item and
 * optional toolbar items, counted by nFixedCmpCount. A folder with subfolders rebuilds the middle
 * and shows the popup again. A leaf or "here" inserts the item, and when a source panel fpFrom is
 * given the threads are removed from it, making the send a move.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class V2CSendToFolderMenu extends JPopupMenu implements ActionListener {

  static boolean checkItem(Object oItem) {

    // An item qualifies when a toolbar panel or any favorite panel can take it.
    return V2CToolBarButtonPanel.checkItem(oItem) || V2CFavoritePanel.isAddableToSomewhere(oItem);
  }

  public V2CSendToFolderMenu(Object oItem) {

    this(oItem, null);
  }

  public V2CSendToFolderMenu(Object oItem, V2CFavoritePanel fpFrom) {

    this.oItem = oItem;
    this.fpFrom = fpFrom;

    jmiHere = new JMenuItem();
    jmiHere.addActionListener(this);
    add(jmiHere);

    addSeparator();

    // Here equals 2 (here item and separator), so nFixedCmpCount counts only the tail added after
    // it.
    int nCmpCount = getComponentCount();

    addSeparator();

    jmiUp = new JMenuItem("戻る");
   
    jmiUp.addActionListener(this);
    add(jmiUp);

    if (V2CToolBarButtonPanel.checkItem(oItem))
      addToolBarButtonItems();

    nFixedCmpCount = getComponentCount() - nCmpCount;

    // Starts at the top level, listing the favorite panels.
    changeFolder(null, null, null);
  }

  private void addToolBarButtonItems() {

    ArrayList vTBBPLists = V2CToolBar.getButtonPanels();

    int n = vTBBPLists.size();

    if (n > 0) {

      addSeparator();

      for (int i = 0; i < n; ++i)
        add(new ToolBarButtonMenuItem((V2CToolBarButtonPanel)vTBBPLists.get(i)));
    }
  }

  private class ToolBarButtonMenuItem extends JMenuItem implements ActionListener {

    ToolBarButtonMenuItem(V2CToolBarButtonPanel vToolBarButtonPanel) {

      super(getTBLabelString(vToolBarButtonPanel.getName()));

      this.vToolBarButtonPanel = vToolBarButtonPanel;

      addActionListener(this);
    }

    public void actionPerformed(ActionEvent evt) {

      vToolBarButtonPanel.insertButton(oItem, true);
    }

    V2CToolBarButtonPanel vToolBarButtonPanel;
  }

  void addToFavorite(V2CFavoritePanel fp, DefaultMutableTreeNode tnFolder) {

    // Folder items built after going up carry a null panel, so this fallback to fpCurrent supplies
    // it; without a panel or folder nothing happens.
    if (fp == null)
      fp = fpCurrent;

    if (fp == null || tnFolder == null)
      return;

    fp.insertItem(oItem, tnFolder, false);

    if (fpFrom != null) {

      if (oItem instanceof V2CThreadItem[])
        fpFrom.removeThread((V2CThreadItem[])oItem);

      else if (oItem instanceof V2CThreadItem)
        fpFrom.removeThread((V2CThreadItem)oItem);
    }
  }

  void setCurrentFolder(DefaultMutableTreeNode tnFolder) {

    this.tnCurrent = tnFolder;

    String sText = null;

    // "Here" is enabled only for a folder with a user object; "back" is enabled whenever a folder
    // is open.
    boolean bFolder = tnFolder != null, bSelected = false;

    if (bFolder) {

      Object oUserObject = tnFolder.getUserObject();

      if (bSelected = oUserObject != null)
        sText = "「" + oUserObject.toString() + "」に登録";
    }

    jmiHere.setText(bSelected ? sText : "ここに登録");
    jmiHere.setEnabled(bSelected);
    jmiUp.setEnabled(bFolder);
  }

  void changeFolder(V2CFavoritePanel fpCurrent, DefaultMutableTreeNode tnFolder, DefaultMutableTreeNode[] tnlSubFolders) {

    setCurrentFolder(tnFolder);

    if (tnFolder != null) {
      // A caller's precomputed subfolder list is reused; if none can be found the method returns
      // early.
      if (tnlSubFolders == null && ((tnlSubFolders = V2CFavoritePanel.getSubFolderNodes(tnFolder)) == null))
        return;
      addSubFolders(fpCurrent, tnlSubFolders);
    } else
      addFavorites();
  }

  void clearFolderItems() {

    // Removes from just before the fixed tail down to index 2; with a tail of 2 and 7 components
    // it removes 4, 3 and 2.
    for (int i = getComponentCount() - nFixedCmpCount - 1; i >= 2; --i)
      remove(i);
  }

  private void addFavorites() {

    // The top level has no current panel.
    fpCurrent = null;

    clearFolderItems();

    V2CFavoritePanel[] fpColl = V2CFavoritePanel.getFavoritePanels();

    for (int i = 0; i < fpColl.length; ++i) {

      V2CFavoritePanel vFavortePanel = fpColl[i];

      FolderMenuItem vItem = new FolderMenuItem(vFavortePanel, vFavortePanel.getTitleString(), vFavortePanel.getRoot());

      // Panels that refuse the item stay listed but disabled.
      if (!vFavortePanel.isAddable(oItem))
        vItem.setEnabled(false);

      /* insertの2はアイテム群の先頭 */
      insert(vItem, i + 2);
    }
  }

  void addSubFolders(V2CFavoritePanel fpCurrent, DefaultMutableTreeNode[] tnlSubFolders) {

    // A null argument keeps the previous panel, so going up still remembers where to insert.
    if (fpCurrent != null)
      this.fpCurrent = fpCurrent;

    clearFolderItems();

    if (tnlSubFolders == null)
      return;

    for (int i = 0; i < tnlSubFolders.length; ++i) {

      DefaultMutableTreeNode vTree = tnlSubFolders[i];

      Object oUserObject = vTree.getUserObject();

      /* insertの2はアイテム群の先頭 */
      insert(new FolderMenuItem(fpCurrent, (oUserObject != null ? oUserObject.toString() : ""), vTree), i + 2);
    }
  }

  private class FolderMenuItem extends JMenuItem implements ActionListener {

    FolderMenuItem(V2CFavoritePanel vFavoritePanel, String sTitle, DefaultMutableTreeNode tnFolder) {

      super(sTitle);

      this.vFavoritePanel = vFavoritePanel;
      this.tnFolder = tnFolder;
      tnlSubFolders = V2CFavoritePanel.getSubFolderNodes(tnFolder);

      // A folder with subfolders gets the folder icon and drills down when clicked; otherwise it
      // gets the add icon and receives the item.
      setIcon(tnlSubFolders != null ? V2CFavoritePanel.iFavoriteIcon : iToFavoriteIcon);

      addActionListener(this);
    }

    public void actionPerformed(ActionEvent evt) {

      if (tnlSubFolders != null) {

        changeFolder(vFavoritePanel, tnFolder, tnlSubFolders);
        // Selecting an item closes the popup, so it is shown again at the same invoker.
        showAgain();
      } else
        addToFavorite(vFavoritePanel, tnFolder);
    }

    V2CFavoritePanel vFavoritePanel;
    DefaultMutableTreeNode tnFolder;
    DefaultMutableTreeNode[] tnlSubFolders;
  }

  void showAgain() {

    V2CPopupListener.showPopup(this, null, getInvoker());
  }

  static String getTBLabelString(String sName) {

    // The label is chosen by the first character of the panel name.
    switch (sName.charAt(0)) {
    case 'M':
      return "メインツールバー";
    case 'T':
      return "スレ一覧ツールバー";
    case 'D':
      return "レス表示ツールバー";
    default:
      return "??????????";
    }
  }

  public void actionPerformed(ActionEvent evt) {

    Object oSrc = evt.getSource();

    if (oSrc == jmiHere)
      addToFavorite(null, tnCurrent);
    else if (oSrc == jmiUp) {
      // Going up from a panel root yields a null parent, which leads back to the panel list.
      if (tnCurrent == null)
        return;
      else
        changeFolder(null, (DefaultMutableTreeNode)tnCurrent.getParent(), null);
      showAgain();
    }
  }

  Object oItem;
  V2CFavoritePanel fpFrom;

  V2CFavoritePanel fpCurrent;
  DefaultMutableTreeNode tnCurrent;
  JMenuItem jmiHere, jmiUp;

  int nFixedCmpCount;

  static Icon iToFavoriteIcon = V2CSwingUtil.getItemIcon("ToFavorite");
}
