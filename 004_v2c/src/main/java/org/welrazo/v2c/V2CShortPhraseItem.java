/*
 * Holds one short phrase entry, which is either a display name, phrase text and optional mnemonic,
 * or a separator marker. toString builds the menu label from the name and mnemonic and caches it
 * in sLabel. setName and setMnemonic clear that cache, so the next toString call rebuilds the
 * label.
 */
package org.welrazo.v2c;

public class V2CShortPhraseItem {

    String sName;
    String sLabel;
    char cMnemonic;
    final String sPhrase;
    boolean bSeparator;

    static V2CShortPhraseItem createSeparator() {
        return new V2CShortPhraseItem();
    }

    static V2CShortPhraseItem createItem(String name, String phrase) {
        return createItem(name, phrase, '\0');
    }

    static V2CShortPhraseItem createItem(String name, String phrase, char mnemonic) {
        // createItem returns null instead of an item when the name or phrase is null or empty, so
        // callers must check the result.
        if (name == null || name.length() == 0
        ||  phrase == null || phrase.length() == 0)
            return null;

        phrase = V2CMiscUtil.replaceAll(phrase, "\t", "");
        phrase = V2CMiscUtil.restoreNewLine(phrase);
        // The phrase is checked again because removing tabs and restoring newlines may leave
        // nothing.
        if (phrase == null || phrase.length() == 0)
            return null;

        return new V2CShortPhraseItem(name, phrase, mnemonic);
    }

    private V2CShortPhraseItem() {
        super();
        // A separator has no name, phrase or mnemonic; toString returns a fixed label for it, and
        // getPopupString must not be called on it because sPhrase is null.
        bSeparator = true;
        sPhrase = null;
    }

    public V2CShortPhraseItem(String name, String phrase) {
        this(name, phrase, '\0');
    }

    public V2CShortPhraseItem(String name, String phrase, char mnemonic) {
        super();
        setName(name);
        sPhrase = phrase;
        setMnemonic(mnemonic);
    }

    public V2CShortPhraseItem(V2CShortPhraseItem other) {
        sName = other.sName;
        sPhrase = other.sPhrase;
        cMnemonic = other.cMnemonic;
        sLabel = other.sLabel;
    }

    void setName(String name) {
        // Tabs in the name become spaces.
        sName = V2CMiscUtil.replaceChar(name, '\t', ' ');
        sLabel = null;
    }

    String getName() {
        return sName;
    }

    void setMnemonic(char mnemonic) {
        cMnemonic = V2CSwingUtil.restrictMnemonic(mnemonic);
        sLabel = null;
    }

    char getMnemonic() {
        return cMnemonic;
    }

    String getPhrase() {
        return sPhrase;
    }

    String getPopupString() {
        // When the phrase equals the name, null is returned, since the label already shows the
        // whole phrase.
        if (sPhrase.equals(sName))
            return null;
        else
            return sPhrase;
    }

    boolean isSeparator() {
        return bSeparator;
    }

    public String toString() {
        if (bSeparator)
            return "----- 区切り線 -----";

        String s = sLabel;
        if (s == null) {
            s = sName;
            // Example: name "Hello" with mnemonic 'H' gives "Hello [H]", while mnemonic 0 gives
            // just "Hello".
            if (cMnemonic > 0)
                s += " [" + cMnemonic + "]";
            sLabel = s;
        }
        return s;
    }
}
