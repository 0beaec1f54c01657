/*
 * Loads subject.js lazily as one shared script and passes thread subjects through its checkSubject
 * function, returning the script's result in place of the subject. Loading is attempted at most
 * once, until reload stops the old instance and tries again. Nothing is loaded below Java 1.6.
 * Each call sets the function and its arguments on the shared action and then executes it, inside
 * one synchronized method, so two callers cannot swap arguments between those steps.
 */
package org.welrazo.v2c;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

/* V2CSubjectScript.java

   static boolean checkSubjectDefined()
   static void reload()
   static V2CSubjectScript createSubjectScript(String sScript,
						V2CScriptClassLoader vCL,
						AccessControlContext vACC)
   static String checkSubject(String sSubject, V2CBoardItem vBoard)
   V2CSubjectScript(PrivilegedExceptionAction vPEA,
		    V2CScriptApp vApp, V2CScriptClassLoader vCL,
		    AccessControlContext vACC)
   synchronized String checkSubject(String sSubject, V2CScriptBoard vBoard)

*/

public class V2CSubjectScript extends V2CSystemScript {

    static final String sScriptFileName = "subject.js";

    private static boolean bLoadTried;

    private static V2CSubjectScript vSubjectScript;

    static boolean checkSubjectDefined() {

	return (getInstance() != null);
    }

    private static V2CSubjectScript getInstance() {

	if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) return null;

	// bLoadTried is set before the attempt, so a failed load leaves the instance null and later
	// calls return null without retrying.
	if (!bLoadTried) {
	    bLoadTried = true;
	    vSubjectScript = (V2CSubjectScript)
		V2CScriptUtil.createSystemScript(sScriptFileName);
	}

	return vSubjectScript;
    }

    static void reload() {

	if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) return;

	V2CSubjectScript vSubjectScript;
	// Stopping the old instance makes any caller still holding it get null from checkSubject
	// instead of running the old script.
	if ((vSubjectScript = V2CSubjectScript.vSubjectScript) != null) {
	    vSubjectScript.stop();
	    V2CSubjectScript.vSubjectScript = null;
	}
	V2CScriptUtil.printMessage(sScriptFileName +
	    "を読み込んでいます…");

	bLoadTried = false;
	vSubjectScript = getInstance();

	V2CScriptUtil.printMessage(sScriptFileName +
	    "を読み込" + (vSubjectScript != null ? "みました。" :
	    "めませんでした。"));

    }

    static V2CSubjectScript createSubjectScript(String sScript,
	V2CScriptClassLoader vCL, AccessControlContext vACC) {

	String sErrorMessage = null;
	PrivilegedExceptionAction vPEA = null;
	V2CScriptApp vApp = new V2CScriptApp(sScriptFileName);

	try {
	    vPEA = V2CJSE6Util.createScriptAction("JavaScript", sScript,
		vApp, vCL, vACC, false);
	} catch (Exception e) {
	    sErrorMessage = e.getMessage();
	}

	// A null action, with or without a message from an exception, is reported through the script
	// error message and yields no instance.
	if (vPEA == null) {
	    V2CScriptUtil.setErrorMessage((sErrorMessage != null) ?
		sErrorMessage : "アクションの作成に失敗しました。");
	    return null;
	}
	V2CSubjectScript vSS = new V2CSubjectScript(vPEA,
	    vApp, vCL, vACC);

	// The action is executed once at creation, before any function call is set on it.
	vSS.exec();

	return vSS;
    }

    static String checkSubject(String sSubject, V2CBoardItem vBoard) {

	// With no board or no loaded script, the subject comes back unchanged.
	if (vBoard == null) return sSubject;

	V2CSubjectScript vSubjectScript = getInstance();
	if (vSubjectScript == null) return sSubject;

	return vSubjectScript.checkSubject(sSubject,
	    V2CScriptBoard.createInstance(vBoard));
    }

    private V2CSubjectScript(PrivilegedExceptionAction vPEA,
	V2CScriptApp vApp, V2CScriptClassLoader vCL,
	AccessControlContext vACC) {
	super(vPEA, vApp, vCL, vACC);
    }

    synchronized String checkSubject(String sSubject,
	V2CScriptBoard vBoard) {

	if (bReloading) return null;

	V2CJSE6Util.setInvokeFunction(vPrivilegedExceptionAction,
	    "checkSubject", new Object[] {sSubject, vBoard, new Object()});

	return (String)exec();
    }
}
