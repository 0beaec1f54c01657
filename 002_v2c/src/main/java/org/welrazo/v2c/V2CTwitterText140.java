/*
 * Puts a tweet's untruncated text into the "text" key of a parsed JSON map, editing the map in
 * place and returning it. A top-level full_text wins. Otherwise extended_tweet.full_text is used,
 * and the media list from extended_tweet.entities is copied into a new extended_entities map. With
 * neither, the map comes back unchanged. The static fields are state shared by all callers in the
 * process.
 */
package org.welrazo.v2c;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V2CTwitterText140 {
	/*
	 * 一時的に140文字格納する箱
	 */
	public static Map<String, Map> Text140Map = new HashMap<>();
	public static String setTwitterText140Mark = "";
	public static Integer today = null;
	public static boolean startSave = false;

	/**
	 * A null input returns null at once.
	 */
	public static Map ZanteiHokanText140(Map inMap) {
		Map msgCreateRoot = inMap;
		if(msgCreateRoot == null) {
			return (Map) null;

		}
		/*
		 * "created_at": "Mon Nov 30 12:34:56 +0000 2020",
		 * "full_text":"ｘｘｘｘ"
		 * として
		 * "text":"ｘｘｘｘ"
		 * とすれば処理が通る。
		 */
		/*
		 * 140文字のitemedTextがある場合は置き換える。
		 * 加えてexpandURLチェック
		 */
		String full_text = getString(msgCreateRoot, "full_text");
		if (full_text != null ) {
			// 140文字が取得できたのでそのまま返す。
				msgCreateRoot.put("text", full_text);
			return msgCreateRoot;
		}
		/*
		 * "extended_tweet":{
		 *   "full_text
		 */
		Map extended_tweet = getMap(msgCreateRoot, "extended_tweet");
		if (extended_tweet != null) {
			/*
			 * "extended_tweet":{
			 *   "full_text":.....
			 */
			full_text = getString(extended_tweet, "full_text");
			if (full_text != null) {
				msgCreateRoot.put("text", full_text);
				/*
				 * "extended_entities":{
				 *   "media":[
				 */
				Map eEntry = null;
				Map entities = getMap(extended_tweet, "entities");
				if(entities != null) {
					List media = getList(entities, "media");
					eEntry = new HashMap<>();
					eEntry.put("media", media);
					msgCreateRoot.put("extended_entities", eEntry);
					eEntry = null;
				}
				entities = null;
				return msgCreateRoot;
			}
		}
		extended_tweet = null;

		boolean bExpandURLisNull = false;
		/*
		 *   "entities":{
		 *     "hashtags":[],
		 *     "media":[],
		 *     "symbols":[],
		 *     "urls":[...],
		 */
		Map entities=getMap(msgCreateRoot, "entities");
		if (entities!=null) {
		/*
		 *     "urls":[
		 */
			List urls=getList(entities, "urls");
			// Scans the url entities for an expanded_url under //twitter.com/i/web/ and stops at
			// the first such entry.
			if (urls != null) {
				urls.size();
				for( int urlsCur = 0; urlsCur < urls.size(); urlsCur++) {
					Object c0o = urls.get(urlsCur);
					if (c0o instanceof Map) {
						Map urlDetail  = (Map)c0o;
						/* 
						 *     "urls":[
						 *       {
						 *         "expanded_url":...
						 */
						String mulstr = getString(urlDetail, "expanded_url");
						if (mulstr != null && mulstr.matches(".*//twitter.com/i/web/.*")) {
							bExpandURLisNull = true;
							c0o = null;
							urlDetail = null;
							break;
						}
						c0o = null;
						urlDetail = null;

					}
				}
			}
			urls = null;
		}
		entities = null;
		if (!bExpandURLisNull) {
			return msgCreateRoot;
		}
		
		return msgCreateRoot;
		
	}

	public static Map getMap(Map map, String name) {
		Object obj = map.get(name);
		return (obj instanceof Map) ? (Map) obj : null;
	}

	private static List getList(Map map, String name) {
		Object obj = map.get(name);
		return (obj instanceof List) ? (List) obj : null;
	}

	private static String getString(Map map, String name) {
		Object obj = map.get(name);
		return (obj instanceof String) ? (String) obj : null;
	}

	/**
	 * Returns null for a Long or any other Number as well as for a missing key, since only an
	 * Integer instance passes.
	 */
	public static Integer getInt(Map map, String name) {
		Object obj = map.get(name);
		return (obj instanceof Integer) ? (Integer) obj : null;
	}
	/**
	 * Stores an entry only while startSave is false. A repeated accounts key replaces the earlier
	 * entry, and accessDate takes whatever today holds, which may be null.
	 */
	private static void setText140Map(String accounts, String atext140, Map entities) {
		if (startSave == false) {
			Map dMap = new HashMap<>();
			dMap.put("accessDate",today);
			dMap.put("text140",atext140);
			dMap.put("extended_entities",entities);
			Text140Map.put(accounts, dMap);
			dMap = null;
		}
	}

}
