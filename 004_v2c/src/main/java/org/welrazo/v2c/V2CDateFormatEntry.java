/*
 * Offers date patterns in a combo box whose entries show the current time formatted in each
 * pattern with the Japanese locale, while keeping the pattern in sDateFormat for callers.
 */
package org.welrazo.v2c;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComboBox;

public class V2CDateFormatEntry {

	final String sDateFormat, sExample;

	static JComboBox createComboBox(String[] sDateFormats, String sDateFormatSelected) {
		Date date = new Date();
		int nSelected = 0;
		V2CDateFormatEntry[] eaDateFormats = new V2CDateFormatEntry[sDateFormats.length];
		for(int i = 0; i < sDateFormats.length; ++i) {
			// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException here,
			// before any combo box is built.
			String sExample = (new SimpleDateFormat(sDateFormats[i], Locale.JAPANESE)).format(date);
			// A null or unmatched selection keeps index 0; with duplicate patterns the last match
			// wins.
			if(sDateFormats[i].equals(sDateFormatSelected)) {
				nSelected = i;
			}
			eaDateFormats[i] = new V2CDateFormatEntry(sDateFormats[i], sExample);
		}
		JComboBox jCombo = V2CSwingUtil.createComboBox(eaDateFormats);
		jCombo.setFocusable(false);
		jCombo.setSelectedIndex(nSelected);
		return jCombo;
	}

	public V2CDateFormatEntry(String sDateFomat, String sExample) {
		this.sDateFormat = sDateFomat;
		this.sExample    = sExample;
	}

	public String toString() {
		return sExample;
	}
}
