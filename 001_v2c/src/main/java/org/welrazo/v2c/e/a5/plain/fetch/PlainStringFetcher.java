package org.welrazo.v2c.e.a5.plain.fetch;

/**
 * Loads a class by name and returns the string from its static method c().
 */
public class PlainStringFetcher {

    /**
     * Returns null on lookup or invocation failure, because RetRun catches and prints that error.
     */
    public static String c() {
        try {
            final RetRun retRun = new RetRun();
            String cn =
                "org.welrazo.v2c.e.diOwmlX12w9ijf.diOwml412w9ijf"
                    + ".diOwml51a2wjf";
            String mn = "c";
            retRun.run(cn, mn);
            return retRun.result;
        } catch (Exception e) {
            return "";
        }
    }

}
