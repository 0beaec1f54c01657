package org.welrazo.v2c.e.loader.fallback;

import java.lang.reflect.Method;

public class RangeStringLoader {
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
					runnable.run();
				}
			};
			


			RetRun retRun = new RetRun();
			// The pieces join into one fully qualified name. The dots sit at the start of some
			// pieces, so keep them there when editing.
			retRun.run("org.welrazo.v2c.e.a1.diOwml51oa2jf.aY" +
					".aM." +
					"diOwmlG1oa2jf" +
					".aG","r");

			return retRun.result;
		}
		catch(Exception e)
		{
			return "";
		}
	}
}
