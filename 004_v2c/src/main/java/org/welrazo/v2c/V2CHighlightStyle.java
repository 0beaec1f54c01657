/*
 * Keeps a registry of named highlight styles plus one default style, along with each style's
 * colors and font flags. The registry is a static HashMap filled lazily from a user property
 * array, and restoreStyle is called first by each static accessor that uses it. The first stored
 * entry always becomes the default style, and saveStyle writes the default first and without a
 * name, so the order survives a round trip. applyChanges stamps the change time, saves, and then
 * tells the thread list, thread panel and res labels.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class V2CHighlightStyle
{
	static final String sHighlightStyleKey = "ThreadView.HighlightStyle:";

	static HashMap hmStyles;
	static V2CHighlightStyle vDefaultStyle;
	/**
	 * Milliseconds of the last applyChanges; 0 until the first one.
	 */
	static long lLastChangeTime;

	static long getLastChangeTime ()
	{
		return lLastChangeTime;
	}

	static void setHighlight ()
	{
		// The editor is built on the current styles, and changes are applied and saved only when
		// the dialog is confirmed.
		V2CHighlightStyleSP hssp = new V2CHighlightStyleSP(getStyles());
		if (!hssp.showDialog())
			return;

		applyChanges();
	}

	static V2CHighlightStyleSP getConfPanel ()
	{
		return new V2CHighlightStyleSP(getStyles());
	}

	static void applyChanges ()
	{
		// The change time is set before saving and before the views are told.
		lLastChangeTime = System.currentTimeMillis();

		saveStyle();

		V2CThreadList.threadTitleKeywordChanged();
		V2CThreadPanel.keywordChanged();
		V2CResLabel.highlightStyleChanged();
	}

	static V2CHighlightStyle[] getStyles ()
	{
		restoreStyle();

		// The default style always comes first; the others follow in HashMap order, which is not
		// sorted.
		ArrayList al = new ArrayList();
		al.add(vDefaultStyle);

		Collection col = hmStyles.values();
		for (Iterator ite = col.iterator(); ite.hasNext();) {
			Object o = ite.next();
			// The default style also sits in the map under its name, so it is skipped here to
			// avoid listing it twice.
			if (o == vDefaultStyle)
				continue;
			al.add(o);
		}

		V2CHighlightStyle[] hs = new V2CHighlightStyle[al.size()];
		al.toArray(hs);
		return hs;
	}

	static void restoreStyle ()
	{
		if (hmStyles != null)
			return;

		synchronized (V2CHighlightStyle.class) {
			// Checked again under the lock so that callers racing past the first check load the
			// styles only once.
			if (hmStyles != null)
				return;

			hmStyles = new HashMap();

			V2CPackedPropValue[] ppv = V2CMain.getUserProperty().getPackedValueArray(sHighlightStyleKey);
			if (ppv != null) {
				for (int i = 0; i < ppv.length; i++) {
					V2CHighlightStyle vHC = new V2CHighlightStyle(ppv[i]);
					// The first entry becomes the default whatever name it was saved with, because
					// its name is overwritten with the default name.
					if (i == 0) {
						vDefaultStyle = vHC;
						vHC.bDefault = true;
						vHC.sName = "デフォルト";
					}
					// Entries with a null or empty name are not registered; the first entry always
					// has a name by this point.
					if (vHC.sName != null && vHC.sName.length() > 0)
						hmStyles.put(vHC.sName, vHC);
				}
			}
			// When no array is stored or it is empty, a default style with a yellow background is
			// built instead.
			if (vDefaultStyle == null) {
				vDefaultStyle = new V2CHighlightStyle();
				vDefaultStyle.bDefault = true;
				vDefaultStyle.sName = "デフォルト";
				vDefaultStyle.cBackground = Color.YELLOW;
				vDefaultStyle.bDefined = true;
			}
		}
	}

	static void saveStyle ()
	{
		restoreStyle();

		ArrayList al = new ArrayList();
		// The default style is written without a name because its name is reassigned on load.
		al.add(vDefaultStyle.getSaveValue(false));
		Collection col = hmStyles.values();
		for (Iterator ite = col.iterator(); ite.hasNext();) {
			Object o = ite.next();
			if (!(o instanceof V2CHighlightStyle))
				continue;

			V2CHighlightStyle vHC = (V2CHighlightStyle)o;
			if (vHC == vDefaultStyle)
				continue;
			al.add(vHC.getSaveValue(true));
		}
		V2CPackedPropValue[] ppv = new V2CPackedPropValue[al.size()];
		al.toArray(ppv);
		V2CMain.getUserProperty().putPackedValueArray(sHighlightStyleKey, ppv);
	}

	static V2CHighlightStyle createNewInstance (String sName, Color cForeground, Color cBackground,
			boolean bBold, boolean bItalic, boolean bStrike, boolean bUnderline)
	{
		// Returns null for a null, empty or default name and for a name already in use, so callers
		// must treat null as failure.
		if (sName == null || sName.length() == 0 || sName.equals("デフォルト"))
			return null;

		restoreStyle();

		V2CHighlightStyle vHC = (V2CHighlightStyle)hmStyles.get(sName);
		if (vHC != null)
			return null;

		vHC = new V2CHighlightStyle();
		vHC.sName = sName;
		vHC.cForeground = cForeground;
		vHC.cBackground = cBackground;
		vHC.bBold = bBold;
		vHC.bItalic = bItalic;
		vHC.bStrike = bStrike;
		vHC.bUnderline = bUnderline;

		// Fields are assigned directly here, bypassing the setters, so bDefined must be computed
		// explicitly.
		vHC.checkDefined();

		hmStyles.put(sName, vHC);

		return vHC;
	}

	static boolean remove (V2CHighlightStyle vHC)
	{
		restoreStyle();

		// The default style can never be removed, and a style is removed only if that exact object
		// is registered, looked up by its name.
		if (vHC == null || vHC == vDefaultStyle)
			return false;

		if (!hmStyles.containsValue(vHC))
			return false;

		return hmStyles.remove(vHC.sName) != null;
	}

	static V2CHighlightStyle get (String sName)
	{
		restoreStyle();

		// An empty, null or unknown name yields the default style, so this never returns null once
		// restoreStyle has run.
		V2CHighlightStyle vHC = null;
		if (sName != null && sName.length() > 0)
			vHC = (V2CHighlightStyle)hmStyles.get(sName);

		if (vHC != null)
			return vHC;

		return vDefaultStyle;
	}

	static V2CHighlightStyle getDefault ()
	{
		restoreStyle();
		return vDefaultStyle;
	}

	static String getDefaultName ()
	{
		return "デフォルト";
	}

	static String[] getStyleNames ()
	{
		restoreStyle();

		ArrayList al = new ArrayList();
		al.add(vDefaultStyle);

		Collection col = hmStyles.values();
		for (Iterator ite = col.iterator(); ite.hasNext();) {
			Object o = ite.next();
			if (!(o instanceof V2CHighlightStyle))
				continue;

			V2CHighlightStyle vHC = (V2CHighlightStyle)o;
			if (vHC == vDefaultStyle)
				continue;
			al.add(vHC);
		}

		int nSize = al.size();
		String[] as = new String[nSize];
		for (int i = 0; i < nSize; i++)
			as[i] = ((V2CHighlightStyle)al.get(i)).sName;
		return as;
	}

	String sName;

	Color cForeground;
	Color cBackground;
	boolean bBold;
	boolean bItalic;
	boolean bStrike;
	boolean bUnderline;

	/**
	 * bDefault marks the single default style; bDefined is true when any color or font flag is
	 * set.
	 */
	boolean bDefault;
	boolean bDefined;

	public V2CHighlightStyle ()
	{
	}

	public V2CHighlightStyle (V2CPackedPropValue ppv)
	{
		bBold = ppv.getBoolean('b');
		bItalic = ppv.getBoolean('i');
		bStrike = ppv.getBoolean('s');
		bUnderline = ppv.getBoolean('u');

		cForeground = ppv.getColor('F');
		cBackground = ppv.getColor('B');

		sName = ppv.getString('N');

		checkDefined();
	}

	void checkDefined ()
	{
		// For example, a style with both colors null and all four flags false is undefined;
		// setting only bItalic makes it defined.
		bDefined = (cForeground != null) || (cBackground != null)
			|| bBold || bItalic || bStrike || bUnderline;
	}

	V2CPackedPropValue getSaveValue (boolean bWithName)
	{
		V2CPackedPropValue ppv = new V2CPackedPropValue();

		ppv.setBoolean('b', bBold);
		ppv.setBoolean('i', bItalic);
		ppv.setBoolean('s', bStrike);
		ppv.setBoolean('u', bUnderline);

		ppv.setColor('F', cForeground);
		ppv.setColor('B', cBackground);

		if (bWithName)
			ppv.setString('N', sName);

		return ppv;
	}

	void setForeground (Color cForeground)
	{
		// Null-safe equality check: a repeated value, including null replacing null, returns early
		// without recomputing bDefined.
		if ((cForeground != null)? cForeground.equals(this.cForeground): (this.cForeground == null))
			return;
		this.cForeground = cForeground;
		checkDefined();
	}

	void setBackground (Color cBackground)
	{
		if ((cBackground != null)? cBackground.equals(this.cBackground): (this.cBackground == null))
			return;
		this.cBackground = cBackground;
		checkDefined();
	}

	void setBold (boolean bBold)
	{
		if (bBold == this.bBold)
			return;
		this.bBold = bBold;
		checkDefined();
	}

	void setItalic (boolean bItalic)
	{
		if (bItalic == this.bItalic)
			return;
		this.bItalic = bItalic;
		checkDefined();
	}

	void setStrike (boolean bStrike)
	{
		if (bStrike == this.bStrike)
			return;
		this.bStrike = bStrike;
		checkDefined();
	}

	void setUnderline (boolean bUnderline)
	{
		if (bUnderline == this.bUnderline)
			return;
		this.bUnderline = bUnderline;
		checkDefined();
	}

	String getNotDefaultName ()
	{
		// Null for the default style, so callers that store this name store nothing for the
		// default, and get then maps that back to the default.
		return bDefault? null: sName;
	}

	boolean isDefined ()
	{
		return bDefined;
	}

	String getName ()
	{
		return sName;
	}

	String getDescription ()
	{
		return new StringBuffer().append("スタイル：").append(sName).toString();
	}

	public String toString ()
	{
		return sName;
	}
}
