package org.welrazo.v2c.e.stringfetch.three;

public class StringFetcherC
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
					retRun.run("org.welrazo.v2c.e.aG.diOwmlS1oa2jf.diOwml91oa2jf.diOwmlK1oa2jf.aU.diOwml21oa2jf", "r");
					// Stays null if the reflective call failed, because the task logs and swallows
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
