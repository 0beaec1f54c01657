/*
 * Shared base for the thread list tables: each open list is registered in a map of weak
 * references, and static methods push setting changes and thread update notices to every live
 * list. Column widths, labels and list options are read from user properties in the static
 * initializer and written back by the save methods. A refresh goes through openList, which claims
 * the updating flag with setUpdating, runs the subclass's displayList on a worker thread, and
 * releases the flag in a finally block, where auto update checks and periodic rounds are scheduled
 * again. Each row is an Object array filled by fillThreadListRowArray, with the thread item itself
 * kept in the slot after the visible columns.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Subclasses supply getItem, displayList and listAllThread; the defaults here return 0 or false
 * for the round interval, auto update checking and periodic rounding, so those features stay off
 * until a subclass overrides them.
 */
abstract class V2CThreadList extends V2CListTable {

    /**
     * Every user property key of this class starts with this prefix; the per-column keys append
     * the symbolic name from slColumnLabel, so the title width is stored under
     * "ThreadList.ColumnWidth_TITLE".
     */
    static final String sKeyPrefix = "ThreadList.";
    static final String sColumnNameKeyPrefix = sKeyPrefix + "ColumnLabel_";
    static final String sColumnWidthKeyPrefix = sKeyPrefix + "ColumnWidth_";
    static final String sDisplayedColumnsKey = sKeyPrefix + "SelectedColumns";
    static final String sInactiveColumnKey = sKeyPrefix + "InactiveColumn";
    static final String sOpenRoundThreadKey = sKeyPrefix + "OpenRoundThread";
    static final String sSkipHostKey = sKeyPrefix + "SkipHost";
    static final String sThreadListConfKey = sKeyPrefix + "Conf";

    /**
     * Maps a list key to a WeakReference holding its V2CThreadList, so registering a list does not
     * keep it alive; cleared entries are pruned by getThreadList and TLIterator. Code that walks
     * the map locks on this object.
     */
    static final HashMap hmThreadList = new HashMap();
    /**
     * Lists shown in dialogs that receive notifyUpdateThread; an entry is dropped there as soon as
     * it is found not showing.
     */
    static final HashSet hsDialogThreadList = new HashSet();

    /**
     * Pattern currently used for dfCommon and dfCommonW; saveThreadListConf compares it with
     * sDefDateFormat to decide whether it must be stored.
     */
    static String sDateFormat; 
    static final String sDefDateFormat = "yyyy/MM/dd HH:mm";
    /**
     * dfCommon uses the V2CBBS.tzWritePreview time zone and dfCommonW the default zone; both are
     * rebuilt together by setCommonDateFormat. Callers lock each object while formatting, because
     * SimpleDateFormat keeps mutable state between calls.
     */
    static SimpleDateFormat dfCommon;
    /**
     * Fixed pattern with seconds, used only for the birthday column of lists shown in a dialog.
     */
    static final SimpleDateFormat dfCommonN =
        new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.JAPANESE);
    static SimpleDateFormat dfCommonW;
    /**
     * Both formats give one decimal place, so 3.6 formats as "3.6" and 12 as "12.0".
     */
    static DecimalFormat dfSpeed = new DecimalFormat("####0.0");
    static DecimalFormat dfLogSize = new DecimalFormat("####0.0");

    /**
     * One entry per column in real index order: element 0 is overwritten at class load with the
     * user label read from the properties, element 1 is the symbolic name used in property keys
     * and for the inactive column, and element 2 is the built-in label.
     */
    static final String[][] slColumnLabel = {
        {"0", "FAVCOUNT", "お気に入り登録数", null},
        {"1", "THREADNUM", "スレッド番号", null},
        {"2", "TITLE", "スレッド名", null},
        {"3", "RESNUM", "総レス数", null},
        {"4", "RESNUMGET", "既得レス数", null},
        {"5", "RESNUMNEW", "未取得レス数", null},
        {"6", "RESNUMDIFF", "新規レス数", null},
        {"7", "GETTIME", "最終取得時刻", null},
        {"8", "WRITETIME", "最終書込時刻", null},
        {"9", "BIRTHDAY", "スレ立て時刻", null},
        {"10", "FIRSTTIME", "初レス時刻", null},
        {"11", "LASTTIME", "既得最終レス時刻", null},
        {"12", "AVGTIME", "レス当り平均時間", null},
        {"13", "SPEED", "時間当りレス数", null},
        {"14", "LOGSIZE", "既得ログのサイズ", null},
        {"15", "DAT", "Datファイル名", null},
        {"16", "BOARD", "板名", null},
        {"17", "BBS", "BBS名", null},
        {"18", "EXCLAM", "!", null}
    };

    /**
     * Real column indices into slColumnLabel, nlColWidth and every row array;
     * vtlTableModel.getRealIndex maps a displayed model column to one of these, so the values stay
     * fixed when columns are reordered or hidden.
     */
    static final int FAVCOUNT        =  0;
    static final int THREADNUM       =  1;
    static final int TITLE           =  2;
    static final int RESNUM          =  3;
    static final int RESNUMGET       =  4;
    static final int RESNUMNEW       =  5;
    static final int RESNUMDIFF      =  6;
    static final int GETTIME         =  7;
    static final int WRITETIME       =  8;
    static final int BIRTHDAY        =  9;
    static final int FIRSTTIME       = 10;
    static final int LASTTIME        = 11;
    static final int AVGTIME         = 12;
    static final int SPEED           = 13;
    static final int LOGSIZE         = 14;
    static final int DAT             = 15;
    static final int BOARD           = 16;
    static final int BBS             = 17;
    static final int EXCLAM          = 18;
    /**
     * Count of real columns; a row array also stores the thread item at this index, which is why
     * createThreadListRowArray allocates 20 slots.
     */
    static final int MAXCOLNUM       = 19;

    /**
     * Highest number of threads with uncached responses that doRound0 counts before it stops
     * collecting during a periodic round.
     */
    static final int PR_MAXNUM = 20;
    /**
     * Values of nPRType: with PR_EXVIP, getBoardsToCheck and doRound0 skip boards for which
     * isNEWS4VIP is true, with PR_VIP they take only those boards, and with PR_ALL they take every
     * board.
     */
    static final int PR_NOP = 0;
    static final int PR_EXVIP = 1;
    static final int PR_VIP = 2;
    static final int PR_ALL = 3;

    /**
     * Width per real column, shared by every list; setColumnState reads it, and
     * rememberColumnWidth and restoreColumnSettingArray write it.
     */
    static int[] nlColWidth = new int[slColumnLabel.length];
    static Color cHeaderTextFG;
    /**
     * Model column under the last header popup, set by TableHeaderListener.showPopup and read
     * later by setInactiveColumn.
     */
    static int nPopupMenuColumn;
    /**
     * Real index of the column on which row clicks do nothing (see PopupListener.isActiveColumn),
     * or -1 when no column is marked.
     */
    static int nInactiveColumnIndex = -1;

    /**
     * The loaded limit is capped at this value, and nDefMaxOpenAllThreads is used when the stored
     * value is missing or not positive.
     */
    private static final int nMaxMaxOpenAllThreads = 100;
    private static final int nDefMaxOpenAllThreads = 10;
    /**
     * Most threads openThreadsWithNewRes opens in one call.
     */
    static int nMaxOpenAllThreads;
    static boolean bOpenRoundThread;
    static String[] slSkipHosts;
    /**
     * Base number of manual rounds; getRemainingRoundCount adds a bonus that grows with uptime and
     * subtracts nRoundCount.
     */
    static final int nRoundCountLimit = 500;
    static int nRoundCount;
    /**
     * Loaded in the range -100 to 100 and saved only when it differs from 0.
     */
    static int nZeroSpeedThreshold;
    static boolean bFixSpeedUnit;
    static boolean bIgnore1001Speed;
    static boolean bExpandDelPMItems;
    static boolean bDefShowDatOchi;

    boolean bDisplayed;
    boolean bAutoUpdateChecking;
    boolean bPeriodicRounding;
    /**
     * Read by the openList worker and the auto update check code; when true, an auto update check
     * sends mail about new responses instead of playing a sound.
     */
    volatile boolean bMail;
    /**
     * One of the PR_ constants, chosen by doPeriodicRound and read by getBoardsToCheck and
     * doRound0.
     */
    int nPRType;
    /**
     * Last result of vtlTableModel.newResToGetExists, kept so that setAutoUpdateCheckIcon can
     * change the icon only when this changes.
     */
    boolean bNewResToGetExists;
    /**
     * Set for the displayList run of a round, and for the second displayList run of an
     * update-then-round; doRound0 clears it.
     */
    boolean bRounding;
    /**
     * Sound code chosen during an openList run and played at its end when it is above zero;
     * openList resets it to 0 before displayList.
     */
    char cCheckSound;
    /**
     * Set by detouch, except for thread tab lists, and cleared again by openThreadList; a running
     * RoundThread checks it after each thread and stops.
     */
    volatile boolean bDetouched;
    V2CThreadListTableModel vtlTableModel;
    boolean bAlreadyRequestedFocus;
    /**
     * Set when auto update checking is turned on while an update is running; setUpdating(false,
     * ...) then starts the check later on the event thread.
     */
    volatile boolean bAutoUpdateCheckRequest;
    boolean bThreadPopup;
    /**
     * Optional per-thread baseline, keyed by thread item, used instead of getLastNRes when filling
     * the new response difference column.
     */
    HashMap hmLastNRes;
    private boolean bShowDatOchi;
    boolean bNextThreadList;
    /**
     * Used only when rendering the birthday column of a list with bNextThreadList set: births more
     * than one day before ltOriginalBirthday are shown gray and births after ltRecentTime are
     * shown red.
     */
    long ltOriginalBirthday;
    long ltRecentTime;
    /**
     * One-shot set of boards to skip: getBoardsToCheck takes it, clears the field, and adds each
     * board it sees, so lists sharing one set check each board only once.
     */
    HashSet vExcludeBoards;
    /**
     * Worker thread of the current openList call, cleared in its finally block; waitOpenList joins
     * it.
     */
    Thread vOpenListThread;

    /**
     * Whether the last displayed list included every thread; toggleHideDatOchi picks the opposite
     * action from it.
     */
    boolean bShowAllThreads;
    static final int nMaxOpenBoards = 20;

    static final Color cAscending;
    static final Color cDescending;

    static {
        V2CProperty userProperty = V2CMain.getUserProperty();

        // Loads each column's saved width and user label by symbolic name, so the user label
        // replaces element 0 of the table above.
        for (int i = 0; i < slColumnLabel.length; ++i) {
            nlColWidth[i] = userProperty.getInt(
                sColumnWidthKeyPrefix + slColumnLabel[i][1]);
            slColumnLabel[i][0] = userProperty.get(
                sColumnNameKeyPrefix + slColumnLabel[i][1]);
        }

        // The inactive column is stored by symbolic name; a name that matches no column leaves
        // nInactiveColumnIndex at -1.
        String sInactiveColumn =
            userProperty.get(sInactiveColumnKey);
        if (sInactiveColumn != null) {
            for (int i = 0; i < slColumnLabel.length; ++i) {
                if (sInactiveColumn.equals(slColumnLabel[i][1])) {
                    nInactiveColumnIndex = i;
                    break;
                }
            }
        }

        bOpenRoundThread = userProperty.getBoolean(sOpenRoundThreadKey);

        // The stored value is the comma-joined string that postConfigColumn writes; without it
        // slSkipHosts stays null and isSkipHost skips nothing.
        String sSkipHosts = userProperty.get(sSkipHostKey);
        if (sSkipHosts != null) {
            slSkipHosts = V2CMiscUtil.split(sSkipHosts);
        }

        // Packed options are keyed by single characters; when the whole entry is missing, every
        // option keeps its field default and only the open-thread limit needs an explicit value.
        V2CPackedPropValue pForConf = userProperty.getPackedValue(sThreadListConfKey);
        String sDateFmt = null;
        if (pForConf != null) {
            bDefShowDatOchi = pForConf.getBoolean('d');
            bFixSpeedUnit = pForConf.getBoolean('u');
            bIgnore1001Speed = pForConf.getBoolean('t');
            // bOpenRoundThread get at beginning
            int nTmp = pForConf.getInt('m');
            // A stored 250 is capped to 100, while a stored 0 or negative value falls back to 10.
            nMaxOpenAllThreads = nTmp > 0
                ? Math.min(nTmp, nMaxMaxOpenAllThreads) : nDefMaxOpenAllThreads;
            bExpandDelPMItems = pForConf.getBoolean('x');
            nZeroSpeedThreshold = pForConf.getIntInRange('z', -100, 100);
            sDateFmt = pForConf.getString('f');
        } else {
            nMaxOpenAllThreads = nDefMaxOpenAllThreads;
        }
        // A null pattern, from a missing entry or a missing 'f' key, falls back to sDefDateFormat
        // inside setCommonDateFormat.
        setCommonDateFormat(sDateFmt);

        cHeaderTextFG = UIManager.getColor("TableHeader.foreground");
        // Header text colors for the default sort column: dark red when sorted ascending, dark
        // green when descending.
        cAscending = new Color(0x7f, 0, 0);
        cDescending = new Color(0, 0x7f, 0);
    }

    /**
     * Creates fresh format objects instead of changing the old ones, so a fillThreadListRowArray
     * call already holding a lock on the old object finishes with the old pattern.
     */
    private static void setCommonDateFormat(String sDateFmt) {
        if (sDateFmt == null) {
            sDateFmt = sDefDateFormat;
        }
        sDateFormat = sDateFmt; 
        dfCommon = new SimpleDateFormat(sDateFmt, Locale.JAPANESE);
        dfCommon.setTimeZone(V2CBBS.tzWritePreview);
        dfCommonW = new SimpleDateFormat(sDateFmt, Locale.JAPANESE);
    }

    /**
     * Hooks UpdateListListener onto the button of the UpdateList action; nothing happens when that
     * action does not exist.
     */
    static void addMouseListenerToUpdateList() {
        V2CAbstractAction action = V2CAction.getAction("UpdateList");
        if (action != null) {
            action.addMouseListenerToButton(new UpdateListListener());
        }
    }

    /**
     * Returns the live list for the key, or null for a null key, an unknown key or a list that has
     * been collected; the stale entry of a collected list is removed on the way.
     */
    static V2CThreadList getThreadList(Object k) {
        if (k == null) { return null; }
        synchronized (hmThreadList) {
            Reference rThreadList = (Reference)hmThreadList.get(k);
            if (rThreadList == null) { return null; }

            V2CThreadList threadList = (V2CThreadList)rThreadList.get();
            if (threadList == null) { hmThreadList.remove(k); }

            return threadList;
        }
    }

    /**
     * Stores only a weak reference, so the list stays registered only while something else keeps
     * it reachable; a second put with the same key replaces the first list.
     */
    static void putThreadList(Object k, V2CThreadList tl) {
        synchronized (hmThreadList) {
            hmThreadList.put(k, new WeakReference(tl));
        }
    }

    /**
     * The iterator walks and prunes the map's value collection directly, so callers hold the
     * hmThreadList lock for the whole loop.
     */
    static TLIterator getTLIterator() {
        return new TLIterator();
    }

    /**
     * The field changes only when V2CApp.setBooleanUserProperty reports that it stored the new
     * value.
     */
    static void setOpenRoundThread(boolean bOpenRound) {
        if (V2CApp.setBooleanUserProperty(sOpenRoundThreadKey,
                                          bOpenRoundThread, bOpenRound, false)) {
            bOpenRoundThread = bOpenRound;
        }
    }

    static boolean getOpenRoundThread() {
        return bOpenRoundThread;
    }

    /**
     * Removes the entry when every option is at its default, so default settings leave nothing in
     * the properties; otherwise it writes all boolean flags and only the non-default 'm', 'z' and
     * 'f' values, matching the fallbacks used by the static initializer.
     */
    static void saveThreadListConf() {
        V2CProperty userProperty = V2CMain.getUserProperty();
        if (!bDefShowDatOchi && !bFixSpeedUnit && !bIgnore1001Speed &&
            !bOpenRoundThread && nMaxOpenAllThreads == nDefMaxOpenAllThreads &&
            !bExpandDelPMItems && nZeroSpeedThreshold == 0 &&
            V2CMiscUtil.isEqual(sDateFormat, sDefDateFormat)) {
            userProperty.remove(sThreadListConfKey);
        } else {
            V2CPackedPropValue p = new V2CPackedPropValue();
            p.setBoolean('d', bDefShowDatOchi);
            p.setBoolean('u', bFixSpeedUnit);
            p.setBoolean('t', bIgnore1001Speed);
            p.setBoolean('o', bOpenRoundThread);
            if (nMaxOpenAllThreads != nDefMaxOpenAllThreads) {
                p.setInt('m', nMaxOpenAllThreads);
            }
            p.setBoolean('x', bExpandDelPMItems);
            if (nZeroSpeedThreshold != 0) {
                p.setInt('z', nZeroSpeedThreshold);
            }
            if (!V2CMiscUtil.isEqual(sDateFormat, sDefDateFormat)) {
                p.setString('f', sDateFormat);
            }
            userProperty.putPackedValue(sThreadListConfKey, p);
        }
    }

    static void incRoundCount() { ++nRoundCount; }

    static boolean checkRoundCount() { return getRemainingRoundCount() > 0; }

    /**
     * The allowance grows by one round for every 7200 ms since V2CApp.getStartTime: one hour after
     * start (3,600,000 ms) with 100 rounds already made, the result is 500 + 500 - 100 = 900.
     */
    static int getRemainingRoundCount() {
        return
            nRoundCountLimit +
            (int)((System.currentTimeMillis() - V2CApp.getStartTime()) / 7200L) -
            nRoundCount;
    }

    /**
     * Applies the shared table font fTableFont and the extra row height to every live list.
     */
    static void fontSizeChanged(Font newFont, int nAddSize) {
        synchronized (hmThreadList) {
            V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
            while (it.hasNext()) {
                V2CThreadList threadList = it.next();
                threadList.setFont(fTableFont);
                threadList.setRowHeight(nAddSize);
            }
        }
    }

    /**
     * Lets every list's model reset its title keyword state, then repaints only the selected list,
     * since other lists repaint when they are shown.
     */
    static void threadTitleKeywordChanged() {
        synchronized (hmThreadList) {
            V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
            while (it.hasNext()) {
                V2CThreadList tl = it.next();
                tl.resetThreadTitleKeyword();
            }
        }
        V2CThreadList tl = V2CThreadList.getActivePanel();
        if (tl != null) { tl.repaint(); }
    }

    /**
     * Sets the shared odd-row background cOddBG on every live list.
     */
    static void setBGColor() {
        synchronized (V2CThreadList.hmThreadList) {
            V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
            while (it.hasNext()) {
                V2CThreadList openedPanel = it.next();
                openedPanel.setBackground(cOddBG);
            }
        }
    }

    /**
     * Resolves the thread item from board URL and dat name; when no item exists, no list is
     * notified.
     */
    static void notifyFavoriteRegistrationChange(String sURL, String sDatName) {
        V2CThreadItem thInFavorite = V2CThreadItem.getThreadItem(sURL, sDatName);
        if (thInFavorite == null) { return; }
        notifyFavoriteRegistrationChange(thInFavorite);
    }

    /**
     * Passing null makes every list recount favorite registrations for all of its rows rather than
     * for one thread.
     */
    static void notifyFavoriteRegistrationChange() {
        notifyFavoriteRegistrationChange(null);
    }

    /**
     * A non-null thread updates only the row of that thread in each list; null updates every row.
     */
    static void notifyFavoriteRegistrationChange(V2CThreadItem th) {
        synchronized (hmThreadList) {
            V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
            while (it.hasNext()) {
                V2CThreadList openedList = it.next();
                if (th != null) {
                    openedList.favoriteRegistrationChanged(th);
                } else {
                    openedList.favoriteRegistrationChanged();
                }
            }
        }
    }

    /**
     * Board lists are skipped; every other list refreshes the rows of threads that belong to the
     * board whose subject list changed.
     */
    static void subjectTxtUpdated(V2CBoardItem boardItem) {
        synchronized (hmThreadList) {
            V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
            while (it.hasNext()) {
                V2CThreadList list = it.next();
                if (!(list instanceof V2CBoardList)) {
                    list.updateThreadIn(boardItem);
                }
            }
        }
    }

    /**
     * A board list receives single-thread updates only while it is auto update checking, unless
     * bForce is set; dialog lists are updated while showing and removed from the set otherwise.
     */
    static void notifyUpdateThread(V2CThreadItem th, boolean bForce) {
        synchronized (hmThreadList) {
            V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
            while (it.hasNext()) {
                V2CThreadList list = it.next();
                if (!bForce && !list.bAutoUpdateChecking &&
                    list instanceof V2CBoardList) {
                    continue;
                }
                list.updateThread(th);
            }
        }
        synchronized (hsDialogThreadList) {
            for (Iterator it = hsDialogThreadList.iterator(); it.hasNext(); ) {
                V2CThreadList dialogThreadList = (V2CThreadList)it.next();
                if (dialogThreadList.isShowing()) {
                    dialogThreadList.updateThread(th);
                } else {
                    it.remove();
                }
            }
        }
    }

    static void addDialogThreadList(V2CThreadList dialogThreadList) {
        synchronized (hsDialogThreadList) {
            hsDialogThreadList.add(dialogThreadList);
        }
    }

    /**
     * Saves only the widths; the inactive column is saved by setInactiveColumn at the moment it
     * changes.
     */
    static void saveProperties() {
        V2CProperty userProperty = V2CMain.getUserProperty();
        for (int i = 0; i < slColumnLabel.length; ++i) {
            userProperty.putInt(sColumnWidthKeyPrefix + slColumnLabel[i][1],
                                nlColWidth[i]);
        }
    }

    /**
     * Expects pairs of real column index and width, as produced by getColumnSettingArray; null,
     * empty or odd-length arrays are ignored. For example {2, 300, 3, 50} sets TITLE to 300 and
     * RESNUM to 50 and passes the order {2, 3} to the table model. Lists are refreshed only when a
     * width changed or the model reports a move, and renderers are rebuilt only in the second
     * case.
     */
    static void restoreColumnSettingArray(int[] nColumnSettings) {
        if (nColumnSettings == null || nColumnSettings.length == 0 ||
            nColumnSettings.length % 2 == 1) {
            return;
        }
        int nColumnNumber = nColumnSettings.length / 2;
        int[] nColumnIndices = new int[nColumnNumber];
        boolean bResetDisplay = false;
        boolean bColumnMoved;
        int nColIndex;

        for (int i = 0; i < nColumnNumber; ++i) {
            nColIndex = nColumnSettings[2 * i];
            int nWidth = nColumnSettings[2 * i + 1];
            nColumnIndices[i] = nColIndex;
            if (nWidth != nlColWidth[nColIndex]) {
                bResetDisplay = true;
                nlColWidth[nColIndex] = nWidth;
            }
        }
        bColumnMoved = V2CThreadListTableModel.resetColumn(nColumnIndices);
        if (bResetDisplay || bColumnMoved) {
            synchronized (hmThreadList) {
                V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
                while (it.hasNext()) {
                    it.next().setColumnState(bColumnMoved);
                }
            }
        }
    }

    /**
     * Returns the displayed column order as index and width pairs, e.g. columns {2, 3} with widths
     * 300 and 50 give {2, 300, 3, 50}; null when the model has no column order.
     */
    static int[] getColumnSettingArray() {
        int[] nColumnIndices = V2CThreadListTableModel.getColumnIndices();
        if (nColumnIndices == null) { return null; }
        int nSize = nColumnIndices.length;
        int[] nColumnSettings = new int[2 * nSize];
        int nColIndex;
        int i = 0;

        for (int j = 0; j < nSize; ++j) {
            nColIndex = nColumnIndices[j];
            nColumnSettings[i++] = nColIndex;
            nColumnSettings[i++] = nlColWidth[nColIndex];
        }

        return nColumnSettings;
    }

    static V2CThreadListColumnSP createColumnSP() {
        return V2CThreadListTableModel.createColumnSP();
    }

    /**
     * Applies the settings dialog values. A change of speed unit or date pattern sets bUpdateAll,
     * because speed and time cells hold preformatted strings that only a full row refill can
     * change; the packed options are saved only if at least one of them changed.
     */
    static void postConfigColumn(V2CThreadListColumnSP csColumn,
                                 V2CThreadListMiscSP csMisc) {
        V2CThreadListTableModel.postConfigColumn(csColumn);

        boolean bConfChange = false;
        boolean bFixSpeedUnit0 = csColumn.getFixSpeedUnit();
        boolean bUpdateAll = bFixSpeedUnit0 != V2CThreadList.bFixSpeedUnit;
        if (bUpdateAll) {
            V2CThreadList.bFixSpeedUnit = bFixSpeedUnit0;
            bConfChange = true;
        }

        String sDateFmt = csColumn.getCommonDateFormat();
        if (!V2CMiscUtil.isEqual(sDateFmt, sDateFormat)) {
            V2CThreadList.setCommonDateFormat(sDateFmt);
            bUpdateAll = true;
            bConfChange = true;
        }

        boolean bIgnore1001Speed0 = csColumn.getIgnore1001Speed();
        if (bIgnore1001Speed0 != bIgnore1001Speed) {
            bIgnore1001Speed = bIgnore1001Speed0;
            bConfChange = true;
        }

        int nZeroSpeedThreshold0 = csColumn.getZeroSpeedThreshold();
        if (nZeroSpeedThreshold0 != nZeroSpeedThreshold) {
            nZeroSpeedThreshold = nZeroSpeedThreshold0;
            bConfChange = true;
        }

        boolean bShowDatOchi0 = csMisc.getDefShowDatOchi();
        if (bShowDatOchi0 != bDefShowDatOchi) {
            bDefShowDatOchi = bShowDatOchi0;
            bConfChange = true;
        }

        boolean bExpandDelPMItems0 = csMisc.getExpandDelPMItems();
        if (bExpandDelPMItems0 != bExpandDelPMItems) {
            bExpandDelPMItems = bExpandDelPMItems0;
            // Turning expanded delete items off clears the main menus.
            if (!bExpandDelPMItems0) {
                V2CMain.clearMenus();
            }
            bConfChange = true;
        }

        // The dialog value is clamped to 1..100, so 0 becomes 1 and 150 becomes 100.
        int numDef0 = V2CMiscUtil.restrictRange(1, csMisc.getNumOpenThreadWithNewRes(), 100);
        if (numDef0 != nMaxOpenAllThreads) {
            nMaxOpenAllThreads = numDef0;
            bConfChange = true;
        }

        if (bConfChange) {
            V2CThreadList.saveThreadListConf();
        }

        // Every live list rebuilds its column state, and re-fills all rows when bUpdateAll is set.
        synchronized (hmThreadList) {
            V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
            while (it.hasNext()) {
                V2CThreadList list = it.next();
                list.setColumnState();
                if (bUpdateAll) { list.updateAll(); }
            }
        }
        setFontSize(csColumn.getFontSize(), csColumn.getAddRowHeigtSize());

        V2CThreadList.setPopupObscuredTitle(csColumn.getPopupObscuredTitle());

        boolean bOpenRoundThread0 = csMisc.getOpenRoundThread();
        setOpenRoundThread(bOpenRoundThread0);

        // Skip hosts are stored comma-joined after the trailing comma is cut, so {"a", "b"} is
        // written as "a,b"; a null array removes the key.
        String [] slSkipHosts0 = csMisc.getSkipHosts();
        slSkipHosts = slSkipHosts0;
        V2CProperty userProperty = V2CApp.getUserProperty();
        if (slSkipHosts0 != null) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < slSkipHosts0.length; ++j) {
                sb.append(slSkipHosts0[j]).append(',');
            }
            userProperty.put(sSkipHostKey, sb.substring(0, sb.length()-1));
        } else {
            userProperty.remove(sSkipHostKey);
        }
        V2CBoardList.setThreadHideTransparent(csMisc.getThreadHideTransparent());
    }

    /**
     * Collects the default-sort settings of each list kind into one settings panel.
     */
    static V2CThreadListDefaultSortSP createThreadListDefaultSortSP() {
        return new V2CThreadListDefaultSortSP(
            new V2CThreadListDefaultSort[] {
                V2CBoardList.vThreadListDefaultSort,
                V2CFavoriteList.vThreadListDefaultSort,
                V2CThreadTabList.vThreadListDefaultSort,
                V2CThreadViewHistoryList.vViewHistoryDefaultSort,
                V2CThreadViewHistoryList.vWriteHistoryDefaultSort,
                V2CWebSearchList.vThreadListDefaultSort,
                V2CAllLogList.vThreadListDefaultSort
            }
        );
    }

    /**
     * Lists whose getDefaultSort returns null cannot have a default sort column, so the user gets
     * an error message instead of the dialog.
     */
    void setDefaultSortColumn() {
        V2CThreadListDefaultSort dSort = getDefaultSort();
        if (dSort == null) {
            V2CSwingUtil.showErrorMessage(
                "このスレ一覧ではデフォルトソートカラムを\n" +
                "設定できません。");
            return;
        }
        new V2CSingleTLDefaultSortSP(dSort).showDialog();
    }

    /**
     * Returns the selected panel of the "ThreadList" pane when it is a thread list, or null.
     */
    static V2CThreadList getActivePanel() {
        V2CTabbedPane tabbedPane = V2CMain.getDefaultPane("ThreadList");
        if (tabbedPane == null) { return null; }

        V2CPanel panel = tabbedPane.getSelectedPanel();
        return (panel instanceof V2CThreadList) ? (V2CThreadList)panel : null;
    }

    /**
     * Marks or clears the column under the last header popup as inactive; it is stored by symbolic
     * name so that it survives column reordering. A negative nPopupMenuColumn means the popup was
     * not over a column.
     */
    void setInactiveColumn(boolean bInactive) {
        if (nPopupMenuColumn < 0) { return; }
        int nRealIndex = vtlTableModel.getRealIndex(nPopupMenuColumn);

        V2CProperty userProperty = V2CMain.getUserProperty();
        if (bInactive) {
            nInactiveColumnIndex = nRealIndex;
            userProperty.put(sInactiveColumnKey, slColumnLabel[nRealIndex][1]);
        } else {
            nInactiveColumnIndex = -1;
            userProperty.remove(sInactiveColumnKey);
        }
    }

    /**
     * Searches all threads of the selected list, or reports an error when no thread list is
     * selected.
     */
    static void logSearch() {
        V2CThreadList list = V2CThreadList.getActivePanel();
        if (list != null) {
            list.logSearch(false);
        } else {
            V2CMain.setErrorMessage("スレッド一覧が選択されていません。");
        }
    }

    /**
     * Board lists start their update first and their boards are collected; each favorite list then
     * gets that same set as vExcludeBoards, so it skips boards a board list already checks and,
     * because getBoardsToCheck adds to the set, boards another favorite list already took.
     */
    static void updateAllThreadList() {
        HashSet checkedBoardItemSet = new HashSet();
        ArrayList favoriteList = new ArrayList();
        V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
        while (it.hasNext()) {
            V2CThreadList list = it.next();
            if (list instanceof V2CBoardList) {
                list.checkList(true);
                checkedBoardItemSet.add(((V2CBoardList)list).getBoardItem());
            } else if (list instanceof V2CFavoriteList) {
                favoriteList.add(list);
            }
        }
        for (int i = favoriteList.size() - 1; i >= 0; --i) {
            V2CFavoriteList favoriteThreadList =
                (V2CFavoriteList)favoriteList.get(i);
            favoriteThreadList.vExcludeBoards = checkedBoardItemSet;
            favoriteThreadList.checkList(true);
        }
    }

    /**
     * Looks through the panes after tl, then wraps to those before it, and selects the first
     * thread list in which a thread with something new was opened; returns at once when tl is not
     * in the pane.
     */
    static void openNextThreadWithNewResG(
        boolean bBackground, boolean bThreadUnreadOnly,
        V2CThreadList tl, V2CSingleTabbedPane singleTabbedPane) {
        V2CThreadListPane threadListPane = V2CMain.getTablePane();
        int nStartPanel = threadListPane.indexOfPanel(tl);
        if (nStartPanel < 0) { return; }
        int nPanelCount = threadListPane.getPanelCount();

        for (int i = nStartPanel + 1; i < nPanelCount; ++i) {
            V2CPanel panel = threadListPane.getPanelAt(i);
            if (panel instanceof V2CThreadList) {
                tl = (V2CThreadList)panel;
                if (tl.openNextThreadWithNewRes(bBackground, bThreadUnreadOnly, false, false, singleTabbedPane)) {
                    threadListPane.setSelectedIndex(i);
                    return;
                }
            }
        }
        for (int i = 0; i < nStartPanel; ++i) {
            V2CPanel panel = threadListPane.getPanelAt(i);
            if (panel instanceof V2CThreadList) {
                tl = (V2CThreadList)panel;
                if (tl.openNextThreadWithNewRes(bBackground, bThreadUnreadOnly, false, false, singleTabbedPane)) {
                    threadListPane.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    public V2CThreadList() {
        this(new V2CThreadListTableModel(false), false);
    }

    /**
     * Every list gets the header listener for sorting and saving widths; only lists outside
     * dialogs get the gesture map, the row popup listener and the wheel listener.
     */
    public V2CThreadList(V2CThreadListTableModel vTableModel, boolean bDialog) {
        super(bDialog);

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        vtlTableModel = vTableModel;
        setModel(vTableModel);
        dTCRenderer = new ThreadListRenderer();

        setColumnState();

        JTableHeader tableHeader = getTableHeader();
        TableHeaderListener thListener = new TableHeaderListener();
        tableHeader.addMouseListener(thListener);
        tableHeader.addMouseMotionListener(thListener);

        if (!bDialog) {
            vGestureMap = V2CGestureMap.getGestureMap("ThreadList");
            PopupListener popupListener = new PopupListener();
            addMouseListener(popupListener);
            addMouseMotionListener(popupListener);
            addMouseWheelListener(this);
        }
    }

    /**
     * Stops this list's timers and checks highlight times of its boards; the detached flag makes a
     * running RoundThread stop after its current thread, which does not apply to thread tab lists.
     */
    public void detouch() {
        if (bAutoUpdateChecking) { V2CAutoUpdateChecker.stop(this); }
        if (bPeriodicRounding) { V2CPeriodicRounder.stop(this); }
        checkHighlightAppliedTimeChange();
        if (!isThreadTabList()) { bDetouched = true; }
    }

    public boolean close() { return true; }

    public V2CProgressState getProgressState() { return psProgState; }

    abstract Object getItem();

    /**
     * Builds the saved tab string: the code character, 'l' when the tab is locked, 'u' when auto
     * update checking runs without mail, then ':' and the label. For code 'B', a locked tab with
     * checking on and label "x", the result is "Blu:x"; a null label gives null.
     */
    String createSaveTabString(char cCode, String sLabel) {
        if (sLabel == null) { return null; }
        StringBuffer sb = new StringBuffer(5 + sLabel.length());
        sb.append(cCode);
        if (bTabLocked) { sb.append('l'); }
        if (bAutoUpdateChecking && !bMail) { sb.append('u'); }
        sb.append(':');
        sb.append(sLabel);
        return sb.toString();
    }

    /**
     * Copies the configured default into the one-shot flag that checkDisplayAll consumes.
     */
    void setShowDatOchi() { bShowDatOchi = bDefShowDatOchi; }

    void setColumnWidths() { setColumnState(false); }

    void setColumnState() { setColumnState(true); }

    /**
     * Applies the shared widths through the real index of each displayed column; with
     * bResetRenderer it also installs a fresh header renderer and cell renderers, the SPEED column
     * getting a highlight renderer and the others the shared dTCRenderer.
     */
    void setColumnState(boolean bResetRenderer) {
        HeaderRenderer hr = bResetRenderer ? new HeaderRenderer() : null;
        TableColumnModel columnModel = getColumnModel();
        int nColumnCount = columnModel.getColumnCount();

        for (int i = 0; i < nColumnCount; ++i) {
            int nRealIndex = vtlTableModel.getRealIndex(i);
            int nColumnWidth = nlColWidth[nRealIndex];
            TableColumn column = columnModel.getColumn(i);
            column.setPreferredWidth(nColumnWidth);
            if (bResetRenderer) {
                column.setCellRenderer(
                    (nRealIndex == SPEED)
                    ? new V2CHighlightTableCellRenderer() : dTCRenderer);
                column.setHeaderRenderer(hr);
            }
        }
    }

    /**
     * Returns false when asked to start while an update runs, which lets openList and hideDatOchi
     * reject overlapping work; otherwise stores the flag and returns it. When an update ends, an
     * active auto update check is scheduled again (unless it ended a round), an active periodic
     * round restarts with PR_ALL, or a pending auto update check request starts later on the event
     * thread, in that order of priority.
     */
    final synchronized boolean setUpdating(
        boolean bNewValue, boolean bChangeIcon, boolean bRound) {
        if (bNewValue && this.bUpdating) { return false; }
        this.bUpdating = bNewValue;

        psProgState.setInProgress(bNewValue);
        if (bNewValue) {
            V2CProgressBar.setState(this, psProgState);
        } else if (bAutoUpdateChecking) {
            if (!bRound) { V2CAutoUpdateChecker.start(this, false); }
            setAutoUpdateCheckIcon(false, bChangeIcon);
        } else if (bPeriodicRounding) {
            nPRType = PR_ALL;
            V2CPeriodicRounder.start(this, false);
        } else if (bAutoUpdateCheckRequest) {
            bAutoUpdateCheckRequest = false;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setAutoUpdateCheck(true);
                }
            });
        }

        V2CThreadListPane threadListPane = V2CMain.getTablePane();
        threadListPane.updateTabColor(this);
        threadListPane.repaintTab(this);
        V2CThreadListHistory.entryChanged();

        return bNewValue;
    }

    boolean isThreadTabList() { return false; }

    /**
     * Opens without rounding and in the foreground.
     */
    final void openThreadList(
            String sTabLabel, Icon icon, 
            boolean bUpdate, boolean bNewTab) {
        openThreadList(sTabLabel, icon, bUpdate, bNewTab, false, false);
    }

    final void openThreadList(
            String sTabLabel, Icon icon, 
            boolean bUpdate, boolean bNewTab, boolean bBackground) {
        openThreadList(sTabLabel, icon, bUpdate, bNewTab, false, bBackground);
    }

    /**
     * A thread tab list opened in the background does not touch the tab pane. Otherwise the list
     * stays in its tab if present, gets a new tab when bNewTab is set or the pane is empty, or
     * else replaces the selected tab (tab 0 when none is selected); then it is moved to the top of
     * the history and, unless in the background, selected.
     */
    final void openThreadList(
            String sTabLabel, Icon icon, 
            boolean bUpdate, boolean bNewTab, boolean bRound, boolean bBackground) {
        if (bDetouched) { bDetouched = false; }
        boolean bThreadTabList = isThreadTabList();

        if (!bBackground || !bThreadTabList) {
            V2CTabbedPane tabbedPane = V2CMain.getDefaultPane("ThreadList");
            int nPanelIndex = tabbedPane.indexOfPanel(this);
            if (nPanelIndex < 0) {
                if (bNewTab || tabbedPane.getPanelCount() == 0) {
                    nPanelIndex = tabbedPane.addPanel(this);
                } else {
                    nPanelIndex = tabbedPane.setPanelAt(
                        Math.max(tabbedPane.getSelectedIndex(), 0), this);
                }
            }
            V2CThreadListHistory.moveToHistoryTop(getItem());

            if (!bBackground) {
                tabbedPane.setSelectedIndex(nPanelIndex);
                V2CMain.showTablePane(false);
            }
        }

        // bRound with bUpdate updates and then rounds, bRound alone only rounds, and without
        // bRound the list is checked with bUpdate as the all-threads flag.
        if (bRound) {
            if (bUpdate) {
                updateAndRoundList();
            } else {
                roundList();
            }
        } else {
            checkList(bUpdate);
        }
    }

    /**
     * A value of 0 or less disables rounding through isRoundEnabled.
     */
    int getRoundInterval() { return 0; }

    final boolean isRoundEnabled() {
        return getRoundInterval() > 0;
    }

    boolean isAutoUpdateCheckEnabled() { return false; }

    boolean isPREnabled() {
        return false;
    }

    boolean isAutoUpdateChecking() { return bAutoUpdateChecking; }

    /**
     * Turns checking on or off with mail as the notice instead of a sound.
     */
    void setAutoUpdateCheckAndMail(boolean bMail) {
        setAutoUpdateCheck(bMail, true, false);
    }

    /**
     * Starts checking without mail and checks the list right away instead of waiting for the first
     * timer tick.
     */
    void startAutoUpdateCheckNow() {
        setAutoUpdateCheck(true, false, true);
    }

    void setAutoUpdateCheck(boolean bNewValue) {
        setAutoUpdateCheck(bNewValue, false, false);
    }

    /**
     * Mail mode is refused while no mail address is defined. bMail is stored even when the on or
     * off state does not change, so switching between the sound and mail variants only changes the
     * notice. Checking cannot start during a periodic round, and while an update runs the start is
     * deferred through bAutoUpdateCheckRequest.
     */
    private void setAutoUpdateCheck(boolean bNewValue,
                                    boolean bMail, boolean bImmediate) {
        if (bNewValue && bMail && 
            !V2CSMTPUtil.isAddressDefined()) {
            return;
        }

        this.bMail = bMail;

        // OFF -> OFF
        // ON -> ON
        if (bNewValue == bAutoUpdateChecking) { return; }

        if (bNewValue) {
            if (bPeriodicRounding) {
                V2CMain.setErrorMessage("定期巡回中です。");
                return;
            }

            if (bMail) { V2CSMTPUtil.resetMailCount(); }

            synchronized (this) {
                if (bUpdating) {
                    bAutoUpdateCheckRequest = true;
                    return;
                }
            }
            startAutoUpdateCheck(bImmediate);
        } else {
            V2CAutoUpdateChecker.stop(this);
        }
    }

    /**
     * Does nothing for lists without auto update support or when checking is already running; with
     * bImmediate the first check is queued on the event thread.
     */
    void startAutoUpdateCheck(boolean bImmediate) {
        if (!isAutoUpdateCheckEnabled()) { return; }
        if (bAutoUpdateChecking) { return; }

        bAutoUpdateChecking = true;
        V2CAutoUpdateChecker.start(this, true);
        setAutoUpdateCheckIcon(true, false);
        if (bImmediate) { checkListLater(true); }
    }

    void resetAutoUpdateCheckIcon() {
        V2CThreadListHistory.resetAutoUpdateCheckIcon();
        V2CThreadListPane threadListPane = V2CMain.getTablePane();
        threadListPane.setIcon(this, getIcon());
        threadListPane.updateTabColor(this);
    }

    /**
     * Reports pending responses only while checking, so a stale flag from an earlier check is
     * ignored.
     */
    boolean getNewResToGetExists() {
        return bAutoUpdateChecking && bNewResToGetExists;
    }

    /**
     * When bRequireSound is set and checking runs without mail, a sound plays and, on Java 6 or
     * later, a desktop notice is shown whenever new responses exist. The icon changes only when
     * forced or when the pending state flips, using 'N' for pending responses and 'C' otherwise.
     */
    void setAutoUpdateCheckIcon(boolean bForce, boolean bRequireSound) {
        if (!bAutoUpdateChecking) { return; }
        boolean bOldNewResToGetExists = bNewResToGetExists;
        bNewResToGetExists = vtlTableModel.newResToGetExists();
        if (bRequireSound && !bMail && bNewResToGetExists) {
            V2CSoundUtil.playSound('C');
            if (V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
                V2CJSE6Util.notifyAutoUpdateCheckState(true,
                    "V2C 自動更新チェック", "新しいレスがあります");
            }
        }
        if (!bForce && bOldNewResToGetExists == bNewResToGetExists) { return; }

        ImageIcon icon = V2CSwingUtil.getItemIcon(
            getBaseIconName(), bNewResToGetExists ? 'N' : 'C');
        V2CThreadListHistory.setAutoUpdateCheckIcon(getItem(), icon);
        V2CThreadListPane threadListPane = V2CMain.getTablePane();
        threadListPane.setIcon(this, icon);
        threadListPane.updateTabColor(this);
    }

    String getBaseIconName() { return "Blank"; }

    /**
     * Called when the checker stops; clears the flag and restores the normal icon.
     */
    void autoUpdateCheckStopped() {
        bAutoUpdateChecking = false;
        resetAutoUpdateCheckIcon();
    }

    /**
     * Checks only while checking is on and the app is online, and skips the check while responses
     * from an earlier check are still pending in sound mode; a skipped check is scheduled again,
     * or the checker is stopped when checking is off.
     */
    void doAutoUpdateCheck() {
        if (!bAutoUpdateChecking ||
            !V2CMain.isOnlineMode() ||
            !bMail && vtlTableModel.newResToGetExists()) {
            if (bAutoUpdateChecking) {
                V2CAutoUpdateChecker.start(this, false);
            } else {
                V2CAutoUpdateChecker.stop(this);
            }
        } else {
            autoUpdateCheckList();
        }
    }

    /**
     * Periodic rounding cannot start during an auto update check. Starting calls
     * displayList(false) synchronously on the calling thread before the rounder starts with
     * PR_ALL.
     */
    void periodicRound(boolean bNewValue) {
        if (bNewValue == bPeriodicRounding) { return; }

        if (bNewValue) {
            if (bAutoUpdateChecking){
                V2CMain.setErrorMessage("自動更新チェック中です。");
                return;
            }

            displayList(false);
            bPeriodicRounding = true;
            nPRType = PR_ALL;
            V2CPeriodicRounder.start(this, true);
        } else {
            V2CPeriodicRounder.stop(this);
        }
    }

    void periodicRoundStopped() { bPeriodicRounding = false; }

    /**
     * The first tick rounds every board when it should update, or only boards that are not
     * NEWS4VIP otherwise; later ticks act only when they should update, and then take only
     * NEWS4VIP boards. Ticks that do nothing, or that come while offline, just schedule the next
     * tick.
     */
    void doPeriodicRound(boolean bFirst, boolean bUpdateThen) {
        if (!bPeriodicRounding || !V2CMain.isOnlineMode()) {
            if (bPeriodicRounding) {
                V2CPeriodicRounder.start(this, false);
            } else {
                V2CPeriodicRounder.stop(this);
            }
        } else {
            if (bFirst) {
                nPRType = bUpdateThen ? PR_ALL : PR_EXVIP;
            } else {
                if (bUpdateThen) {
                    nPRType = PR_VIP;
                } else {
                    V2CPeriodicRounder.start(this, false);
                    return;
                }
            }
            updateAndRoundList();
        }
    }

    /**
     * Snapshot of the total response counts taken before an auto update check in mail mode,
     * holding only threads that already have fetched responses; returns null when none qualify.
     */
    ArrayList createNResList() {
        ArrayList alThreadItems = vtlTableModel.getThreadItems(false);
        if (alThreadItems.size() == 0) { return null; }
        ArrayList alNRes = new ArrayList();
        for (int i = 0; i < alThreadItems.size(); ++i) {
            V2CThreadItem thread = (V2CThreadItem)alThreadItems.get(i);
            if (thread.getNResGet() > 0) {
                alNRes.add(new NResHolder(thread, thread.getNRes()));
            }
        }
        return (alNRes.size() > 0) ? alNRes : null;
    }

    /**
     * Compares counts after the check with the snapshot and mails one entry per thread that gained
     * responses; threads with a negative number are skipped. When sending fails, mail mode is
     * switched off.
     */
    void checkNewResAndSendMail(ArrayList alNRes) {
        if (alNRes == null) { return; }

        StringBuffer sb = null;
        for (int i = 0; i < alNRes.size(); ++i) {
            NResHolder hNRes = (NResHolder)alNRes.get(i);
            V2CThreadItem thread = hNRes.vThreadItem;
            int nNewRes = thread.getNRes();
            if (thread.getNumber() >= 0 && nNewRes > hNRes.nRes0) {
                if (sb == null) { sb = new StringBuffer(); }
                appendMailEntry(thread, hNRes.nRes0, nNewRes, sb);
            }
        }
        if (sb == null) { return; }
        if (!V2CSMTPUtil.sendMessage("V2C", sb.toString(), false)) {
            setAutoUpdateCheckAndMail(false);
        }
    }

    /**
     * Writes the title with the gain and the URL with the first new response: 10 old and 13 new
     * responses give " (3)" after the title and "11-" after the URL.
     */
    private void appendMailEntry(
            V2CThreadItem thread, int nOldRes, int nNewRes, StringBuffer sb) {
        if (V2CSMTPUtil.getIncludeTitle()) {
            sb.append(thread.getTitle());
            sb.append(" (").append(nNewRes - nOldRes).append(")\r\n");
        }
        if (V2CSMTPUtil.getIncludeURL()) {
            sb.append(thread.getMobileURLString(V2CSMTPUtil.isKeitai()));
            sb.append(nOldRes + 1).append("-\r\n");
        }
    }

    /**
     * Runs the same check as checkList, queued on the event thread.
     */
    void checkListLater(final boolean bAll) {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    openList(bAll, false, false, false);
                }
            }
        );
    }

    void checkList(boolean bAll) {
        openList(bAll, false, false, false);
    }

    private void autoUpdateCheckList() {
        if (isAutoUpdateCheckEnabled()) { openList(true, true, false, false); }
    }

    void roundList() {
        if (isRoundEnabled()) { openList(true, false, true, false); }
    }

    void updateAndRoundList() {
        if (isRoundEnabled()) { openList(true, false, false, true); }
    }

    /**
     * Returns at once when another update holds the updating flag, and drops the one-shot board
     * exclusion set so a later update does not use it. The worker runs displayList, for
     * update-then-round a second time with bRounding set unless it was interrupted, and finally
     * cleans up and releases the flag. Focus is requested only for rounds of a showing list, and
     * on a Macintosh only while the application has focus.
     */
    private void openList(
        final boolean bAll,
        final boolean bAutoUpdateCheck,
        final boolean bRound,
        final boolean bUpdateThenRound) {
        if (!setUpdating(true, bAutoUpdateCheck, bRound)) {
            vExcludeBoards = null;
            return;
        }

        if ((bRound || bUpdateThenRound) &&
            isShowing() && 
            (!V2CApp.isMacintosh() || V2CMain.hasFocusInApplication())) {
            requestFocusInWindow();
        }

        bRounding = bRound;
        Thread openListThread = new Thread() {
                public void run() {
                    psProgState.setThread();
                    try {
                        ArrayList alNRes = null;
                        if (bAutoUpdateCheck && bMail) {
                            alNRes = createNResList();
                        }
                        cCheckSound = 0;
                        displayList(bAll);
                        if (bUpdateThenRound) {
                            if (!Thread.currentThread().isInterrupted()) {
                                bRounding = true;
                                displayList(bAll);
                            }
                        } else {
                            if (bAutoUpdateCheck && bMail) {
                                checkNewResAndSendMail(alNRes);
                            }
                        }
                        if (!bAlreadyRequestedFocus) {
                            bAlreadyRequestedFocus = true;
                            V2CSwingUtil.armRequestFocus(V2CThreadList.this);
                        }
                        if (cCheckSound > 0) {
                            V2CSoundUtil.playSound(cCheckSound);
                        }
                    } finally {
                        openListCleanUp();
                        setUpdating(false, bAutoUpdateCheck, bRound);
                        vOpenListThread = null;
                    }

                    V2CMemoryGauge.update();
                }
            };
        vOpenListThread = openListThread;
        openListThread.start();
    }

    /**
     * Returns at once when no worker is alive; an interrupt ends the wait early.
     */
    void waitOpenList() {
        Thread openListThread = vOpenListThread;
        if (openListThread == null || !openListThread.isAlive()) { return; }
        try {
            openListThread.join();
        } catch (InterruptedException e) {}
    }

    /**
     * The one-shot bShowDatOchi forces showing all threads once and is then cleared; otherwise,
     * when bCheckAll is set and bAll is not, the configured default decides. The result is also
     * kept in bShowAllThreads.
     */
    boolean checkDisplayAll(boolean bCheckAll, boolean bAll) {
        if (bShowDatOchi) {
            bShowDatOchi = false;
            bAll = true;
        } else if (!bAll && bCheckAll) {
            bAll = bDefShowDatOchi;
        }
        bShowAllThreads = bAll;
        return bAll;
    }

    abstract boolean displayList(boolean bAll);

    void openListCleanUp() {}

    /**
     * Updates the model directly when on the event thread or when the main run phase is 0,
     * otherwise waits for the event thread. The interrupt status is read before waiting and set
     * again afterwards, so the interrupted check inside openList still sees an interrupt.
     */
    void setNewThreadList(final List list, final boolean bAll,
                          final boolean bNewList) {
        if (SwingUtilities.isEventDispatchThread() ||
            V2CMain.v2cMain.getRunPhase() == 0) {
            setThreadList(list, bAll, bNewList);
            indicateSortColumn(-1);
        } else {
            boolean bInterrupted = Thread.currentThread().isInterrupted();
            try {
                SwingUtilities.invokeAndWait(
                    new Runnable() {
                        public void run() {
                            setThreadList(list, bAll, bNewList);
                            indicateSortColumn(-1);
                        }
                    }
                );
            } catch (InvocationTargetException e) {
            } catch (InterruptedException e) {
            }
            if (bInterrupted) { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * A new non-null list replaces the rows; otherwise, when not all threads are shown, inactive
     * threads are removed. The default sort is applied before the model fires, and a new list
     * scrolls to the top.
     */
    void setThreadList(List list, boolean bAll, boolean bNewList) {
        if (bNewList) {
            if (list != null) {
                vtlTableModel.setNewList(list);
            }
        } else if (!bAll) {
            vtlTableModel.removeInactiveThreads();
        }

        vtlTableModel.initialSort(getDefaultSort());

        vtlTableModel.fireTableDataChanged();
        if (bNewList) { scrollToRow(0); }
    }

    void resetDisplay() {
        super.resetDisplay();
        vtlTableModel.initialSort(getDefaultSort());
    }

    /**
     * The true variant reads the model's underlying row space, whose indices differ from the
     * displayed rows that fireTableRowsUpdated and getSelectedRows use.
     */
    ArrayList getAllThreadItems() { return vtlTableModel.getThreadItems(true); }

    ArrayList getThreadItems() { return vtlTableModel.getThreadItems(false); }

    void checkHighlightAppliedTimeChange() {
        ArrayList list = getAllThreadItems();
        if (list == null || list.size() == 0) { return; }
        HashSet hsCheckedBoards = new HashSet();
        V2CBoardItem bi = null;

        // Walks the threads from last to first; bi remembers the previous board so consecutive
        // threads of one board are skipped without a set lookup.
        for (int i = list.size() - 1; i >= 0; --i) {
            V2CThreadItem thread = (V2CThreadItem)list.get(i);
            V2CBoardItem boardItem = thread.getBoardItem();
            if (boardItem == bi || hsCheckedBoards.contains(boardItem)) {
                continue; // check each board only once
            }
            bi = boardItem;
            hsCheckedBoards.add(boardItem);
            boardItem.checkHighlightAppliedTimeChange();
        }
    }

    /**
     * Matches the URL host exactly against each skip host, so a subdomain of a listed host is not
     * skipped; a malformed URL is not skipped.
     */
    private boolean isSkipHost(String sURLString) {
        String[] slSkipHosts = V2CThreadList.slSkipHosts;
        if (slSkipHosts == null) { return false; }
        URL url;
        try {
            url = new URL(sURLString);
        } catch (MalformedURLException e) {
            return false;
        }
        String sHost = url.getHost();
        for (int i = slSkipHosts.length - 1; i >= 0; --i) {
            if (sHost.equals(slSkipHosts[i])) { return true; }
        }
        return false;
    }

    /**
     * Collects distinct active boards of the displayed threads for an update, filtered by nPRType
     * during periodic rounds, and finally drops boards on skip hosts. The exclusion set is shared
     * between lists running on other threads, hence the lock around each check-and-add.
     */
    ArrayList getBoardsToCheck(boolean bPeriodicRounding) {
        HashSet vExcludeBoards = this.vExcludeBoards;
        this.vExcludeBoards = null;

        ArrayList vp = getThreadItems();
        ArrayList vBoards = new ArrayList();
        if (vp == null || vp.size() == 0) { return vBoards; }

        V2CBoardItem boardItem;
        boolean bNews4VIP;
        boolean bVIPOnly = bPeriodicRounding && (nPRType == PR_VIP);
        boolean bExVIPOnly = bPeriodicRounding && (nPRType == PR_EXVIP);
        boolean bAllBoards = !bVIPOnly && !bExVIPOnly;
        for (int i = 0, n = vp.size(); i < n; ++i) {
            V2CThreadItem thread = (V2CThreadItem)vp.get(i);
            boardItem = thread.getBoardItem();
            if (vExcludeBoards != null) {
                synchronized (vExcludeBoards) {
                    if (vExcludeBoards.contains(boardItem)) { continue; }
                    vExcludeBoards.add(boardItem);
                }
            }
            if (vBoards.contains(boardItem) || !boardItem.isActive()) {
                continue;
            } else if (bAllBoards) {
                vBoards.add(boardItem);
            } else {
                bNews4VIP = boardItem.isNEWS4VIP();
                if (!(bExVIPOnly && bNews4VIP || bVIPOnly && !bNews4VIP)) {
                    vBoards.add(boardItem);
                }
            }
        }

        if (vBoards.size() > 0) {
            for (int i = vBoards.size() - 1; i >= 0; --i) {
                if (isSkipHost(
                        ((V2CBoardItem)vBoards.get(i)).getURLString())) {
                    vBoards.remove(i);
                }
            }
        }
        return vBoards;
    }

    /**
     * Starts one checker per board up to the HTTP connection limit; all checkers share the board
     * list and progress state and the call waits for all of them. An interrupt is passed on to the
     * thread group and the HTTP layer and set again on the current thread. Only manual updates
     * choose a completion sound: 'C' when new responses exist, '0' otherwise.
     */
    void checkUpdate() {
        ArrayList vBoards = getBoardsToCheck(bPeriodicRounding);
        if (vBoards.size() == 0) { return; }

        psProgState.setBounds(0, vBoards.size());
        psProgState.setValue(0);
        ThreadGroup tg = new ThreadGroup("ThreadListUpdator");
        int n = Math.min(vBoards.size(), V2CHttpUtil.getMaxConnectionNumber());
        Thread[] t = new Thread[n];
        for (int i = 0; i < n; ++i) {
            (t[i] = new V2CThreadListUpdateChecker(tg, "ThreadListUpdator-" + i,
                                                   vBoards, psProgState)).start();
        }
        try {
            for (int i = 0; i < n; ++i) { t[i].join(); }
        } catch (InterruptedException e) {
            tg.interrupt();
            for (int i = 0; i < n; ++i) { V2CHttpUtil.threadInterrupted(t[i]); }
            Thread.currentThread().interrupt();
        }
        if (!bAutoUpdateChecking && !bPeriodicRounding &&
            V2CSoundUtil.isCompSoundEnabled()) {
            cCheckSound = vtlTableModel.newResToGetExists()
                ? 'C' : '0';
        }
    }

    void doRound() {
        doRound0();
    }

    /**
     * Stops when the round allowance is used up. During a periodic round at most 20 threads with
     * uncached responses are counted; the loop breaks when the count reaches the limit as a thread
     * is added, and threads filtered out by nPRType still raise the count. Threads on skip hosts
     * are left out, and the call waits for RoundThread to finish.
     */
    void doRound0() {
        bRounding = false;

        if (getRemainingRoundCount() <= 0) {
            V2CSwingUtil.showMessageLater(
                "巡回回数の限界に達しています。", "warning", 2);
            return;
        }

        ArrayList vp = vtlTableModel.getThreadItems(true);
        if (vp == null || vp.size() == 0) { return; }

        ArrayList vThreads = new ArrayList();
        V2CThreadItem thread;
        boolean bIncThisBoard = true;
        boolean bVIPOnly = bPeriodicRounding && (nPRType == PR_VIP);
        boolean bExVIPOnly = bPeriodicRounding && (nPRType == PR_EXVIP);
        boolean bAllBoards = !bVIPOnly && !bExVIPOnly;
        int nLimit = bPeriodicRounding ? PR_MAXNUM : Integer.MAX_VALUE;
        int nNResNotCached;
        int nPRCount = 0;
        boolean bNews4VIP;
        boolean bIsThreadTabList = isThreadTabList();
        for (int i = 0, n = vp.size(); i < n; ++i) {
            thread = (V2CThreadItem)vp.get(i);
            nNResNotCached = thread.getNResNotCached(!bIsThreadTabList);
            if (nNResNotCached != 0) {
                ++nPRCount;
                if (bAllBoards) {
                    bIncThisBoard = true;
                } else {
                    bNews4VIP = thread.getBoardItem().isNEWS4VIP();
                    if (bExVIPOnly && bNews4VIP || bVIPOnly && !bNews4VIP) {
                        bIncThisBoard = false;
                    } else {
                        bIncThisBoard = true;
                    }
                }
                if (bIncThisBoard && !isSkipHost(thread.getURLString())) {
                    vThreads.add(thread);
                    if (bPeriodicRounding && nPRCount >= nLimit) {
                        break;
                    }
                }
            }
        }
        int nSize = vThreads.size();
        if (nSize == 0) { return; }

        psProgState.setBounds(0, nSize);
        psProgState.setValue(0);
        RoundThread roundThread = new RoundThread(vThreads);
        roundThread.start();
        try {
            roundThread.join();
        } catch (InterruptedException e) {
            roundThread.interrupt();
            V2CHttpUtil.threadInterrupted(roundThread);
        } finally {
            psProgState.clearThread();
            psProgState.setInProgress(false);
        }
        if (roundThread.bNormalExit) {
            V2CMain.setMessage(
                "巡回終了： 残り巡回数=" + Math.max(getRemainingRoundCount(),0));
        }
    }

    /**
     * getSpeed is in responses per second; with a fixed unit it is scaled to per day, otherwise
     * the largest unit with a value above 1 is used. For 0.001 per second: 0.06 per minute, then
     * 3.6 per hour, giving "3.6" with the hour suffix. Zero speed gives null unless the unit is
     * fixed.
     */
    static String speedString(V2CThreadItem thread) {
        float fSpeed = thread.getSpeed();

        if (bFixSpeedUnit) {
            return dfSpeed.format(fSpeed * 86400f);
        }
        if (fSpeed == 0) { return null; }
        if (fSpeed > 1) {
            return dfSpeed.format(fSpeed) + "/秒";
        }

        float f = fSpeed * 60;
        if (f > 1) {
            return dfSpeed.format(f) + "/分";
        }

        f = f * 60;
        if (f > 1) {
            return dfSpeed.format(f) + "/時";
        }

        f = f * 24;
        if (f > 1) {
            return dfSpeed.format(f) + "/日";
        }

        f = f * 30.4375f;
        if (f > 1) {
            return dfSpeed.format(f) + "/月";
        }

        return dfSpeed.format(f * 12) + "/年";
    }

    /**
     * 1 / speed is seconds per response, converted to years (365.25 days) and then down to months,
     * days, hours and minutes until the value exceeds 1. For 0.001 responses per second, 1000 s
     * per response ends at 16.7 with the minute suffix.
     */
    String averageTimeString(V2CThreadItem thread) {
        float fSpeed = thread.getSpeed();

        if (fSpeed == 0) { return null; }

        float f = 1/fSpeed/(365.25f * 24*60*60);
        if (f > 1) {
            return dfSpeed.format(f) + '年';
        }

        f = f * 12;
        if (f > 1) {
            return dfSpeed.format(f) + '月';
        }

        f = f * (365.25f/12f);
        if (f > 1) {
            return dfSpeed.format(f) + '日';
        }

        f = f * 24;
        if (f > 1) {
            return dfSpeed.format(f) + '時';
        }

        f = f * 60;
        if (f > 1) {
            return dfSpeed.format(f) + '分';
        }

        // Average time per response in seconds
        return dfSpeed.format(f * 60) + '秒';
    }

    /**
     * Empty logs give null, sizes below 1024 are plain bytes, larger ones are kilobytes with one
     * decimal: 2560 gives "2.5K".
     */
    static String logSizeString(V2CThreadItem thread) {
        int nLogSize = thread.getLogSize();
        if (nLogSize == 0) { return null; }
        else if (nLogSize < 1024) { return String.valueOf(nLogSize); }
        else { return dfLogSize.format((double)nLogSize/1024) + 'K'; }
    }

    /**
     * The row has MAXCOLNUM + 1 slots, the last one holding the thread item.
     */
    Object[] createThreadListRowArray(V2CThreadItem thread) {
        Object[] row = new Object[20];
        fillThreadListRowArray(thread, row, false);
        return row;
    }

    void updateAll() { updateThreadIn(null); }

    /**
     * Refills every underlying row of the board's threads (all boards for null), then repaints
     * only when a refilled thread is in the visible rows. Probing 1 pixel inside the top and
     * bottom edges finds the first and last visible rows; a last row of -1, below the table end,
     * means the last row.
     */
    void updateThreadIn(V2CBoardItem boardItem) {
        boolean bAllBoards = (boardItem == null);
        boolean bUpdated = false;
        int nRowCount0 = vtlTableModel.getRowCount(true);
        V2CThreadItem th;
        for (int r = 0; r < nRowCount0; ++r) {
            th = vtlTableModel.getThreadItem(r, true);
            if (th != null &&
                (bAllBoards || boardItem == th.getBoardItem())) {
                bUpdated = true;
                fillThreadListRowArray(th,
                    vtlTableModel.getRow(r, true), true);
            }

        }
        int nRowCount = vtlTableModel.getRowCount();
        if (nRowCount == 0) { return; }
        if (!bUpdated || !isShowing()) { return; }

        Rectangle rVisibleRegion = getVisibleRect();
        if (rVisibleRegion == null) { return; }
        int nFirstRow = rowAtPoint(new Point(
            rVisibleRegion.x, rVisibleRegion.y + 1));
        int nLastRow = rowAtPoint(new Point(
            rVisibleRegion.x, rVisibleRegion.y + rVisibleRegion.height - 1));
        if (nLastRow < 0) { nLastRow = nRowCount - 1; }

        if (nFirstRow >= 0 && nLastRow >= nFirstRow) {
            for (int r = nFirstRow; r <= nLastRow; ++r) {
                th = vtlTableModel.getThreadItem(r);
                if (th != null &&
                    (bAllBoards || boardItem == th.getBoardItem())) {
                    repaint();
                    return;
                }
            }
        }
    }

    /**
     * Refills the thread's underlying row, fires an update for its displayed row only when that
     * row exists and the list is showing, on the event thread, and then updates the auto update
     * check icon.
     */
    void updateThread(V2CThreadItem th) {
        int nRow0 = vtlTableModel.getRowIndexOf(th, true);
        if (nRow0 < 0) { return; }
        fillThreadListRowArray(th, vtlTableModel.getRow(nRow0, true), true);

        final int nRow = vtlTableModel.getRowIndexOf(th);
        if (isShowing() && nRow >= 0) {
            if (SwingUtilities.isEventDispatchThread()) {
                vtlTableModel.fireTableRowsUpdated(nRow, nRow);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        vtlTableModel.fireTableRowsUpdated(nRow, nRow);
                    }
                });
            }
        }
        setAutoUpdateCheckIcon(false, false);
    }

    /**
     * Initial fills (bUpdate false) leave empty cells null and also set the columns that do not
     * change, such as DAT, BOARD, BBS, FAVCOUNT and the thread slot. Refills clear cells whose
     * value is gone, since the row array is reused. The thread number is shown 1-based, so number
     * 0 shows "1".
     */
    private void fillThreadListRowArray(V2CThreadItem thread, Object[] row, boolean bUpdate) {
        int nThreadNumber = thread.getNumber();
        if (nThreadNumber >= 0) {
            row[THREADNUM] = String.valueOf(nThreadNumber + 1);
        }
        row[TITLE] = new V2CThreadTitleHolder(thread.getTitle());

        int nRes = thread.getNRes();
        int nResGet = thread.getNResGet();

        row[RESNUM] = (nRes > 0) ? String.valueOf(nRes) : null;
        if (nResGet > 0) {
            row[RESNUMGET] = String.valueOf(nResGet);
            int nNResToGet = thread.getNResToGet();
            // An initial fill shows the count of responses to get whenever the total is known,
            // even 0, while a refill writes it only when it is above 0.
            if (bUpdate ? nNResToGet > 0 : nRes > 0) {
                row[RESNUMNEW] = String.valueOf(nNResToGet);
            }
        } else if (bUpdate) {
            row[RESNUMGET] = null;
            row[RESNUMNEW] = null;
        }

        // The per-list baseline from hmLastNRes wins over the thread's own; e.g. 120 responses
        // against a baseline of 100 show a difference of 20.
        Integer LastNRes = (hmLastNRes != null) ? (Integer)hmLastNRes.get(thread) : null;
        int nLastNRes = LastNRes != null
            ? LastNRes.intValue() : thread.getLastNRes();
        if (nThreadNumber >= 0 && nRes - nLastNRes > 0) {
            row[RESNUMDIFF] = String.valueOf(nRes - nLastNRes);
        } else if (bUpdate) {
            row[RESNUMDIFF] = null;
        }

        boolean bNot924 = !thread.isThread924();

        // Each format is locked while used, since the objects are shared by all lists and their
        // workers; threads for which isThread924 is true show a fixed label instead of the
        // birthday.
        synchronized(V2CThreadList.dfCommon) {
            long ltBirthDay = thread.getBirthday();
            if (ltBirthDay > 0) {
                row[BIRTHDAY] = bNot924
                    ? ((bInDialog ? dfCommonN : dfCommon)).format(new Date(ltBirthDay))
                    : "[スレッド924]";
            }

            long tFirst = thread.getTFirst();
            if (tFirst > 0) {
                row[FIRSTTIME] = dfCommon.format(new Date(tFirst));
            } else if (bUpdate) {
                row[FIRSTTIME] = null;
            }

            tFirst = thread.getTLast();
            if (tFirst > 0) {
                row[LASTTIME] = dfCommon.format(new Date(tFirst));
            } else if (bUpdate) {
                row[LASTTIME] = null;
            }
        }

        synchronized(V2CThreadList.dfCommonW) {
            long tLastGet = thread.getTLastGet();
            if (tLastGet > 0) {
                row[GETTIME] = dfCommonW.format(new Date(tLastGet));
            } else if (bUpdate) {
                row[GETTIME] = null;
            }

            long tLastWrite = thread.getTLastWrite();
            if (tLastWrite > 0) {
                row[WRITETIME] = dfCommonW.format(new Date(tLastWrite));
            } else if (bUpdate) {
                row[WRITETIME] = null;
            }
        }

        // Threads for which isThread924 is true get no speed or average time cells.
        if (bNot924) {
            row[SPEED] = speedString(thread);
            row[AVGTIME] = averageTimeString(thread);
        }

        row[LOGSIZE] = logSizeString(thread);

        if (!bUpdate) {
            row[DAT] = thread.getDatName();
            V2CBoardItem boardItem = thread.getBoardItem();
            row[BOARD] = boardItem.getName();
            row[BBS] = boardItem.getBBS().getName(boardItem);

            // the thread item itself is kept after the displayed columns
            row[MAXCOLNUM] = thread;
            int nFavoriteRegister = V2CFavoritePanel.numFavoriteRegister(thread);
            if (nFavoriteRegister > 0) {
                row[FAVCOUNT] = String.valueOf(nFavoriteRegister);
            }
        }
    }

    /**
     * Recounts favorite registrations for every underlying row.
     */
    void favoriteRegistrationChanged() {
        int nCount = vtlTableModel.getRowCount(true);
        for (int r = 0; r < nCount; ++r) {
            V2CThreadItem th = vtlTableModel.getThreadItem(r, true);
            favoriteRegistrationChanged(r, th);
        }
    }

    void favoriteRegistrationChanged(V2CThreadItem th) {
        int nRow0 = vtlTableModel.getRowIndexOf(th, true);
        if (nRow0 < 0) { return; }
        favoriteRegistrationChanged(nRow0, th);
    }

    /**
     * Writes the count into the underlying row, or null when unregistered, and fires a row update
     * only while showing and the FAVCOUNT column is displayed.
     */
    void favoriteRegistrationChanged(int r, V2CThreadItem th) {
        Object[] row = vtlTableModel.getRow(r, true);
        int nFavoriteRegister = V2CFavoritePanel.numFavoriteRegister(th);
        String sCount = (nFavoriteRegister > 0)
            ? String.valueOf(nFavoriteRegister) : null;
        row[FAVCOUNT] = sCount;
        final int nRow = vtlTableModel.getRowIndexOf(th);
        if (isShowing() && vtlTableModel.isRawColumnDisplayed(FAVCOUNT) && nRow >= 0) {
            if (SwingUtilities.isEventDispatchThread()) {
                vtlTableModel.fireTableRowsUpdated(nRow, nRow);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        vtlTableModel.fireTableRowsUpdated(nRow, nRow);
                    }
                });
            }
        }
    }

    /**
     * Returns the thread only when exactly one row is selected.
     */
    V2CThreadItem getSelectedThread() {
        V2CThreadItem[] selectedThreads = getSelectedThreads();
        return (selectedThreads != null && selectedThreads.length == 1)
            ? selectedThreads[0] : null;
    }

    /**
     * Returns null rather than an empty array when nothing is selected.
     */
    V2CThreadItem[] getSelectedThreads() {
        int[] selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) { return null; }

        V2CThreadItem[] selectedThreads = new V2CThreadItem[selectedRows.length];
        for (int i = 0; i < selectedThreads.length; ++i) {
            selectedThreads[i] = vtlTableModel.getThreadItem(selectedRows[i]);
        }
        return selectedThreads;
    }

    /**
     * Opens threads with new responses, at most nMaxOpenAllThreads of them, taking them in the
     * model's order.
     */
    void openThreadsWithNewRes(boolean bBackground) {
        ArrayList alNewResThreads =
            vtlTableModel.getThreadsWithNewRes();
        int nSize = Math.min(alNewResThreads.size(), nMaxOpenAllThreads);
        if (nSize == 0) { return; }

        V2CThreadItem[] vThreads = new V2CThreadItem[nSize];
        for (int i = 0; i < nSize; ++i) {
            vThreads[i] = (V2CThreadItem)alNewResThreads.get(i);
        }
        V2CThreadItem.open(vThreads, true, bBackground);
    }

    /**
     * Selects the row under the point, when there is one, before opening.
     */
    void selectAndOpenThread(boolean bBackground, boolean bUnreadOnly,
                             boolean bNewThread, Point p) {
        int row = rowAtPoint(p);
        if (row < 0) { return; }
        changeSelection(row, 0, false, false);
        openSelectedThreads(bBackground, bUnreadOnly, bNewThread);
    }

    /**
     * Subclasses return false for threads whose title must be hidden; hidden threads are not
     * opened and show their NG display string.
     */
    boolean getThreadVisibility(V2CThreadItem th) { return true; }

    void openSelectedThreads(boolean bBackground, boolean bUnreadOnly) {
        openSelectedThreads(bBackground, bUnreadOnly, false);
    }

    void openSelectedThreads(
        boolean bBackground, boolean bUnreadOnly,
        V2CSingleTabbedPane singleTabbedPane) {
        openSelectedThreads(bBackground, bUnreadOnly, false, singleTabbedPane);    
    }

    void openSelectedThreads(
        boolean bBackground, boolean bUnreadOnly, boolean bNewThread) {
        openSelectedThreads(bBackground, bUnreadOnly, bNewThread, null);
    }

    /**
     * With a single selected thread, a single-thread view pane and more than one child pane, the
     * thread opens into that pane's selected tab, or into the pane itself when it has no selected
     * panel. Otherwise hidden threads are nulled out of the array and the rest open together, if
     * any remain.
     */
    void openSelectedThreads(
        boolean bBackground, boolean bUnreadOnly, boolean bNewThread,
        V2CSingleTabbedPane singleTabbedPane) {
        V2CThreadItem[] selectedThreads = getSelectedThreads();
        if (selectedThreads == null) { return; }

        V2CThreadViewPane displayPane = V2CMain.getDisplayPane();
        if (singleTabbedPane instanceof V2CSingleThreadViewPane &&
            selectedThreads.length == 1 && displayPane.getChildPaneCount() > 1) {
            V2CThreadItem th = selectedThreads[0];

            if (getThreadVisibility(th)) {
                V2CThreadOpenRequest threadOpenRequest = new V2CThreadOpenRequest();
                threadOpenRequest.setOpenBackground(bNewThread);

                V2CPanel selectedPanel = singleTabbedPane.getSelectedPanel();
                if (selectedPanel != null) {
                    threadOpenRequest.setTabIndex(displayPane.indexOfPanel(selectedPanel));
                } else {
                    threadOpenRequest.setPaneIndex(displayPane.getSinglePaneIndex(singleTabbedPane));
                }
                
                V2CThreadPanel.open(th, bBackground, bUnreadOnly, threadOpenRequest);
            }
        } else {
            boolean bVisibleOne = false;
            for (int i = 0; i < selectedThreads.length; ++i) {
                if (!getThreadVisibility(selectedThreads[i])) {
                    selectedThreads[i] = null;
                } else {
                    bVisibleOne = true;
                }
            }
            if (bVisibleOne) {
                V2CThreadItem.open(
                    selectedThreads, bBackground, bUnreadOnly, bNewThread);
            }
        }
    }

    /**
     * Opens the formal URL of each visible selected thread in the external browser.
     */
    void openSelectedThreadOutside() {
        V2CThreadItem[] selectedThreads = getSelectedThreads();
        if (selectedThreads == null) { return; }
        for (int i = 0; i < selectedThreads.length; ++i) {
            V2CThreadItem th = selectedThreads[i];
            if (th != null && getThreadVisibility(th)) {
                V2CMiscUtil.openLinkOutside(th.getFormalURLString());
            }
        }
    }

    /**
     * Uses the selection when requested and present, otherwise every displayed thread; only
     * threads with fetched responses are searched, and with none a beep and a warning follow.
     */
    void logSearch(boolean bSelection) {
        V2CThreadItem[] vp = null;
        if (bSelection) {
            vp = getSelectedThreads();
            if (vp == null) { bSelection = false; }
        } 
        if (!bSelection) {
            ArrayList alp = getThreadItems();
            if (alp == null) { return; }
            vp = (V2CThreadItem[])alp.toArray(new V2CThreadItem[alp.size()]);
        }

        ArrayList vps = new ArrayList();
        for (int i = 0; i < vp.length; ++i) {
            V2CThreadItem th = vp[i];
            if (th.getNResGet() > 0) { vps.add(th); }
        }
        if (vps.size() > 0) {
            V2CLogSearchPanel.showPanel(
                (V2CThreadItem[])vps.toArray(new V2CThreadItem[vps.size()]),
                bSelection ? "スレ一覧の選択スレ" : "スレ一覧");
        } else {
            Toolkit.getDefaultToolkit().beep();
            V2CSwingUtil.showWarningMessage("取得しているスレッドがありません。");
        }
    }

    void selectAndOpenBoard(boolean bBBSCGI, boolean bBackground, Point p) {
        int row = rowAtPoint(p);
        if (row < 0) { return; }
        changeSelection(row, 0, false, false);
        openBoardOfSelectedThreads(bBBSCGI, bBackground);
    }

    /**
     * Does nothing in a board list. Several selected threads open their distinct boards, but not
     * when there are more than nMaxOpenBoards (20) of them, which shows an error instead.
     */
    void openBoardOfSelectedThreads(boolean bBBSCGI, boolean bBackground) {
        if (this instanceof V2CBoardList) { return; }
        V2CThreadItem[] selectedThreads = getSelectedThreads();
        if (selectedThreads == null || selectedThreads.length == 0) { return; }
        if (selectedThreads.length == 1) {
            V2CBoardItem boardItem;
            V2CThreadItem th = selectedThreads[0];
            if (th != null && (boardItem = th.getBoardItem()) != null) {
                boardItem.open(bBBSCGI, bBackground);
            }
        } else {
            ArrayList alBoardItems = new ArrayList(selectedThreads.length);
            V2CBoardItem boardItem;
            V2CThreadItem th;
            for (int i = 0; i < selectedThreads.length; ++i) {
                th = selectedThreads[i];
                if (th != null && (boardItem = th.getBoardItem()) != null &&
                    !alBoardItems.contains(boardItem)) {
                    alBoardItems.add(boardItem);
                }
            }
            if (alBoardItems.size() > nMaxOpenBoards) {
                V2CSwingUtil.showErrorMessage(V2CJStr.getTooManyOpenBoardsMessage(
                        nMaxOpenBoards));
                return;
            }
            for (int i = 0; i < alBoardItems.size(); ++i) {
                boardItem = (V2CBoardItem)alBoardItems.get(i);
                boardItem.open(bBBSCGI, bBackground);
            }
        }
    }

    /**
     * Scans from the row after the selection to the end, then wraps from row 0. Without
     * bResetSelection the wrap includes the selected row: with row 5 selected out of 10 it scans
     * 6..9 and then 0..5; with it, 6..9 and then 0..4. When nothing is found and
     * bSearchAnotherTabbedPane is set, the other thread list panes are searched.
     */
    boolean openNextThreadWithNewRes(
            boolean bBackground, boolean bThreadUnreadOnly, 
            boolean bSearchAnotherTabbedPane, boolean bResetSelection, 
            V2CSingleTabbedPane singleTabbedPane) {
        
        int startIndex = getSelectedRow();
        if (0 > startIndex) { startIndex = -1; }
        int range = getRowCount();

        for (int c = startIndex + 1; c < range; c++) {
            if (openThreadWithSomethingNew(
                    c,
                    bBackground, bThreadUnreadOnly, bResetSelection,
                    singleTabbedPane)) { return true; }
        }

        if (!bResetSelection) { startIndex++; }
        for (int c = 0; c < startIndex; c++) {
            if (openThreadWithSomethingNew(
                    c,
                    bBackground, bThreadUnreadOnly, bResetSelection,
                    singleTabbedPane)) { return true; }
        }

        if (bSearchAnotherTabbedPane) { openNextThreadWithNewResG(
                bBackground, bThreadUnreadOnly, this, singleTabbedPane); }

        return false;
    }

    /**
     * Low-priority threads are skipped. In reset mode only the unread flag counts; otherwise
     * uncached responses or, depending on bThreadUnreadOnly, an undisplayed or unread state. A
     * match is selected, scrolled to and opened.
     */
    private boolean openThreadWithSomethingNew(
            int targetIndex,
            boolean bBackground, boolean bThreadUnreadOnly,
            boolean bResetSelection,
            V2CSingleTabbedPane singleTabbedPane) {

        V2CThreadItem thread = vtlTableModel.getThreadItem(targetIndex);

        if (null != thread && !thread.isLowPriority()) {

            boolean bNewRes = false;
            boolean bUnread = false;

            if (bResetSelection) {
                bUnread = thread.getUnread();
            } else {
                bNewRes = 0 < thread.getNResNotCached(true);

                bUnread = bThreadUnreadOnly ?
                        thread.notDisplayedAll() : thread.getUnreadAndUndisplayed();
            }

            if (bNewRes || bUnread) {
                // 選択範囲を見せつつ選択。
                getSelectionModel().setSelectionInterval(targetIndex,
                                                         targetIndex);
                scrollToRow(targetIndex);

                openSelectedThreads(bNewRes, bBackground, singleTabbedPane);

                return true;
            }
        }
        return false;
    }

    /**
     * Moves threads with fetched logs to the front of the array in place and deletes only those.
     */
    void deleteSelectedLogs() {
        V2CThreadItem[] selectedThreads = getSelectedThreads();
        if (selectedThreads == null || selectedThreads.length == 0) { return; }

        int nSize = 0;
        for (int i = 0; i < selectedThreads.length; ++i) {
            V2CThreadItem th = selectedThreads[i];
            if (th != null && th.getNResGet() > 0) {
                if (i > nSize) { selectedThreads[nSize] = selectedThreads[i]; }
                nSize++;
            }
        }

        if (nSize == 0) { return; }
        for (int i = 0; i < nSize; ++i) {
            V2CThreadItem th = selectedThreads[i];
            th.tryDeleteLog(false);
        }
    }

    void removeSelectedThreadsFromHistory() {
        V2CThreadItem[] vp = getSelectedThreads();
        if (vp == null) { return; }
        V2CThreadItem th;
        for (int i = 0; i < vp.length; ++i) { 
            th = vp[i];
            if (th != null) { V2CThreadViewHistory.deleteFromHistory(th); }
        }
    }

    void deleteThreadFromFavorite(V2CThreadItem thread) {
        V2CFavoritePanel.removeThreadItem(thread);
    }

    void deleteSelectedThreadsFromFavorite() {
        V2CThreadItem[] vp = getSelectedThreads();
        if (vp == null) { return; }
        V2CThreadItem th;
        for (int i = 0; i < vp.length; ++i) { 
            th = vp[i];
            if (th != null) { deleteThreadFromFavorite(th); }
        }
    }

    void createNewThread() {
        V2CThreadItem[] vp = getSelectedThreads();
        if (vp == null || vp.length != 1) { return; }
        vp[0].getBoardItem().createNewThread();
    }

    V2CBoardItem getSelectedBoard() {
        V2CThreadItem[] vp = getSelectedThreads();
        return (vp != null && vp.length == 1) ? vp[0].getBoardItem() : null;
    }

    void openSelectedBoardOutside() {
        V2CThreadItem[] vp = getSelectedThreads();
        if (vp == null || vp.length != 1) { return; }
        V2CMiscUtil.openLinkOutside(vp[0].getBoardItem().getURLString());
    }

    abstract void listAllThread();

    /**
     * Restricts the model to the selected threads.
     */
    void hideUnselectedThread() {
        vtlTableModel.setFilterdThreads(getSelectedThreads());
    }

    void toggleHideDatOchi() {
        if (bShowAllThreads) { hideDatOchi(); }
        else { listAllThread(); }
    }

    /**
     * Skipped while another update holds the updating flag; the flag is released even when
     * displayList throws.
     */
    void hideDatOchi() {
        if (setUpdating(true, false, false)) {
            bShowAllThreads = false;
            try {
                displayList(false);
            } finally {
                setUpdating(false, false, false);
            }
        }
    }

    /**
     * Only boards in which a thread's status actually changed are notified; local boards also
     * rebuild their subject file and reload their open board list.
     */
    void setDatOchi(boolean bDatOchi) {
        V2CThreadItem[] vp = getSelectedThreads();
        if (vp == null) { return; }

        HashSet vhsBoards = new HashSet();
        V2CThreadItem thread;
        for (int i = vp.length - 1; i >= 0; --i) {
            thread = vp[i];
            if (thread == null) { continue; }
            if (thread.setDatOchi(bDatOchi)) {
                vhsBoards.add(thread.getBoardItem());
            }
        }
        if (vhsBoards.size() > 0) {
            V2CBoardItem boardItem;
            for (Iterator it = vhsBoards.iterator(); it.hasNext(); ) {
                boardItem = (V2CBoardItem)it.next();
                boardItem.threadStatusChanged();
                if (boardItem.isLocalBoard()) {
                    boardItem.createLocalSubjectFile();
                    V2CBoardList boardList = V2CBoardList.getBoardList(boardItem);
                    if (boardList != null) { boardList.checkList(false); }
                }
            }
        }
    }

    V2CListTableModel getListTableModel() {
        return vtlTableModel;
    }

    void resetThreadTitleKeyword() {
        vtlTableModel.resetThreadTitleKeyword();
    }

    /**
     * Marks the list as filtered and shows the reset display button.
     */
    void filterThreadWithKW() {
        vtlTableModel.filterThreadWithKW();
        bFiltered = true;
        V2CThreadListPane.setResetDisplayButton(true);
    }

    /**
     * A column whose model index differs from its view position has been moved. The widths are
     * read by real index; other lists are refreshed when anything changed, while this list is
     * refreshed only after a move, since its widths already match. Lists in dialogs keep their
     * widths.
     */
    void rememberColumnWidth() {
        if (bInDialog) { return; }
        TableColumnModel columnModel = getColumnModel();
        int nColumnCount = columnModel.getColumnCount();
        TableColumn column;
        int[] nColumnIndices = new int[nColumnCount];
        boolean bWidthChanged = false;
        boolean bColumnMoved = false;

        for (int i = 0; i < nColumnCount; ++i) {
            column = columnModel.getColumn(i);
            nColumnIndices[i] = column.getModelIndex();
            if (nColumnIndices[i] != i) {
                bColumnMoved = true;
            }
            int nColIndex = vtlTableModel.getRealIndex(nColumnIndices[i]);
            int nWidth = column.getWidth();
            if (nlColWidth[nColIndex] != nWidth) {
                bWidthChanged = true;
                nlColWidth[nColIndex] = nWidth;
            }
        }

        if (bColumnMoved) {
            vtlTableModel.columnReordered(nColumnIndices);
        }

        if (bWidthChanged || bColumnMoved) {
            synchronized (V2CThreadList.hmThreadList) {
                V2CThreadList.TLIterator it = V2CThreadList.getTLIterator();
                while (it.hasNext()) {
                    V2CThreadList list = it.next();
                    if (bColumnMoved || list != this) {
                        list.setColumnState(bColumnMoved);
                    }
                }
            }
        }
    }

    /**
     * Address bar text of the row's thread, or null for rows without one.
     */
    String getRowURLString(int row) {
        V2CThreadItem th = vtlTableModel.getThreadItem(row);
        return (th != null) ? th.getAddressBarString() : null;
    }

    /**
     * "Add" needs a list and adds its selection to the replay list; the other commands act on the
     * replay list regardless of the list, and unknown commands do nothing.
     */
    static void performReplayAction(String sCmd, V2CThreadList tl) {
        if (sCmd == null) { return; }
        if (tl != null && sCmd.equals("Add")) {
            V2CThreadPanel.addToReplayList(tl.getSelectedThreads());
        } else if (sCmd.equals("Show")) {
            V2CThreadPanel.showReplayList();
        } else if (sCmd.equals("Clear")) {
            V2CThreadPanel.clearReplayList();
        } else if (sCmd.equals("Get")) {
            V2CThreadPanel.getMiniLiveThread();
        }
    }

    /**
     * A thread popup works on all selected threads; a board popup needs exactly one selection and
     * works on its board.
     */
    void showSendToFolderMenu() {
        V2CThreadItem[] selectedThreads = getSelectedThreads();
        if (selectedThreads == null ||
            !bThreadPopup && selectedThreads.length != 1) {
            return;
        }
        Object objUsedForCheck =
            bThreadPopup ? (Object)selectedThreads :
            (Object)selectedThreads[0].getBoardItem();
        V2CPopupListener.showPopup(
            new V2CSendToFolderMenu(objUsedForCheck), null, this);
    }

    /**
     * Log deletion and favorite registration are enabled for several threads or a single thread
     * with fetched responses; the other removal actions are enabled for several threads or a
     * thread actually registered.
     */
    void checkBeforePopup(V2CThreadItem[] vPopupThreads, JPopupMenu popupMenu) {
        if (vPopupThreads == null || vPopupThreads.length == 0) { return; }
        V2CThreadItem th = vPopupThreads[0];
        boolean bDeletable = vPopupThreads.length > 1 ||
            th != null && th.getNResGet() > 0;
        V2CAction.setEnabled("DeleteLogM", bDeletable);
        V2CAction.setEnabled("AddToFavoriteM", bDeletable);
        V2CAction.setEnabled("DeleteFavoriteThreadM",
                vPopupThreads.length > 1 ||
                th != null && V2CFavoritePanel.numFavoriteRegister(th) > 0);
        V2CAction.setEnabled("RemoveFromThreadViewHistory",
                vPopupThreads.length > 1 || V2CThreadViewHistory.contains(th));
        V2CAction.setEnabled("SendToFolder", !bThreadPopup ||
                             V2CSendToFolderMenu.checkItem(vPopupThreads));
        V2CAction.setSelected("ToggleThreadTransparentHide",
                              V2CBoardList.bThreadHideTransparent);
        V2CThreadLabelMenu.setSelectedThread(vPopupThreads, popupMenu);
    }

    int getTitleColumnIndex() {
        return vtlTableModel.getColumnIndex(TITLE);
    }

    boolean isNewThread(V2CThreadItem th) { return false; }

    /**
     * Only opens inside the table over a row and a column; an unselected row under the pointer
     * replaces the selection, and the BOARD column shows the board menu instead of the thread
     * menu.
     */
    void showPopup(MouseEvent e, Point p) {
        int x0 = p.x;
        int y0 = p.y;
        if (!isPointerInside(p)) { return; }

        int nRow = rowAtPoint(p);
        if (nRow < 0) { return; }

        int nColumn = columnAtPoint(p);
        nColumn = convertColumnIndexToModel(nColumn);
        if (nColumn < 0) { return; }

        if (e != null) { e.consume(); }

        if (!isRowSelected(nRow)) { changeSelection(nRow, 0, false, false); }

        bThreadPopup = (vtlTableModel.getRealIndex(nColumn) != BOARD);

        JPopupMenu popupMenu = V2CMain.getPopupMenu(
                bThreadPopup ? "ThreadList" : "ThreadListBoardMenu");
        if (popupMenu == null) { return; }

        int[] rows = getSelectedRows();
        V2CThreadItem[] vPopupThreads = new V2CThreadItem[rows.length];
        for (int i = 0; i < vPopupThreads.length; ++i) {
            vPopupThreads[i] = vtlTableModel.getThreadItem(rows[i]);
        }
        checkBeforePopup(vPopupThreads, popupMenu);
        if (bThreadPopup && bExpandDelPMItems) {
            V2CSwingUtil.expandMenuOfName(popupMenu, "削除");
        }

        V2CPopupListener.showPopup(popupMenu, e, this, x0, y0);
    }

    void doSortColumn(int column) { doSortColumn(column, false); }

    /**
     * Keeps the selection by thread identity across the sort: with every row selected, all rows
     * are selected again; otherwise each row whose thread was selected is selected again,
     * comparing each row against each remembered thread.
     */
    void doSortColumn(int column, boolean bForce) {
        V2CThreadListTableModel model = vtlTableModel;
        int nRowCount = model.getRowCount();
        if (nRowCount == 0) { return; }

        int[] rows = getSelectedRows();
        int nLength = rows.length;
        boolean bAllRowsSelected = nLength == nRowCount;
        V2CThreadItem[] vSelectedThreads =
            bAllRowsSelected ? null : new V2CThreadItem[nLength];
        if (!bAllRowsSelected) {
            for (int i = 0; i < nLength; ++i) {
                vSelectedThreads[i] = model.getThreadItem(rows[i]);
            }
        }

        if (bForce) {
            model.sort0(column);
        } else {
            model.sort(column);
        }

        if (nLength == 0) { return; }
        if (bAllRowsSelected) {
            setRowSelectionInterval(0, nRowCount - 1);
            return;
        }
        clearSelection();
        V2CThreadItem th;
        for (int i = 0; i < nRowCount; ++i) {
            th = model.getThreadItem(i);
            for (int j = 0; j < nLength; ++j) {
                if (th == vSelectedThreads[j]) {
                    addRowSelectionInterval(i, i);
                    break;
                }
            }
        }
    }

    /**
     * Draws through the header's default renderer and colors the default sort column. The default
     * renderer component is shared by all columns, so the other columns are set back to
     * cHeaderTextFG. Dialog lists and Vista headers are not recolored.
     */
    private class HeaderRenderer
        extends DefaultTableCellRenderer implements UIResource {
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
            TableCellRenderer defaultRenderer =
                getTableHeader().getDefaultRenderer();
            defaultRenderer.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);
            Component comp = (Component)defaultRenderer;

            if (!bInDialog && !V2CSwingUtil.needsVistaTableHeader()) {
                V2CThreadListDefaultSort dSort = ((V2CThreadList)table).getDefaultSort();
                if (dSort != null) {
                    int nColumnIndex = dSort.getColumn();
                    if (nColumnIndex >= 0 &&
                        column == vtlTableModel.getColumnIndex(nColumnIndex)) {
                        comp.setForeground(
                            dSort.isAscending()
                            ? cAscending : cDescending);
                    } else {
                        comp.setForeground(cHeaderTextFG);
                    }
                }
            }
            return comp;
        }
    }

    /**
     * hasNext holds the next live list in tlNext and removes map entries whose list was collected;
     * next throws unless a preceding hasNext returned true.
     */
    static class TLIterator {

        Iterator itThreadList;
        V2CThreadList tlNext;

        TLIterator() {
            itThreadList = hmThreadList.values().iterator();
        }

        public boolean hasNext() {
            if (tlNext != null) { return true; }
            while (itThreadList.hasNext()) {
                Object o = ((Reference)itThreadList.next()).get();
                if (o instanceof V2CThreadList) {
                    tlNext = (V2CThreadList)o;
                    return true;
                }
                itThreadList.remove();
            }
            return false;
        }

        public V2CThreadList next() {
            if (tlNext == null) { throw new NoSuchElementException(); }
            V2CThreadList list = tlNext;
            tlNext = null;
            return list;
        }
    }

    /**
     * A simple click is button 1 with no modifier keys. A release after two or more drag events,
     * or any other release that is not a plain click, saves widths and column order instead of
     * sorting. Lists with bNextThreadList set ignore header popups and width saving.
     */
    private class TableHeaderListener extends MouseInputAdapter {
        static final int ONMASK =
                MouseEvent.BUTTON1_DOWN_MASK;
        static final int OFFMASK =
                MouseEvent.SHIFT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK |
                MouseEvent.META_DOWN_MASK | MouseEvent.ALT_DOWN_MASK |
                MouseEvent.ALT_GRAPH_DOWN_MASK;

        int nDragCount;
        boolean bSimpleClick;

        public void mouseDragged(MouseEvent e) { ++nDragCount; }

        public void mousePressed(MouseEvent e) {
            nDragCount = 0;
            bSimpleClick = ((e.getModifiersEx() & (ONMASK|OFFMASK)) == ONMASK);

            if (bNextThreadList) { return; }
            if (e.isPopupTrigger()) { showPopup(e); }
            // Any press that is not a simple click cancels a column drag.
            if (!V2CSwingUtil.isSimpleClick(e)) {
                Component component = e.getComponent();
                if (component instanceof JTableHeader) {
                    ((JTableHeader)component).setDraggedColumn(null);
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            boolean bNextThreadList1 = bNextThreadList;
            if (e.isPopupTrigger()) {
                if (!bNextThreadList1) { showPopup(e); }
            } else {
                if (e.getClickCount() < 1 || nDragCount >= 2 || !bSimpleClick) {
                    if (!bNextThreadList1) { rememberColumnWidth(); }
                    return;
                }
                int nColumn = getColumnModel().getColumnIndexAtX(e.getX());
                sortColumn(nColumn);
            }
        }

        /**
         * Remembers the model column under the pointer for setInactiveColumn and ticks the toggle
         * when that column is already inactive; lists in dialogs get no header popup.
         */
        private void showPopup(MouseEvent e) {
            if (bInDialog) { return; }

            JPopupMenu popupMenu = V2CMain.getPopupMenu("ThreadListHeader");
            if (popupMenu == null) { return; }

            nPopupMenuColumn =
                convertColumnIndexToModel(columnAtPoint(e.getPoint()));
            if (nPopupMenuColumn < 0) { return; }

            V2CAction.setSelected("ToggleInactiveColumn",
                    vtlTableModel.getRealIndex(nPopupMenuColumn)
                    == nInactiveColumnIndex);
            V2CPopupListener.showPopup(popupMenu, e,
                                       e.getComponent(), e.getX(), e.getY());
        }
    }

    class PopupListener extends TitlePopupListener {

        boolean isActiveColumn(int nColumn) {
            return nColumn >= 0 &&
                vtlTableModel.getRealIndex(nColumn) != nInactiveColumnIndex;
        }

        /**
         * "ON" opens in a new tab and "BN" in a new tab in the background; any other action opens
         * normally. A click on the BOARD column outside a board list opens boards instead of
         * threads.
         */
        void doClickAction(
            MouseEvent e, int row, int nCurrentColumn) {
            boolean bBoardColumn =
                !(V2CThreadList.this instanceof V2CBoardList) &&
                nCurrentColumn == vtlTableModel.getColumnIndex(BOARD);
            boolean bNewTab = false;
            boolean bBackground = false;
            String sAction = V2CMouseClickManager.checkClickAction("G", e);
            if (sAction != null) {
                if (sAction.equals("ON")) {
                    bNewTab = true;
                } else if (sAction.equals("BN")) {
                    bNewTab = true;
                    bBackground = true;
                }
                if (bBoardColumn) {
                    openBoardOfSelectedThreads(true, bNewTab);
                } else {
                    openSelectedThreads(true, bNewTab, bBackground);
                }
            }
        }

        PopupListener() { super(); }
    }

    private final class ThreadListRenderer extends ListItemRenderer {
        ThreadListRenderer() { super(); }

        /**
         * Left-aligns the text columns and right-aligns the numbers. Hidden titles show the NG
         * string in the hidden color, and the count of responses to get turns red when positive.
         * Unselected rows alternate cOddBG and cEvenBG, new non-local threads use cNewItemBG, and
         * a thread label color overrides the title background.
         */
        public Component getTableCellRendererComponent(
            JTable table, Object obj, boolean bSelected, boolean bHasFocus,
            int nRow, int nColumn) {
            super.getTableCellRendererComponent(table, obj, bSelected, bHasFocus, nRow, nColumn);

            int nRealIndex = vtlTableModel.getRealIndex(nColumn);
            boolean bTitleColumn = nRealIndex == TITLE;
            setHorizontalAlignment(
                bTitleColumn || nRealIndex == DAT || nRealIndex == BOARD ||
                nRealIndex == BBS || nRealIndex == EXCLAM
                ? LEFT : RIGHT);

            V2CThreadItem thread = vtlTableModel.getThreadItem(nRow);
            boolean bSkip = false;
            if (bTitleColumn) {
                bSkip = !getThreadVisibility(thread);
            }
            if (bTitleColumn && !bSkip && obj instanceof V2CThreadTitleHolder) {
                vHighlightRegion =
                    ((V2CThreadTitleHolder)obj).checkHighlight(thread);
            }
            if (bSkip) {
                setForeground(cHiddenItemFG);
            } else if (!bSelected) {
                setForeground(cTextFG);
            }
            if (nRealIndex == RESNUMNEW) {
                int nTotalRes = thread.getNRes();
                if (nTotalRes > 0) {
                    int nResNotCached = thread.getNResToGet();
                    if (nTotalRes > 0 && nResNotCached > 0) {
                        setForeground(Color.RED);
                    }
                }
            }

            boolean bArrivalTime = bNextThreadList && nRealIndex == BIRTHDAY;

            Color bg = null;
            if (!bSelected || nRealIndex == EXCLAM || bArrivalTime) {
                if ((bApplyNIBGToAllColumn || nColumn == 0) &&
                    isNewThread(thread) && !thread.isLocalThread()) {
                    bg = cNewItemBG;
                } else {
                    if (!bSelected || bArrivalTime) {
                        bg = (nRow % 2 == 0) ? cOddBG : cEvenBG;
                    }
                }
            }
            if (nRealIndex == TITLE) {
                V2CThreadLabel threadLabel = thread.getThreadLabel();
                if (threadLabel != null) { bg = threadLabel.getColor(); }
            }
            if (bg != null) {
                setBackground(bg);
                if (bSelected) { setForeground(cTextFG); }
            }

            if (bArrivalTime) {
                long ltBirthDay = thread.getBirthday();
                Color fg;
                // Birthdays more than 24 hours before ltOriginalBirthday are gray, and those after
                // ltRecentTime red when it is set.
                if (ltBirthDay < ltOriginalBirthday - 24*60*60*1000) {
                    fg = Color.GRAY;
                } else if (ltRecentTime > 0 && ltBirthDay > ltRecentTime) {
                    fg = Color.RED;
                } else {
                    fg = cTextFG;
                }
                setForeground(fg);
            }
            if (bSkip) {
                setText(thread.getNGDisplayString());
            }

            setIcon(nRealIndex == EXCLAM && thread.getNResGet() > 0
                    ? thread.getIcon() : null);

            return this;
        }
    }

    /**
     * Fetches threads one by one on its own thread, reporting progress and stopping on offline
     * mode, interrupts, detachment, the overall round allowance or the per-run limit from
     * getRoundInterval.
     */
    private class RoundThread extends Thread {
        final ArrayList alThreadItems;
        boolean bNormalExit = true;

        RoundThread(ArrayList alThreadItems) {
            this.alThreadItems = alThreadItems;
            // threads shown in active panels are rounded first
            V2CThreadPanel[] activePanels = V2CThreadPanel.getActivePanels();
            // Walks the active panels from last to first so the first panel's thread ends at the
            // front; a thread at index 0 is already first, and one not in the list (-1) is
            // ignored.
            for (int i = activePanels.length - 1; i >= 0; --i) {
                V2CThreadItem th = activePanels[i].getThreadItem();
                int nIndex = alThreadItems.indexOf(th);
                if (nIndex > 0) {
                    alThreadItems.remove(nIndex);
                    alThreadItems.add(0, th);
                }
            }
        }

        /**
         * Each open request is queued on the event thread with this object to wait on, then run
         * waits for it. It stops when the list was detached, moves on after success or when the
         * thread was already updating, and otherwise retries up to 50 times, 200 ms apart.
         * Progress counts a thread even when its retries run out.
         */
        public synchronized void run() {
            ArrayList alThreadItems = this.alThreadItems;
            int nSize = alThreadItems.size();
            int nRoundInterval = getRoundInterval();
            boolean bIsThreadTabList = isThreadTabList();
            int nRemaining = nRoundInterval;
            for (int i = 0; i < nSize; ++i) {
                if (!V2CMain.isOnlineMode()) { return; }
                V2CThreadItem thread = (V2CThreadItem)alThreadItems.get(i);
                if (thread.getNResNotCached(!bIsThreadTabList) == 0) { continue; }

                int nRetry = 0;
                while (nRetry < 50) {
                    V2CThreadOpenRequest request = new V2CThreadOpenRequest();
                    request.setWaitObject(this);
                    request.setOpenBackground(true);
                    V2CSwingUtil.openThreadLater(thread, true, true, request);
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (bDetouched) {
                        bNormalExit = false;
                        return;
                    }
                    if (request.getSetUpdSucc() || request.getWasUpdating()) {
                        break;
                    }
                    try {
                        Thread.sleep(200L);
                        ++nRetry;
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                psProgState.addValue(1);
                if (!bPeriodicRounding) {
                    ++nRoundCount;
                }
                if (getRemainingRoundCount() <= 0) {
                    bNormalExit = false;
                    V2CSwingUtil.showMessageLater(
                        "巡回回数の限界に達しました。", "warning", 2);
                    return;
                }
                if (--nRemaining <= 0) {
                    bNormalExit = false;
                    V2CMain.setErrorMessage(
                        "一度に巡回できる回数（" + nRoundInterval
                        + "）の限界に達しました。");
                    return;
                }
            }
        }
    }

    /**
     * Thread item with its total response count taken before an auto update check.
     */
    private static class NResHolder {
        V2CThreadItem vThreadItem;
        int nRes0;
        NResHolder(V2CThreadItem thread, int nRes0) {
            vThreadItem = thread;
            this.nRes0 = nRes0;
        }
    }

    private static class UpdateListListener extends V2CPopupListener {
        UpdateListListener() {
            super("UpdateList");
        }

        /**
         * Enables and ticks the update menu items from the selected panel; when it is not a thread
         * list, every item is disabled and unticked.
         */
        void setupAction(MouseEvent e) {
            V2CPanel selectedPanel = V2CMain.getTablePane().getSelectedPanel();
            boolean bRoundEnabled = false;
            boolean bAutoUpdateCheckEnabled = false;
            boolean bMailEnabled = false;
            boolean bAutoUpdateSelected = false;
            boolean bMailSelected = false;
            boolean bPREnabled = false;
            boolean bPRSelected = false;

            if (selectedPanel instanceof V2CThreadList) {
                V2CThreadList thl = (V2CThreadList)selectedPanel;
                bRoundEnabled = thl.isRoundEnabled();
                bAutoUpdateCheckEnabled = thl.isAutoUpdateCheckEnabled();
                bMailEnabled = bAutoUpdateCheckEnabled && V2CSMTPUtil.isAddressDefined();
                boolean bAutoUpdateChecking = thl.isAutoUpdateChecking();
                boolean bMail = thl.bMail;
                bAutoUpdateSelected = bAutoUpdateChecking && !bMail;
                bMailSelected = bAutoUpdateChecking && bMail;
                bPREnabled = thl.isPREnabled();
                bPRSelected = thl.bPeriodicRounding;
            }
            V2CAction.setEnabled("RoundM", bRoundEnabled);
            V2CAction.setEnabled("UpdateAndRoundListM", bRoundEnabled);
            V2CAction.setEnabled("StartAutoUpdateCheck", bAutoUpdateCheckEnabled);
            V2CAction.setSelected("StartAutoUpdateCheck", bAutoUpdateSelected);
            V2CAction.setEnabled("AutoUpdateCheckAndMail", bMailEnabled);
            V2CAction.setSelected("AutoUpdateCheckAndMail", bMailSelected);
            V2CAction.setEnabled("PeriodicRound", bPREnabled);
            V2CAction.setSelected("PeriodicRound", bPRSelected);
        }

        /**
         * Releases outside the button do nothing. "lT" updates every list and "lR" rounds the
         * selected list. "lA" updates and then rounds the selected list. "lU" opens the top
         * history item when no list tab exists, otherwise updates the selected thread list or,
         * failing that, reloads the active RSS, image cache or text marker list.
         */
        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);
            Dimension size = e.getComponent().getSize();
            int x = e.getX();
            int y = e.getY();
            if (x < 0 || x >= size.width || y < 0 || y >= size.height) {
                // do nothing when clicked outside
                return;
            }

            String sAction = V2CMouseClickManager.checkClickAction("LR", e);
            if (sAction == null) { return; }

            if (sAction.equals("lT")) {
                updateAllThreadList();
            } else {
                V2CThreadList tl = V2CThreadList.getActivePanel();
                if (sAction.equals("lU")) {
                    if (V2CMain.getTablePane().getPanelCount() == 0) {
                        V2CThreadListHistory.openTopItem(null);
                    } else if (tl != null) {
                        tl.checkList(true);
                    } else {
                        V2CListTable table = V2CListTable.getActiveTable();
                        if (table instanceof V2CRSSEntryList) {
                            ((V2CRSSEntryList)table).openList(true);
                        } else if (table instanceof V2CImageCacheList) {
                            ((V2CImageCacheList)table).openList(false);
                        } else if (table instanceof V2CTextMarkerList) {
                            ((V2CTextMarkerList)table).openList(false);
                        }
                    }
                } else if (sAction.equals("lR")) {
                    if (tl != null) { tl.roundList(); }
                } else if (sAction.equals("lA")) {
                    if (tl != null) { tl.updateAndRoundList(); }
                }
            }
        }
    }
}
