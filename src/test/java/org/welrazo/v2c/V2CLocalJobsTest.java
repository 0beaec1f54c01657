package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Local boards and threads, the Jane log import, the next/past thread guess, the kako-log
 * warehouse and the all-logs list, as the program runs them, against the board server of stubs/
 * on a free port.
 */
public class V2CLocalJobsTest
{
	private static final Charset MS932 = Charset.forName("MS932");

	private static final String P3 = "1714525200.dat", P4 = "1714966496.dat", DOG = "1714870800.dat";

	private static File root;
	private static int port;

	@BeforeClass
	public static void startApp() throws Exception {
		V2CTestApp.start();
		root = Files.createTempDirectory("localjobs").toFile();
		File dat = new File(root, "cats/dat");
		dat.mkdirs();
		write(new File(root, "cats/SETTING.TXT"), "BBS_TITLE=猫板\n");
		write(new File(dat, "1714525200.dat"),
			"名無し<><>2024/05/01(水) 10:00:00.00 ID:AAAA1111<> 三つ目 <>ネコ総合スレ Part3\n"
			+ "太郎<>sage<>2024/05/01(水) 10:01:00.00 ID:BBBB2222<> 乙です <>\n");
		write(new File(dat, "1714966496.dat"),
			"名無し<><>2024/05/06(月) 12:34:56.78 ID:CCCC3333<> 新スレ <>ネコ総合スレ Part4\n");
		write(new File(dat, "1714870800.dat"),
			"名無し<><>2024/05/05(日) 10:00:00.00 ID:DDDD4444<> 別 <>イヌのスレ\n");
		port = V2CTestApp.startBoardServer(root);
	}


	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(MS932));
	}

	private static V2CBoardItem board(String name, String url) {
		V2CBoardItem b = V2CBoardItem.getBoardItem(url);
		return b != null ? b : V2CBoardItem.createUserDefinedBoard(name, url);
	}

	private static V2CBoardItem cats() {
		return board("猫板", "http://127.0.0.1:" + port + "/cats/");
	}

	// A thread of the board's list by its dat (titles may be rewritten by a subject script).
	private static V2CThreadItem thread(V2CBoardItem b, String dat) {
		ArrayList list = b.getAndParseSubjectTxt(true, true);
		if (list == null)
			list = b.parseLocalSubjectTxt(true);
		for (Object o : list) {
			if (((V2CThreadItem) o).getDatName().equals(dat))
				return (V2CThreadItem) o;
		}
		return null;
	}

	// The posts of a thread as the program reads them back, one string per res (name|message).
	private static String[] posts(V2CThreadItem ti) {
		V2CBBSThreadRes res = new V2CBBSThreadRes(ti);
		res.reReadLocalFile();
		String[] s = new String[res.getNRes()];
		for (int i = 0; i < s.length; i++) {
			V2CResItem r = res.getResItem(i);
			r.doParse(null, null);
			s[i] = r.getNameString().trim() + "|" + r.toString();
		}
		return s;
	}

	// A local board made from a folder name; a dat dropped on its list becomes a thread whose
	// posts read back from the board's log folder.
	@Test
	public void datImportedIntoLocalBoard() throws Exception {
		V2CBoardItem b = board("取込板", V2CLocalThreadUtil.getLocalBoardURLFromDir("imp1"));
		assertTrue(b.isLocalBoard());
		File f = new File(Files.createTempDirectory("dat").toFile(), "1600000000.dat");
		write(f, "名無し<><>2020/09/13(日) 21:26:40.00 ID:XXXX0000<> 取り込み <br> 二行目 <>取り込んだスレ\n"
			+ "花子<><>2020/09/13(日) 21:27:00.00 ID:YYYY0000<> 返信 <>\n");
		SwingUtilities.invokeAndWait(() -> V2CThreadItem.importUnknownFile(f, b));
		V2CThreadItem ti = b.getThreadItem("1600000000.dat");
		assertEquals("取り込んだスレ", ti.getTitle());
		assertEquals(2, ti.getNResGet());
		assertArrayEquals(new String[] { "名無し|取り込み\n二行目", "花子|返信" }, posts(ti));
	}

	// A res copied from a board's thread into a local thread keeps its fields and gets the
	// source marker; "add" quotes it through the format with the res URL.
	@Test
	public void resCopiedIntoLocalThread() {
		V2CBoardItem local = board("コピー板", V2CLocalThreadUtil.getLocalBoardURLFromDir("scrap1"));
		assertTrue(local.getBBS().createThread("集め", V2CTestApp.nameAndMail("私"), "最初", new V2CNewThreadItem(local)));
		V2CThreadItem to = local.getBoardHashMap().getThreads(true)[0];
		V2CThreadItem from = thread(cats(), P3);
		V2CBBSThreadRes res = new V2CBBSThreadRes(from);
		res.getThread();
		assertTrue(V2CLocalThreadUtil.appendResToLocalThread(from, res.getResItem(1), to, "%P", false));
		assertTrue(V2CLocalThreadUtil.appendResToLocalThread(from, res.getResItem(1), to, "%P%n元：%H", true));
		String[] p = posts(to);
		assertEquals(3, p.length);
		assertEquals("私|最初", p[0]);
		assertEquals("太郎|乙です", p[1]);
		assertEquals("太郎|乙です\n元：http://127.0.0.1:" + port + "/test/read.cgi/cats/1714525200/2", p[2]);
		assertTrue(V2CLocalFileHandler.restoreFromFile(to.getLocalFile(), "MS932")
			.contains("<!--V2CANOT src=\"127.0.0.1:" + port + "/cats:1714525200:2\"-->"));
	}

	// The local-thread edits the res menu runs: title change, body replaced from the write field,
	// the last res moved before another, a res deleted.
	@Test
	public void localThreadEdited() throws Exception {
		V2CBoardItem local = board("編集板", V2CLocalThreadUtil.getLocalBoardURLFromDir("edit1"));
		V2CNewThreadItem nt = new V2CNewThreadItem(local);
		assertTrue(local.getBBS().createThread("元の題", V2CTestApp.nameAndMail("一"), "a", nt));
		V2CThreadItem ti = local.getBoardHashMap().getThreads(true)[0];
		assertTrue(V2CLocalThreadUtil.postLocalMessage(V2CTestApp.nameAndMail("二"), "b", ti));
		assertTrue(V2CLocalThreadUtil.postLocalMessage(V2CTestApp.nameAndMail("三"), "c", ti));
		V2CBBSThreadRes res = new V2CBBSThreadRes(ti);
		res.reReadLocalFile();
		res.changeTitle("新しい<題>");
		assertTrue(res.replaceMessage(1, " " + V2CLocalThreadUtil.repWDgenR("<置換>", "MS932") + " "));
		assertTrue(res.moveLastRes(1));
		assertArrayEquals(new String[] { "一|a", "三|c", "二|<置換>" }, posts(ti));
		assertTrue(res.deleteRes(new int[] { 1 }, ti.getTitle()));
		assertArrayEquals(new String[] { "一|a", "二|<置換>" }, posts(ti));
		String first = V2CLocalFileHandler.restoreFromFile(ti.getLocalFile(), "MS932").split("\n")[0];
		assertTrue(first, first.endsWith("<>新しい&lt;題&gt;"));
	}

	// A Jane folder (jane2ch.brd, favorites.dat, Logs/2ch/<category>/<board>/KEY.dat and .idx):
	// the log lands on the board of the .brd row, with the name/mail of the .idx, and the
	// favourites become a "Jane" favourites tab holding the thread.
	@Test
	public void janeLogsImported() throws Exception {
		File j = Files.createTempDirectory("jane").toFile();
		write(new File(j, "jane2ch.brd"), "2\n猫カテ\n\t127.0.0.1:" + port + "\tjanebrd\tJane板\n");
		write(new File(j, "favorites.dat"), "<favorite><folder name=\"ジェーン\"><item host=\"127.0.0.1:" + port
			+ "\" bbs=\"janebrd\" datname=\"1700000000\"/></folder></favorite>\n");
		File bd = new File(j, "Logs/2ch/猫カテ/Jane板");
		write(new File(bd, "1700000000.dat"), "名無し<><>2023/11/15(水) 07:13:20.00 ID:JANE0001<> ジェーンから <>ジェーンのスレ\n"
			+ "名無し<><>2023/11/15(水) 07:14:20.00 ID:JANE0002<> 二つ目 <>\n");
		write(new File(bd, "1700000000.idx"), "ジェーンのスレ\n\n\n2\n\n\n\n\nジェーン名\njane@mail\n1700032460\n1700032460\n2\n");
		// run on the event thread, as the menu command runs it
		SwingUtilities.invokeAndWait(() -> new V2CJaneImporter(true, false, false, false).importLog(j));
		V2CBoardItem b = V2CBoardItem.getBoardItem("http://127.0.0.1:" + port + "/janebrd/");
		V2CThreadItem ti = b.getThreadItem("1700000000.dat");
		assertEquals("ジェーンのスレ", ti.getTitle());
		assertEquals(2, ti.getNResGet());
		assertEquals("ジェーン名", ti.getProperty().get("WritePanel.Name"));
		assertEquals(1, ti.getProperty().getInt("ThreadView.BookMark:"));
		assertArrayEquals(new String[] { "名無し|ジェーンから", "名無し|二つ目" }, posts(ti));
		assertTrue(V2CFavoritePanel.numFavoriteRegister(ti) > 0);
	}

	// The next thread of a series is guessed from the title in the board's list (Part3 -> Part4,
	// not the other thread); the board list opened for past threads of Part4 shows the logged
	// Part3 only.
	@Test
	public void seriesThreadsFoundByTitle() throws Exception {
		V2CThreadItem p3 = thread(cats(), P3);
		V2CThreadItem p4 = thread(cats(), P4);
		V2CThreadItem[] next = V2CSimilarThreadFilter.createInstance(p3)
			.filter(cats().getBoardHashMap().getThreads(true), 1);
		assertTrue(next.length >= 1);
		assertSame(p4, next[0]);
		for (V2CThreadItem t : next)
			assertNotEquals(DOG, t.getDatName());
		// Part3 gets a log (its dat copied in, as an import does); Part4 is the original
		File f = new File(Files.createTempDirectory("p3").toFile(), "1714525200.dat");
		Files.copy(new File(root, "cats/dat/1714525200.dat").toPath(), f.toPath());
		assertSame(p3, V2CThreadItem.copyDatFile(f, "1714525200", null, cats(), null, false));
		final V2CBoardList[] bl = new V2CBoardList[1];
		SwingUtilities.invokeAndWait(() -> bl[0] = V2CBoardList.openBoard(p4));
		ArrayList items = null;
		for (int i = 0; i < 100; i++) {
			items = bl[0].vtlTableModel.getThreadItems(false);
			if (items != null && items.contains(p3))
				break;
			Thread.sleep(100);
		}
		assertTrue(items.contains(p3));
		for (Object t : items)
			assertNotEquals(DOG, ((V2CThreadItem) t).getDatName());
	}

	// "Start the next thread" from Part4 opens a new-thread panel whose title and message come
	// from Part4 and its first res, the whole message.
	@Test
	public void nextThreadStartedFromThisOne() throws Exception {
		V2CThreadItem p4 = thread(cats(), P4);
		V2CBBSThreadRes res = new V2CBBSThreadRes(p4);
		res.getThread();
		V2CResItem first = res.getResItem(0);
		first.doParse(null, null);
		final V2CNewThreadItem[] nt = new V2CNewThreadItem[1];
		SwingUtilities.invokeAndWait(() -> nt[0] = cats().createNewThread(p4, first));
		V2CThreadPanel tp = null;
		for (int i = 0; i < 50 && (tp == null || tp.vwpWritePanel == null); i++) {
			Thread.sleep(100);
			tp = V2CThreadPanel.getOpenPanel(nt[0]);
		}
		assertEquals(p4.getTitle(), tp.vwpWritePanel.getTitle());
		assertEquals("新スレ", tp.vwpWritePanel.getMessage());
	}

	// The kako-log warehouse of a board on a folder-based server: its kako/ page gives the
	// folders, and the folder chosen fills the list from its subject.txt. The board's host is
	// reached through a read proxy pointed at the board server.
	@Test
	public void kakoLogWarehouseListsArchivedThreads() throws Exception {
		write(new File(root, "kakob/SETTING.TXT"), "BBS_TITLE=倉庫板\n");
		new File(root, "kakob/dat").mkdirs();
		write(new File(root, "kakob/kako/index.html"), "<table><tr><td><a href=\"o1714/\">#kakob1714</a></td>"
			+ "<td>1</td><td><a href=\"o1714/subject.txt\">subject.txt</a></td></tr></table>\n");
		write(new File(root, "kakob/kako/o1714/subject.txt"), "1714000000.dat<>過去のスレ (12)\n");
		V2CProperty up = V2CMain.getUserProperty();
		up.put("Proxy.UseReadProxy", "true");
		up.put("Proxy.ReadHost", "127.0.0.1");
		up.put("Proxy.ReadPort", String.valueOf(port));
		V2CProxySetting.createSettings();
		try {
			V2CBoardItem b = board("倉庫板", "http://yy12.60.kg/kakob/");
			SwingUtilities.invokeAndWait(() -> V2CBoardList.openBoard(b, true, true));
			SwingUtilities.invokeAndWait(() -> V2CKakoLogWarehouse.showKakoLogWarehouse(new JMenuBar()));
			V2CKakoLogWarehouse kw = null;
			for (Window w : Window.getWindows()) {
				if (w.isVisible() && w instanceof JDialog
					&& ((JDialog) w).getContentPane() instanceof V2CKakoLogWarehouse)
					kw = (V2CKakoLogWarehouse) ((JDialog) w).getContentPane();
			}
			assertNotNull(kw);
			final V2CKakoLogWarehouse k = kw;
			assertEquals(2, k.jcbDirs.getItemCount());
			SwingUtilities.invokeAndWait(() -> k.jcbDirs.setSelectedIndex(1));
			for (int i = 0; i < 100 && k.vDialogBoardList.vtlTableModel.getRowCount() == 0; i++)
				Thread.sleep(100);
			V2CThreadItem ti = k.vDialogBoardList.vtlTableModel.getThreadItem(0);
			assertEquals("過去のスレ", ti.getTitle());
			assertEquals(12, ti.getNRes());
			SwingUtilities.invokeAndWait(() -> k.jDialog.dispose());
		} finally {
			up.put("Proxy.UseReadProxy", "false");
			V2CProxySetting.createSettings();
		}
	}

	// The all-logs list holds every thread that has a log, from any board.
	@Test
	public void allLogsListed() throws Exception {
		V2CBoardItem local = board("全ログ板", V2CLocalThreadUtil.getLocalBoardURLFromDir("all1"));
		assertTrue(local.getBBS().createThread("ログあり", V2CTestApp.nameAndMail("名"), "本文", new V2CNewThreadItem(local)));
		V2CThreadItem ti = local.getBoardHashMap().getThreads(true)[0];
		V2CBBS.addHiddenBoard(local);
		SwingUtilities.invokeAndWait(() -> V2CAllLogList.openAllLogs(false));
		V2CThreadList tl = V2CThreadList.getThreadList(V2CAllLogList.oHistoryKey);
		ArrayList items = null;
		for (int i = 0; i < 100; i++) {
			items = tl.vtlTableModel.getThreadItems(false);
			if (items != null && items.contains(ti))
				break;
			Thread.sleep(100);
		}
		assertTrue(items.contains(ti));
	}
}
