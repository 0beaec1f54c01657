package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Auto-reload, patrol and tab state as the program runs them, with the board server of stubs/ on
 * a free port: actions are fired as their menu items fire them.
 */
public class V2CReloadJobsTest
{
	private static final Charset MS932 = Charset.forName("MS932");
	private static final String A = "1700000001", B = "1700000002", C = "1700000003";

	private static int port;
	private static File root;
	private static String base;

	@BeforeClass
	public static void startApp() throws Exception {
		V2CTestApp.start();
		root = Files.createTempDirectory("reload").toFile();
		new File(root, "live/dat").mkdirs();
		Files.write(new File(root, "live/SETTING.TXT").toPath(), "BBS_TITLE=実況板\n".getBytes(MS932));
		for (String key : new String[]{A, B, C})
			post(key, "名無し<><>2024/05/06(月) 12:00:00.00 ID:Aaaa0000<> 最初 <>スレ" + key);
		port = V2CTestApp.startBoardServer(root);
		base = "http://127.0.0.1:" + port + "/";
	}


	// A new post arriving at the server: one line appended to the thread's dat, whose time moves
	// on by at least a second as the server's own posts do (Last-Modified has whole seconds).
	private static void post(String key, String line) throws Exception {
		File dat = new File(root, "live/dat/" + key + ".dat");
		long old = dat.lastModified();
		Files.write(dat.toPath(), (line + "\n").getBytes(MS932), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		dat.setLastModified(Math.max(System.currentTimeMillis(), (old / 1000 + 1) * 1000));
	}

	private static V2CBoardItem board() {
		V2CBoardItem b = V2CBoardItem.getBoardItem(base + "live/");
		return b != null ? b : V2CBoardItem.createUserDefinedBoard("実況板", base + "live/");
	}

	private static V2CThreadItem thread(String key) {
		ArrayList list = board().getAndParseSubjectTxt(true, true);
		if (list == null)
			list = board().parseLocalSubjectTxt(true);
		for (Object o : list) {
			if (((V2CThreadItem) o).getDatName().equals(key + ".dat"))
				return (V2CThreadItem) o;
		}
		return null;
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static void waitFor(String what, long ms, BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			Thread.sleep(100);
		}
	}

	// Fires the registered action as a menu item or button with this source fires it.
	private static void act(final String name, final Object source) throws Exception {
		onEdt(() -> V2CAction.getAction(name).actionPerformed(
			new ActionEvent(source, ActionEvent.ACTION_PERFORMED, name)));
	}

	// A check box item of a popup opened from the given component, selected or not.
	private static JCheckBoxMenuItem checkItem(java.awt.Component invoker, boolean selected) {
		JPopupMenu pm = new JPopupMenu();
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem();
		mi.setSelected(selected);
		pm.add(mi);
		pm.setInvoker(invoker);
		return mi;
	}

	private static V2CThreadPanel openTab(final V2CThreadItem t) throws Exception {
		onEdt(() -> t.open(true, true));
		waitFor("tab of " + t.getTitle(), 10000, () -> {
			V2CThreadPanel p = V2CThreadPanel.getAttachedPanel(t);
			return p != null && p.vtrThreadRes != null && p.vtrThreadRes.getNRes() == t.getNResGet()
				&& t.getNResGet() > 0;
		});
		return V2CThreadPanel.getAttachedPanel(t);
	}

	// Started from the thread view popup, auto-reload fetches a post that arrives afterwards by
	// itself at its (shortest, 5 s) interval, and stops when asked.
	@Test
	public void autoReloadPicksUpNewPost() throws Exception {
		final V2CThreadItem t = thread(A);
		final V2CThreadPanel p = openTab(t);
		final int n = p.vtrThreadRes.getNRes();
		act("ToggleAutoReloadWithoutFocus", checkItem(p, true));
		act("StartAutoReload", p);
		assertTrue(p.isAutoReloading());
		Thread.sleep(1500);
		post(A, "速報<><>2024/05/06(月) 12:01:00.00 ID:Bbbb1111<> 自動で届いた <>");
		waitFor("auto-reload", 12000, () -> p.vtrThreadRes.getNRes() == n + 1);
		V2CResItem r = p.vtrThreadRes.getResItem(n);
		r.doParse(null, null);
		assertEquals("自動で届いた", r.toString());
		act("StopAutoReload", p);
		assertFalse(p.isAutoReloading());
	}

	// Update-and-round on the board list fetches the thread that got a post in the background and
	// marks it unread; the auto update check then starts and stops from the update button's popup.
	@Test
	public void patrolMarksUpdatedThread() throws Exception {
		final V2CThreadItem t = thread(B);
		openTab(t);
		onEdt(() -> V2CMain.getDisplayPane().removeAllTabs(true));
		final int n = t.getNResGet();
		assertFalse(t.getUnread());
		onEdt(() -> board().open(false, true));
		waitFor("board list", 10000, () -> V2CMain.getTablePane().getSelectedPanel() instanceof V2CBoardList
			&& !((V2CBoardList) V2CMain.getTablePane().getSelectedPanel()).bUpdating);
		final V2CThreadList list = (V2CThreadList) V2CMain.getTablePane().getSelectedPanel();
		post(B, "巡回<><>2024/05/06(月) 12:02:00.00 ID:Cccc2222<> 巡回で取る <>");
		act("UpdateAndRoundList", new javax.swing.JMenuItem());
		waitFor("round", 15000, () -> t.getNResGet() == n + 1);
		waitFor("unread mark", 5000, t::getUnread);
		assertNull(V2CThreadPanel.getAttachedPanel(t));

		waitFor("round end", 5000, () -> !list.bUpdating);
		JButton update = new JButton();
		act("StartAutoUpdateCheck", checkItem(update, true));
		assertTrue(list.isAutoUpdateChecking());
		act("StartAutoUpdateCheck", checkItem(update, false));
		assertFalse(list.isAutoUpdateChecking());
	}

	// The open board and thread tabs saved into a favourites panel come back after the tabs were
	// closed; the viewed thread is in the view history.
	@Test
	public void tabStateSurvivesSaveAndRestore() throws Exception {
		final V2CThreadItem t = thread(C);
		onEdt(() -> board().open(false, true));
		openTab(t);
		assertTrue(V2CThreadViewHistory.contains(t));
		final V2CFavoritePanel[] fp = new V2CFavoritePanel[1];
		onEdt(() -> fp[0] = V2CFavoritePanel.createNewFavoritePanel("タブ保存"));
		act("ToggleEnableSave", checkItem(fp[0], true));
		act("SaveTabState", fp[0]);
		assertTrue(fp[0].getThreadItems().contains(t));
		onEdt(() -> {
			V2CMain.getDisplayPane().removeAllTabs(true);
			V2CMain.getTablePane().removeAllTabs(true);
		});
		assertNull(V2CThreadPanel.getAttachedPanel(t));
		act("RestoreTabState", fp[0]);
		waitFor("restored thread tab", 10000, () -> V2CThreadPanel.getAttachedPanel(t) != null);
		assertTrue(V2CMain.getTablePane().getSelectedPanel() instanceof V2CBoardList);
	}
}
