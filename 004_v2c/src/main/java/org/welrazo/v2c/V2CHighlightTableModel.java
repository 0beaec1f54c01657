/*
 * Lets a table model supply per-cell alignment, highlight style and default background to the
 * highlight renderer.
 */
package org.welrazo.v2c;

import java.awt.Color;

public interface V2CHighlightTableModel
{
	int					getHorizontalAlignment(int column);

	V2CHighlightStyle	getHighlightStyle(int row, int column);

	Color			getDefaultBG(int row, int column);
}
