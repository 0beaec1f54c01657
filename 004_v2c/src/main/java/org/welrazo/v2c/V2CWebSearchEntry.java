/*
 * Holds web search entries, each a label plus a URL template in which the keywords $INPTEXTU,
 * $INPTEXTE and $INPTEXTS become the search text URL-encoded as UTF-8, EUC-JP or MS932. A static
 * list is filled from the user property WebSearch.Entry during class initialization, edited in
 * place by the settings panel and setEntryAt, and written back by saveEntries. applyChanges also
 * stamps V2CWebSearchMenu's config time, so open menus rebuild on their next popup.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public final class V2CWebSearchEntry
{

	public V2CWebSearchEntry(String s, String s1)
	{
		sLabel = V2CMiscUtil.replaceTab2SP(s);
		sURL = s1;
	}

	String getRawURL()
	{
		return sURL;
	}

	String getSearchURL(String s)
	{
		HashMap hashmap = new HashMap();
		hashmap.put("$INPTEXTU", V2CJPConverter.urlEncode(s, "UTF-8"));
		hashmap.put("$INPTEXTE", V2CJPConverter.urlEncode(s, "EUC-JP"));
		hashmap.put("$INPTEXTS", V2CJPConverter.urlEncode(s, "MS932"));
		String s1 = V2CMiscUtil.replaceKeywords(sURL, hashmap);
		return s1;
	}

	/**
	 * The answer is cached in nNeedsInput: replacing every keyword with an empty string changes
	 * the URL only if a keyword is present. For example, "...STR=$INPTEXTE" becomes "...STR=",
	 * which differs, so the result is 2 (needs input); a URL without keywords gives 1.
	 */
	boolean needsSearchWord()
	{
		if (nNeedsInput == 0)
		{
			HashMap hashmap = new HashMap();
			hashmap.put("$INPTEXTU", "");
			hashmap.put("$INPTEXTE", "");
			hashmap.put("$INPTEXTS", "");
			String s = V2CMiscUtil.replaceKeywords(sURL, hashmap);
			nNeedsInput = !sURL.equals(s) ? 2 : 1;
		}
		return nNeedsInput == 2;
	}

	String getLabel()
	{
		return sLabel;
	}

	/**
	 * Combines the same two fields that equals compares, so equal entries hash alike.
	 */
	public int hashCode()
	{
		return sURL.hashCode() + sLabel.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof V2CWebSearchEntry))
		{
			return false;
		}
		else
		{
			V2CWebSearchEntry v2cwebsearchentry = (V2CWebSearchEntry) obj;
			return sURL.equals(v2cwebsearchentry.sURL)
					&& sLabel.equals(v2cwebsearchentry.sLabel);
		}
	}

	public String toString()
	{
		return sLabel;
	}

	/**
	 * Runs from the static initializer. Stored entries with an empty label or a URL failing
	 * checkURL are skipped, and if none remain a single default entry is added.
	 */
	static void restoreEntries()
	{
		V2CPackedPropValue av2cpackedpropvalue[] = V2CApp.getUserProperty()
				.getPackedValueArray("WebSearch.Entry");
		if (av2cpackedpropvalue != null)
		{
			for (int i = 0; i < av2cpackedpropvalue.length; i++)
			{
				V2CPackedPropValue v2cpackedpropvalue = av2cpackedpropvalue[i];
				String s = v2cpackedpropvalue.getString('L');
				String s1 = v2cpackedpropvalue.getString('U');
				if (s == null || s.length() <= 0 || !checkURL(s1))
					continue;
				addEntry(s, s1);
			}

		}
		if (alEntries.size() == 0)
			addEntry(
					"\uFF12\u3061\u3083\u3093\u306D\u308B\u691C\u7D22\uFF08\u4E21\u65B9\u304B\u3089\uFF09",
					"http://find.2ch.net/?BBS=ALL&TYPE=TITLE&STR=$INPTEXTE");
	}

	/**
	 * An empty list removes the property key, so the next restore falls back to the default entry.
	 */
	static void saveEntries()
	{
		ArrayList arraylist = new ArrayList();
		for (int i = 0; i < alEntries.size(); i++)
		{
			V2CWebSearchEntry v2cwebsearchentry = (V2CWebSearchEntry) alEntries
					.get(i);
			V2CPackedPropValue v2cpackedpropvalue = new V2CPackedPropValue();
			v2cpackedpropvalue.setString('L', v2cwebsearchentry.sLabel);
			v2cpackedpropvalue.setString('U', v2cwebsearchentry.sURL);
			arraylist.add(v2cpackedpropvalue);
		}

		V2CProperty v2cproperty = V2CApp.getUserProperty();
		int j = arraylist.size();
		if (j > 0)
			v2cproperty.putPackedValueArray(
					"WebSearch.Entry",
					(V2CPackedPropValue[]) arraylist
							.toArray(new V2CPackedPropValue[j]));
		else
			v2cproperty.remove("WebSearch.Entry");
	}

	static void setWebSearchEntry()
	{
		V2CWebSearchSP v2cwebsearchsp = new V2CWebSearchSP(alEntries);
		if (!v2cwebsearchsp.showDialog())
		{
			return;
		}
		else
		{
			applyChanges();
			return;
		}
	}

	/**
	 * The panel edits alEntries in place.
	 */
	static V2CWebSearchSP getConfPanel()
	{
		return new V2CWebSearchSP(alEntries);
	}

	static void applyChanges()
	{
		saveEntries();
		V2CWebSearchMenu.updateConfigTime();
	}

	static ArrayList getEntries()
	{
		return alEntries;
	}

	/**
	 * A URL must start with "http" and use only the listed ASCII characters; a space or any
	 * non-ASCII character makes it fail, as does null.
	 */
	static boolean checkURL(String s)
	{
		if (s == null)
			return false;
		if (!s.startsWith("http"))
			return false;
		if (!Pattern.matches("[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+", s))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	static void addEntry(String s, String s1)
	{
		alEntries.add(new V2CWebSearchEntry(s, s1));
	}

	/**
	 * Changes the entry object in place, so menus and panels holding it see the new label and URL;
	 * an invalid URL leaves the entry unchanged.
	 */
	static boolean setEntryAt(int i, String s, String s1)
	{
		if (!checkURL(s1))
			return false;
		V2CWebSearchEntry v2cwebsearchentry = (V2CWebSearchEntry) alEntries
				.get(i);
		v2cwebsearchentry.sLabel = s;
		v2cwebsearchentry.sURL = s1;
		return true;
	}

	String sURL;
	String sLabel;
	int nNeedsInput;
	private static final String sWebSearchEntryKey = "WebSearch.Entry";
	private static final int UNCHECKED = 0;
	private static final int NO_INPUT = 1;
	private static final int NEED_INPUT = 2;
	/**
	 * Shared by the menus and the settings panel; it is assigned before restoreEntries runs
	 * because restoring adds to it.
	 */
	private static final ArrayList alEntries;

	static
	{
		alEntries = new ArrayList();
		restoreEntries();
	}
}
