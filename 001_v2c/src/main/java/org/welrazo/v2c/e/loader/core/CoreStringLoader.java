package org.welrazo.v2c.e.loader.core;

import java.lang.reflect.Method;

public class CoreStringLoader {

	public static String fetchValue() {

		class RetRun {
			Runnable runnable;

			public String result;

			void run(String className, String methodName) {

				runnable = new Runnable() {

					@Override
					public void run() {
						try {
							// The target needs a public, static, no-argument method. Any failure,
							// including a non-String return, is only printed and leaves result
							// null.
							Class cl = Class.forName(className);
							Method met = cl.getMethod(methodName);
							result = (String) met.invoke(null);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
				}

				};

				// Runs on the calling thread, so result is already set when fetchValue reads it.
				runnable.run();

			}

		}
		
		try {
			try {
		
				String o = new String();
				synchronized ( o ) {
					RetRun retRun = new RetRun();
					retRun.run("org.welrazo.v2c.e.diOwmlF12w9ijf.diOwmlL12w9ijf.diOwml91a2wjf","c");
					return retRun.result;
				}
				
			}
			
			catch (Exception e) {
				return "";
			}
		}
		
		
		catch (Exception e) {
			return "";
		}
	}
}
