/*
 * Runs the response-check JavaScript on its own thread and hands it check requests one at a time.
 * startScript loads the bundled script, prefixes the register code, publishes the singleton and
 * starts run(), which evaluates the script under the saved access control context; waitInit blocks
 * until setCheckFuncionDefined reports the hooks or the script ends. Callers use beginCheckThread,
 * the checkRes methods and endCheckThread, which funnel into check(): it fills the vNextObject
 * slot and waits, while the consumer takes it through getNextObject and answers with
 * notifySystemLoopFinished. nChecking counts threads between begin and end, and terminateScript
 * refuses while it is positive.
 */
package org.welrazo.v2c;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class V2CResCheckScript implements Runnable {
	static final boolean bPrintDebugInfo = V2CApp.isFreeBSD();

	/**
	 * Check-type codes stored on a response by setCheckType: checkResBeforeParse uses 2,
	 * checkResAfterParse 3 or 4, and checkNGRes 5.
	 */
	static final int CHECK_UNDEFINED = 0;
	static final int CHECK_BEGIN = 1;
	static final int CHECK_CHECKBEFORE = 2;
	static final int CHECK_CHECKAFTER = 3;
	static final int CHECK_CHECKAA = 4;
	static final int CHECK_CHECKNG = 5;
	static final int CHECK_END = 6;

	private static final String sScriptName = "JavaScript";

	/**
	 * Makes getInstance trigger startup only once; reload clears it to allow a restart.
	 */
	private static boolean bLoadTried;
	/**
	 * Set before the script thread starts and cleared in run's finally block, so it is null once
	 * the script has ended.
	 */
	private static V2CResCheckScript vResCheckScript;

	final String sScriptCode;
	final V2CScriptApp vScriptApp;
	final V2CScriptClassLoader vScriptClassLoader;
	final AccessControlContext vAccessControlContext;

	private PrivilegedExceptionAction vPrivilegedExceptionAction;

	private boolean bScriptInitialized;
	private boolean bBeginCheckDefined;
	private boolean bCheckRawTextDefined;
	private boolean bCheckAADefined;
	private boolean bCheckNGDefined;
	private boolean bEndCheckDefined;

	private Object vNextObject;
	private int nChecking;

	private boolean bCheckFinished;
	private boolean bScriptFinished;
	private boolean bFinishRequest;

	private final byte[] blLock = new byte[0];

	/**
	 * Unlike getInstance, this never triggers a load.
	 */
	static V2CResCheckScript getResCheckScript() {
		return vResCheckScript;
	}

	/**
	 * Only the first call starts the script; later calls return the current instance, which is
	 * null if startup failed or the script has ended.
	 */
	static synchronized V2CResCheckScript getInstance() {
		if (!bLoadTried) {
			bLoadTried = true;
			V2CScriptUtil.startResCheckScript();
		}
		return vResCheckScript;
	}

	/**
	 * Returns false if an instance already exists or the script resource is missing. A true result
	 * only means waitInit returned, which also happens when the script has already finished.
	 */
	static synchronized boolean startScript(String sRegisterCode,
	V2CScriptClassLoader vClassLoader, AccessControlContext vACCOrg) {
		if (vResCheckScript != null)
			return false;

		String sScriptCode = V2CLocalFileHandler.restoreTextResource(
			"org/welrazo/v2c/script/reschklp.js");
		if (sScriptCode == null)
			return false;
		V2CResCheckScript vNewInstance = new V2CResCheckScript(
			sRegisterCode + sScriptCode, vClassLoader, vACCOrg);

		vResCheckScript = vNewInstance;

		Thread thread = new Thread(vNewInstance);
		thread.start();

		try {
			vNewInstance.waitInit();
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Runs on a new thread because terminateScript waits for the script loop. A busy old instance
	 * aborts the reload.
	 */
	static void reload() {
		new Thread(new Runnable() {
			public void run() {
				V2CResCheckScript vOldInstance = vResCheckScript;
				if (vOldInstance != null) {
					V2CScriptUtil.printMessage(
						"rescheck.jsの実行を終了しています…");

					if (vOldInstance.terminateScript() == false)
						return;
				}

				V2CScriptUtil.printMessage("rescheck.jsを起動しています…");

				bLoadTried = false;

				getInstance();

				V2CScriptUtil.printMessage((vResCheckScript != null) ?
					"rescheck.jsを起動しました。" : "rescheck.jsを起動できませんでした。");
			}
		}).start();
	}

	private V2CResCheckScript(String sScriptCode, V2CScriptClassLoader vSCL,
			AccessControlContext vACCOrg) {
		this.sScriptCode = sScriptCode;
		this.vScriptApp = new V2CScriptApp("rescheck.js");
		this.vScriptClassLoader = vSCL;
		this.vAccessControlContext = vACCOrg;
	}

	/**
	 * Refuses while threads are mid-check, because endCheckThread could no longer reach a stopped
	 * script.
	 */
	synchronized boolean terminateScript() {
		if (!bScriptFinished && nChecking > 0) {
			V2CScriptUtil.setErrorMessage(
				"rescheck.jsは現在使用されているため終了できません。");
			return false;
		}

		try {
			// a null object asks the script loop to finish
			check(null, 0);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		V2CMain.setMessage("rescheck.jsの実行を終了しました。");

		return true;
	}

	/**
	 * True if at least one of the five hooks is defined.
	 */
	boolean checkFunctionDefined() {
		return bBeginCheckDefined | bCheckRawTextDefined |
			bCheckAADefined | bCheckNGDefined | bEndCheckDefined;
	}

	/**
	 * Also returns when the script finishes without registering, so a startup error cannot hang
	 * startScript.
	 */
	private synchronized void waitInit() throws InterruptedException {
		while (bScriptInitialized == false && bScriptFinished == false)
			wait();
	}

	synchronized void setCheckFuncionDefined(boolean bBeginCheckDefined,
			boolean bCheckRawTextDefined, boolean bCheckAADefined,
			boolean bCheckNGDefined, boolean bEndCheckDefined) {
		this.bBeginCheckDefined = bBeginCheckDefined;
		this.bCheckRawTextDefined = bCheckRawTextDefined;
		this.bCheckAADefined = bCheckAADefined;
		this.bCheckNGDefined = bCheckNGDefined;
		this.bEndCheckDefined = bEndCheckDefined;

		bScriptInitialized = true;
		notifyAll();
	}

	void beginCheckThread(V2CScriptThread vThread)
			throws InterruptedException {
		beginCheckThread(vThread, true, true, true);
	}

	void beginCheckNG(V2CScriptThread vThread)
			throws InterruptedException {
		beginCheckThread(vThread, false, false, true);
	}

	/**
	 * The thread counts as checked from here. The count goes up through check, which passes the
	 * thread to the begin hook, or directly when no such hook exists.
	 */
	private void beginCheckThread(V2CScriptThread vThread,
			boolean bRawText, boolean bAA, boolean bNG)
			throws InterruptedException {
		if (bScriptFinished || vThread == null)
			return;
		vThread.beginCheck(bRawText, bAA, bNG);

		if (bBeginCheckDefined) {
			check(vThread, 1);
		}
		else {
			addCheckCount(1);
		}
	}

	void checkResBeforeParse(V2CScriptRes vRes)
			throws InterruptedException {
		if (bCheckRawTextDefined == false || bScriptFinished || vRes == null)
			return;

		vRes.setCheckType(CHECK_CHECKBEFORE);
		check(vRes, 0);
	}

	void checkResAfterParse(V2CScriptRes vRes, boolean bNG)
			throws InterruptedException {
		// Runs if the AA hook exists, or if bNG is set and the NG hook exists. The type depends on
		// bNG alone: bNG true gives CHECK_CHECKAFTER (3) even when only the AA hook is defined.
		if ((bCheckAADefined | (bNG & bCheckNGDefined)) == false ||
			bScriptFinished || vRes == null)
			return;

		vRes.setCheckType(bNG ? CHECK_CHECKAFTER : CHECK_CHECKAA);
		check(vRes, 0);
	}

	void checkNGRes(V2CScriptRes vRes)
			throws InterruptedException {
		if (bCheckNGDefined == false || bScriptFinished || vRes == null)
			return;

		vRes.setCheckType(CHECK_CHECKNG);
		check(vRes, 0);
	}

	void endCheckThread(V2CScriptThread vThread)
			throws InterruptedException {
		if (bScriptFinished || vThread == null)
			return;

		vThread.endCheck();

		// The -1 balances the +1 from beginCheckThread. releaseRCCAndSS runs only after the end
		// hook has returned.
		if (bEndCheckDefined) {
			check(vThread, -1);
		}
		else {
			addCheckCount(-1);
		}

		vThread.releaseRCCAndSS();
	}

	/**
	 * Clamped at zero so an unmatched end cannot make the count negative.
	 */
	private synchronized void addCheckCount(int nDiff) {
		if (nDiff != 0) {
			nChecking += nDiff;
			if (nChecking < 0)
				nChecking = 0;
		}
	}

	// hands the object to the script loop and waits until it has been processed
	private void check(Object vNextObject, int nDiff)
			throws InterruptedException {
		if (bScriptFinished)
			return;

		// The outer blLock queues concurrent callers, so the single slot never holds two objects.
		// bCheckFinished is reset before publishing so an earlier completion cannot end this wait.
		// The wait also ends when run() marks the script finished.
		synchronized (blLock) {
			synchronized (this) {
				addCheckCount(nDiff);

				bCheckFinished = false;

				this.vNextObject = vNextObject;
				if (vNextObject == null) {
					bFinishRequest = true;
				}

				notifyAll();
				while (bCheckFinished == false && bScriptFinished == false)
					wait();
			}
		}
	}

	/**
	 * Clears the slot so the same object is never delivered twice. Returns null on a finish
	 * request or an interrupt. bFinishRequest is never reset, so every later call also returns
	 * null at once.
	 */
	synchronized Object getNextObject() {
		try {
			while (bFinishRequest == false && vNextObject == null)
				wait();
		}
		catch (InterruptedException e) {
			return null;
		}
		Object vRetObject = vNextObject;
		vNextObject = null;
		return vRetObject;
	}

	synchronized void notifySystemLoopFinished() {
		bCheckFinished = true;
		notifyAll();
	}

	/**
	 * Builds the action on the first call and caches it, registering it as the app's evaluator.
	 * doPrivileged then runs it synchronously. Returns an error message, or null on success.
	 */
	String doScriptAction() {
		PrivilegedExceptionAction vScriptAction = vPrivilegedExceptionAction;
		if (vScriptAction == null) {
			try {
				vScriptAction = V2CJSE6Util.createScriptAction(sScriptName,
					sScriptCode, vScriptApp, vScriptClassLoader,
					vAccessControlContext, true);
			}
			catch (Exception e) {
				return e.getMessage();
			}

			if (vScriptAction == null)
				return "アクションの作成に失敗しました。";

			vPrivilegedExceptionAction = vScriptAction;
			vScriptApp.setScriptEvaluator(vScriptAction);
		}

		try {
			AccessController.doPrivileged(vScriptAction,
				vAccessControlContext);
		}
		catch (PrivilegedActionException e) {
			return "スクリプトの実行中にエラーが発生しました。\n\n"
				+ e.getException().getMessage();
		}
		V2CMain.endTempMessage(vScriptApp);
		return null;
	}

	public void run() {
		String sErrorMessage = null;

		Thread vCurrentThread = Thread.currentThread();
		ClassLoader vClassLoaderOriginal =
			vCurrentThread.getContextClassLoader();
		// Lets classes that the script loads resolve through the script class loader. The finally
		// block restores the original loader.
		vCurrentThread.setContextClassLoader(vScriptClassLoader);

		try {
			sErrorMessage = doScriptAction();
		}
		finally {
			vCurrentThread.setContextClassLoader(vClassLoaderOriginal);

			// Clearing the singleton, marking the script finished and zeroing the count release
			// every thread blocked in check or waitInit, even after a script error.
			synchronized (this) {
				synchronized (V2CResCheckScript.class) {
					vResCheckScript = null;
				}

				bScriptFinished = true;
				nChecking = 0;

				notifySystemLoopFinished();
			}
		}

		if (sErrorMessage != null) {
			V2CScriptUtil.setErrorMessage(sErrorMessage);
		}
	}
}
