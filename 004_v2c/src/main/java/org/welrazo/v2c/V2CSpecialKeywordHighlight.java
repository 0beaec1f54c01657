/*
 * Picks a special keyword-highlight implementation for a thread from its board and title.
 * Subclasses supply the highlight items and the HTML tag insertion, and they build their item
 * lists through addHighlightEntry.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.util.ArrayList;

abstract public class V2CSpecialKeywordHighlight {

	abstract V2CKeywordHighlightItem[] getHighlights(V2CResItem vpResItem);

	abstract void insertHTMLTags(V2CResItem vpResItem);

	static boolean bAnimeProgConfRestored;
	static boolean bUseAnimeProg;

	/*
	 * 引数で与えられる2chスレ（のbody要素）に対して特別のキーワードハイライトを
	 * 使用する場合はその設定を返す
	 */
	static V2CSpecialKeywordHighlight getHighlight(V2CThreadItem vpThreadItem) {
		final V2CBoardItem boardItem = vpThreadItem.getBoardItem();
		final V2CBBS bbs = boardItem.getBBS();
		// Only two boards qualify: one BBS kind whose URL ends with one suffix, or the other kind
		// whose URL ends with the other. Any other board gets null.
		if (!(bbs.is2ch() && boardItem.getURLString().endsWith("/asaloon/"))
			&& !(bbs.is2chEq() && boardItem.getURLString().endsWith("/193/"))) {
			return null;
		}
		final String sTitle = vpThreadItem.getTitle();
		if (sTitle == null) {
			return null;
		}
		/* アニメ実況板番組名強調表示機能 */
		if (!bAnimeProgConfRestored) {
			// The configuration is restored lazily so that bUseAnimeProg is loaded before it is
			// read below.
			V2CSKHAnimeProg.restoreConf();
		}
		// The test is indexOf greater than 0, so the marker must appear after the first character;
		// a title starting with it (index 0) returns null.
		if (bUseAnimeProg && sTitle.indexOf("放映時") > 0) {
			return V2CSKHAnimeProg.getInstance();
		}
		return null;
	}

	/*
	 * 内部使用 キーワードハイライトのエントリを追加
	 */
	static void addHighlightEntry(final String sKeyword,
			final boolean bCaseSensitive,
			final boolean bStrictMatch,
			final Color cForeground,
			final Color cBackground,
			final ArrayList alItem) {
		// Each entry gets its own style object built from the two colours.
		alItem.add(new V2CKeywordHighlightItem(
			new V2CAnonHighlightStyle(cForeground, cBackground),
			sKeyword, bCaseSensitive, bStrictMatch));
	}
}
