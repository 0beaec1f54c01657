/*
 * Maps each clickable or hoverable place in the UI to the action codes bound to its mouse
 * gestures, with one manager instance per place held in the static map hmManagers. restore() fills
 * that map once, first from the packed values saved under the user property key and then with
 * built-in defaults for any place still missing. saveCond() writes the entries back. The static
 * lookups call get(), which runs restore() on first use and then asks the place's manager to turn
 * a MouseEvent's button, click count and modifier bits into an action code, or null when nothing
 * is bound.
 */
package org.welrazo.v2c;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

public class V2CMouseClickManager {
    /**
     * User property key under which the whole array of per-place packed values is read by
     * restore() and written by saveCond().
     */
    private static final String sCondKey = "MouseClick.Cond";

    // Place strings
    static final String RSSEntry     = "E";

    // Global
    static final String Global = "G";

    // RSS entry
    static final String SNSIcon     = "SI";
    static final String Name        = "NM";
    static final String SNSUserName = "SU";
    static final String SNSName     = "SN";
    static final String ID          = "ID";
    static final String SNSRTB      = "SR";

    // Link
    static final String LinkCacheImage   = "LC";
    static final String LinkThumbnail    = "LG";
    static final String LinkNoCacheImage = "LN";
    static final String LinkMovie        = "LM";
    static final String LinkOther        = "LO";

    // Board and thread links
    static final String LinkBoard  = "LB";
    static final String LinkThread = "LT";

    // Mouse-over places
    static final String BeOV              = "be";
    static final String LinkCacheImageOV  = "lc";
    static final String LinkThumbnailOV   = "lg";
    static final String LinkNoCacheImageOV= "ln";
    static final String LinkThreadOV      = "lt";
    static final String LinkUserOV        = "lu";
    static final String LinkHashOV        = "lh";
    static final String SNSIconOV         = "si";
    static final String NameOV            = "nm";
    static final String SNSUserNameOV     = "su";
    static final String SNSNameOV         = "sn";
    static final String IDOV              = "id";
    static final String SNSRTBOV          = "sr";

    // Update list button
    static final String ListUpdateButton = "LR";
    // Update thread button
    static final String ThreadUpdateButton = "TU";

    // Tree view filter button
    static final String TreeFilterIcon    = "TF";
    // Thread list filter button
    static final String ListFilterIcon    = "LF";
    // Display filter button
    static final String DispFilterIcon    = "DF";

    /**
     * Every place that restore() guarantees an entry for and that saveCond() persists, in this
     * order. A manager for a place that is not listed here can still be loaded from saved data,
     * but it is never written back.
     */
    static final String[] slPlaces = {
        Global, RSSEntry, SNSIcon, Name, SNSUserName, SNSName, ID, SNSRTB,
        LinkBoard, LinkThread, LinkNoCacheImage, LinkCacheImage,
        LinkThumbnail, LinkMovie, LinkOther, NameOV,
        SNSIconOV, SNSUserNameOV, SNSNameOV, IDOV, SNSRTBOV, LinkThreadOV,
        BeOV, LinkCacheImageOV, LinkThumbnailOV, LinkNoCacheImageOV,
        LinkUserOV, LinkHashOV, ThreadUpdateButton, ListUpdateButton,
        TreeFilterIcon, ListFilterIcon, DispFilterIcon,
    };

    /**
     * Unlike the gesture keys below, this key holds a boolean flag in the same packed value. When
     * the flag is set, a plain left click only fires on a click count of 2.
     */
    static final char cDoubleClick     = 'd';
    /**
     * Gesture keys: each letter is the key in a place's packed value whose string is the action
     * code for that gesture. Upper case is used for the left button, and for hover when used in
     * over mode. Lower case is used for the middle button.
     */
    static final char cLeftClick       = 'A';
    static final char cShiftLeftClick  = 'B';
    static final char cCtrlLeftClick   = 'C';
    static final char cMiddleClick     = 'a';
    static final char cShiftMiddleClick= 'b';
    static final char cCtrlMiddleClick = 'c';

    // Actions
    // Board
    static final String OpenInCurrentTab  = "OC";
    static final String OpenInNewTab      = "ON";
    static final String OpenInNewTabBG    = "BN";

    // Thread list
    static final String ResetFilter        = "RF";
    static final String UpdateList         = "lU";
    static final String UpdateAllList      = "lT";
    static final String RoundList          = "lR";
    static final String UpdateAndRoundList = "lA";
    static final String UpdateThread        = "tU";
    static final String UpdateTabList       = "tC";
    static final String RoundTabList        = "tR";
    static final String UpdateAndRoundTabList= "tA";
    static final String SearchNextThread   = "tN";
    static final String StartAutoReload    = "tS";

    static final String Filter        = "fF";
    static final String ResetDisplay  = "fD";
    static final String ClearInput    = "fC";
    static final String FindNext      = "fN";
    static final String FindPrev      = "fP";

    // Thread view
    static final String OpenWithExtBrowser  = "EX";
    static final String OpenBrowserInCurrentTab  = "WC";
    static final String OpenBrowserInNewTab      = "WN";
    static final String ReDownloadLink= "FL";
    static final String RemoveLinkHistory = "RL";
    static final String DownloadImage = "DI";
    static final String DownloadImageAnyway = "DA";
    static final String DownloadAndMosaic = "DM";
    static final String PopupImage           = "PO";
    static final String PopupScaledImage     = "PS";
    static final String PopupZoomedImage     = "PZ";
    static final String PopupReducedImage    = "PR";
    static final String PopupAlwaysScaledImage = "PA";
    static final String PopupLinkHistory     = "PH";
    static final String PopupLinkHistoryS    = "PX";
    static final String CreateThumbnail  = "CT";
    /**
     * Action codes share letters with some place codes, for example "SI" here and SNSIcon. They
     * never collide, because a place code is stored under key 'N' and action codes are stored
     * under gesture keys.
     */
    static final String SaveImage        = "SI";
    static final String SaveImageSilent  = "SS";
    static final String ViewImage        = "VO";
    static final String ViewScaledImage  = "VS";
    static final String ViewZoomedImage  = "VZ";
    static final String ViewReducedImage = "VR";
    static final String ViewAlwaysScaledImage = "VA";
    static final String PopupSourceRes  = "PF";
    static final String PopupMovie      = "PM";
    static final String PopupBeInfo      = "BI";
    static final String PopupBeInfoGet  = "BA";
    static final String PopupBeProfile  = "BF";
    static final String BePopup          = "BP";
    static final String ResNumPopup      = "ZP";
    static final String ResNumPopup1     = "SP";
    static final String ResAnchorPopup   = "GP";
    static final String PopupRes        = "PT";
    static final String PopupLinkInfo= "PI";
    static final String JumpToRes     = "JR";
    static final String NamePopup       = "NP";
    static final String UserNamePopup   = "UP";
    static final String UserNameRTPopup = "TP";
    static final String RelatedUserPopup= "RP";
    static final String IRTChainPopup = "CP";
    static final String MentionUserPopup= "MP";
    static final String ShowUserInfo    = "UI";
    static final String IDPopup         = "IP";
    static final String IDAliasPopup     = "AP";
    static final String IDNG            = "IH";
    static final String IDTPNG          = "IT";
    static final String UserNameLinkPopup = "VP";
    static final String UserNameLinkPairPopup = "PP";
    static final String HashLinkPopup   = "HP";
    static final String DownloadIcon    = "DP";

    // SNS
    static final String ToggleFavorite = "TF";
    static final String Retweet        = "RT";
    static final String Reply          = "RS";
    static final String ReplyToAll     = "RA";
    static final String OpenTwExt      = "XT";
    static final String SearchUN       = "SU";
    static final String OpenUTL        = "UT";
    static final String OpenUserExt    = "XU";

    // Modifier masks for selecting bits to be On.
    final static int ONMASK_LEFT        = 0;
    /**
     * Masks over MouseEvent.getModifiers(), where shift is 1, ctrl is 2 and meta is 4. On other
     * systems, 3 requires shift and ctrl both off. On Mac, 7 also requires meta off.
     */
    static       int OFFMASK_LEFT       = V2CApp.isMacintosh() ? 7:3;

    final static int ONMASK_LEFT_SHIFT  = 1;
    static       int OFFMASK_LEFT_SHIFT = V2CApp.isMacintosh() ? 6:2;

    /**
     * On Mac the "ctrl" gesture is detected by the meta bit (4), with shift and ctrl required off
     * (3). Elsewhere it is the ctrl bit (2), with shift required off (1).
     */
    static       int ONMASK_LEFT_CTRL   = V2CApp.isMacintosh() ? 4:2;
    static       int OFFMASK_LEFT_CTRL  = V2CApp.isMacintosh() ? 3:1;

    final static int ONMASK_MIDDLE      = 0;
    static       int OFFMASK_MIDDLE     = V2CApp.isMacintosh() ? 7:3;

    final static int ONMASK_MIDDLE_SHIFT= 1;
    static       int OFFMASK_MIDDLE_SHIFT=V2CApp.isMacintosh() ? 6:2;

    // { place, V2CMouseClickManager }
    static HashMap hmManagers;

    /**
     * Maps a popup-image action to a scale index: Reduced gives 0, Scaled 1, plain 2, Zoomed 3 and
     * AlwaysScaled 4. Null or any other code gives -1. For example, "PZ" returns 3.
     */
    static int getImageScaleIndex(String action){
        if (action==null) return -1;
             if (action.equals(PopupImage))
            return 2;
        else if (action.equals(PopupScaledImage))
            return 1;
        else if (action.equals(PopupZoomedImage))
            return 3;
        else if (action.equals(PopupReducedImage))
            return 0;
        else if (action.equals(PopupAlwaysScaledImage))
            return 4;
        return -1;
    }

    /**
     * Same index scheme as getImageScaleIndex, but for the View* actions. For example, "VR"
     * returns 0 and "EX" returns -1.
     */
    static int getViewerScaleIndex(String action){
        if (action==null) return -1;
             if (action.equals(ViewImage))
            return 2;
        else if (action.equals(ViewScaledImage))
            return 1;
        else if (action.equals(ViewZoomedImage))
            return 3;
        else if (action.equals(ViewReducedImage))
            return 0;
        else if (action.equals(ViewAlwaysScaledImage))
            return 4;
        return -1;
    }

    /**
     * Runs at most once, because later calls return as soon as the map exists. Whenever something
     * was migrated or defaulted, the result is persisted through saveCond().
     */
    static void restore(){
        if (hmManagers != null) return;
        // The map must be assigned before any manager is built, because both constructors put
        // themselves into hmManagers. Setting it first also keeps the get() calls inside
        // saveCond() from re-entering restore().
        HashMap hm = hmManagers = new HashMap();
        V2CProperty us = V2CApp.getUserProperty();
        // A null result means nothing has been saved yet, so the full default set is built below
        // and bChanged forces a save.
        V2CPackedPropValue[] av = us.getPackedValueArray(sCondKey);
        boolean bChanged = false;
        if (av==null){
            bChanged = true;
            StringBuffer sb = new StringBuffer();
            // This key is removed only when it reads true. Its value has no effect on the defaults
            // built here.
            if (us.getBoolean("Main.NewTabWithSimpleClick")){
                us.remove("Main.NewTabWithSimpleClick");
            }
            // The default bindings are written in the packed text form. Comma-separated groups
            // each list tab-separated pairs of a key letter and a code, mirroring the setString
            // calls below. For example, ":NG\tAON\tBOC\taOC" gives place G, left click ON,
            // shift-left OC and middle click OC. For LG, bScaleWOShift decides whether plain click
            // gets PS or PO.
            sb.append(":NG\tAON\tBOC\taOC,");
            sb.append(":NE\tAWN\tBWC\taWC");
            sb.append(",:AXU\tBDP\tNSI,:AJR\tNNM,:AXU\tNSU,:AXU\tNSN,:AIP\tNID,AXU\tNSR");
            sb.append(",:NLO\tAWC\tBWN\taWN");
            sb.append(",:NLB\tAON\tBOC");
            sb.append(",:NLT\tAON\tBOC");
            sb.append(",:NLC\tAPR");
            if (V2CAbstractImagePanel.bScaleWOShift)
                sb.append(",:NLG\tAPS\tBPO");
            else
                sb.append(",:NLG\tAPO\tBPS");
            sb.append(",:NLN\tADI\tBEX");
            sb.append(",:APM\tBEX\tNLM\taDI");
            sb.append(",:ACP\tCMP\tNsi,:ANP\tNnm,:AUP\tCRP\tNsu,:AUP\tCRP\tNsn,:AIP\tNid,:APT\tCPI\tNlt,:Nbe\tABP\tCBF,:APR\tNlc,:APH\tNlg");
            sb.append(",:Nlu\tAVP\tCPP,:Nlh\tAHP,:Nln\tAPI");
            sb.append(",:NTU\tAtU\tBtC\tatA,:NLR\tAlU\tBlR\talA,:AfN\tBfP\tNTF\tafC,:AfN\tBfP\tNLF\tafC,:AfN\tBfP\tNDF\tafC");
            // Parses the default text into one packed value per group, using the same form that is
            // read back from the property.
            av = V2CPackedPropValue.createPackedValueArray(sb.toString(), (char)0);
        }
        if (av != null){
            for (int i=0; i < av.length; i++){
                try {
                    // An entry whose place ('N') is missing or empty makes the constructor throw.
                    // That entry is skipped silently and the rest still load. A later entry with
                    // the same place replaces an earlier one in the map.
                    new V2CMouseClickManager(av[i]);
                } catch (IllegalArgumentException ex){
                }
            }
        }
        // Fills in every listed place that the saved or default data did not supply. Some places
        // get built-in bindings, and all others get an empty entry.
        final String[] slPlaces = V2CMouseClickManager.slPlaces;
        for (int i = 0; i < slPlaces.length; i++){
            String key = slPlaces[i];
            // Saved or default bindings always win here, so this loop only fills gaps and never
            // overrides user choices.
            if (hm.get(key) != null){
                // Already restored from the saved conditions
                continue;
            }
            V2CPackedPropValue prop = new V2CPackedPropValue();
            // These comparisons use reference equality. That holds because key comes from
            // slPlaces, whose elements are these same constants.
            if (key==Name){
                prop.setString('N', Name);
                // Reads and removes the ThreadView.NameConf key. A value of "c" makes the name
                // click open NamePopup instead of JumpToRes and marks the settings for saving.
                String oldName = us.get("ThreadView.NameConf");
                String action = JumpToRes;
                if (oldName != null){
                    us.remove("ThreadView.NameConf");
                    if (oldName.equals("c")){
                        action = NamePopup;
                        bChanged = true;
                    }
                }
                prop.setString('A', action);
            } else if (key==SNSIcon){
                prop.setString('N', SNSIcon);
                prop.setString('A', OpenUserExt);
                prop.setString('B', DownloadIcon);
            } else if (key==SNSUserName || key==SNSName){
                prop.setString('N', key);
                prop.setString('A', OpenUserExt);
            } else if (key==ID){
                prop.setString('N', ID);
                prop.setString('A', IDPopup);
            } else if (key==SNSRTB){
                prop.setString('N', SNSRTB);
                prop.setString('A', OpenUserExt);
            } else if (key==LinkBoard){
                prop.setString('N', LinkBoard);
                prop.setString('A', OpenInNewTab);
                prop.setString('B', OpenInCurrentTab);
            } else if (key==LinkMovie){
                prop.setString('N', LinkMovie);
                prop.setString('A', PopupMovie);
                prop.setString('B', OpenWithExtBrowser);
                prop.setString('a', DownloadImage);
            } else if (key==ListUpdateButton){
                prop.setString('N', ListUpdateButton);
                prop.setString('A', UpdateList);
                prop.setString('B', RoundList);
                prop.setString('a', UpdateAndRoundList);
            } else if (key==TreeFilterIcon || key==ListFilterIcon || key==DispFilterIcon){
                prop.setString('N', key);
                prop.setString('A', FindNext);
                prop.setString('B', FindPrev);
                prop.setString('a', ClearInput);
            } else if (key==ThreadUpdateButton){
                prop.setString('N', ThreadUpdateButton);
                prop.setString('A', UpdateThread);
                prop.setString('B', UpdateTabList);
                prop.setString('a', UpdateAndRoundTabList);
            } else if (key == SNSIconOV){
                prop.setString('N', SNSIconOV);
                prop.setString('A', IRTChainPopup);
                prop.setString('C', MentionUserPopup);
            } else if (key == SNSUserNameOV || key==SNSNameOV){
                prop.setString('N', key);
                prop.setString('A', UserNamePopup);
                prop.setString('C', RelatedUserPopup);
            } else if (key == IDOV){
                prop.setString('N', IDOV);
                prop.setString('A', IDPopup);
            } else if (key == NameOV){
                prop.setString('N', NameOV);
                prop.setString('A', NamePopup);
            } else if (key == BeOV){
                prop.setString('N', BeOV);
                prop.setString('A', BePopup);
                prop.setString('C', PopupBeProfile);
            } else if (key == LinkNoCacheImageOV){
                prop.setString('N', LinkNoCacheImageOV);
                prop.setString('A', PopupLinkInfo);
            } else if (key == LinkCacheImageOV){
                prop.setString('N', LinkCacheImageOV);
                prop.setString('A', PopupReducedImage);
            } else if (key == LinkThumbnailOV){
                prop.setString('N', LinkThumbnailOV);
                prop.setString('A', PopupLinkHistory);
            } else if (key == LinkThreadOV){
                prop.setString('N', LinkThreadOV);
                prop.setString('A', PopupRes);
                prop.setString('C', PopupLinkInfo);
            } else if (key == LinkUserOV){
                prop.setString('N', LinkUserOV);
                prop.setString('A', UserNameLinkPopup);
                prop.setString('C', UserNameLinkPairPopup);
            } else if (key == LinkHashOV){
                prop.setString('N', LinkHashOV);
                prop.setString('A', HashLinkPopup);
            }
            // Every branch above sets 'N', so only places that matched no branch reach the
            // empty-entry constructor.
            if (prop.getString('N')!=null){
                new V2CMouseClickManager(prop);
            } else { // Places without defaults get an empty entry
                new V2CMouseClickManager(key);
            }
        }
        // A set bDLImageByMouseOver flag is converted into a hover binding. The flag is cleared
        // and saved, and hovering a no-cache image link then runs DownloadImage through the 'A'
        // key.
        if (V2CLink.bDLImageByMouseOver){
            V2CLink.bDLImageByMouseOver = false;
            V2CLink.saveImageConf();
            V2CMouseClickManager mng = (V2CMouseClickManager)hm.get(LinkNoCacheImageOV);
            if (mng != null){
                mng.vPackedPropValue.setString('A', DownloadImage);
                bChanged = true;
            }
        }
        if (bChanged) saveCond();
    }

    /**
     * Collects the packed values of the listed places in slPlaces order. When none exist, it
     * removes the property entirely instead of storing an empty array.
     */
    static void saveCond(){
        String[] slPlaces = V2CMouseClickManager.slPlaces;
        ArrayList list = new ArrayList();
        for (int i = 0; i < slPlaces.length; i++){
            // get() triggers restore() when the map is still null. When called from restore() the
            // map is already set, so there is no recursion.
            V2CMouseClickManager mng = V2CMouseClickManager.get(slPlaces[i]);
            if (mng != null) list.add(mng.vPackedPropValue);
        }
        V2CProperty prop = V2CMain.getUserProperty();
        int nSize = list.size();
        if (nSize==0){
            prop.remove(sCondKey);
            return;
        }
        V2CPackedPropValue[] av = (V2CPackedPropValue[])list.toArray(new V2CPackedPropValue[nSize]);
        prop.putPackedValueArray(sCondKey, av);
    }

    /**
     * The lazy entry point for every lookup. It returns null for a place that has no manager.
     */
    static V2CMouseClickManager get(String place){
        if (hmManagers==null) restore();
        return (V2CMouseClickManager)hmManagers.get(place);
    }

    /**
     * Looks up the raw binding for a gesture key without checking any MouseEvent. For example,
     * getMouseAction(LinkBoard, 'A') returns the plain-left-click action code.
     */
    static String getMouseAction(String place, char pattern){
        V2CMouseClickManager mng = get(place);
        if (mng==null) return null;
        return mng.getClickAction(pattern);
    }

    /**
     * Click lookup where a set double-click flag makes a plain left click need two clicks.
     */
    static String checkClickAction(String place, MouseEvent e){
        return checkMouseAction(place, e, true, false);
    }

    /**
     * For buttons: plain left click always fires on a single click, whatever the double-click flag
     * says.
     */
    static String checkButtonClickAction(String place, MouseEvent e){
        return checkMouseAction(place, e, true, true);
    }

    /**
     * Hover lookup. It only matches events with a click count of 0 and no button.
     */
    static String checkOverAction(String place, MouseEvent e){
        return checkMouseAction(place, e, false, false);
    }

    private static String checkMouseAction
    (String place, MouseEvent e, boolean bOnClick, boolean bButton){
        V2CMouseClickManager mng = get(place);
        if (mng==null) return null;
        return mng.checkMouseAction(e, bOnClick, bButton);
    }

    /**
     * Writes the double-click flag to both the Global and RSSEntry places. The getter below reads
     * only Global.
     */
    static void setDoubleClickDefault(boolean bNewValue){
        V2CMouseClickManager mng = V2CMouseClickManager.get(V2CMouseClickManager.Global);
        if (mng != null) mng.setDoubleClick(bNewValue);
        mng = V2CMouseClickManager.get(V2CMouseClickManager.RSSEntry);
        if (mng != null) mng.setDoubleClick(bNewValue);
    }

    /**
     * Returns false when no Global manager exists.
     */
    static boolean getDoubleClickDefault(){
        V2CMouseClickManager mng = get(Global);
        if (mng==null) return false;
        return mng.getDoubleClick();
    }

    static boolean isMiddleClick(MouseEvent e){
        return checkMouseClick(e)==cMiddleClick;
    }

    /**
     * Classifies a single click as plain or shift on the left or middle button, ignoring any
     * bindings. It returns 0 otherwise, including for ctrl, other buttons and multi-clicks. For
     * example, a shift-left click off Mac has modifiers 17 (shift 1 plus button-1 16). The plain
     * test gives 17 & 3 = 1, which is not 0. The shift test gives 17 & 3 = 1, which equals 1, so
     * 'B' is returned.
     */
    static char checkMouseClick(MouseEvent e){
        int nClickCount = e.getClickCount();
        // Double clicks and click counts of 0 (such as motion events) never classify.
        if (nClickCount != 1) return 0;
        int nButton = e.getButton();
        int nModifierOff= e.getModifiers();
        if (nButton == MouseEvent.BUTTON1){
            if ((nModifierOff & (V2CMouseClickManager.ONMASK_LEFT | V2CMouseClickManager.OFFMASK_LEFT))
            == V2CMouseClickManager.ONMASK_LEFT){
                return V2CMouseClickManager.cLeftClick;
            } else if ((nModifierOff & (V2CMouseClickManager.ONMASK_LEFT_SHIFT | V2CMouseClickManager.OFFMASK_LEFT_SHIFT))
            == V2CMouseClickManager.ONMASK_LEFT_SHIFT){
                return V2CMouseClickManager.cShiftLeftClick;
            }
        } else if (nButton == MouseEvent.BUTTON2){
            if ((nModifierOff & (V2CMouseClickManager.ONMASK_MIDDLE | V2CMouseClickManager.OFFMASK_MIDDLE))
            == V2CMouseClickManager.ONMASK_MIDDLE){
                return V2CMouseClickManager.cMiddleClick;
            } else if ((nModifierOff & (V2CMouseClickManager.ONMASK_MIDDLE_SHIFT | V2CMouseClickManager.OFFMASK_MIDDLE_SHIFT))
            == V2CMouseClickManager.ONMASK_MIDDLE_SHIFT){
                return V2CMouseClickManager.cShiftMiddleClick;
            }
        }
        return 0;
    }

    ////////////////////////////////////////////////////////////////
    // Instance
    ////////////////////////////////////////////////////////////////

    final V2CPackedPropValue vPackedPropValue;

    /**
     * Adopts the given packed value as this place's binding store and registers it in the map,
     * replacing any earlier manager for the same place. Requires hmManagers to be non-null
     * already.
     */
    public V2CMouseClickManager(V2CPackedPropValue prop)
    throws IllegalArgumentException {
        String place = prop.getString('N');
        if (place==null||place.length()==0)
            throw new IllegalArgumentException();
        this.vPackedPropValue = prop;
        // Registration is a side effect of construction, so callers keep no reference to the new
        // object.
        hmManagers.put(place, this);
    }

    /**
     * Creates a place entry holding only its 'N' key, so every gesture lookup on it returns null
     * until actions are set. This also requires the map to exist.
     */
    public V2CMouseClickManager(String place){
        V2CPackedPropValue prop = new V2CPackedPropValue();
        this.vPackedPropValue = prop;
        prop.setString('N', place);
        hmManagers.put(place, this);
    }

    /**
     * Reads the 'd' flag from the packed value. Setting it through setDoubleClick changes lookups
     * immediately but is only stored after saveCond().
     */
    boolean getDoubleClick(){
        return vPackedPropValue.getBoolean(cDoubleClick);
    }

    void setDoubleClick(boolean newValue){
        vPackedPropValue.setBoolean(cDoubleClick, newValue);
    }

    /**
     * Direct read of one gesture key, with no event matching.
     */
    String getClickAction(char pattern){
        return vPackedPropValue.getString(pattern);
    }

    void setClickAction(char pattern, String action){
        vPackedPropValue.setString(pattern, action);
    }

    String checkClickAction(MouseEvent e){
        return checkMouseAction(e, true, false);
    }

    /**
     * bButton true skips the double-click rule for plain left click.
     */
    String checkClickAction(MouseEvent e, boolean bButton){
        return checkMouseAction(e, true, bButton);
    }

    String checkOverAction(MouseEvent e){
        return checkMouseAction(e, false, false);
    }

    /**
     * Checks the click count first: click mode needs at least 1 and hover mode needs exactly 0. It
     * then picks a gesture from the button and the modifier masks and returns that gesture's code.
     * It returns null when no gesture matches or the key has no action.
     */
    private String checkMouseAction(MouseEvent e, boolean bOnClick, boolean bButton){
        final int nClickCount = e.getClickCount();
        if (bOnClick){
            if (nClickCount == 0) return null;
        } else {
            if (nClickCount > 0) return null;
        }
        int nButton = e.getButton();
        int nModifierOff= e.getModifiers();
        // In click mode this branch needs button 1. In hover mode it needs NOBUTTON, and the same
        // upper-case keys A, B and C then serve as plain, shift and ctrl hover.
        if (nButton == (bOnClick ? MouseEvent.BUTTON1:MouseEvent.NOBUTTON)){
            if ((nModifierOff & (ONMASK_LEFT | OFFMASK_LEFT)) == ONMASK_LEFT){
                // For example, with the double-click flag set and bButton false, a single plain
                // left click (count 1) fails the count test and returns null, while the second
                // click (count 2) returns the 'A' action.
                if (bOnClick == false ||
                    nClickCount == (!bButton && V2CMouseClickManager.this.getDoubleClick() ? 2:1))
                    return vPackedPropValue.getString(cLeftClick);
            } else if ((nModifierOff & (ONMASK_LEFT_SHIFT | OFFMASK_LEFT_SHIFT)) == ONMASK_LEFT_SHIFT){
                if (bOnClick == false ||
                    nClickCount == 1)
                    return vPackedPropValue.getString(cShiftLeftClick);
            } else if ((nModifierOff & (ONMASK_LEFT_CTRL | OFFMASK_LEFT_CTRL))
                        == ONMASK_LEFT_CTRL){
                if (bOnClick == false ||
                    nClickCount == 1)
                    return vPackedPropValue.getString(cCtrlLeftClick);
            }
        } else if (nButton == MouseEvent.BUTTON2){
            // Middle-button gestures always need exactly one click, and they have no ctrl variant.
            if ((nModifierOff & (ONMASK_MIDDLE | OFFMASK_MIDDLE)) == ONMASK_MIDDLE){
                if (nClickCount == 1)
                    return vPackedPropValue.getString(cMiddleClick);
            } else if ((nModifierOff & (ONMASK_MIDDLE_SHIFT | OFFMASK_MIDDLE_SHIFT)) == ONMASK_MIDDLE_SHIFT){
                if (nClickCount == 1)
                    return vPackedPropValue.getString(cShiftMiddleClick);
            }
        }
        // Reached for the right button, for unmatched modifier combinations such as shift plus
        // ctrl, and for click counts that fail the checks above.
        return null;
    }

}
