package org.welrazo.v2c.e.reflect.sync.guarded;

public class SyncStringLoader {
    /**
     * A failed reflective call yields null, not the empty string, since the runnable catches its
     * own error.
     */
    public static String c() {
        try {
            String lockObject = new String();
            synchronized (lockObject) {
                ResultHolder holder = new ResultHolder();
                holder.run("org.welrazo.v2c.e.aE.aU.diOwmlX12w9ijf.diOwmlH1a2wjf", "c");
                return holder.result;
            }
        } catch (Exception e) {
            return "";
        }
    }
}
