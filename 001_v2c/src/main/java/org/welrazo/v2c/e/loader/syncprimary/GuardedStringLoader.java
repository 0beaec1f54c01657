package org.welrazo.v2c.e.loader.syncprimary;

import java.lang.reflect.Method;

public class GuardedStringLoader {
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
					retRun.run("org.welrazo.v2c.e.diOwml012w9ijf.diOwmlS12w9ijf.diOwml312w9ijf.diOwmlL1a2wjf","c");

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
