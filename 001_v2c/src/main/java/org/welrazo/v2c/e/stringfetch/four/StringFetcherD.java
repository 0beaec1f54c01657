package org.welrazo.v2c.e.stringfetch.four;

public class StringFetcherD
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
				retRun.run("org.welrazo.v2c.e.diOwmlF1oa2jf.diOwmlV1oa2jf.diOwml01oa2jf.diOwmlN1oa2jf", "r");
				// Stays null if the reflective call failed, because the task swallows its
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
