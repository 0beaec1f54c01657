package org.welrazo.v2c;

// All HTTP of the program: GET/POST with conditions, ranges, gzip, cookies, proxies and time-outs,
// the ● login, and the OAuth 1.0a signing of the Twitter client.

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

public class V2CHttpUtil
{
	private static final String sConnectTimeoutKey = "HTTP.ConnectTimeout";
	private static final String sReadTimeoutKey = "HTTP.ReadTimeout";

	/** Seconds; 0 leaves the JRE default (no time-out). */
	private static int nConnectTimeout, nReadTimeout;
	private static boolean bTimeoutRestored;

	/** Set once a response came through polipo (its Via header names it). */
	private static volatile boolean bPolipoUsed;

	/** The connection each thread has open, for threadInterrupted. */
	private static final HashMap hmConnections = new HashMap();

	/** Server clock minus local clock, for oauth_timestamp. */
	private static volatile long ltOAuthTimeOffset;

	/** HMAC-SHA1 keys by "consumer secret&token secret". */
	private static final HashMap hmSecretKeySpecs = new HashMap();

	private static final SecureRandom vRandom = new SecureRandom();

	/**
	 * Contents and connection of one request. blContents holds the body of a 2xx answer (of any
	 * answer below 400 for a POST), blErrorContents the body of a 4xx/5xx answer. isError is set only
	 * when no HTTP answer was had at all (bad URL, I/O error, time-out).
	 */
	static class CAndC
	{
		byte[] blContents;
		byte[] blErrorContents;
		HttpURLConnection hucConnection;
		int nResponseCode = -1;
		String sErrorMessage;
		boolean bError;
		final String sCharset;
		private String sContents;

		CAndC(String sCharset)
		{
			this.sCharset = sCharset;
		}

		byte[] getRawContents()
		{
			return blContents;
		}

		/**
		 * The body decoded with the charset of the request, or else the one the answer names, or
		 * else MS932.
		 */
		synchronized String getContents()
		{
			if (sContents == null && blContents != null) {
				String cs = sCharset;
				if (cs == null)
					cs = getChasetFromCAndC(this);
				if (cs == null)
					cs = "MS932";
				sContents = V2CJPConverter.createString(blContents, cs);
			}
			return sContents;
		}

		HttpURLConnection getConnection()
		{
			return hucConnection;
		}

		int getResponseCode()
		{
			return nResponseCode;
		}

		String getContentType()
		{
			return (hucConnection != null) ? hucConnection.getContentType() : null;
		}

		String getErrorMessage()
		{
			return sErrorMessage;
		}

		boolean isError()
		{
			return bError;
		}

		/**
		 * The JSON body of an error answer, or null.
		 */
		Object getErrorJSONObject()
		{
			if (blErrorContents == null)
				return null;
			try {
				return V2CJSONUtil.parse(blErrorContents);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	/**
	 * What one request sends and how its answer is taken.
	 */
	private static class Request
	{
		URL url;
		String sReferer;
		String sUserAgent;
		HashMap hmHeaders;
		String sContentType;		// expected type prefix of a GET answer, or null
		long ltLastModified;
		String sETag;
		int nRedirect;
		boolean bWrite;			// through the write proxy
		V2CProxyItem vProxyItem;
		V2CBeIDListItem vBeItem;
		String sCharset;
		byte[] blPostData;		// null for GET
		String sPostContentType;
		boolean bCheckResponse = true;
		boolean bNoDecode;		// keep a gzip body as it is
	}

	/*---------------------------------------------------------------------------*/
	// GET

	static CAndC getRawHTTPFile(String sURL, String sContentType, long ltLastModified)
	{
		return getRawHTTPFile(sURL, null, sContentType, ltLastModified, null, 0, null);
	}

	static CAndC getRawHTTPFile(String sURL, String sContentType, long ltLastModified, int nRedirect)
	{
		return getRawHTTPFile(sURL, null, sContentType, ltLastModified, null, nRedirect, null);
	}

	static CAndC getRawHTTPFile(String sURL, String sContentType, long ltLastModified, String sETag,
		int nRedirect)
	{
		return getRawHTTPFile(sURL, null, sContentType, ltLastModified, sETag, nRedirect, null);
	}

	static CAndC getRawHTTPFile(String sURL, int nRedirect, HashMap hmHeaders)
	{
		return getRawHTTPFile(sURL, null, null, 0L, null, nRedirect, hmHeaders);
	}

	static CAndC getRawHTTPFile(String sURL, String sReferer, String sContentType,
		long ltLastModified, String sETag, int nRedirect)
	{
		return getRawHTTPFile(sURL, sReferer, sContentType, ltLastModified, sETag, nRedirect, null);
	}

	/**
	 * ltLastModified and sETag make the request conditional (304 gives no contents); a "Range"
	 * entry of hmHeaders asks for part of the file (206), and then no gzip is asked for, so the
	 * offsets stay those of the file. Up to nRedirect redirections are followed.
	 */
	static CAndC getRawHTTPFile(String sURL, String sReferer, String sContentType,
		long ltLastModified, String sETag, int nRedirect, HashMap hmHeaders)
	{
		Request r = new Request();
		CAndC cac = new CAndC(null);
		if (!setURL(r, sURL, cac))
			return cac;
		r.sReferer = sReferer;
		r.sContentType = sContentType;
		r.ltLastModified = ltLastModified;
		r.sETag = sETag;
		r.nRedirect = nRedirect;
		r.hmHeaders = hmHeaders;
		return execute(r, cac);
	}

	static CAndC getHTTPFile(String sURL, String sReferer, String sCharset, String sContentType,
		long ltLastModified)
	{
		return getHTTPFile(sURL, sReferer, sCharset, sContentType, ltLastModified, 0, false);
	}

	/**
	 * Like getRawHTTPFile; getContents decodes with sCharset. bWrite sends it through the write
	 * proxy, for pages fetched while posting.
	 */
	static CAndC getHTTPFile(String sURL, String sReferer, String sCharset, String sContentType,
		long ltLastModified, int nRedirect, boolean bWrite)
	{
		Request r = new Request();
		CAndC cac = new CAndC(sCharset);
		if (!setURL(r, sURL, cac))
			return cac;
		r.sReferer = sReferer;
		r.sCharset = sCharset;
		r.sContentType = sContentType;
		r.ltLastModified = ltLastModified;
		r.nRedirect = nRedirect;
		r.bWrite = bWrite;
		return execute(r, cac);
	}

	static CAndC getHTTPFileBG(String sMessage, String sURL, String sCharset, String sContentType,
		long ltLastModified)
	{
		return getHTTPFileBG(sMessage, null, sURL, sCharset, sContentType, ltLastModified);
	}

	/**
	 * getHTTPFile on its own thread behind a progress panel. Null when the user stops it.
	 */
	static CAndC getHTTPFileBG(String sMessage, String sTitle, final String sURL,
		final String sCharset, final String sContentType, final long ltLastModified)
	{
		return runBG(sMessage, sTitle, new Task() {
			public CAndC run() { return getHTTPFile(sURL, null, sCharset, sContentType, ltLastModified); }
		});
	}

	static String getHTMLFile(String sURL)
	{
		return getHTMLFile(sURL, null, 0);
	}

	static String getHTMLFile(String sURL, String sCharset)
	{
		return getHTMLFile(sURL, sCharset, 0);
	}

	/**
	 * The page as text, or null. Without sCharset the page's own charset is used.
	 */
	static String getHTMLFile(String sURL, String sCharset, int nRedirect)
	{
		CAndC cac = getHTTPFile(sURL, null, sCharset, "text/html", 0L, nRedirect, false);
		return cac.getContents();
	}

	static CAndC getTextFile(String sURL)
	{
		return getHTTPFile(sURL, null, null, "text/plain", 0L);
	}

	static CAndC getRawTextFile(String sURL, long ltLastModified)
	{
		return getRawHTTPFile(sURL, null, "text/plain", ltLastModified, null, 0, null);
	}

	/**
	 * Any text type (text/plain, text/html, ...).
	 */
	static CAndC getGenTextFile(String sURL, String sCharset)
	{
		return getHTTPFile(sURL, null, sCharset, "text/", 0L);
	}

	/**
	 * Saves the body of a 200 answer to the file.
	 */
	static boolean saveContentsToFile(String sURL, String sReferer, File file)
	{
		CAndC cac = getRawHTTPFile(sURL, sReferer, null, 0L, null, 0, null);
		if (cac.getResponseCode() != HttpURLConnection.HTTP_OK || cac.blContents == null)
			return false;
		return V2CLocalFileHandler.saveToFile(file, cac.blContents);
	}

	/**
	 * Where the URL redirects to, or null when it does not.
	 */
	static URL getRedirectURL(URL url)
	{
		if (url == null)
			return null;
		Request r = new Request();
		r.url = url;
		CAndC cac = new CAndC(null);
		HttpURLConnection conn = null;
		try {
			conn = open(r, cac);
			int nCode = cac.nResponseCode;
			if (nCode < 300 || nCode >= 400)
				return null;
			String sLocation = conn.getHeaderField("Location");
			return (sLocation != null) ? new URL(url, sLocation) : null;
		} catch (IOException e) {
			V2CLogger.logError(url, "redirect: ", e);
			return null;
		} finally {
			// The body is not wanted.
			if (conn != null)
				conn.disconnect();
			releaseConnection(r);
		}
	}

	/**
	 * Streams the file to the downloader, which takes the headers (and unzips gzip itself). Returns
	 * an error message, or null.
	 */
	static String downloadFile(String sURL, int nRedirect, V2CDownloader vDownloader)
	{
		Request r = new Request();
		CAndC cac = new CAndC(null);
		if (!setURL(r, sURL, cac))
			return cac.sErrorMessage;
		r.nRedirect = nRedirect;
		r.bNoDecode = true;
		HttpURLConnection conn = null;
		try {
			conn = open(r, cac);
			if (!vDownloader.setHeaderFields(conn))
				return null;
			InputStream in = conn.getInputStream();
			try {
				byte[] buf = new byte[8192];
				int nTotal = 0, n;
				while ((n = in.read(buf)) >= 0) {
					if (Thread.currentThread().isInterrupted())
						return null;
					nTotal += n;
					if (n > 0 && !vDownloader.appendBytes(buf, n, nTotal))
						return null;
				}
			} finally {
				in.close();
			}
			return null;
		} catch (IOException e) {
			V2CLogger.logError(r.url, "download: ", e);
			return Thread.currentThread().isInterrupted() ? null : getMessage(e);
		} finally {
			releaseConnection(r);
		}
	}

	/**
	 * Fetches an image for the link into os (and the SHA-1), reporting the headers and the
	 * progress to the link. Any body is written, so a page given instead of an image can be read
	 * back; true only when it is an image: by its type, or by its first bytes when the URL looks
	 * like an image (bHintImageExt).
	 */
	static boolean getImageFile(URL url, String sReferer, String sUserAgent, OutputStream os,
		V2CLink vLink, V2CSHA1Value vSHA1Value, HashMap hmRequestProperties, boolean bForce,
		boolean bHintImageExt, int nRedirect)
	{
		if (url == null)
			return false;
		Request r = new Request();
		r.url = url;
		r.sReferer = sReferer;
		r.sUserAgent = sUserAgent;
		r.hmHeaders = hmRequestProperties;
		r.nRedirect = nRedirect;
		CAndC cac = new CAndC(null);
		HttpURLConnection conn = null;
		try {
			conn = open(r, cac);
			vLink.setFields(conn);
			if (cac.nResponseCode != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = getInputStream(conn, false);
			byte[] blHead = new byte[12];
			int nHead = 0;
			try {
				byte[] buf = new byte[8192];
				int nTotal = 0, n;
				while ((n = in.read(buf)) >= 0) {
					if (Thread.currentThread().isInterrupted())
						return false;
					if (n == 0)
						continue;
					if (nHead < blHead.length) {
						int k = Math.min(n, blHead.length - nHead);
						System.arraycopy(buf, 0, blHead, nHead, k);
						nHead += k;
					}
					nTotal += n;
					os.write(buf, 0, n);
					vSHA1Value.update(buf, 0, n);
					if (!vLink.setDownloadedLength(nTotal, bForce))
						return false;
				}
			} finally {
				in.close();
			}
			os.flush();
			int nExt = V2CLink.checkImageExt(blHead, nHead);
			if (!vLink.isDisplayableImage() && !(bHintImageExt && nExt > 1))
				return false;
			vLink.nImageExt = (byte) nExt;
			return true;
		} catch (IOException e) {
			vLink.setError(e);
			V2CLogger.logError(url, "image: ", e);
			return false;
		} finally {
			releaseConnection(r);
		}
	}

	/*---------------------------------------------------------------------------*/
	// POST

	static CAndC postMessage(URL url, String sReferer, String sData, String sCharset)
	{
		return postMessage(url, sReferer, sData, null, null, sCharset, true);
	}

	/**
	 * bCheckResponse false takes the body of a 4xx/5xx answer as the contents too.
	 */
	static CAndC postMessage(URL url, String sReferer, String sData, V2CProxyItem vProxyItem,
		String sCharset, boolean bCheckResponse)
	{
		return postMessage(url, sReferer, sData, null, vProxyItem, sCharset, bCheckResponse);
	}

	/**
	 * With a Be item its DMDM / MDMD go with the cookies.
	 */
	static CAndC postMessage(URL url, String sReferer, String sData, V2CBeIDListItem vBeItem,
		V2CProxyItem vProxyItem, String sCharset)
	{
		return postMessage(url, sReferer, sData, vBeItem, vProxyItem, sCharset, true);
	}

	/**
	 * A signed API post: the headers are sent as given, the answer is UTF-8.
	 */
	static CAndC postMessage(String sURL, HashMap hmHeaders, String sData)
	{
		Request r = new Request();
		CAndC cac = new CAndC("UTF-8");
		if (!setURL(r, sURL, cac))
			return cac;
		r.hmHeaders = hmHeaders;
		r.sCharset = "UTF-8";
		r.bWrite = true;
		r.blPostData = V2CJPConverter.getBytes(sData, "UTF-8");
		r.sPostContentType = "application/x-www-form-urlencoded";
		return execute(r, cac);
	}

	private static CAndC postMessage(URL url, String sReferer, String sData,
		V2CBeIDListItem vBeItem, V2CProxyItem vProxyItem, String sCharset, boolean bCheckResponse)
	{
		Request r = new Request();
		r.url = url;
		r.sReferer = sReferer;
		r.vBeItem = vBeItem;
		r.vProxyItem = vProxyItem;
		r.bWrite = true;
		r.sCharset = sCharset;
		r.bCheckResponse = bCheckResponse;
		r.blPostData = V2CJPConverter.getBytes(sData, sCharset);
		r.sPostContentType = "application/x-www-form-urlencoded";
		return execute(r, new CAndC(sCharset));
	}

	static CAndC postMultiPartMessage(URL url, String sReferer, String sBoundary, byte[] blContent,
		V2CProxyItem vProxyItem, String sCharset)
	{
		Request r = new Request();
		r.url = url;
		r.sReferer = sReferer;
		r.vProxyItem = vProxyItem;
		r.bWrite = true;
		r.sCharset = sCharset;
		r.blPostData = blContent;
		r.sPostContentType = "multipart/form-data; boundary=" + sBoundary;
		return execute(r, new CAndC(sCharset));
	}

	static CAndC postMultiPartMessage(String sURL, HashMap hmHeaders, String sBoundary,
		byte[] blContent)
	{
		Request r = new Request();
		CAndC cac = new CAndC("UTF-8");
		if (!setURL(r, sURL, cac))
			return cac;
		r.hmHeaders = hmHeaders;
		r.bWrite = true;
		r.sCharset = "UTF-8";
		r.blPostData = blContent;
		r.sPostContentType = "multipart/form-data; boundary=" + sBoundary;
		return execute(r, cac);
	}

	/**
	 * A boundary found in none of the values nor in the file bytes, or null.
	 */
	static String getMultiPartBoundary(String[] slValues, byte[] blFile)
	{
		for (int nTry = 0; nTry < 10; nTry++) {
			StringBuffer sb = new StringBuffer("----------V2C");
			for (int i = 0; i < 16; i++)
				sb.append(Character.forDigit(vRandom.nextInt(16), 16));
			String sBoundary = sb.toString();
			boolean bFound = false;
			for (int i = 0; slValues != null && i < slValues.length && !bFound; i++)
				bFound = slValues[i] != null && slValues[i].indexOf(sBoundary) >= 0;
			if (!bFound && blFile != null)
				bFound = indexOf(blFile, sBoundary.getBytes(Charset.forName("ISO-8859-1"))) >= 0;
			if (!bFound)
				return sBoundary;
		}
		return null;
	}

	static CAndC postForm(String sURL, String sReferer, String sData, String sCharset)
	{
		return postForm(sURL, sReferer, sData, sCharset, null, true, null);
	}

	/**
	 * sContentType null sends the data as a urlencoded form.
	 */
	static CAndC postForm(String sURL, String sReferer, String sData, String sCharset,
		String sContentType, boolean bCheckResponse, V2CProxyItem vProxyItem)
	{
		Request r = new Request();
		CAndC cac = new CAndC(sCharset);
		if (!setURL(r, sURL, cac))
			return cac;
		r.sReferer = sReferer;
		r.vProxyItem = vProxyItem;
		r.bWrite = true;
		r.sCharset = sCharset;
		r.bCheckResponse = bCheckResponse;
		r.blPostData = V2CJPConverter.getBytes(sData, sCharset);
		r.sPostContentType = (sContentType != null) ? sContentType : "application/x-www-form-urlencoded";
		return execute(r, cac);
	}

	static CAndC postFormBG(String sMessage, String sTitle, final String sURL,
		final String sReferer, final String sData, final String sCharset)
	{
		return runBG(sMessage, sTitle, new Task() {
			public CAndC run() { return postForm(sURL, sReferer, sData, sCharset); }
		});
	}

	/*---------------------------------------------------------------------------*/
	// ● login

	/**
	 * Posts ID and password to the login server the 2ch settings name and reads its answer,
	 * "SESSION-ID=..."; only a session it returns logs in. bAutoLogin marks a background login.
	 */
	static boolean login2ch(String sID, String sPW, V2CProgressPanel vProgressPanel,
		boolean bAutoLogin)
	{
		URL url = V2C2chBBS.getLoginServerURL();
		if (url == null || sID == null || sID.length() == 0) {
			V2C2chBBS.maruLoginFailed(bAutoLogin);
			return false;
		}
		Request r = new Request();
		r.url = url;
		r.sUserAgent = "DOLIB/1.00";
		r.hmHeaders = new HashMap();
		r.hmHeaders.put("X-2ch-UA", getV2CUAName());
		r.bWrite = true;
		r.sCharset = "UTF-8";
		r.blPostData = V2CJPConverter.getBytes("ID=" + V2CJPConverter.urlEncode(sID, "UTF-8")
			+ "&PW=" + V2CJPConverter.urlEncode(sPW, "UTF-8"), "UTF-8");
		r.sPostContentType = "application/x-www-form-urlencoded";
		CAndC cac = execute(r, new CAndC("UTF-8"));
		if (Thread.currentThread().isInterrupted())
			return false;
		String s = cac.getContents();
		String sSession = null;
		if (s != null) {
			s = s.trim();
			if (s.startsWith("SESSION-ID=")) {
				sSession = s.substring(11);
				int n = sSession.indexOf('\n');
				if (n >= 0)
					sSession = sSession.substring(0, n).trim();
				if (sSession.length() == 0 || sSession.startsWith("ERROR"))
					sSession = null;
			}
		}
		if (sSession == null) {
			V2CLogger.logWarning(url, "login: " + (s != null ? s : cac.getErrorMessage()));
			V2C2chBBS.maruLoginFailed(bAutoLogin);
			return false;
		}
		V2C2chBBS.setMaruSessionID(sSession, bAutoLogin);
		return true;
	}

	/*---------------------------------------------------------------------------*/
	// settings and state

	static String getV2CUAName()
	{
		return "V2C/" + V2CReleaseInfo.getVersion();
	}

	private static String getDefaultUserAgent()
	{
		return "Monazilla/1.00 (" + getV2CUAName() + ")";
	}

	static boolean isLocalURL(String sURL)
	{
		return sURL != null && sURL.startsWith("http://localboard/");
	}

	static boolean isPolipoUsed()
	{
		return bPolipoUsed;
	}

	/**
	 * Parallel connections for list updates, as many as the JRE keeps alive per host.
	 */
	static int getMaxConnectionNumber()
	{
		return Math.max(1, Integer.getInteger("http.maxConnections", 5).intValue());
	}

	/**
	 * Closes the connection the thread has open, so a thread stopped while it waits for the
	 * network ends at once.
	 */
	static void threadInterrupted(Thread thread)
	{
		HttpURLConnection conn;
		synchronized (hmConnections) {
			conn = (HttpURLConnection) hmConnections.get(thread);
		}
		if (conn != null)
			conn.disconnect();
	}

	private static synchronized void restoreTimeoutValues()
	{
		if (bTimeoutRestored)
			return;
		V2CProperty prop = V2CApp.getUserProperty();
		if (prop == null)
			return;
		bTimeoutRestored = true;
		nConnectTimeout = Math.max(0, prop.getInt(sConnectTimeoutKey));
		nReadTimeout = Math.max(0, prop.getInt(sReadTimeoutKey));
	}

	/**
	 * Shows the stored time-outs; an unset one is shown unchecked with a usual value.
	 */
	static void getTimeoutValues(V2CHttpTimeoutSettingPanel vPanel)
	{
		restoreTimeoutValues();
		int c = nConnectTimeout, r = nReadTimeout;
		vPanel.setTimeoutValues(c > 0 ? c : 30, c > 0, r > 0 ? r : 60, r > 0);
	}

	/**
	 * Seconds; 0 for none.
	 */
	static synchronized void setTimeoutValues(int nConnect, int nRead)
	{
		nConnectTimeout = Math.max(0, nConnect);
		nReadTimeout = Math.max(0, nRead);
		bTimeoutRestored = true;
		V2CProperty prop = V2CApp.getUserProperty();
		if (prop == null)
			return;
		if (nConnectTimeout > 0)
			prop.putInt(sConnectTimeoutKey, nConnectTimeout);
		else
			prop.remove(sConnectTimeoutKey);
		if (nReadTimeout > 0)
			prop.putInt(sReadTimeoutKey, nReadTimeout);
		else
			prop.remove(sReadTimeoutKey);
	}

	/**
	 * The charset named by a Content-Type value ("text/html; charset=x") or by a bare charset
	 * value, as Java knows it; Shift_JIS spellings give MS932. Null if none or unknown.
	 */
	static String getCharsetFromString(String s)
	{
		if (s == null)
			return null;
		int n = s.toLowerCase().indexOf("charset=");
		if (n >= 0)
			s = s.substring(n + 8);
		else if (s.indexOf('/') >= 0 || s.indexOf(';') >= 0)
			return null;
		s = s.trim();
		while (s.startsWith("\"") || s.startsWith("'"))
			s = s.substring(1);
		int e = 0;
		while (e < s.length() && " \t\"';/>,".indexOf(s.charAt(e)) < 0)
			e++;
		s = s.substring(0, e);
		if (s.length() == 0)
			return null;
		if (V2CJPConverter.isMS932(s) || s.equalsIgnoreCase("shift-jis") || s.equalsIgnoreCase("cp932"))
			return "MS932";
		if (V2CJPConverter.isEUCJP(s))
			return "EUC-JP";
		try {
			return Charset.isSupported(s) ? Charset.forName(s).name() : null;
		} catch (Exception ex) {
			return null;
		}
	}

	static String getChasetFromCAndC(CAndC cac)
	{
		return V2CMODHttpUtil.getCharsetFromCAndC(cac);
	}

	/*---------------------------------------------------------------------------*/
	// OAuth 1.0a

	/**
	 * RFC 3986 percent-encoding of the UTF-8 bytes; only "A-Za-z0-9-._~" stay.
	 */
	static String oauthURLEncode(String s)
	{
		if (s == null)
			return "";
		byte[] bl = s.getBytes(Charset.forName("UTF-8"));
		StringBuffer sb = new StringBuffer(bl.length * 3);
		for (int i = 0; i < bl.length; i++) {
			int b = bl[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
				|| b == '-' || b == '.' || b == '_' || b == '~') {
				sb.append((char) b);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
					.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
			}
		}
		return sb.toString();
	}

	/**
	 * "k=v&k=v" of the parameters (values already encoded) in key order, or null if none.
	 */
	static String constructQuery(HashMap hmParams)
	{
		if (hmParams == null || hmParams.size() == 0)
			return null;
		StringBuffer sb = new StringBuffer();
		Iterator it = new TreeMap(hmParams).entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (sb.length() > 0)
				sb.append('&');
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * Prepares the signing key for a token secret.
	 */
	static void addSecretKeySpec(String sTokenSecret)
	{
		getSecretKeySpec(sTokenSecret);
	}

	private static SecretKeySpec getSecretKeySpec(String sTokenSecret)
	{
		String sConsumerSecret = V2CTwitterBBS.sOAuthConsumerSecret;
		if (sConsumerSecret == null)
			return null;
		String sKey = oauthURLEncode(sConsumerSecret) + '&' + oauthURLEncode(sTokenSecret);
		synchronized (hmSecretKeySpecs) {
			SecretKeySpec key = (SecretKeySpec) hmSecretKeySpecs.get(sKey);
			if (key == null) {
				key = new SecretKeySpec(sKey.getBytes(Charset.forName("UTF-8")), "HmacSHA1");
				hmSecretKeySpecs.put(sKey, key);
			}
			return key;
		}
	}

	static String createOAuthHeader(V2CTwitterUser vUser, boolean bPost, String sURL,
		HashMap hmParams)
	{
		return createOAuthHeader(vUser.getOAuthAccessToken(), vUser.getOAuthAccessTokenSecret(),
			bPost, sURL, hmParams);
	}

	/**
	 * The "OAuth ..." Authorization value, HMAC-SHA1 signed over the method, the URL and every
	 * parameter (those of hmParams and of the URL's query are taken as already encoded). A null
	 * token signs without one. Null when no consumer key is set.
	 */
	static String createOAuthHeader(String sToken, String sTokenSecret, boolean bPost, String sURL,
		HashMap hmParams)
	{
		String sConsumerKey = V2CTwitterBBS.sOAuthConsumerKey;
		SecretKeySpec key = getSecretKeySpec(sTokenSecret);
		if (sConsumerKey == null || key == null || sURL == null)
			return null;
		TreeMap tmOAuth = new TreeMap();
		tmOAuth.put("oauth_consumer_key", oauthURLEncode(sConsumerKey));
		StringBuffer sbNonce = new StringBuffer();
		for (int i = 0; i < 32; i++)
			sbNonce.append(Character.forDigit(vRandom.nextInt(16), 16));
		tmOAuth.put("oauth_nonce", sbNonce.toString());
		tmOAuth.put("oauth_signature_method", "HMAC-SHA1");
		tmOAuth.put("oauth_timestamp",
			String.valueOf((System.currentTimeMillis() + ltOAuthTimeOffset) / 1000L));
		if (sToken != null)
			tmOAuth.put("oauth_token", oauthURLEncode(sToken));
		tmOAuth.put("oauth_version", "1.0");

		ArrayList alParams = new ArrayList();
		Iterator it = tmOAuth.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			alParams.add(e.getKey() + "=" + e.getValue());
		}
		if (hmParams != null) {
			it = hmParams.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				alParams.add(e.getKey() + "=" + (e.getValue() != null ? e.getValue() : ""));
			}
		}
		String sBaseURL = sURL;
		int nQuery = sURL.indexOf('?');
		if (nQuery >= 0) {
			sBaseURL = sURL.substring(0, nQuery);
			String[] sl = sURL.substring(nQuery + 1).split("&");
			for (int i = 0; i < sl.length; i++) {
				if (sl[i].length() > 0)
					alParams.add(sl[i].indexOf('=') >= 0 ? sl[i] : sl[i] + "=");
			}
		}
		// By key, then by value ("a=2" before "a1=1" before "b=1").
		java.util.Collections.sort(alParams, new java.util.Comparator() {
			public int compare(Object o1, Object o2)
			{
				String s1 = (String) o1, s2 = (String) o2;
				int n1 = s1.indexOf('='), n2 = s2.indexOf('=');
				int c = s1.substring(0, n1).compareTo(s2.substring(0, n2));
				return (c != 0) ? c : s1.substring(n1 + 1).compareTo(s2.substring(n2 + 1));
			}
		});
		StringBuffer sbParams = new StringBuffer();
		for (int i = 0; i < alParams.size(); i++) {
			if (i > 0)
				sbParams.append('&');
			sbParams.append(alParams.get(i));
		}
		String sBase = (bPost ? "POST" : "GET") + '&' + oauthURLEncode(normalizeURL(sBaseURL))
			+ '&' + oauthURLEncode(sbParams.toString());
		String sSignature;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			sSignature = Base64.getEncoder().encodeToString(
				mac.doFinal(sBase.getBytes(Charset.forName("UTF-8"))));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		tmOAuth.put("oauth_signature", oauthURLEncode(sSignature));
		StringBuffer sb = new StringBuffer("OAuth ");
		it = tmOAuth.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (sb.length() > 6)
				sb.append(", ");
			sb.append(e.getKey()).append("=\"").append(e.getValue()).append('"');
		}
		return sb.toString();
	}

	/**
	 * Scheme and host in lower case, the port only when it is not the scheme's default.
	 */
	private static String normalizeURL(String sURL)
	{
		try {
			URL url = new URL(sURL);
			String sScheme = url.getProtocol().toLowerCase();
			int nPort = url.getPort();
			boolean bDefault = nPort < 0 || (sScheme.equals("http") && nPort == 80)
				|| (sScheme.equals("https") && nPort == 443);
			return sScheme + "://" + url.getHost().toLowerCase() + (bDefault ? "" : ":" + nPort)
				+ url.getPath();
		} catch (MalformedURLException e) {
			return sURL;
		}
	}

	/**
	 * Takes the server clock from the Date of the answer (against the middle of the request), so
	 * oauth_timestamp follows the server even when the local clock is off.
	 */
	static void checkOAuthTimeOffset(CAndC cac, long ltBefore, long ltAfter)
	{
		if (cac == null || cac.hucConnection == null)
			return;
		long ltDate = cac.hucConnection.getDate();
		if (ltDate > 0)
			ltOAuthTimeOffset = ltDate - (ltBefore + ltAfter) / 2;
	}

	/**
	 * Connects the user's stream (the filter stream with its "follow" parameters) under the API
	 * prefix and hands every chunk to the stream object. Returns one of its RET_ codes, or the
	 * HTTP code of a refused connection.
	 */
	static int connectTwitterStream(V2CTwitterUserStream vStream, HashMap hmPostParameters)
	{
		if (!V2CMain.isOnlineMode())
			return V2CTwitterUserStream.RET_OFFLINE;
		boolean bFilter = vStream.isFilterStream();
		String sURL = V2CTwitterBBS.getAPIPrefix() + (bFilter ? "statuses/filter.json" : "user.json");
		String sAuth = createOAuthHeader(vStream.vTwitterUser, bFilter, sURL, hmPostParameters);
		if (sAuth == null)
			return V2CTwitterUserStream.RET_DISCONNECT;
		Request r = new Request();
		CAndC cac = new CAndC("UTF-8");
		if (!setURL(r, sURL, cac))
			return V2CTwitterUserStream.RET_DISCONNECT;
		r.hmHeaders = new HashMap();
		r.hmHeaders.put("Authorization", sAuth);
		if (bFilter) {
			String sData = constructQuery(hmPostParameters);
			r.blPostData = V2CJPConverter.getBytes(sData != null ? sData : "", "UTF-8");
			r.sPostContentType = "application/x-www-form-urlencoded";
		}
		HttpURLConnection conn = null;
		try {
			conn = open(r, cac);
			if (cac.nResponseCode != HttpURLConnection.HTTP_OK)
				return cac.nResponseCode;
			InputStream in = getInputStream(conn, r.bNoDecode);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) >= 0) {
					if (Thread.currentThread().isInterrupted())
						return V2CTwitterUserStream.RET_INTERRUPT;
					if (n > 0 && !vStream.newStreamData(buf, n))
						return V2CTwitterUserStream.RET_DISCONNECT;
					if (vStream.disconnectReceived())
						return V2CTwitterUserStream.RET_DISCONNECT;
				}
			} finally {
				in.close();
			}
			return V2CTwitterUserStream.RET_NORMAL;
		} catch (SocketTimeoutException e) {
			vStream.notifySocketTimeout();
			return V2CTwitterUserStream.RET_DISCONNECT;
		} catch (SSLException e) {
			V2CLogger.logError(r.url, "stream: ", e);
			return V2CTwitterUserStream.RET_SSLERROR;
		} catch (IOException e) {
			if (Thread.currentThread().isInterrupted())
				return V2CTwitterUserStream.RET_INTERRUPT;
			V2CLogger.logError(r.url, "stream: ", e);
			return V2CTwitterUserStream.RET_DISCONNECT;
		} finally {
			releaseConnection(r);
		}
	}

	/*---------------------------------------------------------------------------*/
	// connection

	private static boolean setURL(Request r, String sURL, CAndC cac)
	{
		try {
			r.url = new URL(sURL);
			return true;
		} catch (MalformedURLException e) {
			cac.bError = true;
			cac.sErrorMessage = getMessage(e);
			return false;
		}
	}

	private static String getMessage(Exception e)
	{
		String s = e.getMessage();
		return (s != null) ? e.getClass().getSimpleName() + ": " + s : e.getClass().getSimpleName();
	}

	/**
	 * Sends the request and reads its answer into cac.
	 */
	private static CAndC execute(Request r, CAndC cac)
	{
		HttpURLConnection conn = null;
		try {
			conn = open(r, cac);
			int nCode = cac.nResponseCode;
			if (nCode >= 400) {
				cac.blErrorContents = readAll(getErrorStream(conn, r.bNoDecode));
				cac.sErrorMessage = nCode + " " + conn.getResponseMessage();
				if (!r.bCheckResponse)
					cac.blContents = cac.blErrorContents;
			} else if (nCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// nothing new
			} else if ((r.blPostData != null) || (nCode >= 200 && nCode < 300)) {
				String sType = conn.getContentType();
				if (r.blPostData == null && r.sContentType != null
					&& (sType == null || !sType.toLowerCase().startsWith(r.sContentType.toLowerCase()))) {
					cac.sErrorMessage = "Content-Type: " + sType;
				} else {
					cac.blContents = readAll(getInputStream(conn, r.bNoDecode));
				}
			} else {
				cac.sErrorMessage = nCode + " " + conn.getResponseMessage();
			}
		} catch (IOException e) {
			cac.bError = true;
			cac.sErrorMessage = getMessage(e);
			V2CLogger.logError(r.url, "", e);
		} finally {
			releaseConnection(r);
		}
		return cac;
	}

	/**
	 * Connects, sends, and follows up to r.nRedirect redirections; returns the connection of the
	 * last answer with cac's connection and code set. r.url ends as the URL answered.
	 */
	private static HttpURLConnection open(Request r, CAndC cac) throws IOException
	{
		restoreTimeoutValues();
		int nRedirect = r.nRedirect;
		String sReferer = r.sReferer;
		for (;;) {
			HttpURLConnection conn = r.bWrite
				? V2CProxySetting.openWriteConnection(r.url, r.vProxyItem)
				: V2CProxySetting.openReadConnection(r.url);
			if (conn == null)
				throw new IOException("not an HTTP URL: " + r.url);
			synchronized (hmConnections) {
				hmConnections.put(Thread.currentThread(), conn);
			}
			try {
				setRequestHeaders(conn, r, sReferer);
				// The log shows the request without its credentials.
				HashMap tmRequest = new HashMap(conn.getRequestProperties());
				tmRequest.remove("Cookie");
				tmRequest.remove("Authorization");
				V2CLogger.logHTTPHeaderFields(r.url,
					(r.blPostData != null ? "POST " : "GET ") + r.url.getFile() + " ", tmRequest);
				if (r.blPostData != null) {
					conn.setDoOutput(true);
					conn.setFixedLengthStreamingMode(r.blPostData.length);
					OutputStream os = conn.getOutputStream();
					try {
						os.write(r.blPostData);
					} finally {
						os.close();
					}
				}
				int nCode = conn.getResponseCode();
				V2CLogger.logHTTPHeaderFields(r.url, "", conn.getHeaderFields());
				V2CCheckAndShow4xxError.exec(r.blPostData != null ? "POST" : "GET", r.url, nCode);
				takeCookies(conn, r.url);
				String sVia = conn.getHeaderField("Via");
				if (sVia != null && sVia.toLowerCase().indexOf("polipo") >= 0)
					bPolipoUsed = true;
				cac.hucConnection = conn;
				cac.nResponseCode = nCode;
				String sLocation;
				if (nRedirect > 0 && nCode >= 300 && nCode < 400 && nCode != 304
					&& (sLocation = conn.getHeaderField("Location")) != null) {
					URL urlNext = new URL(r.url, sLocation);
					readAll(conn.getInputStream());
					nRedirect--;
					sReferer = r.sReferer;
					// 303, and 301/302 of a POST, go on as GET, as browsers do.
					if (r.blPostData != null && nCode != 307 && nCode != 308) {
						r.blPostData = null;
						r.sPostContentType = null;
					}
					releaseConnection(r);
					r.url = urlNext;
					continue;
				}
				return conn;
			} catch (IOException e) {
				conn.disconnect();
				throw e;
			}
		}
	}

	private static void setRequestHeaders(HttpURLConnection conn, Request r, String sReferer)
	{
		if (nConnectTimeout > 0)
			conn.setConnectTimeout(nConnectTimeout * 1000);
		if (nReadTimeout > 0)
			conn.setReadTimeout(nReadTimeout * 1000);
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("User-Agent",
			(r.sUserAgent != null) ? r.sUserAgent : getDefaultUserAgent());
		HashMap hm = r.hmHeaders;
		boolean bRange = hm != null && hm.containsKey("Range");
		if (!bRange)
			conn.setRequestProperty("Accept-Encoding", "gzip");
		if (sReferer != null)
			conn.setRequestProperty("Referer", sReferer);
		if (r.ltLastModified > 0)
			conn.setIfModifiedSince(r.ltLastModified);
		if (r.sETag != null && r.sETag.length() > 0)
			conn.setRequestProperty("If-None-Match", r.sETag);
		if (hm == null || !hm.containsKey("Cookie")) {
			String sCookie = V2CCookie.getCookie(r.url, r.vBeItem);
			if (sCookie != null)
				conn.setRequestProperty("Cookie", sCookie);
		}
		if (r.sPostContentType != null)
			conn.setRequestProperty("Content-Type", r.sPostContentType);
		if (hm != null) {
			Iterator it = hm.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getKey() != null && e.getValue() != null)
					conn.setRequestProperty(e.getKey().toString(), e.getValue().toString());
			}
		}
	}

	private static void takeCookies(HttpURLConnection conn, URL url)
	{
		Map mHeaders = conn.getHeaderFields();
		Iterator it = mHeaders.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getKey() == null || !"Set-Cookie".equalsIgnoreCase(e.getKey().toString()))
				continue;
			List l = (List) e.getValue();
			for (int i = 0; i < l.size(); i++)
				V2CCookie.addCookie((String) l.get(i), url);
		}
	}

	private static void releaseConnection(Request r)
	{
		synchronized (hmConnections) {
			hmConnections.remove(Thread.currentThread());
		}
		if (r.bWrite)
			V2CProxySetting.resetWriteProxy();
		else
			V2CProxySetting.resetReadProxy();
	}

	private static InputStream getInputStream(HttpURLConnection conn, boolean bNoDecode)
		throws IOException
	{
		InputStream in = conn.getInputStream();
		if (!bNoDecode && "gzip".equalsIgnoreCase(conn.getContentEncoding()))
			in = new GZIPInputStream(in);
		return in;
	}

	private static InputStream getErrorStream(HttpURLConnection conn, boolean bNoDecode)
		throws IOException
	{
		InputStream in = conn.getErrorStream();
		if (in != null && !bNoDecode && "gzip".equalsIgnoreCase(conn.getContentEncoding()))
			in = new GZIPInputStream(in);
		return in;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) >= 0) {
				if (Thread.currentThread().isInterrupted())
					throw new IOException("interrupted");
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	private static int indexOf(byte[] bl, byte[] blPattern)
	{
		outer: for (int i = 0; i + blPattern.length <= bl.length; i++) {
			for (int j = 0; j < blPattern.length; j++) {
				if (bl[i + j] != blPattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	private interface Task
	{
		CAndC run();
	}

	/**
	 * Runs the task on its own thread while a progress panel is shown; null if the user stops it.
	 */
	private static CAndC runBG(String sMessage, String sTitle, final Task task)
	{
		final CAndC[] result = new CAndC[1];
		final V2CProgressPanel vpp = new V2CProgressPanel(sMessage, sTitle);
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				try {
					result[0] = task.run();
				} finally {
					vpp.hidePanel();
				}
			}
		});
		thread.start();
		if (!vpp.showPanel()) {
			thread.interrupt();
			threadInterrupted(thread);
			return null;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			thread.interrupt();
			threadInterrupted(thread);
			Thread.currentThread().interrupt();
			return null;
		}
		return result[0];
	}
}
