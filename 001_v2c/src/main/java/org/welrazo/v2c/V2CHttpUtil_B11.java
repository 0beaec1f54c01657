package org.welrazo.v2c;

// Settings of the 2ch API / HTML / HYBRID modes and the extra options, read from the user properties.

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class V2CHttpUtil_B11
{
	/** Board and thread URLs of 2ch, 5ch and BBSPINK. */
	static final Pattern is2ch = Pattern.compile("https?://[^/]+\\.(?:[25]ch\\.net|bbspink\\.com)/.*");

	/** Keys "2chAPI.<field name>", as V2CAPISettings6 writes them. */
	static final V2CProperty apiProperty = V2CApp.getUserProperty();

	static boolean useAPI = apiProperty.getBoolean("2chAPI.useAPI");
	static boolean useHTML = apiProperty.getBoolean("2chAPI.useHTML");
	static boolean HuujinKidou = apiProperty.getBoolean("2chAPI.HuujinKidou");

	/** User-Agent of posts and read.cgi pages; the program's own unless one is set. */
	static String UAPostCGIPost = apiProperty.get("2chAPI.UAPostCGIPost", V2CHttpUtil.getV2CUAName());

	/**
	 * Per-board User-Agents by use; "W" (writing) maps a board key, or "H:" + board key for the
	 * HYBRID type 4, to its User-Agent.
	 */
	static final HashMap<String, HashMap> hmSecondaryUA = new HashMap<String, HashMap>();
	static {
		hmSecondaryUA.put("W", new HashMap());
	}

	static boolean CreateMovieThumb = apiProperty.getBoolean("2chAPI.CreateMovieThumb");
	static boolean CreateMovieThumbShowCmd = apiProperty.getBoolean("2chAPI.CreateMovieThumbShowCmd");
	static String CreateMovieThumb_ffmpeg = apiProperty.get("2chAPI.CreateMovieThumb_ffmpeg", V2CGetMovieThumb.ffmpegCmd);
	/** Folder holding ffmpeg; "" lets V2CGetContainerOfAnimTools look for it. */
	static String CreateMovieThumb_ffmpeg_path = apiProperty.get("2chAPI.CreateMovieThumb_ffmpeg_path", "");
	static boolean webpAnimHQ = apiProperty.getBoolean("2chAPI.webpAnimHQ");
	/** Seconds, as a decimal string. */
	static String webpAnimThumbsWait = apiProperty.get("2chAPI.webpAnimThumbsWait", "10");
	static boolean UseMS932OnWTSforGoogle = apiProperty.getBoolean("2chAPI.UseMS932OnWTSforGoogle");
	static boolean Post5chRequestCookieAutoFill = apiProperty.getBoolean("2chAPI.Post5chRequestCookieAutoFill");
	static boolean Post5chRequestCookieAutoFillCfduid = apiProperty.getBoolean("2chAPI.Post5chRequestCookieAutoFillCfduid");
	static boolean SetCookieToAPIModeDat = apiProperty.getBoolean("2chAPI.SetCookieToAPIModeDat");
	static boolean SetCookieToReadCgiModeDat = apiProperty.getBoolean("2chAPI.SetCookieToReadCgiModeDat");

	/** Boards without the repeated-post check, comma separated ("all" for every board). */
	static String AllowRentouBoards = apiProperty.get("2chAPI.AllowRentouBoards", "");
	static ArrayList AllowRentouBoardsArrayList = StringToArrayList("B11が連投を許可する板", AllowRentouBoards);

	/**
	 * The comma-separated entries of s, empty ones left out; printed under the label.
	 */
	static ArrayList StringToArrayList(String sLabel, String s)
	{
		ArrayList al = new ArrayList();
		if (s != null) {
			String[] sl = s.split(",");
			for (int i = 0; i < sl.length; i++) {
				String t = sl[i].trim();
				if (t.length() > 0)
					al.add(t);
			}
		}
		System.out.println(sLabel + ": " + al);
		return al;
	}
}
