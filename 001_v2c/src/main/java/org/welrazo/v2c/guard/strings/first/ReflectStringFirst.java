package org.welrazo.v2c.guard.strings.first;

public class ReflectStringFirst
{
    // Returns the string produced by a reflectively invoked static method,
    // or an empty string if the call fails.
    public static String fetch()
    {
        try {
            try {
                ReflectStringFirstRetRun retRun = new ReflectStringFirstRetRun();
                retRun.run("org.welrazo.v2c.e.aA.diOwml112w9ijf.diOwml012w9ijf.diOwmlK1a2wjf", "c");
                // If the reflective call fails, RetRun has already caught it, so result is still
                // null and null is returned.
                return retRun.result;
            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
}
