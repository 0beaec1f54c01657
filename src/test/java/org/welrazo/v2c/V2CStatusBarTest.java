package org.welrazo.v2c;

import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

// The status bar (the Main toolbar at the bottom, toolbar.txt) is laid out in the main window
// together with the banner.
public class V2CStatusBarTest
{
	@BeforeClass public static void startApp() throws Exception { V2CTestApp.start(); }

	@Test public void statusBarIsLaidOutWithTheBanner() throws Exception
	{
		final int[] h = new int[2];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			V2CMain.v2cMain.validate();
			h[0] = V2CToolBar.getToolBar("Main", "Bottom").getHeight();
			h[1] = V2CMain.vAdView.getHeight();
		}});
		assertTrue("status bar " + h[0] + ", banner " + h[1], h[0] > 0 && h[1] > 0);
	}
}
