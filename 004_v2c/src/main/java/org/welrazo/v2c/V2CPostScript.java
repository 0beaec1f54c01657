/*
 * Loads post.js lazily and runs its two optional hooks before a thread is created or a post is
 * sent. getInstance tries the load at most once until reload clears the flag, and it returns null
 * on runtimes older than Java 1.6. createPostScript appends a definition check to the script and
 * runs it once. The check's result is stored in two static flags, so a hook the script does not
 * define is skipped. The static check methods return true when there is no script or no hook.
 * Otherwise they wrap the panels and call the synchronized instance methods, which set the
 * function name on the shared action before exec.
 */
package org.welrazo.v2c;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

public class V2CPostScript extends V2CSystemScript {
	private static final String sScriptFileName = "post.js";

	/**
	 * Set before loading, so a failed load is not retried on every check; only reload clears it.
	 */
	private static boolean bLoadTried;
	private static V2CPostScript vPostScript;

	private static V2CPostScript getInstance(){
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6))
			return null;

		if (!bLoadTried) {
			bLoadTried = true;
			vPostScript = (V2CPostScript)
				V2CScriptUtil.createSystemScript(sScriptFileName);
		}

		return vPostScript;
	}

	static void reload() {
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6))
			return;

		if (vPostScript != null) {
			vPostScript.stop();
			vPostScript = null;
		}

		V2CScriptUtil.printMessage("post.jsを読み込んでいます…");
		bLoadTried = false;
		// This local shadows the field; getInstance itself stores the new script in the static
		// field.
		V2CPostScript vPostScript = getInstance();
		V2CScriptUtil.printMessage("post.jsを読み込"+
			(vPostScript == null ? "めませんでした。":"みました。"));
	}

	//----------------------------------------------------------------

	static V2CPostScript createPostScript(
		String sScriptText, V2CScriptClassLoader vScriptClassLoader,
		AccessControlContext vAccessControlContext)
	{
		// Once run, the appended check is expected to yield a boolean[] whose entries follow the
		// order of these names, which is how exec's result is read below.
		String sScriptWithDefCheck =
			sScriptText + createDefCheckScript
			(new String[] { "checkBeforeCreateThread", "checkBeforePost" });

		V2CScriptApp vScriptApp =
			new V2CScriptApp(sScriptFileName);

		String sMessage = null;

		PrivilegedExceptionAction vPrivilegedExceptionAction = null;

		try {
			vPrivilegedExceptionAction =
				V2CJSE6Util.createScriptAction("JavaScript", sScriptWithDefCheck,
					vScriptApp, vScriptClassLoader, vAccessControlContext,
					false);
		}
		catch (Exception e) { sMessage = e.getMessage(); }

		// Falls back to a fixed message when creation threw an exception without a message or
		// returned null.
		if (vPrivilegedExceptionAction == null) {
			V2CScriptUtil.setErrorMessage
				(sMessage != null ? sMessage :
				"アクションの作成に失敗しました。");
			return null;
		}

		V2CPostScript vPostScript = new V2CPostScript(
			vPrivilegedExceptionAction, vScriptApp,
			vScriptClassLoader, vAccessControlContext);

		// Runs the script once at creation; any result other than boolean[] clears both flags, so
		// both checks then pass without calling the script.
		Object vResult = vPostScript.exec();
		if (vResult instanceof boolean[]) {
			boolean[] aResult = (boolean[])(boolean[])vResult;
			bCheckBeforeCreateThread = aResult[0];
			bCheckBeforePost = aResult[1];
		}
		else {
			bCheckBeforeCreateThread = false;
			bCheckBeforePost = false;
		}

		return vPostScript;
	}

	//----------------------------------------------------------------

	private static boolean
		bCheckBeforeCreateThread, bCheckBeforePost;

	static boolean checkBeforeCreateThread
		(V2CThreadPanel vThreadPanel, V2CWritePanel vWritePanel)
	{
		// Missing panels count as a pass, so posting is not blocked.
		if (vThreadPanel == null || vWritePanel == null)
			return true;

		V2CPostScript vPostScript = getInstance();

		if (vPostScript == null || !bCheckBeforeCreateThread)
			return true;

		V2CScriptWritePanel vScriptWritePanel =
			V2CScriptWritePanel.createScriptWritePanel(
				vThreadPanel, vWritePanel, true);

		// If the panel wrapper cannot be built, the check fails and the action is refused.
		if (vScriptWritePanel == null)
			return false;
		else
			return vPostScript.checkBeforeCreateThread(vScriptWritePanel);
	}

	static boolean checkBeforePost
		(V2CThreadPanel vThreadPanel, V2CWritePanel vWritePanel)
	{
		if (vThreadPanel == null || vWritePanel == null)
			return true;

		V2CPostScript vPostScript = getInstance();

		if (vPostScript == null || !bCheckBeforePost)
			return true;

		V2CScriptWritePanel vScriptWritePanel =
			V2CScriptWritePanel.createScriptWritePanel(
				vThreadPanel, vWritePanel, true);

		if (vScriptWritePanel == null)
			return false;
		else
			return vPostScript.checkBeforePost(vScriptWritePanel);
	}

	//----------------------------------------------------------------

	private V2CPostScript
		(PrivilegedExceptionAction vPrivilegedExceptionAction,
		 V2CScriptApp vScriptApp,
		 V2CScriptClassLoader vScriptClassLoader,
		 AccessControlContext vAccessControlContext)
	{
		super(vPrivilegedExceptionAction, vScriptApp,
			vScriptClassLoader, vAccessControlContext);
	}

	//----------------------------------------------------------------

	synchronized boolean checkBeforeCreateThread
		(V2CScriptWritePanel vScriptWritePanel)
	{
		// While the script is reloading, checks return false, so any post attempted then is
		// refused.
		if (bReloading)
			return false;

		V2CJSE6Util.setInvokeFunction(vPrivilegedExceptionAction,
			"checkBeforeCreateThread",
			new Object[] {vScriptWritePanel });
		Object vResult = exec();
		// Any result that is not a Boolean, including null, is treated as a refusal.
		if (vResult instanceof Boolean)
			return ((Boolean)vResult).booleanValue();
		else
			return false;
	}

	synchronized boolean checkBeforePost
		(V2CScriptWritePanel vScriptWritePanel)
	{
		if (bReloading)
			return false;

		V2CJSE6Util.setInvokeFunction(vPrivilegedExceptionAction,
			"checkBeforePost",
			new Object[] {vScriptWritePanel });
		Object vResult = exec();
		if (vResult instanceof Boolean)
			return ((Boolean)vResult).booleanValue();
		else
			return false;
	}
}
