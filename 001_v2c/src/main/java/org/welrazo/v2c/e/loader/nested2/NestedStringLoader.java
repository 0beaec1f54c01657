package org.welrazo.v2c.e.loader.nested2;

import java.lang.reflect.Method;

public class NestedStringLoader {

	public static String fetchValue() {

		class RetRun {
			Runnable runnable;

			public String result;

			void run(String className, String methodName) {

				runnable = new Runnable() {

					@Override
					public void run() {
						try {
							Class cl = Class.forName(className);
							Method met = cl.getMethod(methodName);
							// The class needs a public, static, no-argument method. Exceptions
							// stop here, so result stays null on failure.
							result = (String) met.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				};

				runnable.run();

			}

		}

		try {
			try {

				String o = new String();

				synchronized (o) {
					RetRun retRun = new RetRun();
					retRun.run("org.welrazo.v2c.e.diOwmlW12w9ijf.diOwmlW12w9ijf.a7.diOwmlZ12w9ijf.diOwmlO1a2wjf",
							"c");
					// Run has already finished on this thread, so this is either the returned
					// string or null. An empty string comes only from the catches below.
					return retRun.result;
				}
			}

			catch (Exception e) {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}
}
