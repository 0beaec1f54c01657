/*
 * Builds the Twitter client NG set from the child properties of the thread item's property, one
 * V2CNGTwitterClient per level. Client names are added only at level 0 or 2, as items set to
 * match. Moving an item to level 1 or 3 is refused with an error dialog.
 */
package org.welrazo.v2c;

import javax.swing.JOptionPane;

/**
 * Twitterクライアントセット
 */
public class V2CNGTwitterClientSet extends V2CNGWordSet {

	public V2CNGTwitterClientSet(V2CThreadItem vThreadItem) {
		super(vThreadItem.getProperty(), 9);
		this.vThreadItem = vThreadItem;
		var p = vThreadItem.getProperty();
		var pAry = p.getProperties();
		var iNum = this.getLevelCount();
		// If the child properties are missing or their count differs from the level count, this
		// constructor builds no per-level lists of its own.
		if (pAry == null || pAry.length != iNum) {
			return;
		}
		this.lKeyword = new V2CNGTwitterClient[iNum];
		for (var i = 0; i < iNum; i++) {
			this.lKeyword[i] = V2CNGTwitterClient.getOrCreateNGClient(pAry[i]);
		}
	}
	
	V2CNGTwitterClient getNGTwitterClient(int iIndex) {
		return (V2CNGTwitterClient)this.get(iIndex);
	}
	
	/** NGワードの追加 */
	void add(String sClient, String sLevel) {
		if (sClient == null || sLevel.length() == 0 || this.lKeyword == null) {
			return;
		}
		// The first character is read as a digit, so "2" gives level 2; a non-digit falls outside
		// 0 and 2 and is dropped.
		var level = sLevel.charAt(0)-'0';
		if (level != 0 && level != 2) {
			return;
		}
		// レベルによる分岐
		var ngTwitterClient = this.getNGTwitterClient(level);
		// アイテムの生成
		var item = new V2CNGWordItem(ngTwitterClient, sClient, false, true);
		item.bMatch = true;
		// アイテムの追加
		ngTwitterClient.add(item);
		this.itemChanged();
	}

	// キーワード表のカラム
	static final int[] ilColumns = {
		0,
		1,
		2,
		3,
		5,
		4,
		6,
		8,
		10,
		16,
		20,
		18,
	};

	@Override
	int[] getKeywordColumns() {
		return ilColumns;
	}

	@Override
	int changeLevel(int iIndex, int iIDX) {
		if (iIDX == 1 || iIDX == 3) {
			var err = "「" + (iIDX == 1 ? "板" : "全体") + "」のレベルを選択することはできません。";
			V2CSwingUtil.showMessageLater(err, "Twitter NGユーザ", JOptionPane.ERROR_MESSAGE);
			// Returns -1 without calling the superclass.
			return -1;
		} else {
			// 一般レベル
			return super.changeLevel(iIndex, iIDX);
		}
	}

}
