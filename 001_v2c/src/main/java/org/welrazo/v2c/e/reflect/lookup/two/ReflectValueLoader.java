package org.welrazo.v2c.e.reflect.lookup.two;

public class ReflectValueLoader {
	
	/**
	 * Returns what static method r of the named class yields, else null.
	 */
	public static String c()  {
		try { 
			ResultRunner retRun = new ResultRunner();
			String codeAddr = "org.welrazo.v2c.e.diOwmlV1oa2jf.diOwmlX1oa2jf.aI.diOwmlP1oa2jf.aL.aW";
			retRun.run(codeAddr, "r");
			return retRun.result;
		} catch(Exception e) {
		}
		return "";
	}
}
