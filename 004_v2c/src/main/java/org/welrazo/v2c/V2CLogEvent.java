/*
 * Holds one log entry: creation time, level, URL, message and an optional sub-message that is a
 * String or a Map. setMessageBound records where the entry's message lies in a text, and
 * shiftMessagePos moves that range when the text shifts. getSubMessage hands the sub-message out
 * once, until reset clears the flag and bounds.
 */
package org.welrazo.v2c;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class V2CLogEvent {
	static final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss.SSS");
	final long ltTime = System.currentTimeMillis();
	final int nLevel;
	final String sURL;
	final String sMessage;
	final Object oMessage;
	
	boolean bSub;
	int iMessageStart, iMessageEnd;
	
	public V2CLogEvent(int nLevel, String sURL, String sMessage, Object oMessage){
		this.nLevel = nLevel;
		// For URLs under this prefix, everything from the character before "key=" is cut, so
		// ".../x?key=abc" is stored as ".../x".
		if (sURL != null && sURL.startsWith("https://www.googleapis.com/")){
			int p = sURL.indexOf("key=");
			if (p > 0){
				sURL = sURL.substring(0, p-1);
			}
		}
		this.sURL = sURL;
		this.sMessage = sMessage;
		this.oMessage = oMessage;
	}

	void reset(){
		bSub = false;
		iMessageStart = iMessageEnd = 0;
	}

	void setMessageBound(int start, int end){
		iMessageStart = start;
		iMessageEnd = end;
	}

	void shiftMessagePos(int diff){
		iMessageStart += diff;
		iMessageEnd += diff;
	}

	int getMessageStart(){
		return iMessageStart;
	}

	int getMessageEnd(){
		return iMessageEnd;
	}

	/**
	 * The range is half-open: start is inside, end is not.
	 */
	boolean containdInMessage(int pos){
		return pos >= iMessageStart && pos < iMessageEnd;
	}

	int getLevel(){
		return nLevel;
	}

	String getTimeString(){
		return sdfTime.format(new Date(ltTime));
	}

	String getURLString(){
		return sURL;
	}

	String getMessage(){
		StringBuffer sb = new StringBuffer().append(sMessage);
		sb.append('\n');
		return sb.toString();
	}

	boolean hasSubMessage(){
		return oMessage instanceof String || oMessage instanceof Map;
	}

	/**
	 * Returns the sub-message only on the first call after construction or reset; later calls give
	 * null. A Map gives one line per key, indented eight spaces as "key: value". Null keys are
	 * skipped, and List values are expanded by appendList.
	 */
	String getSubMessage(){
		if (bSub){
			return null;
		}else{
			bSub = true;
			if (oMessage instanceof String){
				return (String)oMessage;
			}else if (oMessage instanceof Map){
				StringBuffer sb = new StringBuffer(1024);
				Map map = (Map)oMessage;
				Iterator iter = map.keySet().iterator();
				while (iter.hasNext()){
					Object o = iter.next();
					if (o == null){
						continue;
					}
					Object detail = map.get(o);
					if (detail instanceof List){
						appendList(sb, o, (List)detail);
						continue;
					}
					sb.append("        ");
					sb.append(o.toString());
					sb.append(": ");
					if (detail != null){
						System.out.println(detail.getClass());
						sb.append(detail.toString());
					}
					sb.append('\n');
				}
				return sb.toString();
			}else{
				return null;
			}
		}
	}

	/**
	 * Writes one indented line per element, prefixed by the key when it is not null; a null
	 * element leaves only the prefix.
	 */
	private static void appendList(StringBuffer sb, Object key, List list){
		String preStr = null;
		if (key != null){
			preStr = key.toString();
		}
		Iterator iter = list.iterator();
		while (iter.hasNext()){
			Object detail = iter.next();

			sb.append("        ");
			if (preStr != null){
				sb.append(preStr);
				sb.append(": ");
			}
			if (detail != null){
				sb.append(detail.toString());
			}
			sb.append('\n');
		}
	}
}
