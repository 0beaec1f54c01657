// Stand-in for the Mac host's com.apple.eawt.AppEvent (not served): the full-screen event the program listens for.
package com.apple.eawt;

import java.awt.Window;
import java.util.EventObject;

public class AppEvent extends EventObject
{
	AppEvent(Object source){
		super(source);
	}

	public static class FullScreenEvent extends AppEvent
	{
		public FullScreenEvent(Window w){
			super(w);
		}

		public Window getWindow(){
			return (Window)getSource();
		}
	}
}
