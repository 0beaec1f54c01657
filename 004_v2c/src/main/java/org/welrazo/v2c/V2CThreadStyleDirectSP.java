/*
 * Builds a panel for choosing which thread view style applies at each level: global, BBS, board
 * and thread. Each level gets a titled section from createSinglePanel with follow-parent, default
 * and use-style radio buttons plus a style combo box. These are stored in the arrays at the
 * level's index (3 global, 2 BBS, 1 board, 0 thread). saveChange reads those controls and writes
 * or removes the ThreadView.Style key in the matching property. Without a real thread, only the
 * global section exists, and it is backed by the user property.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class V2CThreadStyleDirectSP extends JPanel implements ActionListener {
    final boolean bThread, bTwitter;
    V2CProperty[] vlProperty;
    /**
     * Each array is indexed by level: 0 thread, 1 board, 2 BBS, 3 global.
     */
    JRadioButton[] jrblFollowParent = new JRadioButton[4];
    JRadioButton[] jrblDefault = new JRadioButton[4];
    JRadioButton[] jrblUseStyle = new JRadioButton[4];
    JComboBox[] jcblStyle = new JComboBox[4];

    public V2CThreadStyleDirectSP(V2CThreadItem viThread,
                    V2CThreadStyle.StyleEntry[] vlEntry, boolean twitter) {
        super(new GridBagLayout());

        bTwitter = twitter;

        // A null item or a new thread item counts as no thread.
        boolean thread = ((viThread == null) || (viThread instanceof V2CNewThreadItem)) ? false : true;
        bThread = thread;

        // Thread以外=既定値だけ設定できる
        vlProperty = (thread ? viThread.getProperty() : V2CApp.getUserProperty()).getProperties();

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(2, 4, 2, 4);

        V2CResLabel.getLabels();

        if(!twitter) {
            add(createSinglePanel(3, "全体", null, vlEntry), gbc);
            gbc.gridy++;
        }
        if(thread) {
            V2CBoardItem vbItem = viThread.getBoardItem();
            add(createSinglePanel(2, "BBS [" + vbItem.getBBS().getName(vbItem) + ']', "全体", vlEntry), gbc);
            gbc.gridy++;
            // The board section is built even in Twitter mode, where it is not shown, so that
            // index 1 is filled when saveChange loops over it.
            JPanel jpBoard = createSinglePanel(1, "板 [" + vbItem.getName() + ']', "BBS", vlEntry);
            if (!twitter) {
                add(jpBoard, gbc);
            }
            gbc.gridy++;
            add(createSinglePanel(0, "スレ [" + viThread.getTitle() + ']', twitter ? "BBS" : "板", vlEntry), gbc);
            gbc.gridy++;
        }
    }

    private JPanel createSinglePanel(int idx, String title, String parentLabel, V2CThreadStyle.StyleEntry[] vlEntry) {
        // Without a thread, every level maps to the single user property at index 0.
        V2CProperty prop = vlProperty[bThread ? idx : 0];

        boolean topMost = (parentLabel == null);
        int length = vlEntry.length;

        JPanel jpContainer = new JPanel(new GridBagLayout());
        jpContainer.setBorder(new TitledBorder(title));
        GridBagConstraints gbcSub = V2CSwingUtil.createGridBagConstraints();
        gbcSub.insets = new Insets(0, 10, 0, 0);
        gbcSub.gridwidth = GridBagConstraints.REMAINDER;

        ButtonGroup bgStyles = new ButtonGroup();

        JRadioButton jrbFollowParent = new JRadioButton(parentLabel + "の設定に従う");
        jrbFollowParent.setFocusable(false);
        bgStyles.add(jrbFollowParent);
        jrblFollowParent[idx] = jrbFollowParent;
        // The top level has no parent, so its follow-parent button is disabled and not shown, but
        // it stays in the group and the array.
        if(topMost) {
            jrbFollowParent.setEnabled(false);
        }
        else {
            jpContainer.add(jrbFollowParent, gbcSub);
            gbcSub.gridy++;
        }

        JRadioButton jrbDefault = new JRadioButton("デフォルトを使用する");
        jrbDefault.setFocusable(false);
        bgStyles.add(jrbDefault);
        jrblDefault[idx] = jrbDefault;
        jpContainer.add(jrbDefault, gbcSub);
        gbcSub.gridy++;

        JRadioButton jrbUseStyle = new JRadioButton("選択したスタイルを使用する：");
        jrbUseStyle.setFocusable(false);
        if(length <= 0) {
            jrbUseStyle.setEnabled(false);
        }
        bgStyles.add(jrbUseStyle);
        jrblUseStyle[idx] = jrbUseStyle;
        gbcSub.gridwidth = 1;
        jpContainer.add(jrbUseStyle, gbcSub);
        gbcSub.gridx++;

        JComboBox jcbStyle = V2CSwingUtil.createComboBox(vlEntry);
        jcbStyle.setFocusable(false);
        if(length <= 0) {
            jcbStyle.setEnabled(false);
        }
        jcblStyle[idx] = jcbStyle;
        // Index 0 is set before the listener is added, so this default pick does not switch the
        // use-style radio on.
        if(length > 0) {
            jcbStyle.setSelectedIndex(0);
        }
        jcbStyle.addActionListener(this);
        gbcSub.insets = new Insets(0, 5, 3, 10);
        gbcSub.weightx = 1.0;
        jpContainer.add(jcbStyle, gbcSub);

        // 候補を選択
        String sID = prop.getLocal("ThreadView.Style");
        if(sID != null) {
            // 不明なスタイルはデフォルトを使う
            if(sID.equalsIgnoreCase("Default")) {
                jrbDefault.setSelected(true);
            }
            else {
                int i;
                // An ID that matches no entry leaves i equal to length, so an unknown style falls
                // back to default. For example, a stored ID absent from a two-entry list ends with
                // i = 2.
                for(i=0; i < length; i++) {
                    if(sID.equals(vlEntry[i].sID)) {
                        jrbUseStyle.setSelected(true);
                        jcbStyle.setSelectedIndex(i);
                        break;
                    }
                }
                if(i >= length) {
                    jrbDefault.setSelected(true);
                }
            }
        }
        else {
            (topMost ? jrbDefault : jrbFollowParent).setSelected(true);
        }

        return jpContainer;
    }

    //// out

    void saveChange() {
        final String sKey = "ThreadView.Style";
        // With a thread, all levels from 0 are saved; otherwise only global index 3 is. In Twitter
        // mode the global section was never built, so the range stops before 3.
        int iStart = bThread ? 0 : 3;
        int iEnd = bTwitter ? 3 : 4;
        for(int i=iStart; i < iEnd; i++) {
            V2CProperty prop = vlProperty[bThread ? i : 0];
            String sPropID = prop.getLocal(sKey);
            String sID = null;
            // At the global level Default is not written: it leaves sID null and removes the key,
            // and a missing key at that level selects Default again on the next open.
            // Follow-parent also gives null, so that level inherits.
            if(i != 3 && jrblDefault[i].isSelected()) {
                sID = "Default";
            }
            else if(jrblUseStyle[i].isSelected()) {
                sID = ((V2CThreadStyle.StyleEntry)jcblStyle[i].getSelectedItem()).sID;
            }
            if(sID != null) {
                // The key is written only when the value changes.
                if(!sID.equals(sPropID)) {
                    prop.put(sKey, sID);
                }
            }
            else if(sPropID != null) {
                prop.remove(sKey);
            }
        }
    }

    //// ActionListener

    public void actionPerformed(ActionEvent ae) {
        // Choosing a style in a level's combo box selects that level's use-style radio button.
        Object src = ae.getSource();
        JComboBox[] jcbls = jcblStyle;
        int idx;
        for(idx=0; idx < jcbls.length; idx++) {
            if(src == jcbls[idx]) {
                JRadioButton jrb =jrblUseStyle[idx]; 
                if(!jrb.isSelected()) {
                    jrb.setSelected(true);
                }
                break;
            }
        }
    }
}
