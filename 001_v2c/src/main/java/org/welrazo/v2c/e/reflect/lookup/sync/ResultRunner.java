package org.welrazo.v2c.e.reflect.lookup.sync;

import java.lang.reflect.Method;

class ResultRunner {
	
	Runnable runnable;
	public String result;
	
	/**
	 * Runs the lookup synchronously; any failure is printed and result stays null.
	 */
	void run(final String className, final String methodName)  {
		runnable = new Runnable() {
			public void run() {
				try {                  
					Class cl = Class.forName(className);
					Method met =  cl.getMethod(methodName);
					result = (String)met.invoke(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		runnable.run();
	}
}
