/*
 * Provides a popup panel with nothing to close that asks to close on exit.
 */
package org.welrazo.v2c;

public class V2CTwitterPalette implements V2CPopupPanel {
	public void closePopupWindow(){
	}

	public boolean isCloseOnExit(){
		return true;
	}
}
