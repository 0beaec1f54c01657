/*
 * Opens web pages or raw content in browser panels inside the main display pane, using browser
 * classes loaded at runtime from a platform-specific jar. checkJDIC runs its check once, picks the
 * jar path for the OS and stores the loaded browser and panel classes in static fields. open and
 * the create methods depend on those fields, returning false or null while they are unset. Panels
 * created by open are registered in hmWebBrowsers under their key object so getWebBrowser can find
 * them, and removeWebBrowser drops them.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import javax.swing.Icon;

public class V2CWebBrowserUtil
{

	public V2CWebBrowserUtil()
	{
	}

	static V2CWebBrowserPanel getWebBrowser(V2CWebBrowserKey v2cwebbrowserkey)
	{
		return (V2CWebBrowserPanel) hmWebBrowsers.get(v2cwebbrowserkey);
	}

	/**
	 * Passes the text as content with no URL string, so a newly created panel shows it through
	 * setContent.
	 */
	static boolean openContent(String s, boolean flag)
	{
		return open(null, s, flag);
	}

	public static boolean open(String s, boolean flag)
	{
		return open(s, null, flag);
	}

	/**
	 * Callers pass either a URL string in s or content in s1. flag true always creates a new tab;
	 * false first tries to reuse the selected panel if it is a browser panel.
	 */
	private static boolean open(String s, String s1, boolean flag)
	{
		if (!checkJDIC())
			return false;
		// An unparsable URL string fails before any panel is created or the pane is touched.
		URL url = null;
		if (s != null)
			try
			{
				url = new URL(s);
			}
			catch (MalformedURLException malformedurlexception)
			{
				return false;
			}
		final V2CTabbedPane vtp = V2CMain.getDisplayPane();
		V2CWebBrowserPanel v2cwebbrowserpanel = null;
		if (!flag)
		{
			V2CPanel v2cpanel = vtp.getSelectedPanel();
			if (v2cpanel instanceof V2CWebBrowserPanel)
				v2cwebbrowserpanel = (V2CWebBrowserPanel) v2cpanel;
			// Reuse returns at once, without registering the panel again or changing the selected
			// tab.
			if (v2cwebbrowserpanel != null)
			{
				v2cwebbrowserpanel.setURL(url);
				return true;
			}
		}
		try
		{
			v2cwebbrowserpanel = createJDICWebBrowserPanel();
		}
		catch (Exception exception)
		{
			V2CMain.setMessage(exception.getClass() + ": "
					+ exception.getMessage());
			exception.printStackTrace();
			return false;
		}
		if (v2cwebbrowserpanel == null)
			return false;
		// Registration happens before the panel is placed, so the map holds the real browser panel
		// even while a placeholder is displayed.
		hmWebBrowsers.put(v2cwebbrowserpanel.getKeyObject(), v2cwebbrowserpanel);
		// where a tweak is needed, a placeholder panel is shown first and swapped for the browser later
		V2CPanel v2cpanel1 = bNeedsTweak ? (V2CPanel) (new V2CDummyPanel())
				: v2cwebbrowserpanel;
		final V2CWebBrowserPanel wbpf = v2cwebbrowserpanel;
		int i;
		// A new tab is added when one is forced or the pane is empty; otherwise the selected tab
		// is replaced, and Math.max turns a selected index of -1 into tab 0.
		if (flag || vtp.getPanelCount() == 0)
			i = vtp.addPanel(v2cpanel1);
		else
			i = vtp.setPanelAt(Math.max(vtp.getSelectedIndex(), 0), v2cpanel1);
		if (vtp.getPanelCount() > 1)
			vtp.setSelectedIndex(i);
		if (url != null)
			wbpf.setURL(url);
		else if (s1 != null)
			wbpf.setContent(s1);
		V2CMain.showDisplayPane(false);
		// The swap from placeholder to browser panel is queued with invokeLater, so it runs after
		// the events already pending on the event thread.
		if (bNeedsTweak)
		{
			final int nt = i;
			EventQueue.invokeLater(new Runnable() {
				public void run()
				{
					vtp.setPanelAt(nt, wbpf);
				}
			});
		}
		return true;
	}

	public static void removeWebBrowser(V2CWebBrowserPanel v2cwebbrowserpanel)
	{
		hmWebBrowsers.remove(v2cwebbrowserpanel.getKeyObject());
	}

	static boolean hasJDICBeenUsed()
	{
		return bJDICChecked && clsJDICWebBrowserPanel != null;
	}

	/**
	 * The result is cached: after the first call, later calls only report whether the panel class
	 * was loaded, so a failed check is never repeated.
	 */
	static boolean checkJDIC()
	{
		if (bJDICChecked)
			return clsJDICWebBrowserPanel != null;
		bJDICChecked = true;
		// Under Java Web Start, Java older than 1.5 is refused, and the javawebstart.version
		// system property is cleared before loading.
		if (V2CApp.isJavaWebStart())
		{
			if (V2CApp.javaVersionLessThan(1, 5))
				return false;
			V2CJ2SE5Util.clearSystemProperty("javawebstart.version");
		}
		boolean flag = V2CApp.isWinType();
		boolean flag1 = V2CApp.isMacintosh();
		String s;
		if (flag)
			s = "lib\\jdic\\windows\\jdic.jar";
		else if (flag1)
			s = "lib/jdic/mac_os_x/jdic.jar";
		else if (V2CApp.isUNIX())
		{
			String s1 = System.getProperty("os.name");
			// On SunOS the jar directory includes the architecture; for example, os.arch "sparc"
			// gives lib/jdic/solaris_sparc/jdic.jar.
			if (s1.startsWith("SunOS"))
				s = "lib/jdic/solaris_" + System.getProperty("os.arch")
						+ "/jdic.jar";
			else if (s1.startsWith("Linux"))
				s = "lib/jdic/linux/jdic.jar";
			else
				return false;
		}
		else
		{
			return false;
		}
		File file = null;
		// A launcher start, outside Mac, tries the application directory first; the V2C directory
		// is the fallback for every other case.
		if (V2CLauncher.startedByLauncher() && !V2CApp.isMacintosh())
		{
			file = new File(V2CLauncher.getApplicationDir(), s);
			if (!file.exists())
				file = null;
		}
		if (file == null)
			file = new File(V2CLocalFileHandler.getV2CDir(), s);
		if (!file.exists())
			return false;
		try
		{
			// Only the browser class and the final panel class are kept. The other loads define
			// further classes in the same loader, and on Mac the WebKit-named variants are used.
			V2CFileClassLoader v2cfileclassloader = new V2CFileClassLoader(
					new URL[] { file.toURI().toURL() });
			clsJDICWebBrowser = loadV2CClass(v2cfileclassloader, flag1 ? "V2CJDICWebKitBrowser"
					: "V2CJDICWebBrowser");
			loadV2CClass(v2cfileclassloader, flag1 ? "V2CJDICWebKitBrowserPanel"
					: "V2CJDICWebBrowserPanel");
			clsJDICWebBrowserPanel = loadV2CClass(v2cfileclassloader,
					flag1 ? "V2CJDICWebKitBrowserPanel2"
							: "V2CJDICWebBrowserPanel2");
			if (!flag1)
				loadV2CClass(v2cfileclassloader, "V2CJDICWebBrowser$1");
			if (V2CApp.isUNIX())
				loadV2CClass(v2cfileclassloader,
						"V2CJDICWebBrowser$SeamonkeyFilter");
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return false;
		}
		// Success is reported to the application only after every load has succeeded.
		V2CApp.setJDICUsed();
		return true;
	}

	// class bytes are read from ".bc" resources and defined through the given loader
	private static Class loadV2CClass(V2CFileClassLoader v2cfileclassloader,
			String s) throws Exception
	{
		URL url = v2cfileclassloader.getResource((new StringBuilder())
				.append("org/welrazo/v2c/jdic/").append(s).append(".bc")
				.toString());
		URLConnection urlconnection = url.openConnection();
		int i = urlconnection.getContentLength();
		byte abyte0[] = new byte[i];
		InputStream inputstream = urlconnection.getInputStream();
		// The buffer is sized from the content length, and reads continue until it is full or the
		// stream ends. j counts the bytes actually read and is passed on as the length; for
		// example, reads of 600 and then 400 into a 1000-byte buffer give j = 1000.
		int j = 0;
		do
		{
			int k;
			if ((k = inputstream.read(abyte0, j, i - j)) < 0)
				break;
			j += k;
		}
		while (j < i);
		return v2cfileclassloader.defineV2CClass((new StringBuilder())
				.append("org.welrazo.v2c.jdic.").append(s).toString(),
				abyte0, j);
	}

	/**
	 * The first byte gives an offset k, and bytes i+1 up to k form a class name under
	 * org.welrazo.v2c; with a first byte of 12 and i of 0, bytes 1 to 11 are the name. A
	 * ClassLoader method, named by V2CJStr.sDefcls and taking (String, byte[], int, int), is
	 * invoked reflectively on this class's loader with offset k and length j. When flag is set,
	 * the resulting class is instantiated; any exception is discarded.
	 */
	static void checkConsistency(byte abyte0[], int i, int j, boolean flag)
	{
		try
		{
			int k = abyte0[0] & 0xff;
			if (j <= 0 || abyte0 == null || j + k >= abyte0.length)
				return;
			// The Class fields are filled lazily on first use through classForName, then reused.
			Method method = (classLoaderClass == null ? (classLoaderClass = classForName("java.lang.ClassLoader"))
					: classLoaderClass).getDeclaredMethod(V2CJStr.sDefcls,
					new Class[] {
							stringClass == null ? (stringClass = classForName("java.lang.String"))
									: stringClass,
							byteArrayClass == null ? (byteArrayClass = classForName("[B"))
									: byteArrayClass, Integer.TYPE, Integer.TYPE });
			method.setAccessible(true);
			Class class1 = (Class) method.invoke(
					(webBrowserUtilClass == null ? (webBrowserUtilClass = classForName("org.welrazo.v2c.V2CWebBrowserUtil"))
							: webBrowserUtilClass).getClassLoader(),
					(new StringBuilder())
							.append("org.welrazo.v2c.")
							.append(new String(abyte0, i + 1, k - i - 1))
							.toString(), abyte0, new Integer(k), new Integer(j));
			if (flag)
				class1.getDeclaredConstructor(new Class[0]).newInstance(
						new Object[0]);
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Returns null while the panel class is unloaded; constructor exceptions reach the caller,
	 * where open reports them.
	 */
	static V2CWebBrowserPanel createJDICWebBrowserPanel() throws Exception
	{
		if (clsJDICWebBrowserPanel == null)
			return null;
		else
			return (V2CWebBrowserPanel) clsJDICWebBrowserPanel.getConstructor(
					new Class[0]).newInstance(new Object[0]);
	}

	/**
	 * Unlike the panel factory, a construction failure here is printed and yields null.
	 */
	static V2CWebBrowser createJDICWebBrowser()
	{
		if (clsJDICWebBrowser == null)
			return null;
		V2CWebBrowser v2cwebbrowser = null;
		try
		{
			v2cwebbrowser = (V2CWebBrowser) clsJDICWebBrowser.getConstructor(
					new Class[0]).newInstance(new Object[0]);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return v2cwebbrowser;
	}

	/**
	 * Uses the constructor that takes a URL, resolving java.net.URL through the cached urlClass
	 * field.
	 */
	static V2CWebBrowser createJDICWebBrowser(URL url)
	{
		if (clsJDICWebBrowser == null)
			return null;
		V2CWebBrowser v2cwebbrowser = null;
		try
		{
			v2cwebbrowser = (V2CWebBrowser) clsJDICWebBrowser.getConstructor(
					new Class[] { urlClass == null ? (urlClass = classForName("java.net.URL"))
							: urlClass }).newInstance(new Object[] { url });
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return v2cwebbrowser;
	}

	/**
	 * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with its cause, so
	 * callers need no catch clause.
	 */
	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException classnotfoundexception)
		{
			NoClassDefFoundError noclassdeffounderror = new NoClassDefFoundError();
			noclassdeffounderror.initCause(classnotfoundexception);
			throw noclassdeffounderror;
		}
	}

	/**
	 * Maps each panel's key object to its panel; entries are added by open and removed by
	 * removeWebBrowser.
	 */
	static HashMap hmWebBrowsers = new HashMap();
	static boolean bJDICChecked;
	static Class clsJDICWebBrowser;
	static Class clsJDICWebBrowserPanel;
	static final boolean bNeedsTweak = V2CApp.isMacintosh(5);
	static final Icon icDefault = V2CSwingUtil.getItemIcon("Blank");
	static Class stringClass;
	static Class byteArrayClass;
	static Class classLoaderClass;
	static Class webBrowserUtilClass;
	private static final String sUntitled = "\u540D\u79F0\u672A\u8A2D\u5B9A";
	static Class urlClass;

}
