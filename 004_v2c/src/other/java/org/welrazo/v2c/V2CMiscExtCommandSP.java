/*
 * Builds a settings panel for editing external-command menus, with one tab per command set from
 * V2CExtCommand.getExtCommandSets(), each tab holding a tree over a MyTreeModel built from that
 * set's command list. The input fields below the tabs feed add, overwrite and folder actions,
 * which insert or replace nodes in the selected tab's tree model and set its bChanged flag.
 * Keyword and example combo boxes insert text into the command field, and keywords are checked
 * against the current set's key character. saveChange writes every tree back into its command set
 * through getResult when any tree changed, then stores the field texts in static fields that the
 * next panel instance reads back.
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
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class V2CMiscExtCommandSP extends JPanel implements ActionListener {
	/**
	 * Tab index restored by the constructor; it is written only by isChanged() when no tree has
	 * changed.
	 */
	static int nLastSelectedIndex;
	/**
	 * This and the four fields below keep the input field texts across panel instances; saveChange
	 * writes them and the constructor reads them, skipping any that are still null.
	 */
	private static String sLastLabel;
	private static String sLastID;
	private static String sLastMnemonic;
	private static String sLastWorkingDirectory;
	private static String sLastCommand;

	JTabbedPane jTabbedPane;
	/**
	 * Index i of this array, lTreeModel and jlTree all refer to the same command set and to tab i
	 * of jTabbedPane.
	 */
	V2CExtCommandSet[] vlExtCommandSet;
	MyTreeModel[] lTreeModel;
	V2CSPTree[] jlTree;
	JTextField jtfLabel, jtfID, jtfMnemonic, jtfWorkingDirectory, jtfCommand;
	JComboBox jcbKeywords, jcbLinkEx;
	JButton jbAdd, jbAddFolder, jbBrowseID, jbBrowse, jbInsert, jbInsertEx;
	JFileChooser jFileChooser;

	public V2CMiscExtCommandSP() {
		super(new GridBagLayout());

		// The array length fixes the number of tabs, trees and models; every later index into
		// these arrays comes from the tabbed pane's selection.
		vlExtCommandSet = V2CExtCommand.getExtCommandSets();

		final GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();

		gc.insets = new Insets(1, 1, 1, 1);

		final int iNum = vlExtCommandSet.length;
		lTreeModel = new MyTreeModel[iNum];
		jlTree = new V2CSPTree[iNum];

		{
			jTabbedPane = new JTabbedPane();
			jTabbedPane.setFocusable(false);

			for (int i = 0; i < lTreeModel.length; ++i) {
				final V2CExtCommandSet vSet = vlExtCommandSet[i];
				final MyTreeModel tm = new MyTreeModel(vSet);
				lTreeModel[i] = tm;
				final V2CSPTree tNew = new V2CSPTree(tm);
				jlTree[i] = tNew;
				// Every tree gets its own popup listener, which selects the clicked row before the
				// menu opens so that menu actions work on that row.
				tNew.addMouseListener(new TreePopupListener());

				final JScrollPane jScrollPane = new JScrollPane(tNew);
				jScrollPane.setPreferredSize(new Dimension(400, 200));
				jTabbedPane.add(vSet.sLabel, jScrollPane);
			}

			// Reopening the panel shows the tab that was selected when it last closed with no
			// unsaved tree changes.
			jTabbedPane.setSelectedIndex(nLastSelectedIndex);

			gc.weightx = 1;
			gc.weighty = 1;
			gc.fill = GridBagConstraints.BOTH;
			gc.gridwidth = GridBagConstraints.REMAINDER;
			add(jTabbedPane, gc);

			// Resets the shared constraints so the input rows below start at column 0 of the next
			// grid row, with no stretching.
			gc.weightx = gc.weighty = 0;
			gc.fill = GridBagConstraints.NONE;
			gc.gridwidth = 1;
			gc.gridx = 0;
			++gc.gridy;
		}

		// The first input row uses columns 0 to 7: label text, label field, ID text, ID field,
		// shortcut text, shortcut field, sub-menu button and add button. The lower rows span their
		// field over six columns (1 to 6), so their buttons line up in column 7.
		add(new JLabel("ラベル:"), gc);
		gc.gridx++;
		{
			final JTextField jtf = new V2CTextField();
			jtfLabel = jtf;
			if (sLastLabel != null) jtf.setText(sLastLabel);

			addInputComponent(jtf, 1, 1, gc);
		}

		add(new JLabel("ID:"), gc);
		gc.gridx++;
		{
			final JTextField jtf = new V2CTextField(3);
			jtfID = jtf;
			if (sLastID != null) jtf.setText(sLastID);
			
			addInputComponent(jtf, 1, 0, gc);
		}

		add(new JLabel("ｼｮｰﾄｶｯﾄ:"), gc);
		gc.gridx++;
		{
			final JTextField jtf = new V2CTextField(3);
			jtfMnemonic = jtf;
			if (sLastMnemonic != null) jtf.setText(sLastMnemonic);
			
			addInputComponent(jtf, 1, 0, gc);
		}
		
		{
			final JButton jb = new JButton("下位ﾒﾆｭｰ");
			jbAddFolder = jb;
			jb.setFocusable(false);
			jb.addActionListener(this);
			add(jb, gc);
			gc.gridx++;
		}

		// createButton ends the grid row, so the add button is the last cell of the first input
		// row.
		jbAdd = createButton("追加", gc);

		add(new JLabel("作業フォルダ:"), gc);
		gc.gridx++;
		{
			final JTextField jtf = new JTextField();
			jtfWorkingDirectory = jtf;
			// The working folder can only be set or cleared through the browse button beside it,
			// never by typing.
			jtf.setFocusable(false);
			jtf.setEditable(false);
			if (sLastWorkingDirectory != null) jtf.setText(sLastWorkingDirectory);

			addInputComponent(jtf, 6, 1, gc);
		}

		jbBrowseID = createButton("…", gc);

		add(new JLabel("コマンド:"), gc);
		gc.gridx++;
		{
			final JTextField jtf = new V2CTextField();
			jtfCommand = jtf;
			if (sLastCommand != null) jtf.setText(sLastCommand);

			addInputComponent(jtf, 6, 1, gc);
		}

		jbBrowse = createButton("…", gc);

		add(new JLabel("キーワード:"), gc);
		gc.gridx++;
		{
			// The third argument of each entry lists the command-set key characters for which the
			// keyword is allowed. For example, "L" allows $LINK only in a set whose getKeyChar()
			// is 'L', and "GRLS" allows the keyword in all four kinds.
			final KeywordEntry[] vKeywords = {
				new KeywordEntry("$APPDIR", "ランチャーのフォルダ", "GRLS"),
				new KeywordEntry("$SAVEDIR", "V2C保存用フォルダ", "GRLS"),
				new KeywordEntry("$SCRIPT", "スクリプト指定", "GRLS"),
				new KeywordEntry("$RESNUM", "レス番号", "GRLS"),
				new KeywordEntry("$THREADURL", "スレッドのURL", "GRLS"),
				new KeywordEntry("$THREADHOST", "スレッドのホスト名", "GRLS"),
				new KeywordEntry("$THREADTITLE", "スレッドのタイトル", "GRLS"),
				new KeywordEntry("$DATNAME", "スレッドキー", "GRLS"),
				new KeywordEntry("$DATFILE", "ローカルに保存されたログファイルの絶対パス", "GRLS"),
				new KeywordEntry("$BOARDURL", "板のURL", "GRLS"),
				new KeywordEntry("$BOARDHOST", "板のホスト名", "GRLS"),
				new KeywordEntry("$BOARDNAME", "板の名前", "GRLS"),
				new KeywordEntry("$EXTBROWSER", "外部ブラウザで開く", "GRLS"),
				new KeywordEntry("$BROWSER", "可能ならば内部ブラウザで開く", "GRLS"),
				new KeywordEntry("$STYLEDIR", "レス表示スタイルフォルダの絶対パス", "GRLS"),
				new KeywordEntry("$STYLEFILE", "レス表示スタイルファイルの絶対パス", "GRLS"),
				new KeywordEntry("$LINK", "リンクのURL", "L"),
				new KeywordEntry("$LINKHOST", "リンクのホスト名部分", "L"),
				new KeywordEntry("$LINKPATH", "リンクのパス名部分", "L"),
				new KeywordEntry("$LINKU", "URLエンコードしたリンクのURL", "L"),
				new KeywordEntry("$IMGCACHEFILE", "画像キャッシュファイルの絶対パス", "L"),
				new KeywordEntry("$SELTEXT", "選択テキスト", "S"),
				new KeywordEntry("$SELTEXTU", "URLエンコードした選択テキスト（UTF-8）", "S"),
				new KeywordEntry("$SELTEXTE", "URLエンコードした選択テキスト（EUC-JP）", "S"),
				new KeywordEntry("$SELTEXTS", "URLエンコードした選択テキスト（MS932、シフトJIS）", "S")
			};
			final JComboBox cb = V2CSwingUtil.createComboBox(vKeywords);
			jcbKeywords = cb;
			cb.setFocusable(false);
			cb.setMaximumRowCount(20);
			// The renderer greys out keywords that the currently selected tab does not accept.
			cb.setRenderer(new KeywordRenderer());

			addInputComponent(cb, 6, 1, gc);
		}

		jbInsert = createButton("挿入", gc);

		add(new JLabel("選択テキストの例:"), gc);
		gc.gridx++;
		{
			// Choosing an example and pressing the button fills the label and command fields and
			// switches to the tab whose key character is 'S'.
			final ExampleEntry[] vlEx = {
				new ExampleEntry("Googleで検索", "$EXTBROWSER http://www.google.co.jp/search?q=$SELTEXTU"),
				new ExampleEntry("Google検索（日本語HP）", "$EXTBROWSER http://www.google.co.jp/search?lr=lang_ja&q=$SELTEXTU"),
				new ExampleEntry("Googleイメージ検索", "$EXTBROWSER http://images.google.co.jp/images?q=$SELTEXTU"),
				new ExampleEntry("Googleニュース検索", "$EXTBROWSER http://news.google.co.jp/news?q=$SELTEXTU"),
				new ExampleEntry("goo検索", "$EXTBROWSER http://search.goo.ne.jp/web.jsp?MT=$SELTEXTU"),
				new ExampleEntry("goo国語辞典", "$EXTBROWSER http://dictionary.goo.ne.jp/srch/jn/$SELTEXTU/m0u/"),
				new ExampleEntry("goo英和辞典", "$EXTBROWSER http://dictionary.goo.ne.jp/srch/ej/$SELTEXTU/m0u/"),
				new ExampleEntry("goo和英辞典", "$EXTBROWSER http://dictionary.goo.ne.jp/srch/je/$SELTEXTU/m0u/"),
				new ExampleEntry("2典Plus", "$EXTBROWSER http://www.media-k.co.jp/jiten/wiki.cgi?mycmd=search&mymsg=$SELTEXTS"),
				new ExampleEntry("Wikipedia", "$EXTBROWSER http://ja.wikipedia.org/wiki/%E7%89%B9%E5%88%A5:Search?go=%E8%A1%A8%E7%A4%BA&search=$SELTEXTU"),
				new ExampleEntry("Wikipediaポップアップ", "$SCRIPT <wikipedia.js>"),
				new ExampleEntry("Wikipediaポップアップ（画像付）", "$SCRIPT <wikipedia.js> i"),
				new ExampleEntry("デジタル用語辞典", "$EXTBROWSER http://yougo.ascii24.com/gh/search/?pattern=$SELTEXTS"),
				new ExampleEntry("スレッドタイトル検索", "$EXTBROWSER http://ttsearch.net/s.cgi?o=r&A=t&k=$SELTEXTS"),
				new ExampleEntry("Excite翻訳（日英）", "$EXTBROWSER http://www.excite.co.jp/world/english/?wb_lp=JAEN&before=$SELTEXTU"),
				new ExampleEntry("Excite翻訳（英日）", "$EXTBROWSER http://www.excite.co.jp/world/english/?wb_lp=ENJA&before=$SELTEXTU")
			};
			final JComboBox cb = V2CSwingUtil.createComboBox(vlEx);
			jcbLinkEx = cb;
			cb.setFocusable(false);
			cb.setMaximumRowCount(20);

			addInputComponent(cb, 6, 1, gc);
		}

		jbInsertEx = createButton("入力", gc);

		// The two notes span the whole width, one per row, with wider side insets than the inputs
		// above.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		++gc.gridy;
		gc.gridx = 0;
		gc.insets = new Insets(4, 20, 0, 20);
		add(new JLabel("■ 「全体」タブルートフォルダ直下の「Startup」または「スタートアップ」フォルダ内のコマンドは"), gc);
		++gc.gridy;
		gc.insets = new Insets(0, 20, 4, 20);
		add(new JLabel("■ V2C起動時自動的に実行されます。"), gc);
	}

	/**
	 * Places c across gridwidth columns with horizontal fill and weight fW, then restores
	 * single-column, no-fill, zero-weight constraints and moves gridx past the span, so the next
	 * cell goes in the same row.
	 */
	private void addInputComponent(JComponent c, int gridwidth, float fW, GridBagConstraints gc) {
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridwidth = gridwidth;
		gc.weightx = fW;
		add(c, gc);
		gc.weightx = 0;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.NONE;
		gc.gridx += gridwidth;
	}

	/**
	 * Adds a focus-less button wired to actionPerformed, then moves the constraints to column 0 of
	 * the next row, so each button ends its row.
	 */
	private JButton createButton(String sLabel, GridBagConstraints gc) {
		final JButton jNewButton = new JButton(sLabel);
		jNewButton.setFocusable(false);
		jNewButton.addActionListener(this);
		gc.fill = GridBagConstraints.HORIZONTAL;
		add(jNewButton, gc);
		gc.fill = GridBagConstraints.NONE;
		++gc.gridy;
		gc.gridx = 0;
		return jNewButton;
	}

	/** 設定ダイアログ表示前の準備をする。 */
	void beforeConfig() {
		for (int i = 0; i < jlTree.length; ++i) {
			final V2CSPTree tree = jlTree[i];
			// Setting non-null tooltip text and registering with the shared ToolTipManager enables
			// tooltips on each tree while the dialog is open.
			tree.setToolTipText("tooltip");
			ToolTipManager.sharedInstance().registerComponent(tree);
		}
	}

	/** 設定ダイアログ表示後の後始末をする。 */
	void afterConfig() {
		// Undoes beforeConfig so the shared ToolTipManager no longer tracks the trees once the
		// dialog closes.
		for (int i = 0; i < jlTree.length; ++i) ToolTipManager.sharedInstance().unregisterComponent(jlTree[i]);
	}

	/**
	 * A tab counts as changed if its model was edited through this panel or its tree reports its
	 * own changes; an index outside the tabs gives false.
	 */
	private boolean isChanged(int nSelectedIndex) {
		return (nSelectedIndex >= 0 && nSelectedIndex < lTreeModel.length)
			? (lTreeModel[nSelectedIndex].bChanged || jlTree[nSelectedIndex].isChanged())
			: false;
	}

	/**
	 * Returns true as soon as any tab is changed.
	 */
	private boolean isChanged() {
		for (int i = 0; i < lTreeModel.length; ++i)
			if (lTreeModel[i].bChanged || jlTree[i].isChanged()) return true;
		// Reached only when no tab changed, so the remembered tab index is updated only in that
		// case.
		nLastSelectedIndex = jTabbedPane.getSelectedIndex();
		return false;
	}

	/** 選択したアイテムを削除する。 */
	void deleteSelectedEntry() {
		// Does nothing when no tab or no tree row is selected; on the root, MyTreeModel.delete
		// empties the tree rather than removing the root.
		final int nSelectedIndex = jTabbedPane.getSelectedIndex();
		if (nSelectedIndex < 0) return;
		final TreePath tpSelectedPath = jlTree[nSelectedIndex].getSelectionPath();
		if (tpSelectedPath == null) return;
		lTreeModel[nSelectedIndex].delete((DefaultMutableTreeNode)tpSelectedPath.getLastPathComponent());
	}

	/**
	 * An empty field gives '\0', which the code treats as no mnemonic; otherwise only the first
	 * character is used, passed through V2CSwingUtil.restrictMnemonic.
	 */
	char getMnemonic() {
		final String sMnemonic = jtfMnemonic.getText();
		if (sMnemonic.length() == 0) return '\0';
		else return V2CSwingUtil.restrictMnemonic(sMnemonic.charAt(0));
	}

	/** 入力欄の内容で選択したエントリを上書きする。 */
	void overwriteSelectedEntry() {
		final int nSelectedIndex = jTabbedPane.getSelectedIndex();
		if (nSelectedIndex < 0) return;
		final V2CSPTree tree = jlTree[nSelectedIndex];
		final MyTreeModel tm = lTreeModel[nSelectedIndex];
		if (tree.getSelectionPath() == null) return;
		final DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		// The root folder is the tab's own menu and is never overwritten; an empty label also
		// stops the overwrite.
		if (dmt == tm.getRoot()) return;
		final Object o = dmt.getUserObject();
		final String sLabel = jtfLabel.getText();
		if (sLabel.length() == 0) return;
		final char cMnemonic = getMnemonic();
		final boolean bOverwritten;
		// A folder is replaced by a new V2CTreeFolder built from the label and mnemonic only, so
		// the ID, working folder and command fields are ignored.
		if (o instanceof V2CTreeFolder) {
			bOverwritten = true;
			dmt.setUserObject(new V2CTreeFolder(sLabel, cMnemonic));
		} else if (o instanceof V2CExtCommand) {
			final String sCommand = jtfCommand.getText();
			// The command text must pass the set's checkCommand, otherwise the code beeps and
			// leaves the node unchanged.
			if (!vlExtCommandSet[nSelectedIndex].checkCommand(sCommand)) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			// The old command is passed as the last argument; a null result leaves the node as it
			// was.
			final V2CExtCommand newCommand = vlExtCommandSet[nSelectedIndex].createCommand(sLabel, jtfID.getText(), jtfWorkingDirectory.getText(), sCommand, getMnemonic(), tree.getNodeEnumeration(), (V2CExtCommand)o);
			if (newCommand == null) return;
			dmt.setUserObject(newCommand);
			bOverwritten = true;
		} else {
			bOverwritten = false;
		}
		// Only a real replacement marks the model changed, refreshes the node's display and
		// rechecks mnemonic clashes.
		if (bOverwritten) {
			tm.bChanged = true;
			tm.nodeChanged(dmt);
			tree.checkDuplicatedMnemonic(dmt);
		}
	}

	/** セパレータを追加する。 */
	void addSeparator() {
		final int nSelectedIndex = jTabbedPane.getSelectedIndex();
		if (nSelectedIndex < 0) return;
		final V2CSPTree tree = jlTree[nSelectedIndex];
		final MyTreeModel tm = lTreeModel[nSelectedIndex];
		if (tree.getSelectionPath() == null) return;
		final DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		// A separator cannot be added with the root selected; MyTreeModel.add puts it before a
		// selected command, or at the end of a selected folder.
		if (dmt == tm.getRoot()) return;
		tm.addSeparator((DefaultMutableTreeNode)tree.getLastSelectedPathComponent(), tree);
	}

	/** 選択したエントリの内容を入力欄に表示する。 */
	void editSelectedEntry() {
		// The reverse of overwriteSelectedEntry: it copies the selected node into the input fields
		// and ignores the root.
		final int nSelectedIndex = jTabbedPane.getSelectedIndex();
		if (nSelectedIndex < 0) return;
		final V2CSPTree tree = jlTree[nSelectedIndex];
		final MyTreeModel tm = lTreeModel[nSelectedIndex];
		if (tree.getSelectionPath() == null) return;
		final DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if (dmt == tm.getRoot()) return;
		final Object o = dmt.getUserObject();
		final char cMnemonic;
		if (o instanceof V2CTreeFolder) {
			final V2CTreeFolder vFolder = (V2CTreeFolder)o;
			jtfLabel.setText(vFolder.getName());
			cMnemonic = vFolder.getMnemonic();
		} else {
			// For a folder only the label and shortcut fields change, so the ID, working folder
			// and command fields keep whatever they held.
			cMnemonic = o instanceof V2CExtCommand ? getCommandData((V2CExtCommand)o) : '\0';
		}
		// A '\0' mnemonic shows as an empty shortcut field; any other character shows as a
		// one-character string.
		jtfMnemonic.setText(cMnemonic > '\0' ? new String(new char[] { cMnemonic }) : "");
	}

	/** 外部コマンドの設定項目を入力欄に表示し、そのニーモニックを返す。 */
	private char getCommandData(V2CExtCommand vCommand) {
		final String 
			sNewLabel = vCommand.getLabel(),
			sNewID = vCommand.getID(),
			sWd = vCommand.getWorkingDirectory(),
			sNewCommand = vCommand.getCommand();
		// Each null property clears its field, so no text from an earlier entry is left behind.
		if (sNewLabel != null) jtfLabel.setText(sNewLabel);
		else jtfLabel.setText("");
		if (sNewID != null) jtfID.setText(sNewID);
		else jtfID.setText("");
		if (sWd != null) jtfWorkingDirectory.setText(sWd);
		else jtfWorkingDirectory.setText("");
		if (sNewCommand != null) jtfCommand.setText(sNewCommand);
		else jtfCommand.setText("");
		return vCommand.getMnemonic();
	}

	/** コマンド入力欄に文字列を挿入する。nCaretPos が負なら現在のキャレット位置。*/
	void insertCommandString(String s, int nCaretPos) {
		// Passing -1 inserts at the current caret; passing 0 puts the text at the very start.
		if (nCaretPos < 0) nCaretPos = jtfCommand.getCaretPosition();
		final Document doc = jtfCommand.getDocument();
		try {
			doc.insertString(nCaretPos, s, null);
		} catch (BadLocationException e) {
			// An invalid position leaves the text and caret unchanged.
			return;
		}
		// Moves the caret just past the inserted text; for example, inserting "$RESNUM" at
		// position 3 leaves the caret at 10.
		jtfCommand.setCaretPosition(nCaretPos + s.length());
	}

	void saveChange() {
		// Trees are written back to the command sets only when some tab changed; commandChanged is
		// told whether tab 0 is among the changed ones.
		if (isChanged()) {
			getResult();
			V2CExtCommand.commandChanged(isChanged(0));
		}
		// The field texts are kept even when nothing changed, so the next panel reopens with the
		// same input.
		sLastLabel = jtfLabel.getText();
		sLastID = jtfID.getText();
		sLastMnemonic = jtfMnemonic.getText();
		sLastWorkingDirectory = jtfWorkingDirectory.getText();
		sLastCommand = jtfCommand.getText();
	}

	/** ボタン処理 */
	public void actionPerformed(ActionEvent ae) {
		// Every button acts on the selected tab's tree, model and command set, and does nothing
		// when no tab is selected.
		final int nSelectedIndex = jTabbedPane.getSelectedIndex();
		if (nSelectedIndex < 0) return;
		final V2CSPTree tree = jlTree[nSelectedIndex];
		final MyTreeModel tm = lTreeModel[nSelectedIndex];
		final Object source = ae.getSource();
		if (source == jbAdd) {
			final String sLabel = jtfLabel.getText();
			final String sCommand = jtfCommand.getText();
			// A command needs a non-empty label and a command that the set accepts; otherwise the
			// code beeps and adds nothing.
			if (sLabel.length() == 0 || !vlExtCommandSet[nSelectedIndex].checkCommand(sCommand)) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			// With no row selected the model adds at the end of the root folder.
			tm.add(sLabel, jtfID.getText(), jtfWorkingDirectory.getText(), sCommand, (DefaultMutableTreeNode)tree.getLastSelectedPathComponent(), getMnemonic(), tree);
		} else if (source == jbAddFolder) {
			final String sLabel = jtfLabel.getText();
			if (sLabel.length() == 0) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			// A folder needs only a label; it is placed by the same rules as a command.
			tm.createFolder(sLabel, (DefaultMutableTreeNode)tree.getLastSelectedPathComponent(), getMnemonic(), tree);
		} else if (source == jbBrowseID) {
			// With a working folder already set, the dialog answer picks the action: 0 (change)
			// goes on to the chooser, 1 (delete) clears the field and stops, and 2 or a closed
			// dialog stops without change.
			if (jtfWorkingDirectory.getText().length() > 0) {
				final String[] vButtonLabel = {"変更", "削除", "中止"};
				final Object[] buttons = V2CSwingUtil.createJButtonForOptionPane(vButtonLabel);
				final int iResult = JOptionPane.showOptionDialog(V2CMain.v2cMain, 
							V2CSwingUtil.wrapString("作業フォルダの設定を変更します。"),
							"作業フォルダ設定", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
							null, buttons, buttons[0]);
				if (iResult == 1) jtfWorkingDirectory.setText("");
				if (iResult != 0) return;
			}
			final JFileChooser jfc;
			if (jFileChooser == null) {
				jfc = V2CSwingUtil.createFileChooser();
				jFileChooser = jfc;
			} else {
				jfc = jFileChooser;
				// The chooser is shared with the command browse button, whose selection may be a
				// file.
				final File file = jfc.getSelectedFile();
				// 前回ファイルを選んでいた場合はその親フォルダを初期選択にする
				if (file != null && !file.isDirectory()) {
					final File parent = file.getParentFile();
					if (parent != null) jfc.setSelectedFile(parent);
				}
			}
			// The mode is set on each use because the other browse button switches the shared
			// chooser to files and directories.
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			jtfWorkingDirectory.setText(jfc.getSelectedFile().getAbsolutePath());
		} else if (source == jbBrowse) {
			JFileChooser jfc = jFileChooser;
			if (jfc == null) {
				jfc = V2CSwingUtil.createFileChooser();
				jFileChooser = jfc;
			}
			jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			// The chosen path is inserted at the caret, not in place of the whole command.
			insertCommandString(jfc.getSelectedFile().getAbsolutePath(), -1);
		} else if (source == jbInsert) {
			final Object obj = jcbKeywords.getSelectedItem();
			if (!(obj instanceof KeywordEntry)) return;
			final KeywordEntry ke = (KeywordEntry)obj;
			// A keyword the current set does not allow gives a beep instead of an insert.
			if (!ke.isEnabled(vlExtCommandSet[nSelectedIndex].getKeyChar())) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			String sKeyword = ke.sKeyword;
			int nCaretPos = -1;
			final String sCommand = jtfCommand.getText();
			if (sKeyword.equals("$EXTBROWSER") || sKeyword.equals("$BROWSER")) {
				nCaretPos = 0;
				if (sCommand.length() == 0 || sCommand.charAt(0) != ' ') sKeyword += ' ';
			}
			insertCommandString(sKeyword, nCaretPos);
		} else if (source == jbInsertEx) {
			final Object obj = jcbLinkEx.getSelectedItem();
			if (!(obj instanceof ExampleEntry)) return;
			final ExampleEntry ex = (ExampleEntry)obj;
			jtfLabel.setText(ex.sLabel);
			jtfCommand.setText(ex.sCommand);
			// 選択テキスト用のタブに切り替える
			int iSS = 0;
			// Looks for the first set whose key character is 'S'; if none exists iSS ends equal to
			// the length and the tab stays as it is.
			for (; iSS < vlExtCommandSet.length; ++iSS) {
				if (vlExtCommandSet[iSS].getKeyChar() == 'S') break;
			}
			if (iSS < vlExtCommandSet.length) {
				if (iSS != nSelectedIndex) jTabbedPane.setSelectedIndex(iSS);
			}
		}
	}

	/** ツリーを作成する。 */
	static DefaultMutableTreeNode createTreeNodes(V2CExtCommandSet vSet) {
		// The root's label is the set label plus "コマンド", and it is a folder node like the
		// sub-menus.
		final DefaultMutableTreeNode tRoot = new DefaultMutableTreeNode(new V2CTreeFolder(vSet.sLabel+"コマンド"), true);
		createTreeNodes(tRoot, vSet.getCommandList());
		return tRoot;
	}

	/**
	 * Builds child nodes in list order: each V2CSubMenuFolder becomes a folder node filled
	 * recursively from its sub-entries, and each V2CExtCommand becomes a leaf that allows no
	 * children. Objects of any other type are skipped.
	 */
	static void createTreeNodes(DefaultMutableTreeNode tRoot, ArrayList lSource) {
		final int iNum = lSource.size();
		for (int i = 0; i < iNum; ++i) {
			final Object o = lSource.get(i);
			if (o instanceof V2CSubMenuFolder) {
				final V2CSubMenuFolder vFolder = (V2CSubMenuFolder)o;
				final DefaultMutableTreeNode tNode = new DefaultMutableTreeNode(new V2CTreeFolder(vFolder.sName, vFolder.cMnemonic), true);
				createTreeNodes(tNode, vFolder.alSubEntries);
				tRoot.add(tNode);
			} else if (o instanceof V2CExtCommand) {
				tRoot.add(new DefaultMutableTreeNode((V2CExtCommand)o, false));
			}
		}
	}

	/** 変更内容を対応する内部構造に反映する。 */
	void getResult() {
		final V2CExtCommandSet[] vlNewExtCommandSet = new V2CExtCommandSet[jlTree.length];
		for (int i = 0; i < jlTree.length; ++i) {
			final V2CSPTree tree = jlTree[i];
			// Stops any open tree edit before the tree is read, so the edit's value is included.
			if (tree.isEditing()) tree.stopEditing();

			final ArrayList lNewEntryList = new ArrayList();
			// Rebuilds each set's full entry list from its tree's root children and replaces the
			// set's commands with it, for every tab, changed or not.
			createEntryList(lNewEntryList, (DefaultMutableTreeNode)lTreeModel[i].getRoot());
			vlExtCommandSet[i].replaceCommands(lNewEntryList);
		}
	}

	/**
	 * The inverse of createTreeNodes: nodes that allow children become V2CSubMenuFolder objects
	 * filled recursively, and leaves add their user object as it is. The root itself adds no
	 * entry, only its children.
	 */
	void createEntryList(ArrayList lNewEntryList, DefaultMutableTreeNode dmtRoot) {
		for (int i = 0, iNum = dmtRoot.getChildCount(); i < iNum; ++i) {
			final DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)dmtRoot.getChildAt(i);
			final Object oUserObject = dmt.getUserObject();
			// Folder nodes are recognised by getAllowsChildren, so their user object must be a
			// V2CTreeFolder for the cast to succeed.
			if (dmt.getAllowsChildren()) {
				final V2CTreeFolder vFolder = (V2CTreeFolder)oUserObject;
				final V2CSubMenuFolder vNewFolder = new V2CSubMenuFolder(vFolder.getName(), vFolder.getMnemonic());
				createEntryList(vNewFolder.alSubEntries, dmt);
				lNewEntryList.add(vNewFolder);
			} else {
				lNewEntryList.add(oUserObject);
			}
		}
	}

	/**
	 * Opens the tree context menu named by sPopupName, which showPopup sets for each click.
	 */
	class TreePopupListener extends V2CPopupListener {
		public TreePopupListener() {
			super("", V2CMiscExtCommandSP.this);
		}

		void showPopup(MouseEvent e) {	// マウスイベントの発生したツリーを選択してからメニューを表示する
			final Component c = e.getComponent();
			if (!(c instanceof V2CSPTree)) return;
			final V2CSPTree tree = (V2CSPTree)c;
			final TreePath tpPath = tree.getPathForLocation(e.getX(), e.getY());
			if (tpPath == null) return;
			String sPopupName = null;
			// A path count above 1 means the clicked row is not the root; such a row gets the full
			// edit menu unless it holds a separator command.
			if (tpPath.getPathCount() > 1) {
				final DefaultMutableTreeNode tNode = (DefaultMutableTreeNode)tpPath.getLastPathComponent();
				final Object oUserObject = tNode.getUserObject();
				if (!(oUserObject instanceof V2CExtCommand) || !((V2CExtCommand)oUserObject).isSeparator()) {
					sPopupName = "SepEditOverwriteAndDeleteEntry";
				}
			}
			// The root and separators get only the delete menu.
			if (sPopupName == null) sPopupName = "DeleteEntry";
			this.sPopupName = sPopupName;

			// Clicking a row that is already selected keeps the current selection; any other row
			// replaces it.
			if (!tree.isPathSelected(tpPath)) {
				tree.setSelectionPath(tpPath);
			}
			super.showPopup(e);
		}
	}

	/**
	 * One entry of the keyword combo box: the keyword to insert, its display label, and the key
	 * characters of the sets that allow it.
	 */
	private static class KeywordEntry {
		final String sKeyword;
		final String sLabel;
		final String sKeyList;

		KeywordEntry(String sKeyword, String sKeyLabel, String sKeyList) {
			this.sKeyword = sKeyword;
			// The label is what the combo box shows, for example "$RESNUM：  レス番号".
			this.sLabel = sKeyword + "：  " + sKeyLabel;
			this.sKeyList = sKeyList;
		}

		/**
		 * True when the set's key character is one of the allowed characters; for example, 'S' is
		 * in "GRLS" but not in "L".
		 */
		boolean isEnabled(char key) {
			return sKeyList.indexOf(key) >= 0;
		}

		public String toString() {
			return sLabel;
		}
	}

	/**
	 * One entry of the example combo box: the label it shows and the command it puts into the
	 * command field.
	 */
	private static class ExampleEntry {
		String sLabel, sCommand;

		ExampleEntry(String sLabel, String sCommand) {
			this.sLabel = sLabel;
			this.sCommand = sCommand;
		}

		public String toString() {
			return sLabel;
		}
	}

	private class KeywordRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			final KeywordEntry ke = (KeywordEntry)value;
			// The combo box can pass a null value when nothing is selected, so only the default
			// rendering is applied then.
			if (ke != null) {
				int selectedIndex = jTabbedPane.getSelectedIndex();
				if (selectedIndex >= 0)
					setForeground(ke.isEnabled(vlExtCommandSet[selectedIndex].getKeyChar()) ? Color.BLACK : Color.GRAY);
			}
			return this;
		}
	}

	/**
	 * A tree model over one command set that creates new nodes for it and flags edits in bChanged.
	 */
	private static class MyTreeModel extends DefaultTreeModel {
		final V2CExtCommandSet vExtCommandSet;
		/**
		 * Set by every delete and add; only a full panel rebuild clears it, and saveChange reads
		 * it through isChanged.
		 */
		boolean bChanged;

		MyTreeModel(V2CExtCommandSet vExtCommandSet) {
			// The second argument true makes the tree ask each node whether it allows children, so
			// empty folders still show as folders.
			super(createTreeNodes(vExtCommandSet), true);
			this.vExtCommandSet = vExtCommandSet;
		}

		void delete(DefaultMutableTreeNode dmtObject) {
			// The root cannot be removed from a parent it lacks, so deleting it empties the tree
			// and refreshes the whole structure instead.
			if (dmtObject == getRoot()) {
				dmtObject.removeAllChildren();
				nodeStructureChanged(dmtObject);
			} else {
				removeNodeFromParent(dmtObject);
			}
			this.bChanged = true;
		}

		void add(DefaultMutableTreeNode dmtNew, DefaultMutableTreeNode dmtSelectedEntry, V2CSPTree tree) {
			// With no selection, the new node goes to the end of the root folder.
			if (dmtSelectedEntry == null) dmtSelectedEntry = (DefaultMutableTreeNode)getRoot();
			final DefaultMutableTreeNode parent;
			int childIndex = -1;
			// A selected folder, including the root, gets the new node as its last child; a
			// selected leaf gets the new node inserted just before it. For example, with a leaf at
			// index 2 selected, the new node takes index 2 and the old leaf moves to 3.
			if (dmtSelectedEntry.getUserObject() instanceof V2CTreeFolder) {
				parent = dmtSelectedEntry;
				childIndex = parent.getChildCount();
			} else {
				parent = (DefaultMutableTreeNode)dmtSelectedEntry.getParent();
				childIndex = parent.getIndex(dmtSelectedEntry);
			}
			insertNodeInto(dmtNew, parent, childIndex);
			this.bChanged = true;
			// After inserting, the new node is selected and scrolled into view, and its mnemonic
			// is checked against its neighbours.
			final TreePath tPath = new TreePath(dmtNew.getPath());
			tree.setSelectionPath(tPath);
			tree.scrollPathToVisible(tPath);
			tree.checkDuplicatedMnemonic(dmtNew);
		}

		/**
		 * Creates a sub-menu folder node that allows children and places it like any other new
		 * node.
		 */
		void createFolder(String sFolderName, DefaultMutableTreeNode dmtSelectedEntry, char cMnemonic, V2CSPTree tree) {
			add(new DefaultMutableTreeNode(new V2CTreeFolder(sFolderName, cMnemonic), true), dmtSelectedEntry, tree);
		}

		/**
		 * The set builds the command and sees the tree's current nodes; a null result adds
		 * nothing, although bChanged stays as it was.
		 */
		void add(String sLabel, String sID, String sWd, String sCommand, DefaultMutableTreeNode dmtSelectedEntry, char cMnemonic, V2CSPTree tree) {
			final V2CExtCommand newCommand = vExtCommandSet.createCommand(sLabel, sID, sWd, sCommand, cMnemonic, tree.getNodeEnumeration());
			if (newCommand != null) add(new DefaultMutableTreeNode(newCommand, false), dmtSelectedEntry, tree);
		}

		/**
		 * Separators come from the command set and are leaf nodes placed by the same rules.
		 */
		void addSeparator(DefaultMutableTreeNode dmtSelectedEntry, V2CSPTree tree) {
			add(new DefaultMutableTreeNode(vExtCommandSet.createSeparator(), false), dmtSelectedEntry, tree);
		}
	}
}
