/*
 * Runs a throwaway HTTP server on a free loopback port for each test, serving an MS932
 * subject.txt, one dat, a posting script and a redirect, and drives the client utility against it.
 * The posting script appends the posted message to the dat and moves its modification time
 * forward, so a test that posts and then fetches with a Range header sees the new bytes. The dat
 * and its timestamp are shared between the server threads and the test thread. The application is
 * started once before all tests, and the server is started before and stopped after each one.
 */
package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small MS932 board on 127.0.0.1: subject.txt, one dat and bbs.cgi, answering conditional and
 * Range requests the way the boards do.
 */
public class V2CHttpUtilTest
{
	@org.junit.BeforeClass
	public static void startApp() throws Exception { V2CTestApp.start(); }

	private static final Charset MS932 = Charset.forName("MS932");
	private static final String DAT = "/test/dat/1234567890.dat";

	private HttpServer server;
	private String base;
	/**
	 * Volatile because the handlers write these on the server's threads while the test methods
	 * read them.
	 */
	private volatile byte[] dat = "名無し<><>09/01/01<> テスト～ <>スレ\n".getBytes(MS932);
	private volatile long datModified = 1230000000000L;
	private volatile String postedMessage, cookieSent;

	private static String httpDate(long t){
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		// A length of -1 tells HttpExchange that no body follows, as used for the 304 and 416
		// answers.
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	/**
	 * True when If-Modified-Since is at or after t cut to whole seconds, since HTTP dates carry no
	 * milliseconds: t = 1230000000500 compares as 1230000000000.
	 */
	private static boolean notModified(HttpExchange ex, long t){
		String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
		return ims != null
			&& ZonedDateTime.parse(ims, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= t / 1000 * 1000;
	}

	// Form decoding into bytes, as a board does (URLDecoder splits "%83e" MS932 pairs).
	private static byte[] formDecode(String s){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%') {
				bos.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bos.write(c == '+' ? ' ' : c);
			}
		}
		return bos.toByteArray();
	}

	@Before
	public void startBoard() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/test/subject.txt", ex -> {
			long t = 1230000000000L;
			ex.getResponseHeaders().set("Last-Modified", httpDate(t));
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			if (notModified(ex, t)) { send(ex, 304, null); return; }
			send(ex, 200, "1234567890.dat<>テスト～スレ (1)\n".getBytes(MS932));
		});
		server.createContext(DAT, ex -> {
			byte[] d = dat;
			ex.getResponseHeaders().set("Last-Modified", httpDate(datModified));
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range == null) {
				String ae = ex.getRequestHeaders().getFirst("Accept-Encoding");
				// Gzip is offered only on a full fetch; ranged answers are always raw bytes, so
				// their offsets match the stored dat.
				if (ae != null && ae.contains("gzip")) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(d); }
					ex.getResponseHeaders().set("Content-Encoding", "gzip");
					send(ex, 200, bos.toByteArray());
				} else {
					send(ex, 200, d);
				}
				return;
			}
			// Takes N from the open form bytes=N-, so bytes=29- gives 29.
			int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
			// The date check comes before the length check, so an unchanged dat answers 304 even
			// for an offset past its end.
			if (notModified(ex, datModified)) { send(ex, 304, null); return; }
			if (from >= d.length) { send(ex, 416, null); return; }
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (d.length - 1) + "/" + d.length);
			send(ex, 206, java.util.Arrays.copyOfRange(d, from, d.length));
		});
		server.createContext("/test/bbs.cgi", ex -> {
			cookieSent = ex.getRequestHeaders().getFirst("Cookie");
			InputStream in = ex.getRequestBody();
			// ISO-8859-1 maps each byte to one char, so the MS932 percent-escapes survive until
			// formDecode turns them back into bytes.
			String body = new String(in.readAllBytes(), "ISO-8859-1");
			for (String kv : body.split("&")) {
				if (kv.startsWith("MESSAGE="))
					postedMessage = new String(formDecode(kv.substring(8)), MS932);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(dat);
			bos.write(("名無し<><>09/01/02<> " + postedMessage + " <>\n").getBytes(MS932));
			dat = bos.toByteArray();
			// One minute forward, so a conditional fetch with the old Last-Modified no longer gets
			// 304.
			datModified += 60000;
			ex.getResponseHeaders().add("Set-Cookie", "yuki=akari; path=/");
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=Shift_JIS");
			send(ex, 200, "<html><!-- 2ch_X:true --><body>書きこみました。</body></html>".getBytes(MS932));
		});
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().set("Location", "/test/subject.txt");
			send(ex, 302, new byte[0]);
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopBoard(){
		server.stop(0);
	}

	// subject.txt in the board charset, then again with its Last-Modified: 304, no contents, no error.
	@Test
	public void subjectTxtWithConditionalGet(){
		V2CHttpUtil.CAndC c = V2CHttpUtil.getRawHTTPFile(base + "/test/subject.txt", (String) null, 0L);
		assertEquals(200, c.getResponseCode());
		assertEquals("1234567890.dat<>テスト～スレ (1)\n", V2CJPConverter.createString(c.getRawContents(), "MS932"));
		long lm = c.getConnection().getLastModified();
		c = V2CHttpUtil.getRawHTTPFile(base + "/test/subject.txt", (String) null, lm);
		assertEquals(304, c.getResponseCode());
		assertNull(c.getRawContents());
		assertFalse(c.isError());
	}

	// The dat comes gzipped in full; after a post the rest comes as 206 from the Range offset, then
	// 304 while unchanged, and 416 past the end.
	@Test
	public void datDifferentialUpdate() throws Exception {
		V2CHttpUtil.CAndC c = V2CHttpUtil.getRawHTTPFile(base + DAT, null, null, 0L, null, 0, null);
		assertEquals(200, c.getResponseCode());
		byte[] local = c.getRawContents();
		assertArrayEquals(dat, local);
		long lm = c.getConnection().getLastModified();

		V2CHttpUtil.postMessage(new URL(base + "/test/bbs.cgi"), base + "/test/", "MESSAGE=abc", "MS932");
		HashMap h = new HashMap();
		// Starting one byte before the end of the held copy asks again for its final newline,
		// which is why the 206 body below begins with a newline.
		h.put("Range", "bytes=" + (local.length - 1) + "-");
		c = V2CHttpUtil.getRawHTTPFile(base + DAT, null, null, lm, null, 0, h);
		assertEquals(206, c.getResponseCode());
		assertEquals("\n名無し<><>09/01/02<> abc <>\n", new String(c.getRawContents(), MS932));

		// The Last-Modified of the 206 answer is the current one, so the same range now gets 304.
		c = V2CHttpUtil.getRawHTTPFile(base + DAT, null, null, c.getConnection().getLastModified(), null, 0, h);
		assertEquals(304, c.getResponseCode());
		assertNull(c.getRawContents());

		h.put("Range", "bytes=" + dat.length + "-");
		// With date 0 the 304 check cannot pass, so an offset equal to the dat's length reaches
		// the 416 answer.
		c = V2CHttpUtil.getRawHTTPFile(base + DAT, null, null, 0L, null, 0, h);
		assertEquals(416, c.getResponseCode());
		assertNull(c.getRawContents());
		assertFalse(c.isError());
	}

	// A reply sent form-encoded in MS932 (wave dash made postable) arrives as typed; the answer is
	// read in the board charset, and the cookie it set goes with the next post.
	@Test
	public void postReplyInBoardCharset() throws Exception {
		// The wave dash U+301C becomes U+FF5E, which MS932 can encode, so the server decodes the
		// fullwidth tilde seen in the assertion below.
		String msg = V2CJPConverter.replaceWaveDash("書き込み〜テスト", "MS932");
		URL url = new URL(base + "/test/bbs.cgi");
		V2CHttpUtil.CAndC c = V2CHttpUtil.postMessage(url, base + "/test/",
			"bbs=test&key=1234567890&MESSAGE=" + V2CJPConverter.urlEncode(msg, "MS932"), "MS932");
		assertEquals("書き込み～テスト", postedMessage);
		assertTrue(c.getContents().contains("書きこみました"));
		// The cookie set by the first post's answer must travel with this second post.
		V2CHttpUtil.postMessage(url, base + "/test/", "MESSAGE=x", "MS932");
		assertEquals("yuki=akari", cookieSent);
	}

	// Redirections are followed only as far as the caller allows.
	@Test
	public void redirectsFollowedUpToCount(){
		// The last argument is the number of redirects to follow: 0 returns the 302 itself, while
		// 1 reaches subject.txt.
		V2CHttpUtil.CAndC c = V2CHttpUtil.getRawHTTPFile(base + "/moved", null, 0L, 0);
		assertEquals(302, c.getResponseCode());
		assertNull(c.getRawContents());
		c = V2CHttpUtil.getRawHTTPFile(base + "/moved", null, 0L, 1);
		assertEquals(200, c.getResponseCode());
		assertNotNull(c.getRawContents());
	}

	// No server: no answer, isError with a message.
	@Test
	public void refusedConnectionIsError() throws Exception {
		int port;
		// Binding and then closing a socket yields a port with nothing listening on it.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		V2CHttpUtil.CAndC c = V2CHttpUtil.getRawHTTPFile("http://127.0.0.1:" + port + "/x", null, 0L);
		assertTrue(c.isError());
		assertNotNull(c.getErrorMessage());
		assertNull(c.getRawContents());
	}
}
