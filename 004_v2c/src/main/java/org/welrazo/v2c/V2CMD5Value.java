/*
 * Holds a 128-bit MD5 value as two longs and converts it to and from a 26-character base-32
 * string. Instances from createInstance own a MessageDigest and are filled by reset, update and
 * digest in that order. The other constructors leave the digest null and only carry values, so the
 * digest methods apply only to createInstance objects. Ordering, equality and hashing look only at
 * the two longs.
 */
package org.welrazo.v2c;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5値(128bit)を上位・下位64bitで保持し、26文字の32進文字列との相互変換を行う。
 */
public class V2CMD5Value {
  final MessageDigest mdMD5;
  long lHV; // digestの上位8byte
  long lLV; // digestの下位8byte
/**
 * 32進文字('0'-'9','A'-'V')から数値への変換表('0'からのオフセットで引く)
 */
  private static final int[] ilB32HC2I =
    {0,1,2,3,4,5,6,7,8,9,-1,-1,-1,-1,-1,-1,
     -1,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,
     25,26,27,28,29,30,31};
  /**
   * Returns null instead of throwing when no MD5 provider is available.
   */
  static V2CMD5Value createInstance() {
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
    return new V2CMD5Value(md5);
  }
  public V2CMD5Value() {
    this((MessageDigest)null);
  }
  public V2CMD5Value(V2CMD5Value copy) {
    // Copies only the two value halves; the copy has no digest.
    this(copy.lHV, copy.lLV);
  }
  public V2CMD5Value(long hValue, long lowerValue) {
    this((MessageDigest)null);
    lHV = hValue;
    lLV = lowerValue;
  }
  private V2CMD5Value(MessageDigest md) {
    mdMD5 = md;
  }
  void reset() {
    mdMD5.reset();
  }
  void update(byte[] input, int offset, int len) {
    mdMD5.update(input, offset, len);
  }
  void digest() {
    byte[] digest = mdMD5.digest();
    // Digest bytes 0-3 form the upper 32 bits of lHV and bytes 4-7 the lower 32, both big-endian;
    // masking each byte with 0xffL keeps negative bytes from spreading into other bits.
    lHV = (((0xffL & digest[ 0]) << 24) |
           ((0xffL & digest[ 1]) << 16) |
           ((0xffL & digest[ 2]) <<  8) |
           ((0xffL & digest[ 3])      )) << 32 |
          (((0xffL & digest[ 4]) << 24) |
           ((0xffL & digest[ 5]) << 16) |
           ((0xffL & digest[ 6]) <<  8) |
           ((0xffL & digest[ 7])      )) & 0xffffffffL;
    // Same packing for digest bytes 8-15 into lLV.
    lLV = (((0xffL & digest[ 8]) << 24) |
           ((0xffL & digest[ 9]) << 16) |
           ((0xffL & digest[10]) <<  8) |
           ((0xffL & digest[11])      )) << 32 |
          (((0xffL & digest[12]) << 24) |
           ((0xffL & digest[13]) << 16) |
           ((0xffL & digest[14]) <<  8) |
           ((0xffL & digest[15])      )) & 0xffffffffL;
  }
  private static int b32HCharToInt(char c) {
    // Any character outside '0'..'V', lower-case letters included, gives -1, which makes parse
    // fail.
    return ((c < '0' || c > 'V') ? -1 : ilB32HC2I[c - '0']);
  }
  // バイト順を反転する
  static int revertByte(int orig) {
    // a b c d -> d c b a
    return ((orig >>> 24)) | ((orig >>> 8) & 0xff00) | ((orig << 8) & 0xff0000) | ((orig << 24));
  }
  /*
   * 32進('0'-'9','A'-'V')26文字の文字列を末尾から5bitずつ読み込み、lHV,lLVに格納する。
   * 不正な文字が含まれる場合や26文字に満たない場合はfalseを返す。
   */
  boolean parse(String s) {
    int cc = 0;
    int orig = 0;
    int tmp = -1;
    // Characters after index 25 are ignored.
    if (s == null || s.length() < 26) {
      return false;
    }
    // Characters are read from the end, so index 0 ends up in the lowest bits. Index 25 carries
    // only 3 of the 128 bits (26 × 5 = 130), so characters 25-20 give 28 bits. Shifted by 4 and
    // joined with the upper 4 bits of character 19, they make the 32-bit word for the low half of
    // lLV.
    for (cc = 25; cc >= 20; cc--) {
      tmp = b32HCharToInt(s.charAt(cc));
      if (tmp < 0) {
        return false;
      }
      orig = (orig << 5) | tmp;
    }
    tmp = b32HCharToInt(s.charAt(19));
    if (tmp < 0) {
      return false;
    }
    int postTmp = revertByte((orig << 4) | (tmp >>> 1));
    // The low bit of character 19 starts the next word. Characters 18-13 add 30 bits and the top
    // bit of character 12 completes the upper half of lLV.
    orig = (tmp & 0x1);
    for (cc = 18; cc >= 13; cc--) {
      tmp = b32HCharToInt(s.charAt(cc));
      if (tmp < 0) {
        return false;
      }
      orig = (orig << 5) | tmp;
    }
    tmp = b32HCharToInt(s.charAt(12));
    if (tmp < 0) {
      return false;
    }
    lLV = ((long)revertByte((orig << 1) | (tmp >>> 4)) << 32) | (0xffffffffL & postTmp);
    // The low 4 bits of character 12, characters 11-7 (25 bits) and the top 3 bits of character 6
    // make the low half of lHV. The last 2 bits of character 6 and characters 5-0 then fill the
    // upper half.
    orig = (tmp & 0xf);
    for (cc = 11; cc >= 7; cc--) {
      tmp = b32HCharToInt(s.charAt(cc));
      if (tmp < 0) {
        return false;
      }
      orig = (orig << 5) | tmp;
    }
    tmp = b32HCharToInt(s.charAt(6));
    if (tmp < 0) {
      return false;
    }
    postTmp = revertByte((orig << 3) | (tmp >>> 2));
    orig = (tmp & 0x3);
    for (cc = 5; cc >= 0; cc--) {
      tmp = b32HCharToInt(s.charAt(cc));
      if (tmp < 0) {
        return false;
      }
      orig = (orig << 5) | tmp;
    }
    lHV = ((long)revertByte(orig) << 32) | (0xffffffffL & postTmp);
    return true;
  }
  /**
   * Orders by lHV, then lLV, both compared as signed longs; the class does not declare Comparable,
   * so callers invoke this directly.
   */
  int compareTo(Object other) {
    V2CMD5Value right = (V2CMD5Value)other;
    if (lHV > right.lHV) {
      return 1;
    }
    if (lHV < right.lHV) {
      return -1;
    }
    if (lLV > right.lLV) {
      return 1;
    }
    if (lLV < right.lLV) {
      return -1;
    }
    return 0;
  }
  public int hashCode() {
    // Uses the low 32 bits of lHV; equal values share lHV, so this agrees with equals.
    return ((int)lHV);
  }
  public boolean equals(Object other) {
    if (!(other instanceof V2CMD5Value)) {
      return false;
    }
    V2CMD5Value candidate = (V2CMD5Value)other;
    return (lHV == candidate.lHV && lLV == candidate.lLV);
  }
  public String toString() {
    return toB32HString(lHV, lLV);
  }
  static String toB32HString(long h, long l) {
    char[] output = new char[26];
    fillB32HChars(h, l, output);
    return new String(output);
  }
  /**
   * 上位・下位64bitの値を26文字の32進文字列としてcharsに書き込む。
   */
  static void fillB32HChars(long h, long l, char[] chars) {
    // Each 32-bit quarter starts at bit pos*32 of the output, and the bits a quarter cannot fill
    // into a whole character are passed on as remainder: 128 bits give 25 full characters plus 3
    // bits at index 25.
    int remainder = 0;
    remainder = appendB32HByte(chars, (int)(h >> 32), remainder, 0);
    remainder = appendB32HByte(chars, (int)h, remainder, 1);
    remainder = appendB32HByte(chars, (int)(l >>> 32), remainder, 2);
    remainder = appendB32HByte(chars, (int)l, remainder, 3);
  }
  static int appendB32HByte(char[] chars, int origin, int remainder, int pos) {
    // Reversing the bytes first means the 5-bit groups are taken from the low end of the
    // byte-reversed word.
    int orig = revertByte(origin);
    int bitPos = (pos * 32);
    // Example: pos 1 starts at bit 32, so curPos is 6 and remaBits is 2; the first character joins
    // the 2 carried bits with 3 new ones.
    int curPos = bitPos / 5;
    int remaBits = bitPos % 5;
    int origBits;
    // 前回からの持ち越し分と現在の値を合わせて1文字にする
    if (remaBits > 0) {
      chars[curPos++] = toB32HChar(orig << remaBits | remainder);
      int usedBits = 5 - remaBits;
      orig = orig >>> usedBits;
      origBits = 32 - usedBits;
    } else {
      origBits = 32;
    }
    while (origBits >= 5) {
      chars[curPos++] = toB32HChar(orig & 31);
      orig = orig >>> 5;
      origBits = origBits - 5;
    }
    // For pos 3, bit 96 gives remaBits 1; after 4 + 25 bits, 3 bits remain and become the final
    // character.
    if (pos == 3) {
      chars[25] = toB32HChar(orig & 31);
    }
    // The unread upper bits are returned as the next call's remainder.
    return orig;
  }
  static char toB32HChar(int val) {
    int v;
    // Masking to 5 bits maps 0-9 to '0'-'9' and 10-31 to 'A'-'V', matching parse.
    if (((v = val & 31) < 10)) {
      return (char)(v + '0');
    } else {
      return (char)(v + 'A' - 10);
    }
  }
}
