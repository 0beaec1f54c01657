/*
 * Builds the keyword set that picks row styles by thread title, and keeps two static instances: a
 * live set read lazily from the user property and a temporary set used while settings are edited.
 * Callers get a temporary set with getStyleByTitleSet(true) and edit it. They then call
 * finishConfig, which either writes the set back and makes it live or discards it.
 */
package org.welrazo.v2c;

/* V2CStyleByTitleSet.java

   class V2CStyleByTitleSet extends V2CKeywordSet
	static V2CStyleByTitleSet getStyleByTitleSet(boolean bTemp)
	static void finishConfig(boolean bApply)

*/

public class V2CStyleByTitleSet extends V2CKeywordSet {

    // スタイルを変更する対象となる列
    static final int[] ilColumns = new int[] {19, 1, 2, 3, 17};

    // V2CApp.getUserProperty() から作成したセット
    static V2CStyleByTitleSet vStyleByTitleSet;
    // 設定編集用の一時的なセット
    static V2CStyleByTitleSet vTempStyleByTitleSet;

    // スタイルセットを取得する
    // boolean bTemp 設定編集用の一時的なセットを作成するかどうか
    static V2CStyleByTitleSet getStyleByTitleSet(boolean bTemp) {
	V2CStyleByTitleSet vSet;
	if (bTemp) {
	    // The temporary set gets its own property holding only the style entry copied from the
	    // user property, so edits stay out of the user property until finishConfig(true).
	    V2CProperty vProp = new V2CProperty(null, V2CApp.v2cApp, null);
	    String sKey = "ThreadView.StyleByTitle:";
	    String sValue = V2CApp.getUserProperty().get(sKey);
	    if (sValue != null) vProp.put(sKey, sValue);
	    vTempStyleByTitleSet = vSet = new V2CStyleByTitleSet(vProp);
	}
	else if ((vSet = vStyleByTitleSet) == null) {
	    vStyleByTitleSet = vSet = new V2CStyleByTitleSet(
		V2CApp.getUserProperty());
	}
	return vSet;
    }

    // 設定の編集を終了する
    // boolean bApply 一時的なセットの内容を反映するかどうか
    static void finishConfig(boolean bApply) {

	if (bApply) {
	    V2CStyleByTitleSet vSet;
	    // Applying when there is no temporary set does nothing. Otherwise the properties of the
	    // single level are written into the user property before the set becomes live.
	    if ((vSet = vTempStyleByTitleSet) == null) return;
	    ((V2CStyleByTitle[])vSet.lKeyword)[0]
		.replaceProperty(V2CApp.getUserProperty());
	    vStyleByTitleSet = vSet;
	}
	vTempStyleByTitleSet = null;
    }

    public V2CStyleByTitleSet(V2CProperty vBaseProperty) {
	super(vBaseProperty, 10);

	V2CProperty[] vSubproperties = vBaseProperty.getProperties();

	int i;
	int l = getLevelCount();
	// Exactly one level is expected, because getLevelCount returns 1. A null or differently sized
	// sub-property list ends the constructor without building the keyword array.
	if ((vSubproperties == null) || (vSubproperties.length != l)) {
	    // 設定が不正
	    return;
	}

	lKeyword = new V2CStyleByTitle[l];

	for (i = 0; i < l; ++i) {
	    lKeyword[i] = V2CStyleByTitle.getStyleByTitle(vSubproperties[i]);
	}
    }

    V2CKeywordItem createItem(V2CKeyword vParent, String sKeyword,
	boolean bEnabled, boolean bExcluded) {
	return new V2CStyleByTitleItem(vParent, sKeyword, bEnabled,
	    bExcluded);
    }

    V2CKeywordItem[] createKeywordItemArray(int l) {
	return new V2CStyleByTitleItem[l];
    }

    V2CStyleByTitleItem[] getStyleByTitleItemArray() {
	return (V2CStyleByTitleItem[])getItemArray();
    }

    int getLevelCount() { return 1; }

    String getPopupMenuName() { return "KeywordEntry"; }

    int[] getKeywordColumns() { return ilColumns; }
}
