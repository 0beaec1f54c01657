package org.welrazo.v2c.guard.strings.fifth.leaf;

import java.lang.reflect.Method;

class ReflectStringFifthRetRun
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
                    // An exception thrown by the invoked method itself arrives wrapped, is printed
                    // below, and result is left null.
                    result = (String) method.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        runnable.run();
    }
}
