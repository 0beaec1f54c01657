/*
 * Shows one link's image as a tab of an image viewer and forwards window and tab commands (close,
 * maximize, select, save) to the owning V2CImageViewer. It forwards thread and res lookups to
 * V2CThreadPanel. The wheel either scrolls the image or switches tabs, depending on a static
 * setting. A double click closes the tab and a middle click pops up the source res. One static key
 * listener, shared by every panel, records whether a key was released since the last accepted
 * keyboard action, so a held key adds to the NG file only once. appendStatusString sets bSizeSet
 * once a size is known, which stops paintComponent from queueing further title refreshes.
 */
package org.welrazo.v2c;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class V2CImageViewerPanel extends V2CAbstractImagePanel {

	V2CImageViewer vImageViewer;
	V2CThreadAndRes vThreadAndRes;
	/**
	 * Set by appendStatusString to whether a positive width and height were available; while
	 * false, each paint with a positive size queues a title refresh.
	 */
	boolean bSizeSet;

	public V2CImageViewerPanel(V2CLink vLink, int nMenuIdx,
			V2CThreadAndRes vThreadAndRes, V2CImageViewer vImageViewer) {
		super(vLink, nMenuIdx);
		this.vThreadAndRes = vThreadAndRes;
		this.vImageViewer = vImageViewer;
		ImageMouseListener il = new ImageMouseListener("ImageViewer");
		addMouseListener(il);
		addMouseMotionListener(il);
		// The listener and its flags are static, so key-release state is shared across all viewer
		// panels.
		addKeyListener(vKeyReleaseListener);
	}

	V2CImageViewer getParentViewer() {
		return vImageViewer;
	}

	boolean grabImageMemory() {
		return V2CImageViewer.bGrabImageMemory;
	}

	public void detouch() {
		if (vImageSet != null) {
			V2CAnimationController.imagePopupClosed(vImageSet);
		}
	}

	public boolean needsScrollPane() {
		return true;
	}

	@Override
	void resizePanel(boolean bPack) {
		// Delegates to the superclass overload with null, then refreshes the dialog title so the
		// size text there follows the new layout.
		resizePanel(null);
		vImageViewer.setDialogTitle();
	}

	// action

	void saveImage(File f, boolean bReplace) {
		saveImage(vImageViewer.jDialog, f, vThreadAndRes.getThreadItem(), bReplace);
	}

	void maximizeWindow() {
		vImageViewer.maximizeWindow();
	}

	void closeWindow() {
		vImageViewer.closeWindow();
	}

	void closeTab() {
		vImageViewer.closeTab(vLink);
	}

	void closeAllTabs() {
		vImageViewer.closeAllTabs();
	}

	void closeUnselectedTabs(int nMnuIdxSelected) {
		vImageViewer.closeUnselectedTabs(nMnuIdxSelected);
	}

	void selectTab(boolean bWrap, boolean bForward) {
		vImageViewer.selectTab(bWrap, bForward, null);
	}

	void showNextImage(boolean fw) {
		selectTab(false, fw);
	}

	// mouse action

	void doSimpleWheelRotateAction(MouseWheelEvent mwe) {
		if (V2CLink.bScrollViewerByWheel) {
			super.doSimpleWheelRotateAction(mwe);
		}
		else {
			// A positive rotation selects the next tab and zero or negative selects the previous
			// one; wrapping is not requested, and the event is passed on.
			vImageViewer.selectTab(false, 0 < mwe.getWheelRotation(), mwe);
		}
	}

	V2CThreadItem getThreadItem() {
		return (vThreadAndRes != null ? vThreadAndRes.getThreadItem() : null);
	}

	void doDoubleClickAction(MouseEvent me) {
		// Nothing happens unless nB1Count is at least 2.
		if (nB1Count < 2) { return; }
		int c = me.getClickCount();
		// Only even click counts close the tab: counts 2 and 4 close it, 3 does not.
		if (2 <= c && c % 2 == 0) { closeTab(); }
	}

	void popupSourceRes(MouseEvent me) {
		if (vThreadAndRes == null || !vThreadAndRes.isDefined()) { return; }
		// Loads the thread if needed; a null result means there is nothing to pop up.
		V2CThreadPanel itvw = V2CThreadPanel.loadThreadIfNotLoaded(vThreadAndRes.getThreadItem());
		if (itvw != null) {
			itvw.popupResNumPopup(vThreadAndRes.getResIndex(), me, null);
		}
	}

	void doMiddleClickAction(MouseEvent me) {
		if (!V2CSwingUtil.isSimpleClick(me, MouseEvent.BUTTON2)) { return; }
		popupSourceRes(me);
	}

	// action by menu

	void performAction(String a) {
		// Only the "ShowRes" command is handled; any other string is ignored.
		if (a == null) { return; }
		if (a.equals("ShowRes")) {
			if (vThreadAndRes == null || !vThreadAndRes.isDefined()) { return; }
			V2CThreadOpenRequest vOpenReq = new V2CThreadOpenRequest();
			vOpenReq.setResNumToGo(vThreadAndRes.getResIndex());
			V2CThreadPanel.open(
				vThreadAndRes.getThreadItem(), false, true, vOpenReq);
		}
	}

	// +-- state listener

	void linkStateChanged(boolean bBG) {
		V2CImageSet is = vImageSet;
		V2CImageSet isL = vLink.getLocalImage();
		// The link's local image changed, so it is adopted and resized; bBG chooses between
		// repainting and dropping the image reference.
		if (isL != is) {
			vImageSet = isL;
			setWidthAndHeight();
			if (bBG) {
				repaint();
			} else {
				releaseImageReference();
			}
		} else if (is != null && nDispWidth < 0) {
			setWidthAndHeight();
			if (bBG) {
				repaint();
			} else {
				releaseImageReference();
			}
		}
	}

	// +-- gesture

	void toggleCheckSelectedTab() {
		vImageViewer.toggleCheckSelectedTab();
	}

	void toggleProtectCache() {
		super.toggleProtectCache();
		vImageViewer.repaint();
	}

	void setProtectCache(boolean b) {
		super.setProtectCache(b);
		vImageViewer.repaint();
	}

	void disableLink() {
		vLink.disable();
	}

	void deleteLinkCache() {
		vLink.deleteHistory();
	}

	void addToNGFile(boolean bNoComment, ActionEvent ae) {
		if (!imageLoaded()) { return; }
		// Keyboard-triggered calls, which are neither gestures nor menu items, need a key release
		// since the last one; clearing the flag keeps auto-repeat from adding twice.
		if (!(ae instanceof V2CGestureActionEvent) &&
				!(ae.getSource() instanceof JMenuItem)) {
			if (!bKeyReleased) { return; }
			bKeyReleased = false;
		}
		String s;
		if (bNoComment) {
			s = "";
		} else {
			s = V2CNGFileItem.getInputComment();
			// A null comment aborts the add, and nothing is written.
			if (s == null) { return; }
		}
		vLink.addToNGFile(s);
	}

	void tryDownloadImageAgain() {
		if (vLink.forceDownloadImageAgain(vThreadAndRes)) {
			resetImage(true);
		}
	}

	public void paintComponent(Graphics g) {
		/*
		 * ImageViewerのタイトルの更新をここから。
		 */
		super.paintComponent(g);
		// Title refreshes stop once bSizeSet is true; invokeLater runs setDialogTitle after the
		// current paint finishes.
		if (bSizeSet || nWidth <= 0 || nHeight <= 0) { return; }
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { vImageViewer.setDialogTitle(); }
		});
	}

	// +--- key release tracking (ignores auto-repeated key presses)

	private static boolean bKeyReleased = true;
	private static long ltLastKeyReleaseTime;

	private static final KeyListener vKeyReleaseListener = new KeyListener() {
		public void keyReleased(KeyEvent ke) {
			bKeyReleased = true;
			ltLastKeyReleaseTime = ke.getWhen();
		}
		public void keyTyped(KeyEvent ke) {}
		public void keyPressed(KeyEvent ke) {
			// A press with the same timestamp as the last release is treated as an auto-repeat;
			// zeroing the time lets only that one press match.
			if (ke.getWhen() ==  ltLastKeyReleaseTime) {
				bKeyReleased = false;
				ltLastKeyReleaseTime = 0;
			}
		}
	};

	// +--- status normal

	void appendStatusString(StringBuffer sb) {
		// Example: 800×600 at dScale 0.5 gives "[800×600,50%] " followed by the URL; a scale of 1
		// or below 0 omits the percent, and an unknown size leaves only the URL.
		int w = nWidth, h = nHeight;
		boolean b = (0 < w && 0 < h);
		if (!b) {
			setWidthAndHeight();
			w = nWidth;
			h = nHeight;
			b = (0 < w && 0 < h);
		}
		bSizeSet = b;
		if (b) {
			sb.append('[');
			sb.append(w); sb.append('×'); sb.append(h);
			if (0 < dScale && dScale != 1D) {
				sb.append(',');
				sb.append((int)(dScale * 100)); sb.append('%');
			}
			sb.append("] ");
		}
		sb.append(vLink.getURLString());
	}

}
