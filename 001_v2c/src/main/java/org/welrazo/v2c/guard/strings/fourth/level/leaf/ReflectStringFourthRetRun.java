package org.welrazo.v2c.guard.strings.fourth.level.leaf;

import java.lang.reflect.Method;

class ReflectStringFourthRetRun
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
                    Class clazz = Class.forName(className);
                    Method method = clazz.getMethod(methodName);
                    // The cast throws ClassCastException for a non-String return value; it is
                    // caught below, and result stays null.
                    result = (String) method.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        runnable.run();
    }
}
