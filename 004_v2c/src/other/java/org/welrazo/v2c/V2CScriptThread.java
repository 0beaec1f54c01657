/*
 * Lets scripts read and change one thread, given as a thread item and, when loaded, its responses
 * (vThreadRes). Instances come from the static factories: from a panel, from an item, from a URL,
 * or from a board plus key, and the last two load the thread inside a privileged block. vThreadRes
 * starts out null for some instances and is filled later by loadThreadRes or importDat. Panel
 * operations run through doPanelAction, which wraps a PEDTAction and hands it to
 * V2CScriptApp.performPrivilegedEDTAction only when a panel is attached; several setters fall back
 * to changing the item directly. Most getters return fixed values for new-thread items.
 */
package org.welrazo.v2c;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 *
 * スクリプトからスレッドを操作するためのクラス。
 *
 */
public final class V2CScriptThread {
    /**
     * スレッドストップスクリプト（あれば）。
     */
    private V2CResCheckScript vResCheckScript;

    /**
     * スクリプトで扱われるスレッドアイテム。
     */
    final private V2CThreadItem vThreadItem;

    /**
     * スクリプトで扱われるスレッドレス。
     */
    private V2CThreadRes vThreadRes;

    /**
     * スレッドを新規開設で書き込む際のスレッドかどうか。
     */
    final private boolean bNewThread;

    /**
     * スレッド読み込み時チェック中の場合、チェックタイプ。
     */
    private int nCheckType;

    /**
     * スレッド読み込み時チェック中の場合、チェック用情報。
     */
    private V2CScriptResCheckContext vScriptResCheckContext;

    /**
     * Declared volatile, so a write from one thread is seen by reads on any other thread without
     * locking.
     */
    private volatile boolean bSleeping;

    /**
     * 対応するスレッドパネルをクローズするアクション。
     */
    private static final int ACTION_CLOSE = 1;

    /**
     * 対応するスレッドパネルをロックするアクション。
     */
    private static final int ACTION_LOCK = 2;

    /**
     * 対応するスレッドパネルをアンロックするアクション。
     */
    private static final int ACTION_UNLOCK = 3;

    /**
     * 新着マークを更新するアクション。
     */
    private static final int ACTION_SETNEWMARK = 4;

    /**
     * 新着状態をリセットするアクション。
     */
    private static final int ACTION_RESETNEWMARK = 5;

    /**
     * スレッドパネルの表示位置を記録するアクション。
     */
    private static final int ACTION_SAVEVIEWPOS = 6;

    /**
     * スレッドパネルの表示位置を取得するアクション。
     */
    private static final int ACTION_GETVIEWPOS = 7;

    /**
     * スレッドパネルの表示位置を設定するアクション。
     */
    private static final int ACTION_SETVIEWPOS = 8;

    /**
     * スレッドパネルの表示列インデックスを取得するアクション。
     */
    private static final int ACTION_COLUMNINDEX = 9;

    /**
     * スレッドパネルを移動するアクション。
     */
    private static final int ACTION_MOVE = 10;

    /**
     * 自動書き込みレスの指定ラベルを取得するアクション。
     */
    private static final int ACTION_GETAUTORESLABEL = 11;

    /**
     * ラベル付きレスを更新し、その全ラベルを取得するアクション。
     */
    private static final int ACTION_RESTORELABELS = 12;

    /**
     * スレッドストップスクリプトにより、スクリプト中で利用される
     * スレッド情報用のオブジェクトを生成する。
     * @param vThreadItem スレッドアイテム
     * @param vThreadRes スレッドレス（あれば）
     * @return スレッド情報用のオブジェクト
     */
    static V2CScriptThread createCheckScriptThread(final V2CThreadItem vThreadItem,
                                                   final V2CThreadRes vThreadRes) {
        // No object is built when there is no check script instance or its check function is not
        // defined.
        final V2CResCheckScript script = V2CResCheckScript.getInstance();
        if ((script == null) || !script.checkFunctionDefined())
            return null;
        final V2CScriptThread vScriptThread = createScriptThread(vThreadItem, vThreadRes);

        try {
            // An interruption is only printed; control still goes on to the shouldCheckAny test as
            // though the call had completed.
            script.beginCheckThread(vScriptThread);
        } catch (InterruptedException vExcept) {
            vExcept.printStackTrace();
        }

        // When the context reports nothing to check, the begin call is paired with endCheckThread
        // here and the caller gets null. No checking object is handed out without the script
        // having seen both calls.
        if (!vScriptThread.vScriptResCheckContext.shouldCheckAny()) {
            try {
                script.endCheckThread(vScriptThread);
            } catch (InterruptedException vExcept) {
                vExcept.printStackTrace();
            }

            return null;
        }

        // Storing the script is what makes isChecking return true; releaseRCCAndSS clears it
        // together with the context.
        vScriptThread.vResCheckScript = script;
        return vScriptThread;
    }

    /**
     * スレッドパネルを操作するためのスレッド情報用のオブジェクトを生成する。
     * @param vThreadPanel スレッドパネル
     * @return スレッド情報用のオブジェクト
     */
    static V2CScriptThread createScriptThread(final V2CAbstractThreadPanel vThreadPanel) {
        // Takes both item and responses from the panel, and the responses may be null here, unlike
        // the two-argument factory.
        return (vThreadPanel == null) ? null : new V2CScriptThread(vThreadPanel.getThreadItem(),
                                                                   vThreadPanel.getThreadRes());
    }

    /**
     * スレッドアイテムを操作するためのスレッド情報用のオブジェクトを生成する。
     * @param vThreadItem スレッドアイテム
     * @return スレッド情報用のオブジェクト
     */
    static V2CScriptThread createInstance(final V2CThreadItem vThreadItem) {
        // Starts with no responses; loadThreadRes or importDat may fill them in later.
        return (vThreadItem == null) ? null : new V2CScriptThread(vThreadItem, null);
    }

    /**
     * スレッド情報用のオブジェクトを生成する。
     * @param vThreadItem スレッドアイテム
     * @param vThreadRes スレッドレス
     * @return スレッド情報用のオブジェクト
     */
    static V2CScriptThread createScriptThread(final V2CThreadItem vThreadItem,
                                              final V2CThreadRes vThreadRes) {
        // Both the item and the responses are required; either one null gives null.
        return ((vThreadItem == null) || (vThreadRes == null)) ? null : new V2CScriptThread(vThreadItem, vThreadRes);
    }

    /**
     * スレッド情報用のオブジェクトを生成する。
     * @param su スレッドのURL
     * @param st スレッドのタイトル
     * @param nr レス数
     * @return スレッド情報用のオブジェクト
     */
    static V2CScriptThread createScriptThread(final String su, final String st, final int nr) {
        // Runs under this class's own permissions, so link parsing and thread loading are not
        // limited by the calling script's permissions.
        return (V2CScriptThread)AccessController.doPrivileged(new PrivilegedAction() {
                /**
                 * 指定されたスレッド情報用のオブジェクトを権限のあるサンドボックス内で
                 * 生成し、その参照を返す。
                 * @return スレッド情報用のオブジェクト
                 */
                public Object run() {
                    final V2CParseLinkResult vParseLinkResult = new V2CParseLinkResult(su);
                    final V2CThreadItem vThreadItem;

                    // The item is assigned inside the condition; a failed parse or a link with no
                    // thread item gives null.
                    if (!vParseLinkResult.parse(false) ||
                        ((vThreadItem = vParseLinkResult.getThreadItem()) == null))
                        return null;
                    // The title only fills a missing one; a null or empty st, or an item that
                    // already has a title, leaves it unchanged.
                    if ((st != null) && (st.length() > 0) && (vThreadItem.getTitle() == null))
                        vThreadItem.setTitle(st);
                    // The count is only raised, never lowered: an item at 120 with nr 150 becomes
                    // 150, while nr 100 leaves it at 120.
                    if ((nr > 0) && (nr > vThreadItem.getNRes()))
                        vThreadItem.setNRes(nr);
                    // The object is still returned when no panel can be loaded, with vThreadRes
                    // null so that loadThreadRes can try again later.
                    final V2CThreadPanel vThreadPanel = V2CThreadPanel.loadThreadIfNotLoaded(vThreadItem);
                    final V2CThreadRes vThreadRes;
                    if (vThreadPanel != null)
                        vThreadRes = vThreadPanel.getThreadRes();
                    else
                        vThreadRes = null;
                    return new V2CScriptThread(vThreadItem, vThreadRes);
                }
            });
    }

    /**
     * スレッド情報用のオブジェクトを生成する。
     * @param bi 板のアイテム
     * @param sk スレッドのキー
     * @param sb スレッドのパラメェータ部
     * @param st スレッドのタイトル
     * @param nr レス数
     * @return スレッド情報用のオブジェクト
     */
    static V2CScriptThread createScriptThread(final V2CBoardItem bi, final String sk,
                                                 final String sb, final String st, final int nr) {
        // A null board or key returns null before the privileged block is entered.
        if ((bi == null) || (sk == null))
            return null;

        return (V2CScriptThread)AccessController.doPrivileged(new PrivilegedAction() {
                /**
                 * 指定されたスレッド情報用のオブジェクトを権限のあるサンドボックス内で
                 * 生成し、その参照を返す。
                 * @return スレッド情報用のオブジェクト
                 */
                public Object run() {
                    // The hold key taken here is released at the next board call, after the lookup
                    // and the possible creation.
                    final Object holdKey = bi.checkSubjectTxtLoaded();
                    V2CThreadItem vThreadItem = bi.getThreadItemK(sk);

                    // A new item is created by name only when the key is not found on the board
                    // and sb is given.
                    if ((vThreadItem == null) && (sb != null))
                        vThreadItem = V2CThreadItem.createThreadItemOfName(sk, bi, sb);

                    bi.releaseSubjectHoldKey(holdKey);

                    if (vThreadItem == null)
                        return null;

                    // As in the URL factory, the title and the count are filled or raised only,
                    // never replaced downward.
                    if ((st != null) && (st.length() > 0) && (vThreadItem.getTitle() == null))
                        vThreadItem.setTitle(st);

                    if ((nr > 0) && (nr > vThreadItem.getNRes()))
                        vThreadItem.setNRes(nr);

                    // Loads the thread if it is not loaded yet; a null panel leaves the responses
                    // null but the object is still returned.
                    final V2CThreadPanel vThreadPanel = V2CThreadPanel.loadThreadIfNotLoaded(vThreadItem);
                    final V2CThreadRes vThreadRes;
                    if (vThreadPanel != null)
                        vThreadRes = vThreadPanel.getThreadRes();
                    else
                        vThreadRes = null;
                    return new V2CScriptThread(vThreadItem, vThreadRes);
                }
            });
    }

    /**
     * スレッド用のスクリプトスレッドを生成する。
     * @param vThreadItem スレッドアイテム
     * @param vThreadRes スレッドレス（あれば）
     */
    V2CScriptThread(final V2CThreadItem vThreadItem, final V2CThreadRes vThreadRes) {
        // bNewThread comes from the runtime type of the item and never changes, and every
        // new-thread guard in this class reads it.
        this.vThreadItem = vThreadItem;
        this.vThreadRes = vThreadRes;

        bNewThread = vThreadItem instanceof V2CNewThreadItem;
    }

    /**
     * スレッドストップスクリプトを返す。
     * @return スレッドストップスクリプト
     */
    V2CResCheckScript getResCheckScript() {
        return vResCheckScript;
    }

    /**
     * スレッドのチェックを開始する。
     * @param bBlockORSNg ORスレッドストップスクリプト
     * @param bIDBlockORSNg IDORスレッドストップスクリプト
     * @param bIDBlockAutoANDSNg 自動ID抽出ANDスレッドストップスクリプト
     */
    void beginCheck(final boolean bBlockORSNg, final boolean bIDBlockORSNg,
                    final boolean bIDBlockAutoANDSNg) {
        // Set to 1 here and to 6 by endCheck; scripts read it through _getCheckType.
        nCheckType = 1;
        // Each begin replaces any earlier context with a new one built from the three flags.
        vScriptResCheckContext = new V2CScriptResCheckContext(bBlockORSNg,
                                                              bIDBlockORSNg,
                                                              bIDBlockAutoANDSNg);
    }

    /**
     * スレッドのチェックを終了する。
     */
    void endCheck() {
        nCheckType = 6;
    }

    /**
     * チェックタイプを返す。
     * @return チェックタイプ
     */
    public int _getCheckType() {
        return nCheckType;
    }

    /**
     * スレッドストップ確認用の情報を返す。
     * @return スレッドストップ確認用の情報
     */
    public V2CScriptResCheckContext _getResCheckContext() {
        return vScriptResCheckContext;
    }

    /**
     * スレッド読み込み時チェック中の場合に利用されているオブジェクトの参照を解放する。
     */
    void releaseRCCAndSS() {
        // After this, isChecking returns false and _getResCheckContext returns null.
        vScriptResCheckContext = null;
        vResCheckScript = null;
    }

    /**
     * スレッド読み込み時チェック中の場合 true。
     * @return チェック中か否か
     */
    boolean isChecking() {
        return vResCheckScript != null;
    }

    /**
     * スレッドアイテムを返す。
     * @return スレッドアイテム
     */
    V2CThreadItem getThreadItem() {
        return vThreadItem;
    }

    /**
     * スレッドレスを返す。
     * @return スレッドレス
     */
    V2CThreadRes getThreadRes() {
        return vThreadRes;
    }

    /**
     * スレッドの属するBBSを表すオブジェクトを返す。
     * @return スレッドの属するBBS
     */
    public V2CScriptBBS getBbs() {
        // Builds a new wrapper on every call.
        return new V2CScriptBBS(vThreadItem.getBBS());
    }

    /**
     * スレッドを新規開設で書き込む際のスレッドの場合 true。
     */
    boolean isNewThread() {
        return bNewThread;
    }

    /**
     * ローカルのスレッドの場合 true を返す。
     * @return ローカルのスレッドの場合 true
     */
    public boolean isLocal() {
        return vThreadItem.isLocalThread();
    }

    /**
     * スレッドのタイトルを返す。
     * @return スレッドのタイトル
     */
    public String getTitle() {
        return vThreadItem.getTitle();
    }

    /**
     * 対応するスレッドレスを返す。
     * @return 対応するスレッドレス
     */
    private V2CThreadRes getAttachedThreadRes() {
        // Uses the stored responses first and otherwise those of an attached panel. Nothing is
        // loaded and the field is not updated, so a later call asks the panel again.
        V2CThreadRes vThreadRes = this.vThreadRes;

        if (vThreadRes != null)
            return vThreadRes;

        final V2CThreadPanel vThreadPanel = getAttachedPanel();
        if (vThreadPanel != null)
            return vThreadPanel.getThreadRes();
        return null;
    }

    /**
     * 必要に応じてスレッドを読み込む。
     * @return 対応するスレッドレス
     */
    private V2CThreadRes loadThreadRes() {
        // Loads the thread on first use and caches the result in vThreadRes; new-thread items
        // never load and always get null.
        V2CThreadRes vThreadRes = this.vThreadRes;
        if (vThreadRes == null) {
            if (bNewThread)
                return null;

            // Loading runs privileged, so it is not limited by the calling script's permissions.
            vThreadRes = (V2CThreadRes)AccessController.doPrivileged(new PrivilegedAction() {
                    /**
                     * 指定されたスレッドレスを権限のあるサンドボックス内で読み込み、
                     * その参照を返す。
                     * @return スレッドレス
                     */
                    public Object run() {
                        final V2CThreadPanel vThreadPanel = V2CThreadPanel.loadThreadIfNotLoaded(vThreadItem);
                        return (vThreadPanel == null) ? null : vThreadPanel.getThreadRes();
                    }
                });
            // A null result is stored too, which leaves the field null, so the next call tries the
            // load again.
            this.vThreadRes = vThreadRes;
        }

        return vThreadRes;
    }

    /**
     * 指定した番号のレスを表すオブジェクトを返す。
     * @param nr レス番号
     * @return 対応する番号のレス
     */
    public V2CScriptRes getRes(final int nr) {
        final V2CThreadRes vThreadRes = loadThreadRes();
        // Loads the thread first if needed; the number goes straight to getResItem, and this
        // object is passed along as the owner.
        return (vThreadRes == null) ? null : V2CScriptRes.createScriptRes(vThreadRes.getResItem(nr), this);
    }

    /**
     * スレッドの親の板を表すオブジェクトを返す。
     * @return スレッドの親の板
     */
    public V2CScriptBoard getBoard() {
        return new V2CScriptBoard(vThreadItem.getBoardItem());
    }

    /**
     * スレッドのURLを返す。
     * @return スレッドのURL
     */
    public URL getUrl() {
        return getURL();
    }

    /**
     * スレッドのURLを返す。
     * @return スレッドのURL
     */
    public URL getURL() {
        try {
            // A formal URL string that is not a valid URL gives null rather than an exception.
            return new URL(vThreadItem.getFormalURLString());
        } catch (MalformedURLException vExcept) {
            return null;
        }
    }

    /**
     * スレッドのキーを返す。（新規開設の場合null）
     * @return スレッドのキー
     */
    public String getKey() {
        return bNewThread ? null : vThreadItem.getThreadKey();
    }

    /**
     * スレッドのローカルファイルを返す。（新規開設の場合null）
     * @return スレッドのローカルファイル
     */
    public File getLocalFile() {
        return bNewThread ? null : vThreadItem.getLocalFile();
    }

    /**
     * スレッドの個別スタイルフォルダを返す。
     * @return スレッドの個別スタイルフォルダ
     */
    public File getStyleDir() {
        return V2CThreadStyle.getStyleFolder(vThreadItem);
    }

    /**
     * スレッドの個別スタイルファイルを返す。
     * @return スレッドの個別スタイルファイル
     */
    public File getStyleFile() {
        return V2CThreadStyle.getStyleFile(vThreadItem);
    }

    /**
     * スレッドのレス総数を返す。（新規開設の場合１）
     * @return スレッドのレス総数
     */
    public int getResCount() {
        // New-thread items report 1 here and 0 local responses below.
        return bNewThread ? 1 : vThreadItem.getNRes();
    }

    /**
     * スレッドのローカルにあるレス数を返す。（新規開設の場合０）
     * @return スレッドのローカルにあるレス数
     */
    public int getLocalResCount() {
        return bNewThread ? 0 : vThreadItem.getNResGet();
    }

    /**
     * スレッドの新着レス数を返す。（新規開設か、スレッドレスが無い場合０）
     * @return スレッドの新着レス数
     */
    public int getNewResCount() {
        // New-thread items and threads that cannot be loaded both give 0; this call may trigger
        // loading the thread.
        if (bNewThread)
            return 0;
        final V2CThreadRes vThreadRes = loadThreadRes();
        return (vThreadRes == null) ? 0 : vThreadRes.getNumNewRes();
    }

    /**
     * 新着マーク以降のレス数を返す。（ローカルにレスが無い場合０）
     * @return 新着マーク以降のレス数
     */
    public int getNewMarkResCount() {
        // With no local responses the mark position is not read at all.
        final int nl = getLocalResCount();
        if (nl <= 0)
            return 0;
        // Worked case: 50 local responses with the mark at 45 give 5, and a mark at 60 is clamped
        // to 0.
        return Math.max(nl - getNewMarkResIndex(), 0);
    }

    /**
     * 新着マークのレスインデックスを返す。（新規開設の場合０）
     * @return 新着マークのレスインデックス（０～）
     */
    public int getNewMarkResIndex() {
        if (bNewThread)
            return 0;

        // The mark position of the loaded responses wins; otherwise the item's stored threshold is
        // used.
        final V2CThreadRes vThreadRes = getAttachedThreadRes();
        if (vThreadRes != null)
            return vThreadRes.getNewMarkPos();

        final int nr = vThreadItem.getNewThreshold();
        // A negative threshold counts as "mark after the last local response": with threshold -1
        // and 30 local responses the result is 30, so getNewMarkResCount gives 0.
        return (nr >= 0) ? nr : getLocalResCount();
    }

    /**
     * 新着マークを指定したレスインデックスに設定する。（新規開設時は何もしない）
     * @param nNewPos 新着マークのレスインデックス（０～）
     */
    public void setNewMarkResIndex(final int nNewPos) {
        if (bNewThread)
            return;

        // A non-null result means an attached panel took the new mark. Null means there is no
        // panel, so the item's threshold is set directly, a local status update is scheduled and
        // status listeners are notified.
        if (doPanelAction(ACTION_SETNEWMARK, nNewPos, 0) == null) {
            final V2CThreadItem vThreadItem = this.vThreadItem;
            vThreadItem.setNewThreshold(nNewPos);
            vThreadItem.updateLocalThreadStatusLater();
            vThreadItem.threadStatusChanged();
        }
    }

    /**
     * 表示中のレス位置を返す。（新規開設か、表示位置が無い場合０）
     * @return レスインデックス（０～）
     */
    public int getViewResIndex() {
        if (bNewThread)
            return 0;

        // The panel, if any, saves its view position first, so the position read next reflects
        // what is shown now.
        doPanelAction(ACTION_SAVEVIEWPOS);
        // The read runs privileged but directly on the calling thread, not through the
        // event-thread helper, and it uses no panel.
        final int[] pos = (int[])AccessController.doPrivileged(new PEDTAction(ACTION_GETVIEWPOS,
                                                                              null, 0, 0));
        if (pos == null)
            return 0;
        int nResIndex = pos[0];
        // The first value is lowered by one only when both values are positive: {10, 3} gives 9,
        // {10, 0} gives 10 and {0, 5} gives 0.
        if ((nResIndex > 0) && (pos[1] > 0))
            --nResIndex;
        return nResIndex;
    }

    /**
     * 表示中のレス位置を設定する。（新規開設時は設定しない）
     * @param nResIndex レスインデックス（０～）
     */
    public void setViewResIndex(final int nResIndex) {
        if (bNewThread)
            return;

        // With an attached panel the jump is scheduled on the panel; otherwise only the item's
        // stored view position is set, with 0 as its second value.
        final V2CThreadPanel vThreadPanel = getAttachedPanel();
        if (vThreadPanel != null)
            vThreadPanel.goToResNumberLater(nResIndex, 0);
        else
            AccessController.doPrivileged(new PEDTAction(ACTION_SETVIEWPOS, null, nResIndex, 0));
    }

    /**
     * 自動書き込みレスのラベルを返す。
     * @return スクリプト用のレスラベル
     */
    public V2CScriptResLabel getPostResLabel() {
        // Read privileged on the calling thread; a null label gives null, not an empty wrapper.
        final V2CResLabel vResLabel = (V2CResLabel)AccessController.doPrivileged(new PEDTAction(ACTION_GETAUTORESLABEL,
                                                                                                null, 0, 0));
        return (vResLabel == null) ? null : V2CScriptResLabel.get(vResLabel);
    }

    /**
     * 自動書き込みレスのラベルの付いたレスインデックスの配列を返す。
     * @return レスインデックス（０～）の配列
     */
    public int[] getPostResIndex() {
        // Indices are collected only when the thread has an auto-post label at all, so no label
        // gives an empty array, never null.
        final ArrayList vIndexes = new ArrayList();
        final V2CResLabel vResLabel = (V2CResLabel)AccessController.doPrivileged(new PEDTAction(ACTION_GETAUTORESLABEL,
                                                                                                null, 0, 0));
        if (vResLabel != null) {
            // The restored array is indexed by response index, and entries are matched by identity
            // (==) against the auto-post label object.
            final V2CResLabel[] vResLabels = (V2CResLabel[])AccessController.doPrivileged(new PEDTAction(ACTION_RESTORELABELS,
                                                                                                         null, 0, 0));
            if (vResLabels != null) {
                for (int i = 0, nLen = vResLabels.length; i < nLen; ++i)
                    if (vResLabels[i] == vResLabel)
                        vIndexes.add(new Integer(i));
            }
        }

        // Copies the boxed indices into a primitive array; the loop runs backwards, but each slot
        // gets its own value, so the order comes out ascending as collected.
        final int[] nIndexes = new int[vIndexes.size()];
        for (int i = nIndexes.length - 1; i >= 0; --i)
            nIndexes[i] = ((Integer)vIndexes.get(i)).intValue();
        return nIndexes;
    }

    /**
     * 自動書き込みレスのラベルを指定した番号のレスに付ける。（新規開設時設定しない）
     * @param nResIndex レス番号
     * @return ラベルを設定できた場合 true、レスが無い場合やラベルが設定されていない場合 false
     */
    public boolean setPostResIndex(final int nResIndex) {
        if (bNewThread)
            return false;

        final V2CScriptResLabel vScriptResLabel = getPostResLabel();
        if (vScriptResLabel == null)
            return false;

        // When responses are available the label goes through the script response object;
        // otherwise it is set on the item by index without loading the thread.
        if (getAttachedThreadRes() != null) {
            final V2CScriptRes vScriptRes = getRes(nResIndex);
            // A null from getRes makes the method return false without setting any label.
            if (vScriptRes == null)
                return false;
            vScriptRes.setResLabel(vScriptResLabel);
        } else
            V2CResLabel.setResLabel(nResIndex, vScriptResLabel.getResLabel(), null,
                                    vThreadItem, true);

        return true;
    }

    /**
     * スレッドの勢い（1日あたり）を返す。（新規開設の場合０）
     * @return スレッドの勢い
     */
    public float getSpeed() {
        // The item's speed is multiplied by 86400 seconds per day: 0.001 per second becomes 86.4.
        return bNewThread ? 0.0f : vThreadItem.getSpeed() * 86400.0f;
    }

    /**
     * スレッドが生きているかどうかのステータスを得る。
     * 新規開設か Twitter なら true 。
     * @return 生きている場合 true
     */
    public boolean getLive() {
        // New-thread and Twitter items always count as live; all other items defer to isActiveScr.
        return (!bNewThread && !vThreadItem.isTwitter()) ? vThreadItem.isActiveScr() : true;
    }

    /**
     * スレッドの未読状態かどうかのステータスを得る。（新規開設の場合false）
     * @return スレッドが新着未読状態な場合 true、そうでない場合 false
     */
    public boolean getUnread() {
        return bNewThread ? false : vThreadItem.getUnread();
    }

    /**
     * スレッドの未読解除をする。（新規開設の場合無視）
     */
    public void resetUnread() {
        if (bNewThread)
            return;

        // Unlike setNewMarkResIndex, this schedules the local status update without calling
        // threadStatusChanged.
        vThreadItem.resetNewThreshold();
        vThreadItem.updateLocalThreadStatusLater();
    }

    /**
     * スレッドの新着マークをクリアする。（新規開設時無視）
     * スレッドパネルが無い場合は未読解除をする。
     */
    public void clearNewMark() {
        if (bNewThread)
            return;

        // Null means there is no attached panel, so the item's unread state is reset directly
        // instead.
        if (doPanelAction(ACTION_RESETNEWMARK) == null)
            resetUnread();
    }

    /**
     * スレッドを開く。（新規開設時無視）
     * @see #open(boolean,boolean,boolean,V2CThreadOpenRequest)
     */
    public void open() {
        // Defaults: update and force are true, lock is false, and there is no open request.
        open(true, true, false, null);
    }

    /**
     * スレッドを開く。（新規開設時無視）
     * @param bUpdate スレッドをアップデートするか否か
     * @see #open(boolean,boolean,boolean,V2CThreadOpenRequest)
     */
    public void open(final boolean bUpdate) {
        open(bUpdate, true, false, null);
    }

    /**
     * スレッドを開く。（新規開設時無視）
     * @param bUpdate スレッドをアップデートするか否か
     * @param bForce 第2引数
     * @see #open(boolean,boolean,boolean,V2CThreadOpenRequest)
     */
    public void open(final boolean bUpdate, final boolean bForce) {
        open(bUpdate, bForce, false, null);
    }

    /**
     * スレッドを開く。（新規開設時無視）
     * @param bUpdate スレッドをアップデートするか否か
     * @param bForce 第2引数
     * @param bLock 第3引数
     * @see #open(boolean,boolean,boolean,V2CThreadOpenRequest)
     */
    public void open(final boolean bUpdate, final boolean bForce, final boolean bLock) {
        open(bUpdate, bForce, bLock, null);
    }

    /**
     * スレッドを開く。（新規開設時無視）
     * @param bUpdate スレッドをアップデートするか否か
     * @param bForce 第2引数
     * @param bLock 第3引数
     * @param vOpenRes 表示リクエスト
     */
    public void open(final boolean bUpdate, final boolean bForce, final boolean bLock,
                     final V2CThreadOpenRequest vOpenRes) {
        // New-thread items are never opened, whichever flags are given.
        if (bNewThread)
            return;

        V2CScriptApp.open(vThreadItem, bUpdate, bForce, bLock, vOpenRes);
    }

    /**
     * スレッドをアップデートする。（新規開設時無視）
     * @see #update(boolean)
     * @return アップデートを開始できた場合 true
     */
    public boolean update() {
        return update(false);
    }

    /**
     * スレッドをアップデートし、完了まで待つ。（新規開設時無視）
     * イベントディスパッチスレッドからは呼べない。
     * @see #update(boolean)
     * @return アップデートが行われた場合 true
     */
    public boolean updateAndWait() {
        return update(true);
    }

    /**
     * スレッドをアップデートする。（新規開設時無視）
     * @param bWait アップデートの終了を待つか否か
     * @return 処理を行った場合 true
     */
    private boolean update(final boolean bWait) {
        final V2CThreadItem vThreadItem = this.vThreadItem;
        // When the round count check fails, nothing is started and false is returned, whether or
        // not the caller waits.
        if (bNewThread || !V2CThreadList.checkRoundCount())
            return false;

        // The non-waiting path returns right away with whatever V2CScriptApp.open reports.
        if (!bWait)
            return V2CScriptApp.open(vThreadItem, true, true, false, -1);

        // Waiting on the Swing event dispatch thread would block all event handling until the
        // update ends, so that case gives false at once.
        if (SwingUtilities.isEventDispatchThread())
            return false;

        // The last update time is kept so that it can be put back if this attempt does not
        // succeed.
        final Long lastThreadUpdateTime = V2CScriptApp.getLastThreadUpdateTime(vThreadItem);
        final V2CThreadOpenRequest vOpenRequest = doUpdateAndWait();

        // Null means the open request was refused, so no update ran.
        if (vOpenRequest == null)
            return false;
        else if (vOpenRequest.getSetUpdSucc()) {
            return true;
        }

        // 最終更新時間を戻す。
        V2CScriptApp.setLastThreadUpdateTime(vThreadItem, lastThreadUpdateTime);
        // Without an attached panel there is nothing to wait for or retry against, so the call
        // counts as done.
        V2CThreadPanel vThreadPanel = V2CThreadPanel.getAttachedPanel(this.vThreadItem);
        if (vThreadPanel == null)
            return true;

        // The same lock object is passed to every waitUpdateFinish call below.
        final Object vLockObj = vThreadPanel.getUpdLockObj();
        // When the request found the panel already updating, this waits for that update to end and
        // then returns true without retrying.
        if (vOpenRequest.getWasUpdating()) {
            waitUpdateFinish(vThreadPanel, vLockObj);
            return true;
        }

        // At most two retries. Each one waits for any running update, records the time, asks
        // again, and puts the time back if the retry also fails. An interrupted wait ends the
        // loop, and the method returns true in that case too.
        for (int i = 0; i < 2; ++i) {
            if (!waitUpdateFinish(vThreadPanel, vLockObj))
                break;

            // アップデート終了を待ってから再試行する。
            final Long retryLastUpdateTime = V2CScriptApp.getLastThreadUpdateTime(vThreadItem);
            final V2CThreadOpenRequest vRetryRequest = doUpdateAndWait();

            if (vRetryRequest == null)
                return false;
            else if (vRetryRequest.getSetUpdSucc())
                return true;

            // 最終更新時間を戻す。
            V2CScriptApp.setLastThreadUpdateTime(vThreadItem, retryLastUpdateTime);
            if (vRetryRequest.getWasUpdating()) {
                waitUpdateFinish(vThreadPanel, vLockObj);
                return true;
            }
        }

        return true;
    }

    /**
     * 引数のスレッドパネルのアップデートが終わるまで待つ。
     * @param vThreadPanel スレッドパネル
     * @param vLockObj vThreadPanelに関するロックオブジェクト
     * @return 処理が中断されなかった場合true
     */
    private static boolean waitUpdateFinish(final V2CThreadPanel vThreadPanel, final Object vLockObj) {
        // wait() releases the lock and returns on a notify of vLockObj, an interrupt or a spurious
        // wake-up, so the while loop checks isUpdating again each time.
        synchronized (vLockObj) {
            while (vThreadPanel.isUpdating()) {
                try {
                    vLockObj.wait();
                } catch (InterruptedException vExcept) {
                    // Catching the exception leaves the thread's interrupted flag cleared; the
                    // false result tells the caller to stop retrying.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 表示リクエストでスレッドアップデートを行い、アップデートが終わるまで待つ。
     * @return アップデート時の表示リクエスト
     */
    private V2CThreadOpenRequest doUpdateAndWait() {
        final V2CThreadOpenRequest vOpenRequest = new V2CThreadOpenRequest();
        // The request is its own wait object. Its monitor is held from before open until wait()
        // releases it, so a notify sent from another thread cannot arrive before the wait starts.
        vOpenRequest.setWaitObject(vOpenRequest);
        vOpenRequest.setOpenLater(true);
        synchronized (vOpenRequest) {
            // A refused open returns null at once, and the request is never waited on.
            if (!V2CScriptApp.open(vThreadItem, true, true, false, vOpenRequest))
                return null;
            try {
                // There is only one wait and no loop; an interrupt also ends it, and the request's
                // flags then decide the caller's result.
                vOpenRequest.wait();
            } catch (InterruptedException vExcept) {
            }
        }
        return vOpenRequest;
    }

    /**
     * 書き込みパネルを開く。
     * @return スレッドパネルに付属する書き込みパネル
     */
    public V2CScriptWritePanel openWritePanel() {
        // May load the thread first; with no responses there is no panel to attach a write panel
        // to, so null is returned.
        final V2CThreadRes vThreadRes = loadThreadRes();

        if (vThreadRes == null)
            return null;

        return V2CScriptWritePanel.createScriptWritePanel(vThreadRes.vtpThreadPanel, true);
    }

    /**
     * 書き込みパネルを開かずに取得する。
     * @return スレッドパネルに付属する書き込みパネル
     */
    public V2CScriptWritePanel mayOpenWritePanel() {
        final V2CThreadRes vThreadRes = loadThreadRes();

        if (vThreadRes == null)
            return null;

        // Same as openWritePanel, but passes false instead of true to createScriptWritePanel.
        return V2CScriptWritePanel.createScriptWritePanel(vThreadRes.vtpThreadPanel, false);
    }

    /**
     * 開いている場合、対応するスレッドパネルを返す。
     * @return 開いているスレッドパネル
     */
    V2CThreadPanel getOpenPanel() {
        return V2CThreadPanel.getOpenPanel(vThreadItem);
    }

    /**
     * 存在する場合、対応するスレッドパネルを返す。
     * @return 対応するスレッドパネル
     */
    private V2CThreadPanel getAttachedPanel() {
        return V2CThreadPanel.getAttachedPanel(vThreadItem);
    }

    /**
     * 対応するスレッドパネルに操作を行う。
     * @param nAction 行う操作
     * @return 操作に対応する場合、何らかの値、そうでない場合 null
     */
    private Object doPanelAction(final int nAction) {
        return doPanelAction(nAction, 0, 0);
    }

    /**
     * 対応するスレッドパネルに操作を行う。
     * @param nAction 行う操作
     * @param nResPaneComumn 列インデックス
     * @param nTabIndex タブインデックス
     * @return 操作に対応する場合、何らかの値、そうでない場合 null
     */
    private Object doPanelAction(final int nAction, final int nResPaneComumn, final int nTabIndex) {
        // Actions run only when a panel is attached, so null also stands for "no panel". CLOSE,
        // LOCK, UNLOCK, MOVE and SETVIEWPOS return null even when they do run, so callers that
        // test the result use actions that return a value.
        final V2CThreadPanel vTargetPanel = getAttachedPanel();

        if (vTargetPanel != null) {
            return V2CScriptApp.performPrivilegedEDTAction(new PEDTAction(nAction, vTargetPanel,
                                                                          nResPaneComumn, nTabIndex));
        }

        return null;
    }

    /**
     * 表示列インデックスを返す。
     * スレッドパネルが無い場合は-1
     * @return column
     */
    public int getColumnIndex() {
        Object vNumber = doPanelAction(ACTION_COLUMNINDEX);
        // Any non-Integer result, including null when there is no panel, becomes -1.
        return (vNumber instanceof Integer) ? ((Integer)vNumber).intValue() : -1;
    }

    /**
     * 対応するスレッドパネルを移動させる。
     * @param nResPaneComumn 列インデックス
     * @param nTabIndex タブインデックス
     */
    public void movePanelTo(int nResPaneComumn, int nTabIndex) {
        doPanelAction(ACTION_MOVE, nResPaneComumn, nTabIndex);
    }

    /**
     * 対応するスレッドパネルをクローズする。
     */
    public void close() {
        doPanelAction(ACTION_CLOSE);
    }

    /**
     * 対応するスレッドパネルがロックされているかどうかのステータスを得る。
     * @return スレッドパネルがあってロックがかかっている場合true
     */
    public boolean getLock() {
        final V2CThreadPanel vTargetPanel = getAttachedPanel();
        // Without an attached panel this reports false.
        return (vTargetPanel != null) ? vTargetPanel.isLocked() : false;
    }

    /**
     * 対応するスレッドパネルに関してロック／アンロックを行う。
     * @param bLock 真:ロック、偽:アンロック
     */
    public void setLock(boolean bLock) {
        // Chooses one of two actions from the flag; nothing happens when no panel is attached.
        doPanelAction(bLock ? ACTION_LOCK : ACTION_UNLOCK);
    }

    /**
     * 対応するファイルをdatとしてインポートする。
     * ＜セキュリティ＞V2Cのフォルダへの書き込み権限が必要。
     * @param sFileName ファイルパス
     * @return レスが読み込めた場合 true、そうでない場合 false
     */
    public boolean importDatFile(final String sFileName) {
        // Defaults: no new title, and the thread is loaded after the import.
        return importDatFile(sFileName, null, true);
    }

    /**
     * 対応するファイルをdatとしてインポートする。
     * ＜セキュリティ＞V2Cのフォルダへの書き込み権限が必要。
     * @param sFileName ファイルパス
     * @param sNewTitle 付けるタイトル
     * @return レスが読み込めた場合 true、そうでない場合 false
     */
    public boolean importDatFile(final String sFileName, final String sNewTitle) {
        return importDatFile(sFileName, sNewTitle, true);
    }

    /**
     * 対応するファイルをdatとしてインポートする。
     * ＜セキュリティ＞V2Cのフォルダへの書き込み権限が必要。
     * @param sFileName ファイルパス
     * @param sNewTitle 付けるタイトル
     * @param bInfoOnDemand インポート後にスレッドを読み込むか否か
     * @return レスが読み込めた場合 true、そうでない場合 false
     */
    public boolean importDatFile(final String sFileName, final String sNewTitle, final boolean bInfoOnDemand) {
        // New-thread items return false before the name is checked, so an empty name does not
        // throw for them.
        if (bNewThread)
            return false;

        // A null or empty name is rejected with an exception rather than a false result.
        if ((sFileName == null) || (sFileName.length() == 0))
            throw new IllegalArgumentException("インポートするdatファイル名が空です。");

        // The name becomes a File without any check here that it exists.
        return importDat(new File(sFileName), null, sNewTitle, bInfoOnDemand);
    }

    /**
     * 対応するバイト配列をdatとしてインポートする。
     * ＜セキュリティ＞V2Cのフォルダへの書き込み権限が必要。
     * @param blMemData オンメモリのバイト配列のdat
     * @return レスが読み込めた場合 true、そうでない場合 false
     */
    public boolean importDatBytes(final byte[] blMemData) {
        return importDat(null, blMemData, null, true);
    }

    /**
     * 対応するバイト配列をdatとしてインポートする。
     * ＜セキュリティ＞V2Cのフォルダへの書き込み権限が必要。
     * @param blMemData オンメモリのバイト配列のdat
     * @param sNewTitle 付けるタイトル
     * @return レスが読み込めた場合 true、そうでない場合 false
     */
    public boolean importDatBytes(final byte[] blMemData, final String sNewTitle) {
        return importDat(null, blMemData, sNewTitle, true);
    }

    /**
     * 対応するバイト配列をdatとしてインポートする。
     * ＜セキュリティ＞V2Cのフォルダへの書き込み権限が必要。
     * @param blMemData オンメモリのバイト配列のdat
     * @param sNewTitle 付けるタイトル
     * @param bInfoOnDemand インポート後にスレッドを読み込むか否か
     * @return レスが読み込めた場合 true、そうでない場合 false
     */
    public boolean importDatBytes(final byte[] blMemData, final String sNewTitle, final boolean bInfoOnDemand) {
        return importDat(null, blMemData, sNewTitle, bInfoOnDemand);
    }

    /**
     * 対応するファイルかバイト配列をdatとしてインポートする。
     * ＜セキュリティ＞V2Cのフォルダへの書き込み権限が必要。
     * @param vSrcFile インポートするdatのファイル
     * @param blMemData オンメモリのバイト配列のdat
     * @param sNewTitle 付けるタイトル
     * @param bInfoOnDemand インポート後にスレッドを読み込むか否か
     * @return レスが読み込めた場合 true、そうでない場合 false
     */
    private boolean importDat(final File vSrcFile, final byte[] blMemData,
                              final String sNewTitle, final boolean bInfoOnDemand) {
        // Checked again here because the byte-array entry points skip the public file-name check.
        if (bNewThread)
            return false;

        // A file, or a non-empty byte array, is required; null or zero-length bytes without a file
        // throw.
        if ((vSrcFile == null) && ((blMemData == null) || (blMemData.length == 0)))
            throw new IllegalArgumentException("インポートするdatが空です。");

        // The write check on the V2C folder runs before the privileged block, so the calling
        // script must hold that permission itself; with no security manager installed, no check is
        // made.
        final SecurityManager vSecurityMan = System.getSecurityManager();

        if (vSecurityMan != null)
            vSecurityMan.checkWrite(V2CLocalFileHandler.getV2CDir().getPath());

        final Boolean bMayAttachPanel = (Boolean)AccessController.doPrivileged(new PrivilegedAction() {
                /**
                 * datを保存し、必要に応じてスレッドを読み込む。
                 * @return レスが読み込めたか否か
                 */
                public Object run() {
                    // Bytes are first saved to a temp file, so both inputs follow the same copy
                    // path.
                    final boolean bUserFile = vSrcFile != null;
                    final File vSrcFile2;
                    if (bUserFile)
                        vSrcFile2 = vSrcFile;
                    else {
                        vSrcFile2 = V2CLocalFileHandler.getTempFile();
                        V2CLocalFileHandler.saveToFile(vSrcFile2, blMemData);
                    }

                    final V2CThreadItem vThreadItem = V2CScriptThread.this.vThreadItem;
                    try {
                        final String key = vThreadItem.getThreadKey();
                        // The item's own key is passed as both the source and the target key,
                        // along with its own board.
                        V2CThreadItem.copyDatFile(vThreadItem, vSrcFile2, key, key, sNewTitle,
                                                  vThreadItem.getBoardItem(), null, bInfoOnDemand);
                    } finally {
                        // Only the temp file is deleted, in a finally block, so it is removed even
                        // when the copy throws; a file given by the caller is left in place.
                        if (!bUserFile && vSrcFile2.exists())
                            vSrcFile2.delete();
                    }

                    // The import counts as a success only when the item has at least one local
                    // response afterwards.
                    final boolean isLoaded = vThreadItem.getNResGet() > 0;
                    final V2CThreadPanel attachedPanel = V2CThreadPanel.getOpenPanel(vThreadItem);
                    // An open panel's tab text is refreshed so that it shows the imported state.
                    if (attachedPanel != null)
                        attachedPanel.setTabText();

                    // On a successful on-demand import with no cached responses, the thread is
                    // loaded and the outer instance's vThreadRes is filled in.
                    if (isLoaded && bInfoOnDemand && (vThreadRes == null)) {
                        final V2CThreadPanel loadPanel = V2CThreadPanel.loadThreadIfNotLoaded(vThreadItem);
                        if (loadPanel != null)
                            vThreadRes = loadPanel.getThreadRes();
                    }

                    return isLoaded ? Boolean.TRUE : Boolean.FALSE;
                }
            });

        // A null result from the privileged block is treated as failure.
        return bMayAttachPanel != null ? bMayAttachPanel.booleanValue() : false;
    }

    /**
     * 指定のスレッドからスレッド単位の設定などをインポートする。
     * @param vSrcScriptThread 取り込み元のスレッド
     */
    public void importPropertyFrom(final V2CScriptThread vSrcScriptThread) {
        // Nothing happens when either side is a new-thread item or the source is null.
        if (isNewThread() || (vSrcScriptThread == null) || vSrcScriptThread.isNewThread())
            return;

        // The changeProperty permission is checked against the caller before the privileged block
        // grants anything more.
        final SecurityManager vSecurityMan = System.getSecurityManager();
        if (vSecurityMan != null)
            vSecurityMan.checkPermission(new V2CRuntimePermission("changeProperty"));
        AccessController.doPrivileged(new PrivilegedAction() {
                /**
                 * スレッドプロパティを取り込む。
                 */
                public Object run() {
                    // Copies from the source item into this object's item.
                    vThreadItem.importThreadPropertyFrom(vSrcScriptThread.vThreadItem);
                    return null;
                }
            });
    }

    /**
     * スレッドを操作するための権限のあるサンドボックス内進入後の処理を行う。
     */
    private class PEDTAction implements PrivilegedAction {

        /**
         * 行う処理。
         */
        final int iAction;

        /**
         * 操作の対象のスレッドパネル。
         */
        final V2CThreadPanel vTargetPanel;

        /**
         * 第1の数値引数（移動先列インデックスなど）。
         */
        int iResPaneComumn;

        /**
         * 第2の数値引数（移動先タブインデックスなど）。
         */
        int iTabIndex;

        /**
         * スレッドを操作するための権限のあるサンドボックス内進入後の処理を行うオブジェクトを生成する。
         * @param nAction 行う処理
         * @param vTargetPanel 操作の対象のスレッドパネル
         * @param nResPaneComumn 第1の数値引数
         * @param nTabIndex 第2の数値引数
         */
        PEDTAction(final int nAction, final V2CThreadPanel vTargetPanel,
                   final int nResPaneComumn, final int nTabIndex) {

            // The two numbers are generic: SETNEWMARK uses only the first, as the mark index,
            // while SETVIEWPOS and MOVE use both.
            this.iAction = nAction;
            this.vTargetPanel = vTargetPanel;
            this.iResPaneComumn = nResPaneComumn;
            this.iTabIndex = nTabIndex;
        }

        /**
         * 指定されたスレッド操作を権限のあるサンドボックス内で行い、何らかの結果を返す。
         * @return スレッド操作の結果
         */
        public Object run() {
            // Fetched for every action, including those that do not use it.
            final V2CThreadViewPane vThreadViewPane = V2CMain.getDisplayPane();

            // CLOSE, LOCK, UNLOCK, SETVIEWPOS and MOVE break and return null; every other case
            // returns its own value, which callers treat as proof that it ran.
            switch (iAction) {
              case ACTION_CLOSE:
                vThreadViewPane.removePanel(vTargetPanel);
                break;
              case ACTION_LOCK:
                vThreadViewPane.setTabLock(vTargetPanel, true);
                break;
              case ACTION_UNLOCK:
                vThreadViewPane.setTabLock(vTargetPanel, false);
                break;
              case ACTION_SETNEWMARK :
                // Here the first numeric argument holds the new mark index.
                vTargetPanel.setNewThreshold(iResPaneComumn);
                return Boolean.TRUE;
              case ACTION_RESETNEWMARK :
                vTargetPanel.resetNewThreshold();
                return Boolean.TRUE;
              case ACTION_SAVEVIEWPOS :
                vTargetPanel.saveViewPosition();
                return Boolean.TRUE;
              case ACTION_GETVIEWPOS :
                // Returns the item's stored view position, which getViewResIndex casts to int[].
                return vThreadItem.getViewPos();
              case ACTION_SETVIEWPOS :
                // Stores both numbers on the item; no panel is involved in this case.
                vThreadItem.setViewPos(iResPaneComumn, iTabIndex);
                break;
              case ACTION_COLUMNINDEX:
                // The column index is boxed so that it can pass through the Object result.
                return new Integer(V2CMain.getDisplayPane().getColumnIndexOfPanel(vTargetPanel));
              case ACTION_MOVE:
                V2CMain.getDisplayPane().movePanel(vTargetPanel, iResPaneComumn, iTabIndex);
                break;
              case ACTION_GETAUTORESLABEL:
                // Reads the label from the item, so it works with a null panel.
                return vThreadItem.getAutoPostResLabel();
              case ACTION_RESTORELABELS:
                // Returns the labels as an array indexed by response index, as getPostResIndex
                // expects.
                return V2CResLabel.restoreLabels(vThreadItem);
            }
            // Reached by the breaking cases and by any action code that no case handles.
            return null;
        }
    }
}
