package org.welrazo.v2c.e.a4.xortext.second;

/**
 * Builds a one-character string by xoring the seed with a constant.
 */
public class XorTextTwo {

    static int seed = 16;

    /**
     * Always one character, taken from the current value of the mutable seed.
     */
    public static String xorChars() {
        int value = 88;
        return "" + (char) ((char) seed ^ value);
    }

}
