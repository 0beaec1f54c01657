// Stand-in Twitter service on 127.0.0.1 (outside code, not the program): REST API 1.1, OAuth sign-in and user stream over users, tweets, favourites, follows, lists and direct messages kept here.
package org.welrazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Start: java -cp CLASSES org.welrazo.stubs.TwitterServer PORT [DIR] (binds 127.0.0.1 only).
 *
 * The program reaches it when BBS/Twitter/bbsprops.txt sets the API prefix to http://127.0.0.1:PORT/1.1/ (any consumer
 * key and secret): the API is under /1.1/, the sign-in under /oauth/ (request_token, an authorize page asking for a
 * screen name, access_token handing out the token), pictures under /media/. /1.1/user.json and
 * /1.1/statuses/filter.json are length-delimited streams of new tweets, deletions, direct messages and events.
 * Every /1.1/ call needs an "Authorization: OAuth ..." header naming an oauth_token issued here (signatures are
 * not checked), else 401. Everything is kept in memory; with DIR also in DIR/twitter.json and DIR/media/.
 */
public class TwitterServer
{
	static final String DEFAULT_USER = "localuser";
	static final int SHORT_URL_LENGTH = 23, MEDIA_RESERVED = 24, MAX_LENGTH = 280, PHOTO_SIZE_LIMIT = 3145728;
	static final int RATE_LIMIT = 180, RATE_WINDOW = 900;
	static final String ACCESS_LEVEL = "read-write-directmessages";
	static final DateTimeFormatter dfCreatedAt = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
	static final DateTimeFormatter dfTrends = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).withZone(ZoneOffset.UTC);
	static final Pattern pURL = Pattern.compile("https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");
	static final Pattern pHashtag = Pattern.compile("(?<![\\w&])[#\uff03]([\\p{L}\\p{N}_]*\\p{L}[\\p{L}\\p{N}_]*)");
	static final Pattern pMention = Pattern.compile("(?<![\\w@\uff20])[@\uff20](\\w{1,15})");
	static final Pattern pScreenName = Pattern.compile("\\w{1,15}");
	static final Pattern pOAuthParam = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	static final Pattern pPathID = Pattern.compile("(statuses/(?:retweet|destroy|show))/(\\d+)\\.json");

	static final class User
	{
		long id, created;
		String screenName, name, description = "", url, location = "", image;
		final LinkedHashSet<Long> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(), noRetweets = new LinkedHashSet<>();
		final TreeSet<Long> favorites = new TreeSet<>();
	}

	static final class Tweet
	{
		long id, user, time, replyTo, replyToUser, retweetOf;
		String text, source, media;
	}

	static final class TwList
	{
		long id, owner, created;
		String name, description = "";
		boolean priv;
		final LinkedHashSet<Long> members = new LinkedHashSet<>();
	}

	static final class DM
	{
		long id, from, to, time;
		String text;
	}

	static final class Token
	{
		String token, secret, callback, verifier, consumer;
		long user;
	}

	// 一つのストリーム接続。送る行はキューに積む
	static final class Listener
	{
		final long user;
		final Set<Long> follow;
		final String base;
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

		Listener(long user, Set<Long> follow, String base)
		{
			this.user = user;
			this.follow = follow;
			this.base = base;
		}
	}

	static final class ApiError extends Exception
	{
		final int status, code;

		ApiError(int status, int code, String message)
		{
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	static final class Req
	{
		HttpExchange ex;
		boolean post;
		String base;
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
	}

	final File dir;
	final SecureRandom random = new SecureRandom();
	final Map<Long, User> users = new LinkedHashMap<>();
	final TreeMap<Long, Tweet> tweets = new TreeMap<>();
	final TreeMap<Long, TwList> lists = new TreeMap<>();
	final TreeMap<Long, DM> dms = new TreeMap<>();
	final Map<String, Token> requestTokens = new HashMap<>(), accessTokens = new LinkedHashMap<>();
	final Map<String, byte[]> media = new HashMap<>();
	final Map<String, long[]> rates = new HashMap<>();
	final List<Listener> listeners = new CopyOnWriteArrayList<>();
	long lastID;

	TwitterServer(File dir) throws IOException
	{
		this.dir = dir;
		if (dir != null) {
			load();
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: java org.welrazo.stubs.TwitterServer PORT [DIR]");
			System.exit(2);
		}
		File dir = null;
		if (args.length == 2) {
			dir = new File(args[1]).getCanonicalFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				System.err.println(dir + ": not a folder");
				System.exit(2);
			}
		}
		HttpServer server = start(Integer.parseInt(args[0]), dir);
		InetSocketAddress a = server.getAddress();
		System.out.println("TwitterServer: http://" + a.getHostString() + ":" + a.getPort() + "/1.1/"
			+ (dir != null ? " saving to " + dir : " (in memory)"));
	}

	static HttpServer start(int port, File dir) throws IOException
	{
		TwitterServer ts = new TwitterServer(dir);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", ts::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/*- requests ------------------------------------------------------------*/

	void handle(HttpExchange ex) throws IOException
	{
		try {
			Req r = readRequest(ex);
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/1.1/")) {
				api(r, path.substring(5));
			}
			else if (path.startsWith("/oauth/")) {
				oauth(r, path.substring(7));
			}
			else if (path.startsWith("/media/") && !r.post) {
				mediaFile(r, path.substring(7));
			}
			else {
				sendError(r, new ApiError(404, 34, "Sorry, that page does not exist."));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", "internal error".getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e2) {
			}
		}
		finally {
			ex.close();
		}
	}

	Req readRequest(HttpExchange ex) throws IOException
	{
		Req r = new Req();
		r.ex = ex;
		r.post = ex.getRequestMethod().equalsIgnoreCase("POST");
		String host = ex.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
		parseForm(ex.getRequestURI().getRawQuery(), r.p);
		if (r.post) {
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher m = type != null ? Pattern.compile("multipart/form-data.*boundary=\"?([^\";]+)", Pattern.CASE_INSENSITIVE).matcher(type) : null;
			if (m != null && m.find()) {
				parseMultipart(body, m.group(1), r);
			}
			else {
				parseForm(new String(body, StandardCharsets.UTF_8), r.p);
			}
		}
		return r;
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	static void parseForm(String s, Map<String, String> p)
	{
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int n = kv.indexOf('=');
			String k = n >= 0 ? kv.substring(0, n) : kv;
			if (k.isEmpty()) {
				continue;
			}
			p.put(decode(k), n >= 0 ? decode(kv.substring(n + 1)) : "");
		}
	}

	static String decode(String s)
	{
		try {
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e) {
			return s;
		}
	}

	static String encode(String s)
	{
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		}
		catch (Exception e) {
			return s;
		}
	}

	// 本文を ISO-8859-1 の文字列として切り分け、値は UTF-8、ファイルはバイト列に戻す
	static void parseMultipart(byte[] body, String boundary, Req r)
	{
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String sep = "--" + boundary;
		int i = s.indexOf(sep);
		while (i >= 0) {
			int start = i + sep.length();
			if (s.startsWith("--", start)) {
				break;
			}
			int next = s.indexOf("\r\n" + sep, start);
			if (next < 0) {
				break;
			}
			String part = s.substring(start, next);
			int h = part.indexOf("\r\n\r\n");
			if (h >= 0) {
				String head = part.substring(0, h);
				String value = part.substring(h + 4);
				Matcher mn = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				if (mn.find()) {
					byte[] bl = value.getBytes(StandardCharsets.ISO_8859_1);
					if (head.contains("filename=")) {
						r.files.put(mn.group(1), bl);
					}
					else {
						r.p.put(mn.group(1), new String(bl, StandardCharsets.UTF_8));
					}
				}
			}
			i = next + 2;
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] bl) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bl.length == 0 ? -1 : bl.length);
		if (bl.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(bl);
			os.close();
		}
	}

	static void sendJSON(Req r, int status, Object o) throws IOException
	{
		r.ex.getResponseHeaders().set("X-Access-Level", ACCESS_LEVEL);
		send(r.ex, status, "application/json; charset=utf-8", toJSON(o).getBytes(StandardCharsets.UTF_8));
	}

	static void sendError(Req r, ApiError e) throws IOException
	{
		sendJSON(r, e.status, obj("errors", list(obj("code", e.code, "message", e.getMessage()))));
	}

	static void sendText(Req r, int status, String type, String s) throws IOException
	{
		send(r.ex, status, type, s.getBytes(StandardCharsets.UTF_8));
	}

	/*- OAuth ---------------------------------------------------------------*/

	static Map<String, String> oauthParams(Req r)
	{
		Map<String, String> m = new HashMap<>();
		String s = r.ex.getRequestHeaders().getFirst("Authorization");
		if (s == null || !s.regionMatches(true, 0, "OAuth ", 0, 6)) {
			return null;
		}
		Matcher mt = pOAuthParam.matcher(s);
		while (mt.find()) {
			m.put(mt.group(1), decode(mt.group(2)));
		}
		return m;
	}

	String newSecret()
	{
		StringBuilder sb = new StringBuilder();
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < 40; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	void oauth(Req r, String step) throws IOException
	{
		Map<String, String> op = oauthParams(r);
		if (step.equals("request_token") && r.post) {
			if (op == null || op.get("oauth_consumer_key") == null) {
				sendText(r, 401, "text/plain; charset=utf-8", "Failed to validate oauth signature and token");
				return;
			}
			Token t = new Token();
			t.token = newSecret();
			t.secret = newSecret();
			t.consumer = op.get("oauth_consumer_key");
			t.callback = op.containsKey("oauth_callback") ? op.get("oauth_callback") : r.p.getOrDefault("oauth_callback", "oob");
			synchronized (this) {
				requestTokens.put(t.token, t);
			}
			sendText(r, 200, "application/x-www-form-urlencoded", "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret
				+ "&oauth_callback_confirmed=true");
		}
		else if (step.equals("authorize") || step.equals("authenticate")) {
			authorizePage(r);
		}
		else if (step.equals("access_token") && r.post) {
			String verifier = r.p.containsKey("oauth_verifier") ? r.p.get("oauth_verifier") : op != null ? op.get("oauth_verifier") : null;
			String reply;
			synchronized (this) {
				Token t = op != null && op.get("oauth_token") != null ? requestTokens.get(op.get("oauth_token")) : null;
				if (t == null || t.user == 0) {
					reply = "Invalid request token.";
				}
				else if (verifier == null || !verifier.trim().equals(t.verifier)) {
					reply = "Error processing your OAuth request: Invalid oauth_verifier parameter";
				}
				else {
					requestTokens.remove(t.token);
					Token a = null;
					for (Token x : accessTokens.values()) {
						if (x.user == t.user && java.util.Objects.equals(x.consumer, t.consumer)) {
							a = x;
						}
					}
					if (a == null) {
						a = new Token();
						a.token = t.user + "-" + newSecret();
						a.secret = newSecret();
						a.user = t.user;
						a.consumer = t.consumer;
						accessTokens.put(a.token, a);
						save();
					}
					User u = users.get(a.user);
					r.ex.getResponseHeaders().set("X-Access-Level", ACCESS_LEVEL);
					sendText(r, 200, "application/x-www-form-urlencoded", "oauth_token=" + encode(a.token) + "&oauth_token_secret="
						+ encode(a.secret) + "&user_id=" + u.id + "&screen_name=" + encode(u.screenName) + "&x_auth_expires=0");
					return;
				}
			}
			sendText(r, 401, "text/plain; charset=utf-8", reply);
		}
		else {
			sendError(r, new ApiError(404, 34, "Sorry, that page does not exist."));
		}
	}

	// GET は画面名を尋ねるページ、POST はそのユーザ(無ければ作る)で認可して PIN を出す
	void authorizePage(Req r) throws IOException
	{
		String token = r.p.getOrDefault("oauth_token", "");
		String name = r.p.getOrDefault("screen_name", "").trim();
		String html;
		synchronized (this) {
			Token t = requestTokens.get(token);
			if (t == null) {
				sendText(r, 403, "text/html; charset=utf-8", page("This page is no longer valid. Start the sign-in again from the application."));
				return;
			}
			if (!r.post || !name.isEmpty() && !pScreenName.matcher(name).matches()) {
				html = page((r.post ? "<p>A screen name is 1 to 15 letters, digits or underscores.</p>" : "")
					+ "<p>An application asks for access to your account.</p><form method=\"post\" action=\"authorize\">"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + escapeHTML(token) + "\">"
					+ "<p>Screen name: <input name=\"screen_name\" value=\"" + escapeHTML(name) + "\"> (empty: " + DEFAULT_USER + ")</p>"
					+ "<p><input type=\"submit\" value=\"Authorize app\"></p></form>");
			}
			else {
				// Any well-formed screen name signs in here, and an unknown one becomes a new
				// account, with no password asked. Twitter instead checks the account's own
				// credentials on this page.
				User u = userByName(name.isEmpty() ? DEFAULT_USER : name);
				if (u == null) {
					u = newUser(name.isEmpty() ? DEFAULT_USER : name);
				}
				t.user = u.id;
				t.verifier = String.format("%07d", random.nextInt(10000000));
				save();
				if (t.callback != null && !t.callback.isEmpty() && !t.callback.equals("oob")) {
					r.ex.getResponseHeaders().set("Location", t.callback + (t.callback.indexOf('?') >= 0 ? '&' : '?')
						+ "oauth_token=" + encode(t.token) + "&oauth_verifier=" + t.verifier);
					send(r.ex, 302, "text/plain", new byte[0]);
					return;
				}
				html = page("<p>Signed in as @" + escapeHTML(u.screenName) + ". Enter this PIN in the application:</p><h2>"
					+ t.verifier + "</h2>");
			}
		}
		sendText(r, 200, "text/html; charset=utf-8", html);
	}

	static String page(String body)
	{
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Authorize application</title></head><body>"
			+ "<h1>Sign in (local Twitter stand-in)</h1>" + body + "</body></html>";
	}

	static String escapeHTML(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/*- API -----------------------------------------------------------------*/

	void api(Req r, String res) throws IOException
	{
		Map<String, String> op = oauthParams(r);
		User u;
		synchronized (this) {
			Token t = op != null && op.get("oauth_token") != null ? accessTokens.get(op.get("oauth_token")) : null;
			u = t != null ? users.get(t.user) : null;
			if (u == null) {
				sendError(r, op == null ? new ApiError(401, 215, "Bad Authentication data.") : new ApiError(401, 89, "Invalid or expired token."));
				return;
			}
			// Only GET calls are counted here, and every resource shares the same limit of 180 per
			// window. Twitter sets a separate limit for each resource (home_timeline allows 15 per
			// window, for one) and also caps posting.
			if (!r.post) {
				// 15分ごとの窓で資源ごとに数える
				String key = t.token + " " + pPathID.matcher(res).replaceAll("$1/:id.json");
				long now = System.currentTimeMillis() / 1000;
				long[] rl = rates.get(key);
				if (rl == null || rl[0] + RATE_WINDOW <= now) {
					rates.put(key, rl = new long[] { now, 0 });
				}
				rl[1]++;
				r.ex.getResponseHeaders().set("X-Rate-Limit-Limit", String.valueOf(RATE_LIMIT));
				r.ex.getResponseHeaders().set("X-Rate-Limit-Remaining", String.valueOf(Math.max(0, RATE_LIMIT - rl[1])));
				r.ex.getResponseHeaders().set("X-Rate-Limit-Reset", String.valueOf(rl[0] + RATE_WINDOW));
				if (rl[1] > RATE_LIMIT) {
					sendError(r, new ApiError(429, 88, "Rate limit exceeded"));
					return;
				}
			}
		}
		if (res.equals("user.json") && !r.post || res.equals("statuses/filter.json") && r.post) {
			stream(r, u, res.equals("statuses/filter.json"));
			return;
		}
		Object o;
		try {
			synchronized (this) {
				o = call(r, u, res, tokenConsumer(op.get("oauth_token")));
			}
		}
		catch (ApiError e) {
			sendError(r, e);
			return;
		}
		sendJSON(r, 200, o);
	}

	String tokenConsumer(String token)
	{
		Token t = accessTokens.get(token);
		return t != null ? t.consumer : "";
	}

	Object call(Req r, User v, String res, String consumer) throws ApiError, IOException
	{
		String b = r.base;
		Matcher mp = pPathID.matcher(res);
		long pathID = 0;
		if (mp.matches()) {
			res = mp.group(1) + ".json";
			pathID = Long.parseLong(mp.group(2));
		}
		if (!r.post) {
			switch (res) {
			case "statuses/home_timeline.json":
				return timeline(r, v, t -> (t.user == v.id || v.friends.contains(t.user))
					&& !(t.retweetOf > 0 && v.noRetweets.contains(t.user)), 200);
			case "statuses/mentions_timeline.json":
				return timeline(r, v, t -> t.retweetOf == 0 && mentions(t.text, v.screenName), 200);
			case "statuses/user_timeline.json": {
				User a = target(r, v);
				boolean rts = !isFalse(r.p.get("include_rts"));
				return timeline(r, v, t -> t.user == a.id && (rts || t.retweetOf == 0), 200);
			}
			case "favorites/list.json": {
				User a = target(r, v);
				return timeline(r, v, t -> a.favorites.contains(t.id), 200);
			}
			case "lists/statuses.json": {
				TwList l = visibleList(r, v);
				boolean rts = !isFalse(r.p.get("include_rts"));
				return timeline(r, v, t -> l.members.contains(t.user) && (rts || t.retweetOf == 0), 200);
			}
			case "search/tweets.json":
				return search(r, v);
			case "statuses/show.json":
				return tweetJSON(tweet(pathID > 0 ? pathID : lp(r, "id", 0)), v, b);
			case "direct_messages.json":
				return dmList(r, d -> d.to == v.id, b);
			case "direct_messages/sent.json":
				return dmList(r, d -> d.from == v.id, b);
			case "account/verify_credentials.json":
				return userJSON(v, v, b);
			case "account/settings.json":
				return obj("screen_name", v.screenName, "protected", false, "always_use_https", false, "geo_enabled", false,
					"discoverable_by_email", false, "use_cookie_personalization", false, "sleep_time", obj("enabled", false));
			case "users/show.json":
				return userJSON(target(r, null), v, b);
			// Any number of users may be named in one call here, while Twitter's users/lookup
			// accepts at most 100 per request.
			case "users/lookup.json":
				return lookup(r, v);
			case "friends/ids.json":
				return cursored("ids", new ArrayList<Object>(reversed(target(r, v).friends)), r, 5000);
			case "followers/ids.json":
				return cursored("ids", followers(target(r, v).id), r, 5000);
			case "blocks/ids.json":
				return cursored("ids", new ArrayList<Object>(reversed(v.blocks)), r, 5000);
			case "friendships/no_retweets/ids.json":
				return new ArrayList<Object>(v.noRetweets);
			case "lists/list.json": {
				User a = target(r, v);
				List<Object> l = new ArrayList<>();
				for (TwList x : lists.descendingMap().values()) {
					if (x.owner == a.id && (!x.priv || x.owner == v.id)) {
						l.add(listJSON(x, v, b));
					}
				}
				return l;
			}
			case "lists/members.json": {
				TwList l = visibleList(r, v);
				List<Object> al = new ArrayList<>();
				for (Long id : reversed(l.members)) {
					al.add(userJSON(users.get(id), v, b));
				}
				return cursored("users", al, r, 5000);
			}
			case "help/configuration.json":
				return obj("short_url_length", SHORT_URL_LENGTH, "short_url_length_https", SHORT_URL_LENGTH,
					"characters_reserved_per_media", MEDIA_RESERVED, "max_media_per_upload", 1, "photo_size_limit", PHOTO_SIZE_LIMIT,
					"dm_text_character_limit", 10000, "non_username_paths", list());
			// Trends come from the hashtags of this server's own tweets, whatever place id is
			// asked for; the id is only echoed back as the woeid. Twitter ranks trends per
			// location.
			case "trends/place.json":
				return trends(r);
			}
			throw new ApiError(404, 34, "Sorry, that page does not exist.");
		}
		Object o;
		switch (res) {
		case "statuses/update.json":
		case "statuses/update_with_media.json":
			o = update(r, v, consumer, res.equals("statuses/update_with_media.json"));
			break;
		case "statuses/retweet.json":
			o = retweet(v, pathID, consumer, b);
			break;
		case "statuses/destroy.json":
			o = destroy(v, pathID, b);
			break;
		case "favorites/create.json":
		case "favorites/destroy.json": {
			boolean add = res.equals("favorites/create.json");
			Tweet t = tweet(lp(r, "id", 0));
			if (t.retweetOf > 0) {
				t = tweets.get(t.retweetOf);
			}
			if (add ? !v.favorites.add(t.id) : !v.favorites.remove(t.id)) {
				throw add ? new ApiError(403, 139, "You have already favorited this status.") : new ApiError(404, 144, "No status found with that ID.");
			}
			event(add ? "favorite" : "unfavorite", v, users.get(t.user), t);
			o = tweetJSON(t, v, b);
			break;
		}
		case "friendships/create.json":
		case "friendships/destroy.json": {
			User a = target(r, null);
			if (res.equals("friendships/create.json")) {
				if (a == v) {
					throw new ApiError(403, 158, "You can't follow yourself.");
				}
				if (a.blocks.contains(v.id)) {
					throw new ApiError(403, 162, "You have been blocked from following this account at the request of the user.");
				}
				if (v.friends.add(a.id)) {
					event("follow", v, a, null);
				}
			}
			else if (v.friends.remove(a.id)) {
				event("unfollow", v, a, null);
			}
			o = userJSON(a, v, b);
			break;
		}
		case "friendships/update.json": {
			User a = target(r, null);
			if (r.p.containsKey("retweets")) {
				if (isFalse(r.p.get("retweets"))) {
					v.noRetweets.add(a.id);
				}
				else {
					v.noRetweets.remove(a.id);
				}
			}
			o = obj("relationship", obj("source", relation(v, a), "target", relation(a, v)));
			break;
		}
		case "blocks/create.json":
		case "users/report_spam.json":
		case "blocks/destroy.json": {
			User a = target(r, null);
			if (!res.equals("blocks/destroy.json")) {
				if (a == v) {
					throw new ApiError(403, 271, "You can't mute or block yourself.");
				}
				v.friends.remove(a.id);
				a.friends.remove(v.id);
				if (v.blocks.add(a.id)) {
					event("block", v, a, null);
				}
			}
			else if (v.blocks.remove(a.id)) {
				event("unblock", v, a, null);
			}
			o = userJSON(a, v, b);
			break;
		}
		case "direct_messages/new.json":
			o = newDM(r, v);
			break;
		case "direct_messages/destroy.json": {
			DM d = dms.get(lp(r, "id", 0));
			if (d == null || d.from != v.id && d.to != v.id) {
				throw new ApiError(404, 34, "Sorry, that page does not exist.");
			}
			o = dmJSON(d, b);
			dms.remove(d.id);
			for (Listener l : listeners) {
				if (l.follow == null && (l.user == d.from || l.user == d.to)) {
					l.queue.add(toJSON(obj("delete", obj("direct_message", obj("id", d.id, "id_str", String.valueOf(d.id), "user_id", l.user)))));
				}
			}
			break;
		}
		case "account/update_profile.json":
			updateProfile(r, v);
			o = userJSON(v, v, b);
			break;
		case "account/update_profile_image.json": {
			byte[] bl = r.files.get("image");
			if (bl == null) {
				throw new ApiError(400, 38, "image parameter is missing.");
			}
			String ext = imageType(bl);
			if (ext == null) {
				throw new ApiError(400, 324, "Image file format not supported.");
			}
			v.image = "p" + nextID() + "." + ext;
			putMedia(v.image, bl);
			o = userJSON(v, v, b);
			break;
		}
		case "lists/create.json":
		case "lists/update.json": {
			TwList l;
			if (res.equals("lists/create.json")) {
				String name = r.p.getOrDefault("name", "").trim();
				if (name.isEmpty() || name.length() > 25) {
					throw new ApiError(403, 38, "A list name of 1 to 25 characters is required.");
				}
				l = new TwList();
				l.id = nextID();
				l.owner = v.id;
				l.created = System.currentTimeMillis();
				lists.put(l.id, l);
			}
			else {
				l = ownList(r, v);
			}
			String name = r.p.get("name");
			if (name != null && !name.trim().isEmpty() && name.trim().length() <= 25) {
				l.name = name.trim();
			}
			if (r.p.containsKey("description")) {
				l.description = r.p.get("description");
			}
			if ("private".equals(r.p.get("mode")) || "public".equals(r.p.get("mode"))) {
				l.priv = r.p.get("mode").equals("private");
			}
			o = listJSON(l, v, b);
			break;
		}
		case "lists/destroy.json": {
			TwList l = ownList(r, v);
			lists.remove(l.id);
			o = listJSON(l, v, b);
			break;
		}
		case "lists/members/create_all.json":
		case "lists/members/destroy_all.json": {
			TwList l = ownList(r, v);
			// Any number of members may be added or removed in one call here, while Twitter's
			// create_all and destroy_all take at most 100 at a time.
			for (User a : named(r)) {
				if (res.equals("lists/members/create_all.json")) {
					l.members.add(a.id);
				}
				else {
					l.members.remove(a.id);
				}
			}
			o = listJSON(l, v, b);
			break;
		}
		default:
			throw new ApiError(404, 34, "Sorry, that page does not exist.");
		}
		save();
		return o;
	}

	/*- tweets --------------------------------------------------------------*/

	long nextID()
	{
		// IDs are epoch milliseconds, or one more than the last ID handed out. They are not
		// Twitter's snowflake IDs, so a client that derives a tweet's time from its ID gets a
		// wrong time.
		lastID = Math.max(lastID + 1, System.currentTimeMillis());
		return lastID;
	}

	Object update(Req r, User v, String consumer, boolean withMedia) throws ApiError, IOException
	{
		String text = r.p.getOrDefault("status", "").trim();
		byte[] bl = withMedia ? r.files.get("media[]") : null;
		if (bl == null && withMedia) {
			bl = r.files.get("media");
		}
		if (withMedia && bl == null) {
			throw new ApiError(400, 38, "media parameter is missing.");
		}
		if (text.isEmpty() && bl == null) {
			throw new ApiError(400, 38, "status parameter is missing.");
		}
		if (weightedLength(text) + (bl != null ? MEDIA_RESERVED : 0) > MAX_LENGTH) {
			throw new ApiError(403, 186, "Status is over " + MAX_LENGTH + " characters.");
		}
		for (Tweet t : tweets.descendingMap().values()) {
			if (t.user == v.id && t.retweetOf == 0) {
				if (bl == null && t.media == null && t.text.equals(text)) {
					throw new ApiError(403, 187, "Status is a duplicate.");
				}
				break;
			}
		}
		String ext = null;
		if (bl != null) {
			if (bl.length > PHOTO_SIZE_LIMIT) {
				throw new ApiError(403, 193, "One or more of the uploaded media is too large.");
			}
			if ((ext = imageType(bl)) == null) {
				throw new ApiError(400, 324, "Image file format not supported.");
			}
		}
		Tweet t = newTweet(v, consumer, r.base);
		t.text = text;
		if (bl != null) {
			t.media = t.id + "." + ext;
			putMedia(t.media, bl);
		}
		// 返信先は本文がその作者に @ で触れているときだけ有効
		Tweet irt = tweets.get(lp(r, "in_reply_to_status_id", 0));
		if (irt != null && mentions(text, users.get(irt.user).screenName)) {
			t.replyTo = irt.id;
			t.replyToUser = irt.user;
		}
		return added(t, v, r.base);
	}

	Tweet newTweet(User v, String consumer, String base)
	{
		Tweet t = new Tweet();
		t.id = nextID();
		t.user = v.id;
		t.time = System.currentTimeMillis();
		t.source = "<a href=\"" + base + "/\" rel=\"nofollow\">" + escapeHTML(consumer != null && !consumer.isEmpty() ? consumer : "API") + "</a>";
		return t;
	}

	Object added(Tweet t, User v, String base)
	{
		tweets.put(t.id, t);
		for (Listener l : listeners) {
			User lu = users.get(l.user);
			if (lu == null) {
				continue;
			}
			Tweet o = t.retweetOf > 0 ? tweets.get(t.retweetOf) : t;
			boolean b;
			if (l.follow != null) {
				b = l.follow.contains(t.user) || l.follow.contains(o.user) || l.follow.contains(t.replyToUser);
			}
			else {
				b = t.user == lu.id || lu.friends.contains(t.user) || o.user == lu.id && t.retweetOf > 0
					|| t.retweetOf == 0 && mentions(t.text, lu.screenName);
			}
			if (b) {
				l.queue.add(toJSON(tweetJSON(t, lu, l.base)));
			}
		}
		return tweetJSON(t, v, base);
	}

	Object retweet(User v, long id, String consumer, String base) throws ApiError
	{
		Tweet o = tweet(id);
		if (o.retweetOf > 0) {
			o = tweets.get(o.retweetOf);
		}
		if (retweetOf(v.id, o.id) != null) {
			throw new ApiError(403, 327, "You have already retweeted this Tweet.");
		}
		Tweet t = newTweet(v, consumer, base);
		t.retweetOf = o.id;
		return added(t, v, base);
	}

	Tweet retweetOf(long user, long id)
	{
		for (Tweet t : tweets.values()) {
			if (t.retweetOf == id && t.user == user) {
				return t;
			}
		}
		return null;
	}

	// 元のツイートを消すとそのリツイートも消える
	Object destroy(User v, long id, String base) throws ApiError
	{
		Tweet t = tweets.get(id);
		if (t == null) {
			throw new ApiError(404, 144, "No status found with that ID.");
		}
		if (t.user != v.id) {
			throw new ApiError(403, 183, "You may not delete another user's status.");
		}
		Object o = tweetJSON(t, v, base);
		List<Tweet> gone = new ArrayList<>();
		gone.add(t);
		for (Tweet x : tweets.values()) {
			if (x.retweetOf == t.id) {
				gone.add(x);
			}
		}
		for (Tweet x : gone) {
			tweets.remove(x.id);
			for (User u : users.values()) {
				u.favorites.remove(x.id);
			}
			String s = toJSON(obj("delete", obj("status", obj("id", x.id, "id_str", String.valueOf(x.id), "user_id", x.user,
				"user_id_str", String.valueOf(x.user)))));
			for (Listener l : listeners) {
				l.queue.add(s);
			}
		}
		return o;
	}

	Tweet tweet(long id) throws ApiError
	{
		Tweet t = tweets.get(id);
		if (t == null) {
			throw new ApiError(404, 144, "No status found with that ID.");
		}
		return t;
	}

	List<Object> timeline(Req r, User v, Predicate<Tweet> f, int maxCount)
	{
		long since = lp(r, "since_id", 0);
		long max = lp(r, "max_id", 0);
		int count = (int)Math.max(1, Math.min(maxCount, lp(r, "count", 20)));
		List<Object> l = new ArrayList<>();
		for (Tweet t : (max > 0 ? tweets.headMap(max, true) : tweets).descendingMap().values()) {
			if (t.id <= since || l.size() >= count) {
				break;
			}
			Tweet o = t.retweetOf > 0 ? tweets.get(t.retweetOf) : t;
			if (v.blocks.contains(t.user) || v.blocks.contains(o.user) || !f.test(t)) {
				continue;
			}
			l.add(tweetJSON(t, v, r.base));
		}
		return l;
	}

	// 語は空白で区切り、どれも本文(大文字小文字を区別しない)に含まれるもの
	Object search(Req r, User v) throws ApiError
	{
		String q = r.p.getOrDefault("q", "").trim();
		if (q.isEmpty()) {
			throw new ApiError(400, 25, "Query parameters are missing.");
		}
		// Each term is matched as a plain substring. Twitter's query operators such as OR, quoted
		// phrases, from: or a leading minus are not understood here. Tweets of any age can match,
		// while Twitter's standard search reaches back only about a week.
		String[] terms = q.toLowerCase(Locale.ROOT).split("\\s+");
		r.p.put("count", String.valueOf(Math.max(1, Math.min(100, lp(r, "count", 15)))));
		List<Object> l = timeline(r, v, t -> {
			String s = text(t).toLowerCase(Locale.ROOT);
			for (String term : terms) {
				if (!s.contains(term)) {
					return false;
				}
			}
			return true;
		}, 100);
		return obj("statuses", l, "search_metadata", obj("max_id", l.isEmpty() ? 0 : ((Map<?, ?>)l.get(0)).get("id"), "since_id", lp(r, "since_id", 0),
			"count", l.size(), "query", encode(q)));
	}

	String text(Tweet t)
	{
		if (t.retweetOf > 0) {
			Tweet o = tweets.get(t.retweetOf);
			return "RT @" + users.get(o.user).screenName + ": " + text(o);
		}
		return t.text;
	}

	static boolean mentions(String text, String name)
	{
		Matcher m = pMention.matcher(text);
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each code point counts 1 and each URL counts 23. Twitter's counting weighs CJK and most
	 * other non-Latin characters as 2, so Japanese text up to twice the length Twitter allows
	 * passes here.
	 */
	static int weightedLength(String s)
	{
		Matcher m = pURL.matcher(s);
		int n = 0, last = 0;
		while (m.find()) {
			n += s.codePointCount(last, m.start()) + SHORT_URL_LENGTH;
			last = m.end();
		}
		return n + s.codePointCount(last, s.length());
	}

	Map<String, Object> tweetJSON(Tweet t, User v, String base)
	{
		Tweet o = t.retweetOf > 0 ? tweets.get(t.retweetOf) : t;
		String raw = text(t);
		String mediaURL = o.media != null ? base + "/media/" + o.media : null;
		if (mediaURL != null) {
			raw = raw.isEmpty() ? mediaURL : raw + " " + mediaURL;
		}
		User irt = users.get(t.replyToUser);
		int retweets = 0, favorites = 0;
		for (Tweet x : tweets.values()) {
			if (x.retweetOf == o.id) {
				retweets++;
			}
		}
		for (User u : users.values()) {
			if (u.favorites.contains(o.id)) {
				favorites++;
			}
		}
		Map<String, Object> m = obj("created_at", dfCreatedAt.format(Instant.ofEpochMilli(t.time)), "id", t.id, "id_str", String.valueOf(t.id),
			"text", escapeText(raw), "source", t.source, "truncated", false,
			"in_reply_to_status_id", t.replyTo > 0 ? t.replyTo : null, "in_reply_to_status_id_str", t.replyTo > 0 ? String.valueOf(t.replyTo) : null,
			"in_reply_to_user_id", irt != null ? irt.id : null, "in_reply_to_user_id_str", irt != null ? String.valueOf(irt.id) : null,
			"in_reply_to_screen_name", irt != null ? irt.screenName : null, "user", userJSON(users.get(t.user), v, base),
			"geo", null, "coordinates", null, "place", null, "contributors", null);
		if (t.retweetOf > 0) {
			m.put("retweeted_status", tweetJSON(o, v, base));
		}
		m.put("retweet_count", retweets);
		m.put("favorite_count", favorites);
		Map<String, Object> ent = entities(raw, mediaURL, o.id);
		m.put("entities", ent);
		if (mediaURL != null) {
			m.put("extended_entities", obj("media", ent.get("media")));
		}
		m.put("favorited", v.favorites.contains(o.id));
		m.put("retweeted", retweetOf(v.id, o.id) != null);
		return m;
	}

	static String escapeText(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// 位置はエスケープ前の本文のコードポイントで数える
	Map<String, Object> entities(String text, String mediaURL, long mediaID)
	{
		List<Object> urls = new ArrayList<>(), tags = new ArrayList<>(), names = new ArrayList<>(), media = new ArrayList<>();
		Matcher m = pURL.matcher(text);
		while (m.find()) {
			List<Object> ix = list(text.codePointCount(0, m.start()), text.codePointCount(0, m.end()));
			if (m.group().equals(mediaURL)) {
				// The photo entity always reports one 1024×1024 "large" size and this server's own
				// URL in url, whatever the image is. Twitter gives the real dimensions, thumb,
				// small, medium and large sizes, and a t.co link.
				media.add(obj("id", mediaID, "id_str", String.valueOf(mediaID), "indices", ix, "media_url", mediaURL, "media_url_https", mediaURL, "url", mediaURL,
					"display_url", mediaURL.replaceFirst("^https?://", ""), "expanded_url", mediaURL, "type", "photo",
					"sizes", obj("large", obj("w", 1024, "h", 1024, "resize", "fit"))));
			}
			else {
				// Links come back as typed, with url equal to expanded_url. Twitter wraps each
				// link in a t.co address.
				urls.add(obj("url", m.group(), "expanded_url", m.group(), "display_url", m.group().replaceFirst("^https?://", ""), "indices", ix));
			}
		}
		m = pHashtag.matcher(text);
		while (m.find()) {
			tags.add(obj("text", m.group(1), "indices", list(text.codePointCount(0, m.start()), text.codePointCount(0, m.end()))));
		}
		m = pMention.matcher(text);
		while (m.find()) {
			User a = userByName(m.group(1));
			if (a != null) {
				names.add(obj("screen_name", a.screenName, "name", a.name, "id", a.id, "id_str", String.valueOf(a.id),
					"indices", list(text.codePointCount(0, m.start()), text.codePointCount(0, m.end()))));
			}
		}
		// Cashtags such as $ABC are never detected, so symbols is always empty here, while Twitter
		// lists them.
		Map<String, Object> e = obj("hashtags", tags, "symbols", list(), "urls", urls, "user_mentions", names);
		if (!media.isEmpty()) {
			e.put("media", media);
		}
		return e;
	}

	/*- users ---------------------------------------------------------------*/

	User userByName(String name)
	{
		for (User u : users.values()) {
			if (u.screenName.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	// ID は画面名から決める(同じ名前なら作り直しても同じ ID)
	User newUser(String name)
	{
		User u = new User();
		long id = 1 + (name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL);
		while (users.containsKey(id)) {
			id++;
		}
		u.id = id;
		u.screenName = name;
		u.name = name;
		u.created = System.currentTimeMillis();
		users.put(id, u);
		return u;
	}

	// user_id か screen_name で指すユーザ。どちらも無ければ def
	User target(Req r, User def) throws ApiError
	{
		User u = def;
		if (r.p.containsKey("user_id")) {
			u = users.get(lp(r, "user_id", 0));
		}
		else if (r.p.containsKey("screen_name")) {
			u = userByName(r.p.get("screen_name"));
		}
		if (u == null) {
			throw new ApiError(404, 50, "User not found.");
		}
		return u;
	}

	// user_id と screen_name のカンマ区切りの並び(知らないものは飛ばす)
	List<User> named(Req r)
	{
		LinkedHashSet<User> s = new LinkedHashSet<>();
		for (String id : r.p.getOrDefault("user_id", "").split(",")) {
			User u = users.get(parseLong(id.trim(), 0));
			if (u != null) {
				s.add(u);
			}
		}
		for (String n : r.p.getOrDefault("screen_name", "").split(",")) {
			User u = userByName(n.trim());
			if (u != null) {
				s.add(u);
			}
		}
		return new ArrayList<>(s);
	}

	Object lookup(Req r, User v) throws ApiError
	{
		List<Object> l = new ArrayList<>();
		for (User u : named(r)) {
			l.add(userJSON(u, v, r.base));
		}
		if (l.isEmpty()) {
			throw new ApiError(404, 17, "No user matches for specified terms.");
		}
		return l;
	}

	List<Object> followers(long id)
	{
		List<Object> l = new ArrayList<>();
		for (User u : users.values()) {
			if (u.friends.contains(id)) {
				l.add(u.id);
			}
		}
		return l;
	}

	Map<String, Object> userJSON(User a, User v, String base)
	{
		int statuses = 0, listed = 0;
		for (Tweet t : tweets.values()) {
			if (t.user == a.id) {
				statuses++;
			}
		}
		for (TwList l : lists.values()) {
			if (l.members.contains(a.id) && !l.priv) {
				listed++;
			}
		}
		String img = null;
		if (a.image != null) {
			int n = a.image.lastIndexOf('.');
			img = base + "/media/" + a.image.substring(0, n) + "_normal" + a.image.substring(n);
		}
		// Accounts here are never protected or verified, so both flags are always false. Twitter
		// reports each account's real settings.
		return obj("id", a.id, "id_str", String.valueOf(a.id), "name", a.name, "screen_name", a.screenName, "location", a.location,
			"description", a.description, "url", a.url, "protected", false, "followers_count", followers(a.id).size(),
			"friends_count", a.friends.size(), "listed_count", listed, "created_at", dfCreatedAt.format(Instant.ofEpochMilli(a.created)),
			"favourites_count", a.favorites.size(), "utc_offset", null, "time_zone", null, "verified", false, "statuses_count", statuses,
			"lang", null, "profile_image_url", img, "profile_image_url_https", img, "default_profile_image", img == null,
			"following", v != null && v.friends.contains(a.id));
	}

	static Map<String, Object> relation(User s, User t)
	{
		return obj("id", s.id, "id_str", String.valueOf(s.id), "screen_name", s.screenName, "following", s.friends.contains(t.id),
			"followed_by", t.friends.contains(s.id), "blocking", s.blocks.contains(t.id), "want_retweets", !s.noRetweets.contains(t.id));
	}

	void updateProfile(Req r, User v) throws ApiError
	{
		String[][] fields = { { "name", "50" }, { "url", "100" }, { "location", "30" }, { "description", "160" } };
		for (String[] f : fields) {
			String s = r.p.get(f[0]);
			if (s != null && s.codePointCount(0, s.length()) > Integer.parseInt(f[1])) {
				throw new ApiError(403, 120, "Account update failed: " + f[0] + " is too long (maximum is " + f[1] + " characters).");
			}
		}
		if (r.p.containsKey("name") && !r.p.get("name").trim().isEmpty()) {
			v.name = r.p.get("name").trim();
		}
		if (r.p.containsKey("url")) {
			v.url = r.p.get("url").trim().isEmpty() ? null : r.p.get("url").trim();
		}
		if (r.p.containsKey("location")) {
			v.location = r.p.get("location");
		}
		if (r.p.containsKey("description")) {
			v.description = r.p.get("description");
		}
	}

	// 知らせは本人のユーザストリームへ。お気に入りとフォローは相手にも
	void event(String name, User s, User t, Tweet o)
	{
		for (Listener l : listeners) {
			boolean toTarget = name.equals("favorite") || name.equals("unfavorite") || name.equals("follow");
			if (l.follow != null || l.user != s.id && !(toTarget && l.user == t.id)) {
				continue;
			}
			User lu = users.get(l.user);
			Map<String, Object> m = obj("event", name, "created_at", dfCreatedAt.format(Instant.now()),
				"source", userJSON(s, lu, l.base), "target", userJSON(t, lu, l.base));
			if (o != null) {
				m.put("target_object", tweetJSON(o, lu, l.base));
			}
			l.queue.add(toJSON(m));
		}
	}

	/*- lists ---------------------------------------------------------------*/

	TwList visibleList(Req r, User v) throws ApiError
	{
		TwList l = lists.get(lp(r, "list_id", 0));
		if (l == null || l.priv && l.owner != v.id) {
			throw new ApiError(404, 34, "Sorry, that page does not exist.");
		}
		return l;
	}

	TwList ownList(Req r, User v) throws ApiError
	{
		TwList l = visibleList(r, v);
		if (l.owner != v.id) {
			throw new ApiError(403, 220, "Your credentials do not allow access to this resource.");
		}
		return l;
	}

	Map<String, Object> listJSON(TwList l, User v, String base)
	{
		User o = users.get(l.owner);
		String slug = l.name.toLowerCase(Locale.ROOT).replaceAll("[^\\w-]+", "-");
		// Lists cannot be subscribed to here, so subscriber_count is always 0 and following is
		// always false, unlike on Twitter.
		return obj("id", l.id, "id_str", String.valueOf(l.id), "name", l.name, "slug", slug, "full_name", "@" + o.screenName + "/" + slug,
			"uri", "/" + o.screenName + "/lists/" + slug, "description", l.description, "mode", l.priv ? "private" : "public",
			"member_count", l.members.size(), "subscriber_count", 0, "following", false,
			"created_at", dfCreatedAt.format(Instant.ofEpochMilli(l.created)), "user", userJSON(o, v, base));
	}

	// cursor は次のページの先頭の位置(-1 が最初のページ、0 は終わり)
	static Map<String, Object> cursored(String key, List<Object> all, Req r, int maxCount)
	{
		long cur = lp(r, "cursor", -1);
		int n = (int)Math.max(1, Math.min(maxCount, lp(r, "count", maxCount)));
		int start = cur > 0 ? (int)Math.min(cur, all.size()) : 0;
		int end = Math.min(all.size(), start + n);
		long next = end < all.size() ? end : 0, prev = start == 0 ? 0 : start - n <= 0 ? -1 : start - n;
		return obj(key, new ArrayList<>(all.subList(start, end)), "next_cursor", next, "next_cursor_str", String.valueOf(next),
			"previous_cursor", prev, "previous_cursor_str", String.valueOf(prev));
	}

	static <T> List<T> reversed(Collection<T> c)
	{
		List<T> l = new ArrayList<>(c);
		java.util.Collections.reverse(l);
		return l;
	}

	/*- direct messages -----------------------------------------------------*/

	List<Object> dmList(Req r, Predicate<DM> f, String base)
	{
		long since = lp(r, "since_id", 0), max = lp(r, "max_id", 0);
		int count = (int)Math.max(1, Math.min(200, lp(r, "count", 20)));
		List<Object> l = new ArrayList<>();
		for (DM d : (max > 0 ? dms.headMap(max, true) : dms).descendingMap().values()) {
			if (d.id <= since || l.size() >= count) {
				break;
			}
			if (f.test(d)) {
				l.add(dmJSON(d, base));
			}
		}
		return l;
	}

	// 相手が自分をフォローしていなければ送れない
	Object newDM(Req r, User v) throws ApiError
	{
		User a = target(r, null);
		String text = r.p.getOrDefault("text", "").trim();
		if (text.isEmpty()) {
			throw new ApiError(400, 38, "text parameter is missing.");
		}
		if (text.codePointCount(0, text.length()) > 10000) {
			throw new ApiError(403, 354, "The text of your direct message is over the max character limit.");
		}
		if (a != v && (!a.friends.contains(v.id) || a.blocks.contains(v.id))) {
			throw new ApiError(403, 150, "You cannot send messages to users who are not following you.");
		}
		DM d = new DM();
		d.id = nextID();
		d.from = v.id;
		d.to = a.id;
		d.time = System.currentTimeMillis();
		d.text = text;
		dms.put(d.id, d);
		for (Listener l : listeners) {
			if (l.follow == null && (l.user == d.from || l.user == d.to)) {
				l.queue.add(toJSON(obj("direct_message", dmJSON(d, l.base))));
			}
		}
		return dmJSON(d, r.base);
	}

	Map<String, Object> dmJSON(DM d, String base)
	{
		User s = users.get(d.from), t = users.get(d.to);
		return obj("id", d.id, "id_str", String.valueOf(d.id), "text", escapeText(d.text),
			"created_at", dfCreatedAt.format(Instant.ofEpochMilli(d.time)), "sender_id", s.id, "sender_screen_name", s.screenName,
			"recipient_id", t.id, "recipient_screen_name", t.screenName, "sender", userJSON(s, s, base), "recipient", userJSON(t, s, base),
			"entities", entities(d.text, null, 0));
	}

	/*- trends --------------------------------------------------------------*/

	// 過去24時間の公開ツイートのハッシュタグを数えた上位10件
	Object trends(Req r)
	{
		long since = System.currentTimeMillis() - 24 * 3600 * 1000L;
		Map<String, Integer> count = new HashMap<>();
		Map<String, String> shown = new HashMap<>();
		for (Tweet t : tweets.descendingMap().values()) {
			if (t.time < since) {
				break;
			}
			if (t.retweetOf > 0) {
				continue;
			}
			Matcher m = pHashtag.matcher(t.text);
			while (m.find()) {
				String k = m.group(1).toLowerCase(Locale.ROOT);
				count.merge(k, 1, Integer::sum);
				shown.putIfAbsent(k, "#" + m.group(1));
			}
		}
		List<String> keys = new ArrayList<>(count.keySet());
		keys.sort((x, y) -> count.get(y) - count.get(x) != 0 ? count.get(y) - count.get(x) : x.compareTo(y));
		List<Object> l = new ArrayList<>();
		for (String k : keys.subList(0, Math.min(10, keys.size()))) {
			l.add(obj("name", shown.get(k), "query", encode(shown.get(k)), "promoted_content", null, "tweet_volume", count.get(k)));
		}
		String now = dfTrends.format(Instant.now());
		return list(obj("trends", l, "as_of", now, "created_at", now, "locations", list(obj("woeid", lp(r, "id", 1)))));
	}

	/*- stream --------------------------------------------------------------*/

	// 長さを前に付けた JSON を一つずつ送り、30秒ごとに空行で接続を保つ
	void stream(Req r, User u, boolean filter) throws IOException
	{
		Set<Long> follow = null;
		if (filter) {
			follow = new LinkedHashSet<>();
			for (String s : r.p.getOrDefault("follow", "").split(",")) {
				long id = parseLong(s.trim(), 0);
				if (id > 0) {
					follow.add(id);
				}
			}
			// Only follow is read here. Twitter's filter stream also accepts track and locations
			// and needs just one of the three, so a request with only track fails here with 406.
			if (follow.isEmpty()) {
				sendText(r, 406, "text/plain; charset=utf-8", "Parameter follow is missing.");
				return;
			}
		}
		Listener l = new Listener(u.id, follow, r.base);
		synchronized (this) {
			if (!filter) {
				l.queue.add(toJSON(obj("friends", new ArrayList<Object>(u.friends))));
			}
			listeners.add(l);
		}
		try {
			r.ex.getResponseHeaders().set("Content-Type", "application/json");
			// Every message gets a length prefix here. Twitter adds the prefix only when
			// delimited=length is requested.
			r.ex.sendResponseHeaders(200, 0);
			OutputStream os = r.ex.getResponseBody();
			for (;;) {
				String s = l.queue.poll(30, TimeUnit.SECONDS);
				if (s == null) {
					os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				}
				else {
					byte[] bl = (s + "\r\n").getBytes(StandardCharsets.UTF_8);
					os.write((bl.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
					os.write(bl);
				}
				os.flush();
			}
		}
		catch (IOException | InterruptedException e) {
		}
		finally {
			listeners.remove(l);
		}
	}

	/*- media ---------------------------------------------------------------*/

	static String imageType(byte[] bl)
	{
		if (bl.length > 3 && (bl[0] & 0xff) == 0xff && (bl[1] & 0xff) == 0xd8) {
			return "jpg";
		}
		if (bl.length > 8 && (bl[0] & 0xff) == 0x89 && bl[1] == 'P' && bl[2] == 'N' && bl[3] == 'G') {
			return "png";
		}
		if (bl.length > 6 && bl[0] == 'G' && bl[1] == 'I' && bl[2] == 'F') {
			return "gif";
		}
		return null;
	}

	void putMedia(String key, byte[] bl) throws IOException
	{
		if (dir == null) {
			media.put(key, bl);
			return;
		}
		File d = new File(dir, "media");
		d.mkdirs();
		Files.write(new File(d, key).toPath(), bl);
	}

	// "KEY:orig" などの大きさ指定と、アイコンの "_normal" を外して探す
	void mediaFile(Req r, String name) throws IOException
	{
		// The size suffix and "_normal" both lead to the same stored bytes, so nothing is resized.
		// Twitter serves a smaller image for each variant.
		String key = name.replaceFirst(":\\w+$", "").replaceFirst("_normal(\\.\\w+)$", "$1");
		byte[] bl = null;
		if (key.matches("[\\w.]+")) {
			synchronized (this) {
				bl = media.get(key);
			}
			File f = dir != null ? new File(new File(dir, "media"), key) : null;
			if (bl == null && f != null && f.isFile()) {
				bl = Files.readAllBytes(f.toPath());
			}
		}
		if (bl == null) {
			sendError(r, new ApiError(404, 34, "Sorry, that page does not exist."));
			return;
		}
		String ext = key.substring(key.lastIndexOf('.') + 1);
		send(r.ex, 200, ext.equals("jpg") ? "image/jpeg" : "image/" + ext, bl);
	}

	/*- saving --------------------------------------------------------------*/

	void save() throws IOException
	{
		if (dir == null) {
			return;
		}
		List<Object> lu = new ArrayList<>(), lt = new ArrayList<>(), ll = new ArrayList<>(), ld = new ArrayList<>(), lk = new ArrayList<>();
		for (User u : users.values()) {
			lu.add(obj("id", u.id, "screen_name", u.screenName, "name", u.name, "description", u.description, "url", u.url,
				"location", u.location, "image", u.image, "created", u.created, "friends", new ArrayList<Object>(u.friends),
				"blocks", new ArrayList<Object>(u.blocks), "no_retweets", new ArrayList<Object>(u.noRetweets),
				"favorites", new ArrayList<Object>(u.favorites)));
		}
		for (Tweet t : tweets.values()) {
			lt.add(obj("id", t.id, "user", t.user, "time", t.time, "text", t.text, "source", t.source, "media", t.media,
				"reply_to", t.replyTo, "reply_to_user", t.replyToUser, "retweet_of", t.retweetOf));
		}
		for (TwList l : lists.values()) {
			ll.add(obj("id", l.id, "owner", l.owner, "created", l.created, "name", l.name, "description", l.description, "private", l.priv,
				"members", new ArrayList<Object>(l.members)));
		}
		for (DM d : dms.values()) {
			ld.add(obj("id", d.id, "from", d.from, "to", d.to, "time", d.time, "text", d.text));
		}
		for (Token t : accessTokens.values()) {
			lk.add(obj("token", t.token, "secret", t.secret, "user", t.user, "consumer", t.consumer));
		}
		String s = toJSON(obj("last_id", lastID, "users", lu, "tweets", lt, "lists", ll, "direct_messages", ld, "tokens", lk));
		File tmp = new File(dir, "twitter.json.tmp");
		Files.write(tmp.toPath(), s.getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), new File(dir, "twitter.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	@SuppressWarnings("unchecked")
	void load() throws IOException
	{
		File f = new File(dir, "twitter.json");
		if (!f.isFile()) {
			return;
		}
		Map<String, Object> m = (Map<String, Object>)new JSONReader(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).value();
		lastID = num(m.get("last_id"));
		for (Object o : (List<Object>)m.get("users")) {
			Map<String, Object> x = (Map<String, Object>)o;
			User u = new User();
			u.id = num(x.get("id"));
			u.screenName = (String)x.get("screen_name");
			u.name = (String)x.get("name");
			u.description = (String)x.get("description");
			u.url = (String)x.get("url");
			u.location = (String)x.get("location");
			u.image = (String)x.get("image");
			u.created = num(x.get("created"));
			addIDs(u.friends, x.get("friends"));
			addIDs(u.blocks, x.get("blocks"));
			addIDs(u.noRetweets, x.get("no_retweets"));
			addIDs(u.favorites, x.get("favorites"));
			users.put(u.id, u);
		}
		for (Object o : (List<Object>)m.get("tweets")) {
			Map<String, Object> x = (Map<String, Object>)o;
			Tweet t = new Tweet();
			t.id = num(x.get("id"));
			t.user = num(x.get("user"));
			t.time = num(x.get("time"));
			t.text = (String)x.get("text");
			t.source = (String)x.get("source");
			t.media = (String)x.get("media");
			t.replyTo = num(x.get("reply_to"));
			t.replyToUser = num(x.get("reply_to_user"));
			t.retweetOf = num(x.get("retweet_of"));
			tweets.put(t.id, t);
		}
		for (Object o : (List<Object>)m.get("lists")) {
			Map<String, Object> x = (Map<String, Object>)o;
			TwList l = new TwList();
			l.id = num(x.get("id"));
			l.owner = num(x.get("owner"));
			l.created = num(x.get("created"));
			l.name = (String)x.get("name");
			l.description = (String)x.get("description");
			l.priv = Boolean.TRUE.equals(x.get("private"));
			addIDs(l.members, x.get("members"));
			lists.put(l.id, l);
		}
		for (Object o : (List<Object>)m.get("direct_messages")) {
			Map<String, Object> x = (Map<String, Object>)o;
			DM d = new DM();
			d.id = num(x.get("id"));
			d.from = num(x.get("from"));
			d.to = num(x.get("to"));
			d.time = num(x.get("time"));
			d.text = (String)x.get("text");
			dms.put(d.id, d);
		}
		for (Object o : (List<Object>)m.get("tokens")) {
			Map<String, Object> x = (Map<String, Object>)o;
			Token t = new Token();
			t.token = (String)x.get("token");
			t.secret = (String)x.get("secret");
			t.user = num(x.get("user"));
			t.consumer = (String)x.get("consumer");
			accessTokens.put(t.token, t);
		}
	}

	static long num(Object o)
	{
		return o instanceof Number ? ((Number)o).longValue() : 0;
	}

	static void addIDs(Collection<Long> c, Object o)
	{
		if (o instanceof List) {
			for (Object x : (List<?>)o) {
				c.add(num(x));
			}
		}
	}

	/*- JSON ----------------------------------------------------------------*/

	static Map<String, Object> obj(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String)kv[i], kv[i + 1]);
		}
		return m;
	}

	static List<Object> list(Object... a)
	{
		List<Object> l = new ArrayList<>();
		for (Object o : a) {
			l.add(o);
		}
		return l;
	}

	static String toJSON(Object o)
	{
		StringBuilder sb = new StringBuilder();
		writeJSON(sb, o);
		return sb.toString();
	}

	static void writeJSON(StringBuilder sb, Object o)
	{
		if (o == null || o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		}
		else if (o instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>)o).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				writeJSON(sb, String.valueOf(e.getKey()));
				sb.append(':');
				writeJSON(sb, e.getValue());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		}
		else if (o instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object x : (Collection<?>)o) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				writeJSON(sb, x);
			}
			sb.append(']');
		}
		else {
			String s = o.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				}
				else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int)c));
				}
				else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	// 保存ファイルを読むだけの小さな JSON 解析(整数は Long)
	static final class JSONReader
	{
		final String s;
		int i;

		JSONReader(String s)
		{
			this.s = s;
		}

		Object value() throws IOException
		{
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				for (;;) {
					skip();
					String k = (String)value();
					skip();
					expect(':');
					m.put(k, value());
					skip();
					if (s.charAt(i++) == '}') {
						return m;
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				for (;;) {
					l.add(value());
					skip();
					if (s.charAt(i++) == ']') {
						return l;
					}
				}
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char x = s.charAt(i);
					if (x == '\\') {
						x = s.charAt(++i);
						if (x == 'u') {
							x = (char)Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						}
						else if (x == 'n') {
							x = '\n';
						}
						else if (x == 't') {
							x = '\t';
						}
						else if (x == 'r') {
							x = '\r';
						}
						else if (x == 'b') {
							x = '\b';
						}
						else if (x == 'f') {
							x = '\f';
						}
					}
					sb.append(x);
				}
				i++;
				return sb.toString();
			}
			for (String lit : new String[] { "true", "false", "null" }) {
				if (s.startsWith(lit, i)) {
					i += lit.length();
					return lit.equals("null") ? null : Boolean.valueOf(lit);
				}
			}
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(st, i);
			if (n.isEmpty()) {
				throw new IOException("bad JSON at " + st);
			}
			return n.matches("-?\\d+") ? (Object)Long.valueOf(n) : (Object)Double.valueOf(n);
		}

		void skip()
		{
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		void expect(char c) throws IOException
		{
			if (s.charAt(i++) != c) {
				throw new IOException("bad JSON at " + (i - 1));
			}
		}
	}

	/*- parameters ----------------------------------------------------------*/

	static long lp(Req r, String k, long d)
	{
		return parseLong(r.p.get(k), d);
	}

	static long parseLong(String s, long d)
	{
		try {
			return s == null || s.isEmpty() ? d : Long.parseLong(s.trim());
		}
		catch (NumberFormatException e) {
			return d;
		}
	}

	static boolean isFalse(String s)
	{
		return s != null && (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("f"));
	}
}
