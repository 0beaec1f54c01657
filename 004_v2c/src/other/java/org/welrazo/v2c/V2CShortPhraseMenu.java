/*
 * Keeps the user's short phrases as a tree saved in the file named by sFileName and shows them as
 * a popup menu over a V2CWriteMessagePanel. restore loads the tree once into the static
 * alRootEntries, whose entries are V2CShortPhraseItem objects and V2CSubMenuFolder objects holding
 * nested lists. save and saveEntries write the tree back as one line per entry, each carrying a
 * depth field. The menu is built from the tree and held only through a soft reference;
 * phraseChanged drops that reference after each edit, so the next showShortPhraseMenu builds a
 * fresh menu. addPhrase and setShortPhrase are the two paths that change the tree.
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
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class V2CShortPhraseMenu extends V2CAAMenu {

    static final String sFileName = "shrtphrs.txt";

    /**
     * The garbage collector may clear this reference under memory pressure, in which case
     * getShortPhraseMenu builds a new menu.
     */
    private static Reference refShortPhraseMenu;

    /**
     * Being synchronized, the check and the creation happen together, so two callers never each
     * build a menu.
     */
    static synchronized V2CShortPhraseMenu getShortPhraseMenu() {
        Object obj = refShortPhraseMenu != null ? refShortPhraseMenu.get() : null;
        if (obj instanceof V2CShortPhraseMenu)
            return (V2CShortPhraseMenu)obj;

        V2CShortPhraseMenu shortPhraseMenu = new V2CShortPhraseMenu();
        refShortPhraseMenu = new SoftReference(shortPhraseMenu);
        return shortPhraseMenu;
    }

    static void addPhrase(String phrase) {
        // The dialog proposes the phrase's first line as the label; for example, "Hi\nthere"
        // proposes "Hi", and a one-line phrase is proposed whole.
        int pos = phrase.indexOf('\n');
        V2CInputDialog dialog
            = new V2CInputDialog("ラベルを入力してください：",
                                 null,
                                 null,
                                 pos >= 0 ? phrase.substring(0, pos) : phrase,
                                 40,
                                 "短文登録");

        String[] buttonNames = {"追加", "フォルダ指定…", "キャンセル"};
        // Button 0 appends the phrase to the root list, button 1 opens the editor dialog with the
        // phrase and label filled in, and any other result, such as cancel, does nothing.
        int ret = dialog.showDialog(buttonNames, 0);
        String label = dialog.getInputString();

        if (ret == 0) {
            if (label.length() == 0) {
                V2CSwingUtil.showErrorMessage("ラベルが空です。");
                return;
            }
            // restore returns the loaded root list, loading it if needed, so the new item joins
            // the saved phrases instead of replacing them.
            ArrayList al = restore();
            al.add(new V2CShortPhraseItem(label, phrase, (char)0));
            phraseChanged();
        }
        else if (ret == 1)
            setShortPhrase(phrase, label);
    }

    static void showShortPhraseMenu(V2CWriteMessagePanel writeMessagePanel,
                                    Point screenPoint) {
        V2CShortPhraseMenu shortPhraseMenu = getShortPhraseMenu();
        // One cached menu serves every panel, so it is pointed at the current panel each time it
        // is shown.
        shortPhraseMenu.vWriteMessagePanel = writeMessagePanel;
        // convertPointFromScreen changes screenPoint in place, so the caller's Point now holds
        // coordinates relative to writeMessagePanel.
        SwingUtilities.convertPointFromScreen(screenPoint, writeMessagePanel);
        V2CPopupListener.showPopup(shortPhraseMenu,
                                   null,
                                   writeMessagePanel,
                                   screenPoint.x,
                                   screenPoint.y);
    }

    //----------------------------------------------------------------------

    static ArrayList alRootEntries;

    static ArrayList restore() {
        ArrayList al = alRootEntries;
        // The file is read only while alRootEntries is null; after that the tree in memory is
        // returned as is.
        if (al != null)
            return al;
        al = new ArrayList();
        // alRootEntries is set before reading, so a missing file or a read error still leaves an
        // empty, non-null root list.
        alRootEntries = al;

        BufferedReader reader = V2CLocalFileHandler.getUserSaveFileReader(sFileName);
        if (reader == null)
            return al;

        ArrayList alParentStack = new ArrayList();
        boolean bOldFormat = false;
        try {
            String line;
            boolean bFirst = true;
            int level = 0;

            while ((line = reader.readLine()) != null) {

                if (line.length() == 0)
                    continue;

                if (bFirst) {
                    bFirst = false;

                    // A leading U+FEFF mark is stripped; a first line made only of the mark is
                    // skipped, and because bFirst is already false the next non-empty line is then
                    // parsed as an ordinary line.
                    if (line.charAt(0) == '\ufeff') {
                        if (line.length() == 1)
                            continue;
                        line = line.substring(1);
                    }

                    // A tab as the first or second character marks the older tab-separated format;
                    // restoreOldPhrases then reads this line and the rest of the file, and the
                    // loop ends.
                    if (line.charAt(0) == '\t'
                        || (line.length() >= 2 && line.charAt(1) == '\t')) {
                        bOldFormat = true;
                        restoreOldPhrases(line, al, reader);
                        break;
                    }
                }

                V2CPackedPropValue ppv = new V2CPackedPropValue(line);
                boolean bSeparator = ppv.getBoolean('s');
                String label = ppv.getString('L');
                // Lines that are neither separators nor labelled are dropped.
                if (bSeparator == false && label == null)
                    continue;

                char mnemonic = V2CSwingUtil.restrictMnemonic(ppv.getChar('M'));
                int newLevel = ppv.getInt('D');
                // A line deeper than the current folder has no parent and is skipped; for example,
                // depth 2 right after a root entry is skipped.
                if (newLevel > level) {
                    continue;
                }
                else if (newLevel < level) {
                    // Going up pops parent lists down to the wanted depth. From level 3 to
                    // newLevel 1, stack indexes 2 and then 1 are removed, leaving al as the list
                    // that holds depth-1 entries and a stack size of 1.
                    for (int i = level - 1; i >= newLevel; i --)
                        al = (ArrayList)alParentStack.remove(i);
                    level = alParentStack.size();
                }

                if (bSeparator) {
                    al.add(V2CShortPhraseItem.createSeparator());
                }
                else if (ppv.getBoolean('f')) {
                    V2CSubMenuFolder folder = new V2CSubMenuFolder(label, mnemonic);
                    al.add(folder);
                    // Entering a folder pushes the current list and makes the folder's list
                    // current, so the following lines at depth level+1 go into it.
                    alParentStack.add(al);
                    level = alParentStack.size();
                    al = folder.alSubEntries;
                }
                else {
                    String phrase = ppv.getString('P');
                    V2CShortPhraseItem item = V2CShortPhraseItem.createItem(label, phrase, mnemonic);
                    // createItem returns null for an empty label or phrase, which drops the line.
                    if (item != null)
                        al.add(item);
                }
            }
        }
        catch (IOException e) {
            // A read error keeps whatever entries were loaded before it.
            System.out.println(e.getMessage());
        }
        finally {
            V2CLocalFileHandler.closeReader(reader);
        }

        // After an old-format load, the old file is moved aside to a temp file and the tree is
        // written back in the new format, so the conversion runs only once.
        if (bOldFormat) {
            File old = V2CLocalFileHandler.getUserConfigFile(sFileName);
            old.renameTo(V2CLocalFileHandler.getTempFile("shrtphrs0.txt"));
            save();
        }

        return alRootEntries;
    }

    static void restoreOldPhrases(String line, ArrayList al, BufferedReader reader) throws IOException {
        // A continue inside a do-while jumps to the loop condition, so empty or malformed lines
        // simply move on to the next line.
        do {
            if (line.length() == 0)
                continue;
            // Old lines hold mnemonic, name and phrase separated by tabs; the limit of 3 keeps any
            // later tabs inside the phrase, and an empty first field means no mnemonic.
            String[] names = line.split("\t", 3);
            if (names.length != 3)
                continue;

            char mnemonic = 0;
            String s = names[0];
            if (s.length() > 0)
                mnemonic = s.charAt(0);

            V2CShortPhraseItem a = new V2CShortPhraseItem
                (names[1],
                 V2CMiscUtil.restoreNewLine(names[2]),
                 mnemonic);
            al.add(a);
        }
        while ((line = reader.readLine()) != null);
    }

    static void save() {
        ArrayList al = alRootEntries;
        // Nothing was loaded, so there is nothing to write.
        if (al == null)
            return;

        // An empty tree deletes the file instead of writing an empty one.
        if (al.size() == 0) {
            File file = V2CLocalFileHandler.getUserConfigFile(sFileName);
            if (file.exists())
                file.delete();
            return;
        }

        ArrayList alSaveLines = new ArrayList();
        saveEntries(0, al, alSaveLines);

        int cnt = alSaveLines.size();
        V2CSaveFile saveFile = new V2CSaveFile(sFileName);
        BufferedWriter writer = saveFile.getWriter();
        if (writer == null)
            return;
        try {
            for (int i = 0; i < cnt; i ++) {
                V2CPackedPropValue ppv = (V2CPackedPropValue)alSaveLines.get(i);
                writer.write(ppv.getSaveString());
                writer.newLine();
            }
            // setOK is reached only when every line was written; replaceTmpFile runs either way
            // after the writer is closed, and V2CSaveFile decides what happens to a file not
            // marked OK.
            saveFile.setOK();
        }
        catch (IOException e) {
            System.out.println(e.getMessage());
        }
        finally {
            V2CLocalFileHandler.closeWriter(writer);
        }
        saveFile.replaceTmpFile();
    }

    static void saveEntries(int level, ArrayList al, ArrayList alSaveLines) {
        int cnt = al.size();
        for (int i = 0; i < cnt; i ++) {
            V2CPackedPropValue ppv = new V2CPackedPropValue();
            // The line is added before any recursive call, so a folder's line comes ahead of its
            // children's lines, which is the order restore needs to rebuild the nesting.
            alSaveLines.add(ppv);

            Object entry = al.get(i);
            if (entry instanceof V2CSubMenuFolder) {
                V2CSubMenuFolder folder = (V2CSubMenuFolder)entry;
                ppv.setString('L', folder.sName);
                ppv.setBoolean('f', true);
                ppv.setChar('M', folder.cMnemonic);
                saveEntries(level + 1, folder.alSubEntries, alSaveLines);
            }
            else if (entry instanceof V2CShortPhraseItem) {
                V2CShortPhraseItem a = (V2CShortPhraseItem)entry;
                if (a.isSeparator()) {
                    ppv.setBoolean('s', true);
                }
                else {
                    ppv.setString('L', a.getName());
                    String phrase = a.getPhrase();
                    // Tabs are removed and newlines escaped, so each phrase fits on one saved
                    // line.
                    phrase = V2CMiscUtil.replaceAll(phrase, "\t", "");
                    phrase = V2CMiscUtil.escapeNewLine(phrase);
                    ppv.setString('P', phrase);
                    ppv.setChar('M', a.getMnemonic());
                }
            }
            else {
                // Entries of any other type get no line, so the placeholder added above is taken
                // back.
                alSaveLines.remove(alSaveLines.size() - 1);
                continue;
            }

            // Depth is written only below the root; for example, a phrase inside one folder gets
            // D=1.
            if (level > 0)
                ppv.setInt('D', level);
        }
    }

    static void phraseChanged() {
        // Dropping the cached menu makes the next getShortPhraseMenu call rebuild it from the
        // changed tree.
        refShortPhraseMenu = null;
        // Follows the same empty-tree rule as save: no file is kept for an empty list.
        if (alRootEntries.size() > 0)
            save();
        else {
            File file = V2CLocalFileHandler.getUserConfigFile(sFileName);
            if (file.exists())
                file.delete();
        }
    }

    static void setShortPhrase() {
        setShortPhrase(null, null);
    }

    static void setShortPhrase(String message, String label) {
        V2CShortPhraseSP shortPhraseSP = new V2CShortPhraseSP(message, label);
        // If showDialog returns false, the tree and file are left untouched; otherwise the
        // dialog's result replaces the whole tree.
        if (shortPhraseSP.showDialog() == false)
            return;
        alRootEntries = shortPhraseSP.getResult();
        phraseChanged();
    }

    //----------------------------------------------------------------------

    private V2CShortPhraseMenu() {
        super();
        // Building the menu loads the tree through restore on first use.
        createMenu(this, restore());
    }

    private void createMenu(JPopupMenu the, ArrayList al) {

        int cnt = al.size();

        for (int i = 0; i < cnt; i ++) {
            Object entry = al.get(i);

            if (entry instanceof V2CSubMenuFolder) {
                V2CSubMenuFolder folder = (V2CSubMenuFolder)entry;
                String s = folder.sName;
                char mnemonic = folder.cMnemonic;
                // A folder with mnemonic 'F' shows as "name [F]" and also gets F as its Swing
                // mnemonic.
                if (mnemonic > 0)
                    s += " [" + mnemonic + "]";
                JMenu submenu = new JMenu(s);
                if (mnemonic > 0)
                    submenu.setMnemonic(mnemonic);
                JPopupMenu submenuPopup = submenu.getPopupMenu();
                submenuPopup.setLightWeightPopupEnabled(false);
                // Recursion builds each folder's submenu from its own list, to any depth.
                createMenu(submenuPopup, folder.alSubEntries);
                submenu.addMouseListener(this);
                addMWListener(submenuPopup);
                the.add(submenu);
            }
            else if (entry instanceof V2CShortPhraseItem) {
                V2CShortPhraseItem item = (V2CShortPhraseItem)entry;
                if (item.isSeparator())
                    the.addSeparator();
                else {
                    JMenuItem mi = new ShortPhraseMenuItem(item);
                    // The action, mouse, motion and change handlers registered here come from
                    // V2CAAMenu, since this class passes itself without defining them.
                    mi.addActionListener(this);
                    mi.addMouseListener(this);
                    mi.addMouseMotionListener(this);
                    mi.addChangeListener(this);
                    the.add(mi);
                }
            }
        }

        // An empty list, whether at the root or in a folder, shows one disabled placeholder item,
        // so no popup is ever blank.
        if (the.getComponentCount() == 0) {
            JMenuItem mi = new JMenuItem("（なし）");
            mi.setEnabled(false);
            the.add(mi);
        }
    }

    //----------------------------------------------------------------------

    static class ShortPhraseMenuItem extends AAMenuItem {

        V2CShortPhraseItem vShortPhraseItem;

        ShortPhraseMenuItem(V2CShortPhraseItem shortPhraseItem) {
            // The item label comes from toString, so it includes the " [M]" mnemonic suffix when
            // one is set.
            super(shortPhraseItem.toString());
            vShortPhraseItem = shortPhraseItem;
            char mnemonic = shortPhraseItem.getMnemonic();
            if (mnemonic > 0)
                setMnemonic(mnemonic);
        }

        /**
         * Returns null when the phrase equals its name, following
         * V2CShortPhraseItem.getPopupString.
         */
        String getPopupString() {
            return vShortPhraseItem.getPopupString();
        }

        String getInsertString() {
            return vShortPhraseItem.getPhrase();
        }
    }
}
