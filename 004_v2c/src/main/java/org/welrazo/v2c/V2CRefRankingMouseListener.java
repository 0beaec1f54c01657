/*
 * Mouse listener that, on a click in the ranking table, passes the response number of the selected
 * row to the thread view.
 */
package org.welrazo.v2c;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * 被参照数ランキング表でマウスの動きがあったときのイベントリスナ.
 */
class V2CRefRankingMouseListener extends MouseAdapter {
	/** ランキングパネルオブジェクトへの参照 */
	private final V2CRefRankingPanel refRankingPanel;

	// コンストラクタ
	V2CRefRankingMouseListener(V2CRefRankingPanel refRankingPanel1) {
		refRankingPanel = refRankingPanel1;
	}
	
	// マウスクリックイベントを処理する
	// 選択行にもとづいてスレッドビューに選択レス番号を設定する
	public void mouseClicked(MouseEvent evt) {
		// Uses the table's selected row, not the clicked point; it is -1 when nothing is selected,
		// and then nothing happens.
		int iLine = refRankingPanel.jTable.getSelectedRow();
		if (iLine >= 0) {
			// 対応するレス番号をスレビューに渡して表示
			refRankingPanel.vThreadPanel.showResNumber(
					refRankingPanel.tmRefRanking.getResNumber(iLine));
		}
	}

}
