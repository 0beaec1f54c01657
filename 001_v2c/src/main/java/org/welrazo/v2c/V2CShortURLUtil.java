/*
 * Shortens links and resolves short links to their targets for display, keeping one shared map
 * from each short URL to either its resolved target string or the background thread still
 * resolving it. shorten rewrites a few known long URLs locally and otherwise calls a shortener web
 * service, choosing the endpoint by whether stored credentials exist. expand, expandNow and the
 * cache readers all consult that map under its own lock. startExpand's worker fills the map,
 * notifies open thread panels on the Swing event thread, chains to the next hop and bumps a change
 * counter that callers compare through isValid.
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
     * Property key holding the packed shortener credentials; the next two characters name its two
     * slots.
     */
    private static final String sConfKey = "ShortURL.Conf";
    private static final char cJMPUserName = 'N';
    private static final char cJMPAPIKey = 'K';
    
    /**
     * Callers keep a stamp from getChangeCount and pass it back here; a mismatch means at least
     * one lookup finished since the stamp was taken.
     */
    static boolean isValid(short nStamp) {
        if (nStamp == nChangeCount) {
            return true;
        }
        return false;
    }
    
    static short getChangeCount() {
        return nChangeCount;
    }

    /**
     * Blank or whitespace-only values count as absent. Only when both name and key remain are they
     * stored, Base64-encoded under separate slots of a packed property; any existing packed value
     * is reused so its other slots survive. Otherwise the whole entry is removed, which makes
     * shorten use the credential-free endpoint.
     */
    static void setJMPAPIKey(String sUserName, String sAPIKey) {
        V2CProperty vp = V2CApp.getUserProperty();
        if (sUserName != null) {
            sUserName = sUserName.trim();
            if (sUserName.length() == 0) {
                sUserName = null;
            }
        }
        if (sAPIKey != null) {
            sAPIKey = sAPIKey.trim();
            if (sAPIKey.length() == 0) {
                sAPIKey = null;
            }
        }
        if (sUserName != null && sAPIKey != null) {
            V2CPackedPropValue ps = vp.getPackedValue(sConfKey);
            if (ps == null) {
                ps = new V2CPackedPropValue();
            }
            V2CMiscUtil.setBase64String(sUserName, ps, cJMPUserName);
            V2CMiscUtil.setBase64String(sAPIKey, ps, cJMPAPIKey);
            vp.putPackedValue(sConfKey, ps);
        } else {
            vp.remove(sConfKey);
        }
    }

    /**
     * Returns {name, key}, or null when the entry is missing or either slot decodes to null or
     * empty, so callers can treat null as no credentials.
     */
    static String[] getJMPAPIKey() {
        V2CProperty vp = V2CApp.getUserProperty();
        V2CPackedPropValue ps = vp.getPackedValue(sConfKey);
        if (ps == null) {
            return null;
        }
        String sUserName = V2CMiscUtil.getBase64String(ps, cJMPUserName);
        String sAPIKey = V2CMiscUtil.getBase64String(ps, cJMPAPIKey);
        if (sUserName == null || sUserName.length() == 0 ||
            sAPIKey == null || sAPIKey.length() == 0) {
            return null;
        }
        return new String[] { sUserName, sAPIKey };
    }
    
    /**
     * Whole-string, case-insensitive match: a listed host followed by a path such as /abc is
     * accepted, while /abc?x=1 fails because matches() needs the full input consumed. This list is
     * wider than needExpand's, so some hosts count as short yet are never resolved.
     */
    static boolean isShortenedURL(String sURL) {
        if (sURL == null) {
            return false;
        }
        Matcher m = Pattern.compile("https?://(?:" +
            "(?:bit\\.ly|j\\.mp)/[-0-9A-Za-z]+" + "|" +
            "(?:t\\.co|nico\\.ms|tinyurl\\.com|yfrog\\.com|twitpic\\.com|twitgoo\\.com|u\\.nu|" +
                "goo\\.gl(?:/\\p{Alnum}+)?|ow\\.ly|is\\.gd|" +
                "flic\\.kr/[ps]|tl\\.gd|twurl\\.nl|phpc\\.in|url4\\.eu|" +
                "om\\.ly|tcrn\\.ch|(?:short|wong|abf|amzn|htn)\\.to|dlvr\\.it|su\\.pr|nxy\\.in|" +
                "icio\\.us|wur\\.la|post\\.ly|ping\\.fm|awe\\.sm|i\\.s-a\\.cc|bkite\\.com|" +
                "arst\\.ch|viigo\\.im|dld\\.bz|fb\\.me|tr\\.my|fwd4\\.me|img\\.ly|mangk\\.us|" +
                "digg\\.com|cot\\.ag|alturl\\.com|rdir\\.pl|tumblr\\.com|tr\\.im|migre\\.me|" +
                "zapt\\.in|shar\\.es|tynie\\.net|urlo\\.me|cli\\.gs|t\\.asahi\\.com|xap\\.vc|" + 
                "30m\\.in|eeg\\.jp|p\\.twipple\\.jp|moby\\.to|gj\\.tc|lb\\.to|urx\\.nu|redir\\.ec)" +
                "/\\p{Alnum}+" + "|" +
            "p\\.tl/[\\w-]+" + "|" +
            "ff\\.im/-?\\p{Alnum}+" + "|" +
            "wp\\.me/[-\\da-zA-Z]+" + "|" +
            "ustre\\.am/:?\\p{Alnum}+" + "|" +
            "instagr\\.am/p/[\\w-]+/" + "|" +
            "plixi\\.com/p/\\d+" + "|" +
            "ll\\.ly/[0-9A-Za-z!_*~]+" +
        ")", Pattern.CASE_INSENSITIVE).matcher(sURL);
        return m.matches();
    }
    
    /**
     * Returns the short URL or null; every null path after the local rewrites also shows an error
     * dialog.
     */
    static String shorten(String sURL) {
        if (sURL == null) {
            return null;
        }
        // Known long forms are rewritten without a network call by keeping only the captured id;
        // each pattern must match the whole string, so an extra query parameter skips the local
        // rewrite and falls through to the web service.
        Matcher m = Pattern.compile("http://www\\.youtube\\.com/watch\\?v=([-0-9A-Za-z]+)").matcher(sURL);
        if (m.matches()) {
            return "http://youtu.be/" + m.group(1);
        }
        // For example a path ending in /watch/sm123 becomes the short host plus /sm123; the prefix
        // letters are re-added because the group captures only the digits.
        m = Pattern.compile("http://www\\.nicovideo\\.jp/watch/sm(\\d+)").matcher(sURL);
        if (m.matches()) {
            return "http://nico.ms/sm" + m.group(1);
        }
        m = Pattern.compile("http://live\\.nicovideo\\.jp/watch/lv(\\d+)").matcher(sURL);
        if (m.matches()) {
            return "http://nico.ms/lv" + m.group(1);
        }
        m = Pattern.compile("http://ch\\.nicovideo\\.jp/community/co(\\d+)").matcher(sURL);
        if (m.matches()) {
            return "http://nico.ms/co" + m.group(1);
        }
        m = Pattern.compile("http://ch\\.nicovideo\\.jp/channel/ch(\\d+)").matcher(sURL);
        if (m.matches()) {
            return "http://nico.ms/ch" + m.group(1);
        }
        V2CHttpUtil.CAndC conn = null;
        String sUserAndAPIKey[] = getJMPAPIKey();

        // With stored credentials the request is a GET whose query carries name, key and the UTF-8
        // encoded long URL, asking for a JSON reply.
        if (sUserAndAPIKey != null) {
            String sShortenerURL = "http://api.bit.ly/v3/shorten?login=" + sUserAndAPIKey[0] +
                    "&apiKey=" + sUserAndAPIKey[1] +
                    "&longUrl=" + V2CJPConverter.urlEncode(sURL, "UTF-8") +
                    "&domain=j.mp&format=json";
            final String encoding = "UTF-8";
            final String sContentType = "application/json";
            conn = V2CHttpUtil.getHTTPFileBG("URL短縮中…", "URL短縮", sShortenerURL, encoding, sContentType, 0L);
        } else {
            final String sShortenerURL = "https://www.googleapis.com/urlshortener/v1/url";
            // escape the URL for use inside a JSON string literal
            final String sJSONURL = sURL.replace("\\", "\\\\").replace("\"", "\\\"");
            // Without credentials the long URL goes in a small JSON body POSTed to the other
            // endpoint, whose address is first passed through addGK.
            final String sDoc = "{\"longUrl\": \"" + sJSONURL + "\"}";
            final String encoding = "UTF-8";
            conn = V2CHttpUtil.postFormBG("URL短縮中…", "URL短縮", V2CMiscUtil.addGK(sShortenerURL), null, sDoc, encoding);
        }
        String sDoc = null;
        // A null connection or null contents means the request itself failed; that case falls to
        // the generic error after this block.
        if (conn != null && (sDoc = conn.getContents()) != null) {
            String sNewURL = null;
            String sErrorMessage = null;
            if (sUserAndAPIKey != null) {
                Object oJSON = null;
                try {
                    oJSON = V2CJSONUtil.parse(sDoc);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // A parse failure leaves oJSON null, so this check fails and the unparsable-result
                // message is shown. Only status 200 yields the url from the nested data map; any
                // other status keeps its status_txt for the dialog.
                if (oJSON instanceof Map<?, ?>) {
                    Map<?, ?> mResult = (Map<?, ?>)oJSON;
                    int nStatus = (int)V2CTwitterThreadRes.getLongFromMap(mResult, "status_code");
                    if (nStatus == 200) {    // "OK"
                        sNewURL = V2CTwitterThreadRes.getStringFromMap(mResult.get("data"), "url");
                    } else {
                        sErrorMessage =  V2CTwitterThreadRes.getStringFromMap(mResult, "status_txt");
                    }
                }
            } else {
                Object oJSON = null;
                try {
                    oJSON = V2CJSONUtil.parse(sDoc);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (oJSON instanceof Map<?, ?>) {
                    Map<?, ?> mResult = (Map<?, ?>)oJSON;
                    // The reply is accepted only when its kind field has this exact value; its id
                    // field then holds the short link.
                    if ("urlshortener#url".equals(mResult.get("kind"))) {
                        sNewURL = V2CTwitterThreadRes.getStringFromMap(mResult, "id");
                    }
                }
            }
            // A service-supplied message is preferred; otherwise the fixed text about an
            // unparsable result is shown.
            if (sNewURL == null) {
                if (sErrorMessage != null) {
                    sErrorMessage = "URL短縮エラー： " + sErrorMessage;
                } else {
                    sErrorMessage = "URL短縮結果ページを解析できませんでした。";
                }
                V2CSwingUtil.showErrorMessage(sErrorMessage);
            }
            return sNewURL;
        }
        // Prefers the connection's own error text; the fallback covers a null connection too.
        String sError = null;
        if (conn != null) {
            sError = conn.getErrorMessage();
        }
        if (sError == null) {
            sError = "unknown reason";
        }
        V2CSwingUtil.showErrorMessage("URL短縮エラー：\n(" + sError + ")");
        return null;
    }
    
    static void displayExpandResult(String sOld, String sNew) {
        displayMessage(sOld + " -> " + sNew);
    }
    
    /**
     * hmExpand doubles as the owner key of the temporary status message, and the flag lets
     * clearExpandResult end it only once after any number of displays.
     */
    static void displayMessage(String s) {
        V2CMain.setTempMessage(s, hmExpand);
        bExpansionDisplayed = true;
    }
    
    static void clearExpandResult() {
        if (bExpansionDisplayed) {
            bExpansionDisplayed = false;
            V2CMain.endTempMessage(hmExpand);
        }
    }
    
    /**
     * Never touches the network: returns the cached final target when one is stored, else the
     * input unchanged.
     */
    static String expandIfCacheExists(String s) {
        String sExp = checkExpandCache(s);
        return (sExp == null) ? s : sExp;
    }

    /**
     * Only post URLs under the two listed prefixes and without media anywhere get the image suffix
     * appended, so input is expected to end with a slash: .../p/XYZ/ becomes
     * .../p/XYZ/media/?size=l. Any other input, and null, gives null.
     */
    static String getInstagramImageUrl(String sUrl) {
        if (sUrl != null) {
            if (sUrl.indexOf("https://www.instagram.com/p/") == 0 &&
                    sUrl.indexOf("media") == -1) {
                sUrl = sUrl + "media/?size=l";
            } else if (sUrl.indexOf("https://instagram.com/p/") == 0 &&
                    sUrl.indexOf("media") == -1) {
                sUrl = sUrl + "media/?size=l";
            } else {
                sUrl = null;
            }
        }
        return sUrl;
    }
            
    
    /**
     * Follows String entries for at most five hops and returns the last target, or null when the
     * input has no String entry; a Thread entry also stops the walk. With A→B→C cached, A yields
     * C, and a matching post URL at the end is turned into its image URL.
     */
    static String checkExpandCache(String sURL) {
        if (sURL == null) {
            return null;
        }
        String sOld = null;
        synchronized (hmExpand) {
            for (int nIndex = 0; nIndex < 5; nIndex++) {
                Object oNew = hmExpand.get(sURL);
                if (! (oNew instanceof String)) {
                    break;
                }
                sOld = (String)oNew;
                sURL = sOld;
            }
        }
        String sInsta = getInstagramImageUrl(sOld);
        if (sInsta != null) {
            return sInsta;
        }
        return sOld;
    }
    
    /**
     * Only reads the cache; no lookup is started.
     */
    static String expandTCo(String sURL) {
        return expandIfCacheExists(sURL);
    }
    
    /**
     * Seeds a resolved mapping so expand and the cache readers treat the short URL as already
     * expanded without a network request.
     */
    static void addFixedMapping(String sShorten, String sExpand) {
        synchronized (hmExpand) {
            hmExpand.put(sShorten, sExpand);
        }
    }

    /**
     * Decides whether a URL gets a redirect lookup; besides the common hosts it accepts a path
     * ending in .qr, which the worker strips before fetching.
     */
    private static boolean needExpand(String sURL) {
        return Pattern.compile("https?://(?:(?:" + 
                "bit\\.ly|" +
                "j\\.mp)/[-0-9A-Za-z]+" + "|" +
                "(?:t\\.co|tinyurl\\.com|u\\.nu|goo\\.gl(?:/\\p{Alnum}+)?|" +
                "ow\\.ly|is\\.gd|tl\\.gd|twurl\\.nl|phpc\\.in|url4\\.eu|" +
                "om\\.ly|tcrn\\.ch|(?:short|wong|abf|amzn|htn)\\.to|dlvr\\.it|" +
                "su\\.pr|nxy\\.in|icio\\.us|wur\\.la|" +
                "post\\.ly|ping\\.fm|awe\\.sm|i\\.s-a\\.cc|bkite\\.com|" +
                "arst\\.ch|viigo\\.im|dld\\.bz|fb\\.me|tr\\.my|fwd4\\.me|" +
                "mangk\\.us|digg\\.com|cot\\.ag|alturl\\.com|" +
                "rdir\\.pl|(?:www\\.)?tumblr\\.com|tr\\.im|migre\\.me|zapt\\.in|shar\\.es|" +
                "tynie\\.net|urlo\\.me|cli\\.gs|" +
                "t\\.asahi\\.com|xap\\.vc|30m\\.in|gj\\.tc|" +
                "lb\\.to|urx\\.nu|redir\\.ec)" +
                "/\\p{Alnum}+" + "|" +
                "p\\.tl/[\\w-]+" + "|" +
                "ff\\.im/-?\\p{Alnum}+" + "|" +
                "wp\\.me/[-\\da-zA-Z]+" + "|" +
                "ustre\\.am/:?\\p{Alnum}+" + "|" +
                "goo\\.gl/\\p{Alnum}+\\.qr" + "|" +
                "ll\\.ly/[0-9A-Za-z!_*~]+" +
                ")", Pattern.CASE_INSENSITIVE).matcher(sURL).matches();
    }
    
    /**
     * Resolves synchronously, blocking the caller while each hop's worker runs, for at most five
     * hops; it stops early when offline, when the current URL needs no expansion or when a hop
     * fails, and returns the furthest URL reached.
     */
    static String expandNow(String sURL) {
        if (sURL == null) {
            return null;
        }
        String sNext = sURL;
        for (int nTries = 4; nTries >= 0; --nTries) {
            if (! V2CMain.isOnlineMode() ||
                    ! needExpand(sNext)) {
                break;
            }
            Object oNext = null;
            synchronized (hmExpand) {
                oNext = hmExpand.get(sNext);
            }
            if (oNext == null) {
                // nTries 0 makes the worker's own follow-up expand call return at once, so
                // chaining happens here in the loop; a null result means the URL could not be
                // parsed.
                oNext = startExpand(sURL, sNext, 0);
                if (oNext == null) {
                    return sNext;
                }
            }
            if (oNext instanceof Thread) {
                try {
                    ((Thread)oNext).join();
                } catch (InterruptedException e) {
                    return sNext;
                }
                // After the join the worker has stored a String on success or removed the entry on
                // failure; a dead Thread still present is cleared so later calls can retry.
                synchronized (hmExpand) {
                    oNext = hmExpand.get(sNext);
                    if (oNext instanceof Thread &&
                            ! ((Thread)oNext).isAlive()) {
                        hmExpand.remove(sNext);
                    }
               }
            }
            // A missing entry here means the hop failed, and the loop ends with the last good URL.
            if (oNext instanceof String) {
                sNext = (String)oNext;
            } else {
                break;
            }
        }
        return sNext;
    }
    static String expand(String sURL) {
        return expand(sURL, sURL, 5);
    }
    
    /**
     * Returns a display suffix for sRoot without blocking: the progress placeholder while a worker
     * is alive, an arrow plus the cached final target when known, or null when nothing is cached
     * and no lookup can begin. Each worker passes nTries - 1 on, so the chain stops after nTries
     * hops.
     */
    static String expand(String sRoot, String sURL, int nTries) {
        if (sURL == null || nTries <= 0) {
            return null;
        }
        String sSuffix = null;
        synchronized (hmExpand) {
            Object oNext = hmExpand.get(sURL);
            if (oNext instanceof Thread) {
                if (((Thread)oNext).isAlive()) {
                    return "転送先取得中…";
                }
                // A finished Thread entry is stale, so it is dropped and a fresh lookup may start
                // below.
                hmExpand.remove(sURL);
            } else if (oNext instanceof String) {
                sURL = (String)oNext;
                // With the step above this walks at most six cached hops; if the end still needs
                // expansion, a worker continues from it while the cached suffix is shown.
                for (int nIndex = 0; nIndex < 5; nIndex++) {
                    oNext = hmExpand.get(sURL);
                    if (! (oNext instanceof String)) {
                        break;
                    }
                    sURL = (String)oNext;
                }
                sSuffix = " → " + sURL;
            }
        }
        if (! V2CMain.isOnlineMode()) {
            return sSuffix;
        }
        if (! needExpand(sURL)) {
            return sSuffix;
        }
        Thread th = startExpand(sRoot, sURL, nTries);
        if (th == null) {
            return null;
        }
        return (sSuffix == null) ? "転送先取得中…" : sSuffix;
    }
    
    /**
     * Returns null without touching the map when the URL cannot be parsed; otherwise the new
     * worker is registered as the URL's entry before it runs.
     */
    private static Thread startExpand(final String sRoot, final String sURL,
            final int nTries) {
        URL url0 = null;
        try {
            url0 = new URL(sURL);
        } catch (MalformedURLException e) {
            return null;
        }
        final URL urlF = url0;
        Thread th = new Thread(new Runnable() {
            public void run() {
                URL url = urlF;
                if (sURL.startsWith("http://tumblr.com/")) {
                    try {
                        url = new URL("http://www." + sURL.substring(7));
                    } catch (MalformedURLException e) {
                    }
                } else if (sURL.startsWith("http://goo.gl/") &&
                        sURL.endsWith(".qr")) {
                    try {
                        url = new URL(sURL.substring(0, sURL.length() - 3));
                    } catch (MalformedURLException e) {
                    }
                }
                URL urlN = V2CHttpUtil.getRedirectURL(url);
                String sNewURL = null;
                String s = null;
                // If a target was already stored for this URL, the result is dropped so the
                // existing mapping is neither overwritten nor announced twice.
                synchronized (hmExpand) {
                    if (hmExpand.get(sURL) instanceof String) {
                        return;
                    }
                }
                if (urlN != null) {
                    sNewURL = urlN.toExternalForm();
                    // non-URL characters: reinterpret the raw bytes as UTF-8
                    if(sNewURL != null && !V2CMiscUtil.isURLString(sNewURL)){
                      sNewURL = V2CJPConverter.createString(
                          V2CJPConverter.getBytes(sNewURL, "ISO-8859-1"), "UTF-8");
                    }
                    displayExpandResult(sURL, sNewURL);
                    s = " → " + sNewURL;
                } else {
                    sNewURL = null;    // to be sure
                    displayMessage(sURL + "の転送先の取得に失敗しました。");
                    s = " → 転送先の取得に失敗しました";
                }
                final String sS = s;
                // Panels are Swing components, so the notice keyed by sRoot is posted to the event
                // thread; on failure they receive the failure suffix.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        V2CThreadPanel[] tps = V2CThreadPanel.getActivePanels();
                        for (int nIndex = tps.length - 1; nIndex >= 0; --nIndex) {
                            V2CThreadPanel tp = tps[nIndex];
                            if (tp != null) {
                                tp.shortURLExpanded(sRoot, sS);
                            }
                        }
                    }
                });
                // Success records the hop and at once tries the next one with one fewer try,
                // inside the same lock since Java monitors are reentrant; failure removes the
                // entry so a later call can retry.
                synchronized (hmExpand) {
                    if (sNewURL != null) {
                        hmExpand.put(sURL, sNewURL);
                        expand(sRoot, sNewURL, nTries - 1);
                    } else {
                        hmExpand.remove(sURL);
                    }
                }
                // Bumping the counter makes stamps held by isValid callers mismatch, then panels
                // repaint to pick up the new text.
                ++nChangeCount;
                V2CThreadPanel.repaintActivePanels();
            }
        });
        th.setPriority(Thread.MIN_PRIORITY);
        // Putting the entry and starting the thread under one lock puts the Thread entry in place
        // before the worker can write its result, so the worker's String is never replaced by its
        // own Thread.
        synchronized (hmExpand) {
            hmExpand.put(sURL, th);
            th.start();
        }
        return th;
    }
        
    /**
     * Maps each short URL to a String target or the Thread still resolving it; every read and
     * write in this class synchronizes on this map.
     */
    final static HashMap hmExpand = new HashMap();
    static boolean bExpansionDisplayed = false;
    /**
     * Starts at 1 and is bumped once per finished lookup.
     */
    static short nChangeCount = 1;
}
