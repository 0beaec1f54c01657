/*
 * Shows the entries of one RSS feed as a sortable table inside a tab of the main table pane. Each
 * V2CRSSItem has at most one list at a time, kept in a shared map, so reopening a feed reuses its
 * tab. openRSS registers the list, places it in a tab, then openList loads the entries on a worker
 * thread, either by parsing the local copy or by fetching the feed when online. The rows are
 * handed to the model on the event thread. Column widths are static, loaded from user properties
 * at class load, shared by every open list and written back by saveProperties.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class V2CRSSEntryList extends V2CListTable {

    static final String sKeyPrefix = "RSSEntryList.";
    static final String sColumnWidthKeyPrefix = sKeyPrefix + "ColumnWidth_";
    /**
     * Each row pairs a column's display label with the suffix of its width property key, and the
     * row order fixes the model column index.
     */
    static final String[][] slColumnLabel = {
        {"No.",     "NUMBER"},
        {"Subject", "SUBJECT"},
        {"Title",   "TITLE"},
        {"Date",    "DATE"},
        {"Other",   "OTHER"}
      };
    /**
     * Index of the Title column: the comparator sorts only this column without regard to case.
     */
    static final int TITLE = 2;

    // these vars are static: shared with all instances
    static int[] nlColWidth;
    static {
        // Runs once at class load, before any list is built, because setColumnState reads these
        // widths in the constructor.
        nlColWidth = new int[slColumnLabel.length];
        V2CProperty prop = V2CMain.getUserProperty();
        for (int i = 0; i < slColumnLabel.length; i++) {
            nlColWidth[i] = prop.getInt(sColumnWidthKeyPrefix + slColumnLabel[i][1]);
        }
    }

    /**
     * Maps each V2CRSSItem to its open list, one list per item; every access locks on the map
     * itself.
     */
    static HashMap hmRSSItemList = new HashMap();

    /**
     * Pushes a font and row height change to every open list.
     */
    static void fontSizeChanged(Font font, int rowHeight) {
        synchronized (hmRSSItemList) {
            for (Iterator iter = hmRSSItemList.values().iterator(); iter.hasNext(); ) {
                V2CRSSEntryList list = (V2CRSSEntryList) iter.next();
                list.setFont(font);
                list.setRowHeight(rowHeight);
            }
        }
    }

    static void setBGColor() {
        synchronized (hmRSSItemList) {
            for (Iterator iter = hmRSSItemList.values().iterator(); iter.hasNext(); ) {
                V2CRSSEntryList list = (V2CRSSEntryList) iter.next();
                list.setBackground(cOddBG);
            }
        }
    }

    /**
     * Returns null when the feed has no open list.
     */
    static V2CRSSEntryList getRSSEntryList(V2CRSSItem rssItem) {
        synchronized (hmRSSItemList) {
            return (V2CRSSEntryList) hmRSSItemList.get(rssItem);
        }
    }

    /**
     * Opens in a new tab without selecting it, so the current tab stays in front.
     */
    static void openRSSBG(V2CRSSItem rssItem, boolean doUpdate) {
        openRSS(rssItem, doUpdate, true, true, false);
    }
    static void openRSS(V2CRSSItem rssItem, boolean doUpdate, boolean newTab) {
        openRSS(rssItem, doUpdate, newTab, false, false);
    }
    static void openRSS(V2CRSSItem rssItem, boolean doUpdate, boolean newTab,
                 boolean isLock) {
        openRSS(rssItem, doUpdate, newTab, false, isLock);
    }
    /**
     * noShow only takes effect together with newTab, because a reused tab may already be the
     * visible one. The map lookup and insert share one lock, so two callers for the same item
     * cannot create two lists.
     */
    private static void openRSS(V2CRSSItem rssItem, boolean doUpdate, boolean newTab,
                 boolean noShow, boolean isLock) {
        V2CRSSEntryList rssEntryList;
        synchronized (hmRSSItemList) {
            rssEntryList = (V2CRSSEntryList) hmRSSItemList.get(rssItem);
            if (rssEntryList == null) {
                rssEntryList = new V2CRSSEntryList(rssItem);
                hmRSSItemList.put(rssItem, rssEntryList);
            }
        }
        if (isLock)
            rssEntryList.setLocked(true);

        rssEntryList.openRSSItemList(doUpdate, newTab, newTab && noShow);
    }

    static void saveProperties() {
        V2CProperty prop = V2CMain.getUserProperty();
        for (int i = 0; i < slColumnLabel.length; i++) {
            prop.putInt(sColumnWidthKeyPrefix + slColumnLabel[i][1], nlColWidth[i]);
        }
    }

    // instance vars
    V2CRSSItem vRSSItem;
    RSSTableModel rssTableModel;

    public V2CRSSEntryList(V2CRSSItem rssItem) {
        this.vRSSItem = rssItem;
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rssTableModel = new RSSTableModel();
        setModel(rssTableModel);
        dTCRenderer = new ListRenderer();
        setColumnState();

        vGestureMap = V2CGestureMap.getGestureMap("ThreadList");

        JTableHeader header = getTableHeader();
        header.setReorderingAllowed(false);
        TableHeaderListener thl = new TableHeaderListener();
        header.addMouseListener(thl);
        header.addMouseMotionListener(thl);

        PopupListener listener = new PopupListener();
        addMouseListener(listener);
        addMouseMotionListener(listener);
        addMouseWheelListener(this);
    }

    /**
     * Builds the tab-restore string, 'R', then 'l' if the tab is locked, then ':' and the feed
     * URL; a locked tab gives "Rl:" plus the URL. Returns null when the feed has no URL, and the
     * buffer size is only a starting capacity.
     */
    public String getSaveTabString() {
        String url = vRSSItem.getURLString();
        if (url == null)
            return null;
        StringBuffer sb = new StringBuffer(4 + 1 + url.length());
        sb.append('R');
        if (bTabLocked)
            sb.append('l');
        sb.append(':');
        sb.append(url);
        return sb.toString();
    }

    public String getTitleString() {
        return vRSSItem.getName();
    }
    public Icon getIcon() {
        return V2CRSSItem.getIcon();
    }

    /**
     * Saves the widths first, so the other open lists pick up any resize made here before this
     * list leaves the map.
     */
    public void detouch() {
        rememberColumnWidths();
        close();
    }

    // return value of close() to prohibit close
    public boolean close() {
        synchronized (hmRSSItemList) {
            if (hmRSSItemList.containsKey(vRSSItem)) {
                hmRSSItemList.remove(vRSSItem);
            }
        }
        if (bUpdating)
            psProgState.stop();
        return true;
    }

    public V2CProgressState getProgressState() {
        return psProgState;
    }

    public Icon getDefaultIcon() {
        return V2CRSSItem.getIcon();
    }

    public boolean canLock() {
        return true;
    }

    Object getItem() {
        return vRSSItem;
    }

    /**
     * Applies only the shared widths and keeps the current renderers; rememberColumnWidths uses it
     * to update the other lists.
     */
    void setColumnWidths() {
        setColumnState(false);
    }
    // set column widths and renderer for each column
    void setColumnState() {
        setColumnState(true);
    }
    /**
     * Columns are read in view order, which matches the model order only because header reordering
     * is turned off in the constructor.
     */
    void setColumnState(boolean functionUpdate) {
        TableColumnModel tcm = getColumnModel();
        int len = tcm.getColumnCount();
        for (int i = 0; i < len; i++) {
            int width = nlColWidth[i];
            tcm.getColumn(i).setPreferredWidth(width);
            if (functionUpdate)
                tcm.getColumn(i).setCellRenderer(dTCRenderer);
        }
    }

    /**
     * Acts as a guard against loading twice: asking to start while a load is running returns false
     * and changes nothing. The tab repaint and history refresh are posted to the event thread
     * because this method is called from the worker thread as well.
     */
    synchronized boolean setUpdating(boolean run) {
        if (run && bUpdating)
            return false;
        bUpdating = run;
        psProgState.setInProgress(bUpdating);
        if (bUpdating)
            V2CProgressBar.setState(this, psProgState);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                V2CMain.getTablePane().repaintTab(V2CRSSEntryList.this);
                V2CThreadListHistory.entryChanged();
            }
        });
        return bUpdating;
    }

    /**
     * When the list is not yet in a tab, it gets a new tab if tabs are requested or the pane is
     * empty. Otherwise it replaces the selected tab, with index -1 (no selection) clamped to 0.
     */
    void openRSSItemList(boolean doUpdate, boolean useTabs, boolean noShow) {
        V2CTabbedPane vTabPane = V2CMain.getTablePane();
        int listPos = vTabPane.indexOfPanel(this);
        int currentPos = vTabPane.getSelectedIndex();
        if (listPos < 0) {
            if (useTabs || vTabPane.getPanelCount() == 0) {
                listPos = vTabPane.addPanel(this);
            } else {
                currentPos = Math.max(currentPos, 0);
                listPos = vTabPane.setPanelAt(currentPos, this);
            }
        }
        if (!noShow) {
            vTabPane.setSelectedIndex(listPos);
            V2CMain.showTablePane(false);
        }

        V2CThreadListHistory.moveToHistoryTop(vRSSItem);

        openList(doUpdate);

    }


    /**
     * The load runs off the event thread. The finally block clears the updating flag even if
     * displayList throws, so later opens are not blocked for good.
     */
    void openList(final boolean doUpdate) {
        if (! setUpdating(true)) {
            System.out.println("already updating !");
            return;
        }

        Thread thread = new Thread() {
            public void run() {
                psProgState.setThread();
                try {
                    displayList(doUpdate);
                    V2CSwingUtil.armRequestFocus(V2CRSSEntryList.this);
                } finally {
                    setUpdating(false);
                }
                V2CMemoryGauge.update();
            }
        };
        thread.start();
    }

    /**
     * Returns false and leaves the table as it was when nothing could be parsed or the wait was
     * interrupted. Offline mode falls back to the local copy even if an update was asked for.
     */
    boolean displayList(boolean doUpdate) {
        // parse
        final ArrayList alt;
        if (!doUpdate || !V2CMain.isOnlineMode()) {
            alt = vRSSItem.parseLocal();
        } else {
            final ArrayList alt2 = new ArrayList();
            // The fetch runs on its own thread so that interrupting the calling thread ends the
            // wait at join and aborts the load. The result is copied into alt2 because the inner
            // thread cannot assign the outer local.
            Thread thread = new Thread() {
                public void run() {
                    ArrayList alt = vRSSItem.getAndParse();
                    if (alt != null) {
                        int size = alt.size();
                        for (int i = 0; i < size; i++) {
                            alt2.add(alt.get(i));
                        }
                    }
                }
            };
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                thread.interrupt();
                V2CHttpUtil.threadInterrupted(thread);
                return false;
            }
            // A fetch that yields no entries counts as a failure, so an empty or failed download
            // never clears a list already on screen.
            if (alt2.size() > 0)
                alt = alt2;
            else
                alt = null;
        }
        if (alt == null)
            return false;

        // Model changes must happen on the event thread; this method is mostly called from the
        // worker, so the update is posted there.
        if (SwingUtilities.isEventDispatchThread()) {
            rssTableModel.setNewList(alt);
            scrollToRow(0);
            indicateSortColumn(-1);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    rssTableModel.setNewList(alt);
                    scrollToRow(0);
                    indicateSortColumn(-1);
                }
            });
        }

        V2CMain.setMessage(vRSSItem.getName() + ": " + alt.size());
        return true;
    }

    V2CRSSEntry getSelectedEntry() {
        int pos = getSelectedRow();
        if (pos < 0)
            return null;
        return rssTableModel.getRSSEntry(pos);
    }

    /**
     * Maps the click context to an action code: "WC" opens in the current window, "WN" in a new
     * window, and "EX" in an outside browser. A non-BBS link always goes outside, and a BBS link
     * that cannot be opened does nothing.
     */
    void openSelectedLink(boolean createWindow, boolean isBBS, boolean canOpen) {

        String entryAction;
        if (isBBS) {
            if (!canOpen)
                return;
            entryAction = createWindow ? "WN" : "WC";
        } else {
            entryAction = "EX";
        }
        openSelectedLink(entryAction);
    }

    void openSelectedLink(String entryAction) {

        if (entryAction == null)
            return;

        V2CRSSEntry vRSSEntry = getSelectedEntry();
        if (vRSSEntry == null)
            return;
        String urlString = vRSSEntry.getURLString();
        if (urlString == null)
            return;

        // sitepedia's threadurl->real thread url
        String baseURLString = vRSSItem.getURLString();
        // Only for feeds from the matched host: the link's thread parameter, a path ending in a 9
        // or 10 digit thread number, is turned into a direct http URL.
        if (baseURLString.indexOf(".sitepedia.jp/") > 0) {
            Pattern pat = Pattern.compile(
                 "\\?thread=([-_.!~*a-zA-Z0-9/@+$,%]+/\\d{9,10}/)", Pattern.CASE_INSENSITIVE);
            Matcher mat = pat.matcher(urlString);
            if (mat.find()) {
                urlString = "http://" + mat.group(1);
            }
        }

        if(entryAction.equals("EX")){
            V2CMiscUtil.openLinkOutside(urlString);
            return;
        }

        // 2nn url -> 2ch url
    	Matcher matcher = Pattern.compile("http://www\\.2nn\\.jp(/[-\\w]+/)(\\d{9,10})/").matcher(urlString);
    	// matches() needs the whole URL to fit the pattern. When no board has the captured
    	// directory name, the URL is left unchanged.
    	if (matcher.matches()) {
    		V2CBoardItem vBoardItem = V2CBBS.get2chBBS().findBoardByDirName(matcher.group(1));
    		if (vBoardItem != null) {
        		urlString = vBoardItem.createThreadURLStringK(matcher.group(2));
    		}
    	}

        boolean createWindow, onTabs = true, activateTabs = true;
        if (entryAction.equals("WC")) {
            createWindow = false;
        } else if (entryAction.equals("WN")) {
            createWindow = true;
        } else {
            // Any action code other than "WC" or "WN" is ignored here.
            return;
        }
        V2CMiscUtil.openUnknownLink(urlString, createWindow, true, onTabs, activateTabs, true);
    }


    // store changed column widths and apply them to the other lists
    void rememberColumnWidths() {
        TableColumnModel tcm = getColumnModel();
        boolean changed = false;
        // Reads the live widths, which differ from the preferred widths set earlier once the user
        // drags a column edge.
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            int width = tcm.getColumn(i).getWidth();
            if (nlColWidth[i] != width) {
                nlColWidth[i] = tcm.getColumn(i).getWidth();
                changed = true;
            }
        }

        // Other lists are updated only on a real change, and this list is skipped because it
        // already shows those widths.
        if (changed) {
            synchronized (hmRSSItemList) {
                for (Iterator it = hmRSSItemList.values().iterator(); it.hasNext(); ) {
                    V2CRSSEntryList list = (V2CRSSEntryList) it.next();
                    if (list != this)
                        list.setColumnState(false);
                }
            }
        }
    }

    String getRowURLString(int row) {
        V2CRSSEntry vRSSEntry = rssTableModel.getRSSEntry(row);
        return vRSSEntry != null ? vRSSEntry.getURLString() : null;
    }
    String getPanelURLString() {
        return vRSSItem.getURLString();
    }
    /**
     * Does nothing and leaves the event unconsumed when the point is below the last row. The
     * clicked row is selected first so that menu actions work on it.
     */
    void showPopup(MouseEvent evt, Point loc) {
        int row = rowAtPoint(loc);
        if (row < 0)
            return;

        if (evt != null)
            evt.consume();
        changeSelection(row, 0, false, false);
        JPopupMenu pm = V2CMain.getPopupMenu("RSSEntryList");
        if (pm == null)
            return;
        V2CPopupListener.showPopup(pm, evt, this, loc.x, loc.y);
    }

    void doSortColumn(int colToSort) {
        rssTableModel.sort(colToSort);
    }

    int getTitleColumnIndex() {
        return TITLE;
    }

    V2CListTableModel getListTableModel() {
        return rssTableModel;
    }

    private class ListRenderer extends ListItemRenderer {
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The No. and Date columns (0 and 3) are right-aligned; the others are left-aligned.
            setHorizontalAlignment(column != 0 && column != 3 ?
                                     JLabel.LEFT : JLabel.RIGHT);

            // Selected rows keep the selection colours set by the superclass. New entries get the
            // highlight on column 0 only, unless it is set to cover every column. Other rows
            // alternate, with row 0 taking the odd colour.
            if (!isSelected) {
                setForeground(cTextFG);
                V2CRSSEntry vRSSEntry = rssTableModel.getRSSEntry(row);
                if ((bApplyNIBGToAllColumn || column == 0)
                        && vRSSEntry != null && vRSSEntry.isNew()) {
                    setBackground(cNewItemBG);
                } else {
                    setBackground(row % 2 == 0 ? cOddBG : cEvenBG);
                }
            }

            return this;
        }
    }

    private static class RSSTableModel extends V2CListTableModel {

        String getTitle(int row) {
           return (String) getValueAt(row, TITLE);
        }

        public int getColumnCount() {
           return slColumnLabel.length;
        }

        String getRealColumnName(int col) {
           return slColumnLabel[col][0];
        }

        /**
         * Each row is an Object[] holding one value per column and then the V2CRSSEntry at index
         * 5, the column count.
         */
        public Object getValueAt(int row, int col) {
           if (olTemp == null)
               return null;
           Object o[] = (Object[]) olTemp[row];
           if (o == null)
               return null;
           return o[col];
        }

        // the entry itself is stored after the displayed columns
        V2CRSSEntry getRSSEntry(int pos) {
            return (V2CRSSEntry) getValueAt(pos, slColumnLabel.length);
        }

        /**
         * Clicking the sorted column again flips the order. A new column starts with bAscending
         * false, which reverses the comparator and so gives descending order first.
         */
        void sort(int col) {
            if (olTemp == null)
                return;
            bAscending = (col == nColSort) ? !bAscending : false;
            nColSort = col;
            Arrays.sort(olTemp, 0, getRowCount(), this);
            fireTableDataChanged();
        }

        /**
         * Shorter strings sort first and equal lengths compare by text, so numbers sort by value:
         * "9" before "10" ascending. Null sorts before any string. With bAscending false the sign
         * flips, putting "10" first.
         */
        public int compare(Object o1, Object o2) {
            String so1 = (String) ((Object[]) o1)[nColSort];
            String so2 = (String) ((Object[]) o2)[nColSort];

            int result;
            if (so1 == null) {
                result = so2 == null ? 0 : -1;
            } else if (so2 == null) {
                result = 1;
            } else {
                result = so1.length() - so2.length();
                if (result == 0)
                    result = nColSort == TITLE ?
                        so1.compareToIgnoreCase(so2) : so1.compareTo(so2);
            }
            return bAscending ? result : -result;
        }
    }

    /**
     * Tells a header click, which sorts, from a drag, which resizes, by counting drag events since
     * the press.
     */
    private class TableHeaderListener extends MouseInputAdapter {
        int nDragCount;

        public void mouseDragged(MouseEvent evt) {
            nDragCount++;
        }

        public void mousePressed(MouseEvent evt) {
            nDragCount = 0;
        }

        public void mouseReleased(MouseEvent evt) {
            if (evt.isPopupTrigger())
                return;
            // A single left click with at most one drag event sorts the column under the pointer.
            // Any other release is taken as a resize and the widths are saved and shared.
            if (evt.getClickCount() == 1 && nDragCount < 2 &&
                    evt.getButton() == MouseEvent.BUTTON1) {
                int col = getColumnModel().getColumnIndexAtX(evt.getX());
                sortColumn(col);
            } else {
                rememberColumnWidths(); // save column widths
            }
        }
    }


    private class PopupListener extends TitlePopupListener {
        boolean isActiveColumn(int column) {
            return column >= 0;
        }

        /**
         * The click manager maps the event to an action code under key "E"; a null code makes
         * openSelectedLink return without opening anything.
         */
        void doClickAction(MouseEvent evt, int row, int column) {
            String action = V2CMouseClickManager.checkClickAction("E", evt);
            openSelectedLink(action);
        }
    }
}
