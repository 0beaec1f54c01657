/*
 * Declares one yes/no request to close a given popup panel.
 */
package org.welrazo.v2c;

public interface V2CPopupParent {
  boolean requestClosePopup(V2CPopupPanel triggerPopup);
}
