/*
 * Turns either a search entry plus text, or a URL item, into a title and URL pair for the web
 * search list. createItem builds through the private constructor and returns null when the entry
 * needs a search word but the text is empty. The public constructor wraps a URL item and sets
 * bSaveHistory, which also selects the URL item icon in getIcon.
 */
package org.welrazo.v2c;

import javax.swing.Icon;

public final class V2CWebSearchItem
{

	static V2CWebSearchItem createItem(V2CWebSearchEntry v2cwebsearchentry,
			String s)
	{
		if (v2cwebsearchentry == null || s == null)
			return null;
		V2CWebSearchItem v2cwebsearchitem = new V2CWebSearchItem(
				v2cwebsearchentry, s);
		return v2cwebsearchitem.bOK ? v2cwebsearchitem : null;
	}

	private V2CWebSearchItem(V2CWebSearchEntry v2cwebsearchentry, String s)
	{
		bURLButton = false;
		boolean flag = v2cwebsearchentry.needsSearchWord();
		// Leaving bOK false here makes createItem discard the item.
		if (flag && s.length() == 0)
			return;
		sURL = v2cwebsearchentry.getSearchURL(s);
		// The URL was already built from the full text; only the title text is shortened. Text of
		// 10 or more characters keeps its first 9 plus an ellipsis, for example "abcdefghijk"
		// becomes "abcdefghi…".
		if (s.length() >= 10)
			s = (new StringBuilder()).append(s.substring(0, 9)).append('\u2026')
					.toString();
		String s1 = v2cwebsearchentry.getLabel();
		// The search text is shown in the title only for entries that use it.
		if (flag)
			s1 = (new StringBuilder()).append(s).append(" - ").append(s1)
					.toString();
		sTitle = s1;
		bOK = true;
	}

	public V2CWebSearchItem(V2CURLItem v2curlitem, boolean flag)
	{
		sURL = v2curlitem.getURLString();
		sTitle = v2curlitem.getLabel();
		bURLButton = flag;
		bSaveHistory = true;
		bOK = true;
	}

	String getSearchURL()
	{
		return sURL;
	}

	String getTitleString()
	{
		return sTitle;
	}

	Icon getIcon()
	{
		return bSaveHistory ? V2CURLItem.icDefault : V2CWebSearchList.icDefault;
	}

	boolean isURLButton()
	{
		return bURLButton;
	}

	boolean getSaveHistory()
	{
		return bSaveHistory;
	}

	/**
	 * Only URL-button items with a URL compare by URL; every other item equals only itself, and
	 * hashCode matches this by falling back to the identity hash.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!bURLButton || sURL == null
				|| !(obj instanceof V2CWebSearchItem))
		{
			return false;
		}
		else
		{
			V2CWebSearchItem v2cwebsearchitem = (V2CWebSearchItem) obj;
			return v2cwebsearchitem.bURLButton
					&& sURL.equals(v2cwebsearchitem.sURL);
		}
	}

	public int hashCode()
	{
		return bURLButton && sURL != null ? sURL.hashCode() : super.hashCode();
	}

	String sURL;
	String sTitle;
	boolean bURLButton;
	boolean bOK;
	boolean bSaveHistory;
}
