/*
 * Builds and extends threads on local boards by writing dat lines of the form name<>mail<>date<>
 * message <>title to files in MS932. New posts are built by createDatLine with repWDgenR escaping.
 * Copied responses start as another thread's dat line, which appendResToLocalThread rewrites with
 * a V2CANOT source comment. That line then becomes the first line of a new thread or is appended
 * to an existing one. After each write, updateThreadInfo refreshes the response count and log
 * size. Thread status and the board subject file are then refreshed at once, or once at the end
 * for batch copies.
 */
package org.welrazo.v2c;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class V2CLocalThreadUtil {

	/**
	 * Returns null when the directory name is not a valid local board name.
	 */
	static V2CBoardItem getLocalBoard(String pathname){
		String url = getLocalBoardURLFromDir(pathname);
		return url != null ? V2CBoardItem.getBoardItem(url) : null;
	}

	static String getLocalBoardURLFromDir(String pathname){
		if (pathname == null || !pathname.matches("\\p{Alnum}+")){
			return null;
		}
		return new StringBuffer().append("http://localboard/").append(pathname).append('/').toString();
	}

	/**
	 * Escaping runs before the newline step, so the inserted " <br> " markup is not itself
	 * escaped; the wave-dash and reference steps then work on the escaped text.
	 */
	static String repWDgenR(String str, String enc){
		str = V2CMiscUtil.replaceAll(str,"<","&lt;");
		str = V2CMiscUtil.replaceAll(str,">","&gt;");
		str = V2CMiscUtil.replaceAll(str,"\"","&quot;");
		str = V2CMiscUtil.replaceAll(str,"\n"," <br> ");
		str = V2CJPConverter.replaceWaveDash(str, enc);
		return V2CMiscUtil.generateReference(str,enc,true,true);
	}

	/**
	 * Builds the first four fields, each ending in "<>", with the message padded by one space on
	 * each side. The title field is left to the caller: a thread's first line gets the title,
	 * later posts get nothing. A name that is empty after trip handling is replaced by the board's
	 * no-name setting when there is one.
	 */
	private static StringBuffer createDatLine(V2CNameAndMail nm, String message, V2CBoardItem board, String enc){
		StringBuffer sb = new StringBuffer();
		String name = V2CBBS.checkTrip(repWDgenR(nm.getPostName(),enc),board);
		if (name == null || name.length() == 0){
			String settingNoName = board.getSettingNoName();
			if (settingNoName != null){
				name = settingNoName;
			}
		}
		sb.append(name);
		sb.append("<>");
		sb.append(repWDgenR(nm.getPostMail(),enc));
		sb.append("<>");
		// The Japanese locale makes the (E) part a Japanese weekday name.
		sb.append(new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss", Locale.JAPANESE).format(new Date()));
		sb.append("<>");
		sb.append(' '); /* <mes> */
		sb.append(repWDgenR(message,enc));
		sb.append(' ');
		sb.append("<>");
		return sb;
	}

	static V2CThreadItem createLocalThread(String threadName, V2CNameAndMail nm, String message, V2CBoardItem board){
		V2CThreadHashMap threadMap = board.getBoardHashMap();
		// The dat name is the current time in seconds, moved forward one second at a time while
		// the board already has it; if 1000.dat exists, the thread gets 1001.dat.
		long ltCurrentTime = System.currentTimeMillis()/1000;
		String datFilename = new StringBuffer().append(ltCurrentTime).append(".dat").toString();
		while(threadMap.contains(datFilename)){
			datFilename = new StringBuffer().append(++ltCurrentTime).append(".dat").toString();
		}

		String enc = "MS932";

		V2CThreadItem threadItem = new V2CThreadItem(threadName, 0, datFilename, threadMap.size(), board);

		StringBuffer sb = createDatLine(nm,message,board,enc);
		sb.append(repWDgenR(threadName,enc));
		sb.append('\n');

		// On a failed write null is returned before any count, status or subject change is made.
		if (!V2CLocalFileHandler.saveToFile(threadItem.getLocalFile(), sb.toString(), enc)){
			return null;
		}
		updateThreadInfo(threadItem,1);

		board.createLocalSubjectFile();
		threadItem.registerLocalThreadStatus();
		threadItem.threadStatusChanged();
		// The last check time is in milliseconds, one second before the thread key: key 1001 gives
		// 1000000.
		board.setLastCheckTime((ltCurrentTime-1)*1000);

		return threadItem;
	}

	/**
	 * Here message is already a complete dat line up to its final "<>", so only the title is
	 * added. Otherwise the steps follow the public variant, plus a checkList call on the board's
	 * list when there is one. Returns null for a non-local board or a null message.
	 */
	private static V2CThreadItem createLocalThread(String threadName, String message, V2CBoardItem board){
		if (!board.isLocalBoard()){
			return null;
		}
		if (message == null){
			return null;
		}
		if (threadName == null){
			threadName = "";
		}
		V2CThreadHashMap threadMap = board.getBoardHashMap();
		long ltCurrentTime = System.currentTimeMillis()/1000;
		String datFilename = new StringBuffer().append(ltCurrentTime).append(".dat").toString();
		while(threadMap.contains(datFilename)){
			datFilename = new StringBuffer().append(++ltCurrentTime).append(".dat").toString();
		}

		String enc = "MS932";

		V2CThreadItem threadItem = new V2CThreadItem(threadName, 0, datFilename, threadMap.size(), board);

		StringBuffer sb = new StringBuffer(message);
		sb.append(repWDgenR(threadName,enc));
		sb.append('\n');

		if (!V2CLocalFileHandler.saveToFile(threadItem.getLocalFile(), sb.toString(),enc)){
			return null;
		}
		updateThreadInfo(threadItem,1);

		board.createLocalSubjectFile();
		threadItem.registerLocalThreadStatus();
		threadItem.threadStatusChanged();
		board.setLastCheckTime((ltCurrentTime-1)*1000);

		V2CBoardList boardList = V2CBoardList.getBoardList(board);
		if (boardList != null){
			boardList.checkList(false);
		}

		return threadItem;
	}

	/**
	 * Appends a post with an empty title field and raises the count by one; false means the append
	 * failed and nothing else changed.
	 */
	static boolean postLocalMessage(V2CNameAndMail nm, String message, V2CThreadItem threadItem){
		V2CBoardItem board = threadItem.getBoardItem();
		String enc = "MS932";

		StringBuffer sb = createDatLine(nm,message,board,enc);
		sb.append('\n');

		if (!V2CLocalFileHandler.appendToFile(threadItem.getLocalFile(), sb.toString(),enc)){
			return false;
		}
		updateThreadInfo(threadItem,threadItem.getNRes()+1);

		threadItem.registerLocalThreadStatus();
		threadItem.threadStatusChanged();
		board.createLocalSubjectFile();

		return true;
	}

	/**
	 * With updateImmediately false the status and subject refresh is left to the caller, so a
	 * batch pays for one refresh through updateThreadStatus.
	 */
	private static boolean addDatLine(String line, V2CThreadItem threadItem, boolean updateImmediately){
		if (line == null){
			return false;
		}
		String enc = "MS932";
		StringBuffer sb = new StringBuffer();
		sb.append(line);
		sb.append('\n');
		if (!V2CLocalFileHandler.appendToFile(threadItem.getLocalFile(), sb.toString(),enc)){
			return false;
		}
		updateThreadInfo(threadItem,threadItem.getNRes()+1);
		if (updateImmediately){
			updateThreadStatus(threadItem);
		}
		return true;
	}

	private static void updateThreadInfo(V2CThreadItem threadItem, int nRes){
		threadItem.setNResGet(nRes,true);
		// The log size is read after the write, so it includes the line just written.
		threadItem.setLogSize((int)threadItem.getLocalFile().length());
	}

	private static void updateThreadStatus(V2CThreadItem threadItem){
		threadItem.registerLocalThreadStatus();
		threadItem.threadStatusChanged();
		threadItem.getBoardItem().createLocalSubjectFile();
	}

	static V2CThreadItem createLocalThread(String threadName, V2CThreadItem threadItem, V2CResItem resItem, V2CBoardItem board, String mesFormat){
		return appendResToLocalThread(threadName, threadItem, resItem, null, board, mesFormat, true, true);
	}

	static boolean appendResToLocalThread(V2CThreadItem threadItem, V2CResItem resItem, V2CThreadItem toThread, String mesFormat, boolean quot){
		return appendResToLocalThread(null, threadItem, resItem, toThread, null, mesFormat, quot, true) != null;
	}

	/**
	 * Same as appendResToLocalThread but without the status refresh, for batch copies.
	 */
	static boolean appendResToLocalThread0(V2CThreadItem threadItem, V2CResItem resItem, V2CThreadItem toThread, String mesFormat, boolean quot){
		return appendResToLocalThread(null, threadItem, resItem, toThread, null, mesFormat, quot, false) != null;
	}

	/**
	 * Splits the source line into head, message and tail, rebuilds the message and hands the line
	 * to addDatLine or the private createLocalThread. For "n<>m<>d<> hi <>t", head becomes
	 * "n<>m<>d<>" and mes " hi". Because mes starts with a space, the tail becomes "<>t".
	 */
	private static V2CThreadItem appendResToLocalThread(String threadName, V2CThreadItem threadItem, V2CResItem resItem, V2CThreadItem toThread, V2CBoardItem board, String mesFormat, boolean quot, boolean updateImmediately){
		String datLine = V2CBBSThreadRes.getDatLine(threadItem, resItem.getResIndex(), true);
		if (datLine == null){
			return null;
		}
		int iFieldMessageStart = datLine.lastIndexOf("<>");
		if (iFieldMessageStart > 0 && datLine.charAt(iFieldMessageStart-1) == ' '){
			iFieldMessageStart--;
		}
		String threadKey = threadItem.getThreadKey();
		String url = threadItem.getBoardItem().getURLString();
		String host = null;
		if (url.startsWith("http://")){
			host = url.substring(7);
			if (host.charAt(host.length()-1) == '/'){
				host = host.substring(0,host.length()-1);
			}
		}

		String head = datLine.substring(0, iFieldMessageStart);

		int newHeadLen = 0;
		int iPtr = head.lastIndexOf("<>");
		String mes;
		// With no "<>" in head, the message is empty and the whole head is kept.
		if (iPtr > 0){
			iPtr += 2;
			if (head.charAt(iPtr) == ' '){ /* <mes> */
				iFieldMessageStart++;
			}
			mes = head.substring(iPtr);
			newHeadLen = iPtr;
			head = head.substring(0, newHeadLen);
		}else{
			mes = "";
		}

		// A message already ending in a V2CANOT comment is kept as is, so a copy of a copy keeps
		// its first source.
		Pattern p = Pattern.compile("<!--V2CANOT\\s[^>]+-->\\s*$");
		// a res that is already a quote is copied unchanged
		if (!p.matcher(mes).find()){
			StringBuffer sb = new StringBuffer(head);

			if (quot){
				boolean isSlashed = false;
				int iMesFormLen = mesFormat.length();
				for (int i = 0; i < iMesFormLen; i++){
					char ch = mesFormat.charAt(i);
					// %P: message, %U: BBS name, %B: board name, %H: res URL,
					// %n: line break, %%: '%', %T: thread title
					if (!isSlashed){
						// Unknown letters after '%' add nothing, and a trailing lone '%' is
						// dropped; %H writes the response URL straight into sb.
						if (ch == '%'){
							isSlashed = true;
						}else{
							sb.append(ch);
						}
					}else{
						isSlashed = false;
						String repString = null;
						if (ch == 'P'){
							repString = mes;
						}else if (ch == 'U'){
							repString = threadItem.getBBS().getName(threadItem.getBoardItem());
						}else if (ch == 'B'){
							repString = threadItem.getBoardItem().getName();
						}else if (ch == 'H'){
							V2CMiscThreadUtil.appendResURL(threadItem, resItem, sb);
						}else if (ch == 'n'){
							repString = " <br> ";
						}else if (ch == '%'){
							repString = "%";
						}else if (ch == 'T'){
							repString = threadItem.getTitle();
							if (repString == null){
								repString = threadItem.getFormalURLString();
							}
						}
						if (repString != null){
							sb.append(repString);
						}
					}
				}
			}else{
				sb.append(mes);
			}
			// The comment holds host, thread key and the one-based response number, e.g.
			// "a.b/c:123:5" for index 4.
			if (host != null){
				sb.append("<!--V2CANOT src=\"");
				sb.append(host);
				sb.append(':');
				sb.append(threadKey);
				sb.append(':');
				sb.append(resItem.getResIndex()+1);
				sb.append("\"-->");
			}
			sb.append(datLine.substring(iFieldMessageStart));
			datLine = sb.toString();
		}

		if (toThread != null){
			return addDatLine(datLine, toThread, updateImmediately) ? toThread : null;
		}else{
			return createLocalThread(threadName, datLine, board);
		}
	}

	/**
	 * A separator sets header text for the next response; any other non-response entry clears it.
	 * The first response creates the thread, and the loop stops if that fails. Later responses are
	 * appended without a refresh, then one refresh follows. Headers are stored tab-joined as
	 * "index:text", with the response's zero-based position: separator "A" before the first
	 * response gives "0:A".
	 */
	static V2CThreadItem createLocalThread(V2CBoardItem board, String newThreadName, ArrayList reslist){
		int iListSize = reslist.size();
		String headerOption = null;
		V2CThreadItem toThread = null;
		StringBuffer sbOptions = new StringBuffer();
		boolean isOptionsRemains = false;

		for (int i = 0; i < iListSize; i++){
			Object mm = reslist.get(i);
			if (mm instanceof V2CScriptResSeparator){
				V2CScriptResSeparator rsep = (V2CScriptResSeparator)mm;
				headerOption = rsep.getText();
				if (headerOption != null){
					// Tabs and newlines become spaces so the text cannot break the tab-separated
					// property value.
					headerOption = V2CMiscUtil.replaceChar(V2CMiscUtil.replaceChar(headerOption, '\t', ' '), '\n', ' ');
				}
				continue;
			}
			if (!(mm instanceof V2CScriptRes)){
				headerOption = null;
				continue;
			}
			V2CScriptRes sc = (V2CScriptRes)mm;
			V2CThreadItem fromThread = sc.getThread().getThreadItem();
			if (toThread == null){
				toThread = appendResToLocalThread(newThreadName, fromThread, sc.getResItem(), null, board, "%P", true, true);
				if (toThread == null){
					break;
				}
			}else{
				isOptionsRemains = true;
				// fast copy
				appendResToLocalThread0(sc.getThread().getThreadItem(), sc.getResItem(), toThread, "%P", false);
			}
			if (headerOption != null){
				sbOptions.append(toThread.getNRes()-1);
				sbOptions.append(':');
				sbOptions.append(headerOption);
				sbOptions.append('\t');
			}
			headerOption = null;
		}
		if (isOptionsRemains){
			// update
			updateThreadStatus(toThread);
		}
		if (toThread != null && sbOptions.length() > 0){
			// Drops the trailing tab.
			sbOptions.setLength(sbOptions.length()-1);
			toThread.getProperty().put("ThreadView.ResSeparators", sbOptions.toString());
		}
		return toThread;
	}
}
