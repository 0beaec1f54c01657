package org.welrazo.v2c.e.a4.xortext.fourth;

/**
 * Builds a one-character string by xoring the seed with a constant.
 */
public class XorTextFour {

    static int seed = 19;

    /**
     * Always one character, taken from the current value of the mutable seed.
     */
    public static String xorChars() {
        int value = 80;
        return "" + (char) ((char) seed ^ value);
    }

}
