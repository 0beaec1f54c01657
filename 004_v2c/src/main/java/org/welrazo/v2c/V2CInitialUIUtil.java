/*
 * On UNIX only, checks before the GUI starts whether the default dialog font can show a common
 * kanji and, if it cannot, finds a Japanese physical font at 13 pt. getSafeFont returns null when
 * no substitute is needed or none is found.
 */
package org.welrazo.v2c;

import java.awt.Font;

/*
 * アプリケーション最初期のGUI初期化に関するユーティリティ。
 */
public class V2CInitialUIUtil {

	static boolean shouldFindJapaneseFont() {
		if (V2CApp.isUNIX()) {
			//日本語を表示できないなら代用フォントを探す。
			Font fTest = new Font(Font.DIALOG, Font.PLAIN, 1);
			if (!fTest.canDisplay('亜')) {
				return true;
			}
		}
		return false;
	}

	static Font getSafeFont() {
		if (!shouldFindJapaneseFont()) {
			return null;
		}

		Font fFont = V2CBaseFont.findJapanesePhysicalFont();
		if (fFont != null) {
			fFont = fFont.deriveFont(13.0f);
		}
		return fFont;
	}
}
