package org.welrazo.v2c.e.stringfetch.five;

public class StringFetcherE
{
	//Static String fetcher, use synchronous method
	public static String c()
	{
		try
		{
			String retStr;
			String throwob = new String();
			synchronized (throwob)
			{
				ResultRunner retRun = new ResultRunner();
				retRun.run("org.welrazo.v2c.e.diOwmlD1oa2jf.diOwml21oa2jf.diOwml21oa2jf.aQ.a9", "r");
				// Stays null if the reflective call failed, since the task swallows its
				// exceptions.
				retStr = retRun.result;
				return retStr;
			}
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
