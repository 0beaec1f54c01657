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

/**
 * Abstract base for a thread panel. Most configuration, scratch buffers and timers are static, so
 * they are shared by every panel instance, including popups.
 */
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
	static boolean bExpandGetDelPMItems;

	static BufferedImage imgFavoritedMark;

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
	V2CPopupPanel vppChild;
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
	ActiveShape asPopupWindow;

	Point pPopupMenu;
	ActiveShape asPopupMenu;
	ResCheckBox rcbPopupMenu;
	ResNote rnPopupMenu;

	/**
	 * 最後に発生したマウスイベント。
	 */
	MouseEvent meLastMouseEvent;

	boolean bSuppressCloseChildPopups;
	int nPopupType;

	MouseInputAdapter mlMouseListener;
	boolean bPopupMenuShowing;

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
	final ArrayList alShapes = new ArrayList();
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
	int nDisplayIndex;
	volatile int nMaxCalculatedRes;
	boolean bDisplayAll;

	Timer vRelTimeUpdateTimer, tDragAutoScrollTimer;
	boolean bDragAutoScrollDirection, bAutoScrolling, bFixASSpeed, bASPausing;
	int nXScrollOrigin, nYScrollOrigin, nYScroll, nYSpeedOffset;
	boolean bDragScrolling;
	int iYDS0;
	boolean bSmoothScrolling;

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

	boolean bSelectionActive;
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
	int nBoxRightEdge;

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
}
