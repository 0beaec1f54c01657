package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuListener;
import javax.swing.UIManager;
import java.awt.RenderingHints;
import java.awt.image.VolatileImage;
import java.io.File;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Insets;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.event.ActionEvent;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;
import java.awt.GradientPaint;
import java.awt.TexturePaint;
import javax.swing.SwingUtilities;
import java.awt.geom.Rectangle2D;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.Dimension;
import java.awt.geom.Line2D;
import java.awt.EventQueue;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseWheelEvent;
import java.util.regex.Pattern;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import javax.swing.JFrame;
import java.awt.Toolkit;
import java.util.regex.PatternSyntaxException;
import javax.swing.JPopupMenu;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Collections;
import java.util.Comparator;
import java.io.BufferedWriter;
import java.io.IOException;
import javax.swing.JFileChooser;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Set;
import java.awt.SystemColor;
import javax.swing.JTextField;
import java.awt.Component;
import javax.swing.event.PopupMenuEvent;
import java.awt.Window;
import java.awt.KeyboardFocusManager;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import javax.swing.TransferHandler;
import java.awt.Container;
import java.awt.event.InputEvent;

///////////////////////////////////////////////////////////////////////////////
//
//	スレッド表示クラス
//
///////////////////////////////////////////////////////////////////////////////
/**
 * Abstract base for a thread panel. Most configuration, scratch buffers and timers are static, so
 * they are shared by every panel instance, including popups.
 *
 * Base for thread view panels. Its static fields hold the view settings shared by every panel;
 * they are loaded once from the user properties and written back by the setters below.
 *
 * スレッドパネル/ポップアップパネルの共通部分
 *
 * Base panel that lays out and paints thread res: header segments, name, message, note, anchored
 * inner res and thumbnails. Most draw state is kept in fields, so one panel draws one res at a
 * time.
 *
 * Abstract base for the panels that draw thread responses. Per-segment override and HTML request
 * fields are shared mutable state for the segment being drawn, so they are only meaningful during
 * one draw pass.
 *
 * Scrollable view of a thread's responses, used both as the main view and as a popup (bPopup).
 * Navigation keys go to the open popup child when checkKeyForwarding() says so, and most moves
 * apply only when nMode is 0.
 *
 * Abstract base for thread and Twitter-timeline panels. It holds the shared selection, popup and
 * NG state, and routes menu actions. bNewThread and bTwitter are final, so the set of allowed
 * actions is fixed for the panel's lifetime.
 *
 * This is the shared base of thread panels and their popups. bPopup, bNewThread and bTwitter
 * switch off actions that do not apply to that kind of view.
 *
 * This is the base for thread display panels. It holds the selection, popup position and marker
 * state. When bTwitter or bNewThread is set, the thread-specific actions return without doing
 * anything.
 *
 * Base for thread views. Each image, link-cache and NG-file action resolves its targets the same
 * way: the selected text, the link under the pointer or popup, or a forwarded popup child.
 *
 * Panel to show V2CThreadItem.
 */
@SuppressWarnings("serial")
public abstract class V2CAbstractThreadPanel
	extends JPanel
	implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener,
				V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu
{
	/**
	 * レスノートの領域を表す矩形シェイプ。
	 */
	static class ResNote
	{
		/**
		 * The fields are final, but the Rectangle itself stays mutable. Changing rBox moves the
		 * note's area in place.
		 */
		final int iRes;
		final Rectangle rBox;

		ResNote(int iRes, Rectangle rBox)
		{
			this.iRes = iRes; this.rBox = rBox;
		}
	}

	/**
	 * レス選択チェックボックスを構成する矩形シェイプ。
	 */
	static class ResCheckBox
	{
		final int iRes;
		final Rectangle rBox;
		final boolean bExplicitTag;

		ResCheckBox(int iRes, int x, int y, boolean bExplicitTag)
		{
			// The box starts at (x, y) with zero width and height. A java.awt.Rectangle of that
			// size contains no point, so hit tests miss it until it is resized.
			this.iRes = iRes; rBox = new Rectangle(x, y, 0, 0); this.bExplicitTag = bExplicitTag;
		}
	}

	/**
	 * The values that nMode takes.
	 */
	static final int MODE_NORMAL = 0, MODE_GRAPH = 1, MODE_GALLERY = 2;

	static final int
		POPUP_RESNUM = 0, POPUP_NGREASON = 1, POPUP_NAME = 2, POPUP_NAMEOTHER = 3, POPUP_MAIL = 4,
		POPUP_ID = 5, POPUP_IDALIAS = 6, POPUP_BE = 7, POPUP_AUX = 8, POPUP_RESLINK = 9,
		POPUP_LINK = 10, POPUP_SELECTEDTEXT = 11, POPUP_RES = 121, POPUP_FILTER = 13,
		POPUP_INREPLYTO = 14, POPUP_NOTIFICATION = 15;

	static final int MAXRESNUMNORMAL = 999;

	/**
	 * Bounds in milliseconds for a popup delay, from 10 ms to 10 s.
	 */
	static final int MIN_POPUP_DELAY = 10, MAX_POPUP_DELAY = 10000;

	static final int
		LAYOUT_HEADEREX = 0, LAYOUT_HEADER = 1, LAYOUT_BOOKMARK = 2, LAYOUT_NEWMARK = 3,
		LAYOUT_PREVIEWMARK = 4, LAYOUT_SEPARATOR = 5, LAYOUT_FOOTER = 6,
		LAYOUT_TOPBAR = 7, LAYOUT_BOTTOMBAR = 8;

	/**
	 * These are bit flags that are combined with '|'. DRAW_FULL is 0x06 and DRAW_FULLSPACE is
	 * 0x07, so testing a single bit with '&' also matches the combined values.
	 */
	private static final int DRAW_NONE = 0x00, DRAW_SPACE = 0x01, DRAW_DRAW = 0x02, DRAW_SHAPE = 0x04;
	private static final int DRAW_FULL = DRAW_SHAPE | DRAW_DRAW, DRAW_FULLSPACE = DRAW_FULL | DRAW_SPACE;

	/**
	 * Every key except sHTMLSaveDirKey starts with sKeyPrefix, so changing the prefix changes
	 * every stored key name at once.
	 */
	static final String
		sKeyPrefix = "ThreadView.",
		sViewPositionKey = sKeyPrefix + "ViewPosition:",
		sTimeHighlightKey = sKeyPrefix + "TimeHighlight:",
		sPopupDelayKey = sKeyPrefix + "PopupDelay",
		sDrawNewMarkKey = sKeyPrefix + "DrawNewMark",
		sHideResNumsKey = sKeyPrefix + "HideResNums:",
		sResHideCacheKey = sKeyPrefix + "ResHideCache:",
		sAAResKey = sKeyPrefix + "AARes:",
		sGetClickedLinkDirectKey = sKeyPrefix + "GetClickedLinkDirect",
		sBookMarkKey = sKeyPrefix + "BookMark:",
		sBookMarkBGKey = sKeyPrefix + "BookMarkBG",
		sNewMarkBGKey = sKeyPrefix + "NewMarkBG",
		sWritePreviewMarkBGKey = sKeyPrefix + "WritePreviewMarkBG",
		sHighlightReferredResKey = sKeyPrefix + "HighlightReferredRes",
		sFixYearStringKey = sKeyPrefix + "FixYearString",
		sHighlightRepeatedIDKey = sKeyPrefix + "HighlightRepeatedID",
		sDrawDirectKey = sKeyPrefix + "DrawDirect",
		sNewTabWithSimpleLinkClickKey = sKeyPrefix + "NewTabWithSimpleLinkClick",
		sPopupConfKey = sKeyPrefix + "PopupConf",
		sScrollConfKey = sKeyPrefix + "ScrollConf",
		sDispConvConfKey = sKeyPrefix + "DispConvConf",
		sAutoAAKey = sKeyPrefix + "AutoAA",
		sCitationMarkKey = sKeyPrefix + "CitationMark",
		sThumbnailConfKey = sKeyPrefix + "ThumbnailConf",
		sBeIconConfKey = sKeyPrefix + "BeIconConf",
		sRefConfKey = sKeyPrefix + "RefConf",
		sIDConfKey = sKeyPrefix + "IDConf",
		sMiscConfKey = sKeyPrefix + "MiscConf",
		sMiscPanelConfKey = sKeyPrefix + "MiscPanelConf:",
		sSNSDisplayConfKey = sKeyPrefix + "SNSDisplayConf:",
		sStatusBarConfKey = sKeyPrefix + "StausBarConf",
		sScrapConfKey = sKeyPrefix + "ScrapConf",
		sResSeparatorsKey = sKeyPrefix + "ResSeparators",
		sHTMLSaveDirKey = "HTMLSaveDir";

	/**
	 * nScale is meant to stay within -5 to 5, a range of 11 steps.
	 */
	static final int SCALE_MIN = -5, SCALE_MAX = 5;

	static final double dItalicAngle = 0.3d;

	private static final int nThumbnailSpace = 3;
	private static final int nGroupThumbnailSpace = 10;

	static final int nHeaderSpecialFieldMask;

	static int
		nScrollBarWidth, nSNSAvatarSize, TWITTER_FONTSIZE, TWITTER_MESSAGEFONTSIZE;

	/**
	 * Static image buffers, shared by every panel rather than allocated per instance.
	 */
	static Image imgBuf;

	int charSpace, lineHeight;

	static BufferedImage biBarBuf;

	static final boolean bUseVolatileImage = true;

	static V2CThreadPanelLayout vtpLayout = new V2CThreadPanelLayout();

	static final V2CGestureMap vGestureMap;

	static V2CGestureMap vCurrentGestureMap;
	static V2CLinkTextSegment vGestureLinkTextSegment;
	static boolean bSelTextGesture, bDrawDirect;

	/**
	 * Static scratch values shared by all panels. Their contents are valid only until the next
	 * user overwrites them. The two 3-element arrays hold the x and y coordinates of one
	 * three-vertex polygon.
	 */
	static final Point pTempPoint = new Point();
	static final int[] iXResMark = new int[3], iYResMark = new int[3];
	static Color cResMark = new Color(0xBFFF7F), cResMarkBorder = new Color(0x7FFF7F),
			cBookMarkBG, cNewMarkBG, cWritePreviewMarkBG, cSelectedResColor = new Color(0xFF6347);

	static final boolean bPopupResFromLink = true;

	static boolean bDrawNewMark, bJumpByNumKey, bDisableCtrlWheel,
			bNoMailIsAge, bHighlightReferredRes, bHighlightRepeatedID, bHighlightResRef,
			bHighlightIDInRes;
	static Color vLastIDHighLightColor;

	static boolean bFixYearString, bHideBeIcon,
			bAutoDownloadBeIcon, bCopyWhenSelect, bGroupThumbnail,
			bGroupThumbnailBeforeMessage, bUseThumbnailGesture, bDrawLinkState,
			bNoNoLinkInfo;

	static boolean bPopupWhenInactive, bNoFocusWhenPopup, bSuppressPopupWithoutFocus,
		bAlwaysShowResCheckBox, bOmitOriginalRes, bNoTextPUForEmptyResPU, bResetUnreadWhenShown,
		bShowSelRes, bParseJPDomain;
	static int nSmoothScrollStep;
	private static final int nInnerResMarkWidth = 10;

	static boolean bDefExpandResAnchor, bExpandResAnchorBeforeMessage, bNoThumbnailInInnerRes,
			bUseCurrentStyleForInnerRes;

	static int nMaxResAnchorExpand, nMaxInnerResMsgLines, nMinInnerResIndex, ilInnerResDrawn[];
	static float fVWheelScrollFactor;
	static boolean bAutoAA;
	static int nMaxConsNL;
	private static final boolean bShowThumbnailInPopup = true;
	static boolean bShowRectFrame, bDrawMarginFrame, bDrawBorderFrame, bDrawPaddingFrame,
			bDrawThreadBG, bDrawBGColor, bDrawBGImage,
			bDrawBorderImage, bDrawBorder, bDrawBoxShadow;
	static String sCitationMark;
	static boolean bOmitSingleGTResRef;

	static final String sDefBBSStatusFormat = "%T\uff1a %M";
	static String sBBSStatusFormat;

	/**
	 * Each timer is static and therefore one per application. The matching owner field records
	 * which panel the timer currently serves, and any code that reuses the timer must update that
	 * owner as well.
	 */
	static V2CAbstractThreadPanel atpPopupTimerOwner;

	static Timer tPopupTimer, tClosePopupTimer;

	static final boolean bClosePopupByTimer = false;
	static V2CAbstractThreadPanel atpClosePopupTimerOwner;

	static V2CAbstractThreadPanel atpAutoScrollTimerOwner;
	static Timer tAutoScrollTimer;
	static int nMinResNumColumns;

	static boolean bRNZeroPadding;

	/**
	 * ポップアップウィンドウを表示する遅延時間(ms)
	 */
	static int nPopupDelay, nClosePopupDelay;

	static ImageIcon icAutoScroll;
	static Image imgThmbIcon, imgThmbNewIcon;
	static final BufferedImage[] bilThumbnailStatusIcon;
	static int nThumbnailIconWidth, nThumbnailIconHeight;

	/**
	 * Off by default. When set, the named submenu is expanded only in the thread and Twitter panel
	 * menus.
	 */
	static boolean bExpandGetDelPMItems = false;
	static BufferedImage	imgFavoritedMark	= null;

	private static final boolean bUseLinkStateBuffer;
	private static BufferedImage vLinkStateBuffer;
	private static Graphics2D vLinkStateBufferGraphics;
	static int nDefRCFThreshold;

	final boolean bPopup, bNewThread, bTwitter;
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	char cTLType;
	long lTLOwnerID;
	V2CTwitterUser vTLOwner;
	V2CThreadOpenRequest vThreadOpenRequest;
	V2CAbstractThreadPanel vtpThreadParent, vtpParent;
  V2CPopupPanel vppChild = null;
	boolean bFloating;
	V2CCheckBoxRenderer vCheckBoxRenderer;

	int nMode;
	V2CThreadGraph vtgThreadGraph; V2CThreadGallery vThreadGallery;
	boolean bOneLineMode, bWritePanelShown, bOpenWritePanelRequest,
		bClosed, bPointerInside;

	/**
	 * These are volatile, so a write on one thread is visible to reads on another without taking
	 * oDrawLock.
	 */
	volatile boolean bUpdating, bContentHeightCalculated, bHasContent;
	boolean bNoResDisplayed, bLineWrap, bShowNGRes;

	/**
	 * -1 is below every valid response index and serves as the starting value here, as it does for
	 * iSelectedResIndex and iCurrentRes2.
	 */
	int iBookMark = -1, nBookMarkHeight, nYNewMark, nNewMarkHeight;
	volatile int nLastNResLocal;

	boolean bPointerInsidePopupShape, bPointerOutOfPopupShape;

  ActiveShape asPopupWindow = null;

	Point pPopupMenu;
	ActiveShape asPopupMenu;
	ResCheckBox rcbPopupMenu;
	ResNote rnPopupMenu;

	/**
	 * 最後に発生したマウスイベント。
	 */
  MouseEvent meLastMouseEvent = null;

	boolean bSuppressCloseChildPopups;
	int nPopupType;

	MouseInputAdapter mlMouseListener;

  boolean         bPopupMenuShowing = false;

	int iResToMark, iInsLeft, iInsTop;
	V2CBackgroundImageSetting vbisBGImage;
	V2CNGWordMatrix vNGWordMatrix;
	V2CNameKeywordHighlightSet vNameKWHighlightSet;
	V2CKeywordHighlightSet vKeywordHighlightSet;
	V2CSpecialKeywordHighlight vSpecialKeywordHighlight;
	V2CNGTwitterUserSet vNGTwitterUserSet;
	V2CNGTwitterClientSet vNGTwitterClientSet;
	V2CTextMarker vTextMarker;
	V2CResNote vResNote;
	V2CTweetFilter vTweetFilter;
	int nTweetFilterMask;

	/**
	 * A zero-length array used only as a monitor. The field is final, so every block that
	 * synchronizes on it always locks the same object.
	 */
	final Object oDrawLock = new byte[0];

	boolean bImageChanged, bWaitingRepaint, bStyleChanged, bDrawWritePreview;
	private boolean bInlineImageChanged;
	int nCalcTime, nDrawTime;
	V2CThreadStyle vNormalThreadStyle, vThreadStyle;
	V2CResStyle vDefResStyle, vLastResStyle;
	int nDefMinWidth, ilDefRectWidths[], ilLastRectWidths[];
	HashMap hmRectWidths;
	boolean bExpandResAnchor, bDrawingInnerRes;
	V2CResStyle vLastInnerResStyle;
	int[] ilLastInnerRectWidths;
	HashMap hmInnerRectWidths;
	int[] ilResRefBuffer;
	int nInnerResMsgLines;
	boolean bMoreLinesInInnerRes;

	boolean bAltMode;
	Color cFGOverride;

	boolean bBOverride, bULOverride, bBULOverride, bSOverride, bBSOverride;
	Color cULColor;

	boolean bHTMLBoldRequest, bHTMLItalicRequest, bHTMLUnderlineRequest,
		bHTMLStrikeRequest;
	Color cHTMLFontColorRequest;
	ArrayList alHTMLFontColorRequest;
	Color cHTMLBGColorRequest;
	ArrayList alHTMLBGColorRequest;
	boolean bHTMLFontRequestOverride, bHTMLIndentRequest;
	int nExtraHangOver;

	int nScale;
	double dScale;
	float fBoldOffset;

	JScrollBar jsbVertical, jsbHorizontal;
	int lastVerticalScrollBarValue, lastHorizontalScrollBarValue;
	boolean bVSBShown, bHSBShown;

	/**
	 * The list reference is final, but its contents change. Callers clear it and refill it rather
	 * than assigning a new list.
	 */
	final ArrayList<ActiveShape> alShapes = new ArrayList<ActiveShape>();
	ArrayList alSelRects, alResCheckBoxes, alResNotes;

	final HashSet hsSSSP = new HashSet();

	/**
	 * A one-character scratch buffer, reused to avoid creating a new array for each character.
	 */
	char[] clTmpBuf = new char[1];
	Rectangle rDrawingArea;

	int nThreadDisplayHeight, nHeaderExHeight, nHeaderHeight, nTopBarHeight,
		nTopBarHeight0,	nTopBarMarginOffset, nBottomBarHeight, nBottomBarHeight0, nBottomBarMarginOffset;
	boolean bDrawTopBar, bDrawBottomBar;
	int nContentHeight, nContentHeight0, nGalleryHeight, nPreviewMarkHeight, nWritePreviewHeight,
		nMaxLineLength, nCalMinWidth;
	/**
	 * Only the array references are volatile. A new array becomes visible to other threads, but
	 * element writes into an existing array get no such guarantee.
	 */
	volatile int[] nlDisplayIndex, nlNLines;
	int[] nlWidths;
	int[][] nllLayoutInfo, nllInnerLayoutInfo;
	int[] ilHeaderExLayoutInfo, ilHeaderLayoutInfo, ilBookMarkLayoutInfo,
		ilNewMarkLayoutInfo, ilPreviewMarkLayoutInfo, ilSeparatorLayoutInfo,
		ilPreviewLayoutInfo, ilFooterLayoutInfo,
		ilTopBarLayoutInfo, ilBottomBarLayoutInfo;

	boolean bDrawingFooter;
	/**
	 * Only the first nDisplayIndex entries of nlDisplayIndex are read by the loops here.
	 */
	int nDisplayIndex = 0; // 表示するレス数
	volatile int nMaxCalculatedRes;
	boolean bDisplayAll;

	Timer vRelTimeUpdateTimer, tDragAutoScrollTimer;
	boolean bDragAutoScrollDirection, bAutoScrolling, bFixASSpeed, bASPausing;
	int nXScrollOrigin, nYScrollOrigin, nYScroll, nYSpeedOffset;

  boolean bDragScrolling = false;
	int iYDS0;
	boolean							bSmoothScrolling						= false;

	String[] slNoName;
	boolean bBBS_JP_CHECK, bBLTRequest;
	int nLastDrawX, nLastDrawY, nTopDrawY, nBottomDrawY, iSelectedResIndex = -1;
	boolean bRepaintRequestAfterSelResChange;
	int iSelResTop, iSelResBottom;
	ArrayList alDrawnRes = new ArrayList();

	/**
	 * Each ViewPosition is created once and is final, so position updates modify these objects in
	 * place instead of replacing them.
	 */
	final ViewPosition vpDispPos = new ViewPosition(), vpTargetPos = new ViewPosition(),
		vpDispPos2 = new ViewPosition(),
		vpCurrentPos = new ViewPosition(), vpCurrentPos0 = new ViewPosition(),
		vpMarkPos = new ViewPosition();
	int iCurrentRes2 = -1, iCurrentLine2, iCurrentOffset2;
	boolean bCurrentEdge2;

  boolean bSelectionActive = false;
	ClickPosition cpSelAnchor, cpSelStart, cpSelEnd;
	boolean bSelAnchorAtEnd, bSelDragged;
	V2CResItem vResItemOfSelWritePreview;
	String sSelText, sTmpSelText;

	ClickPosition cpPopupPosition, cpSearch;
	int ncSearch;
	boolean bHighlightFindText;
	long ltSearch;

	V2CLink vlClickedThumbnail; // A link of thumnail that the mouse cursor is on.

	V2CThreadFilterSelector vThreadFilterSelector;
	boolean bThreadFilterSelectorShown;

	Rectangle rDrawingRect; // レス解析・描画時に使用する
	private static final int nASIRadius = 14;
	/**
	 * The width is 14 + 14 + 2 = 30 pixels and the centre is at 15, one pixel inside each radius.
	 * The triangle edge is 3 + 3 = 6.
	 */
	private static final int nASIWidth = nASIRadius + nASIRadius + 2;
	private static final int nASICenter = nASIRadius + 1;
	private static final int nASIInnerRadius = 3;
	private static final int nASITriangleEdgeLength = nASIInnerRadius + nASIInnerRadius;

	static final Rectangle rClipBounds;

/* ******************************************************************
	レス解析・描画時に使用する
****************************************************************** */

	boolean bHasResCheckBox, bHasResCheckBox2, bHasThumbnail, bHasThumbnail2, bHasResNote,
		bHasResNote2;
	/**
	 * Preallocated with room for 1000 entries. A response that needs more entries requires a
	 * larger array.
	 */
	int nTextAlign, nTextAlign2, nThumbnailCount, nThumbnailCount2, ilLineLength[] = new int[1000],
		ilLineLength2[], nLineLength, nLineLength2, nResNoteHeight;
	V2CSSTextShadow ssTextShadow, ssTextShadow2;
	String sSeparatorText;
	V2CIDHighlightItem vCurrentIDHighlightItem, vCurrentIDHighlightItem2,
		vCurrentAuxHighlightItem, vCurrentAuxHighlightItem2;
	boolean bIDHighlighted, bLocalCalcReady;

	ArrayList alThumbnailSegments = new ArrayList(), alThumbnailSegments2;
	boolean bThumbnailRect;
	int nDivRightEdge;
	int								nBoxRightEdge							= 0;

	boolean bSettingVSB;

	V2CLinkTextSegment ltsImagePopup;

/* ******************************************************************
	selection handling
****************************************************************** */

	boolean bSTIMSet;
	/**
	 * Equals Integer.MAX_VALUE / 2 (1073741823). It sits far above any real response index, and
	 * adding an offset of up to that size to it still does not overflow an int.
	 */
	static final int RESIDX_FOOTER = Integer.MAX_VALUE / 2;

	boolean bPressedOnChar; // 直前の選択行位置に文字があった
	/**
	 * SEL_FIRST and SEL_LAST sit just outside the selection modes 2 through 7, so a mode m is one
	 * of them exactly when SEL_FIRST < m < SEL_LAST.
	 */
	private static final int SEL_FIRST = 1, SEL_WORD = 2, SEL_LINE = 3, SEL_BLOCK = 4, SEL_RES = 5,
		SEL_ALL = 6, SEL_DRAG = 7, SEL_LAST = 8;

	static Color cSelectionColor, cSelectedTextColor, cSelectedImageColor, cSearchColor,
		cFilterColor;
	String sFilterString;
	Matcher mFilterMatcher;
	boolean bFilterRegEx, bFilterCaseSens, bFilterMsgBody;

	/**
	 * The height is negative, so this offset points upward from its anchor, while the width points
	 * to the right.
	 */
	private static final int nTwPltPuWidth = 20, nTwPltPuHeight = -20;

/* ******************************************************************
	auto scrolling
****************************************************************** */

	static final float fAutoScrollFactor = 0.0000005f;
	long lLastAutoScrollTime;
	float fAutoScrollRemainder;

	int nSmoothScrollCounter, nSmoothScrollTarget;

	private static final int nNumKeyPopupDelay = 750;
	static V2CAbstractThreadPanel atpNumKeyPopupTimerOwner;
	static Timer tNumKeyPopupTimer;
	static int iNumKeyPopupResIndex;
	static boolean bNumKeyStartByZero;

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

static final String PROP_MISCCONF = "ThreadView.MiscConf";

static void saveMiscConf() {
	V2CProperty vcProp = V2CApp.getUserProperty();
	if (!bJumpByNumKey && !bOmitSingleGTResRef && !bCopyWhenSelect &&
			!bParseJPDomain && !bResetUnreadWhenShown && !bExpandGetDelPMItems &&
			!bDrawLinkState && !bNoNoLinkInfo && !bDisableCtrlWheel && !bAlwaysShowResCheckBox &&
			nSmoothScrollStep <= 0 && nDefRCFThreshold == 3 && !bRNZeroPadding && nMinResNumColumns <= 0 &&
			!bShowSelRes)
		vcProp.remove(PROP_MISCCONF);
	else {
		V2CPackedPropValue vvPP = new V2CPackedPropValue();
		vvPP.setBoolean('a', bOmitSingleGTResRef);
		vvPP.setBoolean('c', bAlwaysShowResCheckBox);
		vvPP.setBoolean('d', bParseJPDomain);
		vvPP.setBoolean('j', bJumpByNumKey);
		vvPP.setBoolean('l', bDrawLinkState);
		vvPP.setBoolean('n', bNoNoLinkInfo);
		vvPP.setBoolean('p', bRNZeroPadding);
		vvPP.setBoolean('r', bShowSelRes);
		vvPP.setBoolean('u', bResetUnreadWhenShown);
		vvPP.setBoolean('x', bExpandGetDelPMItems);
		vvPP.setBoolean('y', bCopyWhenSelect);
		vvPP.setBoolean('z', bDisableCtrlWheel);
		// Numeric entries are stored only when they differ from their defaults, matching the
		// all-default test above.
		if (nSmoothScrollStep > 0)  vvPP.setInt('s', nSmoothScrollStep);
		if (nDefRCFThreshold != 3)  vvPP.setInt('r', nDefRCFThreshold);
		if (nMinResNumColumns > 0)  vvPP.setInt('w', nMinResNumColumns);
		vcProp.putPackedValue(PROP_MISCCONF, vvPP);
	}
}

static final String PROP_THUMBNAILCONF = "ThreadView.ThumbnailConf";

static void checkUseThumbnailGesture() {
	// Turns the gesture off only once, saves the change and then rechecks the gesture map.
	if (!bUseThumbnailGesture) {
		return;
	}
	bUseThumbnailGesture = false;
	saveThumbnailConf();
	V2CGestureMap.checkThumbnailGesture();
}

static void saveThumbnailConf() {
	V2CProperty vcProp = V2CApp.getUserProperty();
	// The entry is removed when both grouping flags are off.
	if (!(bGroupThumbnail || bGroupThumbnailBeforeMessage)) {
		vcProp.remove(PROP_THUMBNAILCONF);
	}
	else {
		V2CPackedPropValue vvPP = new V2CPackedPropValue();
		vvPP.setBoolean('B', bGroupThumbnailBeforeMessage);
		vvPP.setBoolean('G', bGroupThumbnail);
		vcProp.putPackedValue(PROP_THUMBNAILCONF, vvPP);
	}
}

static void suppressPopupWithoutFocus(boolean bSupress) {
	bSuppressPopupWithoutFocus = bSupress;
}

static void checkTwitterDisplayConf() {
	// A positive avatar size means the settings were already loaded. Setting 48 before reading
	// means a missing property still counts as loaded and is not read again.
	if (nSNSAvatarSize > 0)  return;
	else {
		nSNSAvatarSize = 48;
	}

	final String PROP_TWDISPCONF = "ThreadView.SNSDisplayConf";
	V2CProperty vbpForTwitter = V2CBBS.getTwitterBBS().getProperty();
	V2CPackedPropValue vvTwitterProp = vbpForTwitter.getPackedValue(PROP_TWDISPCONF.concat(":"));
	if (vvTwitterProp == null)  return;
	// The avatar size is kept within 12 to 48, with 48 when the key is absent.
	nSNSAvatarSize = vvTwitterProp.getIntInRangeIfExists('I', 48, 12, 48);
	TWITTER_FONTSIZE = vvTwitterProp.getInt('F');
	TWITTER_MESSAGEFONTSIZE = vvTwitterProp.getInt('M');
}

/**
 * One Timer is shared by all panels. Its listener is swapped to the new owner so only one panel
 * ever receives its ticks.
 */
static void startPopupTimer(V2CAbstractThreadPanel atpOwner) {
	stopClosePopupTimer(atpOwner, false);
	if (tPopupTimer == null)  tPopupTimer = new Timer(nPopupDelay, atpOwner);
	else {
		if (tPopupTimer.isRunning())  tPopupTimer.stop();
		if (atpPopupTimerOwner != null)  tPopupTimer.removeActionListener(atpPopupTimerOwner);
		tPopupTimer.addActionListener(atpOwner);
	}
	atpPopupTimerOwner = atpOwner;
	tPopupTimer.start();
}

/**
 * Only the current owner can stop the timer. Passing false keeps the listener attached so the same
 * owner can restart it cheaply.
 */
static void stopPopupTimer(V2CAbstractThreadPanel atpOwner, boolean bClearOwner) {
	if (tPopupTimer == null)  return;
	else if (atpOwner != atpPopupTimerOwner)  return;

	if (tPopupTimer.isRunning())  tPopupTimer.stop();
	if (bClearOwner) {
		tPopupTimer.removeActionListener(atpOwner);
		atpPopupTimerOwner = null;
	}
}

static void startClosePopupTimer(V2CAbstractThreadPanel atpForWhom) {
}

static void stopClosePopupTimer(V2CAbstractThreadPanel atpOwner, boolean bClearOwner) {
	if (tClosePopupTimer == null)  return;
	else if (atpOwner != atpClosePopupTimerOwner)  return;

	if (tClosePopupTimer.isRunning())  tClosePopupTimer.stop();
	if (bClearOwner) {
		tClosePopupTimer.removeActionListener(atpOwner);
		atpClosePopupTimerOwner = null;
	}
}

/**
 * The timer ticks every 10 ms. A panel that takes the timer over clears the previous owner's
 * bAutoScrolling so that panel no longer believes it is scrolling.
 */
static void startAutoScrollTimer(V2CAbstractThreadPanel atpForWhom) {
	if (tAutoScrollTimer == null)  tAutoScrollTimer = new Timer(10, atpForWhom);
	else {
		if (tAutoScrollTimer.isRunning())  tAutoScrollTimer.stop();
		if (atpForWhom != atpAutoScrollTimerOwner) {
			if (atpAutoScrollTimerOwner != null) {
				atpAutoScrollTimerOwner.bAutoScrolling = false;
				tAutoScrollTimer.removeActionListener(atpAutoScrollTimerOwner);
			}
			tAutoScrollTimer.addActionListener(atpForWhom);
		}
	}
	atpAutoScrollTimerOwner = atpForWhom;
	tAutoScrollTimer.start();
}

static void stopAutoScrollTimer(V2CAbstractThreadPanel atpForWhom, boolean bClearOwner) {
	if (tAutoScrollTimer == null)  return;
	else if (atpForWhom != atpAutoScrollTimerOwner)  return;

	if (tAutoScrollTimer.isRunning())  tAutoScrollTimer.stop();
	if (bClearOwner) {
		// Every listener is removed, not only the owner's, so the timer is left with none.
		ActionListener[] alListeners = tAutoScrollTimer.getActionListeners();
		if (alListeners != null) {
			for (int i = alListeners.length - 1;  i >= 0;  i--) {
				tAutoScrollTimer.removeActionListener(alListeners[i]);
			}
		}
		atpAutoScrollTimerOwner = null;
	}
}

abstract void doLayoutWorks();
abstract void applyNGWord();

abstract void imageInserted(int index, boolean bAutoScroll);

abstract void toggleAltFont();

public V2CAbstractThreadPanel(boolean bPopup, boolean bNewThread, boolean bTwitter) {
	this.bPopup = bPopup;  this.bNewThread = bNewThread;  this.bTwitter = bTwitter;
	enableInputMethods(false);
	addKeyListener(this);
	if (bTwitter)  checkTwitterDisplayConf();
}

boolean isNewThread() {
	return bNewThread;
}

/**
 * Returning true stops revalidation from going past this panel.
 */
public boolean isValidateRoot() {
	return true;
}

void createComponents(MouseInputAdapter mlMouseListener) {
	setOpaque(true);
	this.mlMouseListener = mlMouseListener;
	addMouseListener(mlMouseListener);
	addMouseMotionListener(mlMouseListener);
	addMouseWheelListener(this);
	setLayout(vtpLayout);
	jsbVertical = new JScrollBar(SwingConstants.VERTICAL, 0, 10, 0, 10);
	jsbHorizontal = new JScrollBar(SwingConstants.HORIZONTAL, 0, 10, 0, 10);
	// The scroll bar width is measured once, from the first vertical bar created, and shared by
	// all panels.
	if (nScrollBarWidth == 0)  setScrollBarWidth(jsbVertical);
	// Both bars start hidden; the layout decides whether they are shown.
	jsbVertical.setVisible(false);
	jsbHorizontal.setVisible(false);
	jsbVertical.addAdjustmentListener(this);
	jsbHorizontal.addAdjustmentListener(this);
	add(jsbVertical);
	add(jsbHorizontal);
}

public boolean needsScrollPane() {
	return false;
}

public Point getViewPosition() {
	return null;
}

public String getTitleString() {
	return vtiThreadItem.getTabTitle();
}

public Icon getIcon() {
	return vtiThreadItem.getIcon();
}

public Icon getDefaultIcon() {
	return V2CThreadItem.getDefaultIcon();
}

public String getSelText() {
	// Stale text is not returned once the selection is inactive.
	return (bSelectionActive) ? sSelText : null;
}

public File[] getImageFile() {
	return null;
}

V2CLink getClickedThumbnailLink() {
	return vlClickedThumbnail;
}

public V2CThreadItem getThreadItem() {
	return vtiThreadItem;
}

V2CThreadRes getThreadRes() {
	return vtrThreadRes;
}

boolean isTwitter() {
	return vtiThreadItem.isTwitter();
}

V2CBackgroundImageSetting getBGISetting() {
	return vbisBGImage;
}

V2CResStyle getDefaultResStyle(boolean bForce) {
	if (bForce || (vDefResStyle == null)) {
		vDefResStyle = getResStyle();
		V2CResRect rcRootRect = vThreadStyle.getRootRect(bPopup);
		// The minimum width adds the root rectangle's left and right margins and paddings, e.g.
		// 300 + 4 + 6 + 4 + 6 = 320.
		nDefMinWidth = vDefResStyle.getMinFullWidth() +
				rcRootRect.nMarginLeft + rcRootRect.nPadLeft + rcRootRect.nMarginRight + rcRootRect.nPadRight;
	}
	return vDefResStyle;
}

void reloadResStyle() {
	V2CThreadPanel.notifyDefaultFontChanged();
}

V2CResItem getGenResItem(int index) {
	V2CResItem vri;
	int nThreadRes = vtrThreadRes.getNRes();
	if (index < nThreadRes) {
		vri = vtrThreadRes.getResItem(index);
	}
	else {
		// Only the index exactly one past the last res is valid, and only while the write preview
		// is drawn; anything further gives null.
		if ((index != nThreadRes) || !bDrawWritePreview)  vri = null;
		else {
			vri = getResItemForWritePreview(nThreadRes);
		}
	}
	return vri;
}

V2CResItem getResItemForWritePreview(int nThreadRes) {
	return null;
}

String getNewThreadTitle() {
	return null;
}

boolean getShowFromNewest() {
	return bTwitter && V2CTwitterBBS.getShowFromNewest();
}

void fillDisplayIndex() {
	bDisplayAll = true;  nDisplayIndex = vtrThreadRes.getNRes();
	int nReq = nDisplayIndex;
	// Non-popup panels need one extra slot past the last res. That index is the write-preview item
	// returned by getGenResItem.
	if (!bPopup)  nReq++;
	if (nlDisplayIndex.length < nReq) {
		// Capacity doubles, e.g. 100 res grow the arrays to 200. The display index is not copied
		// because it is refilled below; the per-res layout arrays keep their old entries.
		nlDisplayIndex = new int[nDisplayIndex * 2];
		int[] nlOld = nlNLines;
		nlNLines = new int[nDisplayIndex * 2];
		System.arraycopy(nlOld, 0, nlNLines, 0, nlOld.length);
		nlOld = nlWidths;
		nlWidths = new int[nDisplayIndex * 2];
		System.arraycopy(nlOld, 0, nlWidths, 0, nlOld.length);
		int[][] nllOld = nllLayoutInfo;
		nllLayoutInfo = new int[nDisplayIndex * 2][];
		System.arraycopy(nllOld, 0, nllLayoutInfo, 0, nllOld.length);
		if (nllInnerLayoutInfo != null) {
			nllOld = nllInnerLayoutInfo;
			nllInnerLayoutInfo = new int[nDisplayIndex * 2][];
			System.arraycopy(nllOld, 0, nllInnerLayoutInfo, 0, nllOld.length);
		}
	}
	boolean bFromNewest = getShowFromNewest();
	int nDI = nDisplayIndex;
	int[] nlDI = nlDisplayIndex;
	if (!bTwitter) {
		if (!bFromNewest) {
			for (int i = nDI - 1; i >= 0; i--) {
				nlDI[i] = i;
			}
		}
		else {
			// Newest first reverses the order: with 5 res the slots hold 4, 3, 2, 1, 0.
			for (int i = nDI - 1, j = nDI - 1; i >= 0; i--) {
				nlDI[i] = j - i;
			}
		}
	}
	else {
		switch (nTweetFilterMask) {
		case 0:
			if (!bFromNewest) {
				for (int i = nDI - 1; i >= 0; i--) {
					nlDI[i] = i;
				}
			}
			else {
				for (int i = nDI - 1, j = nDI - 1; i >= 0; i--) {
					nlDI[i] = j - i;
				}
			}
			break;
		// A mask of -1 keeps only tweets whose filtered state is 0. Null tweet items are skipped
		// and nDisplayIndex shrinks to the number kept.
		case -1:
			V2CTwitterThreadRes vttrTRes = (V2CTwitterThreadRes)vtrThreadRes;
			int j = 0;
			if (!bFromNewest) {
				for (int i = 0; i < nDI; i++) {
					V2CTweetItem vti = vttrTRes.getTweetItem(i);
					if ((vti != null) && vti.getFilteredState() == 0) {
						nlDI[j++] = i;
					}
				}
			}
			else {
				for (int i = nDI - 1; i >= 0; i--) {
					V2CTweetItem vti = vttrTRes.getTweetItem(i);
					if ((vti != null) && vti.getFilteredState() == 0) {
						nlDI[j++] = i;
					}
				}
			}
			nDisplayIndex = j;
			break;
		// Any other mask keeps tweets whose filtered state shares at least one bit with the mask.
		default:
			vttrTRes = (V2CTwitterThreadRes)vtrThreadRes;
			j = 0;
			if (!bFromNewest) {
				for (int i = 0; i < nDI; i++) {
					V2CTweetItem vti = vttrTRes.getTweetItem(i);
					if ((vti != null) && ((vti.getFilteredState() & nTweetFilterMask) != 0)) {
						nlDI[j++] = i;
					}
				}
			}
			else {
				for (int i = nDI - 1; i >= 0; i--) {
					V2CTweetItem vti = vttrTRes.getTweetItem(i);
					if ((vti != null) && ((vti.getFilteredState() & nTweetFilterMask) != 0)) {
						nlDI[j++] = i;
					}
				}
			}
			nDisplayIndex = j;
		}
	}
}

/**
 * Checked res are collected in display order, trimmed to their count, then res without an item are
 * dropped.
 */
int[] getCheckedResArray() {
	V2CThreadRes vtr = vtrThreadRes;
	int nLength = nDisplayIndex, j = 0;
	int[] nl = nlDisplayIndex, nlRet = new int[nLength];
	for (int i = 0; i < nLength; i++) {
		int iRes = nl[i];
		if (vtr.isResChecked(iRes)) {
			nlRet[j++] = iRes;
		}
	}
	if (j < nLength) {
		int[] nlTemp = new int[j];
		if (j > 0)  System.arraycopy(nlRet, 0, nlTemp, 0, j);
		nlRet = nlTemp;
	}
	return checkResIndexArray(nlRet);
}

int[] getDisplayIndexArray() {
	int[] nl = new int[nDisplayIndex];
	System.arraycopy(nlDisplayIndex, 0, nl, 0, nDisplayIndex);
	return checkResIndexArray(nl);
}

/**
 * Compacts the passed array in place, keeping only indices whose res item exists in their original
 * order. A shorter copy is returned when any were dropped.
 */
private int[] checkResIndexArray(int[] nl) {
	int nLength = nl.length, k = 0;
	V2CThreadRes vtr = vtrThreadRes;
	for (int i = 0; i < nLength; i++) {
		int iRes = nl[i];
		if (vtr.getResItem(iRes) != null) {
			if (k <  i) {
				nl[k] = iRes;
			}
			k++;
		}
	}
	if (k < nLength) {
		int[] nlTemp = new int[k];
		if (k > 0)  System.arraycopy(nl, 0, nlTemp, 0, k);
		nl = nlTemp;
	}
	return nl;
}

/**
 * The buffer is used as a VolatileImage. The result is null when no buffer exists, and the caller
 * must dispose it.
 */
static Graphics2D getBufferGraphics() {
	if (imgBuf == null)  return null;
	Graphics2D g2d = ((VolatileImage)imgBuf).createGraphics();
	if (g2d != null)  V2CThreadStyle.setTextAAHint(g2d);
	return g2d;
}

void clearDrawingParameters() {
	lineHeight = 0;
	V2CThreadStyle.clearFontMetrics();
}

void setDrawingParameters() {
	Graphics2D g2d;
	if ((g2d = getBufferGraphics()) != null) {
		setDrawingParameters(g2d);  g2d.dispose();
	}
}

void setDrawingParameters(Graphics2D g2d) {
	g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, V2CThreadStyle.getTextAntialiasing());
	vThreadStyle.checkFontMetrics(g2d);
	V2CSSFont v2csf = vThreadStyle.getDefaultSSFont()[0];
	charSpace = v2csf.nSPWidth;  lineHeight = v2csf.nLineHeight;
}

void rescaleTextRectangles() {
	if (nScale == 0)  return;

	double dS = dScale;
	// Scales about the inset corner rather than the origin: x' = x*s + (1-s)*inset. With s = 0.5
	// and iInsLeft = 10, fX = 5, so x = 30 becomes 20 and x = 10 stays 10.
	float fX = (float)(1.0 - dS) * iInsLeft, fY = (float)(1.0 - dS) * iInsTop;
	for (int i = 0; i < alShapes.size(); i++) {
		((ActiveShape)alShapes.get(i)).scaleShape(dS, fX, fY);
	}
	int i;
	ArrayList alRCB = alResCheckBoxes;
	if (alRCB != null) {
		for (i = alRCB.size() - 1;  i >= 0;  i--) {
			Rectangle rBox = ((ResCheckBox)alRCB.get(i)).rBox;
			// Casting to int truncates, so repeated rescaling can shrink boxes by a pixel.
			rBox.height = (int)(rBox.height * dS);
			rBox.width = (int)(rBox.width * dS);
			rBox.x = (int)(rBox.x * dS + fX);
			rBox.y = (int)(rBox.y * dS + fY);
		}
	}
	ArrayList alRN = alResNotes;
	if (alRN != null) {
		for (i = alRN.size() - 1;  i >= 0;  i--) {
			Rectangle rBox = ((ResNote)alRN.get(i)).rBox;
			rBox.height = (int)(rBox.height * dS);
			rBox.width = (int)(rBox.width * dS);
			rBox.x = (int)(rBox.x * dS + fX);
			rBox.y = (int)(rBox.y * dS + fY);
		}
	}
}

Rectangle getRealDrawingRect() {
	// Returns the rectangle without considering zooming
	if (rDrawingArea == null)  createDrawingArea();
	return rDrawingArea;
}

Rectangle getDrawingRect() {
	Rectangle rRect = getRealDrawingRect();
	if (nScale != 0) {
		// Copied before resizing so the cached rDrawingArea keeps its unzoomed size.
		rRect = new Rectangle(rRect);
		// The visible area is divided by the scale, e.g. a width of 100 at scale 2.0 covers 50
		// units of content.
		rRect.width = V2CMiscUtil.divideCeil(rRect.width, dScale);
		rRect.height = V2CMiscUtil.divideCeil(rRect.height, dScale);
	}
	return rRect;
}

    void createDrawingArea() {
        Insets oInsets;

        oInsets = this.getInsets();

        int iW = this.getWidth() - oInsets.left;
        int iH = this.nThreadDisplayHeight - oInsets.top;

        int iDAW, iDAH;

        // A visible scrollbar takes the place of the right or bottom inset. The height starts from
        // nThreadDisplayHeight, not the panel height.
        if (this.bVSBShown)
            iDAW = iW - this.jsbVertical.getWidth();
        else
            iDAW = iW - oInsets.right;

        if (this.bHSBShown)
            iDAH = iH - this.jsbHorizontal.getHeight();
        else
            iDAH = iH - oInsets.bottom;

        this.rDrawingArea = new Rectangle(oInsets.left, oInsets.top, iDAW, iDAH);
    }

    abstract int getDrawingWidth();

    abstract int getMinContentWidth();

    int getDrawingHeight(boolean bNoScale) {
        // This gives the height in unscaled content units. With nThreadDisplayHeight=500 and
        // dScale=0.8, it returns ceil(625.0)=625.
        return (!bNoScale && this.nScale != 0) ? (int) Math.ceil(nThreadDisplayHeight / dScale) : nThreadDisplayHeight;
    }

    void forceRepaintChildren() {
        this.forceRepaint();
        // This repaints the whole chain of nested popups.
        if (this.vppChild instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel) this.vppChild).forceRepaintChildren();
    }

    void repaintDrawingArea() {
        repaintDrawingArea(!bDrawDirect);
    }

    void forceRepaint() {
        repaintDrawingArea(true);
    }

    /**
     * When bIC is false, the cached image is kept and only the area is repainted.
     */
    private void repaintDrawingArea(boolean bIC) {
        if (bIC) {
            this.bImageChanged = true;
        }

        this.repaint(this.getRealDrawingRect());
    }

    int getTopMargin() {
        final V2CResRect oRes;

        oRes = V2CAbstractThreadPanel.this.vThreadStyle.getRootRect(bPopup);
        return oRes.nMarginTop + oRes.nPadTop + nTopBarMarginOffset;
    }

    AffineTransform transformScale(Graphics2D g) {
        if (this.nScale != 0) {
            final AffineTransform atOld;
            final double dS;

            atOld = g.getTransform();
            dS = this.dScale;

            // The scale is anchored at (iInsLeft, iInsTop), so that corner stays fixed. With
            // dS=0.5 and iInsLeft=10, x=10 maps to 10 and x=30 maps to 20.
            g.transform(new AffineTransform(dS, 0.0, 0.0, dS, (1.0 - dS) * this.iInsLeft, (1.0 - dS) * this.iInsTop));

            return atOld;
        } else {
            return null;
        }
    }

    /**
     * Direct drawing is also forced whenever the style has a fixed element.
     */
    boolean reallyDrawDirect() {
        boolean b;

        b = false;

        if (V2CAbstractThreadPanel.bDrawDirect)
            b = true;
        else if (vThreadStyle.fixedElementExists())
            b = true;

        return b;
    }

    BufferedImage getBarBuf(int iW, int iH) {
        BufferedImage bi;

        bi = V2CAbstractThreadPanel.biBarBuf;
        if (bi == null || bi.getWidth() < iW || bi.getHeight() < iH) {
            bi = V2CMain.v2cMain.getGraphicsConfiguration().createCompatibleImage(iW, iH, Transparency.TRANSLUCENT);

            V2CAbstractThreadPanel.biBarBuf = bi;
        }

        return bi;
    }

    void drawAutoScrollIcon(Graphics2D g) {
        if (this.bAutoScrolling) {
            // A negative nYScrollOrigin means no origin is set. Only x is clamped to the drawing
            // area; y is not.
            if (!this.bFixASSpeed && this.nYScrollOrigin >= 0) {
                ImageIcon ii;

                ii = V2CAbstractThreadPanel.icAutoScroll;

                // The icon is cached for all panels. If creation returns null, it is tried again
                // on the next draw.
                if (ii == null) {
                    ii = this.createASIcon();
                    V2CAbstractThreadPanel.icAutoScroll = ii;
                }

                if (ii != null) {
                    int nX, nY;

                    nX = this.nXScrollOrigin - ii.getIconWidth() / 2;

                    Rectangle r = this.getRealDrawingRect();
                    if (nX < r.x)
                        nX = r.x;
                    if (nX > r.x + r.width - ii.getIconWidth())
                        nX = r.x + r.width - ii.getIconWidth();

                    nY = this.nYScrollOrigin - ii.getIconHeight() / 2;

                    ii.paintIcon(this, g, nX, nY);
                }
            }
        }
    }

    void draw(Graphics2D g) {
        Rectangle r;
        AffineTransform at;

        synchronized (this.oDrawLock) {
            // Panels one pixel wide or high, or smaller, are not drawn.
            if (this.getWidth() <= 1 || this.getHeight() <= 1)
                return;

            this.doBLTOperation(g);

            V2CResItem.clearCurrentTime();

            V2CThreadStyle.setTextAAHint(g);

            r = null;

            at = this.transformScale(g);
            // The transform is restored in finally, so the following overlays still get an
            // unscaled graphics context if draw0 throws. The variable at is null when nScale is 0,
            // which is why the restore checks nScale.
            try {
                r = this.draw0(g);
            } finally {
                if (nScale != 0) {
                    g.setTransform(at);

                    this.rescaleTextRectangles();
                }
            }

            V2CResItem.clearCurrentTime();

            // The auto-scroll icon, filter and selection inversion are drawn after the scale is
            // undone, so they use device coordinates.
            this.drawAutoScrollIcon(g);

            this.invertFilterString(g);

            if (this.bSelectionActive) {
                if (this.bDrawWritePreview && this.vResItemOfSelWritePreview != null) {
                    // A selection made in the write preview is dropped once the preview shows a
                    // different item.
                    if (this.getResItemForWritePreview(-1) != this.vResItemOfSelWritePreview) {
                        this.clearSelectionInfo(false);
                    }
                }
            }

            if (this.bSelectionActive || this.bSelDragged)
                this.invertSelectedText(g);

            V2CResStyle oTBarStyle, oBBarStyle;
            final boolean bConforPop;

            bConforPop = this.bPopup;
            oTBarStyle = vThreadStyle.getTopBarStyle(bConforPop);
            oBBarStyle = vThreadStyle.getBottomBarStyle(bConforPop);

            if (r != null) {
                if (oTBarStyle != null || oBBarStyle != null) {

                    at = this.transformScale(g);
                    try {
                        this.draw1(g, r, oTBarStyle, oBBarStyle);
                    } finally {
                        if (this.nScale != 0)
                            g.setTransform(at);
                    }
                }
            }
        }
        // This runs once per draw, after the lock is released. The static field is cleared before
        // dispose so the same graphics object is never disposed twice.
        Graphics2D g2AdjLPC;

        g2AdjLPC = V2CAbstractThreadPanel.vLinkStateBufferGraphics;

        if (g2AdjLPC != null) {
            V2CAbstractThreadPanel.vLinkStateBufferGraphics = null;
            g2AdjLPC.dispose();
        }
    }

    /* Translucent bars are first drawn into a cleared shared buffer, then blended onto g. */
    private void draw1(Graphics2D g, Rectangle r, V2CResStyle oTBarStyle, V2CResStyle oBBarStyle) {
        int nTBH, nBBH, nY;

        nTBH = nTopBarHeight0;
        nBBH = nBottomBarHeight0;

        nY = r.y;

        if (oTBarStyle != null) {
            // Hover-only bars are drawn only while bDrawTopBar is set.
            if (nTBH > 0 && (!oTBarStyle.isHover() || bDrawTopBar)) {
                oTBarStyle.calcAscent();

                final float fO;

                fO = oTBarStyle.getOpacity();

                // Opacity 1 or above draws directly, 0 or below draws nothing, and anything in
                // between goes through the translucent buffer.
                if (fO >= 1.0f) {
                    drawResRect(g, oTBarStyle, nY, r, ilTopBarLayoutInfo);
                } else if (fO > 0.0f) {
                    final BufferedImage bi;
                    final Graphics2D g2;
                    Composite ac;
                    final boolean bO;
                    bO = (oTBarStyle.isOverflow());

                    // The bar buffer is shared by every panel and only grows. It must reach from
                    // the origin to the bottom-right of the region used at (r.x, nY), so the width
                    // is r.x + r.width rather than just r.width.
                    bi = this.getBarBuf(r.x + r.width, nY + ((bO) ? r.height : nTBH));
                    if (bi != null) {
                        g2 = bi.createGraphics();
                        V2CThreadStyle.setTextAAHint(g2);
                        ac = g2.getComposite();
                        // Because the buffer is shared, it still holds pixels from earlier bars or
                        // panels. Clearing only the region about to be used keeps stale content
                        // out of the blend.
                        g2.setComposite(AlphaComposite.Clear);
                        g2.fillRect(r.x, nY, r.width, (bO) ? r.height : nTBH);
                        g2.setComposite(ac);
                        drawResRect(g2, oTBarStyle, nY, r, ilTopBarLayoutInfo);
                        g2.dispose();

                        ac = g.getComposite();
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fO));
                        if (bO) {
                            g.drawImage(bi, r.x, nY, r.x + r.width, nY + r.height, r.x, nY, r.x + r.width, nY + r.height, null);
                        } else {
                            g.drawImage(bi, r.x, nY, r.x + r.width, nY + nTBH, r.x, nY, r.x + r.width, nY + nTBH, null);
                        }
                        g.setComposite(ac);
                    }
                }
            }
        }
        if (oBBarStyle != null) {
            if (nBBH > 0 && (!oBBarStyle.isHover() || bDrawBottomBar)) {
                oBBarStyle.calcAscent();

                final float fO;

                fO = oBBarStyle.getOpacity();

                if (fO >= 1.0f) {
                    drawResRect(g, oBBarStyle, r.y + r.height - nBBH, r, ilBottomBarLayoutInfo);
                } else if(fO > 0.0f) {
                    final BufferedImage bi;
                    final Graphics2D g2;
                    Composite ac;
                    final boolean bO;

                    bO = (oBBarStyle.isOverflow());

                    bi = this.getBarBuf(r.x + r.width, nY + ((bO) ? r.height : nBBH));
                    if (bi != null) {
                        g2 = bi.createGraphics();
                        V2CThreadStyle.setTextAAHint(g2);
                        ac = g2.getComposite();
                        g2.setComposite(AlphaComposite.Clear);
                        g2.fillRect(r.x, nY, r.width, (bO) ? r.height : nBBH);
                        g2.setComposite(ac);
                        // An overflowing bottom bar is drawn at its real position within a
                        // full-height region. Otherwise it is drawn at the top of the buffer
                        // region (nY) and moved down when blended.
                        drawResRect(g2, oBBarStyle, (bO) ? nY + r.height - nBBH : nY, r, ilBottomBarLayoutInfo);
                        g2.dispose();

                        ac = g.getComposite();
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fO));
                        if (bO) {
                            g.drawImage(bi, r.x, nY, r.x + r.width, nY + r.height, r.x, nY, r.x+r.width, nY + r.height, null);
                        } else {
                            // This copies source rows nY..nY+nBBH to the bottom of the drawing
                            // area. For example, with r.y=0, r.height=400 and nBBH=30, source rows
                            // 0..30 land on rows 370..400.
                            g.drawImage(bi, r.x, r.y + r.height - nBBH, r.x + r.width, r.y + r.height, r.x, nY, r.x + r.width, nY + nBBH, null);
                        }
                        g.setComposite(ac);
                    }
                }
            }
        }
    }

	/**
	 * Paints the thread in up to two passes. If the first pass finds the anchor response moved,
	 * checkDispPos shifts lastVerticalScrollBarValue and the second pass repaints with the
	 * corrected offset. Returns the drawing rectangle, or null when nothing could be laid out yet.
	 */
	private Rectangle draw0(final Graphics2D g) {
		final ArrayList alDrawnRes = this.alDrawnRes;
		alDrawnRes.clear();
		final boolean bPopup = this.bPopup;
		final boolean bLocalThread = vtiThreadItem.isLocalThread();
		final V2CThreadStyle resStyle = vThreadStyle;
		final V2CResRect rStyle = resStyle.getRootRect(bPopup);
		final int nLeftMU = rStyle.nMarginLeft + rStyle.nPadLeft;
		final int nRightMU = rStyle.nMarginRight + rStyle.nPadRight;
		Rectangle rDrawing = new Rectangle(getDrawingRect());
		final int nY0 = rDrawing.y;
		rDrawingRect = rDrawing;
		final int nX0 = rDrawing.x;
		final int nMinContentWidth = getMinContentWidth();
		// Only the painted area widens to the minimum width; rDrawingRect keeps the real size.
		if (nMinContentWidth > 0 && rDrawing.width < nMinContentWidth) {
			rDrawing = new Rectangle(rDrawing.x, rDrawing.y, nMinContentWidth, rDrawing.height);
		}
		drawRootBackground(g, rDrawing);
		// Margins and padding are taken out for the content pass. Lines 377-378 put them back
		// before the rectangle is returned.
		rDrawing.x += nLeftMU;
		rDrawing.width -= nLeftMU + nRightMU;
		if (vtrThreadRes.getState() == 0) {
			bBLTRequest = false;
			return null;
		}
		if (slNoName == null)
			updateNoName();
		// The line height is measured lazily. If it is still zero, a repaint is queued and drawing
		// stops.
		if (lineHeight == 0) {
			setDrawingParameters(g);
		}
		if (lineHeight == 0) {
			repaintDrawingArea();
			return null;
		}
		bInlineImageChanged = false;
		final int nDisplayCount = bDisplayAll ? nMaxCalculatedRes : nDisplayIndex;
		final int nBottomEdge = getDrawingHeight(false);
		final boolean bShowFromNewest = getShowFromNewest();
		nDrawTime = V2CApp.getCurrentIntTime();
		final long lCurrentTime = System.currentTimeMillis();
		// The age starts at one day in seconds (86400). Only tweets younger than that lower it and
		// arm the timer at line 408.
		int nMinAge = 3600 * 24;
		synchronized (alShapes) {
			// the second pass redraws after the scroll position has been corrected
			for (int j = 0; j < 2; j++) {
				// nY starts at the content top minus the scroll offset, so it is negative for
				// scrolled-out content.
				int nY = nY0 + rStyle.nMarginTop + rStyle.nPadTop + nTopBarMarginOffset - lastVerticalScrollBarValue;
				if (j > 0) {
					nLastDrawY = lastVerticalScrollBarValue;
					if (bBLTRequest) {
						bBLTRequest = false;
						nTopDrawY = nY0;
						nBottomDrawY = nY0 + rDrawing.height;
						g.setClip(null);
					}
					rDrawing.x -= nLeftMU;
					rDrawing.width += nLeftMU + nRightMU;
					drawRootBackground(g, rDrawing);
					rDrawing.x += nLeftMU;
					rDrawing.width -= nLeftMU + nRightMU;
				}
				nYNewMark = -1;
				nMaxLineLength = -lastHorizontalScrollBarValue;
				alShapes.clear();
				if (alResCheckBoxes != null)
					alResCheckBoxes.clear();
				if (alResNotes != null)
					alResNotes.clear();
				V2CResStyle style;
				final int nHeaderExHeight = this.nHeaderExHeight;
				if (nHeaderExHeight > 0) {
					if (nY + nHeaderExHeight > 0 && (style = resStyle.getHeaderExStyle(bPopup)) != null) {
						style.calcAscent();
						drawResRect(g, style, nY, rDrawing, ilHeaderExLayoutInfo);
					}
					nY += nHeaderExHeight;
				}
				if (nY + nHeaderHeight > 0 && (style = resStyle.getHeaderStyle(bPopup)) != null) {
					style.calcAscent();
					drawResRect(g, style, nY, rDrawing, ilHeaderLayoutInfo);
				}
				nY += nHeaderHeight;
				final int nTopBarHeight = this.nTopBarHeight;
				final int nBottomBarHeight = this.nBottomBarHeight;
				boolean bTopBarDrawn = false;
				boolean bNegativeP = false;
				int nTopRes = 0, nTopResPos = 0;
				int nBottomRes = -1, nBottomResPos = 0;
				int nLastRes = -1, nLastResY = nY;
				// The write preview sits above the responses when the newest is shown first.
				// Otherwise it is drawn below them at line 348.
				if (bShowFromNewest && !bPopup) {
					if (bDrawWritePreview)
						nY = drawWritePreview(g, nY, rDrawing);
				}
				if (bPopup && bNoResDisplayed) {
					nY += lineHeight;
					final V2CSSFont[] ssStyle = resStyle.getDefaultSSFont();
					g.setColor(ssStyle[0].getForeground());
					g2DrawString(g, ssStyle, "表示するレスがありません。", charSpace, nY);
				} else {
					final V2CThreadRes vtr = vtrThreadRes;
					final int[] nlDisplayIndex = this.nlDisplayIndex;
					final int[] nlNLines = this.nlNLines;
					final int nNewMarkPos = vtr.getNewMarkPos();
					final boolean bNewMarkEnabled = this.nNewMarkHeight > 0;
					final int nBookMark = this.iBookMark;
					final boolean bBookMarkEnabled = this.nBookMarkHeight > 0 && nBookMark >= 0;
					final boolean bNG = bShowNGRes;
					boolean bBookMarkDrawn = !bBookMarkEnabled;
					boolean bNewMarkDrawn = !bNewMarkEnabled;
					int iResIndex;
					for (int i = 0; i < nDisplayCount; i++) {
						iResIndex = nlDisplayIndex[i];
						// The bookmark goes before the first response past iBookMark. If none
						// follows, it is drawn after the loop at line 335.
						if (!bBookMarkDrawn && iResIndex > nBookMark) {
							bBookMarkDrawn = true;
							nY = drawBookMark(g, nY, rDrawing);
						}
						// The new-mark boundary depends on order. Newest first, it precedes the
						// first older response; otherwise it precedes the first response at or
						// after nNewMarkPos.
						if (!bNewMarkDrawn && (bShowFromNewest ? (iResIndex < nNewMarkPos) : (iResIndex >= nNewMarkPos))) {
							bNewMarkDrawn = true;
							nY = drawNewMark(g, nY, rDrawing);
						}
						final V2CResItem resItem = vtr.getResItem(iResIndex);
						// With NG shown, only missing items are skipped; otherwise transparent NG
						// items are. calcResPos skips the same ones so positions agree.
						if (bNG ? (resItem != null) : !V2CNGWordMatrix.isTransparent(resItem, bPopup)) {
							// Popups index line counts by display slot, the main panel by response
							// index. calcResPos must use the same rule.
							int nLines = nlNLines[bPopup ? i : iResIndex];
							// A negative count is used by its magnitude, but it flags the pass so
							// the correction step is skipped.
							if (nLines < 0) {
								bNegativeP = true;
								nLines = nLines * -1;
							}
							nLastRes = iResIndex;
							nLastResY = nY;
							// Responses wholly above the top edge only advance nY and are not
							// drawn.
							if (nY + nLines <= nY0) {
								nY += nLines;
							} else {
								// The top anchor is the first response whose top is at or below
								// the top bar. checkDispPos uses it to keep the view steady.
								if (!bTopBarDrawn && nY >= nY0 + nTopBarHeight) {
									bTopBarDrawn = true;
									nTopRes = iResIndex;
									nTopResPos = nY;
								}
								if (nY < nBottomEdge - nBottomBarHeight) {
									nBottomRes = iResIndex;
									nBottomResPos = nY;
								}
								int nRY = nY;
								if (!bPopup && bLocalThread) {
									final String sTemp = ((V2CBBSThreadRes) vtr).getSeparatorText(iResIndex);
									if (sTemp != null) {
										sSeparatorText = sTemp;
										calcRectSize(g, resStyle.getSeparatorStyle(), nY, rDrawing.x, rDrawing.width, 5);
										nY = drawSeparator(g, nY, rDrawing);
									}
								}
								final boolean bCheckBoxP = iResIndex >= vtr.getNewMarkPos();
								nY = drawRes(g, i, resItem, nY, rDrawing, bCheckBoxP);
								if (bTwitter) {
									if (((V2CTweetItem) resItem).isFavorited()) {
										g.drawImage(getFavoritedMark(), 2, nRY, null);
									}
									if (!bPopup) {
										final int nResAge = (int) ((lCurrentTime - resItem.getTime()) / 1000);
										if (nResAge < nMinAge) {
											nMinAge = nResAge;
										}
									}
								}
							}
						}
						// Nothing below the visible bottom is painted.
						if (nY >= nBottomEdge)
							break;
					}
					if (nY < nBottomEdge && !bBookMarkDrawn) {
						nY = drawBookMark(g, nY, rDrawing);
					}
					if (nY < nBottomEdge && !bNewMarkDrawn) {
						nY = drawNewMark(g, nY, rDrawing);
					}
				}
				// If no response started below the top bar, the last counted response becomes the
				// anchor.
				if (!bTopBarDrawn && nLastRes >= 0) {
					bTopBarDrawn = true;
					nTopRes = nLastRes;
					nTopResPos = nLastResY;
				}
				if (!bShowFromNewest && !bPopup) {
					if (bDrawWritePreview && nY < nBottomEdge) {
						nY = drawWritePreview(g, nY, rDrawing);
					}
				}
				resetFontOverride();
				if (nY < nBottomEdge && (style = resStyle.getFooterStyle(bPopup)) != null) {
					style.calcAscent();
					bDrawingFooter = true;
					try {
						drawResRect(g, style, nY, rDrawing, ilFooterLayoutInfo);
					} finally {
						bDrawingFooter = false;
					}
				}
				if (alResCheckBoxes != null) {
					V2CCheckBoxRenderer vcbr;
					if ((vcbr = vCheckBoxRenderer) == null)
						vCheckBoxRenderer = vcbr = new V2CCheckBoxRenderer();
					final V2CThreadRes vtr = vtrThreadRes;
					// Checkboxes are painted after all content so they lie on top.
					for (int k = alResCheckBoxes.size() - 1; k >= 0; k--) {
						final ResCheckBox rcb = (ResCheckBox) alResCheckBoxes.get(k);
						vcbr.paintComponent(g, vtr.isResChecked(rcb.iRes), this, rcb, bOneLineMode);
					}
				}
				// The bottom position is stored relative to the viewport bottom, less the top bar.
				vpDispPos2.setPosition(nBottomRes, nBottomResPos - nTopBarHeight - (nBottomEdge - nY0));
				// An inline image changed size, or a negative line count was seen. Heights are not
				// final, so no scroll correction is tried; the repaint logic after the loop takes
				// over.
				if (bInlineImageChanged || bNegativeP) {
					break;
				}
				// The loop ends when the anchor is unchanged, when content height is not yet known
				// (checkDispPos returns true), or after the second pass. The j >= 1 test caps it
				// at two passes.
				if (!bTopBarDrawn || checkDispPos(nTopRes, -nTopResPos + nTopBarHeight + nY0) || j >= 1) {
					rDrawing.x -= nLeftMU;
					rDrawing.width += nLeftMU + nRightMU;
					break;
				}
			}
		}
		if (bTwitter) {
			final ImageIcon icon = V2CSwingUtil.getSystemIcon("bird_blue_16");
			if (icon != null) {
				final Image img = icon.getImage();
				if (img instanceof BufferedImage) {
					final BufferedImage bi = (BufferedImage) img;
					final int nIconWidth = bi.getWidth();
					final int nIconHeight = bi.getHeight();
					// The box is 1.5 times the icon. A 16x16 icon gets a 24x24 box, inset 4 px on
					// each side.
					final int nBoxWidth = 3 * nIconWidth / 2;
					final int nBoxHeight = 3 * nIconHeight / 2;
					final int nBoxX = rDrawing.x + rDrawing.width - nBoxWidth;
					final int nBoxY = rDrawing.y + rDrawing.height - nBoxHeight;
					g.setColor(bPopup ? getBackground() : V2CThreadStyle.getThreadBackground());
					g.fillRect(nBoxX, nBoxY, nBoxWidth, nBoxHeight);
					g.drawImage(bi, nBoxX + (nBoxWidth - nIconWidth) / 2, nBoxY + (nBoxHeight - nIconHeight) / 2, null);
				}
			}
		}
		if (bBLTRequest) {
			bBLTRequest = false;
		}
		// nMaxLineLength began at the negative horizontal offset. This turns it into a content
		// width from nX0 including the right margin.
		nMaxLineLength += nRightMU + lastHorizontalScrollBarValue - nX0;
		if (jsbVertical.getValue() != lastVerticalScrollBarValue) {
			jsbVertical.setValue(lastVerticalScrollBarValue);
		}
		// The refresh interval follows the youngest tweet: under 1 min gives 10 s, under 10 min
		// gives 1 min, under 1 h gives 10 min, otherwise 1 h. The one-shot timer is reused: stop,
		// new delay, restart.
		if (bTwitter && nMinAge < 86400) {
			int nWaitTime;
			if (nMinAge < 60) {
				nWaitTime = 1000 * 10;
			} else if (nMinAge < 60 * 10) {
				nWaitTime = 1000 * 60;
			} else if (nMinAge < 60 * 60) {
				nWaitTime = 1000 * 60 * 10;
			} else {
				nWaitTime = 1000 * 60 * 60;
			}
			final Timer t = vRelTimeUpdateTimer;
			if (t != null) {
				t.stop();
				t.setInitialDelay(nWaitTime);
			} else {
				vRelTimeUpdateTimer = new Timer(nWaitTime, new ActionListener() {

					public void actionPerformed(final ActionEvent e) {
						forceRepaint();
					}
				});
				vRelTimeUpdateTimer.setRepeats(false);
			}
			vRelTimeUpdateTimer.start();
		}
		// A changed inline image alters heights, so the content height is recomputed and another
		// paint requested.
		bWaitingRepaint = bInlineImageChanged;
		if (bInlineImageChanged) {
			if (bPopup) {
				imageInserted(-1, true);
			} else {
				checkContentHeight();
				repaintDrawingArea();
			}
		} else {
			bImageChanged = false;
		}
		bRepaintRequestAfterSelResChange = false;
		if (alDrawnRes.size() > 0) {
			final int iSelectedResIndex = this.iSelectedResIndex;
			int nFirstRenderedRes = -1, nLastRenderedRes = -1, nSelResTop = 0, nSelResBottom = 0;
			// Entries are {res, top, bottom}, scanned from last drawn to first. If the selected
			// response is found, it stays selected with its extent.
			for (int i = alDrawnRes.size() - 1; i >= 0; i--) {
				final int[] ii = (int[]) alDrawnRes.get(i);
				nLastRenderedRes = ii[0];
				nSelResTop = ii[1];
				nSelResBottom = ii[2];
				if (nFirstRenderedRes < 0)
					nFirstRenderedRes = nLastRenderedRes;
				if (nLastRenderedRes == iSelectedResIndex) {
					nLastRenderedRes = -1;
					break;
				}
			}
			iSelResTop = nSelResTop;
			iSelResBottom = nSelResBottom;
			// The selection was not drawn, so it moves onto a drawn response. That is the last
			// drawn one if the selected index exceeds that one's index, otherwise the first drawn
			// one.
			if (nLastRenderedRes >= 0) {
				if (nFirstRenderedRes >= 0 && iSelectedResIndex > nFirstRenderedRes) {
					nLastRenderedRes = nFirstRenderedRes;
				}
				this.iSelectedResIndex = nLastRenderedRes;
				if (bShowSelRes) {
					bRepaintRequestAfterSelResChange = true;
					forceRepaint();
				}
			}
		} else {
			iSelectedResIndex = -1;
		}
		return rDrawing;
	}

	/**
	 * Returns true when the anchor keeps its position. Otherwise the scroll value moves by the
	 * difference and false makes draw0 repaint. Both sides are clamped first, so two anchors that
	 * both clamp to 0 count as equal.
	 */
	boolean checkDispPos(final int iRes, int nOffset) {
		if (!bContentHeightCalculated)
			return true;
		boolean ret = false;
		final int iRes1 = vpDispPos.iRes;
		final int nOffset1 = -vpDispPos.iResOffset;
		if (iRes == iRes1 && nOffset == nOffset1) {
			ret = true;
		} else {
			final int nPos1 = calcDispPos(iRes, nOffset);
			final int nPos0 = calcDispPos(iRes1, nOffset1);
			if (ret = nPos1 == nPos0) {
				vpDispPos.setPosition(iRes, -nOffset);
			} else {
				lastVerticalScrollBarValue += nPos0 - nPos1;
			}
		}
		return ret;
	}

	int calcDispPos(final int iRes, final int nOffset) {
		return iRes >= 0 ? checkVSBRange(calcResPos(iRes) + nOffset) : 0;
	}

	/**
	 * Mirrors draw0's stacking. It sums the top margin minus the top bar, the headers, every
	 * counted response before iRes in display order, and the bookmark and new-mark heights when
	 * they precede iRes.
	 */
	int calcResPos(final int iRes) {
		int nY = getTopMargin() - nTopBarHeight;
		final V2CThreadRes vtr = vtrThreadRes;
		final boolean bPopup = this.bPopup;
		final boolean bShowFromNewest = getShowFromNewest();
		final int nDisplayIndex = this.nDisplayIndex;
		final int[] nlDisplayIndex = this.nlDisplayIndex;
		final int[] nlNLines = this.nlNLines;
		final boolean bNG = bShowNGRes;
		nY += nHeaderExHeight + nHeaderHeight;
		for (int i = 0; i < nDisplayIndex; i++) {
			final int iIndex = nlDisplayIndex[i];
			if (bShowFromNewest ? (iIndex <= iRes) : (iIndex >= iRes))
				break;
			final V2CResItem resItem = vtr.getResItem(iIndex);
			if (bNG ? (resItem == null) : (V2CNGWordMatrix.isTransparent(resItem, bPopup))) {
				continue;
			}
			int nLines = nlNLines[bPopup ? i : iIndex];
			nLines = nLines >= 0 ? nLines : -nLines;
			nY += nLines;
		}
		if (nBookMarkHeight > 0 && iBookMark >= 0 && iRes > iBookMark) {
			nY += nBookMarkHeight;
		}
		final int nNewMarkPos = vtrThreadRes.getNewMarkPos();
		if (nNewMarkHeight > 0 && (bShowFromNewest ? (iRes < nNewMarkPos) : (iRes >= nNewMarkPos))) {
			nY += nNewMarkHeight;
		}
		return nY;
	}

	/**
	 * Clamps to [0, maximum - visible]. With maximum 1000 and visible 300, 850 becomes 700.
	 */
	int checkVSBRange(final int nY) {
		if (nY <= 0) {
			return 0;
		}
		final JScrollBar vsb = jsbVertical;
		final int nFullScroll = vsb.getMaximum() - vsb.getVisibleAmount();
		return nY <= nFullScroll ? nY : nFullScroll;
	}

	boolean isNormalMode() {
		return nMode == 0;
	}

	void drawRootBackground(final Graphics2D g, final Rectangle r) {
		final boolean bPopup = this.bPopup;
		final boolean bNormalModeP = bPopup || nMode == 0;
		final V2CThreadStyle resStyle = vThreadStyle;
		final V2CResRect rStyle = resStyle.getRootRect(bPopup);
		// A plain fill is used outside normal mode, or when the style fill draws nothing.
		if (!bNormalModeP || !fillBackground(g, rStyle, r.x, r.width, r.y, r.height, r, false)) {
			g.setColor(bPopup ? getBackground() : V2CThreadStyle.getThreadBackground());
			g.fill(r);
		}
		// Debug frames: blue is the margin box, green the border box, red the padding box.
		if (bShowRectFrame) {
			final int x = r.x - lastHorizontalScrollBarValue, width = r.width;
			final int y = r.y - lastVerticalScrollBarValue, height = nContentHeight;
			if (bDrawMarginFrame) {
				g.setColor(Color.BLUE);
				g.drawRect(x, y, width, height);
			}
			final int lx = x + rStyle.nMarginLeft, lw = width - (rStyle.nMarginLeft + rStyle.nMarginRight);
			final int ly = y + rStyle.nMarginTop, lh = height - (rStyle.nMarginTop + rStyle.nMarginBottom);
			if (bDrawBorderFrame) {
				g.setColor(Color.GREEN);
				g.drawRect(lx, ly, lw, lh);
			}
			if (bDrawPaddingFrame) {
				final int px = lx + rStyle.nPadLeft, pw = lw - (rStyle.nPadLeft + rStyle.nPadRight);
				final int py = ly + rStyle.nPadTop, ph = lh - (rStyle.nPadTop + rStyle.nPadBottom);
				g.setColor(Color.RED);
				g.drawRect(px, py, pw, ph);
			}
		}
		// Background images and borders are drawn only for popups or normal mode.
		if (!bNormalModeP)
			return;
		final int rx = r.x - lastHorizontalScrollBarValue, width = r.width;
		final int rr = rx + width;
		if (!bPopup && bDrawThreadBG && !rStyle.bIgnoreThreadBG) {
			vbisBGImage.drawBackground(g, (V2CThreadPanel) this);
		}
		drawBGImage(g, null, rStyle, rx, rr, width, r.y - lastVerticalScrollBarValue, nContentHeight, r.y, r.height, false);
		final int lx = rx + rStyle.nMarginLeft, lw = width - (rStyle.nMarginLeft + rStyle.nMarginRight);
		final int lr = lx + lw;
		final int ly = rStyle.nMarginTop + r.y - lastVerticalScrollBarValue, lh = nContentHeight - (rStyle.nMarginTop + rStyle.nMarginBottom);
		final int lb = ly + lh;
		drawBorder(g, rStyle, lx, lr, lw, ly, lb, lh);
		drawBDImg(g, rStyle, lx, lr, lw, ly, lb, lh);
		drawBorderImage(g, rStyle, lx, lr, lw, ly, lb, lh, null);
	}

	/**
	 * Two triangles over x 15, 9, 21. The first has its apex at y 3 and its base at y 9; the
	 * second has its apex at y 27 and its base at y 21.
	 */
	private static void fillArrow(final Graphics2D g2) {
		final int[] x = { 7 * 2 + 1, 3 * 3, 7 * 3, };
		final int[] y = { 3 * 1, 3 * 1 + 3 * 2, 3 * 1 + 3 * 2, };
		g2.fillPolygon(x, y, 3);
		y[0] = 9 * 3;
		y[1] = y[2] = y[0] - 3 * 2;
		g2.fillPolygon(x, y, 3);
	}

	/**
	 * Built once and shared by all panels. Translating by r centres the star shape in the 16x16
	 * image.
	 */
	private BufferedImage getFavoritedMark() {
		BufferedImage	img = V2CAbstractThreadPanel.imgFavoritedMark;

		if (img != null) {
			return img;
		}

		int	r = 8;

		img = new BufferedImage(r * 2, r * 2, BufferedImage.TYPE_INT_ARGB);

		Graphics2D	g = img.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.translate(r, r);
		g.setColor(new Color(0xFFDD33));
		g.fill(V2CThreadGraph.gpStar);
		g.setStroke(V2CThreadGraph.bsCapStar);
		g.setColor(new Color(0xEEBB22));
		g.draw(V2CThreadGraph.gpStar);
		g.dispose();
		V2CAbstractThreadPanel.imgFavoritedMark = img;
		return img;
	}

	private ImageIcon createASIcon() {
		BufferedImage	img = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D		g = img.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color	c = V2CThreadStyle.getDefaultForeground();
		g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 128));
		g.drawOval(1, 1, 28, 28);
		g.fillOval(12, 12, 6, 6);
		V2CAbstractThreadPanel.fillArrow(g);
		g.dispose();
		return new ImageIcon(img);
	}

	/**
	 * Also sets the static thumbnail icon size to 11 the first time either icon is built.
	 */
	Image getThumbnailIcon(boolean newMark) {
		Image	icon = newMark ? V2CAbstractThreadPanel.imgThmbNewIcon : V2CAbstractThreadPanel.imgThmbIcon;

		if (icon == null) {
			int	size = 11;
			
			icon = new BufferedImage(V2CAbstractThreadPanel.nThumbnailIconWidth = size, V2CAbstractThreadPanel.nThumbnailIconHeight = size, BufferedImage.TYPE_INT_ARGB);

			Graphics2D	g = ((BufferedImage) icon).createGraphics();

			g.setColor(V2CThreadStyle.getDefaultColor(newMark ? 11 : 10));
			g.fillPolygon(new int[] { 0, 0, size - 1 }, new int[] { 0, size - 1, 0  }, 3);
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, size - 1, size - 1);
			g.drawLine(0, size - 1, size - 1, 0);
			g.dispose();
			if (newMark) {
				V2CAbstractThreadPanel.imgThmbNewIcon = icon;
			} else {
				V2CAbstractThreadPanel.imgThmbIcon = icon;
			}
		}
		return icon;
	}

	static void clearThumbnailStatusIcon() {
		Arrays.fill(bilThumbnailStatusIcon, null);
	}

	/**
	 * Returns null when neither mark applies. The cache is keyed only by the two flags, while the
	 * size depends on bGroupThumbnail, so clearThumbnailStatusIcon must run whenever that flag
	 * changes.
	 */
	static BufferedImage getThumbnailStatusIcon(boolean newMark, boolean bGroup) {
		if (!newMark && !bGroup) {
			return null;
		}

		int					nIndex = newMark ? (bGroup ? 0 : 1) : (bGroup ? 2 : 3);
		BufferedImage	bil = bilThumbnailStatusIcon[nIndex];

		if (bil == null) {
			int	size = V2CAbstractThreadPanel.bGroupThumbnail ? 10 : 12;

			bil = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);

			Graphics2D	g = bil.createGraphics();

			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(V2CThreadStyle.getDefaultColor(11));
			if (newMark) {
				g.fillPolygon(new int[] { 2, 2, size - 1 }, new int[] { 1, size - 1 - 1, size / 2  }, 3);
			}
			if (bGroup) {
				g.drawRect(0, 0, size - 1, size - 1);
			}
			g.dispose();
			bilThumbnailStatusIcon[nIndex] = bil;
		}
		return bil;
	}
	
	void doBLTOperation(Graphics2D g) {
		Rectangle	r = getDrawingRect();
		// A failed copy drops the request and widens the draw range to the whole rectangle. The
		// last scroll positions are stored either way, so the next delta is measured from what was
		// really drawn.
		boolean		bLastBLTRequest = bBLTRequest;
		boolean		bBLTDone = bLastBLTRequest ? doBLTOperation(g, r) : false;

		if (bLastBLTRequest && !bBLTDone) {
			bBLTRequest = false;
		}

		if (!bLastBLTRequest || !bBLTDone) {
			V2CAbstractThreadPanel.this.nTopDrawY = r.y;
			V2CAbstractThreadPanel.this.nBottomDrawY = r.y + r.height;
		}
		nLastDrawX = lastHorizontalScrollBarValue;
		nLastDrawY = lastVerticalScrollBarValue;
	}

	/**
	 * Scrolls by copying pixels already on screen, then clips to the newly exposed strip so only
	 * that strip is repainted. Returns false whenever a copy would be wrong: with scaling, auto or
	 * smooth scrolling, a background image, fixed elements, or a horizontal move, the old pixels
	 * do not simply shift. The delta must also leave at least three lines to reuse. Example: h=600
	 * and lineHeight=20 allow deltas from -540 to 540, except 0.
	 */
	private boolean doBLTOperation(Graphics2D g, Rectangle r) {
		if (nScale != 0) {
			return false;
		}

		int		dy = lastVerticalScrollBarValue - nLastDrawY;
		int		h = r.height;

		if (!bAutoScrolling
			&& !bSmoothScrolling
			&& (vbisBGImage == null || !vbisBGImage.isImageSet())
			&& !vThreadStyle.fixedElementExists()
			&& nLastDrawX == lastHorizontalScrollBarValue
			&& dy != 0
			&& dy >= -h + lineHeight * 3	// delta_y が小さい時は、Render したほうが早い.要調整
			&& dy <= h - lineHeight * 3
		) {
			int	x = r.x;
			int	y = r.y;
			int	y2 = y + h;
			int	w = r.width;
	
			// After negation, positive dy means the view moved up. Example: dy=40 copies the top
			// 560 rows down by 40, then redraws rows y to y+40. Negative dy copies upward and
			// redraws the bottom strip.
			dy = -dy;
			if (dy > 0) {
				g.copyArea(x, y, w, h - dy, 0, dy);
				g.setClip(x, y, w, dy);
				nTopDrawY = y;
				nBottomDrawY = y + dy;
			} else {
				g.copyArea(x, y - dy, w, h + dy, 0, dy);
				g.setClip(x, y2 + dy, w, -dy);
				nTopDrawY = y2 + dy;
				nBottomDrawY = y2;
			}
			return true;
		} else {
			return false;
		}
	}

	boolean shouldDrawTitle() {
		return bNewThread || (bPopup && vtpThreadParent != vtpParent);
	}

	private void drawResSeparator(Graphics2D g, int rs, int re, int vy) {
		g.setColor(V2CThreadStyle.getDefaultForeground());
		g.drawLine(rs, vy, re, vy);
	}

	/**
	 * Always advances by the mark height, but paints only when the mark overlaps the current draw
	 * range.
	 */
	private int drawBookMark(Graphics2D g, int vy, Rectangle r) {
		if (vy + nBookMarkHeight >= nTopDrawY && vy < nBottomDrawY) {
			V2CResStyle	vStyle = vThreadStyle.getBookMarkStyle();
	
			/*
			 * for ascent
			 */
			vStyle.calcAscent();
			drawResRect(g, vStyle, vy, r, ilBookMarkLayoutInfo);
			return vy + nBookMarkHeight;
		} else {
			return vy + nBookMarkHeight;
		}
	}

	private int drawNewMark(Graphics2D g, int vy, Rectangle r) {
		if (vy + nNewMarkHeight >= nTopDrawY && vy < nBottomDrawY) {
			// nYNewMark is -1 whenever the new mark lies outside the draw range.
			nYNewMark = vy;
			V2CResStyle	vStyle = vThreadStyle.getNewMarkStyle();
	
			/*
			 * for ascent
			 */
			vStyle.calcAscent();
			drawResRect(g, vStyle, vy, r, ilNewMarkLayoutInfo);
			return vy + nNewMarkHeight;
		} else {
			nYNewMark = -1;
			return vy + nNewMarkHeight;
		}
	}

	/**
	 * With newest-first order the preview post comes before its mark, otherwise after it. The
	 * preview is stored at index nRes of nllLayoutInfo, which must therefore hold nRes+1 entries.
	 * nPreviewMarkHeight is measured from the drawn mark.
	 */
	private int drawWritePreview(Graphics2D g, int vy, Rectangle r) {
		if (vy >= nBottomDrawY) {
			return vy;
		}
		
		if (getShowFromNewest()) {
			int	nRes = vtiThreadItem.getNRes();
			V2CResItem	ri = getResItemForWritePreview(nRes);

			if (ri == null) {
				System.out.println("ri==null");
				return vy;
			}
			nllLayoutInfo[nRes] = ilPreviewLayoutInfo;
			vy = drawRes(g, nRes, ri, vy, r, true);
			if (vy >= nBottomDrawY) {
				return vy;
			}

			V2CResStyle	vStyle2 = vThreadStyle.getPreviewMarkStyle();

			/*
			 * for ascent
			 */
			vStyle2.calcAscent();
			{
				int	vy2 = vy;

				vy =  drawResRect(g, vStyle2, vy, r, ilPreviewMarkLayoutInfo);
				nPreviewMarkHeight = vy - vy2;
			}
		} else {
			V2CResStyle	vStyle = vThreadStyle.getPreviewMarkStyle();

			/*
			 * for ascent
			 */
			vStyle.calcAscent();
			{
				int	vy2 = vy;

				vy = drawResRect(g, vStyle, vy, r, ilPreviewMarkLayoutInfo);
				nPreviewMarkHeight = vy - vy2;
			}
			if (vy >= nBottomDrawY) {
				return vy;
			}
			{
				int	nRes = vtiThreadItem.getNRes();
				V2CResItem	ri = getResItemForWritePreview(nRes);

				if (ri == null) {
					System.out.println("ri==null");
					return vy;
				} else if (ilPreviewLayoutInfo != null) {
					nllLayoutInfo[nRes] = ilPreviewLayoutInfo;
					return drawRes(g, nRes, ri, vy, r, true);
				} else {
					bInlineImageChanged = true;
				}
			}
		}
		return vy;
	}

	private int drawSeparator(Graphics2D g, int vy, Rectangle r) {
		V2CResStyle	vStyle = vThreadStyle.getSeparatorStyle();

		/*
		 * for ascent
		 */
		vStyle.calcAscent();
		return drawResRect(g, vStyle, vy, r, ilSeparatorLayoutInfo);
	}

	private int drawResRect(Graphics2D g, V2CResStyle vStyle, int vy, Rectangle r, int[] ilLayoutInfo) {
		if (vStyle == null || ilLayoutInfo == null) {
			return vy;
		}

		int[]			ilWidthInfo = getRectWidths(vStyle, r.width);
		V2CResRect	rr = vStyle.getRoot();

		// With zero or unknown effective width, the box is laid out once with auto margins set to
		// 0 to measure its right edge. That width is written back into ilWidthInfo so later calls
		// reuse it.
		if (rr.isAutoMargin()) {
			int	nEffectiveWidth = ilWidthInfo[vStyle.getAutoMarginIndex()];

			if (nEffectiveWidth <= 0) {
				if (rr.bMarginLeftAuto) {
					rr.nMarginLeft = 0;
				}
				if (rr.bMarginRightAuto) {
					rr.nMarginRight = 0;
				}
				nBoxRightEdge = 0;
				calcRectSize(g, -1, null, vStyle.getRoot(), vy, r.x, r.width, ilWidthInfo, ilLayoutInfo, false, false);
				vStyle.calcMinHeightFill(ilLayoutInfo);
				nEffectiveWidth = rr.isWidthLimited() ? r.x + ilWidthInfo[0] : nBoxRightEdge;
				ilWidthInfo[vStyle.getAutoMarginIndex()] = nEffectiveWidth;
			}
			int	margin = (r.x + r.width) - nEffectiveWidth;

			// When both margins are auto, the box is centred and the odd pixel goes right.
			// Example: margin 7 gives left 3, right 4. A negative margin never shrinks the box;
			// the auto margins just become 0.
			if (margin > 0) {
				if (rr.bMarginLeftAuto) {
					if (rr.bMarginRightAuto) {
						rr.nMarginLeft = margin / 2;
						rr.nMarginRight = margin - rr.nMarginLeft;
					} else {
						rr.nMarginLeft = margin;
					}
				} else {
					rr.nMarginRight = margin;
				}
			} else {
				if (rr.bMarginLeftAuto) {
					rr.nMarginLeft = 0;
				}
				if (rr.bMarginRightAuto) {
					rr.nMarginRight = 0;
				}
			}
		}
		// Cleared per box so note state does not carry over from the previous box.
		bHasResNote = false;
		return drawResRect(g, -1, null, rr, vy, r, ilWidthInfo, ilLayoutInfo, false);
	}

	void drawBoxShadow(Graphics2D g, V2CResRect rr, int vy, Rectangle r, int h) {
		if (!V2CAbstractThreadPanel.bDrawBoxShadow) {
			return;
		}

		V2CSSBoxShadow	ssBoxShadow = rr.ssBoxShadow;

		if (ssBoxShadow == null ) {
			return;
		}

		int			hoffset = ssBoxShadow.getHOffset();
		int			voffset = ssBoxShadow.getVOffset();
		int			blur_radius = Math.max(ssBoxShadow.getRadius(), 0);
		// A positive value shrinks the shadow rectangle on every side; a negative value (spread
		// larger than inset) grows it.
		int			inset = ssBoxShadow.getInset() - ssBoxShadow.getSpread();
		int			x = r.x + rr.nMarginLeft - V2CAbstractThreadPanel.this.lastHorizontalScrollBarValue;
		int			xx = x + inset;
		int			w = Math.max(r.width - rr.nMarginLeft - rr.nMarginRight, 0);
		int			ww = Math.max(w - inset * 2, 0);
		int			y = vy + rr.nMarginTop;
		int			yy = y + inset;
		int			h2 = Math.max(h - rr.nMarginTop - rr.nMarginBottom, 0);
		int			hh = Math.max(h2 - inset * 2, 0);
		int[]		nlBorderRadius = rr.nlBorderRadius;
		int			border_radius = nlBorderRadius != null ? nlBorderRadius[0] : 0;

		// Rounded shadows are used only when the first two corner radii match. The radius is
		// doubled because the arc arguments are diameters.
		if (border_radius > 0 && border_radius != nlBorderRadius[1]) {
			border_radius = 0;
		}
		border_radius <<= 1;


		/*
		 * box shadow は bg color (alpha=255)の下にも描かれる。
		 */
		Color			bgColor = rr.getBGColor();
		// Only an opaque background hides the shadow under the box. Otherwise the box interior is
		// cut from the clip so the shadow does not show through, and the clip is restored
		// afterwards.
		boolean		bDraw = bgColor == null || bgColor.getAlpha() < 0xFF;
		Shape			clip = null;

		if (bDraw) {
			clip = g.getClip();
			Area	area = new Area(clip == null ? r : clip);
			RectangularShape	rect;

			if (border_radius > 0) {
				rect = new RoundRectangle2D.Float(x, y, w, h2, border_radius, border_radius);
			} else {
				rect = new Rectangle(x, y, w, h2);
			}
			area.subtract(new Area(rect));
			g.setClip(area);
		}
		if (blur_radius <= 0) {
			if (ww > 0 && hh > 0) {
				g.setColor(ssBoxShadow.sscColor.getColor());
				if (border_radius > 0) {
					g.fillRoundRect(xx + hoffset, yy + voffset, ww, hh, border_radius, border_radius);
				} else {
					g.fillRect(xx + hoffset, yy + voffset, ww, hh);
				}
			}
		} else {
			drawBorderImage(g, rr, xx + hoffset, xx + ww + hoffset, ww, yy + voffset, yy + hh + voffset, hh, ssBoxShadow);
		}
		if (bDraw) {
			g.setClip(clip);
		}
	}

	private void drawImageInRectangle(Graphics2D g, Image img, int x1, int x2, int y1, int y2, int cx1, int cx2, int cy1, int cy2) {
		drawImageInRectangle(g, img, 0, 0, x1, x2, y1, y2, cx1, cx2, cy1, cy2);
	}

	/**
	 * Crops, never scales. Each edge moved inward to the clip box moves the source edge by the
	 * same amount. Example: x1=10, x2=50, cx1=20 draws destination 20..50 from source 10..40, each
	 * offset by sx1.
	 */
	private void drawImageInRectangle(Graphics2D g, Image img, int sx1, int sy1, int x1, int x2, int y1, int y2, int cx1, int cx2, int cy1, int cy2) {
		if (x1 < cx1 || x2 > cx2 || y1 < cy1 || y2 > cy2) {
			int	w = x2 - x1;
			int	h = y2 - y1;
			int	dx1 = cx1 - x1;
			int	dx2 = x2 - cx2;
			int	dy1 = cy1 - y1;
			int	dy2 = y2 - cy2;
	
			g.drawImage(img,
				dx1 > 0 ? cx1 : x1, dy1 > 0 ? cy1 : y1, dx2 > 0 ? cx2 : x2, dy2 > 0 ? cy2 : y2, 
				(dx1 > 0 ? dx1 : 0) + sx1, (dy1 > 0 ? dy1 : 0) + sy1, (dx2 > 0 ? w - dx2 : w) + sx1, (dy2 > 0 ? h - dy2 : h) + sy1, null
			);
		} else {
			g.drawImage(img, x1, y1, x2, y2, sx1, sy1, x2 - x1 + sx1, y2 - y1 + sy1, null);
		}
	}

	/**
	 * arcWidth is the radius of the top corners and arcHeight the radius of the bottom corners,
	 * not width and height. Only the arcs are antialiased; the hint is restored in finally. The
	 * middle band spans height minus both radii, e.g. height 20 with 4 and 6 gives 10.
	 */
	private void fillRoundRect(Graphics2D g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		int	arc_width = 2 * arcWidth;
		int	arc_height = 2 * arcHeight;
		Object			av = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		try {
			int	os = V2CApp.isMacintosh() && V2CApp.getOSXVersion() < 5 ? 1 : 0;

			if (arcWidth > 0) {
				g.fillArc(x, y, arc_width, arc_width, -180, -90);
				g.fillArc(x + width - arc_width - os, y, arc_width, arc_width, 0, 90);
			}
			if (arcHeight > 0) {
				g.fillArc(x, y + height - arc_height - os, arc_height, arc_height, 180, 90);
				g.fillArc(x + width - arc_height - os, y + height - arc_height - os, arc_height, arc_height, 0, -90);
			}
		} finally {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, av);
		}
		if (arcWidth > 0 && width > arc_width) {
			g.fillRect(x + arcWidth, y, width - arc_width, arcWidth);
		}
		if (height > arcWidth + arcHeight) {
			g.fillRect(x, y + arcWidth, width, height - arcWidth - arcHeight);
		}
		if (arcHeight > 0 && width > arc_height) {
			g.fillRect(x + arcHeight, y + height - arcHeight, width - arc_height, arcHeight);
		}
	}

	/**
	 * Same corner rule as fillRoundRect. The -1 keeps right and bottom strokes inside width by
	 * height.
	 */
	private void drawRoundRect(Graphics2D g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		int	arc_width = 2 * arcWidth;
		int	arc_height = 2 * arcHeight;
		Object			av = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		try {
			if (arcWidth > 0) {
				g.drawArc(x, y, arc_width, arc_width, -180, -90);
				g.drawArc(x + width - arc_width - 1, y, arc_width, arc_width, 0, 90);
			}
			if (arcHeight > 0) {
				g.drawArc(x, y + height - arc_height - 1, arc_height, arc_height, 180, 90);
				g.drawArc(x + width - arc_height - 1, y + height - arc_height - 1, arc_height, arc_height, 0, -90);
			}
		} finally {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, av);
		}
		if (width > arc_width) {
			g.drawLine(x + arcWidth, y, x + width - arcWidth - 1, y);
		}
		if (arcHeight > 0 && width > arc_height) {
			g.drawLine(x + arcHeight, y + height - 1, x + width - arcHeight - 1, y + height - 1);
		}
		if (height > arcWidth + arcHeight) {
			g.drawLine(x, y + arcWidth, x, y + height - arcHeight - 1);
			g.drawLine(x + width - 1, y + arcWidth, x + width - 1, y + height - arcHeight - 1);
		}
	}
	
	////////////////
	// background //
	////////////////

	/**
	 * Fills the background colour of a rectangle.
	 * @param g a Graphics2D object in which to draw
	 * @param rect the rectangle to fill the background in
	 * @param x the X coordinate of the rectangle
	 * @param width the width of the rectangle
	 * @param y the Y coordinate of the rectangle
	 * @param height the height of the rectangle
	 * @param bounds the bounds used in place of the clip bounds when no clip is set
	 * @param isNew true if drawing a newly displayed content; false otherwise
	 * @return false if drawing is disabled or there is no background colour to draw; true otherwise
	 */
	boolean fillBackground(Graphics2D g, V2CResRect rect, int x, int width, int y, int height, Rectangle bounds, boolean isNew) {
		if (!bDrawBGColor) return false;
		int[] nlBorderRadius = rect.nlBorderRadius;
		// At the default scale the own round-rectangle routines are used.
		boolean bFixDrawRoundRect = nScale == 0;
		final boolean bRadius;
		final int nTLBRadius, nBRBRadius;
		if (nlBorderRadius == null) {
			bRadius = false;
			nTLBRadius = nBRBRadius = 0;
		} else {
			// Equal radii are capped at half the width, e.g. width 30 with radius 20 gives 15.
			// When they differ, a positive top radius wins: it is capped at the width and the
			// bottom radius is dropped. So at most one radius is positive and only one end gets
			// rounded. A zero or negative radius means no rounding.
			int nTLB = nlBorderRadius[0];
			int nBRB = nlBorderRadius[1];
			if (nTLB == nBRB) {
				if (nTLB > width/2) {
					nTLB = width/2;
					nBRB = nTLB;
				}
			} else if (nTLB > 0) {
				if (nTLB > width) nTLB = width;
				if (nBRB > 0) nBRB = 0;
			} else if ((nBRB > 0) && (nBRB > width)) {
				nBRB = width;
			}
			nTLBRadius = nTLB;
			nBRBRadius = nBRB;
			bRadius = (nTLB > 0) || (nBRB > 0);
		}
		if (bRadius) {
			// Equal radii round all corners; otherwise only the top or only the bottom corners are rounded.
			final int nTLBDiameter = nTLBRadius*2;
			final int nBRBDiameter = nBRBRadius*2;
			if (nTLBRadius == nBRBRadius) {
				Color cBG = rect.getBGColor();
				final boolean bBasicMessageBG = (cBG == null);
				// Without its own colour the rectangle falls back to the header background and
				// frame. It returns false only if that header colour is null too.
				if (bBasicMessageBG) {
					cBG = isNew ? V2CRectBG.cHeaderBGNew : V2CRectBG.cHeaderBG;
					if (cBG == null) return false;
				}
				g.setColor(cBG);
				if (bFixDrawRoundRect) {
					fillRoundRect(g, x, y, width, height, nTLBRadius, nTLBRadius);
				} else {
					g.fillRoundRect(x, y, width, height, nTLBDiameter, nTLBDiameter);
				}
				if (bBasicMessageBG) {
					Color cBorder = isNew ? V2CRectBG.cFrameNew : V2CRectBG.cFrame;
					if (cBorder.getAlpha() > 0) {
						g.setColor(cBorder);
						if (bFixDrawRoundRect) {
							drawRoundRect(g, x, y, width, height, nTLBRadius, nTLBRadius);
						} else {
							g.drawRoundRect(x, y, width, height, nTLBDiameter, nTLBDiameter);
						}
					}
				}
			} else if (bFixDrawRoundRect) {
				Color cBorder = isNew ? V2CRectBG.cFrameNew : V2CRectBG.cFrame;
				if (nTLBRadius > 0) {
					Color cTLBBG = isNew ? V2CRectBG.cHeaderBGNew : V2CRectBG.cHeaderBG;
					if (cTLBBG.getAlpha() > 0) {
						g.setColor(cTLBBG);
						fillRoundRect(g, x, y, width, height, nTLBRadius, 0);
					}
					if (cBorder.getAlpha() > 0) {
						g.setColor(cBorder);
						drawRoundRect(g, x, y, width, height, nTLBRadius, 0);
					}
				}
				if (nBRBRadius > 0) {
					Color cBRBBG = isNew ? V2CRectBG.cMessageBGNew : V2CRectBG.cMessageBG;
					if (cBRBBG.getAlpha() > 0) {
						g.setColor(cBRBBG);
						fillRoundRect(g, x, y, width, height, 0, nBRBRadius);
					}
					if (cBorder.getAlpha() > 0) {
						g.setColor(cBorder);
						drawRoundRect(g, x, y, width, height, 0, nBRBRadius);
					}
				}
			} else { // (!bFixDrawRoundRect)
				Shape savedClip = g.getClip();
				final boolean bCliped = (savedClip != null);
				Rectangle cr = rClipBounds;
				if (bCliped) g.getClipBounds(cr); else cr.setBounds(bounds);
				try {
					if (nTLBRadius > 0) {
						Color cTLBBG = isNew ? V2CRectBG.cHeaderBGNew : V2CRectBG.cHeaderBG;
						// Skips the layer when the clip does not overlap the rectangle vertically.
						if (cTLBBG.getAlpha() > 0 && (cr.y < y + height && cr.y + cr.height > y)) {
							// Clip to the rectangle so that only its rounded top part is drawn.
							SwingUtilities.computeIntersection(x, y, width+1, height, cr);
							if (cr.width > 0 && cr.height > 0) {
								g.setClip(cr);
								g.setColor(cTLBBG);
								// The shape reaches nTLBRadius below the rectangle, so its lower
								// corners fall outside the clip and only the top corners show as
								// rounded.
								g.fillRoundRect(x, y, width, height + nTLBRadius, nTLBDiameter, nTLBDiameter);
							}
							Color cBorder = isNew ? V2CRectBG.cFrameNew : V2CRectBG.cFrame;
							if (cBorder.getAlpha() > 0) {
								g.setColor(cBorder);
								g.drawRoundRect(x, y, width, height + nTLBRadius, nTLBDiameter, nTLBDiameter);
							}
						}
					} else if (nBRBRadius > 0) {
						Color cBRBBG = isNew ? V2CRectBG.cMessageBGNew : V2CRectBG.cMessageBG;
						if (cBRBBG.getAlpha() > 0 && (cr.y < y + height && cr.y + cr.height > y)) {
							// Clip to the rectangle so that only its rounded bottom part is drawn.
							SwingUtilities.computeIntersection(x, y, width+1, height+1, cr);
							if (cr.width > 0 && cr.height > 0) {
								g.setClip(cr);
								g.setColor(cBRBBG);
								g.fillRoundRect(x, y - nBRBRadius, width, height + nBRBRadius, nBRBDiameter, nBRBDiameter);
							}
							Color cBorder = isNew ? V2CRectBG.cFrameNew : V2CRectBG.cFrame;
							if (cBorder.getAlpha() > 0) {
								g.setColor(cBorder);
								g.drawRoundRect(x, y - nBRBRadius, width, height + nBRBRadius, nBRBDiameter, nBRBDiameter);
								// top edge of the rectangle
								if (y >= cr.y && y <= cr.y + cr.height) g.drawLine(x, y, x + width, y);
							}
							
						}
					}
				} finally {
					// Restores the caller's clip even when drawing throws. If no clip was set,
					// null removes the clip again.
					g.setClip(savedClip);
				}
			}
		} else { // (!bRadius)
			Color cBG = rect.getBGColor();
			if (cBG == null) return false;
			g.setColor(cBG);
			g.fillRect(x, y, width, height);
		}
		return true;
	}
	
	void fillBGGradation(Graphics2D g, V2CResRect rect, int x, int w, int y, int h) {
		if (!bDrawBGColor) return;
		V2CSSColorGradation cgGradation = rect.cgBGGradation;
		if (cgGradation == null) return;
		
		boolean bLeft = cgGradation.isLeft();
		GradientPaint[] cgPaints = cgGradation.getPaints(bLeft ? x : y, bLeft ? w : h);
		if (cgPaints == null) return;
		
		int nEnd = bLeft ? (x + w) : (y + h);
		for (int i = 0; i < cgPaints.length; ++i) {
			GradientPaint cgPaint = cgPaints[i];
			if (cgPaint == null) continue;
			g.setPaint(cgPaint);
			int nOrigin, nCornerX;
			if (bLeft) {
				nOrigin = (int)cgPaint.getPoint1().getX();
				nCornerX = (int)cgPaint.getPoint2().getX();
			} else {
				nOrigin = (int)cgPaint.getPoint1().getY();
				nCornerX = (int)cgPaint.getPoint2().getY();
			}
			// Paints are taken to be ordered along the axis. Each one fills from point1 to point2,
			// clipped to the area's end.
			if (nOrigin >= nEnd) break;
			if (nCornerX > nEnd) nCornerX = nEnd;
			if (bLeft) g.fillRect(nOrigin, y, nCornerX - nOrigin, h);
			else g.fillRect(x, nOrigin, w, nCornerX - nOrigin);
		}
		g.setPaint(null);
	}
	
	boolean drawBGImage(final Graphics2D g, final V2CResItem item, final V2CResRect rect, final int x, final int xe, final int w, final int y, final int h, final int tLayoutY, final int tLayoutH, final boolean bNew) {
		V2CVariableImage[] vilBGImage = rect.vilBGImage;
		if (vilBGImage == null) return false;
		// Returns true when images exist even though drawing is off, and false only when there are
		// none.
		if (!bDrawBGImage) return true;
		int n = vilBGImage.length;
		int[] ilBGAttachment = rect.ilBGAttachment;
		boolean[] blBGOverflow = rect.blBGOverflow;
		int[] ilBGRepeat = rect.ilBGRepeat;
		// the last layer is drawn first
		for (int i = n - 1; i >= 0; --i) {
			V2CVariableImage vi = vilBGImage[i];
			if (vi == null) continue;
			BufferedImage imgBG = vi.getImage(item, bNew);
			if (imgBG == null) continue;
			boolean bFixedX, bFixedY;
			if (ilBGAttachment != null) {
				// Bit 1 fixes the layer horizontally and bit 2 vertically. A fixed axis is
				// positioned within rDrawingRect, and a fixed y also takes the layout span as the
				// area.
				final int nFlags = ilBGAttachment[i];
				bFixedX = ((nFlags & 1) != 0);
				bFixedY = ((nFlags & 2) != 0);
			} else {
				bFixedX = bFixedY = false;
			}
			final boolean bOverflow = (blBGOverflow != null && blBGOverflow[i]);
			final int acy, ach; // area corner y, area corner height
			if (bFixedY) {
				acy = tLayoutY;
				ach = tLayoutH;
			} else {
				acy = y;
				ach = h;
			}
			final int acxe = acy + ach;
			final int iw = imgBG.getWidth();
			final int ih = imgBG.getHeight();
			final int ipx;
			if (bFixedX) { // positioned relative to the drawing rectangle
				final Rectangle rDrawingRect = this.rDrawingRect;
				ipx = rDrawingRect.x + rect.getBGPosition(i, iw, rDrawingRect.width, false);
			} else {
				ipx = x + rect.getBGPosition(i, iw, w, false);
			}
			final int ipy;
			if (bFixedY) {
				final Rectangle rDrawingRect = this.rDrawingRect;
				ipy = rDrawingRect.y + rect.getBGPosition(i, ih, rDrawingRect.height, true);
			} else {
				ipy = acy + rect.getBGPosition(i, ih, ach, true);
			}
			final boolean bRepeatX, bRepeatY;
			if (ilBGRepeat != null) {
				final int nFlags = ilBGRepeat[i];
				bRepeatX = ((nFlags & 1) != 0);
				bRepeatY = ((nFlags & 2) != 0);
			} else {
				// Without repeat flags every layer tiles in both directions.
				bRepeatX = bRepeatY = true;
			}
			if (bRepeatX) {
				if (bRepeatY) { // repeat in both directions over the whole area
					Rectangle acr = new Rectangle(ipx, ipy, iw, ih);
					// Anchoring the texture at the image position makes the tiles line up with the
					// positioned image.
					g.setPaint(new TexturePaint(imgBG, acr));
					g.fill(new Rectangle(x, acy, w, ach));
					g.setPaint(null);
					
				} else { // repeat horizontally in a band of the image height
					Rectangle acr = new Rectangle(ipx, ipy, iw, ih);
					g.setPaint(new TexturePaint(imgBG, acr));
					int acry = ipy; // area corner rectangle y
					int acrh = ih; // area corner rectangle height
					// The band is cut to the area's top, e.g. ipy 5, acy 10 and ih 20 give y 10
					// and height 15.
					if (acry < acy) {
						acrh -= (acy - acry);
						acry = acy;
					}
					if (acrh > ach) acrh = ach;
					g.fill(new Rectangle(x, acry, w, acrh));
					g.setPaint(null);
					
				}
			} else if (bRepeatY) { // repeat vertically in a band of the image width
				Rectangle acr = new Rectangle(ipx, ipy, iw, ih);
				g.setPaint(new TexturePaint(imgBG, acr));
				int acrx = ipx; // area corner rectangle x
				int acrw = iw; // area corner rectangle width
				if (acrx < x) {
					acrw -= (x - acrx);
					acrx = x;
				}
				if (acrw > w) acrw = w;
				g.fill(new Rectangle(acrx, acy, acrw, ach));
				g.setPaint(null);
			} else { // no repeat
				if (bOverflow) {
					
					g.drawImage(imgBG, ipx, ipy, null);
					
				} else {
					
					// Without overflow the image is limited to x..xe and acy..acxe, the area's
					// bottom edge.
					drawImageInRectangle(g, imgBG, ipx, ipx + iw, ipy, ipy + ih, x, xe, acy, acxe);
					
				}
			}
		}
		return true;
	}
	

	////////////
	// border //
	////////////
	
	/**
	 * Takes the round radius from a rectangle, or returns 0 if no value is taken. The returned value is used by {@link #drawBorder(Graphics2D, V2CResRect, int, int, int, int, int, int)} to decide whether to draw a round rectangle or not.
	 * @param rect the rectangle to get the round radius from
	 * @param width the width of the rectangle
	 * @param height the height of the rectangle
	 * @return the round radius for drawing a round rectangle instead; 0 if the rectangle has no background colour or no single positive round radius
	 */
	private int getBorderRadiusForBorder(V2CResRect rect, int width, int height) {
		if (rect.getBGColor() == null) return 0;
		int[] nlBorderRadius = rect.nlBorderRadius;
		if (nlBorderRadius == null) return 0;
		int r = nlBorderRadius[0];
		if (r <= 0 || r != nlBorderRadius[1]) return 0;
		// Capped at half the smaller side, e.g. w 40, h 20 and r 15 give 10.
		if (r > width/2) r = width/2;
		if (r > height/2) r = height/2;
		return r;
	}

	void drawBorder(Graphics2D g, V2CResRect rect, int x, int xe, int w, int y, int ye, int h) {
		if (!bDrawBorder) return;
		int[] nlBorderWidth = rect.nlBorderWidth;
		int[] nlBorderStyle = rect.nlBorderStyle;
		if (nlBorderStyle == null) return;
		Color[] clBorderColor = rect.clBorderColor;
		if (clBorderColor == null) return;
		int nTBW, nLBW, nBBW, nRBW; // top/left/bottom/right border width
		// The arrays are indexed top, left, bottom, right. Left and right widths count only for
		// style 4 because they inset the top and bottom edges. Without widths, each style 4 side
		// is 1 pixel.
		if (nlBorderWidth != null) {
			nTBW = nlBorderWidth[0];
			nLBW = (nlBorderStyle[1] == 4) ? nlBorderWidth[1] : 0;
			nBBW = nlBorderWidth[2];
			nRBW = (nlBorderStyle[3] == 4) ? nlBorderWidth[3] : 0;
		} else {
			nTBW = ((nlBorderStyle[0] == 4) ? 1 : 0);
			nLBW = ((nlBorderStyle[1] == 4) ? 1 : 0);
			nBBW = ((nlBorderStyle[2] == 4) ? 1 : 0);
			nRBW = ((nlBorderStyle[3] == 4) ? 1 : 0);
		}
		final int nRR;
		if ((nRR = getBorderRadiusForBorder(rect, w, h)) > 0) {
			// A round border is drawn with the top border colour and width only.
			g.setColor(clBorderColor[0]);
			// The hint is restored in finally so later drawing keeps the caller's setting.
			Object oSavedAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			try {
				if (nTBW > 1) {
					int nBWx2 = (nTBW*2);
					int nHalfBW = nTBW/2;
					boolean bHole = (w > nBWx2 && h > nBWx2);
					final Shape oriClip;
					// Filling the round rectangle with the inner area cut out of the clip leaves a
					// ring nTBW wide. Without a hole the shape is filled solid.
					if (bHole) {
						// clip out the inner area so that only the border ring is filled
						oriClip = g.getClip();
						// With no clip set, the clip area starts from the border box itself.
						Area ma = new Area((oriClip != null) ? oriClip : new Rectangle(x, y, w, h));
						// The inner arc shrinks by the border width on each side, e.g. nRR 10 and
						// nTBW 3 give 14. At zero or below, the inner edge is square.
						int di = nRR*2 - nBWx2;
						final RectangularShape ia;
						if (di > 0) ia = new RoundRectangle2D.Float(
							x + nTBW,
							y + nTBW,
							w - nBWx2,
							h - nBWx2,
							di,
							di);
						else ia = new Rectangle(x + nTBW, y + nTBW, w - nBWx2, h - nBWx2);
						Area sm = new Area(ia);
						ma.subtract(sm);
						g.setClip(ma);
					} else { // either w <= nBWx2, or h <= nBWx2
						oriClip = null;
					}
					
					g.fillRoundRect(x, y, w, h, nRR*2, nRR*2);
					if (bHole) g.setClip(oriClip);
				} else {
					// drawRoundRect covers width + 1 pixels, so w - 1 keeps the 1-pixel outline
					// inside w.
					g.drawRoundRect(x, y, w - 1, h - 1, nRR*2, nRR*2);
				}
			} finally {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oSavedAA);
			}
		} else {
			// Only borders of style 4 are drawn, each side on its own.
			int nTSS = nlBorderStyle[0];
			Color cTSC = clBorderColor[0];
			if (w > 0 && nTSS == 4 && nTBW > 0 && cTSC != null && cTSC.getAlpha() > 0) {
				// Top and bottom edges run between the side borders, while the sides take the full
				// height and so own the corners.
				int sw = w - nLBW - nRBW;
				if (sw > 0) {
					g.setColor(cTSC);
					if (nTBW == 1) g.drawLine(x + nLBW, y, xe - nRBW - 1, y);
					else g.fillRect(x + nLBW, y, sw, nTBW);
				}
			}
			int nLSS = nlBorderStyle[1];
			Color cLSC = clBorderColor[1];
			if (h > 0 && nLSS == 4 && nLBW > 0 && cLSC != null && cLSC.getAlpha() > 0) {
				g.setColor(cLSC);
				if (nLBW == 1) g.drawLine(x, y, x, ye - 1);
				else g.fillRect(x, y, nLBW, h);
			}
			int nBSS = nlBorderStyle[2];
			Color cBSC = clBorderColor[2];
			if (w > 0 && nBSS == 4 && nBBW > 0 && cBSC != null && cBSC.getAlpha() > 0) {
				int sw = w - nLBW - nRBW;
				if (sw > 0) {
					g.setColor(cBSC);
					if (nBBW == 1) g.drawLine(x + nLBW, ye - 1, xe - nRBW - 1, ye - 1);
					else g.fillRect(x + nLBW, ye - nBBW, sw, nBBW);
				}
			}
			int nRSS = nlBorderStyle[3];
			Color cRSC = clBorderColor[3];
			if (h > 0 && nRSS == 4 && nRBW > 0 && cRSC != null && cRSC.getAlpha() > 0) {
				g.setColor(cRSC);
				if (nRBW == 1) g.drawLine(xe - 1, y, xe - 1, ye - 1);
				else g.fillRect(xe - nRBW, y, nRBW, h);
			}
		}
	}

	void drawBorderImage(Graphics2D g, V2CResRect res, int x1, int x4, int width, int y1, int y4, int height, V2CSSBoxShadow boxShadow)
	{
		boolean bBoxShadow = (boxShadow != null);
		// Nothing is drawn unless a shadow is given or the static flag is set.
		if(bBoxShadow || bDrawBorderImage)
		{
			BufferedImage[] parts;
			if(bBoxShadow)
			{
				parts = boxShadow.getBorderImage();
			}
			else
			{
				parts = res.getBorderImage();
			}
			if(parts != null)
			{
				boolean bBDOverflow = false, bBIOverflow = true;
				if(bBoxShadow)
				{
					// A box shadow is never clipped to margin or padding.
					bBIOverflow = true;
					bBDOverflow = true;
				}
				else
				{
					// Element 0 lets the outer pieces (parts 8 to 15) spill past the margin box.
					// Element 1 lets the inner pieces spill past the padding. When the array is
					// null, outer pieces are clipped to the margin and inner pieces are not
					// clipped.
					boolean[] blBDOverflow = res.blBDOverflow;
					if(blBDOverflow != null)
					{
						bBDOverflow = blBDOverflow[0];
						bBIOverflow = blBDOverflow[1];
					}
				}
				int bi1 = 0, bi2 = 0, bi3 = 0, bi4 = 0;
				// bi1..bi4 bound the margin box. They are only read when outer pieces may not
				// overflow.
				if(bBDOverflow == false)
				{
					bi1 = x1 - res.nMarginLeft;
					bi2 = x4 + res.nMarginRight;
					bi3 = y1 - res.nMarginTop;
					bi4 = y4 + res.nMarginBottom;
				}
				int p1 = 0, p2 = 0, p3 = 0, p4 = 0;
				if(bBIOverflow == false)
				{
					p1 = res.nPadLeft;
					p2 = res.nPadRight;
					p3 = res.nPadTop;
					p4 = res.nPadBottom;
				}
				// edge ranges between the corners: top (x2..x3), bottom (xb2..xb3), left (y2..y3), right (yr2..yr3)
				int x2 = x1, x3 = x4, y2 = y1, y3 = y4;
				int xb2 = x1, xb3 = x4, yr2 = y1, yr3 = y4;
				BufferedImage part;
				if((part = parts[1]) != null)
				{
					x2 += part.getWidth();
					y2 += part.getHeight();
				}
				if((part = parts[3]) != null)
				{
					xb2 += part.getWidth();
					y3 -= part.getHeight();
				}
				if((part = parts[5]) != null)
				{
					xb3 -= part.getWidth();
					yr3 -= part.getHeight();
				}
				if((part = parts[7]) != null)
				{
					x3 -= part.getWidth();
					yr2 += part.getHeight();
				}
				// If two corners together are wider or taller than the box, they meet at the
				// midpoint. With x1=0, x4=10 and corners 8 and 6 wide, x2=8 and x3=4 both become
				// 6.
				if(x2 > x3)
				{
					x2 = x3 = (x2 + x3) / 2;
				}
				if(xb2 > xb3)
				{
					xb2 = xb3 = (xb2 + xb3) / 2;
				}
				if(y2 > y3)
				{
					y2 = y3 = (y2 + y3) / 2;
				}
				if(yr2 > yr3)
				{
					yr2 = yr3 = (yr2 + yr3) / 2;
				}
				int h, v, w;
				if((part = parts[1]) != null && (h = x2 - x1) > 0 && (v = y2 - y1) > 0)
				{
					int dx2 = x2;
					int sw = h;
					// Without overflow, the corner is drawn as an L shape: the top p3 rows to the
					// right of the left padding, then the left p1 columns at full height. The
					// content area inside the padding stays unpainted. Source and destination
					// sizes always match, so nothing is scaled.
					if(bBIOverflow == false && p1 < h && p3 < v)
					{
						g.drawImage(part, x1 + p1, y1, x2, y1 + p3, p1, 0, h, p3, null);
						dx2 = x1 + p1;
						sw = p1;
					}
					g.drawImage(part, x1, y1, dx2, y2, 0, 0, sw, v, null);
				}
				if((part = parts[3]) != null && (h = xb2 - x1) > 0 && (v = y4 - y3) > 0)
				{
					// Bottom corners read from the bottom of the source (sh - v), so a corner
					// shrunk by the midpoint clamp keeps its lower rows against y4.
					int sh = part.getHeight();
					int dx2 = xb2;
					if(bBIOverflow == false && p1 < h && p4 < v)
					{
						g.drawImage(part, x1 + p1, y4 - p4, dx2, y4, p1, sh - p4, h, sh, null);
						dx2 = x1 + p1;
						h = p1;
					}
					g.drawImage(part, x1, y3, dx2, y4, 0, sh - v, h, sh, null);
				}
				if((part = parts[5]) != null && (h = x4 - xb3) > 0 && (v = y4 - yr3) > 0)
				{
					// Right corners read from the right of the source (w - h), so a shrunk corner
					// keeps its outer columns against x4.
					w = part.getWidth();
					int sh = part.getHeight();
					int dx1 = xb3;
					if(bBIOverflow == false && p2 < h && p4 < v)
					{
						g.drawImage(part, xb3, y4 - p4, x4 - p2, y4, w - h, sh - p4, w - p2, sh, null);
						dx1 = x4 - p2;
						h = p2;
					}
					g.drawImage(part, dx1, yr3, x4, y4, w - h, sh - v, w, sh, null);
				}
				if((part = parts[7]) != null && (h = x4 - x3) > 0 && (v = yr2 - y1) > 0)
				{
					w = part.getWidth();
					int dx1 = x3;
					if(bBIOverflow == false && p2 < h && p3 < v)
					{
						g.drawImage(part, x3, y1, x4 - p2, y1 + p3, w - h, 0, w - p2, p3, null);
						dx1 = x4 - p2;
						h = p2;
					}
					g.drawImage(part, dx1, y1, x4, yr2, w - h, 0, w, v, null);
				}
				if((part = parts[9]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					// Outer corners are drawn whole when allowed to overflow. Otherwise they are
					// clipped to the margin box, and only when the margin extends past that side.
					if(bBDOverflow)
					{
						g.drawImage(part, x1 - w, y1 - h, null);
					}
					else if(bi1 < x1 && bi3 < y1)
					{
						drawImageInRectangle(g, part, x1 - w, x1, y1 - h, y1, bi1, bi2, bi3, bi4);
					}
				}
				if((part = parts[11]) != null)
				{
					w = part.getWidth();
					if(bBDOverflow)
					{
						g.drawImage(part, x1 - w, y4, null);
					}
					else if(bi1 < x1 && bi4 > y4)
					{
						drawImageInRectangle(g, part, x1 - w, x1, y4, y4 + part.getHeight(), bi1, bi2, bi3, bi4);
					}
				}
				if((part = parts[13]) != null)
				{
					if(bBDOverflow)
					{
						g.drawImage(part, x4, y4, null);
					}
					else if(bi2 > x4 && bi4 > y4)
					{
						drawImageInRectangle(g, part, x4, x4 + part.getWidth(), y4, y4 + part.getHeight(), bi1, bi2, bi3, bi4);
					}
				}
				if((part = parts[15]) != null)
				{
					h = part.getHeight();
					if(bBDOverflow)
					{
						g.drawImage(part, x4, y1 - h, null);
					}
					else if(bi2 > x4 && bi3 < y1)
					{
						drawImageInRectangle(g, part, x4, x4 + part.getWidth(), y1 - h, y4, bi1, bi2, bi3, bi4);
					}
				}
				Rectangle rect1 = new Rectangle();
				Rectangle rect2 = new Rectangle();
				BufferedImage center;
				// The center tile is inset by the edge thicknesses, not the corners, and is only
				// drawn when inner pieces may overflow. Its texture is anchored at (x1,y1), so
				// tiling starts at the box corner.
				if(bBIOverflow && (center = parts[16]) != null)
				{
					int x5 = x1, y5 = y1, w2 = width, h2 = height;
					if((part = parts[2]) != null)
					{
						int pw = part.getWidth();
						x5 += pw;
						w2 -= pw;
					}
					if((part = parts[6]) != null)
					{
						w2 -= part.getWidth();
					}
					if((part = parts[0]) != null)
					{
						int ph = part.getHeight();
						y5 += ph;
						h2 -= ph;
					}
					if((part = parts[4]) != null)
					{
						h2 -= part.getHeight();
					}
					w = center.getWidth();
					h = center.getHeight();
					if(w2 > 0 && h2 > 0 && w > 0 && h > 0)
					{
						rect1.setBounds(x1, y1, w, h);
						g.setPaint(new TexturePaint(center, rect1));
						rect2.setBounds(x5, y5, w2, h2);
						g.fill(rect2);
					}
				}
				int y6 = y1;
				int x5 = x1;
				int w2 = x3 - x2;
				if(w2 > 0 && (part = parts[0]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					if(w > 0 && (bBIOverflow || p3 > 0))
					{
						// Anchoring the texture at the edge start keeps the first tile whole at
						// x2.
						rect1.setBounds(x2, y1, w, h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBIOverflow == false && h > p3)
						{
							h = p3;
						}
						rect2.setBounds(x2, y1, w2, h);
						g.fill(rect2);
						// y6 records how far the top edge reached, for trimming the bottom edge.
						y6 += h;
					}
				}
				int h2 = y3 - y2;
				if(h2 > 0 && (part = parts[2]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					if(h > 0 && (bBIOverflow || p1 > 0))
					{
						rect1.setBounds(x1, y2, w, h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBIOverflow == false && w > p1)
						{
							w = p1;
						}
						rect2.setBounds(x1, y2, w, h2);
						g.fill(rect2);
						// x5 records how far the left edge reached, for trimming the right edge.
						x5 += w;
					}
				}
				if((w2 = xb3 - xb2) > 0 && (part = parts[4]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					int dy1 = y4 - h;
					if(w > 0 && (bBIOverflow || p4 > 0))
					{
						rect1.setBounds(xb2, dy1, w, h);
						g.setPaint(new TexturePaint(part, rect1));
						// The bottom edge starts no higher than where the top edge stopped (y6),
						// so the two never overlap. With y1=0, y4=10, a top height of 6 and a
						// bottom height of 6, dy1 goes from 4 to 6 and h from 6 to 4.
						if(dy1 < y6)
						{
							int off = y6 - dy1;
							dy1 += off;
							h -= off;
						}
						if(bBIOverflow == false && h > p4)
						{
							dy1 = y4 - p4;
							h = p4;
						}
						if(h > 0)
						{
							rect2.setBounds(xb2, dy1, w2, h);
							g.fill(rect2);
						}
					}
				}
				if((h2 = yr3 - yr2) > 0 && (part = parts[6]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					int dx1 = x4 - w;
					if(h > 0 && (bBIOverflow || p2 > 0))
					{
						rect1.setBounds(dx1, yr2, w, h);
						g.setPaint(new TexturePaint(part, rect1));
						// The right edge starts no further left than where the left edge stopped
						// (x5), so the two never overlap.
						if(dx1 < x5)
						{
							int off = x5 - dx1;
							dx1 += off;
							w -= off;
						}
						if(bBIOverflow == false && w > p2)
						{
							dx1 = x4 - p2;
							w = p2;
						}
						if(w > 0)
						{
							rect2.setBounds(dx1, yr2, w, h2);
							g.fill(rect2);
						}
					}
				}
				if((part = parts[8]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					int dx1 = y1 - h;
					if(w > 0 && (bBDOverflow || bi3 < y1))
					{
						rect1.setBounds(x1, dx1, w , h);
						g.setPaint(new TexturePaint(part, rect1));
						// The outer top strip spans the full width and is cut off at the margin
						// box's top.
						if(bBDOverflow == false && dx1 < bi3)
						{
							int off = bi3 - dx1;
							dx1 += off;
							h -= off;
						}
						rect2.setBounds(x1, dx1, width, h);
						g.fill(rect2);
					}
				}
				if((part = parts[10]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					int dx1 = x1 - w;
					if(h > 0 && (bBDOverflow || bi1 < x1))
					{
						rect1.setBounds(dx1, y1, w , h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBDOverflow == false && dx1 < bi1)
						{
							int off = bi1 - dx1;
							dx1 += off;
							w -= off;
						}
						rect2.setBounds(dx1, y1, w, height);
						g.fill(rect2);
					}
				}
				if((part = parts[12]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					if(w > 0 && (bBDOverflow || bi4 > y4))
					{
						rect1.setBounds(x1, y4, w , h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBDOverflow == false && y4 + h > bi4)
						{
							h = bi4 - y4;
						}
						rect2.setBounds(x1, y4, width, h);
						g.fill(rect2);
					}
				}
				if((part = parts[14]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					if(h > 0 && (bBDOverflow || bi2 > x4))
					{
						rect1.setBounds(x4, y1, w , h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBDOverflow == false && x4 + w > bi2)
						{
							w = bi2 - x4;
						}
						rect2.setBounds(x4, y1, w, height);
						g.fill(rect2);
					}
				}
				g.setPaint(null);
			}
		}
	}
    
    /**
     * 指定レンダリングコンテキストにbdImgSrcを使ってスレッド背景描画処理を行う。
     * 
     * @param g 描画先レンダリングコンテキスト
     * @param rect ブロック矩形領域
     * @param left ブロック塗りつぶし左端
     * @param right ブロック塗りつぶし右端
     * @param w ブロック塗りつぶし幅
     * @param top ブロック塗りつぶし上端
     * @param bottom ブロック塗りつぶし下端
     * @param h ブロック塗りつぶし高さ
     */
    private void drawBDImg(Graphics2D g, V2CResRect rect,
        int left, int right, int w, int top, int bottom, int h)
    {
        if (!bDrawBorderImage) return;

        BufferedImage[] bdImgSrc = rect.bilBDImgSrc;

        if (bdImgSrc == null) return;

        BufferedImage bdimg = bdImgSrc[0];

        int iw = bdimg.getWidth();
        int ih = bdimg.getHeight();

        // Slice widths in the order top, left, bottom, right, as used for y1, x1, y2, x2 below.
        int[] slice = rect.nlBDImgSlc; // スライス位置

        int bdiS = slice[0];
        int bdiW = slice[1];
        int bdiE = slice[2];
        int bdiN = slice[3];

        // Size of the middle part of the source left after cutting off the slices. It can be zero
        // or negative, so it is checked before being used as a tile size or divisor.
        int ciw = iw - bdiW - bdiN;
        int cih = ih - bdiS - bdiE;

        int rpt = rect.nBDImgRpt;
        // The low byte selects the horizontal mode and the next byte the vertical one. 0 stretches
        // the middle and edges, 1 repeats them centred, and any other value skips the middle and
        // the edges running along that axis.
        int hrpt = rpt & 0xff;
        int vrpt = (rpt >>> 8) & 0xff;
        
        // Margins widen the clip past the fill rectangle, so the offsets below can push the image
        // out into the margin.
        int clipLeft =  left  - rect.nMarginLeft;
        int clipRight = right + rect.nMarginRight;
        int clipTop = top - rect.nMarginTop;
        int clipBottom = bottom + rect.nMarginBottom;

        // The caller's clip is restored at the end. clipArea is the margin-widened clip that each
        // tiling branch returns to after narrowing it further.
        Shape clip = g.getClip();

        g.clipRect(clipLeft, clipTop,
            clipRight - clipLeft, clipBottom - clipTop);

        Shape clipArea = g.getClip();

        int[] offsets = rect.nlBDImgOS; // 描画位置オフセット

        // Each edge moves outward by its offset before slicing.
        if (offsets != null) {
            top -= offsets[0];
            left -= offsets[1];
            bottom += offsets[2];
            right += offsets[3];
            w = right - left;
            h = bottom - top;
        }
        
        int x1 = left + bdiW;
        int x2 = right - bdiN;

        int y1 = top + bdiS;
        int y2 = bottom - bdiE;
        
        /* 背景イメージ描画位置 */
        
        if (x1 > x2) {
            // When the box is narrower than both side slices together, the inner edges collapse to
            // the midpoint, clamped to the box. Each corner then gets half the width and is
            // cropped instead of overlapping. Example: left = 0, right = 10 with 8-pixel slices
            // gives x1 = 8, x2 = 2, so both become 5.
            int mid = (x1 + x2) / 2;
            mid = mid < left ? left : mid > right ? right : mid;
            x1 = x2 = mid;
        }
        if (y1 > y2) {
            int mid = (y1 + y2) / 2;
            mid = mid < top ? top : mid > bottom ? bottom : mid;
            y1 = y2 = mid;
        }
        
        /* 四隅 */

        int ww, wh;

        // 北西
        if ((ww = x1 - left) > 0 && (wh = y1 - top) > 0)
            g .drawImage(bdimg, left, top, x1, y1, 0, 0, ww, wh, null);

        // 南西
        if ((ww = x1 - left) > 0 && (wh = bottom - y2) > 0)
            g .drawImage(bdimg, left, y2, x1, bottom, 0, ih - wh, ww, ih, null);

        // 南東
        if ((ww = right - x2) > 0 && (wh = bottom - y2) > 0)
            g .drawImage(bdimg, x2, y2, right, bottom,
                iw - ww, ih - wh, iw, ih, null);

        // 北東
        if ((ww = right - x2) > 0 && (wh = y1 - top) > 0)
            g .drawImage(bdimg, x2, top, right, y1,
                iw - ww, 0, iw, wh, null);
        
        // Origin of the tile centred in the middle area, so repeated tiles sit symmetrically about
        // the centre. Example: x1 = 10, x2 = 110, ciw = 30 gives tx = 45, a tile from 45 to 75
        // around 60.
        int tx = (x1 + x2 - ciw) / 2;
        int ty = (y1 + y2 - cih) / 2;

        int zw = x2 - x1;
        int zh = y2 - y1;

        Rectangle realRect = new Rectangle();
        Rectangle fillRect = new Rectangle();

        // The middle is drawn only if filling is on, the inner area is non-empty and the slices
        // leave a centre in the source. This also keeps ciw and cih positive for the divisions
        // below.
        if (rect.bBDImgFill &&
            zw > 0 && zh > 0 && bdiW + bdiN < iw && bdiS + bdiE < ih) {

            if (hrpt == 0) {
                if (vrpt == 0) {
                    g .drawImage(bdimg,
                        x1, y1, x2, y2,
                        bdiW, bdiS, bdiW + ciw, bdiS + cih, null);
                } else if (vrpt == 1) {
                    
                    // If the area is no taller than one tile, a centred band of the source is
                    // cropped instead of tiling. Example: cih = 40 and an area height of 20 give
                    // off = bdiS + 10.
                    if (y2 - y1 <= cih) {
                        int off = (cih - y2 + y1) / 2 + bdiS;
                        
                        g .drawImage(bdimg,
                            x1, y1, x2, y2,
                            bdiW, off, bdiW + ciw, off + y2 - y1, null);
                    } else {
                        g .clipRect(x1, y1, x2 - x1, y2 - y1);
                        // Tiles are laid out symmetrically around the centred tile at ty, so nt is
                        // the count needed on each side to reach y1, that is ceil((ty - y1) /
                        // cih). Example: y1 = 0, y2 = 100, cih = 30 gives ty = 35, nt = 2 and
                        // tiles at -25, 5, 35, 65, 95; the clip trims the overhang.
                        int nt = (ty - y1 - 1) / cih + 1;
                    
                        for (int i = -nt; i <= nt; i++) {
                            int py = ty + i * cih;
                            g .drawImage(bdimg,
                                x1, py, x2, py + cih,
                                bdiW, bdiS, bdiW + ciw, bdiS + cih, null);
                        }
                        g .setClip(clipArea);
                    }
                }
            } else if (hrpt == 1) {
                if (vrpt == 0) {
                    if (x2 - x1 <= ciw) {
                        int off = (ciw - x2 + x1) / 2 + bdiW;
                        
                        g .drawImage(bdimg,
                            x1, y1, x2, y2,
                            off, bdiS, off + x2 - x1, bdiS + cih, null);
                    } else {
                        g .clipRect(x1, y1, x2 - x1, y2 - y1);
                        int nt = (tx - x1 - 1) / ciw + 1;
                    
                        for (int i = -nt; i <= nt; i++) {
                            int px = tx + i * ciw;
                            g .drawImage(bdimg,
                                px, y1, px + ciw, y2,
                                bdiW, bdiS, bdiW + ciw, bdiS + cih, null);
                        }
                        g .setClip(clipArea);
                    }
                } else if (vrpt == 1) {
                    if (x2 - x1 <= ciw && y2 - y1 <= cih) {
                        int offx = (ciw - x2 + x1) / 2 + bdiW;
                        int offy = (cih - y2 + y1) / 2 + bdiS;
                        
                        g .drawImage(bdimg,
                            x1, y1, x2, y2,
                            offx, offy, offx + x2 - x1, offy + y2 - y1, null);
                    } else if (ciw * cih <= 100 * 100){
                        // The source array doubles as a cache. Slot 0 is the full image, 1 and 3
                        // hold the top and bottom edge tiles, 2 and 4 the left and right ones, and
                        // 5 the middle. Slots are filled lazily and never reset here, so they
                        // match only the current slot 0 and slices.
                        BufferedImage ti = bdImgSrc[5];

                        if (ti == null) {
                            ti = V2CSwingUtil.clipImage(bdimg,
                                bdiW, bdiS, bdiW + ciw, bdiS + cih);

                            bdImgSrc[5] = ti;
                        }
                        realRect.setBounds(tx, ty, ciw, cih);
                        g.setPaint(new TexturePaint(ti, realRect));
                        fillRect.setBounds(x1, y1, x2 - x1, y2 - y1);
                        g.fill(fillRect);
                    } else {
                        int nx, ny, px, py;
                        g .clipRect(x1, y1, x2 - x1, y2 - y1);
                        nx = (tx - x1 - 1) / ciw + 1;
                        ny = (ty - y1 - 1) / cih + 1;
                        
                        for (int i = -nx; i <= nx; i++) {
                            px = tx + i * ciw;

                            for (int j = -ny; j <= ny; j++) {
                                py = ty + j * cih;
                                
                                g .drawImage(bdimg,
                                    px, py, px + ciw, py + cih,
                                    bdiW, bdiS, bdiW + ciw, bdiS + cih, null);
                            }
                        }
                        g .setClip(clipArea);
                    }
                }
            }
        }

        /* 行 */
        
        if (zw > 0 && ciw > 0) {
            if (hrpt == 0) {
                // Source height is y1 - top rather than bdiS, so a collapsed edge is cropped, not
                // squashed.
                if (y1 > top)
                    g .drawImage(bdimg,
                        x1, top, x2, y1,
                        bdiW, 0, bdiW + ciw, y1 - top, null);

                if (y2 < bottom)
                    g .drawImage(bdimg,
                        x1, y2, x2, bottom,
                        bdiW, ih - (bottom - y2), bdiW + ciw, ih, null);
            } else if (hrpt == 1) {
                for (int i = 0; i < 2; i++) {
                    boolean bN = i == 0;

                    int wb = bN ? bdiS : bdiE;

                    if (wb > 0) {
                        int zwb = bN ? y1 - top : bottom - y2;

                        if (zwb > 0) {
                            int py1 = bN ? top : bottom - bdiE;
                            int py2 = bN ? top : y2;
                            int pby = bN ? 0 : ih - bdiE;
                            
                            // When more than one tile fits on each side of the centred one, a
                            // TexturePaint covers the strip. Otherwise a few tiles are drawn under
                            // a clip. The bottom texture is anchored at bottom - bdiE so its rows
                            // line up with the source edge.
                            if (tx > x1 + ciw) {
                                BufferedImage ti = bdImgSrc[bN ? 1 : 3];
        
                                if (ti == null) {
                                    ti = V2CSwingUtil.clipImage(bdimg,
                                        bdiW, pby, bdiW + ciw,
                                        bN ? bdiS : ih);
        
                                    bdImgSrc[bN ? 1 : 3] = ti;
                                }
                                realRect.setBounds(tx, py1, ciw, wb);
                                g.setPaint(new TexturePaint(ti, realRect));
                                fillRect.setBounds(x1, py2, zw, zwb);
                                g.fill(fillRect);
                            } else {
                                g .clipRect(x1, py2, zw, zwb);
        
                                int py = bN ? bdiS : ih;
                                
                                // x1 >= tx means the strip is no wider than one tile, so the
                                // single centred tile, cropped by the clip, is enough.
                                if (x1 >= tx) {
                                    g .drawImage(bdimg,
                                        tx, py2, tx + ciw, py2 + zwb,
                                        bdiW, pby, bdiW + ciw, py, null);
                                } else {
                                    int n = (tx - x1 - 1) / ciw + 1;
            
                                    for (int j = -n; j <= n; j++) {
                                        int px = tx + j * ciw;
                                    
                                        g .drawImage(bdimg,
                                            px, py2, px + ciw, py2 + zwb,
                                            bdiW, pby, bdiW + ciw, py, null);
                                    }
                                }
                                g .setClip(clipArea);                                
                            }
                        }
                    }
                }
            }
        }

        /* 列 */

        if (zh > 0 && cih > 0) {
            if (vrpt == 0) {
                if (x1 > left)
                    g .drawImage(bdimg,
                        left, y1, x1, y2,
                        0, bdiS, x1 - left, bdiS + cih, null);

                if (x2 < right)
                    g .drawImage(bdimg,
                        x2, y1, right, y2,
                        iw - (right - x2), bdiS, iw, bdiS + cih, null);
            } else if (vrpt == 1) {
                for (int i = 0; i < 2; i++) {
                    boolean bW = i == 0;

                    int wb = bW ? bdiW : bdiN;

                    if (wb > 0) {
                        int zhb = bW ? x1 - left : right - x2;

                        if (zhb > 0) {
                            int px1 = bW ? left : right - bdiN;
                            int px2 = bW ? left : x2;
                            int pbx = bW ? 0 : iw - bdiN;
                            
                            if (ty > y1 + cih) {
                                BufferedImage ti = bdImgSrc[bW ? 2 : 4];
        
                                if (ti == null) {
                                    ti = V2CSwingUtil.clipImage(bdimg,
                                        pbx, bdiS, bW ? bdiW : iw,
                                        bdiS + cih);
        
                                    bdImgSrc[bW ? 2 : 4] = ti;
                                }
                                realRect.setBounds(px1, ty, wb, cih);
                                g.setPaint(new TexturePaint(ti, realRect));
                                fillRect.setBounds(px2, y1, zhb, zh);
                                g.fill(fillRect);
                            } else {
                                g .clipRect(px2, y1, zhb, zh);
        
                                int px = bW ? bdiW : iw;
                                
                                if (y1 >= ty) {
                                    g .drawImage(bdimg,
                                        px2, ty, px2 + zhb, ty + cih,
                                        pbx, bdiS, px, bdiS + cih, null);
                                } else {
                                    int n = (ty - y1 - 1) / cih + 1;
            
                                    for (int j = -n; j <= n; j++) {
                                        int py = ty + j * cih;
                                    
                                        g .drawImage(bdimg,
                                            px2, py, px2 + zhb, py + cih,
                                            pbx, bdiS, px, bdiS + cih, null);
                                    }
                                }
                                g .setClip(clipArea);                                
                            }
                        }
                    }
                }
            }
        }

        g .setPaint(null);
        g .setClip(clip);
    }


    
    void fillSpecialBG(Graphics2D g, Color bg, V2CResRect rect,
        int left, int top, int w, int h)
    {
        int maxPad = 3; // 最大パディング幅

        // Only padding beyond 3 pixels pulls the background in. A 5-pixel pad insets it by 2, and
        // pads of 3 or less fill the whole block.
        int padLeft =   Math.max(rect.nPadLeft - maxPad, 0);
        int padRight =  Math.max(rect.nPadRight - maxPad, 0);
        int padTop =    Math.max(rect.nPadTop - maxPad, 0);
        int padBottom = Math.max(rect.nPadBottom - maxPad, 0);

        int arc = 3;

        int l = left + padLeft;
        // r and b are the width and height of the filled area, not its right and bottom edges.
        int r = w - padLeft - padRight;
        int t = top + padTop;
        int b = h - padTop - padBottom;
        
        g .setColor(bg);
        
        fillRoundRect(g, l, t, r, b, arc, arc);
    }

    
    
    /**
     * 既読・NG非表示なしの既定レススタイルを取得する。
     * 
     * @return 既定レススタイル
     */
    private V2CResStyle getResStyle() {
        return getResStyle(false, false);
    }
    
    /**
     * レスオブジェクトから、レススタイルを取得する。
     * 
     * @param vri レスオブジェクト
     * @return レススタイル
     */
    V2CResStyle getResStyle(V2CResItem vri) {
        // A res counts as new when its index is at or past the thread's new-mark position.
        return getResStyle(vri, vri.getResIndex() >= vtrThreadRes.getNewMarkPos());
    }

    /**
     * レスオブジェクトから、新旧別のレススタイルを取得する
     * 
     * @param vri レスオブジェクト
     * @param bNew 新着かどうか
     * @return レススタイル
     */
    private V2CResStyle getResStyle(V2CResItem vri, boolean bNew) {
        // The NG-hidden style applies only when NG res are not shown and isNotNG() is false.
        return getResStyle(!bShowNGRes && !vri.isNotNG(), bNew);
    }

    /**
     * NG非表示有無・新着/既読別の既定レススタイルを取得する。
     * 
     * @param bNoNG NG非表示がある場合trueとする
     * @param bNew 新着かどうか
     * @return レススタイル
     */
    private V2CResStyle getResStyle(boolean bNoNG, boolean bNew) {
        return vThreadStyle.getResStyle(bNew, bNoNG, bPopup);
    }
    
    /**
     * 引数レスオブジェクトから、レススタイルを取得する。
     * 
     * @param vri レスオブジェクト
     * @param bNew 新着レスかどうか
     * @return レススタイル
     */
    private V2CResStyle getInnerResStyle(V2CResItem vri, boolean bNew) {
        // Whether a referenced res takes the current res style is decided by
        // bUseCurrentStyleForInnerRes.
        return vThreadStyle.getRefResStyle(bNew,
            !bShowNGRes && !vri.isNotNG(), bUseCurrentStyleForInnerRes);
    }
    
    /**
     * レススタイルのキャッシュ済幅を取得する。未計算ならnullを返す。
     * @param vrs 現在のレススタイル
     */
    private int[] getRectWidths(V2CResStyle vrs) {
        // Lookup only; a miss returns null instead of computing.
        return getRectWidths(vrs, -1);
    }
    
    /**
     * レススタイルのキャッシュ済幅を取得する。未計算なら計算してキャッシュする。
     * @param vrs 現在のレススタイル
     * @param ires 幅計算に渡す値。負の場合は計算せずnullを返す
     */
    private int[] getRectWidths(V2CResStyle vrs, int ires) {
        // Widths are cached at three levels: the default style in its own field, the most recently
        // used other style in a one-entry cache, and the rest in a map keyed by style.
        boolean bDefault = vrs == vDefResStyle;
        int[] rectWidths;

        if (bDefault) {
            rectWidths = ilDefRectWidths;
        } else if (vrs == vLastResStyle) {
            rectWidths = ilLastRectWidths;
        } else {
            if (hmRectWidths == null)
                hmRectWidths = new HashMap();

            rectWidths = (int[])hmRectWidths.get(vrs);
            // The one-entry cache moves to vrs even on a miss and holds null. A later call for the
            // same style with a non-negative ires therefore still reaches the calculation below.
            vLastResStyle = vrs;
            ilLastRectWidths = rectWidths;
        }

        if (rectWidths == null) {
            if (ires < 0) return null;

            rectWidths = vrs.calcWidths(ires);
            
            if (bDefault) {
                ilDefRectWidths = rectWidths;
            } else {
                ilLastRectWidths = rectWidths;
                // vrs must not be null. For any non-null vrs the map exists here, since
                // vLastResStyle is set only in the branch that creates it.
                hmRectWidths.put(vrs, rectWidths);
            }
        }

        return rectWidths;        
    }
    
    /**
     * 内部レススタイルのキャッシュ済幅を取得する。未計算なら計算してキャッシュする。
     * 
     * @param vrs_ 現在のレススタイル
     * @param ires 幅計算に渡す値。負の場合は計算せずnullを返す
     * @return レイアウト幅
     */
    private int[] getInnerRectWidths(V2CResStyle vrs_, int ires) {
        int[] rectWidths;

        if (vrs_ == vLastInnerResStyle) {
            rectWidths = ilLastInnerRectWidths;
        } else {
            if (hmInnerRectWidths == null)
                hmInnerRectWidths = new HashMap();

            rectWidths = (int[])hmInnerRectWidths.get(vrs_);
            vLastInnerResStyle = vrs_;
            ilLastInnerRectWidths = rectWidths;
        }

        if (rectWidths == null) {
            if (ires < 0) return null;

            rectWidths = vrs_.calcWidths(ires);

            ilLastInnerRectWidths = rectWidths;
            hmInnerRectWidths.put(vrs_, rectWidths);
        }

        return rectWidths;        
    }

    
    /**
     * キャッシュ済のレイアウト幅をクリアする。
     */
    void clearLayoutInfo() {
        // The last-style fields are kept but their arrays are nulled. The next lookup of that
        // style then misses and recomputes, just like a cleared map entry.
        ilDefRectWidths = null;
        ilLastRectWidths = null;
        ilLastInnerRectWidths = null;

        if (hmRectWidths != null) {
            hmRectWidths.clear();
        }

        if (hmInnerRectWidths != null) {
            hmInnerRectWidths.clear();
        }
    }

	int drawRes(Graphics2D g, int nDisplayIndex, V2CResItem vri, int iScreenY,
			Rectangle rVisible, boolean bEven) {
		if (vri == null) {
			return iScreenY;
		}
		final boolean bPopup = this.bPopup;
		final int iResIndex = vri.getResIndex();
		vri.checkHighlight(
				vNameKWHighlightSet,
				vKeywordHighlightSet,
				vSpecialKeywordHighlight,
				vTextMarker);
		if (!bTwitter) {
			String sID = vri.getIDForDupCheck2();
			vCurrentIDHighlightItem = sID != null? vtiThreadItem.
				getBoardItem().getIDHighlightColorItem(sID, true) : null;
			String sAuxID = vri.getAuxString();
			vCurrentAuxHighlightItem = sAuxID != null? vtiThreadItem.
				getBoardItem().getIDHighlightColorItem(sAuxID, false) : null;
		}
		// Thumbnails or right-to-left text change the res layout, so the layout is reported. A
		// popup reports the res mapped from its display index.
		if ((V2CLink.getThumbnailUsed() && vri.checkThumbnail(nCalcTime)) || vri.checkRTLChars()) {
			if (bPopup) {
				imageInserted(nlDisplayIndex[nDisplayIndex], true);
			} else {
				bInlineImageChanged = true;
				imageInserted(iResIndex, false);
			}
		}
		// The marker is a triangle at the left edge. With lineHeight 20, charSpace 8 and iScreenY
		// 100 the points are (0,130), (0,110) and (16,120). The static arrays are overwritten on
		// every call.
		if (bPopup && iScreenY >= 0 && iResIndex == iResToMark) {
			int lineHeight = this.lineHeight;
			iXResMark[0] = 0; iYResMark[0] = iScreenY + 3 * lineHeight / 2;
			iXResMark[1] = 0; iYResMark[1] = iYResMark[0] - lineHeight;
			iXResMark[2] = 2 * charSpace; iYResMark[2] = iYResMark[1] + lineHeight / 2;
			g.setColor(cResMark);
			g.fillPolygon(iXResMark, iYResMark, 3);
			g.setColor(cResMarkBorder);
			g.drawPolygon(iXResMark, iYResMark, 3);
		}
		V2CResStyle vLastResStyle = getResStyle(vri, bEven);
		checkThumbnailCount(vLastResStyle, vri);
		bHasResCheckBox = vLastResStyle.hasResCheckBox();
		bHasThumbnail = vLastResStyle.hasThumbnail();
		bHasResNote = vResNote.getItem(iResIndex) != null;
		int iRetX = iScreenY;
		vLastResStyle.calcAscent(vri);
		int[] rectW = getRectWidths(vLastResStyle, rVisible.width);
		// Popups index layouts by display position and the main view by res number. A null entry
		// means there is no layout yet, and the res takes no height.
		int[] thisHeights = nllLayoutInfo[bPopup? nDisplayIndex : iResIndex];
		if (thisHeights == null) {
			return iRetX;
		}
		boolean bShowThisRes;
		int xb;
		int wb;
		int xp;
		int wp;
		int yt;
		int ht;
		int ybb;
		int yp;
		int hp;
		V2CResRect vResRect;
		// This local flag hides the static option of the same name. It records whether the under
		// layer was drawn, so the over layer is drawn only then.
		boolean bShowSelRes = false;
		bShowThisRes = (iRetX + thisHeights[0] >= rVisible.y) &&
			(iRetX <= rVisible.y + rVisible.height);
		int iRet;
		// The selected res is drawn in two layers. This layer goes under the contents and uses the
		// precomputed height thisHeights[0].
		if (bShowThisRes && this.bShowSelRes && iResIndex == iSelectedResIndex) {
			vResRect = vThreadStyle.getSelResRect(false, bPopup);
			int hr = thisHeights[0];
			xp = rVisible.x + vResRect.nMarginLeft -lastHorizontalScrollBarValue;
			wp = rVisible.width - vResRect.nMarginLeft - vResRect.nMarginRight;
			xb = xp + wp;
			yt = iRetX;
			yp = yt + vResRect.nMarginTop;
			hp = hr - vResRect.nMarginTop - vResRect.nMarginBottom;
			ybb = yp + hp;
			fillBackground(g, vResRect, xp, wp, yp, hp, rVisible, bEven);
			fillBGGradation(g, vResRect, xp, wp, yp, hp);
			drawBGImage(g, vri, vResRect, xp, xb, wp, yp, hp, yp, hp, bEven);
			drawBorder(g, vResRect, xp, xb, wp, yp, ybb, hp);
			drawBDImg(g, vResRect, xp, xb, wp, yp, ybb, hp);
			drawBorderImage(g, vResRect, xp, xb, wp, yp, ybb, hp, null);
			bShowSelRes = true;
		}
		iRetX = iRet = drawResRect(
				g, nDisplayIndex, vri, vLastResStyle.getRoot(),
				iScreenY, rVisible, rectW, thisHeights, bEven);
		// Each entry is {res index, top Y, bottom Y}. Only visible res below getNRes() are
		// recorded.
		if (bShowThisRes && iResIndex < vtrThreadRes.getNRes()) {
			alDrawnRes.add(new int[] {iResIndex, iScreenY, iRetX});
		}

		// The res came out taller than its layout height, so the layout is reported stale. A
		// shorter res is not reported here.
		if (thisHeights[0] < iRetX - iScreenY) {
			if (bPopup) {
				imageInserted(nlDisplayIndex[nDisplayIndex], true);
				bInlineImageChanged = true;
			} else {
				bInlineImageChanged = true;
				imageInserted(iResIndex, false);
			}
		}
		// This second layer goes over the drawn contents and uses the height actually drawn, iRetX
		// - iScreenY.
		if (bShowSelRes) {
			vResRect = vThreadStyle.getSelResRect(true, bPopup);
			int hr = iRetX - iScreenY;
			xp = rVisible.x + vResRect.nMarginLeft - lastHorizontalScrollBarValue;
			wp = rVisible.width - vResRect.nMarginLeft - vResRect.nMarginRight;
			xb = xp + wp;
			yt = iScreenY;
			yp = yt + vResRect.nMarginTop;
			hp = hr - vResRect.nMarginTop - vResRect.nMarginBottom;
			ybb = yp + hp;
			fillBackground(g, vResRect, xp, wp, yp, hp, rVisible, bEven);
			fillBGGradation(g, vResRect, xp, wp, yp, hp);
			drawBGImage(g, vri, vResRect, xp, xb, wp, yp, hp, yp, hp, bEven);
			drawBorder(g, vResRect, xp, xb, wp, yp, ybb, hp);
			drawBDImg(g, vResRect, xp, xb, wp, yp, ybb, hp);
			drawBorderImage(g, vResRect, xp, xb, wp, yp, ybb, hp, null);
		}
		return iRet;
	}

	int drawInnerRes(Graphics2D g, int nDisplayIndex, V2CResItem vri, int iScreenY,
			Rectangle rVisible, boolean bEven) {
		if (vri == null) {
			return iScreenY;
		}
		final boolean bPopup = this.bPopup;
		int iResIndex = vri.getResIndex();
		vri.checkHighlight(
				vNameKWHighlightSet,
				vKeywordHighlightSet,
				vSpecialKeywordHighlight,
				vTextMarker);
		if (!bTwitter) {
			String sID = vri.getIDForDupCheck2();
			vCurrentIDHighlightItem = sID != null? vtiThreadItem.getBoardItem().
				getIDHighlightColorItem(sID, true) : null;
			String sAuxID = vri.getAuxString();
			vCurrentAuxHighlightItem = sAuxID != null? vtiThreadItem.getBoardItem().
				getIDHighlightColorItem(sAuxID, false) : null;
		}

		V2CResStyle vLastInnerResStyle = getInnerResStyle(vri, bEven);
		checkThumbnailCount(vLastInnerResStyle, vri);
		bHasResCheckBox = vLastInnerResStyle.hasResCheckBox();
		bHasThumbnail = vLastInnerResStyle.hasThumbnail();
		bHasResNote = vResNote.getItem(iResIndex) != null;
		vLastInnerResStyle.calcAscent(vri);
		int[] rectW = getInnerRectWidths(vLastInnerResStyle, rVisible.width);
		int[] thisHeights = nllInnerLayoutInfo[bPopup? nDisplayIndex : iResIndex];
		if (thisHeights == null) {
			return iScreenY;
		}
		int iRetX = iScreenY;
		int iRet = drawResRect(
				g, nDisplayIndex, vri, vLastInnerResStyle.getRoot(),
				iScreenY, rVisible, rectW, thisHeights, bEven);
		return iRet;
	}

	int drawResRect(Graphics2D g, int nDisplayIndex, V2CResItem vri, V2CResRect vResRect, int iScreenY,
			Rectangle rVisible, int[] rectW, int[] rectH, boolean bEven) {
		if (rectH == null) {
			return iScreenY;
		}
		boolean bThumbnail = vResRect.bThumbnail;
		// A skipped thumbnail rect returns iScreenY, so it adds no height.
		if (bThumbnail && (
				!bGroupThumbnail
				|| bDrawingInnerRes && bNoThumbnailInInnerRes
				|| alThumbnailSegments.size() == 0)) {
			return iScreenY;
		}
		bThumbnailRect = bThumbnail;
		if (
				(vResRect.bRefCount && (
					!V2CThreadStyle.getShowRefCount() || vri == null || vri.getRefCount() <= 0))
				|| (vResRect.bTime != 0 && (vResRect.bTime > 0?
					vri.getTime() <= 0 : vri.getTime() > 0))
				|| (vResRect.bRTB && (
					vri == null || vri.getRetweetName() == null))) {
			return iScreenY;
		}
		int iSeqNum = vResRect.getSeqNum();
		// Only the root rect is clamped. The rectangle is copied first so the caller's rectangle
		// keeps its width.
		if (iSeqNum == 0 &&
				vResRect.isWidthLimited() &&
				!vResRect.isAutoMargin() &&
				rVisible.width > rectW[0]) {
			rVisible = new Rectangle(rVisible);
			rVisible.width = rectW[0];
		}

		drawBoxShadow(g, vResRect, iScreenY, rVisible, rectH[iSeqNum]);

		int hr = rectH[iSeqNum];
		// レスの枠をつくる
		int xp = rVisible.x + vResRect.nMarginLeft - lastHorizontalScrollBarValue;
		int wp = rVisible.width - vResRect.nMarginLeft - vResRect.nMarginRight;
		int xb = xp + wp;
		int yt = iScreenY + vResRect.nMarginTop;
		int hp = hr - vResRect.nMarginTop - vResRect.nMarginBottom;
		int yb = yt + hp;
		if (bShowRectFrame) {
			if (bDrawMarginFrame) {
				g.setColor(Color.BLUE);
				g.drawRect(rVisible.x - lastHorizontalScrollBarValue, iScreenY, rVisible.width, rectH[vResRect.getSeqNum()]);
			}
			if (bDrawBorderFrame) {
				g.setColor(Color.GREEN);
				g.drawRect(xp, yt, wp, hp);
			}
			if (bDrawPaddingFrame) {
				g.setColor(Color.RED);
				g.drawRect(rVisible.x + vResRect.nMarginLeft + vResRect.nPadLeft-lastHorizontalScrollBarValue,
						iScreenY + vResRect.nMarginTop + vResRect.nPadTop,
						rVisible.width - vResRect.nMarginLeft - vResRect.nMarginRight - vResRect.nPadLeft - vResRect.nPadRight,
						rectH[iSeqNum] - vResRect.nMarginTop - vResRect.nMarginBottom - vResRect.nPadTop - vResRect.nPadBottom);
			}
		}

		// The layers are painted in order, so each one covers the layers before it.
		fillBackground(g, vResRect, xp, wp, yt, hp, rVisible, bEven);
		fillBGGradation(g, vResRect, xp, wp, yt, hp);
		// 背景画像を描画する
		drawBGImage(g, vri, vResRect, xp, xb, wp, yt, hp, yt, hp, bEven);
		drawBorder(g, vResRect, xp, xb, wp, yt, yb, hp);
		drawBDImg(g, vResRect, xp, xb, wp, yt, yb, hp);
		drawBorderImage(g, vResRect, xp, xb, wp, yt, yb, hp, null);

		// 一部の要素に対して背景色を上書きする
		if (V2CResLabel.getFillDivBG() && vResRect.containsResNum()) {
			V2CResLabel vriCushion;
			V2CHighlightStyle aCushionStyle;
			if ((vriCushion = vri.getResLabel()) != null &&
					(aCushionStyle = vriCushion.getStyle()) != null &&
					aCushionStyle.cBackground != null) {
				fillSpecialBG(g, aCushionStyle.cBackground,
						vResRect, xp, yt, wp, hp);
			}
		}
		if (bTwitter && vResRect.containsMessage()) {
			// On a twitter panel every item is cast to V2CTweetItem.
			Color cTweetBG = ((V2CTweetItem)vri).getMentionBG(cTLType, vTLOwner);
			if (cTweetBG != null) {
				fillSpecialBG(g, cTweetBG,
						vResRect, xp, yt, wp, hp);
			}
		}

		int ypx = iScreenY + (vResRect.nMarginTop + vResRect.nPadTop);
		int iRetY = ypx;
		V2CResRect[] vSubResRects;
		if (vResRect.isRectContainer()) {
			final Rectangle rSubVisible = new Rectangle(rVisible);

			int xAddition = vResRect.nMarginLeft + vResRect.nPadLeft;
			int waAddition = vResRect.nMarginRight + vResRect.nPadRight;

			rSubVisible.x += xAddition;
			vSubResRects = vResRect.getDrawResRects();

			if (vResRect.isVertical()) {
				int wald = rSubVisible.width - (xAddition + waAddition);
				boolean bAutoMargin = iSeqNum == 0 && vResRect.isAutoMargin();

				// 縦に積む：ポップアップでは幅が足りない時、それ以外では自動マージン時に利用可能幅を使う
				for (int i = 0, wi; i < vSubResRects.length; i++) {
					V2CResRect vSResRect = vSubResRects[i];
					wi = rectW[vSResRect.getSeqNum()];
					rSubVisible.width = (bPopup? wald < wi : bAutoMargin)? wald : wi;
					iRetY = drawResRect(g, nDisplayIndex, vri, vSResRect, iRetY, rSubVisible, rectW, rectH, bEven);
				}
			} else {
			// The children sit side by side from the same top. The result is the bottom of the
			// tallest child.
			int iRetX;
			for (int i = 0, wi; i < vSubResRects.length; i++) {
				V2CResRect vSResRect = vSubResRects[i];
				wi = rectW[vSResRect.getSeqNum()];
				if (bPopup) {
					// A popup child without a fixed width shrinks to the space left, but only when
					// that space is positive and smaller.
					if (vSResRect.nWidth == 0) {
						int nMaxWidth = rVisible.x + rVisible.width - waAddition - rSubVisible.x -
								vSResRect.nRightSpace;
						if (nMaxWidth > 0 && nMaxWidth < wi) {
							wi = nMaxWidth;
						}
					}
				}
				rSubVisible.width = wi;
				iRetX = drawResRect(g, nDisplayIndex, vri, vSResRect, ypx, rSubVisible, rectW, rectH, bEven);
				if (iRetX > iRetY) {
					iRetY = iRetX;
				}
				rSubVisible.x += wi;
			}
			}
		} else {
		ssTextShadow = vResRect.ssTextShadow;
		int xs = lastHorizontalScrollBarValue - rVisible.x;
		int ws = rVisible.width;
		int wae = vResRect.nMarginRight + vResRect.nPadRight;
		int xpp = vResRect.nMarginLeft + vResRect.nPadLeft - xs;
		int wpp = ws - wae - xs;
		int nResTextAlign = vResRect.nTextAlignment;
		int iResIndex;
		if (vri != null) {
			iResIndex = vri.getResIndex();
		} else {
			iResIndex = nDisplayIndex;
		}
		// Alignment and notes need a measuring pass before drawing. Both passes start from the
		// same line length and thumbnail count.
		if (bHasResNote || nResTextAlign != 0) {
			nTextAlign = nResTextAlign;
			nLineLength = 0;
			nThumbnailCount = alThumbnailSegments.size();
			calcElementSize(g, iResIndex, vri, vResRect, ypx, xpp, wpp, bEven);
			nLineLength = 0;
		}
		nThumbnailCount = alThumbnailSegments.size();
		iRetY = drawResElements(g, iResIndex, vri, vResRect, ypx,
				xpp, wpp, wae, bEven);
		// Resetting the alignment keeps it from carrying over to the next rect.
		if (nResTextAlign != 0) {
			nTextAlign = 0;
		}
		}

		int iMinHeight = vResRect.nMinHeight;
		if (iMinHeight > 0) {
			// The minimum height applies to the content, which is below the top margin and
			// padding.
			if (iRetY - ypx < iMinHeight) {
				iRetY = ypx + iMinHeight;
			}
		}
		iRetY += vResRect.nMarginBottom + vResRect.nPadBottom;
		// Fill height stretches to the layout height, but only for leaves and vertical containers.
		if (vResRect.bFillHeight && iRetY - iScreenY < hr &&
				(!vResRect.isRectContainer() || vResRect.isVertical())) {
			iRetY = iScreenY + hr;
		} else if (!vResRect.isRectContainer() &&
				iRetY != iScreenY + hr) {
			if (bPopup) {
				if (nDisplayIndex >= 0) {
					imageInserted(nlDisplayIndex[nDisplayIndex], true);
					bInlineImageChanged = true;
				}
			} else {
				int iResIndex;
				if (vri != null) {
					iResIndex = vri.getResIndex();
				} else {
					iResIndex = nDisplayIndex;
				}
				if (iResIndex >= 0) {
					bInlineImageChanged = true;
					imageInserted(iResIndex, false);
				}
			}
		}
		return iRetY;
	}

	/**
	 * Each nesting level indents by two characters, capped at half of the width beyond 200. With
	 * charSpace 8, nest 3, left 0 and right 600 the cap is 200 and the indent is 48. A width of
	 * 200 or less gives 0.
	 */
	private int calcBQIndent(int nNestCount, int nLeft, int nRight) {
		if (nNestCount <= 0) {
			return 0;
		}
		int nWidth = (nRight - nLeft - 200) / 2;
		int nIndent = 0;
		if (nWidth > nIndent) {
			nIndent = Math.min(nNestCount * 2 * charSpace, nWidth);
		}
		return nIndent;
	}

	/////////////////////////////////////////////////////////////////////////
	//// Draws the header and body elements of one res; returns the y below it.

	int drawResElements (
			final Graphics2D vGraphics,
			final int iRes,
			final V2CResItem vResItem,
			final V2CResRect vResRect,
			int nY,
			int nLeftX, int nRightX, int nAscent,
			boolean bNew) {
		final int nStartY = nY;
		final V2CHeaderTextSegment[] vllTextSegments = vResRect.getResElements ();
		final int nTextAlign = this.nTextAlign;
		final boolean bUseAlign = nTextAlign != 0;
		final int nLineLeadingFactor = vResRect.nLineLeadingFactor;
		// A negative leading factor means no minimum. Integer.MIN_VALUE is then passed on to
		// newLine.
		final int nLineLeadingMin = nLineLeadingFactor >= 0 ? nLineLeadingFactor : Integer.MIN_VALUE;
		// The unindented margins are kept so each blockquote change works out its indent from
		// these. The offset never builds up from the previous one.
		final int nBaseLeftX = nLeftX, nBaseRightX = nRightX;
		int nBQDepth = 0;
		boolean bAscent = false;
		// false while a line feed is still pending
		boolean bLineFed = true;
		int nX = nLeftX;
		boolean bLineStart = true;
		if (bUseAlign) {
			nX = addTextAlignOffset (nTextAlign, nX, nRightX);
		}
		// Inner res and one-line mode use single-line rules. Hidden segments are not counted here,
		// and an empty text segment right after a line feed is skipped.
		final boolean bSingleLineMode = bOneLineMode || bDrawingInnerRes;
		final Point pTempPoint = V2CAbstractThreadPanel.pTempPoint;

		resetHTMLRequests ();

		V2CSSFont[] vllFont = null;
		V2CSSFont vFont = null;
		Color vFGColor = null;
		int nHiddenLines = 0;
		int iLastSegmentType = 0;
		// Popups draw with flags 7 and threads with 6. The note block replaces this with 3.
		final int nThreadSegmentDefaultBitmask = bPopup ? 7 : 6;

		for (int iTextSegment = 0, nTextSegments = vllTextSegments.length;
				iTextSegment < nTextSegments;
				iTextSegment ++)
		{
			int nDrawFlags = nThreadSegmentDefaultBitmask;
			final V2CHeaderTextSegment vTextSegment = vllTextSegments[iTextSegment];

			final int nTextSegmentType = vTextSegment.getType ();
			final int nTextSegmentSubType = vTextSegment.getSubType ();
			// Name blocks are handled as rich segments only when not in Twitter mode.
			final boolean bNameBlock = !bTwitter && nTextSegmentType == 256;
			final boolean bMessageBlock = nTextSegmentType == 1073741824;
			final boolean bResNoteBlock = nTextSegmentType == 134217728;
			final boolean bAnchorBlock = nTextSegmentType == 268435456;
			final boolean bIconBlock = nTextSegmentType == 4194304
				|| nTextSegmentType == 16777216
				|| (nTextSegmentType == 131072
					&& (nTextSegmentSubType == 4
						|| nTextSegmentSubType == 2
						|| nTextSegmentSubType == 11
						|| nTextSegmentSubType == 12));
			// these blocks keep a pending line feed to themselves
			final boolean bKeepLine = bAnchorBlock || bResNoteBlock
				|| (iLastSegmentType == 1073741824 && nTextSegmentType == 67108864);
			iLastSegmentType = nTextSegmentType;
			// The pending feed waits until fonts are known, because newLine needs them.
			if (!bKeepLine && !bLineFed && vllFont != null) {
				bLineFed = true;
				nY = newLine (nY, vllFont, nLineLeadingMin, true);
				bLineStart = true;
			}
			// A header line-break segment never replaces fonts that are already set. The first
			// segment always tries to load fonts.
			if (vllFont == null
					|| nTextSegmentType != 33554432)
			{
				final V2CSSFont[] vllSegmentFont = vTextSegment.getFonts ();
				if (vllSegmentFont != null) {
					vllFont = vllSegmentFont;
					vFont = vllFont[0];
				}
			}
			// The baseline drops by the ascent once per line. bAscent is cleared whenever a line
			// break is taken.
			if (!bKeepLine && !bAscent) {
				if (bMessageBlock) {
					nY += vFont.nAscent;
					bAscent = true;
				} else {
					nY += vTextSegment.getAscent ();
					bAscent = true;
				}
			}

			if (nHiddenLines > 0) {
				vGraphics.setColor (Color.GRAY);
				vGraphics.drawString ("\u2026 " + nHiddenLines + " lines hidden \u2026", nX + lineHeight, 0);
				nHiddenLines = 0;
			}
			final Color vSegmentColor = vTextSegment.getColor ();
			if (vSegmentColor != null) {
				vFGColor = vSegmentColor;
			}

			if (bResNoteBlock || bNameBlock || bMessageBlock) {
				boolean bNoteFramed = false;
				final V2CTextSegment[] vllInnerTextSegments;
				final int[] ilInnerDrawOrder;
				final int nInnerTextSegments;
				final int nResNoteHalfRadius;
				final V2CResNoteStyle vStyle;

				if (bResNoteBlock) {
					if (bDrawingInnerRes) { continue; }
					final V2CResNoteItem vResNoteItem = vResNote.getItem (iRes);
					if (vResNoteItem == null) { continue; }
					nDrawFlags = 3;
					vllInnerTextSegments = vResNoteItem.getNoteSegments ();
					ilInnerDrawOrder = null;
					nInnerTextSegments = vllInnerTextSegments.length;
					nResNoteHalfRadius = lineHeight / 2;
					// Note text is inset by half a line height on both sides. The inset and the
					// bottom padding are undone after the inner loop.
					nLeftX += nResNoteHalfRadius;
					nRightX -= nResNoteHalfRadius;
					vStyle = vResNoteItem.getStyle ();
					final Color vNoteFGColor = vStyle.getForeground ();
					vFGColor = vNoteFGColor != null ? vNoteFGColor : vSegmentColor;
				} else {
					if (bNameBlock) {
						final V2CName vName = vResItem.getName ();
						if (vName == null) { continue; }
						vllInnerTextSegments = vName.getTextSegments ();
						ilInnerDrawOrder = vName.getDrawOrder ();
						nInnerTextSegments = vName.getSegmentCount ();
						// Names are drawn bold except in Twitter mode. The request is cleared
						// after the name block.
						bHTMLBoldRequest = !bTwitter;
					} else {
						vllInnerTextSegments = vResItem.getMessages ();
						ilInnerDrawOrder = vResItem.getDrawOrder ();
						nInnerTextSegments = vResItem.getMessageCount ();
						if (bDrawingInnerRes) {
							nInnerResMsgLines = 0;
						}
					}
					nResNoteHalfRadius = 0;
					vStyle = null;
				}

				final int nLeading = V2CThreadStyle.getLeading ();
				// A non-negative style leading is passed negated; a negative one falls back to the
				// res rect minimum. AA res override it with -1 and switch to the alt font when one
				// exists.
				int nLineLeading = nLeading >= 0 ? -nLeading : nLineLeadingMin;
				if (bMessageBlock && (bAltMode || vtrThreadRes.isAARes (vResItem, bAutoAA))) {
					final V2CSSFont[] vllAltFont = V2CSSFont.getAltFont (vGraphics);
					if (vllAltFont != null) {
						vllFont = vllAltFont;
						vFont = vllFont[0];
					}
					nLineLeading = -1;
				}

				char[] clLinkState = null;
				int nStateY = 0;
				int nStateWidth = 0;
				int nStateHeight = 0;
				boolean bPrevNewLine = true;
				// The name goes on from the current position. The note and message always start at
				// the left margin with the block's underline request.
				if (!bNameBlock) {
					nX = nLeftX;
					bLineStart = true;
					if (bUseAlign) {
						nX = addTextAlignOffset (nTextAlign, nX, nRightX);
					}
					if (vTextSegment.getUnderline ()) {
						bHTMLUnderlineRequest = true;
						cULColor = vTextSegment.getDecColor ();
					} else {
						bHTMLUnderlineRequest = false;
					}
				}
				int nLastY = nY;
				int nPrevY = nY;
				boolean bSkipEmpty = false;
				for (int iSegment = 0;
					iSegment < nInnerTextSegments;
					iSegment ++)
				{
					final V2CTextSegment vSegment;
					if (ilInnerDrawOrder != null) {
						vSegment = vllInnerTextSegments[ilInnerDrawOrder[iSegment]];
					} else {
						vSegment = vllInnerTextSegments[iSegment];
					}
					final int nSegmentType = vSegment.getType ();
					boolean bNewLine = vSegment.newLineNext ();
					if (bSingleLineMode) {
						// This is recomputed for every segment, and only its last value is used
						// after the loop. So only a trailing empty line is taken back.
						bSkipEmpty = bPrevNewLine && nSegmentType == 1 && vSegment.length () == 0;
						// Once the inner res has used its line limit, drawing stops at the next
						// line break. bMoreLinesInInnerRes lets the anchor loop mark the res as
						// cut off.
						if (bNewLine && bMessageBlock && bDrawingInnerRes
								&& nInnerResMsgLines >= nMaxInnerResMsgLines) {
							bMoreLinesInInnerRes = true;
							bSkipEmpty = false;
							break;
						}
					} else {
						if (vSegment.isHidden ()) {
							nHiddenLines ++;
							continue;
						}
						if (nHiddenLines > 0) {
							final Color vSavedColor = vGraphics.getColor ();
							vGraphics.setColor (Color.GRAY);
							if (vllFont != null) {
								vGraphics.setFont (vFont.getAwtFont ());
							}
							vGraphics.drawString ("\u2026 " + nHiddenLines + " lines hidden \u2026", nX + lineHeight, nY);
							vGraphics.setColor (vSavedColor);
							nHiddenLines = 0;
						}
					}

					if (!bLineFed && vllFont != null) {
						bLineFed = true;
						nY = newLine (nY, vllFont, nLineLeading, true);
					}
					// frame of the res note
					if (bResNoteBlock && !bNoteFramed) {
						bNoteFramed = true;
						final int nFrameY = nY + nResNoteHalfRadius;
						vGraphics.setColor (vStyle.getBackground ());
						final Rectangle vResNoteBox = new Rectangle (nLeftX - nResNoteHalfRadius,
							nFrameY,
							nRightX - nLeftX + 2 * nResNoteHalfRadius,
							nResNoteHeight);
						vGraphics.fillRoundRect (vResNoteBox.x, vResNoteBox.y,
							vResNoteBox.width, vResNoteBox.height,
							nResNoteHalfRadius,
							nResNoteHalfRadius);
						ArrayList alResNotes = this.alResNotes;
						if (alResNotes == null) {
							alResNotes = new ArrayList ();
							this.alResNotes = alResNotes;
						}
						alResNotes.add (new ResNote (iRes, vResNoteBox));
						// The text starts one full radius below the incoming y. With lineHeight 16
						// the half radius is 8: the box top is y+8 and the text top is y+16.
						// Another 8 is added below after the loop.
						nY = nFrameY + nResNoteHalfRadius;
					}
					if (!bAscent && vllFont != null) {
						nY += vFont.nAscent;
						bAscent = true;
					}
					// Overrides last for one segment only. The font request override stays on for
					// everything except plain text segments, type 1.
					resetFontOverride ();
					bHTMLFontRequestOverride = true;
					int nLinkState = 0;
					if (nSegmentType == 8388608) {
						// HTML tags
						final int nSubType = vSegment.getSubType ();
						// Subtype 8 draws a sunken 2-pixel rule across the rest of the line and
						// draws no text. A line feed is left pending if the segment ends the line.
						if (nSubType == 8) {
							vGraphics.setColor (Color.GRAY);
							vGraphics.draw3DRect (nX, nY - 3, nRightX - nX - charSpace, 2, false);
							if (vSegment.newLineNext ()) {
								bLineFed = false;
								bAscent = false;
							}
							continue;
						}
						if (nSubType == 2) {
							bHTMLBoldRequest = true;
						} else if (nSubType == -2) {
							bHTMLBoldRequest = false;
						} else if (nSubType == 3) {
							bHTMLItalicRequest = true;
						} else if (nSubType == -3) {
							bHTMLItalicRequest = false;
						} else if (nSubType == 5) {
							bHTMLStrikeRequest = true;
						} else if (nSubType == -5) {
							bHTMLStrikeRequest = false;
						} else if (nSubType == 6 || nSubType == 1025) {
							final Color vReq = vSegment.getColor ();
							if (vReq != null) {
								final Color cHTMLFontColorRequest = this.cHTMLFontColorRequest;
								if (cHTMLFontColorRequest != null) {
									ArrayList alHTMLFontColorRequest = this.alHTMLFontColorRequest;
									if (alHTMLFontColorRequest == null) {
										alHTMLFontColorRequest = new ArrayList ();
										this.alHTMLFontColorRequest = alHTMLFontColorRequest;
									}
									alHTMLFontColorRequest.add (cHTMLFontColorRequest);
								}
								this.cHTMLFontColorRequest = vReq;
							}
						} else if (nSubType == -6 || nSubType == -1025) {
							final ArrayList vStyleRestores = this.alHTMLFontColorRequest;
							if (vStyleRestores != null) {
								final int nSize = vStyleRestores.size ();
								if (nSize > 0) {
									this.cHTMLFontColorRequest = (Color)vStyleRestores.get (nSize - 1);
									vStyleRestores.remove (nSize - 1);
								} else {
									this.cHTMLFontColorRequest = null;
								}
							} else {
								this.cHTMLFontColorRequest = null;
							}
						} else if (nSubType == 1026) {
							final Color vReq = vSegment.getColor ();
							if (vReq != null) {
								final Color cHTMLBGColorRequest = this.cHTMLBGColorRequest;
								if (cHTMLBGColorRequest != null) {
									ArrayList alHTMLBGColorRequest = this.alHTMLBGColorRequest;
									if (alHTMLBGColorRequest == null) {
										alHTMLBGColorRequest = new ArrayList ();
										this.alHTMLBGColorRequest = alHTMLBGColorRequest;
									}
									alHTMLBGColorRequest.add (cHTMLBGColorRequest);
								}
								this.cHTMLBGColorRequest = vReq;
							}
						} else if (nSubType == -1026) {
							final ArrayList vStyleRestores = this.alHTMLBGColorRequest;
							if (vStyleRestores != null) {
								final int nSize = vStyleRestores.size ();
								if (nSize > 0) {
									this.cHTMLBGColorRequest = (Color)vStyleRestores.get (nSize - 1);
									vStyleRestores.remove (nSize - 1);
								} else {
									this.cHTMLBGColorRequest = null;
								}
							} else {
								this.cHTMLBGColorRequest = null;
							}
						} else if (nSubType == 7) {
							bHTMLIndentRequest = true;
						} else if (nSubType == -7) {
							bHTMLIndentRequest = false;
						} else if (nSubType == 10) {
							// blockquote start
							nBQDepth ++;
							final int nBQSpacing = calcBQIndent (nBQDepth, nBaseLeftX, nBaseRightX);
							nLeftX = nBaseLeftX + nBQSpacing;
							nRightX = nBaseRightX - nBQSpacing;
							if (!bNameBlock) {
								nX = nLeftX;
							}
						} else if (nSubType == -10 && nBQDepth > 0) {
							// blockquote end
							nBQDepth --;
							final int nBQSpacing = calcBQIndent (nBQDepth, nBaseLeftX, nBaseRightX);
							nLeftX = nBaseLeftX + nBQSpacing;
							nRightX = nBaseRightX - nBQSpacing;
							if (!bNameBlock) {
								nX = nLeftX;
							}
						}
					} else if (nSegmentType == 1) {
						bHTMLFontRequestOverride = false;
					} else if (nSegmentType == 2) {
						final int[] ilResLinkNumber = vSegment.getResLinkNumber ();
						// A res link is highlighted only if its first number is below the res
						// count.
						if (ilResLinkNumber != null && ilResLinkNumber.length > 0
								&& ilResLinkNumber[0] < vtrThreadRes.getNRes ()) {
							cFGOverride = V2CThreadStyle.getDefaultColor (10);
							bULOverride = true;
						}
					} else if (nSegmentType == 4) {
						if (vtrThreadRes.getIDRepNum (vSegment.getLinkID ()) > 0) {
							cFGOverride = V2CThreadStyle.getDefaultColor (10);
							bULOverride = true;
						}
					} else if (nSegmentType == 8) {
						nLinkState = setLinkFontStyle ((V2CLinkTextSegment)vSegment);
					} else if (nSegmentType == 536870912) {
						V2CImageSet vImageSet = null;
						final int nSubType = vSegment.getSubType ();
						if (nSubType == 0) {
							if (!bHideBeIcon) {
								final V2CSSSPTextSegment vSSSPSegment = (V2CSSSPTextSegment)vSegment;
								final V2CLink vLink = vSSSPSegment.getLink ();
								// The mosaic flag is cleared before the image is fetched for this
								// draw time.
								if (vLink != null && vLink.isMosaic ()) {
									vLink.setMosaic (false);
								}
								vImageSet = vSSSPSegment.getImage (nDrawTime);
								if (vImageSet != null) {
									hsSSSP.add (vImageSet);
								}
							}
						} else if (nSubType == 1) {
							vImageSet = ((V2CAvatarTextSegment)vSegment).getImage ();
						}
						if (vImageSet != null) {
							final int nWidth = vImageSet.getWidth ();
							// Each image cell adds 10 pixels of spacing. It wraps only when it is
							// not at the line start and would pass the right edge. Example: x 300,
							// width 90, right 380 gives 300+100 > 380, so it wraps.
							final int nCellWidth = nWidth + 10;
							final int nHeight = vImageSet.getHeight ();
							bLineStart = nWidth > 0 && nX > nLeftX && nX + nCellWidth > nRightX;
							if (bLineStart) {
								if (nX > nMaxLineLength) { nMaxLineLength = nX; }
								nX = nLeftX;
								if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
								if (vllFont != null) {
									nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								}
								bLineFed = true;
								bAscent = true;
							}
							// Without fonts the image sits 16 pixels above the baseline.
							final int nImageAscent = vllFont != null ? vFont.nAscent : 16;
							final Rectangle vImageBox = new Rectangle (nX - 1, nY - nImageAscent - 1, nWidth + 1, nHeight + 1);
							vImageSet.draw (vGraphics, nX, nY - nImageAscent);
							// Active shapes are recorded only when the box overlaps the visible
							// height, from 0 to getDrawingHeight.
							if (vImageBox.y + vImageBox.height >= 0 && vImageBox.y < getDrawingHeight (false)) {
								alShapes.add (new ActiveShape (536870912, vImageBox, vSegment, vTextSegment, vResRect,
									vResItem, nY, bDrawingInnerRes));
							}
							nX += nCellWidth;
							if (nWidth > 0 && nHeight > 0) {
								// The extra hang-over is the part of the image below the baseline
								// plus 2. Example: height 40, ascent 12 gives 30. The largest
								// value is kept.
								nExtraHangOver = Math.max (nHeight - nImageAscent + 2, nExtraHangOver);
							}
						}
					} else if ((bPopup || !bDrawingInnerRes || !bNoThumbnailInInnerRes) && nSegmentType == 16) {
						final V2CThumbnailImageTextSegment vThumbnail = (V2CThumbnailImageTextSegment)vSegment;
						if (bGroupThumbnail) {
							// thumbnails are drawn together later; only mark the place here
							if (nThumbnailCount == 0) {
								this.alThumbnailSegments.add (vThumbnail);
							}
							vGraphics.drawImage (getThumbnailIcon (vThumbnail.getLink ().isNewImage ()),
								nX - nThumbnailIconWidth / 2, nY - nThumbnailIconHeight, null);
						} else {
							final int nWidth = vThumbnail.getWidth ();
							bLineStart = !bUseAlign && nWidth > 0 && nX > nLeftX && nX + nWidth > nRightX;
							if (bLineStart) {
								if (nX > nMaxLineLength) { nMaxLineLength = nX; }
								nX = nLeftX;
								if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
								if (vllFont != null) {
									nY = newLine (nY, vllFont, nLineLeading, true) + vFont.nAscent;
								}
								bLineFed = true;
								bAscent = true;
							}
							nX = drawThumbnail (vGraphics, vllFont, vResItem, vThumbnail, vTextSegment, vResRect, nX, nY);
						}
					} else if (nSegmentType == 4194304) {
						final V2CInlineMsgImgTextSegment vInlineSegment = (V2CInlineMsgImgTextSegment)vSegment;
						final V2CImageSet vImageSet = vInlineSegment.getImageSet ();
						if (vImageSet != null) {
							final int nWidth = vImageSet.getWidth ();
							bLineStart = nX > nLeftX && nX + nWidth > nRightX;
							if (bLineStart) {
								if (nX > nMaxLineLength) { nMaxLineLength = nX; }
								nX = nLeftX;
								if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
								if (vllFont != null) {
									nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								}
								bLineFed = true;
								bAscent = true;
							}
							nX = drawInlineMsgImg (vGraphics, vllFont, vResItem, vInlineSegment, vTextSegment, vResRect, nX, nY);
						}
					}

					if (vSegment.length () > 0) {
						pTempPoint.setLocation (nX, nY);
						if (bNameBlock) {
							setFGColor (vGraphics, vFGColor, getHeaderFont (vTextSegment, vResItem, bNew));
						} else {
							setFGColor (vGraphics, vFGColor, vllFont);
						}
						drawStringLineWrap (vGraphics, vllFont, vResItem, vSegment, vTextSegment, vResRect, pTempPoint,
							nLeftX, nRightX, bLineStart, nLineLeading, nDrawFlags);
						// bLineStart stays set only if the call did not move x.
						if (bLineStart && pTempPoint.x != nX) {
							bLineStart = false;
						}
						// link state label
						if (bDrawLinkState && nLinkState > 0) {
							if (clLinkState == null) {
								clLinkState = new char [3];
							}
							// The label is always three chars. Values of 100 or more show their
							// last three digits, so 404 shows "404". Smaller values use the short
							// state written from index 0, which must be at most three chars, with
							// a space as the third char by default.
							if (nLinkState >= 100) {
								int nValue = nLinkState;
								for (int iDigit = 2; iDigit >= 0; iDigit --) {
									clLinkState[iDigit] = (char)(nValue % 10 + 48);
									nValue /= 10;
								}
							} else {
								clLinkState[2] = ' ';
								final String vShortState = V2CLink.getShortState (nLinkState);
								for (int iChar = vShortState.length () - 1; iChar >= 0; iChar --) {
									clLinkState[iChar] = vShortState.charAt (iChar);
								}
							}
							// The size is measured once per block from "000", with 2 pixels of
							// padding on each side of the width.
							if (nStateWidth <= 0 && vllFont != null) {
								final Rectangle2D vStateBounds = V2CFont.getStringBounds (vllFont, 0, "000", 0, 3,
									vGraphics.getFontRenderContext (), nScale == 0);
								nStateY = (int)vStateBounds.getY ();
								nStateWidth = (int)vStateBounds.getWidth () + 4;
								nStateHeight = (int)vStateBounds.getHeight ();
							}
							if (nStateWidth > 0 && nY + nStateY + nStateHeight >= 0 && nY + nStateY < getDrawingHeight (false)) {
								Graphics2D vStateGraphics;
								int nStateX;
								int nStateBaseY;
								// With the buffer, the label is drawn at the buffer origin and
								// then copied in at half opacity. Without it, the label is drawn
								// in place and its colours keep their alpha.
								if (bUseLinkStateBuffer) {
									BufferedImage vStateBuffer = V2CAbstractThreadPanel.vLinkStateBuffer;
									if (vStateBuffer != null && (vStateBuffer.getWidth () < nStateWidth
											|| vStateBuffer.getHeight () < nStateHeight)) {
										vStateBuffer = null;
										V2CAbstractThreadPanel.vLinkStateBufferGraphics = null;
									}
									if (vStateBuffer == null) {
										// Type 2 is TYPE_INT_ARGB, so the unfilled area stays
										// transparent.
										vStateBuffer = new BufferedImage (nStateWidth, nStateHeight, 2);
										V2CAbstractThreadPanel.vLinkStateBuffer = vStateBuffer;
									}
									vStateGraphics = V2CAbstractThreadPanel.vLinkStateBufferGraphics;
									if (vStateGraphics == null) {
										vStateGraphics = vStateBuffer.createGraphics ();
										V2CThreadStyle.setTextAAHint (vStateGraphics);
										V2CAbstractThreadPanel.vLinkStateBufferGraphics = vStateGraphics;
									}
									// The cached graphics outlives this call, so the font is
									// copied every time.
									vStateGraphics.setFont (vGraphics.getFont ());
									nStateX = 0;
									nStateBaseY = -nStateY;
								} else {
									vStateGraphics = vGraphics;
									nStateX = nX;
									nStateBaseY = nY;
								}
								final Color vSavedColor = vGraphics.getColor ();
								vStateGraphics.setColor (V2CLink.getStateBG (nLinkState, !bUseLinkStateBuffer));
								vStateGraphics.fillRect (nStateX, nStateBaseY + nStateY, nStateWidth, nStateHeight);
								vStateGraphics.setColor (new Color (2130706432, !bUseLinkStateBuffer));
								vStateGraphics.drawChars (clLinkState, 0, 3, nStateX + 2, nStateBaseY);
								// The text is drawn twice, one pixel apart, to thicken the glyphs.
								vStateGraphics.drawChars (clLinkState, 0, 3, nStateX + 3, nStateBaseY);
								vStateGraphics.setColor (vSavedColor);
								if (bUseLinkStateBuffer) {
									final Composite vSavedComposite = vGraphics.getComposite ();
									vGraphics.setComposite (AlphaComposite.getInstance (3, 0.5F));
									vGraphics.drawImage (V2CAbstractThreadPanel.vLinkStateBuffer, nX, nY + nStateY,
										nX + nStateWidth, nY + nStateY + nStateHeight, 0, 0, nStateWidth, nStateHeight, null);
									vGraphics.setComposite (vSavedComposite);
								}
							}
						}
						nX = pTempPoint.x;
						nY = pTempPoint.y;
					}
					// The last two different y values are kept so a trailing skipped line can be
					// undone when no fonts exist.
					if (nY > nLastY) {
						nPrevY = nLastY;
						nLastY = nY;
					}
					// a run of images ends with a line feed
					if (!bNewLine && nSegmentType == 536870912 && iSegment + 1 < nInnerTextSegments) {
						final V2CTextSegment vNextSegment;
						if (ilInnerDrawOrder != null) {
							vNextSegment = vllInnerTextSegments[ilInnerDrawOrder[iSegment + 1]];
						} else {
							vNextSegment = vllInnerTextSegments[iSegment + 1];
						}
						if (vNextSegment.getType () != 536870912) {
							bNewLine = true;
						}
					}
					if (bNewLine && !bSkipEmpty) {
						// An empty line ending gets an active shape where the newline would be, if
						// it is visible.
						if (vSegment.length () == 0 && nSegmentType != 536870912) {
							final Rectangle2D vNewLineRect = vFont.getNewLineRect (nX, nY);
							final int nRectY = (int)vNewLineRect.getY ();
							if (Math.max (nRectY + (int)vNewLineRect.getHeight (), nY + vFont.nDescent) >= 0
									&& nRectY < getDrawingHeight (false)) {
								alShapes.add (new ActiveShape (nSegmentType, vNewLineRect, vSegment, vTextSegment, vResRect,
									vResItem, nY, bDrawingInnerRes));
							}
						}
						if (nX > nMaxLineLength) {
							nMaxLineLength = nX;
						}
						nX = nLeftX;
						if (bUseAlign) {
							nX = addTextAlignOffset (nTextAlign, nX, nRightX);
						}
						// While an indent request is open, each new line starts 3 character widths
						// in.
						if (bHTMLIndentRequest) {
							nX += 3 * charSpace;
						}
						bLineStart = true;
						bLineFed = false;
						bAscent = false;
						if (bMessageBlock && bDrawingInnerRes) {
							nInnerResMsgLines ++;
						}
					}
					bPrevNewLine = bNewLine;
				}
				// A skipped trailing empty line is taken back: y moves up by the ascent plus one
				// line step. Without fonts, y goes back to the previous y.
				if (bSkipEmpty) {
					if (vllFont != null) {
						nY = nY - vFont.nAscent - (newLine (nY, vllFont, 0, false) - nY);
					} else {
						nY = nPrevY;
					}
				}
				if (bResNoteBlock) {
					nLeftX -= nResNoteHalfRadius;
					nRightX += nResNoteHalfRadius;
					nY += nResNoteHalfRadius;
				} else if (bNameBlock) {
					bHTMLBoldRequest = false;
				}
			} else if (bAnchorBlock) {
				// expand the anchored res inline
				if (bExpandResAnchor && !bDrawingInnerRes && !bPopup && iRes < vtrThreadRes.getNRes ()) {
					final boolean bNoAnchoredMargin = vThreadStyle.getNoAnchoredMargin ();
					final boolean bExpandResAnchorBeforeMessage = V2CAbstractThreadPanel.bExpandResAnchorBeforeMessage;
					int[] ilResRefBuffer = this.ilResRefBuffer;
					if (ilResRefBuffer == null) {
						ilResRefBuffer = new int [100];
						this.ilResRefBuffer = ilResRefBuffer;
					}
					// Element 0 of the buffer holds the count, and the referenced indexes follow
					// from element 1.
					if (vResItem.getAllResRef (ilResRefBuffer, vtrThreadRes)) {
						// element 0 holds the number of references
						final int nResRefs = ilResRefBuffer[0];
						final int nAnchorY = nY;
						if (vllFont != null) {
							if (bNoAnchoredMargin) {
								if (!bLineFed) {
									bLineFed = true;
									nY = newLine (nY, vllFont, nLineLeadingMin, true);
								}
							} else {
								final int nOldY = nY;
								final int nNextY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								// Spacing before the inner res. Example: y 100 and next line 120
								// give 107 when the inner res goes before the message, or 114
								// otherwise.
								nY = nNextY - (bExpandResAnchorBeforeMessage ? 2 * (nNextY - nOldY) / 3 : (nNextY - nOldY) / 3);
							}
						}
						final int nInnerStartY = nY;
						int nInnerLeftX = nLeftX;
						if (!bNoAnchoredMargin) {
							nInnerLeftX += 10;
						}
						final Rectangle vInnerRect = new Rectangle (nInnerLeftX, rDrawingRect.y, nRightX - nInnerLeftX, rDrawingRect.height);
						final int[] ilInnerResDrawn = V2CAbstractThreadPanel.ilInnerResDrawn;
						int nInnerResDrawn = 0;
						// While this is set, the recursive draw skips notes and anchors and
						// applies the line limit.
						bDrawingInnerRes = true;
						preInnerRes ();
						for (int iRef = 1; iRef <= nResRefs; iRef ++) {
							final int iRefRes = ilResRefBuffer[iRef];
							if (iRefRes < nMinInnerResIndex) {
								continue;
							}
							final V2CResItem vRefItem = vtrThreadRes.getResItem (iRefRes);
							// When NG res are shown, any existing item is drawn. Otherwise only
							// items that are not transparent are drawn.
							if (!(bShowNGRes ? vRefItem != null
									: !V2CNGWordMatrix.isTransparent (vRefItem, false))) {
								continue;
							}
							boolean bAlreadyDrawn = false;
							// A linear scan skips res already drawn under this anchor.
							for (int iDrawn = 0; iDrawn < nInnerResDrawn; iDrawn ++) {
								if (ilInnerResDrawn[iDrawn] == iRefRes) {
									bAlreadyDrawn = true;
									break;
								}
							}
							if (bAlreadyDrawn) {
								continue;
							}
							final int nBarWidth = 10;
							// Element 0 of the layout info is the inner res height from an earlier
							// layout. It sizes the background and bar before the res is drawn.
							final int[] ilLayoutInfo = nllInnerLayoutInfo[iRefRes];
							if (ilLayoutInfo != null) {
								final int nInnerHeight = ilLayoutInfo[0];
								if (!vThreadStyle.getNoAnchoredBG () && nInnerHeight > 0) {
									vGraphics.setColor (new Color (528449407, true));
									vGraphics.fillRect (nLeftX + (nBarWidth + 1), nY + 1, nRightX - nLeftX - (nBarWidth + 2),
										ilLayoutInfo[0] - 2);
									vGraphics.setColor (new Color (2139062143, true));
									vGraphics.fillRect (nLeftX, nY + 1, nBarWidth, nInnerHeight - 2);
								}
							}
							final int nBeforeY = nY;
							bMoreLinesInInnerRes = false;
							nY = drawInnerRes (vGraphics, -1, vRefItem, nY, vInnerRect,
								iRefRes >= vtrThreadRes.getNewMarkPos ());
							// mark a cut-off inner res
							if (bMoreLinesInInnerRes && ilLayoutInfo != null) {
								final int nInnerHeight = ilLayoutInfo[0];
								if (nInnerHeight > 0) {
									vGraphics.setColor (Color.RED);
									vGraphics.fillRect (nLeftX, nBeforeY + nInnerHeight - nBarWidth + 1, nBarWidth, nBarWidth - 2);
								}
							}
							// Only res that took up space are counted toward the capacity.
							if (nY > nBeforeY) {
								ilInnerResDrawn[nInnerResDrawn ++] = iRefRes;
								if (nInnerResDrawn >= ilInnerResDrawn.length) {
									break;
								}
							}
						}
						// If nothing was drawn, the margin is dropped and y returns to the anchor.
						if (!bNoAnchoredMargin && nY == nInnerStartY) {
							nY = nAnchorY;
						}
						postInnerRes ();
						resetHTMLRequests ();
						bDrawingInnerRes = false;
						if (vllFont != null) {
							if (bNoAnchoredMargin) {
								if (!bExpandResAnchorBeforeMessage) {
									// With no margin and the inner res after the message, y moves
									// back by one line gap.
									nY -= newLine (nY, vllFont, 0, false) - nY;
								}
							} else if (bExpandResAnchorBeforeMessage) {
								final int nOldY = nY;
								final int nNextY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								// Half a line step is added after an inner res drawn before the
								// message.
								nY = nNextY - (nNextY - nOldY) / 2;
							}
						}
					}
				}
			} else if (nTextSegmentType == 33554432) {
				// line break in the header
				if (((V2CMessageHeaderNormalTextSegment)vTextSegment).checkDraw (vResItem)) {
					if (!bThumbnailRect) {
						final Rectangle2D vNewLineRect = vFont.getNewLineRect (nX, nY);
						final int nRectY = nY + (int)vNewLineRect.getY ();
						if (Math.max (nRectY + (int)vNewLineRect.getHeight (), nY + vFont.nDescent) >= 0
								&& nRectY < getDrawingHeight (false)) {
							alShapes.add (new ActiveShape (nTextSegmentType, vNewLineRect, vTextSegment, vResRect, vResItem,
								nY, bDrawingInnerRes));
						}
					}
					if (nX > nMaxLineLength) {
						nMaxLineLength = nX;
					}
					nX = nLeftX;
					if (bUseAlign) {
						nX = addTextAlignOffset (nTextAlign, nX, nRightX);
					}
					bLineStart = true;
					bLineFed = false;
					bAscent = false;
				}
			} else if (bIconBlock) {
				int nIconWidth = 0;
				if (nTextSegmentType == 131072) {
					if (nTextSegmentSubType == 2) {
						nIconWidth = V2CCheckBoxRenderer.getBoxWidth ();
						if ((bAlwaysShowResCheckBox || vtrThreadRes.isAnyResChecked ()) && iRes < vtrThreadRes.getNRes ()) {
							ArrayList alResCheckBoxes = this.alResCheckBoxes;
							if (alResCheckBoxes == null) {
								alResCheckBoxes = new ArrayList ();
								this.alResCheckBoxes = alResCheckBoxes;
							}
							alResCheckBoxes.add (new ResCheckBox (iRes, nX, nY, true));
						}
					} else if (nTextSegmentSubType == 4) {
						nIconWidth = 14;
					} else if (nTextSegmentSubType == 11 || nTextSegmentSubType == 12) {
						final V2CIDHighlightItem vHLItem = nTextSegmentSubType == 11 ?
							vCurrentIDHighlightItem : vCurrentAuxHighlightItem;
						if (vHLItem != null) {
							final V2CImageSet vHLImage = vHLItem.getImage ();
							if (vHLImage != null) {
								nIconWidth = vHLImage.getWidth ();
								final int nHLImageHeight = vHLImage.getHeight ();
								if (nIconWidth > 0 && nHLImageHeight > 0) {
									// Highlight images taller than the ascent hang below the
									// baseline by the difference.
									nExtraHangOver = Math.max (nHLImageHeight - vFont.nAscent, nExtraHangOver);
								}
							}
						}
					}
				} else if (nTextSegmentType == 4194304) {
					final V2CImageTextSegment vImageSegment = (V2CImageTextSegment)vTextSegment;
					if (vImageSegment.checkDraw (vResItem) && vImageSegment.checkID (vResItem)) {
						nIconWidth = vImageSegment.getWidth ();
					}
				} else if (nTextSegmentType == 16777216) {
					nIconWidth = nSNSAvatarSize;
				}

				if (nIconWidth > 0) {
					bLineStart = nX > nLeftX && nX + nIconWidth > nRightX;
					if (bLineStart) {
						if (nX > nMaxLineLength) { nMaxLineLength = nX; }
						nX = nLeftX;
						if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
						if (vllFont != null) {
							nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
						}
						bLineFed = true;
						bAscent = true;
					}
					if (vTextSegment.getUnderline ()) {
						final V2CSSFont[] vllHeaderFont = getHeaderFont (vTextSegment, vResItem, bNew);
						vGraphics.setColor (vFGColor);
						drawUnderLine (vGraphics, nX, nY + vllHeaderFont[0].nULDescent, nIconWidth, false, false);
					}
					if (nTextSegmentType == 131072) {
						if (nTextSegmentSubType == 4) {
							final BufferedImage vStateIcon = V2CUserStateIcon.getStateIcon (vResItem, cTLType, lTLOwnerID);
							if (vStateIcon != null) {
								vGraphics.drawImage (vStateIcon, nX, nY - vStateIcon.getHeight (), null);
							}
						} else if (nTextSegmentSubType == 11 || nTextSegmentSubType == 12) {
							final V2CIDHighlightItem vHLItem = nTextSegmentSubType == 11 ?
								vCurrentIDHighlightItem : vCurrentAuxHighlightItem;
							if (vHLItem != null) {
								final V2CImageSet vHLImage = vHLItem.getImage ();
								if (vHLImage != null) {
									final int nHLImageHeight = vHLImage.getHeight ();
									// The image top sits at most one ascent above the baseline, so
									// a tall image extends down instead of up.
									final int nImageY = nY - Math.min (nHLImageHeight, vFont.nAscent);
									vHLImage.draw (vGraphics, nX, nImageY);
									final Rectangle vHLBox = new Rectangle (nX, nImageY, nIconWidth, nHLImageHeight);
									if (vHLBox.y + vHLBox.height >= 0 && vHLBox.y < getDrawingHeight (false)) {
										alShapes.add (new ActiveShape (nTextSegmentType, vHLBox, vTextSegment, vResRect, vResItem,
											nY, bDrawingInnerRes));
									}
								}
							}
						}
					} else if (nTextSegmentType == 4194304) {
						final V2CImageTextSegment vImageSegment = (V2CImageTextSegment)vTextSegment;
						final BufferedImage vImage = vImageSegment.getImage (vResItem, bNew);
						if (vImage != null) {
							vGraphics.drawImage (vImage, nX, nY - vImageSegment.getHeight (), null);
						}
					} else if (nTextSegmentType == 16777216 && vResItem instanceof V2CTweetItem) {
						drawTwitterIcon (vGraphics, nX, nY - nSNSAvatarSize, (V2CTweetItem)vResItem);
						final Rectangle vAvatarBox = new Rectangle (nX, nY - nIconWidth, nIconWidth, nIconWidth);
						if (vAvatarBox.y + vAvatarBox.height >= 0 && vAvatarBox.y < getDrawingHeight (false)) {
							alShapes.add (new ActiveShape (nTextSegmentType, vAvatarBox, vTextSegment, vResRect, vResItem,
								nY, bDrawingInnerRes));
						}
					}
					nX += nIconWidth;
					if (nX > nMaxLineLength) {
						nMaxLineLength = nX;
					}
				}
			} else if (nTextSegmentType == 67108864) {
				// grouped thumbnails
				if (bGroupThumbnail && (!bDrawingInnerRes || !bNoThumbnailInInnerRes)) {
					final ArrayList alThumbnailSegments = this.alThumbnailSegments;
					final int nThumbnails = alThumbnailSegments.size ();
					// Without an existing thumbnail area, one blank line goes on each side. A
					// second line is added after the group when it is drawn before the message,
					// and before the group otherwise.
					if (nThumbnails > 0) {
						if (!bHasThumbnail && vllFont != null) {
							nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
							if (!bGroupThumbnailBeforeMessage) {
								nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
							}
						}
						for (int iThumbnail = 0; iThumbnail < nThumbnails; iThumbnail ++) {
							final V2CThumbnailImageTextSegment vThumbnail =
								(V2CThumbnailImageTextSegment)alThumbnailSegments.get (iThumbnail);
							final int nWidth = vThumbnail.getWidth ();
							final int nCellWidth = nWidth + 10;
							vThumbnail.getHeight ();
							bLineStart = nWidth > 0 && nX > nLeftX && nX + nCellWidth > nRightX;
							if (bLineStart) {
								if (nX > nMaxLineLength) { nMaxLineLength = nX; }
								nX = nLeftX;
								if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
								if (vllFont != null) {
									nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								}
								bLineFed = true;
								bAscent = true;
							}
							nX = drawThumbnail (vGraphics, vllFont, vResItem, vThumbnail, vTextSegment, vResRect, nX, nY);
						}
						if (!bHasThumbnail && vllFont != null) {
							nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
							if (bGroupThumbnailBeforeMessage) {
								nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
							}
						}
					}
				}
			} else {
				// The header checkbox, type 32, is added only when no explicit checkbox segment
				// exists. Boxes start with zero size.
				if (nTextSegmentType == 32 && !bHasResCheckBox && (bAlwaysShowResCheckBox || vtrThreadRes.isAnyResChecked ())
						&& iRes < vtrThreadRes.getNRes ()) {
					ArrayList alResCheckBoxes = this.alResCheckBoxes;
					if (alResCheckBoxes == null) {
						alResCheckBoxes = new ArrayList ();
						this.alResCheckBoxes = alResCheckBoxes;
					}
					alResCheckBoxes.add (new ResCheckBox (iRes, nX, nY, false));
				}
				if (nTextSegmentType == 2097152) {
					setSkinTagString (vTextSegment);
				}
				final V2CSSFont[] vllHeaderFont = getHeaderFont (vTextSegment, vResItem, bNew);
				pTempPoint.setLocation (nX, nY);
				setFGColor (vGraphics, vFGColor, vllHeaderFont);
				drawStringLineWrap (vGraphics, vllHeaderFont, vResItem, vTextSegment, null, vResRect, pTempPoint,
					nLeftX, nRightX, bLineStart, nLineLeadingMin, nDrawFlags);
				if (bLineStart && pTempPoint.x != nX) {
					bLineStart = false;
				}
				nX = pTempPoint.x;
				nY = pTempPoint.y;
			}
		}
		// Hidden lines at the very end are reported here, since no later segment will do it.
		if (nHiddenLines > 0) {
			vGraphics.setColor (Color.GRAY);
			if (vllFont != null) {
				vGraphics.setFont (vFont.getAwtFont ());
			}
			vGraphics.drawString ("\u2026 " + nHiddenLines + " lines hidden \u2026", nX + lineHeight, nY);
		}
		// The final line step uses leading 0.
		if (vllFont != null) {
			nY = newLine (nY, vllFont, 0, false);
		}
		return nY;
	}

	/**
	 * Clears the per-segment font overrides. cULColor is left as is, since it is only read
	 * together with an underline flag.
	 */
	void resetFontOverride() {
		cFGOverride = null;
		bBOverride = false;
		bULOverride = false;
		bBULOverride = false;
		bSOverride = false;
		bBSOverride = false;
	}

	/**
	 * The font colour list is cleared in place, not replaced, and may still be null if never
	 * created. nExtraHangOver restarts at 0 so each run collects its own overhang.
	 */
	void resetHTMLRequests() {
		bHTMLBoldRequest = false;
		bHTMLItalicRequest = false;
		bHTMLUnderlineRequest = false;
		bHTMLStrikeRequest = false;
		cHTMLFontColorRequest = null;
		if (alHTMLFontColorRequest != null) {
			alHTMLFontColorRequest.clear();
		}
		cHTMLBGColorRequest = null;
		bHTMLIndentRequest = false;
		nExtraHangOver = 0;
	}

	/**
	 * A non-zero getNanasi() value decides on its own: positive means no-name, negative means
	 * named. Only when it is 0 are the name and the slNoName list consulted.
	 */
	boolean isNoName(V2CResItem vtrResItem) {
		byte nNanasi = vtrResItem.getNanasi();
		if (nNanasi != 0) {
			return nNanasi > 0;
		}
		V2CName vName = vtrResItem.getName();
		if (vName == null) {
			return false;
		}
		if (vName.isNewsNoName()) {
			return true;
		}
		String s = vName.toStringWONegima();
		String[] slns = slNoName;
		if (s == null || slns == null) {
			return false;
		}
		int nLen = slns.length;
		if (bBBS_JP_CHECK) {
			// names ending in ')' are matched by prefix against the last entries
			int l = s.length();
			if (l > 0 && s.charAt(l - 1) == ')') {
				if (s.startsWith(slns[nLen - 1])) {
					return true;
				}
				// Each entry already tried by prefix is taken off nLen, so the last one or two
				// entries never take part in the exact match below.
				if (--nLen > 0) {
					if (s.startsWith(slns[nLen - 1])) {
						return true;
					}
					--nLen;
				}
			}
		}
		for (int i = 0; i < nLen; i++) {
			if (s.equals(slns[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Colour overrides are skipped when the segment has an important colour, but underline and
	 * bold overrides still apply. Returns the segment's own fonts, and the override fields tell
	 * the caller how to modify them.
	 */
	V2CSSFont[] getHeaderFont(V2CHeaderTextSegment hts, V2CResItem vtrResItem, boolean bNewRes) {
		resetFontOverride();
		boolean bIMPORTANT = hts.isImportantColor();
		if (hts.getUnderline()) {
			bHTMLUnderlineRequest = true;
			cULColor = hts.getDecColor();
		} else {
			bHTMLUnderlineRequest = false;
		}
		switch (hts.getType()) {
			case 32:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(1);
				}
				if (bHighlightReferredRes) {
					if (vtrResItem.getRefCount() > 0) {
						bULOverride = true;
					}
				}
				if (bNewRes == true) {
					if (!vThreadStyle.isNewResStyleDefined()) {
						bBOverride = true;
					}
				}
				break;
			case 1048576:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(2);
				}
				bULOverride = true;
				break;
			case 128:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(3);
				}
				break;
			case 256:
				if (bTwitter) {
					break;
				}
				boolean bNoName = this.isNoName(vtrResItem);
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(bNoName ? 4 : 3);
				}
				if (!bNoName && vtrThreadRes.checkResOfName(vtrResItem)) {
					bULOverride = true;
				}
				break;
			case 512:
				switch (vtrResItem.getAgeSage()) {
					// With bNoMailIsAge set, a response without mail is coloured like age (case 1)
					// but not made bold.
					case 0:
						if (!bIMPORTANT) {
							if (bNoMailIsAge) {
								cFGOverride = V2CThreadStyle.getDefaultColor(6);
							}
						}
						break;
					case 1:
						if (!bIMPORTANT) {
							cFGOverride = V2CThreadStyle.getDefaultColor(6);
						}
						if (bNoMailIsAge) {
							bBOverride = true;
						}
						break;
					case 2:
						if (!bIMPORTANT) {
							cFGOverride = V2CThreadStyle.getDefaultColor(7);
						}
						break;
					default:
						if (!bIMPORTANT) {
							cFGOverride = V2CThreadStyle.getDefaultColor(5);
						}
						bBOverride = true;
						break;
				}
				break;
			case 1024:
				if (!bIMPORTANT) {
					if (!vtrResItem.isSpecialTimeID()) {
						cFGOverride = V2CThreadStyle.getDefaultColor(8);
					}
				}
				break;
			case 2048:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(10);
				}
				bULOverride = true;
				break;
			case 8192:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(9);
				}
				if (bHighlightRepeatedID) {
					if (vtrResItem.getIDRepNum() > 1) {
						bULOverride = true;
					}
				}
				break;
			case 65536:
				// If the Be popup is already cached, a bold underline is used instead of a plain
				// underline.
				if (vtrResItem.getBeNumber() != null) {
					if (V2CBePopup.hasCache(vtrResItem.getBeID())) {
						bBULOverride = true;
					} else {
						bULOverride = true;
					}
					if (!bIMPORTANT) {
						cFGOverride = V2CThreadStyle.getDefaultColor(10);
					}
				}
				break;
			case 262144:
				if (bHighlightRepeatedID) {
					if (vtrResItem.getAuxRepNum() > 1) {
						bULOverride = true;
					}
				}
				break;
			case 131072:
				int nSC = hts.getSubType();

				switch (nSC) {
					case 9:
					case 10:
						if (!bIMPORTANT) {
							cFGOverride = V2CThreadStyle.getDefaultColor(10);
						}
						break;
				}
			// Case 131072 falls through to here, which adds nothing.
			default:
				break;
		}

		return hts.getFonts();
	}

	/**
	 * Returns the x position after the thumbnail plus a gap of 10 when thumbnails are grouped,
	 * otherwise 3. Only layouts that overlap the visible range 0 to getDrawingHeight are recorded
	 * as clickable shapes.
	 */
	int drawThumbnail(Graphics2D g2d, V2CSSFont[] aVF, V2CResItem vtrResItem, V2CThumbnailImageTextSegment ttits, V2CTextSegment vtsBefs, V2CResRect xset, int nXPos, int nYPos) {
		V2CSSFont vhf = aVF[0];
		Rectangle rThumbnailLayout = drawThumbnail(g2d, nXPos, nYPos, ttits.getLink(), vhf.nAscent - 1);
		if (rThumbnailLayout != null) {
			// The image is lifted by at most ascent - 1. The rest hangs below the line, plus 2 for
			// the one-pixel frame on each side. For example, ascent 12 and height 20 give a
			// hangover of 10.
			nExtraHangOver = Math.max(ttits.getHeight() - vhf.nAscent + 2, nExtraHangOver);
			int nYPos0 = rThumbnailLayout.y;
			int nYPos1 = rThumbnailLayout.y + rThumbnailLayout.height;
			if (nYPos1 >= 0 && nYPos0 < getDrawingHeight(false)) {
				alShapes.add(new ActiveShape(16, rThumbnailLayout, ttits, vtsBefs, xset, vtrResItem, nYPos, bDrawingInnerRes));
			}
		}
		return nXPos + ttits.getWidth() + (bGroupThumbnail ? 10 : 3);
	}

	static Rectangle drawThumbnail(Graphics2D g2d, int nXPos, int nYPos, V2CLink vLink, int nAscent) {
		return drawThumbnail(g2d, nXPos, nYPos, null, vLink, nAscent);
	}

	/**
	 * With a null g2d it only computes the layout. Returns null when there is no image or its size
	 * is not positive.
	 */
	static Rectangle drawThumbnail(Graphics2D g2d, int nXPos, int nYPos, V2CImageSet vIS, V2CLink vLink, int nAscent) {
		Rectangle rThumbBounds;
		if (vIS == null) {
			if (vLink != null) {
				vIS = vLink.getThumbnail();
			}
			if (vIS == null) {
				return null;
			}
		}
		int nWidth = vIS.getWidth();
		int nHeight = vIS.getHeight();
		if (nWidth <= 0 || nHeight <= 0) {
			return null;
		}
		if (nAscent > 0) {
			nYPos -= (Math.min(vIS.getHeight(), nAscent));
		}
		// The frame is one pixel larger than the image and starts one pixel above it. The image
		// itself is drawn at (+1, +1) inside it.
		rThumbBounds = new Rectangle(nXPos, nYPos - 1, nWidth + 1, nHeight + 1);
		if (g2d != null) {
			drawThumbnailImage(g2d, rThumbBounds, vIS);
			g2d.setColor(V2CThreadStyle.getDefaultColor(vLink != null && vLink.isNewImage() ? 11 : 10));
			g2d.draw(rThumbBounds);
			BufferedImage biIcon = getThumbnailStatusIcon(vIS.getImageCount() > 1, vLink != null && vLink.isProtected());
			if (biIcon != null) {
				// The status icon sits just right of the frame, with its bottom aligned to the
				// frame's bottom.
				g2d.drawImage(biIcon, nXPos + nWidth + 1, nYPos + nHeight - biIcon.getHeight() + 1, null);
			}
		}
		return rThumbBounds;
	}

	static void drawThumbnailImage(Graphics2D g2d, Rectangle rThumb, V2CThumbnailImageTextSegment vTITS) {
		drawThumbnailImage(g2d, rThumb, vTITS.getImage());
	}

	static void drawThumbnailImage(Graphics2D g2d, Rectangle rThumb, V2CImageSet vIS) {
		if (vIS != null) {
			vIS.draw(g2d, rThumb.x + 1, rThumb.y + 1);
		}
	}

	int drawInlineMsgImg(Graphics2D g2d, V2CSSFont[] aVF, V2CResItem vtrResItem, V2CInlineMsgImgTextSegment vIMITS, V2CTextSegment vtsBefs, V2CResRect xset, int nXPos, int nYPos) {
		V2CSSFont vhf = aVF[0];
		Rectangle rThumbnailLayout = drawInlineMsgImg(g2d, nXPos, nYPos, vIMITS.getImageSet(), vhf.nAscent);
		if (rThumbnailLayout != null) {
			// Unlike thumbnails, there is no frame here, so there is no +2 and the full ascent is
			// used.
			nExtraHangOver = Math.max(vIMITS.getHeight() - vhf.nAscent, nExtraHangOver);
			int nYPos0 = rThumbnailLayout.y;
			int nYPos1 = rThumbnailLayout.y + rThumbnailLayout.height;
			if (nYPos1 >= 0 && nYPos0 < getDrawingHeight(false)) {
				alShapes.add(new ActiveShape(4194304, rThumbnailLayout, vIMITS, vtsBefs, xset, vtrResItem, nYPos, bDrawingInnerRes));
			}
		}
		return nXPos + vIMITS.getWidth();
	}

	static Rectangle drawInlineMsgImg(Graphics2D g2d, int nXPos, int nYPos, V2CImageSet vIS, int nAscent) {
		Rectangle rThumbBounds;
		if (vIS == null) {
			return null;
		}
		int nWidth = vIS.getWidth();
		int nHeight = vIS.getHeight();
		if (nWidth <= 0 || nHeight <= 0) {
			return null;
		}
		if (nAscent > 0) {
			nYPos -= (Math.min(vIS.getHeight(), nAscent));
		}
		rThumbBounds = new Rectangle(nXPos, nYPos, nWidth, nHeight);
		if (g2d != null) {
			drawInlineMsgImg(g2d, rThumbBounds, vIS);
		}
		return rThumbBounds;
	}

	static void drawInlineMsgImg(Graphics2D g2d, Rectangle rThumb, V2CImageSet vIS) {
		if (vIS != null) {
			vIS.draw(g2d, rThumb.x, rThumb.y);
		}
	}

	/**
	 * The avatar is right-aligned in an nSNSAvatarSize square and only ever scaled down. For
	 * example, with size 48 a 96x64 image scales by 0.5 to 48x32, and a 32x32 image is drawn at
	 * x+16.
	 */
	void drawTwitterIcon(Graphics2D g2d, int x, int y, V2CTweetItem vTI) {
		int nTime = nCalcTime;
		V2CImageSet vIS = vTI.getImage(nTime);
		if (vIS != null) {
			// Mosaic is cleared on both the image and its link so the avatar is never shown
			// masked.
			if (vIS.isMosaic()) {
				vIS.setMosaic(false);
				V2CLink vLink = vTI.getLink(nTime);
				if (vLink != null) {
					vLink.setMosaic(false);
				}
			}
			int nSize = nSNSAvatarSize, nWOrg = vIS.getWidth(), nHOrg = vIS.getHeight();
			if (nWOrg > nSize || nHOrg > nSize) {
				if (nWOrg > 0 && nHOrg > 0) {
					double dScale = (double) nSize / Math.max(nWOrg, nHOrg);
					vIS.draw(g2d, x + nSize - (int) (nWOrg * dScale), y, dScale);
				}
			} else {
				vIS.draw(g2d, x + nSize - nWOrg, y);
			}
		}
	}
		
	// flag bit 0: retrieve mode, bit 1: paint, bit 2: register clickable shapes
	void drawStringLineWrap(
		Graphics2D _g2d,
		V2CSSFont[] _font,
		V2CResItem _resItem,
		V2CTextSegment _segment,
		V2CTextSegment _nextSegment,
		V2CResRect _defaultBounds,
		Point _iterator,
		int X,
		int WIDTH,
		boolean OMIT_LEADING_SPACES,
		int nLineSpacing,
		int flag) {

		V2CSSFont font = _font[0];
		
		int nType = _segment.getType();
		
		boolean bRetrieveMode = (flag & 0x01) != 0;
		if(!bRetrieveMode) {
			// In drawing mode this type is only laid out when followed by a type 256 segment and
			// not at a line start.
			if(nType == 524288)
			{
				if(_nextSegment == null || _nextSegment.getType() != 256) {
					return;
				}
				if(OMIT_LEADING_SPACES) {
					return;
				}				
			}
		}
		boolean bPaint = (flag & 0x02) != 0;
		
		CharSequence sChars = _segment.getTextToDraw(_resItem, vtiThreadItem);
		
		if(sChars == null || sChars.length() <= 0) {
			return;
		}

		boolean bFontSizeOverride = nScale == 0;
		boolean bRTL = _segment.isRTL();
		
		
		String sChars4Debug = sChars.toString();
		int x = (int)_iterator.getX();
		int y = (int)_iterator.getY();		
		FontRenderContext frc = _g2d.getFontRenderContext();
		int nEndIndex = sChars.length();
		int nBeginIndex = 0;
		int nSavedEndIndex = -1;
		if(!bRetrieveMode) {
			if(OMIT_LEADING_SPACES) {
				// Skip leading spaces at a line start. If the segment is all spaces, nothing is
				// drawn and the iterator is left unchanged.
				if(sChars.charAt(0) == ' ') {
					int i = 1;
					for(; i < nEndIndex; i++) {
						if(sChars.charAt(i) != ' ') {
							nBeginIndex = i;
							break;
						}
					}
					if(i >= nEndIndex) {
						return;
					}
				}
			}
		}
		
		// Each pass handles the part of the segment that fits on one visual line. It returns once
		// nSplitIndex reaches the end; otherwise it moves to a new line.
		while(true) {
			Rectangle2D rectBoundingBox = V2CFont.getStringBounds(_font, 0, sChars4Debug, nBeginIndex, nEndIndex, frc, bFontSizeOverride && !bRTL);
			int nCharWidth = (int)rectBoundingBox.getWidth();
			int nBackgroundWidth = 0;
			int nSplitIndex;

			if(x + nCharWidth <= WIDTH) {
				nSplitIndex = nEndIndex;
				int nMissingColumns;
				// pad short res numbers to the minimum column count
				if(!bRNZeroPadding && nType == 32 && (nMissingColumns = nMinResNumColumns - nEndIndex) > 0) {
					nBackgroundWidth = Math.min(nMissingColumns * V2CFont.getCharWidth(_font, 48, frc, bFontSizeOverride), WIDTH - nCharWidth - x);
					if(nBackgroundWidth > 0) {
						x += nBackgroundWidth;
					}
				}
			}
			else {
				// estimate the break position, then adjust it character by character
				nSplitIndex = (int)((float)((nEndIndex - nBeginIndex) * (WIDTH - x)) / nCharWidth) + nBeginIndex;
				// On a continuation line at least one character must be taken, or the loop would
				// never advance when even one character is wider than the line.
				if(OMIT_LEADING_SPACES && nSplitIndex <= nBeginIndex) {
					nSplitIndex = nBeginIndex + 1;
				}
				if(nSplitIndex > nEndIndex) {
					nSplitIndex = nEndIndex;
				}
				rectBoundingBox = V2CFont.getStringBounds(_font, 0, sChars4Debug, nBeginIndex, nSplitIndex, frc, bFontSizeOverride && !bRTL);
				int nRightPoint = x + (int)rectBoundingBox.getWidth();
				// Grow forward one character at a time while it still fits. A surrogate pair is
				// measured as one code point, so a pair is never split.
				if(nRightPoint < WIDTH) {
					while(true) {
						char c = sChars.charAt(nSplitIndex);
						int nHalfCharWidth = -1;
						if((c & 0xFC00) == 0xD800 && nSplitIndex + 1 < nEndIndex) {
							char cLowSurrogate = sChars.charAt(nSplitIndex + 1);
							if((cLowSurrogate & 0xFC00) == 0xDC00) {
								nSplitIndex++;
								nHalfCharWidth = V2CFont.getCharWidth(_font, V2CMiscUtil.toCodePoint(c, cLowSurrogate), frc, bFontSizeOverride);
							}
						}
						if(nHalfCharWidth < 0) {
							nHalfCharWidth = V2CFont.getCharWidth(_font, c, frc, bFontSizeOverride);
						}
						if(nRightPoint + nHalfCharWidth > WIDTH || nSplitIndex + 1 >= nEndIndex) {
							break;
						}
						nRightPoint += nHalfCharWidth;
						nSplitIndex++;
					}
				}
				else if(nRightPoint > WIDTH) {
					do {
						if(--nSplitIndex < nBeginIndex) {
							nSplitIndex = nBeginIndex;
							break;
						}
						char c = sChars.charAt(nSplitIndex);
						int nHalfCharWidth = -1;
						if((c & 0xFC00) == 0xDC00 && nSplitIndex - 1 >= nBeginIndex) {
							char cHighSurrogate = sChars.charAt(nSplitIndex - 1);
							if((cHighSurrogate & 0xFC00) == 0xD800) {
								nSplitIndex--;
								nHalfCharWidth = V2CFont.getCharWidth(_font, V2CMiscUtil.toCodePoint(cHighSurrogate, c), frc, bFontSizeOverride);
							}
						}
						if(nHalfCharWidth < 0) {
							nHalfCharWidth = V2CFont.getCharWidth(_font, c, frc, bFontSizeOverride);
						}
						nRightPoint -= nHalfCharWidth;
					} while(nRightPoint > WIDTH);
				}
				
				// With the size override and left-to-right text, the width summed above is used.
				// Otherwise the chosen range is measured again.
				if(bFontSizeOverride && !bRTL) {					
					nCharWidth = nRightPoint - x;
				}
				else {
					if(nSplitIndex > sChars4Debug.length()) {
						System.out.println(new StringBuffer().append(sChars4Debug).append(",").append(nBeginIndex).append(",").append(nSplitIndex).toString());
					}
					rectBoundingBox = V2CFont.getStringBounds(_font, 0, sChars4Debug, nBeginIndex, nSplitIndex, frc, false);
					nCharWidth = (int)rectBoundingBox.getWidth();
				}
				// Re-measure after forcing one character so the width matches the forced range.
				if(OMIT_LEADING_SPACES && nSplitIndex <= nBeginIndex) {
					nSplitIndex = nBeginIndex + 1;
					rectBoundingBox = V2CFont.getStringBounds(_font, 0, sChars4Debug, nBeginIndex, nSplitIndex, frc, bFontSizeOverride && !bRTL);
					nCharWidth = (int)rectBoundingBox.getWidth();
				}
			}

			// A comma, period, hyphen, ideographic comma or ideographic full stop at the break
			// stays on this line, even if it slightly overflows.
			if(nSplitIndex < nEndIndex && ",.-\u3001\u3002".indexOf(sChars.charAt(nSplitIndex)) >= 0) {
				nSplitIndex += 1;
			}
			int nDrawEndIndex = nSplitIndex;
			// Spaces and U+3000 after the break are skipped. They are kept out of nDrawEndIndex
			// but stay inside the shape's index range.
			for(; nSplitIndex < nEndIndex; nSplitIndex++) {
				char c = sChars.charAt(nSplitIndex);
				if(c != ' ' && c != '\u3000') {
					break;
				}
			}
			
			if(bPaint) {
				int width = nCharWidth;
				// When the segment ends and a newline follows, the clickable width extends by
				// charSpace.
				if(nSplitIndex == nEndIndex && _segment.newLineNext()) {
					width += charSpace;
				}
				int y0 = y + (int)rectBoundingBox.getY();
				int nLowerBound2 = Math.max(y0 + (int)rectBoundingBox.getHeight(), y + font.nDescent);

				// Shapes are registered only with flag bit 2, outside thumbnail drawing, and when
				// the box overlaps the drawing height.
				if(
					(flag & 0x04) != 0
					&& !bThumbnailRect
					&& (
						_resItem != null 
						|| bDrawingFooter
					)
					&& nLowerBound2 >= 0
					&& y0 < getDrawingHeight(false)
				) {
					rectBoundingBox.setRect(rectBoundingBox.getX() + x, y0, width, rectBoundingBox.getHeight());
					ActiveShape backgroundShape = null;
					// A background shape covers the padding gap left of the res number.
					if(nBackgroundWidth > 0) {
						// 背景
						V2CHeaderTextSegment backgroundSegment = V2CHeaderTextSegment.getDummySegment();
						backgroundShape = 
							new ActiveShape(
								backgroundSegment.getType(),
								new Rectangle(x - nBackgroundWidth, y0, nBackgroundWidth, (int)rectBoundingBox.getHeight()),
								backgroundSegment,
								_defaultBounds,
								_resItem,
								y,
								bDrawingInnerRes
							);
						alShapes.add(backgroundShape);
					}
					ActiveShape shape = new ActiveShape(nType, rectBoundingBox, _segment, _nextSegment, _defaultBounds, _resItem, y, bDrawingInnerRes);
					alShapes.add(shape);
					
					// Grow the box so its bottom reaches at least one pixel below the baseline y.
					// The highlight background drawn below uses this box.
					if(rectBoundingBox.getY() + rectBoundingBox.getHeight() < y) {
						rectBoundingBox.setRect(rectBoundingBox.getX(), rectBoundingBox.getY(), rectBoundingBox.getWidth(), y - rectBoundingBox.getY() + 1.0);
					}
					
					// Indices are set only when the segment is split or starts after skipped
					// spaces. The background shape gets an empty range.
					if(nBeginIndex > 0 || nSplitIndex < nEndIndex) {
						shape.setIndices(nBeginIndex, nSplitIndex);
						if(backgroundShape != null) {
							backgroundShape.setIndices(nBeginIndex, nBeginIndex);
						}
					}
				}
				
				// Paint only when the piece overlaps the visible band between nTopDrawY and
				// nBottomDrawY.
				if(
					nLowerBound2 >= nTopDrawY
					&& y0 < nBottomDrawY
				) {
					V2CHighlightStyle hls = null;
					if(
						nType == 8192
						|| nType == 262144
					) {
						V2CIDHighlightItem vItem = nType == 8192 ? vCurrentIDHighlightItem : vCurrentAuxHighlightItem;
						if(
							vItem != null
							&& vItem.vHighlightColor != null	
						) {

							drawTextBackground(_g2d, rectBoundingBox, vItem.vHighlightColor);
							if(nType == 8192) {
								bIDHighlighted = true;
							}
						}

					}

					// Type 128 segments belong to V2CTweetItem res items; the cast depends on
					// that.
					if(nType == 128
						&& (hls = 
							((V2CTweetItem)_resItem).getUserNameHighlight()
						) != null
					) {
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							null,
							true,
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else if(nType == 65536
						&& (
							(hls = 
							_resItem.getBeHighlightStyle()
						) != null
						|| 
						_resItem.hasBeIDColor()
						)
					) {
						if(hls != null) {
							simpleHighlight(
								_g2d,
								_font,
								frc,
								_resItem,
								_segment,
								false,
								null,
								true,
								hls,
								rectBoundingBox,
								nBeginIndex,
								nSplitIndex,
								x,
								y,
								ssTextShadow 
							);
						}
						else {
							if(ssTextShadow != null) { 
								drawTextSegmentLine(
									_g2d, _font, _resItem,
									nType, sChars, nCharWidth, rectBoundingBox, nBeginIndex, nDrawEndIndex, x, y, ssTextShadow
								);
							}
							_resItem.drawProfile(
								_g2d, nBeginIndex, nDrawEndIndex, x, y, isBold(font), isUnderline(font), isBoldUnderline(font),
								font.nULDescent, bFontSizeOverride ? 0f: fBoldOffset);										
						}
					}

					else if(nType == 32
						&& (
							(hls = 
							V2CCountHighlight.getRefHilightStyle(_resItem.getRefCount())
						) != null
						|| _resItem.getResLabel() != null
						)
					)
					{
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							_resItem.getResLabel(),
							!V2CResLabel.getFillDivBG(),
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else if(nType == 8192
						&& (
							(hls = V2CCountHighlight.getIDHilightStyle(_resItem.getIDRepNum()))
							!= null
						)
					) {
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							null,
							true,
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else if(nType == 2
						&& bHighlightResRef
						&& (
							(hls = getMaxRefCountHighlightStyle(_segment))
							!= null
						)
					) {
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							null,
							true,
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else if(nType == 4
						&& bHighlightIDInRes
						&& (
							(hls = 
							V2CCountHighlight.getIDHilightStyle(vtrThreadRes.getIDRepNum(_segment.getLinkID()))
							) != null
						)
					) {
						simpleHighlight(
							_g2d,
							_font,
							frc,
							_resItem,
							_segment,
							false,
							null,
							true,
							hls,
							rectBoundingBox,
							nBeginIndex,
							nSplitIndex,
							x,
							y,
							ssTextShadow 
						);
					}
					else {
						if(_segment.containsKeyword()) {
							simpleHighlight(
								_g2d,
								_font,
								frc,
								_resItem,
								_segment,
								_nextSegment != null && _nextSegment.getType() == 256,
								null,
								true,
								null,
								rectBoundingBox,
								nBeginIndex,
								nSplitIndex,
								x,
								y,
								ssTextShadow 
							);
						}
						else {
							if(ssTextShadow != null) { 
								drawTextSegmentLine(
									_g2d, _font, _resItem,
									nType, sChars, nCharWidth, rectBoundingBox, nBeginIndex, nDrawEndIndex, x, y, ssTextShadow
								);
							}
							drawTextSegmentLine(
								_g2d, _font, _resItem,
								nType, sChars, nCharWidth, rectBoundingBox, nBeginIndex, nDrawEndIndex, x, y, null
							);
						}
					}
					// The ID highlight flag only lasts for the piece just drawn.
					bIDHighlighted = false;
				}
			}
			x += nCharWidth;
			if(x > nMaxLineLength) {
				nMaxLineLength = x;
			}
			
			if(nSavedEndIndex >= 0) {
				nEndIndex = sChars.length();
				nSavedEndIndex = -1; 
				nSplitIndex++;
			}
			if(nSplitIndex >= nEndIndex) {
				_iterator.setLocation(x, y);
				return;
			}
			int nTextAlign = this.nTextAlign;
			// When not painting, each wrapped line width is recorded for alignment. The paint pass
			// reads them back in the same order through addTextAlignOffset, so both passes must
			// start nLineLength at the same value. The array holds at most 1000 widths.
			if(!bPaint && nTextAlign != 0) {
				ilLineLength[nLineLength++] = x - X;
			}
			x = X;
			if(bPaint && nTextAlign != 0) {
				x = addTextAlignOffset(nTextAlign, x, WIDTH);
			}
			y = newLine2(
				y, 
				_font,
				nLineSpacing
			);
			// Continuation lines always drop leading spaces.
			OMIT_LEADING_SPACES = true;
			nBeginIndex = nSplitIndex;
		}	
	}
	
	/**
	 * Mode 2 right-aligns (minus one pixel) and mode 1 centres. Example: WIDTH 500, x 10, line 290
	 * gives 199 (x=209) right-aligned and 100 (x=110) centred. Other modes consume no recorded
	 * width.
	 */
	private int addTextAlignOffset(int nTextAlign, int x, int WIDTH) {
		if(nTextAlign == 2) {
			int nOffset = WIDTH - x - ilLineLength[nLineLength++] - 1;
			if(nOffset > 0) {
				return x + nOffset;
			}							
		}
		else if(nTextAlign == 1) {
			int nOffset = (WIDTH - x - ilLineLength[nLineLength++]) / 2;
			if(nOffset > 0) {
				return x + nOffset;
			}							
		}
		return x;
	}
	
	/**
	 * Priority order: the override colour, then the HTML font colour, then the font's own
	 * foreground.
	 */
	private void setFGColor(Graphics g, Color _HTMLFontColor, V2CSSFont[] _font) {
		g.setColor((cFGOverride != null) ? cFGOverride :
				_HTMLFontColor != null ? _HTMLFontColor :
					_font[0].getForeground());
	}
	
	/**
	 * When the font marks its weight important, the HTML and override bold flags are ignored.
	 */
	private boolean isBold(V2CSSFont font) {
		if(font.isWeightImportant()) {
			return font.getStyleValue(0);
		}
		else {
			return bHTMLBoldRequest || bBOverride || font.getStyleValue(0);
		}
	}
	
	private boolean isUnderline(V2CSSFont font) {
		return bULOverride || font.getStyleValue(2);
	}
	
	private boolean isBoldUnderline(V2CSSFont font) {
		return bBULOverride || font.getStyleValue(4);
	}	
	
	private boolean isStrike(V2CSSFont font) {
		return bSOverride || font.getStyleValue(3); 
	}
	
	private boolean isBoldStrike(V2CSSFont font) {
		return bBSOverride || font.getStyleValue(5); 
	}
	
	private void drawTextBackground(Graphics2D _g2d, Rectangle2D rectBoundingBox, Color vHighlightColor) {
		Color fgColor = _g2d.getColor();
		_g2d.setColor(vHighlightColor);
		_g2d.fill(rectBoundingBox);
		_g2d.setColor(fgColor);
	}
	
	/**
	 * Highest reply count among the linked res numbers. The scan stops at the first number at or
	 * beyond nRes and skips missing items.
	 */
	private V2CHighlightStyle getMaxRefCountHighlightStyle(V2CTextSegment _segment) {
		int interestingPair[] = _segment.getResLinkNumber();
		
		if(interestingPair == null) {
			return null;
		}
		
		V2CThreadRes trRef = vtrThreadRes;
		int nRes = trRef.getNRes();
		int nMaxRefCount = 0;
		boolean bNGFound = false;
		for(int i = 0; i < interestingPair.length; i++) {
			int j = interestingPair[i];
			if(j >= nRes) {
				break;
			}
			V2CResItem rnRef = trRef.getResItem(j);
			if(rnRef == null) {
				continue;				
			}
			if(!rnRef.isNotNG()) {
				bNGFound = true;
				continue;
			}
			int nRefCount = rnRef.getRefCount();
			if(nRefCount > nMaxRefCount) {
				nMaxRefCount = nRefCount;
			}
		}
		
		// If only NG targets were found, strike-through is switched on as a side effect.
		if(bNGFound && nMaxRefCount == 0) {
			bSOverride = true;
		}
		
		return nMaxRefCount > 0 ?
					V2CCountHighlight.getRefHilightStyle(nMaxRefCount) : null;
	}
	
	/**
	 * Draws one line piece with HTML styles. When a shadow is given, this is the shadow pass: it
	 * uses the shadow colour and offset and skips the HTML background and font colour.
	 */
	void drawTextSegmentLine(Graphics2D _g2d, V2CSSFont[] _font, V2CResItem _resItem, int nType, CharSequence sChars,
		int nCharWidth, Rectangle2D rectBoundingBox, int nBeginIndex, int nEndIndex, int x, int y, V2CSSTextShadow ssTextShadow) {
		boolean bDrawTextShadow = ssTextShadow != null;
		AffineTransform trf = null;
		V2CSSFont font = _font[0];
		Color fgClr = null;
		if(bHTMLItalicRequest) {
			trf = _g2d.getTransform();
			AffineTransform trf2 = new AffineTransform();
			// Shear by -0.3 with a translation that keeps the point lineHeight/2 above the
			// baseline in place. Example: lineHeight 20 moves the baseline 3 px left.
			trf2.setTransform(1.0, 0.0, -0.3, 1.0, 0.3 * (double)y - (((double)lineHeight * 0.3) / 2.0), 0.0);
			_g2d.transform(trf2);
		}
		if(bDrawTextShadow) {
			fgClr = _g2d.getColor();
			_g2d.setColor(ssTextShadow.cColor);
			x += ssTextShadow.nXOffset;
			y += ssTextShadow.nYOffset;
		}
		else {
			if(cHTMLBGColorRequest != null) {
				Color fgColor = _g2d.getColor();
				_g2d.setColor(cHTMLBGColorRequest);
				_g2d.fillRect(x, (int)rectBoundingBox.getY(), nCharWidth, (int)rectBoundingBox.getHeight());
				_g2d.setColor(fgColor);
			}			
			if(!bHTMLFontRequestOverride && cHTMLFontColorRequest != null) {
				_g2d.setColor(cHTMLFontColorRequest);
			}
		}
		g2DrawString(_g2d, _font, sChars, nBeginIndex, nEndIndex, x, y, false);
		// Bold is produced by drawing the text a second time in bold mode.
		if(isBold(font)) {
			g2DrawString(_g2d, _font, sChars, nBeginIndex, nEndIndex, x, y, true);
		}
		boolean bBoldStrike = isBoldStrike(font); 
		if(
			bHTMLStrikeRequest
			|| isStrike(font) 
			|| bBoldStrike
		) {
			drawStrike(_g2d, x, y, nCharWidth, font.nAscent, bBoldStrike);
		}
		
		boolean bBOL = isBoldUnderline(font);
		if(
			bHTMLUnderlineRequest
			|| isUnderline(font) 
			|| bBOL
		) {
			drawUnderLine(_g2d, x, y + font.nULDescent, nCharWidth, bBOL, bDrawTextShadow);
		}

		// Restore the transform and colour changed above, so later drawing is unaffected.
		if(bHTMLItalicRequest) {
			_g2d.setTransform(trf);
		}
		if(bDrawTextShadow) {
			_g2d.setColor(fgClr);
		}
	}

	/**
	 * Same drawing as drawTextSegmentLine, but the styles come from the arguments, with no shadow,
	 * italic or HTML colours.
	 */
	private void drawStyledString(
		Graphics2D _g2d, V2CSSFont[] _font, CharSequence sChars, int nBeginIndex, int nEndIndex, int x, int y,
		int nCharWidth, boolean bBold, boolean bStrike, boolean bUnderline, boolean bBoldUnderline) {
		g2DrawString(_g2d, _font, sChars, nBeginIndex, nEndIndex, x, y, false);
		if(bBold) {
			g2DrawString(_g2d, _font, sChars, nBeginIndex, nEndIndex, x, y, true);
		}
		if(bStrike) {
			drawStrike(_g2d, x, y, nCharWidth, _font[0].nAscent, false);
		}
		if(bUnderline || bBoldUnderline) {
			drawUnderLine(_g2d, x, y + _font[0].nULDescent, nCharWidth, bBoldUnderline, false);
		}
	}

    //  手抜きのハイライト処理
  void simpleHighlight(final Graphics2D g, final V2CSSFont[] fonts, final FontRenderContext frc, V2CResItem rsItem,
                       final V2CTextSegment textSegment, boolean boolIDHighlight, final V2CResLabel label,
                       boolean bgOverride, final V2CHighlightStyle explicitStyle, final Rectangle2D rc,
                       final int nFrom, final int nTo, int nStartX, int nStartY,
                       final V2CSSTextShadow shadow) {
    boolean shadowFlag = (shadow != null);
    boolean labelHighlight = (label != null);
    int labelFlag = labelHighlight ? 1 : 0;
    boolean explicitStyleHighlight = (explicitStyle != null);
    int explicitStyleFlag = explicitStyleHighlight ? 1 : 0;
    boolean keywordHighlight = !labelHighlight && !explicitStyleHighlight;

    ArrayList<V2CHighlightRegion> highlightList = null;
    int highlightCount;
    CharSequence highlightSource = null;
    if (keywordHighlight) {
      // When boolIDHighlight is false, rsItem itself must be a V2CHTMLString.
      V2CHTMLString name = boolIDHighlight ? rsItem.getName() : (V2CHTMLString) rsItem;
      highlightSource = name;
      highlightList = name.getKeywordRange();
      // With no keyword ranges nothing is drawn, not even the plain text.
      if (highlightList == null) return;
      highlightCount = highlightList.size();
    } else {
      // In label and explicit-style modes there is one region covering the whole source.
      highlightCount = 1;
      switch (textSegment.getType()) {
        case 2:
        case 4:
          highlightSource = rsItem;
          break;
        default:
          highlightSource = textSegment.getTextToDraw(rsItem, vtiThreadItem);
          break;
      }
    }

    V2CSSFont baseFont = fonts[0];
    boolean globalItalic = bHTMLItalicRequest;
    boolean globalBold = isBold(baseFont);
    boolean globalStrike = bHTMLStrikeRequest || isStrike(baseFont);
    boolean globalSecondBold = isBoldUnderline(baseFont);
    boolean globalUnderline = bHTMLUnderlineRequest || isUnderline(baseFont) || globalSecondBold;
    // The HTML font colour is applied unless bHTMLFontRequestOverride masks it.
    if (!bHTMLFontRequestOverride && (cHTMLFontColorRequest != null)) g.setColor(cHTMLFontColorRequest);

    final boolean hasLocalItalic = globalItalic;
    AffineTransform atAffineOrg = null;
    AffineTransform atAffineItalic = null;
    if (hasLocalItalic) {
      atAffineOrg = g.getTransform();
      // The shear maps x to x - 0.3*y + 0.3*nStartY - 0.15*lineHeight, so it pivots half a line
      // above the baseline. For lineHeight 20 and nStartY 100, a point at y 90 stays put and the
      // baseline shifts 3 px left.
      atAffineItalic = new AffineTransform(1.0D, 0.0D, -0.3D, 1.0D,
                                           0.3D * nStartY - lineHeight * 0.3D / 2.0D,
                                           0.0D);
      g.transform(atAffineItalic);
    }

    final Color fgOrg = g.getColor();
    final Color htmlBGColor = cHTMLBGColorRequest;
    int nLastX = nStartX;
    // nFrom and nTo are relative to the segment, but highlight ranges index the whole source, so
    // both are shifted by the segment start.
    int nWorkFrom = nFrom + textSegment.getSegmentStartIndex();
    int nWorkTo = nTo + textSegment.getSegmentStartIndex();
    for (int i = 0; i < highlightCount; i++) {
      int nHighlightStart;
      int nHighlightEnd;
      boolean highlightBack;
      V2CHighlightStyle style;
      if (keywordHighlight) {
        V2CHighlightRegion hke = highlightList.get(i);
        style = hke.getStyle();
        nHighlightStart = hke.iBegin;
        nHighlightEnd = hke.iEnd;
        highlightBack = false;
      } else {
        style = labelFlag != 0 ? label.getStyle() : null;
        if (style != null) {
          highlightBack = bgOverride ? false : style.cBackground != null;
        } else {
          style = explicitStyle;
          // The explicit style becomes the primary style here, so its flag is cleared to stop it
          // being merged in again as a fallback below.
          explicitStyleFlag = 0;
          highlightBack = false;
        }
        nHighlightStart = 0;
        nHighlightEnd = highlightSource.length();
      }
      // Keyword ranges are expected in ascending order. Ranges ending at or before the cursor are
      // skipped, and the loop stops at the first range that starts at or after the end of the
      // window.
      if ((style == null) || (nHighlightEnd <= nWorkFrom)) continue;
      if (nWorkTo <= nHighlightStart) break;
      // Text before the range is drawn with the run-wide attributes and the HTML background.
      if (nWorkFrom < nHighlightStart) {
          //  普通の色は必ず塗る
        CharSequence text_sequence = highlightSource.subSequence(nWorkFrom, nHighlightStart);
        Rectangle2D r2d = V2CFont.getStringBounds(fonts, 0, text_sequence.toString(), 0,
                                                  nHighlightStart - nWorkFrom, frc, nScale == 0 && !textSegment.isRTL());
        int nStringWidth = (int) r2d.getWidth();
        if (htmlBGColor != null) {
          g.setColor(htmlBGColor);
          g.fillRect(nLastX, (int) rc.getY(), nStringWidth, (int) rc.getHeight());
        }
        if (shadowFlag) {
          g.setColor(shadow.cColor);
          drawStyledString(g, fonts, highlightSource, nWorkFrom, nHighlightStart,
                           nLastX + shadow.nXOffset, nStartY + shadow.nYOffset,
                           nStringWidth, globalBold, globalStrike, globalUnderline, globalSecondBold);
        }
        g.setColor(fgOrg);
        drawStyledString(g, fonts, highlightSource, nWorkFrom, nHighlightStart,
                         nLastX, nStartY, nStringWidth, globalBold, globalStrike, globalUnderline, globalSecondBold);
        nLastX += nStringWidth;
      }
      // Per-range italics apply only when the whole run is not already sheared, so the text is
      // never sheared twice.
      boolean italic = ((!hasLocalItalic) && style.bItalic);
      boolean strike = globalStrike || style.bStrike;
      boolean bold = globalBold || style.bBold;
      // This holds the underline state. It goes in the slot where the plain runs pass
      // globalUnderline, and the last flag is always false for highlighted ranges.
      boolean secondBold = globalUnderline || style.bUnderline;
      if (explicitStyleFlag != 0) {
        if (!italic) italic = ((!hasLocalItalic) && explicitStyle.bItalic);
        if (!strike) strike = explicitStyle.bStrike;
        if (!bold) bold = explicitStyle.bBold;
        if (!secondBold) secondBold = explicitStyle.bUnderline;
      }

      int nHighlightWorkStart = Math.max(nWorkFrom, nHighlightStart);
      int nHighlightWorkEnd = Math.min(nWorkTo, nHighlightEnd);
      CharSequence highlight =  highlightSource.subSequence(nHighlightWorkStart, nHighlightWorkEnd);
      Rectangle2D r2d = V2CFont.getStringBounds(fonts, 0, highlight.toString(), 0,
                                                nHighlightWorkEnd - nHighlightWorkStart, frc, nScale == 0
                                                && !textSegment.isRTL());
      // The shear is applied only around this range and is undone after drawing it. The original
      // transform is captured lazily.
      if (italic) {
        if (atAffineOrg == null) atAffineOrg = g.getTransform();
        if (atAffineItalic == null) {
          atAffineItalic = new AffineTransform(1.0D, 0.0D, -0.3D, 1.0D,
                                               0.3D * nStartY - lineHeight * 0.3D / 2.0D,
                                               0.0D);
        }
        g.transform(atAffineItalic);
      }
      // Backgrounds are not painted at all while an ID highlight is active.
      if (!bIDHighlighted) {
        // A label background is painted here only when bgOverride is set. Otherwise the fallback
        // goes to the explicit style, then to the HTML background.
        Color bgColor = highlightBack ? null : style.cBackground;
        if ((bgColor == null) && explicitStyleFlag != 0) bgColor = explicitStyle.cBackground;
        if ((bgColor == null) && (cHTMLBGColorRequest != null)) bgColor = cHTMLBGColorRequest;
        if (bgColor != null) {
          g.setColor(bgColor);
          g.fillRect(nLastX, (int) rc.getY(), (int) r2d.getWidth(), (int) rc.getHeight());
        }
      }
      int nStringWidth = (int) r2d.getWidth();
      // The shadow is drawn first so the text lands on top of it.
      if (shadowFlag) {
        g.setColor(shadow.cColor);
        drawStyledString(g, fonts, highlightSource, nHighlightWorkStart, nHighlightWorkEnd,
                         nLastX + shadow.nXOffset, nStartY + shadow.nYOffset,
                         nStringWidth, bold, strike, secondBold, false);
      }
      Color fg = style.cForeground;
      if ((fg == null) && explicitStyleFlag != 0) fg = explicitStyle.cForeground;
      if (fg != null) {
        g.setColor(fg);
      } else {
        g.setColor(fgOrg);
      }
      drawStyledString(g, fonts, highlightSource, nHighlightWorkStart, nHighlightWorkEnd,
                       nLastX, nStartY, nStringWidth, bold, strike, secondBold, false);
      if (italic) g.setTransform(atAffineOrg);
      // The cursor jumps to the range end, which may pass nWorkTo. The tail block then draws
      // nothing.
      nWorkFrom = nHighlightEnd;
      nLastX += nStringWidth;
    }
    // Text after the last range is drawn with the run-wide attributes.
    if (nWorkFrom < nWorkTo) {
      CharSequence text_sequence = highlightSource.subSequence(nWorkFrom, nWorkTo);
      Rectangle2D r2d = V2CFont.getStringBounds(fonts, 0, text_sequence.toString(), 0, nWorkTo - nWorkFrom, frc,
                                                nScale == 0 && !textSegment.isRTL());
      int nStringWidth = (int) r2d.getWidth();
      if (htmlBGColor != null) {
        g.setColor(htmlBGColor);
        g.fillRect(nLastX, (int) rc.getY(), nStringWidth, (int) rc.getHeight());
      }
      if (shadowFlag) {
        g.setColor(shadow.cColor);
        drawStyledString(g, fonts, highlightSource, nWorkFrom, nWorkTo, nLastX + shadow.nXOffset, nStartY + shadow.nYOffset,
                         nStringWidth, globalBold, globalStrike, globalUnderline, globalSecondBold);
      }
      g.setColor(fgOrg);
      drawStyledString(g, fonts, highlightSource, nWorkFrom, nWorkTo, nLastX, nStartY, nStringWidth, globalBold,
                       globalStrike, globalUnderline, globalSecondBold);
    }
    // The colour, and the transform if it was sheared, are restored for the caller.
    g.setColor(fgOrg);
    if (hasLocalItalic) g.setTransform(atAffineOrg);
  }

  int newLine(int nX, V2CSSFont[] fonts, int nBoldOffset, boolean underline) {
    V2CSSFont baseFont = fonts[0];
    int nBaseline = baseFont.nDescent;
    // A pending hang-over replaces the descent when it is larger, and it is consumed here. With
    // descent 4 and hang-over 7, the line advances 7.
    if (nExtraHangOver > 0) {
      nBaseline = Math.max(nExtraHangOver, baseFont.nDescent);
      nExtraHangOver = 0;
    }
    if (underline) {
      nBaseline += baseFont.getLeading(nBoldOffset);
    }
    return nX + nBaseline;
  }

  int newLine2(int nX, V2CSSFont[] fonts, int nBoldOffset) {
    V2CSSFont baseFont = fonts[0];
    int nBaseline = baseFont.nHeight + baseFont.getLeading(nBoldOffset);
    if (nExtraHangOver >= baseFont.nDescent) {
      int nLine = nExtraHangOver - baseFont.nDescent;
      // Hang-over is rounded up to whole line pitches plus two. With height 16 and leading 2 the
      // pitch is 18; a hang-over of 40 with descent 4 gives (36/18 + 2) * 18 = 72.
      nBaseline = ((nLine / nBaseline) + 2) * nBaseline;
    }
    nExtraHangOver = 0;
    return nX + nBaseline;
  } 

Color getUnderlineColor() {
  // When either override flag is set this returns null, and the underline keeps the current
  // colour.
  return (bULOverride || bBULOverride) ? null : cULColor;
}

void drawUnderLine(Graphics2D g, int nX, int nY, int nUnderLineWidth, boolean doubleLine, boolean isSNG) {
  Color org = g.getColor();
  // isSNG always keeps the current colour.
  Color underlineColor = isSNG ? null : getUnderlineColor();
  boolean reset_color = underlineColor != null;
  if (reset_color) g.setColor(underlineColor);
  g.drawLine(nX, nY, nX + nUnderLineWidth, nY);
  if (doubleLine) {
    // The second line sits 1 px lower when unscaled and fBoldOffset lower when scaled.
    if (nScale == 0) {
      g.drawLine(nX, nY + 1, nX + nUnderLineWidth, nY + 1);
    } else {
      g.draw(new Line2D.Float(nX, nY + fBoldOffset, nX + nUnderLineWidth, nY + fBoldOffset));
    }
  }
  if (reset_color) g.setColor(org);
}

void drawStrike(Graphics2D g, int nX, int nY, int nStrikeWidth, int nFontHeight,boolean doubleLine) {
  // The strike sits 2/5 of the font height above nY. A height of 15 places it 6 px up.
  int nStrikeLocalY = nY - (2 * nFontHeight) / 5;
  g.drawLine(nX, nStrikeLocalY, nX + nStrikeWidth, nStrikeLocalY);
  if (doubleLine) {
    if (nScale == 0) {
      g.drawLine(nX, nStrikeLocalY + 1, nX + nStrikeWidth, nStrikeLocalY + 1);
    } else {
      g.draw(new Line2D.Float(nX, nStrikeLocalY + fBoldOffset, nX + nStrikeWidth, nStrikeLocalY + fBoldOffset));
    }
  }
}

void g2DrawString(Graphics2D g, V2CSSFont[] fonts, CharSequence text, int nX, int nY, boolean secondBold) {
  // Bold is faked by drawing a second time, shifted right.
  g2DrawString(g, fonts, text, 0, text.length(), nX, nY, false);
  if (secondBold) g2DrawString(g, fonts, text, 0, text.length(), nX, nY, true);
}

void g2DrawString(Graphics2D g, V2CSSFont[] fonts, CharSequence text, int nX, int nY) {
  g2DrawString(g, fonts, text, 0, text.length(), nX, nY, false);
}

void g2DrawString(Graphics2D g, V2CSSFont[] fonts, CharSequence text, int nFrom, int nTo, int nX, int nY, boolean secondBold) {
  boolean doubleStrike = secondBold;
    // 拡大時は太字のずらし幅を fBoldOffset にする
  boolean scaledStrike = doubleStrike && (nScale != 0);
  String s;
  if (text instanceof String) {
    s = (String) text;
    // The substring is taken only when the range is not the whole string.
    if ((nFrom > 0) || (nTo < s.length())) s = s.substring(nFrom, nTo);
  } else if (text instanceof V2CTextSegment) {
    // Segments draw themselves, shifted fBoldOffset when scaled or 1 px otherwise for the bold
    // pass.
    if (scaledStrike) {
      ((V2CTextSegment)text).drawString(g, fonts, nFrom, nTo, nX + fBoldOffset, nY);
    } else {
      ((V2CTextSegment)text).drawString(g, fonts, nFrom, nTo, doubleStrike ? nX + 1 : nX, nY);
    }
    return;
  } else if (text instanceof V2CCharSequence) {
    if (scaledStrike) {
      ((V2CCharSequence)text).drawString(g, fonts, nFrom, nTo, nX + fBoldOffset, nY);
    } else {
      ((V2CCharSequence)text).drawString(g, fonts, nFrom, nTo, doubleStrike ? nX + 1 : nX, nY);
    }
    return;
  } else {
    s = text.subSequence(nFrom, nTo).toString();
  }
  int nLen;
  // Empty text draws nothing.
  if ((s != null) && (nLen = s.length()) > 0) {
    if (nScale == 0) {
      V2CFont.drawString(g, fonts, 0, s.toCharArray(), 0, nLen, 0, doubleStrike ? nX + 1 : nX, nY);
    } else {
      V2CFont.drawString(g, fonts, 0, s, 0, s.length(),
                         doubleStrike ? nX + fBoldOffset : nX, nY);
    }
  }
}

/**
 * This sets cFGOverride, one of the underline override flags, and bSOverride for NG URLs. It
 * returns a response code only for links that are not an image, a movie or an NG file, and 0
 * otherwise.
 */
int setLinkFontStyle(V2CLinkTextSegment debugSegment) {
  String org_url = debugSegment.getURLString();
  // A null URL returns before any state is touched.
  if (org_url == null) return 0;
  int nStyleIndex = -1;
  int nResponseCode = 0;
  boolean secondBold = false;
  V2CLink link = debugSegment.getLink(nDrawTime);
  if (link != null) {
    if (!link.isEnabled()) {
      nStyleIndex = 17;
    } else if (link.isChecking()) {
      nStyleIndex = 13;
      secondBold = link.isDisplayableImage();
    } else if (debugSegment.isMovieLink()) {
      nStyleIndex = 12;
      secondBold = link.isDisplayableImage() && link.hasImageCache();
    } else if (link.isDisplayableImage()) {
      nStyleIndex = 11;
      secondBold = link.hasImageCache();
    } else if (link.isNGFile()) {
      nStyleIndex = 17;
      bBSOverride = true;
    } else {
      nStyleIndex = 18;
      nResponseCode = link.getResponseCode();
    }
  } else {
    if (debugSegment.isMovieLink()) {
      nStyleIndex = 12;
    } else if (debugSegment.isImageLink()) {
      nStyleIndex = 11;
    } else {
      org_url = V2CShortURLUtil.expandIfCacheExists(org_url);
      V2CParseLinkResult r = new V2CParseLinkResult(org_url);
      V2CThreadItem threadItem = null;
      // Only results with a match level below 2 count as thread links.
      if (r.parse(true) && (r.getMatchLevel() < 2)) {
        threadItem = r.getThreadItem();
      }
      if (threadItem != null) {
        if (isTwitter() ||
            threadItem.getBoardItem() != vtiThreadItem.getBoardItem()) {
          V2CBBS bbs = threadItem.getBBS();
          if (bbs == (isTwitter() ? V2CBBS.get2chBBS()
                      : vtiThreadItem.getBBS())) {
            nStyleIndex = 15;
          } else {
            nStyleIndex = 16;
          }
        } else {
          nStyleIndex = 14;
        }
        secondBold = ((threadItem != null) && threadItem.getNResGet() > 0);
      } else {
        nStyleIndex = 10;
      }
    }
  }
  if (nStyleIndex >= 0) {
    cFGOverride = V2CThreadStyle.getDefaultColor(nStyleIndex);
  }
  if (secondBold) {
    bBULOverride = true;
  } else {
    bULOverride = true;
  }
  if (debugSegment.isNGURL()) bSOverride = true;
  return nResponseCode;
}

Dimension calcSize(final Graphics2D g, final int nWidth, final int nHeight, final int nBoldOffset) {
  Dimension ret;
  // The drawing lock is held while the size is computed. The current time is cleared before and
  // after the calculation.
  synchronized (oDrawLock) {
    nCalcTime = V2CApp.getCurrentIntTime();
    V2CResItem.clearCurrentTime();
    ret = calcSize0(g, nWidth, nHeight, nBoldOffset);
    V2CResItem.clearCurrentTime();
    // The ready flag is only ever set here, never cleared.
    if (vtrThreadRes.getState() >= 2) bLocalCalcReady = true;
  }
  return ret;
}

    //---------------------------------------------------------------------

    private Dimension
    calcSize0(Graphics2D g, int x, int w, int nComplete) {
        if(g == null)
            return null;

        // Drawing parameters are set on first use; if the line height is still zero, no layout is
        // possible.
        if(lineHeight == 0)
            setDrawingParameters(g);

        if(lineHeight == 0)
            return null;

        V2CThreadStyle.setTextAAHint(g);
        int i;
        final boolean bThread = !bPopup;
        final boolean bLocal = vtiThreadItem.isLocalThread();
        int nMaxEdge = 0;
        V2CResItem ri;

        final V2CResRect vrrRoot = vThreadStyle.getRootRect(bPopup);

        // 左右のマージン・パディング合計
        final int nLeftMain = vrrRoot.nMarginLeft + vrrRoot.nPadLeft;
        final int nRightMain = vrrRoot.nPadRight + vrrRoot.nMarginRight;
        final int nRLMain = nLeftMain + nRightMain;

        // 枠幅チェック
        if(w < nRLMain + 10)
            return null;

        final int nLeft0 = x;
        x = x + nLeftMain;

        nMaxLineLength = 0;

        int y = 0;
        int y2;

        V2CResStyle vrs = vThreadStyle.getTopBarStyle(bPopup);
        if(vrs != null) {
            nBoxRightEdge = 0;
            // Bars are measured with the full width from nLeft0, before w is narrowed below, so
            // they span the root margins too.
            y = nTopBarHeight0 = calcRectSize(g, vrs, 0, nLeft0, w, 7);
            // A hover bar takes no room in the flow, but nTopBarHeight0 keeps its measured height.
            nTopBarHeight = vrs.isHover() ? 0 : y;
            if(nMaxEdge < nBoxRightEdge) {
                nMaxEdge = nBoxRightEdge;
            }
            // Clamped at zero, so a negative offset cannot pull the header above the top, e.g.
            // height 20 with offset -30 gives 0.
            nTopBarMarginOffset = Math.max(y + vrrRoot.nTBMOfst, 0);
        }
        else
            y = nTopBarMarginOffset = nTopBarHeight0 = nTopBarHeight = 0;

        vrs = vThreadStyle.getBottomBarStyle(bPopup);
        if(vrs != null) {
            nBoxRightEdge = 0;
            y2 = nBottomBarHeight0 =
                    calcRectSize(g, vrs, 0, nLeft0, w, 8);
            nBottomBarHeight = vrs.isHover() ? 0 : y2;
            if(nMaxEdge < nBoxRightEdge) {
                nMaxEdge = nBoxRightEdge;
            }
            nBottomBarMarginOffset = Math.max(y2 + vrrRoot.nBBMOfst, 0);
        }
        else
            y2 = nBottomBarMarginOffset = nBottomBarHeight0
                            = nBottomBarHeight = 0;

        // From here on w is the content width inside the root margins and padding.
        w -= nLeftMain + nRightMain;

        // スケーリング用
        final boolean bScale = nScale != 0;
        final AffineTransform afSave = transformScale(g);

        y = vrrRoot.nMarginTop + vrrRoot.nPadTop + nTopBarMarginOffset;

        if(shouldDrawTitle()) {
            y2 = y;
            nBoxRightEdge = 0;
            y = calcRectSize(g, vThreadStyle.getHeaderExStyle(bPopup), y,
                                        x, w, 0);
            nHeaderExHeight = y - y2;
            if(nMaxEdge < nBoxRightEdge) {
                nMaxEdge = nBoxRightEdge;
            }
        }

        y2 = y;
        nBoxRightEdge = 0;
        y = calcRectSize(g, vThreadStyle.getHeaderStyle(bPopup), y, x, w, 1);
        nHeaderHeight = y - y2;
        if(nMaxEdge < nBoxRightEdge) {
            nMaxEdge = nBoxRightEdge;
        }

        // These are read once into locals so the whole loop works on one set of arrays even if the
        // volatile fields are replaced meanwhile.
        final int nDplIdx = nDisplayIndex;
        final int[] ilDplIdx = nlDisplayIndex;
        final int[] ilNLines = nlNLines;
        final int[] ilWidths = nlWidths;

        final boolean bRefcount = V2CThreadStyle.getShowRefCount();
        final boolean bIdNum = V2CThreadStyle.getShowIDNum();
        final int nNewMarkPos = vtrThreadRes.getNewMarkPos();
        nLastNResLocal = nNewMarkPos;

        for(y2 = y, i = 0; i < nDplIdx; i++) {
            if(Thread.interrupted()) {
                return null;
            }
            final int iRes = ilDplIdx[i];
            // Popups key the caches by display position, thread views by res index.
            final int idx = bPopup ? i : iRes;
            ri = vtrThreadRes.getResItem(iRes);
            int n;
            // A res is re-measured when it lies at or past nComplete, when in thread view its
            // reference count or ID count changed, or when its cached height is negative. The
            // cache read into n comes last in the condition, so the else branch always has it.
            if(iRes >= nComplete
                    || !bPopup
                    && ri != null
                    && ((bRefcount && ri.isRefCountUpdated()) || (bIdNum && ri.isIDNumUpdated()))
                    || (n = ilNLines[idx]) < 0) {
                if(!bPopup && ri != null) {
                    if(bRefcount) {
                        // Marking the counts as seen lets the next pass reuse the cache instead of
                        // re-measuring again.
                        ri.updateLastRefCount();
                    }
                    if(bIdNum) {
                        ri.updateLastIDNum();
                    }
                }
                if(bShowNGRes
                        ? ri == null
                        : V2CNGWordMatrix.isTransparent(ri, bPopup)) {
                    // Hidden res are cached as zero height and width, so later passes take the
                    // cached branch and add nothing.
                    ilNLines[idx] = 0;
                    ilWidths[idx] = 0;
                    continue;
                }
                nBoxRightEdge = 0;
                n = y2;
                if(bThread && bLocal) {
                    String sTitle = ((V2CBBSThreadRes) vtrThreadRes).getSeparatorText(iRes);
                    if(sTitle != null) {
                        sSeparatorText = sTitle;
                        n = calcRectSize(g, vThreadStyle.getSeparatorStyle(),
                                                n, x, w, 5);
                        if(nMaxEdge < nBoxRightEdge) {
                            nMaxEdge = nBoxRightEdge;
                        }
                        nBoxRightEdge = 0;
                    }
                }
                n = calcSize(g, idx, ri, n, x, w, iRes >= nNewMarkPos);
                ilWidths[idx] = nBoxRightEdge;
                // The cached height spans from the res top, so it includes any separator drawn
                // above the res.
                ilNLines[idx] = n - y2;
                if(nMaxEdge < nBoxRightEdge) {
                    nMaxEdge = nBoxRightEdge;
                }
                y2 = n;
            }
            else {
                y2 += n;
                if(nMaxEdge < ilWidths[idx]) {
                    nMaxEdge = ilWidths[idx];
                }
            }
        }

        bNoResDisplayed = (y2 == y);
        nBoxRightEdge = 0;
        y = calcRectSize(g, vThreadStyle.getFooterStyle(bPopup), y2, x, w, 6);
        if(nMaxEdge < nBoxRightEdge) {
            nMaxEdge = nBoxRightEdge;
        }
        y += nBottomBarMarginOffset;

        // 新着マーカー/ブックマーク追加
        nContentHeight0 = y;
        if(bPopup) {
            if(bNoResDisplayed) {
                nContentHeight0 += lineHeight;
                // An empty popup still gets one line of height and the default minimum width.
                nMaxEdge = nDefMinWidth - nRightMain;
            }
            nContentHeight = nContentHeight0;
        }
        else {
            if(bDrawNewMark && vtrThreadRes.getNumResAfterNewMark() > 0) {
                y2 = y;
                nBoxRightEdge = 0;
                y = calcRectSize(g, vThreadStyle.getNewMarkStyle(), y, x, w, 3);
                nNewMarkHeight = y - y2;
                nContentHeight0 += nNewMarkHeight;
                nContentHeight += nNewMarkHeight;
                if(nMaxEdge < nBoxRightEdge) {
                    nMaxEdge = nBoxRightEdge;
                }
            }
            else {
                nNewMarkHeight = 0;
            }
            if(iBookMark >= 0 && iBookMark < vtrThreadRes.getNRes()) {
                y2 = y;
                nBoxRightEdge = 0;
                final int n = calcRectSize(g, vThreadStyle.getBookMarkStyle(), y, x, w, 2);
                nBookMarkHeight = n - y2;
                nContentHeight0 += nBookMarkHeight;
                nContentHeight += nBookMarkHeight;
                if(nMaxEdge < nBoxRightEdge) {
                    nMaxEdge = nBoxRightEdge;
                }
            }
            else {
                nBookMarkHeight = 0;
            }
        }

        // スケーリング用
        if(bScale) {
            g.setTransform(afSave);
        }

        // Taken before the bottom padding is added, so padding alone never counts as content.
        bHasContent = nContentHeight0 > 0;
        if(bDisplayAll) {
            nMaxCalculatedRes = nDplIdx;
        }

        nMaxLineLength += nLeftMain + nRightMain;
        // The width is measured from nLeft0, e.g. nLeft0 10, right edge 400 and right margin 8
        // give 398.
        nBoxRightEdge = nMaxEdge + nRightMain - nLeft0;

        nContentHeight0 += vrrRoot.nPadBottom + vrrRoot.nMarginBottom;
        nContentHeight += vrrRoot.nPadBottom + vrrRoot.nMarginBottom;

        return new Dimension(nBoxRightEdge, nContentHeight0);
    }

    //---------------------------------------------------------------------

    int
    calcRectSize(Graphics2D g, V2CResStyle vrs, int y0, int x, int w, int i) {
        if(vrs == null)
            return y0;

        vrs.calcAscent();
        final V2CResRect root = vrs.getRoot();
        final boolean bAuto = root.bMarginLeftAuto || root.bMarginRightAuto;
        int nWidths[] = getRectWidths(vrs, w);
        // Auto margins start from zero so calcWidths can share out the free width.
        if(bAuto) {
            if(root.bMarginLeftAuto) {
                root.nMarginLeft = 0;
            }
            if(root.bMarginRightAuto) {
                root.nMarginRight = 0;
            }
            root.calcWidths(w, nWidths);
        }
        final int ilInfo[] = new int[nWidths.length];
        // The kind selects which layout array keeps the result: 0 header extra, 1 header, 2
        // bookmark, 3 new mark, 4 preview mark, 5 separator, 6 footer, 7 top bar, 8 bottom bar.
        switch(i) {
        case 0:
            ilHeaderExLayoutInfo = ilInfo;
            break;
        case 1:
            ilHeaderLayoutInfo = ilInfo;
            break;
        case 2:
            ilBookMarkLayoutInfo = ilInfo;
            break;
        case 3:
            ilNewMarkLayoutInfo = ilInfo;
            break;
        case 4:
            ilPreviewMarkLayoutInfo = ilInfo;
            break;
        case 5:
            ilSeparatorLayoutInfo = ilInfo;
            break;
        case 6:
            ilFooterLayoutInfo = ilInfo;
            break;
        case 7:
            ilTopBarLayoutInfo = ilInfo;
            break;
        case 8:
            ilBottomBarLayoutInfo = ilInfo;
            break;
        }

        int n = calcRectSize(g, -1, null, vrs.getRoot(), y0, x, w, nWidths, ilInfo, false, false);
        vrs.calcMinHeightFill(ilInfo);
        if(bAuto) {
            // The auto-margin slot then holds the right edge, fixed at x plus the root width when
            // that width is limited.
            nWidths[vrs.getAutoMarginIndex()] = root.isWidthLimited()
                        ? (x + nWidths[0]) : nBoxRightEdge;
        }
        return n;
    }

    //---------------------------------------------------------------------

    void preInnerRes() {
        ArrayList al;
        if(bGroupThumbnail) {
            al = alThumbnailSegments2;
            if(al == null) {
                al = new ArrayList();
            }
            alThumbnailSegments2 = alThumbnailSegments;
            alThumbnailSegments = al;
        }

        bHasResCheckBox2 = bHasResCheckBox;
        bHasThumbnail2 = bHasThumbnail;
        bHasResNote2 = bHasResNote;
        nTextAlign2 = nTextAlign;

        int[] il = ilLineLength2;
        if(il == null) {
            il = new int[1000];
        }

        // The line-length buffers are swapped, not copied, so the outer res keeps its lines and no
        // new array is needed per call.
        ilLineLength2 = ilLineLength;
        ilLineLength = il;

        nLineLength2 = nLineLength;
        nThumbnailCount2 = nThumbnailCount;
        ssTextShadow2 = ssTextShadow;

        vCurrentIDHighlightItem2 = vCurrentIDHighlightItem;
        vCurrentAuxHighlightItem2 = vCurrentAuxHighlightItem;
    }

    /**
     * Restores the state saved by preInnerRes and swaps the buffers back.
     */
    void postInnerRes() {
        ArrayList al;
        if(bGroupThumbnail) {
            al = alThumbnailSegments2;
            alThumbnailSegments2 = alThumbnailSegments;
            alThumbnailSegments = al;
        }

        bHasResCheckBox = bHasResCheckBox2;
        bHasThumbnail = bHasThumbnail2;
        bHasResNote = bHasResNote2;
        nTextAlign = nTextAlign2;

        int[] il = ilLineLength2;
        ilLineLength2 = ilLineLength;
        ilLineLength = il;

        nLineLength = nLineLength2;
        nThumbnailCount = nThumbnailCount2;
        ssTextShadow = ssTextShadow2;

        vCurrentIDHighlightItem = vCurrentIDHighlightItem2;
        vCurrentAuxHighlightItem = vCurrentAuxHighlightItem2;
    }

    void
    checkThumbnailCount(V2CResStyle vrs, V2CResItem ri) {
        // Without grouped thumbnails the list is left untouched.
        if(!bGroupThumbnail)
            return;

        final ArrayList al = alThumbnailSegments;
        // Cleared on every call so segments of an earlier res never carry over.
        al.clear();
        if(!vrs.isThumbnailBeforeMessage())
            return;

        final V2CTextSegment[] segs = ri.getMessages();
        final int len = ri.getMessageCount();

        for(int i = 0; i < len; i++) {
            final V2CTextSegment seg = segs[i];
            // Only visible segments of type 16 are collected.
            if(!seg.isHidden() && seg.getType() == 16) {
                al.add(seg);
            }
        }
    }

    int
    calcSize(Graphics2D g, int idx, V2CResItem ri,
                                int y0, int x, int w, boolean bAfterNewMark) {
        if(ri == null) {
            return y0;
        }
        ri.checkConsecutiveNewLines(nMaxConsNL);
        if(!bTwitter) {
            String s = ri.getIDForDupCheck2();
            vCurrentIDHighlightItem = s == null ? null
                    : vtiThreadItem.getBoardItem().getIDHighlightColorItem(s, true);
            s = ri.getAuxString();
            vCurrentAuxHighlightItem = s == null ? null
                    : vtiThreadItem.getBoardItem().getIDHighlightColorItem(s, false);
        }
        if(V2CLink.getThumbnailUsed()) {
            if(ri.checkThumbnail(nCalcTime)) {
                if(bPopup) {
                    // Popups report the displayed res index, thread views the index of the res
                    // itself.
                    imageInserted(nlDisplayIndex[idx], true);
                }
                else {
                    bInlineImageChanged = true;
                    imageInserted(ri.getResIndex(), false);
                }
            }
        }
        final V2CResStyle vrs = getResStyle(ri, bAfterNewMark);
        if(vrs == null)
            System.out.println("rs==null: " + bOneLineMode);
        checkThumbnailCount(vrs, ri);
        bHasThumbnail = vrs.hasThumbnail();
        vrs.calcAscent(ri);
        int nWidths[] = getRectWidths(vrs, w);
        final int ilInfo[] = new int[nWidths.length];
        nllLayoutInfo[idx] = ilInfo;
        int nY = calcRectSize(g, idx, ri, vrs.getRoot(), y0, x, w, nWidths, ilInfo, bAfterNewMark, false);
        vrs.calcMinHeightFill(ilInfo);
        return nY;
    }

    int
    calcInnerSize(Graphics2D g, int idx, V2CResItem ri,
                                int y0, int x, int w, boolean bAfterNewMark) {
        if(ri == null) {
            return y0;
        }
        final int n = ri.getResIndex();
        ri.checkConsecutiveNewLines(nMaxConsNL);
        if(!bTwitter) {
            String s = ri.getIDForDupCheck2();
            vCurrentIDHighlightItem = s == null ? null
                    : vtiThreadItem.getBoardItem().getIDHighlightColorItem(s, true);
            s = ri.getAuxString();
            vCurrentAuxHighlightItem = s == null ? null
                    : vtiThreadItem.getBoardItem().getIDHighlightColorItem(s, false);
        }
        final V2CResStyle vrs = getInnerResStyle(ri, bAfterNewMark);
        if(vrs == null)
            System.out.println("rs==null: " + bOneLineMode);
        checkThumbnailCount(vrs, ri);
        bHasThumbnail = vrs.hasThumbnail();
        vrs.calcAscent(ri);
        int nWidths[] = getInnerRectWidths(vrs, w);
        final int ilInfo[] = new int[nWidths.length];
        // Inner layout is stored by res index, whereas calcSize stores by idx.
        nllInnerLayoutInfo[n] = ilInfo;
        int nY = calcRectSize(g, idx, ri, vrs.getRoot(), y0, x, w, nWidths, ilInfo, bAfterNewMark, false);
        vrs.calcMinHeightFill(ilInfo);
        return nY;
    }

    //---------------------------------------------------------------------

    int
    calcRectSize(Graphics2D g, int idx, V2CResItem ri, V2CResRect vrr, int y0, int x, int w, int nWidths[], int ilInfo[], boolean bAfterNewMark, boolean bContainer) {
        // A thumbnail box takes no height unless grouped thumbnails are on, the res has some, and
        // inner res are not excluded.
        if(vrr.bThumbnail && (!bGroupThumbnail || (bDrawingInnerRes && bNoThumbnailInInnerRes) || alThumbnailSegments.size() == 0)) {
            return y0;
        }

        // Reference-count, time and retweet boxes collapse when they have nothing to show: a
        // positive bTime needs a positive time, a negative one needs a time of zero or less.
        if(vrr.bRefCount && (!V2CThreadStyle.getShowRefCount()
                        || ri == null
                        || ri.getRefCount() <= 0)
                || vrr.bTime != 0
                        && (vrr.bTime > 0 ? ri.getTime() <= 0 : ri.getTime() > 0)
                || vrr.bRTB && (ri == null || ri.getRetweetName() == null)) {
            return y0;
        }

        final int seqNum = vrr.getSeqNum();
        // Only the root box, sequence number 0, is narrowed to its limited width.
        if(seqNum == 0 && vrr.isWidthLimited() && w > nWidths[0]) {
            w = nWidths[0];
        }

        final int x0 = x;
        final int y00 = y0;
        int y, y00_ = y = y0 + vrr.nMarginTop + vrr.nPadTop;

        if(vrr.isRectContainer()) {
            int nL = vrr.nMarginLeft + vrr.nPadLeft;
            int nR = vrr.nMarginRight + vrr.nPadRight;
            int nWT = w - nL - nR;
            x += nL;
            final V2CResRect[] ilChildren = vrr.getResRects();
            int nEdge = 0;

            if(vrr.isVertical()) {
                for(int i = 0; i < ilChildren.length; i++) {
                    final V2CResRect rect = ilChildren[i];
                    final int nw = nWidths[rect.getSeqNum()];
                    y = calcRectSize(g, idx, ri, rect, y, x, nw, nWidths,
                                                ilInfo, bAfterNewMark, true);
                    if(nEdge < nDivRightEdge) {
                        nEdge = nDivRightEdge;
                    }
                }
            }
            else {
                // Side-by-side children each start at the same top; the tallest one sets the
                // height.
                int A = y;
                for(int i = 0; i < ilChildren.length; i++) {
                    final V2CResRect rect = ilChildren[i];
                    final int nw = nWidths[rect.getSeqNum()];
                    int B = calcRectSize(g, idx, ri, rect, y, x, nw, nWidths,
                                                ilInfo, bAfterNewMark, true);
                    if(B > A) {
                        A = B;
                    }
                    x += nw;
                }
                y = A;
                // In a row the right edge is that of the last child.
                nEdge = nDivRightEdge;
            }
            nEdge += nR;
            if(nEdge > nBoxRightEdge) {
                nBoxRightEdge = nEdge;
            }
            nDivRightEdge = nEdge;
        }
        else {
            int B = vrr.nMarginRight + vrr.nPadRight;
            int x2 = x + w - B;
            x += vrr.nMarginLeft + vrr.nPadLeft;
            // The running line length is reset to this box's left edge so the element's own end is
            // measured, then the larger of the two is kept.
            int A = nMaxLineLength;
            nMaxLineLength = x;
            nThumbnailCount = alThumbnailSegments.size();
            y = calcElementSize(g, ri != null ? ri.getResIndex() : idx, ri, vrr, y, x, x2, bAfterNewMark);
            nDivRightEdge = nMaxLineLength + B;
            // Inside a container the container updates the box edge itself.
            if(!bContainer) {
                nBoxRightEdge = nDivRightEdge;
            }
            if(nMaxLineLength < A) {
                nMaxLineLength = A;
            }
        }

        // A width-limited popup root is at least its minimum full width.
        if(bPopup && seqNum == 0 && vrr.isWidthLimited()
                && x0 + vrr.getMinFullWidth() > nBoxRightEdge) {
            nBoxRightEdge = x0 + vrr.getMinFullWidth();
        }

        // Content height is raised to nMinHeight, e.g. 12 becomes 20 when the minimum is 20,
        // before bottom padding and margin are added.
        if((y -= y00_) < vrr.nMinHeight) {
            y = vrr.nMinHeight;
        }
        y += y00_ + vrr.nPadBottom + vrr.nMarginBottom;
        // The stored height covers both margins and paddings of the box.
        ilInfo[seqNum] = y - y00;

        return y;
    }

  // Lays out the elements of a response line by line: text, notes, images and expanded
  // inner responses. Returns the y position after the last line.
  int calcElementSize(Graphics2D g, int nResNo, V2CResItem rItem, V2CResRect rres, int y, int left, int right, boolean bForceNewLineCheck) {
    V2CHeaderTextSegment[] vSegments = rres.getResElements();
    boolean bCalcWidth = (nTextAlign != 0);
    int nLeadingFactor = rres.nLineLeadingFactor;
    int nLeading;
    // A negative factor is passed to newLine as Integer.MIN_VALUE rather than as its own value.
    if (nLeadingFactor >= 0) {
      nLeading = nLeadingFactor;
    } else {
      nLeading = Integer.MIN_VALUE;
    }
    int nTextLeft = left;
    int nTextRight = right;
    int nIndentLevel = 0;
    // true once the ascent of the current line has been added
    boolean bNeedAscentCalc = false;
    // false when a new line has to be started before the next output
    boolean bNeedNewLine = true;
    int nTextX = left;
    boolean bWrapLine = true;
    boolean bDoNotWrap = (bOneLineMode || bDrawingInnerRes);
    Point pt = pTempPoint;
    nExtraHangOver = 0;
    V2CSSFont[] fonts = null;
    V2CSSFont font = null;
    boolean bInlineElement;
    boolean bTag;
    boolean bSeparation;
    boolean bNote;
    boolean bName;
    boolean bMsg;
    int nType;
    int nLastType = 0;
    int nPopupSegment;
    // In a popup, segments are drawn with popup flag 1. Notes always use 1.
    int nPopupResRes = bPopup ? 1 : 0;
    for (int nElements = vSegments.length, i = 0; i < nElements; i++) {
      nPopupSegment = nPopupResRes;
      V2CHeaderTextSegment segment = vSegments[i];
      nType = segment.getType();
      int nSubType = segment.getSubType();
      bName = (! bTwitter && nType == 256);
      bMsg = (nType == 1073741824);
      bNote = (nType == 134217728);
      bTag = (nType == 268435456);
      bInlineElement = ((nType == 4194304) || (nType == 16777216) || ((nType == 131072) && ((nSubType == 4) || (nSubType == 2) || (nSubType == 11) || (nSubType == 12))));
      bSeparation = (bTag || bNote || ((nLastType == 1073741824) && (nType == 67108864)));
      nLastType = nType;
      // Any element that is not a tag, a note or a thumbnail group right after the message starts
      // on a new line if the previous line is still open.
      if ((! bSeparation) && (! bNeedNewLine) && (fonts != null)) {
        bNeedNewLine = true;
        y = newLine(y, fonts, nLeading, true);
        bWrapLine = true;
      }
      // Segments of type 33554432 keep the fonts already in use. The first segment with fonts sets
      // them.
      if ((fonts == null) || (nType != 33554432)) {
        V2CSSFont[] segmentFonts = segment.getFonts();
        if (segmentFonts != null) {
          fonts = segmentFonts;
          font = fonts[0];
        }
      }
      // The line's ascent is added once. Separating elements share the line of what comes before
      // them.
      if ((! bSeparation) && (! bNeedAscentCalc)) {
        if (bMsg) {
          y += font.nAscent;
          bNeedAscentCalc = true;
        } else {
          y += segment.getAscent();
          bNeedAscentCalc = true;
        }
      }
      if (bNote || bName || bMsg) {
        // The note's width is measured from 0 and then merged with the saved maximum after the
        // loop.
        int nLineLengthBackup = nMaxLineLength;
        boolean bNoteMainBody = false;
        V2CTextSegment[] segments;
        int[] drawOrder;
        int segNos;
        int nLMargin = 0;
        if (bNote) {
          if (bDrawingInnerRes) {
            continue;
          }
          V2CResNoteItem rnitem = vResNote.getItem(nResNo);
          if (rnitem == null) {
            continue;
          }
          nPopupSegment = 1;
          segments = rnitem.getNoteSegments();
          drawOrder = null;
          segNos = segments.length;
          // The note is inset by half a line height on both sides. Example: a lineHeight of 20
          // turns 0..500 into 10..490; the inset is undone after the loop.
          nLMargin = lineHeight / 2;
          left += nLMargin;
          right -= nLMargin;
          nMaxLineLength = 0;
        } else {
          if (bName) {
            V2CName name = rItem.getName();
            if (name == null) {
              continue;
            }
            segments = name.getTextSegments();
            drawOrder = name.getDrawOrder();
            segNos = name.getSegmentCount();
          } else {
            segments = rItem.getMessages();
            drawOrder = rItem.getDrawOrder();
            segNos = rItem.getMessageCount();
            if (bDrawingInnerRes) {
              nInnerResMsgLines = 0;
            }
          }
        }
        // A non-negative global leading is passed negated, for example 3 becomes -3. A negative
        // one falls back to this response's leading.
        int nSegmentLeading = V2CThreadStyle.getLeading();
        if (nSegmentLeading >= 0) {
          nSegmentLeading = -nSegmentLeading;
        } else {
          nSegmentLeading = nLeading;
        }
        if (bMsg && (bAltMode || vtrThreadRes.isAARes(rItem, bAutoAA))) {
          V2CSSFont[] altFonts = V2CSSFont.getAltFont(g);
          if (altFonts != null) {
            fonts = altFonts;
            font = fonts[0];
          }
          // AA text always uses leading -1, whatever the global setting.
          nSegmentLeading = -1;
        }
        bHTMLIndentRequest = false;
        if ((! bName) && bCalcWidth) {
          // Records the width of the open line, because the body restarts at the left edge.
          ilLineLength[nLineLength++] = nTextX - left;
        }
        boolean bNeedCallSegmentNewLine = true;
        if (! bName) {
          nTextX = left;
          bWrapLine = true;
        }
        int nNameY = y;
        int nFinalY = y;
        boolean bForceNewLine = false;
        for (int j = 0; j < segNos; j++) {
          V2CTextSegment segment3;
          if (drawOrder != null) {
            segment3 = segments[drawOrder[j]];
          } else {
            segment3 = segments[j];
          }
          if (segment3.isHidden()) {
            continue;
          }
          int nSegmentType = segment3.getType();
          boolean newLineNext = segment3.newLineNext();
          if (bDoNotWrap) {
            // In no-wrap mode, an empty plain segment right after a line break suppresses the
            // break at the end of the loop. The extra line is then taken back below.
            bForceNewLine = (bNeedCallSegmentNewLine && (nSegmentType == 1) && (segment3.length() == 0));
            // Inner-response messages are cut off after nMaxInnerResMsgLines lines. The break
            // leaves bForceNewLine false, so nothing is taken back.
            if (newLineNext && bMsg && bDrawingInnerRes && (nInnerResMsgLines >= nMaxInnerResMsgLines)) {
              bForceNewLine = false;
              break;
            }
          }
          if ((! bNeedNewLine) && (fonts != null)) {
            bNeedNewLine = true;
            y = newLine(y, fonts, nSegmentLeading, true);
          }
          if (bNote && (! bNoteMainBody)) {
            bNoteMainBody = true;
            // nResNoteHeight holds the note's top y here and becomes its height after the loop.
            // Example: y 100 with margin 10 puts the top at 110 and starts the body at 120.
            nResNoteHeight = y + nLMargin;
            y = nResNoteHeight + nLMargin;
          }
          if ((! bNeedAscentCalc) && (fonts != null)) {
            y += font.nAscent;
            bNeedAscentCalc = true;
          }
          if (nSegmentType == 8388608) {
            int nTagType = segment3.getSubType();
            if (nTagType == 7) {
              bHTMLIndentRequest = true;
            } else if (nTagType == -7) {
              bHTMLIndentRequest = false;
            } else if (nTagType == 10) {
              nIndentLevel++;
              int nIndent = calcBQIndent(nIndentLevel, nTextLeft, nTextRight);
              left = nTextLeft + nIndent;
              right = nTextRight - nIndent;
              if (! bName) {
                nTextX = left;
              }
            } else if ((nTagType == -10) && (nIndentLevel > 0)) {
              nIndentLevel--;
              int nIndent = calcBQIndent(nIndentLevel, nTextLeft, nTextRight);
              left = nTextLeft + nIndent;
              right = nTextRight - nIndent;
              if (! bName) {
                nTextX = left;
              }
            }
          } else if (nSegmentType != 1) {
            if (nSegmentType == 536870912) {
              V2CImageSet image = null;
              int nTagType = segment3.getSubType();
              if (nTagType == 0) {
                if (! bHideBeIcon) {
                  image = ((V2CSSSPTextSegment) segment3).getImage(nCalcTime);
                }
              } else if (nTagType == 1) {
                image = ((V2CAvatarTextSegment) segment3).getImage();
              }
              if (image != null) {
                int iwidth = image.getWidth();
                int ix = iwidth + 10;
                int ilength = image.getHeight();
                // An image wraps only when it is not at the line start and would pass the right
                // edge. A too-wide image at the line start stays on that line.
                bWrapLine = (iwidth > 0) && ((nTextX > left) && ((nTextX + iwidth) > right));
                if (bWrapLine) {
                  if (bCalcWidth) {
                    ilLineLength[nLineLength++] = nTextX - left;
                  }
                  if (nTextX > nMaxLineLength) {
                    nMaxLineLength = nTextX;
                  }
                  nTextX = left + ix;
                  if (fonts != null) {
                    y = newLine(y, fonts, nSegmentLeading, true) + font.nAscent;
                  }
                  bNeedNewLine = true;
                  bNeedAscentCalc = true;
                } else {
                  nTextX += ix;
                }
                if ((iwidth > 0) && (ilength > 0)) {
                  // Hang-over is the image height below the ascent plus 2. Example: a 30 px image
                  // with ascent 12 hangs 20.
                  nExtraHangOver = Math.max(ilength - font.nAscent + 2, nExtraHangOver);
                }
              }
            } else if ((bPopup || (! bDrawingInnerRes) || (! bNoThumbnailInInnerRes)) && (nSegmentType == 16)) {
              V2CThumbnailImageTextSegment thumbnailImage = (V2CThumbnailImageTextSegment) segment3;
              // With grouping, thumbnails are only collected, and only while nThumbnailCount is 0.
              // They are laid out at the type 67108864 element.
              if (bGroupThumbnail) {
                if (nThumbnailCount == 0) {
                  alThumbnailSegments.add(thumbnailImage);
                }
              } else {
                int iWidth = thumbnailImage.getWidth();
                int iHeight = thumbnailImage.getHeight();
                // With non-zero text alignment, thumbnails never wrap.
                bWrapLine = (! bCalcWidth) && (iWidth > 0) && ((nTextX > left) && ((nTextX + iWidth) > right));
                if (bWrapLine) {
                  if (bCalcWidth) {
                    ilLineLength[nLineLength++] = nTextX - left;
                  }
                  if (nTextX > nMaxLineLength) {
                    nMaxLineLength = nTextX;
                  }
                  nTextX = left + iWidth + 3;
                  if (fonts != null) {
                    y = newLine(y, fonts, nSegmentLeading, true) + font.nAscent;
                  }
                  bNeedNewLine = true;
                  bNeedAscentCalc = true;
                } else {
                  nTextX += iWidth + 3;
                }
                if ((iWidth > 0) && (iHeight > 0)) {
                  nExtraHangOver = Math.max(iHeight - font.nAscent + 2, nExtraHangOver);
                }
              }
            } else if (nSegmentType == 4194304) {
              V2CImageSet image = ((V2CInlineMsgImgTextSegment) segment3).getImageSet();
              if (image != null) {
                int width = image.getWidth();
                int height = image.getHeight();
                bWrapLine = (! bCalcWidth) && (width > 0) && ((nTextX > left) && ((nTextX + width) > right));
                if (bWrapLine) {
                  if (bCalcWidth) {
                    ilLineLength[nLineLength++] = nTextX - left;
                  }
                  if (nTextX > nMaxLineLength) {
                    nMaxLineLength = nTextX;
                  }
                  nTextX = left + width;
                  if (fonts != null) {
                    y = newLine(y, fonts, nSegmentLeading, true) + font.nAscent;
                  }
                  bNeedNewLine = true;
                  bNeedAscentCalc = true;
                } else {
                  nTextX += width;
                }
                if ((width > 0) && (height > 0)) {
                  nExtraHangOver = Math.max(height - font.nAscent, nExtraHangOver);
                }
              }
            }
          }
          if (segment3.length() > 0) {
            pt.setLocation(nTextX, y);
            drawStringLineWrap(g, fonts, rItem, segment3, segment, rres, pt, left, right, bWrapLine, nSegmentLeading, nPopupSegment);
            // Once the segment has been placed on the line, the next segment does not count as a
            // line start.
            if (bWrapLine && (pt.x != nTextX)) {
              bWrapLine = false;
            }
            nTextX = pt.x;
            y = pt.y;
          }
          // nFinalY keeps the previous line's y for the rollback above.
          if (y > nNameY) {
            nFinalY = nNameY;
            nNameY = y;
          }
          // a run of image tags stays on one line; the line ends after its last image
          if ((! newLineNext) && (nSegmentType == 536870912) && (j + 1) < segNos) {
            V2CTextSegment segment2;
            if (drawOrder != null) {
              segment2 = segments[drawOrder[j + 1]];
            } else {
              segment2 = segments[j + 1];
            }
            if (segment2.getType() != 536870912) {
              newLineNext = true;
            }
          }
          if (newLineNext && (! bForceNewLine)) {
            if (bCalcWidth) {
              ilLineLength[nLineLength++] = nTextX - left;
            }
            if (nTextX > nMaxLineLength) {
              nMaxLineLength = nTextX;
            }
            nTextX = left;
            if (bHTMLIndentRequest) {
              nTextX += 3 * charSpace;
            }
            bWrapLine = true;
            bNeedNewLine = false;
            bNeedAscentCalc = false;
            if (bMsg && bDrawingInnerRes) {
              nInnerResMsgLines++;
            }
          }
          bNeedCallSegmentNewLine = newLineNext;
        }
        if (bForceNewLine) {
          if (fonts != null) {
            // Takes back the pending ascent and one line step, so an empty trailing line adds no
            // height.
            y = y - font.nAscent - (newLine(y, fonts, 0, false) - y);
          } else {
            // Without fonts, y returns to where it was before the last line advance.
            y = nFinalY;
          }
        }
        if (bNote) {
          left -= nLMargin;
          right += nLMargin;
          y += nLMargin;
          nResNoteHeight = (y - nResNoteHeight);
          nMaxLineLength += nLMargin;
          nMaxLineLength = Math.max(nMaxLineLength, nLineLengthBackup);
        }
      } else if (bTag) {
        // Anchors are expanded only for a top-level response outside a popup whose index is below
        // the response count. Expanded responses never expand their own anchors, because
        // bDrawingInnerRes is set while they are laid out.
        if (bExpandResAnchor && (! bDrawingInnerRes) && (! bPopup) && (nResNo < vtrThreadRes.getNRes())) {
          boolean bNoAnchoredMargin = vThreadStyle.getNoAnchoredMargin();
          boolean bExpandBeforeMessage = bExpandResAnchorBeforeMessage;
          int[] refs = ilResRefBuffer;
          // The buffer is created once with 100 entries and reused. getAllResRef puts the count in
          // refs[0] and the referenced indexes in refs[1] onward.
          if (refs == null) {
            refs = new int[100];
            ilResRefBuffer = refs;
          }
          if (rItem.getAllResRef(refs, vtrThreadRes)) {
            int nResRef = refs[0];
            int nInitialY = y;
            if (fonts != null) {
              if (! bNoAnchoredMargin) {
                int nPrevY = y;
                int nNextY = newLine(y, fonts, nLeading, true) + font.nAscent;
                // The gap above the expanded responses is part of one line step. Example: with a
                // step of 18, y moves down 6 when expanding before the message and 12 otherwise.
                y = nNextY - (bExpandBeforeMessage ? 2 * (nNextY - nPrevY) / 3 : (nNextY - nPrevY) / 3);
              } else {
                if (! bNeedNewLine) {
                  bNeedNewLine = true;
                  y = newLine(y, fonts, nLeading, true);
                }
              }
            }
            int nInitialY2 = y;
            int nLM = 0;
            if (! bNoAnchoredMargin) {
              nLM = 10;
            }
            int[] ilInnerRes = ilInnerResDrawn;
            int nInnerResCount = 0;
            bDrawingInnerRes = true;
            preInnerRes();
            for (int j = 1; j <= nResRef; j++) {
              int nRef = refs[j];
              if (nRef >= nMinInnerResIndex) {
                V2CResItem rres2 = vtrThreadRes.getResItem(nRef);
                if (bShowNGRes ? (rres2 != null):(! V2CNGWordMatrix.isTransparent(rres2, false))) {
                  boolean bInnerResAdded = false;
                  for (int k = 0; k < nInnerResCount; k++) {
                    if (ilInnerRes[k] == nRef) {
                      bInnerResAdded = true;
                      break;
                    }
                  }
                  if (! bInnerResAdded) {
                    int nYDiff = y;
                    // The fourth argument is the available width, right minus the indented left,
                    // not a right edge. The last argument marks references at or after the
                    // new-mark position.
                    y = calcInnerSize(g, -1, rres2, y, left + nLM, right - (left + nLM), nRef >= vtrThreadRes.getNewMarkPos());
                    // A reference counts as drawn only if it took vertical space. The shared
                    // ilInnerResDrawn array keeps the same response from being expanded twice.
                    if (y > nYDiff) {
                      ilInnerRes[nInnerResCount++] = nRef;
                      // Expansion stops once the shared array is full, so later references are
                      // dropped.
                      if (nInnerResCount >= ilInnerRes.length) {
                        break;
                      }
                    }
                  }
                }
              }
            }
            // If no inner response took space, the margin added above is taken back as well.
            if ((! bNoAnchoredMargin) && (y == nInitialY2)) {
              y = nInitialY;
            }
            postInnerRes();
            bDrawingInnerRes = false;
            if (fonts != null) {
              if (! bNoAnchoredMargin) {
                if (bExpandBeforeMessage) {
                  int nPrevY = y;
                  y = newLine(y, fonts, nLeading, true);
                  y += font.nAscent;
                  int nDiff = (y - nPrevY) / 2;
                  y -= nDiff;
                }
              } else {
                if (! bExpandBeforeMessage) {
                  y -= (newLine(y, fonts, 0, false) - y);
                }
              }
            }
          }
        }
      } else if (nType == 33554432) {
        // A header segment that passes checkDraw closes the current line.
        if (((V2CMessageHeaderNormalTextSegment) segment).checkDraw(rItem)) {
          if (bCalcWidth) {
            ilLineLength[nLineLength++] = nTextX - left;
          }
          if (nTextX > nMaxLineLength) {
            nMaxLineLength = nTextX;
          }
          nTextX = left;
          bWrapLine = true;
          bNeedNewLine = false;
          bNeedAscentCalc = false;
        }
      } else if (bInlineElement) {
        int nWidth = 0;
        if (nType == 131072) {
          if (nSubType == 2) {
            nWidth = V2CCheckBoxRenderer.getBoxWidth();
          } else if (nSubType == 4) {
            // This inline element has a fixed width of 14.
            nWidth = 14;
          } else if ((nSubType == 11) || (nSubType == 12)) {
            V2CIDHighlightItem item = nSubType == 11 ? vCurrentIDHighlightItem:vCurrentAuxHighlightItem;
            if (item != null) {
              V2CImageSet image = item.getImage();
              if (image != null) {
                nWidth = image.getWidth();
                int nHeight = image.getHeight();
                if ((nWidth > 0) && (nHeight > 0)) {
                  nExtraHangOver = Math.max(nHeight - font.nAscent, nExtraHangOver);
                }
              }
            }
          }
        } else if (nType == 4194304) {
          V2CImageTextSegment inlineImage = (V2CImageTextSegment) segment;
          if (inlineImage.checkDraw(rItem) && inlineImage.checkID(rItem)) {
            nWidth = inlineImage.getWidth();
          }
        } else if (nType == 16777216) {
          nWidth = nSNSAvatarSize;
        }
        if (nWidth > 0) {
          // Inline elements wrap only when they are not at the line start and would pass the right
          // edge.
          bWrapLine = (nTextX > left) && ((nTextX + nWidth) > right);
          if (bWrapLine) {
            if (bCalcWidth) {
              ilLineLength[nLineLength++] = nTextX - left;
            }
            if (nTextX > nMaxLineLength) {
              nMaxLineLength = nTextX;
            }
            nTextX = left + nWidth;
            if (fonts != null) {
              y = newLine(y, fonts, nLeading, true) + font.nAscent;
            }
            bNeedNewLine = true;
            bNeedAscentCalc = true;
          } else {
            nTextX += nWidth;
            if (nTextX > nMaxLineLength) {
              nMaxLineLength = nTextX;
            }
          }
        }
      } else if (nType == 67108864) {
        if (bGroupThumbnail && ((! bDrawingInnerRes) || (! bNoThumbnailInInnerRes))) {
          ArrayList list = alThumbnailSegments;
          int size = list.size();
          if (size > 0) {
            if ((! bHasThumbnail) && (fonts != null)) {
              // Without bHasThumbnail, the group gets two line steps above it and one below.
              y = newLine(newLine(y, fonts, nLeading, true) + font.nAscent, fonts, nLeading, true) + font.nAscent;
            }
            for (int k = 0; k < size; k++) {
              V2CThumbnailImageTextSegment thumbnailImage = (V2CThumbnailImageTextSegment) list.get(k);
              int iWidth = thumbnailImage.getWidth();
              int ix = iWidth + 10;
              int iHeight = thumbnailImage.getHeight();
              // Unlike single images, the wrap test here includes the 10 px gap.
              bWrapLine = (iWidth > 0) && ((nTextX > left) && ((nTextX + ix) > right));
              if (bWrapLine) {
                if (bCalcWidth) {
                  ilLineLength[nLineLength++] = nTextX - left;
                }
                if (nTextX > nMaxLineLength) {
                  nMaxLineLength = nTextX;
                }
                nTextX = left + ix;
                if (fonts != null) {
                  y = newLine(y, fonts, nLeading, true) + font.nAscent;
                }
                bNeedNewLine = true;
                bNeedAscentCalc = true;
              } else {
                nTextX += ix;
              }
              if ((iWidth > 0) && (iHeight > 0)) {
                nExtraHangOver = Math.max(iHeight - font.nAscent + 2, nExtraHangOver);
              }
            }
            if (nTextX > nMaxLineLength) {
              nMaxLineLength = nTextX;
            }
            if ((! bHasThumbnail) && (fonts != null)) {
              y = newLine(y, fonts, nLeading, true) + font.nAscent;
            }
          }
        }
      } else {
        if (nType == 2097152) {
          setSkinTagString(segment);
        }
        V2CSSFont[] fontList = segment.getFonts();
        pt.setLocation(nTextX, y);
        drawStringLineWrap(g, fontList, rItem, segment, null, rres, pt, left, right, bWrapLine, nLeading, nPopupResRes);
        if (bWrapLine && (pt.x != nTextX)) {
          bWrapLine = false;
        }
        nTextX = pt.x;
        y = pt.y;
      }
    }
    // The last open line is recorded too. ilLineLength holds 1000 entries in all, so more recorded
    // lines go past its end.
    if (bCalcWidth) {
      ilLineLength[nLineLength++] = nTextX - left;
    }
    if (fonts != null) {
      // The final step uses leading 0 and false, unlike the line breaks inside the loop.
      y = newLine(y, fonts, 0, false);
    }
    return y;
  }

  /**
   * Replaces the segment's text with the skin string for its subtype before it is laid out.
   */
  void setSkinTagString(V2CHeaderTextSegment segment) {
    segment.setString(getSkinTagString(segment.getSubType()));
  }

	/**
	 * Carries the redraw arguments to the event dispatch thread when imageThumbnailUpdated runs on
	 * another thread.
	 */
	private class ThumbnailUpdater
		implements
			Runnable
	{
		Rectangle rRect;
		V2CTextSegment vTextSegment;
		boolean bSelected;
		ThumbnailUpdater(Rectangle rRect, V2CTextSegment vTextSegment, boolean bSelected)
		{
			this.rRect = rRect;
			this.vTextSegment = vTextSegment;
			this.bSelected = bSelected;
		}
		public void run()
		{
			redrawThumbnail(rRect, vTextSegment, bSelected);
		}
	}

	/**
	 * return string value of skin tag
	 */
	String getSkinTagString(int tag)
	{
		// Tags outside 1 to 10 return null.
		String ret = null;

		switch(tag){
		case 1:  // board name
			ret = vtiThreadItem.getBBS().getName(vtiThreadItem.getBoardItem());
			break;
		case 2:  // board title
			ret = vtiThreadItem.getBoardItem().getName();
			break;
		case 3:  // thread title
			ret = bNewThread ? getNewThreadTitle() : vtiThreadItem.getTitle();
			break;
		case 4:
			ret = V2CMiscUtil.stringValueOf(vtrThreadRes.getNRes());
			break;
		case 5:
			ret = V2CMiscUtil.stringValueOf(vtrThreadRes.getRemoteResThreshold());
			break;
		case 6:
			ret = V2CMiscUtil.stringValueOf(vtrThreadRes.getNumResAfterNewMark());
			break;
		case 7:
			ret = V2CMiscUtil.stringValueOf(vtrThreadRes.getNumResAfterNewMarkNoNG());
			break;
		case 8:  // log size
			ret = V2CMiscUtil.stringValueOf(vtiThreadItem.getLogSize());
			break;
		case 9:  // log size (KB)
			// Integer division truncates, so 2047 bytes gives 1.
			ret = V2CMiscUtil.stringValueOf(vtiThreadItem.getLogSize()/1024);
			break;
		case 10:
			ret = sSeparatorText;
			break;
		}
		return ret;
	}

	private int getStringWidth(String str)
	{
		Graphics2D g = getBufferGraphics();
		if(g == null){
		        g = (Graphics2D)this.getGraphics();
		}
		// Without any Graphics the width falls back to 0.
		if(g == null) return 0;

		V2CSSFont[] styles = vThreadStyle.getMessageFont();
		g.setFont(styles[0].getAwtFont());
		Rectangle2D r2 = V2CFont.getStringBounds(styles, 0, str, 0, str.length(), g.getFontRenderContext(), nScale == 0);

		// Both Graphics sources yield a Graphics owned here, so it is disposed before returning.
		g.dispose();
		return (int)r2.getWidth();
	}

	void setLinksToGallery()
	{
		vThreadGallery.setLinks(createGalleryEntries());
	}

	/**
	 * Collects one entry per distinct cached image, in res order, skipping NG res and NG links.
	 */
	V2CGalleryEntry[] createGalleryEntries()
	{
		int t = V2CApp.getCurrentIntTime();
		ArrayList<V2CGalleryEntry> alEntries = new ArrayList<V2CGalleryEntry>();
		HashSet<V2CSHA1Value> hsSHA1s = new HashSet<V2CSHA1Value>();

		V2CThreadRes tr = vtrThreadRes;
		int nres = tr.getNRes();
		for(int j = 0; j < nres; j++){
			V2CResItem item = tr.getResItem(j);
			if(item == null || !item.isNotNG()) continue;
			V2CTextSegment[] converted = item.getMessages();
			// Locks the segment array so the message count and the elements stay consistent while
			// iterating.
			synchronized(converted){
				int n = item.getMessageCount();
				for(int k = 0; k < n; k++){
					V2CTextSegment seg = converted[k];
					if(seg.getType() != 8) continue;  // link segments only
					V2CLinkTextSegment linkseg = (V2CLinkTextSegment)seg;
					if(linkseg.isNGURL()) continue;
					V2CLink vl = linkseg.getLink(t);
					if(vl == null || !vl.hasImageCache()) continue;
					V2CSHA1Value sha1 = vl.createSHA1Value();
					// The same image linked from several res keeps only its first occurrence.
					if(hsSHA1s.contains(sha1)) continue;
					alEntries.add(new V2CGalleryEntry(item, vl, linkseg));
					hsSHA1s.add(sha1);
				}
			}
		}

		return alEntries.toArray(new V2CGalleryEntry[alEntries.size()]);
	}

	void checkGalleryHeight(boolean forceResize)
	{
		int height = vThreadGallery.calcHeight(getRealDrawingRect());
		// The scroll bar is resized only when the gallery height changes, unless forced.
		if(forceResize || height != nGalleryHeight){
			nGalleryHeight = height;
			resizeScrollBar();
		}
	}

	void imageThumbnailCreated(V2CLink vl)
	{
		boolean bInserted = false;

		synchronized(oDrawLock){
			if(nMode == 0){
				if(V2CLink.getCreateThumbnail()){
					bInserted = insertThumbnail(vl);
				}
			}else
			if(nMode == 2){
				if(vThreadGallery != null){
					if(!vThreadGallery.contains(vl)){
						setLinksToGallery();
					}
					checkGalleryHeight(false);
					repaintDrawingArea();
				}
			}
		}

		// The child popup is told only when no thumbnail was inserted here.
		if(!bInserted && vppChild instanceof V2CThreadPopup){
			((V2CThreadPopup)vppChild).imageThumbnailCreated(vl);
		}

		if(!bPopup){
			V2CThreadPanel.notifyLinkStateChangeForFloatingPopup(vl, true);
		}
	}

	abstract boolean checkContentHeight();

	private boolean insertThumbnail(V2CLink vl)
	{
		// synchronized(oDrawLock){} にしておく

		boolean bInserted = false;
		boolean bMatch = false;
		V2CResItem prevItem = null;

		synchronized(alShapes){
			for(int j = 0; j < alShapes.size(); j++){
				ActiveShape s = alShapes.get(j);
				if(s.getType() == 8){  // link
					V2CLinkTextSegment vts = (V2CLinkTextSegment)s.getTextSegment();
					if(vts != null && vts.getLink(false) == vl){
						bMatch = true;
						int resindex = vts.getResIndex();
						V2CResItem item = vtrThreadRes.getResItem(resindex);
						// Consecutive shapes of the same res create its thumbnail once.
						if(item != null && item != prevItem){
							prevItem = item;
							if(item.createThumbNail(vts)){
								bInserted = true;
								imageInserted(resindex, false);

								if(vppChild instanceof V2CThreadPopup){
									((V2CThreadPopup)vppChild).imageInserted(resindex, true);
								}
							}
						}
					}
				}
			}
		}
		// The remembered position is taken before the content height is rechecked, so the view can
		// be kept after the insert.
		if(bInserted && !bPopup){
			rememberViewPosition();
			checkContentHeight();
		}

		if(bMatch){
			bImageChanged = true;
			repaint();
		}
		return bInserted;
	}

	boolean imageThumbnailUpdated(V2CImageSet vis)
	{
		// In gallery mode the gallery alone handles the update; shapes and the child popup are not
		// checked.
		if(nMode == 2){
			return vThreadGallery.imageThumbnailUpdated(vis);
		}

		boolean bMatch = false;
		synchronized(alShapes){
			int n = alShapes.size();
			for(int j = 0; j < n; j++){
				ActiveShape a = alShapes.get(j);
				V2CTextSegment s = a.getTextSegment();
				boolean bHit = false;
				int type = a.getType();
				int subtype = s.getSubType();

				if(type == 536870912){
					// other subtypes are always redrawn
					bHit = true;
					if(subtype == 0){
						V2CSSSPTextSegment ss = (V2CSSSPTextSegment)s;
						if(ss.getImage() != vis) bHit = false;
					}else if(subtype == 1){
						V2CAvatarTextSegment avatar = (V2CAvatarTextSegment)s;
						if(avatar.getImage() != vis) bHit = false;
					}
				}else
				if(type == 16777216){  // tweet icon
					V2CResItem item = a.getResItem();
					if(item.isNotNG() && item instanceof V2CTweetItem){
						V2CTweetItem tw = (V2CTweetItem)item;
						if(tw.getImage() == vis) bHit = true;
					}
				}else if(type == 16){  // thumbnail image
					V2CThumbnailImageTextSegment ti = (V2CThumbnailImageTextSegment)s;
					if(ti.getImage() == vis) bHit = true;
				}else if(type == 4194304){  // inline message image
					if(s instanceof V2CInlineMsgImgTextSegment){
						bHit = true;
					}
				}else if(type == 131072){  // highlighted ID
					if(subtype == 11 || subtype == 12){
						bHit = true;
					}
				}
				if(!bHit) continue;

				Rectangle clip = a.getShape().getBounds();

				boolean bSelected = false;
				if((bSelectionActive || bSelDragged) && a.isMessage()){
					if(type == 16){
						V2CResItem item = a.getResItem();
						int nres = item.getResIndex();
						int nres0 = cpSelStart.iRes;
						int nres1 = cpSelEnd.iRes;
						// Res strictly between the selection ends are wholly selected; at an end
						// the segment's character index is compared, with the start inclusive and
						// the end exclusive.
						if(nres > nres0 && nres < nres1){
							bSelected = true;
						}else if(nres == nres0 || nres == nres1){
							int istyle = getResStyle(item).getMessageCharIndex(item, vtiThreadItem);
							int isegmentstart = s.getSegmentStartIndex();
							bSelected = (nres != nres0 || isegmentstart + istyle >= cpSelStart.iChar)
								&& (nres != nres1 || isegmentstart + istyle < cpSelEnd.iChar);
						}
					}
				}

				{
					// Painting must happen on the event dispatch thread, so other callers queue
					// the redraw.
					if(EventQueue.isDispatchThread()){
						redrawThumbnail(clip, s, bSelected);
					}else{
						EventQueue.invokeLater(new ThumbnailUpdater(clip, s, bSelected));
					}
				}
				bMatch = true;
			}
		}

		// Nested popups are updated recursively; any match there counts as a match.
		if(vppChild instanceof V2CAbstractThreadPanel){
			V2CAbstractThreadPanel vtp = (V2CAbstractThreadPanel)vppChild;
			if(vtp.imageThumbnailUpdated(vis)) bMatch = true;
		}

		return bMatch;
	}

	/**
	 * Repaints only the one image whose shape bounds equal rectClip; it does nothing in mode 1.
	 */
	void redrawThumbnail(Rectangle rectClip, V2CTextSegment vts, boolean bSelected)
	{
		if(nMode == 1){
			return;
		}

		// Nothing is drawn when the shape lies outside the visible area.
		Rectangle rect1 = rectClip.intersection(getRealDrawingRect());
		if(rect1.width <= 0 || rect1.height <= 0){
			return;
		}

		V2CImageSet img = null;
		V2CTweetItem twItem = null;
		boolean bPrincipalImage = true;
		int n = alShapes.size();
		for(int j = 0; j < n; j++){
			ActiveShape a = alShapes.get(j);
			int type = a.getType();
			if(type != 536870912
			&& type != 16
			&& type != 16777216
			&& type != 4194304
			&& type != 131072
			) continue;

			if(a.getTextSegment() == vts){
				// Only the shape whose bounds equal the clip is redrawn, even if the same segment
				// has other shapes.
				if(!rectClip.equals(a.getShape())) continue;

				int subtype = vts.getSubType();
				if(type == 536870912){
					if(subtype == 0){
						V2CSSSPTextSegment vtssp = (V2CSSSPTextSegment)vts;
						img = vtssp.getImage(nDrawTime);
					}else if(subtype == 1){
						V2CAvatarTextSegment avatar = (V2CAvatarTextSegment)vts;
						img = avatar.getImage();
					}
				}else
				if(type == 16777216){
					twItem = (V2CTweetItem)a.getResItem();
				}else
				if(type == 16){
					V2CThumbnailImageTextSegment tiseg = (V2CThumbnailImageTextSegment)vts;
					img = tiseg.getImage();
				}else
				if(type == 4194304){
					if(!(vts instanceof V2CInlineMsgImgTextSegment)) continue;
					bPrincipalImage = false;
					V2CInlineMsgImgTextSegment inseg = (V2CInlineMsgImgTextSegment)vts;
					img = inseg.getImageSet();
				}else
				if(type == 131072){
					if(subtype != 11 && subtype != 12) continue;
					V2CResItem item = a.getResItem();
					if(item != null){
						boolean bDup = subtype == 11;
						String id = bDup ? item.getIDForDupCheck2() : item.getAuxString();
						// IDs of 4 characters or fewer are never highlighted.
						if(id != null && id.length() > 4){
							V2CBoardItem b = vtiThreadItem.getBoardItem();
							V2CIDHighlightItem idItem = b.getIDHighlightColorItem(id, bDup);
							if(idItem != null){
								bPrincipalImage = false;
								img = idItem.getImage();
							}
						}
					}
				}

				break;
			}
		}

		if(img == null && twItem == null) return;

		Graphics2D g2d = (Graphics2D)getGraphics();
		if(g2d == null) return;  // なんでいきなりnull?
		g2d.setClip(rect1);
		AffineTransform g2dscale = null;

		if(nScale != 0){
			g2dscale = g2d.getTransform();
			double d = dScale;
			// Scales about the point (x+1, y+1), which stays fixed: with d = 0.5 and x = 99 the
			// translation is 50, and 100 maps to 50 + 50 = 100.
			AffineTransform at = new AffineTransform(d, 0, 0, d, (1d - d) * (rectClip.x + 1), (1d - d) * (rectClip.y + 1));
			g2d.transform(at);
		}
		if(img != null){
			if(bPrincipalImage){
				drawThumbnailImage(g2d, rectClip, img);
			}else{
				drawInlineMsgImg(g2d, rectClip, img);
			}
		}
		if(twItem != null){
			drawTwitterIcon(g2d, rectClip.x, rectClip.y, twItem);

			if(twItem.isFavorited()){
				// Converts the res position into view coordinates by subtracting the current
				// scroll value.
				int y = calcResPos(twItem.getResIndex()) - lastVerticalScrollBarValue;

				Shape clip = g2d.getClip();
				g2d.setClip(rectClip);
				g2d.drawImage(getFavoritedMark(), 2, y, null);
				g2d.setClip(clip);
			}
		}
		if(nScale != 0){
			g2d.setTransform(g2dscale);
		}

		// The overlay is filled after the transform is restored, so it covers the unscaled
		// rectangle.
		if(bSelected && !bGroupThumbnail){
			g2d.setColor(cSelectedImageColor);
			g2d.fill(rectClip);
		}
		g2d.dispose();
	}

	void checkThumbnailKey()
	{
		int n = vtrThreadRes.getNRes();
		for(int j = 0; j < n; j++){
			V2CResItem item = vtrThreadRes.getResItem(j);
			if(item == null) continue;

			V2CTextSegment[] converted = item.getMessages();
			int len = item.getMessageCount();
			for(int k = 0; k < len; k++){
				V2CTextSegment vts = converted[k];
				if(vts instanceof V2CLinkTextSegment){
					V2CLinkTextSegment lts = (V2CLinkTextSegment)vts;
					lts.checkThumbnailKey();
				}
			}
		}
	}

	/**
	 * Only edge mode records a position; otherwise only the flag changes and restoreViewPosition2
	 * does nothing.
	 */
	void rememberViewPosition2(boolean bEdge)
	{
		bCurrentEdge2 = bEdge;

		ArrayList<ActiveShape> alShapes = this.alShapes;

		Rectangle rect = getRealDrawingRect();
		ActiveShape aNearestShape = null;

		if(bEdge){
			int y = rect.y + rect.height;
			int ii = alShapes.size();
			// Scans backward for the last res shape whose top is above the bottom edge.
			while(--ii >= 0){
				ActiveShape a = alShapes.get(ii);
				if(a.getResItem() == null) continue;

				Shape r = a.getShape();
				if(r instanceof Rectangle2D){
					int top = (int)((Rectangle2D)r).getY();
					if(top < y){
						aNearestShape = a;
						iCurrentOffset2 = y - top;
						break;
					}
				}
			}
			if(aNearestShape == null){
				iCurrentRes2 = -1;
				return;
			}

			V2CResItem r1 = aNearestShape.getResItem();
			iCurrentRes2 = r1.getResIndex();

			if(!aNearestShape.isMessage()){
				iCurrentLine2 = 0;
			}else{
				int offset = aNearestShape.getTextSegment().getSegmentStartIndex();
				String s1 = r1.toString();
				int line = 1;
				// Counts newlines before the segment start; the header line counts as 1 unless
				// one-line mode is on.
				if(bOneLineMode) line--;
				int iCR = 0;
				// 改行文字を数えて行番号を求める
				while((iCR = s1.indexOf('\n', iCR)) >= 0 && iCR < offset){
					line++;
					// Without this step indexOf would find the same newline again and never
					// advance.
					iCR++;  // Lfの次のindexからサーチを再開。
				}
				iCurrentLine2 = line;
			}
		}
	}

	void restoreViewPosition2()
	{
		// An index that is unset or no longer in range leaves the view unchanged.
		if(iCurrentRes2 < 0 || iCurrentRes2 >= vtrThreadRes.getNRes()) return;

		if(bCurrentEdge2){
			// Rebuilds the offset from line count and pixel offset, then measures it from the
			// bottom edge.
			int pos = iCurrentLine2 * lineHeight  + iCurrentOffset2;

			if(bCurrentEdge2){
				Rectangle rect = getRealDrawingRect();
				pos -= rect.height + rect.y;
			}
			int v = calcDispPos(iCurrentRes2, pos);

			vpDispPos.setPosition(iCurrentRes2, -pos);
			setLastVerticalScrollBarValue(v);
		}

	}

	ActiveShape getActiveShapeAt(Point pt)
	{
		// When shapes overlap, the first in list order wins.
		if(pt == null) return null;

		ArrayList<ActiveShape> alShapes = this.alShapes;
		for(int ii = 0; ii < alShapes.size(); ii++){
			ActiveShape ashp = alShapes.get(ii);
			Shape shp = ashp.getShape();
			if(shp != null && shp.contains(pt)) return ashp;
		}
		return null;
	}

	V2CResItem getResItemAt(int y)
	{
		int[] rinfo = getResInfoAt(y);
		V2CResItem item = (rinfo != null) ? vtrThreadRes.getResItem(rinfo[0]) : null;
		return item;
	}

	/**
	 * @return null or int[ res-index, yoffset ]
	 */
	int[] getResInfoAt(int y)
	{
		// Converts the screen y into unscaled content coordinates.
		if(nScale != 0){
			y /= dScale;
		}
		// y becomes a negative distance; the loop adds res heights until the sum turns positive.
		// E.g. margin 10, scroll 100, y 50, no headers: n = -140, and heights 60, 60, 60 give -80,
		// -20, 40, so the hit is the third res at offset 40.
		y = getTopMargin() - jsbVertical.getValue() - y;

		int newmarkpos = vtrThreadRes.getNewMarkPos();

		boolean bNewMark = nNewMarkHeight > 0;
		int iBookMark = this.iBookMark;
		boolean bBookMark = nBookMarkHeight > 0 && iBookMark >= 0;
		boolean bPopup = this.bPopup;

		boolean bNewmarkEntered = true;
		boolean bBookmarkEntered = true;
		boolean bNewSort = getShowFromNewest();

		int len = nDisplayIndex;
		if(len <= 0) return null;

		int[] lres = nlDisplayIndex;
		int[] nlines = nlNLines;

		if(bNewMark) bNewmarkEntered = false;
		if(bBookMark) bBookmarkEntered = false;

		int n = y + nHeaderExHeight + nHeaderHeight;
		int k = 0;
		while(k < len){
			// new mark height added in this step; removed again if the hit is in this res
			int nnewmarkadd = 0;
			// The new mark belongs above the next res once it crosses newmarkpos; the direction
			// depends on newest-first order.
			if(k + 1 < len){
				int i = lres[k + 1];
				if(!bNewmarkEntered
				&& (bNewSort ? (i < newmarkpos) : (i >= newmarkpos))){
					bNewmarkEntered = true;
					nnewmarkadd = nNewMarkHeight;
					n += nnewmarkadd;
				}
			}

			if(!bBookmarkEntered
			&& lres[k] >= iBookMark){
				bBookmarkEntered = true;
				n += nBookMarkHeight;
			}
			// Popups index line counts by display position, other panels by res number.
			int i = bPopup ? k : lres[k];
			i = nlines[i];
			// Negative line counts are heights stored with their sign flipped, so the absolute
			// value is used.
			n += (i >= 0) ? i : -i;
			if(n > 0){
				n -= nnewmarkadd;
				break;
			}
			k++;
		}

		// A y past all res falls into the write preview, whose line count sits at index nres.
		if(n <= 0 && bDrawWritePreview){
			int nres = vtrThreadRes.getNRes();
			int i = nlines[nres];  // プレビューのDAT行数を加算
			i = (i >= 0) ? i : -i;
			return new int[]{ nres, n + i };
		}
		// A y past the end is clamped to the last displayed res.
		return new int[]{ lres[Math.min(k, len - 1)], n };
	}

	void rememberViewPosition()
	{
		rememberViewPosition(vpCurrentPos);
	}

	void rememberViewPosition(ViewPosition vp)
	{
		vp.setPosition(vpDispPos);
	}

	void saveViewPosition()
	{
		ViewPosition vp = vpDispPos;
		vtiThreadItem.setViewPos(vp.iRes, vp.iResOffset);
	}

	/**
	 * Sums the heights of res displayed before nres; if nres is not found, falls back to the last
	 * displayed res.
	 */
	void rememberResPosition(int nres)
	{
		int pos = getTopMargin() - jsbVertical.getValue();

		boolean bNewSort = getShowFromNewest();
		int len = nDisplayIndex;
		int[] lres = nlDisplayIndex;
		int[] nlines = nlNLines;

		int k = 0;
		while(k < len){
			int i = lres[k];
			if(bNewSort ? i <= nres : i >= nres) break;

			pos += nlines[i];

			k++;
		}

		if(k == len){
			k--;
			pos -= nlines[lres[k]];
		}
		if(nBookMarkHeight > 0
		&& iBookMark >= 0 && nres > iBookMark){
			pos += nBookMarkHeight;
		}
		if(bDrawNewMark
		&& (bNewSort ? nres <= vtrThreadRes.getNewMarkPos() : nres >= vtrThreadRes.getNewMarkPos())){
			pos += nNewMarkHeight;
		}
		vpCurrentPos.setPosition(nres, pos);
	}

	/**
	 * Returns a display position, not a res number; it is clamped to the last entry.
	 */
	int getBottomResIndex()
	{
		int i = jsbVertical.getValue() + jsbVertical.getVisibleAmount();
		int k = 0;
		int n = getTopMargin();
		n -= i;
		int l = nDisplayIndex;
		int[] lres = nlDisplayIndex;
		int[] nlines = nlNLines;
		boolean bPopup = this.bPopup;
		// Stops at the first res whose bottom reaches within one pixel of the visible bottom.
		while(k < l && n <= 1){
			i = bPopup ? k : lres[k];
			i = nlines[i];
			n += (i >= 0) ? i : -i;
			k++;
		}
		if(k == l) k--;
		return k;
	}

	void returnToJumpPosition()
	{
		if(vpCurrentPos0.isDefined()) goToPosition(vpCurrentPos0);
	}

    void markViewPosition() {
        if (checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).markViewPosition();
            return;
        }
        if (nMode != 0) {
            return;
        }
        rememberViewPosition(vpMarkPos);
    }

    void goToMark() {
        if (checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToMark();
            return;
        }
        if (vpMarkPos.isDefined()) {
            goToPosition(vpMarkPos);
        }
    }

    void goToBookMark() {
        if (checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToMark();
            return;
        }
        if (iBookMark >= 0) {
            goToResNumber(iBookMark, 0);
        }
    }

    void goToInputResNum() {
        if (checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToInputResNum();
            return;
        }

        if (nMode != 0) {
            return;
        }

        JLabel jlMsg = new JLabel("ジャンプするレス番号を入力：");

        String sReply =
            JOptionPane.showInputDialog(
                V2CMain.v2cMain,
                jlMsg,
                "レス番号入力",
                JOptionPane.PLAIN_MESSAGE
            );

        // A cancelled dialog returns null, and an empty reply is ignored.
        if (sReply == null || sReply.length() == 0) {
            return;
        }

        // Non-numeric input leaves 0, which the check below ignores. The user types a 1-based
        // number, so 5 jumps to index 4.
        int nNumber = 0;
        try {
            nNumber = Integer.parseInt(sReply);
        } catch (NumberFormatException e) {
        }

        if (nNumber > 0) {
            goToResNumber(nNumber - 1);
        }
    }


    /**
     * Mode 0 records the value and repaints, mode 2 moves the scroll bar itself, and any other
     * mode ignores the call.
     */
    void setLastVerticalScrollBarValue(int value) {
        if (nMode == 0) {
            lastVerticalScrollBarValue = value;
            if (bPopup || reallyDrawDirect()) {
                bImageChanged = true;
            } else {
                bBLTRequest = true;
            }
            repaintDrawingArea();
        } else if (nMode == 2) {
            jsbVertical.setValue(value);
        }
    }


    void goToResNumberLater(final int iResNumber, final int nLines) {
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    goToResNumber(iResNumber, nLines);
                }
            });
    }


    /**
     * Positive counts scroll down and negative counts scroll up; zero does nothing. The move runs
     * later on the event thread.
     */
    void unitMoveLater(final float nLines) {
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    if (nLines > 0) {
                        unitDown(nLines);
                    } else if (nLines < 0) {
                        unitUp(-nLines);
                    }
                }
            });
    }

    
    void goToPosition(ViewPosition vpPosition) {
        // The stored offset is negated again, so a position saved by rememberViewPosition() comes
        // back unchanged.
        goToResNumber(vpPosition.iRes, -vpPosition.iResOffset);
    }


    void goForwardToPosition(ViewPosition vpPosition) {
        goForwardToResNumber(vpPosition.iRes, -vpPosition.iResOffset);
    }


    void jumpToResNumber(int iResNumber) { // オフセット0
        // bLocal is false, so a popup hands this jump to its parent view instead of scrolling
        // itself.
        goToResNumber(iResNumber, 0, true, false, false);
    }


    void goToResNumber(int iResNumber) { // オフセット0
        goToResNumber(iResNumber, 0, true, false, true);
    }


    void goToResNumber(int iResNumber, int iOffset) {
        goToResNumber(iResNumber, iOffset, true, false, true);
    }


    void goForwardToResNumber(int iResNumber, int iOffset) { // 対象が現在位置より前の場合は実行しない
        goToResNumber(iResNumber, iOffset, true, true, true);
    }


    void goToResNumber(int iResNumber, boolean bRepaint) { // オフセット 0
        goToResNumber(iResNumber, 0, bRepaint, false, true);
    }

    
    /**
     * A popup handing off to its parent passes only the number and repaint flag, so the offset and
     * the forward check are dropped.
     */
    void goToResNumber(int iResNumber, int iOffset, boolean bRepaint, boolean bForward, boolean bLocal) {
        if (!bLocal && bPopup) {
            vtpThreadParent.goToResNumber(iResNumber, bRepaint);
            return;
        }

        if (nMode != 0) {
            return;
        }

        if (!checkBeforeScroll()) {
            return;
        }

        // Indexes past the last response are ignored, so no position is ever stored for them.
        if (iResNumber >= vtrThreadRes.getNRes()) {
            return;
        }

        int nDisplayLine = calcDispPos(iResNumber, iOffset);

        // 対象が現在位置より前の場合は実行しない
        if (bForward) {
            if (getShowFromNewest()) {
                if (nDisplayLine > lastVerticalScrollBarValue) {
                    return;
                }
            } else {
                if (nDisplayLine < lastVerticalScrollBarValue) {
                    return;
                }
            }
        }

        // The position before the jump is saved so it can be restored later.
        rememberViewPosition(vpCurrentPos0);

        vpDispPos.setPosition(iResNumber, -iOffset);

        lastVerticalScrollBarValue = nDisplayLine;

        if (bRepaint) {
            if (bPopup || reallyDrawDirect()) {
                bImageChanged = true;
            } else {
                bBLTRequest = true;
            }
            repaintDrawingArea();
        }
    }

	void goToTopOfNewRes(boolean forwarded) {
		if (!forwarded && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).goToTopOfNewRes(false);
			return;
		}

		boolean descending = getShowFromNewest();

		int nRes = vtrThreadRes.getNRes();
		int iOffsetNew = vtrThreadRes.getNewMarkPos();

		// A mark at or past the response count means there are no new responses, so the view goes
		// to the newest end instead.
		if (iOffsetNew < nRes) {
			if (descending) {
				// When newest is first, the view lands on the response before the mark, moved back
				// by one visible page. Index 0 is the lowest allowed.
				goToResNumber(Math.max(iOffsetNew - 1, 0), -jsbVertical.getVisibleAmount());
			} else {
				goToResNumber(iOffsetNew, -nNewMarkHeight);
			}
			selectResAfter(iOffsetNew);
		} else {
			if (descending) {
				goToPageTop(false);
			} else {
				goToPageBottom(false);
			}
		}
	}

	void goToPreviousRes(boolean forwarded) {
		if (!forwarded && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).goToPreviousRes(false);
			return;
		}

		if (nMode != 0) {
			return;
		}

		if (!checkBeforeScroll()) {
			return;
		}

		V2CThreadRes _vtrThreadRes = vtrThreadRes;
		ViewPosition _vpDispPos = vpDispPos;
		int iRes = _vpDispPos.iRes;
		boolean bPopupLocal = bPopup;
		boolean descending = getShowFromNewest();
		int _nDisplayIndex = nDisplayIndex;
		int[] _nlDisplayIndex = nlDisplayIndex;
		boolean _bShowNGRes = bShowNGRes;
		// At the very top there is nowhere to scroll, so only the selection moves to the previous
		// visible response.
		if (lastVerticalScrollBarValue == 0) {
			int _iSelectedResIndex = iSelectedResIndex;
			for (int i = _nDisplayIndex - 1; i >= 0; --i) {
				int k = _nlDisplayIndex[i];
				V2CResItem resItem = _vtrThreadRes.getResItem(k);

				// With NG responses shown, only missing items are skipped; otherwise hidden NG
				// responses are skipped.
				if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
					continue;
				}

				if (descending ? k <= _iSelectedResIndex : k >= _iSelectedResIndex) {
					continue;
				}
				iSelectedResIndex = k;
				if (bShowSelRes) {
					forceRepaint();
				}
				break;
			}
			return;
		}
		// Holds the last visible response before the current one. -1 means there is none, and the
		// view goes to the list top.
		int nBefore = -1;
		for (int i = 0; i < _nDisplayIndex; ++i) {
			int k = _nlDisplayIndex[i];
			V2CResItem resItem = _vtrThreadRes.getResItem(k);

			if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
				continue;
			}

			if (descending ? k > iRes : k < iRes) {
				nBefore = k;
				continue;
			}

			// 表示位置がレスの途中でなければ一つ前のレスへ
			int iTarget = _vpDispPos.iResOffset >= 0 ? nBefore : k;
			if (nSmoothScrollStep > 0) {
				requestSmoothScroll((iTarget >= 0 ? calcDispPos(iTarget, 0) : 0) - jsbVertical.getValue());
			} else {
				int nDisplayLine;
				if (iTarget >= 0) {
					nDisplayLine = calcDispPos(iTarget, 0);
					_vpDispPos.setPosition(iTarget, 0);
				} else {
					nDisplayLine = 0;
					// A large positive offset pins the position to the top of the first response.
					_vpDispPos.setPosition(0, 10000);
				}
				setLastVerticalScrollBarValue(nDisplayLine);
			}
			iSelectedResIndex = iTarget;
			return;
		}
	}

	void goToNextRes(boolean forwarded) {
		if (!forwarded && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).goToNextRes(false);
			return;
		}

		if (nMode != 0) {
			return;
		}

		V2CThreadRes _vtrThreadRes = vtrThreadRes;
		ViewPosition _vpDispPos = vpDispPos;
		int iRes = _vpDispPos.iRes;
		boolean bPopupLocal = bPopup;
		boolean descending = getShowFromNewest();
		int _nDisplayIndex = nDisplayIndex;
		int[] _nlDisplayIndex = nlDisplayIndex;
		boolean _bShowNGRes = bShowNGRes;

		// Snapshot of the field; setLastVerticalScrollBarValue() below changes the field, not this
		// copy.
		int lastVerticalScrollBarValue = this.lastVerticalScrollBarValue;

		// At the bottom there is nowhere to scroll, so only the selection moves to the next
		// visible response.
		if (lastVerticalScrollBarValue >= jsbVertical.getMaximum() - jsbVertical.getVisibleAmount()) {
			int _iSelectedResIndex = iSelectedResIndex;
			for (int i = 0; i < _nDisplayIndex; ++i) {
				int k = _nlDisplayIndex[i];
				V2CResItem resItem = _vtrThreadRes.getResItem(k);

				if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
					continue;
				}
				if (descending ? k >= _iSelectedResIndex : k <= _iSelectedResIndex) {
					continue;
				}
				iSelectedResIndex = k;
				if (bShowSelRes) {
					forceRepaint();
				}
				break;
			}
			return;
		}

		if (!checkBeforeScroll()) {
			return;
		}

		boolean isPassed = false;

		for (int i = 0; i < _nDisplayIndex; ++i) {
			int k = _nlDisplayIndex[i];
			V2CResItem resItem = _vtrThreadRes.getResItem(k);
			if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
				continue;
			}
			// The response after the current one is the target. A move is capped at one block
			// increment; for example, delta 900 with block 300 scrolls 300.
			if (isPassed) {
				int nDisplayLine = calcDispPos(k, 0);
				int nDelta = nDisplayLine - lastVerticalScrollBarValue;
				int nBlock = jsbVertical.getBlockIncrement();
				boolean shouldFocus = true;
				if (nSmoothScrollStep > 0) {
					requestSmoothScroll(Math.min(nDelta, nBlock));
				} else {
					if (nDelta <= nBlock) {
						nDisplayLine = lastVerticalScrollBarValue + nDelta;
						_vpDispPos.setPosition(k, 0);
					} else {
						// The target is still off screen after one block, so the selection stays
						// and the offset moves further into the current response.
						shouldFocus = false;
						nDisplayLine = lastVerticalScrollBarValue + nBlock;
						_vpDispPos.iResOffset -= nBlock;
					}
					setLastVerticalScrollBarValue(nDisplayLine);
				}
				if (shouldFocus) {
					iSelectedResIndex = k;
				}
				return;
			}
			if (descending ? k > iRes : k < iRes) {
				continue;
			}
			// A positive offset means the view has not reached the start of the current response,
			// so it first snaps to that start.
			if (_vpDispPos.iResOffset > 0) {
				int nDisplayLine = calcDispPos(k, 0);
				_vpDispPos.setPosition(k, 0);
				setLastVerticalScrollBarValue(nDisplayLine);
				iSelectedResIndex = k;
				return;
			}
			isPassed = true;
		}
		// No visible response follows the current one.
		pageDown();
	}

	void goToNextResB(boolean forwarded) {
		if (!forwarded && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).goToNextResB(false);
			return;
		}

		if (nMode != 0) {
			return;
		}

		// Visible text height: the drawing area minus the top status bar and the bottom margin.
		int nAreaHeight = getDrawingRect().height - nTopBarHeight - nBottomBarHeight;

		V2CThreadRes _vtrThreadRes = vtrThreadRes;
		ViewPosition _vpDispPos = vpDispPos;
		ViewPosition _vpDispPos2 = vpDispPos2;
		int iRes2 = _vpDispPos2.iRes;
		boolean bPopupLocal = bPopup;
		boolean descending = getShowFromNewest();
		int _nDisplayIndex = nDisplayIndex;
		int[] _nlDisplayIndex = nlDisplayIndex;
		boolean _bShowNGRes = bShowNGRes;
		int lastVerticalScrollBarValue = this.lastVerticalScrollBarValue;

		if (lastVerticalScrollBarValue >= jsbVertical.getMaximum() - jsbVertical.getVisibleAmount()) {
			int iThreadItemListSize = _nDisplayIndex;
			int _iSelectedResIndex = iSelectedResIndex;
			for (int i = 0; i < iThreadItemListSize; ++i) {
				int k = _nlDisplayIndex[i];
				V2CResItem resItem = _vtrThreadRes.getResItem(k);

				if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
					continue;
				}
				if (descending ? k >= _iSelectedResIndex : k <= _iSelectedResIndex) {
					continue;
				}
				iSelectedResIndex = k;
				if (bShowSelRes) {
					forceRepaint();
				}
				break;
			}
			return;
		}

		if (!checkBeforeScroll()) {
			return;
		}

		int[] _nlNLines = nlNLines;

		boolean isPassed = false;
		int nPrev = -1;
		int nDelta = Integer.MAX_VALUE;
		int nPrevNLines = 0;

		for (int i = 0; i < _nDisplayIndex; ++i) {
			int k = _nlDisplayIndex[i];
			V2CResItem resItem = _vtrThreadRes.getResItem(k);

			if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
				continue;
			}

			if (isPassed) {
				int nDisplayLine = calcDispPos(k, -nAreaHeight);
				nDelta = nDisplayLine - lastVerticalScrollBarValue;
				iSelectedResIndex = nPrev;
				break;
			} else {
				if (descending ? k > iRes2 : k < iRes2) {
					continue;
				}
				if (_vpDispPos2.iResOffset > 0) {
					if (i == 0) {
						k = 0;
					}
					int nDisplayLine = calcDispPos(k, -nAreaHeight);
					nDelta = nDisplayLine - lastVerticalScrollBarValue;
					iSelectedResIndex = k;
					break;
				}
				// nlNLines is indexed by display slot in a popup and by response number otherwise.
				// Negative counts are taken as their magnitude.
				nPrevNLines = _nlNLines[bPopupLocal ? i : k];
				if (nPrevNLines < 0) {
					nPrevNLines *= -1;
				}
				nPrev = k;
				isPassed = true;
			}
		}
		// No next response was found, so the scroll falls back to the line count of the last
		// response passed. A count of 0 means nothing to scroll.
		if (nDelta == Integer.MAX_VALUE) {
			if (isPassed) {
				if (nPrevNLines == 0) {
					return;
				}
				nDelta = nPrevNLines;
			} else {
				return;
			}
		}
		// Never scroll more than one visible area. For example, a delta of 650 with a height of
		// 400 becomes 400.
		if (nDelta > nAreaHeight) {
			nDelta = nAreaHeight;
		}

		// After clamping to the scroll bar range, only a positive remaining delta starts a scroll.
		// For example, 1000+400 clamped to 1300 scrolls 300.
		int nNewPos = checkVSBRange(lastVerticalScrollBarValue + nDelta);

		nDelta = nNewPos - lastVerticalScrollBarValue;

		if (nDelta > 0) {
			startScroll(nNewPos - nDelta, nNewPos);
		}
	}

    V2CResItem getSelectedRes() {
        return vtrThreadRes.getResItem(iSelectedResIndex);
    }

    /**
     * Selects the first visible response in display order whose number is iResNumber or more. It
     * repaints only when the selection changes.
     */
    void selectResAfter(int iResNumber) {

        V2CThreadRes _vtrThreadRes = vtrThreadRes;
        boolean bPopupLocal = bPopup;
        boolean _bShowRoute = getShowFromNewest();
        int[] _nlDisplayIndex = nlDisplayIndex;
        boolean _bShowNGRes = bShowNGRes;
        int _iSelectedResIndex = iSelectedResIndex;

        for (int i = 0; i < nDisplayIndex; i++) {
            int k = _nlDisplayIndex[i];
            if (k < iResNumber) {
                continue;
            }

            V2CResItem resItem = _vtrThreadRes.getResItem(k);

            if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
                continue;
            }

            if (k != _iSelectedResIndex) {
                iSelectedResIndex = k;
                if (bShowSelRes) {
                    forceRepaint();
                }
            }
            break;
        }
    }

    void selectNextRes(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).selectNextRes(forwarded);
            return;
        }

        if (nMode != 0) {
            return;
        }

        int _iSelectedResIndex = iSelectedResIndex;

        if (_iSelectedResIndex < 0) { // これにより選択なしを表す -1も安全に扱える
            _iSelectedResIndex = vpDispPos.iRes;
            if (_iSelectedResIndex < 0) {
                return;
            }
        }

        V2CThreadRes _vtrThreadRes = vtrThreadRes;
        boolean bPopupLocal = bPopup;
        boolean descending = getShowFromNewest();
        int _nDisplayIndex = nDisplayIndex;
        int[] _nlDisplayIndex = nlDisplayIndex;
        boolean _bShowNGRes = bShowNGRes;

        for (int i = 0; i < _nDisplayIndex; ++i) {
            int k = _nlDisplayIndex[i];

            V2CResItem resItem = _vtrThreadRes.getResItem(k);

            if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
                continue;
            }

            // When newest is first, the next response in display order has a lower number.
            if (descending ? k < _iSelectedResIndex : k > _iSelectedResIndex) {
                iSelectedResIndex = k;
                goToResNumber(k);
                if (bShowSelRes) {
                    forceRepaint();
                }
                return;
            }
        }
    }

    void selectPrevRes(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).selectPrevRes(forwarded);
            return;
        }

        if (nMode != 0) {
            return;
        }

        int _iSelectedResIndex = iSelectedResIndex;

        if (_iSelectedResIndex < 0) { // これにより選択なしを表す -1も安全に扱える
            _iSelectedResIndex = vpDispPos.iRes;
            if (_iSelectedResIndex < 0) {
                return;
            }
        }

        V2CThreadRes _vtrThreadRes = vtrThreadRes;
        boolean bPopupLocal = bPopup;
        boolean _bShowNewAtBottom = getShowFromNewest();
        int _nDisplayIndex = nDisplayIndex;
        int[] _nlDisplayIndex = nlDisplayIndex;
        boolean _bShowNGRes = bShowNGRes;

        // Walks the display order backward, so the nearest earlier visible response wins.
        for (int i = _nDisplayIndex - 1; i >= 0; --i) {
            int k = _nlDisplayIndex[i];

            V2CResItem resItem = _vtrThreadRes.getResItem(k);

            if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
                continue;
            }

            if (_bShowNewAtBottom ? k > _iSelectedResIndex : k < _iSelectedResIndex) {
                iSelectedResIndex = k;

                goToResNumber(k);
                if (bShowSelRes) {
                    forceRepaint();
                }
                return;
            }
        }
    }

    void goToPageTop(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToPageTop(false);
            return;
        }

        // The selection is updated even when checkBeforeScroll() then blocks the scroll.
        if (isNormalMode()) {
            selectResAfter(0);
        }

        if (!checkBeforeScroll()) {
            return;
        }
        rememberViewPosition(vpCurrentPos0);

        if (getShowFromNewest()) {
            // The top of the page is the newest response when newest is shown first. The positive
            // offset keeps the view at that response's start.
            vpDispPos.setPosition(vtrThreadRes.getNRes() - 1, 1000);
        } else {
            vpDispPos.setPosition(0, 1000);
        }
        setLastVerticalScrollBarValue(0);
    }


	private void selectLastRes() {
		if (!isNormalMode()) {
			return;
		}

		V2CThreadRes _vtrThreadRes = vtrThreadRes;
		boolean bPopupLocal = bPopup;
		boolean _bShowNewAtBottom = getShowFromNewest();
		int[] _nlDisplayIndex = nlDisplayIndex;
		boolean _bShowNGRes = bShowNGRes;
		int _iSelectedResIndex = iSelectedResIndex;

		for (int i = nDisplayIndex - 1; i >= 0; --i) {
			int k = _nlDisplayIndex[i];

			V2CResItem resItem = _vtrThreadRes.getResItem(k);

			if (_bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopupLocal)) {
				continue;
			}

			if (k != _iSelectedResIndex) {
				iSelectedResIndex = k;
				if (bShowSelRes) {
					forceRepaint();
				}
			}
			return;
		}

	}

    void goToPageBottom(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).goToPageBottom(false);
            return;
        }

        selectLastRes();

        if (!checkBeforeScroll()) {
            return;
        }
        rememberViewPosition(vpCurrentPos0);

        if (getShowFromNewest()) {
            // A large negative offset pins the position to the end of the bottom response.
            vpDispPos.setPosition(0, -10000);
        } else {
            vpDispPos.setPosition(vtrThreadRes.getNRes() - 1, -10000);
        }

        // The largest value the scroll bar accepts is its maximum minus the visible amount.
        setLastVerticalScrollBarValue(jsbVertical.getMaximum() - jsbVertical.getVisibleAmount());
    }

    void pageUp() {
        // This overload passes true, so it never forwards to a popup child.
        pageUp(true);
    }

    void pageUp(boolean forwarded) {
        if (!forwarded && checkKeyForwarding()) {
            ((V2CThreadPopup) vppChild).pageUp(false);
            return;
        }

        JScrollBar scrollbarV = jsbVertical;
        int nOld = scrollbarV.getValue();

        // Already at the top, so only the first visible response is selected.
        if (nOld == 0) {
            if (isNormalMode()) {
                selectResAfter(0);
            }
            return;
        }

        if (!checkBeforeScroll()) {
            return;
        }

        int nUpper = nOld - scrollbarV.getBlockIncrement();

        if (nUpper < 0) {
            nUpper = 0;
        }

        startScroll(nOld, nUpper);
    }


    void unitUp(float nLines) {
        unitUp(nLines, true);
    }

    void unitUp(boolean forwarded) {
        unitUp(1.0F, forwarded);
    }

	// Routines for listener
	public void mouseWheelMoved(MouseWheelEvent evt) {
		// Any wheel move stops auto scroll unless its speed is fixed. With a fixed speed, the
		// wheel adjusts the speed below instead.
		if(bAutoScrolling && !bFixASSpeed) {
			stopAutoScroll(false);
		}
		V2CGestureMap gm = getGestureMap();
		if(gm.mouseWheelMoved(evt))
			return;
		if(nMode == 1) {
			vtgThreadGraph.mouseWheelMoved(evt);
			return;
		}
		// Every modified wheel event is dropped, so it never scrolls the thread.
		if(evt.getModifiers() != 0) { // Ctrl とか ignore
			return;
		}
		if(bAutoScrolling && bFixASSpeed) {
			int r = evt.getWheelRotation();
			if(r > 0) {
				// Each wheel event changes the speed by exactly 1, whatever its rotation amount.
				nYSpeedOffset += 1;
			} else if(r < 0) {
				nYSpeedOffset -= 1;
			}
			return;
		}
		switch(evt.getScrollType()) {
		case MouseWheelEvent.WHEEL_UNIT_SCROLL:
			{
				int ree = evt.getUnitsToScroll();
				if(V2CApp.isMacintosh()) {
					// 加速をある程度抑える
					if(ree > 0) {
						// Integer division damps the step while keeping at least one unit. A value
						// of 7 becomes 2, and 2 becomes 1.
						ree = Math.max(ree / 3, 1);
					} else if(ree < 0) {
						ree = Math.min(ree / 3, -1);
					}
				}
				if(ree > 0) {
					unitDown(ree * fVWheelScrollFactor);
				} else if(ree < 0) {
					unitUp(-ree * fVWheelScrollFactor);
				}
			}
			break;
		case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
			int x = evt.getWheelRotation();
			if(x > 0) {
				pageDown();
			} else if(x < 0) {
				pageUp();
			}
			break;
		}
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent evt) {
		Object o = evt.getSource();
		int newPos = evt.getValue();
		if(o == jsbVertical) {
			// Programmatic setValue calls made inside setVerticalScrollBar arrive here too; this
			// guard keeps them from shifting iResOffset a second time.
			if(bSettingVSB) {
				return;
			}
			int moved = newPos - lastVerticalScrollBarValue;
			if(moved != 0) {
				lastVerticalScrollBarValue = newPos;
				// The offset moves opposite to the bar. Dragging from 100 to 130 gives moved 30,
				// so iResOffset drops by 30.
				vpDispPos.iResOffset -= moved;
				if(bPopup || reallyDrawDirect()) { // スレポップアップ時は BLT に拘らない
					bImageChanged = true;
				} else {
					bBLTRequest = true;
				}
				repaintDrawingArea();
			}
		} else if(o == jsbHorizontal) {
			if(newPos != lastHorizontalScrollBarValue) {
				lastHorizontalScrollBarValue = newPos;
				bImageChanged = true;
				repaintDrawingArea();
			}
		}
	}
	
	
	// スクロールバー関係
	void hideScrollBar() {
		jsbVertical.setVisible(false);
		jsbHorizontal.setVisible(false);
		bVSBShown = false;
		bHSBShown = false;
	}
	void resizeScrollBar() {
		int nWidth = getWidth();
		int w = nWidth;
		int h = nThreadDisplayHeight;
		// The bars use nScrollBarWidth unless the panel is narrower than twice that, in which case
		// they take half. With width 16 and a 20px panel, the bar is 10.
		if(w > nScrollBarWidth * 2) { // パネルが余りに小さいときだけ対策
			w = nScrollBarWidth;
		} else {
			w /= 2;
		}
		if(h > nScrollBarWidth * 2) {
			h = nScrollBarWidth;
		} else {
			h /= 2;
		}
		jsbVertical.setSize(w, nThreadDisplayHeight);
		setVerticalScrollBar();
		// While the vertical bar is shown, the horizontal bar stops short of it.
		jsbHorizontal.setSize(bVSBShown ? nWidth - w : nWidth, h);
		setHorizontalScrollBar();
	}
	void setVerticalScrollBar() {
		setVerticalScrollBar(nMode == 0 ? getDrawingRect().height : getRealDrawingRect().height);
	}
	void setVerticalScrollBar(int nDrawingHeight) {
		// Heights of 2 or less are skipped, which leaves the bar as it was.
		if(nDrawingHeight <= 2) {
			return;
		}
		// Must stay set until the end of this method so that the setValue calls below do not move
		// iResOffset through the adjustment listener.
		bSettingVSB = true;
		getInsets();
		JScrollBar jsb = jsbVertical;
		// Mode 2 sizes the bar by the gallery height; every other mode uses the thread content
		// height.
		int nCont = nMode != 2 ? nContentHeight : nGalleryHeight;
		if(nCont > nDrawingHeight) {
			if(nCont != jsb.getMaximum()) {
				jsb.setMaximum(nCont);
			}
			if(nDrawingHeight != jsb.getVisibleAmount()) {
				if(jsb.getValue() > nContentHeight - nDrawingHeight) { // 大きさを変えたときにずれる分
					jsb.setValue(Math.max(nContentHeight - nDrawingHeight, 0));
				}
				jsb.setVisibleAmount(nDrawingHeight);
			}
			int shift = nCont - nDrawingHeight;
			if(lastVerticalScrollBarValue > shift) {
				lastVerticalScrollBarValue = shift;
			}
			int inc = lineHeight;
			if(inc != jsb.getUnitIncrement()) {
				jsb.setUnitIncrement(inc);
			}
			// The block step is two lines less than a screen, and never less than one line. With
			// height 400 and lineHeight 20 it is 360.
			inc = Math.max(nDrawingHeight - 2 * lineHeight, lineHeight);
			if(inc != jsb.getBlockIncrement()) {
				jsb.setBlockIncrement(inc);
			}
			int x = getWidth() - jsb.getWidth();
			if(x != jsb.getLocation().x) {
				jsb.setLocation(x, 0);
			}
			// The bar is never made visible in mode 1.
			if(!bVSBShown && nMode != 1) {
				jsb.setVisible(true);
				jsb.repaint();
				bVSBShown = true;
				rDrawingArea = null;
			}
			if(!jsb.isEnabled()) {
				jsb.setEnabled(true);
			}
		} else {
			// A thread popup hides its bar when the content fits. Other panels keep it visible but
			// disabled and return to the top.
			if(!bPopup) { // スレポップアップ用
				if(jsb.isEnabled()) {
					jsb.setEnabled(false);
				}
				if(nCont != jsb.getMaximum()) {
					jsb.setMaximum(nCont);
				}
				int val = nDrawingHeight; // visibleAmount の restriction による
				if(val != jsb.getVisibleAmount()) {
					if(jsb.getValue() > nContentHeight - val) { // 大きさを変えたときにずれる分
						jsb.setValue(Math.max(nContentHeight - val, 0));
					}
					jsb.setVisibleAmount(val);
				}
				goToPageTop(false);
				int x = getWidth() - jsb.getWidth();
				if(x != jsb.getLocation().x) {
					jsb.setLocation(x, 0);
				}
				if(!bVSBShown && nMode != 1) {
					jsb.setVisible(true);
					jsb.repaint();
					bVSBShown = true;
					rDrawingArea = null;
				}
			} else if(bVSBShown) {
				goToPageTop(false);
				jsb.setVisible(false);
				repaintDrawingArea();
				bVSBShown = false;
				rDrawingArea = null;
			}
		}
		bSettingVSB = false;
	}
	
	void setHorizontalScrollBar() {
		int nDrawingWidth = getDrawingWidth();
		if(nDrawingWidth <= 2) {
			return;
		}
		int nCont = getMinContentWidth();
		if(nCont > nDrawingWidth) {
			JScrollBar jsb = jsbHorizontal;
			int max = nCont;
			if(max != jsb.getMaximum()) {
				jsb.setMaximum(max);
			}
			if(nDrawingWidth != jsb.getVisibleAmount()) {
				if(jsb.getValue() > nCont - nDrawingWidth) { // 大きさを変えたときにずれる分
					jsb.setValue(Math.max(nCont - nDrawingWidth, 0));
				}
				jsb.setVisibleAmount(nDrawingWidth);
			}
			int inc = charSpace;
			if(inc != jsb.getUnitIncrement()) {
				jsb.setUnitIncrement(inc);
			}
			inc = Math.max(nDrawingWidth - 2 * charSpace, charSpace);
			if(inc != jsb.getBlockIncrement()) {
				jsb.setBlockIncrement(inc);
			}
			// The horizontal bar sits at the bottom of the thread display, one bar thickness up.
			int y = nThreadDisplayHeight - nScrollBarWidth;
			if(y != jsb.getLocation().y) {
				jsb.setLocation(0, y);
			}
			// The horizontal bar only appears in mode 0.
			if(!bHSBShown && nMode == 0) {
				jsb.setVisible(true);
				jsb.repaint();
				rDrawingArea = null;
				bHSBShown = true;
			}
		} else {
			if(bHSBShown) {
				jsbHorizontal.setValue(0);
				jsbHorizontal.setVisible(false);
				bHSBShown = false;
				rDrawingArea = null;
				repaintDrawingArea();
			}
		}
	}
	
	// 状勢見て真っ当に上下スクロール
	void verticalScrollByPixel(int nDispl) {
		if(nDispl == 0) {
			return;
		}
		if(!checkBeforeScroll()) {
			return;
		}
		JScrollBar jsb = jsbVertical;
		int orig = jsb.getValue();
		int nMax = jsb.getMaximum() - jsb.getVisibleAmount();
		if((nDispl > 0 && orig >= nMax) || (nDispl < 0 && orig <= 0)) { // 元から限界
			return;
		}
		int nPos = orig + nDispl; // ターゲット
		if(nPos < 0) {
			nPos = 0;
		} else if(nPos > nMax) {
			nPos = nMax;
		}
		// Uses the same sign rule as adjustmentValueChanged. With orig 100, nDispl 50 and nMax
		// 120, the target clamps to 120 and iResOffset changes by -20.
		int moved = orig - nPos; // 実際の動き
		vpDispPos.iResOffset += moved;
		setLastVerticalScrollBarValue(nPos);
	}
	
	boolean checkKeyForwarding() {
		return vppChild instanceof V2CThreadPopup;
	}
	/**
	 * Closes child popups and the popup timer on every path except graph mode and an open popup
	 * menu. It returns false when the bar is hidden.
	 */
	boolean checkBeforeScroll() {
		if(nMode == 1) { // GraphPane モード
			return false;
		}
		if(bPopupMenuShowing) {
			return false;
		}
		stopPopupTimer(false);
		closeChildPopups();
		return jsbVertical.isVisible();
	}

	private void startScroll(int shift1, int shift2) {
		// With smooth scrolling on, only the pixel distance is requested; neither the offset nor
		// the bar is touched here.
		if(nSmoothScrollStep > 0) {
			requestSmoothScroll(shift2 - shift1);
		} else {
			// Same sign rule: the offset changes by old bar value minus new bar value.
			vpDispPos.iResOffset += shift1 - shift2;
			setLastVerticalScrollBarValue(shift2);
		}
	}
	
	void unitUp(float mult, boolean b) {
		// When b is false and a thread popup is open, the scroll goes to it. The popup gets false
		// as well, so nested popups pass it on down the chain.
		if(!b && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).unitUp(mult, false);
			return;
		}
		if(nMode == 1) {
			vtgThreadGraph.unitMove(true);
			return;
		}
		// Runs before the top-of-bar check, so child popups close even when no scroll follows.
		if(!checkBeforeScroll()) {
			return;
		}
		JScrollBar jsb = jsbVertical;
		int nv = jsb.getValue();
		if(nv == 0) {
			return;
		}
		// The step is truncated. A multiplier of 0.5 with a unit of 20 moves 10 pixels.
		int sh = (int)(mult * jsb.getUnitIncrement());
		int nv2 = nv - sh;
		if(nv2 < 0) {
			nv2 = 0;
		}
		startScroll(nv, nv2);
	}
	
	void pageDown() {
		pageDown(true);
	}
	void pageDown(boolean b) {
		if(!b && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).pageDown(false);
			return;
		}
		JScrollBar jsb = jsbVertical;
		int nv = jsb.getValue();
		int nMax = jsb.getMaximum() - jsb.getVisibleAmount();
		// At the bottom this selects the last res. The check comes before checkBeforeScroll, so it
		// also works while a popup menu is showing.
		if(nv >= nMax) { // 元が限界
			selectLastRes();
			return;
		}
		if(!checkBeforeScroll()) {
			return;
		}
		int nv2 = nv + jsb.getBlockIncrement();
		if(nv2 > nMax) {
			nv2 = nMax;
		}
		startScroll(nv, nv2);
	}
	
	void unitDown(float height) {
		unitDown(height, true);
	}

	void unitDown(boolean b) {
		unitDown(1f, b);
	}
	
	void unitDown(float height, boolean b) {
		if(!b && checkKeyForwarding()) {
			((V2CThreadPopup)vppChild).unitDown(height, false);
			return;
		}
		if(nMode == 1) {
			vtgThreadGraph.unitMove(false);
			return;
		}
		if(!checkBeforeScroll()) {
			return;
		}
		JScrollBar jsb = jsbVertical;
		int nv = jsb.getValue();
		int nMax = jsb.getMaximum() - jsb.getVisibleAmount();
		if(nv >= nMax) { // 元が限界
			return;
		}
		int nv2 = nv + (int)(height * jsb.getUnitIncrement());
		if(nv2 > nMax) {
			nv2 = nMax;
		}
		startScroll(nv, nv2);
	}
	
	V2CResItem getResItemOfPopup() {
		V2CResItem ri = getResItem(asPopupMenu);
		if(ri != null) {
			return ri;
		}
		// When no shape holds a res, the res is found from the y of the point where the menu was
		// opened.
		Point p = pPopupMenu;
		return p != null ? getResItemAt(p.y) : null;
	}

	V2CResItem getResItem(ActiveShape as) {
		return as != null ? as.getResItem() : null;
	}

	void popupRes(int[] resNums, Point point, int flags) {
		closeChildPopups();
		if(checkContainsVisibleRes(resNums)) {
			Point poi = point;
			V2CPopupPos pos = new V2CPopupPos(poi);
			vppChild = new V2CThreadPopup(this, 121, pos, resNums, flags);
		}
	}

	abstract void resNumClicked(int resIndex);

	void resNumClicked(ActiveShape as, MouseEvent evt, int clickType) {
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return;
		}
		if(clickType == 1) {
			resNumClicked(ri.getResIndex());
			return;
		} else if(clickType != 2) {
			return;
		}
		Shape sh = as.getShape();
		if(sh == null) {
			return;
		}
		closeChildPopups(false);
		int[] nos = new int[] { ri.getResIndex() };
		V2CPopupPos pos = getPopupPos(evt.getPoint(), sh, evt.getComponent(), true);
		vppChild = new V2CThreadPopup(this, 0, pos, nos, -1, true);
	}

	abstract void resLinkClicked(int resIndex);
	void resLinkClicked(ActiveShape as) {
		V2CTextSegment ts = as.getTextSegment();
		if(ts == null) {
			return;
		}
		int[] nos = ts.getResLinkNumber(vtrThreadRes.getNRes());
		if(nos == null || nos.length <= 0) {
			return;
		}
		// Only the first linked number is used.
		resLinkClicked(nos[0]);
	}

	boolean nameClicked(ActiveShape as, MouseEvent evt) { // 名前メール欄
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return false;
		}
		String actionStr;
		if(bTwitter) {
			int type2 = as.getType2();
			if(type2 == 128) {
				actionStr = "SU";
			} else {
				actionStr = "SN";
			}
		} else {
			actionStr = "NM";
		}
		String sAct = V2CMouseClickManager.checkClickAction(actionStr, evt);
		if(sAct == null) {
			return false;
		}
		closeChildPopups(false);
		if(sAct.equals("JR")) {
			String sName = ri.getNameString();
			if(sName == null || sName.length() == 0 || isNoName(ri)) {
				return false;
			}
			// Reads up to two leading '>' or '＞' followed by a run of digits. The name ">>12"
			// gives index 11.
			Pattern pat = Pattern.compile("[>＞]{0,2}(\\d+)(?!\\d)");
			Matcher mat = pat.matcher(sName);
			if(!mat.lookingAt()) {
				return false;
			}
			int nNo = V2CMiscUtil.parseInt(mat.group(1)) - 1;
			// Numbers out of range, or pointing at this same res, still count as handled but do
			// not jump.
			if(nNo < 0 || nNo >= vtrThreadRes.getNRes() || nNo == ri.getResIndex()) {
				return true;
			}
			jumpToResNumber(nNo);
			return true;
		} else {
			return performResPopupAction(as, evt, sAct, true);
		}
	}
	
	boolean timeClicked(ActiveShape as, MouseEvent evt) {
		if(!bTwitter) {
			return false;
		}
		V2CTextSegment ts = as.getTextSegment();
		if(ts != null && ts.getSubType() == 6) {
			V2CResItem ri = getResItem(as);
			if(ri == null) {
				return false;
			}
			if(V2CSwingUtil.showOKCancelWarningDialog("Tweetを外部ブラウザで開きます。")) {
				V2CTweetItem ti = (V2CTweetItem)ri;
				String u = ti.getURLString(false);
				V2CMiscUtil.openLinkOutside(u, this);
			}
			// Counts as handled even when the dialog is cancelled.
			return true;
		} else {
			return false;
		}
	}
	
	boolean idClicked(ActiveShape as, MouseEvent evt) { // ID
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return false;
		}
		String sAct = V2CMouseClickManager.checkClickAction("ID", evt);
		if(sAct == null) {
			return false;
		}
		closeChildPopups(false);
		if(sAct.equals("IH")) {
			addToNGID(true, null, ri);
		} else if(sAct.equals("IT")) {
			addToNGID(true, "T", ri);
		} else {
			performResPopupAction(as, evt, sAct, true);
		}
		return true;
	}
	
	void stockClicked(ActiveShape as, MouseEvent evt) {
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return;
		}
		String sURL = ri.getStockURLString();
		if(sURL != null) {
			V2CMiscUtil.openLinkWithWebBrowser(sURL, this);
		}
	}
	
	void profileClicked(ActiveShape as, MouseEvent evt) {
		V2CResItem ri = getResItem(as);
		if(ri == null) {
			return;
		}
		String sURL = createBeProfileURLString(ri);
		if(sURL == null) {
			return;
		}
		stopTimer(false);
		closeChildPopups(true);
		// Shift opens the profile in the browser. Otherwise the popup is shown only in online
		// mode, 5px to the right of the click.
		if(evt.isShiftDown()) {
			V2CMiscUtil.openLinkWithWebBrowser(sURL, this);
		} else if(V2CMain.isOnlineMode()){
			Point poi = evt.getPoint();
			
			poi.x += 5;
			poi = convertPointToScreenX(poi, evt.getComponent());
			vppChild = new V2CBePopup(this, sURL, poi, ri.getBeID());
		}
	}

	boolean miscClicked(ActiveShape as, MouseEvent evt, int clickType) {
		V2CTextSegment ts = as.getTextSegment();
		if(ts == null) {
			return false;
		}
		int nSub = ts.getSubType();
		if(nSub == 13) {
			resNumClicked(as, evt, clickType);
			return false;
		} else if(nSub != 9) {
			if(!V2CSwingUtil.isSimpleClick(evt)) {
				return false;
			}
		}
		V2CResItem ri = getResItem(as);
		// Only tweet items go on. Every case except 9 returns false.
		if(!(ri instanceof V2CTweetItem)) {
			return false;
		}
		V2CTweetItem ti = (V2CTweetItem)ri;
		switch(nSub) {
		case 8:
			{
				closeChildPopups(false);
				String s = String.valueOf(ti.getInReplyToTweetID());
				if(V2CTwitterBBS.getTweetOfID(s, V2CThreadPanel.getTwitterHiddenThreadPanel())) {
					miscPopup(as, evt);
				}
				return false;
			}
		case 9:
			{
				String sAct = V2CMouseClickManager.checkClickAction("SR", evt);
				if(sAct == null) {
					return false;
				}
				closeChildPopups(false);
				return performResPopupAction(as, evt, sAct, true, 'r');
			}
		case 10:
			{
				V2CTwitterBBS.openUserTimeline(ti, 'c', true, vtiThreadItem, null);
				return false;
			}
		}
		return false;
	}


	void linkClicked(ActiveShape as, MouseEvent me, int nMouseClicks) {
		// Clicks of three or more are ignored.
		if(nMouseClicks != 1 && nMouseClicks != 2) return;

		V2CLinkTextSegment ltsClicked = (V2CLinkTextSegment)as.getTextSegment();

		if(ltsClicked == null) return;
		if(ltsClicked.isNGURL()) return;

		String sURLClicked = ltsClicked.getURLString();

		// 短縮URLのキャッシュがあれば展開する
		String sOriginalURLClicked = V2CShortURLUtil.expandIfCacheExists(sURLClicked);

		boolean bImage = ltsClicked.isImageLink();

		if(!bImage) {
			V2CParseLinkResult plr = new V2CParseLinkResult(sOriginalURLClicked);
			if(plr.parse(true)) {
				String sClick = V2CMouseClickManager.checkClickAction("LT", me);
				if(sClick != null) {
					if(sClick.equals("OC")) openParseLinkResult(plr, true, false, false);
					else if(sClick.equals("ON")) openParseLinkResult(plr, true, true, false);
					else if(sClick.equals("BN")) openParseLinkResult(plr, true, true, true);
				}
				// A parsed thread link consumes the click even when the LT action is null or
				// unknown.
				return;
			}

			String sForBoard = V2CBBS.trimForBoardURL(sURLClicked);
			if(sForBoard != null) {
				// Board lookup order: a known board by normalized URL, then Shitaraba, then the
				// 2ch-like BBS.
				V2CBoardItem v2BoardClicked = V2CBoardItem.getBoardItem(V2CJBBSShitarabaBBS.normalizeURL(sForBoard));
				if(v2BoardClicked == null)
					v2BoardClicked = V2CBBS.getJBBSShitarabaBBS().getBoardIfPossible(sForBoard);
				if(v2BoardClicked == null)
					v2BoardClicked = V2CBBS.get2chEqBBS().getBoardIfPossible(sForBoard);
				if(v2BoardClicked != null) {
					String sClick = V2CMouseClickManager.checkClickAction("LB", me);
					if(sClick != null) {
						boolean bOpenNewTab = false;
						boolean bOpenBackground = false;
						// "OC" opens in the current tab with both flags false; any other unknown
						// action opens nothing.
						if(sClick.equals("OC")) {}
						else if(sClick.equals("ON")) bOpenNewTab = true;
						else if(sClick.equals("BN")) {
							bOpenNewTab = true;
							bOpenBackground = true;
						} else return;
						v2BoardClicked.open(true, bOpenNewTab, bOpenBackground);
					}
					// A recognized board consumes the click even when no LB action is bound.
					return;
				}
			}
		}

		if(V2CSwingUtil.isSimpleClick(me)) {
			// URL commands are checked only on a plain click; a matching command consumes it.
			if(V2CURLExec.checkCommand(sOriginalURLClicked, 0, this)) {
				closeChildPopups(true);
				return;
			}
		}

		boolean bForceOpenInBrowser = me.isShiftDown() || nMouseClicks == 2;

		if(!ltsClicked.isHTTP()) {
			closeChildPopups(true);
			String s = V2CMouseClickManager.checkClickAction("LO", me);
			if(s != null && (s.equals("EX") || s.equals("WC") || s.equals("WN"))) {
				V2CMiscUtil.openLinkWithWebBrowser(ltsClicked, s, this);
			}
			return;
		}

		// In a Twitter thread, a user name in the tweet wins over URL pattern checks.
		if(bTwitter) {
			V2CResItem ri = getResItem(as);
			if(ri instanceof V2CTweetItem) {
				String s = ((V2CTweetItem)ri).getUserName(ltsClicked);
				if(s != null) {
					V2CTwitterBBS.openUserTimeline(s, true);
					return;
				}
			}
		}
		Matcher m = V2CTwitterUtil.getUserURLMatcher(sURLClicked);
		if(m.matches()) {
			V2CTwitterBBS.openUserTimeline(m.group(1), true);
			return;
		}

		// Twitterの検索URL
		m = Pattern.compile("https?://twitter.com/#(?:!/search/|search\\?q=)").matcher(sURLClicked);
		if(m.lookingAt()) {
			String sClick = V2CMouseClickManager.checkClickAction("LT", me);
			if(sClick == null) return;
			boolean bOpenNewTab;
			boolean bOpenBackground;
			if(sClick.equals("OC")) {
				bOpenNewTab = false;
				bOpenBackground = false;
			} else if(sClick.equals("ON")) {
				bOpenNewTab = true;
				bOpenBackground = false;
			} else if(sClick.equals("BN")) {
				bOpenNewTab = true;
				bOpenBackground = true;
			} else return;
			try {
				V2CTwitterBBS.createSearchThread(URLDecoder.decode(sURLClicked.substring(m.end()), "UTF-8"), bOpenNewTab, bOpenBackground);
			} catch(UnsupportedEncodingException uee) {}
			return;
		}

		V2CLink lnkClicked = ltsClicked.getLink(false);
		if(lnkClicked != null) {
			if(!lnkClicked.isEnabled()) return;
		}

		boolean bMovieURL = V2CMovieUtil.isMovieURL(sURLClicked);
		String sClick = null;

		if(!bImage && !bMovieURL) {
			// 画像リンクではないので
			//  通常の　Enter/MouseDoubleClick　動作

			sClick = V2CMouseClickManager.checkClickAction("LO", me);
			boolean bOpen = true;

			if(sClick != null) {
				if(sClick.equals("DI")) bOpen = false;
				else V2CMiscUtil.openLinkWithWebBrowser(ltsClicked, sClick, this);
			}
			// bOpen stays true for no action and for every action except "DI", so only "DI" falls
			// through to the image handling below.
			if(bOpen) return;
		}

		// The cached-image path is skipped for movie URLs; an LC "FL" action downloads again
		// instead of showing the cache.
		if(!bMovieURL && lnkClicked != null && lnkClicked.hasImageCache()) {
			// 画像キャッシュあり
			stopTimer(false);
			closeChildPopups(true);

			String sCacheClick = V2CMouseClickManager.checkClickAction("LC", me);
			if(sCacheClick != null && sCacheClick.equals("FL")) {
				lnkClicked.forceDownloadImageAgain(new V2CThreadAndRes(vtrThreadRes, ltsClicked.getResIndex()));
				return;
			}
			Point pt = me.getPoint();
			// The popup is placed 5 px right of the pointer, in screen coordinates.
			pt.x += 5;
			popupImage(
				ltsClicked,
				lnkClicked,
				convertPointToScreenX(pt, me.getComponent()),
				as,
				sCacheClick,
				false);

			return;
		}

		boolean bShowOnline = V2CMain.isOnlineMode();

		if(bMovieURL) {
			sClick = V2CMouseClickManager.checkClickAction("LM", me);
			if(sClick != null) {
				if(sClick.equals("PM")) {
					if(V2CWebBrowserUtil.checkJDIC()) {
						closeChildPopups(true);
						Point pt = me.getPoint();
						pt.x += 5;
						V2CMovieUtil.popup(sURLClicked, convertPointToScreenX(pt, me.getComponent()));
						return;
					}
					// Without JDIC the movie falls back to "EX" and is opened in the browser
					// below.
					sClick = "EX";
				} else if(sClick.equals("FL")) {
					lnkClicked.forceDownloadImageAgain(new V2CThreadAndRes(vtrThreadRes, ltsClicked.getResIndex()));
					return;
				}
			}
		} else {
			// Here sClick is either null (image link) or "DI" kept from the LO check; a kept "DI"
			// skips the LN lookup and downloads the link as a non-forced image.
			if(sClick == null  || !sClick.equals("DI")) sClick = V2CMouseClickManager.checkClickAction("LN", me);
		}
		if(sClick != null) {
			boolean bForceImage = false;
			boolean bForceReload = false;
			boolean bEmbed = false;
			if(sClick.equals("DI")) bForceImage = false;
			else if(sClick.equals("DA")) bForceImage = true;
			else if(sClick.equals("DM")) bEmbed = true;
			else if(sClick.equals("FL")) bForceReload = true;
			else {
				if(sClick.equals("EX") || sClick.equals("WC") || sClick.equals("WN"))
					V2CMiscUtil.openLinkWithWebBrowser(ltsClicked, sClick, this);
				return;
			}
			// Offline, the DI/DA/DM/FL actions do nothing; the link is created on demand when
			// online.
			if(bShowOnline) {
				if(lnkClicked == null) {
					lnkClicked = ltsClicked.getLinkOrCreate(true);
					if(lnkClicked == null) return;
				}
				lnkClicked.createLinkImage(
								true,
								bForceImage,
								bForceReload,
								bEmbed,
								new V2CThreadAndRes(vtrThreadRes, ltsClicked.getResIndex()));
			}
		}
	}

	static void openParseLinkResult(V2CParseLinkResult plr) {
		// Opens without showing the window, activated and in the background.
		openParseLinkResult(plr, false, true, true);
	}

	private static void openParseLinkResult(V2CParseLinkResult plr, boolean bShowWindow, boolean bActivate, boolean bOpenBackground) {
		V2CThreadItem vti = plr.getThreadItem();
		if(vti == null) return;
		int[] anResNumbers = plr.getResNumbers();
		V2CThreadOpenRequest tor = new V2CThreadOpenRequest();
		tor.setBoardNameOnStatusBar(true);
		tor.setOriginalLink(plr.getURLString());
		// Jumps only to the first referenced number; a null or empty array opens the thread with
		// no target.
		if(anResNumbers != null && anResNumbers.length > 0)
			tor.setResNumToGo(anResNumbers[0]);
		if(bOpenBackground) tor.setOpenBackground(true);
		vti.open(bShowWindow, bActivate, tor);
	}

	private void popupImage(V2CLinkTextSegment tsImagePopup, V2CLink lnkImagePopup,
											Point ptPopup, String sClick, ActiveShape asLast, MouseEvent me) {
		popupImage(
				tsImagePopup,
				lnkImagePopup,
				ptPopup,
				asLast,
				V2CMouseClickManager.checkClickAction(sClick, me),
				false);
	}

	private void popupImage(V2CLinkTextSegment tsImagePopup, V2CLink lnkImagePopup,
											Point ptPopup, ActiveShape asLast, String sClick, boolean bThreadThumbnail) {

		// Null means no action is bound; the popup fields at the end change only when a popup was
		// opened.
		if(sClick == null) return;
		V2CPopupPanel vppOpened = null;

		if(sClick.equals("EX")) {
			V2CMiscUtil.openLinkWithWebBrowser(tsImagePopup, sClick, this);
			return;
		}
		if(sClick.equals("CT")) {
			lnkImagePopup.createThumbnailBG(false);
			return;
		}
		if(sClick.equals("RL")) {
			lnkImagePopup.deleteHistory();
			return;
		}
		if(sClick.equals("PH") || sClick.equals("PX")) {
			if(bThreadThumbnail) {	// For ThreadThumbnail
				if(lnkImagePopup == null) return;
				V2CImageSet vis = lnkImagePopup.getThumbnail();
				if(vis == null) return;
				String s = vis.getCaption(sClick.equals("PH"));
				if(s == null || s.length() == 0) return;
				// Grouped thumbnails get the URL on its own line above the caption; otherwise one
				// leading newline is dropped, e.g. "\nabc" becomes "abc".
				if(bGroupThumbnail) {
					s = lnkImagePopup.getURLString() + '\n' + s;
				} else {
					if(s.charAt(0) == '\n') s = s.substring(1);
				}
				V2CTextPopup2 vs2 = new V2CTextPopup2(s, ptPopup, this);
				vs2.showPopup();
				vppOpened = vs2;
			} else {
				String sPopup = lnkImagePopup.getPopupMessage();

				// URL デコードした文字列を付加して表示する
				String s = V2CMiscUtil.maybeGetURLDecodedString(tsImagePopup.getURLString());
				// The decoded URL line goes above the link message; with neither, a fixed
				// placeholder is shown.
				if(s != null) {
					if(sPopup != null) sPopup = s + '\n' + sPopup;
					else sPopup = s;
				}

				if(sPopup == null) sPopup = "? No information ?";
				V2CTextPopup2 vs2 = new V2CTextPopup2(sPopup, ptPopup, this);
				vs2.showPopup();
				vppOpened = vs2;
			}
		} else {
			// The viewer scale is tried before the popup scale; if neither matches, only "SI" and
			// "SS" save, else nothing happens.
			int nViewerIndex = V2CMouseClickManager.getViewerScaleIndex(sClick);
			if(nViewerIndex >= 0) {
				V2CImageViewer.addImage(
							lnkImagePopup, nViewerIndex,
							new V2CThreadAndRes(vtrThreadRes, asLast != null ? asLast.getResIndex() : -1), true);
				return;
			}
			int nPopupIndex = V2CMouseClickManager.getImageScaleIndex(sClick);

			if(nPopupIndex < 0) {
				boolean bSave = false;
				if(sClick.equals("SI")) bSave = true;
				else if(sClick.equals("SS")) bSave = false;
				else return;

				saveImage(lnkImagePopup,
						null,
						bSave);
				return;
			}
			V2CPopupPanel vip = V2CImagePopup.popupImage(this, lnkImagePopup, ptPopup, nPopupIndex);
			// Popups from thread thumbnails close on mouse move.
			if(bThreadThumbnail) {
				if(vip instanceof V2CImagePopup)
					((V2CImagePopup)vip).setCloseOnMouseMove();
			}
			vppOpened = vip;
		}
		// Remembered so redrawLinkState can later refresh or replace this popup.
		vppChild = vppOpened;
		asPopupWindow = asLast;
		ltsImagePopup = tsImagePopup;
	}

	void avatarClicked(ActiveShape as, MouseEvent me) {
		if(!V2CSwingUtil.isSimpleClick(me)) return;

		V2CTextSegment tsClicked = as.getTextSegment();

		// Only subtype 0 segments are cast to V2CSSSPTextSegment.
		if(tsClicked == null || tsClicked.getSubType() != 0)
			return;

		V2CSSSPTextSegment ssspClicked = (V2CSSSPTextSegment)tsClicked;

		boolean bShowOnline = V2CMain.isOnlineMode();

		if(bShowOnline) {
			V2CLink lnkClicked = ssspClicked.getLinkOrCreate(true);

			if(lnkClicked == null) return;

			lnkClicked.createLinkImage(
					true,
					false,
					new V2CThreadAndRes(vtrThreadRes, ssspClicked.getResIndex()));
		}
	}

	void snsProfileImageClicked(ActiveShape as, MouseEvent me) {
		String sClick = V2CMouseClickManager.checkClickAction("SI", me);
		if(sClick == null) return;

		V2CTextSegment ts = as.getTextSegment();
		if(ts == null || ts.getType() != 16777216)	// SNSプロフィール画像
			return;

		V2CResItem ri = getResItem(as);
		if(!(ri instanceof V2CTweetItem)) return;
		V2CTweetItem ti = (V2CTweetItem)ri;

		// Replies need the root to be a V2CThreadPanel; otherwise RS and RA do nothing.
		V2CAbstractThreadPanel pnlRoot = getRootPanel();
		V2CThreadItem vtiThread = vtiThreadItem;

		if(sClick.equals("DP")) {
			boolean bShowOnline = V2CMain.isOnlineMode();
			if(!bShowOnline) return;

			long sID = ti.getTweetID();

			V2CLink lnkClicked = ti.getLinkOrCreate(true);
			if(lnkClicked == null) return;

			lnkClicked.createLinkImage(
					true,
					false,
					new V2CThreadAndRes(vtrThreadRes, ri.getResIndex())
					);

		} else if(sClick.equals("RF")) {
			resNumClicked(ti.getResIndex());

		} else if(sClick.equals("TF")) {	// ふぁぼ/ふぁぼ解除
			V2CTwitterBBS.toggleFavorited(ti, vtiThread);

		} else if(sClick.equals("RT")) {	// Retweet
			// Tweets of protected users are never retweeted.
			if(!ti.isProtectedUser()) {
				V2CTwitterBBS.retweet(ti, false, vtiThread);
			}

		} else if(sClick.equals("RS")) {	// reply
			if(pnlRoot instanceof V2CThreadPanel)
				((V2CThreadPanel)pnlRoot).replyTo(ti, "T", (char)0, false);

		} else if(sClick.equals("RA")) {	// reply to all
			if(pnlRoot instanceof V2CThreadPanel)
				((V2CThreadPanel)pnlRoot).replyTo(ti, "U", (char)0, true);

		} else if(sClick.equals("XT")) {	// ツイートを外部で開く
			V2CMiscUtil.openLinkOutside(ti.getURLString(false), this);

		} else if(sClick.equals("SU")) {	// ユーザーで検索
			String sName = V2CTwitterBBS.getUserName(ti, (char)0);
			if(sName != null) {
				V2CTwitterBBS.createSearchThread(
					V2CTwitterBBS.addSearchFooter("from:" + sName + " OR @" + sName), sName + "\u691c\u7d22", true);
			}

		} else if(sClick.equals("UT")) {
			V2CTwitterBBS.openUserTimeline(ti, (char)0, true, vtiThread, "");

		} else if(sClick.equals("XU")) {
			V2CTwitterBBS.openUserExt(ti, (char)0);

		} else {
			closeChildPopups(false);
			performResPopupAction(as, me, sClick, true);
		}
	}


	void thumbnailClicked(ActiveShape as, MouseEvent me) {
		V2CThumbnailImageTextSegment tisClicked = (V2CThumbnailImageTextSegment)as.getTextSegment();
		if(tisClicked == null) return;
		Shape shp = as.getShape();
		Rectangle rc = shp.getBounds();
		thumbnailClicked(as, me, tisClicked.getLinkTextSegment(), tisClicked.getLink(),
											rc);
	}

	void thumbnailClicked(ActiveShape as, MouseEvent me, V2CLinkTextSegment ltsClicked, V2CLink lnkClicked,
											Rectangle rcClicked) {

		// Timer and popups are cleared before any action, even when none is bound.
		stopTimer(false);
		closeChildPopups(true);

		if(ltsClicked != null) {
			String sURLClicked = ltsClicked.getURLString();
			String sOriginalURLClicked = V2CShortURLUtil.expandIfCacheExists(sURLClicked);

			if(V2CSwingUtil.isSimpleClick(me)) {
				if(V2CURLExec.checkCommand(sOriginalURLClicked, 2, this)) return;
			}
		}

		String sClick = V2CMouseClickManager.checkClickAction("LG", me);
		if(sClick == null) return;

		if(sClick.equals("FL")) {
			lnkClicked.forceDownloadImageAgain(new V2CThreadAndRes(vtrThreadRes, ltsClicked.getResIndex()));
			return;
		}

		if("PF".equals(sClick)) {
			if(as != null) {
				int nRes = as.getResIndex();
				// A negative res index opens no popup.
				if(nRes >= 0) popupResNumPopup(nRes, me, null);
			}
			return;
		}

		popupImage(
				ltsClicked,
				lnkClicked,
				convertPointToScreenX(new Point(rcClicked.x + rcClicked.width + 1, rcClicked.y + rcClicked.height), me.getComponent()),
				as,
				sClick,
				false);
	}

	V2CThreadPopup popupResNumPopup(int nRes, MouseEvent me, Shape shp) {
		return popupResNumPopup(nRes, me, shp, null);
	}

	V2CThreadPopup popupResNumPopup(int nRes, MouseEvent me, Shape shp, JFrame frmOwner) {
		// Child popups are closed even when this returns null.
		closeChildPopups();
		int nAllRes = vtrThreadRes.getNRes();
		// Valid indices are 0 to getNRes()-1.
		if(nRes < 0 || nRes >= nAllRes) return null;

		int[] anResNumbers = vtrThreadRes.getReferenceNumber(nRes, true);
		// No popup when none of the referenced res is visible.
		if(!checkContainsVisibleRes(anResNumbers)) return null;

		V2CPopupPos ppp;
		if(shp != null) {
			ppp = getPopupPos(me.getPoint(), shp, this, false);
		} else {
			Point ptMouse = V2CSwingUtil.getMouseLocationOnScreen(me);
			// Shifted 3 px up and left of the pointer on screen.
			ptMouse.x -= 3;
			ptMouse.y -= 3;
			ppp = new V2CPopupPos(ptMouse);
		}
		V2CThreadPopupRequest tpr = new V2CThreadPopupRequest();
		tpr.setOwnerFrame(frmOwner);
		V2CThreadPopup tp = new V2CThreadPopup(this, 121, ppp,
																			anResNumbers, nRes, tpr);
		vppChild = tp;
		return tp;
	}

	void linkStateChanged(final V2CLink lnkToChange) {
		// Callers may be off the event thread; the work always runs on the EDT, directly when
		// already there.
		if(EventQueue.isDispatchThread()) {
			linkStateChanged0(lnkToChange);
		} else {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					linkStateChanged0(lnkToChange);
				}
			});
		}
	}

	void linkStateChanged0(V2CLink lnkToChange) {
		// Mode 0 repaints per link, mode 2 recomputes the gallery height; other modes ignore link
		// changes.
		if(nMode == 0)	// サムネイル表示
			redrawLinkState(lnkToChange);
		else if(nMode == 2) {	// ギャラリ表示
			checkGalleryHeight(false);
			repaintDrawingArea();
		}
	}

	void redrawLinkState(V2CLink lnkToChange) {
		String sURLChangeState = lnkToChange.getURLString();

		int nCurTime = V2CApp.getCurrentIntTime();
		nDrawTime = nCurTime;

		ArrayList<?> al = alShapes;

		for(int i = 0; i < al.size(); i++) {
			ActiveShape as = (ActiveShape)al.get(i);
			V2CTextSegment vts = as.getTextSegment();
			if(vts == null) continue;
			int nTypeSeg = vts.getType();
			if(nTypeSeg == 536870912 && vts.getSubType() == 0) {
				V2CSSSPTextSegment sssp = (V2CSSSPTextSegment)vts;
				if(sssp != null) {
					if(sURLChangeState.equals(sssp.getURLString())) {
						forceRepaint();
						continue;
					}
				}
			}
			if(nTypeSeg == 16777216) {
				// A profile image is repainted only once its image is cached.
				if(lnkToChange.hasImageCache()) {
					V2CResItem ri = as.getResItem();
					if(ri instanceof V2CTweetItem) {
						if(sURLChangeState.equals(((V2CTweetItem)ri).getProfileImageURLString()) ||
							 sURLChangeState.equals(((V2CTweetItem)ri).getRetweetProfileImageURLString())) {
							forceRepaint();
							continue;
						}
					}
				}
			}
			// Only type 8 segments are cast to V2CLinkTextSegment.
			if(nTypeSeg != 8) continue;	// リンク以外
			V2CLinkTextSegment lts = (V2CLinkTextSegment)vts;
			if(lts == null) continue;
			String sURL = lts.getURLString();
			if(sURL == null) continue;

			if(sURLChangeState.equals(sURL)) {
				forceRepaint();

				// The text popup is replaced or updated only if it was opened from this shape (or
				// from no shape) and shows no link or the changed link.
				if(vppChild instanceof V2CTextPopup2 &&
						(asPopupWindow == null || as.equalsTo(asPopupWindow))
				) {
					V2CLink lnkText = ((V2CTextPopup2)vppChild).getLink();
					if(lnkText == null || lnkText == lnkToChange) {
						if(lnkToChange.isDisplayableImage()) {
							Point ptTopLeft = ((V2CTextPopup2)vppChild).getWindowLocation();
							// The shape is saved across closeChildPopups(true) and put back so the
							// replacing image popup stays tied to the same shape.
							ActiveShape asBak = asPopupWindow;
							closeChildPopups(true);
							asPopupWindow = asBak;
							V2CPopupPanel vpp = V2CImagePopup.popupImage(this, lnkToChange, ptTopLeft);
							vppChild = vpp;
							if(!V2CLink.bClickToCloseImagePopupFromLink &&
								vpp instanceof V2CImagePopup)
								((V2CImagePopup)vpp).setCloseOnMouseMove();
							ltsImagePopup = lts;
						} else {
							String sLinkMessage = lnkToChange.getPopupMessage();
							if(sLinkMessage == null) sLinkMessage = "? No information ?";
							((V2CTextPopup2)vppChild).setText(sLinkMessage);
						}
					}
				}
			}
		}
		// Nested thread popups are refreshed recursively.
		if(vppChild instanceof V2CAbstractThreadPanel) {
			((V2CAbstractThreadPanel)vppChild).redrawLinkState(lnkToChange);
		}
		// Only a non-popup panel forwards the change to floating popups.
		if(!bPopup) {
			V2CThreadPanel.notifyLinkStateChangeForFloatingPopup(lnkToChange, false);
		}
	}


	boolean searchRes(boolean bForward) {
		if(!V2CFindPanel.isDefined()) return false;
		// ltSearch lets the find panel tell whether the conditions changed since the last
		// successful search; it is updated only on success.
		boolean bRet = searchRes(bForward, V2CFindPanel.hasSearchConditionChanged(ltSearch),
										V2CFindPanel.bRegExp, V2CFindPanel.bCaseSens, V2CFindPanel.bMessageBodyOnly,
										V2CFindPanel.pFind, V2CFindPanel.sFindC, false, true);
		if(bRet)
			ltSearch = System.currentTimeMillis();
		return bRet;
	}

	boolean searchRes(
			boolean fwd, boolean toCarret,
			boolean re, boolean cc, boolean msg,
			Pattern pt, String str,
			boolean isFiltering, boolean allow) {

		if(nMode != 0 || nDisplayIndex<=0)
			return false;
		closeChildPopups(true);

		// スレッド位置決定
		int sRes, sChar;
		int ncFoundString;
		// Starts from the top visible shape, or the bottom res, when toCarret is set or there was
		// no previous hit. Otherwise it continues from the last hit.
		if(toCarret || cpSearch==null) {
			ncFoundString = 0;
			if(fwd) {
				sRes = -1;
				sChar = 0;
				ActiveShape depth_label_p = null;
				{
					ArrayList loc_alShapes = alShapes;
					for(int i=0; i<loc_alShapes.size(); i++) {
						depth_label_p = (ActiveShape)loc_alShapes.get(i);
						Rectangle rect = depth_label_p.getShape().getBounds();
						// The first shape whose bottom edge lies below the top of the view is
						// taken as the first visible one.
						if(rect.y + rect.height > 0)
							break;
					}
				}
				//加工
				if(depth_label_p!=null) {
					try {
						V2CResItem ri = depth_label_p.getResItem();
						V2CTextSegment ei = depth_label_p.getTextSegment();
						boolean isMsg = depth_label_p.isMessage();
						int iChar = ei.getSegmentStartIndex();
						int iStart = depth_label_p.getStartIndex();
						// A negative start index keeps only the segment start for message text.
						// For other text it is clamped to 0.
						if(iStart>=0)
							iChar += iStart;
						else
							if(!isMsg)
								iStart = 0;
						int iRes = ri.getResIndex();
						ClickPosition cp;
						if(isMsg)
							cp = new ClickPosition(depth_label_p.getResRect(), depth_label_p.getParentElement(), iRes, iChar, false);
						else
							cp = new ClickPosition(depth_label_p.getResRect(), ei, iRes, iStart, false);
						sRes = cp.iRes;
						sChar = cp.iChar;
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				// This is also reached when reading the shape threw, so the remembered view
				// position serves as the fallback.
				if(sRes<0) {
					rememberViewPosition();
					sRes = vpCurrentPos.iRes;
				}
			}
			else {
				sRes = getBottomResIndex();
				V2CResItem ri = vtrThreadRes.getResItem(nlDisplayIndex[sRes]);
				if(ri!=null)
					sChar = getResStyle(ri).getStringLength(ri, vtiThreadItem);
				else
					sChar = 0;
			}
		}
		else {
			ClickPosition cp = cpSearch;
			sRes = cp.iRes;
			sChar = cp.iChar;
			ncFoundString = ncSearch;
		}

		final boolean bReverse = getShowFromNewest();
		final int loc_nDisplayIndex = nDisplayIndex;
		int e = loc_nDisplayIndex;
		int b = 0;
		int[] loc_nlDisplayIndex = nlDisplayIndex;

		int from;
		if(fwd) {
			if(allow) {
				int ndp = -1;
				for(int i = b; i < e; i++) {
					int idx = loc_nlDisplayIndex[i];
					// bReverse flips the comparisons so "after" follows display order. The first
					// slot at or past sRes is chosen, and if it is a later res the search starts
					// at its first character.
					if(bReverse ? idx > sRes : idx < sRes)
						continue;
					ndp = i;
					if(bReverse ? idx < sRes : idx > sRes)
						sChar = 0;
					break;
				}
				if(ndp<0)
					return false;
				from = ndp;
				// Adding the previous match length makes a repeated forward search step past the
				// current hit.
				sChar += ncFoundString;
			}
			else {
				from = sRes;
			}
		}
		else {
			if(allow) {
				int p = -1;
				for(int iDisp=e-1; iDisp>=b; iDisp--) {

					int iRes = loc_nlDisplayIndex[iDisp];
					if(bReverse ? iRes < sRes : iRes > sRes)
						continue;
					p = iDisp;
					// A later res, in display order, that is not the exact res restarts from the
					// end of its message.
					if( !(bReverse ? iRes > sRes : iRes < sRes) )
						break;
					V2CResItem ri = vtrThreadRes.getResItem(iRes);
					if(ri!=null && ri.isNotNG()) {
						sChar = ri.getMessage().length();
					}
					else {
						sChar = 0;
					}
					break;
				}
				if(p<0)
					return false;
				// With nothing before character 0 the search steps back one slot, and fails at the
				// first slot.
				if(sChar==0) {
					if(p==0)
						return false;
					p--;
				}
				from = p;
			}
			else {
				from = sRes;
			}
		}

		// スレッド検索
		int res_p = -1;
		int start_p = -1;
		int len_p = -1;
		int ofs = -1;
		Matcher mt = null;
		boolean bFound = false;
		boolean bCheckSChar = true;

		for(
			int idx=from;
			fwd ? idx < e : idx >= b;
			idx = fwd ? idx + 1 : idx - 1
		) {
			int iRes = loc_nlDisplayIndex[idx];
			V2CResItem ri = vtrThreadRes.getResItem(iRes);
			// NG or transparent res are skipped unless NG res are being shown.
			if(! (bShowNGRes ? ri!=null : !V2CNGWordMatrix.isTransparent(ri, false)) )
				continue;

			String s;
			{
				V2CResStyle rl = getResStyle(ri);
				if(msg) {
					s = ri.getMessage().toString();
					// ofs is where the message begins inside the whole res string. A negative
					// value skips the res.
					ofs = rl.getMessageCharIndex(ri, vtiThreadItem);
					if(ofs<0)
						continue;
				}
				else {
					s = rl.getString(ri, vtiThreadItem);
				}
			}
			// Only the first res examined uses the carried character position, shifted from
			// whole-string to message coordinates. Later res start at 0 going forward, or at the
			// end going backward.
			if(bCheckSChar) {
				bCheckSChar = false;
				if(msg) {
					sChar -= ofs;
					if(sChar<0)
						continue;
				}
			}
			else {
				sChar = fwd ? 0 : s.length();
			}
			if( !re && !cc ) {
				s = V2CMiscUtil.normalizeCase(s);
			}

			if(re) {
				Matcher m = mt;
				if(m==null)
					mt = m = pt.matcher(s);
				else
					m.reset(s);
				int[] r = searchPattern(m, sChar, fwd, allow);
				if(r!=null) {
					res_p = iRes;
					start_p = r[0];
					len_p = r[1];
					bFound = true;
					break;
				}
			}
			else {
				int p = searchString(s, str, sChar, fwd, allow);
				if(p>=0) {
					res_p = iRes;
					start_p = p;
					len_p = str.length();
					bFound = true;
					break;
				}
			}
		}
		// Nothing is changed when no hit is found; the toolkit beeps and false is returned.
		if(!bFound) {
			Toolkit.getDefaultToolkit().beep();
			return false;
		}
		if(msg) {
			// ofs still belongs to the matched res because the loop broke right after the hit.
			// This converts the message-relative start back to the whole-string index.
			start_p += ofs;
		}
		cpSearch = new ClickPosition(res_p, start_p);
		ncSearch = len_p;
		centerFoundString();
		return true;
	}

	int searchString(String tgt, String key, int start, boolean fwd, boolean tc) {
		final int len = key.length();
		if(fwd) {
			int p = tgt.indexOf(key, start);
			return p>=0 ? p : -1;
		}
		// Backward search returns the last non-overlapping match that ends at or before start. For
		// "abab" with key "ab", start 4 gives 2 and start 3 gives 0. When tc is false and the key
		// begins exactly at start, start itself is returned.
		if(tc || tgt.indexOf(key, start)!=start) {

			int a = 0;
			int lastp = -1;
			do {
				int p = tgt.indexOf(key, a);
				if(p<0)
					return lastp;
				a = p + len;
				if(a>start)
					return lastp;
				lastp = p;
			} while(true);
		}
		return start;
	}

	// return[0]:start, [1]:length
	int[] searchPattern(Matcher mt, int start, boolean fwd, boolean tc) {
		if(fwd) {
			if(mt.find(start)) {
				int s = mt.start();
				return new int[] { s, mt.end()-s };
			}
		}
		else if(!tc && mt.find(start) && mt.start()==start) {
			return new int[] { start, mt.end()-start };
		}
		else {
			int a = 0;
			int s = -1;
			int len = -1;
			boolean bLastFound = false;

			// find(a) resets the matcher on each call. A zero-length match advances a by one so
			// the loop cannot stall.
			while(mt.find(a)) {
				final int e = mt.end();
				if(e > a)
					a = e;
				else
					a++;
				// The first match ending past start ends the scan, and the previous match, if any,
				// is returned.
				if(a>start) {
					if(bLastFound)
						return new int[] { s, len };
					else
						return null;
				}
				bLastFound = true;
				s = mt.start();
				len = e - s;
			}
			if(bLastFound)
				return new int[] { s, len };
		}
		return null;
	}

	void centerFoundString() {
		final ClickPosition cp = cpSearch;
		if(cp==null)
			return;
		final int iRes = cp.iRes;
		final int sc = cp.iChar;

		V2CResItem ri = vtrThreadRes.getResItem(iRes);
		final int loc_ncSearch = ncSearch;

		int pos = sc >=0 ?
			sc + (int)(loc_ncSearch/2) :
			0;

		// Only the magnitude of the line count is used here. The hit's line is estimated
		// proportionally: pos 50 in a 99-char res of 10 lines gives line 5, then it is scrolled
		// half the display height above.
		int lc = nlNLines[iRes];
		if(lc<0)
			lc *= -1;
		lc =(int)( pos / (float)(getTotalLength(ri)+1) * lc );
		bHighlightFindText = true;
		goToResNumber(iRes, lc - (int)(nThreadDisplayHeight/2) );
		repaintDrawingArea();
	}

	void filterResBySelectedText(boolean bPopupOnly) {
		filterResBySelectedText(null, bPopupOnly);
	}

	void filterResBySelectedText(String s, boolean bPopupOnly) {
		// A popup asked for a full filter hands the selection to the active main panel instead.
		if(!bPopupOnly && bPopup) {
			String ss = getSelText();
			if(ss!=null && ss.length()>0) {
				V2CThreadPanel tp = V2CThreadPanel.getActivePanel();
				if(tp!=null)
					tp.filterResBySelectedText(ss, false);
			}
			return;
		}
		if(s==null)
			s = getSelText();
		if( s==null || (s).length()==0 )
			return;
		if((s).charAt((s).length()-1)=='\n')
			s = (s).substring(0, (s).length()-1);
		String re = getRegExpIfNecessary(s);
		boolean bWholeRE = re!=null;
		if(bWholeRE)
			s = re;
		final int[] a = createFilteredResArray(s, bWholeRE, false, false, false, true, bPopupOnly);
		if( a==null )
			return;
		if(bPopupOnly) {
			// No popup is opened unless the result holds a visible res.
			if(!checkContainsVisibleRes(a)) {
				return;
			}
			closeChildPopups();
			Point p = V2CSwingUtil.getMouseLocationOnScreen(null);
			p.x -= 5;
			p.y -= 5;
			V2CThreadPopup popup = new V2CThreadPopup(this, 13, new V2CPopupPos(p), a);
			vppChild = popup;
			moveFilterCondTo(popup);
		}
		else {
			// a comes from the displayed list here, so it never outgrows nlDisplayIndex.
			final int len = a.length;
			if(len>0)
				System.arraycopy(a, 0, nlDisplayIndex, 0, len);
			((V2CThreadPanel)this).setFilteredState(len, false, false);
		}
	}

	/**
	 * Returns null for an empty key or a bad regex. An array of length zero means no res matched.
	 */
	int[] createFilteredResArray(String key, boolean asRegEx, boolean caseSens, boolean not, boolean or, boolean body, boolean bInvisible) {
		if( key==null || key.length()==0 )
			return null;
		String[] keys = V2CMiscUtil.turnStringToArray(key, not || or);
		Pattern[] patterns = null;

		if( keys==null || keys.length==0 )
			return null;
		final int len = keys.length;
		if(asRegEx)
			patterns = new Pattern[len];
		for(int i=0; i<len; i++) {
			final String k = keys[i];
			if(!asRegEx) {
				if (!caseSens)
					keys[i] = V2CMiscUtil.normalizeCase(k);
			}
			else {
				try {
					if (caseSens)
						patterns[i] = Pattern.compile(k);
					else
						patterns[i] = Pattern.compile(k, Pattern.CASE_INSENSITIVE);
				} catch (PatternSyntaxException pse) {
					V2CSwingUtil.showErrorMessage("正規表現文法エラー");
					return null;
				}
			}
		}
		// Filter highlight state is kept only for a single key; with several keys it is cleared.
		if (len == 1) {
			if (asRegEx) {
				sFilterString = null;
				mFilterMatcher = patterns[0].matcher("");
			} else {
				sFilterString = keys[0];
				mFilterMatcher = null;
			}
			bFilterRegEx = asRegEx;
			bFilterCaseSens = caseSens;
			bFilterMsgBody = body;
		} else {
			sFilterString = null;
			mFilterMatcher = null;
		}

		int[] nl;
		// bInvisible scans every res, including hidden ones, instead of only the displayed list.
		if(bInvisible) {
			final int reslen = vtrThreadRes.getNRes();
			nl = new int[reslen];
			for(int i=0; i<reslen; i++)
				nl[i] = i;
		}
		else {
			final int loc_nDisplayIndex = nDisplayIndex;
			int[] loc_nlDisplayIndex2 = nlDisplayIndex;
			nl = new int[loc_nDisplayIndex];
			if(loc_nDisplayIndex>0)
				System.arraycopy(loc_nlDisplayIndex2, 0, nl, 0, loc_nDisplayIndex);
		}

		int n = 0;
		final int loc_nl = nl.length;
		final int[] loc_nlDisplayIndex2 = nl;

		for(int j=0; j<loc_nl; j++) {
			final int resindex = loc_nlDisplayIndex2[j];
			final V2CResItem ri = vtrThreadRes.getResItem(resindex);
			if(ri==null)
				continue;
			CharSequence s;
			if(body) {
				s = ri.getMessage();
			}
			else {
				s = getResStyle(ri).getString(ri, vtiThreadItem);
			}
			if( !asRegEx && !caseSens )
				s = V2CMiscUtil.normalizeCase(s.toString());

			boolean bOneHit = false;
			for(int i=0; i<len; i++) {
				if(asRegEx) {
					bOneHit = patterns[i].matcher(s).find();
				}
				else {
					bOneHit = (s instanceof String ? (String)s : s.toString()).indexOf(keys[i]) >= 0;
				}
				// With not set, the loop stops at the first missing key, so a res is kept only
				// when all keys hit. With or set, it stops at the first hit.
				if(not ? !bOneHit : or && bOneHit)
					break;
			}
			if(bOneHit)
				nl[n++] = resindex;
		}
		if(n<loc_nl) {
			int[] l = new int[n];
			if(n>0)
				System.arraycopy(nl, 0, l, 0, n);
			nl = l;
		}
		return nl;
	}

	//クリックしたレスの名前を非表示の名前に登録
	void addToNGName(String cmd) {
		if(bTwitter)
			return;

		V2CResItem ri = getResItemOfPopup();
		if( ri==null )
			return;
		String name = ri.getNameString();
		if(name==null || name.length()==0)
			return;
		name = V2CMiscUtil.trimSP(name);
		if(name.length()==0)
			return;

		if(cmd==null)
			cmd = "";

		final boolean global;
		// A leading 'P' marks a global entry and is stripped before the rest is parsed.
		if(cmd.length()>=1 && cmd.charAt(0)=='P') {
			global = true;
			cmd = cmd.substring(1);
		}
		else {
			global = false;
		}

		String msg = null;
		// A two-char command ending in 'T' registers only the trip, with an optional label.
		// Cancelling the dialog aborts, and an empty label becomes null.
		if(cmd!=null && cmd.length()==2 && cmd.charAt(1)=='T') {
			Pattern pt = Pattern.compile("◆[0-9A-Za-z/.]{10}");
			Matcher mt = pt.matcher(name);
			if(!mt.find()) {
				V2CSwingUtil.showErrorMessage(
						"名前にトリップが含まれていません。",
						"非表示の名前に追加");
				return;
			}
			name = mt.group();
			msg = new V2CInputDialog(
				null,
				"ラベル：",
				null,
				name,
				30,
				"非表示の名前に登録"
			).showDialog();
			if(msg==null)
				return;
			if(msg.length()==0)
				msg=null;
			cmd = cmd.substring(0, 1);
		}

		char sub;
		if(cmd!=null && cmd.length()==1)
			sub = cmd.charAt(0);
		else
			sub = 'A';

		vNGWordMatrix.addNGName(sub, name, msg, false, true, global);
		applyNGWord(sub);
	}

	//クリックしたレスのメールアドレスをNGメール登録
	void addToNGMail(String cmd) {
		if(bTwitter)
			return;

		V2CResItem ri = getResItemOfPopup();
		if( ri==null )
			return;
		String mail = ri.getMail();
		if(mail==null || mail.length()==0)
			return;

		char sub;
		if(cmd!=null && cmd.length()==1)
			sub = cmd.charAt(0);
		else
			sub = 'A';

		vNGWordMatrix.addNGMail(sub, mail, false, true);
		applyNGWord(sub);
	}

	//クリックしたレスブロックのIDをNGID登録（項目がIDクリックポップアップの場合はリンク内のみ登録）
	void addToNGID(boolean bAdd, String cmd) {
		addToNGID(bAdd, cmd, null);
	}

	void addToNGID(boolean bAdd, String cmd, V2CResItem res) {
		if(bTwitter)
			return;

		// 'T' in cmd registers the ID together with its trip, and 'S' restricts it to ID links in
		// the selection.
		final boolean withTrip = cmd!=null && cmd.indexOf('T')>=0;

		V2CTextSegment ts = (res==null) ? getTextSegmentOfPopup() : null;
		// For a type-4 segment, the text after the first ':' is used as the ID.
		boolean bIsIPLink = ts!=null && ts.getType()==4;
		boolean bInsideLinkOnly = cmd!=null && cmd.indexOf('S')>=0;

		String newID = null;
		ArrayList idList = new ArrayList();
		long targetLogTime = 0;

		if(bInsideLinkOnly) {
			V2CTextSegment[] eia = getIDLinkTextSegmentInSelectedText();
			if(eia!=null) {
				for(int j=eia.length-1; j>=0; j--) {
					String expr = eia[j].toString();
					int idx = expr.indexOf(':');
					if(idx<0)
						continue;
					expr = expr.substring(idx+1);
					// The same ID found more than once in the selection is added only once.
					if(!idList.contains(expr)) {
						idList.add(expr);
					}
				}
			}
			ClickPosition cp = cpSelStart;
			if(cp==null)
				return;
			final int iRes = cp.iRes;
			V2CResItem ri = vtrThreadRes.getResItem(iRes);
			if(ri==null)
				return;
			targetLogTime = ri.getTime();
		}
		else {
			if(res==null)
				res = getResItemOfPopup();
			if( res==null ) {
				res = getSelectedRes();
				if( res==null )
					return;
			}
			if(bIsIPLink) {
				String expr = ts.toString();
				int idx = expr.indexOf(':');
				if(idx>=0)
					expr = expr.substring(idx+1);
				newID = expr;
			}
			else {
				newID = res.getIDForDupCheck();
			}
			if( newID==null || newID.length()==0 )
				return;
			idList.add(newID);
			targetLogTime = res.getTime();
		}
		if(idList.size()==0)
			return;
		// A res without a time cannot be entered in the ID hide list, so this aborts.
		if(targetLogTime==0)
			return;
		V2CIDHideList dl = vtiThreadItem.getBoardItem().getIDHideList();
		for(int j=idList.size()-1; j>=0; j--) {
			String expr = (String)idList.get(j);
			if(bAdd) {
				dl.addNGID(targetLogTime, expr, withTrip, 0);
			}
			else {
				dl.removeNGID(targetLogTime, expr);
			}
		}
		applyNGWord('I');
	}

	//改行を含む場合正規表現登録用変換
	private String getRegExpIfNecessary(String s) {
		if(s.indexOf('\n')<0)
			return null;
		s = V2CMiscUtil.replaceAll(s, "\\E", "\\E\\\\E\\Q");
		s = V2CMiscUtil.replaceAll(s, "\n", "\\E\\n\\Q");
		s = V2CMiscUtil.replaceAll(s, "\t", "\\E\\t\\Q");
		s = "\\Q"+s+"\\E";
		s = V2CMiscUtil.replaceAll(s, "\\Q\\E", "");
		return s;
	}

	//クリックしたレスブロックMessageの選択文字列をNGWord登録
	void addToNGWord(String cmd) {
		char sub = 'A';
		boolean isLabel = false;
		boolean isLinkOnly = false;
		boolean global = false;
		if(cmd!=null) {
			if(cmd.length()>=1) {
				if(cmd.charAt(0)=='P') {
					global = true;
					cmd = cmd.substring(1);
				}
			}
			int l = cmd.length();
			// A trailing 'H' takes the link text instead of the selection. An 'L' as second char
			// asks for a label. For example, "PAL" is global, sub 'A', with a label.
			if(l>=2 && cmd.charAt(l-1)=='H') {
				isLinkOnly = true;
				l--;
			}
			if(l==2) {
				isLabel = cmd.charAt(1)=='L';
				sub = cmd.charAt(0);
			}
			else if(l==1) {
				sub = cmd.charAt(0);
			}
		}

		String s;
		if(isLinkOnly) {
			V2CLinkTextSegment ei = getLinkTextSegmentOfPopup();
			if(ei==null)
				return;
			s = ei.toString();
		}
		else {
			s = sSelText;
		}

		if( s==null ) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		// One leading and one trailing newline are trimmed so a line selection does not become a
		// multi-line regex.
		if(s.startsWith("\n"))
			s = s.substring(1);
		if(s.endsWith("\n"))
			s = s.substring(0, s.length()-1);
		if(s.length()==0)
			return;

		String re = getRegExpIfNecessary(s);
		boolean bWholeRE = re!=null;
		if(bWholeRE)
			s = re;
		String msg = null;
		if(isLabel) {
			msg = V2CSwingUtil.showInputDialog(
				"ラベル：",
				"NGワード登録",
				s,
				-1
			);
			if(msg==null)
				return;
		}
		vNGWordMatrix.addNGWord(
			sub,
			s,
			msg,
			bWholeRE,
			true,
			global
		);
		applyNGWord(sub);
	}

	void applyNGWord(char sub) {
		// Sub 'T' is applied to this panel only. Every other sub goes to all panels showing this
		// thread.
		if(sub=='T') {
			applyNGWord();
		}
		else {
			V2CThreadPanel.applyNGWordToPanels(sub, vtiThreadItem);
		}
	}

	void setNGIDExt() {
		if( bTwitter ) {
			return;
		}
		V2CNGIDExtSet.setNGIDExt(vtiThreadItem);
	}

    /**
     * An item with no NG match, or a BE-based NG match, only shows its explanation text. Any other
     * NG match opens the NG list on this thread's open panel and selects that entry there. Nothing
     * happens if the thread has no open panel.
     */
    void showNGReason() {
	V2CResItem vResItemOfPopup = getResItemOfPopup();
	if( vResItemOfPopup == null ) return;
	V2CNGItem ngiResItemOfPopup = vResItemOfPopup.getNGItem();

	// NGBEは普通にメッセージを出す
	if( ngiResItemOfPopup == null || ngiResItemOfPopup instanceof V2CNGBETxtItem ) {
	    String sNGExplanation = vResItemOfPopup.getNGExplanation();
	    if( sNGExplanation != null ) V2CSwingUtil.showInformationMessage(sNGExplanation);
	    return;
	}

	// それ以外は、NGワードなどの一覧に移動・選択する。
	V2CThreadPanel vtpThreadPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem);
	if( vtpThreadPanel == null ) return;

	V2CNGWordMatrix.setNGWord(vtpThreadPanel, ngiResItemOfPopup);
    }

    abstract void toggleTempShowNGRes();

    void showTitlePicture() {
	V2CWriteMessagePanel.showTitlePicture(vtiThreadItem.getBoardItem(), this);
    }

    void showLocalRule() {
	V2CWriteMessagePanel.showLocalRule(vtiThreadItem.getBoardItem());
    }

    void showSettingTxt() {
	V2CWriteMessagePanel.showSettingTxt(vtiThreadItem.getBoardItem(), this);
    }

    void showPostProvisions() {
	V2CWriteMessagePanel.showPostProvisions(vtiThreadItem);
    }

    void selectAll() {
	selectAllRes(false);
    }

    /**
     * When not suppressing repaint, the request goes to the open child thread popup instead of
     * this panel, so the frontmost view gets the selection.
     */
    void selectAllRes(boolean bSuppressRepaint) {
	if( (!bSuppressRepaint) && vppChild instanceof V2CAbstractThreadPanel ) {
	    ((V2CAbstractThreadPanel)vppChild).selectAllRes(false);
	    return;
	}

	// The count is read once into a local; zero or less means nothing is displayed and no
	// selection is made.
	int nDispIndex = nDisplayIndex;
	if( nDispIndex <= 0 ) return;
	selectResFrom(nlDisplayIndex[0]);

	if( !bSuppressRepaint ) forceRepaint();
    }

    private void selectResFrom(int iResIndex) {
	vResItemOfSelWritePreview = null;
	cpSelStart = new ClickPosition(iResIndex, 0);
	// The selection always ends at the last displayed res, not the last res in the thread.
	iResIndex = nlDisplayIndex[nDisplayIndex-1]; // 表示中の最後のレスまで
	V2CResItem vri = vtrThreadRes.getResItem(iResIndex);
	// The end offset is -1 only when the res item exists; a missing item falls back to offset 0.
	cpSelEnd = new ClickPosition(iResIndex, vri != null ? (-1) : 0);
	setSelectionEnd(false);
    }

    void selectSelectedRes() {
	int iResIndex = iSelectedResIndex;
	if( iResIndex < 0 ) return;
	clearSelectionInfo(false);
	cpSelStart = new ClickPosition(iResIndex, 0);
	cpSelEnd = new ClickPosition(iResIndex, -1);
	setSelectionEnd(false);
	forceRepaint();
    }

    /**
     * The first character may be a prefix: 'c' copy, 'i' URL variant, 'r', 'u' or 'l' link. A
     * prefix is stripped, and a prefix with nothing after it does nothing. Any other first
     * character is part of the command, and cLinkType becomes 0.
     */
    void performTweetAction(final String _sItem, final ActionEvent _actEvi) {
	if( _sItem == null || _sItem.length() == 0 ) return;

	String sItem = _sItem;
	char cLinkType = sItem.charAt(0);
	boolean bCopy = (cLinkType == 'c');
	boolean bURL = (cLinkType == 'i');
	boolean bRT = (cLinkType == 'r');
	boolean bUIA = (cLinkType == 'u');
	boolean bLink = (cLinkType == 'l');
	int iTLDIndex =  -1;

	if( bLink ) {
	    V2CLinkTextSegment lts = getLinkTextSegmentOfPopup();
	    if( lts == null ) return;
	    iTLDIndex = lts.getSegmentStartIndex();
	    if( iTLDIndex < 0 ) return;
	    // A link segment's start index is carried as 256 plus the index, which keeps it apart from
	    // 0 and from the one-byte prefix letters. For example, start index 5 gives (char)261.
	    cLinkType = (char)(256 + iTLDIndex);
	}

	if( !(bCopy || bURL || bRT || bUIA || bLink) ) {
	    cLinkType = (char)0;
	} else {
	    if( sItem.length() <= 1 ) return;
	    sItem = sItem.substring(1);
	}

	V2CThreadItem vtiThreadItem = this.vtiThreadItem;

	// Thread-level commands come first because they need no tweet under the popup.
	if( sItem.equals("GP") ) {
	    V2CThreadPanel vtpThreadPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem, true); // create
	    if( vtpThreadPanel != null ) vtpThreadPanel.getPastTweet();
	    return;
	} else if( sItem.equals("RMT") ) {
	    if( !bTwitter ) return;
	    if( !V2CSwingUtil.showOKCancelWarningDialog(new StringBuffer().append("Twitter仮想スレッド\n\n「").append(vtiThreadItem.getTitle()).append("」\n\nを削除しようとしています。続行しますか？").toString()) ) return;
	    V2CTwitterBBS.deleteThread(vtiThreadItem);
	    return;
	} else if( sItem.equals("TT") ) {
	    String sNewTitle;
	    String sOldTitle = vtiThreadItem.getTitle();
	    if( (sNewTitle = new V2CInputDialog("スレッドタイトル：", sOldTitle, 30, "Twitter スレタイ設定").showDialog()) != null && !sNewTitle.equals(sOldTitle) ) {
		vtiThreadItem.changeTitle(sNewTitle);
	    }
	    return;
	} else if( sItem.equals("UI") ) {
	    V2CTwitterUpdateSP.setUpdate(vtiThreadItem);
	    return;
	} else if( sItem.equals("SL") ) {
	    V2CTwitterBBS.configList(vtiThreadItem, false);
	    return;
	} else if( sItem.equals("SW") ) {
	    V2CTwitterSearchSP.configSearchCond(vtiThreadItem);
	    return;
	} else if( sItem.equals("SU") ) {
	    V2CTwitterBBS.setUTLAuthUser(vtiThreadItem);
	    return;
	} else if( sItem.equals("NT") ) {
	    V2CTwitterBBS.openNewTab();
	    return;
	} else if( sItem.equals("SB") ) {
	    bThreadFilterSelectorShown = true;
	    V2CThreadFilterSelector vThreadFilterSelector = this.vThreadFilterSelector;
	    if( vThreadFilterSelector != null && vThreadFilterSelector.showSelector(true) ) {
		revalidate();
		repaint();
		saveMiscPanelConf();
	    }
	    return;
	} else if( sItem.equals("HB") ) {
	    bThreadFilterSelectorShown = false;
	    V2CThreadFilterSelector vThreadFilterSelector = this.vThreadFilterSelector;
	    if( vThreadFilterSelector != null && vThreadFilterSelector.showSelector(false) ) {
		saveMiscPanelConf();
	    }
	    return;
	} else if( sItem.equals("FI") ) {
            V2CTwitterBBS.updateFollowersIds(vtiThreadItem);
	    return;
	} else if( sItem.equals("LM") ) {
	    if( !V2CTwitterBBS.isListThread(vtiThreadItem, true) ) {
		V2CSwingUtil.showErrorMessage("リストのタブではありません。");
	        return;
	    }
	    if( V2CTwitterBBS.getListMembers(vtiThreadItem) ) {
		V2CTwitterUserStream.restartFilterLater();
	    }
	} else if( sItem.equals("SH") ) {
	    V2CLinkTextSegment lts = getLinkTextSegmentOfPopup();
	    if( lts != null ) {
		String sSearch = lts.toString();
		if( sSearch != null && sSearch.startsWith("#") ) V2CTwitterBBS.createSearchThread(V2CTwitterBBS.addSearchFooter(sSearch), true);
	    }
	    return;
	} else if( sItem.equals("LT") ) {
	    V2CTwitterBBS.showLocalTrends();
	    return;
	} else if( sItem.equals("UL") ) {
	    V2CTwitterBBS.showUserList(V2CTwitterUtil.createUIDArray((V2CTwitterThreadRes)vtrThreadRes, nlDisplayIndex, nDisplayIndex), vtiThreadItem);
	    return;
	} else if( sItem.equals("NL") ) {
	    V2CTwitterBBS.configList(vtiThreadItem, true);
	    return;
	}

	V2CResItem vResItemOfPopup = getResItemOfPopup();
	// Commands below need the popup item to be a tweet, unless the command carries the 'u' prefix.
	if( !(bUIA || vResItemOfPopup instanceof V2CTweetItem) ) return;
	V2CTweetItem vTweetItemOfPopup = (V2CTweetItem)vResItemOfPopup;

	// ツイート
	if( sItem.equals("CU") ) { // ツイートのURLをコピー
	    // The 'i' prefix (bURL) selects which URL form getURLString returns.
	    V2CMain.copyString(vTweetItemOfPopup.getURLString(bURL));
	} else if( sItem.equals("CT") ) { // ツイートの内容をコピー
	    // The copied text comes from a new item built by the thread res from the popup tweet, not
	    // from the popup item itself.
	    V2CTweetItem tweetItem = (V2CTweetItem)vtrThreadRes.createNewResItem(vTweetItemOfPopup);
	    V2CMain.copyString(new StringBuffer().append(getMessageHeaderString(tweetItem)).append('\n').append((Object)tweetItem).toString());
	} else if( sItem.equals("CUT") ) { // ツイートのURLと内容をコピー
	    V2CTweetItem tweetItem = (V2CTweetItem)vtrThreadRes.createNewResItem(vTweetItemOfPopup);
	    V2CMain.copyString(new StringBuffer().append(vTweetItemOfPopup.getURLString(bURL)).append('\n').append(getMessageHeaderString(tweetItem)).append('\n').append((Object)tweetItem).toString());
	} else if( sItem.equals("CH") ) {
	    V2CMain.copyString(new StringBuffer().append("http://twitter.com/").append(vTweetItemOfPopup.getUserName()).toString());
	} else if( sItem.equals("TX") ) { // ツイートのURLを外部ブラウザでひらく
	    V2CMiscUtil.openLinkOutside(vTweetItemOfPopup.getURLString(bURL), this);
	} else if( sItem.equals("UFX") ) {
	    String sHandle = V2CTwitterBBS.getUserName(vTweetItemOfPopup, cLinkType);
	    if( sHandle != null ) V2CMiscUtil.openLinkOutside(new StringBuffer().append("http://favotter.net/user/").append(sHandle).toString(), this);
	} else if( sItem.equals("RET") ) { // ツイートをRT
	    V2CTwitterBBS.retweet(vTweetItemOfPopup, false, vtiThreadItem);
	} else if( sItem.startsWith("UK") ) {
	    // 新規タブで検索
	    String sHandle = V2CTwitterBBS.getUserName(vTweetItemOfPopup, cLinkType);
	    if( sHandle != null ) V2CTwitterBBS.createSearchThread(V2CTwitterBBS.addSearchFooter(new StringBuffer().append("from:").append(sHandle).append(" OR @").append(sHandle).toString()), new StringBuffer().append(sHandle).append("検索").toString(), true);
	} else if( sItem.startsWith("UT") ) {
	    // Whatever follows "UT" is passed on as an extra argument.
	    V2CTwitterBBS.openUserTimeline(vTweetItemOfPopup, cLinkType, true, vtiThreadItem, sItem.substring(2));
	} else if( sItem.equals("FA") || sItem.equals("FR") ) {
	    V2CTwitterBBS.favoriteAction(vTweetItemOfPopup, sItem.equals("FA"), vtiThreadItem);
	} else if( sItem.equals("TA") || sItem.equals("TR") ) {
	    V2CThreadPanel vtpThreadPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem);
	    // The second letter picks the flag: "TA" passes true, "TR" passes false.
	    if( vtpThreadPanel != null ) vtpThreadPanel.vTweetFilter.addUser(vTweetItemOfPopup, sItem.charAt(1) == 'A');
	} else if( sItem.equals("F") || sItem.equals("UF") ) {
	    V2CTwitterBBS.followUser(vTweetItemOfPopup, sItem.equals("F"), vtiThreadItem, cLinkType);
	} else if( sItem.equals("NR") || sItem.equals("UNR") || sItem.equals("BK") || sItem.equals("UBK") || sItem.equals("SPM") ) {
	    V2CTwitterBBS.blockOrReportSPAM(vTweetItemOfPopup, sItem, vtiThreadItem, cLinkType);
	} else if( sItem.startsWith("NGU") ) {
	    // The text after "NGU" is the ID. When it is exactly one character, NG is reapplied: '0'
	    // uses mode 'T', any other character uses 'I'.
	    String sID = sItem.substring(3);
	    V2CTwitterBBS.addToNGUser(vTweetItemOfPopup, vNGTwitterUserSet, vtiThreadItem, sID);
	    if( sID.length() == 1 ) {
		applyNGWord(sID.charAt(0) == '0' ? 'T' : 'I');
	    }
	} else if( sItem.startsWith("NGC") ) {
	    V2CTwitterBBS.addToNGClient(vTweetItemOfPopup, vNGTwitterClientSet, sItem.substring(3));
	} else if( sItem.startsWith("NGH") ) {
	    // At least one character must follow "NGH". A NUL there selects mode 'T'; anything else
	    // selects 'B'.
	    if( sItem.length() < 4 ) return;
	    V2CLinkTextSegment lts = getLinkTextSegmentOfPopup();
	    if( lts == null ) return;
	    vNGWordMatrix.getNGMessage().addHash(lts.toString(), sItem.substring(3));
	    applyNGWord(sItem.charAt(3) == (char)0 ? 'T' : 'B');
	} else if( sItem.startsWith("RT") ) { // レスをつける...
	    sItem = sItem.substring(2);
	    V2CAbstractThreadPanel vtpRootPanel = getRootPanel();
	    if( vtpRootPanel instanceof V2CThreadPanel ) {
		V2CThreadPanel vtpThreadPanel = (V2CThreadPanel)vtpRootPanel;
		// Holding Shift on the action event passes true as the last argument.
		vtpThreadPanel.replyTo(vTweetItemOfPopup, sItem, cLinkType, (_actEvi.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
	    }
	} else if( sItem.equals("DEL") ) {
	    V2CTwitterBBS.deleteTweet(vTweetItemOfPopup, vtiThreadItem);
	} else if( sItem.equals("LO") ) {
	    V2CTwitterBBS.getOriginalUserIcon(vTweetItemOfPopup);
	} else if( sItem.equals("LI") ) { // 画像表示
	    V2CLink vl = vTweetItemOfPopup.getLinkOrCreate(true);
	    if( vl != null ) vl.createLinkImage(true, false, new V2CThreadAndRes(vtrThreadRes, vResItemOfPopup.getResIndex()));
	} else if( sItem.equals("LIF") ) { // このツイート以降のアイコン画像を取得
	    V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes)this.vtrThreadRes;
	    int nResNum = vtrThreadRes.getNRes();
	    // This walks from the popup tweet to the end of the thread. It queues both the user icon
	    // and the retweet user icon for every loaded tweet.
	    for( int index = vTweetItemOfPopup.getResIndex(); index < nResNum; index++ ) {
		V2CTweetItem tui = vtrThreadRes.getTweetItem(index);
		if( tui != null ) {
		    V2CLink.addImageLink(tui.getProfileImageURLString(), true, new V2CThreadAndRes(vtrThreadRes, index));
		    V2CLink.addImageLink(tui.getRetweetProfileImageURLString(), true, new V2CThreadAndRes(vtrThreadRes, index));
		}
	    }
	} else if( sItem.equals("DI") ) { // リンク履歴消去
	    V2CLink vl = vTweetItemOfPopup.getLink();
	    if( vl != null ) {
		vl.deleteHistory();
		forceRepaint();
	    }
	} else if( sItem.equals("UP") ) {
	    V2CTwitterBBS.showUserInfo(vTweetItemOfPopup, cLinkType, vtiThreadItem);
	} else if( sItem.equals("US") ) { // ユーザー設定
	    V2CTwitterBBS.setUserSetting(vTweetItemOfPopup, cLinkType, vtiThreadItem);
	}
    }

    void favThisTweet(Point _popupPosition) {
	if( !bTwitter ) return;
	// With no popup position, the selected res is used instead of the res under the pointer.
	V2CResItem selres = _popupPosition != null ? getResItemAt(_popupPosition.y) : getSelectedRes();
	if( selres == null ) return;
	V2CTwitterBBS.toggleFavorited((V2CTweetItem)selres, vtiThreadItem);
    }

    void retweetThisTweet(Point _popupPosition) {
	if( !bTwitter ) return;
	V2CTweetItem selres = ((V2CTweetItem)(_popupPosition != null ? (V2CTweetItem)getResItemAt(_popupPosition.y) : (V2CTweetItem)getSelectedRes()));
	if( selres == null ) return;
	// Tweets from protected users are never retweeted.
	if( selres.isProtectedUser() ) return;
	V2CTwitterBBS.retweet(selres, false, vtiThreadItem);
    }

    /**
     * This stores the filter selector's visibility, saved index and view positions in the thread's
     * properties. It only does so for Twitter panels.
     */
    void saveMiscPanelConf() {
	if( !bTwitter ) return;
	final boolean bThreadFilterSelectorShown = this.bThreadFilterSelectorShown;
	int iFilterButtonIndex = 0;
	int[] filterButtonPosition = null;
	V2CThreadFilterSelector vThreadFilterSelector = this.vThreadFilterSelector;

	if( vThreadFilterSelector != null ) {
	    iFilterButtonIndex = vThreadFilterSelector.getSaveIndex();
	    ViewPosition[] vp = vThreadFilterSelector.getViewPositions();
	    if( vp != null ) {
		// Each view position takes two ints, res then offset. For example, 3 positions give 6
		// ints, and a null entry leaves its pair at 0,0.
		filterButtonPosition = new int[vp.length * 2];
		for( int i = vp.length - 1 ; i >= 0 ; i-- ) {
		    ViewPosition vti = vp[i];
		    if( vti == null ) continue;
		    filterButtonPosition[i*2] = vti.iRes;
		    filterButtonPosition[i*2+1] = vti.iResOffset;
		}
	    }
	}

	V2CProperty vtiThreadItemProperty = vtiThreadItem.getProperty();

	// In the default state, the key is removed rather than stored, so only non-default settings
	// are kept.
	if( !bThreadFilterSelectorShown && (iFilterButtonIndex == 0) && (filterButtonPosition == null) ) { // Default
	    vtiThreadItemProperty.remove("ThreadView.MiscPanelConf:");
	    return;
	}

	V2CPackedPropValue vMiscPanelConfValue = new V2CPackedPropValue();

	vMiscPanelConfValue.setBoolean('f', bThreadFilterSelectorShown);
	vMiscPanelConfValue.setInt('F', iFilterButtonIndex);
	if( filterButtonPosition != null ) vMiscPanelConfValue.setIntArray('P', filterButtonPosition);

	vtiThreadItemProperty.putPackedValue("ThreadView.MiscPanelConf:", vMiscPanelConfValue);
    }

    /**
     * This maps 'R', 'N', 'I' and 'A' to an area type and a menu location; 'R' and 'A' share area
     * type 32. Any other character does nothing.
     */
    void resPopup(final char cType) {
	if( bNewThread || bTwitter ) return;

	// When keys are forwarded, the open child popup handles the request.
	if( checkKeyForwarding() ) {
	    ((V2CThreadPopup)vppChild).resPopup(cType);
	    return;
	}
	final int iResIndex = iSelectedResIndex;
	if( iResIndex < 0 ) return;

	vtrThreadRes.getResItem(iResIndex);
	// レス番か名前か(トリップ)かIDがターゲット
	int iActiveAreaType;
	String sMenuLocation;

	if( cType == 'R' ) {
	    iActiveAreaType = 32;
	    sMenuLocation = "ZP";
	} else if( cType == 'N' ) {
	    iActiveAreaType = 256;
	    sMenuLocation = "NP";
	} else if( cType == 'I' ) {
	    iActiveAreaType = 8192;
	    sMenuLocation = "IP";
	} else if( cType == 'A' ) {
	    iActiveAreaType = 32;
	    sMenuLocation = "GP";
	} else {
	    return;
	}

	ActiveShape as = findActiveShape(iResIndex, iActiveAreaType);
	// If the requested area is missing, the res-number area (type 32) is used. If that is missing
	// too, nothing happens.
	if( as == null ) {
	    // 見つからなければレス番の位置を使う
	    if( iActiveAreaType != 32 ) as = findActiveShape(iResIndex, 32);
	    if( as == null ) return;
	}
	Rectangle r = as.getShape().getBounds();
	// The popup opens below the shape, at most 20 px from its left edge. A width of 12 gives x+12;
	// a width of 80 gives x+20.
	Point popupPosition = new Point(r.x + Math.min(20, r.width), r.y + r.height);

	// Existing child popups are closed before the new one opens.
	closeChildPopups(false);

	performResPopupAction(as, popupPosition, this, sMenuLocation, false, (char)0);
    }

    /**
     * The location must be "ResNum", "Name", "Mail" or "ID"; otherwise nothing is shown. If the
     * area is not found, the menu opens at x 0 on the selected res's top.
     */
    void showPM(final String sLocation) {
	if( bNewThread || bTwitter ) return;
	final int iResIndex = this.iSelectedResIndex;
	if( iResIndex < 0 ) return;

	V2CResItem vri = vtrThreadRes.getResItem(iResIndex);
	int iActiveAreaType;
	if( sLocation.equals("ResNum") ) {
	    iActiveAreaType = 32;
	    prepareResNumActions(vri, iResIndex);
	} else if( sLocation.equals("Name") ) {
	    iActiveAreaType = 256;
	    prepareNameActions();
	} else if( sLocation.equals("Mail") ) {
	    iActiveAreaType = 512;
	    prepareMailActions();
	} else if( sLocation.equals("ID") ) {
	    iActiveAreaType = 8192;
	    prepareIDActions(vri);
	} else {
	    return;
	}
	ActiveShape ras = findActiveShape(iResIndex, iActiveAreaType);

	// ポップアップ表示位置決定...
	Point popupPosition;
	if( ras != null ) {
	    Rectangle r = ras.getShape().getBounds();
	    popupPosition = new Point(r.x, r.y + r.height);
	} else {
	    popupPosition = new Point(0, iSelResTop);
	}
	// The timer is stopped before the popup opens.
	stopTimer(false); // タイマー停止
	closeChildPopups(false);
	JPopupMenu vMenu = V2CMain.getPopupMenu(sLocation);
	if( vMenu == null ) return;
	// The current res is set before showing, so the menu's actions apply to this res.
	V2CResLabelMenu.setCurrentRes(vri, vtrThreadRes);
	asPopupMenu = ras;
	doShowPopup(vMenu, null, popupPosition);
    }

    void resToThisRes(Point _popupPosition, boolean _bConsideredBy2ch) {
	if( bNewThread ) return;
	final V2CResItem vResItem;

	// With no popup position, the popup's res item is used.
	vResItem = _popupPosition != null ? getResItemAt(_popupPosition.y) : getResItemOfPopup();
	if( vResItem == null ) return;
	// For Twitter, replying goes through the root thread panel with mode "T". Inside a popup whose
	// root is not a V2CThreadPanel, nothing is sent.
	if( bTwitter ) {
	    V2CAbstractThreadPanel vtpRootPanel = getRootPanel();
	    if( vtpRootPanel instanceof V2CThreadPanel ) {
		V2CThreadPanel vtpThreadPanel = (V2CThreadPanel)vtpRootPanel;
		vtpThreadPanel.replyTo((V2CTweetItem)vResItem, "T", (char)0, false);
	    }
	    return;
	}
	resToThisRes(new int[] { vResItem.getResIndex() }, _bConsideredBy2ch);
    }

    void resToSelRes() {
	int iSelectedResIndex = this.iSelectedResIndex;
	if( iSelectedResIndex >= 0 ) resToThisRes(new int[] { iSelectedResIndex }, false);
    }

    abstract void resToThisRes(final int[] iResIndexes, boolean _bConsideredBy2ch);

    void toggleShowThisRes(Point _popupPosition) {
	if( bTwitter || bNewThread ) return;

	final V2CResItem vResItem;

	vResItem = _popupPosition != null ? getResItemAt(_popupPosition.y) : getResItemOfPopup();
	if( vResItem == null ) return;
	final int iResIndex = vResItem.getResIndex();
	// This always unhides. The temporary flag is false only when the current hide state is 3.
	setHideThisRes(new int[] { iResIndex }, false, vtrThreadRes.getResNumHide(iResIndex) != 3);
    }

    void toggleHideThisRes(Point _popupPosition, final boolean _bTemp) {
	if( bTwitter || bNewThread ) return;

	final V2CResItem vResItem;

	// A non-null popup position is required here; there is no fallback to the popup res.
	vResItem = getResItemAt(_popupPosition.y);
	if( vResItem == null ) return;
	final int iResIndex = vResItem.getResIndex();
	int iResNumHide = vtrThreadRes.getResNumHide(iResIndex);
	// Temporary hiding compares against state 2 and permanent hiding against 1. If the res is
	// already in that state, it is unhidden. For example, temp with state 2 gives bHide false. The
	// temp flag is passed only when hiding.
	boolean bHide = iResNumHide != (_bTemp ? 2 : 1);
	setHideThisRes(new int[] { iResIndex }, bHide, _bTemp & bHide);
    }

    void setHideThisRes(boolean _bHide, boolean _bTemp) {
	if( bTwitter || bNewThread ) return;

	final V2CResItem vResItem = getResItemOfPopup();
	if( vResItem != null ) setHideThisRes(new int[] { vResItem.getResIndex() }, _bHide, _bTemp);
    }

    void toggleHideSelRes(final boolean _bTemp) {
	final int iSelectedResIndex = this.iSelectedResIndex;
	if( iSelectedResIndex >= 0 ) {
	    boolean bHide = vtrThreadRes.getResNumHide(iSelectedResIndex) != (_bTemp ? 2 : 1);
	    setHideThisRes(new int[] { iSelectedResIndex }, bHide, _bTemp & bHide);
	}
    }

    boolean setHideThisRes0(int[] checkedResNum, boolean bHide, boolean bTransparentNG) {
        if (bTwitter || bNewThread) { return false; }
        if (checkedResNum == null || checkedResNum.length == 0) {
            return false;
        }
        closeChildPopups(true);

        int l = vtrThreadRes.getNRes();
        int depth;
        // This starts at the res count and drops to the smallest checked index. The hide-change
        // notice then starts from the first res affected. If every index is at least the res
        // count, the count itself is passed.
        int iFirstChange = l;

        for (int i = 0; i < checkedResNum.length; i++) {
            depth = checkedResNum[i];
            if (depth < iFirstChange) {
                iFirstChange = depth;
            }

            vtrThreadRes.setResNumHide(depth, bHide, bTransparentNG);
        }

        vtrThreadRes.resNumHideChanged(iFirstChange);

        return true;
    }

    abstract void setHideThisRes(int[] a, boolean bSet, boolean bA);

    void hideAllRes(boolean bTransparentNG) {
        if (bTwitter) { return; }
        V2CThreadRes vtrThreadRes = this.vtrThreadRes;

        int nRes = vtrThreadRes.getNRes();

        if (nRes <= 0) {
            return;
        }

        V2CResNote ResNote = this.vResNote;

        V2CResItem ri;
        int cnt = 0;
        int[] resArray = new int[nRes];
        V2CResLabel vrl;

        for (int i = 0; i < nRes; i++) {
            ri = vtrThreadRes.getResItem(i);

            // Missing res and res carrying a note are never hidden from here.
            if (ri == null || ResNote.getItem(i) != null) {
                continue;
            }

            vrl = vtrThreadRes.getResLabel(i);
            // Skipped: labels that are parents, and res whose display state is already 2 with the
            // same transparency, so that they are not hidden again in the same mode.
            if ((vrl != null && vrl.isParent())
                || (ri.getDisplayState() == 2
                    && ri.isTransparentNG() == bTransparentNG)) {
                continue;
            }

            resArray[cnt++] = i;
        }

        if (cnt == 0) {
            return;
        } else if (cnt < nRes) {
            int[] tmpRes = new int[cnt];
            System.arraycopy(resArray, 0, tmpRes, 0, cnt);
            resArray = tmpRes;
        }

        setHideThisRes(resArray, true, bTransparentNG);
    }

    void copyVisibleRes() {
        selectAllRes(true);
        copySelText();

        // clear the selection
        bSelectionActive = false;
        setSelTextIM(false);
    }

    void copySelText() {
        copySelText(true);
    }

    void copySelText(boolean use_child) {
        // The request is handed down the chain of thread popups, so the innermost popup's
        // selection is copied. A plain popup child falls through to this panel's own text.
        if (use_child && (vppChild instanceof V2CAbstractThreadPanel)) {
            ((V2CAbstractThreadPanel) vppChild).copySelText();
        } else if (sSelText != null) {
            V2CMain.setSelectedString(sSelText);
            V2CMain.copySelection();
        }
    }

    void copyThisRes(Point p, String s) {
        V2CResItem ri = getActionResItem(p, s);

        if (ri == null) {
            return;
        }

        V2CResItem newItem = vtrThreadRes.createNewResItem(ri);
        StringBuffer sb = new StringBuffer();
        sb.append(getMessageHeaderString(newItem));
        sb.append('\n');
        sb.append((Object) newItem);
        V2CMain.copyString(sb.toString());
    }

    void copyThisMessage(Point p, String s) {
        V2CResItem ri = getActionResItem(p, s);

        if (ri == null || ri.isNotNG() == false) {
            return;
        }

        V2CResItem newItem = vtrThreadRes.createNewResItem(ri);
        V2CMain.copyString(newItem.toString());
    }

    void copyThisMessage(boolean use_citation) {
        V2CResItem ri = getResItemOfPopup();
        if (ri == null || ri.isNotNG() == false) {
            return;
        }

        V2CResItem newItem = vtrThreadRes.createNewResItem(ri);
        String s;

        if (use_citation) {
            s = addReferenceMark(newItem);
        } else {
            s = newItem.toString();
        }

        V2CMain.copyString(s);
    }

    void copyResSource() {
        V2CResItem ri = getResItemOfPopup();
        if(ri == null) { return; }
        
        String resCxt = vtrThreadRes.getResSource(ri.getResIndex());

        if (resCxt == null) {
            return;
        }

        V2CMain.copyString(resCxt);
    }

    void copyInRegForm() {
        V2CResItem ri = getResItemOfPopup();
        if (ri == null) {
            return;
        }

        copyInRegForm(new int[]{ri.getResIndex()});
    }

    void copyInRegForm(int[] nResForCopy) {
        if (nResForCopy == null || nResForCopy.length == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();

        V2CResItem ri;
        long l;
        for (int i = 0; i < nResForCopy.length; i++) {
            ri = vtrThreadRes.getResItem(nResForCopy[i]);
            if (ri == null) {
                continue;
            }

            l = ri.getTime();
            // Res with an unknown or non-positive time are left out of the list entirely.
            if (l <= 0) {
                continue;
            }

            V2CMiscThreadUtil.appendResURL(vtiThreadItem, ri, sb);
            sb.append(' ');

            boolean bShowSubSecond = ri.hasSubSecond();
            SimpleDateFormat sdf = new SimpleDateFormat(bShowSubSecond
                    ? "yyyy/MM/dd HH:mm:ss.SSS" : "yyyy/MM/dd HH:mm:ss");
            sdf.setTimeZone(V2CBBS.tzWritePreview);
            sb.append(sdf.format(new Date(l)));

            if (bShowSubSecond) {
                // The existing comment's rule produces two fraction digits: "SSS" gives three, so
                // 12:34:56.789 is copied as 12:34:56.78.
                sb.setLength(sb.length() - 1); // drop the last digit of the fraction
            }

            String _id = ri.getID();
            if (_id != null) {
                // IDs longer than four characters are copied with " ID:". A one-character ID is
                // copied bare, and only when there is no ID label. IDs of two to four characters
                // are omitted.
                if (_id.length() > 4) {
                    sb.append(" ID:");
                    sb.append(_id);
                } else if (_id.length() == 1) {
                    String id_label = ri.getIDLabel();
                    if (id_label == null || id_label.length() == 0) {
                        sb.append(' ');
                        sb.append(_id);
                    }
                }
            }

            sb.append('\n');
        }

        if (sb.length() > 0) {
            V2CMain.copyString(sb.toString());
        }
    }

    private V2CResItem getActionResItem(Point p, String s) {
        V2CResItem ri;
        if (p != null) {
            ri = getResItemAt(p.y);
        } else if (s != null && s.length() == 2 && s.charAt(0) == 'M') {
            ri = getResItemOfPopup();
        } else {
            ri = getSelectedRes();
        }
        return ri;
    }

    void selTextFromThisRes(Point p, String actionCommand) {
        V2CResItem ri = getActionResItem(p, actionCommand);

        if (ri == null) {
            return;
        }

        selectResFrom(ri.getResIndex());
        forceRepaint();
    }

    void postBoo2008() {
        if (!vtiThreadItem.is2ch()) {
            V2CSwingUtil.showErrorMessage("2chのスレッドではありません。");
            return;
        }

        V2CResItem ri = getResItemOfPopup();
        if (ri == null) {
            return;
        }

        if (ri.getTime() == 0) {
            V2CMain.setErrorMessage("指定されたレスの時間が不明です");
            return;
        }

        String posttime = ri.getTimeString();
        StringBuffer sb = new StringBuffer();
        V2CMiscThreadUtil.appendResURL(vtiThreadItem, ri, sb);

        V2C2chBBS.postBoo2008(sb.toString(), posttime);
    }

    void showCustomCopy() {
        V2CResItem ri = getResItemOfPopup();
        if(ri == null) { return; }
            
        V2CCopyDialog.showPanel(this, ri);
    }

    void customCopy(V2CResItem ri, boolean bCopyToClipboard, boolean bInsertResNum,
            boolean bInsertThreadTitle, boolean bInsertLink,
            boolean bInsertMessageHeader, boolean bInsertMessageBody,
            boolean bQuoteMessageBody, boolean bUseSubset) {
        V2CResItem _ri = vtrThreadRes.createNewResItem(ri);

        StringBuffer _sb = new StringBuffer();

        if (bInsertResNum) {
            _sb.append(">>");
            // Res indices are zero-based while anchors are one-based: index 0 is copied as ">>1".
            _sb.append(ri.getResIndex() + 1);
            _sb.append('\n');
        }

        if (bInsertThreadTitle) {
            String title = vtiThreadItem.getTitle();
            if (title != null) {
                _sb.append(title);
                _sb.append('\n');
            }
        }

        if (bInsertLink) {
            V2CMiscThreadUtil.appendResURL(vtiThreadItem, ri, _sb);
            _sb.append('\n');
        }

        String outgoing;
        if (bInsertMessageHeader || bInsertMessageBody) {
            StringBuffer mbSB = new StringBuffer();
            if (bInsertMessageHeader) {
                mbSB.append(getMessageHeaderString(_ri));
                mbSB.append('\n');
            }

            // The body of an NG res is never copied, even when requested.
            if (bInsertMessageBody && ri.isNotNG()) {
                mbSB.append(_ri.getSubstring(0, _ri.length()));
            }

            outgoing = mbSB.toString();
            // Trimming happens before quoting, so the citation marks added next are not trimmed
            // away.
            if (bUseSubset) {
                outgoing = V2CWriteMessagePanel.trimString(outgoing, false);
            }

            if (bQuoteMessageBody) {
                outgoing = addReferenceMark(outgoing);
            }

            _sb.append(outgoing);
        }

        outgoing = _sb.toString();
        if (_sb.length() > 0) {
            if (bCopyToClipboard) {
                V2CMain.setSelectedString(outgoing);
                V2CMain.copySelection();
            } else {
                V2CAbstractThreadPanel vtp;
                // A popup hands the text to its root panel; only a V2CThreadPanel can open a write
                // panel.
                if (!bPopup) {
                    vtp = this;
                } else {
                    vtp = getRootPanel();
                }

                if (vtp instanceof V2CThreadPanel) {
                    V2CThreadPanel vtp2 = (V2CThreadPanel) vtp;
                    vtp2.openWritePanelAndInsertText(outgoing, true);
                }
            }
        }
    }

    void changeResNote(String actionCommand) {
        /*
         * add, edit or delete the note of a res
         */
        if (bTwitter) { return; }
        if (actionCommand == null) {
            return;
        }

        int iResIndex = -1;
        // The res comes from the popup menu's shape when one is open, otherwise from a note's
        // menu. With neither, nothing changes.
        if (asPopupMenu != null) {
            V2CResItem ri = getResItemOfPopup();
            if(ri == null) { return; }
            iResIndex = ri.getResIndex();
        } else if (rnPopupMenu != null) {
            iResIndex = rnPopupMenu.iRes;
        }

        if (iResIndex < 0) {
            return;
        }

        boolean bResHeightChanged = false;

        if (actionCommand.equals("Add") || actionCommand.equals("Edit")) {
            if (vResNote.editItem(iResIndex)) {
                bResHeightChanged = true;
            } else {
                return;
            }
        } else if (actionCommand.equals("Delete")) {
            if (vResNote.deleteItem(iResIndex)) {
                bResHeightChanged = true;
            } else {
                return;
            }
        } else {
            return;
        }

        if (bResHeightChanged) {
            resLayoutChanged(iResIndex);
        }
    }

    void resLayoutChanged(int iResIndex) {
        // Negating a height marks it out of date, e.g. 12 becomes -12. Zero or already-negative
        // heights are left as they are. An index outside the height array is ignored without a
        // height check.
        if (iResIndex >= 0 && iResIndex < nlNLines.length) {
            int i = nlNLines[iResIndex];
            if (i > 0) {
                nlNLines[iResIndex] = -i;
            }

            checkContentHeight();
        }
    }

    static void setCitationMark(String iCitationMark, String iConf) {
        V2CProperty vp = V2CMain.getUserProperty();
        if (iCitationMark != null && !iCitationMark.equals(sCitationMark)) {
            sCitationMark = iCitationMark;
            // ">" is the default mark, so choosing it removes the stored property instead of
            // saving it.
            if (iCitationMark.equals(">")) {
                vp.remove("ThreadView.CitationMark");
            } else {
                vp.put("ThreadView.CitationMark", iCitationMark);
            }
        }

        // Tabs become spaces before the comparison, so a format differing only in tabs counts as
        // unchanged.
        iConf = V2CMiscUtil.replaceTab2SP(iConf);
        String currentConf = sBBSStatusFormat;
        if (currentConf == null) {
            currentConf = "%T： %M";
        }

        if (!iConf.equals(currentConf)) {
            // The default format is held as null and its property removed; any other format is
            // stored with a ":f" prefix.
            if (iConf.equals("%T： %M")) {
                sBBSStatusFormat = null;
                vp.remove("ThreadView.StausBarConf");
            } else {
                sBBSStatusFormat = iConf;
                vp.put("ThreadView.StausBarConf", ":f" + iConf);
            }
            // Open thread views are told to refresh only when the status format really changed.
            V2CThreadPanel.notifyUpdateThread((V2CBoardItem) null);
        }
    }

    static String addReferenceMark(CharSequence message) {
        int l = message.length();
        if (l == 0) {
            return "";
        }

        // sCitationMark must be set before this is called; an empty mark returns the message
        // unchanged.
        int l2 = sCitationMark.length();
        if (l2 == 0) {
            return message.toString();
        }

        // This is only a capacity guess for the added marks; the buffer grows if more are needed.
        StringBuffer sb = new StringBuffer((int) (l * 1.2));

        sb.append(sCitationMark);

        char c;
        for (int i = 0; i < l; i++) {
            c = message.charAt(i);
            if (c == '\n') {
                sb.append(c);
                sb.append(sCitationMark);
            } else {
                sb.append(c);
            }
        }

        // The loop puts a mark after every newline, so a message ending in '\n' would end with a
        // bare mark; any mark at the very end is cut. With ">", "a\nb\n" becomes ">a\n>b\n" rather
        // than ">a\n>b\n>".
        if (sb.length() >= l2) {
            boolean b = true;
            int i = sb.length() - l2;
            for (int j = 0; j < l2; j++) {
                if (sb.charAt(i + j)
                        != sCitationMark.charAt(j)) {
                    b = false;
                    break;
                }
            }

            if (b) {
                sb.setLength(i);
            }
        }

        return sb.toString();
    }

    static String removeReferenceMark(String message) {
        if (message.length() == 0) {
            return "";
        }

        String s1 = sCitationMark;
        int l1 = s1.length();
        if (l1 == 0) {
            return message;
        }

        StringBuffer sb = new StringBuffer(message);
        // Only the first line has no preceding newline, so its leading mark is removed separately.
        if (message.startsWith(s1)) {
            sb.delete(0, l1);
        }

        String s2 = '\n' + s1;
        int lastPos = 0;
        int nextPos;
        // indexOf returns -1 when nothing is found, so "+ 1 > 0" means found. nextPos is moved
        // past the '\n' so only the mark is deleted. The search resumes at the start of that line,
        // which now begins after the removed mark. With ">", ">a\n>b" becomes "a\nb".
        while ((nextPos = sb.indexOf(s2, lastPos)) + 1 > 0) {
            nextPos++;
            sb.delete(nextPos, nextPos + l1);
            lastPos = nextPos;
        }

        return sb.toString();
    }

    void copyResURL(Point p, String actionCommand) {
        V2CResItem ri = getActionResItem(p, actionCommand);

        if (ri == null) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        V2CMiscThreadUtil.appendResURL(vtiThreadItem, ri, sb);
        V2CMain.setSelectedString(sb.toString());
        V2CMain.copySelection();
    }

    private boolean checkResAction(String actionCommand) {
        if (bTwitter) { return false; }
        if (actionCommand.equals("ResTo")) {
            resToThisRes(vtrThreadRes.getCheckedResNums(), false);
        } else if (actionCommand.equals("CopyRes")) {
            int[] a = vtrThreadRes.getCheckedResNums();
            // Returning true with nothing checked still marks the command as handled, so checkRes
            // does nothing more.
            if (a == null || a.length <= 0) {
                return true;
            }

            StringBuffer sb = new StringBuffer();
            V2CResItem ri;
            for (int i = 0; i < a.length; i++) {
                ri = vtrThreadRes.getResItem(a[i]);
                if (ri != null && ri.isNotNG() == true) {
                    sb.append(getMessageHeaderString(ri));
                    sb.append('\n');
                    sb.append(ri.getSubstring(0, ri.length()));
                    sb.append('\n');
                }
            }

            String s = sb.toString();
            if (s.length() > 0) {
                // The trailing '\n' after the last res is dropped.
                V2CMain.copyString(sb.substring(0, sb.length() - 1));
            }
        } else if (actionCommand.equals("CopyInRegForm")) {
            int[] a = vtrThreadRes.getCheckedResNums();
            copyInRegForm(a);
        } else if (actionCommand.equals("CopyResAnchor")) {
            String f = V2CMiscUtil.intArrayToString(vtrThreadRes.getCheckedResNums(), true);

            if (f != null) {
                f = ">>" + f;
                V2CMain.copyString(f);
            }
        } else if (actionCommand.equals("CopyResURL")) {
            String f = vtiThreadItem.getFormalURLString();
            String f2 = V2CMiscUtil.intArrayToString(vtrThreadRes.getCheckedResNums(), true);
            if (f2 != null) {
                // With no checked res the bare thread URL is copied.
                f = f + f2;
            }

            V2CMain.copyString(f);
        } else if (actionCommand.equals("ShowA")) {
            setHideThisRes(vtrThreadRes.getCheckedResNums(), false, true);

        } else if (actionCommand.equals("Hide")) {
            setHideThisRes(vtrThreadRes.getCheckedResNums(), true, false);

        } else if (actionCommand.equals("HideTP")) {
            setHideThisRes(vtrThreadRes.getCheckedResNums(), true, true);

        } else if (actionCommand.equals("Show")) {
            setHideThisRes(vtrThreadRes.getCheckedResNums(), false, false);

        } else if (actionCommand.equals("Filter")) {
            // Filtering is refused in popups. Otherwise the cast relies on a non-popup panel being
            // a V2CThreadPanel.
            if (bPopup) {
                V2CMain.setErrorMessage("ポップアップでは実行できません。");
            } else {
                ((V2CThreadPanel) this).filterCheckedRes();
            }
        } else if (actionCommand.startsWith("Scrap")) {
            // A "Scrap" command ending in 'U' copies annotations along with the res.
            scrapCheckedResToLocalThread(actionCommand.charAt(
                    actionCommand.length() - 1) == 'U');
        } else if (actionCommand.equals("DelLocRes")) {
            if (!bPopup) {
                ((V2CThreadPanel) this).deleteLocalRes(
                        vtrThreadRes.getCheckedResNums());
            }
        } else {
            // Returning false lets checkRes try the check and uncheck commands.
            return false;
        }

        return true;
    }

    void checkRes(String actionCommand) {
        if (bTwitter) { return; }
        if (actionCommand == null) {
            return;
        }

        if (checkResAction(actionCommand)) {
            return;
        }

        boolean bChanged = false;

        if (actionCommand.equals("InvertAll")) {
            vtrThreadRes.invertResCheck(nlDisplayIndex, nDisplayIndex);
            bChanged = true;
        } else if (actionCommand.equals("ClearAll")) {
            vtrThreadRes.checkResFrom(0, false, nlDisplayIndex, nDisplayIndex);
            bChanged = true;
        }

        if (!bChanged) {
            // The commands starting here need a res from the open menu; without one (-1) nothing
            // changes.
            int r = getResIndexToCheck();
            if (r >= 0) {
                if (actionCommand.equals("FromHere")) {
                    vtrThreadRes.checkResFrom(r, true, nlDisplayIndex, nDisplayIndex);
                    bChanged = true;
                } else if (actionCommand.equals("ClearFromHere")) {
                    vtrThreadRes.checkResFrom(r, false, nlDisplayIndex, nDisplayIndex);
                    bChanged = true;
                }
            }
        }

        if (bChanged) {
            repaintParents(vtiThreadItem);
        }
    }

    void repaintParents(V2CThreadItem iStatus) {
        // Each panel up the parent chain repaints only if it shows the same thread item.
        if (iStatus == vtiThreadItem) {
            forceRepaint();
        }
        if (vtpParent != null) {
            vtpParent.repaintParents(iStatus);
        }
    }

    void clearAllResCheck() {
        if (bTwitter || bNewThread) { return; }
        vtrThreadRes.checkResFrom(0, false, nlDisplayIndex, nDisplayIndex);
        repaintParents(vtiThreadItem);
    }

    void toggleCheckThisRes(Point p) {
        if (bTwitter || bNewThread) { return; }
        V2CResItem ri = getResItemAt(p.y);

        if (ri != null) {
            checkRes(ri.getResIndex(), !vtrThreadRes.isResChecked(ri.getResIndex()));
        }
    }

    void toggleCheckSelRes() {
        toggleCheckThisRes(iSelectedResIndex);
    }

    void toggleCheckThisRes(int iResNum) {
        if (bTwitter || bNewThread) { return; }
        V2CResItem ri = vtrThreadRes.getResItem(iResNum);

        if (ri != null) {
            checkRes(ri.getResIndex(), !vtrThreadRes.isResChecked(iResNum));
        }
    }

    void checkThisRes(boolean bCheck) {
        if (bTwitter || bNewThread) { return; }
        checkRes(getResIndexToCheck(), bCheck);
    }

    private void checkRes(int iResIndex, boolean bCheck) {
        if (bTwitter || bNewThread) { return; }
        vtrThreadRes.checkRes(iResIndex, bCheck);
        repaintParents(vtiThreadItem);
    }

    private int getResIndexToCheck() {
        int r = -1;
        // The check box menu's res takes precedence over the popup menu's res.
        if (rcbPopupMenu != null) {
            r = rcbPopupMenu.iRes;
        } else {
            V2CResItem ri = getResItemOfPopup();
            if (ri != null) {
                r = ri.getResIndex();
            }
        }
        return r;
    }

    void setNewThreshold(Point p, String s) {
        V2CResItem ri;
        if (p != null) {
            ri = getResItemAt(p.y);
        } else if (s != null && s.length() == 2 && s.charAt(0) == 'M') {
            ri = getResItemOfPopup();
        } else {
            ri = getSelectedRes();
        }
        
        if (ri == null) {
            return;
        }
        
        int n = ri.getResIndex();
        // Choosing the res already at the new-mark position clears the threshold instead, so the
        // action toggles.
        if(n != vtrThreadRes.getNewMarkPos()) {
            setNewThreshold(n);
        } else {
            resetNewThreshold();
        }
    }

    void setNewThreshold(int nHidden) {
        V2CThreadItem iStatus = vtiThreadItem;

        // The res list is updated before the thread item, whose status is then saved later and
        // announced. Styles are refreshed only when the thread is open in a panel.
        vtrThreadRes.setNResLocal(nHidden);
        iStatus.setNewThreshold(nHidden);
        iStatus.updateLocalThreadStatusLater();
        iStatus.threadStatusChanged();

        if (V2CThreadPanel.getOpenPanel(iStatus) != null) {
            V2CThreadPanel.styleChanged(null);
        }
    }
    
    void resetNewThreshold() {
        V2CThreadItem iStatus = vtiThreadItem;

        vtrThreadRes.resetNewMarkPos();
        iStatus.resetNewThreshold();
        iStatus.updateLocalThreadStatusLater();

        V2CThreadPanel vtp = V2CThreadPanel.getOpenPanel(iStatus);
        if (vtp != null) {
            V2CThreadPanel.styleChanged(null);
            vtp.checkNewTweets();
        }        
    }

    void scrapCheckedResToLocalThread(boolean bCopyAnno) {
        V2CThreadRes vtrThreadRes = this.vtrThreadRes;
        int[] a = vtrThreadRes.getCheckedResNums();
        if (a == null || a.length == 0) {
            return;
        }

        // Missing res are dropped; if none remain, nothing is scrapped.
        ArrayList v = new ArrayList();
        V2CResItem ri;
        for (int i = 0; i < a.length; i++) {
            ri = vtrThreadRes.getResItem(a[i]);

            if (ri != null) {
                v.add(ri);
            }
        }

        int l = v.size();
        if (l == 0) {
            return;
        }

        V2CResItem[] ris = (V2CResItem[]) v.toArray(new V2CResItem[l]);

        scrapToLocalThread(ris, bCopyAnno);
    }

    void addToLocalThread(Point p) {
        if (bTwitter || bNewThread) { return; }
    
        V2CResItem ri = getResItemAt(p.y);
        
        if(ri == null) { return; }
        
        V2CResItem[] lri = { ri };
        scrapToLocalThread(lri, true);
    }

    void scrapToLocalThread(final boolean bSelection)
    {
        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }
        scrapToLocalThread(new V2CResItem[]{rzItem}, bSelection);
    }

    private void scrapToLocalThread(final V2CResItem[] as, final boolean bSelection)
    {
        if(bTwitter || bNewThread){
            return;
        }

        final V2CProperty prop;
        V2CPackedPropValue ppv;

        prop = V2CApp.getUserProperty();
        ppv = prop.getPackedValue("ThreadView.ScrapConf");

        // board and thread used for the previous scrap
        V2CBoardItem vbiScrapBoard = null;
        V2CThreadItem vtiScrapItem = null;
        String sFormat = null;

        if(ppv != null){
            final String sBoard;
            final String sThread;

            sBoard = ppv.getString('B');
            sThread = ppv.getString('T');

            if(sBoard != null &&
               sBoard.matches("\\p{Alnum}+") &&
               sThread != null &&
               sThread.matches("\\d+")){
                vtiScrapItem =
                    V2CThreadItem.getThreadItem(new StringBuffer().
                                                append("http://localboard/").
                                                append(sBoard).
                                                append('/').
                                                toString(),
                                                new StringBuffer().
                                                append(sThread).
                                                append(".dat").
                                                toString());
                if(vtiScrapItem != null){
                    vbiScrapBoard = vtiScrapItem.getBoardItem();
                }
            }

            // The format is read even when the stored board or thread was rejected.
            sFormat = ppv.getString('F');
        }

        // Fallback when no 'F' value is stored.
        if(sFormat == null){
            sFormat = "%P%n%n\u5143\u30ec\u30b9\uff1a %H";
        }

        final V2CBoardItem[] ab;

        if((ab = V2CBoardItem.getLocalBoards()) == null){
            V2CSwingUtil.showErrorMessage("ローカル板が存在しません。");
            return;
        }

        final V2CBoardItem vbiBoard;

        // With a single local board no dialog is shown.
        if(ab.length > 1){
            V2CBoardItem vbiDefault;

            vbiDefault = ab[0];

            if(vbiScrapBoard != null){
                // Starts at 1 because ab[0] is already the default. Boards are matched by
                // identity.
                for(int i=1;i<ab.length;i++){
                    if(ab[i] == vbiScrapBoard){
                        vbiDefault = vbiScrapBoard;
                        break;
                    }
                }
            }

            vbiBoard = (V2CBoardItem)V2CSwingUtil.showComboBoxDialog(ab, vbiDefault, "レスを追加する板：", "ローカルスレッドに追加");

            // A null choice means the dialog was cancelled.
            if(vbiBoard == null){
                return;
            }
        }else{
            vbiBoard = ab[0];
        }

        final ArrayList ayList;

        ayList = new ArrayList();

        final V2CThreadItem[] at;

        if((at = vbiBoard.getBoardHashMap().getThreads(true)) != null){
            for(int i=0;i<at.length;i++){
                final V2CThreadItem vti;

                // Null thread entries are skipped.
                if((vti = at[i]) != null){
                    ayList.add(vti);
                }
            }
        }
        
        final int iLength;

        if((iLength = ayList.size()) == 0){
            V2CSwingUtil.showErrorMessage("ローカルスレッドが存在しません。");
            return;
        }

        final V2CThreadItem vtiScrap;

        if(iLength > 1){
            // Sorts by title, with null titles placed before all others.
            Collections.sort(ayList, new Comparator(){
                    public int compare(final Object arg0, final Object arg1)
                    {
                        final String s0;
                        final String s1;

                        s0 = ((V2CThreadItem)arg0).getTitle();
                        s1 = ((V2CThreadItem)arg1).getTitle();

                        if(s0 != null){
                            if(s1 != null){
                                return s0.compareTo(s1);
                            }
                            return 1;
                        }
                        if(s1 != null){
                            return -1;
                        }
                        return 0;
                    }
                });

            V2CThreadItem vtiDefault;

            vtiDefault = (V2CThreadItem)ayList.get(0);

            // vbiScrapBoard is non-null only when vtiScrapItem is. The identity match succeeds
            // only if the previous thread is in the chosen board's list.
            if(vbiScrapBoard != null){
                for(int i=1;i<iLength;i++){
                    if(ayList.get(i) == vtiScrapItem){
                        vtiDefault = vtiScrapItem;
                        break;
                    }
                }
            }

            vtiScrap = (V2CThreadItem)V2CSwingUtil.showComboBoxDialog(ayList, vtiDefault, "レスを追加するスレッド：", "ローカルスレッドに追加");

            if(vtiScrap == null){
                return;
            }
        }else{
            vtiScrap = (V2CThreadItem)ayList.get(0);
        }

        boolean bScrap = false;

        // Each res is appended on its own, and one success is enough to refresh and remember the
        // target.
        for(int i=0;i<as.length;i++){
            if(V2CLocalThreadUtil.appendResToLocalThread(vtiThreadItem, as[i], vtiScrap, sFormat, bSelection)){
                bScrap = true;
            }
        }

        if(bScrap){

            final V2CThreadPanel zPanel;

            // An open panel for the target thread rereads its local file so the new res appears.
            if((zPanel = V2CThreadPanel.getOpenPanel(vtiScrap)) != null){
                zPanel.reReadLocalFile(true);
            }

            if(ppv == null){
                ppv = new V2CPackedPropValue();
            }

            final String sKey;

            // Board and thread are stored only when the thread has a key. Any existing 'F' entry
            // stays in the value as it was.
            if((sKey = vtiScrap.getThreadKey()) != null){
                ppv.setString('B', vbiBoard.getBoardDir());
                ppv.setString('T', sKey);
                prop.putPackedValue("ThreadView.ScrapConf", ppv);
            }
        }
    }

    void openResWithExtBrowser(final Point zPoint)
    {
        // Not available for new threads or local threads.
        if(bNewThread || vtiThreadItem.isLocalThread()){
            return;
        }

        final V2CResItem rzItem;

        if(zPoint != null){
            if((rzItem = getResItemAt(zPoint.y)) == null){
                return;
            }
        }else{
            if((rzItem = getResItemOfPopup()) == null){
                return;
            }
        }

        final String sURL;

        if(bTwitter){
            // In a Twitter panel every res item is a V2CTweetItem.
            sURL = ((V2CTweetItem)rzItem).getURLString(false);
        }else{
            sURL = rzItem.getURLString(vtiThreadItem);
        }

        if(sURL != null){
            V2CMiscUtil.openLinkOutside(sURL, this);
        }
    }

    void getTweetsFromNext(final Point zPoint)
    {
        if(!bTwitter){
            return;
        }

        final V2CResItem rzItem;

        if(zPoint != null){
            if((rzItem = getResItemAt(zPoint.y)) == null){
                return;
            }
        }else{
            if((rzItem = getResItemOfPopup()) == null){
                return;
            }
        }

        final V2CThreadPanel zPanel;

        // A popup panel hands the request to the open panel for the thread. Otherwise this panel
        // must itself be a V2CThreadPanel.
        if(bPopup){
            zPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem, true);
            if(zPanel == null){
                return;
            }
        }else{
            zPanel = (V2CThreadPanel)this;
        }

        zPanel.getThreadFrom((V2CTweetItem)rzItem);
    }
    
    void toggleBookmark(final Point zPoint)
    {
        toggleBookmark(getResItemAt(zPoint.y));
    }

    void toggleBookmarkSelRes()
    {
        toggleBookmark(getSelectedRes());
    }

    void setBookmark(final boolean bBookmark)
    {
        if(bTwitter || bNewThread){
            return;
        }

        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) != null){
            setBookmark(rzItem, bBookmark);
        }
    }

    private void toggleBookmark(final V2CResItem rzItem)
    {
        if(rzItem != null){
            // Clears the bookmark when this res already holds it, otherwise moves it here.
            setBookmark(rzItem, (iBookMark != rzItem.getResIndex()));
        }
    }

    private void setBookmark(final V2CResItem rzItem, final boolean bBookmark)
    {
        if(bTwitter || bNewThread){
            return;
        }

        final V2CProperty prop;

        prop = vtiThreadItem.getProperty();

        final int iNextBookMark;

        // The bookmark persists in the thread's property. Clearing removes the key and stores -1
        // in iBookMark.
        if(bBookmark){
            iNextBookMark = rzItem.getResIndex();
            prop.putInt("ThreadView.BookMark:", iNextBookMark);
        }else{
            iNextBookMark = -1;
            prop.remove("ThreadView.BookMark:");
        }

        iBookMark = iNextBookMark;

        V2CThreadPanel zPanel;

        if((zPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem)) != null){
            // A popup panel also updates the open panel's field so both show the same bookmark.
            if(bPopup){
                zPanel.iBookMark = iNextBookMark;
            }
            V2CThreadPanel.styleChanged(null);
        }
    }
    
    void createNewThread(boolean bReply, final Point zPoint, final String sCommand)
    {
        final V2CBoardItem vbiBoard;

        vbiBoard = vtiThreadItem.getBoardItem();

        V2CResItem zRes;

        zRes = null;

        // A reply is made only without a point and with a two-character command starting with 'M'.
        // If that command finds no popup res, nothing is created at all.
        if(bReply){
            if(zPoint != null){
                bReply = false;
            }else if(sCommand != null && sCommand.length() == 2 && sCommand.charAt(0) == 'M'){
                if((zRes = getResItemOfPopup()) == null){
                    return;
                }
            }else{
                bReply = false;
            }
        }

        if(bReply){
            vbiBoard.createNewThread(this.vtiThreadItem, zRes);
        }else{
            vbiBoard.createNewThread();
        }
    }

    private void updateNoName()
    {
        final V2CBoardItem vbiBoard;

        vbiBoard = vtiThreadItem.getBoardItem();

        final String[] as;

        slNoName = as = vbiBoard.getNoName();

        bBBS_JP_CHECK = (vbiBoard.is2ch() && vbiBoard.isSettingPropertyDefined("BBS_JP_CHECK"));

        // Only on 2ch boards that define BBS_JP_CHECK. The array must then hold at least one
        // entry. It is changed in place, so slNoName sees the same changes.
        if(bBBS_JP_CHECK){
            final String sSec;

            if((sSec = as[as.length - 1]) != null){
                as[as.length - 1] = new StringBuffer().append(sSec).append('(').toString();

                // Fills null entries from the third-to-last index down to 0 with the original last
                // value; the second-to-last entry is never filled. Example: {null, null, "X"}
                // becomes {"X", null, "X("}.
                for(int i=as.length-3;i>=0;i--){
                    if(as[i] == null){
                        as[i] = sSec;
                    }
                }
            }
        }
    }

    void addToNoName()
    {
        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        final String sNoName;

        if((sNoName = rzItem.getNameString()) == null ||
           sNoName.length() == 0){
            return;
        }

        final V2CBoardItem vbiBoard;

        vbiBoard = this.vtiThreadItem.getBoardItem();

        final String[] asNoName;

        asNoName = vbiBoard.getUDNoName();

        // An exact duplicate of an existing user-defined name is not added again.
        if(asNoName != null){
            for(int i=0;i<asNoName.length;i++){
                if(sNoName.equals(asNoName[i])){
                    return;
                }
            }
        }

        final String sKey;
        final V2CProperty vpValue;

        sKey = "Board.AnonymousName";

        vpValue = vbiBoard.getProperty();

        final String sEscpNoName;
        final String sCurrentNoName;

        // The name is comma-escaped because the property is a comma-separated list.
        sEscpNoName = V2CMiscUtil.escapeComma(sNoName);

        if((sCurrentNoName = vpValue.get(sKey)) != null){
            vpValue.put(sKey, new StringBuffer().append(sCurrentNoName).append(',').append(sEscpNoName).toString());
        }else{
            vpValue.put(sKey, sEscpNoName);
        }

        // Recomputes slNoName and restyles panels so the new setting shows at once.
        updateNoName();
        V2CThreadPanel.styleChanged();
    }

    void deleteNoName()
    {
        final V2CBoardItem vbiBoard;

        vbiBoard = this.vtiThreadItem.getBoardItem();

        final String[] asNoName;

        asNoName = vbiBoard.getUDNoName();

        final V2CProperty vpValue;

        vpValue = vbiBoard.getProperty();

        final String sKey;

        sKey = "Board.AnonymousName";

        // Nothing to delete unless both the user-defined list and the stored property exist.
        if((asNoName == null) ||
           asNoName.length == 0 ||
           vpValue.get(sKey) == null){
            V2CSwingUtil.showErrorMessage("名無が設定されていません。");
            return;
        }

        final int iNoName;

        iNoName = asNoName.length;

        final Object oDelNoName;
        final V2CMain z2Main;

        z2Main = V2CMain.v2cMain;

        if((oDelNoName = JOptionPane.showInputDialog(z2Main, V2CSwingUtil.wrapString("削除する名無："), "名無の削除", JOptionPane.QUESTION_MESSAGE, null, asNoName, asNoName[0])) == null){
            return;
        }

        if(iNoName > 1){
            final StringBuffer sbNoName;

            sbNoName = new StringBuffer();

            // Rebuilds the list without every entry equal to the chosen one, re-escaping commas.
            // The trailing comma is cut before storing.
            for(int i=0;i<iNoName;i++){
                final String sNoName;

                sNoName = asNoName[i];

                if(!oDelNoName.equals(sNoName)){
                    sbNoName.append(V2CMiscUtil.escapeComma(sNoName));
                    sbNoName.append(',');
                }
            }

            vpValue.put(sKey, sbNoName.substring(0, sbNoName.length() - 1));
        }else{
            vpValue.remove(sKey);
        }

        updateNoName();
        V2CThreadPanel.styleChanged();
    }

    void setTLastWriteToThis()
    {
        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        // The time is set first, then the status is registered, then listeners are notified.
        this.vtiThreadItem.setTLastWrite(rzItem.getTime());
        this.vtiThreadItem.registerLocalThreadStatus();
        this.vtiThreadItem.threadStatusChanged();
    }

    void clearTLastWrite()
    {
        // Already cleared, so the status is neither registered nor announced again.
        if(this.vtiThreadItem.getTLastWrite() == 0){
            return;
        }
        this.vtiThreadItem.setTLastWrite(0);
        this.vtiThreadItem.registerLocalThreadStatus();
        this.vtiThreadItem.threadStatusChanged();
    }

    void copyNMIB(final String sCommand)
    {
        // The fifth character picks the field: U user name, N name, M mail, I ID, B Be ID.
        if(sCommand == null || sCommand.length() < 5){
            return;
        }

        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        String sString;
        final char cNMIB;

        cNMIB = sCommand.charAt(4);

        sString = null;

        if(cNMIB == 'U'){
            sString = rzItem.getUserName();
        }else if(cNMIB == 'N'){
            sString = rzItem.getNameString();
        }else if(cNMIB == 'M'){
            sString = rzItem.getMail();
        }else if(cNMIB == 'I'){
            final V2CTextSegment vsSegment;

            // an ID segment under the popup is copied as it is
            if((vsSegment = getTextSegmentOfPopup()) != null &&
               vsSegment.getType() == 4){
                sString = vsSegment.toString();
            }else{
                sString = rzItem.getID();

                final String sIDLabel;

                // When the res has an ID label, it is prefixed to the ID.
                if((sIDLabel = rzItem.getIDLabel()) != null){
                    sString = new StringBuffer().append(sIDLabel).append(sString).toString();
                }
            }
        }else if(cNMIB == 'B'){
            final int iBeID0;

            // Only a positive Be ID is copied.
            if((iBeID0 = rzItem.getBeID0()) > 0){
                sString = String.valueOf(iBeID0);
            }
        }

        // Null or empty values are never copied.
        if(sString != null && sString.length() > 0){
            V2CMain.copyString(sString);
        }
    }
    
    void performIDAction(final String sCommand, final ActionEvent _zEvent)
    {
        if(sCommand == null || sCommand.length() != 1){
            return;
        }

        final char cCommand;

        cCommand = sCommand.charAt(0);

        final V2CThreadPanel zControlPanel;

        // Every command, including 'h' and 'a', needs an attached panel and a popup res.
        if((zControlPanel = V2CThreadPanel.getAttachedPanel(vtiThreadItem)) == null){
            return;
        }

        final V2CResItem rzItem;

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        if(cCommand == 'F'){
            zControlPanel.filterID(rzItem.getIDForDupCheck2());
            return;
        }else if(cCommand == 'L'){
            zControlPanel.addToLogSearch(false);
            return;
        }else if(cCommand == 'A'){
            // Opens the highlight dialog for the popup res's auxiliary string, without duplicate
            // checking.
            setIDHighlight(null, false);
            return;
        }else if((cCommand == 'h') || (cCommand == 'a')){
            final boolean bDefault;

            // 'h' edits the default highlight, 'a' the other one.
            bDefault = (cCommand == 'h');

            final V2CIDHighlightItem vsItem;

            if((vsItem = new V2CIDColorAliasSP(bDefault).showDialog()) != null){
                vsItem.saveAsDefault(bDefault);
            }
            return;
        }

        final String sID;

        // IDs of four characters or fewer are ignored.
        if((sID = rzItem.getIDForDupCheck2()) == null || sID.length() <= 4){
            return;
        }
        
        final int[] aiID;

        if((aiID = vtrThreadRes.getResOfID(-1, sID)) == null){
            return;
        }

        // 'N' and 'T' pass true as the second argument, 'D' and 'C' pass false. The third argument
        // is true only for 'T' or 'D'.
        if(cCommand == 'N' || 
           cCommand == 'T'){
            setHideThisRes(aiID, true, (cCommand == 'T'));
        }else if(cCommand == 'D' ||
                 cCommand == 'C'){
            setHideThisRes(aiID, false, (cCommand == 'D'));
        }else{
            return;
        }
    }

    void addToLogSearch(final boolean bAddBeID)
    {
        final V2CResItem rzItem; 

        if((rzItem = getResItemOfPopup()) == null){
            return;
        }

        final String sAddString;

        if(bAddBeID){
            final int iBeID0;

            // Only a positive Be ID is added; a null ID adds nothing.
            if((iBeID0 = rzItem.getBeID0()) <= 0){
                return;
            }
            sAddString = String.valueOf(iBeID0);
        }else{
            sAddString = rzItem.getID();
        }

        if(sAddString != null){
            V2CLogSearchPanel.addWord(sAddString, bAddBeID);
        }
    }

    void setIDHighlight(Point zPoint, final boolean bDupChk)
    {
        final V2CResItem rzItem;
        final String sID;

        if(zPoint != null){
            if((rzItem = getResItemAt(zPoint.y)) == null){
                return;
            }
        }else{
            if((rzItem = getResItemOfPopup()) == null){
                return;
            }
        }

        // With bDupChk the duplicate-check ID is used, otherwise the auxiliary string. Values of
        // four characters or fewer are ignored.
        if((sID = 
            (bDupChk ? 
             rzItem.getIDForDupCheck() :
             rzItem.getAuxString())) == null ||
           sID.length() <= 4){
            return;
        }

        final V2CBoardItem vbiBoard;

        vbiBoard = this.vtiThreadItem.getBoardItem();

        final V2CIDHighlightItem vihlAction;

        if((vihlAction = new V2CIDColorAliasSP(vbiBoard, sID, bDupChk).showDialog()) == null){
            return;
        }

        // For duplicate checks the ID is stored after conversion by toIDForDupCheck2.
        vbiBoard.setIDHighlight(bDupChk ? V2CResItem.toIDForDupCheck2(sID) : sID, bDupChk, vihlAction);

        final Color vNextLastIDHighLightColor;
        // Only a non-null colour replaces the shared last colour and is saved.
        if((vNextLastIDHighLightColor = vihlAction.vHighlightColor) != null){
            V2CAbstractThreadPanel.vLastIDHighLightColor = vNextLastIDHighLightColor;
            V2CAbstractThreadPanel.saveIDConf();
        }
        V2CThreadPanel.styleChanged(vbiBoard);
        V2CThreadPanel.repaintActivePanels(true);
    }

    void setBeLabel(final boolean bAdd)
    {
        final V2CResItem rzItem;

        Integer zBeID;

        // Nothing happens without a popup res that has a Be ID.
        if((rzItem = getResItemOfPopup()) == null ||
           (zBeID = rzItem.getBeID()) == null){
            return;
        }

        V2CBeIDItem.add(zBeID, bAdd);
    }

    void copyThreadItem()
    {
        V2CFavoritePanel.copyThreadItem(vtiThreadItem);
    }

	/**
	 *  スレをHTMLとしてセーブするメニュー項目の処理。
	 *  単にテキストをラップするだけでなく、スレ内リンクURLや
	 *  <img> 展開部分を適切な形式に変換する。
	 */
	void convertToHTML() {

		// Twitter and new-thread panels have no thread file to save.
		if (bTwitter) {
			return;
		}
		if (bNewThread) {
			return;
		}
		File fDir = null;
		String sTemp = V2CMain.getUserProperty().get("HTMLSaveDir");
		if (sTemp != null) {
			fDir = new File(sTemp);
		}
		// The default directory is used when no save directory is stored or the stored one no
		// longer exists.
		if (fDir == null || !fDir.exists()) {
			fDir = V2CLocalFileHandler.getV2CDir();
		}
		
		JFileChooser jfc = V2CSwingUtil.createFileChooser(fDir);
		String sFileName = vtiThreadItem.getDatName();
		// Without a dat name nothing can be proposed, so no dialog is shown.
		if (sFileName == null || sFileName.length() == 0) {
			return;
		}
		int iIndex = sFileName.lastIndexOf('.');
		// The dot is kept and only the extension is replaced. For example, "1234567890.dat"
		// becomes "1234567890.htm" on Windows and "1234567890.html" elsewhere.
		if (iIndex >= 0) {
			sFileName = sFileName.substring(0, iIndex+1);
		}
		sFileName += V2CApp.isWinType() ? "htm" : "html";
		jfc.setSelectedFile(new File(fDir, sFileName));
		
		if (jfc.showSaveDialog(V2CMain.v2cMain) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File fSaved = jfc.getSelectedFile();
		fDir = fSaved.getParentFile();
		if (fDir != null) {
			// The chosen directory is stored before the overwrite prompt, so it is remembered even
			// if the user cancels there.
			V2CMain.getUserProperty().put("HTMLSaveDir", fDir.getPath());
		}
		if (fSaved.exists()) {
			if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, V2CSwingUtil.wrapString(V2CJStr.getFileExistsMessage(fSaved)),
											  "Warning", JOptionPane.OK_CANCEL_OPTION,
											  JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}
		}
		// MS932 matches the Shift_JIS meta tag in the header and the charset passed to
		// generateReference.
		BufferedWriter bw = V2CLocalFileHandler.getBufferedWriter(fSaved, false, "MS932");
		if (bw == null) {
			return;
		}
		try {
			// ヘッダー。
			bw.write("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">\n");
			bw.write("<title>"); bw.write(encodeToHTML(vtiThreadItem.getTitle(), false)); bw.write("</title>\n");
			bw.write("</head>\n<body bgcolor=#efefef text=black link=blue alink=red vlink=#660099>\n<font size=+1 color=red>");
			bw.write(encodeToHTML(vtiThreadItem.getTitle(), false)); bw.write("</font><br>\n<a href=\"");
			String sURL = vtiThreadItem.getFormalURLString();
			bw.write(encodeToHTMLAttribute(sURL)); bw.write("\">"); bw.write(encodeToHTML(sURL, false)); bw.write("</a>\n<dl>\n");
			
			// ヘッダー処理終わり。 本文処理。
			for (int i=0; i<nDisplayIndex; ++i) {
				int iIndex2 = nlDisplayIndex[i];
				String sResNumber = String.valueOf(iIndex2+1);
				V2CResItem viItem = vtrThreadRes.getResItem(iIndex2);
				// Missing res and res that fail isNotNG() are left out of the file.
				if (viItem == null || !viItem.isNotNG()) {
					continue;
				}
				bw.write("<dt><a name=\"R"); bw.write(sResNumber); bw.write("\">");
				bw.write(sResNumber); bw.write("</a> 名前：");
				sTemp = viItem.getMail();
				boolean bMailTo = (sTemp != null && sTemp.length() > 0);
				if (bMailTo) {
					bw.write("<a href=\"mailto:");
					bw.write(encodeToHTMLAttribute(sTemp));
					bw.write("\">");
				}
				else {
					bw.write("<font color=green>");
				}
				bw.write("<b>");
				V2CName n = viItem.getName();
				if (n != null) {
					writeHTMLString(n, bw);
				}
				bw.write("</b>");
				if (bMailTo) {
					bw.write("</a>");
				}
				else {
					bw.write("</font>");
				}
				bw.write(' ');
				bw.write("：");
				sTemp = viItem.getTimeString();
				if (sTemp != null) {
					bw.write(encodeToHTML(sTemp, false));
				}
				sTemp = viItem.getID();
				if (sTemp != null && sTemp.length() > 0) {
					bw.write(' ');
					String sTemp2 = viItem.getIDLabel();
					// IDLabel may start with two spaces. One space was already written just above,
					// so one is dropped: "  ID:" becomes " ID:".
					if (sTemp2 != null && sTemp2.length() >= 2 && sTemp2.charAt(0) == ' ' && sTemp2.charAt(1) == ' ') {
						sTemp2 = sTemp2.substring(1);
					}
					bw.write(encodeToHTML(sTemp2, false));
					bw.write(encodeToHTML(sTemp, false));
				}
				sTemp = viItem.getStockString();
				if (sTemp != null && sTemp.length() > 0) {
					bw.write(" <a href=\"");
					bw.write(encodeToHTMLAttribute(viItem.getStockURLString()));
					bw.write("\">");
					bw.write(encodeToHTML(sTemp, false));
					bw.write("</a>");
				}
				String sBePoint = viItem.getBePoint();
				if (sBePoint != null && sBePoint.length() > 0) {
					String sProfURL = createBeProfileURLString(viItem);
					if (sProfURL != null) {
						bw.write(" <a href=\"");
						bw.write(encodeToHTMLAttribute(sProfURL));
						bw.write("\">");
						bw.write(encodeToHTML(sBePoint, false));
						bw.write("</a>");
					}
					else {
						bw.write(' ');
						bw.write(encodeToHTML(sBePoint, false));
					}
				}
				sTemp = viItem.getYutai();
				if (sTemp != null && sTemp.length() > 0) {
					bw.write(' ');
					bw.write(encodeToHTML(sTemp, false));
				}
				sTemp = viItem.getAuxString();
				if (sTemp != null && sTemp.length() > 0) {
					bw.write(" <font size=-1>[");
					bw.write(encodeToHTML(sTemp, false));
					bw.write("]</font>");
				}
				bw.write("<dd>");
				writeHTMLString(viItem, bw);
				bw.write("<br>\n");
			}
			bw.write("</dl>\n</body>\n</html>\n");
		}
		catch (IOException ignore) { }
		finally {
			try {
				// bw is non-null here because of the check above. Write and close errors are
				// ignored, and the method ends without notice.
				bw.close();
			}
			catch (IOException ignore) { }
		}
	}

	/**
	 *  HTML特有のエスケープを行う。
	 */
	private String encodeToHTML(String sMessage, boolean bNLtoBR) {

		// '&' is escaped first so that the '&' of the entities added for '<' and '>' is not
		// escaped again. Swapping this order would turn "<" into "&amp;lt;".
		if (sMessage.indexOf('&') >= 0) {
			sMessage = sMessage.replaceAll("&", "&amp;");
		}
		if (sMessage.indexOf('<') >= 0) {
			sMessage = sMessage.replaceAll("<", "&lt;");
		}
		if (sMessage.indexOf('>') >= 0) {
			sMessage = sMessage.replaceAll(">", "&gt;");
		}
		if (bNLtoBR && sMessage.indexOf('\n') >= 0) {
			sMessage = sMessage.replaceAll("\n", "<br>");
		}
		// 文字コードは "MS932" 固定。
		return V2CMiscUtil.generateReference(sMessage, "MS932", true, true);
	}

	/**
	 *  HTMLの属性値として出力するためのエスケープを行う。
	 */
	private String encodeToHTMLAttribute(String sValue) {

		String sEncoded = encodeToHTML(sValue, false);
		// The quote is replaced after encodeToHTML, so the '&' of "&quot;" is never doubled. Every
		// attribute written here is wrapped in double quotes, so a bare '"' would end the value
		// early.
		if (sEncoded.indexOf('"') >= 0) {
			sEncoded = sEncoded.replace("\"", "&quot;");
		}
		return sEncoded;
	}

	/**
	 *  V2CHTMLStringの各部分をHTMLで適切な形式で出力する。
	 */
	void writeHTMLString(V2CHTMLString viMessageParts, BufferedWriter bw)
		throws IOException {

		V2CTextSegment[] viaList = viMessageParts.getTextSegments();
		// Only the first getSegmentCount() entries are iterated, not the whole array.
		int nCount = viMessageParts.getSegmentCount();
		String sTemp;
		for (int i=0; i<nCount; ++i) {
			boolean bNewLineSuppress = false;
			V2CTextSegment viPart = viaList[i];
			int iType = viPart.getType();
			String sHRef = null;
			if (iType == 536870912) {
				// 画像
				if (viPart.getSubType() == 0) {
					bw.write("<img src=\"");
					bw.write(encodeToHTMLAttribute(((V2CSSSPTextSegment) viPart).getURLString()));
					bw.write("\"><br>");
				}
			}
			else if (iType == 8) {
				// URLリンク
				sHRef = ((V2CLinkTextSegment) viPart).getURLString();
			}
			else if (iType == 2) {
				// レスアンカー：表示中の最初のレスへのリンクにする。
				int[] iaNumber = viPart.getResLinkNumber(vtrThreadRes.getNRes());
				// The link goes to the first anchor number whose res is in nlDisplayIndex. Only
				// displayed res get a name="R…" target in the saved file. With no such res, the
				// segment is written as plain text.
				if (iaNumber != null && iaNumber.length > 0) {
					for (int k=0; k<iaNumber.length; ++k) {
						int iAnchor = iaNumber[k];
						boolean ok = false;
						for (int j=0; j<nDisplayIndex; ++j) {
							if (iAnchor == nlDisplayIndex[j]) {
								ok = true;
								break;
							}
						}
						if (ok) {
							// The index is zero-based and the name is one-based, matching the
							// name="R" + (index+1) written in convertToHTML. For example, index 4
							// links to "#R5".
							sHRef = "#R" + (iAnchor+1);
							break;
						}
					}
				}
			}
			else if (iType == 8388608) {
				// 書式指定：正の値が開始タグ、負の値が終了タグ。
				int i2 = viPart.getSubType();
				if (i2 == 2) {
					bw.write("<b>");
				}
				else if (i2 == -2) {
					bw.write("</b>");
				}
				else if (i2 == 3) {
					bw.write("<i>");
				}
				else if (i2 == -3) {
					bw.write("</i>");
				}
				else if (i2 == 5) {
					bw.write("<s>");
				}
				else if (i2 == -5) {
					bw.write("</s>");
				}
				else if (i2 == 6) {
					Color c = ((V2CFontTextSegment) viPart).getColor();
					if (c != null) {
						bw.write("<font color=\"");
						bw.write(V2CSwingUtil.colorToString(c));
						bw.write("\">");
					}
					else {
						bw.write("<font>");
					}
				}
				else if (i2 == -6) {
					bw.write("</font>");
				}
				else if (i2 == 7) {
					// List tags already break the line, so the segment's own trailing <br> is
					// skipped.
					bNewLineSuppress = true;
					bw.write("<ul>");
				}
				else if (i2 == -7) {
					bNewLineSuppress = true;
					bw.write("</ul>");
				}
				else if (i2 == 9) {
					bw.write("<p>");
				}
				else if (i2 == -9) {
					bw.write("</p>");
				}
				else if (i2 == 10) {
					bw.write("<blockquote>");
				}
				else if (i2 == -10) {
					bw.write("</blockquote>");
				}
			}
			boolean bURL = (sHRef != null);
			if (bURL) {
				bw.write("<a href=\"");
				bw.write(encodeToHTMLAttribute(sHRef));
				bw.write("\">");
			}
			CharSequence sPart = viPart.getString();
			if (sPart != null && sPart.length() > 0) {
				sTemp = encodeToHTML(sPart.toString(), false);
				bw.write(sTemp);
			}
			if (bURL) {
				bw.write("</a>");
			}
			if (!bNewLineSuppress && viPart.newLineNext()) {
				bw.write("<br>");
			}
		}
	}

	/**
	 *  レス番号をフォーマットした文字列を取得する。
	 *  @param bSel true なら選択範囲のレス番号。false ならポップアップメニューの位置のレス番号。
 	 */
	String getResNumberString(boolean bSel) {

		int iTemp;
		if (bSel) {			// 範囲
			if (!isSelectionActive()) {
				return null;
			}
			int iSelStart = cpSelStart.iRes;
			int iSelEnd = cpSelEnd.iRes;
			// A selection inside one res gives a single number. Otherwise appendNumberArray lists
			// the displayed res between the two ends.
			if (iSelStart == iSelEnd) {
				iTemp = iSelStart+1;
				return String.valueOf(iTemp);
			}
			else {
				StringBuffer sb = new StringBuffer();
				V2CMiscUtil.appendNumberArray(nlDisplayIndex, iSelStart, iSelEnd, nDisplayIndex, sb);
				return sb.toString();
			}
		}
		V2CResItem viItem = null;
		// pPopupMenu is read once, so the null check and the use see the same value.
		Point pPopup = pPopupMenu;
		if (pPopup != null) {
			viItem = getResItemAt(pPopup.y);
		}
		return viItem != null ? String.valueOf(viItem.getResIndex() + 1) : null;
	}
	
	/**
	 *  選択中のテキストを引用して書き込みパネルの本文に挿入する。
	 */
	void resToSelText() {
		
		if (bTwitter) {
			return;
		}
		
		// 同じスレを表示しているスレパネルに対してのみ行う。
		V2CAbstractThreadPanel atpParent = getRootPanel();
		// Quoting only applies when the root panel is a V2CThreadPanel for an existing thread and
		// holds this same thread item object.
		if ((atpParent instanceof V2CThreadPanel) &&
			!atpParent.bNewThread &&
			(atpParent.vtiThreadItem == vtiThreadItem)) {

			if (!isSelectionActive()) {
				return;
			}
			String sSelText = V2CMain.getSelectedString();
			if (sSelText == null || sSelText.length() == 0) {
				return;
			}
			// Extra capacity is reserved for the ">>" header and the quote marks added per line.
			StringBuffer sb = new StringBuffer((int) (sSelText.length() * 1.2));
			sb.append(">>");
			int iSelStart = cpSelStart.iRes;
			int iSelEnd = cpSelEnd.iRes;

			if (iSelStart == iSelEnd) {
				int iTemp = iSelStart+1;
				sb.append(String.valueOf(iTemp));
			}
			else {
				V2CMiscUtil.appendNumberArray(nlDisplayIndex, iSelStart, iSelEnd, nDisplayIndex, sb);
			}
			sb.append('\n');
			String sNewText = addReferenceMark(sSelText);
			sb.append(sNewText);
			int iLength = sNewText.length();

			// 改行で終わっていなければ改行を追加する。
			if (sNewText.charAt(iLength-1) != '\n') {
				sb.append('\n');
			}
			((V2CThreadPanel) atpParent).openWritePanelAndInsertText(sb.toString(), true);
		}
	}

	/**
	 *  選択範囲のレス番号をスレタイトル、URLと合わせてコピーする。
	 */
	void copyWithTitleAndURL() {

		if (bTwitter) {
			return;
		}
		if (!isSelectionActive()) {
			return;
		}
		int iSelStart = cpSelStart.iRes;
		int iSelEnd = cpSelEnd.iRes;

		// 選択終了位置がレスの先頭なら、そのレスは含めない。
		if (iSelStart < iSelEnd && cpSelEnd.iChar == 0) {
			--iSelEnd;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(vtiThreadItem.getTitle());
		sb.append('\n');
		sb.append(vtiThreadItem.getFormalURLString());
		// If the board supports res URLs, the numbers are appended straight after the URL.
		// Otherwise they go in parentheses, for example "URL (4-5)".
		boolean bNoResURL = !vtiThreadItem.getBBS().isResURLSupported();
		if (bNoResURL) {
			sb.append(" (");
		}
		sb.append(iSelStart+1);
		if (iSelStart < iSelEnd) {
			sb.append('-');
			sb.append(iSelEnd+1);
		}
		if (bNoResURL) {
			sb.append(')');
		}
		sb.append('\n');
		V2CMain.copyWithTitleAndURL(sb.toString());
	}

	/**
	 *  選択中の文字列をキーワードとして定義する。
	 */
	void addSelTextToKeyword() {

		String sText = sSelText;
		if (sText == null) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		
		// 前後の改行を取り除く。
		if (sText.startsWith("\n")) {
			sText = sText.substring(1);
		}
		if (sText.endsWith("\n")) {
			sText = sText.substring(0, sText.length()-1);
		}
		if (sText.length() == 0 || sText.indexOf('\n') >= 0) {
			V2CMain.setErrorMessage("改行を含むキーワードは設定できません。");
			return;
		}
		V2CKeywordHighlightSet.setKeyword(vtiThreadItem, sText);
	}
	
	/**
	 *  選択中のテキストを短縮文字列として登録する。
	 */
	void addSelTextToShortPhrase() {
		V2CSwingUtil.addToShortPhrase(sSelText);
	}

	/**
	 *  選択範囲にマーカーを描く。
	 */
	void selTextDrawMarker() {

		if (bTwitter) {
			return;
		}
		if (!isSelectionActive()) {
			return;
		}
		
		// 開始点、終了点ともに文字位置が取れる場合のみ描く。
		int iResT = cpSelStart.iRes;
		int iResB = cpSelEnd.iRes;
		int iPtS = cpSelStart.getMessageCharIndex();
		int iPtE = cpSelEnd.getMessageCharIndex();
		// A negative character index means that end of the selection is not on message text, so no
		// marker is drawn.
		if (iPtS < 0 || iPtE < 0) {
			return;
		}
		if (iResT == iResB && iPtS == iPtE) {
			// 範囲が１文字も無ければ、描かない。
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		if (vTextMarker.checkMatch(iResT, iPtS, iResB, iPtE)) {
			// 既存のマーカーと一致する場合は描かない。
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		V2CTextMarkerSP vti = new V2CTextMarkerSP();
		if (!vti.showDialog()) {
			return;
		}
		// The marker takes its time from the first res at or after iResT with a positive time. If
		// there is none, it searches backwards from iResT-1. If still none, the time stays 0.
		long lTime = 0;
		int nRes = vtrThreadRes.getNRes();
		for (int i=iResT; i<nRes; ++i) {
			V2CResItem vri = vtrThreadRes.getResItem(i);
			if (vri == null) {
				continue;
			}
			long lTime2 = vri.getTime();
			if (lTime2 > 0) {
				lTime = lTime2;
				break;
			}
		}
		if (lTime == 0) {
			for (int i=iResT-1; i>=0; --i) {
				V2CResItem vri = vtrThreadRes.getResItem(i);
				if (vri == null) {
					continue;
				}
				long lTime2 = vri.getTime();
				if (lTime2 > 0) {
					lTime = lTime2;
					break;
				}
			}
		}
		vTextMarker.addItem(iResT, iPtS, iResB, iPtE, lTime, vti);
		
		// 範囲内のキーワード強調を消去する。
		clearKeywordHighlight(iResT, iResB+1);
		
		repaintDrawingArea();
	}

	/** 
	 *  ポップアップ位置のマーカーを変更する。
	 */
	void changeMarker() {

		if (bTwitter) {
			return;
		}
		if (cpPopupPosition == null) {
			return;
		}
		int iChar = cpPopupPosition.getMessageCharIndex();
		if (iChar < 0) {
			return;
		}
		if (vTextMarker.changeMarker(cpPopupPosition.iRes, iChar, this)) {
			repaintDrawingArea();
		}
	}

	/**
	 *  マーカーを削除する。
	 */
	void deleteMarker(boolean bSel) {

		if (bTwitter) {
			return;
		}
		boolean bDone = false;
		if (bSel) {
			if (!isSelectionActive()) {
				return;
			}
			int iResT = cpSelStart.iRes;
			int iResB = cpSelEnd.iRes;
			int iPtS = cpSelStart.getMessageCharIndex();
			int iPtE = cpSelEnd.getMessageCharIndex();
			if (iPtS >= 0 && iPtE >= 0 && vTextMarker.deleteRange(iResT, iPtS, iResB, iPtE, this)) {
				bDone = true;
			}
		}
		else if (cpPopupPosition != null) {
			int iChar = cpPopupPosition.getMessageCharIndex();
			if (iChar >= 0 && vTextMarker.deleteAt(cpPopupPosition.iRes, iChar, this)) {
				bDone = true;
			}
		}
		if (bDone) {
			repaintDrawingArea();
		}
	}
	
	String createBeProfileURLString(V2CResItem viItem) {
		
		String sBENumber = viItem.getBeNumber();
		// An empty BE number, or one starting with '0', gets no profile link. The caller then
		// writes the point as plain text.
		if (sBENumber == null || sBENumber.length() == 0 || sBENumber.charAt(0) == '0') {
			return null;
		}
		String sProfURL = "http://be.2ch.net/test/p.php?i=" + sBENumber +
						  "&u=d:" + vtiThreadItem.getFormalURLString();
		String sBePoint = viItem.getBePoint();
		// A BE point starting with 'L' adds the one-based res number right after the thread URL in
		// the "u=d:" parameter.
		if (sBePoint != null && sBePoint.length() > 0 && sBePoint.charAt(0) == 'L') {
			sProfURL += (viItem.getResIndex() + 1);
		}
		return sProfURL;
	}

    /**
     * モリタポからスレ取得のためのダイアログを開き、実際に行う。
     */
    static void getThreadWithMoritapo() {
		
		if (!V2C2chBBS.isMoritapoLoggedIn()) {
			V2CSwingUtil.showErrorMessage("「ファイル」メニューの「モリタポログイン…」で\nログインしてください。");
			return;
		}
		V2CParseLinkResult vlr = null;
		V2CInputDialog aid = new V2CInputDialog("取得するスレッドのURL： ", null, null, null, 40, "モリタポでスレを取得");

		String sNetPath = aid.showDialog();
		if (sNetPath == null) {
			return;
		}
		sNetPath = sNetPath.trim();
		vlr = new V2CParseLinkResult(sNetPath);

		if (vlr.parse(true)) {
			V2CThreadPanel.getThreadWithMoritapo(vlr.getThreadItem());
		}
	}

	/**
	 *  モリタポからスレ取得する。
	 */
	void getThreadWithMoritapo(boolean bPopup) {

		if (!V2C2chBBS.isMoritapoLoggedIn()) {
			V2CSwingUtil.showErrorMessage("「ファイル」メニューの「モリタポログイン…」で\nログインしてください。");
			return;
		}
		V2CThreadItem vti = null;
		if (bPopup) {
			vti = getThreadItemOfPopupLink();
		}
		else {
			// Nothing is fetched while the display is updating or for a new-thread panel.
			if (bUpdating || isNewThread()) {
				return;
			}
			vti = vtiThreadItem;
		}
		getThreadWithMoritapo(vti);
	}

    /**
     * Does nothing for a null item, a thread whose board is not 2ch, or a thread that is still
     * active. The fetch runs on a worker thread while the progress panel is shown. If showPanel
     * returns false, the worker is interrupted.
     */
    static void getThreadWithMoritapo(final V2CThreadItem ti)
    {
        if (ti == null || !ti.getBBS().is2ch() || ti.isActive()) {
            return;
        }
        if (!V2CMain.isOnlineMode()) {
            V2CSwingUtil.showErrorMessage("オンライン状態ではありません");
            return;
        }
        if (!V2CSwingUtil.showOKCancelWarningDialog
            ("・モリタポを消費してHTML化された" +
             "dat落ちスレを取得後datファイルに変換・表示します。\n" +
             "・HTMLファイルの取得に失敗してもモリタポが消費される可能性があります。\n" +
             "・HTMLファイルからdatファイルへの変換に失敗する可能性があります。\n" +
             "・変換後のdatファイルが元の2chのdatファイルと違う可能性があります。\n" +
             "・この機能に関する質問は未来検索ブラジルではなくソフトウェア板のV2Cスレにお願いします。")) {
            return;
        }
        final V2CProgressPanel vpp = new V2CProgressPanel("チェック中…", "dat落ちスレの取得（モリタポ）");
        Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errorMessage = null;
                    try {
                        errorMessage = doGetThreadWithMoritapo(ti, vpp);
                    } finally {
                        vpp.hidePanel();
                    }
                    if (errorMessage != null) {
                        V2CMain.setErrorMessage(errorMessage);
                    }
                }
            });
        thread.start();
        if (!vpp.showPanel()) {
            thread.interrupt();
        }
    }
    
    /**
     * Returns null on success, otherwise a message for the user. It runs off the event thread, so
     * the swap of the local log is handed to the event queue at the end.
     */
    static String doGetThreadWithMoritapo(final V2CThreadItem ti, V2CProgressPanel vpp)
    {
        File htmlFile = V2CLocalFileHandler.getTempFile("morithrd.html");
        final File datFile = V2CLocalFileHandler.getTempFile("morithrd.dat");
        final File localFile = ti.getLocalFile();
        
        if (htmlFile.isDirectory()) {
            return htmlFile + "がフォルダです";
        }
        if (datFile.isDirectory()) {
            return datFile + "がフォルダです";
        }
        if (localFile.isDirectory()) {
            return localFile + "がフォルダです";
        }
        // Leftover temp files from an earlier run are deleted, but only when they are non-empty. A
        // failed delete stops the whole fetch.
        if (htmlFile.length() > 0L && !htmlFile.delete()) {
            return htmlFile + "を削除できませんでした";
        }
        if (datFile.length() > 0L && !datFile.delete()) {
            return datFile + "を削除できませんでした";
        }
        // The local log must be replaceable before any search request is made.
        if (localFile.exists() && !localFile.canWrite()) {
            return localFile + "が書き込み禁止です";
        }
        
        String threadURL = ti.getFormalURLString();
        String findURLBase = "http://find.2ch.net";
        String findQueryBase = "/index.php?STR=dat:";
        // The query is the formal thread URL appended to "/index.php?STR=dat:". The full link is
        // the find.2ch.net host plus this query.
        String findDatQueryBase = findQueryBase + threadURL;
        String findDatURL = findURLBase + findDatQueryBase;
        // The thread URL is sent as the referer.
        V2CHttpUtil.CAndC cac = V2CHttpUtil.getRawHTTPFile(findDatURL, threadURL, "text/html", 0L, null, 0);
        if (cac == null) {
            return "原因不明のネットワークエラー";
        }
        byte[] findDatBytes = cac.getRawContents();
        if (findDatBytes == null) {
            return "サーバからの応答内容が空です";
        }
        // The search result page is decoded as EUC-JP, while the fetched thread page is decoded as
        // MS932.
        String findDatHTML = V2CJPConverter.createString(findDatBytes, "EUC-JP");
        
        Pattern pattern;
        Matcher matcher;
        
        String pathQuery = null;
        
        // The result page must link to the same query for the thread to be fetchable. \Q..\E makes
        // '?' and '.' in the URL literal, and the quotes around href are optional. The fallback
        // accepts a relative link with &TYPE=BODY.
        pattern = Pattern.compile("<a\\s+href=\"?\\Q" + findDatURL + "\\E\"?\\s*>", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(findDatHTML);
        if (matcher.find()) {
            pathQuery = findDatURL;
        } else {
            pattern = Pattern.compile("<a\\s+href=\"?\\Q" + findDatQueryBase + "\\E&TYPE=BODY\"?\\s*>", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(findDatHTML);
            if (matcher.find()) {
                pathQuery = findDatURL + "&TYPE=BODY";
            }
        }
        if (pathQuery == null) {
            return "モリタポで取得することはできません";
        }

        vpp.setMessage("スレッドの取得中…");

        // The search URL is the referer for the thread download.
        if (!V2CHttpUtil.saveContentsToFile(pathQuery, findDatURL, htmlFile)) {
            return "スレッドの取得に失敗しました";
        }
        byte[] htmlBytes = V2CLocalFileHandler.restoreBytesFromFile(htmlFile);
        if (htmlBytes == null) {
            return "取得したHTMLファイルを読み込めませんでした";
        }
        String html = V2CJPConverter.createString(htmlBytes, "MS932");
        
        String boardDir = ti.getBoardItem().getBoardDir();
        String datName = ti.getDatName();
        int datNameLength = datName.length();
        // The dat name is expected to end in a four-character extension. For example,
        // "1234567890.dat" gives datBase "1234567890".
        if (datName.charAt(datNameLength - 4) != '.') {
            return null;
        }
        String datBase = datName.substring(0, datNameLength - 4);

        vpp.setMessage("スレッドの変換中…");
        
        int resNum = convertFindHTML2Dat(ti, html, boardDir, datBase, datFile);
        
        if (resNum <= 0) {
            return "HTMLファイルからdatに変換できませんでした";
        }
        // The converted log replaces the local one only when it has more responses than are
        // already held.
        if (ti.getNResGet() >= resNum) {
            return "レス数が既得ログ以下です";
        }

        // Runs on the event thread. The existing log is moved to a temp file of the same name
        // before the new dat takes its place. On success the backup is deleted. On failure it is
        // renamed back. If no backup can be made, the old log is deleted anyway.
        EventQueue.invokeLater(new Runnable() {
                public void run() 
                {
                    V2CThreadPanel vtp = V2CThreadPanel.getOpenPanel(ti);
                    File dummy = V2CLocalFileHandler.getTempFile(localFile.getName());
                    boolean bRenamed = localFile.exists();
                    if (bRenamed) {
                        if (dummy.exists() && !dummy.delete()) {
                            localFile.delete();
                            bRenamed = false;
                        } else {
                            bRenamed = localFile.renameTo(dummy);
                            if (!bRenamed) {
                                localFile.delete();
                            }
                        }
                    }
                    if (datFile.renameTo(localFile)) {
                        if (bRenamed) {
                            dummy.delete();
                        }
                        // An open panel rereads the file. Otherwise the thread is opened.
                        if (vtp != null) {
                            vtp.reReadLocalFile(true);
                        } else {
                            V2CThreadPanel.open(ti, false, true, null);
                        }
                    } else {
                        if (bRenamed) {
                            dummy.renameTo(localFile);
                        }
                    }
                }
            });

        return null;
    }
    
    /**
     * Writes one dat line per response in the form name<>mail<>date<>body<>title, with the title
     * only on the first line. Returns the count written, -1 on any parse or I/O failure, or 0 when
     * no response is found. A failure can leave datFile partly written.
     */
    static int convertFindHTML2Dat(V2CThreadItem ti, String html, String boardDir, String datBase, File datFile)
    {
        int limit = html.length();
        int pos;
        
        Pattern pattern;
        Matcher matcher;

        pos = 0;
        String title = null;
        pattern = Pattern.compile("<title>([^<>]+)</title>", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(html);
        if (matcher.find(pos)) {
            title = matcher.group(1);
            pos = matcher.end();
        }
        // The title must be non-empty and fit on one line. A single trailing newline is dropped
        // first.
        if (title == null || title.length() == 0) {
            System.out.println("cannot find title !");
            return -1;
        }
        if (title.charAt(title.length() - 1) == '\n') {
            title = title.substring(0, title.length() - 1);
        }
        if (title.indexOf('\n') >= 0) {
            System.out.println("cannot find title !");
            return -1;
        }
        
        // Lowercase and uppercase tags are both accepted, but not mixed case. Parsing starts just
        // after the tag.
        int firstDTPos = html.indexOf("<dt>", pos);
        if (firstDTPos < 0) {
            firstDTPos = html.indexOf("<DT>", pos);
        }
        if (firstDTPos < 0) {
            System.out.println("cannot find first <dt> !");
            return -1;
        }
        String html2 = html.substring(firstDTPos + 4);
        
        BufferedWriter writer = null;
        
        int resCount = 0;
        
        // A response ends with a space, one or two newlines and <br><br>, followed by the next
        // <dt> or by </dl>. The match end lies past the next <dt>, so the remaining text starts at
        // the next name anchor.
        Pattern resEndPattern = Pattern.compile(" \n{1,2}<br><br>(?:<dt>|</dl>)", Pattern.CASE_INSENSITIVE);
        Matcher resEndMatcher;
        
        // The anchor name and the visible number must be equal. Numbers must run 1, 2, 3 and so on
        // without gaps.
        Pattern namePattern = Pattern.compile("\\s*<a\\s+name=(\\d+)\\s*>\\s*(\\d+)\\s*</a>", Pattern.CASE_INSENSITIVE);
        Matcher nameMatcher = namePattern.matcher(html2);

        // The header is a full-width colon, a tag, the bold name, a closing tag, a full-width
        // colon, then the date. Because the date stops at a full-width colon and matches() is
        // used, a date containing one fails the response.
        Pattern nameRestPattern = Pattern.compile("\\s*：<([^>]+)><b>(.*)</b><[^>]+>\\s*：([^：]*)", Pattern.CASE_INSENSITIVE);
        Matcher nameRestMatcher = nameRestPattern.matcher(html2);
        
        Pattern mailPattern = Pattern.compile("a\\s+href=\"?mailto:([^\"]*)\"?", Pattern.CASE_INSENSITIVE);
        Matcher mailMatcher = mailPattern.matcher(html2);
        
        Pattern blankPattern = Pattern.compile("(<a\\s+href=\"../test/read.cgi/[\\w/-]+\" )>", Pattern.CASE_INSENSITIVE);
        Matcher blankMatcher = blankPattern.matcher(html2);
        String blankReplacement = "$1target=\"_blank\">";
        
        Pattern resAnchorPattern = Pattern.compile("<a\\s+href=\"?#(\\d+)\"?>", Pattern.CASE_INSENSITIVE);
        Matcher resAnchorMatcher = resAnchorPattern.matcher(html2);
        String resAnchorReplacement = "<a href=\"../test/read.cgi/" + boardDir + "/" + datBase + "/" + "$1\" target=\"_blank\">";
        
        Pattern anchorNamePattern = Pattern.compile("<a\\s+href=http://[^>]+>([^<]+)</a>", Pattern.CASE_INSENSITIVE);
        Matcher anchorNameMatcher = anchorNamePattern.matcher(html2);
        String anchorNameReplacement = "$1";

        String name, mail, date;
        String detail;
        
        try {
            while (nameMatcher.lookingAt()) {
                pos = nameMatcher.end();
                String resNumStr = nameMatcher.group(1);
                if (!resNumStr.equals(nameMatcher.group(2))) {
                    System.out.println("number mismatch !");
                    return -1;
                }
                int resNum = Integer.parseInt(resNumStr);
                if (resNum - 1 != resCount) {
                    System.out.println("number sequence error !");
                    return -1;
                }
                
                resEndMatcher = resEndPattern.matcher(html2);
                if (!resEndMatcher.find(pos)) {
                    System.out.println("cannot find res end !");
                    return -1;
                }
                int resEndPos = resEndMatcher.end();
                
                // <dd> must appear before this response's end. Otherwise a later response's tag
                // would be picked up.
                int headEndPos = html2.indexOf("<dd>", pos);
                if (headEndPos < 0 || headEndPos >= resEndPos) {
                    headEndPos = html2.indexOf("<DD>", pos);
                }
                if (headEndPos < 0 || headEndPos >= resEndPos) {
                    System.out.println("cannot find <dd> !");
                    return -1;
                }
                String nameStr = html2.substring(pos, headEndPos);

                nameRestMatcher.reset(nameStr);
                if (!nameRestMatcher.matches()) {
                    System.out.println("cannot find name|mail|time|id !");
                    return -1;
                }

                // The mail field is filled only when the header tag is a mailto link. Otherwise it
                // is written empty.
                mailMatcher.reset(nameStr.substring(nameRestMatcher.start(1), nameRestMatcher.end(1)));
                mail = mailMatcher.matches()? mailMatcher.group(1): null;
                
                name = nameRestMatcher.group(2);
                date = nameRestMatcher.group(3);
                
                // The body skips the <dd> tag and excludes the end marker.
                detail = html2.substring(headEndPos + 4, resEndMatcher.start());

                // Order matters here. Thread links get target="_blank" first. Then "#n" anchors
                // become quoted read.cgi links to this thread. Last, anchors with an unquoted
                // absolute http href are reduced to their text, and the quoted links made above do
                // not match that pattern.
                blankMatcher.reset(detail);
                detail = blankMatcher.replaceAll(blankReplacement);
                resAnchorMatcher.reset(detail);
                detail = resAnchorMatcher.replaceAll(resAnchorReplacement);
                anchorNameMatcher.reset(detail);
                detail = anchorNameMatcher.replaceAll(anchorNameReplacement);
                
                // The file is created only once the first response has parsed, so a page with no
                // responses leaves no dat.
                if (writer == null) {
                    writer = new BufferedWriter(
                        new OutputStreamWriter(
                            new FileOutputStream(datFile), "MS932"));
                }
                if (name != null) {
                    writer.write(name);
                }
                writer.write("<>");
                if (mail != null) {
                    writer.write(mail);
                }
                writer.write("<>");
                if (date != null) {
                    writer.write(date);
                }
                writer.write("<>");
                if (detail != null) {
                    writer.write(detail);
                }
                writer.write("<>");
                if (resNum == 1 && title != null) {
                    writer.write(title);
                }
                writer.write('\n');
                
                // The remaining text is cut at this response's end so that lookingAt checks the
                // next anchor from the start.
                html2 = html2.substring(resEndPos);
                nameMatcher.reset(html2);
                
                resCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (IOException _ioe) {}
            }
        }
        if (resCount == 0) {
            System.out.println("no res found !");
            return 0;
        }
        // A title already set on the item is kept.
        if (ti.getTitle() == null) {
            ti.setTitle(title);
        }
        return resCount;
    }

    /**
     * No-op here.
     */
    void checkThreadStyleChange(V2CThreadStyle curThreadStyle)
    {
    }

    void importThreadProperty()
    {
        importThreadProperty(getThreadItemOfPopupLink(), null);
    }
    
    void importThreadProperty(V2CThreadItem ti)
    {
        importThreadProperty(ti, null);
    }
    
    /**
     * Skipped for Twitter, a null or unknown-state item, or a thread with no log. With no panel
     * given, a dialog is shown; cancelling it stops the import. A write panel that is shown is
     * closed before write conditions are imported. It is reopened at the end only if
     * bOpenWritePanelRequest is set by then.
     */
    void importThreadProperty(V2CThreadItem ti, V2CPropertyImportPanel vpip)
    {
        if (bTwitter || ti == null || ti.isStateUnknown() || ti.getNResGet() <= 0) {
            return;
        }
        boolean importNGWord, importKeyword, importWriteCond, importBGImage, importImageSaveDir, importLabel;
        boolean importTabTitle, importAlias;
        if (vpip == null) {
            vpip = new V2CPropertyImportPanel(ti, true);
            if (!vpip.showDialog()) {
                return;
            }
            bOpenWritePanelRequest = false;
        }
        importNGWord = vpip.getImportNGWord();
        importKeyword = vpip.getImportKeyword();
        importWriteCond = vpip.getImportWriteCond();
        importBGImage = vpip.getImportBGImage();
        importImageSaveDir = vpip.getImportImageSaveDir();
        importLabel = vpip.getImportThreadLabel();
        importTabTitle = vpip.getImportTabTitle();
        importAlias = vpip.getImportThreadAlias();
        if (!importNGWord && !importKeyword && !importWriteCond &&
            !importBGImage && !importImageSaveDir && !importLabel && !importTabTitle) {
            return;
        }
        V2CThreadPanel vtp = (this instanceof V2CThreadPanel)? (V2CThreadPanel)this: null;
        boolean bClosePanel;
        bClosePanel = (vtp != null && vtp.bWritePanelShown)? true: false;
        if (importWriteCond && bClosePanel) {
            vtp.closeWritePanel(false);
        }
        vtiThreadItem.importThreadPropertyFrom(ti, 
            importNGWord, importKeyword, importWriteCond, importBGImage, importImageSaveDir, importLabel,
            importTabTitle, importAlias);
        // Cached match state is reset before NG words are reapplied and highlights cleared, so the
        // imported settings take effect.
        if (importNGWord) {
            vNGWordMatrix.resetFirst();
            applyNGWord();
        }
        if (importKeyword) {
            vNameKWHighlightSet.resetFirst();
            vKeywordHighlightSet.resetFirst();
            clearKeywordHighlight();
        }
        if (importBGImage) {
            if (vbisBGImage != null) {
                vbisBGImage.imageChanged();
            }
            checkThreadStyleChange(null);
        }
        if (importLabel) {
            V2CMain.getDisplayPane().updateAllTabColors();
            V2CMain.v2cMain.repaint();
        }
        if (vtp != null && bOpenWritePanelRequest) {
            bOpenWritePanelRequest = false;
            vtp.openWritePanel();
        }
        forceRepaint();
    }

    void clearKeywordHighlight()
    {
        clearKeywordHighlight(0, vtrThreadRes.getNRes());
    }

    /**
     * The range is half-open, [startResNo, endResNo). The end is clamped to the response count and
     * null items are skipped.
     */
    void clearKeywordHighlight(int startResNo, int endResNo)
    {
        int nMaxRes = vtrThreadRes.getNRes();
        int endLimit = Math.min(endResNo, nMaxRes);
        V2CResItem vri;
        for (int i = startResNo; i < endLimit; i++) {
            vri = vtrThreadRes.getResItem(i);
            if (vri != null) {
                vri.resetHighlight();
            }
        }
    }

    /**
     * "T" means this thread and "L" means the popup link. Any other command, or a thread with no
     * log, does nothing.
     */
    void showFavoriteItem(String command)
    {
        if (command == null) {
            return;
        }
        V2CThreadItem ti = null;
        if (command.equals("T")) {
            ti = vtiThreadItem;
        } else if (command.equals("L")) {
            ti = getThreadItemOfPopupLink();
        }
        if (ti == null || ti.getNResGet() == 0) {
            return;
        }
        V2CFavoritePanel.showThreadItem(ti);
    }
    
    void removeFromFavorite()
    {
        V2CFavoritePanel.removeThreadItem(vtiThreadItem);
    }

    void openThreadOutside()
    {
        if (bNewThread) {
            return;
        }
        V2CMiscUtil.openLinkOutside(vtiThreadItem.getFormalURLString(), this);
    }
    
    void openBoardOfLink(boolean bReuse)
    {
        V2CLinkTextSegment vlts = getLinkTextSegmentOfPopup();
        if (vlts == null) {
            return;
        }
        V2CParseLinkResult vplr = new V2CParseLinkResult(vlts.getURLString());
        if (!vplr.parse(false)) {
            return;
        }
        V2CThreadItem ti = vplr.getThreadItem();
        if (ti == null) {
            return;
        }
        V2CBoardItem bi = ti.getBoardItem();
        bi.open(false, bReuse);
    }
    
    void openBoard(boolean bReuse)
    {
        V2CBoardItem vbi = vtiThreadItem.getBoardItem();
        vbi.open(false, bReuse);
    }

    void openBoardOutside()
    {
        if (bTwitter) {
            return;
        }
        V2CMiscUtil.openLinkOutside(vtiThreadItem.getBoardItem().getURLString(), this);
    }

    abstract void filterNextThread(boolean bOpenAutoReloadPanel);
    
    /**
     * A requested auto-reload start takes precedence over only opening the auto-reload panel.
     * Non-popup panels are cast to V2CThreadPanel and passed as the previous panel.
     */
    void filterNextThread(boolean bOpenAutoReloadPanel, boolean bStartAutoReload, boolean bKeepRequestOpen)
    {
        if (bTwitter || bNewThread) {
            return;
        }
        V2CThreadOpenRequest vtor = new V2CThreadOpenRequest();
        if (bStartAutoReload) {
            vtor.setStartAutoReload(true);
        } else {
            vtor.setOpenAutoReloadPanel(bOpenAutoReloadPanel);
        }
        if (!bPopup) {
            vtor.setPreviousPanel((V2CThreadPanel)this);
        }
        V2CNextThreadPanel vntp = new V2CNextThreadPanel(vtrThreadRes, vtor, true, bKeepRequestOpen);
        vntp.showDialog();
    }

    void showPastThread()
    {
        V2CBoardList.openBoard(vtiThreadItem);
    }

    void downloadLink()
    {
        V2CDownloader.download(getLinkStringOfPopup());
    }

    /**
     * One URL per line. The trailing newline is dropped only for a single URL; two URLs give
     * "a\nb\n".
     */
    void copyLinkLocationInSelText(boolean shortenURL)
    {
        V2CLinkTextSegment[] vltsArray = getLinkTextSegmentInSelectedText();
        if (vltsArray == null || vltsArray.length == 0) {
            return;
        }
        int urlCount = vltsArray.length;
        StringBuffer sb = new StringBuffer();
        String urlString;
        for (int i = 0; i < urlCount; i++) {
            urlString = vltsArray[i].getURLString();
            if (shortenURL) {
                urlString = V2CShortURLUtil.expandIfCacheExists(urlString);
            }
            sb.append(urlString);
            sb.append('\n');
        }
        if (urlCount == 1) {
            sb.setLength(sb.length() - 1);
        }
        V2CMain.copyString(sb.toString());
    }

    void importImage()
    {
        V2CLinkTextSegment vlts = getLinkTextSegmentOfPopup();
        if (vlts == null) {
            return;
        }
        V2CLink vl = vlts.getLinkOrCreate(false);
        if (vl != null) {
            vl.importImage(this);
        }
    }
    
    void copyLinkLocation(boolean shortenURL)
    {
        String linkString = getLinkStringOfPopup();
        if (linkString == null) {
            return;
        }
        if (shortenURL) {
            linkString = V2CShortURLUtil.expandIfCacheExists(linkString);
        }
        V2CMain.copyString(linkString);
    }
    
    /**
     * Beeps when the popup link has no cached image.
     */
    void copyImageCachePath()
    {
        V2CLink vl = getLinkOfPopup();
        File imgFile = null;
        if (vl != null && vl.hasImageCache()) {
            imgFile = vl.getImageFile();
        }
        String pathStr = null;
        if (imgFile != null) {
            pathStr = imgFile.getAbsolutePath();
        }
        if (pathStr != null) {
            V2CMain.copyString(pathStr);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    void createAllThumbnails() {
        // Thumbnails for the whole thread are only built in mode 2, after the gallery's links are
        // refreshed.
        if (nMode == 2) {
            setLinksToGallery();
            V2CLink.createThumbnailsBG(vThreadGallery.getLinks(), true);
        }
    }

    void createThumbnailInSelText() {
        V2CLink[] v2c0 = getLinkInSelectedText();

        if (v2c0 != null) {
            // The selection is cleared before the background work starts, so the selection
            // highlight ends as the batch is handed off.
            bSelectionActive = false;
            setSelTextIM(false);
            V2CLink.createThumbnailsBG(v2c0, true);
        }
    }

    void deleteThumbnailInSelText(boolean onlyTemp) {
        V2CLink[] v2c0 = getLinkInSelectedText();

        if (v2c0 != null) {
            bSelectionActive = false;
            setSelTextIM(false);
            V2CLink.deleteThumbnails(v2c0, onlyTemp);
        }
    }

    void viewImage(ActionEvent ae) {
        final boolean hasShift, isGesture =
            ae instanceof V2CGestureActionEvent;

        // Gestures take the selection flag from the shared gesture setting. Menu commands of the
        // form "M?" carry it in the second character, where 'S' means the selection.
        if (isGesture) {
            hasShift = bSelTextGesture;
        } else {
            String cmd = ae.getActionCommand();

            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                hasShift = cmd.charAt(1) == 'S';
            } else {
                // Any other command goes to an open popup child that is itself a thread panel.
                // Only mode 0 falls back to this panel's own selection state.
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).viewImage(ae);

                    return;
                }

                if (nMode != 0) return;

                hasShift = bSelectionActive;
            }
        }

        if (hasShift) {
            viewImageInSelText(isGesture);
        } else {
            V2CLinkTextSegment seg = getActionLinkTextSegment(isGesture);

            if (seg != null && !seg.isNGURL()) {
                V2CImageViewer.addImage(seg.getLink(false),
                    new V2CThreadAndRes(vtrThreadRes,
                        seg.getResIndex()), -1);
            }
        }
    }

    private void viewImageInSelText(boolean isGesture) {
        // Outside gestures, the popup child handles its own selection first. This panel's
        // selection is still processed afterwards.
        if (!isGesture && vppChild instanceof V2CAbstractThreadPanel)
            ((V2CAbstractThreadPanel) vppChild).viewImageInSelText(false);

        final V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null || ltsl.length == 0) return;

        // Adding images runs on a separate thread so a long selection does not block the caller.
        // The array is captured as final for that thread.
        new Thread(new Runnable() {

            public void run() {
                for (int i = 0; i < ltsl.length; i++) {
                    V2CLinkTextSegment seg = ltsl[i];

                    if (seg.isNGURL()) continue;

                    V2CImageViewer.addImage(seg.getLink(false), new V2CThreadAndRes(
                            vtrThreadRes, seg.getResIndex()), -1);
                }

            }

        }).start();
    }

    void openBTInSelText() {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return;

        for (int i = 0; i < ltsl.length; i++) {
            V2CLinkTextSegment seg = ltsl[i];

            if (seg == null) continue;

            String url = seg.getURLString();
            V2CParseLinkResult plr = new V2CParseLinkResult(url);
            V2CThreadItem ti = plr.parse(true) ? plr.getThreadItem() : null;
            V2CBoardItem bi = null;

            // A thread link opens directly. Otherwise the board is tried from the parse result,
            // then from the trimmed board URL: first the normalized Shitaraba form, then any
            // Shitaraba board, then any 2ch-style board.
            if (ti != null)
                openParseLinkResult(plr, true, true, true);
            else {
                bi = plr.getBoardItem();

                if (bi == null) {
                    String boardURL = V2CBBS.trimForBoardURL(url);

                    if (boardURL != null) {
                        bi = V2CBoardItem.getBoardItem(V2CJBBSShitarabaBBS.
                                normalizeURL(boardURL));
                        if (bi == null)
                            bi = V2CBBS.getJBBSShitarabaBBS().
                                getBoardIfPossible(boardURL);
                        if (bi == null)
                            bi = V2CBBS.get2chEqBBS().
                                getBoardIfPossible(boardURL);
                    }
                }

                if (bi != null)
                    V2CBoardList.openBoard(bi, true, true, true);
            }
        }
    }

    void deleteBeIcon() {
        // The popup shape is read once into a local, so the whole method works on the same shape.
        ActiveShape as = asPopupMenu;
        if (as == null) return;
        V2CTextSegment seg = as.getTextSegment();

        if (!(seg instanceof V2CSSSPTextSegment)) return;

        ((V2CSSSPTextSegment) seg).deleteIcon();

        int index = as.getResIndex();
        // A negative res index means the segment is not tied to a res, so there is nothing to
        // re-layout.
        if (index >= 0) imageInserted(index, true);
    }

    private void deleteLinkCacheInSelText() {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return;

        // MAX_VALUE marks "nothing changed". It fails the getNRes check below, so no final
        // re-layout happens.
        int index, min = Integer.MAX_VALUE;

        for (int i = 0; i < ltsl.length; ++i) {
            if ((index = deleteLinkCache(ltsl[i])) < 0) continue;

            // Outside a popup, each touched res is refreshed without the extra step. One final
            // imageInserted(min, true) then runs from the lowest touched res, so layout below it
            // is redone once per batch.
            if (!bPopup) imageInserted(index, false);

            if (index < min) min = index;
        }

        if ((index = (min < vtrThreadRes.getNRes() ? min : -1)) >= 0)
            imageInserted(index, true);
    }

    boolean isSelTextGesture() {
        return bSelTextGesture;
    }

    void deleteLinkCache(ActionEvent ae) {
        final boolean hasShift, isGesture =
            ae instanceof V2CGestureActionEvent;

        if (isGesture) {
            hasShift = bSelTextGesture;
        } else {
            String cmd = ae.getActionCommand();

            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                hasShift = cmd.charAt(1) == 'S';
            } else {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).deleteLinkCache(ae);

                    return;
                }

                if (nMode != 0) return;

                hasShift = bSelectionActive;
            }
        }

        if (hasShift)
            deleteLinkCacheInSelText();
        else
            deleteLinkCache(getActionLinkTextSegment(isGesture));
    }

    /**
     * The res index is returned even when no thumbnail was removed, so batch callers still refresh
     * that res. Returns -1 only for a null segment.
     */
    private int deleteLinkCache(V2CLinkTextSegment seg) {
        if (seg == null) return -1;

        int index = seg.getResIndex();
        V2CResItem ri = vtrThreadRes.getResItem(index);
        boolean changed = false;

        // The thumbnail is dropped from the res item before the link cache is deleted. Only a real
        // removal triggers the immediate re-layout.
        if (ri != null)
            changed = ri.deleteThumbNail(seg);

        seg.deleteLinkCache();

        int inserted = changed ? index : -1;

        if (inserted >= 0)
            imageInserted(inserted, true);

        return index;
    }

    int disableLinkInSelText() {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return -1;

        int index, min = Integer.MAX_VALUE;

        for (int i = 0; i < ltsl.length; ++i) {
            if ((index = disableLink(ltsl[i])) < 0) continue;

            if (!bPopup) imageInserted(index, false);

            if (index < min) min = index;
        }

        if ((index = (min < vtrThreadRes.getNRes() ? min : -1)) >= 0)
            imageInserted(index, true);

        return index;
    }

    void disableLink(ActionEvent ae) {
        final boolean hasShift, isGesture =
            ae instanceof V2CGestureActionEvent;

        if (isGesture) {
            hasShift = bSelTextGesture;
        } else {
            String cmd = ae.getActionCommand();

            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                hasShift = cmd.charAt(1) == 'S';
            } else {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).disableLink(ae);

                    return;
                }

                if (nMode != 0) return;

                hasShift = bSelectionActive;
            }
        }

        if (hasShift)
            disableLinkInSelText();
        else
            disableLink(getActionLinkTextSegment(isGesture));
    }

    /**
     * Same contract as deleteLinkCache(seg), but the link is disabled instead of having its cache
     * cleared.
     */
    int disableLink(V2CLinkTextSegment seg) {
        if (seg == null) return -1;

        int index = seg.getResIndex();
        V2CResItem ri = vtrThreadRes.getResItem(index);
        boolean changed = false;

        if (ri != null)
            changed = ri.deleteThumbNail(seg);

        seg.disableLink();

        int inserted = changed ? index : -1;

        if (inserted >= 0)
            imageInserted(inserted, true);

        return index;
    }

    private int addToNGFileSelText(boolean setNGFile) {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return -1;


        int index, min = Integer.MAX_VALUE;
        String comment = null;
        {
            int n = 0;

            // Keeps only links that can become NG files and are not already listed. They are
            // compacted in place to the front of the returned array.
            for (int i = 0; i < ltsl.length; ++i) {
                V2CLinkTextSegment seg = ltsl[i];
                V2CLink v2cLink = seg.getLinkForNGFile();

                if (v2cLink == null ||
                    v2cLink.isNGFile() ||
                    !v2cLink.hasImageInfo() ||
                    V2CNGFileItem.contains(v2cLink)) continue;

                ltsl[n++] = seg;
            }

            if (n == 0) return -1;

            // Setting an NG file uses an empty comment. Otherwise one comment is asked once for
            // the whole batch, and cancelling it (null) aborts with -1 before anything changes.
            if (setNGFile)
                comment = "";
            else
                if ((comment = V2CNGFileItem.getInputComment()) == null)
                    return -1;
            V2CLinkTextSegment[] filtered = new V2CLinkTextSegment[n];
            System.arraycopy(ltsl, 0, filtered, 0, n);
            ltsl = filtered;
        }

        for (int i = 0; i < ltsl.length; ++i) {
            if ((index = addToNGFile(ltsl[i], comment, setNGFile)) < 0)
                continue;

            if (!bPopup) imageInserted(index, false);

            if (index < min) min = index;
        }

        if ((index = (min < vtrThreadRes.getNRes() ? min : -1)) >= 0)
            imageInserted(index, true);

        return index;
    }

    int addToNGFile(ActionEvent ae, boolean setNGFile) {
        final boolean hasShift, isGesture =
            ae instanceof V2CGestureActionEvent;

        if (isGesture) {
            hasShift = bSelTextGesture;
        } else {
            String cmd = ae.getActionCommand();

            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                hasShift = cmd.charAt(1) == 'S';
            } else {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    return ((V2CAbstractThreadPanel) vppChild).
                        addToNGFile(ae, setNGFile);
                }

                if (nMode != 0) return -1;

                hasShift = bSelectionActive;
            }
        }

        if (hasShift)
            return addToNGFileSelText(setNGFile);
        else
            return addToNGFile(getActionLinkTextSegment(isGesture), null,
                setNGFile);
    }

    int addToNGFile(V2CLinkTextSegment seg, String comment, boolean setNGFile) {
        if (seg == null) return -1;

        V2CLink v2cLink = seg.getLinkForNGFile();

        if (v2cLink == null || v2cLink.isNGFile() || !v2cLink.hasImageInfo())
            return -1;

        if (V2CNGFileItem.contains(v2cLink)) return -1;

        // The comment is resolved only after every rejection check, so the prompt never appears
        // for a link that will be skipped.
        if (comment == null) {
            if (setNGFile)
                comment = "";
            else
                if ((comment = V2CNGFileItem.getInputComment()) == null)
                    return -1;
        }

        int index = seg.getResIndex();
        V2CResItem ri = vtrThreadRes.getResItem(index);
        boolean changed = false;

        if (ri != null)
            changed = ri.deleteThumbNail(seg);

        seg.addToNGFile(comment);

        int inserted = changed ? index : -1;

        if (inserted >= 0)
            imageInserted(inserted, true);

        return index;
    }

    void setNGFile() {
        V2CLinkTextSegment seg = getLinkTextSegmentOfPopup();

        if (seg == null) return;

        V2CNGFileItem.setNGFile(seg.getLink(false));
    }

    void addToNGFilesTxt(boolean result) {
        V2CJaneNGFileItem.add(getSelText(), result);
    }

    void setProtectCacheInSelText(boolean result) {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return;

        for (int i = 0; i < ltsl.length; ++i)
            setProtectCache(ltsl[i], result);

        forceRepaint();
    }

    void setProtectCache(boolean result) {
        V2CLinkTextSegment seg = getLinkTextSegmentOfPopup();
        setProtectCache(seg, result);
        forceRepaint();
    }

    private void setProtectCache(V2CLinkTextSegment seg, boolean result) {
        if (seg == null) return;

        V2CLink v2cLink = seg.getLink(false);

        if (v2cLink != null) v2cLink.setProtectCache(result);
    }

    void setMosaicInSelText(boolean result) {
        V2CLinkTextSegment[] ltsl = getLinkTextSegmentInSelectedText();

        if (ltsl == null) return;

        for (int i = 0; i < ltsl.length; ++i)
            setMosaic(ltsl[i], result);
    }

    private void setMosaic(V2CLinkTextSegment seg, boolean result) {
        if (seg == null) return;

        V2CLink v2cLink = seg.getLink(false);

        if (v2cLink != null) v2cLink.setMosaic(result);
    }

    void toggleMosaic() {
        V2CLinkTextSegment seg = getLinkTextSegmentOfPopup();

        if (seg == null) return;

        V2CLink v2cLink = seg.getLink(false);

        if (v2cLink != null) v2cLink.toggleMosaic();
    }

    void openSelTextAsLink(String encoding) {
        if (!bSelectionActive) return;

        String selText = sSelText;

        if (selText == null || selText.length() == 0) return;

        selText = V2CMiscUtil.trim(selText);

        {
            Pattern p;
            p = Pattern.compile("^([\\w-]+)://");

            Matcher m = p.matcher(selText);

            if (m.lookingAt()) {
                String schemeName = m.group(1);

                if (schemeName.equalsIgnoreCase("ttp"))
                    selText = 'h' + selText;
                else if (schemeName.equalsIgnoreCase("tp"))
                    selText = "ht" + selText;
            } else
                selText = "http://" + selText;
        }

        byte[] blHTTP = V2CResItem.blHTTP;
        StringBuffer sb = new StringBuffer(selText);

        // Walks backwards so that deleting or inserting at i never shifts characters not yet
        // visited. Newlines are dropped. A character at or beyond blHTTP's length, or whose entry
        // is 0, is replaced by its URL-encoded form in the given encoding.
        for (int i = sb.length() - 1; 0 <= i; --i) {
            char c = sb.charAt(i);
            boolean replace = false;

            if (c == '\n')
                sb.deleteCharAt(i);
            else if (c >= blHTTP.length || blHTTP[c] == 0)
                replace = true;

            if (replace) {
                sb.deleteCharAt(i);
                sb.insert(i, V2CJPConverter.urlEncode(new String(
                            new char[] { c }), encoding));
            }
        }

        V2CMiscUtil.openLinkWithWebBrowser(sb.toString(), this);
    }

    void downloadImageFromHere(Point pt) {
        V2CResItem ri = (pt != null ? getResItemAt(pt.y) : getResItemOfPopup());

        if (ri == null) return;

        downloadImageFromHere(ri.getResIndex());
    }

    private void downloadImageFromHere(int index) {
        if (index < 0) return;

        // Collects links from this res to the end of the thread.
        downloadImage(getLinkTextSegmentInSelectedText(index, 0,
                vtrThreadRes.getNRes(), 0));
    }

    void openLinkInSelText(ActionEvent ae) {
        if (ae instanceof V2CGestureActionEvent) {
            if (!bSelTextGesture) return;
        } else {
            String cmd = ae.getActionCommand();

            // Only non-"M?" commands are forwarded to a thread-panel popup child. "M?" commands
            // and selection gestures use this panel's selection.
            if (cmd == null || cmd.length() != 2 || cmd.charAt(0) != 'M') {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).openLinkInSelText(ae);

                    return;
                }
            }
        }

        downloadImage(getLinkTextSegmentInSelectedText());
    }

    private void downloadImage(V2CLinkTextSegment[] ltsl) {
        if (ltsl == null) return;

        for (int i = 0; i < ltsl.length; ++i) {
            V2CLinkTextSegment seg = ltsl[i];

            // NG links and links that are not images are skipped.
            if (seg.isNGURL() || !seg.isImageLink()) continue;

            V2CLink.addImageLink(seg.getURLString(), true,
                new V2CThreadAndRes(vtrThreadRes, seg.getResIndex()));
        }
    }

    void openLinkOutside() {
        V2CLinkTextSegment seg = getLinkTextSegmentOfPopup();
        V2CResItem ri = null;

        if (seg != null)
            V2CMiscUtil.openLinkOutside(seg, this);
        else if ((ri = getResItemOfPopup()) != null) {
            String url = createBeProfileURLString(ri);

            if (url != null) V2CMiscUtil.openLinkOutside(url, this);
        }
    }

    void showImageProperty() {
        V2CLinkTextSegment seg = getActionLinkTextSegment(true);

        if (seg == null) return;

        V2CLink v2cLink = seg.getLink(false);

        if (v2cLink != null) v2cLink.showImageProperty();
    }

    void saveImage(ActionEvent ae, boolean result) {
        String cmd = null;

        if (ae instanceof V2CGestureActionEvent) {
            if (!bSelTextGesture) {
                V2CLink v2cLink = getActionLink(true);

                if (v2cLink != null) saveImage(v2cLink, null, result);

                return;
            }

            cmd = "S";
        } else {
            cmd = ae.getActionCommand();

            // "M-" means no batch method, so the popup link is saved. Any other "M?" passes its
            // second character on as the method.
            if (cmd != null && cmd.length() == 2 && cmd.charAt(0) == 'M') {
                if (cmd.charAt(1) != '-')
                    cmd = cmd.substring(1);
                else
                    cmd = null;
            } else {
                if (vppChild instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel) vppChild).saveImage(ae, result);

                    return;
                }

                if (nMode != 0) return;

                cmd = "S";
            }
        }

        saveImage(cmd, null, result);
    }

    /**
     * The method comes from a one-character cmd. 'C' uses checked res, 'S' the selected text, 'V'
     * every displayed res, and 'T' the link under the gesture. Anything else, including null, uses
     * the popup link.
     */
    void saveImage(String cmd, File outDir, boolean result) {
        char method = 0;

        if (cmd != null && cmd.length() == 1)
            method = cmd.charAt(0);

        V2CLink[] v2c0 = null;

        if (method == 'C') {
            if ((v2c0 = getLinkInCheckedRes()) == null) return;
        } else if (method == 'S') {
            if ((v2c0 = getLinkInSelectedText()) == null) return;
        } else if (method == 'V') {
            ArrayList v2cl0 = new ArrayList();

            for (int i = 0; i < nDisplayIndex; ++i) {
                int index = nlDisplayIndex[i];
                V2CResItem ri = vtrThreadRes.getResItem(index);

                // Res without links, or not marked isNotNG, contribute nothing.
                if (ri == null || ri.getNLinks() == 0 || !ri.isNotNG()) continue;

                V2CTextSegment[] segs = ri.getMessages();

                for (int j = 0, n = ri.getMessageCount(); j < n; ++j) {
                    V2CTextSegment seg = segs[j];

                    if (seg instanceof V2CLinkTextSegment)
                        v2cl0.add(((V2CLinkTextSegment) seg).getLink(false));
                }
            }

            // Nothing is saved when the displayed res hold no links.
            if (v2cl0.size() == 0) return;

            v2c0 = (V2CLink[]) v2cl0.toArray(new V2CLink[v2cl0.size()]);
        } else {
            V2CLink v2cLink = null;

            if (method == 'T') {
                V2CLinkTextSegment seg = getActionLinkTextSegment(true);

                if (seg == null) return;

                v2cLink = seg.getLink(false);
            } else
                v2cLink = getLinkOfPopup();

            if (v2cLink != null)
                saveImage(v2cLink, outDir, result);

            return;
        }

        V2CLink.saveImages(v2c0, V2CMain.v2cMain, outDir, vtiThreadItem,
            result);
    }

    private void saveImage(V2CLink v2cLink, File outDir, boolean result) {
        v2cLink.saveImage(V2CMain.v2cMain, outDir, vtiThreadItem, result);
    }
	
	/**
	 * Returns null when no response is checked, and an empty array when the checked responses hold
	 * no links.
	 */
	V2CLink[] getLinkInCheckedRes() {
		V2CLink[] link = null;
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		int[] n = vtrThreadRes.getCheckedResNums();
		if (n != null && n.length != 0) {
			ArrayList<V2CLink> list = new ArrayList<V2CLink>();
			V2CResItem vri;
			int i, j, k = n.length;
			for (i = 0; i < k; ++i) {
				vri = vtrThreadRes.getResItem(n[i]);
				if (vri != null) {
					V2CLinkTextSegment[] vlts = vri.getLinkTextSegments();
					if (vlts != null && vlts.length != 0) {
						for (j = 0; j < vlts.length; ++j) {
							list.add(vlts[j].getLink(false));
						}
					}
				}
			}
			link = (V2CLink[]) list.toArray(new V2CLink[list.size()]);
		}
		return link;
	}
	
	V2CLink[] getLinkInSelectedText() {
		V2CLinkTextSegment vlts[] = getLinkTextSegmentInSelectedText();
		if (vlts == null || vlts.length == 0) {
			return null;
		}
		V2CLink link[] = new V2CLink[vlts.length];
		for (int i = 0; i < vlts.length; ++i) {
			link[i] = vlts[i].getLink(false);
		}
		return link;
	}
	
	String[] getLinkURLStringInSelectedText() {
		V2CLinkTextSegment vlts[] = getLinkTextSegmentInSelectedText();
		if (vlts == null || vlts.length == 0) {
			return null;
		}
		String[] str = new String[vlts.length];
		for (int i = 0; i < vlts.length; ++i) {
			str[i] = vlts[i].getURLString();
		}
		return str;
	}
	
	V2CLinkTextSegment[] getLinkTextSegmentInSelectedText() {
		if (!isSelectionActive()) {
			return null;
		}
		return (V2CLinkTextSegment[]) getLinkTextSegmentInSelectedText(cpSelStart.iRes, cpSelStart.getMessageCharIndex(), cpSelEnd.iRes, cpSelEnd.getMessageCharIndex(), false);
	}
	
	private V2CLinkTextSegment[] getLinkTextSegmentInSelectedText(int iResBegin, int iCharBegin, int iResEnd, int iCharEnd) {
		return (V2CLinkTextSegment[]) getLinkTextSegmentInSelectedText(iResBegin, iCharBegin, iResEnd, iCharEnd, false);
	}
	
	V2CTextSegment[] getIDLinkTextSegmentInSelectedText() {
		if (!isSelectionActive()) {
			return null;
		}
		return getLinkTextSegmentInSelectedText(cpSelStart.iRes, cpSelStart.getMessageCharIndex(), cpSelEnd.iRes, cpSelEnd.getMessageCharIndex(), true);
	}
	
	/**
	 * Walks the displayed responses in display order, plus the write preview slot when it is
	 * drawn, and collects the link segments between two positions. With bFromNewest the order runs
	 * from high to low response numbers, so every comparison flips. The array type follows bIDLink
	 * so callers can cast the result. Returns null when nothing matches.
	 */
	private V2CTextSegment[] getLinkTextSegmentInSelectedText(int iResBegin, int iCharBegin, int iResEnd, int iCharEnd, boolean bIDLink) {
		boolean bFromNewest = getShowFromNewest();
		int nDisplayIndex = this.nDisplayIndex;
		// The field is volatile and may be replaced, so a local copy keeps one array for the whole
		// loop.
		int[] nlDisplayIndex = this.nlDisplayIndex;
		ArrayList<V2CTextSegment> list = new ArrayList<V2CTextSegment>();
		int i, iRes, k;
		for (i = 0; i <= nDisplayIndex; ++i) {
			// The extra pass after the last display index stands for the write preview, numbered
			// getNRes().
			if (i == nDisplayIndex) {
				if (!bDrawWritePreview) {
					break;
				}
				iRes = vtrThreadRes.getNRes();
			} else {
				iRes = nlDisplayIndex[i];
			}
			if (bFromNewest ? iRes >  iResBegin : iRes <  iResBegin) {
				continue;
			}
			if (bFromNewest ? iRes <  iResEnd : iRes >  iResEnd) {
				break;
			}
			V2CResItem vri = getGenResItem(iRes);
			if (vri == null || !(bShowNGRes || vri.isNotNG())) {
				continue;
			}
			boolean bSTIFirst = (iRes == iResBegin);
			boolean bSTILast = (iRes == iResEnd);
			V2CTextSegment[] vts = vri.getMessages();
			k = vri.getMessageCount();
			for (int j = 0; j < k; j++) {
				V2CTextSegment vts2 = vts[j];
				// segment type 4: ID link, 8: link
				if (vts2.getType() == (bIDLink ? 4 : 8)) {
					// In the first response only segments ending after iCharBegin count. In the
					// last, scanning stops at the first segment starting at or after iCharEnd.
					if (!bSTIFirst || iCharBegin < vts2.getSegmentEndIndex()) {
						if (bSTILast && iCharEnd <= vts2.getSegmentStartIndex()) {
							break;
						}
						list.add(vts2);
					}
				}
			}
		}
		if ((k = list.size()) == 0) {
			return null;
		}
		return bIDLink ? (V2CTextSegment[]) list.toArray(new V2CTextSegment[k]) : (V2CLinkTextSegment[]) list.toArray(new V2CLinkTextSegment[k]);
	}
	
	/**
	 * Starts from the image popup link if there is one. Otherwise a forward search starts at the
	 * new mark, wrapping to 0 past the end, and a backward search starts at the last response.
	 * Returns null when the popup link has no response index.
	 */
	V2CLinkTextSegment getNextLinkTextSegment(boolean bForward) {
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		V2CLinkTextSegment vlt = ltsImagePopup;
		int iNMRes = vtrThreadRes.getNewMarkPos();
		int iNextRes;
		boolean bFound;
		if (vlt != null) {
			iNextRes = vlt.getResIndex();
			if (iNextRes < 0) {
				return null;
			}
			// With a starting link, a forward search must first pass that link before any match
			// counts. A backward search is ready at once.
			bFound = !bForward;
		} else {
			if (bForward) {
				iNextRes = iNMRes;
				if (iNextRes >= vtrThreadRes.getNRes()) {
					iNextRes = 0;
				}
			} else {
				iNextRes = vtrThreadRes.getNRes() - 1;
			}
			bFound = true;
		}
		boolean bFromNewest = getShowFromNewest();
		int nDisplayIndex = this.nDisplayIndex;
		int[] nlDisplayIndex = this.nlDisplayIndex;
		int iRes;
		V2CResItem vri;
		// last matching link seen so far when searching backwards
		V2CLinkTextSegment vltLast = null;
		for (int i = 0; i < nDisplayIndex; ++i) {
			iRes = nlDisplayIndex[i];
			// A forward search skips responses that come before the start response in display
			// order.
			if (bForward && !(bFromNewest ? iRes <= iNextRes : iRes >= iNextRes)) {
				continue;
			}
			vri = vtrThreadRes.getResItem(iRes);
			if (vri == null || !(bShowNGRes || vri.isNotNG())) {
				continue;
			}
			if (bForward) {
				if (!bFound) {
					if (bFromNewest ? iRes < iNextRes : iRes > iNextRes) {
						bFound = true;
					}
				}
			} else if (!bForward) {
				// A backward search stops once it is past the start response and returns the last
				// match seen before it.
				if (bFromNewest ? iRes < iNextRes : iRes > iNextRes) {
					return vltLast;
				}
			}
			V2CTextSegment[] vts = vri.getMessages();
			int k = vri.getMessageCount();
			lMessage: for (int j = 0; j < k; j++) {
				V2CTextSegment vts2 = vts[j];
				if (vts2 instanceof V2CLinkTextSegment) {
				} else {
					continue lMessage;
				}
				if (bForward) {
					if (!bFound) {
						if (vts2 == vlt) {
							bFound = true;
						}
						continue lMessage;
					}
				} else {
					if (vts2 == vlt) {
						return vltLast;
					}
				}
				V2CLinkTextSegment vlt2 = (V2CLinkTextSegment) vts2;
				if (vlt2.isNGURL()) {
					continue lMessage;
				}
				V2CLink vl = vlt2.getLink(false);
				// A link qualifies when it is being fetched or has a cached image, or when its
				// response is at or after the new mark and it either got a 503 or, with no link
				// object yet, is an image link.
				if (!(vl != null && (vl.isChecking() || vl.hasImageCache()) || iRes >= iNMRes && (vl != null ? vl.getResponseCode() == 503 : vlt2.isImageLink()))) {
					continue lMessage;
				}
				if (bForward) {
					return vlt2;
				} else {
					vltLast = vlt2;
				}
			}
		}
		// A backward search without a starting link returns the last match in the whole list.
		// Every other search that ends here found nothing.
		return !bForward && vlt == null ? vltLast : null;
	}
	
	void stopDownloadingLink() {
		V2CLink link = getLinkOfPopup();
		if (link != null && link.isChecking()) {
			link.stopDownloading();
		}
	}
	
	void showAnimeController() {
		V2CLinkTextSegment vlts = getLinkTextSegmentOfPopup();
		V2CLink vl = vlts.getLink(false);
		if (vl != null) {
			Rectangle rect = null;
			if (nMode == 0) {
				rect = asPopupMenu.getShape().getBounds();
			} else if (nMode == 2) {
				V2CGalleryEntry vge = vThreadGallery.gePopupWindow;
				if (vge != null) {
					rect = vge.getRect();
				}
			}
			if (rect != null) {
				V2CImageSet vis = vl.getThumbnail();
				if (vis != null) {
					// The controller is placed at the lower left corner of the link's shape or
					// gallery entry.
					vis.showAnimeController(this, convertPointToScreenX(new Point(rect.x, rect.y + rect.height), this));
				}
			}
		}
	}
	
	private V2CThreadItem getThreadItemOfPopupLink() {
		V2CLinkTextSegment vlts = getLinkTextSegmentOfPopup();
		if (vlts != null) {
			return V2CParseLinkResult.parseAndGetThreadItem(vlts.getURLString());
		}
		return null;
	}
	
	private V2CTextSegment getTextSegmentOfPopup() {
		// mode 0: popup over a shape in the text, mode 2: popup in the gallery
		if (nMode == 0) {
			return asPopupMenu != null ? asPopupMenu.getTextSegment() : null;
		} else if (nMode == 2) {
			V2CGalleryEntry vge = vThreadGallery.gePopupWindow;
			return vge != null ? vge.getLinkTextSegment() : null;
		}
		return null;
	}
	
	private V2CTextSegment getActionTextSegment(boolean bGesture) {
		return bGesture ? vGestureLinkTextSegment : getTextSegmentOfPopup();
	}
	
	private V2CLink getActionLink(boolean bGesture) {
		V2CTextSegment vts = getActionTextSegment(bGesture);
		return vts instanceof V2CURLHolder ? ((V2CURLHolder) vts).getLink(false) : null;
	}
	
	String getActionLinkString(boolean bGesture) {
		V2CTextSegment vts = getActionTextSegment(bGesture);
		return vts instanceof V2CURLHolder ? ((V2CURLHolder) vts).getURLString() : null;
	}
	
	String getLinkStringOfPopup() {
		return getActionLinkString(false);
	}
	
	private V2CLink getLinkOfPopup() {
		return getActionLink(false);
	}
	
	private V2CLinkTextSegment getActionLinkTextSegment(boolean bGesture) {
		return bGesture ? vGestureLinkTextSegment : getLinkTextSegmentOfPopup();
	}
	
	private V2CLinkTextSegment getLinkTextSegmentOfPopup(V2CTextSegment vts) {
		if (vts instanceof V2CLinkTextSegment) {
			return (V2CLinkTextSegment) vts;
		} else if (vts instanceof V2CThumbnailImageTextSegment) {
			return ((V2CThumbnailImageTextSegment) vts).getLinkTextSegment();
		}
		return null;
	}
	
	private V2CLinkTextSegment getLinkTextSegmentOfActiveShape(ActiveShape activeShape) {
		return getLinkTextSegmentOfPopup(activeShape.getTextSegment());
	}
	
	private V2CLinkTextSegment getLinkTextSegmentOfPopup() {
		return getLinkTextSegmentOfPopup(getTextSegmentOfPopup());
	}
	
	/**
	 * Uses the stored popup point for gestures, then the gesture origin from the event, and last
	 * the current mouse location.
	 */
	Point getActionPoint(ActionEvent event, boolean bGesture) {
		Point point = bGesture ? pPopupMenu : null;
		if (point == null) {
			point = V2CAction.getGestureOrigin(event);
		}
		return point != null ? point : V2CSwingUtil.getMouseLocation(this);
	}
	
	void showSendToFolderMenu() {
		if (bNewThread) {
			return;
		}
		V2CSendToFolderMenu menu = new V2CSendToFolderMenu(vtiThreadItem);
		V2CPopupListener.showPopup(menu, null, this);
	}
	
	/**
	 * The set drops links shared by several responses. iNow is read once so every segment is
	 * resolved against the same time.
	 */
	Set createImageCacheArray(boolean bTweetImage) {
		int iNow = V2CApp.getCurrentIntTime();
		HashSet hs = new HashSet();
		for (int i = 0; i < nDisplayIndex; ++i) {
			int iRes = nlDisplayIndex[i];
			V2CResItem vri = vtrThreadRes.getResItem(iRes);
			if (vri == null || !(bShowNGRes || vri.isNotNG())) {
				continue;
			}
			if (bTweetImage) {
				if (!(vri instanceof V2CTweetItem)) {
					continue;
				}
				V2CTweetItem vti = (V2CTweetItem) vri;
				V2CLink vl = vti.getLink();
				if (vl != null && vl.hasImageCache()) {
					hs.add(vl);
				}
				vl = vti.getRetweetLink();
				if (vl != null && vl.hasImageCache()) {
					hs.add(vl);
				}
			} else {
				V2CTextSegment[] vts = vri.getMessages();
				int k = vri.getMessageCount();
				for (int j = 0; j < k; j++) {
					V2CTextSegment vts2 = vts[j];
					if (vts2 instanceof V2CLinkTextSegment) {
						V2CLink vl = ((V2CLinkTextSegment) vts2).getLink(iNow);
						if (vl != null && vl.hasImageCache()) {
							hs.add(vl);
						}
					}
				}
			}
		}
		return hs;
	}
	
	boolean isSelectionActive() {
		// A selection counts only when both ends are set, so callers can use cpSelStart and
		// cpSelEnd right after this check.
		return bSelectionActive && cpSelStart != null && cpSelEnd != null;
	}
	
	/**
	 * While a child thread panel is shown, the selection belongs to it, so it is cleared there.
	 */
	void unselect() {
		if (vppChild instanceof V2CAbstractThreadPanel) {
			((V2CAbstractThreadPanel) vppChild).unselect();
		} else {
			clearSelectionInfo(true);
		}
	}
	
	void clearSelectionInfo(boolean bRepaint) {
		bSelectionActive = false;
		setSelTextIM(false);
		cpSelStart = null;
		cpSelEnd = null;
		vResItemOfSelWritePreview = null;
		if (bRepaint) {
			forceRepaint();
		}
	}
	
	void setSelTextIM(boolean b) {
		setSelTextIM(b, false);
	}
	
	/**
	 * Only the root panel switches the input map, and child panels forward the call upward.
	 * bSTIMSet keeps textSelected from being called again with the same state.
	 */
	private void setSelTextIM(boolean b, boolean bFromChild) {
		if (vtpParent != null) {
			vtpParent.setSelTextIM(b, true);
		} else {
			if (b != bSTIMSet) {
				V2CInputMap.textSelected(this, b);
				bSTIMSet = b;
			}
		}
	}
	
	int getTotalLength(int iRes) {
		// indices from 1073741823 on stand for the footer
		if (iRes < 1073741823) {
			return getTotalLength(getGenResItem(iRes));
		}
		V2CResStyle vrs = vThreadStyle.getFooterStyle(bPopup);
		return vrs != null ? vrs.getStringLength(null, vtiThreadItem) : 0;
	}
	
	int getTotalLength(V2CResItem vri) {
		if (vri == null) {
			return 0;
		}
		V2CResStyle vrs = getResStyle(vri);
		return vrs != null ? vrs.getStringLength(vri, vtiThreadItem) : 0;
	}
	
	String getString(int iRes) {
		if (iRes < 1073741823) {
			return getString(getGenResItem(iRes));
		}
		V2CResStyle vrs = vThreadStyle.getFooterStyle(bPopup);
		return vrs != null ? vrs.getString(null, vtiThreadItem) : null;
	}
	
	String getString(V2CResItem vri) {
		if (vri == null) {
			return null;
		}
		V2CResStyle vrs = getResStyle(vri);
		return vrs.getString(vri, vtiThreadItem);
	}
	
	/**
	 * The positions may come in either order and are swapped first. Across responses the result is
	 * the tail of the first, the filtered responses between, and the head of the last, joined by
	 * newlines with the final newline removed. Example: "abc" from char 1 to "xyz" up to char 2
	 * gives "bc\nxy".
	 */
	String getString(ClickPosition cpSelStart, ClickPosition cpSelEnd) {
		if (cpSelStart == null || cpSelEnd == null) {
			return null;
		}
		if (cpSelStart.compareTo(cpSelEnd) > 0) {
			ClickPosition cpTmp = cpSelStart;
			cpSelStart = cpSelEnd;
			cpSelEnd = cpTmp;
		}
		int iAnResStart = cpSelStart.iRes;
		int iAnResEnd = cpSelEnd.iRes;
		if (iAnResStart == iAnResEnd) {
			String str = getString(iAnResStart);
			int i;
			// A start past the end of the text yields an empty string, and the end is clamped to
			// the length.
			if (str == null || cpSelStart.iChar >= (i = str.length())) {
				return "";
			}
			return str.substring(cpSelStart.iChar, Math.min(cpSelEnd.iChar, i));
		}
		StringBuffer sb = new StringBuffer(1024);
		int i, j;
		String str = getString(iAnResStart);
		if (str != null) {
			j = str.length();
			sb.append(str.substring(Math.min(cpSelStart.iChar, j)));
			sb.append('\n');
		}
		boolean bFromNewest = getShowFromNewest();
		int nDisplayIndex = this.nDisplayIndex;
		int[] nlDisplayIndex = this.nlDisplayIndex;
		boolean bPopup = this.bPopup;
		for (i = 0; i < nDisplayIndex; ++i) {
			int iRes = nlDisplayIndex[i];
			if (bFromNewest ? iRes >= iAnResStart : iRes <= iAnResStart) {
				continue;
			} else if (bFromNewest ? iRes <= iAnResEnd : iRes >= iAnResEnd) {
				break;
			}
			V2CResItem vri = vtrThreadRes.getResItem(iRes);
			// Without bShowNGRes, responses that the NG word matrix makes transparent are left
			// out.
			if (!(bShowNGRes ? vri != null : !V2CNGWordMatrix.isTransparent(vri, bPopup))) {
				continue;
			}
			str = getString(vri);
			if (str != null) {
				sb.append(str);
				sb.append('\n');
			}
		}
		i = iAnResEnd;
		str = getString(vtrThreadRes.getResItem(i));
		if (str != null) {
			j = str.length();
			sb.append(str.substring(0, Math.min(cpSelEnd.iChar, j)));
			sb.append('\n');
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
	
	/**
	 * A shape counts as footer when its root is the root of the footer style.
	 */
	private boolean isFooterShape(ActiveShape as) {
		V2CResRect vrr = as.getResRect();
		V2CResStyle vrs = vThreadStyle.getFooterStyle(bPopup);
		return vrr != null && vrs != null && vrr.getRoot() == vrs.getRoot();
	}

	/**
	 * Maps a mouse event to a ClickPosition. It tries a direct hit on a shape first. Otherwise it
	 * walks the painted flow to find the nearest shape. It returns null when there are no shapes,
	 * when bRequireShape is set and nothing is hit, or when no position can be resolved.
	 */
	ClickPosition calcClickPosition(MouseEvent e, boolean bRequireShape, boolean bWordSelect, boolean bShiftFilter) {

		ArrayList alShapes = this.alShapes;
		int nAlShapes = alShapes.size();
		if (nAlShapes == 0) return null;

		int nClick = e.getClickCount();
		int x = e.getX();
		int y = e.getY();
		boolean bOnRight = false;
		
		ActiveShape as = null;
		boolean bIsPointOnText = false;
		boolean bFooterThread = false; // 本文部分でない部分
		boolean bHasInnerRes = false;
		
		for (int i = 0; i < nAlShapes; i++)
		{
			ActiveShape as2 = (ActiveShape)alShapes.get(i);
			// Inner-res shapes are never hit-tested here. They are only remembered for the last
			// fallback below.
			if (as2.isInnerRes()) {
				bHasInnerRes = true;
				continue;
			}
			Shape s = as2.getShape();
			if (s != null && s.contains(x, y)) {
				as = as2;
				bIsPointOnText = true;
				if (!as2.isMessage()) {
					V2CResItem ri = getResItem(as2);
					boolean bProper;
					if (ri == null) {
						bProper = false;
					} else {
						int nRes = vtrThreadRes.getNRes();
						int riResIndex = ri.getResIndex();
						// A res counts only if it is below getNRes(). The write preview is the one
						// exception, because its index equals getNRes().
						bProper = (riResIndex < nRes);
						if (bDrawWritePreview) {
							bProper = bProper || (riResIndex == nRes);
						}
					}
					if (!bProper) {
						if (isFooterShape(as2)) {
							bFooterThread = true;
						} else {
							bIsPointOnText = false;
							as = null;
						}
					}
				}
				break;
			}
		}

		if (bRequireShape && as == null) return null;

		boolean bAfter = false;
		if (!bIsPointOnText) // 流れ上でいちばん近いもの
		{
			V2CResRect rootRR = vThreadStyle.getRootRect(bPopup);
			int offset = rootRR.nMarginTop + rootRR.nPadTop;
			// This is the top of the first res in component coordinates. Every height added below
			// must follow the same order as painting, or clicks land on the wrong res.
			int iCurrentDrawingHeight = offset + nTopBarMarginOffset - lastVerticalScrollBarValue + nHeaderExHeight + nHeaderHeight;
			
			// Above the first res, the first normal shape is chosen with bAfter false, so the
			// position becomes character 0.
			if (y <= iCurrentDrawingHeight) {
				for (int i = 0; i < nAlShapes; i++)
				{
					ActiveShape as2 = (ActiveShape)alShapes.get(i);
					if (as2.isInnerRes()) {
						continue;
					}
					as = as2;
					break;
				}
			} else {
				boolean bOrder = getShowFromNewest();
				
				int nRes = nDisplayIndex;
				int[] nlDisplayIndex = this.nlDisplayIndex;
				int[] nlNLines = this.nlNLines;
				
				int newIndex = vtrThreadRes.getNewMarkPos();
				boolean alreadyDrawnNewest = nNewMarkHeight > 0;
				int bookMarkIndex = iBookMark;
				boolean alreadyDrawnBookmark = nBookMarkHeight > 0 && bookMarkIndex >= 0;
				// A mark with zero height starts as already drawn, so it never adds height.
				boolean newLineDrawn = !alreadyDrawnNewest;
				boolean bookMarkDrawn = !alreadyDrawnBookmark;

				// The extra pass at i == nRes is the write preview.
				for (int i = 0; i <= nRes; i++) {
					boolean bPreview = i == nRes;

					int resIndex;
					V2CResItem resItem;
					if (!bPreview) {
						resIndex = nlDisplayIndex[i];
						resItem = vtrThreadRes.getResItem(resIndex);
					} else {
						if (bDrawWritePreview) {
							resIndex = vtrThreadRes.getNRes();
							resItem = getResItemForWritePreview(resIndex);
							if (resItem == null) break;
							iCurrentDrawingHeight += nPreviewMarkHeight;
						} else {
							break;
						}
					}
			
					if (!newLineDrawn) {
						// In oldest-first order the new mark goes before the first res at or after
						// newIndex. In newest-first order it goes before the first res below
						// newIndex.
						if (!bOrder ? resIndex >= newIndex : resIndex < newIndex) {
							iCurrentDrawingHeight += nNewMarkHeight;
							newLineDrawn = true;
						}
					}

					int iRealHeight = iCurrentDrawingHeight;
					// Popups index line heights by position, other panels by res index. A negative
					// count still stands for its absolute height.
					int nLine = nlNLines[bPopup ? i : resIndex];
					if (nLine < 0) nLine = -nLine;
					iCurrentDrawingHeight += nLine;
					if (y <= iCurrentDrawingHeight) {
						V2CResStyle ris = getResStyle(resItem);
						int[] widths = getRectWidths(ris);
						int[] llli = !bPreview ? nllLayoutInfo[bPopup ? i : resIndex] : ilPreviewLayoutInfo;
						if (widths == null || llli == null) return null;
						ActiveShape asPrev = null;
						// Converts to coordinates relative to this res: x drops the left margin
						// and padding and adds the horizontal scroll, and y becomes relative to
						// the res top.
						V2CResRect rr = ris.getRectAt(x - rootRR.nMarginLeft - rootRR.nPadLeft + lastHorizontalScrollBarValue, y - iRealHeight, widths, llli); // テキストの座標に変換
						if (rr == null) return null;

						int nSeqNum = rr.getSeqNum();
						segmentLoop:
						for (int j = 0; j < nAlShapes; j++) {
							ActiveShape as2 = (ActiveShape)alShapes.get(j);
							if (as2.isInnerRes()) {
								continue;
							}
							if (asPrev == null) asPrev = as2;

							int resIndex2 = as2.getResIndex();
							if (resIndex2 < 0) {
								continue;
							}
							if (resIndex2 > resIndex) {
								as = asPrev;
								bAfter = true;
								break;
							} else if (resIndex2 == resIndex) {
								int nSN = as2.getResRect().getSeqNum();
								if (nSN > nSeqNum) {
									as = asPrev;
									bAfter = true;
									break;
								} else if (nSN == nSeqNum) {
									// With grouping on, a thumbnail is either skipped or treated
									// as lying past the target, depending on
									// bGroupThumbnailBeforeMessage.
									if (bGroupThumbnail && as2.getTextSegment() instanceof V2CThumbnailImageTextSegment) {
										if (bGroupThumbnailBeforeMessage) {
											continue segmentLoop;
										} else {
											as = asPrev;
											bAfter = true;
											break segmentLoop;
										}										
									}

									Shape s = as2.getShape();
									Rectangle b = s.getBounds(); // 実質整数
									int bX = b.x;
									int bY = b.y;
									if (y <= bY + b.height) {
										// Left of or above the segment: x snaps to its left edge,
										// which gives character 0 of that segment.
										if (x <= bX || y < bY) {
											x = bX;
											as = as2;
											break segmentLoop;
										}
										if (x < bX + b.width) {
											bIsPointOnText = true;
											as = as2;
											break segmentLoop;
										}
										V2CTextSegment ts = as2.getTextSegment();
										// Right of a segment that ends its line sets bOnRight.
										if (ts != null && ts.newLineNext()) {
											bOnRight = true;
										}
									}
								}
							}
							asPrev = as2;
						}
						break;
					}
					// Checked after the y test, so the bookmark gap counts below the res at or
					// after bookMarkIndex.
					if (!bookMarkDrawn && resIndex >= bookMarkIndex) {
						iCurrentDrawingHeight += nBookMarkHeight;
						bookMarkDrawn = true;
					}
				}
			}
			if (as == null) {
				bAfter = true;
				// Last resort: take the last shape of the res under y. With no drawable res it
				// becomes a footer position. Below the drawing area, the res before it also
				// matches.
				int[] resInfo = getResInfoAt(y);
				int nSearchRes;
				boolean bDrawable = resInfo != null && resInfo.length >= 2 && (resInfo[1] > 0);
				if (bDrawable) {
					nSearchRes =  resInfo[0];
				} else {
					nSearchRes = -1;
				}
				boolean bEndPoint = y >= getRealDrawingRect().height;
				for (int i = nAlShapes - 1; i >= 0; i--) {
					ActiveShape as2 = (ActiveShape)alShapes.get(i);
					if (as2.isInnerRes()) {
						continue;
					}
					int nRes = as2.getResIndex();
					if (nSearchRes < 0 || nRes == nSearchRes || (bEndPoint && (nRes == nSearchRes - 1))) {
						as = as2;
						if (nSearchRes < 0) bFooterThread = true;
						break;
					}
				}
			}
			if (as == null) {
				if (bHasInnerRes) {
					V2CResItem ri = getResItemAt(y);
					if (ri != null) {
						// Only inner-res shapes were left, so the position comes from the message
						// character index.
						int idx = getResStyle(ri).getMessageCharIndex(ri, vtiThreadItem);
						if (idx >= 0) {
							return new ClickPosition(ri.getResIndex(), idx);
						}
					}
					return null;
				} else {
					return null;
				}
			}
		}
		V2CResItem ri;
		if (bFooterThread) {
			ri = null;
		} else {
			ri = as.getResItem();
			if (ri == null) return null;
		}
		V2CTextSegment ts = as.getTextSegment();
		if (ts == null) return null;
		V2CTextSegment tsp = as.getParentElement();
		
		if (bShiftFilter && e.isShiftDown()) {
			if ((ts.getType() & 0x10018) != 0) {
				return null;
			}
		}

		Rectangle b = as.getShape().getBounds();
		// Off text, x is set one pixel past the right edge or one before the left edge. This makes
		// the count come out as nLen or 0.
		if (!bIsPointOnText) {
			if (bAfter) {
				x = b.x + b.width + 1;
			} else {
				x = b.x - 1;
			}
		}
		int bXOffset = x - b.x;

		boolean bMessage = as.isMessage();
		boolean bNewString = as.isHTMLString() || (bMessage && ts instanceof V2CFontTextSegment);
		boolean bExatPos = e.isShiftDown();

		CharSequence sText;
		if (!bNewString && ri != null) {
			sText = ts.getTextToDraw(ri, vtiThreadItem);
		} else {
			sText = ts.getString();
		}
		if (sText == null) {
			// A null text is accepted only for this one type and subtype, and is then treated as
			// empty.
			if (ts.getType() != 8388608 || ts.getSubType() != -6) {
				return null;
			}
			sText = "";
		}
		int nOffsetStart = ts.getSegmentStartIndex();
		int nStart = as.getStartIndex();
		boolean bCharsFollow = ts.newLineNext();
		if (nStart >= 0) {
			int nEnd = as.getEndIndex();
			nOffsetStart += nStart;
			// The shape shows only chars [nStart, nEnd) of the segment. nOffsetStart is shifted by
			// the same amount.
			sText = sText.subSequence(nStart, nEnd);
			if (bCharsFollow && nEnd < ts.length()) {
				bCharsFollow = false;
			}
		} else {
			if (!bNewString) {
				nStart = 0;
			}
		}
		// The trailing space lets a click past the line end land after the last real char. The
		// check after the loop then turns it into bOnRight.
		if (bCharsFollow) {
			sText = sText.toString() + ' ';
		}
		int nCharCount;
		int nLen = sText.length();
		
		if (bIsPointOnText) {
			Graphics2D g2d = (Graphics2D)getGraphics();
			V2CThreadStyle.setTextAAHint(g2d);
			String sTmp = null;
			// sTmp is set only here. The RTL path and the scaled path below read it, and both run
			// only under this condition.
			if (nScale != 0 || ts.isRTL()) {
				sTmp = sText.toString();
				transformScale(g2d);
			}
			V2CSSFont[] font = getTextFont(g2d, ts, tsp, ri, bMessage);
			FontRenderContext frc = g2d.getFontRenderContext();
			// true: a character counts only once its full width is passed, otherwise past its half
			boolean bFullWidth = (nClick == 2 && !bExatPos && bMessage) || bWordSelect;
			int tempStringOffset = 0;
			if (ts.isRTL()) {
				// Walks from the end. Each char width is the difference of two prefix widths, for
				// example 30 - 22 = 8.
				int nDefStrWidth = (int)V2CFont.getStringBounds(font, 0, sTmp, 0, sTmp.length(), frc, false).getWidth();
				for (nCharCount = nLen - 1; nCharCount >= 0; nCharCount--) {
					sText.charAt(nCharCount);
					Rectangle2D r = V2CFont.getStringBounds(font, 0, sTmp, 0, nCharCount, frc, false);
					int mid = nDefStrWidth - (int)r.getWidth();
					nDefStrWidth = (int)r.getWidth();
					int nTempOffset;
					if (bFullWidth) {
						nTempOffset = tempStringOffset + mid;
					} else {
						nTempOffset = tempStringOffset + mid / 2;
					}
					// Widths are unscaled, so they are scaled by dScale before being compared with
					// the pixel offset.
					if ((int)((nTempOffset) * dScale) > bXOffset) {
						break;
					}
					tempStringOffset += mid;
				}
				// With no break the loop ends at -1, which gives 0. A break at k gives k + 1.
				nCharCount++;
			} else {
				int tempSTWidth = 0;
				for (nCharCount = 0; nCharCount < nLen; nCharCount++) {
					int nTempOffset;
					int nCharWidth;
					
					int nOCodePoint = sText.charAt(nCharCount);
					// A surrogate pair is measured as one code point, and the count then steps
					// over both chars.
					boolean bSupPlane = (nOCodePoint & 0xfc00) == 0xd800 && (nCharCount + 1) < nLen;
					boolean bLowShift = false;
					if (bSupPlane) {
						char nLowSurr = sText.charAt(nCharCount + 1); 
						bSupPlane = (nLowSurr & 0xfc00) == 0xdc00;
						if (bSupPlane) {
							nOCodePoint = V2CMiscUtil.toCodePoint(nOCodePoint, nLowSurr);
							bLowShift = true;
						}
					}
					
					if (nScale == 0) {
						nCharWidth = V2CFont.getCharWidth(font, nOCodePoint, frc, true);
					} else {
						// Scaled widths come from prefix differences, so rounding does not add up
						// char by char.
						int nWidth = (int)V2CFont.getStringBounds(font, 0, sTmp, 0, nCharCount + 1, frc, false).getWidth();
						nCharWidth = nWidth - tempSTWidth;
						tempSTWidth = nWidth;
					}
					if (bFullWidth) {
						nTempOffset = tempStringOffset + nCharWidth;
					} else {
						// Half-width test: with offset 40 and width 10, a click at 44 stays before
						// the char and a click at 46 goes past it.
						nTempOffset = tempStringOffset + nCharWidth / 2;
					}
					if ((int)((nTempOffset) * dScale) > bXOffset) {
						break;
					}
					if (bLowShift) nCharCount += 1;
					tempStringOffset += nCharWidth;
				}
			}
			// getGraphics() returned a new context, so it is released here.
			g2d.dispose();
			
			if (bCharsFollow && nCharCount == nLen) {
				if (sText.charAt(nLen - 1) == ' ') {
					bOnRight = true;
				}
			}

		} else {
			if (bXOffset > 0) {
				nCharCount = nLen;
			} else {
				nCharCount = 0;
			}
		}
		int nResIndex;
		if (bFooterThread) {
			// Footer positions have no res item and get the fixed index 2^30 - 1.
			nResIndex = 1073741823;
		} else {
			nResIndex = ri.getResIndex();
		}
		if (bNewString) {
			nCharCount += nOffsetStart;
		} else {
			// Old-style segments count chars within ts itself, so ts becomes the parent.
			tsp = ts;
			nCharCount += nStart;
		}
		
		return new ClickPosition(as.getResRect(), tsp, nResIndex, nCharCount, bOnRight);
	}

	/**
	 * Returns true when the event was used as a selection action.
	 */
	boolean normalTextClicked(MouseEvent e) {
		if (bNewThread) return false;
		
		int nEventID = e.getID();
		
		int nClick = e.getClickCount();
		boolean bShift = e.isShiftDown();
		
		int nCommand = 0;
		if (nEventID == MouseEvent.MOUSE_PRESSED)
		{
			nCommand = nClick;
			if (nClick == 1) {
				bPressedOnChar = false;
			} else if (bShift) {
				return false;
			} else if (!bPressedOnChar){
				nCommand += 2;
			}
			if (nCommand > 6) return false;
			if ((nClick == 1) && bShift) {
				nCommand = 8;
			}
		}
		else if (nEventID == MouseEvent.MOUSE_RELEASED) {
			// A release acts only to end a drag.
			if (bSelDragged) {
				nCommand = 8;
			} else {
				return false;
			}
		} else if (nEventID == MouseEvent.MOUSE_DRAGGED) {
			nCommand = 7;
		}

		ClickPosition cp = calcClickPosition(e, false, nCommand == 2, true);
		
		if (cp == null) {
			// A drag ending off text still finishes the drag. If the anchor was at the end, the
			// old end becomes the start.
			if (bSelDragged) {
				bSelDragged = false;
				if (bSelAnchorAtEnd) {
					cpSelStart = cpSelEnd;
				}
				forceRepaint();
			}
			return false;
		}
		
		int iRes = cp.iRes;
		if (iRes < 0) return false;
		
		boolean bUpdate = true;
		if (nCommand == 1) { // single click
			cpSelStart = cp;
			bSelAnchorAtEnd = false;
			try {
				// Copies keep the anchor and the search start apart from later changes to
				// cpSelStart.
				cpSelAnchor = (ClickPosition)cp.clone();
				cpSearch = (ClickPosition)cp.clone();
			} catch (CloneNotSupportedException e2) {
				
			}
			ncSearch = 0;
			// A second pass with bRequireShape tells whether the press hit a real shape.
			ClickPosition cpt = calcClickPosition(e, true, false, true);
			bPressedOnChar = cpt != null;
		} else if (nCommand == 2) { // double click
			int nChar = cp.iChar;
			int[] r = V2CMiscUtil.wordSelection(getString(iRes), nChar);
			if (r == null) {
				cpSelStart = cp;
				return false;
			}
			cpSelStart = new ClickPosition(iRes, r[0]);
			cpSelEnd = new ClickPosition(iRes, r[1]);
			if (!setSelectionEnd(false)) return false;
			forceRepaint();
		} else if (nCommand == 3) { // triple click
			int nChar = cp.iChar;
			String sSel = getString(iRes);
			if (sSel == null) return false;
			int nLen = sSel.length();
			if (nLen <= nChar) return false;
			int nStart = 0, nEnd = nLen;
			
			// The line is [nStart, nEnd) without its newline. For "ab\ncd" and nChar 4 this gives
			// 3 to 5.
			for (int i = nChar - 1; i >= 0; i--) {
				int nChar2 = sSel.charAt(i);
				if (nChar2 == '\n') {
					nStart = i + 1;
					break;
				}
			}
			
			for (int i = nChar; i < nLen; i++) {
				int nChar2 = sSel.charAt(i);
				if (nChar2 == '\n') {
					nEnd = i;
					break;
				}
			}
			cpSelStart = new ClickPosition(iRes, nStart);
			cpSelEnd = new ClickPosition(iRes, nEnd);
			setSelectionEnd(false);
			forceRepaint();
		} else if (nCommand == 4) { // 名前行選択
			V2CResRect rr = cp.rrParent;
			if (rr == null) return false;
			V2CHeaderTextSegment[] elts = rr.getResElements();
			if (elts == null || elts.length == 0) return false;
			V2CResItem ri = getGenResItem(iRes);
			int nStart = rr.getRoot().getCharIndex(ri, elts[0], vtiThreadItem);
			int nEnd = nStart + rr.getStringLength(ri, vtiThreadItem);
			cpSelStart = new ClickPosition(iRes, nStart);
			cpSelEnd = new ClickPosition(iRes, nEnd);
			setSelectionEnd(false);
			forceRepaint();
		} else if (nCommand == 5) { // Res content selection
			cpSelStart = new ClickPosition(iRes);
			cpSelEnd = new ClickPosition(iRes, -1);
			setSelectionEnd(false);
			forceRepaint();
		} else if (nCommand == 6) { // all selection
			selectAllRes(false);
		} else if (nCommand == 7) { // drag
			boolean bOldDragged = bSelDragged;
			ClickPosition cpst = cpSelStart;
			ClickPosition cpend = cpSelEnd;
			try {
				// Each drag move restarts from the anchor.
				cpSelStart = (ClickPosition)cpSelAnchor.clone();				
			} catch (CloneNotSupportedException e2) {
				
			}
			cpSelEnd = cp;
			boolean bDragged = setSelectionEnd(true);
			ClickPosition cpIntEnd = cpSelEnd;
			// An end to the right of a line would include the newline, so it steps back one char.
			// bSelAnchorAtEnd is kept across the second call.
			if (cpIntEnd.bRight && sTmpSelText != null && cpIntEnd.iChar > 0
					&& sTmpSelText.length() > 0 && sTmpSelText.charAt(sTmpSelText.length() - 1) == '\n') {
				cpIntEnd.iChar--;
				boolean bInfo = bSelAnchorAtEnd;
				bDragged = setSelectionEnd(true);
				bSelAnchorAtEnd = bInfo;
			}
			bSelDragged = bDragged;
			if (bDragged) {
				ClickPosition cpNewStart = cpSelStart;
				ClickPosition cpNewEnd = cpSelEnd;
				// Repaints only when the drag state or an endpoint changed.
				if ((bOldDragged != bDragged) 
						|| (cpst != null && cpNewStart != null && cpst.compareTo(cpNewStart) != 0)
						|| (cpend != null && cpNewEnd   != null && cpend.compareTo(cpNewEnd  ) != 0)) {
					forceRepaint();
				}
			}
		} else if (nCommand == 8) { // release after drag, or shift-click
			if (bSelDragged) {
				bSelDragged = false;
				if (bSelAnchorAtEnd) {
					cpSelStart = cpSelEnd;
				}
			} else {
				if (bShift && bSelAnchorAtEnd) {
					cpSelStart = cpSelEnd;					
				}
			}
			cpSelEnd = cp;
			bUpdate = setSelectionEnd(false);
			if (!bUpdate) return false;
			ClickPosition cpEnd = cpSelEnd;
			if (bSelectionActive) {
				if (cpEnd.bRight && cpEnd.iChar > 0) {
					String text = sSelText;
					if (text != null && text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
						cpEnd.iChar--;
						boolean bInfo2 = bSelAnchorAtEnd;
						bUpdate = setSelectionEnd(false);
						if (!bUpdate) return false;
						bSelAnchorAtEnd = bInfo2;
					}
				}
			}
			forceRepaint();
		} else {
			return false;
		}
		
		return true;		
	}

	//-------------------------------------------------------------------------
	//	@selection
	//-------------------------------------------------------------------------
	// 選択範囲を一文字分広げる
	void expandSelection(boolean bBackward) {
		if (!isSelectionActive()) {
			return;
		}
		ClickPosition cpAnchor = cpSelAnchor, cpStart = cpSelStart, cpEnd = cpSelEnd;
		// If the anchor is missing or no longer sits on either edge, it is reset to the start so
		// the caret is the end.
		if (cpAnchor == null
			|| (cpAnchor.compareTo(cpStart) != 0 && cpAnchor.compareTo(cpEnd) != 0)
		) {
			try {
				cpSelAnchor = cpAnchor = (ClickPosition)cpStart.clone();
			} catch (CloneNotSupportedException ce) {
				// この例外は絶対に発生することはない
			}
		}
		boolean bSwapAnchor;
		ClickPosition cpCaret;
		if (cpAnchor.compareTo(cpStart) == 0) {
			bSwapAnchor = false;
			cpCaret = cpEnd;
		} else {
			bSwapAnchor = true;
			cpCaret = cpStart;
		}
		int iRes, iChar;
		int nRes;

		V2CThreadRes vtrTmp = vtrThreadRes;
		nRes = vtrTmp.getNRes();
		iRes = cpCaret.iRes;
		iChar = cpCaret.iChar;

		if (bBackward) {
			if (iChar > 0) {
				--iChar;
			} else if (iChar == 0 && iRes < nRes) {
				boolean bPopup = this.bPopup, bShowFromNewest = getShowFromNewest();
				// Fields are copied to locals so the whole loop sees one display array even if the
				// volatile field is replaced meanwhile.
				int nDisplayIndex = this.nDisplayIndex, nlDisplayIndex[] = this.nlDisplayIndex, res, resPrev = -1;
				boolean bShowNGRes = this.bShowNGRes;
				V2CResItem resItem;
				for (int i = 0; i < nDisplayIndex; ++i) {
					resItem = vtrTmp.getResItem(res = nlDisplayIndex[i]);
					if (bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopup)) {
						continue;
					}
					// In newest-first order the comparisons flip; resPrev ends as the last visible
					// res shown before the caret's res.
					if (bShowFromNewest ? (res <= iRes) : (res >= iRes)) {
						break;
					}
					resPrev = res;
				}
				if (resPrev >= 0) {
					iRes = resPrev;
					// Crossing into the previous res counts as one step, so the caret lands one
					// char before that res's end, clamped to 0 for empty text.
					iChar = getTotalLength(iRes) - 1;
					if (iChar < 0) {
						iChar = 0;
					}
				}
			}
		} else {
			if (iChar < getTotalLength(iRes)) {
				++iChar;
			} else if (iRes < nRes) {
				boolean bPopup = this.bPopup, bShowFromNewest = getShowFromNewest();
				int nDisplayIndex = this.nDisplayIndex, nlDisplayIndex[] = this.nlDisplayIndex, res;
				boolean bShowNGRes = this.bShowNGRes;
				V2CResItem resItem;
				for (int i = 0; i < nDisplayIndex; ++i) {
					resItem = vtrTmp.getResItem(res = nlDisplayIndex[i]);
					if (bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopup)) {
						continue;
					}
					if (bShowFromNewest ? (res < iRes) : (res > iRes)) {
						iRes = res;
						// Likewise, moving forward into the next res lands one char in, not at 0.
						iChar = 1;
						break;
					}
				}
			}
		}
		cpCaret.iRes = iRes;
		cpCaret.iChar = iChar;

		setSelectionEnd(false);
		forceRepaint();
	}

	String getMessageHeaderString(int iRes) {
		return getMessageHeaderString(vtrThreadRes.getResItem(iRes));
	}

	String getMessageHeaderString(V2CResItem item) {
		if (item == null) {
			return null;
		}

		boolean bTwitter = this.bTwitter;
		StringBuffer sbTmp = new StringBuffer();
		if (bTwitter) {
			// In Twitter mode every item must be a V2CTweetItem, or this cast throws.
			V2CTweetItem vti = (V2CTweetItem)item;
			sbTmp.append(vti.getUserName()).append('/');
			V2CName vName = vti.getName();
			if (vName != null) {
				sbTmp.append(vName.toString());
			}
			sbTmp.append(' ').append(vti.getTimeString());
			String sSource = vti.getSource();
			if (sSource != null) {
				sbTmp.append(" via ").append(sSource);
			}
			String sPlaceName = vti.getPlaceName();
			if (sPlaceName != null) {
				sbTmp.append(" from ").append(sPlaceName);
			}
			String sContributorName = vti.getContributorName();
			if (sContributorName != null) {
				sbTmp.append(" by ").append(sContributorName);
			}
			sPlaceName = vti.getInReplyToName();
			if (sPlaceName != null) {
				sbTmp.append(' ').append(sPlaceName).append('宛');
			}
			sPlaceName = vti.getRetweetUserName();
			if (sPlaceName != null) {
				sbTmp.append(" [ RT by ").append(sPlaceName).append(" ]");
			}
		} else {
			// レス番号
			sbTmp.append(item.getResIndex() + 1);
			// Res numbers are shown 1-based, followed by a full-width colon separator.
			sbTmp.append(" \uff1a");
			// 名前
			sbTmp.append(item.getNameString());
			sbTmp.append(" \uff1a");
			// 日付
			String sTmp = item.getTimeString();
			if (sTmp != null) {
				sbTmp.append(sTmp);
			}
			// ストック
			sTmp = item.getStockString();
			// Stock, ID and Be parts are left out when null or empty; the time is appended
			// whenever it is non-null.
			if (sTmp != null && sTmp.length() > 0) {
				sbTmp.append(' ').append(sTmp);
			}
			// ID
			sTmp = item.getID();
			if (sTmp != null && sTmp.length() > 0) {
				sbTmp.append(' ');
				String sLabel = item.getIDLabel();
				if (sLabel != null) {
					sbTmp.append(sLabel);
				}
				sbTmp.append(sTmp);
			}
			// Be
			sTmp = item.getBePoint();
			if (sTmp != null && sTmp.length() > 0) {
				sbTmp.append(' ').append(sTmp);
			}
		}

		return sbTmp.toString();
	}

	//-------------------------------------------------------------------------
	// 選択範囲の両端の位置を、あるべき位置に強制的にリセットする
	//-------------------------------------------------------------------------
	private void adjustSelectionEdge() {
		int iStartRes = cpSelStart.iRes, iEndRes = cpSelEnd.iRes, nRes = vtrThreadRes.getNRes();

		if (iStartRes < nRes) {
			if (iEndRes >= nRes) {
				// Guards an empty display list, where there is no last res to index; res 0 is used
				// instead.
				cpSelEnd = new ClickPosition(nDisplayIndex > 0 ? nlDisplayIndex[nDisplayIndex - 1] : 0, - 1);
			}
		} else if (iStartRes == nRes) {
			if (bDrawWritePreview) {
				if (iEndRes < nRes) {
					cpSelEnd = new ClickPosition(nRes, 0);
				} else if (iEndRes > nRes) {
					cpSelEnd = new ClickPosition(nRes, - 1);
				}
			}
		} else if (iStartRes == 1073741823 && iEndRes < 1073741823) {
			cpSelEnd = new ClickPosition(1073741823, 0);
		}
		// After this swap start is never after end; bSelAnchorAtEnd records whether the swap
		// happened.
		bSelAnchorAtEnd = cpSelStart.compareTo(cpSelEnd) > 0;
		// 開始点が終了点より後なら入れ替える
		if (bSelAnchorAtEnd) {
			ClickPosition cpTmp = cpSelStart;
			cpSelStart = cpSelEnd;
			cpSelEnd = cpTmp;
		}

		// 各部分を修正
		iStartRes = cpSelStart.iRes;
		iEndRes = cpSelEnd.iRes;
		// 開始点: レスの末尾にあれば次に表示されるレスの先頭へ移す
		if (iStartRes != iEndRes) {
			int iChar = cpSelStart.iChar;
			String sText = getString(vtrThreadRes.getResItem(iStartRes));
			if (sText != null && iChar >= sText.length()) {
				boolean bShowFromNewest = getShowFromNewest();
				int nDisplayIndex = this.nDisplayIndex, nlDisplayIndex[] = this.nlDisplayIndex, res;
				V2CResItem resItem = null;
				for (int i = 0; i < nDisplayIndex; ++i) {
					res = nlDisplayIndex[i];
					if (!(bShowFromNewest ? res < iStartRes : res > iStartRes)) {
						continue;
					}
					if (bShowFromNewest ? res < iEndRes : res > iEndRes) {
						break;
					}
					if ((resItem = vtrThreadRes.getResItem(res)) != null) {
						iStartRes = res;
						break;
					}
				}
				// The start moves only if a loaded res lies between the old start and the end;
				// otherwise it stays at the old res's end.
				if (resItem != null) {
					cpSelStart = new ClickPosition(iStartRes, 0);
				}
			}
		}
		// 終了点: レスの先頭にあれば前に表示されるレスの末尾へ移す
		if (iStartRes != iEndRes && cpSelEnd.iChar <= 0) {
			boolean bShowFromNewest = getShowFromNewest();
			int nDisplayIndex = this.nDisplayIndex, nlDisplayIndex[] = this.nlDisplayIndex, res;
			V2CResItem resItem = null;
			for (int i = nDisplayIndex - 1; i >= 0; --i) {
				res = nlDisplayIndex[i];
				if (!(bShowFromNewest ? res > iEndRes : res < iEndRes)) {
					continue;
				}
				if (bShowFromNewest ? res > iStartRes : res < iStartRes) {
					break;
				}
				if ((resItem = vtrThreadRes.getResItem(res)) != null) {
					iEndRes = res;
					break;
				}
			}
			if (resItem != null) {
				cpSelEnd = new ClickPosition(iEndRes, - 1);
			}
		}

		// A selection wholly in the footer needs no clamping to the last selectable res.
		if (iStartRes == 1073741823 && iEndRes == 1073741823) {
			return;
		}

		// 選択可能な最後のレス番号
		int lastIndex = bDrawWritePreview ? nRes : (nRes - 1);
		// 表示範囲の最後のレス番号を求める
		if (nDisplayIndex > 0) {
			// nRes is reused as the last res on screen, which is the first array entry when
			// showing newest first.
			nRes = nlDisplayIndex[getShowFromNewest() ? 0 : (nDisplayIndex - 1)];
		} else {
			nRes = 0;
		}

		if (iStartRes > lastIndex) {
			cpSelStart = new ClickPosition(nRes, - 1);
			cpSelEnd = new ClickPosition(nRes, - 1);
		} else if (iEndRes > lastIndex) {
			cpSelEnd = new ClickPosition(nRes, - 1);
		}
	}

	//-------------------------------------------------------------------------
	// 選択終了
	//-------------------------------------------------------------------------
	boolean setSelectionEnd(final boolean bTemp) {
		// With no start yet, the selection collapses to the end point and produces no text.
		if (cpSelStart == null) {
			try {
				cpSelStart = (ClickPosition)cpSelEnd.clone();
			} catch (CloneNotSupportedException ce) {
				// この例外は絶対に発生することはない
			}
			return false;
		}

		adjustSelectionEdge();

		// 文字列を作成して保存
		String sText;

		// If building the text throws, the state is printed and the previously published selection
		// text is left as it was.
		try {
			sText = getString(cpSelStart, cpSelEnd);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(vtiThreadItem.getTitle());
			System.out.println(new StringBuffer().append(cpSelStart.iRes).append(",").append(cpSelStart.iChar).append(": ").append(cpSelEnd.iRes).append(",").append(cpSelEnd.iChar).toString());
			return false;
		}

		if (sText != null && sText.length() != 0) {
			// A temporary selection only updates sTmpSelText; the published text, clipboard and
			// active flag are untouched.
			if (bTemp) {
				sTmpSelText = sText;
				return true;
			} else {
				sTmpSelText = null;
			}
			sSelText = sText;
			V2CMain.setSelectedString(sText);
			int nRes = vtrThreadRes.getNRes();
			// The preview item is kept only when the selection starts in the write preview, whose
			// res index equals getNRes.
			vResItemOfSelWritePreview = bDrawWritePreview && cpSelStart.iRes == nRes ? getResItemForWritePreview(nRes) : null;

			bSelectionActive = true;
			setSelTextIM(true);
			if (bCopyWhenSelect) {
				copySelText(false);
			}
			return true;
		}
		return false;
	}

	//-------------------------------------------------------------------------
	// 検索文字列を反転表示
	//-------------------------------------------------------------------------
	void invertFindText(Graphics2D g) {
		// A find highlight covers ncSearch chars from cpSearch; zero means no highlight.
		if (cpSearch != null && ncSearch != 0) {
			int iRes = cpSearch.iRes, iChar = cpSearch.iChar;
			invertSelectedText0(g, iRes, iChar, iRes, iChar + ncSearch, false, true);
			return;
		}
	}

	//-------------------------------------------------------------------------
	// 文字列を反転表示
	//-------------------------------------------------------------------------
	void invertSelectedText(final Graphics2D g) {
		invertSelectedText(g, cpSelStart, cpSelEnd, false);
	}

	void invertSelectedText(final Graphics2D g, ClickPosition cpStart, ClickPosition cpEnd, boolean bRepaint) {
		if (cpStart != null && cpEnd != null) {
			invertSelectedText0(g, cpStart.iRes, cpStart.iChar, cpEnd.iRes, cpEnd.iChar, bRepaint, false);
		}
	}

	void invertSelectedText0(final Graphics2D g, final int iStartRes, int iStartChar, final int iEndRes, final int iEndChar, final boolean bRepaint, final boolean bFind) {
		// 選択範囲の色を最初に調べる
		if (cSelectionColor == null) {
			Color c;
			if (V2CApp.isMacintosh()) {
				c = SystemColor.textHighlight;
				cSelectedTextColor = SystemColor.textHighlightText;
			} else {
				JTextField jtf = V2CAddressBar.getInstance().jtfAddress;
				c = jtf.getSelectionColor();
				cSelectedTextColor = jtf.getSelectedTextColor();
			}
			cSelectionColor = c;
			// Selected images get a tint built from the selection color: channels are stretched so
			// the smallest becomes 127, then the part above that minimum becomes the color.
			// Example: (51,153,255) has min 51, scale 128/204; it becomes about (127,191,255), so
			// the tint is about (0, 0.5, 1.0) with alpha 1-127/255, about 0.5.
			int r = c.getRed(), g1 = c.getGreen(), b = c.getBlue();
			int min = Math.min(r, Math.min(g1, b));
			float x0;
			if (min < 127) {
				x0 = 128f / (255 - min);
				r = 127 + (int)((r - min) * x0);
				g1 = 127 + (int)((g1 - min) * x0);
				b = 127 + (int)((b - min) * x0);
				min = 127;
			}
			x0 = 255 - min;
			cSelectedImageColor = new Color((r - min) / x0, (g1 - min) / x0, (b - min) / x0, 1 - min / 255f);
			cSearchColor = new Color(V2CApp.isMacintosh() ? 0x00f0dd00 : 0x0038d878);
		}

		// alSelRects is replaced on every call and holds the segments drawn by this call.
		ArrayList alTmp = alSelRects = new ArrayList();
		if (bRepaint) {
			// Painting first erases the highlight of the previous call before the new one is drawn
			// over it.
			paintImmediately(getRealDrawingRect());
		}

		boolean bShowFromNewest = getShowFromNewest();
		boolean bGroupThumbnail = V2CAbstractThreadPanel.bGroupThumbnail;

		// 本文の部分は文字位置の順に並べ直す
		ArrayList alListTemp = new ArrayList();
		for (int i = 0; i < alShapes.size(); ++i) {
			ActiveShape as = (ActiveShape)alShapes.get(i);
			if (as.isInnerRes()) {
				continue;
			}

			V2CTextSegment vts = as.getTextSegment();
			if (vts == null) {
				continue;
			}

			int nType = vts.getType();
			if ((bGroupThumbnail && nType == 16) || nType == 536870912 || nType == 16777216
				|| (nType == 131072 && vts.getSubType() == 13)
			) {
				// 無視
				continue;
			}

			// Message shapes are insertion-sorted: scanning from the back, the new shape goes
			// right after the first stored shape that is not a message, belongs to an earlier res
			// in display order, or starts at or before its offset. Equal offsets keep arrival
			// order, and if nothing qualifies it goes to the front. Other shapes keep their order.
			if (as.isMessage() && alListTemp.size() != 0) {
				int nInputRes = as.getResIndex();
				int nInputOffset = vts.getSegmentStartIndex();
				int nInputStart = as.getStartIndex();
				if (nInputStart > 0) {
					nInputOffset += nInputStart;
				}
				for (int i2 = alListTemp.size() - 1; i2 >= 0; --i2) {
					ActiveShape as1 = (ActiveShape)alListTemp.get(i2);
					if (!as1.isMessage()
					|| (bShowFromNewest ? as1.getResIndex() > nInputRes : as1.getResIndex() < nInputRes)
					) {
						alListTemp.add(i2 + 1, as);
						as = null;
						break;
					}
					int nStored = as1.getTextSegment().getSegmentStartIndex();
					int nStored_Start = as1.getStartIndex();
					if (nStored_Start > 0) {
						nStored += nStored_Start;
					}
					if (nInputOffset >= nStored) {
						alListTemp.add(i2 + 1, as);
						as = null;
						break;
					}
				}
				if (as != null) {
					alListTemp.add(0, as);
				}
			} else {
				alListTemp.add(as);
			}
		}

		boolean bStarted = false;
		int nLastRes = -1, nTotalLen = 0;
		int nNameStartChar = -1, nMessageStartChar = -1;
		V2CResRect vrrTmp = null;
		V2CTextSegment vtsLast = null, vtsPrevLine = null;
		for (int i = 0; i < alListTemp.size(); ++i) {
			ActiveShape as = (ActiveShape)alListTemp.get(i);
			V2CTextSegment vts = as.getTextSegment();
			if (vts == null) {
				continue;
			}
			V2CTextSegment vtsParent = as.getParentElement();
			V2CResRect vrr = as.getResRect();
			boolean bName = as.isName();
			boolean bMessage = as.isMessage();
			boolean bHTML = as.isHTMLString();
			int nRes = as.getResIndex();
			boolean bFooter = nRes < 0 && isFooterShape(as);
			V2CResItem vri;
			if (bFooter) {
				// フッタの部分
				vri = null;
				// The footer takes the same res index that adjustSelectionEdge uses for it, so it
				// sorts after every real res in the range checks below.
				nRes = 1073741823;
			} else {
				vri = as.getResItem();
			}

			if (bShowFromNewest ? nRes < iEndRes : nRes > iEndRes) {
				// レスが範囲外になったら終了
				break;
			}
			if (!(bShowFromNewest ? nRes <= iStartRes : nRes >= iStartRes)) {
				continue;
			}
			int nCharIndex;
			// On the first shape of each res the name and message offsets are looked up again; a
			// res with no string is skipped.
			if (nLastRes != nRes) {
				if (getString(nRes) == null) {
					continue;
				}
				if (nRes > iStartRes) {
					iStartChar = 0;
				}
				// ユーザネーム等の文字位置を取得
				if (bFooter) {
					vThreadStyle.getFooterStyle(bPopup);
					nMessageStartChar = nNameStartChar = -1;
				} else {
					V2CResStyle vrs = getResStyle(vri);
					nNameStartChar = vrs.getNameCharIndex(vri, vtiThreadItem);
					nMessageStartChar = vrs.getMessageCharIndex(vri, vtiThreadItem);
				}
				vrrTmp = vrr;
				// Only the first res in the range gets its offset from the root; later res count
				// from 0.
				nTotalLen = (nLastRes < 0 && vrr != null) ? vrr.getRoot().getCharIndex(vri, vts, vtiThreadItem) : 0;
				nCharIndex = nTotalLen;
				nLastRes = nRes;
			} else if (vrr != null && (vrr != vrrTmp || (! bPopup && vts != vtsPrevLine))) {
				nCharIndex = vrr.getRoot().getCharIndex(vri, vts, vtiThreadItem);
				vrrTmp = vrr;
				vtsPrevLine = vts;
			} else {
				nCharIndex = nTotalLen;
			}
			CharSequence csText = vts.getTextToDraw(vri, vtiThreadItem);
			if (csText == null) {
				csText = "";
			}
			int nSegStart, nSegEnd;
			if (bMessage) {
				if (nMessageStartChar < 0) {
					continue;
				}
				nSegStart = vts.getSegmentStartIndex() + nMessageStartChar;
				nSegEnd = vts.getSegmentEndIndex() + nMessageStartChar;
			} else if (bName) {
				if (nNameStartChar < 0) {
					continue;
				}
				nSegStart = vts.getSegmentStartIndex() + nNameStartChar;
				nSegEnd = vts.getSegmentEndIndex() + nNameStartChar;
			} else {
				nSegStart = nCharIndex;
				nSegEnd = nSegStart + csText.length();
			}
			// テキストセグメントのカットが必要かどうかを調べる
			boolean bEndLine = true;
			int nt0 = as.getStartIndex();
			// A start index of 0 or more means the shape shows only chars [start, end) of the
			// segment; bEndLine is false when it stops short of the text's end.
			if (nt0 >= 0) {
				int nt1 = as.getEndIndex();
				if (nt1 < csText.length()) {
					bEndLine = false;
				}
				nSegEnd = nSegStart + nt1;
				nSegStart += nt0;
				csText = csText.subSequence(nt0, nt1);
			}
			// Stops once the shapes reach the end offset of the last res.
			if (nRes == iEndRes && iEndChar <= nSegStart) {
				break;
			}
			// The running offset advances by whole segments only, so a cut piece does not count
			// twice.
			if (bHTML || bEndLine) {
				nTotalLen = nSegEnd;
			}
			if (vts.getType() == 33554432) {
				++nTotalLen;
			}
			Shape shape = as.getShape();
			Rectangle2D.Float r2dShape;
			if (shape instanceof Rectangle2D.Float) {
				r2dShape = (Rectangle2D.Float)shape;
			} else {
				r2dShape = new Rectangle2D.Float();
				r2dShape.setRect(shape.getBounds());
			}
			boolean bRTL = vts.isRTL();
			float x0 = 0f;
			float x1 = r2dShape.width;
			int nStartChar = 0;
			// 選択範囲の開始位置
			if (!bStarted) {
				// A start offset equal to this segment's end begins here only when the segment
				// ends its line with a newline after it (so that break gets highlighted) or when
				// the segment is empty; otherwise the highlight starts in the next segment.
				if (nSegEnd < iStartChar || iStartChar == nSegEnd && (!bEndLine || !vts.newLineNext()) && nSegStart < nSegEnd) {
					continue;
				}
				nStartChar = iStartChar - nSegStart;
				bStarted = true;
				if (nStartChar > 0) {
					float width = getTextWidth(g, vts, vtsParent, csText, vri, nStartChar, bMessage);
					if (bRTL) {
						x1 = r2dShape.width - width;
					} else {
						x0 = width;
					}
				} else {
					x0 = 0f;
					nStartChar = 0;
				}
			}
			// 選択範囲の終了位置
			boolean bLast = false;
			int nLen = csText.length();
			int nEndChar = nLen;
			// bLast marks the segment holding the end offset; its highlight is cut at that char.
			if (nRes == iEndRes && nSegEnd >= iEndChar) {
				bLast = true;
				nEndChar = iEndChar - nSegStart;
			}
			if (bLast) {
				if (nEndChar < nLen) {
					float width = getTextWidth(g, vts, vtsParent, csText, vri, nEndChar, bMessage);
					if (bRTL) {
						x0 = r2dShape.width - width;
					} else {
						x1 = width;
					}
				} else if (nEndChar == csText.length() && bEndLine && vts.newLineNext()) {
					x1 -= (float)charSpace;
				}
			}
			String sText;
			// sText stays null when the segment contributes no characters.
			if (nStartChar >= 0 && nEndChar > nStartChar) {
				if (nStartChar <= 0 && nEndChar >= nLen) {
					sText = csText.toString();
				} else {
					sText = csText.subSequence(nStartChar, nEndChar).toString();
				}
			} else {
				sText = null;
			}
			// The last segment is skipped when its width is zero or negative.
			if (!bLast || x1 > x0) {
				alTmp.add(new HighlightSegment(
						r2dShape.x + x0, r2dShape.y, x1 - x0, r2dShape.height, as.getBaseLineY(),
						vts, vtsParent, vri, bMessage, sText, bFind, false
				));
				vtsLast = vts;
			}
			if (bLast) {
				break;
			}
		}

		// 最後がサムネイルなら除く
		if (vtsLast != null && vtsLast.getType() == 16) {
			alTmp.remove(alTmp.size() - 1);
		}

		AffineTransform atOrig = transformScale(g);
		for (int i = 0; i < alTmp.size(); ++i) {
			((HighlightSegment)alTmp.get(i)).draw(g);
		}
		if (nScale != 0) {
			g.setTransform(atOrig);
		}
	}

	//-------------------------------------------------------------------------
	// スレッドフィルタ入力欄
	//-------------------------------------------------------------------------
	void moveFilterCondTo(V2CAbstractThreadPanel vtp) {
		vtp.sFilterString = sFilterString;
		vtp.mFilterMatcher = mFilterMatcher;
		vtp.bFilterRegEx = bFilterRegEx;
		vtp.bFilterCaseSens = bFilterCaseSens;
		vtp.bFilterMsgBody = bFilterMsgBody;
		// The source keeps its flags but gives up its string and Matcher, so only the target panel
		// holds that stateful Matcher.
		sFilterString = null;
		mFilterMatcher = null;
	}

	boolean checkImageOwner() { return false; }

	/**
	 * Highlights every filter match inside the displayed res; returns at once when no pattern
	 * exists for the current mode.
	 */
	void invertFilterString(Graphics2D g) {
		String filterString = sFilterString;
		Matcher filterMatcher = mFilterMatcher;
		boolean bFilterRegEx = this.bFilterRegEx;
		if (bFilterRegEx ? filterMatcher == null : filterString == null) {
			return;
		}

		boolean bFilterCaseSens = this.bFilterCaseSens;
		boolean bFilterMsgBody = this.bFilterMsgBody;
		// The colours are static and computed once, on the first call, for all panels.
		if (cSelectionColor == null) {
			Color c;
			if (V2CApp.isMacintosh()) {
				c = SystemColor.textHighlight;
				cSelectedTextColor = SystemColor.textHighlightText;
			} else {
				JTextField jtf = V2CAddressBar.getInstance().jtfAddress;
				c = jtf.getSelectionColor();
				cSelectedTextColor = jtf.getSelectedTextColor();
			}
			cSelectionColor = c;
			int r, g_, b,
				min = Math.min((r = c.getRed()),
					Math.min((g_ = c.getGreen()), (b = c.getBlue())));
			// Channels of a dark selection colour are stretched into 127..255, so the image
			// overlay is never more than about half opaque. For (51,153,255), fac is 128/204,
			// giving (127,191,255).
			if (min < 127) {
				float fac = 128.0f / (255 - min);
				r = (int) ((r - min) * fac) + 127;
				g_ = (int) ((g_ - min) * fac) + 127;
				b = (int) ((b - min) * fac) + 127;
				min = 127;
			}
			// Composited over white, this translucent colour reproduces the selection colour:
			// alpha*(c-min)/range + (1-alpha) equals c/255. For (51,153,255), the lift above gives
			// (127,191,255), and the result is (0, 0.5, 1.0) at alpha about 0.5.
			float range = 255 - min;
			cSelectedImageColor = new Color((r - min) / range,
				(g_ - min) / range, (b - min) / range, 1.0f - (min / 255f));
			cSearchColor = new Color(V2CApp.isMacintosh() ?
				0xf0dd00 : 0x38d878);
		}

		ArrayList alHL = new ArrayList();
		// Marks that no message shape has been seen yet; res below the smallest message res
		// collected are skipped in the loop over displayed res.
		int firstFilterRes = 1000000;
		boolean bShowFromNewest = getShowFromNewest();
		boolean bGroupThumbnail = V2CAbstractThreadPanel.bGroupThumbnail;
		//--- collect text shapes; message pieces are kept in res and text order
		ArrayList alShapes = new ArrayList();
		for (int k = 0, size = this.alShapes.size(); k < size; k++) {
			ActiveShape as = (ActiveShape) this.alShapes.get(k);
			if (!as.isInnerRes()) {
				V2CTextSegment seg = as.getTextSegment();
				if (seg != null) {
					// These segment types never receive a search highlight.
					switch (seg.getType()) {
					    case 16:
					    case 536870912:
					    case 16777216:
						continue;
					    case 131072:
						if (seg.getSubType() == 13) {
							continue;
						}
						break;
					}
					if (!as.isMessage() || alShapes.size() == 0) {
						alShapes.add(as);
						continue;
					}
					int resIndex = as.getResIndex();
					if (resIndex < firstFilterRes) {
						firstFilterRes = resIndex;
					}
					int start = seg.getSegmentStartIndex();
					int ofs = as.getStartIndex();
					if (ofs > 0) {
						start += ofs;
					}
					boolean bInserted = false;
					// Scans backwards and inserts after the first non-message shape, shape from an
					// earlier res in display order, or piece starting at or before this one. This
					// keeps message pieces sorted by res, then by character offset.
					for (int l = alShapes.size()-1; l >= 0; l--) {
						ActiveShape as2 = (ActiveShape)
							alShapes.get(l);
						if (!as2.isMessage() || (bShowFromNewest ?
							as2.getResIndex() > resIndex :
							as2.getResIndex() < resIndex))
						{
							alShapes.add(l+1, as);
							bInserted = true;
							break;
						}
						int start2 = as2.getTextSegment()
							.getSegmentStartIndex();
						int ofs2 = as2.getStartIndex();
						if (ofs2 > 0) {
							start2 += ofs2;
						}
						if (start >= start2) {
							alShapes.add(l+1, as);
							bInserted = true;
							break;
						}
					}
					if (!bInserted) {
						alShapes.add(0, as);
					}
				}
			}
		}

		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		int nLen = nDisplayIndex;
		// The volatile array is read once so the whole pass uses the same display index list.
		int[] nlDisplayIndex = this.nlDisplayIndex;
		int sstart = 0;
		// sstart carries over between matches and res, so each shape scan resumes where the last
		// one stopped. This only works because alShapes and nlDisplayIndex follow the same display
		// order.
		for (int j = 0, size2 = alShapes.size(); j < nLen; j++) {
			V2CResItem vti = vtrThreadRes.getResItem(nlDisplayIndex[j]);
			if (vti == null) {
				continue;
			}
			int resIndex = vti.getResIndex();
			if (resIndex < firstFilterRes) {
				continue;
			}
			String sString;
			int msgOfs; {
				V2CResStyle rs = getResStyle(vti);
				sString = rs.getString(vti, vtiThreadItem);
				if (bFilterMsgBody) {
					msgOfs = rs.getMessageCharIndex(vti,
						vtiThreadItem);
					if (msgOfs < 0) {
						continue;
					}
					// Only the message body is searched; match offsets are shifted back by msgOfs
					// before being compared with shape offsets.
					sString = sString.substring(msgOfs,
						msgOfs+vti.length());
				} else {
					msgOfs = 0;
				}
				if (bFilterRegEx) {
					filterMatcher.reset(sString);
				} else if (!bFilterCaseSens) {
					sString =
					  V2CMiscUtil.normalizeCase(sString);
				}
			}

			//--- search shapes corresponding to matches
			int sEnd = 0, sFrom = 0, mlen;
			int firstShapeRes = resIndex;
			int refIndex = firstShapeRes;
			for (;;) {
				if (bFilterRegEx) {
					if (!filterMatcher.find()) {
						break;
					}
					sFrom = filterMatcher.start();
					sEnd = filterMatcher.end();
					mlen = sEnd - sFrom;
					// An empty regex match ends the search for this res, so no zero-width
					// highlight is made.
					if (mlen <= 0) {
						break;
					}
				} else {
					sFrom = sString.indexOf(filterString,
						sEnd);
					if (sFrom < 0) {
						break;
					}
					mlen = filterString.length();
					sEnd = sFrom + mlen;
				}
				int rFrom, rTo;
				if (bFilterMsgBody) {
					rFrom = sFrom + msgOfs;
					rTo = sEnd + msgOfs;
				} else {
					rFrom = sFrom;
					rTo = sEnd;
				}
				int nstart = 0;
				int lastRes = -1;
				int lastChar = 0;
				int nName = -1, nMessage = -1;
				V2CResRect lastRect = null;
				V2CTextSegment lastSeg = null;
				V2CTextSegment lastCharSeg = null;
				for (int l = sstart; l < size2; l++) {
					ActiveShape as = (ActiveShape)
						alShapes.get(l);
					V2CTextSegment seg =
						as.getTextSegment();
					if (seg == null) {
						continue;
					}
					V2CTextSegment topSeg =
						as.getParentElement();
					V2CResRect rect = as.getResRect();
					boolean bName = as.isName();
					boolean bMsg = as.isMessage();
					boolean bHTML = as.isHTMLString();
					V2CResItem vti2 = as.getResItem();
					int res = as.getResIndex();
					// A shape past the current res in display order ends the scan, and its
					// position is kept for the next res.
					if (bShowFromNewest ? res < refIndex :
						res > refIndex)
					{
						sstart = l;
						break;
					}
					if (bShowFromNewest ?
						res > firstShapeRes :
						res < firstShapeRes)
					{
						continue;
					}
					int mStart;
					// The first shape of a res loads the name and message offsets. Only the very
					// first res starts from the root character index; later res start at 0.
					if (lastRes != res) {
						if (getString(vti2) == null) {
							continue;
						}
						V2CResStyle rs2 = getResStyle(vti2);
						nName = rs2.getNameCharIndex(vti2,
							vtiThreadItem);
						nMessage = rs2.getMessageCharIndex(
							vti2, vtiThreadItem);
						lastRect = rect;
						if (lastRes < 0 && rect != null) {
							lastChar =
							  rect.getRoot()
							    .getCharIndex(vti2,
							      seg, vtiThreadItem);
						} else {
							lastChar = 0;
						}
						mStart = lastChar;
						lastRes = res;
					} else if (rect != null &&
						(rect != lastRect ||
						!bPopup && seg != lastCharSeg))
					{
						mStart =
						  rect.getRoot()
						    .getCharIndex(vti2,
						      seg, vtiThreadItem);
						lastRect = rect;
						lastCharSeg = seg;
					} else {
						mStart = lastChar;
					}
					CharSequence chars =
						seg.getTextToDraw(vti2,
							vtiThreadItem);
					if (chars == null) {
						chars = "";
					}
					int nOfs, nEnd;
					if (bMsg) {
						if (nMessage < 0) {
							continue;
						}
						nOfs = seg.getSegmentStartIndex()
							+ nMessage;
						nEnd = seg.getSegmentEndIndex()
							+ nMessage;
					} else if (bName) {
						if (nName < 0) {
							continue;
						}
						nOfs = seg.getSegmentStartIndex()
							+ nName;
						nEnd = seg.getSegmentEndIndex()
							+ nName;
					} else {
						nOfs = mStart;
						nEnd = nOfs + chars.length();
					}
					// false if the shape shows only a part of the segment's text
					boolean bWhole = true;
					int start = as.getStartIndex();
					if (start >= 0) {
						int end = as.getEndIndex();
						if (end < chars.length()) {
							bWhole = false;
						}
						nEnd = nOfs + end;
						nOfs += start;
						chars = chars.subSequence(
							start, end);
					}
					if (res == refIndex && rTo <= nOfs) {
						break;
					}
					// lastChar advances only past whole segments or HTML strings, since a partial
					// shape does not end the segment's text.
					if (bHTML || bWhole) {
						lastChar = nEnd;
					}
					// This segment type occupies one extra character in the res string.
					if (seg.getType() == 33554432) {
						++lastChar;
					}
					Shape shape = as.getShape();
					Rectangle2D.Float r;
					if (shape instanceof Rectangle2D.Float) {
						r = (Rectangle2D.Float)
							shape;
					} else {
						r = new
						    Rectangle2D.Float();
						r.setRect(shape.getBounds());
					}
					boolean bRightToLeft =
						seg.isRTL();
					float iOff = 0f;
					float dWid = r.width;
					int cFrom = 0;
					// nstart is 0 until the shape holding the match start is found. A match
					// starting exactly at a shape's end belongs to the next shape, unless this
					// shape is whole, non-empty and followed by a line break.
					if (nstart == 0) {
						if (nEnd < rFrom || (rFrom ==
							nEnd && (!bWhole ||
							!seg.newLineNext())
							&& nOfs < nEnd)) {
							continue;
						}
						cFrom = rFrom - nOfs;
						nstart = 1;
						// Right-to-left text is trimmed from the right edge instead of shifted
						// from the left.
						if (cFrom > 0) {
							float off =
							  getTextWidth(g,
							      seg, topSeg,
							      chars, vti2,
							      cFrom,
							      bMsg);
							if (bRightToLeft) {
								dWid = r.width
								    - off;
							} else {
								iOff =
								    off;
							}
						} else {
							iOff = 0f;
							cFrom = 0;
						}
					}
					boolean bEnd = false;
					int len = chars.length();
					int cTo = len;
					if (res == refIndex &&
						nEnd >= rTo)
					{
						bEnd = true;
						cTo = rTo - nOfs;
					}
					if (bEnd) {
						if (cTo < len) {
							float off =
							  getTextWidth(g,
							      seg, topSeg,
							      chars, vti2,
							      cTo, bMsg);
							if (bRightToLeft) {
								iOff = r.width
								    - off;
							} else {
								dWid = off;
							}
						} else if (cTo ==
							chars.length() &&
							bWhole &&
							seg.newLineNext())
						{
							dWid -= charSpace;
						}
					}
					String sNSearch = null;
					if (cFrom >= 0 && cTo > cFrom) {
						sNSearch = (cFrom <= 0 &&
						    cTo >= len) ?
						    chars.toString() :
						    chars.subSequence(
							cFrom, cTo)
							.toString();
					}
					// An end piece with no positive width adds nothing.
					if (!bEnd || dWid > iOff) {
						alHL.add(
						  new HighlightSegment(r.x
						    + iOff, r.y, dWid - iOff,
						    r.height,
						    as.getBaseLineY(),
						    seg, topSeg, vti2,
						    bMsg, sNSearch, true,
						    true));
						lastSeg = seg;
					}
					if (bEnd) {
						sstart = l;
						break;
					}
				}
				if (lastSeg != null && lastSeg
					.getType() == 16)
				{
					alHL.remove(alHL.size()-1);
				}
			}
		}

		AffineTransform resetTransform = transformScale(g);
		for (int k = 0; k < alHL.size(); k++) {
			((HighlightSegment)alHL.get(k)).draw(g);
		}
		// The previous transform is put back only when scaling is active.
		if (nScale != 0) {
			g.setTransform(resetTransform);
		}
	}

	abstract boolean checkMousePressInOtherMode(MouseEvent evt, boolean bRight);

	/**
	 * Opens a popup of the res referred to by a single-line selection, tried in turn as res
	 * numbers, as an ID, then as a name. Returns true only when the popup was opened.
	 */
	boolean selectedTextPopup(MouseEvent evt) {
		if (!bSelectionActive) {
			return false;
		}
		String sText = sSelText;
		if (sText == null || sText.length() == 0) {
			return false;
		}
		if (sText.indexOf('\n') >= 0) {
			return false;
		}
		int[] nParams = V2CResItem.getNumberInString(
			sText, vtrThreadRes.getNRes(), 1000, true);
		if (nParams == null || nParams.length == 0) {
			nParams = vtrThreadRes.getResOfID(
				cpSelStart.iRes, sText);
		}
		if (nParams == null || nParams.length == 0) {
			nParams = vtrThreadRes.getResOfName(sText);
		}
		if (!checkContainsVisibleRes(nParams)) {
			return false;
		}
		closeChildPopups(false);
		int x, y; {
			x = evt.getX();
			y = evt.getY();
			Point p = convertPointToScreenX(
				new Point(x-5, y-5), evt.getComponent());
			vppChild = new V2CThreadPopup(this,
				11,
				new V2CPopupPos(p), nParams);
		}
		asPopupWindow = new ActiveShape(x, y);
		bPointerInsidePopupShape = true;
		return true;
	}

	/**
	 * Font order: the alternate font for messages in AA mode, then the segment's fonts (the top
	 * segment's for HTML strings), then the res style's message font.
	 */
	private V2CSSFont[] getTextFont(
		Graphics2D g, V2CTextSegment seg,
		V2CTextSegment topseg, V2CResItem vti, boolean bMsg)
	{
		V2CSSFont[] font = null;
		if (bMsg && (bAltMode ||
			vtrThreadRes.isAARes(vti, bAutoAA)))
		{
			font = V2CSSFont.getAltFont(g);
		}
		if (font == null) {
			if (!seg.isHTMLString()) {
				font = seg.getFonts();
			} else if (topseg != null) {
				font = topseg.getFonts();
			}
			if (font == null) {
				font = getResStyle(vti).getMessageFont();
			}
		}
		return font;
	}

	private float getTextWidth(Graphics2D g,
		V2CTextSegment seg, V2CTextSegment topseg,
		CharSequence chars, V2CResItem vti,
		int cTo, boolean bMsg)
	{
		V2CSSFont[] font = getTextFont(g, seg, topseg, vti, bMsg);
		String sFrag = chars.subSequence(0, cTo).toString();
		float dWidth;
		// When scaled or right-to-left, the unscaled width is measured and multiplied by dScale.
		if (nScale != 0 || seg.isRTL()) {
			Rectangle2D r;
			AffineTransform af =
				transformScale(g);
			r = V2CFont.getStringBounds(font,
				0, sFrag, 0, sFrag.length(),
				g.getFontRenderContext(), false);
			if (af != null) {
				g.setTransform(af);
			}
			dWidth = (float) (r.getWidth() * dScale);
		} else {
			Rectangle2D r;
			r = V2CFont.getStringBounds(font, 0, sFrag, 0,
				sFrag.length(), g.getFontRenderContext(),
				true);
			dWidth = (float) r.getWidth();
		}
		return dWidth;
	}

	/**
	 * Listener is added on every show in doShowPopup, so it must come off here or listeners pile
	 * up on the shared menu.
	 */
	public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
		final JPopupMenu popup = (JPopupMenu)(e.getSource());
		popup.removePopupMenuListener( this );
		bPopupMenuShowing = false;
	}

	public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
		bPopupMenuShowing = true;
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
		// does nothing
	}

	/**
	 * Walks up the parent chain. If the point is inside this panel but not on the shape that
	 * opened its child window, the children are closed. If it is outside every panel, the root
	 * panel closes them.
	 */
	void  checkPopupTree( Point pointScreenX ) {
		boolean contains;
		Point origin;

		if( isShowing() ) {
			origin = getLocationOnScreenX();
			// Panel bounds in screen coordinates, built from the on-screen origin and the current
			// size.
			contains = (new Rectangle(origin,getSize())).contains( pointScreenX );
		} else {
			origin = null;
			contains = false;
		}
		if( contains ) {
			// The shape is kept relative to the panel, so the screen point is shifted by the
			// origin before the test.
			if( asPopupWindow == null || asPopupWindow.getShape().contains(
										pointScreenX.getX()-origin.getX(),
										pointScreenX.getY()-origin.getY() ) == false )
				closeChildPopups( true );
			return;
		}
		if( vtpParent != null )
			vtpParent.checkPopupTree( pointScreenX );
		else
			closeChildPopups( true );
	}

	/**
	 * Returns whether a gesture may start at this point. As a side effect it sets the shared
	 * static gesture map, link segment and selection flag that the gesture code reads.
	 */
	boolean isGestureOK( final Point pointImage ) {
		// 0x10822 = 65536|2048|32|2. A shape whose type shares any of these bits blocks the
		// gesture.
		final int nOKTypeMask = 0x10822;
		boolean bTypeOK = true;
		boolean bSelText = false;
		int index = -1;

		vCurrentGestureMap = vGestureMap;
		vGestureLinkTextSegment = null;
		if( nMode == 0 ) {
			if( isSelectionActive() ) {
				bSelText = true;
				index = 7;
			} else {
				// The loop does not stop at the first hit, so the last shape containing the point
				// decides bTypeOK and index.
				for( int i = 0; i < alShapes.size(); i++ ) {
					V2CAbstractThreadPanel.ActiveShape as;
					if( (as = (V2CAbstractThreadPanel.ActiveShape)(alShapes.get(i))).getShape().contains(pointImage) == false )
						continue;

					int type = as.getType();
					if( type == 8 ) {
						vGestureLinkTextSegment = (V2CLinkTextSegment)(as.getTextSegment());
						index = 5;
					} else if( type == 16 ) {
						V2CThumbnailImageTextSegment ts
							= (V2CThumbnailImageTextSegment)(as.getTextSegment());
						vGestureLinkTextSegment = ts != null ? ts.getLinkTextSegment()
															 : null;
						index = 6;
					}
					bTypeOK = (type & nOKTypeMask) == 0;
				}
			}
		} else if( nMode == 2 ) {
			V2CGalleryEntry ge;

			if( (ge = vThreadGallery.getEntryAt( pointImage )) != null ) {
				vGestureLinkTextSegment = ge.getLinkTextSegment();
				index = 6;
			}
		}
		// With left-button gestures, an empty link or thumbnail map means no gesture there. The
		// click then keeps its normal meaning and the default map stays.
		if( bTypeOK && V2CGestureMap.getUseLeftButton() ) {
			if( index == 5 || index == 6 ) {
				final V2CGestureMap gm = V2CGestureMap.getGestureMap(index);

				if( gm != null && gm.size() == 0 ) {
					bTypeOK = false;
					index = -1;
				}
			}
		}
		// index stays -1 when nothing specific was hit, and vGestureMap is used. 5, 6 and 7 select
		// the link, thumbnail and selected-text maps.
		if( index > 0 ) {
			final V2CGestureMap gm = V2CGestureMap.getGestureMap(index);

			if( gm != null ) vCurrentGestureMap = gm;
		}
		bSelTextGesture = bSelText;
		return bTypeOK;
	}

	void  showPopup( final MouseEvent ev ) {
		// Null when the menu is requested from the keyboard; every point-based lookup below is
		// skipped then.
		Point pointScreenX = ( ev != null ? ev.getPoint() : null );

		if( nMode == 1 ) {
			JPopupMenu popup = V2CMain.getPopupMenu( "ThreadGraph" );

			if( popup != null ) doShowPopup( popup, ev, pointScreenX );
			return;
		}
		String menuName = null;
		ActiveShape as = null;
		V2CResItem resItem = null;

		rcbPopupMenu = null;

		V2CLink link = null;

		// Later checks override earlier ones: gallery, then check box, then note, then text
		// selection. Shape lookup runs only when none of them chose a menu.
		if( nMode == 2 ) {
			V2CGalleryEntry entry;
			entry = pointScreenX != null ? vThreadGallery.getEntryAt( pointScreenX )
										 : null;
			if( entry != null ) {
				menuName = "GalleryThumbnail";
				link = entry.getLink();
			} else
				menuName = "Gallery";
		}

		V2CResItem resItemhere;

		if( pointScreenX != null ) {
			ResCheckBox cb;

			if( alResCheckBoxes != null ) {
				// Searched from the last entry backwards, so the most recently added box wins.
				for( int i = alResCheckBoxes.size()-1; i >= 0; i-- ) {
					cb = (ResCheckBox)(alResCheckBoxes.get(i));
					if( cb.rBox.contains(pointScreenX) ) {
						menuName = "ResCheck";
						rcbPopupMenu = cb;
						break;
					}
				}
			}
			if( alResNotes != null ) {
				ResNote sn;
				for( int i = alResNotes.size()-1; i >= 0; i-- ) {
					sn = (ResNote)(alResNotes.get(i));
					if( sn.rBox.contains(pointScreenX) ) {
						menuName = "ResNote";
						asPopupMenu = null;
						rnPopupMenu = sn;
						break;
					}
				}
			}
		}

		if( bSelectionActive == true ) {
			menuName = ( ev != null && ev.isShiftDown() == true ) ? "SelTextLink"
																  : "SelText";
			V2CAction.setEnabled( "DisableLinkM", true );
			V2CAction.setEnabled( "AddToNGFile", true );
		}

		V2CThreadItem ti = vtiThreadItem;
		final V2CBoardItem bi = ti.getBoardItem();

		// the menu is chosen by the type of the first shape under the pointer
		if( pointScreenX != null && menuName == null ) {
			for( int i = 0; i < alShapes.size(); i++ ) {
				final ActiveShape asHere;
				if( ( asHere = (V2CAbstractThreadPanel.ActiveShape)(alShapes.get(i)) )
									.getShape().contains(pointScreenX) == false )
					continue;
				as = asHere;

				resItemhere = ( as.isMessage() == false ) ? as.getResItem() : null;
				final V2CTextSegment ts = as.getTextSegment();
				final int type = as.getType2();
				final int subtype = ( ts != null ? ts.getSubType() : 0 );

				if( type == 32
				||  ( type == 131072 && subtype == 13 ) ) {
					int nres;
					// Only existing responses get the ResNum menu; an index at or past getNRes is
					// ignored.
					if( bNewThread == false && resItemhere != null
										&& (nres = resItemhere.getResIndex()) < vtrThreadRes.getNRes() ) {
						menuName = "ResNum";
						prepareResNumActions( resItemhere, nres );
						resItem = resItemhere;
					}
				} else if( type == 128 || type == 256 ) {
					menuName = bTwitter ? "TwitterUserName"
										: "Name";
					prepareNameActions();
				} else if( type == 512 ) {
					menuName = "Mail";
					prepareMailActions();
				} else if( type == 1024 ) {
					if( resItemhere == null || resItemhere.isSpecialTimeID() == false )
						menuName = "Time";
				} else if( type == 8192
				||  ( type == 131072 && subtype == 11 ) ) {
					menuName = "ID";
					prepareIDActions( resItemhere );
				} else if( type == 4 ) {
					menuName = "IDLink";
					if( ts != null ) {
						String id = ts.toString();
						// Everything up to and including the first colon is dropped, e.g.
						// "ID:abc1" gives "abc1". Adding to the NG list needs more than 2
						// characters.
						final int iColon = id.indexOf( ':' );
						if( iColon >= 0 )
							id = id.substring( iColon+1 );
						V2CAction.setEnabled( "AddToNGID", id != null && id.length() > 2 );
						final V2CResItem ri = as.getResItem();
						V2CAction.setEnabled( "RemoveNGID", ri != null && bi.getIDHideList().contains( ri.getTime(), id ) );
					}
				} else if( type == 262144
				||  ( type == 131072 && subtype == 12 ) ) {
					menuName = "Aux";
					V2CAction.setEnabled( "ShowRanking", !bPopup );
				} else if( type == 1048576 ) {
					menuName = "NGReason";
				} else if( type == 8 ) {
					V2CLinkTextSegment lts = (V2CLinkTextSegment)(as.getTextSegment());
					menuName = "Link";
					if( bTwitter ) {
						V2CTweetItem ti2;
						if( (ti2 = (V2CTweetItem)(as.getResItem())) != null ) {
							if( ti2.isUserLink(lts) ) menuName = "TwitterUserLink";
							else if( ti2.isHashLink(lts) ) menuName = "TwitterHashLink";
						}
					}
					prepareLinkActions( as );
				} else if( type == 16 ) {
					menuName = "Thumbnail";
					V2CThumbnailImageTextSegment tits
							= (V2CThumbnailImageTextSegment)(as.getTextSegment());
					if( tits != null )
						link = tits.getLink();
				} else if( type == 65536 ) {
					menuName = "Be";
				} else if( type == 131072 ) {
					if( ts != null ) {
						if( subtype == 6 )
							menuName = "TwitterSource";
						else if( subtype == 8 ) {
							if( resItemhere instanceof V2CTweetItem
							&&  ( (V2CTweetItem)resItemhere ).getInReplyToTweetID() > 0L )
								menuName = "TwitterIRT";
							else
								menuName = "TwitterDMTo";
						} else if( subtype == 9 )
							menuName = "TwitterRTB";
					}
				} else if( type == 536870912 ) {
					if( ts != null && subtype == 0 )
						menuName = "SSSP";
				} else if( type == 16777216 ) {
					menuName = "TwitterIcon";
				}
				// Stops at the first shape under the pointer even when its type chose no menu.
				break;
			}
		}

		// link comes only from a gallery entry or a thumbnail segment.
		if( link != null ) {
			final boolean prot = link.isProtected();

			V2CAction.setEnabled( "DisableLinkM", !prot );
			V2CAction.setEnabled( "AddToNGFile", !prot );
			V2CAction.setSelected( "ToggleMosaic", link.isMosaic() );
			V2CAction.setSelected( "ToggleProtectCache", prot );
		}

		cpPopupPosition = null;

		// Text markers are offered only for a mouse event when nothing else claimed the click.
		if( ev != null && menuName == null && vTextMarker.getMarkerCount() > 0 ) {
			ClickPosition cp;

			if( (cp = calcClickPosition( ev, true, false, false )) != null
			&& vTextMarker.anyTextMarkerItemAt( cp.iRes, cp.iChar ) == true ) {
				menuName = "TextMarker";
				cpPopupPosition = cp;
			}
		}

		boolean bPanel = false;

		// A click within 20 pixels of the left edge of a popup panel gives the popup's own menu.
		if( bPopup == true && ev != null && menuName == null
		&&  ev.getX() < 20 ) {
			menuName = "ThreadPopup";
			V2CAction.setSelected( "ToggleFloatResPopup", bFloating );
		}
		if( menuName == null && bNewThread == false ) {
			if( ev != null && ev.isShiftDown() ) {
				// ev is non-null here, so pointScreenX is set.
				resItemhere = getResItemAt( pointScreenX.y );
				if( resItemhere != null ) {
					int nres;
					if( (nres = resItemhere.getResIndex()) < vtrThreadRes.getNRes() ) {
						if( bTwitter ) {
							menuName = "TwitterUserName";
							V2CAction.setEnabled( "ShowRanking", !bPopup );

						} else {
							menuName = "ResNum";
							prepareResNumActions( resItemhere, nres );
							resItem = resItemhere;
						}
						as = new ActiveShape( 32, pointScreenX, resItemhere );
					}
				}
			}

			if( menuName == null ) {
				menuName = bTwitter ? "TwitterPanel" : "ThreadPanel";
				bPanel = true;
				V2CAction.setEnabled( "AddToFavoriteM", V2CFavoritePanel.isAddableToDefault(ti) );
				V2CAction.setEnabled( "SendToFolder", V2CSendToFolderMenu.checkItem(ti) );
				boolean b;
				b = ( V2CFavoritePanel.numFavoriteRegister(ti) > 0 );
				V2CAction.setEnabled( "DeleteFavoriteThreadM", b );
				V2CAction.setEnabled( "ShowFavoriteItem", b );
				V2CSendToMenu.setItemAndPoint( ti, pointScreenX );
				V2CAction.setEnabled( "CopyLocalDatPath", true );
				V2CAction.setEnabled( "ShowTitlePicture", bi.titlePictureAvailable() );
				V2CAction.setEnabled( "ShowLocalRule", ti.getBBS().getHeadTxt() );
				V2CAction.setEnabled( "ShowSettingTxt", ti.getBBS().getSetting() );
				b = ti.is2ch();
				V2CAction.setEnabled( "ShowPostProvisions", b );
				V2CAction.setEnabled( "Keyword2ch", b );
				V2CNGWordMatrix.setupNGActions();
			}
		}

		// Timer and child popups are left alone when no menu will be shown.
		if( menuName == null ) return;

		stopTimer( false );
		closeChildPopups( false );

		JPopupMenu popup = V2CMain.getPopupMenu(menuName);

		if( popup == null ) return;

		if( resItem != null )
			V2CResLabelMenu.setCurrentRes( resItem, vtrThreadRes );
		asPopupMenu = as;
		if( bPanel )
			V2CThreadLabelMenu.setSelectedThread( new V2CThreadItem[]{ti}, popup );
		doShowPopup( popup, ev, pointScreenX );
	}

	void  doShowPopup( final JPopupMenu popup, final MouseEvent ev, Point pointScreenX ) {
		// Keyboard-triggered menus open at (0,0).
		if( pointScreenX == null )
			pointScreenX = new Point();
		if( nMode == 1 )
			vtgThreadGraph.updateGraphCursor(null);
		popup.addPopupMenuListener( this );
		this.pPopupMenu = pointScreenX;
		V2CPopupListener.showPopup( popup, ev, this, pointScreenX.x, pointScreenX.y );
	}

	/**
	 * Forwards to the innermost child thread panel, so the menu opens in the panel the user last
	 * opened.
	 */
	public void  showPopupMenuByKB( final ActionEvent ev ) {
			if( vppChild instanceof V2CAbstractThreadPanel )
				( (V2CAbstractThreadPanel)vppChild ).showPopupMenuByKB( ev );
			else
				showPopup( null );
	}

	boolean  popupTwitterPalette( final MouseEvent ev, final Point pointImage ) {
		if( bTwitter && V2CTwitterBBS.bPopupToolPalette && V2CSwingUtil.isSimpleMouseOver( ev )
		&&  !V2CTwitterBBS.isDirectMessageThread( vtiThreadItem ) && !( vppChild instanceof V2CTwitterPalette )
		&&  pointImage != null ) {
			// width of the mouse band at the left edge (negative: at the right edge) and vertical limit
			int nXBand = 20;
			int nYLimit = -20;
			if( nXBand != 0 && nYLimit != 0 ) {
				Rectangle rDraw = getDrawingRect();
				int x = pointImage.x;
				if( nXBand > 0 ? x > nXBand || x < rDraw.x : x < getWidth()+nXBand )
					return false;
				int y = pointImage.y;
				int[] resInfo = getResInfoAt( y );
				if( resInfo != null && resInfo.length >= 2 ) {
					int nOffset = resInfo[1];
					// A non-positive offset means the pointer is not inside a response body.
					if( nOffset <= 0 )
						return false;
					V2CTweetItem tweet = ( (V2CTwitterThreadRes)vtrThreadRes ).getTweetItem( resInfo[0] );
					if( tweet != null && tweet.isNotNG() ) {
						int yPalette = y+nOffset;
						if( nYLimit > 0 ) {
							int nLines = nlNLines[resInfo[0]];
							// The sign of a line count is ignored here; only its size is used.
							if( nLines < 0 )
								nLines = -nLines;
							if( nLines-nOffset > nYLimit )
								return false;
							// The palette is placed that many lines above the pointer's response
							// row.
							yPalette -= nLines;
						} else {
							if( nOffset+nYLimit > 0 )
								return false;
							// The palette is kept inside the drawing area.
							if( yPalette > rDraw.y+rDraw.height )
								yPalette = rDraw.y+rDraw.height;
						}
						closeChildPopups();
						vppChild = V2CTwitterNaviPalette.popup( this, tweet,
								nXBand > 0 ? rDraw.x : rDraw.x+rDraw.width, yPalette, nXBand < 0, nYLimit < 0 );
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		return false;
	}
	static void  mayExpandGetDelPMItems( final JPopupMenu popup, final String menuName ) {
		if( bExpandGetDelPMItems == false ) return;
		if( menuName.equals("ThreadPanel")
		||  menuName.equals("TwitterPanel") ) V2CSwingUtil.expandMenuOfName( popup, "\u518d\u53d6\u5f97\u30fb\u524a\u9664" );
	}

	void  prepareResNumActions( V2CResItem resItem, final int iRes ) {
		final int resNumHide = vtrThreadRes.getResNumHide( iRes );
		final int aaRes = vtrThreadRes.getAARes( iRes );
		// Hide state 3, 1 and 2 select one toggle each. Any other value leaves all three off.
		V2CAction.setSelected( "ToggleShowThisResA", resNumHide == 3 );
		V2CAction.setSelected( "ToggleHideThisRes", resNumHide == 1 );
		V2CAction.setSelected( "ToggleHideThisResTP", resNumHide == 2 );
		V2CAction.setSelected( "ToggleCheckThisRes", vtrThreadRes.isResChecked(resItem.getResIndex()) );
		V2CAction.setSelected( "ToggleBookmark", iBookMark == resItem.getResIndex() );
		V2CAction.setSelected( "ToggleAARes", aaRes == 1 );
		V2CAction.setSelected( "ToggleNoAARes", aaRes == 2 );
		V2CAction.setEnabled( "ToggleAARes", !bPopup );
		V2CAction.setEnabled( "ToggleNoAARes", !bPopup );
		V2CAction.setSelected( "ToggleShowRefCount", V2CThreadStyle.getShowRefCount() );
		// Inside a popup, replying is allowed only when the popup shows the same thread as the
		// root panel.
		V2CAction.setEnabled( "ResToThisRes", (!bPopup) || (getRootPanel().vtiThreadItem == vtiThreadItem) );
	}

	void  prepareNameActions() {
		V2CAction.setEnabled( "ShowRanking", !bPopup );
	}

	void  prepareMailActions() {
		V2CAction.setSelected( "ToggleMailPopup", V2CThreadStyle.getMailPopup() );
	}

	void  prepareIDActions( V2CResItem resItem ) {
		V2CAction.setEnabled( "ShowRanking", !bPopup );
		V2CAction.setSelected( "ToggleShowIDNum", V2CThreadStyle.getShowIDNum() );
		V2CAction.setSelected( "ToggleShowPostDevice", V2CThreadStyle.getShowPostDevice() );
		String s = ( resItem != null ? resItem.getIDForDupCheck2() : null );
		V2CAction.setEnabled( "AddToNGID", s != null && s.length() > 2 );
		V2CAction.setEnabled( "RemoveNGID", resItem != null && vtiThreadItem.getBoardItem().getIDHideList().contains( resItem.getTime(), s ) );
	}

	void  prepareLinkActions( final V2CAbstractThreadPanel.ActiveShape as ) {
		V2CLink link;
		// Each action stays disabled when there is no link segment or its URL does not parse to a
		// thread.
		boolean ticache = false, fr = false, board = false, mop = false;
		final V2CLinkTextSegment tsl = ( (V2CLinkTextSegment)(as.getTextSegment()) );
		if( tsl != null ) {
			link = tsl.getLink(false);
			boolean lprot = ( link != null && link.isProtected() );
			V2CAction.setEnabled( "StopReadingLink", link != null && link.isChecking() );
			V2CAction.setEnabled( "DisableLinkM", link == null || (link.isEnabled() && link.isChecking() == false && lprot == false) );
			V2CAction.setEnabled( "SetNGFile", link != null && link.isNGFile() );
			link = tsl.getLinkForNGFile();
			V2CAction.setEnabled( "AddToNGFile", link != null && link.hasImageInfo() && link.isProtected() == false );
			V2CParseLinkResult plr = new V2CParseLinkResult( tsl.getURLString() );
			if( plr.parse(false) == true ) {
				V2CThreadItem ti = plr.getThreadItem();
				if( ti != null ) {
					board = true;
					ticache = ( ti.getNResGet() > 0 );
					fr = ( V2CFavoritePanel.numFavoriteRegister(ti) > 0 );
					mop = ( V2C2chBBS.isMoritapoLoggedIn() && ti.getBBS().is2ch() );
				}
			}
		}
		V2CAction.setEnabled( "ImportThreadProperty", ticache );
		V2CAction.setEnabled( "ShowFavoriteItem", fr );
		V2CAction.setEnabled( "OpenBoardOfLink", board );
		V2CAction.setEnabled( "GetThreadWithMoritapo", mop );
	}

	V2CTextPopup2  textPopup( final String text, final Point pt, final Shape shape, final Component comp ) {
		V2CTextPopup2 popup = new V2CTextPopup2( text, getPopupPos( pt, shape, comp, false ), this );
		vppChild = popup;
		popup.showPopup();
		return popup;
	}

	Point getPopupPoint( final Point pt, final Shape shape, final Component comp, final boolean bAbove ) {
		Rectangle r;
		Point p;
		final int nXOffset = 4;
		final int nYOffset = 0;
		final int nXSeparation = 4;

		// x = min(pt.x+4, right edge-4). With bounds x 50 and width 60: pt.x 100 gives 104, pt.x
		// 105 gives 106. y is the shape's top.
		p = new Point( Math.min( pt.x+nXOffset, (r=shape.getBounds()).x+r.width-nXSeparation ), r.y+nYOffset );
		if( bAbove ) {
			// Moves up by one line plus the root margin and padding, scaled by 1.2^scale. With
			// line 16, margin+pad 4 and scale 2: y 100 gives (int)(100-28.8) = 71.
			double zoom = Math.pow( 1.2, V2CThreadPopup.nDefaultScale );
			V2CResRect g = vThreadStyle.getRootRect(true);
			p.setLocation( p.x, (int)((double)p.y-(double)( lineHeight+(g.nMarginTop+g.nPadTop) )*zoom) );
		}
		return convertPointToScreenX( p, comp );
	}

        V2CPopupPos getPopupPos(Point point, Shape shape, Component comp, boolean bMouse) {
		Rectangle re = shape.getBounds();
		// Keeps the popup anchor at least 4 px inside the right edge of the shape. For example,
		// pointer x 100 on a shape spanning 50..90 gives min(104, 86) = 86.
		int x = Math.min(point.x + 4, re.x + re.width - 4);
                int y = re.y;
		if (bMouse) {
			double d = Math.pow(1.2, V2CThreadPopup.nDefaultScale);
			V2CResRect rrect = vThreadStyle.getRootRect(true);
			// Lifts the anchor by one scaled line plus the root margin and padding. For example,
			// nDefaultScale 2 gives d = 1.44, and with line height 16, margin 2 and padding 2 the
			// lift is 28.8, so y 100 becomes (int) 71.2 = 71.
			y -= (lineHeight + rrect.nMarginTop + rrect.nPadTop) * d;
		}
		Point pp = convertPointToScreenX(point, comp);
		Point pp2 = convertPointToScreenX(new Point(x, y), comp);
		// Only the origin of the bounds is moved to screen coordinates; width and height are kept
		// as they are.
		Point pp3 = convertPointToScreenX(new Point(re.x, re.y), comp);
		re.x = pp3.x;
		re.y = pp3.y;
		return new V2CPopupPos(pp, pp2, re);
	}

	/**
	 * On UNIX inside a popup, a screen location equal to the local location is treated as
	 * unconverted, so the popup window's own location is added as the offset.
	 */
	private Point getLocationOnScreenX() {
		Point p = getLocationOnScreen();
		if (V2CApp.isUNIX() && bPopup) {
			if (p.equals(getLocation())) {
				Window w = ((V2CThreadPopup) this).jwPopupWindow;
				if (w != null) {
					SwingUtilities.convertPoint(this, p, w);
					Point p2 = w.getLocation();
					p.translate(p2.x, p2.y);
				}
			}
		}
		return p;
	}

	/**
	 * Same correction as getLocationOnScreenX, applied only when the point comes from this panel.
	 * The caller's point is copied and never modified.
	 */
	private Point convertPointToScreenX(Point point, Component from) {
		Point p = new Point(point);
		SwingUtilities.convertPointToScreen(p, from);
		if (V2CApp.isUNIX() && bPopup && from == this) {
			if (p.equals(point)) {
				Window w = ((V2CThreadPopup) this).jwPopupWindow;
				if (w != null) {
					SwingUtilities.convertPoint(from, p, w);
					Point p2 = w.getLocation();
					p.translate(p2.x, p2.y);
				}
			}
		}
		return p;
	}

	private boolean checkContainsVisibleRes(int[] ntblResNos) {
		return checkContainsVisibleRes(ntblResNos, 1);
	}

	/**
	 * A null table never counts. With bNoTextPUForEmptyResPU off, any non-null table counts, even
	 * an empty one. Otherwise at least minRes entries must be visible: missing items are always
	 * skipped, and NG-transparent items are skipped unless bShowNGRes.
	 */
	private boolean checkContainsVisibleRes(int[] ntblResNos, int minRes) {
		if (ntblResNos == null) return false;
		if (! bNoTextPUForEmptyResPU) return true;
		V2CThreadRes vres = vtrThreadRes;
		boolean bShowNGRes = this.bShowNGRes;
		for (int i = ntblResNos.length - 1, nRes = 0; i >= 0; i--) {
			V2CResItem ri = vres.getResItem(ntblResNos[i]);
			if (bShowNGRes) { if (ri == null) continue; }
                        else if (V2CNGWordMatrix.isTransparent(ri, true)) continue;
			if (++nRes >= minRes) return true;
                }
                return false;
        }

	boolean resNumPopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			String type;
			// Alt takes priority over Ctrl/Meta, and a plain click gives the default reference
			// popup.
			if (e.isAltDown()) {
				type = "IP";
			} else if (V2CSwingUtil.isControlMetaDown(e)) {
				type = "SP";
			} else {
				type = "ZP";
			}
	                return performResPopupAction(asItem, e, type, false);
		}
		return false;
	}

	boolean ngReasonPopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			V2CPopupPos posInfo = getPopupPos(point, shape, comp, true);
			V2CResItem ri = getResItem(asItem);
			if (ri != null) {
				V2CResItem riParent;
				// from stays -1 unless the NG cause is a valid res that comes before this one.
				// Only then is the cause shown together with this res.
				int from = -1;
				int n = ri.getResIndex();
				int to = n;
				if ((riParent = ri.getNGCause()) != null) {
					n = riParent.getResIndex();
					if (n >= 0 && n < to) {
						from = n;
						to = ri.getResIndex();
					}
				}
				int[] ntblResNos;
				if (from < 0) {
					// With no earlier cause, the single res is shown and no res is marked (-1).
					ntblResNos = new int[] { to };
					to = -1;
				} else {
					ntblResNos = new int[] { from, to };
				}
				vppChild = new V2CThreadPopup(this, 1/*NGReason*/,
				                              posInfo, ntblResNos, to, true);
			}
			// The shape is claimed and true returned even when no res item was found.
			this.asPopupWindow = asItem;
			bPointerInsidePopupShape = true;
			return true;
		}
		return false;
	}

	private boolean miscResPopup(ActiveShape asItem, MouseEvent e, String actStr) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		if (shape != null && shape.contains(point)) {
			if ((actStr = V2CMouseClickManager.checkOverAction(actStr, e)) == null) return false;
	                return performResPopupAction(asItem, e, actStr, false);
		}
		return false;
	}

	private boolean performResPopupAction(ActiveShape asItem, MouseEvent e, String action, boolean ignore) {
	                return performResPopupAction(asItem, e, action, ignore, (char)0);
	}

	private boolean performResPopupAction(ActiveShape asItem, MouseEvent e,
	                                      String action,
	                                      boolean ignore,
	                                      char secondary) {
	                return performResPopupAction(asItem, e.getPoint(), e.getComponent(),
	                                             action, ignore, secondary);
	}

	private boolean performResPopupAction(ActiveShape asItem,
	                                      Point point, Component comp,
	                                      String action,
	                                      boolean ignore,
	                                      char secondary) {
		V2CResItem ri = getResItem(asItem);
		if (ri == null) return false;
		Shape shape = asItem.getShape();
		V2CThreadItem vitem = vtiThreadItem;
		V2CThreadRes vres = vtrThreadRes;
		V2CPopupPos posInfo = getPopupPos(point, shape, comp, true);
		int[] ntblResNos;
		int n = ri.getResIndex();
		String noMatch = null;

		if (action.equals("ZP") || action.equals("SP")) {
			if (bTwitter) return false;
			// Hovering the res this back-reference popup already marks does nothing but still
			// consumes the event.
			if (bPopup && nPopupType == 0/*BackReferenceRes*/ && n == iResToMark) return true;
			boolean bRootRes = action.equals("SP");
			boolean om = bOmitOriginalRes;
			if (bRootRes) {
				ntblResNos = new int[] { n };
			} else {
				ntblResNos = vres.getReferenceNumber(n, !om);
			}
			// The "SP" table and an omitted-original table need one entry; otherwise the table
			// must hold at least two. Failing this shows the no-match text only when empty-popup
			// text is enabled.
			if (! checkContainsVisibleRes(ntblResNos) || ntblResNos.length < (bRootRes || om ? 1 : 2)) {
				if (! bNoTextPUForEmptyResPU) noMatch = "参照レスなし";
			} else {
				vppChild = new V2CThreadPopup(this, 0/*BackReferenceRes*/,
				                              posInfo, ntblResNos, bRootRes ? -1 : n, bRootRes);
			}

		} else if (action.equals("NP")) {
			if (bTwitter) return false;
			String name = ri.getNameString();
			if (name == null) return true;
			// Default names get no same-name popup unless ignore is set.
			if (! ignore && isNoName(ri)) return true;
			if (bPopup && nPopupType == 2/*SameNameRes*/) {
				V2CResItem r = vres.getResItem(iResToMark);
				if (r !=null) {
					String s = r.getNameString();
					if (s != null && s.equals(name)) return true;
				}
			}
			ntblResNos = vres.getResOfName(ri);
			// The write preview is the res at index getNRes, so a table holding only it still pops
			// up.
			boolean bWritePreview = bDrawWritePreview && n == vres.getNRes();
			if (checkContainsVisibleRes(ntblResNos) &&
			    (ntblResNos.length > 1 || bWritePreview && ntblResNos.length == 1)) {
				vppChild = new V2CThreadPopup(this, 2/*SameNameRes*/,
				                              posInfo, ntblResNos, n);
			} else if (! bNoTextPUForEmptyResPU) {
				noMatch = "同名レスなし";
			}

		} else if (action.equals("RP") ||
		           action.equals("MP") ||
		           action.equals("UP") || action.equals("TP") ||
		           action.equals("CP")) {
			// Twitter-only actions return false on other boards, while the same-popup checks below
			// return true.
			if (! bTwitter) return false;
			V2CTwitterThreadRes vtres = (V2CTwitterThreadRes) vres;
			V2CTweetItem item = (V2CTweetItem) ri;
			boolean bSameNameTweet = action.equals("UP");
			boolean bTweetsAt = action.equals("TP");
			if ((bSameNameTweet || bTweetsAt) &&
			    bPopup && nPopupType == 2/*SameNameTweet*/) {
				V2CTweetItem i = vtres.getTweetItem(iResToMark);
				if (i != null) {
					long uid = V2CTwitterBBS.getUserID(i, secondary);
					// Users with no positive ID never count as the same user, so they always get a
					// fresh popup.
					if (uid > 0 &&
					    uid == V2CTwitterBBS.getUserID(item, secondary)) return true;
				}
			}
			// Type 3 is used unless the action is "UP", which opens as a same-name popup (2).
			int ityp = 3;
			if (action.equals("CP")) {
				ntblResNos = vtres.getReplyChain(item);
			} else if (action.equals("MP")) {
				ntblResNos = vtres.getTweetsOfUser(item, secondary, null, true, false,
				                                   nTweetFilterMask);
			} else {
				ntblResNos = vtres.getTweetsOfUser(item, secondary, null,
				                                   ! bSameNameTweet && ! bTweetsAt,
				                                   ! bSameNameTweet && bTweetsAt,
				                                   nTweetFilterMask);
				if (bSameNameTweet) {
					ityp = 2/*SameNameTweet*/;
				}
			}
			boolean bWritePreview = bDrawWritePreview && n == vres.getNRes();
			if (checkContainsVisibleRes(ntblResNos) &&
			    (ntblResNos.length > 1 || bWritePreview && ntblResNos.length == 1)) {
				vppChild = new V2CThreadPopup(this, ityp, posInfo, ntblResNos, n);
			} else if (! bNoTextPUForEmptyResPU) {
				noMatch = "ポップアップするTweetがありません";
			}

		} else if (action.equals("SU")) {
			if (! bTwitter) return false;
			String userName = V2CTwitterBBS.getUserName((V2CTweetItem) ri, secondary);
			if (userName != null) {
				V2CTwitterBBS.createSearchThread(
					V2CTwitterBBS.addSearchFooter(
				  "from:" + userName + " OR @" + userName), userName + "検索", true);
			}

		} else if (action.equals("UT")) {
			if (! bTwitter) return false;
			V2CTwitterBBS.openUserTimeline((V2CTweetItem) ri, secondary, true, vitem, "");

		} else if (action.equals("XU")) {
			if (! bTwitter) return false;
			V2CTwitterBBS.openUserExt((V2CTweetItem) ri, secondary);

		} else if (action.equals("UI")) {
			if (! bTwitter) return false;
			V2CTwitterBBS.showUserInfo((V2CTweetItem) ri, (char)0, vitem);

		} else if (action.equals("IP")) {
			if (bTwitter) return false;
			String idString = ri.getIDForDupCheck2();
			// IDs of four characters or fewer are treated as no ID, and the event is consumed.
			if (idString == null || idString.length() <= 4) return true;

			V2CBoardItem bitem = vitem.getBoardItem();
			V2CIDHighlightItem vid = bitem.getIDHighlightColorItem(idString, true);
			String orgIDString = (vid != null ? vid.getOriginalID() : idString);

			// Inside a same-ID popup, nothing new is listed. The original ID text appears only
			// when the ID has an alias.
			if (bPopup && nPopupType == 5/*SameIDRes*/) {
				if (bitem.getIDAlias(idString, true) == null) return true;
				noMatch = "元ID：" + orgIDString;
			} else {
				ntblResNos = vres.getResOfID(n, idString);
				boolean bWritePreview = bDrawWritePreview && n == vres.getNRes();
				if (checkContainsVisibleRes(ntblResNos) &&
				    (ntblResNos.length > 1 || bWritePreview && ntblResNos.length == 1)) {
					vppChild = new V2CThreadPopup(this, 5/*SameIDRes*/,
					                              posInfo, ntblResNos, n);
				} else {
					// When the board has an alias for this ID, the original ID is shown even if
					// empty-popup text is disabled.
					String aliasString = bitem.getIDAlias(idString, true);
					if (! bNoTextPUForEmptyResPU) {
						noMatch = "同一IDレスなし";
						if (aliasString != null) {
							noMatch += "\n（元ID：" + orgIDString + '）';
						}
					} else if (aliasString != null) {
						noMatch = "元ID：" + orgIDString;
					}
				}
			}

		} else if (action.equals("AP")) {
			if (bTwitter) return false;
			String idString = ri.getIDForDupCheck2();
			if (idString == null || idString.length() <= 4) return true;

			V2CBoardItem bitem = vitem.getBoardItem();
			// Without an alias there is nothing to list, so the event is consumed silently.
			if (bitem.getIDAlias(idString, true) == null) return true;
			V2CIDHighlightItem vid = bitem.getIDHighlightColorItem(idString, true);
			String orgIDString = (vid != null ? vid.getOriginalID() : idString);

			if (bPopup && nPopupType == 6/*SameIDAliasRes*/) {
				noMatch = "元ID：" + orgIDString;
			} else {
				ntblResNos = vres.getResOfIDAlias(n, idString);
				// Alias popups need two visible entries, since one entry would be only this res.
				if (checkContainsVisibleRes(ntblResNos, 2)) {
					vppChild = new V2CThreadPopup(this, 6/*SameIDAliasRes*/,
					                              posInfo, ntblResNos, n);
				} else {
					if (! bNoTextPUForEmptyResPU) {
						noMatch = "同一ID別名レスなし\n（元ID：" + orgIDString + '）';
					} else {
						noMatch = "元ID：" + orgIDString;
					}
				}
			}

		} else if (action.equals("GP")) {
			if (bTwitter) return false;
			ntblResNos = ri.getAllResRef(vres);
			if (checkContainsVisibleRes(ntblResNos)) {
				vppChild = new V2CThreadPopup(this, 9,
				                              posInfo, ntblResNos, n);
			} else if (! bNoTextPUForEmptyResPU) {
				noMatch = "参照レスなし";
			}
		}
		// Shared tail: show any no-match text, then mark this shape as the popup owner. The event
		// is always consumed here, even when nothing was shown.
		if (noMatch != null) textPopup(noMatch, point, shape, comp);
		this.asPopupWindow = asItem;
		bPointerInsidePopupShape = true;
		return true;
	}

	boolean snsAvatarPopup(ActiveShape asItem, MouseEvent e) {
		return miscResPopup(asItem, e, "si");
	}

	boolean namePopup(ActiveShape asItem, MouseEvent e) {
		String typ = "nm";
		if (bTwitter) {
			// On Twitter, sub-type 128 selects "su"; every other name shape uses "sn".
			typ = (asItem.getType2() == 128 ? "su" : "sn");
		}
		return miscResPopup(asItem, e, typ);
	}

	boolean idPopup(ActiveShape asItem, MouseEvent e) {
		return miscResPopup(asItem, e, "id");
	}

	boolean mailPopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			V2CResItem ri = getResItem(asItem);
			if (ri != null) {
				V2CPopupPos posInfo = getPopupPos(point, shape, comp, true);
				// In text mode the raw mail field is shown in brackets instead of the res numbers
				// it contains.
				if (V2CThreadStyle.getMailPopup()) { /* textPopup */
					point = getPopupPoint(point, shape, comp, false);
					vppChild = new V2CTextPopup2(new StringBuffer("[").append(ri.getMail()).append(']').toString(), point, this);
					((V2CTextPopup2) vppChild).showPopup();
				} else {
					String mailString = ri.getMail();
					if (mailString == null) return true;
					// A mail popup already opened for the same mail text is not reopened.
					if (bPopup && nPopupType == 4) {
						V2CResItem r = vtrThreadRes.getResItem(iResToMark);
						if (r !=null) {
							String s = r.getMail();
							if (V2CMiscUtil.isEqual(mailString, s)) return true;
						}
					}
					int n = ri.getResIndex();
					// Res numbers written in the mail field become the popup list. An empty result
					// shows nothing but still consumes the event.
					int[] ntblResNos = V2CResItem.getNumberInString(mailString,
					                                                n,
					                                                1001,
					                                                false);
					if (ntblResNos == null || ntblResNos.length <= 0) return true;
					vppChild = new V2CThreadPopup(this, 4,
					                              posInfo, ntblResNos, n);
				}
			}
			this.asPopupWindow = asItem;
			bPointerInsidePopupShape = true;
			return true;
		}
		return false;
	}

	boolean auxPopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			// A same-aux popup does not open another one from inside itself.
			if (bPopup && nPopupType == 8/*SameAuxRes*/) return true;
			V2CPopupPos posInfo = getPopupPos(point, shape, comp, true);
			V2CResItem ri = getResItem(asItem);
			String noMatch = null;
			boolean bPopuped = false;
			if (ri != null) {
				String auxStr = ri.getAuxString();
				if (auxStr == null || auxStr.length() == 0) return true;
				int n = ri.getResIndex();
				int[] ntblResNos = vtrThreadRes.getResOfAux(n, auxStr);
				// More than one entry is required because the list includes this res itself.
				if (ntblResNos != null && ntblResNos.length > 1) {
					bPopuped = true;
					vppChild = new V2CThreadPopup(this, 8/*SameAuxRes*/,
					                              posInfo, ntblResNos, n);
				}
			}
			// The no-match text also appears when the res item could not be found.
			if (! bNoTextPUForEmptyResPU && ! bPopuped) noMatch = "同一補助情報なし";
			if (noMatch != null) textPopup(noMatch, point, shape, comp);
			this.asPopupWindow = asItem;
			bPointerInsidePopupShape = true;
			return true;
		}
		return false;
	}

	boolean profilePopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			String action = V2CMouseClickManager.checkOverAction("be", e);
			if (action == null) return false;
			V2CResItem item = getResItem(asItem);
			if (item == null) return false;
			Integer beID = item.getBeID();
			if (beID == null) return false;

			// "BF" shows the cached profile popup and "BI" shows cached simple info. "BA" always
			// skips the cache and starts a background fetch.
			boolean bFetch = action.equals("BF");
			boolean bBA    = action.equals("BI");
			boolean bBJ    = action.equals("BA");
                        boolean bRelated;
			V2CPopupPos posInfo;
			String noMatch = null;

                        if (action.equals("BP")) {
				if (bPopup && nPopupType == 7/*SameBeIDRes*/) return true;
                                posInfo = getPopupPos(point, shape, comp, true);
				int n = item.getResIndex();
				// A BE ID shared only by this res gives no popup, and it falls through to the
				// no-match text.
				int[] ntblResNos = vtrThreadRes.getResOfBeID(beID);
				if (ntblResNos != null && ntblResNos.length > 1) {
					bRelated = true;
					vppChild = new V2CThreadPopup(this, 7/*SameBeIDRes*/,
					                              posInfo, ntblResNos, n);
				} else {
					bRelated = false;
				}
                        } else if (bFetch || bBA || bBJ) {
				bRelated = ! bBJ && V2CBePopup.hasCache(beID);
				if (bRelated) {
					if (bFetch) {
						point = getPopupPoint(point, shape, comp, false);
						vppChild = new V2CBePopup(this, point, beID);
					} else {
						String be = V2CBePopup.getSimpleInfo(beID);
						if (be != null) {
							V2CTextPopup2 ppup =
							  textPopup(extractBeInfo(be), point, shape, comp);
							if (ppup != null) {
								ppup.setTextFocusable(true);
								ppup.setTextMargin(new Insets(5, 20, 5, 5));
							}
						} else {
							// Cached simple info that has gone missing is handled as if nothing
							// were found.
							bRelated = false;
						}
					}
				} else {
					if (bBA || bBJ) {
						// The same object is passed to the background fetch and set as the text
						// popup's key, linking the two.
						Integer ref = new Integer(beID);
						if (V2CBePopup.getBeProfileBG(beID,
						                              createBeProfileURLString(item),
						                              this, ref)) {
							bRelated = true;
							V2CTextPopup2 ppup = textPopup("Beプロフィール情報取得中…",
							                               point, shape, comp);
							if (ppup != null) {
								ppup.setKeyObject(ref);
							}
						}
					}
                                }
			} else {
                                // Any other action leaves the event unhandled.
                                return false;
			}
			// beID is non-null here, so the number is always appended when the BE string exists.
			if (! bNoTextPUForEmptyResPU && ! bRelated) {
				String nym = (bFetch ? "プロフィール情報未取得" : "同一BEIDなし");
				String beStr = item.getBeNumber();
				if (beStr != null) {
					StringBuffer s = new StringBuffer(nym);
					s.append(" （");
					s.append(beStr);
					if (beID != null) {
						s.append(':');
						s.append(beID);
					}
			                s.append('）');
					noMatch = s.toString();
				} else {
					noMatch = nym;
				}
			}
			if (noMatch != null) textPopup(noMatch, point, shape, comp);
			this.asPopupWindow = asItem;
			bPointerInsidePopupShape = true;
			return true;
		}
		return false;
	}

	private String extractBeInfo(String html) {
		// Groups 1 to 3 are the name, points and registration date; group 4 is the description up
		// to the closing font tag. DOTALL lets that last group span lines.
		Pattern p = Pattern.compile("<p>\\n*([^<>\n]+)</p>\\s*<p><b>beポイント</b>:\\s*(\\d+)</p>\\s*<p><b>登録日</b>:([\\d-]+)</p>.+?<p><b>紹介文</b></p>(.*?)</font>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(html);
		String msg;
		if (m.find()) {
			String descr = m.group(4);
			// Source newlines are dropped first, so only the paragraph and line-break tags turned
			// into newlines on the next line survive as breaks.
			descr = V2CMiscUtil.replaceAll(descr, "\n", "");
			descr = descr.replaceAll("(?i)<(?:/p|br */?)>", "\n");
			descr = V2CMiscUtil.removeHTMLTags(descr);
			// Escapes are decoded after tag removal so that decoded angle brackets are not
			// stripped as tags.
			descr = V2CResItem.replaceEscapes(descr);
			msg = new StringBuffer().append("名前： ").append(m.group(1)).append("\nbeポイント： ").append(m.group(2)).append("\n登録日： ").append(m.group(3)).append("\n紹介文：\n").append(descr).toString();
		} else {
			msg = "HTMLから情報を抽出できませんでした。";
		}
		return msg;
	}

	/**
	 * Runs when a Be profile result arrives. It only acts if the current child popup is a text
	 * popup keyed to this same Integer; a result for a popup that has since been replaced is
	 * dropped.
	 */
	void beProfileUpdated(Object o) {
		if (!(o instanceof Integer)) {
			return;
		}
		// Read once so every check and the update use the same popup even if vppChild is
		// reassigned.
		V2CPopupPanel ppp = vppChild;
		if (!(ppp instanceof V2CTextPopup2)) {
			return;
		}
		V2CTextPopup2 tp = (V2CTextPopup2)ppp;
		if (!tp.checkKeyObject(o)) {
			return;
		}
		Integer be = (Integer)o;
		String msg;
		String s = V2CBePopup.getSimpleInfo(be);
		if (s != null) {
			msg = extractBeInfo(s).trim();
			// Focus and margin are set only for a successful result; on failure only the message
			// text changes.
			tp.setTextFocusable(true);
			tp.setTextMargin(new Insets(5, 20, 5, 5));
		} else {
			msg = "Beプロフィールの取得に失敗しました。";
		}
		tp.setText(msg);
		forceRepaint();
	}

	/**
	 * shows a popup
	 * @param activeShape the active shape under the mouse pointer
	 * @param me the mouse event
	 * @return true if the pointer is within the shape and the event was processed
	 */
	boolean miscPopup(ActiveShape activeShape, MouseEvent me) {
		Shape shp = activeShape.getShape();
		Point p = me.getPoint();
		Component comp = me.getComponent();
		if (shp == null || !shp.contains(p)) {
			return false;
		}
		V2CTextSegment ts = activeShape.getTextSegment();
		if (ts == null) {
			return false;
		}
		int subType = ts.getSubType();
		// This subtype is handed to resNumPopup before the switch, so the checks in the switch
		// never apply to it.
		if (subType == 13) {
			return resNumPopup(activeShape, me);
		}
		switch (subType) {
			case 8: // reply target
				// With Shift held the reply-target popup is not shown and the event is reported as
				// unhandled.
				if (me.isShiftDown()) {
					return false;
				}
				boolean bTextPopup = true;
				{
					String msg;
					int[] lines = null;
					V2CResItem ri = getResItem(activeShape);
					msg = "参照先未取得\n（\u301c宛クリックで取得）";
					if (ri instanceof V2CTweetItem) {
						V2CThreadPanel tp = null;
						V2CTweetItem tri = (V2CTweetItem)ri;
						V2CTwitterThreadRes rsTwitterThreadRes = (V2CTwitterThreadRes)vtrThreadRes;
						long replyID;
						// A positive reply ID is looked up in this thread first and then in other
						// threads. Only a hit in another thread sets tp, so the popup shows that
						// thread's panel.
						if ((replyID = tri.getInReplyToTweetID()) > 0L) {
							V2CTweetItem ri2;
							if ((ri2 = rsTwitterThreadRes.getResOfTweetID(replyID)) != null) {
								lines = new int[] {ri2.getResIndex()};
							} else {
								V2CThreadAndRes tr;
								if ((tr = V2CThreadPanel.searchTweetOfID(replyID, vtiThreadItem)) != null) {
									V2CThreadItem sti = tr.getThreadItem();
									tp = V2CThreadPanel.getOpenPanel(sti);
									lines = new int[] {tr.getResIndex()};
								}
							}
						} else {
							// Without a reply ID the replied-to user's tweets are collected
							// instead. The message is changed so that an empty result shows "no
							// tweet" rather than "not fetched".
							lines = rsTwitterThreadRes.getTweetsOfUser(tri, '\0', tri.getInReplyToName(), false, false, nTweetFilterMask);
							msg = "ポップアップするTweetがありません。";
						}
						if (lines != null) {
							bTextPopup = false;
							V2CPopupPos popupPos = getPopupPos(p, shp, comp, true);
							if (tp != null) {
								vppChild = new V2CThreadPopup(this, tp, 14, popupPos, lines);
							} else {
								vppChild = new V2CThreadPopup(this, 14, popupPos, lines);
							}
						}
					}
					if (bTextPopup) {
						textPopup(msg, p, shp, comp);
					}
				}
				break;
			case 9:
				String action;
				// A null action means no popup is configured for this click, so the event is left
				// unhandled.
				if ((action = V2CMouseClickManager.checkOverAction("sr", me)) == null) {
					return false;
				}
				closeChildPopups(false);
				performResPopupAction(activeShape, me, action, true, 'r');
				break;
			default:
				break;
		}
		// Every handled case, including ones that showed nothing, records the shape so the popup
		// state follows the pointer.
		asPopupWindow = activeShape;
		bPointerInsidePopupShape = true;
		return true;
	}

	/**
	 * shows a popup
	 * @param activeShape the active shape under the mouse pointer
	 * @param me the mouse event
	 * @return true if the pointer is within the shape and the event was processed
	 */
	boolean resLinkPopup(ActiveShape activeShape, MouseEvent me) {
		Shape shp = activeShape.getShape();
		Point p = me.getPoint();
		Component comp = me.getComponent();
		if (shp == null || !shp.contains(p)) {
			return false;
		}
		V2CPopupPos popupPos = getPopupPos(p, shp, comp, true);
		Point normalPopupPoint = popupPos.vNormalPopupPoint;
		V2CTextSegment ts;
		if ((ts = activeShape.getTextSegment()) != null) {
			boolean bHandled = false;
			int[] lines;
			V2CResItem ri = getResItem(activeShape);
			V2CParseLinkResult plr;
			// An annotation source points into another thread or board. Such a link is never
			// resolved against this thread's responses.
			if (ri != null && (plr = ri.getAnnotationSrc()) != null) {
				bHandled = true;
				V2CThreadPanel tp = null;
				V2CThreadItem ti;
				String msg = null;
				lines = null;
				if ((ti = plr.getThreadItem()) != null) {
					tp = V2CThreadPanel.loadThreadIfNotLoaded(ti);
					V2CThreadRes tr;
					if (tp != null && (tr = tp.getThreadRes()) != null) {
						int nRes;
						if ((nRes = tr.getNRes()) > 0) {
							lines = ts.getResLinkNumber(nRes);
							// If none of the linked responses is visible, the thread popup is
							// dropped and the thread's popup string is shown instead.
							if (!checkContainsVisibleRes(lines)) {
								tp = null;
							}
						}
					}
					if (tp == null) {
						msg = ti.getPopupString();
					}
				}
				if (tp == null) {
					V2CBoardItem bi;
					if ((bi = plr.getBoardItem()) != null) {
						msg = bi.getPopupString();
					}
				}
				if (tp != null) {
					vppChild = new V2CThreadPopup(this, tp, 9, popupPos, lines);
				} else {
					if (msg == null) {
						msg = "ポップアップする情報がありません。";
					}
					V2CTextPopup2 popup = new V2CTextPopup2(msg, normalPopupPoint, this);
					vppChild = popup;
					popup.showPopup();
				}
			}
			// A plain response link uses this thread's response count.
			if (!bHandled && checkContainsVisibleRes(lines = ts.getResLinkNumber(vtrThreadRes.getNRes()))) {
				vppChild = new V2CThreadPopup(this, 9, popupPos, lines);
			}
		}
		asPopupWindow = activeShape;
		bPointerInsidePopupShape = true;
		return true;
	}

	boolean idLinkPopup(ActiveShape activeShape, MouseEvent me) {
		Shape shp = activeShape.getShape();
		Point p = me.getPoint();
		Component comp = me.getComponent();
		if (shp == null || !shp.contains(p)) {
			return false;
		}
		V2CPopupPos popupPos = getPopupPos(p, shp, comp, true);
		V2CTextSegment ts;
		int[] lines;
		int lineIndex;
		if ((ts = activeShape.getTextSegment()) != null) {
			// A negative response index means the segment is not inside a response, so no popup is
			// shown.
			if ((lineIndex = activeShape.getResIndex()) >= 0) {
				String id = V2CResItem.toIDForDupCheck2(ts.getLinkID());
				lines = vtrThreadRes.getResOfID(lineIndex, id);
				if (checkContainsVisibleRes(lines)) {
					vppChild = new V2CThreadPopup(this, 5, popupPos, lines, lineIndex);
				}
			}
		}
		asPopupWindow = activeShape;
		bPointerInsidePopupShape = true;
		return true;
	}

	/**
	 * shows a popup
	 * @param activeShape the active shape under the mouse pointer
	 * @param me the mouse event
	 * @return true if the pointer is within the shape and the event was processed
	 */
	boolean linkPopup(ActiveShape activeShape, MouseEvent me) {
		Shape shp = activeShape.getShape();
		Point p = me.getPoint();
		Component comp = me.getComponent();
		if (shp == null || !shp.contains(p)) {
			return false;
		}
		{
			V2CLinkTextSegment LTS;
			// A null segment still counts as handled, so no other popup handler runs.
			if ((LTS = (V2CLinkTextSegment)activeShape.getTextSegment()) == null) {
				return true;
			}
			V2CPopupPos ppPos = getPopupPos(p, shp, comp, true);
			boolean bAlt = me.isShiftDown();
			boolean bNGURL = LTS.isNGURL();
			boolean bNoBoardJump = V2CSwingUtil.isControlMetaDown(me);
			String urlString = LTS.getURLString();
			// The cached expansion is used for parsing and command checks. The raw URL is still
			// used for image, Twitter and NG matching.
			String urlStringExpandedFromCache = V2CShortURLUtil.expandIfCacheExists(urlString);
			V2CLink vl;
			boolean bImagePopup = LTS.isImageLink();
			boolean bImagePopupFromText = bImagePopup;
			String popupMessage = null;
			boolean bThreadOrBoard = false;
			V2CThreadPanel tp = null;
			String action = null;
			int[] lines = null;
			if (!bImagePopup) {
				V2CParseLinkResult ppl = new V2CParseLinkResult(urlStringExpandedFromCache);
				boolean bParsed = ppl.parse(true);
				V2CThreadItem ti = null;
				if (bParsed) {
					bThreadOrBoard = true;
					ti = ppl.getThreadItem();
				}
				if (ti != null) {
					if ((action = V2CMouseClickManager.checkOverAction("lt", me)) == null) {
						return false;
					}
					if (action.equals("PT")) {
						tp = V2CThreadPanel.loadThreadIfNotLoaded(ti);
						if (tp != null) {
							lines = ppl.getResNumbers();
							if (lines == null) {
								// With no response numbers in the link, the first min(10, max(1,
								// fetched)) indexes are shown. For example, 0 fetched gives [0]
								// and 25 fetched gives 0..9.
								int n = Math.min(10, Math.max(1, ti.getNResGet()));
								lines = new int[n];
								for (int i = 0; i < n; ++i) {
									lines[i] = i;
								}
							}
							// The thread popup is dropped if the target has no loaded responses,
							// none of them is visible, or the first index is past the last
							// response.
							if (tp.vtrThreadRes == null || !((V2CAbstractThreadPanel)tp).checkContainsVisibleRes(lines) || lines[0] > tp.vtrThreadRes.getNRes() - 1) {
								tp = null;
							}
						}
						if (tp == null) {
							popupMessage = ti.getPopupString();
						}
					} else if (action.equals("PI")) {
						popupMessage = ti.getPopupString();
					}
				} else if (!bAlt && !bNoBoardJump) {
					if (bParsed) {
						popupMessage = ppl.getBoardItem().getPopupString();
					} else {
						String urlBoard = V2CBBS.trimForBoardURL(urlString);
						if (urlBoard != null) {
							V2CBoardItem boardItem = null;
							// Board lookup order is the known board under its normalized form,
							// then the JBBS board, then the 2ch-equivalent board.
							if ((boardItem = V2CBoardItem.getBoardItem(V2CJBBSShitarabaBBS.normalizeURL(urlBoard))) == null) {
								boardItem = V2CBBS.getJBBSShitarabaBBS().getBoardIfPossible(urlBoard);
							}
							if (boardItem == null) {
								boardItem = V2CBBS.get2chEqBBS().getBoardIfPossible(urlBoard);
							}
							if (boardItem != null) {
								bThreadOrBoard = true;
								popupMessage = boardItem.getPopupString() + " [" + boardItem.getBBS().getName(boardItem) + "]";
							}
						}
					}
				}
				if (tp != null) {
					vppChild = new V2CThreadPopup(this, tp, 10, ppPos, lines);
				} else if (popupMessage != null) {
					textPopup(popupMessage, p, shp, comp);
				} else {
					// Nothing to show as thread or board, so the link is treated as a plain link.
					// bImagePopupFromText stays false, so no download prompt follows.
					bImagePopup = true;
				}
			}
			if (bImagePopup) {
				vl = LTS.getLink(false);
			} else {
				vl = null;
			}
			if (!bNGURL && bImagePopupFromText) {
				boolean bLoadLink = true;
				if (vl != null) {
					// Only an image without a cache asks for the "ln" action; a cached image goes
					// straight to the popup.
					bLoadLink = !vl.hasImageCache();
				}
				if (bLoadLink) {
					if ((action = V2CMouseClickManager.checkOverAction("ln", me)) == null) {
						return true;
					}
					if (action.equals("DI")) {
						// DownloadImageAndPopup
						if (vl == null) {
							vl = LTS.getLinkOrCreate(true);
						}
						vl.createLinkImage(true, false, new V2CThreadAndRes(vtrThreadRes, LTS.getResIndex()));
					} else if (action.equals("PI")) {
						// PopupImage
					} else {
						return true;
					}
					// Clearing Shift here keeps the later Shift checks from suppressing the image
					// popup the user just chose.
					bAlt = false;
				}
			}
			if (!bThreadOrBoard && !bNGURL && !bAlt && !bNoBoardJump) {
				// External commands are tried only for plain links with no Shift, Ctrl or Meta; a
				// command that takes the URL ends handling.
				if (V2CURLExec.checkCommand(urlStringExpandedFromCache, 1, this)) {
					return true;
				}
			}
			if (bImagePopup) {
				if (!bNGURL && bTwitter && urlString != null) {
					V2CTweetItem ri = (V2CTweetItem)getResItem(activeShape);
					V2CTwitterThreadRes rsTwitterThreadRes = (V2CTwitterThreadRes)vtrThreadRes;
					String searchUrlPrefix = "http://twitter.com/#search?q=";
					// Hashtag search links always end handling here, whether or not a popup was
					// shown.
					if (urlString.startsWith(searchUrlPrefix)) {
						// lh: LinkHashtag
						if ((action = V2CMouseClickManager.checkOverAction("lh", me)) != null) {
							if (action.equals("HP")) { // hashtag popup
								lines = rsTwitterThreadRes.getTweetsContainsLink(searchUrlPrefix, urlString.substring(searchUrlPrefix.length()), nTweetFilterMask);
								if (checkContainsVisibleRes(lines)) {
									vppChild = new V2CThreadPopup(this, 10, ppPos, lines, ri.getResIndex());
									asPopupWindow = activeShape;
									bPointerInsidePopupShape = true;
								} else {
									textPopup("ポップアップするTweetがありません。", p, shp, comp);
								}
							}
						}
						return true;
					}
					Matcher m = V2CTwitterUtil.getUserURLMatcher(urlString);
					if (m.matches() && ri != null) {
						// lu: LinkUser
						if ((action = V2CMouseClickManager.checkOverAction("lu", me)) != null) {
							boolean bPostBy;
							if (action.equals("PP")) {
								bPostBy = true;
							} else if (action.equals("VP")) {
								bPostBy = false;
							} else {
								return true;
							}
							int pageno = ri.getResIndex();
							String name = m.group(1);
							if (bPostBy) {
								lines = rsTwitterThreadRes.getTweetsOfUser(ri, '\0', name, false, false, nTweetFilterMask);
							} else {
								lines = rsTwitterThreadRes.getResOfName(name, nTweetFilterMask);
							}
							if (checkContainsVisibleRes(lines)) {
								vppChild = new V2CThreadPopup(this, 10, ppPos, lines, pageno);
								asPopupWindow = activeShape;
								bPointerInsidePopupShape = true;
							} else {
								textPopup("ポップアップするTweetがありません。", p, shp, comp);
							}
						}
						return true;
					}
				}
				// (expanded != null): expanded by short URL service
				String expanded = null;
				if (!bAlt && urlString != null) {
					expanded = V2CShortURLUtil.expand(urlString);
				}
				if (bNGURL) {
					String ngMessage = "NGURL";
					// The NG entry is looked up by the t.co-expanded URL first, then by the raw
					// URL.
					V2CNGUrl entry = V2CNGUrl.getEntry(V2CShortURLUtil.expandTCo(urlString));
					if (entry == null) {
						entry = V2CNGUrl.getEntry(urlString);
					}
					if (entry != null) {
						ngMessage = new StringBuffer().append(ngMessage).append("： ").append(entry.getComment()).toString();
					}
					if (vl != null) {
						String linkMessage = vl.getPopupMessage();
						if (linkMessage != null) {
							ngMessage = new StringBuffer().append(ngMessage).append('\n').append(linkMessage).toString();
						}
					}
					textPopup(ngMessage, p, shp, comp);
				} else if (vl != null) {
					if (vl.checkImageFile()) {
						// lc: LinkClick
						if ((action = V2CMouseClickManager.checkOverAction("lc", me)) != null) {
							boolean bEventIntended = !V2CLink.bClickToCloseImagePopupFromLink;
							popupImage(LTS, vl, convertPointToScreenX(p, comp), activeShape, action, bEventIntended);
						}
					} else {
						if (bAlt) {
							return true;
						}
						popupMessage = vl.getPopupMessage();
						String urlStringDecoded = V2CMiscUtil.maybeGetURLDecodedString(urlString);
						if (urlStringDecoded != null) {
							if (popupMessage != null) {
								popupMessage = new StringBuffer().append(urlStringDecoded).append('\n').append(popupMessage).toString();
							} else {
								popupMessage = urlStringDecoded;
							}
						}
						if (popupMessage == null) {
							popupMessage = "? No information ?";
						}
						String arrow = null;
						if (expanded != null) {
							arrow = expanded;
						} else {
							String exp1 = V2CShortURLUtil.checkExpandCache(urlString);
							if (exp1 != null) {
								arrow = " → " + exp1;
							}
						}
						if (arrow != null) {
							if (arrow.startsWith(" → ")) {
								String exp2 = V2CMiscUtil.maybeGetURLDecodedString(arrow.substring(" → ".length()));
								if (exp2 != null) {
									arrow = " → " + exp2;
								}
							}
							popupMessage = new StringBuffer().append(popupMessage).append("\n[ → ").append(arrow).append(']').toString();
						}
						textPopup(popupMessage, p, shp, comp);
					}
				} else {
					if (bAlt) {
						return true;
					}
					String popupString = V2CMovieUtil.getPopupString(urlString);
					String urlStringDecoded = V2CMiscUtil.maybeGetURLDecodedString(urlString);
					if (urlStringDecoded != null) {
						if (popupString != null) {
							popupString = new StringBuffer().append(urlStringDecoded).append('\n').append(popupString).toString();
						} else {
							popupString = urlStringDecoded;
						}
					}
					// The raw URL is shown only when the visible link text is not already its
					// tail.
					if (popupString == null && !urlString.endsWith(LTS.toString())) {
						popupString = urlString;
					}
					boolean bNoPopupString = popupString == null;
					if (bNoPopupString) {
						popupString = "情報なし";
					}
					String arrow = null;
					if (expanded != null) {
						arrow = expanded;
					} else {
						String exp1 = V2CShortURLUtil.checkExpandCache(urlString);
						if (exp1 != null) {
							arrow = " → " + exp1;
						}
					}
					if (arrow != null) {
						if (arrow.startsWith(" → ")) {
							String exp2 = V2CMiscUtil.maybeGetURLDecodedString(arrow.substring(" → ".length()));
							if (exp2 != null) {
								arrow = " → " + exp2;
							}
						}
						popupString = new StringBuffer().append(popupString).append("\n[").append(arrow).append(']').toString();
					}
					// With bNoNoLinkInfo set, a link with no information and no arrow is not
					// shown. The placeholder alone is 4 characters, while any appended arrow line
					// makes it longer.
					if (!bNoNoLinkInfo || !bNoPopupString || popupString.length() > 4) {
						V2CTextPopup2 popi = textPopup(popupString, p, shp, comp);
						if (expanded != null) {
							// The key lets shortURLExpanded find this popup once the expansion
							// completes.
							popi.setKeyObject(urlString);
						}
					}
				}
			}
		}
		asPopupWindow = activeShape;
		bPointerInsidePopupShape = true;
		return true;
	}

	/**
	 * Updates the child popup when a short URL finishes expanding. Thread popups are passed the
	 * update; a text popup is changed only if it is keyed to this URL.
	 */
	void shortURLExpanded(String urlString, String urlStringExpanded) {
		V2CPopupPanel p = vppChild;
		V2CTextPopup2 tp;
		V2CThreadPopup thp;
		if (p instanceof V2CThreadPopup) {
			thp = (V2CThreadPopup)p;
			thp.shortURLExpanded(urlString, urlStringExpanded);
			return;
		}
		if (!(p instanceof V2CTextPopup2)) {
			return;
		}
		tp = (V2CTextPopup2)p;
		if (!tp.checkKeyObjectEq(urlString)) {
			return;
		}
		String popupMessage = tp.getText();
		int indexLast1LF = popupMessage.lastIndexOf('\n');
		// The arrow line is the last line as built by linkPopup. With no newline, or one at
		// position 0, there is nothing to replace.
		if (indexLast1LF <= 0) {
			return;
		}
		String arrow = urlStringExpanded;
		if (arrow.startsWith(" → ")) {
			String exp2 = V2CMiscUtil.maybeGetURLDecodedString(arrow.substring(" → ".length()));
			if (exp2 != null) {
				arrow = " → " + exp2;
			}
		}
		// Everything after the last newline is replaced by the bracketed expansion; the text
		// before it is kept.
		tp.setText(new StringBuffer().append(popupMessage.substring(0, indexLast1LF + 1)).append('[').append(arrow).append(']').toString());
	}


   void stopTimer(boolean bFinal)
   {
      stopPopupTimer(bFinal);
      stopClosePopupTimer(bFinal);
      stopAutoScroll(bFinal);
      stopSmoothScroll(bFinal);
      // Only a final stop also halts the relative-time update timer.
      if (bFinal)
      {
         Timer t = vRelTimeUpdateTimer;
         if (t != null)
            t.stop();
      }
   }


   void stopPopupTimer(boolean bFinal)
   {
      stopPopupTimer(this, bFinal);
   }



   boolean ssspPopup(ActiveShape as, MouseEvent me)
   {
      Shape shape = as.getShape();
      Point pt = me.getPoint();
      Component comp = me.getComponent();
      if (shape != null && shape.contains(pt))
      {
         V2CTextSegment ts = as.getTextSegment();
         int nSubType = ts.getSubType();
         // Only subtype 0 is handled; other subtypes report no popup.
         if (nSubType != 0)
            return false;
         V2CSSSPTextSegment ssspts = (V2CSSSPTextSegment) ts;
         V2CLink vlink = ssspts.getLink();
         String sPopup = ssspts.getURLString();
         if (vlink != null)
            sPopup = sPopup + '\n' + vlink.getPopupMessage();
         Rectangle rect = shape.getBounds();
         textPopup(sPopup, new Point(rect.x + rect.width - 10, rect.y), shape, comp);
         asPopupWindow = as;
         bPointerInsidePopupShape = true;
         return true;
      }
      return false;
   }

   boolean thumbnailPopup(ActiveShape as, MouseEvent me)
   {
      Shape shape = as.getShape();
      Point pt = me.getPoint();
      if (shape != null && shape.contains(pt))
      {
         V2CThumbnailImageTextSegment sspsts = (V2CThumbnailImageTextSegment) as.getTextSegment();
         if (shape instanceof Rectangle2D)
         {
            Rectangle2D rect = (Rectangle2D) shape;
            int nX = (int) rect.getMinX();
            int nWidth = (int) rect.getWidth();
            // The anchor sits on the bottom edge, at most 20 px in and always inside the shape.
            // Example: an 8 px wide shape gives offset 7.
            pt = new Point(nX + Math.min(nWidth - 1, 20), (int) rect.getMaxY());
         }
         else
            pt.x += 5;
         Point ptScreen = convertPointToScreenX(pt, me.getComponent());
         String sAction = V2CMouseClickManager.checkOverAction("lg", me);
         if (sAction != null)
            popupImage(sspsts.getLinkTextSegment(), sspsts.getLink(), ptScreen, as, sAction, true);
         // Marked as inside even when no over-action is configured, so no image is shown.
         bPointerInsidePopupShape = true;
         return true;
      }
      return false;
   }

   void thumbnailPopup(ActiveShape as, MouseEvent me, V2CLinkTextSegment ts, V2CLink link, Rectangle rect)
   {
      String sAction = V2CMouseClickManager.checkOverAction("lg", me);
      if (sAction != null)
         popupImage(ts, link, convertPointToScreenX(new Point(rect.x + Math.min(rect.width - 1, 20), rect.y + rect.height), me.getComponent()), as, sAction, true);
   }

   public void imageError(String s)
   {
      if (!(vppChild instanceof V2CImagePopup))
         return;
      V2CImagePopup vip = (V2CImagePopup) vppChild;
      // The hovered shape is restored after the child is swapped for the error popup, whatever
      // showErrorText does to it.
      ActiveShape asOld = asPopupWindow;
      vppChild = vip.showErrorText(s);
      asPopupWindow = asOld;
   }

   public void imagePopupDetouched(V2CImagePopup vip)
   {
      if (vppChild != vip)
         return;
      vppChild = null;
   }

   // A child popup that closes itself (V2CBePopup) is no longer held.
   void popupClosed()
   {
      vppChild = null;
   }

   public void popupNextImage(boolean bBackward)
   {
      popupNextImage(bBackward, null);
   }

   void popupNextImage(boolean bBackward, Point pt)
   {
      // Only a null point is acted on.
      if (pt != null)
         return;
      final V2CLinkTextSegment ts = getNextLinkTextSegment(bBackward);
      if (ts == null)
         return;
      V2CLink l = ts.getLink(false);
      if (l == null)
         l = ts.getLink(true);
      final V2CLink link = l;
      // Deferred to the event queue. A link that is being checked or already cached gets an image
      // popup; otherwise a text popup is shown and the image load is started.
      EventQueue.invokeLater(new Runnable()
      {
         public void run()
         {
            int iResIndex = ts.getResIndex();
            if (iResIndex >= 0)
               goToResNumber(iResIndex);
            closeChildPopups(true);
            Point pt = new Point(0, 0);
            pt = convertPointToScreenX(pt, V2CAbstractThreadPanel.this);
            if (link != null && (link.isChecking() || link.hasImageCache()))
               vppChild = V2CImagePopup.popupImage(V2CAbstractThreadPanel.this, link, pt, V2CLink.nNextImageInitialSize);
            else
            {
               String sPopup;
               if (link != null)
               {
                  sPopup = link.getPopupMessage();
                  String sURL = ts.getURLString();
                  sURL = V2CMiscUtil.maybeGetURLDecodedString(sURL);
                  if (sURL != null)
                  {
                     if (sPopup != null)
                        sPopup = sURL + '\n' + sPopup;
                     else
                        sPopup = sURL;
                  }
                  if (sPopup == null)
                     sPopup = "? No information ?";
               }
               else
                  sPopup = "情報なし";
               V2CTextPopup2 vtp = new V2CTextPopup2(sPopup, pt, V2CAbstractThreadPanel.this);
               vppChild = vtp;
               vtp.showPopup();
               V2CLink linkCreated = ts.getLinkOrCreate(true);
               if (linkCreated != null)
               {
                  vtp.setLink(linkCreated);
                  linkCreated.createLinkImage(true, false, new V2CThreadAndRes(vtrThreadRes, iResIndex));
               }
            }
            ltsImagePopup = ts;
         }
      });
   }

   public void mouseMoved(V2CImagePopup vip, Point pt)
   {
      if (vip != vppChild)
         return;
      Rectangle rect;
      if (nMode == 0)
      {
         if (asPopupWindow == null)
            return;
         rect = asPopupWindow.getShape().getBounds();
      }
      else if (nMode == 2)
      {
         V2CGalleryEntry ge = vThreadGallery.gePopupWindow;
         if (ge == null)
            return;
         rect = ge.getRect();
      }
      else
         return;
      // Converts the caller's point in place. The popup closes once the pointer is more than 10 px
      // outside the hovered shape's bounds.
      SwingUtilities.convertPointFromScreen(pt, this);
      if (pt.x < rect.x - 10 || pt.x > rect.x + rect.width + 10 || pt.y < rect.y - 10 || pt.y > rect.y + rect.height + 10)
         closeChildPopups(true);
   }

   boolean hasChild()
   {
      return vppChild != null;
   }

   void closeImagePopup()
   {
      V2CImagePopup.closeVolatilePopup();
      if (vppChild == null)
         return;
      if (!vppChild.isCloseOnExit())
         closeChildPopups(true);
      else if (vppChild instanceof V2CThreadPopup)
         ((V2CThreadPopup) vppChild).closeImagePopup();
   }

   public boolean requestClosePopup(V2CPopupPanel child)
   {
      if (vppChild == null || vppChild != child)
         return false;
      closeChildPopups(true);
      return true;
   }

   public void closeChildPopups()
   {
      closeChildPopups(false);
   }

   void closeChildPopups(boolean bCalledDeeply)
   {
      if (bSuppressCloseChildPopups)
         return;
      boolean bFocusOwner = false;
      V2CPopupPanel child = vppChild;
      boolean bChild = (child != null);
      JFrame f = null;
      if (bChild)
      {
         // Focus state and the owner frame are read before closing, while the child is still in
         // its window.
         final Component comp = (Component) child;
         Window w = SwingUtilities.getWindowAncestor(comp);
         if (w != null)
         {
            w = w.getOwner();
            if (w instanceof JFrame)
               f = (JFrame) w;
         }

         if (comp.isFocusOwner())
            bFocusOwner = true;

         child.closePopupWindow();
         vppChild = null;

         setSelTextIM(isSelectionActive());
      }
      asPopupWindow = null;
      V2CShortURLUtil.clearExpandResult();
      // Focus is only restored when the popup belonged to the main frame, on deep calls, and when
      // popups are not meant to leave focus alone.
      if (f != V2CMain.v2cMain)
         return;
      if (bFloating)
      {
         if (!bCalledDeeply || bNoFocusWhenPopup)
            return;
      }
      else
      {
         if (!bCalledDeeply || bNoFocusWhenPopup || (bPopup && !V2CApp.isWinType()))
            return;
      }
      if (!bChild && V2CApp.isMacintosh() && !V2CMain.hasFocusInApplication())
         return;
      KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      Component compFocusOwner = kfm.getFocusOwner();
      V2CAbstractThreadPanel rootPanel = getRootPanel();
      if (rootPanel == null)
         rootPanel = this;
      if (compFocusOwner == null || (compFocusOwner != rootPanel && !SwingUtilities.isDescendingFrom(compFocusOwner, V2CMain.getDisplayPane())))
      {
         // If the closed child held focus, a full requestFocus is used; otherwise focus moves only
         // within the current window.
         if (bFocusOwner)
            rootPanel.requestFocus();
         else
            rootPanel.requestFocusInWindow();
      }
   }

   void closeOnePopup()
   {
      if (vppChild != null)
      {
         // Thread popups close their own deepest child first. With no child, the parent closes
         // this panel.
         if (vppChild instanceof V2CThreadPopup)
            ((V2CThreadPopup) vppChild).closeOnePopup();
         else
         {
            vppChild.closePopupWindow();
            vppChild = null;
         }
      }
      else if (vtpParent != null)
         vtpParent.closeChildPopups(false);
   }

   void closeAllPopups()
   {
      // Climbs to the root so the whole popup tree closes.
      if (vtpParent != null)
         vtpParent.closeAllPopups();
      else
         closeChildPopups(true);
   }

   V2CAbstractThreadPanel getRootPanel()
   {
      if (vtpParent == null)
         return this;
      return vtpParent.getRootPanel();
   }

   V2CPopupPanel getTopPopup()
   {
      // Follows the child chain to the innermost popup.
      if (vppChild instanceof V2CAbstractThreadPanel)
         return ((V2CAbstractThreadPanel) vppChild).getTopPopup();
      if (vppChild instanceof V2CPopupPanel)
         return vppChild;
      if (this instanceof V2CPopupPanel)
         return (V2CPopupPanel) this;
      return null;
   }

   void startPopupTimer()
   {
      // No popup while auto scroll is actually moving; a pause allows one.
      if (bAutoScrolling && !bASPausing)
         return;
      startPopupTimer(this);
   }


   void stopClosePopupTimer(boolean bFinal)
   {
      stopClosePopupTimer(this, bFinal);
   }

   void tryPopup()
   {
      MouseEvent me = meLastMouseEvent;
      if (me == null || hasChild() || !bPointerInside)
         return;
      // For non-popup panels: if the application is inactive and inactive popups are enabled, the
      // popup must not take focus.
      if (!bPopup)
         bNoFocusWhenPopup = (bPopupWhenInactive && !V2CMain.hasFocusInApplication());
      if (nMode == 0)
      {
         ActiveShape as = asPopupWindow;
         if (as == null)
            return;
         int iType2 = as.getType2();
         // Types are single bit values; 128 and 256 share the name popup, and unknown types show
         // nothing.
         switch (iType2)
         {
            case 2:
               resLinkPopup(as, me);
               break;

            case 4:
               idLinkPopup(as, me);
               break;

            case 8:
               linkPopup(as, me);
               break;

            case 16:
               thumbnailPopup(as, me);
               break;

            case 32:
               resNumPopup(as, me);
               break;

            case 128:
            case 256:
               namePopup(as, me);
               break;

            case 512:
               mailPopup(as, me);
               break;

            case 8192:
               idPopup(as, me);
               break;

            case 65536:
               profilePopup(as, me);
               break;

            case 131072:
               miscPopup(as, me);
               break;

            case 262144:
               auxPopup(as, me);
               break;

            case 1048576:
               ngReasonPopup(as, me);
               break;

            case 16777216:
               snsAvatarPopup(as, me);
               break;

            case 536870912:
               ssspPopup(as, me);
               break;
         }
      }
      else if (nMode == 2)
         vThreadGallery.tryPopup(me);
   }


   void startDragAutoScrollTimer()
   {
      if (tDragAutoScrollTimer == null)
         tDragAutoScrollTimer = V2CSwingUtil.startDragAutoScrollTimer(this);
   }

   void stopDragAutoScrollTimer()
   {
      if (tDragAutoScrollTimer != null)
      {
         // The field is cleared before stopping, so a second call does nothing.
         tDragAutoScrollTimer = null;
         V2CSwingUtil.stopDragAutoScrollTimer(this, false);
      }
   }

   void startAutoScroll()
   {
      stopPopupTimer(false);
      stopSmoothScroll(false);
      if (bAutoScrolling)
         return;
      if (bPopup && !jsbVertical.isVisible())
         return;
      bAutoScrolling = true;
      bFixASSpeed = false;
      bASPausing = false;
      // -1 marks the origin as unset. Auto scroll and smooth scroll each stop the other. A popup
      // without a visible scroll bar never scrolls.
      nYScrollOrigin = -1;
      bDrawTopBar = false;
      bDrawBottomBar = false;
      startAutoScrollTimer(this);
   }

   void stopAutoScroll(boolean bFinal)
   {
      if (!bAutoScrolling)
         return;
      bAutoScrolling = false;
      stopAutoScrollTimer(this, false);
      forceRepaint();
   }

   void startSmoothScroll()
   {
      stopPopupTimer(false);
      stopAutoScroll(false);
      if (bSmoothScrolling)
         return;
      if (bPopup && !jsbVertical.isVisible())
         return;
      bSmoothScrolling = true;
      startAutoScrollTimer(this);
   }

   void stopSmoothScroll(boolean bFinal)
   {
      if (!bSmoothScrolling)
         return;
      bSmoothScrolling = false;
      stopAutoScrollTimer(this, false);
      forceRepaint();
   }


   public void actionPerformed(ActionEvent ae)
   {
      Object obj = ae.getSource();
      // The shared timers are stopped on every tick and restarted only while scrolling continues,
      // so each tick re-arms them. A closed panel leaves them stopped.
      if (obj == tAutoScrollTimer)
      {
         stopAutoScrollTimer(this, false);
         if (bClosed)
            return;
         if (bAutoScrolling)
         {
            autoScroll();
            // On UNIX the toolkit is synced each tick so the scrolled drawing is flushed at once.
            if (V2CApp.isUNIX())
               Toolkit.getDefaultToolkit().sync();
            startAutoScrollTimer(this);
         }
         else if (bSmoothScrolling)
         {
            if (stepSmoothScroll())
               startAutoScrollTimer(this);
            else
               bSmoothScrolling = false;
         }
      }
      else if (obj == tPopupTimer)
      {
         // Stopped first so one hover triggers one popup attempt.
         stopPopupTimer(false);
         tryPopup();
      }
      else if (obj == tClosePopupTimer)
      {
         stopClosePopupTimer(false);
         checkPopupTree(V2CSwingUtil.getMouseLocationOnScreen(null));
      }
      else if (obj == tNumKeyPopupTimer)
      {
         stopNumKeyPopupTimer(this, false);
         // The typed number is 1-based and the pending value is reset to -1 before use. The index
         // is checked against the current response count.
         int i = iNumKeyPopupResIndex - 1;
         iNumKeyPopupResIndex = -1;
         if (isShowing() && i >= 0 && i < vtrThreadRes.getNRes())
         {
            // XOR
            if (bJumpByNumKey ^ bNumKeyStartByZero)
               goToResNumber(i);
            else
            {
               closeChildPopups();
               int ai[] = vtrThreadRes.getReferenceNumber(i, true);
               if (checkContainsVisibleRes(ai))
               {
                  Point pt = V2CSwingUtil.getMouseLocationOnScreen(null);
                  // The popup's origin is placed 3 px up and left of the pointer.
                  pt.x -= 3;
                  pt.y -= 3;
                  V2CThreadPopup vtp = new V2CThreadPopup(this, 121, new V2CPopupPos(pt), ai, i);
                  vppChild = vtp;
               }
            }
         }
      }
      else if (obj == tDragAutoScrollTimer)
      {
         final Timer t = tDragAutoScrollTimer;
         t.stop();
         Point pt = V2CSwingUtil.getMouseLocation(this);
         if (pt != null)
            normalTextClicked(new MouseEvent(this, 506, ae.getWhen(), 0, pt.x, pt.y, 0, false));
         if (bDragAutoScrollDirection)
            unitDown(true);
         else
            unitUp(true);
         // Painted synchronously so the moved text shows before the next tick.
         paintImmediately(0, 0, getWidth(), nThreadDisplayHeight);
         t.start();
      }
   }

   void autoScroll()
   {
      // A negative origin means none has been set since startAutoScroll, so nothing scrolls yet.
      if (nYScrollOrigin < 0)
         return;
      int nPos = 0;
      if (bFixASSpeed)
         nPos = nYScroll + lineHeight * nYSpeedOffset;
      else
      {
         Point pt = V2CSwingUtil.getMouseLocation(this);
         nPos = pt != null ? pt.y : nYScroll;
      }
      int unitHeight = lineHeight;
      int nDiff = nPos - nYScrollOrigin;
      // Dead zone: within half a line height of the origin (±10 px when lineHeight is 20),
      // scrolling pauses and bASPausing lets hover popups start again.
      if (nDiff < 0 ? nDiff >= -unitHeight / 2 : nDiff <= unitHeight / 2)
      {
         bASPausing = true;
         return;
      }
      bASPausing = false;
      long lCurrentTime = System.currentTimeMillis();
      // The timestamp is updated before the checks, so a backwards clock step skips one tick. A
      // gap over one second counts as one second, so a stalled timer cannot cause a huge jump.
      int nDiffMilliSec = (int) (lCurrentTime - lLastAutoScrollTime);
      lLastAutoScrollTime = lCurrentTime;
      if (nDiffMilliSec < 0)
         return;
      if (nDiffMilliSec > 1000)
         nDiffMilliSec = 1000;

      // 原点からの距離の3乗と経過時間に比例した量だけスクロール
      float fImaginaryDiff = nDiff;
      // Scroll amount grows with the cube of the distance from the origin and with elapsed time.
      // Example: 100 px below the origin after 16 ms gives 5e-7 * 100^3 * 16 = 8 px; 50 px gives 1
      // px. The result is clamped to half the int range, which drops any carried fraction.
      float fTmpScroll = 5.0E-7f * fImaginaryDiff * fImaginaryDiff * fImaginaryDiff * nDiffMilliSec;
      int nTmpScroll;
      if (fTmpScroll > Integer.MAX_VALUE / (float) 2)
      {
         nTmpScroll = Integer.MAX_VALUE / 2;
         fAutoScrollRemainder = 0.0f;
      }
      else if (fTmpScroll < Integer.MIN_VALUE / (float) 2)
      {
         nTmpScroll = Integer.MIN_VALUE / 2;
         fAutoScrollRemainder = 0.0f;
      }
      else
      {
         // The fractional part is carried to the next tick, so slow speeds still move a pixel once
         // enough ticks add up.
         fAutoScrollRemainder += fTmpScroll;
         nTmpScroll = (int) fAutoScrollRemainder;
         fAutoScrollRemainder -= (float) nTmpScroll;
      }

      verticalScrollByPixel(nTmpScroll);
   }

   boolean stepSmoothScroll()
   {
      int nTarget = nSmoothScrollTarget;
      if (nTarget == 0)
         return false;
      int nCount = Math.max(nSmoothScrollCounter, 1);
      nSmoothScrollCounter = nCount - 1;
      // Each step is the remaining target split over the remaining count, and at least one pixel
      // in its direction. Example: target 100 with counter 4 gives steps of 25, 25, 25, 25. When
      // the counter reaches 0, the whole rest goes in one step.
      int nStep = nTarget / nCount;
      if (nTarget > 0)
         nStep = Math.max(nStep, 1);
      else
         nStep = Math.min(nStep, -1);
      JScrollBar sb = jsbVertical;
      int nValue = sb.getValue();
      if (nStep > 0)
      {
         int nMax = sb.getMaximum() - sb.getVisibleAmount();
         // At either end of the scroll bar the pending target is dropped. Near an end, the step is
         // cut to the distance left.
         if (nValue >= nMax)
         {
            nSmoothScrollTarget = 0;
            return false;
         }
         if (nValue + nStep > nMax)
            nTarget = nStep = nMax - nValue;
      }
      else
      {
         if (nValue <= 0)
         {
            nSmoothScrollTarget = 0;
            return false;
         }
         if (nValue + nStep < 0)
            nTarget = nStep = -nValue;
      }
      int nRest = nTarget - nStep;
      nSmoothScrollTarget = nRest;
      // The view offset moves opposite to the scroll bar value so both describe the same position.
      vpDispPos.iResOffset -= nStep;
      setLastVerticalScrollBarValue(jsbVertical.getValue() + nStep);
      return nRest != 0;
   }

   void requestSmoothScroll(int nDelta)
   {
      final int nStep = nSmoothScrollStep;
      // A non-positive step setting disables smooth scrolling entirely.
      if (nStep <= 0)
         return;
      nSmoothScrollTarget += nDelta;
      if (nSmoothScrollTarget == 0)
      {
         stopSmoothScroll(false);
         return;
      }
      // Deltas accumulate, so repeated wheel events merge into one scroll. The step count is kept
      // within nStep..2*nStep. Example: nStep 5 with target 30 gives 6; target 100 gives 20,
      // clamped to 10.
      nSmoothScrollCounter = V2CMiscUtil.restrictRange(nStep, nStep * Math.abs(nSmoothScrollTarget) / 25, 2 * nStep);
      if (stepSmoothScroll())
         startSmoothScroll();
   }

	/**
	 * Implements key handlers.
	 */
	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (!V2CInputMap.isNumKeyPopupPossible()) {
			return;
		}
		if (e.isMetaDown() || e.isControlDown() || e.isShiftDown()
			|| e.isAltDown()) {
			return;
		}
		char c = e.getKeyChar();
		if (c >= '0' && c <= '9') {
			int n = c - '0';
			if (bTwitter) {
				if (vThreadFilterSelector != null) {
					vThreadFilterSelector.selectFilter(n);
				}
			} else {
				if (iNumKeyPopupResIndex < 0) {
					iNumKeyPopupResIndex = 0;
					// Only the first digit of a sequence sets this flag. Later digits leave it
					// unchanged.
					bNumKeyStartByZero = n == 0;
				}

				if (iNumKeyPopupResIndex > 0) {
					// Digits build a decimal number within the timer window: 1 then 2 gives 12. A
					// leading 0 is replaced by the next digit, so 0 then 5 gives 5, and
					// bNumKeyStartByZero keeps track of the zero.
					iNumKeyPopupResIndex *= 10;
					iNumKeyPopupResIndex += n;
				} else {
					iNumKeyPopupResIndex = n;
				}
				// Every digit restarts the 750 ms wait, so the typed sequence stays open while
				// keys keep coming.
				startNumKeyPopupTimer(this);
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	static class ActiveShape {
		final V2CResItem vResItem;
		final int nType;
		Shape shActive;
		V2CTextSegment vTextSegment;
		V2CTextSegment reParentElement;
		int nBaseLineY;
		/**
		 * -1 means no indices have been set yet.
		 */
		int nStartIndex = -1, nEndIndex;
		boolean bInnerRes;
		V2CResRect rrParentRect;

		/**
		 * Minimal.
		 */
		public ActiveShape(int x, int y) {
			vResItem = null;
			nType = 0;
			shActive = new Rectangle(x, y, 1, 1);
		}

		public ActiveShape(int nType, Point pos, V2CResItem vResItem) {
			this.nType = nType;
			this.vResItem = vResItem;
			shActive = new Rectangle(pos.x, pos.y, 1, 1);
		}

		public ActiveShape(int nType, Shape shActive,
			V2CTextSegment vTextSegment,
			V2CTextSegment reParentElement, V2CResRect rrParentRect,
			V2CResItem vResItem, int nBaseLineY, boolean bInnerRes) {
			this.vResItem = vResItem;
			this.nType = nType;
			this.shActive = shActive;
			this.vTextSegment = vTextSegment;
			this.reParentElement = reParentElement;
			this.rrParentRect = rrParentRect;
			this.nBaseLineY = nBaseLineY;
			this.bInnerRes = bInnerRes;
		}

		public ActiveShape(int nType, Shape shActive,
			V2CTextSegment vTextSegment, V2CResRect rrParentRect,
			V2CResItem vResItem, int nBaseLineY, boolean bInnerRes) {
			this(nType, shActive, vTextSegment, null, rrParentRect, vResItem,
				nBaseLineY, bInnerRes);
		}

		boolean isHTMLString() {
			return vTextSegment != null && vTextSegment.isHTMLString();
		}

		boolean isName() {
			return reParentElement != null
				&& reParentElement.getType() == 256;
		}

		boolean isMessage() {
			return reParentElement != null
				&& reParentElement.getType() == 1073741824;
		}

		boolean isInnerRes() {
			return bInnerRes;
		}

		/**
		 * Maps each coordinate to a * v + offset, using b1 for x and b2 for y. Width and height
		 * are only multiplied by a. For example, a = 2, b1 = 10 and x = 5 gives x = 20. Integer
		 * rectangles are truncated toward zero.
		 */
		void scaleShape(double a, float b1, float b2) {
			nBaseLineY = (int) (a * nBaseLineY + b2);
			if (shActive instanceof Rectangle2D.Double) {
				Rectangle2D.Double rc = (Rectangle2D.Double) shActive;
				rc.height *= a;
				rc.width *= a;
				rc.x = a * rc.x + b1;
				rc.y = a * rc.y + b2;
			} else if (shActive instanceof Rectangle2D.Float) {
				Rectangle2D.Float rc = (Rectangle2D.Float) shActive;
				rc.height *= (float) a;
				rc.width *= (float) a;
				rc.x = (float) (a * rc.x) + b1;
				rc.y = (float) (a * rc.y) + b2;
			} else if (shActive instanceof Rectangle) {
				Rectangle rc = (Rectangle) shActive;
				rc.height = (int) (a * rc.height);
				rc.width = (int) (a * rc.width);
				rc.x = (int) (a * rc.x + b1);
				rc.y = (int) (a * rc.y + b2);
			} else {
				System.out.println(
					"ActiveShape.scaleShape: unexpected shape: "
						+ shActive);
			}
		}

		int getType() {
			return nType;
		}

		int getType2() {
			return isName() ? 256 : nType;
		}

		Shape getShape() {
			return shActive;
		}

		int getBaseLineY() {
			return nBaseLineY;
		}

		V2CResItem getResItem() {
			return vResItem;
		}

		/**
		 * -1 when the shape has no response item.
		 */
		int getResIndex() {
			return vResItem != null ? vResItem.getResIndex() : -1;
		}

		V2CTextSegment getTextSegment() {
			return vTextSegment;
		}

		int getStartIndex() {
			return nStartIndex;
		}

		int getEndIndex() {
			return nEndIndex;
		}

		void setIndices(int nStartIndex, int nEndIndex) {
			this.nStartIndex = nStartIndex;
			this.nEndIndex = nEndIndex;
		}

		/**
		 * The text segment is compared by identity and nEndIndex is not compared. atsOther must
		 * not be null.
		 */
		boolean equalsTo(ActiveShape atsOther) {
			return shActive != null && shActive.equals(atsOther.shActive)
				&& vTextSegment == atsOther.vTextSegment
				&& nStartIndex == atsOther.nStartIndex;
		}

		V2CResRect getResRect() {
			return rrParentRect;
		}

		V2CTextSegment getParentElement() {
			return reParentElement;
		}
	}

	/**
	 * Searches from the end, so the shape added last wins. getType2 reports name shapes as 256.
	 */
	ActiveShape findActiveShape(int resIndex, int type) {
		synchronized (alShapes) {
			for (int i = alShapes.size() - 1; i >= 0; --i) {
				ActiveShape shape = (ActiveShape) alShapes.get(i);
				if (shape.getType2() == type && shape.getResIndex() == resIndex) {
					return shape;
				}
			}
		}
		return null;
	}

	class PopupListener extends MouseInputAdapter {
		boolean bDragged;
		Point pPressed;
		boolean bPressedOnText;
		boolean bPressedOnSelText;
		MouseEvent mePressed;
		boolean bAutoScrollStopped;
		boolean bTryRequestFocus;
		boolean bShiftInHover;
		int nC;

		public void mouseDragged(MouseEvent e) {
			// A drag only counts once the pointer moves more than 5 px from the press point.
			// Without a press point, any drag counts.
			if (!bDragged) {
				if (pPressed != null) {
					if (pPressed.distance(e.getPoint()) > 5.0)
						bDragged = true;
				} else
					bDragged = true;
			}
			closeChildPopups(false);

			if (bDragScrolling) {
				int iYDS1 = e.getY();
				// A positive difference means the pointer moved up since the last event. The base
				// point moves each time, so the scroll is incremental.
				int iYDiff = iYDS0 - iYDS1;
				iYDS0 = iYDS1;
				verticalScrollByPixel(iYDiff);
				return;
			}

			if (getGestureMap().mouseDragged(e)) {
				return;
			}

			if (bPressedOnSelText || vlClickedThumbnail != null) {
				if (mePressed == null) {
					return;
				}
				// Export starts after more than 10 px on either axis. mePressed is cleared so that
				// export happens only once per press.
				if (Math.abs(e.getX() - mePressed.getX()) > 10
					|| Math.abs(e.getY() - mePressed.getY()) > 10) {
					exportDrag();
					mePressed = null;
				}
				return;
			}

			if (!bPressedOnText) {
				return;
			}
			normalTextClicked(e);
			if (bSelDragged) {
				// autoscroll when dragging above or below the drawing area
				Rectangle rc = getRealDrawingRect();
				int x = e.getX();
				int y = e.getY();
				int x0 = rc.x;
				int y0 = rc.y;
				int bDirection = 0;
				// Auto-scroll runs only while the pointer is above or below the drawing area
				// within its horizontal span. Anywhere else it stops.
				if (x >= x0 && x <= x0 + rc.width) {
					if (y < y0) {
						bDirection = -1;
					} else if (y > y0 + rc.height) {
						bDirection = 1;
					}
				}
				if (bDirection != 0) {
					V2CAbstractThreadPanel.this.bDragAutoScrollDirection = bDirection > 0;
					V2CAbstractThreadPanel.this.startDragAutoScrollTimer();
				} else {
					V2CAbstractThreadPanel.this.stopDragAutoScrollTimer();
				}
			}
		}

		private void exportDrag() {
			final int nAction;
			TransferHandler handler = getTransferHandler();
			// Selected text is copied and thumbnails are moved. A handler is installed only when
			// the current one is of a different type.
			if (bPressedOnSelText) {
				if (!(handler instanceof V2CSelTextTransferHandler)) {
					handler = new V2CSelTextTransferHandler();
					setTransferHandler(handler);
				}
				nAction = TransferHandler.COPY;
			} else if (vlClickedThumbnail != null) {
				if (!(handler instanceof V2CImageFileTransferHandler)) {
					handler = new V2CImageFileTransferHandler();
					setTransferHandler(handler);
				}
				nAction = TransferHandler.MOVE;
			} else {
				return;
			}

			handler.exportAsDrag(V2CAbstractThreadPanel.this, mePressed,
				nAction);
		}

		public void mousePressed(MouseEvent e) {
			if (!V2CPopupListener.isDefined(e)) {
				return;
			}
			mePressed = null;
			V2CGestureMap vgm = getGestureMap();
			int mouseButton = e.getButton();
			// Remembers whether this press interrupted auto-scrolling, because the code below
			// changes bAutoScrolling.
			bAutoScrollStopped = bAutoScrolling;
			if (bAutoScrolling) {
				// The middle button switches fixed-speed scrolling instead of stopping it. When
				// fixed speed is switched off, the origin is reset to the pointer.
				if (mouseButton == MouseEvent.BUTTON2) {
					bFixASSpeed = !bFixASSpeed;
					if (!bFixASSpeed) {
						nXScrollOrigin = e.getX();
						nYScrollOrigin -= nYScroll + nYSpeedOffset * lineHeight - e.getY();
					}
					nYSpeedOffset = 0;
					forceRepaint();
				} else {
					stopAutoScroll(false);
				}
			}
			closeImagePopup();
			bDragged = false;
			bSelDragged = false;
			bDragScrolling = false;
			bTryRequestFocus = false;

			Point p = e.getPoint();
			pPressed = p;

			bPressedOnSelText = false;

			ResCheckBox checkClicked = null;
			boolean bSingleClick = V2CSwingUtil.isSimpleClick(e);
			vlClickedThumbnail = null;

			bDrawBottomBar = bDrawTopBar = false;

			V2CResItem ri = getResItemAt(p.y);
			if (ri != null) {
				int ix = ri.getResIndex();
				// Only indices below the response count become selected.
				if (ix < vtrThreadRes.getNRes()) {
					if (ix != iSelectedResIndex) {
						iSelectedResIndex = ix;
						if (bShowSelRes) {
							forceRepaint();
						}
					}
				}
			}

			// Check boxes are tested before the selection logic, so a check box click leaves the
			// selection intact.
			if (bSingleClick) {
				if (alResCheckBoxes != null) {
					for (int i = alResCheckBoxes.size() - 1; i >= 0; --i) {
						ResCheckBox rcbx = (ResCheckBox) alResCheckBoxes
							.get(i);
						if (rcbx.rBox.contains(p)) {
							checkClicked = rcbx;
							break;
						}
					}
				}

				if (checkClicked != null) {
					toggleCheckThisRes(checkClicked.iRes);
					return;
				}
			}

			// don't clear selection if left drag (selection)
			if (!V2CGestureMap.isInGesture()
				&& e.getClickCount() == 1 && bSelectionActive) {
				if (alSelRects != null) {
					for (int i = alSelRects.size() - 1; i >= 0; --i) {
						HighlightSegment hs = (HighlightSegment) alSelRects
							.get(i);
						if (hs.contains(p)) {
							bPressedOnSelText = true;
							break;
						}
					}
				}

				// A single press on selected text keeps the selection and prepares a drag export.
				if (bPressedOnSelText) {
					if (bSingleClick) {
						mePressed = e;
						return; // >>>> EXIT <<<<
					}
				} else if (mouseButton != MouseEvent.BUTTON3 && (!V2CApp.isMacintosh() || !e.isControlDown())) {
					clearSelectionInfo(true);
				}
			}

			if (bSingleClick) {
				/*
				 * Image popup
				 * (only if thumbnail and clicked on it)
				 */
				calcClickPosition(e, false, false, false);
				for (int i = 0; i < alShapes.size(); i++) {
					ActiveShape as = (ActiveShape) alShapes
						.get(i);
					// Shapes of type 16 are assumed to hold a V2CThumbnailImageTextSegment. The
					// loop stops at the first thumbnail containing the point, even if it has no
					// link.
					if (as.getType() == 16) {
						Shape shape = as.getShape();
						if (shape != null) {
							if (shape.contains(p)) {
								V2CLink vl = ((V2CThumbnailImageTextSegment) as
									.getTextSegment()).getLink(false);
								if (vl != null) {
									vlClickedThumbnail = vl;
									mePressed = e;
									return; // >>>> EXIT <<<<
								}
								break;
							}
						}
					}
				}
			}

			// While a popup menu is showing, the press is not passed to gesture handling or focus
			// logic.
			if (bPopupMenuShowing) {
				return; // >>>> EXIT <<<<
			}

			boolean bGesturePopup = vgm.mousePressed(e, isGestureOK(e.getPoint()));
			if (!V2CGestureMap.isInGesture()) {
				bTryRequestFocus = true;
				// Popup panels never take focus. Other panels always request focus on the Mac, and
				// elsewhere only when they do not already own it.
				if (!bPopup) {
					if (V2CApp.isMacintosh() || !isFocusOwner())
						requestFocus();
				}
			}
			if (bGesturePopup) {
				showPopup(e);
				return; // >>>> EXIT <<<<
			}

			showStatusIfNotShown();

			if (nMode == 0 && mouseButton == MouseEvent.BUTTON1) {
				if (V2CSwingUtil.isControlMetaDown(e)) {
					iYDS0 = p.y;
					bDragScrolling = true;
					setCursor(Cursor
						.getPredefinedCursor(Cursor.MOVE_CURSOR));
				} else {
					bPressedOnText = normalTextClicked(e);
				}
			}
		}


    public void mouseReleased(MouseEvent e) {
      if (!V2CPopupListener.isDefined(e)) return;

      // Drag auto-scroll and drag-scroll cursor state are reset first, so they end even when a
      // later step returns early.
      stopDragAutoScrollTimer();
      if (bDragScrolling) {
        bDragScrolling = false;
        setCursor(null);
      }

      boolean bTextSelection = V2CGestureMap.isInGesture();

      if (!bTextSelection && !bTryRequestFocus && !bPopup &&
              (V2CApp.isMacintosh() || !isFocusOwner())) {
        requestFocus();
      }

      if (bPressedOnText) {

        bPressedOnText = false;
        if (!bAutoScrollStopped && !bTextSelection && !bPressedOnSelText) {
          normalTextClicked(e);
        }
      }

      // The gesture map always sees the release, even when a popup menu or a stopped auto-scroll
      // makes this method return next.
      boolean bGestureDone = getGestureMap().mouseReleased(e);

      // A release that closed a popup menu or stopped auto-scroll is consumed and triggers no
      // click action.
      if (bPopupMenuShowing || bAutoScrollStopped) return;

      if (bGestureDone) {
        showPopup(e);
        return;
      }

      if (bTextSelection) {
          // gesture
        return;
      }

      if (checkMousePressInOtherMode(e, bDragged)) return;

      if (bDragged || (e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) {
        return;
      }

      int iButton = e.getButton();

      Point pt = e.getPoint();
      if (iButton == MouseEvent.BUTTON1) {

        if (bPressedOnSelText && selectedTextPopup(e)) return;

        for (int i=0; i<alShapes.size(); i++) {
          ActiveShape as = (ActiveShape) alShapes.get(i);
          int iType = as.getType2();
          // only shape types that react to a click
          if ((iType & 0x210b2dbb) == 0) continue;
          // Time shapes are clickable only in the Twitter view.
          if (iType == 1024 && !bTwitter) continue;

          Shape shp = as.getShape();
          if (shp == null || !shp.contains(pt)) continue;

          switch (iType) {
            case 128:
            case 256:
              nameClicked(as, e);
              break;
            case 32:
              resNumClicked(as, e, iButton);
              break;
            case 2:
              resLinkClicked(as);
              break;
            case 8:
              linkClicked(as, e, iButton);
              break;
            case 16:
              thumbnailClicked(as, e);
              break;
            case 2048:
              stockClicked(as, e);
              break;
            case 8192:
              idClicked(as, e);
              break;
            case 1024:
              timeClicked(as, e);
              break;
            case 65536:
              profileClicked(as, e);
              break;
            case 131072:
              miscClicked(as, e, iButton);
              break;
            case 536870912:
              avatarClicked(as, e);
              break;
            case 16777216:
              snsProfileImageClicked(as, e);
              break;
            default:
              break;
          }
          // Only the first shape containing the point is handled, even when its type has no case.
          return;
        }

      } else if (iButton == MouseEvent.BUTTON2) {

        for (int i=0; i<alShapes.size(); i++) {
          ActiveShape as = (ActiveShape) alShapes.get(i);
          int iType = as.getType2();

          Shape shp = as.getShape();
          if (shp == null || !shp.contains(pt)) continue;

          switch (iType) {
            case 32:
              resNumClicked(as, e, iButton);
              return;
            case 16777216:
              snsProfileImageClicked(as, e);
              return;
            case 128:
            case 256:
              // For these types a false result lets the search go on to later shapes, and then to
              // auto-scroll.
              if (nameClicked(as, e)) return;
              break;
            case 8192:
              if (idClicked(as, e)) return;
              break;
            case 131072:
              if (miscClicked(as, e, iButton)) return;
              break;
            case 8:
              linkClicked(as, e, iButton);
              return;
            case 16:
              thumbnailClicked(as, e);
              return;
          }
        }

        // If no shape consumed the middle click, it starts auto-scroll at the pointer.
        if (bAutoScrollStopped) return;

        startAutoScroll();
        setAutoScrollParameters(e);
      }
    }

    void setAutoScrollParameters(MouseEvent e) {
      // With a fixed speed, nYScroll keeps its earlier value and only the origin is taken from
      // this event.
      if (!bFixASSpeed) nYScroll = e.getY();
      // A negative origin means none is set yet. It is set only once per auto-scroll, and the
      // timing and fractional remainder are reset with it.
      if (nYScrollOrigin < 0) {
        nXScrollOrigin = e.getX();
        nYScrollOrigin = nYScroll;
        lLastAutoScrollTime = System.currentTimeMillis();
        fAutoScrollRemainder = 0;
        forceRepaint();
      }
    }

    public void mouseMoved(MouseEvent e) {
      ActiveShape as;

      Point pt = e.getPoint();

      // graph mode
      if (nMode == 1) {
        // Graph mode handles only its own cursor; shapes, popups and bars are skipped.
        if (checkImageOwner()) forceRepaint();
        if (!bPopupMenuShowing) {
          vtgThreadGraph.updateGraphCursor(pt);
        }
        return;
      }

      ArrayList alShapes0 = alShapes;

      // A close-on-exit child popup is closed once the pointer leaves the shape it was opened
      // from. The Twitter palette is closed on any move.
      if (hasChild() && vppChild.isCloseOnExit()) {

        if (vppChild instanceof V2CTwitterNaviPalette) {
          closeChildPopups(true);
        } else {

          Shape shape = null;

          if (nMode == 0) {
            if (asPopupWindow != null) {
              shape = asPopupWindow.getShape();
            }
          } else if (nMode == 2) {
            shape = vThreadGallery.getPopupShape();
          }

          if (shape != null) {
            bPointerInsidePopupShape = shape.contains(pt);
            if (!bPointerInsidePopupShape) {
              V2CPopupPanel vppTop = getTopPopup();
              if (vppTop == null || vppTop.isCloseOnExit()) {
                closeChildPopups(true);
              }
            }
          }
        }
      }

      if (bAutoScrolling) {
        setAutoScrollParameters(e);
        // During auto-scroll, hover handling continues only while scrolling is paused.
        if (!bASPausing) return;
      }

      if (bPopupMenuShowing) {
        stopPopupTimer(false);
        return;
      }

      // In an unfocused window, hover popups are suppressed unless they are allowed when inactive
      // and not suppressed without focus.
      if (!bPopup && (!bPopupWhenInactive || bSuppressPopupWithoutFocus)) {
        Container c = getTopLevelAncestor();
        if (c instanceof Window && !((Window) c).isFocused()) {
          stopPopupTimer(false);
          return;
        }
      }

      if (popupTwitterPalette(e, pt)) return;

      if (!hasChild()) {

        if (nMode == 0) {

          if (asPopupWindow != null) {

            // While the pointer stays in the shape that armed the popup, only the latest event is
            // recorded for it.
            if (asPopupWindow.getShape().contains(pt)) {

              meLastMouseEvent = e;
              return;
            } else {
              stopPopupTimer(false);
              asPopupWindow = null;

            }
          }

          if (!bAutoScrolling) {

            Rectangle rl = getDrawingRect();

            int iY = pt.y;
            // The bar zones are in unscaled coordinates, so the pointer Y is divided by the scale.
            if (nScale != 0) iY = (int) (iY/dScale);

            // Shift pressed inside a bar zone keeps the auto-shown bars hidden until the pointer
            // leaves both zones.
            if (bShiftInHover) {
              if ((nTopBarHeight0 > 0 && nTopBarHeight == 0 && iY <= rl.y + nTopBarHeight0) ||
                  (nBottomBarHeight0 > 0 && nBottomBarHeight == 0 && iY >= rl.y + rl.height - nBottomBarHeight0)) {

              } else bShiftInHover = false;

            } else if (e.isShiftDown()) {
              if ((nTopBarHeight0 > 0 && nTopBarHeight == 0 && iY <= rl.y + nTopBarHeight0) ||
                  (nBottomBarHeight0 > 0 && nBottomBarHeight == 0 && iY >= rl.y + rl.height - nBottomBarHeight0)) {
                bShiftInHover = true;
              }
            }

            // A bar with a configured height but no current height is shown only while the pointer
            // is within that height of the edge.
            if (nTopBarHeight0 > 0 && nTopBarHeight == 0) {
              boolean b = iY <= rl.y + nTopBarHeight0;

              if (bDrawTopBar) {
                if (!b || bShiftInHover) {
                  bDrawTopBar = false;
                  forceRepaint();
                }
              } else if (b && !bShiftInHover) {
                bDrawTopBar = true;
                forceRepaint();
              }
            }

            if (nBottomBarHeight0 > 0 && nBottomBarHeight == 0) {
              boolean b = iY >= rl.y + rl.height - nBottomBarHeight0;
              if (bDrawBottomBar) {
                if (!b || bShiftInHover) {
                  bDrawBottomBar = false;
                  forceRepaint();
                }
              } else if (b && !bShiftInHover) {
                bDrawBottomBar = true;
                forceRepaint();
              }
            }
          }

          meLastMouseEvent = null;

          // Hovering over selected text suppresses shape popups.
          if (bSelectionActive && alSelRects != null) {

            for (int i=0; i<alSelRects.size(); i++) {
              HighlightSegment hl = (HighlightSegment) alSelRects.get(i);
              if (hl.contains(pt)) {
                return;
              }
            }
          }

          for (int i=0; i<alShapes0.size(); i++) {

            as = (ActiveShape) alShapes0.get(i);

            Shape shp = as.getShape();
            if (shp.contains(pt)) {

              // The popup timer is armed only when bPointerOutOfPopupShape is set. It is set
              // whenever the pointer is over no shape.
              if (bPointerOutOfPopupShape) {

                asPopupWindow = as;
                meLastMouseEvent = e;

                int type = as.getType2();

                // While Shift is held, only the listed shape types start the popup timer.
                if (!e.isShiftDown() || type == 16 || type == 8
                     || type == 65536 || type == 128
                     || type == 256 || type == 8192
                     || type == 131072
                     || type == 16777216) {
                  startPopupTimer();
                }
              }

              return;
            }
          }

          bPointerOutOfPopupShape = true;

        } else if (nMode == 2) {

          Shape shape = vThreadGallery.getPopupShape();
          if (shape != null) {
            if (shape.contains(pt.x, pt.y)) {

              meLastMouseEvent = e;
              return;
            } else {
              stopPopupTimer(false);

              vThreadGallery.clearPopupRect();
            }
          }

          if (vThreadGallery.entryExistsAt(pt, e.isShiftDown())) {
            meLastMouseEvent = e;
            startPopupTimer();
          }
        }
      }
    }

    public void mouseEntered(MouseEvent e) {
      bPointerInside = true;
      V2CPopupLabel.hideAll();
    }

    public void mouseExited(MouseEvent e) {
      bPointerInside = false;

      if (nMode == 1) {
        // Leaving the graph moves its cursor to the origin.
        Point pt = new Point(0, 0);
        vtgThreadGraph.updateGraphCursor(pt);
        return;
      }

      if (hasChild()) {

      } else {

        if (vtpParent != null) {
          Point pt = e.getPoint();
          // The parent compares screen coordinates to decide which popups in the tree stay open.
          pt = convertPointToScreenX(pt, e.getComponent());
          vtpParent.checkPopupTree(pt);
        }
      }

      stopPopupTimer(false);

      // Auto-shown bars are hidden when the pointer leaves the panel.
      if (bDrawTopBar) {
        bDrawTopBar = false;
        forceRepaint();
      }
      if (bDrawBottomBar) {
        bDrawBottomBar = false;
        forceRepaint();
      }

      bShiftInHover = false;
    }
	}

	void showStatusIfNotShown() {
	}

	/**
	 * One timer is shared by all panels. The listener is moved to the most recent panel, so only
	 * that panel receives the timeout.
	 */
	static void startNumKeyPopupTimer(V2CAbstractThreadPanel atpThis) {
		if (tNumKeyPopupTimer == null) {
			tNumKeyPopupTimer = new Timer(
				750, atpThis);
		} else {
			if (tNumKeyPopupTimer.isRunning()) {
				tNumKeyPopupTimer.stop();
			}
			if (atpNumKeyPopupTimerOwner != null) {
				tNumKeyPopupTimer.removeActionListener(atpNumKeyPopupTimerOwner);
			}
			tNumKeyPopupTimer.addActionListener(atpThis);
		}
		atpNumKeyPopupTimerOwner = atpThis;
		tNumKeyPopupTimer.start();
	}

	static void stopNumKeyPopupTimer(
		V2CAbstractThreadPanel atpThis, boolean bRemove) {
		if (tNumKeyPopupTimer != null) {
			// Only the panel that currently owns the timer may stop it. Calls from any other panel
			// are ignored.
			if (atpThis != atpNumKeyPopupTimerOwner) {
				return;
			}
			if (tNumKeyPopupTimer.isRunning()) {
				tNumKeyPopupTimer.stop();
			}
			if (bRemove) {
				tNumKeyPopupTimer.removeActionListener(atpThis);
				atpNumKeyPopupTimerOwner = null;
			}
		}
	}

  private class HighlightSegment {
    float iRX, iRY, nRWidth, nRHeight, iBY;
    V2CTextSegment vTS;
    V2CTextSegment vTSP;
    V2CResItem vRI;
    boolean bMES;
    String sTXT;
    boolean bSCH;
    boolean bFLT;

    HighlightSegment(float iX, float iY, float nWidth, float nHeight, int iYBase,
                     V2CTextSegment vts, V2CTextSegment vtsp, V2CResItem vri, boolean bmes,
                     String sTxt, boolean bSch, boolean bFlt) {
      // Geometry is kept in unscaled coordinates. When scaling is on, offsets from the insets are
      // divided by dScale. For example, with dScale 2 and iInsLeft 10, iX 50 is stored as
      // (50-10)/2+10 = 30.
      if (nScale == 0) {
        iRX = iX;
        iRY = iY;
        nRWidth = nWidth;
        nRHeight = nHeight;
        iBY = iYBase;
      } else {
        float ss = (float) dScale;
        iRX = (iX - iInsLeft)/ss + iInsLeft;
        iRY = (iY - iInsTop)/ss + iInsTop;
        nRWidth = nWidth/ss;
        nRHeight = nHeight/ss;
        // The baseline is truncated to an int here, while the rectangle values stay float.
        iBY = (int) ((iYBase - iInsTop)/ss + iInsTop);
      }
      vTS = vts;
      vTSP = vtsp;
      vRI = vri;
      bMES = bmes;
      sTXT = sTxt;
      bSCH = bSch;
      bFLT = bFlt;
    }

    void draw(Graphics2D d) {
      boolean isImage;

      isImage = vTS instanceof V2CThumbnailImageTextSegment
          || vTS instanceof V2CImageTextSegment
          || vTS instanceof V2CInlineMsgImgTextSegment;

      Color c;
      // Filter highlights are never drawn over images. Otherwise the colour priority is image,
      // then search, then plain selection.
      if (bFLT) {
        if (isImage) return;
        c = cFilterColor;
      } else if (isImage) {
        c = cSelectedImageColor;
      } else if (bSCH) {
        c = cSearchColor;
      } else {
        c = cSelectionColor;
      }

      d.setColor(c);
      // The float geometry is truncated, so one pixel is added to keep the far edge covered.
      d.fillRect((int) iRX, (int) iRY, (int) nRWidth + 1, (int) nRHeight + 1);
      if (sTXT != null && sTXT.length() > 0) {
        d.setColor(cSelectedTextColor);
        V2CSSFont f[] = getTextFont(d, vTS, vTSP, vRI, bMES);
        // The unscaled path draws from a char array at integer positions. The scaled path keeps
        // float positions.
        if (nScale == 0) {
          V2CFont.drawString(d, f, 0, sTXT.toCharArray(), 0, sTXT.length(), 0, (int) iRX, (int) iBY);
        } else {
          V2CFont.drawString(d, f, 0, sTXT, 0, sTXT.length(), iRX, iBY);
        }
      }
    }

    boolean contains(Point pt) {
      if (pt == null) return false;

      int px = pt.x;
      int py = pt.y;
      // The point is in panel pixels, so the stored rectangle is multiplied back by dScale before
      // comparing.
      float ss = (float) dScale;
      return (px >= (int) (iRX*ss) && px < (int) ((iRX + nRWidth)*ss) && py >= (int) (iRY*ss) && py < (int) ((iRY + nRHeight)*ss));
    }
  }


    //
    // Class to store mouse-related position
    //

    class ClickPosition implements Comparable,Cloneable {

	ClickPosition(int iRes) {
	    this(iRes,0);
	}

	ClickPosition(int iRes,int iChar) {
	    this.iRes=iRes;
	    V2CResItem vreItem=getGenResItem(iRes);
	    if(vreItem!=null){
		V2CResStyle rsStyle=getResStyle(vreItem);
		this.rsStyle=rsStyle;
		// A negative iChar means the end of the whole res string. If the res is not found, it is
		// clamped to 0 below.
		if(iChar<0)iChar=
		   rsStyle.getStringLength(vreItem,vtiThreadItem);
	    }
	    this.iChar=iChar>=0?iChar:0;
	}

	ClickPosition(V2CResRect rrParent,V2CTextSegment vTextSegment,
		      int iRes,int iChar,boolean bRight) {
	    this.rrParent=rrParent;
	    this.iRes=iRes;
	    this.bRight=bRight;
	    int iRootIndex=-1;
	    // 1073741823 marks the footer instead of a res
	    if(iRes!=1073741823){
		V2CResItem vreItem=getGenResItem(iRes);
		if(vreItem!=null){
		    iRootIndex=rrParent.getRoot().
			getCharIndex(vreItem,vTextSegment,vtiThreadItem);
		    rsStyle=getResStyle(vreItem);
		    // A negative iChar means the end of this segment's text. If the segment yields no
		    // text, it stays negative.
		    if(iChar<0){
			CharSequence csString=vTextSegment.
			    getTextToDraw(vreItem,vtiThreadItem);
			if(csString!=null){
			    iChar=csString.length();
			}
		    }
		}
	    }
	    else{
		iRootIndex=rrParent.getRoot().
		    getCharIndex(null,vTextSegment,vtiThreadItem);
		rsStyle=vThreadStyle.getFooterStyle(bPopup);
		if(iChar<0){
		    CharSequence csString=vTextSegment.
			getTextToDraw(null,vtiThreadItem);
		    if(csString!=null){
			iChar=csString.length();
		    }
		}
	    }
	    // The stored index is relative to the root, not the segment: a root index of 40 and a
	    // segment offset of 5 give 45. A negative root index counts as 0.
	    this.iChar=(iRootIndex>=0?iRootIndex:0)+iChar;
	}

	int getMessageCharIndex() {
	    V2CResItem vreItem=getGenResItem(iRes);
	    if(vreItem==null)return -1;
	    // Falls back to a style lookup when no style was kept at construction.
	    V2CResStyle rsStyle=this.rsStyle;
	    if(rsStyle==null){
		rsStyle=getResStyle(vreItem);
	    }
	    int iMessageCharIndex=
		rsStyle.getMessageCharIndex(vreItem,vtiThreadItem);
	    // Returns -1 when the style has no message index for this res.
	    if(iMessageCharIndex<0)return -1;
	    int iCharIndex=iChar;
	    // Positions at or before the start of the message map to 0, and later ones are capped at
	    // the message length. For example, a start of 10, iChar 25 and length 8 give 8.
	    if(iCharIndex<=iMessageCharIndex)return 0;
	    iCharIndex-=iMessageCharIndex;
	    int iMessageLength=vreItem.length();
	    return iCharIndex<iMessageLength?iCharIndex:iMessageLength;
	}

	int compareTo(ClickPosition val2) {
	    int iDiff=iRes-val2.iRes;
	    if(iDiff!=0)
		return getShowFromNewest()?-iDiff:iDiff;
	    return iChar-val2.iChar;
	}

	public int compareTo(Object objVal2) {
	    return compareTo((ClickPosition)objVal2);
	}

	public Object clone() throws CloneNotSupportedException {
	    return super.clone();
	}

	V2CResStyle rsStyle;
	V2CResRect rrParent;
	int iRes,iChar;
	boolean bRight;
    }


    //
    // Class to restore view position.
    //

    static class ViewPosition {
	int iRes,iResOffset;
	boolean bBottom;

	ViewPosition() {
	    iRes=-1;
	}

	ViewPosition(int iRes,int iResOffset) {
	    setPosition(iRes,iResOffset);
	}

	ViewPosition(int iRes,int iResOffset,boolean bBottom) {
	    setPosition(iRes,iResOffset,bBottom);
	}

	ViewPosition(ViewPosition vposSrc) {
	    setPosition(vposSrc.iRes,vposSrc.iResOffset);
	}

	void setPosition(int iRes,int iResOffset) {
	    setPosition(iRes,iResOffset,false);
	}

	void setPosition(int iRes,int iResOffset,boolean bBottom) {
	    this.iRes=iRes;
	    this.iResOffset=iResOffset;
	    this.bBottom=bBottom;
	}

	void setPosition(ViewPosition vposSrc) {
	    setPosition(vposSrc.iRes,vposSrc.iResOffset,vposSrc.bBottom);
	}

	/**
	 * An iRes of -1 marks an undefined position. clear() leaves iResOffset as it is.
	 */
	boolean isDefined() {
	    return iRes>=0;
	}

	void clear() {
	    iRes=-1;
	}

	@Override
	public String toString() {
	    StringBuffer sbufRet=new StringBuffer();
	    // The res number is printed one-based.
	    sbufRet.append("VewPosition: (").append(iRes+1).append(",").
		append(iResOffset).append(")");
	    return sbufRet.toString();
	}
    }
}
