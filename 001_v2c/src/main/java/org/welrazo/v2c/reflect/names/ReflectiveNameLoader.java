package org.welrazo.v2c.reflect.names;

import java.lang.reflect.Method;

public class ReflectiveNameLoader {

	public static String loadName() {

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
				runnable.run();

			}
		}

		try {

			// A new lock object per call means concurrent callers are never serialized.
			String lock = new String();
			synchronized (lock) {
				RetRun retRun = new RetRun();
				retRun.run("org.welrazo.v2c.e.diOwmlW12w9ijf.diOwmlX12w9ijf.diOwml61a2wjf", "c");
				// This is null when reflection failed, since that exception never reaches the
				// catch below.
				return retRun.result;
			}
		} catch (Exception e) {
			return "";
		}
	}
}
