/*
 * Shows a chosen subset of a thread's responses in a small owned window (an undecorated JDialog or
 * a JWindow), sizes it to its content and keeps it on one screen. Class-wide popup settings live
 * in static fields: the static block loads them from user properties, and postConfigResPopup
 * writes back whatever the settings dialog changed, both here and in the parent class's statics.
 * Each instance copies thread data, styles and highlight sets from a parent panel and builds its
 * window. It then runs setPopupGeometry, which measures the content with calcSize, picks a
 * scale-aware size and clamps the window to the screen. Two mouse listeners finish the picture:
 * the glass-pane listener hands pointer exits to the parent's popup tree, and PopupPopupListener
 * lets a press in the left 20 pixels drag the window.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class V2CThreadPopup extends V2CAbstractThreadPanel implements V2CPopupPanel {
  /**
   * User property keys. The static block reads these settings, and updatePopupBGs and
   * postConfigResPopup write them back.
   */
  static final String sPopupLineWrapKey = "ThreadView.PopupLineWrap";
  static final String sPopupBGKey = "ThreadView.PopupBG", sPopupAltBGKey = "ThreadView.PopupAltBG";

  static final String sMaxPopupSizeKey = "ThreadView.MaxPopupSize", sPopupScaleKey = "ThreadView.PopupScale";

  /**
   * Copied into each new popup's bLineWrap. When it is false, setPopupGeometry measures against a
   * width of 100000 instead of the maximum drawing width.
   */
  static boolean bPopupLineWrap;

  /**
   * createComponents uses cPopupBG when the popup's thread parent is also its parent panel, and
   * cPopupAltBG otherwise.
   */
  static Color cPopupBG;
  static Color cPopupAltBG;

  /**
   * Zero means not yet known. Every reader calls calcMaxPopupSize first when either value is zero,
   * so the size comes from the display pane.
   */
  static int nMaxPopupWidth;
  static int nMaxPopupHeight;

  /**
   * Clamped to -3..3. A popup's zoom is 1.2 raised to this value, so 2 gives 1.44 and -1 gives
   * about 0.833.
   */
  static int nDefaultScale;

  /**
   * While true, isCloseOnExit returns false and the glass-pane listener no longer closes popups
   * when the pointer leaves.
   */
  static boolean bFixPopup;

  static {
    V2CProperty userProperty = V2CMain.getUserProperty();
    bPopupLineWrap = userProperty.getBoolean(sPopupLineWrapKey, true);

    // The assignment happens inside the test. A missing stored color (null) falls back to a
    // built-in pale default.
    if ((V2CThreadPopup.cPopupBG = userProperty.getColor(sPopupBGKey, null)) == null)
      cPopupBG = new Color(1.0f, 1.0f, 0.9f);

    if ((V2CThreadPopup.cPopupAltBG = userProperty.getColor(sPopupAltBGKey, null)) == null)
      cPopupAltBG = new Color(0.975f, 0.975f, 1.0f);

    // If no size is stored, both maxima stay 0 and are filled in lazily from the display pane.
    Dimension d = userProperty.getDimension(sMaxPopupSizeKey);
    if (d != null) {
      nMaxPopupWidth = d.width;
      nMaxPopupHeight = d.height;
    }

    // Out-of-range stored values are pinned, so 5 becomes 3 and -7 becomes -3.
    nDefaultScale = Math.min(Math.max(userProperty.getInt(sPopupScaleKey), -3), 3);
  }

  /**
   * Each color is compared with the current static and is stored and persisted only if it differs.
   * The statics are non-null after the static block, so the equals calls always have a receiver.
   */
  static void updatePopupBGs(Color cPopupBG, Color cPopupAltBG) {
    if (!V2CThreadPopup.cPopupBG.equals(cPopupBG)) {
      V2CThreadPopup.cPopupBG = cPopupBG;
      V2CMain.getUserProperty().putColor(sPopupBGKey, cPopupBG);
    }

    if (!V2CThreadPopup.cPopupAltBG.equals(cPopupAltBG)) {
      V2CThreadPopup.cPopupAltBG = cPopupAltBG;
      V2CMain.getUserProperty().putColor(sPopupAltBGKey, cPopupAltBG);
    }
  }

  static void toggleFixPopup() {
    bFixPopup = !bFixPopup;
  }

  /**
   * Opens the settings dialog and applies it only when showDialog returns true. It passes true so
   * open thread panels receive the resulting change request.
   */
  static void configThreadViewGeneral() {
    V2CResPopupSP resPopupSP = createResPopupSP();

    if (resPopupSP.showDialog())
      postConfigResPopup(resPopupSP, true);
  }

  /**
   * Fills in the maximum popup size first, so the dialog never starts with a zero size.
   */
  static V2CResPopupSP createResPopupSP() {
    if (V2CThreadPopup.nMaxPopupWidth == 0 || V2CThreadPopup.nMaxPopupHeight == 0)
      calcMaxPopupSize();

    return new V2CResPopupSP(nMinResNumColumns, bRNZeroPadding, nMaxConsNL, fVWheelScrollFactor, bPopupWhenInactive, bPopupLineWrap, bOmitOriginalRes, V2CThreadPopup.nMaxPopupWidth, V2CThreadPopup.nMaxPopupHeight, V2CThreadPopup.nDefaultScale, bExpandGetDelPMItems);
  }

  /**
   * Each setting is read from the dialog and compared with the current static. Only changed values
   * are assigned and persisted, and each group of changes ORs its bits into the mask. The caller
   * gets the mask back whether or not requestChange was called, so a caller passing false can
   * batch it.
   */
  static int postConfigResPopup(V2CResPopupSP resPopupSP, boolean bRequestChange) {
    // change flags passed to V2CThreadPanel.requestChange
    int nChangeRequest = 0;
    V2CProperty userProperty = V2CMain.getUserProperty();

    // Negative input is treated as 0, and 0 removes the stored key instead of writing a packed
    // value.
    int nMaxConsNL = Math.max(resPopupSP.getMaxConsNL(), 0);
    if (nMaxConsNL != V2CAbstractThreadPanel.nMaxConsNL) {
      if (nMaxConsNL <= 0)
        userProperty.remove("ThreadView.DispConvConf");
      else {
        V2CPackedPropValue pv = new V2CPackedPropValue();
        pv.setInt('N', nMaxConsNL);
        userProperty.putPackedValue("ThreadView.DispConvConf", pv);
      }

      // Panels whose bAutoLoad is false have their display conversion cleared, so none computed
      // under the old limit stays in use.
      V2CThreadPanel.TPIterator tpIter = V2CThreadPanel.getTPIterator();
      while (tpIter.hasNext()) {
        V2CThreadPanel panel = tpIter.next();
        if (panel.bAutoLoad == false)
          panel.vtrThreadRes.clearDisplayConversion();
      }

      V2CAbstractThreadPanel.nMaxConsNL = nMaxConsNL;
      nChangeRequest |= 8;
    }

    // The factor is clamped to 0.1..10 and stored in tenths, truncated. 1.5 is stored as 15, while
    // exactly 1.0 becomes 10 and removes the key.
    float fVWheelScrollFactor = Math.min(Math.max((float) 0.1, resPopupSP.getWheelScrollFactor()), 10);
    if (fVWheelScrollFactor != V2CAbstractThreadPanel.fVWheelScrollFactor) {
      V2CAbstractThreadPanel.fVWheelScrollFactor = fVWheelScrollFactor;

      int nVWheelFactorPer10 = (int) (fVWheelScrollFactor * 10);
      if (nVWheelFactorPer10 == 10)
        userProperty.remove("ThreadView.ScrollConf");
      else {
        V2CPackedPropValue pv = new V2CPackedPropValue();
        pv.setInt('W', nVWheelFactorPer10);
        userProperty.putPackedValue("ThreadView.ScrollConf", pv);
      }
    }

    boolean b = resPopupSP.getLineWrap();
    // The static is updated only when setBooleanUserProperty reports true for the new value.
    if (V2CApp.setBooleanUserProperty(sPopupLineWrapKey, bPopupLineWrap, b, true))
      bPopupLineWrap = b;

    boolean bPopupWhenInactive = resPopupSP.getPopupWhenInactive();
    boolean bOmitOriginalRes = resPopupSP.getOmitOriginalRes();
    boolean bNoTextPUForEmptyResPU = resPopupSP.getNoTextPUForEmptyResPU();
    // The three flags share one packed key, so all three are rewritten when any one changes. When
    // all are false the key is removed.
    if (bOmitOriginalRes != V2CAbstractThreadPanel.bOmitOriginalRes || bPopupWhenInactive != V2CAbstractThreadPanel.bPopupWhenInactive || bNoTextPUForEmptyResPU != V2CAbstractThreadPanel.bNoTextPUForEmptyResPU) {
      V2CAbstractThreadPanel.bPopupWhenInactive = bPopupWhenInactive;
      V2CAbstractThreadPanel.bOmitOriginalRes = bOmitOriginalRes;
      V2CAbstractThreadPanel.bNoTextPUForEmptyResPU = bNoTextPUForEmptyResPU;

      if (!bPopupWhenInactive && !bOmitOriginalRes && !bNoTextPUForEmptyResPU)
        userProperty.remove("ThreadView.PopupConf");
      else {
        V2CPackedPropValue pv = new V2CPackedPropValue();
        pv.setBoolean('I', bPopupWhenInactive);
        pv.setBoolean('O', bOmitOriginalRes);
        pv.setBoolean('N', bNoTextPUForEmptyResPU);
        userProperty.putPackedValue("ThreadView.PopupConf", pv);
      }
    }

    int nMaxPopupWidth = resPopupSP.getMaxWidth();
    int nMaxPopupHeight = resPopupSP.getMaxHeight();
    // A new maximum size is accepted only when both sides are positive and at least one differs.
    // Zero or negative input keeps the old size.
    if (nMaxPopupWidth > 0 && nMaxPopupHeight > 0 && (nMaxPopupWidth != V2CThreadPopup.nMaxPopupWidth || nMaxPopupHeight != V2CThreadPopup.nMaxPopupHeight)) {
      V2CThreadPopup.nMaxPopupWidth = nMaxPopupWidth;
      V2CThreadPopup.nMaxPopupHeight = nMaxPopupHeight;
      userProperty.putDimension(sMaxPopupSizeKey, new Dimension(nMaxPopupWidth, nMaxPopupHeight));
    }

    // The scale is clamped like the static block does. Only a non-zero scale is stored, and 0
    // removes the key.
    nDefaultScale = Math.min(Math.max(resPopupSP.getScale(), -3), 3);
    if (nDefaultScale != 0)
      userProperty.putInt(sPopupScaleKey, nDefaultScale);
    else
      userProperty.remove(sPopupScaleKey);

    // Values of 1 or less are normalized to 0, so "1 column" and "no minimum" are stored the same
    // way.
    int nMinResNumColumns = resPopupSP.getMinResNumColumns();
    if (nMinResNumColumns <= 1)
      nMinResNumColumns = 0;

    boolean bRNZeroPadding = resPopupSP.getRNZeroPadding();

    boolean bShowSelRes = resPopupSP.getShowSelRes();
    boolean bJumpByNumKey = resPopupSP.getJumpByNumKey();
    boolean bDisableCtrlWheel = resPopupSP.getDisableCtrlWheel();
    boolean bOmitSingleGTResRef = resPopupSP.getOmitSingleGTResRef();
    boolean bAlwaysShowResCheckBox = resPopupSP.getAlwaysShowResCheckBox();
    boolean bCopyWhenSelect = resPopupSP.getCopyWhenSelect();
    boolean bParseJPDomain = resPopupSP.jcbParseJPDomain.isSelected();
    boolean bResetUnreadWhenShown = resPopupSP.getResetUnreadWhenShown();
    boolean bExpandGetDelPMItems = resPopupSP.getExpandGetDelPMItems();
    int nSmoothScrollStep = resPopupSP.getSmoothScrollStep();
    // When the expand option changes, V2CMain.clearMenus runs below, after the new values are
    // saved.
    boolean bRCFCacheChanged = bExpandGetDelPMItems != V2CAbstractThreadPanel.bExpandGetDelPMItems;

    int nDefRCFThreshold = resPopupSP.getDefRCFThreshold();

    // Any difference in this group causes one saveMiscConf call. Only a few of the fields add
    // change bits.
    if (bShowSelRes != V2CAbstractThreadPanel.bShowSelRes || nMinResNumColumns != V2CAbstractThreadPanel.nMinResNumColumns || bRNZeroPadding != V2CAbstractThreadPanel.bRNZeroPadding || bJumpByNumKey != V2CAbstractThreadPanel.bJumpByNumKey || bDisableCtrlWheel != V2CAbstractThreadPanel.bDisableCtrlWheel || bOmitSingleGTResRef != V2CAbstractThreadPanel.bOmitSingleGTResRef || bCopyWhenSelect != V2CAbstractThreadPanel.bCopyWhenSelect || bParseJPDomain != V2CAbstractThreadPanel.bParseJPDomain || bResetUnreadWhenShown != V2CAbstractThreadPanel.bResetUnreadWhenShown || bRCFCacheChanged || bAlwaysShowResCheckBox != V2CAbstractThreadPanel.bAlwaysShowResCheckBox || nSmoothScrollStep != V2CAbstractThreadPanel.nSmoothScrollStep || nDefRCFThreshold != V2CAbstractThreadPanel.nDefRCFThreshold) {
      // Number-column changes add bit 8, a reset-unread change adds bit 2, and selection or
      // checkbox display changes add bit 1.
      if (nMinResNumColumns != V2CAbstractThreadPanel.nMinResNumColumns || bRNZeroPadding != V2CAbstractThreadPanel.bRNZeroPadding) {
        nChangeRequest |= 8;

        V2CAbstractThreadPanel.nMinResNumColumns = nMinResNumColumns;
        V2CAbstractThreadPanel.bRNZeroPadding = bRNZeroPadding;
      }

      if (bResetUnreadWhenShown != V2CAbstractThreadPanel.bResetUnreadWhenShown)
        nChangeRequest |= 2;

      if (bShowSelRes != V2CAbstractThreadPanel.bShowSelRes || bAlwaysShowResCheckBox != V2CAbstractThreadPanel.bAlwaysShowResCheckBox) {
        nChangeRequest |= 1;

        V2CAbstractThreadPanel.bShowSelRes = bShowSelRes;
        V2CAbstractThreadPanel.bAlwaysShowResCheckBox = bAlwaysShowResCheckBox;
      }

      // Inside this block these assignments are unconditional, because unchanged fields just
      // receive their current value again.
      V2CAbstractThreadPanel.bJumpByNumKey = bJumpByNumKey;
      V2CAbstractThreadPanel.bDisableCtrlWheel = bDisableCtrlWheel;
      V2CAbstractThreadPanel.bOmitSingleGTResRef = bOmitSingleGTResRef;
      V2CAbstractThreadPanel.bCopyWhenSelect = bCopyWhenSelect;
      V2CAbstractThreadPanel.bParseJPDomain = bParseJPDomain;
      V2CAbstractThreadPanel.bResetUnreadWhenShown = bResetUnreadWhenShown;
      V2CAbstractThreadPanel.bExpandGetDelPMItems = bExpandGetDelPMItems;
      V2CAbstractThreadPanel.nSmoothScrollStep = nSmoothScrollStep;
      V2CAbstractThreadPanel.nDefRCFThreshold = nDefRCFThreshold;

      // Called after every static in the group has been assigned.
      saveMiscConf();

      if (bRCFCacheChanged)
        V2CMain.clearMenus();
    }

    boolean bDefExpandResAnchor = resPopupSP.getResAnchorExpand();
    boolean bExpandResAnchorBeforeMessage = resPopupSP.getExpandResAnchorBeforeMessage();
    boolean bUseCurrentStyleForInnerRes = resPopupSP.getUseCurrentStyleForInnerRes();
    boolean bNoThumbnailInInnerRes = resPopupSP.getNoThumbnailInInnerRes();

    int nMaxResAnchorExpand = resPopupSP.getMaxResAnchorExpandNum();
    int nMaxInnerResMsgLines = resPopupSP.getMaxInnerResMsgLines();
    int nMinInnerResIndex = resPopupSP.getMinInnerResIndex();

    // Settings for expanding responses inline, handled like the previous group and saved once
    // through saveResRefConf.
    if (bDefExpandResAnchor != V2CAbstractThreadPanel.bDefExpandResAnchor || bUseCurrentStyleForInnerRes != V2CAbstractThreadPanel.bUseCurrentStyleForInnerRes || bExpandResAnchorBeforeMessage != V2CAbstractThreadPanel.bExpandResAnchorBeforeMessage || bNoThumbnailInInnerRes != V2CAbstractThreadPanel.bNoThumbnailInInnerRes || nMaxResAnchorExpand != V2CAbstractThreadPanel.nMaxResAnchorExpand || nMaxInnerResMsgLines != V2CAbstractThreadPanel.nMaxInnerResMsgLines || nMinInnerResIndex != V2CAbstractThreadPanel.nMinInnerResIndex) {
      V2CAbstractThreadPanel.bDefExpandResAnchor = bDefExpandResAnchor;

      if (nMaxResAnchorExpand != V2CAbstractThreadPanel.nMaxResAnchorExpand) {
        V2CAbstractThreadPanel.nMaxResAnchorExpand = nMaxResAnchorExpand;
        // The per-popup tracking array is reallocated to the new maximum expansion count, which
        // discards its old contents.
        ilInnerResDrawn = new int[nMaxResAnchorExpand];
        nChangeRequest |= 8;
      }
      if (nMaxInnerResMsgLines != V2CAbstractThreadPanel.nMaxInnerResMsgLines) {
        V2CAbstractThreadPanel.nMaxInnerResMsgLines = nMaxInnerResMsgLines;
        nChangeRequest |= 8;
      }
      if (nMinInnerResIndex != V2CAbstractThreadPanel.nMinInnerResIndex) {
        V2CAbstractThreadPanel.nMinInnerResIndex = nMinInnerResIndex;
        nChangeRequest |= 8;
      }
      if (bNoThumbnailInInnerRes != V2CAbstractThreadPanel.bNoThumbnailInInnerRes) {
        V2CAbstractThreadPanel.bNoThumbnailInInnerRes = bNoThumbnailInInnerRes;
        nChangeRequest |= 8;
      }

      if (bExpandResAnchorBeforeMessage != V2CAbstractThreadPanel.bExpandResAnchorBeforeMessage) {
        V2CAbstractThreadPanel.bExpandResAnchorBeforeMessage = bExpandResAnchorBeforeMessage;
        // This setting contributes bit 0x10 rather than 8.
        nChangeRequest |= 0x10;
      }

      if (bUseCurrentStyleForInnerRes != V2CAbstractThreadPanel.bUseCurrentStyleForInnerRes) {
        V2CAbstractThreadPanel.bUseCurrentStyleForInnerRes = bUseCurrentStyleForInnerRes;

        V2CThreadPanel.notifyUseCurrentStyleForInnerResChanged();

        // A change of the current-style setting is passed to thread panels directly. It then
        // clears bit 8, including any bit 8 set earlier in this call; the dialog's own postConfig
        // below can still set it again.
        nChangeRequest &= ~8;
      }

      saveResRefConf();
    }

    // The dialog's own change bits are merged before the mask is used or returned.
    nChangeRequest |= resPopupSP.postConfig();

    if (bRequestChange)
      V2CThreadPanel.requestChange(nChangeRequest);

    return nChangeRequest;
  }

  /**
   * Returns a new Dimension each call, so callers can change it without touching the statics.
   */
  static Dimension getMaxPopupSize() {
    if (nMaxPopupWidth == 0 || nMaxPopupHeight == 0)
      calcMaxPopupSize();

    return new Dimension(nMaxPopupWidth, nMaxPopupHeight);
  }

  /**
   * Uses the display pane's current size. A pane with no size yet (width or height 0 or less)
   * falls back to 400 by 300.
   */
  static void calcMaxPopupSize() {
    V2CTabbedPane displayPane = V2CMain.getDisplayPane();

    nMaxPopupWidth = displayPane.getWidth();
    nMaxPopupHeight = displayPane.getHeight();

    if (nMaxPopupWidth <= 0)
      nMaxPopupWidth = 400;
    if (nMaxPopupHeight <= 0)
      nMaxPopupHeight = 300;
  }

  /**
   * Taken from the request's no-owner flag. When it is true, the popup ignores the default scale,
   * always lists newest first and creates no window unless the request supplies an owner frame.
   */
  final boolean bInNotification;

  /**
   * The window whose content pane is this panel. It stays null when no owner frame is found.
   */
  Window jwPopupWindow;

  /**
   * Bounds of the screen holding the popup, set by setPopupGeometry and replaced while dragging
   * onto another screen.
   */
  Rectangle rScreenBounds;
  /**
   * Placement hints used by the first setPopupGeometry call. They are cleared at the end of that
   * call, so later calls keep the window's current location.
   */
  V2CPopupPos vPopupPos;

  /**
   * Tweet IDs captured at construction, one per display entry, for hidden Twitter threads only. An
   * entry stays 0 when no tweet item was found.
   */
  long ilTwID[];

  /**
   * paintComponent draws nothing until one geometry pass has set this.
   */
  boolean bGeometrySet;
  /**
   * nDrawingWidth is the content width measured by calcSize. nDrawingWidth0 is the width left for
   * drawing after insets and the vertical scrollbar, in unscaled units.
   */
  int nDrawingWidth0, nDrawingWidth;
  /**
   * Volatile flag that lets imageInserted queue only one relayout until that relayout starts
   * running.
   */
  volatile boolean bSetPopupGeometryArmed;

  /**
   * The public constructors all delegate to the private one. An iResToMark of -1 means no response
   * to scroll to, and a missing request becomes a default one.
   */
  public V2CThreadPopup(V2CAbstractThreadPanel vtpParent, int nPopupType, V2CPopupPos vPopupPos, int nlDisplayIndex[]) {
    this(vtpParent, vtpParent, nPopupType, vPopupPos, nlDisplayIndex, -1, false, null);
  }

  public V2CThreadPopup(V2CAbstractThreadPanel vtpParent, int nPopupType, V2CPopupPos vPopupPos, int nlDisplayIndex[], int iResToMark) {
    this(vtpParent, vtpParent, nPopupType, vPopupPos, nlDisplayIndex, iResToMark, false, null);
  }

  public V2CThreadPopup(V2CAbstractThreadPanel vtpParent, int nPopupType, V2CPopupPos vPopupPos, int nlDisplayIndex[], int iResToMark, V2CThreadPopupRequest vReq) {
    this(vtpParent, vtpParent, nPopupType, vPopupPos, nlDisplayIndex, iResToMark, false, vReq);
  }

  public V2CThreadPopup(V2CAbstractThreadPanel vtpParent, int nPopupType, V2CPopupPos vPopupPos, int nlDisplayIndex[], int iResToMark, boolean bShowNGRes) {
    this(vtpParent, vtpParent, nPopupType, vPopupPos, nlDisplayIndex, iResToMark, bShowNGRes, null);
  }

  public V2CThreadPopup(V2CAbstractThreadPanel vtpParent, V2CAbstractThreadPanel vtpThreadParent, int nPopupType, V2CPopupPos vPopupPos, int nlDisplayIndex[]) {
    this(vtpParent, vtpThreadParent, nPopupType, vPopupPos, nlDisplayIndex, -1, false, null);
  }

  private V2CThreadPopup(V2CAbstractThreadPanel vtpParent, V2CAbstractThreadPanel vtpThreadParent, int nPopupType, V2CPopupPos vPopupPos, int nlDisplayIndex[], int iResToMark, boolean bShowNGRes, V2CThreadPopupRequest vReq) {
    super(true, false, vtpThreadParent.isTwitter());

    this.vPopupPos = vPopupPos;

    System.currentTimeMillis();

    // A null request is replaced with a default request before its flags are read.
    if (vReq == null)
      vReq = new V2CThreadPopupRequest();

    bInNotification = vReq.getNoOwner();

    this.nPopupType = nPopupType;
    this.vtpParent = vtpParent;

    this.vtpThreadParent = vtpThreadParent;

    vtiThreadItem = vtpThreadParent.vtiThreadItem;
    vtrThreadRes = vtpThreadParent.vtrThreadRes;

    cTLType = vtpThreadParent.cTLType;
    lTLOwnerID = vtpThreadParent.lTLOwnerID;
    vTLOwner = vtpThreadParent.vTLOwner;

    // NG responses are shown if this call asks for it or if the parent already shows them.
    this.bShowNGRes = bShowNGRes || vtpParent.bShowNGRes;

    bLineWrap = bPopupLineWrap;

    this.nlDisplayIndex = nlDisplayIndex;
    nDisplayIndex = nlDisplayIndex.length;

    // When newest-first order is wanted and the list is ascending, the order is reversed, so [3,
    // 5, 9] becomes [9, 5, 3]. The result is not assigned, so this depends on the call changing
    // the given array, which is the caller's array and also the stored one.
    if (nDisplayIndex > 1 && getShowFromNewest() && nlDisplayIndex[0] < nlDisplayIndex[nDisplayIndex - 1])
      V2CMiscUtil.revertIntArray(nlDisplayIndex, nDisplayIndex);


    // For hidden Twitter threads, each entry's tweet ID is recorded so paintComponent can find the
    // tweet again if its index moves.
    if (bTwitter && V2CTwitterBBS.isHiddenThread(vtiThreadItem)) {
      V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
      long ilTempTwID[] = new long[nDisplayIndex];
      for (int iDisplayIndex = nDisplayIndex - 1; iDisplayIndex >= 0; --iDisplayIndex) {
        V2CTweetItem vti = vtrThreadRes.getTweetItem(nlDisplayIndex[iDisplayIndex]);
        if (vti != null)
          ilTempTwID[iDisplayIndex] = vti.getTweetID();
      }
      ilTwID = ilTempTwID;
    }

    // Per-entry line counts, widths and layout data, one slot per display entry.
    nlNLines = new int[nDisplayIndex];

    nlWidths = new int[nDisplayIndex];

    nllLayoutInfo = new int[nDisplayIndex][];

    this.iResToMark = iResToMark;

    vNGWordMatrix = vtpThreadParent.vNGWordMatrix;

    vNameKWHighlightSet = vtpThreadParent.vNameKWHighlightSet;

    vKeywordHighlightSet = vtpThreadParent.vKeywordHighlightSet;

    vSpecialKeywordHighlight = vtpThreadParent.vSpecialKeywordHighlight;

    vTextMarker = vtpThreadParent.vTextMarker;

    vResNote = vtpThreadParent.vResNote;

    iBookMark = vtpThreadParent.iBookMark;

    vNGTwitterUserSet = vtpThreadParent.vNGTwitterUserSet;

    vNormalThreadStyle = vThreadStyle = V2CThreadStyle.getStyle(vtiThreadItem);

    getDefaultResStyle(true);

    // The popup does not take focus. toggleFloating makes it focusable when it becomes a
    // standalone window.
    setFocusable(false);

    createComponents();

    bStyleChanged = true;

    // Notifications always use scale 0. Otherwise, for nScale 1, dScale is 1.2 and fBoldOffset is
    // 1/1.2, about 0.833, plus 0.001.
    nScale = (bInNotification ? 0 : nDefaultScale);
    dScale = Math.pow(1.2, nScale);
    fBoldOffset = (float) (1.0 / dScale);
    if (nScale != 0)
      fBoldOffset += 0.001f;

    // The owner comes from the request. If the request has none and this is not a notification, it
    // is the JFrame that owns the parent's window, or else the main frame.
    JFrame jfOwner = vReq.getOwnerFrame();

    if (jfOwner == null && bInNotification == false) {
      if (vtpParent != null) {
        Window w = SwingUtilities.getWindowAncestor(vtpParent);
        if (w != null) {
          w = w.getOwner();
          if (w instanceof JFrame)
            jfOwner = (JFrame) w;
        }
      }

      if (jfOwner == null)
        jfOwner = V2CMain.v2cMain;
    }

    if (jfOwner != null) {
      Window jwPopup;
      Component cGlassPane;

      // A JDialog gets ThreadView key bindings on its glass pane. The JWindow path adds no
      // bindings.
      if (V2CMain.getUseJDialogForPopup()) {
        JDialog jd = new JDialog(jfOwner, false);
        jwPopup = jd;
        jd.setUndecorated(true);
        jd.setContentPane(this);
        cGlassPane = jd.getGlassPane();
        if (cGlassPane instanceof JComponent)
          V2CInputMap.setKeyBind((JComponent) cGlassPane, JComponent.WHEN_FOCUSED, "ThreadView");
      } else {
        JWindow jw = new JWindow(jfOwner);
        jwPopup = jw;
        jw.setContentPane(this);
        cGlassPane = jw.getGlassPane();
      }

      jwPopupWindow = jwPopup;

      // One listener handles clicks, motion and wheel events on the glass pane, which is made
      // visible so it receives them.
      GlassPaneMouseListener m = new GlassPaneMouseListener();
      cGlassPane.addMouseListener(m);
      cGlassPane.addMouseMotionListener(m);
      cGlassPane.addMouseWheelListener(m);
      cGlassPane.setVisible(true);

      // The window is shown before the first geometry pass, so a real Graphics is usually
      // available. setPopupGeometry falls back to buffer graphics if it is not.
      jwPopup.setVisible(true);

      setPopupGeometry(0);
    }

    setSelTextIM(false);

    // Scrolls to the marked response only when more than one entry is shown. For popup type 0 with
    // first entry 7: a mark of 10 goes to 10 one line higher, a mark of 7 goes to 8, and a mark of
    // 5 does not scroll.
    if (iResToMark >= 0 && nDisplayIndex > 1) {
      int NRes = iResToMark, iOffset = 0;

      if (nPopupType == 0) {
        int iBottom = nlDisplayIndex[0];
        if (iBottom < iResToMark)
          iOffset = -lineHeight;
        else if (iBottom == iResToMark)
          NRes += 1;
        else
          NRes = -1;
      }

      if (NRes >= 0)
        goToResNumber(NRes, iOffset);
    }
  }

  /**
   * Registers the drag-aware listener, then sets the background and a border in the style's frame
   * color. The left and top insets are cached after the border is set, so they include it.
   */
  void createComponents() {
    createComponents(new PopupPopupListener());

    setBackground(vtpThreadParent == vtpParent ? cPopupBG : cPopupAltBG);

    setBorder(BorderFactory.createLineBorder(vThreadStyle.getFrameColor()));

    Insets i = getInsets();
    iInsLeft = i.left;
    iInsTop = i.top;
  }

  /**
   * The visible glass pane lies over this panel, so the cursor is set there instead. Nothing
   * happens when there is no window or glass pane.
   */
  public void setCursor(Cursor c) {
    Component cGlassPane = V2CSwingUtil.getGlassPane(jwPopupWindow);
    if (cGlassPane != null)
      cGlassPane.setCursor(c);
  }

  /* begin stubs */
  public V2CProgressState getProgressState() {
    return null;
  }

  public String getSaveTabString() {
    return null;
  }

  public void detouch() {
  }

  /**
   * Only marks the panel closed. The window is disposed by closePopupWindow.
   */
  public boolean close() {
    bClosed = true;
    return true;
  }

  public boolean canLock() {
    return false;
  }

  public boolean isLocked() {
    return false;
  }

  public void setLocked(boolean bLocked) {
  }

  public void saveState() {
  }
  /* end stubs */

  void toggleFloating(boolean bFinal) {
    if (bFinal && vppChild instanceof V2CThreadPopup) {
      ((V2CThreadPopup) vppChild).toggleFloating(true);
      return;
    }

    if (!(bFloating = !bFloating)) {
      closePopupWindow();
    } else {
      setFocusable(true);

      V2CInputMap.setKeyBind(this, JComponent.WHEN_FOCUSED, "ThreadView");

      Container con = V2CSwingUtil.getContentPane(jwPopupWindow);
      if (con instanceof JComponent)
        V2CInputMap.setKeyBind((JComponent) con, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "Global");

      // The window is hidden now and shown again from a later event-queue task.
      jwPopupWindow.setVisible(false);
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          jwPopupWindow.setVisible(true);
        }
      });

      // Once vtpParent is null, pointer exits no longer reach the parent's popup tree and
      // applyNGWord does nothing.
      vtpParent = null;

      if (!(vtpThreadParent instanceof V2CThreadPanel))
        vtpThreadParent = V2CThreadPanel.loadThreadIfNotLoaded(vtiThreadItem);
    }

    V2CThreadPanel.floatingStateChanged(this);
  }

  /**
   * Skipped once the popup is closed. The scrollbars are resized only when the panel is larger
   * than 1 by 1 pixels.
   */
  void doLayoutWorks() {
    if (bClosed)
      return;

    nThreadDisplayHeight = getHeight();
    rDrawingArea = null;

    if (getWidth() > 1 && getHeight() > 1)
      resizeScrollBar();
  }

  boolean getShowFromNewest() {
    return bInNotification ? true : super.getShowFromNewest();
  }

  void filterNextThread(boolean bNewTabR) {
    filterNextThread(false, false, bNewTabR);
  }

  /**
   * Forwards to the root panel when it shows this thread, or else to any open panel for the
   * thread. It does nothing if the thread is not open.
   */
  void resToThisRes(int nlPopupIndex[], boolean bNewTabR) {
    V2CAbstractThreadPanel vtpRoot = getRootPanel();

    V2CThreadPanel vtp;
    if (vtpRoot instanceof V2CThreadPanel && vtpRoot.vtiThreadItem == vtiThreadItem)
      vtp = (V2CThreadPanel) vtpRoot;
    else if ((vtp = V2CThreadPanel.getOpenPanel(vtiThreadItem)) == null)
      return;

    vtp.resToThisRes(nlPopupIndex, bNewTabR);
  }

  void resNumClicked(int NRes) {
    resNumClicked(NRes, true);
  }

  /**
   * When the root panel is attached and shows this thread, the click goes to it: a number click
   * for true, a link click for false. Otherwise the thread is opened with a request to go to NRes.
   */
  private void resNumClicked(int NRes, boolean bMyResNum) {
    V2CAbstractThreadPanel vtpRoot = getRootPanel();
    if (vtpRoot instanceof V2CThreadPanel && ((V2CThreadPanel) vtpRoot).isAttached() && vtpRoot.getThreadItem() == vtiThreadItem) {
      if (bMyResNum)
        ((V2CThreadPanel) vtpRoot).resNumClicked(NRes, true);
      else
        ((V2CThreadPanel) vtpRoot).resLinkClicked(NRes, true);
    }
    else {
      V2CThreadOpenRequest vReq = new V2CThreadOpenRequest();
      vReq.setResNumToGo(NRes);
      V2CThreadPanel.open(vtiThreadItem, false, true, vReq);
    }
  }

  void resLinkClicked(int NRes) {
    resNumClicked(NRes, false);
  }

  void applyNGWord() {
    if (vtpParent != null)
      vtpParent.applyNGWord();
  }

  /**
   * An open panel for the thread handles hiding itself. Otherwise the change is applied here, and
   * if it took effect, the active panel's child popups are closed.
   */
  void setHideThisRes(int nlDisplayIndex[], boolean bHide, boolean bApplyNGWord) {
    V2CThreadPanel vtp = V2CThreadPanel.getOpenPanel(vtiThreadItem);
    if (vtp != null)
      vtp.setHideThisRes(nlDisplayIndex, bHide, bApplyNGWord);
    else if (setHideThisRes0(nlDisplayIndex, bHide, bApplyNGWord) && (vtp = V2CThreadPanel.getActivePanel()) != null)
      vtp.closeChildPopups(true);
  }

  /**
   * Before drawing, each entry with a saved tweet ID is checked. If its index now holds a
   * different tweet, all responses are scanned from the last one, and the first whose ID matches
   * gives the new index. If none matches, the old index is kept.
   */
  public void paintComponent(Graphics g) {
    if (bGeometrySet == false || bClosed)
      return;

    if (bTwitter && ilTwID != null) {
      V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
      long ilTwID[] = this.ilTwID;
      for (int iDisplayIndex = ilTwID.length - 1; iDisplayIndex >= 0; --iDisplayIndex) {
        long llOldTwID = ilTwID[iDisplayIndex];
        if (llOldTwID > 0) {
          V2CTweetItem vti = vtrThreadRes.getTweetItem(nlDisplayIndex[iDisplayIndex]);
          if (vti != null && vti.getTweetID() != llOldTwID) {
            for (int i = vtrThreadRes.getNRes() - 1; i >= 0; --i) {
              V2CTweetItem vti2 = vtrThreadRes.getTweetItem(i);
              if (vti2 != null && vti2.getTweetID() == llOldTwID) {
                nlDisplayIndex[iDisplayIndex] = i;
                break;
              }
            }
          }
        }
      }
    }

    // Draws on a copy of the Graphics, so changes made while drawing do not leak into the caller's
    // Graphics.
    Graphics2D g2 = (Graphics2D) g.create();
    draw(g2);
    g2.dispose();
  }

  boolean checkContentHeight() {
    return true;
  }

  /**
   * Passed down to the deepest child popup. That popup toggles the alternate font on the event
   * queue, keeps its view position and recomputes its size before repainting.
   */
  void toggleAltFont() {
    if (vppChild instanceof V2CThreadPopup)
      ((V2CThreadPopup) vppChild).toggleAltFont();
    else {
      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          bAltMode = !bAltMode;
          rememberViewPosition();
          setPopupGeometry(0);
          repaint();
        }
      });
    }
  }

  void toggleTempShowNGRes() {
    if (vppChild instanceof V2CThreadPopup)
      ((V2CThreadPopup) vppChild).toggleTempShowNGRes();
    else {
      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          bShowNGRes = !bShowNGRes;
          rememberViewPosition();
          setPopupGeometry(0);
          repaint();
        }
      });
    }
  }

  /**
   * A non-negative NRes marks that entry's line count as stale by making it negative. A negative
   * NRes only checks whether any entry is already marked. A relayout is queued when something is
   * stale, and the call is always passed on to the child popup.
   */
  void imageInserted(int NRes, boolean bInvokeLater) {
    int nDisplayIndex = this.nDisplayIndex;

    boolean bFlag = false;
    if (NRes >= 0) {
      boolean bShowFromNewest = getShowFromNewest();

      int nlDisplayIndex[] = this.nlDisplayIndex;
      for (int iDisplayIndex = 0; iDisplayIndex < nDisplayIndex; ++iDisplayIndex) {
        int iRes = nlDisplayIndex[iDisplayIndex];
        if (iRes == NRes) {
          bFlag = true;

          int nNLines = this.nlNLines[iDisplayIndex];

          if (nNLines > 0)
            this.nlNLines[iDisplayIndex] = -nNLines;

          break;
        }

        // Entries are sorted in display order, so the search stops once past NRes. With ascending
        // [2, 5, 8] and NRes 4, it stops at 5.
        if (bShowFromNewest ? iRes < NRes : iRes > NRes)
          break;
      }
    }
    else {
      int nlNLines[] = this.nlNLines;
      for (int iDisplayIndex = 0; iDisplayIndex < nDisplayIndex; ++iDisplayIndex) {
        if (nlNLines[iDisplayIndex] < 0) {
          bFlag = true;
          break;
        }
      }
    }

    // The flag is reset at the start of the queued task, so one more call made during the relayout
    // can queue another. The relayout measures with the thread's current response count.
    if (bInvokeLater && bFlag && bSetPopupGeometryArmed == false) {
      bSetPopupGeometryArmed = true;

      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          bSetPopupGeometryArmed = false;
          rememberViewPosition();
          setPopupGeometry(vtrThreadRes.getNRes());
          repaint();
        }
      });
    }

    if (vppChild instanceof V2CThreadPopup)
      ((V2CThreadPopup) vppChild).imageInserted(NRes, bInvokeLater);
  }

  int getMinContentWidth() {
    return nDrawingWidth;
  }

  int getDrawingWidth() {
    return nDrawingWidth0;
  }

  /**
   * Sizes the popup to a given width nMinWidth instead of the screen-based maximum, and returns
   * null without changes when calcSize fails. Size checks use unscaled content units, and the
   * result is then scaled and capped at the maximum popup height.
   */
  Dimension calcGeometry(int nMinWidth) {
    Insets i = getInsets();

    if (nMaxPopupHeight == 0)
      calcMaxPopupSize();
    int nMaxPopupHeight = V2CThreadPopup.nMaxPopupHeight;

    Graphics2D g2 = (Graphics2D) getGraphics();
    if (g2 == null)
      g2 = getBufferGraphics();

    boolean bNoScale = nScale == 0;

    int nDrawingWidth = nMinWidth - i.left - nScrollBarWidth;
    if (bNoScale == false)
      nDrawingWidth = (int) Math.ceil(nDrawingWidth / dScale);

    Dimension d = calcSize(g2, i.left, nMinWidth, 0);
    if (d == null)
      return null;

    g2.dispose();

    bContentHeightCalculated = true;

    int nWidth = d.width, nHeight = d.height;

    this.nDrawingWidth = nWidth;

    // True when the content is wider than allowed. A scrollbar's width is then reserved at the
    // bottom instead of the bottom inset.
    boolean bVertical = nWidth > nMinWidth;
    int nMaxContentHeight = nMaxPopupHeight - i.top - (bVertical ? nScrollBarWidth : i.bottom);

    // Height is compared in unscaled units. With a maximum content height of 500 at dScale 1.2,
    // content taller than 417 overflows and adds a scrollbar's width on the right.
    boolean bHorizontal = nHeight > (bNoScale ? nMaxContentHeight : (int) Math.ceil(nMaxContentHeight / dScale));

    if (bNoScale == false) {
      nWidth = (int) (nWidth * dScale);
      nHeight = (int) (nHeight * dScale);
    }

    int nFinalWidth = nWidth + i.left + (bHorizontal ? nScrollBarWidth : i.right);
    int nFinalHeight = nHeight + i.top + (bVertical ? nScrollBarWidth : i.bottom);

    d.setSize(Math.min(nMinWidth, bVertical ? (bHorizontal ? nMinWidth : nMinWidth - nScrollBarWidth) : nFinalWidth), Math.min(nMaxPopupHeight, nFinalHeight));

    setPreferredSize(d);

    bGeometrySet = true;

    return d;
  }

  /**
   * Places and sizes the popup. The anchor is the hinted point or the current location, and the
   * size is capped at 2 pixels under the screen's size. Content is measured at the wrap width. The
   * window is kept on screen, and afterwards the scrollbars and drawing width are updated.
   */
  void setPopupGeometry(int nRes) {
    V2CPopupPos vPopupPos = this.vPopupPos;

    Point p = null;
    if (vPopupPos != null)
      p = vPopupPos.vNormalPopupPoint;

    if (p == null)
      p = jwPopupWindow.getLocation();

    Rectangle r = this.rScreenBounds = V2CSwingUtil.getScreenBoundsAt(p);

    Insets i = getInsets();

    if (nMaxPopupWidth == 0 || nMaxPopupHeight == 0)
      calcMaxPopupSize();

    int nMaxPopupWidth = Math.min(V2CThreadPopup.nMaxPopupWidth, r.width - 2);
    int nMaxPopupHeight = Math.min(V2CThreadPopup.nMaxPopupHeight, r.height - 2);

    Graphics2D g2 = (Graphics2D) getGraphics();
    if (g2 == null)
      g2 = getBufferGraphics();

    boolean bNoScale = nScale == 0;

    // Available drawing width in unscaled units. With a max width of 600, left inset 1 and a
    // 16-pixel scrollbar it is 583, or ceil(583/1.2) = 486 at scale 1.
    int nDrawingWidth = nMaxPopupWidth - i.left - nScrollBarWidth;
    if (bNoScale == false)
      nDrawingWidth = (int) Math.ceil(nDrawingWidth / dScale);

    Dimension d = calcSize(g2, i.left, bLineWrap ? nDrawingWidth : 100000, nRes);

    g2.dispose();

    // If measurement fails, the window keeps its old size and position.
    if (d == null)
      return;

    bContentHeightCalculated = true;

    int nWidth = d.width, nHeight = d.height;

    this.nDrawingWidth = nWidth;

    boolean bVertical = nWidth > nDrawingWidth;
    int nMaxContentHeight = nMaxPopupHeight - i.top - (bVertical ? nScrollBarWidth : i.bottom);

    boolean bHorizontal = nHeight > (bNoScale ? nMaxContentHeight : (int) Math.ceil(nMaxContentHeight / dScale));

    if (bNoScale == false) {
      nWidth = (int) (nWidth * dScale);
      nHeight = (int) (nHeight * dScale);
    }

    int nFinalWidth = nWidth + i.left + (bHorizontal ? nScrollBarWidth : i.right);
    int nFinalHeight = nHeight + i.top + (bVertical ? nScrollBarWidth : i.bottom);

    // Overly wide content takes the full maximum width, minus one scrollbar width unless the
    // height also overflows. Otherwise the width fits the content.
    nFinalWidth = Math.min(nMaxPopupWidth, bVertical ? (bHorizontal ? nMaxPopupWidth : nMaxPopupWidth - nScrollBarWidth) : nFinalWidth);
    nFinalHeight = Math.min(nMaxPopupHeight, nFinalHeight);

    d.setSize(nFinalWidth, nFinalHeight);

    setPreferredSize(d);
    invalidate();

    bGeometrySet = true;

    int nX = (int) p.getX();
    int nY = (int) p.getY();

    // If the right edge would pass the screen, the popup is shifted left to end 1 pixel inside. If
    // that puts it at or left of the pointer, it moves to 3 pixels below the pointer, capped at
    // the last row of the hint region.
    if (nX + nFinalWidth + 2 > r.x + r.width) {
      nX = r.x + r.width - nFinalWidth - 1;

      if (vPopupPos != null) {
        Point vMousePoint = vPopupPos.vMousePoint;
        Rectangle vPopupRegion = vPopupPos.vPopupRegion;
        if (vMousePoint != null && vPopupRegion != null && nX <= vMousePoint.x) {
          nY = vMousePoint.y + 3;
          if (nY >= vPopupRegion.y + vPopupRegion.height)
            nY = vPopupRegion.y + vPopupRegion.height - 1;
        }
      }
    }

    // The bottom check runs last, so it can undo the downward move above to keep the popup on
    // screen.
    if (nY + nFinalHeight + 2 > r.y + r.height)
      nY = r.y + r.height - nFinalHeight - 1;

    // pack sizes the window from the preferred size set above.
    jwPopupWindow.setLocation(nX, nY);
    jwPopupWindow.pack();

    // The scrollbar is given the visible content height in unscaled units, rounded up.
    setVerticalScrollBar(V2CMiscUtil.divideCeil(d.height - i.top - (bVertical ? nScrollBarWidth : i.bottom), dScale));

    // Uses the vertical scrollbar's real width when it is shown and the right inset otherwise,
    // converted to unscaled units when zoomed.
    nDrawingWidth0 = d.width - i.left - (bVSBShown ? jsbVertical.getWidth() : i.right);
    if (nScale != 0)
      nDrawingWidth0 = V2CMiscUtil.divideCeil(nDrawingWidth0, dScale);

    setHorizontalScrollBar();

    // Clearing the hints makes later relayouts keep the window where it is, including after a
    // drag.
    this.vPopupPos = null;
  }

  public boolean isCloseOnExit() {
    return bFixPopup == false;
  }

  /**
   * Stops the timer and closes child popups first. A floating popup keeps its window open, while
   * an attached one is marked closed and disposed.
   */
  public void closePopupWindow() {
    stopTimer(true);

    closeChildPopups(false);

    if (bFloating == false) {
      bClosed = true;
      jwPopupWindow.dispose();
    }
  }

  boolean checkMousePressInOtherMode(MouseEvent e, boolean bNoCheck) {
    return false;
  }

  /**
   * Tracks whether the pointer is inside. A pointer exit is ignored while a button is down or the
   * popup is fixed. Otherwise, when the pointer is really outside and a parent exists, the parent
   * checks its popup tree at the pointer's screen location.
   */
  private class GlassPaneMouseListener extends V2CMouseExitListener {

    GlassPaneMouseListener() {
      super(V2CThreadPopup.this);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
      bPointerInside = true;
    }

    @Override
    void doExitAction(MouseEvent e) {
      vtpParent.checkPopupTree(V2CSwingUtil.getMouseLocationOnScreen(e));
    }

    @Override
    public void mouseExited(MouseEvent e) {
      if (bButtonDown)
        return;

      bPointerInside = false;

      if (bFixPopup)
        return;

      if (isOutside(e) && vtpParent != null)
        doExitAction(e);
    }
  }

  /**
   * Adds window dragging on top of the normal listener. A drag that starts in the left strip moves
   * the window, and every other event goes to the base listener.
   */
  class PopupPopupListener extends V2CAbstractThreadPanel.PopupListener {
    boolean bDragWindow;
    int nLastX, nLastY;
    boolean bCursorSet;

    PopupPopupListener() {
      super();
    }

    /**
     * Moves the window by the pointer's change since the last event, then keeps it 1 pixel inside
     * the screen holding the pointer. On a 1920-pixel screen at x 0, a 400-pixel window pushed to
     * 1600 is pinned at 1519. The last point is saved before the null check, so a skipped event
     * does not cause a jump later.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
      if (bDragWindow == false) {
        super.mouseDragged(e);
        return;
      }

      Point p = V2CSwingUtil.getMouseLocationOnScreen(e);

      int dx = p.x - nLastX, dy = p.y - nLastY;

      nLastX = p.x;
      nLastY = p.y;

      Rectangle r = jwPopupWindow.getBounds();
      int nLeft = r.x + dx, nTop = r.y + dy;

      Rectangle rScreenBounds = V2CThreadPopup.this.rScreenBounds;
      if (rScreenBounds == null)
        return;

      if (rScreenBounds.contains(p) == false) {
        Rectangle rNewScreenBounds = V2CSwingUtil.getScreenBoundsAt(p);
        if (rNewScreenBounds != null) {
          V2CThreadPopup.this.rScreenBounds = rNewScreenBounds;
          rScreenBounds = rNewScreenBounds;
        }
      }

      if (nLeft < rScreenBounds.x + 1)
        nLeft = rScreenBounds.x + 1;
      else if (nLeft + r.width > rScreenBounds.x + rScreenBounds.width - 1)
        nLeft = rScreenBounds.x + rScreenBounds.width - r.width - 1;

      if (nTop < rScreenBounds.y + 1)
        nTop = rScreenBounds.y + 1;
      else if (nTop + r.height > rScreenBounds.y + rScreenBounds.height - 1)
        nTop = rScreenBounds.y + rScreenBounds.height - r.height - 1;

      // The window moves only when its position changes, and the hand cursor is set once per drag.
      if (nLeft != r.x || nTop != r.y) {
        jwPopupWindow.setLocation(nLeft, nTop);

        if (bCursorSet == false) {
          bCursorSet = true;
          setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      super.mousePressed(e);

      // Drag mode needs a simple click within 20 pixels of the left edge that misses every shape
      // in alShapes, so links in that strip still work.
      boolean bDragWindow = V2CSwingUtil.isSimpleClick(e) && e.getPoint().x < 20;

      if (bDragWindow) {
        Point p = e.getPoint();
        for (int i = 0; i < alShapes.size(); ++i) {
          Shape s = alShapes.get(i).getShape();
          if (s != null && s.contains(p)) {
            bDragWindow = false;
            break;
          }
        }

        if (bDragWindow) {
          // Starting a drag closes child popups, and the adjusted screen point becomes the start
          // of the deltas.
          closeChildPopups(false);

          Point point = e.getPoint();
          SwingUtilities.convertPointToScreen(point, V2CThreadPopup.this);

          p = V2CSwingUtil.tweakMouseLocationOnScreen(point, V2CThreadPopup.this);
          nLastX = p.x;
          nLastY = p.y;
        }
      }

      // Assigned on every press, so an earlier drag never carries over into a normal click.
      this.bDragWindow = bDragWindow;
    }

    /**
     * Releases outside a drag go to the base listener. Ending a drag only restores the default
     * cursor if the drag changed it, and the next press resets drag mode.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
      if (bDragWindow == false) {
        super.mouseReleased(e);
        return;
      }

      if (bCursorSet) {
        bCursorSet = false;
        setCursor(Cursor.getDefaultCursor());
      }
    }
  }
}
