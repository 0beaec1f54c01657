package org.welrazo.v2c;
import java.awt.EventQueue;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class V2CLink implements Comparable {
	private static final SimpleDateFormat dfDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	private static final HashMap hmLinks = new HashMap();
	private static final HashMap hmNewCache = new HashMap();
	private static final HashMap hmDeletedSHA1Info = new HashMap();

	private static V2CLink[] vllSHA1Info;
	private static int nSHA1Info;

	private static final ArrayList alImageLinksToLoad = new ArrayList();
	private static final ArrayList alImageLoadThreads = new ArrayList();
	static ImageViewURLReplaceEntry[] elImageViewURLReplace;
	static int nImageDLThreadNum;
	private static int nLastChangeTime;
	static boolean bAutoDLPaused;
	private static boolean bExpirationRestored;

	private static boolean bExpireFromDLTime;
	private static int nImageExpiration = -1;
	private static int nDisabledExpiration = -1;
	private static int nNGFileExpiration = -1;
	private static int nNGFileItemExpiration = -1;
	private static int nOtherExpiration = -1;

	// For state saver
	private static final ClassStateSaver classStateSaver = new ClassStateSaver();

	int nContentLength;
	long lDate;
	long lAccessTime;

	static ArrayList createLinkListWithNewImageCache() {
		Set s;
		synchronized (hmNewCache) {
			s = hmNewCache.keySet();
		}

		ArrayList al = new ArrayList();
		for (Iterator i = s.iterator(); i.hasNext();) {
			V2CLink l = (V2CLink) i.next();
			if (!l.isTwitterIcon()) {
				al.add(l);
			}
		}

		return createLinkList(al, true);
	}

	static ArrayList getLinksWithImageCache(boolean bTwitterIcon) {
		ArrayList al;

		synchronized (hmLinks) {
			int n = nSHA1Info;
			V2CLink[] v = vllSHA1Info;

			// The count and array are read under the hmLinks lock so they match each other.
			// Capacity is at least 10.
			al = new ArrayList(Math.max(n, 10));
			for (int i = 0; i < n; i++) {
				V2CLink l = v[i];
				if (bTwitterIcon == l.isTwitterIcon()) {
					al.add(l);
				}
			}
		}

		return al;
	}

	static ArrayList createLinkListWithImageCache(boolean bTwitterIcon) {
		return createLinkList(getLinksWithImageCache(bTwitterIcon), false);
	}

	static ArrayList createLinkList(Collection s, boolean bSort) {
		// Returns null for null input, empty input, or input with no cached links.
		if (s == null) {
			return null;
		}

		int n = s.size();
		if (n == 0) {
			return null;
		}

		// Compacts the array in place so that only links with an image cache stay in the first j
		// slots.
		V2CLink[] v = (V2CLink[]) s.toArray(new V2CLink[n]);

		int j = 0;
		for (int i = 0; i < n; i++) {
			V2CLink l = v[i];
			if (l.hasImageCache()) {
				v[j++] = l;
			}
		}

		if ((n = j) == 0) {
			return null;
		}

		if (bSort) {
			Arrays.sort(v, 0, n);
		}

		// Only neighbouring equal entries are dropped, so without sorting the rows can still hold
		// duplicates that are not next to each other.
		j = 1;
		for (int i = 1; i < n; i++) {
			V2CLink l = v[i];
			if (l.compareTo(v[i - 1]) != 0) {
				v[j++] = l;
			}
		}

		ArrayList al = new ArrayList();
		for (int i = 0; i < j; i++) {
			V2CLink l = v[i];
			// table row; columns 1 to 3 stay empty
			Object[] o = new Object[10];
			// The row number is 1-based, so the third row shows "3".
			o[0] = String.valueOf(i + 1);
			o[4] = l.getURLString();
			o[5] = String.valueOf(l.nContentLength);
			o[6] = dfDateFormat.format(new Date(l.lDate));
			o[7] = dfDateFormat.format(new Date(l.lAccessTime));
			o[8] = l;
			o[9] = l.getThumbnailKey();
			al.add(o);
		}

		return al;
	}

	static void deleteUnusedTwitterUserIcons(Set s) {
		final ArrayList al = getLinksWithImageCache(true);

		final int nAll = al.size();

		for (int i = nAll - 1; i >= 0; i--) {
			String sURL = ((V2CLink) al.get(i)).getURLString();
			// Keeps icons whose URL is still in use, and icons with no URL.
			if (sURL == null || s.contains(sURL)) {
				al.remove(i);
			}
		}

		int n = al.size();
		if (n == 0) {
			V2CSwingUtil.showInformationMessage("削除するTwitterアイコンはありません。", "Twitterアイコンの整理");
			return;
		}

		String sMsg = nAll + "個のTwitterアイコンの内" + n + "個を削除します。";
		if (n > 1000) {
			sMsg += "\n （進捗状況はステータスバーに表示されます。）";
		}

		if (!V2CSwingUtil.showOKCancelDialog(sMsg, "Twitterアイコンの整理", 2)) {
			return;
		}

		// Deletion runs on the event thread in batches of 100 and then queues itself again, so the
		// UI stays responsive. With 250 icons it pauses after reaching 200 and after reaching 100,
		// and each pause shows the remaining count out of nAll.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for (int i = al.size() - 1; i >= 0; i--) {
					V2CLink l = (V2CLink) al.remove(i);
					l.clear(0, false, false, true, true);
					if (i > 0 && i % 100 == 0) {
						V2CMain.setMessage("Twitterアイコンの整理：" + i + "/" + nAll);
						V2CMessageField.updateImmediately();
						EventQueue.invokeLater(this);
						return;
					}
				}

				V2CMain.setMessage("Twitterアイコンの整理が完了しました。");
			}
		});
	}

	static void restoreExpiration() {
		// Runs once. Later calls keep the values already in memory.
		if (bExpirationRestored) {
			return;
		}
		bExpirationRestored = true;

		String s = V2CMain.getUserProperty().get("Link.Expiration");
		if (s == null || s.length() == 0) {
			return;
		}

		String[] vl = V2CMiscUtil.split(s);
		for (int i = 0; i < vl.length; i++) {
			s = vl[i];
			if (s == null || s.length() == 0) {
				continue;
			}

			// An item starting with a digit sets the other expiration. Any other item must be
			// "letter:number" with at least one character after the colon. Negative or unparsable
			// numbers and unknown letters are skipped.
			char type = s.charAt(0);
			if (type >= '0' && type <= '9') {
				type = 0;
			} else {
				if (s.length() > 2 && s.charAt(1) == ':') {
					s = s.substring(2);
				} else {
					continue;
				}
			}

			int n;
			try {
				n = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				continue;
			}
			if (n < 0) {
				continue;
			}

			switch (type) {
				case 0:
					nOtherExpiration = n;
					break;
				case 'I':
					nImageExpiration = n;
					break;
				case 'D':
					nDisabledExpiration = n;
					break;
				case 'N':
					nNGFileExpiration = n;
					break;
				case 'F':
					nNGFileItemExpiration = n;
					break;
				// Only bit 0 is read, and this can set the flag but never clear it.
				case '!':
					if ((n & 0x1) != 0) {
						bExpireFromDLTime = true;
					}
					break;
			}
		}
	}

	static void setExipration(boolean bExpireFromDLTime_,
			int nImageExpiration_, int nDisabledExpiration_,
			int nNGFileExpiration_, int nNGFileItemExpiration_,
			int nOtherExpiration_) {
		boolean bChanged = false;

		if (bExpireFromDLTime_ != bExpireFromDLTime) {
			bExpireFromDLTime = bExpireFromDLTime_;
			bChanged = true;
		}

		if (nImageExpiration_ != nImageExpiration) {
			nImageExpiration = nImageExpiration_;
			bChanged = true;
		}

		if (nDisabledExpiration_ != nDisabledExpiration) {
			nDisabledExpiration = nDisabledExpiration_;
			bChanged = true;
		}

		if (nNGFileExpiration_ != nNGFileExpiration) {
			nNGFileExpiration = nNGFileExpiration_;
			bChanged = true;
		}

		if (nNGFileItemExpiration_ != nNGFileItemExpiration) {
			nNGFileItemExpiration = nNGFileItemExpiration_;
			bChanged = true;
		}

		if (nOtherExpiration_ != nOtherExpiration) {
			nOtherExpiration = nOtherExpiration_;
			bChanged = true;
		}

		if (!bChanged) {
			return;
		}

		// Negative values count as unset and are not written. For example, other 30, image 7, the
		// rest -1 and the flag on gives "30,I:7,!:1".
		StringBuffer sb = new StringBuffer();

		if (nOtherExpiration_ >= 0) {
			sb.append(String.valueOf(nOtherExpiration_));
			sb.append(',');
		}

		if (nImageExpiration_ >= 0) {
			sb.append("I:");
			sb.append(String.valueOf(nImageExpiration_));
			sb.append(',');
		}

		if (nDisabledExpiration_ >= 0) {
			sb.append("D:");
			sb.append(String.valueOf(nDisabledExpiration_));
			sb.append(',');
		}

		if (nNGFileExpiration_ >= 0) {
			sb.append("N:");
			sb.append(String.valueOf(nNGFileExpiration_));
			sb.append(',');
		}

		if (nNGFileItemExpiration_ >= 0) {
			sb.append("F:");
			sb.append(String.valueOf(nNGFileItemExpiration_));
			sb.append(',');
		}

		if (bExpireFromDLTime_) {
			sb.append("!:1,");
		}

		V2CProperty prop = V2CMain.getUserProperty();
		// Drops the trailing comma. When nothing was written, the property is removed instead.
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
			prop.put("Link.Expiration", sb.toString());
		} else {
			prop.remove("Link.Expiration");
		}
	}

	static void addToHistory(URL u, V2CLink l) {
		addToHistory(u.toString(), l);
	}

	static void addToHistory(String s, V2CLink l) {
		synchronized (hmLinks) {
			hmLinks.put(s, l);
		}

		// Every addition stamps the change time and asks for the state to be saved.
		nLastChangeTime = V2CApp.getCurrentIntTime();
		classStateSaver.requestSave();
	}

	static boolean changedSince(int nTime) {
		// This is inclusive, so a change stamped with the same time still counts.
		return nTime <= nLastChangeTime;
	}

	static V2CLink getLinkForNGFile(String sha1) {
		if (sha1 == null) {
			return null;
		}

		// The sha1 is tried as a history key first, then among deleted entries.
		V2CLink l = getFromHistory(sha1);
		if (l != null) {
			return l;
		}

		HashMap hm = hmDeletedSHA1Info;
		synchronized (hm) {
			l = (V2CLink) hm.get(sha1);
		}
		if (l == null) {
			return null;
		}

		return l;
	}

	static V2CLink getFromHistory(URL u) {
		return getFromHistory(u.toString());
	}

	static V2CLink getFromHistory(String s) {
		V2CLink l;
		synchronized (hmLinks) {
			l = (V2CLink) hmLinks.get(s);
		}
		if (l != null) {
			// Reading a link from history marks it as accessed now.
			synchronized (l) {
				l.lAccessTime = System.currentTimeMillis();
			}
		}

		return l;
	}

	static V2CLink getLinkOrCreate(String s, boolean bReloading) {
		URL u = null;
		try {
			u = new URL(s);
		} catch (MalformedURLException e) {
			V2CMiscUtil.printMalformedURLException(e);
		}

		if (u != null) {
			return getLinkOrCreate(u, bReloading);
		}

		return null;
	}

	static V2CLink getLinkOrCreate(URL u, boolean bReloading) {
		String s = u.toString();

		V2CLink l = getFromHistory(s);
		if (l == null) {
			l = new V2CLink(u, bReloading);
			addToHistory(u, l);
		}

		return l;
	}

	static V2CLink getLinkOrCreate0(String s, boolean bReloading) {
		if (s == null) {
			return null;
		}

		// Uses the raw string as the key, without parsing it as a URL.
		V2CLink l = getFromHistory(s);
		if (l == null) {
			l = new V2CLink(s, bReloading);
			addToHistory(s, l);
		}

		return l;
	}

	static boolean checkImageServerConnected(String s) {
		final ArrayList al = alImageLoadThreads;
		synchronized (al) {
			for (int i = 0; i < al.size(); i++) {
				if (s.equals(((ImageLoadThread) al.get(i)).getHost())) {
					return true;
				}
			}
		}

		return false;
	}

	static ImageLoadEntry createImageLoadEntry(String sURL, boolean bForce,
			V2CThreadAndRes t, boolean bSkipHost) {
		if (sURL == null) {
			return null;
		}

		ImageViewURLReplaceEntry iv = checkImageViewURLReplace(sURL, true);
		// URLs with a query string are refused unless a replace entry matches them or they start
		// with the literal prefix checked here.
		if (sURL.indexOf('?') >= 0 && iv == null) {
			if (!sURL.startsWith("http://loda.jp/")) {
				return null;
			}
		}
		// A plain replace entry, with no referer or extract, must rewrite the URL to one with an
		// image extension.
		if (iv != null && iv.nEntryType == 0
				&& iv.sReferer == null && iv.sReferer4 == null
				&& iv.sExtract == null) {
			String s = iv.getNewURLString();
			if (s == null || !V2CMiscUtil.checkImageExtension(s)) {
				return null;
			}
		}

		final ArrayList al = alImageLinksToLoad;
		synchronized (al) {
			// A URL that is already queued is not queued twice.
			for (int i = 0; i < al.size(); i++) {
				if (sURL.equals(((ImageLoadEntry) al.get(i)).sImageLoadURL)) {
					return null;
				}
			}
		}

		V2CLink l = getFromHistory(sURL);
		if (l != null) {
			if (l.isChecking()) {
				return null;
			}

			int nResponse = l.getResponseCode();
			// A link that already has a response code is not queued again. The one exception is a
			// forced request after a 503, which is retried.
			if (nResponse != 0
					&& (!bForce
							|| nResponse != HttpURLConnection.HTTP_UNAVAILABLE)) {
				return null;
			}
		}

		URL u = null;
		try {
			u = new URL(sURL);
		} catch (MalformedURLException e) {
			V2CMiscUtil.printMalformedURLException(e);
			return null;
		}

		String host = u.getHost();
		if (host == null || host.length() == 0) {
			return null;
		}

		if (host.equals("blocked-host.example")) {
			return null;
		}

		return new ImageLoadEntry(sURL, host, t, bSkipHost);
	}

	static void addImageLinks(ArrayList al) {
		final ArrayList a = alImageLinksToLoad;

		// Each entry is copied, and entries are added from the last one to the first.
		for (int i = al.size() - 1; i >= 0; i--) {
			addImageLink(new ImageLoadEntry((ImageLoadEntry) al.get(i)));
		}
	}

	static void addImageLink(String sURL, boolean bForce, V2CThreadAndRes t) {
		addImageLink(createImageLoadEntry(sURL, bForce, t, false));
	}

	private static void addImageLink(ImageLoadEntry e) {
		if (e == null) {
			return;
		}

		final ArrayList al = alImageLinksToLoad;
		synchronized (al) {
			al.add(e);
		}

		if (!bAutoDLPaused) {
			ImageLoadThread t = null;
			final ArrayList a = alImageLoadThreads;
			synchronized (a) {
				// A new thread starts only when no thread is serving this host and fewer than
				// nImageDLThreadNum threads run. That limit is never below 1.
				if (!checkImageServerConnected(e.sHost)
						&& a.size() < Math.max(nImageDLThreadNum, 1)) {
					t = new ImageLoadThread();
					a.add(t);
				}
			}

			if (t != null) {
				t.start();
			}
		}

		V2CImgDLStatus.statusChanged();
	}

	static void toggleAutoDLPaused() {
		setAutoDLPaused(!bAutoDLPaused);
	}

	static void setAutoDLPaused(boolean b) {
		if (b == bAutoDLPaused) {
			return;
		}

		bAutoDLPaused = b;
		V2CImgDLStatus.statusChanged();
		if (!b) {
			int n = alImageLinksToLoad.size();
			if (n > 0) {
				final ArrayList al = alImageLoadThreads;
				synchronized (al) {
					// Resuming starts at most 5 threads in total, no more than the queue length.
					// For example, 8 queued and 2 running starts 3 threads.
					n = Math.min(n, 5 - al.size());
					if (n > 0) {
						for (int i = 0; i < n; i++) {
							ImageLoadThread t = new ImageLoadThread();
							al.add(t);
							t.start();
						}
					}
				}
			}
		}
	}

	static void performAutoImgDLAction(String sCommand) {
		// Only single-character commands are handled. Unknown ones are ignored.
		if (sCommand == null || sCommand.length() != 1) {
			return;
		}

		switch (sCommand.charAt(0)) {
			case 'P':
				setAutoDLPaused(true);
				break;
			case 'R':
				setAutoDLPaused(false);
				break;
			case 'W':
				V2CImgDLStatus.setWidth();
				break;
			case 'X':
				cancelAutoDownloadImage();
				break;
		}
	}

	static int getAutoDLImgCount() {
		// Counts queued entries plus running threads.
		int n;

		final ArrayList al = alImageLinksToLoad;
		synchronized (al) {
			n = al.size();
		}

		final ArrayList a = alImageLoadThreads;
		synchronized (a) {
			n += a.size();
		}

		return n;
	}

	static void cancelAutoDownloadImage() {
		cancelAutoDownloadImage0(null);
	}

	static void cancelAutoDownloadImage(V2CThreadItem item) {
		if (item == null) {
			return;
		}

		cancelAutoDownloadImage0(item);
	}

	private static void cancelAutoDownloadImage0(V2CThreadItem item) {
		// A null item cancels every queued entry and interrupts every thread.
		boolean bAll = item == null;

		final ArrayList al = alImageLinksToLoad;
		synchronized (al) {
			if (bAll) {
				al.clear();
			} else {
				for (int i = al.size() - 1; i >= 0; i--) {
					V2CThreadAndRes t = ((ImageLoadEntry) al.get(i)).vThreadAndRes;
					if (t != null && t.getThreadItem() == item) {
						al.remove(i);
					}
				}
			}
		}

		final ArrayList a = alImageLoadThreads;
		synchronized (a) {
			for (int i = 0; i < a.size(); i++) {
				ImageLoadThread t = (ImageLoadThread) a.get(i);
				if (bAll || t.getThreadItem() == item) {
					t.interrupt();
				}
			}
		}

		V2CImgDLStatus.statusChanged();
	}

	static void reloadImageViewURLReplaceDat(boolean bReloadImageViewUrlReplace,
			boolean bReloadImageUrlReplace) {
		if (bReloadImageViewUrlReplace) {
			elImageViewURLReplace = null;
			loadImageViewURLReplaceDat();
		}

		if (bReloadImageUrlReplace) {
			V2CImageURLReplace.reload();
		}

		// Link types are checked again after either table is reloaded.
		if (bReloadImageViewUrlReplace || bReloadImageUrlReplace) {
			V2CThreadPanel.resetLinkTypeCheckAll();
		}
	}

	static ImageViewURLReplaceEntry[] getImageViewURLReplaceEntries() {
		ImageViewURLReplaceEntry[] el = elImageViewURLReplace;

		// The table is loaded lazily on first use.
		if (el == null) {
			el = loadImageViewURLReplaceDat();
		}

		return el;
	}

	private static void addOGIMAGEEntry(String s, ArrayList al) {
		// "$&" keeps the whole match for both replacements.
		al.add(new ImageViewURLReplaceEntry(Pattern.compile(s), "$&", "$&", 3, null, null));
	}
}
