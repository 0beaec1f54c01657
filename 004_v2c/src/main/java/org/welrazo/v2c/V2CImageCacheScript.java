/*
 * Loads the system script imgcache.js, only on Java 1.6 or later, and keeps one shared instance.
 * It answers getLimits by calling the script function _v2c_getDownloadNewImagesLimit. getInstance
 * tries to load only once and keeps even a null result. reload stops the old instance on a new
 * thread, clears the flag and loads again. createImageCacheScript builds the script from a bundled
 * text resource prefixed with packageStr, and runs it once before returning it.
 */
package org.welrazo.v2c;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

/**
 * V2C Image Cache Script
 *
 */
public class V2CImageCacheScript extends V2CSystemScript {

	private static final String sScriptFileName = "imgcache.js";

	/**
	 * Set before loading, so a failed load is not retried until reload clears it.
	 */
	private static boolean bLoadTried; //default false
	private static V2CImageCacheScript vImageCacheScript; //default null

	/**
	 * Returns null below Java 1.6, or when loading failed.
	 */
	private static V2CImageCacheScript getInstance() {
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			return null;
		}

		if (!bLoadTried) {
			bLoadTried = true;
			vImageCacheScript = (V2CImageCacheScript)V2CScriptUtil.createSystemScript(sScriptFileName);
		}

		return vImageCacheScript;
	} //getInstance

	static void reload() {
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			return;
		}

		Thread re = new Thread(new Runnable() {

			public void run() {
				// The stop, clear and reload sequence runs off the caller's thread, and its
				// outcome is reported through printMessage.
				V2CImageCacheScript oldICS = V2CImageCacheScript.vImageCacheScript;

				if (oldICS != null) {
					oldICS.stop();
					V2CImageCacheScript.vImageCacheScript = null;
				}

				V2CScriptUtil.printMessage(sScriptFileName + "を読み込んでいます…");
				V2CImageCacheScript.bLoadTried = false;

				V2CScriptUtil.printMessage((V2CImageCacheScript.getInstance() != null) ?
							sScriptFileName + "を読み込みました。" : sScriptFileName + "を読み込めませんでした。");
			}
		});

		re.start();
	} //reload

	static V2CImageCacheScript createImageCacheScript(String packageStr,
			V2CScriptClassLoader classLoader, AccessControlContext classLoaderContext) {

		// No bundled resource means no script, so this returns null.
		final String preloadStr = V2CLocalFileHandler.restoreTextResource(
				"org/welrazo/v2c/script/imgcheft.js");

		if (preloadStr == null) {
			return null;
		}

		final V2CScriptApp newApp = new V2CScriptApp(sScriptFileName);
		String exceptionMessage = null;
		PrivilegedExceptionAction pea = null;

		try {
			pea = V2CJSE6Util.createScriptAction("JavaScript",
							packageStr + preloadStr, newApp, classLoader, classLoaderContext, false);
		} catch (Exception e) {
			exceptionMessage = e.getMessage();
		}

		// A missing action records either the exception text or a default message, then returns
		// null.
		if (pea == null) {
			V2CScriptUtil.setErrorMessage((exceptionMessage != null) ? exceptionMessage :
						"アクションの作成に失敗しました。");
			return null;
		}

		V2CImageCacheScript newICS = new V2CImageCacheScript(pea, newApp, classLoader,
														classLoaderContext);
		newICS.exec();

		return newICS;
	} //createImageCacheScript

	/**
	 * Returns false when no script is loaded or no V2CScriptThread can be made for rp; otherwise
	 * the instance method decides.
	 */
	static boolean getLimits(V2CThreadPanel rp, int[] outputArray) {
		V2CImageCacheScript ics = V2CImageCacheScript.getInstance();

		if (ics == null) {
			return false;
		}

		V2CScriptThread st = V2CScriptThread.createScriptThread(rp);

		if (st == null) {
			return false;
		}

		return ics.getLimits(st, outputArray);
	} //getLimits

	private V2CImageCacheScript(PrivilegedExceptionAction pr,
			V2CScriptApp cs, V2CScriptClassLoader cldr, AccessControlContext ctx) {
		super(pr, cs, cldr, ctx);
	} //V2CImageCacheScript

	/**
	 * Synchronized so that calls setting the invoke function and running exec do not interleave.
	 * It returns false while bReloading is set, without calling the script.
	 */
	synchronized boolean getLimits(V2CScriptThread st, int[] outputArray) {
		if (bReloading) {
			return false;
		}

		V2CJSE6Util.setInvokeFunction(vPrivilegedExceptionAction,
					"_v2c_getDownloadNewImagesLimit", new Object[] { st, outputArray });
		exec();

		return true;
	} //getLimits
} //V2CImageCacheScript
