/*
 * Shows thread-title NG words and keywords as two tabs of one dialog. After the dialog closes,
 * showDialog commits any pending edits and applies the default expiration on both panels. It also
 * remembers the selected tab in a static index and returns true if either panel changed.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
  * スレタイNGワードに関するNGワードとキーワードの設定パネル。
  *
  */
public class V2CThreadTitleNGWordSP extends JPanel {
  /**
   * It is static, so the next panel opens on the last selected tab: 0 for NG words, 1 for
   * keywords.
   */
  static int nLastSelectedIndex;
  JTabbedPane jTabbedPane;
  V2CKeywordPanel npNGWord;
  V2CKeywordPanel npKeyword;

  /**
    * コンストラクタ。
    */
  public V2CThreadTitleNGWordSP(V2CThreadNGWordSet ngws, V2CThreadTitleKeywordSet ttks) {
    super(new GridBagLayout());

    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    JTabbedPane jtp = new JTabbedPane();
    jTabbedPane = jtp;
    jtp.setFocusable(false);

    //NGワード追加
    npNGWord = new V2CKeywordPanel(ngws);
    jtp.addTab("NGワード", npNGWord);
    npKeyword = new V2CKeywordPanel(ttks);
    jtp.addTab("キーワード", npKeyword);
    jtp.setSelectedIndex(nLastSelectedIndex);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = gbc.weighty = 1.0;
    add(jtp, gbc);
  }

  /**
    * ダイアログを表示する。
    */
  boolean showDialog() {
    V2CSwingUtil.showDialogWithClose(this, null, "スレタイ非表示・キーワード設定");

    // 編集中の内容を確定させる。
    checkEditing();

    npNGWord.setDefaultExpiration();
    npKeyword.setDefaultExpiration();

    nLastSelectedIndex = jTabbedPane.getSelectedIndex();

    // The combined result is true if either panel changed; isNGWordChanged and isKeywordChanged
    // report each one separately.
    return npNGWord.isChanged() || npKeyword.isChanged();
  }

  /**
    * NGワードが更新されたかを調べる。
    */
  boolean isNGWordChanged() {
    return npNGWord.isChanged();
  }

  /**
    * キーワードが更新されたかを調べる。
    */
  boolean isKeywordChanged() {
    return npKeyword.isChanged();
  }

  void checkEditing() {
    npNGWord.checkEditing();
    npKeyword.checkEditing();
  }
}
