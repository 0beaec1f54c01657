/*
 * Holds one Be account: login id, password, two cookie values, and a display label taken from the
 * id. createItem rebuilds an item from a packed value whose 'a' key holds the id and password and
 * whose 'c' key holds the cookie pair. Each pair is Base64 text of two strings joined by a NUL
 * character. getSaveValue writes the same layout back.
 */
package org.welrazo.v2c;

public class V2CBeIDListItem {
	String sBeID;
	String sBePW;

	String sDMDM;
	String sMDMD;

	String sLabel;

	/**
	 * Returns null when the 'a' pair cannot be decoded. A missing or undecodable 'c' pair leaves
	 * the item logged out.
	 */
	static V2CBeIDListItem createItem(V2CPackedPropValue vValue) {
		if (vValue == null)
			return null;
	 	String strValue = vValue.getString('a');
	 	String[] sp = V2CMiscUtil.decodeNullSeparatedBase64Pair(strValue);
		if (sp == null)
			return null;
		String sBeID = sp[0]; 
		V2CBeIDListItem	item = new V2CBeIDListItem(sBeID, sp[1]);
	 	strValue = vValue.getString('c');
	 	if ((sp = V2CMiscUtil.decodeNullSeparatedBase64Pair(strValue)) != null) {
			item.setCookie(sp[0], sp[1]);
		}
		return	item;
	}

	public V2CBeIDListItem() {
		this(null, null); 
	}

	public V2CBeIDListItem(String sBeID) {
		this(sBeID, null); 
	}

	private V2CBeIDListItem(String sBeID, String sBePW) {
		setIDPW(sBeID, sBePW);
	}

	void clear() {
		sMDMD = sDMDM = sBePW = sBeID = null;
	}

	/**
	 * The label is the text before the first '@', so "abc@x" gives "abc". If '@' is absent or at
	 * index 0, the whole id is used. A null id keeps the previous label.
	 */
	void setIDPW(String sBeID, String sBePW) {
		this.sBeID = sBeID;
		if (sBeID != null) {
			int nAt = sBeID.indexOf('@');
			if (nAt > 0) {
				sLabel = sBeID.substring(0, nAt);
			} else {
				sLabel = sBeID;
			}
		}
		this.sBePW = sBePW;
	}

	void setPassword(String sBePW) {
		this.sBePW = sBePW;
	}

	boolean isPasswordSet() {
		return sBePW != null && sBePW.length() > 0;
	}

	void setCookie(String sDMDM, String sMDMD) {
		this.sDMDM = sDMDM;
		this.sMDMD = sMDMD;
	}

	boolean	isLoggedIn() {
		return sDMDM != null && sDMDM.length() > 0 && sMDMD != null && sMDMD.length() > 0;
	}

	V2CPackedPropValue getSaveValue() {
		return getSaveValue(null);
	}

	/**
	 * A null password is stored as an empty string. 'a' is set to null when the id is empty, and
	 * 'c' is set to null unless both cookies are non-empty.
	 */
	V2CPackedPropValue getSaveValue(V2CPackedPropValue vSaveValue) {
		if (vSaveValue == null)
			vSaveValue = new V2CPackedPropValue();
		String sID = sBeID;
		String[]	sLoginPair = new String[] {sBeID, sBePW != null ? sBePW : ""};
		String strValue;
		if (sID != null && sID.length() > 0) {
			strValue = V2CMiscUtil.encodeBase64(sLoginPair[0] + '\0' + sLoginPair[1]);
		} else {
			strValue = null;
		}
		vSaveValue.setString('a', strValue);
		if (isLoggedIn()) {
			strValue = V2CMiscUtil.encodeBase64(sDMDM + '\0' + sMDMD);
		} else {
			strValue = null;
		}
		vSaveValue.setString('c', strValue);
		return vSaveValue;
	}

	public String toString() {
		return sLabel != null ? sLabel : "アドレス不明";
	}

}
