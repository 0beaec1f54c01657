package org.welrazo.v2c.e.lookup.primary;

import java.lang.reflect.Method;

class RetRun {
	Runnable runnable;
	public String result;
	
    // Invokes the named class's static no-argument method and keeps its String result (null on failure)
    void run(final String className, final String methodName) {
    	runnable = new Runnable() {
    		public void run() {
            	try {
    				Class cls = Class.forName(className);
    				Method method = cls.getMethod(methodName);
    				result = (String)method.invoke(null);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	};
    	
    	// Called directly, not on a new thread, so result is already set when run returns.
    	runnable.run();
    }
}
