/*
 * One entry in the quick image save destination list: either a separator or a named target folder
 * with an optional mnemonic. createEntry returns null when the name or path is null or empty.
 * Otherwise it resolves the path through parseV2CRelativePath and builds the entry from the
 * resulting File. bOK records whether that folder is absolute. toString builds the display label
 * on demand and caches it in sLabel, and setName and setMnemonic clear that cache.
 */
package org.welrazo.v2c;

import java.io.File;

/**
    クイック画像セーブの保存先のエントリ。
 */
public class V2CQuickImageSaveEntry
{
    String  sName;
    String  sLabel;
    char    cMnemonic;
    final File    fFolder;
    final boolean bOK;
    boolean bSeparator;

    /**
     * A separator has no folder and is never OK.
     */
    static V2CQuickImageSaveEntry createSeparator()
    {
        return new V2CQuickImageSaveEntry();
    }

    /** 名前と保存先のパスからエントリを構築するfactoryメソッド。 */
    static V2CQuickImageSaveEntry createEntry(String sString,String sCharset)
    {
        return createEntry(sString,sCharset,(char)0);
    }

    static V2CQuickImageSaveEntry createEntry(
        String sString, String sCharset, char cMnemonic)
    {
        if (sString == null || sString.length() == 0
            || sCharset == null || sCharset.length() == 0)
        {
            return null;
        }

        // The second argument is treated as the folder path, not as a character set.
        sCharset = V2CLocalFileHandler.parseV2CRelativePath(sCharset);

        File fCharset = new File(sCharset);
        return new V2CQuickImageSaveEntry(sString,fCharset,cMnemonic);
    }

    private V2CQuickImageSaveEntry()
    {
        fFolder = null;
        bOK = false;
        bSeparator = true;
    }

    public V2CQuickImageSaveEntry(String sName,File fFolder)
    {
        this(sName,fFolder,(char)0);
    }

    public V2CQuickImageSaveEntry(String sName,File fFolder,char cMnemonic)
    {
        setName(sName);
        this.fFolder = fFolder;
        // A path that stays relative after resolution produces an entry with isOK false.
        bOK = fFolder.isAbsolute();
        setMnemonic(cMnemonic);
    }

    /**
     * The copy shares the same File reference as the source.
     */
    public V2CQuickImageSaveEntry(V2CQuickImageSaveEntry ent)
    {
        this.sName = ent.sName;
        this.fFolder = ent.fFolder;
        this.cMnemonic = ent.cMnemonic;
        this.sLabel = ent.sLabel;
        this.bOK = ent.bOK;
    }

    void setName(String str) {
        // Tabs in the name become spaces.
        sName = V2CMiscUtil.replaceChar(str,'\t',' ');
        sLabel = null;
    }

    String getName() {
        return sName;
    }

    void setMnemonic(char c) {
        cMnemonic = V2CSwingUtil.restrictMnemonic(c);
        sLabel = null;
    }

    char getMnemonic() {
        return cMnemonic;
    }

    File getFolder() {
        return fFolder;
    }

    boolean isOK() {
        return bOK;
    }

    boolean isSeparator() {
        return bSeparator;
    }

    String getToolTipText() {
        return fFolder != null ? fFolder.getAbsolutePath() : null;
    }

    public String toString()
    {
        if (bSeparator) {
            return "----- 区切り線 -----";
        }

        String sLabel = this.sLabel;
        if (sLabel == null) {
            sLabel = sName;
            // A zero mnemonic means none. Name "Pics" with mnemonic 'P' gives the label "Pics
            // [P]".
            if (cMnemonic > 0) {
                sLabel += (" [" + cMnemonic + "]");
            }
            this.sLabel = sLabel;
        }
        return sLabel;
    }
}
