package org.welrazo.v2c.e.reflect.task.invoke.dispatch.output;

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
        runnable = new TaskReflectiveRunnable(this, className, methodName);
        runnable.run();
    }
}
