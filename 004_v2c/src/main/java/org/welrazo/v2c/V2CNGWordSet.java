/*
 * Holds the NG words of one kind (name, mail or message) as one V2CNGWord per level, four levels
 * in all, on top of the generic keyword set. The thread constructor fills the levels from the
 * thread's level properties only when their count equals getLevelCount; otherwise lKeyword keeps
 * the state the superclass left it in, and a null lKeyword makes add and addHash do nothing. add
 * maps a level character to a level index, while addHash adds a word-boundary regex item whose
 * level, transparency and expiration come from an attribute string.
 */
package org.welrazo.v2c;

/**
 * NG Word のグループ単位を示す
 *
 * (matrix は各種セットのグループ）
 */
public class V2CNGWordSet extends V2CKeywordSet {

	/**
	 * 各テーブル列とNGWord列の対応の入替え配列
	 */
	static final int ilColumns[] = new int[]{0, 1, 2, 3, 5, 6, 8, 9, 10, 16, 20, 18};
	
	public V2CNGWordSet(V2CProperty vThreadProperty, int nURLType){
		super(vThreadProperty, nURLType);
	}
	
	/**
	 * スレッドのプロパティから各レベルのNGワードを読み込む
	 */
	public V2CNGWordSet(V2CThreadItem vThreadItem,
						String sKey, Object blSync,
						String sMessage, int nURLType){
		super(vThreadItem.getProperty(), nURLType);
		
		this.vThreadItem = vThreadItem;

		V2CProperty[] vProps = vThreadItem.getProperty().getProperties();
		int nLevels = getLevelCount();
		// Loading is skipped when the thread has no level properties or their number is not four.
		if (vProps == null
				|| nLevels != vProps.length)
			return;

		lKeyword = new V2CNGWord[nLevels]; 
		
		for (int i = 0; i < nLevels; i++) {
			lKeyword[i] = V2CNGWord.getNGWord
							(vProps[i], sKey, blSync, sMessage);
		}
	}
	
	/**
	 * 項目の生成
	 */
	V2CKeywordItem createItem(V2CKeyword vKeyword, String sText,
			boolean bSubstring, boolean bUndo) {
		return new V2CNGWordItem(vKeyword, sText, bSubstring, bUndo);
	}
	V2CKeywordItem[] createKeywordItemArray(int nCount) {
		 return new V2CNGWordItem[nCount];
	}
	V2CNGWordItem getNGWordItem(int nIx) {
		return (V2CNGWordItem)getItem(nIx);
	}
	V2CNGWordItem[] getNGWordItemArray() {
		return (V2CNGWordItem[])(V2CNGWordItem[])getItemArrayA();
	}
	V2CNGWord getNGWord(int nIx) {
		return (V2CNGWord)get(nIx);
	}
	
	/**
	 * ハッシュ化用追加
	 *
	 * レベル情報が必要
	 */
	void addHash(String sWord, String sAttr) {
		
		if (sWord.length() == 0 || sAttr.length() == 0
																|| lKeyword == null)
			return;
			
		// The first attribute character is the level and only 0 or 2 are accepted, so an attribute
		// "2..." targets level 2.
		int nVal = sAttr.charAt(0) - '0';
		if (nVal != 0 && nVal != 2)
			return;
		
		V2CNGWord vNGWord = getNGWord(nVal);
		// The lookbehind and lookahead stop "abc" from matching inside "xabc" or "abcx".
		V2CNGWordItem vItem = new V2CNGWordItem
				(vNGWord, "(?<!\\w)" + sWord + "(?!\\w)", sWord, true, false);
		
		//ハッシュの場合も透明を引き継ぐ
		int nAttrLength = sAttr.length();
		// For "215T" the trailing T marks the item transparent and the length drops to 3, so the
		// characters between the level digit and the T ("15") are parsed; only a positive result
		// sets an expiration.
		if (nAttrLength > 1) {
			if (sAttr.charAt(nAttrLength - 1) == 'T') {
				vItem.setTransparent();
				--nAttrLength;
			}

			if (nAttrLength > 1) {
				int nExpireDays = V2CMiscUtil.parseInt(sAttr, 1, nAttrLength, -1);
				if (nExpireDays > 0)
					vItem.setExpiration(nExpireDays);
			}
		}
		
		vNGWord.add(vItem);
	}

	/**
	 * アクセス用NGWordセットに追加
	 */
	void add(char cIx, String sKeyword, boolean bSubstring, boolean bUndo) {
		add(cIx, sKeyword, null, bSubstring, bUndo);
	}
	void add(char cIx, String sKeyword, String sText, boolean bSubstring, boolean bUndo) {
		add(cIx, sKeyword, sText, bSubstring, bUndo, false);
	}
	
	void add(char cIx, String sKeyword, String sText, boolean bSubstring, boolean bUndo, boolean bTransparent) {
		if (lKeyword == null)
			return;
		
		int nIdx = 0;
		// 'T', 'I', 'B' and 'A' select levels 0 to 3; any other character adds nothing.
		if (cIx == 'T')
			nIdx = 0;
		else if (cIx == 'I')
			nIdx = 1;
		else if (cIx == 'B')
			nIdx = 2;
		else if (cIx == 'A')
			nIdx = 3;
		else
			return;

		V2CNGWord vNGWord = getNGWord(nIdx);
		V2CNGWordItem vItem = new V2CNGWordItem(vNGWord, sKeyword, sText,
												bSubstring, bUndo);
		if (bTransparent)
			vItem.setTransparent();
		vNGWord.add(vItem);
	}
	
	int getLevelCount() {
		// Four matches the level characters accepted by add and the property count the constructor
		// requires.
		return 4;
	}
	
	String getPopupMenuName() {
		return "DeleteEntry";
	}
	
	/**
	 * @return 各カラム列の番号表
	 */
	int[] getKeywordColumns() {
		return ilColumns;
	}
}
