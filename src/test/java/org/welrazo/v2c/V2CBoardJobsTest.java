package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The board jobs as the program runs them, against the board server of stubs/ started on a free
 * port over a folder made here: board list, thread list, reading, updating, replying, new threads
 * and the update check.
 */
public class V2CBoardJobsTest
{
	private static final Charset MS932 = Charset.forName("MS932");

	private static int port;
	private static File root;
	private static String base;

	@BeforeClass
	public static void startApp() throws Exception {
		V2CTestApp.start();
		root = Files.createTempDirectory("boards").toFile();
		File dat = new File(root, "news/dat");
		dat.mkdirs();
		Files.write(new File(root, "news/SETTING.TXT").toPath(), "BBS_TITLE=テスト板\n".getBytes(MS932));
		Files.write(new File(dat, "1714966496.dat").toPath(), (
			"名無しさん<><>2024/05/06(月) 12:34:56.78 ID:AbCd1234<> 最初の書き込み <br> 二行目 <>テストスレ\n"
			+ "太郎<>sage<>2024/05/06(月) 12:35:00.00 ID:XyZw5678<> &gt;&gt;1 返信です <>\n").getBytes(MS932));
		Files.write(new File(dat, "1714870800.dat").toPath(),
			"名無し<><>2024/05/05(日) 10:00:00.00 ID:AAAA1111<> 別のスレ <>二つ目のスレ\n".getBytes(MS932));
		port = V2CTestApp.startBoardServer(root);
		base = "http://127.0.0.1:" + port + "/";
	}


	private static V2CBoardItem board() {
		V2CBoardItem b = V2CBoardItem.getBoardItem(base + "news/");
		return b != null ? b : V2CBoardItem.createUserDefinedBoard("テスト板", base + "news/");
	}

	// The list as the board shows it: fetched, or the saved copy when the server says unchanged.
	private static ArrayList threads() {
		ArrayList list = board().getAndParseSubjectTxt(true, true);
		return list != null ? list : board().parseLocalSubjectTxt(true);
	}

	private static V2CThreadItem thread(String title) {
		ArrayList list = threads();
		for (Object o : list) {
			if (((V2CThreadItem) o).getTitle().equals(title))
				return (V2CThreadItem) o;
		}
		return null;
	}

	// The external boards' menu (no port in its links, as the menu parser takes them) becomes a
	// category holding the board; a new data folder's user-defined tree has the root that its
	// "add category / add board" menu hangs on.
	@Test
	public void boardListFromMenu() throws Exception {
		assertEquals("ユーザ定義", V2CBBS.getUserDefinedBBS().getTreeModel().tnRoot.getUserObject());
		Files.write(new File(root, "bbsmenu.html").toPath(),
			"<HTML><BODY>\n<BR><B>掲示板</B><BR>\n<A HREF=http://127.0.0.1/news/>テスト板</A><br>\n</BODY></HTML>\n"
				.getBytes(MS932));
		V2C2chEqBBS bbs = V2CBBS.get2chEqBBS();
		bbs.getProperty().put("2chEq.BBSMenuURL:", base + "bbsmenu.html");
		bbs.getTreeModel().updateModel(null, new StringBuffer());
		javax.swing.tree.DefaultMutableTreeNode cat =
			(javax.swing.tree.DefaultMutableTreeNode) bbs.getTreeModel().tnRoot.getChildAt(0);
		assertEquals("掲示板", cat.getUserObject().toString());
		V2CBoardItem b = (V2CBoardItem) ((javax.swing.tree.DefaultMutableTreeNode) cat.getChildAt(0)).getUserObject();
		assertEquals("テスト板", b.getName());
		assertEquals("http://127.0.0.1/news/", b.getURLString());
	}

	// subject.txt gives the threads newest first, with their titles and res counts.
	@Test
	public void threadListFromSubjectTxt() {
		ArrayList list = threads();
		assertTrue(list.size() >= 2);
		V2CThreadItem t = thread("テストスレ");
		assertNotNull(t);
		assertTrue(t.getNRes() >= 2);
		assertEquals("1714966496.dat", t.getDatName());
	}

	// Opening a thread fetches its dat and parses each res.
	@Test
	public void threadOpensWithItsPosts() {
		V2CThreadItem t = thread("二つ目のスレ");
		V2CBBSThreadRes res = new V2CBBSThreadRes(t);
		res.getThread();
		assertTrue(res.hasUpdateSucceeded());
		assertEquals(1, res.getNRes());
		V2CResItem r = res.getResItem(0);
		r.doParse(null, null);
		assertEquals("名無し", r.getNameString());
		assertEquals("AAAA1111", r.getID());
		assertEquals("別のスレ", r.toString());
	}

	// A reply posted through the board's bbs.cgi in MS932 arrives as typed, and the update then
	// fetches only the new part (206 from the local end).
	@Test
	public void replyThenDifferentialUpdate() {
		V2CThreadItem t = thread("テストスレ");
		V2CBBSThreadRes res = new V2CBBSThreadRes(t);
		res.getThread();
		int n = res.getNRes();
		assertTrue(n >= 2);
		assertTrue(t.getBBS().postMessage(V2CTestApp.nameAndMail("花子"), "書き込み〜テスト", t));
		res.updateThread(null, false);
		assertTrue(res.hasUpdateSucceeded());
		assertEquals(206, res.nHTTPResponseCode);
		assertEquals(n + 1, res.getNRes());
		V2CResItem r = res.getResItem(n);
		r.doParse(null, null);
		assertEquals("花子", r.getNameString().trim());
		assertEquals("書き込み～テスト", r.toString());
	}

	// A new thread made through bbs.cgi shows in the thread list with its first res.
	@Test
	public void newThreadAppearsInList() {
		V2CBoardItem b = board();
		V2CNewThreadItem nt = new V2CNewThreadItem(b);
		assertTrue(b.getBBS().createThread("新しいスレ", V2CTestApp.nameAndMail(""), "スレ立てテスト", nt));
		V2CThreadItem t = thread("新しいスレ");
		assertNotNull(t);
		V2CBBSThreadRes res = new V2CBBSThreadRes(t);
		res.getThread();
		V2CResItem r = res.getResItem(0);
		r.doParse(null, null);
		assertEquals("スレ立てテスト", r.toString());
	}

	// The update check reads relinf.txt under the base URL and tells of a newer release.
	@Test
	public void updateCheckReadsRelinf() throws Exception {
		Files.write(new File(root, "relinf.txt").toPath(),
			"Name=A20990101\nSequenceNumber=999\nSubSequenceNumber=0\nTestSequenceNumber=0\n".getBytes(MS932));
		String old = V2CApp.sV2CBaseURLString;
		V2CApp.sV2CBaseURLString = base;
		try {
			assertTrue(V2CUpdater.checkUpdate(true));
		} finally {
			V2CApp.sV2CBaseURLString = old;
		}
		assertTrue(V2CUpdater.isNewVersionAvailable());
		assertEquals("A20990101", V2CUpdater.getProperty().get("Name"));
	}

	// The Be sign-in, sent as the program sends it through a proxy pointed at the board server,
	// gets the refusal page and no Be cookie: no account is ever granted.
	@Test
	public void beSignInRefused() {
		V2CProxyItem proxy = new V2CProxyItem("127.0.0.1", port);
		V2CHttpUtil.CAndC c = V2CHttpUtil.postForm("http://be.2ch.net/test/login.php",
			"http://be.2ch.net/test/login.php", "m=a%40b&p=x&submit=%C5%D0%CF%BF", "EUC-JP", null, true, proxy);
		assertTrue(c.getContents().contains("ログインできませんでした"));
		assertNull(V2CCookie.getOneCookieValue("DMDM", V2C2chBBS.s2chDomain, "/"));
		assertNull(V2CCookie.getOneCookieValue("MDMD", V2C2chBBS.s2chDomain, "/"));
	}
}
