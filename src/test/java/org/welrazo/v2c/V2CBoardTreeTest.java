package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The user-defined board tree's popups and a thread's status bar text, against the board server
 * of stubs/ over a folder made here.
 */
public class V2CBoardTreeTest
{
	private static final Charset MS932 = Charset.forName("MS932");

	private static int port;
	private static String base;

	@BeforeClass
	public static void startApp() throws Exception {
		V2CTestApp.start();
		File root = Files.createTempDirectory("treeboards").toFile();
		for (String b : new String[]{"tree1", "tree2"}) {
			File dat = new File(root, b + "/dat");
			dat.mkdirs();
			Files.write(new File(root, b + "/SETTING.TXT").toPath(), ("BBS_TITLE=" + b + "\n").getBytes(MS932));
			Files.write(new File(dat, "1714966000.dat").toPath(), (
				"名無し<><>2024/05/06(月) 12:00:00.00 ID:Aaaa0001<> 一つ目 <>木のスレ\n"
				+ "名無し<><>2024/05/06(月) 12:01:00.00 ID:Aaaa0002<> 二つ目 <>\n").getBytes(MS932));
		}
		port = V2CTestApp.startBoardServer(root);
		base = "http://127.0.0.1:" + port + "/";
	}


	private static void waitFor(String what, long ms, java.util.function.BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			Thread.sleep(100);
		}
	}

	// Boards added to a category, a second one beside the first, become rows of the tree shown.
	@Test
	public void boardsAddedToACategoryShowInTheTree() throws Exception {
		final V2CUserDefinedBoardTree tree = V2CBBS.getUserDefinedBoardTree();
		final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.dTreeModel.getRoot();
		final DefaultMutableTreeNode cat = new DefaultMutableTreeNode(new V2CBoardCategoryItem("木", tree.vBBS));
		final V2CBoardItem b1 = V2CBoardItem.createUserDefinedBoard("tree1", base + "tree1/");
		final V2CBoardItem b2 = V2CBoardItem.createUserDefinedBoard("tree2", base + "tree2/");
		final int[] rows = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			tree.dTreeModel.insertNodeInto(cat, rootNode, rootNode.getChildCount());
			tree.setSelectionPath(new TreePath(cat.getPath()));
			tree.insertBoard(b1);
			rows[0] = tree.getRowCount();
			tree.setSelectionPath(new TreePath(cat.getPath()));
			tree.insertBoard(b2);
			rows[1] = tree.getRowCount();
		});
		assertEquals(2, cat.getChildCount());
		assertEquals(rows[0] + 1, rows[1]);
		assertTrue(tree.isVisible(new TreePath(((DefaultMutableTreeNode) cat.getChildAt(1)).getPath())));
		assertTrue(((V2CUserDefinedTreeModel) tree.dTreeModel).contains(b2));
	}

	// A board goes under a category (a board at the root is no part of the tree), so the root's
	// popup offers making a category only.
	@Test
	public void rootPopupOffersNoBoardToAdd() {
		JPopupMenu pm = V2CMain.getPopupMenu("BBSUD");
		assertNotNull(pm);
		for (int i = 0; i < pm.getComponentCount(); i++) {
			if (pm.getComponent(i) instanceof JMenuItem)
				assertNotSame(V2CAction.getAction("CreateNewUserDefinedBoard"), ((JMenuItem) pm.getComponent(i)).getAction());
		}
	}

	// An open thread's status bar tells its res count and log size, also after an update that
	// brings nothing new.
	@Test
	public void statusBarCountsTheShownPosts() throws Exception {
		V2CBoardItem b = V2CBoardItem.getBoardItem(base + "tree1/");
		if (b == null)
			b = V2CBoardItem.createUserDefinedBoard("tree1", base + "tree1/");
		ArrayList list = b.getAndParseSubjectTxt(true, true);
		final V2CThreadItem t = (V2CThreadItem) list.get(0);
		SwingUtilities.invokeAndWait(() -> t.open(true, true));
		waitFor("thread tab", 10000, () -> {
			V2CThreadPanel p = V2CThreadPanel.getAttachedPanel(t);
			return p != null && p.vtrThreadRes != null && p.vtrThreadRes.getNRes() == 2 && p.sStatusStringL != null;
		});
		V2CThreadPanel p = V2CThreadPanel.getAttachedPanel(t);
		assertEquals("2 レス (" + t.getLogSize() + ")", p.sStatusStringL);
		p.vtrThreadRes.updateThread(null, false);
		assertEquals("2 レス (" + t.getLogSize() + ")", p.sStatusStringL);
	}
}
