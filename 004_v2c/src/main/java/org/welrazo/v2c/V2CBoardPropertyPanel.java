/*
 * Builds a form showing a board's title, URL, BBS name and SETTING.TXT availability, along with a
 * history-saving checkbox and, for boards that may use permanent IDs, a permanent-ID checkbox.
 * showMessage shows the form in a blocking dialog and then writes the checkbox values back to the
 * board.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CBoardPropertyPanel extends JPanel {
  V2CBoardItem vBoardItem;
  JCheckBox jcbSaveHistory;
  boolean bSaveHistory0;
  JCheckBox jcbPermanentID;

  static void showBoardPropertyPanel(V2CBoardItem bi) {
    new V2CBoardPropertyPanel(bi).showMessage();
  } //showBoardPropertyPanel()

  public V2CBoardPropertyPanel(V2CBoardItem bi) {
    super(new GridBagLayout());

    vBoardItem = bi;

    boolean isTwitter = bi.isTwitter();

    GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
    c.insets = new Insets(2, 2, 2, 2);

    c.anchor = GridBagConstraints.EAST;
    add(new JLabel("タイトル："), c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    add(new JLabel(bi.getName()), c);

    c.gridx = 0;
    c.gridy++;
    c.anchor = GridBagConstraints.EAST;
    add(new JLabel("URL："), c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    String url;
    // Twitter boards show a fixed URL; Shitaraba URLs pass through unnormalizeURL before display.
    if (isTwitter) {
      url = "http://twitter.com/";
    } else {
      url = bi.getURLString();
      if (bi.getBBS() == V2CBBS.getJBBSShitarabaBBS()) {
        url = V2CJBBSShitarabaBBS.unnormalizeURL(url);
      }
    }
    add(new JLabel(url), c);

    c.gridx = 0;
    c.gridy++;
    c.anchor = GridBagConstraints.EAST;
    add(new JLabel("BBS："), c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    add(new JLabel(bi.getBBS().getName(bi)), c);

    c.gridx = 0;
    c.gridy++;
    c.anchor = GridBagConstraints.EAST;
    add(new JLabel("SETTING.TXT："), c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    add(new JLabel(bi.isSettingTxtAvailable()? "available" : "not available"), c);

    c.gridx = 0;
    c.gridy++;
    // Defaults to true; the first value is kept so that showMessage can tell whether it changed.
    bSaveHistory0 = bi.getProperty().getBoolean("Board.SaveHistory:", true);
    c.insets = new Insets(10, 2, 2, 2);
    c.gridwidth = GridBagConstraints.REMAINDER;
    jcbSaveHistory = V2CSwingUtil.addCheckBox("板・スレッドの表示履歴を保存する", bSaveHistory0, this, c, true);
    c.insets = new Insets(2, 2, 2, 2);

    // The permanent-ID checkbox is created only for non-Twitter boards that may use permanent IDs,
    // and it stays null otherwise.
    if (!isTwitter && bi.maybePermanentID()) {
      jcbPermanentID = V2CSwingUtil.addCheckBox("固定ID（IDが日によって変わらない）", bi.isPermanentID(), this, c, true);
    }

    addMouseListener(new V2CPopupListener("BoardProperty"));
  } //V2CBoardPropertyPanel()

  void showMessage() {
    // The dialog blocks until it is closed, so the checkbox states read afterwards are final.
    JOptionPane.showMessageDialog(V2CMain.v2cMain, this, "板のプロパティ", JOptionPane.INFORMATION_MESSAGE);

    V2CProperty property = vBoardItem.getProperty();
    boolean b = jcbSaveHistory.isSelected();
    if (b != bSaveHistory0) {
      // True is stored by removing the key, so that the default of true applies; false is stored
      // explicitly.
      if (b) property.remove("Board.SaveHistory:");
      else property.putBoolean("Board.SaveHistory:", false);

      // Both histories are asked to save again because this board's inclusion in them has changed.
      V2CThreadListHistory.requestSave();
      V2CThreadViewHistory.requestSave();
    }

    // The permanent-ID value is applied on every close, even when it did not change.
    if (jcbPermanentID != null) vBoardItem.setPermanentID(jcbPermanentID.isSelected());
  } //showMessage()

  V2CBoardItem getBoardItem() {return vBoardItem;}
} //V2CBoardPropertyPanel
