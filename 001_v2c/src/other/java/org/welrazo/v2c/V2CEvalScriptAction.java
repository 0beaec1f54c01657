/*
 * Runs one script request as a privileged action against a script engine. What run does depends on
 * the state set before it is called: a function name set through setInvokeFunction comes first,
 * then whichever of setRedirectURL or setFormData was called last, and otherwise the command or
 * compiled script is evaluated with a wrapper of the application bound as "v2c". Engines that are
 * not Invocable make the first three cases return null. A script function that does not exist
 * surfaces as a ScriptException.
 */
package org.welrazo.v2c;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

class V2CEvalScriptAction implements PrivilegedExceptionAction, V2CScriptEvaluator
{
	final String  sCommand;
	final ScriptEngine vScriptEngine;
	final CompiledScript vCompiledScript;
	final Object  vApp;
	final boolean bUseCompiled;	
	boolean bRedirectURLSet;
	URL vRedirectURL;
	boolean bFormDataSet;
	URL vFormURL;
	String sFormMethod;
	String sFormData;
	String sFunctionName;	
	Object[] vFunctionArgs;
	private AccessControlContext accessControlContext;
	
	V2CEvalScriptAction(String sCommand,	ScriptEngine vScriptEngine, CompiledScript vCompiledScript, Object vApp, boolean bUseCompiled, AccessControlContext accessControlContext) {
		this.sCommand = sCommand;
		this.vScriptEngine = vScriptEngine;
		this.vCompiledScript = vCompiledScript;		
		this.vApp = vApp;
		this.bUseCompiled = bUseCompiled;
		this.accessControlContext = accessControlContext;
	}
		
	/**
	 * Clearing the form-data flag keeps the redirect and form cases exclusive, so the later of the
	 * two setters wins.
	 */
	void setRedirectURL(URL vURL){
		this.bRedirectURLSet = true;
		this.bFormDataSet = false;
		this.vRedirectURL = vURL;
	}
	void setFormData(URL vFormURL, String sMethod, String sForm){
		this.bRedirectURLSet = false;		
		this.bFormDataSet = true;
		this.vFormURL = vFormURL;
		this.sFormMethod = sMethod;
		this.sFormData = sForm;		
	}
	void setInvokeFunction(String sFunctionName, Object[] vFunctionArgs){
		this.sFunctionName = sFunctionName;
		this.vFunctionArgs = vFunctionArgs;
	}
 
	/**
	 * Evaluates text directly in the engine, outside run, and does not set the v2c binding itself.
	 */
	public Object eval(String sScript) throws Exception{ 
		return vScriptEngine.eval(sScript);
	}
	
	@Override
	public Object run() throws ScriptException {
	    if (sFunctionName != null) {
	        if ((vScriptEngine instanceof Invocable)) {
	        		Object vResult = null;
	        		try{
		            	Invocable vInv = (Invocable)vScriptEngine;
		            	Object[] vArgs = vFunctionArgs;
		            	// Only zero to three arguments are passed; with four or more no call is
		            	// made and null is returned.
		            	if ((vArgs == null) || (vArgs.length == 0)){
		            		vResult  = vInv.invokeFunction(sFunctionName);
		            	} else if (vArgs.length == 1){
		            		vResult = vInv.invokeFunction(sFunctionName, vArgs[0]);
		            	} else if (vArgs.length == 2){
		            		vResult = vInv.invokeFunction(sFunctionName, vArgs[0], vArgs[1]);
		            	} else if (vArgs.length == 3){
		            		vResult = vInv.invokeFunction(sFunctionName, vArgs[0], vArgs[1], vArgs[2]);
		            	}
	        		} catch (NoSuchMethodException e){
	        			throw new ScriptException(e);
	        		}
	        		return vResult;
	        }
        	return null;
        }else if (this.bRedirectURLSet){
        	if ((vScriptEngine instanceof Invocable)) {
	           	try{
	           		Invocable vInv = (Invocable)vScriptEngine;
	           		return vInv.invokeFunction("redirectURL", vRedirectURL);
	        	} catch (NoSuchMethodException e){
	        		throw new ScriptException(e);
	        	}
        	}	        	
        } else if (this.bFormDataSet){
        	if ((vScriptEngine instanceof Invocable)) {
	           	try{
	           		Invocable vInv = (Invocable)vScriptEngine;
	           		return vInv.invokeFunction("formSubmitted", vFormURL, sFormMethod, sFormData);
	        	} catch (NoSuchMethodException e){
	        		throw new ScriptException(e);
	        	}
        	}	        	
        } else {
			// The wrapper is built anew on each run, carrying the engine and the access-control
			// context given to the constructor.
			MyV2CScriptApp myApp = new MyV2CScriptApp((V2CScriptApp)vApp, vScriptEngine, accessControlContext);
			if ((bUseCompiled) && (vCompiledScript != null)){
				// Compiled scripts get a new bindings object holding only v2c, while the plain
				// path puts v2c into the engine's own scope, where it remains after the call.
				SimpleBindings vBinding = new SimpleBindings();
				vBinding.put("v2c", myApp);
				return vCompiledScript.eval(vBinding);			
			} else {
				vScriptEngine.put("v2c", myApp);
				final Object vResult = vScriptEngine.eval(sCommand);
				return vResult;
			}
     	} 
		return null;
	}

	private void initJavaFXClassIfCan(){
		V2CApp.javaVersionEqualOrGreaterThan(1, 8);
	}
	
}
