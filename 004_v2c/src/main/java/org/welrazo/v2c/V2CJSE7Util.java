/*
 * Registers a window with the macOS full-screen support through com.apple.eawt and tracks whether
 * it is currently full screen. setWindowCanFullScreen adds a listener that sets bMacFullScreen on
 * enter and exit, and can request a toggle right away. Failures are ignored there but printed in
 * requestToggleFullScreen.
 */
package org.welrazo.v2c;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.FullScreenAdapter;
import com.apple.eawt.FullScreenUtilities;

import java.awt.Window;

public class V2CJSE7Util
{

	static boolean bMacFullScreen;


	static void setWindowCanFullScreen(Window mainFrame, boolean bFullScreenWindow)
	{
		try
		{
			// The window is always marked as able to go full screen; bFullScreenWindow only
			// decides whether a toggle is requested at once.
			FullScreenUtilities.setWindowCanFullScreen(mainFrame, true);
			FullScreenUtilities.addFullScreenListenerTo(mainFrame, new FullScreenAdapter()
			{
				public void windowExitedFullScreen(AppEvent.FullScreenEvent fullScreenEvent)
				{
					bMacFullScreen = false;
				}

				public void windowEnteredFullScreen(AppEvent.FullScreenEvent fullScreenEvent)
				{
					bMacFullScreen = true;
				}

			});
			if (bFullScreenWindow)
				requestToggleFullScreen(mainFrame);

		}
		catch (Exception e)
		{
		}
	}

	static void requestToggleFullScreen(Window mainFrame)
	{
		try
		{
			Application.getApplication().requestToggleFullScreen(mainFrame);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


}
