/*
 * Holds a popup menu of saved text snippets (AA) that can be inserted into a message panel. It is
 * loaded from a tab-indented text file and written back whenever an entry is added. One shared
 * instance is created lazily by getAAListMenu. restore sets bOK only after a complete read, and
 * both the popup and save do nothing while bOK is false. Multi-line entries are stored in
 * hmLargeAA under a name and shown as menu items labelled '*' plus that name; AAListMenuItem looks
 * up their text when the item is previewed or inserted.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public
class V2CAAListMenu extends V2CAAMenu {

    static final String sAAListFileName = "AAList.txt";
    static final String sAAList0FileName = "AAList0.txt";
    static final String sTmpAAListFileName = "aalist.txt";

    private static V2CAAListMenu vAAListMenu = null;

    /**
     * Maps each multi-line entry's name (without the '*') to its body text, with no trailing
     * newline.
     */
    final HashMap hmLargeAA = new HashMap();

    int nLength;
    boolean bOK;

    static
    void reloadAAListMenu() {
	// Dropping the instance makes the next getAAListMenu build a new menu and read the file again.
	vAAListMenu = null;
	getAAListMenu();
    }

    static synchronized
    V2CAAListMenu getAAListMenu() {
	V2CAAListMenu vDecorator = vAAListMenu;
	if(vDecorator == null) {
	    vDecorator = new V2CAAListMenu();
	    vDecorator.restore();
	    vAAListMenu = vDecorator;
	}
	return vDecorator;
    }

    static
    boolean isAAListMenuAvailable() {
	return getAAListMenu().bOK;
    }

    static
    boolean addAA(String sText) {
	if(!isAAListMenuAvailable()) return false;
	// A line that is entirely bracketed would be read back as a large-AA header by restore, so
	// such text is rejected. The method still returns true because the request was handled.
	Pattern vPattern = Pattern.compile("(?<=^|\\n)\\[.*\\](?=\\n|$)");
	Matcher vMatcher = vPattern.matcher(sText);
	if(vMatcher.find()) {
	    V2CSwingUtil.showErrorMessage("先頭が'['かつ最後が']'の行が含まれています。");
	    return true;
	}
	String sName = null;
	String sNL = "\n";
	// multi-line text is registered as a large AA under a name
	if(sText.indexOf(sNL.charAt(0)) >= 0) {
	    sName = sText;
	    sText = V2CSwingUtil.showInputDialog("名前を入力してください：",
						 "AA登録",
						 "",
						 -1);
	    if(sText == null || sText.length() == 0)
		return true;
	    // A leading '*' on a label marks a large AA, so a name starting with '*' would be mistaken
	    // for one.
	    if(sText.charAt(0) == '*') {
		V2CSwingUtil.showErrorMessage("名前の先頭に'*'を使うことはできません。");
		return true;
	    }
	}
	// The arguments are the name and then the body; for single-line text the text itself is the
	// label, and the body is null.
	getAAListMenu().append(sText, sName);
	return true;
    }

    static
    boolean showAAListMenu(V2CWriteMessagePanel vWriteMessagePanel,
			   Point vPoint) {
	V2CAAListMenu vMenu = getAAListMenu();
	if(vMenu.bOK) {
	    vMenu.vWriteMessagePanel = vWriteMessagePanel;
	    // Changes vPoint in place to panel coordinates before the popup is placed.
	    SwingUtilities.convertPointFromScreen(vPoint, vWriteMessagePanel);
	    V2CPopupListener.showPopup(vMenu,
				       null,
				       vWriteMessagePanel,
				       vPoint.x,
				       vPoint.y);
	    return true;
	}
	else return false;
    }

    /**
     * New entries always go to the top level of the menu, and the whole file is rewritten at once.
     */
    void
    append(String sName, String sText) {
	if(sText != null) {
	    hmLargeAA.put(sName, sText);
	    sName = new StringBuffer().append('*').append(sName).toString();
	}
	final JMenuItem vMenuItem = new AAListMenuItem(sName);
	vMenuItem.addActionListener(this);
	vMenuItem.addMouseListener(this);
	vMenuItem.addChangeListener(this);
	add(vMenuItem);
	save();
    }

    void
    addItem(JPopupMenu vPopupMenu, String sTitle) {
	final JMenuItem vMenuItem = new AAListMenuItem(sTitle);
	vMenuItem.addActionListener(this);
	vMenuItem.addMouseListener(this);
	vMenuItem.addChangeListener(this);
	vPopupMenu.add(vMenuItem);
    }

    void
    restore() {
	File vSrc = V2CLocalFileHandler.getUserConfigFile(sAAListFileName);
	restore(vSrc);
    }

    void restore(File vSrc) {
	if(!vSrc.isFile() || !vSrc.canRead()) return;
	if(vSrc.length() == 0) return;
	BufferedReader vReader;
	vReader = V2CLocalFileHandler.getBufferedReader(vSrc, "MS932");
	if(vReader == null) return;
	String sLine = null;
	try {
	    String sLast = null;
	    JPopupMenu vPopup = this;
	    boolean bLargeAA = false;
	    StringBuffer sbLargeAA = new StringBuffer();
	    String sLargeAAName = null;
	    // The first line must be exactly "[aalist]"; otherwise the method returns early and bOK
	    // stays false.
	    sLine = vReader.readLine();
	    if(sLine == null || sLine.length() == 0) return;
	    if(!sLine.equals("[aalist]")) {
		System.out.println("first line is not [aalist] !");
		return;
	    }
	    ArrayList vPopupStack = new ArrayList();
	    while((sLine = vReader.readLine()) != null) {
		final int nLineLength = sLine.length();
		// Each line is handled one step late, because only the indentation of the following line
		// shows whether the previous line is a plain item or a submenu title.
		if(sLast == null) {
		    sLast = sLine;
		    continue;
		}
		int nTab = 0;
		while(nTab < nLineLength && sLine.charAt(nTab) == '\t')
		    nTab++;
		if(nTab > 0) {
		    // Leading tabs are removed from every line, including lines in the bodies of large
		    // AAs.
		    sLine = sLine.substring(nTab);
		}
		int nCurLength = sLine.length();
		// Once the first "[name]" header is seen, every remaining line belongs to the large-AA
		// section. A new header stores the previous body without its last newline; a body of one
		// empty line (length 1) is not stored.
		if(bLargeAA) {
		    // "[name]" starts the next large AA; other lines are its body
		    if(nCurLength >= 3 && 
		       sLine.charAt(0) == '[' && sLine.charAt(nCurLength-1) == ']') {
			int nBuffer = sbLargeAA.length();
			if(nBuffer > 1) {
			    hmLargeAA.put(sLargeAAName,
					  sbLargeAA.substring(0, nBuffer-1));
			}
			sLargeAAName = sLine.substring(1, nCurLength-1);
			sbLargeAA.setLength(0);
			continue;
		    }
		    else {
			sbLargeAA.append(sLine);
			sbLargeAA.append('\n');
			continue;
		    }
		}
		if(nCurLength == 0) continue;
		if(nCurLength >= 3 && 
		   sLine.charAt(0) == '[' && sLine.charAt(nCurLength-1) == ']') {
		    bLargeAA = true;
		    sLargeAAName = sLine.substring(1, nCurLength-1);
		}
		// the tab depth of the next line decides whether sLast is an item or a submenu
		int nStackSize = vPopupStack.size();
		// For example, "A", then "\tB", then "C": the tab on B turns A into a submenu; C's depth 0
		// adds B inside A and returns to the top level. A jump of more than one level stops the
		// read and leaves bOK false.
		if(nTab == nStackSize) {
		    addItem(vPopup, sLast);
		}
		else if(nTab == nStackSize + 1) {
		    final JMenu vMenu = new JMenu(sLast);
		    vPopup.add(vMenu);
		    vPopupStack.add(vPopup);
		    vPopup = vMenu.getPopupMenu();
		    vPopup.setLightWeightPopupEnabled(false);
		    addMWListener(vPopup);
		}
		else if(nTab < nStackSize) {
		    addItem(vPopup, sLast);
		    for(int i=nStackSize-1;i>=nTab;i--)
			vPopup = (JPopupMenu)vPopupStack.remove(i);
		}
		else {
		    return;
		}
		sLast = sLine;
	    }
	    if(bLargeAA) {
		int nBuffer = sbLargeAA.length();
		if(nBuffer > 1) {
		    hmLargeAA.put(sLargeAAName,
				  sbLargeAA.substring(0, nBuffer-1));
		}
	    }
	}
	catch(IOException e) {}
	finally {
	    try { vReader.close(); }
	    catch(IOException e) {}
	}
	bOK = true;
    }

    synchronized void save() {
	// Writes to a temporary file first, so a failed write leaves the current list untouched.
	if(!bOK) return;

	File vDst = V2CLocalFileHandler.getTempFile(sTmpAAListFileName);
	BufferedWriter vWriter;
	vWriter = V2CLocalFileHandler.getBufferedWriter(vDst, false, "MS932");
	if(vWriter == null) {
	    V2CSwingUtil.showErrorMessage(sTmpAAListFileName + " に書き込めませんでした。");
	    return;
	}

	final String sNL = "\r\n";
	ArrayList vLargeAAVector = new ArrayList();

	try {
	    vWriter.write("[aalist]");
	    vWriter.write(sNL);
	    save(this, 0, vWriter, vLargeAAVector);

	    int nSize = vLargeAAVector.size();
	    for(int i=0;i<nSize;i++) {
		String sCurName = (String)vLargeAAVector.get(i);
		String sCurText = (String)hmLargeAA.get(sCurName);
		if(sCurText == null) continue;
		vWriter.write('[');
		vWriter.write(sCurName);
		vWriter.write(']');
		vWriter.write(sNL);
		int nStart = 0;
		int nEnd;
		int nSub;
		// Each '\n' in a body is written as CRLF, and empty lines are written as a bare CRLF, so
		// restore reads the same lines back.
		while((nEnd = sCurText.indexOf('\n', nStart)) >= 0) {
		    if((nSub = nEnd - nStart) > 0)
			vWriter.write(sCurText, nStart, nSub);
		    vWriter.write(sNL);
		    nStart = nEnd + 1;
		}
		if(nStart < sCurText.length()) {
		    vWriter.write(sCurText, nStart,
				  sCurText.length() - nStart);
		    vWriter.write(sNL);
		}
	    }
	}
	catch(IOException e) { return; }
	finally {
	    try { vWriter.close(); }
	    catch(IOException e) {}
	}

	// keep the previous list as a backup, then move the new one into place
	File vAAList = V2CLocalFileHandler.getUserConfigFile(sAAListFileName);
	File vAAList0 = V2CLocalFileHandler.getUserConfigFile(sAAList0FileName);
	if(vAAList0.exists()) vAAList0.delete();
	// If the current list cannot be renamed to the backup name, saving stops. If the new file
	// cannot be moved into place, the backup is renamed back.
	if(vAAList.renameTo(vAAList0) == false) return;
	if(vDst.renameTo(vAAList) != true) {
	    vAAList0.renameTo(vAAList);
	}
    }

    private
    void save(JPopupMenu vPopupMenu, int nTab,
	      BufferedWriter vWriter,
	      ArrayList vLargeAAVector)
	throws IOException {

	final String sNL = "\r\n";
	final String sTab = "\t";
	final int nSubCount = vPopupMenu.getComponentCount();
	Component vComp;
	for(int i=0;i<nSubCount;i++) {
	    vComp = vPopupMenu.getComponent(i);
	    // JMenu is checked first because JMenu is itself a JMenuItem.
	    if(vComp instanceof JMenu) {
		final JMenu vMenu = (JMenu)vComp;
		for(int j=0;j<nTab;j++)
		    vWriter.write(sTab);
		vWriter.write(vMenu.getText());
		vWriter.write(sNL);
		save(vMenu.getPopupMenu(), nTab+1, vWriter, vLargeAAVector);
	    }
	    else if(vComp instanceof JMenuItem) {
		final JMenuItem vMenuItem = (JMenuItem)vComp;
		final String sText = vMenuItem.getText();
		if(sText.charAt(0) == '*') {
		    String sName = sText.substring(1);
		    // A '*' item with no stored body is left out of the file entirely. Otherwise its name
		    // is queued so its body is written after the menu tree.
		    if(!hmLargeAA.containsKey(sName)) continue;
		    vLargeAAVector.add(sName);
		}
		for(int j=0;j<nTab;j++)
		    vWriter.write(sTab);
		vWriter.write(sText);
		vWriter.write(sNL);
	    }
	}
    }

    class AAListMenuItem extends V2CAAMenu.AAMenuItem {

	AAListMenuItem(String sText) { super(sText); }

	/**
	 * Returns the body for preview only for '*' items; plain items return null.
	 */
	String getPopupString() {
	    String s = getText();
	    if(s.charAt(0) != '*') return null;
	    return (String)hmLargeAA.get(s.substring(1));
	}

	/**
	 * Inserts the stored body for a '*' item that has one; otherwise the label text itself is
	 * inserted.
	 */
	String getInsertString() {
	    String s = getText();
	    if(s.charAt(0) == '*') {
		String sLAA = (String)hmLargeAA.get(s.substring(1));
		if(sLAA != null) s = sLAA;
	    }
	    return s;
	}
    }
}
