// Stand-in for the Mac host's com.apple.eawt.FullScreenAdapter (not served): empty callbacks to override.
package com.apple.eawt;

public abstract class FullScreenAdapter
{
	public void windowEnteredFullScreen(AppEvent.FullScreenEvent e){
	}

	public void windowExitedFullScreen(AppEvent.FullScreenEvent e){
	}
}
