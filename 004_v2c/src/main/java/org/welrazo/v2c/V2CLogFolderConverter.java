/*
 * Moves board log folders from an older layout, where each host-named directory under the given
 * folder holds board directories, into four per-BBS folders (2ch_, bbspink_, machi_, jbbs_)
 * created beside them. convert asks the user to confirm, shows a status panel, runs doConvert and
 * reports the outcome in a dialog. doConvert first scans and classifies directories with checkBBS
 * and checkBoardDir, deleting empty ones. It then renames each collected board directory and
 * finally removes old containers that were left empty. Failures are appended as lines to one
 * shared StringBuffer, whose text becomes the report.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// 旧ログ保存フォルダを新ログ保存先に変換
final class V2CLogFolderConverter {

    // ログ出力用
    private static final String sLeader = "■";

    /**
     * Each nonzero code minus one is used as an index into newDir in doConvert, so the order here
     * must match that array.
     */
    private static final int
        BBS_OTHER  = 0,
        BBS_2ch    = 1,
        BBS_BBSPINK= 2,
        BBS_MACHI  = 3,
        BBS_JBBS   = 4;

    /**
     * Accepts only ASCII letters, digits, underscore, hyphen and dot, so any other character,
     * including non-ASCII, rejects the whole directory name.
     */
    private static boolean isBoardDirChar(char c) {
        return (c>='a' && c<='z')
            || (c>='0' && c<='9')
            || (c>='A' && c<='Z')
            || (c=='_' || c=='-' || c=='.');
    }

    /**
     * ex allows dots, but checkBBS always passes false, so the host prefix must be a single label:
     * "pc" in "pc.2ch.net" passes, while "a.b" in "a.b.2ch.net" fails.
     */
    private static boolean isHostChar(char c, boolean ex) {
        return (c>='a' && c<='z')
            || (c>='0' && c<='9')
            || (c>='A' && c<='Z')
            || (c=='-' || ex && c=='.');
    }

    // dirを調べて対象BBSなら BBS_xxx を返す
    private static int checkBBS(String dir) {
        int desc_len;
        int ret;
        // Each subtracted length equals the suffix length including its leading dot, so desc_len
        // is the prefix length: "pc.2ch.net" has length 10, minus 8 gives 2. A name that is
        // exactly ".2ch.net" leaves an empty prefix and still returns BBS_2ch.
        if (dir.endsWith(".2ch.net")) {
            desc_len = dir.length()-8;
            ret = BBS_2ch;
        }
        else if (dir.endsWith(".bbspink.com")) {
            desc_len = dir.length()-12;
            ret = BBS_BBSPINK;
        }
        else if (dir.endsWith(".machi.to")) {
            desc_len = dir.length()-9;
            ret = BBS_MACHI;
        }
        else if (dir.endsWith("jbbs.shitaraba.com")) {
            // This suffix has no leading dot, so the bare name "jbbs.shitaraba.com" also matches,
            // and a desc_len of 0 skips the loop below.
            desc_len = 0; // ホスト名部分のチェックは行わない
            ret = BBS_JBBS;
        }
        else { return BBS_OTHER; }

        for (int i = 0; i < desc_len; ++i) {
            if (!isHostChar(dir.charAt(i), false)) {return BBS_OTHER;}
        }
        return ret;
    }

    private static boolean checkBoardDir(File f) {
        String dir = f.getName();
        for (int i = 0, length = dir.length(); i < length; ++i) {
            if (!isBoardDirChar(dir.charAt(i))) {return false;}
        }
        return true;
    }

    /**
     * Returns an empty set when the reader is null. An IOException stops reading but keeps the
     * URLs collected so far.
     */
    private static HashSet createCurrentBoardURLs() {
        final HashSet uurl = new HashSet();
        final File bbs_dir = V2CLocalFileHandler.getBBSDir();
        final File log_2ch = new File(bbs_dir, "2ch");
        final BufferedReader br = V2CLocalFileHandler.getBufferedReader
                (new File(log_2ch, "bbstree.txt"), "UTF-8");
        if (br == null) {return uurl;}

        final Matcher URL_2CH = Pattern.compile("2,(http://[\\w./-]+/),").matcher("");
        try {
            String s;
            while ((s=br.readLine()) != null) {
                // This cheap first-character test skips most lines before running the regex.
                if (s.length() == 0 || s.charAt(0) != '2') {continue;}
                URL_2CH.reset(s);
                if (!URL_2CH.lookingAt()) {continue;}
                uurl.add(URL_2CH.group(1));
            }
        } catch (IOException ex) {
        } finally {
            try { br.close(); } catch (IOException ex) {}
        }

        return uurl;
    }

    /**
     * Holds one board directory to move, with sOldURL for comparison against bbstree URLs and
     * sBoardDir as its path relative to the new per-BBS folder.
     */
    private static class DirHolder {
        final File fOldDir;
        final int iBBS;
        final String sOldURL;
        final String sBoardDir;

        DirHolder(File fOldDir,int iBBS,String path) { // 2ch
            this(fOldDir,iBBS,path,null);
        }
        DirHolder(File fOldDir,int iBBS,String path,String host) { // jbbs
            this.fOldDir = fOldDir;
            this.iBBS    = iBBS;
            final String dir = fOldDir.getName();
            this.sOldURL = path+dir+'/';
            // With a host, the board is nested under a folder of that name, which keeps the jbbs
            // category level in the new layout.
            this.sBoardDir = (host != null)
                           ? host+V2CLocalFileHandler.sFileSeparator+dir
                           : dir;
        }
    }

    // 旧保存フォルダの移動を行う 戻り値: false=エラー
    static boolean convert(File ff) {
        final Font uiFont = V2CInitialUIUtil.getSafeFont();
        // 動作目的確認
        if (!new V2CLogFolderConvSP(uiFont).showDialog()) {return false;}

        final V2CLogFolderConvStatusPanel statusPanel = new V2CLogFolderConvStatusPanel(uiFont);
        // The panel is shown on the event thread while the conversion runs on the calling thread.
        // The finally block below hides it whatever the outcome.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // 開始表示
                statusPanel.showStartupPanel();
            }
        });

        JComponent content;
        String sMsg;
        boolean bError = false;
        try {
            sMsg = doConvert(ff, statusPanel);
        } catch(Exception ex) {
            // Returns false only for an exception or a declined confirmation. Errors that were
            // merely logged still return true.
            bError = true;
            sMsg = ex.getMessage();
            if (sMsg == null || sMsg.length() == 0) {sMsg = "原因不明のエラー";}
            // For example, a null message becomes "原因不明のエラー により\n変換が中断されました。".
            sMsg = sMsg+" により\n変換が中断されました。";
            ex.printStackTrace();
        } finally {
            statusPanel.hideStartupPanel();
        }

        // An exception shows a plain transparent text area and a beep. Logged errors are shown
        // scrollable at 500x300. A clean run shows a label.
        if (bError) {//エラーがあった
            JTextArea ta = new JTextArea(sMsg);
            ta.setEditable(false);
            if (uiFont != null) {
                ta.setFont(uiFont);
            }
            ta.setOpaque(false);
            content = ta;
            Toolkit.getDefaultToolkit().beep();
        } else {
            if (sMsg != null) {
                // エラーログがあった
                JTextArea ta = new JTextArea(sMsg);
                ta.setEditable(false);
                if (uiFont != null) {
                    ta.setFont(uiFont);
                }
                JScrollPane jsp = new JScrollPane(ta);
                jsp.setPreferredSize(new Dimension(500,300));
                content = jsp;
            } else {
                JLabel label = new JLabel("ログフォルダの変換は正常に終了しました。");
                if (uiFont != null) {
                    label.setFont(uiFont);
                }
                content = label;
            }
        }

        // メッセージ
        JOptionPane.showMessageDialog(null, content,
                "ログ保存フォルダの変換",
                (bError ? JOptionPane.ERROR_MESSAGE :
                        JOptionPane.INFORMATION_MESSAGE));

        return !bError;
    }

    private static String doConvert(File ff, V2CLogFolderConvStatusPanel statusPanel) {
        // ログフォルダ内のフォルダ一覧
        final File[] saved = ff.listFiles();
        // Returns null when the folder cannot be listed or is empty.
        if (saved == null || saved.length == 0) {return null;}

        final StringBuffer sb = new StringBuffer();
        // 現時点での板URLを取得
        final HashSet uurl = createCurrentBoardURLs();

        // Indexes 0 to 3 correspond to BBS_2ch-1 through BBS_JBBS-1.
        final File[] newDir = {
                new File(ff, "2ch_"),
                new File(ff, "bbspink_"),
                new File(ff, "machi_"),
                new File(ff, "jbbs_") };
        // dl holds boards whose URL is in bbstree and udl holds the others. ddel collects host
        // directories and fdel collects jbbs category directories, both removed at the end if
        // empty.
        final ArrayList dl = new ArrayList();
        final ArrayList udl = new ArrayList();
        final ArrayList ddel = new ArrayList();
        final ArrayList fdel = new ArrayList();

        // 移動対象ディレクトリを収集
        for (int i = 0, length1 = saved.length; i < length1; ++i) {
            final File ssi = saved[i];
            if (!ssi.isDirectory()) {continue;}
            final String dir = ssi.getName();
            final int bbs = checkBBS(dir);
            if (bbs == BBS_OTHER) {continue;}
            final String path = "http://"+dir+'/';
            final File[] board = ssi.listFiles();
            // Empty host directories are deleted at once and are not added to ddel.
            if (board == null || board.length == 0) {
                // 空の場合は削除
                fnc_del(ssi,sb);
                continue;
            }
            // 移行成功時の空フォルダ削除用
            ddel.add(ssi);

            for (int j = 0, length2 = board.length; j < length2; ++j) {
                final File bbsj = board[j];
                // Plain files and directories with other characters in their names are left in
                // place.
                if (!bbsj.isDirectory() || !checkBoardDir(bbsj)) {continue;}
                final File[] va = bbsj.listFiles();
                if (va == null || va.length == 0) {
                    // 空フォルダの場合は削除
                    fnc_del(bbsj,sb);
                } else {
                    // 移動対象
                    if (bbs != BBS_JBBS) {
                        final DirHolder di = new DirHolder(bbsj,bbs,path);
                        if (uurl.contains(di.sOldURL)) {
                            dl.add(di);
                        } else {
                            udl.add(di);
                        }
                    } else {
                        // For jbbs, the second level is a category directory and the third level
                        // holds the boards.
                        fdel.add(bbsj); // 移動成功時の削除対象
                        final String host = bbsj.getName();
                        final String hpath = path+host+'/';
                        for (int k = 0, length3 = va.length; k < length3; ++k) {
                            final File vak = va[k];
                            if (!vak.isDirectory() || !checkBoardDir(vak)) {continue;}
                            final File[] vava = vak.listFiles();
                            if (vava == null || vava.length == 0) {
                                // 空フォルダの場合は削除
                                fnc_del(vak,sb);
                            } else {
                                // 移動対象
                                final DirHolder di = new DirHolder(vak,bbs,hpath,host);
                                if (uurl.contains(di.sOldURL)) {
                                    dl.add(di);
                                } else {
                                    udl.add(di);
                                }
                            }
                        }
                    }
                }
            }
        }
        // 移動対象無しの場合は終わる
        if (udl.size() > 0) {dl.addAll(udl);}
        // Known boards come before unknown ones in dl, so they are moved first.
        int i, length = dl.size();
        if (length == 0) {return null;}

        statusPanel.setStatus("ログ保存フォルダの移動中…");

        // 移動対象のフォルダを移動
        for (i = 0; i < length; ++i) {
            final DirHolder dir = (DirHolder) dl.get(i);
            final File ddst0 = dir.fOldDir;
            // For example, BBS_MACHI (3) selects newDir[2], which is "machi_".
            final File ddst = new File(newDir[dir.iBBS-1], dir.sBoardDir);
            // An existing target is never overwritten, and the source stays where it is.
            if (ddst.exists()) {
                // エラーログに追加だけで何もしない
                sb.append(sLeader);
                sb.append(ddst);
                sb.append(" が既に存在しているので\n　 ");
                sb.append(ddst0);
                sb.append(" の移動を中止しました。\n");
                continue;
            }

            final File ssz = ddst.getParentFile();
            // A file occupying the parent's name is deleted first so that mkdirs can succeed. For
            // jbbs, the parent is the category folder inside jbbs_.
            if (!ssz.isDirectory()) {
                // 親フォルダの存在チェック
                if (ssz.isFile()) {fnc_del(ssz,sb);} // ファイルの場合は消す
                if (!ssz.mkdirs()) {
                    // 作成失敗
                    sb.append(sLeader);
                    sb.append(ssz);
                    sb.append(" の作成に失敗しました。\n");
                    continue;
                }
            }
            // A failed rename is only logged. The loop goes on to the next board.
            if (!ddst0.renameTo(ddst)) {
                // 移動失敗
                sb.append(sLeader);
                sb.append(ddst0);
                sb.append(" を ");
                sb.append(ddst);
                sb.append(" に移動できませんでした。\n");
            }
        }

        // 過去ログフォルダ自体や空フォルダを削除
        dl.clear();
        if (fdel.size() > 0) {dl.addAll(fdel);}
        if (ddel.size() > 0) {dl.addAll(ddel);}
        length = dl.size();
        for (i = 0; i < length; ++i) {
            final File fz = (File) dl.get(i);
            final File[] zz = fz.listFiles();
            // A null listing also triggers a delete attempt. A nonempty directory is left alone
            // and is not logged.
            if (zz == null || zz.length == 0) {
                fnc_del(fz,sb);
            }
        }

        // Drops the final newline from the last log line. A null result means nothing was logged.
        return sb.length() > 0 ? sb.substring(0,sb.length()-1) : null;
    }

    // 削除実行と失敗時のエラーログ追加
    private static void fnc_del(File f,StringBuffer sb) {
        // delete returns false for nonempty directories or any failure, and each such case adds
        // one log line.
        if (!f.delete()) {
            sb.append(sLeader);
            sb.append(f);
            sb.append(" の削除に失敗しました。\n");
        }
    }

}
