/*
 * Holds ten thread labels, each with an index, colour, text and protect flag, in a static cache
 * that getLabels builds lazily from the user property ThreadLabel.Labels, filling unsaved indices
 * with defaults. setThreadLabel lets a V2CThreadLabelSP dialog edit copies, and if it returns
 * true, postConfig installs the result, saves it and repaints tab colours and the main window.
 */
package org.welrazo.v2c;

import java.awt.Color;

public class V2CThreadLabel {
  static final int STYLECOUNT = 10;
  private static final String sLabelsKey = "ThreadLabel.Labels";
  private static V2CThreadLabel[] vlThreadLabel;
  final int iIndex;
  Color cColor;
  String sLabel;
  boolean bProtected;

  // static methods

  static void setThreadLabel() {
    V2CThreadLabelSP vtlSP = createThreadLabelSP();
    if (vtlSP.showDialog()) {
      postConfig(vtlSP);
    }
  }

  static V2CThreadLabelSP createThreadLabelSP() {
    V2CThreadLabel[] sourceThreadLabels = getLabels();
    int nThreadLabels = sourceThreadLabels.length;
    V2CThreadLabel[] threadLabels = new V2CThreadLabel[nThreadLabels];
    for (int i=0; i<nThreadLabels; i++) {
      threadLabels[i] = new V2CThreadLabel(sourceThreadLabels[i]);
    }
    V2CThreadLabelSP vtlSP = new V2CThreadLabelSP(threadLabels);
    return vtlSP;
  }

  static void postConfig(V2CThreadLabelSP vtlSP) {
    // The auto-create setting is applied even when the dialog gives no label result.
    V2CThreadPanel.setAutoCreateThreadLabel(vtlSP.getACTL());
    V2CThreadLabel[] newThreadLabels = vtlSP.getResult();
    if (newThreadLabels==null) {
      return;
    }
    V2CThreadLabelMenu.setLabelChanged();
    vlThreadLabel = newThreadLabels;
    saveLabels(newThreadLabels);
    V2CMain.getDisplayPane().updateAllTabColors();
    V2CMain.v2cMain.repaint();
  }

  static V2CThreadLabel getLabel(int iIndex) {
    // Indices outside 0 to 9 give null; any call may load the whole set.
    return ((iIndex>=0)&&(iIndex<STYLECOUNT))?getLabels()[iIndex]:null;
  }

  static V2CThreadLabel[] getLabels() {
    V2CThreadLabel[] labelArray;
    if ((labelArray=vlThreadLabel)!=null) {
      return labelArray;
    }
    labelArray = new V2CThreadLabel[STYLECOUNT];

    int nReadArray = 0;
    V2CPackedPropValue[] savedValueArray = V2CApp.getUserProperty().getPackedValueArray(sLabelsKey);
    if (savedValueArray!=null) {
      // Saved values beyond STYLECOUNT are ignored.
      nReadArray = Math.min(savedValueArray.length, STYLECOUNT);
      for (int i=0; i<nReadArray; i++) {
        labelArray[i] = new V2CThreadLabel(i, savedValueArray[i]);
      }
    }
    if (nReadArray<STYLECOUNT) {
      String[] defaultLabels = new String[STYLECOUNT];
      defaultLabels[0] = "デフォルト";
      // Numbered names start at the first unsaved index but never at 0, which has its own name;
      // with three saved labels, indices 3 to 9 get names ending in 3 to 9.
      for (int i=Math.max(nReadArray, 1); i<STYLECOUNT; i++) {
        defaultLabels[i] = "名称未設定 "+i;
      }
      // One packed RGB value per index, read by new Color(int) for unsaved labels.
      int[] colorArray = new int[] {
        0x00EFEF8F,
        0x00EFCFAF,
        0x00EFAFCF,
        0x00EF8FEF,
        0x00CFAFEF,
        0x00AFCFEF,
        0x008FEFEF,
        0x00AFEFCF,
        0x00CFEFAF,
        0x00BFBFBF,
      };
      for (int i=nReadArray; i<STYLECOUNT; i++) {
        labelArray[i] = new V2CThreadLabel(i, new Color(colorArray[i]), defaultLabels[i]);
      }
    }

    vlThreadLabel = labelArray;
    return labelArray;
  }

  private static void saveLabels(V2CThreadLabel[] labelArray) {
    if (labelArray==null) {
      return;
    }
    int nLabels = labelArray.length;
    V2CPackedPropValue[] vPPVarray = new V2CPackedPropValue[nLabels];
    for (int i=0; i<nLabels; i++) {
      vPPVarray[i] = labelArray[i].getSaveValue();
    }
    V2CApp.getUserProperty().putPackedValueArray(sLabelsKey, vPPVarray);
  }

  private V2CThreadLabel(int iIndex, V2CPackedPropValue vPPV) {
    this.iIndex = iIndex;
    cColor = vPPV.getColor('B');
    String sLabel0 = vPPV.getString('L');
    sLabel = (sLabel0!=null)?sLabel0:"名称未設定";
    bProtected = vPPV.getBoolean('P');
  }

  private V2CThreadLabel(int iIndex, final Color cColor, final String sLabel) {
    this.iIndex = iIndex;
    this.cColor = cColor;
    this.sLabel = sLabel;
  }

  /**
   * Copies the protect flag too, which the three-argument constructor leaves false.
   */
  private V2CThreadLabel(V2CThreadLabel vThreadLabel) {
    this(vThreadLabel.iIndex, vThreadLabel.cColor, vThreadLabel.sLabel);
    this.bProtected = vThreadLabel.bProtected;
  }

  /**
   * Reports any change to the protect flag, to the label as processed by replaceTab2SP, or to the
   * colour, where null equals only null; changing just the colour from null to a value returns
   * true.
   */
  boolean setValues(final String sLabel, final Color cColor, boolean bProtected) {
    String sLabel1 = V2CMiscUtil.replaceTab2SP(sLabel);
    String sOldLabel = this.sLabel;
    Color cOldColor = this.cColor;
    boolean bOldProtected = this.bProtected;
    this.cColor = cColor;
    this.sLabel = sLabel1;
    this.bProtected = bProtected;
    return (bProtected!=bOldProtected) || !sLabel1.equals(sOldLabel) || ((cColor!=null)?(!cColor.equals(cOldColor)):(cOldColor!=null));
  }

  private V2CPackedPropValue getSaveValue() {
    V2CPackedPropValue vPPV = new V2CPackedPropValue();
    vPPV.setString('L', sLabel);
    if (cColor!=null) {
      vPPV.setColor('B', cColor);
    }
    vPPV.setBoolean('P', bProtected);
    return vPPV;
  }

  int getIndex() {
    return iIndex;
  }

  int getInvIndex() {
    // Index 0 gives 10 and index 9 gives 1.
    return (10-iIndex);
  }

  Color getColor() {
    return cColor;
  }

  String getLabel() {
    return sLabel;
  }

  boolean isProtected() {
    return bProtected;
  }
}
