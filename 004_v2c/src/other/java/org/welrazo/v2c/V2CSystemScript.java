/*
 * Base for scripts run through a privileged action, and also the store of permission strings keyed
 * by script file name. The map is filled lazily from the user property on the first
 * getPermissionString call, with getdat.js defaulting to "S". setPermissions writes the whole map
 * back through savePermissions. reload maps a file name to the matching subclass's reload, and
 * stop marks an instance so subclasses can refuse further calls.
 */
package org.welrazo.v2c;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/* V2CSystemScript.java

   static void setPermissions(String[] l, String[] p)
   static String getPermissionString(String sScriptName)
   static void savePermissions()
   static void reload(String sScriptFileName)
   static String createDefCheckScript(String[] l)
   V2CScriptApp vScriptApp;
   V2CScriptClassLoader vScriptClassLoader;
   AccessControlContext vAccessControlContext;
   PrivilegedExceptionAction vPrivilegedExceptionAction;
   boolean bReloading;
   public V2CSystemScript(
    PrivilegedExceptionAction vPEA, V2CScriptApp vApp, V2CScriptClassLoader vCL, AccessControlContext vACC)
   synchronized void stop()
   Object exec()
   
*/

public abstract class V2CSystemScript {

    private static final String sPermissionKey = "SystemScript.Permission";

    private static boolean bPermissionRestored;

    private static final HashMap hmPermissionStrings = new HashMap();

    // パーミッションを設定する
    // String[] lScriptFiles パーミッションを設定するファイル名
    // String[] lPermissions 上記のファイルのパーミッション
    static void setPermissions(String[] lScriptFiles, String[] lPermissions) {

	final HashMap hm = hmPermissionStrings;
	synchronized (hm) {
	    // The two arrays are read in parallel by index. An empty permission removes the entry,
	    // except for getdat.js, where the empty string is kept so it overrides the "S" default.
	    for (int i = lScriptFiles.length - 1; i >= 0; --i) {
		String sKey = lScriptFiles[i], sPermissions = lPermissions[i];
		if (sPermissions.length() > 0 || sKey.equals("getdat.js")) {
		    hm.put(sKey, sPermissions);
		}
		else {
		    hm.remove(sKey);
		}
	    }
	}
	savePermissions();
    }

    // パーミッション文字列を取得する
    // String sScriptFileName パーミッションを取得するファイル名
    static String getPermissionString(String sScriptFileName) {

	restorePermissions();
	final HashMap hm = hmPermissionStrings;
	synchronized (hm) {
	    return (String)hm.get(sScriptFileName);
	}
    }

    private static void restorePermissions() {

	final HashMap hm = hmPermissionStrings;
	synchronized (hm) {
	    // The flag is checked and set under the map lock, so the saved values are read into the
	    // map only once.
	    if (bPermissionRestored) return;
	    bPermissionRestored = true;

	    hm.put("getdat.js", "S");

	    final V2CPackedPropValue[] lValues =
		V2CApp.getUserProperty().getPackedValueArray(sPermissionKey);
	    if (lValues == null) return;

	    for (int i = lValues.length - 1; i >= 0; --i) {
		final V2CPackedPropValue vValue = lValues[i];
		final String sKey = vValue.getString('N'),
		    sPermissions = vValue.getString('P');
		if (sKey != null && sKey.length() > 0 && sPermissions != null) {
		    hm.put(sKey, sPermissions);
		}
	    }
	}
    }

    static void savePermissions() {

	final ArrayList al = new ArrayList();
	final HashMap hm = hmPermissionStrings;
	synchronized (hm) {
	    for (Iterator it = hm.keySet().iterator(); it.hasNext();) {
		String sKey = (String)it.next();
		String sPermissions = (String)hm.get(sKey);

		if (sKey == null || sKey.length() == 0) continue;

		// getdat.js is skipped when its value equals the default "S". Any other script is skipped
		// when its value is null.
		if (sKey.equals("getdat.js")) {
		    if (V2CMiscUtil.isEqual(sPermissions, "S")) continue;
		}
		else {
		    if (sPermissions == null) continue;
		}

		V2CPackedPropValue vValue = new V2CPackedPropValue();
		vValue.setString('N', sKey);
		vValue.setString('P', (sPermissions != null) ? sPermissions : "");
		al.add(vValue);
	    }
	}

	V2CProperty vProperty = V2CApp.getUserProperty();
	// When there is nothing to save, the key is removed rather than stored as an empty array.
	if (al.size() > 0) {
	    vProperty.putPackedValueArray(sPermissionKey,
		(V2CPackedPropValue[])al.toArray(
		 new V2CPackedPropValue[al.size()]));
	}
	else {
	    vProperty.remove(sPermissionKey);
	}
    }

    // スクリプトをリロードする
    // String sScriptFileName リロードするファイル名
    static void reload(String sScriptFileName) {

	if (sScriptFileName == null || !sScriptFileName.endsWith(".js")) {
	    return;
	}

	// Dropping the ".js" suffix turns "post.js" into "post". Names that match no branch are
	// ignored.
	sScriptFileName = sScriptFileName.substring(0,
	    sScriptFileName.length() - 3);
	if (sScriptFileName.equals("subject")) V2CSubjectScript.reload();
	else if (sScriptFileName.equals("rescheck")) V2CResCheckScript.reload();
	else if (sScriptFileName.equals("imgcache")) V2CImageCacheScript.reload();
	else if (sScriptFileName.equals("menu")) V2CMenuScript.reload();
	else if (sScriptFileName.equals("getdat")) V2CGetDatScript.reload();
	else if (sScriptFileName.equals("threadld")) V2CThreadUpdateScript.reload();
	else if (sScriptFileName.equals("post")) V2CPostScript.reload();
	else if (sScriptFileName.equals("proxy")) V2CProxyScript.reload();
    }

    static String createDefCheckScript(String[] lFuncNames) {

	if (lFuncNames == null || lFuncNames.length == 0) return null;

	int nFuncNames = lFuncNames.length;
	StringBuffer sb = new StringBuffer();
	// The snippet evaluates to a Java boolean array whose element i is true when lFuncNames[i]
	// names a function. For {"a", "b"} it creates an array of length 2, sets _v2c_blf[0] from
	// typeof a and _v2c_blf[1] from typeof b, and ends with the array as its value. The leading
	// ';' ends any unterminated statement in script text it is appended to.
	sb.append(";var _v2c_blf=java.lang.reflect.Array.newInstance(" +
	    "java.lang.Boolean.TYPE," + nFuncNames + ");");
	for (int i = 0; i < nFuncNames; ++i) {
	    sb.append("_v2c_blf[" + i + "] = " +
		"(typeof " + lFuncNames[i] + "=='function');");
	}
	sb.append("_v2c_blf;");
	return sb.toString();
    }

    final V2CScriptApp vScriptApp;

    final V2CScriptClassLoader vScriptClassLoader;

    final AccessControlContext vAccessControlContext;

    final PrivilegedExceptionAction vPrivilegedExceptionAction;

    // 停止しているか
    boolean bReloading;

    public V2CSystemScript(
    	PrivilegedExceptionAction vPEA, V2CScriptApp vApp,
    	V2CScriptClassLoader vCL, AccessControlContext vACC) {

	this.vPrivilegedExceptionAction = vPEA;
	this.vScriptApp = vApp;
	this.vScriptClassLoader = vCL;
	this.vAccessControlContext = vACC;
    }

    synchronized void stop() {

	this.bReloading = true;
    }

    Object exec() {

	// Every execution hands the same action, app, class loader and access control context to
	// V2CScriptUtil.execPEA.
	return V2CScriptUtil.execPEA(vPrivilegedExceptionAction,
	    vScriptApp, vScriptClassLoader, vAccessControlContext);
    }
}
