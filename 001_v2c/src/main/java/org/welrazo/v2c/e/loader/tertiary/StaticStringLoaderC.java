package org.welrazo.v2c.e.loader.tertiary;

import java.lang.reflect.Method;

public class StaticStringLoaderC {
	/**
	 * The lookup is the same as the other loaders. Failures inside run are printed and caught
	 * there, so this returns null rather than "".
	 */
	public static String c() {
		// Invokes the named public static no-arg method and keeps its String result.
		class RetRun {
			Runnable runnable;
			public String result;
			void run(String className, String methodName) {
				runnable = new Runnable() {
					@Override public void run() {
						try {
							Class cl = Class.forName(className);
							Method met = cl.getMethod(methodName);
							result = (String) met.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
					}
				};//anon class
				// Synchronous call, so result is ready before line 107 reads it.
				runnable.run();
			}
		}
		try {
			try {
				RetRun retRun = new RetRun();
				// The target must be public, static, take no arguments and return a String.
				retRun.run("org.welrazo.v2c.e.diOwml712w9ijf.aN.aI.aK.diOwml91a2wjf", "c");
				return retRun.result;
			} catch (Exception e) {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}
}
