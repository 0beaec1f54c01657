package org.welrazo.v2c;

/**
 * ハイライト/テキストマーカーなどによる描画領域の指定
 * 
 */
public class V2CHighlightRegion {
	final V2CHighlightItem vHighlightItem;
	int iBegin;
	int iEnd;
	
	/**
	 * コンストラクタ。
	 * 
	 * @param item
	 *		スタイルを持つハイライト項目
	 * @param iBegin
	 *		領域の開始位置
	 * @param iEnd
	 *		領域の終了位置
	 */
	public V2CHighlightRegion(V2CHighlightItem item, int iBegin, int iEnd) {
		vHighlightItem = item;
		this.iBegin = iBegin;
		this.iEnd = iEnd;
	}
	
	/**
	 * The style is read from the item on every call, so later changes to the item show up. The
	 * item must not be null.
	 */
	V2CHighlightStyle getStyle() {
		return vHighlightItem.getStyle();
	}
	
}
