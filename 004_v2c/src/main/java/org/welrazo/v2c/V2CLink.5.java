package org.welrazo.v2c;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class V2CLink implements Comparable {
	private static final HashMap hmLinks = new HashMap();
	private static final HashMap hmNewCache = new HashMap();
	private static final HashMap hmDeletedSHA1Info = new HashMap();
	private static final HashMap vNoImageTitles = new HashMap();
	private static V2CLink vllSHA1Info[];
	private static int nSHA1Info;
	static boolean bReleaseThumbnail;
	static boolean bSlideShowPanelShown;
	static boolean bImageViewerShown;

	private static int nLastChangeTime;
	private static int nImageExpiration = -1;
	private static int nDisabledExpiration = -1;
	private static int nNGFileExpiration = -1;
	private static int nNGFileItemExpiration = -1;
	private static int nOtherExpiration = -1;

	private static final ClassStateSaver classStateSaver = new ClassStateSaver();

	private static final byte oSaveLinkMonitor[];
	// 最終保存が終わったかどうか
	private static boolean bFinalStateSaved;

	@SuppressWarnings("unchecked")
	void removeFromSHA1Info(
		int ext,
		boolean bOnlySamePic,
		int nResponseCode,
		boolean deleted
	) {
		// The SHA-1 list is sorted by compareTo, so every link sharing this image sits in one run
		// around findSHA1InfoStart(); both loops scan outward from there and stop at the first
		// different entry.
		synchronized (hmLinks) {
			// nImageExt is updated even when the early return below fires.
			int old = nImageExt;
			nImageExt = (byte)ext;

			if (old < 0 || nSHA1Info <= 0)
				return;

			boolean bDeleteImage = (ext < 0);

			int start = findSHA1InfoStart();
			V2CLink arr[] = vllSHA1Info;
			int nelem = nSHA1Info;

			int f = -1;
			int l = -1;
			int c = -1;

			for (int x = start; x < nelem; ++x) {
				V2CLink t = arr[x];
				if (t == this)
					l = c = x;
				else if (compareTo(t) == 0) {
					if (bOnlySamePic) {
						t.clear(nResponseCode, true, false, deleted, false);
						if (!bDeleteImage)
							t.copyCacheStateFrom(this);
					}
					l = x;
				} else
					break;
			}
			for (int x = start - 1; x >= 0; --x) {
				V2CLink t = arr[x];
				if (t == this)
					f = c = x;
				else if (compareTo(t) == 0) {
					if (bOnlySamePic) {
						t.clear(nResponseCode, true, false, deleted, false);
						if (!bDeleteImage)
							t.copyCacheStateFrom(this);
					}
					f = x;
				} else
					break;
			}

			if (f < 0 && l < 0)
				return;
			if (!bOnlySamePic && c < 0)
				return;

			// If only entries after start matched, the run begins at start. l is made exclusive
			// next, so [f, l) covers the whole run.
			if (f < 0)
				f = start;
			if (l < 0)
				l = f;
			++l;
			int num = l - f;

			int nd;
			// With bOnlySamePic every link of the image is dropped; otherwise only this link's own
			// slot c is removed.
			if (bOnlySamePic) {
				nd = num;
			} else {
				nd = 1;
				f = c;
				l = c + 1;
			}

			// Only a negative ext shrinks the list; ext 0 keeps the entries in place.
			if (bDeleteImage) {
				if (l < nelem) {
					System.arraycopy(arr, l, arr, f, nelem - l);
				}
				nSHA1Info = nelem - nd;
			}
			// Files are deleted only when the image had a real extension and either every sharer
			// was cleared or this link was the only one, so a shared cache file is kept while
			// another link still uses it.
			if (old > 0 && ext <= 0
				&& (bOnlySamePic || num == 1)
			) {
				File f0 = V2CLocalFileHandler.getImageFile(iImgSHA1H,
					lImgSHA1M, lImgSHA1L, getImageExtension(old));
				if (f0 != null)
					f0.delete();
				if ((f0 = getThumbnailCacheFile()) != null)
					f0.delete();
				if ((f0 = getImagePropFile()) != null)
					f0.delete();
			}
		}
	}

	/**
	 * Returns true when another link already held this image, in which case its cache state is
	 * copied once, from the first match.
	 */
	boolean addToSHA1Info(int ext) {
		synchronized (hmLinks) {
			nImageExt = (byte)ext;
			if (ext < 0)
				return false;

			int start = findSHA1InfoStart();
			V2CLink arr[] = vllSHA1Info;
			int nelem = nSHA1Info;
			boolean bDone = false;
			boolean myExist = false;
			for (int x = start; x < nelem; ++x) {
				V2CLink t = arr[x];
				if (t == this) {
					myExist = true;
				} else if (compareTo(t) == 0) {
					if (!bDone) {
						copyCacheStateFrom(t);
						bDone = true;
					}
				} else
					break;
			}
			for (int x = start - 1; x >= 0; --x) {
				V2CLink t = arr[x];
				if (t == this) {
					myExist = true;
				} else if (compareTo(t) == 0) {
					if (!bDone) {
						copyCacheStateFrom(t);
						bDone = true;
					}
				} else
					break;
			}
			// A new link is inserted at start, which keeps the array sorted.
			if (!myExist)
				addToSHA1Info0(this, start);
			return bDone;
		}
	}

	static void addToSHA1Info0(V2CLink link, int pos) {
		V2CLink arr[] = vllSHA1Info;
		int nelem = nSHA1Info;
		if (arr.length <= nelem) {
			// The array grows by half, e.g. 10 slots become 15.
			V2CLink tmp[] = new V2CLink[arr.length * 3 / 2];
			System.arraycopy(arr, 0, tmp, 0, nelem);
			arr = tmp;
			vllSHA1Info = tmp;
		}
		// A negative pos appends at the end.
		if (pos >= 0) {
			if (pos < nelem) {
				System.arraycopy(arr, pos, arr, pos + 1, nelem - pos);
			}
			arr[pos] = link;
		} else {
			arr[nelem] = link;
		}
		++nSHA1Info;
	}

	V2CLink[] getLinksOfThisImageCache() {
		ArrayList list = new ArrayList();
		// The result always has this link first, followed by the other links with the same image.
		list.add(this);

		int start = findSHA1InfoStart();
		V2CLink arr[] = vllSHA1Info;
		int nelem = nSHA1Info;
		for (int x = start; x < nelem; ++x) {
			V2CLink t = arr[x];
			if (t == this) {
			} else if (compareTo(t) == 0) {
				list.add(t);
			} else
				break;
		}
		for (int x = start - 1; x >= 0; --x) {
			V2CLink t = arr[x];
			if (t == this) {
			} else if (compareTo(t) == 0) {
				list.add(t);
			} else
				break;
		}

		return (V2CLink[])(V2CLink[])list.toArray(new V2CLink[list.size()]);
	}

	static String getResponseMessage(int code) {
		for (int x = 0; x < nlResponseCodes.length; ++x) {
			if (nlResponseCodes[x] == code)
				return slResponseMessages[x];
		}
		return null;
	}

	String sURL;
	URL uURL;
	short nResponseCode;
	String sResponseMessage;
	private String sLocation;
	int nContentLength;
	String sContentType;
	String sContentEncoding;
	long lExpiration;
	long lDate;
	long lLastModified;
	long lTime;
	long lAccessTime;
	volatile boolean bChecking;
	volatile byte iImageDisplayable;
	Reference refThumbnailKey;
	int iImgSHA1H;
	long lImgSHA1M;
	long lImgSHA1L;
	volatile byte nImageExt = -1;
	boolean bProtectCache;
	boolean bMosaic;
	boolean bNewImage;

	// 期限切れ判定の境界時刻。0日なら全て期限切れ、負なら無期限
	private static long calcExpirationTime(int nDay, long ct) {
		if (nDay > 0) {
			return ct - (nDay * (1000L * 60 * 60 * 24));
		} else if (nDay == 0) {
			return Long.MAX_VALUE;
		} else
			return 0;
	}

	static void saveTempState() {
		saveLinks(false);
		classStateSaver.resetTime();
	}

	static void saveLinks(boolean bFinal) {
		// After the final save has run, temporary saves are skipped so that a later snapshot
		// cannot overwrite the final file.
		synchronized (oSaveLinkMonitor) {
			if (bFinal)
				bFinalStateSaved = true;
			else {
				if (bFinalStateSaved)
					return;
			}
			saveLinks0(bFinal);
		}
	}

	// "linkhist.txt"に既にセーブされたかどうか
	private static boolean bStateSaved;

	/**
	 * Writes to tmplink.txt first and then renames it to linkhist.txt, so an interrupted write
	 * leaves the previous history in place.
	 */
	private static void saveLinks0(boolean bFinal) {
		BufferedWriter writer = V2CLocalFileHandler.getUserConfigWriter(
			"tmplink.txt");
		if (writer == null)
			return;

		long ctLimitDisabled = -1;
		long ctLimitOthers = -1;

		if (bFinal) {
			restoreExpiration();	// 一応。

			long ct = System.currentTimeMillis();

			ctLimitDisabled = calcExpirationTime(nDisabledExpiration, ct);
			ctLimitOthers = calcExpirationTime(nOtherExpiration, ct);

			long ctLimitImage = calcExpirationTime(nImageExpiration, ct);
			long ctLimitNGFile = calcExpirationTime(nNGFileExpiration, ct);
			long ctLimitNGFileItem = calcExpirationTime(
				nNGFileItemExpiration, ct);

			removeExpiredImageLink(ctLimitImage, ctLimitNGFile,
				ctLimitNGFileItem);
		}

		try {
			HashMap hm;
			// A temporary save copies the map under the lock so that writing does not block other
			// users of hmLinks. The final save writes the live map.
			if (bFinal) {
				hm = hmLinks;
			} else {
				synchronized (hmLinks) {
					hm = new HashMap(hmLinks);
				}
			}

			writer.write(
			"URL,CHECKTIME,ACCESSTIME,RESPONSECODE,CONTENTTYPE,"
				+ "CONTENTLENGTH,EXPIRATION,DATE,"
				+ "LASTMODIFIED,LOCATION,IMAGECACHE");
			writer.newLine();

			synchronized (hm) {
			for (Iterator it = hm.keySet().iterator(); it.hasNext(); ) {
				String domain = (String)it.next();
				V2CLink link = (V2CLink)hm.get(domain);
				if (link == null)
					continue;
				short l_nResponseCode = link.nResponseCode;
				// Links that were never checked are not saved.
				if (l_nResponseCode == 0)
					continue;
				synchronized (link) {
					long l_lAccessTime = link.lAccessTime;

					// Entries with image info are kept regardless of age. Disabled entries (code
					// 5) use their own limit.
					if (bFinal && !link.hasImageInfo()) {
						if (link.nResponseCode == 5) {
							if (l_lAccessTime <= ctLimitDisabled)
								continue;
						} else {
							if (l_lAccessTime <= ctLimitOthers)
								continue;
						}
					}
					writeString(writer,
						V2CMiscUtil.escapeComma(domain));

					// A link still being checked is saved as code 8 with empty fields. Times are
					// written in seconds.
					if (link.isChecking()) {
						writeLong(writer, 0);
						writeLong(writer, l_lAccessTime / 1000);
						writeLong(writer, 8);

						writeString(writer, null);

						writeLong(writer, 0);
						writeLong(writer, 0);
						writeLong(writer, 0);
						writeLong(writer, 0);

						writeString(writer, null);
					} else {
						writeLong(writer, link.lTime / 1000);
						writeLong(writer, l_lAccessTime / 1000);
						writeLong(writer, l_nResponseCode);

						writeString(writer, link.sContentType);

						writeLong(writer, link.nContentLength);
						writeLong(writer, link.lExpiration / 1000);
						writeLong(writer, link.lDate / 1000);
						writeLong(writer, link.lLastModified / 1000);

						writeString(writer, link.sLocation);

						byte image_info = link.nImageExt;
						// The image column is the SHA-1 text, one extension digit 0-9, then
						// optional 'm' for mosaic and 'p' for protected.
						if (image_info >= 0 && image_info < 10
							&& l_nResponseCode != 5) {
							writer.write(V2CSHA1Value.toString(
								link.iImgSHA1H, link.lImgSHA1M,
								link.lImgSHA1L));
							writer.write((char)(image_info + '0'));
							if (link.bMosaic)
								writer.write('m');
							if (link.bProtectCache)
								writer.write('p');
						}
					}
				}
				writer.newLine();
			}
			}
		} catch (IOException e) {

		} finally {
			V2CLocalFileHandler.closeWriter(writer);
		}

		File linkhist = V2CLocalFileHandler.getUserConfigFile("linkhist.txt");
		File tmplink = V2CLocalFileHandler.getUserConfigFile("tmplink.txt");

		// The first save in a run moves the old linkhist.txt to a temp backup. Later saves delete
		// it, because File.renameTo may fail when the target exists.
		if (!bStateSaved) {
			bStateSaved = true;

			if (linkhist.exists()) {
				File backup = V2CLocalFileHandler.getTempFile("linkhist.txt");
				if (backup.exists())
					backup.delete();
				linkhist.renameTo(backup);
			}
		} else {
			if (linkhist.exists())
				linkhist.delete();
		}

		tmplink.renameTo(linkhist);
	}

	static void writeLong(BufferedWriter writer, long x)
	throws IOException {
		writeLong(writer, x, true);
	}

	static void writeLong(BufferedWriter writer, long x, boolean comma)
	throws IOException {
		writer.write(Long.toString(x));
		if (comma)
			writer.write(',');
	}

	static void writeString(BufferedWriter writer, String str)
	throws IOException {
		if (str != null) {
			writer.write(str);
		}
		writer.write(',');
	}

	static void writeHex(BufferedWriter writer, long x) throws IOException {
		// Digits come out lowest nibble first, e.g. 0x1F is written as "f100000000000000".
		for (int y = 0; y < 16; ++y) {
			int xx = (int)x & 0x0F;
			writer.write(xx < 10 ? (int)((char)(xx + '0')) :
				(int)((char)(xx + 'a' - 10)));
			x >>>= 4;
		}
	}

	public V2CLink(String s, boolean b) {
		this(b);
		this.sURL = s;
	}

	public V2CLink(URL url, boolean b) {
		this(b);
		this.uURL = url;
	}

	public V2CLink(boolean b) {
		this.bChecking = b;
		lAccessTime = lTime = System.currentTimeMillis();
	}

	public V2CLink(HttpURLConnection con) {
		setFields(con);
	}

	// 状態が変わった V2CLink をここに入れておく。
	private static final HashSet hsChangedLinks;

	private static void notifyLinkStateChange() {
		V2CLink mtLinks[];
		int ntLinks;
		HashSet hs = hsChangedLinks;

		// The set is copied and cleared under its lock, but listeners are called outside it.
		synchronized (hs) {
			ntLinks = hs.size();
			if (ntLinks == 0)
				return;
			mtLinks = (V2CLink[])(V2CLink[])hs.toArray(new V2CLink[ntLinks]);
			hs.clear();
		}

		V2CSlideShowPanel ssp =
			bSlideShowPanelShown ?
				V2CSlideShowPanel.getInstance() : null;
		V2CImageViewer iv =
			bImageViewerShown ?
				V2CImageViewer.getInstance() : null;

		for (int x = 0; x < ntLinks; ++x) {
			V2CLink link = mtLinks[x];

			V2CMain.vtpDisplayPane.linkStateChanged(link);
			V2CImageCacheList.notifyImageThumbnailChange(link);

			if (ssp != null)
				ssp.linkStateChanged(link);
			if (iv != null)
				iv.linkStateChanged(link);
		}
	}

	V2CSHA1Value createSHA1Value() {
		return new V2CSHA1Value(iImgSHA1H, lImgSHA1M, lImgSHA1L);
	}

	boolean toggleMosaic() {
		setMosaic(!bMosaic);
		return bMosaic;
	}

	void setMosaic(boolean b) {
		if (b == bMosaic)
			return;
		if (!hasImageCache() || isChecking())
			return;

		bMosaic = b;

		syncCacheState();

		classStateSaver.requestSave();

		V2CImageSet set = getImage0();
		if (set != null)
			set.setMosaic(b);

		V2CImageCacheList.cacheFlagChanged(this);
	}

	void toggleProtectCache() {
		setProtectCache(!bProtectCache);
	}

	void setProtectCache(boolean b) {
		if (!hasImageCache() || isChecking())
			return;

		bProtectCache = b;

		syncCacheState();

		classStateSaver.requestSave();

		V2CImageCacheList.cacheFlagChanged(this);
	}

	boolean protect2chBeIcon(boolean b) {
		if (b != bProtectCache && is2chBeIcon()) {
			bProtectCache = b;

			syncCacheState();

			return true;
		}
		return false;
	}

	void disable() {
		if (bProtectCache)
			return;

		if (is2chBeIcon())
			return;

		// do not remove from history.
		clear(5, false, true, false, true);
	}

	void deleteHistory() {
		if (bProtectCache)
			return;

		clear(0, false, true, true, true);
	}

	void addToNGFile(String item) {
		if (bProtectCache || nImageExt < 0)
			return;

		// The link is put into history first so that its NG state is saved.
		synchronized (hmLinks) {
			String url = getURLString();
			if (getFromHistory(url) == null)
				addToHistory(url, this);
		}

		V2CNGFileItem.add(createSHA1Value(), item);

		clear(12, false, true, false, true);
	}

	private void clear(
		int nResponseCode,
		boolean bOnlySameImage,
		boolean bDeleteImageFile,
		boolean bDeleteHistory,
		boolean bNotify
	) {
		// Protected links are never cleared.
		if (bProtectCache)
			return;

		synchronized (hmNewCache) {
			hmNewCache.remove(this);
		}
		String domain = getURLString();

		synchronized (vNoImageTitles) {
			vNoImageTitles.remove(this);
		}

		if (bDeleteHistory) {
			synchronized (V2CLink.hmLinks) {
				hmLinks.remove(domain);
			}
			if (!bOnlySameImage)
				nLastChangeTime = V2CApp.getCurrentIntTime();
		}

		this.nResponseCode = (short)nResponseCode;
		sResponseMessage = sLocation = sContentType = sContentEncoding =
			null;
		lTime = lExpiration = lDate = lLastModified = 0L;
		nContentLength = 0;

		bNewImage = false;
		iImageDisplayable = 0;

		if (hasImageInfo()) {
			deleteAutoSaveImage();

			if (!bOnlySameImage) {
				removeFromSHA1Info(
					nResponseCode == 12 ? 0 : -1, bDeleteImageFile,
					nResponseCode, bDeleteHistory);
			}

			nImageExt = 0;

			clearImage();
			clearThumbnail(false);

			// Deleted image info is recorded except for NG-file clears.
			if (bDeleteHistory && nResponseCode != 12) {
				synchronized (hmDeletedSHA1Info) {
					hmDeletedSHA1Info.put(getURLString(), this);
				}
			}
		}

		if (bDeleteHistory && !bOnlySameImage) {
			classStateSaver.requestSave();
		}

		synchronized (hsChangedLinks) {
			hsChangedLinks.add(this);
		}

		if (bNotify)
			notifyLinkStateChange();
	}

	boolean containedInHistory() {
		synchronized (hmLinks) {
			return hmLinks.containsKey(getURLString());
		}
	}

	void releaseThumbnail(ThumbnailKeyReference key) {
		synchronized (this) {
			// A release from a stale key reference must not drop the thumbnail of a newer key.
			if (key != refThumbnailKey)
				return;
			refThumbnailKey = null;
		}
		if (bReleaseThumbnail)
			clearThumbnail(true);
	}

	Object getThumbnailKey() {
		if (!bReleaseThumbnail)
			return null;

		synchronized (this) {
			Object key = null;
			if (refThumbnailKey != null)
				key = refThumbnailKey.get();
			if (key == null) {
				// The empty array only serves as a unique, softly reachable key. When it is
				// collected, the reference queue calls release().
				key = new byte[0];
				refThumbnailKey = new ThumbnailKeyReference(key, this);
			}
			return key;
		}
	}

	void openedWithExtBrowser() {
		// Only a link that was never checked is marked as opened in the external browser (code 7).
		if (nResponseCode != 0)
			return;

		nResponseCode = 7;

		V2CMain.vtpDisplayPane.linkStateChanged(this);
	}

	private static class ThumbnailKeyReference extends SoftReference
	implements V2CReference {
		final V2CLink vLink;
		ThumbnailKeyReference(Object key, V2CLink link) {
			super(key, V2CApp.getRefQueue());
			vLink = link;
		}
		public void release() {
			vLink.releaseThumbnail(this);
		}
	}

	synchronized void setFields(HttpURLConnection con) {
		bChecking = false;
		lAccessTime = lTime = System.currentTimeMillis();
		// If the connection throws, nResponseCode keeps its previous value.
		try {
			nResponseCode = (short)con.getResponseCode();
			sResponseMessage = con.getResponseMessage();
		} catch (IOException e) {}

		// The Location header is stored only for 301 and 302 responses.
		if (nResponseCode == HttpURLConnection.HTTP_MOVED_PERM
			|| nResponseCode == HttpURLConnection.HTTP_MOVED_TEMP
		) {
			sLocation = con.getHeaderField("Location");
		}

		nContentLength = con.getContentLength();

		String tmp = con.getContentType();
		// The non-standard "image/jpg" is normalized to "image/jpeg".
		if (tmp != null && tmp.equals("image/jpg"))
			tmp = "image/jpeg";
		sContentType = tmp;
		sContentEncoding = con.getContentEncoding();

		lExpiration = con.getExpiration();
		lDate = con.getDate();
		lLastModified = con.getLastModified();

		checkImageDisplayable();
		if (iImageDisplayable == 2) {
			V2CMain.vtpDisplayPane.linkStateChanged(this);
		}
	}
}
