/*
 * Collects what a script command needs from the place it was invoked, and gathers what the script
 * asks the application to do in return. The constructor resolves the invoking component, the
 * thread panel, the response under the pointer, the selected text and the links. It freezes them
 * in final fields that the public getters expose. While the script runs, public setters record
 * requested results such as popup or response-pane text, status bar and clipboard text, filters,
 * multi-level popups, a jump target and write-panel text. popup() turns those requests into UI
 * work on the Swing event thread, and resetBeforeRedirect() returns the requests to their
 * defaults.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public final class V2CScriptContext {

    private final String sArgLine;
    private final String[] slArgs;
    private final V2CExtCommand vExtCommand;
    private final V2CAbstractThreadPanel vAbstractThreadPanel;
    private final boolean bThreadPanel;
    private final V2CScriptRes vScriptRes;
    private final V2CScriptThread vScriptThread;
    private final Point vMouseLocation, pPopupPoint;
    /**
     * Display-order and checked response arrays read from the panel at construction;
     * setFilteredResIndex writes the separate ilFilteredRes field, so getFilteredResIndex keeps
     * returning this snapshot.
     */
    private final int[] ilFilteredRes0;
    private final int[] ilCheckedRes0;
    private final String sSelText;
    private final V2CScriptLink vScriptLink;
    private final V2CScriptLink[] vlScriptLink;

    //--

    private String sStatusBarText;
    private String sClipboardText;
    private String sPopupText;
    private String sPopupID;
    private boolean bHTML;
    private boolean bResPane;
    private String sTabTitle;
    private boolean bCurrentTab;
    private boolean bKeepOnLinkClick;
    private boolean bDefCloseOnExit;
    private boolean bCloseOnExit;
    /**
     * Records that the script chose close-on-exit itself, so a default passed later to
     * setDefaultCloseOnMouseExit does not override that choice.
     */
    private boolean bCloseOnExitSet;
    private boolean bRedirectURL;
    /**
     * bRedirectURL holds the script's current request, and resetBeforeRedirect moves it into
     * bRedirectURL0, which is the value isRedirectingURL reports.
     */
    private boolean bRedirectURL0;
    private boolean bTrapFormSubmission;
    private boolean bPopupFocusable;
    private V2CHTMLPane vHTMLPane;
    private int nMaxPopupWidth;
    private V2CScriptRes[] lPopupRes;
    private int[] ilPopupRes;
    private V2CScriptRes[] lFilteredRes;
    private int[] ilFilteredRes;
    /**
     * Integer.MIN_VALUE means no jump was requested; setResToJump, resetBeforeRedirect and popup()
     * all use this sentinel.
     */
    private int iResToJump = Integer.MIN_VALUE;
    private String sPostMessage;
    private boolean bInsertToPostMessage;

    //--

    /**
     * コンストラクタ
     */
    V2CScriptContext(
        String _sArgLine, V2CExtCommand _vExtCommand,
        ActionEvent event, boolean bPopupMenu,
        boolean bTextComponentSelText,
        boolean bCollectLinks
    ) {
        // A null argument line becomes empty, and an empty line yields a zero-length argument
        // array instead of being split.
        if (_sArgLine == null)
            _sArgLine = "";

        sArgLine = _sArgLine;
        slArgs = (_sArgLine.length() > 0)
            ? V2CMiscUtil.splitCommand(_sArgLine) : new String[0];
        vExtCommand = _vExtCommand;

        // マウス座標の取得

        vMouseLocation = V2CSwingUtil.getMouseLocationOnScreen(null);

        // イベント発生元のスレッドパネルを取得

        boolean bGlobalCommand = _vExtCommand.isGlobalCommand();
        // The source is looked up in order: the action's invoker, then a gesture event's
        // component, then, for a global command only, the active thread panel; it stays null if
        // none applies.
        Component source = (event != null) ? V2CAction.getInvoker(event) : null;
        if (source == null && event instanceof V2CGestureActionEvent)
            source = ((V2CGestureActionEvent)event).getComponent();
        if (source == null && bGlobalCommand)
            source = V2CThreadPanel.getActivePanel();
        V2CAbstractThreadPanel vAbstractThreadPanel;
        // The local bThreadPanel means the source itself was a thread panel and decides below
        // whether a response is looked up at the action point; the field of the same name instead
        // says whether the resolved panel is a V2CThreadPanel.
        boolean bThreadPanel = false, bWTPanel = false;
        if (source instanceof V2CAbstractThreadPanel) {
            vAbstractThreadPanel = (V2CAbstractThreadPanel)source;
            bThreadPanel = true;
        } else
        if (source instanceof V2CWriteMessagePanel) {
            // A write-message source is mapped to the thread panel its write panel belongs to.
            vAbstractThreadPanel =
                ((V2CWriteMessagePanel)source).getWritePanel()
                    .getThreadPanel();
            bWTPanel = true;
        } else {
            // With no panel-like source, a caller reading selection from a plain text component
            // gets no thread panel; otherwise the active thread panel is used.
            if (bTextComponentSelText)
                vAbstractThreadPanel = null;
            else
                vAbstractThreadPanel = V2CThreadPanel.getActivePanel();
        }
        this.vAbstractThreadPanel = vAbstractThreadPanel;
        this.bThreadPanel = vAbstractThreadPanel instanceof V2CThreadPanel;

        // スレッド

        V2CScriptThread vScriptThread;
        this.vScriptThread = vScriptThread =
            V2CScriptThread.createScriptThread(
                vAbstractThreadPanel
            );

        // レス

        V2CScriptRes vScriptRes;
        Point pPopupPoint = null;
        int[] ilFilteredRes0 = null;
        int[] ilCheckedRes0 = null;
        if (vAbstractThreadPanel == null) {
            vScriptRes = null;
        } else {
            // A global command has no action point, so its popup origin is the panel's top-left
            // corner and its response is the panel's selected one.
            if (bGlobalCommand)
                pPopupPoint = new Point(0, 0);
            else
                pPopupPoint = vAbstractThreadPanel.getActionPoint(
                                event, bPopupMenu);

            // Only a global command or a thread-panel source looks up a response; a write-message
            // source leaves vScriptRes null but still reads the index arrays.
            if (bGlobalCommand || bThreadPanel) {
                V2CResItem vResItem = null;
                if (bGlobalCommand)
                    vResItem = vAbstractThreadPanel.getSelectedRes();
                else {
                    pPopupPoint = vAbstractThreadPanel.getActionPoint(
                                    event, bPopupMenu);
                    // The response is found from the y coordinate of the action point alone; a
                    // null point leaves no response.
                    if (pPopupPoint != null)
                        vResItem = vAbstractThreadPanel.getResItemAt(pPopupPoint.y);
                }
                if (vResItem != null)
                    vScriptRes = V2CScriptRes.createScriptRes(
                                            vResItem, vScriptThread);
                else
                    vScriptRes = null;
            } else
                vScriptRes = null;
            ilFilteredRes0 = vAbstractThreadPanel.getDisplayIndexArray();
            ilCheckedRes0 = vAbstractThreadPanel.getCheckedResArray();
        }
        this.vScriptRes = vScriptRes;
        this.ilFilteredRes0 = ilFilteredRes0;
        this.ilCheckedRes0 = ilCheckedRes0;

        // ポップアップのデフォルトの表示位置

        if (pPopupPoint != null) {
            // The action point is relative to the panel and is converted to screen coordinates in
            // place; without any point the popup falls back to screen origin (0,0).
            if (vAbstractThreadPanel != null)
                SwingUtilities.convertPointToScreen(pPopupPoint, vAbstractThreadPanel);
        } else {
            pPopupPoint = new Point(0, 0);
        }
        this.pPopupPoint = pPopupPoint;

        // 選択範囲を拾う

        String sSelText = null;
        V2CScriptLink vScriptLink = null;
        // Selected text and the single link are exclusive: a selected-text command never fills the
        // link, and a plain JTextComponent's selection is read only when the caller allowed it.
        if (_vExtCommand.isSelTextCommand()) {
            if (source instanceof V2CAbstractThreadPanel)
                sSelText = ((V2CAbstractThreadPanel)source).getSelText();
            else
            if (source instanceof V2CWriteMessagePanel)
                sSelText = ((V2CWriteMessagePanel)source).getSelectedText();
            else
            if (bTextComponentSelText && source instanceof JTextComponent)
                sSelText = ((JTextComponent)source).getSelectedText();
        } else
        if (_vExtCommand.isLinkCommand()) {
            String sURL = _vExtCommand.getExecURL();
            // A URL fixed by the command takes precedence over the link at the action point of a
            // thread-panel source.
            if (sURL == null && source instanceof V2CAbstractThreadPanel) {
                sURL = ((V2CAbstractThreadPanel)source)
                    .getActionLinkString(!bPopupMenu);
            }
            if (sURL != null)
                vScriptLink = new V2CScriptLink(sURL);
        }
        this.sSelText = sSelText;
        this.vScriptLink = vScriptLink;

        // リンクコレクション (スレッドパネルまたは画像キャッシュリストが前提)

        if (bCollectLinks && _vExtCommand.isLinkCommand()) {
            V2CScriptLink[] vlScriptLink = null;
            if (source instanceof V2CAbstractThreadPanel) {
                String[] lURL = ((V2CAbstractThreadPanel)source)
                    .getLinkURLStringInSelectedText();
                if (lURL != null && lURL.length > 0) {
                    int nURL = lURL.length;
                    vlScriptLink = new V2CScriptLink[nURL];
                    for (int i = 0; i < nURL; ++i)
                        vlScriptLink[i] = new V2CScriptLink(lURL[i]);
                }
            } else
            if (source instanceof V2CImageCacheList) {
                V2CLink[] lLink = ((V2CImageCacheList)source)
                    .getSelectedLinks();
                if (lLink != null && lLink.length > 0) {
                    // Null links and links without a URL are skipped while j counts the kept ones;
                    // for example, 3 selected links whose second has no URL give j = 2 and a
                    // trimmed array of length 2, and 0 kept links give null.
                    int nLink = lLink.length, i = 0, j = 0;
                    vlScriptLink = new V2CScriptLink[nLink];
                    for (; i < nLink; ++i) {
                        V2CLink vLink = lLink[i];
                        if (vLink != null) {
                            URL url = vLink.getURL();
                            if (url != null)
                                vlScriptLink[j++] = new V2CScriptLink(url);
                        }
                    }
                    if (j > 0) {
                        if (j < nLink) {
                            V2CScriptLink[] l = vlScriptLink;
                            vlScriptLink = new V2CScriptLink[j];
                            System.arraycopy(l, 0, vlScriptLink, 0, j);
                        }
                    } else {
                        vlScriptLink = null;
                    }
                }
            }
            this.vlScriptLink = vlScriptLink;
        } else {
            this.vlScriptLink = null;
        }
    }

    /**
     * 引数行の取得
     */
    public String getArgLine() { return sArgLine; }

    /**
     * 引数の分割
     */
    public String[] getArgs() { return slArgs; }

    /**
     * レスの取得
     */
    public V2CScriptRes getRes() { return vScriptRes; }

    /**
     * スレッドの取得
     */
    public V2CScriptThread getThread() { return vScriptThread; }

    /**
     * マウス座標の取得
     */
    public Point getMousePos() { return vMouseLocation; }

    /**
     * 選択範囲の取得
     */
    public String getSelText() { return sSelText; }

    /**
     * リンクの取得
     */
    public V2CScriptLink getLink() { return vScriptLink; }

    /**
     * 選択範囲内のリンク一覧の取得
     */
    public V2CScriptLink[] getLinks() { return vlScriptLink; }

    /**
     * 表示中のレス番号配列の取得
     */
    public int[] getFilteredResIndex() { return ilFilteredRes0; }

    /**
     * チェックされたレス番号配列の取得
     */
    public int[] getCheckedResIndex() { return ilCheckedRes0; }

    /**
     * ポップアップまたはレス表示欄のテキストの設定
     */
    private void setResultText(
        String s, boolean _bHTML, boolean _bResPane
    ) {
        // Popup and response-pane output share one text field, so the last of these setters called
        // decides both the text and where it is shown.
        sPopupText = s;
        bHTML = _bHTML;
        bResPane = _bResPane;
    }

    public void setPopupText(String s) { setResultText(s, false, false); }
    public void setPopupHTML(String s) { setResultText(s, true, false); }

    public void setResPaneText(String s, String sTitle)
        { setResPaneText(s, sTitle, true); }
    public void setResPaneText(
        String s, String sTitle, boolean bNewTab
    ) {
        // The flag is stored inverted, and popup() inverts it back into bNewTab when opening the
        // tab; the two-argument overloads open a new tab.
        bCurrentTab = !bNewTab;
        sTabTitle = sTitle;
        setResultText(s, false, true);
    }
    public void setResPaneHTML(String s, String sTitle)
        { setResPaneHTML(s, sTitle, true); }
    public void setResPaneHTML(
        String s, String sTitle, boolean bNewTab
    ) {
        bCurrentTab = !bNewTab;
        sTabTitle = sTitle;
        setResultText(s, true, true);
    }

    public void setPopupID(String s) { sPopupID = s; }
    /**
     * Returns a fresh script popup handle when a text popup with this ID currently exists, else
     * null.
     */
    public V2CScriptPopup getPopupOfID(String s)
        { return V2CTextPopup2.containsID(s) ? new V2CScriptPopup() : null; }

    /**
     * Stored inverted as a keep-open flag, which popup() hands to the interpreter's setRedirect.
     */
    public void setCloseOnLinkClick(boolean b) { bKeepOnLinkClick = !b; }
    public void setCloseOnMouseExit(boolean b) { bCloseOnExitSet = true; bCloseOnExit = b; }
    public void setDefaultCloseOnMouseExit(boolean b) {
        bDefCloseOnExit = b;
        // The default applies only while the script has not called setCloseOnMouseExit since the
        // last reset; it is also restored by resetBeforeRedirect.
        if (!bCloseOnExitSet)
            bCloseOnExit = b;
    }
    public void setRedirectURL(boolean b) { bRedirectURL = b; }
    boolean isRedirectingURL() { return bRedirectURL0; }
    public void setTrapFormSubmission(boolean b) { bTrapFormSubmission = b; }
    boolean getTrapFormSubmission() { return bTrapFormSubmission; }
    public void setPopupFocusable(boolean b) { bPopupFocusable = b; }

    public void setMaxPopupWidth(int n) { nMaxPopupWidth = n; }
    /**
     * Returns the width stored by setMaxPopupWidth(int); 0 is the value after a reset.
     */
    int setMaxPopupWidth() { return nMaxPopupWidth; }

    void setOriginalPopup(V2CHTMLPane htmlPane) { vHTMLPane = htmlPane; }
    void clearOriginalPopup() { vHTMLPane = null; }
    public void closeOriginalPopup() { closeOriginalPanel(); }
    public void closeOriginalPanel() {
        // The field is cleared at once so a second call does nothing; the closing itself runs
        // later as a privileged action on the event thread.
        final V2CHTMLPane htmlPane = vHTMLPane;
        if (htmlPane != null) {
            vHTMLPane = null;
            V2CScriptApp.performPrivilegedEDTActionLater(new Runnable() {
                public void run() {
                    V2CTextPanel textPanel =
                        (V2CTextPanel)SwingUtilities.getAncestorOfClass(
                                        V2CTextPanel.class, htmlPane);
                    // A pane inside a text panel is closed by removing that tab from the display
                    // pane; otherwise its window is disposed unless it is a JFrame, so a main
                    // frame is never closed here.
                    if (textPanel != null)
                        V2CMain.getDisplayPane().removePanel(textPanel);
                    else {
                        Window window =
                            SwingUtilities.getWindowAncestor(htmlPane);
                        if (window != null && !(window instanceof JFrame))
                            window.dispose();
                    }
                }
            });
        }
    }

    /**
     * 状態のリセット
     */
    void resetBeforeRedirect() {
        // Clears every requested result and popup option, restores close-on-exit to the stored
        // default, and moves the pending redirect request into bRedirectURL0 before clearing it.
        sStatusBarText = sClipboardText = sPopupText = sPopupID = null;
        bHTML = bResPane = false;
        sTabTitle = null;
        bCurrentTab = false;
        lPopupRes = null;
        ilPopupRes = null;
        iResToJump = Integer.MIN_VALUE;
        sPostMessage = null;
        nMaxPopupWidth = 0;
        bKeepOnLinkClick = false;
        bCloseOnExit = bDefCloseOnExit;
        bCloseOnExitSet = false;
        bRedirectURL0 = bRedirectURL;
        bRedirectURL = false;
        bTrapFormSubmission = false;
        bPopupFocusable = false;
    }

    //--

    /**
     * コマンドのラベルを取得
     */
    public String getCommandLabel() { return vExtCommand.getLabel(); }

    /**
     * ステータスバーのテキストを設定
     */
    public void setStatusBarText(String text) { sStatusBarText = text; }

    /**
     * クリップボードのテキストを設定
     */
    public void setClipboardText(String text) { sClipboardText = text; }

    /**
     * 多段ポップアップするためのレス番号配列を設定
     */
    public void setPopupResIndex(int[] lints) { ilPopupRes = lints; }

    /**
     * 多段ポップアップするためのレス配列を設定
     */
    public void setPopupRes(V2CScriptRes[] reses) { lPopupRes = reses; }

    /**
     * フィルタするためのレス番号配列を設定
     */
    public void setFilteredResIndex(int[] lints) { ilFilteredRes = lints; }

    /**
     * フィルタするためのレス配列を設定
     */
    public void setFilteredRes(V2CScriptRes[] reses) { lFilteredRes = reses; }

    /**
     * ジャンプするレス番号を設定
     */
    public void setResToJump(V2CScriptRes res) {
        // A null response maps to the no-jump sentinel.
        setResIndexToJump(res == null ? Integer.MIN_VALUE : res.getIndex());
    }
    public void setResIndexToJump(int index) { iResToJump = index; }

    /**
     * 書込パネルのメッセージを設定
     */
    public void setPostMessage(String text) {
        // The flag set here and in insertToPostMessage tells openWritePanelAndInsertText whether
        // to replace or insert; only the last call counts.
        sPostMessage = text;
        bInsertToPostMessage = false;
    }

    /**
     * 書込パネルのメッセージに挿入
     */
    public void insertToPostMessage(String text) {
        sPostMessage = text;
        bInsertToPostMessage = true;
    }

    /**
     * V2CScriptRes配列からインデックス配列へ変換
     */
    private static int[] createIndexArrayFromResArray(
        V2CScriptRes[] resarray,
        int[] indexarray
    ) {
        // When an index array is given it wins over the response array and is compacted in place,
        // dropping negative entries, so the caller's array is overwritten; otherwise indices are
        // taken from the non-null responses.
        int nIndex;
        if (indexarray != null) {
            int nAllIndex = indexarray.length, nAddIndex;
            for (nAddIndex = nIndex = 0; nAddIndex < nAllIndex; ++nAddIndex) {
                int index = indexarray[nAddIndex];
                if (index >= 0)
                    indexarray[nIndex++] = index;
            }
        } else {
            if (resarray == null)
                return null;

            int nAddRes = 0, nAllIndex = resarray.length;
            for (nIndex = 0, indexarray = new int[nAllIndex];
                        nIndex < nAllIndex; nIndex++) {
                V2CScriptRes vScriptRes = resarray[nIndex];
                if (vScriptRes != null)
                    indexarray[nAddRes++] = vScriptRes.getIndex();
            }
            nIndex = nAddRes;
        }

        // 昇順ソートして重複除去

        if (nIndex >= 2)
            Arrays.sort(indexarray, 0, nIndex);

        // After sorting, an index is kept only if it exceeds the previous one, which drops
        // repeats; for example {5,-1,3,5} becomes {5,3,5}, sorts to {3,5,5} and ends as {3,5},
        // copied into a new array of length 2.
        int nSave, nAddRes, nPrevRes = -1;
        for (nAddRes = nSave = 0; nAddRes < nIndex; ++nAddRes) {
            int index = indexarray[nAddRes];
            if (index > nPrevRes)
                indexarray[nSave++] = index;
            nPrevRes = index;
        }

        // The array is trimmed only when shorter than the working array; otherwise the same array
        // is returned.
        if (nSave < indexarray.length) {
            int[] inewarray = new int[nSave];
            System.arraycopy(indexarray, 0, inewarray, 0, nSave);
            indexarray = inewarray;
        }
        return indexarray;
    }

    //--

    /**
     * 各種処理を実行
     */
    void popup(V2CEvalScript vInterpreter) {
        // Filtering needs a real V2CThreadPanel, so another panel kind is replaced by the thread
        // panel attached to the same thread, which may be null.
        V2CThreadPanel vThreadPanel;
        if (bThreadPanel)
            vThreadPanel = (V2CThreadPanel)vAbstractThreadPanel;
        else if (vAbstractThreadPanel != null)
            vThreadPanel = V2CThreadPanel.getAttachedPanel(
                                vAbstractThreadPanel.getThreadItem());
        else
            vThreadPanel = null;
        // Filter indices are built only when a thread panel exists and popup indices only when any
        // panel exists; a null array means nothing to do for that action.
        int[] ilFilteredRes =
            (vThreadPanel != null)
                ? createIndexArrayFromResArray(lFilteredRes, this.ilFilteredRes)
                : null;
        int[] ilPopupRes =
            (vAbstractThreadPanel != null)
                ? createIndexArrayFromResArray(lPopupRes, this.ilPopupRes)
                : null;
        // Fields are copied into locals so the scheduled task uses the values of this call even if
        // the fields are later reset.
        int iResToJump = this.iResToJump;
        String sPopupText = this.sPopupText;
        String sPopupID = this.sPopupID;
        String sStatusBarText = this.sStatusBarText;
        final String sClipboardText = this.sClipboardText;
        String sPostMessage = this.sPostMessage;

        // UI work is scheduled only when at least one result was requested; empty strings count as
        // no request, and write-panel text counts only with a thread panel.
        if (ilFilteredRes != null || ilPopupRes != null
                || iResToJump != Integer.MIN_VALUE
                || (sPopupText != null && sPopupText.length() != 0)
                || (sStatusBarText != null && sStatusBarText.length() != 0)
                || (sClipboardText != null && sClipboardText.length() != 0)
                || (sPostMessage != null && vThreadPanel != null)) {
            final boolean bHTML = this.bHTML;
            final boolean bResPane = this.bResPane;
            final String sTabTitle = this.sTabTitle;
            final boolean bNewTab = !bCurrentTab;
            final boolean bCloseOnClick = vInterpreter.getCloseOnLinkClick();
            final boolean bCloseOnExit = this.bCloseOnExit;
            // Link-click, URL-redirect and form-trapping options are passed to the interpreter
            // before the popup that relies on them is created.
            vInterpreter.setRedirect(
                bKeepOnLinkClick, bRedirectURL, bTrapFormSubmission);
            final boolean bPopupFocusable = this.bPopupFocusable;
            final int nMaxPopupWidth = this.nMaxPopupWidth;
            final boolean bInsertToPostMessage = this.bInsertToPostMessage;
            final V2CEvalScript scriptInterpreter = vInterpreter;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (sClipboardText != null && sClipboardText.length() > 0)
                        V2CMain.copyString(sClipboardText);
                    if (ilFilteredRes != null)
                        vThreadPanel.filterRes(ilFilteredRes, false);
                    // Actions run in a fixed order: clipboard, filter, popup, write panel, jump,
                    // then status bar; a response popup takes precedence over popup text, and the
                    // first index is passed as a separate argument, or -1 when the array is empty.
                    if (ilPopupRes != null)
                        vAbstractThreadPanel.popupRes(ilPopupRes, pPopupPoint,
                            ilPopupRes.length > 0 ? ilPopupRes[0] : -1);
                    else
                    if (sPopupText != null && sPopupText.length() > 0) {
                        if (bResPane) {
                            // The tab title falls back to the command label, and to a fixed
                            // default when that is empty or null.
                            String sTab = (sTabTitle != null)
                                ? sTabTitle : getCommandLabel();
                            if (sTab == null || sTab.length() == 0)
                                sTab = "スクリプト";
                            V2CTextPanel.openTextTab(
                                sPopupText, sTab, bHTML, bNewTab, scriptInterpreter);
                        } else {
                            // When the interpreter's close-on-link-click setting is on, the popup
                            // opens at the action point; otherwise it opens at the mouse position
                            // at display time.
                            Point point = bCloseOnClick
                                ? pPopupPoint
                                : V2CSwingUtil.getMouseLocationOnScreen(null);
                            new V2CTextPopup2(
                                    sPopupText, bHTML, point,
                                    scriptInterpreter, nMaxPopupWidth,
                                    bCloseOnExit, bPopupFocusable, sPopupID)
                                .showPopup();
                        }
                    }
                    if (sPostMessage != null && vThreadPanel != null)
                        vThreadPanel.openWritePanelAndInsertText(
                            sPostMessage, bInsertToPostMessage);
                    if (iResToJump != Integer.MIN_VALUE)
                        vAbstractThreadPanel.goToResNumber(iResToJump);
                    if (sStatusBarText != null && sStatusBarText.length() > 0)
                        V2CMain.setMessage(sStatusBarText);
                }
            });
        }
    }
}
