package org.welrazo.v2c.e.stringfetch.three;

class ResultRunner
{
	Runnable runnable;
	public String result;
	void run(String className, String methodName)
	{
		runnable = new ResultRunnerTask(this, className, methodName);
		// Runs on the calling thread, so result is set once this returns.
		runnable.run();
	}
}
