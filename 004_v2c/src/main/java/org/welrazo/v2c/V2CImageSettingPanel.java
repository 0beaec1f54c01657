/*
 * Builds a vertical stack of titled panels that show the current image settings as integer fields
 * and checkboxes, and writes the edited values back when the user confirms. The constructor reads
 * current values from V2CLink members plus the popup sizes passed in as arguments. One
 * GridBagConstraints object is reused across every panel, so each section must reset the grid
 * position and any fill, weight, width or anchor it changes. For the optional limits, a stored
 * value above 0 appears as a checked box, and on OK an unchecked box or a negative entry is stored
 * as 0.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class V2CImageSettingPanel extends Box {
	JFormattedTextField jftfThumbnailMaxWidth, jftfThumbnailMaxHeight;
	JFormattedTextField jftfInitMaxWidth, jftfInitMaxHeight;
	JFormattedTextField jftfMaxWidth, jftfMaxHeight;
	JCheckBox jcbMaxDLImageFileSize;
	JFormattedTextField jftfMaxDLImageFileSize;
	JCheckBox jcbDownloadRecentImages;
	JFormattedTextField jftfImageAutoDownloadDay;
	JFormattedTextField jftfMaxDLRecentImgNum;
	JCheckBox jcbMaxLoadImgSize;
	JFormattedTextField jftfMaxLoadImgSize;
	JCheckBox jcbMaxLoadImgArea;
	JFormattedTextField jftfMaxLoadImgArea;
	
	public V2CImageSettingPanel(int ipw, int iph, int pw, int ph) {
		super(BoxLayout.Y_AXIS);
		
		// Grouping is turned off so values such as 4194304 are shown and parsed as plain digits;
		// this one format object is shared by every field in the panel.
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		intFormat.setGroupingUsed(false);
		
		JPanel jpImagePanelSize = new JPanel(new GridBagLayout());
		jpImagePanelSize.setBorder(new TitledBorder("インラインサムネイル"));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(1, 2, 1, 2);
		// EAST anchoring stays in effect through the thumbnail, popup and download-size panels,
		// until it is switched to WEST after the recent-images note.
		gbc.anchor = GridBagConstraints.EAST;
		jpImagePanelSize.add(new JLabel("    最大サイズ："), gbc);
		gbc.gridx++;
		
		jftfThumbnailMaxWidth = new JFormattedTextField(intFormat);
		jftfThumbnailMaxWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfThumbnailMaxWidth.setValue(new Integer(V2CLink.getMaxThumbnailWidth()));
		jftfThumbnailMaxWidth.setColumns(6);
		jpImagePanelSize.add(jftfThumbnailMaxWidth, gbc);
		gbc.gridx++;
		
		jpImagePanelSize.add(new JLabel("×"), gbc);
		gbc.gridx++;
		
		jftfThumbnailMaxHeight = new JFormattedTextField(intFormat);
		jftfThumbnailMaxHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfThumbnailMaxHeight.setValue(new Integer(V2CLink.getMaxThumbnailHeight()));
		jftfThumbnailMaxHeight.setColumns(6);
		jpImagePanelSize.add(jftfThumbnailMaxHeight, gbc);
		
		JPanel jpPopupPanelSize = new JPanel(new GridBagLayout());
		jpPopupPanelSize.setBorder(new TitledBorder("ポップアップ"));
		
		// Reset to the top-left cell because the previous panel left gridx at 3.
		gbc.gridx = 0;
		gbc.gridy = 0;
		jpPopupPanelSize.add(new JLabel("初期最大サイズ："), gbc);
		gbc.gridx++;
		
		jftfInitMaxWidth = new JFormattedTextField(intFormat);
		jftfInitMaxWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfInitMaxWidth.setValue(new Integer(ipw));
		jftfInitMaxWidth.setColumns(6);
		jpPopupPanelSize.add(jftfInitMaxWidth, gbc);
		gbc.gridx++;
		
		jpPopupPanelSize.add(new JLabel("×"), gbc);
		gbc.gridx++;
		
		jftfInitMaxHeight = new JFormattedTextField(intFormat);
		jftfInitMaxHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfInitMaxHeight.setValue(new Integer(iph));
		jftfInitMaxHeight.setColumns(6);
		jpPopupPanelSize.add(jftfInitMaxHeight, gbc);
		
		gbc.gridx = 0;
		gbc.gridy++;
		jpPopupPanelSize.add(new JLabel("最大サイズ："), gbc);
		gbc.gridx++;
		
		jftfMaxWidth = new JFormattedTextField(intFormat);
		jftfMaxWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfMaxWidth.setValue(new Integer(pw));
		jftfMaxWidth.setColumns(6);
		jpPopupPanelSize.add(jftfMaxWidth, gbc);
		gbc.gridx++;
		
		jpPopupPanelSize.add(new JLabel("×"), gbc);
		gbc.gridx++;
		
		jftfMaxHeight = new JFormattedTextField(intFormat);
		jftfMaxHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfMaxHeight.setValue(new Integer(ph));
		jftfMaxHeight.setColumns(6);
		jpPopupPanelSize.add(jftfMaxHeight, gbc);
		
		// A stored limit of 0 or below means no limit: the box starts unchecked and the field
		// shows 4194304 instead, e.g. 0 gives an unchecked box with 4194304, while 1000000 gives a
		// checked box with 1000000.
		int i = V2CLink.nMaxDLImageFileSize;
		JPanel jpImageFileSize = createSubPanel("ダウンロードファイル上限", gbc);
		jcbMaxDLImageFileSize = createCheckBox("ファイルサイズ", i > 0, jpImageFileSize, gbc);
		jftfMaxDLImageFileSize = createFormattedTextField(intFormat, (i > 0 ? i : 4194304), 7, "bytes", jpImageFileSize, gbc);
		
		JPanel jpDownloadRecentImages = new JPanel(new GridBagLayout());
		jpDownloadRecentImages.setBorder(new TitledBorder("新着画像ダウンロード"));
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Unlike the limits, the day count is shown as stored even when it is 0 or less; only the
		// checkbox reflects whether it is above 0.
		i = V2CLink.getAutoDownoadImageInDay();
		jcbDownloadRecentImages = new JCheckBox("", i > 0);
		jcbDownloadRecentImages.setFocusable(false);
		jpDownloadRecentImages.add(jcbDownloadRecentImages, gbc);
		gbc.gridx++;
		
		jftfImageAutoDownloadDay = new JFormattedTextField(intFormat);
		jftfImageAutoDownloadDay.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfImageAutoDownloadDay.setValue(new Integer(i));
		jftfImageAutoDownloadDay.setColumns(4);
		jpDownloadRecentImages.add(jftfImageAutoDownloadDay, gbc);
		gbc.gridx++;
		
		jpDownloadRecentImages.add(new JLabel("日前まで ＆ "), gbc);
		gbc.gridx++;
		
		i = V2CLink.getMaxAutoDLImageNum();
		jftfMaxDLRecentImgNum = new JFormattedTextField(intFormat);
		jftfMaxDLRecentImgNum.setHorizontalAlignment(SwingConstants.RIGHT);
		jftfMaxDLRecentImgNum.setValue(new Integer(i));
		jftfMaxDLRecentImgNum.setColumns(4);
		jpDownloadRecentImages.add(jftfMaxDLRecentImgNum, gbc);
		gbc.gridx++;
		
		// The last label gets all spare horizontal space so the extra width goes to this column
		// rather than between the fields; fill and weight are reset right after so later cells do
		// not stretch.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1d;
		jpDownloadRecentImages.add(new JLabel("枚まで"), gbc);
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0d;
		gbc.gridx = 0;
		gbc.gridy++;
		// The note spans every remaining column of its row; gridwidth and anchor are restored
		// afterwards because the next panel reuses these constraints with WEST alignment.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.CENTER;
		jpDownloadRecentImages.add(new JLabel("    （0枚で枚数の制限無し）"), gbc);
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		
		i = V2CLink.nMaxLoadImageSize;
		JPanel jpImageWH = createSubPanel("画像読み込み上限", gbc);
		jcbMaxLoadImgSize = createCheckBox("幅または高さ", i > 0, jpImageWH, gbc);
		jftfMaxLoadImgSize = createFormattedTextField(intFormat, (i > 0 ? i : defMaxImg1), 7, "ピクセル", jpImageWH, gbc);
		// Puts the area limit on the next row; createCheckBox moves gridx back to column 0.
		gbc.gridy++;
		
		i = V2CLink.nMaxLoadImageArea;
		jcbMaxLoadImgArea = createCheckBox("幅×高さ", i > 0, jpImageWH, gbc);
		jftfMaxLoadImgArea = createFormattedTextField(intFormat, (i > 0 ? i : defMaxImg2), 7, "ピクセル^2", jpImageWH, gbc);
		
		add(jpImagePanelSize);
		add(jpPopupPanelSize);
		add(jpImageFileSize);
		add(jpDownloadRecentImages);
		add(jpImageWH);
	}
	
	/**
	 * Only gridy is reset; callers rely on createCheckBox to set gridx before anything is added.
	 */
	private static JPanel createSubPanel(String title, GridBagConstraints gbc) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new TitledBorder(title));
		gbc.gridy = 0;
		return p;
	}
	
	/**
	 * Places the box in column 0 and leaves gridx at 1, where createFormattedTextField then adds
	 * its field.
	 */
	private static JCheckBox createCheckBox(String label, boolean active, JPanel p, GridBagConstraints gbc) {
		gbc.gridx = 0;
		JCheckBox jcb = new JCheckBox(label, active);
		jcb.setFocusable(false);
		p.add(jcb, gbc);
		gbc.gridx = 1;
		return jcb;
	}
	
	/**
	 * Adds the field at the current gridx and the unit label in the next column, giving the label
	 * fill and weight to take spare width; both are set back to no fill and zero weight before
	 * returning for the next row.
	 */
	private static JFormattedTextField createFormattedTextField(NumberFormat intFormat, int i, int cols, String unit, JPanel p, GridBagConstraints gbc) {
		JFormattedTextField jftf = new JFormattedTextField(intFormat);
		jftf.setHorizontalAlignment(SwingConstants.RIGHT);
		jftf.setValue(new Integer(i));
		jftf.setColumns(cols);
		p.add(jftf, gbc);
		gbc.gridx++;
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1d;
		p.add(new JLabel(unit), gbc);
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0d;
		return jftf;
	}
	
	/**
	 * Fallbacks shown in the pixel fields when the stored size or area limit is 0 or below.
	 */
	final static int defMaxImg1 = 10000;	//100^2
	final static int defMaxImg2 = 10000000;	//10^7
	
	/**
	 * Returns false without changing any setting when the dialog is cancelled or closed. On OK,
	 * the download day count is sent as 0 when its box is unchecked, while the image count is sent
	 * as typed.
	 */
	boolean showDialog() {
		if(JOptionPane.showOptionDialog(V2CMain.v2cMain, this, "画像の設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) != JOptionPane.OK_OPTION) {
			return false;
		}
		
		int itw = V2CSwingUtil.getInt(jftfThumbnailMaxWidth);
		int ith = V2CSwingUtil.getInt(jftfThumbnailMaxHeight);
		V2CLink.setThumbnailSize(itw, ith,
			(jcbDownloadRecentImages.isSelected() ? V2CSwingUtil.getInt(jftfImageAutoDownloadDay) : 0),
			V2CSwingUtil.getInt(jftfMaxDLRecentImgNum));
		V2CImagePopup.setMaxSizes(V2CSwingUtil.getInt(jftfInitMaxWidth), V2CSwingUtil.getInt(jftfInitMaxHeight), V2CSwingUtil.getInt(jftfMaxWidth), V2CSwingUtil.getInt(jftfMaxHeight));
		V2CLink.setImageLimits(getInputIntValue(jcbMaxDLImageFileSize, jftfMaxDLImageFileSize), getInputIntValue(jcbMaxLoadImgSize, jftfMaxLoadImgSize), getInputIntValue(jcbMaxLoadImgArea, jftfMaxLoadImgArea));
		return true;
	}
	
	/**
	 * Turns a checkbox/field pair into one value where 0 means disabled: unchecked gives 0
	 * whatever is typed, checked with -5 also gives 0, and checked with 3000 gives 3000.
	 */
	private static int getInputIntValue(JCheckBox jcb, JFormattedTextField jftf) {
		if(!jcb.isSelected()) return 0;
		int i = V2CSwingUtil.getInt(jftf);
		return (i >= 0 ? i : 0);
	}
}
