/*
 * Loads the thread-update script "threadld.js" once, on demand, and forwards thread-panel creation
 * and thread-update events to it. Loading runs the script once; the boolean[] it returns becomes
 * two static flags, and each flag lets its callback through only when true. Script state is shared
 * statically: bLoadTried stops a failed load from being retried until reload() clears it. The two
 * instance callbacks are synchronized, so setting the function to invoke and executing it cannot
 * interleave between threads. On Java runtimes older than 1.6 nothing is loaded and every entry
 * point does nothing.
 */
package org.welrazo.v2c;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.swing.SwingUtilities;

//[1.6]
public class V2CThreadUpdateScript extends V2CSystemScript {

	private static final String sScriptFileName = "threadld.js";

	/**
	 * Set before the load attempt, so a null result is remembered and not retried on every event.
	 */
	private static boolean bLoadTried;
	private static V2CThreadUpdateScript vThreadUpdateScript;
	private static boolean bPanelCreated, bThreadUpdated;

	private static V2CThreadUpdateScript getInstance() {
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			return null;
		}
		if (bLoadTried == false) {
			bLoadTried = true;
			// May leave vThreadUpdateScript null when loading fails; callers treat null as "no
			// script".
			vThreadUpdateScript = (V2CThreadUpdateScript)V2CScriptUtil.createSystemScript(sScriptFileName);
		}
		return vThreadUpdateScript;
	}

	static void reload() {
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			return;
		}
		// Stops the running script before dropping it, so the old instance no longer runs once the
		// new one is loaded.
		if (vThreadUpdateScript != null) {
			vThreadUpdateScript.stop();
			vThreadUpdateScript = null;
		}
		V2CScriptUtil.printMessage(sScriptFileName + "を読み込んでいます…");
		// Clearing the flag forces getInstance() to attempt a fresh load even if the last attempt
		// failed.
		bLoadTried = false;
		V2CThreadUpdateScript instance = getInstance();
		V2CScriptUtil.printMessage(sScriptFileName + "を読み込"
		  + (instance != null ? "みました。" : "めませんでした。"));
	}

	static V2CThreadUpdateScript createThreadUpdateScript(String sString,
	  V2CScriptClassLoader scriptClassLoader,
	  AccessControlContext confinedAcc) {
		// The names appended here are checked in this order, so index 0 of the boolean[] result
		// maps to panelCreated and index 1 to threadUpdated.
		sString += createDefCheckScript(new String[] {
		  "panelCreated",
		  "threadUpdated"
		  });
		V2CScriptApp vScriptApp = new V2CScriptApp(sScriptFileName);
		PrivilegedExceptionAction vPrivilegedExceptionAction = null;
		Exception ex = null;
		try {
			vPrivilegedExceptionAction = V2CJSE6Util.createScriptAction(
			  "JavaScript", sString, vScriptApp, scriptClassLoader, confinedAcc,
			  false);
		} catch (Exception e) {
			ex = e;
		}
		// A null action, whether from an exception or a plain null return, aborts the load and
		// records an error message.
		if (vPrivilegedExceptionAction == null) {
			V2CScriptUtil.setErrorMessage(ex != null ?
			  ex.getMessage() : "アクションの作成に失敗しました。");
			return null;
		}
		V2CThreadUpdateScript script = new V2CThreadUpdateScript(
		  vPrivilegedExceptionAction, vScriptApp,
		  scriptClassLoader, confinedAcc);
		// The first exec runs the script body itself; any non-boolean[] result disables both
		// callbacks.
		Object oResult = script.exec();
		if (oResult instanceof boolean[]) {
			boolean[] bArray = (boolean[])oResult;
			bPanelCreated = bArray[0];
			bThreadUpdated = bArray[1];
		} else {
			bPanelCreated = false;
			bThreadUpdated = false;
		}
		return script;
	}

	static void panelCreated(final V2CThreadPanel panel) {
		if (panel == null) {
			return;
		}
		// Deferred to the Swing event thread, so the script is called after the caller returns,
		// not during panel construction.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				V2CThreadUpdateScript instance = getInstance();
				if (instance != null && bPanelCreated) {
					instance.panelCreated(
					  V2CScriptThread.createScriptThread(panel));
				}
			}
		});
	}

	/**
	 * Runs synchronously and returns the context the script received, or null when the panel is
	 * null or no threadUpdated function is defined.
	 */
	static V2CScriptThreadUpdateContext threadUpdated(V2CThreadPanel panel,
	  String title, boolean success, int count, boolean updateOldLogCount) {
		if (panel == null) {
			return null;
		}
		V2CThreadUpdateScript script = getInstance();
		if (script != null && bThreadUpdated) {
			V2CScriptThreadUpdateContext context =
			  new V2CScriptThreadUpdateContext(title, success, count,
			  updateOldLogCount);
			script.threadUpdated(
			  V2CScriptThread.createScriptThread(panel), context);
			return context;
		}
		return null;
	}

	private V2CThreadUpdateScript(PrivilegedExceptionAction vPrivilegedExceptionAction,
	  V2CScriptApp vScriptApp, V2CScriptClassLoader sCL, AccessControlContext confinedAcc) {
		super(vPrivilegedExceptionAction, vScriptApp, sCL, confinedAcc);
	}

	synchronized void panelCreated(V2CScriptThread thread) {
		// Calls made while the script reloads are dropped, not queued.
		if (bReloading) return;
		V2CJSE6Util.setInvokeFunction(vPrivilegedExceptionAction,
			"panelCreated", new Object[] {
			thread });
		exec();
	}

	synchronized void threadUpdated(V2CScriptThread thread,
	  V2CScriptThreadUpdateContext context) {
		if (bReloading) return;
		V2CJSE6Util.setInvokeFunction(vPrivilegedExceptionAction,
			"threadUpdated", new Object[] {
			thread, context });
		exec();
	}
}
