package org.welrazo.v2c;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JPanel;

public class V2CLink implements Comparable {
	private static final HashMap vNoImageTitles = new HashMap();
	private static final ArrayList alImageLinksToLoad = new ArrayList();
	private static final ArrayList alImageLoadThreads = new ArrayList();

	static String sImageDLUserAgent;
	static boolean bUseViewerWhenAutoDownload;
	static boolean bUseViewerWhenSelTextDownload;
	static boolean bAutoDLPaused;

	String sURL;
	URL uURL;
	short nResponseCode;
	private String sLocation;
	String sContentType;
	volatile byte iImageDisplayable;
	volatile byte nImageExt = -1;


	private static class SaveImages implements Runnable {
		final V2CLink[] vLinks;
		final int iIndex;
		final File fSaveDir;
		final V2CThreadItem[] vlThreadItem;
		final ArrayList alSavedLinks;
		final V2CProgressPanel vProgressPanel;

		SaveImages(V2CLink[] vLinks, int iIndex, File fSaveDir, V2CThreadItem[] vlThreadItem, ArrayList alSavedLinks,
				V2CProgressPanel vProgressPanel) {
			this.vLinks = vLinks;
			this.iIndex = iIndex;
			this.fSaveDir = fSaveDir;
			this.vlThreadItem = vlThreadItem;
			this.alSavedLinks = alSavedLinks;
			this.vProgressPanel = vProgressPanel;
		}

		public void run() {
			Thread.currentThread();
			try {
				int length = vLinks.length;
				for (int i = iIndex; i < length; i++) {
					V2CLink link = vLinks[i];
					// Links already in alSavedLinks are skipped, so a rerun from iIndex does not
					// save them twice.
					if (link != null && !alSavedLinks.contains(link)) {
						link.saveImage(V2CMain.v2cMain, fSaveDir, vlThreadItem[i], false);
						// Interruption is checked before the link is recorded, so a link whose
						// save was interrupted is not marked as saved.
						if (Thread.interrupted())
							return;
						alSavedLinks.add(link);
						vProgressPanel.setValue(i);
						// The count is 1-based, for example i = 0 of 5 shows 1/5.
						vProgressPanel.setMessage("\u4fdd\u5b58\u4e2d\u2026 \uff08" + (i + 1) + "/" + length + "\uff09");
					}
				}
			}
			finally {
				// The panel is hidden on every exit, including interruption and exceptions.
				vProgressPanel.hidePanel();
			}
		}
	}

	static class ImageLoadEntry {
		final String sImageLoadURL, sHost;
		final V2CThreadAndRes vThreadAndRes;
		final boolean bAutoDownload;
		final int iSerialNumber;

		/**
		 * The copy constructor reserves a new serial number instead of reusing e.iSerialNumber.
		 */
		ImageLoadEntry(ImageLoadEntry e) {
			this(e.sImageLoadURL, e.sHost, e.vThreadAndRes, e.bAutoDownload);
		}

		ImageLoadEntry(String sImageLoadURL, String sHost, V2CThreadAndRes vThreadAndRes, boolean bAutoDownload) {
			this.sImageLoadURL = sImageLoadURL;
			this.sHost = sHost;
			this.vThreadAndRes = vThreadAndRes;
			this.bAutoDownload = bAutoDownload;

			// A viewer serial number is reserved only when the viewer is configured for this kind
			// of download; otherwise it is -1.
			if (bAutoDownload ? bUseViewerWhenAutoDownload : bUseViewerWhenSelTextDownload)
				iSerialNumber = V2CImageViewer.getSerialNumber();
			else
				iSerialNumber = -1;
		}

		/**
		 * Equality and hash use only the URL, so two entries for the same URL count as duplicates
		 * whatever their host, thread or mode.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof ImageLoadEntry))
				return false;
			if (o == this)
				return true;
			return sImageLoadURL.equals(((ImageLoadEntry) o).sImageLoadURL);
		}

		public int hashCode() {
			return sImageLoadURL.hashCode();
		}
	}

	private static class ImageLoadThread extends Thread {
		String sHost;
		V2CThreadItem vThreadItem;

		public void run() {
			try {
				// The worker keeps taking entries until downloads are paused or no eligible entry
				// is left. The finally block then removes it from alImageLoadThreads on every
				// exit.
				while (!bAutoDLPaused) {
					sHost = null;
					ImageLoadEntry entry = null;
					synchronized (alImageLinksToLoad) {
						for(int i = 0; i < alImageLinksToLoad.size(); i++) {
							ImageLoadEntry e = (ImageLoadEntry) alImageLinksToLoad.get(i);
							V2CLink link = getFromHistory(e.sImageLoadURL);
							// Queued entries are dropped once their link is being checked, has a
							// response other than 503, or is on the NG list. Entries with no
							// history link, or with a 503, stay eligible.
							if (link != null && (link.isChecking() || link.getResponseCode() != 503 ||
							    V2CNGUrl.getEntry(link.getURLString()) != null)) {
								// Decrementing i after removal keeps the scan from skipping the
								// entry that shifts into slot i.
								alImageLinksToLoad.remove(i--);
							}
							else if (!checkImageServerConnected(e.sHost)) {
								entry = e;
								alImageLinksToLoad.remove(i);
								break;
							}
						}
					}
					V2CImgDLStatus.statusChanged();

					if (entry == null)
						break;

					sHost = entry.sHost;

					V2CThreadAndRes vThreadAndRes = entry.vThreadAndRes;
					vThreadItem = vThreadAndRes == null ? null : vThreadAndRes.getThreadItem();
					V2CLink link = getLinkOrCreate(entry.sImageLoadURL, false);
					// Mode 3 is passed for automatic downloads and 2 otherwise, along with the
					// serial number fixed when the entry was queued.
					link.downloadImage(false, false, false, entry.vThreadAndRes, entry.bAutoDownload ? 3 : 2,
							entry.iSerialNumber);
				}
			}
			finally {
				synchronized (alImageLoadThreads) {
					alImageLoadThreads.remove(this);
				}
				V2CImgDLStatus.statusChanged();
			}
		}

		String getHost() {
			return sHost;
		}

		V2CThreadItem getThreadItem() {
			return vThreadItem;
		}
	}

	private class DownloadImageThread extends Thread {
		final File vTempFile;
		final BufferedOutputStream bosOutputStream;
		V2CSHA1Value vSHA1Value;
		boolean bForce, bExplicit;
		V2CThreadAndRes vThreadAndRes;

		DownloadImageThread(File vTempFile, BufferedOutputStream bosOutputStream, V2CSHA1Value vSHA1Value,
				boolean bForce, boolean bExplicit, V2CThreadAndRes vThreadAndRes) {
			this.vTempFile = vTempFile;
			this.bosOutputStream = bosOutputStream;
			this.vSHA1Value = vSHA1Value;
			this.bForce = bForce;
			this.bExplicit = bExplicit;
			this.vThreadAndRes = vThreadAndRes;
		}

		public void run() {
			String sURL = V2CLink.this.sURL;
			String sReferer = null;
			if (sURL == null && V2CLink.this.uURL != null)
				sURL = V2CLink.this.uURL.toExternalForm();
			String sURLBak = sURL;
			synchronized (vNoImageTitles) {
				vNoImageTitles.remove(this);
			}
			String sExpandedURL = V2CShortURLUtil.checkExpandCache(sURL);
			if (sExpandedURL != null && !sURL.equals(sExpandedURL)) {
				sURL = sExpandedURL;
				V2CLink.this.sLocation = sExpandedURL;
			}

			boolean bApplyImageViewURLReplace = true;
			HashMap requestProperties = null;
			V2CImageURLReplace replace = V2CImageURLReplace.getEntry(sURL);
			if (replace != null) {
				V2CScriptIURContext context = replace.replace(sURL, vThreadAndRes);
				// A null context aborts without a response code. An empty URL sets code 13.
				if (context == null)
					return;
				sURL = context.getURL();
				if (sURL == null || sURL.length() == 0) {
					V2CLink.this.nResponseCode = 13;
					return;
				}
				requestProperties = context.getRequestProperties();
				bApplyImageViewURLReplace = context.getApplyImageViewURLReplace();
			}

			ImageViewURLReplaceEntry imageViewURLReplace;
			if (bApplyImageViewURLReplace) {
				imageViewURLReplace = checkImageViewURLReplace(sURL, true);
			}
			else
				imageViewURLReplace = null;
			boolean bHintImageExt;
			if (imageViewURLReplace != null) {
				bHintImageExt = true;
				// Types 0 and 3 rewrite the URL directly. Every other type fetches the referrer
				// page and extracts the image URL from it.
				if (imageViewURLReplace.nEntryType != 0 && imageViewURLReplace.nEntryType != 3) {
					// Fetch the referring page and extract the image URL from it
					sReferer = imageViewURLReplace.getReferrer();
					String sReferer4 = imageViewURLReplace.getReferrer4();
					HashMap headers = null;
					if (sImageDLUserAgent != null) {
						headers = new HashMap();
						headers.put("User-Agent", sImageDLUserAgent);
					}
					int nRetryCount = 0;
					// At most three pages are fetched: the first one plus up to two script
					// redirects.
					while (nRetryCount < 3) {
						V2CHttpUtil.CAndC cc = V2CHttpUtil.getRawHTTPFile(sReferer, sReferer4, null, 0L, null, 2, headers);
						if (Thread.currentThread().isInterrupted())
							return;
						sURL = null;
						if (cc == null)
							break;
						HttpURLConnection connection = cc.getConnection();
						byte[] rawContents = cc.getRawContents();
						if (connection != null && rawContents != null) {
							V2CLink.this.setFields(connection);
							// If the referrer page is itself a displayable image, its bytes become
							// the download. A failed write clears the image state.
							if (V2CLink.this.isDisplayableImage()) {
								boolean bSuccess = false;
								try {
									bosOutputStream.write(rawContents);
									bSuccess = true;
								}
								catch (IOException e) {}
								if (bSuccess) {
									vSHA1Value.update(rawContents, 0, rawContents.length);
								}
								else {
									V2CLink.this.nImageExt = -1;
									V2CLink.this.iImageDisplayable = 0;
								}
								return;
							}
						}
						if (rawContents == null)
							break;
						String sHTML = null;
						try {
							// ISO-8859-1 maps each byte to one char, so the charset meta tag can
							// be found before the real encoding is known.
							sHTML = new String(rawContents, "ISO-8859-1");
						}
						catch (UnsupportedEncodingException e) {}
						Matcher mEncoding = Pattern.compile("<meta\\s+http-equiv=\"Content-Type\"\\s+content=\"text/html;\\s*charset=([\\w-]+)\"", Pattern.CASE_INSENSITIVE).matcher(sHTML);
						String sEncoding = mEncoding.find() ? mEncoding.group(1) : null;
						if (sEncoding == null) {
							String sContentType = cc.getContentType();
							if (sContentType != null) {
								mEncoding = Pattern.compile("text/\\w+;\\s*charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(sContentType);
								if (mEncoding.matches())
									sEncoding = mEncoding.group(1);
							}
						}
						if (sEncoding != null) {
							// Shift_JIS spellings are decoded as MS932.
							if (Pattern.compile("Shift[_-]?JIS", Pattern.CASE_INSENSITIVE)
								.matcher(sEncoding).matches())
								sEncoding = "MS932";
							String sDecoded = null;
							try {
								sDecoded = new String(rawContents, sEncoding);
							}
							catch (UnsupportedEncodingException e) {}
							if (sDecoded != null)
								sHTML = sDecoded;
						}
						sURL = imageViewURLReplace.extract(sHTML);
						if (sURL != null || nRetryCount >= 2)
							break;
						Matcher mRedirect = Pattern.compile("<(?:/head|body)>(?:[^<>]*<script[^>]*>[^<]*</script>)*[^<>]*<script(?:\\s+(?:language=\"Javascript\"|type=\"text/javascript\"))?>\\s*(?:window\\.)?location(?:\\.href)?=\"([-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+)\"[^<>]*</script>", Pattern.CASE_INSENSITIVE).matcher(sHTML);
						if (!mRedirect.find()) {
							String sSubContentType = V2CLink.this.sContentType;
							if (sSubContentType != null && sSubContentType.startsWith("text/html") &&
							    rawContents.length > 10)
								V2CLink.this.extractNoImageTitle(sURLBak, rawContents);
							break;
						}
						// The redirect target is resolved against the current referrer, and that
						// referrer becomes the secondary one.
						sReferer4 = sReferer;
						try {
							sReferer = new URL(new URL(sReferer), mRedirect.group(1)).toExternalForm();
						}
						catch (MalformedURLException e) {
							break;
						}
						nRetryCount++;
					}
				}
				else {
					sURL = imageViewURLReplace.getNewURLString();
					// Implicit requests stop here when the rewritten URL lacks an image extension,
					// except for type 3.
					if (!bExplicit && imageViewURLReplace.nEntryType != 3 && sURL != null && !V2CMiscUtil.checkImageExtension(sURL))
						return;
					sReferer = imageViewURLReplace.getReferrer();
				}
			}
			else
				bHintImageExt = sURL == null ? false : V2CMiscUtil.checkImageExtension(sURL);

			String sURLEnc = V2CMiscUtil2.encodeNonAsciiInURL(sURL, "ISO-8859-1");
			URL url = null;
			try {
				url = new URL(sURLEnc);
			}
			catch (MalformedURLException e) {
				V2CMiscUtil.printMalformedURLException(e);
			}
			boolean bSuccess = V2CHttpUtil.getImageFile(url, sReferer, sImageDLUserAgent, bosOutputStream, V2CLink.this, vSHA1Value, requestProperties, bForce, bHintImageExt, 4);
			if (bSuccess || Thread.currentThread().isInterrupted())
				return;

			V2CLink.this.nImageExt = -1;
			V2CLink.this.iImageDisplayable = 0;

			String sContentType = V2CLink.this.sContentType;
			if (sContentType != null && sContentType.startsWith("text/html")) {
				// The stream is closed first so the temp file holds every byte before it is read
				// back.
				V2CLocalFileHandler.closeOutputStream(bosOutputStream);
				byte[] bytes = V2CLocalFileHandler.restoreBytesFromFile(vTempFile);

				// Fall back to the og:image meta tag of the returned page
				if (bytes != null && V2CLink.this.nResponseCode == 200 && imageViewURLReplace != null &&
				    imageViewURLReplace.nEntryType == 3 && V2CMiscUtil.isEqual(imageViewURLReplace.sRepalcedURL, "$&")) {
					String sHTML = new String(bytes);
					int iHeadStart = sHTML.indexOf("<head");
					int iHeadEnd = sHTML.indexOf("</head>", iHeadStart);
					if (iHeadStart >= 0 && iHeadEnd >= 0) {
						Matcher mPropertyOGImage = Pattern.compile("\\sproperty=[\"']og:image[\"']\\s").matcher("");
						// The offset 6 skips "<head" and the character after it.
						sHTML = sHTML.substring(iHeadStart + 6, iHeadEnd);
						int j = 0;
						for (int i; (i = sHTML.indexOf("<meta ", j)) >= 0 && (j = sHTML.indexOf('>', i)) > i; ) {
							// Starting at i + 5 keeps the space after "<meta", which the \s in the
							// property pattern needs.
							String sMetaTag = sHTML.substring(i + 5, j);
							mPropertyOGImage.reset(sMetaTag);
							if (!mPropertyOGImage.find())
								continue;
							Matcher mContent = Pattern.compile("\\scontent=[\"'](http[^\"']++)[\"']").matcher(sMetaTag);
							if (!mContent.find())
								continue;
							URL urlOGImage = null;
							try {
								urlOGImage = new URL(mContent.group(1));
							}
							catch (MalformedURLException e) {
								V2CMiscUtil.printMalformedURLException(e);
							}
							if (urlOGImage != null) {
								// The temp file and SHA-1 state are reset so the og:image bytes
								// replace the HTML page.
								vTempFile.delete();
								BufferedOutputStream bos = V2CLocalFileHandler.getBufferedOutputStream(vTempFile);
								if (bos != null) {
									try {
										clearSHA1InfoBeforeImageLoad();
										bSuccess = V2CHttpUtil.getImageFile(urlOGImage, sURLEnc, sImageDLUserAgent, bos, V2CLink.this, vSHA1Value, requestProperties, bForce, bHintImageExt, 1);
										if (bSuccess || Thread.currentThread().isInterrupted())
											return;
									}
									finally {
										V2CLocalFileHandler.closeOutputStream(bos);
									}
								}
							}
							// Only the first og:image tag with an http content value is tried.
							break;
						}
					}
				}

				// The content type is read again because the og:image request may have replaced
				// it.
				String sSubContentType = V2CLink.this.sContentType;
				if (sSubContentType != null && sSubContentType.startsWith("text/html"))
					V2CLink.this.extractNoImageTitle(sURLBak, bytes);
			}
		}
	}

	static class ImageViewURLReplaceEntry implements Cloneable {
		final int nEntryType;
		final Pattern pOriginalURL;
		Matcher mOriginalURL;
		final String sRepalcedURL, sReferer, sReferer4, sExtract;

		ImageViewURLReplaceEntry(Pattern pOriginalURL, String sRepalcedURL, String sReferer, int nEntryType, String sReferer4, String sExtract) {
			this.pOriginalURL = pOriginalURL;
			this.sRepalcedURL = sRepalcedURL;
			this.sReferer = sReferer;
			this.nEntryType = nEntryType;
			this.sReferer4 = sReferer4;
			this.sExtract = sExtract;
		}

		Matcher matcher(String sURL) {
			return pOriginalURL.matcher(sURL);
		}

		/**
		 * With bRentrant, the returned clone takes over the matcher and the cached field is
		 * cleared, so later calls do not reset the clone's match.
		 */
		synchronized ImageViewURLReplaceEntry find(String sURL, boolean bRentrant) {
			Matcher m = mOriginalURL;
			if (m != null)
				m.reset(sURL);
			else {
				m = pOriginalURL.matcher(sURL);
				mOriginalURL = m;
			}
			if (!m.find())
				return null;
			if (!bRentrant)
				return this;
			ImageViewURLReplaceEntry e;
			try {
				e = (ImageViewURLReplaceEntry) clone();
			}
			catch (CloneNotSupportedException ex) {
				e = null;
			}
			mOriginalURL = null;
			return e;
		}

		/**
		 * This depends on find having set mOriginalURL. Without appendTail, text before the match
		 * is kept and text after it is dropped.
		 */
		private String replace(String sReplaceTemplate) {
			sReplaceTemplate = V2CMiscUtil.convertJaneRegExp(sReplaceTemplate);
			Matcher m = mOriginalURL;
			m.reset();
			m.find();
			StringBuffer sbNewURL = new StringBuffer();
			try {
				m.appendReplacement(sbNewURL, sReplaceTemplate);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("Pattern: " + pOriginalURL);
				System.out.println("Replace: " + sReplaceTemplate);
			}
			return sbNewURL.toString();
		}

		String getNewURLString() {
			String sReplace = sRepalcedURL;
			return sReplace == null || sReplace.length() == 0 ? null : replace(sReplace);
		}

		String getReferrer() {
			String sReplace = sReferer;
			return sReplace == null || sReplace.length() == 0 ? null : replace(sReplace);
		}

		String getReferrer4() {
			String sReplace = sReferer4;
			return sReplace == null || sReplace.length() == 0 ? null : replace(sReplace);
		}

		String extract(String sHTML) {
			if (sHTML == null || sExtract == null)
				return null;
			Matcher m = Pattern.compile(replace(sExtract), Pattern.CASE_INSENSITIVE).matcher(sHTML);
			if (!m.find())
				return null;
			int nGroupCount = m.groupCount();
			if (nGroupCount < 1)
				return null;
			String sReplace = sRepalcedURL;
			int i = 0;
			for ( ; (i = sReplace.indexOf("$EXTRACT", i)) >= 0; ) {
				int n = 8;
				int nGroup = 1;
				if (sReplace.length() > i + 8) {
					char c = sReplace.charAt(i + 8);
					if (c >= '1' && c <= '9') {
						nGroup = c - '0';
						n++;
					}
				}
				String sEsc;
				if (nGroup <= nGroupCount && (sEsc = m.group(nGroup)) != null) {
					// A "$" in the group is escaped so the later replace() keeps it literally.
					sEsc = V2CMiscUtil.replaceAll(sEsc, "$", "\\$");
					sReplace = sReplace.substring(0, i) + sEsc + sReplace.substring(i + n);
					// Advancing past the inserted text stops a $EXTRACT inside the group from
					// being expanded.
					i += sEsc.length();
				}
				else
					sReplace = sReplace.substring(0, i) + sReplace.substring(i + n);
			}
			return V2CMiscUtil.replaceAll(replace(sReplace), "&amp;", "&");
		}
	}

	static class ClassStateSaver extends V2CClassStateSaver {
		ClassStateSaver() {
			super(600);
		}

		public void doSaveState() {
			V2CLink.saveTempState();
		}

		void requestSave() {
			requestSave(false);
		}
	}

	class ThumbnailPanel extends JPanel {
		final V2CImageSet vThumbnailImage;

		ThumbnailPanel(V2CImageSet vThumbnailImage) {
			this.vThumbnailImage = vThumbnailImage;
		}

		public void paintComponent(Graphics g) {
			g.clearRect(0, 0, getWidth(), getHeight());
			V2CImageSet vImageSet = vThumbnailImage;
			// The image is centred, for example a 100-wide image in a 120-wide panel gets ix = 10.
			int ix = (getWidth() - vImageSet.getWidth()) / 2;
			int iy = (getHeight() - vImageSet.getHeight()) / 2;
			vImageSet.draw((Graphics2D) g, ix, iy);
		}

		public Dimension getPreferredSize() {
			V2CImageSet vImageSet = vThumbnailImage;
			// The extra 20 leaves a 10-pixel margin on each side.
			return new Dimension(vImageSet.getWidth() + 20, vImageSet.getHeight() + 20);
		}

		void imageThumbnailUpdated(V2CImageSet vImageSet) {
			if (vImageSet == vThumbnailImage)
				repaint();
		}
	}

	private static class DownloadInfo {
		final Thread thDownloadThread;
		int nDownloadedLength;

		DownloadInfo(Thread thDownloadThread) {
			this.thDownloadThread = thDownloadThread;
		}
	}

	private static class ThumbnailKeyReference extends SoftReference implements V2CReference {
		final V2CLink vLink;

		ThumbnailKeyReference(Object o, V2CLink vLink) {
			// The reference is registered on the application queue, and release() hands it back to
			// the link to drop the thumbnail.
			super(o, V2CApp.getRefQueue());
			this.vLink = vLink;
		}

		public void release() {
			vLink.releaseThumbnail(this);
		}
	}
}
