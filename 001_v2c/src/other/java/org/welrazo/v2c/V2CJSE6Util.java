/*
 * Provides static helpers over Java 6 APIs: file-system space, tab components, system tray,
 * executable flag, network interfaces, desktop browsing and script engines. All tray state lives
 * in the single static vTrayIcon. addTrayIcon sets it and removeTrayIcon clears it; while it is
 * null, the message and state methods do nothing and checkTrayIcon returns false.
 * createScriptAction builds an action, which the three setters at the end then configure.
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
import java.lang.reflect.Field;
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

public class V2CJSE6Util {
	static boolean bAATextPropertySaved;
	static Object oAATextProperty;

	static long[] getFileSystemSpaces(File fPath) {
		// The array order is [total, free, usable] bytes for the partition that holds fPath.
		long[] fsSpaces = new long[3];
		fsSpaces[0] = fPath.getTotalSpace();
		fsSpaces[1] = fPath.getFreeSpace();
		fsSpaces[2] = fPath.getUsableSpace();

		return fsSpaces;
	}

	/**
	 * The key is cached after the first successful reflective lookup. A failed lookup leaves it
	 * null, so the next call tries again.
	 */
	static Object oAATextPropertyKey;

	/** SwingのAA_TEXT_PROPERTY_KEYの値を保存・削除・復元する。 **/
	static void removeAATextProperty(boolean bRemove, boolean bRestore, boolean bClear) {
		Object key = oAATextPropertyKey;
		if (key == null) {
			try {
				/* 内部クラスのフィールドの値を取得する。*/
				Class<?> klass = Class.forName("sun.swing.SwingUtilities2");
				Field field = klass.getField("AA_TEXT_PROPERTY_KEY");
				key = field.get(null);
				oAATextPropertyKey = key;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		if (key != null) {
			UIDefaults defaults = UIManager.getDefaults();
			// Traced by flag: bRemove with bClear saves the current value and puts null. bRemove
			// alone only saves the value, and only the first time. bRestore alone puts the saved
			// value back. bClear alone re-saves the current value without writing. Each write goes
			// to both UIDefaults and the look-and-feel defaults.
			if (!bAATextPropertySaved && bRemove || bClear) {
				bAATextPropertySaved = true;
				/* 既存の値を保存しておく。*/
				oAATextProperty = defaults.get(key);
			}
			if (bRestore || bRemove && bClear) {
				Object value = bRemove ? null : oAATextProperty;
				defaults.put(key, value);
				UIManager.getLookAndFeelDefaults().put(key, value);
			}
		}
	}

	static void setTabComponentAt(JTabbedPane tj, int nIndex, Component c) {
		tj.setTabComponentAt(nIndex, c);
	}

	static Component getTabComponentAt(JTabbedPane tj, int nIndex) {
		return tj.getTabComponentAt(nIndex);
	}

	static V2CTrayIcon vTrayIcon;

	static String addTrayIcon(Image[] ai, boolean bAutoUpdate, MouseListener mouseListener,
			ActionListener actionListener) {
		// getInstance returns null when the JRE has no tray support. This method returns null on
		// success and a user-facing message otherwise, and it clears the field when adding the
		// icon fails.
		vTrayIcon = V2CTrayIcon.getInstance(ai, bAutoUpdate, mouseListener, actionListener);
		if (vTrayIcon == null) {
			return ("JREでTrayIconがサポートされていません。");
		} else if (vTrayIcon.addToSystemTray()) {
			return (null);
		} else {
			vTrayIcon = null;
			return ("Trayにアイコンを追加できませんでした。");
		}
	}

	static void removeTrayIcon() {
		V2CTrayIcon ti = vTrayIcon;
		if (ti != null) {
			// The field is cleared before removal, so even a failed removal leaves the tray state
			// empty and later calls do nothing.
			vTrayIcon = null;
			try {
				ti.removeFromSystemTray();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static boolean checkTrayIcon() {
		return (vTrayIcon != null && vTrayIcon.checkTrayIcon());
	}

	static void displayTrayMessage(String szTitle, String szMessage) {
		if (vTrayIcon != null) {
			vTrayIcon.displayTrayMessage(szTitle, szMessage);
		}
	}

	static void notifyAutoUpdateCheckState(boolean bEnabled, String szTooltip, String szTitle) {
		if (vTrayIcon != null) {
			vTrayIcon.stateChanged(bEnabled, szTooltip, szTitle);
		}
	}

	static boolean setExecutable(File file, boolean bExec) {
		return (file.setExecutable(bExec));
    }

	static boolean isAlwaysOnTopSupported() {
		return Toolkit.getDefaultToolkit().isAlwaysOnTopSupported();
	}

	static void setIconImage(Window window, Image image) {
		window.setIconImage(image);
	}

	static byte[] getHardwareAddress(NetworkInterface ni) {
		try {
			// A null return stands for an interface whose hardware address cannot be read.
			return ni.getHardwareAddress();
		} catch (SocketException e) {
			return null;
		}
	}

	static boolean isLoopback(NetworkInterface ni) {
		try {
			return ni.isLoopback();
		} catch (SocketException e) {
			return false;
		}
	}

	static boolean browse(final String szUrl) {
		// false covers both a platform without Desktop support and any failure, including a
		// malformed URL string.
		if (!Desktop.isDesktopSupported()) {
			return (false);
		}
		Desktop desktop = Desktop.getDesktop();
		try {
			desktop.browse(new URI(szUrl));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static PrivilegedExceptionAction createScriptAction(final String language, final String szScript, Object adapter,
			final ClassLoader loader, final AccessControlContext acc, boolean bUseRhino) throws IllegalArgumentException {
		// Engines are looked up through the given class loader, and the lookup runs with the
		// privileges of acc. Any exception is swallowed, leaving oScriptEngine null.
		final ScriptEngineManager manager = new ScriptEngineManager(loader);
		Object oScriptEngine = null;
		try {
			oScriptEngine = AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return (manager.getEngineByName(language));
				}
			}, acc);
		} catch (Exception e) {
		}

		if (!(oScriptEngine instanceof ScriptEngine)) {
			throw new IllegalArgumentException("スクリプト名 " + language + " のScriptEngineを取得できませんでした。");
		}
		ScriptEngine scriptEngine = ((ScriptEngine) oScriptEngine);

		String szEngineName = scriptEngine.getFactory().getEngineName();
		// An engine whose name mentions neither Rhino nor Nashorn is replaced by the first factory
		// in the manager's list whose name does. If none does, an exception is thrown.
		if (szEngineName == null || (szEngineName.indexOf("Rhino") < 0 && szEngineName.indexOf("Nashorn") < 0)) {
			/* Rhino または Nashorn のエンジンを探す。*/
			scriptEngine = null;

			Object fsList = manager.getEngineFactories();
			int nCnt = ((List<?>) fsList).size();
			for (int i = 0; i < nCnt; i++) {
				Object sef = ((List<?>) fsList).get(i);
				szEngineName = ((ScriptEngineFactory) sef).getEngineName();
				if (szEngineName != null
						&& (szEngineName.indexOf("Rhino") >= 0 || szEngineName.indexOf("Nashorn") >= 0)) {
					scriptEngine = ((ScriptEngineFactory) sef).getScriptEngine();
					break;
				}
			}

			if (scriptEngine == null) {
				throw new IllegalArgumentException("Rhino ScriptEngineを取得できませんでした。");
			}
		}

		CompiledScript s = null;
		// The script is compiled once up front when the engine supports compilation, so syntax
		// errors surface here as an IllegalArgumentException with the engine's message appended.
		// Otherwise s stays null, and V2CEvalScriptAction receives null.
		if (scriptEngine instanceof Compilable) {
			try {
				s = ((Compilable) scriptEngine).compile(szScript);
			} catch (ScriptException se) {
				String szMessage = se.getMessage();
				String szMessage0 = "スクリプトのコンパイルに失敗しました。\n\n";
				if (szMessage != null) {
					szMessage0 = szMessage0 + "\n\n" + szMessage;
				}
				IllegalArgumentException iae = new IllegalArgumentException(szMessage0);
				throw iae;
			}
		}

		return new V2CEvalScriptAction(
			szScript, scriptEngine, s, adapter, bUseRhino, acc
		);
    }

	/**
	 * These setters cast their argument, so they need an action that createScriptAction created.
	 */
	static void setRedirectURL(PrivilegedExceptionAction action, URL url) {
		((V2CEvalScriptAction) action).setRedirectURL(url);
	}

	static void setFormData(PrivilegedExceptionAction action, URL urlFormData, String key, String value) {
		((V2CEvalScriptAction) action).setFormData(urlFormData, key, value);
	}

	static void setInvokeFunction(PrivilegedExceptionAction action, String szExcludeString, Object[] arrayFormData) {
		((V2CEvalScriptAction) action).setInvokeFunction(szExcludeString, arrayFormData);
	}
}
