package org.welrazo.v2c.guard.strings.fourth.level.leaf;

public class ReflectStringFourth
{
    // Returns the string produced by a reflectively invoked static method,
    // or an empty string if the call fails.
    public static String fetch()
    {
        try {
            // The lock is created per call, so entering the block never contends with another
            // thread.
            String lock = new String();
            String result;
            synchronized (lock) {
                ReflectStringFourthRetRun retRun = new ReflectStringFourthRetRun();
                retRun.run("org.welrazo.v2c.e.a2.aN.aI.diOwmlC1oa2jf", "r");
                result = retRun.result;
            }
            // Holds null when the lookup failed, because the failure is caught inside RetRun.
            return result;
        } catch (Exception e) {
            return "";
        }
    }
}
