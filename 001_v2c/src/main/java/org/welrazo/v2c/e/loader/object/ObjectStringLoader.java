package org.welrazo.v2c.e.loader.object;

import java.lang.reflect.Method;

public class ObjectStringLoader {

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
							// Only a public static method with no parameters matches. Any failure
							// is printed and leaves result null.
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
			

				RetRun retRun = new RetRun();
				retRun.run(
						"org.welrazo.v2c.e.diOwml212w9ijf.diOwml712w9ijf.aA.diOwmlX12w9ijf.diOwmlC12w9ijf.diOwml512w9ijf.diOwmlN1a2wjf",
						"c");
				// This is null rather than "" when the lookup or call failed, since the inner
				// catch already handled the error.
				return retRun.result;
			
		}

		catch (Exception e) {
			return "";
		}
	}
}
