/*
 * Holds one filter rule made of up to nine per-field match elements plus attributes: active flag,
 * auto-NGID flag, label, weight, recursion depth, transparency, timestamps and expiry. createItem
 * turns a packed string into an array whose first entry holds the attributes and whose later
 * entries each hold one keyed element; getSaveValue writes the same layout back. Times are stored
 * in whole minutes and scaled to milliseconds by the getters. Summary, reason and expiration text
 * are cached; setLabel clears the reason, setExpiration clears the expiration text, and the
 * summary is cleared only by clearSummary.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

/*
 * NGEx item
 *
 */
public class V2CNGExItem implements V2CNGItem {

	// keys
	static final char NGEX_THREADTITLE = 'T';
	static final char NGEX_THREADURL = 'U';
	static final char NGEX_NAME = 'N';
	static final char NGEX_MAIL = 'E';
	static final char NGEX_ID = 'I';
	static final char NGEX_IDEXT = 'X';
	static final char NGEX_BE = 'B';
	static final char NGEX_AUX = 'A';
	static final char NGEX_MESSAGE = 'M';

	boolean bActive;

	String sLabel;

	V2CNGExElement vNGExThreadTitle;
	V2CNGExElement vNGExThreadURL;
	V2CNGExElement vNGExName;
	V2CNGExElement vNGExMail;
	V2CNGExElement vNGExID;
	V2CNGExElement vNGExIDExt;
	V2CNGExElement vNGExBe;
	V2CNGExElement vNGExAux;
	V2CNGExElement vNGExMessage;

	// auto NGID flag
	boolean bAddToNGID;
	// weight
	int iWeight;
	int nMaxRecDepth = -1;

	boolean bTransparent;

	String sReason;

	String sSummary;

	int iTime;
	int iAppliedTime;
	int iExpiration;
	String sExpiration;
	boolean bATChanged;

	boolean bValid;


	/**
	 * Returns null when parsing fails or yields only the attribute entry, so a stored rule needs
	 * at least one element entry, and also when the constructor leaves the item invalid.
	 */
	static V2CNGExItem createItem(String saval)
	{
		V2CPackedPropValue[] pvArray = V2CPackedPropValue.createPackedValueArray(saval);
		if (pvArray == null || pvArray.length <= 1) {
			return null;
		}
		V2CNGExItem item = new V2CNGExItem(pvArray);
		return item.bValid ? item : null;
	}


	/**
	 * Creation time and applied time both start at the current minute.
	 */
	public V2CNGExItem(String sLabel)
	{
		bActive = true;
		this.sLabel = sLabel;
		this.iTime = this.iAppliedTime = V2CMiscUtil.currentTimeMins();
	}

	/**
	 * bval becomes true only for keys from N onward, so a rule with only a thread title or URL is
	 * invalid. Any entry whose key is not exactly one character, or that restore rejects, makes
	 * the whole item invalid even after earlier matches. A one-character key outside the nine is
	 * restored and then ignored.
	 */
	private V2CNGExItem(V2CPackedPropValue[] pvArray)
	{
		boolean bval = false;

		int len = pvArray.length;
		// attrs
		V2CPackedPropValue pv = pvArray[0];
		bActive = pv.getBoolean('A');
		bAddToNGID = pv.getBoolean('I');
		sLabel = pv.getString('L');
		bTransparent = pv.getBoolean('T');
		iWeight = pv.getIntInRange('w', -9, 9);
		int maxrd = pv.getIntInRangeIfExists('D', -1, 0, 100);
		nMaxRecDepth = maxrd;
		// A positive depth marks recursion as used on the word matrix, as setMaxRecDepth also
		// does.
		if (maxrd > 0) {
			V2CNGWordMatrix.setRecursiveUsed();
		}

		// The applied time is stored as an offset from the creation time: T=1000 and A=30 give
		// iAppliedTime 1030. A missing or zero T falls back to the current minute.
		int time = pv.getInt('T');
		if (time <= 0) {
			time = V2CMiscUtil.currentTimeMins();
		}
		iTime = time;
		int added = pv.getInt('A');
		iAppliedTime = added > 0 ? time + added : time;

		// True for V means the item never expires (-1). An integer V is days when positive and
		// minutes when negative: 3 becomes 4320 and -90 becomes 90. Zero leaves iExpiration at 0,
		// which means the caller's default.
		if (pv.getBoolean('V')) {
			iExpiration = -1;
		} else {
			int exp = pv.getInt('V');
			if (exp > 0) {
				// day to min
				iExpiration = exp * 24 * 60;
			} else if (exp < 0) {
				// min
				iExpiration = -exp;
			}
		}

		for (int i = 1; i < len; i++) {
			pv = pvArray[i];
			String skey = pv.getString('K');
			if (skey == null || skey.length() != 1) {
				bval = false;
				break;
			}
			char ek = skey != null ? skey.charAt(0) : 0;
			// The ID-suffix (X) and Be (B) keys are flagged to restore.
			V2CNGExElement ele = V2CNGExElement.restore(pv, ek == 'X', ek == 'B');
			if (ele == null) {
				bval = false;
				break;
			}

			switch (ek) {
			case NGEX_THREADTITLE:
				vNGExThreadTitle = ele;
				break;
			case NGEX_THREADURL:
				vNGExThreadURL = ele;
				break;
			case NGEX_NAME:
				bval = true;	
				vNGExName = ele;
				break;
			case NGEX_MAIL:
				bval = true;	
				vNGExMail = ele;
				break;
			case NGEX_ID:
				bval = true;	
				vNGExID = ele;
				break;
			case NGEX_IDEXT:
				bval = true;	
				vNGExIDExt = ele;
				break;
			case NGEX_BE:
				bval = true;	
				vNGExBe = ele;
				break;
			case NGEX_AUX:
				bval = true;	
				vNGExAux = ele;
				break;
			case NGEX_MESSAGE:
				bval = true;	
				vNGExMessage = ele;
				break;
			}
		}

		bValid = bval;
	}

	boolean isValid()
	{
		return bValid;
	}

	boolean isActive()
	{
		return bActive;
	}

	boolean isAddToNGID()
	{
		return bAddToNGID;
	}

	String getLabel()
	{
		return sLabel;
	}

	/**
	 * The list is cleared first, so an invalid item leaves it empty. The attribute entry comes
	 * first, then each present element tagged with its key, in the same order the constructor
	 * accepts.
	 */
	void getSaveValue(ArrayList avList)
	{
		avList.clear();
		if (!bValid) {
			return;
		}

		V2CPackedPropValue pv = new V2CPackedPropValue();
		pv.setBoolean('A', bActive);
		pv.setBoolean('I', bAddToNGID);
		pv.setBoolean('T', bTransparent);
		if (sLabel != null && sLabel.length() > 0) {
			pv.setString('L', sLabel);
		}
		if (iWeight != 0) {
			pv.setInt('w', iWeight);
		}
		if (nMaxRecDepth >= 0) {
			pv.setInt('D', nMaxRecDepth);
		}
		// Applied time and expiry are only written when a creation time exists, because both are
		// relative to it.
		if (iTime > 0) {
			pv.setInt('T', iTime);
			if (iAppliedTime > iTime) {
				pv.setInt('A', iAppliedTime - iTime);
			}
			int expt = iExpiration;
			if (expt > 0) {
				// whole days as positive, otherwise minutes as negative
				int vexp;
				// This is the inverse of the constructor's decoding: 4320 minutes is saved as 3
				// days, and 90 minutes as -90.
				if (expt % (24 * 60) > 0) {
					vexp = -expt;
				} else {
					vexp = expt / (24 * 60);
				}
				pv.setInt('V', vexp);
			} else if (expt < 0) {
				pv.setBoolean('V', true);
			}
		}
		avList.add(pv);

		if (vNGExThreadTitle != null) {
			vNGExThreadTitle.addSaveValue(avList, NGEX_THREADTITLE);
		}
		if (vNGExThreadURL != null) {
			vNGExThreadURL.addSaveValue(avList, NGEX_THREADURL);
		}
		if (vNGExName != null) {
			vNGExName.addSaveValue(avList, NGEX_NAME);
		}
		if (vNGExMail != null) {
			vNGExMail.addSaveValue(avList, NGEX_MAIL);
		}
		if (vNGExID != null) {
			vNGExID.addSaveValue(avList, NGEX_ID);
		}
		if (vNGExIDExt != null) {
			vNGExIDExt.addSaveValue(avList, NGEX_IDEXT);
		}
		if (vNGExBe != null) {
			vNGExBe.addSaveValue(avList, NGEX_BE);
		}
		if (vNGExAux != null) {
			vNGExAux.addSaveValue(avList, NGEX_AUX);
		}
		if (vNGExMessage != null) {
			vNGExMessage.addSaveValue(avList, NGEX_MESSAGE);
		}
	}

	/**
	 * Array slots follow the field order: 0 title, 1 URL, 2 name, 3 mail, 4 ID, 5 ID suffix, 6 Be,
	 * 7 Aux, 8 message.
	 */
	private final int NELEMENTS = 9;

	/**
	 * Validity is reset first, so a rejected array leaves the item invalid while its old elements
	 * remain. As in the constructor, at least one element from index 2 onward is required. The
	 * cached summary is not cleared here.
	 */
	boolean setElements(V2CNGExElement[] va, boolean bAutoNGID)
	{
		bValid = false;
		if (va == null || va.length != NELEMENTS) {
			return false;
		}
		boolean belset = false;
		for (int i = 0; i < NELEMENTS; i++) {
			V2CNGExElement v = va[i];
			if (v != null) {
				if (!v.isValid()) {
					// invalid element
					return false;
				}
				if (i >= 2) {
					belset = true;
				}
			}
		}
		if (!belset) {
			return false;
		}
		vNGExThreadTitle = va[0];
		vNGExThreadURL = va[1];
		vNGExName = va[2];
		vNGExMail = va[3];
		vNGExID = va[4];
		vNGExIDExt = va[5];
		vNGExBe = va[6];
		vNGExAux = va[7];
		vNGExMessage = va[8];
		this.bAddToNGID = bAutoNGID;
		bValid = true;
		return true;
	}

	void setActive(boolean bActive)
	{
		if (this.bActive == bActive) {
			return;
		}
		this.bActive = bActive;
	}

	void setTransparent(boolean b)
	{
		if (bTransparent == b) {
			return;
		}
		bTransparent = b;
	}

	void setWeight(String sw)
	{
		int iw = V2CKeywordUtil.toWeight(sw);
		if (iWeight == iw) {
			return;
		}
		iWeight = iw;
	}

	/**
	 * Tabs are turned into spaces, and the cached reason is dropped even when the label turns out
	 * unchanged.
	 */
	void setLabel(String sLabel)
	{
		sReason = null;
		if (sLabel != null) {
			if (sLabel.indexOf('\t') >= 0) {
				sLabel = V2CMiscUtil.replaceTab2SP(sLabel);
			}
			if (sLabel.equals(this.sLabel)) {
				return;
			}
		} else if (this.sLabel == null) {
			return;
		}
		this.sLabel = sLabel;
	}

	void clearSummary()
	{
		sSummary = null;
	}

	static void appendDescription(V2CNGExElement ev, String head, StringBuffer sb)
	{
		if (ev == null) {
			return;
		}
		sb.append(head);
		ev.appendDescription(sb);
	}

	/**
	 * The result is cached until clearSummary is called. Each present element is appended after
	 * its Japanese heading. The last character is then cut off; with only the auto flag set, that
	 * removes the comma from 自動NGID、.
	 */
	String getSummary()
	{
		String sval = sSummary;
		if (sval != null) {
			return sval;
		}

		StringBuffer sb = new StringBuffer();
		if (bAddToNGID) {
			sb.append("自動NGID、");
		}
		appendDescription(vNGExThreadTitle, "ｽﾚﾀｲ", sb);
		appendDescription(vNGExThreadURL, "URL", sb);
		appendDescription(vNGExName, "名前", sb);
		appendDescription(vNGExMail, "ﾒｰﾙ", sb);
		appendDescription(vNGExID, "ID", sb);
		appendDescription(vNGExIDExt, "ID末尾", sb);
		appendDescription(vNGExBe, "Be", sb);
		appendDescription(vNGExAux, "Aux", sb);
		appendDescription(vNGExMessage, "本文", sb);

		if (sb.length() > 0) {
			// drop the last character
			sval = sb.substring(0,sb.length() - 1);
		} else {
			sval = "";
		}

		sSummary = sval;
		return sval;
	}

	long getTime()
	{
		return ((long)iTime) * 60000;
	}

	long getAppliedTime()
	{
		return ((long)iAppliedTime) * 60000;
	}

	long getExpirationTime(int defaultexpd)
	{
		return ((long)getExpirationMin(defaultexpd)) * 60000;
	}

	/**
	 * Zero means use defaultexpd, and a non-positive result means no expiry (0). A span of up to
	 * one day counts from the creation time, a longer one from the applied time. With iTime 1000
	 * and iAppliedTime 5000, 1440 gives 2440 and 2880 gives 7880.
	 */
	private int getExpirationMin(int defaultexpd)
	{
		int expd = iExpiration;
		if (expd == 0) {
			expd = defaultexpd;
		}
		if (expd <= 0) {
			return 0;
		}
		return (expd <= 24 * 60 ? iTime : iAppliedTime) + expd;
	}

	boolean isExpired(int now, int defaultexpd)
	{
		int till = getExpirationMin(defaultexpd);
		return till > 0 ? now > till : false;
	}

	/**
	 * Returns true only when this call switches an active item off, so each expiry is reported
	 * once.
	 */
	boolean checkExpiration(int now, int defaultexpd)
	{
		if (!bActive) {
			return false;
		}
		if (isExpired(now, defaultexpd)) {
			bActive = false;
			return true;
		}
		return false;
	}

	void setExpiration(String sexp)
	{
		if (sexp == null) {
			return;
		}
		// Parse results below -1 are ignored, which leaves the current expiry and its cached text
		// in place.
		int expd = V2CKeywordUtil.parseExpiration(sexp);
		if (expd < -1) {
			return;
		}
		sExpiration = null;
		iExpiration = expd;
	}

	String getExpirationString()
	{
		String sv = sExpiration;
		if (sv == null) {
			sv = V2CKeywordUtil.formatExpiration(iExpiration);
			sExpiration = sv;
		}
		return sv;
	}

	void setApplied()
	{
		bATChanged = true;
	}

	/**
	 * Consumes the flag set by setApplied and moves the applied time forward to now, never back.
	 * This pushes out expirations longer than a day.
	 */
	boolean checkAppliedTimeChange(int now)
	{
		boolean changed = false;
		if (bATChanged) {
			bATChanged = false;
			if (now > iAppliedTime) {
				iAppliedTime = now;
				changed = true;
			}
		}
		return changed;
	}

	//
	//	for V2CNGItem
	//
	public String getReasonString()
	{
		// The result is cached until setLabel runs; the label abc gives NGEx[abc].
		String sval = sReason;
		if (sval != null) {
			return sval;
		}
		if (sLabel != null) {
			sReason = new StringBuffer().append("NGEx[").append(sLabel).append(']').toString();
		} else {
			sReason = "NGEx";
		}
		return sReason;
	}

	public int getWeight()
	{
		return iWeight;
	}

	public int getMaxRecDepth()
	{
		return nMaxRecDepth;
	}

	void setMaxRecDepth(int nrd)
	{
		if (nMaxRecDepth == nrd) {
			return;
		}
		nMaxRecDepth = nrd;
		if (nrd > 0) {
			V2CNGWordMatrix.setRecursiveUsed();
		}
	}

	public boolean isTransparent()
	{
		return bTransparent;
	}
}
