package org.welrazo.v2c.guard.strings.sixth.leaf;

public class ReflectStringSixth
{
    // Returns the string produced by a reflectively invoked static method,
    // or an empty string if the call fails.
    public static String fetch()
    {
        try {
            ReflectStringSixthRetRun retRun = new ReflectStringSixthRetRun();
            retRun.run("org.welrazo.v2c.e.aE.diOwmlC12w9ijf.diOwml412w9ijf.diOwmlP12w9ijf.diOwmlG12w9ijf.diOwml81a2wjf",
                    "c");
            // Returns null, not an empty string, when the reflective call fails inside RetRun.
            return retRun.result;
        } catch (Exception e) {
            return "";
        }
    }
}
