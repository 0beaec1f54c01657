/*
 * Placeholder panel that fills the panel interface with no content. Each method does nothing or
 * returns null, false, or an empty title, and close always returns true.
 */
package org.welrazo.v2c;

import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JPanel;

public class V2CDummyPanel
	extends JPanel
	implements V2CPanel
{
	public void saveState(){}
	public String getSaveTabString(){ return null; };
	public String getTitleString(){ return ""; };
	public Icon getIcon(){ return null; }
	public boolean needsScrollPane(){ return false; }
	public Point getViewPosition(){ return null; }
	public void detouch(){}
	public boolean close(){ return true; }
	public V2CProgressState getProgressState(){ return null; }
	public Icon getDefaultIcon(){ return null; }
	public boolean canLock(){ return false; }
	public boolean isLocked(){ return false; }
	public void setLocked(boolean locked){}
	public void closeChildPopups(){}
}
