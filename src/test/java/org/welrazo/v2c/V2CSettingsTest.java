package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.dnd.DnDConstants;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings dialog's panels as V2CNeoConfig wraps them: a change made in a panel is applied by
 * the dialog's OK, written to the data folder and read back as after a restart.
 */
public class V2CSettingsTest
{
	@BeforeClass
	public static void startApp() throws Exception { V2CTestApp.start(); }

	private static void onEDT(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

	/**
	 * Key binding page: a key pressed in the panel is bound, saved to inputmap.txt in a form
	 * KeyStroke reads back, and restored from it.
	 */
	@Test
	public void keyBindingIsAppliedSavedAndRestored() throws Exception {
		final V2CInputMapSP[] sp = new V2CInputMapSP[1];
		onEDT(() -> {
			sp[0] = (V2CInputMapSP)V2CInputMap.getConfPanel();
			sp[0].jcbComponent.setSelectedIndex(0);
			sp[0].jtActions.setRowSelectionInterval(0, 0);
			sp[0].keyPressed(new KeyEvent(sp[0], KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMPAD5, '5'));
			sp[0].setKeyStroke(false);
			new V2CNeoConfig.ApplyOrCancelPanel(null, null, sp[0], null).closeWithOK();
		});
		assertEquals("NumPad5", sp[0].sKeyStr);
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, 0);
		Object sAction = V2CInputMap.getGlobalMap().get(ks);
		assertNotNull(sAction);

		V2CInputMap.saveInputMap();
		String s = new String(Files.readAllBytes(new File(V2CTestApp.fDir, "inputmap.txt").toPath()),
			StandardCharsets.UTF_8);
		assertTrue(s, s.contains("NUMPAD5," + sAction));
		onEDT(() -> {
			V2CInputMap.getGlobalMap().clear();
			V2CInputMap.restoreInputMap();
		});
		assertEquals(sAction, V2CInputMap.getGlobalMap().get(ks));
	}

	/**
	 * The names saveInputMap writes for keys whose shown text is not their VK_ name must parse back
	 * to the same key.
	 */
	@Test
	public void savedKeyNamesParseBack() {
		int[] codes = { KeyEvent.VK_NUMPAD0, KeyEvent.VK_NUMPAD9, KeyEvent.VK_ADD, KeyEvent.VK_SUBTRACT,
			KeyEvent.VK_MULTIPLY, KeyEvent.VK_DIVIDE, KeyEvent.VK_DECIMAL, KeyEvent.VK_COMMA,
			KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH, KeyEvent.VK_SEMICOLON, KeyEvent.VK_EQUALS,
			KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_BACK_SLASH, KeyEvent.VK_CLOSE_BRACKET,
			KeyEvent.VK_BACK_SPACE, KeyEvent.VK_PAGE_UP, KeyEvent.VK_F5, KeyEvent.VK_A };
		for (int code : codes) {
			String s = V2CInputMap.getKeyText(code).replaceAll(" ", "_").toUpperCase();
			KeyStroke ks = KeyStroke.getKeyStroke("ctrl " + s);
			assertNotNull(s, ks);
			assertEquals(s, code, ks.getKeyCode());
		}
	}

	/**
	 * Style page: a style chosen for everything is stored in usrprops.txt, and the style the thread
	 * view then loads draws with the style file's rules.
	 */
	@Test
	public void chosenStyleIsKeptAndDrawn() throws Exception {
		File dir = V2CLocalFileHandler.getResStyleDir("Green");
		dir.mkdirs();
		Files.write(new File(dir, "style.txt").toPath(), ("<PROPERTY>\nName=Green\n</PROPERTY>\n"
			+ "<STYLE>\n.root { background-color: #C0FFC0; }\n</STYLE>\n").getBytes(StandardCharsets.UTF_8));
		onEDT(() -> {
			V2CThreadStyleSP sp = new V2CThreadStyleSP(null, V2CThreadStyle.createStyleList(false, true, false), false);
			sp.vThreadStyleDirectSP.jrblUseStyle[3].setSelected(true);
			sp.vThreadStyleDirectSP.jcblStyle[3].setSelectedIndex(0);
			new V2CNeoConfig.ApplyOrCancelPanel(null, null, sp, null).closeWithOK();
		});
		V2CApp.getUserProperty().doSaveState();
		V2CProperty reread = new V2CProperty(new File(V2CTestApp.fDir, "usrprops.txt"));
		assertEquals("Green", reread.get("ThreadView.Style"));

		V2CThreadStyle vs = V2CThreadStyle.getStyle(V2CApp.getUserProperty().get("ThreadView.Style"), false);
		assertEquals("Green", vs.sID);
		assertEquals(new Color(0xC0FFC0), vs.getRootRect(false).cBackground);
	}

	/**
	 * Background image page with no thread open: the dialog edits the user-wide property, which has
	 * one level only.
	 */
	@Test
	public void backgroundImageWithoutThreadSetsUserProperty() throws Exception {
		final V2CProperty prop = V2CApp.getUserProperty();
		onEDT(() -> {
			V2CNeoConfig.BackgroundInfo bi = new V2CNeoConfig.BackgroundInfo();
			bi.panel = new V2CBackgroundImageSP(prop);
			bi.property = prop;
			bi.panel.jcbLabels[V2CBackgroundImageSP.LABEL_ANCHOR].setSelected(true);
			bi.panel.jcbAnchor.setSelectedIndex(2);
			new V2CNeoConfig.ApplyOrCancelPanel(bi, null, bi.panel, null).closeWithOK();
		});
		assertEquals(V2CBackgroundImageSetting.slAnchors[2], prop.get(V2CBackgroundImageSetting.sBGIAnchorKey));
	}

	/**
	 * Favourites: an item dragged onto a folder moves into it, and the saved tree has it there.
	 */
	@Test
	public void favouriteDraggedIntoFolderMoves() throws Exception {
		final V2CFavoritePanel fp = (V2CFavoritePanel)V2CFavoritePanel.vFavoriteList.get(0);
		final V2CURLItem item = V2CURLItem.createItem(new URL("http://127.0.0.1/fav.html"), "fav", 0);
		final StringWriter sw = new StringWriter();
		onEDT(() -> {
			try {
				fp.clearSelection();
				V2CFavoriteFolder ff = fp.createNewFolder("F1");
				fp.clearSelection();
				assertTrue(fp.insertItem(item));
				DefaultMutableTreeNode root = (DefaultMutableTreeNode)fp.getModel().getRoot();
				DefaultMutableTreeNode folder = null, node = null;
				for (int i = 0; i < root.getChildCount(); i++) {
					DefaultMutableTreeNode n = (DefaultMutableTreeNode)root.getChildAt(i);
					if (n.getUserObject() == ff) folder = n;
					if (n.getUserObject() == item) node = n;
				}
				Object data = new V2CTreeNodeTransferable(node)
					.getTransferData(V2CTreeNodeTransferable.dfTreeNodeFlavor);
				fp.mtnDraggedNode = node;
				fp.nMarkerState = fp.MARKER_IN;
				assertEquals(DnDConstants.ACTION_MOVE, fp.doDropAction(data, folder, DnDConstants.ACTION_MOVE));
				assertSame(folder, node.getParent());
				BufferedWriter bw = new BufferedWriter(sw);
				fp.saveFavorites(bw);
				bw.flush();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		String[] lines = sw.toString().split("\r?\n");
		int iFolder = -1;
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith("1,") && lines[i].endsWith("F1")) iFolder = i;
		assertTrue(sw.toString(), iFolder >= 0 && lines[0].startsWith("0,"));
		assertTrue(sw.toString(), lines[iFolder + 1].startsWith("2,") && lines[iFolder + 1].contains("fav.html"));
	}
}
