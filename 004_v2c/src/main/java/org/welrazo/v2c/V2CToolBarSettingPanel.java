/*
 * Lets the user edit the contents of several toolbars in one dialog. Two parallel arrays hold, for
 * each toolbar, the components not shown (vlAvailableComponents) and the components shown in order
 * (vlToolBarSetting). The combo box picks which index is loaded into the left (hidden) and right
 * (displayed) list models. Edits happen only on these models. saveCurrentSetting copies them back
 * into the arrays before another toolbar is loaded and when the dialog is confirmed with OK. The
 * constructor first removes already shown non-duplicatable items from each hidden set, so they are
 * not offered twice.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class V2CToolBarSettingPanel extends JPanel implements ListSelectionListener, ActionListener {

	/**
	 * Parallel arrays indexed by combo box position: element i of each belongs to toolbar i, and
	 * saveCurrentSetting rewrites both in place.
	 */
	V2CToolBarSetting[] vlAvailableComponents, vlToolBarSetting;

	/**
	 * Index whose lists are currently loaded into the models; it stays -1 until setToolBar first
	 * runs, which makes saveCurrentSetting do nothing.
	 */
	int nCurrentSettingIndex = -1;
	DefaultListModel lmDisplayedElement, lmHiddenElement;
	JComboBox jcbToolBar;
	JList jlDisplayedElement, jlHiddenElement;
	JButton jbDisp, jbHide, jbUp, jbDown;
	JFormattedTextField jftfWidth;

	// 右リストで前回選択された位置。同じ選択に対する重複処理を避けるための変数。
	int nLastSelectedIndex = -1;
	/**
	 * Shown in the width field when the selected component's width cannot be configured.
	 */
	static final Integer intZero = new Integer(0);
	
	public V2CToolBarSettingPanel(V2CToolBarSetting[] availableArray, V2CToolBarSetting[] settingArray) {
		super(new GridBagLayout());

		vlAvailableComponents = availableArray;
		vlToolBarSetting = settingArray;

		lmDisplayedElement = new DefaultListModel();
		lmHiddenElement = new DefaultListModel();
		
		Dimension prefSize = new Dimension(200, 150);
		
		// Runs before any list is filled, so the hidden sets already lack shown items and carry
		// the four layout items.
		checkShownComponents();

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0; gbc.gridy = 0;
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;

		jcbToolBar = V2CSwingUtil.createComboBox(settingArray);
		jcbToolBar.setFocusable(false);
		jcbToolBar.addActionListener(this);
		this.add(jcbToolBar, gbc);

		gbc.gridwidth = 1; gbc.gridy++;
		gbc.weightx = 1.0;
		this.add(new JLabel("非表示"), gbc);
		gbc.gridx = 2;
		this.add(new JLabel(" 表示 "), gbc);
		gbc.weightx = 0.0;

		gbc.gridx = 0; gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;

		jlHiddenElement = new JList(lmHiddenElement);
		jlHiddenElement.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlHiddenElement.setVisibleRowCount(10);
		jlHiddenElement.setSelectedIndex(0);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		JScrollPane scrL = new JScrollPane(jlHiddenElement);
		scrL.setPreferredSize(prefSize);
		this.add(scrL, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.weighty = 0.0;
		gbc.gridx++;
		Box boxHideCtl = new Box(BoxLayout.Y_AXIS);
		jbDisp = new JButton("→");
		jbDisp.setFocusable(false);
		jbDisp.addActionListener(this);
		boxHideCtl.add(jbDisp);
		jbHide = new JButton("←");
		jbHide.setFocusable(false);
		jbHide.addActionListener(this);
		boxHideCtl.add(jbHide);
		this.add(boxHideCtl, gbc);

		gbc.gridx++;
		jlDisplayedElement = new JList(lmDisplayedElement);
		jlDisplayedElement.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlDisplayedElement.addListSelectionListener(this);
		jlDisplayedElement.setVisibleRowCount(10);
		gbc.fill = GridBagConstraints.BOTH;
		JScrollPane scrD = new JScrollPane(jlDisplayedElement);
		scrD.setPreferredSize(prefSize);
		this.add(scrD, gbc);

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx++;
		Box boxMoveCtl = new Box(BoxLayout.Y_AXIS);
		jbUp = new JButton("↑");
		jbUp.setFocusable(false);
		jbUp.addActionListener(this);
		boxMoveCtl.add(jbUp);
		jbDown = new JButton("↓");
		jbDown.setFocusable(false);
		jbDown.addActionListener(this);
		boxMoveCtl.add(jbDown);
		this.add(boxMoveCtl, gbc);

		gbc.gridx = 0; gbc.gridwidth = 2; gbc.gridy++;
		gbc.anchor = GridBagConstraints.EAST;
		this.add(new JLabel("Spacerの幅（Enterで決定）[>0]："), gbc);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 2; gbc.gridwidth = 1;
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(false);
		jftfWidth = new JFormattedTextField(nf);
		jftfWidth.setHorizontalAlignment(JTextField.RIGHT);
		jftfWidth.setColumns(10);
		jftfWidth.addActionListener(this);
		this.add(jftfWidth, gbc);

		gbc.gridx = 0; gbc.gridwidth = GridBagConstraints.REMAINDER; gbc.gridy++;
		this.add(new JLabel("＊＊ 変更はV2Cの再起動後に有効 ＊＊"), gbc);

		// JComboBox fires an action event on setSelectedIndex, so this runs setToolBar and fills
		// both lists with toolbar 0.
		jcbToolBar.setSelectedIndex(0);
	}

	boolean showDialog() {
		// Only OK copies the on-screen lists back; on cancel the arrays keep whatever earlier
		// toolbar switches saved.
		if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, this, "Set ToolBar", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			saveCurrentSetting();
			return true;
		}
		return false;
	}

	void setToolBar() {
		int nIndex = jcbToolBar.getSelectedIndex();
		if (nIndex < 0) return;
		// Reset so valueChanged refreshes the width field even when the new list's selection lands
		// on the same index as before.
		nLastSelectedIndex = -1;
		// Saves the outgoing toolbar's lists under the old nCurrentSettingIndex before that index
		// is overwritten below.
		saveCurrentSetting();
		nCurrentSettingIndex = nIndex;

		V2CToolBarSetting ts = vlAvailableComponents[nIndex];
		lmHiddenElement.clear();

		int nSize = ts.size();
		for (int j = 0; j < nSize; j++) {
			lmHiddenElement.addElement(ts.get(j));
		}

		ts = vlToolBarSetting[nIndex];
		lmDisplayedElement.clear();

		nSize = ts.size();
		for (int j = 0; j < nSize; j++) {
			lmDisplayedElement.addElement(ts.get(j));
		}

		if (lmDisplayedElement.size() > 0) {
			jlDisplayedElement.setSelectedIndex(0);
		}
	}

	void saveCurrentSetting() {
		if (nCurrentSettingIndex < 0) return;
		
		V2CToolBarSetting ts = vlToolBarSetting[nCurrentSettingIndex];
		ts.clear();

		int nSize = lmDisplayedElement.size();
		for (int j = 0; j < nSize; j++) {
			ts.add((V2CToolBarComponent)lmDisplayedElement.get(j));
		}

		ts = vlAvailableComponents[nCurrentSettingIndex];
		ts.clear();

		nSize = lmHiddenElement.size();
		for (int j = 0; j < nSize; j++) {
			ts.add((V2CToolBarComponent)lmHiddenElement.get(j));
		}
	}

	/**
	 * For each toolbar, removes from its available set one equal entry per non-duplicatable shown
	 * component, then appends a separator, spacer, glue and new-line item. Example: shown [A] and
	 * available [A, B] give available [B, separator, spacer, glue, new line] when A is not
	 * duplicatable.
	 */
	void checkShownComponents() {

		int nSets = vlToolBarSetting.length;
		for (int i = 0; i < nSets; i++) {
			V2CToolBarSetting availableComponents = vlAvailableComponents[i];
			V2CToolBarSetting shownComponents = vlToolBarSetting[i];

			int nSize = shownComponents.size();
			for (int j = 0; j < nSize; j++) {
				V2CToolBarComponent tc = shownComponents.get(j);

				if (tc.isDuplicatable()) continue;

				int nAvSize = availableComponents.size();
				for (int k = 0; k < nAvSize; k++) {
					if (tc.equals(availableComponents.get(k))) {
						availableComponents.remove(k);
						break;
					}
				}
			}
			availableComponents.add(V2CToolBarComponent.getSeparator());
			availableComponents.add(V2CToolBarComponent.getSpacer());
			availableComponents.add(V2CToolBarComponent.getGlue());
			availableComponents.add(V2CToolBarComponent.getNewLine());
		}
	}

	// 右リストの選択が変更された。
	public void valueChanged(ListSelectionEvent lse) {
		int nIndex = jlDisplayedElement.getSelectedIndex();
		// Skips events that report the same selected index again, such as the adjusting and final
		// events of one click.
		if (nIndex == nLastSelectedIndex) return;
		nLastSelectedIndex = nIndex;

		V2CToolBarComponent tbce = (V2CToolBarComponent)jlDisplayedElement.getSelectedValue();
		if (tbce == null) return;

		// Only width-configurable components get an editable field holding their current width;
		// others show 0 read-only.
		if (tbce.isWidthConfigurable()) {
			jftfWidth.setEditable(true);
			jftfWidth.setValue(new Integer(tbce.getWidth()));
		} else {
			jftfWidth.setEditable(false);
			jftfWidth.setValue(intZero);
		}
	}

	// jftfWidth内のテキストを、選択したSpacerの幅に反映させる。
	void changeWidth() {
		V2CToolBarComponent tbce = (V2CToolBarComponent)jlDisplayedElement.getSelectedValue();
		if (tbce == null) return;

		// Writes into the displayed object itself; displayElement cloned width-configurable items,
		// so this leaves the hidden entry's width unchanged.
		tbce.setWidth(V2CSwingUtil.getInt(jftfWidth));
	}

	/**
	 * Moves the selected hidden item into the displayed list just before the displayed selection,
	 * or to the top when nothing is selected there.
	 */
	void displayElement() {
		int nSource = jlHiddenElement.getSelectedIndex();
		if (nSource < 0) return;

		int nTarget = jlDisplayedElement.getSelectedIndex();
		if (nTarget < 0) nTarget = 0;

		V2CToolBarComponent v2cComp = (V2CToolBarComponent)jlHiddenElement.getSelectedValue();
		if (v2cComp == null) return;

		// Unique items already present in a toolbar setting are refused without any message.
		if (!checkAddition(v2cComp)) return;

		// Duplicatable items stay in the hidden list so they can be added again.
		if (!v2cComp.isDuplicatable()) {
			lmHiddenElement.remove(nSource);
			
			// Keeps the selection on the same row, or on the new last row when the removed row was
			// last; e.g. removing row 2 of 3 leaves 2 rows and selects row 1.
			nSource = Math.min(nSource, lmHiddenElement.size() - 1);
			jlHiddenElement.setSelectedIndex(nSource);
			jlHiddenElement.ensureIndexIsVisible(nSource);
		}

		// Gives each displayed width-configurable item its own object, so widths set later apply
		// per instance.
		if (v2cComp.isWidthConfigurable()) v2cComp = v2cComp.doClone();

		lmDisplayedElement.insertElementAt(v2cComp, nTarget);

		jlDisplayedElement.setSelectedIndex(nTarget);
		jlDisplayedElement.ensureIndexIsVisible(nTarget);
	}

	/**
	 * Returns true for non-unique items; otherwise false if an equal item appears in any toolbar's
	 * vlToolBarSetting as last saved.
	 */
	boolean checkAddition(V2CToolBarComponent Elm) {
		if (!Elm.isUnique()) return true;
		int nSets = vlToolBarSetting.length;
		for (int i = 0; i < nSets; i++) {
			V2CToolBarSetting shownComponents = vlToolBarSetting[i];
			int nSize = shownComponents.size();
			for (int j = 0; j < nSize; j++) {
				if (Elm.equals(shownComponents.get(j))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Moves the selected displayed item back into the hidden list before the hidden selection, or
	 * drops it when duplicatable, since this panel never takes a duplicatable item out of the
	 * hidden list.
	 */
	void hideElement() {
		int nTarget = jlHiddenElement.getSelectedIndex();
		if (nTarget < 0) nTarget = 0;

		int nSource = jlDisplayedElement.getSelectedIndex();
		if (nSource < 0) return;

		Object v2cElm = lmDisplayedElement.remove(nSource);
		if (v2cElm == null) return;

		// Same clamping as in displayElement, so the displayed list keeps a selection after
		// removal.
		nSource = Math.min(nSource, lmDisplayedElement.size() - 1);
		jlDisplayedElement.setSelectedIndex(nSource);
		jlDisplayedElement.ensureIndexIsVisible(nSource);

		if (((V2CToolBarComponent)v2cElm).isDuplicatable()) return;

		lmHiddenElement.insertElementAt(v2cElm, nTarget);

		jlHiddenElement.setSelectedIndex(nTarget);
		jlHiddenElement.ensureIndexIsVisible(nTarget);
	}

	void moveUp() {
		int nSource = jlDisplayedElement.getSelectedIndex();
		// Row 0 cannot move up, and -1 means no selection.
		if (nSource <= 0) return;

		Object v2cElm = lmDisplayedElement.remove(nSource);
		int nTarget = nSource - 1;

		lmDisplayedElement.insertElementAt(v2cElm, nTarget);

		jlDisplayedElement.setSelectedIndex(nTarget);
		jlDisplayedElement.ensureIndexIsVisible(nTarget);
	}

	void moveDown() {
		int nSource = jlDisplayedElement.getSelectedIndex();
		if (nSource < 0) return;
		// The last row cannot move down.
		if (nSource >= lmDisplayedElement.size() - 1) return;

		// Removing and reinserting at nSource + 1 swaps the item with its lower neighbour; e.g.
		// row 1 of 3 ends at row 2.
		Object v2cElm = lmDisplayedElement.remove(nSource);
		int nTarget = nSource + 1;

		lmDisplayedElement.insertElementAt(v2cElm, nTarget);

		jlDisplayedElement.setSelectedIndex(nTarget);
		jlDisplayedElement.ensureIndexIsVisible(nTarget);
	}

	// コンポーネントに対する応答。
	public void actionPerformed(ActionEvent ae) {
		Object oc = ae.getSource();

		if (oc == jcbToolBar) {
			setToolBar();
		} else if (oc == jbUp) {
			moveUp();
		} else if (oc == jbDown) {
			moveDown();
		}

		// A second chain; each event source matches at most one branch across both chains.
		if (oc == jbDisp) {
			displayElement();
		} else if (oc == jbHide) {
			hideElement();
		} else if (oc == jftfWidth) {
			changeWidth();
		}
	}

} // class V2CToolBarSettingPanel
