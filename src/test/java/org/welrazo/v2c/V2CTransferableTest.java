/*
 * Checks V2CTransferable through a minimal subclass that names a single flavor. The wrapped object
 * is handed out under that flavor, addItemFlavor and setStringValue add an item flavor and a text
 * flavor beside it, and any other flavor is refused. Flavors are made with getFlavor, either from
 * a class name or from a Class, and the tests compare those against the subclass's own flavor.
 */
package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

public class V2CTransferableTest
{
	/**
	 * Same shape as V2CTreeNodeTransferable: the node travels under the tree node flavor.
	 */
	private static class NodeTransferable extends V2CTransferable {
		/**
		 * The flavor is built from the class name here, while the first test asks getFlavor with
		 * DefaultMutableTreeNode.class; both must give an equal flavor for the lookup to succeed.
		 */
		static final DataFlavor df = getFlavor("javax.swing.tree.DefaultMutableTreeNode");
		NodeTransferable(DefaultMutableTreeNode n) { super(n); }
		DataFlavor getTransferDataFlavor() { return df; }
	}

	@Test
	public void draggedNodeArrivesAsTheSameObject() throws Exception {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode("fav");
		NodeTransferable t = new NodeTransferable(node);
		DataFlavor df = V2CTransferable.getFlavor(DefaultMutableTreeNode.class);
		assertTrue(t.isDataFlavorSupported(df));
		// A drop tree accepts only the very node it is dragging; a serialized flavor would be
		// copied on a local drop.
		assertSame(node, t.getTransferData(df));
		assertFalse(df.isFlavorSerializedObjectType());
	}

	@Test
	public void itemAndTextTravelBesideTheObject() throws Exception {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode("fav");
		StringBuilder item = new StringBuilder("item");
		NodeTransferable t = new NodeTransferable(node);
		t.addItemFlavor(item);
		t.setStringValue("title\nurl\n");
		DataFlavor dfItem = V2CTransferable.getFlavor(StringBuilder.class);
		// The order is fixed: the object's own flavor first, then the item's flavor, then plain
		// text.
		assertArrayEquals(new DataFlavor[] { NodeTransferable.df, dfItem, DataFlavor.stringFlavor },
			t.getTransferDataFlavors());
		assertSame(item, t.getTransferData(dfItem));
		assertEquals("title\nurl\n", t.getTransferData(DataFlavor.stringFlavor));
	}

	@Test
	public void otherFlavorsAreRefused() {
		NodeTransferable t = new NodeTransferable(new DefaultMutableTreeNode());
		// Without setStringValue no text flavor is offered, and getTransferData must throw
		// UnsupportedFlavorException; returning anything reaches fail().
		assertFalse(t.isDataFlavorSupported(DataFlavor.stringFlavor));
		try {
			t.getTransferData(DataFlavor.stringFlavor);
			fail();
		} catch (UnsupportedFlavorException e) {
		}
	}
}
