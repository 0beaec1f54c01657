/*
 * Provides a settings panel for editing external command menus, with one tab per command set. Each
 * tab shows that set's commands and submenu folders as an editable tree. Trees are built from each
 * set's command list by createTreeNodes and edited through the form fields, the buttons and a
 * right-click popup. saveChange writes them back by calling getResult, which rebuilds every set's
 * list from its tree through createEntryList. The arrays vlExtCommandSet, lTreeModel and jlTree
 * are parallel and indexed by tab, so each action first reads the selected tab index and then
 * works on that set's model and tree. Static fields carry the selected tab and the form's field
 * text from one panel instance to the next.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class V2CMiscExtCommandSP extends JPanel
    implements ActionListener
{
    /**
     * Tab index restored by the constructor. isChanged() stores the current tab here only when no
     * tree has changes. Being static, it outlives each panel instance.
     */
    static int      nLastSelectedIndex;
    /**
     * This field and the four below hold the text of the label, ID, mnemonic, working directory
     * and command fields as saved by saveChange. The constructor uses them to refill those fields,
     * and each is null until the first save.
     */
    private static String sLastLabel;
    private static String sLastID;
    private static String sLastMnemonic;
    private static String sLastWorkingDirectory;
    private static String sLastCommand;

    JTabbedPane         jTabbedPane;
    /**
     * Command sets from V2CExtCommand.getExtCommandSets, one per tab; lTreeModel and jlTree hold
     * that set's model and tree at the same index.
     */
    V2CExtCommandSet[]  vlExtCommandSet;
    MyTreeModel[]       lTreeModel;
    V2CSPTree[]         jlTree;
    JTextField          jtfLabel;
    JTextField          jtfID;
    JTextField          jtfMnemonic;
    JTextField          jtfWorkingDirectory;
    JTextField          jtfCommand;
    JComboBox           jcbKeywords;
    JComboBox           jcbLinkEx;
    JButton             jbAdd;
    JButton             jbAddFolder;
    JButton             jbBrowseID;
    JButton             jbBrowse;
    JButton             jbInsert;
    JButton             jbInsertEx;
    /**
     * Created on the first browse and then shared by both browse buttons; jbBrowseID starts it
     * from the parent folder of a previously chosen file.
     */
    JFileChooser        jFileChooser;

    /**
     * Preset entry for the examples combo box; toString supplies the shown label, and jbInsertEx
     * copies both fields into the form.
     */
    private static class ExampleEntry
    {
        String sLabel;
        String sCommand;

        public String toString() {
            return sLabel;
        }

        ExampleEntry(String sLabel, String sCommand) {
            this.sLabel = sLabel;
            this.sCommand = sCommand;
        }
    }

    /**
     * Keyword offered by the keyword combo box. sKeyList holds the key characters of the command
     * sets the keyword applies to, and the constructor builds the display label as the keyword, a
     * full-width colon, two spaces and the description.
     */
    private static class KeywordEntry
    {
        final String sKeyword;
        final String sLabel;
        final String sKeyList;

        /**
         * True when cKeyChar appears anywhere in sKeyList. For example, list "L" enables a keyword
         * only for a set whose key char is 'L', while "GRLS" enables it for any of those four.
         */
        boolean isEnabled(char cKeyChar) {
            if (0 <= sKeyList.indexOf(cKeyChar))
                return true;
            return false;
        }

        public String toString() {
            return sLabel;
        }

        KeywordEntry(String sKeyword, String sLabel, String sKeyList) {
            this.sKeyword = sKeyword;
            this.sLabel = sKeyword + "："  + "  " + sLabel;
            this.sKeyList = sKeyList;
        }
    }

    /**
     * Paints keywords that the selected tab's command set cannot use in gray and the rest in
     * black, matching the check jbInsert makes before inserting. With no tab selected the default
     * foreground is kept.
     */
    private class KeywordRenderer extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // The superclass call sets up text, colors and selection background first, and only
            // the foreground is overridden afterwards; a null value keeps those defaults.
            super.getListCellRendererComponent(list, value, index,
                                               isSelected, cellHasFocus);
            final KeywordEntry entry = (KeywordEntry) value;

            if (entry != null) {
                final int nIndex = jTabbedPane.getSelectedIndex();

                if (0 <= nIndex) {
                    setForeground(entry.isEnabled(vlExtCommandSet[nIndex].getKeyChar())? Color.BLACK: Color.GRAY);
                }
            }
            return this;
        }
    }

    /**
     * Tree model for one command set, with its root built by createTreeNodes. Folder nodes allow
     * children and hold V2CTreeFolder; command and separator nodes are leaves holding
     * V2CExtCommand, and createEntryList relies on that split.
     */
    private static class MyTreeModel extends DefaultTreeModel
    {
        final V2CExtCommandSet vExtCommandSet;
        /**
         * Set by each edit made through this model and by overwriteSelectedEntry; isChanged reads
         * it to decide whether saveChange writes the sets back.
         */
        boolean        bChanged;

        /**
         * The root cannot be removed, so deleting it empties it instead and announces the
         * structure change. Any other node is detached from its parent together with its subtree.
         */
        void delete(DefaultMutableTreeNode node) {
            if (node == getRoot()) {
                node.removeAllChildren();
                nodeStructureChanged(node);
            } else {
                removeNodeFromParent(node);
            }
            bChanged = true;
        }

        /**
         * Inserts child relative to the selected node. A null parent means the root, a folder
         * receives the child as its last child, and a leaf gets the child inserted before it in
         * the same folder. For example, a command at index 2 of its folder makes the new node
         * index 2 and moves the command to 3. The new node is then selected and scrolled into
         * view.
         */
        void add(DefaultMutableTreeNode child,
                 DefaultMutableTreeNode parent,
                 V2CSPTree jTree)
        {
            if (parent == null)
                parent = (DefaultMutableTreeNode) getRoot();

            final Object userObject = parent.getUserObject();

            if (userObject instanceof V2CTreeFolder) {
                insertNodeInto(child, parent, parent.getChildCount());
            } else {
                // The root always holds a V2CTreeFolder, so this branch only sees non-root nodes,
                // which have a parent.
                final DefaultMutableTreeNode parent1 = (DefaultMutableTreeNode) parent.getParent();
                insertNodeInto(child, parent1, parent1.getIndex(parent));
            }
            bChanged = true;
            final TreePath path = new TreePath(child.getPath());
            jTree.setSelectionPath(path);
            jTree.scrollPathToVisible(path);
            // Runs after insertion, so the node is already in its place in the tree when its
            // mnemonic is checked.
            V2CSPTree.checkDuplicatedMnemonic(child);
        }

        void createFolder(String        sNodeName,
                          DefaultMutableTreeNode parent,
                          char          cMnemonic,
                          V2CSPTree     jTree)
        {
            add(new DefaultMutableTreeNode(new V2CTreeFolder(sNodeName, cMnemonic), true), parent, jTree);
        }

        /**
         * createCommand receives the tree's node enumeration along with the field values. A null
         * result adds nothing and leaves bChanged as it was.
         */
        void add(String        sLabel,
                 String        sID,
                 String        sWorkingDirectory,
                 String        sCommand,
                 DefaultMutableTreeNode parent,
                 char          cMnemonic,
                 V2CSPTree     jTree)
        {
            final V2CExtCommand command = vExtCommandSet.createCommand(sLabel, sID, sWorkingDirectory, sCommand, cMnemonic, jTree.getNodeEnumeration());

            if (command != null)
                add(new DefaultMutableTreeNode(command, false), parent, jTree);
        }

        /**
         * The separator is placed by add like any leaf, so it lands before the selected leaf or at
         * the end of the selected folder.
         */
        void addSeparator(DefaultMutableTreeNode parent,
                          V2CSPTree     jTree)
        {
            add(new DefaultMutableTreeNode(vExtCommandSet.createSeparator(), false), parent, jTree);
        }

        /**
         * The root is built by a static call because the superclass constructor needs it before
         * the field can be set. Passing true makes leaf status follow getAllowsChildren rather
         * than the child count, so an empty folder still shows as a folder.
         */
        MyTreeModel(V2CExtCommandSet vExtCommandSet1) {
            super(createTreeNodes(vExtCommandSet1), true);
            vExtCommandSet = vExtCommandSet1;
        }
    }

    /**
     * Right-click handler for the trees. It picks which popup to show from the node under the
     * mouse and selects that node so popup actions apply to it.
     */
    class TreePopupListener extends V2CPopupListener
    {
        void showPopup(MouseEvent e)
        {
            final Component component = e.getComponent();

            if (! (component instanceof V2CSPTree))
                return;

            final V2CSPTree jTree = (V2CSPTree) component;
            final int x = e.getX();
            final int y = e.getY();
            final TreePath path = jTree.getPathForLocation(x, y);

            if (path == null)
                return;

            // A click on the root (path count 1) leaves sName null and falls back to the
            // delete-only popup name; separators also get only that one.
            String sName = null;

            if (1 < path.getPathCount()) {
                final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                final Object userObject = treeNode.getUserObject();
                // Separators can only be deleted, not edited
                sName = ! (userObject instanceof V2CExtCommand && ((V2CExtCommand) userObject).isSeparator())?
                    "SepEditOverwriteAndDeleteEntry": "DeleteEntry";
            }
            sPopupName = sName == null? "DeleteEntry": sName;

            // Selecting the clicked node unless it is already selected makes selection-based
            // methods act on it, while a multi-selection that includes it is kept.
            if (! jTree.isPathSelected(path))
                jTree.setSelectionPath(path);

            super.showPopup(e);
        }

        public TreePopupListener() {
            // Starts with an empty popup name, which showPopup replaces before each display.
            super("", V2CMiscExtCommandSP.this);
        }
    }

    /**
     * Lays out the tabs on the first row of a GridBagLayout and the form below, refilling the
     * fields from the static sLast* values. addInputComponent advances gridx by a field's width
     * and createButton closes a row. So in the label row the controls fill columns 0 to 7, and the
     * width-6 fields of later rows (columns 1 to 6) put their buttons in the same column 7.
     */
    public V2CMiscExtCommandSP() {
        super(new GridBagLayout());
        final V2CExtCommandSet[] vlExtCommandSet1 = V2CExtCommand.getExtCommandSets();
        vlExtCommandSet = vlExtCommandSet1;
        GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(1, 1, 1, 1);
        lTreeModel = new MyTreeModel[vlExtCommandSet1.length];
        jlTree = new V2CSPTree[vlExtCommandSet1.length];
        final JTabbedPane jTabbedPane1 = new JTabbedPane();
        jTabbedPane = jTabbedPane1;
        jTabbedPane1.setFocusable(false);

        // One tab per command set; each tab's scroll pane wraps its own tree and model, and each
        // tree gets its own popup listener.
        for (int nIndex = 0;nIndex < vlExtCommandSet1.length;nIndex ++) {
            final V2CExtCommandSet vExtCommandSet = vlExtCommandSet1[nIndex];
            lTreeModel[nIndex] = new MyTreeModel(vExtCommandSet);
            final V2CSPTree jTree = new V2CSPTree(lTreeModel[nIndex]);
            jlTree[nIndex] = jTree;
            jTree.addMouseListener(new TreePopupListener());
            final JScrollPane jScrollPane = new JScrollPane(jTree);
            jScrollPane.setPreferredSize(new Dimension(400, 200));
            jTabbedPane1.add(vExtCommandSet.sLabel, jScrollPane);
        }
        jTabbedPane1.setSelectedIndex(nLastSelectedIndex);
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(jTabbedPane1, c);
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy ++;
        add(new JLabel("ラベル:"), c);
        c.gridx ++;
        final JTextField jTextField1 = new V2CTextField();
        jtfLabel = jTextField1;
        if (sLastLabel != null)
            jTextField1.setText(sLastLabel);
        addInputComponent(jTextField1, 1, 1, c);
        add(new JLabel("ID:"), c);
        c.gridx ++;

        final JTextField jTextField2 = new V2CTextField(3);
        jtfID = jTextField2;
        if (sLastID != null)
            jTextField2.setText(sLastID);
        addInputComponent(jTextField2, 1, 0, c);
        add(new JLabel("ｼｮｰﾄｶｯﾄ:"), c);
        c.gridx ++;

        final JTextField jTextField3 = new V2CTextField(3);
        jtfMnemonic = jTextField3;
        if (sLastMnemonic != null)
            jTextField3.setText(sLastMnemonic);
        addInputComponent(jTextField3, 1, 0, c);
        final JButton jButton1;
        (jButton1 = new JButton("下位ﾒﾆｭｰ")).setFocusable(false);
        jbAddFolder = jButton1;
        jButton1.addActionListener(this);
        add(jButton1, c);
        c.gridx ++;
        jbAdd = createButton("追加", c);
        add(new JLabel("作業フォルダ:"), c);
        c.gridx ++;
        // Non-editable field whose text is only set through the directory chooser or
        // editSelectedEntry, and cleared through the browse dialog's second option.
        final JTextField jTextField4 = new JTextField();
        jtfWorkingDirectory = jTextField4;
        jTextField4.setFocusable(false);
        jTextField4.setEditable(false);
        if (sLastWorkingDirectory != null)
            jTextField4.setText(sLastWorkingDirectory);
        addInputComponent(jTextField4, 6, 1, c);
        jbBrowseID = createButton("…", c);
        add(new JLabel("コマンド:"), c);
        c.gridx ++;
        final JTextField jTextField5 = new V2CTextField();
        jtfCommand = jTextField5;
        if (sLastCommand != null)
            jTextField5.setText(sLastCommand);
        addInputComponent(jTextField5, 6, 1, c);
        jbBrowse = createButton("…", c);
        add(new JLabel("キーワード:"), c);
        c.gridx ++;
        // Each keyword's last argument lists the set key chars it applies to. KeywordRenderer
        // grays out, and jbInsert refuses, any entry whose list lacks the selected set's key char.
        final KeywordEntry[] vlKeywords = {
            new KeywordEntry("$APPDIR",      "ランチャーのフォルダ",                                 "GRLS"),
            new KeywordEntry("$SAVEDIR",     "V2C保存用フォルダ",                                   "GRLS"),
            new KeywordEntry("$SCRIPT",      "スクリプト指定",                                      "GRLS"),
            new KeywordEntry("$RESNUM",      "レス番号",                                            "GRLS"),
            new KeywordEntry("$THREADURL",   "スレッドのURL",                                       "GRLS"),
            new KeywordEntry("$THREADHOST",  "スレッドのホスト名",                                   "GRLS"),
            new KeywordEntry("$THREADTITLE", "スレッドのタイトル",                                    "GRLS"),
            new KeywordEntry("$DATNAME",     "スレッドキー",                                        "GRLS"),
            new KeywordEntry("$DATFILE",     "ローカルに保存されたログファイルの絶対パス",               "GRLS"),
            new KeywordEntry("$BOARDURL",    "板のURL",                                            "GRLS"),
            new KeywordEntry("$BOARDHOST",   "板のホスト名",                                         "GRLS"),
            new KeywordEntry("$BOARDNAME",   "板の名前",                                            "GRLS"),
            new KeywordEntry("$EXTBROWSER",  "外部ブラウザで開く",                                   "GRLS"),
            new KeywordEntry("$BROWSER",     "可能ならば内部ブラウザで開く",                            "GRLS"),
            new KeywordEntry("$STYLEDIR",    "レス表示スタイルフォルダの絶対パス",                      "GRLS"),
            new KeywordEntry("$STYLEFILE",   "レス表示スタイルファイルの絶対パス",                      "GRLS"),
            new KeywordEntry("$LINK",        "リンクのURL",                                        "L"),
            new KeywordEntry("$LINKHOST",    "リンクのホスト名部分",                                  "L"),
            new KeywordEntry("$LINKPATH",    "リンクのパス名部分",                                    "L"),
            new KeywordEntry("$LINKU",       "URLエンコードしたリンクのURL",                           "L"),
            new KeywordEntry("$IMGCACHEFILE","画像キャッシュファイルの絶対パス",                        "L"),
            new KeywordEntry("$SELTEXT",     "選択テキスト",                                        "S"),
            new KeywordEntry("$SELTEXTU",    "URLエンコードした選択テキスト（UTF-8）",                 "S"),
            new KeywordEntry("$SELTEXTE",    "URLエンコードした選択テキスト（EUC-JP）",                "S"),
            new KeywordEntry("$SELTEXTS",    "URLエンコードした選択テキスト（MS932、シフトJIS）",       "S"),
        };
        final JComboBox jComboBox1 = V2CSwingUtil.createComboBox(vlKeywords);
        jcbKeywords = jComboBox1;
        jComboBox1.setFocusable(false);
        jComboBox1.setMaximumRowCount(20);
        jComboBox1.setRenderer(new KeywordRenderer());
        addInputComponent(jComboBox1, 6, 1, c);
        jbInsert = createButton("挿入", c);
        add(new JLabel("選択テキストの例:"), c);
        c.gridx ++;
        // Each example pairs a display label with a ready-made command. Most use the $SELTEXT
        // keywords, which are enabled only for a set with key char 'S', so jbInsertEx switches to
        // such a tab.
        final ExampleEntry[] vlExamples = {
            new ExampleEntry("Googleで検索",            "$EXTBROWSER http://www.google.co.jp/search?q=$SELTEXTU"),
            new ExampleEntry("Google検索（日本語HP）",   "$EXTBROWSER http://www.google.co.jp/search?lr=lang_ja&q=$SELTEXTU"),
            new ExampleEntry("Googleイメージ検索",      "$EXTBROWSER http://images.google.co.jp/images?q=$SELTEXTU"),
            new ExampleEntry("Googleニュース検索",      "$EXTBROWSER http://news.google.co.jp/news?q=$SELTEXTU"),
            new ExampleEntry("goo検索",                "$EXTBROWSER http://search.goo.ne.jp/web.jsp?MT=$SELTEXTU"),
            new ExampleEntry("goo国語辞典",             "$EXTBROWSER http://dictionary.goo.ne.jp/srch/jn/$SELTEXTU/m0u/"),
            new ExampleEntry("goo英和辞典",             "$EXTBROWSER http://dictionary.goo.ne.jp/srch/ej/$SELTEXTU/m0u/"),
            new ExampleEntry("goo和英辞典",             "$EXTBROWSER http://dictionary.goo.ne.jp/srch/je/$SELTEXTU/m0u/"),
            new ExampleEntry("2典Plus",               "$EXTBROWSER http://www.media-k.co.jp/jiten/wiki.cgi?mycmd=search&mymsg=$SELTEXTS"),
            new ExampleEntry("Wikipedia",             "$EXTBROWSER http://ja.wikipedia.org/wiki/%E7%89%B9%E5%88%A5:Search?go=%E8%A1%A8%E7%A4%BA&search=$SELTEXTU"),
            new ExampleEntry("Wikipediaポップアップ",    "$SCRIPT <wikipedia.js>"),
            new ExampleEntry("Wikipediaポップアップ（画像付）", "$SCRIPT <wikipedia.js> i"),
            new ExampleEntry("デジタル用語辞典",         "$EXTBROWSER http://yougo.ascii24.com/gh/search/?pattern=$SELTEXTS"),
            new ExampleEntry("スレッドタイトル検索",      "$EXTBROWSER http://ttsearch.net/s.cgi?o=r&A=t&k=$SELTEXTS"),
            new ExampleEntry("Excite翻訳（日英）",      "$EXTBROWSER http://www.excite.co.jp/world/english/?wb_lp=JAEN&before=$SELTEXTU"),
            new ExampleEntry("Excite翻訳（英日）",      "$EXTBROWSER http://www.excite.co.jp/world/english/?wb_lp=ENJA&before=$SELTEXTU"),
        };
        final JComboBox jComboBox2 = V2CSwingUtil.createComboBox(vlExamples);
        jcbLinkEx = jComboBox2;
        jComboBox2.setFocusable(false);
        jComboBox2.setMaximumRowCount(20);
        addInputComponent(jComboBox2, 6, 1, c);
        jbInsertEx = createButton("入力", c);
        // The two note lines span the whole width on rows of their own, with padding only above
        // the first and below the second.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridy ++;
        c.gridx = 0;
        c.insets = new Insets(4, 20, 0, 20);
        add(new JLabel("■ 「全体」タブルートフォルダ直下の「Startup」または「スタートアップ」フォルダ内のコマンドは"), c);
        c.gridy ++;
        c.insets = new Insets(0, 20, 4, 20);
        add(new JLabel("■ V2C起動時自動的に実行されます。"), c);
    }

    /**
     * Adds component at the current cell with horizontal fill and the given width and weight. It
     * then resets the shared constraints to one cell, no fill and no weight, and moves gridx past
     * the component so the next add lands right after it. A weightx of 1 lets the field take extra
     * width, while 0 gives it none.
     */
    private void addInputComponent(JComponent component, int gridwidth, float weightx, GridBagConstraints c)
    {
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = gridwidth;
        c.weightx = weightx;
        add(component, c);
        // Reset parameters
        c.weightx = 0.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.gridx += gridwidth;
    }

    /**
     * Creates an unfocusable button wired to actionPerformed and places it at the current cell,
     * then starts a new row, so a button made this way always ends its row.
     */
    private JButton createButton(String sLabel, GridBagConstraints c) {
        final JButton jButton = new JButton(sLabel);
        jButton.setFocusable(false);
        jButton.addActionListener(this);
        c.fill = GridBagConstraints.HORIZONTAL;
        add(jButton, c);
        // Reset parameters
        c.fill = GridBagConstraints.NONE;
        c.gridy ++;
        c.gridx = 0;
        return jButton;
    }

    /**
     * Turns on tooltips for every tree by giving each a tooltip text and registering it with
     * ToolTipManager. afterConfig undoes the registration, so the two calls belong in pairs.
     */
    void beforeConfig() {
        for (int i = 0;i < jlTree.length;i ++) {
            final V2CSPTree jTree = jlTree[i];
            jTree.setToolTipText("tooltip");
            ToolTipManager.sharedInstance().registerComponent(jTree);
        }
    }

    void afterConfig() {
        for (int i = 0;i < jlTree.length;i ++) {
            ToolTipManager.sharedInstance().unregisterComponent(jlTree[i]);
        }
    }

    /**
     * Reports whether one tab changed, either through its model flag or through V2CSPTree's own
     * check; an index outside the tab range counts as unchanged.
     */
    private boolean isChanged(int nIndex) {
        final MyTreeModel[] t = lTreeModel;
        if (0 <= nIndex && nIndex < t.length &&
            (t[nIndex].bChanged || jlTree[nIndex].isChanged()))
        {
            return true;
        }
        return false;
    }

    /**
     * True as soon as any tab's model or tree reports a change; only when nothing changed does it
     * record the selected tab for the next panel.
     */
    private boolean isChanged() {
        for (int i = 0;i < lTreeModel.length;i ++) {
            if (lTreeModel[i].bChanged || jlTree[i].isChanged())
                return true;
        }
        nLastSelectedIndex = jTabbedPane.getSelectedIndex();
        return false;
    }

    /**
     * Deletes the selected node of the current tab. With a multiple selection, only the path
     * returned by getSelectionPath is removed, and a selected root is emptied rather than removed.
     */
    void deleteSelectedEntry() {
        final int nIndex = jTabbedPane.getSelectedIndex();

        if (nIndex < 0)
            return;

        final V2CSPTree jTree = jlTree[nIndex];
        final TreePath path = jTree.getSelectionPath();

        if (path == null)
            return;

        lTreeModel[nIndex].delete((DefaultMutableTreeNode) path.getLastPathComponent());
    }

    /**
     * Uses the first character of the mnemonic field passed through V2CSwingUtil.restrictMnemonic,
     * or 0 for an empty field; for example "ab" gives the restricted value of 'a'.
     * editSelectedEntry shows a 0 mnemonic as an empty field.
     */
    char getMnemonic() {
        final String sMnemonic = jtfMnemonic.getText();

        if (sMnemonic.length() == 0)
            return 0;
        return V2CSwingUtil.restrictMnemonic(sMnemonic.charAt(0));
    }

    /**
     * Replaces the selected non-root node's value with the form contents while keeping the node's
     * place and children. An empty label does nothing without a beep, while a command rejected by
     * checkCommand beeps.
     */
    void overwriteSelectedEntry() {
        final int nIndex = jTabbedPane.getSelectedIndex();

        if (nIndex < 0)
            return;

        final V2CSPTree jTree = jlTree[nIndex];
        final MyTreeModel treeModel = lTreeModel[nIndex];
        final TreePath path = jTree.getSelectionPath();

        if (path == null)
            return;

        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree.getLastSelectedPathComponent();

        if (node == treeModel.getRoot())
            return;

        final Object userObject = node.getUserObject();
        final String sLabel = jtfLabel.getText();
        if (sLabel.length() == 0)
            return;

        boolean bOK = false;

        if (userObject instanceof V2CTreeFolder) {
            // The node object stays the same, so a folder keeps its children and only its name and
            // mnemonic change.
            node.setUserObject(new V2CTreeFolder(sLabel, getMnemonic()));
            bOK = true;
        } else if (userObject instanceof V2CExtCommand) {
            final String sCommand = jtfCommand.getText();

            if (! vlExtCommandSet[nIndex].checkCommand(sCommand)) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            // This createCommand overload also gets the old command; a null result aborts without
            // marking a change.
            final V2CExtCommand command = vlExtCommandSet[nIndex].createCommand(sLabel, jtfID.getText(), jtfWorkingDirectory.getText(), sCommand, getMnemonic(), jTree.getNodeEnumeration(), (V2CExtCommand) userObject);

            if (command == null)
                return;
            node.setUserObject(command);
            bOK = true;
        }

        // Marks the tab changed, repaints the node and rechecks its mnemonic only when a value was
        // actually replaced.
        if (bOK) {
            treeModel.bChanged = true;
            treeModel.nodeChanged(node);
            V2CSPTree.checkDuplicatedMnemonic(node);
        }
    }

    /**
     * Adds a separator next to the selected node and does nothing without a selection or with the
     * root selected. As a result, this method cannot append a separator at the end of the root
     * folder.
     */
    void addSeparator() {
        final int nIndex = jTabbedPane.getSelectedIndex();

        if (nIndex < 0)
            return;

        final V2CSPTree jTree = jlTree[nIndex];
        final MyTreeModel treeModel = lTreeModel[nIndex];
        final TreePath path = jTree.getSelectionPath();

        if (path == null)
            return;

        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree.getLastSelectedPathComponent();

        if (node == treeModel.getRoot())
            return;
        treeModel.addSeparator((DefaultMutableTreeNode) jTree.getLastSelectedPathComponent(), jTree);
    }

    /**
     * Copies the selected node into the form so it can be changed and written back with
     * overwriteSelectedEntry. For a folder only the label and mnemonic fields are set and the
     * others keep their text; a command's null values become empty text.
     */
    void editSelectedEntry() {
        final int nIndex = jTabbedPane.getSelectedIndex();

        if (nIndex < 0)
            return;

        final V2CSPTree jTree = jlTree[nIndex];
        final MyTreeModel treeModel = lTreeModel[nIndex];
        final TreePath path = jTree.getSelectionPath();

        if (path == null)
            return;

        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree.getLastSelectedPathComponent();

        if (node == treeModel.getRoot())
            return;

        final Object userObject = node.getUserObject();
        char cMnemonic = '\0';

        if (userObject instanceof V2CTreeFolder) {
            final V2CTreeFolder f = (V2CTreeFolder) userObject;
            jtfLabel.setText(f.getName());
            cMnemonic = f.getMnemonic();
        } else if (userObject instanceof V2CExtCommand) {
            final V2CExtCommand c = (V2CExtCommand) userObject;
            final String sLabel;

            if ((sLabel = c.getLabel()) != null)
                jtfLabel.setText(sLabel);
            else
                jtfLabel.setText("");
            final String sID;

            if ((sID = c.getID()) != null)
                jtfID.setText(sID);
            else
                jtfID.setText("");
            final String sWorkingDirectory;

            if ((sWorkingDirectory = c.getWorkingDirectory()) != null)
                jtfWorkingDirectory.setText(sWorkingDirectory);
            else
                jtfWorkingDirectory.setText("");
            final String sCommand;

            if ((sCommand = c.getCommand()) != null)
                jtfCommand.setText(sCommand);
            else
                jtfCommand.setText("");
            cMnemonic = c.getMnemonic();
        }
        // A mnemonic of 0 clears the field; otherwise the field shows that single character.
        jtfMnemonic.setText(cMnemonic <= 0? "": new String(new char[] {cMnemonic}));
    }

    /**
     * Inserts sStr at nPos, or at the caret when nPos is negative, and moves the caret to the end
     * of the inserted text. For example, command "abc" with the caret at 1 and sStr "$X" gives
     * "a$Xbc" with the caret at 3. A position outside the document raises BadLocationException,
     * which leaves both text and caret untouched.
     */
    void insertCommandString(String sStr, int nPos) {
        if (nPos < 0)
            nPos = jtfCommand.getCaretPosition();
        try {
            jtfCommand.getDocument().insertString(nPos, sStr, null);
        } catch (BadLocationException e) {
            return;
        }
        jtfCommand.setCaretPosition(nPos + sStr.length());
    }

    /**
     * Writes every set back only if some tab changed, then tells V2CExtCommand whether the first
     * tab changed. The field text is saved either way, so the next panel starts with it.
     */
    void saveChange() {
        if (isChanged()) {
            getResult();
            V2CExtCommand.commandChanged(isChanged(0));
        }
        sLastLabel = jtfLabel.getText();
        sLastID = jtfID.getText();
        sLastMnemonic = jtfMnemonic.getText();
        sLastWorkingDirectory = jtfWorkingDirectory.getText();
        sLastCommand = jtfCommand.getText();
    }

    /**
     * Dispatches all button clicks for the selected tab and does nothing when no tab is selected.
     * Empty labels, and commands rejected by the set's checkCommand, beep instead of being added.
     */
    public void actionPerformed(ActionEvent e) {
        final int nIndex = jTabbedPane.getSelectedIndex();

        if (nIndex < 0)
            return;

        final V2CSPTree jTree = jlTree[nIndex];
        final MyTreeModel treeModel = lTreeModel[nIndex];
        final Object source = e.getSource();

        if (source == jbAdd) {
            final String sLabel = jtfLabel.getText();
            final String sCommand = jtfCommand.getText();

            if (sLabel.length() == 0 || ! vlExtCommandSet[nIndex].checkCommand(sCommand)) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            // With no selection the parent is null, and MyTreeModel.add then uses the root.
            treeModel.add(sLabel, jtfID.getText(), jtfWorkingDirectory.getText(), sCommand, (DefaultMutableTreeNode) jTree.getLastSelectedPathComponent(), getMnemonic(), jTree);
        } else if (source == jbAddFolder) {
            final String sName = jtfLabel.getText();

            if (sName.length() == 0) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            final DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTree.getLastSelectedPathComponent();
            treeModel.createFolder(sName, node, getMnemonic(), jTree);
        } else if (source == jbBrowseID) {
            final String sID = jtfWorkingDirectory.getText();

            // An existing directory first asks what to do. Option 0 goes on to the chooser, 1
            // clears the field and stops, and 2 or closing the dialog (-1) stops with the field
            // unchanged.
            if (0 < sID.length()) {
                final String[] foptions = {"変更", "削除", "中止"};
                final Object[] soptions = V2CSwingUtil.createJButtonForOptionPane(foptions);
                final int nValue =
                    JOptionPane.showOptionDialog(V2CMain.v2cMain,
                                                 V2CSwingUtil.wrapString("作業フォルダの設定を変更します。"),
                                                 "作業フォルダ設定",
                                                 JOptionPane.DEFAULT_OPTION,
                                                 JOptionPane.PLAIN_MESSAGE,
                                                 null,
                                                 soptions,
                                                 soptions[0]);

                if (nValue == 1)
                    jtfWorkingDirectory.setText("");
                if (nValue != 0)
                    return;
            }
            JFileChooser fc;

            if ((fc = jFileChooser) == null) {
                jFileChooser = fc = V2CSwingUtil.createFileChooser();
            } else {
                // Start from the folder of a previously chosen file
                final File selectedFile = fc.getSelectedFile();
                if (selectedFile != null && ! selectedFile.isDirectory()) {
                    final File parent = selectedFile.getParentFile();
                    if (parent != null)
                        fc.setSelectedFile(parent);
                }
            }
            // The mode is set on each use because the shared chooser is also used by jbBrowse,
            // which sets a different mode.
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            final int nValue = fc.showOpenDialog(this);
            if (nValue != JFileChooser.APPROVE_OPTION)
                return;
            final File file = fc.getSelectedFile();
            jtfWorkingDirectory.setText(file.getAbsolutePath());
        } else if (source == jbBrowse) {
            // A chosen file or folder is inserted as an absolute path at the command field's caret
            // rather than replacing the command.
            if (jFileChooser == null)
                jFileChooser = V2CSwingUtil.createFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            final int nValue = jFileChooser.showOpenDialog(this);
            if (nValue != JFileChooser.APPROVE_OPTION)
                return;
            final File file = jFileChooser.getSelectedFile();
            insertCommandString(file.getAbsolutePath(), -1);
        } else if (source == jbInsert) {
            final Object item = jcbKeywords.getSelectedItem();

            if (item instanceof KeywordEntry) {
                final KeywordEntry key = (KeywordEntry) item;

                if (! key.isEnabled(vlExtCommandSet[nIndex].getKeyChar())) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                final String sCommand = jtfCommand.getText();
                String sKeyword = key.sKeyword;
                int nPos = -1;

                // Browser keywords are placed at the start of the command
                if (sKeyword.equals("$EXTBROWSER") || sKeyword.equals("$BROWSER")) {
                    nPos = 0;
                    // The space separates the keyword from the rest; for example, "abc" with
                    // $BROWSER gives "$BROWSER abc", and a command that already starts with a
                    // space gets no extra one.
                    if (sCommand.length() == 0 || sCommand.charAt(0) != ' ')
                        sKeyword += ' ';
                }
                insertCommandString(sKeyword, nPos);
            }
        } else if (source == jbInsertEx) {
            // Fills the label and command from the example, then shows the first tab whose set key
            // char is 'S' if another tab is shown. With no such set, the tab stays as it is.
            final Object item = jcbLinkEx.getSelectedItem();

            if (item instanceof ExampleEntry) {
                final ExampleEntry entry = (ExampleEntry) item;
                jtfLabel.setText(entry.sLabel);
                jtfCommand.setText(entry.sCommand);
                for (int i = 0;i < vlExtCommandSet.length;i ++) {
                    if ('S' == vlExtCommandSet[i].getKeyChar()) {
                        if (i != nIndex)
                            jTabbedPane.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the root folder for a set, named from the set's label plus a fixed suffix, and fills
     * it from the set's command list.
     */
    static DefaultMutableTreeNode createTreeNodes(V2CExtCommandSet vExtCommandSet) {
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode(new V2CTreeFolder(vExtCommandSet.sLabel + "コマンド"), true);
        createTreeNodes(root, vExtCommandSet.getCommandList());
        return root;
    }

    /**
     * Mirrors the command list into nodes: each V2CSubMenuFolder becomes a folder node filled
     * recursively from its sub-entries, and each V2CExtCommand becomes a leaf. Entries of any
     * other type are skipped, and createEntryList performs the reverse.
     */
    static void createTreeNodes(DefaultMutableTreeNode treeNode, ArrayList alCommandList) {
        for (int n = alCommandList.size(), i = 0;i < n;i ++) {
            final Object o = alCommandList.get(i);

            if (o instanceof V2CSubMenuFolder) {
                final V2CSubMenuFolder subMenu = (V2CSubMenuFolder) o;
                final DefaultMutableTreeNode child = new DefaultMutableTreeNode(new V2CTreeFolder(subMenu.sName, subMenu.cMnemonic), true);
                createTreeNodes(child, subMenu.alSubEntries);
                treeNode.add(child);
            } else if (o instanceof V2CExtCommand) {
                final V2CExtCommand command = (V2CExtCommand) o;
                treeNode.add(new DefaultMutableTreeNode(command, false));
            }
        }
    }

    /**
     * Rebuilds each set's command list from its tree and passes it to replaceCommands, for every
     * tab regardless of its change flag.
     */
    void getResult() {
        final V2CExtCommandSet[] vlExtCommandSet1 = new V2CExtCommandSet[jlTree.length];

        for (int nIndex = 0;nIndex < jlTree.length;nIndex ++) {
            final V2CSPTree jTree = jlTree[nIndex];

            // Stopping an active cell edit first lets the edited value reach the node before the
            // tree is read.
            if (jTree.isEditing())
                jTree.stopEditing();
            final ArrayList alEntries = new ArrayList();
            createEntryList(alEntries, (DefaultMutableTreeNode) lTreeModel[nIndex].getRoot());
            vlExtCommandSet[nIndex].replaceCommands(alEntries);
        }
    }

    /**
     * Walks treeNode's children in order, turning folder nodes into V2CSubMenuFolder entries
     * filled recursively and appending leaf values unchanged, so the list keeps the tree's order
     * and nesting. It casts folder values to V2CTreeFolder, relying on only folder nodes allowing
     * children.
     */
    void createEntryList(ArrayList alEntries, DefaultMutableTreeNode treeNode) {
        for (int n = treeNode.getChildCount(), i = 0;i < n;i ++) {
            final DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeNode.getChildAt(i);
            final Object userObject;

            if (child.getAllowsChildren()) {
                userObject = child.getUserObject();
                final V2CSubMenuFolder subMenu = new V2CSubMenuFolder(((V2CTreeFolder) userObject).getName(), ((V2CTreeFolder) userObject).getMnemonic());
                createEntryList(subMenu.alSubEntries, child);
                alEntries.add(subMenu);
            } else {
                userObject = child.getUserObject();
                alEntries.add(userObject);
            }
        }
    }
}
