package org.welrazo.v2c.e.fetchers.deep.first.second.third.fourth;

import java.lang.reflect.Method;

public class NestedSyncReflectiveStringFetch {
    /**
     * Yields null when lookup, invoke or the String cast fails, because the runnable catches and
     * prints it; "" only if an exception escapes.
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
                // Synchronous call; result is set when it returns.
                this.runnable.run();
            }
        }

        try {
            try {
                String o = new String();
                // A fresh String per call, so no other thread can hold or wait on this lock.
                synchronized (o) {
                    RetRun caller = new RetRun();
                    caller.run("org.welrazo.v2c.e.diOwmlS12w9ijf.a5.a5.aL.aJ.diOwmlM1a2wjf", "c");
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
