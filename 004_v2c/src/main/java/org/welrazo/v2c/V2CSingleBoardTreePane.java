/*
 * Makes each history and progress update of the single tabbed pane also hide the tree's
 * obscured-title popup.
 */
package org.welrazo.v2c;

public class V2CSingleBoardTreePane extends V2CSingleTabbedPane {
	public V2CSingleBoardTreePane(V2CPackedPropValue param, String key, V2CTabbedPane vtsp) {
		super(param, key, vtsp);
	}

	void updateHistoryAndProgress() {
		super.updateHistoryAndProgress();
		V2CTree.hideObscuredTitlePopup();
	}
}
