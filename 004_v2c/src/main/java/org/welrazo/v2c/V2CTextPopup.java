/*
 * Read-only text area shown as a small popup window at a given screen point; a click anywhere on
 * it closes it. showPopup creates the window and limits the size to the screen containing the
 * point, less a margin. It also shifts the location so the window stays on that screen. The window
 * is packed on the first paint, and after that each setText repacks it so the size follows the
 * text.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.JWindow;

class V2CTextPopup extends JTextArea implements V2CPopupPanel {

	/**
	 * Created only in showPopup, so closePopupWindow and getWindowLocation must not be called
	 * before it.
	 */
	JWindow jwPopupWindow;

	Point pLocation;

	/**
	 * Set on the first paint, and guards the repack in setText.
	 */
	boolean bPacked;

	public V2CTextPopup(String sMessage, Point pLocation, V2CThreadStyle vThreadStyle) {
		super(sMessage);

		this.pLocation = pLocation;

		setEditable(false);
		setFocusable(false);
		setFont(vThreadStyle.getDefaultSSFont()[0].getAwtFont());
		setBackground(V2CThreadPopup.cPopupBG);
		setForeground(V2CThreadStyle.getDefaultForeground());
		setBorder(BorderFactory.createLineBorder(Color.BLACK));

		addMouseListener(new ClickListener(this));
	}

	public boolean isCloseOnExit() {
		return true;
	}

	void showPopup() {
		Point pLocation = this.pLocation;

		jwPopupWindow = new JWindow(V2CMain.v2cMain);
		jwPopupWindow.setContentPane(this);

		Rectangle rScreen = V2CSwingUtil.getScreenBoundsAt(pLocation);

		// Two pixels are kept free. On a 1920-wide screen at x=0 with width 600 and point x=1500,
		// 1500+600+2 exceeds 1920, so iX becomes 1920-600-1=1319.
		int iMaxWidth  = rScreen.width - 2;
		int iMaxHeight = rScreen.height - 2;
		Dimension dCompSize = getPreferredSize();
		int iWidth  = Math.min(iMaxWidth, (int)dCompSize.getWidth());
		int iHeight = Math.min(iMaxHeight, (int)dCompSize.getHeight());
		dCompSize.setSize(iWidth, iHeight);
		int iX = (int)pLocation.getX(), iY = (int)pLocation.getY();
		if (iX + iWidth + 2 > rScreen.x + rScreen.width) {
			iX = rScreen.x + rScreen.width - iWidth - 1;
		}
		if (iY + iHeight + 2 > rScreen.y + rScreen.height) {
			iY = rScreen.y + rScreen.height - iHeight - 1;
		}
		jwPopupWindow.setLocation(iX, iY);

		jwPopupWindow.pack();

		jwPopupWindow.setVisible(true);
	}

	public void closePopupWindow() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Disposal is queued on the event dispatch thread, so callers on other threads can
				// close the popup.
				jwPopupWindow.dispose();
			}
		});
	}

	Point getWindowLocation() {
		return jwPopupWindow.getLocation();
	}

	public void setText(String text) {
		super.setText(text);

		if (bPacked) {
			jwPopupWindow.pack();
		}
	}

	public void paintComponent(Graphics g) {
		if (!bPacked) {
			bPacked = true;
			// Packing waits until the component is actually painted inside the window, then
			// happens only once here.
			jwPopupWindow.pack();
		}

		V2CThreadStyle.setTextAAHint((Graphics2D)g);

		super.paintComponent(g);
	}

	private static class ClickListener extends MouseAdapter {
		private final V2CTextPopup popup;
		private ClickListener(V2CTextPopup popup) {
			this.popup = popup;
		}
		public void mouseClicked(MouseEvent e) {
			popup.closePopupWindow();
		}
	}
}
