/*
 * Shared drag-and-drop helpers: one tests a data flavour on either kind of drop-target event,
 * returning false for any other event, and the other sets the drag source cursor from the current
 * action.
 */
package org.welrazo.v2c;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

public class V2CDnDUtil {

	static boolean isDataFlavorSupported(DropTargetEvent vDropEvent, DataFlavor xFlavor) {
		if (vDropEvent instanceof DropTargetDragEvent)
			return ((DropTargetDragEvent)vDropEvent).isDataFlavorSupported(xFlavor);
		else
		if (vDropEvent instanceof DropTargetDropEvent)
			return ((DropTargetDropEvent)vDropEvent).isDataFlavorSupported(xFlavor);
		else return false;
	}

	/**
	 * An accepted copy or move gets its drop cursor; with no drop action, the user's chosen action
	 * picks a no-drop cursor, link always gets no-drop, and other actions a null cursor.
	 */
	static void checkSourceDrag(DragSourceDragEvent event) {
		Cursor cursor = null;
		int nDropAction = event.getDropAction();
		boolean bDropOK = nDropAction != DnDConstants.ACTION_NONE;
		int nAction = bDropOK? nDropAction: event.getUserAction();

		switch (nAction) {
			case DnDConstants.ACTION_COPY:
				cursor = bDropOK? DragSource.DefaultCopyDrop: DragSource.DefaultCopyNoDrop;
				break;
			case DnDConstants.ACTION_MOVE:
				cursor = bDropOK? DragSource.DefaultMoveDrop: DragSource.DefaultMoveNoDrop;
				break;
			case DnDConstants.ACTION_LINK:
				cursor = DragSource.DefaultLinkNoDrop;
				break;
			default:
				cursor = null;
				break;
		}

		event.getDragSourceContext().setCursor(cursor);

	}

}
