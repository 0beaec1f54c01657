/*
 * Holds one toolbar's configuration: the panel id it belongs to, an edge position index and an
 * ordered list of components. The position index selects entries from two parallel arrays, one
 * holding position names and one holding BorderLayout constraint names, and it also decides
 * orientation. getContainer maps the panel id to a pane obtained through V2CMain. Cloning copies
 * the component list and gives the copy its own instances of the width-configurable components.
 */
package org.welrazo.v2c;

import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JToolBar;

  public class V2CToolBarSetting implements Cloneable {

  final static int TOP = 0;
  final static int LEFT = 1;
  final static int RIGHT = 2;
  final static int BOTTOM = 3;

  /**
   * Both arrays are indexed by the TOP..BOTTOM constants, so index 2 gives "Right" and the
   * BorderLayout value "East".
   */
  final static String[] slPosition = { "Top", "Left", "Right", "Bottom" };
  final static String[] slBorderPosition = { "North", "West", "East", "South" };

  /**
   * Unknown names fall back to 0, so a position read as "Center" becomes Top.
   */
  static int getToolBarPositionIndex(String sName) {
	  for (int i = 0; i < slPosition.length; i++) {
      if (sName.equals(slPosition[i])) return i;
    }
    return 0;
  }

  /**
   * If any element throws CloneNotSupportedException, the partial copy is discarded and null is
   * returned.
   */
  static V2CToolBarSetting[] cloneArray(V2CToolBarSetting[] vToolBar) {
    if (vToolBar == null) return null;
    V2CToolBarSetting[] copy = new V2CToolBarSetting[vToolBar.length];
    try {
      for (int i = 0; i < vToolBar.length; i++) {
        copy[i] = (V2CToolBarSetting)vToolBar[i].clone();
      }
      return copy;
    } catch (CloneNotSupportedException e) { }
    return null;
  }

  ArrayList alComponents = new ArrayList();
  String sPanel;
  int nPosition;

  /**
   * Element 0 is not read; element 1 is the panel id and element 2 the position name.
   */
  public V2CToolBarSetting(String[] ssOption) {
    this(ssOption[1], ssOption[2]);
  }

  public V2CToolBarSetting(String sPanelIn, String slPositionIn) {
	this.sPanel = sPanelIn;
    nPosition = getToolBarPositionIndex(slPositionIn);
  }

  /**
   * Options that createToolBarComponent turns into null are dropped without notice.
   */
  void add(String[] ssOption) {
    V2CToolBarComponent vtbc = V2CToolBarComponent.createToolBarComponent(ssOption);
    if (vtbc != null) alComponents.add(vtbc);
  }

  void add(V2CToolBarComponent tbc) {
    if (tbc != null) alComponents.add(tbc);
  }

  /**
   * Indexes at or past the end are ignored.
   */
  void remove(int nIndex) {
    if (nIndex < alComponents.size()) alComponents.remove(nIndex);
  }

  void clear() {
    alComponents.clear();
  }

  String getIDString() {
    return sPanel;
  }

  String getPositionString() {
    return slPosition[nPosition];
  }

  int getIndex() {
    return nPosition;
  }

  String getBorderPosition() {
    return slBorderPosition[nPosition];
  }

  Container getContainer() {
    // Ids without a branch here, such as "Write", give null.
    if (sPanel.equals("Main")) {
      return V2CMain.v2cMain.getContentPane();
    } else if (sPanel.equals("Tree")) {
      return V2CMain.getTreePane();
    } else if (sPanel.equals("Table")) {
      return V2CMain.getTablePane();
    } else if (sPanel.equals("Display")) {
      return V2CMain.getDisplayPane();
    }
    return null;
  }

  int getToolBarOrientation() {
    if (nPosition == LEFT || nPosition == RIGHT) return JToolBar.VERTICAL;
    return JToolBar.HORIZONTAL;
  }

  int size() {
    return alComponents.size();
  }

  V2CToolBarComponent get(int nIndex) {
    return (V2CToolBarComponent)alComponents.get(nIndex);
  }

  /**
   * "Main" is labelled only at TOP or BOTTOM; at LEFT or RIGHT, and for unlisted ids, the result
   * is null.
   */
  String getLabel() {
    String sLabel = null;
    if (sPanel.equals("Main")) {
      if (nPosition == TOP) sLabel = "\u30e1\u30a4\u30f3";
      else if (nPosition == BOTTOM) sLabel = "\u30b9\u30c6\u30fc\u30bf\u30b9\u30d0\u30fc";
    } else if (sPanel.equals("Tree")) {
      sLabel = "\u677f\u4e00\u89a7";
    } else if (sPanel.equals("Table")) {
      sLabel = "\u30b9\u30ec\u4e00\u89a7";
    } else if (sPanel.equals("Display")) {
      sLabel = "\u30ec\u30b9\u8868\u793a";
    } else if (sPanel.equals("Write")) {
      sLabel = "\u66f8\u304d\u8fbc\u307f";
    }
    return sLabel;
  }

  /**
   * Components that are not width-configurable stay shared between original and copy. Only
   * width-configurable components get their own instances, so a width edited on the copy leaves
   * the original unchanged.
   */
  protected Object clone() throws CloneNotSupportedException {
    V2CToolBarSetting copy = (V2CToolBarSetting)super.clone();
    ArrayList alComp = (ArrayList)alComponents.clone();
    copy.alComponents = alComp;
    for (int i = 0; i < alComp.size(); i++ ) {
      V2CToolBarComponent comp = (V2CToolBarComponent)alComp.get(i);
      if (!comp.isWidthConfigurable()) continue;				// deep copy when necessary.
      alComp.set(i, comp.doClone());
    }
    return copy;
  }

  public String toString() {
    String sLabel = getLabel();
    // With a null label, the text falls back to the default Object form.
    if (sLabel != null) return sLabel;
    return super.toString();
  }
}
