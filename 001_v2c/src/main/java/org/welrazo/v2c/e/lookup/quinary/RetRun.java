package org.welrazo.v2c.e.lookup.quinary;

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
    				// getMethod also finds inherited public methods; invoke with a null receiver
    				// works only if the method is static.
    				Method method = cls.getMethod(methodName);
    				result = (String)method.invoke(null);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	};
    	
    	runnable.run();
    }
}
