/*
 * Rewrites image URLs by running script commands, choosing the command by regular expression.
 * Rules are read once from iurlrpl.txt in the user config folder and cached until reload is
 * called. getEntry picks a rule for a URL, and replace runs that rule's command to build a
 * V2CScriptIURContext.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CImageURLReplace
{
	///////////////////////////////////////////////////////////////////////////
	// static エントリの取得 //////////////////////////////////////////////////
	static V2CImageURLReplace[] vlEntries;

	static void reload()
	{
		vlEntries = null;
		getEntries();
	}

	static V2CImageURLReplace getEntry(String url)
	{
		V2CImageURLReplace[] vl = getEntries();
		// The list was reversed after loading, so scanning backwards checks rules in file order
		// and the first matching line wins.
		for(int i = vl.length - 1; i >= 0; i--)
		{
			V2CImageURLReplace xu = vl[i];
			if(xu.find(url)) return xu;
		}

		return null;
	}

	private static V2CImageURLReplace[] getEntries()
	{
		V2CImageURLReplace[] vl;
		if( (vl = vlEntries) != null) return vl;

		BufferedReader in = null;
		ArrayList<V2CImageURLReplace> alp = new ArrayList<V2CImageURLReplace>();
		try
		{
			if((in = V2CLocalFileHandler.getUserConfigReader(
					"iurlrpl.txt", "UTF-8")) != null)
			{
				Pattern pScript = Pattern.compile("\\$\\{?SCRIPT");
				Matcher mMatcher = pScript.matcher("");
				String line;
				while((line = in.readLine()) != null)
				{
					// Skips lines of three characters or fewer, and comment lines starting with
					// ';' or '//'. A rule needs exactly three tab-separated fields: the second
					// must be a valid regex and the third a command starting with $SCRIPT or
					// ${SCRIPT. The first field is not used.
					if(line.length() <= 3) continue;
					if((line.charAt(0) == ';')
						|| (line.charAt(0) == '/' && line.charAt(1) == '/'))
					{
						continue;
					}

					String[] sa = V2CMiscUtil.split(line, '\t', false);
					if(sa == null || sa.length != 3) continue;
					Pattern p = null;
					try {
						p = Pattern.compile(sa[1]);
					} catch(Exception e) {
						// ignore
					}
					if(p == null) continue;

					String sScript = sa[2];
					mMatcher.reset(sScript);
					if(!mMatcher.lookingAt()) continue;

					alp.add(new V2CImageURLReplace(p, sScript));
				}
			}
		}
		catch(IOException e)
		{
			// A read error keeps the rules read so far, and they are cached just like a complete
			// list.
			System.out.println(e.getMessage());
		}
		finally
		{
			V2CLocalFileHandler.closeReader(in);
		}

		Collections.reverse(alp);

		vl = new V2CImageURLReplace[alp.size()];
		alp.toArray(vl);

		return vlEntries = vl;
	}
	// static エントリの取得 //////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	// 以下、インスタンス /////////////////////////////////////////////////////
	final Pattern pURL;
	final String sCommand;
	public V2CImageURLReplace(Pattern pURL, String sCommand)
	{
		this.pURL     = pURL;
		this.sCommand = sCommand;
	}

	boolean find(String href)
	{
		// Matches anywhere in the URL, not only the whole string.
		return pURL.matcher(href).find();
	}

	V2CScriptIURContext replace(String href, V2CThreadAndRes vtar)
	{
		try
		{
			URL urlSource = new URL(href);
			V2CScriptIURContext context = new V2CScriptIURContext();
			Object oResult = V2CExtCommand.execIURCommand(
					sCommand, urlSource, context, vtar, "iurlrpl");
			// A null result from the command returns the context with its URL left unset.
			if(oResult != null) context.setURL(oResult.toString());
			return context;
		}
		catch(Exception e)
		{
			// A malformed URL or a failing command gives null.
			return null;
		}
	}
}
