package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * The application object handed to a script as "v2c". Work on Swing components is passed to the
 * event dispatch thread and run there with the application's own permissions, since scripts run
 * in a restricted access context.
 */
public final class V2CScriptApp
{
	/**
	 * A script may update one thread at most once in this many ms.
	 */
	private static final long nMinUpdateInterval = 5000L;

	private static final HashMap hmProperties = new HashMap();
	private static final WeakHashMap hmLastThreadUpdateTime = new WeakHashMap();

	private final V2CScriptContext vScriptContext;
	private V2CScriptEvaluator vScriptEvaluator;

	/**
	 * System scripts (subject.js, menu.js ...) run without a command, so they have no context.
	 */
	V2CScriptApp(String sScriptFileName)
	{
		vScriptContext = null;
	}

	/**
	 * The context is taken now, on the thread that runs the command, before the script starts.
	 * fileScript is null for a bundled "<name>" script.
	 */
	V2CScriptApp(File fileScript, String sArgLine, V2CExtCommand vExtCommand, ActionEvent aevent,
		boolean bPopupMenu, boolean bTextComponentSelText, boolean bCollectLinks)
	{
		vScriptContext = new V2CScriptContext(sArgLine, vExtCommand, aevent,
			bPopupMenu, bTextComponentSelText, bCollectLinks);
	}

	public V2CScriptContext getContext()
	{
		return vScriptContext;
	}

	/**
	 * Writes to the script console (text is dropped while it is not open).
	 */
	public void print(Object o)
	{
		V2CScriptConsole.appendText(String.valueOf(o));
	}

	public void println(Object o)
	{
		V2CScriptConsole.appendText(o + "\n");
	}

	/**
	 * pea must come from V2CJSE6Util.createScriptAction.
	 */
	void setScriptEvaluator(PrivilegedExceptionAction pea)
	{
		vScriptEvaluator = (V2CScriptEvaluator)pea;
	}

	/**
	 * Runs pa on the event dispatch thread and waits for its result. An exception thrown there is
	 * thrown again here; an interrupted wait returns null.
	 */
	static Object performPrivilegedEDTAction(final PrivilegedAction pa)
	{
		if (SwingUtilities.isEventDispatchThread())
			return AccessController.doPrivileged(pa);

		final Object[] result = new Object[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					result[0] = AccessController.doPrivileged(pa);
				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			throw (Error)t;
		}
		return result[0];
	}

	static void performPrivilegedEDTActionLater(final Runnable r)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						r.run();
						return null;
					}
				});
			}
		});
	}

	/**
	 * As V2CThreadItem.open(tryCached, active, openBG, nResToGo): a request is made only for a
	 * res number to go to (0 or more) or for opening in the background.
	 */
	static boolean open(V2CThreadItem ti, boolean bLoad, boolean bActive, boolean bBackground, int nResToGo)
	{
		V2CThreadOpenRequest tor = null;
		if (nResToGo >= 0) {
			tor = new V2CThreadOpenRequest();
			tor.setResNumToGo(nResToGo);
		}
		return open(ti, bLoad, bActive, bBackground, tor);
	}

	/**
	 * Returns false, opening nothing, when bLoad asks for an update of a thread that a script
	 * updated less than nMinUpdateInterval ago. Otherwise the update time is recorded, the update
	 * counts as one round, and the thread is opened on the event dispatch thread: later when the
	 * request says so (its caller holds the request's lock while waiting on it), else at once.
	 */
	static boolean open(final V2CThreadItem ti, final boolean bLoad, final boolean bActive, boolean bBackground, V2CThreadOpenRequest request)
	{
		if (bLoad) {
			long lNow = System.currentTimeMillis();
			synchronized (hmLastThreadUpdateTime) {
				Long lLast = (Long)hmLastThreadUpdateTime.get(ti);
				if (lLast != null && lNow - lLast.longValue() < nMinUpdateInterval)
					return false;
				hmLastThreadUpdateTime.put(ti, new Long(lNow));
			}
			V2CThreadList.incRoundCount();
		}

		if (bBackground && request == null)
			request = new V2CThreadOpenRequest();
		if (bBackground)
			request.setOpenBackground(true);
		final V2CThreadOpenRequest tor = request;

		if (tor != null && tor.getOpenLater()) {
			performPrivilegedEDTActionLater(new Runnable() {
				public void run() {
					ti.open(bLoad, bActive, tor);
				}
			});
		} else {
			performPrivilegedEDTAction(new PrivilegedAction() {
				public Object run() {
					ti.open(bLoad, bActive, tor);
					return null;
				}
			});
		}
		return true;
	}

	/**
	 * Null when no script has updated the thread in this run.
	 */
	static Long getLastThreadUpdateTime(V2CThreadItem ti)
	{
		synchronized (hmLastThreadUpdateTime) {
			return (Long)hmLastThreadUpdateTime.get(ti);
		}
	}

	/**
	 * Null forgets the thread's update time.
	 */
	static void setLastThreadUpdateTime(V2CThreadItem ti, Long lTime)
	{
		synchronized (hmLastThreadUpdateTime) {
			if (lTime == null)
				hmLastThreadUpdateTime.remove(ti);
			else
				hmLastThreadUpdateTime.put(ti, lTime);
		}
	}

	/**
	 * Values shared for this run between scripts and the application; nothing is saved.
	 */
	static Object getProperty(String sKey)
	{
		synchronized (hmProperties) {
			return hmProperties.get(sKey);
		}
	}

	static void putProperty(String sKey, Object vValue)
	{
		synchronized (hmProperties) {
			hmProperties.put(sKey, vValue);
		}
	}
}
