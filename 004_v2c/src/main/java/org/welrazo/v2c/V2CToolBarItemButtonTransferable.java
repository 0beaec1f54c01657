/*
 * Carries a toolbar button during drag-and-drop under a flavor named after V2CToolBarItemButton,
 * which getTransferDataFlavor hands to the base class.
 */
package org.welrazo.v2c;

import java.awt.datatransfer.DataFlavor;

public class V2CToolBarItemButtonTransferable extends V2CTransferable {
        static DataFlavor dfItemButtonFlavor =
            V2CToolBarItemButtonTransferable.getFlavor
            ("org.welrazo.v2c.V2CToolBarItemButton");

        public V2CToolBarItemButtonTransferable(V2CToolBarItemButton putItem) {
            super(putItem);
        }

        DataFlavor getTransferDataFlavor() {
            return dfItemButtonFlavor;
        }
    }
