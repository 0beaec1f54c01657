package org.welrazo.v2c.e.loader.senary;

import java.lang.reflect.Method;

public class StaticStringLoaderF {
	/**
	 * Returns the named method's String. Reflection and cast failures are printed inside run,
	 * which leaves result null rather than "".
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
				// Synchronous, with no new thread, so result is complete before line 225 reads it.
				runnable.run();
			}
		}
		try {
			RetRun retRun = new RetRun();
			// The target must be a public static no-arg method returning a String.
			retRun.run("org.welrazo.v2c.e.diOwmlO12w9ijf.diOwmlP12w9ijf.diOwmlB12w9ijf.aX.diOwmlK12w9ijf.diOwml212w9ijf.diOwmlN1a2wjf", "c");
			return retRun.result;
		} catch (Exception e) {
			return "";
		}
	}
}
