/*
 * Opens and manages a window that embeds a web browser on a video or Seiga watch page and keeps
 * the page's player in view. popup finds the ID in a URL and either brings that ID's open panel to
 * the front or builds a new one. showDialog and run then create the browser, the title label and
 * the buttons. The browser's callbacks, titleChange and documentCompleted, run the check*Contents
 * methods. These inject scripts that report page state by setting document.title to markers, which
 * come back through titleChange, so detection, login form filling and player positioning go round
 * as a loop. Login credentials, small-view offsets and the hide-comment flag are static, shared by
 * all panels, and saved together by saveConf.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class V2CNVPanel extends V2CMoviePanel implements V2CWebBrowserListener {
  private static final boolean bDebug = false;
  /**
   * The scripts move the player down by -iTop pixels inside the page, and setLocationLater adds
   * iTop to the browser's y. On non-Windows platforms that is 50px down and 50px up, so the two
   * shifts offset each other.
   */
  private static final int iTop = V2CApp.isWinType() ? 0 : -50;
  /**
   * sNicoName caches the display name built from sNicoVersion by getNicoName. findNicoNameTail
   * replaces the version from a page title and clears the cache so the name is rebuilt.
   */
  private static String sNicoVersion = "原宿";
  private static String sNicoName;
  /**
   * The full-size defaults, which parseContents also uses when a page gives a width below 600 or a
   * height below 400.
   */
  private static final int nDefaultWidth = 976;
  private static final int nDefaultHeight = 512;
  private static final int nDefaultSeigaHeight = 460;
  private static boolean bUseOldPlayer;

  /**
   * Makes the element with id flvplayer absolutely positioned at left 0 and -iTop pixels from the
   * top.
   */
  private static final String sSetPosScript = "fp=document.getElementById(\"flvplayer\");if(fp){fp.style.position=\"absolute\";fp.style.top=\"" + (-iTop) + "px\";fp.style.left=\"0\"};";
  private static final String sSetPosScriptC = "fp=document.getElementById(\"flvplayer_container\");if(fp){fp.style.position=\"absolute\";fp.style.top=\"" + (-iTop) + "px\";fp.style.left=\"0\"};";
  private static final String sCheckHideCommentScriptW = "fp=document.getElementById(\"flvplayer\");if(fp){fp.SetVariable(\"inputArea.OverlayCheck.selected\",\"1\");}";
  /**
   * Polls every 200 ms and waits until the player reports PercentLoaded of 100 before setting the
   * overlay variable, then clears its own interval.
   */
  private static final String sCheckHideCommentScript = "var sNVHCID;function setNVHideComment(){var px=document.flvplayer;if(!px||(px.PercentLoaded()<100)){return;}clearInterval(sNVHCID);px.SetVariable(\"inputArea.OverlayCheck.selected\",\"1\");}sNVHCID=setInterval(\"setNVHideComment()\",200);";

  static final String sSiteID = "NV";
  static final String sConfKey = "Movie.NicoConf";
  
  /**
   * These statics are shared by every panel and written back by saveConf whenever one of them
   * changes through a setter.
   */
  static String sNVID = "";
  static String sNVPW = "";
  static int nSmallXOffset, nSmallYOffset, nSmallWOffset, nSmallHOffset;
  static boolean bCheckHideComment;

  /**
   * Full-size browser dimensions, set in the constructor and possibly overwritten by
   * parseContents.
   */
  int nWidth, nHeight;
  boolean bSeiga;

  TitleLabel tlTitleLabel;
  JToggleButton jtbToggleSize;
  /**
   * True while the browser sits at its visible position, false while setLocationLater has parked
   * it off-screen.
   */
  boolean bNormalLocation;

  /**
   * Set by parseContents when the player SWF name ends in _wrapper, which changes the small-view y
   * offset on Windows.
   */
  boolean bWrapper;
  /**
   * nLoginCount counts how often getLoginCheckScript took its login-link path. nLoginTryCount
   * counts form submissions in tryLogin. bLoginTrying blocks re-entry while the credential dialog
   * is open.
   */
  int nLoginCount, nLoginTryCount;
  boolean bLoginTrying;

  /**
   * Caps the V2C0–V2C9 recheck loop in macCheckContents at nine retries, and is reset when a real
   * title is recognised.
   */
  int nTitleChangeTried;
  String sLastTitle;

  static {
    // A missing packed value or missing key leaves the defaults: empty credentials and zero
    // offsets.
    V2CPackedPropValue ppv = V2CApp.getUserProperty().getPackedValue(sConfKey);
    if (ppv != null) {
      // ID
      String sTempID = ppv.getString('I');
      if (sTempID != null)
        sNVID = new String(V2CMiscUtil.decodeBase64(sTempID.getBytes()));
      // PW
      String sTempPW = ppv.getString('P');
      if (sTempPW != null)
        sNVPW = new String(V2CMiscUtil.decodeBase64(sTempPW.getBytes()));
      // nSmallXOffset, nSmallYOffset;
      Point pt = ppv.getPoint('O');
      if (pt != null) {
        nSmallXOffset = pt.x;
        nSmallYOffset = pt.y;
      }
      // nSmallWOffset, nSmallHOffset;
      pt = ppv.getPoint('d');
      if (pt != null) {
        nSmallWOffset = pt.x;
        nSmallHOffset = pt.y;
      }
    }
  }

  /**
   * Expects x, y, w and h at indices 0–3 and writes the configuration only when at least one of
   * them differs.
   */
  static void setSmallOffsets(int[] nxywh) {
    if ((nxywh[0] == nSmallXOffset) && (nxywh[1] == nSmallYOffset)
        && (nxywh[2] == nSmallWOffset) && (nxywh[3] == nSmallHOffset))
      return;
    nSmallXOffset = nxywh[0];
    nSmallYOffset = nxywh[1];
    nSmallWOffset = nxywh[2];
    nSmallHOffset = nxywh[3];
    saveConf();
  }

  static void popup(final String sURL, final int nPos) {
    popup(sURL, nPos, V2CSwingUtil.getMouseLocationOnScreen(null));
  }
  
  /**
   * Returns without opening anything when no ID can be read at nPos. A bbs-style address is
   * rewritten to the watch path by dropping the site prefix plus the four characters of "bbs/".
   */
  static void popup(String sURL, int nPos, Point pt) {
    String sID = extractID(sURL, nPos, false);
    if (sID == null)
      return;

    if (sURL.startsWith("http://seiga.nicovideo.jp/bbs/")) // bbs形式のURLをwatch形式に変換
      sURL = "http://seiga.nicovideo.jp/watch/" +
        sURL.substring("http://seiga.nicovideo.jp/".length() + 4);

    V2CNVPanel vp = (V2CNVPanel)getPanel(sID);
    // Only one panel exists per ID, so a repeat request just raises the existing window.
    if (vp != null)
      vp.moveToFront();
    else {
      // Appends oldplayer=1 with '&' or '?' depending on whether a query string is already there.
      // It is skipped when the parameter is present.
      if (bUseOldPlayer && (sURL.indexOf("oldplayer=") < 0)) {
        if (sURL.indexOf('?') > 0)
          sURL += "&oldplayer=1";
        else
          sURL += "?oldplayer=1";
      }
      vp = new V2CNVPanel(sURL, sID, pt);
      vp.showDialog();
    }
  }

  /**
   * lookingAt anchors the match at nPos. "sm123?x" yields "sm123". A run of 16 ID characters
   * yields null, because every shorter prefix is followed by another ID character.
   */
  private static final Pattern ptnID = Pattern.compile("([A-Za-z0-9_-]{3,15})(?:$|[^A-Za-z0-9_-])");

  static String extractID(String sURL, int nPos, boolean bFull) {
    Matcher m = ptnID.matcher(sURL.substring(nPos));
    if (!m.lookingAt())
      return null;
    String sID = m.group(1);
    // With bFull the site ID is prepended, so "sm123" becomes "NVsm123".
    if (bFull)
      sID = sSiteID + sID;
    return sID;
  }

  static V2CNVPanel getPanel(String sID) {
    return (V2CNVPanel)getPanel(sSiteID, sID);
  }
  
  public V2CNVPanel(String sURL, String sID, Point pt) {
    super(sURL, sID, pt);
    boolean bSeiga = V2CMovieUtil.isNVSeiga(sURL);
    nWidth = nDefaultWidth;
    nHeight = bSeiga ? nDefaultSeigaHeight : nDefaultHeight;
    
    this.bSeiga = bSeiga;
  }
  
  String getSiteID() {
    return sSiteID;
  }
  
  String getTitlePrefix() {
    return bSeiga ? "ニコニコ静画 - " : (getNicoName() + '‐');
  }

  String getTitlePostfix() {
    return bSeiga ? " - ニコニコ静画" : ('‐' + getNicoName());
  }

  boolean executeCommand(char chCommand) {
    boolean r = (chCommand == 'G');
    if ((chCommand == 'R'))
      r = true;
    return r;
  }

  boolean isDialogResizable() {
    return bDebug;
  }
  
  /**
   * run calls jDialog.pack, so the frame must exist before run. Registering first lets popup find
   * this panel by ID. A malformed URL leaves uVideo unchanged.
   */
  void showDialog() {
    jDialog = new JFrame(sID + getTitlePostfix());
    if (!isDialogResizable())
      jDialog.setResizable(false);
    if (bRetainBrowser)
      jDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    jDialog.setContentPane(this);
    jDialog.addWindowListener(new WindowAdapter() {
      // When the browser is retained, the browser component and the panel are detached only once,
      // guarded by bClosed. Otherwise the panel is disposed.
      public void windowClosing(WindowEvent we) {
        unregisterPanel();
        if (bRetainBrowser && (vWebBrowser != null)) {
          if (!bClosed) {
            bClosed = true;
            Component c = (Component)vWebBrowser;
            Container cp = c.getParent();
            if (cp != null)
              cp.remove(c);
            if (jPanel != null)
              remove(jPanel);
          }
        } else
          disposeLater();
      }
    } );
    registerPanel();
    try {
      uVideo = new URL(sURL);
    } catch (MalformedURLException mue) {}
    run();
    jDialog.pack();
    adjustDialogPosition(true);
    jDialog.setVisible(true);
  }

  /**
   * The browser starts parked off-screen at 1000×2000 until the player is detected and
   * setLocationLater(true) brings it into view.
   */
  void createBPanel() {
    jPanel = new BPanel2();
    setBrowserSize();
    ((Component)vWebBrowser).setBounds(-999, -1999, 1000, 2000);
    addBrowserPanel();
  }

  /**
   * Keeps the frame title, the in-window label and the movie menu item showing the same text.
   */
  void setTitleLabel(String s) {
    setTitle(s);
    tlTitleLabel.setText(s);
    if (vMovieMenuItem != null)
      vMovieMenuItem.setMovieTitle(s);
  }

  private String getNicoName() {
    if (bSeiga)
      return "ニコニコ静画";
    String s = sNicoName;
    if (s == null) {
      s = "ニコニコ動画(" + sNicoVersion + ")";
      sNicoName = s;
    }
    return s;
  }

  /**
   * Matches the site name followed by one to three non-')' characters in parentheses at the end of
   * a title.
   */
  private static final Pattern ptnNicoTail = Pattern.compile("ニコニコ動画\\(([^)]{1,3})\\)$");
  
  /**
   * Returns the start index of the tail, or -1. As a side effect it records the new version and
   * clears the cached name.
   */
  private int findNicoNameTail(String s) {
    Matcher m = ptnNicoTail.matcher(s);
    if (m.find()) {
      sNicoVersion = m.group(1);
      sNicoName = null;
      return m.start();
    }
    return -1;
  }

  /**
   * An index of 0 or less means the name is absent or the title is nothing but the name, so false
   * is returned. Otherwise the full title goes to the window, and the label gets the text before
   * the name with one trailing "‐" or " - " removed. For example, "Foo - " followed by the name
   * gives "Foo".
   */
  private boolean titleEndsWithNicoName(String s, String sNicoName) {
    int i;
    if (s.endsWith(sNicoName))
      i = s.length() - sNicoName.length();
    else
      i = findNicoNameTail(s);
    if (i <= 0)
      return false;
    nTitleChangeTried = 0;
    jDialog.setTitle(s);
    s = s.substring(0, i);
    if (s.endsWith("‐"))
      s = s.substring(0, s.length() - 1);
    else if (s.endsWith(" - "))
      s = s.substring(0, s.length() - 3);

    setTitleLabel(s);
    return true;
  }
  
  /**
   * Every branch except the login one injects another check script. The Mac path keeps polling by
   * changing the title, because documentCompleted does nothing on Mac.
   */
  void macCheckContents(String sContents) {
    String sNicoName = getNicoName();
    if (sContents.equals("V2CL"))
      tryLogin();
    else if (sContents.equals("V2CP")) {
      String sScript = sSetPosScript;
      if (bCheckHideComment)
        sScript = sCheckHideCommentScript + sScript;
      vWebBrowser.executeScript(sScript);
      setLocationLater(true);
    } else if (
               sContents.startsWith("V2C") && (sContents.length() == 4) &&
               ((sContents.charAt(3) >= '0') && (sContents.charAt(3) <= '9'))
               ) {
      // A V2C plus digit marker means the page had neither a login form nor a player yet. It
      // retries with a 200 ms delayed marker up to nine times.
      if (nTitleChangeTried < 9) {
        nTitleChangeTried++;
        vWebBrowser.executeScript(getLoginCheckScript("V2C" + String.valueOf(nTitleChangeTried), false, true));
      }

    } else if (titleEndsWithNicoName(sContents, sNicoName)) {
      vWebBrowser.executeScript(getLoginCheckScript("V2C0", false, false));

    } else if (sContents.startsWith(sNicoName)) {
      // ニコニコ動画のタイトルが変わった
      nTitleChangeTried = 0;
      if (sContents.length() > sNicoName.length()) {
        // タイトルバーに追記する
        jDialog.setTitle(sContents);
        sContents = sContents.substring(sNicoName.length());
        if (sContents.startsWith("‐"))
          sContents = sContents.substring(1);
        setTitleLabel(sContents);
      }
      vWebBrowser.executeScript(getLoginCheckScript("V2C0", false, false));

    } else {
      vWebBrowser.executeScript(getLoginCheckScript("V2C0", false, false));
    }
  }
  
  /**
   * This path does not re-inject checks on its own; it relies on documentCompleted calling the
   * no-argument form after each page load.
   */
  void mozCheckContents(String sContents) {
    String sNicoName = getNicoName();
    if (sContents.equals("V2CL"))
      tryLogin();
    else if (sContents.equals("V2CP")) {
      String sScript = sSetPosScript + sSetPosScript;
      if (bCheckHideComment)
        sScript = sCheckHideCommentScript + sScript;
      vWebBrowser.executeScript(sScript);
      setLocationLater(true);
    } else if (sContents.equals("V2CE")) {
      // V2CE means the embed check found no player element. The message is shown and the browser
      // is still moved on-screen.
      tlTitleLabel.setText("ページ中にflvplayerが存在しません。");
      setLocationLater(true);
    } else if (titleEndsWithNicoName(sContents, sNicoName)) {
      // titleEndsWithNicoName内で処理済み
    } else if (sContents.startsWith(sNicoName)) {
      if (sContents.length() > sNicoName.length()) {
        jDialog.setTitle(sContents);
        sContents = sContents.substring(sNicoName.length());
        if (sContents.startsWith("‐"))
          sContents = sContents.substring(1);
        setTitleLabel(sContents);
      }
    }
  }
  
  /**
   * The generated script sets the title to V2CL when the page has exactly one form with a password
   * field. It sets V2CP when a flvplayer element exists. Otherwise, after at least one earlier
   * link attempt, an embed check just sets sTitle. Every other case scans the links from last to
   * first for a login link that contains sID and follows it, or else sets sTitle. bTimeout delays
   * that title change by 200 ms.
   */
  private String getLoginCheckScript(String sTitle, boolean bEmbedCheck, boolean bTimeout) {
    StringBuffer sb = new StringBuffer();
    sb.append("if((document.forms.length==1)&&document.forms[0].password){document.title=\"V2CL\";}else if(document.getElementById(\"flvplayer\")){document.title=\"V2CP\";}else{");
    if (bEmbedCheck && (nLoginCount != 0)) {
      if (bTimeout)
        sb.append("setTimeout('");
      sb.append("document.title=\"");
      sb.append(sTitle);
      sb.append('"');
      if (bTimeout)
        sb.append("',200)");
      sb.append(';');
    } else {
      // ログイン用のリンクがあればそこへ移動する
      nLoginCount++;
      String s = "var su;for(i=document.links.length-1;i>=0;i--){var sui=document.links[i].href;if(sui&&((sui.indexOf(\"/login/redirect?\")>=0)||(sui.indexOf(\"login_form\")>=0))&&(sui.indexOf(\"" + sID + "\")>=0)){su=sui;break;};};if(su){location.href=su;}else{";
      sb.append(s);
      if (bTimeout)
        sb.append("setTimeout('");
      sb.append("document.title=\"");
      sb.append(sTitle);
      sb.append('"');
      if (bTimeout)
        sb.append("',200)");
      sb.append(";};");
    }
    sb.append("};");
    return sb.toString();
  }

  void mozCheckContents() {
    vWebBrowser.executeScript(getLoginCheckScript("V2CE", true, false));
  }
  
  /**
   * The last title is recorded even when it is null. On Windows-type platforms a repeated title is
   * ignored. Handling then runs on the Swing event thread.
   */
  public void titleChange(final String title) {
    String sLast = sLastTitle;
    sLastTitle = title;
    if (title == null)
      return;
    // title が同じなら２回処理する必要はない
    if (V2CApp.isWinType() && title.equals(sLast))
      return;
    
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (V2CApp.isMacintosh())
            macCheckContents(title);
          else
            mozCheckContents(title);
        }
      });
  }

  /**
   * In the small view the negative y crops the page above the player, and nSmallXOffset and
   * nSmallYOffset shift that crop. For example, UNIX with a zero offset gives y = -65 + 0 - 50 =
   * -115, and Windows without the wrapper gives -33. The full view and Seiga use y = 0 before the
   * offsets.
   */
  void setLocationLater(final boolean bNormal) {
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          bNormalLocation = bNormal;
          Component c = (Component)vWebBrowser;
          int x, y;
          if (bNormal) {
            x = 0;
            if (bSeiga || jtbToggleSize.isSelected()) {
              y = 0;
            } else if (V2CApp.isMacintosh()) {
              y = -63;
            } else if (V2CApp.isUNIX()) {
              y = -65;
            } else {
              y = bWrapper ? (-18) : (-33); // _wrapper: -18
            }
            x += nSmallXOffset;
            y += nSmallYOffset + iTop;
          } else {
            // 画面外へ退避
            x = -999;
            y = -1999;
          }
          c.setLocation(x, y);
        }
      });
  }
  
  /**
   * Mac is left out here because its checks are driven by title changes instead.
   */
  public void documentCompleted() {
    if (V2CApp.isWinType() || V2CApp.isUNIX())
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            mozCheckContents();
          }
        });
  }

  /**
   * The dialog is shown when either credential is empty or after more than one submission has
   * already been made. Cancelling returns without submitting. The finally block clears
   * bLoginTrying on both paths.
   */
  void tryLogin() {
    String sNVID = V2CNVPanel.sNVID;
    String sNVPW = V2CNVPanel.sNVPW;
    
    if (bLoginTrying)
      return;
    bLoginTrying = true;
    try {
      if ((sNVID == null) || (sNVID.length() == 0)
          || (sNVPW == null) || (sNVPW.length() == 0) ||
          (nLoginTryCount > (bDebug ? 0 : 1))) {
        if (!setNVIDPW(true))
          return;
        sNVID = V2CNVPanel.sNVID;
        sNVPW = V2CNVPanel.sNVPW;
      }
    } finally {
      bLoginTrying = false;
    }
    nLoginTryCount++;
    tlTitleLabel.setText("ログイン中…");
    // Fills the mail and password fields of the first form and submits it. Both values are escaped
    // so quotes or newlines cannot end the string literal early.
    String s = "document.forms[0].mail.value=\"" + escapeScriptString(sNVID) + "\";document.forms[0].password.value=\"" + escapeScriptString(sNVPW) + "\";document.forms[0].submit();";
    vWebBrowser.executeScript(s);
  }

  // JavaScriptの文字列リテラルに埋め込めるようにエスケープする
  private static String escapeScriptString(String s) {
    if (s == null)
      return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n')
        sb.append("\\n");
      else if (c == '\r')
        sb.append("\\r");
      else {
        if ((c == '\\') || (c == '"') || (c == '\''))
          sb.append('\\');
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Rebuilds the whole packed value on each save. Offset pairs that are both zero are left out,
   * which the static initializer reads back as zero.
   */
  static void saveConf() {
    V2CPackedPropValue p = new V2CPackedPropValue();
    p.setBoolean('H', bCheckHideComment);
    p.setString('I', new String(V2CMiscUtil.encodeBase64(sNVID.getBytes())));
    p.setString('P', new String(V2CMiscUtil.encodeBase64(sNVPW.getBytes())));
    if ((nSmallXOffset != 0) || (nSmallYOffset != 0))
      p.setPoint('O', new Point(nSmallXOffset, nSmallYOffset));
    if ((nSmallWOffset != 0) || (nSmallHOffset != 0))
      p.setPoint('d', new Point(nSmallWOffset, nSmallHOffset));
    V2CApp.getUserProperty().putPackedValue(sConfKey, p);
  }
  
  /**
   * Prefills the dialog with the current credentials. On cancel they stay unchanged, and the label
   * reports the abort only when called for a login.
   */
  boolean setNVIDPW(boolean bLogin) {
    V2CLoginPanel lp = new V2CLoginPanel(sNVID, sNVPW, "メールアドレス：", "パスワード：", getNicoName() + "ログイン", 20, true);
    if (!lp.showDialog()) {
      if (bLogin)
        tlTitleLabel.setText("ログイン中止");
      return false;
    }
    String sTempID = lp.getID();
    String sTempPW = lp.getPasswordString();
    sNVID = sTempID;
    sNVPW = sTempPW;
    saveConf();
    return true;
  }

  static boolean getNVHideComment() {
    return bCheckHideComment;
  }

  /**
   * Writes the configuration only when the value actually changes.
   */
  static void setNVHideComment(boolean bCheckHideComment) {
    if (bCheckHideComment == V2CNVPanel.bCheckHideComment)
      return;
    V2CNVPanel.bCheckHideComment = bCheckHideComment;
    saveConf();
  }

  public void actionPerformed(ActionEvent ae) {
    Object o = ae.getSource();
    // The toggle switches between the full and small sizes, then the frame is repacked and
    // repositioned.
    if (o == jtbToggleSize) {
      setBrowserSize(jtbToggleSize.isSelected());
      jDialog.pack();
      adjustDialogPosition(false);
    } else
      super.actionPerformed(ae);
  }
  
  Dimension calcBrowserSize() {
    return calcBrowserSize(false);
  }
  
  /**
   * b selects the full size, nWidth×nHeight. The small size is 554 (Mac) or 557 wide plus
   * nSmallWOffset, and 414 plus nSmallHOffset tall. Seiga ignores the offsets and uses 430 for the
   * height. Windows with zero offsets gives 557×414.
   */
  private Dimension calcBrowserSize(boolean b) {
    if (b)
      return new Dimension(nWidth, nHeight);
    return new Dimension((V2CApp.isMacintosh() ? 554 : 557) + (bSeiga ? 0 : nSmallWOffset),
                         bSeiga ? 430 : (414 + nSmallHOffset));
  }

  /**
   * The location is changed only when the browser is on-screen, so a parked browser stays parked
   * across a resize.
   */
  private void setBrowserSize(boolean b) {
    if (b && bNormalLocation) {
      ((Component)vWebBrowser).setLocation(0, iTop);
    }
    setBrowserSize(calcBrowserSize(b));
    if (!b && bNormalLocation) {
      setLocationLater(true);
    }
  }

  /**
   * Returns false for URLs handed to an existing panel or without a readable ID. The same URL, or
   * a URL without a video prefix, returns true. A new video ID moves this panel to that ID and
   * parks the browser until the new player is found.
   */
  public boolean willOpenURL(URL url) {
    if (url == null)
      return false;
    String sURL = url.toExternalForm();
    if (sURL.equals(this.sURL))
      return true;
    int nPos = V2CMovieUtil.getNVPrefix(sURL);
    if (nPos <= 0)
      return true;
    String sID = V2CNVPanel.extractID(sURL, nPos, false);
    if (sID == null)
      return false;
    V2CNVPanel vp = (V2CNVPanel)getPanel(sID);
    if (vp != null) {
      vp.moveToFront();
      return false;
    }
    unregisterPanel();
    this.sID = sID;
    this.sURL = sURL;
    registerPanel();
    tlTitleLabel.setText("ビデオ情報取得中…");
    jDialog.setTitle(sID + getTitlePostfix());
    setLocationLater(false);
    return true;
  }
  
  /**
   * With no browser only an error message is shown. Otherwise row 1 holds the stretching title
   * label, then the function button, then the size toggle. The listener is attached after
   * createBPanel, so callbacks find the panel and browser already set up.
   */
  public void run() {
    removeAll();
    V2CWebBrowser b = V2CWebBrowserUtil.createJDICWebBrowser(uVideo);
    if (b == null)
      setErrorMessage("WebBrowserを作成できませんでした。");
    else {
      vWebBrowser = b;
      createBPanel();
      b.setV2CWebBrowserListener(this);

      GridBagConstraints gbc = new GridBagConstraints();
      // 次の行
      gbc.gridx = 0;
      gbc.gridy = 1;
      // フィットしないとき
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = new Insets(0, 0, 0, 0);
      // X方向の大きさ
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      tlTitleLabel = new TitleLabel("ビデオ情報取得中…");
      add(tlTitleLabel, gbc);
      // 次の列
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridx++;
      jbFunction = new JButton("機能");
      jbFunction.setFocusable(false);
      jbFunction.addActionListener(this);
      gbc.insets = new Insets(1, 0, 1, 1);
      add(jbFunction, gbc);

      // 次の列
      gbc.gridx++;
      jtbToggleSize = new JToggleButton("◎");
      jtbToggleSize.setFocusable(false);
      jtbToggleSize.addActionListener(this);
      add(jtbToggleSize, gbc);

      gbc.gridx++;
      jDialog.pack();
      adjustDialogPosition(false);
      repaint();
    }
  }

  boolean createHTMLFile(String s) {
    return false;
  }

  private static final Pattern ptnTitle2 = Pattern.compile("<title>([^<]+)</title>", Pattern.CASE_INSENSITIVE);
  private static final Pattern ptnSWFObject = Pattern.compile("=\\s*new\\s+SWFObject\\(([^)]+)\\)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  private static final Pattern ptnPlayerSWF = Pattern.compile("player(\\w*)\\.swf");
  
  /**
   * The title is cut by the postfix, else by a site-name tail (which also updates the version),
   * else by the prefix, and a missing title becomes a placeholder. Returns true for any non-null
   * input.
   */
  boolean parseContents(String s) {
    if (s == null)
      return false;
    
    Matcher m = ptnTitle2.matcher(s);
    String sTitle = null;
    if (m.find()) {
      sTitle = m.group(1);
      String sPostfix = getTitlePostfix();
      if (sTitle.endsWith(sPostfix))
        sTitle = sTitle.substring(0, sTitle.length() - sPostfix.length());
      else {
        int i = findNicoNameTail(sTitle);
        if (i > 0) {
          sTitle = sTitle.substring(0, i);
        } else {
          String sPrefix = getTitlePrefix();
          if (sTitle.startsWith(sPrefix))
            sTitle = sTitle.substring(sPrefix.length());
        }
      }
    }

    if (sTitle == null)
      sTitle = "タイトル不明";
    setTitleLabel(sTitle);

    m = ptnSWFObject.matcher(s);
    int nPos = 0;
    boolean bFound = false;
    // find(nPos) searches again from just past the previous SWFObject, so constructors that name
    // no player*.swf are skipped. After the break, m still holds the matched arguments used below.
    while (m.find(nPos)) {
      Matcher m2 = ptnPlayerSWF.matcher(m.group());
      if (m2.find()) {
        bFound = true;
        bWrapper = m2.group(1).equals("_wrapper");
        break;
      }
      nPos = m.end();
    }
    if (bFound) {
      String[] as = V2CMiscUtil.split(m.group(1));
      if (as.length >= 4) {
        // Reads the third and fourth arguments as optionally quoted integers; a failed parse keeps
        // the current value. For example, "400","384" gives 400 < 600, so 976, and 384 < 400, so
        // 512.
        Matcher m2 = Pattern.compile("\\s*\"?(\\d+)\"?\\s*").matcher(as[2]);
        if (m2.matches()) {
          int d = V2CMiscUtil.parseInt(m2.group(1), nWidth);
          if (d < 600)
            d = nDefaultWidth;
          nWidth = d;
        }
        m2.reset(as[3]);
        if (m2.matches()) {
          int d = V2CMiscUtil.parseInt(m2.group(1), nHeight);
          if (d < 400)
            d = nDefaultHeight;
          nHeight = d;
        }
      } else {
        V2CMain.setMessage("# of parms for SWFObject < 4 !");
        System.out.println("# of parms for SWFObject < 4 !");
        for (int i = 0; i < as.length; i++)
          System.out.println(i + ": " + as[i]);
      }
    } else {
      V2CMain.setMessage("new SWFObject() not found !");
    }
    return true;
  }
  
  String createHTMLContents() {
    return "";
  }
      
  /**
   * The browser goes inside a java.awt.Panel with a null layout, so setBounds and setLocation
   * place it absolutely. On Mac, run parks it off-screen again after adding it.
   */
  class BPanel2 extends BPanel {
    Panel pPanel;
    
    BPanel2() {
      super();
      pPanel = new Panel(null);
      add(pPanel, BorderLayout.CENTER);
    }
    
    public void run() {
      Component c = (Component)vWebBrowser;
      pPanel.add(c);
      if (V2CApp.isMacintosh())
        c.setBounds(-999, -1999, 1000, 2000);
      revalidate();
      repaint();
    }
  }
}
