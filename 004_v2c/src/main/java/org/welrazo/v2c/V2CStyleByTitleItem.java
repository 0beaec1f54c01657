/*
 * A title keyword entry that also carries a style ID, which is checked against the thread-style
 * name pattern and saved under packed key 'S'. The constructors set the ID without requesting a
 * save; the one-argument setStyleID asks the parent list to save.
 */
package org.welrazo.v2c;

import java.util.regex.Matcher;

public class V2CStyleByTitleItem extends V2CKeywordItem {
	String sStyleID;

	/* コンストラクタ */
	public V2CStyleByTitleItem(final V2CKeyword vpParent, final String sKeyword, boolean bCaseSensitive, boolean bWholeWord) {
		this(vpParent, sKeyword, bCaseSensitive, bWholeWord, "Default");
	}

	public V2CStyleByTitleItem(final V2CKeyword vpParent, final String sKeyword, boolean bCaseSensitive, boolean bWholeWord, final String sStyleID) {
		super(vpParent, sKeyword, bCaseSensitive, bWholeWord);
		setStyleID(sStyleID, false);
	}

	/*
	 * プロパティ登録データからの生成（オーバーライド）
	 */
	public V2CStyleByTitleItem(final V2CKeyword vpParent, final V2CPackedPropValue ppv) {
		super(vpParent, ppv);
		if (ppv != null) {
			// If the stored ID is missing or fails the pattern, sStyleID stays null and
			// getSaveValue later returns null for this entry.
			setStyleID(ppv.getString('S'), false);
		}
	}

	/*
	 * プロパティ保存用データとして、PackedPropValue を返す（オーバーライド）
	 */
	V2CPackedPropValue getSaveValue() {
		String sStyleID = this.sStyleID;
		// An entry without a style ID is not saved at all.
		if (sStyleID == null || sStyleID.length() == 0) {
			return null;
		}
		final V2CPackedPropValue ppv = super.getSaveValue();
		if (ppv != null) {
			ppv.setString('S', sStyleID);
		}
		return ppv;
	}

	/*
	 * スタイルのIDと関連づける
	 */
	boolean setStyleID(final String sStyleID) {
		return setStyleID(sStyleID, true);
	}

	boolean setStyleID(final String sStyleID, final boolean bAskToSave) {
		if (sStyleID == null || sStyleID.length() == 0) {
			return false;
		}
		/* already set → */
		if (sStyleID.equals(this.sStyleID)) {
			return true;
		}
		/* スタイルID文字列の確認 */
		final Matcher mStyleName = V2CThreadStyle.mStyleName;
		// The Matcher is shared, and reset and matches change its state, so the check is
		// synchronized on it.
		synchronized (mStyleName) {
			mStyleName.reset(sStyleID);
			if (!mStyleName.matches()) {
				return false;
			}
		}
		/* set → */
		this.sStyleID = sStyleID;
		if (bAskToSave) {
			vParent.requestSave();
		}
		return true;
	}

	/*
	 * スタイルのIDを得る
	 */
	String getStyleID() {
		return sStyleID;
	}
}
