package org.welrazo.v2c;

import java.util.ArrayList;

/* V2CSubMenuFolder.java

   ユーザーカスタマイズ可能な
   サブメニューのフォルダを表す。

    String sName;
    char cMnemonic;
    final ArrayList alSubEntries;

    public V2CSubMenuFolder(String sName, char cMnemonic);
    void setSaveValues(V2CPackedPropValue vValue);

*/

public class V2CSubMenuFolder {

    // フォルダの名前
    String sName;

    // メニュー項目のニーモニック
    char cMnemonic;

    // このフォルダに所属する項目
    final ArrayList alSubEntries = new ArrayList();

    // 新しい V2CSubMenuFolder を作成する
    // String sName フォルダの名前
    // char cMnemonic メニュー項目のニーモニック
    public V2CSubMenuFolder(String sName, char cMnemonic) {

	this.sName = sName;
	this.cMnemonic = cMnemonic;
    }

    // フォルダの設定を保存する
    // V2CPackedPropValue vValue 保存先
    void setSaveValues(V2CPackedPropValue vValue) {

	// Written under keys 'L', 'f' and 'M'. 'f' is always true for a folder, so any reader of these
	// values can tell folder entries apart.
	vValue.setString('L', sName);
	vValue.setBoolean('f', true);
	vValue.setChar('M', cMnemonic);
    }
}
