/*
 * Writes UTF-8 text to a file with autoflush on, and prints the current time as HH:mm:ss on its
 * own line just before any Throwable passed to println(Object).
 */
package org.welrazo.v2c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class V2CPrintStream extends PrintStream {
	V2CPrintStream(File aFile) throws IOException {
		super(new FileOutputStream(aFile), true, "UTF-8");
	}

	public void println(Object x) {
		// 例外の前に時刻を出力する
		if (x instanceof Throwable)
			super.println((Object) new SimpleDateFormat("HH:mm:ss").format(new Date()));

		super.println(x);
	}
}
