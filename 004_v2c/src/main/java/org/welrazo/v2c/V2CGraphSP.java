/*
 * Lays out the graph drawing options as a grid: two combo boxes choose how many referred responses
 * and referred response numbers to draw (0 to 30 in steps of 5), followed by six checkboxes. Every
 * control registers the given listener, and the package-visible fields let the controller compare
 * event sources against them. getIntFromComboBox turns the selected index back into the count.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class V2CGraphSP extends JPanel {
    
    JCheckBox jcbDrawCapMarkers;
    JCheckBox jcbDrawCapNames;
    JComboBox jcbReferredNums;
    JComboBox jcbReferredNumNums;
    JCheckBox jcbDrawThreadInfo;
    JCheckBox jcbDrawResLabel;
    JCheckBox jcbDrawSpeed;
    JCheckBox jcbHighRenderingQuality;
    
    public V2CGraphSP(int nMaxReferredNums,
                      int nMaxReferredNumNums,
                      boolean bDrawCapMarkers,
                      boolean bDrawCapNames,
                      boolean bDrawThreadInfo,
                      boolean bDrawResLabel,
                      boolean bDrawSpeed,
                      boolean bHighRenderingQuality) {
        // Builds the same panel with no listener attached.
        this(nMaxReferredNums,
             nMaxReferredNumNums,
             bDrawCapMarkers,
             bDrawCapNames,
             bDrawThreadInfo,
             bDrawResLabel,
             bDrawSpeed, bHighRenderingQuality,
             null);
    }
    
    public V2CGraphSP(int nMaxReferredNums,
                      int nMaxReferredNumNums,
                      boolean bDrawCapMarkers,
                      boolean bDrawCapNames,
                      boolean bDrawThreadInfo,
                      boolean bDrawResLabel,
                      boolean bDrawSpeed,
                      boolean bHighRenderingQuality,
                      ActionListener al) {
        
        super(new GridBagLayout());
        GridBagConstraints constraints = V2CSwingUtil.createGridBagConstraints();
        Insets insSub = new Insets(5, 2, 2, 5);
        Insets insA = new Insets(2, 5, 2, 5);
        
        constraints.insets = insSub;
        add(new JLabel("被参照レスの描画数："), constraints);
        constraints.gridx++;
        String[] sSelections = new String[] {
            "0", "5", "10", "15", "20", "25", "30",
        };
        jcbReferredNums = V2CSwingUtil.createComboBox(sSelections);
        jcbReferredNums.setFocusable(false);
        // The index is the count divided by 5 and clamped to the seven entries: 12 gives index 2
        // ("10"), 100 gives index 6 ("30"), and -7 gives -1, which becomes 0.
        jcbReferredNums.setSelectedIndex(Math.max(Math.min(nMaxReferredNums / 5,
                                                           sSelections.length - 1),
                                                  0));
        jcbReferredNums.addActionListener(al);
        constraints.insets = insA;
        add(jcbReferredNums, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.insets = insSub;
        add(new JLabel("被参照レス番号の描画数："), constraints);
        constraints.gridx++;
        jcbReferredNumNums = V2CSwingUtil.createComboBox(sSelections);
        jcbReferredNumNums.setFocusable(false);
        jcbReferredNumNums.setSelectedIndex(Math.max(Math.min(nMaxReferredNumNums / 5,
                                                              sSelections.length - 1),
                                             0));
        jcbReferredNumNums.addActionListener(al);
        constraints.insets = insA;
        add(jcbReferredNumNums, constraints);
        
        constraints.gridx = 0;
        constraints.gridy++;
        // REMAINDER makes each checkbox span the rest of its row, below the two-column label and
        // combo rows.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 5, 0, 5);
        jcbDrawCapMarkers = new JCheckBox("キャップマーク（☆）を描画する", bDrawCapMarkers);
        jcbDrawCapMarkers.setFocusable(false);
        jcbDrawCapMarkers.addActionListener(al);
        add(jcbDrawCapMarkers, constraints);
        constraints.gridy++;
        jcbDrawCapNames = new JCheckBox("キャップ名を描画する", bDrawCapNames);
        // At start the cap names box is enabled only if cap markers is selected; the controller
        // keeps this in step on later clicks.
        jcbDrawCapNames.setEnabled(jcbDrawCapMarkers.isSelected());
        jcbDrawCapNames.setFocusable(false);
        jcbDrawCapNames.addActionListener(al);
        // The larger left inset indents cap names under the cap markers box it depends on.
        constraints.insets = new Insets(2, 20, 2, 5);
        add(jcbDrawCapNames, constraints);
        
        constraints.insets = insA;
        constraints.gridy++;
        // Thread info takes two columns, and gridx is advanced by 2 so that the res label box
        // starts right after it on the same row.
        constraints.gridwidth = 2;
        jcbDrawThreadInfo = new JCheckBox("スレッドタイトル・URLを描画", bDrawThreadInfo);
        jcbDrawThreadInfo.setFocusable(false);
        jcbDrawThreadInfo.addActionListener(al);
        add(jcbDrawThreadInfo, constraints);
        constraints.gridx += 2;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        jcbDrawResLabel = new JCheckBox("レスラベルを描画", bDrawResLabel);
        jcbDrawResLabel.setFocusable(false);
        jcbDrawResLabel.addActionListener(al);
        add(jcbDrawResLabel, constraints);
        
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 1;
        // High quality occupies a single cell at column 0, and the speed box is given REMAINDER
        // width on the same row; the last argument is passed on to V2CSwingUtil.addCheckBox.
        jcbHighRenderingQuality =
            createCheckBox("描画品質を重視", bHighRenderingQuality, al, constraints,false);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        jcbDrawSpeed = createCheckBox("スレッドの速度を描画", bDrawSpeed, al, constraints, true);
    }
    
    /**
     * Adds the checkbox to this panel through V2CSwingUtil.addCheckBox using the caller's
     * constraints, and registers the listener only when one is given.
     */
    private JCheckBox createCheckBox(String title, boolean bSelected, ActionListener al,
                                     GridBagConstraints constraints,
                                     boolean bRegard1CellAsRemainder) {
        JCheckBox jcb = V2CSwingUtil.addCheckBox(title, bSelected, this, constraints,
                                                 bRegard1CellAsRemainder);
        if (al != null) {
            jcb.addActionListener(al);
        }
        return jcb;
    }
    
    int getReferredNums() {
        return getIntFromComboBox(jcbReferredNums);
    }
    
    int getReferredNumNums() {
        return getIntFromComboBox(jcbReferredNumNums);
    }
    
    /**
     * コンボボックスの0、1、2、…、を0、5、10、…に変換して返す。
     */
    static int getIntFromComboBox(JComboBox jcb) {
        // No selection (-1) counts as index 0; the index is then multiplied by 5, so index 3
        // yields 15.
        int index = jcb.getSelectedIndex();
        if (index < 0) index = 0;
        return index * 5;
    }
}
