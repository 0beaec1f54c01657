/*
 * Wraps a V2CPanel for drag and drop under a flavor named after the V2CPanel interface. It adds an
 * item flavor for what the panel shows: the thread item for thread panels other than
 * V2CNewThreadPanel, the board item, the RSS entry list's item, or the favorite panel itself.
 */
package org.welrazo.v2c;

import java.awt.datatransfer.DataFlavor;

public class V2CPanelTransferable extends V2CTransferable {

	static DataFlavor dfPanelFlavor = getFlavor(V2CPanel.class.getName());

	public V2CPanelTransferable(V2CPanel vPanel) {
		super(vPanel);
		if ((vPanel instanceof V2CThreadPanel) && (!(vPanel instanceof V2CNewThreadPanel))) {
			V2CThreadItem vThreadItem = ((V2CThreadPanel)vPanel).getThreadItem();
			addItemFlavor(vThreadItem);
			// Thread panels also carry a plain string value, with the title and the formal URL on
			// separate lines.
			this.setStringValue(vThreadItem.getTitle() + '\n' + vThreadItem.getFormalURLString() + '\n');
		} else if (vPanel instanceof V2CBoardList) {
			addItemFlavor(((V2CBoardList)vPanel).getBoardItem());
		} else if (vPanel instanceof V2CRSSEntryList) {
			addItemFlavor(((V2CRSSEntryList)vPanel).getItem());
		} else if (vPanel instanceof V2CFavoritePanel) {
			addItemFlavor(vPanel);
		}
	}

	DataFlavor getTransferDataFlavor() {
		return dfPanelFlavor;
	}

	//////////////////////////////////////////////////////////////////////
}
