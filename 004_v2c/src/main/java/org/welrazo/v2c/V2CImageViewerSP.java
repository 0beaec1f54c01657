/*
 * Settings page for the image viewer. The constructor builds three titled sub-panels (opening
 * downloads in the viewer, miscellaneous options, memory) from the current static V2CLink values,
 * then lays them out with a footnote row. postConfig reads every widget back and passes the values
 * to V2CLink.setImageViewerParms in one call. Two checkboxes show the inverse of their stored flag
 * and are negated again on save, so display and storage stay consistent.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class V2CImageViewerSP extends JPanel {

	JCheckBox jcbUseViewerWhenClicked;
	JCheckBox jcbUseViewerWhenAutoDownload;
	JCheckBox jcbUseViewerWhenSelTextDownload;
	JComboBox jcbInitialSize;
	/**
	 * Maps combo index to size code; index 0 holds code 2 because of the order {2,1,3,0,4}.
	 */
	int[] ilInitialSizes;
	JFormattedTextField jftfTabIconWidth;
	JFormattedTextField jftfTabIconHeight;

	JCheckBox jcbShrinkViewer;
	JCheckBox jcbStartViewerShrinked;
	JCheckBox jcbScrollViewerByWheel;
	JCheckBox jcbCloseWindowHoldingTab;
	JCheckBox jcbWarnWrapTabSelection;
	JCheckBox jcbDontWrapTabSelection;
	JCheckBox jcbNETimeOut;
	JCheckBox jcbNE503;

	JCheckBox jcbGrabImageMemory;

	public V2CImageViewerSP() {
		super(new GridBagLayout());
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		Insets ins = new Insets(0, 5, 0, 5);
		// One gbc is reused for all sub-panels; each block resets gridx and gridy because each
		// sub-panel has its own grid.
		gbc.insets = ins;
		JPanel jpD, jpM, jpG;
		{
			jpD = new JPanel(new GridBagLayout());
			jpD.setBorder(new TitledBorder("画像ダウンロード時ビューアで開く"));
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1D;
			jcbUseViewerWhenAutoDownload = V2CSwingUtil.addCheckBox(
				"新着画像自動ダウンロード",
				V2CLink.bUseViewerWhenAutoDownload, jpD, gbc, true);
			jcbUseViewerWhenSelTextDownload = V2CSwingUtil.addCheckBox(
				"選択テキスト内画像ダウンロード",
				V2CLink.bUseViewerWhenSelTextDownload, jpD, gbc, true);
			jcbUseViewerWhenClicked = V2CSwingUtil.addCheckBox(
				"クリックによる画像ダウンロード",
				V2CLink.bUseViewerWhenClicked, jpD, gbc, true);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0D;
			gbc.gridwidth = 1;
			jpD.add(new JLabel("画像サイズ："), gbc);
			gbc.gridx++;
			int[] ik = { 2, 1, 3, 0, 4 };
			ilInitialSizes = ik;
			jcbInitialSize = V2CSwingUtil.createComboBox(
					V2CImageUtil.createSizeLabelArray(ik));
			jcbInitialSize.setFocusable(false);
			// Finds the combo index whose code equals the stored size, e.g. nViewerImageSize 3
			// gives index 2; with no match the selection stays at index 0.
			int x = V2CLink.nViewerImageSize, y = 0;
			for (int i = 0; i < ik.length; i++) {
				if (ik[i] == x) { y = i; }
			}
			jcbInitialSize.setSelectedIndex(y);
			jpD.add(jcbInitialSize, gbc);
		}
		{
			jpM = new JPanel(new GridBagLayout());
			jpM.setBorder(new TitledBorder("その他"));
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;
			// These insets stay in effect through this block and into the memory block's checkbox,
			// until ins is restored at the end.
			gbc.insets = new Insets(0, 2, 0, 0);
			jpM.add(new JLabel("アイコンサイズ（10≦N≦50）："), gbc);
			gbc.gridx++;
			NumberFormat nfTI = NumberFormat.getIntegerInstance();
			// Grouping is off so a value such as 1000 is shown and parsed without separators.
			nfTI.setGroupingUsed(false);
			jftfTabIconWidth = new JFormattedTextField(nfTI);
			jftfTabIconWidth.setHorizontalAlignment(SwingConstants.RIGHT);
			jftfTabIconWidth.setValue(new Integer(V2CLink.nViewerIconWidth));
			jftfTabIconWidth.setColumns(6);
			jpM.add(jftfTabIconWidth, gbc);
			gbc.gridx++;
			jpM.add(new JLabel("×"), gbc);
			gbc.gridx++;
			jftfTabIconHeight = new JFormattedTextField(nfTI);
			jftfTabIconHeight.setHorizontalAlignment(SwingConstants.RIGHT);
			jftfTabIconHeight.setValue(new Integer(V2CLink.nViewerIconHeight));
			jftfTabIconHeight.setColumns(6);
			jpM.add(jftfTabIconHeight, gbc);
			gbc.gridx++;
			jpM.add(new JLabel("(*)"), gbc);
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1D;
			// Checked means bNotShrinkViewer is false; postConfig negates the box to store the
			// flag again.
			jcbShrinkViewer = V2CSwingUtil.addCheckBox(
				"非アクティブ時に折り畳む(*)",
				!V2CLink.bNotShrinkViewer, jpM, gbc, true);
			jcbCloseWindowHoldingTab = V2CSwingUtil.addCheckBox(
				"タブを保持したままウィンドウを閉じる",
				V2CLink.bCloseWindowHoldingTab, jpM, gbc, true);
			// Also inverted against bStartViewerShrinked, and negated back in postConfig.
			jcbStartViewerShrinked = V2CSwingUtil.addCheckBox(
				"既得画像クリックでビューアをアクティブにする",
				!V2CLink.bStartViewerShrinked, jpM, gbc, true);
			jcbScrollViewerByWheel = V2CSwingUtil.addCheckBox(
				"画像上ホイール回転で画像をスクロールする",
				V2CLink.bScrollViewerByWheel, jpM, gbc, true);
			jcbDontWrapTabSelection = V2CSwingUtil.addCheckBox(
				"ホイール回転のタブ選択は端で停止する",
				V2CLink.bDontWrapTabSelection, jpM, gbc, true);
			jcbWarnWrapTabSelection = V2CSwingUtil.addCheckBox(
				"選択タブが最初<=>最後にジャンプする時警告音を鳴らす",
				V2CLink.bWarnWrapTabSelection, jpM, gbc, true);
			gbc.gridy++;
			JPanel jpNE = new JPanel(new GridBagLayout());
			// The inner row gets its own constraints so its cells advance along gridx without
			// disturbing the outer gbc.
			GridBagConstraints g2 = V2CSwingUtil.createGridBagConstraints();
			jpNE.add(new JLabel("「エラーのタブを閉じる」から除外："), g2);
			g2.gridx++;
			jcbNETimeOut = V2CSwingUtil.addCheckBox("TimeOut",
				V2CLink.bNETimeOut, jpNE, g2, false);
			jcbNE503 = V2CSwingUtil.addCheckBox("503",
				V2CLink.bNE503, jpNE, g2, true);
			// With fill NONE the inner row keeps its preferred width instead of stretching across
			// jpM.
			gbc.fill = GridBagConstraints.NONE;
			jpM.add(jpNE, gbc);
			gbc.gridwidth = 1;
		}
		{
			jpG = new JPanel(new GridBagLayout());
			jpG.setBorder(new TitledBorder("メモリの確保"));
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1D;
			jcbGrabImageMemory = V2CSwingUtil.addCheckBox(
				"ビューアで開いている画像のメモリを確保する(*)",
				V2CLink.bGrabViewerImageMemory, jpG, gbc, true);
			gbc.gridy++;
			JLabel jlG1 = new JLabel(
				"◎この設定がONの状態で画像を開き過ぎると");
			jlG1.setForeground(Color.RED);
			gbc.insets = new Insets(5, 5, 2, 5);
			jpG.add(jlG1, gbc);
			gbc.gridy++;
			JLabel jlG2 = new JLabel(
				"　V2Cの内部状態に不整合が生じることがあります。");
			jlG2.setForeground(Color.RED);
			gbc.insets = new Insets(0, 5, 5, 5);
			jpG.add(jlG2, gbc);
			// Restores the shared insets after the two warning labels used custom spacing.
			gbc.insets = ins;
		}
		GridBagConstraints gbc2 = V2CSwingUtil.createGridBagConstraints();
		gbc2.fill = GridBagConstraints.HORIZONTAL;
		gbc2.weightx = 1D;
		// Resulting grid: jpD at (0,0), jpG at (0,1), jpM at (1,0) spanning both rows, and the
		// footnote centered across row 2.
		add(jpD, gbc2);
		gbc2.gridy++;
		add(jpG, gbc2);
		gbc2.gridy = 0;
		gbc2.gridx++;
		gbc2.gridheight = 2;
		add(jpM, gbc2);
		gbc2.gridheight = 1;
		gbc2.gridx = 0;
		gbc2.gridy = 2;
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gbc2.anchor = GridBagConstraints.CENTER;
		gbc2.fill = GridBagConstraints.NONE;
		gbc2.insets = new Insets(2, 5, 2, 5);
		gbc2.weightx = 0D;
		add(new JLabel("(*)設定の変更は新規ビューアウィンドウから有効"), gbc2);
	}

	/**
	 * Arguments must keep the order setImageViewerParms expects; the two inverted checkboxes are
	 * negated, and the combo index is turned into a size code through ilInitialSizes.
	 */
	void postConfig() {
		V2CLink.setImageViewerParms(
			jcbGrabImageMemory.isSelected(),
			jcbUseViewerWhenAutoDownload.isSelected(),
			jcbUseViewerWhenSelTextDownload.isSelected(),
			jcbUseViewerWhenClicked.isSelected(),
			!jcbShrinkViewer.isSelected(),
			!jcbStartViewerShrinked.isSelected(),
			jcbScrollViewerByWheel.isSelected(),
			jcbCloseWindowHoldingTab.isSelected(),
			jcbWarnWrapTabSelection.isSelected(),
			jcbDontWrapTabSelection.isSelected(),
			V2CSwingUtil.getInt(jftfTabIconWidth),
			V2CSwingUtil.getInt(jftfTabIconHeight),
			ilInitialSizes[jcbInitialSize.getSelectedIndex()],
			jcbNETimeOut.isSelected(),
			jcbNE503.isSelected());
	}

}
