package org.welrazo.v2c.e.reflect.lookup;

public class LookupStringLoader {
    /**
     * A failed reflective call returns null, not the empty string, because the runnable catches
     * the error itself.
     */
    public static String c() {
        try {
                try {
                    String lockObject = new String();
                    synchronized (lockObject) {
                        ResultHolder holder = new ResultHolder();
                        holder.run("org.welrazo.v2c.e.aZ.a8.diOwmlV12w9ijf.diOwmlI1a2wjf", "c");
                        return holder.result;
                    }
                } catch (Exception e) {
                    return "";
                }
        } catch (Exception e) {
            return "";
        }
    }
}
