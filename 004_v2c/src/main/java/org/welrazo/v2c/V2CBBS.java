/*
 * Abstract base for the board systems the app knows about. A static registry maps each instance's
 * ID to the instance, and restoreBBS builds the six concrete instances. Each instance then builds
 * its tree model and, where enabled, a board tree tab. Instance fields hold per-system settings
 * such as charset, dat format, post form field names and feature flags; subclasses set them and
 * the default hooks here read them. Lookups such as guessBBS and getAnyBoardIfPossible walk the
 * instances to map a URL to a board, while posting code builds form bodies from createPostMessage
 * plus getBBSKeyTime. Label, color and menu URL settings live in a lazily loaded per-system
 * property file under fixed keys.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public abstract class V2CBBS implements V2CPropertyOwner {

    /**
     * Sentinel meaning the color has not been read from properties yet. getColor compares by
     * identity, so a stored null (no color) stays distinct from this unread state.
     */
    static final Color COLOR_UNKNOWN = new Color(0, true); // transparent black
    static final String sTestReadCGI = "/test/read.cgi/";

    /**
     * The menu URL key is built as getID() plus this suffix, while the label and color keys are
     * used as they stand inside each system's own property file.
     */
    static final String sBBSMenuURLKeyExt = ".BBSMenuURL:";
    static final String sBBSLabelKey = "BBS.Label:";
    static final String sBBSColorKey = "BBS.Color:";

    /**
     * Filled by the constructor, so every instance registers itself under its ID. A second
     * instance with the same ID replaces the first in this map.
     */
    static final HashMap hmBBSs = new HashMap();
    /**
     * Fixed order set by restoreBBS. Loops that need a stable order, such as getAllBoards and
     * getBBSTreeModels, use this array, while getBBSiterator follows HashMap order.
     */
    static V2CBBS[] lBBSs;

    static V2C2chBBS v2chBBS;
    static V2CJBBSShitarabaBBS vJBBSShitarabaBBS;
    static V2C2chEqBBS v2chEqBBS;
    static V2CMachiBBS vMachiBBS;
    static V2CUserDefinedBBS vUserDefinedBBS;
    static V2CTwitterBBS vTwitterBBS;

    /**
     * Formatters for preview timestamps at second, minute and millisecond precision. Their zone is
     * set once in the static block, so reassigning tzWritePreview later does not change them.
     */
    static final SimpleDateFormat dfForWritePreview, dfForWritePreviewM, dfForWritePreviewSS;
    static TimeZone tzWritePreview = V2CApp.tzJST;

    static Icon icDefault;

    static {
        dfForWritePreview = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
        dfForWritePreview.setTimeZone(tzWritePreview);
        dfForWritePreviewM = new SimpleDateFormat("yy/MM/dd HH:mm");
        dfForWritePreviewM.setTimeZone(tzWritePreview);
        dfForWritePreviewSS = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");
        dfForWritePreviewSS.setTimeZone(tzWritePreview);

        icDefault = V2CSwingUtil.getItemIcon("BBS");
    }

    static V2CBBS[] getBBSArray() { return lBBSs; }
    static Iterator getBBSiterator() { return hmBBSs.values().iterator(); }

    /**
     * Returns null for an unknown ID, or for any ID before restoreBBS has created the instances.
     */
    static V2CBBS get(String sBBSID)
    {
        V2CBBS v = (V2CBBS)hmBBSs.get(sBBSID);
        return v;
    }

    /**
     * Returns the first system whose containsBoard accepts the URL, in HashMap iteration order,
     * and falls back to v2chEqBBS when none does. The base containsBoard always answers false, so
     * only subclasses that override it can match.
     */
    static V2CBBS guessBBS(String sURL) {
        Iterator it = getBBSiterator();
        while (it.hasNext()) {
            V2CBBS b = (V2CBBS)it.next();
            if (b.containsBoard(sURL)) return b;
        }
        return v2chEqBBS;
    }

    /**
     * Normalizes a board URL so it ends in '/'. Null or fewer than eight characters gives null,
     * and a query string gives null. A fragment is dropped only when it is all digits:
     * ".../board#12" becomes ".../board/", while ".../board#top" yields null.
     */
    static String trimForBoardURL(String sURL)
    {
        if (sURL == null || sURL.length() < 8) return null;
        // The length check above keeps charAt(7) in range, and testing that one character first
        // skips the startsWith call for most URLs. The prefix is 33 characters long, so
        // substring(33) is the rest of the address.
        if (sURL.charAt(7) == 'f' && sURL.startsWith("http://find.2ch.net/enq/board.php")) {
            // The optional group lets the remainder be either empty or "?CAT=" plus digits.
            // "?CAT=5" becomes category folder 5, and an empty remainder becomes folder 0. Any
            // other remainder is left as is and then rejected by the '?' test below.
            Pattern p = Pattern.compile("(?:\\?CAT=(\\d+))?");
            Matcher m = p.matcher(sURL.substring(33));
            if (m.matches()) {
                String sCat = m.group(1);
                if (sCat != null) {
                    sURL = new StringBuffer().append("http://find.2ch.net/enq/").append(sCat).append('/').toString();
                } else {
                    sURL = "http://find.2ch.net/enq/0/";
                }
            }
        }
        // Runs after the rewrite above, so a rewritten address no longer has a query and passes
        // this test.
        if (sURL.indexOf('?') >= 0) return null;
        if (sURL.indexOf('#') >= 0) {
            Pattern p = Pattern.compile("([^#]+)#\\d+");
            Matcher m = p.matcher(sURL);
            if (!m.matches()) return null;
            sURL = m.group(1);
        }
        if (sURL.charAt(sURL.length() - 1) != '/') {
            sURL = new StringBuffer().append(sURL).append('/').toString();
        }
        return sURL;
    }

    boolean is2ch() { return false; }
    boolean is2chEq() { return false; }
    boolean isMachiBBS() { return false; }
    boolean isJBBSShitarabaBBS() { return false; }
    boolean isTwitter() { return false; }

    static V2C2chBBS get2chBBS() { return v2chBBS; }
    static V2CJBBSShitarabaBBS getJBBSShitarabaBBS() { return vJBBSShitarabaBBS; }
    static V2C2chEqBBS get2chEqBBS() { return v2chEqBBS; }
    static V2CMachiBBS getMachiBBS() { return vMachiBBS; }
    static V2CUserDefinedBBS getUserDefinedBBS() { return vUserDefinedBBS; }
    static V2CTwitterBBS getTwitterBBS() { return vTwitterBBS; }

    /**
     * Must run before any accessor here that dereferences the static instances. Each constructor
     * registers itself in hmBBSs. The loop then has each system build its model before its tab,
     * which the user-defined cast below depends on.
     */
    static void restoreBBS()
    {
        v2chBBS = V2C2chBBS.createInstance("2ch", "2ch");
        vJBBSShitarabaBBS = new V2CJBBSShitarabaBBS("JBBSShitaraba", "\u3057\u305f\u3089\u3070JBBS");
        v2chEqBBS = new V2C2chEqBBS("2chEq", "外部板");
        vMachiBBS = new V2CMachiBBS("Machi", "まちBBS");
        vUserDefinedBBS = new V2CUserDefinedBBS("UserDefined", "ユーザ定義");
        vTwitterBBS = new V2CTwitterBBS("Twitter", "Twitter");

        lBBSs = new V2CBBS[] {
                v2chBBS, vMachiBBS, vJBBSShitarabaBBS, v2chEqBBS, vUserDefinedBBS, vTwitterBBS
        };

        for (int i = 0; i < lBBSs.length; i++) {
            V2CBBS b = lBBSs[i];
            b.createTreeModel();
            b.createBoardTree();
        }

        ((V2CUserDefinedTreeModel)vUserDefinedBBS.vTreeModel).restoreHiddenBoard();

        V2CMain.addBoardTreeSeparator(true);
    }

    /**
     * The cast relies on the user-defined system having built its own tree type in
     * createBoardTree.
     */
    static V2CUserDefinedBoardTree getUserDefinedBoardTree()
    {
        return (V2CUserDefinedBoardTree)vUserDefinedBBS.vBoardTree;
    }

    static void addHiddenBoard(V2CBoardItem v)
    {
        ((V2CUserDefinedTreeModel)vUserDefinedBBS.vTreeModel).addHiddenBoard(v);
    }

    static void removeUnknownBoard(V2CBoardItem v)
    {
        ((V2CUserDefinedBoardTree)vUserDefinedBBS.vBoardTree).removeUnknownBoard(v);
    }

    static boolean isHiddenBoard(V2CBoardItem v)
    {
        return ((V2CUserDefinedTreeModel)vUserDefinedBBS.vTreeModel).isHiddenBoard(v);
    }

    /**
     * A board needs its name checked when it is hidden in the user-defined model or has no name
     * yet (null or empty).
     */
    static boolean shouldCheckName(V2CBoardItem v)
    {
        if (isHiddenBoard(v)) return true;
        String sName = v.getName();
        if (sName == null || sName.length() == 0) return true;
        return false;
    }

    /**
     * Hook for subclasses; the base version does nothing.
     */
    void checkName(V2CBoardItem v)
    {
        // NOP
    }

    /**
     * Systems whose tab was never created have a null tree and are skipped.
     */
    static void saveTreeStates() {
        Iterator it = V2CBBS.getBBSiterator();
        while (it.hasNext()) {
            V2CBBS t = (V2CBBS)it.next();
            V2CBoardTree v = t.vBoardTree;
            if (v != null) v.saveTreeStates();
        }
    }

    /**
     * Collects only the non-null models, in lBBSs order, so the array can be shorter than the
     * number of systems.
     */
    static V2CTreeModel[] getBBSTreeModels() {
        ArrayList lBBSTreeModel = new ArrayList();
        for (int i = 0; i < V2CBBS.lBBSs.length; i++) {
            V2CTreeModel t = V2CBBS.lBBSs[i].vTreeModel;
            if (t != null) {
                lBBSTreeModel.add(t);
            }
        }
        V2CTreeModel[] vBBSTreeModels = (V2CTreeModel[])lBBSTreeModel.toArray(new V2CTreeModel[lBBSTreeModel.size()]);
        return vBBSTreeModels;
    }

    static V2CBoardItem getAnyBoardIfPossible(String sURL) {
        return getAnyBoardIfPossible(sURL, false);
    }

    /**
     * Tries an already-known board item first, then three systems' own lookups in a fixed order.
     * bCheckHtml reaches only the v2chEqBBS lookup. Null means no system recognized the URL.
     */
    static V2CBoardItem getAnyBoardIfPossible(String sURL, boolean bCheckHtml) {
        V2CBoardItem vBoardItem = V2CBoardItem.getBoardItem(sURL);
        if (vBoardItem != null) return vBoardItem;

        vBoardItem = v2chBBS.getBoardIfPossible(sURL);
        if (vBoardItem != null) return vBoardItem;

        vBoardItem = vJBBSShitarabaBBS.getBoardIfPossible(sURL);
        if (vBoardItem != null) return vBoardItem;

        vBoardItem = v2chEqBBS.getBoardIfPossible(sURL, bCheckHtml);
        if (vBoardItem != null) return vBoardItem;

        return null;
    }

    /**
     * Merges every system's board list in lBBSs order, then the user-defined model's hidden
     * boards, keeping the first occurrence of each board. The HashSet does the duplicate check
     * through equals and hashCode, while the ArrayList keeps the order. 1500 is only an initial
     * capacity. Returns null, not an empty array, when no board is found.
     */
    static V2CBoardItem[] getAllBoards() {
        HashSet hsBoards = new HashSet(1500);
        ArrayList lBoards = new ArrayList(1500);
        for (int i = 0; i < lBBSs.length; i++) {
            V2CBoardItem[] vBoardItem = lBBSs[i].createBoardList();
            if (vBoardItem != null) {
                for (int j = 0; j < vBoardItem.length; j++) {
                    V2CBoardItem v = vBoardItem[j];
                    if (!hsBoards.contains(v)) {
                        lBoards.add(v);
                        hsBoards.add(v);
                    }
                }
            }
        }
        V2CBoardItem[] vBoardItem = ((V2CUserDefinedTreeModel)vUserDefinedBBS.vTreeModel).getHiddenBoards();
        if (vBoardItem != null) {
            for (int i = 0; i < vBoardItem.length; i++) {
                V2CBoardItem v = vBoardItem[i];
                if (!hsBoards.contains(v)) {
                    lBoards.add(v);
                    hsBoards.add(v);
                }
            }
        }
        int nSize = lBoards.size();
        if (nSize > 0) {
            return (V2CBoardItem[])lBoards.toArray(new V2CBoardItem[nSize]);
        }
        return null;
    }

    /**
     * Opens the search panel over every known board; nothing happens when getAllBoards returns
     * null.
     */
    static void logSearch() {
        V2CBoardItem[] lBoards = getAllBoards();
        if (lBoards != null && lBoards.length > 0) {
            V2CLogSearchPanel.showPanel(lBoards, "全体", true);
        }
    }

    /**
     * Finds an HTML comment reporting post status as one of five words, with optional spaces
     * inside the comment.
     */
    static Pattern pPostStatusTag = Pattern.compile("<!-- *2ch_X:(true|false|error|check|cookie) *-->");
    /**
     * Captures a positive wait in seconds, without leading zeros, from a server reply.
     * checkSamba24 parses group 1.
     */
    static Pattern pSamba24 = Pattern.compile(" ([1-9][0-9]*) sec たたないと書けません");

    String sID;
    String sName;
    /**
     * When false, createBoardTree leaves vBoardTree null and the system gets no tab. Methods below
     * that use vBoardTree check for null.
     */
    boolean bCreateTab = true;
    boolean bSetting;
    boolean bHead;
    String sCharset;
    String sDatContentType;
    int nDatFieldOffset;
    String sDatExt;
    Pattern pSubject;
    boolean bFileEndCheck;
    boolean bUseRangeRequestHeader;
    boolean bUseLocalResNum;
    boolean bCreateThreadSupported;
    boolean bPostSupported;
    boolean bWritePreviewSupported;
    boolean bUpdateModelSupported;
    boolean bResURLSupported;
    boolean bCanChangeBBSMenuURL;
    String sDefaultBBSMenuURL;
    V2CBoardTree vBoardTree;
    V2CTreeModel vTreeModel;
    V2CProperty vpProperties;
    /**
     * Form field names used by createMessage and getBBSKeyTime. A null bbs, key or time name
     * leaves that field out of the body.
     */
    String sSubmitInputValue;
    String sCreateThreadSubmitInputValue;
    String sTitleInputName;
    String sNameInputName;
    String sMailInputName;
    String sMessageInputName;
    String sBBSInputName;
    String sKeyInputName;
    String sTimeInputName;
    /**
     * Path appended to the board's host by getPostURL and getCreateThreadURL. sSubBBSCGI replaces
     * it when a thread is created with bSub set.
     */
    String sBBSCGI;
    String sSubBBSCGI;
    /**
     * Cache of per-board Samba24 seconds, guarded by synchronizing on the map itself. It is null
     * until first written, and null again after reloadSamba24.
     */
    HashMap hmSamba24Time;
    V2CProperty vpSamba24Time;

    /**
     * Registration happens inside this constructor, before the subclass constructor body sets its
     * own fields.
     */
    public V2CBBS(String sID, String sName)
    {
        this.sID = sID;
        this.sName = sName;
        hmBBSs.put(sID, this);
    }

    void createTreeModel() {}

    /**
     * Only systems with bCreateTab set get a tree, and only those are registered with the main
     * window.
     */
    void createBoardTree() {
        if (!bCreateTab) return;
        vBoardTree = new V2CBoardTree(this);
        V2CMain.registerBBS(vBoardTree);
    }

    /**
     * Lets the user edit the board menu URLs in a three-button dialog. OK (0) validates and stores
     * the input, reset (1) stores the default explicitly, and cancel or closing leaves the setting
     * alone. Values are stored space-separated, matching how getBBSMenuURLStrings splits them.
     */
    void setBBSMenuURL() {
        if (!bCanChangeBBSMenuURL) {
            V2CSwingUtil.showErrorMessage(sName + " では板一覧取得URLを変更することはできません。");
            return;
        }

        // True for every system except v2chEqBBS. Such systems get a warning text in the dialog
        // and may hold only one URL.
        boolean bEq = !is2chEq();
        V2CInputDialog p = new V2CInputDialog(getName() + " 板一覧取得URL：",
                null,
                bEq ? "注意：現在この設定をデフォルトから変更することは\n"
                    + "　　　あまりお勧めできません。" : "カンマ（,）区切りで複数のURLを指定することができます。",
                V2CMiscUtil.join(getBBSMenuURLStrings(), ","),
                40, "板一覧取得URLの設定");
        int n = p.showDialog(new String[] { "OK", "リセット", "キャンセル" }, 0);

        String sKey = new StringBuffer().append(getID()).append(sBBSMenuURLKeyExt).toString();
        V2CProperty vp = getProperty();

        if (n == 0) {
            String sMenuURLList = V2CMiscUtil.trim(p.getInputString());
            // An empty entry removes the key, so getBBSMenuURLStrings falls back to the default.
            if (sMenuURLList.length() == 0) {
                vp.remove(sKey);
                return;
            }
            // Splits on an ASCII comma or an ideographic comma and drops ASCII and full-width
            // spaces around it, so "a , b、c" gives three entries.
            String[] lMenuURL = sMenuURLList.split("[ \u3000]*[,\u3001][ \u3000]*");
            if (bEq && lMenuURL.length > 1) {
                V2CSwingUtil.showErrorMessage("「外部板」タブ以外で複数のURLを指定することはできません。");
                return;
            }
            // Each entry must parse as a URL, checked from the end of the list. The first bad one
            // aborts with nothing saved.
            int i = lMenuURL.length - 1;
            while (true) {
                if (i < 0) {
                    break;
                }
                String sMenuURL = lMenuURL[i];
                try {
                    new URL(sMenuURL);
                } catch (MalformedURLException ex) {
                    V2CSwingUtil.showErrorMessage("不正なURLです。");
                    return;
                }
                --i;
            }
            sMenuURLList = V2CMiscUtil.join(lMenuURL, " ");
            vp.put(sKey, sMenuURLList);
        } else if (n == 1) {
            vp.put(sKey, sDefaultBBSMenuURL);
        }
    }

    /**
     * Returns the stored label, or sName when none is set.
     */
    String getLabel() { return getProperty().get(sBBSLabelKey, sName); }

    /**
     * The tab and the model must both exist so they can be told of the change. Tabs in the input
     * become spaces before trimming, and an unchanged value does nothing. An empty value, or one
     * equal to sName, removes the key so the default name shows again.
     */
    void setLabel() {
        if (vBoardTree == null) return;
        if (vTreeModel == null) return;

        String sBBSLabel = getLabel();
        V2CInputDialog p = new V2CInputDialog(getName() + " のタブ名：",
                null, null, sBBSLabel, 20, "板一覧のタブ名設定");
        String sInput = p.showDialog();
        if (sInput == null) return;

        String s = V2CMiscUtil.replaceChar(sInput, '\t', ' ').trim();
        if (s.equals(sBBSLabel)) return;

        V2CProperty vp = getProperty();
        if (s.length() == 0 || s.equals(sName)) {
            vp.remove(sBBSLabelKey);
        } else {
            vp.put(sBBSLabelKey, s);
        }

        V2CMain.vtpTreePane.titleChanged(vBoardTree);
        vTreeModel.rootLabelChanged();
    }

    /**
     * Returns the first configured URL, or the default when the list is null or empty.
     */
    String getBBSMenuURLString() {
        String[] lMenuURL = getBBSMenuURLStrings();
        if (lMenuURL == null || lMenuURL.length <= 0) return sDefaultBBSMenuURL;
        return lMenuURL[0];
    }

    /**
     * Reads the space-separated list written by setBBSMenuURL and falls back to the default when
     * the key is missing or empty.
     */
    String[] getBBSMenuURLStrings() {
        String sKey = new StringBuffer().append(getID()).append(sBBSMenuURLKeyExt).toString();
        String sMenuURLList = getProperty().get(sKey);
        if (sMenuURLList == null || sMenuURLList.length() == 0) {
            sMenuURLList = sDefaultBBSMenuURL;
        }
        String[] lMenuURL = V2CMiscUtil.split(sMenuURLList, ' ', true);
        return lMenuURL;
    }

    void updateModel(boolean bLoadFromFile)
    {
        if (vBoardTree != null) {
            vBoardTree.updateTreeModel(bLoadFromFile);
        }
    }

    V2CBoardItem findBoardByDirName(String sDirName) { return vBoardTree.findBoardByDirName(sDirName); }

    boolean containsBoard(String sURL) { return false; }

    /**
     * False when this system created no model.
     */
    boolean has(V2CBoardItem v) { return (vTreeModel != null) && vTreeModel.has(v); }

    /**
     * True when any other registered system's model holds the board.
     */
    boolean containedElsewhere(V2CBoardItem v) {
        Iterator it = getBBSiterator();
        while (it.hasNext()) {
            V2CBBS b = (V2CBBS)it.next();
            if ((b != this) && b.has(v)) return true;
        }
        return false;
    }

    String getAddressBarString(V2CThreadItem vThreadItem) { return getFormalThreadURLString(vThreadItem); }

    URL getRealThreadURL(V2CThreadItem item, int n, int n2, int n3) { return getThreadURL(item); }

    /**
     * Concatenates the board URL, "dat/" and the dat name, e.g. board ".../b/" with dat "123.dat"
     * gives ".../b/dat/123.dat". No separator is added, so the board string must end in '/', as
     * trimForBoardURL ensures. A malformed result is printed and null is returned.
     */
    URL getThreadURL(V2CThreadItem vThreadItem)
    {
        URL uURL = null;
        try {
            uURL = new URL(new StringBuffer().append(vThreadItem.getBoardURLString())
                    .append("dat/").append(vThreadItem.getDatName()).toString());
        } catch (MalformedURLException ex) {
            V2CMiscUtil.printMalformedURLException(ex);
        }
        return uURL;
    }

    String getFormalThreadURLString(V2CThreadItem vThreadItem) { return vThreadItem.getURLString(); }

    String getMobileThreadURLString(V2CThreadItem item, boolean bIsoLanguage) { return getFormalThreadURLString(item); }

    void parseURLString(String sURL, V2CParseLinkResult vParseLinkResult, boolean bCurrentURL) {}

    V2CTreeModel getTreeModel() { return vTreeModel; }

    V2CBoardCategoryItem getBoardCategoryItem(String sName) { return vTreeModel.getBoardCategoryItem(sName); }

    /**
     * Builds a popup with one item per board under vParent, each opening its board through
     * OpenBoardAction in the current or a new tab. Returns null when the category has no boards.
     */
    JPopupMenu createBoardMenu(V2CBoardCategoryItem vParent, boolean bNewTab)
    {
        ArrayList vBoardOpenAction = vTreeModel.getBoardList(vParent);
        if (vBoardOpenAction == null || vBoardOpenAction.size() == 0) return null;

        Icon icon = V2CBoardItem.getIcon();
        JPopupMenu menuPopup = new JPopupMenu();
        for (int i = 0; i < vBoardOpenAction.size(); i++) {
            V2CBoardItem vChild = (V2CBoardItem)vBoardOpenAction.get(i);
            OpenBoardAction actOpenBoard = new OpenBoardAction(vChild, bNewTab);
            JMenuItem menuItem = new JMenuItem(actOpenBoard);
            menuItem.setText(vChild.getName());
            menuItem.setIcon(icon);
            menuPopup.add(menuItem);
        }

        return menuPopup;
    }

    V2CBoardItem[] createBoardList() { return (vTreeModel != null) ? vTreeModel.createBoardList() : null; }

    V2CBoardItem[] createBoardList(V2CBoardCategoryItem vBoardCategoryItem) { return (vTreeModel != null) ? vTreeModel.createBoardList(vBoardCategoryItem) : null; }

    boolean saveBBSTree() { return vTreeModel.saveBBSTree(); }

    boolean getSetting() { return bSetting; }
    boolean getHeadTxt() { return bHead; }

    final Pattern getSubjectPattern(V2CBoardItem vBoardItem) { return pSubject; }

    /**
     * Without setting data the picture is treated as available, even though
     * getTitlePictureURLString then returns null. Otherwise a non-empty BBS_TITLE_PICTURE value
     * from the board's settings is required.
     */
    boolean titlePictureAvailable(V2CBoardItem vBoardItem) {
        if (!bSetting) return true;
        String sTitlePicture = vBoardItem.getSettingProperty().get("BBS_TITLE_PICTURE");
        return sTitlePicture != null && sTitlePicture.length() > 0;
    }

    String getTitlePictureURLString(V2CBoardItem vBoardItem) {
        if (!bSetting) return null;
        return vBoardItem.getSettingProperty().get("BBS_TITLE_PICTURE");
    }

    V2CThreadRes createNewThreadRes(V2CThreadPanel vParent) { return new V2CBBSThreadRes(vParent); }
    V2CThreadRes createNewThreadRes(V2CThreadItem vMoimoiItem) { return new V2CBBSThreadRes(vMoimoiItem); }

    V2CNameAndMail createNameAndMail(V2CWritePanel vParent) { return new V2CNameAndMail(vParent); }

    /**
     * The base version returns null; preview items come only from subclasses.
     */
    V2CResItem createResItemForPreview(V2CThreadRes vParent, V2CThreadItem vThreadItem, String sName,
            String sMail, String sMessage, String sIP, V2CResItem vAnchorResItem, String sAnchor) {
        return null;
    }

    static String checkTrip(String sName, V2CBoardItem vBoardItem) {
        vBoardItem.getCharsetString();
        int n = sName.indexOf('#');
        if (n < 0) return sName;
        String sKey = sName.substring(n + 1);
        String sTS = V2CTrip.calc(sKey, vBoardItem);
        if (sTS == null) return sName;
        StringBuffer sbName = new StringBuffer();
        if (n == 0) {
            sbName.append("</b> ");
        } else {
            sbName.append(sName.substring(0, n));
            sbName.append(" </b>");
        }
        sbName.append('\u25c6').append(sTS).append(" <b>");
        return sbName.toString();
    }

    boolean createThread(String sKey, V2CNameAndMail vNameAndMail, String sMessage, V2CThreadItem vThreadItem) { return false; }

    abstract boolean postMessage(V2CNameAndMail vNameAndMail, String sMessage, V2CThreadItem vThreadItem);

    URL getCreateThreadURL(V2CThreadItem vThreadItem, boolean bSub) {
        URL uURL = null;
        try {
            URL u = vThreadItem.getBoardItem().getURL();
            if (u != null) uURL = new URL(new StringBuffer().append("http://")
                    .append(u.getHost()).append(bSub ? sSubBBSCGI : sBBSCGI).toString());
        } catch (MalformedURLException ex) {
            V2CMiscUtil.printMalformedURLException(ex);
        }
        return uURL;
    }

    /**
     * Same construction as getCreateThreadURL, always with sBBSCGI.
     */
    URL getPostURL(V2CThreadItem vThreadItem) {
        URL uURL = null;
        try {
            URL u = vThreadItem.getBoardItem().getURL();
            if (u != null) uURL = new URL(new StringBuffer().append("http://")
                    .append(u.getHost()).append(sBBSCGI).toString());
        } catch (MalformedURLException ex) {
            V2CMiscUtil.printMalformedURLException(ex);
        }
        return uURL;
    }

    /**
     * Body for a reply, so no title field is sent.
     */
    String createPostMessage(String sName, String sMail, String sMessage, String sBBSKeyTime, String sEnc) {
        return createMessage(sSubmitInputValue, null, sName, sMail, sMessage, sBBSKeyTime, sEnc);
    }

    String createCreateThreadMessage(String sSubmitInputValue, String sThreadname, String sName, String sMail, String sMessage, String sBBSKeyTime, String sEnc) {
        return createMessage(sSubmitInputValue, sThreadname, sName, sMail, sMessage, sBBSKeyTime, sEnc);
    }

    /**
     * Produces the form body: an optional submit field, an optional title, then name, mail and
     * message, each value encoded with sEnc, and finally sBBSKeyTime appended raw. No '&' follows
     * the message, so sBBSKeyTime must be empty or start with '&', as getBBSKeyTime's output does.
     */
    private String createMessage(String sSubmitInputValue, String sThreadname, String sName, String sMail, String sMessage, String sBBSKeyTime, String sEnc) {
        StringBuffer sbMessage = new StringBuffer();
        if (sSubmitInputValue != null) {
            sbMessage.append("submit=");
            sbMessage.append(V2CJPConverter.urlEncode(sSubmitInputValue, sEnc));
            sbMessage.append('&');
        }
        if (sThreadname != null) {
            sbMessage.append(sTitleInputName).append('=');
            sbMessage.append(V2CJPConverter.urlEncode(sThreadname, sEnc));
            sbMessage.append('&');
        }
        sbMessage.append(sNameInputName).append('=');
        sbMessage.append(V2CJPConverter.urlEncode(sName, sEnc));
        sbMessage.append('&');
        sbMessage.append(sMailInputName).append('=');
        sbMessage.append(V2CJPConverter.urlEncode(sMail, sEnc));
        sbMessage.append('&');
        sbMessage.append(sMessageInputName).append('=');
        sbMessage.append(V2CJPConverter.urlEncode(sMessage, sEnc));
        sbMessage.append(sBBSKeyTime);
        return sbMessage.toString();
    }

    /**
     * Builds the trailing "&name=value" fields for bbs, key and time, skipping any whose field
     * name is null (or, for bbs and key, whose value is null). Values are appended unencoded. The
     * time is seconds minus 100, using the current clock when tBBSKey is zero or negative:
     * 1,000,000 ms gives 1000 - 100 = 900.
     */
    String getBBSKeyTime(String sBBS, String sKey, long tBBSKey) {
        StringBuffer sbBBSKeyTime = new StringBuffer();
        if (sBBSInputName != null && sBBS != null) {
            sbBBSKeyTime.append('&');
            sbBBSKeyTime.append(sBBSInputName).append('=');
            sbBBSKeyTime.append(sBBS);
        }
        if (sKeyInputName != null && sKey != null) {
            sbBBSKeyTime.append('&');
            sbBBSKeyTime.append(sKeyInputName).append('=');
            sbBBSKeyTime.append(sKey);
        }
        if (sTimeInputName != null) {
            sbBBSKeyTime.append('&');
            sbBBSKeyTime.append(sTimeInputName).append('=');
            if (tBBSKey <= 0) tBBSKey = System.currentTimeMillis();
            sbBBSKeyTime.append(tBBSKey / 1000 - 100);
        }
        return sbBBSKeyTime.toString();
    }

    static void showWriteWarningMessage(String sMessage) {
        showWriteResultMessage(sMessage, "書き込み警告", JOptionPane.WARNING_MESSAGE);
    }
    static void showWriteErrorMessage(String sMessage) {
        showWriteResultMessage(sMessage, "書き込みエラー", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Records the message with the app, then shows it as HTML in a bounded scroll pane. When the
     * reply contains a form tag, a large red label below it tells the user not to use that form.
     */
    static void showWriteResultMessage(String sMessage, String sTitle, int nMessageType) {
        V2CApp.setErrorMessage(sMessage, sTitle);
        V2CHTMLPane vPane = new V2CHTMLPane(sMessage);
        vPane.listenToHyperlinkEvent(false);
        JComponent c;
        Pattern pForm = Pattern.compile("<form\\s", Pattern.CASE_INSENSITIVE);
        Matcher m = pForm.matcher(sMessage);
        if (m.find()) {
            // The pane row fills and takes all extra space, while the label row below keeps its
            // natural size with 5-pixel insets.
            JPanel p = new JPanel(new GridBagLayout());
            GridBagConstraints gridBagConstraints = V2CSwingUtil.createGridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            p.add(vPane, gridBagConstraints);
            gridBagConstraints.gridy++;
            gridBagConstraints.weighty = 0;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.insets = new Insets(5, 5, 5, 5);
            JLabel label = new JLabel("☆★☆上のフォームでは絶対に入力・操作しないでください。☆★☆");
            label.setFont(label.getFont().deriveFont(20.0f));
            label.setForeground(Color.RED);
            p.add(label, gridBagConstraints);
            c = p;
        } else {
            c = vPane;
        }
        JScrollPane sp = V2CSwingUtil.createBoundedScrollPane(c, 0.5, 0.5);
        JOptionPane.showMessageDialog(V2CMain.v2cMain, sp, sTitle, nMessageType);
    }

    boolean getPostViaP2() { return false; }

    V2CPostProvision getPostProvision() { return null; }

    /**
     * Returns the wait in seconds parsed from a Samba24 reply, or 0 when the text has none. On a
     * match it also calls setTLastWrite with bFailedWrite on the board and updates the write panel
     * counters.
     */
    static int checkSamba24(String sMessage, V2CThreadItem vThreadItem, boolean bFailedWrite) {
        Matcher m = pSamba24.matcher(sMessage);
        if (m.find()) {
            V2CBoardItem vBoardItem = vThreadItem.getBoardItem();
            vBoardItem.setTLastWrite(bFailedWrite);
            V2CWritePanelCounter.checkCountUpAll(vBoardItem);
            return V2CMiscUtil.parseInt(m.group(1));
        }
        return 0;
    }

    /**
     * Saves the current Samba24 properties, drops them and the cache, then loads a fresh instance
     * from samba24.txt. The field is cleared before saving so getSamba24Property creates a new
     * object instead of reusing the old one.
     */
    void reloadSamba24() {
        if (vpSamba24Time != null) {
            V2CProperty vp = vpSamba24Time;
            vpSamba24Time = null;
            vp.doSaveState();
        }
        hmSamba24Time = null;
        getSamba24Property();
    }

    V2CProperty getSamba24Property()
    {
        V2CProperty vp = vpSamba24Time;
        if (vp == null) {
            vp = new V2CProperty(V2CLocalFileHandler.getFileInBBSDir(this, "samba24.txt"), this, null);
            vpSamba24Time = vp;
        }
        return vp;
    }

    void setSamba24Time(int nSamba24Time, V2CBoardItem vBoardItem) {}

    int getSamba24Time(V2CBoardItem vBoardItem) { return 0; }

    /**
     * Returns -1 when no value is cached: either no map exists yet or no Integer is stored for the
     * board.
     */
    final int getSamba24TimeCache(V2CBoardItem vBoardItem) {
        int ret = -1;
        HashMap hm = hmSamba24Time;
        if (hm == null) return ret;
        Object oRet;
        synchronized (hm) { oRet = hm.get(vBoardItem); }
        if (oRet instanceof Integer) {
            Integer i = (Integer)oRet;
            ret = i.intValue();
        }
        return ret;
    }

    /**
     * Support is signaled by a subclass returning a message for a null board.
     */
    boolean isSambaSupported() {
        return getSamba24SPMessage(null) != null;
    }

    String getSamba24SPMessage(V2CBoardItem vBoardItem) { return null; }

    /**
     * Prompts with the current value. Cancel or empty input changes nothing, and non-numeric input
     * reaches setSamba24Time(int, ...) as -1.
     */
    void setSamba24Time(V2CBoardItem vBoardItem) {
        String sMessage = getSamba24SPMessage(vBoardItem);
        if (sMessage == null) return;

        String sInput = JOptionPane.showInputDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString(sMessage), String.valueOf(getSamba24Time(vBoardItem)));
        if (sInput == null || sInput.length() == 0) return;

        int nInput = V2CMiscUtil.parseInt(sInput, -1);
        setSamba24Time(nInput, vBoardItem);
    }

    final void clearSamba24Cache() {
        HashMap hm = getSamba24TimeMap();
        synchronized (hm) { hm.clear(); }
    }

    final void cacheSamba24Time(int nSamba24Time, V2CBoardItem vBoardItem) {
        HashMap hm = getSamba24TimeMap();
        synchronized (hm) { hm.put(vBoardItem, new Integer(nSamba24Time)); }
    }

    /**
     * Lazily creates the map, so clearSamba24Cache and cacheSamba24Time always get a non-null map
     * to lock on.
     */
    private HashMap getSamba24TimeMap() {
        HashMap hm = hmSamba24Time;
        if (hm == null) {
            hm = new HashMap();
            hmSamba24Time = hm;
        }
        return hm;
    }

    int getDatFieldOffset() { return nDatFieldOffset; }
    String getCharsetString() { return sCharset; }

    String getCharsetString(V2CBoardItem vBoardItem)
    {
        return sCharset;
    }

    String getHostDir(String s) { return null; }

    char getIDPlusDot() { return '+'; }
    String getDatContentType() { return sDatContentType; }
    String getID() { return sID; }

    String getName(V2CBoardItem vBoardItem) { return sName; }

    String getName() { return sName; }

    /**
     * Uses a system icon keyed by sID, otherwise the shared default.
     */
    Icon getIcon()
    {
        ImageIcon icon = V2CSwingUtil.getSystemIcon(sID);
        return (icon != null) ? icon : icDefault;
    }

    /**
     * Returns false when nothing changed (equal colors, or both null). Otherwise it stores or
     * removes the property and updates the cached color.
     */
    boolean setColor(Color cBBSColor) {
        Color cOldColor = getColor();
        if ((cOldColor != null) ? cOldColor.equals(cBBSColor) : (cBBSColor == null)) return false;
        V2CProperty vp = getProperty();
        if (cBBSColor != null) {
            vp.putColor(sBBSColorKey, cBBSColor);
        } else {
            vp.remove(sBBSColorKey);
        }
        this.cBBSColor = cBBSColor;
        return true;
    }

    Color cBBSColor = COLOR_UNKNOWN;

    /**
     * Reads the property only while the cache holds the sentinel. After that, even a null result
     * is cached and returned without another read.
     */
    Color getColor() {
        Color c = cBBSColor;
        if (c != COLOR_UNKNOWN) return c;
        c = getProperty().getColor(sBBSColorKey, null);
        cBBSColor = c;
        return cBBSColor;
    }

    String getDatExt() { return sDatExt; }

    final boolean isCreateThreadSupported(V2CBoardItem vBoardItem) {
        return bCreateThreadSupported;
    }

    boolean isPostSupported(V2CThreadItem vThreadItem) { return bPostSupported; }

    boolean isWritePreviewSupported() { return bWritePreviewSupported; }
    boolean shouldCheckFileEnd() { return bFileEndCheck; }
    boolean useRangeRequestHeader() { return bUseRangeRequestHeader; }
    boolean useLocalResNum() { return bUseLocalResNum; }
    boolean isUpdateModelSupported() { return bUpdateModelSupported; }
    boolean isResURLSupported() { return bResURLSupported; }

    boolean resToGetExists(V2CThreadItem v) { return true; }

    /**
    * スレッドの書き込みが可能か？
    */
    boolean isWritable(V2CThreadItem vThreadItem) {
        return true;
    }

    boolean isFinished(V2CThreadItem vThreadItem) { return false; }

    /**
     * Created on first use from this system's property file.
     */
    public V2CProperty getProperty() {
        if (vpProperties == null) {
            vpProperties = new V2CProperty(V2CLocalFileHandler.getBBSPropertyFile(this), this, V2CApp.v2cApp);
        }
        return vpProperties;
    }

    /**
     * The qualified form wraps sName, e.g. "BBS [ X ]", while systems where isTwitter is true give
     * a fixed string.
     */
    public String getLevelString(boolean bQualify) {
        if (isTwitter()) return "Twitter";
        return bQualify ? new StringBuffer().append("BBS [ ").append(sName).append(" ]").toString() : "BBS";
    }

    /** @see #getLevelString */
    public String getPropertyClassString() { return "BBS"; }

    /**
     * Menu action that opens its board, always passing true as open's first argument.
     */
    private static class OpenBoardAction extends AbstractAction {
        final V2CBoardItem vBoardItem;
        final boolean bNewTab;

        OpenBoardAction(V2CBoardItem vBoardItem, boolean bNewTab) {
            this.vBoardItem = vBoardItem;
            this.bNewTab = bNewTab;
        }

        public void actionPerformed(ActionEvent e) {
            vBoardItem.open(true, bNewTab);
        }
    }
}
