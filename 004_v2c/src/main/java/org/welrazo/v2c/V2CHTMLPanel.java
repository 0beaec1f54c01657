/*
 * Shows a fixed HTML string as a tab in the "ThreadView" tabbed pane, opened through
 * openWithNewTab. The constructor passes the loading to run, either on a new thread or later on
 * the event thread. run sets the text and then installs the pane as the viewport on the event
 * thread. The other V2CPanel methods return fixed values: no save string, no progress state and no
 * locking.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public final class V2CHTMLPanel extends javax.swing.JScrollPane implements Runnable,V2CPanel {
	static final Icon icDefault = V2CSwingUtil.getItemIcon("Document");

	V2CHTMLPane vHTMLPane = new V2CHTMLPane();
	String sTitle;
	String sHTML;
	
	static void openWithNewTab(String sTitle, String sHTML, boolean bBGThread) {
		V2CTabbedPane vTab = V2CMain.getDefaultPane("ThreadView");
		if(vTab==null) return;
		vTab.addPanel(new V2CHTMLPanel(sTitle,sHTML,bBGThread));
		int i = vTab.getPanelCount();
		// Selects the last tab, where addPanel is expected to have put the new panel, but only
		// when more than one panel exists.
		if(i>1) vTab.setSelectedIndex(i-1);
	}
	
	public V2CHTMLPanel(String sTitle, String sHTML, boolean bBGThread) {
		vHTMLPane.listenToHyperlinkEvent(true);
		V2CGestureListener.registerGestureListener(vHTMLPane,"Other",null);
		
		this.sTitle = sTitle;
		this.sHTML = sHTML;
		if(bBGThread) {
			new Thread(this).start();
		} else {
			SwingUtilities.invokeLater(this);
		}
	}
	
	public void run() {
		vHTMLPane.setText(sHTML);
		// In background mode setText runs off the event thread, so the viewport change is queued
		// to the event thread.
		if(EventQueue.isDispatchThread()) {
			setViewportView(vHTMLPane);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setViewportView(vHTMLPane);
				}
			});
		}
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Mode buttons are disabled only when a different panel was painted last, so repaints of
		// this same panel skip the call.
		if(!V2CThreadViewPane.isLastPainted(V2CHTMLPanel.this)) {
			// スレッド操作のモードボタンはすべて無効にする
			V2CThreadViewPane.setModeButtons(false,false,0,false,false);
		}
		V2CThreadViewPane.setLastPainted(V2CHTMLPanel.this);
	}
	
	public String getTitleString() {
		return sTitle;
	}
	
	public javax.swing.Icon getIcon() { return icDefault; }
	
	public void saveState() {}
	
	public String getSaveTabString() { return null; }
	
	public boolean needsScrollPane() { return false; }
	
	public Point getViewPosition() { return null; }
	
	public void detouch() {}
	
	public boolean close() { return true; }
	
	public V2CProgressState getProgressState() { return null; }
	
	public Icon getDefaultIcon() { return icDefault; }
	
	public boolean canLock() { return false; }
	public boolean isLocked() { return false; }
	public void setLocked(boolean b) {}
	
	public void closeChildPopups() {}
	
}
