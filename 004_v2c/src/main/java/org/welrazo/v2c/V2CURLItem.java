/*
 * Represents a labelled URL entry with an open action: 0 external browser, 1 web browser, 2 thread
 * list. Items come from createItem or from a packed save line through restoreItem, which drops
 * items whose URL does not parse and records each kept URL string in the static hsURLs set read by
 * containsURL. getSaveString writes the same 'U', 'L' and 'a' keys back. open sends action 2 to a
 * web search list and other actions to V2CMiscUtil.openUnknownLink.
 */
package org.welrazo.v2c;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import javax.swing.Icon;

public class V2CURLItem
{
  String sURL;
  URL uURL;
  String sLabel;
  int nOpenAction;
  static final int OPEN_EXTBROWSER = 0;
  static final int OPEN_WEBBROWSER = 1;
  static final int OPEN_THREADLIST = 2;
  static final Icon icDefault = V2CSwingUtil.getItemIcon("WebBrowser");

  /**
   * Only restoreItem adds to this set; items made by createItem or changed through set are not
   * recorded.
   */
  static final HashSet hsURLs = new HashSet();

  static boolean containsURL(String url)
  {
    return hsURLs.contains(url);
  }

  static V2CURLItem restoreItem(String saveString) {
    // Returns null for a null or empty save line.
    if ((saveString == null) || (saveString.length() == 0))
      return null;
    return restoreItem(new V2CPackedPropValue(saveString));
  }

  static V2CURLItem restoreItem(V2CPackedPropValue pv) {
    if (pv == null)
      return null;
    V2CURLItem curlit = new V2CURLItem(pv);
    // Items whose URL failed to parse are discarded here, so a restored item always has a URL.
    if (curlit.uURL != null) {
      hsURLs.add(curlit.sURL);
      return curlit;
    }
    return null;
  }

  static V2CURLItem createItem(URL url, String label, int openAction) {
    if (url == null)
      return null;
    return new V2CURLItem(url, label, openAction);
  }

  private V2CURLItem(URL url, String label, int oa) {
    setURL(url);
    setLabel(label);
    this.nOpenAction = oa;
  }

  private V2CURLItem(V2CPackedPropValue pv) {
    String urlStr = pv.getString('U');
    String label = pv.getString('L');
    URL url = null;
    // A missing or malformed 'U' value throws MalformedURLException, which leaves uURL null and
    // sURL empty.
    try { url = new URL(urlStr); }
    catch (MalformedURLException e) {
      url = null;
    }
    setURL(url);
    setLabel(label);
    this.nOpenAction = pv.getInt('a');
  }

  public V2CURLItem(V2CURLItem orgURLItem)
  {
    this.uURL = orgURLItem.uURL;
    this.sURL = orgURLItem.sURL;
    this.sLabel = orgURLItem.sLabel;
    this.nOpenAction = orgURLItem.nOpenAction;
  }

  void set(V2CURLPropSP sp)
  {
    setURL(sp.getURL());
    setLabel(sp.getNewLabel());
    this.nOpenAction = sp.getOpenAction();
  }

  private void setURL(URL url) {
    this.uURL = url;
    // sURL follows uURL and is "" when there is no URL.
    this.sURL = (url != null ? url.toString() : "");
  }

  void setLabel(String label) {
    // A null label becomes "", and tabs are passed through replaceTab2SP.
    this.sLabel = (label != null ? V2CMiscUtil.replaceTab2SP(label) : "");
  }

  String getURLString() {
    return this.sURL;
  }

  /**
   * Works only for action 2. If the search is already being checked automatically, confirming the
   * dialog stops it; otherwise the list is opened with automatic checking on.
   */
  void startAutoWebSearch() {
    if (this.nOpenAction != 2) {
      V2CSwingUtil.showErrorMessage("アクションが「スレ一覧で開く」に設定されていません。");
      return;
    }
    V2CWebSearchItem wsitem = new V2CWebSearchItem(this, true);
    if (V2CWebSearchList.isAutoChecking(wsitem)) {
      if (V2CSwingUtil.showOKCancelDialog("定期Web検索を停止しますか？", "定期Web検索", 3))
      {
        V2CWebSearchList.stopAutoChecking(wsitem);
      }
    }
    else V2CWebSearchList.openWebSearchList(wsitem, true, 15);
  }

  void open(boolean bAddressbar, boolean bClearFilter) {
    if (this.nOpenAction == 2) {
      V2CWebSearchItem wsitem = new V2CWebSearchItem(this, bClearFilter);
      if (wsitem != null)
        V2CWebSearchList.openWebSearchList(wsitem, bAddressbar);
    }
    else {
      V2CMiscUtil.openUnknownLink(getURLString(), bAddressbar, false, this.nOpenAction == 1, true, false);
    }
  }

  void setProperty(V2CPackedPropValue pv)
  {
    pv.setString('U', getURLString());
    pv.setString('L', this.sLabel);
    // Action 0 is not written, so an external-browser item saves only the 'U' and 'L' keys.
    if (this.nOpenAction > 0)
      pv.setInt('a', this.nOpenAction);
  }

  String getSaveString()
  {
    // Returns null when there is no URL, so such an item yields no save line.
    if (this.uURL == null)
      return null;
    V2CPackedPropValue pv = new V2CPackedPropValue();
    setProperty(pv);
    return pv.getSaveString();
  }

  String getLabel()
  {
    return this.sLabel;
  }

  int getOpenAction()
  {
    return this.nOpenAction;
  }

  Icon getIcon()
  {
    return icDefault;
  }

  public String toString()
  {
    return this.sLabel;
  }
}
