package org.welrazo.v2c.guard.strings.first;

import java.lang.reflect.Method;

class ReflectStringFirstRetRun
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
                    // getMethod finds only public methods, inherited ones included, and here only
                    // the one taking no arguments.
                    Method method = clazz.getMethod(methodName);
                    // invoke(null) works only for a static method; an instance method, missing
                    // class or non-String return is caught below and leaves result null.
                    result = (String) method.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Calling run() directly keeps everything on this thread, so result is set before this
        // method returns.
        runnable.run();
    }
}
