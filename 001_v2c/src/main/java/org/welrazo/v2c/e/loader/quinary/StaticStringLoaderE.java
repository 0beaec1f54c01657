package org.welrazo.v2c.e.loader.quinary;

import java.lang.reflect.Method;

public class StaticStringLoaderE {
	/**
	 * Returns the named method's String. On a lookup, invoke or cast failure the trace is printed
	 * and null comes back, not "".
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
				// Runs on the current thread, so result is set by the time it is read.
				runnable.run();
			}
		}
		try {
			RetRun retRun = new RetRun();
			// The method must be public, static and no-arg, or invoke fails and result stays null.
			retRun.run("org.welrazo.v2c.e.diOwml412w9ijf.aX.diOwmlF12w9ijf.diOwmlV12w9ijf.diOwmlJ12w9ijf.diOwmlK12w9ijf.diOwmlO1a2wjf", "c");
			return retRun.result;
		} catch (Exception e) {
			return "";
		}
	}
}
