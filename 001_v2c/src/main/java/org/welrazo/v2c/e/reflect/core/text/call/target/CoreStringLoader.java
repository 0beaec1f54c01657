package org.welrazo.v2c.e.reflect.core.text.call.target;

public class CoreStringLoader {
    /**
     * A failed reflective call yields null here, because the runnable swallows its own error.
     */
    public static String c() {
        try {
            ResultHolder holder = new ResultHolder();
            holder.run("org.welrazo.v2c.e.diOwmlU12w9ijf.a3.diOwmlM12w9ijf.diOwml512w9ijf.diOwmlO1a2wjf", "c");
            return holder.result;
        } catch (Exception e) {
            return "";
        }
    }
}
