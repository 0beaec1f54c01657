/*
 * Holds the thread-view background image settings read from a property, loads the image through an
 * image cache and paints it into a thread panel. createImageCache reads every key, builds a
 * brightness RescaleOp from the two intensity values, and fetches the file from V2CImageCache only
 * when both a panel and a file name are present. imageChanged detaches the panel from the old
 * cache and rereads the settings from the panel's current thread item. drawBackground then scales,
 * anchors and optionally tiles the cached image inside the panel's drawing rectangle. The settings
 * dialog shares the key names and label arrays and stores the label text as the property value.
 */
package org.welrazo.v2c;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.JPanel;

//////////////////////////////////////////////////////////////////////////////
//  Class for background image setting.
//////////////////////////////////////////////////////////////////////////////
public class V2CBackgroundImageSetting
extends JPanel
{
  // scale type (slScales)
  static final int FIT_ORIGINAL = 0;
  /**
   * The FIT_ values index slScales and are compared with nSizeScale in drawBackground.
   */
  static final int FIT_WIDTH = 1;
  static final int FIT_HEIGHT = 2;
  static final String[] slAnchors = new String[9];
  static final String[] slScales = new String[3];

  static {
    slScales[FIT_ORIGINAL] = "原寸";
    slScales[FIT_WIDTH] = "幅に合せる";
    slScales[FIT_HEIGHT] = "高さに合せる";
    String sTate = "上";
    String sYoko = "右";
    String sHidari = "左";
    String sShita = "下";
    slAnchors[0] = sHidari + sTate;
    slAnchors[1] = sTate;
    slAnchors[2] = sYoko + sTate;
    slAnchors[3] = sYoko;
    slAnchors[4] = sYoko + sShita;
    slAnchors[5] = sShita;
    slAnchors[6] = sHidari + sShita;
    slAnchors[7] = sHidari;
    slAnchors[8] = "中心";
  }

  // position of anchor (slAnchors)
  static final int[] nlLeftRight = { -1,  0,  1, 1, 1,  0, -1, -1, 0 };
  /**
   * For each anchor index, -1 means the left or top edge, 0 centered and 1 the right or bottom
   * edge; index 0 is (-1,-1), the top-left corner, the indexes then run clockwise around the
   * edges, and index 8 is (0,0), the center.
   */
  static final int[] nlTopBottom = { -1, -1, -1, 0, 1,  1,  1,  0, 0 };

  // property keys
  static final String sKeyPrefix = "ThreadView.BackgroundImage";
  static final String sBGImageKey = "ThreadView.BackgroundImage";
  static final String sBGIIntensityScaleKey = "ThreadView.BackgroundImageIntensityScale";
  static final String sBGIIntensityOffsetKey = "ThreadView.BackgroundImageIntensityOffset";
  static final String sBGIMirrorKey = "ThreadView.BackgroundImageMirror";
  static final String sBGITilingKey = "ThreadView.BackgroundImageTiling";
  static final String sBGIScaleKey = "ThreadView.BackgroundImageScale";
  static final String sBGIAnchorKey = "ThreadView.BackgroundImageAnchor";
  
  /**
   * Null when the image key is missing or empty; otherwise the path from parseV2CRelativePath.
   */
  String sFileName;
  V2CThreadPanel vThreadPanel;
  V2CImageCache vicBackground;
  /**
   * nAnchor and nSizeScale start at 0 and keep their previous value when the stored text matches
   * no label, including on a reload through imageChanged.
   */
  int nAnchor; // position of anchor
  int nSizeScale; // scale type
  boolean bTiling;
  boolean bMirror;
  float fIntensityScale;
  float fIntensityOffset;

  public V2CBackgroundImageSetting(V2CProperty prop)
  {
    this(prop, null);
  }

  public V2CBackgroundImageSetting(V2CProperty prop, V2CThreadPanel vTP)
  {
    // With a null property every field keeps its default value: no file, no cache, and zero for
    // both indexes and both intensities.
    if (prop == null) return;
    vThreadPanel = vTP;
    createImageCache(prop);
  }

  void createImageCache(V2CProperty prop)
  {
    String s = prop.get(sBGImageKey);
    if (s != null && s.length() > 0) {
      sFileName = V2CLocalFileHandler.parseV2CRelativePath(s);
    } else {
      sFileName = null;
    }

    // Both intensities default to 0.5 when their keys are missing.
    fIntensityScale = prop.getFloat(sBGIIntensityScaleKey, 0.5f);
    fIntensityOffset = prop.getFloat(sBGIIntensityOffsetKey, 0.5f);
    bMirror = prop.getBoolean(sBGIMirrorKey);

    RescaleOp rop = null;
    // A scale of 1 with an offset of 0 would leave the image unchanged, so no op is built then;
    // with the defaults each color component c becomes 0.5*c + 128, so 0 maps to 128 and 255 is
    // clamped to 255, which lightens the image.
    if (fIntensityScale != 1f || fIntensityOffset != 0f) {
      float[] scale = { fIntensityScale, fIntensityScale, fIntensityScale };
      float fOffset = 256f * fIntensityOffset;
      float[] offset = { fOffset, fOffset, fOffset };
      rop = new RescaleOp(scale, offset, null);
    }

    // The image is loaded only when a panel is attached; the dialog's instance has none, so it
    // never loads one.
    if (vThreadPanel != null && sFileName != null && sFileName.length() > 0) {
      vicBackground =
	V2CImageCache.getFromLocalFile(sFileName, rop, bMirror, vThreadPanel);
    } else {
      vicBackground = null;
    }

    bTiling = prop.getBoolean(sBGITilingKey);

    s = prop.get(sBGIScaleKey);
    if (s != null && s.length() > 0) {
      for (int i = 0; i < slScales.length; i++) {
	if (slScales[i].equals(s)) {
	  nSizeScale = i;
	  break;
	}
      }
    }

    s = prop.get(sBGIAnchorKey);
    if (s != null && s.length() > 0) {
      for (int i = 0; i < slAnchors.length; i++) {
	if (slAnchors[i].equals(s)) {
	  nAnchor = i;
	  break;
	}
      }
    }
  }

  /**
   * vThreadPanel must be non-null here; the old cache drops this panel as a client before a new
   * cache is created.
   */
  void imageChanged()
  {
    V2CThreadItem threadItem = vThreadPanel.getThreadItem();
    if (threadItem == null) return;
    if (vicBackground != null) {
      vicBackground.removeClient(vThreadPanel);
      vicBackground = null;
    }
    createImageCache(threadItem.getProperty());
  }

  void drawBackground(Graphics2D g2d, V2CThreadPanel vThreadPanel)
  {
    // Nothing is painted until the cache holds a decoded image.
    if (vicBackground == null) return;
    BufferedImage biBG = vicBackground.getImage();
    if (biBG == null) return;

    int nLeftRight = nlLeftRight[nAnchor];
    int nTopBottom = nlTopBottom[nAnchor];

    boolean bInternal = (nLeftRight == 1 || nTopBottom == 1) && !bTiling;
    Rectangle r = vThreadPanel.getDrawingRect();
    int nSpaceWidth = r.width;
    int nSpaceHeight = r.height;
    int nSpaceX = r.x;
    int nSpaceY = r.y;
    int nObjWidth = biBG.getWidth();
    int nObjHeight = biBG.getHeight();

    // For example, a 400x300 image with FIT_WIDTH in an 800-wide area becomes 800x600, with the
    // height truncated to an int.
    if (nSizeScale == FIT_WIDTH) {
      nObjHeight = (int)((float)nObjHeight * nSpaceWidth / nObjWidth);
      nObjWidth = nSpaceWidth;
    } else if (nSizeScale == FIT_HEIGHT) {
      nObjWidth = (int)((float)nObjWidth * nSpaceHeight / nObjHeight);
      nObjHeight = nSpaceHeight;
    }

    int nStartX = nSpaceX;
    int nStartY = nSpaceY;
    // Anchor -1 keeps the start at the area's edge; for an area 800 wide at x 0 and an image 200
    // wide, a right anchor gives a start of 600 and a centered one 300.
    switch (nLeftRight) {
    case  0: nStartX += (nSpaceWidth - nObjWidth) / 2; break;
    case  1: nStartX += nSpaceWidth - nObjWidth; break;
    }
    switch (nTopBottom) {
    case  0: nStartY += (nSpaceHeight - nObjHeight) / 2; break;
    case  1: nStartY += nSpaceHeight - nObjHeight; break;
    }

    int nStartTileX, nEndTileX;
    int nStartTileY, nEndTileY;

    if (!bTiling) {
      nStartTileX = 0; nEndTileX = 1;
      nStartTileY = 0; nEndTileY = 1;
    } else {
      // Tile indexes are counted from the anchored tile; with the area at x 0 and 800 wide and a
      // 200-wide image starting at 300, the start index is (-299)/200 - 1 = -2 (a tile at -100),
      // and the end is (299/200) + 2 = 3 (the last tile spans 700 to 900), so five tiles cover the
      // area.
      nStartTileX = (nStartX <= nSpaceX) ? 0
        : -(nStartX - nSpaceX - 1) / nObjWidth - 1;
      int n = nSpaceX + nSpaceWidth - (nStartX + nObjWidth);
      nEndTileX = (n > 0) ? ((n - 1) / nObjWidth) + 2 : 1;

      nStartTileY = (nStartY <= nSpaceY) ? 0
        : -(nStartY - nSpaceY - 1) / nObjHeight - 1;
      n = nSpaceY + nSpaceHeight - (nStartY + nObjHeight);
      nEndTileY = (n > 0) ? ((n - 1) / nObjHeight) + 2 : 1;
    }

    // FIT_ORIGINAL draws the image at its own size; the fit modes draw it stretched to the
    // computed width and height.
    boolean bNotScale = nSizeScale == FIT_ORIGINAL;
    for (int x = nStartTileX; x < nEndTileX; x++) {
      int nX = nStartX + x * nObjWidth;
      for (int y = nStartTileY; y < nEndTileY; y++) {
	int nY = nStartY + y * nObjHeight;
	if (bNotScale) {
	  g2d.drawImage(biBG, nX, nY, null);
	} else {
	  g2d.drawImage(biBG, nX, nY, nObjWidth, nObjHeight, null);
	}
      }
    }
  }

  /**
   * True once a cache exists, even if its image has not loaded yet.
   */
  boolean isImageSet() { return vicBackground != null; }

}
