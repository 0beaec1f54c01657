/*
 * Builds a single modeless search dialog that keeps one shared search condition in static fields
 * and runs it against one of three kinds of view (board tree, thread list or thread body) chosen
 * by the target combo box. The static initializer restores the saved options and dialog position,
 * and saveStates writes them back when the dialog closes. Every search first passes through
 * setSearchCondition, which copies the widget values into the statics and recompiles the pattern
 * only when the text, regex or case option changed. doFind then dispatches to the chosen view's
 * static find. lSetTime records when the condition last changed.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class V2CFindPanel extends JPanel implements ActionListener, WindowListener {
  /**
   * Property key under which options and bounds are packed, read in the static initializer and
   * written in saveStates.
   */
  private static final String sLocationKey = "Main.FindCond";
  /**
   * The open panel, if any; showFindDialog reuses it and windowClosed clears it, both under the
   * class lock.
   */
  static V2CFindPanel vFindPanel = null;
  static final int TREE = 0;     // 板一覧
  static final int LISTTABLE = 1;  // スレ一覧
  static final int THREADVIEW = 2;   // スレ
  /**
   * Time of the last change to the text, regex or case option; compared by
   * hasSearchConditionChanged.
   */
  static long lSetTime = 0;
  static boolean bDefined = false;
  static String sFind = "";
  static Pattern pFind;
  static String sFindC = "";
  static boolean bRegExp = false;
  static boolean bCaseSens = false;
  static boolean bAnd = false;
  static boolean bOr = false;
  static boolean bMessageBodyOnly = true;
  static boolean bForward = true;
  static int nTargetType;

  static Rectangle rBounds;

  JDialog jDialog;
  JComboBox jcbSearchTarget;
  JTextField jtfWords;
  JCheckBox jcbRegExp, jcbCaseSens, jcbAnd, jcbOr, jcbMessageBodyOnly;
  JButton jbFindForward, jbFindBackward, jbFilter, jbResetDisplay;
  JLabel jlMessage;
  JButton jbClose;

  static {
    V2CPackedPropValue userProp
          = V2CApp.getUserProperty().getPackedValue(sLocationKey);
    if (userProp != null) {
      bRegExp = userProp.getBoolean('R');
      bCaseSens = userProp.getBoolean('C');
      bAnd = userProp.getBoolean('a');
      // Forces OR off when AND was saved on, so the two filter modes never start out both
      // selected.
      bOr = !bAnd && userProp.getBoolean('o');
      bMessageBodyOnly = userProp.getBoolean('M');
      rBounds = userProp.getRectangle('b');
      // Without a saved rectangle, falls back to separate x and y values with zero size;
      // showDialog later replaces a zero width with the packed width.
      if (rBounds == null) {
        String xString = userProp.getString('x');
        String yString = userProp.getString('y');
        if (xString != null && yString != null) {
          rBounds = new Rectangle(V2CMiscUtil.parseInt(xString, 0),
                                  V2CMiscUtil.parseInt(yString, 0),
                                  0, 0);
        }
      }
    }
  }

  static void saveStates() {
    V2CPackedPropValue userProp = new V2CPackedPropValue();
    userProp.setBoolean('R', bRegExp);
    userProp.setBoolean('C', bCaseSens);
    userProp.setBoolean('a', bAnd);
    userProp.setBoolean('o', bOr);
    userProp.setBoolean('M', bMessageBodyOnly);
    if (rBounds != null) {
      userProp.setRectangle('b', rBounds);
    }

    V2CMain.getUserProperty().putPackedValue(sLocationKey, userProp);
  }

  static boolean isDefined() {
    return bDefined;
  }
  /**
   * Runs with no label, so a failed search leaves no message.
   */
  static void doFind(boolean forward) { doFind(forward, null); }
  /**
   * Records the direction so a later Enter in the text field repeats it. The "not found" text is
   * set only when the view's find returns false and a label is given.
   */
  static void doFind(boolean forward, JLabel jLabel) {
    bForward = forward;
    boolean rv = false;
    if (nTargetType == TREE) {
      rv = V2CTree.find(forward);
    } else if (nTargetType == LISTTABLE) {
      rv = V2CListTable.find(forward);
    } else if (nTargetType == THREADVIEW) {
      rv = V2CThreadPanel.find(forward);
    }
    if (!rv && jLabel != null) {
      jLabel.setText("見つかりませんでした");
    }
  }

  /**
   * Reports true only when the caller's time predates the last change. Example: a change at 1000
   * ms stores 999, so a time0 of 998 returns true, while 999 or 1000 returns false.
   */
  static boolean hasSearchConditionChanged(long time0) {
    if (time0 < lSetTime) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Any panel that is neither a tree nor a list table is treated as a thread view.
   */
  static int getPanelType(V2CPanel vPanel) {
    if (vPanel instanceof V2CTree) {
      return TREE;
    } else if (vPanel instanceof V2CListTable) {
      return LISTTABLE;
    } else {
      return THREADVIEW; // for ThreadView
    }
  }

  /**
   * Reuses the open panel and retargets it to the calling view; otherwise builds a new one. Either
   * way the dialog is then shown or brought to front.
   */
  static synchronized void showFindDialog(V2CPanel vPanel) {
    V2CFindPanel vFindPanel0;
    vFindPanel0 = vFindPanel;
    if (vFindPanel0 != null) {
      vFindPanel0.setPanel(vPanel);
    } else {
      vFindPanel = vFindPanel0 = new V2CFindPanel(vPanel);
    }
    vFindPanel0.showDialog();
  }

  public V2CFindPanel(V2CPanel vPanel) {
    super(new GridBagLayout());
    setBorder(new EmptyBorder(10, 10, 10, 10));
    int targetType = getPanelType(vPanel);
    nTargetType = targetType;

    JDialog jDialog1 = new JDialog(V2CMain.v2cMain, "検索", false);
    jDialog = jDialog1;
    // Disposing on close makes windowClosed run, which clears the singleton and saves the state.
    jDialog1.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    V2CSwingUtil.registerESCToDialog(jDialog1);
    jDialog1.addWindowListener(this);
    jDialog1.setContentPane(this);

    Insets rbInsets = new Insets(1, 10, 1, 10);
    Insets cbInsets = new Insets(1, 20, 1, 0);

    JLabel jLabel;
    JButton jb0;

    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    Insets defaultInsets = gbc.insets;

    jLabel = new JLabel("検索対象：");
    { Font f = jLabel.getFont();
      // Enlarges the font by 10 percent, rounded up: a 12 pt font becomes 13.2, which rounds to
      // 14.
      jLabel.setFont(f.deriveFont((float) Math.ceil(f.getSize() * 1.1)));
    }
    add(jLabel, gbc);
    gbc.gridx++;

    jcbSearchTarget = new JComboBox(new String[] {"板一覧",
                                                  "スレ一覧",
                                                  "レス表示"});
    { Font f = jcbSearchTarget.getFont();
      jcbSearchTarget.setFont(f.deriveFont((float) Math.ceil(f.getSize() * 1.1)));
    }
    jcbSearchTarget.setFocusable(false);
    jcbSearchTarget.setSelectedIndex(targetType);
    jcbSearchTarget.addActionListener(this);
    add(jcbSearchTarget, gbc);
    gbc.gridx++;

    jbFindBackward = new JButton("前を検索");
    if (!V2CApp.isUNIX()) jbFindBackward.setFocusable(false);
    jbFindBackward.addActionListener(this);
    gbc.insets = rbInsets;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(jbFindBackward, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.insets = defaultInsets;
    add(new JLabel("検索文字列： "), gbc);
    gbc.gridx++;

    jtfWords = V2CSwingUtil.createTextField(30);
    // Binds Shift+Enter in the text field to a search in the opposite direction.
    jtfWords.getInputMap(JComponent.WHEN_FOCUSED).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK, false),
        "Shift+Enter released");
    jtfWords.getActionMap().put("Shift+Enter released", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // find overwrites bForward through doFind, so the old direction is put back afterward.
        // Example: with bForward true, Shift+Enter searches backward, then resets bForward to true
        // so a plain Enter still goes forward.
        boolean forwardsaved = bForward;
        find(!bForward);
        bForward = forwardsaved;
      }
    });
    // Prefills the previous search text fully selected, so typing replaces it.
    if (sFind != null && sFind.length() > 0) {
      jtfWords.setText(sFind);
      jtfWords.setSelectionStart(0);
      jtfWords.setSelectionEnd(sFind.length());
    }
    jtfWords.addActionListener(this);
    jtfWords.addMouseListener(new V2CPopupListener("FindPanel", jtfWords));
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(jtfWords, gbc);
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx++;

    jbFindForward = new JButton("次を検索");
    if (!V2CApp.isUNIX()) jbFindForward.setFocusable(false);
    jbFindForward.addActionListener(this);
    gbc.insets = rbInsets;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(jbFindForward, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy++;
    // The text and case options apply to every target.
    jcbRegExp = createCheckBox("正規表現", bRegExp, true, cbInsets, gbc);

    gbc.gridy++;
    jcbCaseSens = createCheckBox("大文字・小文字を区別", bCaseSens, true,
                                 cbInsets, gbc);

    gbc.gridy++;
    // Enabled only while the target is the thread view.
    jcbMessageBodyOnly = createCheckBox("[レス表示]本文のみ対象",
                                        bMessageBodyOnly,
                                        targetType == THREADVIEW,
                                        cbInsets, gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 2;
    gbc.insets = new Insets(5, 30, 5, 30);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    JSeparator jSeparator = new JSeparator();
    add(jSeparator, gbc);
    gbc.fill = GridBagConstraints.NONE;

    gbc.gridy++;
    // Filtering is unavailable for the board tree, so these controls start disabled there.
    jcbAnd = createCheckBox("[絞込] AND絞り込み", bAnd, (targetType != TREE),
                            cbInsets, gbc);
    jcbAnd.addActionListener(this);
    // createCheckBox left gridwidth at 2, so it is reset before the button is placed in the third
    // column.
    gbc.gridwidth = 1;
    gbc.gridx = 2;
    jbFilter = new JButton("絞り込み");
    jbFilter.setFocusable(false);
    jbFilter.setEnabled(targetType != TREE);
    jbFilter.addActionListener(this);
    gbc.insets = rbInsets;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(jbFilter, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy++;
    jcbOr = createCheckBox("[絞込] OR絞り込み", bOr, (targetType != TREE),
                           cbInsets, gbc);
    jcbOr.addActionListener(this);
    gbc.gridwidth = 1;
    gbc.gridx = 2;
    jbResetDisplay = new JButton("解除");
    jbResetDisplay.setFocusable(false);
    jbResetDisplay.setEnabled(targetType != TREE);
    jbResetDisplay.addActionListener(this);
    gbc.insets = rbInsets;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(jbResetDisplay, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy++;
    gbc.gridx = 0;
    // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the message label spans the rest of
    // its row.
    gbc.gridwidth = 0;
    jlMessage = new JLabel(" ");
    add(jlMessage, gbc);

    gbc.gridy++;
    jb0 = new JButton("閉じる");
    jbClose = jb0;
    jb0.setFocusable(false);
    jb0.addActionListener(this);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(10, 10, 0, 10);
    add(jb0, gbc);

    V2CInputMap.setFindKey(this);
  }

  /**
   * Places a check box at column 0, spanning two columns with the given insets. The caller's gbc
   * is modified and stays so after the call.
   */
  private JCheckBox createCheckBox(String s, boolean checked, boolean enabled,
                                   Insets insets, GridBagConstraints gbc) {
    gbc.gridx = 0;
    JCheckBox jcb0 = new JCheckBox(s, checked);
    jcb0.setFocusable(false);
    if (!enabled) {
      jcb0.setEnabled(false);
    }
    gbc.gridwidth = 2;
    gbc.insets = insets;
    add(jcb0, gbc);
    return jcb0;
  }

  void fillCondition(V2CSearchHistoryItem condition1) {
    jtfWords.setText(condition1.sSearchWord);
    jcbRegExp.setSelected(condition1.bRegExp);
    jcbCaseSens.setSelected(condition1.bCaseSensitive);
    jcbAnd.setSelected(condition1.bAnd);
    jcbOr.setSelected(condition1.bOr);
  }

  /**
   * Snapshot of the current widget values as a history item. The second constructor argument is
   * always false, and b is passed through unchanged.
   */
  V2CSearchHistoryItem getCondition(boolean b) {
    return new V2CSearchHistoryItem(jtfWords.getText(), false,
                                    jcbRegExp.isSelected(), jcbCaseSens.isSelected(),
                                    jcbAnd.isSelected(), jcbOr.isSelected(),
                                    b);
  }
  /**
   * AND, OR and body-only are copied on every call. The pattern state is rebuilt only when the
   * text, regex or case option differs from the stored one. Returns false only when a regex fails
   * to compile, after showing an error message. Empty text marks the condition undefined and
   * returns true without compiling.
   */
  boolean setSearchCondition() {
    bAnd = jcbAnd.isSelected();
    bOr = jcbOr.isSelected();
    bMessageBodyOnly = jcbMessageBodyOnly.isSelected();
    String size = jtfWords.getText();
    boolean sCond = jcbRegExp.isSelected();
    boolean cCond = jcbCaseSens.isSelected();

    if (!sFind.equals(size) || bRegExp != sCond || bCaseSens != cCond) {
      // Stamps the change one millisecond early; see hasSearchConditionChanged for how the stamp
      // is compared.
      lSetTime = System.currentTimeMillis() - 1;
      sFind = size;
      bRegExp = sCond;
      bCaseSens = cCond;
      bDefined = sFind.length() > 0;
      if (!bDefined) return true;
      if (bRegExp) {
        try {
          if (bCaseSens) {
            pFind = Pattern.compile(sFind);
          } else {
            pFind = Pattern.compile(sFind, Pattern.CASE_INSENSITIVE);
          }
        } catch (PatternSyntaxException e) {
          jlMessage.setText("正規表現文法エラー");
          return false;
        }
      } else {
        // For plain-text search, sFindC holds the text as entered when case-sensitive, otherwise
        // the result of normalizeCase.
        if (bCaseSens) {
          sFindC = sFind;
        } else {
          sFindC = V2CMiscUtil.normalizeCase(sFind);
        }
      }
    }
    return true;
  }

  /**
   * An already visible dialog is only raised. Otherwise it is packed and placed at the saved
   * bounds, or at the main window's position with the packed width. Its height always comes from
   * the packed size.
   */
  void showDialog() {
    JDialog jdlg = jDialog;
    if (jdlg.isVisible()) {
      jdlg.toFront();
    } else {
      jdlg.pack();
      // This is the saved rectangle itself, so the width and height changes below also alter
      // rBounds.
      Rectangle bounds = rBounds;
      if (bounds == null) {
        bounds = V2CMain.v2cMain.getBounds();
        bounds.width = jdlg.getWidth();
      }
      if (bounds.width <= 0) bounds.width = jdlg.getWidth();
      // When the saved width differs from the packed width, the layout is revalidated after
      // resizing.
      boolean npack = bounds.width != jdlg.getWidth();
      bounds.height = jdlg.getHeight();
      V2CSwingUtil.checkWindowPosition(bounds);
      jdlg.setBounds(bounds);
      if (npack) jdlg.getRootPane().revalidate();
      jdlg.setVisible(true);
    }
    jtfWords.requestFocusInWindow();
  }

  /**
   * Selects the matching entry in the combo box and updates which controls are enabled.
   */
  void setPanel(V2CPanel vPanel) {
    int targetType = getPanelType(vPanel);
    jcbSearchTarget.setSelectedIndex(targetType);
    setPanelType(targetType);
  }

  void setPanelType(int targetType) {
    // getSelectedIndex returns -1 when nothing is selected. A type equal to the current one leaves
    // the controls as they are.
    if (targetType < 0) return; // 選択されていない
    if (targetType == nTargetType) return; // 変更なし
    nTargetType = targetType;

    jcbAnd.setEnabled(targetType != TREE);
    jcbOr.setEnabled(targetType != TREE);
    jcbMessageBodyOnly.setEnabled(targetType == THREADVIEW);
    jbFilter.setEnabled(targetType != TREE);
    jbResetDisplay.setEnabled(targetType != TREE);
  }

  /**
   * True only when every bit of mask is set. Example: modifiers SHIFT|CTRL with mask SHIFT gives
   * true, while mask SHIFT|ALT gives false.
   */
  private boolean checkMod(int modifiers, int mask) {
    if ((modifiers & mask) == mask) {
      return true;
    } else {
      return false;
    }
  }

  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (src == jtfWords) {
      // Enter in the text field repeats the direction of the last search.
      find(bForward);
    } else if (src == jbFindBackward) {
      find(false);
    } else if (src == jbFindForward) {
      find(true);
    } else if (src == jcbSearchTarget) {
      setPanelType(jcbSearchTarget.getSelectedIndex());
    } else if (src == jbFilter) {
      // Stores the condition and clears the message, but passes the raw widget values to the mini
      // search. It stops silently if there is no mini-search instance or no active view.
      setSearchCondition();
      jlMessage.setText(" ");
      if (nTargetType == LISTTABLE) {
        V2CAbstractMiniSearch ms = V2CAbstractMiniSearch.getInstance(LISTTABLE, true);
        if (ms == null) return;
        ms.setCondition(jtfWords.getText(),
                        jcbRegExp.isSelected(), jcbCaseSens.isSelected(),
                        jcbAnd.isSelected(), jcbOr.isSelected());
        V2CListTable lt = V2CListTable.getActiveTable();
        if (lt == null) return;
        lt.filterTitle(ms, false, false);
      } else if (nTargetType == THREADVIEW) {
        V2CAbstractMiniSearch ms = V2CAbstractMiniSearch.getInstance(THREADVIEW, true);
        if (ms == null) return;
        ms.setCondition(jtfWords.getText(),
                        jcbRegExp.isSelected(), jcbCaseSens.isSelected(),
                        jcbAnd.isSelected(), jcbOr.isSelected(),
                        jcbMessageBodyOnly.isSelected());
        V2CThreadPanel tp = V2CThreadPanel.getActivePanel();
        if (tp == null) return;
        tp.filterRes(ms, false, false);
      }
    } else if (src == jbResetDisplay) {
      if (nTargetType == LISTTABLE) {
        V2CListTable lt = V2CListTable.getActiveTable();
        if (lt == null) return;
        lt.resetDisplay();
      } else if (nTargetType == THREADVIEW) {
        V2CThreadPanel tp = V2CThreadPanel.getActivePanel();
        if (tp == null) return;
        tp.resetDisplay();
      }
    } else if (src == jcbAnd) {
      // Selecting AND clears OR, and selecting OR clears AND, so at most one filter mode is on.
      if (jcbAnd.isSelected() && jcbOr.isSelected()) {
        jcbOr.setSelected(false);
      }
    } else if (src == jcbOr) {
      if (jcbAnd.isSelected() && jcbOr.isSelected()) {
        jcbAnd.setSelected(false);
      }
    } else if (src == jbClose) {
      jDialog.dispose();
    }
  }

  /**
   * Stops before searching if the regex is invalid. Otherwise it records the condition in the
   * search history, clears the message and searches in the given direction.
   */
  void find(boolean forward) {
    if (!setSearchCondition()) return;
    V2CSearchHistoryItem.add(sFind, false,
                             bRegExp, bCaseSens, jcbAnd.isSelected(), jcbOr.isSelected());
    jlMessage.setText(" ");
    doFind(forward, jlMessage);
  }

  public void windowOpened(WindowEvent e) {}
  public void windowClosing(WindowEvent e) {}
  public void windowClosed(WindowEvent e) {
    // Cleared under the same lock as showFindDialog, so the next call builds a fresh panel rather
    // than reusing this disposed one.
    synchronized (V2CFindPanel.class) {
      vFindPanel = null;
    }
    // Keeps the final bounds so the next dialog opens where this one closed.
    rBounds = jDialog.getBounds();
    saveStates();
  }
  public void windowIconified(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowActivated(WindowEvent e) {}
  public void windowDeactivated(WindowEvent e) {}
}
