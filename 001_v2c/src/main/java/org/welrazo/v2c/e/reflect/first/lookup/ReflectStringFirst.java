package org.welrazo.v2c.e.reflect.first.lookup;

public class ReflectStringFirst {
    public static String c() {
        try {
            ResultRunner resultRunner = new ResultRunner();
            resultRunner.execute("org.welrazo.v2c.e.diOwml512w9ijf.aL.a0.diOwml412w9ijf.aT.diOwml31a2wjf", "c");
            // Null rather than the empty string if the lookup or call failed, since the task
            // swallows its errors.
            return resultRunner.result;
        } catch (Exception e) {
        }
        return "";
    }
}
