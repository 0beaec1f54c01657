/*
 * Fetches the board menu page, parses it into a flat list of category and board placeholders, and
 * keeps static lookup tables that map board URLs and board directories to live board items.
 * getAndParseBBSMenu sends conditional request headers saved from the last download and returns
 * null when no new menu is available. changeModel and restoreBBSTree rebuild both lookup tables
 * after the tree changes. convertToActiveBoard and getActiveBoardFromDir read those tables, so
 * they only see boards present at the last rebuild.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

public class V2C2chTreeModel extends V2CTreeModel {

    private static final String sBBSMenuURL = "http://menu.2ch.net/bbsmenu.html";

    /**
     * Matches a bold category name wrapped between two line breaks; group 1 may still contain
     * inner tags, which stripHTMLTag removes.
     */
    static Pattern pCategory = Pattern.compile(
	   "<[Bb][Rr]><[Bb]>(.+?)</[Bb]><[Bb][Rr]>");

    /**
     * Group 1 is the board URL up to its last slash, without any trailing index2.html; group 2 is
     * the link text used as the title.
     */
    static Pattern pEntry = Pattern.compile(
	   "<[Aa] [Hh][Rr][Ee][Ff]=" +
	   "(http://[\\w.+-]+/[\\w.+/-]+/)(?:index2.html)?>" +
	   "(.+?)</[Aa]>");

    /**
     * Keyed by full board URL; a later add with the same URL replaces the earlier item.
     */
    static HashMap hmActiveBoard = new HashMap(1000);
    /**
     * Keyed by board directory; the first item added for a directory is kept.
     */
    static HashMap hmDirToActiveBoard = new HashMap(1000);

    static
    V2CBoardItem convertToActiveBoard(String sURL) {
	// An exact URL match wins; otherwise any board with the same directory is returned, for
	// example after the board moved to another host.
	V2CBoardItem bi = (V2CBoardItem)hmActiveBoard.get(sURL);
	if(bi != null) return bi;
	String sDir = V2CBoardItem.getBoardDir(sURL);
	if(sDir != null) return getActiveBoardFromDir(sDir);
	return null;
    }

    static
    V2CBoardItem getActiveBoardFromDir(String sDir) {
	return (V2CBoardItem)hmDirToActiveBoard.get(sDir);
    }

    public
    V2C2chTreeModel(V2CBBS vBBS) {
	super(vBBS);
    }

    ArrayList
    getAndParseBBSMenu(boolean fNewCheck) {
	if(!V2CMain.isOnlineMode()) return null;

	String sURL = vBBS.getBBSMenuURLString();

	String sETag = null;
	long lLastModified = 0;

	// Stored under "BBS.MenuCond:" as packed letter-keyed values: E is the ETag, L is
	// Last-Modified, T is the time of the last request, and C is the time content last arrived.
	V2CProperty vProp = vBBS.getProperty();
	V2CPackedPropValue vValue =
	   vProp.getPackedValue("BBS.MenuCond:");
	if(vValue == null) vValue = new V2CPackedPropValue();

	// Without fNewCheck, no ETag and a zero Last-Modified are sent, so the server has to return
	// the full page.
	if(fNewCheck) {
	    sETag = vValue.getString('E');
	    lLastModified = vValue.getLong('L');
	}

	V2CHttpUtil.CAndC vCAndC = V2CHttpUtil.getRawHTTPFile(sURL,
							      null,
							      "text/html",
							      lLastModified,
							      sETag,
							      1);
	if(Thread.currentThread().isInterrupted()) return null;
	if(vCAndC == null) return null;

	long lNow = System.currentTimeMillis();
	vValue.setLong('T', lNow);

	int iResponseCode = vCAndC.getResponseCode();
	// Any status other than 200, including 304 Not Modified, returns null before the updated
	// conditions are stored.
	if(iResponseCode != HttpURLConnection.HTTP_OK) return null;

	byte[] arrBytes = vCAndC.getRawContents();
	if(arrBytes != null) {
	    URLConnection vConn = vCAndC.getConnection();
	    vValue.setLong('C', lNow);
	    if(vConn != null) {
		long l = vConn.getLastModified();
		if(l > 0) vValue.setLong('L', l);
		String s = vConn.getHeaderField("ETag");
		if(s != null) vValue.setString('E', s);
	    }
	}
	vProp.putPackedValue("BBS.MenuCond:", vValue);			    

	String sMenu = V2CJPConverter.createString(arrBytes, "MS932");
	if(sMenu == null || sMenu.length() == 0) return null;

	BufferedReader vReader = new BufferedReader(new StringReader(sMenu));
	ArrayList vTmpList = new ArrayList(1000);

	try {
	    BoardCategoryTmp vBCTmp = null;
	    String sFirstTitle = null;
	    int i;
	    String sLine;
	    String s, sTitle;
	    Matcher vMatcherCategory = pCategory.matcher("");
	    Matcher vMatcherEntry = pEntry.matcher("");

	    while((sLine = vReader.readLine()) != null) {
		vMatcherCategory.reset(sLine);
		vMatcherEntry.reset(sLine);

		i = 0;

		// Scans one line from offset i. A category match opens a new current category. Entry
		// matches are only taken once some category exists, so links above the first category are
		// ignored.
		for(;;) {
		    if(vMatcherCategory.find(i)) {
			s = vMatcherCategory.group(1);
			s = stripHTMLTag(s);
			vBCTmp = new BoardCategoryTmp(s);
			vTmpList.add(vBCTmp);
			i = vMatcherCategory.end();
			continue;
		    }

		    if(vBCTmp == null ||
		       true       != vMatcherEntry.find(i)) break;

		    sURL = vMatcherEntry.group(1);
		    sURL = V2CJBBSShitarabaBBS.normalizeURL(sURL);

		    // skip entries that are not regular boards
		    if(sURL.startsWith("http://info.2ch.net/") ||
		       sURL.equals("http://host.example/archive/del_2ch/") ||
		       sURL.indexOf(".machibbs.com/") >= 0) {
			i = vMatcherEntry.end();
			continue;
		    }

		    sTitle = vMatcherEntry.group(2);
		    // all "/saku/" boards share the title of the first one
		    if(sURL.endsWith("/saku/")) {
			if(sFirstTitle != null) sTitle = sFirstTitle;
			else sFirstTitle = sTitle;
		    }

		    vTmpList.add(new BoardTmp(sTitle, sURL, vBCTmp));
		    i = vMatcherEntry.end();
		}
	    }

	    vReader.close();
	}
	catch(IOException e) { return null; }

	// drop categories that have no boards
	boolean fSawBoard = false;
	// Walks backward so each category is checked against whether a board follows it. For example,
	// [C1, B1, C2, C3, B2] becomes [C1, B1, C3, B2], because C2 is directly followed by another
	// category.
	for(int i=vTmpList.size()-1;i>=0;i--) {
	    if(false == (vTmpList.get(i) instanceof BoardCategoryTmp)) {
		fSawBoard = true;
		continue;
	    }
	    if(fSawBoard == false) vTmpList.remove(i);
	    fSawBoard = false;
	}

	return vTmpList;
    }

    /**
     * Removes each "<...>" pair in turn, so "<font>News</font>" becomes "News". An unclosed '<'
     * stops the loop and leaves the rest as is.
     */
    private
    static String stripHTMLTag(String s) {
	int i = 0;
	if(s == null || s.length() == 0) return s;
	for(;;) {
	    int iLT = s.indexOf('<', i);
	    if(iLT < 0) break;
	    int iGT = s.indexOf('>', iLT+1);
	    if(iGT < 0) break;
	    iGT++;
	    if(iLT == 0) s = s.substring(iGT);
	    else if(iGT == s.length()) s = s.substring(0, iLT);
	    else s = s.substring(0, iLT) + s.substring(iGT);
	    // Resumes at the start of the removed tag, because the text after the tag has moved into
	    // that position.
	    i = iLT;
	}
	return s;
    }

    void
    changeModel(ArrayList vTmpList,
		Hashtable vBCateHT,
		V2CProgressPanel vProgressPanel,
		StringBuffer sbDeletedLogFilePaths) {
	// The lookup tables must be rebuilt after the superclass replaces the tree, or they would keep
	// pointing at the old board items.
	super.changeModel(vTmpList, vBCateHT,
			  vProgressPanel, sbDeletedLogFilePaths);
	createDirToActiveBoardHashMap();
    }

    boolean
    restoreBBSTree() {
	boolean fResult = super.restoreBBSTree();
	// Passes true, so both tables are cleared and refilled from this tree alone.
	createDirToActiveBoardHashMap(tnRoot, true);
	return fResult;
    }

    /**
     * The first tree clears the tables. Because the directory table keeps the first item it sees,
     * boards from the first tree win directory lookups over boards from the later trees and over
     * hidden boards.
     */
    static
    void createDirToActiveBoardHashMap() {
	V2CBBS v2chBBS =
	   V2CBBS.get2chBBS();
	createDirToActiveBoardHashMap(v2chBBS.getTreeModel().tnRoot, true);

	V2CBBS v2chEqBBS =
	   V2CBBS.get2chEqBBS();
	createDirToActiveBoardHashMap(v2chEqBBS.getTreeModel().tnRoot, false);

	V2CUserDefinedTreeModel uBBSTreeModel =
	   (V2CUserDefinedTreeModel)V2CBBS.getUserDefinedBBS().getTreeModel();
	createDirToActiveBoardHashMap(uBBSTreeModel.tnRoot, false);
	addToActiveBoardHashMap(uBBSTreeModel.getHiddenBoards());
    }

    static
    void createDirToActiveBoardHashMap(DefaultMutableTreeNode tnRoot,
				       boolean fFirst) {
	if(fFirst) {
	    hmActiveBoard.clear();
	    hmDirToActiveBoard.clear();
	}
	if(tnRoot == null) return;
	DefaultMutableTreeNode tnCate, tn;
	// Only two levels are visited: children of the root are treated as categories, and their
	// children as boards.
	for(int i=0,n=tnRoot.getChildCount();i<n;i++) {
	    tnCate = (DefaultMutableTreeNode)tnRoot.getChildAt(i);
	    for(int j=0,m=tnCate.getChildCount();j<m;j++) {
		tn = (DefaultMutableTreeNode)tnCate.getChildAt(j);
		addToActiveBoardHashMap((V2CBoardItem)tn.getUserObject());
	    }
	}
    }

    static
    void addToActiveBoardHashMap(V2CBoardItem[] arr) {
	if(arr == null) return;
	for(int i=arr.length-1;i>=0;i--)
	    addToActiveBoardHashMap(arr[i]);
    }

    private
    static void addToActiveBoardHashMap(V2CBoardItem bi) {
	// Only items that report is2ch() are indexed.
	if(bi == null || !bi.is2ch()) return;
	String sURL = bi.getURLString();
	hmActiveBoard.put(sURL, bi);
	String sDir = bi.getBoardDir();
	if(sDir != null && !hmDirToActiveBoard.containsKey(sDir))
	    hmDirToActiveBoard.put(sDir, bi);
    }

    V2CBoardItem
    createNewBoard(String sTitle, String sURL) {
	return V2CBoardItem.createUserDefinedBoard(sTitle, sURL);
    }

    V2CBoardItem
    restoreBoardItem(String sTitle, String sURL) {
	return V2CBoardItem.createUserDefinedBoard(sTitle, sURL);
    }
}
