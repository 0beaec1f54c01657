/*
 * Lets a component open its popup menu from a keyboard action.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;

/**
 * キーボード操作でのポップアップメニュー表示に使用するインターフェース
 */
public interface V2CKeyPopupMenu {
  void showPopupMenuByKB(ActionEvent ae);
}
