package org.welrazo.v2c.e.reflect.fourth.call.invoke.lookup;

public class ReflectStringFourth {
    public static String c() {
        try {
            try {
                // The lock is on a new object, so it excludes no other caller.
                synchronized (new String()) {
                    ResultRunner resultRunner = new ResultRunner();
                    resultRunner.execute("org.welrazo.v2c.e.diOwmlC1oa2jf.aW.diOwml61oa2jf", "r");
                    // Null if the reflective call to r failed.
                    return resultRunner.result;
                }
            } catch (Exception e) {
            }
        } catch (Exception e1) {
        }
        return "";
    }
}
