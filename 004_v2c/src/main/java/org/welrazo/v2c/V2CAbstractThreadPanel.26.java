package org.welrazo.v2c;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel
    extends JPanel implements ActionListener, AdjustmentListener,
                              KeyListener, MouseWheelListener,
                              V2CPanel, PopupMenuListener,
                              V2CImagePopupParent, V2CKeyPopupMenu
{
    final boolean bPopup;
    final boolean bNewThread;
    final boolean bTwitter;

    V2CThreadItem vtiThreadItem;
    V2CThreadRes vtrThreadRes;
    
    boolean bOpenWritePanelRequest;

    V2CBackgroundImageSetting vbisBGImage;
    
    V2CNGWordMatrix vNGWordMatrix;
    V2CNameKeywordHighlightSet vNameKWHighlightSet;
    V2CKeywordHighlightSet vKeywordHighlightSet;

    /**
     * Does nothing for a null item, a thread whose board is not 2ch, or a thread that is still
     * active. The fetch runs on a worker thread while the progress panel is shown. If showPanel
     * returns false, the worker is interrupted.
     */
    static void getThreadWithMoritapo(final V2CThreadItem ti)
    {
        if (ti == null || !ti.getBBS().is2ch() || ti.isActive()) {
            return;
        }
        if (!V2CMain.isOnlineMode()) {
            V2CSwingUtil.showErrorMessage("オンライン状態ではありません");
            return;
        }
        if (!V2CSwingUtil.showOKCancelWarningDialog
            ("・モリタポを消費してHTML化された" +
             "dat落ちスレを取得後datファイルに変換・表示します。\n" +
             "・HTMLファイルの取得に失敗してもモリタポが消費される可能性があります。\n" +
             "・HTMLファイルからdatファイルへの変換に失敗する可能性があります。\n" +
             "・変換後のdatファイルが元の2chのdatファイルと違う可能性があります。\n" +
             "・この機能に関する質問は未来検索ブラジルではなくソフトウェア板のV2Cスレにお願いします。")) {
            return;
        }
        final V2CProgressPanel vpp = new V2CProgressPanel("チェック中…", "dat落ちスレの取得（モリタポ）");
        Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errorMessage = null;
                    try {
                        errorMessage = doGetThreadWithMoritapo(ti, vpp);
                    } finally {
                        vpp.hidePanel();
                    }
                    if (errorMessage != null) {
                        V2CMain.setErrorMessage(errorMessage);
                    }
                }
            });
        thread.start();
        if (!vpp.showPanel()) {
            thread.interrupt();
        }
    }
    
    /**
     * Returns null on success, otherwise a message for the user. It runs off the event thread, so
     * the swap of the local log is handed to the event queue at the end.
     */
    static String doGetThreadWithMoritapo(final V2CThreadItem ti, V2CProgressPanel vpp)
    {
        File htmlFile = V2CLocalFileHandler.getTempFile("morithrd.html");
        final File datFile = V2CLocalFileHandler.getTempFile("morithrd.dat");
        final File localFile = ti.getLocalFile();
        
        if (htmlFile.isDirectory()) {
            return htmlFile + "がフォルダです";
        }
        if (datFile.isDirectory()) {
            return datFile + "がフォルダです";
        }
        if (localFile.isDirectory()) {
            return localFile + "がフォルダです";
        }
        // Leftover temp files from an earlier run are deleted, but only when they are non-empty. A
        // failed delete stops the whole fetch.
        if (htmlFile.length() > 0L && !htmlFile.delete()) {
            return htmlFile + "を削除できませんでした";
        }
        if (datFile.length() > 0L && !datFile.delete()) {
            return datFile + "を削除できませんでした";
        }
        // The local log must be replaceable before any search request is made.
        if (localFile.exists() && !localFile.canWrite()) {
            return localFile + "が書き込み禁止です";
        }
        
        String threadURL = ti.getFormalURLString();
        String findURLBase = "http://find.2ch.net";
        String findQueryBase = "/index.php?STR=dat:";
        // The query is the formal thread URL appended to "/index.php?STR=dat:". The full link is
        // the find.2ch.net host plus this query.
        String findDatQueryBase = findQueryBase + threadURL;
        String findDatURL = findURLBase + findDatQueryBase;
        // The thread URL is sent as the referer.
        V2CHttpUtil.CAndC cac = V2CHttpUtil.getRawHTTPFile(findDatURL, threadURL, "text/html", 0L, null, 0);
        if (cac == null) {
            return "原因不明のネットワークエラー";
        }
        byte[] findDatBytes = cac.getRawContents();
        if (findDatBytes == null) {
            return "サーバからの応答内容が空です";
        }
        // The search result page is decoded as EUC-JP, while the fetched thread page is decoded as
        // MS932.
        String findDatHTML = V2CJPConverter.createString(findDatBytes, "EUC-JP");
        
        Pattern pattern;
        Matcher matcher;
        
        String pathQuery = null;
        
        // The result page must link to the same query for the thread to be fetchable. \Q..\E makes
        // '?' and '.' in the URL literal, and the quotes around href are optional. The fallback
        // accepts a relative link with &TYPE=BODY.
        pattern = Pattern.compile("<a\\s+href=\"?\\Q" + findDatURL + "\\E\"?\\s*>", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(findDatHTML);
        if (matcher.find()) {
            pathQuery = findDatURL;
        } else {
            pattern = Pattern.compile("<a\\s+href=\"?\\Q" + findDatQueryBase + "\\E&TYPE=BODY\"?\\s*>", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(findDatHTML);
            if (matcher.find()) {
                pathQuery = findDatURL + "&TYPE=BODY";
            }
        }
        if (pathQuery == null) {
            return "モリタポで取得することはできません";
        }

        vpp.setMessage("スレッドの取得中…");

        // The search URL is the referer for the thread download.
        if (!V2CHttpUtil.saveContentsToFile(pathQuery, findDatURL, htmlFile)) {
            return "スレッドの取得に失敗しました";
        }
        byte[] htmlBytes = V2CLocalFileHandler.restoreBytesFromFile(htmlFile);
        if (htmlBytes == null) {
            return "取得したHTMLファイルを読み込めませんでした";
        }
        String html = V2CJPConverter.createString(htmlBytes, "MS932");
        
        String boardDir = ti.getBoardItem().getBoardDir();
        String datName = ti.getDatName();
        int datNameLength = datName.length();
        // The dat name is expected to end in a four-character extension. For example,
        // "1234567890.dat" gives datBase "1234567890".
        if (datName.charAt(datNameLength - 4) != '.') {
            return null;
        }
        String datBase = datName.substring(0, datNameLength - 4);

        vpp.setMessage("スレッドの変換中…");
        
        int resNum = convertFindHTML2Dat(ti, html, boardDir, datBase, datFile);
        
        if (resNum <= 0) {
            return "HTMLファイルからdatに変換できませんでした";
        }
        // The converted log replaces the local one only when it has more responses than are
        // already held.
        if (ti.getNResGet() >= resNum) {
            return "レス数が既得ログ以下です";
        }

        // Runs on the event thread. The existing log is moved to a temp file of the same name
        // before the new dat takes its place. On success the backup is deleted. On failure it is
        // renamed back. If no backup can be made, the old log is deleted anyway.
        EventQueue.invokeLater(new Runnable() {
                public void run() 
                {
                    V2CThreadPanel vtp = V2CThreadPanel.getOpenPanel(ti);
                    File dummy = V2CLocalFileHandler.getTempFile(localFile.getName());
                    boolean bRenamed = localFile.exists();
                    if (bRenamed) {
                        if (dummy.exists() && !dummy.delete()) {
                            localFile.delete();
                            bRenamed = false;
                        } else {
                            bRenamed = localFile.renameTo(dummy);
                            if (!bRenamed) {
                                localFile.delete();
                            }
                        }
                    }
                    if (datFile.renameTo(localFile)) {
                        if (bRenamed) {
                            dummy.delete();
                        }
                        // An open panel rereads the file. Otherwise the thread is opened.
                        if (vtp != null) {
                            vtp.reReadLocalFile(true);
                        } else {
                            V2CThreadPanel.open(ti, false, true, null);
                        }
                    } else {
                        if (bRenamed) {
                            dummy.renameTo(localFile);
                        }
                    }
                }
            });

        return null;
    }
    
    /**
     * Writes one dat line per response in the form name<>mail<>date<>body<>title, with the title
     * only on the first line. Returns the count written, -1 on any parse or I/O failure, or 0 when
     * no response is found. A failure can leave datFile partly written.
     */
    static int convertFindHTML2Dat(V2CThreadItem ti, String html, String boardDir, String datBase, File datFile)
    {
        int limit = html.length();
        int pos;
        
        Pattern pattern;
        Matcher matcher;

        pos = 0;
        String title = null;
        pattern = Pattern.compile("<title>([^<>]+)</title>", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(html);
        if (matcher.find(pos)) {
            title = matcher.group(1);
            pos = matcher.end();
        }
        // The title must be non-empty and fit on one line. A single trailing newline is dropped
        // first.
        if (title == null || title.length() == 0) {
            System.out.println("cannot find title !");
            return -1;
        }
        if (title.charAt(title.length() - 1) == '\n') {
            title = title.substring(0, title.length() - 1);
        }
        if (title.indexOf('\n') >= 0) {
            System.out.println("cannot find title !");
            return -1;
        }
        
        // Lowercase and uppercase tags are both accepted, but not mixed case. Parsing starts just
        // after the tag.
        int firstDTPos = html.indexOf("<dt>", pos);
        if (firstDTPos < 0) {
            firstDTPos = html.indexOf("<DT>", pos);
        }
        if (firstDTPos < 0) {
            System.out.println("cannot find first <dt> !");
            return -1;
        }
        String html2 = html.substring(firstDTPos + 4);
        
        BufferedWriter writer = null;
        
        int resCount = 0;
        
        // A response ends with a space, one or two newlines and <br><br>, followed by the next
        // <dt> or by </dl>. The match end lies past the next <dt>, so the remaining text starts at
        // the next name anchor.
        Pattern resEndPattern = Pattern.compile(" \n{1,2}<br><br>(?:<dt>|</dl>)", Pattern.CASE_INSENSITIVE);
        Matcher resEndMatcher;
        
        // The anchor name and the visible number must be equal. Numbers must run 1, 2, 3 and so on
        // without gaps.
        Pattern namePattern = Pattern.compile("\\s*<a\\s+name=(\\d+)\\s*>\\s*(\\d+)\\s*</a>", Pattern.CASE_INSENSITIVE);
        Matcher nameMatcher = namePattern.matcher(html2);

        // The header is a full-width colon, a tag, the bold name, a closing tag, a full-width
        // colon, then the date. Because the date stops at a full-width colon and matches() is
        // used, a date containing one fails the response.
        Pattern nameRestPattern = Pattern.compile("\\s*：<([^>]+)><b>(.*)</b><[^>]+>\\s*：([^：]*)", Pattern.CASE_INSENSITIVE);
        Matcher nameRestMatcher = nameRestPattern.matcher(html2);
        
        Pattern mailPattern = Pattern.compile("a\\s+href=\"?mailto:([^\"]*)\"?", Pattern.CASE_INSENSITIVE);
        Matcher mailMatcher = mailPattern.matcher(html2);
        
        Pattern blankPattern = Pattern.compile("(<a\\s+href=\"../test/read.cgi/[\\w/-]+\" )>", Pattern.CASE_INSENSITIVE);
        Matcher blankMatcher = blankPattern.matcher(html2);
        String blankReplacement = "$1target=\"_blank\">";
        
        Pattern resAnchorPattern = Pattern.compile("<a\\s+href=\"?#(\\d+)\"?>", Pattern.CASE_INSENSITIVE);
        Matcher resAnchorMatcher = resAnchorPattern.matcher(html2);
        String resAnchorReplacement = "<a href=\"../test/read.cgi/" + boardDir + "/" + datBase + "/" + "$1\" target=\"_blank\">";
        
        Pattern anchorNamePattern = Pattern.compile("<a\\s+href=http://[^>]+>([^<]+)</a>", Pattern.CASE_INSENSITIVE);
        Matcher anchorNameMatcher = anchorNamePattern.matcher(html2);
        String anchorNameReplacement = "$1";

        String name, mail, date;
        String detail;
        
        try {
            while (nameMatcher.lookingAt()) {
                pos = nameMatcher.end();
                String resNumStr = nameMatcher.group(1);
                if (!resNumStr.equals(nameMatcher.group(2))) {
                    System.out.println("number mismatch !");
                    return -1;
                }
                int resNum = Integer.parseInt(resNumStr);
                if (resNum - 1 != resCount) {
                    System.out.println("number sequence error !");
                    return -1;
                }
                
                resEndMatcher = resEndPattern.matcher(html2);
                if (!resEndMatcher.find(pos)) {
                    System.out.println("cannot find res end !");
                    return -1;
                }
                int resEndPos = resEndMatcher.end();
                
                // <dd> must appear before this response's end. Otherwise a later response's tag
                // would be picked up.
                int headEndPos = html2.indexOf("<dd>", pos);
                if (headEndPos < 0 || headEndPos >= resEndPos) {
                    headEndPos = html2.indexOf("<DD>", pos);
                }
                if (headEndPos < 0 || headEndPos >= resEndPos) {
                    System.out.println("cannot find <dd> !");
                    return -1;
                }
                String nameStr = html2.substring(pos, headEndPos);

                nameRestMatcher.reset(nameStr);
                if (!nameRestMatcher.matches()) {
                    System.out.println("cannot find name|mail|time|id !");
                    return -1;
                }

                // The mail field is filled only when the header tag is a mailto link. Otherwise it
                // is written empty.
                mailMatcher.reset(nameStr.substring(nameRestMatcher.start(1), nameRestMatcher.end(1)));
                mail = mailMatcher.matches()? mailMatcher.group(1): null;
                
                name = nameRestMatcher.group(2);
                date = nameRestMatcher.group(3);
                
                // The body skips the <dd> tag and excludes the end marker.
                detail = html2.substring(headEndPos + 4, resEndMatcher.start());

                // Order matters here. Thread links get target="_blank" first. Then "#n" anchors
                // become quoted read.cgi links to this thread. Last, anchors with an unquoted
                // absolute http href are reduced to their text, and the quoted links made above do
                // not match that pattern.
                blankMatcher.reset(detail);
                detail = blankMatcher.replaceAll(blankReplacement);
                resAnchorMatcher.reset(detail);
                detail = resAnchorMatcher.replaceAll(resAnchorReplacement);
                anchorNameMatcher.reset(detail);
                detail = anchorNameMatcher.replaceAll(anchorNameReplacement);
                
                // The file is created only once the first response has parsed, so a page with no
                // responses leaves no dat.
                if (writer == null) {
                    writer = new BufferedWriter(
                        new OutputStreamWriter(
                            new FileOutputStream(datFile), "MS932"));
                }
                if (name != null) {
                    writer.write(name);
                }
                writer.write("<>");
                if (mail != null) {
                    writer.write(mail);
                }
                writer.write("<>");
                if (date != null) {
                    writer.write(date);
                }
                writer.write("<>");
                if (detail != null) {
                    writer.write(detail);
                }
                writer.write("<>");
                if (resNum == 1 && title != null) {
                    writer.write(title);
                }
                writer.write('\n');
                
                // The remaining text is cut at this response's end so that lookingAt checks the
                // next anchor from the start.
                html2 = html2.substring(resEndPos);
                nameMatcher.reset(html2);
                
                resCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (IOException _ioe) {}
            }
        }
        if (resCount == 0) {
            System.out.println("no res found !");
            return 0;
        }
        // A title already set on the item is kept.
        if (ti.getTitle() == null) {
            ti.setTitle(title);
        }
        return resCount;
    }

    /**
     * No-op here.
     */
    void checkThreadStyleChange(V2CThreadStyle curThreadStyle)
    {
    }

    void importThreadProperty()
    {
        importThreadProperty(getThreadItemOfPopupLink(), null);
    }
    
    void importThreadProperty(V2CThreadItem ti)
    {
        importThreadProperty(ti, null);
    }
    
    /**
     * Skipped for Twitter, a null or unknown-state item, or a thread with no log. With no panel
     * given, a dialog is shown; cancelling it stops the import. A write panel that is shown is
     * closed before write conditions are imported. It is reopened at the end only if
     * bOpenWritePanelRequest is set by then.
     */
    void importThreadProperty(V2CThreadItem ti, V2CPropertyImportPanel vpip)
    {
        if (bTwitter || ti == null || ti.isStateUnknown() || ti.getNResGet() <= 0) {
            return;
        }
        boolean importNGWord, importKeyword, importWriteCond, importBGImage, importImageSaveDir, importLabel;
        boolean importTabTitle, importAlias;
        if (vpip == null) {
            vpip = new V2CPropertyImportPanel(ti, true);
            if (!vpip.showDialog()) {
                return;
            }
            bOpenWritePanelRequest = false;
        }
        importNGWord = vpip.getImportNGWord();
        importKeyword = vpip.getImportKeyword();
        importWriteCond = vpip.getImportWriteCond();
        importBGImage = vpip.getImportBGImage();
        importImageSaveDir = vpip.getImportImageSaveDir();
        importLabel = vpip.getImportThreadLabel();
        importTabTitle = vpip.getImportTabTitle();
        importAlias = vpip.getImportThreadAlias();
        if (!importNGWord && !importKeyword && !importWriteCond &&
            !importBGImage && !importImageSaveDir && !importLabel && !importTabTitle) {
            return;
        }
        V2CThreadPanel vtp = (this instanceof V2CThreadPanel)? (V2CThreadPanel)this: null;
        boolean bClosePanel;
        bClosePanel = (vtp != null && vtp.bWritePanelShown)? true: false;
        if (importWriteCond && bClosePanel) {
            vtp.closeWritePanel(false);
        }
        vtiThreadItem.importThreadPropertyFrom(ti, 
            importNGWord, importKeyword, importWriteCond, importBGImage, importImageSaveDir, importLabel,
            importTabTitle, importAlias);
        // Cached match state is reset before NG words are reapplied and highlights cleared, so the
        // imported settings take effect.
        if (importNGWord) {
            vNGWordMatrix.resetFirst();
            applyNGWord();
        }
        if (importKeyword) {
            vNameKWHighlightSet.resetFirst();
            vKeywordHighlightSet.resetFirst();
            clearKeywordHighlight();
        }
        if (importBGImage) {
            if (vbisBGImage != null) {
                vbisBGImage.imageChanged();
            }
            checkThreadStyleChange(null);
        }
        if (importLabel) {
            V2CMain.getDisplayPane().updateAllTabColors();
            V2CMain.v2cMain.repaint();
        }
        if (vtp != null && bOpenWritePanelRequest) {
            bOpenWritePanelRequest = false;
            vtp.openWritePanel();
        }
        forceRepaint();
    }

    void clearKeywordHighlight()
    {
        clearKeywordHighlight(0, vtrThreadRes.getNRes());
    }

    /**
     * The range is half-open, [startResNo, endResNo). The end is clamped to the response count and
     * null items are skipped.
     */
    void clearKeywordHighlight(int startResNo, int endResNo)
    {
        int nMaxRes = vtrThreadRes.getNRes();
        int endLimit = Math.min(endResNo, nMaxRes);
        V2CResItem vri;
        for (int i = startResNo; i < endLimit; i++) {
            vri = vtrThreadRes.getResItem(i);
            if (vri != null) {
                vri.resetHighlight();
            }
        }
    }

    /**
     * "T" means this thread and "L" means the popup link. Any other command, or a thread with no
     * log, does nothing.
     */
    void showFavoriteItem(String command)
    {
        if (command == null) {
            return;
        }
        V2CThreadItem ti = null;
        if (command.equals("T")) {
            ti = vtiThreadItem;
        } else if (command.equals("L")) {
            ti = getThreadItemOfPopupLink();
        }
        if (ti == null || ti.getNResGet() == 0) {
            return;
        }
        V2CFavoritePanel.showThreadItem(ti);
    }
    
    void removeFromFavorite()
    {
        V2CFavoritePanel.removeThreadItem(vtiThreadItem);
    }

    void openThreadOutside()
    {
        if (bNewThread) {
            return;
        }
        V2CMiscUtil.openLinkOutside(vtiThreadItem.getFormalURLString(), this);
    }
    
    void openBoardOfLink(boolean bReuse)
    {
        V2CLinkTextSegment vlts = getLinkTextSegmentOfPopup();
        if (vlts == null) {
            return;
        }
        V2CParseLinkResult vplr = new V2CParseLinkResult(vlts.getURLString());
        if (!vplr.parse(false)) {
            return;
        }
        V2CThreadItem ti = vplr.getThreadItem();
        if (ti == null) {
            return;
        }
        V2CBoardItem bi = ti.getBoardItem();
        bi.open(false, bReuse);
    }
    
    void openBoard(boolean bReuse)
    {
        V2CBoardItem vbi = vtiThreadItem.getBoardItem();
        vbi.open(false, bReuse);
    }

    void openBoardOutside()
    {
        if (bTwitter) {
            return;
        }
        V2CMiscUtil.openLinkOutside(vtiThreadItem.getBoardItem().getURLString(), this);
    }

    abstract void filterNextThread(boolean bOpenAutoReloadPanel);
    
    /**
     * A requested auto-reload start takes precedence over only opening the auto-reload panel.
     * Non-popup panels are cast to V2CThreadPanel and passed as the previous panel.
     */
    void filterNextThread(boolean bOpenAutoReloadPanel, boolean bStartAutoReload, boolean bKeepRequestOpen)
    {
        if (bTwitter || bNewThread) {
            return;
        }
        V2CThreadOpenRequest vtor = new V2CThreadOpenRequest();
        if (bStartAutoReload) {
            vtor.setStartAutoReload(true);
        } else {
            vtor.setOpenAutoReloadPanel(bOpenAutoReloadPanel);
        }
        if (!bPopup) {
            vtor.setPreviousPanel((V2CThreadPanel)this);
        }
        V2CNextThreadPanel vntp = new V2CNextThreadPanel(vtrThreadRes, vtor, true, bKeepRequestOpen);
        vntp.showDialog();
    }

    void showPastThread()
    {
        V2CBoardList.openBoard(vtiThreadItem);
    }

    void downloadLink()
    {
        V2CDownloader.download(getLinkStringOfPopup());
    }

    /**
     * One URL per line. The trailing newline is dropped only for a single URL; two URLs give
     * "a\nb\n".
     */
    void copyLinkLocationInSelText(boolean shortenURL)
    {
        V2CLinkTextSegment[] vltsArray = getLinkTextSegmentInSelectedText();
        if (vltsArray == null || vltsArray.length == 0) {
            return;
        }
        int urlCount = vltsArray.length;
        StringBuffer sb = new StringBuffer();
        String urlString;
        for (int i = 0; i < urlCount; i++) {
            urlString = vltsArray[i].getURLString();
            if (shortenURL) {
                urlString = V2CShortURLUtil.expandIfCacheExists(urlString);
            }
            sb.append(urlString);
            sb.append('\n');
        }
        if (urlCount == 1) {
            sb.setLength(sb.length() - 1);
        }
        V2CMain.copyString(sb.toString());
    }

    void importImage()
    {
        V2CLinkTextSegment vlts = getLinkTextSegmentOfPopup();
        if (vlts == null) {
            return;
        }
        V2CLink vl = vlts.getLinkOrCreate(false);
        if (vl != null) {
            vl.importImage(this);
        }
    }
    
    void copyLinkLocation(boolean shortenURL)
    {
        String linkString = getLinkStringOfPopup();
        if (linkString == null) {
            return;
        }
        if (shortenURL) {
            linkString = V2CShortURLUtil.expandIfCacheExists(linkString);
        }
        V2CMain.copyString(linkString);
    }
    
    /**
     * Beeps when the popup link has no cached image.
     */
    void copyImageCachePath()
    {
        V2CLink vl = getLinkOfPopup();
        File imgFile = null;
        if (vl != null && vl.hasImageCache()) {
            imgFile = vl.getImageFile();
        }
        String pathStr = null;
        if (imgFile != null) {
            pathStr = imgFile.getAbsolutePath();
        }
        if (pathStr != null) {
            V2CMain.copyString(pathStr);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
    
}
