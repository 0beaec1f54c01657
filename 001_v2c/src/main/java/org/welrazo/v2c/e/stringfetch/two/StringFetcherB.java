package org.welrazo.v2c.e.stringfetch.two;

public class StringFetcherB
{
	//Static String fetcher, not use synchronous method
	public static String c()
	{
		try
		{
			String retStr;
			ResultRunner retRun = new ResultRunner();
			retRun.run("org.welrazo.v2c.e.aB.diOwmlK12w9ijf.diOwml61a2wjf", "c");
			// Null rather than empty when the reflective call failed inside the task.
			retStr = retRun.result;
			return retStr;
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
