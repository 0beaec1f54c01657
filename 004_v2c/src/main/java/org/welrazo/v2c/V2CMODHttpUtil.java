/*
 * Finds the character set of a fetched response. A charset declared in a meta tag of the raw body
 * takes priority over the connection's Content-Type header. Both sources pass their raw text to
 * V2CHttpUtil.getCharsetFromString.
 */
package org.welrazo.v2c;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CMODHttpUtil {
/**
 * 本文のmetaタグからcharsetを取得し、見つからなければContent-Typeヘッダから取得する。
 */
  static String getCharsetFromCAndC(V2CHttpUtil.CAndC cAndC) {
    if (cAndC == null) {
      return null;
    }
    String charset = V2CMODHttpUtil.getCharsetFromBytes(cAndC.getRawContents());
    if (charset != null) {
      return charset;
    }
    HttpURLConnection conn = cAndC.getConnection();
    if (conn == null) {
      return null;
    }
    return V2CHttpUtil.getCharsetFromString(conn.getContentType());
  }
  static String getCharsetFromBytes(byte[] html) {
    if (html == null) {
      return null;
    }
    String oneByteString = null;
    try {
      // ISO-8859-1 maps each byte to one char, so ASCII markup can be searched whatever the real
      // encoding is.
      oneByteString = new String(html, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      // ISO-8859-1がサポートされていないことはない
    }
    if (oneByteString == null) {
      return null;
    }
    // ISO-8859-1で内容を調べる
    Pattern pat = Pattern.compile("<meta .*?charset=([^>]+)>", Pattern.CASE_INSENSITIVE);
    Matcher match = pat.matcher(oneByteString);
    if (match.find()) {
      return V2CHttpUtil.getCharsetFromString(match.group(1));
    }
    return null;
  }
}
