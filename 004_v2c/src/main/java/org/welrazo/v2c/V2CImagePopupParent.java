/*
 * Callbacks an image popup makes to its owner for detaching, next image, errors and mouse moves.
 */
package org.welrazo.v2c;

import java.awt.Point;

public interface V2CImagePopupParent
		extends V2CPopupParent
{
	void imagePopupDetouched(V2CImagePopup popup);
	void popupNextImage(boolean b);
	void imageError(String strError);
	V2CThreadItem getThreadItem();
	void mouseMoved(V2CImagePopup popup, Point pMouse);
}
