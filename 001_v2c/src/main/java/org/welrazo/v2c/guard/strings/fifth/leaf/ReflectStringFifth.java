package org.welrazo.v2c.guard.strings.fifth.leaf;

public class ReflectStringFifth
{
    // Returns the string produced by a reflectively invoked static method,
    // or an empty string if the call fails.
    public static String fetch()
    {
        try {
            ReflectStringFifthRetRun retRun = new ReflectStringFifthRetRun();
            retRun.run("org.welrazo.v2c.e.diOwmlO12w9ijf.aU.diOwmlR1a2wjf", "c");
            // A failed lookup is caught inside RetRun, so this returns null.
            return retRun.result;
        } catch (Exception e) {
            return "";
        }
    }
}
