/*
 * Wraps a gesture-triggered action as an action event that keeps the source component and start
 * point, and runs that action with itself as the event when executed as a Runnable.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;

public class V2CGestureActionEvent extends ActionEvent implements Runnable
{
	V2CAbstractAction vAction;
	Point pStart;

	public V2CGestureActionEvent(V2CAbstractAction action, Component component, Point point)
	{
		super(component, ACTION_PERFORMED, null);
		vAction = action;
		pStart  = point;
	}

	public void run()
	{
		vAction.actionPerformed(this);
	}

	Point getStartPoint()
	{
		return pStart;
	}

	Component getComponent()
	{
		return (Component)getSource();
	}
}
