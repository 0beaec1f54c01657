/*
 * Wraps one trend record from a map. Its "name" becomes the label shown in lists, and its
 * URL-encoded "query" opens a search tab titled "Tr/" plus the label.
 */
package org.welrazo.v2c;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

class V2CTwitterTrendEntry {
	final Map vEntryMap;
	final String sLabel;
	final long vCreatedTime;
	
	V2CTwitterTrendEntry(Map vEntryMap, long vCreatedTime){
		this.vEntryMap = vEntryMap;
		Object v = vEntryMap.get("name");
		// A missing or non-string name leaves the label null.
		sLabel = v instanceof String ? (String)v : null;
		this.vCreatedTime = vCreatedTime;
	}
	
	/**
	 * Returns false when there is no string query. Decoding turns "%23tag" into "#tag" and '+'
	 * into a space. UTF-8 is always supported by the Java platform, so the catch branch does not
	 * occur in practice.
	 */
	boolean open(){
		Object v = vEntryMap.get("query");
		if(!(v instanceof String)) return false;
		String sQuery = null;
		try{
			sQuery = URLDecoder.decode((String)v, "UTF-8");
		}catch(UnsupportedEncodingException x){
		}
		if(sQuery == null) return false;
		return V2CTwitterBBS.createSearchThread(sQuery, "Tr/" + sLabel, true);
	}
	
	@Override
	public String toString(){
		return sLabel;
	}
}
