/*
 * Builds a Swing panel for choosing a base font from three sources: the JRE default (only on a
 * Macintosh when the system option is on), an installed physical font from a list filtered for
 * Japanese support, or a TrueType font or collection file whose face names are read straight from
 * the file's tables. The font list is a static Vector shared by all instances. It is built once,
 * either at once or by a background thread while a modal progress dialog waits. Depending on the
 * constructor flags, the parameter section shows size, antialias and leading combos, a UI scale
 * combo, or a fixed-size checkbox. Apply and setInitialValue call applyFont, which sizes the
 * selected font and shows it in the sample area; after showDialog, the getters read the chosen
 * values.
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class V2CBaseFontSettingPanel extends JPanel implements ActionListener, ChangeListener {

    /**
     * Key for the last browsed TrueType file path in the user properties; it is read when the path
     * field is empty and written after a file parses.
     */
    static final String sLastTTFontFileKey = "Font.LastTTFontFile";
    /**
     * Gap between a size combo index and its point size: index 0 is size 5, so the 30 entries
     * cover 5 to 34.
     */
    static final int nSizeOffset = 5;
    /**
     * Compared byte for byte with each four-byte table tag in findFontName.
     */
    static final byte[] bName = "name".getBytes();

    /**
     * Written by CreateFontThread on another thread and shared by every instance; it stays null
     * until a list is built, which isFontListReady reports.
     */
    static Vector vFonts;

    JRadioButton jrbUseJRESetting;
    JRadioButton jrbPhysicalFont;
    JList jlPhysicalFonts;
    JRadioButton jrbTTFontFile;
    JTextField jtfTTFontFile;
    JButton jbBrowseTTFontFile;
    JComboBox jcbTTFontSubName;
    JComboBox jcbFontSize;
    JComboBox jcbFontScale;
    JComboBox jcbTextAntialias;
    JComboBox jcbLeading;
    JCheckBox jcbAltFontSize;
    AntialiasTextArea jtaSampleText;
    /**
     * Hint the sample area applies when it paints; it starts as the constructor argument and
     * applyFont refreshes it from the antialias combo when size controls exist.
     */
    Object vTextAntialias;
    JButton jbApply;
    String[] slJapaneseFontName;
    /**
     * When true, the physical font radio, list and name array are never built and stay null.
     */
    boolean bTTFOnly;
    /**
     * True only for a positive size argument; it decides whether the size, antialias and leading
     * combos exist, and their getters return -1 or null when it is false.
     */
    boolean bParam;
    int nSize0;
    /**
     * Set while createFontList waits; the worker thread hides it to let that method go on.
     */
    JDialog jDialog;

    byte[] bBuf = new byte[4];

    static boolean isFontListReady()
    {
	return vFonts != null;
    }

    /**
     * Sets the panel's current antialias hint on the Graphics before normal painting, so the
     * sample reflects the chosen setting; a null hint keeps the context's default.
     */
    private static class AntialiasTextArea extends JTextArea
    {
	private final V2CBaseFontSettingPanel panel;

	AntialiasTextArea(V2CBaseFontSettingPanel panel, String text)
	    {
		super(text);
		this.panel = panel;
	    }

	public void paintComponent(Graphics g)
	{
	    if (panel.vTextAntialias != null)
		((Graphics2D)g).setRenderingHint(
			 RenderingHints.KEY_TEXT_ANTIALIASING, 
					 panel.vTextAntialias);
	    super.paintComponent(g);
	}
    }

    /**
     * Builds the full panel (not TTF-only), then moves the controls to match vCurFont.
     */
    public V2CBaseFontSettingPanel(V2CBaseFont vCurFont,
				   boolean bSystemFontOption,
				   int f0, Object aa0, 
				   boolean bForceCreateFontList)
    {
	this(false, bSystemFontOption, f0, aa0, bForceCreateFontList);
	setInitialValue(vCurFont);
    }

    /**
     * TTF-only panel with no size controls (f0 = -1 makes bParam false) and no antialias hint.
     */
    public V2CBaseFontSettingPanel(boolean bTTFOnly0)
    {
	this(bTTFOnly0, true, -1, null, false);
    }

    /**
     * Stacks three sections: font source, an optional parameter section, and the sample with
     * Apply. One GridBagConstraints is changed between adds, so each field it needs must be set
     * again before reuse.
     */
    public V2CBaseFontSettingPanel(boolean bTTFOnly0,
			       boolean bSystemFontOption, int f0, Object aa0, 
				   boolean bForceCreateFontList)
    {
	super(new GridBagLayout());
	bTTFOnly = bTTFOnly0;
	// For example, f0 = 14 gives bParam true and nSize0 14; f0 = -1 gives false and 12.
	bParam = (f0 > 0);
	nSize0 = bParam ? f0 : 12;
	vTextAntialias = aa0;

	GridBagConstraints c = new GridBagConstraints();
	Insets rc = c.insets;

	Insets colIns = new Insets(3,  5, 3, 10);
	Insets r0Ins = colIns;
	Insets r1Ins = new Insets(3, 20, 3, 10);

	c.anchor = GridBagConstraints.WEST;
	c.gridx = 0;
	c.gridy = 0;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = r0Ins;
	JPanel jpSrc = new JPanel(new GridBagLayout());
	jpSrc.setBorder(new TitledBorder("Font Face"));

	ButtonGroup bg = new ButtonGroup();

	// This is the only button given the change listener, so stateChanged runs only when it exists.
	if (bSystemFontOption && V2CApp.isMacintosh())
	{
	    jrbUseJRESetting = new JRadioButton("JREのデフォルトを使用する");
	    jrbUseJRESetting.setFocusable(false);
	    jrbUseJRESetting.addChangeListener(this);
	    bg.add(jrbUseJRESetting);
	    jpSrc.add(jrbUseJRESetting, c); c.gridy++;
	}

	if (!bTTFOnly)
	{
	    // If the list is still null because the build was stopped, construction ends here;
	    // showDialog checks isFontListReady before showing the panel.
	    if (vFonts == null)	createFontList(bForceCreateFontList);
	    if (vFonts == null) return;
	    // Names are taken in the Japanese locale so the list labels and setInitialValue's
	    // face-name match use the same strings; indices line up with vFonts.
	    slJapaneseFontName = new String[vFonts.size()];
	    for (int i = 0; i < slJapaneseFontName.length; i++) {
	        slJapaneseFontName[i] = 
	        	((Font)vFonts.get(i)).getFontName(Locale.JAPANESE);
	    }

	    jrbPhysicalFont = new JRadioButton("Physical font を使用する");
	    jrbPhysicalFont.setFocusable(false);
	    jrbPhysicalFont.setSelected(true);
	    bg.add(jrbPhysicalFont);
	    jpSrc.add(jrbPhysicalFont, c); c.gridy++;
	    c.insets = r1Ins;
	    c.anchor = GridBagConstraints.LINE_START;
	    jlPhysicalFonts = new JList(slJapaneseFontName);
	    jlPhysicalFonts.setSelectedIndex(0);
	    JScrollPane jsBrush = new JScrollPane(jlPhysicalFonts);
	    jsBrush.setPreferredSize(new Dimension(200, 70));
	    c.fill = GridBagConstraints.BOTH; c.weighty = 1.0;
	    jpSrc.add(jsBrush, c);
	    c.fill = GridBagConstraints.HORIZONTAL; c.weighty = 0.0;
	    c.gridy++;
	}

	c.insets = r0Ins;
	String sTF = bTTFOnly ? "Use TrueType font file" : 
				"TrueTypeフォントファイルを使用する";
	jrbTTFontFile = new JRadioButton(sTF);
	jrbTTFontFile.setFocusable(false);
	if (bTTFOnly) jrbTTFontFile.setSelected(true);
	bg.add(jrbTTFontFile);
	jpSrc.add(jrbTTFontFile, c); c.gridy++;
	c.insets = r1Ins;
	jtfTTFontFile = new JTextField(25);
	// Read-only; only a successful parse in browseTTFontFile or setInitialValue fills it.
	jtfTTFontFile.setEditable(false);
	jpSrc.add(jtfTTFontFile, c);
	c.gridx++;
	c.insets = r0Ins;
	String sJ = bTTFOnly ? "..." : "…";
	jbBrowseTTFontFile = new JButton(sJ);
	jbBrowseTTFontFile.setFocusable(false);
	jbBrowseTTFontFile.addActionListener(this);
	jpSrc.add(jbBrowseTTFontFile, c);
	c.gridx = 0; c.gridy++;
	c.insets = r1Ins;
	// parseTTFFile fills it with one face name per font in the file; its selected index is the
	// sub-font number passed on.
	jcbTTFontSubName = new JComboBox();
	jcbTTFontSubName.setFocusable(false);
	jpSrc.add(jcbTTFontSubName, c);

	JPanel jpParam = null;
	JLabel jl;

	if (bParam)
	{
	    Insets cpcIns = new Insets(3, 10, 3, 5);
	    c.anchor = GridBagConstraints.CENTER;
	    c.gridx = 0; c.gridy = 0;
	    c.insets = cpcIns;
	    jpParam = new JPanel(new GridBagLayout());
	    jpParam.setBorder(new TitledBorder("Font Parameters"));

	    jl = new JLabel("サイズ：");
	    jpParam.add(jl, c); c.gridx++;
	    Object[] vSizes = new Object[30];
	    for (int i = 0; i < vSizes.length; i++) {
		vSizes[i] = String.valueOf(i + nSizeOffset);
	    }
	    jcbFontSize = new JComboBox(vSizes);
	    jcbFontSize.setFocusable(false);
	    // Index is nSize0 - 5 clamped to 0..29: 12 selects index 7 ("12"), 40 selects 29 ("34").
	    jcbFontSize.setSelectedIndex(
	    		 Math.min(Math.max(nSize0 - nSizeOffset, 0),
	    		 vSizes.length - 1));
	    c.weightx = 1.0;
	    jpParam.add(jcbFontSize, c); c.gridx++;

	    c.insets = cpcIns;
	    c.weightx = 0.0;
	    jl = new JLabel("アンチエイリアス：");
	    jpParam.add(jl, c); c.gridx++;
	    jcbTextAntialias = new JComboBox(V2CThreadStyle.slTextAntialiasLabel);
	    jcbTextAntialias.setFocusable(false);
	    jcbTextAntialias.setSelectedIndex(0);
	    Object[] aa = V2CThreadStyle.olTextAntialias;
	    for (int i = 0; i < aa.length; i++)
	    {
	    	// Matching is by reference; if no value matches, index 0 stays selected.
	    	if (aa[i] == vTextAntialias)
	    	{
	    	    jcbTextAntialias.setSelectedIndex(i);
	    	    break;
	    	}
	    }
	    c.weightx = 1.0;
	    jpParam.add(jcbTextAntialias, c); c.gridx++;
	    c.gridy++;
	    c.insets = cpcIns;
	    c.gridx = 0;
	    jl = new JLabel("行間：");
	    jpParam.add(jl, c); c.gridx++;
	    // Index 0 is the default label and index k means leading k-1 (0..20); the current leading
	    // L selects L+1 clamped, so -1 selects the default and 3 selects "3".
	    Object[] vLeading = new Object[22];
	    vLeading[0] = "デフォルト";
	    for (int i = 1; i < vLeading.length; i++) {
	    	vLeading[i] = String.valueOf(i - 1);
	    }
	    jcbLeading = new JComboBox(vLeading);
	    jcbLeading.setFocusable(false);
	    jcbLeading.setSelectedIndex(
	    		 Math.min(Math.max(V2CThreadStyle.getLeading() 
	    				 + 1, 0), vLeading.length - 1));
	    c.weightx = 1.0;
	    jpParam.add(jcbLeading, c); c.gridx++;
	    
	    c.gridx++;
	    c.gridy++;
	    c.insets = colIns;
	    c.gridx = 0; c.gridwidth = GridBagConstraints.REMAINDER;
	    jl = new JLabel("（サイズは" + (V2CApp.isMacintosh() ? "Cmd" : "Ctrl")
	    				 + "+Wheel回転により一時的に変更すること"
	    				 + "もできます）");
	    c.insets = colIns;
	    jpParam.add(jl, c); c.gridx++;
	}
	else if (bSystemFontOption)
	{
	    Insets cpcIns = new Insets(3, 10, 3, 5);
	    c.anchor = GridBagConstraints.WEST;
	    c.gridx = 0; c.gridy = 0;
	    c.insets = cpcIns;
	    jpParam = new JPanel(new GridBagLayout());
	    jpParam.setBorder(new TitledBorder("Font Parameters"));

	    jl = new JLabel("スケール（+1で1.2倍）：");
	    jpParam.add(jl, c); c.gridx++;
	    // Entries run from -3 to 3; the current scale plus 3, clamped to 0..6, picks the index,
	    // and getUIFontScale subtracts 3 again.
	    Object[] vSizes = new Object[7];
	    for (int i = 0; i < vSizes.length; i++) {
		vSizes[i] = String.valueOf(i - 3);
	    }
	    jcbFontScale = new JComboBox(vSizes);
	    jcbFontScale.setFocusable(false);
	    jcbFontScale.setSelectedIndex(
	    		 Math.min(Math.max(
	    				  V2CBaseFont.getUIFontScale() + 3, 0),
	    				  vSizes.length - 1));
	    jpParam.add(jcbFontScale, c); c.gridx++;
	    c.insets = colIns;
	}
	else
	{
	    Insets cpcIns = new Insets(3, 10, 3, 5);
	    c.anchor = GridBagConstraints.WEST;
	    c.gridx = 0; c.gridy = 0;
	    c.insets = cpcIns;
	    jpParam = new JPanel(new GridBagLayout());
	    jpParam.setBorder(new TitledBorder("Font Parameters"));

	    jcbAltFontSize = new JCheckBox("フォントサイズを16に固定する",
	    				   V2CThreadStyle.isAltSizeFixed());
	    jcbAltFontSize.setFocusable(false);
	    jpParam.add(jcbAltFontSize, c);
	    c.insets = colIns;
	}

	c.anchor = GridBagConstraints.LINE_END;
	c.gridx = 0; c.gridy = 0;
	JPanel jpSample = new JPanel(new GridBagLayout());
	jpSample.setBorder(new TitledBorder(bParam ? 
			  "サンプル（行間は反映されません）" :
			  "サンプル（スケールは反映されません）"
			  ));

	String sSample = 
"英大文字: ABCDEFGHIJKLMNOPQRSTUVWXYZ\n"+
"英小文字: abcdefghijklmnopqrstuvwxyz\n"+
"数字: 0123456789０１２３４５６７８９\n"+
"ひらがな: あかさたなはまやらわをん\n"+
"カタカナ: アカサタナハマヤラワヲン\n"+
"半角カナ: \uff71\uff76\uff7b\uff80\uff85\uff8a\uff8f\uff94\uff97\uff9c\uff66\uff9d\n"+
"単位記号: \u3303\u330d\u3314\u3318\u3322\u3323\u3326\u3327\u332b\u3336\u333b\u3349\u334a\u334d\u3351\u3357\u339c\u339d\u339e\u33c4\n" +
	"&hearts; ♥  &euro; \u8364";

	jtaSampleText = 
	    new AntialiasTextArea(this, sSample);
	// The sample starts in the first listed physical font at nSize0; TTF-only panels and empty
	// lists keep the text area's own font.
	if (!bTTFOnly && vFonts.size() > 0)
	    jtaSampleText.setFont(((Font)vFonts.get(0)).deriveFont((float)nSize0));
	JScrollPane jsSample = new JScrollPane(jtaSampleText);
	jsSample.setPreferredSize(new Dimension(300, 100));
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0; c.weighty = 1.0;
	jpSample.add(jsSample, c);
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0; c.weighty = 0.0;
	c.gridy++;
	jbApply = new JButton("Apply");
	jbApply.setFocusable(false);
	jbApply.addActionListener(this);
	c.fill = GridBagConstraints.HORIZONTAL;
	jpSample.add(jbApply, c);
	
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.BOTH;
	c.gridx = 0; c.gridy = 0;
	c.weighty = 1.0;
	add(jpSrc, c); c.gridy++;
	if (jpParam != null)
	{
	    c.weighty = 0.0;
	    add(jpParam, c);
	    c.weighty = 1.0; c.gridy++;
	}
	add(jpSample, c); c.gridy++;
	if (bSystemFontOption && V2CBaseFont.shouldAvoidFontUIResource())
	{
	    c.weighty = 0.0;
	    c.anchor = GridBagConstraints.CENTER;
	    c.fill = GridBagConstraints.NONE;
	    add(new JLabel("（変更は再起動後に有効）"), c);
	    c.anchor = GridBagConstraints.WEST;
	    c.weighty = 1.0; c.gridy++;
	}
    }

    /**
     * Order matters: if the JRE option exists and UI fonts are not set, it wins. Otherwise type 2
     * selects the file path and sub-font, and any other type selects the physical font whose
     * Japanese face name matches. With no match, the physical radio stays on and the list keeps
     * its earlier selection for the preview.
     */
    void setInitialValue(V2CBaseFont vCurFont)
    {
	if (jrbUseJRESetting != null &&
		!V2CBaseFont.getSetUIFonts())
	{
	    jrbUseJRESetting.setSelected(true);
	    applyFont();
	    return;
	}

	// type 2: font loaded from a TrueType file
	if (vCurFont.getType() != 2)
	{
	    jrbPhysicalFont.setSelected(true);
	    String sF = vCurFont.getFaceName(Locale.JAPANESE);
	    for (int i = 0; i < slJapaneseFontName.length; i++)
	    {
		if (sF.equals(slJapaneseFontName[i]))
		{
		    jlPhysicalFonts.setSelectedIndex(i);
		    jlPhysicalFonts.ensureIndexIsVisible(i);
		    applyFont();
		    return;
		}
	    }
	    applyFont();
	    return;
	}

	jrbTTFontFile.setSelected(true);
	jtfTTFontFile.setText(vCurFont.getTTFileName());
	// On a failed parse, or a stored sub-font index past the combo's items, it returns without
	// calling applyFont; the radio and path field stay set.
	if (!parseTTFFile(new File(vCurFont.getTTFileName()))) return;
	int nSub = vCurFont.getNTTFontNumber();
	if (jcbTTFontSubName.getItemCount() <= nSub) return;
	jcbTTFontSubName.setSelectedIndex(nSub);
	applyFont();
    }

    /**
     * Returns false without showing anything when no font list exists. Option 0 is OK. With
     * bResetrable, option 1 ("Alt") calls changeFont for "ThreadAlt" and returns false. Only OK
     * returns true; closing the window gives -1.
     */
    boolean showDialog(boolean bResetrable, String sLabel)
    {
	if (!isFontListReady()) return false;
	Object result = null;
	String[] opss;
	if (bResetrable) opss = new String[] { "OK", "Alt", "Cancel" };
	else opss = new String[] { "OK", "Cancel" };
	int oIntStatus;
	String wintitle = "Setting " + sLabel;
	if ((oIntStatus = JOptionPane.showOptionDialog(V2CMain.v2cMain,
						       this,
						wintitle,
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.PLAIN_MESSAGE,
						null,
						opss,
						opss[0])) == 1&& bResetrable)
	{
	    V2CBaseFont.changeFont("ThreadAlt", false);
	    return false;
	}
	return oIntStatus == 0;
    }

    /**
     * With force, every installed font is collected at once without filtering. Otherwise the
     * worker thread starts and a modal dialog with one stop button blocks until the thread hides
     * it or the button is pressed. Pressing the button interrupts the thread, and join waits for
     * it, so on return vFonts is either set or still null.
     */
    private void createFontList(boolean bForceCreateFontList)
    {
	if (bForceCreateFontList)
	{
	    Vector vf = new Vector();
	    Font[] fAll = 
		GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
	    for (int i = 0; i < fAll.length; i++) vf.add(fAll[i]);
	    vFonts = vf;
	    return;
	}
	Box vDrj = new Box(BoxLayout.Y_AXIS);
	vDrj.add(new JLabel("日本語フォントのチェック中：          "));
	final JLabel jFN = new JLabel(" ");
	vDrj.add(jFN);
	Thread t = new CreateFontThread(this, jFN);
	t.start();
	Object[] opss = { "中止" };
	JOptionPane ov = new JOptionPane(vDrj,
					 JOptionPane.INFORMATION_MESSAGE,
					 JOptionPane.DEFAULT_OPTION,
					 null,
					 opss,
					 null);
	jDialog = ov.createDialog(V2CMain.v2cMain, "Creating Font List");
	jDialog.show();
	jDialog.dispose();
	jDialog = null;
	// getValue returns the pressed option object itself, so an identity check tells whether the
	// stop button ended the dialog.
	if (ov.getValue() == opss[0]) t.interrupt();
	try { t.join(); } catch (InterruptedException ie) {}
    }

    /**
     * Keeps fonts whose name V2CBaseFont.isTTFontName rejects and that can display both 'A' and
     * '亜'. It then publishes the list to the static field and hides the panel's dialog.
     */
    static class CreateFontThread extends Thread
    {
	JLabel jLabel;
	long lNextSyncTime;
	final V2CBaseFontSettingPanel panel;

	CreateFontThread(V2CBaseFontSettingPanel panel, JLabel jfn)
	{
	    this.panel = panel;
	    jLabel = jfn;
	}

	public void run()
	{
	    Thread thisThread = Thread.currentThread();
	    Vector vf = new Vector();
	    Font[] fAll = 
		GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
	    for (int i = 0; i < fAll.length; i++) {
		// Checked before each font; returning early leaves vFonts unpublished.
		if (thisThread.isInterrupted()) return;
		final Font f = fAll[i];
		try {
		    // invokeAndWait updates the label on the event thread and waits, pacing the scan.
		    // Toolkit.sync runs at most once per 250 ms, and lNextSyncTime is only touched on the
		    // event thread.
		    EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			    jLabel.setText(
				f.getFontName(Locale.JAPANESE));
			    long cur = System.currentTimeMillis();
			    if (cur < lNextSyncTime) return;
			    lNextSyncTime = cur + 250L;
			    Toolkit.getDefaultToolkit().sync();
			}
		    });
		} catch (Exception e) { return; }

		if (!V2CBaseFont.isTTFontName(f.getFontName()) &&
		    f.canDisplay('A') && f.canDisplay('亜')
		   ) 
		{
		    vf.add(f);
		}
	    }
	    // Published only after the whole scan completes.
	    vFonts = vf;
	    EventQueue.invokeLater(new Runnable() {
		public void run() { // runs on the event dispatch thread
		    // Hiding the modal dialog lets show return in createFontList.
		    panel.jDialog.hide();
		}
	    });
	}
    }

    /**
     * Reads the first four bytes as a tag. A single font has its name read at offset 0. A
     * collection skips its four-byte version, reads the font count and that many offsets, and
     * reads a name at each. The combo is cleared and refilled only once every name is found, so a
     * failed parse leaves the old items. The file is closed in finally on every path.
     */
    boolean parseTTFFile(File fDefaultTT)
    {
	RandomAccessFile fTTF = null;
	try {
	    fTTF = new RandomAccessFile(fDefaultTT, "r");
	    int i = fTTF.readInt();
	    String[] slSubName;
	    switch (i) {
	    case 0x00010000: // TrueType
	    case 0x74727565: // 'true'
		String sSubName = findFontName(fTTF, 0);
		if (sSubName == null) return false;
		jcbTTFontSubName.removeAllItems();
		jcbTTFontSubName.addItem(sSubName);
		return true;
	    case 0x74746366: // 'ttcf': TrueType Collection
		fTTF.skipBytes(4);
		int nSub = fTTF.readInt();
		// A collection with more than 10 fonts is treated as a failure.
		if (nSub > 10) return false;
		int[] afOffset = new int[nSub];
		slSubName = new String[nSub];
		for (i = 0; i < slSubName.length; i++)
		    afOffset[i] = fTTF.readInt();
		for (i = 0; i < slSubName.length; i++)
		{
		    slSubName[i] = findFontName(fTTF, afOffset[i]);
		    if (slSubName[i] == null) return false;
		}
		jcbTTFontSubName.removeAllItems();
		for (i = 0; i < slSubName.length; i++)
		{
		    jcbTTFontSubName.addItem(slSubName[i]);
		}
		return true;
	    default:
		System.out.println("Unknown!");
		return false;
	    }
	} catch (IOException ioe) {
	    return false;
	} finally {
	    if (fTTF != null) try { fTTF.close(); } catch (IOException ioe2) {}
	}
    }

    /**
     * Reads the offset table at fFontOffset: version, table count, then skips searchRange,
     * entrySelector and rangeShift (6 bytes). Each 16-byte directory entry holds tag, checksum,
     * offset and length. On the 'name' tag it skips the checksum and passes offset and length on;
     * otherwise it skips the other 12 bytes. Returns null when no entry matches.
     */
    String findFontName(RandomAccessFile fTTF, int fFontOffset)
    	throws IOException
    {
	fTTF.seek(fFontOffset);
	fTTF.readInt(); // sfnt version
	int nTables = fTTF.readUnsignedShort();
	fTTF.skipBytes(6);
	for (int i = 0; i < nTables; i++)
	{
	    fTTF.read(bBuf);
	    if (Arrays.equals(bBuf, bName)) 
	    {
		fTTF.skipBytes(4);
		int offs = fTTF.readInt();
		int size = fTTF.readInt();
		return parseNameTable(fTTF, offs, size);
	    }
	    fTTF.skipBytes(12);
	}
	return null;
    }

    /**
     * Needs format 0, then reads the record count and string storage offset and walks 12-byte
     * records. The first record with language 0 and name ID 4 wins, read at offs + offsStr + soff
     * (1000 + 100 + 20 reads at 1120). The break is needed because that seek moves the pointer off
     * the records. The bytes are decoded with the platform default charset.
     */
    String parseNameTable(RandomAccessFile fTTF, int offs, int size)
    	throws IOException
    {
	fTTF.seek(offs);
	if (fTTF.readUnsignedShort() != 0)
	{
	    System.out.println("Font 'name' table format error !");
	    return null;
	}
	int count = fTTF.readUnsignedShort();
	int offsStr = fTTF.readUnsignedShort();
	String sSubName = null;
	for (int i = 0; i < count; i++)
	{
	    fTTF.readUnsignedShort(); // platform ID
	    fTTF.readUnsignedShort(); // encoding ID
	    int langid = fTTF.readUnsignedShort();
	    int nid = fTTF.readUnsignedShort();
	    int len = fTTF.readUnsignedShort();
	    int soff = fTTF.readUnsignedShort();
	    if (langid == 0x0000 && nid == 0x0004) // full font name
	    {
		// This local array hides the tag-buffer field, which stays four bytes long.
		byte[] bBuf = new byte[len];
		fTTF.seek(offs + offsStr + soff);
		fTTF.readFully(bBuf);
		sSubName = new String(bBuf);
		break;
	    }
	}
	return sSubName;
    }

    /**
     * The chooser starts at the path field's file, or else at the saved property path. A failed
     * parse shows an error and leaves the field, property and radio as they were; the combo has
     * already been refilled only when the parse succeeded.
     */
    void browseTTFontFile()
    {
	V2CProperty vUP = V2CMain.getUserProperty();
	JFileChooser jFC = new JFileChooser();
	String sLastFile = jtfTTFontFile.getText();
	if ((sLastFile == null || sLastFile.length() == 0) &&
		vUP != null)
	{
	    sLastFile = vUP.get(sLastTTFontFileKey);
	}
	if (sLastFile != null && sLastFile.length() > 0)
	{
	    jFC.setSelectedFile(new File(sLastFile));
	}
	jFC.addChoosableFileFilter(new TTFFilter());
	if (jFC.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
	File fDefaultTT = jFC.getSelectedFile();
	if (!parseTTFFile(fDefaultTT))
	{
	    V2CSwingUtil.showErrorMessage("Error in TTFile.");
	    return;
	}
	String sFN = fDefaultTT.toString();
	jtfTTFontFile.setText(sFN);
	if (vUP != null) vUP.put(sLastTTFontFileKey, sFN);
	jrbTTFontFile.setSelected(true);
    }

    /**
     * Directories are always accepted so the user can move between folders. Files need a name of
     * at least 5 characters ending in .ttf or .ttc in all lower or all upper case; a mixed-case
     * suffix such as ".Ttf" is rejected.
     */
    private static class TTFFilter extends FileFilter
    {
	public boolean accept(File f)
	{
	    if (f.isDirectory()) return true;
	    String sPath = f.getName();
	    if (sPath == null || sPath.length() < 5) return false;
	    if (sPath.endsWith(".ttf") || sPath.endsWith(".TTF") ||
		sPath.endsWith(".ttc") || sPath.endsWith(".TTC"))
	    {
		return true;
	    }
	    return false;
	}

	public String getDescription()
	{
	    return "TrueType Font Files (*.ttf; *.ttc)";
	}
    }

    /**
     * Does nothing when no font is selected. With size controls, the size is combo index + 5
     * (index 7 gives 12 pt), or nSize0 when nothing is selected, and the antialias hint is
     * refreshed; without them, nSize0 is used.
     */
    void applyFont()
    {
	Font f = getSelectedFont();
	if (f == null) return;
	int sz;
	if (bParam)
	{
	    sz = jcbFontSize.getSelectedIndex();
	    if (sz >= 0) sz += nSizeOffset;
	    else sz = nSize0;
	    vTextAntialias = getTextAntialiasing();
	} else sz = nSize0;

	f = f.deriveFont((float)sz);
	jtaSampleText.setFont(f);
    }

    /**
     * The file branch builds a font from the path and the combo's sub-font index; the physical
     * branch checks the list index against vFonts. When the JRE option is chosen, it returns null.
     */
    private Font getSelectedFont()
    {
	Font f = null;
	if (bTTFOnly || jrbTTFontFile.isSelected())
	{
	    String sTTF = jtfTTFontFile.getText();
	    if (sTTF == null || sTTF.length() == 0) return null;
	    int nSub = jcbTTFontSubName.getSelectedIndex();
	    f = V2CBaseFont.createFontFromFile(sTTF, nSub);
	}
	else if (jrbPhysicalFont.isSelected() &&
			jlPhysicalFonts.getSelectedIndex() >= 0 &&
			jlPhysicalFonts.getSelectedIndex() < vFonts.size())
	{
	    f = (Font)vFonts.get(jlPhysicalFonts.getSelectedIndex());
	}
	return f;
    }

    /**
     * Maps the combo index back to -3..3; 0 when no scale combo exists.
     */
    int getUIFontScale()
    {
	return jcbFontScale != null ? jcbFontScale.getSelectedIndex() - 3 : 0;
    }

    boolean getUseSystemFont()
    {
	if (jrbUseJRESetting == null) return false;
	return jrbUseJRESetting.isSelected();
    }

    V2CBaseFont getSelectedBaseFont()
    {
	return getSelectedBaseFont(null);
    }

    /**
     * File choices give the path plus sub-font index; physical choices give the font's
     * getFontName, not the Japanese label shown in the list. Returns null for the JRE option or an
     * empty path.
     */
    V2CBaseFont getSelectedBaseFont(String name)
    {
	V2CBaseFont bfResult = null;
	if (bTTFOnly || jrbTTFontFile.isSelected())
	{
	    String sTTF = jtfTTFontFile.getText();
	    if (sTTF == null || sTTF.length() == 0) return null;
	    int nSub = jcbTTFontSubName.getSelectedIndex();
	    bfResult = new V2CBaseFont(name, sTTF, nSub);
	}
	else if (jrbPhysicalFont.isSelected())
	{
	    Font f = (Font)vFonts.get(jlPhysicalFonts.getSelectedIndex());
	    bfResult = new V2CBaseFont(name, f.getFontName());
	}
	return bfResult;
    }

    /**
     * For example, index 7 gives 12; returns -1 without size controls or with no selection.
     */
    int getFontSize()
    {
	if (!bParam) return -1;
	int sz = jcbFontSize.getSelectedIndex();
	if (sz < 0) return -1;
	sz += nSizeOffset;
	return sz;
    }

    Object getTextAntialiasing()
    {
	if (!bParam) return null;
	// Index into V2CThreadStyle.olTextAntialias, whose order matches the labels in the combo.
	return V2CThreadStyle.olTextAntialias[jcbTextAntialias.getSelectedIndex()];
    }

    int getLeading()
    {
	if (!bParam) return -1;
	// Index 0, the default entry, gives -1.
	return jcbLeading.getSelectedIndex() - 1;
    }

    boolean isAltFontSizeFixed()
    {
	return jcbAltFontSize != null ? jcbAltFontSize.isSelected() : false;
    }

    public void actionPerformed(ActionEvent ae)
    {
	Object source = ae.getSource();

	if (source == jbBrowseTTFontFile) {
	    browseTTFontFile();
	} else if (source == jbApply) {
	    applyFont();
	}
    }

    public void stateChanged(ChangeEvent ce)
    {
	// Apply is disabled while the JRE default is chosen, since getSelectedFont then has no font to
	// preview.
	jbApply.setEnabled(!jrbUseJRESetting.isSelected());
    }
}
