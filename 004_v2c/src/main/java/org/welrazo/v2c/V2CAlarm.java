/*
 * Runs a one-shot alarm whose settings persist under a single packed user-property key: the static
 * initializer reads them and saveConf writes them back, or removes the key when all of them are
 * zero. config either cancels a running timer after confirmation or shows V2CAlarmSP, turns its
 * values into a due time in epoch seconds and starts a non-repeating Swing timer. checkAlarm
 * re-arms a saved due time, or fires at once when that time has passed. fireAlarm clears the due
 * time, saves, beeps and shows a message.
 */
package org.welrazo.v2c;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Timer;

public class V2CAlarm
{
	private static final String sAlarmConfKey = "Alarm.Conf:";

	static boolean bAbsTime;
	static int nWaitHour, nWaitMin, nAbsHour, nAbsMin;
	private static Timer vLevelUpAlarm;
	/**
	 * Due time in epoch seconds; 0 or less means no alarm is set.
	 */
	private static long ltAlarmTime;
	static {
		V2CPackedPropValue vPackedProp = V2CApp.getUserProperty().getPackedValue(sAlarmConfKey);
		if (vPackedProp != null) {
			ltAlarmTime = vPackedProp.getLong('T');
			bAbsTime = vPackedProp.getBoolean('a');
			// Hours are read with bounds 0 to 23 and minutes with bounds 0 to 59, the same ranges
			// the dialog spinners use.
			nWaitHour = vPackedProp.getIntInRange('H', 0, 23);
			nWaitMin = vPackedProp.getIntInRange('M', 0, 59);
			nAbsHour = vPackedProp.getIntInRange('h', 0, 23);
			nAbsMin = vPackedProp.getIntInRange('m', 0, 59);
		}
	}
	static void saveConf()
	{
		V2CProperty vUserProperty = V2CApp.getUserProperty();
		// When every field is zero or false the key is removed, so the default state stores
		// nothing.
		if ((ltAlarmTime <= 0) && (!bAbsTime) && (nWaitHour <= 0) && (nWaitMin <= 0) && (nAbsHour <= 0) && (nAbsMin <= 0)) {
			vUserProperty.remove(sAlarmConfKey);
		} else {
			V2CPackedPropValue vPackedProp = new V2CPackedPropValue();
			if (ltAlarmTime > 0) vPackedProp.setLong('T', ltAlarmTime);
			vPackedProp.setBoolean('a', bAbsTime);
			if (nWaitHour > 0) vPackedProp.setInt('H', nWaitHour);
			if (nWaitMin  > 0) vPackedProp.setInt('M', nWaitMin );
			if (nAbsHour  > 0) vPackedProp.setInt('h', nAbsHour );
			if (nAbsMin   > 0) vPackedProp.setInt('m', nAbsMin  );
			vUserProperty.putPackedValue(sAlarmConfKey, vPackedProp);
		}
	}

	static void checkAlarm()
	{
		long ltAlarmTimeLocal = ltAlarmTime;
		if (ltAlarmTimeLocal <= 0) return;

		long ltNow = System.currentTimeMillis() / 1000;
		if (ltNow >= ltAlarmTimeLocal) fireAlarm();
		else {
			// Remaining seconds times 1000 gives the timer delay: a due time 90 s ahead gives
			// 90000 ms.
			startAlarmTimer((int)(ltAlarmTimeLocal - ltNow) * 1000);
		}
	}

	static void config()
	{
		Timer vLevelUpAlarmLocal = vLevelUpAlarm;
		if (vLevelUpAlarmLocal != null) {
			SimpleDateFormat vSDF = new SimpleDateFormat("HH:mm");
			StringBuffer sbMessage = new StringBuffer();
			sbMessage.append("アラームを停止します")
				.append("\n")
				.append("（予定時刻： ")
				.append(vSDF.format(new Date(ltAlarmTime * 1000)))
				.append("）");
			if (!V2CSwingUtil.showOKCancelWarningDialog(sbMessage.toString(), "V2C アラーム")) return;

			vLevelUpAlarmLocal.stop();
			vLevelUpAlarm = null;
			ltAlarmTime = 0;
		} else {
			if (!(new V2CAlarmSP()).showDialog()) return;

			long ltNow = System.currentTimeMillis() / 1000;
			int nAfterMilliSec;

			// Absolute mode aims at today's hour:minute:00 and moves to the next day when that is
			// not after now: at 23:10 a setting of 08:00 adds 86400 s. The result here is a count
			// of seconds.
			if (bAbsTime) {
				GregorianCalendar vGC = new GregorianCalendar();
				vGC.set(GregorianCalendar.HOUR_OF_DAY, nAbsHour);
				vGC.set(GregorianCalendar.MINUTE, nAbsMin);
				vGC.set(GregorianCalendar.SECOND, 0);
				long ltAlarmTimeLocal = vGC.getTime().getTime() / 1000;
				if (ltAlarmTimeLocal <= ltNow) ltAlarmTimeLocal += 24 * 60 * 60;
				nAfterMilliSec = (int)(ltAlarmTimeLocal - ltNow);
			} else {
				// Wait mode: 1 h 30 min gives (60 + 30) * 60 = 5400 s.
				nAfterMilliSec = ((nWaitHour * 60) + nWaitMin) * 60;
			}

			// A zero wait returns before saveConf, so nothing is armed or stored.
			if (nAfterMilliSec <= 0) return;

			ltAlarmTime = ltNow + nAfterMilliSec;
			startAlarmTimer(nAfterMilliSec * 1000);
		}
		saveConf();
	}

	private static void startAlarmTimer(int nMilliSec)
	{
		Timer vLevelUpAlarmLocal
		 = new Timer(nMilliSec,
		     new ActionListener() {
		     	public void actionPerformed(ActionEvent vE)
				{
					// No alarm while the application is shutting down.
					if (V2CApp.isQuitting()) return;
					fireAlarm();
				}
			} );
		vLevelUpAlarm = vLevelUpAlarmLocal;
		vLevelUpAlarmLocal.setRepeats(false);
		vLevelUpAlarmLocal.start();
	}

	static void fireAlarm()
	{
		// Clears the state and saves it before the modal message, so a restart does not fire
		// again.
		vLevelUpAlarm = null;
		ltAlarmTime = 0;
		saveConf();
		String sFinalMessage = "V2C アラーム";
		String sMessage = "アラーム時間を過ぎました";
		Toolkit.getDefaultToolkit().beep();
		// The tray message is added only when the window is in the tray; the dialog is shown
		// either way.
		if (V2CMain.v2cMain.isInTray()) V2CMain.displayTrayMessage(sFinalMessage, sMessage);
		V2CSwingUtil.showInformationMessage(sMessage, sFinalMessage);
	}
}
