/*
 * The tabbed dialog for link and image settings. It builds the tab pages, shows them in an
 * OK/Cancel dialog, and on OK commits each page in a fixed order.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CLinkSP extends JPanel {

    JTabbedPane jTabbedPane;

    V2CLinkAndImageSP vLinkAndImageSP;
    V2CImageViewerSP vImageViewerSP;
    V2CImageSaveDirSP vImageSaveDirSP;
    V2CQuickImageSaveSP vQuickImageSaveSP;
    V2CAutoImageSaveSP vAutoImageSaveSP;
    V2CNGUrlSP vNGUrlSP;
    V2CLinkOtherSP vLinkOtherSP;

    /**
     * Static, so the tab last chosen is selected again the next time the dialog is built; it is
     * only stored when the user presses OK.
     */
    static int nLastSelectedIndex;

    public V2CLinkSP(V2CLinkAndImageSP pLinkAndImage, V2CLinkOtherSP pLinkOther) {
        super(new GridBagLayout());

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

        JTabbedPane jtp = new JTabbedPane();
        jTabbedPane = jtp;
        jtp.setFocusable(false);

        vLinkAndImageSP = pLinkAndImage;
        jtp.addTab("一般", pLinkAndImage);
        vImageViewerSP = new V2CImageViewerSP();
        jtp.addTab("画像ビューア", vImageViewerSP);
        vImageSaveDirSP = V2CImageSaveDirSP.createImageSaveDirSP();
        jtp.addTab("画像保存フォルダ", vImageSaveDirSP);
        vQuickImageSaveSP = new V2CQuickImageSaveSP();
        jtp.addTab("直接保存フォルダ", vQuickImageSaveSP);
        vAutoImageSaveSP = new V2CAutoImageSaveSP();
        jtp.addTab("画像自動保存", vAutoImageSaveSP.getPanel());
        vNGUrlSP = new V2CNGUrlSP();
        jtp.addTab("NGURL", vNGUrlSP);
        vLinkOtherSP = pLinkOther;
        jtp.addTab("その他", pLinkOther);

        jtp.setSelectedIndex(nLastSelectedIndex);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        add(jtp, gbc);
    }

    void showDialog() {
        vQuickImageSaveSP.beforeConfig();
        boolean fOK;
        // afterConfig sits in finally, so it runs even if the dialog throws; nothing is committed
        // on Cancel.
        try {
            fOK = V2CSwingUtil.showOKCancelDialog(this, "リンク・画像の設定");
        }
        finally {
            vQuickImageSaveSP.afterConfig();
        }
        if(!fOK) return;
        vLinkAndImageSP.postConfig();
        vImageViewerSP.postConfig();
        vImageSaveDirSP.postConfig();
        V2CQuickImageSaveMenu.postConfigFolders(vQuickImageSaveSP);
        vAutoImageSaveSP.postConfig();
        vNGUrlSP.saveChange();
        nLastSelectedIndex = jTabbedPane.getSelectedIndex();
        vLinkOtherSP.postConfig();
    }
}
