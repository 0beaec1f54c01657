/*
 * Shortens URLs through a web API and expands shortened URLs by following their redirects.
 * hmExpand is the shared state: each key is a short URL whose value is either the expanded URL
 * String or the Thread currently fetching it, and every access locks on the map. expand starts
 * background fetches and returns display text, expandNow follows the chain synchronously, and the
 * cache checks only read finished entries. Each finished fetch bumps nChangeCount, which isValid
 * compares so callers can tell whether text they built earlier may be stale.
 */
package org.welrazo.v2c;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

public class V2CShortURLUtil {
	/**
	 * Property key under which the service user name and API key are stored, each Base64-encoded
	 * under the field characters below.
	 */
	private static final String sConfKey = "ShortURL.Conf";
	private static final char cJMPUserName = 'N';
	private static final char cJMPAPIKey = 'K';

	static final HashMap hmExpand = new HashMap();
	static boolean bExpansionDisplayed;
	static short nChangeCount = (short) 1;

	/**
	 * True only if no fetch has finished since the caller read getChangeCount; being a short, the
	 * counter wraps after enough fetches.
	 */
	static boolean isValid(short n) {
		return n == nChangeCount;
	}

	static short getChangeCount() {
		return nChangeCount;
	}

	/**
	 * Trims both values and treats blank as missing; if either is missing the whole entry is
	 * removed, so this method never stores just one of them.
	 */
	static void setJMPAPIKey(String jmpUserName, String jmpAPIKey) {
		V2CProperty prop = V2CApp.getUserProperty();

		if (jmpUserName != null) {
			jmpUserName = jmpUserName.trim();
			if (jmpUserName.length() == 0) {
				jmpUserName = null;
			}
		}
		if (jmpAPIKey != null) {
			jmpAPIKey = jmpAPIKey.trim();
			if (jmpAPIKey.length() == 0) {
				jmpAPIKey = null;
			}
		}
		if ((jmpUserName == null) || (jmpAPIKey == null)) {
			prop.remove(sConfKey);
		} else {
			V2CPackedPropValue v = prop.getPackedValue(sConfKey);
			if (v == null) {
				v = new V2CPackedPropValue();
			}
			V2CMiscUtil.setBase64String(jmpUserName, v, cJMPUserName);
			V2CMiscUtil.setBase64String(jmpAPIKey, v, cJMPAPIKey);
			prop.putPackedValue(sConfKey, v);
		}
	}

	/**
	 * Returns {user name, API key}, or null unless both decode to non-empty strings; shorten uses
	 * null to pick the second service.
	 */
	static String[] getJMPAPIKey() {
		V2CPackedPropValue v = V2CApp.getUserProperty()
				.getPackedValue(sConfKey);
		if (v == null) {
			return null;
		}
		String jmpUserName = V2CMiscUtil.getBase64String(v, cJMPUserName);
		String jmpAPIKey = V2CMiscUtil.getBase64String(v, cJMPAPIKey);
		if ((jmpUserName == null) || (jmpUserName.length() == 0)
				|| (jmpAPIKey == null) || (jmpAPIKey.length() == 0)) {
			return null;
		}
		return new String[]{jmpUserName, jmpAPIKey};
	}

	/**
	 * Matches the whole URL case-insensitively. The host list is wider than needExpand's, also
	 * covering hosts such as nico.ms, yfrog.com and instagr.am that are never expanded.
	 */
	static boolean isShortenedURL(final String url) {
		if (url == null) {
			return false;
		}
		Pattern p = Pattern
				.compile(
						"https?://(?:(?:bit\\.ly|j\\.mp)/[-0-9A-Za-z]+|"
								+ "(?:t\\.co|nico\\.ms|tinyurl\\.com|yfrog\\.com|twitpic\\.com|twitgoo\\.com|u\\.nu|goo\\.gl(?:/\\p{Alnum}+)?|"
								+ "ow\\.ly|is\\.gd|flic\\.kr/[ps]|tl\\.gd|twurl\\.nl|phpc\\.in|url4\\.eu|om\\.ly|tcrn\\.ch|(?:short|wong|abf|amzn|htn)\\.to|"
								+ "dlvr\\.it|su\\.pr|nxy\\.in|icio\\.us|wur\\.la|post\\.ly|ping\\.fm|awe\\.sm|i\\.s-a\\.cc|bkite\\.com|arst\\.ch|viigo\\.im|"
								+ "dld\\.bz|fb\\.me|tr\\.my|fwd4\\.me|img\\.ly|mangk\\.us|digg\\.com|cot\\.ag|alturl\\.com|rdir\\.pl|tumblr\\.com|tr\\.im|"
								+ "migre\\.me|zapt\\.in|shar\\.es|tynie\\.net|urlo\\.me|cli\\.gs|"
								+ "t\\.asahi\\.com|xap\\.vc|30m\\.in|eeg\\.jp|p\\.twipple\\.jp|moby\\.to"
								+ "|gj\\.tc|lb\\.to|urx\\.nu|redir\\.ec)/\\p{Alnum}+|p\\.tl/[\\w-]+|ff\\.im/-?\\p{Alnum}+|wp\\.me/[-\\da-zA-Z]+|"
								+ "ustre\\.am/:?\\p{Alnum}+|instagr\\.am/p/[\\w-]+/|plixi\\.com/p/\\d+|ll\\.ly/[0-9A-Za-z!_*~]+)",
						Pattern.CASE_INSENSITIVE);
		return p.matcher(url).matches();
	}

	/**
	 * Known video and community URLs are rewritten locally to their short hosts without any
	 * request, so watch?v=abc becomes youtu.be/abc. Otherwise stored credentials select the bit.ly
	 * API with the j.mp domain; without them the goo.gl API is used, and the URL goes in a JSON
	 * body with backslashes and quotes escaped. Any failure shows an error dialog and returns
	 * null.
	 */
	static String shorten(String url) {
		if (url == null) {
			return null;
		}

		Matcher m = Pattern.compile(
				"http://www\\.youtube\\.com/watch\\?v=([-0-9A-Za-z]+)")
				.matcher(url);
		if (m.matches()) {
			return "http://youtu.be/" + m.group(1);
		}

		m = Pattern.compile("http://www\\.nicovideo\\.jp/watch/sm(\\d+)")
				.matcher(url);
		if (m.matches()) {
			return "http://nico.ms/sm" + m.group(1);
		}

		m = Pattern.compile("http://live\\.nicovideo\\.jp/watch/lv(\\d+)")
				.matcher(url);
		if (m.matches()) {
			return "http://nico.ms/lv" + m.group(1);
		}

		m = Pattern.compile("http://ch\\.nicovideo\\.jp/community/co(\\d+)")
				.matcher(url);
		if (m.matches()) {
			return "http://nico.ms/co" + m.group(1);
		}

		m = Pattern.compile("http://ch\\.nicovideo\\.jp/channel/ch(\\d+)")
				.matcher(url);
		if (m.matches()) {
			return "http://nico.ms/ch" + m.group(1);
		}

		V2CHttpUtil.CAndC c = null;
		String jmp_keys[] = getJMPAPIKey();
		if (jmp_keys != null) {
			// bit.ly, j.mpの方式
			c = V2CHttpUtil
					.getHTTPFileBG(
							"URL短縮中…",
							"URL短縮",
							"http://api.bit.ly/v3/shorten?login=" + jmp_keys[0]
									+ "&apiKey=" + jmp_keys[1] + "&longUrl="
									+ V2CJPConverter.urlEncode(url, "UTF-8")
									+ "&domain=j.mp&format=json", "UTF-8",
							"application/json", 0L);
		} else {
			// goo.gl の方式

			String v1apiUrl = "https://www.googleapis.com/urlshortener/v1/url"; // v1
																				// API
																				// URL
			String postData = "{\"longUrl\": \""
					+ url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
			c = V2CHttpUtil.postFormBG("URL短縮中…", "URL短縮",
					V2CMiscUtil.addGK(v1apiUrl), null, postData, "UTF-8");	
		}

		String contents = null;
		// With no response body at all, the transport error is shown, or a generic reason when
		// none is given.
		if ((c == null)
				|| ((contents = c.getContents()) == null)) {
			String err = null;
			if (c != null) {
				err = c.getErrorMessage();
			}
			if (err == null) {
				err = "unknown reason";
			}
			V2CSwingUtil.showErrorMessage("URL短縮エラー：\n(" + err + ")");
			return null;
		}

		String shortURL = null;
		String err = null;
		// bit.ly replies with status_code and, on 200, data.url; any other code supplies
		// status_txt for the message. A parse failure only prints its trace and ends in the
		// generic message below.
		if (jmp_keys != null) {
			Object parseResult = null;
			try {
				parseResult = V2CJSONUtil.parse(contents);
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (parseResult instanceof Map) {
				Map resultsMap = (Map) parseResult;
				int status_code = (int) V2CTwitterThreadRes.getLongFromMap(
						resultsMap, "status_code");
				if (status_code == 200) {
					Object m2 = resultsMap.get("data");
					shortURL = V2CTwitterThreadRes.getStringFromMap(m2, "url");
				} else {
					err = V2CTwitterThreadRes.getStringFromMap(resultsMap,
							"status_txt");
				}
			}
		} else { // for goo.gl
			Object parseResult = null;
			try {
				parseResult = V2CJSONUtil.parse(contents);
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (parseResult instanceof Map) {
				Map resultsMap = (Map) parseResult;
				// goo.gl answers are accepted only when kind identifies a URL resource; the short
				// URL is in id.
				if ("urlshortener#url".equals(resultsMap.get("kind"))) {
					shortURL = V2CTwitterThreadRes
							.getStringFromMap(resultsMap, "id");
				}
			}
		}
		if (shortURL == null) {
			String msg;
			if (err != null) {
				msg = "URL短縮エラー： " + err;
			} else {
				msg = "URL短縮結果ページを解析できませんでした。";
			}
			V2CSwingUtil.showErrorMessage(msg);
		}
		return shortURL;
	}

	static void displayExpandResult(String orig, String res) {
		displayMessage(orig + " -> " + res);
	}

	/**
	 * hmExpand doubles as the owner token of the temporary status message, and the flag lets
	 * clearExpandResult end it only when this class showed one.
	 */
	static void displayMessage(String msg) {
		V2CMain.setTempMessage(msg, hmExpand);
		bExpansionDisplayed = true;
	}

	static void clearExpandResult() {
		if (bExpansionDisplayed) {
			bExpansionDisplayed = false;
			V2CMain.endTempMessage(hmExpand);
		}
	}

	static String expandIfCacheExists(String url) {
		final String expanded = checkExpandCache(url);
		if (expanded == null) {
			return url;
		} else {
			return expanded;
		}
	}

	/**
	 * Follows String entries up to five hops, so a→b→c yields c; a Thread or missing entry stops
	 * the walk. Returns null when the first lookup is not a finished expansion.
	 */
	static String checkExpandCache(String url) {
		if (url == null) {
			return null;
		}
		String ex_url = null;
		synchronized (hmExpand) {
			for (int i = 0; i < 5; i++) {
				Object o = hmExpand.get(url);
				if (o instanceof String) {
					ex_url = (String) o;
					url = ex_url;
				} else {
					break;
				}
			}
		}
		return ex_url;
	}

	static String expandTCo(String url) {
		return expandIfCacheExists(url);
	}

	// オンメモリのマッピングに加えるのみ
	static void addFixedMapping(String shortURL, String expandedURL) {
		synchronized (hmExpand) {
			hmExpand.put(shortURL, expandedURL);
		}
	}

	private static boolean needExpand(final String s) {
		final Pattern p = Pattern
				.compile("https?://(?:(?:bit\\.ly|j\\.mp)/[-0-9A-Za-z]+|"
						+ "(?:t\\.co|tinyurl\\.com|u\\.nu|goo\\.gl(?:/\\p{Alnum}+)?|ow\\.ly|is\\.gd|tl\\.gd|twurl\\.nl|phpc\\.in|url4\\.eu|om\\.ly|tcrn\\.ch|(?:short|wong|abf|amzn|htn)\\.to|"
						+ "dlvr\\.it|su\\.pr|nxy\\.in|icio\\.us|wur\\.la|post\\.ly|ping\\.fm|awe\\.sm|i\\.s-a\\.cc|bkite\\.com|arst\\.ch|viigo\\.im|dld\\.bz|fb\\.me"
						+ "|tr\\.my|fwd4\\.me|mangk\\.us|digg\\.com|cot\\.ag|alturl\\.com|rdir\\.pl|(?:www\\.)?tumblr\\.com|tr\\.im"
						+ "|migre\\.me|zapt\\.in|shar\\.es|tynie\\.net|urlo\\.me|cli\\.gs"
						+ "|t\\.asahi\\.com|xap\\.vc|30m\\.in|gj\\.tc|lb\\.to|urx\\.nu|redir\\.ec)/\\p{Alnum}+|p\\.tl/[\\w-]+|ff\\.im/-?\\p{Alnum}+|wp\\.me/[-\\da-zA-Z]+|ustre\\.am/:?\\p{Alnum}+"
						+ "|goo\\.gl/\\p{Alnum}+\\.qr|ll\\.ly/[0-9A-Za-z!_*~]+)",
						Pattern.CASE_INSENSITIVE);
		return p.matcher(s).matches();
	}

	// 同期(synchronous)
	static String expandNow(final String url) {
		if (url == null) {
			return null;
		}
		// Follows the redirect chain itself, at most five hops. It stops when offline, when the
		// current URL no longer looks shortened, on interruption, or when a fetch yields nothing.
		// The last URL reached is returned, which is the input itself if nothing expanded.
		String current_url = url;
		Object o;

		for (int i = 4; i >= 0; i--) {
			if (!V2CMain.isOnlineMode()) {
				break;
			}
			if (!needExpand(current_url)) {
				break;
			}
			synchronized (hmExpand) {
				o = hmExpand.get(current_url);
			}
			String expanded_url;
			if (o instanceof String) {
				expanded_url = (String) o;
			} else {
				if (o == null) {
					// Nest 0 keeps the worker from chaining further in the background, since this
					// loop takes each hop itself; a malformed URL gives null and ends the loop.
					final Thread cur_thread = startExpand(url, current_url, 0);
					if (cur_thread == null) {
						break;
					}
					o = cur_thread;
				}
				if (o instanceof Thread) {
					Thread t = (Thread) o;
					try {
						// Waits for whichever worker owns this URL, including one started earlier
						// by expand.
						t.join();
					} catch (final InterruptedException e) {
						break;
					}
					synchronized (hmExpand) {
						o = hmExpand.get(current_url);
						// A dead Thread still in the map means its worker stored nothing, so the
						// entry is dropped to let a later call retry.
						if ((o instanceof Thread)
								&& (!((Thread) o).isAlive())) {
							hmExpand.remove(current_url);
						}
					}
				}
				if (o instanceof String) {
					expanded_url = (String) o;
				} else {
					break;
				}
			}
			current_url = expanded_url;
		}
		return current_url;
	}

	static String expand(String url) {
			return expand(url, url, 5);
	}

	/**
	 * Returns text to show next to the link: a progress message while a worker runs, an arrow plus
	 * the end of the cached chain, or null. nest counts remaining hops, 5 from expand(url). From
	 * the end of a cached chain it still starts another fetch if that URL looks shortened and the
	 * app is online, so a chain resumes hop by hop.
	 */
	private static String expand(String url, String urlToFetch, int nest) {
		if ((urlToFetch == null) || (nest <= 0)) {
			return null;
		}
		String ex_url = null;
		final HashMap hm = hmExpand;
		synchronized (hm) {
			final Object o = hm.get(urlToFetch);
			if (o instanceof Thread) {
				if (((Thread) o).isAlive()) {
					return "転送先取得中…";
				} else {
					// A finished worker that left its Thread behind is discarded so the fetch
					// below can start again.
					hm.remove(urlToFetch);
				}
			} else if (o instanceof String) {
				ex_url = (String) o;
				String s = ex_url;
				for (int i = 0; i < 5; i++) {
					Object o2 = hm.get(s);
					if (!(o2 instanceof String)) {
						break;
					}
					ex_url = (String) o2;
					s = ex_url;
				}
				ex_url = " \u2192 " + s;
				urlToFetch = s;
			}
		}

		if (!V2CMain.isOnlineMode()) {
			return ex_url;
		}

		if (!needExpand(urlToFetch)) {
			return ex_url;
		}

		final Thread cur_thread = startExpand(url, urlToFetch, nest);
		if (cur_thread == null) {
			return null;
		}
		if (ex_url == null) {
			ex_url = "転送先取得中…";
		}

		return ex_url;
	}

	/**
	 * Registers a low-priority worker under urlToFetch and starts it while holding the map lock,
	 * so other callers see the Thread before it can finish. Returns null, leaving no entry, when
	 * the URL is malformed. origURL is the link as displayed and is what panels are told about.
	 */
	private static Thread startExpand(final String origURL, String urlToFetch, final int nest) {
		final URL url_obj_work;
		try {
			url_obj_work = new URL(urlToFetch);
		} catch (final MalformedURLException e) {
			return null;
		}

		final HashMap hm = hmExpand;
		final Thread cur_thread = new Thread(new Runnable() {
			public void run() {
				URL url_obj = url_obj_work;

				// tumblr.com links are fetched via the www host and goo.gl .qr links without the
				// suffix, while results stay keyed by the unmodified URL.
				if (urlToFetch.startsWith("http://tumblr.com/")) {
					try {
						url_obj = new URL("http://www."
								+ urlToFetch.substring("http://".length()));
					} catch (MalformedURLException e1) {
					}
				} else if (urlToFetch.startsWith("http://goo.gl/")
						&& urlToFetch.endsWith(".qr")) {
					try {
						url_obj = new URL(urlToFetch.substring(0,
								urlToFetch.length() - ".qr".length()));
					} catch (MalformedURLException e1) {
					}
				}

				final URL redirect_url = V2CHttpUtil.getRedirectURL(url_obj);
				// If a String already arrived for this URL, from addFixedMapping or another
				// worker, this worker leaves without messages or changes.
				synchronized (hm) {
					final Object o = hm.get(urlToFetch);
					if (o instanceof String) {
						return;
					}
				}
				String redirect_url_str = null;
				String succ_msg, err_msg = null;
				if (redirect_url != null) {
					redirect_url_str = redirect_url.toExternalForm();

					// A redirect that fails isURLString has its characters turned back into
					// ISO-8859-1 bytes, which are then decoded as UTF-8.
					if ((redirect_url_str != null) && (!V2CMiscUtil.isURLString(redirect_url_str))) {
						redirect_url_str = V2CJPConverter.createString(V2CJPConverter.getBytes(
								redirect_url_str, "ISO-8859-1"), "UTF-8");
					}

					succ_msg = " \u2192 " + redirect_url_str;
					displayExpandResult(urlToFetch, redirect_url_str);
				} else {
					err_msg = urlToFetch + "の転送先の取得に失敗しました。";
					displayMessage(err_msg);
					succ_msg = " \u2192 転送先の取得に失敗しました";
				}
				// Panel updates run on the Swing event thread; each active panel gets the original
				// link and the arrow text.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						V2CThreadPanel[] tp = V2CThreadPanel.getActivePanels();
						for (int i = tp.length - 1; i >= 0; i--) {
							V2CThreadPanel v = tp[i];
							if (v != null) {
								v.shortURLExpanded(origURL, succ_msg);
							}
						}
					}
				});
				// On success the result is cached and the next hop begins with one less nest
				// inside the same lock, which expand can reacquire because Java monitors are
				// reentrant. On failure the entry is removed so a later request retries.
				synchronized (hm) {
					if (redirect_url_str != null) {
						hm.put(urlToFetch, redirect_url_str);
						expand(origURL, redirect_url_str, nest - 1);
					} else {
						hm.remove(urlToFetch);
					}
				}
				// Bumped after every fetch, success or failure, so isValid fails for counts read
				// earlier, and the active panels are then repainted.
				nChangeCount++;
				V2CThreadPanel.repaintActivePanels();
			}
		});
		cur_thread.setPriority(Thread.MIN_PRIORITY);
		synchronized (hm) {
			hm.put(urlToFetch, cur_thread);
			cur_thread.start();
		}
		return cur_thread;
	}
}
