/*
 * Schedules periodic rounds for one thread list through a single shared instance, which start
 * creates lazily and registers for app exit. A Swing timer fires after ten minutes and does not
 * repeat, so each round is scheduled by a fresh doStart call. Each firing runs a round, making
 * every sixth one full and flagging rounds as VIP while the count is 144 or less. Starts not made
 * from a dialog are refused after 432 rounds. doStop and app exit halt the timer.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * This class schedules periodic rounds.
 */
public class V2CPeriodicRounder implements ActionListener, V2CAppExitListener {
    private static final int CHECK_INTERVAL = 10 * 60 * 1000;
    /**
     * 72 hours of ten-minute ticks, which is 432 rounds.
     */
    private static final int nMaxCount = 72 * 60 * 60 * 1000 / CHECK_INTERVAL;
    /**
     * 24 hours of ticks, which is 144 rounds.
     */
    private static final int nMaxVIPCount = 24 * 60 * 60 * 1000 / CHECK_INTERVAL;

    static V2CPeriodicRounder vPeriodicRounder;

    static String getStatusString() {
        return vPeriodicRounder == null ? null : vPeriodicRounder.toString();
    }

    static void start(V2CThreadList vThreadList, boolean blFromDialog) {
        V2CPeriodicRounder vTempPeriodicRounder;
        if ((vTempPeriodicRounder = vPeriodicRounder) == null) {
            vPeriodicRounder = vTempPeriodicRounder = new V2CPeriodicRounder();
            V2CApp.addAppExitListener(vTempPeriodicRounder);
        }
        vTempPeriodicRounder.doStart(vThreadList, blFromDialog);
    }

    static void stop(V2CThreadList vThreadList) {
        if (vPeriodicRounder != null) {
            vPeriodicRounder.doStop(vThreadList);
        }
    }

    V2CThreadList vThreadList;
    Timer tTimer = new Timer(CHECK_INTERVAL, this);
    int nRoundCount;

    public V2CPeriodicRounder() {
        // One-shot, so each tick needs another doStart to arm the next.
        tTimer.setRepeats(false);
    }

    void doStart(V2CThreadList vThreadList, boolean blFromDialog) {
        if (vThreadList == null) {
            return;
        }
        // Without a dialog, a start is refused once the budget is spent or when a different list
        // asks, and the caller is told it stopped.
        if (!blFromDialog && (nRoundCount >= nMaxCount || this.vThreadList != vThreadList)) {
            vThreadList.periodicRoundStopped();
            return;
        }
        // The previous list is told it no longer gets rounds.
        if (this.vThreadList != null && this.vThreadList != vThreadList) {
            this.vThreadList.periodicRoundStopped();
        }
        this.vThreadList = vThreadList;
        if (tTimer.isRunning()) {
            tTimer.stop();
        }
        if (blFromDialog) {
            // Only a dialog start resets the count and restores the 72-hour budget.
            nRoundCount = 0;
        }
        tTimer.start();
    }

    public void appExiting(boolean blStopping) {
        if (tTimer.isRunning()) {
            tTimer.stop();
        }
    }

    void doStop(V2CThreadList vThreadList) {
        if (this.vThreadList == null) {
            return;
        }
        // Lists that do not own the rounder cannot stop it.
        if (vThreadList != this.vThreadList) {
            return;
        }
        tTimer.stop();
        vThreadList.periodicRoundStopped();
        this.vThreadList = null;
    }

    // timer callback: runs one periodic round, a full round once an hour
    public void actionPerformed(ActionEvent ae) {
        if (vThreadList == null) {
            return;
        }
        // Six ticks make an hour, so round 6, 12 and so on are full rounds.
        boolean blFullRound = ++nRoundCount % (60 * 60 * 1000 / CHECK_INTERVAL) == 0;
        vThreadList.doPeriodicRound(blFullRound, nRoundCount <= nMaxVIPCount);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("定期巡回");
        int nCount = nMaxCount - nRoundCount;
        sb.append("残り： ");
        // Rounds left are shown in hours, rounded up; for 431 left this gives 430/6+1 = 72.
        sb.append(nCount > 0 ? (int)((nCount - 1) / (60 * 60 * 1000 / CHECK_INTERVAL)) + 1 : 0);
        sb.append("回 （VIP: ");
        nCount = nMaxVIPCount - nRoundCount;
        if (nCount > 0) {
            sb.append(nCount);
            // For 144 left: 86,400,000 ms, then 1440 min, shown as 24h0m.
            nCount *= CHECK_INTERVAL;
            sb.append("回 [");
            nCount /= (60 * 1000);
            sb.append(nCount / 60);
            sb.append('h');
            sb.append(nCount % 60);
            sb.append("m]");
        } else {
            sb.append("停止中");
        }
        sb.append('）');
        return sb.toString();
    }
}
