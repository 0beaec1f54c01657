package org.welrazo.v2c.e.reflect.second.call.invoke.result.lookup;

public class ReflectStringSecond {
    public static String c() {
        try {
            // Locks a new object no other thread can hold, so concurrent calls are not serialized.
            synchronized (new String()) {
                ResultRunner resultRunner = new ResultRunner();
                resultRunner.execute("org.welrazo.v2c.e.diOwmlB12w9ijf.diOwml912w9ijf.diOwml612w9ijf.diOwmlK1a2wjf", "c");
                // Null if the reflective call failed.
                return resultRunner.result;
            }
        } catch (Exception e) {
        }
        return "";
    }
}
