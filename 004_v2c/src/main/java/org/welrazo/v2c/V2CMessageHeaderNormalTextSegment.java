/*
 * A header text segment whose text is shown or hidden depending on which fields a response item
 * has. It keeps two independent sets of conditions. The setIf* methods record boolean flags and,
 * through setSingleIf, a code in nSingleIf that getTextToDraw switches on. setClassFlags and
 * setIFRTBIMG set the *2 flags that checkDraw tests. getTextToDraw requires every setIf* condition
 * to hold, whereas checkDraw passes as soon as any one flagged field is present. Flags are only
 * ever set, never cleared, so conditions accumulate.
 */
package org.welrazo.v2c;

/**
 * ID等の有無で表示を切り替えるMessageHeaderのテキストセグメント
 */
public class V2CMessageHeaderNormalTextSegment extends V2CHeaderTextSegment {
    // シングルif
    private static final int IF_NONE        = 0;
    private static final int IF_FALSE       = 1;
    private static final int IF_REFCOUNT    = 2;
    private static final int IF_STOCK       = 3;
    private static final int IF_ID          = 4;
    private static final int IF_IDNUM       = 5;
    private static final int IF_POSTDEVICE  = 6;
    private static final int IF_PROFILE     = 7;
    private static final int IF_YUTAI       = 8;
    private static final int IF_AUX         = 9;
    private static final int IF_NAME        = 10;
    private static final int IF_INREPLYTO   = 11;
    private static final int IF_RETWEETEDBY = 12;
    private static final int IF_SOURCE      = 13;
    private static final int IF_PLACE       = 14;
    private static final int IF_CONTRIBUTORS = 15;
    private static final int IF_MULTIPLE    = 16;
    /**
     * Stays IF_NONE until a condition is set; a second condition turns it into IF_MULTIPLE, which
     * makes getTextToDraw test the boolean flags below instead of a single case.
     */
    int nSingleIf; // IF_*のいずれか
    // マルチif
    boolean bIfFalse;
    boolean bIfRefCount;
    boolean bIfStock;
    boolean bIfID;
    boolean bIfIDNum;
    boolean bIfPostDevice;
    boolean bIfProfile;
    boolean bIfYutai;
    boolean bIfAux;
    boolean bIfName;
    boolean bIfInReplyTo;
    boolean bIfRetweetedBy;
    boolean bIfSource;
    boolean bIfPlace;
    boolean bIfContributors;
    /**
     * Becomes true on the first setIf* call other than setIfFalse; setSingleIf uses it to tell the
     * first condition from later ones.
     */
    boolean bIfSomething;
    // クラス指定による条件
    boolean bIfRefCount2;
    boolean bIfStock2;
    boolean bIfID2;
    boolean bIfAux2;
    boolean bIfBe2;
    boolean bIfName2;
    boolean bIfSource2;
    boolean bIfPlace2;
    boolean bIfInReplyTo2;
    boolean bIfRetweetedBy2;
    boolean bIfContributors2;
    boolean bIfSomething2;

    public V2CMessageHeaderNormalTextSegment(V2CSSFont[] vFonts) {
        super(null, 33554432, false, vFonts, null,
              false, // SpaceFix
              null);
    }

    public V2CMessageHeaderNormalTextSegment(V2CSSFont[] vFonts, V2CSSColor vColor,
                                       boolean bBold, V2CSSColor vBGColor)
    {
        super(4194304, vFonts, vColor, bBold, vBGColor);
    }

    public V2CMessageHeaderNormalTextSegment
        (String sText, V2CSSFont[] vFonts, V2CSSColor vColor,
         boolean bBold, V2CSSColor vBGColor)
    {
        super(sText, 1, false, vFonts, vColor, bBold, vBGColor);
    }

    /**
     * Example: setIfID alone gives IF_ID; setIfID followed by setIfName gives IF_MULTIPLE, with
     * bIfID and bIfName both true.
     */
    private void setSingleIf(int nNewSingleIf) {
        if (bIfSomething)
            nSingleIf = IF_MULTIPLE;
        else {
            bIfSomething = true;
            nSingleIf = nNewSingleIf;
        }
    }

    void setIfFalse() {
        // Sets the code directly without touching bIfSomething, so any later setIf* call replaces
        // IF_FALSE with a single code or IF_MULTIPLE. The text is therefore hidden unconditionally
        // only when no condition is set after this call.
        bIfFalse = true;
        nSingleIf = IF_FALSE;
    }

    void setIfRefCount() {
        bIfRefCount = true;
        setSingleIf(IF_REFCOUNT);
    }

    boolean getIfRefCount() {
        return bIfRefCount;
    }

    void setIfStock() {
        bIfStock = true;
        setSingleIf(IF_STOCK);
    }

    void setIfID() {
        bIfID = true;
        setSingleIf(IF_ID);
    }

    void setIfIDNum() {
        bIfIDNum = true;
        setSingleIf(IF_IDNUM);
    }

    void setIfPostDevice() {
        bIfPostDevice = true;
        setSingleIf(IF_POSTDEVICE);
    }

    void setIfProfile() {
        bIfProfile = true;
        setSingleIf(IF_PROFILE);
    }

    void setIfYutai() {
        bIfYutai = true;
        setSingleIf(IF_YUTAI);
    }

    void setIfAux() {
        bIfAux = true;
        setSingleIf(IF_AUX);
    }

    void setIfName() {
        bIfName = true;
        setSingleIf(IF_NAME);
    }

    void setIfInReplyTo() {
        bIfInReplyTo = true;
        setSingleIf(IF_INREPLYTO);
    }

    void setIfRetweetedBy() {
        bIfRetweetedBy = true;
        setSingleIf(IF_RETWEETEDBY);
    }

    void setIfSource() {
        bIfSource = true;
        setSingleIf(IF_SOURCE);
    }

    void setIfPlace() {
        bIfPlace = true;
        setSingleIf(IF_PLACE);
    }

    void setIfContributors() {
        bIfContributors = true;
        setSingleIf(IF_CONTRIBUTORS);
    }

    /**
     * Has the same effect as the ".rtb" class in setClassFlags.
     */
    void setIFRTBIMG() {
        bIfRetweetedBy2 = true;
        bIfSomething2 = true;
    }

    /** クラス名から表示条件を設定 */
    void setClassFlags(String[] sClasses) {
        // Names not listed below are ignored, and bIfSomething2 is set only if at least one name
        // matched, so an array of unknown names leaves checkDraw always true. A null array throws
        // NullPointerException.
        boolean bSomething = false;
        for (int i = 0; i < sClasses.length; ++i) {
            String sClass = sClasses[i];
            if (sClass.equals(".refcount")) {
                bIfRefCount2 = true;
                bSomething = true;
            } else if (sClass.equals(".id")) {
                bIfID2 = true;
                bSomething = true;
            } else if (sClass.equals(".stock")) {
                bIfStock2 = true;
                bSomething = true;
            } else if (sClass.equals(".aux")) {
                bIfAux2 = true;
                bSomething = true;
            } else if (sClass.equals(".be")) {
                bIfBe2 = true;
                bSomething = true;
            } else if (sClass.equals(".source")) {
                bIfSource2 = true;
                bSomething = true;
            } else if (sClass.equals(".place")) {
                bIfPlace2 = true;
                bSomething = true;
            } else if (sClass.equals(".name")) {
                bIfName2 = true;
                bSomething = true;
            } else if (sClass.equals(".irt")) {
                bIfInReplyTo2 = true;
                bSomething = true;
            } else if (sClass.equals(".rtb")) {
                bIfRetweetedBy2 = true;
                bSomething = true;
            } else if (sClass.equals(".contributors")) {
                bIfContributors2 = true;
                bSomething = true;
            }
        }
        if (bSomething) bIfSomething2 = true;
    }

    boolean checkDraw(V2CResItem vItem) {
        // Returns false only when class conditions exist, the item is non-null and none of the
        // flagged fields is present. Example: with ".id" and ".aux", an item that has an aux
        // string but no ID is still drawn. The name test also honors bIfName, which is set by
        // setIfName.
        if (bIfSomething2 && vItem != null &&
            !(bIfRefCount2 && V2CThreadStyle.getShowRefCount() && vItem.getRefCount() > 0) &&
            !(bIfStock2 && vItem.getStockString() != null) &&
            !(bIfID2 && vItem.getID() != null) &&
            !(bIfAux2 && vItem.getAuxString() != null) &&
            !(bIfBe2 && (vItem.getBePoint() != null || vItem.getYutai() != null)) &&
            !(bIfSource2 && vItem.getSource() != null) &&
            !(bIfPlace2 && vItem.getPlaceName() != null) &&
            !(bIfName2 && vItem.getName() != null) &&
            !(bIfName && vItem.getName() != null) &&
            !(bIfInReplyTo2 && vItem.getInReplyToName() != null) &&
            !(bIfRetweetedBy2 && vItem.getRetweetName() != null) &&
            !(bIfContributors2 && vItem.getContributorName() != null)
            )
        {
            return false;
        }
        return true;
    }

    CharSequence getTextToDraw(V2CResItem vItem, V2CThreadItem vThreadItem) {
        boolean bDraw = true;
        // IF_NONE skips every case with bDraw still true, so a segment without conditions always
        // returns its text. Every code other than IF_NONE and IF_FALSE dereferences vItem, so
        // vItem must be non-null then.
        switch (nSingleIf) {
        case IF_FALSE:
            return null;
        case IF_REFCOUNT:
            bDraw = V2CThreadStyle.getShowRefCount() && vItem.getRefCount() > 0;
            break;
        case IF_STOCK:
            bDraw = vItem.getStockString() != null;
            break;
        case IF_ID:
            bDraw = vItem.getID() != null;
            break;
        case IF_IDNUM:
            bDraw = V2CThreadStyle.getShowIDNum() && vItem.hasIDNum();
            break;
        case IF_POSTDEVICE:
            bDraw = vItem.getPostDeviceToDraw() != null;
            break;
        case IF_PROFILE:
            bDraw = vItem.getBePoint() != null;
            break;
        case IF_YUTAI:
            bDraw = vItem.getYutai() != null;
            break;
        case IF_AUX:
            bDraw = vItem.getAuxString() != null;
            break;
        case IF_NAME:
            bDraw = vItem.getName() != null;
            break;
        case IF_INREPLYTO:
            bDraw = vItem.getInReplyToName() != null;
            break;
        case IF_RETWEETEDBY:
            bDraw = vItem.getRetweetName() != null;
            break;
        case IF_SOURCE:
            bDraw = vItem.getSource() != null;
            break;
        case IF_PLACE:
            bDraw = vItem.getPlaceName() != null;
            break;
        case IF_CONTRIBUTORS:
            bDraw = vItem.getContributorName() != null;
            break;
        case IF_MULTIPLE:
            // Every set flag must hold, and one missing field hides the text. Example: with bIfID
            // and bIfName set, an item that has an ID but no name returns null.
            if ((bIfRefCount &&
                 !(V2CThreadStyle.getShowRefCount() && vItem.getRefCount() > 0)) ||
                (bIfStock && vItem.getStockString() == null) ||
                (bIfID && vItem.getID() == null) ||
                (bIfIDNum && !(V2CThreadStyle.getShowIDNum() && vItem.hasIDNum())) ||
                (bIfPostDevice && vItem.getPostDeviceToDraw() == null) ||
                (bIfProfile && vItem.getBePoint() == null) ||
                (bIfYutai && vItem.getYutai() == null) ||
                (bIfAux && vItem.getAuxString() == null) ||
                (bIfName && vItem.getName() == null) ||
                (bIfInReplyTo && vItem.getInReplyToName() == null) ||
                (bIfRetweetedBy && vItem.getRetweetUserName() == null) ||
                (bIfSource && vItem.getSource() == null) ||
                (bIfPlace && vItem.getPlaceName() == null) ||
                (bIfContributors && vItem.getContributorName() == null))
            {
                return null;
            }
        }
        if (!bDraw) return null;
        // When nType equals 33554432 the result is an empty string; otherwise it is the segment's
        // own text.
        return nType == 33554432 ? "" : getString();
    }
}
