/*
 * A tabbed pane of board lists whose tabs are single board-tree panes built from session
 * properties.
 */
package org.welrazo.v2c;

public class V2CBoardTreePane extends V2CTabbedPane {
	public V2CBoardTreePane(String dirName) {
		super(dirName, "板一覧");
	}

	V2CSingleTabbedPane createSingleTabbedPane(V2CPackedPropValue sessionProperty, String url) {
		return new V2CSingleBoardTreePane(sessionProperty, url, this);
	}
}
