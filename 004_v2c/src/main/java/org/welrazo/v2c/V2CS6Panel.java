/*
 * Shows an S6 video in a dialog panel, keeping one panel per numeric video ID taken from a link.
 * createHTMLFile scans a fetched page for its title and its divxWebPlayer call, storing the width,
 * height and source. createHTMLContents then writes a small page that embeds that source at that
 * size. run builds the web browser, lays out the title and the function button, then packs, places
 * and titles the dialog.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;

public class V2CS6Panel extends V2CMoviePanel {

  static final String sSiteID = "S6";
  static void popup(String uRef, int nIndex, Point pointClicked) {
    // lookingAt needs the digits to start exactly at nIndex, so "123abc" gives ID "123", and a
    // non-digit there opens nothing.
    Matcher mrID = Pattern.compile("\\d+").matcher(uRef.substring(nIndex));
    if (!mrID.lookingAt()) return;

    String sID = mrID.group();
    // An open panel for this ID is brought to the front instead of opening a second dialog.
    V2CS6Panel vPanel = getPanel(sID);
    if (vPanel != null) {
      vPanel.dialogToFront();
    } else {
      (new V2CS6Panel(uRef, sID, pointClicked)).showDialog();
    }
  }

  static V2CS6Panel getPanel(String sID) {
    return (V2CS6Panel)getPanel(sSiteID, sID);
  }

  String sSource;

  public V2CS6Panel(String uRef, String sID, Point pointClicked) {
    super(uRef, sID, pointClicked);
  }

  String getSiteID() {
    return sSiteID;
  }

  String getTitlePrefix() {
    return "stage6" + " - ";
  }

  boolean isDialogResizable() {
    return true;
  }

  Dimension calcBrowserSize() {
    // The browser takes the player size that createHTMLFile parsed from the page.
    return new Dimension(nWidth, nHeight);
  }

  public void run() {
    removeAll();

    // If no browser can be made, an error message is set and layout stops before the dialog is
    // packed.
    V2CWebBrowser vPlayer = V2CWebBrowserUtil.createJDICWebBrowser(uVideo);
    if (vPlayer != null) {
      vWebBrowser = vPlayer;
    } else {
      setErrorMessage("WebBrowserを作成できませんでした。");
      return;
    }

    createBPanel();

    // The title in column 0 stretches across the row, while the button in column 1 keeps its
    // natural size.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(0, 0, 0, 0);;

    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(new TitleLabel(sTitle), gbc);

    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;

    gbc.gridx++;
    (jbFunction = new JButton("機能")).setFocusable(false);
    jbFunction.addActionListener(this);
    gbc.insets = new Insets(1, 0, 1, 1);;
    add(jbFunction, gbc);

    gbc.gridx++;
    // Packing comes after the components are added, so the dialog is sized to fit them.
    jDialog.pack();
    adjustDialogPosition(false);
    jDialog.setTitle(getTitlePrefix() + sTitle);

    repaint();
  }

  boolean createHTMLFile(String sContents) {
    if (sContents == null) return false;

    // Only the first title counts, matched in any case, and a trailing "; Stage6" is cut, so
    // "Clip; Stage6" becomes "Clip".
    Matcher m = Pattern.compile("<title>([^<]+)</title>", Pattern.CASE_INSENSITIVE).matcher(sContents);
    if (m.find()) {
      sTitle = m.group(1);
      String sSite = "; Stage6";
      if (sTitle.endsWith(sSite))
        sTitle = sTitle.substring(0, sTitle.length() - sSite.length());
    }

    if (sTitle == null)
      sTitle = "タイトル不明";

    // Arguments are captured up to the first ')', so a ')' inside an argument would end the
    // capture early.
    m = Pattern.compile("new\\s+divxWebPlayer\\(([^\\)]+)\\)").matcher(sContents);
    if (!m.find()) {
      System.out.println("new divxWebPlayer not found !");
      return false;
    }

    String[] sArgs = V2CMiscUtil.split(m.group(1));

    // The call must have exactly five arguments: index 0 is the width, 1 the height and 3 the
    // source.
    if (sArgs == null || sArgs.length != 5) {
      System.out.println("# of parameters != 5");
      return false;
    }

    // Width or height values that are not above zero fall back to 640 by 480.
    int nReqWidth = V2CMiscUtil.parseInt(sArgs[0].trim());
    nWidth = nReqWidth > 0
           ? nReqWidth
           : 640;
    int nReqHeight = V2CMiscUtil.parseInt(sArgs[1].trim());
    nHeight = nReqHeight > 0
            ? nReqHeight
            : 480;

    sSource = sArgs[3].trim();

    createVideoURL();

    return true;
  }

  String createHTMLContents() {
    StringBuffer sb = new StringBuffer(10000);

    sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
    sb.append("<html>\n");
    sb.append("<head>\n");
    sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
    sb.append("<title>"); sb.append(getTitlePrefix()); sb.append(sID); sb.append("</title>\n");
    // The base href makes a relative source resolve against the site.
    sb.append("<base href=\"http://stage6.divx.com/\">\n");
    sb.append("<style type=\"text/css\">\n");
    // With no margin and hidden overflow, the embed fills the browser without scrollbars.
    sb.append("html{overflow:hidden;}\n");
    sb.append("body{margin:0;padding:0}\n");
    sb.append("</style>\n");
    sb.append("</head>\n");
    sb.append("<body>\n");

    // Quotes are stripped before escaping; in the other order they would become &quot; inside the
    // src value.
    sb.append("<embed type=\"video/divx\" src=\""); sb.append(escapeAttribute(unquote(sSource)));
    sb.append("\" width=\""); sb.append(nWidth);
    sb.append("\" height=\""); sb.append(nHeight); sb.append('"');
    sb.append(" pluginspage=\"http://go.divx.com/plugin/download/\">");
    sb.append("</embed>\n");

    sb.append("</body>\n");
    sb.append("</html>\n");

    return sb.toString();
  }

  /**
   * Removes one matching pair of single or double quotes, so "'a.divx'" becomes a.divx; text with
   * mismatched quotes is returned unchanged, and null becomes empty.
   */
  private static String unquote(String s) {
    if (s == null) return "";
    int nLen = s.length();
    if (nLen >= 2) {
      char c = s.charAt(0);
      if ((c == '"' || c == '\'') && s.charAt(nLen - 1) == c)
        return s.substring(1, nLen - 1);
    }
    return s;
  }

  /**
   * Each character is handled once, so an existing "&amp;" becomes "&amp;amp;".
   */
  private static String escapeAttribute(String s) {
    StringBuffer sb = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // For example, a<"b becomes a&lt;&quot;b, so the value cannot close the src attribute early.
      switch (c) {
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;");  break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }
}
