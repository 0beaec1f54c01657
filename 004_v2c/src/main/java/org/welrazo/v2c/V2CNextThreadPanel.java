/*
 * Builds and runs the dialog that searches a board's thread list for the follow-up to a given
 * thread. It then opens the chosen thread and applies the chosen handling of the original thread's
 * favorite entry and log. The constructor lays out the list, the detail toggle, the import panel
 * and the log options, but the list is filled only when showDialog runs. The static initializer
 * loads the remembered choices once into class-wide flags, and each confirmed open writes them
 * back under the same one-letter keys. Choosing the list refresh returns true from showDialog0,
 * which keeps popup suppression on. retryFilter then refreshes the list and runs this object again
 * through the event queue.
 */
package org.welrazo.v2c;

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
import javax.swing.JToggleButton;

/**
 * 次スレ検索パネル
 * 設定は永続化します
 */
public class V2CNextThreadPanel
  implements ActionListener, Runnable {

  // 開き方の指定
  static final int OPEN_NORMAL     = 0;  // ダイアログを表示
  /**
   * OPEN_NORMAL makes showDialog0 pass 0 to the similarity filter, and OPEN_IFSINGLE and OPEN_TOP
   * pass 1.
   */
  static final int OPEN_IFSINGLE   = 1;  // 一件だけなら開く
  static final int OPEN_TOP        = 2;  // 先頭のものを開く

  // ---

  private static final String sCondKey = "NextThreadFilter.Cond";
  /**
   * These defaults hold only when the property key is absent. Being static, they are shared by
   * every panel, and each confirmed open overwrites them.
   */
  private static boolean bDefaultAfter        = false; // デフォルトでは上
  private static boolean bOpenWithNewTab     = false; // デフォルトでは現在のタブ
  private static boolean bShowDetail          = false; // デフォルトでは不可視
  private static boolean bAutoUpdateSubjectTxt = false; // デフォルトでは非更新
  private static boolean bRemovePrevious;     // 元スレ登録解除
  private static boolean bDeletePrevFavLog;   // 元スレ（お気に入り）のログ削除

  private static boolean bDeletePreviousLog;  // 元スレのログ削除

  // ログ削除設定を記憶するか
  private static boolean bRememberDeletePrevFavLog;  // お気に入り登録時
  private static boolean bRememberDeletePreviousLog; // お気に入り未登録時

  static {
    // Each flag is read from one case-sensitive character of the packed value, so 'L' and 'l' are
    // different keys. showDialog0 writes the same letters, and the two lists must stay in step.
    V2CPackedPropValue vCond = V2CApp.getUserProperty().getPackedValue(sCondKey);
    if (vCond != null) {
      bDefaultAfter               = vCond.getBoolean('A');
      bOpenWithNewTab             = vCond.getBoolean('N');
      bShowDetail                 = vCond.getBoolean('D');
      bAutoUpdateSubjectTxt       = vCond.getBoolean('U');
      bRemovePrevious             = vCond.getBoolean('R');
      bDeletePrevFavLog           = vCond.getBoolean('L');
      bDeletePreviousLog          = vCond.getBoolean('l');

      bRememberDeletePrevFavLog   = vCond.getBoolean('S');
      bRememberDeletePreviousLog     = vCond.getBoolean('s');
    }
  }

  JPanel jPanel;               // 親パネル
  final boolean bInFavorite;   // お気に入りに登録されているか
  /**
   * Holds a one-shot request to refresh the subject list that showDialog0 consumes and clears.
   */
  boolean bUpdateSubjectTxt;

  final V2CDialogBoardList vDialogBoardList; // スレ一覧
  JScrollPane jScrollPane; // 一覧のスクロールペイン
  JToggleButton jtbDetail; // 詳細の表示?

  final V2CPropertyImportPanel vPropertyImportPanel;

  // ---

  // ログ設定

  JPanel jpLogSetting; // ログ設定系パネル

  // オプション

  JCheckBox   jcbAutoUpdateSubjectTxt; // 自動で一覧を更新するか
  JCheckBox   jcbRegisterFavorite;     // お気に入りに登録するか
  JComboBox   jcbBeforeAfter;          // お気に入り登録の順序
  JCheckBox   jcbRemovePrevious;       // 元スレをお気に入りから解除するか
  JCheckBox   jcbDeletePreviousLog;    // 元スレのログを削除するか
  JCheckBox   jcbRememberDeletePreviousLog; // ログ削除を次回に引き継ぐ

  //

  JDialog      jDialog;          // 表示時に作成
  final V2CThreadItem tiOriginalThread; // 元スレ
  V2CThreadItem tiNextThread;       // 次スレ

  /**
   * Stays 0 when none of the scanned posts exists, for example when the original thread has no
   * posts.
   */
  final long ltRecentTime; // 元スレ末尾付近の書き込みで最も古い時刻

  final V2CThreadOpenRequest vThreadOpenRequest; // 次スレを開くためのオプション

  /**
   * Set only by the open-in-new-tab button. openNextThread then forces a fresh tab index of -1.
   */
  boolean bExplicitNewTab; // 明示的に新しいタブで開くか
  /**
   * Stays 0 (OPEN_NORMAL) unless showDialog(int) is used. run() keeps whatever mode was set last.
   */
  int nOpen;               // 開き方（OPEN_*）
  boolean bMiddleClick;    // 中クリックされたか

  public V2CNextThreadPanel(
    V2CThreadRes vRes,
    V2CThreadOpenRequest vOpenRequest,
    boolean bAutoUpdateAllowed,
    boolean bSkipSubjectUpdate) {

    // 初期化
    jPanel = new JPanel(new GridBagLayout());
    JPanel vPanel = jPanel;

    // Example: the caller allows updates and the stored preference is on, but bSkipSubjectUpdate
    // is true, so the flag is false and no refresh happens before filtering.
    bUpdateSubjectTxt = (
      bAutoUpdateAllowed &&
      bAutoUpdateSubjectTxt &&
      !bSkipSubjectUpdate);

    GridBagConstraints vGridBagConstraints = V2CSwingUtil.createGridBagConstraints();

    vGridBagConstraints.anchor = GridBagConstraints.CENTER;
    vGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

    V2CThreadItem tiThread;
    tiThread = vRes.getThreadItem();
    tiOriginalThread = tiThread;

    // A null request is replaced so that openNextThread can always set the tab index, lock and
    // panel on it.
    vThreadOpenRequest = ((vOpenRequest != null) ?
      vOpenRequest :
      new V2CThreadOpenRequest());

    // ---

    JLabel jlTitle = new JLabel("元スレ： " + tiThread.getTitle());
    jlTitle.setFont(jlTitle.getFont().deriveFont(15.0f));

    vGridBagConstraints.insets = new Insets(5, 5, 0, 5);
    vPanel.add(jlTitle, vGridBagConstraints);
    vGridBagConstraints.gridy++;

    // ---

    V2CBoardItem biBoard;

    biBoard = tiThread.getBoardItem();

    // This local shadows the field so that the anonymous mouse listener below can capture it.
    V2CDialogBoardList vDialogBoardList = new V2CDialogBoardList(biBoard, true);
    this.vDialogBoardList = vDialogBoardList;

      // ---

    vDialogBoardList.addMouseListener(new MouseAdapter() {
      // Uses jDialog, which is assigned only in showDialog0 before the dialog is shown, so clicks
      // are handled while the dialog exists.
      public void mouseClicked(MouseEvent me) {

        int nClick = me.getClickCount();

        //
        // 中ボタンクリックで選択して閉じる
        //

        if (nClick == 1 &&
            V2CSwingUtil.isSimpleClick(me, MouseEvent.BUTTON2)) {

          // 中クリック

          V2CDialogBoardList vBoardList;
          vBoardList = vDialogBoardList;

          // rowAtPoint gives a negative index for a click below the last row, and that click is
          // ignored.
          int nIndex = vBoardList.rowAtPoint(me.getPoint());

          if (nIndex < 0) {
            return;
          }

          // The clicked row is selected so that showDialog0 opens it when it reads getSelectedRow
          // after the dialog hides.
          if (!vBoardList.isRowSelected(nIndex)) {
            vBoardList.changeSelection(nIndex, 0, false, false);
          }

          // Only the flag is set before hiding, and getOpenAgain reports it. Hiding the dialog
          // without a button leaves the pane's value at UNINITIALIZED_VALUE, so showDialog0 takes
          // its open branch.
          bMiddleClick = true;
          jDialog.setVisible(false);
        }

        // ---

        else if (nClick == 2 && V2CSwingUtil.isSimpleClick(me)) { // ダブルクリック
          // A double click closes the dialog the same way, without a button value, and the row it
          // selected is opened.
          jDialog.setVisible(false);
        }
      }
    });

    // ---

    JScrollPane jScrollPane = new JScrollPane(vDialogBoardList);
    this.jScrollPane = jScrollPane;
    jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    vGridBagConstraints.anchor = GridBagConstraints.LINE_START;
    vGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

    vPanel.add(jScrollPane, vGridBagConstraints);
    vGridBagConstraints.gridy++;

      // ---

    boolean flShowDetail;
    // Copies the remembered detail state. It decides both the toggle's initial state and whether
    // the detail sections start hidden.
    flShowDetail = bShowDetail;

    // 詳細設定ボタン
    JToggleButton jtbDetail = new JToggleButton("詳細設定表示", flShowDetail);
    this.jtbDetail = jtbDetail;
    jtbDetail.setFocusable(false);
    jtbDetail.addActionListener(this);

    vGridBagConstraints.gridwidth = 1;
    vGridBagConstraints.fill = GridBagConstraints.NONE;
    vPanel.add(jtbDetail, vGridBagConstraints);

      // ---

    if (bAutoUpdateAllowed) {
      // The auto-update box shares the toggle's row in column 1. Without it, the else branch
      // advances the row itself.
      vGridBagConstraints.gridx = 1;
      vGridBagConstraints.anchor = GridBagConstraints.EAST;

      jcbAutoUpdateSubjectTxt = V2CSwingUtil.addCheckBox(
        "自動でスレ一覧を更新する",
        bAutoUpdateSubjectTxt,
        vPanel, vGridBagConstraints, true);

      // ---

      vGridBagConstraints.anchor = GridBagConstraints.WEST;
      vGridBagConstraints.gridx = 0;

    } else {
      vGridBagConstraints.gridy++;
    }

    // プロパティインポートパネル

    vGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    vGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

    V2CPropertyImportPanel vPropertyImportPanel;
    vPropertyImportPanel = new V2CPropertyImportPanel(null, false);
    this.vPropertyImportPanel = vPropertyImportPanel;

    vPanel.add(vPropertyImportPanel.getPanel(), vGridBagConstraints);
    vGridBagConstraints.gridy++;

    //
    // ログ設定
    //

    JPanel jpLogSetting = new JPanel(new GridBagLayout());
    this.jpLogSetting = jpLogSetting;

    GridBagConstraints vLogGBC = V2CSwingUtil.createGridBagConstraints();
    vLogGBC.fill = GridBagConstraints.HORIZONTAL;
    vLogGBC.weightx = 1.0d;

    //
    // ボックス
    //

    // ラベルセット
    String sRememberLabel = "ログ削除設定を記憶する";
    boolean bRememberLog; // 保存内容を反映しているか

    // The original counts as a favorite when it has at least one registration. This picks the
    // layout, and later which remembered flags are read and written.
    bInFavorite = (V2CFavoritePanel.numFavoriteRegister(tiThread) > 0);

    // ---

    if (bInFavorite) {
      jpLogSetting.setBorder(BorderFactory.createTitledBorder("お気に入り"));

      // お気に入り

      JPanel jpBeforeAfter = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

      JCheckBox jcbRegisterFavorite;
      // The label, the above/below combo and the closing label read as one phrase that places the
      // new entry relative to the original.
      jcbRegisterFavorite = new JCheckBox("お気に入りに登録する （元スレの", true);
      this.jcbRegisterFavorite = jcbRegisterFavorite;

      jcbRegisterFavorite.setFocusable(false);
      jcbRegisterFavorite.addActionListener(this);
      jpBeforeAfter.add(jcbRegisterFavorite);

      // ---

      JComboBox jcbBeforeAfter = V2CSwingUtil.createComboBox(new String[] { "上", "下" });
      this.jcbBeforeAfter = jcbBeforeAfter;

      jcbBeforeAfter.setFocusable(false);
      // Index 1 means below, matching isAfter and the flag that is saved.
      jcbBeforeAfter.setSelectedIndex((bDefaultAfter) ? 1 : 0);

      jpBeforeAfter.add(jcbBeforeAfter);
      jpBeforeAfter.add(new JLabel(" ）"));

      vLogGBC.insets = new Insets(10, 10, 0, 20);

      jpLogSetting.add(jpBeforeAfter, vLogGBC);
      vLogGBC.gridy++;

      // ---

      vLogGBC.insets = new Insets(0, 12, 0, 20);

      boolean bDoDelete;

      // The remembered unregister choice applies only if remembering was on. Example: 'S' false
      // and 'R' true still start the box unchecked.
      bDoDelete = ((bRememberDeletePrevFavLog)
        ? bRemovePrevious
        : false);

      JCheckBox jcbRemovePrevious = V2CSwingUtil.addCheckBox(
        "元スレのお気に入り登録を解除", bDoDelete,
        jpLogSetting, vLogGBC, true);
      this.jcbRemovePrevious = jcbRemovePrevious;

      jcbRemovePrevious.addActionListener(this);

      // ---

      vLogGBC.insets = new Insets(0, 32, 5, 20);

      JCheckBox jcbDeletePreviousLog = V2CSwingUtil.addCheckBox(
        "元スレのログを削除",
        ((bRememberDeletePrevFavLog) ? bDeletePrevFavLog : false),
        jpLogSetting, vLogGBC, true);
      this.jcbDeletePreviousLog = jcbDeletePreviousLog;

      // Deleting the log is only allowed together with unregistering. actionPerformed keeps this
      // enabled state in step afterwards.
      if (!bDoDelete) {
        jcbDeletePreviousLog.setEnabled(false);
      }

      // ---

      sRememberLabel = "登録解除・" + sRememberLabel;
      // The favorite case folds unregistering into the remember option, so one flag ('S') covers
      // both choices.
      bRememberLog = bRememberDeletePrevFavLog;

      vLogGBC.insets = new Insets(0, 12, 0, 20);

    } else {
      // In this layout jcbRegisterFavorite, jcbBeforeAfter and jcbRemovePrevious stay null. The
      // getters test for null, and showDialog0 reads them only under bInFavorite or a null check.
      jpLogSetting.setBorder(BorderFactory.createTitledBorder("ログ削除"));

      vLogGBC.insets = new Insets(0, 12, 0, 20);

      JCheckBox jcbDeletePreviousLog;
      jcbDeletePreviousLog = V2CSwingUtil.addCheckBox(
        "元スレのログを削除",
        ((bRememberDeletePreviousLog) ? bDeletePreviousLog : false),
        jpLogSetting, vLogGBC, true);
      this.jcbDeletePreviousLog = jcbDeletePreviousLog;

      bRememberLog = bRememberDeletePreviousLog;
    }

    // 設定を反映しているか
    JCheckBox jcbRememberDeletePreviousLog;
    jcbRememberDeletePreviousLog = V2CSwingUtil.addCheckBox(
      sRememberLabel, bRememberLog,
      jpLogSetting, vLogGBC, true);
    this.jcbRememberDeletePreviousLog = jcbRememberDeletePreviousLog;

    // ---

    vPanel.add(jpLogSetting, vGridBagConstraints);

    // ---

    if (!flShowDetail) {
      // Both detail sections start hidden, and the toggle in actionPerformed shows them again.
      vPropertyImportPanel.getPanel().setVisible(false);
      jpLogSetting.setVisible(false);
    }

    long ltRecentTime = 0; // 末尾付近の書き込みで最も古い日時

    // 一定の位置以降からもっとも古い日付の書き込みを検索
    int nRes;
    nRes = vRes.getNRes();

    int nFrom; // 検索をこの位置からに限定する

    // Only the last tenth of the posts is scanned. Example: with 200 posts, nFrom is 180, and
    // indices 199 down to 180 are examined.
    nFrom = (int)(nRes * 0.9f);

    for (int iCnt = (nRes - 1); iCnt >= nFrom; --iCnt) {
      V2CResItem riRes;

      riRes = vRes.getResItem(iCnt);

      if (riRes != null) {
        long tTime = riRes.getTime();

        // より古い書き込み日時を採用
        if ((ltRecentTime == 0) || (tTime > 0 && tTime < ltRecentTime)) {
          // The first existing post is always taken, and any later one replaces it while the value
          // is still 0. After that, only a positive, older time replaces it. Example: the times
          // 500, 300, 0 and 400 give 300.
          ltRecentTime = tTime;
        }
      }
    }

    // ---

    this.ltRecentTime = ltRecentTime;

    //
    // Enterキーでダイアログを閉じる
    //

    AbstractAction actionTmpClose = new AbstractAction() {
      // Enter on the list closes the dialog without a button value, so the selected row is opened
      // as if by a double click.
      public void actionPerformed(ActionEvent ae){
        jDialog.setVisible(false);
      }
    };

    V2CInputMap.setSingleKeyBind(vDialogBoardList,
      JComponent.WHEN_FOCUSED, KeyEvent.VK_ENTER, 0, "TmpCloseDialog", actionTmpClose);
  }

  // 詳細表示とチェックボックスの連動
  public void actionPerformed(ActionEvent ae) {
    // Handles the detail toggle and the two favorite checkboxes. Neither checkbox exists when the
    // original is not a favorite, so those branches never match then.
    Object oEventSource;

    oEventSource = ae.getSource();

    // Repacking resizes the dialog to the shown or hidden sections. This relies on jDialog, which
    // exists only while the dialog is displayed.
    if (oEventSource == jtbDetail) {
      boolean flShow;

      flShow = jtbDetail.isSelected();

      vPropertyImportPanel.getPanel().setVisible(flShow);
      jpLogSetting.setVisible(flShow);

      jPanel.invalidate();
      jDialog.pack();

    } else if (oEventSource == jcbRegisterFavorite) {
      // Unchecking registration clears and disables both dependent boxes. Rechecking re-enables
      // only the unregister box, so log deletion stays disabled until that box is checked again.
      boolean flRegister = jcbRegisterFavorite.isSelected();

      if (!flRegister) {
        jcbRemovePrevious.setSelected(false);
        jcbDeletePreviousLog.setSelected(false);

        jcbDeletePreviousLog.setEnabled(false);
      }

      jcbRemovePrevious.setEnabled(flRegister);

    } else if (oEventSource == jcbRemovePrevious) {
      // Log deletion follows the unregister box. Turning it off also clears the deletion choice.
      boolean flRemove = jcbRemovePrevious.isSelected();

      if (!flRemove) {
        jcbDeletePreviousLog.setSelected(false);
      }

      jcbDeletePreviousLog.setEnabled(flRemove);
    }
  }

  // ---

  /**
   * プロパティインポートパネルを取得します
   */
  V2CPropertyImportPanel getPropertyImportPanel() {
    return vPropertyImportPanel;
  }

  // ---

  /**
   * 元スレを取得します。
   */
  V2CThreadItem getOriginalThread() {
    return tiOriginalThread;
  }

  /**
   * 次スレを設定します。
   */
  void setNextThread(V2CThreadItem tiThread) {
    tiNextThread = tiThread;
  }

  /**
   * 次スレを取得します。
   */
  V2CThreadItem getNextThread() {
    return tiNextThread;
  }

  // ---

  /**
   * 次スレをお気に入りに登録するか
   */
  boolean getAddToFavorite() {
    // False whenever the original was not a favorite, because the checkbox was never created.
    return (jcbRegisterFavorite != null &&
            jcbRegisterFavorite.isSelected());
  }

  /**
   * お気に入り登録を下にするかどうか
   */
  boolean isAfter() {
    return (jcbBeforeAfter != null &&
            jcbBeforeAfter.getSelectedIndex() == 1);
  }

  /**
   * 中ボタンで再び開くか
   */
  boolean getOpenAgain() {
    // True only after a middle click closed the dialog.
    return bMiddleClick;
  }

  /**
   * 元スレをお気に入りから削除するかどうか
   */
  boolean getRemoveOriginal() {
    return (jcbRemovePrevious != null && jcbRemovePrevious.isSelected());
  }

  /**
   * 元スレのログを削除するかどうか
   */
  boolean getDeletePreviousLog() {
    // No null check is needed because both constructor branches create this checkbox.
    return jcbDeletePreviousLog.isSelected();
  }

  // ---

  /**
   * 安全に実行するためにはEventQueueから実行する必要がある
   */
  public void run() {
    // retryFilter runs this through the event queue, so the retried dialog also runs on the event
    // thread.
    showDialog();
  }

  // ---

  /**
   * ダイアログを表示します。
   *
   * @param nWhere
   *   OPEN_ で始まる定数を指定します
   */
  void showDialog(int nWhere) {
    // Sets the mode for this run and any later run() retries.
    nOpen = nWhere;
    showDialog();
  }

  void showDialog() {
    // Suppression is undone here only when showDialog0 returns false or throws. With a true result
    // it stays on for the retry, and retryFilter or the next showDialog call clears it.
    V2CAbstractThreadPanel.suppressPopupWithoutFocus(true);

    boolean bSuccess = false;

    try {
      bSuccess = showDialog0();

    } finally {
      if (!bSuccess) {
        V2CAbstractThreadPanel.suppressPopupWithoutFocus(false);
      }
    }
  }

  /**
   * showDialogの実体です
   * @return 再検索を予約した場合 true
   */
  private boolean showDialog0() {
    // The request is cleared right after copying it, so a retry through run() does not refresh a
    // second time, since retryFilter has already refreshed.
    boolean bUpdateSubjectTxt = this.bUpdateSubjectTxt;

    // ---

    this.bUpdateSubjectTxt = false;

    if (bUpdateSubjectTxt) {

      // 設定に応じて更新する

      if (!tiOriginalThread.getBoardItem().getSubjectTxtBG(true, true)) {
        // A failed refresh aborts the search without showing the dialog.
        return false;
      }
    }

    // ---

    V2CSimilarThreadFilter vFilter;

    vFilter = V2CSimilarThreadFilter.createInstance(tiOriginalThread);

    // In normal mode the error appears as a message box. The direct-open modes only write a status
    // message.
    if (vFilter == null) {
      if (nOpen == OPEN_NORMAL) {
        V2CSwingUtil.showErrorMessage("次スレの検索に失敗しました。");
      } else {
        V2CMain.setMessage("エラー：次スレが見つかりませんでした");
      }

      return false;
    }

    V2CBoardItem biBoard;
    biBoard = tiOriginalThread.getBoardItem();

    // The hold key is taken before the threads are read and released right after, and the two
    // calls must stay paired.
    Object oSubjectHoldKey = biBoard.checkSubjectTxtLoaded();

    V2CThreadItem[] vSubjects;
    vSubjects = biBoard.getBoardHashMap().getThreads(true);

    biBoard.releaseSubjectHoldKey(oSubjectHoldKey);

    // ---

    V2CThreadItem[] vThreads;
    vThreads = vFilter.filter(vSubjects,
      ((nOpen == OPEN_NORMAL) ? 0 : 1));

    int nThreads = vThreads.length;

    // OPEN_TOP opens the first match whatever the count. OPEN_IFSINGLE opens only an exact single
    // match and falls through to the dialog for more. Example: three matches in OPEN_IFSINGLE mode
    // show the dialog.
    if (nOpen == OPEN_TOP) {
      if (nThreads > 0) {
        openNextThread(vThreads[0]);
      } else {
        V2CMain.setMessage("エラー：次スレが見つかりませんでした");
      }

      return false;

    } else if (nOpen == OPEN_IFSINGLE && nThreads <= 1) {
      if (nThreads == 1) {
        openNextThread(vThreads[0]);
      } else {
        V2CMain.setMessage("エラー：次スレが見つかりませんでした");
      }

      return false;
    }

    // ---

    // リスト設定
    V2CDialogBoardList vDialogBoardList;

    vDialogBoardList = this.vDialogBoardList;

    // The list gets the original's birthday and ltRecentTime alongside the matches for display.
    vDialogBoardList.setThreads(vThreads, tiOriginalThread.getBirthday(), ltRecentTime);

    // 選択
    if (vThreads.length > 0) {
      // Preselecting the first match lets Enter or the Open button work at once. With no matches,
      // nothing is selected and nothing opens.
      vDialogBoardList.setRowSelectionInterval(0, 0);
    }

    setSPPreferredSize();

    Object oSelection;

    // ---

    Object[] ooOption = V2CSwingUtil.createJButtonForOptionPane(
      new String[] {
        "開く",
        "開く（新タブ）",
        "スレ一覧更新",
        "キャンセル",
      });

    // デフォルトボタン選択
    Object oDefaultSelection;

    // The default button follows the last open choice, so a new-tab open makes "open in new tab"
    // the default next time.
    oDefaultSelection = ooOption[(bOpenWithNewTab) ? 1 : 0];

    JOptionPane jOptionPane = new V2CSwingUtil.FocusOptionPane(
      jPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
      null, ooOption, oDefaultSelection, vDialogBoardList);
    JDialog jDialog = jOptionPane.createDialog(V2CMain.v2cMain, "次スレ検索");
    this.jDialog = jDialog;

    // ---

    // ダイアログを表示（閉じられるまで戻らない）
    jDialog.setVisible(true);
    // setVisible blocks until the modal dialog hides, so everything below runs after the user's
    // choice.
    jDialog.dispose();

    // 選択肢
    oSelection = jOptionPane.getValue();

    // Null means the window was closed through its title bar, which discards the choice without
    // saving settings.
    if (oSelection == null) {
      return false;
    }

    // Indices 0 to 3 of ooOption follow the label order: open, open in a new tab, refresh list,
    // cancel.
    boolean flOpen = oSelection.equals(ooOption[0]); // 開く
    boolean flOpenWithNewTab = oSelection.equals(ooOption[1]); // 開く(新タブ)

    // For a close without a button (a click or Enter), the remembered tab choice is left as it
    // was.
    if (flOpen || flOpenWithNewTab || oSelection == ((Object)JOptionPane.UNINITIALIZED_VALUE)) {
      // ダブルクリック等でダイアログが閉じられた場合もここに入る
      int nIndex;

      if (flOpen) {
        bOpenWithNewTab = false;
      } else if (flOpenWithNewTab) {
        bOpenWithNewTab = true;
        bExplicitNewTab = true;
      }

      // A negative index opens nothing, but the settings below are still saved.
      nIndex = vDialogBoardList.getSelectedRow();

      // 選択されたスレを開く
      if (nIndex >= 0) {
        openNextThread(vDialogBoardList.getThreadItem(nIndex));
      }

      // ---

      if (jcbBeforeAfter != null) {
        // Each control's state becomes the new class-wide default. The two optional controls are
        // read only when they were created.
        bDefaultAfter = (jcbBeforeAfter.getSelectedIndex() == 1);
      }

      bShowDetail = jtbDetail.isSelected();

      if (jcbAutoUpdateSubjectTxt != null) {
        bAutoUpdateSubjectTxt = jcbAutoUpdateSubjectTxt.isSelected();
      }

      boolean bDeleteLog  = jcbDeletePreviousLog.isSelected();
      boolean bRememberDeleteLog = jcbRememberDeletePreviousLog.isSelected();

      // When remembering is off, the stored choices are reset to false rather than kept, so the
      // next dialog starts unchecked.
      if (bInFavorite) {
        bRemovePrevious = ((bRememberDeleteLog)
          ? jcbRemovePrevious.isSelected()
          : false);

        bDeletePrevFavLog = ((bRememberDeleteLog)
          ? bDeleteLog
          : false);

        bRememberDeletePrevFavLog = bRememberDeleteLog;

      } else {
        bDeletePreviousLog = ((bRememberDeleteLog)
          ? bDeleteLog
          : false);

        bRememberDeletePreviousLog = bRememberDeleteLog;
      }

      // プロパティ更新
      V2CPackedPropValue vCond;
      // A fresh value holds all nine flags, each under the same letter the static initializer
      // reads.
      vCond = new V2CPackedPropValue();

      vCond.setBoolean('A', bDefaultAfter);
      vCond.setBoolean('N', bOpenWithNewTab);
      vCond.setBoolean('D', bShowDetail);
      vCond.setBoolean('U', bAutoUpdateSubjectTxt);
      vCond.setBoolean('R', bRemovePrevious);
      vCond.setBoolean('L', bDeletePrevFavLog);
      vCond.setBoolean('l', bDeletePreviousLog);

      vCond.setBoolean('S', bRememberDeletePrevFavLog);
      vCond.setBoolean('s', bRememberDeletePreviousLog);

      V2CApp.getUserProperty().putPackedValue(sCondKey, vCond);

      // プロパティインポートパネル保存
      vPropertyImportPanel.saveState();

      // Returns false because no retry is pending, so showDialog lifts the popup suppression.
      return false;

    } else if (oSelection.equals(ooOption[2])) {

      // スレ一覧を再取得してから
      // 次スレ検索をやり直す
      EventQueue.invokeLater(new Runnable() {
        // The retry is queued instead of running here, so the current dialog call finishes first.
        public void run() {
          retryFilter();
        }
      });

      // True keeps popup suppression on until the retried search completes or retryFilter fails.
      return true;
    }

    // ---

    return false;
  }

  /**
   * スクロールペインの大きさを一覧内容に最適化します
   */
  private void setSPPreferredSize() {
    int nWidth;

    // A non-positive width from the column sizing falls back to 400. The height is always 150.
    nWidth = V2CSwingUtil.setTableColumnWidths(vDialogBoardList, 20);

    Dimension vDimension;
    vDimension = new Dimension((nWidth > 0) ? nWidth : 400, 150);

    jScrollPane.setPreferredSize(vDimension);
  }

  // ---

  /**
   * 指定の次スレを開きます
   *
   * @param vThreadItem
   *   次スレを指定します
   */
  private void openNextThread(V2CThreadItem vThreadItem) {
    // Reads the remembered tab choice, which showDialog0 has already updated for button choices.
    boolean bNewTab;
    bNewTab = bOpenWithNewTab;

    // ---

    // 可能ならロケーション情報を再利用

    V2CThreadOpenRequest vThreadOpenRequest;
    vThreadOpenRequest = this.vThreadOpenRequest;

    // ---

    if (bExplicitNewTab) {
      // Only an explicit new-tab choice discards any tab index the caller passed in.
      vThreadOpenRequest.setTabIndex(-1);
    }

    // ---

    // 元スレが開かれていればそのタブの状態を引き継ぐ

    V2CThreadPanel openPanel;

    // If the original is open in a tab, its lock moves to the request. In same-tab mode, that
    // tab's index is used as the target.
    openPanel = V2CThreadPanel.getOpenPanel(tiOriginalThread, true);

    if (openPanel != null) {

      // The original tab is unlocked only when the new thread replaces it in place. For a new tab,
      // the lock is copied but the original stays locked.
      if (openPanel.isLocked()) {
        vThreadOpenRequest.setTabLock(true);

        // 同じタブで開く場合はロック解除
        if (!bNewTab) {
          openPanel.setLocked(false);
        }
      }

      if (!bNewTab) {
        int nIndex;

        nIndex = V2CMain.getDisplayPane().indexOfPanel(openPanel);
        vThreadOpenRequest.setTabIndex(nIndex);
      }
    }

    // ---

    tiNextThread = vThreadItem;

    // ---

    vThreadOpenRequest.setNextThreadPanel(this);

    // ---

    tiNextThread.open(
      !vThreadOpenRequest.getStartAutoReload(), bNewTab, vThreadOpenRequest);
  }

  // ---

  /**
   * スレ一覧を更新してから次スレ検索をやり直します。
   */
  private void retryFilter() {
    // On a failed refresh there will be no rerun, so the suppression kept on by showDialog is
    // lifted here.
    if (!tiOriginalThread.getBoardItem().getSubjectTxtBG(true, true)) {
      V2CAbstractThreadPanel.suppressPopupWithoutFocus(false);
      return;
    }

    // Queues run(), which calls showDialog again with the same nOpen. The one-shot refresh flag is
    // already false.
    EventQueue.invokeLater(this);
  }
}
