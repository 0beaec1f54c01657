/*
 * Keeps a map from script file name to permission string, filled lazily from the user property on
 * first lookup. It starts from a built-in "S" entry for getdat.js and is written back as an array
 * of packed values with the name under 'N' and the permission under 'P'. All map access is
 * synchronized on the map itself. reload routes a changed script file to its script class, and
 * createDefCheckScript builds a JavaScript snippet that reports which functions a script defines.
 * Each instance bundles a privileged action with its script app, class loader and access context,
 * and exec runs it through V2CScriptUtil.execPEA.
 */
package org.welrazo.v2c;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class V2CSystemScript {
	private static final String permissionKey     = "SystemScript.Permission";
	/**
	 * Set once, under the map's lock, by the first restorePermissions call; later lookups skip
	 * reading the property.
	 */
	private static       boolean   permissionRestored;
	private static final HashMap   permissionStrings = new HashMap();

	/**
	 * The two arrays are parallel by index. An empty permission removes the entry, except for
	 * getdat.js, which keeps "" so that it overrides the built-in "S". The whole map is saved
	 * afterwards.
	 */
	static void setPermissions(String[] scriptNames, String[] permissions) {
		HashMap map = permissionStrings;
		synchronized (map) {
			for (int ii = scriptNames.length-1; ii >= 0; ii--) {
				String id = scriptNames[ii];
				String v  = permissions[ii];

				if (v.length() > 0 || id.equals("getdat.js")) {
					map.put(id, v);
				}
				else {
					map.remove(id);
				}
			}
		}
		savePermissions();
	}

	static String getPermissionString(String id) {
		restorePermissions();
		HashMap map = permissionStrings;
		synchronized (map) {
			return (String)map.get(id);
		}
	}

	private static void restorePermissions() {
		HashMap map = permissionStrings;
		synchronized (map) {
			if (permissionRestored) {
				return;
			}
			permissionRestored = true;

			// Put in before the stored entries so that a saved getdat.js entry replaces this
			// default.
			map.put("getdat.js", "S");

			V2CPackedPropValue[] vs = V2CApp.getUserProperty().getPackedValueArray(permissionKey);
			if (vs == null) {
				return;
			}

			for (int ii = vs.length-1; ii >= 0; ii--) {
				V2CPackedPropValue v = vs[ii];
				String id = v.getString('N');
				String pr = v.getString('P');

				// Stored entries with no name or no permission are ignored.
				if (id != null && id.length() > 0 && pr != null) {
					map.put(id, pr);
				}
			}
		}
	}

	static void savePermissions() {
		ArrayList vec = new ArrayList();
		HashMap map = permissionStrings;
		synchronized (map) {
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String id = (String)iter.next();
				String pr = (String)map.get(id);

				if (id == null || id.length() == 0) {
					continue;
				}

				// getdat.js set to "S" is not saved because restorePermissions recreates it. Any
				// other value, including "", is saved so that it survives a restart.
				if (id.equals("getdat.js")) {
					if (V2CMiscUtil.isEqual(pr, "S")) {
						continue;
					}
				}
				else {
					if (pr == null) {
						continue;
					}
				}

				V2CPackedPropValue v = new V2CPackedPropValue();
				v.setString('N', id);
				v.setString('P', pr != null ? pr : "");

				vec.add(v);
			}
		}

		V2CProperty p = V2CApp.getUserProperty();

		// With nothing to save, the key is removed rather than stored as an empty array.
		if (vec.size() > 0) {
			p.putPackedValueArray(permissionKey, (V2CPackedPropValue[])vec.toArray(new V2CPackedPropValue[vec.size()]));
		}
		else {
			p.remove(permissionKey);
		}
	}

	/**
	 * Strips ".js" and calls the matching script class's reload; for example "post.js" reaches
	 * V2CPostScript.reload. Null, non-.js and unrecognized names are ignored.
	 */
	static void reload(String scriptName) {
		if (scriptName == null || !scriptName.endsWith(".js")) {
			return;
		}
		scriptName = scriptName.substring(0, scriptName.length()-3);
		if (scriptName.equals("subject")) {
			V2CSubjectScript.reload();
		}
		else if (scriptName.equals("rescheck")) {
			V2CResCheckScript.reload();
		}
		else if (scriptName.equals("imgcache")) {
			V2CImageCacheScript.reload();
		}
		else if (scriptName.equals("menu")) {
			V2CMenuScript.reload();
		}
		else if (scriptName.equals("getdat")) {
			V2CGetDatScript.reload();
		}
		else if (scriptName.equals("threadld")) {
			V2CThreadUpdateScript.reload();
		}
		else if (scriptName.equals("post")) {
			V2CPostScript.reload();
		}
		else if (scriptName.equals("proxy")) {
			V2CProxyScript.reload();
		}
	}

	/**
	 * Example for ["a","b"] on Java 8 or later: the snippet creates a boolean array of length 2
	 * via Java.type, then sets each slot to (typeof a=='function') and (typeof b=='function'). It
	 * ends with _v2c_blf so the array is the script's result. Older Java versions create the array
	 * through java.lang.reflect.Array instead.
	 */
	static String createDefCheckScript(String[] functionNames) {
		if (functionNames == null || functionNames.length == 0) {
			return null;
		}

		int size = functionNames.length;
		StringBuffer sb = new StringBuffer();

		if (V2CApp.javaVersionEqualOrGreaterThan(1, 8)) {
			sb.append(";var BooleanArray = Java.type(\"boolean[]\");var _v2c_blf=new BooleanArray(");
			sb.append(size);
			sb.append(");");
		} else {
			sb.append(";var _v2c_blf=java.lang.reflect.Array.newInstance(java.lang.Boolean.TYPE,");
			sb.append(size);
			sb.append(");");
		}

		for (int ii = 0; ii < size; ii++) {
			sb.append("_v2c_blf[");
			sb.append(ii);
			sb.append("] = (typeof ");
			sb.append(functionNames[ii]);
			sb.append("=='function');");
		}
		sb.append("_v2c_blf;");

		return sb.toString();
	}

	final V2CScriptApp         vScriptApp;
	final V2CScriptClassLoader vScriptClassLoader;
	final AccessControlContext vAccessControlContext;
	final PrivilegedExceptionAction vPrivilegedExceptionAction;

	boolean bReloading;

	public V2CSystemScript(PrivilegedExceptionAction privilegedAction, V2CScriptApp scriptApp, V2CScriptClassLoader scriptClassLoader, AccessControlContext accessControlContext) {
		this.vPrivilegedExceptionAction = privilegedAction;
		this.vScriptApp                 = scriptApp;
		this.vScriptClassLoader         = scriptClassLoader;
		this.vAccessControlContext      = accessControlContext;
	}

	synchronized void stop() {
		bReloading = true;
	}

	/**
	 * Runs the stored privileged action with this instance's script app, class loader and access
	 * context, and returns whatever execPEA returns.
	 */
	Object exec() {
		return V2CScriptUtil.execPEA(vPrivilegedExceptionAction, vScriptApp, vScriptClassLoader, vAccessControlContext);
	}
}
