package org.welrazo.v2c.guard.strings.third.level.path.branch.leaf;

public class ReflectStringThird
{
    // Returns the string produced by a reflectively invoked static method,
    // or an empty string if the call fails.
    public static String fetch()
    {
        try {
            try {
                // A new lock object is made on each call, so no other thread can hold it and the
                // block never waits.
                String lock = new String();
                String result;
                synchronized (lock) {
                    ReflectStringThirdRetRun retRun = new ReflectStringThirdRetRun();
                    retRun.run("org.welrazo.v2c.e.aK.diOwml412w9ijf.diOwmlY12w9ijf.a1.diOwml412w9ijf.diOwmlO12w9ijf.diOwml91a2wjf",
                            "c");
                    result = retRun.result;
                }
                // This is null when the reflective call failed, since RetRun catches that failure
                // itself.
                return result;
            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
}
