/*
 * Static helpers over Java SE 6 APIs: disk space, the Swing text antialiasing default, the tray
 * icon, browsing, network interfaces and script actions. vTrayIcon is set by addTrayIcon and used
 * by the other tray methods until removeTrayIcon clears it. The three AA fields keep the key and
 * the saved value between calls to removeAATextProperty. createScriptAction returns a
 * V2CEvalScriptAction, which the three set* helpers cast back and configure.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JTabbedPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class V2CJSE6Util
{

	/**
	 * Returns {total, free, usable} in bytes. The JDK gives 0 for each when the path does not name
	 * a partition.
	 */
	static long[] getFileSystemSpaces(File file)
	{
		long[] result = new long[3];
		result[0] = file.getTotalSpace();
		result[1] = file.getFreeSpace();
		result[2] = file.getUsableSpace();
		return result;
	}


	/**
	 * Set once a value has been saved and never cleared here, so the first save is kept unless
	 * bCurrent asks for a fresh one.
	 */
	static boolean bAATextPropertySaved;
	static Object oAATextPropertyKey;
	static Object oAATextProperty;


	/**
	 * The key is the text antialiasing hint that Swing keeps in the UI defaults (Java 9 and later
	 * dropped SwingUtilities2.AA_TEXT_PROPERTY_KEY); it is cached after the first call.
	 * The value is saved on the first call with bSaveFontSmoothing, or on every call with
	 * bCurrent.
	 */
	static void removeAATextProperty(boolean bSaveFontSmoothing, boolean bForceApply, boolean bCurrent)
	{
		Object oKey = oAATextPropertyKey;

		if(oKey == null)
		{
			try
			{
				oKey = java.awt.RenderingHints.KEY_TEXT_ANTIALIASING;
				oAATextPropertyKey = oKey;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
		}

		if(oKey != null)
		{
			UIDefaults uiDefaults = UIManager.getDefaults();

			// The current value is saved before anything is changed, so a later call with
			// bSaveFontSmoothing false can put it back.
			if((!bAATextPropertySaved && bSaveFontSmoothing) || bCurrent)
			{
				bAATextPropertySaved = true;
				oAATextProperty = uiDefaults.get(oKey);
			}

			// Putting null removes the key. For example, a first call (true, true, false) saves
			// the value and removes it, and a later call (false, true, false) puts the saved value
			// back.
			if(bForceApply || (bSaveFontSmoothing && bCurrent) )
			{
				Object oValue = bSaveFontSmoothing ? null : oAATextProperty;
				uiDefaults.put(oKey, oValue);
				// The look-and-feel table is changed too, because UIManager's combined defaults
				// still answer from it when the first table lacks the key.
				UIManager.getLookAndFeelDefaults().put(oKey, oValue);
			}
		}
	}


	static void setTabComponentAt(JTabbedPane jTabbedPane, int nOffset, Component component)
	{
		jTabbedPane.setTabComponentAt(nOffset, component);
	}


	static Component getTabComponentAt(JTabbedPane jTabbedPane, int nOffset)
	{
		return jTabbedPane.getTabComponentAt(nOffset);
	}


	/**
	 * The single tray icon held here. While it is null, the tray helpers do nothing.
	 */
	static V2CTrayIcon vTrayIcon;


	/**
	 * Returns null on success, or a message when getInstance gives null or adding to the tray
	 * fails. After a failed add, vTrayIcon is reset so the other helpers stay inactive.
	 */
	static String addTrayIcon(Image[] imgIcons, boolean bAutoSize, MouseListener vMouseListener, ActionListener vMenuListener)
	{
		vTrayIcon = V2CTrayIcon.getInstance(imgIcons, bAutoSize, vMouseListener, vMenuListener);
		if(vTrayIcon == null)
			return "JREでTrayIconがサポートされていません。";


		if(vTrayIcon.addToSystemTray())
			return null;


		vTrayIcon = null;
		return "Trayにアイコンを追加できませんでした。";
	}

	static void removeTrayIcon()
	{
		// The field is cleared before removal, so a failure during removal still leaves no icon
		// recorded. Exceptions are printed, not thrown.
		V2CTrayIcon vTrayIcon2 = vTrayIcon;
		if(vTrayIcon2 != null)
		{
			vTrayIcon = null;

			try
			{
				vTrayIcon2.removeFromSystemTray();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	static boolean checkTrayIcon()
	{
		return vTrayIcon != null && vTrayIcon.checkTrayIcon();
	}


	static void displayTrayMessage(String sMessage, String sMenu)
	{
		if(vTrayIcon != null)
			vTrayIcon.displayTrayMessage(sMessage, sMenu);
	}

	static void notifyAutoUpdateCheckState(boolean bBusy, String sToolTip, String sTrayMessageText)
	{
		if(vTrayIcon != null)
			vTrayIcon.stateChanged(bBusy, sToolTip, sTrayMessageText);
	}

	static boolean setExecutable(File file, boolean executable)
	{
		return file.setExecutable(executable);
	}

	static boolean isAlwaysOnTopSupported()
	{
		return Toolkit.getDefaultToolkit().isAlwaysOnTopSupported();
	}

	static void setIconImage(Window window, Image icon)
	{
		window.setIconImage(icon);
	}

	/**
	 * Returns null when the interface has no hardware address or the query throws SocketException.
	 */
	static byte[] getHardwareAddress(NetworkInterface nif)
	{
		try
		{
			return nif.getHardwareAddress();
		}
		catch (SocketException e)
		{
		}

		return null;
	}

	static boolean isLoopback(NetworkInterface nif)
	{
		try
		{
			return nif.isLoopback();
		}
		catch (SocketException e)
		{
		}

		return false;
	}

	/**
	 * Returns false when Desktop is unsupported, the link is not a valid URI, or opening it
	 * throws.
	 */
	static boolean browse(String link)
	{
		if (!Desktop.isDesktopSupported())
			return false;

		Desktop desktop = Desktop.getDesktop();
		try
		{
			desktop.browse(new URI(link));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The engine is looked up with the program's own permissions (the engine's classes set
	 * themselves up then), not under acc. If its factory name lacks "Rhino" and "Nashorn", the
	 * first factory whose name contains either is used instead. Missing engines and compile errors
	 * are reported as IllegalArgumentException.
	 */
	static PrivilegedExceptionAction createScriptAction(final String sEngineName, String sScript, Object vWindow, ClassLoader classLoader, AccessControlContext acc, boolean isRhino) throws IllegalArgumentException
	{
		// The manager looks for engine factories through classLoader, so engines visible only to
		// that loader can be found.
		final ScriptEngineManager sem = new ScriptEngineManager(classLoader);
		Object oEngine = null;

		try
		{
			oEngine = AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run()
				{
					return sem.getEngineByName(sEngineName);
				}
			});
		}
		catch(Exception e) {}

		// An unknown engine name and an exception swallowed around doPrivileged both leave oEngine
		// not a ScriptEngine, and both end here.
		if(!(oEngine instanceof ScriptEngine))
			throw new IllegalArgumentException("スクリプト名 " + sEngineName + " のScriptEngineを取得できませんでした。");

		ScriptEngine se = (ScriptEngine)oEngine;

		String sFactoryName = se.getFactory().getEngineName();
		if(sFactoryName == null || (sFactoryName.indexOf("Rhino") < 0 && sFactoryName.indexOf("Nashorn") < 0))
		{
			se = null;
			List<ScriptEngineFactory> lsef = sem.getEngineFactories();
			for(int nMax = lsef.size(), nLoop = 0; nLoop < nMax; nLoop++)
			{
				ScriptEngineFactory osf = lsef.get(nLoop);
				sFactoryName = osf.getEngineName();
				if(sFactoryName != null && (sFactoryName.indexOf("Rhino") >= 0 || sFactoryName.indexOf("Nashorn") >= 0))
				{
					se = osf.getScriptEngine();
					break;
				}
			}
			if(se == null)
			{
				throw new IllegalArgumentException("Rhino ScriptEngineを取得できませんでした。");

			}
		}

		CompiledScript cs = null;

		// An engine that cannot compile leaves cs null, so the action gets only the source text
		// and the engine.
		if(se instanceof Compilable)
		{
			try
			{
				Compilable c = (Compilable)se;
				cs = c.compile(sScript);
			}
			catch(ScriptException se2)
			{
				String sErrorMsg = se2.getMessage();
				// The fixed failure text comes first, and the engine's message, when there is one,
				// follows after blank lines.
				sErrorMsg = "スクリプトのコンパイルに失敗しました。\n\n" + ((sErrorMsg != null) ? ("\n\n" + sErrorMsg) : "");

				throw new IllegalArgumentException(sErrorMsg);
			}
		}


		return new V2CEvalScriptAction(sScript, se, cs, vWindow, isRhino);
	}


	/**
	 * pea must come from createScriptAction, or the cast throws ClassCastException; this also
	 * holds for the next two helpers.
	 */
	static void setRedirectURL(PrivilegedExceptionAction pea, URL urlRedirect)
	{
		((V2CEvalScriptAction)pea).setRedirectURL(urlRedirect);
	}


	static void setFormData(PrivilegedExceptionAction pea, URL urlRefer, String sMethod, String sData)
	{
		((V2CEvalScriptAction)pea).setFormData(urlRefer, sMethod, sData);
	}


	static void setInvokeFunction(PrivilegedExceptionAction pea, String sFunctionName, Object[] oParamArray)
	{
		((V2CEvalScriptAction)pea).setInvokeFunction(sFunctionName, oParamArray);
	}


}
