/*
 * Checks a survey page at most once every ten minutes for a day, and reports question ids that
 * were not seen on the previous check. A single shared instance drives a one-shot Swing Timer.
 * Each firing starts a worker thread that fetches and parses the page. The worker then usually
 * queues a task on the event thread that may show a dialog and re-arms the timer through
 * doStart(false). Checking ends when the login check fails, the check budget runs out or fetches
 * fail ten times in a row. It also stops when the app exits.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.Timer;

public class V2CKosoEnqChecker implements ActionListener, Runnable, V2CAppExitListener
{
    private static final String sEnqURL = "http://find.2ch.net/enq/answer_index.php?ONLYQ=t";

    /**
     * Ten minutes per check and 86,400,000 / 600,000 = 144 checks make up the 24-hour window.
     */
    private static final int CHECK_INTERVAL = 10 * 60 * 1000; // 10分
    private static final int MAX_CHECK_COUNT = (24 * 60 * 60 * 1000) / CHECK_INTERVAL; // 24時間
    private static final int MAX_ERROR_COUNT = 10;

    static void openEnqURL()
    {
        if (V2CApp.isWinType()) {
            V2CMiscUtil.openLinkWithWebBrowser(sEnqURL);
        } else {
            V2CMiscUtil.openLinkOutside(sEnqURL);
        }
    }

    static String getStatusString()
    {
        return (vKosoEnqChecker != null) ? vKosoEnqChecker.toString() : null;
    }

    /**
     * Creates the shared instance on first use and registers it for app exit before starting.
     */
    static void start(boolean bReset)
    {
        V2CKosoEnqChecker tmp = vKosoEnqChecker;

        if (tmp == null) {
            vKosoEnqChecker = tmp = new V2CKosoEnqChecker();
            V2CApp.addAppExitListener(tmp);
        }

        tmp.doStart(bReset);
    }

    static void stop() {
        if (vKosoEnqChecker != null) {
            vKosoEnqChecker.doStop();
        }
    }

    /**
     * A reset clears both counters and checks at once; otherwise the timer is started only if
     * idle, so repeated calls never stack firings.
     */
    void doStart(boolean bReset)
    {
        if (bReset) {
            nCheckCount = nErrorCount = 0;
        }

        Timer t = tTimer;

        if (t == null) {
            tTimer = t = new Timer(CHECK_INTERVAL, this);
            // Non-repeating, so the next check is scheduled only after the previous one finishes.
            t.setRepeats(false);
        }

        if (bReset) {
            startCheckThread();
        }
        else if (!t.isRunning()) {
            t.start();
        }
    }

    public void appExiting(boolean bKilled)
    {
        doStop();
    }

    void doStop()
    {
        Timer t = tTimer;
        // Clearing the field makes the next doStart create a fresh Timer.
        tTimer = null;
        if (t != null && t.isRunning()) {
            t.stop();
        }
    }

    /*-----------------------------------------------------------------
        ActionListener
    -----------------------------------------------------------------*/
    public void actionPerformed(ActionEvent ae)
    {
        startCheckThread();
    }

    void startCheckThread()
    {
        // Returning here schedules nothing more, so periodic checking ends while
        // isMoritapoLoggedIn is false.
        if (!V2C2chBBS.isMoritapoLoggedIn()) {
            return;
        }

        // The count is raised before the test, so a run allows 143 fetches before it stops.
        if (++nCheckCount >= MAX_CHECK_COUNT) {
            return;
        }

        if (V2CMain.isOnlineMode()) {
            new Thread(this).start();
        }
        else doStart(false);
    }

    /*-----------------------------------------------------------------
        Runnable
    -----------------------------------------------------------------*/
    public void run()
    {
        V2CHttpUtil.CAndC uhrQ =
            V2CHttpUtil.getHTTPFile(sEnqURL, null, "EUC-JP", "text/html", 0L);

        String sContents = (uhrQ != null) ? uhrQ.getContents() : null;

        // A temporary redirect to the no-login result page is treated as an expired login: log in
        // again, then retry the fetch once.
        if (sContents == null) {
            // リダイレクトによる失敗があり得るので一連の処理を再度行う
            if (uhrQ != null && uhrQ.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String sRetry = uhrQ.getConnection().getHeaderField("Location");
                if (sRetry != null && sRetry.equals("http://find.2ch.net/enq/result_index.php?fromTopNoLogin=Y")) {
                    V2C2chBBS.doMoritapoLogin();
                    if (V2C2chBBS.isMoritapoLoggedIn()) {
                        uhrQ = V2CHttpUtil.getHTTPFile(sEnqURL, null, "EUC-JP", "text/html", 0L);
                        if (uhrQ != null) {
                            sContents = uhrQ.getContents();
                        }
                    }
                }
            }
        }

        // Any readable page resets the count, so only consecutive failures reach the limit.
        boolean bReadable = (sContents != null) && (sContents.length() > 0);

        if (bReadable) {
            nErrorCount = 0;
        }
        else if (++nErrorCount >= MAX_ERROR_COUNT) {
            V2CSwingUtil.showMessageDialogLater(
                "コッソリアンケートの連続取得エラーが" + MAX_ERROR_COUNT + "回に達したので\n" +
                "定期チェックを停止しました。",
                "定期コソアンチェック", JOptionPane.ERROR_MESSAGE
            );
            // Returning here skips the re-arm below, so checking stays stopped until start is
            // called with a reset.
            return;
        }

        boolean bExists = false;

        // The set of ids is refreshed only when the page contains the distortion.php image;
        // otherwise the previous set is kept.
        if (bReadable && Pattern.compile(
            "<img\\s+src=\"?distortion\\.php", Pattern.CASE_INSENSITIVE
        ).matcher(sContents).find()) {
            HashSet hsLater = hsLiveEnq;

            if (hsLater == null) {
                hsLiveEnq = hsLater = new HashSet();
            }

            // Snapshot of the previous ids; any id absent from it sets bExists.
            HashSet hsBefore = new HashSet();
            hsBefore.addAll(hsLater);
            hsLater.clear();

            Matcher mm = Pattern.compile(
                "\\s+href=\"?(?:/enq/answer_index.php)?#(\\d+)\"?\\s*>"
            ).matcher(sContents);

            int i = 0;
            while (mm.find(i)) {
                // Each search resumes after the previous match, so every anchor id on the page is
                // collected once.
                i = mm.end();
                String id = mm.group(1);
                hsLater.add(id);
                if (!hsBefore.contains(id)) {
                    bExists = true;
                }
            }
        }

        if (bExists && V2C2chBBS.bKosoEnqMenuNotify) {
            V2CMain.addKosoEnqNotification();
            // The menu notification replaces the dialog, and this return also skips the
            // event-thread task that calls doStart(false).
            return;
        }

        final boolean bShownExists = bExists;

        EventQueue.invokeLater(new Runnable() {
            public void run()
            {
                if (bShownExists) {
                    V2C2chBBS.playKosoEnqNotifySound();

                    Object[] sCC = V2CSwingUtil.createJButtonForOptionPane(new String[] {"OK", "開く"});

                    int nAction = JOptionPane.showOptionDialog(
                        V2CMain.v2cMain,
                        V2CSwingUtil.wrapString("答えられるアンケートがあるようです。\n「開く」でアンケートのページを開きます。"),
                        "定期コソアンチェック",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                        null, sCC, sCC[1]
                    );

                    // Index 1 is the second button, the one that opens the survey page.
                    if (nAction == 1) {
                        openEnqURL();
                    }
                }

                doStart(false);
            }
        });
    }

    /**
     * Shared instance created by start; null until then, in which case getStatusString returns
     * null.
     */
    static V2CKosoEnqChecker vKosoEnqChecker;

    /**
     * Null until doStart runs and again after doStop.
     */
    Timer tTimer;
    /**
     * Checks made since the last reset.
     */
    int nCheckCount;
    /**
     * Consecutive failed fetches; reaching MAX_ERROR_COUNT stops checking.
     */
    int nErrorCount;
    /**
     * Question ids found by the last parse of the page.
     */
    HashSet hsLiveEnq;

    public String toString()
    {
        StringBuffer sb = new StringBuffer("コッソリアンケートチェック");

        if (nErrorCount < MAX_ERROR_COUNT) {
            int nRemain = MAX_CHECK_COUNT - nCheckCount;
            sb.append("残り： ").append(nRemain).append("回 [");
            // After 4 checks: 140 remain, 140 × 600,000 / 60,000 = 1400 minutes, shown as
            // "23h20m".
            int nRemainMinutes = (nRemain * CHECK_INTERVAL) / (60 * 1000);
            sb.append(nRemainMinutes / 60).append('h').append(nRemainMinutes % 60).append("m]");
        }
        else sb.append("： 停止中 （取得エラー）");

        return sb.toString();
    }
}
