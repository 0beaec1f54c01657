package org.welrazo.v2c.reflect.sync;

import java.lang.reflect.Method;

public class SynchronizedStringLoader {

	public static String loadSyncString() {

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
				// This runs on this thread, so result is filled before run returns.
				runnable.run();

			}
		}

		try {
			try {

				// The lock is a new object on each call, so no other caller ever waits on it.
				String lock = new String();
				synchronized (lock) {
					RetRun retRun = new RetRun();
					retRun.run("org.welrazo.v2c.e.aF.diOwmlU1oa2jf.a8.a5.a4.diOwmlK1oa2jf.a1", "r");
					// This is null, not empty, if reflection failed inside the runnable.
					return retRun.result;
				}
			} catch (Exception e) {
				return "";
			}
		} catch (Exception e) {
			return "";
		}

	}
}
