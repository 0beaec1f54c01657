/*
 * Lets the user choose a highlight in an OK/Cancel dialog, either as a predefined style or as
 * direct foreground, background, bold, italic, strike and underline settings. The last confirmed
 * choices are stored in static fields shared by every instance. They are loaded once from a single
 * packed user property and written back by saveStates after each confirm. Constructors fill the
 * controls from a given style or from those last choices. After showDialog returns true, the
 * getters read the static fields, not the widgets, and return neutral values for the direct
 * settings while a style is chosen.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class V2CHighlightSelectionPanel extends JPanel
{
	private static final String sCondKey = "HighlightSelection.Cond";

	private static boolean bLastUseStyle;
	private static V2CHighlightStyle vLastHighlightStyle;
	private static boolean bLastUseForeground;
	private static Color cLastForeground;
	private static boolean bLastUseBackground;
	private static Color cLastBackground;
	private static boolean bLastBold;
	private static boolean bLastItalic;
	private static boolean bLastStrike;
	private static boolean bLastUnderline;

	static {
		// With nothing saved, the panel defaults to using a style, namely the default style, and
		// presets a yellow background. The color use flags are rebuilt from whether a color is
		// present, because saveStates writes a color only when its flag is on.
		V2CPackedPropValue ppv = V2CApp.getUserProperty().getPackedValue(sCondKey);
		if (ppv != null) {
			bLastUseStyle = ppv.getBoolean('d');
			// get falls back to the default style when the name is absent or unknown, so a saved
			// choice of the default style reloads correctly even though no name was written for
			// it.
			vLastHighlightStyle = V2CHighlightStyle.get(ppv.getString('N'));

			cLastForeground = ppv.getColor('F');
			if (cLastForeground != null)
				bLastUseForeground = true;
			cLastBackground = ppv.getColor('B');
			if (cLastBackground != null)
				bLastUseBackground = true;
			bLastBold = ppv.getBoolean('b');
			bLastItalic = ppv.getBoolean('i');
			bLastStrike = ppv.getBoolean('s');
			bLastUnderline = ppv.getBoolean('u');
		} else {
			bLastUseStyle = true;
			vLastHighlightStyle = V2CHighlightStyle.getDefault();

			bLastUseBackground = true;
			cLastBackground = Color.YELLOW;
		}
	}

	static void saveStates ()
	{
		V2CPackedPropValue ppv = new V2CPackedPropValue();

		ppv.setBoolean('d', bLastUseStyle);
		// getNotDefaultName yields null for the default style, so in that case no name entry is
		// passed.
		if (vLastHighlightStyle != null)
			ppv.setString('N', vLastHighlightStyle.getNotDefaultName());

		// An unticked color is not stored at all; on reload its use flag is false and the last
		// color is null.
		if (bLastUseForeground)
			ppv.setColor('F', cLastForeground);
		if (bLastUseBackground)
			ppv.setColor('B', cLastBackground);
		ppv.setBoolean('b', bLastBold);
		ppv.setBoolean('i', bLastItalic);
		ppv.setBoolean('s', bLastStrike);
		ppv.setBoolean('u', bLastUnderline);

		V2CApp.getUserProperty().putPackedValue(sCondKey, ppv);
	}

	JRadioButton jrbUseStyle;
	JComboBox jcbStyle;
	JRadioButton jrbUseTemp;
	JCheckBox jcbForeground;
	V2CColorSelectButton csbForeground;
	JCheckBox jcbBackground;
	V2CColorSelectButton csbBackground;
	JCheckBox jcbBold;
	JCheckBox jcbItalic;
	JCheckBox jcbStrike;
	JCheckBox jcbUnderline;

	boolean bChanged;

	public V2CHighlightSelectionPanel (boolean bBorder)
	{
		this(false, null, bBorder);
	}

	/**
	 * A null item means no given style, so the panel starts from the last confirmed choices.
	 */
	public V2CHighlightSelectionPanel (V2CCountHighlightItem chi, boolean bBorder)
	{
		this((chi != null)? chi.bSimple: false,
				(chi != null)? chi.getStyle(): null,
				bBorder);
	}

	public V2CHighlightSelectionPanel (V2CTextMarkerItem tmi, boolean bBorder)
	{
		this((tmi != null)? tmi.bSimple: false,
				(tmi != null)? tmi.getStyle(): null,
				bBorder);
	}

	public V2CHighlightSelectionPanel (V2CHighlightStyle vHLStyle, boolean bBorder)
	{
		// An anonymous style is treated as simple, so its attributes fill the direct settings.
		this((vHLStyle instanceof V2CAnonHighlightStyle), vHLStyle, bBorder);
	}

	public V2CHighlightSelectionPanel (boolean bSimple, V2CHighlightStyle vHLStyle, boolean bBorder)
	{
		super(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;

		ButtonGroup bg = new ButtonGroup();

		// Starts from the last choices; a style is preselected only if a style was being used last
		// time.
		V2CHighlightStyle vDefStyle = bLastUseStyle? vLastHighlightStyle: null;
		Color cDefForeground = bLastUseForeground? cLastForeground: null;
		Color cDefBackground = bLastUseBackground? cLastBackground: null;
		boolean bDefBold = bLastBold;
		boolean bDefItalic = bLastItalic;
		boolean bDefStrike = bLastStrike;
		boolean bDefUnderline = bLastUnderline;

		// A simple style copies its attributes into the direct settings and clears vDefStyle, so
		// the direct radio is selected. Otherwise the style becomes the selection and the direct
		// settings keep the last choices.
		if (vHLStyle != null) {
			if (bSimple) {
				vDefStyle = null;
				cDefForeground = vHLStyle.cForeground;
				cDefBackground = vHLStyle.cBackground;
				bDefBold = vHLStyle.bBold;
				bDefItalic = vHLStyle.bItalic;
				bDefStrike = vHLStyle.bStrike;
				bDefUnderline = vHLStyle.bUnderline;
			} else
				vDefStyle = vHLStyle;
		}

		if (bBorder)
			setBorder(new TitledBorder("ハイライト"));

		//定義済のスタイルを使用する
		jrbUseStyle = new JRadioButton("定義済のスタイルを使用する");
		jrbUseStyle.setFocusable(false);
		bg.add(jrbUseStyle);
		gbc.insets = new Insets(2, 2, 2, 2);
		add(jrbUseStyle, gbc);

		//  スタイル
		gbc.gridy++;
		gbc.insets = new Insets(2, 30, 2, 2);
		jcbStyle = V2CSwingUtil.createComboBox(V2CHighlightStyle.getStyles());
		jcbStyle.setEditable(false);
		jcbStyle.setFocusable(false);
		// With no style to preselect, the combo shows the default style, so a style is always
		// selected there.
		jcbStyle.setSelectedItem((vDefStyle != null)? vDefStyle: V2CHighlightStyle.getDefault());
		add(jcbStyle, gbc);

		gbc.gridy++;

		//ハイライト方法を直接指定する
		jrbUseTemp = new JRadioButton("ハイライト方法を直接指定する");
		jrbUseTemp.setFocusable(false);
		bg.add(jrbUseTemp);
		gbc.insets = new Insets(10, 2, 0, 2);
		add(jrbUseTemp, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 30, 0, 2);

		JPanel jp1 = new JPanel();
		//  文字色
		jcbForeground = new JCheckBox("文字色：");
		jcbForeground.setFocusable(false);
		csbForeground = new V2CColorSelectButton();
		// The box is ticked only when a color comes from the defaults. Otherwise the button still
		// shows the last color, so ticking it again brings that color back.
		if (cDefForeground != null) {
			jcbForeground.setSelected(true);
			csbForeground.setColor(cDefForeground);
		} else if (cLastForeground != null)
			csbForeground.setColor(cLastForeground);
		jp1.add(jcbForeground);
		jp1.add(csbForeground);
		//  背景色
		jcbBackground = new JCheckBox("背景色：");
		jcbBackground.setFocusable(false);
		csbBackground = new V2CColorSelectButton();
		if (cDefBackground != null) {
			jcbBackground.setSelected(true);
			csbBackground.setColor(cDefBackground);
		} else if (cLastBackground != null)
			csbBackground.setColor(cLastBackground);
		jp1.add(jcbBackground);
		jp1.add(csbBackground);
		add(jp1, gbc);

		gbc.gridy++;

		//  フォントの変更
		JPanel jp3 = new JPanel();
		new JCheckBox();
		jcbBold = createCheckBox("太字", bDefBold, jp3);
		jcbItalic = createCheckBox("斜体", bDefItalic, jp3);
		jcbStrike = createCheckBox("取消線", bDefStrike, jp3);
		jcbUnderline = createCheckBox("下線", bDefUnderline, jp3);
		add(jp3, gbc);

		gbc.gridy++;

		(((vDefStyle != null)? jrbUseStyle: jrbUseTemp)).setSelected(true);
	}

	private static JCheckBox createCheckBox (String sLabel, boolean bSel, JPanel jp)
	{
		JCheckBox jcb = new JCheckBox(sLabel);
		jcb.setFocusable(false);
		jcb.setSelected(bSel);
		jp.add(jcb);
		return jcb;
	}

	boolean showDialog ()
	{
		// Cancel or closing the dialog returns false and leaves the static state untouched.
		if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, this, "ハイライトの設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
				!= JOptionPane.OK_OPTION)
			return false;

		rememberStates();

		return true;
	}

	/**
	 * Copies every control into the static state, including those of the mode not chosen, so the
	 * direct settings are remembered while a style is in use. It then persists them at once.
	 */
	void rememberStates ()
	{
		bLastUseStyle = jrbUseStyle.isSelected();
		vLastHighlightStyle = (V2CHighlightStyle)jcbStyle.getSelectedItem();
		bLastUseForeground = jcbForeground.isSelected();
		cLastForeground = csbForeground.getColor();
		bLastUseBackground = jcbBackground.isSelected();
		cLastBackground = csbBackground.getColor();
		bLastBold = jcbBold.isSelected();
		bLastItalic = jcbItalic.isSelected();
		bLastStrike = jcbStrike.isSelected();
		bLastUnderline = jcbUnderline.isSelected();

		saveStates();
	}

	/**
	 * These getters read shared static state, so they reflect the last confirm by any instance,
	 * not necessarily this one.
	 */
	boolean getUseStyle ()
	{
		return bLastUseStyle;
	}

	V2CHighlightStyle getHighlightStyle ()
	{
		return bLastUseStyle? vLastHighlightStyle: null;
	}

	Color getTextForeground ()
	{
		// For example, in style mode this returns null; in direct mode with the foreground box
		// unticked it also returns null.
		return (bLastUseStyle || !bLastUseForeground)? null: cLastForeground;
	}

	Color getTextBackground ()
	{
		return (bLastUseStyle || !bLastUseBackground)? null: cLastBackground;
	}

	/**
	 * In style mode every font flag reads false, whatever is stored.
	 */
	boolean getBold ()
	{
		return bLastUseStyle? false: bLastBold;
	}

	boolean getItalic ()
	{
		return bLastUseStyle? false: bLastItalic;
	}

	boolean getStrike ()
	{
		return bLastUseStyle? false: bLastStrike;
	}

	boolean getUnderline ()
	{
		return bLastUseStyle? false: bLastUnderline;
	}
}
