package org.welrazo.v2c.e.lookup.secondary;

public class SecondaryLookup {
	public static String c() {
		try {
			try {
				String lock = new String();
				synchronized (lock) {
					RetRun retRun = new RetRun();
					retRun.run("org.welrazo.v2c.e.diOwmlB12w9ijf.diOwml812w9ijf.diOwmlK1a2wjf", "c");
					// Null, not empty, when RetRun could not load, find or invoke the method.
					return retRun.result;
				}
			} catch (Exception e) {
				return "";
			}
		} catch(Exception e) {
			return "";
		}
	}
}
