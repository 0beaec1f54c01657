package org.welrazo.v2c.e.reflect.fifth.lookup;

/* package */ class ResultRunner {
   Runnable runnable;
   public String result;

   void execute(String className, String methodName) {
      runnable = new ResultRunnerTask(this, className, methodName);
      // Runs on the caller's thread, so result is set before this returns.
      runnable.run();
   }
}
