/*
 * Builds the settings panel for the program table. It has a leading checkbox and a titled group
 * holding one column of station checkboxes per outer index of the name array, with one row per
 * station. showDialog runs an OK/Cancel dialog. Only on OK does it write each checkbox state back
 * into the enabled-flags array given to the constructor, so the caller's array is changed in
 * place.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class V2CAnimeProgSP extends JPanel
{
  /**
   * This is the caller's array, not a copy. showDialog overwrites its entries on OK.
   */
  boolean[][] bllEnabledST;
  JCheckBox jcbUseSKHAnimeProg;
  /**
   * Despite the name, a selected box means the station is enabled. showDialog stores isSelected
   * directly into the enabled flags.
   */
  JCheckBox[][] jcbllDisabledStations;

  public V2CAnimeProgSP(boolean bOnStartup,
                        String[][][] sllLocalName, boolean[][] bllEnabledST)
  {
    super(new GridBagLayout());
    this.bllEnabledST = bllEnabledST;
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = gbc.gridy = 0;
    gbc.insets = new Insets(10, 5, 1, 5);

    JCheckBox jcb = new JCheckBox("2ch\u30a2\u30cb\u30e1\u30b5\u30ed\u30f3\u677f\u3068\u30a2\u30cb\u7279\u306a\u3093\u3067\u3082\u677f" +
                                  "\u306e\u30a2\u30cb\u30e1\u653e\u6620\u6642\u9593\u30b9\u30ec\u3067\u756a\u7d44\u8868\u3092\u7740\u8272\u3059\u308b", bOnStartup);
    jcbUseSKHAnimeProg = jcb;
    jcb.setFocusable(false);
    add(jcb, gbc);
    gbc.gridy++;

    JPanel jpST = new JPanel(new GridBagLayout());
    jpST.setBorder(new TitledBorder("\u653e\u9001\u5c40\u9078\u629e"));

    GridBagConstraints gbcST = new GridBagConstraints();
    gbcST.anchor = GridBagConstraints.NORTH;
    gbcST.gridx = gbcST.gridy = 0;
    gbcST.insets = new Insets(5, 10, 5, 10);

    // For each outer index, bllEnabledST[nPref] must have at least as many entries as
    // sllLocalName[nPref] has stations.
    JCheckBox[][] jcbllDisabled = new JCheckBox[sllLocalName.length][];
    jcbllDisabledStations = jcbllDisabled;
    for(int nPref = 0; nPref < sllLocalName.length; ++nPref) {
      String[][] sllName = sllLocalName[nPref];
      boolean[] bEnabledStations = bllEnabledST[nPref];
      final JCheckBox[] jcbDisabledStations = new JCheckBox[sllName.length];
      jcbllDisabled[nPref] = jcbDisabledStations;

      JPanel jpStations = new JPanel(new GridBagLayout());
      GridBagConstraints gbcStation = new GridBagConstraints();
      gbcStation.anchor = GridBagConstraints.WEST;
      gbcStation.gridx = gbcStation.gridy = 0;

      for(int nStation = 0; nStation < sllName.length; ++nStation) {
        String[] sName = sllName[nStation];
        // Each station is labelled with the last string of its name array, so every name array
        // must be non-empty.
        JCheckBox jcbStation = new JCheckBox(sName[sName.length - 1],
                                             bEnabledStations[nStation]);
        jcbStation.setFocusable(false);
        jcbDisabledStations[nStation] = jcbStation;
        jpStations.add(jcbStation, gbcStation);
        ++gbcStation.gridy;
      }

      // Groups sit side by side in columns that advance along gridx, while their stations stack
      // down gridy inside each group.
      jpST.add(jpStations, gbcST);
      ++gbcST.gridx;
    }

    gbc.anchor = GridBagConstraints.CENTER;
    add(jpST, gbc);
    ++gbc.gridy;
  }

  boolean showDialog()
  {
    if(!V2CSwingUtil.showOKCancelDialog(this, "\u30a2\u30cb\u30e1\u756a\u7d44\u8868\u306e\u8a2d\u5b9a"))
      return false;

    boolean[][] bllEnabledST = this.bllEnabledST;
    JCheckBox[][] jcbllDisabledStations = this.jcbllDisabledStations;

    // The loop follows bllEnabledST's lengths, so the checkbox array built from sllLocalName must
    // match it at both levels.
    for(int nPart = 0; nPart < bllEnabledST.length; ++nPart) {
      boolean[] bEnabledStations = bllEnabledST[nPart];
      JCheckBox[] jcbDisablesStations = jcbllDisabledStations[nPart];

      for(int nStation = 0; nStation < bEnabledStations.length; ++nStation)
        bEnabledStations[nStation] = jcbDisablesStations[nStation].isSelected();
    }

    return true;
  }

  boolean useSKHAnimeProg() { return jcbUseSKHAnimeProg.isSelected(); }
}
