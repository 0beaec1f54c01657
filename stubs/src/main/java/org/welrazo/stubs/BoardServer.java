// Stand-in 2ch-style board server on 127.0.0.1 (outside code, not the program): boards, threads and posts from one folder.
package org.welrazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Start: java -cp CLASSES org.welrazo.stubs.BoardServer PORT DIR (binds the loopback address only).
 *
 * DIR holds the boards, one folder each (DIR/BOARD/SETTING.TXT makes it a board; DIR/BOARD/dat/KEY.dat are its
 * threads, "name<>mail<>date ID<>body<>title" lines in MS932). Computed from them: /bbsmenu.html (unless the file
 * DIR/bbsmenu.html exists), /BOARD/subject.txt, /BOARD/ (index.html), /test/read.cgi/BOARD/KEY/[l50|N-M|N][n].
 * POST /test/bbs.cgi appends a res to a dat or creates a thread. Every other path is a plain file under DIR
 * (SETTING.TXT, head.txt, dat, relinf.txt, RSS, images ...), with If-Modified-Since / If-None-Match (304) and
 * Range (206, 416 past the end). Sign-in routes (/futen.cgi, /test/login.php, /test/p.php, /p2/) only refuse.
 */
public class BoardServer
{
	static final Charset MS932 = Charset.forName("MS932");
	static final Charset EUCJP = Charset.forName("EUC-JP");
	static final ZoneId JST = ZoneId.of("Asia/Tokyo");
	static final String HTML_SJIS = "text/html; charset=Windows-31J";
	static final Pattern pBoardName = Pattern.compile("[\\w.~+-]+");
	static final Pattern pDatName = Pattern.compile("([0-9]{1,10})\\.dat");
	static final Pattern pDatDate = Pattern.compile("^(\\d{4})/(\\d{2})/(\\d{2})\\(.\\) (\\d{2}):(\\d{2}):(\\d{2})");
	static final Pattern pRange = Pattern.compile("bytes=(\\d*)-(\\d*)");
	static final int MAX_RES = 1000;

	final File root;
	// 書き込みとdatの読み出しはこのロックで直列にする
	final Object lock = new Object();

	BoardServer(File root)
	{
		this.root = root;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2) {
			System.err.println("usage: java org.welrazo.stubs.BoardServer PORT DIR");
			System.exit(2);
		}
		File dir = new File(args[1]).getCanonicalFile();
		if (!dir.isDirectory()) {
			System.err.println(dir + ": not a folder");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), dir);
		InetSocketAddress a = server.getAddress();
		System.out.println("BoardServer: http://" + a.getHostString() + ":" + a.getPort() + "/ from " + dir);
	}

	static HttpServer start(int port, File dir) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		BoardServer bs = new BoardServer(dir);
		server.createContext("/", bs::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		return server;
	}

	void handle(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getPath();
			if (path == null || path.length() == 0)
				path = "/";
			boolean get = isGet(ex);
			if (path.equals("/test/bbs.cgi")) {
				post(ex);
			} else if (path.equals("/futen.cgi")) {
				maruLogin(ex);
			} else if (path.equals("/test/login.php")) {
				beLogin(ex);
			} else if (path.equals("/test/p.php")) {
				beProfile(ex);
			} else if (path.startsWith("/p2/")) {
				p2(ex);
			} else if (!get) {
				send(ex, 405, "text/plain", "405 Method Not Allowed\n".getBytes(MS932));
			} else if (path.startsWith("/test/read.cgi/")) {
				read(ex, path.substring(15));
			} else if (path.equals("/bbsmenu.html") && !new File(root, "bbsmenu.html").isFile()) {
				menu(ex);
			} else {
				Matcher m = Pattern.compile("/([^/]+)/(subject\\.txt|index\\.html)?").matcher(path);
				File board = m.matches() ? boardDir(m.group(1)) : null;
				if (board == null)
					plainFile(ex, path);
				else if ("subject.txt".equals(m.group(2)))
					subject(ex, board);
				else
					boardPage(ex, board);
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", "500 Internal Server Error\n".getBytes(MS932));
			} catch (IOException | RuntimeException e2) {
				// 既に応答を返し始めていた
			}
		} finally {
			ex.close();
		}
	}

	static boolean isGet(HttpExchange ex)
	{
		String m = ex.getRequestMethod();
		return m.equals("GET") || m.equals("HEAD");
	}

	// ---- boards ----

	// 板のフォルダ(SETTING.TXTがあるもの)、なければnull
	File boardDir(String name)
	{
		if (name == null || !pBoardName.matcher(name).matches() || name.startsWith(".") ||
				name.equals("test") || name.equals("p2"))
			return null;
		File dir = new File(root, name);
		return new File(dir, "SETTING.TXT").isFile() ? dir : null;
	}

	static Map<String, String> readSetting(File board) throws IOException
	{
		Map<String, String> map = new HashMap<>();
		File f = new File(board, "SETTING.TXT");
		if (!f.isFile())
			return map;
		for (String line : new String(Files.readAllBytes(f.toPath()), MS932).split("\r?\n")) {
			int i = line.indexOf('=');
			if (i > 0)
				map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		return map;
	}

	static String title(File board) throws IOException
	{
		String t = readSetting(board).get("BBS_TITLE");
		return t == null || t.length() == 0 ? board.getName() : t;
	}

	// 板一覧: <BR><B>カテゴリ</B><BR> の下に <A HREF=http://HOST/BOARD/>名前</A>
	void menu(HttpExchange ex) throws IOException
	{
		String host = hostOf(ex);
		File[] dirs = root.listFiles();
		if (dirs == null)
			dirs = new File[0];
		Arrays.sort(dirs);
		long lm = root.lastModified();
		StringBuilder sb = new StringBuilder();
		sb.append("<HTML>\n<HEAD>\n<META http-equiv=\"Content-Type\" content=\"").append(HTML_SJIS).append("\">\n");
		sb.append("<TITLE>BBS MENU</TITLE>\n</HEAD>\n<BODY>\n<BR><B>掲示板</B><BR>\n");
		for (File d : dirs) {
			if (boardDir(d.getName()) == null)
				continue;
			lm = Math.max(lm, new File(d, "SETTING.TXT").lastModified());
			sb.append("<A HREF=http://").append(host).append('/').append(d.getName()).append("/>")
				.append(escape(title(d))).append("</A><br>\n");
		}
		sb.append("</BODY>\n</HTML>\n");
		serve(ex, sb.toString().getBytes(MS932), lm, HTML_SJIS);
	}

	static String hostOf(HttpExchange ex)
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.length() == 0) {
			InetSocketAddress a = ex.getLocalAddress();
			host = a.getHostString() + (a.getPort() != 80 ? ":" + a.getPort() : "");
		}
		return host;
	}

	// スレ一覧の1行分
	static class Entry
	{
		String key;
		String title;
		int count;
		long bump;
	}

	// datフォルダのスレを最後にageられた順(新しい順)に並べる
	List<Entry> threads(File board) throws IOException
	{
		List<Entry> list = new ArrayList<>();
		File[] files = new File(board, "dat").listFiles();
		if (files == null)
			return list;
		for (File f : files) {
			Matcher m = pDatName.matcher(f.getName());
			if (!m.matches() || !f.isFile())
				continue;
			String[] lines = lines(readLocked(f));
			if (lines.length == 0)
				continue;
			Entry t = new Entry();
			t.key = m.group(1);
			String[] first = lines[0].split("<>", -1);
			t.title = first.length > 4 ? first[4] : "";
			t.count = lines.length;
			t.bump = Long.parseLong(t.key) * 1000L;
			for (int i = lines.length - 1; i >= 0; i--) {
				String[] fl = lines[i].split("<>", -1);
				// 日付のない行(1001など)は飛ばす
				long d = fl.length > 2 && !fl[1].contains("sage") ? parseDatDate(fl[2]) : 0;
				if (d > 0) {
					t.bump = d;
					break;
				}
			}
			list.add(t);
		}
		list.sort((a, b) -> a.bump != b.bump ? Long.compare(b.bump, a.bump) : Long.compare(Long.parseLong(b.key), Long.parseLong(a.key)));
		return list;
	}

	static String[] lines(byte[] dat)
	{
		String s = new String(dat, MS932);
		if (s.length() == 0)
			return new String[0];
		return s.split("\n");
	}

	static long parseDatDate(String s)
	{
		Matcher m = pDatDate.matcher(s);
		if (!m.find())
			return 0;
		return ZonedDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
			Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), 0, JST)
			.toInstant().toEpochMilli();
	}

	// 最後に変わったdatの時刻(datがなければSETTING.TXT)
	static long boardModified(File board)
	{
		long lm = new File(board, "SETTING.TXT").lastModified();
		File dat = new File(board, "dat");
		File[] files = dat.listFiles();
		if (files != null) {
			lm = Math.max(lm, dat.lastModified());
			for (File f : files)
				lm = Math.max(lm, f.lastModified());
		}
		return lm;
	}

	void subject(HttpExchange ex, File board) throws IOException
	{
		long lm = boardModified(board);
		StringBuilder sb = new StringBuilder();
		for (Entry t : threads(board))
			sb.append(t.key).append(".dat<>").append(t.title).append(" (").append(t.count).append(")\n");
		serve(ex, sb.toString().getBytes(MS932), lm, "text/plain");
	}

	void boardPage(HttpExchange ex, File board) throws IOException
	{
		String name = board.getName();
		String title = escape(title(board));
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"").append(HTML_SJIS).append("\">");
		sb.append("<title>").append(title).append("</title></head>\n<body>\n<h1>").append(title).append("</h1>\n");
		File head = new File(board, "head.txt");
		if (head.isFile())
			sb.append("<div>").append(new String(Files.readAllBytes(head.toPath()), MS932)).append("</div>\n");
		sb.append("<ol>\n");
		for (Entry t : threads(board))
			sb.append("<li><a href=\"/test/read.cgi/").append(name).append('/').append(t.key).append("/l50\">")
				.append(t.title).append(" (").append(t.count).append(")</a></li>\n");
		sb.append("</ol>\n<hr>\n");
		form(sb, name, null);
		sb.append("</body></html>\n");
		serve(ex, sb.toString().getBytes(MS932), boardModified(board), HTML_SJIS);
	}

	static void form(StringBuilder sb, String board, String key)
	{
		sb.append("<form method=\"POST\" action=\"/test/bbs.cgi\" accept-charset=\"Windows-31J\">\n");
		if (key == null)
			sb.append("タイトル：<input type=\"text\" name=\"subject\" size=\"40\"><br>\n");
		sb.append("<input type=\"submit\" name=\"submit\" value=\"").append(key == null ? "新規スレッド作成" : "書き込む").append("\">\n");
		sb.append("名前：<input type=\"text\" name=\"FROM\" size=\"19\"> E-mail：<input type=\"text\" name=\"mail\" size=\"19\"><br>\n");
		sb.append("<textarea rows=\"5\" cols=\"70\" name=\"MESSAGE\"></textarea>\n");
		sb.append("<input type=\"hidden\" name=\"bbs\" value=\"").append(board).append("\">\n");
		if (key != null)
			sb.append("<input type=\"hidden\" name=\"key\" value=\"").append(key).append("\">\n");
		sb.append("<input type=\"hidden\" name=\"time\" value=\"").append(System.currentTimeMillis() / 1000).append("\">\n");
		sb.append("</form>\n");
	}

	// /test/read.cgi/BOARD/KEY/OPTIONS: 全部, lN(最新N), N, N-M, N-, -M、nを付けると1を除く
	void read(HttpExchange ex, String rest) throws IOException
	{
		String[] seg = rest.split("/");
		File board = seg.length >= 2 ? boardDir(seg[0]) : null;
		File dat = board != null && seg[1].matches("[0-9]{1,10}") ? new File(board, "dat/" + seg[1] + ".dat") : null;
		if (dat == null || !dat.isFile()) {
			send(ex, 404, HTML_SJIS, ("<html><head><title>ＥＲＲＯＲ</title></head><body>" +
				"そんな板orスレッドないです。</body></html>\n").getBytes(MS932));
			return;
		}
		long lm = dat.lastModified();
		String[] lines = lines(readLocked(dat));
		int count = lines.length;
		String opt = seg.length > 2 ? seg[2] : "";
		boolean noFirst = opt.indexOf('n') >= 0;
		opt = opt.replace("n", "");
		int from = 1, to = count;
		Matcher m;
		if ((m = Pattern.compile("l(\\d+)").matcher(opt)).matches()) {
			from = Math.max(1, count - parseInt(m.group(1)) + 1);
		} else if ((m = Pattern.compile("(\\d*)-(\\d*)").matcher(opt)).matches()) {
			if (m.group(1).length() > 0) from = parseInt(m.group(1));
			if (m.group(2).length() > 0) to = parseInt(m.group(2));
		} else if (opt.matches("\\d+")) {
			from = to = parseInt(opt);
		}
		String[] first = count > 0 ? lines[0].split("<>", -1) : new String[0];
		String title = first.length > 4 ? first[4] : "";
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"").append(HTML_SJIS).append("\">");
		sb.append("<title>").append(title).append("</title></head>\n<body>\n");
		String base = "/test/read.cgi/" + board.getName() + "/" + seg[1] + "/";
		sb.append("<a href=\"/").append(board.getName()).append("/\">■掲示板に戻る■</a> <a href=\"").append(base)
			.append("\">全部</a> <a href=\"").append(base).append("1-100\">1-</a> <a href=\"").append(base)
			.append("l50\">最新50</a>\n<hr>\n<h1>").append(title).append("</h1>\n<dl class=\"thread\">\n");
		for (int i = 1; i <= count; i++) {
			if (!(i >= from && i <= to) && !(i == 1 && !noFirst))
				continue;
			String[] f = lines[i - 1].split("<>", -1);
			if (f.length < 4)
				continue;
			sb.append("<dt>").append(i).append(" ：");
			if (f[1].length() > 0)
				sb.append("<a href=\"mailto:").append(f[1]).append("\"><b>").append(f[0]).append("</b></a>");
			else
				sb.append("<font color=\"green\"><b>").append(f[0]).append("</b></font>");
			sb.append("：").append(f[2]).append("<dd>").append(f[3]).append("<br><br>\n");
		}
		sb.append("</dl>\n<hr>\n");
		if (count < MAX_RES)
			form(sb, board.getName(), seg[1]);
		sb.append("</body></html>\n");
		serve(ex, sb.toString().getBytes(MS932), lm, HTML_SJIS);
	}

	static int parseInt(String s)
	{
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	// ---- posting ----

	void post(HttpExchange ex) throws IOException
	{
		if (!ex.getRequestMethod().equals("POST")) {
			postError(ex, "フォーム情報が正しく読めないです。", null, null);
			return;
		}
		byte[] body = readBody(ex);
		Map<String, String> form;
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		try {
			form = ctype != null && ctype.toLowerCase().startsWith("multipart/form-data") ?
				parseMultipart(body, ctype) : parseUrlEncoded(new String(body, MS932));
		} catch (IllegalArgumentException e) {
			form = null;
		}
		if (form == null) {
			postError(ex, "フォーム情報が正しく読めないです。", null, null);
			return;
		}
		String bbs = form.get("bbs");
		File board = boardDir(bbs);
		if (board == null) {
			postError(ex, "ＢＢＳが存在しません！", null, form);
			return;
		}
		String key = form.get("key");
		boolean isNew = key == null || key.length() == 0;
		String subject = trimLines(form.get("subject"));
		String name = trimLines(form.get("FROM"));
		String mail = trimLines(form.get("mail"));
		String message = form.get("MESSAGE");
		Map<String, String> setting = readSetting(board);
		String err = null;
		if (isNew && subject.length() == 0)
			err = "サブジェクトが存在しません！";
		else if (message == null || message.trim().length() == 0)
			err = "本文がありません！";
		else if (tooLong(subject, setting.get("BBS_SUBJECT_COUNT")))
			err = "サブジェクトが長すぎます！";
		else if (tooLong(name, setting.get("BBS_NAME_COUNT")))
			err = "名前が長すぎます！";
		else if (tooLong(mail, setting.get("BBS_MAIL_COUNT")))
			err = "メールアドレスが長すぎます！";
		else if (tooLong(message, setting.get("BBS_MESSAGE_COUNT")))
			err = "本文が長すぎます！";
		else if (tooManyLines(message, setting.get("BBS_LINE_NUMBER")))
			err = "改行が多すぎます！";
		else if (!isNew && !key.matches("[0-9]{1,10}"))
			err = "該当するスレッドは存在しません。";
		if (err != null) {
			postError(ex, err, bbs, form);
			return;
		}
		synchronized (lock) {
			long boardLm = boardModified(board);
			File dat;
			if (isNew) {
				long k = System.currentTimeMillis() / 1000;
				while (new File(board, "dat/" + k + ".dat").exists())
					k++;
				dat = new File(board, "dat/" + k + ".dat");
				dat.getParentFile().mkdirs();
			} else {
				dat = new File(board, "dat/" + key + ".dat");
				if (!dat.isFile()) {
					err = "該当するスレッドは存在しません。";
				} else if (lines(Files.readAllBytes(dat.toPath())).length >= MAX_RES) {
					err = "このスレッドには書き込めません。";
				}
				if (err != null) {
					postError(ex, err, bbs, form);
					return;
				}
			}
			String remote = ex.getRemoteAddress().getAddress().getHostAddress();
			StringBuilder line = new StringBuilder();
			line.append(datName(name, setting)).append("<>").append(escape(mail)).append("<>")
				.append(datDate(ZonedDateTime.now(JST), remote, bbs, setting)).append("<>")
				.append(datBody(message)).append("<>").append(isNew ? escape(subject) : "").append('\n');
			int n = isNew ? 1 : lines(Files.readAllBytes(dat.toPath())).length + 1;
			if (n == MAX_RES)
				line.append("１００１<><>Over 1000 Thread<> このスレッドは１０００を超えました。 <br> ")
					.append("もう書けないので、新しいスレッドを立ててください。 <>\n");
			append(dat, line.toString().getBytes(MS932));
			// 新しいスレでもsubject.txtのLast-Modifiedが秒単位で進むように
			if (isNew)
				dat.setLastModified(Math.max(dat.lastModified(), (boardLm / 1000 + 1) * 1000));
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<html lang=\"ja\"><head><title>書きこみました。</title>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"").append(HTML_SJIS).append("\">\n");
		sb.append("<meta content=\"1;URL=/").append(bbs).append("/\" http-equiv=\"refresh\">\n");
		sb.append("</head>\n<!-- 2ch_X:true -->\n<body>書きこみが終わりました。<br><br>\n");
		sb.append("画面を切り替えるまでしばらくお待ち下さい。<br><br>\n</body></html>\n");
		send(ex, 200, HTML_SJIS, sb.toString().getBytes(MS932));
	}

	// 追記し、Last-Modifiedが秒単位でも必ず進むように更新時刻を揃える
	static void append(File dat, byte[] bytes) throws IOException
	{
		long old = dat.isFile() ? dat.lastModified() : 0;
		Files.write(dat.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		long next = old > 0 ? (old / 1000 + 1) * 1000 : 0;
		dat.setLastModified(Math.max(System.currentTimeMillis(), next));
	}

	static boolean tooLong(String s, String limit)
	{
		int n = limit != null ? parseInt(limit) : Integer.MAX_VALUE;
		return s != null && n > 0 && s.getBytes(MS932).length > n;
	}

	static boolean tooManyLines(String s, String limit)
	{
		int n = limit != null ? parseInt(limit) : Integer.MAX_VALUE;
		return n > 0 && n < Integer.MAX_VALUE / 2 && s.split("\r\n|\r|\n", -1).length > n * 2;
	}

	static String trimLines(String s)
	{
		return s == null ? "" : s.replaceAll("[\r\n]", "").trim();
	}

	// 名前欄: 空なら名無し、◆★は◇☆に、「#キー」はトリップに
	static String datName(String name, Map<String, String> setting)
	{
		String key = null;
		int i = name.indexOf('#');
		if (i >= 0) {
			key = name.substring(i + 1);
			name = name.substring(0, i);
		}
		name = escape(name).replace('◆', '◇').replace('★', '☆');
		String trip = key != null && key.length() > 0 ? BoardTrip.calc(key.getBytes(MS932)) : null;
		if (trip != null)
			return name.length() > 0 ? name + " </b>◆" + trip + " <b>" : "</b>◆" + trip + " <b>";
		if (name.length() == 0) {
			String noname = setting.get("BBS_NONAME_NAME");
			return noname != null && noname.length() > 0 ? noname : "名無しさん";
		}
		return name;
	}

	static final String[] WEEK = { "月", "火", "水", "木", "金", "土", "日" };

	// "2024/05/06(月) 12:34:56.78 ID:AbCd1234"、IDは書き込み元・板・日付ごと
	static String datDate(ZonedDateTime t, String remote, String bbs, Map<String, String> setting)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(t.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))).append('(')
			.append(WEEK[t.getDayOfWeek().getValue() - 1]).append(") ")
			.append(t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).append('.')
			.append(String.format("%02d", t.getNano() / 10000000));
		if (!"checked".equals(setting.get("BBS_NO_ID"))) {
			try {
				byte[] d = MessageDigest.getInstance("SHA-1").digest((remote + "/" + bbs + "/" +
					t.format(DateTimeFormatter.BASIC_ISO_DATE)).getBytes(MS932));
				sb.append(" ID:").append(Base64.getEncoder().encodeToString(d), 0, 8);
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}

	static String datBody(String message)
	{
		String s = message.replaceAll("(\r\n|\r|\n)+$", "");
		return " " + escape(s).replaceAll("\r\n|\r|\n", " <br> ") + " ";
	}

	static String escape(String s)
	{
		return s.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	void postError(HttpExchange ex, String msg, String bbs, Map<String, String> form) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><title>ＥＲＲＯＲ！</title>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"").append(HTML_SJIS).append("\">\n");
		sb.append("</head>\n<!-- 2ch_X:error -->\n<body><font size=\"+1\" color=\"#FF0000\"><b>ＥＲＲＯＲ：")
			.append(msg).append("</b></font>\n");
		if (form != null) {
			sb.append("<ul>名前： <b>").append(escape(trimLines(form.get("FROM")))).append("</b><br>E-mail： ")
				.append(escape(trimLines(form.get("mail")))).append("<br>内容：<br>")
				.append(datBody(form.getOrDefault("MESSAGE", ""))).append("<br></ul>\n");
		}
		if (bbs != null)
			sb.append("<center><a href=\"/").append(escape(bbs)).append("/\">■掲示板に戻る■</a></center>\n");
		sb.append("</body></html>\n");
		send(ex, 200, HTML_SJIS, sb.toString().getBytes(MS932));
	}

	static Map<String, String> parseUrlEncoded(String s)
	{
		Map<String, String> map = new HashMap<>();
		for (String kv : s.split("&")) {
			if (kv.length() == 0)
				continue;
			int i = kv.indexOf('=');
			String k = urlDecode(i >= 0 ? kv.substring(0, i) : kv);
			String v = i >= 0 ? urlDecode(kv.substring(i + 1)) : "";
			map.putIfAbsent(k, v);
		}
		return map;
	}

	// %XXと+をバイト単位で戻してからMS932で読む("%83X"のように1文字が分かれていてもよい)
	static String urlDecode(String s)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%') {
				if (i + 2 >= s.length())
					throw new IllegalArgumentException("bad escape");
				int h = Character.digit(s.charAt(i + 1), 16), l = Character.digit(s.charAt(i + 2), 16);
				if (h < 0 || l < 0)
					throw new IllegalArgumentException("bad escape");
				out.write(h << 4 | l);
				i += 2;
			} else if (c == '+') {
				out.write(' ');
			} else {
				byte[] b = String.valueOf(c).getBytes(MS932);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), MS932);
	}

	// multipart/form-data(各パートはMS932)、ファイルのパートは読み飛ばす
	static Map<String, String> parseMultipart(byte[] body, String ctype)
	{
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
		if (!m.find())
			return null;
		byte[] delim = ("\r\n--" + m.group(1)).getBytes(MS932);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		Map<String, String> map = new HashMap<>();
		int pos = indexOf(data, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-'))
				break;
			start += 2;
			int next = indexOf(data, delim, start);
			if (next < 0)
				return null;
			int hend = indexOf(data, "\r\n\r\n".getBytes(MS932), start);
			if (hend < 0 || hend > next)
				return null;
			String headers = new String(data, start, hend - start, MS932);
			Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (nm.find() && !headers.contains("filename="))
				map.putIfAbsent(nm.group(1), new String(data, hend + 4, next - hend - 4, MS932));
			pos = next;
		}
		return map;
	}

	static int indexOf(byte[] a, byte[] b, int from)
	{
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static byte[] readBody(HttpExchange ex) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	// ---- sign-in stand-ins: 受け付けるだけで決してログインさせない ----

	// ●ログイン: 失敗のSESSION-IDを返す
	void maruLogin(HttpExchange ex) throws IOException
	{
		readBody(ex);
		// The body is read only to drain it. Every request gets this failed session line, whereas
		// the real ● sign-in gives a valid account a working session ID.
		send(ex, 200, "text/plain", "SESSION-ID=ERROR:p2-login-error\n".getBytes(MS932));
	}

	// Beログイン: フォームまたはログイン失敗のページ(DMDM/MDMDのCookieは出さない)
	void beLogin(HttpExchange ex) throws IOException
	{
		boolean post = ex.getRequestMethod().equals("POST");
		readBody(ex);
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=EUC-JP\">");
		sb.append("<title>Be ログイン</title></head><body>\n");
		if (post)
			sb.append("<p><b>ＥＲＲＯＲ：ログインできませんでした。このサーバに Be のアカウントはありません。</b></p>\n");
		sb.append("<form method=\"POST\" action=\"/test/login.php\">\nメールアドレス：<input type=\"text\" name=\"m\">\n");
		sb.append("パスワード：<input type=\"password\" name=\"p\">\n<input type=\"submit\" name=\"submit\" value=\"登録\">\n");
		sb.append("</form></body></html>\n");
		send(ex, 200, "text/html; charset=EUC-JP", sb.toString().getBytes(EUCJP));
	}

	// Beのプロフィール: このサーバに登録されたBeユーザはいない
	void beProfile(HttpExchange ex) throws IOException
	{
		String q = ex.getRequestURI().getRawQuery();
		Matcher m = Pattern.compile("(?:^|&)i=(\\d+)").matcher(q != null ? q : "");
		String id = m.find() ? m.group(1) : "";
		String s = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=EUC-JP\">" +
			"<title>Be プロフィール</title></head><body>Be ユーザー " + id + " は登録されていません。</body></html>\n";
		send(ex, 200, "text/html; charset=EUC-JP", s.getBytes(EUCJP));
	}

	// p2: どのページもログインフォーム(id="login")、ログインの送信は失敗を添えて同じフォーム
	void p2(HttpExchange ex) throws IOException
	{
		// Every path under /p2/ gets the same login form, whatever page was asked for, whereas the
		// real p2 service shows its pages once a user is signed in. A POST only adds the failure
		// line above the form.
		boolean post = ex.getRequestMethod().equals("POST");
		readBody(ex);
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"").append(HTML_SJIS).append("\">");
		sb.append("<title>p2</title></head><body>\n");
		if (post)
			sb.append("<p><b>ログインできませんでした。このサーバに p2 のアカウントはありません。</b></p>\n");
		sb.append("<form id=\"login\" method=\"POST\" action=\"login.php\">\n");
		sb.append("ユーザID: <input type=\"text\" name=\"form_login_id\" value=\"\">\n");
		sb.append("パスワード: <input type=\"password\" name=\"form_login_pass\" value=\"\">\n");
		sb.append("<input type=\"submit\" name=\"submit_member\" value=\"ユーザログイン\">\n</form></body></html>\n");
		send(ex, 200, HTML_SJIS, sb.toString().getBytes(MS932));
	}

	// ---- files and HTTP ----

	void plainFile(HttpExchange ex, String path) throws IOException
	{
		File f = null;
		if (!path.contains("/.") && !path.contains("\\")) {
			f = new File(root, path).getCanonicalFile();
			if (!f.toPath().startsWith(root.toPath()))
				f = null;
			else if (f.isDirectory())
				f = new File(f, "index.html");
		}
		if (f == null || !f.isFile()) {
			send(ex, 404, HTML_SJIS, "<html><body>404 Not Found</body></html>\n".getBytes(MS932));
			return;
		}
		byte[] bytes;
		long lm;
		synchronized (lock) {
			bytes = Files.readAllBytes(f.toPath());
			lm = f.lastModified();
		}
		serve(ex, bytes, lm, contentType(f.getName()));
	}

	byte[] readLocked(File f) throws IOException
	{
		synchronized (lock) {
			return Files.readAllBytes(f.toPath());
		}
	}

	static String contentType(String name)
	{
		String n = name.toLowerCase();
		String ext = n.substring(n.lastIndexOf('.') + 1);
		switch (ext) {
		case "txt": case "dat": return "text/plain";
		case "html": case "htm": return "text/html";
		case "xml": case "rdf": case "rss": case "atom": return "text/xml";
		case "js": return "application/x-javascript";
		case "css": return "text/css";
		case "jpg": case "jpeg": return "image/jpeg";
		case "png": return "image/png";
		case "gif": return "image/gif";
		case "bmp": return "image/bmp";
		case "webp": return "image/webp";
		case "gz": return "application/x-gzip";
		case "zip": return "application/zip";
		default: return "application/octet-stream";
		}
	}

	// 条件付きGET(304)と1つのRange(206/416)に応える
	static void serve(HttpExchange ex, byte[] bytes, long lastModified, String ctype) throws IOException
	{
		long lm = lastModified / 1000 * 1000;
		String etag = "\"" + Long.toHexString(lm / 1000) + "-" + Integer.toHexString(bytes.length) + "\"";
		Headers h = ex.getResponseHeaders();
		h.set("Last-Modified", httpDate(lm));
		h.set("ETag", etag);
		h.set("Accept-Ranges", "bytes");
		Headers req = ex.getRequestHeaders();
		String inm = req.getFirst("If-None-Match");
		boolean notModified;
		if (inm != null) {
			notModified = false;
			for (String t : inm.split(","))
				notModified |= t.trim().equals("*") || t.trim().replaceFirst("^W/", "").equals(etag);
		} else {
			long ims = parseHttpDate(req.getFirst("If-Modified-Since"));
			notModified = ims >= 0 && lm <= ims;
		}
		if (notModified) {
			send(ex, 304, null, null);
			return;
		}
		Matcher m = pRange.matcher(trimOrEmpty(req.getFirst("Range")));
		if (m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
			int size = bytes.length;
			long start, end;
			if (m.group(1).length() == 0) {
				long suffix = Long.parseLong(m.group(2));
				start = Math.max(0, size - suffix);
				end = size - 1;
				if (suffix == 0)
					start = size;
			} else {
				start = Long.parseLong(m.group(1));
				end = m.group(2).length() == 0 ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
			}
			if (start >= size) {
				h.set("Content-Range", "bytes */" + size);
				send(ex, 416, null, null);
				return;
			}
			if (end >= start) {
				h.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
				send(ex, 206, ctype, Arrays.copyOfRange(bytes, (int)start, (int)end + 1));
				return;
			}
		}
		send(ex, 200, ctype, bytes);
	}

	static String trimOrEmpty(String s)
	{
		return s == null ? "" : s.trim();
	}

	static void send(HttpExchange ex, int code, String ctype, byte[] body) throws IOException
	{
		Headers h = ex.getResponseHeaders();
		if (ctype != null)
			h.set("Content-Type", ctype);
		boolean noBody = body == null || ex.getRequestMethod().equals("HEAD");
		if (body != null && noBody)
			h.set("Content-Length", String.valueOf(body.length));
		ex.sendResponseHeaders(code, noBody ? -1 : (body.length == 0 ? -1 : body.length));
		if (!noBody && body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	static String httpDate(long t)
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC));
	}

	static long parseHttpDate(String s)
	{
		if (s == null)
			return -1;
		try {
			return ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
