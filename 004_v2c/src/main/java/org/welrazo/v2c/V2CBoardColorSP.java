/*
 * Builds a two-row panel for the board's colour and its BBS's colour. Each row has a checkbox that
 * enables a colour button, and an unchecked box means no colour, so the getters return null.
 * showDialog records the accepted board colour in a static field. The next panel for a board
 * without its own colour starts from that colour.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** 板カラー選択Panel */
public class V2CBoardColorSP {
    final JPanel jPanel;
    JCheckBox jcbBoardColor;
    V2CColorSelectButton csbBoardColor;
    JCheckBox jcbBBSColor;
    V2CColorSelectButton csbBBSColor;
    /**
     * Shared by all instances. It stays null until a dialog is accepted, and becomes null again if
     * it is accepted with the board box unchecked.
     */
    private static Color vLastColor;
    public V2CBoardColorSP(V2CBoardItem vBoardItem) {
        JPanel jPanel;
        jPanel = this.jPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
        gc.anchor = GridBagConstraints.CENTER;
        gc.insets = new Insets(4, 4, 4, 4);
        JLabel jlLabel;
        JCheckBox jcbCheck;
        V2CColorSelectButton csbButton;

        Color vColor = vBoardItem.getColor(false);
        jlLabel = new JLabel("「" + vBoardItem.getName() + "」板の色：");
        jPanel.add(jlLabel, gc);
        ++gc.gridx;
        // The box starts ticked only when the board already has its own colour. The button then
        // falls back to the last accepted colour, and finally to orange.
        jcbCheck = new JCheckBox("", vColor != null);
        jPanel.add(jcbCheck, gc);
        jcbCheck.setFocusable(false);
        jcbBoardColor = jcbCheck;
        ++gc.gridx;
        csbButton =
            new V2CColorSelectButton(vColor != null ? vColor : 
                                     vLastColor != null ? vLastColor :
                                     Color.ORANGE);
        jPanel.add(csbButton, gc);
        csbBoardColor = csbButton;

        gc.gridx = 0;
        gc.gridy++;
        V2CBBS vBBS = vBoardItem.getBBS();
        Color vBBSColor = vBBS.getColor();

        jlLabel = new JLabel("「" + vBBS.getName() + "」BBSの色：");
        jPanel.add(jlLabel, gc);
        ++gc.gridx;
        jcbCheck = new JCheckBox("", vBBSColor != null);
        jPanel.add(jcbCheck, gc);
        jcbCheck.setFocusable(false);
        jcbBBSColor = jcbCheck;
        ++gc.gridx;
        csbButton =
            new V2CColorSelectButton(vBBSColor != null ? vBBSColor :
                                     Color.GRAY);
        jPanel.add(csbButton, gc);
        csbBBSColor = csbButton;
    }
    boolean showDialog() {
        boolean bResult =
            V2CSwingUtil.showOKCancelDialog(jPanel, "板・BBSの色設定");
        if (bResult) {
            vLastColor = getBoardColor();
        }
        return bResult;
    }
    Color getBoardColor() {
        return jcbBoardColor.isSelected() ? csbBoardColor.getColor() : null;
    }
    Color getBBSColor() {
        return jcbBBSColor.isSelected() ? csbBBSColor.getColor() : null;
    }
}
