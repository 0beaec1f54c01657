/*
 * Represents one RSS feed, keyed by URL: it downloads the feed over HTTP, stores the bytes in a
 * numbered local cache file, and parses RSS 0.91, 2.0 or RDF-rooted 1.0 feeds into row arrays for
 * display. All items share a static URL-to-item map and a slot list indexed by number, and each
 * slot number names an item's cache, property and last-link files. The slot list is persisted to
 * url2num.txt through a class state saver. restoreURL2Num only numbers URLs already in the map, so
 * items must be constructed before it runs. getAndParse fetches the feed, strips a UTF-8 BOM,
 * writes the cache, parses it, then records the item links so the next parse can flag unseen links
 * as new.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.Icon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class V2CRSSItem implements V2CPropertyOwner {
	/**
	 * Keys under which extractChannelProperty stores the HTTP Date and Last-Modified times;
	 * getDate reads them back when the in-memory values are still 0.
	 */
	static final String sHTTPDateKey  = "HTTP.Date";
	static final String sHTTPLastModifiedKey = "HTTP.LastModified";

	static final String sURL2NumFileName = "url2num.txt";

	/**
	 * Formats each entry's date into the fourth column of a parsed row, at minute precision with
	 * the year first.
	 */
	static SimpleDateFormat dfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	/**
	 * Maps feed URL to item and is filled by the constructor, so a later item with the same URL
	 * replaces the earlier one here.
	 */
	static HashMap       hmRSSItems   = new HashMap();
	/**
	 * Index is the slot number; a null element marks a free slot.
	 */
	static ArrayList     alNum2URL    = new ArrayList(100);

	/**
	 * requestSave is called whenever a slot is taken or freed; doSaveState then rewrites the whole
	 * url2num file from alNum2URL.
	 */
	static ClassStateSaver classStateSaver = new ClassStateSaver(600);

	static class ClassStateSaver extends V2CClassStateSaver {
		ClassStateSaver(int n) { super(n); }
		public void doSaveState() { V2CRSSItem.saveURL2Num(); }
	}


	static Icon icRSSItem = V2CSwingUtil.getItemIcon("RSSItem");


	static Icon getIcon() { return(icRSSItem); }

	static V2CRSSItem getRSSItem(String sURL) {
		return((V2CRSSItem)hmRSSItems.get(sURL));
	}

	/**
	 * Reads "number,URL" lines and skips blank lines, lines starting with '#', lines without a
	 * comma, numbers that are negative or not numeric, and URLs not in hmRSSItems. The split limit
	 * of 2 keeps later commas in the URL, so "3,u,v" gives number 3 and URL "u,v".
	 */
	static void restoreURL2Num() {
		BufferedReader brURL2Num =
								V2CLocalFileHandler.getRSSReader(sURL2NumFileName);
		if (brURL2Num == null) { return; }
		try {
			String sLine;
			int    nNum;
			V2CRSSItem  rssitem;
			while ((sLine = brURL2Num.readLine()) != null) {
				if (sLine.length() == 0 || sLine.charAt(0) == '#') { continue; }

				String[] map = sLine.split(",", 2);
				if (map.length != 2) { continue; }

				nNum = -1;
				try { nNum = Integer.parseInt(map[0]); }
				catch (NumberFormatException nfe) { }
				if (nNum < 0) { continue; }

				rssitem = (V2CRSSItem)hmRSSItems.get(map[1]);
				if (rssitem == null) { continue; }

				rssitem.setNumber(nNum);

				// Pads the list to 2*(nNum+1) entries so index nNum exists; for example, number 5
				// on an empty list gives 12 null slots.
				if (alNum2URL.size() <= nNum) {
					int n = 2 * (nNum + 1);
					for (int i = alNum2URL.size(); i < n; i++) {
						alNum2URL.add(null);
					}
				}

				// When a number appears on two lines, only the first URL is stored in the slot.
				if (alNum2URL.get(nNum) == null) {
					alNum2URL.set(nNum, rssitem);
				}
			}
		} catch (IOException ioe) { }
		finally { try { brURL2Num.close(); } catch (IOException ioe) { } }
	}

	/**
	 * Writes one "index,URL" line for each occupied slot, in index order, which is the format
	 * restoreURL2Num reads; IO errors are swallowed and the writer is still closed.
	 */
	static void saveURL2Num() {
		BufferedWriter bwURL2Num =
							V2CLocalFileHandler.getRSSWriter(sURL2NumFileName);
		if (bwURL2Num == null) { return; }

		try {
			V2CRSSItem  rssitem;
			for (int i = 0, n = alNum2URL.size(); i < n; i++) {
				rssitem = (V2CRSSItem)alNum2URL.get(i);
				if (rssitem == null) { continue; }
				bwURL2Num.write(String.valueOf(i));
				bwURL2Num.write(',');
				bwURL2Num.write(rssitem.sURL);
				bwURL2Num.newLine();
			}
		} catch (IOException ioe) { }
		finally { try { bwURL2Num.close(); } catch (IOException ioe) { } }
	}


	String         sURL;
	String         sName;

	/**
	 * Slot number: -1 until getUnusedNumber or restoreURL2Num sets it.
	 */
	int            nNum;
	/**
	 * Cached result of localCacheFile.
	 */
	File           fLocalCache;

	/**
	 * Header times in milliseconds; 0 in lDate makes getDate reload both values from the property
	 * file.
	 */
	long           lDate;
	long           lLastModified;
	/**
	 * Links from the last saved fetch; parseRSS10 marks each entry whose link is not in this set
	 * as new.
	 */
	HashSet        hsLastLinks   = new HashSet();
	boolean        bLastLinkLoaded;

	V2CProperty       vpProperty;


	/**
	 * Registers the item in the URL map right away, but takes no slot until one of its files is
	 * first needed.
	 */
	public V2CRSSItem(String sName, String sURL) {
		this.sName      = sName;
		this.sURL       = sURL;
		this.nNum       = -1;
		hmRSSItems.put(sURL, this);
	}

	/**
	 * Takes the lowest free slot. If none is free, it pads the list to 2*(n+1) and takes index n:
	 * with 3 full slots, the list grows to 8 and the item gets 3. Only in that growth case is
	 * fLocalCache set and any files left at the new number deleted.
	 */
	void getUnusedNumber() {
		if (nNum >= 0) { return; }   //already has a number

		// A new number is saved so that its files map back to this URL after a restart.
		classStateSaver.requestSave();

		int n = alNum2URL.size();
		for (int i = 0; i < n; i++) {
			if (alNum2URL.get(i) == null) {
				nNum = i;
				alNum2URL.set(i, this);
				return;
			}
		}

		int nEnd = 2 * (n + 1);
		for (int i = n; i < nEnd; i++) { alNum2URL.add(null); }
		nNum = n;
		alNum2URL.set(nNum, this);

		fLocalCache = V2CLocalFileHandler.getRSSCacheFile(nNum);
		fLocalCache.delete();
		V2CLocalFileHandler.getRSSPropertyFile(nNum).delete();
		V2CLocalFileHandler.getRSSLastLinkFile(nNum).delete();
	}

	void setNumber(int n) {
		nNum = n;
	}

	/**
	 * Frees the item's slot. A freed slot is reused without clearing, so its files are deleted
	 * here.
	 */
	static void removeItem(V2CRSSItem item) {
		// Removes the map entry only if it still points to this item, so a newer item registered
		// under the same URL stays.
		if (hmRSSItems.get(item.sURL) == item) { hmRSSItems.remove(item.sURL); }
		int n = item.nNum;
		if (n < 0) { return; }
		V2CLocalFileHandler.getRSSCacheFile(n).delete();
		V2CLocalFileHandler.getRSSPropertyFile(n).delete();
		V2CLocalFileHandler.getRSSLastLinkFile(n).delete();
		// Clears the slot only if this item holds it.
		if (n < alNum2URL.size() && alNum2URL.get(n) == item) { alNum2URL.set(n, null); }
		classStateSaver.requestSave();
	}

	/**
	 * Assigns a slot on first use and caches the resulting file.
	 */
	File localCacheFile() {
		if (fLocalCache == null) {
			if (nNum < 0) { getUnusedNumber(); }
			fLocalCache = V2CLocalFileHandler.getRSSCacheFile(nNum);
		}
		return(fLocalCache);
	}

	File getPropertyFile() {
		if (nNum < 0) { getUnusedNumber(); }
		return(V2CLocalFileHandler.getRSSPropertyFile(nNum));
	}

	File getLastLinkFile() {
		if (nNum < 0) { getUnusedNumber(); }
		return(V2CLocalFileHandler.getRSSLastLinkFile(nNum));
	}

	/**
	 * Prefers Last-Modified over Date: a Last-Modified of 0 falls back to the Date value.
	 */
	long getDate() {
		if (lDate == 0) {
			V2CProperty prop = getProperty();
			lDate         = prop.getLong(sHTTPDateKey);
			lLastModified = prop.getLong(sHTTPLastModifiedKey);
		}

		return((lLastModified > 0)?lLastModified:lDate);
	}

	/**
	 * Fetches the feed using getDate's time. It returns null on interruption, on a missing
	 * connection, or on a content type that checkContentType rejects, and it records new header
	 * times only for accepted responses.
	 */
	byte[] getRawSubjectTxt() {
		long   lCurDate = getDate();
		V2CHttpUtil.CAndC  cac = V2CHttpUtil.getRawHTTPFile(sURL, null, lCurDate, 2);

		if (Thread.currentThread().isInterrupted()) { return(null); }

		if (cac == null) { return(null); }

		HttpURLConnection huc = cac.getConnection();
		if (huc == null) { return(null); }

		String sContentType = huc.getContentType();
		if (!checkContentType(sContentType)) {
			if (sContentType != null) {
				System.out.println("Content-Type is " + sContentType);
			}
			return(null);
		}
		lDate = huc.getDate();
		lLastModified = huc.getLastModified();

		return(cac.getRawContents());
	}

	/**
	 * Accepts any text/ type, plus application/ types whose subtype starts with xml or rdf,
	 * ignoring case: substring(12) drops "application/", so "application/xml; charset=utf-8"
	 * passes and "application/json" fails.
	 */
	private static boolean checkContentType(String sCT) {
		if (sCT == null) { return(false); }
		sCT = sCT.toLowerCase();

		if (sCT.startsWith("text/"))  { return(true); }

		if (sCT.startsWith("application/")) {
			sCT = sCT.substring(12);
			if (sCT.startsWith("xml") || sCT.startsWith("rdf")) {
				return(true);
			}
		}

		return(false);
	}

	/**
	 * The flag is set before reading, so a missing or unreadable file is not retried until
	 * saveLastLink clears the flag.
	 */
	void loadLastLink() {
		if (bLastLinkLoaded) { return; }
		bLastLinkLoaded = true;

		BufferedReader br =
							V2CLocalFileHandler.getBufferedReader(getLastLinkFile());
		if (br == null) { return; }

		try {
			String s;
			while ((s = br.readLine()) != null) { hsLastLinks.add(s); }
		} catch (IOException e) { System.out.println(e.getMessage()); }
		finally { try { br.close(); } catch (IOException ee) { } }
	}

	/**
	 * Overwrites the last-link file with the link of the entry in column 5 of each row. A null or
	 * empty list leaves the previous file untouched.
	 */
	void saveLastLink(ArrayList alParsed) {
		if (alParsed == null || alParsed.size() == 0) { return; }

		BufferedWriter bw =
							V2CLocalFileHandler.getBufferedWriter(getLastLinkFile());
		if (bw == null) { return; }

		try {
			Object[] oa;
			V2CRSSEntry  entry;
			String sLink;
			for (int i = 0; i < alParsed.size(); i++) {
				oa = (Object[])alParsed.get(i);
				if (oa == null) { continue; }
				entry = (V2CRSSEntry)oa[5];
				if (entry == null) { continue; }
				sLink = entry.getURLString();
				if (sLink != null && sLink.length() != 0) {
					bw.write(sLink);
					bw.newLine();
				}
			}
		} catch (IOException e) { System.out.println(e.getMessage()); }
		finally { try { bw.close(); } catch (IOException ee) { } }

		// Forces the next parse to reread the file just written.
		bLastLinkLoaded = false;
	}

	ArrayList getAndParse() {
		byte[] rawFile = getRawSubjectTxt();

		if (Thread.currentThread().isInterrupted()) { return(null); }

		// An empty or failed download falls back to the cached copy, parsed without touching
		// properties; an interruption returns null before that.
		if (rawFile == null || rawFile.length == 0) { return(parseLocal()); }

		//check BOM(byte-order mark)
		if (rawFile.length > 3 && ((rawFile[0] & 0xFF) == 0xEF && (rawFile[1] & 0xFF) == 0xBB && (rawFile[2] & 0xFF) == 0xBF)) {
			int n = rawFile.length - 3;
			byte[] rawFile2 = new byte[n];
			System.arraycopy(rawFile, 3, rawFile2, 0, n);
			rawFile = rawFile2;
		}

		//save to File
		if (!V2CLocalFileHandler.saveToFile(localCacheFile(), rawFile)) {
			return(null);
		}

		// true so that channel metadata and the fresh header times are written to the property
		// file.
		ArrayList alParsed = parseFile(true);
		saveLastLink(alParsed);
		return(alParsed);
	}

	ArrayList parseLocal() {
		return(parseFile(false));
	}

	/**
	 * Parses the cache file with external entities and external DTD loading turned off. A root of
	 * rdf:RDF goes to RSS 1.0 handling and a root of rss goes to version dispatch; any other root,
	 * or a parse error, gives null.
	 */
	ArrayList parseFile(boolean bExtractProperty) {
		// Loaded before parsing so the new flags compare against the links saved by the previous
		// fetch.
		loadLastLink();

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Document d = null;
		try {
			//do not resolve external entities or DTDs
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder b = f.newDocumentBuilder();
			d = b.parse(localCacheFile());
		} catch (SAXException se) {
			se.printStackTrace();
			return(null);
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
			return(null);
		} catch (IOException ie) {
			ie.printStackTrace();
			return(null);
		}

		Element  e = d.getDocumentElement();
		String   sTagName = e.getTagName();
		if (sTagName == null) { return(null); }
		if (sTagName.equals("rdf:RDF")) {
			return(parseRSS10(e, bExtractProperty));
		} else if (sTagName.equals("rss")) {
			return(parseRSS09(e, bExtractProperty));
		} else {
			return(null);
		}
	}

	/**
	 * Versions 0.91 and 2.0 share one path; any other version, such as 0.92, returns null.
	 */
	ArrayList parseRSS09(Element rss, boolean bExtractProperty) {
		String sVer = rss.getAttribute("version");
		if (sVer == null) { return(null); }

		if      (sVer.equals("0.91")) {   //RSS0.91
			return(parseRSS091(rss, bExtractProperty));
		} else if (sVer.equals("2.0")) {  //RSS2.0
			return(parseRSS091(rss, bExtractProperty));
		} else {
			return(null);
		}
	}

	/**
	 * Items sit inside the first channel element here, so rows are read from that channel; false
	 * is passed on because its properties were already extracted.
	 */
	ArrayList parseRSS091(Element rss, boolean bExtractProperty) {
		NodeList nl = rss.getChildNodes();
		Node     n;
		Element  e;
		Element  channel = null;
		String   sTagName;
		for (int i = 0, nc = nl.getLength(); i < nc; i++) {
			n = nl.item(i);
			if (!(n instanceof Element)) { continue; }
			e = (Element)n;
			sTagName = e.getTagName();
			if (sTagName == null) { continue; }
			if (sTagName.equals("channel")) {
				channel = e;
				break;
			}
		}
		if (channel == null) { return(null); }

		if (bExtractProperty) { extractChannelProperty(channel); }

		return(parseRSS10(channel, false));
	}

	/**
	 * In RSS 1.0, items are siblings of channel under the root, so this walks the root; for 0.91
	 * and 2.0 it is given the channel itself. Each item becomes a row: 1-based position, subject,
	 * title, formatted date or null, other text, and the entry.
	 */
	ArrayList parseRSS10(Element channel, boolean bExtractProperty) {
		ArrayList alParsed = new ArrayList();

		NodeList nl = channel.getChildNodes();
		Node     n;
		Element  e;
		String   sTagName;
		V2CRSSEntry  entry;
		StringBuffer sbOther = new StringBuffer();

		for (int i = 0, nc = nl.getLength(), item = 0; i < nc; i++) {
			n = nl.item(i);
			if (!(n instanceof Element)) { continue; }

			e = (Element)n;
			sTagName = e.getTagName();
			if (sTagName == null) { continue; }

			if        (sTagName.equals("channel")) {
				if (bExtractProperty) { extractChannelProperty(e); }

			} else if (sTagName.equals("item")) {
				sbOther.setLength(0);
				String sLink     = null;
				entry      = new V2CRSSEntry();

				NodeList nl2 = e.getChildNodes();
				Node     n2;
				Element  e2;
				String   sTagName2;
				Node     n3;

				for (int ii = 0, nc2 = nl2.getLength(); ii < nc2; ii++) {
					n2 = nl2.item(ii);
					if (!(n2 instanceof Element)) { continue; }

					e2 = (Element)n2;
					sTagName2 = e2.getTagName();
					if (sTagName2 == null) { continue; }

					// Only the first child node's value is read; elements with no children are
					// skipped.
					n3 = e2.getFirstChild();
					if (n3 == null) { continue; }

					if        (sTagName2.equals("title")) {
						entry.setTitle(V2CResItem.replaceEscapes(n3.getNodeValue()));

					} else if (sTagName2.equals("link")) {
						sLink = n3.getNodeValue();

					} else if (sTagName2.equals("dc:subject")) {
						entry.setSubject(n3.getNodeValue());

					} else if (sTagName2.equals("dc:date")) {
						entry.setDate(n3.getNodeValue());

					} else if (sTagName2.equals("pubDate")) {
						entry.setDate(n3.getNodeValue());

					} else {
						// Other child elements are gathered as "[tag] value " text; for example, a
						// description of "hi" adds "[description] hi ".
						sbOther.append('[');
						sbOther.append(sTagName2);
						sbOther.append("] ");
						String sTmp = n3.getNodeValue();
						if (sTmp != null) {
							sbOther.append(V2CResItem.replaceEscapes(sTmp));
						}
						sbOther.append(' ');
					}
				}

				// RSS 1.0 items without a link element fall back to the rdf:about attribute.
				if (sLink == null) {
					sLink = e.getAttribute("rdf:about");
				}

				if (sLink != null) {
					entry.setURL(sLink);
					if (!hsLastLinks.contains(sLink)) { entry.setNew(true); }
				}

				if (sbOther.length() > 0) {
					entry.setOther(sbOther.toString());
				}

				Object oa[] = new Object[6];
				// Counts only item elements, so the first item is "1" whatever precedes it.
				oa[0] = String.valueOf(item + 1);
				oa[1] = entry.getSubject();
				oa[2] = entry.getTitle();
				Date   dateTmp = entry.getDate();
				if (dateTmp != null) {
					oa[3] = (Object)dfDate.format(dateTmp);
				} else {
					oa[3] = null;
				}
				oa[4] = entry.getOther();
				oa[5] = entry;

				alParsed.add(oa);

				item++;
			}
		}

		return(alParsed);
	}

	final static String[] slChannelElements = {
		"title", "link", "description",
	};

	//known name spaces:
	final static String[] slChannelNameSpaces = {
		"dc:",
		"syn:",
	};

	/**
	 * Clears the properties, then stores title, link, description and any dc: or syn: prefixed
	 * children found before the first item, followed by the current header times. Returns the
	 * child index of the first item, or 0 if there is none.
	 */
	int extractChannelProperty(Element channel) {
		V2CProperty   property = getProperty();
		property.clear();

		NodeList nl = channel.getChildNodes();
		Node     n;
		Element  e;
		String   sTagName;
		int      nItem = 0;
		boolean  bFound;
		for (int i = 0, nc = nl.getLength(); i < nc; i++) {
			n = nl.item(i);
			if (!(n instanceof Element)) { continue; }

			e = (Element)n;
			sTagName = e.getTagName();
			if (sTagName == null) { continue; }

			if (sTagName.equals("item")) {
				nItem = i;
				break;
			}

			bFound = false;
			for (int ii = 0; ii < slChannelElements.length; ii++) {
				if (sTagName.equals(slChannelElements[ii])) {
					bFound = true;
					break;
				}
			}

			if (!bFound) {
				for (int ii = 0; ii < slChannelNameSpaces.length; ii++) {
					if (sTagName.startsWith(slChannelNameSpaces[ii])) {
						bFound = true;
						break;
					}
				}
			}

			if (bFound) {
				Node n2 = e.getFirstChild();
				if (n2 == null) { continue; }

				property.put(sTagName,
							V2CMiscUtil.escapeNewLine(n2.getNodeValue()));
			}
		}

		property.putLong(sHTTPDateKey, lDate);
		property.putLong(sHTTPLastModifiedKey, lLastModified);

		return(nItem);
	}

	/**
	 * Created on first use; getPropertyFile assigns a slot if the item has none.
	 */
	public V2CProperty       getProperty() {
		if (vpProperty == null) {
			vpProperty = new V2CProperty(getPropertyFile(), this, null);
		}
		return(vpProperty);
	}

	/**
	 * bDirect opens the feed URL in the web browser; otherwise the feed opens in the RSS entry
	 * list.
	 */
	void open(boolean bMustSwing, boolean bMustNew, boolean bDirect) {
		if (bDirect) {
			V2CMiscUtil.openLinkWithWebBrowser(sURL, bMustNew, bDirect, false, false);
		} else {
			V2CRSSEntryList.openRSS(this, bMustSwing, bMustNew);
		}
	}

	/**
	 * "ON" opens in a new tab, "BN" in a new tab in the background; null opens nothing.
	 */
	void open(boolean bMustSwing, String sOpenMode) {
		if (sOpenMode == null) { return; }
		boolean bBackNew = sOpenMode.equals("BN");
		open(bMustSwing, bBackNew || sOpenMode.equals("ON"), false, bBackNew);
	}

	/**
	 * A background open fills a new tab without bringing it to the front.
	 */
	void open(boolean bMustSwing, boolean bMustNew, boolean bBackground, boolean bBackNew) {
		// Both background flags lead to the background open, which ignores bMustNew; otherwise
		// this is a foreground, non-direct open.
		if (bBackground || bBackNew) {
			V2CRSSEntryList.openRSSBG(this, bMustSwing);
		} else {
			open(bMustSwing, bMustNew, false);
		}
	}

	void setName(String sName) {
		this.sName = sName;
	}

	String getName() {
		return(sName);
	}

	String getURLString() { return(sURL); }

	/**
	 * With the name "News", bFull gives "RSS [ News ]".
	 */
	public String getLevelString(boolean bFull) {
		if (bFull) {
			return("RSS [ " + sName + " ]");
		} else {
			return("RSS");
		}
	}

	public String getPropertyClassString() {
		return("RSS");
	}

	public String toString() {
		return(sName);
	}
}
