/*
 * A settings panel for how long link history entries are kept, with one row per entry kind. Each
 * row has a checkbox, an integer field and a day label. The constructor builds the rows from day
 * counts, where a negative count means no expiry, and then disables every control. The toggle at
 * the bottom turns editing on or off through actionPerformed. postConfig reads the rows back into
 * the same day-count form, using -1 for unchecked rows, and passes them to V2CLink.setExipration.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

public class V2CLinkExpirationSP extends JPanel implements ActionListener {

    /**
     * Shown inverted: it is selected when expiry is based on last access rather than creation
     * time, and postConfig inverts it back.
     */
    JCheckBox jcbExpireFromAccessTime;

    JCheckBox jcbImageExpiration;
    JFormattedTextField jftfImageExpiration;
    JCheckBox jcbDisabledExpiration;
    JFormattedTextField jftfDisabledExpiration;
    JCheckBox jcbNGFileExpiration;
    JFormattedTextField jftfNGFileExpiration;
    JCheckBox jcbNGFileItemExpiration;
    JFormattedTextField jftfNGFileItemExpiration;
    JCheckBox jcbOtherExpiration;
    JFormattedTextField jftfOtherExpiration;

    /**
     * This toggle is never disabled by enableEditExpiration, so it can always switch editing back
     * on.
     */
    JToggleButton jtbEnableEdit;

    public V2CLinkExpirationSP(boolean fBasedOnCreateTime, int nDaysImage, int nDaysDisabled, int nDaysNGFile, int nDaysNGFileItem, int nDaysOther) {
        super(new GridBagLayout());

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.insets = new Insets(1, 2, 1, 2);
        // One formatter is shared by all five fields. Grouping is off, so 1000 shows as "1000"
        // rather than "1,000".
        NumberFormat nf;
        nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(false);

        setBorder(new TitledBorder("リンク履歴の有効期間"));

        jcbImageExpiration = new JCheckBox("画像キャッシュ有：");
        jftfImageExpiration = new JFormattedTextField(nf);
        setCheckFields(jcbImageExpiration, jftfImageExpiration, nDaysImage, gbc, false);
        // setCheckFields has already reset gridx to 0 and moved to the next row, so this checkbox
        // gets its own full-width row, indented 20 pixels.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.left += 20;
        jcbExpireFromAccessTime = V2CSwingUtil.addCheckBox("最終アクセス時刻を基準にする", !fBasedOnCreateTime, this, gbc, true);
        // Restore the width and indent so the following rows line up with the first one.
        gbc.gridwidth = 1;
        gbc.insets.left -= 20;

        jcbDisabledExpiration = new JCheckBox("無効リンク：");
        jftfDisabledExpiration = new JFormattedTextField(nf);
        setCheckFields(jcbDisabledExpiration, jftfDisabledExpiration, nDaysDisabled, gbc, false);

        jcbNGFileExpiration = new JCheckBox("NGファイル：");
        jftfNGFileExpiration = new JFormattedTextField(nf);
        setCheckFields(jcbNGFileExpiration, jftfNGFileExpiration, nDaysNGFile, gbc, false);

        jcbNGFileItemExpiration = new JCheckBox("NGファイル登録：");
        jftfNGFileItemExpiration = new JFormattedTextField(nf);
        setCheckFields(jcbNGFileItemExpiration, jftfNGFileItemExpiration, nDaysNGFileItem, gbc, true);

        jcbOtherExpiration = new JCheckBox("その他：");
        jftfOtherExpiration = new JFormattedTextField(nf);
        setCheckFields(jcbOtherExpiration, jftfOtherExpiration, nDaysOther, gbc, false);

        // Start read-only: the user must press the toggle before any value can change.
        enableEditExpiration(false);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        add(new JLabel("（０日で全ての履歴が消去されます。）"), gbc);
        ++gbc.gridy;

        JToggleButton jtb = new JToggleButton("この枠内を変更する");
        jtbEnableEdit = jtb;
        jtb.setFocusable(false);
        jtb.addActionListener(this);
        gbc.anchor = GridBagConstraints.CENTER;
        add(jtb, gbc);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
    }

    /**
     * Adds one row and expects gbc.gridx to be 0 on entry. It leaves gridx at 0, gridy one row
     * lower, and fill and weightx restored, so rows can be added in sequence. A negative nDays
     * means no expiry: for example, -1 leaves the box unchecked and shows 90 as the value offered
     * if the user checks it.
     */
    private void setCheckFields(JCheckBox jcb, JFormattedTextField jftf, int nDays, GridBagConstraints gbc, boolean fIndent) {
        boolean fSelected = nDays >= 0;
        jcb.setFocusable(false);
        jcb.setSelected(fSelected);
        {
            int iTemp = gbc.insets.left;
            if(fIndent) gbc.insets.left += 20;
            add(jcb, gbc);
            // Only the checkbox is indented; the inset is restored before the field is placed.
            if(fIndent) gbc.insets.left = iTemp;
        }

        ++gbc.gridx;
        {
            jftf.setHorizontalAlignment(JFormattedTextField.RIGHT);
            jftf.setColumns(4);
            jftf.setValue(new Integer(fSelected ? nDays : 90));
            add(jftf, gbc);
        }

        ++gbc.gridx;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The label column takes all spare width, which keeps the checkbox and field packed to the
        // left.
        gbc.weightx = 1;
        add(new JLabel(" 日"), gbc);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 0;
        ++gbc.gridy;
    }

    public void actionPerformed(ActionEvent e) {
        // The source check ignores events from any other component this listener may be attached
        // to.
        if(e.getSource() == jtbEnableEdit) {
            enableEditExpiration(jtbEnableEdit.isSelected());
        }
    }

    private void enableEditExpiration(boolean fEnabled) {
        {
            jcbExpireFromAccessTime.setEnabled(fEnabled);
            jcbImageExpiration.setEnabled(fEnabled);
            jftfImageExpiration.setEnabled(fEnabled);
            jcbDisabledExpiration.setEnabled(fEnabled);
            jftfDisabledExpiration.setEnabled(fEnabled);
            jcbNGFileExpiration.setEnabled(fEnabled);
            jftfNGFileExpiration.setEnabled(fEnabled);
            jcbNGFileItemExpiration.setEnabled(fEnabled);
            jftfNGFileItemExpiration.setEnabled(fEnabled);
            jcbOtherExpiration.setEnabled(fEnabled);
            jftfOtherExpiration.setEnabled(fEnabled);
        }
    }

    /**
     * Turns each row back into a day count: unchecked gives -1 and checked gives the field's
     * integer. Values passed in with -1 therefore come back as -1 if left alone.
     */
    void postConfig() {
        int nDaysImage = -1;
        {
            if(jcbImageExpiration.isSelected()) {
                nDaysImage = V2CSwingUtil.getInt(jftfImageExpiration);
            }
        }
        int nDaysDisabled = -1;
        {
            if(jcbDisabledExpiration.isSelected()) {
                nDaysDisabled = V2CSwingUtil.getInt(jftfDisabledExpiration);
            }
        }
        int nDaysNGFile = -1;
        {
            if(jcbNGFileExpiration.isSelected()) {
                nDaysNGFile = V2CSwingUtil.getInt(jftfNGFileExpiration);
            }
        }
        int nDaysNGFileItem = -1;
        {
            if(jcbNGFileItemExpiration.isSelected()) {
                nDaysNGFileItem = V2CSwingUtil.getInt(jftfNGFileItemExpiration);
            }
        }
        int nDaysOther = -1;
        {
            if(jcbOtherExpiration.isSelected()) {
                nDaysOther = V2CSwingUtil.getInt(jftfOtherExpiration);
            }
        }
        V2CLink.setExipration(!jcbExpireFromAccessTime.isSelected(), nDaysImage, nDaysDisabled, nDaysNGFile, nDaysNGFileItem, nDaysOther);
    }

}
