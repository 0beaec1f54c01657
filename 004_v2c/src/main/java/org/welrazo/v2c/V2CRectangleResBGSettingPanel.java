/*
 * Builds a settings dialog for the rectangle response-background style: a checkbox, plus two
 * titled groups (normal and new) of three alpha-capable color selectors each, seeded from the
 * V2CRectBG static colors. showDialog shows the panel in an OK/Cancel dialog and, on OK, stores
 * only the checkbox state through V2CThreadStyle.setUseRectangle. The six chosen colors are not
 * saved here; callers read them through the getters after showDialog returns true.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * レス表示スタイル（Rectangle）の設定パネル.
 */
public class V2CRectangleResBGSettingPanel extends JPanel {

	/**
	 * Starts from V2CThreadStyle.bRectStyle; it is the only value showDialog writes back.
	 */
	JCheckBox jcbUseRectangle;
	
	/**
	 * Color selectors for normal responses: frame, header row and body background.
	 */
	V2CAlphaColorSelector csbFrame;
	V2CAlphaColorSelector csbHeader;
	V2CAlphaColorSelector csbMessage;
	
	/**
	 * Same three selectors for new responses, seeded from the New variants in V2CRectBG.
	 */
	V2CAlphaColorSelector csbFrameNew;
	V2CAlphaColorSelector csbHeaderNew;
	V2CAlphaColorSelector csbMessageNew;
	
	public V2CRectangleResBGSettingPanel() {
		super(new GridBagLayout());
		
		// One constraints object is reused for all three grids, so every field changed for one
		// cell stays set until it is reset; each add takes the values current at that moment.
		GridBagConstraints gridc = new GridBagConstraints();
		gridc.anchor = GridBagConstraints.LINE_START;
		gridc.gridx = 0;
		gridc.gridy = 0;
		gridc.insets = new Insets(1, 2, 1, 2);
		
		// 通常／新着の左列：色項目
		JPanel jpDefColor = new JPanel(new GridBagLayout());
		jpDefColor.setBorder(new TitledBorder("通常"));
		
		// Only the first label gets weight 1 and horizontal fill, which gives the label column all
		// extra width; the weight and fill are reset at once so the selector cells do not inherit
		// them.
		gridc.weightx = 1;
		gridc.fill = GridBagConstraints.HORIZONTAL;
		jpDefColor.add(new JLabel("枠："), gridc);
		gridc.fill = GridBagConstraints.NONE;
		gridc.weightx = 0;
		
		// 色選択ボタン
		gridc.gridx++;
		csbFrame = new V2CAlphaColorSelector(V2CRectBG.cFrame);
		jpDefColor.add(csbFrame, gridc);

		gridc.gridx = 0;
		gridc.gridy++;
		jpDefColor.add(new JLabel("ヘッダー行："), gridc);
		gridc.gridx++;
		csbHeader = new V2CAlphaColorSelector(V2CRectBG.cHeaderBG);
		jpDefColor.add(csbHeader, gridc);
		
		gridc.gridx = 0;
		gridc.gridy++;
		jpDefColor.add(new JLabel("本文："), gridc);
		gridc.gridx++;
		csbMessage = new V2CAlphaColorSelector(V2CRectBG.cMessageBG);
		jpDefColor.add(csbMessage, gridc);

		// 通常／新着の右列：色項目
		gridc.gridx = 0;
		// Reset to row 0 because the constraints still hold row 2 from the normal group; without
		// this the new group's rows would start at 2.
		gridc.gridy = 0;
		JPanel jpNewColor = new JPanel(new GridBagLayout());
		jpNewColor.setBorder(new TitledBorder("新着"));
		
		gridc.weightx = 1;
		gridc.fill = GridBagConstraints.HORIZONTAL;
		jpNewColor.add(new JLabel("枠："), gridc);
		gridc.fill = GridBagConstraints.NONE;
		gridc.weightx = 0;
		
		// 色選択ボタン
		gridc.gridx++;
		csbFrameNew = new V2CAlphaColorSelector(V2CRectBG.cFrameNew);
		jpNewColor.add(csbFrameNew, gridc);

		gridc.gridx = 0;
		gridc.gridy++;
		jpNewColor.add(new JLabel("ヘッダー行："), gridc);
		gridc.gridx++;
		csbHeaderNew = new V2CAlphaColorSelector(V2CRectBG.cHeaderBGNew);
		jpNewColor.add(csbHeaderNew, gridc);
		
		gridc.gridx = 0;
		gridc.gridy++;
		jpNewColor.add(new JLabel("本文："), gridc);
		gridc.gridx++;
		csbMessageNew = new V2CAlphaColorSelector(V2CRectBG.cMessageBGNew);
		jpNewColor.add(csbMessageNew, gridc);

		gridc.gridx = 0;
		// Reset again for the outer grid: the checkbox spans both columns in row 0.
		gridc.gridy = 0;
		jcbUseRectangle = new JCheckBox("Rectangleスタイルを使用する（再起動後に有効）",
				V2CThreadStyle.bRectStyle);
		jcbUseRectangle.setFocusable(false);	// タブキーで選択されないようにする
		gridc.gridwidth = 2;
		add(jcbUseRectangle, gridc);
		
		// Width back to 1 so the normal and new groups sit side by side in row 1.
		gridc.gridwidth = 1;
		gridc.gridy++;
		add(jpDefColor, gridc);
		gridc.gridx++;
		add(jpNewColor, gridc);
		
		gridc.gridx = 0;
		gridc.gridwidth = 2;
		gridc.gridy++;
		gridc.anchor = GridBagConstraints.CENTER;
		add(new JLabel("（αに0と1以外の値を指定すると描画速度がかなり遅くなります）"), gridc);
	}
	
	/**
	 * Parented to V2CMain.v2cMain; cancelling or closing the dialog returns false and changes
	 * nothing.
	 */
	boolean showDialog() {
		if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, this,
				"レス表示スタイル（Rectangle）の設定",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
				!= JOptionPane.OK_OPTION)
			return false;
		V2CThreadStyle.setUseRectangle(jcbUseRectangle.isSelected());
		return true;
	}
	
	/**
	 * The getters return the selectors' current colors, whether or not the dialog was confirmed.
	 */
	Color getFrameColor() {
		return csbFrame.getColor();
	}
	
	Color getHeaderBGColor() {
		return csbHeader.getColor();
	}
	
	Color getMessageBGColor() {
		return csbMessage.getColor();
	}

	Color getFrameNewColor() {
		return csbFrameNew.getColor();
	}
	
	Color getHeaderBGNewColor() {
		return csbHeaderNew.getColor();
	}
	
	Color getMessageBGNewColor() {
		return csbMessageNew.getColor();
	}

}
