/*
 * Builds a settings panel for the board list, favorites and edge popup, seeding each control from
 * the current static settings in V2CTree, V2CBoardTree, V2CFavoritePanel and V2CMain. postConfig
 * reads every control and writes the values back through those classes' setters, so nothing
 * changes until it runs. showSP shows the panel as an OK/Cancel dialog and applies it only when
 * showDialog returns true. getConfPanel and applyChanges split the same steps so that another
 * caller can host the panel and apply it later.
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
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/** 板一覧・お気に入りの設定ダイアログ
 */
public class V2CTreeSP extends JPanel {

    JCheckBox jcbPopupObscuredLabel;	// 隠れたら

    JCheckBox jcbShowBoardIcon;		// 板一覧アイコン

    JCheckBox jcbShowFavoriteIcon;	// お気に入りアイコン
    JCheckBox jcbCloseOtherFolder;
    JCheckBox jcbFavoriteRemoveConfirm;
    JCheckBox jcbShowResToGet;		// 未取レス

    JCheckBox jcbAutoAdd;		// 未登録の板を自動追加
    JCheckBox jcbAutoUpdate2chBoardTree;	
    
    JCheckBox jcbSetFontSize;
    JSpinner  jsFontSize;

    JCheckBox jcbPopupTreeL;		// 左端からのポップアップ
    JSpinner  jsPopupTreeL;
    JCheckBox jcbPopupTreeR;		// 右端からのポップアップ
    JSpinner  jsPopupTreeR;
    JFormattedTextField jftfPopupDelay;		// 遅延：(≧10)ミリ秒


    /**
     * A new panel is built on each call, so its controls always start from the settings current at
     * that moment.
     */
    static void showSP() {
	V2CTreeSP sp=new V2CTreeSP();
	if (sp.showDialog()) sp.postConfig();
    }

    static V2CTreeSP getConfPanel() {
	return new V2CTreeSP();
    }

    static void applyChanges(V2CTreeSP sp) {
	sp.postConfig();
    }

    /**
     * One constraints object c is reused and mutated for every row, so each inset, fill, gridx,
     * gridy or weightx change carries over to later components until it is reset.
     */
    public V2CTreeSP() {
	super(new GridBagLayout());
	GridBagConstraints c=V2CSwingUtil.createGridBagConstraints();
	c.gridwidth=GridBagConstraints.REMAINDER;
	c.fill=GridBagConstraints.HORIZONTAL;

	Insets insetsLR=new Insets(0, 10, 0, 10);
	c.insets=insetsLR;
	JPanel jpCommon=new JPanel(new GridBagLayout());
	jpCommon.setBorder(new TitledBorder("一般"));
	{
	    // 隠れたら
	    jcbPopupObscuredLabel=V2CSwingUtil.addCheckBox("隠れたラベルをポップアップ",
		V2CTree.bPopupHiddenLabel, jpCommon, c, true);

	    jcbShowBoardIcon=V2CSwingUtil.addCheckBox("アイコンを表示（板一覧）",
		    V2CBoardTree.bShowIcon, jpCommon, c, true);
	    jcbShowFavoriteIcon=V2CSwingUtil.addCheckBox("アイコンを表示（お気に入り）",
		    V2CFavoritePanel.bShowIcon, jpCommon, c, true);
	    jcbCloseOtherFolder=V2CSwingUtil.addCheckBox("フォルダクリックで開く時他を閉じる",
		    V2CTree.bCloseOtherFolder, jpCommon, c, true);
	    jcbShowResToGet=V2CSwingUtil.addCheckBox("未取得・未読レス数を表示する",
		    V2CFavoritePanel.bShowResToGet, jpCommon, c, true);

	    jcbFavoriteRemoveConfirm=V2CSwingUtil.addCheckBox("お気に入り解除前に確認する",
		    V2CFavoritePanel.bRemoveConfirm, jpCommon, c, true);

	    jcbAutoAdd=V2CSwingUtil.addCheckBox("未登録の板をユーザ定義板一覧に自動追加",
		    V2CBoardTree.bAutoAdd, jpCommon, c, true);
	    jcbAutoUpdate2chBoardTree=V2CSwingUtil.addCheckBox("起動時に2chの板一覧を更新",
		    V2CBoardTree.bAutoUpdate2chBoardTree, jpCommon, c, true);

	    c.insets=new Insets(3, 10, 3, 10);
	    jpCommon.add(new JSeparator(), c);
	    c.insets=insetsLR;
	    c.gridy++;

	    // フォントサイズ指定
	    c.fill=GridBagConstraints.NONE;
	    c.insets=new Insets(0, 10, 0, 0);
	    int nfs=V2CTree.getFontSize();
	    // A stored size of 0 or less means no explicit size: the box starts unchecked and the
	    // spinner shows 12, within the range 5 to 30.
	    JCheckBox jcb=jcbSetFontSize=new JCheckBox("フォントサイズ指定： ", nfs>0);
	    jcb.setFocusable(false);
	    c.gridwidth=1;
	    jpCommon.add(jcb, c);
	    c.gridx++;
	    jsFontSize=V2CSwingUtil.createIntSpinner(nfs>0?nfs:12, 5, 30);
	    c.weightx=1.0;
	    c.insets=new Insets(0, 0, 0, 10);
	    jpCommon.add(jsFontSize, c);
	}

	// Clears the weight, position and insets left over from the font size row so the popup panel
	// starts at column 0, row 0.
	c.weightx=0;
	c.gridx=0;
	c.gridy=0;
	c.insets=new Insets(0, 10, 0, 0);
	JPanel jpPopup=new JPanel(new GridBagLayout());
	jpPopup.setBorder(new TitledBorder("板一覧ポップアップ"));
	{
	    // 左端からのポップアップ
	    int nPopupTreeWidthL=V2CMain.nPopupTreePaneLWidth;
	    jcbPopupTreeL=V2CSwingUtil.addCheckBox("ウィンドウ左端から",
		    nPopupTreeWidthL>0, jpPopup, c, false);
	    // The spinner runs from 1 to 20; when the left popup is off it shows 10, and the right one
	    // shows 4.
	    JSpinner js=jsPopupTreeL=V2CSwingUtil.createIntSpinner(nPopupTreeWidthL>0?nPopupTreeWidthL:10, 1, 20);
	    c.insets=new Insets(0, 0, 0, 3);
	    c.fill=GridBagConstraints.HORIZONTAL;
	    jpPopup.add(js, c);
	    c.fill=GridBagConstraints.NONE;
	    c.gridx++;
	    c.weightx=1.0;
	    jpPopup.add(new JLabel("px"), c);
	    c.gridx=0;
	    c.gridy++;
	    c.weightx=0;

	    // 右端からのポップアップ
	    c.insets=new Insets(0, 10, 0, 0);
	    int nPopupTreeWidthR=V2CMain.nPopupTreePaneRWidth;
	    jcbPopupTreeR=V2CSwingUtil.addCheckBox("ウィンドウ右端から",
		    nPopupTreeWidthR>0, jpPopup, c, false);
	    js=jsPopupTreeR=V2CSwingUtil.createIntSpinner(nPopupTreeWidthR>0?nPopupTreeWidthR:4, 1, 20);
	    c.insets=new Insets(0, 0, 0, 3);
	    c.fill=GridBagConstraints.HORIZONTAL;
	    jpPopup.add(js, c);
	    c.fill=GridBagConstraints.NONE;
	    c.gridx++;
	    c.weightx=1.0;
	    jpPopup.add(new JLabel("px"), c);
	    c.gridy++;

	    // 遅延時間
	    c.gridx=0;
	    c.anchor=GridBagConstraints.EAST;
	    jpPopup.add(new JLabel("遅延時間 (≧10)："), c);
	    c.anchor=GridBagConstraints.WEST;
	    c.gridx++;
	    NumberFormat nf=NumberFormat.getIntegerInstance();
	    // Grouping is turned off so that a delay such as 1500 is shown and parsed without a
	    // separator.
	    nf.setGroupingUsed(false);
	    jftfPopupDelay=new JFormattedTextField(nf);
	    jftfPopupDelay.setHorizontalAlignment(JTextField.RIGHT);
	    jftfPopupDelay.setValue(new Integer(V2CMain.nPopupTreePaneDelay));
	    jftfPopupDelay.setColumns(5);
	    c.insets=new Insets(1, 2, 1, 2);
	    jpPopup.add(jftfPopupDelay, c);
	    c.gridx++;
	    jpPopup.add(new JLabel("ミリ秒"), c);
	}

	// Fresh constraints for the outer layout; the gridy step below puts jpPopup under jpCommon.
	c=V2CSwingUtil.createGridBagConstraints();
	c.fill=GridBagConstraints.HORIZONTAL;
	c.weightx=1.0;

	add(jpCommon, c);
	c.gridy++;
	add(jpPopup, c);
    }

    boolean showDialog() {
	return V2CSwingUtil.showOKCancelDialog(this, "板一覧・お気に入り設定");
    }

    void postConfig() {
	// An unchecked edge sends 0, which the constructor reads back as off; the delay is read with
	// 300 given to getInt as its default.
	V2CMain.setPopupTreePane(
		jcbPopupTreeL.isSelected()?V2CSwingUtil.getInt(jsPopupTreeL):0,
		jcbPopupTreeR.isSelected()?V2CSwingUtil.getInt(jsPopupTreeR):0,
		V2CSwingUtil.getInt(jftfPopupDelay, 300));
	V2CTree.setPopupObscuredLabel(jcbPopupObscuredLabel.isSelected());
	V2CBoardTree.setConf(
		jcbShowBoardIcon.isSelected(),
		jcbAutoUpdate2chBoardTree.isSelected(),
		jcbAutoAdd.isSelected());
	V2CFavoritePanel.setShowIcon(jcbShowFavoriteIcon.isSelected());
	V2CFavoritePanel.setFavoriteRemoveConfirm(jcbFavoriteRemoveConfirm.isSelected());
	V2CFavoritePanel.postConfig(jcbShowResToGet.isSelected());
	// An unchecked box writes 0, which the constructor treats as no font size.
	V2CTree.setFontSize(jcbSetFontSize.isSelected()?((Number)(jsFontSize.getValue())).intValue():0);
	V2CTree.setCloseOtherFolder(jcbCloseOtherFolder.isSelected());
    }
}
