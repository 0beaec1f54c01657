package org.welrazo.v2c;

/** タブ付きペインで使用する定数を定義するインタフェースです。
  */
public interface V2CTabbedPaneConstants
{
	/** タブを最後尾に追加します。 */
	int ADDPOS_LAST = 0;
	/** タブを右に追加します。 */
	int ADDPOS_RIGHT = 1;
	/** タブを左に追加します。 */
	int ADDPOS_LEFT = 2;
	/** タブを先頭に追加します。 */
	int ADDPOS_FIRST = 3;

	/** タブタイトルが不明の場合に使用されます。 */
	String UNKNOWN_TITLE = "unknown";

	/** タブを色分けしません。 */
	int TABCOLOR_NONE = 0;
	/** タブを板に応じて色分けします。 */
	int TABCOLOR_BORD = 1;
	/** タブをスレッドに応じて色分けします。 */
	int TABCOLOR_THREAD = 2;
	/** タブを板・スレッドに応じて色分けします。 */
	int TABCOLOR_BORDTHREAD = 3;
	/** タブをパネルの状態に応じて色分けします。 */
	int TABCOLOR_PANELSTATE = 4;
	/** タブをラベル・参照アンカーに応じて色分けします。 */
	int TABCOLOR_LABELREFANCHOR = 5;
}
