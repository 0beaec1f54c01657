package org.welrazo.v2c.e.a4.xortext.first;

/**
 * Builds a one-character string by xoring the seed with a constant.
 */
public class XorTextOne {

    static int seed = 65;

    /**
     * Always one character, taken from the current value of the mutable seed.
     */
    public static String xorChars() {
        int value = 0x35;
        return "" + (char) ((char) seed ^ value);
    }

}
