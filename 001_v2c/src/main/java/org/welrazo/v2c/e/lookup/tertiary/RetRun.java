package org.welrazo.v2c.e.lookup.tertiary;

import java.lang.reflect.Method;

class RetRun {
	Runnable runnable;
	public String result;
	
    // Invokes the named class's static no-argument method and keeps its String result (null on failure)
    void run(final String className, final String methodName) {
    	runnable = new Runnable() {
    		public void run() {
            	try {
    				// forName also runs the class's static initializer; if that throws, the Error
    				// is not caught here.
    				Class cls = Class.forName(className);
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
