package org.welrazo.v2c;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Key binding settings panel. It edits the given input maps in place like
 * V2CInputMapSettingPanel, and keeps the chosen map and the table's scroll position from one
 * settings dialog to the next.
 */
public class V2CInputMapSP extends V2CInputMapSettingPanel {

  /**
   * These are static, so the map choice and scroll position carry over from one panel to the
   * next.
   */
  private static int iSelectedTableIndex;
  private static int iSBValue;  // scroll bar value

  public V2CInputMapSP(V2CInputMap[] vim) {
    super(vim);
  }

  /**
   * Reopens the map and scroll position saved by saveScroll.
   */
  void initScroll() {
    jcbComponent.setSelectedIndex(iSelectedTableIndex);
    final int scrollValue = iSBValue;
    if (scrollValue <= 0) return;
    // Deferred so it runs after the table has been refilled and laid out.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JScrollPane jsp = V2CSwingUtil.getParentScrollPane(jtActions);
        if (jsp != null) jsp.getVerticalScrollBar().setValue(scrollValue);
      }
    });
  }

  /**
   * Saves the map choice and scroll position for initScroll.
   */
  void saveScroll() {
    int iSel = jcbComponent.getSelectedIndex();
    if (iSel >= 0 && iSel < slInputMapName.length) {
      iSelectedTableIndex = iSel;
    }
    JScrollPane jsp = V2CSwingUtil.getParentScrollPane(jtActions);
    if (jsp != null) {
      JScrollBar jsb = jsp.getVerticalScrollBar();
      iSBValue = jsb.getValue();
    }
  }
}
