/*
 * Runs a script in the background under a given access control context, with the script class
 * loader as the thread's context loader. The privileged action is built on first use and then
 * cached, so later runs reuse it. A run evaluates the script, may then invoke a named function,
 * and may open a URL the script returned. Errors are shown later as a dialog titled with the
 * command label. clone is the shallow Object copy, so a copy shares the app, loader and cached
 * action.
 */
package org.welrazo.v2c;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/*** V2CEvalScript: JavaScript や コンパイルされたスクリプト をバックグラウンドで実行 ***/
class V2CEvalScript
	implements Runnable, Cloneable
{
	final String sScriptName;
	final String sScriptCode;
	final V2CScriptApp vScriptApp;
	final V2CScriptClassLoader vScriptClassLoader;
	final AccessControlContext vAccessControlContext;

	PrivilegedExceptionAction vPrivilegedExceptionAction;

	V2CEvalScript(String sScriptName, String sScriptCode, V2CScriptApp vScriptApp,
		V2CScriptClassLoader vScriptClassLoader, AccessControlContext vAccessControlContext)
	{
		this.sScriptName = sScriptName;
		this.sScriptCode = sScriptCode;
		this.vScriptApp = vScriptApp;
		this.vScriptClassLoader = vScriptClassLoader;
		this.vAccessControlContext = vAccessControlContext;
	}

	private boolean bKeepOnLinkClick, bRedirectURL, bTrapFormSubmission;

	void setRedirect(boolean bKeepOnLinkClick, boolean bRedirectURL, boolean bTrapFormSubmission)
	{
		this.bKeepOnLinkClick = bKeepOnLinkClick;
		this.bRedirectURL = bRedirectURL;
		this.bTrapFormSubmission = bTrapFormSubmission;
	}

	/**
	 * Stored inverted: the setter takes a "keep" flag, and this getter reports "close".
	 */
	boolean getCloseOnLinkClick(){ return !bKeepOnLinkClick; }
	boolean getRedirectURL(){ return bRedirectURL; }
	boolean getTrapFormSubmission(){ return bTrapFormSubmission; }

	void setOriginalPopup(V2CHTMLPane vOriginalPopupHTMLPane)
	{
		vScriptApp.getContext().setOriginalPopup(vOriginalPopupHTMLPane);
	}

	/**
	 * Hands the URL to the cached action, then resets the context's redirect state. Both this and
	 * formSubmitted expect doScriptAction to have built the action first.
	 */
	void redirectURL(URL vURL)
	{
		V2CJSE6Util.setRedirectURL(vPrivilegedExceptionAction, vURL);
		vScriptApp.getContext().resetBeforeRedirect();
	}

	void formSubmitted(URL vURL, String sFormMethod, String sFormData)
	{
		V2CJSE6Util.setFormData(vPrivilegedExceptionAction, vURL, sFormMethod, sFormData);
		vScriptApp.getContext().resetBeforeRedirect();
	}

	String sFunctionName;
	Object[] vFunctionArgs;

	void setInvokeFunction(String sFunctionName, Object[] vFunctionArgs)
	{
		this.sFunctionName = sFunctionName;
		this.vFunctionArgs = vFunctionArgs;
	}

	Object vResult;

	Object getResult()
	{
		return vResult;
	}

	/*** String -> null: OK, non-null: error message ***/
	String doScriptAction()
	{
		// The action is created only when none is cached. A creation exception returns its
		// message, and a null result returns a fixed message; in both cases nothing is cached.
		PrivilegedExceptionAction vScriptAction = vPrivilegedExceptionAction;

		if(vScriptAction == null){
			try{
				vScriptAction = V2CJSE6Util.createScriptAction(
					sScriptName,
					sScriptCode,
					vScriptApp,
					vScriptClassLoader,
					vAccessControlContext,
					false
				);
			}catch(Exception ex){
				return ex.getMessage();
			}

			if(vScriptAction == null)
				return "アクションの作成に失敗しました。";

			vPrivilegedExceptionAction = vScriptAction;
			vScriptApp.setScriptEvaluator(vScriptAction);
		}

		boolean bInvoke = (sFunctionName != null);
		Object vEvalResult = null;

		try{
			// The action always runs once first. When a function name is set, the name and
			// arguments are then passed to the action and it runs again. Only that second result
			// is kept in vResult.
			vEvalResult = AccessController.doPrivileged(vScriptAction, vAccessControlContext);

			if(bInvoke){
				V2CJSE6Util.setInvokeFunction(vScriptAction, sFunctionName, vFunctionArgs);
				vResult = AccessController.doPrivileged(vScriptAction, vAccessControlContext);
			}
		}catch(PrivilegedActionException ex){
			return new StringBuffer()
				.append("スクリプトの実行中にエラーが発生しました。\n\n")
				.append(ex.getException().getMessage()).toString();
		}

		// A redirect URL is taken only from a plain evaluation whose context is redirecting, and
		// only if the result is a String or URL. Other result types are ignored.
		if(!bInvoke && vScriptApp.getContext().isRedirectingURL()){
			if(vEvalResult instanceof String){
				sRedirectedURL = (String)vEvalResult;
			}else if(vEvalResult instanceof URL){
				sRedirectedURL = vEvalResult.toString();
			}
		}

		V2CMain.endTempMessage(vScriptApp);
		return null;
	}

	String sRedirectedURL;

	/**
	 * sRedirectedURL is cleared on each run so a stale value from an earlier run is never opened.
	 * The previous context class loader is restored in finally even if the script throws. The
	 * original popup is cleared whether or not the script succeeded.
	 */
	public void run()
	{
		String sError = null;
		sRedirectedURL = null;

		Thread tThread = Thread.currentThread();
		ClassLoader vOldContextClassLoader = tThread.getContextClassLoader();
		tThread.setContextClassLoader(vScriptClassLoader);

		try{
			sError = doScriptAction();
		}finally{
			tThread.setContextClassLoader(vOldContextClassLoader);
		}

		vScriptApp.getContext().clearOriginalPopup();

		if(sError != null){
			String sTitle = "スクリプトエラー";
			String sLabel = vScriptApp.getContext().getCommandLabel();
			if(sLabel != null)
				sTitle = new StringBuffer().append(sTitle).append(": ").append(sLabel).toString();
			V2CSwingUtil.showMessageLater(sError, sTitle, JOptionPane.ERROR_MESSAGE);
		}else{
			vScriptApp.getContext().popup(this);

			if(sRedirectedURL != null){
				final String sNewURL = sRedirectedURL;

				// The link is opened on the event thread, because this runs on a background
				// thread.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						V2CMiscUtil.openUnknownLink(sNewURL, true, false, true, true);
					}
				});
			}
		}
	}

	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
}
