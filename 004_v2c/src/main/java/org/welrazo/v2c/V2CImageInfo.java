/*
 * Identifies an image file by its first two bytes as JPEG, PNG, GIF, BMP or WEBP, reads its width
 * and height from the format header, and for JPEG walks the APP segments to render JFIF and
 * Exif/TIFF directory contents as indented text. parse drives everything: it picks a per-format
 * reader, and that reader fills the instance fields (size, bExif, bJFIF, bICC, nOrientation) as
 * side effects. parse then falls back to ImageIO for the size and assembles sInfoString. Exif tag
 * names, number formats, value labels and unit affixes come from static maps that the static
 * initializer loads once from a config file. showPanel wraps the result in a sized, scrollable,
 * read-only dialog.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class V2CImageInfo {
    /**
     * Config file read by restoreTagName through V2CLocalFileHandler.getConfigReader.
     */
    private static final String sTagNameFile =
	    "exif.txt";
    /**
     * TIFF type names indexed by type code; appendMultiParameterMessage uses index 0 for any code
     * outside 1..12.
     */
    private static final String[] slFormatNames = {
	"UNKNOWN", "BYTE", "ASCII", "SHORT",
	"LONG", "RATIONAL", "SBYTE", "UNDEFINED",
	"SSHORT", "SLONG", "SRATIONAL", "FLOAT", "DOUBLE"
    };
    private static final String sFormatError = "フォーマットエラー";
    /**
     * Tag number to display name, from the config 'T' lines; tags with no entry are printed as
     * hex.
     */
    private static final HashMap<Integer, String> hmTagNames = new HashMap<>();
    /**
     * Per-tag DecimalFormat, applied only to RATIONAL and SRATIONAL values whose denominator is
     * nonzero.
     */
    private static final HashMap<Integer, DecimalFormat> hmFormats = new HashMap<>();
    /**
     * Per-tag labels for single SHORT values; the value itself is the array index.
     */
    private static final HashMap<Integer, String[]> hmParameters = new HashMap<>();
    /**
     * Per-tag two-element arrays: element 0 is written before the value and element 1 after it.
     */
    private static final HashMap<Integer, String[]> hmUnits = new HashMap<>();
    /**
     * Codes stored in nFormat; nFormat stays 0 when the first two bytes match none of them.
     */
    static final int FORMAT_JPEG = 1;
    static final int FORMAT_PNG  = 2;
    static final int FORMAT_GIF  = 3;
    static final int FORMAT_BMP  = 4;
    static final int FORMAT_WEBP = 5;
    /**
     * May be null, in which case parse returns without touching the file.
     */
    final File fImageFile;
    int nFormat;
    String sFormatName;
    /**
     * A value of zero or less means unknown; parse seeds it from its arguments, and the format
     * readers or ImageIO overwrite it.
     */
    int nWidth;
    int nHeight;
    /**
     * Set once appendExifInfo finds a valid TIFF byte-order mark and magic number.
     */
    boolean bExif;
    /**
     * Holds the value of tag 274 when that tag is a single SHORT; otherwise it keeps its default
     * 0.
     */
    int nOrientation;
    boolean bJFIF;
    boolean bICC;
    /**
     * A snapshot of bJFIF taken when the ICC segment is seen, so it is true only if a valid JFIF
     * APP0 segment was parsed earlier in the stream.
     */
    boolean bJFIFBeforeICC;
    /**
     * Assigned only when parse is asked for info text; otherwise it stays null.
     */
    String sInfoString;
    static {
	// Runs once at class load, so the tag maps are filled before any instance parses a file.
	restoreTagName();
    }

    /**
     * CFA colour letters indexed by byte value 0..6; getFilterColor turns any other byte into '?'.
     */
    private static final char[] clFilterColor = { 'R', 'G', 'B', 'C', 'M', 'Y', 'W' };

    /**
     * Reads four bytes as a big-endian int, e.g. 00 00 01 02 gives 258. It returns -1 if the
     * stream ends partway through.
     */
    private static int readInt(BufferedInputStream bis) throws IOException {
	int i0 = bis.read();
	int i1 = bis.read();
	int i2 = bis.read();
	int i3 = bis.read();
	if ((i0 < 0) || (i1 < 0) || (i2 < 0) || (i3 < 0)) {
	    return -1;
	}
	return (i0 << 24) | (i1 << 16) | (i2 << 8) | i3;
    }

    /**
     * Little-endian counterpart of readInt: bytes 02 01 00 00 give 258.
     */
    private static int readIntR(BufferedInputStream bis) throws IOException {
	int i0 = bis.read();
	int i1 = bis.read();
	int i2 = bis.read();
	int i3 = bis.read();
	if ((i0 < 0) || (i1 < 0) || (i2 < 0) || (i3 < 0)) {
	    return -1;
	}
	return (i3 << 24) | (i2 << 16) | (i1 << 8) | i0;
    }

    /**
     * Big-endian 16-bit read giving 0..65535, or -1 at end of stream.
     */
    private static int readShort(BufferedInputStream bis) throws IOException {
	int i0 = bis.read();
	int i1 = bis.read();
	if ((i0 < 0) || (i1 < 0)) {
	    return -1;
	}
	return (i0 << 8) | i1;
    }

    /**
     * Little-endian 16-bit read: bytes 02 01 give 258.
     */
    private static int readShortR(BufferedInputStream bis) throws IOException {
	int i0 = bis.read();
	int i1 = bis.read();
	if ((i0 < 0) || (i1 < 0)) {
	    return -1;
	}
	return (i1 << 8) | i0;
    }

    /**
     * A 'T' line sets the current tag, and the 'F', 'P' and 'U' lines after it attach a format,
     * labels or units to that tag. Attribute lines that appear before any valid 'T' line are
     * dropped, because num is still null.
     */
    private static void restoreTagName() {
	BufferedReader br = V2CLocalFileHandler.getConfigReader(sTagNameFile);
	if (br == null) {
	    System.out.println("cannot read " + sTagNameFile + " !");
	    return;
	}
	try {
	    Integer num = null;
	    String sBuf;
	    while ((sBuf = br.readLine()) != null) {
		// 空行、コメント行の場合
		if ((sBuf.length() == 0) || (sBuf.charAt(0) == '#')) {
		    continue;
		}
		// 最初の文字を取り出す
		char c = sBuf.charAt(0);
		// フォーマットの場合
		if (c == 'F') {
		    if (num != null) {
			// The text after the leading letter is used as the DecimalFormat pattern; an invalid
			// pattern would throw out of the static initializer.
			DecimalFormat df = new DecimalFormat(sBuf.substring(1));
			hmFormats.put (num, df);
		    }
		} else if (c == 'P') {
		    if (num != null) {
			String[] sl = V2CMiscUtil.split(sBuf.substring(1));
			hmParameters.put (num, sl);
		    }
		} else if (c == 'U') {
		    if (num != null) {
			String[] sl = V2CMiscUtil.split(sBuf.substring(1));
			// Exactly a prefix and a suffix are required, because appendIFDInfo reads both
			// elements without a length check.
			if (sl.length != 2) {
			    continue;
			}
			hmUnits.put (num, sl);
		    }
		} else if (c == 'T') {
		    // Field 0 is the tag in hex and field 2 is the display name; lines without exactly
		    // three fields, or with a bad hex tag, are skipped.
		    String sl[] = V2CMiscUtil.split(sBuf.substring(1));
		    if (sl.length != 3) {
			continue;
		    }
		    int i = 0;
		    try {
			i = V2CMiscUtil.parseHexString (sl[0]);
		    } catch (NumberFormatException e) {
			continue;
		    }
		    num = new Integer(i);
		    hmTagNames.put (num, sl[2]);
		} else {
		    System.out.println("unknown type: " + sBuf);
		}
	    }
	} catch (IOException e) {
	    System.out.println(e.getMessage());
	} finally {
	    // Closed in finally so the reader is released even after a read error.
	    try {
		br.close();
	    } catch (IOException e) {
	    }
	}
    }

    /**
     * Null-tolerant append; it does nothing when sb is null.
     */
    private static void appendToSB(String s, StringBuffer sb) {
	if (sb != null) {
	    sb.append (s);
	}
    }

    /**
     * A cursor over a TIFF block plus its byte order. The entry readers always consume the 4-byte
     * value field, so the pointer lands on the next 12-byte directory entry. The rational fields
     * hold the most recently read rational for the accessor methods.
     */
    private static class ByteArrayWithPointer {
	byte[] blBytes;
	int iPointer;
	boolean bBigEndian;
	int iRational0, iRational1;
	long lRational0, lRational1;

	/**
	 * Shares the same byte array and copies position and byte order only; the rational fields
	 * start at zero.
	 */
	ByteArrayWithPointer (ByteArrayWithPointer bawp) {
	    blBytes = bawp.blBytes;
	    iPointer = bawp.iPointer;
	    bBigEndian = bawp.bBigEndian;
	}

	ByteArrayWithPointer (byte[] bl, int pointer, boolean _bBigEndian) {
	    blBytes = bl;
	    iPointer = pointer;
	    bBigEndian = _bBigEndian;
	}

	/**
	 * True when nLength bytes remain from the current pointer.
	 */
	boolean checkLength (int nLength) {
	    return (blBytes.length >= iPointer + nLength) ? true : false;
	}

	void setPointer (int i) {
	    iPointer = i;
	}

	void skip (int i) {
	    iPointer += i;
	}

	/**
	 * Reads four bytes at the pointer as a signed int without advancing it or checking bounds. In
	 * little-endian order, bytes 01 00 00 00 give 1.
	 */
	int getTIFFSLong () {
	    int rv = 0;
	    if (bBigEndian) {
		for (int i = 0;i < 4; i++) {
		    rv = (rv << 8) + (blBytes[iPointer + i] & 0xff);
		}
	    } else {
		for (int i = 3;i >= 0; i--) {
		    rv = (rv << 8) + (blBytes[iPointer + i] & 0xff);
		}
	    }
	    return rv;
	}

	/**
	 * Same as getTIFFSLong but accumulated in a long, so bytes FF FF FF FF give 4294967295 rather
	 * than -1.
	 */
	long getTIFFLong () {
	    long rv = 0;
	    if (bBigEndian) {
		for (int i = 0;i < 4; i++) {
		    rv = (rv << 8) + (blBytes[iPointer + i] & 0xff);
		}
	    } else {
		for (int i = 3;i >= 0; i--) {
		    rv = (rv << 8) + (blBytes[iPointer + i] & 0xff);
		}
	    }
	    return rv;
	}

	/**
	 * Bounds-checked form that advances four bytes; it returns default_return and leaves the
	 * pointer alone when fewer than four bytes remain.
	 */
	long getTIFFLong (long default_return) {
	    if (blBytes.length < iPointer + 4) {
		return default_return;
	    }
	    long rv = getTIFFLong ();
	    iPointer += 4;
	    return rv;
	}

	/**
	 * Two-byte read at the pointer that neither advances nor checks bounds.
	 */
	int getTIFFShort () {
	    int rv = 0;
	    if (bBigEndian) {
		rv = ((blBytes[iPointer] & 0xff) << 8) +
		     (blBytes[iPointer + 1] & 0xff);
	    } else {
		rv = ((blBytes[iPointer + 1] & 0xff) << 8) +
		     (blBytes[iPointer] & 0xff);
	    }
	    return rv;
	}

	/**
	 * Bounds-checked form that advances two bytes, or returns default_return without moving.
	 */
	int getTIFFShort (int default_return) {
	    if (blBytes.length < iPointer + 2) {
		return default_return;
	    }
	    int rv = getTIFFShort ();
	    iPointer += 2;
	    return rv;
	}

	/**
	 * Counts of four bytes or fewer are stored inline in the value field; larger counts store an
	 * offset there. Offsets index blBytes directly because appendExifInfo moved the TIFF header to
	 * index 0. The pointer always advances past the 4-byte field, even when null is returned.
	 */
	String getTIFFEntryString (int nLength) {
	    int nOffset;
	    if (nLength <= 4) {
		nOffset = iPointer;
	    } else {
		nOffset = (int) getTIFFLong ();
	    }
	    iPointer += 4;
	    if ((nOffset <= 0) ||
		(blBytes.length < nOffset + nLength)) {
		return null;
	    }
	    // If the last byte is not NUL, the count grows by one to take in the next byte, which the
	    // check below then requires to be NUL.
	    if (blBytes[nOffset + nLength - 1] != 0) {
		nLength++;
		if (blBytes.length < nOffset + nLength) {
		    return null;
		}
	    } else {
		// チェック用のレングスより小さい長さになるか、
		// もしくは１度０でなくなるまで減らしていく
		for (int i = nOffset + nLength - 2; i >= nOffset; i--) {
		    if (blBytes[i] != 0) {
			break;
		    }
		    nLength--;
		}
	    }
	    // A string that is only a terminator, or that still lacks a final NUL, gives null.
	    if ((nLength <= 1) ||
		(blBytes[nOffset + nLength - 1] != 0)) {
		return null;
	    }
	    return new String (blBytes, nOffset, nLength - 1);
	}

	/**
	 * A SHORT is left-aligned in the 4-byte value field: two bytes are read, and the pointer moves
	 * four.
	 */
	int getTIFFEntryShort () {
	    int rv = getTIFFShort ();
	    iPointer += 4;
	    return rv;
	}

	long getTIFFEntryLong () {
	    long rv = getTIFFLong ();
	    iPointer += 4;
	    return rv;
	}

	/**
	 * Returns the reduced fraction as "num/den" and leaves the reduced numbers in lRational0/1 for
	 * the accessors and appendRationalValue.
	 */
	String getTIFFEntryRational () {
	    if (!setTIFFEntryRationalNumbers ()) {
		return null;
	    }
	    reduceRational ();
	    return String.valueOf (lRational0) + "/" + String.valueOf (lRational1);
	}

	long getTIFFEntryRationalNumerator () {
	    // 呼ぶ前に getTIFFEntryRational が呼ばれてないとおかしなことになる
	    return lRational0;
	}

	long getTIFFEntryRationalDenominator () {
	    return lRational1;
	}

	/**
	 * Dividing by a zero denominator gives Infinity or NaN, so callers check the denominator
	 * first.
	 */
	double getTIFFEntryRationalValue () {
	    return (((double) lRational0) / ((double) lRational1));
	}

	/**
	 * A RATIONAL is always stored at an offset (8 bytes: numerator, then denominator). The pointer
	 * is advanced past the value field first, then saved and restored around the reads so the
	 * directory walk continues at the next entry.
	 */
	boolean setTIFFEntryRationalNumbers () {
	    int nOffset = (int) getTIFFLong ();
	    iPointer += 4;
	    if ((nOffset <= 0) ||
		(blBytes.length < nOffset + 8)) {
		return false;
	    }
	    int pointer = iPointer;
	    iPointer = nOffset;
	    lRational0 = getTIFFLong ();
	    iPointer += 4;
	    lRational1 = getTIFFLong ();
	    iPointer = pointer;
	    return true;
	}

	/**
	 * Leaves a zero numerator or denominator untouched and turns equal parts into 1/1. It then
	 * divides through when one part divides the other, and otherwise does trial division from 2 to
	 * small/2, restarting after each common factor. Example 12/18: 2 gives 6/9, then 3 gives 2/3,
	 * and the limit of 1 ends the search.
	 */
	void reduceRational () {
	    if ((lRational0 == 0) || (lRational1 == 0)) {
		return;
	    }
	    if (lRational0 == lRational1) {
		lRational0 = lRational1 = 1;
		return;
	    }
	    if (lRational0 < lRational1) {
		if ((lRational1 % lRational0) == 0) {
		    lRational1 /= lRational0;
		    lRational0 = 1;
		}
	    } else {
		if ((lRational0 % lRational1) == 0) {
		    lRational0 /= lRational1;
		    lRational1 = 1;
		}
	    }
	    if ((lRational0 == 1) || (lRational1 == 1)) {
		return;
	    }
	    boolean order = (lRational0 < lRational1) ? true : false;
	    long small, big;
	    if (order) {
		small = lRational0;
		big = lRational1;
	    } else {
		small = lRational1;
		big = lRational0;
	    }
	    // 2^24 以上なら諦める
	    if (small > 16777215L) {
		return;
	    }
	    do {
		boolean retry = false;
		long limit = small / 2;
		for (long i = 2;i <= limit; i++) {
		    if (((small % i) == 0) && ((big % i) == 0)) {
			small /= i;
			big /= i;
			retry = true;
			break;
		    }
		}
		if (!retry) {
		    break;
		}
	    } while (true);
	    if (order) {
		lRational0 = small;
		lRational1 = big;
	    } else {
		lRational0 = big;
		lRational1 = small;
	    }
	}

	/**
	 * A count of zero or less returns null after skipping the value field. Otherwise the bytes are
	 * copied inline or from the offset, following the same rule as getTIFFEntryString.
	 */
	byte[] getTIFFEntryUndefined (int nLength) {
	    if (nLength <= 0) {
		iPointer += 4;
		return null;
	    }
	    int nOffset;
	    if (nLength <= 4) {
		nOffset = iPointer;
	    } else {
		nOffset = (int) getTIFFLong ();
	    }
	    iPointer += 4;
	    if ((nOffset <= 0) ||
		(blBytes.length < nOffset + nLength)) {
		return null;
	    }
	    byte[] blRet = new byte[nLength];
	    System.arraycopy (blBytes, nOffset, blRet, 0, nLength);
	    return blRet;
	}

	/**
	 * Signed counterpart of getTIFFEntryRational, storing the result in iRational0/1.
	 */
	String getTIFFEntrySRational () {
	    if (!setTIFFEntrySRationalNumbers ()) {
		return null;
	    }
	    reduceSRational ();
	    return String.valueOf (iRational0) + "/" + String.valueOf (iRational1);
	}

	int getTIFFEntrySRationalNumerator () {
	    // 呼ぶ前に getTIFFEntrySRational が呼ばれてないとおかしなことになる
	    return iRational0;
	}

	int getTIFFEntrySRationalDenominator () {
	    return iRational1;
	}

	double getTIFFEntrySRationalValue () {
	    return (((double) iRational0) / ((double) iRational1));
	}

	/**
	 * Same layout and pointer handling as setTIFFEntryRationalNumbers, read with signed 32-bit
	 * values.
	 */
	boolean setTIFFEntrySRationalNumbers () {
	    int nOffset = (int) getTIFFLong ();
	    iPointer += 4;
	    if (nOffset <= 0) {
		return false;
	    }
	    if (blBytes.length < nOffset + 8) {
		return false;
	    }
	    int pointer = iPointer;
	    iPointer = nOffset;
	    iRational0 = getTIFFSLong ();
	    iPointer += 4;
	    iRational1 = getTIFFSLong ();
	    iPointer = pointer;
	    return true;
	}

	/**
	 * Reduces only when both parts are positive, so a negative value such as -1/3 is printed
	 * exactly as stored; the reduction steps match reduceRational.
	 */
	void reduceSRational () {
	    if ((iRational0 <= 0) || (iRational1 <= 0)) {
		return;
	    }
	    if (iRational0 == iRational1) {
		iRational0 = iRational1 = 1;
		return;
	    }
	    if (iRational0 < iRational1) {
		if ((iRational1 % iRational0) == 0) {
		    iRational1 /= iRational0;
		    iRational0 = 1;
		}
	    } else {
		if ((iRational0 % iRational1) == 0) {
		    iRational0 /= iRational1;
		    iRational1 = 1;
		}
	    }
	    if ((iRational0 == 1) || (iRational1 == 1)) {
		return;
	    }
	    boolean order = (iRational0 < iRational1) ? true : false;
	    int small, big;
	    if (order) {
		small = iRational0;
		big = iRational1;
	    } else {
		small = iRational1;
		big = iRational0;
	    }
	    do {
		boolean retry = false;
		int limit = small / 2;
		for (int i = 2;i <= limit; i++) {
		    if (((small % i) == 0) && ((big % i) == 0)) {
			small /= i;
			big /= i;
			retry = true;
			break;
		    }
		}
		if (!retry) {
		    break;
		}
	    } while (true);
	    if (order) {
		iRational0 = small;
		iRational1 = big;
	    } else {
		iRational0 = big;
		iRational1 = small;
	    }
	}
    } // End of ByteArrayWithPointer class

    /**
     * Reads the entry count, checks that all 12-byte entries plus the 4-byte next-directory offset
     * fit, and then prints one line per entry as tag name, value and unit affixes. A zero tag,
     * type or count ends the walk with false, and callers propagate that false. stIFDOffsets[0] is
     * the current depth, and slots 1..depth hold the offsets of the directories on the current
     * path.
     */
    private boolean appendIFDInfo (ByteArrayWithPointer bawp, StringBuffer sb, int[] stIFDOffsets, String sIndent) {
	int nCount = bawp.getTIFFShort (-1);
	if (nCount == -1) {
	    return false;
	}
	// 各12バイトのエントリに続いて4バイトのオフセット値を持つ
	if (!bawp.checkLength (2 + 12 * nCount + 4)) {
	    appendToSB (" [Error: too many directory entries]", sb);
	    return false;
	}
	for (int i = 0; i < nCount; i++) {
	    int nTag = bawp.getTIFFShort (0);
	    if (nTag == 0) {
		return false;
	    }
	    int nType = bawp.getTIFFShort (0);
	    if (nType == 0) {
		return false;
	    }
	    int nLength = (int) bawp.getTIFFLong (0);
	    if (nLength == 0) {
		return false;
	    }
	    // The value field is still consumed so the pointer reaches the next entry; only the output
	    // is suppressed.
	    if ((nTag == 0xea1c) && (nType == 7)) {
		// 処理はするが出力しない
		bawp.getTIFFEntryUndefined (nLength);
		continue;
	    }
	    appendToSB ("\n" + sIndent, sb);
	    Integer intTag = new Integer (nTag);
	    String sTagName = (String) hmTagNames.get (intTag);
	    if (sTagName != null) {
		appendToSB (sTagName, sb);
	    } else {
		appendToSB ("0x" + Integer.toHexString (nTag), sb);
	    }
	    appendToSB ("： ", sb);
	    // 特殊なタグならば子IFDとみなす
	    if ((nTag == 0x8769) || (nTag == 0xa005)) {
		// The copy is taken before the offset is read, so bawp moves on to the next entry while
		// bawpSub jumps to the child directory.
		ByteArrayWithPointer bawpSub = new ByteArrayWithPointer (bawp);
		int nOffset = (int) bawp.getTIFFLong (0);
		if (nOffset == 0) {
		    return false;
		}
		// With an array of length 5, depth can reach 4; a deeper child is reported and skipped,
		// and the walk continues with the next entry.
		if (stIFDOffsets[0] >= (stIFDOffsets.length - 1)) {
		    appendToSB (" [Error: stack overflow]", sb);
		    continue;
		}
		int nStackLevel = stIFDOffsets[0] + 1;
		// Compares against every directory on the current path, so a child that points back at an
		// ancestor is reported instead of recursed into.
		for (int j = 1;j < nStackLevel; j++) {
		    if (stIFDOffsets[j] == nOffset) {
			appendToSB (" [Error: directory loop]", sb);
			nStackLevel = -1;
			break;
		    }
		}
		if (nStackLevel < 0) {
		    continue;
		}
		stIFDOffsets[nStackLevel] = nOffset;
		stIFDOffsets[0] = nStackLevel;
		bawpSub.setPointer (nOffset);
		boolean bSuccess = appendIFDInfo (bawpSub, sb, stIFDOffsets, sIndent + "  ");
		// Pops this child's depth whether it succeeded or not, so siblings reuse the slot.
		stIFDOffsets[0]--;
		if (!bSuccess) {
		    return false;
		} else {
		    continue;
		}
	    }
	    String sAppendix = null;
	    // The prefix is written before the value here, and the matching suffix after it at the end
	    // of the loop.
	    String[] saUnit = (String[]) hmUnits.get (intTag);
	    if (saUnit != null) {
		sAppendix = saUnit[0];
		if ((sAppendix != null) && (sAppendix.length () > 0)) {
		    appendToSB (sAppendix, sb);
		}
	    }
	    DecimalFormat df = (DecimalFormat) hmFormats.get (intTag);
	    if (nType == 2) {
		String sValue = bawp.getTIFFEntryString (nLength);
		if (sValue != null) {
		    appendToSB (sValue, sb);
		}
	    } else if (nType == 3) {
		// A multi-valued SHORT is not decoded: the value field is skipped and a summary such as
		// "3*[SHORT]" is written.
		if (nLength != 1) {
		    bawp.skip(4);
		    appendMultiParameterMessage (nType, nLength, sb);
		} else {
		    int nValue = bawp.getTIFFEntryShort ();
		    if (nTag == 274) {
			nOrientation = nValue;
		    }
		    String[] saParameter = (String[]) hmParameters.get (intTag);
		    if (saParameter != null) {
			String sParameter = null;
			// Out-of-range or empty labels fall back to the numeric value.
			if ((nValue >= 0) && (nValue < saParameter.length)) {
			    sParameter = saParameter[nValue];
			}
			if ((sParameter != null) && (sParameter.length() > 0)) {
			    appendToSB (sParameter, sb);
			} else {
			    appendToSB (String.valueOf (nValue), sb);
			}
		    } else if (nTag == 0xa001) {
			if (nValue == 1) {
			    appendToSB ("sRGB", sb);
			} else if (nValue == 2) {
			    appendToSB ("Adobe RGB", sb);
			} else if (nValue == 0xfffd) {
			    appendToSB ("Wide Gamut RGB", sb);
			} else if (nValue == 0xfffe) {
			    appendToSB ("ICC Profile", sb);
			} else if (nValue == 0xffff) {
			    appendToSB ("Uncalibrated", sb);
			} else {
			    appendToSB (String.valueOf (nValue), sb);
			}
		    } else if (nTag == 0x9209) {
			appendToSB ("発光", sb);
			// Splits the value into bit fields: bit 0, bits 1-2, bits 3-4 and bit 5. Example 25
			// (0x19): bit 0 is set, bits 1-2 give 0, and bits 3-4 give 3, selecting the last mode
			// label.
			if ((nValue & 1) == 0) {
			    appendToSB ("せず", sb);
			}
			appendToSB ("、リターン検出", sb);
			byte bValue = (byte) (nValue & 6);
			if (bValue == 0) {
			    appendToSB ("機能なし", sb);
			} else if (bValue == 2) {
			    appendToSB ("されず", sb);
			}
			bValue = (byte) ((nValue >> 3) & 3);
			appendToSB ("、モード：", sb);
			if (bValue == 0) {
			    appendToSB ("不明", sb);
			} else if (bValue == 1) {
			    appendToSB ("強制発光", sb);
			} else if (bValue == 2) {
			    appendToSB ("発光禁止", sb);
			} else if (bValue == 3) {
			    appendToSB ("オート", sb);
			}
			if ((nValue & 0x20) != 0) {
			    appendToSB ("、赤目軽減モード", sb);
			}
		    } else if (nTag == 0xa405) {
			if (nValue == 0) {
			    appendToSB ("不明", sb);
			} else {
			    appendToSB (String.valueOf (nValue), sb);
			}
		    } else {
			appendToSB (String.valueOf (nValue), sb);
		    }
		}
	    } else if (nType == 4) {
		if (nLength != 1) {
		    bawp.skip(4);
		    appendMultiParameterMessage (nType, nLength, sb);
		} else {
		    long lValue = bawp.getTIFFEntryLong ();
		    // Width and height from these tags are used only when no size is known yet, so a JPEG
		    // frame header or the caller's values take priority.
		    if (nTag == 0x100) {
			if (nWidth <= 0) {
			    nWidth = (int) lValue;
			}
		    } else if (nTag == 0x101) {
			if (nHeight <= 0) {
			    nHeight = (int) lValue;
			}
		    }
		    appendToSB (String.valueOf (lValue), sb);
		}
	    } else if (nType == 5) {
		if (nLength != 1) {
		    bawp.skip(4);
		    appendMultiParameterMessage (nType, nLength, sb);
		} else {
		    String sValue = bawp.getTIFFEntryRational ();
		    if (sValue != null) {
			// For these tags a zero denominator prints the unknown label instead of a raw
			// fraction.
			if ((nTag == 0x829d) || (nTag == 0x9205)) {
			    if (bawp.getTIFFEntryRationalDenominator () != 0) {
				appendRationalValue (bawp, df, sValue, sb);
			    } else {
				appendToSB ("不明", sb);
			    }
			} else if (nTag == 0x9206) {
			    long numerator = bawp.getTIFFEntryRationalNumerator ();
			    // A numerator with all 32 bits set prints the infinity sign.
			    if (numerator == 4294967295L) {
				appendToSB ("∞", sb);
			    } else if (numerator == 0) {
				appendToSB ("不明", sb);
			    } else {
				appendRationalValue (bawp, df, sValue, sb);
			    }
			} else if (nTag == 0xa404) {
			    // The test works on the reduced string; reduceRational leaves a zero numerator
			    // alone, so the "0/" prefix survives.
			    if (sValue.startsWith ("0/")) {
				appendToSB ("not used", sb);
			    } else {
				appendRationalValue (bawp, df, sValue, sb);
			    }
			} else {
			    appendRationalValue (bawp, df, sValue, sb);
			}
		    }
		}
	    } else if (nType == 7) {
		byte[] blValue = bawp.getTIFFEntryUndefined (nLength);
		// blValue is null when the count or offset does not fit the block; these two tags are also
		// only summarised by count and type.
		if ((blValue == null) ||
		    (nTag == 0x927c) ||
		    (nTag == 0xc4a5)) {
		    appendMultiParameterMessage (nType, nLength, sb);
		} else if ((nTag == 0x9101) && (nLength == 4)) {
		    String[] saEntry = {"無し", "Y", "Cb", "Cr", "R", "G", "B"};
		    for (int j = 0;j < 4; j++) {
			byte bEntry = blValue[j];
			if ((bEntry >= 0) && (bEntry <= 6)) {
			    appendToSB (saEntry[bEntry], sb);
			} else {
			    appendToSB (String.valueOf (bEntry), sb);
			}
			sb.append (',');
		    }
		    sb.setLength (sb.length() - 1);
		} else if ((nTag == 0xa302) && (nLength == 8)) {
		    // 2x2 の配列ならフィルタ色を並べて表示する
		    boolean bIs2x2 = true;
		    // The first four bytes are the two pattern dimensions; every byte must be 0 or 2,
		    // which accepts a 2x2 pattern in either byte order.
		    for (int j = 0;j < 4; j++) {
			if ((blValue[j] != 0) && (blValue[j] != 2)) {
			    bIs2x2 = false;
			    break;
			}
		    }
		    if (bIs2x2) {
			sb.append ("[[");
			sb.append (getFilterColor (blValue[4]));
			sb.append (',');
			sb.append (getFilterColor (blValue[5]));
			sb.append ("],[");
			sb.append (getFilterColor (blValue[6]));
			sb.append (',');
			sb.append (getFilterColor (blValue[7]));
			sb.append ("]]");
		    } else {
			appendMultiParameterMessage (nType, nLength, sb);
		    }
		} else if (nTag == 0xa300) {
		    if ((blValue.length == 1) && (blValue[0] == 3)) {
			appendToSB ("DSC", sb);
		    } else {
			appendUndefinedByteArray (blValue, sb);
		    }
		} else if (nTag == 0xa301) {
		    if ((blValue.length == 1) && (blValue[0] == 1)) {
			appendToSB ("直接撮影された画像", sb);
		    } else {
			appendUndefinedByteArray (blValue, sb);
		    }
		} else if (nTag == 0x9286) {
		    // Decoded by appendUserComment rather than dumped as bytes.
		    appendUserComment (blValue, sb);
		} else {
		    appendUndefinedByteArray (blValue, sb);
		}
	    } else if (nType == 10) {
		if (nLength != 1) {
		    bawp.skip(4);
		    appendMultiParameterMessage (nType, nLength, sb);
		} else {
		    String sValue = bawp.getTIFFEntrySRational ();
		    if (sValue != null) {
			if (nTag == 0x9203) {
			    if (bawp.getTIFFEntrySRationalNumerator () == -1) {
				appendToSB ("不明", sb);
			    } else {
				appendSRationalValue (bawp, df, sValue, sb);
			    }
			} else {
			    appendSRationalValue (bawp, df, sValue, sb);
			}
		    }
		}
	    } else {
		// Any other type is summarised by count and type name after its value field is skipped.
		bawp.skip(4);
		appendMultiParameterMessage (nType, nLength, sb);
	    }
	    if (saUnit != null) {
		String sSuffix = saUnit[1];
		if ((sSuffix != null) && (sSuffix.length () > 0)) {
		    appendToSB (sSuffix, sb);
		}
	    }
	}
	return true;
    }

    /**
     * The per-tag DecimalFormat is applied to the quotient only when the denominator is nonzero;
     * otherwise the reduced "num/den" string is written as is.
     */
    private static void appendRationalValue (ByteArrayWithPointer bawp, DecimalFormat df, String sValue, StringBuffer sb) {
	if (bawp.getTIFFEntryRationalDenominator () != 0) {
	    if (df != null) {
		double dVal = bawp.getTIFFEntryRationalValue ();
		sValue = df.format (dVal);
		appendToSB (sValue, sb);
	    } else {
		appendToSB (sValue, sb);
	    }
	} else {
	    appendToSB (sValue, sb);
	}
    }

    private static char getFilterColor (byte b) {
	if ((b >= 0) && (b <= 6)) {
	    return clFilterColor[(int) b];
	}
	return '?';
    }

    private static void appendSRationalValue (ByteArrayWithPointer bawp, DecimalFormat df, String sValue, StringBuffer sb) {
	if (bawp.getTIFFEntrySRationalDenominator () != 0) {
	    if (df != null) {
		double dVal = bawp.getTIFFEntrySRationalValue ();
		sValue = df.format (dVal);
		appendToSB (sValue, sb);
	    } else {
		appendToSB (sValue, sb);
	    }
	} else {
	    appendToSB (sValue, sb);
	}
    }

    /**
     * An all-zero array prints as a count of zeros, and an array of only printable ASCII
     * (0x20..0x7e) prints as text. Anything else prints as a hex list: {0x01, 0xff} gives
     * "0x1,0xff [TYPE:UNDEFINED]".
     */
    private static void appendUndefinedByteArray (byte[] bl, StringBuffer sb) {
	if ((bl == null) || (bl.length == 0)) {
	    return;
	}
	boolean bBadData = false;
	for (int i = 0;i < bl.length; i++) {
	    if (bl[i] != 0) {
		bBadData = true;
		break;
	    }
	}
	if (!bBadData) {
	    sb.append (bl.length);
	    sb.append ("bytes of 0's [TYPE:UNDEFINED]");
	    return;
	}
	// The flag is reused with the opposite meaning: from here, true means every byte is printable.
	bBadData = true;
	for (int i = 0;i < bl.length; i++) {
	    byte b = bl[i];
	    if ((b < 0x20) || (b > 0x7e)) {
		bBadData = false;
		break;
	    }
	}
	if (bBadData) {
	    sb.append (new String (bl, 0, bl.length));
	} else {
	    for (int i = 0;i < bl.length; i++) {
		sb.append ("0x");
		sb.append (Integer.toHexString (((int) bl[i]) & 0xff));
		sb.append (',');
	    }
	    sb.setLength (sb.length() - 1);
	    sb.append (" [TYPE:UNDEFINED]");
	}
    }

    /**
     * The first 8 bytes name the character code, cut at the first NUL in bytes 1..7, and known
     * names are mapped to Java charset names. The text runs from byte 8 to the first following
     * NUL, so nothing is appended when no NUL follows it. The text is moved to the front of bl,
     * overwriting the caller's array.
     */
    private static void appendUserComment (byte[] bl, StringBuffer sb) {
	if (bl.length < 8) {
	    appendUndefinedByteArray (bl, sb);
	    return;
	}
	int nOffset = 8;
	for (int i = 1; i < 8; i++) {
	    if (bl[i] == 0) {
		nOffset = i;
		break;
	    }
	}
	String sCode = null;
	if (nOffset > 0) {
	    sCode = new String (bl, 0, nOffset);
	}
	if (sCode != null) {
	    if (sCode.equalsIgnoreCase ("ASCII")) {
		sCode = "ASCII";
	    } else if (sCode.equalsIgnoreCase ("JIS")) {
		sCode = "ISO2022JP";
	    } else if (sCode.equalsIgnoreCase ("UNICODE")) {
		sCode = "UTF-8";
	    } else {
		sCode = null;
	    }
	}
	int nTextStartOffset = 8;
	int nTextEndOffset = 0;
	for (int i = nTextStartOffset;i < bl.length; i++) {
	    if (bl[i] == 0) {
		nTextEndOffset = i;
		break;
	    }
	}
	int nLength = nTextEndOffset - nTextStartOffset;
	if (nLength > 0) {
	    System.arraycopy (bl, nTextStartOffset, bl, 0, nLength);
	    String sString = null;
	    if (sCode != null) {
		try {
		    sString = new String (bl, 0, nLength, sCode);
		} catch (UnsupportedEncodingException e) {
		}
	    } else {
		// An unrecognised or absent code name falls back to V2CMiscUtil.jisAutoDetect on the
		// copied bytes.
		sString = V2CMiscUtil.jisAutoDetect (bl, nLength);
	    }
	    if (sString == null) {
		return;
	    }
	    int nIdx = -1;
	    // Trailing spaces are trimmed; a comment made only of spaces appends nothing.
	    for (int i = sString.length() - 1;i >= 0; i--) {
		if (sString.charAt(i) != ' ') {
		    nIdx = i;
		    break;
		}
	    }
	    if (nIdx < 0) {
		return;
	    }
	    nIdx++;
	    if (nIdx < sString.length()) {
		sString = sString.substring(0, nIdx);
	    }
	    sb.append (sString);
	    return;
	}
    }

    /**
     * Writes count and type name, e.g. type 5 with count 3 gives "3*[RATIONAL]".
     */
    private static void appendMultiParameterMessage (int nType, int nLength, StringBuffer sb) {
	String sTypeName;
	if ((nType > 0) && (nType < slFormatNames.length)) {
	    sTypeName = slFormatNames[nType];
	} else {
	    sTypeName = slFormatNames[0];
	}
	sb.append (nLength);
	sb.append ("*[");
	sb.append (sTypeName);
	sb.append (']');
    }

    /**
     * bl is modified in place by shifting out the 6-byte identifier, so the TIFF header sits at
     * index 0 and every TIFF offset indexes bl directly. The byte order comes from the first two
     * bytes, and the magic number 42 is accepted as read in either order.
     */
    private void appendExifInfo (byte[] bl, int nSectionSize, StringBuffer sb) {
	if (nSectionSize < 10) {
	    return;
	}
	// Checking identifier: Exif\0
	if ((bl[0] != 69) ||
	    (bl[1] != 120) ||
	    (bl[2] != 105) ||
	    (bl[3] != 102) ||
	    (bl[4] != 0)) {
	    return;
	}
	// 識別子の6バイトを取り除いて詰める
	System.arraycopy (bl, 6, bl, 0, nSectionSize - 6);
	boolean bBigEndian;
	// TIFF format check
	if ((bl[0] == 0x4d) && (bl[1] == 0x4d)) {
	    bBigEndian = true;
	} else if ((bl[0] == 0x49) && (bl[1] == 0x49)) {
	    bBigEndian = false;
	} else {
	    return;
	}
	ByteArrayWithPointer bawp = new ByteArrayWithPointer (bl, 2, bBigEndian);
	int i = bawp.getTIFFShort (0);
	if ((i != 0x002a) && (i != 0x2a00)) {
	    return;
	}
	bExif = true;
	sb.append ("Exif：");
	// One depth slot plus up to four directory offsets, so appendIFDInfo can follow nested
	// directories up to four deep.
	int[] stIFDOffsets = new int[5];
	int nIFD0Offset = (int) bawp.getTIFFLong (0);
	// An IFD0 offset of zero silently shows no entries, while a negative one, from a value above
	// the int range, is reported.
	if (nIFD0Offset <= 0) {
	    if (nIFD0Offset < 0) {
		sb.append ("\nIFDオフセットエラー： ");
		sb.append (nIFD0Offset);
		sb.append("\n\n");
	    }
	    return;
	}
	bawp.setPointer (nIFD0Offset);
	stIFDOffsets[0] = 1;
	stIFDOffsets[1] = nIFD0Offset;
	appendIFDInfo (bawp, sb, stIFDOffsets, "  ");
    }

    /**
     * After the 5-byte identifier come the version (bytes 5-6), the density unit (7), big-endian
     * horizontal and vertical densities (8-11) and the thumbnail size (12-13). When the identifier
     * does not match, up to five of its characters are printed and false is returned.
     */
    private static boolean appendJFIFInfo (byte[] bl, int nSectionSize, StringBuffer sb) {
	if (nSectionSize < 14) {
	    sb.append (sFormatError);
	    sb.append("\n\n");
	    return false;
	}
	// Checking identifier: JFIF\0
	if ((bl[0] != 74) ||
	    (bl[1] != 70) ||
	    (bl[2] != 73) ||
	    (bl[3] != 70) ||
	    (bl[4] != 0)) {
	    for (int i = 0;i < 5; i++) {
		if (bl[i] == 0) {
		    break;
		}
		sb.append ((char) bl[i]);
	    }
	    sb.append("\n\n");
	    return false;
	}
	String sUnit = null;
	if (bl[7] == 1) {
	    sUnit = "/inch";
	} else if (bl[7] == 2) {
	    sUnit = "/cm";
	}
	sb.append ("JFIF Ver.");
	sb.append (bl[5]);
	sb.append ('.');
	sb.append (bl[6]);
	sb.append ("\n  水平ピクセル密度： ");
	// Example: bytes 0x01 0x2c give a density of 300.
	sb.append (((bl[8] & 0xff) << 8) + (bl[9] & 0xff));
	if (sUnit != null) {
	    sb.append (sUnit);
	}
	sb.append ("\n  垂直ピクセル密度： ");
	sb.append (((bl[10] & 0xff) << 8) + (bl[11] & 0xff));
	if (sUnit != null) {
	    sb.append (sUnit);
	}
	sb.append ("\n  サムネイル：");
	byte bThumbWidth = bl[12];
	byte bThumbHeight = bl[13];
	if ((bThumbWidth == 0) || (bThumbHeight == 0)) {
	    sb.append (" なし");
	} else {
	    sb.append (' ');
	    sb.append ((int) bThumbWidth);
	    sb.append ('×');
	    sb.append ((int) bThumbHeight);
	}
	sb.append("\n\n");
	return true;
    }

    /**
     * Returns bl if it is already large enough, otherwise a new zeroed array; old contents are not
     * carried over.
     */
    private byte[] checkBLSize (byte[] bl, int nSize) {
	if (bl.length >= nSize) {
	    return bl;
	}
	return new byte[nSize];
    }

    /**
     * Called after the two start bytes, it reads markers of the form 0xff, type. The 2-byte
     * segment length counts itself, hence the -2. The loop stops at end of stream, at a byte other
     * than 0xff, or at types 0x00, 0xff, 0xd9 and 0xda, and a truncated segment returns false.
     */
    private boolean appendJPEGInfo (BufferedInputStream bis, StringBuffer sb) throws IOException {
	byte[] bl = new byte[64];
	while (bis.read() == 0xff) {
	    int nSectionType = bis.read();
	    if ((nSectionType == 0) || (nSectionType == 0xff) ||
		(nSectionType == 0xd9) || (nSectionType == 0xda)) {
		break;
	    }
	    int nSectionSize = readShort(bis) - 2;
	    if (nSectionSize < 0) {
		return false;
	    }
	    if (nSectionType == 0xc0) {
		// Skips the precision byte; with the two shorts that makes 5 bytes consumed, which the
		// skip below accounts for.
		bis.read();
		nHeight = readShort (bis);
		nWidth = readShort (bis);
		if (!V2CLocalFileHandler.skipInputStream(bis, nSectionSize - 5)) {
		    return false;
		}
	    } else if ((nSectionType & 0xf0) == 0xe0) {
		// The APPn number taken from the low nibble of the marker type.
		int nAppX = nSectionType & 0xf;
		if (nAppX == 0) {
		    bl = checkBLSize (bl, nSectionSize);
		    if (bis.read(bl, 0, nSectionSize) != nSectionSize) {
			return false;
		    }
		    bJFIF = appendJFIFInfo (bl, nSectionSize, sb);
		    // The whole segment has already been read, so the skip below is bypassed.
		    nSectionSize = 0;
		} else if (nAppX == 1) {
		    bl = checkBLSize (bl, nSectionSize);
		    if (bis.read(bl, 0, nSectionSize) != nSectionSize) {
			return false;
		    }
		    appendExifInfo (bl, nSectionSize, sb);
		    nSectionSize = 0;
		} else if (nAppX == 2) {
		    // Reads only the 12-byte identifier, which fits the 64-byte buffer; the rest of the
		    // segment is skipped below.
		    if (nSectionSize > 12) {
			if (bis.read(bl, 0, 12) != 12) {
			    return false;
			}
			if ((bl[11] == 0) && (new String(bl, 0, 11).equals("ICC_PROFILE"))) {
			    bICC = true;
			    bJFIFBeforeICC = bJFIF;
			}
			nSectionSize -= 12;
		    }
		}
	    }
	    if ((nSectionSize > 0) && (!V2CLocalFileHandler.skipInputStream(bis, nSectionSize))) {
		return false;
	    }
	}
	return true;
    }

    /**
     * The first two signature bytes were consumed by parse, so this checks the third, skips the 3
     * version bytes, and reads the little-endian width and height.
     */
    private boolean appendGIFInfo (BufferedInputStream bis, StringBuffer sb) throws IOException {
	if (bis.read() != 0x46) {
	    return false;
	}
	if (!V2CLocalFileHandler.skipInputStream(bis, 3)) {
	    return false;
	}
	int nWidth = readShortR(bis);
	int nHeight = readShortR(bis);
	if ((nWidth <= 0) || (nHeight <= 0)) {
	    return false;
	}
	this.nWidth = nWidth;
	this.nHeight = nHeight;
	return true;
    }

    /**
     * Checks the remaining six bytes of the 8-byte signature, then walks chunks of length, type,
     * data and CRC. Only the first fields of the IHDR chunk are read; any other chunk is skipped
     * by its length plus 4 for the CRC.
     */
    private boolean appendPNGInfo (BufferedInputStream bis, StringBuffer sb) throws IOException {
	String sPO = "NG\r\n\032\n";
	for (int i = 0;i < sPO.length(); i++) {
	    if (bis.read() != sPO.charAt(i)) {
		return false;
	    }
	}
	int nWidth, nHeight;
	int nChunkLength;
	while ((nChunkLength = readInt(bis)) >= 0) {
	    int nChunkType = readInt(bis);
	    if (nChunkType < 0) {
		return false;
	    }
	    // 0x49484452 == IHDR
	    if (nChunkType == 0x49484452) {
		nWidth = readInt(bis);
		nHeight = readInt(bis);
		if ((nWidth <= 0) || (nHeight <= 0)) {
		    return false;
		}
		this.nWidth = nWidth;
		this.nHeight = nHeight;
		return true;
	    }
	    if (!V2CLocalFileHandler.skipInputStream (bis, nChunkLength + 4)) {
		return false;
	    }
	}
	return false;
    }

    /**
     * Skips from offset 2 to offset 18, where the little-endian width and height are stored; a
     * height stored as a negative value fails the check.
     */
    private boolean appendBMPInfo (BufferedInputStream bis, StringBuffer sb) throws IOException {
	if (!V2CLocalFileHandler.skipInputStream(bis, 16)) {
	    return false;
	}
	int nWidth = readIntR(bis);
	int nHeight = readIntR(bis);
	if ((nWidth <= 0) || (nHeight <= 0)) {
	    return false;
	}
	this.nWidth = nWidth;
	this.nHeight = nHeight;
	return true;
    }

    void parse (boolean bNeedSize, boolean bNeedInfoText) {
	parse (bNeedSize, bNeedInfoText, 0, 0);
    }

    /**
     * The size arguments seed nWidth/nHeight, so known values avoid the ImageIO fallback and are
     * kept unless a JPEG frame header replaces them. An IOException is swallowed, and sInfoString
     * still receives whatever text was gathered. A null or empty file leaves every field untouched
     * apart from the size.
     */
    void parse (boolean bNeedSize, boolean bNeedInfoText, int nWidth, int nHeight) {
	this.nWidth = nWidth;
	this.nHeight = nHeight;
	if (fImageFile == null) {
	    return;
	}
	// The file length is narrowed to int for display only.
	int nFileSize = (int) fImageFile.length();
	if (nFileSize == 0) {
	    return;
	}
	BufferedInputStream in = null;
	boolean bSuccess = false;
	// 解析中に書き込まれるので、テキストが不要でも用意しておく
	StringBuffer sbInfo = new StringBuffer();
	StringBuffer sbImageInfo = null;
	try {
	    in = new BufferedInputStream(new FileInputStream(fImageFile));
	    byte[] header = new byte[2];
	    // A file shorter than two bytes gets the format error as its text; the finally block still
	    // closes the stream.
	    if (in.read(header) != 2) {
		sInfoString = sFormatError;
		return;
	    }
	    sFormatName = null;
	    if ((header[0] == (byte) 0xff) && (header[1] == (byte) 0xd8)) {
		nFormat = FORMAT_JPEG;
		sFormatName = "JPEG";
		bSuccess = appendJPEGInfo (in, sbInfo);
	    } else if ((header[0] == (byte) 0x89) && (header[1] == (byte) 0x50)) {
		nFormat = FORMAT_PNG;
		sFormatName = "PNG";
		bSuccess = appendPNGInfo (in, sbInfo);
	    } else if ((header[0] == (byte) 0x47) && (header[1] == (byte) 0x49)) {
		nFormat = FORMAT_GIF;
		sFormatName = "GIF";
		bSuccess = appendGIFInfo (in, sbInfo);
	    } else if ((header[0] == (byte) 0x42) && (header[1] == (byte) 0x4d)) {
		nFormat = FORMAT_BMP;
		sFormatName = "BMP";
		bSuccess = appendBMPInfo (in, sbInfo);
	    } else if ((header[0] == (byte) 0x52) && (header[1] == (byte) 0x49)) {
		nFormat = FORMAT_WEBP;
		sFormatName = "WEBP";
		bSuccess = true;
	    }
	    // The ImageIO fallback runs only when the size is requested and still unknown after the
	    // format reader.
	    if (bNeedSize && ((this.nWidth <= 0) || (this.nHeight <= 0))) {
		Dimension d = getImageSize (fImageFile);
		if (d != null) {
		    this.nWidth = d.width;
		    this.nHeight = d.height;
		}
	    }
	    if (bNeedInfoText) {
		// The error marker is appended after any partial text the reader managed to write.
		if (!bSuccess) {
		    sbInfo.append (sFormatError);
		}
		// For an unrecognised format, the text is whatever sbInfo holds, with no heading.
		if (sFormatName != null) {
		    sbImageInfo = new StringBuffer();
		    sbImageInfo.append (sFormatName);
		    if ((this.nWidth > 0) && (this.nHeight > 0)) {
			appendGeneralInfo (sbImageInfo, nFileSize, this.nWidth, this.nHeight);
		    }
		    sbImageInfo.append("\n\n");
		    sbImageInfo.append(sbInfo.toString());
		    sbInfo = sbImageInfo;
		}
	    }
	} catch (IOException e) {
	} finally {
	    V2CLocalFileHandler.closeInputStream(in);
	}
	if (bNeedInfoText) {
	    sInfoString = sbInfo.toString();
	}
    }

    private static void appendGeneralInfo (StringBuffer sb, int nFileSize, int nWidth, int nHeight) {
	// The pattern groups thousands, e.g. 1234567 prints as "1,234,567".
	DecimalFormat df = new DecimalFormat(",##0");
	sb.append ("\n  ファイルサイズ： ");
	sb.append (df.format (nFileSize));
	sb.append ("\n  幅×高さ： ");
	sb.append (df.format (nWidth));
	sb.append ("×");
	sb.append (df.format (nHeight));
    }

    boolean isJPEG () {
	return (nFormat == FORMAT_JPEG) ? true : false;
    }

    /**
     * Uses the first ImageIO reader for image 0. It returns 0x0 rather than null when no reader
     * exists or reading fails, and parse treats 0 as unknown.
     */
    private static Dimension getImageSize (File f) {
	ImageReader reader = null;
	ImageInputStream iis = null;
	int nWidth = 0;
	int nHeight = 0;
	try {
	    iis = ImageIO.createImageInputStream (f);
	    if (iis != null) {
		Iterator readers = ImageIO.getImageReaders(iis);
		if (readers.hasNext()) {
		    reader = (ImageReader)readers.next();
		    reader.setInput(iis);
		    nWidth = reader.getWidth(0);
		    nHeight = reader.getHeight(0);
		}
	    }
	} catch (IOException e) {
	} finally {
	    if (reader != null) {
		reader.dispose();
	    }
	    if (iis != null) {
		try {
		    iis.close();
		} catch (IOException e) {
		}
	    }
	}
	return new Dimension (nWidth, nHeight);
    }

    /**
     * Factory that builds an instance and parses it in one step.
     */
    static V2CImageInfo getImageInfo (File f, boolean bNeedSize, boolean bNeedString) {
	V2CImageInfo ii = new V2CImageInfo (f);
	ii.parse (bNeedSize, bNeedString);
	return ii;
    }

    static void showPanel (File f, int nWidth, int nHeight) {
	showPanel (null, f, nWidth, nHeight);
    }

    /**
     * Parses with both size and text, then sizes the scroll pane to the text's preferred size plus
     * insets, capped at two-thirds of the screen under the main window's centre. Example: a
     * 1920x1080 screen caps at 1280x720, so 900x1000 text gains a scrollbar width in width and is
     * clipped to 720 high.
     */
    static void showPanel (Component parent, File f, int nWidth, int nHeight) {
	V2CImageInfo ii = new V2CImageInfo (f);
	ii.parse (true, true, nWidth, nHeight);
	String sInfo = ii.sInfoString;
	if ((sInfo == null) || (sInfo.length() == 0)) {
	    sInfo = "情報がありません";
	}
	JTextArea pane = new JTextArea (sInfo);
	pane.setMargin (new Insets (5, 5, 5, 10));
	pane.setEditable (false);
	pane.setFont (V2CSSFont.getDefaultFont().getAwtFont());
	// Measured before line wrapping is turned on, so the preferred size reflects unwrapped lines.
	Dimension dPref = pane.getPreferredSize();
	JScrollPane scroller = new JScrollPane (pane);
	Insets insets = scroller.getInsets();
	Rectangle r1 = V2CMain.v2cMain.getBounds();
	Rectangle r = V2CSwingUtil.getScreenBoundsAt (r1.x + r1.width / 2, r1.y + r1.height / 2);
	nWidth = dPref.width + insets.left + insets.right;
	int nWidthMax = r.width * 2 / 3;
	nHeight = dPref.height + insets.top + insets.bottom;
	int nHeightMax = r.height * 2 / 3;
	int nScrollBarWidth = UIManager.getInt("ScrollBar.width");
	if (V2CApp.isMacintosh()) {
	    nWidth += nScrollBarWidth;
	    nHeight += nScrollBarWidth;
	}
	// A scrollbar on one axis takes space from the other, so overflow in one dimension adds the
	// scrollbar width to the other before clamping.
	if (nWidth > nWidthMax) {
	    nHeight += nScrollBarWidth;
	}
	if (nHeight > nHeightMax) {
	    nWidth += nScrollBarWidth;
	}
	if (nWidth > nWidthMax) {
	    nWidth = nWidthMax;
	}
	if (nHeight > nHeightMax) {
	    nHeight = nHeightMax;
	}
	Dimension d = new Dimension (nWidth, nHeight);
	scroller.setPreferredSize (d);
	scroller.setMaximumSize (d);
	pane.setLineWrap (true);
	JOptionPane.showMessageDialog (parent != null ? parent : V2CMain.v2cMain, scroller, "Image Info", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Private; instances come only from getImageInfo and showPanel.
     */
    private V2CImageInfo (File f) {
	fImageFile = f;
    }
}
