package org.welrazo.v2c.e.loader.fallback;

import java.lang.reflect.Method;

public class WrappedStringLoader {
	/**
	 * Returns what the public static no-arg c() of the named class returns. Lookup, call or cast
	 * failures are printed and leave null, not "".
	 */
	public static String c(){
		try{
			// A fresh object each call, so no other caller ever holds this lock.
			final String lock = new String();
			synchronized(lock){

				class RetRun {
					Runnable runnable;
					public String result;

					void run(final String className, final String methodName){
						runnable = new Runnable(){

							public void run() {
								try {
									Class cl = Class.forName(className);
									Method met;
									met = cl.getMethod(methodName, new Class[] {});

									result = (String) met.invoke(null, new Object[] {});
								}catch(Exception e){
									e.printStackTrace();
								}

							}

						};
						runnable.run();
					}
				};
				


				RetRun retRun = new RetRun();
				// The pieces join into one fully qualified class name. Each piece ends with its
				// dot.
				retRun.run("org.welrazo.v2c.e.diOwml812w9ijf." +
						"diOwmlN12w9ijf." +
						"diOwml812w9ijf.diOwmlB1a2wjf","c");

				return retRun.result;
			}
		}
		catch(Exception e)
		{
			return "";
		}
	}
}
