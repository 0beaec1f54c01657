/*
 * A Swing panel that edits a list of highlight styles. The editable combo box either picks an
 * existing style or takes a new name. Check boxes and two color buttons hold the style's colors
 * and decorations. Every action event goes through actionPerformed, which reads the typed name and
 * looks up a style with that name. It then reloads the controls, updates the style, creates a new
 * one or deletes it. Edits to the controls reach a style only when Set is pressed, and bChanged
 * records that some set, create or delete took place.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class V2CHighlightStyleSettingPanel extends JPanel implements ActionListener {

	// 変数-------------------------------------------------------------------

	JComboBox jcbStyle;
	


	JButton jbSet;
	JButton jbDelete;

	JCheckBox jcbForeground;
	V2CColorSelectButton csbForeground;
	JCheckBox jcbBackground;
	V2CColorSelectButton csbBackground;
	JCheckBox jcbBold;
	JCheckBox jcbItalic;
	JCheckBox jcbUnderline;

	/**
	 * Set to true by setParameter, createNewStyle and deleteStyle, and never cleared, so once any
	 * of them runs it stays true for the life of the panel.
	 */
	boolean bChanged;


	// メソッド(package、インスタンス)-----------------------------------------

	//----------------------------------------------------------

	public V2CHighlightStyleSettingPanel(final V2CHighlightStyle[] vStyles) {

		super(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(2, 2, 2, 2);
		
		//jcbStyle
		jcbStyle = new JComboBox(vStyles);
		// Editable so the user can type a name that matches no item, which Set then turns into a
		// new style.
		jcbStyle.setEditable(true);
		// Choosing an item fires actionPerformed, which loads that style into the controls; a
		// typed name with no match clears them instead.
		jcbStyle.addActionListener(this);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(jcbStyle, gbc);
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;

		gbc.gridx++;
		jbSet = new JButton("設定");
		jbSet.setFocusable(false);
		jbSet.addActionListener(this);
		add(jbSet, gbc);
		gbc.gridx++;
		jbDelete = new JButton("削除");
		jbDelete.setFocusable(false);
		jbDelete.addActionListener(this);
		add(jbDelete, gbc);
		

		++gbc.gridy;
		gbc.gridx = 0;
		gbc.insets = new Insets(0, 2, 0, 2);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		//色設定
		JPanel p = new JPanel();
		jcbForeground = new JCheckBox("文字色：");
		jcbForeground.setFocusable(false);
		p.add(jcbForeground);
		csbForeground = new V2CColorSelectButton();
		p.add(csbForeground);
		jcbBackground = new JCheckBox("背景色：");
		jcbBackground.setFocusable(false);
		p.add(jcbBackground);
		csbBackground = new V2CColorSelectButton();
		p.add(csbBackground);
		add(p, gbc);

		
		//装飾設定
		++gbc.gridy;
		p = new JPanel();
		jcbBold = new JCheckBox("太字");
		jcbBold.setFocusable(false);
		p.add(jcbBold);
		jcbItalic = new JCheckBox("斜体");
		jcbItalic.setFocusable(false);
		p.add(jcbItalic);
		jcbUnderline = new JCheckBox("下線");
		jcbUnderline.setFocusable(false);
		p.add(jcbUnderline);
		add(p, gbc);

		//処理説明
		++gbc.gridy;
		add(new JLabel("（「設定」ボタンを押さないと変更は反映されません）"), gbc);

		// vStyles must hold at least one element, since an empty array throws here; element 0 is
		// also the item that deleteStyle refuses to remove.
		resetParameter(vStyles[0]);
	}

	//----------------------------------------------------------

	boolean showDialog() {

		V2CSwingUtil.showDialogWithClose(this, null, "ハイライトの設定");

		// Reports whether any style was set, created or deleted, as recorded in bChanged.
		return bChanged;
	}

	//----------------------------------------------------------
	// 文字色、背景色のチェックボックスは色が設定されているかで決める

	void resetParameter(final V2CHighlightStyle vStyle) {

		if (vStyle != null) {
			// A null color means "unset", so each color check box mirrors whether its color
			// exists.
			jcbForeground.setSelected(vStyle.cForeground != null);
			csbForeground.setColor(vStyle.cForeground);
			jcbBackground.setSelected(vStyle.cBackground != null);
			csbBackground.setColor(vStyle.cBackground);
			jcbBold.setSelected(vStyle.bBold);
			jcbItalic.setSelected(vStyle.bItalic);
			jcbUnderline.setSelected(vStyle.bUnderline);
		} else {
			jcbForeground.setSelected(false);
			csbForeground.setColor(null);
			jcbBackground.setSelected(false);
			csbBackground.setColor(null);
			jcbBold.setSelected(false);
			jcbItalic.setSelected(false);
			jcbUnderline.setSelected(false);
		}
	}

	//----------------------------------------------------------
	// チェックが無ければ文字色はnull

	Color getFG() {
		// The button's color counts only while its box is ticked; for example, an unticked box
		// yields null even if the button still shows a color.
		return jcbForeground.isSelected() ? csbForeground.getColor() : null;
	}

	//----------------------------------------------------------

	Color getBG() {
		return jcbBackground.isSelected() ? csbBackground.getColor() : null;
	}

	//----------------------------------------------------------
	// 「設定」ボタンクリック時にこのメソッドを呼びます

	void setParameter(final V2CHighlightStyle vStyle) {

		bChanged = true;

		vStyle.setForeground(getFG());
		vStyle.setBackground(getBG());
		vStyle.setBold(jcbBold.isSelected());
		vStyle.setItalic(jcbItalic.isSelected());
		vStyle.setUnderline(jcbUnderline.isSelected());
	}

	//----------------------------------------------------------

	void createNewStyle(final String sStyleName) {

		// Names containing a tab are rejected silently, leaving bChanged false and the list
		// unchanged.
		if (sStyleName.indexOf('\t') >= 0)
			return;

		// Each argument comes from the current controls except one flag, which is always passed as
		// false.
		final V2CHighlightStyle vStyle = V2CHighlightStyle.createNewInstance(sStyleName, getFG(),
						getBG(), jcbBold.isSelected(), jcbItalic.isSelected(), false,
						jcbUnderline.isSelected());

		if (vStyle == null)	// 既に登録されている名前など
			return;

		bChanged = true;

		jcbStyle.addItem(vStyle);
		// The new style is appended and selected, so the combo shows it as the active entry.
		jcbStyle.setSelectedIndex(jcbStyle.getItemCount() - 1);
	}

	//----------------------------------------------------------

	void deleteStyle(final V2CHighlightStyle vStyle) {
		
		// An identity check against item 0, so the first style can never be removed from here.
		if (vStyle == jcbStyle.getItemAt(0))	// デフォルト
			return;

		bChanged = true;

		// The combo item is dropped only if the registry removal succeeds, but bChanged is already
		// true even when it fails.
		if (V2CHighlightStyle.remove(vStyle))
			jcbStyle.removeItem(vStyle);
	}

	//----------------------------------------------------------

	V2CHighlightStyle getExsitingStyle(final String sStyleName) {
		
		// A linear search for an exact, case-sensitive name match; the first match wins, and null
		// means no style has that name.
		final int count = jcbStyle.getItemCount();
		for (int i = 0; i < count; ++i) {
			final V2CHighlightStyle vStyle = (V2CHighlightStyle) jcbStyle.getItemAt(i);
			if (sStyleName.equals(vStyle.getName()))
				return vStyle;
		}
		return null;
	}
	
	//----------------------------------------------------------

	// イベントリスナ(ActionListener)-------------------------

	public void actionPerformed(final ActionEvent evt) {
		
		final Object eo = evt.getSource();
		
		// The editor text, not the selected item, drives all three actions, so typing a new name
		// and pressing Set creates a style.
		final String name = jcbStyle.getEditor().getItem().toString();
		// With an empty name, every button and selection event is ignored.
		if (name == null || name.length() == 0)
			return;

		final V2CHighlightStyle vStyle = getExsitingStyle(name);
		
		if (eo == jcbStyle) {
			resetParameter(vStyle);
		} else if (eo == jbSet) {
			if (vStyle != null)
				setParameter(vStyle);
			else
				createNewStyle(name);
		} else if (eo == jbDelete && vStyle != null) {
			deleteStyle(vStyle);
		}
	}
}
