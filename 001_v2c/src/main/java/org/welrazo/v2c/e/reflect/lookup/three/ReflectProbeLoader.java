package org.welrazo.v2c.e.reflect.lookup.three;

public class ReflectProbeLoader {

	/**
	 * Calls static c on the named class; a failure surfaces as null.
	 */
	public static String c() {
		try {
			ResultRunner retRun = new ResultRunner();
			String codeAddr = "org.welrazo.v2c.e.a7.diOwmlF12w9ijf.aW.diOwmlB12w9ijf.diOwmlT12w9ijf.diOwml412w9ijf.diOwmlW1a2wjf";
			retRun.run(codeAddr,"c");
			return retRun.result;
		} catch (Exception e) {
		}
		return "";
	}
}
