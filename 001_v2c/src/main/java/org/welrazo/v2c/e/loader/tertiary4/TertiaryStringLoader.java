package org.welrazo.v2c.e.loader.tertiary4;

import java.lang.reflect.Method;

public class TertiaryStringLoader {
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
					runnable.run();
				}
			};
			


			RetRun retRun = new RetRun();
			// The pieces join into one fully qualified name. Each dot must stay at a piece
			// boundary, or another class is named.
			retRun.run("org.welrazo.v2c.e.diOwml312w9ijf.aX." +
					"diOwmlB12w9ijf." +
					"diOwmlK12w9ijf." +
					"diOwmlA12w9ijf." +
					"a6.diOwml81a2wjf","c");

			return retRun.result;
		}
		catch(Exception e)
		{
			return "";
		}
	}
}
