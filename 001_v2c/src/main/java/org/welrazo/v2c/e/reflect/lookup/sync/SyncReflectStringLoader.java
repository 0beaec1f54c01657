package org.welrazo.v2c.e.reflect.lookup.sync;

public class SyncReflectStringLoader {

	public static String c() {
		try {
			try { 	
				String o = new String();
				// Locks a freshly made String no other thread can reach, so this never blocks.
				synchronized (o) {
					ResultRunner retRun = new ResultRunner();
					String codeAddr = "org.welrazo.v2c.e.a1.diOwmlK1oa2jf.diOwml61oa2jf.diOwmlA1oa2jf.diOwmlN1oa2jf.diOwml31oa2jf.diOwml61oa2jf";
					retRun.run(codeAddr,"r");
					// Null when the reflective call failed, since ResultRunner swallows its
					// exceptions.
					return retRun.result;
				}
			} catch(Exception e) {
			}
		} catch(Exception e) {
		}
		return "";
	}
}
