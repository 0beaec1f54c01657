/*
 * Finds out whether Quaqua can be used, installs its look and feel, and then adjusts a few Swing
 * UI defaults. A jar counts as present when the class path mentions "quaqua" or when one of the
 * listed jar names resolves, first in the launcher's jar directory and then in the v2c directory.
 * tryQuaquaLookAndFeel is the entry point. It tries the statically linked QuaquaManager first, and
 * otherwise loads a found jar through V2CFileClassLoader and calls it by reflection. The outcome
 * is kept in static fields: the installed flag, the version, the geometry flag and the class
 * loader. Those fields stay at their defaults until tryQuaquaLookAndFeel has run, so every getter,
 * and setContextClassLoader, depend on it being called first.
 */
package org.welrazo.v2c;

import ch.randelshofer.quaqua.QuaquaManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.DimensionUIResource;

/**
 * Quaqua support class for Mac OS X application.
 *
 * quaqua*.jar がインストールされているかどうかを判断し，
 * その JAR を自前の FileClassLoader でロードして Quaqua Look&Feel を設定する。
 */
public class V2CMacQuaquaSupport {
	// -- for loading quaqua support from quaqua*.jar --
	static final String sKeyPrefix = "Main.";
	/**
	 * Both jar searches walk this array in order and stop at the first name that resolves, so
	 * earlier names take priority.
	 */
	static final String[] slQuaquaJars = {
		"quaqua.jar",
		"quaqua-filechooser-only.jar",
		"quaqua-colorchooser-only.jar",
		"quaqua-menu-only.jar",
		"quaqua-filechooser.jar"
	};
	static final String sQuaquaJNILib = "libquaqua.jnilib";
	static final String sJavaLibraryPathKey = "java.library.path";
	/**
	 * Both readers of this key default to true, and setParameters only removes it or stores false,
	 * so Quaqua stays enabled unless the user has turned it off.
	 */
	static final String sUseQuaquaKey = sKeyPrefix + "UseQuaqua";
	/**
	 * Any stored value other than sJaguar, or no value at all, means panther.
	 * tryQuaquaLookAndFeel1 copies the value into the system property "Quaqua.TabbedPane.design"
	 * before installing the look and feel.
	 */
	static final String sQuaquaTabbedPaneDesignKey = sKeyPrefix + "QuaquaTabbedPaneDesign";
	static final String sPanther = "panther";
	static final String sJaguar = "jaguar";

	/**
	 * Becomes true only after UIManager.setLookAndFeel returns normally on either the class-path
	 * route or the jar route.
	 */
	static boolean bQuaquaInstalled = false;
	/**
	 * Stays null unless the jar route ran and the first line of version.txt begins with a digit.
	 */
	static String sVersion = null;
	static boolean bNeedsGeometryTweak = false;
	/**
	 * insZero and insVM are each created once on first use, and that single instance is then
	 * shared by every component that gets the client property.
	 */
	static Insets insZero;
	static Insets insVM;
	static V2CFileClassLoader vFileClassLoader;

	// Jar がアプリ内にあるかどうかのチェック
	static boolean isQuaquaJarExists() {
		// java Launcher 経由で起動されたなら適用
		if (V2CLauncher.startedByLauncher()) {
			// quaqua*.jar を調べる
			String sPath;
			// When the launcher was used, its jar directory is searched first. If no name resolves
			// there, the search falls through to the v2c directory below.
			for (int i = 0; i < slQuaquaJars.length; i++) {
				sPath = V2CLauncher.getAbsolutePathInJarDir(slQuaquaJars[i], false);
				if (sPath != null)
					return true;
			}
		}
		// v2c Folder を調べる．
		String sPath;
		for (int i = 0; i < slQuaquaJars.length; i++) {
			sPath = V2CLocalFileHandler.getAbsolutePathInV2CDir(slQuaquaJars[i]);
			if (sPath != null)
				return true;
		}
		return false;
	}
	// classpath に quaqua が含まれているかどうかのチェック
	static boolean isClassPathContainsQuaqua() {
		String sClassPath = System.getProperty("java.class.path");
		// This is a plain case-sensitive substring test, so any class path entry whose path
		// contains "quaqua", even a directory, makes it true.
		return (sClassPath != null && sClassPath.indexOf("quaqua") >= 0);
	}
	// Quaqua jar が使えるかどうか，の判定
	static boolean getShowQuaquaSetting() {
		// classpath か JAR の存在でチェックする
		return isClassPathContainsQuaqua() || isQuaquaJarExists();
	}
	// 現在は何もしない
	static void checkJNILib() {
	}

	// Quaqua Look&Feel を使うかどうか
	static boolean getUseQuaqua() {
		// 既定値 true を返す
		return V2CMain.getUserProperty().getBoolean(sUseQuaquaKey, true);
	}
	static String getVersion() {
		return sVersion;
	}
	static void appendQuaquaInfo(final StringBuffer sb) {
		// With sVersion "X" this appends " [Quaqua-X]". With a null or empty version it appends "
		// [Quaqua]". If Quaqua is not installed it appends nothing.
		if (!bQuaquaInstalled) return;
		sb.append(" [Quaqua");
		if (sVersion != null && sVersion.length() > 0) {
			sb.append('-');
			sb.append(sVersion);
		}
		sb.append(']');
	}
	static boolean isTabbedPaneDesignJaguar() {
		// True only when the stored value is exactly sJaguar. A missing key falls back to sPanther
		// and gives false.
		return V2CMain.getUserProperty()
		.get(sQuaquaTabbedPaneDesignKey, sPanther)
		.equals(sJaguar);
	}
	static boolean isQuaquaInstalled() {
		return bQuaquaInstalled;
	}
	static boolean needsGeometryTweak() {
		return bNeedsGeometryTweak;
	}
	static void resetVisualMargin(JComponent component) {
		if (insZero == null)
			insZero = new Insets(0, 0, 0, 0);
		component.putClientProperty("Quaqua.Component.visualMargin", insZero);
	}
	static void setVisualMargin(JComponent component) {
		if (insVM == null)
			insVM = new Insets(1, 1, 1, 1);
		component.putClientProperty("Quaqua.Component.visualMargin", insVM);
	}
	static void setSquareButtonStyle(AbstractButton b) {
		b.putClientProperty("Quaqua.Button.style", "square");
	}

	// 通知された値で変更・削除する
	static void setParameters(
	final boolean bUseDefault,
	final boolean bJaguar) {
		final V2CProperty properties = V2CMain.getUserProperty();
		// Passing true for bUseDefault removes the key, so getUseQuaqua falls back to true.
		// Passing false for bJaguar removes the design key, which means panther.
		if (bUseDefault)
			properties.remove(sUseQuaquaKey);
		else properties.putBoolean(sUseQuaquaKey, false);
		if (bJaguar)
			properties.put(sQuaquaTabbedPaneDesignKey, sJaguar);
		else properties.remove(sQuaquaTabbedPaneDesignKey);
	}

	// Look&Feel として Quaqua を試す
	static void tryQuaquaLookAndFeel() {
		tryQuaquaLookAndFeel1();
		// The UI-default overrides below run only when a Quaqua look and feel was actually
		// installed.
		if (!bQuaquaInstalled) return;
		// Quaqua の独自幾何設定を調べる
		Dimension dimension = UIManager.getDimension("ToolBar.separatorSize");
		// The separator size is read after the look and feel is installed. It is tweaked when the
		// value is missing or wider than 2, and is then forced to 2x2. ScrollBar.width is set to
		// 15 whether or not the tweak happens.
		bNeedsGeometryTweak = (dimension == null || dimension.width > 2);
		// ToolBar セパレータの幅を 2 に変更する．
		if (bNeedsGeometryTweak)
			UIManager.put("ToolBar.separatorSize", new DimensionUIResource(2, 2));
		// ScrollBar の幅を上書き
		UIManager.put("ScrollBar.width", new Integer(15));
	}
	// Quaqua Look&Feel をロードしてみる
	static void tryQuaquaLookAndFeel1() {
		final V2CProperty properties = V2CMain.getUserProperty();
		// Quaqua を使うという設定かどうかのチェック
		if (!properties.getBoolean(sUseQuaquaKey, true))
			return;
		String sJarPath;
		// This route uses the statically imported QuaquaManager, so it only works when Quaqua is
		// on the class path. If it throws, an error dialog is shown and the method falls through
		// to the jar search.
		if (isClassPathContainsQuaqua()) {
			// classpath に quaqua を明記した場合
			System.setProperty(
				"Quaqua.TabbedPane.design",
				properties.get(sQuaquaTabbedPaneDesignKey, sPanther)
			);
			try {
				sJarPath = QuaquaManager.getLookAndFeelClassName();
				if (sJarPath != null && sJarPath.length() > 0) {
					UIManager.setLookAndFeel(sJarPath);
					bQuaquaInstalled = true;
				}
			} catch (Exception exError) {
				V2CSwingUtil.showErrorMessage(
					"Look&Feelの設定中に例外が発生したので\n" +
					"Look&Feelは変更できませんでした。"
				);
			}
			// Returns only on success. After a failure or an empty class name, the jar-file search
			// below is still tried.
			if (bQuaquaInstalled)
				return;
		}
		// JAR がアプリ内にあるかどうかのチェック
		// quaqua の複数の jar を探す．
		sJarPath = null;
		// -- java Launcher 経由で起動されたなら適用 --
		if (V2CLauncher.startedByLauncher()) {
			// quaqua*.jar を調べる
			for (int i = 0; i < slQuaquaJars.length; i++) {
				sJarPath = V2CLauncher.getAbsolutePathInJarDir(slQuaquaJars[i], false);
				if (sJarPath != null)
					break;
			}
		}
		// v2c Folder を調べる．
		if (sJarPath == null)
			for (int i = 0; i < slQuaquaJars.length; i++) {
				sJarPath = V2CLocalFileHandler.getAbsolutePathInV2CDir(slQuaquaJars[i]);
				if (sJarPath != null)
					break;
			}
		// JAR がアプリ内にない場合
		if (sJarPath == null)
			return;
		// Quaqua を有効にする．
		System.setProperty(
			"Quaqua.TabbedPane.design",
			properties.get(sQuaquaTabbedPaneDesignKey, sPanther)
		);
		// The new class loader gets a one-element class path holding just the jar that was found.
		String[] sCP = new String[1];
		sCP[0] = sJarPath;
		try {
			// create a V2CFileClassLoader
			vFileClassLoader = new V2CFileClassLoader(sCP);
			// immediately set the current context ClassLoader
			Thread.currentThread().setContextClassLoader(vFileClassLoader);
			// load QuaquaManager and ask it for the Look&Feel class name
			Class quaquaManagerClass = vFileClassLoader.loadClass("ch.randelshofer.quaqua.QuaquaManager");
			// Reflection is used because this QuaquaManager must come from vFileClassLoader, not
			// from the statically linked class. The null parameter types and null receiver call it
			// as a static no-argument method.
			Method getLookAndFeelClassNameMethod =
				quaquaManagerClass.getDeclaredMethod("getLookAndFeelClassName", (Class[])null);
			Object obj = getLookAndFeelClassNameMethod.invoke(null, (Object[])null);
			// A result that is not a String leaves bQuaquaInstalled false without any message.
			if (obj instanceof String) {
				UIManager.setLookAndFeel((String)obj);
				// set the ClassLoader as the "ClassLoader" key of UIManager.getDefaults()
				UIManager.getDefaults().put("ClassLoader", vFileClassLoader);
				bQuaquaInstalled = true;
				// set the version number
				setVersion(quaquaManagerClass);
			}
		} catch (Exception exInitQuaqua) {
			// A failure here is only printed to the console. The installed flag stays false and
			// the default look and feel remains.
			System.out.println(exInitQuaqua.getMessage());
			exInitQuaqua.printStackTrace();
		}
	}
	// current thread の ContextClassLoader を v2c の
	// ClassLoader に設定する（Quaqua でない場合何もしない）．
	static void setContextClassLoader() {
		if (vFileClassLoader != null)
			Thread.currentThread().setContextClassLoader(vFileClassLoader);
	}
	/* 与えられた Class つまり QuaquaManager の version.txt から
	 バージョンを取得して設定する．
	*/
	static void setVersion(final Class cManager) {
		String sLine = null;
		BufferedReader br = null;
		try {
			// version.txt is resolved relative to the manager class, and only its first line is
			// read, as UTF-8. A read error leaves sLine null.
			br = new BufferedReader(new InputStreamReader(cManager.getResourceAsStream("version.txt"), "UTF-8"));
			sLine = br.readLine();
		} catch (IOException exIO) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException exIO) {
				}
			}
		}
		// version.txt が読めない場合は行うことはない
		if (sLine == null || sLine.length() == 0)
			return;
		// 先頭がアラビア数字で無ければ行うことはない
		char c = sLine.charAt(0);
		// Only lines that start with a digit are taken as versions.
		if (c < '0' || c > '9')
			return;
		// 最初の空白より前を設定する．
		final int nSpace = sLine.indexOf(' ');
		// A line "12 ab" gives sVersion "12". A line with no space, or one starting with a space,
		// is kept whole, but a leading space is already rejected by the digit check.
		if (nSpace > 0)
			sVersion = sLine.substring(0, nSpace);
		else sVersion = sLine;
	}
};
