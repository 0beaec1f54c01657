/*
 * Downloads the board menu HTML and scans it line by line into a flat Vector, where each
 * BoardCategoryTmp is followed by its BoardTmp entries. Categories listed in
 * V2CJStr.slMilkcafeSkipCategoryName are dropped together with their boards. Categories left with
 * no boards are then removed in a backward pass.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CMilkcafeTreeModel extends V2CTreeModel {
    static Pattern
	pCategory
	    = Pattern.compile("\\s*<div class=\"title\">(.+)</div>"),
	pEntry
	    = Pattern.compile
		("\\s*<a href=\"(http://(?:www|talk|campus|study|local|clam)\\.milkcafe\\.net/[^\\s/]+/)\">(.+)</a> ?(?:<img[^>]+>)?<br>");

    public V2CMilkcafeTreeModel(V2CBBS v) {
	super(v);
    }

    Vector getAndParseBBSMenu() {
	String s = V2CHttpUtil.getHTMLFile(
	    vBBS.getProperty().get(sBBSMenuURLKey));
	if (s == null || s.length() == 0) return null;

	String[] pCategoryToSkip = V2CJStr.slMilkcafeSkipCategoryName;

	BufferedReader vReader = new BufferedReader(new StringReader(s));
	Vector vDataNode = new Vector();
	try {
	    BoardCategoryTmp vCategory = null;
	    String sTmp = null;
	    loop:
	    while((s = vReader.readLine()) != null) {
	    // "break cat" falls through to entry matching, while "continue loop" goes on to the next
	    // line.
	    cat:
		{
	            Matcher vMatcher = pCategory.matcher(s);
		    if (!vMatcher.matches()) break cat;

		    sTmp = removeTags(vMatcher.group(1));
		    for (int i = 0; i < pCategoryToSkip.length; ++i) {
			if (pCategoryToSkip[i].equals(sTmp)) {
			    // Clearing the category makes the following entries be ignored until the next
			    // accepted category.
			    vCategory = null;
			    continue loop;
			}
		    }

		    vCategory = new BoardCategoryTmp(sTmp);
		    vDataNode.add(vCategory);
		    continue loop;
		}
		
		// Skips lines that come before any category or under a skipped one.
		if (vCategory == null) continue;

		Matcher vMatcher2 = pEntry.matcher(s);
		if (!vMatcher2.matches()) continue;

	        vDataNode.add(
		    new BoardTmp(vMatcher2.group(2), vMatcher2.group(1),
				 vCategory));
	    }
	    vReader.close();
	} catch(IOException x) { return null; }

	// drop categories that have no boards
	boolean bFound = false;
	// The scan runs backward, and bFound records whether a board follows. For [C1, C2, B]: B sets
	// true, C2 is kept and resets the flag, and C1 is removed.
	for (int i = vDataNode.size() - 1; 0 <= i; --i) {
	    Object o = vDataNode.get(i);
	    if (o instanceof BoardCategoryTmp) {
		if (!bFound) vDataNode.remove(i);
		bFound = false;
	    } else {
		bFound = true;
	    }
	}
	return vDataNode;
    }

    /**
     * Deletes each "<...>" span, so "<b>News</b>" becomes "News". i stays in place after a removal
     * so adjacent tags are caught. A "<" with no closing ">" ends the loop and leaves the rest as
     * it is.
     */
    String removeTags(String s) {
	int i = 0, j;
	while ((i = s.indexOf("<", i)) >= 0) {
	    if ((j = s.indexOf(">", i + 1)) < 0) break;
	    s = new StringBuffer().append(s.substring(0, i))
		.append(s.substring(j + 1))
		.toString();
	}
	return s;
    }
}
