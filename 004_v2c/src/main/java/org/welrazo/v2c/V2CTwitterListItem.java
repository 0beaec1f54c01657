/*
 * Holds one Twitter list, either the login user's own list or another user's list, and keeps a
 * local record of its member IDs. Items come from a thread's packed properties, from an API JSON
 * map, or from the constructors, and setValue writes the list's identity back into packed form.
 * Members are kept in a per-list UTF-8 text file: setMembers rewrites it with a ":n<count>" header
 * and tab-separated rows, while addToMember and removeFromMember append rows, where a '-' after
 * the ID records a removal. getMemberArray replays that file into a sorted long array and caches
 * it in vListMember. File access is serialized on the class lock and cache access on vListMember.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class V2CTwitterListItem implements Comparable, V2CTwitterConstants {
	/**
	 * Static cache from a list ID (Long) to its sorted long[] of member IDs. A null value or a
	 * missing entry makes getMemberArray reread the file.
	 */
	private static final HashMap vListMember=new HashMap();
	/**
	 * Decides which fields are meaningful: own lists use the description and private flag, while
	 * other users' lists use the owner ID and owner name.
	 */
	final boolean bOwnList;
	long nListID;
	String sListName;
	long nListOwnerID;
	String sListOwnerName;
	/**
	 * Caches the string built by toString.
	 */
	String sLabel;
	String sDescription;
	boolean bPrivate;
	/**
	 * Returns null for a null thread or a thread that is not a Twitter thread; otherwise decodes
	 * the thread's "Thread.TwitterConf:" packed value.
	 */
	static V2CTwitterListItem createItem(V2CThreadItem item) {
		if(item==null || item.isTwitter()==false) return null;
		return createItem(item.getProperty().getPackedValue("Thread.TwitterConf:"));
	}
	/**
	 * Key 'T' must be exactly one character, 'L' for an own list or 'K' for another user's list,
	 * and key 'L' must hold a name. An own list is accepted with any ID, but another user's list
	 * also needs a positive ID. Any other case gives null.
	 */
	static V2CTwitterListItem createItem(V2CPackedPropValue packPropValue) {
		if(packPropValue==null) return null;
		String sMode=packPropValue.getString('T');
		boolean bOwnList;
		if(sMode==null || sMode.length()!=1) return null;
		char cMode=sMode.charAt(0);
		if(cMode=='L') bOwnList=true;
		else if(cMode=='K') bOwnList=false;
		else return null;
		long nListID=packPropValue.getLong('K');
		String sListName=packPropValue.getString('L');
		if(sListName==null) return null;
		if(bOwnList) {
			return new V2CTwitterListItem(nListID, sListName);
		}
		long nListOwnerID=packPropValue.getLong('J');
		String sListOwnerName=packPropValue.getString('O');
		if(nListID<=0 || sListName==null) return null;
		return new V2CTwitterListItem(nListID, sListName, nListOwnerID, sListOwnerName);
	}
	/**
	 * When bMyList is true, builds an own list whose private flag is set only when "mode" equals
	 * "private". Otherwise the map must hold a "user" object with a positive id and a
	 * "screen_name". Missing data gives null.
	 */
	static V2CTwitterListItem createItem(Map json, boolean bMyList) {
		long nID=V2CTwitterThreadRes.getIDFromMap(json);
		String sName=V2CTwitterThreadRes.getStringFromMap(json, "name");
		if(nID<=0||sName==null) return null;
		if(bMyList) {
			String sDescription=V2CTwitterThreadRes.getStringFromMap(json, "description");
			String sMode=V2CTwitterThreadRes.getStringFromMap(json, "mode");
			boolean bPrivate=V2CMiscUtil.isEqual(sMode, "private");
			return new V2CTwitterListItem(nID, sName, sDescription, bPrivate);
		}
		Object mapUser=json.get("user");
		if(mapUser==null) return null;
		long nOwnerID=V2CTwitterThreadRes.getIDFromMap(mapUser);
		String sOwnerName=V2CTwitterThreadRes.getStringFromMap(mapUser, "screen_name");
		if(nOwnerID<=0 || sOwnerName==null) return null;
		return new V2CTwitterListItem(nID, sName, nOwnerID, sOwnerName);
	}
	public V2CTwitterListItem(long nListID, String sListName) { //OwnList
		this(nListID, sListName, null, false);
	}
	/**
	 * A null name becomes "", so compareTo and the equalsIgnoreCase checks never see a null name;
	 * the owner fields stay 0 and null.
	 */
	public V2CTwitterListItem(long nListID, String sListName, String sDescription, boolean bPrivate) { //OwnList
		bOwnList=true;
		this.nListID=nListID;
		this.sListName=(sListName!=null) ? sListName : "";
		this.sDescription=sDescription;
		this.bPrivate=bPrivate;
	}
	public V2CTwitterListItem(long nListID, String sListName, long nListOwnerID, String sListOwnerName) {
		bOwnList=false;
		this.nListID=nListID;
		this.sListName=(sListName!=null) ? sListName : "";
		this.nListOwnerID=nListOwnerID;
		// A null owner name also becomes "", which isEqual and toString rely on.
		this.sListOwnerName=(sListOwnerName!=null) ? sListOwnerName : "";
	}
	long getID() {
		return nListID;
	}
	String getName() {
		return sListName;
	}
	String getDescription() {
		return sDescription;
	}
	boolean isPrivate() {
		return bPrivate;
	}
	V2CPackedPropValue createPackedValue() {
		V2CPackedPropValue packPropValue=new V2CPackedPropValue();
		setValue(packPropValue);
		return packPropValue;
	}
	/**
	 * Writes ID, name, owner ID and owner name, but not the 'T' mode key that
	 * createItem(V2CPackedPropValue) needs.
	 */
	void setValue(V2CPackedPropValue packPropValue) {
		packPropValue.setLong('K', nListID);
		packPropValue.setString('L', sListName);
		packPropValue.setLong('J', nListOwnerID);
		packPropValue.setString('O', sListOwnerName);
	}
	String createThreadTitle(String sLoginUser) {
		StringBuffer sb=new StringBuffer();
		sb.append('@').append(bOwnList ? sLoginUser : sListOwnerName).append('/').append(sListName);
		return sb.toString();
	}
	/**
	 * Scans from the end with isSameAs, so the last match wins. Returns -1 for a null list or no
	 * match, and every element must be a V2CTwitterListItem.
	 */
	int getIndexFrom(ArrayList list) {
		if(list!=null) for(int i=list.size()-1;i>=0;i--) {
			if(isSameAs((V2CTwitterListItem)(list.get(i)))) {
				return i;
			}
		}
		return -1;
	}
	// メンバー関係
	static File getMemberFile(long l) {
		return new File(V2CTwitterBBS.fLocalListMembersRoot, String.valueOf(l)+".txt");
	}
	/**
	 * Expects a list of page maps, each holding a "users" array. Pages without one and users
	 * without a positive id or a screen_name are skipped. Each kept user becomes the row "id TAB
	 * p-if-protected TAB screen_name TAB name". Returns false only for a non-ArrayList or an empty
	 * list; pages with no usable users still write a file with ":n0".
	 */
	boolean setMembers(Object obj) {
		if(!(obj instanceof ArrayList)) return false;
		int nPage=0;
		int nPageLen=0;
		int nCount=0;
		ArrayList list=(ArrayList)obj;
		nPageLen=list.size();
		if(list.size()==0) return false;
		// The buffer is sized at roughly 1000 characters per page.
		StringBuffer sb=new StringBuffer(nPageLen*1000);
		for(nPage=0; nPage<nPageLen; nPage++) {
			Object obj2=list.get(nPage);
			List array=V2CTwitterThreadRes.getArrayFromMap(obj2, "users");
			if(array==null) continue;
			for(int i=0, j=array.size(); i<j; i++) {
				Object obj3=array.get(i);
				if(obj3 instanceof Map==false) continue;
				Map map=(Map)obj3;
				long nID=V2CTwitterThreadRes.getIDFromMap(map);
				String sScreenName=V2CTwitterThreadRes.getStringFromMap(map, "screen_name");
				if(nID<=0 || sScreenName==null) continue;
				String sName=V2CTwitterThreadRes.getStringFromMap(map, "name");
				sb.append(nID);
				sb.append('\t');
				if(V2CTwitterThreadRes.getBooleanFromMap(map, "protected")) sb.append('p');
				sb.append('\t');
				sb.append(sScreenName);
				sb.append('\t');
				if(sName!=null) sb.append(sName);
				sb.append('\n');
				nCount++;
			}
		}
		File fFile=getMemberFile(nListID);
		synchronized(V2CTwitterListItem.class) {
			// The header holds the number of rows written; for example, three users give ":n3".
			sb.insert(0, ":n"+nCount+"\n");
			V2CLocalFileHandler.saveToFile(fFile, sb.toString(), "UTF-8");
		}
		synchronized(vListMember) {
			// Putting null drops any cached array, so the next getMemberArray reads the file just
			// written.
			vListMember.put(new Long(nListID), null);
		}
		return true;
	}
	long getMemberFileDate() {
		File fFile=getMemberFile(nListID);
		// Returns -1 when the file is missing or empty.
		return (fFile.isFile() && fFile.length()>0) ? fFile.lastModified() : -1;
	}
	long[] getMemberArray() {
		return getMemberArray(nListID);
	}
	/**
	 * A cache hit returns the cached array itself. Otherwise it returns null when the file is
	 * missing or empty, unreadable, or its header has a nonzero 'v' or a missing or negative 'n'.
	 * Rows are replayed in order, so later rows win; for example, "5 TAB TAB a", "7 TAB TAB b", "5
	 * TAB -" gives {7}. If reading throws, the IDs read so far are still sorted and cached.
	 */
	static long[] getMemberArray(long nListID) {
		long[] nResult=null;
		synchronized(vListMember) {
			nResult=(long[])vListMember.get(new Long(nListID));
		}
		if(nResult!=null) return nResult;
		HashSet set=new HashSet();
		File fFile=getMemberFile(nListID);
		BufferedReader br=null;
		
		synchronized(V2CTwitterListItem.class) {
			// File.length() returns 0 for a file that does not exist, so a missing file also gives
			// null here.
			if(fFile.length()==0) return null;
			br=V2CLocalFileHandler.getBufferedReader(fFile, "UTF-8");
			if(br==null) return null;
			try {
				String sLine=br.readLine();
				if(sLine==null) return null;
				V2CPackedPropValue packPropValue=new V2CPackedPropValue(sLine);
				if(packPropValue.getInt('v')!=0) return null;
				int nLimit=packPropValue.getInt('n', -1);
				if(nLimit<0) return null;
				while((sLine=br.readLine())!=null) {
					int nIndex=sLine.indexOf('\t');
					// A row must have a character after the tab, because that character is checked
					// for '-' below.
					if(nIndex<0 || sLine.length()<=nIndex+1) continue;
					long nMemberID=V2CMiscUtil.parseLong(sLine, 0, nIndex, 0);
					if(nMemberID<=0) continue;
					Long lMember=new Long(nMemberID);
					// IDの後が'-'の行は削除の記録
					if(sLine.charAt(nIndex+1)=='-') {
						set.remove(lMember);
					} else {
						set.add(lMember);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				V2CLocalFileHandler.closeReader(br);
			}
		}
		nResult=new long[set.size()];
		int count=0;
		for(Iterator iter=set.iterator();iter.hasNext();) {
			nResult[count++]=((Long)(iter.next())).longValue();
		}
		Arrays.sort(nResult);
		synchronized(vListMember) {
			vListMember.put(new Long(nListID), nResult);
		}
		return nResult;
	}
	
	/**
	 * Adds IDs from the highest down and stops once the set holds 5000 entries, counting IDs that
	 * were already in it.
	 */
	void getMembers(HashSet set) {
		long[] nArray=getMemberArray();
		if(nArray==null) return;
		for(int i=nArray.length-1;i>=0;i--) {
			set.add(new Long(nArray[i]));
			if(set.size()>=5000) break;
		}
		return;
	}
	/**
	 * Does nothing for a non-positive ID, a list with no member data, or an ID that is not a
	 * member. Otherwise it copies the entries on both sides of the match, so the array stays
	 * sorted, and then appends an "id TAB -" row so that a later replay of the file also drops the
	 * ID.
	 */
	void removeFromMember(long nMemberID) {
		if(nMemberID<=0) return;
		long[] nOldArray=getMemberArray();
		if(nOldArray==null) return;
		int nOldLength=nOldArray.length;
		int nMatchIndex=-1;
		for(int i=nOldLength-1;i>=0;--i) {
			if(nOldArray[i]==nMemberID) {
				nMatchIndex=i;
				break;
			}
		}
		if(nMatchIndex<0) return;
		long[] nNewArray=new long[nOldLength-1];
		if(nMatchIndex>0) {
			System.arraycopy(nOldArray, 0, nNewArray, 0, nMatchIndex);
		}
		if(nMatchIndex<nOldLength-1) {
			System.arraycopy(nOldArray, nMatchIndex+1, nNewArray, nMatchIndex, nOldLength-nMatchIndex-1);
		}
		synchronized(vListMember) {
			vListMember.put(new Long(nListID), nNewArray);
		}
		File fFile=getMemberFile(nListID);
		synchronized(V2CTwitterListItem.class) {
			V2CLocalFileHandler.appendToFile(fFile, nMemberID+"\t-\n", "UTF-8");
		}
	}
	/**
	 * Returns false for a non-positive ID, a list with no member data, or an ID already present.
	 * The backward loop leaves nInsertIndex at the first element larger than the new ID. For
	 * example, adding 10 to [3,8,12] gives index 2 and then [3,8,10,12]. The appended row leaves
	 * the protected column empty and puts the name in the screen-name column.
	 */
	boolean addToMember(long nMemberID, String sMemberName) {
		if(nMemberID<=0) return false;
		long[] nOldArray=getMemberArray();
		if(nOldArray==null) return false;
		int nOldLength=nOldArray.length;
		int nInsertIndex=nOldLength;
		for(int i=nOldLength-1;i>=0;--i) {
			long nID=nOldArray[i];
			if(nID==nMemberID) {
				return false;
			}
			if(nID>nMemberID) {
				nInsertIndex=i;
			}
		}
		long[] nNewArray=new long[nOldLength+1];
		if(nInsertIndex>0) {
			System.arraycopy(nOldArray, 0, nNewArray, 0, nInsertIndex);
		}
		nNewArray[nInsertIndex]=nMemberID;
		if(nInsertIndex<nOldLength) {
			System.arraycopy(nOldArray, nInsertIndex, nNewArray, nInsertIndex+1, nOldLength-nInsertIndex);
		}
		synchronized(vListMember) {
			vListMember.put(new Long(nListID), nNewArray);
		}
		StringBuffer sb=new StringBuffer();
		sb.append(nMemberID);
		sb.append('\t');
		sb.append('\t');
		sb.append(sMemberName);
		sb.append('\t');
		sb.append('\n');
		File fFile=getMemberFile(nListID);
		synchronized(V2CTwitterListItem.class) {
			V2CLocalFileHandler.appendToFile(fFile, sb.toString(), "UTF-8");
		}
		return true;
	}
	/**
	 * Own lists sort before other users' lists, then by name, case-sensitive.
	 */
	public int compareTo(Object obj) {
		V2CTwitterListItem lti=(V2CTwitterListItem)obj;
		if(bOwnList!=lti.bOwnList) return bOwnList ? -1 : 1;
		return sListName.compareTo(lti.sListName);
	}
	/**
	 * Stricter than isSameAs: it needs the same ownership, the same ID and the same name ignoring
	 * case, and for other users' lists the same owner ID and owner name.
	 */
	boolean isEqual(V2CTwitterListItem lti) {
		return (bOwnList==lti.bOwnList && nListID==lti.nListID && sListName.equalsIgnoreCase(lti.sListName) && (bOwnList || nListOwnerID==lti.nListOwnerID&&sListOwnerName.equalsIgnoreCase(lti.sListOwnerName)));
	}
	/**
	 * If either ID is not positive, names are compared ignoring case; otherwise only the IDs are
	 * compared. Other users' lists must also have the same owner ID.
	 */
	boolean isSameAs(V2CTwitterListItem lti) {
		if(bOwnList!=lti.bOwnList) return false;
		if(nListID<=0||lti.nListID<=0) {
			if(!sListName.equalsIgnoreCase(lti.sListName)) return false;
		} else {
			if(nListID!=lti.nListID) return false;
		}
		if(bOwnList) return true;
		return nListOwnerID==lti.nListOwnerID;
	}
	public String toString() {
		String sLabel=this.sLabel;
		if(sLabel==null) {
			sLabel=sListName;
			if(bOwnList==false) {
				sLabel=new StringBuffer().append('@').append(sListOwnerName).append('/').append(sLabel).toString();
			}
			this.sLabel=sLabel;
		}
		return sLabel;
	}
	
}
