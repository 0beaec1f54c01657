package org.welrazo.v2c;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Face of a font without size: a logical font, a physical font by name or a font from a TrueType
 * file. The named base fonts "Default" (UI), "ThreadDefault" and "ThreadAlt" are kept in the user
 * property under "Font." + name.
 */
public class V2CBaseFont {

	static final int TYPE_LOGICAL = 0;
	static final int TYPE_PHYSICAL = 1;
	static final int TYPE_TTFILE = 2;

	static final String sDefaultName = "Default";
	static final String sThreadDefaultName = "ThreadDefault";
	static final String sThreadAltName = "ThreadAlt";

	private static final String sKeyPrefix = "Font.";
	private static final String sUIScaleKey = "Font.UIScale";
	private static final String sSetUIFontsKey = "Font.SetUIFonts";
	private static final String sSkipJPFontCheckKey = "Font.SkipJPFontCheck";

	/** name → V2CBaseFont; a name without entry is not set */
	static HashMap hmBaseFonts = new HashMap();
	/** font names of fonts created from files */
	static HashSet hsTTFontNames = new HashSet();
	/** UI fonts of the look and feel before scaling, key → Font */
	static HashMap hmOrgUIFonts;

	final int nType;
	final String sName;
	final String sTTFileName;
	final int nTTFontNumber;
	final Font fFont;
	final boolean[] blDispChars;

	public V2CBaseFont(Font f) {
		this(null, isLogicalFamily(f.getFamily()) ? TYPE_LOGICAL : TYPE_PHYSICAL, f, null, 0);
	}

	public V2CBaseFont(String sName, String sFontName) {
		this(sName, isLogicalFamily(sFontName) ? TYPE_LOGICAL : TYPE_PHYSICAL,
		     new Font(sFontName, Font.PLAIN, 1), null, 0);
	}

	public V2CBaseFont(String sName, String sTTFile, int nTTFontNumber) {
		this(sName, TYPE_TTFILE, createFontFromFile(sTTFile, nTTFontNumber), sTTFile, nTTFontNumber);
	}

	private V2CBaseFont(String sName, int nType, Font f, String sTTFile, int nTTFontNumber) {
		// An unreadable font file falls back to the logical Dialog font but keeps its file name.
		if (f == null) f = new Font(Font.DIALOG, Font.PLAIN, 1);
		this.sName = sName;
		this.nType = nType;
		this.sTTFileName = sTTFile;
		this.nTTFontNumber = nTTFontNumber;
		fFont = f.deriveFont(Font.PLAIN, 1f);
		blDispChars = V2CFont.createDispCharArray(fFont);
	}

	private static boolean isLogicalFamily(String s) {
		return s.equals(Font.DIALOG) || s.equals(Font.DIALOG_INPUT) || s.equals(Font.SANS_SERIF)
		    || s.equals(Font.SERIF) || s.equals(Font.MONOSPACED);
	}

	int getType() { return nType; }

	String getTTFileName() { return sTTFileName; }

	int getNTTFontNumber() { return nTTFontNumber; }

	Font getFont() { return fFont; }

	String getFaceName() { return fFont.getFontName(); }

	String getFaceName(Locale l) { return fFont.getFontName(l); }

	String getFamily() { return fFont.getFamily(); }

	Font deriveFont(int nStyle, float fSize) {
		return fFont.deriveFont(nStyle, fSize);
	}

	/** i is an index of V2CFont's table of frequent characters */
	boolean canDisplay(int i) {
		return blDispChars[i];
	}

	//// save and restore

	private V2CPackedPropValue getSaveValue() {
		V2CPackedPropValue ppv = new V2CPackedPropValue();
		ppv.setInt('T', nType);
		if (nType == TYPE_TTFILE) {
			ppv.setString('F', sTTFileName);
			ppv.setInt('I', nTTFontNumber);
		} else {
			ppv.setString('N', fFont.getFontName());
		}
		return ppv;
	}

	private static V2CBaseFont restore(String sName, V2CPackedPropValue ppv) {
		if (ppv.getInt('T') == TYPE_TTFILE) {
			String sFile = ppv.getString('F');
			if (sFile == null || !new File(sFile).isFile()) return null;
			return new V2CBaseFont(sName, sFile, ppv.getInt('I'));
		}
		String sFont = ppv.getString('N');
		return sFont != null ? new V2CBaseFont(sName, sFont) : null;
	}

	/**
	 * Reads the named base fonts at startup. The UI fonts are replaced only when a UI font or a
	 * scale has been chosen; otherwise the look and feel keeps its own.
	 */
	static void restoreBaseFonts() {
		V2CProperty prop = V2CApp.getUserProperty();
		String[] sl = { sDefaultName, sThreadDefaultName, sThreadAltName };
		for (int i = 0; i < sl.length; i++) {
			V2CPackedPropValue ppv = prop.getPackedValue(sKeyPrefix + sl[i]);
			V2CBaseFont bf = (ppv != null) ? restore(sl[i], ppv) : null;
			if (bf != null) hmBaseFonts.put(sl[i], bf);
		}
		if (getSetUIFonts() && (hmBaseFonts.containsKey(sDefaultName) || getUIFontScale() != 0))
			setUIFonts();
	}

	private static void putBaseFont(String sName, V2CBaseFont bf) {
		hmBaseFonts.put(sName, bf);
		V2CApp.getUserProperty().putPackedValue(sKeyPrefix + sName, bf.getSaveValue());
	}

	//// access

	/** "Default" is always there, and "ThreadDefault" (Default until set) too, as the callers
	 * that fall back to it expect; "ThreadAlt" is null until set. */
	static V2CBaseFont getBaseFont(String sName) {
		if (sName.equals(sDefaultName)) return getDefaultBaseFont();
		if (sName.equals(sThreadDefaultName)) return getThreadDefaultBaseFont();
		return (V2CBaseFont)hmBaseFonts.get(sName);
	}

	static V2CBaseFont getDefaultBaseFont() {
		V2CBaseFont bf = (V2CBaseFont)hmBaseFonts.get(sDefaultName);
		if (bf == null) {
			// Where Dialog cannot show Japanese, a physical Japanese font stands in.
			Font f = V2CInitialUIUtil.shouldFindJapaneseFont() ? findJapanesePhysicalFont() : null;
			bf = new V2CBaseFont(f != null ? f : new Font(Font.DIALOG, Font.PLAIN, 1));
			hmBaseFonts.put(sDefaultName, bf);
		}
		return bf;
	}

	static V2CBaseFont getThreadDefaultBaseFont() {
		V2CBaseFont bf = (V2CBaseFont)hmBaseFonts.get(sThreadDefaultName);
		return bf != null ? bf : getDefaultBaseFont();
	}

	/** With bDefault, an unset alt font gives the thread default font. */
	static V2CBaseFont getThreadAltBaseFont(boolean bDefault) {
		V2CBaseFont bf = (V2CBaseFont)hmBaseFonts.get(sThreadAltName);
		return (bf == null && bDefault) ? getThreadDefaultBaseFont() : bf;
	}

	static int getUIFontScale() {
		return V2CApp.getUserProperty().getIntInRangeIfExists(sUIScaleKey, 0, -3, 5);
	}

	/** Without a setting the UI fonts are set except on Macintosh, where the JRE's are kept. */
	static boolean getSetUIFonts() {
		return V2CApp.getUserProperty().getBoolean(sSetUIFontsKey, !V2CApp.isMacintosh());
	}

	/** These look and feels take new UI fonts only at startup. */
	static boolean shouldAvoidFontUIResource() {
		return V2CApp.isMacintosh() || V2CApp.isGTK() || V2CApp.isNimbus();
	}

	static boolean getSkipJPFontCheck() {
		return V2CApp.getUserProperty().getBoolean(sSkipJPFontCheckKey);
	}

	static void setSkipJPFontCheck(boolean b) {
		V2CApp.getUserProperty().putOrRemoveBoolean(sSkipJPFontCheckKey, b, false);
	}

	static boolean isTTFontName(String sFontName) {
		synchronized (hsTTFontNames) {
			return hsTTFontNames.contains(sFontName);
		}
	}

	/** nIndex picks a font of a collection file (.ttc); null if the file cannot be read. */
	static Font createFontFromFile(String sPath, int nIndex) {
		Font[] fl;
		try {
			fl = Font.createFonts(new File(sPath));
		} catch (FontFormatException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		if (nIndex < 0 || nIndex >= fl.length) return null;
		Font f = fl[nIndex];
		synchronized (hsTTFontNames) {
			hsTTFontNames.add(f.getFontName());
		}
		return f;
	}

	/** The first physical font that shows both 'A' and a kanji, or null. */
	static Font findJapanesePhysicalFont() {
		Font[] fl = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		for (int i = 0; i < fl.length; i++) {
			Font f = fl[i];
			if (isLogicalFamily(f.getFamily()) || f.isBold() || f.isItalic()) continue;
			if (f.canDisplay('A') && f.canDisplay('\u4e9c')) return f;
		}
		return null;
	}

	//// UI fonts

	/** Replaces every font of the UI defaults by the default base font at the scaled size. */
	private static void setUIFonts() {
		UIDefaults ud = UIManager.getDefaults();
		if (hmOrgUIFonts == null) {
			hmOrgUIFonts = new HashMap();
			for (Enumeration e = ud.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				Object o = ud.get(key);
				if (o instanceof Font) hmOrgUIFonts.put(key, o);
			}
		}
		V2CBaseFont bf = getDefaultBaseFont();
		// +1 is 1.2 times, e.g. 12 at scale 2 gives 17.28.
		double dScale = Math.pow(1.2, getUIFontScale());
		for (Object key : hmOrgUIFonts.keySet()) {
			Font f = (Font)hmOrgUIFonts.get(key);
			UIManager.put(key, new FontUIResource(bf.deriveFont(f.getStyle(), (float)(f.getSize2D() * dScale))));
		}
	}

	//// dialogs

	/** The dialog of all three fonts. bAllFonts lists every physical font without the Japanese check. */
	static void changeFont(boolean bAllFonts) {
		V2CFontSP sp = new V2CFontSP(V2CSSFont.getDefaultSize(), V2CThreadStyle.getTextAntialiasing(),
		                             bAllFonts || getSkipJPFontCheck());
		// A cancelled font check leaves the panels without their controls.
		if (!V2CBaseFontSP.isFontListReady() || !sp.showDialog()) return;
		applyThreadDefault(sp.getThreadDefaultBaseFontSP());
		applyThreadAlt(sp.getThreadAltBaseFontSP().getSelectedBaseFont(sThreadAltName),
		               sp.getThreadAltBaseFontSP().getAltFontSize());
		V2CBaseFontSP spDefault = sp.getDefaultBaseFontSP();
		applyDefault(spDefault.getSelectedBaseFont(sDefaultName), spDefault.getUIFontScale(),
		             !spDefault.getUseSystemFont());
		V2CApp.setUseSystemAAFontSettings(spDefault.getUseSysAAFontSetting());
	}

	/** The dialog of one named font. */
	static void changeFont(String sName, boolean bForceCreateFontList) {
		boolean bThread = sName.equals(sThreadDefaultName);
		boolean bDefault = sName.equals(sDefaultName);
		V2CBaseFont bf = bThread ? getThreadDefaultBaseFont()
		    : bDefault ? getDefaultBaseFont() : getThreadAltBaseFont(true);
		V2CBaseFontSettingPanel sp = new V2CBaseFontSettingPanel(bf, bDefault,
			bThread ? V2CSSFont.getDefaultSize() : -1, V2CThreadStyle.getTextAntialiasing(),
			bForceCreateFontList || getSkipJPFontCheck());
		if (!sp.showDialog(bThread, sName)) return;
		if (bThread) {
			applyThread(sp.getSelectedBaseFont(sName), sp.getFontSize(), sp.getTextAntialiasing(),
			            sp.getLeading());
		} else if (bDefault) {
			applyDefault(sp.getSelectedBaseFont(sName), sp.getUIFontScale(), !sp.getUseSystemFont());
		} else {
			// This panel only fixes the alt size to 16 or not.
			applyThreadAlt(sp.getSelectedBaseFont(sName), sp.isAltFontSizeFixed() ? 16 : -1);
		}
	}

	private static void applyThreadDefault(V2CBaseFontSP sp) {
		V2CFont.setCheckFontChars(sp.getCheckFontChars(), sp.getCheckPUAChars());
		applyThread(sp.getSelectedBaseFont(sThreadDefaultName), sp.getFontSize(),
		            sp.getTextAntialiasing(), sp.getLeading());
	}

	private static void applyThread(V2CBaseFont bf, int nSize, Object oAntialias, int nLeading) {
		boolean bChanged = false;
		if (bf != null && !isSameFont(bf, (V2CBaseFont)hmBaseFonts.get(sThreadDefaultName))) {
			putBaseFont(sThreadDefaultName, bf);
			bChanged = true;
		}
		if (nSize > 0 && nSize != V2CSSFont.getDefaultSize()) {
			V2CSSFont.setDefaultSize(nSize);
			bChanged = true;
		}
		bChanged |= V2CThreadStyle.setThreadFontConf(oAntialias, nLeading);
		if (bChanged) V2CThreadPanel.notifyDefaultFontChanged();
	}

	private static void applyThreadAlt(V2CBaseFont bf, int nAltSize) {
		boolean bChanged = false;
		if (bf != null && !isSameFont(bf, (V2CBaseFont)hmBaseFonts.get(sThreadAltName))) {
			putBaseFont(sThreadAltName, bf);
			bChanged = true;
		}
		bChanged |= V2CThreadStyle.setAltFontSize(nAltSize);
		if (bChanged) V2CSSFont.altFontChanged();
	}

	private static void applyDefault(V2CBaseFont bf, int nScale, boolean bSetUIFonts) {
		V2CProperty prop = V2CApp.getUserProperty();
		boolean bChanged = false;
		if (bf != null && !isSameFont(bf, (V2CBaseFont)hmBaseFonts.get(sDefaultName))) {
			putBaseFont(sDefaultName, bf);
			V2CFont.baseFontChanged(bf);
			bChanged = true;
		}
		if (nScale != getUIFontScale()) {
			if (nScale != 0) prop.putInt(sUIScaleKey, nScale);
			else prop.remove(sUIScaleKey);
			bChanged = true;
		}
		if (bSetUIFonts != getSetUIFonts()) {
			prop.putBoolean(sSetUIFontsKey, bSetUIFonts);
			bChanged = true;
		}
		// The other look and feels show the new fonts at once; these after a restart.
		if (bChanged && bSetUIFonts && !shouldAvoidFontUIResource()) {
			setUIFonts();
			SwingUtilities.updateComponentTreeUI(V2CMain.v2cMain);
		}
	}

	private static boolean isSameFont(V2CBaseFont bf, V2CBaseFont bfOld) {
		if (bfOld == null || bf.nType != bfOld.nType) return false;
		if (bf.nType == TYPE_TTFILE)
			return bf.sTTFileName.equals(bfOld.sTTFileName) && bf.nTTFontNumber == bfOld.nTTFontNumber;
		return bf.getFaceName().equals(bfOld.getFaceName());
	}
}
