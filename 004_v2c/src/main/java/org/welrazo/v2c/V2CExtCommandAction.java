/*
 * Wraps an external command as an action, with the tooltip "[id] label" and the command's key and
 * gesture masks. When triggered, it passes the gesture source panel to the command only if that
 * panel is a thread panel, and null otherwise.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;

public class V2CExtCommandAction
	extends V2CAbstractAction
{
	final V2CExtCommand vExtCommand;

	public V2CExtCommandAction(V2CExtCommand vExtCommand, String sID)
	{
		this.vExtCommand = vExtCommand;

		sName = sID;
		sToolTipText = new StringBuffer().append('[').append(vExtCommand.getID()).append("] ").append(vExtCommand.getLabel()).toString();

		nInputMapMask = vExtCommand.getInputMapMask();
		nGestureMapMask = vExtCommand.getGestureMapMask();
	}

	public void actionPerformed(ActionEvent ae)
	{
		V2CThreadPanel vThreadPanel = null;
		V2CPanel vGestureSourcePanel = V2CAction.getGestureSourcePanel(ae, false);
		if(vGestureSourcePanel instanceof V2CThreadPanel)
			vThreadPanel = (V2CThreadPanel)vGestureSourcePanel;

		vExtCommand.performAction(ae, vThreadPanel);
	}
}
