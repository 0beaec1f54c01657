/*
 * Holds precompiled regular expressions and one HTML snippet shared by the tweet text editing
 * code, so callers reuse them instead of compiling on each call.
 */
package org.welrazo.v2c;

import java.util.regex.Pattern;

public class V2CTwitterAdditionalPattern {
	static Pattern amazon=Pattern.compile("(https?://www.amazon.co.jp/\\w+/\\w+/\\w+).+");
	static Pattern google=Pattern.compile("https?://(?:\\w+.)?google.com/.+?&url=([^&]+).+");
	static Pattern qutm=Pattern.compile("(.+)?\\?utm.+");
	static Pattern autm=Pattern.compile("(.+)?&utm.+");
	static Pattern sutm=Pattern.compile("(.+)?#utm.+");
	/**
	 * Anchored with $, so it matches only a t.co link that ends the text.
	 */
	static Pattern urlAtEnd=Pattern.compile("https://t.co/[a-zA-Z0-9]+$");
	static Pattern CRFirst=Pattern.compile("^\n");
	static String movIcon = "<font color=\"blue\"><b>！</b></font>";
	static Pattern quote_tco = Pattern.compile("https://t.co/[a-zA-Z0-9]+");

	/**
	 * Matches a DM media link only when its numeric id has exactly 18 digits.
	 */
	static Pattern DM_Image = Pattern.compile("https://twitter.com/messages/media/\\d{18}");
	static Pattern contentText = Pattern.compile("property=\"og:description\" +content=\"“([^”]+)");
	static Pattern contentImg = Pattern.compile("property=\"og:image\" +content=\"([^\"]+)");
	static Pattern contentVideo = Pattern.compile("property=\"og:video:url\" +content=\"([^\\?]+)");
	static Pattern meta = Pattern.compile("<meta.+?>");
	static Pattern id_str = Pattern.compile("\"in_reply_to_status_id_str\":\"([^\"]+)");
	/**
	 * Group 1 is the image URL without the ":orig" suffix.
	 */
	static Pattern  removeOrig = Pattern.compile("(h?ttps?://pbs\\.twimg\\.com/.+?):orig");

	static Pattern TwitterId = Pattern.compile("@([^ ]+)");

}
