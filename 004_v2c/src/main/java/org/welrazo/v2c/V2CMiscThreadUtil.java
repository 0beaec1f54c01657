/*
 * Appends a thread URL and the res index plus one to the buffer, taking thread and index from the
 * annotation source when it names exactly one res number; boards without res-URL support get the
 * number in parentheses.
 */
package org.welrazo.v2c;

public class V2CMiscThreadUtil
{
	static void appendResURL(V2CThreadItem threadItem,V2CResItem resItem,StringBuffer threadText){
		int resIndex=resItem.getResIndex();
		V2CParseLinkResult parseResult=resItem.getAnnotationSrc();
		if(parseResult!=null){
			V2CThreadItem srcThreadItem=parseResult.getThreadItem();
			int[]resNumbers=parseResult.getResNumbers();
			if(srcThreadItem!=null&&resNumbers!=null&&resNumbers.length==1){
				threadItem=srcThreadItem;
				resIndex=resNumbers[0];
			}
		}
		threadText.append(threadItem.getFormalURLString());
		boolean putParen=!threadItem.getBBS().isResURLSupported();
		if(putParen)threadText.append(" (");
		threadText.append(resIndex+1);
		if(putParen)threadText.append(')');
		return;
	}
}
