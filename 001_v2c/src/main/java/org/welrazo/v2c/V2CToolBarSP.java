/*
 * Edits a set of toolbar layouts: the combo box picks one layout by index, the left list holds
 * components available but not placed, and the right list holds the placed components in toolbar
 * order. vlAvailableComponents and vlToolBarSetting are parallel arrays sharing that index. Edits
 * live in the two list models and are copied back into the arrays by saveCurrentSetting whenever
 * the layout changes, before duplicate checks, and when the dialog is accepted. The border, icon
 * width and history controls are not written anywhere here; callers read them through the getters
 * after showDialog returns.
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

/**
 * Serves as its own listener: actionPerformed routes button, combo and field events by source,
 * while valueChanged follows the selection in the displayed list only.
 */
public class V2CToolBarSP extends JPanel implements ListSelectionListener, ActionListener {
    /**
     * Shown in the width field for components whose width cannot be set.
     */
    static final Integer intZero = Integer.valueOf(0);

    /**
     * Both arrays must be indexed alike, and vlAvailableComponents needs at least
     * vlToolBarSetting.length entries, since every constructor step indexes both with the same
     * number.
     */
    public V2CToolBarSP(V2CToolBarSetting[] vlAvailableComponents, V2CToolBarSetting[] vlToolBarSetting,
	    boolean bDrawCustomBorder, int nIconWidth) {
	super(new GridBagLayout());
	this.vlAvailableComponents = vlAvailableComponents;
	this.vlToolBarSetting = vlToolBarSetting;

	lmDisplayedElement = new DefaultListModel();
	lmHiddenElement = new DefaultListModel();

	// Prunes vlAvailableComponents in place before any list is filled, so a layout never offers a
	// non-duplicatable component it already shows.
	checkShownComponents();

        // The label map is installed statically for the lifetime of the dialog, and showDialog
        // clears it with null once the dialog closes.
        HashMap<String, String> h = new HashMap<String, String>();
        String[][] aLabelDef = {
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
            {"NewLine", "改行（NewLine）"},
        };
        for (String[] aEntry : aLabelDef)
            h.put(aEntry[0], aEntry[1]);
	V2CToolBarComponent.setLabelHashMap(h);

	// Both list scroll panes share this preferred size.
	Dimension bWidth = new Dimension(200, 150);
	GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
	gbc.insets = new Insets(3, 3, 3, 3);
	gbc.gridwidth = GridBagConstraints.REMAINDER;

	JComboBox jcb = V2CSwingUtil.createComboBox(vlToolBarSetting);
	this.jcbToolBar = jcb;
	jcb.setFocusable(false);
	jcb.addActionListener(this);
	jcb.setMaximumRowCount(10);

	this.add(jcb, gbc);
	gbc.gridwidth = 1;

	gbc.gridy++;
	gbc.weightx = 1;
	this.add(new JLabel("非表示"), gbc);
	gbc.gridx = 2;
	this.add(new JLabel(" 表示 "), gbc);
	gbc.weightx = 0;

	gbc.gridx = 0;
	gbc.gridy++;

	gbc.fill = GridBagConstraints.NONE;
	// The hidden list gets no selection listener, so only the displayed list's selection drives
	// the width field.
	this.jlHiddenElement = new JList(lmHiddenElement);
	jlHiddenElement.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	jlHiddenElement.setVisibleRowCount(10);
	jlHiddenElement.setSelectedIndex(0);
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weighty = 1;

	JScrollPane jsp = new JScrollPane(jlHiddenElement);
	jsp.setPreferredSize(bWidth);
	this.add(jsp, gbc);

	Box box;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weighty = 0;
	gbc.gridx++;
	box = new Box(BoxLayout.Y_AXIS);

	{
	    JButton jb;
	    jb = new JButton("→");
	    this.jbDisp = jb;
	    jb.setFocusable(false);
	    jb.addActionListener(this);
	    box.add(jb);

	    jb = new JButton("←");
	    this.jbHide = jb;
	    jb.setFocusable(false);
	    jb.addActionListener(this);
	    box.add(jb);
	}

	this.add(box, gbc);

	gbc.gridx++;

	this.jlDisplayedElement = new JList(lmDisplayedElement);
	jlDisplayedElement.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	jlDisplayedElement.addListSelectionListener(this);
	jlDisplayedElement.setVisibleRowCount(10);

	gbc.fill = GridBagConstraints.BOTH;
	jsp = new JScrollPane(jlDisplayedElement);
	jsp.setPreferredSize(bWidth);

	this.add(jsp, gbc);

	gbc.fill = GridBagConstraints.NONE;
	gbc.gridx++;
	box = new Box(BoxLayout.Y_AXIS);

	{
	    JButton jb;
	    jb = new JButton("↑");
	    this.jbUp = jb;
	    jb.setFocusable(false);
	    jb.addActionListener(this);
	    box.add(jb);

	    jb = new JButton("↓");
	    this.jbDown = jb;
	    jb.setFocusable(false);
	    jb.addActionListener(this);
	    box.add(jb);
	}

	this.add(box, gbc);

	JLabel jlabel;
	JCheckBox jcb0;
	JSpinner js;

	gbc.gridx = 0;
	gbc.gridwidth = 2;
	gbc.gridy++;

	gbc.anchor = GridBagConstraints.EAST;
	jlabel = new JLabel("Spacerの幅（Enterで決定）[>0]：");

	this.add(jlabel, gbc);

	gbc.anchor = GridBagConstraints.WEST;
	gbc.gridx = 2;
	gbc.gridwidth = 1;
	{
	    NumberFormat nf = NumberFormat.getIntegerInstance();
	    nf.setGroupingUsed(false);
	    JFormattedTextField ftf = new JFormattedTextField(nf);
	    this.jftfWidth = ftf;
	    ftf.setHorizontalAlignment(JTextField.RIGHT);
	    ftf.setColumns(10);

	    ftf.addActionListener(this);

	    this.add(ftf, gbc);
	}

	gbc.gridx = 0;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.gridy++;

	jcb0 = new JCheckBox("カスタムアイコンの枠を描画する", bDrawCustomBorder);
	this.jcbDrawCustomBottonBorder = jcb0;
	jcb0.setFocusable(false);

	gbc.insets = new Insets(5, 20, 0, 20);
	this.add(jcb0, gbc);
	gbc.gridy++;

	{ // DefaultIcon
	    JPanel p;
	    p = new JPanel(new GridBagLayout());
	    GridBagConstraints g = V2CSwingUtil.createGridBagConstraints();
	    g.insets = new Insets(0, 0, 0, 3);

	    // The checkbox is ticked only for a stored width in 12..23, the spinner's range; otherwise
	    // the spinner starts at 20, e.g. nIconWidth 0 gives an unticked box and 20.
	    boolean b0 = (nIconWidth >= 12) && (nIconWidth < 24);
	    this.jcbSetIconWidth = V2CSwingUtil.addCheckBox("デフォルトボタンアイコンの幅指定：", b0,
		    p, g, false);
	    this.jsIconWidth = js = V2CSwingUtil.createIntSpinner(b0 ? nIconWidth : 20, 12, 23);
	    p.add(js, g);
	    g.gridx++;
	    g.weightx = 1;
	    p.add(new JLabel("px"), g);

	    g.weightx = 0;
	    g.gridx = 0;
	    g.gridy++;
	    g.insets = new Insets(5, 0, 0, 3);
	    p.add(new JLabel("　　非優先履歴保持数："), g);
	    g.gridx++;
	    // Both history spinners start from the static limits in V2CSearchHistoryItem and accept
	    // 0..100.
	    this.jsHistoryNum = js = V2CSwingUtil.createIntSpinner(V2CSearchHistoryItem.nMaxEntry, 0, 100);
	    g.gridwidth = GridBagConstraints.REMAINDER;
	    p.add(js, g);

	    g.gridwidth = 1;
	    g.gridy++;
	    g.gridx = 0;
	    g.insets = new Insets(2, 0, 0, 3);
	    p.add(new JLabel("　　非優先履歴保存数："), g);
	    g.gridx++;
	    this.jsHistorySaveNum = js = V2CSwingUtil.createIntSpinner(V2CSearchHistoryItem.nMaxSaveEntry, 0, 100);
	    g.gridwidth = GridBagConstraints.REMAINDER;
	    p.add(js, g);

	    g.gridx++;
	    this.add(p, gbc);
	}
	{
	    gbc.gridy++;
	    gbc.insets = new Insets(5, 0, 5, 0);
	    gbc.anchor = GridBagConstraints.CENTER;
	    this.add(new JLabel("＊＊ 変更はV2Cの再起動後に有効 ＊＊"), gbc);
	}

	// JComboBox fires an action event from setSelectedIndex, so this reaches setToolBar and fills
	// both lists for layout 0; nCurrentSettingIndex is still -1, so nothing is saved first.
	jcbToolBar.setSelectedIndex(0);
    }

    /**
     * The label map is cleared whatever the outcome. On cancel the final save is skipped, but
     * saves already made while switching layouts or checking duplicates have been written into the
     * arrays.
     */
    boolean showDialog() {
	boolean result = V2CSwingUtil.showOKCancelDialog(this, "ツールバーの設定");
        V2CToolBarComponent.setLabelHashMap(null);

	if (result == false)
	    return false;

	return applyChanges();
    }

    boolean applyChanges() {
	saveCurrentSetting();
	return true;
    }

    boolean getDrawCustomBottonBorder() {
	return jcbDrawCustomBottonBorder.isSelected();
    }

    /**
     * Returns 0 when the width checkbox is unticked, otherwise the spinner value.
     */
    int getIconWidth() {
	return jcbSetIconWidth.isSelected() ? V2CSwingUtil.getInt(this.jsIconWidth) : 0;
    }

    int getHistoryNum() {
	return V2CSwingUtil.getInt(this.jsHistoryNum);
    }

    int getHistorySaveNum() {
	return V2CSwingUtil.getInt(this.jsHistorySaveNum);
    }

    /**
     * Loads the combo's selected layout into both list models, first writing the layout being left
     * back into the arrays.
     */
    void setToolBar() {
	int index = jcbToolBar.getSelectedIndex();
	if (index < 0)
	    return;

	// Reset so valueChanged refreshes the width field even when the new list selects the same
	// index as before.
	nLastSelectedIndex = -1;

	// Must run before nCurrentSettingIndex changes, or the old lists would be written over the
	// newly chosen layout.
	saveCurrentSetting();

	nCurrentSettingIndex = index;

	V2CToolBarSetting vl = vlAvailableComponents[index];
	lmHiddenElement.clear();
	for (int i = 0; i < vl.size(); i++) {
	    lmHiddenElement.addElement(vl.get(i));
	}

	vl = vlToolBarSetting[index];
	lmDisplayedElement.clear();
	for (int i = 0; i < vl.size(); i++) {
	    lmDisplayedElement.addElement(vl.get(i));
	}

	if (lmDisplayedElement.size() > 0)
	    jlDisplayedElement.setSelectedIndex(0);

    }

    /**
     * Replaces the entries at nCurrentSettingIndex in both arrays with the models' contents; does
     * nothing until a layout has been loaded (index -1).
     */
    void saveCurrentSetting() {
	int nCurrentIndex = nCurrentSettingIndex;

	if (nCurrentIndex < 0)
	    return;

	V2CToolBarSetting vl;
	vl = vlToolBarSetting[nCurrentIndex];

	vl.clear();
	for (int i = 0; i < lmDisplayedElement.size(); i++) {
	    vl.add((V2CToolBarComponent) lmDisplayedElement.get(i));
	}

	vl = vlAvailableComponents[nCurrentIndex];

	vl.clear();
	for (int i = 0; i < lmHiddenElement.size(); i++) {
	    vl.add((V2CToolBarComponent) lmHiddenElement.get(i));
	}
    }

    // 多重定義が禁止されている、かつすでに表示されている要素（コンポーネント）を取り除く
    void checkShownComponents() {
	for (int i = 0; i < vlToolBarSetting.length; i++) {
	    V2CToolBarSetting vl = vlAvailableComponents[i];
	    V2CToolBarSetting vl2 = vlToolBarSetting[i];
	    for (int j = 0; j < vl2.size(); j++) {
		V2CToolBarComponent component = vl2.get(j);
		if (component.isDuplicatable()) // 多重定義できる場合は取り除かない
		    continue;
		for (int k = 0; k < vl.size(); k++) {
		    V2CToolBarComponent component2 = vl.get(k);
		    if (component.equals(component2)) {
			vl.remove(k);
			break;
		    }
		}
	    }

	    // 以下は常に表示
	    vl.add(V2CToolBarComponent.getSeparator());
	    vl.add(V2CToolBarComponent.getSpacer());
	    vl.add(V2CToolBarComponent.getGlue());
	    vl.add(V2CToolBarComponent.getNewLine());
	}
    }

    /**
     * The index guard skips repeated events for an unchanged selection, so a typed but unconfirmed
     * width is not overwritten.
     */
    public void valueChanged(ListSelectionEvent e) {
	int index = jlDisplayedElement.getSelectedIndex();
	if (index == nLastSelectedIndex) // 選択されている項目は変わっていない
	    return;

	nLastSelectedIndex = index;

	V2CToolBarComponent component = (V2CToolBarComponent) jlDisplayedElement
		.getSelectedValue();
	if (component == null)
	    return;

	// Only width-configurable components get an editable field; the others show 0.
	if (component.isWidthConfigurable()) {
	    jftfWidth.setEditable(true);
	    jftfWidth.setValue(new Integer(component.getWidth()));
	} else {
	    jftfWidth.setEditable(false);
	    jftfWidth.setValue(intZero);
	}

    }

    /**
     * Runs on Enter in the width field. Because displayElement clones width-configurable
     * components, the new width applies only to the selected instance.
     */
    void changeWidth() {
	V2CToolBarComponent component = (V2CToolBarComponent) jlDisplayedElement
		.getSelectedValue();
	if (component == null)
	    return;

	component.setWidth(V2CSwingUtil.getInt(jftfWidth));
    }

    /**
     * Inserts the hidden list's selection before the displayed list's selection, or at the top
     * when nothing is selected.
     */
    void displayElement() {
	int nIndex = jlHiddenElement.getSelectedIndex();
	if (nIndex < 0)
	    return;

	int nTargetIndex = jlDisplayedElement.getSelectedIndex();
	if (nTargetIndex < 0)
	    nTargetIndex = 0;

	V2CToolBarComponent component = (V2CToolBarComponent) jlHiddenElement
		.getSelectedValue();
	if (component == null)
	    return;

	// A rejected addition beeps; checkAddition has already posted the reason.
	if (!checkAddition(component)) {
	    Toolkit.getDefaultToolkit().beep();
	    return;
	}

	// Non-duplicatable components leave the hidden list, and the selection moves to the next entry
	// or clamps to the last. For example, removing index 4 of 5 selects 3, and an emptied list
	// gets -1, which clears the selection.
	if (!component.isDuplicatable()) {
	    lmHiddenElement.remove(nIndex);
	    nIndex = Math.min(nIndex, lmHiddenElement.size() - 1);
	    jlHiddenElement.setSelectedIndex(nIndex);
	    jlHiddenElement.ensureIndexIsVisible(nIndex);
	}

	// Cloned so that each inserted spacer-like entry carries its own width, separate from the
	// entry still offered in the hidden list.
	if (component.isWidthConfigurable())
	    component = component.doClone();
	lmDisplayedElement.insertElementAt(component, nTargetIndex);

	jlDisplayedElement.setSelectedIndex(nTargetIndex);
	jlDisplayedElement.ensureIndexIsVisible(nTargetIndex);
    }

    /**
     * Posts any rejection message through V2CMain.setErrorMessage and returns false; a null
     * message means the addition is allowed.
     */
    boolean checkAddition(V2CToolBarComponent component) {
	String message = checkAddition0(component);
	if (message == null) {
	    return true;
	}
	V2CMain.setErrorMessage(message);
	return false;
    }

    /**
     * Returns null when the component may be added, otherwise a message. saveCurrentSetting runs
     * first so the arrays include unsaved edits.
     */
    private String checkAddition0(V2CToolBarComponent component) {
       V2CToolBarSetting[] toolBarSettings = vlToolBarSetting;
	int nCurrent = nCurrentSettingIndex;

	if (nCurrent >= 0) { // Writeパネルの場合、重複検査をWrite<A|B>で行う。
	    V2CToolBarSetting currentSetting = toolBarSettings[nCurrent];
            String cid = currentSetting.getIDString();

	    // For layouts whose ID starts with "Write", only components unique in the write panel are
	    // checked, and only against the sibling layout with the same ID and the paired index, 0
	    // with 3. Such layouts never reach the general check below.
	    if (cid.startsWith("Write")) {
		boolean b = component.isUniqueInWritePanel();
		if (b == false)
		    return null;

		saveCurrentSetting(); // 編集結果がここに反映される
		// Any index other than 0 or 3 is reported as an error, as is a missing sibling. Only the
		// first matching sibling is searched.
		nCurrent = currentSetting.getIndex();
		if (nCurrent == 0)
		    nCurrent = 3;
		else if (nCurrent == 3)
		    nCurrent = 0;
		else
		    return "エラー";

		for (int i = 0; i < toolBarSettings.length; i++) {
		    currentSetting = toolBarSettings[i];
		    if (currentSetting.getIndex() != nCurrent)
			continue;
		    if (!currentSetting.getIDString().equals(cid)) 
			continue;
		    for (int j = currentSetting.size() - 1; j >= 0; j--) {
			if (component.equals(currentSetting.get(j)))
			    return "既に登録されています。";
		    }
		    return null;
		}
		return "エラー";
	    }
	}
	// Write<A|B>以外の重複検査
	boolean b = component.isUnique();
	if (b == false)
	    return null;

	saveCurrentSetting(); // 編集結果がここに反映される
	for (int i = 0; i < toolBarSettings.length; i++) {
	    V2CToolBarSetting currentSetting = toolBarSettings[i];
	    for (int j = 0; j < currentSetting.size(); j++) {
		if (component.equals(currentSetting.get(j)))
		    return "既に" + currentSetting + "に登録されています。";
	    }
	}

	return null; // 重複なし
    }

    /**
     * Returns the selected displayed component to the hidden list at the hidden selection, or at
     * index 0. Duplicatable components are simply dropped, since the hidden list keeps offering
     * them.
     */
    void hideElement() {
	int nIndex = jlHiddenElement.getSelectedIndex();
	if (nIndex < 0)
	    nIndex = 0;

	int nSelectedIndex = jlDisplayedElement.getSelectedIndex();
	if (nSelectedIndex < 0)
	    return;

	V2CToolBarComponent component = (V2CToolBarComponent) lmDisplayedElement
		.remove(nSelectedIndex);
	if (component == null)
	    return;

	// Clamps the displayed selection as in displayElement; -1 on an empty list clears it.
	nSelectedIndex = Math.min(nSelectedIndex, lmDisplayedElement
		.size() - 1);

	jlDisplayedElement.setSelectedIndex(nSelectedIndex);
	jlDisplayedElement.ensureIndexIsVisible(nSelectedIndex);

	if (component.isDuplicatable())
	    return;

	lmHiddenElement.insertElementAt(component, nIndex);
	jlHiddenElement.setSelectedIndex(nIndex);
	jlHiddenElement.ensureIndexIsVisible(nIndex);
    }

    /**
     * Swaps the selected entry with the one above; does nothing at index 0 or with no selection.
     */
    void moveUp() {
	int nIndex = jlDisplayedElement.getSelectedIndex();
	if (nIndex <= 0)
	    return;

	Object value = lmDisplayedElement.remove(nIndex);
	nIndex--;
	lmDisplayedElement.insertElementAt(value, nIndex);
	jlDisplayedElement.setSelectedIndex(nIndex);
	jlDisplayedElement.ensureIndexIsVisible(nIndex);
    }

    /**
     * Does nothing with no selection or when the last entry is selected.
     */
    void moveDown() {
	int nIndex = jlDisplayedElement.getSelectedIndex();
	if (nIndex < 0 || nIndex >= (lmDisplayedElement.size() - 1))
	    return;

	Object value = lmDisplayedElement.remove(nIndex);
	nIndex++;
	lmDisplayedElement.insertElementAt(value, nIndex);
	jlDisplayedElement.setSelectedIndex(nIndex);
	jlDisplayedElement.ensureIndexIsVisible(nIndex);
    }

    public void actionPerformed(ActionEvent me) {
	Object source = me.getSource();

	// Sources are compared by identity against the fields set in the constructor.
	if (source == jcbToolBar)
	    setToolBar();
	else if (source == jbUp)
	    moveUp();
	else if (source == jbDown)
	    moveDown();
	else if (source == jbDisp)
	    displayElement();
	else if (source == jbHide)
	    hideElement();
	else if (source == jftfWidth)
	    changeWidth();
    }

    /**
     * One entry per layout, at the same indices as vlToolBarSetting.
     */
    V2CToolBarSetting[] vlAvailableComponents; // 全部品リスト
    /**
     * Shown components of each layout, in toolbar order; the combo box lists these layouts.
     */
    V2CToolBarSetting[] vlToolBarSetting;

    /**
     * Layout whose contents are currently in the list models; -1 until setToolBar first runs.
     */
    int nCurrentSettingIndex = -1;

    DefaultListModel lmDisplayedElement;

    DefaultListModel lmHiddenElement;

    JComboBox jcbToolBar;

    JList jlDisplayedElement;

    JList jlHiddenElement;

    JButton jbDisp, jbHide, jbUp, jbDown;

    JFormattedTextField jftfWidth;

    /**
     * Displayed-list index last handled by valueChanged; -1 forces the next event to be processed.
     */
    int nLastSelectedIndex = -1;

    JCheckBox jcbDrawCustomBottonBorder;

    JCheckBox jcbSetIconWidth;

    JSpinner jsIconWidth;

    JSpinner jsHistoryNum;

    JSpinner jsHistorySaveNum;
}
