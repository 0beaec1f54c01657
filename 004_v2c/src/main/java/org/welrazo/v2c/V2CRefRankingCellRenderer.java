/*
 * Table cell renderer for the reference-count ranking that centers column 0 and left-aligns every
 * other column.
 */
package org.welrazo.v2c;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 被参照数ランキング表のセルを描画するためのクラス.
 * テーブルクラスのセルレンダラーオブジェクト.
 * デフォルトのDefaultTableCellRendererクラスからの拡張.
 */
class V2CRefRankingCellRenderer extends DefaultTableCellRenderer {
	/** ランキングパネルオブジェクトへの参照 */
	private final V2CRefRankingPanel refRankingPanel;

	// コンストラクタ
	V2CRefRankingCellRenderer(V2CRefRankingPanel refRankingPanel1) {
		refRankingPanel = refRankingPanel1;
	}
	
	/**
	 * このメソッドで返されるComponentが、
	 * JTableのpaintComponentメソッドによる実際の描画に使用される。
	 */
	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
		// The super call sets the text, colors and selection look; alignment is set on every call
		// because this single renderer instance is reused for all cells.
		super.getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, column);
		// 被参照数は中央寄せ、レスは左寄せ
		this.setHorizontalAlignment(column == 0
				? JLabel.CENTER : JLabel.LEFT);
		return this;
	}

}
