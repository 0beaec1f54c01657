/*
 * Builds the board tree for a 2ch-like BBS by downloading its menu HTML and scanning it line by
 * line for category headings and board links. The result is a flat list in which each board
 * follows the category it belongs to. Links pass through checkBoardFor2chEq before they are kept,
 * and categories left without boards are removed at the end.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2C2chEqTreeModel extends V2CTreeModel {
    static Pattern pCategory = Pattern.compile("<[Bb][Rr]><[Bb]>(.+?)</[Bb]><[Bb][Rr]>");
    /**
     * Group 1 is an http URL whose path has at least one segment ending in a slash, with an
     * optional trailing index2.html left out; group 2 is the link text.
     */
    static Pattern pEntry = Pattern.compile("<[Aa] (?:href|HREF)=(http://[\\w.+-]+/(?:[\\w.~+-]+/)+)(?:index2.html)?>(.+?)</[Aa]>");

    public V2C2chEqTreeModel(V2CBBS bbs) {
        super(bbs);
    }
    
    ArrayList getAndParseBBSMenu(boolean modal) {
        if (!V2CMain.isOnlineMode())
            return null;
        String ks = vBBS.getBBSMenuURLString();
        String html = V2CHttpUtil.getHTMLFile(ks);
        if (Thread.currentThread().isInterrupted())
            return null;
        if (html == null || html.length() == 0)
            return null;
        BufferedReader br = new BufferedReader(new StringReader(html));
        ArrayList v = new ArrayList(1000);
        try {
            BoardCategoryTmp bc = null;
            String url, bname;
            while ((ks = br.readLine()) != null) {
                int np = 0;
                Matcher mc = pCategory.matcher(ks);
                Matcher me = pEntry.matcher(ks);
                // Each pass tries the category pattern first from np, so a heading anywhere later
                // on the line is taken before any link and moves np past it.
                for (;;) {
                    if (mc.find(np)) {
                        bname = mc.group(1);
                        bc = new BoardCategoryTmp(bname);
                        v.add(bc);
                        np = mc.end();
                    }
                    else if (bc != null && me.find(np)) {
                        url = V2CJBBSShitarabaBBS.normalizeURL(me.group(1));
                        if (checkBoardFor2chEq(url)) {
                            bname = me.group(2);
                            v.add(new BoardTmp(bname, url, bc));
                        }
                        np = me.end();
                    }
                    else
                        break;
                }
            }
            br.close();
        } catch (IOException ioe) {
            return null;
        }
        // drop categories that have no boards
        boolean skip = true;
        // Scanning backwards, skip is true when the next element is a category or the list end;
        // for [C1, B, C2], C2 is removed and C1 stays.
        for (int i = v.size()-1; i >= 0; i--) {
            Object obj = v.get(i);
            if (obj instanceof BoardCategoryTmp) {
                if (skip)
                    v.remove(i);
                skip = true;
            }
            else
                skip = false;
        }
        return v;
    }

    V2CBoardItem createNewBoard(String name, String url) {
        System.out.println("new board: "+url);
        return V2CBoardItem.createUserDefinedBoard(name, url);
    }

    V2CBoardItem restoreBoardItem(String name, String url) {
        return V2CBoardItem.createUserDefinedBoard(name, url);
    }

    boolean checkBoardFor2chEq(String url) {
        if (url.indexOf(".2ch.net/", 7) > 0 ||
            url.indexOf(".bbspink.com/", 7) > 0)
            return false;
        V2CBoardItem bi = V2CBoardItem.getBoardItem(url);
        // Accepts unknown URLs and boards already registered to this BBS or to the Shitaraba BBS.
        return bi == null || bi.getBBS() == vBBS || bi.getBBS() == V2CBBS.getJBBSShitarabaBBS();
    }
}
