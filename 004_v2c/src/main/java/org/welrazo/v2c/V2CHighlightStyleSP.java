/*
 * Panel for editing highlight styles: an editable combo box lists the styles, and the colour and
 * font-flag controls below it show and edit one style. Picking or typing a name in the combo fires
 * actionPerformed, which looks the name up with getExsitingStyle and loads it into the controls
 * with resetParameter. The set button either writes the controls into the matching style or
 * creates a new one under the typed name, and the delete button removes the matching style.
 * bChanged records whether any set, create or delete ran, and showDialog returns it once
 * showDialogWithClose returns.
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

public class V2CHighlightStyleSP extends JPanel implements ActionListener
{
	JComboBox		jcbStyle;
	JButton			jbSet;
	JButton			jbDelete;
	JCheckBox		jcbForeground;
	V2CColorSelectButton	csbForeground;
	JCheckBox		jcbBackground;
	V2CColorSelectButton	csbBackground;
	JCheckBox		jcbBold;
	JCheckBox		jcbItalic;
	JCheckBox		jcbStrike;
	JCheckBox		jcbUnderline;

	/**
	 * True once setParameter, createNewStyle or deleteStyle has run, whether or not any value
	 * actually differed.
	 */
	boolean			bChanged;

	public V2CHighlightStyleSP(V2CHighlightStyle[] styles)
	{
		super(new GridBagLayout());

		GridBagConstraints	c	= V2CSwingUtil.createGridBagConstraints();
		c.insets	= new Insets(2, 2, 2, 2);
		jcbStyle	= V2CSwingUtil.createComboBox(styles);
		jcbStyle.setEditable(true);
		jcbStyle.addActionListener(this);
		c.fill		= GridBagConstraints.HORIZONTAL;
		c.weightx	= 1.0;
		add(jcbStyle, c);
		c.weightx	= 0.0;
		c.fill		= GridBagConstraints.NONE;
		++c.gridx;
		jbSet		= new JButton("設定");
		jbSet.setFocusable(false);
		jbSet.addActionListener(this);
		add(jbSet, c);
		++c.gridx;
		jbDelete	= new JButton("削除");
		jbDelete.setFocusable(false);
		jbDelete.addActionListener(this);
		add(jbDelete, c);
		++c.gridy;
		c.gridx		= 0;
		c.insets	= new Insets(0, 2, 0, 2);
		c.anchor	= GridBagConstraints.WEST;
		c.gridwidth	= GridBagConstraints.REMAINDER;
		JPanel		jp0	= new JPanel();
		jcbForeground	= new JCheckBox("文字色：");
		jcbForeground.setFocusable(false);
		jp0.add(jcbForeground);
		csbForeground	= new V2CColorSelectButton();
		jp0.add(csbForeground);
		jcbBackground	= new JCheckBox("背景色：");
		jcbBackground.setFocusable(false);
		jp0.add(jcbBackground);
		csbBackground	= new V2CColorSelectButton();
		jp0.add(csbBackground);
		add(jp0, c);
		++c.gridy;
		JPanel		jp1	= new JPanel();
		jcbBold		= new JCheckBox("太字");
		jcbBold.setFocusable(false);
		jp1.add(jcbBold);
		jcbItalic	= new JCheckBox("斜体");
		jcbItalic.setFocusable(false);
		jp1.add(jcbItalic);
		jcbStrike	= new JCheckBox("取消線");
		jcbStrike.setFocusable(false);
		jp1.add(jcbStrike);
		jcbUnderline	= new JCheckBox("下線");
		jcbUnderline.setFocusable(false);
		jp1.add(jcbUnderline);
		add(jp1, c);
		++c.gridy;
		add(new JLabel("！！ 「設定」ボタンを押さないと変更は反映されません ！！"), c);

		// The constructor needs at least one style, because styles[0] is read here; an empty array
		// throws.
		resetParameter(styles[0]);
	}

	boolean showDialog()
	{
		V2CSwingUtil.showDialogWithClose(
			this, null, "ハイライトの設定");

		return bChanged;
	}

	void resetParameter(V2CHighlightStyle s)
	{
		// A null style clears every control, which is what happens when the typed name matches no
		// existing style.
		if(s != null)
		{
			// A colour checkbox is ticked only when the style has that colour; a null colour means
			// the colour is not set.
			jcbForeground.setSelected(s.cForeground != null);
			csbForeground.setColor(s.cForeground);
			jcbBackground.setSelected(s.cBackground != null);
			csbBackground.setColor(s.cBackground);

			jcbBold			.setSelected(s.bBold);
			jcbItalic		.setSelected(s.bItalic);
			jcbStrike		.setSelected(s.bStrike);
			jcbUnderline	.setSelected(s.bUnderline);
		}
		else
		{
			jcbForeground.setSelected(false);
			csbForeground.setColor(null);
			jcbBackground.setSelected(false);
			csbBackground.setColor(null);

			jcbBold			.setSelected(false);
			jcbItalic		.setSelected(false);
			jcbStrike		.setSelected(false);
			jcbUnderline	.setSelected(false);
		}
	}

	/**
	 * Returns null when the box is unticked, even if the button still holds a colour, so saving
	 * clears that colour.
	 */
	Color getFG()
	{
		return jcbForeground.isSelected() ? csbForeground.getColor() : null;
	}

	Color getBG()
	{
		return jcbBackground.isSelected() ? csbBackground.getColor() : null;
	}

	void setParameter(V2CHighlightStyle s)
	{
		bChanged	= true;

		s.setForeground(getFG());
		s.setBackground(getBG());

		s.setBold		(jcbBold		.isSelected());
		s.setItalic		(jcbItalic		.isSelected());
		s.setStrike		(jcbStrike		.isSelected());
		s.setUnderline	(jcbUnderline	.isSelected());
	}

	void createNewStyle(String newStyleName)
	{
		// A name containing a tab is silently ignored: nothing is created and bChanged stays
		// unchanged.
		if(newStyleName.indexOf('\t') >= 0)
			return;

		V2CHighlightStyle	n	= V2CHighlightStyle.createNewInstance(
			newStyleName,
			getFG(),
			getBG(),
			jcbBold		.isSelected(),
			jcbItalic	.isSelected(),
			jcbStrike	.isSelected(),
			jcbUnderline.isSelected());

		// If createNewInstance refuses the name and returns null, the list and bChanged are left
		// as they were.
		if(n == null)
			return;

		bChanged = true;

		// 追加
		jcbStyle.addItem(n);
		// The new style is the last item, and selecting it makes the combo fire its action event,
		// so the controls are reloaded from it.
		jcbStyle.setSelectedIndex(jcbStyle.getItemCount()-1);
	}

	void deleteStyle(V2CHighlightStyle exsitingStyle)
	{
		// 先頭のスタイルは削除できない
		if(exsitingStyle == jcbStyle.getItemAt(0))
			return;

		// This is set before the removal is attempted, so a failed remove still reports a change.
		bChanged = true;

		// The combo item is dropped only when the style's own removal succeeds, which keeps the
		// list and the stored styles in step.
		if(V2CHighlightStyle.remove(exsitingStyle))
			jcbStyle.removeItem(exsitingStyle);
	}

	/**
	 * Linear search by exact name; the first match wins and null means no match. styleName must be
	 * non-null, while a style with a null name never matches.
	 */
	V2CHighlightStyle getExsitingStyle(String styleName)
	{
		int max = jcbStyle.getItemCount();
		for(int i = 0; i < max; ++i)
		{
			V2CHighlightStyle	s	= (V2CHighlightStyle)(jcbStyle.getItemAt(i));
			if(styleName.equals(s.getName()))
				return s;
		}

		return null;
	}

	//-----
	// ActionListener
	//-----
	public void actionPerformed(ActionEvent ae)
	{
		Object	source	= ae.getSource();

		// Reads the editor text rather than the selected item, so a name typed but not yet in the
		// list still reaches the set button as a new style.
		String		text			= jcbStyle.getEditor().getItem().toString();
		if(text == null || text.length() == 0)
			return;	// do nothing

		V2CHighlightStyle	exsitingStyle	= getExsitingStyle(text);

		if(source == jcbStyle)
			resetParameter(exsitingStyle);
		else if(source == jbSet)
		{
			// For example, typing a name that no style has and pressing set creates that style,
			// while an existing name is overwritten in place.
			if(exsitingStyle != null)
				setParameter(exsitingStyle);
			else
				createNewStyle(text);
		}
		else if(source == jbDelete && exsitingStyle != null)
			deleteStyle(exsitingStyle);
	}
}
