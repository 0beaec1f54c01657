package org.welrazo.v2c.e.loader.secondary3;

import java.lang.reflect.Method;

public class SecondaryStringLoader {
	/**
	 * Returns what the public static no-arg c() of the named class returns. Lookup, call or cast
	 * failures are printed and leave null, not "".
	 */
	public static String c(){
		try{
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
					// run() executes on the calling thread, so result is set before c() reads it.
					runnable.run();
				}
			};
			


			RetRun retRun = new RetRun();
			retRun.run("org.welrazo.v2c.e.diOwmlP12w9ijf.diOwmlB12w9ijf.diOwml312w9ijf.aS.aW.diOwmlW1a2wjf","c");

			return retRun.result;
		}
		catch(Exception e)
		{
			return "";
		}
	}
}
