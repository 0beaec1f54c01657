/*
 * Builds the launcher settings panel and hands the edited values to V2CLauncher. The panel holds a
 * directory chooser, an optional maximum heap size in MB and, on Macintosh only, a field for extra
 * VM arguments. The constructor fills the widgets from the current values. showDialog shows the
 * panel in an OK/Cancel dialog and calls postConfig only on OK, which reads the widgets back. A
 * limit of 0 means no limit, and the panel itself notes that changes take effect after a restart.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class V2CLauncherSP extends JPanel {
    V2CDirectorySP vDirectorySP;
    JCheckBox jcbMaxMemory;
    JFormattedTextField jftfMaxMemory;
    JTextField jtfAuxArgs;

    /**
     * nMaxMemory is in MB, and 0 or a negative value means no explicit limit; szAuxArgs is used
     * only on Macintosh.
     */
    public V2CLauncherSP(int nMaxMemory, String szAuxArgs) {
        super(new GridBagLayout());
        // The integer format has grouping turned off, so a value such as 1024 shows and parses as
        // 1024 rather than 1,024.
        NumberFormat ft = NumberFormat.getIntegerInstance();
        ft.setGroupingUsed(false);

        vDirectorySP = new V2CDirectorySP(false);

        JPanel jpMaxMemory = new JPanel(new GridBagLayout());
        jpMaxMemory.setBorder(new TitledBorder("メモリ使用量"));
        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

        if (nMaxMemory <  0) {
            nMaxMemory = 0;
        }
        // The box starts checked only when a positive limit was passed in.
        JCheckBox jcbmm = new JCheckBox("メモリ使用量の上限[MB]:", nMaxMemory > 0);
        jcbMaxMemory = jcbmm;
        jcbmm.setFocusable(false);
        gbc.insets = new Insets(5, 20, 5, 0);
        jpMaxMemory.add(jcbmm, gbc);
        gbc.gridx ++;

        long lMaxMemory;
        // With no limit set, the field is prefilled with the running JVM's heap ceiling in MB as a
        // starting value; for example, a maxMemory of 268435456 bytes gives 256.
        if (nMaxMemory == 0) {
            Runtime rt = Runtime.getRuntime();
            lMaxMemory = rt.maxMemory();
            if (V2CApp.isMacintosh() && V2CApp.javaVersionEqualTo(1, 4)) {
                // On Macintosh with Java 1.4, 80 MB is subtracted before the value is converted to
                // MB.
                lMaxMemory = lMaxMemory - 80 * (1024L * 1024L); /* マージン */
            }
            nMaxMemory = Math.round((float)(lMaxMemory / (1024.0 * 1024.0)));
        }
        JFormattedTextField fftf = new JFormattedTextField(ft);
        jftfMaxMemory = fftf;
        fftf.setHorizontalAlignment(JTextField.RIGHT);
        fftf.setValue(new Integer(nMaxMemory));
        fftf.setColumns(6);
        gbc.insets = new Insets(5, 0, 5, 10);
        jpMaxMemory.add(fftf, gbc);
        gbc.gridx = 0;
        gbc.gridy ++;
        gbc.insets = new Insets(5, 10, 3, 10);
        gbc.gridwidth = 2;
        jpMaxMemory.add(new JLabel("設定値は（物理メモリ量-α）以下にしてください。"), gbc);
        gbc.gridy ++;
        gbc.insets = new Insets(0, 10, 5, 10);
        jpMaxMemory.add(new JLabel("32bitJVMでは1GBを越えたあたりから起動に失敗する確率が増加します。"), gbc);

        // On other platforms jtfAuxArgs stays null, and postConfig turns that into a null
        // argument.
        JPanel jpAuxArgs = null;
        if (V2CApp.isMacintosh()) {
            jpAuxArgs = new JPanel(new GridBagLayout());
            jpAuxArgs.setBorder(new TitledBorder("追加のVM引数"));
            GridBagConstraints gbcAuxArgs = V2CSwingUtil.createGridBagConstraints();
            JTextField jtfAux = new JTextField(szAuxArgs, 35);
            jtfAuxArgs = jtfAux;
            gbcAuxArgs.insets = new Insets(0, 20, 5, 20);
            jpAuxArgs.add(jtfAux, gbcAuxArgs);
            gbcAuxArgs.gridy ++;
            jpAuxArgs.add(
                    new JLabel("　注意：この設定が原因でV2Cが起動しなくなる可能性があります。"), gbcAuxArgs);
        }

        gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(vDirectorySP, gbc);
        gbc.gridy ++;

        add(jpMaxMemory, gbc);
        gbc.gridy ++;

        if (V2CApp.isMacintosh()) {
            add(jpAuxArgs, gbc);
            gbc.gridy ++;
        }

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(5, 10, 5, 10);
        add(new JLabel("＊＊ 以上の変更はV2Cの再起動後に有効 ＊＊"), gbc);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy ++;
    }

    void showDialog() {
        if (V2CSwingUtil.showOKCancelDialog(this, "ランチャーの設定")) {
            postConfig();
        }
    }

    void postConfig() {
        String szDirectory = vDirectorySP.getDirectory();
        // Nothing is saved when the directory chooser yields null. Otherwise an unchecked box
        // stores 0 (no limit), whatever the field holds.
        if (szDirectory != null) {
            int nMaxMemory;
            if (jcbMaxMemory.isSelected()) {
                nMaxMemory = V2CSwingUtil.getInt(jftfMaxMemory);
            } else {
                nMaxMemory = 0;
            }
            String szAuxArgs = (jtfAuxArgs == null)? null: jtfAuxArgs.getText();

            V2CLauncher.setV2CArgs(szDirectory, nMaxMemory, szAuxArgs);
        }
    }
}
