package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The RSS job as the program runs it: a feed served by the board server of stubs/ is read into
 * the item list, and after the feed changes an update brings the new item, marked new.
 */
public class V2CRSSTest
{
	private static int port;
	private static File root;
	private static String base;

	@BeforeClass
	public static void startApp() throws Exception {
		V2CTestApp.start();
		root = Files.createTempDirectory("rss").toFile();
		port = V2CTestApp.startBoardServer(root);
		base = "http://127.0.0.1:" + port + "/";
	}


	private static void writeFeed(File f, String... titles) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\"><channel><title>Feed</title><link>" + base + "</link>\n");
		for (int i = 0; i < titles.length; i++)
			sb.append("<item><title>").append(titles[i]).append("</title><link>").append(base)
				.append("news/").append(i).append("</link><pubDate>Mon, 01 Jan 2024 12:0").append(i)
				.append(":00 +0900</pubDate></item>\n");
		sb.append("</channel></rss>\n");
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static V2CRSSEntry entry(ArrayList rows, int i) {
		return (V2CRSSEntry) ((Object[]) rows.get(i))[5];
	}

	// A new data folder's RSS tree has the root its "add category" menu hangs on; a feed added
	// there is read into rows (number, title, date, entry); an update after the feed changed
	// brings the new item, and only that one is marked new.
	@Test
	public void feedReadIntoItemsAndUpdated() throws Exception {
		assertEquals("RSS", V2CRSSPanel.vRSSPanel.dTreeModel.getRoot().toString());
		File f = new File(root, "feed.rdf");
		writeFeed(f, "一つ目", "二つ目");
		V2CRSSItem item = new V2CRSSItem("テスト", base + "feed.rdf");
		ArrayList rows = item.getAndParse();
		assertEquals(2, rows.size());
		assertEquals("一つ目", ((Object[]) rows.get(0))[2]);
		assertEquals("2024/01/01 12:01", ((Object[]) rows.get(1))[3]);
		assertEquals(base + "news/1", entry(rows, 1).getURLString());
		assertTrue(item.localCacheFile().exists());

		writeFeed(f, "一つ目", "二つ目", "三つ目");
		f.setLastModified(System.currentTimeMillis() + 5000);
		rows = item.getAndParse();
		assertEquals(3, rows.size());
		assertEquals("三つ目", entry(rows, 2).getTitle());
		assertTrue(entry(rows, 2).isNew());
		assertFalse(entry(rows, 0).isNew());
		assertEquals(3, item.parseLocal().size());
	}
}
