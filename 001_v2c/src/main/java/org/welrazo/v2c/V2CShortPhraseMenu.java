/*
 * Keeps the user's registered short phrases and shows them as a popup menu on a write-message
 * panel. The phrases are labelled text, and they can be grouped into nested folders with
 * separators between them. restore() loads the static alRootEntries tree from the save file on
 * first use and converts the old tab-separated format. save() and saveEntries() write the tree
 * back out as one packed line per entry, with a depth key. The popup is built from that tree and
 * cached through a SoftReference. phraseChanged() drops the cached popup and persists each edit,
 * whether it came from addPhrase() or from the settings dialog.
 */
package org.welrazo.v2c;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

// ポップアップメニューで単語を入力する 短文登録
public class V2CShortPhraseMenu extends V2CAAMenu {
	static final String sFileName = "shrtphrs.txt";

	// メニューはオンデマンド＆可能であれば使い回し
	static private Reference refShortPhraseMenu;
	/**
	 * Returns the cached menu while the soft reference still holds it, and otherwise builds a new
	 * one from restore(). phraseChanged() clears the reference, so the next call here rebuilds the
	 * menu from the edited tree.
	 */
	static synchronized V2CShortPhraseMenu getShortPhraseMenu() {
		Object oMenu = (refShortPhraseMenu==null) ? null : refShortPhraseMenu.get();
		if (oMenu instanceof V2CShortPhraseMenu) return (V2CShortPhraseMenu)oMenu;
		V2CShortPhraseMenu menu = new V2CShortPhraseMenu();
		refShortPhraseMenu = new SoftReference(menu);
		return menu;
	}
	// 文字列を短文として登録する
	static void addPhrase(String sPhrase) {
		// The suggested label is the phrase's first line, so "abc\ndef" proposes "abc".
		int nPos = sPhrase.indexOf('\n');
		V2CInputDialog dlg = new V2CInputDialog("ラベルを入力してください：", null, null,
			(nPos<0) ? sPhrase : sPhrase.substring(0, nPos), 40, "短文登録");
		// Button 0 adds the phrase at the root, button 1 opens the settings dialog instead, and
		// any other result does nothing.
		int nResult = dlg.showDialog(new String[] {"追加", "フォルダ指定…", "キャンセル"}, 0);
		String sLabel = dlg.getInputString();
		if (nResult==0) {
			if (sLabel.length()==0) {
				V2CSwingUtil.showErrorMessage("ラベルが空です。"); return;
			}
			V2CShortPhraseMenu.restore().add(new V2CShortPhraseItem(sLabel, sPhrase, '\0'));
			V2CShortPhraseMenu.phraseChanged();
		} else {
			// 短文設定ダイアログのフォルダを選択して追加する
			if (nResult==1) V2CShortPhraseMenu.setShortPhrase(sPhrase, sLabel);
		}
	}
	// 書き込みパネル上に短文メニューを表示する
	static void showShortPhraseMenu(V2CWriteMessagePanel panel, Point pt) {
		V2CShortPhraseMenu menu = V2CShortPhraseMenu.getShortPhraseMenu();
		// The menu instance is shared, so the target panel is overwritten on every show, and pt is
		// converted in place from screen to panel coordinates.
		menu.vWriteMessagePanel = panel;
		SwingUtilities.convertPointFromScreen(pt, panel);
		V2CPopupListener.showPopup(menu, null, panel, pt.x, pt.y);
	}

	static class ShortPhraseMenuItem extends V2CAAMenu.AAMenuItem {
		V2CShortPhraseItem vShortPhraseItem;
		String getPopupString() {	// INVOKED BY PACKAGE
			// ポップアップ表示用の文字列
			return vShortPhraseItem.getPopupString();
		}
		String getInsertString() {	// INVOKED BY PACKAGE
			return vShortPhraseItem.getPhrase();
		}
		ShortPhraseMenuItem(V2CShortPhraseItem vItem) {
			super(vItem.toString());
			vShortPhraseItem = vItem;
			char cMnemonic = vItem.getMnemonic();
			// A mnemonic of '\0' means none, so it is set only when nonzero.
			if (cMnemonic>0) setMnemonic(cMnemonic);
		}
	}

	// ルート階層の項目（短文・フォルダ）
	static ArrayList alRootEntries;

	// 短文リストを返す。未読込ならファイルから読み込む
	static ArrayList restore() {
		// The list is stored before reading, so a missing or failing file still leaves an empty
		// cached list and is not read again.
		ArrayList alEntries = alRootEntries;
		if (alEntries!=null) return alEntries;
		alEntries = new ArrayList();
		alRootEntries = alEntries;
		BufferedReader reader = V2CLocalFileHandler.getUserSaveFileReader(sFileName);
		if (reader==null) return alEntries;
		// フォルダごとのALを保持しておく
		ArrayList alFolders = new ArrayList();
		// nDepth always equals alFolders.size(), the number of open folders; alFolders is a stack
		// of the parent lists.
		int nDepth = 0, nLine = 0;
		boolean bRestorePreviousSaveFormat = false;
		String sLine;
		try {
			while ((sLine=reader.readLine())!=null) {
				// Blank lines are skipped without counting, so the format check runs on the first
				// non-empty line.
				if (sLine.length()==0) continue;
				if (nLine++==0) {
					// 先頭行でBOMと旧形式（タブ区切り）を判定する
					if (sLine.charAt(0)==0xFEFF) {
						// A line holding only the BOM still counts as the first line.
						if (sLine.length()==1) continue;
						sLine = sLine.substring(1);
					}
					// The old format starts with a hotkey of zero or one character followed by a
					// tab, for example "\tLabel\tBody" or "a\tLabel\tBody".
					if (sLine.charAt(0)=='\t' || (sLine.length()>=2 && sLine.charAt(1)=='\t')){
						V2CShortPhraseMenu.restoreOldPhrases(sLine, alEntries, reader);
						bRestorePreviousSaveFormat = true;
						// restoreOldPhrases() has consumed the rest of the reader.
						break;
					}
				}
				V2CPackedPropValue item = new V2CPackedPropValue(sLine);
				boolean bSeparator = item.getBoolean('s');
				String sName = item.getString('L');	// ラベル=メニュー名
				// Lines with neither the separator flag nor a label are ignored.
				if (bSeparator || sName!=null) {
					char cMnemonic = V2CSwingUtil.restrictMnemonic(item.getChar('M'));
					int nUpDepth = item.getInt('D');
					// saveEntries() writes D only above depth 0. An entry deeper than the current
					// folder is dropped.
					if (nUpDepth<=nDepth) {
						// 上の階層へ戻る
						if (nUpDepth<nDepth) {
							// Pops folders down to depth D. For example, with nDepth 2 and D 0,
							// indexes 1 then 0 are removed, which leaves alEntries as the root
							// list and nDepth as 0.
							for (int nUp=nDepth-1; nUp>=nUpDepth; nUp--) {
								alEntries = (ArrayList)alFolders.remove(nUp);
							}
							nDepth = alFolders.size();
						}
						if (bSeparator) {
							alEntries.add(V2CShortPhraseItem.createSeparator());
						} else if (item.getBoolean('f')) {
							V2CSubMenuFolder folder = new V2CSubMenuFolder(sName, cMnemonic);
							alEntries.add(folder);
							// Pushes the parent list and descends, so following lines with D equal
							// to the new depth go inside this folder.
							alFolders.add(alEntries);
							alEntries = folder.alSubEntries;
							nDepth = alFolders.size();
						} else {
							V2CShortPhraseItem vItem = V2CShortPhraseItem.createItem(sName, item.getString('P'), cMnemonic);
							// createItem() may return null, and that entry is then skipped.
							if (vItem!=null) alEntries.add(vItem);
						}
					}
				}
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			V2CLocalFileHandler.closeReader(reader);
		}
		if (bRestorePreviousSaveFormat) {
			// 旧形式ファイルは退避して新形式で保存し直す
			File file = V2CLocalFileHandler.getUserConfigFile(sFileName);
			// The old-format file is moved aside before save() rewrites it in the packed format.
			file.renameTo(V2CLocalFileHandler.getTempFile("shrtphrs0.txt"));
			V2CShortPhraseMenu.save();
		}
		return alRootEntries;
	}

	static void restoreOldPhrases(String sLine, ArrayList alEntries,
		BufferedReader reader) throws IOException
	{
		do {
			if (sLine.length()==0) continue;
			// ホットキー、ラベル、本文のタブ区切り
			String[] sArray = sLine.split("\t", 3);
			// Inside do-while, continue jumps to the condition, which reads the next line.
			if (sArray.length!=3) continue;	// ERROR
			String sHotKey = sArray[0];
			char cMnemonic = (sHotKey.length()>0) ? sHotKey.charAt(0) : '\0';
			alEntries.add(new V2CShortPhraseItem(sArray[1], V2CMiscUtil.restoreNewLine(sArray[2]), cMnemonic));
		} while ((sLine=reader.readLine())!=null);
	}

	static void save() {	// INVOKED BY PACKAGE
		ArrayList alEntries = alRootEntries;
		// Null means the phrases were never loaded, so there is nothing to write.
		if (alEntries==null) return;
		if (alEntries.size()==0) {
			// ファイルがあったら消す
			File file = V2CLocalFileHandler.getUserConfigFile(sFileName);
			if (file.exists()) file.delete();
			return;
		}
		// 階層を平坦化して1行ずつ保存する
		ArrayList alPackedLines = new ArrayList();
		V2CShortPhraseMenu.saveEntries(0, alEntries, alPackedLines);
		int nSize = alPackedLines.size();
		V2CSaveFile file = new V2CSaveFile(sFileName);
		BufferedWriter writer = file.getWriter();
		if (writer==null) return;
		try {
			for (int n=0; n<nSize; n++) {
				V2CPackedPropValue item = (V2CPackedPropValue)alPackedLines.get(n);
				String sLine = item.getSaveString();
				writer.write(sLine);
				writer.newLine();
			}
			// The save is marked OK only after every line is written without an IOException.
			file.setOK();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			V2CLocalFileHandler.closeWriter(writer);
		}
		file.replaceTmpFile();
	}

	/**
	 * Writes the tree in preorder, with each folder line followed by its children at nDepth+1. For
	 * example, root folder F holding item A gives "L=F f" and then "L=A D=1", which restore()
	 * reads back in the same order.
	 */
	static void saveEntries(int nDepth, ArrayList alEntries, ArrayList alPackedLines) {
		// 多段になっている短文登録をalPackedLinesに追加する
		int nEntries = alEntries.size();
		for (int n=0; n<nEntries; n++) {
			// The line is added before the type check and removed again for unknown entry types.
			V2CPackedPropValue item = new V2CPackedPropValue();
			alPackedLines.add(item);
			Object o = alEntries.get(n);
			if (o instanceof V2CSubMenuFolder) {
				V2CSubMenuFolder folder = (V2CSubMenuFolder)o;
				item.setString('L', folder.sName);
				// フォルダであることを明示する
				item.setBoolean('f', true);
				item.setChar('M', folder.cMnemonic);
				saveEntries(nDepth+1, folder.alSubEntries, alPackedLines);
			} else if (o instanceof V2CShortPhraseItem) {
				V2CShortPhraseItem vItem = (V2CShortPhraseItem)o;
				if (vItem.isSeparator()) {
					item.setBoolean('s', true);
				} else {
					item.setString('L', vItem.getName());
					// タブを除去し改行をエスケープする
					item.setString('P', V2CMiscUtil.escapeNewLine(
						V2CMiscUtil.replaceAll(vItem.getPhrase(),"\t","")));
					item.setChar('M', vItem.getMnemonic());
				}
			} else {
				// can't expect
				alPackedLines.remove(alPackedLines.size()-1);
				continue;
			}
			// Depth 0 is omitted, and restore() treats a D no deeper than the current depth as a
			// return upward.
			if (nDepth>0) item.setInt('D', nDepth);
		}
	}

	static void phraseChanged() {
		// Dropping the reference makes the next getShortPhraseMenu() rebuild the menu.
		// alRootEntries must already be loaded, because size() is called on it.
		refShortPhraseMenu = null;
		ArrayList alEntries = alRootEntries;
		if (alEntries.size()>0) V2CShortPhraseMenu.save();
		else {
			File file = V2CLocalFileHandler.getUserConfigFile(sFileName);
			if (file.exists()) file.delete();
		}
	}

	public static JPanel getConfPanel() {
		return new V2CShortPhraseSP(null, null);
	}

	static void setShortPhrase() {
		setShortPhrase(null, null);
	}

	// 本文とラベルの初期値を指定して設定ダイアログを開く
	static void setShortPhrase(String sPhrase, String sLabel) {
		V2CShortPhraseSP sp = new V2CShortPhraseSP(sPhrase, sLabel);
		// A cancelled dialog leaves the tree and the file untouched.
		if (!sp.showDialog()) return;
		V2CShortPhraseMenu.applyChanges(sp);
	}

	static void applyChanges(V2CShortPhraseSP sp) {
		// The dialog's result replaces the whole tree, not just the changed entries.
		V2CShortPhraseMenu.alRootEntries = sp.getResult();
		V2CShortPhraseMenu.phraseChanged();
	}

	private V2CShortPhraseMenu() {
		super();
		createMenu(this, V2CShortPhraseMenu.restore());
	}

	/**
	 * Builds the entries recursively. Folder labels get " [m]" appended when they have a mnemonic,
	 * and submenu popups use heavyweight windows.
	 */
	private void createMenu(JPopupMenu menu, ArrayList alEntries) {
		int nEntries = alEntries.size();
		for (int n=0; n<nEntries; n++) {
			Object o = alEntries.get(n);
			if (o instanceof V2CSubMenuFolder) {
				V2CSubMenuFolder folder = (V2CSubMenuFolder)o;
				String sLabel = folder.sName;
				char cMnemonic = folder.cMnemonic;
				if (cMnemonic>0) sLabel += " [" + cMnemonic + "]";
				JMenu submenu = new JMenu(sLabel);
				if (cMnemonic>0) submenu.setMnemonic(cMnemonic);
				JPopupMenu popupmenu = submenu.getPopupMenu();
				popupmenu.setLightWeightPopupEnabled(false);
				createMenu(popupmenu, folder.alSubEntries);
				submenu.addMouseListener(this);
				addMWListener(popupmenu);
				menu.add(submenu);
			} else if (o instanceof V2CShortPhraseItem) {
				V2CShortPhraseItem vItem = (V2CShortPhraseItem)o;
				if (vItem.isSeparator()) menu.addSeparator();
				else {
					ShortPhraseMenuItem item = new ShortPhraseMenuItem(vItem);
					item.addActionListener(this);
					item.addMouseListener(this);
					item.addMouseMotionListener(this);
					item.addChangeListener(this);
					menu.add(item);
				}
			}
		}
		// The check runs per level, so an empty root menu or an empty folder gets a disabled
		// placeholder.
		if (menu.getComponentCount()==0) {
			// 短文登録の空メニュー
			JMenuItem item = new JMenuItem("（なし）");
			item.setEnabled(false);
			menu.add(item);
		}

	}

}
