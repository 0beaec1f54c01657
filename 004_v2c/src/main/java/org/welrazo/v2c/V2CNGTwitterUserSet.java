/*
 * Manages NG Twitter users in four levels, each backed by the V2CNGTwitterUser stored for the
 * matching child property. add parses a level string: the first digit picks the level, an optional
 * trailing 'T' marks the entry transparent, and any text in between is read as an expiration. Only
 * levels 0 and 2 accept entries. changeLevel refuses levels 1 and 3, and also any move to a level
 * that already holds the same user ID. In both cases it shows an error dialog and returns -1.
 */
package org.welrazo.v2c;

import javax.swing.JOptionPane;

/**
 * Twitterユーザセット
 */
public class V2CNGTwitterUserSet extends V2CNGWordSet {

	static final int[] ilColumns = {
		0,
		1,
		6,
		22,
		8,
		10,
		16,
		21,
	};

	/** アイテム配列の生成 */
	@Override
	V2CKeywordItem[] createKeywordItemArray(int iCount) {
		return new V2CNGTwitterUserItem[iCount];
	}

	V2CNGTwitterUserItem[] getNGTwitterUserItemArray() {
		return (V2CNGTwitterUserItem[])this.getItemArray();
	}

	@Override
	int getLevelCount() {
		return 4;
	}

	@Override
	int[] getKeywordColumns() {
		return ilColumns;
	}

	public V2CNGTwitterUserSet(V2CProperty p) {
		super(p, 8);
		var pAry = p.getProperties();
		var iNum = this.getLevelCount();
		// If the child properties are missing or their count is not four, the per-level lists are
		// not built here.
		if (pAry == null || pAry.length != iNum) {
			return;
		}
		this.lKeyword = new V2CNGTwitterUser[iNum];
		for (var i = 0; i < iNum; i++) {
			this.lKeyword[i] = V2CNGTwitterUser.getOrCreateNGUser(pAry[i]);
		}
	}
	
	@Override
	String getPopupMenuName() {
		return "KeywordEntry";
	}

	V2CNGTwitterUser getNGTwitterUser(int iIndex) {
		return (V2CNGTwitterUser)this.get(iIndex);
	}

	@Override
	int changeLevel(int iIndex, int iIDX) {
		if (iIDX == 1 || iIDX == 3) {
			var err = "「" + (iIDX == 1 ? "板" : "全体") + "」のレベルを選択することはできません。";
			V2CSwingUtil.showMessageLater(err, "Twitter NGユーザ", JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		// 一般レベルの場合
		var item = (V2CNGTwitterUserItem)this.getItem(iIndex);
		var ngu = this.getNGTwitterUser(iIDX);
		// The check is by user ID, so a duplicate is caught before the superclass performs the
		// move.
		if (ngu.contains(item)) {
			var err = "既に登録されています。";
			V2CSwingUtil.showMessageLater(err, "Twitter NGユーザ", JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		return super.changeLevel(iIndex, iIDX);
	}

	// NGユーザーの追加
	void add(long nID, String sName, String sComment, String sLevel) {
		// IDs of zero or below are rejected, matching the item rule that such IDs are never saved.
		if (nID <= 0 || sLevel.length() == 0 || this.lKeyword == null) {
			return;
		}
		// レベルによる分岐
		var level = sLevel.charAt(0)-'0';
		if (level != 0 && level != 2) {
			return;
		}
		var iExpiration = 0;
		var bTransparent = false;
		var len = sLevel.length();
		if (len > 1) {
			// 透過情報
			if (sLevel.charAt(len-1) == 'T') {
				bTransparent = true;
				--len;
			}
			// 有効期限
			if (len > 1) {
				// For "230T", len is 3 after removing the 'T', and the text after the level digit
				// is parsed; only a positive result becomes the expiration, so zero or a failure
				// leaves 0.
				var idx = V2CMiscUtil.parseInt(sLevel, 1, len, -1);
				if (idx > 0) {
					iExpiration = idx;
				}
			}
		}
		var ngUser = this.getNGTwitterUser(level);
		// アイテムの生成
		var item = new V2CNGTwitterUserItem(ngUser, nID, sName, sComment, bTransparent, iExpiration);
		// アイテムの追加
		ngUser.add(item);
		this.itemChanged();
	}

}
