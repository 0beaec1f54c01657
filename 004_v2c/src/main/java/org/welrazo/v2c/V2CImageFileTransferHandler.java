/*
 * Lets the clicked thumbnail in a thread panel be dragged out as a file. createTransferable
 * captures the clicked link, and the file is created only when a drop target asks for the data. It
 * is delivered as a one-element list under the Java file-list flavor.
 */
package org.welrazo.v2c;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * 画像ファイルのTransferHandler
 *
 */
public class V2CImageFileTransferHandler extends TransferHandler {

	public V2CImageFileTransferHandler() {
		super("imageFile");
	}

	/**
	 * Returns null, so no drag starts, for a non-thread-panel component or when no thumbnail link
	 * was clicked.
	 */
	protected Transferable createTransferable(JComponent c) {
		if (!(c instanceof V2CAbstractThreadPanel)) {
			return null;
		}

		final V2CLink vLink = ((V2CAbstractThreadPanel)c).getClickedThumbnailLink();

		if (vLink == null) {
			return null;
		}

		return new Transferable() {

			public Object getTransferData(DataFlavor flavor) {
				// The file is created at drop time, not at drag start. If it cannot be created,
				// null is returned instead of a list.
				File imgFile = vLink.createExpImageFile();

				if (imgFile == null) {
					return null;
				}

				ArrayList toBeTransfered = new ArrayList();

				toBeTransfered.add(imgFile);

				return toBeTransfered;
			} //getTransferData

			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			} //getTransferDataFlavors

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				// Compares by identity against the single offered flavor.
				return ((flavor == DataFlavor.javaFileListFlavor));
			} //isDataFlavorSupported
		};
	} //createTransferable

	public int getSourceActions(JComponent c) {
		// Move is the only action offered.
		return MOVE;
	}
} //V2CImageFileTransferHandler
