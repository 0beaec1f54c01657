/*
 * Manages notes attached to individual replies of a thread, along with the global list of all such
 * notes. An instance loads one thread's notes from its property into an array sorted by reply
 * index. It edits, inserts, deletes or renumbers them, and saveItems writes them back to the
 * property. When a thread's stored value changes, the thread joins the static set hsChangedThreads
 * and its "boardURL|datName" key is appended to a temp list, which the static initializer reloads
 * after a restart. saveNoteList later merges those threads into the list file, and
 * createResNoteList combines that file with the changed set into table rows.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class V2CResNote {

	//------------------------------------------------------------------------------------
	// static variables and methods
	//
	private static final String sSaveFile = "resnote.txt";
	/**
	 * Temp list of "boardURL|datName" keys, one per thread changed since the last merge; saveItems
	 * appends to it and saveNoteList deletes it.
	 */
	private static final String sTmpFile = "resnttmp.txt";
	/**
	 * Property key holding a thread's packed notes; in the list file that property value follows
	 * "boardURL|datName," on each line.
	 */
	private static final String sSaveKey = "ThreadView.ResNote:";
	
	/**
	 * Thread items whose note property changed and whose list file line saveNoteList must rewrite;
	 * filled by saveItems, threadLogDeleted and restoreTempFile.
	 */
	private static final HashSet hsChangedThreads = new HashSet();
	/**
	 * Rebuilds the changed set from the temp list when the class loads, so notes edited before an
	 * unclean exit are still merged by the next saveNoteList.
	 */
	static
	{
		restoreTempFile();
	}

	
	/**
	 * Rewrites the list file, whose first line is the version marker "1" and whose other lines are
	 * "boardURL|datName,value". The old file is renamed to a backup and read back. Lines of
	 * threads outside the changed set are copied unchanged, then each changed thread with fetched
	 * replies and a non-empty value gets a fresh line. Any early return or IOException leaves
	 * bSaved false, so the finally block deletes the partial file and renames the backup back.
	 */
	static void saveNoteList()
	{
		if (hsChangedThreads.size() == 0) {
			return;
		}
		
		// Keys use the list file's "boardURL|datName" form, so the copy loop can skip each old
		// line of a changed thread with one map lookup.
		HashMap hsmThreadsToSave = new HashMap();
		Iterator it = hsChangedThreads.iterator();
		while (it.hasNext()) {
			V2CThreadItem threadItem = (V2CThreadItem)it.next();
			StringBuffer keybuf = new StringBuffer();
			keybuf.append(threadItem.getBoardURLString())
				.append('|')
				.append(threadItem.getDatName());
			hsmThreadsToSave.put(keybuf.toString(), threadItem);
		}
		
		File fileSaved = V2CLocalFileHandler.getListFile(sSaveFile);
		File fileBackup = V2CLocalFileHandler.getTempFile(sSaveFile);
		
		// The backup name must be free for renameTo to succeed.
		if (fileBackup.exists()) {
			fileBackup.delete();
		}
		
		BufferedReader reader = null;
		BufferedWriter writer = null;
		boolean bBackupFile = false;
		boolean bTouchedSaveFile = false;
		boolean bSaved = false;
		int iLinesWritten = 0;
		
		try {
			if (fileSaved.exists() == true) {
				// A failed rename returns before anything is written, so the original file stays
				// untouched.
				bBackupFile = fileSaved.renameTo(fileBackup);
				if (bBackupFile == false) {
					return;
				}
				
				reader = V2CLocalFileHandler.getBufferedReader(fileBackup,
						"UTF-8");
				if (reader == null) {
					return;
				}
				
				writer = V2CLocalFileHandler.getBufferedWriter(fileSaved,
						false,	// do not append
						"UTF-8");
				if (writer == null) {
					return;
				}
				
				// From here the list file has been recreated, so a failure must delete it before
				// the backup is restored.
				bTouchedSaveFile = true;
				writer.write('1');
				writer.newLine();
				
				String line = reader.readLine();
				// A missing or different version marker abandons the save, and the finally block
				// restores the backup.
				if (line == null || line.equals("1") == false) {
					return;
				}
				
				while ((line = reader.readLine()) != null) {
					int iComma = line.indexOf(',');
					// Lines with no comma, or starting with one, are dropped rather than copied.
					if (iComma > 0) {
						String key = line.substring(0, iComma);
						if (hsmThreadsToSave.containsKey(key) == false) {
							writer.write(line);
							writer.newLine();
							iLinesWritten++;
						}
					}
				}
			}
			
			// The writer is still null only when no list file existed, so a new file is started
			// with the version marker.
			if (writer == null) {
				writer = V2CLocalFileHandler.getBufferedWriter(fileSaved,
						false,	// do not append
						"UTF-8");
				if (writer == null) {
					return;
				}
				
				bTouchedSaveFile = true;
				writer.write('1');
				writer.newLine();
			}
			
			it = hsmThreadsToSave.keySet().iterator();
			while (it.hasNext()) {
				String key = (String)it.next();
				V2CThreadItem threadItem = (V2CThreadItem)hsmThreadsToSave.get(key);
				// Threads with no fetched replies get no line, and their old line was skipped
				// above, so they drop out of the file.
				if (threadItem.getNResGet() <= 0) {
					continue;
				}
				V2CProperty property = threadItem.getProperty();
				String sPropResNote = (String)property.get(sSaveKey);
				if (sPropResNote != null && sPropResNote.length() > 0) {
					writer.write(key);
					writer.write(',');
					writer.write(sPropResNote);
					writer.newLine();
					iLinesWritten++;
				}
			}
			bSaved = true;
		}
		catch (IOException e) {
			// the previous list file is restored below
		}
		finally {
			V2CLocalFileHandler.closeWriter(writer);
			V2CLocalFileHandler.closeReader(reader);
			
			if (bSaved == true) {
				// A file holding only the version marker is deleted rather than kept.
				if (iLinesWritten == 0) {
					fileSaved.delete();
				}
			}
			else {
				if (bTouchedSaveFile) {
					fileSaved.delete();
				}
				if (bBackupFile) {
					fileBackup.renameTo(fileSaved);
				}
			}
		}
		
		// Reached after the try completes or catches an IOException; the early returns inside the
		// try skip this, so the temp list is kept for the next attempt.
		fileBackup = V2CLocalFileHandler.getListFile(sTmpFile);
		if (fileBackup.exists()) {
			fileBackup.delete();
		}
	}
	
	/**
	 * Each temp list line is a thread key; keys that resolve to no thread item, or to one with no
	 * fetched replies, are skipped. A read error keeps the threads added before it.
	 */
	static void restoreTempFile()
	{
		File fileTmp = V2CLocalFileHandler.getListFile(sTmpFile);
		if (fileTmp.exists() == false) {
			return;
		}
		
		BufferedReader reader = null;
		try {
			reader = V2CLocalFileHandler.getBufferedReader(fileTmp,
					"UTF-8");
			if (reader == null) {
				return;
			}
			
			String line;
			while ((line = reader.readLine()) != null) {
				V2CThreadItem threadItem = V2CMain.getThreadItem(line);
				if (threadItem == null) {
					continue;
				}
				if (threadItem.getNResGet() <= 0) {
					continue;
				}
				hsChangedThreads.add(threadItem);
			}
		}
		catch (IOException e) {
			// ignore; keep what has been read so far
		}
		finally {
			V2CLocalFileHandler.closeReader(reader);
		}
	}
	
	/**
	 * Builds one table row per note across all threads. It returns null when there are no notes,
	 * or when the list file can't be opened or has a wrong version marker. Saved values are loaded
	 * first, keyed by thread item. Each changed thread then takes its current property value, or
	 * is removed when it has no fetched replies, so unsaved edits show up.
	 */
	static ArrayList createResNoteList()
	{
		HashMap hsmResNoteList = new HashMap();
		
		File fileSaved = V2CLocalFileHandler.getListFile(sSaveFile);
		if (fileSaved.exists() == true) {
			BufferedReader reader = null;
			try {
				reader = V2CLocalFileHandler.getBufferedReader(fileSaved,
						"UTF-8");
				if (reader == null) {
					return null;
				}
				
				String line = reader.readLine();
				if (line == null || line.equals("1") == false) {
					return null;
				}
				
				while ((line = reader.readLine()) != null) {
					int iComma = line.indexOf(',');
					if (iComma > 0) {
						String key = line.substring(0, iComma);
						V2CThreadItem threadItem = V2CMain.getThreadItem(key);
						if (threadItem == null) {
							continue;
						}
						if (threadItem.getNResGet() <= 0) {
							continue;
						}
						String value = line.substring(iComma + 1);
						hsmResNoteList.put(threadItem, value);
					}
				}
			}
			catch (IOException e) {
				// ignore; use what has been read so far
			}
			finally {
				V2CLocalFileHandler.closeReader(reader);
			}
		}
		
		if (hsChangedThreads.size() != 0) {
			Iterator it = hsChangedThreads.iterator();
			while (it.hasNext()) {
				V2CThreadItem threadItem = (V2CThreadItem)it.next();
				if (threadItem.getNResGet() <= 0) {
					hsmResNoteList.remove(threadItem);
					continue;
				}
				V2CProperty property = threadItem.getProperty();
				String sPropResNote = (String)property.get(sSaveKey);
				// The value may be null here; a thread whose value yields a null packed array is
				// skipped below.
				hsmResNoteList.put(threadItem, sPropResNote);
			}
		}
		
		if (hsmResNoteList.size() == 0) {
			return null;
		}
		
		ArrayList rlNoteList = new ArrayList();
		
		SimpleDateFormat dfFormat = new SimpleDateFormat("yy/MM/dd HH:mm");
		
		Iterator it = hsmResNoteList.keySet().iterator();
		while (it.hasNext()) {
			V2CThreadItem threadItem = (V2CThreadItem)it.next();
			V2CPackedPropValue[] notelist = V2CPackedPropValue.createPackedValueArray(
					(String)hsmResNoteList.get(threadItem), 'W');
			if (notelist == null) {
				continue;
			}
			
			for (int i=0; i<notelist.length; i++) {
				V2CResNoteItem noteItem = new V2CResNoteItem(notelist[i]);
				// Columns: 0 creation and 1 modification time as "yy/MM/dd HH:mm" (null when not
				// positive), 2 style index, 3 keyword, 4 one-based reply number, 5 thread title, 6
				// board name, 7 note item, 8 thread item.
				Object[] oItem = new Object[9];
				
				long lTime = noteItem.getCreationTime();
				if (lTime > 0) {
					oItem[0] = dfFormat.format(new Date(lTime));
				}
				lTime = noteItem.getModificationTime();
				if (lTime > 0) {
					oItem[1] = dfFormat.format(new Date(lTime));
				}
				oItem[2] = new Integer(noteItem.getStyleIndex());
				
				String keyword = noteItem.getKeyword();
				oItem[3] = keyword;
				// iRes is zero-based, so a note on reply index 0 shows as "1".
				oItem[4] = String.valueOf(noteItem.iRes +1);
				oItem[5] = threadItem.getTitle();
				oItem[6] = threadItem.getBoardItem().getName();
				
				oItem[7] = noteItem;
				oItem[8] = threadItem;
				rlNoteList.add(oItem);
			}
		}
		
		int iSize = rlNoteList.size();
		Object[] oarray = rlNoteList.toArray();
		// Orders rows newest creation first; the difference is kept as a long and reduced to its
		// sign, so large gaps can't overflow an int. For creation times 1000 as item1 and 2000 as
		// item2, l is 1000 and the result is 1, so the 2000 note sorts first.
		Arrays.sort(oarray, new Comparator() {
			public int compare(Object oItem1, Object oItem2) {
				V2CResNoteItem itemn1 = (V2CResNoteItem)((Object[])oItem1)[7];
				V2CResNoteItem itemn2 = (V2CResNoteItem)((Object[])oItem2)[7];
				long l = itemn2.getCreationTime() - itemn1.getCreationTime();
				return (l < 0 ? -1 : l > 0 ? 1 : 0);
			}
		});
		
		rlNoteList.clear();
		for (int i=0; i<iSize; i++) {
			rlNoteList.add(oarray[i]);
		}
		return rlNoteList;
	}
	
	/**
	 * Marks a thread whose log was deleted as changed if it has a note property, so the next
	 * saveNoteList rewrites its line; a thread without fetched replies then gets none. Unlike
	 * saveItems, nothing is appended to the temp list.
	 */
	static void threadLogDeleted(V2CThreadItem threadItem)
	{
		V2CProperty property = threadItem.getProperty();
		String sPropResNote = (String)property.get(sSaveKey);
		if (sPropResNote == null) {
			return;
		}
		if (hsChangedThreads.contains(threadItem)) {
			return;
		}
		hsChangedThreads.add(threadItem);
	}
	
	/**
	 * Uses the open panel's V2CResNote when the thread is shown, so the panel's notes and layout
	 * stay in step; otherwise a fresh instance is loaded from the property. On success the list's
	 * note item is refreshed from the edited one.
	 */
	static boolean editResNote(final V2CThreadItem threadItem, final V2CResNoteItem noteItem)
	{
		V2CResNote resNote;
		
		V2CThreadPanel panel = V2CThreadPanel.getOpenPanel(threadItem);
		if (panel != null) {
			resNote = panel.getResNote();
		}
		else {
			resNote = new V2CResNote(threadItem);
		}
		
		int iRes = noteItem.getResIndex();
		boolean bResult = resNote.editItem(iRes);
		if (bResult == true) {
			if (panel != null) {
				panel.resLayoutChanged(iRes);
			}
			noteItem.copyFrom(resNote.getItem(iRes));
		}
		return bResult;
	}
	
	/**
	 * Chooses the instance like editResNote; the panel relays out the reply only when a note was
	 * actually removed.
	 */
	static boolean deleteResNote(final V2CThreadItem threadItem, final V2CResNoteItem noteItem)
	{
		V2CResNote resNote;
		
		V2CThreadPanel panel = V2CThreadPanel.getOpenPanel(threadItem);
		if (panel != null) {
			resNote = panel.getResNote();
		}
		else {
			resNote = new V2CResNote(threadItem);
		}
		
		int iRes = noteItem.getResIndex();
		boolean bDeleted = resNote.deleteItem(iRes);
		if (bDeleted && panel != null) {
			panel.resLayoutChanged(iRes);
		}
		return bDeleted;
	}
	
	
	//------------------------------------------------------------------------------------
	// constructors
	//

	public V2CResNote(V2CThreadItem threadItem)
	{
		vThreadItem = threadItem;
		
		V2CProperty property = threadItem.getProperty();
		
		V2CPackedPropValue[] resnoteArray = property.getPackedValueArray(
				sSaveKey, 'W');
		if (resnoteArray == null) {
			return;
		}
		
		ArrayList list = new ArrayList();
		int iLastRes = -1;
		
		// Invalid items are skipped and only strictly rising reply indices are kept, so vlItems
		// stays sorted without repeats; indices 3, 5, 5, 4, 7 become 3, 5, 7.
		for (int i = 0; i < resnoteArray.length; i++) {
			V2CResNoteItem item = new V2CResNoteItem(resnoteArray[i]);
			if (item.isValid() == false) {
				continue;
			}
			
			int iResItem = item.getResIndex();
			if (iResItem <= iLastRes) {
				continue;
			}
			iLastRes = iResItem;
			list.add(item);
		}
		int iSize = list.size();
		// With no usable notes vlItems stays null; every method treats null as empty, and a
		// non-null array is never of length zero.
		if (iSize == 0) {
			return;
		}
		
		vlItems = (V2CResNoteItem[])list.toArray(new V2CResNoteItem[iSize]);
	}
	
	
	//------------------------------------------------------------------------------------
	// instance methods
	//

	int getNoteCount()
	{
		return (vlItems != null ? vlItems.length : 0);
	}
	
	/**
	 * Returns the live array; resMoved rearranges it in place.
	 */
	V2CResNoteItem[] getResNoteItems()
	{
		return vlItems;
	}
	
	/**
	 * Indices come out ascending, following vlItems.
	 */
	int[] getResIndicesWithResNote()
	{
		V2CResNoteItem[] items = vlItems;
		if (items == null) {
			return null;
		}
		
		int size = items.length;
		int[] indices = new int[size];
		
		for (int i = 0; i < size; i++) {
			V2CResNoteItem item = (V2CResNoteItem)items[i];
			indices[i] = item.getResIndex();
		}
		return indices;
	}
	
	/**
	 * The scan stops once an index exceeds iRes, relying on the ascending order.
	 */
	V2CResNoteItem getItem(int iRes)
	{
		if (iRes < 0) {
			return null;
		}
		
		V2CResNoteItem[] items = vlItems;
		if (items == null) {
			return null;
		}
		
		for (int i = 0; i < items.length; i++) {
			V2CResNoteItem item = (V2CResNoteItem)items[i];
			int iResItem = item.getResIndex();
			if (iResItem == iRes) {
				return item;
			}
			if (iResItem > iRes) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Inserts a new note at its sorted place in a one-larger array, returning without change if
	 * iRes already has one. With notes at 2 and 5 and iRes 4, note 2 goes to slot 0, the new note
	 * to slot 1 and note 5 to slot 2; with iRes 9 the new note fills the last slot.
	 */
	private void addItem(int iRes, long lCurrentTime, V2CResNoteSP sp)
	{
		V2CResNoteItem itemNew = new V2CResNoteItem(iRes, lCurrentTime, sp);
		
		V2CResNoteItem[] items = this.vlItems;
		if (items != null) {
			int size = items.length;
			V2CResNoteItem itemsNew[] = new V2CResNoteItem[size + 1];
			
			boolean bAdded = false;
			for (int i = 0; i < size; i++) {
				V2CResNoteItem item = (V2CResNoteItem)items[i];
				if (bAdded == false && item.getResIndex() >= iRes) {
					if (item.getResIndex() == iRes) {
						return;
					}
					bAdded = true;
					itemsNew[i] = itemNew;
					itemsNew[i+1] = item;
				}
				else {
					itemsNew[(bAdded == false ? i : i + 1)] = item;
				}
			}

			if (bAdded == false) {
				itemsNew[size] = itemNew;
			}
			this.vlItems = itemsNew;
		}
		else {
			this.vlItems = new V2CResNoteItem[1];
			this.vlItems[0] = itemNew;
		}
	}
	
	/**
	 * Shows the note dialog for reply iRes, passing the existing note if any; cancelling returns
	 * false. An empty note deletes an existing one and returns true, or returns false when there
	 * was nothing to delete. Otherwise the note is updated or inserted and saved.
	 */
	boolean editItem(int iRes)
	{
		V2CResNoteItem item = getItem(iRes);
		boolean bExisting = (item != null);
		
		long lCurrentTime = System.currentTimeMillis();
		V2CResNoteSP sp = new V2CResNoteSP(item, lCurrentTime);
		boolean bOK = sp.showDialog();
		if (bOK == false) {
			return false;
		}
		
		String sNote = sp.getNote();
		if (sNote == null || sNote.length() == 0) {
			if (bExisting == true) {
				deleteItem(iRes);
			}
			return bExisting;
		}
		
		if (bExisting == true) {
			item.setHighlight(sp, lCurrentTime);
		}
		else {
			addItem(iRes, lCurrentTime, sp);
		}
		saveItems();
		return true;
	}
	
	/**
	 * Removes the note for iRes by copying the entries around it into a one-smaller array, or
	 * drops the array when only that note was left, then saves. It returns false as soon as a
	 * larger index shows iRes has no note.
	 */
	boolean deleteItem(int iRes)
	{
		V2CResNoteItem[] items = this.vlItems;
		if (items == null) {
			return false;
		}
		
		int size = items.length;
		for (int i = 0; i < items.length; i++) {
			V2CResNoteItem item = (V2CResNoteItem)items[i];
			int iResItem = item.getResIndex();
			if (iResItem == iRes) {
				// if only 1 item in array, release the array
				if (size <= 1) {
					vlItems = null;
					break;
				}
				
				V2CResNoteItem[] itemsNew = new V2CResNoteItem[size - 1];
				if (size > 0) {
					System.arraycopy(items, 0, itemsNew, 0, i);
				}
				if (i < size) {
					System.arraycopy(items, i + 1, itemsNew, i, size - i - 1);
				}
				vlItems = itemsNew;
				break;
			}
			if (iResItem > iRes) {
				return false;
			}
		}
		saveItems();
		return true;
	}
	
	/**
	 * Keeps notes aligned after reply iDeleted is removed: its note is deleted, then later notes
	 * move down one index, walking from the end until an index is not above iDeleted. Notes at 2,
	 * 5 and 8 with reply 5 deleted become 2 and 7.
	 */
	void resDeleted(int iDeleted)
	{
		deleteItem(iDeleted);
		
		V2CResNoteItem[] items = vlItems;
		if (items == null) {
			return;
		}
		
		boolean bItemsChanged = false;
		for (int i = items.length -1; i >= 0; i--) {
			V2CResNoteItem item = (V2CResNoteItem)items[i];
			int iResItem = item.getResIndex();
			if (iResItem <= iDeleted) {
				break;
			}
			bItemsChanged = true;
			item.setResIndex(iResItem - 1);
		}
		if (bItemsChanged == false) {
			return;
		}
		
		saveItems();
	}
	
	/**
	 * Gives the note at index iStartPos - 1 the index iTargetPos. In the first slot at or past
	 * iTargetPos, the entries shift right by one, dropping the last slot, and the moved note is
	 * placed there. Each following note's index then rises by one. With notes at 2, 5 and 9,
	 * iStartPos 10 and iTargetPos 4, the result is 2, 4, 6.
	 */
	void resMoved(int iTargetPos, int iStartPos)
	{
		V2CResNoteItem[] items = vlItems;
		if (items == null) {
			return;
		}
		
		V2CResNoteItem movedItem = getItem(iStartPos -1);
		if (movedItem != null) {
			movedItem.setResIndex(iTargetPos);
		}
		
		boolean bItemsChanged = false;
		int size = items.length;
		
		for (int i = 0; i < size; i++) {
			V2CResNoteItem item = (V2CResNoteItem)items[i];
			int iResItem = item.getResIndex();
			if (iResItem < iTargetPos) {
				continue;
			}
			
			bItemsChanged = true;
			if (movedItem != null) {
				if (i +1 < size) {
					System.arraycopy(items, i, items, i + 1, size - i - 1);
				}
				items[i] = movedItem;
				movedItem = null;
			}
			else {
				item.setResIndex(iResItem + 1);
			}
		}
		
		if (bItemsChanged == false) {
			return;
		}
		
		saveItems();
	}
	
	/**
	 * Writes the notes back as a packed array under the property key, or removes the key when
	 * there are none; notes whose save value is null are left out. If the stored string changed,
	 * the thread is marked changed, and the first time only its key is appended to the temp list
	 * for restoreTempFile.
	 */
	void saveItems()
	{
		V2CProperty property = vThreadItem.getProperty();
		String sOriginalPropValue = (String)property.get(sSaveKey, "");
		
		V2CResNoteItem[] items = vlItems;
		if (items != null) {
			int size = items.length;
		
			ArrayList list = new ArrayList();
			for (int i = 0; i < size; i++) {
				V2CResNoteItem item = (V2CResNoteItem)items[i];
				V2CPackedPropValue value = item.getSaveValue();
				if (value == null) {
					continue;
				}
				list.add(value);
			}
			
			property.putPackedValueArray(sSaveKey,
					(V2CPackedPropValue[])list.toArray(new V2CPackedPropValue[list.size()]));
		}
		else {
			property.remove(sSaveKey);
		}
		
		String sNewPropValue = (String)property.get(sSaveKey, "");
		if (sNewPropValue.equals(sOriginalPropValue) == true) {
			return;
		}

		if (hsChangedThreads.contains(vThreadItem) == false) {
			hsChangedThreads.add(vThreadItem);
			
			BufferedWriter writer = null;
			try {
				File fileTmp = V2CLocalFileHandler.getListFile(sTmpFile);
				writer = V2CLocalFileHandler.getBufferedWriter(fileTmp,
						true,	// append
						"UTF-8");
				
				if (writer == null) {
					return;
				}
				writer.write(vThreadItem.getBoardURLString());
				writer.write('|');
				writer.write(vThreadItem.getDatName());
				writer.newLine();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				V2CLocalFileHandler.closeWriter(writer);
			}
		}
	}
	
	
	//------------------------------------------------------------------------------------
	// instance variables
	//
	
	V2CThreadItem vThreadItem;
	/**
	 * This thread's notes, ascending by reply index without repeats, or null when there are none.
	 */
	V2CResNoteItem[]	vlItems;
}
