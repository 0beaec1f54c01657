/*
 * Drives automatic reloading and scrolling for one thread panel at a time, keeping all state in
 * static fields behind one shared listener. After getInstance or setThreadPanel binds a panel,
 * start arms the one-shot reload timer. Its tick asks the panel to update once the page bottom is
 * shown. The panel reports back through requestNextReload, which picks the next interval from the
 * count of new responses and restarts the scroll timer. Scroll ticks move the view toward the page
 * bottom at a speed sized so the bottom comes into view around the next reload. Settings are read
 * from a packed user property when the class loads, and saveState writes them back.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Timer;

public class V2CAutoReloader implements ActionListener
{
	private static final String sCondKey =                   "ThreadView.AutoReloadCond";
	/**
	 * Reloads allowed per start or resetReloadCount; requestNextReload counts it down, and the
	 * scroll tick that reaches the bottom ends the run once it is spent.
	 */
	private static final int nReloadCountLimit = 200;
	/**
	 * Shortest reload interval in seconds, the first interval after start in the default mode, and
	 * the floor for the initial interval.
	 */
	private static final int nMinimumInterval = 5;
	/**
	 * The minimum line speed is stored as an int in tenths: 2.5 lines/s is saved as 25 and read
	 * back as 2.5.
	 */
	private static final int MINSPEEDSAVEFACTOR  = 10;

	static V2CAutoReloader vAutoReloader;
	/**
	 * Intervals of the default mode in seconds: 30 after two or more reloads without new
	 * responses, otherwise at most 15.
	 */
	static final int nSlowInterval = 30;
	static final int nNormalInterval = 15;
	static final int nRapidInterval = 5;
	/**
	 * Reloads left; once it reaches 0 no further reload is armed.
	 */
	static int nReloadCount;
	static V2CThreadPanel vThreadPanel;
	/**
	 * Reloads in a row that brought no new responses; cleared by new responses and by the first
	 * reload after start.
	 */
	static int nZeroCount;
	/**
	 * Interval in seconds most recently scheduled; the default mode scales the next one from it
	 * and the scroll speed is sized to it.
	 */
	static int nLastInterval;
	static boolean bPause;

	static boolean bJumpToNewRes;
	static boolean bReloadWithoutFocus;
	static boolean bStartImmediately;
	/**
	 * When set, a scroll tick that reaches the page bottom asks the panel to search for a next
	 * thread.
	 */
	static boolean bSearchNext = true;
	/**
	 * Set by start so the first requestNextReload uses the start interval instead of a computed
	 * one.
	 */
	static boolean bUseInitialInterval;
	static boolean bPageScroll;
	/**
	 * Last result of checkPageBottomDisplayed, used to catch the moment the bottom comes into
	 * view.
	 */
	static boolean bLastPageBottomDisplayed;
	/**
	 * Extra reload condition that the view sits at the page bottom; start and each
	 * requestNextReload clear it.
	 */
	static boolean bReloadOnlyAtBottom;
	static boolean bNextThreadIfAny;
	static boolean bCloseAfterWrite;
	static boolean bKeepNormalInterval;
	static boolean bAlwaysOnTop;
	/**
	 * True while this class has put the main window on top, so only that is undone later.
	 */
	static boolean bAlwaysOnTopSet;
	static final boolean bAlwaysOnTopSupported;
	static boolean bOneLineMode;
	// Settings from the dialog: the controller's page scroll and one-line mode at start, anchors
	// expanded, no auto scroll, reload after write, and the initial/increment interval mode.
	static boolean bPageScroll0;
	static boolean bOneLineMode0;
	static boolean bDefExpandResAnchor;
	static boolean bNoAutoScroll;
	static boolean bReloadAfterWrite;
	static boolean bNewIntervalMode;
	static int nInitialInterval = nMinimumInterval;
	static int nIntervalIncrement = nMinimumInterval;
	// Reloads in a row with no new responses that end auto-reload.
	static int nMaxZeroCount = 4;
	/**
	 * Time in ms at which the pending reload is due, read by getRemainingTime.
	 */
	static long ltNextReload;

	static boolean bMousePressed;
	/**
	 * Lines shown per page as reported by the panel, at least 10; used to turn lines to the bottom
	 * into pages.
	 */
	static int nDisplayLines;
	/**
	 * Time of the previous scroll tick; elapsed ms times the speed give the lines to scroll.
	 */
	static long ltLastScroll;
	/**
	 * Time the scroll timer restarted after a reload, or 0 once the keep-interval check has used
	 * it.
	 */
	static long ltScrollTimerStart;
	/**
	 * When the page bottom last came into view; with bJumpToNewRes a reload waits until a second
	 * after it.
	 */
	static long ltPageBottomDisplayed;
	/**
	 * Line scroll speed in lines per millisecond.
	 */
	static float fLineScrollSpeed;
	private static final float fDefaultMinLineScrollPerSec = 2.0f;
	private static final float fDefaultMaxLineScrollPerSec = 10.0f;
	private static final int nDefaultMinPageScrollInterval = 500;
	private static final int nDefaultMaxPageScrollInterval = 2000;
	/**
	 * Limits applied whenever speeds and page intervals are loaded or set.
	 */
	static final float fMinLineScrollPerSecLimit = 1.0f;
	static final float fMaxLineScrollPerSecLimit = 40.0f;
	static final int nMinPageScrollIntervalLimit = 100;
	static final int nMaxPageScrollIntervalLimit = 10000;
	static float fMinLineScrollPerSec = fDefaultMinLineScrollPerSec;
	static float fMaxLineScrollPerSec = fDefaultMaxLineScrollPerSec;
	static int nMinPageScrollInterval = nDefaultMinPageScrollInterval;
	static int nMaxPageScrollInterval = nDefaultMaxPageScrollInterval;
	/**
	 * Part of a line left over from the last line scroll, handed back to the panel so slow speeds
	 * still advance.
	 */
	static float fLineScrollFraction;
	static int nPageScrollInterval;
	/**
	 * False until a scroll tick has measured the distance to the bottom since the last reload or
	 * layout change.
	 */
	static boolean bScrollSpeedCalulated;
	/**
	 * Asks the next scroll tick to reset the scroll timer delay for the current mode.
	 */
	static boolean bSetScrollIntervalRequest;
	static Timer tTimer, tScrollTimer;
	/**
	 * True while a scroll tick has stopped the timer for its own work, so isAutoScrolling still
	 * reports scrolling.
	 */
	static boolean bTmpScrollTimerStopped;

	static { V2CAutoReloader.restoreState(); V2CMain.autoReloaderLoaded(); bAlwaysOnTopSupported = V2CSwingUtil.isAlwaysOnTopSupported(); }

	/**
	 * tScrollTimer exists only after setThreadPanel has run once.
	 */
	static boolean isAutoScrolling()
	{
		return bTmpScrollTimerStopped || tScrollTimer.isRunning();
	}

	/**
	 * Not saved; start and each requestNextReload clear it again.
	 */
	static void setReloadOnlyAtBottom()
	{
		bReloadOnlyAtBottom = true;
	}

	static boolean getJumpToNewRes()
	{
		return bJumpToNewRes;
	}

	/**
	 * Each option setter saves all settings, but only when the value actually changes.
	 */
	static void setJumpToNewRes(boolean bJumpToNewRes)
	{
		if (bJumpToNewRes == V2CAutoReloader.bJumpToNewRes) return;
		V2CAutoReloader.bJumpToNewRes = bJumpToNewRes;
		saveState();
	}

	static boolean getStartImmediately()
	{
		return bStartImmediately;
	}

	static void setStartImmediately(boolean bStartImmediately)
	{
		if (bStartImmediately == V2CAutoReloader.bStartImmediately) return;
		V2CAutoReloader.bStartImmediately = bStartImmediately;
		saveState();
	}

	static void setAutoReloadWithoutFocus(boolean bReloadWithoutFocus)
	{
		if (bReloadWithoutFocus == V2CAutoReloader.bReloadWithoutFocus) return;
		V2CAutoReloader.bReloadWithoutFocus = bReloadWithoutFocus;
		saveState();
	}

	static boolean getCloseAfterWrite()
	{
		return bCloseAfterWrite;
	}

	static void setCloseAfterWrite(boolean bCloseAfterWrite)
	{
		if (bCloseAfterWrite == V2CAutoReloader.bCloseAfterWrite) return;
		V2CAutoReloader.bCloseAfterWrite = bCloseAfterWrite;
		saveState();
	}

	static boolean getNextThreadIfAny()
	{
		return bNextThreadIfAny;
	}

	static void setNextThreadIfAny(boolean bNextThreadIfAny)
	{
		if (bNextThreadIfAny == V2CAutoReloader.bNextThreadIfAny) return;
		V2CAutoReloader.bNextThreadIfAny = bNextThreadIfAny;
		saveState();
	}

	static void setKeepInterval(boolean bKeepNormalInterval)
	{
		if (bKeepNormalInterval == V2CAutoReloader.bKeepNormalInterval) return;
		V2CAutoReloader.bKeepNormalInterval = bKeepNormalInterval;
		saveState();
	}

	/**
	 * Absent or non-positive numbers keep the current values, and flags that are on also select
	 * their toggle actions. Numbers are clamped: the initial interval to at least 5, the min speed
	 * to [1, 40], the max speed to at most 40 and not below the min, so a min of 2.5 with a stored
	 * max of 2 gives 3. The page intervals go into [100, 10000], with the min not above the max.
	 */
	static void restoreState()
	{
		V2CPackedPropValue vPackedValue =
		V2CMain.getUserProperty().getPackedValue(sCondKey);
		if (vPackedValue == null) return;
		int i;

		if (vPackedValue.getBoolean('a')) { bNextThreadIfAny = true; V2CAction.setSelected("ToggleARNextThreadIfAny", true); }
		if (vPackedValue.getBoolean('c')) { bCloseAfterWrite = true; V2CAction.setSelected("ToggleCloseAfterWriteAR", true); }
		if (vPackedValue.getBoolean('j')) { bJumpToNewRes = true;    V2CAction.setSelected("ToggleARJumpToNewRes", true); }
		if (vPackedValue.getBoolean('i')) { bStartImmediately = true;V2CAction.setSelected("ToggleStartARImmediately", true); }
		if (vPackedValue.getBoolean('f')) { bReloadWithoutFocus = true; V2CAction.setSelected("ToggleAutoReloadWithoutFocus", true); }
		if (vPackedValue.getBoolean('k')) { bKeepNormalInterval = true; V2CAction.setSelected("ToggleARKeepInterval", true); }
		if (vPackedValue.getBoolean('t')) { bAlwaysOnTop = true; }
		bPageScroll0 = vPackedValue.getBoolean('S');
		bOneLineMode0 = vPackedValue.getBoolean('o');
		bDefExpandResAnchor = vPackedValue.getBoolean('e');
		bNoAutoScroll = vPackedValue.getBoolean('N');
		bReloadAfterWrite = vPackedValue.getBoolean('w');
		bNewIntervalMode = vPackedValue.getBoolean('m');
		if ((i = vPackedValue.getInt('I')) > 0) nInitialInterval = Math.max(nMinimumInterval, i);
		if ((i = vPackedValue.getInt('D')) > 0) nIntervalIncrement = i;
		if ((i = vPackedValue.getInt('z')) > 0) nMaxZeroCount = i;
		if ((i = vPackedValue.getInt('n')) > 0) fMinLineScrollPerSec = Math.max(fMinLineScrollPerSecLimit, Math.min((float)i / MINSPEEDSAVEFACTOR, fMaxLineScrollPerSecLimit));
		if ((i = vPackedValue.getInt('x')) > 0) fMaxLineScrollPerSec = Math.min(i, fMaxLineScrollPerSecLimit);
		if (fMaxLineScrollPerSec < fMinLineScrollPerSec) fMaxLineScrollPerSec = (float)Math.ceil(fMinLineScrollPerSec);
		if ((i = vPackedValue.getInt('P')) > 0) nMaxPageScrollInterval = V2CMiscUtil.restrictRange(nMinPageScrollIntervalLimit, i, nMaxPageScrollIntervalLimit);
		// Without a stored min the current min is kept but still clamped: a stored max of 300
		// pulls the default 500 down to 300.
		if ((i = vPackedValue.getInt('p')) <= 0) i = nMinPageScrollInterval;
		nMinPageScrollInterval = V2CMiscUtil.restrictRange(nMinPageScrollIntervalLimit, i, nMaxPageScrollInterval);
	}

	/**
	 * Writes a fresh packed value over the whole key. Scroll limits equal to their defaults are
	 * left out, so restoreState falls back to the defaults for them.
	 */
	static void saveState()
	{
		V2CPackedPropValue vPackedValue = new V2CPackedPropValue();

		vPackedValue.setBoolean('a', bNextThreadIfAny);
		vPackedValue.setBoolean('c', bCloseAfterWrite);
		vPackedValue.setBoolean('j', bJumpToNewRes);
		vPackedValue.setBoolean('i', bStartImmediately);
		vPackedValue.setBoolean('f', bReloadWithoutFocus);
		vPackedValue.setBoolean('k', bKeepNormalInterval);
		vPackedValue.setBoolean('t', bAlwaysOnTop);
		vPackedValue.setBoolean('S', bPageScroll0);
		vPackedValue.setBoolean('o', bOneLineMode0);
		vPackedValue.setBoolean('e', bDefExpandResAnchor);
		vPackedValue.setBoolean('N', bNoAutoScroll);
		vPackedValue.setBoolean('w', bReloadAfterWrite);
		vPackedValue.setBoolean('m', bNewIntervalMode);
		vPackedValue.setInt('I', nInitialInterval);
		vPackedValue.setInt('D', nIntervalIncrement);
		vPackedValue.setInt('z', nMaxZeroCount);
		if (fMinLineScrollPerSec != fDefaultMinLineScrollPerSec) vPackedValue.setInt('n', (int)(fMinLineScrollPerSec * MINSPEEDSAVEFACTOR));
		// Stored as an int, so a fractional max speed loses its fraction.
		if (fMaxLineScrollPerSec != fDefaultMaxLineScrollPerSec) vPackedValue.setInt('x', (int)fMaxLineScrollPerSec);
		if (nMinPageScrollInterval != nDefaultMinPageScrollInterval) vPackedValue.setInt('p', nMinPageScrollInterval);
		if (nMaxPageScrollInterval != nDefaultMaxPageScrollInterval) vPackedValue.setInt('P', nMaxPageScrollInterval);

		V2CMain.getUserProperty().putPackedValue(sCondKey, vPackedValue);
	}

	static V2CAutoReloadSP createAutoReloadSP()
	{
		return new V2CAutoReloadSP(fMinLineScrollPerSec, fMaxLineScrollPerSec, nMinPageScrollInterval, nMaxPageScrollInterval);
	}

	static void setAutoReload()
	{
		createAutoReloadSP().showDialog();
	}

	/**
	 * Clamps the dialog's values and saves them. The min speed goes into [1, 40] and the max into
	 * [min, 40]; the max page interval into [100, 10000] and then the min into [100, max], so the
	 * max must be fixed first. Turning always-on-top off while it is set clears it at once;
	 * turning it on takes effect at the next start.
	 */
	static void setParameters(boolean bPageScroll0, boolean bOneLineMode0, boolean bDefExpandResAnchor, boolean bNoAutoScroll, boolean bJumpToNewRes, boolean bReloadWithoutFocus, boolean bStartImmediately, boolean bNextThreadIfAny, boolean bKeepNormalInterval, boolean bAlwaysOnTop, boolean bCloseAfterWrite, boolean bReloadAfterWrite, float fMinLineScrollPerSec, float fMaxLineScrollPerSec, int nMinPageScrollInterval, int nMaxPageScrollInterval, boolean bNewIntervalMode, int nInitialInterval, int nIntervalIncrement, int nMaxZeroCount)
	{
		V2CAutoReloader.bPageScroll0 = bPageScroll0;
		V2CAutoReloader.bOneLineMode0 = bOneLineMode0;
		V2CAutoReloader.bDefExpandResAnchor = bDefExpandResAnchor;
		V2CAutoReloader.bNoAutoScroll = bNoAutoScroll;
		V2CAutoReloader.bReloadAfterWrite = bReloadAfterWrite;
		V2CAutoReloader.bNewIntervalMode = bNewIntervalMode;
		// The dialog's lower bounds: initial interval 5 s, increment 1 s, one reload.
		V2CAutoReloader.nInitialInterval = Math.max(nMinimumInterval, nInitialInterval);
		V2CAutoReloader.nIntervalIncrement = Math.max(1, nIntervalIncrement);
		V2CAutoReloader.nMaxZeroCount = Math.max(1, nMaxZeroCount);
		V2CAutoReloader.bJumpToNewRes = bJumpToNewRes;
		V2CAutoReloader.bReloadWithoutFocus = bReloadWithoutFocus;
		V2CAutoReloader.bStartImmediately = bStartImmediately;
		V2CAutoReloader.bNextThreadIfAny = bNextThreadIfAny;
		V2CAutoReloader.bKeepNormalInterval = bKeepNormalInterval;
		V2CAutoReloader.bAlwaysOnTop = bAlwaysOnTop;
		V2CAutoReloader.bCloseAfterWrite = bCloseAfterWrite;
		if (bAlwaysOnTopSet && !bAlwaysOnTop) { V2CJ2SE5Util.setAlwaysOnTop(V2CMain.v2cMain, false); bAlwaysOnTopSet = false; }

		fMinLineScrollPerSec = Math.max(fMinLineScrollPerSecLimit, Math.min(fMinLineScrollPerSec, fMaxLineScrollPerSecLimit));
		fMaxLineScrollPerSec = Math.max(fMinLineScrollPerSec, Math.min(fMaxLineScrollPerSec, fMaxLineScrollPerSecLimit));
		nMaxPageScrollInterval = V2CMiscUtil.restrictRange(nMinPageScrollIntervalLimit, nMaxPageScrollInterval, nMaxPageScrollIntervalLimit);
		nMinPageScrollInterval = V2CMiscUtil.restrictRange(nMinPageScrollIntervalLimit, nMinPageScrollInterval, nMaxPageScrollInterval);
		V2CAutoReloader.fMinLineScrollPerSec = fMinLineScrollPerSec;
		V2CAutoReloader.fMaxLineScrollPerSec = fMaxLineScrollPerSec;
		V2CAutoReloader.nMinPageScrollInterval = nMinPageScrollInterval;
		V2CAutoReloader.nMaxPageScrollInterval = nMaxPageScrollInterval;
		saveState();
	}

	/**
	 * Null and new-thread panels are ignored. The instance and both timers are made on first use:
	 * a one-shot reload timer and a repeating scroll timer whose delays are set before each start.
	 * A different previous panel is told it stopped, and both timers halt, so start must follow to
	 * resume.
	 */
	static void setThreadPanel(V2CThreadPanel vThreadPanel)
	{
		if (vThreadPanel == null || vThreadPanel instanceof V2CNewThreadPanel) return;
		if (V2CAutoReloader.vAutoReloader == null)
		{
			V2CAutoReloader.vAutoReloader = new V2CAutoReloader();
			tTimer = new Timer(nNormalInterval * 1000, V2CAutoReloader.vAutoReloader);
			tTimer.setRepeats(false);
			tScrollTimer = new Timer(3000, V2CAutoReloader.vAutoReloader);
		}
		if (V2CAutoReloader.vThreadPanel != null && V2CAutoReloader.vThreadPanel != vThreadPanel)
			V2CAutoReloader.vThreadPanel.autoReloadStopped();
		V2CAutoReloader.vThreadPanel = vThreadPanel;
		if (tTimer.isRunning()) tTimer.stop();
		if (tScrollTimer.isRunning()) tScrollTimer.stop();
	}

	/**
	 * The one shared reloader, now driving vThreadPanel. A panel that had it before is told it
	 * stopped.
	 */
	static V2CAutoReloader getInstance(V2CThreadPanel vThreadPanel)
	{
		setThreadPanel(vThreadPanel);
		bOneLineMode = vThreadPanel.isOneLineMode();
		return vAutoReloader;
	}

	/**
	 * With a bound panel this also unbinds it and lifts always-on-top; otherwise only the timers
	 * stop.
	 */
	static void stopAll()
	{
		if (V2CAutoReloader.vThreadPanel != null) stop(V2CAutoReloader.vThreadPanel);
		else stop();
	}

	/**
	 * Does nothing before the first setThreadPanel. Resets the per-run flags, optionally refills
	 * the count to 200, and fires the first reload check 100 ms later; nLastInterval starts at 5 s
	 * for the remaining-time estimate.
	 */
	static void start(boolean bResetCount, boolean bPageScroll)
	{
		if (V2CAutoReloader.vAutoReloader == null) return;
		bMousePressed = false;
		V2CAutoReloader.bPageScroll = bPageScroll;
		bUseInitialInterval = true;
		bPause = false;
		bLastPageBottomDisplayed = false;
		bReloadOnlyAtBottom = false;
		if (bResetCount) nReloadCount = nReloadCountLimit;
		nLastInterval = nMinimumInterval;
		ltNextReload = System.currentTimeMillis() + 100;
		tTimer.setInitialDelay(100);
		tTimer.start();

		if (bAlwaysOnTop && bAlwaysOnTopSupported)
		{
			bAlwaysOnTopSet = true;
			V2CJ2SE5Util.setAlwaysOnTop(V2CMain.v2cMain, true);
		}
	}

	static boolean isPaused()
	{
		return bPause;
	}

	static void togglePause(V2CThreadPanel vThreadPanel)
	{
		setPause(vThreadPanel, !bPause);
	}

	static void pause(V2CThreadPanel vThreadPanel)
	{
		setPause(vThreadPanel, true);
	}

	/**
	 * Only the bound panel can pause, and it is told only when the state changes. A paused run
	 * keeps its timers but skips reloading and scrolling.
	 */
	static void setPause(V2CThreadPanel vThreadPanel, boolean bPause)
	{
		if (V2CAutoReloader.vAutoReloader == null) return;
		if (V2CAutoReloader.vThreadPanel == null || vThreadPanel != V2CAutoReloader.vThreadPanel) return;
		if (bPause == V2CAutoReloader.bPause) return;
		V2CAutoReloader.bPause = bPause;
		V2CAutoReloader.vThreadPanel.autoReloadPauseChanged();
	}

	static void stop()
	{
		if (tTimer != null) tTimer.stop();
		stopScrollTimer();
	}

	/**
	 * Ignored for a panel that is not bound; otherwise stops both timers, notifies and unbinds the
	 * panel, and lifts always-on-top if this class set it.
	 */
	static void stop(V2CThreadPanel vThreadPanel)
	{
		if (V2CAutoReloader.vAutoReloader == null) return;
		if (V2CAutoReloader.vThreadPanel == null || vThreadPanel != V2CAutoReloader.vThreadPanel) return;
		tTimer.stop();
		stopScrollTimer();
		V2CAutoReloader.vThreadPanel.autoReloadStopped();
		V2CAutoReloader.vThreadPanel = null;

		if (bAlwaysOnTopSet)
		{
			V2CJ2SE5Util.setAlwaysOnTop(V2CMain.v2cMain, false);
			bAlwaysOnTopSet = false;
		}
	}

	/**
	 * Line scroll only: a held button slows ticks to 60 ms and releasing returns to 10 ms, from
	 * the next tick on.
	 */
	static void mousePressed(V2CThreadPanel vThreadPanel)
	{
		if (bPageScroll) return;
		bMousePressed = true;
		bSetScrollIntervalRequest = true;
	}

	static void mouseReleased(V2CThreadPanel vThreadPanel)
	{
		if (bPageScroll) return;
		bMousePressed = false;
		bSetScrollIntervalRequest = true;
	}

	static int getReloadCountLimit()
	{
		return nReloadCountLimit;
	}

	static void setScrollMode(boolean bPageScroll, V2CThreadPanel vThreadPanel)
	{
		if (V2CAutoReloader.vThreadPanel == null || vThreadPanel != V2CAutoReloader.vThreadPanel) return;
		V2CAutoReloader.bPageScroll = bPageScroll;
		// The new mode's tick delay takes effect at the next scroll tick.
		bSetScrollIntervalRequest = true;
	}

	static void setOneLineMode(boolean bOneLineMode, V2CThreadPanel vThreadPanel)
	{
		if (V2CAutoReloader.vThreadPanel == null || vThreadPanel != V2CAutoReloader.vThreadPanel) return;
		V2CAutoReloader.bOneLineMode = bOneLineMode;
		// The layout changed, so the lines to the bottom and the scroll speed are taken again.
		bScrollSpeedCalulated = false;
	}

	static int getReloadCount()
	{
		return nReloadCount;
	}

	/**
	 * Seconds until auto-reload ends by its count: the wait for the next reload plus the reloads
	 * left at the last interval. For example, 10 reloads left at 15 s with 4 s to wait give 139.
	 */
	static int getRemainingTime()
	{
		if (nReloadCount <= 0) return 0;
		long lt = Math.max(ltNextReload - System.currentTimeMillis(), 0L);
		return (int)(lt / 1000) + (nReloadCount - 1) * nLastInterval;
	}

	/**
	 * A failed update counts as a reload without new responses: reloading goes on while that run
	 * is below the limit, but not for a thread that is no longer active.
	 */
	static boolean continueAfterError()
	{
		if (V2CAutoReloader.vThreadPanel == null || V2CAutoReloader.vThreadPanel.vtrThreadRes.wasNotActive()) return false;
		return nZeroCount + 1 < nMaxZeroCount;
	}

	/**
	 * Refills the count to 200 and unpauses without touching the timers.
	 */
	static void resetReloadCount()
	{
		if (V2CAutoReloader.vAutoReloader == null) return;
		nReloadCount = nReloadCountLimit;
		bPause = false;
	}

	/**
	 * Called by the panel after an update with the count of new responses and its shown lines; a
	 * panel that is not bound is told to stop. The work runs on the event thread through
	 * invokeAndWait, which throws an Error when called from that thread, so callers must be off
	 * it; interruption and failures inside are swallowed.
	 */
	static void requestNextReload(V2CThreadPanel vThreadPanel, final int nnr, final int ndl)
	{
		if (V2CAutoReloader.vThreadPanel == null) return;
		if (vThreadPanel != V2CAutoReloader.vThreadPanel)
		{
			vThreadPanel.autoReloadStopped();
			return;
		}
		V2CAutoReloader.nDisplayLines = Math.max(ndl, 10);
		try {
			EventQueue.invokeAndWait(new Runnable() { public void run() { requestNextReload0(nnr, ndl);} });
		} catch (InterruptedException ex) { } catch (InvocationTargetException ex) { }
	}

	/**
	 * Counts the reload down and, if any remain, picks the next interval and arms the reload
	 * timer. It then restarts the scroll timer and updates the panel's count display. At 0 no
	 * reload is armed, and the scroll tick that reaches the bottom ends the run.
	 */
	private static void requestNextReload0(final int nnr, final int ndl)
	{
		if (nReloadCount > 0) nReloadCount--;
		if (nReloadCount > 0)
		{
			// A running reload timer means this update did not come from its tick: the pending
			// reload is cancelled and the zero count left as is.
			boolean bRunning = tTimer.isRunning();
			if (bRunning) tTimer.stop();
			else if (nnr > 0) nZeroCount = 0;
			else nZeroCount++;
			// nMaxZeroCount reloads in a row with no new responses end auto-reload.
			if (nZeroCount >= nMaxZeroCount)
			{
				V2CAutoReloader.vThreadPanel.autoReloadStopped();
				return;
			}
			int nInterval;
			// Default mode scales the last interval by the shown lines (kept in [10, 20]) over
			// three times the new responses, held in [5, 15]. With 20 lines and 15 s, 2 new
			// responses give 300 / 6 = 50, so 15 s; 10 new give 10 s; 20 new give 5 s.
			int nnd = Math.max(10, Math.min(ndl, 20));
			int nnrx3 = 3 * nnr;
			// The first reload after start waits 5 s, or the initial interval in the
			// initial/increment mode, and clears the zero count.
			if(bUseInitialInterval) { bUseInitialInterval = false; nInterval = bNewIntervalMode ? nInitialInterval : nMinimumInterval; nZeroCount = 0; }
			// The initial/increment mode goes back to the initial interval on new responses and
			// grows by the increment after each reload without.
			else if (bNewIntervalMode)
			{
				if (bRunning) nInterval = nLastInterval;
				else if (nnr > 0) nInterval = nInitialInterval;
				else nInterval = nLastInterval + nIntervalIncrement;
			}
			else if (nZeroCount < 2)
			{
				// An update outside the timer tick waits the minimum 5 s.
				if (bRunning) nInterval = nMinimumInterval;
				else if (nnrx3 <= 0) nInterval = nNormalInterval;
				else nInterval = Math.min(Math.max(nnd * nLastInterval / nnrx3, nMinimumInterval), nNormalInterval);
			}
			else nInterval = nSlowInterval;
			nLastInterval = nInterval;
			ltNextReload = System.currentTimeMillis() + nInterval * 1000L;
			tTimer.setInitialDelay(nInterval * 1000);
			tTimer.start();
		}

		// Scrolling restarts after every update, even the last one, so the final run still reaches
		// the bottom. The first tick comes 400 ms later when jumping to new responses, else 100
		// ms, and measures the speed anew.
		if (tScrollTimer.isRunning()) tScrollTimer.stop();
		int nInterval;
		long ltCurrentTime = System.currentTimeMillis();
		ltScrollTimerStart = ltCurrentTime;
		bScrollSpeedCalulated = false;
		bReloadOnlyAtBottom = false;
		nInterval = bJumpToNewRes ? 400 : 100;
		tScrollTimer.setDelay(nInterval);
		tScrollTimer.setInitialDelay(nInterval);
		startScrollTimer(ltCurrentTime);

		V2CAutoReloader.vThreadPanel.updateReloadCount();
	}

	private static void startScrollTimer(long ltCurrentTime)
	{
		tScrollTimer.start();
	}

	private static void stopScrollTimer()
	{
		if (tScrollTimer != null) tScrollTimer.stop();
	}

	/**
	 * The time is stamped only when the bottom goes from hidden to shown, marking the moment it
	 * came into view.
	 */
	private static boolean checkPageBottomDisplayed()
	{
		boolean bDisplayed = V2CAutoReloader.vThreadPanel.hasPageBottomDisplayed();
		if (bDisplayed && !bLastPageBottomDisplayed)
			ltPageBottomDisplayed = System.currentTimeMillis();
		bLastPageBottomDisplayed = bDisplayed;
		return bDisplayed;
	}

	/**
	 * Scrolling needs an unpaused run with auto scroll on and the bound panel selected, in normal
	 * mode and without a child.
	 */
	private static boolean isScrollable()
	{
		if (bPause || bNoAutoScroll) return false;
		if (V2CMain.getDisplayPane().getSelectedPanel() != V2CAutoReloader.vThreadPanel) return false;
		return V2CAutoReloader.vThreadPanel.isNormalMode() && !V2CAutoReloader.vThreadPanel.hasChild();
	}

	/**
	 * A reload needs, in order: no pause, the bound panel selected, its page bottom shown, normal
	 * mode without a child, the view at the bottom if that was asked for, and app focus unless
	 * reloading without focus is allowed. The bottom check comes before the mode tests, so its
	 * time stamp updates even when those fail.
	 */
	private static boolean isReloadable()
	{
		if (bPause) return false;
		if (V2CMain.getDisplayPane().getSelectedPanel() != V2CAutoReloader.vThreadPanel) return false;
		if (!checkPageBottomDisplayed()) return false;
		if (!(V2CAutoReloader.vThreadPanel.isNormalMode() && !V2CAutoReloader.vThreadPanel.hasChild())) return false;
		if (bReloadOnlyAtBottom && !V2CAutoReloader.vThreadPanel.isAtPageBottom()) return false;
		if (!bReloadWithoutFocus && !V2CMain.hasFocusInApplication()) return false;
		return true;
	}

	/**
	 * Allows a reload without the page bottom shown once 15 s have passed since scrolling
	 * restarted. The 15 s mark is used up on its first check, even when the option is off or the
	 * panel is not selected, so it fires at most once per reload.
	 */
	private static boolean shouldReloadForKeepInterval(long ltCurrentTime)
	{
		if (bPause) return false;
		boolean bShouldStart = ltScrollTimerStart > 0 && ltCurrentTime > ltScrollTimerStart + 15000;
		if (bShouldStart) ltScrollTimerStart = 0;
		if (!bKeepNormalInterval) return false;
		if (V2CMain.getDisplayPane().getSelectedPanel() != V2CAutoReloader.vThreadPanel) return false;
		if (!(bShouldStart && (bReloadWithoutFocus || V2CMain.hasFocusInApplication()))) return false;
		return true;
	}

	/**
	 * Handles both timers and ignores ticks after the panel is unbound.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (V2CAutoReloader.vThreadPanel == null) return;
		Object osc = e.getSource();
		long ltCurrentTime = System.currentTimeMillis();

		if (osc == tTimer)
		{
			int nInterval;
			if (isReloadable())
			{
				if (!bJumpToNewRes) { V2CAutoReloader.vThreadPanel.updateThread(); return; }
				// With jumping on, the reload waits until a second after the bottom came into
				// view. With 100 ms or less left it reloads now; otherwise it checks again after
				// the rest, capped at 1 s. A bottom shown 300 ms ago gives a retry after 700 ms.
				long ltTimeFromLastBottom = ltPageBottomDisplayed + 1000 - ltCurrentTime;
				if (ltTimeFromLastBottom <= 100) { V2CAutoReloader.vThreadPanel.updateThread(); return; }
				nInterval = Math.min((int)ltTimeFromLastBottom, 1000);
			}
			else if (shouldReloadForKeepInterval(ltCurrentTime)) { V2CAutoReloader.vThreadPanel.updateThread(); return; }
			else { nInterval = bJumpToNewRes ? 1000 : 500; }
			// The timer is one-shot, so each tick that does not reload rearms it: 500 ms polling,
			// 1 s when jumping, or the wait for the bottom.
			tTimer.setInitialDelay(nInterval);
			tTimer.start();
		}
		else if (osc == tScrollTimer)
		{
			// The tick stops the timer and restarts it at the end with the current delay; the flag
			// keeps isAutoScrolling true in between.
			bTmpScrollTimerStopped = true;
			tScrollTimer.stop();
			// At the page bottom scrolling ends until the next reload restarts it, and a spent
			// reload count ends the run here.
			if (checkPageBottomDisplayed())
			{
				if (bSearchNext) V2CAutoReloader.vThreadPanel.searchNextThreadAndStartAR();
				bTmpScrollTimerStopped = false;
				if (nReloadCount <= 0)
					V2CAutoReloader.vThreadPanel.autoReloadStopped();
				return;
			}
			// page scrolling starts only from the tick after the speed has been calculated
			boolean bScrollSpeedCalulated = V2CAutoReloader.bScrollSpeedCalulated;
			if (!bScrollSpeedCalulated)
			{
				// The speed is sized so the lines to the bottom pass in one second less than the
				// interval: 40 lines over 15 s give 40 / 14, about 2.86 lines/s, then clamped to
				// the min and max.
				float fLinesToPageBottom = V2CAutoReloader.vThreadPanel.getLinesToPageBottom();
				float fLineScrollPerSec = Math.max(
					fMinLineScrollPerSec, Math.min(
					fLinesToPageBottom / (nLastInterval - 1), fMaxLineScrollPerSec));
				V2CAutoReloader.fLineScrollSpeed = fLineScrollPerSec / 1000;
				V2CAutoReloader.fLineScrollFraction = 0;
				// Page mode spreads the interval over the pages to the bottom plus one: 40 lines
				// at 20 per page make 3 pages, and 15 s / 3 = 5000 ms is cut to the 2000 ms max.
				float fPagesToBottom = fLinesToPageBottom / V2CAutoReloader.nDisplayLines + 1.0f;
				V2CAutoReloader.nPageScrollInterval = Math.max(
					nMinPageScrollInterval, Math.min(
					(int)(1000.0f * nLastInterval / fPagesToBottom), nMaxPageScrollInterval));
				V2CAutoReloader.ltLastScroll = ltCurrentTime;
				V2CAutoReloader.bSetScrollIntervalRequest = true;
				V2CAutoReloader.bScrollSpeedCalulated = true;
			}
			if (isScrollable())
			{
				// Line mode scrolls elapsed ms times the speed, at least 0.01 line, and keeps the
				// leftover fraction the panel returns.
				if (bPageScroll) { if (bScrollSpeedCalulated) V2CAutoReloader.vThreadPanel.pageDown(); }
				else V2CAutoReloader.fLineScrollFraction =
				V2CAutoReloader.vThreadPanel.verticalScrollByLine(
				Math.max((ltCurrentTime - ltLastScroll) * fLineScrollSpeed, .01f), fLineScrollFraction);
			}
			V2CAutoReloader.ltLastScroll = ltCurrentTime;
			if (bSetScrollIntervalRequest)
			{
				bSetScrollIntervalRequest = false;
				// Tick delay is the computed page interval, or for line scrolling 10 ms, and 60 ms
				// while the mouse is held.
				int nInterval = bPageScroll ? V2CAutoReloader.nPageScrollInterval : bMousePressed ? 60 : 10;
				tScrollTimer.setDelay(nInterval);
				tScrollTimer.setInitialDelay(nInterval);
			}
			// Flushes buffered drawing on UNIX so each scroll step shows at once.
			if (V2CApp.isUNIX()) Toolkit.getDefaultToolkit().sync();
			startScrollTimer(ltCurrentTime);
			bTmpScrollTimerStopped = false;
		}
	}
}
