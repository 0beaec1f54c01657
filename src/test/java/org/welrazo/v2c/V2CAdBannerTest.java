// Tests of the main window's ad banner (V2CMain.SwingFXWebView); needs a display (xvfb-run).
package org.welrazo.v2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;

import org.junit.Test;

public class V2CAdBannerTest {

	// Runs q on the FX thread and returns its answer.
	private static <T> T fx(Callable<T> q) throws Exception {
		FutureTask<T> t = new FutureTask<T>(q);
		Platform.runLater(t);
		return t.get(10, TimeUnit.SECONDS);
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!fx(cond)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	// The program's banner, once a refresh tick has loaded the ad page in it.
	private static V2CMain.SwingFXWebView showAd() throws Exception {
		V2CTestApp.start();
		final V2CMain.SwingFXWebView v = V2CMain.vAdView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return v._webEngine != null && v._loaded;
			}
		});
		new AdRefreshTask(v).run();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !v._isShowingRouninBanner && v._loaded;
			}
		});
		return v;
	}

	// The Rounin banner shows first; a refresh tick then loads the ad page, which is not
	// cancelled as a clicked link would be.
	@Test
	public void refreshTickReplacesRouninBannerWithAd() throws Exception {
		final V2CMain.SwingFXWebView v = showAd();
		assertEquals(v.adUrl, fx(new Callable<String>() {
			public String call() {
				return v._webEngine.getLocation();
			}
		}));
	}

	@Test
	public void failedAdGivesWayToRouninBanner() throws Exception {
		final V2CMain.SwingFXWebView v = showAd();
		fx(new Callable<Object>() {
			public Object call() {
				v.onStateChanged(v._root, Worker.State.FAILED);
				return null;
			}
		});
		assertFalse(v._previousValidSucceeded);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return v._isShowingRouninBanner && v._loaded;
			}
		});
	}
}
