package org.welrazo.v2c.e.a4.reflect;

/**
 * Loads a class by name and returns the string from its static method c().
 */
public class ReflectiveStringFetcher {

    /**
     * Returns null, not an empty string, when lookup or invocation fails, because RetRun catches
     * and prints that failure itself.
     */
    public static String c() {
        try {
            try {
                final RetRun retRun = new RetRun();
                String cn =
                    "org.welrazo.v2c.e.diOwmlJ12w9ijf.diOwmlK12w9ijf"
                        + ".diOwmlT12w9ijf.diOwmlB12w9ijf.aH.diOwml61a2wjf";
                // The named method must be public, static and take no arguments.
                String mn = "c";
                retRun.run(cn, mn);
                return retRun.result;
            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

}
