/*
 * Classifies a board by its URL and settings into one of a few upload-site kinds, then answers
 * per-kind questions used when attaching files to posts: how to build thumbnail and full image
 * URLs from a stored file name, what file sizes and formats are allowed, and whether uploading or
 * a delete password applies. The kind is fixed once in the constructor, and every other method
 * switches on it. guessMimeType chains the size check, an ImageIO format probe and the kind's
 * format list to pick a MIME type, showing an error dialog on most rejections.
 */
package org.welrazo.v2c;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class V2CImageBBSProps {
	final V2CBoardItem vBoardItem;
	/**
	 * Holds one of the BBS_ constants below, set once in the constructor and switched on by every
	 * query method.
	 */
	final int nBBS;

	private final int BBS_OTHER       = 0;
	private final int BBS_G2          = 1;
	private final int BBS_BLOGKAKIKO  = 2;
	private final int BBS_IMG0CH      = 3;
	private final int BBS_CYNTHIA     = 4;
	private final int BBS_ULACC       = 5;
	
	public V2CImageBBSProps(V2CBoardItem item) {
		vBoardItem = item;
		String url = vBoardItem.getURLString();
		// Without a URL the board gets the generic kind and no string checks are run.
		if (url == null) {
			nBBS = BBS_OTHER;
			return;
		}
		// Checks run in order and the first match wins, so a URL fitting several patterns gets the
		// earliest kind.
		if (url.matches("https?://[\\w-]+\\.ula\\.cc/.+")) {
			nBBS = BBS_ULACC;
		} else if (url.startsWith("http://up.80.kg/") &&
				   url.endsWith("banana100m/")) {
			nBBS = BBS_G2;
		} else if (url.charAt(7) == 'b' &&
				   (url.regionMatches(10, ".30.kg/", 0, 7) ||
					url.regionMatches(10, ".kakiko.com/", 0, 12))) {
			nBBS = BBS_BLOGKAKIKO;
		} else {
			// Boards matching no URL pattern are classified by the BBS_MODE setting: an empty
			// value, "news" or "picture" selects BBS_IMG0CH, while a missing or other value leaves
			// BBS_OTHER.
			String para = vBoardItem.getSettingProperty().get("BBS_MODE");
			if (para != null && (para.length() == 0 ||
								 para.equals("news") ||
								 para.equals("picture"))) {
				nBBS = BBS_IMG0CH;
			} else {
				nBBS = BBS_OTHER;
			}
		}
	}

	boolean isG2() {
		return (nBBS == BBS_G2);
	}
	
	boolean isBlogKakiko() {
		return (nBBS == BBS_BLOGKAKIKO);
	}
	
	/**
	 * Returns null for a null name and for any kind other than BBS_G2 and BBS_BLOGKAKIKO;
	 * createOriginalURLString uses the same dispatch without the thumbnail form.
	 */
	String createThumbnailURLString(String name) {
		if (name == null) {
			return null;
		}
		switch (nBBS) {
		case BBS_G2:
			return createG2URLString(name, true);
		case BBS_BLOGKAKIKO:
			return createBlogKakikoURLString(name, true);
		}
		return null;
	}
	
	String createOriginalURLString(String name) {
		if (name == null) {
			return null;
		}
		switch (nBBS) {
		case BBS_G2:
			return createG2URLString(name, false);
		case BBS_BLOGKAKIKO:
			return createBlogKakikoURLString(name, false);
		}
		return null;
	}

	/**
	 * Builds a path from prefixes of the name: "1234567890abcdefgh.png" gives
	 * "1234/12345678/90/1234567890abcdefgh.png", and the thumbnail form adds "_thumbnail/" and
	 * ends in "1234567890abcdefghs.png". Names shorter than 20 characters yield null, which also
	 * keeps the substring calls in range.
	 */
	private String createG2URLString(String name, boolean thumbnail) {
		if (name.length() < 20) {
			return null;
		}
		StringBuffer buf = new StringBuffer(100);
		buf.append("http://up.80.kg/_img/");
		if (thumbnail) {
			buf.append("_thumbnail/");
		}
		buf.append(name.substring(0, 4)).append('/');
		buf.append(name.substring(0, 8)).append('/');
		buf.append(name.substring(8, 10)).append('/');
		buf.append(name);
		// Inserts an 's' before a three- or four-letter extension; if neither position holds a dot
		// the name stays unchanged.
		if (thumbnail) {
			int nLen = buf.length();
			if (buf.charAt(nLen - 4) == '.') {
				buf.insert(nLen - 4, 's');
			} else if (buf.charAt(nLen - 5) == '.') {
				buf.insert(nLen - 5, 's');
			}
		}
		return buf.toString();
	}

	private String createBlogKakikoURLString(String name, boolean thumbnail) {
		if (name.length() < 20) {
			return null;
		}
		StringBuffer buf = new StringBuffer(100);
		// Same layout as createG2URLString, but the host comes from the board's own URL.
		buf.append("http://").append(vBoardItem.getURL().getHost());
		buf.append("/_img/");
		if (thumbnail) {
			buf.append("_thumbnail/");
		}
		buf.append(name.substring(0, 4)).append('/');
		buf.append(name.substring(0, 8)).append('/');
		buf.append(name.substring(8, 10)).append('/');
		buf.append(name);
		if (thumbnail) {
			int nLen = buf.length();
			if (buf.charAt(nLen - 4) == '.') {
				buf.insert(nLen - 4, 's');
			} else if (buf.charAt(nLen - 5) == '.') {
				buf.insert(nLen - 5, 's');
			}
		}
		return buf.toString();
	}

	// for posting choice...
	
	boolean checkFileSize(int nSize) {
		// Returns false when the size in bytes is over the kind's limit: 10 * 1024 * 1024 =
		// 10485760 bytes for BBS_G2 and BBS_BLOGKAKIKO, while kinds other than these and
		// BBS_IMG0CH accept any size.
		switch (nBBS) {
		case BBS_G2:
		case BBS_BLOGKAKIKO:
			if (nSize > 10 * 1024 * 1024) {
				return false;
			}
			break;

		case BBS_IMG0CH:
			int max = -1;
			V2CProperty prop = vBoardItem.getSettingProperty();
			// BBS_IMG0CH prefers BBS_IMG_MAX_SIZE and falls back to IMG_MAX_SIZE only when that is
			// absent or negative; a final limit of zero or less rejects every file.
			max = prop.getInt("BBS_IMG_MAX_SIZE", -1);
			if (max < 0) {
				max = prop.getInt("IMG_MAX_SIZE");
			}
			if (max <= 0 || nSize > max) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Multipart posting is used exactly when a file can be uploaded.
	 */
	boolean postByMultiPart(boolean bNew) {
		return canUploadFile(bNew);
	}
	
	boolean canUploadFile(boolean bNew) {
		switch (nBBS) {
		case BBS_G2:
			return true;
		case BBS_CYNTHIA:
			return false;
		case BBS_IMG0CH:
			// A new thread (bNew true) needs mode "news" and a reply needs mode "picture"; with no
			// BBS_MODE the break leads to false.
			String para = vBoardItem.getSettingProperty().get("BBS_MODE");
			if (para != null) {
				return (bNew ? para.equals("news") : para.equals("picture"));
			}
			break;
		case BBS_ULACC:
			return false;
		}
		return false;
	}

	boolean canSetDelPass() {
		return (nBBS == BBS_G2 || nBBS == BBS_CYNTHIA);
	}
	
	/**
	 * A null result means no format restriction; BBS_G2 limits images to these names, which are
	 * matched against the lowercased ImageIO format name.
	 */
	private String[] getSupportedFormats() {
		switch (nBBS) {
		case BBS_G2:
			return new String[]{ "gif", "jpeg", "png" };
		case BBS_IMG0CH:
			return null;
		}
		return null;
	}
	
	// サポートしていないフォーマットの時はnullを返すよ。

	String guessMimeType(File f) {
		/**
		 * MIMEタイプを取得する
		 */
		
		int nLen = (int)f.length();
		
		// The length is cast to int before the checks; a missing file also reports 0 and is
		// rejected here, before any size check or image probing.
		if (nLen == 0) {
			V2CSwingUtil.showErrorMessage("ファイルが存在しないか、\n内容がありません。");
			return null;
		}
		if (!checkFileSize(nLen)) {
			V2CSwingUtil.showErrorMessage("ファイルが大き過ぎます。");
			return null;
		}
		
		String fmt = null;
		ImageInputStream	iis = null;
		ImageReader			reader = null;
		
		try {
			// The first ImageIO reader that recognizes the stream supplies the format name; stream
			// and reader are released in finally on every path, and an IOException just leaves fmt
			// null.
			iis = ImageIO.createImageInputStream(f);
			if (iis != null) {
				Iterator ii = ImageIO.getImageReaders(iis);
				if (ii.hasNext()) {
					reader = (ImageReader)ii.next();
					reader.setInput(iis);
					fmt = reader.getFormatName();
				}
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			if (iis != null) {
				try {
					iis.close();
				} catch (IOException e2) { ; }
			}
			if (reader != null) {
				reader.dispose();
			}
		}
		
		String[] formats = getSupportedFormats();
		// A recognized format becomes "image/" plus its lowercase name, so "PNG" gives
		// "image/png", unless the kind's list excludes it, in which case null is returned without
		// an error dialog.
		if (fmt != null) {
			fmt = fmt.toLowerCase();
			if (formats != null) {
				boolean supported = false;
				for (int i = 0; i < formats.length; ++i) {
					if (fmt.equals(formats[i])) {
						supported = true;
						break;
					}
				}
				if (!supported) {
					return null;
				}
			}
			fmt = "image/" + fmt;
		} else if (formats == null) {
			// サポートが定義されていない場合(..and not image?)
			String ext = V2CLocalFileHandler.getFileExtension(f);
			// Unrecognized files on unrestricted kinds take a MIME type from their extension via
			// this four-entry table, with unknown or missing extensions falling back to
			// application/octet-stream.
			if (ext != null) {
				final String[][] table = {
					{ "zip",  "application/zip" },
					{ "pdf",  "application/pdf" },
					{ "rar",  "application/rar" },
					{ "txt",  "text/plain" },
				};
				for (int i = 0; i < table.length; ++i) {
					if (ext.equals(table[i][0])) {
						fmt = table[i][1];
						break;
					}
				}
			}
			
			if (fmt == null) {
				fmt = "application/octet-stream";
			}
		}
			
		// Null reaches here only when no image format was found and the kind restricts formats, as
		// BBS_G2 does.
		if (fmt == null) {
			V2CSwingUtil.showErrorMessage("ファイルフォーマットエラー");
		}
		
		return fmt;
	}
}
