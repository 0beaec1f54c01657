/*
 * Disposes the given dialog as soon as keyboard focus reaches it; focusGained ignores the event's
 * details.
 */
package org.welrazo.v2c;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JDialog;

/**
 * フォーカスを得た時ダイアログを破棄するリスナ
 */
class DisposeOnFocusListener extends FocusAdapter {

  /**
   * 破棄するダイアログ
   */
  private final JDialog dialog;

  private final V2CMainDialogListener owner;

  DisposeOnFocusListener(V2CMainDialogListener owner_, JDialog dialog_) {
    owner = owner_;
    dialog = dialog_;
  }

  public void focusGained(FocusEvent fe) {
    dialog.dispose();
  }
}
