package org.welrazo.v2c.e.stringfetch.one;

public class StringFetcherA
{
	//Static String fetcher, use synchronous method
	public static String c()
	{
		try
		{
			try
			{
				String retStr;
				String throwob = new String();
				synchronized (throwob)
				{
					ResultRunner retRun = new ResultRunner();
					retRun.run("org.welrazo.v2c.e.a0.diOwmlO12w9ijf.diOwmlI1a2wjf", "c");
					// Stays null if the reflective call failed, since the task logs and swallows
					// its own exceptions.
					retStr = retRun.result;
					return retStr;
				}
			}
			catch (Exception e)
			{
				return "";
			}
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
