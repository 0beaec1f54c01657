package org.welrazo.v2c;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * Thread list filled by fetching one web search result page and collecting every anchor whose href
 * points to a thread.
 */
public class V2CWebSearchList extends V2CThreadList
{
  static final Icon icDefault = V2CSwingUtil.getItemIcon("Find");

  V2CWebThreadSearchPanel vWebThreadSearchPanel;
  String sTitle;
  boolean bSearchDone;

  static void openWebSearchList(V2CWebThreadSearchPanel vPanel, boolean bUseDefaultTab)
  {
    V2CWebSearchList vList;
    V2CThreadList vCurrent;

    // Lookup and insert happen under one lock, so two callers opening the same panel end up
    // sharing a single list object.
    synchronized (hmThreadList)
    {
      vCurrent = getThreadList(vPanel);
      if (vCurrent instanceof V2CWebSearchList) vList = (V2CWebSearchList)
        vCurrent;
      else {
        vList = new V2CWebSearchList(vPanel);
        putThreadList(vPanel, vList);
      }
    }

    // The tab is opened outside the lock; only the map update needs to be atomic.
    vList.openThreadList(vPanel.getTitleString(), icDefault, true, bUseDefaultTab);
  }

  public V2CWebSearchList(V2CWebThreadSearchPanel vPanel)
  {
    vWebThreadSearchPanel = vPanel;
    sTitle = vPanel.getTitleString();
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
    return vWebThreadSearchPanel.getTitleString();
  }

  Object getItem()
  {
    return vWebThreadSearchPanel;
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
    if ((!bRefresh) || (!V2CMain.isOnlineMode()))
      return false;

    ArrayList alList = null;

    boolean bDone = bSearchDone;
    if (!bDone)
    {
      V2CHttpUtil.CAndC candc = V2CHttpUtil.getRawHTTPFile(vWebThreadSearchPanel.getSearchURL(), "text/html", 0L, 2);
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
