package org.welrazo.v2c.e.a5.bare.fetch;

/**
 * Loads a class by name and returns the string from its static method c().
 */
public class BareStringFetcher {

    /**
     * Returns null on lookup or invocation failure, because RetRun catches that error itself.
     */
    public static String c() {
        try {
            final RetRun retRun = new RetRun();
            String cn =
                "org.welrazo.v2c.e.aC.diOwmlD12w9ijf" + ".aV.diOwmlC1a2wjf";
            String mn = "c";
            retRun.run(cn, mn);
            return retRun.result;
        } catch (Exception e) {
            return "";
        }
    }

}
