/*
 * Lets an optional proxy.js script pick the proxy for each URL, only on Java 1.6 or later. The
 * script is loaded lazily, with at most one attempt until reload clears the flag.
 * createProxyScript builds the script and records whether it defines checkProxy. The static
 * checkProxy consults the script only in that case, and otherwise passes the given proxy through.
 */
package org.welrazo.v2c;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

public class V2CProxyScript extends V2CSystemScript {
	private static final String sScriptFileName = "proxy.js";
	private static boolean bLoadTried;
	private static V2CProxyScript vProxyScript;
	private static boolean bCheckProxy;

	private static V2CProxyScript getInstance() {
		if (!V2CApp.javaVersionEqualOrGreaterThan(1,6)) { return null; }
		// A failed load leaves vProxyScript null but bLoadTried set, so later calls do not retry
		// until reload.
		if (!bLoadTried) {
			bLoadTried = true;
			vProxyScript = (V2CProxyScript) V2CScriptUtil.createSystemScript(sScriptFileName);
		}
		return vProxyScript;
	}
	static void reload() {
		if (!V2CApp.javaVersionEqualOrGreaterThan(1,6)) { return; }
		V2CProxyScript vProxy = vProxyScript;
		if (vProxy != null) {
			vProxy.stop();
			vProxyScript = null;
		}
		V2CScriptUtil.printMessage("proxy.jsを読み込んでいます…");
		bLoadTried = false;
		vProxy = getInstance();
		V2CScriptUtil.printMessage("proxy.jsを読み込" + ((vProxy != null) ? "みました。" : "めません" + 'で' + 'し' + 'た' + '。'));
	}

	static V2CProxyScript createProxyScript(String sScript, V2CScriptClassLoader vClassLoader, AccessControlContext vAccessControlContext) {
		// The exec result below is read as a boolean array whose first element records whether
		// checkProxy exists; any other result turns the hook off.
		sScript += createDefCheckScript( new String[] { "checkProxy" } );
		V2CScriptApp vScriptObj = new V2CScriptApp(sScriptFileName);
		String sErrMsg = null;
		PrivilegedExceptionAction vAction = null;
		try {
			vAction = V2CJSE6Util.createScriptAction("JavaScript", sScript, vScriptObj, vClassLoader, vAccessControlContext, false);
		} catch (Exception e) {
			sErrMsg = e.getMessage();
		}
		// Without an action, the exception message, or a generic failure text when there is none,
		// is reported and no script is returned.
		if (vAction == null) {
			V2CScriptUtil.setErrorMessage((sErrMsg != null) ? sErrMsg : "アクションの作成に失敗しました。");
			return null;
		}

		V2CProxyScript vScript = new V2CProxyScript(vAction, vScriptObj, vClassLoader, vAccessControlContext);
		Object v = vScript.exec();
		if (v instanceof boolean[]) {
			bCheckProxy = ((boolean[]) v)[0];
		} else {
			bCheckProxy = false;
		}
		return vScript;
	}

	// proxy.js の checkProxy() が定義されていれば、それにプロキシを選ばせる
	static V2CProxyItem checkProxy(URL vUrl, V2CProxyItem vProxyItem) {
		if (vUrl == null) { return vProxyItem; }
		V2CProxyScript vScript = getInstance();
		if (vScript != null && bCheckProxy) {
			return vScript.checkProxy(vUrl, new V2CScriptProxy(vProxyItem));
		} else {
			return vProxyItem;
		}
	}

	private V2CProxyScript(PrivilegedExceptionAction vAction, V2CScriptApp vScriptObj, V2CScriptClassLoader vClassLoader, AccessControlContext vAccessControlContext) {
		super(vAction, vScriptObj, vClassLoader, vAccessControlContext);
	}
	/**
	 * Synchronized so that concurrent lookups do not overwrite each other's arguments on the
	 * shared action. During a reload the given proxy is returned untouched; otherwise the
	 * wrapper's current proxy item is read back after exec.
	 */
	synchronized V2CProxyItem checkProxy(URL vUrl, V2CScriptProxy vProxy) {
		if (bReloading) {
			return vProxy.getProxyItem();
		} else {
			V2CJSE6Util.setInvokeFunction(vPrivilegedExceptionAction, "checkProxy", new Object[] { vUrl, vProxy });
			exec();
			return vProxy.getProxyItem();
		}
	}

}
