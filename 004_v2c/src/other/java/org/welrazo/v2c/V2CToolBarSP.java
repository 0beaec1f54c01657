/*
 * Lets the user choose, for each of several toolbars, which components are shown and in what
 * order, plus a few related numeric options. Two parallel arrays hold a hidden and a displayed set
 * per toolbar, and nCurrentSettingIndex records which pair the two list models currently mirror.
 * Choosing a toolbar in the combo box calls setToolBar, which writes the models back into the old
 * pair before loading the new one. The arrow buttons move items between or within the lists,
 * checking uniqueness before an item is shown, and the width field edits the selected item.
 * showDialog runs the OK/Cancel dialog, and the getters read the other options afterward.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class V2CToolBarSP extends JPanel implements ListSelectionListener, ActionListener {
  /**
   * Value put in the width field when the selected item has no configurable width.
   */
  static final Integer intZero = Integer.valueOf(0);
  /**
   * Hidden (available) set per toolbar, indexed in step with vlToolBarSetting; saveCurrentSetting
   * clears and refills these objects in place, so the caller's arrays receive the edits.
   */
  V2CToolBarSetting[] vlAvailableComponents;
  /**
   * Displayed set per toolbar, indexed the same way as vlAvailableComponents and as the combo box
   * entries.
   */
  V2CToolBarSetting[] vlToolBarSetting;
  /**
   * Stays -1 until the first setToolBar; while it is -1, saveCurrentSetting does nothing and
   * checkAddition0 checks only whole-toolbar uniqueness.
   */
  int nCurrentSettingIndex = -1;
  DefaultListModel lmDisplayedElement;
  DefaultListModel lmHiddenElement;
  JComboBox jcbToolBar;
  JList jlDisplayedElement;
  JList jlHiddenElement;
  JButton jbDisp;
  JButton jbHide;
  JButton jbUp;
  JButton jbDown;
  JFormattedTextField jftfWidth;
  /**
   * Lets valueChanged ignore repeated events for the same index; setToolBar resets it so the first
   * item of a newly loaded toolbar always refreshes the width field.
   */
  int nLastSelectedIndex = -1;
  JCheckBox jcbDrawCustomBottonBorder;
  JCheckBox jcbSetIconWidth;
  JSpinner jsIconWidth;
  JSpinner jsHistoryNum;
  JSpinner jsHistorySaveNum;

  public V2CToolBarSP(V2CToolBarSetting[] availableComponents, V2CToolBarSetting[] toolBarSetting, boolean drawCustomBottonBorder, int iconWidth) {
    super(new GridBagLayout());
    vlAvailableComponents = availableComponents;
    vlToolBarSetting = toolBarSetting;
    lmDisplayedElement = new DefaultListModel();
    lmHiddenElement = new DefaultListModel();
    // Must run before any toolbar is loaded, because setToolBar copies the available sets that
    // this call trims and extends.
    checkShownComponents();
    HashMap<String, String> labels = new HashMap<String, String>();
    String[][] labelArray = new String[][]{
      {"ButtonPanel", "ボタン登録領域"},
      {"AddressBar", "アドレスバー"},
      {"ThreadListHistory", "スレ一覧履歴"},
      {"ThreadViewHistory", "レス表示履歴"},
      {"BoardTreeMiniSearch", "板一覧検索入力欄"},
      {"ThreadListMiniSearch", "スレ一覧絞り込み入力欄"},
      {"ThreadViewMiniSearch", "レス表示絞り込み入力欄"},
      {"MessageField", "ステータス表示"},
      {"ImgDLStatus", "新着画像ダウンロード状態"},
      {"ProgressBar", "進行状況表示"},
      {"MemoryGauge", "メモリ使用量表示"},
      {"NameAndMail", "名前・メール欄"},
      {"WritePanelCounter", "カウンター"},
      {"WriteMessageStatus", "行・文字数表示"},
      {"WritePanelWarning", "誤爆警告表示"},
      {"MemoSelector", "メモ選択"},
      {"Separator", "区切り（Separator）"},
      {"Spacer", "指定幅の空白（Spacer）"},
      {"Glue", "可変幅の空白（Glue）"},
      {"NewLine", "改行（NewLine）"}
    };
    for (int n = 0; n < labelArray.length; n++) labels.put(labelArray[n][0], labelArray[n][1]);
    // The label map is installed statically for as long as the dialog is open; showDialog sets it
    // back to null on both exits.
    V2CToolBarComponent.setLabelHashMap(labels);
    Dimension listSize = new Dimension(200, 150);
    GridBagConstraints con = V2CSwingUtil.createGridBagConstraints();
    con.insets = new Insets(3, 3, 3, 3);
    con.gridwidth = GridBagConstraints.REMAINDER;
    jcbToolBar = V2CSwingUtil.createComboBox(toolBarSetting);
    jcbToolBar.setFocusable(false);
    jcbToolBar.addActionListener(this);
    jcbToolBar.setMaximumRowCount(10);
    add(jcbToolBar, con);
    con.gridwidth = 1;
    con.gridy++;
    con.weightx = 1;
    add(new JLabel("非表示"), con);
    con.gridx = 2;
    add(new JLabel(" 表示 "), con);
    con.weightx = 0;
    con.gridx = 0;
    con.gridy++;
    con.fill = GridBagConstraints.NONE;
    jlHiddenElement = new JList(lmHiddenElement);
    jlHiddenElement.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jlHiddenElement.setVisibleRowCount(10);
    jlHiddenElement.setSelectedIndex(0);
    con.fill = GridBagConstraints.BOTH;
    con.weighty = 1;
    JScrollPane scroll = new JScrollPane(jlHiddenElement);
    scroll.setPreferredSize(listSize);
    add(scroll, con);
    con.fill = GridBagConstraints.NONE;
    con.weighty = 0;
    con.gridx++;
    Box box = new Box(BoxLayout.Y_AXIS);
    jbDisp = new JButton("→");
    jbDisp.setFocusable(false);
    jbDisp.addActionListener(this);
    box.add(jbDisp);
    jbHide = new JButton("←");
    jbHide.setFocusable(false);
    jbHide.addActionListener(this);
    box.add(jbHide);
    add(box, con);
    con.gridx++;
    jlDisplayedElement = new JList(lmDisplayedElement);
    jlDisplayedElement.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Only the displayed list has a selection listener, so only its selection drives the width
    // field.
    jlDisplayedElement.addListSelectionListener(this);
    jlDisplayedElement.setVisibleRowCount(10);
    con.fill = GridBagConstraints.BOTH;
    scroll = new JScrollPane(jlDisplayedElement);
    scroll.setPreferredSize(listSize);
    add(scroll, con);
    con.fill = GridBagConstraints.NONE;
    con.gridx++;
    box = new Box(BoxLayout.Y_AXIS);
    jbUp = new JButton("↑");
    jbUp.setFocusable(false);
    jbUp.addActionListener(this);
    box.add(jbUp);
    jbDown = new JButton("↓");
    jbDown.setFocusable(false);
    jbDown.addActionListener(this);
    box.add(jbDown);
    add(box, con);
    con.gridx = 0;
    con.gridwidth = 2;
    con.gridy++;
    con.anchor = GridBagConstraints.EAST;
    add(new JLabel("Spacerの幅（Enterで決定）[>0]："), con);
    con.anchor = GridBagConstraints.WEST;
    con.gridx = 2;
    con.gridwidth = 1;
    NumberFormat nf = NumberFormat.getIntegerInstance();
    nf.setGroupingUsed(false);
    jftfWidth = new JFormattedTextField(nf);
    jftfWidth.setHorizontalAlignment(JTextField.RIGHT);
    jftfWidth.setColumns(10);
    // Enter in this field fires an action, which actionPerformed routes to changeWidth.
    jftfWidth.addActionListener(this);
    add(jftfWidth, con);
    con.gridx = 0;
    con.gridwidth = GridBagConstraints.REMAINDER;
    con.gridy++;
    jcbDrawCustomBottonBorder = new JCheckBox("カスタムアイコンの枠を描画する", drawCustomBottonBorder);
    jcbDrawCustomBottonBorder.setFocusable(false);
    con.insets = new Insets(5, 20, 0, 20);
    add(jcbDrawCustomBottonBorder, con);
    con.gridy++;
    JPanel pn = new JPanel(new GridBagLayout());
    GridBagConstraints gc2 = V2CSwingUtil.createGridBagConstraints();
    gc2.insets = new Insets(0, 0, 0, 3);
    // The box starts ticked only for widths 12 to 23, the same range as the spinner; for example
    // 16 gives a ticked box showing 16, while 0 gives an unticked box with the spinner at 20.
    boolean isDefaultButtonIconWidth = (iconWidth >= 0x0c && iconWidth < 0x18);
    jcbSetIconWidth = V2CSwingUtil.addCheckBox("デフォルトボタンアイコンの幅指定：", isDefaultButtonIconWidth, pn, gc2, false);
    jsIconWidth = V2CSwingUtil.createIntSpinner(isDefaultButtonIconWidth ? iconWidth : 20, 0x0c, 0x17);
    pn.add(jsIconWidth, gc2);
    gc2.gridx++;
    gc2.weightx = 1;
    pn.add(new JLabel("px"), gc2);
    gc2.weightx = 0;
    gc2.gridx = 0;
    gc2.gridy++;
    gc2.insets = new Insets(5, 0, 0, 3);
    pn.add(new JLabel("　　非優先履歴保持数："), gc2);
    gc2.gridx++;
    // Both history spinners start from the static fields of V2CSearchHistoryItem and accept 0 to
    // 100.
    jsHistoryNum = V2CSwingUtil.createIntSpinner(V2CSearchHistoryItem.nMaxEntry, 0, 100);
    gc2.gridwidth = GridBagConstraints.REMAINDER;
    pn.add(jsHistoryNum, gc2);
    gc2.gridwidth = 1;
    gc2.gridy++;
    gc2.gridx = 0;
    gc2.insets = new Insets(2, 0, 0, 3);
    pn.add(new JLabel("　　非優先履歴保存数："), gc2);
    gc2.gridx++;
    jsHistorySaveNum = V2CSwingUtil.createIntSpinner(V2CSearchHistoryItem.nMaxSaveEntry, 0, 100);
    gc2.gridwidth = GridBagConstraints.REMAINDER;
    pn.add(jsHistorySaveNum, gc2);
    gc2.gridx++;
    add(pn, con);
    con.gridy++;
    con.insets = new Insets(5, 0, 5, 0);
    con.anchor = GridBagConstraints.CENTER;
    add(new JLabel("＊＊ 変更はV2Cの再起動後に有効 ＊＊"), con);
    // JComboBox fires an action event here, so setToolBar loads toolbar 0 into the two lists
    // before the panel is shown.
    jcbToolBar.setSelectedIndex(0);
  }
  /**
   * Cancel skips only this final save; any toolbar switch made while the dialog was open has
   * already written into the arrays.
   */
  boolean showDialog() {
    if (V2CSwingUtil.showOKCancelDialog(this, "ツールバーの設定")) {
      V2CToolBarComponent.setLabelHashMap(null);
      saveCurrentSetting();
      return true;
    }
    V2CToolBarComponent.setLabelHashMap(null);
    return false;
  }
  boolean getDrawCustomBottonBorder() {
    return jcbDrawCustomBottonBorder.isSelected();
  }
  /**
   * An unticked box yields 0, which lies outside 12 to 23, so the constructor shows the box
   * unticked next time.
   */
  int getIconWidth() {
    return jcbSetIconWidth.isSelected() ? V2CSwingUtil.getInt(jsIconWidth) : 0;
  }
  int getHistoryNum() {
    return V2CSwingUtil.getInt(jsHistoryNum);
  }
  int getHistorySaveNum() {
    return V2CSwingUtil.getInt(jsHistorySaveNum);
  }
  /**
   * The order matters: saving must happen while nCurrentSettingIndex still names the old toolbar,
   * otherwise its models would be written into the new toolbar's slots.
   */
  void setToolBar() {
    int index = jcbToolBar.getSelectedIndex();
    if (index < 0) return;
    nLastSelectedIndex = -1;
    saveCurrentSetting();
    nCurrentSettingIndex = index;
    V2CToolBarSetting settingList = vlAvailableComponents[index];
    lmHiddenElement.clear();
    for (int n = 0; n < settingList.size(); n++) lmHiddenElement.addElement(settingList.get(n));
    settingList = vlToolBarSetting[index];
    lmDisplayedElement.clear();
    for (int n = 0; n < settingList.size(); n++) lmDisplayedElement.addElement(settingList.get(n));
    // Selecting the first displayed item fires valueChanged, which fills the width field for it.
    if (lmDisplayedElement.size() > 0) jlDisplayedElement.setSelectedIndex(0);
  }
  /**
   * Copies both list models back into the pair at nCurrentSettingIndex, replacing the pair's
   * previous contents.
   */
  void saveCurrentSetting() {
    int index = nCurrentSettingIndex;
    if (index < 0) return;
    V2CToolBarSetting settingList = vlToolBarSetting[index];
    settingList.clear();
    for (int n = 0; n < lmDisplayedElement.size(); n++) settingList.add((V2CToolBarComponent)lmDisplayedElement.get(n));
    settingList = vlAvailableComponents[index];
    settingList.clear();
    for (int n = 0; n < lmHiddenElement.size(); n++) settingList.add((V2CToolBarComponent)lmHiddenElement.get(n));
  }
  // 表示中の重複不可項目を非表示側から除き、区切り類を非表示側に追加
  void checkShownComponents() {
    // The loop length comes from vlToolBarSetting, so vlAvailableComponents must have at least as
    // many entries.
    for (int n = 0; n < vlToolBarSetting.length; n++) {
      V2CToolBarSetting availSet = vlAvailableComponents[n];
      V2CToolBarSetting dispSet = vlToolBarSetting[n];
      for (int m = 0; m < dispSet.size(); m++) {
        V2CToolBarComponent comp = dispSet.get(m);
        // Only non-duplicatable shown items are removed from the hidden side, and only the first
        // equal entry is removed for each.
        if (!comp.isDuplicatable()) {
          for (int l = 0; l < availSet.size(); l++) {
            if (comp.equals(availSet.get(l))) {
              availSet.remove(l);
              break;
            }
          }
        }
      }
      // All four layout items are appended to every hidden set, after the removals above.
      availSet.add(V2CToolBarComponent.getSeparator());
      availSet.add(V2CToolBarComponent.getSpacer());
      availSet.add(V2CToolBarComponent.getGlue());
      availSet.add(V2CToolBarComponent.getNewLine());
    }
  }
  /**
   * Reacts to selection changes in the displayed list by loading the item's width into the field,
   * and makes the field editable only for width-configurable items.
   */
  public void valueChanged(ListSelectionEvent e) {
    int index = jlDisplayedElement.getSelectedIndex();
    if (index == nLastSelectedIndex) return;
    nLastSelectedIndex = index;
    V2CToolBarComponent comp = (V2CToolBarComponent)jlDisplayedElement.getSelectedValue();
    // The selection value is null when the list has no selection, for example after the last item
    // is removed.
    if (comp == null) return;
    if (comp.isWidthConfigurable()) {
      jftfWidth.setEditable(true);
      jftfWidth.setValue(Integer.valueOf(comp.getWidth()));
    } else {
      jftfWidth.setEditable(false);
      jftfWidth.setValue(intZero);
    }
  }
  void changeWidth() {
    V2CToolBarComponent comp = (V2CToolBarComponent)jlDisplayedElement.getSelectedValue();
    if (comp == null) return;
    // Writes the field's integer into the component stored in the displayed model, so the next
    // saveCurrentSetting carries it over.
    comp.setWidth(V2CSwingUtil.getInt(jftfWidth));
  }
  /**
   * Inserts the selected hidden item before the selected displayed item, or at the top when
   * nothing is selected. A rejected item only triggers a beep.
   */
  void displayElement() {
    int availIndex = jlHiddenElement.getSelectedIndex();
    if (availIndex < 0) return;
    int dispIndex = jlDisplayedElement.getSelectedIndex();
    if (dispIndex < 0) dispIndex = 0;
    V2CToolBarComponent comp = (V2CToolBarComponent)jlHiddenElement.getSelectedValue();
    if (comp == null) return;
    if (!checkAddition(comp)) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    if (!comp.isDuplicatable()) {
      lmHiddenElement.remove(availIndex);
      // After the removal the selection stays at the same position, or moves to the new last item;
      // if the list is now empty the index becomes -1 and the selection is cleared.
      availIndex = Math.min(availIndex, lmHiddenElement.size() - 1);
      jlHiddenElement.setSelectedIndex(availIndex);
      jlHiddenElement.ensureIndexIsVisible(availIndex);
    }
    // Items that stay in the hidden list act as templates, so width-configurable ones are cloned
    // and each inserted copy keeps its own width.
    if (comp.isWidthConfigurable()) comp = comp.doClone();
    lmDisplayedElement.insertElementAt(comp, dispIndex);
    jlDisplayedElement.setSelectedIndex(dispIndex);
    jlDisplayedElement.ensureIndexIsVisible(dispIndex);
  }
  /**
   * Returns true when checkAddition0 finds no conflict; otherwise it shows the message through
   * V2CMain and returns false.
   */
  boolean checkAddition(V2CToolBarComponent comp) {
    String errStr = checkAddition0(comp);
    if (errStr == null) return true;
    V2CMain.setErrorMessage(errStr);
    return false;
  }
  /**
   * Returns null when comp may be added, otherwise an error message. Items unique within the write
   * panel are checked only against the paired write toolbar. Other unique items are checked
   * against every toolbar.
   */
  private String checkAddition0(V2CToolBarComponent comp) {
    V2CToolBarSetting[] toolBarSettings = vlToolBarSetting;
    int index = nCurrentSettingIndex;
    if (index >= 0) {
      V2CToolBarSetting currentSetting = toolBarSettings[index];
      String idStr = currentSetting.getIDString();
      if (idStr.startsWith("Write")) {
        if (!comp.isUniqueInWritePanel()) return null;
        // 投稿パネルツールバー
        saveCurrentSetting();
        // 追加先決定
        int targetIndex = 0;
        // Write toolbars pair by index: 0 checks against 3 and 3 against 0; any other index is
        // rejected.
        switch (currentSetting.getIndex()) {
          case 0:
            targetIndex = 3;
            break;
          case 3:
            targetIndex = 0;
            break;
          default:
            return "エラー";
        }
        // 投稿パネルツールバー走査（ターゲット決定）
        for (int l = 0; l < toolBarSettings.length; l++) {
          V2CToolBarSetting targetSetting = toolBarSettings[l];
          if (targetSetting.getIndex() != targetIndex) continue;
          if (!targetSetting.getIDString().equals(idStr)) continue;
          // ターゲットの項目走査
          for (int n = targetSetting.size() - 1; n >= 0; n--) {
            V2CToolBarComponent checkTarget = targetSetting.get(n);
            if (comp.equals(checkTarget)) return "既に登録されています。";
          }
          return null;
        }
        return "エラー";
      }
    }
    // Items that are not unique may appear any number of times, so no scan is needed.
    if (!comp.isUnique()) return null;
    saveCurrentSetting();
    // 全ツールバー走査
    for (int l = 0; l < toolBarSettings.length; l++) {
      V2CToolBarSetting targetSetting = toolBarSettings[l];
      // ターゲットの項目走査
      for (int n = 0; n < targetSetting.size(); n++) {
        V2CToolBarComponent checkTarget = targetSetting.get(n);
        // The message names the toolbar that already holds the item, using that toolbar's string
        // form.
        if (comp.equals(checkTarget)) return "既に" + targetSetting + "に登録されています。";
      }
    }
    return null;
  }
  /**
   * Removes the selected displayed item and moves the selection to the same position, or to the
   * new last item. Non-duplicatable items go back into the hidden list at its selected position,
   * or at the top when nothing is selected. Duplicatable items are simply dropped.
   */
  void hideElement() {
    int availIndex = jlHiddenElement.getSelectedIndex();
    if (availIndex < 0) availIndex = 0;
    int dispIndex = jlDisplayedElement.getSelectedIndex();
    if (dispIndex < 0) return;
    Object comp = lmDisplayedElement.remove(dispIndex);
    // DefaultListModel.remove returns the removed element, so null here only means a null element
    // was stored.
    if (comp == null) return;
    dispIndex = Math.min(dispIndex, lmDisplayedElement.size() - 1);
    jlDisplayedElement.setSelectedIndex(dispIndex);
    jlDisplayedElement.ensureIndexIsVisible(dispIndex);
    if (!V2CToolBarComponent.class.cast(comp).isDuplicatable()) {
      lmHiddenElement.insertElementAt(comp, availIndex);
      jlHiddenElement.setSelectedIndex(availIndex);
      jlHiddenElement.ensureIndexIsVisible(availIndex);
    }
  }
  /**
   * Moves the selected displayed item one place up by removing it and reinserting it, then keeps
   * it selected; nothing happens for the first item or when nothing is selected.
   */
  void moveUp() {
    int index = jlDisplayedElement.getSelectedIndex();
    if (index <= 0) return;
    Object comp = lmDisplayedElement.remove(index);
    index--;
    lmDisplayedElement.insertElementAt(comp, index);
    jlDisplayedElement.setSelectedIndex(index);
    jlDisplayedElement.ensureIndexIsVisible(index);
  }
  void moveDown() {
    int index = jlDisplayedElement.getSelectedIndex();
    // The last item and an empty selection are both left unchanged.
    if (index < 0 || (index >= lmDisplayedElement.size() - 1)) return;
    Object comp = lmDisplayedElement.remove(index);
    index++;
    lmDisplayedElement.insertElementAt(comp, index);
    jlDisplayedElement.setSelectedIndex(index);
    jlDisplayedElement.ensureIndexIsVisible(index);
  }
  /**
   * Dispatches each action by comparing its source against the combo box, the four buttons and the
   * width field.
   */
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    if (src == jcbToolBar) {
      setToolBar();
    } else if (src == jbUp) {
      moveUp();
    } else if (src == jbDown) {
      moveDown();
    } else if (src == jbDisp) {
      displayElement();
    } else if (src == jbHide) {
      hideElement();
    } else if (src == jftfWidth) {
      changeWidth();
    }
  }
}
