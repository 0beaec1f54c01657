/*
 * Checks that a file list put on a private clipboard through V2CFileTransferable comes back as the
 * same list under the Java file-list flavor, and that the string flavor is refused.
 */
package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

public class V2CFileTransferableTest
{
	@Test
	public void copiedFilesArePastedAsFileList() throws Exception {
		ArrayList al = new ArrayList();
		al.add(new File("a.dat"));
		al.add(new File("b.dat"));
		Clipboard cb = new Clipboard("test");
		cb.setContents(new V2CFileTransferable(al), null);
		assertEquals(al, cb.getData(DataFlavor.javaFileListFlavor));
		try {
			cb.getData(DataFlavor.stringFlavor);
			fail();
		} catch (UnsupportedFlavorException e) {
		}
	}
}
