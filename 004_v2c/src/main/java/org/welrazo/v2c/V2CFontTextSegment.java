/*
 * Header text segment with the fixed kind 8388608 plus a subtype: the stop constructor stores the
 * negated value, one stores a color directly, and subtype 6 takes its color from a color attribute
 * in an element string.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CFontTextSegment extends 
V2CHeaderTextSegment {
    public V2CFontTextSegment(int type, short stop) {
	super(type, 8388608);
	nSubType = (short)-stop;
    }
    public V2CFontTextSegment(int type, short button, Color color) {
	super(type, 8388608);
	nSubType = button;
	cColor = color;
    }
    public V2CFontTextSegment(int type, short button, String str) {
	super(type, 8388608);
	nSubType = button;
	if (nSubType == 6) {
	    parseFontElements(str);
	}
    }
    void parseFontElements(String elements) {
	Matcher mtColorElement = pColorElement.matcher(elements);
	if (!mtColorElement.find()) return;
	cColor = V2CSwingUtil.parseColorString(mtColorElement.group(1));
	if (cColor == null) {
	    System.out.println("couldn't parse " + mtColorElement.group(1));
	}
    }
    /**
     * Matches color=value only as a whole whitespace-delimited attribute, quotes optional; group 1
     * allows word characters and #. Without a match cColor keeps its prior value, and a failed
     * parse prints the raw value.
     */
    static final Pattern pColorElement =
	Pattern.compile("(?:^|\\s)color=\"?([\\w#]+)\"?(?:\\s|$)",
			Pattern.CASE_INSENSITIVE);
}
