/*
 * Builds the settings panel that edits the six colors held in V2CRectBG. Two titled groups sit
 * side by side: ordinary on the left and new on the right, each with rows for frame, header row
 * and body. Each selector starts from the matching V2CRectBG field. The getters return the
 * selectors' current colors, which V2CRectBG.settingChanged reads to save and apply edits.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class V2CRectangleResBGSP extends JPanel {

	V2CAlphaColorSelector csbFrame;
	V2CAlphaColorSelector csbHeader;
	V2CAlphaColorSelector csbMessage;
	V2CAlphaColorSelector csbFrameNew;
	V2CAlphaColorSelector csbHeaderNew;
	V2CAlphaColorSelector csbMessageNew;

	public V2CRectangleResBGSP() {

		super(new GridBagLayout());
		GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
		// One GridBagConstraints is reused for both groups and the outer panel, so gridx, gridy,
		// fill and weightx must be reset at each stage or components land in the previous group's
		// cells.
		gc.insets = new Insets(1,2,1,2);

		JPanel panelNormal, panelNew;

		//---------------------------------------
		// 通常
		//---------------------------------------
		panelNormal = new JPanel(new GridBagLayout());
		panelNormal.setBorder(new TitledBorder("通常"));

		// -----------------------------
		gc.weightx = 1.0;
		// The label column takes all extra width (weightx 1, horizontal fill), while the selector
		// column keeps its preferred size.
		gc.fill = GridBagConstraints.HORIZONTAL;
		panelNormal.add(new JLabel("枠："),gc);

		// -----------------------------
		gc.fill = GridBagConstraints.NONE ;
		gc.weightx = 0.0;

		gc.gridx++;
		csbFrame = new V2CAlphaColorSelector(V2CRectBG.cFrame);
		panelNormal.add(csbFrame,gc);

		// -----------------------------
		gc.gridx = 0;
		gc.gridy++;
		panelNormal.add(new JLabel("ヘッダー行："),gc);

		gc.gridx++;
		csbHeader = new V2CAlphaColorSelector(V2CRectBG.cHeaderBG);
		panelNormal.add(csbHeader,gc);

		// -----------------------------
		gc.gridx = 0;
		gc.gridy++;
		panelNormal.add(new JLabel("本文："),gc);

		gc.gridx++;
		csbMessage = new V2CAlphaColorSelector(V2CRectBG.cMessageBG);
		panelNormal.add(csbMessage,gc);

		//---------------------------------------
		// 新着
		//---------------------------------------
		panelNew = new JPanel(new GridBagLayout());
		panelNew.setBorder(new TitledBorder("新着"));

		// -----------------------------
		gc.gridx = 0;
		gc.gridy = 0;

		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		panelNew.add(new JLabel("枠："),gc);

		// -----------------------------
		gc.fill = GridBagConstraints.NONE ;
		gc.weightx = 0.0;

		gc.gridx++;
		csbFrameNew = new V2CAlphaColorSelector(V2CRectBG.cFrameNew);
		panelNew.add(csbFrameNew,gc);

		// -----------------------------
		gc.gridx = 0;
		gc.gridy++;
		panelNew.add(new JLabel("ヘッダー行："),gc);

		gc.gridx++;
		csbHeaderNew = new V2CAlphaColorSelector(V2CRectBG.cHeaderBGNew);
		panelNew.add(csbHeaderNew,gc);

		// -----------------------------
		gc.gridx = 0;
		gc.gridy++;
		panelNew.add(new JLabel("本文："),gc);

		gc.gridx++;
		csbMessageNew = new V2CAlphaColorSelector(V2CRectBG.cMessageBGNew);
		panelNew.add(csbMessageNew,gc);

		//---------------------------------------
		gc.gridx = 0;
		// Both groups go into row 0 of the outer panel, in columns 0 and 1. fill NONE and weightx
		// 0 are carried over from the last selector row, so each group keeps its preferred size.
		gc.gridy = 0;
		add(panelNormal,gc);

		gc.gridx++;
		add(panelNew,gc);

		//---------------------------------------
		if( ! V2CColorSelectButton.bHasAlpha) {
			gc.gridx = 0;
			gc.gridwidth = 2;
			gc.gridy++;
			gc.anchor = GridBagConstraints.CENTER;
			add(new JLabel("（注意：αに0と1以外の値を指定すると描画処理に時間がかかります。）"),gc);
			}
		}

	/**
	 * These getters read the selectors live rather than V2CRectBG's fields, so they return unsaved
	 * edits for settingChanged to compare.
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
