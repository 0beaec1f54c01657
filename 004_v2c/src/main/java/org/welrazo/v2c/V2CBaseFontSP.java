/*
 * Builds a Swing panel for choosing a base font: the JRE default (offered only with setUIFonts on
 * a Macintosh), an installed physical font picked from a list, or a TrueType file whose 'name'
 * table is read to list the font names it holds. The physical font list lives in the static
 * vFonts, shared by every instance; it is built once, either unfiltered or by a background thread
 * that filters fonts while a modal progress dialog with a cancel button is shown. The constructor
 * arguments pick one of three lower panels: font size, antialiasing, leading and character-check
 * options (positive nSize0), UI scale and system antialiasing (setUIFonts), or an optional fixed
 * font size. Apply renders the sample text in the current choice, and the getters give the caller
 * the final settings, returning -1, null or false for controls that were not built.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * is the JPanel to select Base Font. <br>
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class V2CBaseFontSP extends JPanel
implements ActionListener, ChangeListener {

	/* Allows TrueType OpenType font and Postscript OpenType font. */
	private static final boolean bOTFSupported = false;

	// Property key under which browseTTFontFile stores the last accepted file path, and from which
	// it reads a start path when the path field is empty.
	static final String sLastTTFontFileKey = "Font.LastTTFontFile";

	/* The valid range of font size */
	private static final int MIN_FONTSIZE = 5;
	// createFontSizeSpinner limits both the initial value and the spinner to 5..34.
	private static final int MAX_FONTSIZE = 34;

	/* table id of name */
	static final byte[] bName = "name".getBytes();

	/** physical fonts ( Vector of Font ) */
	static Vector vFonts;

	// Built only when setUIFonts is set on a Macintosh, so it is null elsewhere; getUseSystemFont
	// and setInitialValue test for that, and it is the only control that registers stateChanged.
	JRadioButton jrbUseJRESetting;

	// jrbPhysicalFont and jlPhysicalFonts are built only when bTTFOnly is false.
	JRadioButton jrbPhysicalFont;
	JList jlPhysicalFonts;

	JRadioButton jrbTTFontFile;
	JTextField jtfTTFontFile;
	JButton jbBrowseTTFontFile;
	// Holds one entry per font found in the chosen file; its selected index is the font number
	// used to build the font.
	JComboBox jcbTTFontSubName;

	// jcbAltFontSize exists only in the fixed-size layout, while jsFontSize is built either in
	// that layout or in the nSize0 layout.
	JCheckBox jcbAltFontSize;
	JSpinner jsFontSize;

	// Built only in the setUIFonts layout when nSize0 is not positive.
	JSpinner jsFontScale;

	// Built only in the setUIFonts layout and only on Java 1.6 or later; otherwise
	// getUseSysAAFontSetting returns null.
	JComboBox jcbSysAAFontSetting;

	// These four controls exist only when bParam is true.
	JComboBox jcbTextAntialias, jcbLeading;
	JCheckBox jcbCheckFontChars, jcbCheckPUAChars;

	AntialiasTextArea jtaSampleText;
	// Rendering hint value that AntialiasTextArea applies on each paint; applyFont refreshes it
	// from the combo when bParam is true.
	Object vTextAntialias;

	JButton jbApply;

	// Parallel to vFonts: entry i is the Japanese-locale name of font i, shown in the list and
	// matched by setInitialValue.
	String[] slJapaneseFontName;

	/** Is true if TrueType font only acceptable. */
	boolean bTTFOnly;

	/** Is false if font dynamic change is unacceptable. */
	boolean bParam;

	/** initial font size */
	int nSize0;

	// Set only while the font-check dialog is open, so that the scanning thread can hide it when
	// it finishes; it is null at any other time.
	JDialog jDialog;

	// True once any instance, or createAllFontList, has filled the shared list.
	static boolean isFontListReady() {
		return vFonts != null;
	}

	/**
	 * constructor. <br>
	 */
	public V2CBaseFontSP(V2CBaseFont baseFont, boolean setUIFonts, int nSize0,
	Object vTextAntialias, boolean checkFontChars) {
		// Builds the full, non-TTF-only panel and then selects the controls that match baseFont
		// and renders the sample.
		this(false, setUIFonts, nSize0, vTextAntialias, checkFontChars);
		setInitialValue(baseFont);
	}

	/**
	 * constructor. <br>
	 */
	public V2CBaseFontSP(boolean bTTFOnly) {
		// Passing -1 makes bParam false, so this panel shows no size, antialias or leading
		// settings and uses size 12 for the sample.
		this(bTTFOnly, true, -1, null, false);
	}

	/**
	 * constructor. <br>
	 */
	public V2CBaseFontSP(
	boolean bTTFOnly, boolean setUIFonts, int nSize0,
	Object vTextAntialias, boolean checkFontChars) {

		super(new GridBagLayout());
		this.bTTFOnly = bTTFOnly;
		// Only a positive nSize0 turns on the size, antialias, leading and character-check
		// controls; with nSize0 = -1 the sample falls back to size 12 below.
		bParam = (nSize0 > 0); // display font size setting

		this.nSize0 = bParam ? nSize0 : 12;
		this.vTextAntialias = vTextAntialias;

		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
		Insets inBoth = c.insets;
		// inTop is used for radio buttons and headings; inLine indents by 20 the controls that
		// belong to the radio button above them.
		Insets inTop = new Insets(3, 5, 3, 10);
		Insets inLine = new Insets(3, 20, 3, 10);

		/**********************/
		/*** Font Name Area ***/
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = inTop;
		c.gridwidth = GridBagConstraints.REMAINDER;

		JPanel jpNamePanel = new JPanel(new GridBagLayout());
		jpNamePanel.setBorder(new TitledBorder("フォント名"));
		ButtonGroup bgKind = new ButtonGroup();

		if (setUIFonts && V2CApp.isMacintosh()) {
			jrbUseJRESetting = new JRadioButton("JREのデフォルトを使用する");
			jrbUseJRESetting.setFocusable(false);
			jrbUseJRESetting.addChangeListener(this);
			bgKind.add(jrbUseJRESetting);
			jpNamePanel.add(jrbUseJRESetting, c);
			c.gridy++;
		}

		// The list is built only by the first instance that needs it; later instances reuse it, so
		// their checkFontChars argument no longer affects its contents.
		if (!bTTFOnly) { // create Physical Font List
			if (vFonts == null) {
				createFontList(checkFontChars);
			}
			// The list stays null only when the scan thread stopped early; the constructor then
			// returns here, before the TrueType controls exist and before any sub-panel is added
			// to this panel.
			if (vFonts == null) { // cancelled
				return;
			}

			// set slJapaneseFontName
			slJapaneseFontName = new String[vFonts.size()];
			for (int i = 0 ; i < slJapaneseFontName.length ; i++) {
				slJapaneseFontName[i] =
					((Font)vFonts.get(i)).getFontName(Locale.JAPANESE);
			}

			jrbPhysicalFont = new JRadioButton("Physical font を使用する");
			jrbPhysicalFont.setFocusable(false);
			jrbPhysicalFont.setSelected(true);
			bgKind.add(jrbPhysicalFont);

			jpNamePanel.add(jrbPhysicalFont, c);

			c.gridy++;

			/* list of Physical font name */
			c.insets = inLine;
			c.anchor = GridBagConstraints.LINE_START;
			jlPhysicalFonts = new JList(slJapaneseFontName);
			// Preselecting the first entry matches the sample font set further down from
			// vFonts.get(0).
			jlPhysicalFonts.setSelectedIndex(0);

			JScrollPane spFont = new JScrollPane(jlPhysicalFonts);
			spFont.setPreferredSize(new Dimension(200, 70));
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.f;
			jpNamePanel.add(spFont, c);

			c.fill = GridBagConstraints.HORIZONTAL;
			c.weighty = 0.f;
			c.gridy++;
		}

		c.insets = inTop;

		String rbTrueType = bTTFOnly ? ("Use TrueType font file")
			: ("TrueType" + (bOTFSupported ? "/OpenType": "") + "フォントファイルを使用する");

		jrbTTFontFile = new JRadioButton(rbTrueType);
		jrbTTFontFile.setFocusable(false);
		if (bTTFOnly) {
			jrbTTFontFile.setSelected(true);
		}
		bgKind.add(jrbTTFontFile);
		jpNamePanel.add(jrbTTFontFile, c);

		c.gridy++;

		c.insets = inLine;
		jtfTTFontFile = new JTextField(25);
		// Read-only; only browseTTFontFile and setInitialValue write a path into it.
		jtfTTFontFile.setEditable(false);
		jpNamePanel.add(jtfTTFontFile, c);

		c.gridy++;

		c.insets = inLine;
		// The sub-name combo takes the row's spare width and shares the row with the browse button
		// in the next column.
		c.gridwidth = 1;
		c.weightx = 1.f; // flexible
		jcbTTFontSubName = new JComboBox();
		jcbTTFontSubName.setFocusable(false);
		jpNamePanel.add(jcbTTFontSubName, c);
		c.weightx = 0.f; // not flexible

		c.gridx++;
		c.insets = inTop;
		String browseTitle = bTTFOnly ? ("...") : ("…");

		jbBrowseTTFontFile = new JButton(browseTitle);
		jbBrowseTTFontFile.setFocusable(false);
		jbBrowseTTFontFile.addActionListener(this);
		jpNamePanel.add(jbBrowseTTFontFile, c);

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy++;
		/*** Font Name Area END ***/

		/*********************/
		/*** Size Area     ***/
		JLabel jlLabel;
		JPanel jpSizePanel = null;

		if (bParam) { // other font setting

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(10, 5, 0, 5);
			jpNamePanel.add(new JSeparator(), c);
			c.insets = new Insets(3, 10, 0, 5);
			c.gridy++;

			/* check ContainsChar */
			jcbCheckFontChars = new JCheckBox(
				"指定フォントに無い文字は他のフォントを使用",
				V2CFont.bCheckFontChars);
			jcbCheckFontChars.setFocusable(false);
			jcbCheckFontChars.addActionListener(this);
			jpNamePanel.add(jcbCheckFontChars, c);

			c.gridy++;

			/* check PUA chars */
			jcbCheckPUAChars = new JCheckBox(
				"私用領域（U+E000\u301cU+F8FF）も対象", V2CFont.bCheckPUAChars);
			jcbCheckPUAChars.setFocusable(false);
			// The PUA option is meaningful only while font character checking is on;
			// actionPerformed keeps its enabled state in step with that checkbox.
			if (!V2CFont.bCheckFontChars) {
				jcbCheckPUAChars.setEnabled(false);
			}
			c.insets = new Insets(0, 40, 3, 10);
			jpNamePanel.add(jcbCheckPUAChars, c);

			c.gridwidth = 1;
			c.gridy++;

			// A fresh constraints object starts the size panel's own grid at its first cell.
			c = V2CSwingUtil.createGridBagConstraints();
			c.insets = new Insets(1, 10, 1, 5);

			jpSizePanel = new JPanel(new GridBagLayout());
			jpSizePanel.setBorder(new TitledBorder("サイズ・その他"));

			jpSizePanel.add(new JLabel("サイズ："), c);
			c.gridx++;

			/* font size */
			jsFontSize = createFontSizeSpinner(nSize0);
			c.weightx = 1.f;
			jpSizePanel.add(jsFontSize, c);

			c.gridx = 0;
			c.gridy++;
			c.insets = new Insets(1, 10, 1, 5);
			c.weightx = 0.f;
			jlLabel = new JLabel("アンチエイリアス：");
			jpSizePanel.add(jlLabel, c);
			c.gridx++;

			jcbTextAntialias = V2CSwingUtil.createComboBox(
			V2CThreadStyle.slTextAntialiasLabel);
			jcbTextAntialias.setFocusable(false);
			jcbTextAntialias.setSelectedIndex(0);

			// Matching is by identity against olTextAntialias; when no entry is the same object,
			// index 0 stays selected.
			Object[] ol = V2CThreadStyle.olTextAntialias;
			for (int i = 0 ; i < ol.length ; i++) {
				if (ol[i] == this.vTextAntialias) {
					jcbTextAntialias.setSelectedIndex(i);
					break;
				}
			}
			jpSizePanel.add(jcbTextAntialias, c);

			c.gridy++;
			c.gridx = 0;
			jlLabel = new JLabel("行間：");
			jpSizePanel.add(jlLabel, c);
			c.gridx++;

			/* leading */
			Object[] alt = new Object[22];
			// Index 0 means the default leading and index i shows the value i - 1, so the 22
			// entries cover default plus 0..20.
			alt[0] = "デフォルト"; // Default

			for (int i = 1 ; i < alt.length ; i++) {
				alt[i] = String.valueOf(i - 1);
			}

			jcbLeading = V2CSwingUtil.createComboBox(alt);
			jcbLeading.setFocusable(false);
			// Selected index is the stored leading plus one, clamped to 0..21: leading -1 gives
			// index 0 (default), 3 gives index 4 ("3"), and 50 gives index 21 ("20"). getLeading
			// subtracts one again.
			jcbLeading.setSelectedIndex(Math.min(Math.max(
			V2CThreadStyle.getLeading() + 1, 0), alt.length - 1));
			jpSizePanel.add(jcbLeading, c);

			c.gridx++;

			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			jlLabel = new JLabel("（一時的なサイズ変更は"
				+ (V2CApp.isMacintosh() ? "Cmd" : "Ctrl")
				+ "+ホイール回転で）");
			c.insets = inTop;
			jpSizePanel.add(jlLabel, c);
			c.gridx++;

		} else if (setUIFonts) { // ui font scaling

			jpSizePanel = new JPanel(new GridBagLayout());
			c = V2CSwingUtil.createGridBagConstraints();
			c.insets = new Insets(3, 10, 3, 5);
			jpSizePanel.setBorder(new TitledBorder("サイズ"));

			jpSizePanel.add(new JLabel("スケール（+1で1.2倍）："), c);
			c.gridx++;

			/* font size */
			jsFontScale = V2CSwingUtil.createIntSpinner(
			V2CMiscUtil.restrictRange(-3, V2CBaseFont.getUIFontScale(), 5), -3, 5);

			// The stored scale passes through restrictRange with bounds -3 and 5, the same bounds
			// that are given to the spinner.
			jpSizePanel.add(jsFontScale, c);
			c.gridx = 0;
			c.gridy++;

			c.insets = inTop;

			if (V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {

				c.insets = new Insets(3, 10, 3, 5);
				jlLabel = new JLabel("縁の処理（再起動後に有効）：");
				jpSizePanel.add(jlLabel, c);
				c.gridx++;

				jcbSysAAFontSetting = V2CSwingUtil.createComboBox(new String[] {
					"デフォルト", "アンチエイリアス",
					"GASPテーブル", "サブピクセル（RGB）", "サブピクセル（BGR）"
				});

				jcbSysAAFontSetting.setFocusable(false);

				// Maps the stored setting to a combo index; null or any unrecognised string
				// selects 0 (default). getUseSysAAFontSetting performs the reverse mapping.
				String s = V2CApp.getUseSystemAAFontSettings();
				int i = 0;
				if (s != null) {
					if (s.equals("on")) {
						i = 1;
					} else if (s.equals("gasp")) {
						i = 2;
					} else if (s.equals("lcd")) {
						i = 3;
					} else if (s.equals("lcd_hbgr")) {
						i = 4;
					}
				}
				jcbSysAAFontSetting.setSelectedIndex(i);

				jpSizePanel.add(jcbSysAAFontSetting, c);
			}

		} else {

			c.insets = new Insets(3, 10, 3, 5);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;

			jpSizePanel = new JPanel(new GridBagLayout());
			jpSizePanel.setBorder(new TitledBorder("サイズ"));

			// A negative stored size means the size is not fixed. The checkbox is ticked for any
			// value >= 0, but the spinner starts at 16 unless the value is at least 5: -1 gives
			// unticked and 16, 3 gives ticked and 16, 20 gives ticked and 20.
			int altFontSize = V2CThreadStyle.getAltFontSize();
			jcbAltFontSize = V2CSwingUtil.addCheckBox("フォントサイズを固定する：",
					(altFontSize >= 0), jpSizePanel, c, false);
			jsFontSize = createFontSizeSpinner(
				(altFontSize >= MIN_FONTSIZE) ? altFontSize : 16);
			jpSizePanel.add(jsFontSize, c);

			c.insets = inTop;
		}

		/* set Sample Area */
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 0;
		c.gridy = 0;

		JPanel sampleText = new JPanel(new GridBagLayout());
		sampleText.setBorder(new TitledBorder("サンプル"));

		jtaSampleText = new AntialiasTextArea("英大文字: ABCDEFGHIJKLMNOPQRSTUVWXYZ\n" +
			"英小文字: abcdefghijklmnopqrstuvwxyz\n" +
			"数字: 0123456789０１２３４５６７８９\n" +
			"ひらがな: あかさたなはまやらわをん\n" +
			"カタカナ: アカサタナハマヤラワヲン\n" +
			"半角カナ: \uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff94\uff97\uff9c\uff66\uff9d\n" +
			"単位記号: \u3303\u330d\u3314\u3318\u3322\u3323\u3326\u3327\u332b\u3336\u333b\u3349\u334a\u334d\u3351\u3357\u339c\u339d\u339e\u33c4\n" +
			"&hearts; \u2665  &euro; \u8364");

		// TTF-only panels skip this step because they never build the list, so it may still be
		// null for them.
		if (!bTTFOnly && vFonts.size() > 0) {
			jtaSampleText.setFont(
				((Font)vFonts.get(0)).deriveFont((float)nSize0));
				// initial font setting
		}

		JScrollPane spSampleText = new JScrollPane(jtaSampleText);
		spSampleText.setPreferredSize(new Dimension(300, 100));
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.f;
		c.weighty = 1.f;
		sampleText.add(spSampleText, c);
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.f;
		c.weighty = 0.f;
		c.gridy++;

		jbApply = new JButton("Apply");
		jbApply.setFocusable(false);
		jbApply.addActionListener(this);
		c.fill = GridBagConstraints.HORIZONTAL;
		sampleText.add(jbApply, c);

		/* Set this */
		c = V2CSwingUtil.createGridBagConstraints();
		// The name panel spans two rows of column 0; the size panel, when present, sits at the top
		// of column 1 without vertical weight, and the sample area below it takes the spare
		// height.
		c.fill = GridBagConstraints.BOTH;
		c.gridheight = 2;
		c.weightx = 1.f;
		c.weighty = 1.f;
		add(jpNamePanel, c);

		/* Size Area */
		c.gridx++;
		c.gridheight = 1;
		if (jpSizePanel != null) {
			c.weighty = 0.f;
			add(jpSizePanel, c);
			c.weighty = 1.f;
			c.gridy++;
		}

		/* Sample Area */
		add(sampleText, c);

		// The notice spans both columns in a row below everything else.
		if (setUIFonts && V2CBaseFont.shouldAvoidFontUIResource()) {
			c.gridy++;

			c.gridx = 0;
			c.gridwidth = 2;
			c.weighty = 0.f;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(3, 3, 3, 3);

			jlLabel = new JLabel("（変更は再起動後に有効）");
			add(jlLabel, c);

			c.anchor = GridBagConstraints.WEST;
			c.weighty = 1.f;
			c.gridy++;
		}
	}

	/**
	 * set the initial setting
	 */
	void setInitialValue(V2CBaseFont baseFont) {

		// The JRE default is chosen only when that option exists and UI fonts are not currently
		// set by the program.
		if (jrbUseJRESetting != null && !V2CBaseFont.getSetUIFonts()) {

			jrbUseJRESetting.setSelected(true);

		} else {

			// Any type other than 2 is treated as a physical font; a face name that matches no
			// list entry leaves the current selection unchanged.
			if (baseFont.getType() != 2) { // 2: TrueType font file

				jrbPhysicalFont.setSelected(true);
				String faceName = baseFont.getFaceName(Locale.JAPANESE);

				for (int i = 0 ; i < slJapaneseFontName.length ; i++) {
					if (faceName.equals(slJapaneseFontName[i])) {
						jlPhysicalFonts.setSelectedIndex(i);
						jlPhysicalFonts.ensureIndexIsVisible(i);
						break;
					}
				}

			} else {

				jrbTTFontFile.setSelected(true);
				jtfTTFontFile.setText(baseFont.getTTFileName());

				// When the file can't be parsed, or the stored font number is past the combo's
				// entries (for example number 2 in a two-font collection), the method returns
				// early and the sample is not rendered.
				if (!parseTTFFile(new File(baseFont.getTTFileName()))) {
					return;
				}
				int nttFN = baseFont.getNTTFontNumber();

				if (jcbTTFontSubName.getItemCount() <= nttFN) {
					return;
				}
				jcbTTFontSubName.setSelectedIndex(nttFN);
			}
		}
		// Renders the sample in the restored font.
		applyFont();
	}

	/** create JSpinner for font size */
	private static JSpinner createFontSizeSpinner(int value) {
		// Both the initial value and the spinner bounds are limited to MIN_FONTSIZE..MAX_FONTSIZE.
		return V2CSwingUtil.createIntSpinner(
			V2CMiscUtil.restrictRange(MIN_FONTSIZE, value, MAX_FONTSIZE),
			MIN_FONTSIZE, MAX_FONTSIZE);
	}

	// Scans every installed font off the event thread, shows each name in the dialog label, and
	// keeps only fonts that isTTFontName rejects and that can display both 'A' and '亜'. The
	// finished list is published to vFonts, and the progress dialog is then hidden.
	private class CreateFontThread extends Thread {

		JLabel jLabel;
		long lNextSyncTime;

		CreateFontThread(JLabel jL) {
			jLabel = jL;
		}

		@Override
		public void run() {

			final Thread thread = currentThread();
			Vector v = new Vector();
			Font[] f = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

			int i = 0;

			for (i = 0 ; i < f.length ; i++) {

				// Cancelling interrupts the thread, which returns here without assigning vFonts,
				// so the constructor finds the list still null.
				if (thread.isInterrupted()) {
					return;
				}

				/* check it if add or not */
				final Font fi = f[i];

				try {
					// invokeAndWait runs the label update on the event thread and blocks until it
					// is done; any failure, including an interrupt while waiting, ends the scan
					// the same way cancelling does.
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							jLabel.setText(fi.getFontName(Locale.JAPANESE));

							/* set the minimum interval of sync */
							long lNow = System.currentTimeMillis();
							// Label text changes for every font, but the toolkit syncs at most
							// every 250 ms: a sync at 1000 ms sets the next allowed time to 1250
							// ms, so updates before that return here. lNextSyncTime is read and
							// written only inside this event-thread code.
							if (lNow < lNextSyncTime) {
								return;
							}
							lNextSyncTime = lNow + 250L;
							Toolkit.getDefaultToolkit().sync();
						}
					});
				} catch (Exception e) {
					return;
				}

				if (!V2CBaseFont.isTTFontName(f[i].getFontName()) &&
				f[i].canDisplay('A') && f[i].canDisplay('亜')) {
					v.add(f[i]);
				}
			}

			// The list is assigned in one step and only after a complete scan.
			vFonts = v;

			// Hiding the modal dialog makes its setVisible(true) call in createFontList return; if
			// no dialog is recorded, nothing is hidden.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					JDialog jdlg = jDialog;
					if (jdlg != null) {
						jdlg.setVisible(false);
					}
				}
			});
		}
	}

	/** create All physical font list */
	void createAllFontList() {
		// Keeps every installed font, with no filtering, and runs on the calling thread.
		Vector v = new Vector();
		Font[] f = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		for (int i = 0 ; i < f.length ; i++) {
			v.add(f[i]);
		}
		vFonts = v;
	}

	/** create a list of physical font */
	private void createFontList(boolean checkFontChars) {

		// With character checking on, the unfiltered list is used and no progress dialog is shown.
		if (checkFontChars) {
			createAllFontList();
			return;
		}

		final int CANCEL = 0;
		final Object[] optionNames = { "中止" };

		Box dialogBox = new Box(BoxLayout.Y_AXIS);
		dialogBox.add(new JLabel("日本語フォントのチェック中：          "));

		JLabel jLabel = new JLabel(" ");
		dialogBox.add(jLabel);

		// The thread is started before the dialog is shown so that the scan runs while the modal
		// dialog blocks this thread.
		final Thread cfThread = new CreateFontThread(jLabel);
		cfThread.start();

		JOptionPane jOP;
		try {
			jOP = new JOptionPane(dialogBox,
					JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION,
					null, optionNames, null);
		} catch (Exception e) {
			// If the option pane can't be created, the scan is interrupted and the unfiltered list
			// is used instead.
			cfThread.interrupt();
			createAllFontList();
			return;
		}

		jDialog = jOP.createDialog(V2CMain.v2cMain, "フォントのチェック");
		// Blocks until the user presses the cancel button or the scanning thread hides the dialog.
		jDialog.setVisible(true);

		jDialog.dispose();
		jDialog = null;

		// The value equals the button object only when the button was pressed; when the thread hid
		// the dialog, the thread is not interrupted.
		if (jOP.getValue() == optionNames[CANCEL]) { // cancelled
			cfThread.interrupt();
		}

		try {
			// Waits for the scan to end either way, so vFonts no longer changes when the
			// constructor reads it; an interrupt during the wait is ignored.
			cfThread.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * parse a TrueType file and set its font names to the subname combo. <br>
	 * @return true if the file could be parsed. <br>
	 */
	boolean parseTTFFile(File file) {

		// Reads the first big-endian 32-bit word of the file to choose between the single-font
		// signatures, a collection header and rejection. On success the sub-name combo is
		// refilled, while on failure its earlier entries are left in place.
		RandomAccessFile rFile = null;

		try {
			rFile = new RandomAccessFile(file, "r");
			int id = rFile.readInt();

			String sFontName;

			switch (id) {
			case 0x00010000: // other
			case 0x74727565: // for mac
				// A single font has its table directory at offset 0, so there is exactly one name.
				sFontName = findFontName(rFile, 0);
				if (sFontName == null) {
					return false;
				}
				jcbTTFontSubName.removeAllItems(); // add font subname
				jcbTTFontSubName.addItem(sFontName);
				break;

			case 0x74746366: // if ttc
				// In a collection the header's version follows the tag, then the font count, then
				// one 32-bit offset per font.
				rFile.skipBytes(4); // skip DWORD Version
				int ulNumFonts = rFile.readInt();

				// this number too big ?
				if (ulNumFonts > 10) {
					return false;
				}

				// get offset
				int[] ulOffsetTable = new int[ulNumFonts];
				for (int i = 0 ; i < ulNumFonts ; i++) {
					ulOffsetTable[i] = rFile.readInt();
				}

				String[] nameLst = new String[ulNumFonts];
				// Every font must yield a name, and the combo is replaced only after all names are
				// found, so one failure rejects the whole file without touching the combo.
				for (int i = 0 ; i < ulNumFonts ; i++) {
					nameLst[i] = findFontName(rFile, ulOffsetTable[i]);
					if (nameLst[i] == null) {
						return false;
					}
				}

				jcbTTFontSubName.removeAllItems(); // add font subname
				for (int i = 0 ; i < ulNumFonts ; i++) {
					jcbTTFontSubName.addItem(nameLst[i]);
				}
				break ;

			case 0x4F54544F: // 'OTTO' for postscript
				return false;

			default:
				System.out.println("Unknown!");
				return false;
			}

		} catch (IOException e) {
			// Any read error, including reaching the end of a short file, counts as a parse
			// failure; the finally block closes the file on every path.
			return false;
		} finally {
			if (rFile != null) {
				try {
					rFile.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}

	// Scratch buffer for the 4-byte table tags that findFontName compares against bName; it is
	// reused across calls.
	byte[] bBuf = new byte[4];

	/** find font name from offset ( TrueType OpenType only ) */
	String findFontName(RandomAccessFile rFile,
	int offset) throws IOException {

		// Offset points at a table directory: 4-byte version, 2-byte table count, then 6 bytes
		// skipped below, followed by 16-byte records made of tag, checksum, offset and length.
		rFile.seek(offset);

		rFile.readInt(); // sfnt version

		// get numTables
		int nTables = rFile.readUnsignedShort();
		rFile.skipBytes(6);

		for (int i = 0 ; i < nTables ; i++) {
			// On a tag mismatch the 12 bytes after the tag are skipped so that the next read lands
			// on the next record's tag.
			rFile.read(bBuf);
			if (Arrays.equals(bBuf, bName)) {

				rFile.skipBytes(4); // skip checksum
				int ulOffset = rFile.readInt();
				int ulLength = rFile.readInt();

				// Table offsets are absolute within the file, so the same seek works for both
				// single fonts and collection members.
				return parseNameTable(rFile, ulOffset, ulLength);
			}
			rFile.skipBytes(12);
		}

		// Null when the directory has no 'name' table, which makes the caller reject the file.
		return null;
	}

	/** parse name table of 'Format 0' and return the full font name */
	String parseNameTable(
	RandomAccessFile rFile, int tblOffset, int dummy) throws IOException {

		// Format 0 header: format, record count and string-storage offset, each 16 bits, followed
		// by 12-byte name records.
		final int WINDOWS_ENGLISH = 0x0409; // English Font Language ID

		rFile.seek(tblOffset);
		int format = rFile.readUnsignedShort(); // Format

		if (format != 0) {
			System.out.println("Font 'name' table format error !");
			return null;
		}

		// Get records
		int count = rFile.readUnsignedShort();
		int stringOffset = rFile.readUnsignedShort();

		String faceName = null;

		for (int i = 0 ; i < count ; i++) {

			int platformID = rFile.readUnsignedShort();
			int encodingID = rFile.readUnsignedShort();
			int languageID = rFile.readUnsignedShort();
			int nameID = rFile.readUnsignedShort();
			int length = rFile.readUnsignedShort();
			int offset = rFile.readUnsignedShort();

			/* only the full font name of Unicode or English records */
			if ((languageID != 0 && languageID != WINDOWS_ENGLISH)
			|| nameID != 0x04) {
				continue;
			}

			byte[] bFaceName = new byte[length];
			// String offsets are relative to the table start plus stringOffset. This seek moves
			// the file pointer off the record array, which is why the loop breaks right after
			// reading the first match.
			rFile.seek(tblOffset + stringOffset + offset);
			rFile.readFully(bFaceName);

			// UTF-16BE is used for platform 0 with encoding 3, or for any even, non-empty string
			// whose first byte is zero (bytes 00 41 00 72 give "Ar"); anything else is decoded
			// with the platform default charset.
			if ((platformID == 0 && encodingID == 0x0003) ||
				(length > 0 && length % 2 == 0 && bFaceName[0] == 0)) {
				faceName = new String(bFaceName, "UTF-16BE");
			} else {
				faceName = new String(bFaceName);
			}
			break;
		}

		// Null when no record matched; a zero-length match gives an empty string instead.
		return faceName;
	}

	/** if button for browse file is pushed, browse file */
	void browseTTFontFile() {

		V2CProperty property = V2CMain.getUserProperty();

		/* get LastDir setting */
		JFileChooser jfc = V2CSwingUtil.createFileChooser();

		// Starts from the current path; only when the field is empty and a user property exists
		// does it fall back to the last stored file.
		String path = jtfTTFontFile.getText();

		if ((path == null || path.length() == 0) && property != null) {
			path = property.get(sLastTTFontFileKey);
		}

		if (path != null && path.length() > 0) {
			jfc.setSelectedFile(new File(path));
		}

		TTFFilter ttfFilter = new TTFFilter();
		jfc.addChoosableFileFilter(ttfFilter);
		jfc.setFileFilter(ttfFilter);
		if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			/* cancelled */
			return;
		}

		File cFile = jfc.getSelectedFile();
		// The field, the stored path and the radio button change only when the file parses, and
		// parsing has already refilled the sub-name combo.
		if (parseTTFFile(cFile)) {
			String sFile = cFile.toString();
			jtfTTFontFile.setText(sFile);

			if (property != null) {
				property.put(sLastTTFontFileKey, sFile);
			}

			jrbTTFontFile.setSelected(true);
		} else {
			V2CSwingUtil.showErrorMessage("Error in TTFile.");
		}
	}

	/** the file filter for TrueType font files */
	private static class TTFFilter extends FileFilter {

		/**
		 * accept or not. <br>
		 * @param file : target
		 * @return true = accept, false = reject. <br>
		 */
		public boolean accept(File file) {

			// Directories must be accepted for the chooser to navigate into them.
			if (file.isDirectory()) {
				return true;
			}

			String sFileName = file.getName();
			// Requires more than four characters, so a name that is only ".ttf" is rejected; only
			// all-lower or all-upper suffixes match, so ".Ttf" is rejected.
			if (sFileName != null && sFileName.length() > 4) {

				if (sFileName.endsWith(".ttf") || sFileName.endsWith(".TTF") ||
					sFileName.endsWith(".ttc") || sFileName.endsWith(".TTC")) {
					return true;
				}
			}
			return false;
		}

		/**
		 * get description. <br>
		 * @return description. <br>
		 */
		public String getDescription() {
			return "TrueType Font Files (*.ttf; *.ttc)";
		}
	}

	/** apply a font to the sampleText */
	void applyFont() {

		/* get selected font */
		Font selFont = getSelectedFont();

		// With no usable selection the sample keeps its current font.
		if (selFont == null) { // If a font is not selected
			return;
		}

		int fontSize = nSize0;

		// Without bParam the sample uses nSize0; with it, the spinner size and the antialias hint
		// are read, and AntialiasTextArea picks up the hint on its next paint.
		if (bParam) {
			fontSize = getFontSize();
			vTextAntialias = getTextAntialiasing();
		}

		/* apply the font */
		jtaSampleText.setFont(selFont.deriveFont((float)fontSize));
	}

	/**
	 * get a Font selected by users. <br>
	 * @return font selected. null if it is not selected
	 */
	private Font getSelectedFont() {

		Font selFont = null;

		// A TTF-only panel ignores the radio buttons and always reads the file fields.
		if (bTTFOnly || jrbTTFontFile.isSelected()) { // ttf

			/* get TTFileName */
			String path = jtfTTFontFile.getText();
			if (path == null || path.length() == 0) {
				return null; // without file
			}
			int ttIndex = jcbTTFontSubName.getSelectedIndex();
			// The sub-name combo's selected index picks the font inside a collection; it is -1 if
			// the combo has no entries.
			selFont = V2CBaseFont.createFontFromFile(path, ttIndex);

		} else if (jrbPhysicalFont.isSelected()) {

			// The index is range-checked because the list may have no selection.
			if (jlPhysicalFonts.getSelectedIndex() >= 0
			&& jlPhysicalFonts.getSelectedIndex() < vFonts.size()) {
				selFont = (Font)vFonts.get(jlPhysicalFonts.getSelectedIndex());
			}
		}
		return selFont;
	}

	int getUIFontScale() {
		// 0 when the panel has no scale spinner.
		return jsFontScale != null ? V2CSwingUtil.getInt(jsFontScale): 0;
	}

	boolean getUseSystemFont() {

		return jrbUseJRESetting == null ? false: jrbUseJRESetting.isSelected();
	}

	V2CBaseFont getSelectedBaseFont() {
		return getSelectedBaseFont(null);
	}

	/** get a selected base font */
	V2CBaseFont getSelectedBaseFont(String familyName) {

		V2CBaseFont baseFont = null;

		// Mirrors getSelectedFont, but builds a V2CBaseFont from the path and font number, or from
		// a physical font's name.
		if (bTTFOnly || jrbTTFontFile.isSelected()) { // ttf

			/* get TTFileName */
			String path = jtfTTFontFile.getText();

			if (path == null || path.length() == 0) {
				return null; // without file
			}

			int ttIndex = jcbTTFontSubName.getSelectedIndex();
			baseFont = new V2CBaseFont(familyName, path, ttIndex);

		} else if (jrbPhysicalFont.isSelected()) {

			if (vFonts.size() > 0) {
				int fontIndex = jlPhysicalFonts.getSelectedIndex();
				if (fontIndex >= 0) {
					Font selectedFont = (Font)vFonts.get(fontIndex);
					// The font's own name, not the Japanese name shown in the list, goes into the
					// base font.
					String name = selectedFont.getFontName();

					baseFont = new V2CBaseFont(familyName, name);
				}
			}
		}
		return baseFont;
	}

	/** get font size */
	int getFontSize() {
		// -1 when the size controls are hidden.
		return !bParam ? -1 : V2CSwingUtil.getInt(jsFontSize);
	}

	/** get anti text aliasing setting*/
	Object getTextAntialiasing() {
		// The combo index maps straight into olTextAntialias, whose order matches
		// slTextAntialiasLabel.
		return !bParam ? null :
			V2CThreadStyle.olTextAntialias[jcbTextAntialias.getSelectedIndex()];
	}

	/** get text leading */
	int getLeading() {
		// Reverses the +1 shift used when the combo was filled: index 0 gives -1 (default) and
		// index 4 gives 3.
		return !bParam ? -1 : jcbLeading.getSelectedIndex() - 1;
	}

	/** get flag check font chars */
	boolean getCheckFontChars() {
		return jcbCheckFontChars == null ? false : jcbCheckFontChars.isSelected();
	}

	/** get flag check PUA chars */
	boolean getCheckPUAChars() {
		return jcbCheckPUAChars == null ? false : jcbCheckPUAChars.isSelected();
	}

	/** get alt font size (point) */
	int getAltFontSize() {
		// Returns the spinner value only while the fixed-size box is ticked: ticked at 20 gives
		// 20, unticked gives -1.
		return (jcbAltFontSize != null && jcbAltFontSize.isSelected()) ?
			V2CSwingUtil.getInt(jsFontSize) : -1;
	}

	/** get system font antialiasing setting */
	String getUseSysAAFontSetting() {
		if (jcbSysAAFontSetting == null) {
			return null;
		}

		// Reverse of the constructor's mapping; index 0 gives null, meaning the default.
		switch (jcbSysAAFontSetting.getSelectedIndex()) {
		case 0:
			return null;
		case 1:
			return "on";
		case 2:
			return "gasp";
		case 3:
			return "lcd";
		case 4:
			return "lcd_hbgr";
		}
		return null;
	}

	/**
	 * execute when event happens. <br>
	 * @param e : event
	 */
	public void actionPerformed(ActionEvent e) {

		Object eo = e.getSource();

		// Dispatches by event source, because this panel is the listener for the browse button,
		// the Apply button and the font-check checkbox.
		if (eo == jbBrowseTTFontFile) {
			browseTTFontFile();

		} else if (eo == jbApply) {
			applyFont();

		} else if (eo == jcbCheckFontChars) {
			/* enabled according to checkFontChars Check */
			jcbCheckPUAChars.setEnabled(jcbCheckFontChars.isSelected());
		}
	}

	/** radio button selection changed */
	public void stateChanged(ChangeEvent ev) {
		// Registered only on jrbUseJRESetting, so that field is non-null here; Apply stays
		// disabled while the JRE default is selected.
		jbApply.setEnabled(!jrbUseJRESetting.isSelected());
	}

	private class AntialiasTextArea extends JTextArea {
		AntialiasTextArea(String text) {
			super(text);
		}
		/**
		 * Sets the hint before the normal painting so that it affects the text drawn; a null hint
		 * leaves the Graphics default in place.
		 */
		public void paintComponent(Graphics g) {
			if (vTextAntialias != null) {
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					vTextAntialias);
			}
			super.paintComponent(g);
		}
	}
}
