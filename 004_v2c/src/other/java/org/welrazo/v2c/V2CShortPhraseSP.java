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

    ShortPhraseModel spTreeModel;
    V2CSPTree vSPTree;
    JTextField jtfMnemonic;
    JButton jbImportAAListTxt;
    JTextField jtfLabel;
    JTextArea jtaPhrase;
    JButton jbAddFolder;
    JButton jbAdd;
    boolean bChanged;
    String sLastContent;
    V2CShortPhraseItem spiPreview;
    int nCommittedCharacterCount, nCombinedCharacterCount;
    final Color cNormalBG;
    final Color cPreviewBG = new Color(1.0f, 1.0f, 0.9f);

    public V2CShortPhraseSP(String sPhrase, String sLabel) {

        super(new BorderLayout());

        spTreeModel = new ShortPhraseModel();
        V2CSPTree vSPTree = new V2CSPTree(spTreeModel);
        this.vSPTree = vSPTree;

        // ポップアップメニュー
        TreePopupListener tpl = new TreePopupListener();
        vSPTree.addMouseListener(tpl);
        vSPTree.addMouseMotionListener(tpl);

        JScrollPane jspTreeScrollPane = new JScrollPane(vSPTree);
        jspTreeScrollPane.setPreferredSize(new Dimension(160, 400));

        JPanel jpRight = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

        // ニーモニック
        gbc.insets = new Insets(1, 4, 1, 4);
        jpRight.add(new JLabel("ｼｮｰﾄｶｯﾄ："), gbc);
        gbc.gridx++;
        V2CTextField jtfMnemonic = new V2CTextField(2);
        this.jtfMnemonic = jtfMnemonic;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0d;
        jpRight.add(jtfMnemonic, gbc);
        gbc.weightx = 0.0d;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx++;
        jpRight.add(new JLabel("（[ 0-9A-Z]の1文字）"), gbc);
        gbc.gridx++;
        // AAList.txt挿入ボタン
        JButton jbImportAAListTxt = new JButton("AAList.txt挿入…");
        this.jbImportAAListTxt = jbImportAAListTxt;
        jbImportAAListTxt.setFocusable(false);
        jbImportAAListTxt.addActionListener(this);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridwidth = 2;
        jpRight.add(jbImportAAListTxt, gbc);
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        // 2行目
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets = new Insets(1, 4, 1, 4);
        gbc.anchor = GridBagConstraints.WEST;
        // ラベル
        jpRight.add(new JLabel("ラベル："), gbc);
        gbc.gridx++;
        JTextField jtfLabel = new V2CTextField();
        this.jtfLabel = jtfLabel;
        if (sLabel != null) {
            jtfLabel.setText(sLabel);
        }
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 2.0d;
        gbc.gridwidth = 2;
        jpRight.add(jtfLabel, gbc);
        gbc.gridwidth = 1;
        gbc.weightx = 0.0d;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx += 2;
        // フォルダボタン
        JButton jbAddFolder = new JButton("下位ﾒﾆｭｰ");
        this.jbAddFolder = jbAddFolder;
        jbAddFolder.setFocusable(false);
        jbAddFolder.addActionListener(this);
        jpRight.add(jbAddFolder, gbc);
        gbc.gridx++;
        // 追加ボタン
        JButton jbAdd = new JButton("追加");
        this.jbAdd = jbAdd;
        jbAdd.setFocusable(false);
        jbAdd.addActionListener(this);
        jpRight.add(jbAdd, gbc);
        // 3行目
        gbc.gridx = 0;
        gbc.gridy++;
        // 入力欄
        JTextArea jtaPhrase = new V2CTextArea();
        this.jtaPhrase = jtaPhrase;
        if (sPhrase != null) {
            jtaPhrase.setText(sPhrase);
        }
        cNormalBG = jtaPhrase.getBackground();

        jtaPhrase.setFont(V2CSSFont.getDefaultFont().getAwtFont());

        // ドラッグ推奨
        jtaPhrase.setDragEnabled(true);
        jtaPhrase.addInputMethodListener(this);
        JScrollPane jspPhraseScrollPane = new JScrollPane(jtaPhrase);
        jspPhraseScrollPane.setPreferredSize(new Dimension(400, 200));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 3.0d;
        gbc.weighty = 2.0d;
        jpRight.add(jspPhraseScrollPane, gbc);
        gbc.weightx = 0.0d;
        gbc.weighty = 0.0d;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridx += 3;

        JSplitPane jspRoot = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                true, jspTreeScrollPane, jpRight);
        if (V2CApp.isWinType()) {
            jspRoot.setDividerLocation(160);
        }
        add(jspRoot, BorderLayout.CENTER);
    }

    boolean showDialog() {

        vSPTree.setToolTipText("tooltip");
        ToolTipManager tm = ToolTipManager.sharedInstance();
        tm.registerComponent(vSPTree);

        try {
            final String[] result = new String[]{"OK", "Cancel"};
            V2CSwingUtil.showDialogWithClose(V2CMain.v2cMain, this, jtfLabel,
                    "短文登録", result, null);
            return result[0] != null && (bChanged || vSPTree.isChanged());
        } finally {
            tm.unregisterComponent(vSPTree);
        }
    }

    @SuppressWarnings("unchecked")
    void addSeparator() {

        TreePath tpCurrent = vSPTree.getSelectionPath();
        if (tpCurrent == null) {
            return;
        }
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) spTreeModel.getRoot();
        if ((DefaultMutableTreeNode) vSPTree.getLastSelectedPathComponent() == root) {
            return;     // ルートには追加できない
        }
        spTreeModel.addSeparator((DefaultMutableTreeNode) vSPTree.getLastSelectedPathComponent());
    }

    @SuppressWarnings("unchecked")
    void editSelectedEntry() {

        TreePath tpCurrent = vSPTree.getSelectionPath();
        if (tpCurrent == null) {
            return;
        }
        final DefaultMutableTreeNode dmtnCurrent =
                (DefaultMutableTreeNode) vSPTree.getLastSelectedPathComponent();
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) spTreeModel.getRoot();
        if (dmtnCurrent == root) {
            return;
        }
        Object tuo = dmtnCurrent.getUserObject();
        char c = '\0';
        if (tuo instanceof V2CTreeFolder) {
            // フォルダ編集モード
            V2CTreeFolder vtf = (V2CTreeFolder) tuo;
            jtfLabel.setText(vtf.getName());
            c = vtf.getMnemonic();
        } else if (tuo instanceof V2CShortPhraseItem) {
            V2CShortPhraseItem v2spiCurrent = (V2CShortPhraseItem) tuo;
            jtfLabel.setText(v2spiCurrent.getName());
            // プレビューを解除する。
            jtaPhrase.setBackground(cNormalBG);
            jtaPhrase.setText(v2spiCurrent.getPhrase());
            c = v2spiCurrent.getMnemonic();
            sLastContent = null;
            spiPreview = null;
        }
        jtfMnemonic.setText(c > '\0' ? new String(new char[]{c}) : "");
    }

    char getMnemonic() {

        String s = jtfMnemonic.getText();
        if (s.length() == 0) {
            return '\0';
        }
        return V2CSwingUtil.restrictMnemonic(s.charAt(0));
    }

    @SuppressWarnings("unchecked")
    void overwriteSelectedEntry() {

        TreePath tpCurrent = vSPTree.getSelectionPath();
        if (tpCurrent == null) {
            return;
        }
        final DefaultMutableTreeNode dmtnCurrent =
                (DefaultMutableTreeNode) vSPTree.getLastSelectedPathComponent();
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) spTreeModel.getRoot();
        if (dmtnCurrent == root) {
            return;
        }
        Object tuo = dmtnCurrent.getUserObject();
        String sLabel = jtfLabel.getText();
        if (sLabel.length() == 0) {
            return;
        }
        char cMnemonic = getMnemonic();
        boolean b = false;
        if (tuo instanceof V2CTreeFolder) {
            // フォルダ編集モード
            dmtnCurrent.setUserObject(new V2CTreeFolder(sLabel, cMnemonic));
            b = true;
        } else if (tuo instanceof V2CShortPhraseItem) {
            // 文章編集モード
            String sPhrase = sLastContent != null ? sLastContent
                    : getPhrase();
            if (sPhrase.length() == 0) {
                return;
            }
            dmtnCurrent.setUserObject(new V2CShortPhraseItem(sLabel,
                    sPhrase, cMnemonic));
            b = true;
        }
        if (b) {
            bChanged = true;
            spTreeModel.nodeChanged(dmtnCurrent);
            V2CSPTree.checkDuplicatedMnemonic(dmtnCurrent);
        }
    }

    @SuppressWarnings("unchecked")
    void deleteSelectedEntry() {

        TreePath tpCurrent = vSPTree.getSelectionPath();
        if (tpCurrent == null) {
            return;
        }
        final DefaultMutableTreeNode dmtnCurrent =
                (DefaultMutableTreeNode) tpCurrent.getLastPathComponent();
        spTreeModel.delete(dmtnCurrent);
    }

    String getPhrase() {

        return jtaPhrase.getText();
    }

    /**
     * ボタンハンドラ
     */
    @SuppressWarnings("unchecked")
    public void actionPerformed(ActionEvent ae) {

        Object oSrc = ae.getSource();
        if (oSrc == jbImportAAListTxt) {
            DefaultMutableTreeNode dmtnInsertPoint =
                    (DefaultMutableTreeNode) vSPTree.getLastSelectedPathComponent();
            if (dmtnInsertPoint == null) {
                dmtnInsertPoint = (DefaultMutableTreeNode) spTreeModel.getRoot();
            }
            if (dmtnInsertPoint.getAllowsChildren() == false) {
                V2CSwingUtil.showErrorMessage("フォルダを選択してください。");
                return;
            }
            JFileChooser fc = V2CSwingUtil.createFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            File fRoot = V2CLocalFileHandler.getV2CDir();
            File f0 = new File(fRoot, "AAList.txt");
            fc.setSelectedFile(f0.isFile() ? f0 : fRoot);
            if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            f0 = fc.getSelectedFile();
            if (f0.isFile() == false) {
                return;
            }
            V2CAAListMenu v2c = new V2CAAListMenu();
            v2c.restore(f0);
            if (v2c.bOK == false) {
                V2CSwingUtil.showErrorMessage("読み込みに失敗しました。");
                return;
            }
            spTreeModel.add(v2c, dmtnInsertPoint);
        } else if (oSrc == jbAdd) {
            // 追加ボタン
            String sLabel = jtfLabel.getText();
            if (sLabel.length() == 0) {
                V2CSwingUtil.showErrorMessage("ラベルが空です。");
                return;
            }
            spTreeModel.add(sLabel, getPhrase(),
                    (DefaultMutableTreeNode) vSPTree.getLastSelectedPathComponent(),
                    getMnemonic());
        } else if (oSrc == jbAddFolder) {
            // フォルダボタン
            String sLabel = jtfLabel.getText();
            if (sLabel.length() == 0) {
                V2CSwingUtil.showErrorMessage("ラベルが空です。");
                return;
            }
            spTreeModel.createFolder(sLabel,
                    (DefaultMutableTreeNode) vSPTree.getLastSelectedPathComponent(),
                    getMnemonic());
        }
    }

    static DefaultMutableTreeNode createTreeNodes() {

        DefaultMutableTreeNode dmtnRoot =
                new DefaultMutableTreeNode(new V2CTreeFolder("短文メニュー"), true);
        createTreeNodes(dmtnRoot, V2CShortPhraseMenu.restore());
        return dmtnRoot;
    }

    @SuppressWarnings("unchecked")
    static void createTreeNodes(final DefaultMutableTreeNode dmtnParent,
                                final ArrayList al) {

        for (int i = 0, n = al.size(); i < n; i++) {
            Object o = al.get(i);
            if (o instanceof V2CSubMenuFolder) {
                V2CSubMenuFolder vsmf = (V2CSubMenuFolder) o;
                DefaultMutableTreeNode dmtnFolder =
                        new DefaultMutableTreeNode(
                                new V2CTreeFolder(vsmf.sName, vsmf.cMnemonic), true);
                createTreeNodes(dmtnFolder, vsmf.alSubEntries);
                dmtnParent.add(dmtnFolder);
            } else if (o instanceof V2CShortPhraseItem) {
                V2CShortPhraseItem v2spi = (V2CShortPhraseItem) o;
                DefaultMutableTreeNode dmtn0 = new DefaultMutableTreeNode(o, false);
                dmtnParent.add(dmtn0);
            }
        }
    }

    @SuppressWarnings("unchecked")
    ArrayList getResult() {

        // 編集状態のとき未反映の値をオブジェクトに反映する。
        if (vSPTree.isEditing()) {
            vSPTree.stopEditing();
        }
        ArrayList result = new ArrayList();
        createItemList(result, (DefaultMutableTreeNode) spTreeModel.getRoot());
        return result;
    }

    @SuppressWarnings("unchecked")
    void createItemList(final ArrayList al,
                        final DefaultMutableTreeNode dmtnParent) {

        for (int i = 0, n = dmtnParent.getChildCount(); i < n; i++) {
            DefaultMutableTreeNode dmtn0 = (DefaultMutableTreeNode) dmtnParent.getChildAt(i);
            Object tuo = dmtn0.getUserObject();
            if (dmtn0.getAllowsChildren()) {
                V2CTreeFolder vtf = (V2CTreeFolder) tuo;
                V2CSubMenuFolder v2sm = new V2CSubMenuFolder(vtf.getName(), vtf.getMnemonic());
                createItemList(v2sm.alSubEntries, dmtn0);
                al.add(v2sm);
            } else {
                al.add(tuo);
            }
        }
    }

    void restoreEditingPhrase() {

        if (sLastContent != null) {
            jtaPhrase.setBackground(cNormalBG);
            jtaPhrase.setText(sLastContent);
            sLastContent = null;
            spiPreview = null;
        }
    }

    /**
     * 入力中の状態を記録する。 変換中のプレビュー中の編集を制限するのにも使う。
     */
    public void inputMethodTextChanged(InputMethodEvent ime) {

        nCommittedCharacterCount = ime.getCommittedCharacterCount();
        AttributedCharacterIterator charIter = ime.getText();
        if (charIter != null) {
            nCombinedCharacterCount = charIter.getEndIndex() -
                    charIter.getBeginIndex();
        } else {    // 空の場合とかnullの場合もあり
            nCombinedCharacterCount = 0;
        }
    }

    /**
     * 利用しない
     */
    public void caretPositionChanged(InputMethodEvent ime) {
    }

    /**
     * ツリーでポップアップを出すためのリスナ
     */
    class TreePopupListener extends V2CPopupListener {

        public TreePopupListener() {

            super("", V2CShortPhraseSP.this);
        }

        void showPopup(MouseEvent me) {

            // リスト上に出されたときだけ処理する
            TreePath tp = vSPTree.getPathForLocation(me.getX(), me.getY());
            if (tp == null) {
                return;
            }
            String sName = null;
            if (tp.getPathCount() > 1) {
                DefaultMutableTreeNode dmtn0 =
                        (DefaultMutableTreeNode) tp.getLastPathComponent();
                Object tuo = dmtn0.getUserObject();
                if ((tuo instanceof V2CShortPhraseItem)
                        && ((V2CShortPhraseItem) tuo).isSeparator()) {
                    sName = null;
                } else {
                    sName = "SepEditOverwriteAndDeleteEntry";
                }
            }
            sPopupName = sName != null ? sName : "DeleteEntry";
            // 選択されてないノードに対する操作は選択してから行う。
            if (vSPTree.isPathSelected(tp) == false) {
                vSPTree.setSelectionPath(tp);
            }
            super.showPopup(me);
        }

        public void mouseExited(MouseEvent me) {

            restoreEditingPhrase();
        }

        public void mouseMoved(MouseEvent me) {

            V2CSPTree tree = vSPTree;
            if (tree.isDragging()) {	// ドラッグ中はカーソル下の処理をしない
                restoreEditingPhrase();
                return;
            }
            final DefaultMutableTreeNode root = (DefaultMutableTreeNode) spTreeModel.getRoot();
            Object tuo = null;
            TreePath tp = tree.getPathForLocation(me.getX(), me.getY());
            if (tp != null) {
                DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) tp.getLastPathComponent();
                if (dmtn != root) {
                    tuo = dmtn.getUserObject();
                }
            }
            if ((tuo instanceof V2CShortPhraseItem)
                    && (((V2CShortPhraseItem) tuo).isSeparator() == false)) {
                V2CShortPhraseItem v2cpi = (V2CShortPhraseItem) tuo;
                if ((nCommittedCharacterCount == nCombinedCharacterCount)
                        && (v2cpi != spiPreview)) {
                    if (sLastContent == null) {
                        sLastContent = jtaPhrase.getText();
                    }
                    spiPreview = v2cpi;
                    jtaPhrase.setText(v2cpi.getPhrase());
                    jtaPhrase.setBackground(cPreviewBG);
                }
            } else {
                restoreEditingPhrase();
            }
        }
    }

    /**
     * 短文選択メニュー用ツリーモデル
     */
    private class ShortPhraseModel extends DefaultTreeModel {

        ShortPhraseModel() {

            super(createTreeNodes(), true);
        }

        void delete(DefaultMutableTreeNode dmtn) {
            if (dmtn == getRoot()) {
                dmtn.removeAllChildren();
                nodeStructureChanged(dmtn);
            } else {
                removeNodeFromParent(dmtn);
            }
            bChanged = true;
        }

        void add(final DefaultMutableTreeNode node,
                 final DefaultMutableTreeNode dmtnSelected) {

            DefaultMutableTreeNode dmtnInsertPoint = dmtnSelected;
            if (dmtnInsertPoint == null) {
                dmtnInsertPoint = (DefaultMutableTreeNode) getRoot();
            }
            if (dmtnInsertPoint.getUserObject() instanceof V2CTreeFolder) {
                insertNodeInto(node, dmtnInsertPoint,
                        dmtnInsertPoint.getChildCount());
            } else {
                DefaultMutableTreeNode dmtnParent = (DefaultMutableTreeNode)
                        dmtnInsertPoint.getParent();
                insertNodeInto(node, dmtnParent,
                        dmtnParent.getIndex(dmtnInsertPoint));
            }
            bChanged = true;
            TreePath tp = new TreePath(node.getPath());
            vSPTree.setSelectionPath(tp);
            vSPTree.scrollPathToVisible(tp);
            V2CSPTree.checkDuplicatedMnemonic(node);
        }

        void createFolder(String sFolderName,
                          DefaultMutableTreeNode dmtnSelected, char cMnemonic) {

            add(new DefaultMutableTreeNode(new V2CTreeFolder(sFolderName,
                            cMnemonic), true),
                    dmtnSelected);
        }

        void add(String sName, String sPhrase,
                 DefaultMutableTreeNode dmtnSelected, char cMnemonic) {

            if (sPhrase.length() == 0) {
                return;
            }
            if (sPhrase.indexOf('\u0009') >= 0) {
                V2CMain.setErrorMessage("タブコードを含む短文は設定できません。");
                return;
            }
            add(new DefaultMutableTreeNode(new V2CShortPhraseItem(sName,
                            sPhrase, cMnemonic),
                    false),
                    dmtnSelected);
        }

        void addSeparator(final DefaultMutableTreeNode dmtnSelected) {

            add(new DefaultMutableTreeNode(V2CShortPhraseItem.createSeparator(),
                            false),
                    dmtnSelected);
        }

        void add(V2CAAListMenu v2c,
                 final DefaultMutableTreeNode dmtnInsertPoint) {

            add0(v2c, dmtnInsertPoint);
            bChanged = true;
        }

        void add0(JPopupMenu jPopup,
                  final DefaultMutableTreeNode dmtnParent) {

            for (int i = 0, n = jPopup.getComponentCount(); i < n; i++) {
                Component jItem = jPopup.getComponent(i);
                DefaultMutableTreeNode dmtnInsert;
                if (jItem instanceof V2CAAListMenu.AAListMenuItem) {
                    V2CAAListMenu.AAListMenuItem v2c =
                            (V2CAAListMenu.AAListMenuItem) jItem;
                    String sName = v2c.getText();
                    dmtnInsert = new DefaultMutableTreeNode(
                            new V2CShortPhraseItem(sName, v2c.getInsertString()),
                            false);
                    insertNodeInto(dmtnInsert, dmtnParent,
                            dmtnParent.getChildCount());
                } else if (jItem instanceof JMenu) {
                    JMenu jmFolder = (JMenu) jItem;
                    dmtnInsert = new DefaultMutableTreeNode(
                            new V2CTreeFolder(jmFolder.getText()), true);
                    insertNodeInto(dmtnInsert, dmtnParent,
                            dmtnParent.getChildCount());
                    add0(jmFolder.getPopupMenu(), dmtnInsert);
                }
            }
        }
    }

    private static class FileHolder implements Comparable {

        final File fFile;
        final String sName;

        FileHolder(File fFile, String sName) {
            this.fFile = fFile;
            this.sName = sName;
        }

        public int compareTo(Object o) {
            return sName.compareToIgnoreCase(((FileHolder) o).sName);
        }
    }
}
