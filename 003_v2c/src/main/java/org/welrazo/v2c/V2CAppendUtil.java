package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Small window helpers of the appended viewers.
 */
public class V2CAppendUtil {

	/**
	 * Centres the window over the main window. Call after pack, so the size is known.
	 */
	static void displayCenter(Window window) {
		Rectangle rect = V2CMain.v2cMain.getBounds();
		Dimension d = window.getSize();
		window.setLocation(rect.x + (rect.width - d.width)/2,
		                   rect.y + (rect.height - d.height)/2);
	}
}
