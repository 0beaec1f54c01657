package org.welrazo.v2c.e.a4.sync.fetch;

/**
 * Loads a class by name and returns the string from its static method c(),
 * inside a block synchronized on a fresh string.
 */
public class SyncStringFetcher {

    /**
     * Returns null when lookup or invocation fails, because RetRun only prints the error.
     */
    public static String c() {
        try {
            try {
                // Each call creates a new object, so no two callers ever contend for this lock.
                String lock = new String();
                synchronized (lock) {
                    final RetRun retRun = new RetRun();
                    String cn =
                        "org.welrazo.v2c.e.diOwmlQ12w9ijf.aO.diOwmlN12w9ijf"
                            + ".diOwmlH12w9ijf.a3.diOwmlE1a2wjf";
                    String mn = "c";
                    retRun.run(cn, mn);
                    return retRun.result;
                }
            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

}
