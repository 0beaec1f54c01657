/*
 * Builds a Swing form for editing background image settings and writes the choices into one level
 * of a V2CProperty chain. The constructor lays out a grid with a checkbox per setting in column 0,
 * its editor in column 1 and a browse button in column 2. showDialog shows the form in an option
 * dialog and, after OK or Clear, stores or removes each setting's key on the chosen ancestor
 * property, then calls V2CThreadPanel.imageChanged(). actionPerformed fills the file field from a
 * file chooser.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CBackgroundImageSettingPanel extends JPanel implements ActionListener {

	/**
	 * Each index selects both a label in slCBLabels and a checkbox in jcbLabels, and also the grid
	 * row holding that setting's editor; NLABEL is the count, so the level row sits at row NLABEL.
	 */
	static final int LABEL_FILE = 0;
	static final int LABEL_ANCHOR = 1;
	static final int LABEL_SIZESCALE = 2;
	static final int LABEL_TILING = 3;
	static final int LABEL_INTENSITYSCALE = 4;
	static final int LABEL_INTENSITYOFFSET = 5;
	static final int LABEL_MIRROR = 6;
	static final int NLABEL = 7;

	/**
	 * Filled by the static block below before any panel is built, one entry per LABEL_* index.
	 */
	static final String[] slCBLabels = new String[NLABEL];
	static {
		slCBLabels[LABEL_FILE         ] = "\u30d5\u30a1\u30a4\u30eb\uff1a";
		slCBLabels[LABEL_ANCHOR       ] = "\u30a2\u30f3\u30ab\u30fc\uff1a";
		slCBLabels[LABEL_SIZESCALE    ] = "\u62e1\u5927\u30fb\u7e2e\u5c0f\uff1a";
		slCBLabels[LABEL_TILING       ] = "\u30bf\u30a4\u30ea\u30f3\u30b0\uff1a";
		slCBLabels[LABEL_INTENSITYSCALE] = "\u5f37\u5ea6\u306e\u30b9\u30b1\u30fc\u30eb [0-1]\uff1a";
		slCBLabels[LABEL_INTENSITYOFFSET] = "\u5f37\u5ea6\u306e\u30aa\u30d5\u30bb\u30c3\u30c8 [0-1]\uff1a";
		slCBLabels[LABEL_MIRROR       ] = "\u5de6\u53f3\u53cd\u8ee2\uff1a";
	}

	/**
	 * Reads the current setting from vpLocal, so the editors start from the stored values; any
	 * changes are applied inside showDialog.
	 */
	static void showPanel(Component compParent, V2CProperty vpLocal) {
		V2CBackgroundImageSettingPanel vpanel = new V2CBackgroundImageSettingPanel(vpLocal);
		vpanel.showDialog(compParent, vpLocal);
	}

	/**
	 * Supplies the editors' initial values; it is read only in the constructor.
	 */
	V2CBackgroundImageSetting vbisBGISetting;

	/**
	 * A checked box makes showDialog write that setting, and an unchecked box makes it remove the
	 * key; all boxes start checked.
	 */
	JCheckBox[] jcbLabels = new JCheckBox[NLABEL];

	JButton jbBrowse;
	JTextField jtfFile;
	JComboBox jcbAnchor;
	JComboBox jcbSizeScale;
	JCheckBox jcbTile;
	JFormattedTextField jftfIntensityScale;
	JFormattedTextField jftfIntensityOffset;
	JCheckBox jcbMirror;
	/**
	 * Its selected index is passed to getAncestor to pick the property level that receives the
	 * writes.
	 */
	JComboBox jcbSetLevel;

	public V2CBackgroundImageSettingPanel(V2CProperty vpLocal) {
		this(new V2CBackgroundImageSetting(vpLocal), vpLocal);
	}

	/**
	 * Editors are added in LABEL_* order starting at row 0, and each ++c.gridy moves down one row,
	 * so editor i lines up with checkbox i.
	 */
	public V2CBackgroundImageSettingPanel(V2CBackgroundImageSetting vbisBGISetting, V2CProperty vpLocal) {
		super(new GridBagLayout());

		this.vbisBGISetting = vbisBGISetting;

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.anchor = GridBagConstraints.LINE_START;

		for(int i = 0; i < slCBLabels.length; ++i) {
			JCheckBox jcb = new JCheckBox(slCBLabels[i], true);
			jcb.setFocusable(false);
			this.jcbLabels[i] = jcb;
			add(jcb, c);
			c.gridy++;
		}
		// After the loop c.gridy equals NLABEL (7), so this label shares row 7 with jcbSetLevel:
		// file 0, anchor 1, scale 2, tile 3, intensity scale 4, offset 5, mirror 6, level 7.
		add(new JLabel("\u3000\u3000\u3000\u3000\u8a2d\u5b9a\u30ec\u30d9\u30eb\uff1a"), c);

		c.gridx = 2; c.gridy = 0;
		jbBrowse = new JButton("\u53c2\u7167\u2026");
		jbBrowse.setFocusable(false);
		jbBrowse.addActionListener(this);
		add(jbBrowse, c);

		// gridy is still 0, so the text field shares the first row with the browse button.
		// Horizontal fill applies only to this field and is reset so later editors keep their
		// preferred width.
		c.gridx = 1;
		jtfFile = new JTextField(vbisBGISetting.sFileName, 30);
		c.fill = GridBagConstraints.HORIZONTAL;
		add(jtfFile, c);
		c.fill = GridBagConstraints.NONE;

		++c.gridy;
		jcbAnchor = V2CSwingUtil.createComboBox(V2CBackgroundImageSetting.slAnchors);
		jcbAnchor.setFocusable(false);
		jcbAnchor.setMaximumRowCount(V2CBackgroundImageSetting.slAnchors.length);
		// JComboBox throws IllegalArgumentException if nAnchor is below -1 or not less than
		// slAnchors.length.
		jcbAnchor.setSelectedIndex(vbisBGISetting.nAnchor);
		add(jcbAnchor, c);

		++c.gridy;
		jcbSizeScale = V2CSwingUtil.createComboBox(V2CBackgroundImageSetting.slScales);
		jcbSizeScale.setFocusable(false);
		jcbSizeScale.setMaximumRowCount(V2CBackgroundImageSetting.slScales.length);
		jcbSizeScale.setSelectedIndex(vbisBGISetting.nSizeScale);
		add(jcbSizeScale, c);

		++c.gridy;
		jcbTile = new JCheckBox("\u80cc\u666f\u3092\u30bf\u30a4\u30ea\u30f3\u30b0\u3057\u3066\u57cb\u3081\u308b", vbisBGISetting.bTiling);
		jcbTile.setFocusable(false);
		add(jcbTile, c);

		++c.gridy;
		// Both intensity fields share this format with exactly two fraction digits and locale
		// separators, so 0.5 shows as 0.50 in an English locale.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		jftfIntensityScale = new JFormattedTextField(nf);
		jftfIntensityScale.setValue(new Float(vbisBGISetting.fIntensityScale));
		jftfIntensityScale.setColumns(6);
		jftfIntensityScale.setHorizontalAlignment(JTextField.RIGHT);
		add(jftfIntensityScale, c);

		++c.gridy;
		jftfIntensityOffset = new JFormattedTextField(nf);
		jftfIntensityOffset.setValue(new Float(vbisBGISetting.fIntensityOffset));
		jftfIntensityOffset.setColumns(6);
		jftfIntensityOffset.setHorizontalAlignment(JTextField.RIGHT);
		add(jftfIntensityOffset, c);

		++c.gridy;
		jcbMirror = new JCheckBox("\u753b\u50cf\u306e\u5de6\u53f3\u3092\u53cd\u8ee2\u3059\u308b", vbisBGISetting.bMirror);
		jcbMirror.setFocusable(false);
		add(jcbMirror, c);

		++c.gridy;
		String[] sLevels = vpLocal.getLevelArray(true);
		this.jcbSetLevel = V2CSwingUtil.createComboBox(sLevels);
		jcbSetLevel.setFocusable(false);
		jcbSetLevel.setMaximumRowCount(sLevels.length);
		jcbSetLevel.setSelectedIndex(0);
		add(jcbSetLevel, c);
		++c.gridy;
	}

	void showDialog(Component compParent, V2CProperty vpLocal) {
		// showOptionDialog returns the index of the pressed button (0 OK, 1 Clear, 2 Cancel), or
		// -1 when the dialog is closed. Cancel and close reach the default branch and change
		// nothing.
		Object[] oButtons = {" OK ", "Clear", "Cancel"};

		int nRet = JOptionPane.showOptionDialog(compParent, this, "Set Background Image",  JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, oButtons, oButtons[0]);
		boolean bClear = false;
		switch(nRet) {
			case 0:
				bClear = false;
				break;
			case 1:
				bClear = true;
				break;
			default:
				return;
		}

		V2CProperty vpAncestor = vpLocal.getAncestor(jcbSetLevel.getSelectedIndex());

		// Each setting follows the same rule: write on OK with its box checked, otherwise remove
		// the key, so Clear removes all seven keys. A path that does not exist writes nothing and
		// leaves any earlier value in place.
		if(!bClear && jcbLabels[LABEL_FILE].isSelected()) {
			File file = new File(jtfFile.getText());
			if(file.exists())
				vpAncestor.put(V2CBackgroundImageSetting.sBGImageKey, V2CLocalFileHandler.getV2CRelativePath(file));
		} else {
			vpAncestor.remove(V2CBackgroundImageSetting.sBGImageKey);
		}

		if(!bClear && jcbLabels[LABEL_ANCHOR].isSelected()) {
			int nAnchor = jcbAnchor.getSelectedIndex();
			// An index of -1 means no selection; the key is then neither written nor removed.
			if(nAnchor >= 0)
				vpAncestor.put(V2CBackgroundImageSetting.sBGIAnchorKey, V2CBackgroundImageSetting.slAnchors[nAnchor]);
		} else {
			vpAncestor.remove(V2CBackgroundImageSetting.sBGIAnchorKey);
		}

		if(!bClear && jcbLabels[LABEL_SIZESCALE].isSelected()) {
			int nSizeScale = jcbSizeScale.getSelectedIndex();
			if(nSizeScale >= 0)
				vpAncestor.put(V2CBackgroundImageSetting.sBGIScaleKey, V2CBackgroundImageSetting.slScales[nSizeScale]);
		} else {
			vpAncestor.remove(V2CBackgroundImageSetting.sBGIScaleKey);
		}

		if(!bClear && jcbLabels[LABEL_TILING].isSelected()) {
			vpAncestor.putBoolean(V2CBackgroundImageSetting.sBGITilingKey, jcbTile.isSelected());
		} else {
			vpAncestor.remove(V2CBackgroundImageSetting.sBGITilingKey);
		}

		if(!bClear && jcbLabels[LABEL_INTENSITYSCALE].isSelected()) {
			// V2CSwingUtil.getFloat converts the field's value; nothing in this method checks its
			// range.
			float fIntensityScale = V2CSwingUtil.getFloat(jftfIntensityScale);
			vpAncestor.putFloat(V2CBackgroundImageSetting.sBGIIntensityScaleKey, fIntensityScale);
		} else {
			vpAncestor.remove(V2CBackgroundImageSetting.sBGIIntensityScaleKey);
		}

		if(!bClear && jcbLabels[LABEL_INTENSITYOFFSET].isSelected()) {
			float fIntensityOffset = V2CSwingUtil.getFloat(jftfIntensityOffset);
			vpAncestor.putFloat(V2CBackgroundImageSetting.sBGIIntensityOffsetKey, fIntensityOffset);
		} else {
			vpAncestor.remove(V2CBackgroundImageSetting.sBGIIntensityOffsetKey);
		}

		if(!bClear && jcbLabels[LABEL_MIRROR].isSelected()) {
			vpAncestor.putBoolean(V2CBackgroundImageSetting.sBGIMirrorKey, jcbMirror.isSelected());
		} else {
			vpAncestor.remove(V2CBackgroundImageSetting.sBGIMirrorKey);
		}

		// Runs after every OK or Clear, even if no key changed.
		V2CThreadPanel.imageChanged();
	}

	/**
	 * Only jbBrowse registers this listener. The chooser opens on the current file when the text
	 * names an existing regular file, and otherwise in V2CLink.getImageSaveDir(null). Cancelling
	 * leaves the text as it was; an approved choice replaces it with the absolute path.
	 */
	public void actionPerformed(ActionEvent ae) {
		JFileChooser jfc = new JFileChooser();
		File curFile = null;
		String sCurFile = jtfFile.getText();
		if(sCurFile != null && sCurFile.length() > 0)
			curFile = new File(sCurFile);
		boolean bUseCurFile = false;
		if(curFile != null && curFile.isFile()) {
			jfc.setSelectedFile(curFile);
			bUseCurFile = true;
		}
		if(!bUseCurFile)
			jfc.setCurrentDirectory(V2CLink.getImageSaveDir(null));
		if(jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		jtfFile.setText(jfc.getSelectedFile().getAbsolutePath());
	}
}
