package org.welrazo.v2c;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

public class V2CDropTargetListener extends DropTargetAdapter {
    static V2CDropTargetListener vDropTargetListener;

    static V2CDropTargetListener getInstance() {
        if (vDropTargetListener == null) {
            vDropTargetListener = new V2CDropTargetListener();
        }
        return vDropTargetListener;
    }

    public void dragEnter(DropTargetDragEvent e) {
        if (!e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            e.rejectDrag();
        }
    }

    public void drop(DropTargetDropEvent e) {
        e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

        Transferable tr = e.getTransferable();
        // Holds one entry per line of the dropped text.
        ArrayList al = new ArrayList();

        try {
            if (e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                BufferedReader bufReader;
                String data = (String) tr.getTransferData(DataFlavor.stringFlavor);
                if (data == null) {
                    return;
                }
                bufReader = new BufferedReader(new StringReader(data));
                while ((data = bufReader.readLine()) != null)
                    al.add(data);
            }
        } catch (Exception ex) {
            System.out.println(V2CMiscUtil.getMessage(ex));
        }

        if (al.size() == 0) {
            return;
        }

        String line;
        for (int i = 0; i < al.size(); i++) {
            line = (String) al.get(i);

            if (line.startsWith("http://")) {
                V2CMiscUtil.openUnknownLink(line, true, true, false, false,
                        true);
            }
        }
    }
}
