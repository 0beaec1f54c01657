/*
 * Defines the shared base for every bulletin-board family the client knows, plus a static registry
 * of the live instances. Each constructor registers its instance by ID in a map. restoreBBS builds
 * the fixed list of six instances and gives each its tree model and, where enabled, a board tree.
 * Static helpers then search all registered boards, collect board lists and show the write-result
 * dialogs. Each instance keeps its own settings file, loaded on first use, for its menu URL, tab
 * label, colour and samba24 wait times. Subclasses supply the protocol details through fields such
 * as the form input names, and by overriding the hook methods and postMessage.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Most behaviour here is a default that suits a plain board family; subclasses set the protocol
 * fields in their constructors and override the hooks whose base versions return false, null or
 * zero.
 */
public abstract class V2CBBS implements V2CPropertyOwner
{
    /**
     * Marks the colour as not yet read from the settings; getColor compares against this exact
     * instance with != so that null can keep its own meaning of "no colour set".
     */
    final static Color COLOR_UNKNOWN = new Color(0, true);

    final static String sTestReadCGI = "/test/read.cgi/";
    /**
     * Appended to getID() to form the settings key for the board-list URL, so each BBS stores its
     * URL under a key of its own.
     */
    final static String sBBSMenuURLKeyExt = ".BBSMenuURL:";
    /**
     * Settings key for the user's custom tab label; getLabel falls back to sName when the key is
     * absent.
     */
    final static String sBBSLabelKey = "BBS.Label:";
    /**
     * Settings key for the BBS colour written by setColor and read by getColor.
     */
    final static String sBBSColorKey = "BBS.Color:";

    /**
     * Popup-menu action tied to one board item; createBoardMenu builds one of these per board in a
     * category.
     */
    private static class OpenBoardAction extends AbstractAction
    {
        final V2CBoardItem vBoardItem;
        final boolean bNewTab;
        public void actionPerformed(ActionEvent ae)
        {
            // Always passes true as the first open flag; only the new-tab choice varies, taken
            // from createBoardMenu's bAutoOpen.
            vBoardItem.open(true, bNewTab);
        }
        OpenBoardAction(V2CBoardItem vBoardItem, boolean bNewTab)
        {
            this.vBoardItem = vBoardItem;
            this.bNewTab = bNewTab;
        }
    }

    /**
     * ID-to-instance registry filled by the constructor; iteration order follows the HashMap, not
     * the order of lBBSs, so guessBBS and containedElsewhere visit the BBSs in no fixed order.
     */
    final static HashMap hmBBSs = new HashMap();
    /**
     * Fixed-order array built by restoreBBS; it stays null until then, so getAllBoards,
     * getBBSTreeModels and the cast helpers below need restoreBBS to have run first.
     */
    static V2CBBS[] lBBSs;
    static V2C2chBBS v2chBBS;
    static V2CJBBSShitarabaBBS vJBBSShitarabaBBS;
    static V2C2chEqBBS v2chEqBBS;
    static V2CMachiBBS vMachiBBS;
    static V2CUserDefinedBBS vUserDefinedBBS;
    static V2CTwitterBBS vTwitterBBS;

    /**
     * Preview timestamp formats at three precisions (minutes, seconds, milliseconds), all set to
     * tzWritePreview in the static block below.
     */
    final static SimpleDateFormat dfForWritePreview;
    final static SimpleDateFormat dfForWritePreviewM;
    final static SimpleDateFormat dfForWritePreviewSS;
    static TimeZone tzWritePreview;
    static
    {
        // Every preview formatter is pinned to the application's JST zone, so preview times do not
        // depend on the local machine's default zone.
        tzWritePreview = V2CApp.tzJST;
        dfForWritePreview = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
        dfForWritePreview.setTimeZone(tzWritePreview);
        dfForWritePreviewM = new SimpleDateFormat("yy/MM/dd HH:mm");
        dfForWritePreviewM.setTimeZone(tzWritePreview);
        dfForWritePreviewSS = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");
        dfForWritePreviewSS.setTimeZone(tzWritePreview);
    }
    /**
     * Fallback icon used by getIcon when no icon specific to the BBS ID exists.
     */
    static Icon icDefault = V2CSwingUtil.getItemIcon("BBS");

    /**
     * Matches the status marker comment a post reply can carry, capturing one of five words; for
     * example "<!-- 2ch_X:cookie -->" gives group "cookie", and spaces around the body are
     * optional.
     */
    static Pattern pPostStatusTag =
        Pattern.compile("<!-- *2ch_X:(true|false|error|check|cookie) *-->");
    /**
     * Wait-time message in its space-delimited form; the number must start with 1-9, so " 30 sec
     * ..." captures "30" but " 0 sec ..." does not match.
     */
    static Pattern pSamba24 =
        Pattern.compile(" ([1-9][0-9]*) sec たたないと書けません");
    /**
     * Wait-time message with optional spaces around the seconds unit; checkSamba24 tries this
     * pattern before pSamba24.
     */
    static Pattern pSamba24_2 = 
        Pattern.compile("([1-9][0-9]*) ?秒 ?たたないと書けません");

    static V2CBBS[] getBBSArray()
    {
        return lBBSs;
    }
    static Iterator getBBSiterator()
    {
        return hmBBSs.values().iterator();
    }
    /**
     * Returns null when no BBS has registered under the ID.
     */
    static V2CBBS get(String sID)
    {
        return (V2CBBS) hmBBSs.get(sID);
    }
    /**
     * The first registered BBS whose containsBoard accepts the URL wins; the base containsBoard
     * always returns false, so only subclasses that override it can claim a URL.
     */
    static V2CBBS guessBBS(String sBoardURLString)
    {
        for(Iterator it = getBBSiterator();it.hasNext();)
        {
            V2CBBS v2cbbs = (V2CBBS) it.next();
            if (v2cbbs.containsBoard(sBoardURLString))
            {
                return v2cbbs;
            }
        }
        // An unclaimed URL is treated as an external board.
        return v2chEqBBS;
    }

    /**
     * Normalises a board URL to a form ending in '/', or returns null when it cannot be a board
     * URL: for null or anything under 8 characters, for a query left after the rewrite below, and
     * for an anchor that is not purely digits.
     */
    static String trimForBoardURL(String sURLString)
    {
        if (sURLString == null || sURLString.length() < 8)
        {
            // とりあえず短い場合は先に除外しておく
            return null;
        }

        if (sURLString.charAt(7) == 'f' &&
            sURLString.startsWith("http://find.2ch.net/enq/board.php"))
        {
            // The offset 33 is the length of the prefix tested above, so the matcher sees only the
            // tail: either nothing or "?CAT=" and digits.
            Matcher matcher =
                Pattern.compile("(?:\\?CAT=(\\d+))?").
                matcher(sURLString.substring(33));
            // "...board.php?CAT=5" becomes ".../enq/5/" and a bare "...board.php" becomes
            // ".../enq/0/"; any other tail leaves the URL as it was, and the query check below
            // then rejects it.
            if (matcher.matches())
            {
                String match = matcher.group(1);
                if (match != null)
                    sURLString = "http://find.2ch.net/enq/" + match + '/';
                else
                    sURLString = "http://find.2ch.net/enq/0/";
            }
        }

        // クエリが含まれていたらアウト
        if (sURLString.indexOf('?') >= 0)
        {
            return null;
        }
        // アンカーが含まれていたらインデックス＋アンカーである可能性あり。
        if (sURLString.indexOf('#') >= 0)
        {
            Matcher m =
                Pattern.compile("([^#]+)#\\d+").
                matcher(sURLString);
            if (m.matches())
            {
                sURLString = m.group(1);
            } else
            {
                return null;
            }
        }
        if (sURLString.charAt(sURLString.length() - 1) != '/')
            sURLString += '/';
        return sURLString;
    }

    /**
     * Type tests that return false here; the matching subclass overrides exactly one of them to
     * report what it is.
     */
    boolean is2ch()
    {
        return false;
    }
    boolean is2chEq()
    {
        return false;
    }
    boolean isMachiBBS()
    {
        return false;
    }
    boolean isJBBSShitarabaBBS()
    {
        return false;
    }
    boolean isTwitter()
    {
        return false;
    }

    static V2C2chBBS get2chBBS()
    {
        return v2chBBS;
    }
    static V2CJBBSShitarabaBBS getJBBSShitarabaBBS()
    {
        return vJBBSShitarabaBBS;
    }
    static V2C2chEqBBS get2chEqBBS()
    {
        return v2chEqBBS;
    }
    static V2CMachiBBS getMachiBBS()
    {
        return vMachiBBS;
    }
    static V2CUserDefinedBBS getUserDefinedBBS()
    {
        return vUserDefinedBBS;
    }
    static V2CTwitterBBS getTwitterBBS()
    {
        return vTwitterBBS;
    }

    /**
     * Order matters here: each constructor registers its instance in hmBBSs, each BBS builds its
     * tree model before its board tree, and the hidden user-defined boards are restored only after
     * that model exists. A repeat call replaces the map entries, because the IDs are the same.
     */
    static void restoreBBS()
    {
        v2chBBS = V2C2chBBS.createInstance("2ch", "2ch");
        vJBBSShitarabaBBS = new V2CJBBSShitarabaBBS(
               "JBBSShitaraba", "したらばJBBS");
        v2chEqBBS = new V2C2chEqBBS("2chEq", "外部板");
        vMachiBBS = new V2CMachiBBS("Machi", "まちBBS");
        vUserDefinedBBS = new V2CUserDefinedBBS("UserDefined", "ユーザ定義");
        vTwitterBBS = new V2CTwitterBBS("Twitter", "Twitter");
        // This array order is the order getAllBoards and getBBSTreeModels walk, and so decides
        // which duplicate board is kept first.
        lBBSs = 
            new V2CBBS[] {
                v2chBBS, vMachiBBS, vJBBSShitarabaBBS,
                v2chEqBBS, vUserDefinedBBS, vTwitterBBS
        };

        for(int i = 0; i < lBBSs.length; ++i)
        {
            V2CBBS bbs = lBBSs[i];
            bbs.createTreeModel();
            bbs.createBoardTree();
        }

        ((V2CUserDefinedTreeModel) (Object) vUserDefinedBBS.vTreeModel).restoreHiddenBoard();
    }
    /**
     * The double cast through Object compiles whatever the declared types are; at run time the
     * user-defined instance's tree must really be a V2CUserDefinedBoardTree, or a
     * ClassCastException follows.
     */
    static V2CUserDefinedBoardTree getUserDefinedBoardTree()
    {
        return (V2CUserDefinedBoardTree) (Object) vUserDefinedBBS.vBoardTree;
    }

    /**
     * Hidden boards live in the user-defined tree model, so this and the next helpers need
     * restoreBBS to have created that instance.
     */
    static void addHiddenBoard(V2CBoardItem vBoardItem)
    {
        ((V2CUserDefinedTreeModel) (Object) vUserDefinedBBS.vTreeModel).addHiddenBoard(vBoardItem);
    }
    static void removeUnknownBoard(V2CBoardItem vBoardItem)
    {
        ((V2CUserDefinedBoardTree) (Object) vUserDefinedBBS.vBoardTree).removeUnknownBoard(vBoardItem);
    }
    static boolean isHiddenBoard(V2CBoardItem vBoardItem)
    {
        return ((V2CUserDefinedTreeModel) (Object) vUserDefinedBBS.vTreeModel).isHiddenBoard(vBoardItem);
    }
    /**
     * A board needs its name checked when it is only kept as hidden or when its name is null or
     * empty; for example an item with name "" returns true even if it is not hidden.
     */
    static boolean shouldCheckName(V2CBoardItem vBoardItem)
    {
        String name = vBoardItem.getName();
        return (isHiddenBoard(vBoardItem) || 
                name == null || name.length() == 0);
    }

    /**
     * BBSs created with bCreateTab false never get a board tree, so they are skipped rather than
     * dereferenced.
     */
    static void saveTreeStates()
    {
        Iterator it = getBBSiterator();
        while(it.hasNext())
        {
            V2CBBS vBBS = (V2CBBS) it.next();
            if (vBBS.vBoardTree != null)
            {
                vBBS.vBoardTree.saveTreeStates();
            }
        }
    }

    /**
     * Returns the models in lBBSs order, leaving out any BBS whose createTreeModel left the model
     * null (the base version creates none).
     */
    static V2CTreeModel[] getBBSTreeModels()
    {
        ArrayList a = new ArrayList();
        for(int i = 0; i < lBBSs.length; ++i)
        {
            V2CTreeModel m = lBBSs[i].vTreeModel;
            if (m != null)
                a.add(m);
        }
        return (V2CTreeModel[]) a.toArray(
            new V2CTreeModel[a.size()]);
    }

    /**
     * 与えられた板URLに対する板アイテムをいずれかの掲示板から探す。
     * 最初に見つかったV2CBoardItemインスタンスが返ってくる。
     */
    static V2CBoardItem getAnyBoardIfPossible(String sBoardURLString)
    {
        return getAnyBoardIfPossible(sBoardURLString, false);
    }
    /**
     * Lookup order is the existing board-item registry, then the 2ch, Shitaraba and external-board
     * instances; only the last one receives bCreateUB, and the other registered BBSs are not
     * consulted. Returns null when no lookup succeeds.
     */
    static V2CBoardItem getAnyBoardIfPossible(
        String sBoardURLString, boolean bCreateUB)
    {
        V2CBoardItem vBoardItem;

        vBoardItem = V2CBoardItem.getBoardItem(sBoardURLString);
        if (vBoardItem != null)
            return vBoardItem;
        
        vBoardItem = v2chBBS.getBoardIfPossible(sBoardURLString);
        if (vBoardItem != null)
            return vBoardItem;

        vBoardItem = vJBBSShitarabaBBS.getBoardIfPossible(sBoardURLString);
        if (vBoardItem != null)
            return vBoardItem;

        vBoardItem = v2chEqBBS.getBoardIfPossible(sBoardURLString, bCreateUB);
        if (vBoardItem != null)
            return vBoardItem;

        return null;
    }

    /**
     * 全板情報を集める。重複は排除される。
     */
    static V2CBoardItem[] getAllBoards()
    {
        // Both collections start at 1500 only to size them; the set removes duplicates using the
        // board items' equals and hashCode, while the list keeps the order in which each board is
        // first met.
        HashSet hs = new HashSet(1500);
        ArrayList a = new ArrayList(1500);

        V2CBoardItem[] bs;
        V2CBoardItem b;

        // BBSs are visited in lBBSs order, so a board listed under two BBSs appears once, at the
        // position of the first one.
        for(int i = 0; i < lBBSs.length; ++i)
        {
            bs = lBBSs[i].createBoardList();
            if (bs != null)
            {
                for(int j = 0; j < bs.length; ++j)
                {
                    b = bs[j];
                    if (!hs.contains(b))
                    {
                        a.add(b);
                        hs.add(b);
                    }
                }
            }
        }

        // ユーザ定義板のHiddenを足す
        bs = ((V2CUserDefinedTreeModel) (Object) vUserDefinedBBS.vTreeModel).getHiddenBoards();
        // Hidden user-defined boards are added after all visible ones, again skipping any already
        // collected.
        if (bs != null)
        {
            for(int i = 0; i < bs.length; ++i)
            {
                b = bs[i];
                if (!hs.contains(b))
                {
                    a.add(b);
                    hs.add(b);
                }
            }
        }

        // An empty result gives null rather than a zero-length array, so callers must test for
        // null.
        int i = a.size();
        return (i <= 0 ?
                null : (V2CBoardItem[]) a.toArray(new V2CBoardItem[i]));
    }

    /**
     * The search panel opens only when at least one board exists; the fixed label passed to it is
     * the panel's scope name.
     */
    static void logSearch()
    {
        V2CBoardItem[] t = getAllBoards();
        if (t != null && t.length > 0)
            V2CLogSearchPanel.showPanel(t, "全体", true);
    }

    /**
     * Registry key in hmBBSs and the prefix of the board-list URL settings key.
     */
    String sID;
    String sName;
    /**
     * When false, createBoardTree makes no tab and vBoardTree stays null, which several methods
     * check for.
     */
    boolean bCreateTab = true;
    boolean bSetting;
    boolean bHead;
    String  sCharset;
    String  sDatContentType;
    /**
     * Returned by getDatFieldOffset as the start of the first field in a dat file.
     */
    int     nDatFieldOffset;
    String  sDatExt;
    Pattern pSubject;

    boolean bFileEndCheck;
    boolean bUseRangeRequestHeader;
    boolean bUseLocalResNum;

    /**
     * Capability flags set by subclasses and returned unchanged by the matching is... and
     * should... getters below.
     */
    boolean bCreateThreadSupported;
    boolean bPostSupported;
    boolean bWritePreviewSupported;
    boolean bUpdateModelSupported;
    boolean bResURLSupported;
    /**
     * Guards setBBSMenuURL; when false the user only gets an error message.
     */
    boolean bCanChangeBBSMenuURL;
    /**
     * Used when no board-list URL is stored, or when the stored value is empty.
     */
    String  sDefaultBBSMenuURL;

    V2CBoardTree vBoardTree;
    V2CTreeModel vTreeModel;

    V2CProperty vpProperties;

    /**
     * Form field names and submit values that createMessage and getBBSKeyTime put into post
     * bodies; a null name in getBBSKeyTime drops that parameter.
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
     * Paths appended to the board host by getPostURL and getCreateThreadURL; sSubBBSCGI is chosen
     * when the caller passes bSub.
     */
    String sBBSCGI;
    String sSubBBSCGI;

    /**
     * Per-board wait-time cache, created on first write and guarded by synchronising on the map
     * itself; reloadSamba24 drops it.
     */
    HashMap hmSamba24Time;
    V2CProperty vpSamba24Time;

    /**
     * Starts as the sentinel so that the first getColor reads the settings file.
     */
    Color cBBSColor = COLOR_UNKNOWN;

    /**
     * Registration happens during construction, so a later instance with the same ID replaces the
     * earlier one in hmBBSs.
     */
    public V2CBBS(String id, String name)
    {
        sID = id;
        sName = name;
        hmBBSs.put(id, this);
    }

    void createBoardTree()
    {
        if (!bCreateTab)
            return;
        vBoardTree = new V2CBoardTree(this);
        // The new tree is also registered with the main window.
        V2CMain.registerBBS(vBoardTree);
    }

    /**
     * Opens the board-list URL dialog only for BBSs that allow the URL to change; the dialog is
     * modal, so the call returns after it closes.
     */
    void setBBSMenuURL()
    {
        if (!bCanChangeBBSMenuURL)
        {
            V2CSwingUtil.showErrorMessage(sName + " では板一覧取得URL"
                     + "を変更することはできません。");
            return;
        }

        ChangeBBSMenuURLDialog dialog = new ChangeBBSMenuURLDialog();
        dialog.setVisible(true);
    }
    
    /**
     * Edits the board-list URL setting. The text field shows the stored URLs joined by commas,
     * while okAction stores them joined by spaces, the form getBBSMenuURLStrings splits.
     */
    private class ChangeBBSMenuURLDialog extends JDialog
    {
        private JTextField urlTextField = new JTextField(40);
        /**
         * Any BBS other than the external-board one counts as single-URL here, so only the
         * external-board BBS may hold several URLs and sees the comma hint.
         */
        boolean is2ch = !is2chEq();
        /**
         * URL string shown when the dialog opened; okAction compares the saved value against it to
         * decide whether the board list changed.
         */
        private String initUrl = null;
        /**
         * Snapshot of the URL-replace flag taken before the custom-menu dialog can change it, so
         * okAction can tell whether that flag changed while this dialog was open.
         */
        private boolean initCustomBBSReplace5ch = V2CPlusProperty.isReplaceCustomBBS5ch();

        public ChangeBBSMenuURLDialog()
        {
            super();
            init();
        }
        private void init()
        {
            setTitle("板一覧取得URLの設定");
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setIconImage(V2CMain.getV2CIcon(false).getImage());
            setModal(true);
            setResizable(false);
            JLabel urlLabel = new JLabel("<HTML>板一覧取得URL</HTML>");
            JLabel extraLabel = new JLabel(
                  (is2ch ?
                   "<HTML>注意：現在この設定をデフォルトから変更することは<BR>　　　あまりお勧めできません。</HTML>" :
                   "<HTML>カンマ（,）区切りで複数のURLを指定することができます。</HTML>"));
            JButton okButton = new JButton("OK");
            JButton resetButton = new JButton("リセット");
            JButton customButton = new JButton("カスタムBBS");
            JButton cancelButton = new JButton("キャンセル");
            GridBagLayout gb = new GridBagLayout();
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridwidth = 1;
            gc.gridheight = 1;
            gc.gridx = 0;
            gc.gridy = 0;
            this.setLayout(gb);
            gc.anchor = GridBagConstraints.WEST;
            gb.setConstraints(urlLabel, gc);
            this.add(urlLabel);
            ++gc.gridy;
            gc.anchor = GridBagConstraints.CENTER;
            gb.setConstraints(urlTextField, gc);
            this.add(urlTextField);
            // Components are stacked in column 0, one row each; the hint row is added only in the
            // multi-URL case.
            if (!is2ch)
            {
                ++gc.gridy;
                gc.anchor = GridBagConstraints.WEST;
                gb.setConstraints(extraLabel, gc);
                this.add(extraLabel);
            }
            ++gc.gridy;
            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(okButton);
            buttonPanel.add(resetButton);
            buttonPanel.add(customButton);
            buttonPanel.add(cancelButton);
            gc.anchor = GridBagConstraints.CENTER;
            gb.setConstraints(buttonPanel, gc);
            this.add(buttonPanel);

            // Starts from the stored URLs or the default, joined with commas for editing.
            initUrl = V2CMiscUtil.
                join(getBBSMenuURLStrings(), ",");
            urlTextField.setText(initUrl);
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                    {cancelAction();} });
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                    {okAction();} });
            resetButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                    {resetAction();} });
            customButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                    {customBBSAction();} });
            this.pack();
            V2CAppendUtil.displayCenter(this);
        }

        private void cancelAction()
        {
            this.dispose();
        }
        /**
         * Saves the edited URL list and offers to reload the board list when the URL, or the
         * replace flag for the custom-menu service, changed.
         */
        private void okAction()
        {
            V2CProperty p = getProperty();
            String key = getID() + sBBSMenuURLKeyExt;
            String urlStr = V2CMiscUtil.trim(urlTextField.getText());
            // Clearing the field removes the key, so the default URL is used afterwards.
            if (urlStr.length() == 0)
            {
                p.remove(key);
                return;
            } 

            String[] urlStrings =
                urlStr.split("[ 　]*[,、][ 　]*");
            // Single-URL BBSs reject a list before any URL is checked.
            if ((is2ch)&&(urlStrings.length > 1))
            {
                V2CSwingUtil.showErrorMessage("「外部板」タブ以外で" +
                                              "複数のURLを指定することはできません。");
                return;
            }

            //URLチェック
            for(int i = urlStrings.length - 1; i >= 0; --i)
            {
                // Only well-formedness is tested; the first bad entry counted from the end is
                // reported and nothing is saved.
                try
                {
                    new URL(urlStrings[i]);
                }
                catch(MalformedURLException mfue)
                {
                    V2CSwingUtil.showErrorMessage(
                        "不正なURLです: " + urlStrings[i]);
                    return;
                }
            }

            // Entries are stored space-separated because getBBSMenuURLStrings splits on ' '.
            String newUrl = V2CMiscUtil.join(urlStrings, " ");
            p.put(key, newUrl);
            this.dispose();
            // The custom-menu host check and the flag comparison together detect a flag change
            // made in SelectCustomBBSDialog even when the URL itself stayed the same.
            boolean isNewModel = initUrl != null && !initUrl.equals(newUrl);
            boolean isReplaceCustomBBS5chChanged = newUrl != null && newUrl.contains("kita.jikkyo.org/cbm")
                      && initCustomBBSReplace5ch != V2CPlusProperty.isReplaceCustomBBS5ch();
            // Without a board tree there is nothing to refresh, so no question is asked.
            if (vBoardTree != null && (isNewModel || isReplaceCustomBBS5chChanged))
            {
                String message = ((isNewModel) ? "板一覧取得URLを変更しました。" : "") 
                                 + "今すぐ板一覧を更新しますか？";
                // True only when the old URL had the "menu.2ch.net" menu and the new one has the
                // "menu.5ch.net" menu; this adds a warning and later reloads the Plus settings.
                boolean is5chReplace = 
                    initUrl.contains("menu.2ch.net/bbsmenu.html") 
                    && newUrl.contains("menu.5ch.net/bbsmenu.html");
                if (is5chReplace)
                {
                    message += "\n\n" +
                               "※2ch.netから5ch.netへの初回切替時は更新に時間がかかる可能性があります。";
                }
                int ret = JOptionPane.showConfirmDialog(
                    this, message, "確認",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (ret == JOptionPane.YES_OPTION)
                {
                    // A refresh happens only on a Yes answer; No keeps the new URL saved without
                    // reloading the list.
                    vBoardTree.updateTreeModel(false);

                    if (is5chReplace)
                    {
                        // 2ch.netから5ch.netへ切り替えたのでPlus側の設定を読み直す
                        V2CPlusHttpUtil.loadPlusSetting();
                    }
                }
            }
        }
        /**
         * Puts the fixed menu URL into the field only; nothing is stored until OK is pressed.
         */
        private void resetAction()
        {
            urlTextField.setText("http://menu.5ch.net/bbsmenu.html");
        }
        /**
         * Drops this dialog's modality while the child dialog is up; the child is modal, so
         * setVisible blocks and modality is restored only after it closes.
         */
        private void customBBSAction()
        {
            this.setModal(false);
            SelectCustomBBSDialog dialog =
                new SelectCustomBBSDialog(urlTextField);
            dialog.setVisible(true);
            this.setModal(true);
        }
    }
    /**
     * Builds a custom-menu URL from check boxes and writes it into the parent dialog's text field;
     * the parent's OK then saves it. Only the URL-replace flag is stored from here directly.
     */
    private class SelectCustomBBSDialog extends JDialog
    {
        private JTextField urlTextField = null;
        private JCheckBox check2chAuto = 
                          new JCheckBox("2ch(kaz-ic.net)");
        private JCheckBox check2ch = 
            new JCheckBox("2ch(非推奨)");
        private JCheckBox checkPinkAuto = 
                          new JCheckBox("BBSPINK(kaz-ic.net)");
        private JCheckBox checkPink = 
            new JCheckBox("BBSPINK(非推奨)");
        private JCheckBox checkOpen = 
            new JCheckBox("Open2ch");
        private JCheckBox checkSC = 
            new JCheckBox("2chsc");
        private JCheckBox checkJikkyoorg =
            new JCheckBox("jikkyo.orgBBS");
        private JCheckBox checkShitaraba =
            new JCheckBox("したらば掲示板(抜粋)");
        private JCheckBox checkNicoNico =
            new JCheckBox("ニコニコ動画");
        private JCheckBox checkNext2ch =
            new JCheckBox("Next2ch");
        private JCheckBox checkSuper2ch =
            new JCheckBox("super2ch");
        private JCheckBox checkMattari =
            new JCheckBox("まったり速報＋VIP");
        private JCheckBox checkSougou =
            new JCheckBox("総合避難所");
        private JCheckBox checkMMOBBS =
            new JCheckBox("MMOBBS");
        private JCheckBox checkHappa =
            new JCheckBox("葉っぱ天国");

        private JCheckBox checkReplace5chUrl =
            new JCheckBox("2ch.netのURLを5ch.netに置換して更新する");
        /**
         * Flag value when this dialog opened; okAction saves the check box only when it differs.
         */
        private boolean initReplace5chUrl = V2CPlusProperty.isReplaceCustomBBS5ch();

        public SelectCustomBBSDialog(JTextField textField)
        {
            super();
            urlTextField = textField;
            init();
        }
        private void init()
        {
            setTitle("CBM カスタムBBSMENU");
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setIconImage(V2CMain.getV2CIcon(false).getImage());
            setModal(true);
            check2chAuto.
                setToolTipText("2ch netの「地震」から「雑談系２」までの板一覧です。");
            check2ch.
                setToolTipText("2ch netの「地震」から「雑談系２」までの板一覧です。");
            checkPinkAuto.
                setToolTipText("おなじみBBSPINK。18歳未満はだめ。");
            checkPink.
                setToolTipText("おなじみBBSPINK。18歳未満はだめ。");
            checkOpen.
                setToolTipText("Open2ch掲示板群。");
            checkSC.
                setToolTipText("2ch scの「地震」から「雑談系２」までの板一覧です。");
            checkJikkyoorg.
                setToolTipText("実況避難所や雑談板など。サロンfreeにCBM運営スレあり。");
            checkShitaraba.
                setToolTipText("レンタル掲示板したらばのある時点のランキング上位を少しずつ" +
                               "いじって人気板をまとめました。");
            checkNicoNico.
                setToolTipText("ニコニコ動画掲示板です。");
            checkNext2ch.
                setToolTipText("Next2ch掲示板群。運用中の板のみ(β)");
            checkSuper2ch.
                setToolTipText("super2ch掲示板群。自由に板を新設できますが、" + 
                "このカテゴリ内容は手動で更新しています。");
            checkMattari.
                setToolTipText("３つのサーバーに分かれた速報・VIP系掲示板群。");
            checkSougou.
                setToolTipText("いわゆる売りスレ売上関係を扱うアニメ関係の総合避難所掲示板群。");
            checkMMOBBS.
                setToolTipText("MMOBBS掲示板群。");
            checkHappa.
                setToolTipText("葉っぱ天国掲示板群。");

            // Uses the enclosing BBS's own is2ch(), which can differ from the parent dialog's
            // !is2chEq() test.
            boolean is2ch = V2CBBS.this.is2ch();
            boolean decoded = false;
            String preUrl = urlTextField.getText();

            checkReplace5chUrl.setSelected(initReplace5chUrl);
            // Pre-selects boxes by reading the code list back out of a URL in the same shape
            // okAction builds, such as ".../cbm.cgi/2r.op/-all/bbsmenu.html", which selects the
            // auto 2ch and Open2ch boxes.
            if (!V2CAppendUtil.isEmpty(preUrl))
            {
                String regex = "http://kita.jikkyo.org/cbm/cbm.cgi/(.+)/-all/bbsmenu.html";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(preUrl);
                if (m.find())
                {
                    String key = m.group(1);
                    // Codes are found by substring tests on the dotted list, and the four 2ch and
                    // BBSPINK codes are honoured only for the 2ch BBS.
                    if (is2ch && key.contains("2r"))
                        check2chAuto.setSelected(true);
                    if (is2ch && key.contains("20"))
                        check2ch.setSelected(true);
                    if (is2ch && key.contains("pr"))
                        checkPinkAuto.setSelected(true);
                    if (is2ch && key.contains("p0"))
                        checkPink.setSelected(true);

                    if (key.contains("op"))
                        checkOpen.setSelected(true);
                    if (key.contains("sc"))
                        checkSC.setSelected(true);
                    if (key.contains("jb"))
                        checkJikkyoorg.setSelected(true);
                    if (key.contains("st"))
                        checkShitaraba.setSelected(true);
                    if (key.contains("nv"))
                        checkNicoNico.setSelected(true);
                    if (key.contains("nb"))
                        checkNext2ch.setSelected(true);
                    if (key.contains("s2"))
                        checkSuper2ch.setSelected(true);
                    if (key.contains("mv"))
                        checkMattari.setSelected(true);
                    if (key.contains("rc"))
                        checkSougou.setSelected(true);
                    if (key.contains("mo"))
                        checkMMOBBS.setSelected(true);
                    if (key.contains("ha"))
                        checkHappa.setSelected(true);

                    decoded = true;
                }
            }
            // The four 2ch and BBSPINK boxes are usable only for the 2ch BBS.
            check2chAuto.setEnabled(is2ch);
            checkPinkAuto.setEnabled(is2ch);
            check2ch.setEnabled(is2ch);
            checkPink.setEnabled(is2ch);
            // With no decodable URL, the 2ch BBS defaults to both auto variants and other BBSs to
            // nothing checked.
            if (!decoded)
            {
                check2chAuto.setSelected(is2ch);
                checkPinkAuto.setSelected(is2ch);
            }

            this.setResizable(false);
            JButton okButton = new JButton("OK");
            JButton cancelButton = new JButton("キャンセル");
            V2CURILabel topLabel = 
                new V2CURILabel("カスタムBBSMENUについて", 
                                "http://kita.jikkyo.org/cbm/");
            this.add(topLabel, BorderLayout.NORTH);
            JPanel mainPanel = new JPanel();
            GridBagLayout gb = new GridBagLayout();
            mainPanel.setLayout(gb);
            this.add(mainPanel, BorderLayout.CENTER);
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridwidth = 1;
            gc.gridheight = 1;
            gc.gridx = 0;
            gc.gridy = 0;
            gc.anchor = GridBagConstraints.WEST;
            gc.insets = new Insets(5, 5, 5, 5);
            // Rows start at 1 because gridy is raised before the first row; each row holds up to
            // five boxes, and the replace option gets a fourth row only for the 2ch BBS.
            ++gc.gridy;
            gc.gridx = 0;
            gb.setConstraints(check2chAuto, gc);
            mainPanel.add(check2chAuto);
            ++gc.gridx;
            gb.setConstraints(check2ch, gc);
            mainPanel.add(check2ch);
            ++gc.gridx;
            gb.setConstraints(checkPinkAuto, gc);
            mainPanel.add(checkPinkAuto);
            ++gc.gridx;
            gb.setConstraints(checkPink, gc);
            mainPanel.add(checkPink);
            ++gc.gridx;
            gb.setConstraints(checkOpen, gc);
            mainPanel.add(checkOpen);

            ++gc.gridy;
            gc.gridx = 0;
            gb.setConstraints(checkSC, gc);
            mainPanel.add(checkSC);

            ++gc.gridx;
            gb.setConstraints(checkJikkyoorg, gc);
            mainPanel.add(checkJikkyoorg);

            ++gc.gridx;
            gb.setConstraints(checkShitaraba, gc);
            mainPanel.add(checkShitaraba);

            ++gc.gridx;
            gb.setConstraints(checkNicoNico, gc);
            mainPanel.add(checkNicoNico);

            ++gc.gridx;
            gb.setConstraints(checkNext2ch, gc);
            mainPanel.add(checkNext2ch);

            ++gc.gridy;
            gc.gridx = 0;
            gb.setConstraints(checkSuper2ch, gc);
            mainPanel.add(checkSuper2ch);

            ++gc.gridx;
            gb.setConstraints(checkMattari, gc);
            mainPanel.add(checkMattari);

            ++gc.gridx;
            gb.setConstraints(checkSougou, gc);
            mainPanel.add(checkSougou);

            ++gc.gridx;
            gb.setConstraints(checkMMOBBS, gc);
            mainPanel.add(checkMMOBBS);

            ++gc.gridx;
            gb.setConstraints(checkHappa, gc);
            mainPanel.add(checkHappa);

            if (is2ch)
            {
                checkReplace5chUrl.setForeground(Color.BLUE);
                ++gc.gridy;
                gc.gridx = 0;
                gb.setConstraints(checkReplace5chUrl, gc);
                mainPanel.add(checkReplace5chUrl);
            }

            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            this.add(buttonPanel, BorderLayout.SOUTH);

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                    {cancelAction();} });
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                    {okAction();} });

            // The two 2ch boxes exclude each other, and so do the two BBSPINK boxes below;
            // selecting one clears its partner, but both may be left unchecked.
            check2chAuto.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    if (check2chAuto.isSelected())
                    {
                        check2ch.setSelected(false);
                    }
                } });
            check2ch.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    if (check2ch.isSelected())
                    {
                        check2chAuto.setSelected(false);
                    }
                } });
            checkPinkAuto.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    if (checkPinkAuto.isSelected())
                    {
                        checkPink.setSelected(false);
                    }
                } });
            checkPink.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    if (checkPink.isSelected())
                    {
                        checkPinkAuto.setSelected(false);
                    }
                } });

            this.pack();
            V2CAppendUtil.displayCenter(this);
        }
        private void cancelAction()
        {
            this.dispose();
        }
        /**
         * Joins the chosen codes in a fixed order, each followed by '.', then wraps them into the
         * menu URL; for example auto 2ch plus Open2ch gives "2r.op." and then "2r.op".
         */
        private void okAction()
        {
            StringBuilder sb = new StringBuilder();
            if (check2chAuto.isSelected())
                sb.append("2r.");
            if (check2ch.isSelected())
                sb.append("20.");
            if (checkPinkAuto.isSelected())
                sb.append("pr.");
            if (checkPink.isSelected())
                sb.append("p0.");
            if (checkOpen.isSelected())
                sb.append("op.");
            if (checkSC.isSelected())
                sb.append("sc.");
            if (checkJikkyoorg.isSelected())
                sb.append("jb.");
            if (checkShitaraba.isSelected())
                sb.append("st.");
            if (checkNicoNico.isSelected())
                sb.append("nv.");
            if (checkNext2ch.isSelected())
                sb.append("nb.");
            if (checkSuper2ch.isSelected())
                sb.append("s2.");
            if (checkMattari.isSelected())
                sb.append("mv.");
            if (checkSougou.isSelected())
                sb.append("rc.");
            if (checkMMOBBS.isSelected())
                sb.append("mo.");
            if (checkHappa.isSelected())
                sb.append("ha.");

            String replaced = sb.toString();
            // With nothing chosen the dialog just closes, leaving both the text field and the
            // replace flag unchanged.
            if (V2CAppendUtil.isEmpty(replaced))
            {
                this.dispose();
                return;
            }
            // Every code is appended with a trailing '.', so a non-empty list always needs its
            // last dot removed.
            if (replaced.endsWith("."))
            {
                replaced = replaced.substring(0, replaced.length() - 1);
            }
            // The flag is saved right away, before the parent dialog's OK or cancel; the parent
            // notices the change through its own snapshot.
            if (checkReplace5chUrl.isSelected() != initReplace5chUrl)
            {
                V2CPlusProperty.setReplaceCustomBBS5ch(checkReplace5chUrl.isSelected());
                V2CPlusProperty.save();
            }

            String ret = 
                "http://kita.jikkyo.org/cbm/cbm.cgi/"
                + replaced + "/-all/bbsmenu.html";

            urlTextField.setText(ret);
            this.dispose();
        }
    }

    /**
     * Returns the custom label from the settings, or sName when none is stored.
     */
    String getLabel()
    {
        return getProperty().get(sBBSLabelKey, sName);
    }
    void setLabel()
    {
        // Renaming needs both the tab and the model to exist, because both are told about the
        // change at the end.
        if (vBoardTree == null || vTreeModel == null)
            return;

        String label = getLabel();
        V2CInputDialog dialog = 
            new V2CInputDialog(getName() + " のタブ名：", null, null,
                               label, 20, "板一覧のタブ名設定");
        String newLabel = dialog.showDialog();
        if (newLabel == null)
            return;

        // Tabs are replaced with spaces and the result is trimmed; a label that ends up unchanged,
        // or a cancelled dialog, does nothing.
        newLabel = V2CMiscUtil.replaceChar(newLabel, '\t', ' ').trim();
        if (newLabel.equals(label))
            return;

        V2CProperty p = getProperty();
        // An empty label, or one equal to sName, deletes the key so the label goes back to the
        // default, rather than storing a copy of the name.
        if (newLabel.length() == 0 ||
            newLabel.equals(sName))
            p.remove(sBBSLabelKey);
        else
            p.put(sBBSLabelKey, newLabel);

        // The tab title and the root node label are both refreshed from getLabel.
        V2CBoardTreePane treePane = V2CMain.vtpTreePane;
        treePane.titleChanged(vBoardTree);
        vTreeModel.rootLabelChanged();
    }

    /**
     * 板一覧取得URLを設定値から持ってくる
     */
    String getBBSMenuURLString()
    {
        // Returns the first configured URL, or sDefaultBBSMenuURL when the list comes back null or
        // empty.
        String[] urls = getBBSMenuURLStrings();
        if (urls == null || urls.length <= 0)
            return sDefaultBBSMenuURL;
        return urls[0];
    }
    /**
     * 板一覧取得URLを設定値から持ってくる。
     * 複数指定されてきたらその文字列配列。
     * 設定にない場合はデフォルトのURLを同じく配列で渡す
     */
    String[] getBBSMenuURLStrings()
    {
        // A missing or empty stored value falls back to sDefaultBBSMenuURL, and the value is split
        // on single spaces, the separator okAction writes.
        V2CProperty p = getProperty();
        String key = getID() + sBBSMenuURLKeyExt;
        String validURLStr = p.get(key);
        if (validURLStr == null ||
            validURLStr.length() == 0)
            validURLStr = sDefaultBBSMenuURL;
        return V2CMiscUtil.split(validURLStr, ' ', true);
    }

    void updateModel(boolean bLoad)
    {
        // Does nothing for a BBS without a tab.
        if (vBoardTree != null)
            vBoardTree.updateTreeModel(bLoad);
    }

    V2CBoardItem findBoardByDirName(String sDirName)
    {
        // Needs a board tree; for a BBS built with bCreateTab false vBoardTree is null here.
        return vBoardTree.findBoardByDirName(sDirName);
    }

    /**
     * この板URLStringがこの掲示板のものであるかどうか。
     * デフォルトでは常にfalse。
     */
    boolean containsBoard(String sURLString)
    {
        // Base implementation claims no URL, so guessBBS skips this class unless a subclass
        // overrides it.
        return false;
    }

    /**
     * この板アイテムがこの板一覧に存在するか否か。
     */
    boolean has(V2CBoardItem v2cbi)
    {
        // A BBS without a tree model holds no boards.
        if (vTreeModel != null && vTreeModel.has(v2cbi))
            return true;
        return false;
    }

    /**
     * この板アイテムが他のどこかに存在するか否か
     */
    boolean containedElsewhere(V2CBoardItem v2cbi)
    {
        // Walks every registered BBS except this one, compared by reference, and stops at the
        // first that has the board.
        for(Iterator it = getBBSiterator();
            it.hasNext();)
        {
            V2CBBS vBBS = (V2CBBS) it.next();
            if (vBBS != this && vBBS.has(v2cbi))
                return true;
        }
        return false;
    }

    /**
     * スレを表示する時に先頭に表示されるアドレスバーに表示する文字列。
     * デフォルトではgetFormalThreadURLStringを返している
     */
    String getAddressBarString(V2CThreadItem v2cti)
    {
        return getFormalThreadURLString(v2cti);
    }

    /**
     * 実際に取得に使うスレのURL。
     * デフォルトでは、正規URLのDATで取ってくる。
     */
    URL getRealThreadURL(
        V2CThreadItem v2cti, int iResIfNecessary, int iResTo,
        int iLastResMinusOne)
    {
        // The range and last-response arguments are ignored here; subclasses that fetch partial
        // threads can use them.
        return getThreadURL(v2cti);
    }

    /**
     * 正規のスレ情報を取得してくるためのURLを返す
     */
    URL getThreadURL(V2CThreadItem v2cti)
    {
        // Builds the board URL string plus "dat/" plus the dat name; a malformed result is logged
        // and null is returned.
        URL url = null;
        try
        {
            url = new URL(v2cti.getBoardURLString() +
                          "dat/" + v2cti.getDatName());
        }
        catch(MalformedURLException e)
        {
            V2CMiscUtil.printMalformedURLException(e);
        }
        return url;
    }

    /**
     * スレの正規URL文字列を返す
     */
    String getFormalThreadURLString(V2CThreadItem v2cti)
    {
        return v2cti.getURLString();
    }

    /**
     * モバイル用のスレURL文字列。デフォルトでは正規URLと同じ
     */
    String getMobileThreadURLString(V2CThreadItem v2cti, boolean bFull)
    {
        return getFormalThreadURLString(v2cti);
    }

    V2CTreeModel getTreeModel()
    {
        return vTreeModel;
    }
    V2CBoardCategoryItem getBoardCategoryItem(String sCatName)
    {
        return vTreeModel.getBoardCategoryItem(sCatName);
    }
    /**
     * Returns null for a category with no boards; otherwise one menu item per board, each opening
     * with bAutoOpen as its new-tab flag.
     */
    JPopupMenu createBoardMenu(
        V2CBoardCategoryItem v2cbci, boolean bAutoOpen)
    {
        ArrayList lBoards = vTreeModel.getBoardList(v2cbci);
        if (lBoards == null || lBoards.size() == 0)
            return null;

        Icon icBoard = V2CBoardItem.getIcon();
        JPopupMenu ret = new JPopupMenu();

        for(int i = 0; i < lBoards.size(); ++i)
        {
            V2CBoardItem v2cbi = (V2CBoardItem) lBoards.get(i);
            OpenBoardAction act = new OpenBoardAction(v2cbi, bAutoOpen);
            JMenuItem item = new JMenuItem(act);
            item.setText(v2cbi.getName());
            item.setIcon(icBoard);
            ret.add(item);
        }
        return ret;
    }
    /**
     * Both list builders return null when the BBS has no tree model, which getAllBoards skips.
     */
    V2CBoardItem[] createBoardList()
    {
        return
          (vTreeModel == null ?
           null : 
           vTreeModel.createBoardList());
    }
    V2CBoardItem[] createBoardList(V2CBoardCategoryItem v2cbci)
    {
        return
          (vTreeModel == null ?
           null : 
           vTreeModel.createBoardList(v2cbci));
    }
    /**
     * Needs a tree model; there is no null check here.
     */
    boolean saveBBSTree()
    {
        return vTreeModel.saveBBSTree();
    }

    /**
     * この板について板情報があるかどうか
     */
    boolean getSetting()
    {
        return bSetting;
    }
    /**
     * この板についてhead.txtがあるかどうか
     */
    boolean getHeadTxt()
    {
        return bHead;
    }
    /**
     * スレタイトル文字列からの情報取得構文
     */
    final Pattern getSubjectPattern(V2CBoardItem v2cbi)
    {
        return pSubject;
    }

    /**
     * 掲示板へのタイトル画像の提供有無
     */
    boolean titlePictureAvailable(V2CBoardItem v2cbi)
    {
        // Without board setting information the picture is assumed to exist; with it, only a
        // non-empty BBS_TITLE_PICTURE entry counts.
        if (!bSetting)
            return true;
        String a = v2cbi.getSettingProperty().get("BBS_TITLE_PICTURE");
        if (a != null && a.length() > 0)
            return true;
        return false;
    }

    /**
     * このV2CBBS上でのタイトル画像のURLを算出
     */
    String getTitlePictureURLString(V2CBoardItem v2cbi)
    {
        // Returns null when the BBS has no setting information; otherwise the raw
        // BBS_TITLE_PICTURE value, which may be empty or null.
        if (!bSetting)
            return null;

        return v2cbi.getSettingProperty().get("BBS_TITLE_PICTURE");
    }

    /**
     * レスのインスタンス
     */
    V2CThreadRes createNewThreadRes(V2CThreadPanel vtp)
    {
        return new V2CBBSThreadRes(vtp);
    }
    /**
     * スレアイテムからレスのインスタンスを作る
     */
    V2CThreadRes createNewThreadRes(V2CThreadItem v2cti)
    {
        return new V2CBBSThreadRes(v2cti);
    }
    V2CNameAndMail createNameAndMail(V2CWritePanel vwp)
    {
        return new V2CNameAndMail(vwp);
    }
    /**
     * プレビュー用レスアイテムを作成
     */
    V2CResItem createResItemForPreview(
        V2CThreadRes vtr, V2CThreadItem v2cti,
        String sName, String sMail, String sMessage,
        String sTitle,
        V2CResItem v2cri, String sID)
    {
        // Base returns null; BBSs that support write preview override this.
        return null;
    }
    /**
     * トリップ処理
     */
    static String checkTrip(String sName, V2CBoardItem v2cbi)
    {
        v2cbi.getCharsetString();

        // Only the first '#' separates the name from the trip key; a name without '#', or a key
        // for which V2CTrip.calc gives null, is returned unchanged.
        int ins = sName.indexOf('#');
        if (ins < 0)        // トリップがそもそもないケース
            return sName;
        String sTrip = V2CTrip.calc(sName.substring(ins + 1), v2cbi);

        if (sTrip == null)  // トリップを計算できなかった場合
            return sName;

        StringBuilder sb = new StringBuilder();
        // The result is an HTML fragment that closes the name's bold and reopens it after the
        // trip: "name#key" becomes "name </b>◆TRIP <b>", and "#key" becomes "</b> ◆TRIP <b>".
        if (ins == 0)
        {
            // 名前がなく、いきなりトリップの場合は名前欄が
            // <b>
            //  ◆trip1234 <b>
            // というHTML表示になって気持ち悪い感じがする。
            // したがって
            // </b>
            //  ◆trip1234 <b>
            // というふうに直す
            sb.append("</b> ");
        } else
        {
            // 名前とトリップがある場合は
            // 名前の後に空白を挟んでトリップを連結する
            sb.append(sName.substring(0, ins));
            sb.append(" </b>");
        }

        sb.append('◆');
        sb.append(sTrip);
        sb.append(" <b>");
        return sb.toString();
    }
    boolean createThread(String sTitle, V2CNameAndMail vnam,
                         String sMessage,
                         V2CThreadItem v2ctiDummy)
    {
        return false;
    }
    /**
     * 新スレ作成用のURLを返す
     */
    URL getCreateThreadURL(V2CThreadItem v2ctiDummy, boolean bSub)
    {
        URL url = null;
        try
        {
            URL v2curlBBS = v2ctiDummy.getBoardItem().getURL();
            if (v2curlBBS != null)
            {
                url = new URL("http://" + v2curlBBS.getHost()
                              + (bSub ? sSubBBSCGI : sBBSCGI));
            }
        }
        catch(MalformedURLException mue)
        {
            V2CMiscUtil.printMalformedURLException(mue);
        }
        return url;
    }
    /**
     * Same construction as getCreateThreadURL, always using sBBSCGI.
     */
    URL getPostURL(V2CThreadItem v2ctiDummy)
    {
        URL url = null;
        try
        {
            URL v2curlBBS = v2ctiDummy.getBoardItem().getURL();
            if (v2curlBBS != null)
            {
                url = new URL("http://" + v2curlBBS.getHost() + sBBSCGI);
            }
        }
        catch(MalformedURLException mue)
        {
            V2CMiscUtil.printMalformedURLException(mue);
        }
        return url;
    }
    /**
     * A reply has no title, so the title field is left out of the body.
     */
    String createPostMessage(String sName, String sMail,
                             String sMessage, String sID,
                             String charsetString)
    {
        return createMessage(
            sSubmitInputValue, null,
            sName, sMail, sMessage, sID, charsetString);
    }
    /**
     * スレ新規作成メッセージを作成する
     */
    String createCreateThreadMessage(
        String sSubmitVal, String sTitle,
        String sName, String sMail, String sMessage, String sID, String charsetString)
    {
        return 
            createMessage(
                sSubmitVal, sTitle, sName, sMail, sMessage, sID, charsetString);
    }
    /**
     * Builds an urlencoded form body in the order submit, title, name, mail, message; submit and
     * title are included only when non-null.
     */
    private String createMessage(
        String sSubmitVal, String sTitle,
        String sName, String sMail, String sMessage, String sID, String charsetString)
    {
        StringBuilder sb = new StringBuilder();
        if (sSubmitVal != null)
        {
            sb.append("submit=");
            sb.append(
                V2CJPConverter.
                urlEncode(sSubmitVal, charsetString));
            sb.append('&');
        }

        if (sTitle != null)
        {
            sb.append(sTitleInputName);
            sb.append('=');
            sb.append(
                V2CJPConverter.
                urlEncode(sTitle, charsetString));
            sb.append('&');
        }

        sb.append(sNameInputName);
        sb.append('=');
        sb.append(
            V2CJPConverter.
            urlEncode(sName, charsetString));
        sb.append('&');

        sb.append(sMailInputName);
        sb.append('=');
        sb.append(
            V2CJPConverter.
            urlEncode(sMail, charsetString));
        sb.append('&');

        sb.append(sMessageInputName);
        sb.append('=');
        sb.append(
            V2CJPConverter.
            urlEncode(sMessage, charsetString));
        // sID is appended raw, with no separator or encoding, so it must carry its own leading
        // '&', as getBBSKeyTime's output does.
        sb.append(sID);

        return sb.toString();
    }

    /**
     * bbs、key、timeの送信パラメータ文字列を作る
     */
    String getBBSKeyTime(String sBBS, String sKey,
                         long lCurrTime)
    {
        // Each parameter starts with '&', so the result can follow the message field directly; bbs
        // and key need both a field name and a value, and their values are not encoded.
        StringBuilder sb = new StringBuilder();
        if (sBBSInputName != null && sBBS != null)
        {
            sb.append('&');
            sb.append(sBBSInputName);
            sb.append('=');
            sb.append(sBBS);
        }

        if (sKeyInputName != null && sKey != null)
        {
            sb.append('&');
            sb.append(sKeyInputName);
            sb.append('=');
            sb.append(sKey);
        }

        if (sTimeInputName != null)
        {
            sb.append('&');
            sb.append(sTimeInputName);
            sb.append('=');
            // A non-positive time means "now".
            if (lCurrTime <= 0) lCurrTime = System.currentTimeMillis();
            // Sent in seconds, 100 seconds early; for example 1,000,000,000,000 ms becomes
            // 1,000,000,000 s and is sent as 999,999,900.
            sb.append(lCurrTime / 1000L - 100L);
        }

        return sb.toString();
    }

    static void showWriteWarningMessage(String msg)
    {
        showWriteResultMessage(
            msg, "書き込み警告", JOptionPane.WARNING_MESSAGE);
    }
    static void showWriteErrorMessage(String msg)
    {
        showWriteResultMessage(
            msg, "書き込みエラー", JOptionPane.ERROR_MESSAGE);
    }
    /**
     * Records the message as the application's last error, then shows it as HTML with hyperlinks
     * switched off, inside a bounded scroll pane owned by the main window.
     */
    static void showWriteResultMessage(
        String msg, String title, int iType)
    {
        V2CApp.setErrorMessage(msg, title);

        Object c;
        V2CHTMLPane hp = new V2CHTMLPane(msg);
        hp.listenToHyperlinkEvent(false);

        // formタグが入っているかどうかで判定
        Pattern p = Pattern.compile("<form\\s", Pattern.CASE_INSENSITIVE);
        // The pattern needs "<form" followed by whitespace, in any case, so "<FORM action="
        // matches but "<form>" does not; a match adds a large red warning under the HTML.
        Matcher m = p.matcher(msg);

        if (m.find())
        {
            JPanel panel = new JPanel(new GridBagLayout());
            c = panel;
            GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
            gc.anchor = GridBagConstraints.CENTER;
            gc.fill = GridBagConstraints.BOTH;
            gc.weightx = 1;
            gc.weighty = 1;
            panel.add(hp, gc);
            ++gc.gridy;
            gc.weighty = 0;
            gc.fill = GridBagConstraints.NONE;
            gc.insets = new Insets(5,5,5,5);
            JLabel warnLabel =
                new JLabel("☆★☆上のフォームでは絶対に入力・操作しないでください。☆★☆");
            warnLabel.setFont(warnLabel.getFont().deriveFont(20.0f));
            warnLabel.setForeground(Color.RED);
            panel.add(warnLabel, gc);
        } else
        {
            c = hp;
        }
        JScrollPane sp = V2CSwingUtil.createBoundedScrollPane((JComponent) c, 0.5, 0.5);
        JOptionPane.showMessageDialog(V2CMain.v2cMain, sp, title, iType);
    }    
    /**
     * Unlike the two option dialogs below, this one is shown on the calling thread without
     * invokeAndWait.
     */
    static void showWriteErrorMessage(String msg, String btMsg)
    {
        JPanel panel = getKakikomiErrorPanel(msg, btMsg);
        JOptionPane.showMessageDialog(
            V2CMain.v2cMain, panel, KAKIKOMI_ERROR, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Title shared by every dialog built from getKakikomiErrorPanel.
     */
    private final static String KAKIKOMI_ERROR = "書き込みエラー";
    
    /**
     * Blocks the caller until the user closes the dialog; invokeAndWait must not be called on the
     * event dispatch thread.
     */
    static void showBrowserErrorMessage(String msg, String btMsg)
    {
        final JPanel panel = getKakikomiErrorPanel(msg, btMsg);
        final String[] options = new String[]{"閉じる", "2ch接続設定を開く"};
        final Object[] optionArray = V2CSwingUtil.createJButtonForOptionPane(options);
        try
        {
            EventQueue.invokeAndWait(new Runnable() {
                public void run()
                {
                    int selectedValue = JOptionPane.showOptionDialog(
                        V2CMain.v2cMain, panel, KAKIKOMI_ERROR,
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
                        null, optionArray, optionArray[0]);
                    // Index 1 is the second button, which opens the connection settings; closing
                    // the dialog (-1) or pressing the first button does nothing.
                    switch(selectedValue)
                    {
                    case 1:
                        V2CConnectionConfigDialog dialog = 
                            new V2CConnectionConfigDialog();
                        dialog.setVisible(true);
                        break;
                    default:
                    }                    
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Offers deletion of the cookies for the board's host; with a null board the second button
     * does nothing.
     */
    static void showRentouErrorMessage(String msg, String btMsg, final V2CBoardItem bi)
    {
        final JPanel panel = getKakikomiErrorPanel(msg, btMsg);
        final String[] options =
            new String[]{
                "閉じる", "クッキーを削除する"};
        final Object[] optionArray = V2CSwingUtil.createJButtonForOptionPane(options);
        try
        {
            EventQueue.invokeAndWait(new Runnable() {
                public void run()
                {
                    int selectedValue = JOptionPane.showOptionDialog(
                        V2CMain.v2cMain, panel, KAKIKOMI_ERROR,
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
                        null, optionArray, optionArray[0]);
                    switch(selectedValue)
                    {
                    case 1:
                        if (bi != null)
                        {
                            V2CCookie.removeHostCookie(bi.getURL().getHost());
                            V2CSwingUtil.showInformationMessage(
                                bi.getURL().getHost() + "のクッキーを削除しました");
                        }    
                        break;
                    default:
                    }                    
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the message pane like showWriteResultMessage and adds btMsg as a bold red footer; the
     * caller's btMsg is inserted into the HTML as is.
     */
    static JPanel getKakikomiErrorPanel(
        String msg, String btMsg)
    {
        btMsg = "<html><body><font color=red size=+1><b>" +
            btMsg + "</b></font></body></html>";
        // Every panel built here also records the message as the application's last error.
        V2CApp.setErrorMessage(
              msg, KAKIKOMI_ERROR);

        Object c;
        V2CHTMLPane hp = new V2CHTMLPane(msg);
        hp.listenToHyperlinkEvent(false);

        // formタグが入っているかどうかで判定
        Pattern p = Pattern.compile("<form\\s", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(msg);

        if (m.find())
        {
            JPanel panel = new JPanel(new GridBagLayout());
            c = panel;
            GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
            gc.anchor = GridBagConstraints.CENTER;
            gc.fill = GridBagConstraints.BOTH;
            gc.weightx = 1;
            gc.weighty = 1;
            panel.add(hp, gc);
            ++gc.gridy;
            gc.weighty = 0;
            gc.fill = GridBagConstraints.NONE;
            gc.insets = new Insets(5,5,5,5);
            JLabel warnLabel =
                new JLabel("☆★☆上のフォームでは絶対に入力・操作しないでください。☆★☆");
            warnLabel.setFont(warnLabel.getFont().deriveFont(20.0f));
            warnLabel.setForeground(Color.RED);
            panel.add(warnLabel, gc);
        } else
        {
            c = hp;
        }    
        JScrollPane sp = 
            V2CSwingUtil.createBoundedScrollPane((JComponent) c, 0.5, 0.5);

        // The scrollable message fills the centre and the footer label sits at the bottom.
        BorderLayout bl = new BorderLayout();
        JPanel panel = new JPanel(bl);
        panel.add(sp, BorderLayout.CENTER);
        JLabel bottomLabel = new JLabel(btMsg);
        panel.add(bottomLabel, BorderLayout.SOUTH);
        return panel;
    }
    
    boolean getPostViaP2()
    {
        return false;
    }
    
    V2CPostProvision getPostProvision()
    {
        return null;
    }
    
    /**
     * Reads the wait time out of a post reply, records the failed write on the board and updates
     * the write counters; for example "30秒たたないと書けません" returns 30. Returns 0 when neither pattern
     * matches or anything throws.
     */
    static int checkSamba24(String msg, V2CThreadItem v2cti, boolean bCountFail)
    {
        try
        {
            // The form with the seconds unit is tried first; both branches do the same
            // bookkeeping.
            Matcher m = pSamba24_2.matcher(msg);
            if (m.find())
            {
                V2CBoardItem v2cbi = v2cti.getBoardItem();
                v2cbi.setTLastWrite(bCountFail);
                V2CWritePanelCounter.checkCountUpAll(v2cbi);
                return V2CMiscUtil.parseInt(m.group(1));
            }
            m = pSamba24.matcher(msg);
            if (m.find())
            {
                V2CBoardItem v2cbi = v2cti.getBoardItem();
                v2cbi.setTLastWrite(bCountFail);
                V2CWritePanelCounter.checkCountUpAll(v2cbi);
                return V2CMiscUtil.parseInt(m.group(1));
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }    
        return 0;
    }
    
    /**
     * Saves and drops the current wait-time file and cache, then reloads the file.
     */
    void reloadSamba24()
    {
        if (vpSamba24Time != null)
        {
            // The field is cleared before saving so that getSamba24Property below makes a new
            // instance instead of returning the old one.
            V2CProperty temp = vpSamba24Time;
            vpSamba24Time = null;
            temp.doSaveState();
        }
        hmSamba24Time = null;
        getSamba24Property();
    }

    /**
     * samba24の設定ファイルを読み込む。
     */
    V2CProperty getSamba24Property()
    {
        // Created once per BBS from samba24.txt in that BBS's directory.
        if (vpSamba24Time == null)
        {
            vpSamba24Time =
                new V2CProperty(
                    V2CLocalFileHandler.getFileInBBSDir(this, "samba24.txt"),
                    this, null);
        }
        return vpSamba24Time;
    }

    /**
     * Base has no wait time; subclasses that support samba24 override this.
     */
    int getSamba24Time(V2CBoardItem b)
    {
        return 0;
    }
    final int getSamba24TimeCache(V2CBoardItem b)
    {
        // キャッシュマップを参照。指定のv2cbiがあれば
        // その数値を返す
        HashMap hmTimeMap = hmSamba24Time;
        // The field is read once into a local, so a concurrent reloadSamba24 cannot null it
        // between the check and the lookup; -1 means no cached value.
        if (hmTimeMap == null)
            return -1;
        Object time;
        synchronized (hmTimeMap)
        {
            time = hmTimeMap.get(b);
        }
        // Only Integer entries count; a missing board gives -1.
        if (time instanceof Integer)
            return ((Integer) time).intValue();
        return -1;
    }

    /**
     * Probes with a null board: samba24 counts as supported only when a settings message comes
     * back.
     */
    boolean isSambaSupported()
    {
        // 引数にnullを渡して設定メッセージが返ればsamba対応とみなす
        if (getSamba24SPMessage(null) != null)
            return true;
        return false;
    }

    /**
     * The prompt text for the samba24 setting; base returns null, which both hides the setting and
     * makes isSambaSupported false.
     */
    String getSamba24SPMessage(V2CBoardItem b)
    {
        // nullを返すと設定させない
        return null;
    }

    void setSamba24Time(V2CBoardItem b)
    {
        final String def = getSamba24SPMessage(b);
        if (def == null)
            return;

        String s = JOptionPane.showInputDialog(
            V2CMain.v2cMain,
            V2CSwingUtil.wrapString(def),
            String.valueOf(getSamba24Time(b)));
        // Cancel or an empty entry aborts.
        if (s == null || s.length() == 0)
            return;

        // Unparsable input reaches the setter as -1; the base setter ignores every value.
        setSamba24Time(V2CMiscUtil.parseInt(s, -1), b);
    }
    /**
     * Creates the map if it does not exist, so clearing is never a null dereference.
     */
    final void clearSamba24Cache()
    {
        HashMap hmTimeMap = getSamba24TimeMap();
        synchronized (hmTimeMap)
        {
            hmTimeMap.clear();
        }
    }
    /**
     * Stores the value boxed as an Integer, the type getSamba24TimeCache accepts.
     */
    final void cacheSamba24Time(int i, V2CBoardItem b)
    {
        HashMap hmTimeMap = getSamba24TimeMap();
        synchronized (hmTimeMap)
        {
            hmTimeMap.put
                (b, Integer.valueOf(i));
        }
    }
    /**
     * Created on first write; reads that find no map yet return -1 instead.
     */
    private HashMap getSamba24TimeMap()
    {
        if (hmSamba24Time == null)
            hmSamba24Time = new HashMap();
        return hmSamba24Time;
    }

    /**
     * datファイル第一フィールドの開始
     */
    int getDatFieldOffset()
    {
        return nDatFieldOffset;
    }
    String getCharsetString()
    {
        return sCharset;
    }
    String getCharsetString(V2CBoardItem v2cbi)
    {
        return sCharset;
    }
    String getHostDir(String sHost)
    {
        return null;
    }
    /**
     * Separator character for IDs; subclasses may return another.
     */
    char getIDPlusDot()
    {
        return '+';
    }
    /**
     * ContentType
     */
    String getDatContentType()
    {
        return sDatContentType;
    }
    String getID()
    {
        return sID;
    }
    String getName(V2CBoardItem v2cbi)
    {
        return sName;
    }
    String getName()
    {
        return sName;
    }
    /**
     * A system icon named after sID takes precedence over the shared default.
     */
    Icon getIcon()
    {
        // 専用アイコンがあれば優先
        ImageIcon ico = V2CSwingUtil.getSystemIcon(sID);
        if (ico != null)
            return ico;

        // 専用アイコンがない場合はデフォルトアイコンを返す
        return icDefault;
    }

    /**
     * Returns true only when the colour changes; null clears the stored colour. For example old
     * red and new red gives false, old red and new null removes the key and gives true, and old
     * null and new null gives false.
     */
    boolean setColor(Color color)
    {
        Color c = getColor();
        if (c == null)
        {
            // 前が色なしのときだけどっちもnullでも
            // 変更なしと判定。
            if (color == null)
            {
                return false;
            }
        } else if (c.equals(color))
        {
            // color.equals(null)はfalseになる
            return false;
        }

        // The cache is updated together with the settings, so the next getColor does not read the
        // file.
        V2CProperty p = getProperty();
        if (color != null)
            p.putColor(sBBSColorKey, color);
        else
            p.remove(sBBSColorKey);
        cBBSColor = color;
        return true;
    }
    /**
     * 掲示板の色を設定から読み込み、キャッシュする
     */
    Color getColor()
    {
        // A cached null means "no colour" and is returned without reading again; only the sentinel
        // triggers a read.
        Color c = cBBSColor;
        if (c != COLOR_UNKNOWN)
            return c;
        // A missing key yields null, which is cached as well.
        c = getProperty().getColor(sBBSColorKey, null);
        cBBSColor = c;
        return c;
    }
    String getDatExt()
    {
        return sDatExt;
    }
    final boolean isCreateThreadSupported(V2CBoardItem v2cbi)
    {
        return bCreateThreadSupported;
    }
    boolean isPostSupported(V2CThreadItem v2cti)
    {
        return bPostSupported;
    }
    boolean isWritePreviewSupported()
    {
        return bWritePreviewSupported;
    }
    boolean shouldCheckFileEnd()
    {
        return bFileEndCheck;
    }
    boolean useRangeRequestHeader()
    {
        return bUseRangeRequestHeader;
    }
    boolean useLocalResNum()
    {
        return bUseLocalResNum;
    }
    boolean isUpdateModelSupported()
    {
        return bUpdateModelSupported;
    }
    boolean isResURLSupported()
    {
        return bResURLSupported;
    }
    boolean resToGetExists(V2CThreadItem v2cti)
    {
        return true;
    }
    boolean isWritable(V2CThreadItem v2cti)
    {
        return true;
    }
    boolean isFinished(V2CThreadItem v2cti)
    {
        return false;
    }
    public V2CProperty getProperty()
    {
        // Loaded on first use from this BBS's settings file.
        if (vpProperties == null)
        {
            vpProperties = new V2CProperty(
                V2CLocalFileHandler.getBBSPropertyFile(this),
                this, V2CApp.v2cApp);
        }
        return vpProperties;
    }
    ///////
    // V2CPropertyOwnerインタフェース実装部分
    public String getLevelString(boolean bShowName)
    {
        // The Twitter instance always reports the same label, whatever bShowName is; others give
        // "BBS [ name ]" or plain "BBS".
        if (this.isTwitter())
            return "Twitter";
        
        return
            (bShowName ?
             ("BBS [ " + sName + " ]") : "BBS");
    }
    public String getPropertyClassString()
    {
        return "BBS";
    }
    
    void parseURLString(
             String sURL, V2CParseLinkResult v2cplr, boolean bCreateTemporaryTab)
    {}
    /**
     * Posting is the one step each subclass must implement.
     */
    abstract boolean postMessage(
                         V2CNameAndMail vnam,
                         String sMessage, V2CThreadItem v2ctiDummy);
    /**
     * No-op hooks in the base; subclasses fill in name checking, model creation and storing the
     * wait time.
     */
    void checkName(V2CBoardItem v2cbi)
    {}
    void createTreeModel()
    {}
    void setSamba24Time(int t, V2CBoardItem v2bi)
    {}
}
