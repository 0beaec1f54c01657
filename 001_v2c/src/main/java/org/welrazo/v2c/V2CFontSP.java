/*
 * Font-settings panel with three tabs, one per base font (thread default, thread alternative and
 * UI default), each edited by its own V2CBaseFontSP. The last selected tab is kept in a static
 * field across instances and restored when a new panel is built. Callers read the three sub-panels
 * through the getters after the dialog closes.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CFontSP extends JPanel {
  Object textAntiAliasing;
  /**
   * Updated only when the dialog is confirmed with OK or when applyChanges runs; a cancelled
   * dialog keeps the earlier tab.
   */
  static int nLastSelectedIndex = 0;
  JTabbedPane jTabbedPane;
  V2CBaseFontSP spThreadDefault;
  V2CBaseFontSP spThreadAlt;
  V2CBaseFontSP spDefault;

  public V2CFontSP(int threadSize, Object antiAliasing, boolean monoDigits) {
    super(new GridBagLayout());
    textAntiAliasing = antiAliasing;

    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

    JTabbedPane jtp = new JTabbedPane();
    jTabbedPane = jtp;
    jtp.setFocusable(false);
    V2CBaseFont vbf;
    vbf = V2CBaseFont.getThreadDefaultBaseFont();
    // Only the thread default font receives threadSize; the other two tabs pass -1.
    spThreadDefault = new V2CBaseFontSP(vbf, false, threadSize, antiAliasing, monoDigits);
    jtp.addTab("レス表示", spThreadDefault);
    vbf = V2CBaseFont.getThreadAltBaseFont(true);
    spThreadAlt = new V2CBaseFontSP(vbf, false, -1, antiAliasing, monoDigits);
    jtp.addTab("代替（AA用）", spThreadAlt);
    vbf = V2CBaseFont.getDefaultBaseFont();
    spDefault = new V2CBaseFontSP(vbf, true, -1, antiAliasing, monoDigits);
    jtp.addTab("その他（UI用）", spDefault);
    jtp.setSelectedIndex(nLastSelectedIndex);
    add(jtp, gbc);
  }

  boolean showDialog() {
    boolean rv = V2CSwingUtil.showOKCancelDialog(this, "フォント設定");
    if (rv) nLastSelectedIndex = jTabbedPane.getSelectedIndex();
    return rv;
  }

  public void applyChanges() {
    nLastSelectedIndex = jTabbedPane.getSelectedIndex();
  }

  V2CBaseFontSP getDefaultBaseFontSP() { return spDefault; }
  V2CBaseFontSP getThreadDefaultBaseFontSP() { return spThreadDefault; }
  V2CBaseFontSP getThreadAltBaseFontSP() { return spThreadAlt; }
}
