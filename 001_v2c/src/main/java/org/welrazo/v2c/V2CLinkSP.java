/*
 * Builds the link and image settings dialog as a tabbed pane of seven sub-panels; two are passed
 * in and the rest are created here. showDialog prepares the quick-save panel and shows an
 * OK/Cancel dialog. It then releases that panel whatever happens. Only on OK does it ask each
 * sub-panel to apply its changes and remember the selected tab.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CLinkSP extends JPanel {
    /**
     * The index is static, so the tab selected when OK was last pressed is reopened by the next
     * instance; it starts at 0, the first tab.
     */
    static int nLastSelectedIndex;
    JTabbedPane jTabbedPane;
    V2CLinkAndImageSP vLinkAndImageSP;
    V2CImageViewerSP vImageViewerSP;
    V2CImageSaveDirSP vImageSaveDirSP;
    V2CQuickImageSaveSP vQuickImageSaveSP;
    V2CAutoImageSaveSP vAutoImageSaveSP;
    V2CNGUrlSP vNGUrlSP;
    V2CLinkOtherSP vLinkOtherSP;

    public V2CLinkSP(V2CLinkAndImageSP vLinkAndImageSP, V2CLinkOtherSP vLinkOtherSP) {
        super(new GridBagLayout());
        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

        JTabbedPane tj = new JTabbedPane();
        jTabbedPane = tj;
        tj.setFocusable(false);

        this.vLinkAndImageSP = vLinkAndImageSP;
        tj.addTab("一般", vLinkAndImageSP);

        vImageViewerSP = new V2CImageViewerSP();
        tj.addTab("画像ビューア", vImageViewerSP);

        vImageSaveDirSP = V2CImageSaveDirSP.createImageSaveDirSP();
        tj.addTab("画像保存フォルダ", vImageSaveDirSP);

        vQuickImageSaveSP = new V2CQuickImageSaveSP();
        tj.addTab("直接保存フォルダ", vQuickImageSaveSP);

        vAutoImageSaveSP = new V2CAutoImageSaveSP();
        tj.addTab("画像自動保存", vAutoImageSaveSP.getPanel());

        vNGUrlSP = new V2CNGUrlSP();
        tj.addTab("NGURL", vNGUrlSP);

        this.vLinkOtherSP = vLinkOtherSP;
        tj.addTab("その他", vLinkOtherSP);
        tj.setSelectedIndex(nLastSelectedIndex);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        add(tj, gbc);
    }

    void showDialog() {
        // beforeConfig and afterConfig are paired. The finally block runs the release even if the
        // dialog throws, and it runs before any changes are applied.
        preConfig(); // 各パネルの準備
        boolean bOK;
        try {
            bOK = V2CSwingUtil.showOKCancelDialog(this, "リンク・画像の設定");
        } finally {
            afterConfg(); // 各パネルの解放
        }
        if (bOK) {
            applyChanges();
        }
    }

    void applyChanges() {
        vLinkAndImageSP.postConfig();
        vImageViewerSP.postConfig();
        vImageSaveDirSP.postConfig();
        V2CQuickImageSaveMenu.postConfigFolders(vQuickImageSaveSP);
        vAutoImageSaveSP.postConfig();
        vNGUrlSP.saveChange();

        // The index is recorded only on OK, so a cancelled dialog does not change which tab opens
        // next.
        nLastSelectedIndex = jTabbedPane.getSelectedIndex();
        vLinkOtherSP.postConfig();
    }

    void afterConfg() {
        vQuickImageSaveSP.afterConfig();
    }

    void preConfig() {
        vQuickImageSaveSP.beforeConfig();
    }
}
