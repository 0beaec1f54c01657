/*
 * Declares what a popup panel must provide: a way to close its window and a boolean close-on-exit
 * flag.
 */
package org.welrazo.v2c;

public interface V2CPopupPanel {

	public void closePopupWindow();
	public boolean isCloseOnExit();

}
