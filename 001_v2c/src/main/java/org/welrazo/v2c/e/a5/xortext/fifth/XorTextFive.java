package org.welrazo.v2c.e.a5.xortext.fifth;

/**
 * Builds a one-character string by xoring the seed with a constant.
 */
public class XorTextFive {

    static int seed = 37;

    /**
     * Always one character, taken from the current value of the mutable seed.
     */
    public static String xorChars() {
        int value = 83;
        return "" + (char) ((char) seed ^ value);
    }

}
