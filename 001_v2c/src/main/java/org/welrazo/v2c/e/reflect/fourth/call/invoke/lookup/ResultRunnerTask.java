package org.welrazo.v2c.e.reflect.fourth.call.invoke.lookup;

import java.lang.reflect.Method;

/* package */ class ResultRunnerTask implements Runnable {
   private final String className;
   private final String methodName;
   final ResultRunner runner;

   ResultRunnerTask(ResultRunner runner, String className, String methodName) {
      this.runner = runner;
      this.className = className;
      this.methodName = methodName;
   }

   // Calls the named static no-argument method and stores its String result in the runner.
   public void run() {
      try {
         Class<?> targetClass = Class.forName(className);
         // Only public methods are found; a non-static method or a non-String return fails here.
         Method method = targetClass.getMethod(methodName);
         runner.result = (String)method.invoke(null);
      } catch (Exception e) {
         // On any failure the runner's result keeps its previous value, null for a new runner.
         e.printStackTrace();
      }
   }
}
