/*
 * Builds and runs a settings dialog for the thread-view background image. The constructor lays out
 * a grid with a column of enable checkboxes, one per setting, next to input widgets seeded from a
 * V2CBackgroundImageSetting. It also adds a combo that picks which property level receives the
 * change. showDialog shows the panel in an option dialog and passes the chosen button index to
 * applyChanges, which writes or removes one property key per setting and then calls
 * V2CThreadPanel.imageChanged. The Browse button's action only fills the file field from a file
 * chooser.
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

//////////////////////////////////////////////////////////////////////////////
//  スレビュー背景画像の設定パネル
//////////////////////////////////////////////////////////////////////////////

public class V2CBackgroundImageSP
extends JPanel 
implements ActionListener
{
  /**
   * Indexes into slCBLabels and jcbLabels; each one is also the grid row of that setting's
   * checkbox and of its input widget, since both columns start at row 0 and advance one row per
   * entry.
   */
  static final int LABEL_FILE = 0;
  static final int LABEL_ANCHOR = 1;
  static final int LABEL_SIZESCALE = 2;
  static final int LABEL_TILING = 3;
  static final int LABEL_INTENSITYSCALE = 4;
  static final int LABEL_INTENSITYOFFSET = 5;
  static final int LABEL_MIRROR = 6;
  /**
   * Sizes both label arrays; a new setting needs an index below this, a label, a widget placed in
   * the matching row and its own branch in applyChanges.
   */
  static final int NLABEL = 7;
  static final String[] slCBLabels = new String[NLABEL];

  static {
    slCBLabels[LABEL_FILE] = "ファイル：";
    slCBLabels[LABEL_ANCHOR] = "アンカー：";
    slCBLabels[LABEL_SIZESCALE] = "拡大・縮小：";
    slCBLabels[LABEL_TILING] = "タイリング：";
    slCBLabels[LABEL_INTENSITYSCALE] = "強度のスケール [0-1]：";
    slCBLabels[LABEL_INTENSITYOFFSET] = "強度のオフセット [0-1]：";
    slCBLabels[LABEL_MIRROR] = "左右反転：";
  }

  /**
   * The setting the widgets were seeded from; applyChanges uses it only for its property key
   * names.
   */
  V2CBackgroundImageSetting vbisBGISetting;

  /**
   * Every checkbox starts checked; unchecking one makes applyChanges remove that setting's key
   * instead of writing the widget's value.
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
  JComboBox jcbSetLevel;

  static void showPanel(Component com, V2CProperty prop)
  {
    V2CBackgroundImageSP vbisp = new V2CBackgroundImageSP(prop);
    vbisp.showDialog(com, prop);
  }

  public V2CBackgroundImageSP(V2CProperty prop) 
  {
    // The setting is built without a thread panel, so it reads the property values but never loads
    // the image itself.
    this(new V2CBackgroundImageSetting(prop), prop);
  }

  public V2CBackgroundImageSP(V2CBackgroundImageSetting vbisbgi, V2CProperty prop)
  {
    super(new GridBagLayout());

    vbisBGISetting = vbisbgi;

    GridBagConstraints gbc;

    gbc = new GridBagConstraints();
    gbc.gridx = 0; gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.LINE_START;

    // The checkboxes fill rows 0 to 6 of column 0, which leaves gbc.gridy at 7 for the level
    // label.
    for (int i = 0; i < slCBLabels.length; i++) {
      JCheckBox jcb = new JCheckBox(slCBLabels[i], true);
      jcbLabels[i] = jcb;
      jcb.setFocusable(false);
      add(jcb, gbc);
      gbc.gridy++;
    }

    add(new JLabel("　　　　設定レベル："), gbc);

    // The Browse button goes in column 2 of row 0, and the file field is then added to column 1 of
    // the same row.
    gbc.gridx = 2; gbc.gridy = 0;
    jbBrowse = new JButton("参照…");
    jbBrowse.setFocusable(false);
    jbBrowse.addActionListener(this);
    add(jbBrowse, gbc);

    gbc.gridx = 1;
    jtfFile = new JTextField(vbisbgi.sFileName, 30);
    // Only the file field stretches horizontally; fill is reset right after so the later widgets
    // keep their preferred size.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(jtfFile, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy++;
    jcbAnchor = V2CSwingUtil.createComboBox(V2CBackgroundImageSetting.slAnchors);
    jcbAnchor.setFocusable(false);
    jcbAnchor.setMaximumRowCount(V2CBackgroundImageSetting.slAnchors.length);
    // nAnchor is 0 when the stored anchor is missing or matches no label, so the first anchor
    // entry is shown then.
    jcbAnchor.setSelectedIndex(vbisbgi.nAnchor);
    add(jcbAnchor, gbc);

    gbc.gridy++;
    jcbSizeScale = V2CSwingUtil.createComboBox(V2CBackgroundImageSetting.slScales);
    jcbSizeScale.setFocusable(false);
    jcbSizeScale.setMaximumRowCount(V2CBackgroundImageSetting.slScales.length);
    jcbSizeScale.setSelectedIndex(vbisbgi.nSizeScale);
    add(jcbSizeScale, gbc);

    gbc.gridy++;
    jcbTile = new JCheckBox("背景をタイリングして埋める", vbisbgi.bTiling);
    jcbTile.setFocusable(false);
    add(jcbTile, gbc);

    gbc.gridy++;

    // The same format drives both intensity fields and always shows two decimals, so 0.5 is
    // displayed as 0.50 with the locale's decimal separator.
    NumberFormat nfFloat = NumberFormat.getNumberInstance();
    nfFloat.setMinimumFractionDigits(2);
    nfFloat.setMaximumFractionDigits(2);

    jftfIntensityScale = new JFormattedTextField(nfFloat);
    jftfIntensityScale.setValue(new Float(vbisbgi.fIntensityScale));
    jftfIntensityScale.setColumns(6);
    jftfIntensityScale.setHorizontalAlignment(JTextField.RIGHT);
    add(jftfIntensityScale, gbc);

    gbc.gridy++;
    jftfIntensityOffset = new JFormattedTextField(nfFloat);
    jftfIntensityOffset.setValue(new Float(vbisbgi.fIntensityOffset));
    jftfIntensityOffset.setColumns(6);
    jftfIntensityOffset.setHorizontalAlignment(JTextField.RIGHT);
    add(jftfIntensityOffset, gbc);

    gbc.gridy++;
    jcbMirror = new JCheckBox("画像の左右を反転する", vbisbgi.bMirror);
    jcbMirror.setFocusable(false);
    add(jcbMirror, gbc);

    gbc.gridy++;
    // Reverses the level entries (the widest level first); the user-wide property has only one.
    // This must change together with the reversed index in applyChanges.
    String[] sl = prop.getLevelArray(true);
    String s;
    // Swaps from both ends toward the middle; with an odd count the middle entry stays put, and
    // with a single entry the loop does not run.
    for (int i = 0, j = sl.length - 1; i < j; i++, j--) {
      s = sl[i]; sl[i] = sl[j]; sl[j] = s;
    }

    jcbSetLevel = V2CSwingUtil.createComboBox(sl);
    jcbSetLevel.setFocusable(false);
    jcbSetLevel.setMaximumRowCount(sl.length);
    // Index 0 is the first entry after the reversal.
    jcbSetLevel.setSelectedIndex(0);
    add(jcbSetLevel, gbc);
    gbc.gridy++;
  }

  void showDialog(Component parentComponent, V2CProperty prop)
  {
    // showOptionDialog returns the position of the chosen option, which applyChanges reads as 0 OK
    // and 1 Clear; closing the dialog returns -1.
    Object[] sOptions = new String[] { " OK ", "Clear", "Cancel" };
    // Only on Windows-type platforms with a nonzero UI font scale are the strings swapped for the
    // objects from createJButtonForOptionPane.
    if (V2CApp.isWinType() && V2CBaseFont.getUIFontScale() != 0)
      sOptions = V2CSwingUtil.createJButtonForOptionPane((String[]) sOptions, true);
    int rval = JOptionPane.showOptionDialog(parentComponent, this, 
					    "背景画像の設定", 
					    JOptionPane.OK_CANCEL_OPTION, 
					    JOptionPane.PLAIN_MESSAGE,
					    null, 
					    sOptions, sOptions[0]);
    applyChanges(prop, rval);
  }

  /**
   * rval is the option chosen: 0 OK, 1 Clear; anything else changes nothing.
   */
  void applyChanges(V2CProperty prop, int rval)
  {
    // Case 1 falls through to case 0 on purpose, so Clear takes the same path as OK with bClear
    // set.
    boolean bClear = false;
    switch (rval) {
    case 1:
      bClear = true;
    case 0:
      break;
    default:
      return;
    }
    // This undoes the reversal made in the constructor. For example, with four levels combo
    // index 0 maps to getAncestor(3), and index 3 maps to getAncestor(0).
    prop = prop.getAncestor(jcbSetLevel.getItemCount() - 1 - jcbSetLevel.getSelectedIndex());

    // Each block below writes its key only when not clearing and its checkbox is checked, and
    // otherwise removes it, so Clear removes all seven keys at the chosen level.
    if (!bClear && jcbLabels[LABEL_FILE].isSelected()) {
      File fBGIFile = new File(jtfFile.getText());
      // A path that does not exist, such as empty text, leaves the stored file key as it was; an
      // existing file is stored through getV2CRelativePath, which createImageCache undoes with
      // parseV2CRelativePath.
      if (fBGIFile.exists()) {
	prop.put(vbisBGISetting.sBGImageKey,
		 V2CLocalFileHandler.getV2CRelativePath(fBGIFile));
      }
    } else {
      prop.remove(vbisBGISetting.sBGImageKey);
    }

    if (!bClear && jcbLabels[LABEL_ANCHOR].isSelected()) {
      int nAnchor = jcbAnchor.getSelectedIndex();
      // With nothing selected the index is -1, and the stored key is left unchanged.
      if (nAnchor >= 0) {
	// The label text itself is stored, and createImageCache turns it back into an index by an
	// exact string match.
	prop.put(vbisBGISetting.sBGIAnchorKey,
		 V2CBackgroundImageSetting.slAnchors[nAnchor]);
      }
    } else {
      prop.remove(vbisBGISetting.sBGIAnchorKey);
    }

    if (!bClear && jcbLabels[LABEL_SIZESCALE].isSelected()) {
      int nSize = jcbSizeScale.getSelectedIndex();
      if (nSize >= 0) {
	prop.put(vbisBGISetting.sBGIScaleKey,
		 V2CBackgroundImageSetting.slScales[nSize]);
      }
    } else {
      prop.remove(vbisBGISetting.sBGIScaleKey);
    }

    if (!bClear && jcbLabels[LABEL_TILING].isSelected()) {
      prop.putBoolean(vbisBGISetting.sBGITilingKey, jcbTile.isSelected());
    } else {
      prop.remove(vbisBGISetting.sBGITilingKey);
    }

    if (!bClear && jcbLabels[LABEL_INTENSITYSCALE].isSelected()) {
      float fScale = V2CSwingUtil.getFloat(jftfIntensityScale);
      prop.putFloat(vbisBGISetting.sBGIIntensityScaleKey, fScale);
    } else {
      prop.remove(vbisBGISetting.sBGIIntensityScaleKey);
    }

    if (!bClear && jcbLabels[LABEL_INTENSITYOFFSET].isSelected()) {
      float fOffset = V2CSwingUtil.getFloat(jftfIntensityOffset);
      prop.putFloat(vbisBGISetting.sBGIIntensityOffsetKey, fOffset);
    } else {
      prop.remove(vbisBGISetting.sBGIIntensityOffsetKey);
    }

    if (!bClear && jcbLabels[LABEL_MIRROR].isSelected()) {
      prop.putBoolean(vbisBGISetting.sBGIMirrorKey, jcbMirror.isSelected());
    } else {
      prop.remove(vbisBGISetting.sBGIMirrorKey);
    }

    // Runs after every key has been written or removed, whether OK or Clear was chosen.
    V2CThreadPanel.imageChanged();
  }

  /**
   * jbBrowse is the only component this panel listens to, so every event here is treated as a
   * Browse click.
   */
  public void actionPerformed(ActionEvent ae)
  {
    JFileChooser fc = V2CSwingUtil.createFileChooser();
    boolean bCurrentSet = false;
    String s = jtfFile.getText();

    // When the field names an existing file the chooser opens on it; otherwise it opens in the
    // last image save folder.
    if (s != null && s.length() > 0) {
      File f = new File(s);
      if (f.isFile()) {
	fc.setSelectedFile(f);
	bCurrentSet = true;
      }
    }

    if (!bCurrentSet) {
      fc.setCurrentDirectory(V2CLink.getLastImageSaveDir());
    }

    int rval = fc.showOpenDialog(this);
    // Cancelling the chooser leaves the file field unchanged.
    if (rval != JFileChooser.APPROVE_OPTION) return;

    jtfFile.setText(fc.getSelectedFile().getAbsolutePath());
  }

}
