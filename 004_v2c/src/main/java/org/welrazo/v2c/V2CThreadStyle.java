package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.JTextComponent;

/**
 * Style of the thread view. The static part holds what every view shares: colours, text
 * antialiasing, leading and what the res header shows. An instance is one layout, read from
 * style/ID/style.txt under the data folder or built in ("Default", "Rectangle", the Twitter
 * default and the one-line style). A style file has the parts
 *   <PROPERTY>Name=...</PROPERTY>  <STYLE>rules</STYLE>  <RES class="...">template</RES> ...
 * where the templates are made of DIV and HBOX boxes holding text, SPANs and tags such as
 * RESNUM, NAME, MAIL, TIME, IDSET, MESSAGE. Parts a file leaves out come from the default style.
 */
public class V2CThreadStyle {

	//// shared settings

	static final Object[] olTextAntialias = {
		RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,
		RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,
		RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
		RenderingHints.VALUE_TEXT_ANTIALIAS_GASP,
		RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB,
		RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR,
		RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB,
		RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR };
	static final String[] slTextAntialiasLabel = {
		"デフォルト", "なし", "あり", "GASP", "LCD（HRGB）", "LCD（HBGR）", "LCD（VRGB）", "LCD（VBGR）" };

	/** Style IDs: a letter or digit, then word characters. Callers lock it while they use it. */
	static final Matcher mStyleName = Pattern.compile("\\p{Alnum}\\w*").matcher("");

	static final String sDefaultID = "Default";
	static final String sRectangleID = "Rectangle";
	static final String sStyleFileName = "style.txt";

	private static final String sStyleKey = "ThreadView.Style";
	private static final String sTextAntialiasKey = "ThreadView.TextAntialias";
	private static final String sLeadingKey = "ThreadView.Leading";
	private static final String sAltFontSizeKey = "ThreadView.AltFontSize";
	private static final String sShowIDNumKey = "ThreadView.ShowIDNum";
	private static final String sShowRefCountKey = "ThreadView.ShowRefCount";
	private static final String sShowPostDeviceKey = "ThreadView.ShowPostDevice";
	private static final String sMailPopupKey = "ThreadView.MailPopup";
	private static final String sUseRectangleKey = "ThreadView.UseRectangle";
	private static final String sForegroundKey = "ThreadView.DefaultFG";
	private static final String sBackgroundKey = "ThreadView.DefaultBG";
	private static final String sThreadBGKey = "ThreadView.ThreadPanelBG";
	private static final String sNGReasonKey = "ThreadView.NGReasonFG";

	/** Keys of the colours getDefaultColor gives; index 0 is the default foreground. */
	static final String[] slColorKeys = {
		null,
		"ThreadView.ResNumberFG", sNGReasonKey, "ThreadView.NameFG", "ThreadView.NoNameFG",
		"ThreadView.MailFG", "ThreadView.MailAgeFG", "ThreadView.MailSageFG", "ThreadView.TimeFG",
		"ThreadView.IDFG", "ThreadView.LinkFG", "ThreadView.LinkImageFG", "ThreadView.LinkMovieFG",
		"ThreadView.LinkCheckingFG", "ThreadView.LinkSameBoardFG", "ThreadView.LinkSameBBSFG",
		"ThreadView.LinkOtherBBSFG", "ThreadView.LinkDisabledFG", "ThreadView.LinkCheckedFG" };
	/** Defaults of slColorKeys; -1 is none (the NG reason takes the segment's colour). */
	private static final int[] ilDefaultColors = {
		0x000000,
		0x0000FF, -1, 0x008000, 0x228B22,
		0x0000FF, 0xFF0000, 0x0000FF, 0x606060,
		0x606060, 0x0000FF, 0x8000FF, 0xC000C0,
		0xFF8000, 0x006000, 0x008080,
		0x800080, 0x808080, 0x0080FF };

	static Object oTextAntialias;
	static int nLeading;
	static int nAltFontSize;
	static boolean bShowIDNum, bShowRefCount, bShowPostDevice, bMailPopup;
	static boolean bRectStyle;
	static Color cForeground, cBackground, cThreadBackground;
	static final Color[] clDefaultColor = new Color[slColorKeys.length];
	/** Set by clearFontMetrics: the next checkFontMetrics measures every font again. */
	static boolean bFontMetricsCleared = true;

	/** Loaded styles by ID, "T:" before the ID of Twitter styles. */
	static final HashMap hmStyles = new HashMap();
	static V2CThreadStyle vShortStyle;
	static StyleEntry[] lFolderEntries;

	static {
		V2CProperty prop = V2CApp.getUserProperty();
		int i = prop.getIntInRangeIfExists(sTextAntialiasKey, 0, 0, olTextAntialias.length - 1);
		oTextAntialias = olTextAntialias[i];
		nLeading = prop.getIntInRangeIfExists(sLeadingKey, -1, -1, 20);
		nAltFontSize = prop.getIntInRangeIfExists(sAltFontSizeKey, -1, -1, 50);
		bShowIDNum = prop.getBoolean(sShowIDNumKey, true);
		bShowRefCount = prop.getBoolean(sShowRefCountKey, true);
		bShowPostDevice = prop.getBoolean(sShowPostDeviceKey, true);
		bMailPopup = prop.getBoolean(sMailPopupKey);
		bRectStyle = prop.getBoolean(sUseRectangleKey);
		cForeground = prop.getColor(sForegroundKey, Color.BLACK);
		cBackground = prop.getColor(sBackgroundKey, Color.WHITE);
		cThreadBackground = prop.getColor(sThreadBGKey, null);
		clDefaultColor[0] = cForeground;
		for (i = 1; i < slColorKeys.length; i++) {
			int n = ilDefaultColors[i];
			clDefaultColor[i] = prop.getColor(slColorKeys[i], n >= 0 ? new Color(n) : null);
		}
	}

	/** One line of the style lists; toString is what the lists show. */
	static class StyleEntry {
		final String sID;
		final String sName;

		StyleEntry(String sID, String sName) {
			this.sID = sID;
			this.sName = sName;
		}

		public String toString() {
			return sName;
		}
	}

	//// text

	static Object getTextAntialiasing() {
		return oTextAntialias;
	}

	static void setTextAAHint(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oTextAntialias);
	}

	/** -1 is the leading of each font. */
	static int getLeading() {
		return nLeading;
	}

	/** The alt (AA) font size, -1 when it follows the default size. */
	static int getAltFontSize() {
		return nAltFontSize;
	}

	static boolean isAltSizeFixed() {
		return nAltFontSize > 0;
	}

	/** From the font dialog; true when something changed. */
	static boolean setThreadFontConf(Object oAntialias, int nNewLeading) {
		V2CProperty prop = V2CApp.getUserProperty();
		boolean b = false;
		if (oAntialias != null && oAntialias != oTextAntialias) {
			int i = Arrays.asList(olTextAntialias).indexOf(oAntialias);
			if (i > 0) prop.putInt(sTextAntialiasKey, i);
			else prop.remove(sTextAntialiasKey);
			oTextAntialias = oAntialias;
			b = true;
		}
		if (nNewLeading != nLeading) {
			if (nNewLeading >= 0) prop.putInt(sLeadingKey, nNewLeading);
			else prop.remove(sLeadingKey);
			nLeading = nNewLeading;
			b = true;
		}
		return b;
	}

	static boolean setAltFontSize(int n) {
		if (n <= 0) n = -1;
		if (n == nAltFontSize) return false;
		if (n > 0) V2CApp.getUserProperty().putInt(sAltFontSizeKey, n);
		else V2CApp.getUserProperty().remove(sAltFontSizeKey);
		nAltFontSize = n;
		return true;
	}

	static void clearFontMetrics() {
		bFontMetricsCleared = true;
	}

	//// what the res header shows

	static boolean getShowIDNum() { return bShowIDNum; }

	static boolean getShowRefCount() { return bShowRefCount; }

	static boolean getShowPostDevice() { return bShowPostDevice; }

	/** True when the mail field is shown in a popup rather than in the view. */
	static boolean getMailPopup() { return bMailPopup; }

	/**
	 * These setters return the V2CThreadPanel.requestChange bits a change needs (8: the views lay
	 * out again). With bApply they update the menu and the views themselves.
	 */
	static int setShowIDNum(boolean b, boolean bApply) {
		if (b == bShowIDNum) return 0;
		bShowIDNum = b;
		return saveFlag(sShowIDNumKey, b, true, "ToggleShowIDNum", bApply);
	}

	static int setShowRefCount(boolean b, boolean bApply) {
		if (b == bShowRefCount) return 0;
		bShowRefCount = b;
		return saveFlag(sShowRefCountKey, b, true, "ToggleShowRefCount", bApply);
	}

	static int setShowPostDevice(boolean b, boolean bApply) {
		if (b == bShowPostDevice) return 0;
		bShowPostDevice = b;
		return saveFlag(sShowPostDeviceKey, b, true, "ToggleShowPostDevice", bApply);
	}

	static int setMailPopup(boolean b, boolean bApply) {
		if (b == bMailPopup) return 0;
		bMailPopup = b;
		return saveFlag(sMailPopupKey, b, false, "ToggleMailPopup", bApply);
	}

	private static int saveFlag(String sKey, boolean b, boolean bDefault, String sAction, boolean bApply) {
		V2CApp.getUserProperty().putOrRemoveBoolean(sKey, b, bDefault);
		if (bApply) {
			V2CAction.setSelected(sAction, b);
			V2CThreadPanel.requestChange(8);
		}
		return 8;
	}

	/** Whether the Rectangle style is offered in the style lists. */
	static void setUseRectangle(boolean b) {
		if (b == bRectStyle) return;
		bRectStyle = b;
		V2CApp.getUserProperty().putOrRemoveBoolean(sUseRectangleKey, b, false);
	}

	//// colours

	static Color getDefaultForeground() {
		return cForeground;
	}

	static Color getDefaultBackground() {
		return cBackground;
	}

	/** The background of the thread view, the default background unless set apart. */
	static Color getThreadBackground() {
		return cThreadBackground != null ? cThreadBackground : cBackground;
	}

	/** A colour of slColorKeys; null for an NG reason colour that is not set. */
	static Color getDefaultColor(int i) {
		return clDefaultColor[i];
	}

	static boolean setDefaultForeground(Color c) {
		if (c == null || c.equals(cForeground)) return false;
		cForeground = clDefaultColor[0] = c;
		V2CApp.getUserProperty().putColor(sForegroundKey, c);
		userColorChanged();
		return true;
	}

	static boolean setDefaultBackground(Color c) {
		if (c == null || c.equals(cBackground)) return false;
		cBackground = c;
		V2CApp.getUserProperty().putColor(sBackgroundKey, c);
		userColorChanged();
		return true;
	}

	static void setFBColors(JTextComponent tc) {
		tc.setForeground(cForeground);
		tc.setBackground(cBackground);
		tc.setCaretColor(cForeground);
	}

	static void setInitialColorConfiguration(V2CColorSP sp) {
		for (int i = 1; i < slColorKeys.length; i++)
			sp.setStyleColor(slColorKeys[i], getColorForButton(i));
		sp.setStyleColor(sThreadBGKey, getThreadBackground());
	}

	static void setInitialColorConfiguration(V2CColorSettingPanel sp) {
		for (int i = 1; i < slColorKeys.length; i++)
			sp.setStyleColor(slColorKeys[i], getColorForButton(i));
	}

	/** A colour that is not set shows as the foreground. */
	private static Color getColorForButton(int i) {
		Color c = clDefaultColor[i];
		return c != null ? c : cForeground;
	}

	/** bThreadPanelBG and bNGReason tell whether those two colours are set apart. */
	static void configureDefaultColors(V2CColorSP sp, boolean bThreadPanelBG, boolean bNGReason) {
		Color[] cl = new Color[slColorKeys.length];
		for (int i = 1; i < cl.length; i++) cl[i] = sp.getStyleColor(slColorKeys[i]);
		setDefaultColors(cl, bNGReason);
		Color c = bThreadPanelBG ? sp.getStyleColor(sThreadBGKey) : null;
		if (c == null ? cThreadBackground != null : !c.equals(cThreadBackground)) {
			cThreadBackground = c;
			if (c != null) V2CApp.getUserProperty().putColor(sThreadBGKey, c);
			else V2CApp.getUserProperty().remove(sThreadBGKey);
			userColorChanged();
			V2CThreadPanel.repaintActivePanels();
		}
	}

	static void configureDefaultColors(V2CColorSettingPanel sp, boolean bNGReason) {
		Color[] cl = new Color[slColorKeys.length];
		for (int i = 1; i < cl.length; i++) cl[i] = sp.getStyleColor(slColorKeys[i]);
		setDefaultColors(cl, bNGReason);
	}

	/** A null entry is a colour the panel does not have, which stays as it is. */
	private static void setDefaultColors(Color[] cl, boolean bNGReason) {
		V2CProperty prop = V2CApp.getUserProperty();
		for (int i = 1; i < cl.length; i++) {
			Color c = cl[i];
			boolean bNG = slColorKeys[i].equals(sNGReasonKey);
			if (c == null && !bNG) continue;
			if (bNG && !bNGReason) c = null;
			clDefaultColor[i] = c;
			// A colour equal to its default is not stored.
			int n = ilDefaultColors[i];
			if (c == null || n >= 0 && c.getRGB() == (n | 0xFF000000)) prop.remove(slColorKeys[i]);
			else prop.putColor(slColorKeys[i], c);
		}
	}

	/** Colours given as usc(FG) and usc(BG) are read again by every loaded style. */
	private static void userColorChanged() {
		synchronized (hmStyles) {
			for (Iterator it = hmStyles.values().iterator(); it.hasNext();)
				((V2CThreadStyle)it.next()).userColorChanged0();
			if (vShortStyle != null) vShortStyle.userColorChanged0();
		}
	}

	//// style selection

	/** The style of a thread: set on the thread, by its title, or on its board, BBS or overall. */
	static V2CThreadStyle getStyle(V2CThreadItem ti) {
		return getStyle(getStyleID(ti), ti != null && ti.isTwitter());
	}

	static String getStyleID(V2CThreadItem ti) {
		if (ti == null) return sDefaultID;
		boolean bTwitter = ti.isTwitter();
		V2CProperty[] vpl = ti.getProperty().getProperties();
		String sID = vpl[0].getLocal(sStyleKey);
		if (sID == null && !bTwitter) sID = getStyleIDByTitle(ti);
		// Twitter has no overall setting: it stops at the BBS (index 2).
		int n = bTwitter ? Math.min(vpl.length, 3) : vpl.length;
		for (int i = 1; sID == null && i < n; i++) sID = vpl[i].getLocal(sStyleKey);
		return sID != null ? sID : sDefaultID;
	}

	/** The first title keyword that applies, or null. */
	private static String getStyleIDByTitle(V2CThreadItem ti) {
		String sTitle = ti.getTitle();
		if (sTitle == null) return null;
		V2CStyleByTitleItem[] il = V2CStyleByTitleSet.getStyleByTitleSet(false).getStyleByTitleItemArray();
		if (il == null) return null;
		String sURL = ti.getFormalURLString();
		for (int i = 0; i < il.length; i++) {
			V2CStyleByTitleItem item = il[i];
			if (item.getStyleID() != null && item.checkApply(sURL, sTitle) && item.find(sTitle))
				return item.getStyleID();
		}
		return null;
	}

	/** An unknown ID gives the default style. The same ID gives the same object. */
	static V2CThreadStyle getStyle(String sID, boolean bTwitter) {
		if (sID.equalsIgnoreCase(sDefaultID) || bTwitter && sID.equals(sRectangleID)) sID = sDefaultID;
		String sKey = bTwitter ? "T:" + sID : sID;
		synchronized (hmStyles) {
			V2CThreadStyle vs = (V2CThreadStyle)hmStyles.get(sKey);
			if (vs == null) {
				File fFile = null;
				if (!sID.equals(sDefaultID) && !sID.equals(sRectangleID)) {
					fFile = new File(V2CLocalFileHandler.getResStyleDir(sID), sStyleFileName);
					if (!fFile.isFile()) return getStyle(sDefaultID, bTwitter);
				}
				vs = new V2CThreadStyle(sID, bTwitter, fFile);
				hmStyles.put(sKey, vs);
				vs.load();
			}
			return vs;
		}
	}

	/** The style of the one-line mode. */
	static V2CThreadStyle getShortStyle() {
		synchronized (hmStyles) {
			if (vShortStyle == null) {
				vShortStyle = new V2CThreadStyle("Short", false, null);
				vShortStyle.load();
			}
			return vShortStyle;
		}
	}

	/**
	 * Reads the style of a thread again. Returns the style when the views have to change, null
	 * when nothing was read (a built-in style that is still the one in use).
	 */
	static V2CThreadStyle reload(V2CThreadItem ti, V2CThreadStyle vsPrev) {
		V2CThreadStyle vs = getStyle(ti);
		if (vs != vsPrev) return vs;
		if (vs.fStyleFile == null) return null;
		synchronized (hmStyles) {
			vs.load();
		}
		return vs;
	}

	static void reloadAll() {
		synchronized (hmStyles) {
			for (Iterator it = hmStyles.values().iterator(); it.hasNext();)
				((V2CThreadStyle)it.next()).load();
			if (vShortStyle != null) vShortStyle.load();
		}
	}

	/** After a change of the Twitter display sizes. */
	static void reloadTwitterStyles() {
		synchronized (hmStyles) {
			for (Iterator it = hmStyles.values().iterator(); it.hasNext();) {
				V2CThreadStyle vs = (V2CThreadStyle)it.next();
				if (vs.bTwitter) vs.load();
			}
		}
	}

	static File getStyleFolder(V2CThreadItem ti) {
		return getStyle(ti).fFolder;
	}

	/** The folder of the style the panel shows. */
	static File getStyleFolder(V2CThreadPanel tp) {
		V2CThreadStyle vs = tp.vNormalThreadStyle;
		return (vs != null) ? vs.fFolder : getStyleFolder(tp.getThreadItem());
	}

	static File getStyleFile(V2CThreadItem ti) {
		return getStyle(ti).fStyleFile;
	}

	/**
	 * The styles to choose from: "Default" first with bDefault, Rectangle when it is used (not for
	 * Twitter), then the style folders. bRescan reads the style folder again.
	 */
	static StyleEntry[] createStyleList(boolean bDefault, boolean bRescan, boolean bTwitter) {
		StyleEntry[] lFolder;
		synchronized (hmStyles) {
			if (bRescan || lFolderEntries == null) lFolderEntries = scanStyleFolder();
			lFolder = lFolderEntries;
		}
		ArrayList al = new ArrayList();
		if (bDefault) al.add(new StyleEntry(sDefaultID, sDefaultID));
		if (!bTwitter && bRectStyle) al.add(new StyleEntry(sRectangleID, sRectangleID));
		al.addAll(Arrays.asList(lFolder));
		return (StyleEntry[])al.toArray(new StyleEntry[al.size()]);
	}

	private static StyleEntry[] scanStyleFolder() {
		File[] fl = V2CLocalFileHandler.getResStyleDir().listFiles();
		if (fl == null) return new StyleEntry[0];
		Arrays.sort(fl);
		ArrayList al = new ArrayList();
		for (int i = 0; i < fl.length; i++) {
			String sID = fl[i].getName();
			File f = new File(fl[i], sStyleFileName);
			if (!f.isFile() || sID.equalsIgnoreCase(sDefaultID) || sID.equalsIgnoreCase(sRectangleID))
				continue;
			synchronized (mStyleName) {
				if (!mStyleName.reset(sID).matches()) continue;
			}
			String sText = V2CLocalFileHandler.restoreFromFile(f, "UTF-8");
			String sName = (sText != null) ? (String)parseProperties(sText).get("Name") : null;
			al.add(new StyleEntry(sID, sName != null && sName.length() > 0 ? sName : sID));
		}
		return (StyleEntry[])al.toArray(new StyleEntry[al.size()]);
	}

	/** The style dialog outside the settings window. */
	static void selectStyle() {
		V2CThreadPanel tp = V2CThreadPanel.getActivePanel();
		V2CThreadItem ti = (tp != null) ? tp.getThreadItem() : null;
		boolean bTwitter = ti != null && ti.isTwitter();
		V2CThreadStyleSP sp = new V2CThreadStyleSP(ti, createStyleList(false, true, bTwitter), bTwitter);
		if (sp.showDialog()) V2CThreadPanel.threadStyleSelectionChanged();
	}

	//// one style

	final String sID;
	final boolean bTwitter;
	final File fStyleFile;
	final File fFolder;

	V2CStyleSheet vSheet;
	boolean bPopupDefined;
	boolean bNewResDefined;
	boolean bFixedElement;
	boolean bRecalcOnUpdate;
	boolean bNoAnchoredMargin;
	boolean bNoAnchoredBG;
	Color cFrame;
	V2CSSFont[] flDefault;

	/** index 0 the thread view, 1 popups */
	final V2CResRect[] rrRoot = new V2CResRect[2];
	final V2CResRect[][] rrSelRes = new V2CResRect[2][2];
	/** [popup][new * 2 + NG hidden] */
	final V2CResStyle[][] vrsRes = new V2CResStyle[2][4];
	V2CResStyle[] vrsRefRes;
	V2CResStyle vrsHeader, vrsHeaderEx, vrsFooter, vrsTopBar, vrsBottomBar;
	V2CResStyle vrsBookMark, vrsNewMark, vrsPreviewMark, vrsSeparator;
	final ArrayList alResStyles = new ArrayList();

	private V2CThreadStyle(String sID, boolean bTwitter, File fStyleFile) {
		this.sID = sID;
		this.bTwitter = bTwitter;
		this.fStyleFile = fStyleFile;
		fFolder = (fStyleFile != null) ? fStyleFile.getParentFile() : null;
	}

	V2CResRect getRootRect(boolean bPopup) {
		return (bPopup && !bPopupDefined) ? getDefaultStyle().getRootRect(true) : rrRoot[bPopup ? 1 : 0];
	}

	/** The box drawn under (bOver false) or over the selected res. */
	V2CResRect getSelResRect(boolean bOver, boolean bPopup) {
		if (bPopup && !bPopupDefined) return getDefaultStyle().getSelResRect(bOver, true);
		return rrSelRes[bPopup ? 1 : 0][bOver ? 1 : 0];
	}

	V2CResStyle getResStyle(boolean bNew, boolean bNoNG, boolean bPopup) {
		if (bPopup && !bPopupDefined) return getDefaultStyle().getResStyle(bNew, bNoNG, true);
		return vrsRes[bPopup ? 1 : 0][(bNew ? 2 : 0) + (bNoNG ? 1 : 0)];
	}

	/**
	 * The style of a res drawn inside another. bUseCurrent takes this style's res; otherwise its
	 * REFRES part, or the default style's.
	 */
	V2CResStyle getRefResStyle(boolean bNew, boolean bNoNG, boolean bUseCurrent) {
		if (bUseCurrent) return getResStyle(bNew, bNoNG, false);
		if (vrsRefRes != null) return vrsRefRes[(bNew ? 2 : 0) + (bNoNG ? 1 : 0)];
		V2CThreadStyle vs = getDefaultStyle();
		return (vs != this) ? vs.getRefResStyle(bNew, bNoNG, false) : getResStyle(bNew, bNoNG, false);
	}

	/** Popups have no header, footer or bars. */
	V2CResStyle getHeaderStyle(boolean bPopup) { return bPopup ? null : vrsHeader; }

	V2CResStyle getHeaderExStyle(boolean bPopup) { return bPopup ? null : vrsHeaderEx; }

	V2CResStyle getFooterStyle(boolean bPopup) { return bPopup ? null : vrsFooter; }

	V2CResStyle getTopBarStyle(boolean bPopup) { return bPopup ? null : vrsTopBar; }

	V2CResStyle getBottomBarStyle(boolean bPopup) { return bPopup ? null : vrsBottomBar; }

	V2CResStyle getBookMarkStyle() { return vrsBookMark; }

	V2CResStyle getNewMarkStyle() { return vrsNewMark; }

	V2CResStyle getPreviewMarkStyle() { return vrsPreviewMark; }

	V2CResStyle getSeparatorStyle() { return vrsSeparator; }

	/** The fonts of the thread view's root box. */
	V2CSSFont[] getDefaultSSFont() { return flDefault; }

	V2CSSFont[] getMessageFont() {
		V2CSSFont[] fl = vrsRes[0][0].getMessageFont();
		return fl != null ? fl : flDefault;
	}

	/** Without a NEWRES part new res are marked by a bold number. */
	boolean isNewResStyleDefined() { return bNewResDefined; }

	/** The header, footer or a bar shows counts that change with every update. */
	boolean getRecalcOnUpdate() { return bRecalcOnUpdate; }

	/** Fixed backgrounds and bars rule out scrolling by copying the drawn area. */
	boolean fixedElementExists() { return bFixedElement; }

	boolean getNoAnchoredMargin() { return bNoAnchoredMargin; }

	boolean getNoAnchoredBG() { return bNoAnchoredBG; }

	/** The frame colour of popups. */
	Color getFrameColor() { return cFrame != null ? cFrame : cForeground; }

	void checkFontMetrics(Graphics2D g) {
		boolean bForce = bFontMetricsCleared;
		bFontMetricsCleared = false;
		V2CSSFont.getDefaultFont(g);
		V2CSSFont.calcAllFontMetrics(g, bForce);
	}

	/** An image of the style folder (V2CVariableImage reads through this). */
	BufferedImage readImage(String sName) {
		return (fFolder != null) ? V2CLocalFileHandler.readImage(fFolder, sName) : null;
	}

	private V2CThreadStyle getDefaultStyle() {
		return getStyle(sDefaultID, bTwitter);
	}

	private void userColorChanged0() {
		for (int i = alResStyles.size() - 1; i >= 0; i--)
			((V2CResStyle)alResStyles.get(i)).userColorChanged();
		for (int i = 0; i < 2; i++) {
			if (rrRoot[i] != null) rrRoot[i].userColorChanged();
			for (int j = 0; j < 2; j++)
				if (rrSelRes[i][j] != null) rrSelRes[i][j].userColorChanged();
		}
	}

	//// reading

	private static final Pattern pSection = Pattern.compile(
		"<(PROPERTY|STYLE|HEADEREX|HEADER|FOOTER|TOPBAR|BOTTOMBAR|NEWNGRES|NGRES|NEWRES|REFRES|RES"
		+ "|BOOKMARK|NEWMARK|PREVIEWMARK|SEPARATOR|POPUP)\\b([^>]*)>(.*?)</\\1\\s*>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern pTag =
		Pattern.compile("<(/?)([A-Za-z][A-Za-z0-9]*)([^<>]*?)(/?)>");
	private static final Pattern pAttr =
		Pattern.compile("([A-Za-z][\\w-]*)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

	/** Parts of a style text by upper-case name: { attributes, content }. */
	static HashMap parseSections(String sText) {
		HashMap hm = new HashMap();
		Matcher m = pSection.matcher(sText);
		while (m.find()) {
			String sName = m.group(1).toUpperCase();
			String[] sl = (String[])hm.get(sName);
			// STYLE parts add up; of the others the last one counts.
			if (sName.equals("STYLE") && sl != null) sl[1] = sl[1] + "\n" + m.group(3);
			else hm.put(sName, new String[] { m.group(2), m.group(3) });
		}
		return hm;
	}

	/** "Key=Value" lines of the PROPERTY part. */
	static HashMap parseProperties(String sText) {
		HashMap hm = new HashMap();
		String[] sl = (String[])parseSections(sText).get("PROPERTY");
		if (sl == null) return hm;
		String[] slLine = sl[1].split("\r?\n|\r");
		for (int i = 0; i < slLine.length; i++) {
			int j = slLine[i].indexOf('=');
			if (j > 0) hm.put(slLine[i].substring(0, j).trim(), slLine[i].substring(j + 1).trim());
		}
		return hm;
	}

	/** The built-in text of this style with the parts of the file text (or null) over it. */
	private HashMap readSections(String sText) {
		HashMap hm = parseSections(sBuiltInDefault);
		String sOwn = null;
		if (bTwitter) sOwn = getTwitterText();
		else if (sID.equals(sRectangleID)) sOwn = sBuiltInRectangle;
		else if (vShortStyle == this) sOwn = sBuiltInShort;
		if (sOwn != null) overlay(hm, parseSections(sOwn));
		bPopupDefined = true;
		if (fStyleFile != null) {
			HashMap hmFile = (sText != null) ? parseSections(sText) : new HashMap();
			bPopupDefined = hmFile.containsKey("POPUP");
			// Without a NEWRES part of its own, a new res looks like the file's RES.
			if (hmFile.containsKey("RES") && !hmFile.containsKey("NEWRES")) hm.remove("NEWRES");
			overlay(hm, hmFile);
		}
		return hm;
	}

	private static void overlay(HashMap hm, HashMap hmOver) {
		for (Iterator it = hmOver.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			String[] sl = (String[])hmOver.get(key);
			String[] slBase = (String[])hm.get(key);
			if (key.equals("STYLE") && slBase != null) hm.put(key, new String[] { sl[0], slBase[1] + "\n" + sl[1] });
			else hm.put(key, sl);
		}
	}

	private String getTwitterText() {
		// Sizes of 0 or less leave the fonts as they are.
		int nHead = V2CAbstractThreadPanel.TWITTER_FONTSIZE;
		int nMessage = V2CAbstractThreadPanel.TWITTER_MESSAGEFONTSIZE;
		return "<STYLE>\n"
			+ (nHead > 0 ? ".v2ctwhead, .v2ctwfoot { font-size: " + nHead + "px; }\n" : "")
			+ (nMessage > 0 ? ".v2ctwmsg { font-size: " + nMessage + "px; }\n" : "")
			+ "</STYLE>\n" + sBuiltInTwitter;
	}

	/** Builds every part again, from the file if there is one. */
	void load() {
		String sText = (fStyleFile != null) ? V2CLocalFileHandler.restoreFromFile(fStyleFile, "UTF-8") : null;
		HashMap hm = readSections(sText);
		HashMap hmProp = (sText != null) ? parseProperties(sText) : new HashMap();
		bNoAnchoredMargin = isTrue((String)hmProp.get("NoAnchoredMargin"));
		bNoAnchoredBG = isTrue((String)hmProp.get("NoAnchoredBG"));
		String s = (String)hmProp.get("FrameColor");
		V2CSSColor sc = (s != null) ? V2CSSColor.parseColor(s) : null;
		cFrame = (sc != null) ? sc.getColor() : null;

		V2CStyleSheet vs = new V2CStyleSheet(this);
		String[] sl = (String[])hm.get("STYLE");
		if (sl != null) vs.addRules(sl[1]);
		vSheet = vs;
		bFixedElement = false;
		bRecalcOnUpdate = false;
		alResStyles.clear();
		bNewResDefined = hm.containsKey("NEWRES");

		for (int m = 0; m < 2; m++) {
			boolean bPopup = (m == 1);
			Context cx = createRoot(m, bPopup ? "popuproot" : "root");
			rrSelRes[m][0] = createBox(cx, bPopup ? "popupselres" : "selres");
			rrSelRes[m][1] = createBox(cx, bPopup ? "popupselresover" : "selresover");
			// NEWRES falls back to RES and NEWNGRES to NGRES.
			String[] slPart = { "RES", "NGRES", "NEWRES", "NEWNGRES" };
			for (int i = 0; i < 4; i++) {
				String sPart = slPart[i];
				if (i >= 2 && !hm.containsKey(sPart)) sPart = slPart[i - 2];
				vrsRes[m][i] = buildSection(cx, (String[])hm.get(sPart), sPart, true, false);
			}
			if (bPopup) continue;
			flDefault = cx.flFont;
			sl = (String[])hm.get("REFRES");
			vrsRefRes = null;
			if (sl != null) {
				vrsRefRes = new V2CResStyle[4];
				for (int i = 0; i < 4; i++) vrsRefRes[i] = buildSection(cx, sl, "REFRES", true, false);
			}
			vrsHeader = buildSection(cx, (String[])hm.get("HEADER"), "HEADER", false, true);
			vrsHeaderEx = buildSection(cx, (String[])hm.get("HEADEREX"), "HEADEREX", false, true);
			vrsFooter = buildSection(cx, (String[])hm.get("FOOTER"), "FOOTER", false, true);
			vrsTopBar = buildSection(cx, (String[])hm.get("TOPBAR"), "TOPBAR", false, true);
			vrsBottomBar = buildSection(cx, (String[])hm.get("BOTTOMBAR"), "BOTTOMBAR", false, true);
			vrsBookMark = buildSection(cx, (String[])hm.get("BOOKMARK"), "BOOKMARK", true, false);
			vrsNewMark = buildSection(cx, (String[])hm.get("NEWMARK"), "NEWMARK", true, false);
			vrsPreviewMark = buildSection(cx, (String[])hm.get("PREVIEWMARK"), "PREVIEWMARK", true, false);
			vrsSeparator = buildSection(cx, (String[])hm.get("SEPARATOR"), "SEPARATOR", true, false);
		}
		// Bars stay in place while the rest scrolls.
		if (vrsTopBar != null || vrsBottomBar != null) bFixedElement = true;

		Graphics2D g = V2CAbstractThreadPanel.getBufferGraphics();
		if (g != null) {
			V2CSSFont.calcAllFontMetrics(g, false);
			g.dispose();
		}
	}

	private static boolean isTrue(String s) {
		return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
	}

	/** What a box hands down to what is inside it. */
	private static class Context {
		V2CSSFont[] flFont;
		V2CSSColor scColor;
		boolean bUnderline;
		V2CSSColor scDecColor;
		ArrayList alClasses = new ArrayList();
		ArrayList alIfs = new ArrayList();

		Context copy() {
			Context cx = new Context();
			cx.flFont = flFont;
			cx.scColor = scColor;
			cx.bUnderline = bUnderline;
			cx.scDecColor = scDecColor;
			cx.alClasses = new ArrayList(alClasses);
			cx.alIfs = new ArrayList(alIfs);
			return cx;
		}
	}

	private Context createRoot(int m, String sClass) {
		V2CStyleSheet vs = vSheet;
		HashMap hm = vs.getDeclarations("", new String[] { sClass });
		Context cx = new Context();
		V2CSSFont[] flBase = { V2CSSFont.getDefaultFont() };
		vs.flRootFont = flBase;
		cx.flFont = vs.createFonts(hm, flBase);
		vs.flRootFont = cx.flFont;
		V2CSSColor sc = vs.getColor(hm, "color");
		cx.scColor = (sc != null) ? sc : new V2CSSColor(V2CSSColor.FG);
		V2CResRect r = new V2CResRect();
		vs.flFont = cx.flFont;
		vs.setRectProperties(r, hm, cx.scColor);
		rrRoot[m] = r;
		return cx;
	}

	/** A box of the rules of one class, such as the selected res. */
	private V2CResRect createBox(Context cx, String sClass) {
		V2CResRect r = new V2CResRect();
		vSheet.flFont = cx.flFont;
		vSheet.setRectProperties(r, vSheet.getDeclarations("", new String[] { sClass }), cx.scColor);
		return r;
	}

	/** A template node: a tag with attributes and children, or a text. */
	private static class Node {
		final String sTag;
		final HashMap hmAttr;
		final String sText;
		final ArrayList alChildren = new ArrayList();

		Node(String sTag, HashMap hmAttr, String sText) {
			this.sTag = sTag;
			this.hmAttr = hmAttr;
			this.sText = sText;
		}

		String[] getClasses() {
			String s = (hmAttr != null) ? (String)hmAttr.get("class") : null;
			return (s != null) ? s.trim().split("\\s+") : new String[0];
		}

		boolean isBlock() {
			return sTag != null && (sTag.equals("DIV") || sTag.equals("HBOX"));
		}

		boolean hasBlock() {
			for (int i = alChildren.size() - 1; i >= 0; i--)
				if (((Node)alChildren.get(i)).isBlock()) return true;
			return false;
		}
	}

	static HashMap parseAttributes(String s) {
		HashMap hm = new HashMap();
		Matcher m = pAttr.matcher(s);
		while (m.find()) {
			String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			hm.put(m.group(1).toLowerCase(), v != null ? v : "");
		}
		return hm;
	}

	/** DIV, HBOX and SPAN hold children; other tags stand alone. A stray end tag is ignored. */
	static Node parseTemplate(String sAttr, String sContent, String sTag) {
		Node nRoot = new Node(sTag, parseAttributes(sAttr), null);
		ArrayList alStack = new ArrayList();
		alStack.add(nRoot);
		Matcher m = pTag.matcher(sContent);
		int nPos = 0;
		while (true) {
			boolean bFound = m.find();
			int nEnd = bFound ? m.start() : sContent.length();
			Node nTop = (Node)alStack.get(alStack.size() - 1);
			if (nEnd > nPos) nTop.alChildren.add(new Node(null, null, sContent.substring(nPos, nEnd)));
			if (!bFound) break;
			nPos = m.end();
			String sName = m.group(2).toUpperCase();
			boolean bContainer = sName.equals("DIV") || sName.equals("HBOX") || sName.equals("SPAN");
			if (m.group(1).length() > 0) {
				for (int i = alStack.size() - 1; i > 0; i--) {
					if (((Node)alStack.get(i)).sTag.equals(sName)) {
						while (alStack.size() > i) alStack.remove(alStack.size() - 1);
						break;
					}
				}
				continue;
			}
			Node n = new Node(sName, parseAttributes(m.group(3)), null);
			nTop.alChildren.add(n);
			if (bContainer && m.group(4).length() == 0) alStack.add(n);
		}
		return nRoot;
	}

	/** Flags of one part while it is built. */
	private static class Build {
		V2CHeaderTextSegment tsMessage;
		boolean bCheckBox;
		boolean bThumbnail;
		boolean bThumbnailBeforeMessage;
	}

	/**
	 * A part as a V2CResStyle. An absent or empty part gives null unless bAlways; bCounts marks
	 * the style to lay out again on updates when it shows res counts.
	 */
	private V2CResStyle buildSection(Context cx, String[] sl, String sTag, boolean bAlways, boolean bCounts) {
		if (sl == null) sl = new String[] { "", "" };
		Node n = parseTemplate(sl[0], sl[1], sTag);
		Build b = new Build();
		V2CResRect r = buildBlock(n, cx, b, true);
		if (r == null) {
			if (!bAlways) return null;
			r = new V2CResRect(new V2CResRect[0], true);
		}
		V2CResStyle vrs = new V2CResStyle(r, b.tsMessage);
		vrs.setTagFlags(b.bCheckBox, b.bThumbnail);
		vrs.setThumbnailBeforeMessage(b.bThumbnailBeforeMessage);
		vrs.propagateParameters(true);
		vrs.checkOverflow();
		vrs.checkAutoMargin(true);
		if (Arrays.asList(n.getClasses()).contains("hover")) vrs.setHover();
		if (bCounts && containsCounts(r)) bRecalcOnUpdate = true;
		alResStyles.add(vrs);
		return vrs;
	}

	private static boolean containsCounts(V2CResRect r) {
		V2CResRect[] rl = r.getResRects();
		if (rl != null) {
			for (int i = 0; i < rl.length; i++) if (containsCounts(rl[i])) return true;
			return false;
		}
		V2CHeaderTextSegment[] tsl = r.getResElements();
		for (int i = 0; tsl != null && i < tsl.length; i++) {
			int nSub = tsl[i].getSubType();
			if (tsl[i].getType() == V2CTextSegment.MASK_SKINTAG
			    && nSub >= V2CTextSegment.SKINTAG_ALLRESCOUNT && nSub <= V2CTextSegment.SKINTAG_SIZEKB)
				return true;
		}
		return false;
	}

	/**
	 * A box: a leaf of segments when it holds no box, else a column (a row for HBOX) of boxes,
	 * where loose text between boxes makes boxes of its own. bTop is the part itself, which is
	 * always a column. Null for a part with nothing in it.
	 */
	private V2CResRect buildBlock(Node n, Context cxParent, Build b, boolean bTop) {
		V2CStyleSheet vs = vSheet;
		String[] slClass = n.getClasses();
		HashMap hm = vs.getDeclarations(n.sTag, slClass);
		Context cx = inherit(cxParent, hm);
		V2CResRect r;
		if (!bTop && !n.hasBlock()) {
			ArrayList al = new ArrayList();
			addInline(n.alChildren, cx, b, al);
			r = new V2CResRect(trimSegments(al));
		} else {
			ArrayList alRects = new ArrayList();
			ArrayList alLoose = new ArrayList();
			for (int i = 0, nSize = n.alChildren.size(); i <= nSize; i++) {
				Node c = (i < nSize) ? (Node)n.alChildren.get(i) : null;
				if (c != null && !c.isBlock()) {
					alLoose.add(c);
					continue;
				}
				if (alLoose.size() > 0) {
					ArrayList al = new ArrayList();
					addInline(alLoose, cx, b, al);
					V2CHeaderTextSegment[] tsl = trimSegments(al);
					if (tsl.length > 0) alRects.add(new V2CResRect(tsl));
					alLoose.clear();
				}
				if (c != null) alRects.add(buildBlock(c, cx, b, false));
			}
			if (bTop && alRects.size() == 0) return null;
			r = new V2CResRect((V2CResRect[])alRects.toArray(new V2CResRect[alRects.size()]),
			                   bTop || !n.sTag.equals("HBOX"));
		}
		vs.flFont = cx.flFont;
		vs.setRectProperties(r, hm, cx.scColor);
		for (int i = 0; i < slClass.length; i++) {
			String s = slClass[i];
			if (s.equals("thumbnail")) r.setThumbnail();
			else if (s.equals("refcount")) r.setRefCount();
			else if (s.equals("time")) r.setTime(true);
			else if (s.equals("notime")) r.setTime(false);
			else if (s.equals("rtb")) r.setRTB();
		}
		return r;
	}

	/** Fonts, colour and decoration of an element over those of its parent. */
	private Context inherit(Context cxParent, HashMap hm) {
		Context cx = cxParent.copy();
		cx.flFont = vSheet.createFonts(hm, cxParent.flFont);
		V2CSSColor sc = vSheet.getColor(hm, "color");
		if (sc != null) cx.scColor = sc;
		String s = (String)hm.get("text-decoration");
		if (s != null) cx.bUnderline = s.indexOf("underline") >= 0;
		sc = vSheet.getColor(hm, "text-decoration-color");
		if (sc != null) cx.scDecColor = sc;
		return cx;
	}

	/** Drops the spaces at both ends of a leaf and texts that become empty. */
	private static V2CHeaderTextSegment[] trimSegments(ArrayList al) {
		for (int k = 0; k < 2; k++) {
			boolean bFirst = (k == 0);
			while (al.size() > 0) {
				int i = bFirst ? 0 : al.size() - 1;
				V2CHeaderTextSegment ts = (V2CHeaderTextSegment)al.get(i);
				if (ts.getType() != V2CTextSegment.MASK_NORMAL || ts.getClass() != V2CMessageHeaderNormalTextSegment.class)
					break;
				String s = ts.sSegment;
				s = bFirst ? s.replaceAll("^\\s+", "") : s.replaceAll("\\s+$", "");
				if (s.length() > 0) {
					ts.setString(s);
					break;
				}
				al.remove(i);
			}
		}
		return (V2CHeaderTextSegment[])al.toArray(new V2CHeaderTextSegment[al.size()]);
	}

	private static final String[] slTypeTags = {
		"RESNUM", "NUMBER", "REFCOUNT", "USERNAME", "NAME", "MAIL", "TIME", "STOCK", "IDLABEL", "ID",
		"IDNUM", "POSTDEVICE", "BE", "PROFILE", "AUX", "NGREASON", "AVATAR", "THUMBNAIL", "RESNOTE",
		"INNERRES", "MESSAGE" };
	private static final int[] ilTypes = {
		V2CTextSegment.MASK_RESNUM, V2CTextSegment.MASK_RESNUM, V2CTextSegment.MASK_REFCOUNT,
		V2CTextSegment.MASK_USERNAME, V2CTextSegment.MASK_NAME, V2CTextSegment.MASK_MAIL,
		V2CTextSegment.MASK_TIME, V2CTextSegment.MASK_STOCK, V2CTextSegment.MASK_IDLABEL,
		V2CTextSegment.MASK_ID, V2CTextSegment.MASK_IDNUM, V2CTextSegment.MASK_POSTDEVICE,
		V2CTextSegment.MASK_PROFILE, V2CTextSegment.MASK_PROFILE, V2CTextSegment.MASK_AUX,
		V2CTextSegment.MASK_NGREASON, V2CTextSegment.MASK_SNSAVATAR, V2CTextSegment.MASK_THUMBNAIL,
		V2CTextSegment.MASK_RESNOTE, V2CTextSegment.MASK_INNERRES, V2CTextSegment.MASK_MESSAGE };
	private static final String[] slMiscTags = {
		"RESCHECKBOX", "YUTAI", "PROTECTED", "SOURCE", "PLACE", "INREPLYTO", "RETWEETEDBY",
		"CONTRIBUTORS", "IDAVATAR", "AUXAVATAR" };
	private static final short[] ilMiscTypes = {
		V2CTextSegment.MISC_RESCHECKBOX, V2CTextSegment.MISC_YUTAI, V2CTextSegment.MISC_PROTECTED,
		V2CTextSegment.MISC_SOURCE, V2CTextSegment.MISC_PLACE, V2CTextSegment.MISC_INREPLYTO,
		V2CTextSegment.MISC_RETWEETEDBY, V2CTextSegment.MISC_CONTRIBUTORS,
		V2CTextSegment.MISC_IDAVATAR, V2CTextSegment.MISC_AUXAVATAR };
	private static final String[] slSkinTags = {
		"BBSNAME", "BOARDNAME", "THREADNAME", "ALLRESCOUNT", "GETRESCOUNT", "NEWRESCOUNT",
		"NEWDISPRESCOUNT", "SIZE", "SIZEKB", "SEPARATORTEXT" };

	private static int indexOf(String[] sl, String s) {
		for (int i = 0; i < sl.length; i++) if (sl[i].equals(s)) return i;
		return -1;
	}

	/** The segments of texts, SPANs and tags; an unknown tag is left out. */
	private void addInline(ArrayList alNodes, Context cx, Build b, ArrayList al) {
		for (int k = 0, nSize = alNodes.size(); k < nSize; k++) {
			Node n = (Node)alNodes.get(k);
			if (n.sTag == null) {
				String s = decodeText(n.sText);
				if (s.length() > 0) al.add(createText(s, cx));
				continue;
			}
			String sTag = n.sTag;
			if (sTag.equals("SPAN")) {
				Context cx2 = inherit(cx, vSheet.getDeclarations("SPAN", n.getClasses()));
				String[] sl = n.getClasses();
				for (int i = 0; i < sl.length; i++) cx2.alClasses.add("." + sl[i]);
				String sIf = (String)n.hmAttr.get("if");
				if (sIf != null) cx2.alIfs.addAll(Arrays.asList(sIf.toLowerCase().split("[\\s,]+")));
				addInline(n.alChildren, cx2, b, al);
				continue;
			}
			if (sTag.equals("DIV") || sTag.equals("HBOX")) continue;
			V2CSSFont[] fl = cx.flFont;
			V2CHeaderTextSegment ts;
			int i;
			if (sTag.equals("BR")) {
				ts = new V2CMessageHeaderNormalTextSegment(fl);
			} else if (sTag.equals("IMG")) {
				String sSrc = (String)n.hmAttr.get("src");
				V2CVariableImage vi = V2CVariableImage.readImage(this, sSrc);
				if (vi == null) continue;
				ts = new V2CImageTextSegment(vi, fl, cx.scColor, cx.bUnderline, cx.scDecColor);
			} else if (sTag.equals("IDSET") || sTag.equals("AUXSET")) {
				// " ID:xxx" and " xxx" shown only when the res has them
				boolean bID = sTag.equals("IDSET");
				V2CMessageHeaderNormalTextSegment tsText = createText(bID ? " ID:" : " ", cx);
				if (bID) tsText.setIfID();
				else tsText.setIfAux();
				al.add(tsText);
				ts = new V2CHeaderTextSegment(bID ? V2CTextSegment.MASK_ID : V2CTextSegment.MASK_AUX,
				                              fl, cx.scColor, cx.bUnderline, cx.scDecColor);
			} else if ((i = indexOf(slTypeTags, sTag)) >= 0) {
				int nType = ilTypes[i];
				ts = new V2CHeaderTextSegment(nType, fl, cx.scColor, cx.bUnderline, cx.scDecColor);
				if (nType == V2CTextSegment.MASK_MESSAGE) {
					if (b.tsMessage == null) b.tsMessage = ts;
				} else if (nType == V2CTextSegment.MASK_THUMBNAIL) {
					b.bThumbnail = true;
					if (b.tsMessage == null) b.bThumbnailBeforeMessage = true;
				}
			} else if ((i = indexOf(slMiscTags, sTag)) >= 0) {
				ts = new V2CHeaderTextSegment(V2CTextSegment.MASK_MISC, fl, cx.scColor, cx.bUnderline, cx.scDecColor);
				ts.setSubType(ilMiscTypes[i]);
				if (ilMiscTypes[i] == V2CTextSegment.MISC_RESCHECKBOX) b.bCheckBox = true;
			} else if ((i = indexOf(slSkinTags, sTag)) >= 0) {
				ts = new V2CHeaderTextSegment(V2CTextSegment.MASK_SKINTAG, fl, cx.scColor, cx.bUnderline, cx.scDecColor);
				ts.setSubType((short)(i + 1));
			} else {
				continue;
			}
			al.add(ts);
		}
	}

	/** A text with the conditions of the SPANs around it. */
	private static V2CMessageHeaderNormalTextSegment createText(String s, Context cx) {
		V2CMessageHeaderNormalTextSegment ts =
			new V2CMessageHeaderNormalTextSegment(s, cx.flFont, cx.scColor, cx.bUnderline, cx.scDecColor);
		if (cx.alClasses.size() > 0)
			ts.setClassFlags((String[])cx.alClasses.toArray(new String[cx.alClasses.size()]));
		for (int i = 0, n = cx.alIfs.size(); i < n; i++) {
			String sIf = (String)cx.alIfs.get(i);
			if (sIf.equals("false")) ts.setIfFalse();
			else if (sIf.equals("refcount")) ts.setIfRefCount();
			else if (sIf.equals("stock")) ts.setIfStock();
			else if (sIf.equals("id")) ts.setIfID();
			else if (sIf.equals("idnum")) ts.setIfIDNum();
			else if (sIf.equals("postdevice")) ts.setIfPostDevice();
			else if (sIf.equals("profile")) ts.setIfProfile();
			else if (sIf.equals("yutai")) ts.setIfYutai();
			else if (sIf.equals("aux")) ts.setIfAux();
			else if (sIf.equals("name")) ts.setIfName();
			else if (sIf.equals("inreplyto")) ts.setIfInReplyTo();
			else if (sIf.equals("retweetedby")) ts.setIfRetweetedBy();
			else if (sIf.equals("source")) ts.setIfSource();
			else if (sIf.equals("place")) ts.setIfPlace();
			else if (sIf.equals("contributors")) ts.setIfContributors();
		}
		return ts;
	}

	/** Runs of white space become one space; &lt; &gt; &quot; &nbsp; &amp; are read. */
	static String decodeText(String s) {
		s = s.replaceAll("\\s+", " ");
		if (s.indexOf('&') < 0) return s;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&nbsp;", "\u00a0").replace("&amp;", "&");
	}

	//// built-in styles

	/** The default style; the parts of every other style start from it. */
	static final String sBuiltInDefault =
		"<STYLE>\n"
		+ ".root { padding: 6px 8px 12px 8px; }\n"
		+ ".popuproot { padding: 2px 6px 4px 4px; }\n"
		+ ".selres, .popupselres { background-color: rgba(255,255,0,0.2); }\n"
		+ ".v2chdrex { padding-bottom: 10px; }\n"
		+ ".v2ctitle { color: #FF0000; font-size: large; }\n"
		+ ".v2cres { padding-bottom: 1em; }\n"
		+ ".v2cresmsg { padding-left: 2em; }\n"
		+ ".v2cng { color: #808080; }\n"
		+ ".v2cbkmk, .v2cnewmk, .v2cpvmk { margin: 2px 0; padding: 1px 0; text-align: center; }\n"
		+ ".v2cbkmk { background-color: usc(BookMark); }\n"
		+ ".v2cnewmk { background-color: usc(NewMark); }\n"
		+ ".v2cpvmk { background-color: usc(PreviewMark); }\n"
		+ ".v2csep { margin: 4px 0 8px 0; border-bottom: 1px solid usc(Separator); color: usc(Separator); text-align: center; }\n"
		+ "</STYLE>\n"
		+ "<HEADEREX class=\"v2chdrex\"><DIV class=\"v2ctitle\"><THREADNAME></DIV></HEADEREX>\n"
		+ "<RES class=\"v2cres\">\n"
		+ " <DIV class=\"v2creshead\"><RESNUM> ：<NAME> <MAIL> ：<TIME><IDSET><AUXSET>"
		+ "<SPAN if=\"idnum\"> [<IDNUM>]</SPAN><SPAN if=\"postdevice\"> <POSTDEVICE></SPAN>"
		+ "<SPAN if=\"profile\"> <BE></SPAN><SPAN if=\"refcount\"> (<REFCOUNT>)</SPAN></DIV>\n"
		+ " <DIV class=\"v2cresmsg\"><RESNOTE><MESSAGE><THUMBNAIL><INNERRES></DIV>\n"
		+ "</RES>\n"
		+ "<NGRES class=\"v2cres\"><DIV class=\"v2creshead\"><RESNUM> ：<SPAN class=\"v2cng\">非表示：<NGREASON></SPAN></DIV></NGRES>\n"
		+ "<BOOKMARK class=\"v2cbkmk\"><DIV>ここまで読んだ</DIV></BOOKMARK>\n"
		+ "<NEWMARK class=\"v2cnewmk\"><DIV>ここから新着</DIV></NEWMARK>\n"
		+ "<PREVIEWMARK class=\"v2cpvmk\"><DIV>書き込みプレビュー</DIV></PREVIEWMARK>\n"
		+ "<SEPARATOR class=\"v2csep\"><DIV><SEPARATORTEXT></DIV></SEPARATOR>\n"
		+ "<POPUP></POPUP>\n";

	/** Header and message in rounded boxes of the Rectangle colours (V2CRectBG). */
	static final String sBuiltInRectangle =
		"<STYLE>\n"
		+ ".v2crres { padding-bottom: 8px; }\n"
		+ ".v2crhead { border-radius: 6px 0; padding: 2px 6px; }\n"
		+ ".v2crmsg { border-radius: 0 6px; padding: 6px 6px 6px 2em; }\n"
		+ "</STYLE>\n"
		+ "<RES class=\"v2crres\">\n"
		+ " <DIV class=\"v2crhead\"><RESNUM> ：<NAME> <MAIL> ：<TIME><IDSET><AUXSET>"
		+ "<SPAN if=\"idnum\"> [<IDNUM>]</SPAN><SPAN if=\"postdevice\"> <POSTDEVICE></SPAN>"
		+ "<SPAN if=\"profile\"> <BE></SPAN><SPAN if=\"refcount\"> (<REFCOUNT>)</SPAN></DIV>\n"
		+ " <DIV class=\"v2crmsg\"><RESNOTE><MESSAGE><THUMBNAIL><INNERRES></DIV>\n"
		+ "</RES>\n"
		+ "<NGRES class=\"v2crres\"><DIV class=\"v2crhead\"><RESNUM> ：<SPAN class=\"v2cng\">非表示：<NGREASON></SPAN></DIV></NGRES>\n";

	/** Icon beside name, message and client of a tweet. */
	static final String sBuiltInTwitter =
		"<STYLE>\n"
		+ ".v2ctw { padding-bottom: 6px; }\n"
		+ ".v2ctwicon { width: 1ZW; margin-right: 6px; }\n"
		+ ".v2ctwfoot { color: #808080; }\n"
		+ "</STYLE>\n"
		+ "<RES class=\"v2ctw\"><HBOX>\n"
		+ " <DIV class=\"v2ctwicon\"><AVATAR></DIV>\n"
		+ " <DIV class=\"v2ctwbody\">\n"
		+ "  <DIV class=\"v2ctwhead\"><NAME> <USERNAME> <TIME></DIV>\n"
		+ "  <DIV class=\"v2ctwmsg\"><MESSAGE><THUMBNAIL></DIV>\n"
		+ "  <DIV class=\"v2ctwfoot\"><SPAN if=\"source\">via <SOURCE></SPAN><SPAN if=\"retweetedby\"> RT: <RETWEETEDBY></SPAN></DIV>\n"
		+ " </DIV>\n"
		+ "</HBOX></RES>\n"
		+ "<NGRES class=\"v2ctw\"><DIV class=\"v2ctwhead\"><SPAN class=\"v2cng\">非表示：<NGREASON></SPAN></DIV></NGRES>\n";

	/** One line a res: number and name in a column, then the message. */
	static final String sBuiltInShort =
		"<STYLE>\n"
		+ ".v2cshead { width: 16em; }\n"
		+ "</STYLE>\n"
		+ "<RES><HBOX><DIV class=\"v2cshead\"><RESNUM> <NAME></DIV><DIV><MESSAGE></DIV></HBOX></RES>\n"
		+ "<NGRES><DIV><RESNUM> <SPAN class=\"v2cng\"><NGREASON></SPAN></DIV></NGRES>\n";
}
