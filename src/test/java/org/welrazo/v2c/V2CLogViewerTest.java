package org.welrazo.v2c;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// The network log (the 003 V2CLogViewer), as a refused post to a board host opens it.
public class V2CLogViewerTest
{
	@BeforeClass
	public static void startApp() throws Exception { V2CTestApp.start(); }

	private static V2CLogViewer.LogViewerFrame shownViewer() {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof V2CLogViewer.LogViewerFrame && f.isVisible())
				return (V2CLogViewer.LogViewerFrame) f;
		}
		return null;
	}

	// A 403 from a listed board host opens the viewer on that URL with the exchange logged;
	// a later request to it is added to the open viewer.
	@Test
	public void forbiddenPostOpensLogOnItsURL() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> { ex.getRequestBody().readAllBytes(); ex.sendResponseHeaders(403, -1); ex.close(); });
		s.start();
		try {
			V2CProxyItem proxy = new V2CProxyItem("127.0.0.1", s.getAddress().getPort());
			String url = "http://hayabusa9.5ch.net/test/bbs.cgi";
			V2CHttpUtil.postForm(url, url, "MESSAGE=x", "MS932", null, true, proxy);
			V2CLogViewer.LogViewerFrame f = null;
			for (int i = 0; i < 100 && (f = shownViewer()) == null; i++)
				Thread.sleep(100);
			assertNotNull(f);
			V2CLogViewer v = f.getV2CLogViewer();
			String text = v.getDocument().getText(0, v.getDocument().getLength());
			assertTrue(text, text.contains(url));
			assertTrue(text, text.contains("403"));
			int n = v.logEventList.size();
			V2CHttpUtil.postForm(url, url, "MESSAGE=y", "MS932", null, true, proxy);
			assertTrue(v.logEventList.size() > n);
			f.dispose();
		} finally {
			s.stop(0);
		}
	}
}
