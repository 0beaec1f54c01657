/*
 * Keeps four levels of highlight keywords and adds extra keywords read from a user config file.
 * The extra keywords are loaded once and cached until reloadExtItems. getKeywordHighlightItemArray
 * joins both lists and keeps only items whose checkApply accepts the thread's URL and title. The
 * result is cached by the identity of the two input arrays, so it is only rebuilt when either
 * array object is replaced. getItemArray first has each level refresh itself if highlight styles
 * changed after the last check.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class V2CKeywordHighlightSet
  extends V2CKeywordSet
{
  private static final String sExtFileName = "msgkw.txt";
  /**
   * Column indices handed out by getKeywordColumns.
   */
  private static final int[] ilColumns = {
    0, 1, 2, 3, 7, 10, 11, 13, 14, 15, 20, 17,
  };
  /**
   * Cache of the file-based keywords, where null means not loaded yet.
   */
  private static V2CKeywordHighlightItem[] vExtKWItems;

  /**
   * The cache is cleared before loading so getExtItems reads the file again, and thread panels are
   * refreshed only after the new items exist.
   */
  static void reloadExtItems ()
    {
      vExtKWItems = null;
      getExtItems();
      V2CThreadPanel.applyNGKWordToPanels();
    }
  
  static V2CKeywordHighlightItem[] getExtItems ()
    {
      if (vExtKWItems != null)
	return vExtKWItems;
      
      List<V2CKeywordHighlightItem> items
	= new ArrayList<V2CKeywordHighlightItem>();
      BufferedReader br = V2CLocalFileHandler.getUserConfigReader(sExtFileName,"UTF-8");
      if (br != null)
	try
	  {
	    String s;
	    boolean bCheckBOM = true;
	    while ((s = br.readLine()) != null)
	      {
		int len = s.length();
		// Only the first line is checked for a byte-order mark; a line holding just the mark is
		// skipped.
		if (bCheckBOM)
		  {
		    bCheckBOM = false;
		    if (len > 0)
		      {
			char c0 = s.charAt(0);
			if (c0 == (char) 0xfeff)
			  {
			    if (len == 1)
			      continue;
			    s = s.substring(1);
			    len--;
			  }
		      }
		  }
		// Lines shorter than two characters and lines starting with ';' are ignored, and every
		// other line is parsed as a packed value and forced active.
		if (len > 1)
		  {
		    char c0 = s.charAt(0);
		    if (c0 != ';')
		      {
			V2CPackedPropValue ppv
			  = new V2CPackedPropValue(s,'W');
			V2CKeywordHighlightItem khli
			  = new V2CKeywordHighlightItem(ppv);
			if (khli.isActive() == false)
			  khli.setActive(true);
			items.add(khli);
		      }
		  }
	      }
	  }
        catch (IOException ex)
	  {
	    // On a read error the items parsed so far are still cached and returned.
	    System.out.println(ex.getMessage());
	  }
	finally
	  {
	    V2CLocalFileHandler.closeReader(br);
	  }
      V2CKeywordHighlightItem[] khlia
	= items.toArray(new V2CKeywordHighlightItem[items.size()]);
      vExtKWItems = khlia;
      return khlia;
    }
  static void setKeyword (V2CThreadItem ti,String sTitle)
    {
      if (ti == null)
	{
	  V2CSwingUtil.showErrorMessage("スレッドを開いてから実行してください。");
	  return;
	}
      
      // use the keyword set of the open thread panel if any
      V2CKeywordHighlightSet threadKhs = null;
      // An open panel's own set is edited so its display sees the change, and otherwise a new set
      // is built from the thread's properties.
      V2CThreadPanel tp = V2CThreadPanel.getOpenPanel(ti);
      if (tp != null)
	threadKhs = tp.getKeywordHighlightSet();
      else
	threadKhs = new V2CKeywordHighlightSet(ti);
      
      if (threadKhs == null)
	return;
      
      boolean bUpdated
	= V2CKeywordPanel.showSettingDialog(threadKhs,
					    "キーワードの設定",
					    sTitle);
      if (bUpdated)
	V2CThreadPanel.keywordChanged();
    }
  private V2CKeywordHighlightItem[] vLastItems;
  private V2CKeywordHighlightItem[] vLastExtKWItems;
  private V2CKeywordHighlightItem[] vLastItemsForCheck;
  
  public V2CKeywordHighlightSet (V2CProperty p,int iLevel)
    {
      super(p,iLevel);
    }

  long lLastCheckTime;
  V2CKeywordItem[] getItemArray ()
    {
      // Runs only when styles changed after the last check, and stamping the current time makes
      // later calls skip this until the next style change.
      if (lLastCheckTime < V2CHighlightStyle.getLastChangeTime())
	{
	  long lMinTime = V2CHighlightStyle.getLastChangeTime();
	  int iLevelCount = getLevelCount();
	  for (int iLevel = 0; iLevel < iLevelCount; iLevel++)
	    {
	      V2CKeywordHighlight khl
		= (V2CKeywordHighlight) lKeyword[iLevel];
	      khl.checkTime(lMinTime);
	    }
	  lLastCheckTime = System.currentTimeMillis();
	}
      return super.getItemArray();
    }
  public V2CKeywordHighlightSet (V2CThreadItem tiv)
    {
      super(tiv.getProperty(),6);
      vThreadItem = tiv;
      V2CProperty p = tiv.getProperty();
      V2CProperty[] pa = p.getProperties();
      int iLevelCount = getLevelCount();
      // no child -> no keywords
      if ((pa == null) || (pa.length != iLevelCount))
	return;
      lKeyword = new V2CKeywordHighlight[iLevelCount];
      for (int i = 0; i < iLevelCount; i++)
	lKeyword[i] = V2CKeywordHighlight.getKeywordHighlight(pa[i]);
    }
  
  V2CKeywordItem createItem(V2CKeyword lvl,String sv,boolean b1,boolean b2)
    {
      return new V2CKeywordHighlightItem(lvl,sv,b1,b2);
    }
  V2CKeywordItem[] createKeywordItemArray (int iSize)
    {
      return new V2CKeywordHighlightItem[iSize];
    }

  V2CKeywordHighlightItem getKeywordHighlightItem (int iPos)
    {
      return (V2CKeywordHighlightItem) getItem(iPos);
    }

  /*
   *  Handle keyword filters mainly to use checkApply here.
   */

  V2CKeywordHighlightItem[] getKeywordHighlightItemArray ()
    {
      V2CKeywordHighlightItem[] khia = (V2CKeywordHighlightItem[]) getItemArray();
      V2CKeywordHighlightItem[] khiae = getExtItems();
      // Both arrays are compared by identity, so an unchanged pair returns the previous filtered
      // result.
      if ((khia == vLastItems) && (khiae == vLastExtKWItems))
	  return vLastItemsForCheck;
      
      vLastItems = khia;
      vLastExtKWItems = khiae;
      
      V2CKeywordHighlightItem[] all;
      
      int iCount = khia.length;
      // When one source is empty the other array is used as is, without copying.
      if (iCount == 0)
	all = khiae;
      else
	{
	  int iExtCount = khiae.length;
	  if (iExtCount == 0)
	    all = khia;
	  else
	    {
	      all = new V2CKeywordHighlightItem[iCount + iExtCount];
	      System.arraycopy(khia,0,all,0,iCount);
	      System.arraycopy(khiae,0,all,iCount,iExtCount);
	    }
	}
      
      int iAllCount = all.length;
      // Without a thread item, no filtering is done.
      if (iAllCount > 0)
	if (vThreadItem != null)
	  {
	    String sURL = vThreadItem.getFormalURLString();
	    String sTitle = vThreadItem.getTitle();
	    int iNewCount = 0;
	    // Accepted items are moved forward in order, and the array is then trimmed. For example,
	    // if 5 items come in and the 2nd and 4th are rejected, iNewCount ends at 3 and a 3-element
	    // array is copied out.
	    for (int i = 0; i < iAllCount; i++)
	      {
		V2CKeywordHighlightItem khi = all[i];
		if (khi.checkApply(sURL,sTitle))
		  {
		    if (iNewCount < i)
		      all[iNewCount] = khi;
		    iNewCount++;
		  }
	      }
	    if (iNewCount < iAllCount)
	      {
		V2CKeywordHighlightItem[] newkhia
		  = new V2CKeywordHighlightItem[iNewCount];
		System.arraycopy(all,0,newkhia,0,iNewCount);
		all = newkhia;
	      }
	  }
      
      vLastItemsForCheck = all;
      return all;
    }

  V2CKeywordHighlight getKeywordHighlight (int iPos)
    {
      return (V2CKeywordHighlight) get(iPos);
    }
  
  int getLevelCount ()
    {
      return 4;
    }
  String getPopupMenuName ()
    {
      return "KeywordHighlightEntry";
    }
  int[] getKeywordColumns ()
    {
      return ilColumns;
    }
}
