/*
 * Holds the layout for rendering one post as a tree of V2CResRect boxes, plus flags describing
 * that layout. Most methods delegate to the root rectangle. The constructor numbers the rectangles
 * and sizes the width array, and propagateParameters, checkOverflow and checkAutoMargin record
 * results in the flags. bHBOX must already be set when checkAutoMargin runs, because it uses that
 * flag.
 */
package org.welrazo.v2c;

public class V2CResStyle {

    final V2CResRect vResRect;
    final int nRects;
    final int iAMIndex;
    final V2CHeaderTextSegment tsMessage;
    final boolean bMinHeightFill;

    boolean bHasResCheckBox;
    boolean bHasThumbnail;
    boolean bThumbnailBeforeMessage;
    boolean bReconfig;
    boolean bHBOX;
    boolean bOverflow;
    boolean bHover;

    public V2CResStyle(V2CResRect[] vlResRect, boolean bOrientationVertical, V2CHeaderTextSegment tsMessage) {
	this(new V2CResRect(vlResRect, bOrientationVertical), tsMessage);
    }

    public V2CResStyle(V2CResRect vResRect, V2CHeaderTextSegment tsMessage) {
	this.vResRect = vResRect;
	this.tsMessage = tsMessage;
	// setSeqNum numbers the rectangles from 0, and its return value is kept as the rectangle
	// count.
	this.nRects = this.vResRect.setSeqNum(0);
	// Two slots per rectangle, so the next index after them is free for the automatic margin. With
	// 3 rectangles, slots 0 to 5 belong to the rectangles and index 6 is the margin.
	this.iAMIndex = nRects * 2;
	this.bMinHeightFill = vResRect.checkMinHeightFill();
    }

    V2CResRect getRoot() { return vResRect; }

    boolean hasHBOX() { return bHBOX; }

    void setReconfig() { bReconfig = true; }

    float getOpacity() { return vResRect.fOpacity; }

    void setHover() { bHover = true; }

    boolean isHover() { return bHover; }

    /**
     * This reads and clears the flag in one call, so a reconfiguration request is reported only
     * once.
     */
    boolean getReconfig() {
	if (bReconfig) {
	    bReconfig = false;
	    return true;
	}
	return false;
    }

    boolean isOverflow() {
	// A box shadow on the root also counts as overflow, whatever checkOverflow found.
	return bOverflow || vResRect.ssBoxShadow != null;
    }

    void setTagFlags(boolean bHasResCheckBox, boolean bHasThumbnail) {
	this.bHasResCheckBox = bHasResCheckBox;
	this.bHasThumbnail = bHasThumbnail;
    }

    boolean hasResCheckBox() { return bHasResCheckBox; }
    boolean hasThumbnail() { return bHasThumbnail; }

    void setThumbnailBeforeMessage(boolean bThumbnailBeforeMessage) {
	this.bThumbnailBeforeMessage = bThumbnailBeforeMessage;
    }

    boolean isThumbnailBeforeMessage() { return bThumbnailBeforeMessage; }

    void removeTextSegments(V2CHeaderTextSegment[] tsa) {
	vResRect.removeTextSegments(tsa);
    }

    int getMinFullWidth() {
	return vResRect.getMinFullWidth();
    }

    int getNameCharIndex(V2CResItem ritem0, V2CThreadItem titem) {
	return vResRect.getMessageCharIndex(ritem0, titem, false);
    }

    int getMessageCharIndex(V2CResItem ritem0, V2CThreadItem titem) {
	return vResRect.getMessageCharIndex(ritem0, titem, true);
    }

    int getStringLength(V2CResItem ritem0, V2CThreadItem titem) {
	return vResRect.getStringLength(ritem0, titem);
    }

    String getString(V2CResItem ritem0, V2CThreadItem titem) {
	return vResRect.getString(ritem0, titem);
    }

    V2CSSFont[] getMessageFont() {
	return tsMessage != null ? tsMessage.getFonts() : null;
    }

    V2CResRect getRectAt(int x, int y, int[] dxa, int[] dya) {
	return vResRect.getRectAt(x, y, dxa, dya);
    }

    void calcMinHeightFill(int[] yyy) {
	// This is skipped when the constructor found no rectangle that needs this calculation.
	if (!bMinHeightFill) return;
	vResRect.calcMinHeightFill(yyy);
    }

    void userColorChanged() {
	V2CResRect vResRect = this.vResRect;
	vResRect.userColorChanged();
    }

    void propagateParameters(boolean bCheckHBOX) {
	vResRect.checkThumbnail();

	vResRect.propagateParametes();

	// When HBOX checking is off, the flag is forced to false rather than keeping an earlier
	// result.
	bHBOX = bCheckHBOX ? vResRect.checkHBOX() : false;
    }

    void checkOverflow() {
	bOverflow = vResRect.checkOverflow();
    }

    void checkAutoMargin(boolean bAutoMargin) {
	// Automatic margins are turned off when the layout has an HBOX. The minimum full width is then
	// recomputed, because it depends on those margins.
	vResRect.checkAutoMargin(bAutoMargin && !bHBOX);
	vResRect.calcMinFullWidth();
    }

    void calcAscent() {
	vResRect.calcAscent(null);
    }

    void calcAscent(V2CResItem ritem) {
	vResRect.calcAscent(ritem);
    }

    int[] calcWidths(int xend) {
	// The array holds iAMIndex + 1 entries. With 3 rectangles that is 7, with the last one at the
	// automatic margin index.
	int[] xxxx = new int[iAMIndex + 1];
	vResRect.calcWidths(xend, xxxx);
	return xxxx;
    }

    int getAutoMarginIndex() { return iAMIndex; }

}
