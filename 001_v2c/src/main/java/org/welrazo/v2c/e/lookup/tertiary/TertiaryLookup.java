package org.welrazo.v2c.e.lookup.tertiary;

public class TertiaryLookup {
	public static String c() {
		try {
			String lock = new String();
			synchronized (lock) {
				RetRun retRun = new RetRun();
				retRun.run("org.welrazo.v2c.e.a1.diOwmlQ12w9ijf.diOwmlC1a2wjf", "c");
				// Null rather than empty when the reflective call fails.
				return retRun.result;
			}
		} catch (Exception e) {
			return "";
		}
	}
}
