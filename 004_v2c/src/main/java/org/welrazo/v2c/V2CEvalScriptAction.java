/*
 * Privileged action that drives a script engine in one of several modes chosen by state set
 * beforehand. run picks the first matching mode: a named function, a "redirectURL" or
 * "formSubmitted" callback, the compiled script, or plain evaluation of the command text. In the
 * last two modes the app object is exposed under the name "v2c".
 */
package org.welrazo.v2c;

import java.net.URL;
import java.security.PrivilegedExceptionAction;

import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/*** V2CEvalScriptAction: Privileged compiled or script actions ***/
class V2CEvalScriptAction
	implements PrivilegedExceptionAction, V2CScriptEvaluator
{
	final String sCommand;
	final ScriptEngine vScriptEngine;
	final CompiledScript vCompiledScript;
	final Object vApp;
	final boolean bUseCompiled;

	V2CEvalScriptAction(String sCommand, ScriptEngine vScriptEngine, CompiledScript vCompiledScript, Object vApp, boolean bUseCompiled)
	{
		this.sCommand = sCommand;
		this.vScriptEngine = vScriptEngine;
		this.vCompiledScript = vCompiledScript;
		this.vApp = vApp;
		this.bUseCompiled = bUseCompiled;
	}

	boolean bRedirectURLSet;
	URL vRedirectURL;

	/**
	 * Setting a redirect clears the form flag, and setFormData does the reverse, so at most one of
	 * the two callbacks is pending.
	 */
	void setRedirectURL(URL vURL)
	{
		bRedirectURLSet = true;
		bFormDataSet = false;
		vRedirectURL = vURL;
	}

	boolean bFormDataSet;
	URL vFormURL;
	String sFormMethod, sFormData;

	void setFormData(URL vURL, String sFormMethod, String sFormData)
	{
		bRedirectURLSet = false;
		bFormDataSet = true;
		this.vFormURL = vURL;
		this.sFormMethod = sFormMethod;
		this.sFormData = sFormData;
	}

	String sFunctionName;
	Object[] vFunctionArgs;

	void setInvokeFunction(String sFunctionName, Object[] vFunctionArgs)
	{
		this.sFunctionName = sFunctionName;
		this.vFunctionArgs = vFunctionArgs;
	}

	public Object eval(String sCode)
		throws Exception
	{
		return vScriptEngine.eval(sCode);
	}

	/**
	 * A set function name takes priority over every other mode. For an engine that is not
	 * Invocable, the first three modes fall through to null. A missing function is rethrown as a
	 * ScriptException.
	 */
	public Object run()
		throws ScriptException
	{
		if(sFunctionName != null){
			if(vScriptEngine instanceof Invocable){
				final Object[] vArgs = vFunctionArgs;

				try{
					// Arguments are spread out by count. For example, two arguments call
					// invokeFunction(name, a0, a1). Four or more arguments match no branch, and
					// run returns null.
					if((vArgs == null) || (vArgs.length == 0))
						return ((Invocable)vScriptEngine).invokeFunction(sFunctionName);
					if(vArgs.length == 1)
						return ((Invocable)vScriptEngine).invokeFunction(sFunctionName, vArgs[0]);
					if(vArgs.length == 2)
						return ((Invocable)vScriptEngine).invokeFunction(sFunctionName, vArgs[0], vArgs[1]);
					if(vArgs.length == 3)
						return ((Invocable)vScriptEngine).invokeFunction(sFunctionName, vArgs[0], vArgs[1], vArgs[2]);
				}catch(NoSuchMethodException ex){
					throw new ScriptException(ex);
				}
			}
		}else if(bRedirectURLSet){
			if(vScriptEngine instanceof Invocable){
				try{
					return ((Invocable)vScriptEngine).invokeFunction("redirectURL", vRedirectURL);
				}catch(NoSuchMethodException ex){
					throw new ScriptException(ex);
				}
			}
		}else if(bFormDataSet){
			if(vScriptEngine instanceof Invocable){
				try{
					return ((Invocable)vScriptEngine).invokeFunction("formSubmitted", vFormURL, sFormMethod, sFormData);
				}catch(NoSuchMethodException ex){
					throw new ScriptException(ex);
				}
			}
		}else if(bUseCompiled && (vCompiledScript != null)){
			// The compiled script gets fresh bindings holding only "v2c". The plain path instead
			// puts "v2c" into the engine's own scope, where it stays.
			SimpleBindings vBindings = new SimpleBindings();

			vBindings.put("v2c", vApp);

			return vCompiledScript.eval(vBindings);
		}else{
			vScriptEngine.put("v2c", vApp);

			return vScriptEngine.eval(sCommand);
		}

		return null;
	}
}
