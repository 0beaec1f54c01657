/*
 * Keeps named color presets, each a packed property value keyed by single characters, in a static
 * map loaded lazily from a user file together with a built-in default preset. A preset is captured
 * from a list of V2CColorSelectButton through their save keys, and restore applies it back,
 * falling back to the default preset for keys it lacks. Most static operations call
 * restoreSettings first; saveAs and delete rewrite the file at once. forgetSettings drops the
 * cache so the next call reloads, and a separate unnamed temporary preset lives outside the map.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class V2CColorSetting implements Comparable {

//----------------------------------------------------------------------------

	static final char chBackground='B';
	static final char chForeground='F';
	static final char chName='N';

	static final char chMailAge='a';
	static final char chBookmark='b';
	static final char chLinkChecked='c';
	static final char chLinkDisabled='d';
	static final char chMailOther='e';
	static final char chLinkImage='g';
	static final char chID='i';
	static final char chLinkSameBoard='j';
	static final char chOtherPopupBG='k';
	static final char chLinkNormal='l';
	static final char chNewMark='m';
	static final char chNoName='n';
	static final char chOtherName='o';
	static final char chSamePopupBG='p';
	static final char chNGReason='q';
	static final char chResNum='r';
	static final char chMailSage='s';
	static final char chTime='t';
	static final char chLinkDownloading='u';
	static final char chThreadViewBG='v';
	static final char chWritePreview='w';
	static final char chLinkOtherBBS='x';
	static final char chLinkMovie='y';
	static final char chLinkSameBBS='z';

	static final char chNewThreadBG='A';
	static final char chGraphCursor='C';
	static final char chGraphCursorFG='D';
	static final char chEvenLineBG='E';
	static final char chGraphGrid='G';
	static final char chNGLineFG='H';
	static final char chGraphNewBoundary='I';
	static final char chGraphInnerBG='J';
	static final char chGraphOuterBG='K';
	static final char chGraphLine='L';
	static final char chGraphRefMark='M';
	static final char chOddLineBG='O';
	static final char chGraphFrame='R';
	static final char chStatusBarFG='S';
	static final char chMemoryGaugeFree='T';
	static final char chMemoryGaugeUsed='U';
	static final char chGraphVelocity='V';

//----------------------------------------------------------------------------

	private static final String sFileName="color.txt";
	/**
	 * Maps preset name to setting; null until restoreSettings runs, after which it holds the
	 * default preset.
	 */
	private static HashMap hmColorSettings;

	static void forgetSettings() {
		hmColorSettings=null;
		csDefault=csTemporary=null;
	}

	static void restoreSettings() {
		// Loads only once until forgetSettings clears the map.
		if (hmColorSettings!=null) return;
		hmColorSettings=new HashMap();

		BufferedReader br=V2CLocalFileHandler.getUserSaveFileReader(sFileName);
		if (br!=null) try {
			String s;
			while ( (s=br.readLine()) != null ) {
				V2CColorSetting cs=new V2CColorSetting(s);
				String sName=cs.getName();
				// Lines without a name are dropped; a later line with the same name replaces an
				// earlier one.
				if ((sName!=null)&&(sName.length()!=0)) hmColorSettings.put(sName,cs);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			V2CLocalFileHandler.closeReader(br);
		}
		// The default is put after the file lines, so a file entry with the default's name is
		// replaced.
		csDefault=new V2CColorSetting(sDefColors);
		hmColorSettings.put(csDefault.getName(),csDefault);
	}

	static void saveSettings() {
		if (hmColorSettings==null) return;
		// A size of 1 means only the default remains, so the file is deleted instead of written.
		if (hmColorSettings.size()==1) {
			File fColors=V2CLocalFileHandler.getUserConfigFile(sFileName);
			if (fColors.exists()) fColors.delete();
			return;
		}
		V2CSaveFile sf=new V2CSaveFile(sFileName);
		BufferedWriter bw=sf.getWriter();
		if (bw==null) return;
		try {
			Iterator it=hmColorSettings.values().iterator();
			while (it.hasNext()) {
				V2CColorSetting cs=(V2CColorSetting)it.next();
				// The built-in default is never written to the file.
				if (cs==csDefault) continue;
				String sSetting=cs.getSaveString();
				if (sSetting==null) continue;
				bw.write(sSetting);
				bw.newLine();
			}
			// setOK is reached only when every line was written without an IOException.
			sf.setOK();
		} catch (IOException e) {e.printStackTrace();
		} finally {V2CLocalFileHandler.closeWriter(bw);}
		sf.replaceTmpFile();
	}

	static V2CColorSetting getTemporary() {return csTemporary;}

	/**
	 * The temporary preset is neither put in the map nor saved to the file.
	 */
	static void saveTemporary(ArrayList al) {
		restoreSettings();
		csTemporary=new V2CColorSetting(null,al);
	}

	static void saveAs(String sName,ArrayList al) {
		restoreSettings();
		// The default's name is refused, and an existing name needs the user's confirmation to
		// overwrite.
		if (sName.equals(csDefault.getName())) {V2CSwingUtil.showErrorMessage("デフォルトは上書きできません。");return;}
		if (hmColorSettings.containsKey(sName)) {
			if (!V2CSwingUtil.showOKCancelWarningDialog(
				new StringBuffer().append('「').append(sName).append("」は既に存在します。\n上書きしますか？").toString()
			)) return;
		}
		V2CColorSetting cs=new V2CColorSetting(sName,al);
		hmColorSettings.put(sName,cs);
		saveSettings();
	}

	static void delete(V2CColorSetting cs) {
		restoreSettings();
		// Compared by identity, so only the loaded default instance is protected.
		if (cs==csDefault) {V2CSwingUtil.showErrorMessage("デフォルトは削除できません。");return;}
		String sName=cs.getName();
		if (hmColorSettings.containsKey(sName)) {
			hmColorSettings.remove(sName);
			saveSettings();
		}
	}

	static V2CColorSetting[] getSettingArray(boolean bIncludeBaseSetting) {
		restoreSettings();
		Map m=hmColorSettings;
		if (!bIncludeBaseSetting) {
			// Returns null, not an empty array, when only the default exists.
			if (m.size()==1) return null;
			m=new HashMap(m);
			m.remove(csDefault.getName());
		}
		V2CColorSetting[] acs=(V2CColorSetting[])
			m.values().toArray(new V2CColorSetting[m.size()]);
		// Sorted by name through compareTo.
		Arrays.sort(acs);
		return acs;
	}

//----------------------------------------------------------------------------

	String sName;
	V2CPackedPropValue ppvColors;
	private static V2CColorSetting csDefault,csTemporary;

	public V2CColorSetting(String sName,ArrayList alComponents) {
		// Initialize setting name
		this.sName=sName;

		// Create a new packed prop value object
		V2CPackedPropValue ppv=ppvColors=new V2CPackedPropValue();
		ppv.setString(chName,sName);

		// Parse values out from the button components
		for (int i=0;i<alComponents.size();i++) {
			V2CColorSelectButton csl=(V2CColorSelectButton)alComponents.get(i);
			// A button with a default that is not overriding leaves its key unset, as do a zero
			// key and a null color.
			if ((csl.hasDefault())&&(!csl.getOverrideDefault())) continue;
			char cSaveKey=csl.getSaveKey();
			Color c=csl.getColor();
			if ((cSaveKey==0)||(c==null)) continue;
			ppv.setColor(cSaveKey,c);
		}
	}

	public V2CColorSetting(String sSetting) {
		V2CPackedPropValue ppv=new V2CPackedPropValue(sSetting);
		sName=ppv.getString(chName);
		ppvColors=ppv;
	}

	String getName() {return sName;}
	Color getColor(char cKey) {return ppvColors.getColor(cKey);}

	String getSaveString() {
		String s=ppvColors.getSaveString();
		return s!=null?s:null;
	}

	/**
	 * Precondition: csDefault is set only by restoreSettings, so it must have run. A key missing
	 * from both this preset and the default clears the override flag and leaves that button's
	 * color unchanged.
	 */
	void restore(ArrayList alComponents) {
		V2CPackedPropValue ppv=ppvColors;
		for (int i=0;i<alComponents.size();i++) {
			V2CColorSelectButton csl=(V2CColorSelectButton)alComponents.get(i);
			char cSaveKey=csl.getSaveKey();
			if (cSaveKey==0) continue;
			boolean bOverride=true;
			Color c=ppv.getColor(cSaveKey);
			if (c==null) {
				c=csDefault.getColor(cSaveKey);
				if (c==null) bOverride=false;
			}
			if (csl.hasDefault()) csl.setOverrideDefault(bOverride);
			if (bOverride) csl.setColor(c);
		}
	}

	/**
	 * Plain String order of names; a null name, as the temporary preset has, would throw here.
	 */
	public int compareTo(Object o) {
		return sName.compareTo(((V2CColorSetting)o).sName);
	}
	public String toString() {return sName;}

//----------------------------------------------------------------------------

	private static final String sDefColors=
		":A#c8ffc8\tB#ffffff\tC#2222aa\tD#0000ff\tE#dceaf5\tF#000000"+
		"\tG#808080\tH#808080\tI#66dd00\tJ#f7f7f7\tK#ffffff\tL#ff0000\tM#808080"+
		"\tN\u30c7\u30d5\u30a9\u30eb\u30c8\tR#000000\tS#333333\tT#ffff00\tU#ff0000"+
		"\tV#c0c0ff\ta#992222\tb#6ed8a8\tc#880088\td#6060a0\te#222299"+
		"\tg#ff6655\ti#ff0000\tj#cc4433\tk#f9f9ff\tl#0000ff\tm#9999ff"+
		"\tn#229922\to#0000ff\tp#ffffe6\tr#0000ff\ts#229922\tt#ff0000"+
		"\tu#cccc00\tw#ff0000\tx#884422\ty#00ced1\tz#993344";

}
