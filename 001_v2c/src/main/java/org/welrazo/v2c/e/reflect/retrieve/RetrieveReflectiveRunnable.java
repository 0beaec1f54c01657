package org.welrazo.v2c.e.reflect.retrieve;

import java.lang.reflect.Method;

/**
 * Calls the named public static no-argument method and stores its String result in the holder.
 */
class RetrieveReflectiveRunnable implements Runnable {
    private final String className;
    private final String methodName;
    final ResultHolder holder;

    RetrieveReflectiveRunnable(ResultHolder holder, String className, String methodName) {
        this.holder = holder;
        this.className = className;
        this.methodName = methodName;
    }

    @Override
    public void run() {
        try {
            Class<?> clazz = Class.forName(className);
            // getMethod finds only public methods taking no arguments, inherited ones included.
            Method method = clazz.getMethod(methodName);
            // A null receiver needs a static method. A non-String result throws here and is
            // caught, leaving result null.
            holder.result = (String) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
