package org.welrazo.v2c.e.a5.bare.fetch;

import java.lang.reflect.Method;

class RetRun {

    Runnable runnable;

    public String result;

    /**
     * Runs on the calling thread. A failure is printed and leaves result as it was, null on a
     * fresh instance.
     */
    void run(final String className, final String methodName) {
        runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    Class cls = Class.forName(className);
                    Method m = cls.getMethod(methodName);
                    // Passing null works only for a static method, and a non-String return value
                    // fails this cast.
                    result = (String) m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        runnable.run();
    }

}
