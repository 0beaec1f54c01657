/*
 * Builds the thread display settings panel from eight sub-panels, each made by a factory in
 * another class and shown in its own tab, and reopens on the tab last used. setThreadView shows a
 * new panel in an OK/Cancel dialog. Only on OK, applyChanges passes each sub-panel to its own
 * post-config call and ORs the int results into one value. That value goes to
 * V2CThreadPanel.requestChange, and the selected tab is saved in a static index shared by all
 * instances. getConfPanel returns a panel without a dialog, so its settings take effect only if
 * applyChanges is called on it.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * スレッド表示設定パネル
 */
public class V2CThreadViewSP extends JPanel {

    /**
     * 前回操作時に選択していたタブインデックス
     */
    static int nLastSelectedIndex = 0;
    /**
     * タブパネル
     */
    JTabbedPane jTabbedPane;
/*
 * 一般
 */
    V2CResPopupSP vResPopupSP;
/*
 * レスラベル
 */
    V2CResLabelSP vResLabelSP;
/*
 * 被参照数強調
 */

    /**
     * レス内参照数強調
     */
    V2CCountHighlightSP vRefCountHighlightSP;
    /**
     * ID出現数強調
     */
    V2CCountHighlightSP vIDCountHighlightSP;
/*
 * 付箋
 */
    V2CResNoteStyleSP vResNoteStyleSP;
/*
 * 履歴
 */
    V2CHistorySP vHistorySP;
/*
 * オートリロード
 */
    V2CAutoReloadSP vAutoReloadSP;
/*
 * グラフ
 */
    V2CGraphSP vGraphSP;

    /**
     * スレッドの表示設定をします。
     */
    static void setThreadView() {
        // A fresh panel per call; the static tab index is the one value this class keeps between
        // calls.
        V2CThreadViewSP panel = new V2CThreadViewSP();
        panel.showDialog();
    }

    static JPanel getConfPanel() {
        return new V2CThreadViewSP();
    }

    /**
     * スレッドの表示設定パネルを生成します。
     */
    public V2CThreadViewSP() {
        super(new GridBagLayout());
        GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();

        // タブパネルを生成
        JTabbedPane jtabbedPane = new JTabbedPane();
        // Kept so applyChanges can save the selected tab after the dialog closes.
        jTabbedPane = jtabbedPane;  /* 後で参照 */

        // このタブではタブ切り替えキーを効かせない
        jtabbedPane.setFocusable(false);
/*
 * 一般
 */
        // 情報ポップアップ設定パネルを生成
        vResPopupSP = V2CThreadPopup.createResPopupSP();
        // The order of addTab calls fixes the tab indices: 0 is this tab and 7 the graph tab.
        // nLastSelectedIndex refers to these, so reordering or removing tabs changes which tab a
        // saved index opens, or makes it out of range.
        jtabbedPane.addTab("一般", vResPopupSP);
/*
 * レスラベル
 */
        vResLabelSP = V2CResLabel.createResLabelSP();
        jtabbedPane.addTab("レスラベル", vResLabelSP);
/*
 * 被参照数強調
 */

        //----------------------------------
        // レス内参照強調
        //----------------------------------
        vRefCountHighlightSP = V2CCountHighlight.createRefCountHighlightSP();
        jtabbedPane.addTab("被参照数", vRefCountHighlightSP);

        //----------------------------------
        // ID出現数強調
        //----------------------------------
        vIDCountHighlightSP = V2CCountHighlight.createIDCountHighlightSP();
        jtabbedPane.addTab("ID出現数", vIDCountHighlightSP);
/*
 * 付箋
 */
        vResNoteStyleSP = V2CResNoteStyle.createResNoteStyleSP();
        // The note style object is not added itself; its getPanel result is the tab content, while
        // the object is what postConfigStyle later receives.
        jtabbedPane.addTab("付箋", vResNoteStyleSP.getPanel());
/*
 * 履歴
 */
        vHistorySP = V2CThreadViewHistory.createHistorySP();
        jtabbedPane.addTab("履歴", vHistorySP);
/*
 * オートリロード
 */
        vAutoReloadSP = V2CAutoReloader.createAutoReloadSP();
        jtabbedPane.addTab("オートリロード", vAutoReloadSP);
/*
 * グラフ
 */
        vGraphSP = V2CThreadGraph.createGraphSP();
        jtabbedPane.addTab("グラフ", vGraphSP);

        // 前回操作時に選択していたタブを選択
        jtabbedPane.setSelectedIndex(nLastSelectedIndex);

        // タブパネルを追加
        add(jtabbedPane, c);
    }

    /**
     * スレッドの表示設定ダイアログを表示します。
     */
    void showDialog() {
        // ダイアログをOKキャンセルボタンつきで表示
        boolean bOK = V2CSwingUtil.showOKCancelDialog(this, "レス表示設定");

        // キャンセルされたとき何もしない
        if (!bOK)
            return;

        // OKした時
        applyChanges();   // OKされた時の動作を呼ぶ
    }

    /**
     * 変更をセットします。
     */
    void applyChanges() {
        // ポップアップの設定を反映
        int nChanged = 0;
        // Results are merged with bitwise OR, so a bit set by any step reaches requestChange; for
        // example, 1 and 4 give 5. The history and auto-reload steps return nothing that is
        // merged, and the tab index is saved last.
        nChanged |= V2CThreadPopup.postConfigResPopup(vResPopupSP, false);

        // レスラベルの変更を反映
        nChanged |= V2CResLabel.postConfigLabel(vResLabelSP, false);

        // >>強調(被参照数)の設定を反映
        nChanged |= V2CCountHighlight.postConfig(vRefCountHighlightSP, false);

        // 被ID強調の設定を反映
        nChanged |= V2CCountHighlight.postConfig(vIDCountHighlightSP, false);
        // idnumの設定を反映(style)
        nChanged |= V2CThreadStyle.setShowIDNum(vIDCountHighlightSP.getShowCount(), false);

        // 付箋スタイルを設定
        nChanged |= V2CResNoteStyle.postConfigStyle(vResNoteStyleSP);

        // 履歴設定をセット
        V2CThreadViewHistory.postConfigHistory(vHistorySP);

        // オートリロード設定をセット
        vAutoReloadSP.postConfig();

        // グラフ設定をセット
        nChanged |= V2CThreadGraph.postConfig(vGraphSP);

        // 更新指令
        V2CThreadPanel.requestChange(nChanged);

        // 選択していたタブインデックスを保存
        nLastSelectedIndex = jTabbedPane.getSelectedIndex();
    }
}
