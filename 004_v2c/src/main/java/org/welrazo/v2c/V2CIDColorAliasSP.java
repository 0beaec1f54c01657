/*
 * Builds the settings panel for one ID's or auxiliary info's highlight: background colour, alias,
 * new-post sound with weight, tab image, avatar icon and expiry days. The constructor looks up the
 * existing item, either board-specific or the default template when no ID is given, and prefills
 * each row from it. showDialog then shows the panel in an OK/Cancel dialog. On OK it reads the
 * rows whose checkbox is ticked and writes them back into that same item through setProps.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public class V2CIDColorAliasSP {

  /**
   * Upper bound of the expiry spinner; stored values above it are clamped when shown.
   */
  private static final int nMaxExpireDays = 9999;
  private static int nLastExpireDays = V2CIDHighlightItem.nHLIDEx;

  /**
   * bDef is true when no ID was passed, meaning the default template is edited; bID selects ID
   * rather than auxiliary info.
   */
  final boolean bDef, bID;
  final V2CIDHighlightItem vIDHighlightItem;
  final JPanel jPanel;

  JCheckBox jcbColor;
  V2CColorSelectButton csbColor;
  JCheckBox jcbAlias;
  JTextField jtfAlias;
  JCheckBox jcbPlaySound;
  JComboBox jcbSound;
  JSpinner jsSoundWeight;
  JCheckBox jcbTabImage;
  V2CTabImageSP vTabImageSP;
  JCheckBox jcbShowAvatar;
  JComboBox jcbAvatar;
  JSpinner jsExpireDays;

  public V2CIDColorAliasSP(boolean bID) {
    this(null, null, bID);
  }

  public V2CIDColorAliasSP(V2CBoardItem vBoardItem, String sID, boolean bID) {
    // For IDs the lookup key is normalised with toIDForDupCheck2 first, so variants of one ID
    // share a single item.
    this.bDef = sID == null;
    V2CIDHighlightItem vItem = bDef ? V2CIDHighlightItem.getDefault(bID) :
      vBoardItem.getIDHighlightColorItem(bID ? V2CResItem.toIDForDupCheck2(sID) : sID,
          bID);
    // With no stored item, a fresh one seeded from the user-property default template is used.
    if (vItem == null)
      vItem = V2CIDHighlightItem.createDefault(sID, bID);
    this.vIDHighlightItem = vItem;
    final JPanel jPanel = new JPanel(new GridBagLayout());
    this.jPanel = jPanel;
    this.bID = bID;
    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    gbc.insets = new Insets(4, 4, 4, 4);
    Color vColor = vIDHighlightItem.vHighlightColor;
    JCheckBox jcbColor = new JCheckBox("背景色： ", vColor != null);
    this.jcbColor = jcbColor;
    jcbColor.setFocusable(false);
    jPanel.add(jcbColor, gbc);
    gbc.gridx++;
    // An unset colour leaves the checkbox unticked, but the button is still preset to the last
    // highlight colour used (or yellow), so ticking it gives a sensible start.
    if (vColor == null) {
      vColor = V2CAbstractThreadPanel.vLastIDHighLightColor;
      if (vColor == null)
        vColor = Color.YELLOW;
    }
    V2CColorSelectButton csbColor = new V2CColorSelectButton(vColor);
    this.csbColor = csbColor;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    jPanel.add(csbColor, gbc);
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy++;

    String sIDAlias = vIDHighlightItem.vIDAlias;
    JCheckBox jcbAlias = new JCheckBox("別名： ", sIDAlias != null);
    this.jcbAlias = jcbAlias;
    jcbAlias.setFocusable(false);
    jPanel.add(jcbAlias, gbc);
    gbc.gridx++;
    // With no alias the field shows the ID itself; setProps later drops an alias equal to the ID.
    JTextField jtfAlias = new V2CTextField(
        sIDAlias != null ? sIDAlias : sID, 20);
    this.jtfAlias = jtfAlias;
    jtfAlias.selectAll();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    jPanel.add(jtfAlias, gbc);
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy++;

    String a[] = V2CSoundUtil.createSoundFileListForSetting();
    // More than one entry is required because the first entry is removed below, so a list of
    // length 1 leaves nothing selectable.
    boolean bEnable = a.length > 1;
    String sSoundName = bEnable ? vIDHighlightItem.getSoundName() : null;
    this.jcbPlaySound = V2CSwingUtil.addCheckBox("新着音：", sSoundName != null,
        jPanel, gbc, false);
    gbc.gridwidth = 2;
    if (bEnable) {
      JComboBox jcbSound = V2CSwingUtil.createComboBox(a);
      this.jcbSound = jcbSound;
      jcbSound.setFocusable(false);
      // After removing the first entry, the first remaining sound is selected, then replaced by
      // the saved sound if one exists.
      jcbSound.removeItemAt(0);
      if (jcbSound.getItemCount() > 0) {
        jcbSound.setSelectedIndex(0);
        if (sSoundName != null)
          jcbSound.setSelectedItem(sSoundName);
      }
      jPanel.add(jcbSound, gbc);
      gbc.gridwidth = 1;
      gbc.gridx += 2;

      jPanel.add(new JLabel(" ｳｪｲﾄ（0≦n≦9）："), gbc);
      gbc.gridx++;
      JSpinner jsSoundWeight = V2CSwingUtil.createIntSpinner(
          vIDHighlightItem.getSoundWeight(), 0, 9);
      this.jsSoundWeight = jsSoundWeight;
      jPanel.add(jsSoundWeight, gbc);
    } else {
      // With no sounds, jcbSound and jsSoundWeight stay null; the checkbox is forced off and
      // disabled so showDialog never reads them.
      jcbPlaySound.setSelected(false);
      jcbPlaySound.setEnabled(false);
      JLabel jl = new JLabel("（選択可能な音がありません）");
      jl.setEnabled(false);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      jPanel.add(jl, gbc);
      gbc.gridwidth = 1;
    }

    gbc.gridx = 0;
    gbc.gridy++;
    this.jcbTabImage = V2CSwingUtil.addCheckBox("新着タブ画像：",
        vIDHighlightItem.isTabImageSet(), jPanel, gbc, false);
    // The tab-image sub-panel is built from the item so it starts on the item's current image.
    this.vTabImageSP = new V2CTabImageSP(vIDHighlightItem, false);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    if (vTabImageSP.isImageAvailable())
      jPanel.add(vTabImageSP.getPanel(), gbc);
    else {
      jcbTabImage.setSelected(false);
      jcbTabImage.setEnabled(false);
      final JLabel jl = new JLabel("（選択可能なタブ画像がありません）");
      jl.setEnabled(false);
      jPanel.add(jl, gbc);
    }
    gbc.gridwidth = 1;

    gbc.gridx = 0;
    gbc.gridy++;
    // The sound list array is reused for the avatar directory listing, with the same more-than-one
    // rule.
    bEnable = (a = V2CLocalFileHandler.listAvatarDir()).length > 1;
    final String sAvatarName = bEnable ? vIDHighlightItem.getAvatarName() : null;
    this.jcbShowAvatar = V2CSwingUtil.addCheckBox("アイコン：",
        sAvatarName != null, jPanel, gbc, false);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    if (bEnable) {
      final JComboBox jcbAvatar = this.jcbAvatar = V2CSwingUtil.createComboBox(a);
      jcbAvatar.setFocusable(false);
      jcbAvatar.removeItemAt(0);
      if (jcbAvatar.getItemCount() > 0) {
        jcbAvatar.setSelectedIndex(0);
        if (sAvatarName != null) {
          jcbAvatar.setSelectedItem(sAvatarName);
        }
      }
      jPanel.add(jcbAvatar, gbc);
    } else {
      jcbShowAvatar.setEnabled(false);
      jcbShowAvatar.setSelected(false);
      final JLabel jl = new JLabel("（選択可能なアイコンがありません）");
      jl.setEnabled(false);
      jPanel.add(jl, gbc);
    }
    gbc.gridwidth = 1;

    gbc.gridx = 0; gbc.gridy++;
    int nEx = vIDHighlightItem.nExpireDays;
    gbc.anchor = GridBagConstraints.EAST;
		jPanel.add(new JLabel("有効期間： "), gbc);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx++;
    // Stored days are clamped into 0..9999 for display, e.g. 12000 shows as 9999 and -5 as 0.
    JSpinner jsExpireDays = V2CSwingUtil.createIntSpinner(Math.max(0,
          Math.min(nEx, nMaxExpireDays)), 0, nMaxExpireDays);
    this.jsExpireDays = jsExpireDays;
    jPanel.add(jsExpireDays, gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridx++;
    gbc.weightx = 1.0D;
    jPanel.add(new JLabel("日 （0で無期限）"), gbc);
  }

  /**
   * Returns null on Cancel; on OK it returns the same item instance, already updated.
   */
  V2CIDHighlightItem showDialog() {
    final JPanel jPanel = this.jPanel;
    String s = (bID ? "ID" : "補助情報") + "の背景色・別名設定";
    if (!V2CSwingUtil.showOKCancelDialog(jPanel, s))
      return null;

    final Color vHighlightColor = jcbColor.isSelected() ?
      csbColor.getColor() : null;
    final String sAlias = jcbAlias.isSelected() ?
      jtfAlias.getText() : null;
    final String sSound = jcbPlaySound.isSelected() ?
      (String)jcbSound.getSelectedItem() : null;
    // Weight falls back to 0 when the sound row was built without a spinner.
    final int iSoundWeight = jsSoundWeight != null ?
      V2CSwingUtil.getInt(jsSoundWeight) : 0;
    int nExpireDays = V2CSwingUtil.getInt(jsExpireDays);
    // Passing null when unticked makes setProps clear the tab image.
    V2CTabImageSP vTabImageSP = jcbTabImage.isSelected() ? this.vTabImageSP : null;
    String sAvatarName = jcbShowAvatar.isSelected() ?
      (String)jcbAvatar.getSelectedItem() : null;

    vIDHighlightItem.setProps(vHighlightColor, sAlias,
        sSound, iSoundWeight, vTabImageSP, sAvatarName, nExpireDays);
    return vIDHighlightItem;
  }
}
