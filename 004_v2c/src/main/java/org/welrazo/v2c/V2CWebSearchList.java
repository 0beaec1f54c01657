package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * Thread list filled by fetching one web search result page and collecting every anchor whose href
 * points to a thread. A periodic web search fetches the page again every nRepeatInterval minutes
 * and stops once it finds a thread the last search did not have.
 */
public class V2CWebSearchList extends V2CThreadList implements ActionListener
{
  static final Icon icDefault = V2CSwingUtil.getItemIcon("Find");
  static final V2CThreadListDefaultSort vThreadListDefaultSort =
    new V2CThreadListDefaultSort("WebSearchList.", "Web検索のスレ一覧");
  private static final int MINREPEATINTERVAL = 15;

  V2CWebSearchItem vWebSearchItem;
  String sTitle;
  boolean bSearchDone;
  int nRepeatInterval;
  boolean bNewThread;
  HashSet hsLastURLs;
  Timer tRepeatTimer;

  static void openWebSearchList(V2CWebSearchItem vItem)
  {
    openWebSearchList(vItem, false);
  }

  static void openWebSearchList(V2CWebSearchItem vItem, boolean bUseDefaultTab)
  {
    openWebSearchList(vItem, bUseDefaultTab, 0);
  }

  /**
   * s is what getSaveTabString wrote after "U:": the URL and the title, URL-encoded, and 'I' with
   * the interval of a periodic search. The list opens in a new tab without fetching.
   */
  static void openWebSearchList(String s, boolean bLock)
  {
    String[] sl = s.split("\t");
    if (sl.length < 2) return;
    URL url;
    try { url = new URL(V2CJPConverter.urlDecode(sl[0], "UTF-8")); }
    catch (MalformedURLException e) { return; }
    V2CURLItem vURLItem = V2CURLItem.createItem(url, V2CJPConverter.urlDecode(sl[1], "UTF-8"), V2CURLItem.OPEN_THREADLIST);
    int nInterval = (sl.length > 2 && sl[2].startsWith("I")) ? V2CMiscUtil.parseInt(sl[2].substring(1)) : 0;
    V2CWebSearchList vList = getWebSearchList(new V2CWebSearchItem(vURLItem, true));
    if (bLock) vList.setLocked(true);
    if (nInterval > 0) vList.setAutoCheckInterval(nInterval);
    vList.openThreadList(vList.getTitleString(), icDefault, false, true);
  }

  /**
   * A positive nInterval starts a periodic search every nInterval minutes, at least 15.
   */
  static void openWebSearchList(V2CWebSearchItem vItem, boolean bUseDefaultTab, int nInterval)
  {
    V2CWebSearchList vList = getWebSearchList(vItem);
    if (nInterval > 0) vList.setAutoCheckInterval(nInterval);
    // The tab is opened outside the lock; only the map update needs to be atomic.
    vList.openThreadList(vItem.getTitleString(), icDefault, true, bUseDefaultTab);
  }

  static boolean isAutoChecking(V2CWebSearchItem vItem)
  {
    V2CThreadList tl;
    synchronized (hmThreadList) { tl = getThreadList(vItem); }
    return tl instanceof V2CWebSearchList && ((V2CWebSearchList)tl).nRepeatInterval > 0;
  }

  static void stopAutoChecking(V2CWebSearchItem vItem)
  {
    V2CThreadList tl;
    synchronized (hmThreadList) { tl = getThreadList(vItem); }
    if (tl instanceof V2CWebSearchList) ((V2CWebSearchList)tl).stopAutoCheck();
  }

  private static V2CWebSearchList getWebSearchList(V2CWebSearchItem vItem)
  {
    V2CWebSearchList vList;
    V2CThreadList vCurrent;

    // Lookup and insert happen under one lock, so two callers opening the same panel end up
    // sharing a single list object.
    synchronized (hmThreadList)
    {
      vCurrent = getThreadList(vItem);
      if (vCurrent instanceof V2CWebSearchList) vList = (V2CWebSearchList)
        vCurrent;
      else {
        vList = new V2CWebSearchList(vItem);
        putThreadList(vItem, vList);
      }
    }
    return vList;
  }

  public V2CWebSearchList(V2CWebSearchItem vItem)
  {
    vWebSearchItem = vItem;
    sTitle = vItem.getTitleString();
  }

  public Icon getIcon()
  {
    return icDefault;
  }

  public Icon getDefaultIcon()
  {
    return icDefault;
  }

  public String getTitleString()
  {
    return vWebSearchItem.getTitleString();
  }

  Object getItem()
  {
    return vWebSearchItem;
  }

  V2CThreadListDefaultSort getDefaultSort()
  {
    return vThreadListDefaultSort;
  }

  /**
   * Only searches from a stored URL item are kept over a restart.
   */
  public String getSaveTabString()
  {
    if (!vWebSearchItem.getSaveHistory()) return null;
    String s = V2CJPConverter.urlEncode(vWebSearchItem.getSearchURL(), "UTF-8") + '\t'
      + V2CJPConverter.urlEncode(vWebSearchItem.getTitleString(), "UTF-8");
    if (nRepeatInterval > 0) s += "\tI" + nRepeatInterval;
    return createSaveTabString('U', s);
  }

  public void detouch()
  {
    stopAutoCheck();
    super.detouch();
  }

  /**
   * Starts the periodic search anew: the new-thread mark is cleared and the first search comes
   * after one interval.
   */
  void setAutoCheckInterval(int nInterval)
  {
    nRepeatInterval = Math.max(nInterval, MINREPEATINTERVAL);
    bNewThread = false;
    startAutoCheck();
  }

  void startAutoCheck()
  {
    // A new thread ends the periodic search, so its mark stays until the next start.
    if (bNewThread) { stopAutoCheck(); return; }
    if (nRepeatInterval <= 0) return;
    Timer timer = tRepeatTimer;
    if (timer == null) {
      timer = new Timer(0, this);
      timer.setRepeats(false);
      tRepeatTimer = timer;
    }
    timer.setInitialDelay(nRepeatInterval * 60000);
    timer.restart();
    notifyCurrentState();
  }

  void stopAutoCheck()
  {
    Timer timer = tRepeatTimer;
    if (timer != null) {
      // Cleared before stopping, so an event already queued fails the source check.
      tRepeatTimer = null;
      timer.stop();
    }
    nRepeatInterval = 0;
    notifyCurrentState();
  }

  void notifyCurrentState()
  {
    if (vWebSearchItem.isURLButton())
      V2CToolBarButtonPanel.webSearchStateChanged(vWebSearchItem.getSearchURL(), bNewThread, nRepeatInterval > 0);
  }

  public void actionPerformed(ActionEvent ae)
  {
    if (ae.getSource() != tRepeatTimer) return;
    bSearchDone = false;
    checkList(true);
  }

  void listAllThread()
  {
  }

  /**
   * Returns false when no refresh is asked for or when offline. The page is fetched and parsed
   * only on the first successful refresh. Later refreshes skip parsing and run an update check or
   * a round instead.
   */
  boolean displayList(boolean bRefresh)
  {
    boolean bSearch = !bSearchDone;
    boolean b = displayList0(bRefresh);
    // Each search of a periodic search arms the next one, whether or not it succeeded.
    if (bSearch && bRefresh && nRepeatInterval > 0) startAutoCheck();
    return b;
  }

  private boolean displayList0(boolean bRefresh)
  {
    if ((!bRefresh) || (!V2CMain.isOnlineMode()))
      return false;

    ArrayList alList = null;

    boolean bDone = bSearchDone;
    if (!bDone)
    {
      V2CHttpUtil.CAndC candc = V2CHttpUtil.getRawHTTPFile(vWebSearchItem.getSearchURL(), "text/html", 0L, 2);
      // An interrupt during the fetch abandons the parse, and bSearchDone stays false.
      if (Thread.currentThread().isInterrupted()) return false;

      if (candc == null) {
        return false;
      }
      byte[] html = candc.getRawContents();
      if ((html == null) || (html.length == 0)) {
        return false;
      }
      String sContent = null;
      String sCharset = V2CHttpUtil.getChasetFromCAndC(candc);
      if (sCharset == null) {
        return false;
      }
      try
      {
        sContent = new String(html, sCharset);
      }
      catch (UnsupportedEncodingException e) { if (sContent == null) {
          return false;
        }

      }

      // Flag 2 is Pattern.CASE_INSENSITIVE, used by all three URL patterns as well.
      Pattern patATag = Pattern.compile("<a ([^>]+)>(.*?)</a>", 2);
      // thread URLs: absolute 2ch-style, machi.to read.pl, and relative board/key links
      Pattern patURL = Pattern.compile("http://[-_.!~*a-zA-Z0-9/@+$,%]+/\\d{9,10}/", 2);

      Pattern patURL2 = Pattern.compile("(http://\\w+\\.machi\\.to/bbs/read\\.pl\\?BBS=\\w+&(?:amp;)?KEY=\\d{9,10})(?:\\D|$)", 2);

      // Relative "dir/key/" links are resolved against the active board for "/dir/". Without a
      // known board the anchor is skipped.
      Pattern patURL3 = Pattern.compile("(?:^| )href=\"?(\\w+/)(\\d{9,10}/)", 2);

      Matcher matAnchor = patATag.matcher(sContent);
      String sURL = null;
      String sTitle = null;

      ArrayList alURLList = new ArrayList();
      alList = new ArrayList();

      V2CThreadItem tiItem = null;

      V2CParseLinkResult rResult = null;

      // Each search resumes at the end of the previous anchor, so nested or overlapping anchors
      // are not matched twice.
      for (int pos = 0; matAnchor.find(pos); )
      {
        pos = matAnchor.end();
        String sAttr = matAnchor.group(1);

        Matcher matInner = patURL.matcher(sAttr);
        if (matInner.find())
          sURL = matInner.group();
        else {
          sURL = null;
        }
        if (sURL == null)
        {
          matInner = patURL2.matcher(sAttr);
          if (matInner.find())
          {
            // Unescaping "&amp;" makes the escaped and plain forms of the same URL compare equal
            // in the duplicate check.
            sURL = V2CMiscUtil.replaceAll(matInner.group(1), "&amp;", "&");
          }
          else
          {
            sURL = null;
          }
        }

        if (sURL == null)
        {
          matInner = patURL3.matcher(sAttr);
          if (matInner.find()) {
            V2CBoardItem biItem = V2C2chTreeModel.getActiveBoardFromDir("/" + matInner.group(1));
            if (biItem != null) sURL = biItem.getURLString() + matInner.group(2);
          }
          else {
            sURL = null;
          }
        }

        if (sURL == null) {
          continue;
        }
        sTitle = matAnchor.group(2);
        sTitle = V2CResItem.replaceEscapes(V2CMiscUtil.removeHTMLTags(sTitle));

        // alURLList and alList grow together, so the same index refers to the same thread. For a
        // repeated URL, the longer anchor text wins as title. Items that already have responses
        // keep their own title.
        int index = alURLList.indexOf(sURL);
        if (index >= 0)
        {
          tiItem = (V2CThreadItem)alList.get(index);
          if (tiItem.getNRes() > 0) continue;
          String sNow = tiItem.getTitle();
          if ((sNow != null) && (sNow.length() >= sTitle.length())) {
            continue;
          }
          tiItem.setTitle(sTitle);

          continue;
        }

        rResult = new V2CParseLinkResult(sURL);
        if (!rResult.parse(false)) {
          continue;
        }
        tiItem = rResult.getThreadItem();

        if (tiItem == null) {
          continue;
        }
        if (tiItem.getNRes() <= 0)
          tiItem.setTitle(sTitle);

        alURLList.add(sURL);
        alList.add(tiItem);
      }

      // A URL the last search did not have marks a new thread; the first search marks none.
      if (hsLastURLs != null) {
        for (int index = 0; index < alURLList.size(); index++) {
          if (!hsLastURLs.contains(alURLList.get(index))) { bNewThread = true; break; }
        }
      }
      hsLastURLs = new HashSet(alURLList);

      // Set only after a complete parse. Every early return leaves it false, so the next refresh
      // fetches again.
      bSearchDone = true;
      for (int index = 0; index < alList.size(); index++)
      {
        // Items are replaced in place by their row arrays, so the list is now in the form
        // setNewThreadList receives.
        alList.set(index, createThreadListRowArray((V2CThreadItem)alList.get(index)));
      }

    }

    setNewThreadList(alList, true, true);

    // bRefresh and online mode are already guaranteed by the first check, so in practice only
    // bDone decides this branch.
    if ((bDone) && (bRefresh) && (V2CMain.isOnlineMode()))
    {
      if (bRounding) {
        doRound();
      } else {
        checkUpdate();
        setNewThreadList(alList, true, false);
      }
    }

    return true;
  }
}
