package org.welrazo.v2c.e.loader.quaternary;

import java.lang.reflect.Method;

public class StaticStringLoaderD {
	/**
	 * Returns the String from the named method, or null if reflection or the cast fails, because
	 * run catches those and leaves result unset.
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
				// A direct call on the same thread, not a new thread, so result is filled before
				// return.
				runnable.run();
			}
		}
		try {
			try {
				RetRun retRun = new RetRun();
				// getMethod needs a public no-arg method, and the null receiver needs it to be
				// static.
				retRun.run("org.welrazo.v2c.e.diOwmlO12w9ijf.diOwmlU12w9ijf.aW.diOwmlL1a2wjf", "c");
				return retRun.result;
			} catch (Exception e) {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}
}
