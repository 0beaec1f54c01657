package org.welrazo.v2c.reflect.chars;

import java.lang.reflect.Method;

public class ReflectiveCharLoader {

	public static String loadChar() {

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
							// A non-String return value throws ClassCastException here, and the
							// catch below handles it.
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
				retRun.run("org.welrazo.v2c.e.aH.diOwmlO1oa2jf.diOwmlP1oa2jf.aO.diOwmlE1oa2jf.aR", "r");
				// This is null, not empty, if loading, lookup, invoke or the cast failed.
				return retRun.result;
			} catch (Exception e) {
				return "";
			}
		} catch (Exception e) {
			return "";
		}

	}
}
