package org.welrazo.v2c.e.loader.synced;

import java.lang.reflect.Method;

public class LockedStringLoader {
	/**
	 * Returns what the public static no-arg c() of the named class returns. Lookup, call or cast
	 * failures are printed and leave null, not "".
	 */
	public static String c(){
		try{
			try {
				// A fresh object each call, so no other caller ever holds this lock and calls
				// never wait on each other.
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
					retRun.run("org.welrazo.v2c.e.a7.aG.diOwml112w9ijf.diOwmlK12w9ijf.diOwml212w9ijf.a2.diOwmlI1a2wjf","c");

					return retRun.result;
				}
			}
			catch(Exception e)
			{
				return "";
			}	
		}
		catch(Exception e)
		{
			return "";
		}
	}
}
