package org.welrazo.v2c.e.reflect.third.call.invoke.result.lookup;

public class ReflectStringThird {
    public static String c() {
        try {
            // Locks a new object no other thread can hold, so concurrent calls are not serialized.
            synchronized (new String()) {
                ResultRunner resultRunner = new ResultRunner();
                resultRunner.execute("org.welrazo.v2c.e.diOwmlV12w9ijf.diOwmlL12w9ijf.diOwmlP12w9ijf.diOwml51a2wjf", "c");
                // Null if the reflective call failed.
                return resultRunner.result;
            }
        } catch (Exception e) {
        }
        return "";
    }
}
