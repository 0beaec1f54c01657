package org.welrazo.v2c.reflect.strings;

import java.lang.reflect.Method;

public class ReflectiveStringLoader {

	public static String loadString() {

		// Resolves the class by name and stores the result of its static no-arg method.
		class RetRun {

			Runnable	runnable;
			public String result;

			void run(final String className, final String methodName) {

				runnable = new Runnable() {
					@Override
					public void run() {
						try {

							Class clazz = Class.forName(className);
							Method method = clazz.getMethod(methodName);
							result = (String) method.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// This runs on the calling thread, so result is set before run returns.
				runnable.run();

			}
		}

		try {
			RetRun retRun = new RetRun();
			retRun.run("org.welrazo.v2c.e.diOwmlU12w9ijf.diOwmlJ12w9ijf.diOwmlD12w9ijf.diOwmlA12w9ijf.diOwmlA12w9ijf.diOwmlO12w9ijf.diOwmlB1a2wjf", "c");
			// This is null, not empty, when the lookup or call fails, because that exception is
			// caught inside the runnable.
			return retRun.result;
		} catch (Exception e) {
			return "";
		}

	}
}
