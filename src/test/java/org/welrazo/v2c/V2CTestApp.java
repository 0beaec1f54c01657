package org.welrazo.v2c;

import java.io.File;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

// Starts the program once per test run, as the README's start does, on a new data folder that
// already holds a usrprops.txt, so no first-start question stops it.
class V2CTestApp
{
	static File fDir;

	static synchronized File start() throws Exception
	{
		if (fDir == null) {
			File d = Files.createTempDirectory("v2ctest").toFile();
			new File(d, "usrprops.txt").createNewFile();
			V2CLauncher.main(new String[]{d.getPath()});
			if (!V2CApp.hasInitialized())
				throw new IllegalStateException("program did not start");
			fDir = d;
		}
		return fDir;
	}

	// Starts the board server of stubs/ on a free port of 127.0.0.1, keeping its boards in root;
	// it runs until the tests end. Gives the port.
	static int startBoardServer(File root) throws Exception
	{
		java.lang.reflect.Method m = Class.forName("org.welrazo.stubs.BoardServer")
			.getDeclaredMethod("start", int.class, File.class);
		m.setAccessible(true);
		return ((HttpServer) m.invoke(null, 0, root)).getAddress().getPort();
	}

	// The name and mail fields of a post, as the write panel hands them on.
	static V2CNameAndMail nameAndMail(final String name)
	{
		return new V2CNameAndMail(null, false) {
			String getPostName() { return name; }
			String getPostMail() { return ""; }
			V2CProxyItem getWriteProxy() { return null; }
		};
	}
}
