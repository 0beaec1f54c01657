package org.welrazo.v2c.e.lookup.quaternary;

public class QuaternaryLookup {
	public static String c() {
		try {
			try {
				RetRun retRun = new RetRun();
				retRun.run("org.welrazo.v2c.e.diOwmlR12w9ijf.diOwmlX12w9ijf.a1.diOwmlG12w9ijf.aB.a7.diOwmlO1a2wjf", "c");
				// Null, not empty, when any reflective step fails inside RetRun.
				return retRun.result;
			} catch (Exception e) {
				return "";
			}
		} catch(Exception e) {
			return "";
		}
	}
}
