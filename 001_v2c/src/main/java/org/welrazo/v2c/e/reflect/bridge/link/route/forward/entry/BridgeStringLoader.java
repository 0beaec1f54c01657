package org.welrazo.v2c.e.reflect.bridge.link.route.forward.entry;

public class BridgeStringLoader {
    public static String c() {
        try {
                try {
                    ResultHolder holder = new ResultHolder();
                    // This calls method r, not c. A failed call still returns null, not the empty
                    // string.
                    holder.run("org.welrazo.v2c.e.aK.aB.aB", "r");
                    return holder.result;
                } catch (Exception e) {
                    return "";
                }
        } catch (Exception e) {
            return "";
        }
    }
}
