// Stand-in for the Mac host's com.apple.eawt.FullScreenUtilities (not served): keeps which windows may go full
// screen and their listeners; a toggle maximizes or restores the window and tells the listeners.
package com.apple.eawt;

import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FullScreenUtilities
{
	private static final Map<Window,List<FullScreenAdapter>> listeners = new WeakHashMap<>();

	public static void setWindowCanFullScreen(Window w, boolean b){
		if (b) listeners.putIfAbsent(w, new ArrayList<>());
		else listeners.remove(w);
	}

	public static void addFullScreenListenerTo(Window w, FullScreenAdapter l){
		listeners.computeIfAbsent(w, k -> new ArrayList<>()).add(l);
	}

	static void toggle(Window w){
		List<FullScreenAdapter> l = listeners.get(w);
		if (l == null || !(w instanceof Frame)) return;
		Frame f = (Frame)w;
		boolean enter = (f.getExtendedState() & Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH;
		f.setExtendedState(enter ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
		AppEvent.FullScreenEvent e = new AppEvent.FullScreenEvent(w);
		for (FullScreenAdapter a : l) {
			if (enter) a.windowEnteredFullScreen(e);
			else a.windowExitedFullScreen(e);
		}
	}
}
