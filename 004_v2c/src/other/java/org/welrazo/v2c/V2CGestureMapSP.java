/*
 * Edits the mouse-gesture bindings of several gesture maps in one Swing panel. The combo box
 * chooses one of vgmlGestureMaps, and the table lists that map's configurable actions with their
 * bound gestures; text typed in the filter field moves matching actions to the top and paints them
 * red. Pressing, dragging and releasing in the white square records a gesture through
 * V2CGestureMap's static capture state, which GestureListener switches on for the capture and
 * restores afterwards. The Set, Add and Delete buttons then write the captured string into the
 * current map and mirror the change into the table model. preShowDialog and postShowDialog keep
 * the chosen map and the scroll position in static fields, so a later panel reopens where this one
 * was left.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class V2CGestureMapSP extends JPanel implements V2CGestureMapConstants, ActionListener {
    /**
     * Shared by all instances: postShowDialog writes both fields, and the constructor and
     * preShowDialog read them back for the next panel.
     */
    private static int iSelectedTableIndex;
    private static int iSBValue;

    static final String[] slColNames = {
        "ジェスチャ", "アクション"
    };

    /**
     * The global settings as they were at construction, so that GestureListener.endGesture can
     * restore them after a capture has switched them on temporarily.
     */
    final boolean bUseGesture;
    final boolean bUseLeftButton;
    /**
     * Starts equal to the global gesture setting and becomes true once the checkbox is clicked or
     * setGesture ticks it; from then on setGesture no longer ticks the box by itself.
     */
    boolean bUseGesture0;
    boolean bTmpUseLeftButton;

    V2CGestureMap[] vgmlGestureMaps;
    V2CGestureMap gmCurrentGestureMap;
    JCheckBox jcbUseGesture;
    JCheckBox jcbUseRightButton;
    JComboBox jcbComponent;
    JTextField jtfFilter;
    String sLastFilterWords;
    ActionTableModel tmAction;
    JTable jtActions;
    JScrollPane jScrollPane;
    Color cFG;
    JComboBox jcbThreshold;
    JPanel jpStart;
    JTextField jtfGestureString;
    JButton jbSet, jbAdd, jbClear;
    JLabel jlStatus;
    /**
     * Set by every successful set or clear and read through isChanged; nothing in this class
     * resets it.
     */
    boolean bChanged;

    public V2CGestureMapSP(V2CGestureMap[] vgmlGestureMaps, int iStartSize) {
        super(new GridBagLayout());
        this.vgmlGestureMaps = vgmlGestureMaps;
        this.sLastFilterWords = "";

        this.bUseGesture = bUseGesture0 = V2CGestureMap.getUseGesture();
        this.bUseLeftButton = V2CGestureMap.getUseLeftButton();

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.insets = new Insets(3, 3, 3, 3);

        jcbUseGesture = V2CSwingUtil.addCheckBox(
            "マウスジェスチャを使用する", bUseGesture, this, gbc, true);
        jcbUseGesture.addActionListener(this);
        // The right-button option exists only on Macintosh; on other platforms jcbUseRightButton
        // stays null, and that null is tested wherever the button choice matters.
        if (V2CApp.isMacintosh()) {
            jcbUseRightButton = new JCheckBox("マウスの右ボタンを使用する", !bUseLeftButton);
            jcbUseRightButton.setFocusable(false);
            add(jcbUseRightButton, gbc);
            gbc.gridy++;
        }

        JComboBox jcb = V2CSwingUtil.createComboBox(vgmlGestureMaps);
        jcbComponent = jcb;
        jcb.setFocusable(false);
        jcb.setMaximumRowCount(20);
        jcb.addActionListener(this);
        gbc.weightx = 1;
        add(jcb, gbc);
        gbc.anchor = GridBagConstraints.EAST;
        JTextField jtf = V2CSwingUtil.createTextField(6);
        jtfFilter = jtf;
        // The listener instance is not stored; it gets jtfFilter through its superclass
        // constructor.
        new FilterListener();
        add(jtf, gbc);

        // JTable
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridy++;
        tmAction = new ActionTableModel();
        JTable jt = new JTable(tmAction);
        jtActions = jt;
        jt.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jt.setColumnSelectionAllowed(false);
        //末尾の列のみ色を変えたい
        jt.getColumnModel().getColumn(slColNames.length - 1).setCellRenderer(new DefaultTableCellRenderer(){
            public Component getTableCellRendererComponent(JTable jt,
                Object value, boolean bSelected, boolean bFocus, int iRow, int iCol) {
                Component c = super.getTableCellRendererComponent(
                    jt, value, bSelected, bFocus, iRow, iCol);
                c.setForeground(iRow < tmAction.nFiltered ? Color.RED : cFG);
                return c;
            }
        });
        JScrollPane jsp = V2CSwingUtil.createScrollPaneForTable(jt, 200);
        jScrollPane = jsp;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        add(jsp, gbc);
        gbc.weightx = 0;
        gbc.weighty = 0;

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;

        // start, current, buttons
        JPanel jp = new JPanel(new GridBagLayout());
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        Insets defaultInsets = new Insets(4, 2, 4, 2);
        gbc2.insets = defaultInsets;

        jp.add(new JLabel("閾値："), gbc2);
        gbc2.gridx++;
        //閾値の候補は10から5刻み
        String[] sHead = new String[19];
        for (int i = 0; i < sHead.length; i++) {
            sHead[i] = String.valueOf(i * 5 + 10);
        }
        jcbThreshold = V2CSwingUtil.createComboBox(sHead);
        // Maps the current threshold back to a list index and clamps it to 0..18, for example 37
        // gives (37 - 10) / 5 = 5, which selects "35".
        jcbThreshold.setSelectedIndex(V2CMiscUtil.restrictRange(
            0, (V2CGestureMap.nThreshold - 10) / 5, sHead.length - 1));
        jcbThreshold.addActionListener(this);
        jcbThreshold.setFocusable(false);
        gbc2.insets = new Insets(4, 2, 4, 20);
        jp.add(jcbThreshold, gbc2);
        gbc2.insets = defaultInsets;
        gbc2.gridx++;
        JPanel jp2 = new JPanel();
        jpStart = jp2;
        jp2.setBackground(Color.WHITE);
        // The capture square starts at iStartSize; a new threshold choice later resizes it to the
        // threshold in pixels.
        Dimension gesturePanelDim = new Dimension(iStartSize, iStartSize);
        jp2.setPreferredSize(gesturePanelDim);
        jp2.setMinimumSize(gesturePanelDim);
        jp2.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        GestureListener gl = new GestureListener();
        jp2.addMouseListener(gl);
        jp2.addMouseMotionListener(gl);
        jp2.addMouseWheelListener(gl);
        jp.add(jp2, gbc2);
        gbc2.gridx++;
        // current
        jtfGestureString = new JTextField(15);
        JTextField jtf3 = jtfGestureString;
        jtf3.setFocusable(false);
        jtf3.setEditable(false);
        gbc2.weightx = 1;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        jp.add(jtf3, gbc2);
        gbc2.weightx = 0;
        gbc2.fill = GridBagConstraints.NONE;

        gbc2.gridx++;
        jbSet = createButton("設定", jp, gbc2);
        jbAdd = createButton("追加", jp, gbc2);
        jbClear = createButton("削除", jp, gbc2);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(jp, gbc);
        gbc.gridy++;
        JLabel jl = new JLabel("設定無し");
        jlStatus = jl;
        gbc.fill = GridBagConstraints.NONE;
        add(jl, gbc);

        // Selecting the index fires the combo's action event, so gestureMapSelectionChanged fills
        // the table for the first time; this has to come last because that path uses tmAction,
        // jtfGestureString and jlStatus.
        jcb.setSelectedIndex(iSelectedTableIndex);
    }

    /**
     * Advances gbc2.gridx after adding, so successive calls place the buttons side by side.
     */
    private JButton createButton(String sBtnName, JPanel jp, GridBagConstraints gbc2) {
        JButton jb = new JButton(sBtnName);
        jb.setFocusable(false);
        jb.addActionListener(this);
        jp.add(jb, gbc2);
        gbc2.gridx++;
        return jb;
    }

    /**
     * Each row is an Object[nColumns + 1]: slot 0 shows the gesture, slot nColumns - 1 holds the
     * V2CAbstractAction, and the extra slot nColumns keeps the bound gesture string out of view,
     * since getColumnCount reports only nColumns. One action can take several adjacent rows, one
     * row for each gesture, and the first nFiltered rows are the filter matches.
     */
    private class ActionTableModel extends AbstractTableModel {
        int nColumns = slColNames.length;
        V2CAbstractAction[] vlAbstractActions;
        ArrayList vActions = new ArrayList();
        boolean bImagePopup;
        int nFiltered;

        /**
         * Rebuilds the rows from the last action array using the current filter words, then
         * scrolls the table back to the top.
         */
        void filterActions() {
            setActions(vlAbstractActions);
            scrollLater(0);
        }

        /**
         * gmCurrentGestureMap must already be set. The finally block fires a data change on every
         * path, so a null or empty array leaves an empty table that is still shown.
         */
        void setActions(V2CAbstractAction[] absActs) {
            vlAbstractActions = absActs;
            try {
                bImagePopup = gmCurrentGestureMap.getName().equals("ImagePopup");
                vActions.clear();
                if (absActs == null || absActs.length == 0) {
                    return;
                }
                String sFilter = V2CMiscUtil.normalizeCase(sLastFilterWords);
                ArrayList vFiltered = new ArrayList();
                for (int i = 0; i < absActs.length; i++){
                    V2CAbstractAction vaaNow = absActs[i];
                    Object row[] = new Object[nColumns + 1];
                    row[nColumns - 1] = vaaNow;
                    String sName = V2CMiscUtil.normalizeCase(vaaNow.toString());
                    // Both strings go through normalizeCase first. With filter "copy" and actions
                    // [open, copy url, paste], the rows come out as copy url, open, paste with
                    // nFiltered = 1; an empty filter keeps the original order and nFiltered = 0.
                    if (sFilter.length() > 0 && sName.indexOf(sFilter) >= 0) {
                        vFiltered.add(row);
                    } else {
                        vActions.add(row);
                    }
                }
                nFiltered = vFiltered.size();
                vActions.addAll(0, vFiltered);
                //登録済みのジェスチャを該当アクションの行にセットする
                for (Iterator iKeys = gmCurrentGestureMap.getKeyIterator(); iKeys.hasNext(); ){
                    String sGesture = (String) iKeys.next();
                    String sActionName = (String) gmCurrentGestureMap.get(sGesture);
                    if (sActionName == null) {
                        continue;
                    }
                    V2CAbstractAction vaaNow = V2CAction.getAction(sActionName);
                    if (vaaNow == null) {
                        continue;
                    }
                    for (int i = vActions.size() - 1; i >= 0; i--){
                        Object row[] = (Object[])vActions.get(i);
                        if (row[nColumns - 1] == vaaNow) {
                            setGesture(i, sGesture, true);
                            break;
                        }
                    }
                }
            } finally {
                fireTableDataChanged();
            }
        }

        /**
         * In add mode a row that already holds a gesture is left alone, and a new row for the same
         * action is inserted below it. Otherwise the displayed gesture cell is cleared and
         * overwritten. A null gesture changes nothing.
         */
        private void setGesture(int iRow, String sGesture, boolean bAddMode) {
            if (sGesture == null) {
                return;
            }
            Object row[] = (Object[])vActions.get(iRow);
            if (bAddMode && row[nColumns] != null) {
                Object oActionName = row[nColumns - 1];
                row = new Object[nColumns + 1];
                vActions.add(iRow + 1, row);
                row[nColumns - 1] = oActionName;
                // The inserted row sits at iRow + 1, inside the red block, so the block grows:
                // with nFiltered 2, adding below row 1 makes row 2 new and nFiltered 3.
                if (iRow < nFiltered) {
                    nFiltered++; //追加延長の場合のみnFiltered更新
                }
            } else {
                for (int iCol = 0; iCol < nColumns - 1; iCol++) {
                    row[iCol] = null;
                }
            }
            row[nColumns] = sGesture;
            row[0] = sGesture;
        }

        /**
         * Compares the row count before and after to decide between an update event and an insert
         * event for the row below iRow.
         */
        void gestureChanged(int iRow, String sGesture, boolean bAddMode) {
            int nBeforeSize = vActions.size();
            setGesture(iRow, sGesture, bAddMode);
            if (vActions.size() == nBeforeSize) {
                fireTableRowsUpdated(iRow, iRow);
            } else if (vActions.size() == nBeforeSize + 1) {
                fireTableRowsInserted(iRow + 1, iRow + 1);
            }
        }

        /**
         * Clears the row's gesture. If a neighbouring row holds the same action object, the row is
         * removed, otherwise it stays blank so the action is still listed. With rows [g1 copy][g2
         * copy][paste], clearing row 1 removes it; clearing a lone copy row only blanks it.
         */
        void clearGesture(int iRow) {
            Object row[] = (Object[])vActions.get(iRow);
            row[nColumns] = null;
            for (int iCol = 0; iCol < nColumns - 1; iCol++) {
                row[iCol] = null;
            }
            V2CAbstractAction vaaCleared = (V2CAbstractAction) row[nColumns - 1];
            //detect duplicate
            boolean bDupFound = false;
            if (iRow > 0) {
                bDupFound = vaaCleared == ((Object[])vActions.get(iRow - 1))[nColumns - 1];
            }
            if (!bDupFound && iRow < vActions.size() - 1) {
                bDupFound = vaaCleared == ((Object[])vActions.get(iRow + 1))[nColumns - 1];
            }
            if (bDupFound) {
                //remove
                vActions.remove(iRow);
                // A removed row from the red block shrinks it by one, so the renderer keeps
                // colouring exactly the matching rows.
                if (iRow < nFiltered) {
                    nFiltered--;
                }
                fireTableRowsDeleted(iRow, iRow);
            } else {
                fireTableRowsUpdated(iRow, iRow);
            }
        }

        /**
         * Returns null for any index outside the rows, so callers can pass getSelectedRow's -1
         * unchecked.
         */
        V2CAbstractAction getAction(int iRow) {
            if (iRow >= 0 && iRow < vActions.size()) {
                Object row[] = (Object[])vActions.get(iRow);
                return (V2CAbstractAction) row[nColumns - 1];
            }
            return null;
        }

        String getGesture(int iRow) {
            if (iRow >= 0 && iRow < vActions.size()) {
                Object row[] = (Object[])vActions.get(iRow);
                return (String) row[nColumns];
            }
            return null;
        }

        public int getRowCount() {
            return vActions.size();
        }
        public int getColumnCount() {
            return nColumns;
        }
        public String getColumnName(int iCol) {
            return slColNames[iCol];
        }
        /**
         * Column 0 gives the gesture string, column 1 the action object, which the default
         * renderer displays as its toString.
         */
        public Object getValueAt(int iRow, int iCol) {
            return ((Object[])vActions.get(iRow))[iCol];
        }
    }

    /**
     * The same index selects the map and is passed to getGestureActionsToConfigure, so
     * vgmlGestureMaps must be in the same order; indexes outside slGestureMapName are ignored.
     */
    void gestureMapSelectionChanged() {
        int iSel = jcbComponent.getSelectedIndex();
        if (iSel < 0 || iSel >= slGestureMapName.length) {
            return;
        }
        gmCurrentGestureMap = vgmlGestureMaps[iSel];
        tmAction.setActions(V2CAction.getGestureActionsToConfigure(iSel));
        updateStatus();
    }

    /**
     * Shows the name of the action bound in the current map to the captured string, only when the
     * key matches exactly and its value is a String naming a known action; in every other case the
     * default label stays.
     */
    private void updateStatus() {
        String label = "設定無し";
        String sNow = jtfGestureString.getText();
        if (sNow.length() > 0) {
            for (Iterator iKeys = gmCurrentGestureMap.getKeyIterator(); iKeys.hasNext(); ){
                if (sNow.equals(iKeys.next())) {
                    Object oAction = gmCurrentGestureMap.get(sNow);
                    if (oAction instanceof String) {
                        V2CAbstractAction vaaNow = V2CAction.getAction((String) oAction);
                        if (vaaNow != null) {
                            label = vaaNow.toString();
                        }
                    }
                    break;
                }
            }
        }
        jlStatus.setText(label);
    }

    /**
     * Needs both a captured gesture and a selected action row. A gesture already present as a key
     * anywhere in the map is refused with a beep, so one gesture never points at two actions.
     */
    void setGesture(boolean bAddMode) {
        String sGestureString = jtfGestureString.getText();
        if (sGestureString == null || sGestureString.length() == 0) {
            return;
        }

        // コマンドを取得
        int selRow = jtActions.getSelectedRow();
        if (selRow < 0) {
            return;
        }
        V2CAbstractAction vaaNewAction = tmAction.getAction(selRow);
        if (vaaNewAction == null) {
            return;
        }

        //すでに登録済みのジェスチャの場合
        for (Iterator iKeys = gmCurrentGestureMap.getKeyIterator(); iKeys.hasNext(); ){
            if (sGestureString.equals(iKeys.next())) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }

        // In set mode the row's old gesture is removed from the map before the new one is put, and
        // the table row is overwritten; add mode keeps both bindings.
        if (!bAddMode) {
            String sRegistered = tmAction.getGesture(selRow);
            if (sRegistered != null) {
                gmCurrentGestureMap.remove(sRegistered);
            }
        }
        gmCurrentGestureMap.put(sGestureString, vaaNewAction.getName());
        tmAction.gestureChanged(selRow, sGestureString, bAddMode);
        bChanged = true;

        // When the gesture checkbox was off and has never been touched, the first binding ticks
        // it, so the saved settings enable gestures.
        if (bUseGesture0 || jcbUseGesture.isSelected()) {
            return;
        }
        bUseGesture0 = true;
        jcbUseGesture.setSelected(true);
    }

    /**
     * Does nothing unless the selected row holds an action; the map entry is removed before the
     * row is cleared, because clearing erases the stored gesture string.
     */
    void clearGesture() {
        int selRow = jtActions.getSelectedRow();
        if (selRow < 0) {
            return;
        }
        if (tmAction.getAction(selRow) == null) {
            return;
        }
        String sRegistered = tmAction.getGesture(selRow);
        if (sRegistered != null) {
            gmCurrentGestureMap.remove(sRegistered);
        }
        tmAction.clearGesture(selRow);
        bChanged = true;
    }

    /**
     * Records one gesture on the capture square. A press starts it, drags update the preview, and
     * a release, a second button press or a wheel turn finishes it. bInGesture marks a capture in
     * progress, and every finishing path calls endGesture.
     */
    private class GestureListener extends MouseInputAdapter implements MouseWheelListener {
        int nGestureCount;
        boolean bInGesture;

        public void mouseDragged(MouseEvent e){
            if (!bInGesture) {
                return;
            }
            // When the map rejects the drag, the capture is dropped and the preview is emptied.
            if (!gmCurrentGestureMap.mouseDragged(e)) {
                bInGesture = false;
                jtfGestureString.setText("");
                return;
            }
            int now = V2CGestureMap.getCurrentStrokeCount();
            // nGestureCount stays 0, so once any stroke exists the preview is refreshed on each
            // drag.
            if (now <= nGestureCount) { //まだストローク変化なし
                return;
            }
            jtfGestureString.setText(V2CGestureMap.getCurrentGestureString(false) + " <");
        }
        /**
         * A second button pressed while drawing ends the gesture and, unless the left button is
         * the gesture button, appends a suffix: drawing with the right button and then pressing
         * left gives the strokes plus "L".
         */
        public void mousePressed(MouseEvent me) {
            int button = me.getButton();
            if (bInGesture) {
                bInGesture = false;
                String sGestureString = V2CGestureMap.getCurrentGestureString(true);
                if (!bTmpUseLeftButton
                    && (button==MouseEvent.BUTTON1 || button==MouseEvent.BUTTON2
                    || button >= 4 && button <= 7)) {
                    String s = "";
                    switch (button) {
                        case MouseEvent.BUTTON1: s = "L"; break;
                        case MouseEvent.BUTTON2: s = "M"; break;
                        case 4: s = "W←"; break;
                        case 5: s = "W→"; break;
                        case 6: s = "X1"; break;
                        case 7: s = "X2"; break;
                    }
                    sGestureString += s;
                }
                jtfGestureString.setText(sGestureString);
                endGesture();
            } else {
                // Extra buttons 6 and 7 pressed outside a capture make a gesture on their own,
                // "x1" or "x2", with "S" in front when Shift is held, for example Shift plus
                // button 6 gives "Sx1".
                if (button == 6 || button == 7) {
                    String s = button == 6 ? "x1" : "x2";
                    if ((me.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                        s = 'S' + s;
                    }
                    jtfGestureString.setText(s);
                    endGesture();
                } else {
                    //入力を回収するために一時的にジェスチャを使う
                    if (!bUseGesture) {
                        V2CGestureMap.setUseGesture(true);
                    }
                    if (jcbUseRightButton != null) {
                        bTmpUseLeftButton = !jcbUseRightButton.isSelected();
                        if (bTmpUseLeftButton != bUseLeftButton) {
                            V2CGestureMap.setUseLeftButton(bTmpUseLeftButton);
                        }
                    }
                    gmCurrentGestureMap.mousePressed(me, true);
                    // If the map did not begin a gesture on this press, nothing is recorded and
                    // bInGesture stays false.
                    if (!V2CGestureMap.isInGesture()) {
                        return;
                    }
                    jtfGestureString.setText(" <");
                    bInGesture = true;
                    nGestureCount = 0;
                    // Stays set until endGesture clears it.
                    V2CGestureMap.setFromSettingPanel(true);
                }
            }
        }
        /**
         * Releasing the button fixes the drawn strokes as the captured gesture.
         */
        public void mouseReleased(MouseEvent me) {
            if (!bInGesture) {
                return;
            }
            bInGesture = false;

            //確定
            String sGestureString = V2CGestureMap.getCurrentGestureString(false);

            jtfGestureString.setText(sGestureString);
            endGesture();
        }
        /**
         * Turning the wheel during a capture gives "S" if V2CGestureMap.bShiftDown is set, then
         * "W↓" or "W↑" if the map accepts the wheel event; zero or more units to scroll counts as
         * down. Shift and a downward turn yield "SW↓", and with neither the field ends up empty.
         */
        public void mouseWheelMoved(MouseWheelEvent mwe) {
            if (!bInGesture) {
                return;
            }
            bInGesture = false;

            StringBuffer sb = new StringBuffer();
            if (V2CGestureMap.bShiftDown) {
                sb.append('S');
            }
            if (gmCurrentGestureMap.mouseWheelMoved(mwe)) {
                sb.append('W');
                sb.append(mwe.getUnitsToScroll() >= 0 ? '↓' : '↑');
            }
            jtfGestureString.setText(sb.toString());

            endGesture();
        }
        /**
         * Undoes each temporary change made at the press, in step with the values saved at
         * construction, then refreshes the status label for the new string.
         */
        private void endGesture() {
            if (V2CGestureMap.isInGesture()){
                V2CGestureMap.endGesture();
            }
            if (!bUseGesture) {
                V2CGestureMap.setUseGesture(false);
            }
            if (jcbUseRightButton != null && bTmpUseLeftButton != bUseLeftButton) {
                V2CGestureMap.setUseLeftButton(bUseLeftButton);
            }
            V2CGestureMap.setFromSettingPanel(false);
            updateStatus();
        }
    }

    public void actionPerformed(ActionEvent e){
        Object o = e.getSource();
        // Clicking the checkbox only records that the user has chosen; its state is read later
        // through getUseGesture.
        if (o == jcbUseGesture) {
            bUseGesture0 = true;
        } else if (o == jcbComponent) {
            gestureMapSelectionChanged();
        } else if (o == jbSet) {
            setGesture(false);
        } else if (o == jbAdd) {
            setGesture(true);
        } else if (o == jbClear) {
            clearGesture();
        } else if (o == jcbThreshold) {
            // Resizes the capture square to the threshold in pixels, and revalidate lays the panel
            // out again; the threshold itself is only read through getThreshold.
            int iNewDistance = getThreshold();
            Dimension d = new Dimension(iNewDistance, iNewDistance);
            jpStart.setPreferredSize(d);
            jpStart.setMinimumSize(d);
            revalidate();
        }
    }

    /**
     * Inverse of the list built in the constructor: index 5 gives 35.
     */
    int getThreshold() {
        return jcbThreshold.getSelectedIndex() * 5 + 10;
    }

    /**
     * Restores the saved scroll position; 0 is skipped because a newly filled table already starts
     * at the top.
     */
    void preShowDialog() {
        int v = iSBValue;
        if (v > 0) {
            scrollLater(v);
        }
    }

    /**
     * Posted to the event queue so the scroll value is set after the table's pending updates have
     * run.
     */
    private void scrollLater(final int v) {
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                JScrollBar jsb = jScrollPane.getVerticalScrollBar();
                if (jsb != null) {
                    jsb.setValue(v);
                }
            }
        });
    }

    /**
     * Saves the map selection and the scroll position in the static fields for the next panel,
     * ignoring an invalid selection.
     */
    void postShowDialog() {
        int iSel = jcbComponent.getSelectedIndex();
        if (iSel >= 0 && iSel < slGestureMapName.length) {
            iSelectedTableIndex = iSel;
        }
        JScrollBar jsb = jScrollPane.getVerticalScrollBar();
        if (jsb != null) {
            iSBValue = jsb.getValue();
        }
    }

    boolean isChanged() {
        return bChanged;
    }
    boolean getUseGesture() {
        return jcbUseGesture.isSelected();
    }
    /**
     * Without the Mac-only checkbox this always reports false.
     */
    boolean getUseLeftButton() {
        if (jcbUseRightButton != null) {
            return !jcbUseRightButton.isSelected();
        }
        return false;
    }

    /**
     * Rebuilds the table from the filter text, but not while isComposing() is true, so only
     * committed text is used.
     */
    private class FilterListener extends V2CTextChangeListener {
        FilterListener() {
            super(jtfFilter);
        }
        public void changedUpdate(DocumentEvent de) {
            if(!isComposing()){
                sLastFilterWords = jtfFilter.getText();
                tmAction.filterActions();
            }
        }
    }
}
