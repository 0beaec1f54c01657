/*
 * Builds a Swing settings panel for how thread responses are shown and popped up, and reads the
 * user's choices back out of it. The constructor seeds each control from its arguments or from
 * static fields on the thread-panel, thread-style and main classes. It lays the controls out in
 * five titled groups plus a hide-flags panel, arranged in two columns. After showDialog,
 * postConfig writes part of the settings straight to static setters and returns their combined
 * result, while the getters return the rest for the caller to apply. The getters read the controls
 * when called, so they reflect whatever was edited in the dialog. Several of them turn a checkbox
 * plus a number field into one value, using 0, Integer.MAX_VALUE or an index shifted by one for
 * the unchecked or disabled case.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class V2CResPopupSP extends JPanel {
    V2CResHideFlagsSP vResHideFlagsSP;
    /**
     * The controls are kept as fields so that the getters and postConfig can read their state
     * after the dialog closes.
     */
    JSpinner jspMinResNumColumns, jspMaxInnerResMsgLines, jspMinInnerResIndex, jspMaxResAnchorExpandNum, jspScale, jspRCFThreshold, jspSmoothScrollStep;
    JCheckBox jcbRNZeroPadding, jcbIgnoreNewLines, jcbResAnchorExpand, jcbExpandResAnchorBeforeMessage, jcbUseCurrentStyleForInnerRes, jcbShowThumbnailInInnerRes, jcbJumpToNewRes, jcbJumpByNumKey, jcbEnableCtrlWheel, jcbShowMail, jcbShowSelRes, jcbAlwaysShowResCheckBox, jcbDrawNewMark, jcbShowPostDevice, jcbPopupWhenInactive, jcbLineWrap, jcbOmitOriginalRes, jcbOmitSingleGTResRef, jcbMinInnerResIndex, jcbMaxInnerResMsgLines, jcbSmoothScroll, jcbNoTextPUForEmptyResPU, jcbUseJDialog, jcbCopyWhenSelect, jcbParseJPDomain, jcbResetUnreadWhenShown, jcbAutoAA, jcbExpandGetDelPMItems;
    JFormattedTextField jftfNumIgnoreNewLines, jftfWheelScrollFactor, jftfMaxWidth, jftfMaxHeight;
    JTextField jtfCitationMark, jtfStatusBarFormat;

    /**
     * Only the settings passed as arguments come from the caller; every other control is seeded
     * from static fields. A single GridBagConstraints is reused for four of the groups, so each
     * block resets gridx, gridy and gridwidth itself. Fill, weightx and anchor values set in one
     * group carry into the next unless they are reset.
     */
    public V2CResPopupSP(int minResNumColumns, boolean rnZeroPadding, int maxConsNL, float wheelScrollFactor, boolean popupWhenInactive, boolean lineWrap, boolean omitOriginalRes, int maxWidth, int maxHeight, int scale, boolean ExpandGetDelPMItems){
	super(new GridBagLayout());
	GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
	Insets labelInsets = new Insets(0, 10, 0, 10);
	Insets numberInsets = new Insets(0, 2, 0, 2);
	gbc.insets = labelInsets;
	JPanel jpDisplay = new JPanel(new GridBagLayout());
	jpDisplay.setBorder(new TitledBorder("表示"));
	{
	    gbc.insets = new Insets(0, 10, 0, 2);
	    gbc.gridwidth = 3;
	    jpDisplay.add(new JLabel("レス番号の最小桁数（≦5）："), gbc);
	    gbc.gridx += 3;
	    // The stored digit count goes through restrictRange with bounds 1 and 5 before it seeds a
	    // spinner built with the same bounds, matching the "≦5" in the label.
	    jspMinResNumColumns = V2CSwingUtil.createIntSpinner(V2CMiscUtil.restrictRange(1, minResNumColumns, 5), 1, 5);
	    gbc.insets = new Insets(0, 4, 0, 4);
	    gbc.gridwidth = 1;
	    jpDisplay.add(jspMinResNumColumns, gbc);
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    gbc.gridx++;
	    gbc.weightx = 1;
	    jcbRNZeroPadding = V2CSwingUtil.addCheckBox("'0'で埋める", rnZeroPadding, jpDisplay, gbc, false);
	    gbc.weightx = 0;
	    gbc.gridx = 0;
	    gbc.gridy++;
	    gbc.insets = labelInsets;
	    gbc.gridwidth = 2;
	    // The mail-popup style flag is inverted here: the box is checked when mail is not popped
	    // up, and postConfig writes the inverse back.
	    jcbShowMail = V2CSwingUtil.addCheckBox("メール欄を表示", !V2CThreadStyle.getMailPopup(), jpDisplay, gbc, false);
	    gbc.gridx++;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    jcbShowPostDevice = V2CSwingUtil.addCheckBox("投稿端末を表示", V2CThreadStyle.getShowPostDevice(), jpDisplay, gbc, true);
	    gbc.gridx = 0;
	    gbc.gridwidth = 2;
	    jcbDrawNewMark = V2CSwingUtil.addCheckBox("新着境界を表示", V2CAbstractThreadPanel.bDrawNewMark, jpDisplay, gbc, false);
	    gbc.gridx++;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    jcbAutoAA = V2CSwingUtil.addCheckBox("自動AA判定", V2CAbstractThreadPanel.isAutoAA(), jpDisplay, gbc, true);
	    gbc.gridx = 0;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    jcbShowSelRes = V2CSwingUtil.addCheckBox("選択レスを表示", V2CAbstractThreadPanel.bShowSelRes, jpDisplay, gbc, true);
	    jcbAlwaysShowResCheckBox = V2CSwingUtil.addCheckBox("レスのチェックボックスを常に表示", V2CAbstractThreadPanel.bAlwaysShowResCheckBox, jpDisplay, gbc, true);
	    jcbOmitSingleGTResRef = V2CSwingUtil.addCheckBox("複数連続した'>'のみアンカーの開始と認識", V2CAbstractThreadPanel.bOmitSingleGTResRef, jpDisplay, gbc, true);
	    gbc.gridx = 0;
	    gbc.gridwidth = 1;
	    gbc.insets = new Insets(0, 10, 0, 2);
	    // The box is checked only for a positive limit. The field below gets Math.max(maxConsNL,
	    // 1), so a stored 0 (disabled) shows as an unchecked box with 1, while a stored 3 shows as
	    // checked with 3. getMaxConsNL returns 0 again whenever the box is unchecked.
	    jcbIgnoreNewLines = V2CSwingUtil.addCheckBox("連続改行を", maxConsNL > 0, jpDisplay, gbc, false);
	    gbc.insets = numberInsets;
	    NumberFormat nf = NumberFormat.getIntegerInstance();
	    // Grouping is turned off so a value such as 1000 shows without a separator and parses back
	    // as the same integer.
	    nf.setGroupingUsed(false);
	    jftfNumIgnoreNewLines = new JFormattedTextField(nf);
	    jftfNumIgnoreNewLines.setValue(new Integer(Math.max(maxConsNL, 1)));
	    jftfNumIgnoreNewLines.setColumns(3);
	    jftfNumIgnoreNewLines.setHorizontalAlignment(SwingConstants.RIGHT);
	    jpDisplay.add(jftfNumIgnoreNewLines, gbc);
	    gbc.gridx++;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    jpDisplay.add(new JLabel("(≧1)行以下に省略表示"), gbc);
	}
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 1;
	JPanel jpResPopup = new JPanel(new GridBagLayout());
	jpResPopup.setBorder(new TitledBorder("参照先のレスを表示"));
	{
	    gbc.insets = labelInsets;
	    gbc.fill = GridBagConstraints.NONE;
	    gbc.weightx = 0;
	    jpResPopup.add(new JLabel("最大レス数（1≦N≦10）："), gbc);
	    gbc.gridx++;
	    jspMaxResAnchorExpandNum = V2CSwingUtil.createIntSpinner(V2CAbstractThreadPanel.nMaxResAnchorExpand, 1, 10);
	    gbc.insets = numberInsets;
	    jpResPopup.add(jspMaxResAnchorExpandNum, gbc);
	    gbc.gridy++;
	    gbc.gridx = 0;
	    gbc.insets = labelInsets;
	    // nMinInnerResIndex is stored one lower than the response number shown. A stored 0 becomes
	    // 1, which leaves the box unchecked and the spinner at its fallback of 10. A stored 49
	    // shows as a checked box with 50. getMinInnerResIndex subtracts the 1 again, or returns 0
	    // when the box is unchecked.
	    int newValue = V2CAbstractThreadPanel.nMinInnerResIndex + 1;
	    boolean selected = (newValue > 1);
	    jcbMinInnerResIndex = V2CSwingUtil.addCheckBox("最小レス番号（≧2)：", selected, jpResPopup, gbc, false);
	    jspMinInnerResIndex = V2CSwingUtil.createIntSpinner(selected ? newValue : 10, 2, 9999);
	    gbc.insets = numberInsets;
	    jpResPopup.add(jspMinInnerResIndex, gbc);
	    gbc.gridy++;
	    gbc.gridx = 0;
	    gbc.insets = labelInsets;
	    newValue = V2CAbstractThreadPanel.nMaxInnerResMsgLines;
	    // Both 0 and Integer.MAX_VALUE count as "no line limit". In those cases the box starts
	    // unchecked and the spinner falls back to 10, and getMaxInnerResMsgLines returns
	    // Integer.MAX_VALUE when the box is unchecked.
	    selected = (newValue > 0 && newValue < Integer.MAX_VALUE);
	    jcbMaxInnerResMsgLines = V2CSwingUtil.addCheckBox("最大行数（≧1)：", selected, jpResPopup, gbc, false);
	    jspMaxInnerResMsgLines = V2CSwingUtil.createIntSpinner(selected ? newValue : 10, 1, 9999);
	    gbc.insets = numberInsets;
	    jpResPopup.add(jspMaxInnerResMsgLines, gbc);
	    gbc.gridy++;
	    gbc.gridx = 0;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1;
	    gbc.insets = labelInsets;
	    jcbResAnchorExpand = V2CSwingUtil.addCheckBox("デフォルトで表示", V2CAbstractThreadPanel.bDefExpandResAnchor, jpResPopup, gbc, false);
	    jcbExpandResAnchorBeforeMessage = V2CSwingUtil.addCheckBox("本文の上に表示", V2CAbstractThreadPanel.bExpandResAnchorBeforeMessage, jpResPopup, gbc, true);
	    gbc.gridx = 0;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    jcbUseCurrentStyleForInnerRes = V2CSwingUtil.addCheckBox("現在のレス表示スタイルで表示", V2CAbstractThreadPanel.bUseCurrentStyleForInnerRes, jpResPopup, gbc, true);
	    jcbShowThumbnailInInnerRes = V2CSwingUtil.addCheckBox("サムネイル画像を表示する", !V2CAbstractThreadPanel.bNoThumbnailInInnerRes, jpResPopup, gbc, true);
	}
	gbc.gridx = 0;
	gbc.gridy = 0;
	JPanel jpMisc = new JPanel(new GridBagLayout());
	jpMisc.setBorder(new TitledBorder("動作"));
	{
	    gbc.insets = labelInsets;
	    gbc.gridwidth = 1;
	    jcbJumpToNewRes = V2CSwingUtil.addCheckBox("更新時新着レスにジャンプ", V2CThreadPanel.bJumpToNewResAutomatically, jpMisc, gbc, false);
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    jcbJumpByNumKey = V2CSwingUtil.addCheckBox("数字キーでレスにジャンプ", V2CThreadPanel.bJumpByNumKey, jpMisc, gbc, true);
	    gbc.gridx = 0;
	    gbc.gridwidth = 1;
	    jcbCopyWhenSelect = V2CSwingUtil.addCheckBox("選択テキストを自動でコピー", V2CAbstractThreadPanel.bCopyWhenSelect, jpMisc, gbc, false);
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    jcbEnableCtrlWheel = V2CSwingUtil.addCheckBox("Ctrl+Wheel回転で拡大", !V2CThreadPanel.bDisableCtrlWheel, jpMisc, gbc, true);
	    gbc.gridx = 0;
	    gbc.gridwidth = 1;
	    int nStep = V2CThreadPanel.nSmoothScrollStep;
	    // A step of 1 or less means smooth scrolling is off. A stored step above 10 keeps the box
	    // checked, but the spinner falls back to 5 because it only allows 2 to 10. For example, 20
	    // gives a checked box with 5, and 1 gives an unchecked box with 5.
	    boolean selected = (nStep > 1);
	    jcbSmoothScroll = V2CSwingUtil.addCheckBox("スムーズスクロール", selected, jpMisc, gbc, false);
	    jspSmoothScrollStep = V2CSwingUtil.createIntSpinner(selected && nStep <= 10 ? nStep : 5, 2, 10);
	    gbc.insets = numberInsets;
	    gbc.anchor = GridBagConstraints.WEST;
	    jpMisc.add(jspSmoothScrollStep, gbc);
	    gbc.gridx++;
	    jpMisc.add(new JLabel("(2≦n≦10)"), gbc);
	    gbc.gridx = 0;
	    gbc.gridy++;
	    gbc.insets = labelInsets;
	    jpMisc.add(new JLabel("ホイールスクロール倍率："), gbc);
	    gbc.gridx++;
	    // The format shows exactly one fractional digit without grouping, so a factor of 3
	    // displays as 3.0.
	    NumberFormat nf = NumberFormat.getNumberInstance();
	    nf.setMinimumFractionDigits(1);
	    nf.setMaximumFractionDigits(1);
	    nf.setGroupingUsed(false);
	    jftfWheelScrollFactor = new JFormattedTextField(nf);
	    jftfWheelScrollFactor.setValue(new Float(wheelScrollFactor));
	    jftfWheelScrollFactor.setColumns(6);
	    jftfWheelScrollFactor.setHorizontalAlignment(SwingConstants.RIGHT);
	    gbc.insets = numberInsets;
	    jpMisc.add(jftfWheelScrollFactor, gbc);
	    gbc.gridx++;
	    jpMisc.add(new JLabel("(0.1≦f≦10)"), gbc);
	    gbc.gridx = 0;
	    gbc.gridy++;
	    gbc.insets = labelInsets;
	    jpMisc.add(new JLabel("被参照数による抽出閾値："), gbc);
	    gbc.gridx++;
	    // Values below 1, including 0, are raised to 1 before seeding the spinner, which spans 1
	    // to 1000.
	    jspRCFThreshold = V2CSwingUtil.createIntSpinner(Math.max(V2CAbstractThreadPanel.nDefRCFThreshold, 1), 1, 1000);
	    gbc.insets = numberInsets;
	    jpMisc.add(jspRCFThreshold, gbc);
	    gbc.gridx++;
	    jpMisc.add(new JLabel("(1≦n)"), gbc);
	}
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;
	JPanel jpPopup = new JPanel(new GridBagLayout());
	// This integer format is shared by both the width and the height fields.
	NumberFormat nf = NumberFormat.getIntegerInstance();
	nf.setGroupingUsed(false);
	jpPopup.setBorder(new TitledBorder("レスポップアップ"));
	{
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.insets = labelInsets;
	    jpPopup.add(new JLabel("最大サイズ："), gbc);
	    gbc.gridx++;
	    jftfMaxWidth = new JFormattedTextField(nf);
	    jftfMaxWidth.setHorizontalAlignment(SwingConstants.RIGHT);
	    jftfMaxWidth.setValue(new Integer(maxWidth));
	    jftfMaxWidth.setColumns(6);
	    gbc.insets = numberInsets;
	    jpPopup.add(jftfMaxWidth, gbc);
	    gbc.gridx++;
	    jpPopup.add(new JLabel("×"), gbc);
	    gbc.gridx++;
	    jftfMaxHeight = new JFormattedTextField(nf);
	    jftfMaxHeight.setHorizontalAlignment(SwingConstants.RIGHT);
	    jftfMaxHeight.setValue(new Integer(maxHeight));
	    jftfMaxHeight.setColumns(6);
	    jpPopup.add(jftfMaxHeight, gbc);
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.gridy++;
	    gbc.gridx = 0;
	    gbc.insets = labelInsets;
	    jpPopup.add(new JLabel("スケール："), gbc);
	    gbc.gridx++;
	    // The scale argument goes straight into a spinner built with bounds -3 and 3.
	    jspScale = V2CSwingUtil.createIntSpinner(scale, -3, 3);
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    gbc.insets = numberInsets;
	    jpPopup.add(jspScale, gbc);
	    gbc.gridwidth = 1;
	    gbc.gridy++;
	    gbc.gridx = 0;
	    gbc.insets = labelInsets;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    gbc.weightx = 1;
	    jcbPopupWhenInactive = V2CSwingUtil.addCheckBox("非アクティブでもポップアップ", popupWhenInactive, jpPopup, gbc, true);
	    // On Macintosh the box is still created but hidden, so getPopupWhenInactive still works
	    // and returns the value it was seeded with.
	    if(V2CApp.isMacintosh())
		jcbPopupWhenInactive.setVisible(false);
	    jcbLineWrap = V2CSwingUtil.addCheckBox("最大幅で自動改行", lineWrap, jpPopup, gbc, true);
	    jcbOmitOriginalRes = V2CSwingUtil.addCheckBox("レス番号ポップアップで元レスを省略", omitOriginalRes, jpPopup, gbc, true);
	    jcbNoTextPUForEmptyResPU = V2CSwingUtil.addCheckBox("ポップアップするレスが無い場合ポップアップしない", V2CAbstractThreadPanel.bNoTextPUForEmptyResPU, jpPopup, gbc, true);
	    // jcbUseJDialog exists only on Macintosh and stays null elsewhere. postConfig touches it
	    // only under the same check and also guards against null.
	    if(V2CApp.isMacintosh())
		jcbUseJDialog = V2CSwingUtil.addCheckBox("JDialogを使用する", V2CMain.getUseJDialogForPopup(), jpPopup, gbc, true);
	}
	// The "other" group uses its own constraints, starting at full-row width so that each of the
	// three checkboxes takes a whole row before the label and field pairs begin.
	GridBagConstraints jpOtherc = V2CSwingUtil.createGridBagConstraints();
	jpOtherc.gridwidth = GridBagConstraints.REMAINDER;
	jpOtherc.weightx = 1;
	jpOtherc.insets = labelInsets;
	jpOtherc.fill = GridBagConstraints.HORIZONTAL;
	JPanel jpOther = new JPanel(new GridBagLayout());
	jpOther.setBorder(new TitledBorder("その他"));
	{
	    jcbParseJPDomain = V2CSwingUtil.addCheckBox("日本語ドメインを含むURLをリンク化する", V2CThreadPanel.bParseJPDomain, jpOther, jpOtherc, true);
	    jcbResetUnreadWhenShown = V2CSwingUtil.addCheckBox("レス表示時に未読マークをリセット", V2CThreadPanel.bResetUnreadWhenShown, jpOther, jpOtherc, true);
	    jcbExpandGetDelPMItems = V2CSwingUtil.addCheckBox("再取得・削除系のメニュー項目を展開", ExpandGetDelPMItems, jpOther, jpOtherc, true);
	    jpOtherc.gridwidth = 1;
	    jpOtherc.weightx = 0;
	    jpOtherc.fill = GridBagConstraints.NONE;
	    jpOtherc.insets = new Insets(0, 10, 0, 0);
	    jpOther.add(new JLabel("引用記号： "), jpOtherc);
	    jpOtherc.gridx++;
	    jtfCitationMark = new JTextField(V2CAbstractThreadPanel.sCitationMark);
	    jtfCitationMark.setColumns(6);
	    jpOtherc.weightx = 1;
	    jpOtherc.insets = new Insets(0, 0, 0, 10);
	    jpOther.add(jtfCitationMark, jpOtherc);
	    jpOtherc.gridx = 0;
	    jpOtherc.gridy++;
	    jpOtherc.insets = new Insets(0, 10, 0, 0);
	    jpOther.add(new JLabel("ステータス表示： "), jpOtherc);
	    jpOtherc.gridx++;
	    // When no status format is stored, the field is pre-filled with a default pattern instead
	    // of a null text.
	    String s = V2CAbstractThreadPanel.sBBSStatusFormat;
	    if(s == null)
		s = "%T： %M";
	    jtfStatusBarFormat = new JTextField(s);
	    jtfStatusBarFormat.setColumns(10);
	    jpOtherc.fill = GridBagConstraints.HORIZONTAL;
	    jpOtherc.weightx = 1;
	    jpOtherc.insets = new Insets(0, 0, 0, 10);
	    jpOther.add(jtfStatusBarFormat, jpOtherc);
	}
	// Fresh constraints are used for the outer arrangement. The left column stacks display,
	// referenced-response and other settings. gridy is then reset to 0 so the right column stacks
	// behaviour, popup and hide-flag settings from the top, and the two columns sit side by side
	// in this panel.
	gbc = V2CSwingUtil.createGridBagConstraints();
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.anchor = GridBagConstraints.NORTH;
	JPanel jpL = new JPanel(new GridBagLayout());
	jpL.add(jpDisplay, gbc);
	gbc.gridy++;
	jpL.add(jpResPopup, gbc);
	gbc.gridy++;
	jpL.add(jpOther, gbc);
	gbc.gridy = 0;
	JPanel jpR = new JPanel(new GridBagLayout());
	jpR.add(jpMisc, gbc);
	gbc.gridy++;
	jpR.add(jpPopup, gbc);
	gbc.gridy++;
	// The hide-flags sub-panel is created here and kept in a field because postConfig delegates to
	// its own postConfig.
	vResHideFlagsSP = new V2CResHideFlagsSP();
	jpR.add(vResHideFlagsSP.getPanel(), gbc);
	gbc.gridy = 0;
	add(jpL, gbc);
	gbc.gridx++;
	add(jpR, gbc);
    }

    /**
     * Shows this panel in an OK/Cancel dialog with the given title and passes that call's boolean
     * result through unchanged.
     */
    boolean showDialog(){
	return V2CSwingUtil.showOKCancelDialog(this, "レス表示の設定");
    }

    /**
     * Joins the four setter results with the non-short-circuit | operator. Every setter therefore
     * runs, and any bit set by any of them appears in the returned value. The setters called after
     * that have no return value used, and the citation mark and status format are applied together
     * in one call.
     */
    int postConfig(){
	int nResult = V2CThreadStyle.setMailPopup(!jcbShowMail.isSelected(), false) |
	    V2CThreadStyle.setShowPostDevice(jcbShowPostDevice.isSelected(), false) |
	    V2CAbstractThreadPanel.setDrawNewMark(jcbDrawNewMark.isSelected()) |
	    V2CAbstractThreadPanel.setAutoAA(jcbAutoAA.isSelected());
	V2CThreadPanel.setJumpToNewRes(jcbJumpToNewRes.isSelected());
	if(V2CApp.isMacintosh())
	    V2CMain.setUseJDialogForPopup(jcbUseJDialog != null ? jcbUseJDialog.isSelected() : false);
	vResHideFlagsSP.postConfig();
	V2CAbstractThreadPanel.setCitationMark(jtfCitationMark.getText(), jtfStatusBarFormat.getText());
	return nResult;
    }

    int getMinResNumColumns(){
	return V2CSwingUtil.getInt(jspMinResNumColumns);
    }

    boolean getRNZeroPadding(){
	return jcbRNZeroPadding.isSelected();
    }

    int getMaxConsNL(){
	// Returns 0 when the box is unchecked, whatever number is in the field. Otherwise it returns
	// the field's integer, for example 2 for "2".
	return !jcbIgnoreNewLines.isSelected() ? 0 : V2CSwingUtil.getInt(jftfNumIgnoreNewLines);
    }

    int getMaxResAnchorExpandNum(){
	return V2CSwingUtil.getInt(jspMaxResAnchorExpandNum);
    }

    boolean getResAnchorExpand(){
	return jcbResAnchorExpand.isSelected();
    }

    int getMaxInnerResMsgLines(){
	// Returns Integer.MAX_VALUE, which means no limit, when unchecked, matching how the
	// constructor decoded that value.
	return jcbMaxInnerResMsgLines.isSelected() ? V2CSwingUtil.getInt(jspMaxInnerResMsgLines) : Integer.MAX_VALUE;
    }

    int getMinInnerResIndex(){
	// Converts back to the stored zero-based form: a shown 50 returns 49, and an unchecked box
	// returns 0.
	return jcbMinInnerResIndex.isSelected() ? V2CSwingUtil.getInt(jspMinInnerResIndex) - 1 : 0;
    }

    boolean getExpandResAnchorBeforeMessage(){
	return jcbExpandResAnchorBeforeMessage.isSelected();
    }

    boolean getUseCurrentStyleForInnerRes(){
	return jcbUseCurrentStyleForInnerRes.isSelected();
    }

    boolean getNoThumbnailInInnerRes(){
	// Inverts the checkbox, because the stored flag means thumbnails are suppressed.
	return !(jcbShowThumbnailInInnerRes.isSelected());
    }

    int getSmoothScrollStep(){
	// Returns 0 when smooth scrolling is unchecked. Otherwise it returns the spinner value, which
	// lies between 2 and 10.
	return jcbSmoothScroll.isSelected() ? V2CSwingUtil.getInt(jspSmoothScrollStep) : 0;
    }

    float getWheelScrollFactor(){
	// Reads the factor from the one-decimal formatted field. No range check against the 0.1 to 10
	// shown in the label happens here.
	return V2CSwingUtil.getFloat(jftfWheelScrollFactor);
    }

    int getDefRCFThreshold(){
	return V2CSwingUtil.getInt(jspRCFThreshold);
    }

    boolean getPopupWhenInactive(){
	return jcbPopupWhenInactive.isSelected();
    }

    boolean getLineWrap(){
	return jcbLineWrap.isSelected();
    }

    boolean getOmitOriginalRes(){
	return jcbOmitOriginalRes.isSelected();
    }

    boolean getJumpByNumKey(){
	return jcbJumpByNumKey.isSelected();
    }

    boolean getDisableCtrlWheel(){
	// Inverts the checkbox to match the stored flag, which records that Ctrl+Wheel zoom is
	// disabled.
	return !(jcbEnableCtrlWheel.isSelected());
    }

    int getMaxWidth(){
	// Width and height are read separately from their integer fields, with no bounds applied in
	// this class.
	return V2CSwingUtil.getInt(jftfMaxWidth);
    }

    int getMaxHeight(){
	return V2CSwingUtil.getInt(jftfMaxHeight);
    }

    int getScale(){
	return V2CSwingUtil.getInt(jspScale);
    }

    boolean getOmitSingleGTResRef(){
	return jcbOmitSingleGTResRef.isSelected();
    }

    boolean getNoTextPUForEmptyResPU(){
	return jcbNoTextPUForEmptyResPU.isSelected();
    }

    boolean getShowSelRes(){
	return jcbShowSelRes.isSelected();
    }

    boolean getAlwaysShowResCheckBox(){
	return jcbAlwaysShowResCheckBox.isSelected();
    }

    boolean getCopyWhenSelect(){
	return jcbCopyWhenSelect.isSelected();
    }

    boolean getResetUnreadWhenShown(){
	return jcbResetUnreadWhenShown.isSelected();
    }

    boolean getExpandGetDelPMItems(){
	return jcbExpandGetDelPMItems.isSelected();
    }
}
