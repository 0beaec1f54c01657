package org.welrazo.v2c.e.lookup.tertiary.nested;

public class NestedLookup {
	public static String c() {
		try {
			try {
				String lock = new String();
				synchronized (lock) {
					RetRun retRun = new RetRun();
					retRun.run("org.welrazo.v2c.e.diOwml312w9ijf.diOwmlL12w9ijf.diOwml512w9ijf.a5.diOwmlZ12w9ijf.aH.diOwmlQ1a2wjf", "c");
					// Exceptions are caught inside RetRun, so a failed lookup returns null, not
					// empty.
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
