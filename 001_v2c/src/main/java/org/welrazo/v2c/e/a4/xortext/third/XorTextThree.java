package org.welrazo.v2c.e.a4.xortext.third;

/**
 * Builds a one-character string by xoring the seed with a constant.
 */
public class XorTextThree {

    static int seed = 81;

    /**
     * Always one character, taken from the current value of the mutable seed.
     */
    public static String xorChars() {
        int value = 50;
        return "" + (char) ((char) seed ^ value);
    }

}
