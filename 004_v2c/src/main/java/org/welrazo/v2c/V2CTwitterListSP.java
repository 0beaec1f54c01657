/*
 * Builds a Swing form for creating or editing a Twitter list (name, description and privacy) and
 * turns the chosen, valid fields into a map of POST parameters. The constructor lays the panel out
 * row by row with one shared GridBagConstraints; showDialog then repeats an OK/Cancel dialog until
 * the input passes validation or the user cancels, and keeps the result for getPostData. A field
 * is sent only when its check box is selected, and for a new list those boxes are disabled so the
 * user cannot toggle them.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class V2CTwitterListSP {
    private static final int NMAXNAME = 25; // リスト名最大文字数
    private static final int NMAXDESC = 100; // 説明最大文字数

    final boolean bNew;
    final V2CTwitterListItem vTwitterListItem;
    final V2CTwitterUser vTwitterUser;
    JPanel jPanel;
    JCheckBox jcbName;
    JTextField jtfName;
    JCheckBox jcbDescription;
    JTextArea jtaDescription;
    JCheckBox jcbMode;
    JRadioButton jrbPublic;
    HashMap hmPostData;

    /* コンストラクタ */
    public V2CTwitterListSP ( V2CTwitterListItem vItem, V2CTwitterUser vUser ) {
        vTwitterListItem = vItem;
        vTwitterUser = vUser;
        // A null item means a new list; every later use of vItem is guarded by this flag, so the
        // item is never dereferenced when it is null.
        boolean bNew = (vItem == null);
        this.bNew = bNew;

        JPanel jPanel = new JPanel ( new GridBagLayout() );
        this.jPanel = jPanel;
        GridBagConstraints g = V2CSwingUtil.createGridBagConstraints();
        g.insets = new Insets ( 3, 3, 3, 3 );

        /* ユーザー名表示 */
        jPanel.add ( new JLabel("ユーザ名："), g );
        // The constraints advance one column per cell, then move to column 0 of the next row;
        // every section below repeats this pattern.
        ++g.gridx;
        jPanel.add ( new JLabel(vUser.getUserName()), g );
        ++g.gridy;
        g.gridx = 0;

        /* 名前 */
        JTextField jTextField;
        JTextArea jTextArea;
        JLabel jLabel;
        jcbName = V2CSwingUtil.addCheckBox ( "リスト名：", bNew, jPanel, g, false );
        if (bNew)
            jcbName.setEnabled(false);
        // The field is NMAXNAME + 5 = 30 columns wide, slightly wider than the 25-character limit.
        this.jtfName = jTextField = V2CSwingUtil.createTextField( NMAXNAME + 5 );
        if (!bNew)
            jTextField.setText ( vItem.getName() );
        // The input spans two grid columns, so the limit label goes at gridx + 2; fill, weight and
        // width are reset afterwards so later cells do not stretch.
        g.gridwidth = 2;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;
        jPanel.add ( jTextField, g );
        g.weightx = 0.0;
        g.fill = GridBagConstraints.NONE;
        g.gridwidth = 1;
        g.gridx += 2;
        jLabel = new JLabel("（" + NMAXNAME + "文字）");
        jPanel.add ( jLabel, g );
        g.gridx = 0;
        ++g.gridy;

        new V2CTwitterUserProfileSP.ProfChangeListener
                ( jTextField, jLabel, NMAXNAME );

        /* 説明 */
        jcbDescription =
                V2CSwingUtil.addCheckBox ( "説明：", bNew, jPanel, g, false );
        if (bNew)
            jcbDescription.setEnabled(false);
        this.jtaDescription = jTextArea = new V2CTextArea();
        jTextArea.setLineWrap ( true );
        jTextArea.setColumns ( 30 );
        jTextArea.setRows ( 4 );
        if (!bNew)
            jTextArea.setText ( vItem.getDescription() );
        g.gridwidth = 2;
        g.fill = GridBagConstraints.BOTH;
        // Only the description row gets vertical weight, so it alone absorbs extra height when the
        // dialog is resized.
        g.weighty = 1.0;
        g.weightx = 1.0;
        jPanel.add ( new JScrollPane(jTextArea), g );
        g.weighty = 0.0;
        g.weightx = 0.0;
        g.fill = GridBagConstraints.NONE;
        g.gridwidth = 1;
        g.gridx += 2;
        jLabel = new JLabel("（" + NMAXDESC + "文字）");
        jPanel.add ( jLabel, g );
        g.gridx = 0;
        ++g.gridy;

        new V2CTwitterUserProfileSP.ProfChangeListener
                ( jTextArea, jLabel, NMAXDESC );

        /* モード */
        jcbMode = V2CSwingUtil.addCheckBox ( "プライバシー：", bNew, jPanel, g, false );
        if (bNew)
            jcbMode.setEnabled(false);
        // The group makes Public and Private mutually exclusive; the default is Public for a new
        // list or for one that is not private.
        final ButtonGroup buttonGroup = new ButtonGroup();
        JRadioButton jRadioButton;
        this.jrbPublic = jRadioButton = new JRadioButton("公開");
        jRadioButton.setFocusable(false);
        buttonGroup.add(jRadioButton);
        jPanel.add ( jRadioButton, g );
        ++g.gridx;
        JRadioButton jrbPrivate = jRadioButton = new JRadioButton("非公開");
        jRadioButton.setFocusable(false);
        buttonGroup.add(jRadioButton);
        jPanel.add ( jRadioButton, g );
        ++g.gridx;
        /* デフォルト */
        ((bNew || !vItem.isPrivate()) ? jrbPublic : jrbPrivate).setSelected(true);
    }

    boolean showDialog() {
        HashMap hm;
        // After an error message the dialog is shown again with the user's input still in the
        // fields; only Cancel leaves with false.
        while (true) {
            if (!V2CSwingUtil.showOKCancelDialog( jPanel, "Twitterリスト" +
                    (bNew ? "作成" : "変更") ))
                return false;
            // A fresh map on each pass keeps values from a rejected attempt from leaking into the
            // next one; s collects one line per error.
            hm = new HashMap();
            String s = "";

            /* 名前 */
            if ( jcbName.isSelected() ) {
                final String name = jtfName.getText();
                // An empty name is an error, whereas the description below has only an upper
                // bound. A 26-character name fails the check against NMAXNAME (25).
                if ( name.length() == 0 ) {
                    s += "・リスト名が空です。\n";
                } else if ( name.length() > NMAXNAME ) {
                    s += "・名前の文字数が超過しています。\n";
                } else
                    hm.put ( "name", V2CHttpUtil.oauthURLEncode(name) );
            }

            /* 説明 */
            if ( jcbDescription.isSelected() ) {
                final String description = jtaDescription.getText();
                if ( description.length() > NMAXDESC ) {
                    s += "・説明の文字数が超過しています。\n";
                } else
                    hm.put ( "description",
                             V2CHttpUtil.oauthURLEncode(description) );
            }

            /* モード */
            if ( jcbMode.isSelected() )
                hm.put ( "mode", jrbPublic.isSelected() ? "public" : "private" );

            // The loop ends only when no error text was collected.
            if (!(s.length() > 0))
                break;
            V2CSwingUtil.showErrorMessage (
                    s, "Twitterリスト設定エラー" );
        }
        // If no box was selected, the stored data is null even though the method returns true. The
        // list_id is added only when editing and only alongside at least one other parameter.
        if (hm.size() > 0) {
            if (!bNew)
                hm.put("list_id",
                       String.valueOf(vTwitterListItem.getID()));
        } else
            hm = null;
        hmPostData = hm;
        return true;
    }

    /**
     * Returns null until showDialog has returned true, and also when that call produced no
     * parameters.
     */
    HashMap getPostData() {
        return hmPostData;
    }
}
