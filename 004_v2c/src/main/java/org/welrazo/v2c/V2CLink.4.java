package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class V2CLink implements Comparable {
	private final static HashMap hmLinks = new HashMap();

	// links with an image cache, sorted by SHA-1
	private static V2CLink[] vllSHA1Info;
	private static int nSHA1Info;

	// relation to Image Cache or Display
	volatile byte nImageExt = -1;
	boolean bProtectCache;
	boolean bMosaic;
	boolean bNewImage;

	static boolean bMosaicNewImage;
	static boolean bProtect2chBeIcon;

	// Image Loading ( global configuration )
	static boolean bDLImageByMouseOver;
	static boolean bClickToCloseImagePopupFromLink;
	static boolean bSaveImagesToSameFolder;
	static boolean bUseAWTFileDialog;
	static byte bAutoSaveImage;
	static byte nAutoSaveMethod;
	static File vAutoSaveImageDir;
	static String sImageDLUserAgent;
	static int nImageDLThreadNum;
	static boolean bAutoDisplayCachedThumbnail;

	static int nNextImageInitialSize;

	// Cache Expiration Configuration
	private static boolean bExpireFromDLTime;
	static int nMaxDLImageFileSize, nMaxLoadImageSize, nMaxLoadImageArea;

	// HTTP Response Info
	short nResponseCode;
	String sResponseMessage;
	private String sLocation;
	int nContentLength;

	String sContentType;
	long lExpiration;
	long lDate;
	long lLastModified;

	long lTime, lAccessTime;

	// Image Cache
	volatile Reference refImageSet;
	volatile V2CImageSet visThumbnail;
	Reference refThumbnailKey;
	int iImgSHA1H;
	long lImgSHA1M, lImgSHA1L;

	// field names of linkhist.txt
	static final String[] slSaveFields;

	static void setClickToCloseImagePopupFromLink(boolean b) {
		if (b != bClickToCloseImagePopupFromLink) {
			bClickToCloseImagePopupFromLink = b;
			saveImageConf();
		}
	}

	/**
	 * The 'T' mode needs an existing directory; otherwise it falls back to 0.
	 */
	static void setAutoImageSaveConf(byte nAuto, byte nMethod, String sDir) {
		File vDir = null;
		boolean bModified = (nAuto != bAutoSaveImage);
		if (nAuto == (byte)'T') {
			vDir = new File(sDir);
			if (vDir.isDirectory()) {
				// Keeping 'T' but pointing to a different directory still counts as a change.
				if (!bModified && (vAutoSaveImageDir == null || !sDir.equals(vAutoSaveImageDir.getPath())))
					bModified = true;
			} else {
				vDir = null;
				nAuto = 0;
				// After the fallback, a change is recorded only if the previous mode was not
				// already 0.
				bModified = (bAutoSaveImage != (byte)0);
			}
		}
		if (bModified) {
			vAutoSaveImageDir = vDir;
			bAutoSaveImage = nAuto;
		}
		if (nMethod != nAutoSaveMethod) {
			bModified = true;
			nAutoSaveMethod = nMethod;
		}
		if (bModified)
			saveImageConf();
	}
	
	static void saveImageConf() {
		V2CProperty up = V2CApp.getUserProperty();
		// When everything is at its default, the property is removed instead of stored.
		if (nMaxDLImageFileSize <= 0 && sImageDLUserAgent == null &&
			nMaxLoadImageSize <= 0 && nMaxLoadImageArea <= 0 &&
			!bMosaicNewImage && !bAutoDisplayCachedThumbnail &&
			!bProtect2chBeIcon &&
			!bDLImageByMouseOver && !bClickToCloseImagePopupFromLink &&
			!bSaveImagesToSameFolder && !bUseAWTFileDialog &&
			nNextImageInitialSize == 0 &&
			bAutoSaveImage == 0 && nAutoSaveMethod == 0)
			up.remove("Link.ImageConf");
		else {
			V2CPackedPropValue v = new V2CPackedPropValue();
			v.setBoolean('m', bMosaicNewImage);
			v.setBoolean('p', bProtect2chBeIcon);
			v.setBoolean('d', bAutoDisplayCachedThumbnail);
			v.setBoolean('o', bDLImageByMouseOver);
			v.setBoolean('c', bClickToCloseImagePopupFromLink);
			v.setBoolean('s', bSaveImagesToSameFolder);
			v.setBoolean('a', bUseAWTFileDialog);
			v.setString('U', sImageDLUserAgent);
			if (nMaxDLImageFileSize > 0)
				v.setInt('F', nMaxDLImageFileSize);
			if (nMaxLoadImageSize > 0)
				v.setInt('S', nMaxLoadImageSize);
			if (nMaxLoadImageArea > 0)
				v.setInt('A', nMaxLoadImageArea);
			String sUI = (nNextImageInitialSize != 0 ?
									 V2CImageUtil.sizeToString(nNextImageInitialSize) : null);
			v.setString('N', sUI);
			// A thread count of 5 is left out of the stored value.
			if (nImageDLThreadNum != 5)
				v.setInt('T', nImageDLThreadNum);
			byte bType = bAutoSaveImage;
			// 'T' without a directory is stored as type 0.
			if (bType == (byte)'T') {
				if (vAutoSaveImageDir != null)
					v.setString('p', V2CLocalFileHandler.getV2CRelativePath(vAutoSaveImageDir));
				else
					bType = (byte)0;
			}
			if (bType != 0)
				v.setChar('h', (char)bType);
			if (nAutoSaveMethod != 0)
				v.setChar('D', (char)nAutoSaveMethod);
			up.putPackedValue("Link.ImageConf", v);
		}
	}

	/**
	 * Links are filtered on the caller's thread: only those with an image cache, and without a
	 * thumbnail unless bRecreate is set. No thread starts when none remain.
	 */
	static void createThumbnailsBG(final V2CLink[] vLinks,
			final boolean bRecreate) {
		if (vLinks == null || vLinks.length == 0)
			return;
		final ArrayList al = new ArrayList();
		for (int i = 0; i < vLinks.length; ++i) {
			final V2CLink vLink = vLinks[i];
			if (vLink == null || !vLink.hasImageCache() ||
					!bRecreate && vLink.getThumbnail() != null)
				continue;
			al.add(vLink);
		}
		if (al.size() == 0) {
			return;
		}
		final Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < al.size(); ++i) {
					V2CLink vLink = (V2CLink)al.get(i);
					vLink.createThumbnail(bRecreate);
				}
			}
		};
		t.setPriority(V2CApp.getImagePriority());
		t.start();
	}

	static void deleteThumbnails(final V2CLink[] vLinks, boolean bToo) {
		if (vLinks == null || vLinks.length == 0)
			return;
		boolean bModified = false;
		for (int i = 0; i < vLinks.length; ++i) {
			V2CLink vLink = vLinks[i];
			if (vLink == null || !vLink.clearThumbnail(true))
				continue;
			bModified = true;
			if (bToo) {
				File fTCache = vLink.getThumbnailCacheFile();
				if (fTCache != null)
					fTCache.delete();
			}
		}
		// Listeners are notified once, and only if at least one thumbnail was cleared.
		if (bModified) {
			V2CThreadPanel.styleChanged();
			V2CImageCacheList.notifyImageThumbnailChange(null);
		}

	}

	/**
	 * Values at or below zero become 0. Numbers under 2000000000 are taken as seconds and turned
	 * into milliseconds, so 1200000000 becomes 1200000000000; larger ones are kept as
	 * milliseconds.
	 */
	private static long restoreLongTime(String s) {
		long t = V2CMiscUtil.parseLong(s);
		if (t <= 0)
			return 0;
		if (t < 2000000000) // value saved in seconds
			t = t * 1000;
		return t;
	}

	static void restoreLinks() {
		restoreLinks0();
		V2CNGFileItem.restore();
		V2CJaneNGFileItem.restore();
	}

	private static void restoreLinks0() {
		final BufferedReader br = V2CLocalFileHandler.getUserConfigReader("linkhist.txt");
		if (br == null) {
			vllSHA1Info = new V2CLink[10];
			return;
		}

		final String sPath = "linkhist.txt";
		final File fLinkHist = V2CLocalFileHandler.getUserConfigFile(sPath);

		// Capacity is one slot per 200 bytes of the history file, at least 10; a 100000-byte file
		// gives 500 slots.
		vllSHA1Info = new V2CLink[Math.max(((int)fLinkHist.length() / 200), 10)];
		try {
			int[] nOption = null;
			final HashMap hm = hmLinks;
			final HashMap cstr = new HashMap();
			V2CSHA1Value v = new V2CSHA1Value();
			for (;;) {
				final String sLine = br.readLine();
				if (sLine == null)
					break;
				if (sLine.length() == 0 || sLine.charAt(0) == '#')
					continue;
				// The first non-empty, non-comment line is the header giving the column order; if
				// it cannot be parsed, loading stops with no links.
				if (nOption == null) {
					nOption = V2CMiscUtil.parseSaveFieldOrder(sLine, slSaveFields);
					if (nOption == null)
						return;
				} else {
					final String[] sldata = V2CMiscUtil.split(sLine);
					int i, nLen = sldata.length;
					// A row whose field count differs from the header is skipped.
					if (nLen != nOption.length) {
						System.out.println("restoreLinks: Field # Error !");
						System.out.println(sLine);
						continue;
					}
					V2CLink vLink = null;
					for(i = 0; i < nLen; ++i) {
						final String sField = sldata[i];
						switch (nOption[i]) {
						case 0: // URL
							// The other columns write into vLink, so the URL column has to come
							// before them in the header; an empty URL skips the rest of the row.
							if (sField == null || sField.length() == 0)
								i = nLen; // skip
							else {
								String sURL = new String(sField.toCharArray());
								vLink = new V2CLink(sURL, false);
								hm.put(sURL, vLink);
							}
							break;
						case 1: // Time
							vLink.lTime = restoreLongTime(sField);
							break;
						case 2: // AccessTime
							vLink.lAccessTime = restoreLongTime(sField);
							break;
						case 3: // ResponseCode
							vLink.nResponseCode = (short)V2CMiscUtil.parseInt(sField);
							vLink.sResponseMessage = getResponseMessage(vLink.nResponseCode);
							break;
						case 4: // ContentType
							if (sField != null && sField.length() > 0) {
								// Equal content types share one String instance across all rows.
								Object obj = cstr.get(sField);
								String sCType;
								if (obj != null) sCType = (String)obj;
								else {
									sCType = new String(sField.toCharArray());
									cstr.put(sCType, sCType);
								}
								vLink.sContentType = sCType;
							}
							break;
						case 5: // ContentLength (int)
							vLink.nContentLength = V2CMiscUtil.parseInt(sField);
							break;
						case 6: // Expiration
							vLink.lExpiration = restoreLongTime(sField);
							break;
						case 7: // Date
							vLink.lDate = restoreLongTime(sField);
							break;
						case 8: // LastModified
							vLink.lLastModified = restoreLongTime(sField);
							break;
						case 9: // Location
							if (sField != null && sField.length() > 0)
								vLink.sLocation = new String(sField.toCharArray());
							break;
						case 10: // ImageFile
							// The first 40 characters are parsed as the SHA-1, the 41st is an
							// extension index 0 to 7, and any later 'm' or 'p' sets the mosaic or
							// protect flag; for example a trailing "3mp" gives index 3 with both
							// flags.
							if (sField != null && sField.length() >= 41 && v.parse(sField)) {
								vLink.iImgSHA1H = v.iHV;
								vLink.lImgSHA1M = v.lMV;
								vLink.lImgSHA1L = v.lLV;
								int ndx = ((int)sField.charAt(40)) - 48;
								if (ndx >= 0 && ndx < 8) {
									vLink.nImageExt = (byte)ndx;
									// Only links with a valid extension index join the SHA-1 list;
									// it is sorted once after loading.
									addToSHA1Info0(vLink, -1);
								}
								int nEnd = sField.length();
								for (int j = 41; j < nEnd; ++j) {
									char ch = sField.charAt(j);
									if (ch == 'm') vLink.bMosaic = true;
									if (ch == 'p') vLink.bProtectCache = true;
								}
							}
							break;
						}
					}
				}
			}
		}
		catch(IOException ioe) { System.out.println(ioe.getMessage()); return; }
		finally { try { br.close(); } catch (IOException ioe) {} }
		// Both binary searches need the list ordered by compareTo.
		if (nSHA1Info > 1)
			Arrays.sort(vllSHA1Info, 0, nSHA1Info);
	}

	/**
	 * Checks both ends before bisecting. With several equal entries, any one of them may be
	 * returned.
	 */
	static V2CLink findLinkOfSHA1(V2CSHA1Value v) {
		synchronized (hmLinks) {
			int nEnd = nSHA1Info;
			if (nEnd <= 0)
				return null;
			final V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
			int nCompare = vllSHA1Info[0].compare(v);
			if (nCompare >= 0)
				return (nCompare == 0 ? vllSHA1Info[0] : null);
			if (nEnd == 1)
				return null;

			int nStart = 0, nNew = nEnd - 1;
			nCompare = vllSHA1Info[nNew].compare(v);
			if (nCompare <= 0)
				return (nCompare == 0 ? vllSHA1Info[nNew] : null);
			nEnd = nNew;

			// Here the entry at nStart is below v and the one at nEnd is above it; the loop stops
			// when they are adjacent.
			do { // binary search between the checked ends
				nNew = (nStart + nEnd) / 2;
				nCompare = vllSHA1Info[nNew].compare(v);
				if (nCompare == 0) {
					return vllSHA1Info[nNew];
				} else if (nStart + 1 >= nEnd) {
					break;
				}
				if (nCompare > 0)
					nEnd = nNew;
				else
					nStart = nNew;
			} while(true);
			return null;
		}
	}

	/**
	 * Must order exactly like compareTo, since the list is sorted with one and searched with the
	 * other.
	 */
	public int compare(V2CSHA1Value v) {
		if (iImgSHA1H > v.iHV)
			return 1;
		if (iImgSHA1H < v.iHV)
			return -1;
		if (lImgSHA1M > v.lMV)
			return 1;
		if (lImgSHA1M < v.lMV)
			return -1;
		if (lImgSHA1L > v.lLV)
			return 1;
		if (lImgSHA1L < v.lLV)
			return -1;
		return 0;
	}
	public int compareTo(Object o) {
		V2CLink vLink = (V2CLink)o;
		if (iImgSHA1H > vLink.iImgSHA1H)
			return 1;
		if (iImgSHA1H < vLink.iImgSHA1H)
			return -1;
		if (lImgSHA1M > vLink.lImgSHA1M)
			return 1;
		if (lImgSHA1M < vLink.lImgSHA1M)
			return -1;
		if (lImgSHA1L > vLink.lImgSHA1L)
			return 1;
		if (lImgSHA1L < vLink.lImgSHA1L)
			return -1;
		return 0;
	}

	// index in vllSHA1Info where this link's SHA-1 is found or would be inserted
	int findSHA1InfoStart() {
		int nEnd = nSHA1Info;
		if (nEnd <= 0)
			return 0;
		final V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
		// Like findLinkOfSHA1, this may land anywhere inside a run of equal entries, not only on
		// its first one.
		int nCompare = this.compareTo(vllSHA1Info[0]);
		if (nCompare <= 0)
			return 0;
		if (nEnd == 1)
			return 1;

		int nStart = 0, nNew = nEnd - 1;
		nCompare = this.compareTo(vllSHA1Info[nNew]);
		if (nCompare >= 0)
			return (nCompare == 0 ? nNew : nNew + 1);
		nEnd = nNew;

		do {
			nNew = (nStart + nEnd) / 2;
			nCompare = this.compareTo(vllSHA1Info[nNew]);
			if (nCompare == 0)
				return nNew;
			else if (nStart + 1 >= nEnd)
				break;
			else if (nCompare > 0)
				nStart = nNew;
			else
				nEnd = nNew;
		} while(true);

		// With no match, nEnd is the first entry greater than this link.
		return nEnd;
	}

	private void clearSHA1InfoBeforeImageLoad() {
		removeFromSHA1Info(1, false, 0, false);
	}

	/**
	 * Walks both sequences once, so vNGsi must be sorted in the same SHA-1 order. An empty vNGsi
	 * gives an empty array.
	 */
	static int[] createNGMatchingArray(V2CNGFileItem[] vNGsi) {
		final int nNGSI = vNGsi.length;
		final int[] nResult = new int[nNGSI];
		synchronized(hmLinks) {
			V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
			int nEnd = V2CLink.nSHA1Info;
			int nStart = 0, nMatched = 0;
			for (int i = 0; i < nNGSI; ++i) {
				final V2CSHA1Value v = vNGsi[i].getSHA1Value();
				for (; nStart < nEnd; ++nStart) {
					int nCompare = vllSHA1Info[nStart].compare(v);
					if (nCompare == 0)
						++nMatched;
					else if (nCompare > 0) {
						nResult[i] = nMatched;
						nMatched = 0;
						break;
					}
				}
				if (nStart == nEnd) {
					nResult[nNGSI - 1] = nMatched;
					break;
				}
			}
		}
		return nResult;
	}

	/**
	 * Equal SHA-1 entries are contiguous, and the start index may fall inside their run, so the
	 * scan goes both forward and backward.
	 */
	private void syncCacheState() {
		int nEnd = V2CLink.nSHA1Info;
		if (nEnd <= 0)
			return;
		V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
		int nStart = findSHA1InfoStart();
		for (int i = nStart; i < nEnd; ++i) {
			V2CLink vLink = vllSHA1Info[i];
			if (vLink == this)
				continue;
			if (this.compareTo(vLink) != 0)
				break;
			vLink.copyCacheStateFrom(this);
		}
		for (int i = nStart - 1; i >= 0; --i) {
			V2CLink vLink = vllSHA1Info[i];
			if (vLink == this)
				continue;
			if (this.compareTo(vLink) != 0)
				break;
			vLink.copyCacheStateFrom(this);
		}
	}

	/**
	 * References are shared, not copied, so these links then point to the same image set and
	 * thumbnail.
	 */
	void copyCacheStateFrom(V2CLink vLink) {
		nImageExt = vLink.nImageExt;
		bProtectCache = vLink.bProtectCache;
		bMosaic = vLink.bMosaic;
		bNewImage = vLink.bNewImage;
		refImageSet = vLink.refImageSet;
		visThumbnail = vLink.visThumbnail;
		refThumbnailKey = vLink.refThumbnailKey;
	}

	/**
	 * Relies on the sorted list so that links with the same SHA-1 are adjacent. A group's files
	 * are deleted only if no link in it keeps the cache.
	 */
	static void removeExpiredImageLink(long lCacheExpire, long lNGLinkExpire, long lNGFileExpire) {
		if (lCacheExpire <= 0 && lNGLinkExpire <= 0 && lNGFileExpire <= 0)
			return;
		Set vNG = V2CNGFileItem.checkExpiration(lNGFileExpire);
		V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
		int nEnd = V2CLink.nSHA1Info;
		if (nEnd <= 0)
			return;
		boolean bFromDLTime = V2CLink.bExpireFromDLTime;
		boolean bKeepCache = false;
		V2CLink vLastLink = null;
		// The extra pass at i == nEnd flushes the last group.
		for (int i = 0; i <= nEnd; ++i) {
			V2CLink vLink = null;
			final boolean bValid = i < nEnd;
			if (bValid)
				vLink = vllSHA1Info[i];
			// at the end of a group of equal SHA-1 links, delete its files unless one link keeps them
			if (vLink == null || vLastLink == null ||
					vLink.compareTo(vLastLink) != 0) {
				if (!bKeepCache && vLastLink != null) {
					File vICache = vLastLink.getImageFile0();
					if (vICache != null)
						vICache.delete();
					File vTCache = vLastLink.getThumbnailCacheFile();
					if (vTCache != null)
						vTCache.delete();
					File vProp = vLastLink.getImagePropFile();
					if (vProp != null)
						vProp.delete();
				}
				bKeepCache = false;
			}
			if (!bValid)
				break;
			// Response code 12 links stay unless their SHA-1 is in the expired set or their last
			// access is at or before lNGLinkExpire.
			if (vLink.nResponseCode == 12) {
				if (vNG != null && vNG.contains(vLink.createSHA1Value()))
					vLink.nResponseCode = 0;
				else if (vLink.lAccessTime <= lNGLinkExpire)
					vLink.nResponseCode = 0;
				else
					bKeepCache = true;
			} else if (!vLink.hasImageCache())
				 ;
			else if (vLink.bProtectCache)
				bKeepCache = true;
			else if (((bFromDLTime) ? vLink.lTime : vLink.lAccessTime) <= lCacheExpire)
				vLink.nResponseCode = 0;
			else
				bKeepCache = true;
			vLastLink = vLink;
		}
	}

}
