package org.welrazo.v2c.e.reflect.core.text.call.target;

/**
 * Holds the String returned by the reflective call.
 */
class ResultHolder {
    public String result;
    Runnable runnable;

    /**
     * Runs on the caller's thread, so result is set when this returns.
     */
    void run(String className, String methodName) {
        runnable = new ReflectiveRunnable(this, className, methodName);
        runnable.run();
    }
}
