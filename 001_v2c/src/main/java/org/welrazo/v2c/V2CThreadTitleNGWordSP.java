/*
 * Builds a panel with two tabs, one keyword panel over the thread-title NG word set and one over
 * the keyword set, and reopens on the tab last used, held in a static index shared by all
 * instances. showDialog shows the panel with a close button and then always runs applyChanges.
 * applyChanges commits any cell still being edited, sets default expirations on both panels and
 * saves the selected tab. showDialog then returns true when either panel reports a change.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * スレタイ非表示ダイアログ(NGワード・キーワード)
 */
public class V2CThreadTitleNGWordSP extends JPanel {

    /**
     * 前回操作時に選択していたタブインデックス
     */
    static int nLastSelectedIndex = 0;
    /**
     * タブパネル
     */
    JTabbedPane jTabbedPane;
    /**
     * NGワードパネル
     */
    V2CKeywordPanel npNGWord;
    /**
     * キーワードパネル
     */
    V2CKeywordPanel npKeyword;

   /**
     * スレタイ非表示・キーワード設定パネルを生成します。
     * @param ngwords NGワード集合
     * @param keywords キーワード集合
     */
    public V2CThreadTitleNGWordSP(V2CThreadNGWordSet ngwords, V2CThreadTitleKeywordSet keywords) {
        super(new GridBagLayout());
        GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();

        // タブパネルを生成
        JTabbedPane jtabbedPane = new JTabbedPane();
        // Kept in a field so applyChanges can read the selected tab after the dialog closes.
        jTabbedPane = jtabbedPane;  /* 後で参照 */

        // このタブではタブ切り替えキーを効かせない
        jtabbedPane.setFocusable(false);

        // NGワードパネルを生成
        Component panel;
        // The same object is both the tab content and the field that the change and edit calls go
        // through.
        panel = npNGWord = new V2CKeywordPanel(ngwords);
        jtabbedPane.addTab("NGワード", panel);

        // キーワードパネルを生成
        panel = npKeyword = new V2CKeywordPanel(keywords);
        jtabbedPane.addTab("キーワード", panel);

        // 前回操作時に選択していたタブを選択
        jtabbedPane.setSelectedIndex(nLastSelectedIndex);

        // タブパネルを追加
        c.gridwidth = GridBagConstraints.REMAINDER;
        // REMAINDER ends the row, and BOTH with weights of 1.0 lets the tab pane take all spare
        // space as the dialog is resized.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0; c.weighty = 1.0;
        add(jtabbedPane, c);
    }

    /**
     * スレタイNG設定ダイアログを表示します。
     * @return 設定に変化があったとき <code>true</code>
     */
    boolean showDialog() {
        // ダイアログを表示
        V2CSwingUtil.showDialogWithClose(this, null, "スレタイ非表示・キーワード設定");

        // 閉じた時
        applyChanges();   // デフォルト値をセット

        // 変化があったときtrueを返す
        return isNGWordChanged() || isKeywordChanged();
    }

    /**
     * 変更をセットします。
     */
    void applyChanges() {
        // ダイアログの設定反映処理
        checkEditing();
        // デフォルトの有効期限をセット
        npNGWord.setDefaultExpiration();
        // Runs only after checkEditing, so text still in an open editor cell is in the table
        // before defaults are set.
        npKeyword.setDefaultExpiration();
        // 選択していたタブインデックスを保存
        nLastSelectedIndex = jTabbedPane.getSelectedIndex();
    }

    /**
     * NGワードが変更されたかを問い合わせます。
     * @return 変更されたとき <code>true</code>
     */
    boolean isNGWordChanged() {
        // In showDialog this is ORed with isKeywordChanged using short-circuit evaluation, so the
        // keyword check is skipped when this returns true.
        return npNGWord.isChanged();
    }

    /**
     * キーワードが変更されたかを問い合わせます。
     * @return 変更されたとき <code>true</code>
     */
    boolean isKeywordChanged() {
        return npKeyword.isChanged();
    }

    /**
     * テーブルに編集内容をセットします。
     */
    void checkEditing() {
        // Called first in applyChanges, before expirations are set and isChanged is queried, for
        // both panels.
        npNGWord.checkEditing();
        npKeyword.checkEditing();
    }
}
