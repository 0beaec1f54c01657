/*
 * Keeps one shared list of short phrases, loads it from a tab-separated user config file, and
 * shows it in a modal undecorated dialog near a given point. showList blocks while the dialog is
 * open; the key and mouse listeners hide it and set ppiSelected, which showList then returns as
 * the phrase text or null. Each append, remove or move goes through the list model, so the view is
 * notified, and then calls requestSave. requestSave records a save time and registers the list
 * with V2CApp. doSaveState writes the file back in the format that restoreShortPhrase reads.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class V2CShortPhraseList extends JList implements KeyListener, V2CPersistentState {
	
	/**
	 * Milliseconds added to the current time in requestSave, which is 100 seconds.
	 */
	static final long lSaveOffsetTime = 100000L;
	
	static final String sFileName = "shrtphrs.txt";
	
	/**
	 * Built on the first getList call and reused after that.
	 */
	static V2CShortPhraseList vShortPhraseList;
	
	static V2CShortPhraseList getList() {
		
		if (vShortPhraseList == null) {
			vShortPhraseList = new V2CShortPhraseList();
		}
		
		return vShortPhraseList;
		
	}
	
	static String showPhraseList(Point p) {
		
		return getList().showList(p);
		
	}
	
	ArrayList alPhrases = new ArrayList();
	
	MyListModel lmPhraseModel;
	JScrollPane jScrollPane;
	JDialog jDialog;
	
	/**
	 * Cleared at the start of each showList and set by the key or mouse handler before the dialog
	 * closes.
	 */
	V2CShortPhraseItem ppiSelected;
	
	/**
	 * True while the file is being read, so that requestSave does nothing during loading.
	 */
	boolean bRestoring;
	
	long lSaveRequestTime;
	
	public V2CShortPhraseList() {
		
		// Fills alPhrases before the model wraps it, so loading needs no list events.
		restoreShortPhrase();
		
		lmPhraseModel = new MyListModel(alPhrases);
		
		setModel(lmPhraseModel);
		
		addKeyListener(this);
		
		addMouseListener(new PopupListener(this));
		
		jScrollPane = new JScrollPane(this);
		
		jScrollPane.setPreferredSize(new Dimension(180, 120));
		
	}
	
	void restoreShortPhrase() {
		
		BufferedReader br = V2CLocalFileHandler.getUserConfigReader(sFileName);
		
if (br == null) return;
		
		try {
			
			String sLine;
			
			bRestoring = true;
			
			while ((sLine = br.readLine()) != null) {
				
				// ショートカット \t ラベル \t エスケープ済み定型文
				String[] saValues = sLine.split("\t", 3);
				
				// The limit of 3 keeps any later tabs inside the phrase field; a line with fewer
				// than two tabs is skipped.
				if (saValues.length != 3) continue;
				
				String sShortcut = saValues[0];
				
				// An empty shortcut field is stored as char 0.
				char cShortcut = 0;
				
				if (sShortcut.length() > 0) {
					cShortcut = sShortcut.charAt(0);
				}
				
				V2CShortPhraseItem vPhrase = new V2CShortPhraseItem(this, cShortcut, saValues[1], V2CMiscUtil.restoreNewLine(saValues[2]));
				
				alPhrases.add(vPhrase);
				
			}
			
		} catch (IOException ioe) {
			
System.out.println(ioe.getMessage());
			
		} finally {
			
			try {
				br.close();
			} catch (IOException ioe) {
			}
			
			// This is in finally, so a read error still lets later edits be saved.
			bRestoring = false;
			
		}
		
	}
	
	int getListSize() {
		return alPhrases.size();
	}
	
	V2CShortPhraseItem getPhrase(int index) {
		return (V2CShortPhraseItem)alPhrases.get(index);
	}
	
	synchronized void appendPhrase(V2CShortPhraseItem phrase) {
		lmPhraseModel.append(phrase);
		requestSave();
	}
	
	synchronized void removePhrase(int index) {
		lmPhraseModel.remove(index);
		requestSave();
	}
	
	synchronized void movePhrase(int index, boolean bToTop) {
		lmPhraseModel.move(index, bToTop);
		requestSave();
	}
	
	String showList(Point p) {
		
		ppiSelected = null;
		
		if (jDialog == null) {
			
			// On Macintosh the dialog is disposed after each pick, so it is built again here.
			jDialog = new JDialog(V2CMain.v2cMain, true);
			jDialog.setUndecorated(true);
			
			jDialog.setContentPane(jScrollPane);
			
		}
		
		jDialog.pack();
		
		// 画面内に収まるよう位置を調整
		Rectangle rect = V2CSwingUtil.getScreenBoundsAt(p);
		
		int nX = p.x;
		int nY = p.y;
		
		int nW = jDialog.getWidth();
		int nH = jDialog.getHeight();
		
		// Example: a screen at x 0 with width 1920, p.x 1800 and nW 180 gives 1982 > 1920, so nX
		// becomes 1920-180-1 = 1739.
		if (nX + nW + 2 > rect.x + rect.width) {
			nX = rect.x + rect.width - nW - 1;
		}
		
		if (nY + nH + 2 > rect.y + rect.height) {
			nY = rect.y + rect.height - nH - 1;
		}
		
		jDialog.setLocation(nX, nY);
		// The dialog is modal, so this returns only after a listener hides it.
		jDialog.show();
		
		if (ppiSelected != null) {
			return ppiSelected.getPhrase();
		} else {
			return null;
		}
		
	}
	
	void requestSave() {
		
		if (bRestoring) return;
		
		// Each new edit overwrites the time, which pushes the save 100 seconds past the latest
		// change.
		lSaveRequestTime = System.currentTimeMillis() + lSaveOffsetTime;
		
		V2CApp.registerStateSave(this);
		
	}
	
	// KeyListener interfaces
	public void keyTyped(KeyEvent e) {
		
		int nModifiers = e.getModifiersEx();
		// Keys typed with Ctrl, Alt or Meta are ignored, and the dialog stays open.
		if ((nModifiers & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.META_DOWN_MASK)) != 0) return;
		
		jDialog.hide();
		
		if (V2CApp.isMacintosh()) {
			jDialog.dispose();
			jDialog = null;
		}
		
		// matching
		char cKey = e.getKeyChar();
		
		if (cKey == KeyEvent.VK_ENTER) {
			// If no row is highlighted, this is null and showList returns null.
			ppiSelected = (V2CShortPhraseItem)getSelectedValue();
			return;
		}
		
		int nSize = alPhrases.size();
		// The first phrase with a matching shortcut wins; a key with no match still closes the
		// dialog and yields null.
		for (int i = 0; i < nSize; i++) {
			V2CShortPhraseItem vPhrase = (V2CShortPhraseItem)alPhrases.get(i);
			if (vPhrase.getShortcut() == cKey) {
				ppiSelected = vPhrase;
				return;
			}
		}
		
	}
	
	public void keyPressed(KeyEvent e) {} // 今のところ Typed 以外は処理しないので何も
	public void keyReleased(KeyEvent e) {}
	
	private static class MyListModel extends AbstractListModel {
		
		ArrayList alPhrases;
		
		MyListModel(ArrayList alPhrases) {
			this.alPhrases = alPhrases;
		}
		
		void append(V2CShortPhraseItem phrase) {
			
			int nIndex = alPhrases.size();
			
			alPhrases.add(phrase);
			
			fireIntervalAdded(this, nIndex, nIndex);
			
		}
		
		void remove(int index) {
			
			alPhrases.remove(index);
			
			fireIntervalRemoved(this, index, index);
			
		}
		
		void move(int index, boolean bToTop) {
			
			Object obj = alPhrases.get(index);
			
			int nIndex;
			
			if (bToTop) {
				
				// Moving swaps with a neighbour. For example, index 3 with bToTop swaps rows 2 and
				// 3. Row 0 moved up or the last row moved down goes out of range.
				nIndex = index - 1;
				
			} else {
				
				nIndex = index + 1;
				
			}
			
			alPhrases.set(index, alPhrases.get(nIndex));
			
			alPhrases.set(nIndex, obj);
			
			fireContentsChanged(this, index, nIndex);
			
		}
		
		public int getSize() {
			return alPhrases.size();
		}
		
		public Object getElementAt(int i) {
			return alPhrases.get(i);
		}
		
	}
	
	private static class PopupListener extends MouseAdapter {
		
		private final V2CShortPhraseList shortPhraseList;
		
		private PopupListener(V2CShortPhraseList shortPhraseList) {
			this.shortPhraseList = shortPhraseList;
		}
		
		public void mouseClicked(MouseEvent e) {
			
			shortPhraseList.jDialog.hide();
			
			if (V2CApp.isMacintosh()) {
				shortPhraseList.jDialog.dispose();
				shortPhraseList.jDialog = null;
			}
			
			// selection
			shortPhraseList.ppiSelected = (V2CShortPhraseItem)shortPhraseList.getSelectedValue();
			
		}
	}
	
	// interface V2CPersistentState
	public synchronized void doSaveState() {
		
		BufferedWriter bw = V2CLocalFileHandler.getUserConfigWriter(sFileName);
		
if (bw == null) return;
		
		int nSize = alPhrases.size();
		
		try {
			
			for (int i = 0; i < nSize; i++) {
				
				V2CShortPhraseItem vPhrase = (V2CShortPhraseItem)alPhrases.get(i);
				
				String sShortcut = vPhrase.getShortcutString();
				
				// Only a one-character shortcut is written; otherwise the field is left empty, and
				// restore reads that back as char 0.
				if (sShortcut.length() == 1) {
					
					bw.write(sShortcut);
					
				}
				
				bw.write('\t');
				
				bw.write(vPhrase.getLabel());
				
				bw.write('\t');
				
				// Restore reads one line per phrase and undoes this with restoreNewLine.
				bw.write(vPhrase.getEscapedPhrase());
				
				bw.newLine();
				
			}
			
		} catch (IOException ioe) {
			
System.out.println(ioe.getMessage());
			
		} finally {
			
			try {
				bw.close();
			} catch (IOException ioe) {
			}
			
		}
		
	}
	
	/**
	 * This is the time set by the latest requestSave, or 0 if no edit was made.
	 */
	public long getSaveRequestTime() {
		return lSaveRequestTime;
	}
	
}
