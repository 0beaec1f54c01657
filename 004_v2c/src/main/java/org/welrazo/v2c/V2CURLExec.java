package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * URL commands run when a link is used: kind 0 a click on a link, 1 a link popup, 2 a click on a
 * thumbnail. Each kind has its own rule file; a click on a link also takes the URL command table.
 */
public class V2CURLExec
{
	private static final String[] slFileNames = { "URLExec.dat", "URLExec2.dat", "URLExec3.dat" };
	private static final ArrayList[] alCommands = new ArrayList[slFileNames.length];
	private static final Pattern pScript = Pattern.compile("\\$\\{?SCRIPT");

	static synchronized void reloadCommands(int nKind)
	{
		alCommands[nKind] = loadCommands(slFileNames[nKind]);
	}

	/**
	 * Each line is "pattern<TAB>command" or "pattern<TAB>URL replacement<TAB>command". Lines
	 * starting with ';', '\'' or "//", lines of other column counts and patterns that do not
	 * compile are skipped.
	 */
	private static ArrayList loadCommands(String sFileName)
	{
		ArrayList al = new ArrayList();
		BufferedReader br = V2CLocalFileHandler.getUserConfigReader(sFileName, "MS932");
		if (br == null) return al;
		try {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.length() < 3) continue;
				char ch;
				if ((ch = line.charAt(0)) == ';' || ch == '\'' || ch == '/' && line.charAt(1) == '/') continue;
				String[] sa = V2CMiscUtil.split(line, '\t', false);
				if (sa == null || sa.length < 2 || sa.length > 3) continue;
				String sCommand = sa[sa.length - 1];
				if (sa[0].length() == 0 || sCommand.length() == 0) continue;
				V2CURLCommand.add(sa[0], (sa.length == 3) ? sa[1] : null, sCommand, al);
			}
		}
		catch (IOException e) {
			System.out.println(e.getMessage());
		}
		finally {
			V2CLocalFileHandler.closeReader(br);
		}
		return al;
	}

	private static synchronized V2CURLCommand getCommand(String sURL, int nKind)
	{
		ArrayList al = alCommands[nKind];
		if (al == null) al = alCommands[nKind] = loadCommands(slFileNames[nKind]);
		for (int i = 0; i < al.size(); i++) {
			V2CURLCommand urlcmd = (V2CURLCommand)al.get(i);
			if (urlcmd.matches(sURL)) return urlcmd;
		}
		return null;
	}

	/**
	 * Runs the first rule that matches the URL, with the URL rewritten by its replacement, and
	 * returns whether one did. The table is checked before the file for a click on a link.
	 */
	static boolean checkCommand(String sURL, int nKind, V2CAbstractThreadPanel vPanel)
	{
		if (sURL == null) return false;
		V2CURLCommand urlcmd = (nKind == 0) ? V2CURLCommand.getCommand(sURL) : null;
		if (urlcmd == null) urlcmd = getCommand(sURL, nKind);
		if (urlcmd == null) return false;
		execCommand(urlcmd.getCommand(), urlcmd.replaceURL(sURL), vPanel, slFileNames[nKind]);
		return true;
	}

	/**
	 * A $SCRIPT command runs as a link script; any other command runs with $LINK and its
	 * relatives taken from the URL.
	 */
	private static void execCommand(String sCommand, String sURL, V2CAbstractThreadPanel vPanel, String sTitle)
	{
		if (pScript.matcher(sCommand).lookingAt()) {
			V2CExtCommand.execURLCommand(sCommand, sURL, vPanel, sTitle);
			return;
		}
		HashMap hmLinkMap = new HashMap();
		V2CMiscUtil.addToLinkMap(sURL, hmLinkMap);
		V2CMiscUtil.execCommandString(sCommand, null, hmLinkMap, false);
	}
}
