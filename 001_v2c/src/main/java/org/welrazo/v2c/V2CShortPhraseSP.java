/*
 * Builds the panel for editing a tree of short phrases. The tree is loaded from
 * V2CShortPhraseMenu.restore() into DefaultMutableTreeNodes: folders hold a V2CTreeFolder and
 * allow children, and phrases or separators hold a V2CShortPhraseItem and are leaves. Buttons, the
 * popup and drag edits change the ShortPhraseModel and raise change flags, and getResult walks the
 * tree back into a list of V2CSubMenuFolder and V2CShortPhraseItem objects. Hovering a phrase
 * previews it in the text area; the typed draft is kept in sLastContent and put back when the
 * pointer leaves. Previews are held back while input-method text is still being composed.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class V2CShortPhraseSP
        extends JPanel
        implements ActionListener, InputMethodListener {

    /**
     * Orders entries by name, ignoring case; compareTo casts its argument, so comparing with
     * anything other than a FileHolder throws ClassCastException.
     */
    static private class FileHolder
            implements Comparable {
        final File fFile;
        final String sName;

        public int compareTo(Object obj) {
            FileHolder fh = (FileHolder)obj;
            return sName.compareToIgnoreCase(fh.sName);
        }

        FileHolder(File fFile, String sName) {
            this.fFile = fFile;
            this.sName = sName;
        }
    }

    /**
     * Tree model whose editing methods set the outer bChanged flag; add0 leaves that to its
     * caller, so it can run recursively and mark the change only once.
     */
    private class ShortPhraseModel
            extends DefaultTreeModel {
        
        /**
         * The root cannot be removed from a parent, so deleting it clears its children and fires
         * nodeStructureChanged instead; any other node is removed together with its subtree.
         */
        void delete(DefaultMutableTreeNode node) {
            if (node == getRoot()) {
                node.removeAllChildren();
                nodeStructureChanged(node);
            }
            else {
                removeNodeFromParent(node);
            }
            bChanged = true;
        }

        /**
         * A null parent means the root. If the parent holds a folder, the node is appended at the
         * end. Otherwise the parent is a phrase or separator, and the node goes into the
         * grandparent at the parent's index, just before it. For example, with a phrase selected
         * at index 2 of a folder, the new node takes index 2 and the phrase moves to 3. The new
         * node is then selected, scrolled into view and checked for a duplicate mnemonic.
         */
        void add(DefaultMutableTreeNode node,
                 DefaultMutableTreeNode parentNode) {
            if (parentNode == null) {
                parentNode = (DefaultMutableTreeNode)getRoot();
            }
            Object obj = parentNode.getUserObject();
            if (obj instanceof V2CTreeFolder) {
                insertNodeInto(node, parentNode, parentNode.getChildCount());
            }
            else {
                DefaultMutableTreeNode grandParentNode = (DefaultMutableTreeNode)parentNode.getParent();
                insertNodeInto(node, grandParentNode, grandParentNode.getIndex(parentNode));
            }
            bChanged = true;
            TreePath treePath = new TreePath(node.getPath());
            vSPTree.setSelectionPath(treePath);
            vSPTree.scrollPathToVisible(treePath);
            V2CSPTree.checkDuplicatedMnemonic(node);
        }

        /**
         * Folders are created with allowsChildren true; createItemList relies on that flag to tell
         * folders from phrases.
         */
        void createFolder(String label, DefaultMutableTreeNode parentNode, char cMnemonic) {
            add(new DefaultMutableTreeNode(new V2CTreeFolder(label, cMnemonic), true),
                parentNode);
        }

        /**
         * An empty phrase is dropped without any message. A phrase that contains a tab is refused
         * with an error message and nothing is added.
         */
        void add(String label,
                 String sPhrase,
                 DefaultMutableTreeNode parentNode,
                 char cMnemonic) {
            if (sPhrase.length() == 0) {
                return;
            }
            if (sPhrase.indexOf('\t') >= 0) {
                V2CMain.setErrorMessage("タブコードを含む短文は設定できません。");
                return;
            }
            add(new DefaultMutableTreeNode(new V2CShortPhraseItem(label, sPhrase, cMnemonic), false),
                parentNode);
        }

        /**
         * Goes through add, so the separator lands before a selected item or at the end of a
         * selected folder.
         */
        void addSeparator(DefaultMutableTreeNode parentNode) {
            add(new DefaultMutableTreeNode(V2CShortPhraseItem.createSeparator(), false),
                parentNode);
        }

        /**
         * Marks the tree changed once, after the whole menu has been copied. Unlike the
         * single-node add, it does not move the selection or check mnemonics.
         */
        void add(V2CAAListMenu mMenu,
                 DefaultMutableTreeNode parentNode) {
            add0(mMenu, parentNode);
            bChanged = true;
        }

        /**
         * Copies the popup menu in component order. Each AAListMenuItem becomes a phrase leaf,
         * with its text as the label and its insert string as the phrase. Each JMenu becomes a
         * folder whose own popup menu is copied into it recursively. Other components are skipped,
         * and copied phrases get neither the empty nor the tab check.
         */
        void add0(JPopupMenu mMenu,
                  DefaultMutableTreeNode parentNode) {
            int count = mMenu.getComponentCount();
            for (int i = 0; i < count; i++) {
                Component comp = mMenu.getComponent(i);
                if (comp instanceof V2CAAListMenu.AAListMenuItem) {
                    V2CAAListMenu.AAListMenuItem ami =
                            (V2CAAListMenu.AAListMenuItem)comp;
                    String str = ami.getText();
                    String sPhrase = ami.getInsertString();
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new V2CShortPhraseItem(str, sPhrase), false);
                    insertNodeInto(node, parentNode, parentNode.getChildCount());
                }
                else if (comp instanceof JMenu) {
                    JMenu menu = (JMenu)comp;
                    DefaultMutableTreeNode subNode =
                            new DefaultMutableTreeNode(new V2CTreeFolder(menu.getText()), true);
                    insertNodeInto(subNode, parentNode, parentNode.getChildCount());
                    add0(menu.getPopupMenu(), subNode);
                }
            }
        }

        /**
         * The root is built from the saved menu. asksAllowsChildren is true, so an empty folder is
         * still drawn as a folder and not as a leaf.
         */
        public ShortPhraseModel() {
            super(V2CShortPhraseSP.createTreeNodes(), true);
        }
    }

    ShortPhraseModel spTreeModel;
    V2CSPTree vSPTree;
 
    JTextField jtfMnemonic;
    JButton jbImportAAListTxt;
    JTextField jtfLabel;
    JTextArea jtaPhrase;
    JButton jbAddFolder;
    JButton jbAdd;

    /**
     * Set by model edits and overwrites; isChanged combines it with the tree's own change flag.
     */
    boolean bChanged;

    /**
     * The user's text saved when a hover preview starts; it is null whenever no preview is shown.
     * spiPreview is the item currently previewed.
     */
    String sLastContent;
    V2CShortPhraseItem spiPreview;
    /**
     * Input-method counts from inputMethodTextChanged. When the two are equal, no uncommitted text
     * is pending.
     */
    int nCommittedCharacterCount;
    int nCombinedCharacterCount;

    /**
     * The text area's own background, captured in the constructor, so the preview colour can be
     * undone.
     */
    final Color cNormalBG;

    class TreePopupListener
            extends V2CPopupListener {

        /**
         * No popup appears when the click is off any node. The root and separators get only the
         * delete menu, and any other node gets the edit, overwrite and delete menu. The clicked
         * node is selected unless it is already part of the selection, which keeps a
         * multi-selection intact for the popup actions.
         */
        void showPopup(MouseEvent evt) {
            V2CSPTree vSPTree = V2CShortPhraseSP.this.vSPTree;
            TreePath treePath = vSPTree.getPathForLocation(evt.getX(), evt.getY());
            if (treePath == null) {
                return;
            }
            String sName = null;
            if (treePath.getPathCount() > 1) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                Object obj = node.getUserObject();
                if (obj instanceof V2CShortPhraseItem &&
                    ((V2CShortPhraseItem)obj).isSeparator()) {
                }
                else {
                    sName = "SepEditOverwriteAndDeleteEntry";
                }
            }
            sPopupName = sName == null ? "DeleteEntry" : sName;
            if (!vSPTree.isPathSelected(treePath)) {
                vSPTree.setSelectionPath(treePath);
            }
            super.showPopup(evt);
        }

        /**
         * Leaving the tree ends any preview and puts the user's draft back.
         */
        public void mouseExited(MouseEvent evt) {
            restoreEditingPhrase();
        }

        /**
         * Drives the hover preview. A drag in progress cancels it, and hovering the root counts as
         * hovering nothing. A phrase is shown only when no input-method text is pending and it
         * differs from the current preview. The draft is saved only on the first preview, so
         * sliding across several phrases still restores the original text. Hovering a folder,
         * separator or empty space restores it.
         */
        public void mouseMoved(MouseEvent evt) {
            V2CSPTree vSPTree = V2CShortPhraseSP.this.vSPTree;
            if (vSPTree.isDragging()) {
                restoreEditingPhrase();
                return;
            }
            Object obj = null;
            TreePath treePath = vSPTree.getPathForLocation(evt.getX(), evt.getY());
            if (treePath != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();
                if (node != spTreeModel.getRoot()) {
                    obj = node.getUserObject();
                }
            }
            if ((obj instanceof V2CShortPhraseItem) &&
                !((V2CShortPhraseItem)obj).isSeparator()) {
                V2CShortPhraseItem spi = (V2CShortPhraseItem)obj;

                if (nCommittedCharacterCount == nCombinedCharacterCount &&
                    spi != spiPreview) {
                    if (sLastContent == null) {
                        sLastContent = jtaPhrase.getText();
                    }
                    spiPreview = spi;
                    jtaPhrase.setText(spi.getPhrase());
                    jtaPhrase.setBackground(cPreviewBG);
                }
            }
            else {
                restoreEditingPhrase();
            }
        }

        /**
         * The popup name starts empty; showPopup sets it on each click.
         */
        public TreePopupListener() {
            super("", V2CShortPhraseSP.this);
        }
    }

    /**
     * Non-null sInitLabel and sInitPhrase prefill the label field and the phrase area.
     */
    public V2CShortPhraseSP(String sInitPhrase, String sInitLabel) {
        super(new BorderLayout());

        /**
         * create tree
         */
        spTreeModel = new ShortPhraseModel();
        V2CSPTree vSPTree = new V2CSPTree(spTreeModel);
        this.vSPTree = vSPTree;
        /**
         * create scrollpane for tree
         */
        TreePopupListener listener = new TreePopupListener();
        vSPTree.addMouseListener(listener);
        vSPTree.addMouseMotionListener(listener);
        JScrollPane spTree = new JScrollPane(vSPTree);
        spTree.setPreferredSize(new Dimension(160, 400));

        /**
         * create controls
         */
        GridBagConstraints g = V2CSwingUtil.createGridBagConstraints();
        JPanel cPanel = new JPanel(new GridBagLayout());
        g.insets = new Insets(1, 4, 1, 4);
        cPanel.add(new JLabel("ｼｮｰﾄｶｯﾄ："), g);
        g.gridx += 1;
        JTextField jtf = new V2CTextField(2);
        jtfMnemonic = jtf;
        g.fill = g.HORIZONTAL;
        g.weightx = 1.0;
        cPanel.add(jtf, g);
        g.weightx = 0.0;
        g.fill = g.NONE;
        g.gridx += 1;
        cPanel.add(new JLabel("（[ 0-9A-Z]の1文字）"), g);

        g.gridx += 1;
        JButton jb = new JButton("AAList.txt挿入…");
        jbImportAAListTxt = jb;
        jb.setFocusable(false);
        jb.addActionListener(this);
        g.anchor = g.EAST;
        g.gridwidth = 2;
        cPanel.add(jb, g);
        g.gridwidth = 1;
        g.anchor = g.WEST;
        g.gridx = 0;
        g.gridy += 1;
        g.insets = new Insets(1, 4, 1, 4);
        g.anchor = g.WEST;
        cPanel.add(new JLabel("ラベル："), g);
        g.gridx += 1;
        JTextField jtf2 = new V2CTextField();
        jtfLabel = jtf2;
        if (sInitLabel != null) {
            jtf2.setText(sInitLabel);
        }
        g.fill = g.HORIZONTAL;
        g.weightx = 2.0;
        g.gridwidth = 2;
        cPanel.add(jtf2, g);
        g.gridwidth = 1;
        g.weightx = 0.0;
        g.fill = g.NONE;
        g.gridx += 2;
        JButton jbFolder = new JButton("下位ﾒﾆｭｰ");
        jbAddFolder = jbFolder;
        jbFolder.setFocusable(false);
        jbFolder.addActionListener(this);
        cPanel.add(jbFolder, g);
        g.gridx += 1;
        JButton jbAdd = new JButton("追加");
        this.jbAdd = jbAdd;
        jbAdd.setFocusable(false);
        jbAdd.addActionListener(this);
        cPanel.add(jbAdd, g);

        g.gridx = 0;
        g.gridy += 1;
        JTextArea jta = new V2CTextArea();
        jtaPhrase = jta;
        if (sInitPhrase != null) {
            jta.setText(sInitPhrase);
        }
        // Read before any preview colour is applied, so it is the true default background.
        cNormalBG = jta.getBackground();
        jta.setFont(V2CSSFont.getDefaultFont().getAwtFont());
        jta.setDragEnabled(true);
        // Feeds the composition counters that mouseMoved checks before previewing.
        jta.addInputMethodListener(this);

        /**
         * create scrollpane for phrase editor
         */
        JScrollPane spPhrase = new JScrollPane(jta);
        spPhrase.setPreferredSize(new Dimension(400, 200));
        g.gridwidth = g.REMAINDER;
        g.fill = g.BOTH;
        g.weightx = 3.0;
        g.weighty = 2.0;
        cPanel.add(spPhrase, g);
        g.weightx = 0.0;
        g.weighty = 0.0;
        g.fill = g.NONE;
        g.gridwidth = 1;
        g.gridx += 3;

        /**
         * combine panels
         */
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                              true,
                                              spTree,
                                              cPanel);
        // The divider is set to match the tree's preferred width of 160 only when isWinType is
        // true.
        if (V2CApp.isWinType()) {
            splitPane.setDividerLocation(160);
        }
        add(splitPane, "Center");
    }

    /**
     * Tooltips are registered only while the dialog is open; the finally block unregisters them
     * even if the dialog throws. The result reports whether anything was edited, not which button
     * was pressed.
     */
    boolean showDialog() {
        vSPTree.setToolTipText("tooltip");
        ToolTipManager.sharedInstance().registerComponent(vSPTree);
        String[] sOptions = { "OK", "Cancel" };
        try {
            V2CSwingUtil.showDialogWithClose(V2CMain.v2cMain,
                                             this, jtfLabel, "短文登録",
                                             sOptions,
                                             null);
        }
        finally {
            ToolTipManager.sharedInstance().unregisterComponent(vSPTree);
        }
        return isChanged();
    }

    boolean isChanged() {
        // Combines edits made through this panel with changes the tree records itself.
        if (bChanged || vSPTree.isChanged()) {
            return true;
        }
        return false;
    }

    /**
     * Needs a selected node other than the root. The separator is inserted before a selected item
     * or at the end of a selected folder.
     */
    void addSeparator() {
        TreePath treePath = vSPTree.getSelectionPath();
        if (treePath == null) {
            return;
        }
        DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent();
        if (node == spTreeModel.getRoot()) {
            return;
        }
        spTreeModel.addSeparator(
            (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent());
    }

    /**
     * Loads the selected node into the editors. For a phrase it also ends any preview, resetting
     * the background and clearing sLastContent and spiPreview, so a later restore cannot overwrite
     * the loaded text. A folder leaves the phrase area as it is. A mnemonic of 0 shows as an empty
     * field.
     */
    void editSelectedEntry() {
        TreePath treePath = vSPTree.getSelectionPath();
        if (treePath == null) {
            return;
        }
        DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent();
        if (node == spTreeModel.getRoot()) {
            return;
        }
        Object obj = node.getUserObject();
        char cMnemonic = 0;
        if (obj instanceof V2CTreeFolder) {
            V2CTreeFolder f = (V2CTreeFolder)obj;
            jtfLabel.setText(f.getName());
            cMnemonic = f.getMnemonic();
        }
        else if (obj instanceof V2CShortPhraseItem) {
            V2CShortPhraseItem spi = (V2CShortPhraseItem)obj;
            jtfLabel.setText(spi.getName());
            jtaPhrase.setBackground(cNormalBG);
            jtaPhrase.setText(spi.getPhrase());
            cMnemonic = spi.getMnemonic();
            sLastContent = null;
            spiPreview = null;
        }
        jtfMnemonic.setText(
            cMnemonic > 0 ? new String(new char[] { cMnemonic }) : "");
    }

    /**
     * Returns 0 when the field is empty; otherwise only the first character is used, passed
     * through restrictMnemonic.
     */
    char getMnemonic() {
        String str = jtfMnemonic.getText();
        if (str.length() == 0) {
            return 0;
        }
        return V2CSwingUtil.restrictMnemonic(str.charAt(0));
    }

    /**
     * Replaces the node's user object with a new one and leaves its children in place, so a
     * renamed folder keeps its contents. An empty label aborts. During a preview the text area
     * shows the hovered phrase, so the saved draft in sLastContent is used instead. An empty
     * phrase leaves the node unchanged.
     */
    void overwriteSelectedEntry() {
        TreePath treePath = vSPTree.getSelectionPath();
        if (treePath == null) {
            return;
        }
        DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent();
        if (node == spTreeModel.getRoot()) {
            return;
        }
        Object obj = node.getUserObject();

        String sLabel = jtfLabel.getText();
        if (sLabel.length() == 0) {
            return;
        }
        char cMnemonic = getMnemonic();
        boolean bHit = false;
        if (obj instanceof V2CTreeFolder) {
            node.setUserObject(new V2CTreeFolder(sLabel, cMnemonic));
            bHit = true;
        }
        else if (obj instanceof V2CShortPhraseItem) {
            String sPhrase = sLastContent;
            if (sPhrase == null) {
                sPhrase = getPhrase();
            }
            if (sPhrase.length() > 0) {
                node.setUserObject(new V2CShortPhraseItem(sLabel, sPhrase, cMnemonic));
                bHit = true;
            }
        }
        if (bHit) {
            bChanged = true;
            spTreeModel.nodeChanged(node);
            V2CSPTree.checkDuplicatedMnemonic(node);
        }
    }

    /**
     * Deletes the node at the path getSelectionPath returns, even when several nodes are selected;
     * choosing the root clears the whole tree.
     */
    void deleteSelectedEntry() {
        TreePath treePath = vSPTree.getSelectionPath();
        if (treePath == null) {
            return;
        }
        spTreeModel.delete(
            (DefaultMutableTreeNode)treePath.getLastPathComponent());
    }

    String getPhrase() {
        return jtaPhrase.getText();
    }

    /**
     * Dispatches on the button that fired the event.
     */
    public void actionPerformed(ActionEvent evt) {
        Object obj = evt.getSource();
        if (obj == jbImportAAListTxt) {
            // Imports into the selected node, or into the root if nothing is selected. The target
            // must allow children.
            DefaultMutableTreeNode parentNode =
                    (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent();
            if (parentNode == null) {
                parentNode = (DefaultMutableTreeNode)spTreeModel.getRoot();
            }
            if (!parentNode.getAllowsChildren()) {
                V2CSwingUtil.showErrorMessage("フォルダを選択してください。");
                return;
            }
            JFileChooser jChooser = V2CSwingUtil.createFileChooser();
            jChooser.setFileSelectionMode(jChooser.FILES_ONLY);
            // The chooser starts on AAList.txt in the V2C directory if that file exists, otherwise
            // on the directory itself.
            File fV2C = V2CLocalFileHandler.getV2CDir();
            File fAAListTxt = new File(fV2C, "AAList.txt");
            jChooser.setSelectedFile(fAAListTxt.isFile() ? fAAListTxt : fV2C);
            int nResult = jChooser.showOpenDialog(this);
            if (nResult != JFileChooser.APPROVE_OPTION) {
                return;
            }
            fAAListTxt = jChooser.getSelectedFile();
            // A chosen path that is not a regular file is ignored silently.
            if (!fAAListTxt.isFile()) {
                return;
            }
            V2CAAListMenu mMenu = new V2CAAListMenu();
            mMenu.restore(fAAListTxt);
            // If bOK is false after restore, an error is shown and the tree is left untouched.
            if (!mMenu.bOK) {
                V2CSwingUtil.showErrorMessage("読み込みに失敗しました。");
                return;
            }
            spTreeModel.add(mMenu, parentNode);
        }
        else if (obj == jbAdd) {
            String sLabel = jtfLabel.getText();
            if (sLabel.length() == 0) {
                V2CSwingUtil.showErrorMessage("ラベルが空です。");
                return;
            }
            // A null selection is passed on, and the model treats it as the root.
            spTreeModel.add(sLabel,
                            getPhrase(),
                            (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent(),
                            getMnemonic());
        }
        else if (obj == jbAddFolder) {
            String sLabel = jtfLabel.getText();
            if (sLabel.length() == 0) {
                V2CSwingUtil.showErrorMessage("ラベルが空です。");
                return;
            }
            spTreeModel.createFolder(sLabel,
                                     (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent(),
                                     getMnemonic());
        }
    }

    /**
     * Creates a root folder with a fixed name and fills it from the saved short-phrase menu.
     */
    static DefaultMutableTreeNode createTreeNodes() {
        DefaultMutableTreeNode top =
            new DefaultMutableTreeNode(new V2CTreeFolder("短文メニュー"), true);
        ArrayList alItems = V2CShortPhraseMenu.restore();
        createTreeNodes(top, alItems);
        return top;
    }

    /**
     * Turns each V2CSubMenuFolder into a folder node, filled recursively before it is attached,
     * and each V2CShortPhraseItem into a leaf that holds the same object. Other entry types are
     * skipped.
     */
    static void createTreeNodes(DefaultMutableTreeNode parent, ArrayList alItems) {
        DefaultMutableTreeNode node;
        int count = alItems.size();
        for (int i = 0; i < count; i++) {
            Object obj = alItems.get(i);
            if (obj instanceof V2CSubMenuFolder) {
                V2CSubMenuFolder sf = (V2CSubMenuFolder)obj;
                node = new DefaultMutableTreeNode(new V2CTreeFolder(sf.sName, sf.cMnemonic), true);
                createTreeNodes(node, sf.alSubEntries);
                parent.add(node);
            }
            else if (obj instanceof V2CShortPhraseItem) {
                V2CShortPhraseItem spi = (V2CShortPhraseItem)obj;
                parent.add(new DefaultMutableTreeNode(obj, false));
            }
        }
    }

    /**
     * Any in-place tree edit is stopped first so it is included in the result. Only the root's
     * children are returned, not the root folder itself.
     */
    ArrayList getResult() {
        if (vSPTree.isEditing()) {
            vSPTree.stopEditing();
        }
        ArrayList alItems = new ArrayList();
        createItemList(alItems, (DefaultMutableTreeNode)spTreeModel.getRoot());
        return alItems;
    }

    /**
     * Uses getAllowsChildren to tell folders apart, and casts their user objects to V2CTreeFolder.
     * Leaf objects, including separators, are added as the same instances.
     */
    void createItemList(ArrayList alItems, DefaultMutableTreeNode parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)parent.getChildAt(i);
            Object obj = node.getUserObject();
            if (node.getAllowsChildren()) {
                V2CTreeFolder f = (V2CTreeFolder)obj;
                V2CSubMenuFolder sf = new V2CSubMenuFolder(f.getName(), f.getMnemonic());
                createItemList(sf.alSubEntries, node);
                alItems.add(sf);
            }
            else {
                alItems.add(obj);
            }
        }
    }

    /**
     * Does nothing when no preview is active.
     */
    void restoreEditingPhrase() {
        if (sLastContent != null) {
            jtaPhrase.setBackground(cNormalBG);
            jtaPhrase.setText(sLastContent);
            sLastContent = null;
            spiPreview = null;
        }
    }

    /**
     * getText covers both committed and composed characters, so equal counts mean nothing is still
     * being composed. For example, 2 committed characters out of a 5-character text leave 3
     * uncomposed, and previews wait. A null text counts as 0.
     */
    public void inputMethodTextChanged(InputMethodEvent evt) {
        nCommittedCharacterCount = evt.getCommittedCharacterCount();
        AttributedCharacterIterator text = evt.getText();
        if (text != null) {
            nCombinedCharacterCount = text.getEndIndex() - text.getBeginIndex();
        }
        else {
            nCombinedCharacterCount = 0;
        }
    }

    /**
     * Caret moves do not affect the preview logic, so this method is left empty.
     */
    public void caretPositionChanged(InputMethodEvent evt) {
    }

    /**
     * A pale yellow background that marks the phrase area as showing a preview, not the user's
     * text.
     */
    final Color cPreviewBG = new Color(1.0f, 1.0f, 0.9f);

}
