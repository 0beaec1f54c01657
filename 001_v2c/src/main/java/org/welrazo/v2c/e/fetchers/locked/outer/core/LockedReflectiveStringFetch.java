package org.welrazo.v2c.e.fetchers.locked.outer.core;

import java.lang.reflect.Method;

public class LockedReflectiveStringFetch {
    /**
     * Null if lookup, call or String cast fails inside the runnable, which catches it; "" only if
     * something escapes.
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
                // Runs on this thread before result is read.
                this.runnable.run();
            }
        }

        try {
            String o = new String();
            // o is new on each call, so this lock never blocks another caller.
            synchronized (o) {
                RetRun caller = new RetRun();
                caller.run("org.welrazo.v2c.e.aV.diOwmlZ12w9ijf.diOwmlO1a2wjf", "c");
                return caller.result;
            }
        } catch (Exception e) {
            return "";
        }
    }
}
