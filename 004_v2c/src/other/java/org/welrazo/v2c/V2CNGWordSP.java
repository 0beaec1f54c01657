/*
 * Builds a tabbed panel for editing post-hiding rules and keyword highlights, in one of two
 * layouts chosen by bTwitter. The board layout has name, mail, ID, ID-suffix, Be, NGEx and
 * name-keyword tabs, the Twitter layout has user and client tabs, and both have the message and
 * keyword tabs. The constructor reopens the tab last used in that layout, kept in static fields,
 * or the tab holding a given item. Buttons apply or clear the rules on the active thread panel or
 * on all panels, and scroll the active panel. showDialog shows the panel, commits cell edits,
 * stores default expirations and reports whether anything changed; nested table models wrap the
 * NGEx, Be ID and NG ID lists and share lazily filled Boolean/String Class fields.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class V2CNGWordSP extends JPanel implements ActionListener, MouseWheelListener {
  /**
   * Tab index last chosen in the board layout. showDialog stores it and the next constructor reads
   * it back; it is static so it outlives each panel instance.
   */
  static int nLastSelectedIndex = 0;
  /**
   * Same as nLastSelectedIndex but for the Twitter layout, which has a different set of tabs, so
   * the two indexes are kept apart.
   */
  static int nTwLastSelectedIndex = 0;

  /**
   * Used only to measure a check box's preferred width. The constructor sets this and
   * nCheckBoxWidth before it builds the nested panels, which size their boolean columns from
   * nCheckBoxWidth.
   */
  static JCheckBox jcbRenderer;
  static int nCheckBoxWidth;

  /**
   * Text for a chain-depth column. A negative depth gives null, which leaves the cell blank; zero
   * gives the fixed non-chain label; a positive depth gives its number through
   * V2CMiscUtil.stringValueOf, e.g. 3 becomes "3".
   */
  static String getRecursiveString(int n) {
    if (n < 0) {
      return null;
    } else if (n == 0) {
      return "非連鎖";
    } else {
      return V2CMiscUtil.stringValueOf(n);
    }
  }

  /**
   * Fixes which fields are built. In Twitter mode npNGName, npNGMail, ipNGID, vNGIDExtSP, bpNGBe,
   * npNGEx, npNameKeyword and jcbApplyTo1 stay null; otherwise npNGTwitterUser and
   * npNGTwitterClient do. Every method branches on this flag before it touches them.
   */
  final boolean bTwitter;

  JTabbedPane jTabbedPane;

  V2CKeywordPanel npNGName;
  V2CKeywordPanel npNGMail;
  V2CKeywordPanel npNGMessage;
  V2CKeywordPanel npNameKeyword;
  V2CKeywordPanel npKeyword;

  V2CKeywordPanel npNGTwitterUser;
  V2CKeywordPanel npNGTwitterClient;

  /**
   * Null in the board layout too when the constructor gets no ID list, so each use checks it.
   */
  IDPanel ipNGID;

  V2CNGIDExtSP vNGIDExtSP;
  /**
   * Set when Apply saves ID-suffix changes, so postConfigNGIDExt still reports that save after the
   * dialog closes, whatever the later saveChanges call returns.
   */
  boolean bNGIDExtChanged;
  BePanel bpNGBe;

  NGExPanel npNGEx;

  /**
   * Set when V2CNGWordMatrix.ApplyTo1 reports a change during Apply or Apply All. showDialog then
   * counts it even if the check box ends on its original value.
   */
  boolean bApplyTo1Changed;
  /**
   * Initial apply-to-first-post state. In Twitter mode there is no check box, so getApplyTo1
   * returns this value.
   */
  boolean bOrigApplyTo1;
  JCheckBox jcbApplyTo1;

  JButton jbApply;
  JButton jbClear;
  JButton jbApplyAll;
  JButton jbClearAll;

  JButton jbPageTop;
  JButton jbPageUp;
  JButton jbLineUp;
  JButton jbLineDown;
  JButton jbPageDown;
  JButton jbPageBottom;

  /**
   * True when the constructor found fitem in one of the tabs and opened that tab.
   */
  boolean bItemSelected;
  static boolean bUseEnglish;
  static {
    // English tooltip labels are used only on UNIX, when V2CInitialUIUtil.shouldFindJapaneseFont()
    // is true and the default base font has type 2; TooltipTable reads the result.
    boolean b = false;
    if (V2CApp.isUNIX() && V2CInitialUIUtil.shouldFindJapaneseFont()) {
      b = (V2CBaseFont.getDefaultBaseFont().getType() == 2);
    }
    bUseEnglish = b;
  }

  public V2CNGWordSP(V2CNGWordMatrix nwm, V2CIDHideList rhlIDList,
                     V2CNameKeywordHighlightSet nameKwhlSet, V2CKeywordHighlightSet kwhlSet,
                     V2CNGTwitterUserSet ngTwitterUserSet,
                     V2CNGTwitterClientSet ngTwitterClientSet, boolean bApplyTo1,
                     V2CNGItem fitem, boolean bTwitter) {
    // Rows from top to bottom: the tabs, the four action buttons, the scroll controls, then the
    // apply-to-first-post check box in the board layout.
    super(new GridBagLayout());

    this.bTwitter = bTwitter;
    bOrigApplyTo1 = bApplyTo1;

    jcbRenderer = new JCheckBox();
    // Measured here, before any nested panel is built below, because their column widths read it.
    nCheckBoxWidth = jcbRenderer.getPreferredSize().width;
    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    JTabbedPane jtp = new JTabbedPane();
    jTabbedPane = jtp;
    jtp.setFocusable(false);

    // The order of addTab calls fixes the tab indexes stored in nLastSelectedIndex and
    // nTwLastSelectedIndex; reordering them makes a stored index open a different tab.
    if (!bTwitter) {
      npNGName = new V2CKeywordPanel(nwm.getNGName());
      jtp.addTab("名前", npNGName);
      npNGMail = new V2CKeywordPanel(nwm.getNGMail());
      jtp.addTab("メール", npNGMail);
      // Without an ID list a disabled empty tab takes the ID slot, so the later tabs keep the same
      // indexes as when the list exists and a stored index still names the same tab.
      if (rhlIDList != null) {
        ipNGID = new IDPanel(rhlIDList);
        jtp.addTab("ID", ipNGID);
      } else {
        jtp.addTab("ID", new JPanel());
        jtp.setEnabledAt(jtp.getTabCount() - 1, false);
      }
      vNGIDExtSP = V2CNGIDExtSet.createNGIDExtSP();
      jtp.addTab("ID末尾", vNGIDExtSP);
      bpNGBe = new BePanel();
      jtp.addTab("Be", bpNGBe);
    }
    npNGMessage = new V2CKeywordPanel(nwm.getNGMessage());
    jtp.addTab("本文", npNGMessage);
    if (!bTwitter) {
      npNGEx = new NGExPanel();
      jtp.addTab("NGEx", npNGEx);
      npNameKeyword = new V2CKeywordPanel(nameKwhlSet);
      jtp.addTab("名前KW", npNameKeyword);
    }
    npKeyword = new V2CKeywordPanel(kwhlSet);
    jtp.addTab("本文KW", npKeyword);
    if (bTwitter) {
      npNGTwitterUser = new V2CKeywordPanel(ngTwitterUserSet);
      jtp.addTab("ユーザ", npNGTwitterUser);
      npNGTwitterClient = new V2CKeywordPanel(ngTwitterClientSet);
      jtp.addTab("クライアント", npNGTwitterClient);
    }
    // Clamps a stored index that is past the last tab, e.g. a stored 5 with 4 tabs becomes 3.
    int nSelectedTab = bTwitter ? nTwLastSelectedIndex : nLastSelectedIndex;
    if (nSelectedTab >= jtp.getTabCount()) {
      nSelectedTab = jtp.getTabCount() - 1;
    }
    // If the chosen tab is disabled (only the ID placeholder can be), the search runs backwards
    // from the last tab. With no ID list and a stored 2, index 8 (the keyword tab) is enabled and
    // is chosen.
    if (!jtp.isEnabledAt(nSelectedTab)) {
      for (int n = jtp.getTabCount() - 1; n >= 0; n--) {
        if (jtp.isEnabledAt(n)) {
          nSelectedTab = n;
          break;
        }
      }
    }
    jtp.setSelectedIndex(nSelectedTab);
    // The tabs span the full width and take all extra space; the constraints are reset right
    // after, so later rows do not stretch vertically.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    add(jtp, gbc);
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;

    gbc.gridy++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    // The buttons are added left to right in this order, and indexes 0 to 3 are mapped to jbClear,
    // jbApply, jbClearAll and jbApplyAll below, so the array and that mapping must change
    // together.
    String[] buttonString = { "クリア", "適用", "クリア（全タブ）", "適用（全タブ）" };
    JButton[] buttons = new JButton[buttonString.length];
    int width = 0;
    int height = 0;
    // Finds the widest and tallest preferred size among the four buttons, then gives that size to
    // each one so they all come out equal.
    for (int n = 0; n < buttonString.length; n++) {
      JButton jb = createJButton(buttonString[n], gbc);
      buttons[n] = jb;
      Dimension dm = jb.getPreferredSize();
      if (dm.width > width) {
        width = dm.width;
      }
      if (dm.height > height) {
        height = dm.height;
      }
    }
    Dimension preferredSize = new Dimension(width, height);
    for (int n = 0; n < buttonString.length; n++) {
      buttons[n].setPreferredSize(preferredSize);
    }
    jbClear = buttons[0];
    jbApply = buttons[1];
    jbClearAll = buttons[2];
    jbApplyAll = buttons[3];

    gbc.gridy++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    JPanel jp = new JPanel(new GridBagLayout());
    // Wheel turns over the scroll row reach mouseWheelMoved, which passes them to the active
    // thread panel.
    jp.addMouseWheelListener(this);
    GridBagConstraints gbcLocal = new GridBagConstraints();
    gbcLocal.gridx = 0;
    gbcLocal.gridy = 0;
    jp.add(new JLabel("レス表示スクロール： "), gbcLocal);
    gbcLocal.gridx++;
    jbPageTop = createScrollButton(jp, "|<<", gbcLocal);
    jbPageUp = createScrollButton(jp, "<<", gbcLocal);
    jbLineUp = createScrollButton(jp, "<", gbcLocal);
    jbLineDown = createScrollButton(jp, ">", gbcLocal);
    jbPageDown = createScrollButton(jp, ">>", gbcLocal);
    jbPageBottom = createScrollButton(jp, ">>|", gbcLocal);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridx = 0;
    // Keeps the current insets so they can be restored after the scroll row, which alone uses
    // 3-pixel padding.
    Insets ins = gbc.insets;
    gbc.insets = new Insets(3, 3, 3, 3);
    add(jp, gbc);

    gbc.gridy++;
    gbc.insets = ins;
    // The apply-to-first-post check box exists only in the board layout, which is why jcbApplyTo1
    // is null in Twitter mode.
    if (!bTwitter) {
      JCheckBox jcb =
          new JCheckBox("この非表示設定をスレッドの最初のレスにも適用する", bApplyTo1);
      jcbApplyTo1 = jcb;
      jcb.setFocusable(false);
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(5, 10, 5, 10);
      add(jcb, gbc);
      gbc.gridy++;
    }
    // Looks for the tab that holds fitem, by its class. Each contains call also selects the
    // matching row. A word item is looked for in the message tab first, then the client tab in
    // Twitter mode or the name and mail tabs otherwise. A null fitem matches no instanceof, so the
    // restored tab stays.
    JPanel jpComp = null;
    if (fitem instanceof V2CNGTwitterUserItem) {
      if (bTwitter && npNGTwitterUser != null && npNGTwitterUser.contains(fitem)) {
        jpComp = npNGTwitterUser;
      }
    } else if (fitem instanceof V2CNGWordItem) {
      if (npNGMessage.contains(fitem)) {
        jpComp = npNGMessage;
      } else if (bTwitter) {
        if (npNGTwitterClient.contains(fitem)) {
          jpComp = npNGTwitterClient;
        }
      } else if (npNGName.contains(fitem)) {
        jpComp = npNGName;
      } else if (npNGMail.contains(fitem)) {
        jpComp = npNGMail;
      }
    } else if (fitem instanceof V2CNGIDItem) {
      if (!bTwitter && ipNGID != null && ipNGID.contains(fitem)) {
        jpComp = ipNGID;
      }
    } else if (fitem instanceof V2CBeIDItem) {
      if (!bTwitter && bpNGBe.contains(fitem)) {
        jpComp = bpNGBe;
      }
    } else if (fitem instanceof V2CNGExItem) {
      if (!bTwitter && npNGEx.contains(fitem)) {
        jpComp = npNGEx;
      }
    }
    // A found item overrides the tab restored from the static index.
    if (jpComp != null) {
      bItemSelected = true;
      jtp.setSelectedComponent(jpComp);
    }
  }

  /**
   * Adds a button to this panel at the current cell and advances gridx, so successive calls fill
   * one row from left to right; this panel handles its clicks.
   */
  private JButton createJButton(String name, GridBagConstraints gbc) {
    JButton jb = new JButton(name);
    jb.setFocusable(false);
    jb.addActionListener(this);
    add(jb, gbc);
    gbc.gridx++;
    return jb;
  }

  /**
   * Same as createJButton, but adds to the given scroll-row panel with its own constraints.
   */
  private JButton createScrollButton(JPanel jp, String value, GridBagConstraints gbc) {
    JButton jb = new JButton(value);
    jb.setFocusable(false);
    jb.addActionListener(this);
    jp.add(jb, gbc);
    gbc.gridx++;
    return jb;
  }

  /**
   * The steps after showDialogWithClose returns need the dialog to be closed. Pending cell edits
   * are committed first so the isChanged checks see the last edited value. Then default
   * expirations and the selected tab are stored. Returns true if any shown table changed or the
   * apply-to-first-post setting moved.
   */
  boolean showDialog() {
    V2CSwingUtil.showDialogWithClose(this, null, "非表示・キーワード設定");
    checkEditing();
    int nTabSelected = jTabbedPane.getSelectedIndex();
    boolean bNeedsUpdate;
    if (bTwitter) {
      npNGTwitterUser.setDefaultExpiration();
      npNGTwitterClient.setDefaultExpiration();
      bNeedsUpdate = npNGTwitterUser.isChanged() || npNGTwitterClient.isChanged();
      nTwLastSelectedIndex = nTabSelected;
    } else {
      // A changed ID or Be label affects how posts are drawn, so the thread style is refreshed.
      if ((ipNGID != null && ipNGID.isLabelChanged()) || bpNGBe.isLabelChanged()) {
        V2CThreadPanel.styleChanged();
      }
      // NGEx changes are announced and a save is requested here, apart from the returned flag.
      if (npNGEx.isChanged()) {
        V2CNGEx.entryChanged();
        V2CNGEx.requestSave();
      }
      if (ipNGID != null) {
        ipNGID.setIDExpiration();
      }
      npNGName.setDefaultExpiration();
      npNGMail.setDefaultExpiration();
      npNGEx.setDefaultExpiration();
      npNameKeyword.setDefaultExpiration();
      nLastSelectedIndex = nTabSelected;
      // The apply-to-first-post part is true if an earlier Apply changed the setting, or if the
      // check box now differs from its opening state.
      bNeedsUpdate = npNGName.isChanged() || npNGMail.isChanged()
          || npNGEx.isChanged() || npNameKeyword.isChanged()
          || bApplyTo1Changed || getApplyTo1() != bOrigApplyTo1;
    }
    // The message and keyword tabs exist in both layouts, so they are handled outside the branch.
    npNGMessage.setDefaultExpiration();
    npKeyword.setDefaultExpiration();
    bNeedsUpdate = bNeedsUpdate || npNGMessage.isChanged() || npKeyword.isChanged();
    return bNeedsUpdate;
  }

  boolean isItemSelected() {
    return bItemSelected;
  }

  boolean isKeywordChanged() {
    return npKeyword.isChanged();
  }

  boolean isNameKeywordChanged() {
    // Short-circuits in Twitter mode, where npNameKeyword is null.
    return !bTwitter && npNameKeyword.isChanged();
  }

  boolean postConfigNGIDExt() {
    // Twitter mode returns false before touching the null vNGIDExtSP. Otherwise saveChanges is
    // evaluated first, so pending ID-suffix changes are saved even when bNGIDExtChanged is already
    // true.
    return !bTwitter && (vNGIDExtSP.saveChanges() || bNGIDExtChanged);
  }

  boolean getApplyTo1() {
    return bTwitter ? bOrigApplyTo1 : jcbApplyTo1.isSelected();
  }

  /**
   * Ends any cell edit still open in each table so its value reaches the model; only the panels of
   * the current layout are touched, and a null ipNGID is skipped.
   */
  void checkEditing() {
    if (bTwitter) {
      npNGTwitterUser.checkEditing();
      npNGTwitterClient.checkEditing();
    } else {
      npNGName.checkEditing();
      npNGMail.checkEditing();
      npNGEx.checkEditing();
      npNameKeyword.checkEditing();
      if (ipNGID != null) {
        ipNGID.checkEditing();
      }
      bpNGBe.checkEditing();
    }
    npNGMessage.checkEditing();
    npKeyword.checkEditing();
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    checkEditing();
    V2CThreadPanel vtp;
    Object src = ev.getSource();
    if (src == jbClear) {
      V2CThreadPanel.notifyNGWordCleared();
    } else if (src == jbApply) {
      // ApplyTo1 returns true when it changed the stored setting; the flag keeps that for
      // showDialog.
      if (V2CNGWordMatrix.ApplyTo1(getApplyTo1())) {
        bApplyTo1Changed = true;
      }
      if (!bTwitter) {
        if (npNGEx.isChanged()) {
          V2CNGEx.entryChanged();
        }
        if (vNGIDExtSP.saveChanges()) {
          bNGIDExtChanged = true;
          V2CNGIDExtSet.updateChangeTime();
        }
      }
      vtp = V2CThreadPanel.getActivePanel();
      if (vtp != null) {
        vtp.applyNGKWord(true, true, true);
      }
      // After rules are applied, each tab updates its items' last-applied times.
      checkAppliedTimeChange();
    } else if (src == jbClearAll) {
      V2CThreadPanel.clearNGWordOfPanels();
    } else if (src == jbApplyAll) {
      if (V2CNGWordMatrix.ApplyTo1(getApplyTo1())) {
        bApplyTo1Changed = true;
      }
      if (!bTwitter) {
        if (npNGEx.isChanged()) {
          V2CNGEx.entryChanged();
        }
        if (vNGIDExtSP.saveChanges()) {
          V2CNGIDExtSet.updateChangeTime();
        }
      }
      // Unlike Apply, this path does not set bNGIDExtChanged.
      V2CThreadPanel.applyNGKWordToPanels();
      checkAppliedTimeChange();
    } else if (src == jbPageTop) {
      // Each scroll button acts on the active thread panel, passing false, and does nothing when
      // no panel is active.
      vtp = V2CThreadPanel.getActivePanel();
      if (vtp != null) {
        vtp.goToPageTop(false);
      }
    } else if (src == jbPageUp) {
      vtp = V2CThreadPanel.getActivePanel();
      if (vtp != null) {
        vtp.pageUp(false);
      }
    } else if (src == jbLineUp) {
      vtp = V2CThreadPanel.getActivePanel();
      if (vtp != null) {
        vtp.goToPreviousRes(false);
      }
    } else if (src == jbLineDown) {
      vtp = V2CThreadPanel.getActivePanel();
      if (vtp != null) {
        vtp.goToNextRes(false);
      }
    } else if (src == jbPageDown) {
      vtp = V2CThreadPanel.getActivePanel();
      if (vtp != null) {
        vtp.pageDown(false);
      }
    } else if (src == jbPageBottom) {
      vtp = V2CThreadPanel.getActivePanel();
      if (vtp != null) {
        vtp.goToPageBottom(false);
      }
    }
  }

  /**
   * Runs for each tab of the current layout; the NGEx tab forwards to the static V2CNGEx.
   */
  void checkAppliedTimeChange() {
    if (bTwitter) {
      npNGTwitterUser.checkAppliedTimeChange();
      npNGTwitterClient.checkAppliedTimeChange();
    } else {
      npNGName.checkAppliedTimeChange();
      npNGMail.checkAppliedTimeChange();
      npNGEx.checkAppliedTimeChange();
      npNameKeyword.checkAppliedTimeChange();
    }
    npNGMessage.checkAppliedTimeChange();
    npKeyword.checkAppliedTimeChange();
  }

  public void mouseWheelMoved(MouseWheelEvent e) {
    // Receives wheel events from the scroll row only, and passes them unchanged to the active
    // thread panel.
    V2CThreadPanel vtp = V2CThreadPanel.getActivePanel();
    if (vtp != null) {
      vtp.mouseWheelMoved(e);
    }
  }

  /**
   * Tab for NGEx items: a table over NGExTableModel, a label field with an Add button that starts
   * a new item, and a control for the default expiration. Clicks on the summary and chain columns
   * open dialogs through NGExPopupListener.
   */
  static class NGExPanel extends JPanel implements ActionListener {
    JTable jTable;
    NGExTableModel ngExTableModel;
    JTextField jTextField;
    JButton jbAdd;
    V2CKeywordExpirationSP vKeywordExpirationSP;

    NGExPanel() {
      super(new GridBagLayout());
      GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
      Insets origins = gbc.insets;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      ngExTableModel = new NGExTableModel();
      JTable jt = new TooltipTable(ngExTableModel);
      jTable = jt;
      jt.addMouseListener(new NGExPopupListener(this, jt));
      TableColumnModel cm = jt.getColumnModel();
      // Widths and editors are set by model index and must match the NGExTableModel column
      // constants: 0 and 1 are check boxes, 2 is the weight, 5 is the expiration with its own
      // renderer and editor, and 6 is the summary.
      cm.getColumn(0).setPreferredWidth(nCheckBoxWidth);
      cm.getColumn(1).setPreferredWidth(nCheckBoxWidth);
      cm.getColumn(2).setPreferredWidth(50);
      cm.getColumn(2).setCellEditor(V2CKeywordUtil.createWeightCellEditor(true));
      cm.getColumn(3).setPreferredWidth(50);
      cm.getColumn(4).setPreferredWidth(100);
      cm.getColumn(5).setPreferredWidth(50);
      cm.getColumn(5).setCellRenderer(new ExpirationRenderer());
      cm.getColumn(5).setCellEditor(V2CKeywordUtil.createExpirationEditor());
      cm.getColumn(6).setPreferredWidth(300);
      JScrollPane jsp = V2CSwingUtil.createScrollPaneForTable(jt, 200);

      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      add(jsp, gbc);
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;

      gbc.gridy++;
      gbc.gridwidth = 1;
      gbc.insets = new Insets(0, 5, 0, 10);
      add(new JLabel("ラベル："), gbc);
      gbc.gridx++;
      V2CTextField vTextField = new V2CTextField();
      jTextField = vTextField;
      Dimension dm = vTextField.getPreferredSize();
      // A 100-pixel minimum width keeps the label field usable when GridBagLayout falls back to
      // minimum sizes for lack of space.
      vTextField.setMinimumSize(new Dimension(100, dm.height));
      vTextField.addActionListener(this);
      gbc.insets = new Insets(0, 4, 0, 4);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      add(vTextField, gbc);
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = origins;
      gbc.gridx++;

      JButton jb = new JButton("追加");
      jbAdd = jb;
      jb.setFocusable(false);
      jb.addActionListener(this);
      add(jb, gbc);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.gridx = 0;

      gbc.gridy++;
      V2CKeywordExpirationSP vks =
          new V2CKeywordExpirationSP(V2CKeywordSet.getDefaultNGExExpirationInDays(), jt);
      vKeywordExpirationSP = vks;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.CENTER;
      add(vks, gbc);
    }

    void checkEditing() {
      V2CSwingUtil.checkEditing(jTable);
    }

    /**
     * The model removes the rows in descending order, so the selection can be passed as returned.
     */
    void deleteSelectedEntry() {
      int[] selected = jTable.getSelectedRows();
      if (selected == null) {
        return;
      }
      ngExTableModel.delete(selected);
    }

    V2CNGExItem getItemAt(int row) {
      return ngExTableModel.getItemAt(row);
    }

    public void actionPerformed(ActionEvent ev) {
      Object src = ev.getSource();
      JTable jt = jTable;
      // Enter in the label field and the Add button do the same thing. The text becomes the new
      // item's label and the model opens the item dialog. selectAll lets the next typing replace
      // the old label.
      if (src == jTextField || src == jbAdd) {
        checkEditing();
        ngExTableModel.add(jTextField.getText());
        jTextField.selectAll();
      }
    }

    void setDefaultExpiration() {
      // Called from showDialog so the default expiration chosen here is stored globally.
      V2CKeywordSet.setDefaultNGExExpiration(vKeywordExpirationSP.getDefaultExpirationInDays());
    }

    void checkAppliedTimeChange() {
      V2CNGEx.checkAppliedTimeChange();
    }

    boolean isChanged() {
      return ngExTableModel.isChanged();
    }

    void setChanged() {
      ngExTableModel.setChanged();
    }

    boolean contains(V2CNGItem fitem) {
      // Identity lookup; when the item is found its row is selected and true is returned, which
      // the outer constructor uses to open this tab.
      int index = ngExTableModel.getRow(fitem);
      if (index >= 0) {
        jTable.changeSelection(index, 0, false, false);
        return true;
      }
      return false;
    }
  }

  /**
   * Handles single simple clicks on the NGEx table. The summary column opens the item editor and
   * the chain column opens the depth dialog, since neither column is edited in the cell.
   */
  private static class NGExPopupListener extends V2CTablePopupListener {
    NGExPanel ngExPanel;

    NGExPopupListener(NGExPanel ngExPanel, JTable jt) {
      super("KeywordEntry", ngExPanel, jt);
      this.ngExPanel = ngExPanel;
    }

    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() == 1 && V2CSwingUtil.isSimpleClick(e)) {
        JTable jt = jTable;
        Point p = e.getPoint();
        int row = jt.rowAtPoint(p);
        if (row < 0) {
          return;
        }
        // Converts the view column to a model index, so the comparison with the model constants
        // still holds after the user drags columns around.
        int column = jt.convertColumnIndexToModel(jt.columnAtPoint(p));
        V2CNGExItem fitem = ngExPanel.getItemAt(row);
        if (fitem == null) {
          return;
        }
        // After the editor is confirmed the panel is marked changed and clearSummary is called
        // before the repaint, so the summary cell is drawn from the edited item.
        if (column == NGExTableModel.SUMMARY) {
          V2CNGExElementSP sp = new V2CNGExElementSP(fitem);
          if (!sp.showDialog()) {
            return;
          }
          ngExPanel.setChanged();
          fitem.clearSummary();
          jTable.repaint();
        } else if (column == NGExTableModel.RECURSIVE) {
          int nRecursive = fitem.getMaxRecDepth();
          V2CNGRecursiveSP vSP = new V2CNGRecursiveSP(nRecursive);
          if (!vSP.showDialog()) {
            return;
          }
          int n = vSP.getMaxRecDepth();
          if (n == nRecursive) {
            return;
          }
          fitem.setMaxRecDepth(n);
          ngExPanel.setChanged();
          jTable.repaint();
        }
      }
    }
  }

  // Column classes, looked up once and shared by the table models
  private static Class booleanClass;
  private static Class stringClass;

  /**
   * Table model over the NGEx item list, with seven columns whose indexes are the constants below.
   * bChanged is set by add, delete, cell edits and setChanged, and is read through isChanged.
   */
  private static class NGExTableModel extends AbstractTableModel {
    static final int ACTIVE = 0;
    static final int TRANSPARENT = 1;
    static final int WEIGHT = 2;
    static final int RECURSIVE = 3;
    static final int LABEL = 4;
    static final int EXPIRATION = 5;
    static final int SUMMARY = 6;

    static final String[] slColNames =
        { "Ac", "T", "ウェイト", "連鎖", "ラベル", "有効期間", "詳細" };
    boolean bChanged;

    /**
     * List taken from V2CNGEx.getAllItems() when the model is created; add and delete change this
     * list directly.
     */
    ArrayList alNGExItems = V2CNGEx.getAllItems();

    /**
     * Compares with ==, so only the same instance matches, not an equal copy; returns -1 when it
     * is absent.
     */
    int getRow(Object item) {
      ArrayList alTmp = alNGExItems;
      int nMax = alTmp.size();
      for (int n = 0; n < nMax; n++) {
        if (alTmp.get(n) == item) {
          return n;
        }
      }
      return -1;
    }

    /**
     * Builds an item with the typed label and opens its editor. A cancel adds nothing; an item
     * that fails isValid shows an error and is dropped. Otherwise it is appended and an insert
     * event is fired for the old size, e.g. with 3 items the new row is 3.
     */
    void add(String label) {
      V2CNGExItem fitem = new V2CNGExItem(label);
      V2CNGExElementSP sp = new V2CNGExElementSP(fitem);
      if (!sp.showDialog()) {
        return;
      }
      if (!fitem.isValid()) {
        V2CSwingUtil.showErrorMessage("入力が不正です。");
        return;
      }
      bChanged = true;
      ArrayList list = alNGExItems;
      int row = list.size();
      list.add(fitem);
      fireTableRowsInserted(row, row);
    }

    /**
     * Sorts the rows ascending and removes them from the highest index down, so earlier removals
     * do not shift the rest. For a selection {1, 4}, row 4 goes first, then row 1; removing 1
     * first would make index 4 hit the item that was at 5.
     */
    void delete(int[] rows) {
      bChanged = true;
      if (rows.length > 1) {
        Arrays.sort(rows);
      }
      for (int n = rows.length - 1; n >= 0; n--) {
        int row = rows[n];
        // remove returns the removed item; the delete event is fired only when that item is
        // non-null.
        if (alNGExItems.remove(row) != null) {
          fireTableRowsDeleted(row, row);
        }
      }
    }

    V2CNGExItem getItemAt(int row) {
      return (V2CNGExItem) alNGExItems.get(row);
    }

    /**
     * Columns 0 and 1 are Boolean, which JTable draws as check boxes; the rest are String. The
     * shared static Class fields are filled on first use.
     */
    public Class getColumnClass(int column) {
      Class c;
      if (column <= 1) {
        if (booleanClass == null) {
          booleanClass = V2CNGWordSP.classForName("java.lang.Boolean");
          c = booleanClass;
        } else {
          c = booleanClass;
        }
      } else {
        if (stringClass == null) {
          stringClass = V2CNGWordSP.classForName("java.lang.String");
          c = stringClass;
        } else {
          c = stringClass;
        }
      }
      return c;
    }

    public boolean isCellEditable(int row, int col) {
      // Columns 0, 1, 2, 4 and 5 are editable in the cell; chain (3) and summary (6) are changed
      // through the click dialogs instead.
      return col != RECURSIVE && col <= EXPIRATION;
    }

    public int getRowCount() {
      return alNGExItems.size();
    }

    public int getColumnCount() {
      return slColNames.length;
    }

    public String getColumnName(int column) {
      return slColNames[column];
    }

    /**
     * Checks the value against the column class: String columns accept only a String and Boolean
     * columns only a Boolean, and any other value is ignored. The String and Boolean classes are
     * fetched again here in case no getColumnClass call has filled them yet.
     */
    public void setValueAt(Object val, int row, int col) {
      boolean bChange;
      boolean bValue = false;
      String sValue = null;
      Class vClass = getColumnClass(col);
      Class c = stringClass;
      if (c == null) {
        c = stringClass = V2CNGWordSP.classForName("java.lang.String");
      }
      if (vClass == c) {
        if (!(val instanceof String)) {
          return;
        }
        sValue = (String) val;
      } else {
        c = booleanClass;
        if (c == null) {
          c = booleanClass = V2CNGWordSP.classForName("java.lang.Boolean");
        }
        if (vClass == c) {
          if (!(val instanceof Boolean)) {
            return;
          }
          bValue = (Boolean) val;
        } else {
          return;
        }
      }
      // Columns that reach the default branch, such as chain or summary, change nothing and leave
      // bChanged as it was.
      V2CNGExItem fitem = (V2CNGExItem) alNGExItems.get(row);
      if (fitem == null) {
        return;
      }
      bChange = true;
      switch (col) {
        case ACTIVE:
          fitem.setActive(bValue);
          break;
        case TRANSPARENT:
          fitem.setTransparent(bValue);
          break;
        case WEIGHT:
          fitem.setWeight(sValue);
          break;
        case LABEL:
          fitem.setLabel(sValue);
          break;
        case EXPIRATION:
          fitem.setExpiration(sValue);
          break;
        default:
          bChange = false;
          break;
      }
      if (bChange) {
        if (!bChanged) {
          bChanged = true;
        }
      }
    }

    /**
     * The weight and the chain depth are turned into text through V2CKeywordUtil.getWeightString
     * and getRecursiveString; the Boolean columns return the item's flags boxed.
     */
    public Object getValueAt(int row, int col) {
      V2CNGExItem fitem = (V2CNGExItem) alNGExItems.get(row);
      if (fitem == null) {
        return null;
      }
      switch (col) {
        case ACTIVE:
          return fitem.isActive();
        case TRANSPARENT:
          return fitem.isTransparent();
        case WEIGHT:
          return V2CKeywordUtil.getWeightString(fitem.getWeight());
        case RECURSIVE:
          return getRecursiveString(fitem.getMaxRecDepth());
        case LABEL:
          return fitem.getLabel();
        case EXPIRATION:
          return fitem.getExpirationString();
        case SUMMARY:
          return fitem.getSummary();
      }
      return null;
    }

    boolean isChanged() {
      return bChanged;
    }

    void setChanged() {
      bChanged = true;
    }
  }

  /**
   * Tab listing Be IDs. It has no add control; items come from elsewhere and can be deleted here.
   * Highlight and chain cells are edited through ColorCellMouseListener.
   */
  static class BePanel extends JPanel {
    final static int nLabelWidth = 200;
    final static int nHighlightWidth = 80;
    final static int nIDWidth = 100;
    JTable jTable;
    BeTableModel beTableModel;

    BePanel() {
      super(new GridBagLayout());
      GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      beTableModel = new BeTableModel();
      JTable jt = new JTable(beTableModel);
      jTable = jt;
      jt.addMouseListener(new ColorCellMouseListener("KeywordEntry", this, jt));
      TableColumnModel cm = jt.getColumnModel();
      cm.getColumn(0).setPreferredWidth(nCheckBoxWidth);
      cm.getColumn(1).setPreferredWidth(nCheckBoxWidth);
      cm.getColumn(2).setPreferredWidth(nCheckBoxWidth);
      cm.getColumn(3).setPreferredWidth(50);
      cm.getColumn(3).setCellEditor(V2CKeywordUtil.createWeightCellEditor(true));
      cm.getColumn(4).setPreferredWidth(50);
      cm.getColumn(5).setPreferredWidth(nLabelWidth);
      cm.getColumn(6).setPreferredWidth(nHighlightWidth);
      V2CFont vFont = V2CSSFont.getDefaultFont();
      // The highlight cells are drawn with the default font's foreground (null when there is no
      // default font) and the thread's default background.
      cm.getColumn(6).setCellRenderer(
          new V2CHighlightTableCellRenderer(jt, (vFont != null
              ? vFont.getForeground() : null), V2CThreadStyle.getDefaultBackground(),
              true));
      cm.getColumn(7).setPreferredWidth(nIDWidth);
      JScrollPane jsp = V2CSwingUtil.createScrollPaneForTable(jt, 200);

      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      add(jsp, gbc);
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;

      gbc.gridy++;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(3, 3, 3, 3);
      add(new JLabel("＊＊ 登録はBeポップアップメニューから ＊＊"), gbc);
    }

    void checkEditing() {
      V2CSwingUtil.checkEditing(jTable);
    }

    void deleteSelectedEntry() {
      int[] selected = jTable.getSelectedRows();
      if (selected == null) {
        return;
      }
      beTableModel.delete(selected);
    }

    boolean isLabelChanged() {
      return beTableModel.isLabelChanged();
    }

    boolean contains(V2CNGItem fitem) {
      int index = beTableModel.getRow(fitem);
      if (index >= 0) {
        jTable.changeSelection(index, 0, false, false);
        return true;
      }
      return false;
    }

    /**
     * A simple single click on the highlight column opens a style picker, seeded with the row's
     * style or a new anonymous style; confirming stores it. A click on the chain column opens the
     * depth dialog and stores a changed depth.
     */
    private class ColorCellMouseListener extends V2CTablePopupListener {
      ColorCellMouseListener(String caption, Component c, JTable jt) {
        super(caption, c, jt);
      }

      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 1 && V2CSwingUtil.isSimpleClick(e)) {
          JTable jt = jTable;
          Point p = e.getPoint();
          int row = jt.rowAtPoint(p);
          if (row < 0) {
            return;
          }
          int column = jt.convertColumnIndexToModel(jt.columnAtPoint(p));
          if (column == BeTableModel.HIGHLIGHT) {
            V2CHighlightStyle hl = beTableModel.getHighlightStyle(row, column);
            if (hl == null) {
              hl = new V2CAnonHighlightStyle();
            }
            V2CHighlightSelectionPanel hsp = new V2CHighlightSelectionPanel(hl, false);
            if (!hsp.showDialog()) {
              return;
            }
            beTableModel.setHighlightStyle(hsp, row);
          } else if (column == BeTableModel.RECURSIVE) {
            V2CBeIDItem beIDItem = beTableModel.getBeIDItem(row);
            int nRecursive = beIDItem.getMaxRecDepth();
            V2CNGRecursiveSP vSP = new V2CNGRecursiveSP(nRecursive);
            if (!vSP.showDialog()) {
              return;
            }
            int n = vSP.getMaxRecDepth();
            if (n == nRecursive) {
              return;
            }
            beIDItem.setMaxRecDepth(n);
          }
        }
      }
    }
  }

  /**
   * Table model over the Be ID list, whose eight column indexes are the constants below.
   * bLabelChanged is set by deletions and by label edits that the item reports as real changes;
   * showDialog uses it to refresh the thread style.
   */
  private static class BeTableModel extends AbstractTableModel implements
      V2CHighlightTableModel {
    static final int ACTIVE = 0;
    static final int NGTHREAD = 1;
    static final int TRANSPARENT = 2;
    static final int WEIGHT = 3;
    static final int RECURSIVE = 4;
    static final int LABEL = 5;
    static final int HIGHLIGHT = 6;
    static final int ID = 7;

    static final String[] slColNames =
        { "NG", "NGTh", "T", "ウェイト", "連鎖", "ラベル", "ハイライト", "ID" };
    boolean bLabelChanged;

    ArrayList alBeIDs = V2CBeIDItem.getAllIDs();

    int getRow(Object item) {
      ArrayList alTmp = alBeIDs;
      int nMax = alTmp.size();
      for (int n = 0; n < nMax; n++) {
        if (alTmp.get(n) == item) {
          return n;
        }
      }
      return -1;
    }

    /**
     * Removes rows in descending order, for the same reason as the NGEx model, and passes each
     * removed item to V2CBeIDItem.remove.
     */
    void delete(int[] rows) {
      bLabelChanged = true;
      if (rows.length > 1) {
        Arrays.sort(rows);
      }
      for (int n = rows.length - 1; n >= 0; n--) {
        int row = rows[n];
        V2CBeIDItem.remove((V2CBeIDItem) alBeIDs.remove(row));
        fireTableRowsDeleted(row, row);
      }
    }

    public Class getColumnClass(int column) {
      Class c;
      // Columns 0 to 2 (NG, NG thread, transparent) are Boolean; the rest are String.
      if (column <= TRANSPARENT) {
        if (booleanClass == null) {
          booleanClass = V2CNGWordSP.classForName("java.lang.Boolean");
          c = booleanClass;
        } else {
          c = booleanClass;
        }
      } else {
        if (stringClass == null) {
          stringClass = V2CNGWordSP.classForName("java.lang.String");
          c = stringClass;
        } else {
          c = stringClass;
        }
      }
      return c;
    }

    public boolean isCellEditable(int row, int col) {
      // Chain, highlight and ID are read-only in the cell; the first two are set through the click
      // handler.
      return col != RECURSIVE && col != HIGHLIGHT && col != ID;
    }

    public int getRowCount() {
      return alBeIDs.size();
    }

    public int getColumnCount() {
      return slColNames.length;
    }

    public String getColumnName(int column) {
      return slColNames[column];
    }

    /**
     * Dispatches on the value's type, then on the column: a Boolean sets one of the three flags, a
     * String sets the label or the weight, and anything else is ignored.
     */
    public void setValueAt(Object val, int row, int col) {
      V2CBeIDItem beIDItem = (V2CBeIDItem) alBeIDs.get(row);
      if (val instanceof Boolean) {
        boolean b = ((Boolean) val).booleanValue();
        if (col == ACTIVE) {
          beIDItem.setNG(b);
        } else if (col == NGTHREAD) {
          beIDItem.setNGThread(b);
        } else if (col == TRANSPARENT) {
          beIDItem.setTransparent(b);
        }
      } else if (val instanceof String) {
        String s = (String) val;
        if (col == LABEL) {
          // setLabel reports whether the label actually changed, so an unchanged edit does not
          // trigger a style refresh.
          if (beIDItem.setLabel(s)) {
            bLabelChanged = true;
          }
        } else if (col == WEIGHT) {
          beIDItem.setWeight(s);
        }
      }
    }

    public Object getValueAt(int row, int col) {
      V2CBeIDItem beIDItem = (V2CBeIDItem) alBeIDs.get(row);
      if (beIDItem == null) {
        return null;
      }
      switch (col) {
        case ACTIVE:
          return beIDItem.isNG();
        case NGTHREAD:
          return beIDItem.isNGThread();
        case TRANSPARENT:
          return beIDItem.isTransparent();
        case WEIGHT:
          return V2CKeywordUtil.getWeightString(beIDItem.getWeight());
        case RECURSIVE:
          return getRecursiveString(beIDItem.getMaxRecDepth());
        case LABEL:
          return beIDItem.getLabel();
        case ID:
          return String.valueOf(beIDItem.getID());
      }
      return null;
    }

    V2CBeIDItem getBeIDItem(int row) {
      return (V2CBeIDItem) alBeIDs.get(row);
    }

    void setHighlightStyle(V2CHighlightSelectionPanel hsp, int row) {
      V2CBeIDItem beIDItem = (V2CBeIDItem) alBeIDs.get(row);
      if (beIDItem == null) {
        return;
      }
      beIDItem.setHighlightStyle(hsp);
    }

    /**
     * Read by the highlight renderer through V2CHighlightTableModel; any column but the highlight
     * column gets null.
     */
    public V2CHighlightStyle getHighlightStyle(int row, int col) {
      if (col != HIGHLIGHT) {
        return null;
      }
      V2CBeIDItem beIDItem = (V2CBeIDItem) alBeIDs.get(row);
      return beIDItem != null ? beIDItem.getHighlightStyle() : null;
    }

    /**
     * No default background per cell; returns null for every cell.
     */
    public Color getDefaultBG(int row, int col) {
      return null;
    }

    public int getHorizontalAlignment(int column) {
      return SwingConstants.LEFT;
    }

    boolean isLabelChanged() {
      return bLabelChanged;
    }
  }

  /**
   * Table whose expiration cells show an HTML tooltip with the registration time, the last applied
   * time and the end of validity, using the same minute-precision date format. Other cells have no
   * tooltip.
   */
  private static class TooltipTable extends JTable {
    TooltipTable(TableModel tm) {
      super(tm);
    }

    public String getToolTipText (MouseEvent e) {
      String s = null;
      Point p = e.getPoint();
      int row = rowAtPoint(p);
      int column = convertColumnIndexToModel(columnAtPoint(p));
      // Tooltips are built only for real rows in the expiration column, checked by model index so
      // moving columns does not matter.
      if (row >= 0 && column == NGExTableModel.EXPIRATION) {
        V2CNGExItem fitem = ((NGExTableModel)getModel()).getItemAt(row);
        if (fitem != null) {
          boolean bEn = bUseEnglish;
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
          StringBuffer buf = new StringBuffer();
          buf.append("<html>");
          buf.append(bEn ? "Register: " : "登録： ");
          buf.append(sdf.format(new Date(fitem.getTime())));
          buf.append("<br>");
          buf.append(bEn ? "Last Apply: " : "最終適用： ");
          buf.append(sdf.format(new Date(fitem.getAppliedTime())));
          buf.append("<br>");
          buf.append(bEn ? "Valid Until: " : "有効期限： ");
          // A non-positive end time means the item does not expire, and that branch prints the
          // no-expiration text instead of a date.
          long endTime = fitem.getExpirationTime(
              V2CKeywordSet.getDefaultNGExExpiration());
          if (endTime > 0) {
            buf.append(sdf.format(new Date(endTime)));
            buf.append(bEn ? " (" : " まで （");
            String exp = fitem.getExpirationString();
            // In English mode an expiration string ending in the day suffix is rewritten as a
            // number and "day" or "days": "1日" gives "1 day", "30日" gives "30 days". Strings
            // without the suffix are copied as they are.
            if (bEn && exp.endsWith("日")) {
              String expInNum = exp.substring(0, exp.length() - 1);
              buf.append(expInNum);
              buf.append(" day");
              if (expInNum.length() != 1 || expInNum.charAt(0) != '1') {
                buf.append('s');
              }
            } else {
              buf.append(exp);
            }
            buf.append(bEn ? ')' : '）');
          } else {
            buf.append(bEn ? "No Expiration" : "無期限");
          }
          buf.append("</html>");
          s = buf.toString();
        }
      }
      return s;
    }
  }

  /**
   * Right-aligned renderer for the expiration column that paints the text red when the item will
   * have expired one day from now.
   */
  private static class ExpirationRenderer extends DefaultTableCellRenderer {
    Color foreground;

    ExpirationRenderer() {
      setHorizontalAlignment(SwingConstants.RIGHT);
      // Stores the starting foreground, because the same component draws every cell and must get
      // the normal colour back after a red one.
      foreground = getForeground();
    }

    public Component getTableCellRendererComponent(JTable table, Object val,
        boolean bSel, boolean bFocus, int row, int col) {
      super.getTableCellRendererComponent(table, val, bSel, bFocus, row, col);

      NGExTableModel model = (NGExTableModel)(table.getModel());
      V2CNGExItem fitem = model.getItemAt(row);
      Color fore;
      // currentTimeMins is in minutes, so adding 24 * 60 = 1440 looks one day ahead. An item that
      // expires in 10 hours is already red.
      if (fitem != null && fitem.isExpired(
          V2CMiscUtil.currentTimeMins() + 24 * 60,
          V2CKeywordSet.getDefaultNGExExpiration())) {
        fore = Color.RED;
      } else {
        fore = foreground;
      }
      setForeground(fore);
      return this;
    }
  }

  /**
   * Tab listing hidden IDs from the given list. It also holds a field for the number of days an ID
   * stays hidden, which stays read-only until the toggle button is pressed. setIDExpiration writes
   * that number back when showDialog runs.
   */
  static class IDPanel extends JPanel implements ActionListener {
    final static int nDateWidth = 100;
    final static int nLabelWidth = 200;
    final static int nIDWidth = 200;
    V2CIDHideList rhlIDList;
    JTable jTable;
    IDTableModel idTableModel;
    JFormattedTextField jftfIDExpiration;
    JToggleButton jtbChangeEx;

    IDPanel(V2CIDHideList rhlIDList) {
      super(new GridBagLayout());

      this.rhlIDList = rhlIDList;

      GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      idTableModel = new IDTableModel(rhlIDList);
      JTable jt = new JTable(idTableModel);
      jTable = jt;
      jt.addMouseListener(new RecMouseListener("KeywordEntry", this, jt));
      TableColumnModel cm = jt.getColumnModel();
      cm.getColumn(0).setPreferredWidth(nCheckBoxWidth);
      cm.getColumn(1).setPreferredWidth(nCheckBoxWidth);
      cm.getColumn(2).setPreferredWidth(50);
      cm.getColumn(2).setCellEditor(V2CKeywordUtil.createWeightCellEditor(true));
      cm.getColumn(3).setPreferredWidth(50);
      cm.getColumn(4).setPreferredWidth(nDateWidth);
      cm.getColumn(5).setPreferredWidth(nLabelWidth);
      cm.getColumn(6).setPreferredWidth(nIDWidth);
      JScrollPane jsp = V2CSwingUtil.createScrollPaneForTable(jt, 200);

      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      add(jsp, gbc);
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;

      gbc.gridy++;
      gbc.gridwidth = 1;
      gbc.insets = new Insets(1, 3, 1, 0);
      add(new JLabel("有効期間（0で無期限）： "), gbc);
      gbc.gridx++;
      java.text.NumberFormat nf =
          java.text.NumberFormat.getIntegerInstance();
      nf.setGroupingUsed(false);
      JFormattedTextField jft = new JFormattedTextField(nf);
      jftfIDExpiration = jft;
      // A negative stored expiration is shown as 0.
      jft.setValue(new Integer(Math.max(V2CNGWordMatrix.nIDExpires, 0)));
      jft.setColumns(5);
      jft.setHorizontalAlignment(SwingConstants.RIGHT);
      // Read-only at first; actionPerformed unlocks it while the toggle is selected.
      jft.setEditable(false);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      add(jft, gbc);
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridx++;
      add(new JLabel("日 "), gbc);
      gbc.gridx++;
      JToggleButton jtb = new JToggleButton("変更する");
      jtbChangeEx = jtb;
      jtb.setFocusable(false);
      jtb.addActionListener(this);
      add(jtb, gbc);

      gbc.gridx = 0;
      gbc.gridy++;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(3, 3, 3, 3);
      add(new JLabel("＊＊ 登録はIDポップアップメニューから ＊＊"), gbc);
    }

    void checkEditing() {
      V2CSwingUtil.checkEditing(jTable);
    }

    void deleteSelectedEntry() {
      int[] selected = jTable.getSelectedRows();
      if (selected == null) {
        return;
      }
      idTableModel.delete(selected);
    }

    boolean isLabelChanged() {
      return idTableModel.isLabelChanged();
    }

    /**
     * Searches the ID list given to the constructor, which is the same list the table model shows,
     * by identity, so row n in the list is row n in the table.
     */
    boolean contains(V2CNGItem fitem) {
      V2CIDHideList rhl = rhlIDList;
      int nCount = rhl.size();
      for (int n = 0; n < nCount; n++) {
        if (rhl.get(n) == fitem) {
          jTable.changeSelection(n, 0, false, false);
          return true;
        }
      }
      return false;
    }

    void setIDExpiration() {
      // Negative input is clamped to 0, e.g. -5 is stored as 0.
      V2CNGWordMatrix.setNGIDExpires(Math.max(V2CSwingUtil.getInt(jftfIDExpiration), 0));
    }

    public void actionPerformed(ActionEvent ev) {
      // The field is editable exactly while the toggle is selected.
      jftfIDExpiration.setEditable(jtbChangeEx.isSelected());
    }

    /**
     * Only the chain column responds: a simple single click opens the depth dialog, and only a new
     * depth is stored.
     */
    private class RecMouseListener extends V2CTablePopupListener {
      RecMouseListener(String caption, Component c, JTable jt) {
        super(caption, c, jt);
      }

      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 1 && V2CSwingUtil.isSimpleClick(e)) {
          JTable jt = jTable;
          Point p = e.getPoint();
          int row = jt.rowAtPoint(p);
          if (row < 0) {
            return;
          }
          if (jt.convertColumnIndexToModel(jt.columnAtPoint(p))
              == IDTableModel.RECURSIVE) {
            V2CNGIDItem ngIDItem = idTableModel.getNGIDItem(row);
            int nRecursive = ngIDItem.getMaxRecDepth();
            V2CNGRecursiveSP vSP = new V2CNGRecursiveSP(nRecursive);
            if (!vSP.showDialog()) {
              return;
            }
            int n = vSP.getMaxRecDepth();
            if (n == nRecursive) {
              return;
            }
            ngIDItem.setMaxRecDepth(n);
          }
        }
      }
    }
  }

  /**
   * Table model over the NG ID list, with seven column indexes below. Only deletions and label
   * edits that setLabel reports as real changes set bLabelChanged.
   */
  private static class IDTableModel extends AbstractTableModel {
    static final int ACTIVE = 0;
    static final int TRANSPARENT = 1;
    static final int WEIGHT = 2;
    static final int RECURSIVE = 3;
    static final int DATE = 4;
    static final int LABEL = 5;
    static final int ID = 6;

    static final String[] slColNames =
        { "Ac", "T", "ウェイト", "連鎖", "Date", "ラベル", "ID" };
    boolean bLabelChanged;
    V2CResHideList alEntry;

    IDTableModel(V2CResHideList alEntry) {
      this.alEntry = alEntry;
    }

    /**
     * Removes rows from the highest index down, so the indexes still to be removed are not
     * shifted.
     */
    void delete(int[] rows) {
      bLabelChanged = true;
      if (rows.length > 1) {
        Arrays.sort(rows);
      }
      for (int n = rows.length - 1; n >= 0; n--) {
        int row = rows[n];
        alEntry.remove(row);
        fireTableRowsDeleted(row, row);
      }
    }

    public Class getColumnClass(int column) {
      Class c;
      // Columns 0 and 1 (active, transparent) are Boolean check boxes; the rest are String.
      if (column <= 1) {
        if (booleanClass == null) {
          booleanClass = V2CNGWordSP.classForName("java.lang.Boolean");
          c = booleanClass;
        } else {
          c = booleanClass;
        }
      } else {
        if (stringClass == null) {
          stringClass = V2CNGWordSP.classForName("java.lang.String");
          c = stringClass;
        } else {
          c = stringClass;
        }
      }
      return c;
    }

    public boolean isCellEditable(int row, int col) {
      // Active, transparent, weight and label are editable; chain, date and ID are not.
      return col <= WEIGHT || col == LABEL;
    }

    public int getRowCount() {
      // A null list is shown as an empty table.
      return alEntry != null ? alEntry.size() : 0;
    }

    public int getColumnCount() {
      return slColNames.length;
    }

    public String getColumnName(int column) {
      return slColNames[column];
    }

    V2CNGIDItem getNGIDItem(int row) {
      return (V2CNGIDItem) alEntry.get(row);
    }

    /**
     * Dispatches on the value's type: a Boolean sets active or transparent, a String sets the
     * weight or the label, and other columns are ignored.
     */
    public void setValueAt(Object val, int row, int col) {
      V2CNGIDItem resHide = (V2CNGIDItem) alEntry.get(row);
      if (val instanceof Boolean) {
        boolean b = ((Boolean) val).booleanValue();
        if (col == ACTIVE) {
          resHide.setActive(b);
        } else if (col == TRANSPARENT) {
          resHide.setTransparent(b);
        }
      } else if (val instanceof String) {
        if (col == WEIGHT) {
          resHide.setWeight((String) val);
        } else if (col == LABEL) {
          if (resHide.setLabel((String) val)) {
            bLabelChanged = true;
          }
        }
      }
    }

    public Object getValueAt(int row, int col) {
      V2CNGIDItem resHide = (V2CNGIDItem) alEntry.get(row);
      if (resHide == null) {
        return null;
      }
      switch (col) {
        case ACTIVE:
          return resHide.isActive();
        case TRANSPARENT:
          return resHide.isTransparent();
        case WEIGHT:
          return V2CKeywordUtil.getWeightString(resHide.getWeight());
        case RECURSIVE:
          return getRecursiveString(resHide.getMaxRecDepth());
        case DATE:
          return resHide.getDateString();
        case LABEL:
          return resHide.getLabel();
        case ID:
          // The ID column shows getOriginalNGID, not a formatted value.
          return resHide.getOriginalNGID();
      }
      return null;
    }

    boolean isLabelChanged() {
      return bLabelChanged;
    }
  }

  /**
   * Wraps Class.forName so the table models need no checked-exception handling. A missing class
   * becomes a NoClassDefFoundError with the ClassNotFoundException as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(ex));
    }
  }
}
