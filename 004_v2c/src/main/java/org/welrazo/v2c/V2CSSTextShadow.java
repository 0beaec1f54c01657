/*
 * Parses a CSS text-shadow value made of two offsets and an optional color, and resolves the
 * offsets to pixels against a style sheet. duplicate copies the parsed offsets and color into a
 * new instance and computes its pixel offsets for the given sheet.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CSSTextShadow {

    private V2CSSTextShadow(V2CSSDistance xOffset,
			   V2CSSDistance yOffset,
			   V2CSSColor color) {
	ssdXOffset = xOffset;
	ssdYOffset = yOffset;
	// A missing color defaults to black.
	cColor = (color != null) ? color.getColor() : Color.black;
    }

    private V2CSSTextShadow(V2CSSTextShadow src) {
	ssdXOffset = src.ssdXOffset;
	ssdYOffset = src.ssdYOffset;
	cColor = src.cColor;
    }

    void calcOffsets(V2CStyleSheet ssh) {
	nXOffset = (int)ssh.getValue(ssdXOffset);
	nYOffset = (int)ssh.getValue(ssdYOffset);
    }

    V2CSSTextShadow duplicate(V2CStyleSheet ssh) {
	V2CSSTextShadow shadow = new V2CSSTextShadow(this);
	shadow.calcOffsets(ssh);
	return shadow;
    }

    final V2CSSDistance ssdXOffset, ssdYOffset;
    final Color cColor;
    int nXOffset, nYOffset;

    private static final Pattern
    pLength = Pattern.compile("(-?\\d+[\\w.]+|0)(?:\\s+|$)");

    static V2CSSTextShadow parse(String s) {
	Matcher m = pLength.matcher(s);
	V2CSSDistance[] ssd = new V2CSSDistance[2];
	int i = 0, j = 0;
	while (j < 2) {
	    // Each token must start exactly where the previous one ended. For "2px 3px red", the
	    // offsets are 2px and 3px, and "red" goes to parseColor.
	    if (!m.find(i) || m.start() != i) return null;
	    i = m.end();
	    // Uses the default flags, so negative values are allowed but percentages and keywords are
	    // not.
	    V2CSSDistance sd = V2CSSDistance.parse(m.group(1));
	    if (sd == null) return null;
	    ssd[j++] = sd;
	}
	if (j != 2) return null;
	V2CSSColor scolor;
	if (i < s.length())
	    scolor = V2CSSColor.parseColor(s.substring(i));
	else
	    scolor = null;
	return new V2CSSTextShadow(ssd[0], ssd[1], scolor);
    }
}
