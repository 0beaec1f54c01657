/*
 * Edits and stores the colors used for thread states. The constructor lays out an update-color
 * button and a four-by-four grid in which each state has a checkbox (color on or off) and a color
 * button. postConfig reads the grid back into the caller's array and into the static clLastColor,
 * so a later dialog reopens unchecked states with their last color. getSaveValue packs the update
 * color and the state colors into a V2CPackedPropValue and returns null when everything equals the
 * built-in defaults.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class V2CThreadStateColorSP {
    /**
     * Button colors from the last postConfig, shared by every instance, and null until one has
     * run. An unchecked state shows its entry from here instead of gray.
     */
    static Color[] clLastColor;

    /**
     * clUpdate must be non-null, since its equals is called directly. Returns null when neither
     * the update color nor the state colors differ from the defaults, meaning there is nothing to
     * store.
     */
    static V2CPackedPropValue getSaveValue(Color clUpdate, Color[] clStateColors) {
        //// 重複しない色のリストと、各状態からその色への参照（色無しは-1）を作成
        int size = clStateColors.length;
        ArrayList al = new ArrayList();
        int[] iSkyRefArray = new int[size];
        for(int i=0; i < size; i++) {
            Color clSky = clStateColors[i];
            if(clSky != null) {
                int i2;
                // Searches the distinct colors seen so far from the back; i2 ends at -1 only when
                // no match was found, which the i2 < 0 test below relies on. Example: states
                // [null, A, B, A] give the list [A, B] and the references [-1, 0, 1, 0].
                for(i2=al.size()-1; i2 >= 0; i2--) {
                    if(clSky.equals(al.get(i2))) {
                        iSkyRefArray[i] = i2;
                        break;
                    }
                }
                if(i2 < 0) {
                    al.add(clSky);
                    iSkyRefArray[i] = al.size()-1;
                }
            }
            else {
                iSkyRefArray[i] = -1;
            }
        }

        //// 色や参照のリストを保存
        boolean bSave = false;
        V2CPackedPropValue ppv = new V2CPackedPropValue();
        // 更新時の色が初期値（黄色）と異なる場合は保存
        if(clUpdate.equals(Color.YELLOW) == false) {
            ppv.setColor('u', clUpdate);
            bSave = true;
        }
        // 色のリストが初期値と異なる場合は保存
        ppv.setColorArray('C', (Color[])al.toArray(new Color[al.size()]));
        ppv.setIntArray('I', iSkyRefArray);
        // The list and the references are serialized first and then compared as strings against a
        // fixed default pair. When both match, the two entries are cleared so that only
        // non-default data is kept.
        if("#808080;#000000;#0000ff;#ff0000;#ff00ff".equals(ppv.getString('C')) &&
           "-1;0;1;0;2;2;2;2;3;0;4;0;2;2;2;2".equals(ppv.getString('I'))) {
            ppv.setString('C', null);
            ppv.setString('I', null);
        }
        else {
            bSave = true;
        }

        return bSave ? ppv : null;
    }

    //// Dialog

    public V2CThreadStateColorSP(Color clUpdate, Color[] clStateColors) {
        // Keeps the caller's array, and postConfig later writes the results back into this same
        // array. It must hold at least 16 entries, since the grid reads indexes 0 to 15.
        this.clStateColors = clStateColors;

        GridBagConstraints gbc;
        GridBagLayout gbl = new GridBagLayout();
        JPanel jpColor = new JPanel(gbl);
        jpColor.setBorder(new TitledBorder("更新時"));
        gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 10, 4, 4);
        jpColor.add(new JLabel("更新時色："), gbc);
        // A null update color falls back to yellow, the same default that getSaveValue leaves
        // unsaved.
        csbUpdateColor = new V2CColorSelectButton((clUpdate != null) ? clUpdate : Color.YELLOW);
        gbc.gridx++;
        gbc.weightx = 1.0;
        jpColor.add(csbUpdateColor, gbc);

        JPanel jpTable = new JPanel(gbl);
        jpTable.setBorder(new TitledBorder("非更新時"));
        gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridwidth = 2;
        String[] saLabels =
            new String[] {"アクティブ", "dat落ち", "終了", "dat落ち&終了"};
        gbc.insets = new Insets(4, 4, 10, 4);
        // Column 0 holds the row labels and each state takes two columns (checkbox, button), so
        // the headers start at gridx 1, span two columns and step by 2.
        gbc.gridx = 1;
        for(int i=0; i < 4; i++) {
            jpTable.add(new JLabel(saLabels[i]), gbc);
            gbc.gridx += 2;
        }
        gbc.gridwidth = 1;

        String[] saRowLabels =
            new String[] {null, "未読有", "未取得有", "未読&未取得有"};
        Insets inBoxCol = new Insets(4, 6, 4, 0);
        Insets inBttnCol = new Insets(4, 0, 4, 6);
        Insets inRowCol = new Insets(4, 4, 4, 10);

        // 最後に使っていた色を再設定するため、static変数から取得する。
        Color[] clLast = clLastColor;
        JCheckBox[] jcblColor = new JCheckBox[16];
        this.jcblColor = jcblColor;
        V2CColorSelectButton[] cbsColor = new V2CColorSelectButton[16];
        csblColor = cbsColor;
        for(int itr=0; itr < 4; itr++) {
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.insets = inRowCol;
            gbc.anchor = GridBagConstraints.EAST;
            jpTable.add(new JLabel(saRowLabels[itr]), gbc);
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridx++;
            for(int ith=0; ith < 4; ith++) {
                // Rows are the unread/unfetched states and columns are the thread status, so the
                // flat index is row*4+column; for example, row 2, column 1 gives index 9.
                int i = (itr * 4) + ith;
                Color clSky = clStateColors[i];
                boolean bSky = (clSky != null);
                // The checkbox records whether the state has a color at all, so a null entry
                // starts unchecked.
                JCheckBox jcb = new JCheckBox((String)null, bSky);
                jcblColor[i] = jcb;
                jcb.setFocusable(false);
                gbc.insets = inBoxCol;
                jpTable.add(jcb, gbc);
                gbc.gridx++;
                // 無効の時は色を使う優先順位
                //// 最後に使っていた色 > 灰色
                if(bSky == false) {
                    clSky = (clLast != null) ? clLast[i] : null;
                }
                cbsColor[i] =
                    new V2CColorSelectButton((clSky != null) ? clSky : Color.GRAY);
                    gbc.insets = inBttnCol;
                    gbc.weightx = 1.0;
                    gbc.anchor = GridBagConstraints.WEST;
                jpTable.add(cbsColor[i], gbc);
                gbc.anchor = GridBagConstraints.CENTER;
                // weightx goes back to 0 so that only the button columns share the extra width.
                gbc.weightx = 0;
                gbc.gridx++;
            }
        }

        jPanel = new JPanel(gbl);
        gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        jPanel.add(jpColor, gbc);
        gbc.gridy++;
        jPanel.add(jpTable, gbc);
    }
    JPanel jPanel;
    V2CColorSelectButton csbUpdateColor;
    JCheckBox[] jcblColor;
    V2CColorSelectButton[] csblColor;
    Color[] clStateColors;

    JPanel getPanel() {
        return jPanel;
    }

    boolean showDialog() {
        return V2CSwingUtil.showOKCancelDialog(jPanel, "スレッド状態色設定");
    }

    //// Dialog out

    Color postConfig() {
        // 現在の色を保持。
        Color[] clLast = clLastColor; 
        // The first postConfig creates the shared array, and later dialogs reuse it.
        if(clLast == null) {
            clLast = new Color[16];
            clLastColor = clLast;
        }
        JCheckBox[] jcblColor = this.jcblColor;
        V2CColorSelectButton[] csblColor = this.csblColor;
        Color[] clStateColors = this.clStateColors;
        for(int i=0; i < 16; i++) {
            // Every button color is remembered, even for unchecked states, while the result array
            // gets null for the unchecked ones. The update color is returned, and the caller must
            // store it separately.
            Color clSky = csblColor[i].getColor();
            clLast[i] = clSky;
            clStateColors[i] = jcblColor[i].isSelected() ? clSky : null;
        }
        return csbUpdateColor.getColor();
    }
}
