/*
 * Builds the display-style settings panel as tabs and applies the choices when the dialog is
 * confirmed. The direct-setting tab is always present. The title-style and Rectangle tabs appear
 * only when tw is false, and the Direct3D tab only when V2CApp.mayDisableD3D() returns true.
 * showDialog saves the direct settings, and in non-tw mode ends the title-style config by
 * committing on OK or discarding on cancel. It then stores the Direct3D choice and remembers the
 * selected tab for the next panel in the same mode.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
  * レス表示スタイル設定パネル。
  *
  */
public class V2CThreadStyleSP extends JPanel {
  /**
   * These are static, so the last selected tab carries over to the next panel. tw and non-tw
   * panels keep separate indices because they hold different numbers of tabs.
   */
  private static int nLastSelectedIndex;
  private static int nTWLastSelectedIndex;
  final boolean bTwitter;
  JTabbedPane jTabbedPane;
  final V2CThreadStyleDirectSP vThreadStyleDirectSP;
  final V2CKeywordPanel vKeywordPanel;
  final V2CRectangleResBGSP vRectangleResBGSP;
  JCheckBox jcbDisableD3D;

  /**
    * コンストラクタ。
    */
  public V2CThreadStyleSP(V2CThreadItem iti, V2CThreadStyle.StyleEntry[] ses, boolean tw) {
    super(new GridBagLayout());
    bTwitter = tw;

    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    gbc.insets = new Insets(1, 1, 1, 1);

    JTabbedPane jtp = new JTabbedPane();
    jTabbedPane = jtp;
    jtp.setFocusable(false);

    // 個別指定タブを作成する
    vThreadStyleDirectSP = new V2CThreadStyleDirectSP(iti, ses, tw);
    jtp.addTab("直接指定", vThreadStyleDirectSP);

    // スレッド共通のタブを作成する
    V2CKeywordPanel vKP;
    V2CRectangleResBGSP vRRRBGSP;
    if (!tw) {
      // For non-tw panels, showDialog calls finishConfig on both OK and cancel to close the
      // title-style config opened here.
      vKeywordPanel = vKP = new V2CKeywordPanel(V2CStyleByTitleSet.getStyleByTitleSet(true), null, false);
      jtp.addTab("スレタイ指定", vKP);
      vRectangleResBGSP = vRRRBGSP = new V2CRectangleResBGSP();
      jtp.addTab("Rectangle", vRRRBGSP);
    }
    else {
      vKeywordPanel = vKP = null;
      vRectangleResBGSP = vRRRBGSP = null;
    }

    //Windows に特有な設定に関するタブ
    if(V2CApp.mayDisableD3D()){
      JPanel jp = new JPanel(new GridBagLayout());
      GridBagConstraints gbc2 = V2CSwingUtil.createGridBagConstraints();
      // The field stays null when this tab is not built; showDialog checks for that before saving
      // the choice.
      JCheckBox jcb = jcbDisableD3D = new JCheckBox("Direct3Dを使用しない（再起動後に有効）", V2CApp.isD3DDisabled());
      jcb.setFocusable(false);

      //チェックボックスのレイアウト
      gbc2.insets = new Insets(0, 20, 0, 20);
      gbc2.weightx = 1.0;
      gbc2.fill = GridBagConstraints.HORIZONTAL;
      jp.add(jcb, gbc2);

      //問題が発生する閲覧環境の説明
      ++gbc2.gridy;
      gbc2.insets = new Insets(5, 20, 0, 20);
      jp.add(new JLabel("JRE6u10以降で画像を多用したレス表示スタイルの表示が"), gbc2);
      ++gbc2.gridy;
      gbc2.insets = new Insets(2, 20, 5, 20);
      jp.add(new JLabel("極端に遅くなる場合にこの設定をチェックしてください。"), gbc2);

      jtp.addTab("Windows用特殊設定", jp);
    }
 
    // The remembered tab is restored from the index that matches the mode.
    jtp.setSelectedIndex(tw ? nTWLastSelectedIndex : nLastSelectedIndex);

    gbc.weightx = gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    add(jtp, gbc);
  }

  /**
    * 表示スタイル設定ダイアログを表示する。
    */
  boolean showDialog() {
    boolean tw = bTwitter;
    String s = (tw ? "Tweet" : "レス") + "表示スタイル設定";
    boolean result = V2CSwingUtil.showOKCancelDialog(this, s);

    // On cancel, the direct settings and the Direct3D choice are not saved, and the selected tab
    // is not remembered.
    if (!result) {
      if (!tw)
        V2CStyleByTitleSet.finishConfig(false);
      return false;
    }

    // 直接指定分を保管
    vThreadStyleDirectSP.saveChange();
    if (!tw) {
      V2CStyleByTitleSet.finishConfig(true);
      // The Rectangle panel is passed on so its settings can be applied.
      V2CRectBG.settingChanged(vRectangleResBGSP);
    }

    //Windows固有の設定
    if(jcbDisableD3D != null){
      V2CApp.setD3DDisabled(jcbDisableD3D.isSelected());
    }

    // 後始末
    int n = jTabbedPane.getSelectedIndex();
    if (tw)
      nTWLastSelectedIndex = n;
    else
      nLastSelectedIndex = n;

    return true;
  }
}
