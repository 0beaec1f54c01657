package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The search jobs as the program runs them on a thread read from the board server of stubs/ and
 * so saved as a log: find in the thread, the thread view's mini search with Migemo, its
 * incremental Migemo search, the log search and the web thread search (its address, a setting,
 * pointed at an answer page the board server serves as a file).
 */
public class V2CSearchTest
{
	private static final Charset MS932 = Charset.forName("MS932");

	private static int port;
	private static String base;
	private static V2CBoardItem board;
	private static V2CThreadItem thread;
	private static V2CThreadPanel panel;

	@BeforeClass
	public static void startApp() throws Exception {
		V2CTestApp.start();
		File root = Files.createTempDirectory("boards").toFile();
		File dat = new File(root, "srch/dat");
		dat.mkdirs();
		Files.write(new File(root, "srch/SETTING.TXT").toPath(), "BBS_TITLE=検索板\n".getBytes(MS932));
		Files.write(new File(dat, "1714966496.dat").toPath(), (
			"名無し<><>2024/05/06(月) 12:34:56.78 ID:AbCd1234<> 最初の書き込み <br> さくらが咲いた <>検索スレ\n"
			+ "太郎<>sage<>2024/05/06(月) 12:35:00.00 ID:XyZw5678<> 返信です サクラ大好き <>\n"
			+ "花子<>sage<>2024/05/06(月) 12:36:00.00 ID:QwEr0000<> Apple and apple pie <>\n").getBytes(MS932));
		Files.write(new File(root, "find.html").toPath(), ("<html><head><meta http-equiv=\"Content-Type\" "
			+ "content=\"text/html; charset=Shift_JIS\"></head><body>\n"
			+ "<a href=\"http://127.0.0.1/test/read.cgi/srch/1714966496/\">検索スレ</a><br>\n"
			+ "<a href=\"http://127.0.0.1/test/read.cgi/srch/1714870800/l50\">別の<b>スレ</b></a><br>\n"
			+ "<a href=\"http://127.0.0.1/srch/\">検索板</a>\n</body></html>\n").getBytes(MS932));
		port = V2CTestApp.startBoardServer(root);
		base = "http://127.0.0.1:" + port + "/";
		board = V2CBoardItem.createUserDefinedBoard("検索板", base + "srch/");
		for (Object o : board.getAndParseSubjectTxt(true, true))
			if (((V2CThreadItem) o).getTitle().equals("検索スレ"))
				thread = (V2CThreadItem) o;
		EventQueue.invokeAndWait(() -> thread.open(false));
		for (int i = 0; i < 80 && (panel == null || panel.nDisplayIndex < 3 || panel.alShapes.isEmpty()); i++) {
			Thread.sleep(250);
			EventQueue.invokeAndWait(() -> panel = V2CThreadPanel.getOpenPanel(thread));
			if (i % 20 == 3 && panel != null && !thread.bUpdating)
				EventQueue.invokeAndWait(() -> panel.updateThreadExplicit());
		}
		assertNotNull(panel);
	}


	// Answers the modal dialog that shows a component of the given class: fill, then press a button.
	private static void answer(Class<?> c, java.util.function.Consumer<java.awt.Component> fill, String button)
		throws Exception {
		for (int i = 0; i < 80; i++) {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				java.awt.Component[] cmp = new java.awt.Component[2];
				if (w.isShowing() && (cmp[0] = first(w, x -> c.isInstance(x))) != null
						&& (cmp[1] = first(w, x -> x instanceof javax.swing.JButton
							&& button.equals(((javax.swing.JButton) x).getText()))) != null) {
					EventQueue.invokeAndWait(() -> {
						fill.accept(cmp[0]);
						((javax.swing.JButton) cmp[1]).doClick();
					});
					return;
				}
			}
			Thread.sleep(250);
		}
		fail("no dialog with " + c.getSimpleName());
	}

	private static java.awt.Component first(java.awt.Component c, java.util.function.Predicate<java.awt.Component> p) {
		if (p.test(c))
			return c;
		if (c instanceof java.awt.Container)
			for (java.awt.Component x : ((java.awt.Container) c).getComponents()) {
				java.awt.Component f = first(x, p);
				if (f != null)
					return f;
			}
		return null;
	}

	// The titles the active thread list shows once it has at least n rows.
	private static ArrayList<String> listTitles(Class<?> c, int n) throws Exception {
		ArrayList<String> titles = new ArrayList<>();
		for (int i = 0; i < 80; i++) {
			EventQueue.invokeAndWait(() -> {
				titles.clear();
				V2CThreadList tl = V2CThreadList.getActivePanel();
				if (c.isInstance(tl))
					for (int r = 0; r < tl.vtlTableModel.getRowCount(); r++)
						titles.add(tl.vtlTableModel.getTitle(r));
			});
			if (titles.size() >= n)
				break;
			Thread.sleep(250);
		}
		return titles;
	}

	private static String found() {
		V2CResItem r = panel.vtrThreadRes.getResItem(panel.cpSearch.iRes);
		String s = panel.getResStyle(r).getString(r, thread);
		return (panel.cpSearch.iRes + 1) + ":" + s.substring(panel.cpSearch.iChar, panel.cpSearch.iChar + panel.ncSearch);
	}

	// Find (Edit > Find): the dialog's word, case-insensitive by default, steps through the thread;
	// with case sensitivity on, only the exact case matches.
	@Test
	public void findInThread() throws Exception {
		EventQueue.invokeAndWait(() -> {
			V2CFindPanel.showFindDialog(panel);
			V2CFindPanel fp = V2CFindPanel.vFindPanel;
			fp.jtfWords.setText("apple");
			fp.jcbCaseSens.setSelected(false);
			panel.cpSearch = null;
			fp.find(true);
		});
		assertEquals("3:Apple", found());
		EventQueue.invokeAndWait(() -> V2CFindPanel.doFind(true));
		assertEquals("3:apple", found());
		EventQueue.invokeAndWait(() -> {
			V2CFindPanel fp = V2CFindPanel.vFindPanel;
			fp.jcbCaseSens.setSelected(true);
			fp.jtfWords.setText("Apple");
			panel.cpSearch = null;
			fp.find(true);
			fp.jDialog.dispose();
		});
		assertEquals("3:Apple", found());
	}

	// The thread view's mini search in Migemo mode: a romaji word finds its hiragana, then its
	// katakana form.
	@Test
	public void miniSearchMigemo() throws Exception {
		V2CAbstractMiniSearch ms = V2CAbstractMiniSearch.getDisplayPaneMiniSearch();
		EventQueue.invokeAndWait(() -> {
			ms.setMigemo(true);
			ms.setString("sakura", true);
			panel.cpSearch = null;
			ms.findNext(true);
		});
		assertEquals("1:さくら", found());
		EventQueue.invokeAndWait(() -> ms.findNext(true));
		assertEquals("2:サクラ", found());
		EventQueue.invokeAndWait(() -> ms.setMigemo(false));
	}

	// Incremental Migemo search (MigemoForward): what is typed into the mini search moves the hit.
	@Test
	public void incrementalMigemo() throws Exception {
		V2CAbstractMiniSearch ms = V2CAbstractMiniSearch.getDisplayPaneMiniSearch();
		EventQueue.invokeAndWait(() -> {
			panel.cpSearch = null;
			panel.startISearch(true, true);
			ms.jtfSearchWords.setText("sakura");
		});
		try {
			assertEquals("1:さくら", found());
		} finally {
			EventQueue.invokeAndWait(() -> panel.endISearch(true));
		}
	}

	// Log search over the board (as LogSearch does for a board): the word in the body finds the
	// thread saved in the data folder, and only that one.
	@Test
	public void logSearchFindsSavedThread() throws Exception {
		EventQueue.invokeLater(() -> V2CLogSearchPanel.showPanel(new V2CBoardItem[] {board}, board.getName(), false));
		answer(V2CLogSearchPanel.class, c -> {
			V2CLogSearchPanel p = (V2CLogSearchPanel) c;
			p.seMessage.jtfWords.setText("サクラ");
			p.jcbActiveThreadOnly.setSelected(false);
		}, "OK");
		assertEquals("[検索スレ]", listTitles(V2CLogSearchResultList.class, 1).toString());
	}

	// Web thread search: the site chosen in the dialog is fetched with the word, and the thread
	// links of its answer become the thread list.
	@Test
	public void webThreadSearchListsThreads() throws Exception {
		V2CWebSearchEntry entry = new V2CWebSearchEntry("local", base + "find.html?STR=$INPTEXTU");
		V2CWebSearchEntry.getEntries().add(entry);
		EventQueue.invokeLater(() -> V2CWebThreadSearchPanel.showPanel("検索"));
		answer(JComboBox.class, c -> ((JComboBox) c).setSelectedItem(entry), "スレ一覧（新タブ）");
		assertEquals("[検索スレ, 別のスレ]", listTitles(V2CWebSearchList.class, 2).toString());
	}
}
