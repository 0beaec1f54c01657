package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuListener;

/**
 * Base for thread view panels. Its static fields hold the view settings shared by every panel;
 * they are loaded once from the user properties and written back by the setters below.
 */
public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

    static final int nHeaderSpecialFieldMask;
    static int nScrollBarWidth;
    static boolean bDrawDirect;
    static final V2CGestureMap vGestureMap;
    static V2CGestureMap vCurrentGestureMap;
    static Color cBookMarkBG;
    static Color cNewMarkBG;
    static Color cWritePreviewMarkBG;
    static boolean bDrawNewMark;
    static boolean bJumpByNumKey;
    static boolean bDisableCtrlWheel;
    static boolean bHighlightReferredRes;
    static boolean bHighlightRepeatedID;
    static boolean bHighlightResRef;
    static boolean bHighlightIDInRes;
    static Color vLastIDHighLightColor;
    static boolean bFixYearString;
    static boolean bHideBeIcon;
    static boolean bAutoDownloadBeIcon;
    static boolean bCopyWhenSelect;
    static boolean bGroupThumbnail;
    static boolean bGroupThumbnailBeforeMessage;
    static boolean bUseThumbnailGesture;
    static boolean bDrawLinkState;
    static boolean bNoNoLinkInfo;
    static boolean bPopupWhenInactive;
    static boolean bAlwaysShowResCheckBox;
    static boolean bOmitOriginalRes;
    static boolean bNoTextPUForEmptyResPU;
    static boolean bResetUnreadWhenShown;
    static boolean bShowSelRes;
    static boolean bParseJPDomain;
    static int nSmoothScrollStep;
    static boolean bDefExpandResAnchor;
    static boolean bExpandResAnchorBeforeMessage;
    static boolean bNoThumbnailInInnerRes;
    static boolean bUseCurrentStyleForInnerRes;
    static int nMaxResAnchorExpand;
    static int nMaxInnerResMsgLines;
    static int nMinInnerResIndex;
    static int[] ilInnerResDrawn;
    static float fVWheelScrollFactor;
    static boolean bAutoAA;
    static int nMaxConsNL;
    static boolean bShowRectFrame;
    static boolean bDrawMarginFrame;
    static boolean bDrawBorderFrame;
    static boolean bDrawPaddingFrame;
    static boolean bDrawThreadBG;
    static boolean bDrawBGColor;
    static boolean bDrawBGImage;
    static boolean bDrawBorderImage;
    static boolean bDrawBorder;
    static boolean bDrawBoxShadow;
    static String sCitationMark;
    static boolean bOmitSingleGTResRef;
    static String sBBSStatusFormat;
    static Timer tPopupTimer;
    static int nMinResNumColumns;
    static boolean bRNZeroPadding;
    static int nPopupDelay;
    static int nClosePopupDelay;
    static ImageIcon icAutoScroll;
    static Image imgThmbIcon;
    static Image imgThmbNewIcon;
    static final BufferedImage[] bilThumbnailStatusIcon;
    static boolean bExpandGetDelPMItems;
    private static final boolean bUseLinkStateBuffer;
    static int nDefRCFThreshold;
    static final Rectangle rClipBounds;
    static Color cFilterColor;
    static int iNumKeyPopupResIndex;

    // Loads the thread view settings from the user properties.
    static {
        // nMaxResAnchorExpand is still 0 here, so this array is empty until it is sized again
        // after RefConf has been read.
        ilInnerResDrawn = new int[nMaxResAnchorExpand];
        bDrawThreadBG = true;
        bDrawBGColor = true;
        bDrawBGImage = true;
        bDrawBorderImage = true;
        bDrawBorder = true;
        bDrawBoxShadow = true;
        nClosePopupDelay = 300;
        bilThumbnailStatusIcon = new BufferedImage[4];
        bUseLinkStateBuffer = V2CApp.isWinType();
        nHeaderSpecialFieldMask = 3669984;
        vGestureMap = V2CGestureMap.getGestureMap("ThreadView");
        V2CProperty userProperty = V2CApp.getUserProperty();
        // These first-run values are stored before anything is read, so the reads below pick them
        // up like saved settings.
        if (V2CApp.isFirstTime()) {
            userProperty.put("ThreadView.ThumbnailConf", "G");
            userProperty.put("ThreadView.PopupDelay", "10");
        }
        bDrawDirect = userProperty.getBoolean("ThreadView.DrawDirect", true);
        // An absent key gives 300. A stored value is clamped to 10..10000. setPopupDelay removes
        // the key when the delay is 300, so 300 and "absent" mean the same.
        nPopupDelay = userProperty.getIntInRangeIfExists("ThreadView.PopupDelay", 300, 10, 10000);
        bDrawNewMark = userProperty.getBoolean("ThreadView.DrawNewMark", true);
        bHighlightReferredRes = userProperty.getBoolean("ThreadView.HighlightReferredRes", true);
        bHighlightRepeatedID = userProperty.getBoolean("ThreadView.HighlightRepeatedID", true);
        bFixYearString = userProperty.getBoolean("ThreadView.FixYearString");
        bAutoAA = userProperty.getBoolean("ThreadView.AutoAA");
        if (bHighlightRepeatedID) {
            V2CAction.setSelected("ToggleHighlightRepeatedID", true);
        }
        if (bFixYearString) {
            V2CAction.setSelected("ToggleFixYearString", true);
        }
        cNewMarkBG = userProperty.getColor("ThreadView.NewMarkBG", null);
        if (cNewMarkBG == null) {
            cNewMarkBG = new Color(0.6F, 0.6F, 1.0F);
        }
        cBookMarkBG = userProperty.getColor("ThreadView.BookMarkBG", null);
        if (cBookMarkBG == null) {
            cBookMarkBG = new Color(7264424);
        }
        cWritePreviewMarkBG = userProperty.getColor("ThreadView.WritePreviewMarkBG", Color.RED);
        sCitationMark = userProperty.get("ThreadView.CitationMark", ">");
        V2CPackedPropValue dispConvConf = userProperty.getPackedValue("ThreadView.DispConvConf");
        if (dispConvConf != null) {
            nMaxConsNL = dispConvConf.getInt('N');
        }
        V2CPackedPropValue popupConf = userProperty.getPackedValue("ThreadView.PopupConf");
        if (popupConf != null) {
            bOmitOriginalRes = popupConf.getBoolean('O');
            bPopupWhenInactive = popupConf.getBoolean('I');
            bNoTextPUForEmptyResPU = popupConf.getBoolean('N');
        }
        V2CPackedPropValue scrollConf = userProperty.getPackedValue("ThreadView.ScrollConf");
        if (scrollConf != null) {
            // W is kept in 1..100 and read as tenths, e.g. W=15 gives a factor of 1.5. A result of
            // 0 or less leaves the factor at 1.0.
            int nWheelFactor = scrollConf.getIntInRangeIfExists('W', 1, 100);
            fVWheelScrollFactor = nWheelFactor > 0 ? nWheelFactor / 10.0F : 1.0F;
        } else {
            fVWheelScrollFactor = 1.0F;
        }
        V2CPackedPropValue beIconConf = userProperty.getPackedValue("ThreadView.BeIconConf");
        if (beIconConf != null) {
            bHideBeIcon = beIconConf.getBoolean('H');
            bAutoDownloadBeIcon = beIconConf.getBoolean('D');
        }
        V2CPackedPropValue thumbnailConf = userProperty.getPackedValue("ThreadView.ThumbnailConf");
        if (thumbnailConf != null) {
            bGroupThumbnail = thumbnailConf.getBoolean('G');
            bGroupThumbnailBeforeMessage = thumbnailConf.getBoolean('B');
            bUseThumbnailGesture = thumbnailConf.getBoolean('M');
        }
        V2CPackedPropValue refConf = userProperty.getPackedValue("ThreadView.RefConf");
        if (refConf != null) {
            bHighlightResRef = refConf.getBoolean('a');
            bDefExpandResAnchor = refConf.getBoolean('e');
            bExpandResAnchorBeforeMessage = refConf.getBoolean('b');
            bNoThumbnailInInnerRes = refConf.getBoolean('t');
            bUseCurrentStyleForInnerRes = refConf.getBoolean('s');
            // At most 10 anchors are expanded. Without RefConf the limit is 1, which is also the
            // value saveResRefConf treats as the default.
            nMaxResAnchorExpand = refConf.getIntInRange('n', 1, 10);
            nMaxInnerResMsgLines = refConf.getInt('l');
            nMinInnerResIndex = refConf.getInt('m');
        } else {
            nMaxResAnchorExpand = 1;
        }
        // Sized only now, so there is one slot per expandable anchor level (1..10).
        ilInnerResDrawn = new int[nMaxResAnchorExpand];
        // 0 or less means no line limit. saveResRefConf writes 'l' only for a finite positive
        // limit.
        if (nMaxInnerResMsgLines <= 0) {
            nMaxInnerResMsgLines = Integer.MAX_VALUE;
        }
        V2CPackedPropValue idConf = userProperty.getPackedValue("ThreadView.IDConf");
        if (idConf != null) {
            bHighlightIDInRes = idConf.getBoolean('a');
            vLastIDHighLightColor = idConf.getColor('C');
        }
        V2CPackedPropValue miscConf = userProperty.getPackedValue("ThreadView.MiscConf");
        if (miscConf != null) {
            bJumpByNumKey = miscConf.getBoolean('j');
            bCopyWhenSelect = miscConf.getBoolean('y');
            bParseJPDomain = miscConf.getBoolean('d');
            bResetUnreadWhenShown = miscConf.getBoolean('u');
            bExpandGetDelPMItems = miscConf.getBoolean('x');
            bOmitSingleGTResRef = miscConf.getBoolean('a');
            bDrawLinkState = miscConf.getBoolean('l');
            bNoNoLinkInfo = miscConf.getBoolean('n');
            bDisableCtrlWheel = miscConf.getBoolean('z');
            bAlwaysShowResCheckBox = miscConf.getBoolean('c');
            int nStep = miscConf.getInt('s');
            // When 's' holds no number but reads as true, a smooth scroll step of 5 is used.
            if (nStep == 0 && miscConf.getBoolean('s')) {
                nStep = 5;
            }
            nSmoothScrollStep = nStep;
            // The threshold is 3 when unset, both here and without MiscConf, and is otherwise kept
            // in 1..1000.
            nDefRCFThreshold = miscConf.getIntInRangeIfExists('r', 3, 1, 1000);
            nMinResNumColumns = miscConf.getInt('w');
            bRNZeroPadding = miscConf.getBoolean('p');
            bShowSelRes = miscConf.getBoolean('r');
        } else {
            nDefRCFThreshold = 3;
        }
        // The key is read exactly as spelled here. A different spelling would not find the values
        // already stored under it.
        V2CPackedPropValue statusBarConf = userProperty.getPackedValue("ThreadView.StausBarConf");
        if (statusBarConf != null) {
            sBBSStatusFormat = statusBarConf.getString('f');
        }
        rClipBounds = new Rectangle();
        cFilterColor = new Color(V2CApp.isWinType() ? 7381168 : 8442080);
        iNumKeyPopupResIndex = -1;
    }

    /**
     * A current gesture map, when one is set, takes precedence over the "ThreadView" map.
     */
    static V2CGestureMap getGestureMap() {
        V2CGestureMap vgm = vCurrentGestureMap;
        return vgm != null ? vgm : vGestureMap;
    }

    static void setScrollBarWidth(JScrollBar bar) {
        int width = bar.getPreferredSize().width;
        // A preferred width of 0 or less is replaced by the look-and-feel scroll bar width.
        if (width <= 0) {
            width = UIManager.getInt("ScrollBar.width");
        }
        nScrollBarWidth = width;
    }

    /**
     * Stores the delay only when it differs from 300, and drops the shared timer so it is not
     * reused with the old delay. Setting the current value does nothing.
     */
    static void setPopupDelay(int nPopupDelay) {
        if (nPopupDelay == V2CAbstractThreadPanel.nPopupDelay) {
            return;
        }
        V2CAbstractThreadPanel.nPopupDelay = nPopupDelay;
        V2CProperty userProperty = V2CApp.getUserProperty();
        if (nPopupDelay != 300) {
            userProperty.putInt("ThreadView.PopupDelay", nPopupDelay);
        } else {
            userProperty.remove("ThreadView.PopupDelay");
        }
        if (tPopupTimer != null) {
            if (tPopupTimer.isRunning()) {
                tPopupTimer.stop();
            }
            tPopupTimer = null;
        }
    }

    /**
     * The current colors must be non-null, since equals is called on them. Each changed color is
     * stored, and panels repaint only if one changed. The cached icons are cleared on every call,
     * so they are rebuilt even when no color changed.
     */
    static void updateMarkBG(Color cBookMarkBG, Color cNewMarkBG, Color cWritePreviewMarkBG) {
        V2CProperty userProperty = V2CApp.getUserProperty();
        boolean bBookMarkChanged = !V2CAbstractThreadPanel.cBookMarkBG.equals(cBookMarkBG);
        if (bBookMarkChanged) {
            V2CAbstractThreadPanel.cBookMarkBG = cBookMarkBG;
            userProperty.putColor("ThreadView.BookMarkBG", cBookMarkBG);
        }
        boolean bNewMarkChanged = !V2CAbstractThreadPanel.cNewMarkBG.equals(cNewMarkBG);
        if (bNewMarkChanged) {
            V2CAbstractThreadPanel.cNewMarkBG = cNewMarkBG;
            userProperty.putColor("ThreadView.NewMarkBG", cNewMarkBG);
        }
        boolean bWritePreviewMarkChanged = !V2CAbstractThreadPanel.cWritePreviewMarkBG.equals(cWritePreviewMarkBG);
        if (bWritePreviewMarkChanged) {
            V2CAbstractThreadPanel.cWritePreviewMarkBG = cWritePreviewMarkBG;
            userProperty.putColor("ThreadView.WritePreviewMarkBG", cWritePreviewMarkBG);
        }
        if (bBookMarkChanged || bNewMarkChanged || bWritePreviewMarkChanged) {
            V2CThreadPanel.repaintActivePanel();
        }
        icAutoScroll = null;
        imgThmbIcon = null;
        imgThmbNewIcon = null;
        clearThumbnailStatusIcon();
    }

    /**
     * bShowRectFrame is true when any one of the three frames is drawn.
     */
    static void setDrawRectFrame(boolean bDrawMarginFrame, boolean bDrawBorderFrame, boolean bDrawPaddingFrame) {
        V2CAbstractThreadPanel.bDrawMarginFrame = bDrawMarginFrame;
        V2CAbstractThreadPanel.bDrawBorderFrame = bDrawBorderFrame;
        V2CAbstractThreadPanel.bDrawPaddingFrame = bDrawPaddingFrame;
        bShowRectFrame = bDrawMarginFrame || bDrawBorderFrame || bDrawPaddingFrame;
    }

    /**
     * Returns repaint flags: 1 when the setting changed, 0 otherwise. The last argument matches
     * the default used when the setting is read at startup.
     */
    static int setDrawDirect(boolean bDrawDirect) {
        if (V2CApp.setBooleanUserProperty("ThreadView.DrawDirect", V2CAbstractThreadPanel.bDrawDirect, bDrawDirect, true)) {
            V2CAbstractThreadPanel.bDrawDirect = bDrawDirect;
            return 1;
        }
        return 0;
    }

    /**
     * Returns repaint flag 8 when changed, 0 otherwise.
     */
    static int setDrawNewMark(boolean bDrawNewMark) {
        if (V2CApp.setBooleanUserProperty("ThreadView.DrawNewMark", V2CAbstractThreadPanel.bDrawNewMark, bDrawNewMark, true)) {
            V2CAbstractThreadPanel.bDrawNewMark = bDrawNewMark;
            return 8;
        }
        return 0;
    }

    static boolean isAutoAA() {
        return bAutoAA;
    }

    /**
     * Only switching on triggers autoAAChanged. Switching off just stores the value and returns
     * the flag.
     */
    static int setAutoAA(boolean bAutoAA) {
        if (V2CApp.setBooleanUserProperty("ThreadView.AutoAA", V2CAbstractThreadPanel.bAutoAA, bAutoAA, false)) {
            V2CAbstractThreadPanel.bAutoAA = bAutoAA;
            if (bAutoAA) {
                V2CThreadPanel.autoAAChanged();
            }
            return 8;
        }
        return 0;
    }

    /**
     * bHighlightResRef is not a key of its own. It is stored as 'a' inside the packed RefConf, so
     * a change rewrites the whole RefConf value.
     */
    static int setHighlightReferredRes(boolean bHighlightReferredRes, boolean bHighlightResRef) {
        int repaintFlags = 0;
        if (V2CApp.setBooleanUserProperty("ThreadView.HighlightReferredRes", V2CAbstractThreadPanel.bHighlightReferredRes, bHighlightReferredRes, true)) {
            V2CAbstractThreadPanel.bHighlightReferredRes = bHighlightReferredRes;
            repaintFlags |= 1;
        }
        if (bHighlightResRef != V2CAbstractThreadPanel.bHighlightResRef) {
            V2CAbstractThreadPanel.bHighlightResRef = bHighlightResRef;
            saveResRefConf();
            repaintFlags |= 1;
        }
        return repaintFlags;
    }

    static void toggleShowSelRes() {
        bShowSelRes = !bShowSelRes;
        saveMiscConf();
        V2CThreadPanel.repaintActivePanels(true);
    }

    /**
     * When every value equals what the static loader assumes without RefConf, the key is removed.
     * These defaults are 1 expanded anchor, unlimited lines and minimum index 0. 'n', 'l' and 'm'
     * are written only when they differ from those defaults.
     */
    static void saveResRefConf() {
        V2CProperty userProperty = V2CApp.getUserProperty();
        if (!bDefExpandResAnchor && !bExpandResAnchorBeforeMessage
                && !bUseCurrentStyleForInnerRes && !bNoThumbnailInInnerRes
                && nMaxResAnchorExpand <= 1 && nMaxInnerResMsgLines >= Integer.MAX_VALUE
                && nMinInnerResIndex <= 0 && !bHighlightResRef) {
            userProperty.remove("ThreadView.RefConf");
        } else {
            V2CPackedPropValue ripv = new V2CPackedPropValue();
            ripv.setBoolean('e', bDefExpandResAnchor);
            ripv.setBoolean('b', bExpandResAnchorBeforeMessage);
            ripv.setBoolean('t', bNoThumbnailInInnerRes);
            ripv.setBoolean('s', bUseCurrentStyleForInnerRes);
            if (nMaxResAnchorExpand > 1) {
                ripv.setInt('n', nMaxResAnchorExpand);
            }
            if (nMaxInnerResMsgLines > 0 && nMaxInnerResMsgLines < Integer.MAX_VALUE) {
                ripv.setInt('l', nMaxInnerResMsgLines);
            }
            if (nMinInnerResIndex > 0) {
                ripv.setInt('m', nMinInnerResIndex);
            }
            ripv.setBoolean('a', bHighlightResRef);
            userProperty.putPackedValue("ThreadView.RefConf", ripv);
        }
    }

    /**
     * bHighlightIDInRes is stored as 'a' inside the packed IDConf, so it is saved through
     * saveIDConf.
     */
    static int setHighlightRepeatedID(boolean bHighlightRepeatedID, boolean bHighlightIDInRes) {
        int repaintFlags = 0;
        if (V2CApp.setBooleanUserProperty("ThreadView.HighlightRepeatedID", V2CAbstractThreadPanel.bHighlightRepeatedID, bHighlightRepeatedID, true)) {
            V2CAbstractThreadPanel.bHighlightRepeatedID = bHighlightRepeatedID;
            repaintFlags |= 1;
        }
        if (bHighlightIDInRes != V2CAbstractThreadPanel.bHighlightIDInRes) {
            V2CAbstractThreadPanel.bHighlightIDInRes = bHighlightIDInRes;
            saveIDConf();
            repaintFlags |= 1;
        }
        return repaintFlags;
    }

    static void saveIDConf() {
        V2CProperty userProperty = V2CApp.getUserProperty();
        Color vIDHighLightColor = V2CAbstractThreadPanel.vLastIDHighLightColor;
        // Yellow is treated like an unset color. With highlighting off, the key is removed rather
        // than storing it.
        if (!bHighlightIDInRes && (vIDHighLightColor == null || vIDHighLightColor.equals(Color.YELLOW))) {
            userProperty.remove("ThreadView.IDConf");
        } else {
            V2CPackedPropValue ipv = new V2CPackedPropValue();
            ipv.setBoolean('a', bHighlightIDInRes);
            if (vIDHighLightColor != null) {
                ipv.setColor('C', vIDHighLightColor);
            }
            userProperty.putPackedValue("ThreadView.IDConf", ipv);
        }
    }

    /**
     * Changes the same setting as setHighlightRepeatedID. It can repaint the active panel itself,
     * and returns 1 only on a change.
     */
    static int setHighlightRepeatedAux(boolean bHighlightRepeatedID, boolean bAutoRepaintPanel) {
        if (V2CApp.setBooleanUserProperty("ThreadView.HighlightRepeatedID", V2CAbstractThreadPanel.bHighlightRepeatedID, bHighlightRepeatedID, true)) {
            V2CAbstractThreadPanel.bHighlightRepeatedID = bHighlightRepeatedID;
            if (bAutoRepaintPanel) {
                V2CThreadPanel.repaintActivePanel();
            }
            return 1;
        }
        return 0;
    }

    static boolean getFixYearString() {
        return bFixYearString;
    }

    /**
     * Only the stored value and the field change here. Nothing is repainted.
     */
    static void setFixYearString(boolean bFixYearString) {
        if (V2CApp.setBooleanUserProperty("ThreadView.FixYearString", V2CAbstractThreadPanel.bFixYearString, bFixYearString, false)) {
            V2CAbstractThreadPanel.bFixYearString = bFixYearString;
        }
    }

    static void setGroupThumbnail(boolean bGroupThumbnail, boolean bGroupThumbnailBeforeMessage, boolean bHideBeIcon, boolean bAutoDownloadBeIcon) {
        // No work is done when all four values are unchanged.
        if (bGroupThumbnail == V2CAbstractThreadPanel.bGroupThumbnail
                && bGroupThumbnailBeforeMessage == V2CAbstractThreadPanel.bGroupThumbnailBeforeMessage
                && bHideBeIcon == V2CAbstractThreadPanel.bHideBeIcon
                && bAutoDownloadBeIcon == V2CAbstractThreadPanel.bAutoDownloadBeIcon) {
            return;
        }
        // Only the two grouping flags affect layout, so only they force the thread styles to
        // reload.
        boolean bLayoutChanged = (bGroupThumbnail != V2CAbstractThreadPanel.bGroupThumbnail) || (bGroupThumbnailBeforeMessage != V2CAbstractThreadPanel.bGroupThumbnailBeforeMessage);
        V2CAbstractThreadPanel.bGroupThumbnail = bGroupThumbnail;
        V2CAbstractThreadPanel.bGroupThumbnailBeforeMessage = bGroupThumbnailBeforeMessage;
        V2CAbstractThreadPanel.bHideBeIcon = bHideBeIcon;
        V2CAbstractThreadPanel.bAutoDownloadBeIcon = bAutoDownloadBeIcon;
        saveThumbnailConf();
        V2CProperty userProperty = V2CApp.getUserProperty();
        // BeIconConf exists only while one of its flags is set. With both false the key is
        // removed, which reads back as both false.
        if (bHideBeIcon || bAutoDownloadBeIcon) {
            V2CPackedPropValue tcpv = new V2CPackedPropValue();
            tcpv.setBoolean('H', bHideBeIcon);
            tcpv.setBoolean('D', bAutoDownloadBeIcon);
            userProperty.putPackedValue("ThreadView.BeIconConf", tcpv);
        } else {
            userProperty.remove("ThreadView.BeIconConf");
        }
        // Thumbnail status icons are rebuilt for the new settings. The layout is always
        // recalculated once something has changed.
        clearThumbnailStatusIcon();
        if (bLayoutChanged) {
            V2CThreadStyle.reloadAll();
        }
        V2CThreadPanel.recalcLayoutAll();
    }

    static void setDrawLinkState(boolean bDrawLinkState, boolean bNoNoLinkInfo) {
        // Both flags are stored in MiscConf, so either change rewrites it and repaints the active
        // panel.
        if (bDrawLinkState != V2CAbstractThreadPanel.bDrawLinkState
                || bNoNoLinkInfo != V2CAbstractThreadPanel.bNoNoLinkInfo) {
            V2CAbstractThreadPanel.bDrawLinkState = bDrawLinkState;
            V2CAbstractThreadPanel.bNoNoLinkInfo = bNoNoLinkInfo;
            saveMiscConf();
            V2CThreadPanel.repaintActivePanel(true);
        }
    }
}
