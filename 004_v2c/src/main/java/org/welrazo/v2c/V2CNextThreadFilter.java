/*
 * Finds likely successor threads on the same board as a given thread by fuzzy title matching,
 * lists them in a table inside a modal option dialog, and opens the chosen one. The constructor
 * builds the panel and computes a recent-time threshold from the original thread's last responses.
 * showDialog then calls filter, which scores each board thread with calcScore against the
 * normalized original title and a guessed next title, sorts with compare and keeps those near the
 * best. Depending on nOpen, showDialog may open the best or only candidate directly without a
 * dialog. The refresh button reloads the board's thread list and reruns showDialog through run on
 * the event queue, while two static flags persisted in user properties carry the before/after and
 * new-tab choices between dialogs.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class V2CNextThreadFilter extends JPanel implements
        ActionListener, // jcb*
        Comparator, // スレ選択
        Runnable { // スレ取得後の再試行
    /**
     * Open modes read by showDialog: OPEN_NORMAL always shows the dialog, OPEN_IFSINGLE opens
     * directly when at most one candidate remains, OPEN_TOP opens the best candidate without a
     * dialog; in filter any mode other than OPEN_NORMAL drops candidates whose res count reaches
     * the original's.
     */
    static final int OPEN_NORMAL = 0;
    static final int OPEN_IFSINGLE = 1;
    static final int OPEN_TOP = 2;
    /**
     * Property key under which the 'A' (after) and 'N' (new tab) flags are packed.
     */
    final static private String sCondKey = "NextThreadFilter.Cond";
    /**
     * Column indexes into slColNames, used by the table model and the renderer; TITLE is the
     * highest, so the renderer right-aligns every column below it.
     */
    final static int FAVCOUNT = 0;
    final static int NRES = 1;
    final static int NRESGET = 2;
    final static int BIRTHDAY = 3;
    final static int TITLE = 4;
    /**
     * Static, so the last choice is shared by every instance; loaded once below and written back
     * after a thread is opened from the dialog.
     */
    static boolean bDefaultAfter;
    static boolean bOpenWithNewTab;
    final static String[] slColNames = {
            "FC", "レス", "既得", "スレ立", "タイトル"
    };
    static {
        // With no stored value both flags keep their default false.
        V2CPackedPropValue v2PackedValue = V2CApp.getUserProperty().getPackedValue(sCondKey);
        if (v2PackedValue != null) {
            bDefaultAfter = v2PackedValue.getBoolean('A');
            bOpenWithNewTab = v2PackedValue.getBoolean('N');
        }
    }
    JTable jTable;
    JScrollPane jScrollPane;
    final V2CPropertyImportPanel vPropertyImportPanel;
    JCheckBox jcbRegisterFavorite;
    JComboBox jcbBeforeAfter;
    JCheckBox jcbRemovePrevious,
        jcbDeletePreviousLog;
    JDialog jDialog;
    final V2CThreadItem tiOriginalThread;
    V2CThreadItem tiNextThread;
    /**
     * Oldest positive timestamp among roughly the last 10% of the original thread's responses, or
     * 0 when none was found; candidate rows created after it get a red time.
     */
    final long ltRecentTime;
    final NextThreadTableModel tmNextThread;
    final String sTitle,
        sTitle2; // = guessNextThreadTitle()
    final V2CThreadOpenRequest vThreadOpenRequest;
    // フィルタ用
    int[] ilIndex;
    /**
     * Stays OPEN_NORMAL (0) unless showDialog(int) sets it; retries through run keep the current
     * value.
     */
    int nOpen;
    /**
     * Lazily filled by the table model's getColumnClass and then reused.
     */
    static Class stringClass;
    public V2CNextThreadFilter(V2CThreadRes vThreadRes,
        V2CThreadOpenRequest vArg_ThreadOpenRequest) {
        super(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        tiOriginalThread = vThreadRes.getThreadItem();
        sTitle = normalizeTitle(tiOriginalThread.getTitle());
        sTitle2 = normalizeTitle(tiOriginalThread.guessNextThreadTitle());
        // A fresh request is created when none is passed, so openNextThread can always attach to
        // and pass a request.
        vThreadOpenRequest = vArg_ThreadOpenRequest != null
                ? vArg_ThreadOpenRequest : new V2CThreadOpenRequest();
        // 件名
        {
            final JLabel jlTitle = new JLabel("元スレ： " + tiOriginalThread.getTitle());
            jlTitle.setFont(jlTitle.getFont().deriveFont(15f));
            gbc.insets = new Insets(5, 5, 0, 5);
            add(jlTitle, gbc);
            gbc.gridy ++;
        }
        // 次スレ一覧
        tmNextThread = new NextThreadTableModel(this);
        jTable = new JTable(tmNextThread);
        jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable.setShowGrid(false);
        {
            final NextThreadRenderer vNextThreadRenderer = new NextThreadRenderer(this);
            final TableColumnModel tcm = jTable.getColumnModel();
            final int len = tcm.getColumnCount();
            for (int i = 0; i < len; i ++) {
                tcm.getColumn(i).setCellRenderer(vNextThreadRenderer);
            }
        }
        // A double click hides the dialog without choosing a button, so the option pane's value
        // stays UNINITIALIZED_VALUE and showDialog opens the selected row.
        jTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    jDialog.hide();
                }
            }
        });
        V2CSwingUtil.setTableRowHeight(jTable);
        jScrollPane = new JScrollPane(jTable);
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(jScrollPane, gbc);
        gbc.gridy ++;
        // レス取り込み条件
        vPropertyImportPanel = new V2CPropertyImportPanel(null, false);
        add(vPropertyImportPanel, gbc);
        gbc.gridy ++;
        // お気にを登録
        // お気に登録されている場合のみ表示
        if (V2CFavoritePanel.numFavoriteRegister(tiOriginalThread) > 0) {
            final JPanel jpFavorite = new JPanel(new GridBagLayout());
            jpFavorite.setBorder(BorderFactory.createTitledBorder("お気に入り"));
            final GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridx = 0;
            gbc2.gridy = 0;
            gbc2.anchor = GridBagConstraints.WEST;
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbc2.weightx = 1.0;
            {
                final JPanel jpFavoriteBase = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
                // Starts checked, so the remove-previous box starts enabled while the delete-log
                // box starts disabled until remove-previous is checked.
                jcbRegisterFavorite = new JCheckBox("お気に入りに登録する （元スレの", true);
                jcbRegisterFavorite.setFocusable(false);
                jcbRegisterFavorite.addActionListener(this);
                jpFavoriteBase.add(jcbRegisterFavorite);
                jcbBeforeAfter = V2CSwingUtil.createComboBox(new String[] {
                        "上",
                        "下"
                });
                jcbBeforeAfter.setFocusable(false);
                jcbBeforeAfter.setSelectedIndex(bDefaultAfter ? 1 : 0);
                jpFavoriteBase.add(jcbBeforeAfter);
                jpFavoriteBase.add(new JLabel(" ）"));
                gbc2.insets = new Insets(10, 10, 0, 20);
                jpFavorite.add(jpFavoriteBase, gbc2);
                gbc2.gridy ++;
            }
            jcbRemovePrevious = new JCheckBox("元スレのお気に入り登録を解除");
            jcbRemovePrevious.setFocusable(false);
            jcbRemovePrevious.addActionListener(this);
            gbc2.insets = new Insets(0, 12, 0, 20);
            jpFavorite.add(jcbRemovePrevious, gbc2);
            gbc2.gridy ++;
            jcbDeletePreviousLog = new JCheckBox("元スレのログを削除");
            jcbDeletePreviousLog.setFocusable(false);
            jcbDeletePreviousLog.setEnabled(false);
            gbc2.insets = new Insets(0, 32, 5, 20);
            jpFavorite.add(jcbDeletePreviousLog, gbc2);
            add(jpFavorite, gbc);
        }
        // 後処理（末尾 10% のレスから最も古い時刻を求める）
        final int nLen = vThreadRes.getNRes();
        // Example: nLen 1000 gives nStart 900, scanning indices 999 down to 900; nLen 5 gives 4
        // (4.5 truncated), so only the last response is read.
        final int nStart = (int) (nLen * 0.9f);
        long lR = 0;
        final long lW;
        for (int i = nLen - 1; i >= nStart; i --) {
            final V2CResItem vResItem = vThreadRes.getResItem(i);
            if (vResItem == null) {
                continue;
            }
            final long lTime = vResItem.getTime();
            // The first non-null response seeds lR whatever its time; afterwards only smaller
            // positive times replace it, so lR ends as the earliest positive time or 0 for an
            // empty range.
            if (lR == 0 || (lTime > 0 && lTime < lR)) {
                lR = lTime;
            }
        }
        lW = lR;
        ltRecentTime = lW;
        // Enter でダイアログを閉じる
        V2CInputMap.setSingleKeyBind(jTable, JComponent.WHEN_FOCUSED,
                KeyEvent.VK_ENTER, 0, "TmpCloseDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                jDialog.hide();
            }
        });
    }
    /**
     * Keeps the three boxes chained: delete-log is enabled only while remove-previous is checked,
     * and remove-previous only while register is checked; unchecking a parent also unchecks
     * everything below it.
     */
    public void actionPerformed(ActionEvent e) {
        final Object oSource = e.getSource();
        if (oSource == jcbRegisterFavorite) {
            final boolean bIsSel = jcbRegisterFavorite.isSelected();
            if (!bIsSel) {
                jcbRemovePrevious.setSelected(false);
                jcbDeletePreviousLog.setSelected(false);
                jcbDeletePreviousLog.setEnabled(false);
            }
            jcbRemovePrevious.setEnabled(bIsSel);
            return;
        }
        if (oSource == jcbRemovePrevious) {
            final boolean bIsSel = jcbRemovePrevious.isSelected();
            if (!bIsSel) {
                jcbDeletePreviousLog.setSelected(false);
            }
            jcbDeletePreviousLog.setEnabled(bIsSel);
            return;
        }
    }
    V2CPropertyImportPanel getPropertyImportPanel() {
        return vPropertyImportPanel;
    }
    V2CThreadItem getOriginalThread() {
        return tiOriginalThread;
    }
    V2CThreadItem getNextThread() {
        return tiNextThread;
    }
    boolean getAddToFavorite() {
        return jcbRegisterFavorite != null && jcbRegisterFavorite.isSelected();
    }
    boolean isAfter() {
        return jcbBeforeAfter != null && jcbBeforeAfter.getSelectedIndex() == 1;
    }
    boolean getRemoveOriginal() {
        return jcbRemovePrevious != null && jcbRemovePrevious.isSelected();
    }
    boolean getDeletePreviousLog() {
        return jcbDeletePreviousLog != null && jcbDeletePreviousLog.isSelected();
    }
    /**
     * Queued by retryFilter after the thread list reload so the whole search and dialog repeat on
     * the event thread.
     */
    public void run() {
        // invokeLater 用
        showDialog();
    }
    void showDialog(int nOpen) {
        this.nOpen = nOpen;
        showDialog();
    }
    void showDialog() {
        // An empty normalized title means no search is possible; OPEN_NORMAL reports it in an
        // error box, other modes only in the status line.
        if (sTitle == null || sTitle.length() == 0) {
            if (nOpen == OPEN_NORMAL) {
                V2CSwingUtil.showErrorMessage("次スレの検索に失敗しました。");
            } else {
                V2CMain.setMessage("エラー：次スレが見つかりませんでした");
            }
            return;
        }
        // フィルタ
        final V2CThreadItem[] vlThreadItem = filter();
        final int len = vlThreadItem.length;
        if (nOpen == OPEN_TOP) {
            if (len > 0) {
                openNextThread(vlThreadItem[0]);
            } else {
                V2CMain.setMessage("エラー：次スレが見つかりませんでした");
            }
            return;
        }
        // In OPEN_IFSINGLE mode two or more candidates fall through to the dialog so the user can
        // choose.
        if (nOpen == OPEN_IFSINGLE && len <= 1) {
            if (len == 1) {
                openNextThread(vlThreadItem[0]);
            } else {
                V2CMain.setMessage("エラー：次スレが見つかりませんでした");
            }
            return;
        }
        // 表示
        tmNextThread.setThreads(vlThreadItem);
        if (vlThreadItem.length > 0) {
            // The best-scoring candidate is preselected, so Enter or a double click opens it
            // directly.
            jTable.setRowSelectionInterval(0, 0);
        }
        {
            // Column widths decide the scroll pane width, falling back to 400 when the helper
            // reports no positive width; the height is fixed at 150.
            final int nWidth = V2CSwingUtil.setTableColumnWidths(jTable, 20);
            jScrollPane.setPreferredSize(new Dimension(nWidth > 0 ? nWidth : 400, 150));
        }
        // ウィンドウ表示
        final Object[] cOptions = V2CSwingUtil.createJButtonForOptionPane(new String[] {
                "開く",
                "開く（新タブ）",
                "スレ一覧更新",
                "キャンセル"
        });
        // The default button follows the last used open style.
        final Object oInitial = cOptions[bOpenWithNewTab ? 1 : 0];
        final JOptionPane jOptionPane = new JOptionPane(this,
                JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
                null, cOptions, oInitial);
        jOptionPane.setInitialValue(oInitial);
        jDialog = jOptionPane.createDialog(V2CMain.v2cMain, "次スレ");
        jOptionPane.selectInitialValue();
        // show blocks until the modal dialog is closed, a button is pressed, or it is hidden by
        // Enter or a double click.
        jDialog.show();
        jDialog.dispose();
        final Object oAns = jOptionPane.getValue();
        // A null value means the dialog window was closed without a choice.
        if (oAns == null) {
            return;
        }
        final boolean bOpen = oAns.equals(cOptions[0]);
        final boolean bOpenTab = oAns.equals(cOptions[1]);
        // UNINITIALIZED_VALUE comes from Enter or a double click; it opens like a button press but
        // leaves bOpenWithNewTab unchanged.
        if (bOpen || bOpenTab || oAns == JOptionPane.UNINITIALIZED_VALUE) {
            // 実行
            if (bOpen) {
                bOpenWithNewTab = false;
            } else if (bOpenTab) {
                bOpenWithNewTab = true;
            }
            // With no selected row nothing opens, yet the preferences below are still saved.
            final int nSel = jTable.getSelectedRow();
            if (nSel >= 0) {
                openNextThread(tmNextThread.getThreadItem(nSel));
            }
            if (jcbBeforeAfter != null) {
                bDefaultAfter = jcbBeforeAfter.getSelectedIndex() == 1;
            }
            final V2CPackedPropValue v2PackedValue = new V2CPackedPropValue();
            v2PackedValue.setBoolean('A', bDefaultAfter);
            v2PackedValue.setBoolean('N', bOpenWithNewTab);
            V2CApp.getUserProperty().putPackedValue(sCondKey, v2PackedValue);
            vPropertyImportPanel.saveState();
            return;
        }
        // The refresh choice defers retryFilter to a later event; Cancel matches no branch and
        // ends without action.
        if (oAns.equals(cOptions[2])) {
            // 再試行
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    retryFilter();
                }
            });
            return;
        }
    }
    /**
     * Attaches this panel to the request only when a res import or favorite registration was
     * chosen, then opens the thread using the remembered tab setting.
     */
    private void openNextThread(V2CThreadItem vlThreadItem) {
        tiNextThread = vlThreadItem;
        if (vPropertyImportPanel.getImportAny() || getAddToFavorite()) {
            vThreadOpenRequest.setNextThreadFilter(this);
        }
        tiNextThread.open(
                !vThreadOpenRequest.getStartAutoReload(),
                bOpenWithNewTab,
                vThreadOpenRequest);
    }
    private void retryFilter() {
        // When the board reload call returns false the search is not repeated.
        if (!tiOriginalThread.getBoardItem().getSubjectTxtBG(true, true)) {
            return;
        }
        EventQueue.invokeLater(V2CNextThreadFilter.this);
    }
    /**
     * Builds the comparison key: removes 【…】 spans, then ASCII and ideographic spaces, and
     * case-normalizes the result. Example: "【a】b c" becomes "bc"; if stripping leaves at most one
     * character, as "【a】 x" leaving "x", the untouched input including brackets and spaces is
     * normalized instead.
     */
    private String normalizeTitle(String sTitle) {
        // 空白文字や【】の内容を削除
        if (sTitle == null) {
            return null;
        }
        final String sWorkTitle = sTitle;
        {
            // 角囲み括弧内を削除
            StringBuffer buf = null;
            // nOffset counts characters already deleted, so indexes found in the unmodified sTitle
            // are shifted into buf. Example: "【a】x【b】" deletes 0..3 (offset 3), then the second
            // pair at 4..6 is deleted at 1..4 in buf, leaving "x".
            int nStart = 0, nOffset = 0;
            for (;;) {
                int nX = sTitle.indexOf('\u3010', nStart);
                if (nX < 0) {
                    break;
                }
                final int nY = sTitle.indexOf('\u3011', nX);
                if (nY < 0) {
                    break;
                }
                // 入れ子対策
                {
                    // When another 【 lies between this 【 and the first 】, deletion starts at that
                    // inner one, so only the innermost pair of that span is removed.
                    final int nZ = sTitle.indexOf('\u3010', nX + 1);
                    if (nZ > nX && nZ < nY) {
                        nX = nZ;
                    }
                }
                if (buf == null) {
                    buf = new StringBuffer(sTitle);
                }
                buf.delete(nX - nOffset, nY + 1 - nOffset);
                nOffset += (nY + 1 - nX);
                nStart = nY + 1;
            }
            if (buf != null) {
                sTitle = buf.toString();
            }
        }
        {
            // 空白文字を削除
            StringBuffer buf = null;
            boolean bModified = false;
            // Walks backwards so deleteCharAt does not shift the characters still to be visited.
            for (int i = sTitle.length() - 1; i >= 0; i --) {
                final char c = sTitle.charAt(i);
                if (c == ' ' || c == '\u3000') {
                    if (buf == null) {
                        buf = new StringBuffer(sTitle);
                    }
                    bModified = true;
                    buf.deleteCharAt(i);
                }
            }
            if (bModified) {
                sTitle = buf.toString();
            }
        }
        if (sTitle.length() <= 1) {
            sTitle = sWorkTitle;
        }
        return V2CMiscUtil.normalizeCase(sTitle);
    }
    /**
     * Pairs a candidate with its score so the scored list can be sorted by compare.
     */
    private static class ThreadScore {
        V2CThreadItem viThread;
        int nScore;
        ThreadScore(V2CThreadItem vThread, int nScore) {
            this.viThread = vThread;
            this.nScore = nScore;
        }
    }
    private V2CThreadItem[] filter() {
        final V2CBoardItem vBoardItem = tiOriginalThread.getBoardItem();
        // The key returned by checkSubjectTxtLoaded is released right after the thread array is
        // taken.
        final Object oBoardHashKey = vBoardItem.checkSubjectTxtLoaded();
        final V2CBoardHash vBoardHash = V2CMain.getBoardHashMap(vBoardItem);
        final V2CThreadItem[] vlThreadItem = vBoardHash.getThreads(true);
        // oBoardHashKey は以後使用しない。
        vBoardItem.releaseSubjectHoldKey(oBoardHashKey);
        if (vlThreadItem == null || vlThreadItem.length == 0) {
            return new V2CThreadItem[0];
        }
        // フィルタ
        final int nRes = tiOriginalThread.getNRes();
        int nMaxTitleLen = 0;
        int nCount = 0;
        {
            // 候補を配列の先頭に詰める
            for (int i = 0; i < vlThreadItem.length; i ++) {
                final V2CThreadItem vByThreadItem = vlThreadItem[i];
                if (vByThreadItem != null &&
                    vByThreadItem != tiOriginalThread &&
                    vByThreadItem.isActive() &&
                    !vByThreadItem.isThread924()) {
                    final String sNextTitle = vByThreadItem.getTitle();
                    if (sNextTitle != null) {
                        final int nNextTitleLen = sNextTitle.length();
                        if (nNextTitleLen > nMaxTitleLen) {
                            nMaxTitleLen = nNextTitleLen;
                        }
                        vlThreadItem[nCount ++] = vByThreadItem;
                    }
                }
            }
            if (nCount == 0) {
                return new V2CThreadItem[0];
            }
            // 使いまわすのでこのタイミングで
            ilIndex = new int[nMaxTitleLen];
        }
        final List clScored = new ArrayList();
        final long lBirthday = tiOriginalThread.getBirthday();
        for (int i = 0; i < nCount; i ++) {
            final V2CThreadItem vByThreadItem = vlThreadItem[i];
            int nScore = calcScore(vByThreadItem);
            // 元スレ以上のレス数なら減点（通常表示以外では除外）
            if (vByThreadItem.getNRes() >= nRes) {
                // Example: score 30 becomes 20 in OPEN_NORMAL, or 0 in other modes, which drops
                // the candidate below.
                nScore = nOpen == OPEN_NORMAL ? (nScore * 2 / 3) : 0;
            }
            // 元スレより１日以上前に立ったスレは減点
            if (vByThreadItem.getBirthday() < lBirthday - 86400000L) {
                nScore = nScore * 2 / 3;
            }
            if (nScore > 0) {
                clScored.add(new ThreadScore(vByThreadItem, nScore));
            }
        }
        if (clScored.size() == 0) {
            return new V2CThreadItem[0];
        }
        final Object[] cScored = clScored.toArray();
        // After sorting, the list is reused to hold the surviving thread items.
        Arrays.sort(cScored, V2CNextThreadFilter.this);
        clScored.clear();
        {
            // ベストパターンから最低 33% 以上の候補だけ処理する
            int nLimitScore = 0;
            for (int i = 0; i < cScored.length; i ++) {
                final ThreadScore vThreadScore = (ThreadScore) cScored[i];
                if (i == 0) {
                    // 下限は最低 1
                    nLimitScore = Math.max(vThreadScore.nScore / 3, 1);
                } else if (vThreadScore.nScore < nLimitScore) {
                    break;
                }
                clScored.add(vThreadScore.viThread);
            }
        }
        return (V2CThreadItem[]) clScored.toArray(new V2CThreadItem[clScored.size()]);
    }
    /**
     * Scores against both the normalized original title and the guessed next title and keeps the
     * higher; a null guessed title yields Integer.MIN_VALUE, so the original-title score wins.
     */
    private int calcScore(V2CThreadItem vByThreadItem) {
        final String sNextTitle = normalizeTitle(vByThreadItem.getTitle());
        // 補助スレッドタイトルも見る
        final int n1 = calcScore(sNextTitle, sTitle);
        final int n2 = calcScore(sNextTitle, sTitle2);
        return Math.max(n1, n2);
    }
    /**
     * Walks the original title; nX is the candidate position of the last matched character. A
     * match at nX+1 scores nStroke (1, 2, then 3 for each further consecutive match); otherwise
     * the first unused matching position is marked in ilIndex and becomes nX without points.
     * Example: "abc" against "abc" scores 1+2+3 = 6; "ab" against "ba" scores 0. ilIndex needs at
     * least nDst entries.
     */
    private int calcScore(final String sNextTitle, final String sOriginalTitle) {
        if (sOriginalTitle == null) {
            return Integer.MIN_VALUE;
        }
        Arrays.fill(ilIndex, -1);
        int nScore = 0;
        int nX = -1;
        final int nSrc = sOriginalTitle.length();
        final int nDst = sNextTitle.length();
        int nStroke = 1;
        for (int x = 0; x < nSrc; x ++) {
            final char c = sOriginalTitle.charAt(x);
            // ヒントチェック（一文字づつすすめる）
            if (nX < nDst - 1) {
                if (sNextTitle.charAt(nX + 1) == c) {
                    // ヒント設定
                    ilIndex[nX + 1] = x;
                    // nX を進め、ストローク分をスコア加算
                    nX ++;
                    nScore += nStroke;
                    // ストロークは最大 3
                    if (nStroke < 3) {
                        nStroke ++;
                    }
                    continue;
                }
                nStroke = 1;
            }
            // フルチェック（見つからなければ -1）
            nX = -1;
            for (int y = 0; y < nDst; y ++) {
                // 目的文字探索
                if (ilIndex[y] < 0 && sNextTitle.charAt(y) == c) {
                    ilIndex[y] = x;
                    nX = y;
                    break;
                }
            }
        }
        return nScore;
    }
    // sort
    public int compare(Object o1, Object o2) {
        int nC = ((ThreadScore) o2).nScore - ((ThreadScore) o1).nScore;
        if (nC == 0) {
            // 同スコアならレス数が少ない方を先に
            nC = ((ThreadScore) o1).viThread.getNRes() - ((ThreadScore) o2).viThread.getNRes();
        }
        return nC;
    }
    // 件名探索結果
    private static class NextThreadTableModel extends AbstractTableModel {
        V2CThreadItem[] vlThreadItem;
        String[] slNFavReg;
        String[] slNRes;
        String[] slNResGet;
        String[] slTimes;
        Color[] clTimeFG;
        /**
         * Precomputes every display string and time color per row so getValueAt only reads arrays;
         * zero favorite and fetched counts stay null and render as blank cells.
         */
        void setThreads(V2CThreadItem[] vlThreadItem) {
            this.vlThreadItem = vlThreadItem;
            final long lBirthday = owner.tiOriginalThread.getBirthday();
            final SimpleDateFormat vSimpleDateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            slNFavReg = new String[vlThreadItem.length];
            slNRes = new String[vlThreadItem.length];
            slNResGet = new String[vlThreadItem.length];
            slTimes = new String[vlThreadItem.length];
            clTimeFG = new Color[vlThreadItem.length];
            for (int i = 0; i < vlThreadItem.length; i ++) {
                final V2CThreadItem vThreadItem = vlThreadItem[i];
                // slFavReg
                int nCount;
                nCount = V2CFavoritePanel.numFavoriteRegister(vThreadItem);
                if (nCount > 0) {
                    slNFavReg[i] = String.valueOf(nCount);
                }
                // slNRes
                nCount = vThreadItem.getNRes();
                slNRes[i] = String.valueOf(nCount);
                // slNResGet
                nCount = vThreadItem.getNResGet();
                if (nCount > 0) {
                    slNResGet[i] = String.valueOf(nCount);
                }
                // slTimes
                final long l = vThreadItem.getBirthday();
                slTimes[i] = vSimpleDateFormat.format(new Date(l));
                // clTimeFG
                final Color pTimeFG;
                // Gray marks threads created over a day before the original, red those created
                // after ltRecentTime, which is skipped when ltRecentTime is 0.
                if (l < lBirthday - 86400000L) {
                    pTimeFG = Color.GRAY;
                } else if (owner.ltRecentTime > 0 && l > owner.ltRecentTime) {
                    pTimeFG = Color.RED;
                } else {
                    pTimeFG = V2CListTable.cTextFG;
                }
                clTimeFG[i] = pTimeFG;
            }
            fireTableDataChanged();
        }
        V2CThreadItem getThreadItem(int nRow) {
            return vlThreadItem[nRow];
        }
        /**
         * Reports String for every column, caching the class in the static stringClass.
         */
        public Class getColumnClass(int nCol) {
            return stringClass == null ?
                (stringClass = classForName("java.lang.String")) : stringClass;
        }
        private final V2CNextThreadFilter owner;
        private NextThreadTableModel(V2CNextThreadFilter owner) {
            this.owner = owner;
        }
        public int getRowCount() {
            return vlThreadItem != null ? vlThreadItem.length : 0;
        }
        public int getColumnCount() {
            return slColNames.length;
        }
        public String getColumnName(int nCol) {
            return slColNames[nCol];
        }
        Color getTimeFG(int nRow) {
            return clTimeFG[nRow];
        }
        /**
         * Unknown column indexes yield null.
         */
        public Object getValueAt(int nRow, int nCol) {
            if (nCol == FAVCOUNT) {
                return slNFavReg[nRow];
            }
            if (nCol == NRES) {
                return slNRes[nRow];
            }
            if (nCol == NRESGET) {
                return slNResGet[nRow];
            }
            if (nCol == BIRTHDAY) {
                return slTimes[nRow];
            }
            if (nCol == TITLE) {
                return vlThreadItem[nRow].getTitle();
            }
            return null;
        }
    }
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class classForName(String sClassName) {
        try {
            return Class.forName(sClassName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Renderer（件名用）
     */
    static class NextThreadRenderer extends DefaultTableCellRenderer {
        private final V2CNextThreadFilter owner;
        NextThreadRenderer(V2CNextThreadFilter owner) {
            this.owner = owner;
        }
        /**
         * Selected cells keep the default selection colors except the birthday column, which
         * always takes its row's time color and the row background; new threads get the new-item
         * background, other rows alternate by row parity.
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean isFocusSaved, int nRow, int nCol) {
            super.getTableCellRendererComponent(table, value, isSelected, isFocusSaved, nRow, nCol);
            // タイトル以外は右寄せ
            setHorizontalAlignment(nCol < TITLE ? RIGHT : LEFT);
            if (isSelected && nCol != BIRTHDAY) {
                return this;
            }
            final V2CThreadItem vThreadItem = owner.tmNextThread.getThreadItem(nRow);
            // 色
            if (vThreadItem.isNewThread()) {
                setBackground(V2CListTable.cNewItemBG);
            } else {
                setBackground(nRow % 2 == 0 ? V2CListTable.cOddBG : V2CListTable.cEvenBG);
            }
            Color pColor;
            if (nCol == BIRTHDAY) {
                pColor = owner.tmNextThread.getTimeFG(nRow);
            } else {
                pColor = V2CListTable.cTextFG;
            }
            setForeground(pColor);
            return this;
        }
    }
}
