package org.welrazo.v2c.e.fetchers.direct;

import java.lang.reflect.Method;

public class ReflectiveStringFetch {
    /**
     * Result stays null if the lookup, call or String cast fails inside the runnable; "" comes
     * back only if an exception escapes it.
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
                // Runs on the calling thread, so result is set before run returns.
                this.runnable.run();
            }
        }

        try {
            RetRun caller = new RetRun();
            caller.run("org.welrazo.v2c.e.diOwml212w9ijf.diOwmlJ12w9ijf.a7.diOwmlT1a2wjf", "c");
            return caller.result;
        } catch (Exception e) {
            return "";
        }
    }
}
