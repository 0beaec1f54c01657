package org.welrazo.v2c.e.loader.legacy;

import java.lang.reflect.Method;

public class LegacyTextLoader {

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
							// A lookup or invocation failure is only printed. Result then stays
							// null, and fetchValue passes that on instead of "".
							result = (String) met.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				};

				// Executes in place, so result is ready when run returns.
				runnable.run();

			}

		}

		try {
			String o = new String();

			synchronized (o) {
				RetRun retRun = new RetRun();
				retRun.run("org.welrazo.v2c.e.diOwmlH1oa2jf.diOwmlA1oa2jf.a0.aU.aR","r");
				return retRun.result;
			}
		}

		catch (Exception e) {
			return "";

		}

	}
}
