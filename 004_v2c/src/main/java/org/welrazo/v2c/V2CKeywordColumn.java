/*
 * Describes one column of the keyword settings table: its header, tooltip, width, value class and
 * cell editor kind. Whether the column is editable is derived from the editor kind.
 */
package org.welrazo.v2c;

/**
 * キーワード設定テーブルカラムの情報記述に用いる
 */
public class V2CKeywordColumn {

  final String sName;
  final String sToolTip;
  final int nColumnWidth;
  final Class cColumnClass;
  final int nCellEditor;
  final boolean bEditable;

  public V2CKeywordColumn(String sName, String sToolTip, int nColumnWidth
                          , Class cColumnClass, int nCellEditor) {
    this.sName = sName;
    this.sToolTip = sToolTip;
    this.nColumnWidth = nColumnWidth;
    this.cColumnClass = cColumnClass;
    this.nCellEditor = nCellEditor;
    // Columns using the recursive, highlight, misc-condition or no-editor kinds are read-only, and
    // every other kind is editable.
    bEditable = !(nCellEditor == V2CKeywordConstants.CE_RECURSIVE
                  || nCellEditor == V2CKeywordConstants.CE_HIGHLIGHT
                  || nCellEditor == V2CKeywordConstants.CE_MISCCOND
                  || nCellEditor == V2CKeywordConstants.CE_NONE);
  }
}
