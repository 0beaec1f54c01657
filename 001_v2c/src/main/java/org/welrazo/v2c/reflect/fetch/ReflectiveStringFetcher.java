package org.welrazo.v2c.reflect.fetch;

import java.lang.reflect.Method;

public class ReflectiveStringFetcher {

	public static String fetchString() {

		// Resolves the class by name and stores the result of its static no-arg method.
		class RetRun {

			Runnable	runnable;
			public String result;

			void run(final String className, final String methodName) {

				runnable = new Runnable() {
					@Override
					public void run() {
						try {

							// Loading the class also runs its static initializers on first use.
							Class clazz = Class.forName(className);
							// getMethod finds only public methods, and invoke with a null target
							// needs a static one.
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
			try {
				RetRun retRun = new RetRun();
				retRun.run("org.welrazo.v2c.e.diOwml712w9ijf.diOwmlC12w9ijf.diOwmlM12w9ijf.diOwmlI1a2wjf", "c");
				// This is null if reflection failed, as the runnable swallows that exception.
				return retRun.result;
			} catch (Exception e) {
				return "";
			}
		} catch (Exception e) {
			return "";
		}

	}
}
