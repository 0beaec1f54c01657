package org.welrazo.v2c;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.VolatileImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel
extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener,
        V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

static class ResCheckBox {
	final int iRes;  final Rectangle rBox;
	final boolean bExplicitTag;

	ResCheckBox(int iRes, int x, int y, boolean bExplicitTag) {
		// The box starts at the given position with zero size.
		this.iRes = iRes;  rBox = new Rectangle(x, y, 0, 0);
		this.bExplicitTag = bExplicitTag;
	}

} // class ResCheckBox

static class ResNote {
	final int iRes;  final Rectangle rBox;

	ResNote(int iRes, Rectangle rBox) {
		this.iRes = iRes;  this.rBox = rBox;
	}

} // class ResNote

static int
	nScrollBarWidth, nSNSAvatarSize, TWITTER_FONTSIZE, TWITTER_MESSAGEFONTSIZE;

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

static boolean bGroupThumbnail, bGroupThumbnailBeforeMessage, bUseThumbnailGesture;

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

static Timer
	tPopupTimer, tClosePopupTimer, tAutoScrollTimer;

static int nMinResNumColumns, nPopupDelay, nDefRCFThreshold;

static V2CAbstractThreadPanel
	atpPopupTimerOwner, atpClosePopupTimerOwner, atpAutoScrollTimerOwner;

static boolean
	bJumpByNumKey, bDisableCtrlWheel, bCopyWhenSelect,
	bDrawLinkState, bNoNoLinkInfo, bSuppressPopupWithoutFocus, bAlwaysShowResCheckBox,
	bResetUnreadWhenShown, bShowSelRes, bParseJPDomain, bRNZeroPadding, bExpandGetDelPMItems;

static void suppressPopupWithoutFocus(boolean bSupress) {
	bSuppressPopupWithoutFocus = bSupress;
}

static int nSmoothScrollStep;

static boolean bOmitSingleGTResRef;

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

final boolean bPopup, bNewThread, bTwitter;

int
	nScale, charSpace, lineHeight;

double dScale;

static Image imgBuf;

static V2CThreadPanelLayout vtpLayout = new V2CThreadPanelLayout();

abstract void imageInserted(int index, boolean bAutoScroll);

abstract void toggleAltFont();

V2CThreadItem vtiThreadItem;

V2CThreadRes vtrThreadRes;

MouseInputAdapter mlMouseListener;

int iInsLeft, iInsTop;

V2CBackgroundImageSetting vbisBGImage;

int nTweetFilterMask;

boolean bDrawWritePreview;

V2CThreadStyle vThreadStyle;

V2CResStyle vDefResStyle;

int nDefMinWidth;

JScrollBar jsbVertical, jsbHorizontal;

final ArrayList alShapes = new ArrayList();

ArrayList alResCheckBoxes, alResNotes;

Rectangle rDrawingArea;

volatile int[] nlDisplayIndex, nlNLines;

int[] nlWidths;

int[][] nllLayoutInfo, nllInnerLayoutInfo;

int nDisplayIndex;

boolean bDisplayAll, bAutoScrolling, bSelectionActive;

String sSelText;

V2CLink vlClickedThumbnail;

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

} // class V2CAbstractThreadPanel
