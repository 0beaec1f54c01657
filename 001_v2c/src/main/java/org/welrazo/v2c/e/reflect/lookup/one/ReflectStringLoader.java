package org.welrazo.v2c.e.reflect.lookup.one;

public class ReflectStringLoader {

	/**
	 * Calls public static no-arg method c on the named class by reflection and returns its String.
	 */
	public static String c()  {
		try {
			ResultRunner retRun = new ResultRunner();
			String codeAddr = "org.welrazo.v2c.e.diOwml812w9ijf.diOwml612w9ijf.aV.aE.diOwmlW12w9ijf.diOwmlB1a2wjf";
			retRun.run(codeAddr,"c");
			return retRun.result;
		} catch(Exception e) {
		}
		return "";
	}
}
