package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * External command settings with two tabs: the command menus and the URL commands with the
 * default external browser.
 */
public class V2CExtCommandSP extends JPanel {
    /**
     * Static, so the last tab survives across dialog instances. It is updated only by
     * applyChanges.
     */
    static int nLastSelectedIndex;
    JTabbedPane jTabbedPane;
    V2CMiscExtCommandSP vMiscExtCommandSP;
    V2CURLCommandSP vURLCommandSP;

    public V2CExtCommandSP() {
        super(new GridBagLayout());
        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

        JTabbedPane tj = new JTabbedPane();
        jTabbedPane = tj;
        tj.setFocusable(false);

        vMiscExtCommandSP = new V2CMiscExtCommandSP();
        tj.addTab("コマンド", vMiscExtCommandSP);

        vURLCommandSP = new V2CURLCommandSP();
        tj.addTab("URL", vURLCommandSP);
        // Must follow every addTab call. The tab count is fixed at two, so a saved index stays in
        // range.
        tj.setSelectedIndex(nLastSelectedIndex);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        add(tj, gbc);
    }

    static void setExtCommand() {
        V2CExtCommandSP sp = new V2CExtCommandSP();
        sp.beforeConfig(); // 各パネルの準備
        boolean bOK;
        try {
            bOK = V2CSwingUtil.showOKCancelDialog(sp, "外部コマンドの設定");
        } finally {
            sp.afterConfig(); // 各パネルの解放
        }
        if (bOK) {
            sp.applyChanges();
        }
    }

    void beforeConfig() {
        vMiscExtCommandSP.beforeConfig();
    }

    void afterConfig() {
        vMiscExtCommandSP.afterConfig();
    }

    void applyChanges() {
        vMiscExtCommandSP.saveChange();
        vURLCommandSP.saveChange();
        nLastSelectedIndex = jTabbedPane.getSelectedIndex();
    }
}
