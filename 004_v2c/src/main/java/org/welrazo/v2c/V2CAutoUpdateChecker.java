/*
 * Runs an update check for one thread list at a time through a shared one-shot Swing timer. start
 * binds a list and arms the timer. When the timer fires, doAutoUpdateCheck runs on the bound list,
 * and because the timer does not repeat, another start is needed for the next check.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class V2CAutoUpdateChecker implements ActionListener
{
	private static final int CHECK_INTERVAL = 600000;   // 10分おきにチェック

	static V2CAutoUpdateChecker vAutoUpdateChecker;

	static V2CThreadList vThreadList;

	static Timer tTimer;

	static { V2CMain.autoUpdateCheckerLoaded(); }

	static boolean getNewResToGetExists()
	{
		return vThreadList != null ? vThreadList.getNewResToGetExists() : false;
	}

	static void start(V2CThreadList vThreadList, boolean bForce)
	{
		if (vThreadList == null) return;
		// Without bForce only the list already bound may rearm the timer; a forced start switches
		// lists and tells the old one it stopped.
		if (bForce == false && V2CAutoUpdateChecker.vThreadList != vThreadList) return;
		if (V2CAutoUpdateChecker.vAutoUpdateChecker == null)
		{
			V2CAutoUpdateChecker.vAutoUpdateChecker = new V2CAutoUpdateChecker();
			tTimer = new Timer(CHECK_INTERVAL, V2CAutoUpdateChecker.vAutoUpdateChecker);
			tTimer.setRepeats(false);
		}
		if (V2CAutoUpdateChecker.vThreadList != null && V2CAutoUpdateChecker.vThreadList != vThreadList)
			V2CAutoUpdateChecker.vThreadList.autoUpdateCheckStopped();
		V2CAutoUpdateChecker.vThreadList = vThreadList;
		if (tTimer.isRunning()) tTimer.stop();
		tTimer.start();
	}

	static void stop()
	{
		if (tTimer != null) tTimer.stop();
	}

	/**
	 * Ignored unless the list is the bound one.
	 */
	static void stop(V2CThreadList vThreadList)
	{
		if (V2CAutoUpdateChecker.vAutoUpdateChecker == null) return;
		if (V2CAutoUpdateChecker.vThreadList == null || vThreadList != V2CAutoUpdateChecker.vThreadList) return;
		tTimer.stop();
		V2CAutoUpdateChecker.vThreadList.autoUpdateCheckStopped();
		V2CAutoUpdateChecker.vThreadList = null;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (V2CAutoUpdateChecker.vThreadList == null) return;
		V2CAutoUpdateChecker.vThreadList.doAutoUpdateCheck();
	}
}
