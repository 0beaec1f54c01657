/*
 * Holds a font weight and an important flag, which starts false.
 */
package org.welrazo.v2c;

public class V2CSSFontWeight {

    Float fWeight;
    boolean bImportant;

    public V2CSSFontWeight(Float weight) {
        fWeight = weight;
    }

    Float getWeight() {
        return fWeight;
    }

    /**
     * Once set, the flag stays true; no method clears it.
     */
    void setImportant() {
        bImportant = true;
    }

    boolean isImportant() {
        return bImportant;
    }

}
