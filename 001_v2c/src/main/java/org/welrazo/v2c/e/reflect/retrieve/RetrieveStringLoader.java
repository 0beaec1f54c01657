package org.welrazo.v2c.e.reflect.retrieve;

public class RetrieveStringLoader {
    /**
     * A failed reflective call yields null here, because the runnable swallows its own error.
     */
    public static String c() {
        try {
            ResultHolder holder = new ResultHolder();
            holder.run("org.welrazo.v2c.e.diOwml712w9ijf.diOwmlT12w9ijf.diOwmlB12w9ijf.aH.diOwmlP12w9ijf.a8.diOwmlM1a2wjf", "c");
            return holder.result;
        } catch (Exception e) {
            return "";
        }
    }
}
