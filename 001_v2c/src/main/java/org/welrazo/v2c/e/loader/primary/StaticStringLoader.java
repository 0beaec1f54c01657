package org.welrazo.v2c.e.loader.primary;

import java.lang.reflect.Method;

public class StaticStringLoader {
	/**
	 * Returns whatever the named method returns. On a failed lookup, call or cast, the exception
	 * is printed and null is returned, not "".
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
				// Runs on the calling thread, so result is set before run returns.
				runnable.run();
			}
		}
		try {
			RetRun retRun = new RetRun();
			// The method must be public and static, since invoke gets a null receiver.
			retRun.run("org.welrazo.v2c.e.aA.diOwmlN1oa2jf.aU.diOwml01oa2jf.aW.diOwmlV1oa2jf.a7", "r");
			return retRun.result;
		} catch (Exception e) {
			return "";
		}
	}
}
