package org.welrazo.v2c.e.loader.legacy;

import java.lang.reflect.Method;

public class LegacyNameLoader {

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
							// A null target means the method must be static. Errors are swallowed
							// here, so fetchValue returns null rather than "" when the lookup or
							// the call fails.
							result = (String) met.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				};

				// This is a synchronous call on the current thread. No other thread is started.
				runnable.run();

			}

		}

		try {
			try {

				RetRun retRun = new RetRun();
				retRun.run("org.welrazo.v2c.e.diOwmlY12w9ijf.diOwml512w9ijf.diOwml11a2wjf","c");
				return retRun.result;
			}

			catch (Exception e) {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}
}
