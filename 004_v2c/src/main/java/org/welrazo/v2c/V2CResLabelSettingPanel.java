/*
 * A Swing panel for editing a list of response labels. Each label pairs a highlight style for its
 * own number with an optional style for quoted numbers. Every action event from the editable label
 * combo box and from the two buttons goes through actionPerformed. It looks up the typed name
 * among the combo items, then reloads the style combos, applies them, creates a new label or
 * deletes one. Applying, creating and deleting set bChanged, which showDialog returns once
 * showDialogWithClose returns.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class V2CResLabelSettingPanel extends JPanel
    implements ActionListener {
    JComboBox jcbLabel;
    JButton jbSet;
    JButton jbDelete;
    JComboBox jcbStyle;
    JComboBox jcbReplyStyle;
    JCheckBox jcbBeep;

    /**
     * Set even when the same styles are written back, so the caller learns only that an apply,
     * create or delete went through.
     */
    boolean bChanged; // 問答無用の変更通知。もったいないけど。

    public V2CResLabelSettingPanel(V2CResLabel[] aResLabels) {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 0;
        c.insets = new Insets(2,2,2,2);
        jcbLabel = new JComboBox(aResLabels);
        jcbLabel.setEditable(true);
        jcbLabel.addActionListener(this);
        c.fill = c.HORIZONTAL; c.weightx = 1.0;
        this.add(jcbLabel, c);
        c.weightx = 0.0; c.fill = c.NONE;
        c.gridx++;
        jbSet = new JButton("設定");
        jbSet.setFocusable(false);
        jbSet.addActionListener(this);
        this.add(jbSet, c);
        c.gridx++;
        jbDelete = new JButton("削除");
        jbDelete.setFocusable(false);
        jbDelete.addActionListener(this);
        this.add(jbDelete, c);

        c.gridy++; c.gridx = 0;
        V2CHighlightStyle[] styles = V2CHighlightStyle.getStyles();
        JPanel b = new JPanel(new GridBagLayout());
        GridBagConstraints cc = new GridBagConstraints();
        cc.gridx = 0; cc.gridy = 0;
        cc.insets = new Insets(2,2,2,2);
        cc.anchor = cc.WEST;
        b.add(new JLabel("レス番号のハイライト："), cc);
        cc.gridx++;
        jcbStyle = V2CSwingUtil.createComboBox(styles);
        b.add(jcbStyle, cc);
        cc.gridx = 0; cc.gridy++;
        b.add(new JLabel("引用レス番号のハイライト："), cc);
        cc.gridx++;
        // Index 0 holds a placeholder string rather than a style, so with three styles this combo
        // has four entries and style k sits at k+1.
        Object[] styles2 = new Object[styles.length+1];
        styles2[0] = "（なし）";
        System.arraycopy(styles, 0, styles2, 1, styles.length);
        jcbReplyStyle = V2CSwingUtil.createComboBox(styles2);
        b.add(jcbReplyStyle, cc);

        c.insets = new Insets(2,10,2,10);
        c.anchor = c.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        this.add(b, c);
        c.gridy++;
        this.add(new JLabel("（「設定」ボタンを押さないと変更は反映されません）"), c);

        // Needs a non-empty aResLabels, since JComboBox rejects index 0 on an empty model with
        // IllegalArgumentException.
        jcbLabel.setSelectedIndex(0);
    }
    boolean showDialog() {
        V2CSwingUtil.showDialogWithClose(this, null, "レスラベルの設定");
        return bChanged;
    }

    void resetParameter(V2CResLabel aResLabel) {
        // A null here means the typed name matches no label, so the style combos keep their
        // current selections.
        if (aResLabel == null)
            return;
        jbDelete.setEnabled(V2CResLabel.canDelete());
        V2CHighlightStyle hls = aResLabel.getStyle();
        if (hls != null)
            jcbStyle.setSelectedItem(hls);
        else
            jcbStyle.setSelectedIndex(0);
        hls = aResLabel.getReplyStyle();
        if (hls != null)
            jcbReplyStyle.setSelectedItem(hls);
        else
            jcbReplyStyle.setSelectedIndex(0);
    }
    void setParameter(V2CResLabel aResLabel) {
        bChanged = true;

        V2CHighlightStyle hls = (V2CHighlightStyle)jcbStyle.getSelectedItem();
        // A null selection keeps the label's existing main style.
        if (hls != null)
            aResLabel.setStyle(hls);
        Object o = jcbReplyStyle.getSelectedItem();
        // The placeholder at index 0 fails the instanceof test, so choosing it clears the reply
        // style.
        hls = (o instanceof V2CHighlightStyle) ? (V2CHighlightStyle)o : null;
        aResLabel.setReplyStyle(hls);
    }
    void createNewStyle(String aName) {
        // Names containing a tab are refused silently.
        if (aName.indexOf('\t') >= 0)
            return;
        V2CHighlightStyle hls = (V2CHighlightStyle)jcbStyle.getSelectedItem();
        Object o = jcbReplyStyle.getSelectedItem();
        hls = (o instanceof V2CHighlightStyle) ? (V2CHighlightStyle)o : null;
        // A null result leaves the combo and bChanged untouched. Otherwise the new label is
        // appended and selected.
        V2CResLabel r = V2CResLabel.createNewInstance(aName, (V2CHighlightStyle)jcbStyle.getSelectedItem(), hls);
        if (r != null) {
            bChanged = true;
            jcbLabel.addItem(r);
            jcbLabel.setSelectedIndex(jcbLabel.getItemCount() - 1);
        }
    }
    void deleteStyle(V2CResLabel aResLabel) {
        // When deletion is not allowed, nothing changes, not even bChanged.
        if (V2CResLabel.canDelete() == false) {
            return;
        }
        // Set before removal, so it is true even if remove fails. The combo item is dropped only
        // when remove returns true.
        bChanged = true;
        if (V2CResLabel.remove(aResLabel))
            jcbLabel.removeItem(aResLabel);
    }
    V2CResLabel getExsitingLabel(String aText) {
        V2CResLabel r;
        // Linear scan with an exact, case-sensitive name match, where the first match wins. Every
        // item is cast, so the combo must hold only labels.
        for (int i=0, count=jcbLabel.getItemCount(); i<count; i++) {
            r = (V2CResLabel)jcbLabel.getItemAt(i);
            if (aText.equals(r.getName()))
                return r;
        }
        return null;
    }

    public void actionPerformed(ActionEvent aEvent) {
        Object o = aEvent.getSource();
        // Reads the editor text rather than the selected item, so a typed but unsaved name drives
        // all three actions. Empty text ignores every event.
        String t = jcbLabel.getEditor().getItem().toString();
        if (t == null || t.length() == 0)
            return;
        V2CResLabel r = getExsitingLabel(t);

        if (o == jcbLabel) {
            this.resetParameter(r);
        } else if (o == jbSet) {
            // Set updates an existing label, or creates one when the name is new.
            if (r != null)
                setParameter(r);
            else
                createNewStyle(t);
        } else if (o == jbDelete) {
            if (r != null)
                deleteStyle(r);
        }
    }
}
