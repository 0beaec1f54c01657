/*
 * Wraps a list of files as clipboard or drag data that offers only javaFileListFlavor;
 * getTransferData hands back the very list given to the constructor and throws
 * UnsupportedFlavorException for any other flavor.
 */
package org.welrazo.v2c;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;

/**
 * Clipboard contents for copied files: the given list of File objects as a file list.
 */
public class V2CFileTransferable implements Transferable {

	/**
	 * Kept by reference, so later changes the caller makes to this list show in the transfer.
	 */
	final ArrayList alFiles;

	public V2CFileTransferable(ArrayList alFiles) {
		this.alFiles = alFiles;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.javaFileListFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.javaFileListFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return alFiles;
	}
}
