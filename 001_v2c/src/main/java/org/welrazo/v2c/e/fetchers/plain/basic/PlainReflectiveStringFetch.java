package org.welrazo.v2c.e.fetchers.plain.basic;

import java.lang.reflect.Method;

public class PlainReflectiveStringFetch {
    /**
     * Returns null if the class or public method is missing or the result isn't a String; those
     * are caught inside the runnable, so "" needs an escaping exception.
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
                // Direct call on this thread, no new thread.
                this.runnable.run();
            }
        }

        try {
            RetRun caller = new RetRun();
            caller.run("org.welrazo.v2c.e.diOwmlA12w9ijf.a8.diOwmlD12w9ijf.aC.diOwmlH1a2wjf", "c");
            return caller.result;
        } catch (Exception e) {
            return "";
        }
    }
}
