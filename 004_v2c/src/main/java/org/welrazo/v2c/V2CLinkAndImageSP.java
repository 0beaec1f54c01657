package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * General page of the link and image settings: thumbnails, image popup, downloads and load
 * limits. The constructor shows the current values and postConfig writes the edited values back
 * through V2CLink and V2CAbstractImagePanel.
 */
public class V2CLinkAndImageSP extends JPanel {

	// サムネイル
	JCheckBox jcbCreateThumbnail;
	JCheckBox jcbDisplayCachedThumbnail;
	JCheckBox jcbReleaseThumbnail;
	JCheckBox jcbHRQThumbnail;
	JFormattedTextField jftfThumbnailWidth, jftfThumbnailHeight;
	// ポップアップ
	JFormattedTextField jftfSmallMaxWidth, jftfSmallMaxHeight;
	JFormattedTextField jftfMaxWidth, jftfMaxHeight;
	JComboBox jcbInitialSize;
	int[] ilInitialSizes;
	JCheckBox jcbHighRenderingQuality;
	JCheckBox jcbAlwaysCenter;
	// ダウンロード
	JSpinner jsDLThreadNum;
	JCheckBox jcbMaxDLImageFileSize;
	JFormattedTextField jftfMaxDLImageFileSize;
	JTextField jtfUserAgent;
	JCheckBox jcbDownloadRecentImages;
	JFormattedTextField jftfAutoDLDay;
	JFormattedTextField jftfMaxAutoDLImageNum;
	// 画像読み込み上限
	JCheckBox jcbMaxLoadImageSize;
	JFormattedTextField jftfMaxLoadImageSize;
	JCheckBox jcbMaxLoadImageArea;
	JFormattedTextField jftfMaxLoadImageArea;
	// その他
	JCheckBox jcbMosaicNewImage;
	JCheckBox jcbProtect2chBeIcon;
	JCheckBox jcbSaveImagesToSameFolder;
	JCheckBox jcbUseAWTFileDialog;

	/**
	 * Shown when a limit is off, so ticking its box gives a usable number.
	 */
	static final int nDefMaxDLImageFileSize = 4194304;
	static final int nDefMaxLoadImageSize = 10000;
	static final int nDefMaxLoadImageArea = 10000000;

	/**
	 * The four sizes of the image popup: initial maximum (nSW x nSH) and maximum (nW x nH).
	 */
	public V2CLinkAndImageSP(int nSW, int nSH, int nW, int nH) {
		super(new GridBagLayout());

		// Grouping is off so values such as 4194304 show and parse without separators. All
		// number fields share this format.
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(false);

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		Insets ins = new Insets(0, 2, 0, 2);
		gbc.insets = ins;
		JPanel jpT, jpP, jpD, jpL, jpM;
		{
			jpT = createSubPanel("サムネイル", gbc);
			jcbCreateThumbnail = V2CSwingUtil.addCheckBox(
				"サムネイルを作成する", V2CLink.bCreateThumbnail, jpT, gbc, true);
			jcbDisplayCachedThumbnail = V2CSwingUtil.addCheckBox(
				"キャッシュ済み画像のサムネイルを自動表示する",
				V2CLink.bAutoDisplayCachedThumbnail, jpT, gbc, true);
			jcbReleaseThumbnail = V2CSwingUtil.addCheckBox(
				"使われていないサムネイルのメモリを解放する",
				V2CLink.bReleaseThumbnail, jpT, gbc, true);
			jcbHRQThumbnail = V2CSwingUtil.addCheckBox(
				"サムネイルを高品質で作成する",
				V2CAbstractImagePanel.bHRQTh, jpT, gbc, true);
			JPanel jpS = new JPanel(new GridBagLayout());
			GridBagConstraints g2 = V2CSwingUtil.createGridBagConstraints();
			jpS.add(new JLabel("最大サイズ："), g2);
			g2.gridx++;
			JFormattedTextField[] a = addSizeFields(nf, V2CLink.getMaxThumbnailWidth(),
				V2CLink.getMaxThumbnailHeight(), jpS, g2);
			jftfThumbnailWidth = a[0];
			jftfThumbnailHeight = a[1];
			jpT.add(jpS, gbc);
		}
		{
			jpP = createSubPanel("ポップアップ", gbc);
			JPanel jpS = new JPanel(new GridBagLayout());
			GridBagConstraints g2 = V2CSwingUtil.createGridBagConstraints();
			jpS.add(new JLabel("初期最大サイズ："), g2);
			g2.gridx++;
			JFormattedTextField[] a = addSizeFields(nf, nSW, nSH, jpS, g2);
			jftfSmallMaxWidth = a[0];
			jftfSmallMaxHeight = a[1];
			g2.gridx = 0;
			g2.gridy++;
			jpS.add(new JLabel("最大サイズ："), g2);
			g2.gridx++;
			a = addSizeFields(nf, nW, nH, jpS, g2);
			jftfMaxWidth = a[0];
			jftfMaxHeight = a[1];
			g2.gridx = 0;
			g2.gridy++;
			jpS.add(new JLabel("初期表示："), g2);
			g2.gridx++;
			g2.gridwidth = GridBagConstraints.REMAINDER;
			// Combo box display order. The selected index maps back to a size code through
			// ilInitialSizes in postConfig. A stored size not in this list selects the first entry.
			int[] ik = { 0, 1, 2, 3, 4 };
			ilInitialSizes = ik;
			jcbInitialSize = V2CSwingUtil.createComboBox(
				V2CImageUtil.createSizeLabelArray(ik));
			jcbInitialSize.setFocusable(false);
			int x = V2CLink.nNextImageInitialSize, y = 0;
			for (int i = 0; i < ik.length; i++) {
				if (ik[i] == x) { y = i; }
			}
			jcbInitialSize.setSelectedIndex(y);
			jpS.add(jcbInitialSize, g2);
			jpP.add(jpS, gbc);
			gbc.gridy++;
			jcbHighRenderingQuality = V2CSwingUtil.addCheckBox(
				"高品質で描画する",
				V2CAbstractImagePanel.bHighRenderingQuality, jpP, gbc, true);
			jcbAlwaysCenter = V2CSwingUtil.addCheckBox(
				"常に中央に表示する",
				V2CAbstractImagePanel.bAlwaysCenter, jpP, gbc, true);
		}
		{
			jpD = createSubPanel("ダウンロード", gbc);
			jpD.add(new JLabel("同時ダウンロード数："), gbc);
			gbc.gridx++;
			jsDLThreadNum = V2CSwingUtil.createIntSpinner(
				V2CMiscUtil.restrictRange(1, V2CLink.nImageDLThreadNum, 10), 1, 10);
			jpD.add(jsDLThreadNum, gbc);
			gbc.gridx++;
			jpD.add(new JLabel("(1≦n≦10)"), gbc);
			gbc.gridx = 0;
			gbc.gridy++;
			// A limit of 0 or less is off: the box is then unticked and the field shows the
			// fallback.
			int i = V2CLink.nMaxDLImageFileSize;
			jcbMaxDLImageFileSize = V2CSwingUtil.addCheckBox(
				"ファイルサイズ上限", i > 0, jpD, gbc, false);
			jftfMaxDLImageFileSize = addNumberField(nf, (i > 0) ? i : nDefMaxDLImageFileSize,
				8, "bytes", jpD, gbc);
			jpD.add(new JLabel("User-Agent："), gbc);
			gbc.gridx++;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			jtfUserAgent = new V2CTextField(V2CLink.sImageDLUserAgent, 20);
			jpD.add(jtfUserAgent, gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy++;
			// The box is ticked only when the day count is positive. The count field shows the
			// stored value even then.
			i = V2CLink.getAutoDownoadImageInDay();
			jcbDownloadRecentImages = V2CSwingUtil.addCheckBox(
				"新着画像ダウンロード", i > 0, jpD, gbc, false);
			jftfAutoDLDay = addNumberField(nf, i, 4, "日前まで", jpD, gbc);
			gbc.gridx = 1;
			jftfMaxAutoDLImageNum = addNumberField(nf, V2CLink.getMaxAutoDLImageNum(),
				4, "枚まで（0枚で制限無し）", jpD, gbc);
		}
		{
			jpL = createSubPanel("画像読み込み上限", gbc);
			int i = V2CLink.nMaxLoadImageSize;
			jcbMaxLoadImageSize = V2CSwingUtil.addCheckBox(
				"幅または高さ", i > 0, jpL, gbc, false);
			jftfMaxLoadImageSize = addNumberField(nf, (i > 0) ? i : nDefMaxLoadImageSize,
				8, "ピクセル", jpL, gbc);
			i = V2CLink.nMaxLoadImageArea;
			jcbMaxLoadImageArea = V2CSwingUtil.addCheckBox(
				"幅×高さ", i > 0, jpL, gbc, false);
			jftfMaxLoadImageArea = addNumberField(nf, (i > 0) ? i : nDefMaxLoadImageArea,
				8, "ピクセル^2", jpL, gbc);
		}
		{
			jpM = createSubPanel("その他", gbc);
			jcbMosaicNewImage = V2CSwingUtil.addCheckBox(
				"新着画像にモザイクをかける", V2CLink.bMosaicNewImage, jpM, gbc, true);
			jcbProtect2chBeIcon = V2CSwingUtil.addCheckBox(
				"Beアイコンのキャッシュを保護する",
				V2CLink.bProtect2chBeIcon, jpM, gbc, true);
			jcbSaveImagesToSameFolder = V2CSwingUtil.addCheckBox(
				"複数の画像を同じフォルダに保存する",
				V2CLink.bSaveImagesToSameFolder, jpM, gbc, true);
			jcbUseAWTFileDialog = V2CSwingUtil.addCheckBox(
				"AWTのファイルダイアログを使用する(UNIX以外)",
				V2CLink.bUseAWTFileDialog, jpM, gbc, true);
		}
		GridBagConstraints gbc2 = V2CSwingUtil.createGridBagConstraints();
		gbc2.fill = GridBagConstraints.HORIZONTAL;
		gbc2.anchor = GridBagConstraints.NORTH;
		gbc2.weightx = 1D;
		// Column 0 holds thumbnails, popup and other; column 1 downloads and load limits.
		add(jpT, gbc2);
		gbc2.gridy++;
		add(jpP, gbc2);
		gbc2.gridy++;
		add(jpM, gbc2);
		gbc2.gridx = 1;
		gbc2.gridy = 0;
		add(jpD, gbc2);
		gbc2.gridy++;
		add(jpL, gbc2);
	}

	/**
	 * Resets gbc to the first cell of the new panel.
	 */
	private static JPanel createSubPanel(String sTitle, GridBagConstraints gbc) {
		JPanel jp = new JPanel(new GridBagLayout());
		jp.setBorder(new TitledBorder(sTitle));
		gbc.gridx = 0;
		gbc.gridy = 0;
		return jp;
	}

	private static JFormattedTextField createNumberField(NumberFormat nf, int nValue, int nColumns) {
		JFormattedTextField jftf = new JFormattedTextField(nf);
		jftf.setHorizontalAlignment(SwingConstants.RIGHT);
		jftf.setValue(new Integer(nValue));
		jftf.setColumns(nColumns);
		return jftf;
	}

	/**
	 * Adds "width x height" fields from gbc.gridx and returns them as { width, height }.
	 */
	private static JFormattedTextField[] addSizeFields(NumberFormat nf, int nWidth, int nHeight,
		JPanel jp, GridBagConstraints gbc) {
		JFormattedTextField jftfW = createNumberField(nf, nWidth, 6);
		jp.add(jftfW, gbc);
		gbc.gridx++;
		jp.add(new JLabel("×"), gbc);
		gbc.gridx++;
		JFormattedTextField jftfH = createNumberField(nf, nHeight, 6);
		jp.add(jftfH, gbc);
		gbc.gridx++;
		return new JFormattedTextField[] { jftfW, jftfH };
	}

	/**
	 * Adds the field at gbc.gridx and its unit label, then moves to the start of the next row.
	 */
	private static JFormattedTextField addNumberField(NumberFormat nf, int nValue, int nColumns,
		String sUnit, JPanel jp, GridBagConstraints gbc) {
		JFormattedTextField jftf = createNumberField(nf, nValue, nColumns);
		jp.add(jftf, gbc);
		gbc.gridx++;
		jp.add(new JLabel(sUnit), gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		return jftf;
	}

	/**
	 * Unticked gives 0, meaning no limit. A negative entry is clamped to 0.
	 */
	private static int getLimitValue(JCheckBox jcb, JFormattedTextField jftf) {
		if (!jcb.isSelected()) return 0;
		int i = V2CSwingUtil.getInt(jftf);
		return (i >= 0) ? i : 0;
	}

	void postConfig() {
		V2CLink.setThumbnailSize(
			V2CSwingUtil.getInt(jftfThumbnailWidth),
			V2CSwingUtil.getInt(jftfThumbnailHeight),
			jcbDownloadRecentImages.isSelected() ? V2CSwingUtil.getInt(jftfAutoDLDay) : 0,
			V2CSwingUtil.getInt(jftfMaxAutoDLImageNum));
		V2CAbstractImagePanel.setMaxSizes(
			V2CSwingUtil.getInt(jftfSmallMaxWidth),
			V2CSwingUtil.getInt(jftfSmallMaxHeight),
			V2CSwingUtil.getInt(jftfMaxWidth),
			V2CSwingUtil.getInt(jftfMaxHeight));
		V2CAbstractImagePanel.setQualityAndCenter(
			jcbHighRenderingQuality.isSelected(),
			jcbHRQThumbnail.isSelected(),
			jcbAlwaysCenter.isSelected());
		V2CAbstractImagePanel.saveProperties();
		// An empty User-Agent is passed as null, so the stored value is removed.
		String sUA = jtfUserAgent.getText();
		// The argument order must match setImageLimits.
		V2CLink.setImageLimits(
			V2CSwingUtil.getInt(jsDLThreadNum),
			getLimitValue(jcbMaxDLImageFileSize, jftfMaxDLImageFileSize),
			(sUA.length() > 0) ? sUA : null,
			getLimitValue(jcbMaxLoadImageSize, jftfMaxLoadImageSize),
			getLimitValue(jcbMaxLoadImageArea, jftfMaxLoadImageArea),
			jcbMosaicNewImage.isSelected(),
			jcbProtect2chBeIcon.isSelected(),
			jcbDisplayCachedThumbnail.isSelected(),
			jcbCreateThumbnail.isSelected(),
			jcbReleaseThumbnail.isSelected(),
			jcbSaveImagesToSameFolder.isSelected(),
			jcbUseAWTFileDialog.isSelected(),
			ilInitialSizes[jcbInitialSize.getSelectedIndex()]);
	}
}
