/*
 * Supplies the highlight style that V2CHighlightRegion reads through getStyle.
 */
package org.welrazo.v2c;

public interface V2CHighlightItem {
	public V2CHighlightStyle getStyle();
}
