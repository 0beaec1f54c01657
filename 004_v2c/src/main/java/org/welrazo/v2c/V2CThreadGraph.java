/*
 * Renders a thread's post history as a chart of entry number against post time, with an optional
 * speed curve, reference circles, cap stars and selection dots, and tracks an interactive cursor
 * over it. Display options and colors live in static fields shared by every instance; the static
 * initializer loads them from the user properties and saveStates and saveColor write them back.
 * drawGraph does the full paint and fills the per-entry time and x-pixel arrays, scales and plot
 * bounds that the cursor methods, popup lookup and wheel stepping read afterwards, so those depend
 * on a completed drawGraph. The cursor is drawn straight onto the panel and erased by copying back
 * from the panel's image buffer. Saving to PNG redraws the chart into an offscreen image on the
 * event thread and writes the file from a worker thread.
 */
package org.welrazo.v2c;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.swing.CellRendererPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class V2CThreadGraph {

    /**
     * Text anchor codes for drawString; NORTH, EAST, SOUTHEAST, WEST and NORTHWEST shift the text,
     * and the others leave the point as the left end of the baseline.
     */
    final static int ANCHOR_NORTH = 11;
    final static int ANCHOR_NORTHEAST = 12;
    final static int ANCHOR_EAST = 13;
    final static int ANCHOR_SOUTHEAST = 14;
    final static int ANCHOR_SOUTH = 15;
    final static int ANCHOR_SOUTHWEST = 16;
    final static int ANCHOR_WEST = 17;
    final static int ANCHOR_NORTHWEST = 18;

    final static String sKeyPrefix = "ThreadGraph.";

    private final static String
			sCondKey = "ThreadGraph.Cond",
			sGraphNewMarkColorKey0 = "ThreadView.GraphNewMarkColor",
			sGraphCursorColorKey0 = "ThreadView.GraphCursorColor";

    private final static String
			sNumRefResMarkersKey = "ThreadGraph.NumRefResMarkers",
			sNumRefResNumbersKey = "ThreadGraph.NumRefResNumbers";

    private final static String
			sDrawCapMarkersKey = "ThreadGraph.DrawCapMarkers",
			sDrawThreadInfoKey = "ThreadGraph.DrawThreadInfo",
			sDrawSpeedKey = "ThreadGraph.DrawSpeed";

    private final static String
			sHighRenderingQualityKey = "ThreadGraph.HighRenderingQuality";

    private final static String sNoSelection = "選択なし";

    /**
     * Dashed grid stroke, 1 pixel wide with 4-pixel dashes and gaps, used for the entry-number and
     * time grid lines.
     */
    static BasicStroke bsGraphGrid = new BasicStroke(
			1.0f,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
			10.0f,
			new float[]{4.0f},
			0.0f);

    /**
     * Cursor and axis label formats; the static initializer sets every one of them to the
     * write-preview time zone, so all labels share one zone.
     */
    static SimpleDateFormat
			dfTRes1 = new SimpleDateFormat("HH:mm"),
			dfTRes1s = new SimpleDateFormat("HH:mm:ss"),
			dfTRes1sw = new SimpleDateFormat("HH:mm:ss (E)", Locale.JAPANESE),
			dfTRes1p = new SimpleDateFormat("HH:mm (E)", Locale.JAPANESE),
			dfTRes2 = new SimpleDateFormat("yy/MM/dd"),
			dfTRes3 = new SimpleDateFormat("yyyy/MM");

    /**
     * Candidate time-axis steps in seconds, one row per scale: seconds, minutes, 12 down to 1
     * hours, 15 down to 1 days, half a year down to a 30.4375-day month, and 5 down to one
     * 365.25-day year. Within a row the larger steps come first, which drawTimeLabels relies on.
     */
    static int[][] ilTimeTicks = {
			{30, 15, 10, 5, 3, 2, 1},
			{1800, 900, 600, 300, 180, 120, 60},
			{43200, 21600, 10800, 7200, 3600},
			{1296000, 864000, 432000, 259200, 172800, 86400},
			{15778800, 7889400, 5259600, 2629800},
			{157788000, 94672800, 63115200, 31557600}
    };

    /**
     * Star colors for cap names: one for each fixed name group tested in drawMarkers, plus a
     * default for all other caps.
     */
    private static Color
			cDefaultCap = new Color(0x38b0de),
			cHiroyukiCap = new Color(0xff6347),
			cFOXCap = new Color(0x2e8b57),
			cRootCap = new Color(0x40e0d0);

    /**
     * How many most-referenced entries get a circle, and how many of those also get their number
     * printed; drawMarkers lets ties at either cutoff through.
     */
    private static int nRefResMarkers, nRefResNumbers;

    static final int nCapMarkSize = 8;
    private final static int nRefResInTickSize = 5;

    /**
     * Display switches shared by every graph instance, read at class load and changed by the
     * setters and postConfig.
     */
    private static boolean
			bHighRenderingQuality,
			bDrawCapMarkers, bDrawCapNames,
			bDrawThreadInfo, bDrawSpeed,
			bDrawResLabel;

    static final BasicStroke bsCapStar =
			new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND);

    /**
     * Five-point star outline centered on the origin, built once at class load and translated to
     * each cap post when drawn.
     */
    static GeneralPath gpStar;

    private final static int nCursorTickLength = 10;

    private final static BasicStroke bsMarker = new BasicStroke(2.0f);

    static Color
			cBGIn, cBGOut,
			cFrame,
			cGrid,
			cCursor,
			cCursorLetter,
			cLine,
			cNewMark, cReference,
			cSpeed;

    private final static Color cMarker = new Color(0x90ee90);

    V2CThreadPanel vThreadPanel;

    /**
     * Plot area in pixels, rewritten by each drawGraph; a cursor coordinate of -1 means no cursor
     * line on that axis.
     */
    int
			nXGRight, nXGLeft, nYGBottom, nYGTop,
			nXCursor = -1, nYCursor = -1;

    /**
     * Pixels per millisecond on x and pixels per entry on y, from the last drawGraph.
     */
    double dXScale, dYScale;

    /**
     * Post time in milliseconds for each entry, with gaps filled from the previous entry;
     * drawSpeed and the cursor clamp read it.
     */
    long[] llTime;
    /**
     * nlXGArray holds each entry's x pixel; nlRefMarkers holds the entry indices that got a
     * reference circle, sorted ascending, and nlRefMarkerRadius the matching radii.
     */
    int[] nlXGArray, nlRefMarkers;
    short[] nlRefMarkerRadius;

    /**
     * Set when drawGraph reaches its end; until then updateGraphCursor does nothing.
     */
    boolean bGraphDrawn;

    /**
     * Bounds of the cursor's number label and time label, kept so clearGraphCursor repaints
     * exactly those areas; null when nothing is shown.
     */
    Rectangle2D r2dNRes, r2dTRes;

    /**
     * Entry index under the cursor, -1 before any.
     */
    int nGResNum;

    /**
     * bInFrame is whether the mouse is inside the plot area; bWheel is set when the cursor was
     * placed by the wheel or setResNumToGo rather than by the mouse, and it keeps that cursor
     * standing while the mouse is outside.
     */
    boolean bInFrame, bWheel;

    /**
     * Current selection copied from the name ranking panel by requestRedraw; drawMarkers puts a
     * dot on each matching entry.
     */
    String sSelectedCap, sSelectedTrip, sSelectedName, sSelectedID;
    char cSelectedPostDevice;
    int iSelectedBE;
    String sSelectedAux;

    Font fGraphFont, fGraphCursorFont, fMarkerLabelFont;

    private static String[] slOmitHTMLTags;

    static {
	// Fixes formatter zones, reads display options and colors from the user properties, fills any
	// missing color with a built-in default, then builds the star.
	TimeZone tzWritePreview = V2CBBS.tzWritePreview;
	dfTRes1.setTimeZone(tzWritePreview);
	dfTRes1s.setTimeZone(tzWritePreview);
	dfTRes1sw.setTimeZone(tzWritePreview);
	dfTRes1p.setTimeZone(tzWritePreview);
	dfTRes2.setTimeZone(tzWritePreview);
	dfTRes3.setTimeZone(tzWritePreview);
	V2CProperty userProperty = V2CMain.getUserProperty();
	// The two ThreadView color keys are deleted if present; this class takes its colors from the
	// packed ThreadGraph.Cond value instead.
	if (userProperty.containsKey(sGraphNewMarkColorKey0)) {
	    userProperty.remove(sGraphNewMarkColorKey0);
	}
	if (userProperty.containsKey(sGraphCursorColorKey0)) {
	    userProperty.remove(sGraphCursorColorKey0);
	}
	// The marker count defaults to 10, the same value saveStates treats as default and removes.
	nRefResMarkers = userProperty.getInt(sNumRefResMarkersKey, 10);
	nRefResNumbers = userProperty.getInt(sNumRefResNumbersKey);
	bHighRenderingQuality = userProperty.getBoolean(sHighRenderingQualityKey);
	// The key's presence alone turns cap stars on; the value F also turns on cap names, and any
	// other value leaves names off.
	String sDrawCapMarkers = userProperty.get(sDrawCapMarkersKey);
	if (sDrawCapMarkers != null) {
	    bDrawCapMarkers = true;
	    bDrawCapNames = sDrawCapMarkers.equals("F");
	}
	bDrawThreadInfo = userProperty.getBoolean(sDrawThreadInfoKey);
	bDrawSpeed = userProperty.getBoolean(sDrawSpeedKey);
	V2CPackedPropValue packedProp = userProperty.getPackedValue(sCondKey);
	// Each color is stored under one letter in the packed value; a letter with no entry leaves the
	// field null, so the defaults below fill it.
	if (packedProp != null) {
	    cBGOut = packedProp.getColor('B');
	    cCursor = packedProp.getColor('C');
	    cFrame = packedProp.getColor('F');
	    cGrid = packedProp.getColor('G');
	    cBGIn = packedProp.getColor('I');
	    cLine = packedProp.getColor('L');
	    cNewMark = packedProp.getColor('N');
	    cReference = packedProp.getColor('R');
	    cSpeed = packedProp.getColor('S');
	    cCursorLetter = packedProp.getColor('T');
	    bDrawResLabel = packedProp.getBoolean('L');
	}
	if (cBGOut == null) {
	    cBGOut = Color.WHITE;
	}
	if (cCursor == null) {
	    cCursor = new Color(0x2222aa);
	}
	if (cFrame == null) {
	    cFrame = Color.BLACK;
	}
	if (cGrid == null) {
	    cGrid = Color.GRAY;
	}
	if (cBGIn == null) {
	    cBGIn = new Color(.97f, .97f, .97f);
	}
	if (cLine == null) {
	    cLine = Color.RED;
	}
	if (cNewMark == null) {
	    cNewMark = new Color(0x66dd00);
	}
	if (cReference == null) {
	    cReference = Color.GRAY;
	}
	if (cCursorLetter == null) {
	    cCursorLetter = Color.BLUE;
	}
	if (cSpeed == null) {
	    cSpeed = new Color(192, 192, 255);
	}
	// An 8-pixel star, the same size as nCapMarkSize, which sets the cap label offsets.
	gpStar = createStar(8);
	V2CMain.threadGraphLoaded();
	slOmitHTMLTags = new String[]{"b>", "/b>", "font ", "/font>"};
    }

    static void setHighRenderingQuality(boolean bHighRenderingQuality) {
	V2CThreadGraph.bHighRenderingQuality = bHighRenderingQuality;
    }

    static void setDrawCapMarkers(
			boolean bDrawCapMarkers, boolean bDrawCapNames) {
	V2CThreadGraph.bDrawCapMarkers = bDrawCapMarkers;
	V2CThreadGraph.bDrawCapNames = bDrawCapNames;
    }

    static void setDrawThreadInfo(boolean bDrawThreadInfo) {
	V2CThreadGraph.bDrawThreadInfo = bDrawThreadInfo;
    }

    static void setDrawResLabel(boolean bDrawResLabel) {
	V2CThreadGraph.bDrawResLabel = bDrawResLabel;
    }

    static void setDrawSpeed(boolean bDrawSpeed) {
	V2CThreadGraph.bDrawSpeed = bDrawSpeed;
    }

    /**
     * Writes every color into one packed value under ThreadGraph.Cond; the res-label flag is added
     * only when on, so an off flag reads back as absent.
     */
    static void saveColor() {
	V2CPackedPropValue packedProp = new V2CPackedPropValue();
	packedProp.setColor('B', cBGOut);
	packedProp.setColor('C', cCursor);
	packedProp.setColor('F', cFrame);
	packedProp.setColor('G', cGrid);
	packedProp.setColor('I', cBGIn);
	packedProp.setColor('L', cLine);
	packedProp.setColor('N', cNewMark);
	packedProp.setColor('R', cReference);
	packedProp.setColor('S', cSpeed);
	packedProp.setColor('T', cCursorLetter);
	if (bDrawResLabel) {
	    packedProp.setBoolean('L', true);
	}
	V2CProperty userProperty = V2CApp.getUserProperty();
	userProperty.putPackedValue(sCondKey, packedProp);
    }

    /**
     * Stores only non-default options and removes the key otherwise, so a reload falls back to the
     * initializer's defaults for those keys; colors are saved last.
     */
    static void saveStates() {
	V2CProperty userProperty = V2CApp.getUserProperty();
	if (nRefResMarkers != 10) {
	    userProperty.putInt(sNumRefResMarkersKey, nRefResMarkers);
	} else {
	    userProperty.remove(sNumRefResMarkersKey);
	}
	if (nRefResNumbers > 0) {
	    userProperty.putInt(sNumRefResNumbersKey, nRefResNumbers);
	} else {
	    userProperty.remove(sNumRefResNumbersKey);
	}
	if (bHighRenderingQuality) {
	    userProperty.putBoolean(sHighRenderingQualityKey, true);
	} else {
	    userProperty.remove(sHighRenderingQualityKey);
	}
	if (bDrawCapMarkers) {
	    // M means stars only and F means stars with names; the initializer checks only whether the
	    // value is F.
	    userProperty.put(sDrawCapMarkersKey, bDrawCapNames ? "F" : "M");
	} else {
	    userProperty.remove(sDrawCapMarkersKey);
	}
	if (bDrawThreadInfo) {
	    userProperty.putBoolean(sDrawThreadInfoKey, true);
	} else {
	    userProperty.remove(sDrawThreadInfoKey);
	}
	if (bDrawSpeed) {
	    userProperty.putBoolean(sDrawSpeedKey, true);
	} else {
	    userProperty.remove(sDrawSpeedKey);
	}
	saveColor();
    }

    private static Rectangle2D getStringBounds(
			Graphics2D g, Font f, String sText) {
	return f.getStringBounds(sText, g.getFontRenderContext());
    }

    /**
     * Draws text relative to (nX, nY) per the anchor and returns its bounds moved to where it was
     * drawn, so callers can stack lines or erase the text later. nY is the baseline unless the
     * anchor shifts it.
     */
    private static Rectangle2D drawString(
			Graphics2D g, Font f,
			Color c, boolean bDrawShadow, String sText,
			int nX, int nY, int nAnchor) {
	Rectangle2D rTextBounds = getStringBounds(g, f, sText); 
	// getY of string bounds is minus the ascent, so subtracting half of it moves the baseline down
	// by half the ascent, centering the text on nY: ascent 12 at nY 100 gives baseline 106. NORTH
	// and NORTHWEST push the baseline down by the full height, so the text hangs below the point.
	switch (nAnchor) {
	  case ANCHOR_NORTH:
	    nX -= (int)rTextBounds.getWidth() / 2;
	    nY += (int)rTextBounds.getHeight();
	    break;
	  case ANCHOR_EAST:
	    nX -= (int)rTextBounds.getWidth();
	    nY -= (int)rTextBounds.getY() / 2;
	    break;
	  case ANCHOR_NORTHWEST:
	    nY += (int)rTextBounds.getHeight();
	    break;
	  case ANCHOR_SOUTHEAST:
	    nX -= (int)rTextBounds.getWidth();
	    break;
	  case ANCHOR_WEST:
	    nY -= (int)rTextBounds.getY() / 2;
	    break;
	  default:
	    break;
	}
	g.setFont(f);
	g.setColor(c);
	g.drawString(sText, nX, nY);
	// Without high quality, a second pass one pixel to the right makes a bolder stroke; in high
	// quality mode it is skipped.
	if (!bHighRenderingQuality && bDrawShadow)
	    g.drawString(sText, nX + 1, nY);
	rTextBounds.setFrame(nX, nY + rTextBounds.getY(),
			     rTextBounds.getWidth(), rTextBounds.getHeight());
	return rTextBounds;
    }

    /**
     * Builds a five-point star of outer radius nLineLength with one tip straight up, alternating
     * outer tips and inner notches. The inner radius is nLineLength / cos 36° / 2 * 0.7, about
     * 3.46 pixels for 8.
     */
    private static GeneralPath createStar(int nLineLength) {
	float fCos = (float)Math.cos(Math.PI / 5),
	      fCos72 = (float)Math.cos(Math.PI * 2 / 5),
	      fSin72 = (float)Math.sin(Math.PI * 2 / 5),
	      fCos144 = (float)Math.cos(Math.PI * 4 / 5),
	      fSin144 = (float)Math.sin(Math.PI * 4 / 5);
	// Points are placed by the sines and cosines of 72° and 144°, and the left half mirrors the
	// right by negating x.
	float
		fX1 = fSin72 * -nLineLength, fY1 = fCos72 * -nLineLength,
		fX2 = fSin144 * -nLineLength, fY2 = fCos144 * -nLineLength,
		fX4 = fSin72 * -(nLineLength / fCos / 2 * 0.7f),
		fY4 = fCos72 * (nLineLength / fCos / 2 * 0.7f),
	        fX5 = fSin144 * -(nLineLength / fCos / 2 * 0.7f),
		fY5 = fCos144 * (nLineLength / fCos / 2 * 0.7f);
	GeneralPath 
		gpStar = new GeneralPath();
	gpStar.moveTo(   0   , -nLineLength);
	gpStar.lineTo(-fX5, fY5);
	gpStar.lineTo(-fX1, fY1);
	gpStar.lineTo(-fX4, fY4);
	gpStar.lineTo(-fX2, fY2);
	gpStar.lineTo(   0   ,  (float)(nLineLength / fCos / 2 * 0.7f));
	gpStar.lineTo( fX2,  fY2);
	gpStar.lineTo( fX4,  fY4);
	gpStar.lineTo( fX1,  fY1);
	gpStar.lineTo( fX5,  fY5);
	gpStar.closePath();
	return gpStar;
    }

    /**
     * Cursor labels use the first message font of the panel's default res style; axis and marker
     * labels use a copy at 90 percent of its size.
     */
    public V2CThreadGraph(V2CThreadPanel vThreadPanel) {
	this.vThreadPanel = vThreadPanel;
	fGraphCursorFont = vThreadPanel.vDefResStyle
					.getMessageFont()[0].getAwtFont();
	fGraphFont = fGraphCursorFont.deriveFont(
					fGraphCursorFont.getSize() * 0.9f);
	fMarkerLabelFont = fGraphFont;
	nGResNum = -1;
    }

    /**
     * Drops the per-entry time and x arrays built by drawGraph until the next draw.
     */
    void clear() {
	llTime = null;
	nlXGArray = null;
    }

    /**
     * Null-aware inequality: two nulls count as equal, and null against a string counts as
     * changed.
     */
    private static boolean selectedStringChanged(String s1, String s2) {
	return (s1 != null) ? !s1.equals(s2) : s2 != null;
    }

    /**
     * Copies each selection from the ranking panel and the two marker counts from the controller
     * into this graph, repainting the panel if any changed or on a startup request. Every value is
     * still copied after a change is found; only the comparisons stop.
     */
    void requestRedraw(V2CGraphController controller,
		       V2CNameRankingPanel rpNames, boolean bStartupRequest) {
	boolean bRedraw = bStartupRequest;
	String sSelectedStringItem = rpNames.getSelectedName();
	if (!bRedraw) {
	    bRedraw = selectedStringChanged(sSelectedStringItem, sSelectedName);
	}
	sSelectedName = sSelectedStringItem;
	sSelectedStringItem = rpNames.getSelectedCap();
	if (!bRedraw) {
	    bRedraw = selectedStringChanged(sSelectedStringItem, sSelectedCap);
	}
	sSelectedCap = sSelectedStringItem;
	sSelectedStringItem = rpNames.getSelectedTrip();
	if (!bRedraw) {
	    bRedraw = selectedStringChanged(sSelectedStringItem, sSelectedTrip);
	}
	sSelectedTrip = sSelectedStringItem;
	sSelectedStringItem = rpNames.getSelectedID();
	if (!bRedraw) {
	    bRedraw = selectedStringChanged(sSelectedStringItem, sSelectedID);
	}
	sSelectedID = sSelectedStringItem;
	char cSelectedChar = rpNames.getSelectedPostDevice();
	if (!bRedraw) {
	    bRedraw = (cSelectedChar != cSelectedPostDevice);
	}
	cSelectedPostDevice = cSelectedChar;
	int iSelectedInt = rpNames.getSelectedBE();
	// For the BE selection, any positive value asks for a repaint, whether or not it changed.
	if (!bRedraw) {
	    bRedraw = (iSelectedInt > 0);
	}
	iSelectedBE = iSelectedInt;
	sSelectedStringItem = rpNames.getSelectedAux();
	if (!bRedraw) {
	    bRedraw = selectedStringChanged(sSelectedStringItem, sSelectedAux);
	}
	sSelectedAux = sSelectedStringItem;
	// The marker counts are static, so a change here affects every graph.
	int nNewRefResMarkers = controller.getReferredNums();
	if (nNewRefResMarkers != nRefResMarkers) {
	    bRedraw = true;
	    nRefResMarkers = nNewRefResMarkers;
	}
	int nNewRefResNumbers = controller.getReferredNumNums();
	if (nNewRefResNumbers != nRefResNumbers) {
	    bRedraw = true;
	    nRefResNumbers = nNewRefResNumbers;
	}
	if (bRedraw) {
	    vThreadPanel.repaint();
	}
    }

    static V2CGraphSP createGraphSP() {
	return new V2CGraphSP(nRefResMarkers, nRefResNumbers,
				bDrawCapMarkers, bDrawCapNames,
				bDrawThreadInfo, bDrawResLabel, bDrawSpeed,
				bHighRenderingQuality);
    }

    /**
     * Applies the settings panel's check boxes and counts to the static options, saving them and
     * returning 1 when any changed, 0 otherwise.
     */
    static int postConfig(V2CGraphSP gs) {
	boolean
		bNewDrawCapPanel = gs.jcbDrawCapMarkers.isSelected(),
		bNewDrawCapNames = gs.jcbDrawCapNames.isSelected(),
		bNewDrawThreadInfo = gs.jcbDrawThreadInfo.isSelected(),
		bNewDrawResLabel = gs.jcbDrawResLabel.isSelected(),
		bNewDrawSpeed = gs.jcbDrawSpeed.isSelected(),
		bNewHighRenderingQuality = gs.jcbHighRenderingQuality.isSelected(),
		bRedraw = false;
	if (bNewDrawCapPanel != V2CThreadGraph.bDrawCapMarkers) {
	    V2CThreadGraph.bDrawCapMarkers = bNewDrawCapPanel;
	    bRedraw = true;
	}
	if (bNewDrawCapNames != V2CThreadGraph.bDrawCapNames) {
	    V2CThreadGraph.bDrawCapNames = bNewDrawCapNames;
	    bRedraw = true;
	}
	if (bNewDrawThreadInfo != V2CThreadGraph.bDrawThreadInfo) {
	    V2CThreadGraph.bDrawThreadInfo = bNewDrawThreadInfo;
	    bRedraw = true;
	}
	if (bNewDrawResLabel != V2CThreadGraph.bDrawResLabel) {
	    V2CThreadGraph.bDrawResLabel = bNewDrawResLabel;
	    bRedraw = true;
	}
	if (bNewDrawSpeed != V2CThreadGraph.bDrawSpeed) {
	    V2CThreadGraph.bDrawSpeed = bNewDrawSpeed;
	    bRedraw = true;
	}
	if (bNewHighRenderingQuality != V2CThreadGraph.bHighRenderingQuality) {
	    V2CThreadGraph.bHighRenderingQuality = bNewHighRenderingQuality;
	    bRedraw = true;
	}
	int nNewRefResMarkers = gs.getReferredNums();
	if (nNewRefResMarkers != V2CThreadGraph.nRefResMarkers) {
	    V2CThreadGraph.nRefResMarkers = nNewRefResMarkers;
	    bRedraw = true;
	}
	int nNewRefResNumbers = gs.getReferredNumNums();
	if (nNewRefResNumbers != V2CThreadGraph.nRefResNumbers) {
	    V2CThreadGraph.nRefResNumbers = nNewRefResNumbers;
	    bRedraw = true;
	}
	if (bRedraw)
	    saveStates();
	return bRedraw ? 1 : 0;
    }

    /**
     * Opens the controller dialog for this thread with the current options and puts back the
     * previous selection.
     */
    void showController() {
	V2CGraphController controller;
	V2CNameRankingPanel rankingPanel;
	controller = new V2CGraphController(this, vThreadPanel.getThreadRes(),
						nRefResMarkers, nRefResNumbers,
						bDrawCapMarkers, bDrawCapNames,
						bDrawThreadInfo, bDrawResLabel,
						bDrawSpeed, bHighRenderingQuality);
	rankingPanel = controller.getRankingPanel();
	// Only the first non-empty selection in this order is restored, name first and aux last, even
	// if several were set.
	if (sSelectedName != null) {
	    rankingPanel.setSelectedName(sSelectedName, false);
	} else if (sSelectedCap != null) {
	    rankingPanel.setSelectedCap(sSelectedCap);
	} else if (sSelectedTrip != null) {
	    rankingPanel.setSelectedTrip(sSelectedTrip);
	} else if (sSelectedID != null) {
	    rankingPanel.setSelectedID(sSelectedID);
	} else if (cSelectedPostDevice > '\000') {
	    rankingPanel.setSelectedPostDevice(cSelectedPostDevice);
	} else if (iSelectedBE > 0) {
	    rankingPanel.setSelectedBE(iSelectedBE);
	} else if (sSelectedAux != null) {
	    rankingPanel.setSelectedAux(sSelectedAux);
	}
	controller.showDialog();
    }

    /**
     * Builds graph_<board>_<key>.png, skipping any part that is null or empty: board news and key
     * 123 give graph_news_123.png, and neither gives graph.png.
     */
    String createSaveFileName() {
	V2CThreadItem threadItem = vThreadPanel.getThreadItem();
	StringBuffer sbFile = new StringBuffer(20);
	sbFile.append("graph");
	String sBoard = threadItem.getBoardString();
	if (sBoard != null && sBoard.length() > 0) {
	    sbFile.append('_');
	    sbFile.append(sBoard);
	}
	String sThreadKey = threadItem.getThreadKey();
	if (sThreadKey != null && sThreadKey.length() > 0) {
	    sbFile.append('_');
	    sbFile.append(sThreadKey);
	}
	sbFile.append(".png");
	
	return sbFile.toString();
    }

    /**
     * Asks for a file, confirms any overwrite, picks the size, then renders and writes on a
     * GraphSaver thread while a progress panel is shown.
     */
    void saveGraph() {
	File fImageSaveDir = V2CLink.getImageSaveDir(vThreadPanel.getThreadItem());

	V2CGraphSavePanel savePanel = new V2CGraphSavePanel();
	JFileChooser jfc = V2CSwingUtil.createFileChooser(fImageSaveDir);
	jfc.setAccessory(savePanel);
	jfc.setSelectedFile(new File(fImageSaveDir, createSaveFileName()));
	// Cancelling the chooser saves nothing and leaves the remembered directory unchanged.
	if (jfc.showSaveDialog(V2CMain.v2cMain) != JFileChooser.APPROVE_OPTION) {
	    return;
	}
	File fFile = jfc.getSelectedFile();
	// The directory and the save panel's conditions are stored before the overwrite check, so they
	// persist even if the save is then abandoned.
	V2CLink.saveLastImageSaveDir(fFile, true);

	savePanel.saveCondition();
	
	// An existing file that cannot be written stops with an error; a writable one needs OK in a
	// confirm dialog.
	if (fFile.exists()) {
	    if (!fFile.canWrite()) {
		V2CSwingUtil.showErrorMessage("対象ファイルに書き込めません");
		return;
	    }
	    if (JOptionPane.showConfirmDialog(V2CMain.v2cMain,
					      V2CJStr.getFileExistsMessage(fFile),
					      "Warning",
					      JOptionPane.OK_CANCEL_OPTION,
					      JOptionPane.WARNING_MESSAGE)
			!= JOptionPane.OK_OPTION) {
		return;
	    }
	}
	// Without a custom size, the image takes the on-screen drawing rectangle's size, so it matches
	// the panel.
	int nWidth, nHeight;
	if (savePanel.useCustomeSize()) {
	    nWidth = savePanel.getGraphWidth();
	    nHeight = savePanel.getGraphHeight();
	} else {
	    Rectangle rRealDrawingRect = vThreadPanel.getRealDrawingRect();
	    nWidth = rRealDrawingRect.width;
	    nHeight = rRealDrawingRect.height;
	}
	V2CProgressPanel progressPanel =
			new V2CProgressPanel("描画中…", "グラフ描画");
	GraphSaver gs = new GraphSaver(fFile, nWidth, nHeight, progressPanel);
	gs.start();
	// A false result from the progress panel interrupts the saver, and GraphSaver shows no failure
	// message once interrupted.
	if (!progressPanel.showPanel()) {
	    gs.interrupt();
	}
    }

    /**
     * Returns the entry under the nearest reference circle that contains the cursor, otherwise the
     * cursor's current entry. Example: circles of radius 6 at distances 4 and 5 give the one at 4;
     * at distance 7 neither counts and nGResNum is returned.
     */
    int getResNumToPopup(Point pCursor) {
	setInFrame(pCursor);
	if (bInFrame && nlRefMarkers != null) {
	    int nCursorX = pCursor.x;
	    int nCursorY = pCursor.y;
	    float fDistance, fMinDistance = Float.MAX_VALUE;
	    short[] nlRefMarkerRadius = this.nlRefMarkerRadius;
	    int[] nlXGArray = this.nlXGArray;
	    int nNum = -1, nNumToPopup = -1;
	    // Circle centers are recomputed from the stored x array and y scale with the same formula
	    // drawMarkers used.
	    for (int n = 0; n < nlRefMarkers.length; n++) {
		nNum = nlRefMarkers[n];
		int nX = nlXGArray[nlRefMarkers[n]];
		int nY = nYGBottom - (int)(dYScale * nNum);
		fDistance = (float)Math.sqrt(Math.pow(nX - nCursorX, 2)
						+ Math.pow(nY - nCursorY, 2));
		// The distance is truncated before the radius test, so 6.9 counts as inside radius 6.
		if ((int)fDistance <= nlRefMarkerRadius[n]
		    && fDistance < fMinDistance) {
		    nNumToPopup = nNum;
		    fMinDistance = fDistance;
		}
	    }
	    if (nNumToPopup >= 0) {
		return nNumToPopup;
	    }
	}
	return nGResNum;
    }

    /**
     * Sets the cursor entry from outside; bWheel makes getResNumToGo return it even with the mouse
     * outside the plot.
     */
    void setResNumToGo(int nGResNum) {
	this.nGResNum = nGResNum;
	bWheel = true;
    }

    /**
     * Returns the cursor's entry when the caller accepts the mouse position and the mouse is in
     * the plot, or whenever the cursor came from the wheel; -1 otherwise.
     */
    int getResNumToGo(boolean bUseCurrentPosition) {
	if ((bUseCurrentPosition && bInFrame) || bWheel) {
	    return nGResNum;
	}
	return -1;
    }

    /**
     * Whole-graph drawing sets all three hints; with bAll false only the text hint is set, as the
     * cursor paths use.
     */
    void setRenderingQuality(Graphics2D g, boolean bAll) {
	boolean bHighRenderingQuality = V2CThreadGraph.bHighRenderingQuality;
	if (bAll) {
	    g.setRenderingHint(RenderingHints.KEY_RENDERING,
			       bHighRenderingQuality ?
					RenderingHints.VALUE_RENDER_QUALITY :
					RenderingHints.VALUE_RENDER_SPEED);
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			       bHighRenderingQuality ?
					RenderingHints.VALUE_ANTIALIAS_ON :
					RenderingHints.VALUE_ANTIALIAS_OFF);
	}
	g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			   bHighRenderingQuality ?
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON :
					RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Erases the cursor by copying the same rectangles from the panel's image buffer back onto the
     * panel: both lines, the square around the crossing and both labels. The label bounds are then
     * cleared, while nXCursor and nYCursor are kept.
     */
    void clearGraphCursor(Graphics2D g) {
	Image imageBuffer = vThreadPanel.getImageBuffer();
	if (nXCursor >= 0)
	    g.drawImage(imageBuffer,
			nXCursor, nYGBottom + 1, nXCursor + 1, nYGTop,
			nXCursor, nYGBottom + 1, nXCursor + 1, nYGTop, null);
	if (nYCursor >= 0)
	    g.drawImage(imageBuffer,
			nXGLeft, nYCursor, nXGRight + 1, nYCursor + 1,
			nXGLeft, nYCursor, nXGRight + 1, nYCursor + 1, null);
	// The square is 2 × nCursorTickLength + 1 pixels on a side, enough to cover the short ticks
	// that close the gap around the crossing.
	if (nXCursor >= 0 && nYCursor >= 0)
	    g.drawImage(imageBuffer,
			nXCursor - nCursorTickLength, nYCursor - nCursorTickLength,
			nXCursor + nCursorTickLength + 1, nYCursor + nCursorTickLength + 1,
			nXCursor - nCursorTickLength, nYCursor - nCursorTickLength,
			nXCursor + nCursorTickLength + 1, nYCursor + nCursorTickLength + 1,
			null);
	// Widened by one pixel, because the bounds are fractional and the casts truncate.
	if (r2dNRes != null) {
	    int nX1 = (int)r2dNRes.getMinX(),
		nX2 = (int)r2dNRes.getMaxX() + 1,
		nY1 = (int)r2dNRes.getMinY(),
		nY2 = (int)r2dNRes.getMaxY() + 1;
	    g.drawImage(imageBuffer,
			nX1, nY1, nX2, nY2,
			nX1, nY1, nX2, nY2, null);
	    r2dNRes = null;
	}
	if (r2dTRes != null) {
	    int nX1 = (int)r2dTRes.getMinX(),
		nX2 = (int)r2dTRes.getMaxX() + 1,
		nY1 = (int)r2dTRes.getMinY(),
		nY2 = (int)r2dTRes.getMaxY() + 1;
	    g.drawImage(imageBuffer,
			nX1, nY1, nX2, nY2,
			nX1, nY1, nX2, nY2, null);
	    r2dTRes = null;
	}
    }

    /**
     * Draws crosshair lines through the entry's point with a gap of nCursorTickLength on each side
     * closed by 5-pixel ticks, plus the 1-based entry number above left and the date and time
     * below right. Records the position and label bounds for clearGraphCursor; the index must lie
     * inside nlXGArray from drawGraph.
     */
    void drawGraphCursor(Graphics2D g, int nGResNum) {
	this.nGResNum = nGResNum;
	nXCursor = nlXGArray[nGResNum];
	nYCursor = nYGBottom - (int)(dYScale * nGResNum);
	g.setColor(cCursor);
        // Each arm is drawn only when the gap leaves room before the plot edge, so a point within
        // 10 pixels of an edge loses that arm.
        if (nXCursor > nXGLeft + nCursorTickLength) {
            g.drawLine(nXGLeft, nYCursor, nXCursor - nCursorTickLength, nYCursor);
            g.drawLine(nXCursor - nCursorTickLength, nYCursor - 2,
                       nXCursor - nCursorTickLength, nYCursor + 2);
        }
        if (nXCursor < nXGRight - nCursorTickLength) {
            g.drawLine(nXCursor + nCursorTickLength, nYCursor, nXGRight, nYCursor);
            g.drawLine(nXCursor + nCursorTickLength, nYCursor - 2,
                       nXCursor + nCursorTickLength, nYCursor + 2);
        }
        if (nYCursor > nYGTop + nCursorTickLength) {
            g.drawLine(nXCursor, nYGTop, nXCursor, nYCursor - nCursorTickLength);
            g.drawLine(nXCursor - 2, nYCursor - nCursorTickLength,
                       nXCursor + 2, nYCursor - nCursorTickLength);
        }
        if (nYCursor < nYGBottom - nCursorTickLength) {
            g.drawLine(nXCursor, nYCursor + nCursorTickLength, nXCursor, nYGBottom);
            g.drawLine(nXCursor - 2, nYCursor + nCursorTickLength,
                       nXCursor + 2, nYCursor + nCursorTickLength);
        }
	r2dNRes = drawString(g, fGraphCursorFont,
				cCursorLetter, true,
				String.valueOf(nGResNum + 1),
				nXCursor - 5, nYCursor - 5,
				ANCHOR_SOUTHEAST);

	V2CThreadRes threadRes = vThreadPanel.getThreadRes();
	V2CResItem item = null;
	// An entry without an item takes the time of the next entry that has one; if none follows, no
	// time label is drawn.
	for (int i = nGResNum; i < threadRes.getNRes(); i++) {
	    item = threadRes.getResItem(i);
	    if (item != null)
		break;
	}
	long lTime = (item != null) ? item.getTime() : 0;
	// The time line shows seconds only when the item has them; the date goes on the line below,
	// and the two bounds are merged for erasing.
	if (lTime > 0) {
	    int nBaseY = nYCursor + 5;
	    g.setColor(cCursorLetter);
	    Date dDate = new Date(lTime);
	    Rectangle2D rT1 = drawString(g, fGraphCursorFont,
					cCursorLetter, true,
					(item.hasSecond() ?
						dfTRes1sw : dfTRes1p).format(dDate),
					nXCursor + 5, nBaseY,
					ANCHOR_NORTHWEST);
	    nBaseY += (int)rT1.getHeight() + 1;
	    r2dTRes = rT1.createUnion(drawString(g, fGraphCursorFont, 
						cCursorLetter, true,
						dfTRes2.format(dDate),
						nXCursor + 5, nBaseY,
						ANCHOR_NORTHWEST));
	}
    }

    /**
     * Moves the cursor to the mouse position, snapped to an entry, or erases it when pCursor is
     * null, drawing directly on the panel's graphics clipped to the drawing area.
     */
    void updateGraphCursor(Point pCursor) {
	if (!bGraphDrawn) {
	    return;
	}
	Graphics2D g = (Graphics2D)vThreadPanel.getGraphics();
	g.setClip(vThreadPanel.getRealDrawingRect());
	setRenderingQuality(g, false);
	if (pCursor == null) {
	    clearGraphCursor(g);
	    return;
	}

	vThreadPanel.getWidth();
	vThreadPanel.getDrawingHeight(true);
	int nResNum;
	int nX = (int) pCursor.getX();
	int nY = (int) pCursor.getY();
	setInFrame(pCursor);
	// Outside the plot a wheel-placed cursor is left standing; any other cursor is cleared.
	if (bInFrame || !bWheel) {
	    clearGraphCursor(g);
	}
	if (bInFrame) {
	    bWheel = false;
	    // Picks the entry whose row is nearest the mouse height: truncate, then step up if the
	    // mouse is above the midpoint to the next row. Example: bottom 400 and 4 pixels per entry,
	    // mouse at 389 gives 2, the midpoint is 390, so entry 3; at 390 it stays 2.
	    int nEstimatedResNum = (int)((nYGBottom - nY) / dYScale);
	    int nYWork = nYGBottom - (int)(dYScale * (2 * nEstimatedResNum + 1) / 2.0);
	    if (nY < nYWork) {
		    nEstimatedResNum++;
	    }
	    // Clamped into the time array, so an edge pixel cannot index past either end.
	    if (nEstimatedResNum > llTime.length - 1) {
		nEstimatedResNum = llTime.length - 1;
	    } else if (nEstimatedResNum < 0) {
		nEstimatedResNum = 0;
	    }
	    // To the right of the line at that height the time axis decides instead: the first entry
	    // whose x reaches the mouse, or the previous one when the mouse is nearer to it or beyond
	    // the last point.
	    if (nX >= nlXGArray[nEstimatedResNum]) {
		int nLocalNum;
		for (nLocalNum = 0; nLocalNum < nlXGArray.length; nLocalNum++) {
		    if (nX <= nlXGArray[nLocalNum])
			break;
		}
		if (nLocalNum == nlXGArray.length
			|| (nLocalNum > 0 && nX < (nlXGArray[nLocalNum - 1] + nlXGArray[nLocalNum]) / 2)) {
		    nLocalNum--;
		}
		nEstimatedResNum = nLocalNum;
	    }
	    nResNum = nEstimatedResNum;
	    drawGraphCursor(g, nResNum);
	} else if (!bWheel) {
	    nXCursor = nYCursor = -1;
	}
    }

    /**
     * Steps the cursor to the next reference circle above (bUp) or below the current entry,
     * wrapping at the ends; ignored while the mouse is in the plot. With circles at entries 3, 10
     * and 25 and the cursor on 10, up gives 25, up again wraps to 3, and with no cursor yet up
     * gives 3.
     */
    void unitMove(boolean bUp) {
	if (bInFrame) {
	    return;
	}
	Graphics2D g = (Graphics2D)vThreadPanel.getGraphics();
	g.setClip(vThreadPanel.getRealDrawingRect());
	setRenderingQuality(g, false);
	// The old cursor is erased before the marker check, so with no markers the cursor simply
	// disappears.
	clearGraphCursor(g);

	int[] fRefMarkers = nlRefMarkers;
	if (fRefMarkers == null || fRefMarkers.length == 0) {
	     return;
	}
	bWheel = true;
	int nResNum = -1;
	if (nGResNum >= 0) {
	    if (bUp) {
		for (int i = 0; i < fRefMarkers.length; i++) {
		    if (fRefMarkers[i] > nGResNum) {
			nResNum = fRefMarkers[i];
			break;
		    }
		}
	    } else {
		for (int i = fRefMarkers.length - 1; i >= 0; i--) {
		    if (fRefMarkers[i] < nGResNum) {
			nResNum = fRefMarkers[i];
			break;
		    }
		}
	    }
	}
	if (nResNum < 0) {
	    nResNum = fRefMarkers[bUp ? 0 : fRefMarkers.length - 1];
	}
	drawGraphCursor(g, nResNum);
    }

    /**
     * A negative scroll amount, the wheel turned away from the user, steps up.
     */
    void mouseWheelMoved(MouseWheelEvent e) {
	unitMove(e.getUnitsToScroll() < 0);
    }

    /**
     * Full repaint into rDrawingRect: fills the backgrounds, builds the per-entry time and pixel
     * arrays, then layers the speed curve, thread info, axes, new-post line, post line, frame, res
     * labels and markers in that order. bFull true marks an offscreen render, which skips the
     * new-post line and the mouse lookup. Fewer than two entries or no usable start or end time
     * leaves only the outer background.
     */
    void drawGraph(Graphics2D g, Rectangle rDrawingRect, boolean bFull) {
	bInFrame = false;
	bWheel = false;
	final V2CThreadRes threadRes = vThreadPanel.getThreadRes();
	final int height = rDrawingRect.height;
	final int width = rDrawingRect.width;
	setRenderingQuality(g, true);
	g.setColor(cBGOut);
	g.fillRect(rDrawingRect.x, rDrawingRect.y, width, height);
	// Margins are 10% left, 8% right, 8% top and 10% bottom; a 500×400 area at the origin gives x
	// 50 to 460 and y 32 to 360.
	final int nXGLeft = rDrawingRect.x + (int)(width * .1),
		  nXGRight = rDrawingRect.x + (int)(width * .92),
		  nYGTop = rDrawingRect.y + (int)(height * .08),
		  nYGBottom = rDrawingRect.y + (int)(height * .9);
	this.nXGLeft = nXGLeft;
	this.nXGRight = nXGRight;
	this.nYGBottom = nYGBottom;
	this.nYGTop = nYGTop;

	int nXGWidth = nXGRight - nXGLeft, nYGHeight = nYGBottom - nYGTop;
	int nTResCount = threadRes.getNRes();
	long lStart, lEnd,
	     lDuration;
    	if (nTResCount < 2) {
    	    return;
    	}
	V2CResItem resNow;
	int i;
	// The start time is entry 0's, so entry 0 needs an item, and a zero time there ends the draw
	// below.
	lStart = threadRes.getResItem(0).getTime();
	llTime = new long[nTResCount];
	long[] llTime = this.llTime;
	// A missing item or a zero time copies the previous entry's time, so the line stays at the
	// same x through gaps; entry 0 is never filled this way.
	for (i = 0; i < nTResCount; i++) {
	    resNow = threadRes.getResItem(i);
	    lEnd = (resNow != null) ? resNow.getTime() : 0;
	    if (lEnd == 0 && i > 0) {
		lEnd = llTime[i - 1];
	    }
	    llTime[i] = lEnd;
	}
	// The end time is the last nonzero time; a zero span would give an infinite x scale, hence the
	// early return.
	lEnd = 0;
	for (i = nTResCount - 1; i >= 0; i--) {
	    if (llTime[i] > 0) {
		lEnd = llTime[i];
		break;
	    }
	}
	lDuration = lEnd - lStart;
	if (lStart == 0 || lEnd == 0 || lDuration == 0) {
	    return;
	}
	g.setColor(cBGIn);
	g.fillRect(nXGLeft - 1, nYGTop - 1,
		    nXGRight - nXGLeft + 2, nYGBottom - nYGTop + 2);
	double dXScale, dYScale;
	// x maps the first to last post time onto the plot width, and y spaces entries evenly with the
	// first at the bottom and the last at the top. Example: 101 entries over 328 pixels are 3.28
	// pixels apart.
	dXScale = (double)nXGWidth / lDuration;
	dYScale = (double)nYGHeight / (nTResCount - 1);
	this.dXScale = dXScale;
	this.dYScale = dYScale;

	int nlXGArray[] = new int[nTResCount],
	    nlYGArray[] = new int[nTResCount];
	this.nlXGArray = nlXGArray;
	// The x array is also kept in the field, where the cursor and popup methods read it.
	for (i = nTResCount - 1; i >= 0; i--) {
	    long l = llTime[i];
	    nlXGArray[i] = nXGLeft + (int)(dXScale * (l - lStart));
	    nlYGArray[i] = nYGBottom - (int)(dYScale * i);
	}

	drawSpeed(g);

	int nNewMarkPos = threadRes.getNewMarkPos();
	if (bDrawThreadInfo) {
	    V2CThreadItem threadItem = vThreadPanel.getThreadItem();
	    int nBaseX = nXGRight - 10, nBaseY = nYGBottom - 10;
	    Rectangle2D r1 = drawString(g, fGraphFont, cFrame, true,
				   threadItem.getFormalURLString(),
				   nBaseX, nBaseY, ANCHOR_SOUTHEAST);
	    drawString(g, fGraphFont, cFrame, true,
				   threadItem.getTitle(),
				   nBaseX, nBaseY - (int)r1.getHeight(),
				   ANCHOR_SOUTHEAST);
	}

	drawNumLabels(g, threadRes);

	drawTimeLabels(g, lStart, lEnd);

	// The new-post line is drawn only on screen, and only when the mark lies past the first entry
	// and inside the thread.
	if (!bFull) {
	    if (nNewMarkPos > 0 && nNewMarkPos < nTResCount) {
		int nY = nYGBottom - (int)(dYScale * nNewMarkPos);
		g.setColor(cNewMark);
		g.drawLine(nXGLeft, nY, nXGRight, nY);
	    }
	}
	// Three passes, shifted right and then up by one pixel, thicken the line; the loops restore
	// both arrays, which later code and the cursor still read.
	g.setColor(cLine);
	g.drawPolyline(nlXGArray, nlYGArray, nTResCount);
	for (i = 0; i < nTResCount; i++) {
	    nlXGArray[i]++;
	}
	g.drawPolyline(nlXGArray, nlYGArray, nTResCount);
	for (i = 0; i < nTResCount; i++) {
	    nlXGArray[i]--;
	    nlYGArray[i]--;
	}
	g.drawPolyline(nlXGArray, nlYGArray, nTResCount);
	for (i = 0; i < nTResCount; i++) {
	    nlYGArray[i]++;
	}


	g.setColor(cFrame);
	g.drawRect(nXGLeft - 1, nYGTop - 1,
		    nXGRight - nXGLeft + 2, nYGBottom - nYGTop + 2);
	g.drawRect(nXGLeft - 2, nYGTop - 2,
		    nXGRight - nXGLeft + 4, nYGBottom - nYGTop + 4);

	drawResLabels(g, nlXGArray, nlYGArray, nTResCount);

	drawMarkers(g, nlXGArray, nlYGArray, nTResCount);
	bGraphDrawn = true;
	// On screen the in-frame flag is refreshed from the current mouse position, because this
	// method cleared it at the start.
	if (!bFull) {
	    setInFrame(V2CSwingUtil.getMouseLocation(vThreadPanel));
	}
    }

    /**
     * All four plot edges count as inside; a null point counts as outside.
     */
    void setInFrame(Point pTarget) {
	bInFrame = pTarget != null &&
		   pTarget.x >= nXGLeft && pTarget.x <= nXGRight &&
		   pTarget.y >= nYGTop && pTarget.y <= nYGBottom;
    }

    /**
     * Labels the entry axis with a step of 5, 2 or 1 times a power of ten that gives at least
     * three labels, with finer ticks between. Example: 250 entries start at 100 and find no fit,
     * drop to 10, and 250 / 50 = 5 gives labels every 50 with ticks every 10. A single entry finds
     * no step and draws nothing.
     */
    void drawNumLabels(Graphics2D g, V2CThreadRes threadRes) {
	int nTResCount = threadRes.getNRes(),
	    nLabelStep = 1,
	    nLabelStepOnGrid = 1,
	    x = (int)Math.pow(10, (int)(Math.log(nTResCount) / Math.log(10)));
	while (true) {
	    if ((int)(nTResCount / (x * 5)) >= 3) {
		nLabelStep = x * 5;
		nLabelStepOnGrid = x;
	    } else if ((int)(nTResCount / (x * 2)) >= 3) {
		nLabelStep = x * 2;
		nLabelStepOnGrid = x / 2;
	    } else if ((int)(nTResCount / x) >= 3) {
		// A 1× step places ticks at a fifth of it; for x under 5 that is 0, which the check after
		// the loop replaces with the label step.
		nLabelStep = nLabelStepOnGrid = x;
		x /= 5;
		nLabelStepOnGrid = x;
	    } else {
		x /= 10;
		if (x == 0) {
		    return;
		}
		continue;
	    }
	    break;
	}
	if (nLabelStepOnGrid == 0) {
	    nLabelStepOnGrid = nLabelStep;
	}
	drawString(g, fGraphFont, cFrame, true, "1", nXGLeft - 5, nYGBottom, ANCHOR_EAST);
	Stroke strokeOld = g.getStroke();
	// Indices are 0-based and labels 1-based, so tick k sits at index k × step − 1; entry 1 gets
	// its label separately at the bottom.
	for (int nResNum = nLabelStepOnGrid - 1; nResNum < nTResCount; nResNum += nLabelStepOnGrid) {
	    int nY = nYGBottom - (int)(dYScale * nResNum);
	    int nTickLength = nRefResInTickSize;
	    // Multiples of the label step get a dashed grid line, a number and an 8-pixel tick; other
	    // positions get 5-pixel ticks on both edges.
	    if ((nResNum + 1) % nLabelStep == 0) {
		g.setColor(cGrid);
		g.setStroke(bsGraphGrid);
		g.drawLine(nXGLeft, nY, nXGRight, nY);
		drawString(g, fGraphFont, cFrame, true,
			   String.valueOf(nResNum + 1), nXGLeft - 5, nY, ANCHOR_EAST);
		nTickLength = 8;
	    }
	    g.setColor(cFrame);
	    g.setStroke(strokeOld);
	    g.drawLine(nXGLeft, nY, nXGLeft + nTickLength, nY);
	    g.drawLine(nXGRight - nTickLength, nY, nXGRight, nY);
	}
	g.setStroke(strokeOld);
    }

    /**
     * Labels the time axis with a step chosen from ilTimeTicks, drawing dashed verticals, ticks on
     * both edges, and a time line and date line under each tick.
     */
    void drawTimeLabels(Graphics2D g, long lStart, long lEnd) {
	int nTickLabelStep = 0;
	int nDurationSecond = (int)((lEnd - lStart) / 1000);
	// Each row yields its largest step giving at least three ticks, and later rows overwrite
	// earlier ones, so the coarsest fitting row wins. Example: a two-hour span yields 30 from the
	// seconds row, then 1800 from the minutes row, and the hour row has no fit, so ticks fall 30
	// minutes apart. Spans under three seconds find no step.
	for (int i = 0; i < ilTimeTicks.length; i++) {
	    int[] array = ilTimeTicks[i];
	    for (int j = 0; j < array.length; j++) {
		if (nDurationSecond / array[j] >= 3) {
		    nTickLabelStep = array[j];
		    break;
		}
	    }
	}
	if (nTickLabelStep == 0) {
	    return;
	}
	// Ticks are aligned from midnight of the start day in the calendar's default zone; steps above
	// a day also snap to the first of the month, and steps above a month to January.
	Calendar cal = Calendar.getInstance();

	cal.setTimeInMillis(lStart);
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);
	int nCalUnitStep = 1;
	// The unit count is the step divided by the mean day, month or year and rounded: 864000 gives
	// 10 days, 7889400 gives 3 months, 63115200 gives 2 years. A step of exactly 86400 is not
	// above a day and uses the fixed millisecond path.
	if (nTickLabelStep > 86400) {
	    cal.set(Calendar.DAY_OF_MONTH, 1);
	    if (nTickLabelStep > 2629800) {
		cal.set(Calendar.MONTH, 0);
		if (nTickLabelStep > 31557600) {
		    nCalUnitStep = (int)Math.round(nTickLabelStep / 31557600.0);
		} else {
		    nCalUnitStep = (int)Math.round(nTickLabelStep / 2629800.0);
		}
	    } else {
		nCalUnitStep = (int)Math.round(nTickLabelStep / 86400.0);
	    }
	}
	// For fixed steps the first tick is the first multiple of the step after the start, counted
	// from midnight. Example: start 09:17 with 1800-second steps gives 33,420,000 / 1,800,000 =
	// 18, plus one is 19 steps, so 09:30. Calendar steps start at the snapped date, and ticks
	// before lStart are skipped below.
	long lTime = cal.getTimeInMillis(),
	     lNextTick = (nTickLabelStep > 86400) ? lTime: lTime + (((lStart - lTime)
				/ (nTickLabelStep * 1000) + 1) * (nTickLabelStep * 1000)),
	     lTickStep = nTickLabelStep * 1000;
	String sPrevTickDate = null, sDate;
	Stroke strokeOld = g.getStroke();
	while (lNextTick < lEnd) {
	    if (lNextTick >= lStart) {
		int nX = nXGLeft + (int)(dXScale * (lNextTick - lStart));
		g.setColor(cGrid);
		g.setStroke(bsGraphGrid);
		g.drawLine(nX, nYGBottom, nX, nYGTop);
		Date dDate = new Date(lNextTick);
		int nY = nYGBottom + 5;
		// Steps under a day get a time line, with seconds under a minute; the date line below is
		// drawn only when it differs from the previous tick's, as year and month for steps over a
		// month.
		if (nTickLabelStep < 86400) {
		    Rectangle2D r1 = drawString(g, fGraphFont, cFrame, true,
					  	    (nTickLabelStep < 60 ?
							dfTRes1s : dfTRes1).format(dDate),
					  	    nX, nY, ANCHOR_NORTH);
		    nY += (int)r1.getHeight();
		}
		if ((sDate = (nTickLabelStep > 2629800 ?
				dfTRes3: dfTRes2).format(dDate)).equals(sPrevTickDate)) {
		} else {
		    drawString(g, fGraphFont, cFrame, true, sDate, nX, nY, ANCHOR_NORTH);
		}
		sPrevTickDate = sDate;
		final int nTickLength = 8;
		g.setColor(cFrame);
		g.setStroke(strokeOld);
		g.drawLine(nX, nYGBottom, nX, nYGBottom - nTickLength);
		g.drawLine(nX, nYGTop + nTickLength, nX, nYGTop);
	    }
	    // Calendar steps re-read the time after each add, so months and years of differing length
	    // land on their boundaries.
	    if (nTickLabelStep > 86400) {
		if (nTickLabelStep > 31557600) {
		    cal.add(Calendar.YEAR, nCalUnitStep);
		} else if (nTickLabelStep > 2629800) {
		    cal.add(Calendar.MONTH, nCalUnitStep);
		} else {
		    cal.add(Calendar.DATE, nCalUnitStep);
		}
		lNextTick = cal.getTimeInMillis();
	    } else {
		lNextTick += lTickStep;
	    }
	}
	g.setStroke(strokeOld);
    }

    /**
     * For each entry with a res label, paints its number in a highlight cell renderer styled by
     * the label, below and right of the point, plus a small triangle pointing at the point. The
     * renderer, pane and triangle arrays are created at the first labelled entry.
     */
    void drawResLabels(Graphics2D g, int nlX[], int nlY[], int nLength) {
	if (!bDrawResLabel || nLength == 0) {
	    return;
	}

	final int NP = 3;
	V2CResLabel resLabel;
	V2CThreadRes threadRes = vThreadPanel.getThreadRes();
	V2CHighlightTableCellRenderer rndLabel = null;
	CellRendererPane cpp = null;
	int nPX[] = null, nPY[] = null, nX, nY;
	for (int idx = 0; idx < nLength; idx++) {
	    if ((resLabel = threadRes.getResLabel(idx)) == null) {
		continue;
	    }
	    if (rndLabel == null) {
		rndLabel = new V2CHighlightTableCellRenderer(
					V2CThreadStyle.getDefaultColor(1));
		cpp = new CellRendererPane();
		nPX = new int[NP];
		nPY = new int[NP];
	    }
	    rndLabel.setText(V2CMiscUtil.stringValueOf(idx + 1));
	    Dimension preferredSize = rndLabel.getPreferredSize();
	    rndLabel.setHighlightStyle(resLabel.getStyle());
	    // The cell sits 3 pixels right and down; the triangle's corner is 2 pixels off the point
	    // with legs of nRefResInTickSize.
	    nX = nlX[idx] + 3;
	    nY = nlY[idx] + 3;
	    cpp.paintComponent(g, rndLabel, vThreadPanel,
				nX, nY,
				preferredSize.width, preferredSize.height);
	    g.setColor(cReference);
	    nX--;
	    nY--;
	    nPX[2] = nPX[0] = nX;
	    nPY[1] = nPY[0] = nY;
	    nPX[1] = nX + nRefResInTickSize;
	    nPY[2] = nY + nRefResInTickSize;
	    g.fillPolygon(nPX, nPY, NP);
	}
    }

    /**
     * Draws reference circles for the most-referenced entries and records them for popup lookup
     * and wheel stepping, then walks every entry for cap stars, cap name labels and selection
     * dots. nlRefMarkers is rebuilt on each call and stays null when circles are off or no entry
     * is referenced more than once.
     */
    void drawMarkers(Graphics2D g, int nlX[], int nlY[], int nLength) {
	if (nLength == 0) {
	    return;
	}
	V2CThreadRes threadRes = vThreadPanel.getThreadRes();
	Stroke strokeOld = g.getStroke();
	AffineTransform affine = g.getTransform();
	nlRefMarkers = null;
	V2CResItem item;
	int nX, nY;
	if (nRefResMarkers > 0) {
	    int[] nlRefCounts = threadRes.createRefCountArray();
	    // After this call nlRefNums holds reference counts in ascending order and the same
	    // positions of nlRefCounts hold the entry indices; below, nResNumLimit takes an index and
	    // nRefCount a count.
	    int[] nlRefNums = sortMostReferredRes(nlRefCounts);
	    short nlRefMarkerRadius[] = new short[nlRefNums.length];
	    if (nlRefNums.length > 0) {
		int nRank = 0, nRefCount = 0, nResNumLimit, nRadius, nRadiusDown;
		int bDrawResNums = nRefResNumbers > 0 ? 1: 0;
		// Walks from the highest count down. The rank limit stops the walk only when the count
		// drops, so ties at the limit are all drawn: with limit 2 and counts 9, 5, 5, 3 it draws 9
		// and both 5s, then stops.
		for (int i = nlRefNums.length - 1; i >= 0; i--) {
		    nResNumLimit = nlRefCounts[i];
		    // An index beyond the plotted entries ends the walk.
		    if (nResNumLimit >= nlX.length) {
			break;
		    }
		    if (nRank >= nRefResMarkers && nlRefNums[i] < nRefCount) {
			break;
		    }
		    // Numbers follow the same tie rule at their own limit, and once switched off they stay
		    // off.
		    if (bDrawResNums != 0
			&& nRank >= nRefResNumbers
			&& nlRefNums[i] < nRefCount) {
			bDrawResNums = 0;
		    }
		    nRank++;
		    nRefCount = nlRefNums[i];
		    nX = nlX[nResNumLimit];
		    nY = nlY[nResNumLimit];
		    // The radius is ten times the natural log of the count, truncated: 2 references give 6
		    // pixels and 10 give 23; the ring width is a fifth of the radius.
		    nRadius = (int)(Math.log(nRefCount) * 10);
		    nlRefMarkerRadius[i] = (short)nRadius;
		    g.setColor(cReference);
		    g.setStroke(new BasicStroke(nRadius * .2f));
		    g.drawOval(nX - nRadius, nY - nRadius, nRadius * 2 + 1, nRadius * 2 + 1);
		    // Rings with a radius above 5 get short hairs from the edge inward, each stopping at
		    // least 5 pixels from the center.
		    if (nRadius > nRefResInTickSize) {
			g.setStroke(strokeOld);
			nRadiusDown = Math.max(nRefResInTickSize, nRadius - nRefResInTickSize);
			g.drawLine(nX - nRadius, nY, nX - nRadiusDown, nY);
			g.drawLine(nX + nRadiusDown, nY, nX + nRadius, nY);
			g.drawLine(nX, nY - nRadius, nX, nY - nRadiusDown);
			g.drawLine(nX, nY + nRadiusDown, nX, nY + nRadius);
		    }
		    // The number is drawn twice, one pixel apart, in the inner background color and then
		    // in the reference color, so it stands out over the line.
		    if (bDrawResNums != 0) {
			int nLabelX = nlX[nResNumLimit] - nCapMarkSize,
			    nLabelY = nlY[nResNumLimit] - nCapMarkSize;
			String sResNumToDraw = String.valueOf(nResNumLimit + 1);
			drawString(g, fMarkerLabelFont,
				      cBGIn, false,
				      sResNumToDraw,
				      nLabelX + 1, nLabelY + 1, ANCHOR_SOUTHEAST);
			drawString(g, fMarkerLabelFont,
				      cReference, false, sResNumToDraw,
				      nLabelX, nLabelY, ANCHOR_SOUTHEAST);
		    }
		}
		// The marker arrays are replaced even when nRank is 0, leaving them empty.
		int[] nlRefMarkers;
		short[] nlRefMarkerRadius2;
		nlRefMarkers = new int[nRank];
		nlRefMarkerRadius2 = new short[nRank];
		this.nlRefMarkers = nlRefMarkers;
		this.nlRefMarkerRadius = nlRefMarkerRadius2;
		if (nRank > 0) {
		    // sort the drawn markers by res number, keeping their radii
		    long[] llSort = new long[nRank];
		    int nNum;
		    for (int n = 0; n < nRank; n++) {
			nNum = nlRefNums.length - n - 1;
			// The index goes in the high 32 bits and the radius in the low bits, so sorting orders
			// by index and the radius moves with it; n counts down from the top rank, where the
			// radii were stored.
			llSort[n] = ((long)nlRefCounts[nNum] << 32) + nlRefMarkerRadius[nNum];
		    }
		    Arrays.sort(llSort);
		    for (int n = 0; n < nRank; n++) {
			nlRefMarkers[n] = (int)(llSort[n] >>> 32);
			nlRefMarkerRadius2[n] = (short)(llSort[n] & 0xffff);
		    }
		}
	    }
	}
	// Once a label in the right half would cross the right edge, every later cap name is drawn to
	// the left of its star, anchored east.
	boolean bChangeAlignment = false;
	for (int i = 0; i < nLength; i++) {
	    item = threadRes.getResItem(i);
	    if (item == null) {
		continue;
	    }
	    final String sName = item.getNameString();
	    if (sName != null && sName.length() > 0) {
		// A selected cap or trip matches as a substring of the name, a selected name only exactly;
		// these three draw at most one dot.
		if (sSelectedCap != null && sName.indexOf(sSelectedCap) >= 0) {
		    drawNormalMarker(g, nlX[i], nlY[i]);
		} else if (sSelectedTrip != null && sName.indexOf(sSelectedTrip) >= 0) {
		    drawNormalMarker(g, nlX[i], nlY[i]);
		} else if (sName.equals(sSelectedName)) {
		    drawNormalMarker(g, nlX[i], nlY[i]);
		}
		int nCapStart;
		// A cap needs a ★ after the first character; one exact name is excluded, and so is any
		// name where the star ends one fixed five-character string.
		if (bDrawCapMarkers && (nCapStart = sName.indexOf('★')) > 0
		    && !sName.equals("トラックバック ★")
		    && !(nCapStart >= 4
			 && sName.regionMatches(nCapStart - 4, "＠株主 ★", 0, 5))) {
		    // The color comes from fixed substring groups tested in order; any other cap gets the
		    // default cap color.
		    Color cCap;
		    if (sName.indexOf("root▲▲ ★") >= 0
			|| sName.indexOf("root▲ ★") >= 0
			|| sName.indexOf("root ★") >= 0) {
			cCap = cRootCap;
		    } else if (sName.indexOf("FOX ★") >= 0 || sName.indexOf("FAX ★") >= 0
			    || sName.indexOf("たにし ★") >= 0
			    || sName.indexOf("ちょろ ★") >= 0
			    || sName.indexOf("ぶたさん ★") >= 0
			    || sName.indexOf("番犬 ★") >= 0
			    || sName.indexOf("ざる ★") >= 0
			    || sName.indexOf("\u9df2\u9d28 ★") >= 0
			    || sName.indexOf("\u3064\u308b\u3063\u3074 ★") >= 0
			    || sName.indexOf("せしりあ ★") >= 0
			    || sName.indexOf("軽快うねっこ ★") >= 0
			    || sName.indexOf("ちきちーた ★") >= 0) {
			 cCap = cFOXCap;
		    } else if (sName.indexOf("ひろゆき＠どうやら管理人 ★") >= 0
			       || sName.indexOf("どうやら管理人 ★") >= 0) {
			cCap = cHiroyukiCap;
		    } else {
			cCap = cDefaultCap;
		    }
		    g.setColor(cCap);
		    g.setStroke(bsCapStar);
		    // The star is drawn at the origin after translating to the point, and the finally
		    // block restores the saved transform even if drawing throws.
		    try {
			g.translate(nlX[i], nlY[i]);
			g.draw(gpStar);
		    } finally {
			g.setTransform(affine);
		    }
		    if (bDrawCapNames) {
			String sLabel = omitHTMLTags(sName);
			if (!bChangeAlignment
			    && nlX[i] > (nXGLeft + nXGRight) / 2) {
			    Rectangle2D rText = getStringBounds(g, fMarkerLabelFont, sLabel);
			    if (nlX[i] + nCapMarkSize + rText.getWidth() > nXGRight) {
				bChangeAlignment = true;
			    }
			}
			drawString(g, fMarkerLabelFont, cCap, false,
				      sLabel,
				      nlX[i] + (bChangeAlignment ?
						(-nCapMarkSize) : nCapMarkSize),
				      nlY[i],
				      bChangeAlignment ?
					ANCHOR_EAST : ANCHOR_WEST);
		    }
		}
	    }
	    // ID, post device, BE and aux selections each add a dot on an exact match, whether or not
	    // the item has a name.
	    if (sSelectedID != null && sSelectedID.equals(item.getID())) {
		drawNormalMarker(g, nlX[i], nlY[i]);
	    }
	    if (cSelectedPostDevice > '\000'
		&& cSelectedPostDevice == item.getPostDevice()) {
		drawNormalMarker(g, nlX[i], nlY[i]);
	    }
	    if (iSelectedBE > 0 && iSelectedBE == item.getBeID0()) {
		drawNormalMarker(g, nlX[i], nlY[i]);
	    }
	    if (sSelectedAux != null && sSelectedAux.equals(item.getAuxString())) {
		drawNormalMarker(g, nlX[i], nlY[i]);
	    }
	}
	// Only the stroke is restored; color and font stay as last set.
	g.setStroke(strokeOld);
    }

    /**
     * Removes tags whose text after < starts with b>, /b>, font or /font> in any letter case, up
     * to the next >, and keeps every other <. Example: <B>Cap</b> ★ becomes Cap ★. A matching tag
     * with no closing > stops the scan and the rest is kept.
     */
    private static String omitHTMLTags(String sOrig) {
	int nIndex;
	if (sOrig.indexOf('<') < 0) {
	    return sOrig;
	}
	nIndex = 0;
	String sTag;
	while ((nIndex = sOrig.indexOf('<', nIndex)) >= 0) {
	    boolean bFound = false;
	    for (int i = 0; i < slOmitHTMLTags.length; i++) {
		sTag = slOmitHTMLTags[i];
		if (sOrig.regionMatches(true, nIndex + 1, sTag, 0, sTag.length())) {
		    bFound = true;
		    break;
		}
	    }
	    if (!bFound) {
		nIndex++;
		continue;
	    }
	    // After a removal the index stays put, so a tag right after the removed one is checked
	    // next.
	    int nEnd = sOrig.indexOf('>', nIndex + 1);
	    if (nEnd >= 0) {
		sOrig = new StringBuffer().append(sOrig.substring(0, nIndex))
				.append(sOrig.substring(nEnd + 1))
			.toString();
	    } else {
		break;
	    }
	}
	return sOrig;
    }

    /**
     * A filled dot nCapMarkSize + 1 pixels across, centered on the point.
     */
    private static void drawNormalMarker(Graphics2D g, int nX, int nY) {
	g.setColor(cMarker);
	g.fillOval(nX - nCapMarkSize / 2, nY - nCapMarkSize / 2, nCapMarkSize + 1, nCapMarkSize + 1);
    }

    // Returns the reference counts (>1) in ascending order; the matching
    // res numbers are written back into the head of nlRefCounts.
    private static int[] sortMostReferredRes(int nlRefCounts[]) {
	// Each kept entry is packed as its count shifted 16 bits left with its index in the low 16
	// bits, compacted into the front of the input, so sorting orders by count and then index.
	// Example: counts {0, 3, 1, 2} give the result {2, 3} and the input head {3, 1}. The index is
	// recovered from the low 16 bits only.
	int[] nlRefNums;
	int nCount = 0;
	for (int i = 0; i < nlRefCounts.length; i++) {
	    if (nlRefCounts[i] > 1) {
		nlRefCounts[nCount++] = (nlRefCounts[i] << 16) | i;
	    }
	}
	if (nCount == 0) {
	    return new int[0];
	}
	nlRefNums = new int[nCount];
	System.arraycopy(nlRefCounts, 0, nlRefNums, 0, nCount);
	Arrays.sort(nlRefNums);
	for (int i = 0; i < nlRefNums.length; i++) {
	    nCount = nlRefNums[i];
	    nlRefCounts[i] = nCount & 0xffff;
	    nlRefNums[i] = nCount >> 16;
	}
	return nlRefNums;
    }

    private final static int nSpeedRange = 5;

    /**
     * Plots a posting-speed curve: for each entry away from both ends it fits a Gaussian-weighted
     * line of entry offset against time offset over nearby entries, takes the log of each positive
     * slope, and scales their range into the lower 70 percent of the plot.
     */
    private void drawSpeed(Graphics2D g) {
	if (!bDrawSpeed) {
	    return;
	}
	long[] llTime = this.llTime;
	int nLength = llTime.length;
	// Fewer than 20 entries draw no curve.
	if (nLength < nSpeedRange * 4) {
	    return;
	}
	long l;
	int nCount, nEnd, nTime, nDDivided;
	double dCountPlus1, dDOF2;
	float dScale;
	int[] nlXGArray = new int[nLength];
	float[] flSpeed = new float[nLength];
	float fSpeed, fLogSpeedMax = Float.NEGATIVE_INFINITY,
	      fLogSpeedMin = Float.POSITIVE_INFINITY;
	int nCalculated = 0;
	// The window runs from n − 5 to n + 4, and entries with time 0 are skipped.
	for (int n = nSpeedRange; n < nLength - nSpeedRange; n++) {
	    if ((l = llTime[n]) == 0) {
		continue;
	    }
	    nEnd = n + nSpeedRange;
	    nTime = 0;
	    nCount = 0;
	    // The Gaussian width is the mean absolute time gap from the center to the window's other
	    // entries; gaps of 60, 60, 120 and 240 seconds give 120 seconds.
	    for (int j = n - nSpeedRange; j < nEnd; j++) {
		if (j == n) {
		    continue;
		}
		if ((l = llTime[j]) == 0) {
		    continue;
		}
		if ((nDDivided = (int)(l - llTime[n])) < 0) {
		    nDDivided = -nDDivided;
		}
		nTime += nDDivided;
		nCount++;
	    }
	    if (nCount == 0) {
		continue;
	    }
	    dCountPlus1 = (double)nTime / nCount;
	    dDOF2 = dCountPlus1 * dCountPlus1;
	    // local posting rate: Gaussian-weighted least-squares slope of
	    // the res index over time, plotted on a log scale
	    float fW, fDD, fWR, fWDD, fWRDD, fWDDDT, fWRDT;
	    fWR = fWDD = fWRDD = fWDDDT = fWRDT = 0;
	    nCount = 0;
	    // Sums for weighted least squares with weight exp(−dt²/width²), where dt is the time
	    // offset and j − n the entry offset; the center itself enters with weight 1.
	    for (int j = n - nSpeedRange; j < nEnd; j++) {
		if ((l = llTime[j]) == 0) {
		    continue;
		}
		nDDivided = (int)(l - llTime[n]);
		fDD = (float)nDDivided * nDDivided;
		fW = (float)Math.exp(-fDD / dDOF2);
		fWDD += fW * fDD;
		fWRDD += fW * nDDivided;
		fWR += fW;
		fWDDDT += fW * nDDivided * (j - n);
		fWRDT += fW * (j - n);
		nCount++;
	    }
	    // The denominator is the total weight times Σw·dt² minus (Σw·dt)²; zero means every time
	    // coincides and no slope exists.
	    if ((fWDD = fWDD * fWR - fWRDD * fWRDD) == 0) {
		continue;
	    }
	    // The slope is entries per millisecond; non-positive slopes have no log and are dropped.
	    if ((fSpeed = ((fWR * fWDDDT) - (fWRDD * fWRDT)) / fWDD) <= 0) {
		continue;
	    }
	    fSpeed = (float)Math.log(fSpeed);
	    if (fSpeed > fLogSpeedMax) {
		fLogSpeedMax = fSpeed;
	    }
	    if (fSpeed < fLogSpeedMin) {
		fLogSpeedMin = fSpeed;
	    }
	    flSpeed[nCalculated] = fSpeed;
	    nlXGArray[nCalculated] = this.nlXGArray[n];
	    nCalculated++;
	}
	// Scaling needs at least two points and a nonzero log range.
	if (nCalculated <= 1) {
	    return;
	}
	if (fLogSpeedMin == fLogSpeedMax) {
	    return;
	}
	int[] nliSpeed = new int[nCalculated];
	// The lowest log speed sits on the bottom edge, the highest 70 percent of the plot height
	// above it.
	dScale = (nYGBottom - nYGTop) / (fLogSpeedMax - fLogSpeedMin) * 0.7f;
	for (int i = 0; i < nliSpeed.length; i++) {
	    nliSpeed[i] = nYGBottom
			- Math.max((int)(dScale * (flSpeed[i] - fLogSpeedMin)), 0);
	}
	g.setColor(cSpeed);
	g.drawPolyline(nlXGArray, nliSpeed, nCalculated);
	for (int i = 0; i < nCalculated; i++) {
	    nlXGArray[i]++;
	}
	g.drawPolyline(nlXGArray, nliSpeed, nCalculated);
	for (int i = 0; i < nCalculated; i++) {
	    nlXGArray[i]--;
	    nliSpeed[i]--;
	}
	g.drawPolyline(nlXGArray, nliSpeed, nCalculated);
    }

    /**
     * Worker thread that renders the graph into an offscreen image on the event thread, writes it
     * as PNG from this thread, and hides the progress panel on every exit path.
     */
    private class GraphSaver extends Thread {

	File fSaveFile;
	int nWidth, nHeight;
	V2CProgressPanel vProgressPanel;
	BufferedImage biImage;

	GraphSaver(File fSaveFile,
			   int nWidth, int nHeight,
			   V2CProgressPanel vProgressPanel) {
	    this.fSaveFile = fSaveFile;
	    this.nWidth = nWidth;
	    this.nHeight = nHeight;
	    this.vProgressPanel = vProgressPanel;
	}

	public void run() {
	    boolean bSuccess = false;
	    try {
		try {
		    // invokeAndWait keeps the drawing, which touches Swing components and the shared
		    // static options, on the event thread while this thread waits.
		    SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			    biImage = (BufferedImage)
						vThreadPanel.createImage(nWidth, nHeight);
			    Graphics2D g = biImage.createGraphics();
			    // High quality is forced for the saved image and put back afterwards, even if
			    // drawing throws.
			    boolean bHighRenderingQuality = V2CThreadGraph.bHighRenderingQuality;
			    V2CThreadGraph.bHighRenderingQuality = true;
			    try {
				// bFull true skips the new-post line and the mouse lookup.
				drawGraph(g, new Rectangle(nWidth, nHeight), true);
			    } finally {
				V2CThreadGraph.bHighRenderingQuality = bHighRenderingQuality;
				g.dispose();
			    }
			}
		    });
		} catch (InvocationTargetException e) {
		    // A failed or interrupted render returns without writing or showing a message; the
		    // outer finally still hides the panel.
		    return;
		} catch (InterruptedException e) {
		    return;
		}
		vProgressPanel.setMessage("保存中…");
		try {
		    // ImageIO returns false when no PNG writer fits the image; an IO error also leaves
		    // bSuccess false.
		    bSuccess = ImageIO.write(biImage, "png", fSaveFile);
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    } finally {
		vProgressPanel.hidePanel();
	    }
	    // The failure message appears only when the thread was not interrupted, since saveGraph
	    // interrupts it when the progress panel returns false.
	    if (!bSuccess && !Thread.currentThread().isInterrupted()) {
		V2CSwingUtil.showMessageLater("グラフの保存に失敗しました。",
				"error", JOptionPane.ERROR_MESSAGE);
	    }
	}

    }

}
