/*
 * Builds the mouse settings panel: one tab for each panel from V2CMouseOperationSP.createSPs, then
 * a mouse-gesture tab, laid out so the tabs fill the space. showDialog wraps the dialog in
 * preShowPanel and postShowPanel.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CMouseSP extends JPanel {
  JTabbedPane jTabbedPane;
  final V2CGestureMapSP vGestureMapSP;
  static int nLastSelectedIndex;

  public V2CMouseSP(final V2CGestureMap myGestureMaps[], final int defaultGestureMapIndex) {
    super(new GridBagLayout());

    GridBagConstraints gridBagConstraints = V2CSwingUtil.createGridBagConstraints();

    JTabbedPane jtp = new JTabbedPane();
    jTabbedPane = jtp;
    jtp.setFocusable(false);

    V2CMouseOperationSP myMouseOperations[] = V2CMouseOperationSP.createSPs();

    for (int i = 0; i < myMouseOperations.length; i++) {
      V2CMouseOperationSP mouseOperationPane = myMouseOperations[i];
      jtp.addTab(mouseOperationPane.getTabText(), mouseOperationPane.getPanel());
    }

    vGestureMapSP = new V2CGestureMapSP(myGestureMaps, defaultGestureMapIndex);

    jtp.addTab("マウスジェスチャ", vGestureMapSP);

    // nLastSelectedIndex is static, so each new panel opens on the tab last chosen in any
    // instance; it starts at 0, the first tab.
    jtp.setSelectedIndex(nLastSelectedIndex);

    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.weighty = 1;
    add(jtp, gridBagConstraints);
  }

  void showDialog() {
    preShowPanel();
    V2CSwingUtil.showDialogWithClose(this, null, "マウスの設定");
    postShowPanel();
  }

  void preShowPanel() {
    vGestureMapSP.preShowDialog();
  }

  /**
   * Runs after the dialog call returns: it saves the gesture and operation settings, then records
   * the selected tab for the next panel.
   */
  void postShowPanel() {
    vGestureMapSP.postShowDialog();
    V2CMouseOperationSP.saveStates();
    nLastSelectedIndex = jTabbedPane.getSelectedIndex();
  }

  V2CGestureMapSP getGestureMapSP() {
    return vGestureMapSP;
  }
}
