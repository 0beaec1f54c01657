/*
 * Shows the threads queued for synchronised replay as a numbered list inside an OK/Cancel dialog.
 * A right click selects the row under the pointer for the inherited popup handling. Deleted rows
 * are collected in alRemovedThreads so the caller can read them through getRemovedThreads after
 * the dialog closes.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

public class V2CReplayList
        extends JList {

    /**
     * Collects removed items in removal order, which is the highest index first for each deletion.
     */
    ArrayList alRemovedThreads = new ArrayList();

    private static ListModel createThreadListModel(V2CThreadItem[] vThreadItems) {
        DefaultListModel dlm = new DefaultListModel();
        for (int i = 0; i < vThreadItems.length; ++i)
            dlm.addElement(vThreadItems[i]);
        return dlm;
    }

    /**
     * A DefaultListModel is used because deleteSelectedEntry casts the model to that class in
     * order to remove rows.
     */
    public V2CReplayList(V2CThreadItem[] vThreadItems) {
        super(createThreadListModel(vThreadItems));

        setVisibleRowCount(10);

        setCellRenderer(new ReplayListRenderer());

        addMouseListener(new ReplayPopupListener(this));
    }

    boolean showDialog() {
        return JOptionPane.showConfirmDialog(
            V2CMain.v2cMain,
            new JScrollPane(this), "同期再生リスト",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
    }

    ArrayList getRemovedThreads() { return alRemovedThreads; }

    void openSelectedThread() {
        V2CThreadItem vThreadItem = (V2CThreadItem) getSelectedValue();
        if (vThreadItem != null) vThreadItem.open(true, true);
    }

    /**
     * Removes rows from the highest index downward so that lower indices stay valid; with the
     * selection [1,3], row 3 is removed first and row 1 still points to the same item.
     */
    void deleteSelectedEntry() {
        int[] anSel = getSelectedIndices();

        if (anSel == null || anSel.length == 0) return;

        // Ascending order is what makes the reverse loop below remove the highest index first.
        if (anSel.length > 1) Arrays.sort(anSel);

        DefaultListModel dlm = (DefaultListModel) getModel();

        for (int i = anSel.length - 1; i >= 0; --i)
            alRemovedThreads.add(dlm.remove(anSel[i]));
    }

    private static class ReplayPopupListener
            extends V2CPopupListener {

        private final V2CReplayList replayList;

        ReplayPopupListener(V2CReplayList replayList) {
            super("Entry");
            this.replayList = replayList;
        }

        /**
         * Selects the row under the pointer only when it is not already selected, so an existing
         * multi-row selection stays intact; a point outside every row changes nothing.
         */
        void setupAction(MouseEvent me) {
            int nIndex = replayList.locationToIndex(me.getPoint());
            if (nIndex < 0) return;
            if (!replayList.isSelectedIndex(nIndex))
                replayList.setSelectedIndex(nIndex);
        }
    }

    private static class ReplayListRenderer
            extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(
            JList jlThreadList, Object vObj, int nIndex,
            boolean bIsSelected, boolean bHasFocus) {

            super.getListCellRendererComponent(
                    jlThreadList, vObj, nIndex, bIsSelected, bHasFocus);

            // Prefixes a one-based position, so index 0 is shown as "1" followed by the title.
            if (vObj != null) {
                setText(
                    String.valueOf(nIndex + 1) + "   "
                    + ((V2CThreadItem) vObj)
                      .getTitle());
            }

            return this;
        }
    }

}
