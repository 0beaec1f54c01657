package org.welrazo.v2c;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class V2CFileDropListener implements DropTargetListener {
	abstract boolean fileDropped(List vFiles);

	/**
	 * Returns the flavor to read, preferring the Java file list, or null when none fits.
	 */
	DataFlavor checkDataFlavor(DropTargetEvent event) {
		DataFlavor vFileFlavor = DataFlavor.javaFileListFlavor;
		if (V2CDnDUtil.isDataFlavorSupported(event, vFileFlavor))
			return vFileFlavor;

		// Plain text is tried only on UNIX, and never for a drop whose source is in the same JVM.
		if (!V2CApp.isUNIX())
			return null;
		else if (event instanceof DropTargetDropEvent
			 && ((DropTargetDropEvent)event).isLocalTransfer())
			return null;
		else {
			DataFlavor vStringFlavor = DataFlavor.stringFlavor;
			if (V2CDnDUtil.isDataFlavorSupported(event, vStringFlavor))
				return vStringFlavor;
		}

		return null;
	}

	void checkDrag(DropTargetDragEvent event) {
		if ((event.getSourceActions() & DnDConstants.ACTION_COPY) == 0) {
			event.rejectDrag();
			return;
		}

		if (checkDataFlavor(event) == null) {
			event.rejectDrag();
			return;
		}

		event.acceptDrag(DnDConstants.ACTION_COPY);
	}

	// DropTargetListener インターフェイスの実装

	public void dragEnter(DropTargetDragEvent event) {
		checkDrag(event);
	}

	public void dragOver(DropTargetDragEvent event) {
		checkDrag(event);
	}

	public void dropActionChanged(DropTargetDragEvent event) {
		checkDrag(event);
	}

	public void dragExit(DropTargetEvent event) {
	}

	public void drop(DropTargetDropEvent event) {
		if ((event.getSourceActions() & DnDConstants.ACTION_COPY) == 0) {
			event.rejectDrop();
			return;
		}

		DataFlavor vDataFlavor = checkDataFlavor(event);
		if (vDataFlavor == null) {
			event.rejectDrop();
			return;
		}

		event.acceptDrop(DnDConstants.ACTION_COPY);

		// ↓ドロップされたファイルのリストを取得
		Object oData;
		try {
			oData = event.getTransferable().getTransferData(vDataFlavor);
		} catch (Exception e) {
			// A failed read ends the drop as unsuccessful without calling fileDropped.
			event.dropComplete(false);
			return;
		}

		List vFiles = null;
		if (oData instanceof List)
			vFiles = (List)oData;
		else if (oData instanceof String) {
			String sData = (String)oData;
			if (sData.startsWith("file://")) {
				BufferedReader vReader = null;
				try {
					vReader = new BufferedReader(new StringReader(sData));

					ArrayList vFileList = new ArrayList();

					while ((sData = vReader.readLine()) != null) {
						vFileList.add(new File(new URI(sData)));
					}

					vFiles = vFileList;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					V2CLocalFileHandler.closeReader(vReader);
				}
			}
		}

		// fileDropped can receive null here; its boolean return decides whether the drop counts as
		// successful.
		event.dropComplete(fileDropped(vFiles));
	}
}
