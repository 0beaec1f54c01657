/*
 * Shows a board's archived-thread list (kako log warehouse) in a non-modal dialog, for 2ch-style
 * boards and for Shitaraba boards. The static entry point resolves the board from the invoking
 * component and fetches the archive's HTML index. It then builds either a list of archive folders
 * (KLWEntry) or, for Shitaraba, the thread items themselves. For folder lists, picking a folder in
 * the combo box starts a background thread (run) that downloads that folder's subject list and
 * hands the parsed threads to the table on the event thread. The field sTargetURL carries the
 * chosen URL into run, and vHttpThread tracks the current fetch so a newer choice can interrupt
 * it.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The panel is the dialog's content pane. It listens to both the folder combo box and the close
 * button, and acts as the Runnable for the background folder fetch.
 */
public class V2CKakoLogWarehouse extends JPanel implements ActionListener, Runnable {
    /**
     * The board whose archive is shown; fetched threads are looked up in and attached to this
     * item.
     */
    final V2CBoardItem vBoardItem;
    /**
     * The board URL actually used for fetching, possibly with a different server than the board
     * item's own URL; new thread items created in run are built with it.
     */
    final String sURL;
    JDialog jDialog;
    /**
     * Stays null unless the dialog was built in folder mode (bPre), so actionPerformed's
     * comparison against it only matches in that mode.
     */
    JComboBox jcbDirs;
    final V2CDialogBoardList vDialogBoardList;
    JScrollPane jScrollPane;
    JButton jbClose;

    /**
     * Written on the event thread in actionPerformed just before a new fetch thread starts, and
     * read once at the top of run.
     */
    String sTargetURL;
    /**
     * The latest fetch thread; it is cleared and interrupted when the user picks another folder.
     */
    Thread vHttpThread;

    /**
     * Returns silently when no board can be resolved, and after showing an error when fetching
     * fails or the board kind is unsupported. Otherwise it opens the dialog and registers its
     * thread list.
     */
    static void showKakoLogWarehouse(Component source) {
        V2CBoardItem vBoardItem = null;
        if (source instanceof V2CBoardTree) {
            vBoardItem = ((V2CBoardTree)source).getSelectedBoardItem();
        } else if (source instanceof V2CFavoritePanel) {
            Object item = ((V2CFavoritePanel)source).getSelectedItem();
            if (item instanceof V2CBoardItem) {
                vBoardItem = (V2CBoardItem)item;
            }
        } else if (source instanceof JMenuBar) {
            // From the menu bar the board comes from the active thread-list panel, which must be a
            // board's list rather than some other kind of list.
            V2CThreadList panel = V2CThreadList.getActivePanel();
            if (!(panel instanceof V2CBoardList)) {
                V2CSwingUtil.showErrorMessage("板のスレ一覧が選択されていません。");
                return;
            }
            vBoardItem = ((V2CBoardList)panel).getBoardItem();
        }
        if (vBoardItem == null) {
            return;
        }

        V2CBBS vBBS = vBoardItem.getBBS();
        String sBoard = vBoardItem.getURLString();
        String sTitle = vBoardItem.getName() + "板 過去ログ倉庫";
        boolean bPre2ch = false, b2chEq = false;
        // On 2ch the user may retype the first host label, the server, before the archive is
        // fetched. Cancelling or entering anything that is not purely alphanumeric aborts.
        if (vBBS.is2ch()) {
            bPre2ch = true;
            URL u = vBoardItem.getURL();
            if (u != null) {
                String host = u.getHost();
                // i > 0 requires a non-empty first label. For example, host "abc.2ch.net" gives
                // server "abc" and suffix ".2ch.net"; a host with no dot skips the prompt and
                // keeps the board URL.
                int i = host.indexOf('.');
                if (i > 0) {
                    String sServer = host.substring(0, i);
                    V2CInputDialog id = new V2CInputDialog(null,
                                                     "サーバ（" + host.substring(i) + "）：",
                                                     null,
                                                     sServer,
                                                     10,
                                                     sTitle);
                    String ans = id.showDialog();
                    if (ans != null && ans.matches("\\p{Alnum}+")) {
                        if (!ans.equals(sServer)) {
                            sBoard = "http://" + ans + host.substring(i) + u.getPath();
                        }
                    } else {
                        return;
                    }
                }
            }
        } else if (vBBS.is2chEq()) {
            // On 2ch-compatible hosts only the two URL shapes tested here use the folder-style
            // archive. The vip2ch shape sets b2chEq, which switches to its own index table format
            // below.
            bPre2ch = sBoard.matches(
                "http://yy\\d{2,3}\\.(?:60\\.kg|kakiko\\.com)/[0-9a-z]{4,16}/");
            if (!bPre2ch) {
                b2chEq = sBoard.matches("http://ex14\\.vip2ch\\.com/\\p{Alnum}+/");
                bPre2ch = b2chEq;
            }
        }

        // Holds KLWEntry folders in folder mode or V2CThreadItem objects for Shitaraba; its
        // contents decide how the constructor fills the dialog.
        java.util.ArrayList v = new ArrayList();
        boolean bPre = false;
        if (bPre2ch) {
            bPre = true;
            String sKakoURL = sBoard + "kako/";
            String sBTName = vBoardItem.getBoardDir();
            // The archive top page is fetched as MS932 HTML.
            V2CHttpUtil.CAndC gc = V2CHttpUtil.getHTTPFileBG("過去ログ倉庫取得中…", sTitle, sKakoURL,
                                                             "MS932", "text/html", 0L);
            String sContent = null;
            if (gc != null && (sContent = gc.getContents()) != null) {
                int foundSubFolderCount = 0, foundFolderCount = 0;
                String nlRegEx;
                // Each match is one table row whose link text is '#' plus the board directory plus
                // the numeric tag. In the b2chEq format the count cell repeats the tag: with board
                // dir "news", ">#news123</a></td><td>123 (45)</td>" gives tag "123" and count
                // "45". The plain format expects "<td>45</td>". The optional tail captures a
                // same-line link ending in the tag plus "/subject.txt".
                if (b2chEq) {
                    nlRegEx = ">" + '#' + sBTName
                        + "(\\d+)</a></td><td[^>]*>\\1 \\((\\d+)\\)</td>(?:.+<a href=\"(\\w+\\1/subject.txt)\">)?";
                } else {
                    nlRegEx = ">" + '#' + sBTName
                        + "(\\d+)</a></td><td[^>]*>(\\d+)</td>(?:.+<a href=\"(\\w+\\1/subject.txt)\">)?";
                }
                Matcher m = Pattern.compile(nlRegEx, Pattern.CASE_INSENSITIVE).matcher(sContent);
                while (m.find()) {
                    // A captured subject.txt link means the row points straight at a subject list;
                    // without it the row names an intermediate folder "<tag>/" under kako/.
                    String u = m.group(3);
                    if (u != null) {
                        u = sKakoURL + u;
                        foundSubFolderCount++;
                    } else {
                        u = sKakoURL + m.group(1) + '/';
                        foundFolderCount++;
                    }
                    v.add(new KLWEntry(m.group(1), m.group(2), u));
                }
                // When no direct subject links were found, a "999999999 以前" index9.html marker on
                // the page adds one extra folder entry with a fixed label.
                if (foundSubFolderCount == 0 && sContent.indexOf(
                    "倉庫番号 <A HREF=\"index9.html\">999999999 以前</A>") > 0) {
                    v.add(new KLWEntry(sKakoURL + "index9.html"));
                    foundFolderCount++;
                }
                if (foundFolderCount > 0) {
                    Object selectedObject = null;
                    // Folder-only results need a second level. The user picks one folder, or the
                    // only one is taken, and that folder's page is parsed into the entries the
                    // combo box will list.
                    if (foundSubFolderCount == 0) {
                        if (v.size() > 1) {
                            selectedObject = V2CSwingUtil.showComboBoxDialog(
                                v,
                                v.get(0),
                                "中間フォルダを選択してください。",
                                sTitle);
                        } else {
                            selectedObject = v.get(0);
                        }
                        // A dismissed combo dialog yields something other than a KLWEntry, which
                        // aborts without showing anything.
                        if (!(selectedObject instanceof KLWEntry)) {
                            return;
                        }
                        v.clear();
                        String sDirURL = ((KLWEntry)selectedObject).sURL;
                        gc = V2CHttpUtil.getHTTPFileBG("過去ログ倉庫取得中…", sTitle, sDirURL,
                                                       "MS932", "text/html", 0L);
                        sContent = null;
                        if (gc != null && (sContent = gc.getContents()) != null) {
                            // Subject URLs below are built relative to the chosen folder, except
                            // for index9.html. There the base stays the kako/ URL, because the
                            // folder path ends in a file name.
                            if (!sDirURL.endsWith(".html")) {
                                sKakoURL = sDirURL;
                            }
                            // Second-level rows: b2chEq needs ">#123</a></TD><TD>123
                            // (45)</TD><TD><a href=\"123/subject.txt\"". The plain format needs
                            // ">#news123</a> - 45" followed by '/' or a space.
                            if (b2chEq) {
                                nlRegEx = ">#(\\d+)</a></TD><TD>\\1 \\((\\d+)\\)</TD><TD><a href=\"\\1/subject.txt\"";
                            } else {
                                nlRegEx = ">" + '#' + sBTName + "(\\d+)</a> - (\\d+)[/ ]";
                            }
                            m = Pattern.compile(nlRegEx, Pattern.CASE_INSENSITIVE).matcher(sContent);
                            while (m.find()) {
                                String sTag = m.group(1);
                                v.add(new KLWEntry(sTag, m.group(2), sKakoURL + sTag + "/subject.txt"));
                            }
                        } else {
                            String sErrorMessage = null;
                            if (gc != null) {
                                sErrorMessage = gc.getErrorMessage();
                            }
                            if (sErrorMessage == null) {
                                sErrorMessage = "unknown reason";
                            }
                            V2CSwingUtil.showErrorMessage("過去ログ倉庫取得エラー\n(" + sErrorMessage + ")");
                            return;
                        }
                    } else {
                        v.clear();
                    }
                }
            } else {
                String sErrorMessage = null;
                if (gc != null) {
                    sErrorMessage = gc.getErrorMessage();
                }
                if (sErrorMessage == null) {
                    sErrorMessage = "unknown reason";
                }
                V2CSwingUtil.showErrorMessage("過去ログ倉庫取得エラー\n(" + sErrorMessage + ")");
                return;
            }
        } else if (vBBS.isJBBSShitarabaBBS()) {
            int i = sBoard.indexOf('/', 7);
            if (i < 0) {
                return;
            }
            String sBTName = sBoard.substring(i);
            // Shitaraba's storage.cgi page for the board is fetched as EUC-JP.
            V2CHttpUtil.CAndC gc = V2CHttpUtil.getHTTPFileBG("過去ログ倉庫取得中…", sTitle,
                                                             sBoard.substring(0, i) + "/bbs/storage.cgi" + sBTName,
                                                             "EUC-JP", "text/html", 0L);
            String sContent = null;
            if (gc != null && (sContent = gc.getContents()) != null) {
                // The board's subject hold key is taken before thread items are looked up or
                // created and released after the loop. run uses the same pairing.
                Object subjectHoldKey = vBoardItem.checkSubjectTxtLoaded();
                // Each link "<a href=\"/cat/123/storage/1234.html\">title (57)</a>" yields key
                // "1234", the title and a count of 57.
                String nlRegEx = "<a href=\"" + sBTName + "storage/(\\d+)\\.html\">([^<>]*) \\((\\d+)\\)</a>";
                Matcher m = Pattern.compile(nlRegEx, Pattern.CASE_INSENSITIVE).matcher(sContent);
                while (m.find()) {
                    int nRes = V2CMiscUtil.parseInt(m.group(3));
                    // Rows whose count parses to zero or less are skipped.
                    if (nRes <= 0) {
                        continue;
                    }
                    String sDatFile = m.group(1) + ".cgi";
                    // An existing item for the same dat file name is reused, keeping its title,
                    // and only its count is updated. A new item gets the unescaped title from the
                    // page.
                    V2CThreadItem threadItem = vBoardItem.getThreadItem(sDatFile);
                    if (threadItem == null) {
                        threadItem = new V2CThreadItem(sDatFile, vBoardItem, sBoard);
                        threadItem.setTitle(V2CResItem.replaceEscapes(m.group(2)));
                    }
                    threadItem.setNRes(nRes);
                    v.add(threadItem);
                }
                vBoardItem.releaseSubjectHoldKey(subjectHoldKey);
            } else {
                String sErrorMessage = null;
                if (gc != null) {
                    sErrorMessage = gc.getErrorMessage();
                }
                if (sErrorMessage == null) {
                    sErrorMessage = "unknown reason";
                }
                V2CSwingUtil.showErrorMessage("過去ログ倉庫取得エラー\n(" + sErrorMessage + ")");
                return;
            }
        } else {
            V2CSwingUtil.showErrorMessage(
                "この板では過去ログ倉庫を表示することができません。",
                sTitle);
            return;
        }
        // The message names folders in folder mode and threads otherwise.
        if (v.size() == 0) {
            V2CSwingUtil.showErrorMessage("過去ログ倉庫"+(bPre?"":"のスレッド")+"が存在しません。",
                                          sTitle);
            return;
        }

        V2CKakoLogWarehouse dialogPanel = new V2CKakoLogWarehouse(
            vBoardItem, sBoard, v, bPre);
        dialogPanel.showDialog();
        // Registration happens after showDialog returns. The dialog is non-modal, so this runs
        // while it is open.
        V2CThreadList.addDialogThreadList(dialogPanel.vDialogBoardList);
    }

    /**
     * In folder mode v holds KLWEntry objects for the combo box and the table starts empty.
     * Otherwise v holds thread items shown at once and no combo box exists.
     */
    private V2CKakoLogWarehouse(V2CBoardItem vBoardItem, String sURL,
                                java.util.ArrayList v, boolean bPre) {
        super(new GridBagLayout());
        this.vBoardItem = vBoardItem;
        this.sURL = sURL;

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.insets = new Insets(3, 3, 3, 3);

        if (bPre) {
            // A leading String prompt is placed in the combo box. actionPerformed ignores it as a
            // selection and removes it once a real folder is chosen.
            v.add(0, "フォルダを選択");
            jcbDirs = V2CSwingUtil.createComboBox(v.toArray());
            jcbDirs.setFocusable(false);
            jcbDirs.addActionListener(this);
            add(jcbDirs, gbc);
            gbc.gridy ++;
        }
        V2CDialogBoardList vDialogBoardList = new V2CDialogBoardList(vBoardItem, false);
        this.vDialogBoardList = vDialogBoardList;
        if (!bPre) {
            vDialogBoardList.setThreads(v);
        }
        // The popup listener is given this panel, which receives the "Open" and "FS" commands
        // handled by performAction.
        vDialogBoardList.addMouseListener(new V2CTablePopupListener(
            "KakoLogSoko", this, vDialogBoardList));
        vDialogBoardList.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        openSelectedThreads();
                    }
                }
            });
        JScrollPane jScrollPane = new JScrollPane(vDialogBoardList);
        this.jScrollPane = jScrollPane;
        // The vertical bar is always shown. setSPPreferredSize counts its width, so the width
        // stays right whether or not rows overflow.
        jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        setSPPreferredSize();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        add(jScrollPane, gbc);

        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridy ++;
        JButton jbClose = new JButton("閉じる");
        this.jbClose = jbClose;
        jbClose.setFocusable(false);
        jbClose.addActionListener(this);
        add(jbClose, gbc);

        // The mini search box is placed back in row 0, in column 1, aligned to the east.
        gbc.gridy = 0;
        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        V2CAbstractMiniSearch ams = V2CAbstractMiniSearch.createInstanceForDialog(vDialogBoardList);
        add(ams, gbc);

        // A non-modal dialog owned by the main window, with the same title text the fetch dialogs
        // used.
        JDialog jDialog = new JDialog(V2CMain.v2cMain,
                                      vBoardItem.getName()+"板 過去ログ倉庫", false);
        this.jDialog = jDialog;
        jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        V2CSwingUtil.registerESCToDialog(jDialog);
        jDialog.setContentPane(this);
        // windowClosed fires after dispose, whether from the close button, the window's close
        // control, or the ESC handling, so the mini search state is saved on each of these.
        jDialog.addWindowListener(
            new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    ams.saveState();
                }
            });
    }

    /**
     * Width is the table's preferred width plus the scroll pane's left and right insets plus the
     * vertical scrollbar width. Height is fixed at 150 pixels. It is re-run after rows are loaded
     * because the table's preferred width may change.
     */
    private void setSPPreferredSize() {
        JScrollPane jScrollPane = this.jScrollPane;
        Insets insets = jScrollPane.getInsets();
        Dimension d = vDialogBoardList.getPreferredSize();
        int nVSBE = jScrollPane.getVerticalScrollBar().getPreferredSize().width;
        jScrollPane.setPreferredSize(new Dimension(d.width + insets.left + insets.right + nVSBE,
                                                   150));
    }

    /**
     * Packing first gives the dialog its real size. That size is centred on the main window: a
     * 1000x800 frame at (0,0) and a 400x300 dialog give location (300,250).
     */
    void showDialog() {
        JDialog jDialog = this.jDialog;
        jDialog.pack();
        Rectangle rect = V2CMain.v2cMain.getBounds();
        Dimension d = jDialog.getPreferredSize();
        jDialog.setLocation(rect.x + (rect.width - d.width)/2,
                            rect.y + (rect.height - d.height)/2);
        jDialog.setVisible(true);
    }

    /**
     * Runs on the fetch thread started by actionPerformed. After each download it returns if
     * interrupted, so a superseded fetch never touches the table. Error dialogs are still shown
     * from this thread.
     */
    public void run() {
        Thread thisThread = Thread.currentThread();
        String sTargetURL = this.sTargetURL;
        V2CHttpUtil.CAndC gc = V2CHttpUtil.getGenTextFile(sTargetURL, "MS932");
        // The fetch is plain text in MS932.
        if (thisThread.isInterrupted()) {
            return;
        }
        String sContent = null;
        if (gc != null && (sContent = gc.getContents()) != null) {
            final java.util.ArrayList v = new java.util.ArrayList();
            final V2CBoardItem vBoardItem = this.vBoardItem;
            Pattern p = null;
            String datExt = null;
            if (sContent.startsWith("<html>") && sTargetURL.endsWith("/subject.txt")) {
                // subject.txt is missing; fall back to the folder's HTML index
                sTargetURL = sTargetURL.substring(0, sTargetURL.length() - 11);
                // Removing the 11 characters of "subject.txt" keeps the trailing slash, so the
                // folder URL itself is requested.
                gc = V2CHttpUtil.getGenTextFile(sTargetURL, "MS932");
                if (thisThread.isInterrupted()) {
                    return;
                }
                sContent = null;
                if (gc != null && (sContent = gc.getContents()) != null) {
                    // In the HTML fallback, links like "<A HREF=\"1234.html\">title (57)</A>" give
                    // key, title and count. The board's dat extension is then appended, because
                    // the key lacks one.
                    p = Pattern.compile("<A HREF=\"(\\d+).html\">([^<]*) \\((\\d+)\\)</A>",
                                        Pattern.CASE_INSENSITIVE);
                    datExt = vBoardItem.getBBS().getDatExt();
                } else {
                    String sErrorMessage = null;
                    if (gc != null) {
                        sErrorMessage = gc.getErrorMessage();
                    }
                    if (sErrorMessage == null) {
                        sErrorMessage = "unknown reason";
                    }
                    V2CSwingUtil.showErrorMessage("過去ログ倉庫取得エラー\n(" + sErrorMessage + ")");
                    return;
                }
            } else {
                // Otherwise the board kind's subject.txt line pattern is applied to each line,
                // anchored at both ends with MULTILINE. Groups 1 to 3 are read as dat file, title
                // and count.
                p = Pattern.compile('^'+V2CBBS.get2chBBS().getSubjectPattern(vBoardItem).pattern()+'$',
                                    Pattern.MULTILINE);
            }
            // The hold key, reuse of existing items and skipping counts of zero or less follow the
            // Shitaraba branch of showKakoLogWarehouse.
            Object subjectHoldKey = vBoardItem.checkSubjectTxtLoaded();
            Matcher m = p.matcher(sContent);
            while (m.find()) {
                int nRes = V2CMiscUtil.parseInt(m.group(3));
                if (nRes <= 0) {
                    continue;
                }
                String sDatFile = m.group(1);
                if (datExt != null) {
                    sDatFile += datExt;
                }
                V2CThreadItem threadItem = vBoardItem.getThreadItem(sDatFile);
                if (threadItem == null) {
                    threadItem = new V2CThreadItem(sDatFile, vBoardItem, sURL);
                    threadItem.setTitle(V2CResItem.replaceEscapes(m.group(2)));
                }
                threadItem.setNRes(nRes);
                v.add(threadItem);
            }
            vBoardItem.releaseSubjectHoldKey(subjectHoldKey);
            // The check after parsing drops results if another folder was chosen meanwhile.
            if (thisThread.isInterrupted()) {
                return;
            }
            // Table and layout updates are posted to the event thread. v is final and not touched
            // again by this thread.
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        vDialogBoardList.setThreads(v);
                        if (v.size() > 0) {
                            // The first row is selected only when something was parsed.
                            vDialogBoardList.setRowSelectionInterval(0, 0);
                        }
                        // After the rows change, the scroll pane width is recomputed and the
                        // dialog repacked so the wider table fits.
                        setSPPreferredSize();
                        Window window = SwingUtilities.getWindowAncestor(V2CKakoLogWarehouse.this);
                        if (window instanceof JDialog) {
                            ((JDialog)window).pack();
                       }
                    }
                });
        } else {
            String sErrorMessage = null;
            if (gc != null) {
                sErrorMessage = gc.getErrorMessage();
            }
            if (sErrorMessage == null) {
                sErrorMessage = "unknown reason";
            }
            V2CSwingUtil.showErrorMessage("過去ログ倉庫取得エラー\n(" + sErrorMessage + ")");
        }
    }

    /**
     * Rows are walked from the last selected index to the first, so the array passed to open is in
     * reverse table order. Rows the list reports as not visible are skipped, and nothing happens
     * if none remain.
     */
    private void openSelectedThreads() {
        int[] selectedRows = vDialogBoardList.getSelectedRows();
        int nSelected = selectedRows.length;
        if (nSelected == 0) {
            return;
        }
        V2CThreadListTableModel model = vDialogBoardList.vtlTableModel;
        java.util.ArrayList al = new java.util.ArrayList();
        for (int i = nSelected - 1; i >= 0; i--) {
            V2CThreadItem threadItem = model.getThreadItem(selectedRows[i]);
            if (vDialogBoardList.getThreadVisibility(threadItem)) {
                al.add(threadItem);
            }
        }
        nSelected = al.size();
        if (nSelected == 0) {
            return;
        }
        V2CThreadItem[] ttis = (V2CThreadItem[])al.toArray(new V2CThreadItem[nSelected]);
        V2CThreadOpenRequest req = new V2CThreadOpenRequest();
        // Both flags are set on the request, so opening an archived thread updates it.
        req.setUpdateAll(true);
        req.setForceUpdate(true);
        V2CThreadItem.open(ttis, true, true, req);
    }

    /**
     * Dispatches the popup commands: "Open" opens the selection and "FS" hides unselected threads.
     * null and other strings are ignored.
     */
    void performAction(String sAction, ActionEvent e) {
        if (sAction == null) {
            return;
        } else if (sAction.equals("Open")) {
            openSelectedThreads();
        } else if (sAction.equals("FS")) {
            vDialogBoardList.hideUnselectedThread();
        }
    }

    public void actionPerformed(ActionEvent e) {
Object source = e.getSource();
if (source == jcbDirs) {
    Object item = jcbDirs.getSelectedItem();
    if (!(item instanceof KLWEntry)) {
        return;
    }
    // The prompt is removed only while it is still first. Removing it while a KLWEntry is selected
    // leaves that entry chosen.
    if (jcbDirs.getItemAt(0) instanceof String) {
        jcbDirs.removeItemAt(0);
    }
    KLWEntry entry = (KLWEntry)item;

    // Any running fetch is detached and interrupted before the new one starts, so only the newest
    // thread updates the table.
    Thread t = this.vHttpThread;
    if (t != null) {
        this.vHttpThread = null;
        t.interrupt();
    }
    sTargetURL = entry.sURL;
    t = new Thread(this);
    vHttpThread = t;
    t.start();
} else if (source == jbClose) {
    // dispose triggers the windowClosed listener that saves the mini search state.
    jDialog.dispose();
}
    }

    /**
     * A folder choice shown in the combo boxes: the URL to fetch plus a label made from the tag
     * and count.
     */
    private static class KLWEntry {
        final String sURL;
        final String sLabel;
        /**
         * A single static formatter is shared by every entry and formats in the default time zone.
         */
        private static final SimpleDateFormat vWHFormat = new SimpleDateFormat("yyyy/MM/dd");

        /**
         * Used only for the index9.html folder, with a fixed label.
         */
        KLWEntry(String sURL) {
            this.sURL = sURL;
            this.sLabel = "999999999 以前";
        }

        /**
         * The tag is read as a time: tag × 100000000 gives milliseconds since the epoch, which is
         * the tag followed by five decimal digits of seconds. A label looks like "1234
         * [yyyy/MM/dd〜] (57)", with the folder's count in parentheses.
         */
        KLWEntry(String sTag, String sNum, String sURL) {
            this.sURL = sURL;
            int i = V2CMiscUtil.parseInt(sTag);
            // Tags below 2000 are first multiplied by 10, so they stand for one more dropped
            // digit: "1234" becomes 12340, giving 1,234,000,000,000 ms. A tag of "12345" is used
            // as is.
            if (i < 2000) {
                i *= 10;
            }
            this.sLabel = sTag + " [" + vWHFormat.format(new Date(((long)i) * 100000000L))
                + "〜] (" + sNum + ')';
        }
        public String toString() {
            return sLabel;
        }
    }
}
