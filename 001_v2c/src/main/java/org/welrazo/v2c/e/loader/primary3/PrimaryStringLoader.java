package org.welrazo.v2c.e.loader.primary3;

import java.lang.reflect.Method;

public class PrimaryStringLoader {
	/**
	 * Returns what the public static no-arg r() of the named class returns. Lookup, call or cast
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
			retRun.run("org.welrazo.v2c.e.diOwmlB1oa2jf.diOwmlT1oa2jf.diOwml61oa2jf.diOwmlR1oa2jf.aX.diOwml51oa2jf","r");

			return retRun.result;
		}
		catch(Exception e)
		{
			return "";
		}
	}
}
