/*
 * Builds the form for adding a user-defined item, with a name field, a URL field and example
 * lines. Each factory fixes the kind shown in the title, the regex the input must fit and the
 * examples. showDialog reopens an OK/Cancel dialog until the input passes its checks or the user
 * cancels. Callers then read the raw field text through the getters.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CNewUserDefinedItemPanel extends JPanel {
  JTextField jtfName;
  JTextField jtfURL;
  String sKind;
  String sURLPattern;
  /**
   * When true, input that fits the pattern must also parse as a java.net.URL; only the local-board
   * factory clears it.
   */
  boolean bURL = true;

  static V2CNewUserDefinedItemPanel createPanelForRSS() {
    return new V2CNewUserDefinedItemPanel(
        "RSS",
        "https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+",
        new String[] {
          "[2NN+] http://www.2nn.jp/rss/index.rdf",
        });
  }

  static V2CNewUserDefinedItemPanel createPanelForBoard() {
    return new V2CNewUserDefinedItemPanel(
        "板",
        "https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+/",
        new String[] {
          "[welrazo] http://jbbs.livedoor.jp/computer/351/",
          "[pc7ゴミ箱] http://pc7.2ch.net/pc7tr/",
        });
  }

  /**
   * A local board takes a directory name of letters and digits instead of a URL.
   */
  static V2CNewUserDefinedItemPanel createPanelForLocalBoard() {
    V2CNewUserDefinedItemPanel p = new V2CNewUserDefinedItemPanel(
        "ローカル板",
        "\\p{Alnum}+",
        new String[] {
          "[ローカル板] local1",
        });
    // Set after construction so showDialog stops at the regex check, since a directory name such
    // as local1 does not parse as a URL.
    p.bURL = false;
    return p;
  }

  public V2CNewUserDefinedItemPanel(String sKind, String sURLPattern, String[] exampleArray) {
    super(new GridBagLayout());
    this.sKind = sKind;
    this.sURLPattern = sURLPattern;

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(1, 2, 1, 2);

    add(new JLabel("名前："), gbc);
    gbc.gridx++;
    jtfName = new V2CTextField(30);
    add(jtfName, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    add(new JLabel("URL："), gbc);
    gbc.gridx++;
    jtfURL = new V2CTextField(40);
    add(jtfURL, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    add(new JLabel("例："), gbc);
    gbc.gridx++;

    // Each example gets its own row in the second column, so the 例： label sits beside the first
    // example only.
    for (int i = 0; i < exampleArray.length; i++) {
      add(new JLabel(exampleArray[i]), gbc);
      gbc.gridy++;
    }
  }

  boolean showDialog() {
    Pattern ptnURL = Pattern.compile(sURLPattern);

    while (true) {
      int nRet = JOptionPane.showOptionDialog(
          V2CMain.v2cMain, this, "ユーザ定義" + sKind, JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE, null, null, null);
      // OK is 0, so Cancel and closing the window (-1) both end the dialog with false.
      if (nRet != 0) return false;

      String sNewName = jtfName.getText();
      // The name is not trimmed, so a name of only spaces passes this check.
      if (sNewName == null || sNewName.length() == 0) {
        V2CSwingUtil.showErrorMessage("名前が空です。");
        continue;
      }

      String sNewURL = jtfURL.getText().trim();
      if (!ptnURL.matcher(sNewURL).matches()) {
        V2CSwingUtil.showErrorMessage(V2CJStr.getMalformedURLMessage(sNewURL));
        continue;
      }
      if (!bURL) return true;

      try {
        new URL(sNewURL);
        return true;
      } catch (MalformedURLException e) {
        V2CSwingUtil.showErrorMessage(V2CJStr.getMalformedURLMessage(sNewURL));
        V2CMiscUtil.printMalformedURLException(e);
      }
    }
  }

  String getNewName() {
    return jtfName.getText();
  }

  String getNewURLString() {
    // Returns the untrimmed text, while showDialog checked the trimmed value.
    return jtfURL.getText();
  }
}
