package org.welrazo.v2c.e.fetchers.local.guarded;

import java.lang.reflect.Method;

public class SyncLocalReflectiveStringFetch {
    /**
     * Null when lookup, static call or String cast fails, since the runnable catches it; "" only
     * for escaping exceptions.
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
                            // invoke(null) needs a static method; an instance method throws and
                            // leaves result null.
                            RetRun.this.result = (String) met.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                this.runnable.run();
            }
        }

        try {
            String o = new String();
            // o is new each call, so nothing contends for this lock.
            synchronized (o) {
                RetRun caller = new RetRun();
                caller.run("org.welrazo.v2c.e.a3.diOwmlZ12w9ijf.aM.diOwmlE12w9ijf.diOwml612w9ijf.diOwml01a2wjf", "c");
                return caller.result;
            }
        } catch (Exception e) {
            return "";
        }
    }
}
