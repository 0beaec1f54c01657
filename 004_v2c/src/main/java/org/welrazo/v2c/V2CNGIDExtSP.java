/*
 * Builds the panel for hiding responses by the last character of their ID, with a titled section
 * per level: BBS, board and thread. Each section reads that level's own stored value to choose
 * between following its parent and setting its own letters, and ticks the letters it finds.
 * saveChanges walks the same levels, writing each section's state back as the stored string or
 * removing it. It relies on arrays the constructor fills.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class V2CNGIDExtSP extends JPanel {
   /**
    * Only the first column, a single letter, is used: as the checkbox text and, in this order, as
    * the characters of the stored string.
    */
   private static final String[][] slExts = {
      {"O", "携帯"},
      {"P", "公式P2（p2.2ch.net）"},
      {"Q", "中間サーバ型携帯用ブラウザ"},
      {"o", "AIR-EDGE"},
      {"0", "その他"},
   };
   /**
    * Index 0 is the thread, 1 the board and 2 the BBS, the same level numbers that index the three
    * arrays below.
    */
   V2CProperty[] vlProperty;
   JRadioButton[] jrblFollowParent = new JRadioButton[3];
   JRadioButton[] jrblSet = new JRadioButton[3];
   JCheckBox[][] llCheckBox = new JCheckBox[3][];

   public V2CNGIDExtSP(V2CThreadItem v) {
      super(new GridBagLayout());
      vlProperty = v.getProperty().getProperties();
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 10, 10, 0);
      add(new JLabel("チェックされたものが非表示になります。"), gbc);
      gbc.gridy++;
      gbc.insets = new Insets(0, 0, 10, 0);
      add(createSinglePanel(2, "BBS ["+v.getBoardItem().getBBS().getName()+']', null), gbc);
      gbc.gridy++;
      add(createSinglePanel(1, "板 ["+v.getBoardItem().getName()+']', "BBS"), gbc);
      gbc.gridy++;
      add(createSinglePanel(0, "スレ ["+v.getTitle()+']', "板"), gbc);
      gbc.gridy++;
      gbc.insets = new Insets(0, 10, 4, 0);
      add(new JLabel("   O … 携帯   P … 公式P2（p2.2ch.net）"), gbc);
      gbc.gridy++;
      add(new JLabel("   Q … 中間サーバ型携帯用ブラウザ"), gbc);
      gbc.gridy++;
      gbc.insets = new Insets(0, 10, 10, 0);
      add(new JLabel("   o … AIR-EDGE   0 … その他（選択不可）"), gbc);
      gbc.gridy++;
   }
   /**
    * nLevel fills the same slot in all three arrays. A null sParent marks the root: its
    * follow-parent button is made but disabled and not added to the panel, so the set button is
    * chosen there.
    */
   private JPanel createSinglePanel(int nLevel, String sTitle, String sParent) {
      V2CProperty lProp = vlProperty[nLevel];
      boolean bRoot = sParent == null;
      JPanel jpSingle = new JPanel(new GridBagLayout());
      jpSingle.setBorder(new TitledBorder(sTitle));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(0, 10, 0, 0);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      ButtonGroup bg = new ButtonGroup();
      JRadioButton jrbFollorParent = new JRadioButton(sParent+"の設定に従う");
      bg.add(jrbFollorParent);
      jrblFollowParent[nLevel] = jrbFollorParent;
      if (bRoot) {
         jrbFollorParent.setEnabled(false);
      } else {
         jpSingle.add(jrbFollorParent, gbc);
         gbc.gridy++;
      }
      gbc.gridwidth = 1;
      JRadioButton jrbSet = new JRadioButton("設定する：");
      bg.add(jrbSet);
      jrblSet[nLevel] = jrbSet;
      jpSingle.add(jrbSet, gbc);
      gbc.gridx++;
      String sExt = lProp.getLocal(V2CNGIDExtSet.sSaveKey);
      // A stored value at this level, even an empty one, means the level has its own setting;
      // without one, a non-root level follows its parent.
      if (bRoot || sExt != null) {
         jrbSet.setSelected(true);
      } else {
         jrbFollorParent.setSelected(true);
      }
      if (sExt == null) {
         sExt = "";
      }
      gbc.insets = new Insets(0, 6, 0, 0);
      JCheckBox[] ljcb = new JCheckBox[slExts.length];
      llCheckBox[nLevel] = ljcb;
      for (int ni = 0 ; ni < slExts.length ; ni++) {
         String sExtOne = slExts[ni][0];
         char cExtOne = sExtOne.charAt(0);
         // The '0' box is disabled, yet it is still ticked when the stored value contains '0'.
         boolean bFixed = (cExtOne == '0');
         JCheckBox jcb = new JCheckBox(sExtOne, (sExt.indexOf(cExtOne) >= 0));
         jcb.setFocusable(false);
         if (bFixed) {
            jcb.setEnabled(false);
         }
         jpSingle.add(jcb, gbc);
         gbc.gridx++;
         ljcb[ni] = jcb;
      }
      return jpSingle;
   }
   /**
    * Returns true whenever OK is pressed and the levels are saved, whatever saveChanges reports.
    */
   boolean showDialog() {
      int nOption = JOptionPane.showConfirmDialog(V2CMain.v2cMain, this, "ID末尾による非表示設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      if (nOption != JOptionPane.OK_OPTION) {
         return false;
      }
      saveChanges();
      return true;
   }
   /**
    * Writes the three levels; true when any stored value differs from before.
    */
   boolean saveChanges() {
      boolean bChanged = false;
      String sKey = V2CNGIDExtSet.sSaveKey;
      for (int ni = 0 ; ni < 3 ; ni++) {
         V2CProperty lProp = vlProperty[ni];
         String sOld = lProp.getLocal(sKey);
         if (jrblSet[ni].isSelected()) {
            StringBuffer sb = new StringBuffer();
            JCheckBox[] ljcb = llCheckBox[ni];
            for (int nj = 0 ; nj < ljcb.length ; nj++) {
               if (ljcb[nj].isSelected()) {
                  sb.append(slExts[nj][0]);
               }
            }
            // Thread and board keep an empty string, so a set level with nothing ticked survives a
            // reload; at the BBS level, nothing ticked removes the key.
            if ((ni < 2) || (sb.length() > 0)) {
               lProp.put(sKey, sb.toString());
            } else {
               lProp.remove(sKey);
            }
         } else {
            lProp.remove(sKey);
         }
         String sNew = lProp.getLocal(sKey);
         // Compares this level's own value before and after; null against a string counts as a
         // change.
         if (sOld == null ? sNew != null : !sOld.equals(sNew)) {
            bChanged = true;
         }
      }
      return bChanged;
   }
}
