/*
 * Builds a Swing settings panel for tab appearance, fills it from a V2CTabGeometry, and reads the
 * user's choices back into a new V2CTabGeometry. The constructor lays out titled boxes for style
 * (position, type, custom height, row mode, scroll bar) and tab width (limit mode plus numeric
 * fields). The column variant adds font size, show-single-tab and icon options, and an override
 * checkbox at the top. Radio buttons registered with this listener rerun checkRadioButtonState.
 * That method walks the nested enable table in V2CTabbedPane so only allowed combinations stay
 * enabled and selectable. getTabGeometry copies the widget state back.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class V2CTabStyleSP implements ActionListener {
  // --------------------------------------------------------------------------------
  // ***** protected static final ints

  protected static final int TABBED_PANE_TOP = 0;
  protected static final int TABBED_PANE_LEFT = 1;
  protected static final int TABBED_PANE_BOTTOM = 2;
  protected static final int TABBED_PANE_RIGHT = 3;

  /**
   * Indices into the width-limit button array; a geometry's nLimitTabWidth selects the button at
   * the same index.
   */
  protected static final int LIMIT_TAB_NOLIMIT = 0;
  protected static final int LIMIT_TAB_LIMITLENGTH = 1;
  protected static final int LIMIT_TAB_LIMITWIDTH = 2;

  /**
   * Slots of jrblRadioButtons, in the order checkRadioButtonState descends the enable table:
   * position, then style, then row layout, then limit mode.
   */
  private static final int IDX_TAB_POSITION = 0;
  private static final int IDX_STD_FLAT = 1;
  private static final int IDX_SCROLL_LAYOUT = 2;
  private static final int IDX_LIMIT_MODE = 3;

  // *****
  // --------------------------------------------------------------------------------
  // ***** instance variables

  final boolean bColumnSP;
  final JPanel jPanel;

  JCheckBox jcbInd;

  JRadioButton[] jrblPosition;

  JRadioButton jrbStdStyle, jrbFlatStyle;
  JCheckBox jcbFixedTabHeight;
  JSpinner jsFixedTabHeight;

  JRadioButton jrbSingleRow, jrbMultiRow;
  JCheckBox jcbUseScrollBar;

  JRadioButton[] jrblLimitWidth;
  JRadioButton jrbLimitTabTitleLength;
  JFormattedTextField jftfNumMaxFullLengthTab, jftfNumMaxTitleLength;

  JRadioButton jrbFixTabWidth;
  JFormattedTextField jftfFixedTabWidth;
  JFormattedTextField jftfMaxFixedTabWidth;

  /**
   * The four radio groups indexed by the IDX_ constants; the order of buttons inside each array is
   * the index used in the enable table.
   */
  JRadioButton[][] jrblRadioButtons = new JRadioButton[4][];

  JCheckBox jcbSetFontSize;
  JSpinner jsFontSize;
  JCheckBox jcbShowSingleTab;
  JCheckBox jcbShowIcon;

  // *****
  // --------------------------------------------------------------------------------
  // ***** constructors (with static methods)

  public V2CTabStyleSP(V2CTabGeometry geo) {
    this(geo, null, false);
  }

  public V2CTabStyleSP(V2CTabGeometry geo, V2CTabGeometry genGeo) {
    this(geo, genGeo, true);
  }

  /**
   * In column mode a null geo means the column has no own settings, so the general geometry
   * supplies the initial values and the override box starts unticked. A non-null geo means the
   * column already differs, so the box starts ticked.
   */
  private V2CTabStyleSP(V2CTabGeometry geo, V2CTabGeometry genGeo, boolean bColumnSP) {
    this.bColumnSP = bColumnSP;

    boolean bDifferFromDefault = false;
    if (bColumnSP) {
      if (geo == null) {
        geo = genGeo;
      } else {
        bDifferFromDefault = true;
      }
    }

    // ----- panel

    final JPanel jPanel = new JPanel(new GridBagLayout());
    this.jPanel = jPanel;
    final GridBagConstraints gbcPanel = V2CSwingUtil.createGridBagConstraints();
    // Integer format without grouping, so a value such as 1000 shows as "1000" rather than with a
    // separator.
    final NumberFormat nf = NumberFormat.getIntegerInstance();
    nf.setGroupingUsed(false);

    // gbcPanel is one mutable constraints object reused across all boxes; later steps reset gridx
    // and gridy explicitly because every add moves it.
    gbcPanel.insets = new Insets(1, 2, 1, 5);

    // ----- style panel

    final JPanel jpStyle = new JPanel(new GridBagLayout());
    jpStyle.setBorder(new TitledBorder("タブのスタイル"));

    // position

    jpStyle.add(new JLabel("位置："), gbcPanel);
    gbcPanel.gridx++;

    final ButtonGroup bgPosition = new ButtonGroup();
    JRadioButton[] jrblPosition = new JRadioButton[4];
    this.jrblPosition = jrblPosition;
    jrblRadioButtons[IDX_TAB_POSITION] = jrblPosition;

    JPanel jpPositionP = new JPanel(new GridBagLayout());
    final GridBagConstraints gbcPositionP = V2CSwingUtil.createGridBagConstraints();
    gbcPositionP.insets = new Insets(1, 2, 1, 5);

    jrblPosition[TABBED_PANE_TOP]
      = createRadioButton("上", true, bgPosition, jpPositionP, gbcPositionP, true);

    jrblPosition[TABBED_PANE_LEFT]
      = createRadioButton("左", true, bgPosition, jpPositionP, gbcPositionP, true);

    jrblPosition[TABBED_PANE_BOTTOM]
      = createRadioButton("下", true, bgPosition, jpPositionP, gbcPositionP, true);

    jrblPosition[TABBED_PANE_RIGHT]
      = createRadioButton("右", true, bgPosition, jpPositionP, gbcPositionP, true);

    // nTabPosition must be 0 to 3 to index this array.
    jrblPosition[geo.nTabPosition].setSelected(true);

    jpStyle.add(jpPositionP, gbcPanel);
    // Back to the label column on the next row.
    gbcPanel.gridx = 0;
    gbcPanel.gridy++;

    // type

    jpStyle.add(new JLabel("タイプ："), gbcPanel);
    gbcPanel.gridx++;

    final ButtonGroup bgType = new ButtonGroup();

    JPanel jpTypeP = new JPanel(new GridBagLayout());

    // The same constraints object is reused for each sub-panel, so its grid position is rewound
    // before filling a new one.
    gbcPositionP.gridy = 0;
    gbcPositionP.gridx = 0;

    jrbStdStyle = createRadioButton("標準", true, bgType, jpTypeP, gbcPositionP, true);

    jrbFlatStyle = createRadioButton("カスタム（位置固定）",
                                     true, bgType, jpTypeP, gbcPositionP, true);

    (geo.bFlatTab ? jrbFlatStyle : jrbStdStyle).setSelected(true);
    // Standard at index 0 and flat at index 1 are the second level of the enable table.
    jrblRadioButtons[IDX_STD_FLAT] = new JRadioButton[] { jrbStdStyle, jrbFlatStyle };

    jpStyle.add(jpTypeP, gbcPanel);
    // Column 1 with no label puts the height option under the type buttons.
    gbcPanel.gridx = 1;
    gbcPanel.gridy++;

    //
    // custom tab height
    //
    JPanel jpFixedTabHeightP = new JPanel(new GridBagLayout());

    gbcPositionP.gridy = 0;
    gbcPositionP.gridx = 0;

    // A value of 0 or less means no custom height: the box starts unticked and the spinner shows
    // 20 as a starting value.
    int nFixedTabHeight = geo.nFixedTabHeight;
    jcbFixedTabHeight
      = V2CSwingUtil.addCheckBox
      ("カスタムタブ高さ [≧10]：",
       nFixedTabHeight > 0,
       jpFixedTabHeightP, gbcPositionP, false);

    // The spinner is given 10 and 50 as its bounds, matching the "≧10" hint in the label.
    jsFixedTabHeight
      = V2CSwingUtil.createIntSpinner(nFixedTabHeight > 0 ? nFixedTabHeight : 20,
                                      10, 50);

    jpFixedTabHeightP.add(jsFixedTabHeight, gbcPositionP);

    jpStyle.add(jpFixedTabHeightP, gbcPanel);
    gbcPanel.gridx = 0;
    gbcPanel.gridy++;

    // overflow(length) behavior

    jpStyle.add(new JLabel("段数："), gbcPanel);
    gbcPanel.gridx++;

    final ButtonGroup bgOverflow = new ButtonGroup();

    JPanel jpOverflowP = new JPanel(new GridBagLayout());

    gbcPositionP.gridy = 0;
    gbcPositionP.gridx = 0;

    jrbSingleRow = createRadioButton("一段", true, bgOverflow, jpOverflowP, gbcPositionP, true);

    jrbMultiRow = createRadioButton("多段", true, bgOverflow, jpOverflowP, gbcPositionP, true);

    (geo.bScrollTabLayout ? jrbSingleRow : jrbMultiRow).setSelected(true);
    // Multi-row sits at index 0 and single-row at index 1, the reverse of the on-screen order,
    // because the array index is what selects the entry in the enable table.
    jrblRadioButtons[IDX_SCROLL_LAYOUT] = new JRadioButton[] { jrbMultiRow, jrbSingleRow };

    jpStyle.add(jpOverflowP, gbcPanel);
    // Column 1 again, so the scroll-bar checkbox lines up under the row-mode buttons.
    gbcPanel.gridx = 1;
    gbcPanel.gridy++;

    jcbUseScrollBar
      = V2CSwingUtil.addCheckBox
      ("一段タブでスクロールバーを表示",
       geo.bUseScrollBar,
       jpStyle, gbcPanel, true);

    // ----- tab width panel

    gbcPanel.gridx = 0;
    gbcPanel.gridy = 0;

    final JPanel jpTabWidth = new JPanel(new GridBagLayout());
    jpTabWidth.setBorder(new TitledBorder("タブの幅"));

    final ButtonGroup bgTabWidth = new ButtonGroup();

    JRadioButton[] jrblLimitWidth = new JRadioButton[4];
    this.jrblLimitWidth = jrblLimitWidth;
    jrblRadioButtons[IDX_LIMIT_MODE] = jrblLimitWidth;

    // Limit-mode buttons get no listener: checkRadioButtonState reads only their enabled state,
    // never their selection, so changing them cannot affect anything else.
    jrblLimitWidth[LIMIT_TAB_NOLIMIT]
      = createRadioButton("制限しない", false, bgTabWidth, jpTabWidth, gbcPanel, false);

    jrblLimitWidth[LIMIT_TAB_LIMITLENGTH]
      = jrbLimitTabTitleLength
      = createRadioButton("文字数を制限する", false, bgTabWidth, jpTabWidth, gbcPanel, false);

    {
      // A negative stored count falls back to 4 for display; the title-length field below shows
      // its stored value unchanged.
      int nTemp = geo.nMaxFullLengthTab;
      if (nTemp < 0) {
        nTemp = 4;
      }

      jftfNumMaxFullLengthTab
        = createFormattedTextField("      最大タブ数 [≧0]：",
                                   nTemp, nf, jpTabWidth, gbcPanel);

      jftfNumMaxTitleLength
        = createFormattedTextField("      最大文字数 [≧2]：",
                                   geo.nMaxTitleLength, nf, jpTabWidth, gbcPanel);
    }

    gbcPanel.gridx = 0;
    // The explanatory text spans the remaining columns so it does not stretch the label column.
    gbcPanel.gridwidth = GridBagConstraints.REMAINDER;
    jpTabWidth.add(new JLabel("      タブの数が\"最大タブ数\"を越えるとタイトル"), gbcPanel);
    gbcPanel.gridy++;
    jpTabWidth.add(new JLabel("      文字数が\"最大文字数\"以下になります。"), gbcPanel);
    gbcPanel.gridwidth = 1;
    gbcPanel.gridy++;

    jrblLimitWidth[LIMIT_TAB_LIMITWIDTH]
      = jrbFixTabWidth
      = createRadioButton("タブの幅を固定する", false, bgTabWidth, jpTabWidth, gbcPanel, false);

    {
      // A width of 0 or less falls back to the 30-pixel minimum named in the label.
      int nTemp = geo.nFixedTabWidth;
      if (nTemp <= 0) {
        nTemp = 30;
      }
      jftfFixedTabWidth
        = createFormattedTextField("      幅 [≧30ピクセル]：",
                                   nTemp, nf, jpTabWidth, gbcPanel);

      jftfMaxFixedTabWidth
        = createFormattedTextField("      最大幅 [≧30ピクセル]：",
                                   geo.nMaxFixedTabWidth, nf, jpTabWidth, gbcPanel);
    }

    // nLimitTabWidth picks the button whose LIMIT_TAB_ constant equals it.
    jrblLimitWidth[geo.nLimitTabWidth].setSelected(true);

    // Runs after every initial selection and every text field exists, because it reads those
    // selections and enables or disables the fields. A stored combination the table disallows is
    // moved to an allowed button here.
    checkRadioButtonState();

    JPanel jpOthers = null;

    // ----- others

    if (bColumnSP) {
      gbcPanel.gridx = 0;
      gbcPanel.gridy = 0;

      jpOthers = new JPanel(new GridBagLayout());
      jpOthers.setBorder(new TitledBorder("その他"));

      {
        // Same pattern as the tab height: positive means set, and 12 is only the spinner's
        // starting value when unset.
        int nFontSize = geo.nFontSize;
        jcbSetFontSize
          = V2CSwingUtil.addCheckBox
          ("フォントサイズ指定： ",
           nFontSize > 0,
           jpOthers, gbcPanel, false);

        jsFontSize
          = V2CSwingUtil.createIntSpinner(nFontSize > 0 ? nFontSize : 12,
                                          5, 30);

        jpOthers.add(jsFontSize, gbcPanel);
      }

      gbcPanel.gridx = 0;
      gbcPanel.gridy++;

      jcbShowSingleTab
        = V2CSwingUtil.addCheckBox
        ("タブを常に表示する",
         geo.bShowSingleTab,
         jpOthers, gbcPanel, false);

      jcbShowIcon
        = V2CSwingUtil.addCheckBox
        ("アイコンを表示する",
         geo.bShowIcon,
         jpOthers, gbcPanel, true);
    }

    // ----- finish

    GridBagConstraints gbcPanel2 = V2CSwingUtil.createGridBagConstraints();

    gbcPanel2.fill = GridBagConstraints.HORIZONTAL;
    gbcPanel2.weightx = 1.0;

    if (bColumnSP) {
      // The override checkbox gets wider, centred spacing, and the previous insets and anchor are
      // restored so the boxes below keep the normal layout.
      Insets tmpInsets = gbcPanel2.insets;
      gbcPanel2.insets = new Insets(4, 20, 4, 20);
      gbcPanel2.anchor = GridBagConstraints.CENTER;
      jcbInd
        = V2CSwingUtil.addCheckBox
        ("共通設定とは違う値を使用する",
         bDifferFromDefault,
         jPanel, gbcPanel2, true);
      gbcPanel2.anchor = GridBagConstraints.WEST;
      gbcPanel2.insets = tmpInsets;
      gbcPanel2.gridy++;
    }

    jPanel.add(jpStyle, gbcPanel2);
    // Only the first box takes the extra horizontal weight; the rest keep their natural width.
    gbcPanel2.weightx = 0.0;
    gbcPanel2.gridy++;
    jPanel.add(jpTabWidth, gbcPanel2);

    if (bColumnSP) {
      gbcPanel2.gridy++;
      jPanel.add(jpOthers, gbcPanel2);
    }
  }

  JPanel getPanel() {
    return this.jPanel;
  }

  /**
   * Adds the button to the group and panel, then advances the shared constraints. Same-row buttons
   * move one column right. Others span to the end of the row, after which gridwidth is reset to 1
   * and the row advances. Callers rely on this side effect for where the next widget lands.
   */
  private JRadioButton createRadioButton(String bName, boolean bAddListener,
                                         ButtonGroup bg, JPanel jp, GridBagConstraints gbc,
                                         boolean bSameRow) {
    JRadioButton ret = new JRadioButton(bName);
    ret.setFocusable(false);
    if (bAddListener) {
      ret.addActionListener(this);
    }
    bg.add(ret);

    if (!bSameRow) {
      gbc.gridwidth = GridBagConstraints.REMAINDER;
    }
    jp.add(ret, gbc);

    if (bSameRow) {
      gbc.gridx++;
    } else {
      gbc.gridwidth = 1;
      gbc.gridy++;
    }

    return ret;
  }

  /**
   * Places a right-anchored label in column 0 and the field in column 1, restores the caller's
   * anchor, then moves down one row.
   */
  private static JFormattedTextField createFormattedTextField(String bLabel, int num, NumberFormat nf,
                                                              JPanel jp, GridBagConstraints gbc) {
    gbc.gridx = 0;
    int nAnchor = gbc.anchor;
    gbc.anchor = GridBagConstraints.EAST;
    jp.add(new JLabel(bLabel), gbc);
    gbc.anchor = nAnchor;
    gbc.gridx++;

    JFormattedTextField jftf = new JFormattedTextField(nf);
    jftf.setHorizontalAlignment(JTextField.RIGHT);
    jftf.setValue(new Integer(num));
    jftf.setColumns(6);
    jp.add(jftf, gbc);
    gbc.gridy++;

    return jftf;
  }

  // *****
  // --------------------------------------------------------------------------------
  // ***** actionPerformed

  public void actionPerformed(ActionEvent e) {
    Object bSrc = e.getSource();

    if (bSrc instanceof JRadioButton) {
      checkRadioButtonState();
    } else if (bSrc instanceof JCheckBox) {
    }
  }

  /**
   * blEnableStates is a nested table: index by the selected position, then style, then row layout,
   * to reach a boolean per limit mode. At each level a button is enabled if any leaf beneath its
   * entry is true. The selected index, corrected by checkSelectedRadioButton, picks the branch for
   * the next level. If a level has no enabled button, the method stops and leaves later groups and
   * the text fields as they were.
   */
  private void checkRadioButtonState() {
    Object[] bado = V2CTabbedPane.blEnableStates;
    boolean[] now = null;
    for (int i = 0; i < 3; i++) {
      JRadioButton[] jrbs = this.jrblRadioButtons[i];
      for (int j = 0; j < jrbs.length; j++) {
        JRadioButton jrb = jrbs[j];
        Object t = bado[j];
        boolean b = false;
        if (t instanceof boolean[]) {
          b = canBeEnabled((boolean[]) t);
        } else if (t instanceof Object[]) {
          b = canBeEnabled((Object[]) t);
        }
        jrb.setEnabled(b);
      }

      // Returns the index of the selected button, which may have just been moved to an enabled
      // one.
      int tmp = checkSelectedRadioButton(jrbs);
      if (tmp < 0) {
        return;
      }
      Object t = bado[tmp];
      if (t instanceof Object[]) {
        bado = (Object[]) t;
      } else {
        now = (boolean[]) t;
      }
    }

    // The leaf array enables each limit-mode button directly.
    JRadioButton[] jrbs = this.jrblRadioButtons[3];
    for (int j = 0; j < now.length; j++) {
      jrbs[j].setEnabled(now[j]);
    }
    checkSelectedRadioButton(jrbs);

    // Each pair of number fields follows whether its radio button is allowed, not whether it is
    // selected.
    boolean jrbEnable = jrbLimitTabTitleLength.isEnabled();
    jftfNumMaxFullLengthTab.setEnabled(jrbEnable);
    jftfNumMaxTitleLength.setEnabled(jrbEnable);

    jrbEnable = jrbFixTabWidth.isEnabled();
    jftfFixedTabWidth.setEnabled(jrbEnable);
    jftfMaxFixedTabWidth.setEnabled(jrbEnable);

    // The maximum fixed width is also disabled for the standard style, and for left (index 1) or
    // right (index 3) positions, even when fixed width is allowed.
    if (jrbEnable) {
      JRadioButton[] type = this.jrblRadioButtons[IDX_TAB_POSITION];
      if (jrbStdStyle.isSelected() ||
          type[1].isSelected() ||
          type[3].isSelected()) {

        jftfMaxFixedTabWidth.setEnabled(false);
      }
    }
  }

  /**
   * Keeps a selection that is still enabled. Otherwise it selects and returns the first enabled
   * button. For example, with Left selected but disabled and Top enabled, it selects Top and
   * returns 0. It returns -1 only when no button in the group is enabled.
   */
  private int checkSelectedRadioButton(JRadioButton[] jrbs) {
    int bSelected = -1;
    for (int i = 0; i < jrbs.length; i++) {
      JRadioButton jrb = jrbs[i];
      if (jrb.isSelected()) {
        if (jrb.isEnabled()) {
          return i;
        }

        bSelected = i;
        break;
      }
    }

    for (int i = 0; i < jrbs.length; i++) {
      JRadioButton jrb = jrbs[i];
      if (jrb.isEnabled()) {
        jrb.setSelected(true);
        return i;
      }
    }

    return -1;
  }

  /**
   * Recursive any-true test over a nested table; elements that are neither arrays of booleans nor
   * of objects are ignored, and an empty array yields false.
   */
  private boolean canBeEnabled(Object[] o) {
    for (int i = 0; i < o.length; i++) {
      Object t = o[i];
      if (t instanceof boolean[]) {
        if (canBeEnabled((boolean[]) t)) {
          return true;
        }
      } else if (t instanceof Object[]) {
        if (canBeEnabled((Object[]) t)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True if any element is true; an empty array yields false.
   */
  private boolean canBeEnabled(boolean[] b) {
    for (int i = 0; i < b.length; i++) {
      if (b[i]) {
        return true;
      }
    }
    return false;
  }

  // *****
  // --------------------------------------------------------------------------------
  // ***** getters

  V2CTabGeometry getTabGeometry() {
    // In column mode an unticked override box means "use the general settings", signalled by null.
    if (bColumnSP && !jcbInd.isSelected()) {
      return null;
    }

    V2CTabGeometry geo = new V2CTabGeometry(null);

    geo.nTabPosition = getTabPosition();
    geo.bFlatTab = isFlatTab();
    geo.nFixedTabHeight = getFixedTabHeight();
    geo.bScrollTabLayout = isScrollTabLayout();
    geo.bUseScrollBar = getUseScrollBar();
    geo.nLimitTabWidth = getLimitTabWidth();
    geo.nMaxFullLengthTab = getNumMaxFullLengthTab();
    geo.nMaxTitleLength = getNumMaxTitleLength();
    geo.nFixedTabWidth = getFixedWidth();
    geo.nMaxFixedTabWidth = getMaxFixedWidth();

    {
      // An unticked box stores 0, mirroring the constructor's positive-means-set test.
      int nFontSizeJS = (jcbSetFontSize.isSelected() ?
                         V2CSwingUtil.getInt(jsFontSize) : 0);

      geo.nFontSize
        = V2CMiscUtil.restrictRange(5,
                                    nFontSizeJS,
                                    30,
                                    0);
    }

    geo.bShowSingleTab = jcbShowSingleTab.isSelected();
    geo.bShowIcon = jcbShowIcon.isSelected();

    return geo;
  }

  /**
   * Null-tolerant so an absent button reads as false.
   */
  private static boolean getBoolean(JRadioButton jrb) {
    return jrb != null && jrb.isSelected();
  }

  /**
   * Index of the first selected button; with none selected it returns 0, so position falls back to
   * top.
   */
  private static int getInt(JRadioButton[] jrbs) {
    for (int i = 0; i < jrbs.length; i++) {
      if (jrbs[i].isSelected()) {
        return i;
      }
    }
    return 0;
  }

  int getTabPosition() {
    return getInt(this.jrblPosition);
  }

  boolean isFlatTab() {
    return getBoolean(jrbFlatStyle);
  }

  int getFixedTabHeight() {
    // An unticked box stores 0, the same "no custom height" value the constructor tests for.
    return (jcbFixedTabHeight.isSelected() ?
            V2CSwingUtil.getInt(jsFixedTabHeight) : 0);
  }

  boolean isScrollTabLayout() {
    // Single-row is the scrolling layout.
    return getBoolean(jrbSingleRow);
  }

  boolean getUseScrollBar() {
    return jcbUseScrollBar.isSelected();
  }

  int getLimitTabWidth() {
    return getInt(this.jrblLimitWidth);
  }

  int getNumMaxFullLengthTab() {
    return V2CSwingUtil.getInt(this.jftfNumMaxFullLengthTab);
  }

  int getNumMaxTitleLength() {
    return V2CSwingUtil.getInt(this.jftfNumMaxTitleLength);
  }

  int getFixedWidth() {
    return V2CSwingUtil.getInt(this.jftfFixedTabWidth);
  }

  int getMaxFixedWidth() {
    return V2CSwingUtil.getInt(this.jftfMaxFixedTabWidth);
  }

  // *****
  // --------------------------------------------------------------------------------
}


// ==================== end V2CTabStyleSP ====================
