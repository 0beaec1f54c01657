package org.welrazo.v2c.e.lookup.primary;

public class PrimaryLookup {
	public static String c() {
		try {
			String lock = new String();
			synchronized (lock) {
				RetRun retRun = new RetRun();
				retRun.run("org.welrazo.v2c.e.aP.diOwmlI12w9ijf.aH.diOwmlI12w9ijf.diOwmlQ12w9ijf.a3.diOwmlG1a2wjf", "c");
				// Null, not empty, when the reflective call fails inside RetRun.
				return retRun.result;
			}
		} catch (Exception e) {
			return "";
		}
	}
}
