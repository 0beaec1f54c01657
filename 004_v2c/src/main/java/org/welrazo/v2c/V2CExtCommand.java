/*
 * Keeps user-defined external commands in four scope sets (global, res display, link, selected
 * text), loads them from the config file when the class is initialized, and writes them back
 * whenever they change. Loading also migrates an older tab-separated file and old goo dictionary
 * commands. Each command is also a Swing action. Running one either passes a script command to the
 * script utility or fills a map of $-variables from the thread panel, selection and links, then
 * runs the command string. Static helpers build menus from each set's folder tree, clear clashing
 * mnemonics and run Startup folders. After any edit, commandChanged re-registers actions, rechecks
 * the key and gesture maps, rebuilds the global menu and saves the file.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * An instance is one command or separator in one scope, and it is also the Action bound to its
 * menu items, so enabling or disabling it updates every item built from it.
 */
public class V2CExtCommand extends AbstractAction {

    /**
     * Current save file; the old name below is renamed to this one the first time it is loaded.
     */
    private static final String sSaveFileName = V2CApp.createConfigFileName("extcmd");

    // 旧形式の保存ファイル名
    private static final String sOldSaveFileName = "extcmd.txt";

    /**
     * These two values match nOpenAction: 0 runs the command, 1 opens a thread list through a
     * script (see performAction(boolean, boolean)).
     */
    static final int OPEN_EXEC          = 0;
    static final int OPEN_THREADLIST    = 1;

    static final String KEYWORD_EXTBROWSER = "$EXTBROWSER";
    static final String KEYWORD_BROWSER = "$BROWSER";

    static final String KEYWORD_SCRIPT = "$SCRIPT";

    ////////////////////////////////////////////////////////////////////////////////

    // global entry list が配列中のインデックスに一致するようにしておく
    static final int INDEX_GLOBAL    = 0;

    /**
     * Each key letter marks a scope both in saved entries and in cKey.
     */
    private static final char KEY_GLOBAL    = 'G';
    private static final char KEY_RES       = 'R';
    private static final char KEY_LINK      = 'L';
    private static final char KEY_SELTEXT   = 'S';
    /**
     * "GRLS": a key's position here is its slot in vlExtCommandSet and in slKeyLabel, and
     * restoreCommands hardcodes slots 1 to 3 in this same order.
     */
    private static final String sKeyIndex = "" + KEY_GLOBAL + KEY_RES + KEY_LINK + KEY_SELTEXT;

    private static final String [] slKeyLabel =
        { "全体", "レス表示", "リンク", "選択テキスト" };


    /**
     * One set per scope, filled by the static block below; slot 0 is the global set
     * (INDEX_GLOBAL).
     */
    private static final V2CExtCommandSet [] vlExtCommandSet =
        new V2CExtCommandSet [sKeyIndex.length()];

    // 旧形式のgoo辞書コマンドの移行
    final static boolean bGoo;
    final static Matcher mGoo;
    /**
     * Set by set() when a command was rewritten, so restoreCommands knows the file must be saved
     * again.
     */
    static boolean bSaveGoo;

    static {
        // Java runs static initializers in textual order, so bGoo and mGoo are set here before the
        // later block calls restoreCommands, whose set() calls read them. Migration runs only when
        // this is not the first launch and the stored relation sequence number is below 259.
        bGoo = !V2CApp.isFirstTime() && V2CMain.getMaxRelSeqNum() < 259;
        // A single matcher reused through reset() in set(); it stays null when migration is off.
        mGoo = bGoo ? Pattern.compile("\\$EXTBROWSER http://\\w+\\.goo\\.ne\\.jp/search\\.php\\?kind=(jn|ej|je)&MT=\\$SELTEXTE").matcher("") : null;
    }

    static final Icon icDefault;

    /**
     * Script cache keys of commands registered by restoreItem and createItem, read by isCMDButton;
     * every access locks on the set itself. It is declared before the static block so it already
     * exists during restoreCommands.
     */
    private static final HashSet hsCMDButtons = new HashSet();

    /**
     * Lazy cache for getTLBSCMDs; null means it must be rebuilt, which clearCMDButtons triggers.
     */
    private static ArrayList alTLBSs;

    static {
        // sKeyIndex の各キーに対応するコマンドセットを作成する
        for (int i = 0; i < vlExtCommandSet.length; i++) {
            // Each set takes its key letter and its display label from the same index.
            vlExtCommandSet[i] = new V2CExtCommandSet(sKeyIndex.charAt(i), slKeyLabel[i]);
        }

        // Runs only after all four sets exist, because loading adds entries into them by index.
        restoreCommands();

        icDefault = V2CSwingUtil.getItemIcon("Command");
    }

    ///////////////////////////////////////////////////////////////////////////////////

    static V2CExtCommandSet [] getExtCommandSets() {
        return vlExtCommandSet;
    }

    /**
     * Order matters: old menus and registered actions are dropped before registerAction adds the
     * current ones, and the input and gesture maps are checked only after that, so they see the
     * new action set. The file is saved last, after the UI reflects the change.
     */
    static void commandChanged(boolean bResetGlobalMenu) {
        V2CMain.clearMenus();

        V2CActionMap.removeExtCommandActions();

        registerAction();

        V2CAction.clearActionsToConfigure();

        V2CInputMap.checkActions();

        V2CGestureMap.checkActions();

        if (bResetGlobalMenu) createGlobalMenu(false);

        // ファイルへ保存
        saveCommands();
    }

    static void registerAction() {
        V2CExtCommandSet[] vlExtCommandSet = V2CExtCommand.vlExtCommandSet;
        for (int i = 0; i < vlExtCommandSet.length; i++) {
            vlExtCommandSet[i].registerAction();
        }
    }

    // メインメニューのグローバルコマンドメニューの構成を再実行する
    static void createGlobalMenu(boolean bClearOnly) {
        // When the main window has no command menu there is nothing to rebuild.
        JMenu m = V2CMain.getCommandMenu();
        if (m == null) return; // 念のため

        V2CExtCommandSet s = vlExtCommandSet[INDEX_GLOBAL];

        // 空メニューにするかどうかの判定
        boolean bEmpty = (s == null || s.getCommandCount() == 0);
        // An empty global set hides the menu. With bClearOnly only the visibility changes;
        // otherwise the old items are also removed.
        if (bEmpty) {
            if (bClearOnly || m.isVisible()) m.setVisible(false);
            if (!bClearOnly) m.removeAll();
            return;
        }

        // 空メニューでないなら…
        if (!bClearOnly) m.removeAll();
        // With bClearOnly the old items are not removed first, and the menu's visibility is not
        // switched on here.
        addCmdItems(m.getPopupMenu(), new String(new char[] { KEY_GLOBAL }));
        if (!bClearOnly && !m.isVisible()) m.setVisible(true);
    }

    ////////////////////////////////////////////////////////////////////////////////

    // 指定されたインデクスの項目を優先し、なければ後ろから
    // スクリプトキャッシュキーの等しい項目を探す
    static V2CExtCommand getCMDButton(String sScriptCacheKey, int nIndex) {
        // Example: five cached buttons, nIndex 2 whose key differs: indices 4, 3, 1, 0 are tried
        // in that order and the first match wins.
        ArrayList al = getTLBSCMDs();

        int nSize = al.size();

        if (nIndex >= 0 && nIndex < nSize) {
            V2CExtCommand cmdSrc = (V2CExtCommand) al.get(nIndex);
            // A null sScriptCacheKey throws here; callers pass a key.
            if (sScriptCacheKey.equals(cmdSrc.getScriptCacheKey())) return cmdSrc;
        }

        for (int i = nSize - 1; i >= 0; i--) {
            V2CExtCommand cmdSrc = (V2CExtCommand) al.get(i);
            // nIndex was already checked above, so it is skipped in the backward scan.
            if (i != nIndex && sScriptCacheKey.equals(cmdSrc.getScriptCacheKey())) return cmdSrc;
        }

        return null;
    }

    static int getCMDIndex(V2CExtCommand cmdSrc) {
        ArrayList al = getTLBSCMDs();

        for (int i = al.size() - 1; i >= 0; i--) {
            // Compares by identity, not by equal content, so a copy made with the copy constructor
            // is not found.
            if (cmdSrc == al.get(i)) return i;
        }

        return -1;
    }

    static void clearCMDButtons() {
        alTLBSs = null;
    }

    /**
     * Favorites are collected first, then toolbar buttons, so favorite commands get the lower
     * indices used by getCMDButton and getCMDIndex.
     */
    static ArrayList getTLBSCMDs() {
        ArrayList al = alTLBSs;
        if (al != null) return al;

        al = new ArrayList();

        try {
            V2CFavoritePanel.getTLBSCMDs(al);
            V2CToolBarButtonPanel.getTLBSCMDs(al);
        } catch (Exception ex) {
            // A failure is only printed, and whatever was collected so far is still cached.
            ex.printStackTrace();
        }

        alTLBSs = al;
        return al;
    }

    static V2CExtCommand restoreItem(String sLine) { return restoreItem(new V2CPackedPropValue(sLine)); }

    static V2CExtCommand restoreItem(V2CPackedPropValue pp) {
        // Separators and entries without the global flag give no command.
        if (pp.getBoolean('s')) return null;
        if (!pp.getBoolean('G')) return null;

        String sLabel = pp.getString('L');
        V2CExtCommand cmd = new V2CExtCommand(KEY_GLOBAL, pp, sLabel, '\0');

        // スクリプトのキャッシュキーを登録
        cmd.addCMDButton();

        return (cmd.sCommand != null) ? cmd : null;
    }

    // コマンドのプロパティ画面から新しいグローバルコマンドを作る
    static V2CExtCommand createItem(String sLabel, String sWorkingDirectory, String sCommand, String sIcon, int nOpenAction) {
        // The one-argument constructor makes a separator, so bSeparator is cleared before the
        // fields are filled.
        V2CExtCommand cmd = new V2CExtCommand(KEY_GLOBAL);
        cmd.bSeparator = false;
        cmd.set(sLabel, null, sWorkingDirectory, sCommand, '\0', sIcon, nOpenAction);

        // スクリプトのキャッシュキーを登録
        cmd.addCMDButton();

        return cmd;
    }

    static void restoreCommands() {
        BufferedReader br = null;

        // A null reader means the current file could not be opened, which triggers the old-file
        // migration below.
        br = V2CLocalFileHandler.getUserSaveFileReader(sSaveFileName);

        if (br == null) {
            // 旧設定ファイルがあればリネームして読み込む
            File fNew = V2CLocalFileHandler.getUserConfigFile(sSaveFileName);
            if (!fNew.exists()) {
                File fOld = V2CLocalFileHandler.getUserConfigFile(sOldSaveFileName);
                // The old file is used only when no new file exists; it is renamed to the new name
                // and then read under that name.
                if (fOld.exists() && fOld.renameTo(fNew)) br = V2CLocalFileHandler.getUserConfigReader(sSaveFileName);
            }
        }

        if (br != null) {
            boolean bOldFormat = false;
            boolean bFirst = true;
            try {
                String s = null;
                while ((s = br.readLine()) != null) {
                    // Lines of 0 or 1 characters are skipped, including an empty first line, so
                    // the first-line check runs on the first longer line.
                    if (s.length() < 2) continue;

                    // 先頭行: BOM の除去と旧形式の判定
                    if (bFirst) {
                        bFirst = false;
                        // A byte order mark is stripped so the format check and parsing see the
                        // real first character.
                        if (s.charAt(0) == '\uFEFF') {
                            if (s.length() == 1) continue;
                            s = s.substring(1);
                        }
                        // A tab in the first or second position marks the old format, e.g.
                        // "S\tlabel\tcommand"; the rest of the reader is then handed to
                        // restoreOldCommands and this loop stops.
                        if (s.charAt(0) == '\t' || s.charAt(1) == '\t') {
                            restoreOldCommands(s, br);
                            bOldFormat = true;
                            break;
                        }
                    }

                    V2CPackedPropValue pp = new V2CPackedPropValue(s);
                    boolean bSeparator = pp.getBoolean('s');

                    String sLabel = pp.getString('L');
                    // A non-separator entry without a label is dropped.
                    if (!bSeparator && sLabel == null) continue;

                    int nEntry = -1;
                    // The scope flags are tried in G, R, L, S order, so an entry with several
                    // flags goes to the first one; an entry with none is dropped.
                    if (pp.getBoolean('G')) {
                        nEntry = INDEX_GLOBAL;
                    }
                    else if (pp.getBoolean('R')) {
                        nEntry = 1;
                    }
                    else if (pp.getBoolean('L')) {
                        nEntry = 2;
                    }
                    else if (pp.getBoolean('S')) {
                        nEntry = 3;
                    }
                    if (nEntry < 0) continue;

                    vlExtCommandSet[nEntry].addCommand(pp, sLabel, bSeparator);
                }
            }
            catch (IOException ex) {
                System.out.println(ex.getMessage());
            }
            finally {
                V2CLocalFileHandler.closeReader(br);
            }

            // After an old-format load the file under the new name is moved to the temp file name,
            // and saveCommands writes it again in the new format. A new-format file that had goo
            // commands migrated is also saved again.
            if (bOldFormat) {
                V2CLocalFileHandler.getUserConfigFile(sSaveFileName).renameTo(V2CLocalFileHandler.getTempFile(sSaveFileName));
                saveCommands();
            }
            else if (bSaveGoo){
                saveCommands();
            }
        }

        // デフォルトコマンドの設定などを追加
        checkSelTextCommands();
    }

    static void restoreOldCommands(String line, BufferedReader br) throws IOException {
        // do-while because the first line was already read by the caller.
        do {
            if (line.length() == 0)                     continue; // 無視
            String [] saSplit = line.split("\t", 3);
            // split with limit 3 keeps any later tabs inside the command, e.g. "L\tname\ta\tb"
            // gives command "a\tb".
            if (saSplit.length < 3 || saSplit[0].length() == 0) continue;

            // The first character selects the scope through sKeyIndex; unknown letters are
            // skipped.
            int nEntry = sKeyIndex.indexOf(saSplit[0].charAt(0));
            if (nEntry < 0) continue;

            vlExtCommandSet[nEntry].addCommand(saSplit[1], saSplit[2]);
        } while ((line = br.readLine()) != null);
    }

    private static void checkSelTextCommands() {
        int nEntry = sKeyIndex.indexOf(KEY_SELTEXT);
        V2CExtCommandSet s = vlExtCommandSet[nEntry];

        // 選択テキストコマンドが空の場合は既定のコマンドを追加する
        if (s.getCommandCount() > 0) return;

        s.addCommand("Googleで検索", "$EXTBROWSER http://www.google.co.jp/search?q=$SELTEXTU");
        s.addCommand("goo国語辞典", "$EXTBROWSER http://dictionary.goo.ne.jp/srch/jn/$SELTEXTU/m0u/");
        s.addCommand("goo英和辞典", "$EXTBROWSER http://dictionary.goo.ne.jp/srch/ej/$SELTEXTU/m0u/");
        s.addCommand("goo和英辞典", "$EXTBROWSER http://dictionary.goo.ne.jp/srch/je/$SELTEXTU/m0u/");

        s.addCommand("2典Plus", "$EXTBROWSER http://www.media-k.co.jp/jiten/wiki.cgi?mycmd=search&mymsg=$SELTEXTS");
        s.addCommand("スレッドタイトル検索", "$EXTBROWSER http://ttsearch.net/s.cgi?o=r&A=t&k=$SELTEXTS");
    }

    static void saveCommands() {
        // Writes go through V2CSaveFile; the file is marked OK only after every entry was written.
        V2CSaveFile file = new V2CSaveFile(sSaveFileName);//保存準備
        BufferedWriter bw = file.getWriter();
        if (bw == null) return;

        int nCommandSetSize = vlExtCommandSet.length;
        try {
            for (int i = 0; i < nCommandSetSize; i++) {
                char cKey = sKeyIndex.charAt(i);
                V2CExtCommandSet s = vlExtCommandSet[i];
                // Sets are written in sKeyIndex order, G then R, L, S.
                if (s == null) continue;

                ArrayList al = new ArrayList();
                saveEntries(0, s.getCommandList(), al, cKey);

                int nSize = al.size();
                for (int j = 0; j < nSize; j++) {
                    V2CPackedPropValue pp = (V2CPackedPropValue) al.get(j);
                    bw.write(pp.getSaveString());
                    bw.newLine();
                }
            }
            // Not reached on an IOException, so the save is left unmarked in that case.
            file.setOK();//保存正常終了
        }
        catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        finally {
            V2CLocalFileHandler.closeWriter(bw);
        }
        // Called after the writer is closed, whatever the outcome of the writes.
        file.replaceTmpFile(); //保存終了→本ファイルに置き換え
    }

    /**
     * Flattens a folder tree depth-first into al. Each folder is directly followed by its
     * contents, and entries below the top get a 'D' depth. Example: top folder F holding command c
     * gives F with no depth, then c with D=1.
     */
    static void saveEntries(int nNestLevel, ArrayList alEntries, ArrayList al, char cKey) {
        int nSize = alEntries.size();
        for (int i = 0; i < nSize; i++) {
            V2CPackedPropValue pp = new V2CPackedPropValue();
            al.add(pp);

            boolean bWrite = true;
            Object o = alEntries.get(i);
            if (o instanceof V2CSubMenuFolder) {
                V2CSubMenuFolder fg = (V2CSubMenuFolder) o;
                fg.setSaveValues(pp);
                // Folders get the set's scope flag here, while commands write their own cKey in
                // setSaveValues.
                pp.setBoolean(cKey, true);
                saveEntries(nNestLevel + 1, fg.alSubEntries, al, cKey);
            }
            else if (o instanceof V2CExtCommand) {
                ((V2CExtCommand) o).setSaveValues(pp);
            }
            else {
                // Entries that are neither folder nor command are removed again from the output.
                al.remove(al.size() - 1);
                bWrite = false;
            }

            if (bWrite && nNestLevel > 0) {
                pp.setInt('D', nNestLevel);
            }
        }
    }

    // コマンドのメニューアイテムとニーモニックが重複する他のメニューアイテムのニーモニックを外す
    static void checkDuplicatedMnemonic(JPopupMenu pm) {
        // For each command item or submenu that has a mnemonic, every other plain menu item using
        // the same key loses its mnemonic, so the command keeps the key.
        for (int i = pm.getComponentCount() - 1; i >= 0; i--) {
            Component c = pm.getComponent(i);

            int mCode = 0;
            if (c instanceof ExtCmdMenuItem) {
                mCode = ((ExtCmdMenuItem) c).getMnemonic();
            }
            else if (c instanceof JMenu) {
                mCode = ((JMenu) c).getMnemonic();
            }
            if (mCode <= 0) continue;

            for (int j = pm.getComponentCount() - 1; j >= 0; j--) {
                if (j == i) continue;

                Component d = pm.getComponent(j);
                // Command items are never stripped, even when two of them share a key.
                if (d instanceof ExtCmdMenuItem) continue;
                if (!(d instanceof JMenuItem)) continue;

                JMenuItem jm = (JMenuItem) d;
                if (jm.getMnemonic() == mCode) {
                    jm.setMnemonic(0);
                    String sKey = "(" + (char) mCode + ")";
                    String sText = jm.getText();
                    if (sText.endsWith(sKey)) {
                        // Strips the three-character "(X)" hint, e.g. "Copy(C)" becomes "Copy".
                        jm.setText(sText.substring(0, sText.length() - 3));
                    }
                    // 末尾に "…" が付く場合
                    else if (sText.endsWith(sKey + (char) 8230)) {
                        // With a trailing ellipsis four characters go and the ellipsis is put
                        // back, e.g. "Save(S)…" becomes "Save…".
                        jm.setText(sText.substring(0, sText.length() - 4) + (char) 8230);
                    }
                }
            }
        }
    }

    static void addCmdItems(JPopupMenu pm, String sScopeChars) {
        // sScopeChars is a scope letter, optionally followed by a second letter; "LS" runs link
        // commands on every link in the selected text.
        if (pm == null || sScopeChars == null || sScopeChars.length() == 0) return;

        char cScope = sScopeChars.charAt(0);
        int nEntry = sKeyIndex.indexOf(cScope);
        if (nEntry < 0) return;

        // 選択テキストへのリンク先コマンドの実行
        boolean bLinkSelText = (cScope == KEY_LINK && sScopeChars.length() == 2 && sScopeChars.charAt(1) == KEY_SELTEXT);

        V2CExtCommandSet s = vlExtCommandSet[nEntry];

        int nItemCnt = pm.getComponentCount();
        addCmdItems(pm, bLinkSelText, s.getCommandList());

        // メニューアイテムが追加された場合は、グローバルなもの以外の下部に区切り線を付加する
        if (pm.getComponentCount() > nItemCnt && cScope != KEY_GLOBAL) pm.addSeparator();
    }

    private static void addCmdItems(JPopupMenu pm, boolean bLinkSelText, ArrayList alEntries) {
        int nSize = alEntries.size();
        for (int i = 0; i < nSize; i++) {
            Object o = alEntries.get(i);
            if (o instanceof V2CSubMenuFolder) {
                V2CSubMenuFolder fg = (V2CSubMenuFolder) o;

                String sLabel = fg.sName;
                char cMn = fg.cMnemonic;
                // The hint "(X)" is added only when the label lacks the mnemonic and, for letters,
                // also lacks its lowercase form. Example: mnemonic 'F' with "fold" adds nothing,
                // with "open" it does.
                if (cMn > '\0' && sLabel.indexOf(cMn) < 0 && (cMn < 'A' || sLabel.indexOf(cMn + ('a' - 'A')) < 0)) {
                        sLabel = V2CSwingUtil.addMnemonic(sLabel, cMn);
                    }

                JMenu mn = new JMenu(sLabel);
                if (cMn > '\0') mn.setMnemonic(cMn);
                // Folders are built recursively with the same bLinkSelText flag.
                addCmdItems(mn.getPopupMenu(), bLinkSelText, fg.alSubEntries);

                pm.add(mn);
            }
            else if (o instanceof V2CExtCommand) {
                V2CExtCommand cmd = (V2CExtCommand) o;
                if (cmd.bSeparator) {
                    pm.addSeparator();
                }
                else {
                    ExtCmdMenuItem mi = new ExtCmdMenuItem(cmd, bLinkSelText);
                    pm.add(mi);
                    // Items in a scrollable popup forward mouse motion to it.
                    if (pm instanceof V2CScrollablePopupMenu) mi.addMouseMotionListener((V2CScrollablePopupMenu) pm);
                }
            }
        }

        // Checks the popup as a whole, so this placeholder appears only when neither earlier items
        // nor this list added anything, in nested folders as well.
        if (pm.getComponentCount() == 0) {
            JMenuItem jmi = new JMenuItem("（なし）");
            jmi.setEnabled(false);
            pm.add(jmi);
        }
    }

    private static class ExtCmdMenuItem extends JMenuItem {

        /**
         * Read back in performAction by casting the event source, which is why menu events must
         * come from this class.
         */
        boolean bLinkSelText;

        ExtCmdMenuItem(V2CExtCommand cmd, boolean bLinkSelText) {
            super(cmd);//AbstractActionにすることで使用可能・不可の判別も自動化

            String sLabel = cmd.sLabel;
            char cMn = cmd.cMnemonic;
            if (cMn > '\0') {
                if (sLabel.indexOf(cMn) < 0 && (cMn < 'A' || sLabel.indexOf(cMn + ('a' - 'A')) < 0)) {
                    sLabel = V2CSwingUtil.addMnemonic(sLabel, cMn);
                }
                setMnemonic(cMn);
            }
            // Replaces the name the Action supplied with the label carrying the mnemonic hint.
            setText(sLabel);

            this.bLinkSelText = bLinkSelText;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    static void execURLCommand(String sCommand, String sURL, V2CAbstractThreadPanel panel, String sTitle) {
        // A temporary link-scope command that is not in any set. The URL is passed through
        // sExecURL, and the title is used as label and as the event command.
        V2CExtCommand cmd = new V2CExtCommand(KEY_LINK, sTitle, null, null, sCommand);
        cmd.sExecURL = sURL;

        if (panel == null) {
            // Without a caller panel the active thread panel becomes the event source.
            panel = V2CThreadPanel.getActivePanel();
        }

        V2CScriptUtil.execScript(cmd, new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, sTitle), false, false, false);
    }

    static Object execIURCommand(String sCommand, URL url, V2CScriptIURContext resip, V2CThreadAndRes tar, String sTitle) {
        V2CExtCommand cmd = new V2CExtCommand(KEY_LINK, sTitle, null, null, sCommand);
        V2CThreadPanel panel = null;
        if ( tar != null ) {
            V2CThreadItem threadItem = tar.getThreadItem();
            // The panel stays null when no thread is given or the thread is not open, and the
            // script then gets a null event source.
            if ( threadItem != null ) panel = V2CThreadPanel.getOpenPanel(threadItem);
        }

        // Calls the script's "checkURL" function with the URL and context, and returns its result
        // as is.
        return V2CScriptUtil.evalScriptFunction(cmd, new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, sTitle), "checkURL", new Object[] { url, resip });
    }

    /**
     * Also decides which set the command belongs to and which masks and $-variables performAction
     * uses.
     */
    final char cKey;          // GRLS のいずれかのキー
    String sCommand;
    String sWorkingDirectory;
    String sLabel;
     char cMnemonic;
    String sID;

    // ツリー表示用ラベルのキャッシュ
    String sNodeLabel;

    boolean bSeparator;

    String sIcon;       // アイコン名 → null の場合は通常のコマンドアイコン
    /**
     * Cleared by set() only when the icon name really changes.
     */
    Icon vIconImage;    // アイコン画像のキャッシュ

    String sExecURL;

    // 0: 実行, 1: スレ一覧で開く
    int nOpenAction;

    // ツールバーボタンに利用されているかどうか
    boolean bOnToolBar;

    // スクリプトキャッシュキーのキャッシュ
    String sCacheKey;

    ///////////////////////////////////////////////////////////////////////////

    public V2CExtCommand(char cKey) {
        this.cKey = cKey;
        bSeparator = true;
    }

    public V2CExtCommand(char cKey, String sLabel, String sID, String sWorkingDirectory, String sCommand) {
        this(cKey, sLabel, sID, sWorkingDirectory, sCommand, '\0');
    }

    public V2CExtCommand(char cKey, V2CPackedPropValue pp, String sLabel, char cMnemonic) {
        this.cKey = cKey;

        String sFolder = pp.getString('F');

        set(sLabel, pp.getString('I'),
            (sFolder != null) ? V2CLocalFileHandler.parseV2CRelativePath(sFolder) : null,
            pp.getString('C'), cMnemonic, pp.getString('i'), pp.getInt('a'));
    }

    public V2CExtCommand(char cKey, String sLabel, String sID, String sWorkingDirectory, String sCommand, char cMnemonic) {
        this.cKey = cKey;
        set(sLabel, sID, sWorkingDirectory, sCommand, cMnemonic, null, 0);
    }

    /**
     * Copies only command, folder, label, icon and open action; ID, mnemonic, separator flag and
     * caches keep their defaults.
     */
    public V2CExtCommand(V2CExtCommand src) {
        cKey = src.cKey;
        sCommand = src.sCommand;
        sWorkingDirectory = src.sWorkingDirectory;
        sLabel = src.sLabel;

        sIcon = src.sIcon;
        nOpenAction = src.nOpenAction;
    }

    void set(String sLabel, String sID, String sWorkingDirectory, String sCommand, char cMnemonic, String sIcon, int nOpenAction) {
        // Tabs become spaces and a null command becomes "", so sCommand is never null after this
        // call.
        this.sCommand = (sCommand != null) ? V2CMiscUtil.replaceTab2SP(sCommand) : "";
        this.sID = V2CMiscUtil.checkAlnum(sID);
        this.sWorkingDirectory = (sWorkingDirectory != null) ? V2CMiscUtil.replaceTab2SP(sWorkingDirectory) : null;
        // A missing label becomes "名称未設定".
        this.sLabel = V2CMiscUtil.replaceTab2SP((sLabel != null) ? sLabel : "名称未設定");

        { this.cMnemonic = V2CSwingUtil.restrictMnemonic(cMnemonic); }

        if (!V2CMiscUtil.isEqual(sIcon, this.sIcon)) {
            this.sIcon = sIcon;
            vIconImage = null;
        }

        this.nOpenAction = nOpenAction;

        // 旧形式のgoo辞書コマンドの移行
        if (bGoo) {
            String sCmd = this.sCommand;
            if (sCmd.endsWith("&MT=$SELTEXTE")) {
                mGoo.reset(sCmd);
                if (mGoo.matches()) {
                    this.sCommand = "$EXTBROWSER http://dictionary.goo.ne.jp/srch/" + mGoo.group(1) + "/$SELTEXTU/m0u/";
                    bSaveGoo = true;
                }
            }
        }

        // Both caches depend on label, mnemonic and command, so they are dropped after any set().
        sNodeLabel = null;
        sCacheKey = null;
    }

    ///////////////////////////////////////////////////////////////////////////

    String getLabel() { return sLabel; }

     String getID() { return sID; }
     String getWorkingDirectory() { return sWorkingDirectory; }
     String getCommand() { return sCommand; }
     char getMnemonic() { return cMnemonic; }

     String getExecURL() { return sExecURL; }

    ////////////////////////////////////////////////////////////////////////////////

    String getIconName() { return sIcon; }

    Icon getIcon() {
        // A command without an icon name shares the class default icon.
        if (sIcon == null) return icDefault;

        Icon ic = vIconImage;
        if (ic != null) return ic;

        V2CImageSet imgs = V2CLocalFileHandler.getCMDImg(sIcon);
        // An unknown icon name gets the error image, which is then cached like a normal icon.
        if (imgs == null) imgs = V2CLink.getErrorImageSet(false);

        vIconImage = ic = imgs.createIcon();
        return ic;
    }

    ////////////////////////////////////////////////////////////////////////////////

     int getOpenAction() {
        return nOpenAction;
    }

    boolean isSeparator() {
        return bSeparator;
    }

     int getInputMapMask() {
        // Only global and res commands get a nonzero input-map mask; link and selected-text
        // commands return 0.
        if (cKey == KEY_GLOBAL) return 1;
        if (cKey == KEY_RES)    return 16;
        return 0;
    }

     boolean isGlobalCommand() { return (cKey == KEY_GLOBAL); }
     boolean isResCommand() { return (cKey == KEY_RES); }

     boolean isLinkCommand() { return (cKey == KEY_LINK); }
     boolean isSelTextCommand() { return (cKey == KEY_SELTEXT); }

     /**
      * Every one of the four scope keys maps to a nonzero gesture mask; other keys give 0.
      */
     int getGestureMapMask() {
        switch (cKey) {
        case KEY_GLOBAL:
            return 1;
        case KEY_RES:
            return 16;
        case KEY_LINK:
            return 224;
        case KEY_SELTEXT:
            return 128;
        default:
            return 0;
        }
    }

    /**
     * Example: command "notepad $DATFILE", ID "ed", folder "work" gives "notepad $DATFILE [ed] @
     * work".
     */
    String getToolTipText() {
        String sTool = sCommand;
        if (sTool == null) return null;

        if (sID != null) sTool = sTool + " [" + sID + "]";

        if (sWorkingDirectory != null && sWorkingDirectory.length() > 0) sTool = sTool + " @ " + sWorkingDirectory;

        return sTool;
    }

    ////////////////////////////////////////////////////////////////////////////////

    void setLabel(String s) {
        sLabel = V2CMiscUtil.replaceTab2SP(s);
    }

    void setID(String id) {
        sID = V2CMiscUtil.checkAlnum(id);
    }

    void setWorkingDirectory(String s) {
        sWorkingDirectory = V2CMiscUtil.replaceTab2SP(s);
    }

    void setCommand(String s) {
        sCommand = V2CMiscUtil.replaceTab2SP(s);
    }

    /**
     * Anchored at the start, so only commands beginning with "$SCRIPT" or "${SCRIPT" count as
     * scripts.
     */
    boolean isScript() { return Pattern.compile("\\$\\{?SCRIPT").matcher(sCommand).lookingAt(); }

    String getScriptCacheKey() {
        String key = this.sCacheKey;
        if ( key != null ) return key;

        // $SCRIPT 指定に続く部分をキャッシュキーとする
        String cmd = this.sCommand;
        // The key is whatever follows the script marker, an optional ":name" suffix, a closing
        // brace and any spaces. Example: "$SCRIPT:js foo.js" gives "foo.js". Non-script commands
        // give null, which is not cached, so the match runs again on each call.
        Matcher m = Pattern.compile("\\$\\{?SCRIPT(?::\\p{Alpha}*)?\\}?\\s*").matcher(cmd);
        if ( m.lookingAt() ) {
            key = cmd.substring(m.end());
            this.sCacheKey = key;
            return key;
        }

        return null;
    }

    void addCMDButton() {
        String sScriptCacheKey = getScriptCacheKey();
        if ( sScriptCacheKey != null ) {
            synchronized(hsCMDButtons) {
                hsCMDButtons.add(sScriptCacheKey);
            }
        }
    }

     static boolean isCMDButton(String sCacheKey) {
        if (sCacheKey == null) return false;
        synchronized(hsCMDButtons) {
            return hsCMDButtons.contains(sCacheKey);
        }
    }

    void setToolBarButton(boolean bValue) { bOnToolBar = bValue; }

    boolean isToolbarButton() { return bOnToolBar; }

    ////////////////////////////////////////////////////////////////////////////////

    static void execStartup() {
        // Only the global set is scanned for startup commands.
        V2CExtCommandSet s = vlExtCommandSet[0];
        if (s != null) execStartup(s.getCommandList(), true);
    }

    private static void execStartup(ArrayList alEntries, boolean bRootCall) {
        int nSize = alEntries.size();
        for (int i = 0; i < nSize; i++) {
            Object o = alEntries.get(i);
            if (o instanceof V2CSubMenuFolder) {
                V2CSubMenuFolder fg = (V2CSubMenuFolder) o;

                // 最上位では "Startup" / "スタートアップ" フォルダのみを対象にする
                String sName = fg.sName;
                // At the top level only folders named "Startup" or "スタートアップ" run, and top-level
                // commands are skipped. Inside such a folder every nested command runs, whatever
                // its subfolder is named.
                if (bRootCall && !V2CMiscUtil.isEqual(sName, "Startup") && !V2CMiscUtil.isEqual(sName, "スタートアップ")) continue;

                execStartup(fg.alSubEntries, false);
            }
            else if (o instanceof V2CExtCommand) {
                if (!bRootCall) {
                    V2CExtCommand cmd = (V2CExtCommand) o;
                    // Separators are skipped. performAction(boolean, boolean) then decides between
                    // direct execution and opening a thread list.
                    if (!cmd.bSeparator) cmd.performAction(false, false);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent e) {
        // Menu and toolbar events take the menu path, which reads the invoker and the item's
        // link-selection flag.
        performAction(e, true, null);
    }

    void performAction(ActionEvent e, final V2CThreadPanel tp) {
        performAction(e, false, tp);
    }

    void performAction(boolean bUserAction, boolean bBusy) {
        // Open action 0 runs with this command as event source. Open action 1 works only for
        // script commands, and other values do nothing.
        if (nOpenAction == 0) {
            performAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, sLabel), false, null);
        }
        else if (nOpenAction == 1 && isScript()) {
            V2CThreadListByScript.openThreadListByScriptList(this, bUserAction, bBusy);
        }
    }

    @SuppressWarnings("null")
    void performAction(ActionEvent e, boolean bFromMenuItem, final V2CThreadPanel tpGiven) {

        Object src = e.getSource();
        Component cmp = null;

        if (bFromMenuItem) {
            // For menu items the component is the popup's invoker, not the item, so panel-specific
            // values come from where the menu was opened.
            cmp = V2CAction.getInvoker(e);
        }
        else if (src instanceof Component) {
            cmp = (Component) src;
        }

        boolean bLinkSelText = false;
        boolean bFromSelText = false;

        if (bFromMenuItem) {
            bLinkSelText = ((ExtCmdMenuItem) src).bLinkSelText;
            // A selected-text command counts as run on a plain text field only when its invoker is
            // a text component other than the thread and write panels.
            if (cKey == KEY_SELTEXT      // 同じ選択テキストコマンドでも呼び出し元で場合わけ
                && !(cmp instanceof V2CAbstractThreadPanel) && !(cmp instanceof V2CWriteMessagePanel)
                && (cmp instanceof JTextComponent)) bFromSelText = true;
        }
        else {
            // Outside menus, link-selection mode comes from the thread panel's gesture flag and
            // applies only to link commands.
            bLinkSelText = (V2CAbstractThreadPanel.bSelTextGesture && cKey == KEY_LINK);
        }

        // 実行するコマンド文字列
        String sCmd = sCommand;

        // Scripts bypass all variable collection below and receive the raw event and flags.
        if (isScript()) {
            V2CScriptUtil.execScript(this, e, bFromMenuItem, bFromSelText, bLinkSelText);
            return;
        }

        ////////////////////////////////////////////////////////////////////
        // 外部コマンドにパラメータとして渡すスレッドファイル、スレッドURLなど
        // を HashMap で保持して実行メソッドに渡すようにする

        V2CThreadPanel tp = tpGiven;

        // For a selected-text command run from a plain text field no thread panel is looked up;
        // otherwise the active panel is used when none was given.
        if (!bFromSelText && tpGiven == null) {
                tp = V2CThreadPanel.getActivePanel();
        }

        // global command以外の場合はスレッドパネルが取得できていることが前提
        if (!bFromSelText && cKey != KEY_GLOBAL && tp == null) return;

        HashMap hmLinkMap = new HashMap();

        File fAppDir = V2CLauncher.getApplicationDir();
        if (fAppDir != null) hmLinkMap.put("$APPDIR", fAppDir.getAbsolutePath());

        hmLinkMap.put("$SAVEDIR", V2CLocalFileHandler.getV2CDir().getAbsolutePath());

        boolean bTP = (tp != null);

        V2CThreadItem tiGiven = (bTP) ? tp.getThreadItem() : null;

        if (bTP) {
            // The lookahead rejects longer names, so "$STYLEDIR" and "$STYLEFILE" match but
            // "$STYLEDIRX" does not. The style folder is checked only when the command uses one of
            // them.
            Pattern pSty = Pattern.compile("\\$STYLE(?:DIR|FILE)(?![A-Z\\d])");
            if (pSty.matcher(sCmd).find()) {
                // 外部コマンドの中でスタイルファイルが使用されている場合はチェック
                File fStDir = V2CThreadStyle.getStyleFolder(tp);
                if (fStDir == null) {
                    V2CSwingUtil.showErrorMessage("レス表示スタイルのフォルダが存在しません。");
                    return;
                }

                hmLinkMap.put("$STYLEDIR", fStDir.getAbsolutePath());

                File f = V2CThreadStyle.getStyleFile(tp.getThreadItem());
                if (f != null) hmLinkMap.put("$STYLEFILE", f.getAbsolutePath());
            }

            // Thread file, URL, key, host and title exist only for threads that are not new.
            if (!tp.isNewThread()) {
                hmLinkMap.put("$DATFILE", tiGiven.getLocalFile().getAbsolutePath());
                hmLinkMap.put("$THREADURL", tiGiven.getFormalURLString());

                String sThreadKey = tiGiven.getThreadKey();
                if (sThreadKey != null) hmLinkMap.put("$DATNAME", sThreadKey);

                String sHost = tiGiven.getBoardURLString();
                if (sHost != null) try {
                    hmLinkMap.put("$THREADHOST", new URL(sHost).getHost());
                }
                catch (MalformedURLException mux) {}

                String sTitle = tiGiven.getTitle();
                if (sTitle != null) hmLinkMap.put("$THREADTITLE", sTitle);
            }

            String sResNum = null;
            if (cmp instanceof V2CAbstractThreadPanel) {
                sResNum = ((V2CAbstractThreadPanel) cmp).getResNumberString(cKey == KEY_SELTEXT);
            }
            else if (cmp instanceof V2CWriteMessagePanel) { // 書き込みパネルからの実行時
                if (tiGiven instanceof V2CNewThreadItem) {
                    // 新規スレッドの場合は1
                    sResNum = "1";
                }
                else { // 次のレス番号
                    // From the write panel the next number is used, e.g. 120 responses fetched
                    // gives "121".
                    sResNum = String.valueOf(tiGiven.getNResGet() + 1);
                }
            }

            if (sResNum != null) hmLinkMap.put("$RESNUM", sResNum);

            // $BOARDURL, $BOARDHOST, $BOARDNAME の設定
            V2CBoardItem bi = tiGiven.getBoardItem();
            String sTmp = bi.getURLString();
            hmLinkMap.put("$BOARDURL", sTmp);

            try {
                URL url = new URL(sTmp);
                String sHost = url.getHost();
                // A malformed board URL just leaves $BOARDHOST unset, while $BOARDURL and
                // $BOARDNAME are still filled.
                hmLinkMap.put("$BOARDHOST", sHost != null ? sHost : "");
            }
            catch ( MalformedURLException mux ) {}

            sTmp = bi.getBoardDir();
            hmLinkMap.put("$BOARDNAME", (sTmp != null) ? sTmp : "");

            // 複数リンク一括実行
            if (bLinkSelText) {
                // Link-selection mode applies only to link commands; other scopes stop here
                // without running.
                if (cKey != KEY_LINK) return;

                String [] saLinkURL = null;

                if (cmp instanceof V2CAbstractThreadPanel) {
                    saLinkURL = ((V2CAbstractThreadPanel) cmp).getLinkURLStringInSelectedText();
                    if (saLinkURL == null || saLinkURL.length == 0) return;
                }
                else if (cmp instanceof V2CImageCacheList) {
                    V2CLink [] vaLink = ((V2CImageCacheList) cmp).getSelectedLinks();
                    if (vaLink == null || vaLink.length == 0) return;

                    saLinkURL = new String [vaLink.length];
                    for (int i = 0; i < vaLink.length; i++) {
                        V2CLink vl = vaLink[i];
                        saLinkURL[i] = (vl != null) ? vl.getURLString() : null;
                    }
                }
                else {
                    return;
                }

                String sLinkURL = null;
                int nURLCount = 0;
                for (int i = 0; i < saLinkURL.length; i++) {
                    String s = saLinkURL[i];
                    // Null URLs are skipped. Example: three links with one null gives a count of
                    // 2, and that count appears in the dialog.
                    if (s == null) continue;

                    sLinkURL = s; // 件数が1のときに使用する
                    nURLCount++;
                }

                if (nURLCount == 0) return;

                if (nURLCount == 1) {
                    // A single link runs at once, on the calling thread, with no confirmation.
                    V2CMiscUtil.addToLinkMap(sLinkURL, hmLinkMap);
                    V2CMiscUtil.execCommandString(sCmd, sWorkingDirectory, hmLinkMap, false);
                    return;
                }

                String [] saBtnLabel = { "実行", "中止" };
                Object [] oaOption = V2CSwingUtil.createJButtonForOptionPane(saBtnLabel);

                int nRes = JOptionPane.showOptionDialog(V2CMain.v2cMain,
                                                        V2CSwingUtil.wrapString(" 選択された " + nURLCount + " 個のリンクに対し\n コマンド「" + sLabel + "」を実行します。"),
                                                        "「" + sLabel + "」の実行",
                                                        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                                                        null, oaOption, oaOption[0]);
                // The "実行" button is option 0, which equals OK_OPTION; "中止" or closing the dialog
                // stops here.
                if (nRes != JOptionPane.OK_OPTION) return;

                final String [] final_saLinkURL = saLinkURL;
                // Several links run one after another on a new thread. They share one map, so each
                // addToLinkMap overwrites the previous link's values before its run.
                new Thread(new Runnable() {
                        public void run() {
                            for (int i = 0; i < final_saLinkURL.length; i++) {
                                String s = final_saLinkURL[i];
                                if (s != null) {
                                    V2CMiscUtil.addToLinkMap(s, hmLinkMap);

                                    V2CMiscUtil.execCommandString(sCmd, sWorkingDirectory, hmLinkMap, true);
                                }
                            }
                        }
                    }).start();
                return;
            }

            if (cKey == KEY_LINK && cmp instanceof V2CAbstractThreadPanel) {
                // Without menu-item mode the link comes from the gesture's target; it is added to
                // the map only when one is found.
                String sURL = ((V2CAbstractThreadPanel) cmp).getActionLinkString(!bFromMenuItem);
                if (sURL != null) {
                    V2CMiscUtil.addToLinkMap(sURL, hmLinkMap);
                }
            }
        }

        if (cKey == KEY_SELTEXT) {
            String sSelText = null;
            if (cmp instanceof V2CAbstractThreadPanel) {
                // In a thread panel the text comes from the application-wide selection, not from
                // the invoker.
                sSelText = V2CMain.getSelectedString();
            }
            else if (cmp instanceof V2CWriteMessagePanel) {
                sSelText = ((V2CWriteMessagePanel) cmp).getSelectedText();
            }
            else if (bFromSelText) {
                sSelText = ((JTextComponent) cmp).getSelectedText();
            }

            if (sSelText != null) {

                hmLinkMap.put("$SELTEXT", sSelText);

                try {
                    // Three encodings for different sites, e.g. a space becomes "+" in each. An
                    // unsupported encoding aborts the whole command.
                    hmLinkMap.put("$SELTEXTU", URLEncoder.encode(sSelText, "UTF-8"));
                    hmLinkMap.put("$SELTEXTE", URLEncoder.encode(sSelText, "EUC-JP"));
                    hmLinkMap.put("$SELTEXTS", URLEncoder.encode(sSelText, "MS932"));
                }
                catch (UnsupportedEncodingException uex) {
                    return;
                }
            }
        }

        // Every non-script run that reaches this point ends here, with whatever variables were
        // collected.
        V2CMiscUtil.execCommandString(sCmd, sWorkingDirectory, hmLinkMap, false);
    }

    /////////////////////////////////////////////////////////////

    V2CPackedPropValue getSaveValue() {
        // Only global commands can be exported this way. The copy is forced to be a non-separator
        // and has its ID and mnemonic cleared.
        if (cKey != KEY_GLOBAL) return null;

        V2CPackedPropValue pp = new V2CPackedPropValue();
        setSaveValues(pp);
        pp.setBoolean('s', false); // 自身はセパレータではない

        pp.setString('I', null);
        pp.setChar('M', '\0');
        return pp;
    }

    /**
     * The same keys are read by the V2CPackedPropValue constructor: 'C' command, 'F' folder
     * relative to the app directory, 'I' ID, 'i' icon, 'a' open action. Optional values are
     * written only when set, and open action only when above 0.
     */
    void setSaveValues(V2CPackedPropValue pp) {
        pp.setBoolean(cKey, true);
        if (bSeparator) {
            // A separator saves only its scope flag and 's'.
            pp.setBoolean('s', true);
        }
        else {
            pp.setString('C', sCommand);
            if (sWorkingDirectory != null && sWorkingDirectory.length() > 0) {
                pp.setString('F', V2CLocalFileHandler.getV2CRelativePath(new File(sWorkingDirectory)));
            }
            if (sID != null && sID.length() > 0) {
                pp.setString('I', sID);
            }
            pp.setString('L', sLabel);
            if (cMnemonic != '\0') {
                pp.setChar('M', cMnemonic);
            }
            if (sIcon != null && sIcon.length() > 0) {
                pp.setString('i', sIcon);
            }
            if (nOpenAction > 0) {
                pp.setInt('a', nOpenAction);
            }
        }
    }

    ////////////////////////////////////////////////////////////

    public String toString() {
        if (bSeparator) return "----- 区切り線 -----";
        // Cached until set() clears it. Example: label "Google" with mnemonic 'G' gives
        // "Google(G)".
        if (sNodeLabel != null) return sNodeLabel;

        StringBuffer sb = new StringBuffer();
        sb.append(sLabel);

        char cM = cMnemonic;
        if (cM != '\0') { sb.append('('); sb.append(cM); sb.append(')'); }

        String s = sb.toString();
        sNodeLabel = s;
        return s;
    }

    void startAutoTLBS() {
        // Automatic checking only makes sense for commands that open a thread list.
        if (nOpenAction != 1) {
            V2CSwingUtil.showErrorMessage("アクションが「スレ一覧で開く」に設定されていません。");
            return;
        }

        // Acts as a toggle: a running automatic check can be stopped after confirmation, otherwise
        // one is started.
        if (V2CThreadListByScript.isAutoChecking(this)) {
            String sMessage = "定期Web検索を停止しますか？";
            String sTitle = "定期Web検索";
            int nMessageType = JOptionPane.QUESTION_MESSAGE;
            if (V2CSwingUtil.showOKCancelDialog(sMessage, sTitle, nMessageType)) {
                V2CThreadListByScript.stopAutoChecking(this);
            }
        }
        else {
            V2CThreadListByScript.openThreadListByScriptList(this, true, 0xF);
        }
    }

}
