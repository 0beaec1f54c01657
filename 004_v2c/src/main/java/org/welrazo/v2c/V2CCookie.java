/*
 * Keeps an in-memory cookie list that is loaded from cookie.txt on first use, updated from
 * received cookie strings, turned into a request Cookie header for a URL, and written back when
 * changed. A received string is parsed and validated by the constructor through parseCookieString,
 * then passed through miscCheck before addCookie stores, replaces or deletes it. Most list access
 * locks alCookieList, and bChanged marks when the file and the list differ. DMDM and MDMD values
 * on .2ch.net root paths are held in two static fields rather than in the list.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class V2CCookie {
    
    // Cookie ファイルのファイル名
    private static final String sCookieFile = "cookie.txt";

    // Expiresの日付のパース・フォーマット用
    private static SimpleDateFormat[] lSimpleDateFormat;
    static {
        lSimpleDateFormat = new SimpleDateFormat[]{
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z"),
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z")
        };
    }

    /**
     * Shared cookie list that is also used as the lock. Entries restored from the file may be
     * invalid, because restoreCookies only requires sName to be non-null.
     */
    private static final ArrayList alCookieList;
    /**
     * True when the list differs from the saved file; saveCookies writes only while it is set.
     */
    private static boolean bChanged;
    /**
     * Set on the first restoreCookies call, so the file is read at most once per run.
     */
    private static boolean bRestored;
    
    // cookie 上の DMDM / MDMD 項目は cookie リストとは別に持つ.
    static String sDMDMValue;
    static String sMDMDValue;
    private static final String sBeMailName = "DMDM";
    private static final String sBeCodeName = "MDMD";
    private static final Object vBeLoginMonitor = new Object();  

    static {
        alCookieList = new ArrayList();
        bChanged = bRestored = false;
    }

    /**
     * The cookie string exactly as received; saveCookies writes it back and restoreCookies parses
     * it again.
     */
    String sRaw;
    String sName;
    String sValue;
    String sDomain;
    String sPath;
    /**
     * Expiry time in epoch milliseconds; 0 means neither expires nor max-age was given.
     */
    long ltExpires;
    int nMaxAge;
    boolean bMaxAge;
    /**
     * Time that max-age counts from, in milliseconds. It comes from the saved file or from the
     * first parse, so a restored cookie keeps its original expiry.
     */
    long ltMaxAgeOrigin;
    boolean bValid;
    /**
     * URL the cookie was received from; it is saved with the cookie and used by hasHAP and
     * discardHAP for the host test.
     */
    URL uURL;

    /**
     * Clears both stored DMDM and MDMD values every time the shared monitor is handed out.
     */
    static Object getBeLoginMonitor() {
        sDMDMValue = sMDMDValue = null;
        return vBeLoginMonitor;
    }
    
    /**
     * Walks the list from the end and reports whether any HAP cookie was received from a host
     * ending in .bbspink.com or .2ch.net, chosen by the flag.
     */
    static boolean hasHAP(boolean bBBSPINK) {
        synchronized (alCookieList) {
            for (int j = alCookieList.size(); --j >= 0;) {
                V2CCookie c = (V2CCookie)alCookieList.get(j);
                if ((c.sName != null) && c.sName.equals("HAP")) {
                    URL u = c.uURL;
                    if ((u != null) && u.getHost().toLowerCase().endsWith(
                        bBBSPINK? ".bbspink.com" : ".2ch.net")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same host test as hasHAP and removes every matching entry. Iterating backwards
     * keeps indexes valid after each removal; the file is saved only if something was removed.
     */
    static void discardHAP(boolean bBBSPINK) {
        synchronized (alCookieList) {
            boolean bFound = false;
            for (int j = alCookieList.size(); --j >= 0;) {
                V2CCookie c = (V2CCookie)alCookieList.get(j);
                if ((c.sName != null) && c.sName.equals("HAP")) {
                    URL u = c.uURL;
                    if ((u != null) && u.getHost().toLowerCase().endsWith(
                        bBBSPINK? ".bbspink.com" : ".2ch.net")) {
                        bFound = true;
                        alCookieList.remove(j);
                    }
                }
            }
            if (bFound) {
                bChanged = true;
                saveCookies();
            }
        }
    }

    /**
     * Loading the file first means that a new cookie replaces a saved one with the same name,
     * domain and path instead of duplicating it. This method only sets bChanged, so the file is
     * written by a later saveCookies call.
     */
    static void addCookie(String value, URL u) {
        restoreCookies();
        V2CCookie c = new V2CCookie(value, u, null);
        if (!c.isValid()) {
            c.printErrorMessage();
            return;
        }
        if (!c.miscCheck()) {
            return;
        }

        // DMDM / MDMD ユーザー auth cookie の場合
        if (c.sDomain.endsWith(".2ch.net") && c.sPath.equals("/")) {
            if (c.sName.equals("DMDM")) {
                sDMDMValue = c.sValue;
                return;
            }
            if (c.sName.equals("MDMD")) {
                sMDMDValue = c.sValue;
                return;
            }
        }

        // cookie 保存ファイルは変更されるはず.
        bChanged = true;

        // max-ageオプションが0の場合は削除指定
        boolean bRemove = (c.bMaxAge && (c.nMaxAge == 0));

        synchronized (alCookieList) {
            for (int i = 0; i < alCookieList.size(); i++) {
                V2CCookie which = (V2CCookie)alCookieList.get(i);
                // name, domain, pathの組合せが一緒だったら上書き or 消去
                if (c.matches(which)) {
                    if (bRemove) {
                        alCookieList.remove(i);
                    } else {
                        alCookieList.set(i, c);
                    }
                    return;
                }
            }

            if (!bRemove) {
                alCookieList.add(c);
            }
        }
    }

    // name, domain, pathが一致するcookieを削除する。
    static void removeCookie(String name, String domain, String path) {
        restoreCookies();
        synchronized (alCookieList) {
            for (int i = 0; i < alCookieList.size(); i++) {
                V2CCookie c = (V2CCookie)alCookieList.get(i);
                if (c.matches(name, domain, path)) {
                    bChanged = true;
                    alCookieList.remove(i--);
                }
            }
        }
    }

    /**
     * Returns the value of the first valid entry matching exactly, or null when there is none.
     */
    static String getOneCookieValue(String name, String domain, String path) {
        restoreCookies();
        synchronized (alCookieList) {
            for (int i = 0; i < alCookieList.size(); i++) {
                V2CCookie c = (V2CCookie)alCookieList.get(i);
                if (c.matches(name, domain, path)) {
                    return c.sValue;
                }
            }
        }
        return null;
    }

    static String getCookie(URL u) {
        return getCookie(u, null);
    }

    // 指定されたURLに適用できるcookieを連結して返す。
    // theIDがあればDMDM / MDMDも付加する。
    // 連結結果が空の場合は、nullを返す。
    static String getCookie(URL u, V2CBeIDListItem theID) {
        restoreCookies();

        ArrayList alValidCookies;
        synchronized (alCookieList) {
            int i = alCookieList.size();
            if (i == 0) {
                return null;
            }
            alValidCookies = new ArrayList();

            long currentTime = System.currentTimeMillis();
            for (int k = 0; k < alCookieList.size(); k++) {
                V2CCookie c = (V2CCookie)alCookieList.get(k);

                // まだ有効か
                if ((c.ltExpires > 0) && (c.ltExpires < currentTime)) {
                    bChanged = true;
                    alCookieList.remove(k--);
                    continue;
                }

                // URLに適用可能か (pathの長い順に並べる)
                String s = c.sName;
                if (!s.equals(sBeMailName) && !s.equals(sBeCodeName) 
                    && c.applicableTo(u)) {
                    // Insertion sort by path length, longest first. Because the new cookie goes
                    // before the first entry of equal or shorter length, among equal lengths the
                    // entry later in the list comes first.
                    for (i = 0; i < alValidCookies.size(); i++) {
                        V2CCookie d = (V2CCookie)alValidCookies.get(i);
                        if (c.compareTo(d) >= 0) {
                            alValidCookies.add(i, c);
                            c = null;
                            break;
                        }
                    }
                    if (c != null) {
                        alValidCookies.add(c);
                    }
                }
            }
        }

        // .2ch.net / .bbspink.com 直下のHAPが含まれるかチェック
        boolean beIn = false;
        int i = alValidCookies.size();
        while (--i >= 0) {
            V2CCookie c = (V2CCookie)alValidCookies.get(i);
            if (c.isValid() && c.sName.equalsIgnoreCase("HAP")) {
                if ((c.sDomain.equalsIgnoreCase(".2ch.net") ||
                     c.sDomain.equalsIgnoreCase(".bbspink.com")) &&
                    c.sPath.equals("/")) {
                    beIn = true;
                    break;
                }
            }
        }
        if (beIn) {
            // サブドメインのHAPは末尾へ移す。
            i = alValidCookies.size() - 1;
            while (--i >= 0) {
                V2CCookie c = (V2CCookie)alValidCookies.get(i);
                if (c.isValid() && c.sName.equalsIgnoreCase("HAP")) {
                    if (((c.sDomain.length() > 8 && 
                          c.sDomain.endsWith(".2ch.net")) ||
                         (c.sDomain.length() > 12 &&
                          c.sDomain.endsWith(".bbspink.com"))) && 
                        c.sPath.equals("/")) {
                        alValidCookies.remove(i);
                        alValidCookies.add(c);
                    }
                }
            }
        }    
        StringBuffer sb = new StringBuffer();
        for (i = 0; i < alValidCookies.size(); i++) {
            V2CCookie c = (V2CCookie)alValidCookies.get(i);
            sb.append(c.sName).append('=').append(c.sValue);
            sb.append("; ");
        }

        // DMDM=, MDMD=を付加する。
        if (theID != null) {
            sb.append(sBeMailName)
              .append('=').append(theID.sDMDM).append("; ")
              .append(sBeCodeName)
              .append('=').append(theID.sMDMD).append("; ");
        } 
        // Drops the final "; ", so "a=1; b=2; " becomes "a=1; b=2".
        return sb.length() > 0 ? sb.substring(0,sb.length()-2) : null;
    }
        
    /**
     * Each line is an optional max-age origin in seconds followed by a tab, then the URL, a tab
     * and the raw cookie. A line that starts with a digit is taken to have the origin field. Blank
     * lines, '#' lines, lines without the needed tabs and bad URLs are skipped. An IOException
     * stops reading and keeps what was read so far.
     */
    static synchronized void restoreCookies() {
        if (bRestored) {
            return;
        }
        bRestored = true;
        BufferedReader in = V2CLocalFileHandler.getUserSaveFileReader(
            sCookieFile);
        if (in == null) {
            return;
        }
            
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if ((line.length() == 0) || (line.charAt(0) == '#')) {
                    continue;
                }
                int start = 0;
                String maxAge = null;
                if ((line.charAt(0) >= '0') && (line.charAt(0) <= '9')) {
                    start = line.indexOf('\t');
                    if (start < 0) {
                        continue;
                    }
                    maxAge = line.substring(0, start++);
                }
                int end = line.indexOf('\t', start);
                if (end < 0) {
                    continue;
                }
                String sCookie = line.substring(end + 1);
                URL url;
                try {
                    url = new URL(line.substring(start, end));
                } catch (MalformedURLException e) {
                    V2CMiscUtil.printMalformedURLException(e);
                    continue;
                }
                V2CCookie c = new V2CCookie(sCookie, url, maxAge);
                if (c.sName != null) {
                    alCookieList.add(c);
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    // 変更があれば、期限切れでないcookieをファイルに書き出す。
    static void saveCookies() {
        synchronized (alCookieList) {
            if (!bChanged) {
                // nothing change
                return;
            }
            // Cleared before writing and set again if the writer can't be opened or a write fails,
            // so a later call tries again.
            bChanged = false;
            V2CSaveFile saveFile = new V2CSaveFile(sCookieFile);
            BufferedWriter out = saveFile.getWriter();
            if (out == null) {
                bChanged = true;
                return;
            }
            long currentTime = System.currentTimeMillis();
            try {
                for (int i = 0; i < alCookieList.size(); i++) {
                    V2CCookie c = (V2CCookie)alCookieList.get(i);
                    // This test also skips cookies with ltExpires 0, so cookies that had no expiry
                    // are not written to the file.
                    if (c.ltExpires < currentTime) {
                        continue;
                    }
                    if (c.bMaxAge) {
                        if (c.nMaxAge == 0) {
                            continue;
                        }
                        // Writes the origin in seconds. When the line is read back, restoreCookies
                        // turns it into milliseconds, and the max-age attribute in sRaw then gives
                        // the same expiry.
                        out.write(String.valueOf(c.ltMaxAgeOrigin / 1000));
                        out.write('\t');
                    }
                    String url = c.getURLString();
                    if ((url != null) && (url.length() > 0)) {
                        out.write(url);
                    }
                    out.write('\t');
                    out.write(c.sRaw);
                    out.newLine(); 
                }
                // setOK is reached only when every line was written without an IOException.
                saveFile.setOK();
            } catch (IOException e) {
                bChanged = true;
            } finally {
                V2CLocalFileHandler.closeWriter(out);
            }
            saveFile.replaceTmpFile();
        }
    }

    // HTTPの日付をパースする。
    // nullの場合は0を、パースできない場合は-1を返す。
    static long parseHttpDate(String date) {
        // Each format gets a fresh ParsePosition at 0, and the first one that parses wins.
        if (date == null) {
            return 0L;
        }
        for (int i = 0; i < lSimpleDateFormat.length; i++) {
            ParsePosition pp = new ParsePosition(0);
            Date d = lSimpleDateFormat[i].parse(date, pp);
            if (d != null) {
                return d.getTime();
            }
        }
        return -1;
    }

    /**
     * sMaxAgeOrigin must be set before parsing, because parseFields computes the max-age expiry
     * from ltMaxAgeOrigin.
     */
    public V2CCookie(String key, URL u, String sMaxAgeOrigin) {
        uURL = u;
        bValid = false;
        sRaw = key;
        if (sMaxAgeOrigin != null) {
            ltMaxAgeOrigin = V2CMiscUtil.parseLong(sMaxAgeOrigin) * 1000L;
        }
        parseCookieString(key, u);
    }

    private void printErrorMessage() {
        if (bValid) {
            return;
        }
    }

    // 'key'はcookie一つ分の文字列、'url'はcookieを受け取ったURL。
    void parseCookieString(String key, URL url) {
        // On any early return bValid stays false, while fields parsed so far, such as sName, stay
        // set.
        if (key == null) {
            return;
        }
        if (key.length() < 3) {
            return;
        }

        String[] fields;
        // The regex also takes the spaces around each ';', so "a=1 ; path=/" gives "a=1" and
        // "path=/".
        fields = key.split("\\s*;\\s*");

        // 最初のfieldはname & valueなのでこれだけ特別扱い。
        if (!parseNameAndValue(fields[0])) {
            return;
        }
        int i = fields.length;
        for (int j = 1; j < i; j++) {
            String field = fields[j];
            // HttpOnlyとsecureは受け付けるが無視する。
            if (!parseFields(field) && 
                !field.equalsIgnoreCase("HttpOnly") && 
                !field.equalsIgnoreCase("secure")) {
                // One unknown or bad attribute rejects the whole cookie.
                return;
            }
        }
        
        // Domainの先頭にピリオドが無ければつける。
        String domain = sDomain;
        // A bare "example" becomes ".example", which the single-dot test below then rejects.
        if ((domain != null) && (domain.length() > 0) && 
            (domain.charAt(0) != '.')) {
            sDomain = '.' + domain;
        }

        // If any required mandatory fields are missing but can be 
        // obtained from the per-URL defaults, add them
        if (url != null) {
            if (sDomain == null) {
                sDomain = url.getHost();
            }
            if (sPath == null) {
                String currentPath = url.getPath();
                // Path defaults to the URL path up to its last '/': "/a/b/c.html" gives "/a/b",
                // "/index" gives "/", and "/" stays "/". An empty URL path leaves sPath null, so
                // the cookie is rejected below.
                if (currentPath.length() == 1) {
                    // whenever the currnet path is a single slash, any
                    // path ,such as "" and "/hoge", should be allowed.
                    sPath = currentPath;
                } else {
                    // set Path to the current one,
                    // except the last segment blocked off by '/'
                    int index = currentPath.lastIndexOf('/');
                    if (index == 0) {
                        sPath = currentPath.substring(0, 1);
                    } else if (index > 0) {
                        sPath = currentPath.substring(0, index);
                    }
                }
            }
        }
        if ((sName == null) || (sName.length() == 0) ||
            (sDomain == null) || (sDomain.length() == 0) ||
            (sPath == null)) {
            return;
        }
        // With a null url these checks are skipped and the cookie is marked valid.
        if (url != null) {
            // Ensure that the current path contains the cookie's path,
            // and ensure that the current domain contains the cookie's
            // domain.
            String currentPath = url.getPath();
            if ((currentPath.length() > 0) &&
                !currentPath.startsWith(sPath)) {
                return;
            }
            String domainLower = sDomain;
            // domainが.netのように先頭以外にピリオドを含まない場合は
            // 拒絶します
            if (domainLower.lastIndexOf('.') == 0) {
                return;
            }
            String currentDomain = url.getHost();
            if (currentDomain.length() > 0) {
                char c = currentDomain.charAt(0);
                if ((c >= '0') && (c <= '9') && 
                    currentDomain.matches("(?:\\d+\\.){3}\\d+")) {
                    // current domainがIPアドレスなら、domainと完全に一致
                    // している場合のみ許容
                    if (!currentDomain.equals(domainLower)) {
                        return;
                    }
                } else if (!domainLower.equals(currentDomain) && // not exact
                    // not a subdomain
                    !((domainLower.charAt(0) == '.') &&
                    domainLower.regionMatches(true, 1, currentDomain, 0,
                    currentDomain.length()))) {
                    // ホストの最初のピリオド以降がdomainと一致しなければ
                    // 拒絶する
                    if (currentDomain.indexOf('.') != 
                        (currentDomain.length() - domainLower.length())) {
                        return;
                    }
                    if (!currentDomain.toLowerCase().endsWith(domainLower.
                        toLowerCase())) {
                        return;
                    }
                }
            }
        }
        bValid = true;
    }

    /**
     * Returns false for an attribute without '=', so parseCookieString can still accept HttpOnly
     * and secure. It also returns false for a negative max-age, a bad expires date, a version
     * other than "1" and any unknown name.
     */
    boolean parseFields(String field) {
        int i;
        if ((i = field.indexOf('=')) < 0) {
            return false;
        }
        String name = (field.substring(0, i)).toLowerCase();
        String value = field.substring(i + 1, field.length());
        if (name.equals("domain")) {
            sDomain = value;
        } else if (name.equals("path")) {
            sPath = value;
        } else if (name.equals("max-age")) {
            nMaxAge = V2CMiscUtil.parseInt(value);
            if (nMaxAge < 0) {
                return false;
            }
            bMaxAge = true;
            long originTime = ltMaxAgeOrigin;
            if (originTime <= 0L) {
                originTime = ltMaxAgeOrigin = System.currentTimeMillis();
            }
            // For example, origin 1000 s from the file gives ltMaxAgeOrigin 1,000,000 ms, and
            // max-age=60 then gives ltExpires 1,060,000.
            ltExpires = originTime + (nMaxAge * 1000L);
        } else if (name.equals("expires")) {
            ltExpires = parseExpiresString(value);
            if (ltExpires < 0) {
                return false;
            }
        } else if (name.equals("version")) {
            if (!value.equals("1")) {
                return false;
            }
        } else if (name.equals("comment")) {
            // OK
        } else {
            System.out.println("Unknown field: " + name);
            return false;
        }
        return true;
    }

    long parseExpiresString(String date) {
        if (date.length() < 10) {
            return -1;
        }
        // 年が2桁の場合は4桁にする
        if ((date.length() == 27) && (date.charAt(11) == '-') && 
            (date.charAt(14) == ' ')) {
            date = date.substring(0, 12) + "20" + date.substring(12);
        }
        return parseHttpDate(date);
    }
    
    boolean parseNameAndValue(String field) {
        int i;
        // Rejects a missing '=' as well as an empty name such as "=v".
        if ((i = field.indexOf('=')) <= 0) {
            return false;
        }
        // 前後の空白を取り除く。
        sName = field.substring(0, i).trim(); 
        sValue = field.substring(i + 1, field.length()); // white space OK
        return true;
    }

    public boolean applicableTo(URL u) {
        String host = u.getHost();
        String path = u.getPath();
        if ((host == null) || (path == null)) {
            return false;
        }
        boolean domOK;
        String domain = sDomain;
        if (domain.startsWith(".")) {
            domOK = (host.endsWith(domain) || 
                (host.length() == (domain.length() - 1)) &&
                host.regionMatches(0, domain, 1, host.length()));
        } else {
            domOK = host.equals(domain);
        }
        boolean pathOK;
        String cPath = sPath;
        // A path of "/a/" matches any path starting with "/a/". A path of "/a" matches "/a" and
        // "/a/x" but not "/ab", because the next character must be '/'.
        if (cPath.endsWith("/")) {
            pathOK = path.startsWith(cPath);
        } else if (path.length() < cPath.length()) {
            pathOK = false;
        } else if (path.length() > cPath.length()) {
            pathOK = path.startsWith(cPath) && (path.charAt(cPath.length()) == '/');
        } else {
            pathOK = path.equals(cPath);
        }
        return domOK && pathOK;
    }   

    boolean miscCheck() {
        // 特定サーバーのcookieは受け付けない
        if (sDomain.indexOf(".yourfilehost.com") >= 0) {
            return false;
        }

        if ((sDomain.indexOf(".twitter.com") >= 0) &&
            (sName.matches("_twitter_sess|twid"))) {
            return false;
        }

        if (sDomain.indexOf(".twitpic.com") >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Longer path compares greater; getCookie uses this to send more specific cookies first.
     */
    public int compareTo(V2CCookie another) {
        return sPath.length() - another.sPath.length();
    }
    
    /**
     * Both cookies must be valid, so invalid entries restored from the file never match.
     */
    public boolean matches(V2CCookie another) {
        return bValid && another.isValid() && sName.equals(another.sName) &&
            sDomain.equals(another.sDomain) && sPath.equals(another.sPath);
    }

    boolean matches(String name, String domain, String path) {
        return bValid && sName.equals(name) && sDomain.equals(domain) &&
            sPath.equals(path);
    }

    String getURLString() {
        return uURL.toString();
    }

    public boolean isValid() {
        return bValid;
    }

    public String toString() {
        return ("name: " + sName + '\n' + 
                "value: " + sValue + '\n' +
                "domain: " + sDomain + '\n' +
                "path: " + sPath + '\n' +
                "expires: " + new Date(ltExpires) + '\n');
    }

}
