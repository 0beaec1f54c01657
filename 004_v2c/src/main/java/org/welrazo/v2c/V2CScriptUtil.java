/*
 * Prepares and runs user and system scripts under a restricted Java security setup. Before any
 * script is built, checkSecurityManager installs an all-permission policy and a security manager
 * once. createAccessControlContext then turns a compact letter-coded permission string into an
 * AccessControlContext, caching the default and full-rights contexts in static fields.
 * createEvalScript parses an external command, loads the script text from a file or bundled
 * resource, and pairs it with the shared script class loader and that context. Callers run the
 * result on a new thread, synchronously, or through execPEA. createSystemScript and
 * startResCheckScript follow the same load-and-restrict path for named system scripts.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyPermission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CScriptUtil {
	private static final String sJavaScript = "JavaScript";
	/**
	 * Built on first use by a call with no permission string, then returned as-is by later such
	 * calls.
	 */
	private static AccessControlContext vDefaultAccessControlContext;
	/**
	 * Cached only when the full-rights context was built without a SecurityManager to filter it;
	 * filtered results are never stored here.
	 */
	private static AccessControlContext vAllAccessControlContext;
	private static boolean bSecurityManagerInstalled;
	private static boolean bSecurityManagerInstallFailed;
	/**
	 * bSOMJ records whether the probed class was found; bSOMJChecked makes the probe run only once
	 * per process.
	 */
	private static boolean bSOMJ;
	private static boolean bSOMJChecked;

	/**
	 * The console gets the message unchanged, while the status line gets newlines replaced by
	 * spaces so it stays on one line.
	 */
	static void printMessage(String strMsg) {
		V2CScriptConsole.appendText(strMsg + '\n');
		V2CMain.setMessage(V2CMiscUtil.replaceChar(strMsg, '\n', ' '));
	}

	private static void checkSOMJ(Permissions permissions) {
		// A missing class is the expected negative case and is silently ignored; other exceptions
		// are printed but still count as checked.
		if (!bSOMJChecked) {
			try {
				Class.forName("sun.org.mozilla.javascript.DefiningClassLoader");
				bSOMJ = true;
			}
			catch (ClassNotFoundException ex) {
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			bSOMJChecked = true;
		}
		// Runs on every call, not only the first, because each call fills a fresh Permissions
		// object.
		if (bSOMJ) {
			permissions.add(new RuntimePermission("createClassLoader"));
			permissions.add(new RuntimePermission("accessClassInPackage.sun.org.mozilla.*"));
		}
	}

	//installs an all-permission policy and a SecurityManager once; scripts then run in restricted contexts
	private static synchronized boolean checkSecurityManager() {
		// Once an install attempt has failed, later calls return false without trying again.
		if (bSecurityManagerInstallFailed) {
			return false;
		}
		else if (bSecurityManagerInstalled) {
			return true;
		}
		else {
			boolean bInstalled = false;
			// Set to failed before the attempt so that any exception leaves the state marked
			// failed; it is cleared only after the install succeeds.
			bSecurityManagerInstallFailed = true;
			try {
				// The policy is set before the manager so application code keeps every right once
				// checks start; limits come only from the contexts passed to doPrivileged.
				Policy.setPolicy(new AllPermissionPolicy());
				// The Class objects are loaded lazily into the package fields and reused, and
				// setSecurityManager is reached through reflection.
				if (systemClass == null) systemClass = classForName("java.lang.System");
				systemClass.getMethod("setSecurityManager",
					new Class[] {
					securityManagerClass == null ? (securityManagerClass = classForName("java.lang.SecurityManager")) : securityManagerClass
					}
				).invoke(null, new Object[] { new SecurityManager() });
				bInstalled = true;
				bSecurityManagerInstallFailed = false;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			bSecurityManagerInstalled = bInstalled;
			if (!bInstalled) {
				V2CSwingUtil.showErrorMessage("SecurityManager\u306e\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n\u30b9\u30af\u30ea\u30d7\u30c8\u3092\u5b9f\u884c\u3059\u308b\u3053\u3068\u306f\u3067\u304d\u307e\u305b\u3093\u3002");
			}
			return bInstalled;
		}
	}

	private static void addAccessEventQueuePermission(Permissions permissions) {
		// Each permission is added only on the Java version that needs it. The Nashorn engine
		// (no longer in the JDK) compiles script functions while the script runs, without raising
		// its own rights, so it needs its class loader and reflection permissions here.
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 7)) {
			permissions.add(new java.awt.AWTPermission("accessEventQueue"));
		}
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 8)) {
			permissions.add(new RuntimePermission("accessClassInPackage.jdk.nashorn.internal.objects"));
			permissions.add(new RuntimePermission("createClassLoader"));
			permissions.add(new RuntimePermission("accessDeclaredMembers"));
			permissions.add(new java.lang.reflect.ReflectPermission("suppressAccessChecks"));
		}
	}

	/**
	 * Grants read access only to these standard, non-path system properties; used when a
	 * permission string does not ask for 'P'.
	 */
	private static void addDefaultPropertyPermissions(Permissions permissions) {
		final String[] strPropertyNames = {
			"java.version", "java.vendor", "java.vendor.url", "java.class.version",
			"os.name", "os.version", "os.arch",
			"file.encoding", "file.separator",
			"path.separator", "line.separator",
			"java.specification.version", "java.specification.vendor", "java.specification.name",
			"java.vm.specification.version", "java.vm.specification.vendor", "java.vm.specification.name",
			"java.vm.version", "java.vm.vendor", "java.vm.name"
		};
		for (int i = 0; i < strPropertyNames.length; i++) {
			permissions.add(new PropertyPermission(strPropertyNames[i], "read"));
		}
	}

	/**
	 * With a SecurityManager, a permission is added only if that manager's check passes, so the
	 * result never exceeds what the calling code holds. With null, every permission is added
	 * unchanged.
	 */
	private static void addPermission(Permissions permissions, Permission permission, SecurityManager sm) {
		if (sm != null) {
			try {
				sm.checkPermission(permission);
			}
			catch (SecurityException ex) {
				return;
			}
		}
		permissions.add(permission);
	}

	static AccessControlContext createAccessControlContext(String strPermission) {
		return createAccessControlContext(strPermission, null);
	}

	static AccessControlContext createAccessControlContext(String strPermission, SecurityManager sm) {
		if (strPermission == null || strPermission.length() == 0) { //no permission given
			final AccessControlContext vSAC = vDefaultAccessControlContext;
			if (vSAC != null) {
				return vSAC;
			}
			else {
				// The two-argument ProtectionDomain holds static permissions, so the
				// all-permission policy does not widen this context.
				final Permissions permissions = new Permissions();
				checkSOMJ(permissions);
				addAccessEventQueuePermission(permissions);
				addDefaultPropertyPermissions(permissions);
				final AccessControlContext newVSAC = new AccessControlContext(new ProtectionDomain[] { new ProtectionDomain(null, permissions) });
				vDefaultAccessControlContext = newVSAC;
				return newVSAC;
			}
		}
		else {
			final int nPermissionLength = strPermission.length();
			if (nPermissionLength == 1 && strPermission.charAt(0) == 'A') { //all permissions
				final AccessControlContext vSAC = vAllAccessControlContext;
				// A caller-supplied SecurityManager forces a fresh build, because its filtering
				// can give a narrower set than the cached one.
				if (vSAC != null && sm == null) {
					return vSAC;
				}
				else {
					final Permissions permissions = new Permissions();
					checkSOMJ(permissions);
					addAccessEventQueuePermission(permissions);
					addPermission(permissions, new PropertyPermission("*", "read"), sm);
					addPermission(permissions, new FilePermission("<<ALL FILES>>", "read,write,execute,delete"), sm);
					addPermission(permissions, new V2CRuntimePermission("changeFavorite"), sm);
					addPermission(permissions, new V2CRuntimePermission("changeProperty"), sm);
					addPermission(permissions, new RuntimePermission("exitVM"), sm);
					addPermission(permissions, new SocketPermission("*", "connect"), sm);
					addPermission(permissions, new java.awt.AWTPermission("accessClipboard"), sm);
					addPermission(permissions, new java.awt.AWTPermission("showWindowWithoutWarningBanner"), sm);
					addPermission(permissions, new java.awt.AWTPermission("setWindowAlwaysOnTop"), sm);
					final AccessControlContext newVSAC = new AccessControlContext(new ProtectionDomain[] { new ProtectionDomain(null, permissions) });
					if (sm == null) {
						vAllAccessControlContext = newVSAC;
					}
					return newVSAC;
				}
			}
			else {
				//each upper-case letter selects a permission kind, followed by optional lower-case flags
				final Permissions permissions = new Permissions();
				checkSOMJ(permissions);
				addAccessEventQueuePermission(permissions);
				char ch;
				boolean bProperty = false; //whether 'P' was given
				// Example "FrwSTc": F gathers "read,write", S adds connect, T with c adds the
				// clipboard only. With no P present, the default property reads are added after
				// the loop.
				for (int i = 0; i < nPermissionLength; ++i) {
					ch = strPermission.charAt(i);
					// 'A' is valid only as the whole string; inside a longer string it makes the
					// whole string invalid.
					if (ch == 'A') {
						return null;
					}
					else if ('A' < ch && ch <= 'Z') {
						if (ch == 'F') { //FilePermission
							final StringBuffer strPermission2 = new StringBuffer();
							int j;
							// Lower-case flags are consumed until the next upper-case letter; any
							// other character rejects the string.
							for (j = i + 1; j < nPermissionLength; ++j) {
								ch = strPermission.charAt(j);
								if ('A' <= ch && ch <= 'Z') {
									break;
								}
								else if (ch == 'r') {
									strPermission2.append("read,");
								}
								else if (ch == 'w') {
									strPermission2.append("write,");
								}
								else if (ch == 'x') {
									strPermission2.append("execute,");
								}
								else if (ch == 'd') {
									strPermission2.append("delete,");
								}
								else {
									return null;
								}
							}
							// Moves i back one step so the loop's ++i lands on the upper-case
							// letter that stopped the flag scan.
							i = j - 1;
							final String strPermName2;
							j = strPermission2.length();
							// Drops the trailing comma; with no flags, as in a bare "F", all four
							// file actions are granted.
							if (j > 0) {
								strPermName2 = strPermission2.substring(0, j - 1);
							}
							else {
								strPermName2 = "read,write,execute,delete";
							}
							addPermission(permissions, new FilePermission("<<ALL FILES>>", strPermName2), sm);
						}
						else if (ch == 'P') { //PropertyPermission
							addPermission(permissions, new PropertyPermission("*", "read"), sm);
							bProperty = true;
						}
						else if (ch == 'R') { //RuntimePermission
							int j;
							for (j = i + 1; j < nPermissionLength; ++j) {
								ch = strPermission.charAt(j);
								if ('A' <= ch && ch <= 'Z') {
									break;
								}
								else if (ch == 'x') { //exitVM
									addPermission(permissions, new RuntimePermission("exitVM"), sm);
								}
								else {
									return null;
								}
							}
							// j - i equal to 1 means 'R' had no flags, so exitVM is granted by
							// default; with flags it was already added inside the loop.
							switch (j - i) {
							case 1:
								addPermission(permissions, new RuntimePermission("exitVM"), sm);
								break;
							default:
								i = j - 1;
								break;
							}
						}
						else if (ch == 'S') { //SocketPermission
							addPermission(permissions, new SocketPermission("*", "connect"), sm);
						}
						else if (ch == 'T') { //java.awt.AWTPermission
							int j;
							for (j = i + 1; j < nPermissionLength; ++j) {
								ch = strPermission.charAt(j);
								if ('A' <= ch && ch <= 'Z') {
									break;
								}
								else if (ch == 'c') { //accessClipboard
									addPermission(permissions, new java.awt.AWTPermission("accessClipboard"), sm);
								}
								else if (ch == 't') { //setWindowAlwaysOnTop
									addPermission(permissions, new java.awt.AWTPermission("setWindowAlwaysOnTop"), sm);
								}
								else if (ch == 'w') { //showWindowWithoutWarningBanner
									addPermission(permissions, new java.awt.AWTPermission("showWindowWithoutWarningBanner"), sm);
								}
								else {
									return null;
								}
							}
							// A bare 'T' grants all three window permissions; case 1 falls through
							// to default, where i = j - 1 leaves i unchanged.
							switch (j - i) {
							case 1:
								addPermission(permissions, new java.awt.AWTPermission("accessClipboard"), sm);
								addPermission(permissions, new java.awt.AWTPermission("showWindowWithoutWarningBanner"), sm);
								addPermission(permissions, new java.awt.AWTPermission("setWindowAlwaysOnTop"), sm);
							default:
								i = j - 1;
								break;
							}
						}
						else if (ch == 'V') { //V2CRuntimePermission
							int j;
							for (j = i + 1; j < nPermissionLength; ++j) {
								ch = strPermission.charAt(j);
								if ('A' <= ch && ch <= 'Z') {
									break;
								}
								else if (ch == 'f') { //changeFavorite
									addPermission(permissions, new V2CRuntimePermission("changeFavorite"), sm);
								}
								else if (ch == 'p') { //changeProperty
									addPermission(permissions, new V2CRuntimePermission("changeProperty"), sm);
								}
								else {
									return null;
								}
							}
							// A bare 'V' grants both changeFavorite and changeProperty, following
							// the same fall-through as 'T'.
							switch (j - i) {
							case 1:
								addPermission(permissions, new V2CRuntimePermission("changeFavorite"), sm);
								addPermission(permissions, new V2CRuntimePermission("changeProperty"), sm);
							default:
								i = j - 1;
								break;
							}
						}
						else {
							return null;
						}
					}
					else {
						// Lower-case letters or other characters outside a flag run make the whole
						// permission string invalid.
						return null;
					}
				}
				// An explicit 'P' grants read access to all properties, so the narrower default
				// list is needed only without it.
				if (!bProperty) {
					addDefaultPropertyPermissions(permissions);
				}
				return new AccessControlContext(new ProtectionDomain[] { new ProtectionDomain(null, permissions) });
			}
		}
	}

	///////// EvalScript

	private static V2CEvalScript createEvalScript(V2CExtCommand extCmd, String strLocalScript, ActionEvent aevent, boolean bTemp, boolean bFirst, boolean bAnchorLocate) {
		// Each failure path shows a message and returns null; callers treat null as "do not run".
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			V2CSwingUtil.showErrorMessage("\u30b9\u30af\u30ea\u30d7\u30c8\u306e\u5b9f\u884c\u306b\u306fJRE6\u4ee5\u4e0a\u304c\u5fc5\u8981\u3067\u3059\u3002");
			return null;
		}
		else if (!checkSecurityManager()) {
			return null;
		}

		final String strCmd = extCmd.getCommand();
		// Accepts "$SCRIPT" or "${SCRIPT[type]:perm}" followed by whitespace. Group 1 is the
		// script type and group 2 the permission letters, for example "${SCRIPT:FrS} a.js x" gives
		// type JavaScript, permissions "FrS", and rest "a.js x".
		final Pattern ptn = Pattern.compile("\\$(?:SCRIPT|\\{SCRIPT(?:\\[([-/\\w]+)\\])?(?::(\\p{Alpha}*))?\\})\\s+");
		final Matcher mt = ptn.matcher(strCmd);
		if (!mt.lookingAt()) {
			V2CSwingUtil.showErrorMessage("\u30b9\u30af\u30ea\u30d7\u30c8\u306e\u6307\u5b9a\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093\u3002");
			return null;
		}
		else {
			String strScriptType = null;
			if (mt.groupCount() >= 1) {
				strScriptType = mt.group(1);
			}
			// Without a [type] part, the script language defaults to JavaScript.
			if (strScriptType == null) {
				strScriptType = sJavaScript;
			}
			final String strRest = strCmd.substring(mt.end());
			final String strScriptTypeFinal = strScriptType;

			// The file name is either a path of word characters, '-', '.', '/' and '\', or such a
			// name in angle brackets. The trailing whitespace is included in the match, so
			// mt2.end() points at the arguments.
			final Pattern ptn2 = Pattern.compile("(<?[-\\w.\\\\/]+>?)\\s*");
			final Matcher mt2 = ptn2.matcher(strRest);
			if (!mt2.lookingAt()) {
				V2CSwingUtil.showErrorMessage("\u30b9\u30af\u30ea\u30d7\u30c8\u30d5\u30a1\u30a4\u30eb\u540d\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
				return null;
			}
			else {
				final String strFileName = mt2.group(1);
				File fileScript;
				final String strContent;
				final int nLength = strFileName.length();
				// The length check above two ensures the brackets enclose at least one character
				// of resource name.
				if (nLength > 2 && strFileName.charAt(0) == '<' && strFileName.charAt(nLength - 1) == '>') {
					//<name> refers to a bundled script resource
					fileScript = null;
					final String strResource = new StringBuffer().append("org/welrazo/v2c/script/").append(strFileName.substring(1, nLength - 1)).toString();
					strContent = V2CLocalFileHandler.restoreTextResource(strResource);
				}
				else {
					fileScript = V2CLocalFileHandler.getScriptFile(strFileName);
					if (fileScript == null) {
						V2CSwingUtil.showErrorMessage("\u30b9\u30af\u30ea\u30d7\u30c8\u30d5\u30a1\u30a4\u30eb\u540d\u3092\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
						return null;
					}
					else if (!fileScript.isFile()) {
						V2CSwingUtil.showErrorMessage("\u30b9\u30af\u30ea\u30d7\u30c8\u30d5\u30a1\u30a4\u30eb\u304c\u5b58\u5728\u3057\u307e\u305b\u3093\u3002");
						return null;
					}
					strContent = V2CLocalFileHandler.restoreFromFile(fileScript, "UTF-8");
				}
				// Content of one character or less is rejected as empty, which also covers a file
				// holding only a byte-order mark.
				if (strContent != null && strContent.length() > 1) {
					final String strLocalContent;
					final char chStartChar = strContent.charAt(0);
					// A leading U+FEFF byte-order mark is removed so the script engine does not
					// see it as code.
					if (chStartChar == '\uFEFF') {
						if (strContent.length() == 1) {
							V2CSwingUtil.showErrorMessage("\u30b9\u30af\u30ea\u30d7\u30c8\u30d5\u30a1\u30a4\u30eb\u306e\u5185\u5bb9\u304c\u7a7a\u3067\u3059\u3002");
							return null;
						}
						strLocalContent = strContent.substring(1);
					}
					else {
						strLocalContent = strContent;
					}
					final String strScript;
					if (strLocalScript != null) {
						// Extra script text, such as the bundled TLBS helper, is appended after
						// the file's content, so it can use what the file defines.
						strScript = new StringBuffer().append(strLocalContent).append(strLocalScript).toString();
					}
					else {
						strScript = strLocalContent;
					}
					final V2CScriptClassLoader scriptClassLoader = V2CScriptClassLoader.getInstance();
					if (scriptClassLoader == null) {
						V2CSwingUtil.showErrorMessage("\u30af\u30e9\u30b9\u30ed\u30fc\u30c0\u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
						return null;
					}
					// A missing permission part gives null here, which selects the cached default
					// context.
					final AccessControlContext accessControlContext = createAccessControlContext(mt.group(2));
					if (accessControlContext == null) {
						V2CSwingUtil.showErrorMessage(new StringBuffer().append("\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3\u306e\u6307\u5b9a\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093\u3002\n\n").append(mt.group(2)).toString());
						return null;
					}
					// Everything after the file name is passed on as the script's argument text.
					final V2CScriptApp scriptApp = new V2CScriptApp(fileScript, strRest.substring(mt2.end()), extCmd, aevent, bTemp, bFirst, bAnchorLocate);
					final V2CEvalScript evalScript = new V2CEvalScript(strScriptTypeFinal, strScript, scriptApp, scriptClassLoader, accessControlContext);
					return evalScript;
				}
				else {
					V2CSwingUtil.showErrorMessage("\u30b9\u30af\u30ea\u30d7\u30c8\u30d5\u30a1\u30a4\u30eb\u306e\u5185\u5bb9\u304c\u7a7a\u3067\u3059\u3002");
					return null;
				}
			}
		}
	}

	static void execScript(V2CExtCommand extCmd, ActionEvent aevent, boolean bTemp, boolean bFirst, boolean bAnchorLocate) {
		final V2CEvalScript evalScript = createEvalScript(extCmd, null, aevent, bTemp, bFirst, bAnchorLocate);
		if (evalScript == null) {
			return;
		}
		else {
			// Runs on its own thread so the caller, typically the UI event thread, is not blocked.
			new Thread(evalScript).start();
		}
	}

	/**
	 * Unlike execScript, this runs on the caller's thread and returns the named function's result,
	 * or null if the script could not be prepared.
	 */
	static Object evalScriptFunction(V2CExtCommand extCmd, ActionEvent aevent, String strFunctionName, Object[] args) {
		final V2CEvalScript evalScript = createEvalScript(extCmd, null, aevent, false, false, false);
		if (evalScript == null) {
			return null;
		}
		else {
			evalScript.setInvokeFunction(strFunctionName, args);
			evalScript.run();
			return evalScript.getResult();
		}
	}

	/**
	 * The same V2CEvalScript is reused: its state is set first, then it runs again on a new
	 * thread.
	 */
	static void redirectURL(V2CEvalScript es, URL url) {
		es.redirectURL(url);
		final Thread thread = new Thread(es);
		thread.start();
	}

	static void formSubmitted(V2CEvalScript es, URL url, String strHiddenString, String strName) {
		es.formSubmitted(url, strHiddenString, strName);
		final Thread thread = new Thread(es);
		thread.start();
	}

	///////// SystemScript

	static boolean startResCheckScript() {
		// The debug prints mark each step that passed, so the log shows where startup stopped.
		if (V2CResCheckScript.bPrintDebugInfo) {
			System.out.println("V2CScriptUtil.startResCheckScript");
		}
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			return false;
		}
		else if (!checkSecurityManager()) {
			return false;
		}
		else {
			if (V2CResCheckScript.bPrintDebugInfo) System.out.println("SecurityManager OK");

			// Uses the same checks as createSystemScript, but hands the body to V2CResCheckScript,
			// which rescheck.js's dispatch does not cover.
			final File fileScript = V2CLocalFileHandler.getSystemScriptFile("rescheck.js");
			if (!fileScript.isFile()) {
				return false;
			}

			if (V2CResCheckScript.bPrintDebugInfo) System.out.println("ResCheckScriptFile OK");

			final String strScript = V2CLocalFileHandler.restoreFromFile(fileScript, "UTF-8");
			if (strScript == null || strScript.length() <= 1) {
				return false;
			}

			if (V2CResCheckScript.bPrintDebugInfo) System.out.println("Read OK");

			final String strScriptBody;
			final char chStartChar = strScript.charAt(0);
			if (chStartChar == '\uFEFF') {
				if (strScript.length() == 1) {
					return false;
				}
				strScriptBody = strScript.substring(1);
			}
			else {
				strScriptBody = strScript;
			}

			if (V2CResCheckScript.bPrintDebugInfo) System.out.println("Read2 OK");

			final V2CScriptClassLoader scriptClassLoader = V2CScriptClassLoader.getInstance();
			if (scriptClassLoader == null) {
				return false;
			}

			if (V2CResCheckScript.bPrintDebugInfo) System.out.println("ClassLoader OK");

			// The permission string comes from the system-script settings; an empty or missing one
			// yields the default context.
			final String strScriptPermission = V2CSystemScript.getPermissionString("rescheck.js");
			final AccessControlContext accessControlContext = createAccessControlContext(strScriptPermission);
			if (accessControlContext == null) {
				return false;
			}

			if (V2CResCheckScript.bPrintDebugInfo) System.out.println("AccessControlContext OK");

			return V2CResCheckScript.startScript(strScriptBody, scriptClassLoader, accessControlContext);
		}
	}

	static V2CSystemScript createSystemScript(String strScriptFileName) {
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			return null;
		}
		else if (!checkSecurityManager()) {
			return null;
		}
		else {
			final File fileScript = V2CLocalFileHandler.getSystemScriptFile(strScriptFileName);
			if (!fileScript.isFile()) {
				return null;
			}

			final String strScript = V2CLocalFileHandler.restoreFromFile(fileScript, "UTF-8");
			if (strScript == null || strScript.length() <= 1) {
				return null;
			}

			final String strScriptBody;
			final char chStartChar = strScript.charAt(0);
			if (chStartChar == '\uFEFF') {
				if (strScript.length() == 1) {
					return null;
				}
				strScriptBody = strScript.substring(1);
			}
			else {
				strScriptBody = strScript;
			}

			final V2CScriptClassLoader scriptClassLoader = V2CScriptClassLoader.getInstance();
			if (scriptClassLoader == null) {
				return null;
			}

			final String strScriptPermission = V2CSystemScript.getPermissionString(strScriptFileName);
			final AccessControlContext accessControlContext = createAccessControlContext(strScriptPermission);
			if (accessControlContext == null) {
				return null;
			}

			// Only the seven names listed here produce a script object; any other name returns
			// null even after the file loaded.
			if (strScriptFileName.equals("subject.js")) {
				return V2CSubjectScript.createSubjectScript(strScriptBody, scriptClassLoader, accessControlContext);
			}
			else if (strScriptFileName.equals("imgcache.js")) {
				return V2CImageCacheScript.createImageCacheScript(strScriptBody, scriptClassLoader, accessControlContext);
			}
			else if (strScriptFileName.equals("menu.js")) {
				return V2CMenuScript.createMenuScript(strScriptBody, scriptClassLoader, accessControlContext);
			}
			else if (strScriptFileName.equals("getdat.js")) {
				return V2CGetDatScript.createGetDatScript(strScriptBody, scriptClassLoader, accessControlContext);
			}
			else if (strScriptFileName.equals("threadld.js")) {
				return V2CThreadUpdateScript.createThreadUpdateScript(strScriptBody, scriptClassLoader, accessControlContext);
			}
			else if (strScriptFileName.equals("post.js")) {
				return V2CPostScript.createPostScript(strScriptBody, scriptClassLoader, accessControlContext);
			}
			else if (strScriptFileName.equals("proxy.js")) {
				return V2CProxyScript.createProxyScript(strScriptBody, scriptClassLoader, accessControlContext);
			}
			else {
				return null;
			}
		}
	}

	/**
	 * The eight names match the system scripts handled by createSystemScript and
	 * startResCheckScript.
	 */
	static V2CScriptSP createScriptSP() {
		return new V2CScriptSP(new String[] {
			"subject.js", "rescheck.js", "imgcache.js", "menu.js",
			"getdat.js", "threadld.js", "post.js", "proxy.js"
		});
	}

	static boolean getThreadsForTLBS(V2CExtCommand extCmd, ArrayList vList, V2CScriptTLBSContext ctx) {
		// The bundled helper is appended to the user's script, and its _v2c_getThreads function is
		// then called.
		final String strScript1 = V2CLocalFileHandler.restoreTextResource("org/welrazo/v2c/script/tlbsft.js");
		if (strScript1 == null) {
			return false;
		}
		final V2CEvalScript evalScript = createEvalScript(extCmd, strScript1, null, false, false, false);
		if (evalScript == null) {
			return false;
		}
		else {
			// The first run evaluates the script; the action it leaves in
			// vPrivilegedExceptionAction is then called again with the function to invoke.
			evalScript.run();
			final PrivilegedExceptionAction vPEA = evalScript.vPrivilegedExceptionAction;
			if (vPEA == null) {
				return false;
			}
			else {
				V2CJSE6Util.setInvokeFunction(vPEA, "_v2c_getThreads", new Object[] { ctx });
				final Object result = execPEA(vPEA, evalScript.vScriptApp, evalScript.vScriptClassLoader, evalScript.vAccessControlContext);
				// When the context is marked to skip, success is reported whatever the result was.
				if (ctx.getSkip()) return true;
				else if (!(result instanceof List)) {
					return false;
				}
				else {
					final List list = (List) result;
					// Every element must be a V2CScriptThread. On the first element that is not,
					// false is returned, but items already added to vList stay there.
					for (int i = 0, n = list.size(); i < n; ++i) {
						final Object obj = list.get(i);
						if (!(obj instanceof V2CScriptThread)) {
							return false;
						}
						else {
							final V2CScriptThread vsThread = (V2CScriptThread) obj;
							vList.add(vsThread.getThreadItem());
						}
					}
					return true;
				}
			}
		}
	}

	///////// PrivilegedExceptionAction

	static Object execPEA(PrivilegedExceptionAction pea, V2CScriptApp scriptApp, V2CScriptClassLoader scriptClassLoader, AccessControlContext accessControlContext) {
		// The thread's context class loader is swapped to the script loader while the action runs
		// and always restored in finally.
		String strArgument = null;
		final Thread thread = Thread.currentThread();
		final ClassLoader vOldScl = thread.getContextClassLoader();
		Object result = null;
		thread.setContextClassLoader(scriptClassLoader);
		try {
			// Permission checks made while the action runs are limited by the given context, not
			// by this class's own rights.
			result = AccessController.doPrivileged(pea, accessControlContext);
		}
		catch (PrivilegedActionException ex) {
			// Only checked exceptions arrive wrapped here; the result then stays null and the
			// message is reported after cleanup.
			final Exception epegEx = ex.getException();
			strArgument = new StringBuffer().append("\u30b9\u30af\u30ea\u30d7\u30c8\u5b9f\u884c\u30a8\u30e9\u30fc\uff1a ").append(epegEx.getMessage()).toString();
		}
		finally {
			thread.setContextClassLoader(vOldScl);
			// The temporary status message for this script is ended whether the action succeeded
			// or threw.
			V2CMain.endTempMessage(scriptApp);
		}
		if (strArgument != null) {
			setErrorMessage(strArgument);
		}
		return result;
	}

	static void setErrorMessage(String strExMsg) {
		// Null is ignored; otherwise the message goes to the script console, the main error
		// display and standard output.
		if (strExMsg == null) return;
		V2CScriptConsole.appendText(strExMsg + '\n');
		V2CMain.setErrorMessage(strExMsg);
		System.out.println(strExMsg);
	}

	/**
	 * Filled lazily by checkSecurityManager with the System and SecurityManager Class objects.
	 */
	static Class systemClass;
	static Class securityManagerClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
	 * the original as its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			final NoClassDefFoundError err = new NoClassDefFoundError();
			err.initCause(ex);
			throw err;
		}
	}

	/**
	 * Returns one shared collection holding AllPermission for every code source and domain, so the
	 * policy itself never denies anything.
	 */
	private static class AllPermissionPolicy extends Policy {
		final Permissions vPermissions;

		AllPermissionPolicy() {
			final Permissions permissions = new Permissions();
			permissions.add(new AllPermission());
			vPermissions = permissions;
		}

		public PermissionCollection getPermissions(CodeSource codesource) {
			return vPermissions;
		}

		public PermissionCollection getPermissions(ProtectionDomain domain) {
			return vPermissions;
		}

		/**
		 * Nothing to reload, because the granted set is fixed at construction.
		 */
		public void refresh() {
		}
	}
}
