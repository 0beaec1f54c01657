/*
 * Lets the selected text from V2CMain be dragged or copied out as a plain string, exporting
 * nothing when there is no selection.
 */
package org.welrazo.v2c;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class V2CSelTextTransferHandler extends TransferHandler {
	
	public V2CSelTextTransferHandler() {
		
		super("selText");
		
	}
	
	protected Transferable createTransferable(JComponent c) {
		
		String sSel = V2CMain.getSelectedString();
// Returning null instead of a transferable means no transfer takes place at all.
if (sSel == null) return null; // not "" !!
		return new StringSelection(sSel);
		
	}
	
}
