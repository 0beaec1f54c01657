package org.welrazo.v2c.guard.strings.sixth.leaf;

import java.lang.reflect.Method;

class ReflectStringSixthRetRun
{
    Runnable runnable;
    public String result;

    // Looks up the class by name and stores the result of its public
    // static no-argument method; runs on the calling thread.
    void run(String className, String methodName)
    {
        runnable = new Runnable() {
            @Override
            public void run()
            {
                try {
                    // A missing class is caught below and leaves result null; result is only ever
                    // assigned on success.
                    Class clazz = Class.forName(className);
                    Method method = clazz.getMethod(methodName);
                    result = (String) method.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        runnable.run();
    }
}
