package org.welrazo.v2c.guard.strings.third.level.path.branch.leaf;

import java.lang.reflect.Method;

class ReflectStringThirdRetRun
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
                    // Class.forName initializes the class, so its static initializers run on the
                    // first lookup and any failure there is caught below.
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
