/*
 * Contract for a panel shown in a tab: it reports its saved-tab string, title, icons, view
 * position and progress state, can be locked, closed or detouched, and closes its child popups.
 */
package org.welrazo.v2c;

import java.awt.Point;

import javax.swing.Icon;

public interface V2CPanel {
	public static final int BACKGROUND = 0;
	public static final int FOREGROUND = 1;
	public static final int LEFTFLAG = 2;

	void saveState();

	String getSaveTabString();

	String getTitleString();

	Icon getIcon();

	boolean needsScrollPane();

	Point getViewPosition();

	void detouch();

	boolean close();

	V2CProgressState getProgressState();

	Icon getDefaultIcon();

	boolean canLock();

	boolean isLocked();

	void setLocked(boolean bLocked);

	void closeChildPopups();

}
