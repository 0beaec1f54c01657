package org.welrazo.v2c;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

/**
 * The start class: java -jar v2c.jar [DIR] or java -cp ... org.welrazo.v2c.V2CLauncher [DIR].
 * It also answers how V2C was started and where its jar lies. V2C is started by the java command,
 * never by a native launcher, so nothing here comes from launcher settings: the folder choice is
 * kept in v2cdir.txt beside the jar, and memory and VM arguments go on the java command line.
 */
public class V2CLauncher
{
	/**
	 * The file V2CLocalFileHandler.getV2CDirTxt reads from the jar folder.
	 */
	private static final String sV2CDirFName = "v2cdir.txt";

	private static boolean bUseDLVerNext;

	public static void main(String[] args)
	{
		V2CApp.startApp(args);
	}

	/**
	 * False: main was entered from the java command, not from a native launcher.
	 */
	static boolean startedByLauncher()
	{
		return false;
	}

	/**
	 * The java command sets sun.java.command; a VM created through the invocation API has none.
	 */
	static boolean getStartedByInvocationAPI()
	{
		return System.getProperty("sun.java.command") == null;
	}

	/**
	 * Where this class was loaded from: the jar, or the class folder. Null when unknown.
	 */
	static URL getJarFileURL()
	{
		CodeSource cs = V2CLauncher.class.getProtectionDomain().getCodeSource();
		return (cs != null) ? cs.getLocation() : null;
	}

	/**
	 * Null unless the code source is a local file or folder.
	 */
	private static File getJarFile()
	{
		URL url = getJarFileURL();
		if (url == null || !url.getProtocol().equals("file"))
			return null;
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The folder holding the jar; when run from a class folder, that folder itself.
	 */
	static File getJarDir()
	{
		File f = getJarFile();
		if (f == null)
			return null;
		return f.isDirectory() ? f : f.getParentFile();
	}

	/**
	 * Started by java, the application is where its jar lies.
	 */
	static File getApplicationDir()
	{
		return getJarDir();
	}

	/**
	 * Null when there is no jar folder, or when the file is missing and bEvenIfMissing is false.
	 */
	static String getAbsolutePathInJarDir(String sName, boolean bEvenIfMissing)
	{
		File dir = getJarDir();
		if (dir == null)
			return null;
		File f = new File(dir, sName);
		return (bEvenIfMissing || f.exists()) ? f.getAbsolutePath() : null;
	}

	/**
	 * True when the running JRE lies inside the application folder.
	 */
	static boolean isPrivateJRE()
	{
		File app = getApplicationDir();
		if (app == null)
			return false;
		app = app.getAbsoluteFile();
		for (File f = new File(System.getProperty("java.home")).getAbsoluteFile(); f != null; f = f.getParentFile()) {
			if (f.equals(app))
				return true;
		}
		return false;
	}

	// No native launcher: no version, architecture or java command of one.

	static String getLauncherVersion()
	{
		return null;
	}

	static String getLauncherArch()
	{
		return null;
	}

	static String getLauncherJavaCmd()
	{
		return null;
	}

	/**
	 * The folder choice for the next start, as V2CDirectorySP gives it: "" for the home default,
	 * "." for the jar folder (an empty v2cdir.txt), otherwise the path in v2cdir.txt. Null when
	 * there is no v2cdir.txt.
	 */
	static String getNextV2CDirectory()
	{
		String s = V2CLocalFileHandler.getV2CDirTxt();
		if (s == null)
			return null;
		return (s.length() == 0) ? "." : s;
	}

	/**
	 * The folder getNextV2CDirectory names, as a path; null for the home default.
	 */
	static String getV2CDirectory()
	{
		String s = getNextV2CDirectory();
		if (s == null || s.length() == 0)
			return null;
		if (s.equals(".")) {
			File dir = getApplicationDir();
			return (dir != null) ? dir.getAbsolutePath() : null;
		}
		return s;
	}

	/**
	 * Keeps the folder choice in v2cdir.txt. The memory limit and VM arguments are not kept: the
	 * java command line gives them.
	 */
	static void setV2CArgs(String sDir, int nMaxMemory, String sAuxArgs)
	{
		saveV2CDirTxt(sDir);
	}

	static void setV2CArgs(String sDir, int nMaxMemory, boolean b)
	{
		saveV2CDirTxt(sDir);
	}

	/**
	 * "" removes v2cdir.txt, "." leaves it empty, anything else is written as the path.
	 */
	private static void saveV2CDirTxt(String sDir)
	{
		File dir = getJarDir();
		if (dir == null)
			return;
		File file = new File(dir, sV2CDirFName);
		if (sDir.length() == 0)
			file.delete();
		else
			V2CLocalFileHandler.saveToFile(file, sDir.equals(".") ? "" : sDir);
	}

	/**
	 * No memory limit or VM arguments are kept, so the panel starts from none.
	 */
	static V2CLauncherSP createLauncherSP(boolean b)
	{
		return new V2CLauncherSP(0, null);
	}

	static void setLauncher()
	{
		createLauncherSP(false).showDialog();
	}

	/**
	 * No launcher downloads a new version or starts one, so there is never one waiting; the
	 * choice to use it lasts for this run only.
	 */
	static boolean isNewVersionAvailable()
	{
		return false;
	}

	static boolean getUseDLVerNext()
	{
		return bUseDLVerNext;
	}

	static void setUseDLVerNext(boolean b)
	{
		bUseDLVerNext = b;
	}

	/**
	 * Nothing is downloaded: no launcher would start the new version.
	 */
	static void downloadNewVersion(V2CProperty vRelInfo)
	{
	}

	/**
	 * Nothing is fetched: there is no launcher application bundle to put the icon in.
	 */
	static void getMacIcnsFile(String sLocation)
	{
	}

	/**
	 * Nothing to set: the heap size comes from the java command line.
	 */
	static void setInitialMaxMem()
	{
	}

	/**
	 * Nothing to check at exit or when the board tree gets a separator: there is no launcher.
	 */
	static void lastCheck()
	{
	}

	static void separatorAdded(boolean b)
	{
	}
}
