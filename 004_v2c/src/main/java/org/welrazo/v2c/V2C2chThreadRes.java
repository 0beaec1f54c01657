/*
 * Adds board-specific handling to the thread update cycle of V2CBBSThreadRes. checkBeforeUpdate
 * decides before each try whether a fetch should run; it resets its per-update fields on try 0 and
 * moves the thread among states 0 to 3, for example to 2 when a login is possible. checkFirstLine
 * turns "-ERR" response lines into codes 100 to 104. checkRetCode then maps nRetCode to follow-up
 * actions: it requests log deletion, logs in again when the session expired, and sets
 * bConinueDatOchi for the next try. It returns false for codes 4, 5, 103 and 104.
 */
package org.welrazo.v2c;

public class V2C2chThreadRes extends V2CBBSThreadRes {
    // 2ch固有のretCode
    static final int RETCODE_NOSUCHTHREAD = 100;
    static final int RETCODE_SESSIONEXPIRED = 101;
    static final int RETCODE_LOGINERROR = 102;
    static final int RETCODE_CONVERTEDTOHTML = 103;
    static final int RETCODE_MAYBEABONESOMEWHERE = 104;

    /**
     * Set when the next try should keep state 2 once instead of dropping to state 3; it is cleared
     * after that single use.
     */
    boolean bConinueDatOchi;
    /**
     * State at the start of try 0; checkRetCode compares it when handling code 5.
     */
    int nSavedState;
    /**
     * Decremented by each quick check; once it reaches 0, later tries go through the full log-size
     * path.
     */
    byte bActiveTryCount;

    public V2C2chThreadRes(V2CThreadPanel p) {
        super(p);
    }

    boolean checkBeforeUpdate(int nTryCount) {
        int nState = vtiThreadItem.getState();

        //最初の実行
        if (nTryCount == 0) {
            bConinueDatOchi = false;
            bKakoDatTried = false;

            //実行前の状態を保存する
            nSavedState = nState;

            //新着チェックは2回まで
            bActiveTryCount = 2;

            //明示的な更新要求で自動ログイン可能ならログインして取得する
            if (bExplicitUpdate && nState == 3 && V2C2chBBS.isMaruAutoLoginPossible()) {
                // The local copy is updated too, so the unknown-state branch below sees 2.
                vtiThreadItem.setState(2);
                nState = 2;
            }
        }

        // While quick checks remain and the thread may be active, the result depends only on
        // whether new responses exist, and code 8 records that there are none; a third such try
        // falls through to the log-size path.
        if (bActiveTryCount > 0 && vtiThreadItem.maybeActive()) {
            bActiveTryCount--;

            //新着レスチェックを行う
            boolean hasMoreRes = vtiThreadItem.resToGetExists();
            if (!hasMoreRes) {
                nRetCode = 8;
            }

            return hasMoreRes;
        }

        //ログサイズを更新 (ログファイルが無い場合は0)
        int nLogSize = (int) getLocalDatFile().length();
        vtiThreadItem.setLogSize(nLogSize);

        // A non-empty log with no explicit request and no sign of activity skips the fetch.
        if (nLogSize > 0 && !bExplicitUpdate && !vtiThreadItem.maybeActive()) {
            nRetCode = 8;
            return false;
        }

        // Only an unknown state is adjusted. On try 0, state 3 may move to 2 if a login happened
        // this session; on later tries, states 0 and 1 move to 2 or 3 depending on whether
        // auto-login is possible.
        if (vtiThreadItem.isStateUnknown()) {
            if (nTryCount == 0) {
                if (V2C2chBBS.isMaruLoginInThisSession() && nState == 3) {
                    vtiThreadItem.setState(2);
                }
            }
            else if (nState != 1 && nState != 0) {
                // For example, on a retry after code 104 in state 2, bConinueDatOchi is true, so
                // the flag is cleared and the state stays 2; a further retry then drops it to 3.
                if (nState == 2) {
                    if (bConinueDatOchi)
                        bConinueDatOchi = false;
                    else
                        vtiThreadItem.setState(3);
                }
                else if (nState == 3) {
                    //過去ログは1回だけ試す
                    if (bKakoDatTried) {
                        nRetCode = 8;
                        return false;
                    }
                    bKakoDatTried = true;
                }
            }
            else if (V2C2chBBS.isMaruAutoLoginPossible()) {
                vtiThreadItem.setState(2);
            }
            else {
                vtiThreadItem.setState(3);
            }
        }

        // Reread, because the block above may have changed the state.
        nState = vtiThreadItem.getState();

        //ログインが必要な状態でログインできなければ中止
        if (nState == 2 && !V2C2chBBS.checkMaruLogin(false)) {
            nRetCode = RETCODE_LOGINERROR;
            return false;
        }

        // A non-empty log in state 3 needs no fetch.
        if (nLogSize > 0 && nState == 3) {
            nRetCode = 8;
            return false;
        }

        return true;
    }

    boolean checkRetCode() {
        boolean bRet;
        bRet = true;

        switch (nRetCode) {
            case 4:
                bDeleteLogRequest = true;
                bRet = false;
                break;

            case 5:
                // If the state is known and was 0 both before and after, only extended flag 1 is
                // set; otherwise the state is reset to unknown, so the next checkBeforeUpdate
                // picks it again.
                if (!vtiThreadItem.isStateUnknown() && nSavedState == 0 && vtiThreadItem.getState() == 0) {
                    vtiThreadItem.setExState(1, true);
                    bRet = false;
                    break;
                }
                vtiThreadItem.setStateToUnknown();
                bRet = false;
                break;

            // セッションの有効期限が切れている場合は再ログインを試みる
            case RETCODE_SESSIONEXPIRED:
                {
                    // A successful re-login returns false and sets bConinueDatOchi, so the next
                    // try keeps state 2; a failed one returns true.
                    boolean bLogin = V2C2chBBS.checkMaruLogin(false);
                    bRet = !bLogin;
                    bConinueDatOchi = bLogin;
                    break;
                }

            case RETCODE_CONVERTEDTOHTML:
                bRet = false;
                break;

            case RETCODE_MAYBEABONESOMEWHERE:
                // Requests log deletion and keeps state 2 for one more try.
                bConinueDatOchi = true;
                bDeleteLogRequest = true;
                bRet = false;
                break;

            default:
                break;
        }

        return bRet;
    }

    boolean checkFirstLine(String sFirstLine) {
        // Cleared on every call, whatever the line holds.
        bCheckFirstLine = false;

        if (sFirstLine == null) {
            return false;
        }

        // Only a "+OK " prefix returns true; a null line or any other text returns false.
        if (sFirstLine.startsWith("+OK ")) {
            return true;
        }

        if (sFirstLine.startsWith("-ERR ")) {
            // Appends to any earlier message, so errors from several tries accumulate.
            if (sErrorMessage != null)
                sErrorMessage = sErrorMessage + sFirstLine;
            else
                sErrorMessage = sFirstLine;

            // "-ERR "の直後のメッセージで判定する
            if (sFirstLine.regionMatches(5, "指定時間が過ぎました", 0,
                    "指定時間が過ぎました".length())) {
                nRetCode = RETCODE_SESSIONEXPIRED;
                // Also marks the session expired, which checkRetCode answers by logging in again.
                V2C2chBBS.setMaruSessionExpired();
            }
            else if (sFirstLine.regionMatches(5, "そんな板orスレッドないです", 0,
                    "そんな板orスレッドないです".length())) {
                nRetCode = RETCODE_NOSUCHTHREAD;
            }
            else if (sFirstLine.regionMatches(5, "過去ログ倉庫で発見", 0,
                    "過去ログ倉庫で発見".length())) {
                nRetCode = RETCODE_CONVERTEDTOHTML;
            }
            else if (sFirstLine.regionMatches(5,
                    "どこかであぼーんがあったみたいです", 0,
                    "どこかであぼーんがあったみたいです".length())) {
                nRetCode = RETCODE_MAYBEABONESOMEWHERE;
            }
            else {
                // An unrecognised error is shown in a dialog and leaves nRetCode unchanged.
                V2CSwingUtil.showErrorMessage(sFirstLine);
            }
            return false;
        }

        return false;
    }
}
