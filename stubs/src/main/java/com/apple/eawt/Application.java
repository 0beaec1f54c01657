// Stand-in for the Mac host's com.apple.eawt.Application (not served by any registry): a plain stand-in
// with the members the program calls; off a Mac it only keeps the listeners it is given.
package com.apple.eawt;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

public class Application
{
	private static final Application app = new Application();
	private final List<ApplicationListener> listeners = new ArrayList<>();
	private boolean preferencesMenu;

	public static Application getApplication(){
		return app;
	}

	public static Point getMouseLocationOnScreen(){
		return MouseInfo.getPointerInfo().getLocation();
	}

	public void addApplicationListener(ApplicationListener l){
		listeners.add(l);
	}

	public void setEnabledPreferencesMenu(boolean b){
		preferencesMenu = b;
	}

	public void requestToggleFullScreen(Window w){
		FullScreenUtilities.toggle(w);
	}
}
