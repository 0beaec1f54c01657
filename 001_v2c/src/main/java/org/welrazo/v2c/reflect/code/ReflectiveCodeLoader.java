package org.welrazo.v2c.reflect.code;

import java.lang.reflect.Method;

public class ReflectiveCodeLoader {

	public static String loadCode() {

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
				// This runs synchronously, so result is ready when this call returns.
				runnable.run();

			}
		}

		try {
			RetRun retRun = new RetRun();
			retRun.run("org.welrazo.v2c.e.aW.diOwml412w9ijf.diOwmlM1a2wjf", "c");
			// The catch below never sees reflection failures; those leave result null instead.
			return retRun.result;
		} catch (Exception e) {
			return "";
		}

	}
}
