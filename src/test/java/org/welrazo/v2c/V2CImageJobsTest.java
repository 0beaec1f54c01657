package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The image jobs as the program runs them, against the board server of stubs/ serving PNGs made
 * here: an image link is fetched into the data folder's cache and found there again, and the
 * NG-file rule keys on the image's SHA-1.
 */
public class V2CImageJobsTest
{
	private static final Charset MS932 = Charset.forName("MS932");
	private static final String KEY = "1700000100";

	private static int port;
	private static File root;
	private static String base;

	@BeforeClass
	public static void startApp() throws Exception {
		V2CTestApp.start();
		root = Files.createTempDirectory("img").toFile();
		File img = new File(root, "img");
		img.mkdirs();
		png(new File(img, "a.png"), 0xdd2222);
		png(new File(img, "b.png"), 0x2222dd);
		png(new File(img, "c.png"), 0x22dd22);
		png(new File(img, "d.png"), 0xdddd22);
		png(new File(img, "e.png"), 0x22dddd);
		Files.copy(new File(img, "b.png").toPath(), new File(img, "b2.png").toPath());
		port = V2CTestApp.startBoardServer(root);
		base = "http://127.0.0.1:" + port + "/img/";
		// a thread whose posts link the images d and e
		new File(root, "pic/dat").mkdirs();
		Files.write(new File(root, "pic/SETTING.TXT").toPath(), "BBS_TITLE=画像板\n".getBytes(MS932));
		Files.write(new File(root, "pic/dat/" + KEY + ".dat").toPath(), ("名無し<><>2024/05/06(月) 12:00:00.00 ID:Aaaa0000<> "
			+ base + "d.png <>画像スレ\n名無し<><>2024/05/06(月) 12:00:01.00 ID:Bbbb0000<> " + base + "e.png <>\n").getBytes(MS932));
	}


	private static void png(File f, int rgb) throws Exception {
		BufferedImage bi = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 24; y++)
			for (int x = 0; x < 32; x++)
				bi.setRGB(x, y, rgb);
		ImageIO.write(bi, "png", f);
	}

	private static String sha1(File f) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath())))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	// Off the event thread the download runs in the caller; a cached link gives its image
	// straight from the file.
	private static V2CLink fetch(String name) {
		V2CLink link = V2CLink.getLinkOrCreate(base + name, false);
		link.createLinkImage(true, false, null);
		return link;
	}

	// The image lands in the data folder's image cache named by its SHA-1, and the link (and
	// its SHA-1) lead back to it, image and all.
	@Test
	public void imageFetchedIntoCacheAndFoundAgain() throws Exception {
		V2CLink link = fetch("a.png");
		assertTrue(link.hasImageCache());
		File f = link.getImageFile();
		String sha1 = sha1(new File(root, "img/a.png"));
		assertEquals(sha1 + ".png", f.getName());
		assertTrue(f.getPath().startsWith(new File(V2CTestApp.fDir, "image").getPath()));
		assertArrayEquals(Files.readAllBytes(new File(root, "img/a.png").toPath()), Files.readAllBytes(f.toPath()));

		V2CLink again = V2CLink.getLinkOrCreate(base + "a.png", false);
		assertSame(link, again);
		V2CImageSet vis = again.createLinkImage(false, false, null);
		assertNotNull(vis);
		assertSame(link, V2CLink.findLinkOfSHA1(link.createSHA1Value()));
	}

	// Adding a cached image to NG drops its cache and records its SHA-1; another link whose
	// download has the same bytes is then taken as an NG file and is not cached.
	@Test
	public void ngFileHidesImageBySHA1() throws Exception {
		V2CLink link = fetch("b.png");
		assertTrue(link.hasImageCache());
		File f = link.getImageFile();
		V2CSHA1Value sha1 = link.createSHA1Value();
		assertEquals(sha1(new File(root, "img/b.png")), sha1.toString());

		link.addToNGFile("NG");
		assertTrue(link.isNGFile());
		assertTrue(V2CNGFileItem.contains(link));
		assertEquals("NG", V2CNGFileItem.get(sha1, false).getComment());
		assertFalse(f.exists());

		V2CLink same = fetch("b2.png");
		assertTrue(same.isNGFile());
		assertFalse(same.hasImageCache());
		assertNull(same.createLinkImage(false, false, null));
	}

	private static void act(final String name, final Object source) throws Exception {
		SwingUtilities.invokeAndWait(() -> V2CAction.getAction(name).actionPerformed(
			new ActionEvent(source, ActionEvent.ACTION_PERFORMED, name)));
	}

	// A cached image opened in the image viewer window zooms, fits, turns and mirrors as the
	// viewer popup's actions ask.
	@Test
	public void viewerZoomsFitsRotatesMirrors() throws Exception {
		V2CLink link = fetch("c.png");
		V2CImageViewer.addImage(link, 2, null, true);
		final V2CAbstractImagePanel[] pa = new V2CAbstractImagePanel[1];
		long end = System.currentTimeMillis() + 10000;
		while ((pa[0] == null || !pa[0].imageLoaded()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> pa[0] = V2CImageViewer.getInstance().getSelectedPanel());
		}
		V2CAbstractImagePanel p = pa[0];
		assertSame(link, p.vLink);
		assertEquals(32, p.nWidth);
		double d = p.dScale;
		act("ZoomInImage", p);
		assertEquals(10, p.nSize);
		assertEquals(d * 1.5, p.dScale, 1e-9);
		act("ZoomOutImage", p);
		assertEquals(d, p.dScale, 1e-9);
		act("FitImage", p);
		assertEquals(1, p.nSize);
		// paintComponent counts quarter turns counterclockwise: a right turn is three of them
		act("RotateImageR", p);
		assertEquals(3, p.nRotation);
		assertEquals(24, p.nDispWidth);
		act("MirrorImage", p);
		assertTrue(p.bMirror);
		act("RotateImageR", p);
		assertEquals(0, p.nRotation);
	}

	private static void waitFor(String what, long ms, BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			Thread.sleep(100);
		}
	}

	// The image thread opened in a tab, its two images fetched into the cache.
	private static V2CThreadPanel openImageThread() throws Exception {
		fetch("d.png");
		fetch("e.png");
		String url = "http://127.0.0.1:" + port + "/pic/";
		V2CBoardItem b = V2CBoardItem.getBoardItem(url);
		final V2CBoardItem board = b != null ? b : V2CBoardItem.createUserDefinedBoard("画像板", url);
		java.util.ArrayList list = board.getAndParseSubjectTxt(true, true);
		if (list == null)
			list = board.parseLocalSubjectTxt(true);
		V2CThreadItem t = null;
		for (Object o : list)
			if (((V2CThreadItem) o).getDatName().equals(KEY + ".dat"))
				t = (V2CThreadItem) o;
		final V2CThreadItem ti = t;
		SwingUtilities.invokeAndWait(() -> ti.open(true, true));
		waitFor("tab", 10000, () -> {
			V2CThreadPanel p = V2CThreadPanel.getAttachedPanel(ti);
			return p != null && p.vtrThreadRes != null && p.vtrThreadRes.getNRes() == 2;
		});
		return V2CThreadPanel.getAttachedPanel(ti);
	}

	// The image window opened from the thread shows its cached images one by one: next and
	// previous by hand, on by itself while the slide show runs, and no further once stopped.
	@Test
	public void slideShowStepsThroughThreadImages() throws Exception {
		V2CThreadPanel tp = openImageThread();
		act("OpenImageWindow", tp);
		final V2CSlideShowPanel sp = V2CSlideShowPanel.getInstance();
		assertNotNull(sp);
		assertEquals(2, sp.getGalleryEntries().length);
		assertEquals(0, sp.iCurrentIndex);
		act("ShowNextImage", sp);
		assertEquals(1, sp.iCurrentIndex);
		assertTrue(sp.getCurrentLink().getURLString().endsWith("e.png"));
		act("ShowPrevImage", sp);
		assertEquals(0, sp.iCurrentIndex);
		act("StartSlideShow", sp);
		waitFor("slide", 5000, () -> sp.iCurrentIndex == 1);
		act("StopSlideShow", sp);
		assertNull(sp.tSlideTimer);
		int i = sp.iCurrentIndex;
		Thread.sleep(2500);
		assertEquals(i, sp.iCurrentIndex);
		SwingUtilities.invokeAndWait(() -> V2CSlideShowPanel.close());
	}

	// In gallery mode "all thumbnails" makes a thumbnail, and its cache file, for each cached
	// image of the thread, even with thumbnails not made by themselves.
	@Test
	public void allThumbnailsCreatedForThreadImages() throws Exception {
		final V2CThreadPanel tp = openImageThread();
		final V2CLink d = V2CLink.getLinkOrCreate(base + "d.png", false), e = V2CLink.getLinkOrCreate(base + "e.png", false);
		boolean auto = V2CLink.getCreateThumbnail();
		V2CLink.setCreateThumbnail(false);
		try {
			SwingUtilities.invokeAndWait(() -> tp.setGalleryMode(true));
			Thread.sleep(500);
			V2CLink.deleteThumbnails(new V2CLink[]{d, e}, true);
			assertNull(d.getThumbnail());
			assertFalse(d.getThumbnailCacheFile().exists());
			SwingUtilities.invokeAndWait(() -> V2CAction.getAction("MiscAction").actionPerformed(
				new ActionEvent(tp, ActionEvent.ACTION_PERFORMED, "CreateAllThumbnails")));
			waitFor("thumbnails", 10000, () -> d.getThumbnail() != null && e.getThumbnail() != null);
			assertTrue(d.getThumbnailCacheFile().exists());
		} finally {
			V2CLink.setCreateThumbnail(auto);
		}
	}
}
