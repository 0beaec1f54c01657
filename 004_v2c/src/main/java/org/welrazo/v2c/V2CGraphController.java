/*
 * Builds the graph control dialog: a name ranking panel stacked above a V2CGraphSP option panel,
 * with this object listening to both. Each option change is written into static V2CThreadGraph
 * setters, and then the graph is asked to redraw. Changes from the ranking panel's combo boxes go
 * through the same handler, but they do not force a graph redraw. The dialog position is kept in a
 * static field and saved to user properties after each showing.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class V2CGraphController extends JPanel implements ActionListener {
    
    /**
     * User property key under which the dialog location persists between sessions.
     */
    private static final String sControllerLocationKey = "ThreadGraph.ControllerLocation";
    
    /**
     * Read once when the class initializes; showDialog replaces it and writes it back after each
     * display.
     */
    static Point pControllerLocation =
        V2CMain.getUserProperty().getPoint(sControllerLocationKey);
    
    V2CThreadGraph vThreadGraph;
    V2CNameRankingPanel vNameRankingPanel;
    V2CGraphSP vGraphSP;
    
    public V2CGraphController(V2CThreadGraph vThreadGraph,
                              V2CThreadRes vThreadRes,
                              int nMaxReferredNums,
                              int nMaxReferredNumNums,
                              boolean bDrawCapMarkers,
                              boolean bDrawCapNames,
                              boolean bDrawThreadInfo,
                              boolean bDrawResLabel,
                              boolean bDrawSpeed,
                              boolean bHighRenderingQuality) {
        
        super(new GridBagLayout());
        
        this.vThreadGraph = vThreadGraph;
        
        GridBagConstraints constraints = V2CSwingUtil.createGridBagConstraints();
        
        Insets insSub = new Insets(5, 2, 2, 5);
        Insets insA = new Insets(2, 5, 2, 5);
        
        /* --------------------------------
           ランキングパネルを作成して追加
           -------------------------------- */
        vNameRankingPanel = new V2CNameRankingPanel(vThreadRes, this);
        add(vNameRankingPanel, constraints);
        // Moves down one grid row so the option panel sits below the ranking panel in the same
        // column.
        constraints.gridy++;
        
        /* --------------------------------
           標準パネルを作成して追加
           -------------------------------- */
        vGraphSP = new V2CGraphSP(nMaxReferredNums,
                                  nMaxReferredNumNums,
                                  bDrawCapMarkers,
                                  bDrawCapNames,
                                  bDrawThreadInfo,
                                  bDrawResLabel,
                                  bDrawSpeed,
                                  bHighRenderingQuality,
                                  this);
        add(vGraphSP, constraints);
    }
    
    public void actionPerformed(ActionEvent e) {
        // Events are dropped entirely while the ranking panel reports it is changing, so no setter
        // runs and no redraw is requested.
        if (vNameRankingPanel.isChanging()) return;
        V2CGraphSP vGraphSP = this.vGraphSP;
        Object source = e.getSource();
        boolean bRedrawThreadGraph = false;
        if (source == vGraphSP.jcbDrawCapMarkers) {
            // Cap names can only be toggled while cap markers are on; both flags are always passed
            // together so the graph sees a consistent pair.
            vGraphSP.jcbDrawCapNames.setEnabled(vGraphSP.jcbDrawCapMarkers.isSelected());
            V2CThreadGraph.setDrawCapMarkers(vGraphSP.jcbDrawCapMarkers.isSelected(),
                                             vGraphSP.jcbDrawCapNames.isSelected());
            bRedrawThreadGraph = true;
        } else if (source == vGraphSP.jcbDrawCapNames) {
            V2CThreadGraph.setDrawCapMarkers(vGraphSP.jcbDrawCapMarkers.isSelected(),
                                             vGraphSP.jcbDrawCapNames.isSelected());
            bRedrawThreadGraph = true;
        } else if (source == vGraphSP.jcbDrawThreadInfo) {
            V2CThreadGraph.setDrawThreadInfo(vGraphSP.jcbDrawThreadInfo.isSelected());
            bRedrawThreadGraph = true;
        } else if (source == vGraphSP.jcbDrawResLabel) {
            V2CThreadGraph.setDrawResLabel(vGraphSP.jcbDrawResLabel.isSelected());
            bRedrawThreadGraph = true;
        } else if (source == vGraphSP.jcbDrawSpeed) {
            V2CThreadGraph.setDrawSpeed(vGraphSP.jcbDrawSpeed.isSelected());
            bRedrawThreadGraph = true;
        } else if (source == vGraphSP.jcbHighRenderingQuality) {
            V2CThreadGraph.setHighRenderingQuality(vGraphSP.jcbHighRenderingQuality.isSelected());
            bRedrawThreadGraph = true;
        } else if (source == vGraphSP.jcbReferredNums ||
                   source == vGraphSP.jcbReferredNumNums) {
            bRedrawThreadGraph = true;
        } else {
            // Any other combo box source is treated as one of the ranking panel's, which is told
            // to clear its other selections.
            if (source instanceof JComboBox) {
                vNameRankingPanel.unselectOtherComboBoxes((JComboBox)source);
            }
        }
        // A redraw request is made for every handled event; bRedrawThreadGraph is true for option
        // changes and false for ranking selections.
        vThreadGraph.requestRedraw(this, vNameRankingPanel, bRedrawThreadGraph);
    }
    
    void reset() {
        vNameRankingPanel.reset();
    }
    
    V2CNameRankingPanel getRankingPanel() {
        return vNameRankingPanel;
    }
    
    int getReferredNums() {
        return vGraphSP.getReferredNums();
    }
    
    int getReferredNumNums() {
        return vGraphSP.getReferredNumNums();
    }
    
    void showDialog() {
        // The dialog opens at the previous location, and the location it returns is stored both
        // statically and in user properties.
        pControllerLocation =
            V2CSwingUtil.showDialogWithClose(this, null, "グラフ制御", pControllerLocation);
        V2CMain.getUserProperty().putPoint(sControllerLocationKey, pControllerLocation);
    }
}
