package org.welrazo.v2c.e.loader.bridge;

import java.lang.reflect.Method;

public class BridgeStringLoader {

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
							// invoke(null) works only if the method is static. A non-String return
							// throws ClassCastException, which is caught below and leaves result
							// null.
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
				RetRun retRun = new RetRun();
				retRun.run(
						"org.welrazo.v2c.e.a6.diOwmlM12w9ijf.diOwmlL12w9ijf.diOwml112w9ijf.diOwmlW1a2wjf", "c");
				// This is null when the reflective call failed, because the catch blocks here
				// never see those errors.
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
