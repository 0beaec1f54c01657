// Stand-in for the Mac host's com.apple.eawt.ApplicationEvent (not served): an event that can be marked handled.
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject
{
	private boolean handled;

	public ApplicationEvent(Object source){
		super(source);
	}

	public boolean isHandled(){
		return handled;
	}

	public void setHandled(boolean b){
		handled = b;
	}
}
