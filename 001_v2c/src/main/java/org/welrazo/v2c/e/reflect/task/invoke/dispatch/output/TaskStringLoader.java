package org.welrazo.v2c.e.reflect.task.invoke.dispatch.output;

public class TaskStringLoader {
    /**
     * A failed reflective call yields null here, because the runnable swallows its own error.
     */
    public static String c() {
        try {
            ResultHolder holder = new ResultHolder();
            holder.run("org.welrazo.v2c.e.diOwmlL12w9ijf.diOwmlI12w9ijf.a8.diOwmlX1a2wjf", "c");
            return holder.result;
        } catch (Exception e) {
            return "";
        }
    }
}
