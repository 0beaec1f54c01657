/*
 * Builds the replay settings panel: a formatted field holding the speed factor and a checkbox for
 * the bottom-origin option, which starts from the shared V2CThreadPanel flag. showDialog runs a
 * modal OK/Cancel dialog, and the getters read the edited values afterwards without writing them
 * back anywhere.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class V2CReplaySP
        extends JPanel {

    JFormattedTextField jftfReplayFactor;
    JCheckBox jcbReplayBottomOrigin;

    public V2CReplaySP(float fCurFactor) {
        super(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(1, 5, 1, 5);

        // Locale-aware format with one to four fraction digits and no grouping, so 1 is shown as
        // 1.0 and 1.23456 as 1.2346.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(4);
        nf.setMinimumFractionDigits(1);
        nf.setGroupingUsed(false);
        add(new JLabel("再生速度（0.5≦f≦2）：　"), gbc);
        ++ gbc.gridx;

        JFormattedTextField jftf = new JFormattedTextField(nf);
        // The range given in the label is not enforced here; the field accepts whatever the format
        // parses.
        jftf.setValue(new Float(fCurFactor));
        jftf.setColumns(10);
        jftf.setHorizontalAlignment(SwingConstants.RIGHT);
        jftfReplayFactor = jftf;

        add(jftf, gbc);
        ++ gbc.gridx;

        add(new JLabel("倍"), gbc);

        // The origin starts from the current shared setting, on its own row.
        gbc.gridx = 0;
        ++ gbc.gridy;
        // Makes the checkbox span the label, the field and the unit columns of the row above.
        gbc.gridwidth = 3;
        jcbReplayBottomOrigin = new JCheckBox("レスの下端を基準にする", V2CThreadPanel.bReplayBottomOrigin);
        jcbReplayBottomOrigin.setFocusable(false);
        add(jcbReplayBottomOrigin, gbc);
    }

    /**
     * Passing null for the options gives the standard OK and Cancel buttons; the result is true
     * only for OK.
     */
    boolean showDialog() {
        return JOptionPane.showOptionDialog(
            V2CMain.v2cMain,
            this, "同期再生の設定",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null, null, null) == JOptionPane.OK_OPTION;
    }

    /**
     * Reads the value through the shared helper rather than the field's committed value.
     */
    float getReplayFactor() { return V2CSwingUtil.getFloat(jftfReplayFactor); }

    boolean getReplayBottomOrigin() { return jcbReplayBottomOrigin.isSelected(); }

}
