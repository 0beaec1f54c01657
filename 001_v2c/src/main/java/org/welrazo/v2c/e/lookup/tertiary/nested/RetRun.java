package org.welrazo.v2c.e.lookup.tertiary.nested;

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
    	
    	// Executes on the caller's thread, so result can be read as soon as run returns.
    	runnable.run();
    }
}
