/*
 * Lets the user reopen Twitter tabs for a user. The static showDialog removes the items whose tab
 * is already open, and the constructor sorts the rest by type class and builds one checkbox per
 * item, with a heading before each new class that has a name. The instance showDialog then opens
 * the checked items. The checkbox array and the sorted item array share indexes, which is how a
 * checked box is mapped back to its item.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class V2COpenTwitterTabPanel implements Comparator, V2CTwitterConstants {
    JPanel jPanel;
    V2CThreadItem[] vlThreadItems;
    JCheckBox[] jlCheckBox;

    static void showDialog(ArrayList vlThreadItems, V2CTwitterUser user, boolean bInBackground, boolean bShowAllOpenedMessage) {
	if (vlThreadItems == null || user == null) return;
	// Walks backwards so removing by index doesn't skip the next element; the caller's list itself
	// is changed.
	for (int i = vlThreadItems.size() - 1; i >= 0; i --) {
	    if (V2CThreadPanel.getOpenPanel((V2CThreadItem)vlThreadItems.get(i)) != null) vlThreadItems.remove(i);
	}
	int nSize = vlThreadItems.size();
	// When every tab is already open, an error message is shown only if requested.
	if (nSize == 0) {
	    if (bShowAllOpenedMessage) V2CSwingUtil.showErrorMessage(user.getUserName() + "のタブは全て開いています。");
	    return;
	}
	( new V2COpenTwitterTabPanel((V2CThreadItem[])(V2CThreadItem[])vlThreadItems.toArray(new V2CThreadItem[nSize]), bInBackground) ).showDialog();
    }

    private V2COpenTwitterTabPanel(V2CThreadItem[] vlThreadItems, boolean bInBackground) {
	this.vlThreadItems = vlThreadItems;
	JPanel jPanel = new JPanel(new GridBagLayout());
	this.jPanel = jPanel;
	GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
	gbc.insets = new Insets(5, 10, 5, 10);
	jPanel.add(new JLabel("チェックしたタブを新しく開きます。"), gbc);
	gbc.gridy ++;
	gbc.insets = new Insets(0, 20, 0, 10);
	int nSize = vlThreadItems.length;
	// Sorting with this object's compare puts items of the same class next to each other, which
	// the heading logic below needs.
	Arrays.sort(vlThreadItems, this);
	JCheckBox[] jlCheckBox = new JCheckBox[nSize];
	this.jlCheckBox = jlCheckBox;
	/* classes without a heading label are null */
	String[] vClass = { null, null, null, null, null, "リスト", "フォローしているリスト", "UserTimeLine", "Twitter検索" };
	int nClassPrev = -1;
	Insets insets = gbc.insets;
	for (int i = 0; i < nSize; i ++) {
	    V2CThreadItem threadItem = vlThreadItems[i];
	    int nClass = V2COpenTwitterTabPanel.thread2Int(threadItem);
	    // Since classes ascend after sorting, a heading appears only before the first item of each
	    // class; e.g. classes 0, 1, 5, 5 give one heading, before the first 5.
	    if (nClass > nClassPrev) {
		nClassPrev = nClass;
		String sClass = nClass < vClass.length ? vClass[nClass] : "その他";
		if (sClass != null) {
		    gbc.insets = new Insets(0, 10, 0, 0);
		    jPanel.add(new JLabel("■ " + sClass), gbc);
		    gbc.insets = insets;
		    gbc.gridy ++;
		}
	    }
	    // Boxes start checked only when the tabs are to open in the background.
	    JCheckBox jCheckBox = new JCheckBox(threadItem.getTitle(), bInBackground);
	    jlCheckBox[i] = jCheckBox;
	    jCheckBox.setFocusable(false);
	    if (i == nSize - 1) gbc.insets.bottom = 10;
	    jPanel.add(jCheckBox, gbc);
	    gbc.gridy ++;
	}
    }

    void showDialog() {
	if (!V2CSwingUtil.showOKCancelDialog(jPanel, "新規Twitterタブ")) return;
	JCheckBox[] jlCheckBox = this.jlCheckBox;
	for (int i = 0; i < jlCheckBox.length; i ++) {
	    // Index i refers to the same item in both arrays, because both follow the sorted order.
	    if (jlCheckBox[i].isSelected()) vlThreadItems[i].open(true, true);
	}
    }

    /**
     * Maps the thread type letter to its sort and heading class; unknown letters get 10 and sort
     * last.
     */
    static int thread2Int(V2CThreadItem threadItem) {
	char threadType = V2CTwitterBBS.getThreadType(threadItem);
	switch (threadType) {
	 case 'K': return 6;
	 case 'L': return 5;
	 case 'F': return 3;
	 case 'U': return 7;
	 case 'D': return 2;
	 case 'R': return 4;
	 case 'T': return 0;
	 case 'M': return 1;
	 case 'S': return 8;
	 default: return 10;
	}
    }
    /**
     * The difference can't overflow because thread2Int only returns values from 0 to 10.
     */
    public int compare(Object o1, Object o2) {
	return V2COpenTwitterTabPanel.thread2Int((V2CThreadItem)o1) - V2COpenTwitterTabPanel.thread2Int((V2CThreadItem)o2);
    }
}
