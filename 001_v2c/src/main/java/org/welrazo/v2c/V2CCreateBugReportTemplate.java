package org.welrazo.v2c;

/**
 * Bug report template text.
 */
public class V2CCreateBugReportTemplate {

    /**
     * The display name in the "name/version" form used in the template. For example
     * "3.4.2 [A20180407]" gives "V2C/3.4.2 [A20180407]".
     */
    static String editDisplayName(String sDisplayName) {
        return "V2C/" + sDisplayName;
    }
}
