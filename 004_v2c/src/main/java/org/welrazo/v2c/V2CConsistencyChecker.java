/*
 * Checks one board's log folder, or every board's, against its registered threads, and either
 * repairs or only reports what it finds. The dialog-level check gets the options, then runs the
 * worker check on a separate thread while a progress panel is shown. The worker checks four things
 * in order: empty dat files, property files without a dat, registered threads without a dat, and
 * dat files without a registration. The worker only collects the thread items to unregister in a
 * shared list. The calling thread deletes them once the worker has finished and the panel has
 * closed.
 */
package org.welrazo.v2c;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class V2CConsistencyChecker {
    // 指定した板のログフォルダの状態をチェック・修復する。
    // 板が指定されていないときは全板をチェック・修復する。
    static void check ( V2CBoardItem boardItem ) {
        // ログフォルダのチェックと修復ダイアログ
        V2CConsistencyCheckSP sp =
            new V2CConsistencyCheckSP (
                                        /*bDeleteEmptyDat*/false,
                                        /*bDeletePropFile*/false,
                                        /*bDeleteReg*/false,
                                        /*bRegister*/true );
        // If the dialog is cancelled, nothing is scanned or changed.
        if ( ! sp.showDialog () )
            return;
        final boolean bde = sp.getDeleteEmptyDat ();
        final boolean bdp = sp.getDeletePropFile ();
        final boolean bdr = sp.getDeleteReg ();
        final boolean brg = sp.getRegister ();
        // The worker fills this list and only reads it back here after the panel closes, so the
        // deletions run outside the worker thread.
        final ArrayList ald = new ArrayList ();

        final V2CProgressPanel vpp = new V2CProgressPanel (
                                                            "ログフォルダのチェック中…",
                                                            "ログフォルダのチェックと修復",
                                                            true );
        // The finally block hides the panel even if the scan throws, so showPanel below can
        // return.
        final Thread thread = new Thread ( new Runnable () {
            public void run () {
                try {
                    check (
                            boardItem,
                            bde,
                            bdp,
                            bdr,
                            brg,
                            ald,
                            vpp );
                } finally {
                    vpp.hidePanel ();
                }
            }
        } );
        thread.start ();
        // A false result means the user cancelled; the worker stops at its next interrupt check,
        // and join waits for that before returning without deleting or reporting anything.
        if ( ! vpp.showPanel () ) {
            // キャンセルされた場合
            thread.interrupt ();
            try {
                thread.join ();
            } catch ( InterruptedException ie ) {}
            return;
        }
        // Only reached after the worker's finally has run, so ald is complete by this point.
        if ( bdr ) {
            for ( int i = ald.size () - 1; i >= 0; --i )
                ( ( V2CThreadItem ) ald.get ( i ) ).deleteLog ( false );
        }
        // An empty result means no entry was added during the scan, so the "no problems" message
        // is shown instead.
        String s = vpp.getResult ();
        if ( s.length () > 0 ) {
            V2CSwingUtil.showScrollableMessage (
                                                 s,
                                                 "ログフォルダのチェックと修復",
                                                 JOptionPane.WARNING_MESSAGE );
        }
        else {
            V2CSwingUtil.showMessage (
                                       "ログフォルダに問題はありませんでした。",
                                       "ログフォルダのチェックと修復",
                                       JOptionPane.INFORMATION_MESSAGE );
        }
    }


    /**
     * Runs on the worker thread. Each entry is reported through appendResult, in parentheses when
     * its option is off. It checks the thread's interrupt flag before each board and each file or
     * item, and returns at once if the flag is set.
     */
    static void check ( V2CBoardItem boardItem,
                        boolean bde,
                        boolean bdp,
                        boolean bdr,
                        boolean brg,
                        ArrayList ald,
                        V2CProgressPanel vpp ) {
        // ログフォルダのチェックと修復 表示文字列
        final String csDelete       = "削除";
        final String csRegDelete    = "登録削除";

        // Only names of 9 or 10 digits followed by ".dat" or ".cgi" (or ".txt") are examined; any
        // other files in the folder are ignored.
        final DatFileFilter dffDat = new DatFileFilter ( "(?:dat|cgi)" );
        final DatFileFilter dffTxt = new DatFileFilter ( "txt" );
        final StringBuffer sb = new StringBuffer ();
        final Thread thread = Thread.currentThread ();

        V2CBoardItem[] abi;
        if ( boardItem != null ) // 板が指定されている場合
            abi = new V2CBoardItem[] { boardItem };
        else // 全板をチェック・修復する場合
            abi = V2CBBS.getAllBoards ();
        for ( int iabi = 0; iabi < abi.length; ++iabi ) {
            if ( thread.isInterrupted () )
                return;
            V2CBoardItem bi = abi[ iabi ];
            // Boards with no local folder, or whose folder is not a directory, are skipped
            // silently.
            File fBoard = bi.getLocalBoardFile ();
            // fBoard が null でなく実在する場合
            if ( fBoard != null && fBoard.isDirectory () ) {
                vpp.setMessage ( new StringBuffer ()
                                 .append ( '\u300c' ).append ( bi.getName () ).append ( "\u300d板のチェック中\u2026" ) .toString () );
                String subject = bi.getBBS ().getDatExt ();

                // Holds the names (without extension) of non-empty dat files that have the board's
                // extension. Registered threads remove their own name from it, so whatever is left
                // at the end is unregistered.
                HashSet hsOtherDat = new HashSet ();
                File[] af = fBoard.listFiles ( dffDat );
                if ( af != null && af.length > 0 ) {
                    // 空のdatファイルの削除と拡張子不正のdatファイルのチェック
                    for ( int i = 0; i < af.length; ++i ) {
                        if ( thread.isInterrupted () )
                            return;
                        File f = af[i];
                        if ( f == null )
                            continue;
                        // Empty dat files never go into hsOtherDat, so even when they are not
                        // deleted, their property files count as orphaned below.
                        if ( f.length () == 0 ) {
                            appendResult ( csDelete, f.toString (), ( ! bde ), sb, vpp );
                            if ( bde && ! f.delete () )
                                vpp.addResult ( "　エラー： 削除失敗\n" );
                        }
                        else {
                            // 板のdat拡張子と一致するかチェック
                            String s = f.getName ();
                            // The key drops the last four characters, e.g. "1234567890.dat" gives
                            // "1234567890". Files with a different extension are only reported and
                            // left out of the set.
                            if ( s.endsWith ( subject ) )
                                hsOtherDat.add ( s.substring ( 0, s.length () - 4 ) );
                            else
                                vpp.addResult ( new StringBuffer ( "拡張子不正： " ) .append ( f ) .append ( '\n' ) .toString () );
                        }
                    }
                }
                // 対応するdatが存在しないプロパティファイルの削除
                File[] af2 = fBoard.listFiles ( dffTxt );
                if ( af2 != null && af2.length > 0 ) {
                    for ( int i = 0; i < af2.length; ++i ) {
                        if ( thread.isInterrupted () )
                            return;
                        File f = af2[i];
                        if ( f == null )
                            continue;
                        String s = f.getName ();
                        s = s.substring ( 0, s.length () - 4 );
                        // A property file is orphaned unless a non-empty dat with the right
                        // extension has the same number; e.g. "1234567890.txt" is kept only if
                        // "1234567890" is in the set.
                        if ( ! hsOtherDat.contains ( s ) ) {
                            appendResult ( csDelete, f.toString (), ( ! bdp ), sb, vpp );
                            if ( bdp && ! f.delete () )
                                vpp.addResult ( "　エラー： 削除失敗\n" );
                        }
                    }
                }
                // 対応するdatが存在しないスレッドの登録削除の処理
                V2CThreadItem[] ati =
                    bi.getBoardHashMap ().getThreads ( false );
                if ( ati != null ) {
                    for ( int i = 0; i < ati.length; ++i ) {
                        if ( thread.isInterrupted () )
                            return;
                        V2CThreadItem ti = ati[i];
                        // Items with no responses fetched are treated as unregistered and never
                        // flagged here.
                        if ( ti != null && ti.getNResGet () > 0 ) { // 登録済み
                            File f = ti.getLocalFile ();
                            String s = f.getName ();
                            s = s.substring ( 0, s.length () - 4 );
                            // Removing the matched name keeps the last step from registering that
                            // thread a second time.
                            if ( hsOtherDat.contains ( s ) )
                                hsOtherDat.remove ( s );
                            else {
                                appendResult ( csRegDelete, f.toString (), ( ! bdr ), sb, vpp );
                                // Deregistration is deferred to the calling thread through ald
                                // rather than done here.
                                if ( bdr )
                                    ald.add ( ti ); // スレッド登録OFFにしてログ削除
                            }
                        }
                    }
                }
                // 未登録のdatを登録
                if ( ! hsOtherDat.isEmpty () ) {
                    ArrayList al = new ArrayList ();
                    for ( Iterator it = hsOtherDat.iterator (); it.hasNext (); ) {
                        if ( thread.isInterrupted () )
                            return;
                        V2CThreadItem ti = V2CThreadItem.createThreadItemOfName (
                                                                                  ( String ) it.next (),
                                                                                  bi,
                                                                                  bi.getURLString () );
                        appendResult ( "登録", ti.getLocalFile () .toString (), ( ! brg ), sb, vpp );
                        if ( brg ) {
                            V2CThreadRes tr = bi.getBBS ().createNewThreadRes ( ti );
                            // A dat only counts as registered if parsing produced at least one
                            // response and a title; otherwise an error is reported and the item is
                            // dropped.
                            tr.parseLocalDat ( false );
                            tr.updateThreadInfo ( false );
                            if ( ti.getNResGet () > 0 && ti.getTitle () != null ) { // スレッドの登録に成功した場合
                                ti.restoreFromProperty (); // プロパティからの復元
                                al.add ( ti );
                            }
                            else
                                vpp.addResult ( "　エラー： 登録失敗\n" );
                        }
                    }
                    // スレのステータスを登録・表示
                    if ( brg ) {
                        // Statuses are registered only after every name has been processed, and
                        // threadStatusChanged runs once for the board.
                        for ( int i = al.size () - 1; i >= 0; --i )
                            ( ( V2CThreadItem ) al.get ( i ) ) .registerLocalThreadStatus ();
                        bi.threadStatusChanged ();
                    }
                }
            }
        }
    }


    /**
     * Turns one finding into a line of the form "action: path". A simulated entry, meaning one
     * whose option was off so nothing was changed, is wrapped in full-width parentheses.
     */
    private static void appendResult ( String st, String sFName, boolean bSimulation,
                                       StringBuffer sb, V2CProgressPanel vpp ) {
        // The caller's buffer is reused for each line, so it is cleared first.
        sb.setLength ( 0 );
        if ( bSimulation )
            sb.append ( '\uff08' );
        sb.append ( st ) .append ( "\uff1a " ) .append ( sFName );
        if ( bSimulation )
            sb.append ( '\uff09' );
        sb.append ( '\n' );
        vpp.addResult ( sb.toString () );
    }


    /**
     * Accepts regular files whose whole name is 9 or 10 digits, a dot and the given extension
     * pattern.
     */
    static class DatFileFilter implements FileFilter {
        final Matcher mFile;


        DatFileFilter ( String subject ) {
            // One Matcher is compiled per filter and reset for each name, so no new matcher is
            // created per file.
            mFile = Pattern.compile ( new StringBuffer () .append ( "\\d{9,10}\\." ) .append ( subject ) .toString () ) .matcher ( "" );
        }


        public boolean accept ( File f ) {
            // 通常のファイルでなければ拒否
            if ( ! f.isFile () )
                return false;
            
            // ファイル名の長さを調べる
            String sf = f.getName ();
            int lSf = sf.length ();
            // Quick reject by length: 9 or 10 digits plus a four-character extension gives 13 or
            // 14 characters, e.g. "123456789.dat" is 13.
            if ( lSf < 4 + 9 || lSf > 4 + 10 )
                return false;

            // ファイル名がパターンにマッチするならば受理
            return mFile.reset ( sf ) .matches ();
        }
    }
}
