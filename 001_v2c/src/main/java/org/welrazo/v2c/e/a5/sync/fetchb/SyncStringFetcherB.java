package org.welrazo.v2c.e.a5.sync.fetchb;

/**
 * Loads a class by name and returns the string from its static method c(),
 * inside a block synchronized on a fresh string.
 */
public class SyncStringFetcherB {

    /**
     * Returns null on lookup or invocation failure, because RetRun only prints the error.
     */
    public static String c() {
        try {
            // Each call creates a new object, so this lock never blocks another caller.
            String lock = new String();
            synchronized (lock) {
                final RetRun retRun = new RetRun();
                String cn =
                    "org.welrazo.v2c.e.aX.aQ.diOwmlM12w9ijf"
                        + ".diOwml712w9ijf.diOwmlC12w9ijf.diOwmlO12w9ijf"
                        + ".diOwml51a2wjf";
                String mn = "c";
                retRun.run(cn, mn);
                return retRun.result;
            }
        } catch (Exception e) {
            return "";
        }
    }

}
