/*
 * Holds one board category of a BBS: its name, owning BBS and expanded flag. Menu and board-list
 * building go to the owning BBS, which gets this item passed in.
 */
package org.welrazo.v2c;

import javax.swing.JPopupMenu;

class V2CBoardCategoryItem{

  /**
   * Returns null when no BBS matches the key; otherwise the BBS's own lookup gives the result.
   */
  static V2CBoardCategoryItem getBoardCategoryItem(String sBBSKey,
						   String sCategoryName){
    V2CBBS vBBS = V2CBBS.get(sBBSKey);
    if(vBBS == null) return null;
    return vBBS.getBoardCategoryItem(sCategoryName);
  }

  String sName;
  V2CBBS vBBS;
  boolean bExpanded;
  
  public V2CBoardCategoryItem(String sName, V2CBBS vBBS){
    this(sName, false, vBBS);
  }
  
  /**
   * Only the exact string "E" marks the category expanded; any other value leaves it collapsed,
   * and a null value throws.
   */
  public V2CBoardCategoryItem(String sName, String sExpanded, V2CBBS vBBS){
    this(sName, sExpanded.equals("E"), vBBS);
  }

  public V2CBoardCategoryItem(String sName, boolean bExpanded, V2CBBS vBBS){
    this.vBBS = vBBS;
    this.sName = sName;
    this.bExpanded = bExpanded;
  }

  JPopupMenu createBoardMenu(boolean bFavorite){
    return vBBS.createBoardMenu(this, bFavorite);
  }

  V2CBoardItem[] createBoardList(){
    return vBBS.createBoardList(this);
  }

  public void setExpanded(boolean bExpanded){
    this.bExpanded = bExpanded;
  }

  public boolean isExpanded(){ return bExpanded; }

  void setName(String sName){ this.sName = sName; }

  public String getName(){ return sName; }

  V2CBBS getBBS(){ return vBBS; }

  /**
   * The name also serves as the text wherever toString is used.
   */
  public String toString(){ return sName; }

}
