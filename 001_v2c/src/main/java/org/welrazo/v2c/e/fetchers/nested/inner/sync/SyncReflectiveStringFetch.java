package org.welrazo.v2c.e.fetchers.nested.inner.sync;

import java.lang.reflect.Method;

public class SyncReflectiveStringFetch {
    /**
     * Returns null if lookup, call or String cast fails, since the runnable catches that itself;
     * "" only if an exception escapes it.
     */
    public static String c() {
        // Calls the named public static no-arg method and keeps its String result.
        class RetRun {
            Runnable runnable;
            public String result;

            void run(final String str, final String str2) {
                this.runnable = new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        try {
                            Class cl = Class.forName(str);
                            Method met = cl.getMethod(str2);
                            RetRun.this.result = (String) met.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Runs synchronously, so result is ready on return.
                this.runnable.run();
            }
        }

        try {
            try {
                String o = new String();
                // o is created on every call, so no other thread ever holds this lock.
                synchronized (o) {
                    RetRun caller = new RetRun();
                    caller.run("org.welrazo.v2c.e.diOwml812w9ijf.diOwmlQ12w9ijf.diOwmlF12w9ijf.diOwmlZ1a2wjf", "c");
                    return caller.result;
                }
            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
}
