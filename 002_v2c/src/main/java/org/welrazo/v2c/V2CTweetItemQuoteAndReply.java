/*
 * Rewrites tweet and direct-message text from parsed JSON maps. It appends photo and video URLs
 * taken from media entities, swaps DM media links for raw URLs, and tidies line breaks before
 * links. For videos, MP4 variants are gathered into a bitrate-to-URL map and the highest bitrate
 * is chosen; changeMP4Url may then pick another variant according to two settings. The typed
 * getters return 0, null or false when a key is missing or holds another type.
 */
package org.welrazo.v2c;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class V2CTweetItemQuoteAndReply {
	public static String ReplyNotFound="このツイートは削除されました";
	public static String TwitterReplydispGuideMessage="このアカウントのツイートは非公開です。\nまたは、このツイートは存在しません。";
	public static String ReplyNotFoundDateMask="Sat Jan 1 00:00:00 +0900 2000";
	public static String ReplyNotFoundNameMask="*****";
	public static String orig = ":orig";
	/**
	 * A missing or non-numeric value reads as 0, so a variant without a bitrate is stored under
	 * key 0.
	 */
	private static long getLong(Map map, String key) {
		Object obj=map.get(key);
		if (obj instanceof Number) {
			return ((Number)obj).longValue();
		} else {
			return 0;
		}
	}
	private static String getString(Map map, String key) {
		Object obj=map.get(key);
		if (obj instanceof String) {
			return (String)obj;
		}else {
			return null;
		}
	}
	private static boolean getBoolean(Map map, String key) {
		Object obj=map.get(key);
		if (obj instanceof Boolean) {
			return ((Boolean)obj).booleanValue();
		}else {
			return false;
		}
	}
	private static Map getMap(Map map, String key) {
		Object obj=map.get(key);
		if (obj instanceof Map) {
			return (Map)obj;
		}else {
			return null;
		}
	}
	private static List getList(Map map, String key) {
		Object obj=map.get(key);
		if (obj instanceof List) {
			return (List)obj;
		}else {
			return null;
		}
	}
	/*
	 * 140文字で終わってないAPIから140文字で終わっているTwitterオフィシャルAPIの情報に仮保管する
	 */
	public Map EditText140(Map inMap) {
		V2CTwitterText140 t140=new V2CTwitterText140();
		return t140.ZanteiHokanText140(inMap);

	}
	/**
	 * For a photo, the first image (imgCur 0) strips the trailing t.co link before media_url plus
	 * ":orig" is appended; later images only append. For a GIF or video, the chosen MP4 URL is
	 * appended with no separator.
	 */
	public String EditImageTag(String sOrig, Map itemedEntity, int imgCur) {
		String sRet=sOrig;
		if(V2CMiscUtil.isEqual(getString(itemedEntity, "type"), "photo") ){
			String sMediaUrl=getString(itemedEntity, "media_url");
			if(sMediaUrl!=null && sMediaUrl.length()>0){
				if(imgCur==0){
					Matcher m= V2CTwitterAdditionalPattern.urlAtEnd.matcher(sRet);
					sRet=m.replaceAll("");
					m=null;
				}
				sRet=sRet+sMediaUrl+orig;
			}
				

		}
		if(V2CMiscUtil.isEqual(getString(itemedEntity, "type"), "animated_gif") 
			|| V2CMiscUtil.isEqual(getString(itemedEntity, "type"), "video") ){
			Map videoVariant;
			Map videoInfo=getMap(itemedEntity,"video_info");
			List variants=getList(videoInfo,"variants");
			String mp4Url = "";
			String mp4Url_tmp;
			int MP4MaxBitrate = -1;
			boolean bThumbnail = false;
			Map<Integer, String> MP4UrlList = new HashMap<>();
			// Example: MP4 bitrates 256000, 832000 and 2176000 give a three-entry map with 2176000
			// as the maximum, so mp4Url is that URL unless changeMP4Url picks another. Equal
			// bitrates share one map entry, and the later URL wins.
			for (int vCur=0; vCur < variants.size(); vCur++) {
				Object c0o = variants.get(vCur);
				if (c0o instanceof Map) {
					videoVariant=(Map) c0o;
					if (V2CMiscUtil.isEqual(getString(videoVariant, "content_type"), "video/mp4")) {
						mp4Url_tmp = getString(videoVariant, "url");
						if(mp4Url_tmp != null && mp4Url_tmp.length()>0){
							MP4UrlList.put((int) getLong(videoVariant,"bitrate"), mp4Url_tmp);
							Matcher m= V2CTwitterAdditionalPattern.urlAtEnd.matcher(sRet);
							while(m.find()) {
								sRet = sRet.replace(m.group(0), "");
							}
							if (MP4MaxBitrate < (int) getLong(videoVariant,"bitrate")) {
								MP4MaxBitrate = (int) getLong(videoVariant,"bitrate");
								mp4Url = mp4Url_tmp;
							}
						}
					}
					videoVariant = null;
				}
			}
			// With no MP4 variant, mp4Url stays empty and the map is empty, so changeMP4Url
			// returns the empty string and nothing is appended.
			mp4Url = changeMP4Url(mp4Url, MP4UrlList, MP4MaxBitrate, "");
			MP4UrlList = null;

			videoInfo=null;
			variants=null;
			sRet=sRet+mp4Url;
		}
						
		return sRet;
	}

	public String EditQuoteAndReply(String sOrig, int c0, Map c0Row
			, V2CTwitterThreadRes twResp
			, String enqUserName
			, long enqID
			, V2CTwitterUser usr
			, V2CTweetItem txItem
			) {
		String sRet=sOrig;
		sRet=sRet.replaceAll("http", "\nhttp")
				.replaceAll("\t\t\t\t\t\t\nhttp", "\nhttp")
				.replace("<hr>\n", "<hr>");
		// Collapses a run of newlines before a link to one; CRFirst then removes the newline left
		// at the start when the text began with a link.
		sRet=sRet.replaceAll("\n+http", "\nhttp");
		Matcher m=V2CTwitterAdditionalPattern.CRFirst.matcher(sRet);
		sRet=m.replaceAll("");
		m=null;
		return sRet;
	}



	/**
	 * Replaces each DM media link in the text with a raw URL from the media entity whose
	 * expanded_url equals it: media_url for a photo, or the chosen MP4 URL for a GIF or video.
	 */
	public String changeDMImgUrl2RawUrl(String sOrig, Map msgCreateRoot) {
		String sRet=sOrig;
		Map itemedEntity;
		/*
		 * "entities": {
		 *      "hashtags": [],
		 *      "symbols": [],
		 *      "urls": [ ...
		 *      
		 */
		Map entities = getMap(msgCreateRoot, "entities");
		if(entities != null) {
			List media=getList(entities, "media");
			if(media != null) {
				/*
				 * "media": [
				 *      {
				 *        "type": "photo",
				 *        ... 
				 */
				int mediaCnt = media.size();
				// The matcher scans the text as it was before any replacement, so replacements
				// inside the loop do not shift or hide later matches.
				Matcher m= V2CTwitterAdditionalPattern.DM_Image.matcher(sRet);
				while(m.find()) {
					for(int dmCur=0;dmCur<media.size();dmCur++) {
						Object d0o = media.get(dmCur);
						if (d0o instanceof Map) {
							itemedEntity=(Map) d0o;
							
							String sExUrl = getString(itemedEntity, "expanded_url"); 
							if(sExUrl != null && m.group(0).equals(sExUrl) ){
								String sImgUrl = "";
								String videoUrl = "";
								if(V2CMiscUtil.isEqual(getString(itemedEntity, "type"), "photo") ){
									sImgUrl=getString(itemedEntity, "media_url");
									sRet = sRet.replace(m.group(0), sImgUrl);
								}
								if(V2CMiscUtil.isEqual(getString(itemedEntity, "type"), "animated_gif") 
										|| V2CMiscUtil.isEqual(getString(itemedEntity, "type"), "video") ){
									Map videoInfo=getMap(itemedEntity,"video_info");
									List variants=getList(videoInfo,"variants");
									Map videoVariant;
									int MP4MaxBitrate = -1;
									boolean bThumbnail = false;
									Map<Integer, String> MP4UrlList = new HashMap<>();
									for (int vCur=0; vCur < variants.size(); vCur++) {
										Object c0o = variants.get(vCur);
										if (c0o instanceof Map) {
											videoVariant=(Map) c0o;
											
											if (V2CMiscUtil.isEqual(getString(videoVariant, "content_type"), "video/mp4")) {
												String mp4Url_tmp = getString(videoVariant, "url");
												if ( mp4Url_tmp != null && mp4Url_tmp.length() > 0 ) {
													MP4UrlList.put((int) getLong(videoVariant,"bitrate"), mp4Url_tmp);
													if (MP4MaxBitrate < (int) getLong(videoVariant,"bitrate")) {
														MP4MaxBitrate = (int) getLong(videoVariant,"bitrate");
														videoUrl = mp4Url_tmp;
													}
												}

											}
											videoVariant = null; 
										}
									}
									videoUrl = changeMP4Url(videoUrl, MP4UrlList, MP4MaxBitrate, "");
									MP4UrlList = null;
									sRet = sRet.replace(m.group(0), sImgUrl+((sImgUrl != "" && videoUrl != "") ? "\n" : "")+videoUrl );
									videoInfo=null;
									variants=null;
								}
								// Stops at the first entity whose expanded_url matches; an entity
								// of another type leaves the link unchanged.
								break;
							}
							itemedEntity=null; 
						}
					}
				}
				m=null;
			}
			media=null;
		}
		entities=null;
		return sRet;
	}
	/**
	 * Returns sRet plus an alternative URL, or sOrig unchanged when no alternative applies. With
	 * ShowMiddleMP4Url and exactly three variants, the top bitrate is removed and the highest
	 * remaining one is chosen: 256000, 832000, 2176000 gives 832000. Otherwise ShowSmallMP4Url
	 * picks the lowest remaining one, which is 256000 here. The map passed in loses its top entry.
	 */
	private static String changeMP4Url(String sOrig, Map<Integer, String> MP4UrlList, int MP4MaxBitrate, String sRet) {
		boolean bMaxBitrate = false;
		boolean bMinBitrate = false;
		if (V2CTweetItem.get_param_tw_boolean("ShowMiddleMP4Url")) {
			if (MP4UrlList.size()==3) {
				bMaxBitrate = true;
			}
		}
		bMinBitrate = (bMaxBitrate == false) && V2CTweetItem.get_param_tw_boolean("ShowSmallMP4Url");
		if (!bMaxBitrate && !bMinBitrate)
			return sOrig;
		if (MP4UrlList.size() < 2) {
			return sOrig;
		}
		MP4UrlList.remove(MP4MaxBitrate);
		int MP4Bitrate = bMaxBitrate ? -1 : Integer.MAX_VALUE;
		for (Integer nKey : MP4UrlList.keySet()) {
			if (bMaxBitrate ? MP4Bitrate < nKey : MP4Bitrate > nKey) {
				MP4Bitrate = nKey;
			}
		}
		sRet = sRet + MP4UrlList.get(MP4Bitrate);
		return sRet;
	}



}
