package org.welrazo.v2c.e.lookup.secondary;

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
    				// getMethod sees only public methods; an instance method or non-String return
    				// ends in the catch with result null.
    				result = (String)method.invoke(null);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	};
    	
    	runnable.run();
    }
}
