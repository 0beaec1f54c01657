/*
 * Builds the settings panel for a history combo box in one of two modes: thread view or thread
 * list, chosen by which public constructor is called. Each check box and number field is created
 * in row order from the passed values; controls for the other mode are left null. A caller calls
 * showDialog and, if it returns true, reads the choices back through the getters. In thread view
 * the two update-on-selection boxes are kept mutually exclusive.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/********** 履歴設定パネル **********/
public class V2CHistorySP extends JPanel implements ActionListener {

  /**
   * Fixed at construction; decides which fields exist, and fields for the other mode stay null.
   */
  final boolean bThreadView;

  JCheckBox jcbShowBBSName,jcbShowBoardName,jcbCondUpdateOnSelection,jcbUpdateOnSelection,jcbNewTabWithSimpleClick
    ,jcbShowAllLogList,jcbShowImageCacheList,jcbShowResToGet;
  JFormattedTextField jftfMaxSaveNum,jftfMaxPostSaveNum;
  JCheckBox jcbFixedWidth;
  JFormattedTextField jftfFixedWidth;

  public V2CHistorySP(boolean bShowBBSName, boolean bUpdateOnSelection, boolean bNewTabWithSimpleClick, int nMaxSaveNum, int nFixedWidth) {
    // Thread-list mode: the board-name and conditional-update flags are false and the post limit
    // is 20, since those controls are not shown.
    this(false,bShowBBSName,false,false,bUpdateOnSelection,bNewTabWithSimpleClick,nMaxSaveNum,20,nFixedWidth);
  }

  public V2CHistorySP(boolean bShowBBSName, boolean bShowBoardName, boolean bCondUpdateOnSelection, boolean bUpdateOnSelection, boolean bNewTabWithSimpleClick, int nMaxSaveNum, int nMaxPostSaveNum, int nFixedWidth) {
    this(true,bShowBBSName,bShowBoardName,bCondUpdateOnSelection,bUpdateOnSelection,bNewTabWithSimpleClick,nMaxSaveNum,nMaxPostSaveNum,nFixedWidth);
  }

  private V2CHistorySP(boolean bThreadView, boolean bShowBBSName, boolean bShowBoardName, boolean bCondUpdateOnSelection, boolean bUpdateOnSelection, boolean bNewTabWithSimpleClick, int nMaxSaveNum, int nMaxPostSaveNum, int nFixedWidth) {
    super(new GridBagLayout());
    this.bThreadView = bThreadView;
    GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
    // Check boxes span the full row; gridwidth drops to 1 later for label and field pairs.
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(1,2,1,2);
    jcbShowBBSName = createCheckBox("BBS名を表示",bShowBBSName,c);
    if (bThreadView) {
      jcbShowBoardName = createCheckBox("板名を表示",bShowBoardName,c);
      jcbCondUpdateOnSelection = createCheckBox("未取得レス有で更新",bCondUpdateOnSelection,c);
    }
    jcbUpdateOnSelection = createCheckBox(bThreadView? "選択スレッドを更新": "選択した板のスレ一覧を更新",bUpdateOnSelection,c);
    jcbNewTabWithSimpleClick = createCheckBox("シフト無クリックで新タブ",bNewTabWithSimpleClick,c);

    if (bThreadView) {
      // The initial state comes from a static setting in V2CThreadViewHistory rather than from a
      // parameter.
      jcbShowResToGet = createCheckBox("未取得・未読レス数を表示する",V2CThreadViewHistory.bShowResToGet,c);
      // Both boxes exist only in thread view, so only there can the exclusion be wired.
      jcbCondUpdateOnSelection.addActionListener(this);
      jcbUpdateOnSelection.addActionListener(this);
    }
    if (!bThreadView) {
      jcbShowAllLogList = createCheckBox("全既得ログ一覧を記憶する",V2CThreadListHistory.bShowAllLogList,c);
      jcbShowImageCacheList = createCheckBox("画像キャッシュ一覧を記憶する",V2CThreadListHistory.bShowImageCacheList,c);
    }
    // One integer format is shared by all three number fields.
    NumberFormat intFormat = NumberFormat.getIntegerInstance();
    c.gridwidth = 1;
    add(new JLabel("最大履歴保存数[≧0]： "),c);
    c.gridx++;
    JFormattedTextField jftf = new JFormattedTextField(intFormat);
    jftfMaxSaveNum = jftf;
    jftf.setHorizontalAlignment(JTextField.RIGHT);
    jftf.setValue(new Integer(nMaxSaveNum));
    jftf.setColumns(6);
    add(jftf,c);
    c.gridx = 0;
    c.gridy++;
    if (bThreadView) {
      add(new JLabel("最大書き込み履歴保存数[≧0]： "),c);
      c.gridx++;
      jftf = new JFormattedTextField(intFormat);
      jftfMaxPostSaveNum = jftf;
      jftf.setHorizontalAlignment(JTextField.RIGHT);
      jftf.setValue(new Integer(nMaxPostSaveNum));
      jftf.setColumns(6);
      add(jftf,c);
      c.gridx = 0;
      c.gridy++;
    }
    // Checked only for a positive width.
    JCheckBox jcb = new JCheckBox("幅を固定する： ",nFixedWidth > 0);
    jcbFixedWidth = jcb;
    jcb.setFocusable(false);
    c.gridwidth = 1;
    add(jcb,c);
    c.gridx++;
    jftf = new JFormattedTextField(intFormat);
    jftfFixedWidth = jftf;
    jftf.setHorizontalAlignment(JTextField.RIGHT);
    // An unfixed box 180 pixels wide arrives as -180 and shows 180; zero shows 0.
    jftf.setValue(new Integer(nFixedWidth > 0? nFixedWidth: -nFixedWidth));//固定されていない場合は現在幅がマイナス値で渡される 
    jftf.setColumns(6);
    add(jftf,c);
    c.gridx = 0;
    c.gridy++;
  }

  /**
   * Adds the box at the current row and moves gridy down one, so the order of calls sets the order
   * of the rows.
   */
  private JCheckBox createCheckBox(String sLabel, boolean bCheck, GridBagConstraints c) {
    JCheckBox jcb = new JCheckBox(sLabel,bCheck);
    jcb.setFocusable(false);
    add(jcb,c);
    c.gridy++;
    return jcb;
  }

  public void actionPerformed(ActionEvent ev) {
    Object o = ev.getSource();
    // Checking either box unchecks the other; unchecking one leaves the other as it is.
    if (o == jcbCondUpdateOnSelection && jcbCondUpdateOnSelection.isSelected() && jcbUpdateOnSelection.isSelected())
      jcbUpdateOnSelection.setSelected(false);
    else if (o == jcbUpdateOnSelection && jcbUpdateOnSelection.isSelected() && jcbCondUpdateOnSelection.isSelected())
      jcbCondUpdateOnSelection.setSelected(false);
  }

  boolean showDialog() {
    // True only when OK is chosen; Cancel or closing the dialog gives false.
    return JOptionPane.showConfirmDialog(V2CMain.v2cMain,V2CHistorySP.this,(bThreadView? "レス表示": "スレ一覧")+"履歴の設定",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
  }

  boolean getShowBBSName() {
    return jcbShowBBSName.isSelected();
  }

  boolean getShowBoardName() {
    // Returns false in thread-list mode, where the box is not created.
    return jcbShowBoardName != null? jcbShowBoardName.isSelected(): false;
  }

  boolean getCondUpdateOnSelection() {
    return jcbCondUpdateOnSelection != null? jcbCondUpdateOnSelection.isSelected(): false;
  }

  boolean getUpdateOnSelection() {
    return jcbUpdateOnSelection.isSelected();
  }

  boolean getNewTabWithSimpleClick() {
    return jcbNewTabWithSimpleClick.isSelected();
  }

  boolean getShowResToGet() {
    return jcbShowResToGet != null? jcbShowResToGet.isSelected(): false;
  }

  boolean getShowAllLogList() {
    // The box is created only in thread-list mode.
    return jcbShowAllLogList.isSelected();
  }

  boolean getShowImageCacheList() {
    return jcbShowImageCacheList.isSelected();
  }

  int getMaxSaveNum() {
    return V2CSwingUtil.getInt(jftfMaxSaveNum);
  }

  int getMaxPostSaveNum() {
    // Thread-list mode has no field and reports 20, the same value its constructor passes.
    return jftfMaxPostSaveNum != null? V2CSwingUtil.getInt(jftfMaxPostSaveNum): 20;
  }

  int getFixedWidth() {
    // An unchecked box gives 0, which V2CHistory.setComponentSize treats as not fixed and removes
    // from the saved properties.
    return jcbFixedWidth.isSelected()? V2CSwingUtil.getInt(jftfFixedWidth): 0;
  }

}
