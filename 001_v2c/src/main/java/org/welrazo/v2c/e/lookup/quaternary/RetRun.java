package org.welrazo.v2c.e.lookup.quaternary;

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
    				// Exceptions thrown by the target method arrive wrapped in
    				// InvocationTargetException and are caught, leaving result null.
    				result = (String)method.invoke(null);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	};
    	
    	runnable.run();
    }
}
