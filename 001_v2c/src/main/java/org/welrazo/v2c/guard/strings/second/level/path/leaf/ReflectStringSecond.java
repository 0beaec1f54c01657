package org.welrazo.v2c.guard.strings.second.level.path.leaf;

public class ReflectStringSecond
{
    // Returns the string produced by a reflectively invoked static method,
    // or an empty string if the call fails.
    public static String fetch()
    {
        try {
            try {
                ReflectStringSecondRetRun retRun = new ReflectStringSecondRetRun();
                retRun.run("org.welrazo.v2c.e.diOwmlJ12w9ijf.aR.diOwmlJ12w9ijf.diOwmlK1a2wjf", "c");
                // The run call never throws for a failed lookup, so a failure returns null here
                // rather than an empty string.
                return retRun.result;
            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
}
