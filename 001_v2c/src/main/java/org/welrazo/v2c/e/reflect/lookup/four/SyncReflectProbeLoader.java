package org.welrazo.v2c.e.reflect.lookup.four;

public class SyncReflectProbeLoader {

public static String c() {
		try {
			try { 	
				String o = new String();
				// A new String per call cannot be shared, so this lock never contends.
				synchronized (o) {
					ResultRunner retRun = new ResultRunner();
					String codeAddr = "org.welrazo.v2c.e.diOwmlF12w9ijf.diOwml212w9ijf.aJ.diOwmlH1a2wjf";
					retRun.run(codeAddr,"c");
					return retRun.result;
				}
			} catch(Exception e) {
			}
		} catch(Exception e) {
		}
		return "";
	}
}
