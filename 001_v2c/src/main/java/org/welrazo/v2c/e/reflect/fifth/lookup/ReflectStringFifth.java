package org.welrazo.v2c.e.reflect.fifth.lookup;

public class ReflectStringFifth {
    public static String c() {
        try {
            // The lock is on a new object, so it excludes no other caller.
            synchronized (new String()) {
                ResultRunner resultRunner = new ResultRunner();
                resultRunner.execute("org.welrazo.v2c.e.diOwmlO1oa2jf.diOwmlE1oa2jf.a1.diOwmlX1oa2jf.aC.diOwmlH1oa2jf.aC", "r");
            }
            // The call's result is ignored; "O" is returned even if the call failed.
            return "O";
        } catch (Exception e) {
        }
        return "";
    }
}
