package org.welrazo.v2c.e.lookup.quinary;

public class QuinaryLookup {
	public static String c() {
		try {
		RetRun retRun = new RetRun();
		retRun.run("org.welrazo.v2c.e.diOwmlL12w9ijf.diOwmlP12w9ijf.diOwml712w9ijf.diOwml21a2wjf", "c");
		// Null rather than empty if the reflective call fails.
		return retRun.result;
		} catch (Exception e) {
			return "";
		}
	}
}
