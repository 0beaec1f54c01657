/*
 * Holds the shared state of one thread's responses, for a thread panel or for log search: an array
 * of response items, name and ID lookup maps, and counters kept in pairs. Subclass fetch and parse
 * code writes the working counters that end in 0 (nState0, nRes0, nResLocal0, nNewResTh0).
 * updateState copies them under oStateLock into the displayed counters, then notifies the panel on
 * the Swing event thread, and the getters read the displayed counters under the same lock.
 * joinLocalThread waits for the local loader thread and rebases the working counters.
 * checkAfterUpdate and createStatusMessage turn nRetCode and the HTTP response code into a
 * completion sound and a status text.
 */
package org.welrazo.v2c;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.SwingUtilities;

// スレッドの情報を保持するクラスの抽象クラス。
//
abstract class V2CThreadRes {
    //
    // 定数
    //
    protected static final int RETCODE_OK = 0;               // 正常終了
    protected static final int RETCODE_INTERRUPTED = 1;      // スレッドを中断した
    protected static final int RETCODE_NETWORKERROR = 2;     // ネットワークエラー
    protected static final int RETCODE_IOERROR = 3;          // 入出力エラー
    protected static final int RETCODE_FILEENDMISMATCH = 4;  // ファイル末尾の不一致
    protected static final int RETCODE_302 = 5;              // 「302 Found」があった
    protected static final int RETCODE_OTHERERROR = 6;       // その他のエラー
    protected static final int RETCODE_HTTPERROR = 7;        // HTTPエラー
    /**
     * checkAfterUpdate returns at once for this code, while createStatusMessage shows the same
     * text for both NOTACTIVE codes.
     */
    protected static final int RETCODE_NOTACTIVE0 = 8;       // アクティブではない(更新後の処理を行わない)
    protected static final int RETCODE_NOTACTIVE = 9;        // アクティブではない
    protected static final int RETCODE_NOSUCHTHREAD = 100;   // 実在しないスレッド
    protected static final int RETCODE_SESSIONEXPIRED = 101; // セッションタイムアウト
    protected static final int RETCODE_LOGINERROR = 102;     // ログインに失敗した
    protected static final int RETCODE_CONVERTEDTOHTML = 103;// HTMLに変わっていた
    protected static final int RETCODE_MAYBEABONESOMEWHERE  // 新着にアボーンレスが含まれている
                                             = 104;
    protected static final int RETCODE_NGBE = 105;           // BEのNGによるエラー
    protected static final int RETCODE_INVALIDSID = 106;     // 無効なsid
    protected static final int RETCODE_ACCESSTOOFAST = 107;  // アクセスが速すぎる
    protected static final int RETCODE_STORAGEIN = 200;
    /**
     * createStatusMessage sends every code other than OK, HTTPERROR, 302 and the two NOTACTIVE
     * codes to its default branch, which shows only sErrorMessage.
     */
    protected static final int RETCODE_UNKNOWN = 1000;       // 情報が何もない状態を表す

    // nStateの値
    static final int NOTREADY = 0;
    /**
     * updateStateIfUpdated does nothing while nState0 is below LOCALREADY, so the order NOTREADY <
     * LOCALREADY < ALLREADY is relied on.
     */
    static final int LOCALREADY = 2;
    static final int ALLREADY = 4;

    // レス番の隠し方の種類
    static final byte NORESNUMHIDE = 0;
    static final byte RESNUMHIDE = 1;
    static final byte RESNUMHIDETP = 2;
    static final byte RESNUMSHOW = 3;

    // AA判定
    static final byte AA_AUTO = 0;        // 自動判定
    static final byte AA_SET = 1;         // AAとする
    static final byte AA_UNSET = 2;       // AAとしない
    
    //
    // メンバ
    //
    static final int[] nlRefNumBuf = new int[1010];  // 抽出系メソッドで共通に使う配列
    final boolean bForLogSearch;                 // ログ検索用のときtrue
    final V2CThreadItem vtiThreadItem;           // 対象のV2CThreadItem
    String sThreadTitle;                         // スレッドのタイトル
    /**
     * Set only when the BBS reports is2ch and the board URL ends with the suffix; the else-if
     * keeps at most one of bSakhalin and bSakud true.
     */
    final boolean bSakhalin;                     // true:2chで板URLが/sakhalin/で終わる
    final boolean bSakud;                        // true:2chで板URLが/sakud/で終わる
    final V2CBBS vBBS;                           // 板が所属するBBS
    /**
     * resetState(true), setStatusString and the tail of updateState dereference this, so those
     * paths need a panel-backed instance; updateState returns before using it when bForLogSearch
     * is set.
     */
    final V2CThreadPanel vtpThreadPanel;         // スレッドパネル(ログ検索用のときはnull)
    final String sCharset;                       // 文字セットの名前
    boolean bPermanentID;                        // 常時IDフラグ

    V2CReplaceStr[] vlReplaceStr;                // 置換リスト
    /**
     * Recomputed by loadReplaceStrTxt: each flag is true when at least one entry of vlReplaceStr
     * enables that field.
     */
    boolean bReplaceNameStr,                     // 名前の置換をする
            bReplaceMailStr,                     // メールの置換をする
            bReplaceMessageStr;                  // 本文の置換をする
    V2CNGWordMatrix vNGWordMatrix;               // NGワード
    V2CKeywordHighlightSet vKeywordHighlightSet;       // 本文キーワード
    V2CNameKeywordHighlightSet vNameKWHighlightSet;    // 名前キーワード
    
    /**
     * Indexed by response index; addResItem fills slots 0 to nResItem-1 and doubles the array when
     * full, and slots may hold null.
     */
    V2CResItem[] vlResItem = new V2CResItem[1010];     // レスの配列
    /**
     * getResItem and getLastResItem are bounded by this count, while the counting methods are
     * bounded by nRes.
     */
    int nResItem;                                      // vlResItemの要素数
    /**
     * getResOfName reads it under its own monitor; resetState clears it under oStateLock.
     */
    HashMap hmName = new HashMap();                    // 名前 -> V2CName
    HashMap hmTrip = new HashMap();
    HashMap hmID = new HashMap();
    HashMap hmNGID = new HashMap();
    HashMap hmAux = new HashMap();
    HashMap hmFutureRef;

    /**
     * resetState resets it to the thread item's birthday, though getLastTime in this class returns
     * 0 regardless.
     */
    long ltLastTime;

    /**
     * The displayed values nState, nRes, nResLocal and nNewResTh are written only by resetState,
     * updateState and the new-mark setters, each under oStateLock.
     */
    int nState;                                   // 取得後のスレッドの状態
    int nRetCode;                                 // 取得処理の戻り値
    int nHTTPResponseCode;                        // レスポンスコード
    String sErrorMessage;                         // nRetCodeよりも詳しい情報を表す文字列
    String sStatusMessage;                        // 取得状態を表す文字列
    /**
     * A zero-length array used only as a monitor for the counter pairs.
     */
    final Object oStateLock = new byte[0];        // 状態保持用ロックオブジェクト
    /**
     * nRes0, nResLocal0, nNewResTh0 and nState0 are working copies filled during a fetch;
     * updateState publishes them to their displayed partners.
     */
    int nRes0;
    int nRes;                                     // 表示されているレス数
    int nResLocal0;
    int nResLocal;
    int nNewResTh0;
    int nNewResTh;                                // 新着マーク位置
    
    int nState0;
    /**
     * Set by joinLocalThread to nRes - nNewResTh; updateState(false) advances the new mark when
     * this is 0 or less.
     */
    int nNewResBeforeUpdate;
    /**
     * The nRes0 value at the last publication, compared by updateStateIfUpdated to detect growth.
     */
    int nResLastUpdated;
    V2CProgressState psProgState;                 // スレッドアップデートの進行具合
    /**
     * joinLocalThread takes and clears this once, so a second call skips both the wait and the
     * counter rebasing.
     */
    volatile Thread thLocalThread;
    
    boolean bDeleteLogRequest;                    // スレッドをログから削除する
    volatile boolean bLogDeleted;                 // スレッドがログから削除された
    boolean bThreadLogDeleted;                    // スレッドのログが削除された

    //
    // コンストラクタ
    // ログ検索用のときのみthreadPanelがnullになる
    //
    protected V2CThreadRes(V2CThreadItem threadItem){
        // The log-search form: no panel, and bForLogSearch is true.
        this(null, threadItem, true);                     
    }
    protected V2CThreadRes(V2CThreadPanel threadPanel){
        // The panel form takes the thread item from the panel itself.
        this(threadPanel, threadPanel.getThreadItem(), false);
    }
    private V2CThreadRes(V2CThreadPanel threadPanel, V2CThreadItem threadItem, boolean forLogSearch){
        bForLogSearch = forLogSearch;
        vtpThreadPanel = threadPanel;
        vtiThreadItem = threadItem;
        V2CBoardItem boardItem = threadItem.getBoardItem(); 
        vBBS = boardItem.getBBS();
        boolean bSakhalin = false;
        boolean bSakud = false;
        // The board-suffix flags are examined only on a BBS whose is2ch is true; otherwise both
        // stay false.
        if(vBBS.is2ch()){
            String boardURL = boardItem.getURLString();
            if(boardURL.endsWith("/sakhalin/")){
                bSakhalin = true;
            }else if(boardURL.endsWith("/sakud/")){
                bSakud = true;
            }
        }
        this.bSakhalin = bSakhalin;
        this.bSakud = bSakud;
        sCharset = boardItem.getCharsetString();
        bPermanentID = boardItem.isPermanentID();
    }

    //
    // 状態初期化(necessaryならcontentChangedを呼ぶ)
    //    
    void resetState(boolean necessary){
        // Working and displayed counters are zeroed together under the lock, so the getters never
        // see one reset without the other.
        synchronized(oStateLock){
            nState0 = nState = NOTREADY;
            nRes0 = nRes = 0;
            nResLocal0 = nResLocal = 0;
            nNewResTh0 = nNewResTh = 0;
            ltLastTime = vtiThreadItem.getBirthday();
            // Nulls only the used prefix so old items can be collected; the array keeps its grown
            // capacity.
            Arrays.fill(vlResItem, 0, nResItem, null);
            nResItem = 0;
            hmName.clear();
            hmTrip.clear();
            hmID.clear();
            hmAux.clear();
            hmFutureRef = null;
        }
        // The panel is notified outside the lock, with 0 as the previous response count.
        if(necessary){
            vtpThreadPanel.contentChanged(0);
        }
    }
    //
    // スレッドのログが削除されたことを記録する
    //
    void setThreadLogDeleted(){
        bThreadLogDeleted = true;
    }

    
    //
    // 前回の記録からnRes0が変化していれば状態を更新する
    //
    void updateStateIfUpdated(){
        synchronized(oStateLock){
            // Skips when the working state has not reached LOCALREADY or nRes0 is unchanged; e.g.
            // recorded 50 and nRes0 55 publishes, then records 55, while a drop to 40 only records
            // 40.
            if(nState0 < LOCALREADY || nRes0 == nResLastUpdated){
                return;
            }
            if(nRes0 > nResLastUpdated){
                updateState(false);
            }
            nResLastUpdated = nRes0;
        }
    }
    //
    // 状態更新
    //
    final void updateState(int nState, boolean necessary){
        // Sets the working state first; the private overload then copies it to nState with the
        // other counters.
        this.nState0 = nState;
        updateState(necessary);
    }
    //
    // 状態更新(nState0は触らない)
    //
    private void updateState(boolean necessary){
        // The displayed count from before publication is what contentChanged receives.
        int oldNRes = 0;
        synchronized(oStateLock){
            nState = nState0;
            oldNRes = nRes;
            nRes = nRes0;
            nResLocal = nResLocal0;
            // With necessary, the mark is nNewResTh0 capped at nResLocal0, and a negative
            // nNewResTh0 means nResLocal0; e.g. local 100 with threshold 120 or -1 both give 100.
            if(necessary){
                if(nNewResTh0 >= 0){
                    nNewResTh = Math.min(nResLocal0, nNewResTh0);
                }else{
                    nNewResTh = nResLocal0;
                }
            }else{
                // Without necessary, the mark moves to max(nResLocal0, nNewResTh0) only when the
                // item has auto-threshold and is not unread, or nothing was pending before the
                // update; e.g. 80 and 70 give 80. Otherwise the mark stays where it was.
                V2CThreadItem threadItem = vtiThreadItem;
                if((threadItem.getAutoNewThreshold()
                        && !threadItem.getUnread())
                   || nNewResBeforeUpdate <= 0){
                    nNewResTh = Math.max(nResLocal0, nNewResTh0);
                }
            }
        }
        // Log search has no panel, so only the counters are published.
        if(bForLogSearch){
            return;
        }
        // invokeAndWait blocks the caller until the panel has handled the change; on the event
        // thread the panel is called directly, because invokeAndWait throws an Error when called
        // from that thread.
        if(!SwingUtilities.isEventDispatchThread()){
            final int resNum = oldNRes;
            try{
                SwingUtilities.invokeAndWait(new Runnable(){
                    public void run(){
                        vtpThreadPanel.contentChanged(resNum);
                    }
                });
            }catch(InvocationTargetException e){
            }catch(InterruptedException e){
            }
        }else{
            vtpThreadPanel.contentChanged(oldNRes);
        }
    }
    
    //
    // Twitter用オーバーライド
    //
    boolean isTwitter(){return false;}
    
    //
    // スレッドのタイトルの設定
    //
    void setThreadTitle(String title){
        sThreadTitle = title;
    }

    //
    // スレッドパネルから切り離された
    //
    abstract void threadPanelDetouched();
    
    //
    // ローカルファイルを再度読み込む
    //
    void reReadLocalFile(){}
    
    //
    // スレッドの取得
    //
    abstract void getThread();

    //
    // スレッドの更新
    //
    abstract void updateThread(Thread localThread, boolean updateThreadList);

    //
    // 更新に成功したか
    //
    abstract boolean hasUpdateSucceeded();
    
    //
    // アクティブでなかったか
    //
    abstract boolean wasNotActive();

    //
    // ローカルのdatをパースする
    //
    boolean parseLocalDat(boolean numIsValid){
        // Local parsing defaults to remote=false.
        return parseLocalDat(numIsValid, false);
    }
    abstract boolean parseLocalDat(boolean numIsValid, boolean remote);

    //
    // 書き込んだレスを確認する
    //
    abstract void checkReply(boolean remote);
    
    //
    // 通知を表示する
    //
    void displayNotification(){}
    
    //
    // スレッドの更新後に鳴らす音声ファイル名を返す
    // (strangeContentDetected[0]に結果の異常を設定する)
    //
    abstract String getCompSound(boolean connected, boolean[] strangeContentDetected);
    
    //
    // 更新後にスクリプトを実行し、必要なら完了音を鳴らす
    //
    final void checkAfterUpdate(boolean connected){
        // NOTACTIVE0 skips both the update script and the sound.
        if(nRetCode == RETCODE_NOTACTIVE0){
            return;
        }
        // A one-element array serves as an out parameter that getCompSound may set.
        boolean[] strangeContentDetected = new boolean[1];
        String sCompSound = getCompSound(connected, strangeContentDetected);
        // The script gets the new-response count from getNumNewRes; a non-null context may replace
        // the sound name, and a null name from either side means no sound.
        V2CScriptThreadUpdateContext context = V2CThreadUpdateScript.threadUpdated(vtpThreadPanel, sCompSound, connected, getNumNewRes(), strangeContentDetected[0]);
        if(context != null){
            sCompSound = context.getSoundName();
        }
        if(V2CSoundUtil.isCompSoundEnabled() && sCompSound != null){
            V2CSoundUtil.playSoundFile(sCompSound);
        }
    }
    
    //
    // レス数の上限を超えた
    //
    void setOverResLimit(int nMaxResNumLocal){}
    
    //
    // NGワードが消えた/変更された
    //
    abstract void ngWordCleared();
    abstract void ngWordChanged();
    
    //
    // 置換文字列を読み込み、名前・メール・本文のどれを置換するかを設定する
    //
    void loadReplaceStrTxt(){
        V2CReplaceStr[] replaceStr = V2CReplaceStr.getEntries(vtiThreadItem);
        vlReplaceStr = replaceStr;
        boolean bReplaceNameStr = false,
                bReplaceMailStr = false,
                bReplaceMessageStr = false;
        // A null list leaves all three flags false; the scan order does not matter because flags
        // are only ever turned on.
        if(replaceStr != null){
            for(int i = replaceStr.length - 1; i >= 0; i--){
                V2CReplaceStr replace = replaceStr[i];
                if(!bReplaceNameStr && replace.bName){
                    bReplaceNameStr = true;
                }
                if(!bReplaceMailStr && replace.bMail){
                    bReplaceMailStr = true;
                }
                if(!bReplaceMessageStr && replace.bMessage){
                    bReplaceMessageStr = true;
                }
            }
        }
        this.bReplaceNameStr = bReplaceNameStr;
        this.bReplaceMailStr = bReplaceMailStr;
        this.bReplaceMessageStr = bReplaceMessageStr;
    }
    
    //
    // 再帰隠しフラグが変更された
    //
    abstract void recursiveHideChanged();
                                      
    
    //
    // レス番の隠し状態を取り出す
    //
    abstract int getResNumHide(int resNum);
    
    //
    // レス番の隠し状態を設定する
    //
    abstract void setResNumHide(int resNum, boolean newHide, boolean cascadeMode);
    
    //
    // レス番の隠し状態が変更された
    // 
    abstract void resNumHideChanged(int keyMode);
    
    //
    // 隠し状態のキャッシュを保存する
    //
    abstract void saveResHideCache();
    
    abstract boolean checkResOfName(V2CResItem label);
    
    //
    // 名前に対応するレス番を取得する(同じ名前のものを全て取り出す)
    //
    int[] getResOfName(String weakName){
        return getResOfName(null, weakName);
    }
    final int[] getResOfName(V2CResItem item){
        return getResOfName(item, null);
    }
    int[] getResOfName(V2CResItem item, String weakName){
        // With an item, its V2CName object becomes the match key by identity, and weakName is
        // replaced by that name's text.
        V2CName name = item != null ? item.getName() : null;
        if(name != null){
            weakName = name.toString();
            // For an item at or past the displayed count, the V2CName stored in hmName under its
            // raw name, if any, replaces it as the identity key for the scan below.
            if(item.getResIndex() >= getNRes()){
                String rawName = name.getRawName();
                if(rawName != null){
                    V2CName localName;
                    synchronized(hmName){
                        localName = (V2CName)hmName.get(rawName);
                    }
                    if(localName != null){
                        name = localName;
                    }
                }
            }
        }
        
        // Returns null when there is no name text to match.
        if(weakName == null || weakName.length() == 0){
            return null;
        }
        int[] resNumBuf = nlRefNumBuf;
        int nRefNum = 0;
        int nRes = this.nRes;
        V2CResItem[] vlResItem = this.vlResItem;
        // Numbers that getNumberInName finds in the name seed the front of the buffer, capped at
        // its length.
        if(item != null && name != null){
            String onlyNumberName = name.toStringForNumberCheck();
            if(onlyNumberName != null && onlyNumberName.length() > 0){
                int[] nlName = item.getNumberInName(onlyNumberName);
                nRefNum = nlName != null ? nlName.length : 0;
                nRefNum = Math.min(nRefNum, resNumBuf.length);
                if(nRefNum > 0){
                    System.arraycopy(nlName, 0, resNumBuf, 0, nRefNum);
                }
            }
        }
        // This class's extractTrip returns null; when an override returns a trip, any response
        // whose name string contains it also matches.
        String trip = extractTrip(weakName);
        boolean isTripName = trip != null;
        String otherName;
        for(int resNum = 0; resNum < nRes; resNum++){
            V2CResItem t = vlResItem[resNum];
            if(t != null){
                if(isTripName){
                    otherName = t.getNameString();
                }else{
                    otherName = null;
                }
                // With an item, a response matches by the same V2CName object; without one, the
                // equality test compares against otherName, which is fetched only when a trip was
                // extracted.
                if((item != null ? name == t.getName() : weakName.equals(otherName))
                    || isTripName && otherName.indexOf(trip) >= 0){
                    // Once the shared buffer is full, the scan stops and later matches are
                    // dropped.
                    if(nRefNum >= resNumBuf.length){
                        break;
                    }
                    resNumBuf[nRefNum++] = resNum;
                }
            }
        }
        // Seeds and matches can overlap, and the sort merges them; e.g. seeds {5,2} plus matches
        // {2,9} become [2,5,9], a count of 3.
        int nUnique = sortAndUnique(resNumBuf, nRefNum);
        if(nUnique == 0){
            return null;
        }
        // The result is copied out because the static buffer is overwritten by the next call.
        int[] w = new int[nUnique];
        System.arraycopy(resNumBuf, 0, w, 0, nUnique);
        return w;
    }
    //
    // 名前からトリップ部分を取り出す(この基底クラスでは常にnull)
    //
    String extractTrip(String name){
        return null;
    }
    //
    // 配列の先頭n個をソートして重複を除去し、残った個数を返す(それ以降の値に関しては保証しない)
    //
    static int sortAndUnique(int[] w, int n){
        // A null array or a zero count gives 0.
        if(w == null || n == 0){
            return 0;
        }
        // A single element needs no sort.
        if(n == 1){
            return 1;
        }
        Arrays.sort(w, 0, n);
        int unique = 0;
        // Starting at -1 keeps only values of 0 and above; e.g. [-1,3,3,7] sorts and yields [3,7],
        // a count of 2.
        int lastResNum = -1;
        for(int i = 0; i < n; i++){
            int resNum = w[i];
            // In sorted input a duplicate equals the last kept value, so a strict greater-than
            // keeps the first of each run.
            if(resNum > lastResNum){
                w[unique++] = resNum;
                lastResNum = resNum;
            }
        }
        return unique;
    }
    
    //
    // ID・補助情報に対応するレス番を取得する
    // 
    abstract int[] getResOfID(int resNum, String strID);
    abstract int[] getResOfIDAlias(int resNum, String strID);
    abstract int[] getResOfAux(int resNum, String aux);

    //
    // BEに対応するレス番を取得する
    ///
    abstract int[] getResOfBeID(int beID);
    
    //
    // あるレス番を参照しているレス番のリストを取得する
    //
    abstract int[] getReferenceNumber(int resNum, boolean rawR);
    
    abstract int[] filterResWithRanking(V2CNameRankingPanel panel);
    
    //
    // 各レスの被参照数の配列を作って返す
    //
    abstract int[] createRefCountArray();
    
    //
    // レスのラベルを取得する
    ///
    abstract V2CResLabel getResLabel(int resNum);
    //
    // 全てのレスラベルを取得する
    ///
    V2CResLabel[] getResLabels(){
        return null;
    }
    //
    // レスにラベルを設定する
    //
    void setResLabel(V2CResItem item, V2CResLabel label){}
    
    //
    // レスのチェック
    //
    abstract boolean isResChecked(int resNum);    // あるレス番にチェックがつけられているか
    abstract boolean isAnyResChecked();           // ひとつでもチェックがつけられたレスが存在するか
    abstract int[] getCheckedResNums();           // チェックのついているレス番のリストを返す
    //
    // チェックを反転する
    //
    abstract void invertResCheck(int[] refSet, int resNum);
    //
    // 全てのチェックを外す
    //
    abstract void clearAllResCheck();
    abstract void checkResFrom(int rule, boolean addNG, int[] refList, int rRuleRef);
    
    abstract void checkRes(int rule, boolean addNG);
    
    //
    // AA判定を行う
    //
    abstract void checkAA();

    //
    // AAかどうかを返す
    //
    abstract boolean isAARes(V2CResItem resItem, boolean aa);
    
    //
    // AA設定を取得する
    //
    abstract int getAARes(int nResNum);
    //
    // AA設定を設定する
    //
    abstract void setAARes(V2CResItem resItem, boolean aaCache, boolean aaRes);
    
    //
    // そのスレッドでIDが出現した数を取得する
    ///
    abstract int getIDRepNum(String strID);
    
    //
    // スレッドの各種情報を更新
    //
    abstract void updateThreadInfo(boolean complete);
    
    //
    // スレッドチェックスクリプトの終了を伝える
    ///
    abstract void endCheckThreadScript();
    
    abstract void setOriginalLink(String link);
    
    //
    // 表示変換をクリアする
    //
    abstract void clearDisplayConversion();

    //
    // 取得状態を表す文字列を設定する
    //
    void setStatusString(){
        // Builds the message before the panel shows it, so a panel must be attached.
        createStatusMessage();
        vtpThreadPanel.createAndShowStatusString();
    }
    
    //
    // 状態文字列のフォーマットを返す
    ///
    abstract String getStatusFormat();
    
    //
    // 取得状態を表す文字列を取得する
    String getStatusMessage(){
        return sStatusMessage;
    }
    
    //
    // nRetCode等から状態文字列を作成する
    //
    void createStatusMessage(){
        StringBuffer sb = new StringBuffer();
        boolean twitter = isTwitter();
        switch(nRetCode){
          case RETCODE_OK:
            // A 203 response carrying exactly one response and no local ones shows the part of
            // sErrorMessage before the first "<>"; e.g. "abc<>def" shows "abc". Without "<>" after
            // the first character it falls through.
            if(!twitter && nResLocal0 == 0 && nRes0 == 1 && nHTTPResponseCode == 203){
                String errMsg = sErrorMessage;
                if(errMsg != null){
                    int pos = errMsg.indexOf("<>");
                    errMsg = pos > 0 ? errMsg.substring(0, pos) : null;
                }
                if(errMsg != null){
                    sb.append(errMsg);
                    break;
                }
            }
            String news = twitter ? "新着Tweet" : "新着レス";
            // More responses than were stored locally shows the new label and the difference; e.g.
            // nRes0 105 and nResLocal0 100 give 5.
            if(nRes0 > nResLocal0){
                sb.append(news);
                sb.append(' ');
                sb.append(nRes0 - nResLocal0);
                break;
            }
            // Because && binds tighter than ||, status 200 counts only when isTwitter is true,
            // while 206 and 304 count for any thread.
            if(twitter && nHTTPResponseCode == 200 ||
               nHTTPResponseCode == 206 || nHTTPResponseCode == 304){
                if(nRes0 == nResLocal0){
                    sb.append(news);
                    sb.append("なし");
                    break;
                }
            }
            // 上のどれにも当てはまらなければHTTPエラーとして扱う
          case RETCODE_HTTPERROR:
            // Reached by HTTPERROR and by an OK case that matched none of the branches above; a
            // negative code means no HTTP status, so only sErrorMessage is shown.
            if(nHTTPResponseCode >= 0){
                // A null message from V2CLink gives the "unknown HTTP error" form with the number.
                String msg = V2CLink.getResponseMessage(nHTTPResponseCode);
                if(msg != null){
                    sb.append(nHTTPResponseCode);
                    sb.append(' ');
                    sb.append(msg);
                }else{
                    sb.append("unknown HTTP error (");
                    sb.append(nHTTPResponseCode);
                    sb.append(')');
                }
                if(sErrorMessage != null){
                    sb.append(" [");
                    sb.append(sErrorMessage);
                    sb.append(']');
                }
            }else if(sErrorMessage != null){
                sb.append(sErrorMessage);
            }
            break;
          case RETCODE_302:
            sb.append("Found.");
            break;
          case RETCODE_NOTACTIVE0:
          case RETCODE_NOTACTIVE:
            sb.append("アクティブではありません");
            break;
          // Every other code shows only sErrorMessage, or nothing when it is null.
          default:
            if(sErrorMessage != null){
                sb.append(sErrorMessage);
            }
        }
        // Always non-null, though possibly empty.
        sStatusMessage = sb.toString();
    }
    
    //
    // レスアイテムの追加(配列が足りなければ倍に広げる)
    ///
    protected void addResItem(V2CResItem newResItem){  
        V2CResItem[] vlResItem = this.vlResItem;
        int n = nResItem;
        // Doubling happens when the slot count is reached; e.g. the 1011th add grows the array
        // from 1010 to 2020 and copies the old slots.
        if(n >= vlResItem.length){
            V2CResItem[] vlResItemNew = new V2CResItem[vlResItem.length * 2];
            System.arraycopy(vlResItem, 0, vlResItemNew, 0, vlResItem.length);
            vlResItem = vlResItemNew;
            this.vlResItem = vlResItemNew;
        }
        vlResItem[n] = newResItem;
        nResItem = n + 1;
    }
    
    //
    // ローカル読み込みスレッドの終了を待つ
    // (割り込まれたらfalse)
    //
    boolean joinLocalThread(){
        // The volatile field is read once and cleared before joining, so only one caller waits and
        // rebases.
        Thread localThread = thLocalThread;
        if(localThread != null){
            thLocalThread = null;
            if(localThread.isAlive()){
                try{
                    localThread.join();
                }catch(InterruptedException e){
                    // On interrupt it returns false without rebasing, yet the handle is already
                    // cleared.
                    return false;
                }
            }
            // After loading, the displayed state becomes the baseline for the next fetch; e.g.
            // nRes 100 and nNewResTh 90 give nNewResBeforeUpdate 10, and nResLocal0 takes nRes0.
            nNewResBeforeUpdate = nRes - nNewResTh;
            nResLocal0 = nRes0;
            nNewResTh0 = nNewResTh;
            nResLastUpdated = nRes0;
        }
        // Also true when no loader thread was set.
        return true;
    }
    
    //
    // 進行具合を進める
    //
    void addProgressValue(int delta){
        // With no progress state attached this does nothing.
        if(psProgState != null){
            psProgState.addValue(delta);
        }
    }
    
    //
    // 各種情報の取得
    //
    V2CBBS getBBS(){
        return vBBS;
    }
    V2CThreadItem getThreadItem(){
        return vtiThreadItem;
    }
    int getState(){
        // Each getter below takes oStateLock, so it reads the published values rather than the
        // working ones.
        synchronized(oStateLock){
            return nState;
        }
    }
    // 現在のレス表示数を取得
    int getNRes(){
        synchronized(oStateLock){
            return nRes;
        }
    }
    final int getNewMarkPos(){
        synchronized(oStateLock){
            return nNewResTh;
        }
    }
    final int getNumResAfterNewMark(){
        synchronized(oStateLock){
            return nRes - nNewResTh;
        }
    }
    //
    // 新着以降、NGレス以外のレスの数を取得する
    //
    final int getNumResAfterNewMarkNoNG(){
        synchronized(oStateLock){
            int nNewResTh = this.nNewResTh;
            int nRes = this.nRes;
            // Returns 0 when the mark is at or past the displayed count.
            if(nRes <= nNewResTh){
                return 0;
            }else{
                V2CResItem[] vlResItem = this.vlResItem;
                int count = 0;
                // Counts only non-null items for which isNotNG holds, from the mark up to nRes;
                // e.g. mark 90, nRes 100, with two null or NG items, gives 8.
                for(int i = nNewResTh; i < nRes; i++){
                    V2CResItem resItem = vlResItem[i];
                    if(resItem != null && resItem.isNotNG()){
                        count++;
                    }
                }
                return count;
            }
        }
    }
    final int getRemoteResThreshold(){
        synchronized(oStateLock){
            return nResLocal;
        }
    }
    final int getNumNewRes(){
        synchronized(oStateLock){
            // The responses beyond the local baseline; checkAfterUpdate passes this to the update
            // script.
            return nRes - nResLocal;
        }
    }

    //
    // 新着マーク位置の設定
    //
    final void setNResLocal(int nNewResTh){
        // Writes the displayed new-mark position nNewResTh, not nResLocal.
        synchronized(oStateLock){
            this.nNewResTh = nNewResTh;
        }
    }
    final void resetNewMarkPos(){
        synchronized(oStateLock){
            // Moving the mark to nRes makes getNumResAfterNewMark 0.
            nNewResTh = nRes;
        }
    }
    //
    // レスの元の文字列を取得する
    //
    abstract String getResSource(int nResNumReq);
    //
    // 元の文字列からレスオブジェクトを作成する
    //
    abstract V2CResItem createNewResItem(String resSource);
    //
    // 元から変更されている可能性があれば、元の文字列からレスオブジェクトを作り直す
    //
    V2CResItem createNewResItem(V2CResItem newResItem){
        // An item that cannot differ from its source is returned unchanged.
        if(!newResItem.mayBeChangedFromOriginal(this)){
            return newResItem;
        }
        
        // The item is rebuilt from its source string at the same index; when the source or the
        // rebuild is null, the original item is returned.
        int n = newResItem.getResIndex(); 
        String str = getResSource(n);
        if(str != null){
            V2CResItem newResItem2 = createNewResItem(str);
            if(newResItem2 != null){
                // The rebuilt item is given the old index, which its source string alone does not
                // set.
                newResItem2.setResIndex(n);
                return newResItem2;
            }
        }
        
        return newResItem;
    }
    //
    // 指定したレス番のレスオブジェクトを取得する
    //
    V2CResItem getResItem(int resNum){
        int nMaxResItem = nResItem;
        // Bounded by nResItem rather than nRes, so items not yet displayed can be returned;
        // indexes out of range give null.
        if(resNum < nMaxResItem && resNum >= 0){
            return vlResItem[resNum];
        }else{
            return null;
        }
    }
    //
    // 最後のnullでないレスオブジェクトを取得する
    //
    V2CResItem getLastResItem(){
        V2CResItem resItem = null;
        // Scans backward past null slots and returns null when every slot is empty.
        for(int i = nResItem - 1; i >= 0; i--){
            if((resItem = vlResItem[i]) != null){
                break;
            }
        }
        return resItem;
    }
    //
    // スレッドのlastTimeを取得する
    //
    long getLastTime(){
        // Returns 0 in this class whatever ltLastTime holds.
        return 0L;
    }
    
    //
    // アドレスバーに表示する文字列を取得する
    ///
    abstract String getAddressBarString();
}
