/*
 * Wraps an AWT tray icon whose image shows whether new responses are waiting, with a popup menu to
 * restore or exit. getInstance yields null when the platform has no system tray. Otherwise callers
 * add, check and remove the icon through the tray methods.
 */
package org.welrazo.v2c;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Arrays;

public class V2CTrayIcon {

	TrayIcon tiTrayIcon;
	boolean bNewResToGetExists;
	Image[] ilImages;

	static V2CTrayIcon getInstance(Image[] ilImages, boolean bNewResToGetExists, MouseListener ml, ActionListener al) {
		if (!SystemTray.isSupported()) return null;
		return new V2CTrayIcon(ilImages, bNewResToGetExists, ml, al);
	}

	private V2CTrayIcon(Image[] ilImages, boolean bNewResToGetExists, MouseListener ml, ActionListener al) {
		// Image 1 marks that new responses exist and image 0 that none do, so ilImages needs at
		// least two entries.
		tiTrayIcon = new TrayIcon(ilImages[bNewResToGetExists ? 1 : 0]);
		this.bNewResToGetExists = bNewResToGetExists;
		this.ilImages = ilImages;

		tiTrayIcon.setImageAutoSize(true);
		tiTrayIcon.addMouseListener(ml);

		PopupMenu pm = new PopupMenu();
		MenuItem mi = new MenuItem("復元");
		// Both menu items share one ActionListener, which tells them apart by these commands.
		mi.setActionCommand("R");
		mi.addActionListener(al);
		pm.add(mi);
		mi = new MenuItem("終了");
		mi.setActionCommand("X");
		mi.addActionListener(al);
		pm.add(mi);
		tiTrayIcon.setPopupMenu(pm);
	}

	void stateChanged(boolean bNewResToGetExists, String caption, String message) {
		boolean bWasZero = this.bNewResToGetExists;
		this.bNewResToGetExists = bNewResToGetExists;

		// Acts only on a change from false to true: swaps to image 1 and shows a balloon when
		// there is text. A change to false only records the flag.
		if (bNewResToGetExists && !bWasZero) {
			tiTrayIcon.setImage(ilImages[1]);
			if (caption != null || message != null) {
				tiTrayIcon.displayMessage(caption, message, TrayIcon.MessageType.INFO);
			}
		}
	}

	boolean addToSystemTray() {
		tiTrayIcon.setToolTip("V2C");
		try {
			SystemTray.getSystemTray().add(tiTrayIcon);
		} catch (AWTException ae) {
			// Reports failure instead of throwing, for example when the desktop tray cannot be
			// reached.
			return false;
		}
		return true;
	}

	void removeFromSystemTray() {
		tiTrayIcon.setToolTip(null);
		SystemTray.getSystemTray().remove(tiTrayIcon);
	}

	/**
	 * False once the icon is no longer in the system tray.
	 */
	boolean checkTrayIcon() {
		return Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(tiTrayIcon);
	}

	void displayTrayMessage(String caption, String message) {
		tiTrayIcon.displayMessage(caption, message, TrayIcon.MessageType.INFO);
	}

}
