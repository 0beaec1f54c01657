/*
 * Draws a Mac-style search field: a left image with the search icon, a right end cap, and a white
 * area between them holding a borderless text field. A round clear button is drawn while the text
 * is non-empty. The size is fixed to the saved width and the image height. setComponentSize moves
 * the clear button and resizes the text field when the width changes. A left press on the icon
 * opens the popup menu, and one inside the clear button's circle empties the field unless IME
 * input is still being composed.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

public class V2CMacMiniSearch extends V2CAbstractMiniSearch {
  static final int nLeftMargin = 28;
  static final int nRightMargin = 10;
  static final int nTopMargin = 2;
  static final int nBottomMargin = 1;
  static final Color cTop0 = new Color(0x777777);
  static final Color cTop1 = new Color(0xc7c7c7);
  static final Color cBottom = new Color(0xd8d8d8);
  static final Image imgFindL;
  static final Image imgFindR;
  static final Image imgClear;
  static final int nClearRadius;
  static {
    // BrushMetalLookなら m、それ以外は a を付与
    String strTail = V2CLocalFileHandler.isBrushMetalLook() ? "m" : "a";
    imgFindL = V2CSwingUtil.getSystemImage("macfindl" + strTail).getImage();
    imgFindR = V2CSwingUtil.getSystemImage("macfindr" + strTail).getImage();
    imgClear = V2CSwingUtil.getSystemIcon("macclear").getImage();
    // Half the clear image's width is both the mouse hit radius and the offset for drawing the
    // image.
    nClearRadius = (imgClear.getWidth(null) / 2);
  }
  Dimension dSize;
  int nDocumentLength;
  Point pClearButtonCenter;
  public V2CMacMiniSearch(int nWindowIndex) {
    super(nWindowIndex, null);
    setOpaque(false);
    // 130 is the default when no width is saved under sWidthKey.
    nWidth = V2CMain.getUserProperty().getInt(sWidthKey, 130);
    int nHeight = imgFindL.getHeight(null);
    dSize = new Dimension(nWidth, nHeight);
    // The clear button centre is 11 pixels left of the right edge and vertically centred; width
    // 130 gives x 119.
    pClearButtonCenter = new Point((nWidth - nRightMargin - 1), (nHeight / 2) );
    if (V2CMacQuaquaSupport.needsGeometryTweak()) {
      V2CMacQuaquaSupport.resetVisualMargin(jtfSearchWords);
    }
    jtfSearchWords.setOpaque(true);
    jtfSearchWords.setBorder(BorderFactory.createEmptyBorder());
    add(jtfSearchWords);
    // The text field runs from x 28 to the clear button's left edge; with width 130 and a radius
    // of 7 that is 119 - 7 - 28 = 84 pixels.
    resizeTextField();
    addMouseListener(new SearchListener(slPopupMenuName[nWindowIndex], this));
  }
  void setComponentSize() {
    super.setComponentSize();
    if (nWidth != dSize.width) {
      dSize.width = nWidth;
      pClearButtonCenter.x = (nWidth - nRightMargin - 1);
    }
    resizeTextField();
  }
  void resizeTextField() {
    jtfSearchWords.setBounds(nLeftMargin, nTopMargin,
                             (pClearButtonCenter.x - nClearRadius - nLeftMargin),
                             (dSize.height - nTopMargin - nBottomMargin));
  }
  int getMinimumWidth() {
    return 50;
  }
  void clearText() {
    // Counts that differ mean IME text is uncommitted, so the field is left untouched.
    if (nCommittedCharacterCount != nCombinedCharacterCount) { // IME用
      return;
    }
    jtfSearchWords.setText("");
    if (!bInISearch && !bRealTime) {
      resetDisplay();
    }
  }
  public void changedUpdate(DocumentEvent de) {
    if (nCommittedCharacterCount != nCombinedCharacterCount) { // IME用
      return;
    }
    super.changedUpdate(de);
    int l = jtfSearchWords.getDocument().getLength();
    // 0文字か否かでボタン再描画
    if ((nDocumentLength == 0 && l > 0) ||
        (nDocumentLength >= 0 && l == 0) ) {
      repaint();
    }
    nDocumentLength = l;
  }
  public void paintComponent(Graphics g) {
    // The right cap is drawn at width minus 10. The white fill runs from the clear button's left
    // edge to that cap, behind the button.
    int nRight = (dSize.width - nRightMargin);
    g.drawImage(imgFindL, 0, 0, null);
    g.drawImage(imgFindR, nRight, 0, null);
    g.setColor(Color.WHITE);
    int i = (pClearButtonCenter.x - nClearRadius);
    g.fillRect(i, nTopMargin, nRight - i, dSize.height - nTopMargin - nBottomMargin);
    if (nDocumentLength > 0) { // クリアボタンイメージ描画
      // The image's y of 5 is the top margin plus the bottom margin plus 2.
      g.drawImage(imgClear, i, nTopMargin + nBottomMargin + 2, null);
    }
    g.setColor(cTop0);
    // Two grey lines at the top and one at the bottom close the field between the left image and
    // the right cap.
    g.drawLine(nLeftMargin, 0, nRight, 0);
    g.setColor(cTop1);
    g.drawLine(nLeftMargin, 1, nRight, 1);
    g.setColor(cBottom);
    g.drawLine(nLeftMargin, dSize.height - 1, nRight, dSize.height - 1);
  }
  /**
   * All three size methods return the same Dimension, so layouts can neither stretch nor shrink
   * the component; setComponentSize changes it in place.
   */
  public Dimension getMaximumSize() {
    return dSize;
  }
  public Dimension getPreferredSize() {
    return dSize;
  }
  public Dimension getMinimumSize() {
    return dSize;
  }
  class SearchListener extends PopupListener {
    SearchListener(String sName, Component c) {
      super(sName, c);
    }
    public void mousePressed(MouseEvent me) {
      int x = me.getX();
      int y = me.getY();
      if (SwingUtilities.isLeftMouseButton(me)) {
        // The icon hit box covers x 4-21 and y 4-19, inside the left image.
        if (x >= 4 && x < 22 && y >= 4 && y < 20) { // 検索アイコン部分
          showPopup(me);
          return;
        }
        if (pClearButtonCenter.distance(x, y) <= nClearRadius) { // クリアボタン部分
          clearText();
          return;
        }
      }
      // Other presses, and presses of other buttons, go to the normal popup handling.
      super.mousePressed(me);
    }
  }
}
