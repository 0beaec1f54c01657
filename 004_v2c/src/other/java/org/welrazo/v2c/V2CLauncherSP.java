/*
 * Builds the launcher settings panel, with a directory chooser, an optional heap limit in
 * megabytes and, on macOS only, extra VM arguments. showDialog shows the panel in an OK/Cancel
 * dialog. On OK, postConfig reads the fields back and passes them to V2CLauncher.setV2CArgs. The
 * panel notes that the changes take effect only after a restart.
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
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class V2CLauncherSP extends JPanel
{
    V2CDirectorySP vDirectorySP;
    JCheckBox jcbMaxMemory;
    JFormattedTextField jftfMaxMemory;
    JTextField jtfAuxArgs;

    public V2CLauncherSP(int nHeapMB, String sVMArgs)
    {
        super(new GridBagLayout());

        // Grouping is turned off so the field shows "2048" rather than a value with thousands
        // separators.
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(false);

        // ディレクトリ
        V2CDirectorySP v2cJarSP = new V2CDirectorySP(false);
        vDirectorySP = v2cJarSP;

        // メモリ使用上限サイズ
        JPanel memSizePanel = new JPanel(new GridBagLayout());
        memSizePanel.setBorder(new TitledBorder("メモリ使用量"));

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

        if (nHeapMB < 0) nHeapMB = 0;
        // A positive stored limit ticks the box; zero or a negative value leaves it unticked.
        JCheckBox jcb = new JCheckBox("メモリ使用量の上限[MB]:", nHeapMB > 0);
        (jcbMaxMemory = jcb).setFocusable(false);

        gbc.insets = new Insets(5, 20, 5, 0);
        memSizePanel.add(jcb, gbc);

        ++gbc.gridx;

        // With no stored limit, the field is prefilled with the running JVM's maximum heap; on
        // macOS with Java 1.4, 80 MB is subtracted first.
        if (nHeapMB == 0) {
            long lMaxMemory = Runtime.getRuntime().maxMemory();
            if (V2CApp.isMacintosh() && V2CApp.javaVersionEqualTo(1, 4)) {
                // 80MBを予め差し引いておく
                lMaxMemory -= 80 * 1024 * 1024;
            }
            // Bytes to whole megabytes, rounded: a 512 MiB maximum heap gives 512.
            nHeapMB = Math.round((float) (lMaxMemory / (1024.0 * 1024.0)));
        }

        JFormattedTextField jftf = new JFormattedTextField(nf);
        (jftfMaxMemory = jftf).setHorizontalAlignment(SwingConstants.RIGHT);
        jftf.setValue(new Integer(nHeapMB));
        jftf.setColumns(6);

        gbc.insets = new Insets(5, 0, 5, 10);
        memSizePanel.add(jftf, gbc);

        gbc.gridx = 0;
        ++gbc.gridy;

        gbc.insets = new Insets(5, 10, 3, 10);
        // Both notes span the checkbox and field columns below them.
        gbc.gridwidth = 2;
        memSizePanel.add(new JLabel("設定値は（物理メモリ量-α）以下にしてください。"), gbc);

        ++gbc.gridy;
        gbc.insets = new Insets(0, 10, 5, 10);
        memSizePanel.add(new JLabel("32bitJVMでは1GBを越えたあたりから起動に失敗する確率が増加します。"), gbc);

        // 追加のVM引数
        JPanel auxArgsPanel = null;
        // Only macOS builds the VM-arguments field; elsewhere jtfAuxArgs stays null and postConfig
        // passes null.
        if (V2CApp.isMacintosh()) {
            auxArgsPanel = new JPanel(new GridBagLayout());
            auxArgsPanel.setBorder(new TitledBorder("追加のVM引数"));

            GridBagConstraints gbc2 = V2CSwingUtil.createGridBagConstraints();

            JTextField jtf2 = new JTextField(sVMArgs, 35);
            jtfAuxArgs = jtf2;
            gbc2.insets = new Insets(0, 20, 5, 20);
            auxArgsPanel.add(jtf2, gbc2);

            ++gbc2.gridy;
            auxArgsPanel.add(new JLabel("　注意：この設定が原因でV2Cが起動しなくなる可能性があります。"), gbc2);
        }

        // 本体
        GridBagConstraints gbc3 = V2CSwingUtil.createGridBagConstraints();

        gbc3.fill = GridBagConstraints.HORIZONTAL;
        gbc3.weightx = 1.0;
        add(v2cJarSP, gbc3);

        ++gbc3.gridy;
        add(memSizePanel, gbc3);

        ++gbc3.gridy;
        // The row counter moves on a second time only when the optional panel was added, so the
        // restart note comes right after the last panel.
        if (auxArgsPanel != null) {
            add(auxArgsPanel, gbc3);
            ++gbc3.gridy;
        }

        gbc3.fill = GridBagConstraints.NONE;
        gbc3.weightx = 0;
        gbc3.anchor = GridBagConstraints.CENTER;
        gbc3.insets = new Insets(5, 10, 5, 10);

        add(new JLabel("＊＊ 以上の変更はV2Cの再起動後に有効 ＊＊"), gbc3);
        gbc3.anchor = GridBagConstraints.WEST;

        ++gbc3.gridy;
    }

    void showDialog()
    {
        // Settings are saved only when the dialog ends with OK.
        if (V2CSwingUtil.showOKCancelDialog(this, "ランチャーの設定")) {
            postConfig();
        }
    }

    void postConfig()
    {
        String sV2CDir = vDirectorySP.getDirectory();
        // Without a chosen directory, nothing is saved.
        if (sV2CDir == null) return;

        // An unticked box saves 0 whatever the field holds, the same value that means no stored
        // limit when the panel is built.
        int nWantHeapMB = jcbMaxMemory.isSelected() ? V2CSwingUtil.getInt(jftfMaxMemory) : 0;

        V2CLauncher.setV2CArgs(sV2CDir, nWantHeapMB, (jtfAuxArgs != null) ? jtfAuxArgs.getText() : null);
    }
}
