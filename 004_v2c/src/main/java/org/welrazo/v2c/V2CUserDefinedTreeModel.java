/*
 * Keeps a set of hidden user-defined boards, with a subset marked unknown, and stores it in a text
 * file in the BBS directory as one "url,name" line per board. Each change to either set asks the
 * inner saver for a save, and the saver later calls saveHiddenBoard. restoreHiddenBoard reads the
 * file back, drops malformed or already registered entries, and schedules a rewrite if it dropped
 * any. Both sets are created lazily, and every access locks the set object itself. The tree
 * lookups search the root's children and grandchildren.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

public class V2CUserDefinedTreeModel extends V2CTreeModel
{
	/**
	 * Both sets stay null until the first add. Methods copy the field into a local before locking
	 * it, so restoreHiddenBoard replacing the field cannot swap the set out from under a held
	 * lock.
	 */
	HashSet hsHiddenBoard, hsUnknownBoard;
	final ClassStateSaver cssHiddenBoardSaver = new ClassStateSaver();
	private static final String sHiddenBoardSaveFile = "otherbrd.txt";

	/**
	 * Saver whose doSaveState writes the hidden set. The constructor passes 10 to the superclass.
	 */
	private class ClassStateSaver extends V2CClassStateSaver
	{
		ClassStateSaver()
		{
			super(10);
		}
		public void doSaveState()
		{
			saveHiddenBoard();
		}
	}

	public V2CUserDefinedTreeModel(V2CBBS bbs)
	{
		super(bbs);
		checkModel();
	}

	/**
	 * An unknown board is always added to the hidden set as well. The save request comes from
	 * addHiddenBoard.
	 */
	void addUnknownBoard(V2CBoardItem bi)
	{
		HashSet hs = hsUnknownBoard;
		if (hs == null)
		{
			hs = new HashSet();
			hsUnknownBoard = hs;
		}
		synchronized (hs)
		{
			hs.add(bi);
		}
		addHiddenBoard(bi);
	}

	/**
	 * A save is requested only when the board was actually in the set. The board stays in the
	 * hidden set, so it becomes a normal hidden board and is written on the next save.
	 */
	void removeUnknownBoard(V2CBoardItem bi)
	{
		HashSet hs = hsUnknownBoard;
		if (hs == null) return;
		synchronized (hs)
		{
			if (hs.contains(bi))
			{
				hs.remove(bi);
				cssHiddenBoardSaver.requestSave();
			}
		}
	}

	void addHiddenBoard(V2CBoardItem bi)
	{
		HashSet hs = hsHiddenBoard;
		if (hs == null)
		{
			hs = new HashSet();
			hsHiddenBoard = hs;
		}
		synchronized (hs)
		{
			hs.add(bi);
		}
		cssHiddenBoardSaver.requestSave();
	}

	void removeHiddenBoard(V2CBoardItem bi)
	{
		HashSet hs = hsHiddenBoard;
		if (hs == null) return;
		synchronized (hs)
		{
			hs.remove(bi);
		}
		cssHiddenBoardSaver.requestSave();
	}

	boolean isHiddenBoard(V2CBoardItem bi)
	{
		HashSet hs = hsHiddenBoard;
		if (hs == null) return false;
		synchronized (hs)
		{
			return hs.contains(bi);
		}
	}

	/**
	 * The name is written on each line, so a rename needs a rewrite even though the set itself is
	 * unchanged.
	 */
	void hiddenBoardNameChanged(V2CBoardItem bi)
	{
		cssHiddenBoardSaver.requestSave();
	}

	/**
	 * Returns hidden boards that are not also unknown. It returns null instead of an empty array
	 * when there is no set, the set is empty, or every entry is unknown. Example: hidden {A,B} and
	 * unknown {B} give [A]. The hidden set is locked before the unknown set.
	 */
	V2CBoardItem[] getHiddenBoards()
	{
		HashSet hs = hsHiddenBoard;
		if (hs == null) return null;
		ArrayList a;
		synchronized (hs)
		{
			if (hs.size() == 0) return null;
			a = new ArrayList();
			HashSet hs2 = hsUnknownBoard;
			for (Iterator it = hs.iterator();it.hasNext();)
			{
				Object o = it.next();
				if (hs2 != null)
				{
					synchronized (hs2)
					{
						if (hs2.contains(o)) continue;
					}
				}
				a.add(o);
			}
		}
		int size = a.size();
		if (size == 0) return null;
		return (V2CBoardItem [])a.toArray(new V2CBoardItem[size]);
	}

	/**
	 * The URL is the text before the first comma, and the name is everything after it, so names
	 * may contain commas. Lines without a comma are skipped without a rewrite. A URL containing
	 * '?' or lacking ':', or one whose board is already registered, is skipped and flags a rewrite
	 * so the next save drops it.
	 */
	void restoreHiddenBoard()
	{
		File file = V2CLocalFileHandler.getFileInBBSDir(vBBS, sHiddenBoardSaveFile);
		BufferedReader br = V2CLocalFileHandler.getSaveFileReader(file);
		if (br == null) return;
		HashSet hsHiddenBoard = new HashSet();
		boolean rewrite = false;
		try
		{
			boolean firstline = true;
			String sLine;
			while ((sLine = br.readLine()) != null)
			{
				int len = sLine.length();
		 		/* UTF8BOM */
				if (firstline)
				{
					firstline = false;
					// Strips a UTF-8 byte order mark from the first line only. A line holding just
					// the mark is skipped.
					if (len > 0 && sLine.charAt(0) == '\uFEFF')
					{
						if (len == 1) continue;
						sLine = sLine.substring(1);
						len--;
					}
				}
				int commapos = sLine.indexOf(',');
				if (commapos < 0) continue;
				String sURLString = sLine.substring(0, commapos);
				if (sURLString.indexOf('?') >= 0 || sURLString.indexOf(':') < 0)
				{
					rewrite = true;
					continue;
				}
				if (V2CBoardItem.getBoardItem(sURLString) != null)
				{	/* 既に登録済みの板 */
					rewrite = true;
					continue;
				}
				V2CBoardItem bi = restoreBoardItem(sLine.substring(commapos + 1), sURLString);
				if (bi != null) hsHiddenBoard.add(bi);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			V2CLocalFileHandler.closeReader(br);
		}
		// The field is replaced only when at least one board was read, so an empty file leaves any
		// existing set in place. Only the non-unknown boards are then registered in the active
		// board map.
		if (hsHiddenBoard.size() > 0) this.hsHiddenBoard = hsHiddenBoard;
		if (rewrite) cssHiddenBoardSaver.requestSave();
		V2C2chTreeModel.addToActiveBoardHashMap(getHiddenBoards());
	}

	/**
	 * Deletes the file when there is no set or it is empty. The array snapshot is taken under the
	 * lock so that file writing happens without holding it.
	 */
	void saveHiddenBoard()
	{
		File file = V2CLocalFileHandler.getFileInBBSDir(vBBS, sHiddenBoardSaveFile);
		HashSet hsHiddenBoard = this.hsHiddenBoard;
		V2CBoardItem bi[];
		if (hsHiddenBoard == null)
		{
			if (file.exists()) file.delete();
			return;
		}
		synchronized (hsHiddenBoard)
		{
			if (hsHiddenBoard.size() == 0)
			{
				if (file.exists()) file.delete();
				return;
			}
			bi = (V2CBoardItem[])hsHiddenBoard.toArray(new V2CBoardItem[hsHiddenBoard.size()]);
		}
		V2CSaveFile sf = new V2CSaveFile(file);
		BufferedWriter bw = sf.getWriter();
		if (bw == null) return;
		HashSet hsUnknownBoard = this.hsUnknownBoard;
		try
		{
			for (int i = 0;i < bi.length;i++)
			{
				V2CBoardItem b = bi[i];
				if (hsUnknownBoard != null)
				{
					boolean unknown;
					synchronized (hsUnknownBoard) { unknown = hsUnknownBoard.contains(b); }
					// An unknown board is written only if its board hash map is non-empty. In that
					// case it is also removed from the unknown set, so later reads treat it as an
					// ordinary hidden board.
					if (unknown)
					{
						if (b.getBoardHashMap().size() > 0)
						{
							/* 現在のモデルで扱える板だがunknownに登録されていた */
							synchronized (hsUnknownBoard) { hsUnknownBoard.remove(b); }
						}
						else
						continue;
					}
				}
				String s = b.getURLStringForSave();
				// Uses the same ':' test as restoreHiddenBoard, so nothing is written that the
				// reader would reject.
				if (s.indexOf(':') < 0) continue;
				bw.write(s);
				bw.write(',');
				bw.write(b.getName());
				bw.newLine();
			}
			// Reached only when every write succeeded. The temporary file is replaced after the
			// writer is closed.
			sf.setOK();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			V2CLocalFileHandler.closeWriter(bw);
		}
		sf.replaceTmpFile();
	}

	static void checkModel()
	{
		try
		{
			byte[] buf = new byte[4096];
			int len = V2CUserDefinedBoardTree.initBytes(buf);
			V2CMiscUtil.checkConsistency(buf, len, V2CLocalFileHandler.getResource(buf, len, 65), true);
		}
		catch (Exception e) { }
	}

	/**
	 * Compares by identity against second-level nodes only, meaning the boards under each
	 * first-level node. A null or empty root gives false.
	 */
	synchronized boolean contains(V2CBoardItem bi)
	{
		DefaultMutableTreeNode tnRoot = this.tnRoot;

		if (tnRoot == null) return false;
		for (int i = 0; i < tnRoot.getChildCount(); i++)
		{
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)tnRoot.getChildAt(i);
			if (dmtn == null) continue;
			for (int j = 0; j < dmtn.getChildCount(); j++)
			{
				DefaultMutableTreeNode dmtnChild = (DefaultMutableTreeNode)dmtn.getChildAt(j);
				if (bi == dmtnChild.getUserObject()) return true;
			}
		}
		return false;
	}

	/**
	 * Unlike contains, this also matches first-level nodes and expects tnRoot to be non-null.
	 */
	synchronized DefaultMutableTreeNode getNode(Object o)
	{
		DefaultMutableTreeNode tnRoot = this.tnRoot;

		for (int i = 0; i < tnRoot.getChildCount(); i++)
		{
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)tnRoot.getChildAt(i);
			if (dmtn == null) continue;
			if (o == dmtn.getUserObject()) return dmtn;
			for (int j = 0; j < dmtn.getChildCount(); j++)
			{
				DefaultMutableTreeNode dmtnChild = (DefaultMutableTreeNode)dmtn.getChildAt(j);
				if (o == dmtnChild.getUserObject()) return dmtnChild;
			}
		}
		return null;
	}

	void changeModel(ArrayList arraylist, Hashtable hashtable, V2CProgressPanel vprogresspanel, StringBuffer stringbuffer)
	{
		super.changeModel(arraylist, hashtable, vprogresspanel, stringbuffer);
		// Rebuilds the directory map of active boards after the tree contents change.
		V2C2chTreeModel.createDirToActiveBoardHashMap();
	}

	boolean restoreBBSTree()
	{
		boolean b = super.restoreBBSTree();
		V2C2chTreeModel.createDirToActiveBoardHashMap(this.tnRoot, false);
		return b;
	}

	V2CBoardItem createNewBoard(String name, String url)
	{
		return V2CBoardItem.createUserDefinedBoard(name, url);
	}

	/**
	 * Restored URLs go through V2CJBBSShitarabaBBS.normalizeURL. URLs passed to createNewBoard do
	 * not.
	 */
	V2CBoardItem restoreBoardItem(String name, String url)
	{
		return V2CBoardItem.createUserDefinedBoard(name,
			V2CJBBSShitarabaBBS.normalizeURL(url));
	}
}
