package org.welrazo.v2c;

import java.io.File;
import java.nio.file.Files;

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
}
