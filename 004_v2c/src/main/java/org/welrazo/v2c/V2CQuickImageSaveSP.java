/*
 * Builds a settings panel in which the user edits a tree of folder nodes and save-destination
 * entries, then turns that tree back into the list form it was loaded from. The tree model is
 * filled from V2CQuickImageSaveMenu.restoreFolders() through createTreeNodes. It is edited through
 * the text fields, the buttons and a tree popup, and read out again by getResult and
 * createEntryList. Edits made through the model and through overwriteSelectedEntry set the shared
 * bChanged flag, which isChanged combines with the tree's own flag; showDialog shows the panel and
 * reports whether something changed.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class V2CQuickImageSaveSP extends JPanel implements ActionListener
{
	/**
	 * The model's inner methods set bChanged and select nodes in vSPTree, so both fields must be
	 * set in the constructor before any edit happens.
	 */
	QuickImageSaveModel qisTreeModel;
	V2CSPTree vSPTree;

	JTextField jtfMnemonic;
	JButton jbRecursiveAdd;

	JTextField jtfLabel;
	JTextField jtfFolder;
	JButton jbAddFolder;
	JButton jbAdd;
	JButton jbBrowse;

	/**
	 * Set by model edits and by overwriteSelectedEntry, and read together with the tree's own flag
	 * in isChanged.
	 */
	boolean bChanged;

	public V2CQuickImageSaveSP()
	{
		 super(new GridBagLayout());
		 GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(3, 4, 10, 4);


			qisTreeModel = new QuickImageSaveModel();

			V2CSPTree tree = new V2CSPTree(qisTreeModel);
			vSPTree = tree;
			tree.addMouseListener(new TreePopupListener());

		JScrollPane jsp = new JScrollPane(tree);
		jsp.setPreferredSize(new Dimension(400, 200));
		// The tree fills the first row across all columns and takes all spare space; weights and
		// width are reset right after so that later rows do not stretch.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jsp, gbc);
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridwidth = 1;

		gbc.gridy++;
		gbc.insets = new Insets(1, 4, 1, 4);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel("\u30b7\u30e7\u30fc\u30c8\u30ab\u30c3\u30c8\uff1a"), gbc);
		gbc.gridx++;
			V2CTextField vMnemonic = new V2CTextField(2);
			jtfMnemonic = vMnemonic;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(vMnemonic, gbc);
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx++;
		add(new JLabel("\uff08[ 0-9A-Z]\u306e1\u6587\u5b57\uff09"), gbc);

		gbc.gridx++;
			JButton jb = new JButton("\u4e0b\u4f4d\u30d5\u30a9\u30eb\u30c0\u767b\u9332\u2026");
			jbRecursiveAdd = jb;
			jb.setFocusable(false);
			jb.addActionListener(this);
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = 2;
		add(jb, gbc);
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.insets = new Insets(1, 4, 1, 4);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel("\u30e9\u30d9\u30eb\uff1a"), gbc);
		gbc.gridx++;
			V2CTextField vLabel = new V2CTextField();
			jtfLabel = vLabel;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 2;
		gbc.gridwidth = 2;
		add(vLabel, gbc);

		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx += 2;
			JButton jb2 = new JButton("\u4e0b\u4f4d\uff92\uff86\uff6d\uff70");
			jbAddFolder = jb2;
			jb2.setFocusable(false);
			jb2.addActionListener(this);
		add(jb2, gbc);
		gbc.gridx++;
			JButton jb3 = new JButton("\u8ffd\u52a0");
			jbAdd = jb3;
			jb3.setFocusable(false);
			jb3.addActionListener(this);
		add(jb3, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		add(new JLabel("\u30d5\u30a9\u30eb\u30c0\uff1a"), gbc);
		gbc.gridx++;
			JTextField tfFolder = new V2CTextField();
			jtfFolder = tfFolder;
			// The folder field is read-only: only the browse button and editSelectedEntry fill it,
			// and getSelectedFolder reads it back.
			tfFolder.setEditable(false);
			tfFolder.setFocusable(false);
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 3;
		add(tfFolder, gbc);

		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridx += 3;
			JButton jb4 = new JButton("\u2026");
			jbBrowse = jb4;
			jb4.setFocusable(false);
			jb4.addActionListener(this);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(jb4, gbc);
	}

	boolean isChanged()
	{
		return bChanged || vSPTree.isChanged();
	}

	void beforeConfig()
	{
		// A non-null tooltip text plus registration make the shared ToolTipManager ask the tree
		// for tooltips while the dialog is open; afterConfig removes the registration again.
		vSPTree.setToolTipText("tooltip");
		ToolTipManager.sharedInstance().registerComponent(vSPTree);
	}

	void afterConfig()
	{
		ToolTipManager.sharedInstance().unregisterComponent(vSPTree);
	}

	boolean showDialog()
	{
		beforeConfig();
		String[] buttons = {"OK", "Cancel"};
		try {
			// The finally block makes sure the tooltip registration is undone even if the dialog
			// call throws.
			V2CSwingUtil.showDialogWithClose(V2CMain.v2cMain, this, jtfLabel, "\u30d5\u30a9\u30eb\u30c0\u306b\u76f4\u63a5\u4fdd\u5b58\u306e\u8a2d\u5b9a", buttons, null);
		} finally {
			afterConfig();
		}

		// The buttons array is passed to the dialog helper and only its first slot is read back,
		// so the result depends on what the helper leaves there; with no recorded change the
		// method returns false either way.
		return buttons[0] != null && isChanged();
	}

	/**
	 * Inserts a separator entry next to or inside the selection; nothing happens when nothing is
	 * selected or when the root is selected.
	 */
	void addSeparator()
	{
		TreePath tp = vSPTree.getSelectionPath();
		if (tp == null) {
			return;
		}

		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent();
		if (dmtn == qisTreeModel.getRoot()) {
			return;
		}

		qisTreeModel.addSeparator(dmtn);
	}

	/**
	 * Copies the selected node into the input fields so it can be changed and written back with
	 * overwriteSelectedEntry; for a folder node the folder field keeps its previous text.
	 */
	void editSelectedEntry()
	{
		TreePath tp = vSPTree.getSelectionPath();
		if (tp == null) {
			return;
		}

		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent();
		if (dmtn == qisTreeModel.getRoot()) {
			return;
		}

		Object o = dmtn.getUserObject();
		char cMnemonic = 0;

		if (o instanceof V2CTreeFolder) {
			V2CTreeFolder f = (V2CTreeFolder)o;
			jtfLabel.setText(f.getName());
			cMnemonic = f.getMnemonic();
		} else if (o instanceof V2CQuickImageSaveEntry) {
			V2CQuickImageSaveEntry qise = (V2CQuickImageSaveEntry)o;
			jtfLabel.setText(qise.getName());
			jtfFolder.setText(qise.getFolder().getAbsolutePath());
			cMnemonic = qise.getMnemonic();
		}

		// A mnemonic of 0 means none and shows as an empty field; for example 'A' shows as "A".
		jtfMnemonic.setText(cMnemonic > 0 ? new String(new char[]{cMnemonic}) : "");
	}

	/**
	 * Only the first typed character counts, and it passes through V2CSwingUtil.restrictMnemonic;
	 * an empty field gives 0, the value for no mnemonic.
	 */
	char getMnemonic()
	{
		String s = jtfMnemonic.getText();
		if (s.length() == 0) {
			return 0;
		}
		return V2CSwingUtil.restrictMnemonic(s.charAt(0));
	}

	/**
	 * Replaces the user object of the selected node with a new one built from the fields and keeps
	 * the node kind, so folders stay folders and entries stay entries. An empty label stops the
	 * method, and an entry is left untouched when the folder field is empty.
	 */
	void overwriteSelectedEntry()
	{
		TreePath tp = vSPTree.getSelectionPath();
		if (tp == null) {
			return;
		}

		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent();
		if (dmtn == qisTreeModel.getRoot()) {
			return;
		}

		Object o = dmtn.getUserObject();
		boolean bOverwritten = false;

		String sLabel = jtfLabel.getText();
		if (sLabel.length() == 0) {
			return;
		}
		char cMnemonic = getMnemonic();

		if (o instanceof V2CTreeFolder) {
			dmtn.setUserObject(new V2CTreeFolder(sLabel, cMnemonic));
			bOverwritten = true;
		} else if (o instanceof V2CQuickImageSaveEntry) {
			File folder = getSelectedFolder();
			if (folder != null) {
				dmtn.setUserObject(new V2CQuickImageSaveEntry(sLabel, folder, cMnemonic));
				bOverwritten = true;
			}
		}

		if (bOverwritten) {
			bChanged = true;
			// nodeChanged makes the tree redraw the node with its new label; the mnemonic check
			// then runs on the changed node.
			qisTreeModel.nodeChanged(dmtn);

			V2CSPTree.checkDuplicatedMnemonic(dmtn);
		}
	}

	/**
	 * Unlike the other edits this one accepts the root, which the model clears instead of
	 * removing.
	 */
	void deleteSelectedEntry()
	{
		TreePath tp = vSPTree.getSelectionPath();
		if (tp != null) {
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)tp.getLastPathComponent();
			qisTreeModel.delete(dmtn);
		}
	}

	/**
	 * An empty folder text means no folder is chosen; the returned File is not checked for
	 * existence here.
	 */
	File getSelectedFolder()
	{
		String s = jtfFolder.getText();
		if (s.length() == 0) {
			return null;
		}
		return new File(s);
	}

	public void actionPerformed(ActionEvent evt)
	{
		Object o = evt.getSource();
		if (o == jbRecursiveAdd) {
			// The recursive add targets the selected node, or the root when nothing is selected,
			// and only nodes that allow children (folders) qualify.
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent();
			if (dmtn == null) {
				dmtn = (DefaultMutableTreeNode)qisTreeModel.getRoot();
			}
			if (!dmtn.getAllowsChildren()) {
				V2CSwingUtil.showErrorMessage("\u30d5\u30a9\u30eb\u30c0\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
				return;
			}

			JFileChooser fc = V2CSwingUtil.createFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			// The chooser starts at the folder in the text field when that path still names a
			// directory.
			File selF = getSelectedFolder();
			if (selF != null && selF.isDirectory()) {
				fc.setSelectedFile(selF);
			}
			if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File parent = fc.getSelectedFile();
			if (!parent.isDirectory()) {
				return;
			}

			addSubFolders(parent, dmtn);

			// addSubFolders adds nodes directly to DefaultMutableTreeNode and not through the
			// model, so nodeStructureChanged is needed for the view to show them.
			qisTreeModel.nodeStructureChanged(dmtn);
		} else if (o == jbAdd) {
			// Label, folder and mnemonic come straight from the fields; the model ignores the
			// click when no folder is set.
			qisTreeModel.add(jtfLabel.getText(), getSelectedFolder(), (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent(), getMnemonic());
		} else if (o == jbAddFolder) {
			qisTreeModel.createFolder(jtfLabel.getText(), (DefaultMutableTreeNode)vSPTree.getLastSelectedPathComponent(), getMnemonic());
		} else if (o == jbBrowse) {
			JFileChooser fc = V2CSwingUtil.createFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

			File selF = getSelectedFolder();
			if (selF != null && selF.isDirectory()) {
				fc.setSelectedFile(selF);
			}
			if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File folder = fc.getSelectedFile();
			if (!folder.isDirectory()) {
				return;
			}

			// Browsing fills the folder field and proposes the folder's own name as the label,
			// which can still be edited before adding.
			jtfFolder.setText(folder.getAbsolutePath());
			jtfLabel.setText(folder.getName());
		}
	}

	/**
	 * Walks parent depth first. Subdirectories are sorted by name without regard to case, and tabs
	 * in their names become spaces. Each subdirectory gets a leaf entry pointing at it, followed
	 * by a folder node of the same name that holds its own subfolders and is added only when not
	 * empty. Example: subfolders "b" and "A", where A holds "x", yield entry A, folder A [entry
	 * x], entry b.
	 */
	static void addSubFolders(File parent, DefaultMutableTreeNode parentNode)
	{
		File[] subFolders = parent.listFiles(new FileFilter() {
			public boolean accept(File f)
			{
				return f.isDirectory();
			}
		});
		// listFiles returns null when parent cannot be listed as a directory, so that case and a
		// folder with no subfolders both end the recursion.
		if (subFolders == null || subFolders.length == 0) {
			return;
		}

		int count = subFolders.length;
		FileHolder[] fholders = new FileHolder[count];
		for (int i = 0; i < count; i++) {
			File f = subFolders[i];
			fholders[i] = new FileHolder(f, V2CMiscUtil.replaceChar(f.getName(), '\t', ' '));
		}

		Arrays.sort(fholders);

		for (int i = 0; i < count; i++) {
			FileHolder fholder = fholders[i];
			File folder = fholder.fFile;
			String sName = fholder.sName;

			parentNode.add(new DefaultMutableTreeNode(new V2CQuickImageSaveEntry(sName, folder), false));

			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(new V2CTreeFolder(sName), true);
			addSubFolders(folder, childNode);
			if (childNode.getChildCount() > 0) {
				parentNode.add(childNode);
			}
		}
	}

	static DefaultMutableTreeNode createTreeNodes()
	{
		// The root is a folder node, and the saved list from restoreFolders is expanded under it.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new V2CTreeFolder("\u76f4\u63a5\u4fdd\u5b58\u30d5\u30a9\u30eb\u30c0"), true);
		ArrayList list = V2CQuickImageSaveMenu.restoreFolders();
		createTreeNodes(root, list);
		return root;
	}

	/**
	 * Each V2CSubMenuFolder becomes a folder node whose sub-entries are built recursively, and
	 * each V2CQuickImageSaveEntry becomes a leaf that cannot take children; other element types
	 * are skipped. createEntryList does the reverse.
	 */
	static void createTreeNodes(DefaultMutableTreeNode parentNode, ArrayList entries)
	{
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			Object o = entries.get(i);
			if (o instanceof V2CSubMenuFolder) {
				V2CSubMenuFolder f = (V2CSubMenuFolder)o;
				DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(new V2CTreeFolder(f.sName, f.cMnemonic), true);
				createTreeNodes(dmtn, f.alSubEntries);
				parentNode.add(dmtn);
			} else if (o instanceof V2CQuickImageSaveEntry) {
				DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(o, false);
				parentNode.add(dmtn);
			}
		}
	}

	ArrayList getResult()
	{
		// Stopping any in-place edit first commits text still being typed in the tree before the
		// tree is read.
		if (vSPTree.isEditing()) {
			vSPTree.stopEditing();
		}

		ArrayList result = new ArrayList();
		createEntryList(result, (DefaultMutableTreeNode)qisTreeModel.getRoot());
		return result;
	}

	void createEntryList(ArrayList parentList, DefaultMutableTreeNode parentNode)
	{
		int count = parentNode.getChildCount();
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)parentNode.getChildAt(i);
			Object o = tn.getUserObject();
			// The allowsChildren flag, not the user object, decides the kind, so every node that
			// allows children must hold a V2CTreeFolder or the cast fails.
			if (tn.getAllowsChildren()) {
				V2CTreeFolder f = (V2CTreeFolder)o;
				V2CSubMenuFolder newf = new V2CSubMenuFolder(f.getName(), f.getMnemonic());
				createEntryList(newf.alSubEntries, tn);
				parentList.add(newf);
			} else {
				parentList.add(o);
			}
		}
	}

	/**
	 * Passing true to the superclass makes the tree use allowsChildren for leaf display, so an
	 * empty folder still shows as a folder.
	 */
	private class QuickImageSaveModel extends DefaultTreeModel
	{
		QuickImageSaveModel()
		{
			super(V2CQuickImageSaveSP.createTreeNodes(), true);
		}

		void delete(DefaultMutableTreeNode dmtn)
		{
			// Deleting the root empties it instead of removing it, so the tree keeps its root.
			if (dmtn == getRoot()) {
				dmtn.removeAllChildren();
				nodeStructureChanged(dmtn);
			} else {
				removeNodeFromParent(dmtn);
			}
			bChanged = true;
		}

		// 選択されたフォルダ内、またはエントリの直前に追加
		void add(DefaultMutableTreeNode dmtn,
		         DefaultMutableTreeNode selectedNode)
		{
			// With no selection the node goes into the root. A selected folder gets the node
			// appended at its end, and a selected entry gets it inserted just before it: for a
			// parent [e0, e1, e2] with e1 selected the new node takes index 1 and e1 moves to 2.
			// The new node is then selected and scrolled into view.
			if (selectedNode == null) {
				selectedNode = (DefaultMutableTreeNode)getRoot();
			}
			if (selectedNode.getUserObject() instanceof V2CTreeFolder) {
				insertNodeInto(dmtn, selectedNode, selectedNode.getChildCount());
			} else {
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode)selectedNode.getParent();
				insertNodeInto(dmtn, parent, parent.getIndex(selectedNode));
			}

			bChanged = true;

			TreePath path = new TreePath(dmtn.getPath());
			vSPTree.setSelectionPath(path);
			vSPTree.scrollPathToVisible(path);

			V2CSPTree.checkDuplicatedMnemonic(dmtn);
		}

		void createFolder(String sName, DefaultMutableTreeNode selectedNode, char cMnemonic)
		{
			add(new DefaultMutableTreeNode(new V2CTreeFolder(sName, cMnemonic), true), selectedNode);
		}

		void add(String sName, File selectedFolder, DefaultMutableTreeNode selectedNode, char cMnemonic)
		{
			// A null folder (empty folder field) adds nothing, and a path that contains a tab is
			// refused with an error message.
			if (selectedFolder == null) {
				return;
			}

			String sFolder = selectedFolder.toString();
			if (sFolder.indexOf('\t') >= 0) {
				V2CMain.setErrorMessage("\u30bf\u30d6\u30b3\u30fc\u30c9\u3092\u542b\u3080\u30d1\u30b9\u306f\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3002");
				return;
			}
			add(new DefaultMutableTreeNode(new V2CQuickImageSaveEntry(sName, selectedFolder, cMnemonic), false), selectedNode);
		}

		void addSeparator(DefaultMutableTreeNode selectedNode)
		{
			add(new DefaultMutableTreeNode(V2CQuickImageSaveEntry.createSeparator(), false), selectedNode);
		}
	}

	class TreePopupListener extends V2CPopupListener
	{
		public TreePopupListener()
		{
			super("", V2CQuickImageSaveSP.this);
		}

		/**
		 * Chooses the popup by what is under the cursor: nodes other than the root and separators
		 * get the full edit, overwrite and delete menu, while the root and separators get only the
		 * delete menu. The clicked row is selected first so the menu's actions work on it.
		 */
		void showPopup(MouseEvent evt)
		{
			V2CSPTree tree = vSPTree;
			TreePath tp = tree.getPathForLocation(evt.getX(), evt.getY());
			if (tp == null) {
				return;
			}

			String sPopupKey = null;
			if (tp.getPathCount() > 1) {
				// セパレータ以外は編集・上書き・削除のメニューを出す。
				Object o = ((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject();
				if (!(o instanceof V2CQuickImageSaveEntry) || !((V2CQuickImageSaveEntry)o).isSeparator()) {
					sPopupKey = "SepEditOverwriteAndDeleteEntry";
				}
			}
			sPopupName = sPopupKey != null ? sPopupKey : "DeleteEntry";

			if (!tree.isPathSelected(tp)) {
				tree.setSelectionPath(tp);
			}

			super.showPopup(evt);
		}
	}

	/**
	 * Pairs a directory with its display name so that addSubFolders can sort by that name
	 * regardless of case and keep the tab-free name for the nodes.
	 */
	private static class FileHolder implements Comparable
	{
		final File fFile;
		final String sName;

		FileHolder(File f, String name)
		{
			fFile = f;
			sName = name;
		}

		public int compareTo(Object arg0)
		{
			return sName.compareToIgnoreCase(((FileHolder)arg0).sName);
		}
	}
}
