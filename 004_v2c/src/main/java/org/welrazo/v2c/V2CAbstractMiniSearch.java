/*
 * A search field panel for the board tree, the thread list, the thread view and a board-list
 * dialog, picked by iType. It holds search options (regexp, case, and/or, body-only, Migemo,
 * real-time) and saves them under a key for each type. Every edit to the field's document goes
 * through changedUpdate. During an incremental search the text goes to the thread panel being
 * searched. Otherwise the text is checked as a regexp and, in real-time mode, filters the active
 * target. Incremental search must begin with startISearch and finish with endISearch, which puts
 * back the earlier text. The Migemo dictionary loads lazily, and its static flags are shared by
 * all instances.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.im.InputContext;
import java.io.File;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.welrazo.migemo.Migemo;

public abstract class V2CAbstractMiniSearch
    extends JPanel
    implements DocumentListener, FocusListener,
               InputMethodListener, MouseWheelListener, V2CEditOperation,V2CKeyPopupMenu
{
    static final int DEFMINWIDTH = 110;

    /**
     * These values index slPopupMenuName and choose where filter, findNext and resetDisplay send
     * their calls; only the first three are cached in vlMiniSearch.
     */
    static final int TREE = 0;
    static final int TABLE = 1;
    static final int DISPLAY = 2;
    static final int DIALOGTABLE = 3;

    /**
     * These values match the cases of setISearchColor: 0 is the default background, 1 is
     * incremental search, 2 is Migemo incremental search and 3 shows while the dictionary loads.
     */
    static final int TABG_NORMAL = 0;
    static final int TABG_ISEARCH = 1;
    static final int TABG_MIGEMO = 2;
    static final int TABG_MIGEMODICT = 3;

    /**
     * Holds one lazily created instance each for TREE, TABLE and DISPLAY; getInstance fills it and
     * saveAllStates walks it.
     */
    static final V2CAbstractMiniSearch vlMiniSearch[] =
        new V2CAbstractMiniSearch[3];

    static final String slPopupMenuName[] =
        { "BoardTreeMiniSearch", "ThreadListMiniSearch", "ThreadViewMiniSearch", "DialogTLMiniSearch" };

    /**
     * Static, so shared by every instance; once true, loadMigemoDictionary returns at once for
     * good.
     */
    private static boolean bMigemoDictLoaded = false;
    /**
     * Stops retries after a failed load until startISearch or setMigemo clears it.
     */
    private static boolean bLoadMigemoDictTried = false;

    int iType;

    final String sID;
    final String sWidthKey;
    /**
     * For TABLE, for example, this is "ThreadListMiniSearch.Cond".
     */
    final String sCondKey;

    /**
     * Changed only in setComponentSize, which also writes it under sWidthKey.
     */
    int nWidth;

    JTextField jtfSearchWords;

    PopupListener mlPopupListener;

    boolean bRegExp;
    boolean bCaseSensitive;
    boolean bAnd;
    boolean bOr;
    boolean bMessageBodyOnly;
    boolean bMigemo;
    boolean bRealTime;

    /**
     * While true, changedUpdate ignores document events, so text set from code triggers no
     * filtering or incremental search.
     */
    boolean bIgnoreTextChange;

    /**
     * Both counts come from the last input method event; while they differ, composition text is
     * still uncommitted. For example, three composed and none committed gives 0 and 3, so edits
     * are skipped; after commit both are 3 and edits are handled.
     */
    int nCommittedCharacterCount;
    int nCombinedCharacterCount;

    /**
     * Set by checkRegExp when any word fails to compile; it turns the background red and blocks
     * real-time filtering.
     */
    boolean bRegExpError;

    // 以下はisearch用
    boolean bInISearch;
    boolean bInMigemo;
    /**
     * The panel under incremental search; sLastText keeps the field text from before the search so
     * it can be put back.
     */
    V2CThreadPanel tpISearchThreadPanel;
    Color cDefaultBG;
    String sLastText;

    /**
     * Set only by createInstanceForDialog, for DIALOGTABLE instances.
     */
    V2CDialogBoardList vDialogBoardList;

    // static methods

    static V2CAbstractMiniSearch getDisplayPaneMiniSearch()
    {
        return getInstance(DISPLAY, false);
    }

    /**
     * On a Mac, V2CMac5MiniSearch is used when getOSXVersion() returns 5 or more and Quaqua is not
     * installed; otherwise V2CMacMiniSearch. Other platforms get V2CMiniSearch.
     */
    private static V2CAbstractMiniSearch createInstance(int iType)
    {
        if (V2CApp.isMacintosh()) {
            if (V2CApp.getOSXVersion() >= 5 && !V2CMacQuaquaSupport.isQuaquaInstalled()) {
                return new V2CMac5MiniSearch(iType);
            } else {
                return new V2CMacMiniSearch(iType);
            }
        }

        return new V2CMiniSearch(iType);
    }

    /**
     * Returns null for any type outside 0..2, DIALOGTABLE included; a new instance is created and
     * cached only when bCreate is true.
     */
    static V2CAbstractMiniSearch getInstance(int iType, boolean bCreate)
    {
        if (iType<0 || iType>2)
            return null;

        V2CAbstractMiniSearch vSearch = vlMiniSearch[iType];

        if (bCreate && vSearch==null) {
            vSearch = createInstance(iType);
            vlMiniSearch[iType] = vSearch;
        }

        return vSearch;
    }

    static V2CAbstractMiniSearch createInstanceForDialog(V2CDialogBoardList vDBL)
    {
        // Dialog instances are not cached, so each call builds a new one, and restoreState runs
        // before vDialogBoardList is attached.
        V2CAbstractMiniSearch vSearch = createInstance(3/*DIALOGTABLE*/);
        vSearch.vDialogBoardList = vDBL;
        return vSearch;
    }

    static void saveAllStates()
    {
        // Only cached instances are saved here; the search history is then saved once for all of
        // them.
        for (int i=0;i<vlMiniSearch.length;i++) {
            V2CAbstractMiniSearch vSearch = vlMiniSearch[i];
            if (vSearch!=null)
                vSearch.saveState();
        }
        V2CSearchHistoryItem.saveHistory();
    }

    public V2CAbstractMiniSearch(int iType, LayoutManager vLayout)
    {
        super(vLayout);

        this.iType = iType;

        String sName = slPopupMenuName[iType];
        this.sID = sName;

        this.sWidthKey = sName + ".Width";
        this.sCondKey = sName + ".Cond";

        JTextField tf = V2CSwingUtil.createTextField();
        // The default background is taken before any colour change, so setISearchColor(0) and
        // setNormalColor can put it back.
        cDefaultBG = tf.getBackground();
        jtfSearchWords = tf;

        tf.setDragEnabled(true);

        mlPopupListener = new PopupListener(sName, this);
        tf.addMouseListener(mlPopupListener);
        
        // for migemo & isearch
        tf.addInputMethodListener(this);

        Document vDoc = tf.getDocument();
        vDoc.addDocumentListener(this);

        tf.addFocusListener(this);

        tf.addMouseWheelListener(this);

        V2CInputMap.interceptNormalKeyForTextComponent(this);
        // A DIALOGTABLE instance uses the thread list's key-binding name.
        V2CInputMap.setKeyBind(this, 1,
                               slPopupMenuName[iType==DIALOGTABLE ? TABLE : iType]);

        restoreState(sName);
        // With Migemo restored on, input methods start off, the same as setMigemo(true) would
        // leave them.
        if (bMigemo)
            tf.enableInputMethods(false);
    }

    void restoreState(String sName)
    {
        V2CProperty vProp = V2CMain.getUserProperty();

        // With no stored value, every flag keeps its default of false.
        V2CPackedPropValue vPack = vProp.getPackedValue(sCondKey);
        if (vPack!=null) {
            // When 'J' is set, And, Case, Or and RegExp are not read and keep their current
            // values; Or is honoured only when And is off, so And wins if both were stored.
            if (vPack.getBoolean('J'))
                bMigemo = true;
            else {
                bAnd = vPack.getBoolean('A');
                bCaseSensitive = vPack.getBoolean('C');
                bOr = (bAnd==false && vPack.getBoolean('O'));
                bRegExp = vPack.getBoolean('R');
            }

            bMessageBodyOnly = vPack.getBoolean('M');
            bRealTime = vPack.getBoolean('T');
        }
    }

    void saveState()
    {
        V2CPackedPropValue vPack = new V2CPackedPropValue();

        // Mirrors restoreState: in Migemo mode only 'J' is written, and the four other flags are
        // not stored.
        if (bMigemo)
            vPack.setBoolean('J', bMigemo);
        else {
            vPack.setBoolean('A', bAnd);
            vPack.setBoolean('C', bCaseSensitive);
            vPack.setBoolean('O', bOr);
            vPack.setBoolean('R', bRegExp);
        }

        vPack.setBoolean('M', bMessageBodyOnly);
        vPack.setBoolean('T', bRealTime);

        V2CProperty vProp = V2CMain.getUserProperty();
        vProp.putPackedValue(sCondKey, vPack);
    }

    public void cut(String sKind)
    {
        jtfSearchWords.cut();
    }

    public void copy(String sKind)
    {
        jtfSearchWords.copy();
    }

    public void paste(String sKind)
    {
        jtfSearchWords.paste();
    }

    /**
     * The removal fires removeUpdate, so changedUpdate runs and, in real-time mode, refilters with
     * the empty text.
     */
    public void clear(String sKind)
    {
        Document vDoc = jtfSearchWords.getDocument();
        try {
            // All
            vDoc.remove(0, vDoc.getLength());
        } catch (BadLocationException vEx) {
            // ignore
        }
    }

    public void selectAll(String sKind)
    {
        jtfSearchWords.selectAll();
    }

    /**
     * Looks in the launcher's application directory first (launcher starts only, not on a Mac),
     * then in the V2C directory, then on UNIX in /usr/share/migemo/migemo-dict. Both flags make it
     * run at most once until a caller clears the tried flag.
     */
    void loadMigemoDictionary()
    {
        if (bMigemoDictLoaded || bLoadMigemoDictTried)
            return;
        bLoadMigemoDictTried = true;

        String sDict;
        if (V2CApp.isWinType())
            sDict = "lib\\migemo\\migemo-dict";
        else
            sDict = "lib/migemo/migemo-dict";

        File vFile = null;
        if (V2CLauncher.startedByLauncher() && !V2CApp.isMacintosh()) {
            vFile = new File(V2CLauncher.getApplicationDir(), sDict);
            if (!vFile.exists())
                vFile = null;
        }

        if (vFile==null)
            vFile = new File(V2CLocalFileHandler.getV2CDir(), sDict);

        boolean bExists = vFile.isFile() && vFile.canRead();
        if (!bExists && V2CApp.isUNIX()) {
            vFile = new File("/usr/share/migemo/migemo-dict");
            bExists = vFile.isFile() && vFile.canRead();
        }

        if (bExists) {
            // The field is coloured and painted at once so the load colour shows before the
            // blocking load; afterwards the default background is set, whatever colour was there
            // before.
            bMigemoDictLoaded = true;
            setISearchColor(3);
            jtfSearchWords.paintImmediately(0, 0, jtfSearchWords.getWidth(), jtfSearchWords.getHeight());
            long lStart = System.currentTimeMillis();
            Migemo.loadDictionary(vFile);
            V2CMain.setMessage("Migemo用辞書読み込み完了： " + (System.currentTimeMillis() - lStart) + " ms");
            setISearchColor(0);
        }
        else {
            V2CMain.setErrorMessage("Migemo用の辞書（migemo-dict）が存在しません");
        }
    }

    void startISearch(V2CThreadPanel tpThreadPanel, boolean bMigemoISearch)
    {
        // Starting on another panel first ends the search on the previous one.
        if (tpISearchThreadPanel!=null && tpThreadPanel!=tpISearchThreadPanel)
            // 以前のpanelに終了を通知する
            tpISearchThreadPanel.endISearch(false);
        tpISearchThreadPanel = tpThreadPanel;

        JTextField tf = jtfSearchWords;

        // インクリメンタルサーチ開始時に辞書読み込み。
        if (bMigemoISearch && !bInISearch) {
            bLoadMigemoDictTried = false;
            loadMigemoDictionary();
            bInMigemo = true;
            tf.getInputContext().endComposition();
            tf.enableInputMethods(false);
        }

        bInISearch = true;
        sLastText = tf.getText();
        // Clears the field without firing changedUpdate, after saving the old text for endISearch.
        setString("", true);
        setISearchColor(bInMigemo ? 2 : 1);
    }

    void setISearchColor(int iType)
    {
        Color colBG;

        switch (iType) {
            case 1:
                colBG = new Color(0xf0fff0);
                break;
            case 2:
                colBG = new Color(0xf0f0ff);
                break;
            case 3:
                colBG = new Color(0xffffc0);
                break;
            default:
                colBG = cDefaultBG;
        }

        jtfSearchWords.setBackground(colBG);
    }

    void setNormalColor()
    {
        jtfSearchWords.setBackground(bRegExpError ? new Color(0xff7f7f) : cDefaultBG);
    }

    void endISearch(V2CThreadPanel tpThreadPanel)
    {
        // A null argument means the field ends the search itself (focus loss, popup, panel switch)
        // and must tell the panel. A non-null argument means that panel is ending, and the call is
        // ignored unless it is the current one.
        boolean bMyOwn = (tpThreadPanel==null);

        if (bMyOwn) {
            tpThreadPanel = tpISearchThreadPanel;
            if (tpThreadPanel==null)
                return;
        }
        else {
            if (tpThreadPanel!=tpISearchThreadPanel)
                return;
        }

        // Cleared before the panel is told, so a nested call with the same panel returns early.
        tpISearchThreadPanel = null;

        JTextField tf = jtfSearchWords;

        if (bInMigemo) {
            // Input methods come back on only if persistent Migemo is off.
            if (!bMigemo)
                tf.enableInputMethods(true);
            bInMigemo = false;
        }

        setString(sLastText, true);
        bInISearch = false;

        if (bMyOwn)
            tpThreadPanel.endISearch(false);

        // setNormalColor runs first, because checkRegExp recolours only when the error state
        // changes and would leave the search colour in place.
        setNormalColor();
        if (bRegExp)
            checkRegExp();
        else
            bRegExpError = false;
    }

    void checkISearch()
    {
        // Ends the search once the user has switched to a different thread panel.
        if (bInISearch && tpISearchThreadPanel!=null && tpISearchThreadPanel!=V2CThreadPanel.getActivePanel())
            endISearch(null);
    }

    void setCondition(String sWords, boolean bRegExp, boolean bCaseSensitive,
                      boolean bAnd, boolean bOr)
    {
        setCondition(sWords, bRegExp, bCaseSensitive, bAnd, bOr, false);
    }

    void setCondition(String sWords, boolean bRegExp, boolean bCaseSensitive,
                      boolean bAnd, boolean bOr, boolean bMessageOnly)
    {
        setString(sWords, true);

        this.bCaseSensitive = bCaseSensitive;
        this.bAnd = bAnd;
        // And takes precedence, so Or is stored only when And is false; Migemo is turned off, and
        // setRegExp comes last so its check uses the new words and flags.
        this.bOr = (!bAnd && bOr);

        bMigemo = false;
        this.bMessageBodyOnly = bMessageOnly;
        setRegExp(bRegExp);
    }

    void setString(String sWords, boolean bAddHistory)
    {
        // The flag only decides whether the document events from setText are ignored; it is reset
        // afterwards so later typing is handled.
        bIgnoreTextChange = bAddHistory;
        JTextField tf = jtfSearchWords;

        // Any open composition is ended first so uncommitted input does not stay in the field.
        InputContext ctx = tf.getInputContext();
        if (ctx!=null)
            ctx.endComposition();

        tf.setText(sWords);

        bIgnoreTextChange = false;
    }

    String getString()
    {
        String sString = getStringForSave();
        
        // In Migemo mode the typed text becomes a pattern through Migemo.lookup, which is why
        // isRegExp reports true then; getStringForSave always gives the raw text.
        if (bMigemo) {
            loadMigemoDictionary();
            return Migemo.lookup(sString);
        }
        else
            return sString;
    }

    String getStringForSave()
    {
        JTextField vTF = jtfSearchWords;
        return vTF.getText();
    }

    void toggleMigemo()
    {
        // On Windows, turning Migemo on while the field has focus is deferred to ToggleMigemo,
        // which moves focus away and back.
        if (!bMigemo && V2CApp.isWinType() && jtfSearchWords.hasFocus()) {
            // フォーカスを一旦パネルへ移してから、invokeLater()でテキストフィールドに戻す
            SwingUtilities.invokeLater(new ToggleMigemo());
        }
        else
            setMigemo(!bMigemo);
    }

    void setMigemo(boolean b)
    {
        if (b==bMigemo)
            return;

        bMigemo = b;

        // Retries of the dictionary load are allowed again, and the field is cleared without
        // firing changedUpdate.
        bLoadMigemoDictTried = false;
        setString("", true);
        // During incremental search input methods are left alone; endISearch sets them from
        // bMigemo.
        if (!bInISearch)
            jtfSearchWords.enableInputMethods(!b);
    }

    boolean isMigemo()
    {
        return bMigemo;
    }

    boolean isInMigemoMode()
    {
        // During incremental search this reports the search's own mode, otherwise persistent
        // Migemo.
        return bInISearch ? bInMigemo : bMigemo;
    }

    void setRegExp(boolean bRE)
    {
        bRegExp = bRE;

        // During incremental search or Migemo the colour is not touched here, since those modes
        // set it themselves.
        if (!bInISearch && !bMigemo) {
            if (bRE)
                checkRegExp();
            else {
                bRegExpError = false;
                setNormalColor();
            }
        }
    }

    boolean isRegExp()
    {
        // The Migemo getters override the stored flags: regexp true, case, And and Or false, while
        // the stored values stay unchanged.
        return bMigemo ? true : bRegExp;
    }

    void setCaseSensitive(boolean b)
    {
        bCaseSensitive = b;
    }

    boolean isCaseSensitive()
    {
        return bMigemo ? false : bCaseSensitive;
    }

    boolean isAnd()
    {
        return bMigemo ? false : bAnd;
    }

    void setAnd(boolean b)
    {
        // And and Or exclude each other: turning one on clears the other, turning one off leaves
        // the other.
        bAnd = b;
        if (b && bOr)
            bOr = false;
    }

    boolean isOr()
    {
        return bMigemo ? false : bOr;
    }

    void setOr(boolean b)
    {
        bOr = b;
        if (b && bAnd)
            bAnd = false;
    }

    void setMessageBodyOnly(boolean b)
    {
        bMessageBodyOnly = b;
    }

    boolean isMessageBodyOnly()
    {
        return bMessageBodyOnly;
    }

    void setRealTime(boolean b)
    {
        bRealTime = b;
    }

    boolean isRealTime()
    {
        return bRealTime;
    }

    void requestFocusToTextField()
    {
        jtfSearchWords.requestFocusInWindow();
    }

    void setComponentSize()
    {
        V2CToolBarComponentSettingPanel vPanel
            = new V2CToolBarComponentSettingPanel(nWidth, getMinimumWidth());

        if (!vPanel.showDialog())
            return;

        V2CProperty vConfig = V2CMain.getUserProperty();

        int iWidth = vPanel.getFixedWidth();
        int iMinimumWidth = getMinimumWidth();

        // For example, if getMinimumWidth returns 110 and 80 is entered, 110 is used.
        if (iWidth<iMinimumWidth)
            iWidth = iMinimumWidth;

        // An unchanged width returns before anything is stored or laid out again.
        if (iWidth==nWidth)
            return;

        nWidth = iWidth;
        vConfig.putInt(sWidthKey, iWidth);

        // The enclosing toolbar is revalidated so the new width takes effect.
        invalidate();

        V2CToolBar tbToolBar = (V2CToolBar)SwingUtilities.getAncestorOfClass(V2CToolBar.class, this);
        if (tbToolBar!=null) {
            tbToolBar.revalidate();

            tbToolBar.repaint();
        }
    }

    final void filter()
    {
        // Explicit filtering passes false, false, while changedUpdate's real-time path passes
        // true, true; TREE is not handled here.
        if (iType==TABLE) {
            V2CListTable vTable = V2CListTable.getActiveTable();
            if (vTable!=null)
                vTable.filterTitle(this, false, false);
        }
        else if (iType==DISPLAY) {
            V2CThreadPanel tpPanel = V2CThreadPanel.getActivePanel();
            if (tpPanel!=null)
                tpPanel.filterRes(this, false, false);
        }
        else if (iType==DIALOGTABLE) {
            if (vDialogBoardList!=null)
                vDialogBoardList.filterTitle(this, false, false);
        }
    }

    void resetDisplay()
    {
        if (iType==TABLE) {
            V2CListTable vTable = V2CListTable.getActiveTable();
            if (vTable!=null)
                vTable.resetDisplay();
        }
        else if (iType==DISPLAY) {
            V2CThreadPanel tpPanel = V2CThreadPanel.getActivePanel();
            if (tpPanel!=null)
                tpPanel.resetDisplay();
        }
        else if (iType==DIALOGTABLE) {
            if (vDialogBoardList!=null)
                vDialogBoardList.resetDisplay();
        }
    }

    void doWebThreadSearch()
    {
        // Only the thread list searches the web, always with the first configured entry; getString
        // applies Migemo expansion.
        if (iType!=TABLE)
            return;

        String sSearch = this.getString();
        if (sSearch.length()==0)
            return;

        ArrayList vEntries = V2CWebSearchEntry.getEntries();
        if (vEntries.size()==0)
            return;

        V2CWebSearchItem vItem = V2CWebSearchItem.createItem(
            (V2CWebSearchEntry)vEntries.get(0), sSearch);
        if (vItem==null)
            return;

        V2CWebSearchList.openWebSearchList(vItem, true);
    }

    void findNext(boolean bForward)
    {
        // TREE goes through the static V2CTree.findNext rather than an active component.
        if (iType==TREE) {
            V2CTree.findNext(this, bForward);
        }
        else if (iType==TABLE) {
            V2CListTable vTable = V2CListTable.getActiveTable();
            if (vTable==null)
                return;
            vTable.searchTitle(this, bForward);
        }
        else if (iType==DISPLAY) {
            V2CThreadPanel tpPanel = V2CThreadPanel.getActivePanel();
            if (tpPanel==null)
                return;
            tpPanel.searchRes(this, bForward);
        }
        else if (iType==DIALOGTABLE) {
            if (vDialogBoardList!=null)
                vDialogBoardList.searchTitle(this, bForward);
        }
    }

    abstract int getMinimumWidth();

    class PopupListener extends V2CPopupListener
    {
        PopupListener(String sName, Component vComp)
        {
            super(sName, vComp);
        }

        void setupAction(MouseEvent vEvent)
        {
            // Syncs the toggle actions before the menu shows; And, Or and real-time only apply off
            // the tree, and body-only only to the display.
            V2CAction.setSelected("ToggleRegExp", bRegExp);
            V2CAction.setSelected("ToggleCaseSens", bCaseSensitive);

            if (iType!=TREE) {
                V2CAction.setSelected("ToggleAndFilter", bAnd);
                V2CAction.setSelected("ToggleOrFilter", bOr);
                V2CAction.setSelected("ToggleRealTime", bRealTime);
            }

            if (iType==DISPLAY) {
                V2CAction.setSelected("ToggleMessageBodyOnly", bMessageBodyOnly);

                // Opening the menu on the display ends any incremental search.
                endISearch(null);
            }

            V2CAction.setSelected("ToggleMigemo", bMigemo);

            jtfSearchWords.requestFocusInWindow();
        }
    }

    void checkRegExp()
    {
        if (!bRegExp)
            return;

        boolean bError = false;

        // Uses getString, so in Migemo mode the lookup result is compiled; words are split when
        // And or Or is on, and each is compiled with the current case flag.
        String sSource = this.getString();
        String[] sWords = V2CMiscUtil.turnStringToArray(sSource,
                                                        bAnd || bOr);

        if (sWords!=null && sWords.length>0)
            for (int i=0;i<sWords.length;i++) {
                try {
                    if (bCaseSensitive)
                        Pattern.compile(sWords[i]);
                    else
                        Pattern.compile(sWords[i], Pattern.CASE_INSENSITIVE);
                }
                catch (PatternSyntaxException vEx) {
                    // The first bad word, such as "(bar", is enough to mark an error.
                    bError = true;
                    break;
                }
            }

        // Recolours only when the error state flips.
        if (bError!=bRegExpError) {
            bRegExpError = bError;
            setNormalColor();
        }
    }

    public void insertUpdate(DocumentEvent vDocEvent)
    {
        // Inserts, removals and attribute changes all go to the same handler.
        changedUpdate(vDocEvent);
    }

    public void removeUpdate(DocumentEvent vDocEvent)
    {
        changedUpdate(vDocEvent);
    }

    public void changedUpdate(DocumentEvent vDocEvent)
    {
        // Text set from code is skipped first, then uncommitted IME text, before either path runs.
        if (bIgnoreTextChange) {
            return;
        }

        if (nCommittedCharacterCount!=nCombinedCharacterCount) {
            // IME変換中は無視する
            return;
        }

        if (bInISearch) {
            // During incremental search the raw field text goes to the searched panel, not
            // Migemo-expanded and without a regexp check.
            if (tpISearchThreadPanel!=null)
                tpISearchThreadPanel.iSearchStringChanged(jtfSearchWords.getText());
        }
        else {
            checkRegExp();

            // Real-time filtering is skipped while the pattern is invalid, so a half-typed regexp
            // does not filter.
            if (bRealTime && !bRegExpError) {
                // リアルタイムでパネルの内容を更新する

                if (iType==TABLE) {
                    V2CListTable vTable = V2CListTable.getActiveTable();
                    if (vTable!=null)
                        vTable.filterTitle(this, true, true);
                }
                else if (iType==DISPLAY) {
                    V2CThreadPanel tpPanel = V2CThreadPanel.getActivePanel();
                    if (tpPanel!=null)
                        tpPanel.filterRes(this, true, true);
                }
                else if (iType==DIALOGTABLE) {
                    if (vDialogBoardList!=null)
                        vDialogBoardList.filterTitle(this, true, true);
                }
            }
        }
    }

    public void inputMethodTextChanged(InputMethodEvent vEvent)
    {
        // Records the counts that changedUpdate compares to find an active composition.
        nCommittedCharacterCount = vEvent.getCommittedCharacterCount();

        AttributedCharacterIterator vText = vEvent.getText();
        if (vText!=null) {
            nCombinedCharacterCount =
                vText.getEndIndex() - vText.getBeginIndex();
        }
        else
            nCombinedCharacterCount = 0;
    }

    public void caretPositionChanged(InputMethodEvent vEvent)
    {
    }

    public void showPopupMenuByKB(ActionEvent event) {
        mlPopupListener.showPopup(jtfSearchWords);
    }

    public void focusGained(FocusEvent vFocusEvent) {
    }

    public void focusLost(FocusEvent vFocusEvent) {
        // Only a permanent focus loss ends incremental search.
        if (!vFocusEvent.isTemporary())
            endISearch(null);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        // A positive rotation (wheel toward the user) searches forward, a negative one backward.
        findNext(e.getWheelRotation()>0);
    }

    /**
     * Runs in two passes. The first turns Migemo on, takes focus into the panel and posts itself
     * again; the second gives focus back to the field and makes the panel unfocusable. A new
     * instance is made for each toggle, so bFirst starts true each time.
     */
    private class ToggleMigemo implements Runnable
    {
        boolean bFirst = true;

        public void run()
        {
            if (bFirst) {
                bFirst = false;
                setMigemo(true);
                setFocusable(true);
                requestFocusInWindow();
                SwingUtilities.invokeLater(this);
            }
            else {
                jtfSearchWords.requestFocusInWindow();
                setFocusable(false);
            }
        }
    }
}
