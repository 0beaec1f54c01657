/*
 * Keeps the set of registered NG files in one shared map keyed by SHA-1 value, and loads and saves
 * it as text records in a user save file. Callers look entries up by a link's hash, add or delete
 * entries, and set their labels and skip flags. Every change asks classStateSaver for a save,
 * which ends in save(). Access to the map is synchronized on the map itself. When a file is
 * matched, an entry can add the response's ID to the board's NG ID list, depending on two settings
 * kept in the user properties.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class V2CNGFileItem {
	
	/**
	 * Property key holding the packed 'I' (add to NG ID) and 'T' (transparent) flags.
	 */
	private static final String sConfKey = "NGFile.Conf";
	
	static final String sDefComment = "";
	private static final String sSaveFile = "ngfile.txt";
	private static final HashMap hmNGFiles = new HashMap();
	/**
	 * Save requests from any entry change are routed to save() through doSaveState.
	 */
	static final ClassStateSaver classStateSaver = new ClassStateSaver(60);
	
	static boolean bAddToNGID;
	static boolean bNGIDTP;
	
	static class ClassStateSaver extends V2CClassStateSaver {
		ClassStateSaver(int nSecond) {
			super(nSecond);
		}
		
		public void doSaveState() {
			save();
		}
	}
	
	/**
	 * An absent key leaves both flags false, matching setConf, which removes the key when both are
	 * false.
	 */
	private static void restoreConf() {
		V2CProperty prop = V2CApp.getUserProperty();
		V2CPackedPropValue value = prop.getPackedValue(sConfKey);
		boolean addToNGID = false;
		boolean nglTrans = false;
		if (value != null) {
			addToNGID = value.getBoolean('I');
			nglTrans = value.getBoolean('T');
		}
		bAddToNGID = addToNGID;
		bNGIDTP = nglTrans;
	}
	
	static void setConf(boolean addToNGID, boolean nglTrans) {
		// Unchanged settings return early, so the properties are not rewritten.
		if (addToNGID == bAddToNGID && nglTrans == bNGIDTP) {
			return;
		}
		bAddToNGID = addToNGID;
		bNGIDTP = nglTrans;
		V2CProperty prop = V2CApp.getUserProperty();
		if (addToNGID || nglTrans) {
			V2CPackedPropValue value = new V2CPackedPropValue();
			value.setBoolean('I', addToNGID);
			value.setBoolean('T', nglTrans);
			prop.putPackedValue(sConfKey, value);
		} else {
			prop.remove(sConfKey);
		}
	}
	
	/**
	 * The settings are reloaded from the properties on every call, so the result follows the
	 * stored value and not only the cached field.
	 */
	static boolean getAddToNGID() {
		restoreConf();
		return bAddToNGID;
	}
	
	static void showList() {
		V2CNGFileItem[] items;
		// The map is copied to an array under the lock, and the sorting and the dialog then work
		// on that copy.
		final HashMap hmNGFiles = V2CNGFileItem.hmNGFiles;
		synchronized (hmNGFiles) {
			int num = hmNGFiles.size();
			if (num == 0) {
				V2CSwingUtil.showInformationMessage("NGファイルの登録はありません。");
				return;
			}
			items = (V2CNGFileItem[]) hmNGFiles.values().toArray(new V2CNGFileItem[num]);
		}
		Arrays.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				V2CNGFileItem item1 = (V2CNGFileItem) o1;
				V2CNGFileItem item2 = (V2CNGFileItem) o2;
				return item1.getSHA1Value().compareTo(item2.getSHA1Value());
			}
		});
		// Match counts are computed on the hash-sorted array and stored into each item's nMatch
		// before the second sort, so every count stays with its own item.
		int[] numMatches = V2CLink.createNGMatchingArray(items);
		{
			for (int i = 0; i < items.length; ++i) {
				items[i].nMatch = numMatches[i];
			}
		}
		if (items.length > 1) {
			Arrays.sort(items, new Comparator() {
				public int compare(Object o1, Object o2) {
					V2CNGFileItem item1 = (V2CNGFileItem) o1;
					V2CNGFileItem item2 = (V2CNGFileItem) o2;
					long crt1 = item1.lCreationTime;
					long crt2 = item2.lCreationTime;
					if (crt1 < crt2) return -1;
					if (crt1 > crt2) return 1;
					return 0;
				}
			});
		}
		restoreConf();
		V2CNGFilePanel panel = new V2CNGFilePanel(items, bAddToNGID, bNGIDTP);
		panel.showDialog();
	}
	
	static void restore() {
		final HashMap hm = hmNGFiles;
		BufferedReader reader = V2CLocalFileHandler.getUserSaveFileReader(sSaveFile);
		if (reader == null) {
			return;
		}
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0) continue;
				// A leading Unicode byte order mark is stripped from the line.
				if (line.charAt(0) == 0xfeff) {
					line = line.substring(1);
				}
				if (line.length() < 51) continue;
				// The comma at index 40 means the hash text fills the first 40 characters, as
				// written by save().
				if (line.charAt(40) != ',') continue;
				V2CSHA1Value sha1 = new V2CSHA1Value();
				if (!sha1.parse(line)) continue;
				int idx, prev;
				idx = line.indexOf(',', 41);
				if (idx < 0) continue;
				long cLong = V2CMiscUtil.parseLong(line, 41, idx, -1);
				if (cLong < 0) continue;
				// A value under 2000000000 is taken as seconds and scaled to milliseconds, for
				// example 1500000000 becomes 1500000000000; a larger value is kept as it is.
				cLong *= (cLong < 2000000000) ? 1000 : 1;
				// start of the applied-time field
				int start = idx + 1;
				prev = line.indexOf(',', start);
				if (prev < 0) continue;
				long aLong = V2CMiscUtil.parseLong(line, start, prev, -1);
				if (aLong < 0) continue;
				aLong *= (aLong < 2000000000) ? 1000 : 1;
				++prev;
				// Without '+', the record has no flag field, and everything after the third comma
				// is the comment.
				if (line.charAt(start) != '+') {
					hm.put(sha1, new V2CNGFileItem(sha1, cLong, aLong, line.substring(prev), false));
					continue;
				}
				// With '+', a flag field must follow; an empty field makes the line be skipped.
				if ((idx = line.indexOf(',', prev)) <= prev) continue;
				boolean bSkip;
				// A one-character flag field means skip only when it is 'S'; a longer field is
				// read as a packed setting, whose 'S' flag gives the skip state.
				if (idx == prev + 1) {
					bSkip = (line.charAt(prev) == 'S');
				} else {
					V2CPackedPropValue setting = new V2CPackedPropValue(line.substring(prev + 1, idx));
					bSkip = setting.getBoolean('S');
				}
				V2CNGFileItem item = new V2CNGFileItem
					(sha1, cLong, aLong, line.substring(idx + 1), bSkip);
				hm.put(sha1, item);
			}
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
		}
		finally {
			V2CLocalFileHandler.closeReader(reader);
		}
	}
	
	static void save() {
		// The writer comes from a V2CSaveFile, whose setOK is reached only when every record has
		// been written, and replaceTmpFile is called after the writer is closed.
		V2CSaveFile sf = new V2CSaveFile(sSaveFile);
		BufferedWriter writer = sf.getWriter();
		if (writer == null) {
			return;
		}
		try {
			final HashMap hm = hmNGFiles;
			synchronized (hm) {
				for (Iterator i = hm.keySet().iterator(); i.hasNext(); ) {
					V2CSHA1Value sha1 = (V2CSHA1Value) i.next();
					// Each line is hash, comma, then writeSaveString's fields, which restore()
					// parses back.
					writer.write(sha1.toString());
					writer.write(',');
					V2CNGFileItem item = (V2CNGFileItem) hm.get(sha1);
					item.writeSaveString(writer);
					writer.newLine();
				}
			}
			sf.setOK();
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
		}
		finally {
			V2CLocalFileHandler.closeWriter(writer);
		}
		sf.replaceTmpFile();
	}
	
	static boolean contains(V2CLink link) {
		if (link == null) return false;
		boolean result;
		final HashMap hm = hmNGFiles;
		synchronized (hm) {
			result = hm.containsKey(link.createSHA1Value());
		}
		return result;
	}
	
	/**
	 * With bUse true, a hit stamps the current time as the applied time and requests a save;
	 * checkExpiration compares against that time.
	 */
	static V2CNGFileItem get(V2CSHA1Value sha1, boolean bUse) {
		final HashMap hm = hmNGFiles;
		V2CNGFileItem result;
		synchronized (hm) {
			result = (V2CNGFileItem) hm.get(sha1);
		}
		if (bUse && result != null) {
			result.lAppliedTime = System.currentTimeMillis();
			classStateSaver.requestSave();
		}
		return result;
	}

	/**
	 * Collects the distinct non-null comments as sorted dialog labels, using "NG" as the only
	 * label when there is none.
	 */
	private static String[] createLabelArray() {
		String[] result;
		final HashMap hm = hmNGFiles;
		HashSet set;
		synchronized (hm) {
			set = new HashSet();
			for (Iterator i = hm.values().iterator(); i.hasNext(); ) {
				V2CNGFileItem item = (V2CNGFileItem) i.next();
				String comment = item.sComment;
				if (comment != null) {
					set.add(comment);
				}
			}
		}
		if (set.size() == 0) set.add("NG");
		result = new String[set.size()];
		set.toArray(result);
		Arrays.sort(result);
		return result;
	}
	
	static void setNGFile(V2CLink link) {
		if (link == null || !link.isNGFile()) {
			return;
		}
		// Only an entry that is already registered can be edited; a link whose hash is not in the
		// map does nothing.
		V2CNGFileItem item = get(link.createSHA1Value(), false);
		if (item == null) return;
		V2CNGFileAddPanel panel = new V2CNGFileAddPanel(createLabelArray(), item.sComment);
		String comm = panel.showDialogWithDelete();
		if (panel.getDelete()) {
			delete(item, link);
			return;
		}
		// A null result from the dialog leaves the comment unchanged.
		if (comm == null) return;	
		item.sComment = comm;
		classStateSaver.requestSave();
	}
	
	static String getInputComment() {
		return new V2CNGFileAddPanel(createLabelArray()).showDialog();
	}
	
	/**
	 * Both timestamps start at the current time, and an existing entry with the same hash is
	 * replaced.
	 */
	static V2CNGFileItem add(V2CSHA1Value sha1, String comment) {
		long current = System.currentTimeMillis();
		V2CNGFileItem item = new V2CNGFileItem
			(sha1, current, current, comment, false);
		final HashMap hm = hmNGFiles;
		synchronized (hm) {
			hm.put(sha1, item);
		}
		classStateSaver.requestSave();
		return item;
	}
	
	static void delete(V2CNGFileItem item, V2CLink link) {
		delete(item.vSHA1Value, link);
	}
	
	// deletes the entry of the specified sha1 value and the history of its link
	// argument "link": may be null or represent the deleted link
	static void delete(V2CSHA1Value sha1, V2CLink link) {
		// The link's history is deleted even when the hash has no entry, but a save is requested
		// only if an entry was removed.
		if (link == null) {
			link = V2CLink.findLinkOfSHA1(sha1);
		}
		if (link != null) {
			link.deleteHistory();
		}
		boolean modified = false;
		final HashMap hm = hmNGFiles;
		synchronized (hm) {
			if (hm.remove(sha1) != null) {
				modified = true;
			}
		}
		if (modified) {
			classStateSaver.requestSave();
		}
	}
	
	// remove expired items, returning sha1 set of deleted items
	static Set checkExpiration(long lExpTime) {
		// Returns null when lExpTime is not positive or when nothing expires; an entry applied
		// exactly at lExpTime is removed too.
		if (lExpTime <= 0) return null;
		Set result = null;
		final HashMap hm = hmNGFiles;
		synchronized (hm) {
			for (Iterator i = hm.values().iterator(); i.hasNext(); ) {
				V2CNGFileItem item = (V2CNGFileItem) i.next();
				if (item.lAppliedTime <= lExpTime) {
					if (result == null) {
						result = new HashSet();
					}
					result.add(item.vSHA1Value);
					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking the map's values.
					i.remove();
				}
			}
		}
		if (result != null) {
			classStateSaver.requestSave();
		}
		return result;
	}
		
	// register <link> to any of NG ID items if possible
	static void hasNGFile(V2CLink link, V2CThreadAndRes resLabel) {
		// Does nothing when the link's hash is not registered; a lookup here does not update the
		// applied time.
		V2CNGFileItem item = get(link.createSHA1Value(), false);
		if (item != null) {
			item.hasNGFile(resLabel);
		}
	}
	
	// instances
	
	final V2CSHA1Value vSHA1Value;
	
	long lCreationTime; // creation time
	long lAppliedTime;  // last applied time
	
	String sComment;
	/**
	 * Set only by showList from the match array; it is not saved or loaded.
	 */
	int nMatch; // specifically managed. only for popup panel.
	/**
	 * When true, this entry never adds IDs to the NG ID list; it is saved as the '+' and "S,"
	 * markers.
	 */
	boolean bSkipAddToNGID;
	
	public V2CNGFileItem(V2CSHA1Value sha1, long lCreationTime, 
		long lAppliedTime, String sComment, boolean bSkip)
	{
		this.vSHA1Value = sha1;     // must not be null
		this.lCreationTime = lCreationTime;
		this.lAppliedTime = lAppliedTime;
		this.sComment = sComment;   // may be null
		this.bSkipAddToNGID = bSkip;
	}
	
	V2CSHA1Value getSHA1Value() {
		return vSHA1Value;
	}
	
	String getComment() {
		return sComment;
	}
	
	void setComment(String comment) {
		sComment = comment;
		classStateSaver.requestSave();
	}
	
	boolean getSkipAddToNGID() {
		return bSkipAddToNGID;
	}
	
	/**
	 * Setting the same value returns without a save request.
	 */
	void setSkipAddToNGID(boolean yesno) {
		if (yesno == bSkipAddToNGID) {
			return;
		}
		bSkipAddToNGID = yesno;
		classStateSaver.requestSave();
	}
	
	long getCreationTime() {
		return lCreationTime;
	}
	
	long getAppliedTime() {
		return lAppliedTime;
	}
	
	String getSHA1String() {
		return vSHA1Value.toString();
	}
	
	void hasNGFile(V2CThreadAndRes resLabel) {
		// check enabled
		if (bSkipAddToNGID) {
			return;
		}
		// Each check below returns early, so an ID is added only for a defined, non-Twitter
		// response in a loaded thread that is not new, and only while the add-to-NG-ID setting is
		// on.
		if (resLabel == null || !resLabel.isDefined()) {
			return;
		}
		V2CThreadItem ti = resLabel.getThreadItem();
		if (ti.isTwitter()) {
			return;
		}
		if (!getAddToNGID()) {
			return;
		}
		V2CThreadPanel panel = V2CThreadPanel.loadThreadIfNotLoaded(ti);
		if (panel == null || panel.isNewThread()) {
			return;
		}
		V2CResItem resItem = panel.getThreadRes().getResItem(resLabel.getResIndex());
		if (resItem == null) {
			return;
		}
		// The NG ID reason is "NGFile", or "NGFile:" followed by the comment when there is one.
		String ng = "NGFile";
		if (sComment != null) {
			ng = ng + ':' + sComment;
		}
		resItem.addToNGID
			(bNGIDTP, 0, ng, ti.getBoardItem().getIDHideList());
		// The NG rules are reapplied to the thread panels later on the Swing event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				V2CThreadPanel.applyNGWordToPanels('I', ti);
			}
		});
	}
	
	/**
	 * Writes creation seconds, then '+' before the applied seconds and "S," after them when
	 * skipping, then the comment; for example, creation 1500000000000, applied 1600000000000, skip
	 * on and comment "x" give "1500000000,+1600000000,S,x".
	 */
	private void writeSaveString(BufferedWriter writer) throws IOException {
		writer.write(String.valueOf(lCreationTime / 1000));
		writer.write(',');
		boolean bSkip = bSkipAddToNGID;
		if (bSkip) {
			writer.write('+');
		}
		writer.write(String.valueOf(lAppliedTime / 1000));
		writer.write(',');
		if (bSkip) {
			writer.write("S,");
		}
		if (sComment != null) {
			writer.write(sComment);
		}
	}
	
	/**
	 * Identity is the SHA-1 value alone, the same as the map key.
	 */
	public int hashCode() {
		return vSHA1Value.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof V2CNGFileItem)) {
			return false;
		}
		return this.vSHA1Value.equals(((V2CNGFileItem) obj).vSHA1Value);
	}
}
