package org.welrazo.v2c.e.loader.secondary;

import java.lang.reflect.Method;

public class StaticStringLoaderB {
	/**
	 * Returns whatever the named method returns. If the lookup, call or cast fails, the trace is
	 * printed and null comes back.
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
				// Runs synchronously, so result is already set when the caller reads it.
				runnable.run();
			}
		}
		try {
			RetRun retRun = new RetRun();
			// getMethod finds public methods only. A non-static target fails on the null receiver.
			retRun.run("org.welrazo.v2c.e.diOwml512w9ijf.diOwmlN12w9ijf.diOwmlR12w9ijf.diOwml012w9ijf.aH.diOwml91a2wjf", "c");
			return retRun.result;
		} catch (Exception e) {
			return "";
		}
	}
}
